/*
 * Runs one thread of a multi-threaded JDBC test. Thread 1 creates an index as inactive (PRO_ACTIVE
 * 'N') while the other threads select from the same table. run reads the connection and test
 * settings from argList, checks them, and opens a non-autocommit connection at the requested
 * isolation level. It then branches on threadID. All threads meet at the shared static syncPoint:
 * thread 1 and each select thread call rendezvous three times each, so their phases line up, and
 * each of the three ways run returns calls leave first.
 */
package jdbc.onlineutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Test online index create and idxactivate.
 */

public class OnlineIdxCase3 extends ThreadParent
{ 
  /**
   * Shared by every instance of this class, so all test threads meet at the same join, rendezvous
   * and leave points.
   */
  static Rendezvous syncPoint = new Rendezvous();
  /**
   * Guarded by the idxactivateSync lock. It is set to true just before flagfile is written, so a
   * second writer inside the same phase skips writing it.
   */
  static boolean idxactivateflag = false;
  /**
   * Used only as a lock object for idxactivateflag; any single shared object would serve.
   */
  static Integer idxactivateSync = new Integer(0);
  private Random randomGen = new Random();

  /**
   * synchronize method to print resultSet rows
   */

  private synchronized void printResult(ResultSet rs) throws Exception 
  {
    try 
    { 
      // The first next() both detects an empty result and positions on row one, which is why the
      // loop below is a do-while: a plain while would skip that first row.
      if (!rs.next()) 
        System.out.println( "The resultSet is empty");
      else 
      { 
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnTotal = rsmd.getColumnCount();

        do {
          // JDBC columns are 1-based, so a three-column row prints columns 1, 2 and 3, each
          // followed by a space.
          for (int i = 1; i <= columnTotal; i++) 
            System.out.print(rs.getString(i) + " ");
          System.out.println();
        } while(rs.next());
      }

      // Reached only when no exception occurs; the catch blocks below log the error and do not
      // rethrow.
      rs.close();
    }
    catch (SQLException ex)  
    { 
      logMessage("SQLState: " + ex.getSQLState());
      logMessage("Message:  " + ex.getMessage());
      logMessage("Error Code:   " + ex.getErrorCode());
    }
    catch (Exception e)
    { 
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");
      e.printStackTrace();
    }
  }

  /**
   * Make a randomized String of specified length.
   */
  private String makeRandomString(int len)
  {
    // The pool has 26 + 10 + 26 = 62 characters, so nextInt returns an index from 0 to 61 and
    // every character is equally likely.
    String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789" +
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String returnVal = "";
    // A len of zero or less skips the loop and returns the empty string.
    for(int i=0; i < len; i++)
    {
      int stridx = randomGen.nextInt(randomChars.length());
      returnVal = returnVal + randomChars.charAt(stridx);
    }

    return returnVal;
  }

  /**
   * synchronize method to create/finish flagfile for second thread
   */
  private synchronized void createflagfile(FileOutputStream f,
    PrintWriter fHandle)
  {
    try { 
      // Opened in the working directory under the same name that run polls through fexist. The
      // passed-in f and fHandle are replaced here, so the caller's variables stay unchanged.
      f = new FileOutputStream("flagfile");
      fHandle = new PrintWriter(f);
    }
    catch (FileNotFoundException fi) { 
      System.err.println("Unexpected out file create error: " + fi.getMessage());
      // Any failure to create the file ends the whole JVM, not just this thread.
      System.exit(1);
    }
    catch (IOException e) { 
      System.err.println("Unexpected I/O exception: " + e.getMessage());
      System.exit(1);
    }

    // The content is only a marker; run checks whether the file exists, not what it says.
    fHandle.println("All finish");
    fHandle.flush();
    fHandle.close();
  }

