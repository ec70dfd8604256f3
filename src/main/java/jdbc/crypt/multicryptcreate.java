/*
 * Runs as one of several peer threads that each create their own encrypted table in the same
 * database. Each instance joins a shared Rendezvous when it is constructed. run() reads its
 * connection settings from argList, waits ten seconds, validates them, connects with auto-commit
 * off, calls rendezvous() once and then doSchemaChange. doSchemaChange counts successful creates
 * across all instances in the static nchange under the changeSync lock, and the thread whose
 * create brings the count to six can write a killsignal file and stall. run then commits or rolls
 * back, closes the connection and leaves the rendezvous.
 */
package jdbc.crypt;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * The static fields below are shared by every instance in the JVM, so the create count and the
 * rendezvous span all threads of this class.
 */
public class multicryptcreate extends ThreadParent
{
     /**
      * One Rendezvous shared by all instances: joined in the constructor, met once in run() before
      * the create, and left at the end of run() or on an early return for bad arguments.
      */
     static Rendezvous syncPoint = new Rendezvous();
     /**
      * Monitor object guarding nchange; because it is static, every instance locks the same
      * object.
      */
     static  Integer changeSync = new Integer(0);
     /**
      * Number of tables created successfully so far across all instances; it is changed only
      * inside synchronized (changeSync) and is never reset.
      */
     static int nchange = 0;

     /**
     * Constructor for multicryptcreate - registers this thread with the
     * shared rendezvous of peer ThreadParent-derived objects
     */

    public multicryptcreate()
    {
        // Joining happens at construction, before run() starts, so the early returns in run() call
        // leave() to undo it.
        this.syncPoint.join();
    }

    /**
     * Creates an encrypted table for this thread
     *
     * @param con   java.sql.Connection JDBC connection to use
     * @param killFlag  boolean whether to signal, via a "killsignal" file,
     *                  that the client should be killed
     */

