/*
 * Runs one thread of a multi-thread test that opens a JDBC connection to officesdb through
 * DriverManager, attaches a second database over that same connection as catalog sreps, and writes
 * the rows of a join across both into T<threadID>.out. Parameters come from the inherited argList
 * map and are parsed and checked before any driver work starts. Every instance joins the static
 * syncPoint in its constructor, meets the other threads at the rendezvous calls around
 * getConnection, and calls leave on each return from run. Progress and error detail go to
 * logMessage and standard output.
 */
package jdbc.authenticate;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
 * Authentication test for multiple database connections: connects to
 * 'officesdb', attaches 'salesrepsdb' as catalog 'sreps' and runs a query
 * across both databases, writing the rows to a per-thread output file.
 * This test does not issue any table creates/alters.
 */

public class authmdbquery extends ThreadParent
{

    /**
     * Static so that every thread of this class joins, meets at and leaves the same rendezvous
     * object.
     */
    static Rendezvous syncPoint = new Rendezvous();


  /**
   * constructor
   */

  public authmdbquery()
  {
      // Joining here rather than in run registers the thread as soon as it is built, so each
      // return from run, early or normal, has to be balanced by a syncPoint.leave() call.
      syncPoint.join();
  }

  /**
   * Steps run in a fixed order: read parameters, sleep, parse and check them, connect between
   * rendezvous calls, set isolation, open the output file, attach the second catalog, run the
   * join, then close handles and leave.
   */
  public void run()
  {

      String username   = null;
      String password   = null;
      String hostname = null;
      String service  = null;
      String dbname = null;
      String driverClass = null;
      String url = null;
      String til = null;
      String commitText = null;
      String lenText = null;

      Connection           con1 = null;
      PreparedStatement    pst1 = null;
      ResultSet		        rs1 = null;
      PreparedStatement    pst2 = null;
      ResultSetMetaData    rsmd = null;

      int i = 0;
      // 1 is the JDBC value of TRANSACTION_READ_UNCOMMITTED, which is the level kept when TIL is
      // missing or empty.
      int isolationLevel = 1;
      int len = 0;
      final int defaultLen = 50;
      int columnTotal = 0;
      boolean commitFlag = false;
      String stmtText = "";
      String phase = "";
      String parmTranslated = "";
      PrintWriter fHandle = null;

      // get command line parameters OMITTING syntax check for program calls

      dbname   = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service  = (String) argList.get("$service");
      driverClass = (String) argList.get("driver");
      url         = (String) argList.get("url");
      lenText     = (String) argList.get("len");
      til         = (String) argList.get("TIL");
      commitText  = (String) argList.get("commit");
      username    = (String) argList.get("username");
      password    = (String) argList.get("password");

      /* sleep before starting */

      try
      {
          logMessage("Sleep 60 seconds");
          // Fixed 60-second delay before any parameter is parsed; an interrupt is only logged, and
          // the thread carries on as if the sleep had finished.
          Thread.sleep(60000, 0);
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
              // A non-numeric value such as "abc" throws NumberFormatException and ends the thread
              // after it leaves the rendezvous; a missing len keeps 0, which is replaced by the
              // default further down.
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
          // Any value of commit, even an empty string, turns the flag on; only a missing key
          // leaves it false.
          commitFlag = true;
      }

      // assign transaction isolation level, based on value of parameter
      if (til == null)
          til = "";
      // Codes are compared case-insensitively, so "rc" and "RC" both select READ_COMMITTED; any
      // text other than the four codes or an empty string ends the thread after leaving the
      // rendezvous.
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

      // A missing or empty username, or an empty dbname, hostname or service, is listed; this
      // return leaves the rendezvous first.
      if (username == null || username.equals("") || dbname.equals("") || hostname.equals("") ||
              service.equals("") || driverClass == null || url == null)
      {
          // Each failed check appends its own name, so with username and url both missing the
          // logged text ends " username url".
          String errorString = "authmdbquery - missing parameters:";
          if (username == null || username.equals(""))
              errorString = errorString + " username";
          if (dbname.equals(""))
              errorString = errorString + " dbname";
          if (hostname.equals(""))
              errorString = errorString + " hostname";
          if (service.equals(""))
              errorString = errorString + " service";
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
          // Only exactly 0 is replaced; a nonzero value, even a negative one such as -5, is kept
          // and logged as given.
          len = defaultLen;
      }

      logMessage("Username: " + username);
      logMessage("Database: " + dbname);
      logMessage("Host:     " + hostname);
      logMessage("Service:  " + service);
      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("String length: " + len);
      logMessage("Commit: " + commitFlag);


      try
      {
          // Loading the class by name lets DriverManager find the driver for the url; an unknown
          // class name goes to the ClassNotFoundException handler, which skips all connection
          // work.
          Class.forName(driverClass);

          // get a connection to the officesdb database
          phase = "About to make connection to officesdb database";
          logMessage("READY TO CONNECT OFFICESDB DATABASE");
          // getConnection sits between two syncPoint.rendezvous() calls that every joined thread
          // of this class passes in the same order.
          syncPoint.rendezvous();
          con1 =
                  DriverManager.getConnection(url, username, password);
          logMessage("WAS CONNECTED");
          syncPoint.rendezvous();
          // set transaction isolation level for database: officesdb
          con1.setTransactionIsolation(isolationLevel);
          // this prevents autocommits - application has to explicitly commit queries/DMLs
          con1.setAutoCommit(false);
          // test the isolation level
          int currentTIL = con1.getTransactionIsolation();
          // The level is read back from the connection rather than taken from the request, so the
          // log shows what the driver kept; a value outside the four standard constants falls to
          // the default branch.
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

          try {
              FileOutputStream f =
                      new FileOutputStream("T" + threadID.trim() + ".out");
              fHandle = new PrintWriter(f);
          } catch (FileNotFoundException fi)
          {
              System.err.println("Unexpected out file creation " +
                      "error: " + fi.getMessage());
              System.exit(1);
          }

          // next, attach the salesrepsdb database as catalog 'sreps'

          phase = "About to prepare salesreps database catalog connection";
          logMessage("READY TO CONNECT SALESREPSDB DATABASE");
          // The catalog name sreps given here is the prefix the join below uses to reach tables of
          // the attached database.
          stmtText = "connect './salesrepsdb' as catalog sreps";
          logMessage(stmtText);
          pst1 =
              con1.prepareStatement(stmtText,
                      ResultSet.TYPE_SCROLL_INSENSITIVE,
                      ResultSet.CONCUR_UPDATABLE);
          phase = "About to execute salesrepdb catalog connection";
          // Run with executeUpdate because the statement returns no rows; a failure here is logged
          // with the phase set just before it.
          pst1.executeUpdate();
          logMessage("WAS CONNECTED");

          // select rows from two tables - fully qualified, and find all the
          // reps that belong to the office 'Boston'

          phase = "About to prepare connection query";
          // Three-part catalog.schema.table names tell the two databases apart; only reps whose
          // office is 'Boston' and matches an office name come back, ordered by repname
          // descending.
          stmtText = "select sreps.pub.reps.repname, officesdb.pub.offices.name, officesdb.pub.offices.address " +
                  "from sreps.pub.reps, officesdb.pub.offices where " +
                  "sreps.pub.reps.office = officesdb.pub.offices.name and " +
                  "sreps.pub.reps.office = 'Boston' order by sreps.pub.reps.repname desc";
          logMessage(stmtText);
          pst2 =
                  con1.prepareStatement(stmtText);
          phase = "About to execute the connection query";
          rs1 = pst2.executeQuery();
          rsmd = rs1.getMetaData();
          columnTotal =  rsmd.getColumnCount();
          while (rs1.next())
          {
              // JDBC columns start at 1; each row becomes one tab-separated line with a trailing
              // tab, and a SQL NULL is printed as the text "null".
              for (int j = 1; j <= columnTotal; j++)
              {
                  fHandle.print(rs1.getString(j) + "\t");
              }
              fHandle.println();
              // Flushing after each row keeps the rows written so far in the file even if a later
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
          // Any other exception is logged with this fixed text only, without its message or the
          // phase it came from.
          logMessage("Unexpected exception received");
      }

      try
      {
          phase = "About to close statements, result sets and connections";
          // Runs whether or not the query succeeded; if one close throws, the closes after it in
          // this block are skipped and the failure is logged.
          pst1.close();
          pst2.close();
          rs1.close();
          con1.close();
      }
      catch (SQLException ex)
      {
          System.out.println("Thread failed while " + phase + " - message: " + ex.getMessage());
          logMessage("SQL Exception received while " + phase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch(Exception e)
      {
          logMessage("Unexpected exception received");
      }

      logMessage("disconnected");
      // Balances the join from the constructor on the normal path and after any exception caught
      // above.
      syncPoint.leave();

  }


}
