/*
 * Has several threads each create their own encrypted table, with a shared static Rendezvous
 * ordering when each one does it. Each thread reads connection settings and an isolation level
 * from argList, opens its own connection with auto-commit off and issues a CREATE TABLE named
 * after its thread ID. Thread 1 creates its table first and commits or rolls back after its second
 * rendezvous call; each other thread creates its table between its two rendezvous calls. Each of
 * the three return points in run calls syncPoint.leave().
 */
package jdbc.crypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class twocryptcreate extends ThreadParent {

  /**
   * Static, so one Rendezvous is shared by all instances; each constructor joins it and run leaves
   * it before returning.
   */
  static Rendezvous syncPoint = new Rendezvous();
  static Integer changeSync = new Integer(0);
  static int nchange = 0;


  public twocryptcreate()
  {
    syncPoint.join();
  }

  /**
   * Issues one CREATE TABLE on the given connection without committing. Errors are logged and
   * swallowed, so run still reaches its rendezvous calls after a failed create.
   */
  public void doSchemaChange(Connection con)
  {
    PreparedStatement pst = null;
    String subphase = "";
    String SQLStmt = "";

    try {
       // The name comes from the trimmed thread ID, so ID " 2" creates pub.T2; every thread uses
       // the same columns, storage area and AES_CBC_128 encryption clause.
       SQLStmt = "create table pub.T" + threadID.trim() + " (f1 int, f2 varchar(20)) "
                 +  " area \"DataArea2\" "
                 + " encrypt with 'AES_CBC_128'";
       logMessage(SQLStmt);
       pst = con.prepareStatement(SQLStmt);
       subphase = "executeUpdate";
       pst.executeUpdate();
       pst.close();

    } catch (SQLException ex) {
      logMessage("Got SQLException in doSchemaChange");
      logMessage("SQL Exception received while " + subphase);
      logMessage("SQLState: " + ex.getSQLState());
      logMessage("Message:  " + ex.getMessage());
      logMessage("Error Code:   " + ex.getErrorCode());
      System.out.println("Got SQLException in doSchemaChange: " + ex.getMessage());
      System.out.println(ex.getErrorCode());
    } catch (Exception e) {
      logMessage("doSchemaChange, Unexpected exception when" + subphase);
      System.out.println("doSchemaChange, Unexpected exception when" + subphase);
      e.printStackTrace();
    }
  }

  /**
   * Reads settings, waits ten seconds, picks the isolation level, then either performs the ordered
   * table creation or reports the missing settings.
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
    Connection con = null;
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    boolean commitFlag = false;
    String phase= "";
    String parmTranslated = "";

    username = (String)argList.get("$username");
    password = (String)argList.get("$password");

    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");

    driverClass = (String)argList.get("driver");
    url = (String)argList.get("url");
    til = (String)argList.get("TIL");
    commitText = (String)argList.get("commit");


    try {
      // The pause precedes all argument checks; an interrupt is logged and the thread continues.
      Thread.sleep(10000, 0);    /* sleep 10 seconds */
    } catch (InterruptedException x) {
      logMessage(" Error: interrupted while sleeping");
    }

    // The commit argument is tested only for presence, so "commit=false" still makes thread 1
    // commit.
    if (commitText != null)
      commitFlag = true;

    // An absent TIL is treated as empty.
    if (til == null)
      til = "";
    // "RU", "RC", "RR" and "S" match ignoring case; an absent or empty TIL falls back to
    // READ_UNCOMMITTED, and any other text, such as "X", ends the thread without connecting.
    if (til.equalsIgnoreCase("RU"))
      isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else if (til.equalsIgnoreCase("RC"))
      isolationLevel  = Connection.TRANSACTION_READ_COMMITTED;
    else if (til.equalsIgnoreCase("RR"))
      isolationLevel  = Connection.TRANSACTION_REPEATABLE_READ;
    else if (til.equalsIgnoreCase("S"))
      isolationLevel  = Connection.TRANSACTION_SERIALIZABLE;
    else if (!til.equals(""))
    {    // Invalid transaction isolation level specified
      System.out.println("Thread " + this.threadID +
                         "Invalid transaction isolation level "
                         + "specified: " + til);
      logMessage("Invalid transaction isolation level specified: " + til);
      // Leaves the rendezvous on this early exit as well, balancing the constructor's join.
      syncPoint.leave();
      return;
    }
    else
    { // no transaction isolation level specified
      System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }


    // Unlike the schema-script variant, no object argument is needed because the statement is
    // built in doSchemaChange; the password is never checked.
    if (username.equals("") == false && dbname.equals("") == false &&
        hostname.equals("") == false &&  service.equals("") == false &&
        driverClass != null && url != null)
    {
          logMessage("Username: " + username);
          logMessage("Database: " + dbname);
          logMessage("Host:     " + hostname);
          logMessage("Service:  " + service);
          logMessage("Driver class: " + driverClass);
          logMessage("URL: " + url);
          logMessage("Commit: " + commitFlag);

          try {
             Class.forName(driverClass);
             phase = "creating connection";
             con = DriverManager.getConnection(url, username, password);
             logMessage ("IS CONNECTED");
             con.setTransactionIsolation(isolationLevel);
             // Auto-commit is off, so the CREATE TABLE stays uncommitted in doSchemaChange; only
             // thread 1 commits or rolls back explicitly.
             con.setAutoCommit(false);

             // The level is read back from the connection, so the log reflects what the driver
             // applied.
             int currentTIL = con.getTransactionIsolation();

             switch (currentTIL)
             {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                  logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                  break;
                case Connection.TRANSACTION_READ_COMMITTED:
                  logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                  break;
                case Connection.TRANSACTION_REPEATABLE_READ:
                  logMessage("Transaction isolation set to TRANSACTION_REPEAobject_READ");
                  break;
                case Connection.TRANSACTION_SERIALIZABLE:
                  logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                  break;
                default :
                  logMessage("Transaction isolation set to nothing");
                  break;
             }

             // wait here until both threads rendezvous
             logMessage("Wait at rendezvous to do schema change");

             // The trimmed ID is parsed as an integer. For IDs 1 and 2: thread 1 creates pub.T1,
             // both reach the first rendezvous, thread 2 creates pub.T2, both reach the second,
             // then thread 1 commits or rolls back.
             if (Integer.parseInt(threadID.trim()) == 1)
             {
                // Execute the DDL statement
                this.doSchemaChange(con);

                // let the other threads continue to execute
                syncPoint.rendezvous();

                // this thread will wait here until the other thread
                // has done its schema change.
                syncPoint.rendezvous();

                // commit or rollback the schema change here
                if (commitFlag)
                {
                   logMessage("Commit the schema change");
                   con.commit();
		}
                else
                {
                   logMessage("Rollback the schema change");
		   con.rollback();
		}
             }
             else
             {
                logMessage("Wait here until the other thread create an object");
                // In the thread that is not doing the object change
                // wait here for the schema change, and commit/rollback
                // in the main thread.
                syncPoint.rendezvous();

                // now we do the schema change
                this.doSchemaChange(con);

                // we are done, wait here for the main thread to commit or
                // rollback the schema change
                syncPoint.rendezvous();
	     }

          }
          catch (SQLException ex)
          {
             System.out.println("Thread " + this.threadID + " failed while " +
                                phase + " - message: " + ex.getMessage());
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

         try {
           // Reached after the try block whatever happened in it, so the connection is closed on
           // success and failure alike.
           phase = "Close the connection";
           con.close();
         }

         catch (SQLException ex)
         {
            System.out.println("Thread " + this.threadID + " failed while " +
                               phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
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

         // Leaves the rendezvous only after the connection has been closed.
         syncPoint.leave();
         logMessage("leave syncPoint and disconnect");
         return;
    }
    else
    {  // Some of the required parameters are missing
        // Lists every setting that is empty or absent in one message, e.g. " hostname driver"
        // after the prefix, then prints and logs it.
        String errorString = "sqlencryptverify1 - missing parameters:";
        if (username.equals(""))
        {
           errorString = errorString + " username";
        }
        if (dbname.equals(""))
        {
           errorString = errorString + " dbname";
        }
        if (hostname.equals(""))
        {
           errorString = errorString + " hostname";
        }
        if (service.equals(""))
        {
           errorString = errorString + " service";
        }
        if (driverClass == null)
        {
           errorString = errorString + " driver";
        }
        if (url == null)
        {
           errorString = errorString + " url";
        }
        System.out.println(errorString);
        logMessage(errorString);
      }

      // The missing-settings path also leaves the rendezvous before returning.
      syncPoint.leave();
      return;
   }
}