    @SuppressWarnings("deprecation")
	public void doSchemaChange(Connection con, boolean killFlag)
    {
    PreparedStatement pst = null;
    // Stays empty until prepareStatement succeeds, so a logged "while " with nothing after it
    // means the failure came from the prepare.
    String subphase = "";
    String SQLStmt = "";
      try {

        // Each thread creates its own table named from its trimmed threadID, e.g. a threadID of "
        // 3" gives pub.T3, placed in area DataArea2 and encrypted with AES_CBC_128, so threads
        // with different IDs do not share a table name.
        SQLStmt = "create table pub.T" + threadID.trim() + " (f1 int, f2 varchar(20)) "+ " area \"DataArea2\" " + " encrypt with 'AES_CBC_128'";
        logMessage(SQLStmt);

        pst = con.prepareStatement(SQLStmt);
        subphase = "executeUpdate";
        // The counting below is reached only after executeUpdate returns; a failed create jumps to
        // the catch and is not counted.
        pst.executeUpdate();
        pst.close();
        // Increment and test happen under one lock so each thread sees a distinct count; without
        // it two increments could read the same value, and the check for six could fire twice or
        // not at all.
        synchronized (changeSync) {
              nchange++;
              logMessage ("nchange = "+ Integer.toString(nchange));
              // The kill point is the sixth successful create across all instances, e.g. with
              // eight threads only the thread whose increment lands on 6 enters here, and the
              // threads reaching 7 and 8 skip it.
              if (nchange == 6) {
                 logMessage("If killFlag is true, signal here. Otherwise, continue");
                 if (killFlag == true) {
                    logMessage("KILL SIGNAL at nchange = "+ Integer.toString(nchange));

                    PrintWriter getHandle;
                    try {
                       // Writes a one-line file named killsignal in the working directory; if the
                       // file cannot be created, the whole JVM exits with status 1.
                       FileOutputStream fn = new FileOutputStream("killsignal");
                       getHandle = new PrintWriter(fn);
                       getHandle.println("kill the client now");
                       getHandle.flush();
                       getHandle.close();
                     } catch (FileNotFoundException fi) {
                       System.err.println("Unexpected out file create error: " + fi.getMessage() );
                       System.exit(1);
                     }
                    try {
                        // Sleeps for 1,000,000,000 ms, about 11.6 days, keeping this thread's
                        // transaction open. It sleeps while still holding changeSync, so any other
                        // thread that finishes its create afterwards blocks at the synchronized
                        // statement.
                        Thread.sleep(1000000000, 0);
                    } catch( InterruptedException x ) {
                        logMessage( " Error: interrupted while sleeping" );
                    }

                 }
                 // Reached by the sixth thread whether or not it signalled; when killFlag is false
                 // it only logs and returns to run().
                 logMessage("Continue...");
              }
        }
      }
      catch (SQLException ex) {
        // Errors are logged and swallowed here, so run() still goes on to commit or roll back and
        // then close the connection.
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
     * Main driver thread code for updaters
     */

    @Override
    public void run()
    {
        //Connection properties
            String username = null;
            String password = null;
            String hostname = null;
            String service = null;
            String dbname = null;
            String driverClass = null;
            String url = null;
            String til = null;
            String commitText = null;
            String killText = null;

        //Statement properties

            Connection con = null;
            int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
            boolean commitFlag = false;
            boolean killFlag = false;

            String phase = "";
            String parmTranslated = "";

            // The $-prefixed keys hold the connection settings; commit, kill and TIL are optional
            // switches.
            username = (String)argList.get("$username");
            password = (String)argList.get("$password");
            dbname = (String)argList.get("$dbname");
            hostname = (String)argList.get("$host");
            service = (String)argList.get("$service");
            driverClass = (String)argList.get("driver");
            url = (String)argList.get("url");
            til = (String)argList.get("TIL");
            commitText = (String)argList.get("commit");
            killText = (String)argList.get("kill");


            //Delay start by 10 seconds
            try  {
               // Fixed ten-second delay before anything else; an interrupt is only logged and the
               // thread continues.
               Thread.sleep( 10000, 0);
            } catch( InterruptedException x ) {
               logMessage( " Error: interrupted while sleeping" );
            }


            // Only the presence of the commit argument matters, so any value, even an empty one,
            // turns commit on; the kill argument works the same way.
            if (commitText != null) {
                commitFlag = true;
            }

            if (killText != null) {
                killFlag = true;

            }


            // A missing "TIL" argument or the empty string selects READ UNCOMMITTED.
            if (til == null) {
                // Mapping null to the empty string lets the chain below call equalsIgnoreCase
                // without a null check.
                til = "";
            }
            // Codes are matched case-insensitively, e.g. "rr" selects REPEATABLE READ; anything
            // other than RU, RC, RR, S or empty is rejected.
            if (til.equalsIgnoreCase("RU"))
            {
                isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
            }
            else if (til.equalsIgnoreCase("RC"))
            {
                isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
            }
            else if (til.equalsIgnoreCase("RR"))
            {
                isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
            }
            else if (til.equalsIgnoreCase("S"))
            {
                isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
            }
            else
            {
                // An unknown code stops the thread before any connection is made and leaves the
                // rendezvous it joined in the constructor.
                if (!til.equals(""))
                {
                    System.out.println("Thread " + this.threadID +
                    "Invalid transaction isolation level "+
                        "specified: " + til);
                    logMessage ("Invalid transaction isolation level specified: " + til);
                    this.syncPoint.leave();
                    return;
                }
                else
                {
                    System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
                    logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
                }
            }


            // username, dbname, hostname and service are tested against the empty string, while
            // driver and url are tested against null; every missing name is reported in one
            // message.
            if (username.equals("") || dbname.equals("") || hostname.equals("")
               || service.equals("") ||  (driverClass == null) || (url == null))
            {

                // Names are appended in a fixed order, e.g. an empty dbname and no url give "...
                // missing parameters: dbname url".
                String errorString = "sqlencryptverify1 - missing parameters:";
                if (username.equals(""))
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

                logMessage (errorString);

                this.syncPoint.leave();
                return;
            }


            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);

            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);


            logMessage("Commit: " + commitFlag);

            logMessage("Kill flag: " + killFlag);

            try
            {
                // Loads the driver class by name so DriverManager can find it; an unknown name
                // goes to the ClassNotFoundException handler and no connection is made.
                Class.forName(driverClass);

                phase = "creating connection";

                con = DriverManager.getConnection(url, username, password);

                logMessage("IS CONNECTED");

                //Set up the transaction isolation level to what was asked for

                con.setTransactionIsolation(isolationLevel);

                // With auto-commit off, the commit or rollback issued after doSchemaChange decides
                // the fate of the create.
                con.setAutoCommit(false);

                // Reads back the level the driver actually applied, and logs that rather than the
                // requested one.
                int currentTIL = con.getTransactionIsolation();

                switch(currentTIL)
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
                    default:
                        logMessage("Transaction isolation set to nothing");
                }

                logMessage("Wait at rendezvous to do schema change");
                // Every thread calls rendezvous() here once, before its create; this is the only
                // rendezvous() call in the class.
                syncPoint.rendezvous();
                doSchemaChange(con, killFlag);

                // commitFlag depends only on whether a commit argument is present; without one,
                // the transaction holding the create is rolled back.
                if (commitFlag)
                {
                    logMessage("Commit the schema change");
                    con.commit();
                } else {
                    logMessage("Rollback the schema change");
                    con.rollback();
                }

            }
            catch (SQLException ex)
            {
                System.out.println("Thread " + this.threadID +
                                    " failed while " + phase +
                                    " - message: " + ex.getMessage());

                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (ClassNotFoundException fex) {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage ("Unable to instantiate JDBC driver");
            } catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage ("Unexpected exception received");
                e.printStackTrace();
            }

            // Close is attempted after success and after each handled failure above, and the
            // rendezvous is left only after that.
            try {

                phase = "Close the connection";
                con.close();

            }
            catch (SQLException ex)
            {
                System.out.println("Thread " + this.threadID +
                                    " failed while " + phase +
                                    " - message: " + ex.getMessage());

                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage ("Unexpected exception received");
                e.printStackTrace();
            }

            // Matches the join in the constructor on the normal exit path.
            syncPoint.leave();
            logMessage("leave syncPoint and disconnect");


    } // end run


}
