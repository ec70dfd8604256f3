/*
 * Runs one thread of a multi-thread test in which all threads connect to one database through
 * DriverManager, only the first thread to reach a shared lock writes a file named flagfile for an
 * outside process, and each thread then waits for that file to disappear before selecting every
 * row of the named table into T<threadID>.out. All instances share three statics: the syncPoint
 * rendezvous joined in the constructor, the utilflag boolean and the utilSync lock object that
 * guards it. The order inside run is fixed: sleep, check parameters, connect and set isolation
 * between rendezvous calls, write the flag under the lock, rendezvous, sleep, open the output
 * file, wait for the flag to go, query, close and leave.
 */
package jdbc.authenticate;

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

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Multithreaded authentication test: all threads connect, one thread writes
 * a flag file for utilities/others to run, and once the flag file has been
 * removed each thread selects all rows from a table into a per-thread
 * output file.  This test does not issue any table creates/alters.
 */

public class authutilmconsjdbc extends ThreadParent
{

    /**
     * Static so that every thread of this class joins, meets at and leaves the same rendezvous
     * object.
     */
    static Rendezvous syncPoint = new Rendezvous();
    /**
     * Set once and never reset in this class, so only the first thread through the synchronized
     * block writes flagfile.
     */
    static boolean utilflag = false;
    /**
     * Used only as a lock: the check-and-set of utilflag happens while holding this one shared
     * object, so two threads cannot both see false. The Integer constructor gives a distinct
     * object rather than the cached Integer.valueOf(0) instance.
     */
    static Integer utilSync = new Integer(0);




  /**
   * constructor
   */

  public authutilmconsjdbc()
  {
      // Registers the thread at construction, so each return from run has to be balanced by a
      // syncPoint.leave() call.
      syncPoint.join();
  }