  /**
   * Run an index create and idxactivate online
   */
  @Override
  public void run()
  {
    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String driverClass = null;
    String url = null;
    String til = null;
    String commitText = null;
    String table = "";
    String idxname = "";
    String collist = "";
    String idxtype = "";
    Connection con = null;
    ResultSet rs = null;
    PreparedStatement pst = null;
    // Default used when TIL is absent; the branch chain below may replace it.
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    boolean commitFlag = false;
    String stmtText = "";
    String createText = "";
    String phase = "";
    String parmTranslated = "";
    PrintWriter fHandle = null;
    FileOutputStream f = null;

    // Polled by thread 1 after each flag write; the path is relative to the working directory.
    File fexist = new File("flagfile");

    // Get together with other threads before starting actual test
    syncPoint.join();

    // Get values from arg list
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");
    driverClass = (String)argList.get("driver");
    url = (String)argList.get("url");
    til = (String)argList.get("TIL");
    commitText = (String)argList.get("commit");
    table = (String)argList.get("table");
    idxname = (String)argList.get("idxname");
    collist = (String)argList.get("collist");
    idxtype = (String)argList.get("idxtype");

    // Set when a commit argument is present at all, whatever its value. It is only logged below.
    if (commitText != null)
      commitFlag = true;

    // Extract TransactionIsolation mode from args
    if (til == null)
      til = "";
    // Matching ignores case, so "rc" maps to TRANSACTION_READ_COMMITTED. Any other non-empty value
    // leaves the test early.
    if (til.equalsIgnoreCase("RU"))
      isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else if (til.equalsIgnoreCase("RC"))
      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    else if (til.equalsIgnoreCase("RR"))
      isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    else if (til.equalsIgnoreCase("S"))
      isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    else if (!til.equals("")) {
      System.out.println("Thread " + threadID +
        "Invalid transaction isolation level specified: " + til);
      logMessage("Invalid transaction isolation level specified: " + til);
      syncPoint.leave();
      return;
    }
    else { // no isolation level specified, assume read uncommitted
      System.out.println("Transaction isolation level not specified - " +
        "using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - " +
        "using READ UNCOMMITTED");
    }

    // collist, idxtype and password are not checked. An empty idxtype yields "create  index".
    // A missing table or idxname is reported like an empty one.
    if (table == null)
      table = "";
    if (idxname == null)
      idxname = "";
    // All of username, dbname, hostname, service, table and idxname must be non-empty, and driver
    // and url must be present. Otherwise the code falls through to the missing-parameter report.
    if (!username.equals("") && !dbname.equals("") && !hostname.equals("") &&
      !service.equals("") && (!table.equals("") && !idxname.equals("")) &&
      (driverClass != null) && (url != null))
    {
      logMessage("Username: " + username);
      logMessage("Database: " + dbname);
      logMessage("Host:     " + hostname);
      logMessage("Service:  " + service);

      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("Commit: " + commitFlag);

      logMessage("table: " + table);
      logMessage("idxname: " + idxname);
      logMessage("collist: " + collist);
      logMessage("idxtype: " + idxtype);

      try {
        // Loads the driver class by name so that DriverManager can find it for the url.
        Class.forName(driverClass);
        phase = "creating connection";
        con = DriverManager.getConnection(url, username, password);
        logMessage("Got connection");
        con.setTransactionIsolation(isolationLevel);
        // Autocommit is off, so each statement below runs in an explicit transaction that the code
        // ends with commit.
        con.setAutoCommit(false);

        //For testing: write out what ti_mode got set to
        int currentTIL = con.getTransactionIsolation();
        // Reads the level back from the driver, which can differ from the one requested.
        switch(currentTIL)
        {
          case Connection.TRANSACTION_READ_UNCOMMITTED:
            logMessage("Transaction isolation set to " +
              "TRANSACTION_READ_UNCOMMITTED");
            break;
          case Connection.TRANSACTION_READ_COMMITTED:
            logMessage("Transaction isolation set to " +
              "TRANSACTION_READ_COMMITTED");
            break;
          case Connection.TRANSACTION_REPEATABLE_READ:
            logMessage("Transaction isolation set to " +
              "TRANSACTION_REPEATABLE_READ");
            break;
          case Connection.TRANSACTION_SERIALIZABLE:
            logMessage("Transaction isolation set to " +
              "TRANSACTION_SERIALIZABLE");
            break;
          default:
            logMessage("Transaction isolation set to nothing");
        }

        //construct the select statement
        stmtText = "select * from " + table;

        //construct the create index statement
        createText = "create " + idxtype + " index " + idxname + " on " +
          table + " (" + collist + ") area \"Index Area\" " +
          "PRO_ACTIVE 'N'";

//----------Create a new Index and activate----------//

        if (Integer.parseInt(threadID.trim()) == 1)
        {
          // The thread id is trimmed and parsed, so " 1" also selects this branch. A non-numeric
          // id throws NumberFormatException, which the generic catch below logs.
          logMessage("wait here until select thread finish");
          // First of three rendezvous calls. It pairs with the select threads' first call, made
          // after their initial select.
          syncPoint.rendezvous();

          //create the index
          logMessage(createText);
          phase = "creating index";
          pst = con.prepareStatement(createText);
          pst.executeUpdate();
          // The create is committed before the flag file is written.
          con.commit();

          // write a flag file for second thread to idxactivate
          logMessage("Signal to run online idx activate");
          synchronized(idxactivateSync) {

            logMessage("Thread " + threadID + " enters synchronized");
            if (idxactivateflag == false)
            {
              idxactivateflag = true;
              logMessage("Thread " + threadID + " Flag a file for idx " +
                "online activate run");
              // Writes the file while the lock is held, so only one flag write happens per phase.
              createflagfile(f, fHandle);
            }

            logMessage("Thread " + threadID + " leaves synchronized");
          }
          logMessage("Thread " + threadID + "waits for flagfile removed");
          // busy-wait until the flag file has been removed
          while(fexist.exists() || false) ;
          // Reached only once flagfile no longer exists. The thread spins until then without
          // sleeping.
          logMessage("Thread " + threadID + "found flagfile, continues");

          // let other threads continue
          logMessage("Signal to let select threads continue");
          // Second rendezvous, which releases the select threads to commit and re-select.
          syncPoint.rendezvous();

          synchronized(idxactivateSync) {
            //remove idxactivateflag
            if (idxactivateflag == true)
              idxactivateflag = false;
          }

          logMessage("Open new transaction to recache");
          // The create statement is closed before the variable is reused for the select.
          pst.close();
          pst = con.prepareStatement(stmtText);
          // The result is closed unread; only running the query and then committing matters here.
          rs = pst.executeQuery();
          rs.close();
          con.commit();

          // write a flag file for second thread to idxactivate
          logMessage("Signal to run online idx activate");
          synchronized(idxactivateSync) {

            logMessage("Thread " + threadID + " enters synchronized");
            if (idxactivateflag == false)
            {
              idxactivateflag = true;
              logMessage("Thread " + threadID + " Flag a file for idx " +
                "online activate run");
              createflagfile(f, fHandle);
            }

            logMessage("Thread " + threadID + " leaves synchronized");
          }
          logMessage("Thread " + threadID + "waits for flagfile removed");
          // busy-wait until the flag file has been removed
          while(fexist.exists() || false) ;
          logMessage("Thread " + threadID + "found flagfile, continue");

          // let other threads continue
          logMessage("Signal to let select threads continue");
          // Third rendezvous, matching the select threads' final wait.
          syncPoint.rendezvous();

          logMessage("end thread") ;
        }

//----------Select from the table----------//

        else
        {
          // Runs the select once before the index exists, then hands control to thread 1.
          logMessage(stmtText);
          phase = "select table";
          pst = con.prepareStatement(stmtText);
          rs = pst.executeQuery();
          rs.close();

          // let first thread start
          logMessage("Let create thread start");
          syncPoint.rendezvous();

          // wait first thread till index create,activate finish
          logMessage("wait here till create index finishes its task");
          // Blocks until thread 1 reaches its second rendezvous, after the first flag file is
          // gone.
          syncPoint.rendezvous();

          logMessage("commit and re-select to re-cache");
          // Ends the first transaction before re-running the same prepared select in a new one.
          con.commit();
          rs = pst.executeQuery();
          rs.close();
          con.commit();

          // wait first thread till index create,activate finish
          logMessage("wait here till create index finishes its task");
          syncPoint.rendezvous();

          logMessage("end thread") ;
        }
      }
      catch (SQLException ex)
      { 
        System.out.println("Thread " + threadID + " failed while " + phase +
          " - message: " + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch (ClassNotFoundException fex)
      { 
        System.out.println("Unable to instantiate JDBC driver");
        logMessage("Unable to instantiate JDBC driver");
      }
      catch (Exception e) 
      { 
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }
      // Runs after the main block whether it succeeded or one of the catches above handled an
      // error. The statement is closed before the connection.
      try {

        phase = "Close the prepare statement";
        if (pst != null)
          pst.close();

        phase = "Close the connection";
        if (con != null)
          con.close();
      }
      catch (SQLException ex) {
        System.out.println("Thread " + threadID + " failed while " + phase +
          " - message: " + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch (Exception e) { 
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }

      // Leaving releases this thread from syncPoint on the normal path. The invalid-isolation and
      // missing-parameter paths leave on their own.
      syncPoint.leave();
      return;
    } 

    // Lists each failed check in order. For example, a missing table and url give "OnlineIdxCase3
    // - missing parameters: table url".
    String errorString = "OnlineIdxCase3 - missing parameters:";
    if (username.equals(""))
      errorString = errorString + " username";
    if (dbname.equals(""))
      errorString = errorString + " dbname";
    if (hostname.equals(""))
      errorString = errorString + " hostname";
    if (service.equals(""))
      errorString = errorString + " service";
    if (table.equals(""))
      errorString = errorString + " table";
    if (idxname.equals(""))
      errorString = errorString + " idxname";
    if (driverClass == null)
      errorString = errorString + " driver";
    if (url == null)
      errorString = errorString + " url";

    System.out.println(errorString);
    logMessage(errorString);

    syncPoint.leave();
  }
}
