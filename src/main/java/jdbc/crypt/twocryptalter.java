/*
 * Runs a schema-change script from several threads that share one static Rendezvous, which orders
 * when each thread runs the script. Each thread reads its connection settings and isolation level
 * from argList, opens its own connection with auto-commit off and runs the script named by the
 * object argument. Thread 1 runs the script first and commits or rolls back after its second
 * rendezvous call; each other thread runs the script between its two rendezvous calls. Each of the
 * three return points in run calls syncPoint.leave().
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class twocryptalter extends ThreadParent {

  /**
   * Static, so all instances share one Rendezvous; each constructor call joins it, and run leaves
   * it on every path that returns.
   */
  static Rendezvous syncPoint = new Rendezvous();
  static Integer changeSync = new Integer(0);
  static int nchange = 0;


  public twocryptalter()
  {
    syncPoint.join();
  }

  /**
   * Reads the file named object followed by ".sql" and runs it statement by statement on the given
   * connection without committing, leaving commit or rollback to run. Exceptions are logged and
   * not rethrown, so statements after a failing one are skipped but run still reaches its
   * rendezvous calls.
   */
  public void doSchemaChange(Connection con, String object)
  {
    PreparedStatement pst = null;
    String subphase = "";
    String SQLStmt = "";

    String SQLFILE = object + ".sql";
    String line = "";
    String subSQL = "";

    BufferedReader in = null;


    try {
    in = new BufferedReader(new FileReader(SQLFILE));
    while ((line = in.readLine()) != null)
    {
       // Trimmed lines are joined with single spaces until a line ends with a semicolon, whose
       // text up to its last semicolon completes the statement; for example "alter table t" then
       // "add c int;" runs as "alter table t add c int". Text after the last such line is never
       // executed.
       subSQL = line.trim();
       if (subSQL.endsWith(";") == false)
          SQLStmt = SQLStmt + subSQL + " ";
       else
       {
          subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
          SQLStmt = SQLStmt + subSQL;
          logMessage(SQLStmt);
          pst = con.prepareStatement(SQLStmt);
          subphase = "executeUpdate";
          pst.executeUpdate();
          pst.close();
          SQLStmt = "";
          continue;
       }

       continue;
    }

    in.close();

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
   * Reads settings, waits ten seconds, chooses the isolation level, then either runs the
   * coordinated schema change or reports which required settings are missing.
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
    String object = null;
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
    object = (String)argList.get("object");


    try {
      // The pause comes before any argument is checked; an interrupt only logs a message and the
      // thread carries on.
      Thread.sleep(10000, 0);    /* sleep 10 seconds */
    } catch (InterruptedException x) {
      logMessage(" Error: interrupted while sleeping");
    }

    // Any value for commit, even "false", makes thread 1 commit; only an absent commit argument
    // leads to rollback.
    if (commitText != null)
      commitFlag = true;

    // An absent TIL is treated as empty.
    if (til == null)
      til = "";
    // Codes match ignoring case, so "rc" selects READ_COMMITTED; an empty or absent TIL keeps the
    // READ_UNCOMMITTED default, and any other text ends the thread before a connection is made.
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
      // Even this early exit leaves the rendezvous that the constructor joined.
      syncPoint.leave();
      return;
    }
    else
    { // no transaction isolation level specified
      System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }


    // Username, database, host and service must be non-empty, while driver, URL and object only
    // need to be present; the password is not checked.
    if (username.equals("") == false && dbname.equals("") == false &&
        hostname.equals("") == false &&  service.equals("") == false &&
        driverClass != null && url != null && object != null)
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
             // With auto-commit off, doSchemaChange commits nothing itself; only thread 1 calls
             // commit or rollback explicitly.
             con.setAutoCommit(false);

             // Reads the level back from the connection, so the log shows what the driver applied
             // rather than what was requested.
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

             logMessage("Wait at rendezvous to do schema change");

             // The ID is trimmed and parsed as an integer. With IDs 1 and 2, thread 1 runs its
             // script, both reach the first rendezvous, thread 2 runs its script, both reach the
             // second, and then thread 1 commits or rolls back.
             if (Integer.parseInt(threadID.trim()) == 1)
             {
                // Execute the DDL statement
                this.doSchemaChange(con, object);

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
                this.doSchemaChange(con, object);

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
           // Runs after the try block whatever its outcome, so the connection is closed whether
           // the change succeeded or failed.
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

         // Paired with the constructor's join, and called only after the close above.
         syncPoint.leave();
         logMessage("leave syncPoint and disconnect");
         return;
    }
    else
    {  // Some of the required parameters are missing
        // Appends the name of each setting that is empty or absent, so an empty username and a
        // missing URL give " username url" after the prefix.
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
        if (object == null)
        {
           errorString = errorString + " object";
        }
        System.out.println(errorString);
        logMessage(errorString);
      }

      syncPoint.leave();
      return;
   }
}