  public void run() {

      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      String driverClass = null;
      String url = null;
      String table = null;
      String til = null;
      String commitText = null;
      String lenText = null;


      Connection con = null;
      PreparedStatement pst = null;
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;

      // 1 is the JDBC value of TRANSACTION_READ_UNCOMMITTED, kept when TIL is missing or empty.
      int isolationLevel = 1;
      int len = 0;
      final int defaultLen = 50;
      int columnTotal = 0;
      boolean commitFlag = false;
      String stmtText = "";
      String phase = "";
      String parmTranslated = "";
      PrintWriter fHandle = null;
      PrintWriter fHandle1 = null;

    // get command line parameters OMITTING syntax check for program calls

      dbname   = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service  = (String) argList.get("$service");
      driverClass = (String) argList.get("driver");
      url         = (String) argList.get("url");
      table       = (String) argList.get("table");
      lenText     = (String) argList.get("len");
      til         = (String) argList.get("TIL");
      commitText  = (String) argList.get("commit");
      username    = (String) argList.get("username");
      password    = (String) argList.get("password");


      // sleep for a while before starting

      try
      {
          logMessage("Sleep 30 seconds");
          // Fixed 30-second delay before any parameter is parsed; an interrupt is only logged and
          // the thread continues.
          Thread.sleep(30000, 0);
      }
      catch (InterruptedException x)
      {
          logMessage(" Error: interrupted while sleeping");

      }



      try
      {
          parmTranslated="len";
          if (lenText != null)
          {
              // A non-numeric value such as "abc" ends the thread after leaving the rendezvous; a
              // missing len keeps 0 and is defaulted later.
              len = Integer.parseInt(lenText);
          }
      }
      catch (NumberFormatException e)
      {
          System.out.println("Thread " + threadID + " unable to translate " +
                  parmTranslated + " value");
          logMessage("Unable to translate " + parmTranslated + " value");
          syncPoint.leave();
          return;
      }

      if (commitText != null)
      {
          commitFlag = true;
      }

      // assign transaction isolation level, based on value of parameter
      if (til == null)
          til = "";
      // Codes are compared case-insensitively; any text other than RU, RC, RR, S or an empty
      // string ends the thread after leaving the rendezvous.
      if (til.equalsIgnoreCase("RU"))
          isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      else if (til.equalsIgnoreCase("RC"))
          isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      else if (til.equalsIgnoreCase("RR"))
          isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      else if (til.equalsIgnoreCase("S"))
          isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      else
      {
          // if parameter is empty, assume Read Uncommitted

          if (!til.equals(""))
          {
              System.out.println("Thread " + threadID +
                      "Invalid transaction isolation level " +
                      "specified: " + til);
              logMessage("Invalid transaction isolation level specified: " + til);
              syncPoint.leave();
              return;
          }
          else
          {
              System.out.println("Transaction isolation level not specified - " +
                      "using READ UNCOMMITTED");
              logMessage("Transaction isolation level not " +
                      "specified - using READ UNCOMMITTED");
          }
      }

      // A missing or empty username, dbname, host or service is listed before the thread leaves
      // the rendezvous and returns.
      if (username == null || username.equals("") || dbname == null || dbname.equals("") ||
              hostname == null || hostname.equals("") || service == null ||
              service.equals("") || driverClass == null || url == null ||
              table == null)
      {
          // Each failed check appends its own name, so with table and url missing the logged text
          // ends " table url".
          String errorString = "authutilmcons - missing parameters:";
          if (username == null || username.equals(""))
              errorString = errorString + " username";
          if (dbname == null || dbname.equals(""))
              errorString = errorString + " dbname";
          if (hostname == null || hostname.equals(""))
              errorString = errorString + " hostname";
          if (service == null || service.equals(""))
              errorString = errorString + " service";
          if (table == null)
              errorString = errorString + " table";
          if (driverClass == null)
              errorString = errorString + " driver";
          if (url == null)
              errorString = errorString + " url";
           System.out.println(errorString);
           logMessage(errorString);
           syncPoint.leave();
           return;
      }

      // if the string column length was not specified, assume 50 bytes
      if (len == 0)
      {
          logMessage("String length not specified - assuming 50 bytes");
          // Only exactly 0 is replaced; any other value, negative ones included, is kept and only
          // logged.
          len = defaultLen;
      }

      logMessage("Username: " + username);
      logMessage("Database: " + dbname);
      logMessage("Host:     " + hostname);
      logMessage("Service:  " + service);
      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("Primary table: " + table);
      logMessage("String length: " + len);
      logMessage("Commit: " + commitFlag);



      try
      {
          Class.forName(driverClass);

          // get a connection to the primary database
          phase = "creating connection";
          logMessage("READY TO CONNECT");
          // getConnection sits between two syncPoint.rendezvous() calls that every joined thread
          // passes in the same order.
          syncPoint.rendezvous();
          con =
              DriverManager.getConnection(url, username, password);
          logMessage("WAS CONNECTED");
          syncPoint.rendezvous();
          // set transaction isolation level for primary database
          con.setTransactionIsolation(isolationLevel);
          // this prevents autocommits - application has to explicitly commit queries/DMLs
          con.setAutoCommit(false);
          // test the isolation level
          int currentTIL = con.getTransactionIsolation();
          // The level is read back from the connection, so the log shows what the driver kept;
          // nonstandard values fall to the default branch.
          switch (currentTIL) {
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
                  break;
          }

          // A third rendezvous, passed by every thread after connecting and setting isolation,
          // comes before the flag step.
          syncPoint.rendezvous();

          // only the first thread to get here writes the flag file

          synchronized (utilSync)
          {
              logMessage("Thread enters synchronized");
              // The first thread in sees false, sets it and writes the file; every later thread
              // sees true and only logs entering and leaving.
              if (!utilflag)
              {
                  utilflag = true;
                  logMessage("Thread flags a file for utililties/others " +
                          "to run");
                  try
                  {
                      // flagfile is created, or truncated if present, in the current working
                      // directory and gets the single line "Done.".
                      FileOutputStream f1 =
                          new FileOutputStream("flagfile");
                      fHandle1 = new PrintWriter(f1);
                  } catch (FileNotFoundException fnf)
                  {
                      System.err.println("Unexpected out file creation " +
                              "error: " + fnf.getMessage());
                      // A creation failure ends the whole JVM with status 1 while this thread
                      // still holds the lock.
                      System.exit(1);

                  } catch (IOException e)
                  {
                      System.err.println("Unexpected I/O exception: " +
                              e.getMessage());
                      System.exit(1);
                  }
                  fHandle1.println("Done.");
                  fHandle1.flush();
                  fHandle1.close();
              }
              logMessage("Thread leaves synchronized");
          }

          // at this point, one thread has written the flag file
          syncPoint.rendezvous();

          // sleep for 30 seconds, give the utilities time to run
          try {
              // An interrupt is ignored without logging, so the thread goes straight on to open
              // its output file.
              Thread.sleep(30000);
          } catch (InterruptedException ex) {
          }

          // after sleeping, query the table


          try {
              // The name comes from the trimmed thread ID, so an ID of " 3" gives T3.out; a
              // creation failure ends the JVM with status 1.
              FileOutputStream f =
                      new FileOutputStream("T" + threadID.trim() + ".out");
              fHandle = new PrintWriter(f);
          } catch (java.io.FileNotFoundException fi)
          {
              System.err.println("Unexpected out file create error: " +
                      fi.getMessage());
              System.exit(1);
          }


          // The table name is concatenated because JDBC placeholders cannot stand for identifiers;
          // e.g. table=pub.customer gives SELECT * from pub.customer.
          stmtText =
                  "SELECT * from " +
                          table;
          logMessage(stmtText);

          // wait until the flag file has been removed

          File flagF = new File("flagfile");
          // Checks again at once, with no sleep, until an outside process deletes flagfile; if it
          // is never removed the thread never reaches the query, close or leave, and keeps its
          // connection open.
          while (flagF.exists())
              continue;


          // This phase label also covers executeQuery and the fetch loop, so a failure in any of
          // them is logged as 'creating prepare statement'.
          phase = "creating prepare statement";
          pst =
                  con.prepareStatement(stmtText);
          rs = pst.executeQuery();
          rsmd = rs.getMetaData();
          columnTotal =  rsmd.getColumnCount();

          // JDBC columns start at 1; each row is one tab-separated line with a trailing tab, and a
          // SQL NULL is written as "null".
          while (rs.next())
          {
              for (int j = 1; j <= columnTotal; j++)
              {
                  fHandle.print(rs.getString(j) + "\t");
              }
              fHandle.println();
              // Flushing after each row keeps the rows already fetched in the file even if a later
              // fetch throws.
              fHandle.flush();
          }
      }
      catch (SQLException ex)
      {
          System.out.println("Thread failed while " + phase + " - message: "
                  + ex.getMessage());
          logMessage("SQL Exception received while " + phase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch (java.lang.ClassNotFoundException fex)
      {
          System.out.println("Unable to instantiate JDBC driver");
          logMessage("Unable to instantiate JDBC driver");
      }
      catch(Exception e)
      {
          logMessage("Unexpected exception received");
      }

      try
      {
          phase = "Close the statement";
          // The statement is closed before the connection, and phase changes between the two so
          // the log names which close failed.
          pst.close();
          phase = "Close the connection";
          con.close();
      }
      catch (SQLException ex)
      {
          System.out.println("Thread failed while " + phase + " - message: " +
                  ex.getMessage());
          logMessage("SQL Exception received while " + phase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch(Exception e)
      {
          logMessage("Unexpected exception received");
      }

      logMessage("disconnect");
      // Balances the join from the constructor on the normal path and after any exception caught
      // above.
      syncPoint.leave();

  }


}
