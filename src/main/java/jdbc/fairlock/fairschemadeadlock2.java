/*
 * Runs one worker thread of a multi-threaded database lock test. Each instance reads its settings
 * from argList and opens a regular JDBC or XA connection with auto-commit off and a chosen
 * isolation level. It then inserts rows into a table or drops it inside that open transaction.
 * Shared static Rendezvous objects and flags set the order: threads connect and meet, stagger by
 * thread id, do their work, and run an external script to capture lock state before committing or
 * rolling back. Thread 1 keeps its transaction open until the "last user" thread has started. XA
 * threads share one JTAHelper, which binds the datasource once and unbinds it once.
 */
package jdbc.fairlock;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;

/**
  *
  * This class inherits from class ThreadParent and runs either regular or xa sql statement.
  * Depending on the task it inserts rows into a table or drops the table.
**/
public class fairschemadeadlock2 extends ThreadParent {
    /**
     * Every instance joins this in its constructor. run meets on it three times: after connecting,
     * before closing, and after closing. Each early return in run calls leave on it, pairing with
     * that join.
     */
    static Rendezvous syncPoint = new Rendezvous();
    /**
     * Used only by insert threads whose id is not 1. They join before staggering, meet here after
     * inserting, and leave at the end of run.
     */
    static Rendezvous syncInsPoint1 = new Rendezvous();
    /**
     * Set to true by the thread whose argList has a "lastuser" entry, after its staggered sleep.
     * Thread 1 polls it every 10 seconds before ending its transaction, and no code here resets
     * it.
     */
    static boolean lastuserflag = false;    // indicate if  last userid started
    static Integer lastuserflagSync = new Integer(0);

    /**
     * Lets only the first non-1 insert thread to reach the lock-capture section run the script. It
     * is set and cleared only while syncObj is held.
     */
    static boolean skippromon = false;

    /**
     * Guards datasource binding, the lock-capture section and unbinding, so each of these runs one
     * thread at a time across all instances.
     */
    static final Integer syncObj = new Integer(0);
    static boolean bindingDone = false;  // Indicates that it's done binding datasource
    static boolean unbindingDone = false;  // Indicates that it's done unbinding datasource

    /**
     * Created by the first XA thread that binds successfully; later XA threads reuse it for
     * connections and xids. Regular threads never touch it.
     */
    static JTAHelper helper = null;

    /**
     * Joins syncPoint when the object is built, before run starts. Each return path in run later
     * calls syncPoint.leave once.
     */
    public fairschemadeadlock2() {
        syncPoint.join();
        return;
    }
    /**
     * Chooses the script by os.name. Any name containing "win" runs runutil.bat from user.dir; any
     * other runs ./runutil.sh relative to the working directory. logfile is the single argument,
     * so thread 2 passes "promon2.log". The started process is not waited on. Exceptions from exec
     * are only logged, and the 10-second sleep still follows.
     */
    public void RunUtility(String logfile) {
        Process p = null;
        String subphase = "";
        String os = "";
        String pathname = "";
        try {
            // Lowercased, so a name such as "Windows" matches "win".
            os  = System.getProperty("os.name").toLowerCase();
            if (os.indexOf("win") >= 0) {
                subphase = "Run the script runutil.bat";
                logMessage("launch command runutil.bat");
                pathname = System.getProperty("user.dir");
                // exec splits this command string on whitespace, so the script path and the log
                // file name become separate tokens.
                p = Runtime.getRuntime().exec(pathname+File.separatorChar+"runutil.bat "+logfile);
                logMessage("done command runutil.bat");
            } else {
                subphase = "Run the script runutil.sh";
                logMessage("launch command runutil.sh");
                p = Runtime.getRuntime().exec("./runutil.sh "+logfile);
                logMessage("done command runutil.sh");
            }
        }
        catch (Exception e)
        {
            logMessage("RunUtility, Unexpected exception when" + subphase);
            System.out.println("RunUtility, Unexpected exception when" + subphase);
            e.printStackTrace();
        }
        logMessage("Done running promon");
        try {
            // Runs whether or not the launch succeeded; an interrupt only cuts the pause short.
            Thread.sleep(10000);
        } 
        catch(Exception sleepE) {
        }
        return;
    }


    /***** doInsert *****
      *
      * Inserts three rows into table using PreparedStatement 
      *
      * param con java.sql.Connection
      * param table java.lang.String
      *
      * return void
      *
    ************************************/
    public void doInsert(Connection con, String table) {
        String subphase = "";
        PreparedStatement pst = null;
        try
        {
            logMessage("Prepare statement to insert");
            subphase = "prepare statement to insert"; 
            // The table name is concatenated into the SQL. The two placeholders expect a
            // two-column table that takes an int, then a string.
            pst = con.prepareStatement("insert into " + table + " values(?,?)");
            // Inserts the rows (1,"xxx1"), (2,"xxx2") and (3,"xxx3"). With auto-commit off, they
            // stay in the caller's open transaction until endRegTran or endXaTran ends it.
            for (int i = 1; i <= 3; i++) {
                logMessage("Set values");
                subphase = "set values"; 
                pst.setInt(1, i);
                pst.setString(2, "xxx" + Integer.toString(i));
                logMessage("Execute statement to insert");
                subphase = "execute statement to insert"; 
                pst.executeUpdate();
            }
            logMessage("Close statement");
            subphase = "close statement";
            pst.close();
        } catch (SQLException ex) {
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (Exception e) {
            // subphase names the step that was running when the exception came.
            logMessage("Unexpected exception when" + subphase);
        }
        return;
    }

    /***** DropTable *****
      *
      * Drop table
      *
      * param con java.sql.Connection
      * param table java.lang.String
      *
      * return void
      *
    ************************************/
    public void DropTable(Connection con, String table) {
        String subphase = "";
        PreparedStatement pst = null;
        try   {
            logMessage("Prepare statement to drop table");
            subphase = "prepare statement to drop"; 
            // Auto-commit was turned off in run, so the drop is issued inside the caller's open
            // transaction.
            pst = con.prepareStatement("drop table " + table);
            logMessage("Execute statement to drop table");
            subphase = "execute statement to drop"; 
            pst.executeUpdate();
            logMessage("Close statement");
            subphase = "close statement";
            pst.close();
        } catch (SQLException ex) {
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (Exception e) {
            logMessage("Unexpected exception when" + subphase);
        }
        return;
    }

    /***** endRegTran *****
      *
      * Ends regular transaction
      *
      * param con java.sql.Connection - identifies the resource
      * param commitFlag boolean - indicates if work should be committed or rolled back
      *
      * return void
      *
    ************************************/
    public void endRegTran(Connection con, boolean commitFlag) {
        // Set before each call so the catch can report whether commit or rollback failed.
        String subphase = null;
        // Process transaction.
        try {
            // Commit transaction.
            if (commitFlag) {
                subphase = "Commit the work"; 
                // Ends the transaction that doInsert or DropTable ran in on this connection.
                con.commit();
                logMessage("Done commit");
            }
            // Rollback transaction.
            else {
                subphase = "Rollback the work"; 
                con.rollback();
                logMessage("Done rollback");
            }
        }
        catch (SQLException ex)
         {
            // Exceptions are swallowed, so run still reaches the disconnect meeting.
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
    }   // end endRegTran


    /***** endXaTran *****
      *
      * Ends xa transaction
      *
      * param xaRes XAResource
      * param xid Xid - identifies the transaction branch
      * param commitFlag boolean - indicates if work should be committed or rolled back
      *
      * return void
      *
    ************************************/
    public void endXaTran(XAResource xaRes, Xid xid, boolean commitFlag) {

        String subphase = null;
        // Process transaction.
        try {

            // The branch must be ended before prepare, and prepared before commit. A failure at
            // any step skips all later steps.
            subphase = "End XA resource"; 
            logMessage("End resource transaction");
            // TMSUCCESS ends the branch that run opened with xaRes.start and TMNOFLAGS.
            xaRes.end(xid, XAResource.TMSUCCESS);

            subphase = "Preapre XA resource"; 
            logMessage("Prepare resource");
            // The vote returned by prepare is not read; commit or rollback follows regardless.
            xaRes.prepare(xid);

            // Commit transaction.
            if (commitFlag) {
                subphase = "Commit the work"; 
                // onePhase is false because the branch was already prepared above.
                xaRes.commit(xid, false);
                logMessage("Done commit");
            }

            // Rollback transaction.
            else {
                subphase = "Rollback the work"; 
                // Discards the prepared work of this branch.
                xaRes.rollback(xid);
                logMessage("Done rollback");
            }
        }
        catch (XAException xe) {
            // Only XAException is caught here; the thread goes on to the disconnect meeting.
            System.out.println("XAException received at " + subphase);
            logMessage("XAException received at " + subphase);
            xe.printStackTrace();
        }
    }   // end endXaTran

    /***** run *****
      *
      * This method is invoked by the Thread.start method.  It creates a database connection,
      * inserts into or drops the table depending on the task, runs the promon utility
      * before ending the transaction, and finally closes the connection.
      *
      * param None
      *
      * return void
      *
      * throws Nothing
      *
    ************************************/
    @Override
    public void run() {
        // Variable declarations
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;
        String table = null;
        String task = null;
        String til = null;
        String lastuserText = null;     // specified here, signify last user id
        String commitText = null;
        String contype = null;          // specified type connection xa or regular
        String lwtimeout = null;

        XAConnection xaCon = null;
        XAResource xaRes = null;
        Xid xid = null;

        Connection con = null;          // connection to database
        // Stays READ UNCOMMITTED when TIL is absent or empty.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        // Base stagger in milliseconds, later multiplied by the numeric thread id.
        int sleeptime = 5000;
        boolean commitFlag = false;
        // Updated before each risky step, so the catch blocks name where a failure happened.
        String phase = "";          // indicates what is being processed

        // Get values from argList entries and save them in local variables.
        username = ((String)argList.get("$username"));
        // argList comes from ThreadParent. The keys are read exactly as written, some with "$" and
        // some without.
        password = ((String)argList.get("$password"));

        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
        driverClass = (String)argList.get("driver");
        url = (String)argList.get("url");
        table = (String)argList.get("table");
        task = (String)argList.get("task");
        til = (String)argList.get("TIL");
        lastuserText = (String)argList.get("lastuser");
        commitText = (String)argList.get("commit");
        contype= (String)argList.get("contype");
        lwtimeout= (String)argList.get("lwtimeout");

        // Any non-null "commit" entry selects commit, whatever its value. An absent entry means
        // rollback.
        if (commitText != null) {
            commitFlag = true;                  // do a commit instead of a rollback
        }

        if (lwtimeout != null) {
            // For lwtimeout "30", ";lockwaittimeout=30" is appended to url. Only the regular path
            // uses url; the XA path connects through the helper.
            url = url + ";lockwaittimeout="+lwtimeout;
        }

        // A missing TIL entry is treated as empty.
        if (til == null) {
            til = "";
        }
        // Matching ignores case: "rc" selects READ_COMMITTED and "s" selects SERIALIZABLE.
        if (til.equalsIgnoreCase("RU")) {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        } else if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        } else {
            // An unknown non-empty value ends the thread before it connects and leaves syncPoint.
            // An empty value keeps the default and only logs it.
            if (!til.equals("")) {
                System.out.println("Thread " + threadID + 
                                "Invalid transaction isolation level " +
                                "specified: " + til);
                logMessage("Invalid transaction isolation level specified: " + til);
                syncPoint.leave();
                return;
            } else {
                System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
                logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
            }
        }

        // Four connection fields are checked for empty strings and five settings for null. If any
        // check fails, one message names each missing item, for example "... missing parameters:
        // table task", and the thread leaves syncPoint and returns.
        if (username.equals("") || dbname.equals("")
            || hostname.equals("") || service.equals("")
            || driverClass == null || url == null
            || table == null || task == null || contype == null)
        {
            String errorString = "sqlencryptverify1 - missing parameters:";
            if (username.equals("")) {
                errorString += " username";
            }
            if (dbname.equals("")) {
                errorString += " dbname";
            }
            if (hostname.equals("")) {
                errorString += " hostname";
            }
            if (service.equals("")) {
                errorString += " service";
            }
            if (table == null) {
                 errorString += " table";
            }
            if (task == null) {
                 errorString += " task";
            }
             if (contype == null) {
                 errorString += " contype";
            }
            if (driverClass == null) {
                 errorString += " driver";
            }
            if (url == null) {
                errorString += " url";
            }
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
        } else if (!contype.equalsIgnoreCase("xa") && !contype.equalsIgnoreCase("regular")) {
            logMessage("Invalid connection type");
            syncPoint.leave();
            return;
        }

        // At this point, parameters specified are OK.
        // Log the parameters.
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);
        logMessage("Primary table: " + table);
        logMessage("task: " + task);
        logMessage("table: " + table);
        logMessage("Commit: " + commitFlag);
        logMessage("Connection type: " + contype);


        // This try spans connecting through ending the transaction. Each catch below only logs, so
        // the thread still takes part in the later syncPoint meetings.
        try {
            // Regular connection specified.
            if (contype.equalsIgnoreCase("regular")) {
                // Instantiate JDBC driver class.
                Class.forName(driverClass);

                // Create a connection to the database.
                phase = "creating connection";
                // Connects with url, which may carry the lockwaittimeout suffix added above.
                con = DriverManager.getConnection(url, username, password);
                // If we get here, the connection creation succeeded.
                logMessage("IS CONNECTED using regular connection");

                phase = "set connection attributes";

                con.setTransactionIsolation(isolationLevel);
                // With auto-commit off, the insert or drop stays in one open transaction until
                // endRegTran.
                con.setAutoCommit(false);

            // Xa connection specified.
            } else {

                // Only the first XA thread to take the lock binds the datasource; later ones see
                // bindingDone and skip. If binding throws, bindingDone stays false and this thread
                // leaves and returns, so the next XA thread tries again.
                synchronized(fairschemadeadlock2.syncObj) {
                    if (!bindingDone) {
                        try {
                            helper = new JTAHelper();
                            logMessage("Binding datasource");
                            // bind the datasource
                            helper.bindDataSource("progress", dbname, hostname, service, username, password);
                            helper.setDataSourceSpyAttributes("progress", dbname, "xaspy.log", true, true);
                            logMessage("Bound datasource");

                            bindingDone = true;
                        }
                        catch (NamingException ne) {
                            logMessage("Naming exception binding DataSource");
                            System.out.println("Naming exception binding DataSource");
                            syncPoint.leave();
                            return;
                        }
                        catch (NumberFormatException nfe) {
                            logMessage("Invalid numeric value supplied to DataSource");
                            System.out.println("Invalid numeric value supplied to DataSource");
                            syncPoint.leave();
                            return;
                        }
                        catch (IllegalArgumentException iae) {
                            logMessage("Illegal argument supplied to DataSource");
                            System.out.println("Illegal argument supplied to DataSource");
                            syncPoint.leave();
                            return;
                        }
                    }
                }

                // Uses the helper created by whichever thread did the binding.
                xaCon = helper.getXAConnection(dbname);
                phase = "creating  connection from xa connection";
                con = xaCon.getConnection();
                // If we get here, the connection creation succeeded.
                logMessage("IS CONNECTED using xa connection");

                phase = "set connection attributes";

                con.setTransactionIsolation(isolationLevel);
                // The same isolation and auto-commit settings as the regular path.
                con.setAutoCommit(false);

                phase = "creating xa resource";
                xaRes = xaCon.getXAResource();

                phase = "get xid";
                // The xid is built from the numeric thread id and dbname, so threadID must parse
                // as an integer.
                xid = helper.getXid(Integer.parseInt(threadID.trim()), dbname);
            }

            // Reads back the level the driver actually applied, which JDBC lets differ from the
            // one requested, and logs it.
            int currentTIL = con.getTransactionIsolation();
            switch(currentTIL) {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;
                case Connection.TRANSACTION_READ_COMMITTED:
                    logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                    break;
                case Connection.TRANSACTION_REPEATABLE_READ:
                    logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                    break;
                case Connection.TRANSACTION_SERIALIZABLE:
                    logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                    break;
                 default: 
                    logMessage("Transaction isolation set to nothing"); 
            }

            logMessage("All threads rendezvous after connecting");
            // First meeting: all threads have connected, or left, before any work begins.
            syncPoint.rendezvous();

            // These threads join syncInsPoint1 before their staggered sleep. That way all of them
            // are members before the first one reaches the meeting after its inserts.
            if (task.equalsIgnoreCase("insert") && Integer.parseInt(threadID.trim()) != 1) {
                logMessage("join in syncInsPoint1");
                syncInsPoint1.join();
            }

            // Stagger the threads by their id.
            sleeptime = Integer.parseInt(threadID.trim()) * sleeptime;

            // Thread 1 sleeps 5000 ms and thread 3 sleeps 15000 ms, so threads begin their work in
            // id order.
            logMessage("Sleep for " + sleeptime + " miliseconds");
            try {
                Thread.sleep(sleeptime);
            } catch(Exception sleepE) {
            }
            logMessage("Awake from sleep after " + sleeptime + " miliseconds");

            // The flag is set after this thread's sleep, so thread 1 is released only once the
            // last user has reached its work phase.
            if (lastuserText != null) {     // indicate that this is last userid
                synchronized(lastuserflagSync) {
                    logMessage("Set lasuserflag to true");
                    lastuserflag = true;
                }
            }

            phase = "start resource";
            if (contype.equalsIgnoreCase("xa")) {
                // The XA branch is started before the insert or drop, so that work belongs to xid.
                xaRes.start(xid, XAResource.TMNOFLAGS);
            }

            // Any other task value does no table work but still goes through lock capture and the
            // transaction end.
            if (task.equalsIgnoreCase("insert")) {
                doInsert(con, table);
                if (Integer.parseInt(threadID.trim()) != 1) {
                    logMessage("rendezvous at syncInsPoint1 after inserting");
                    // Meets the other non-1 insert threads, so each of them has finished inserting
                    // before any goes on.
                    syncInsPoint1.rendezvous();
                }
            } else if (task.equalsIgnoreCase("droptab")) {
                DropTable(con, table);
            }

            // Thread 1 keeps its transaction open until the last-user thread sets lastuserflag,
            // checking every 10 seconds. If no thread has a "lastuser" entry, this loop never
            // ends.
            if (Integer.parseInt(threadID.trim()) == 1) {
                logMessage("Stay here til last thread start");

                while (lastuserflag != true) {
                    try {
                        Thread.sleep(10000);
                    } catch(Exception sleepE) {
                    }
                }
                logMessage("Last user has already started");
            }


            try {
                // Fixed 10-second pause before the lock capture.
                Thread.sleep(10000);
            } catch(Exception sleepE) {
            }

            // RunUtility's own 10-second sleep runs while syncObj is held, so threads pass through
            // one at a time. Drop threads and thread 1 always capture and clear skippromon. Other
            // insert threads capture only while skippromon is clear, then set it. For insert
            // threads 2 and 3, whichever enters first writes its own promon log and the other
            // skips, unless a drop thread or thread 1 clears the flag in between.
            synchronized(fairschemadeadlock2.syncObj) {
                if (task.equalsIgnoreCase("droptab") || Integer.parseInt(threadID.trim()) == 1) {
                   logMessage("Check promon before ending transaction to release schema lock");
                   RunUtility("promon"+threadID.trim()+".log");
                   skippromon = false;
                } else {
                    if (!skippromon) {
                       logMessage("Check promon before ending transaction to release schema lock");
                       RunUtility("promon"+threadID.trim()+".log");
                       skippromon = true;
                    }
                }
            }
            // Commits or rolls back according to commitFlag, using the path that matches the
            // connection type.
            if (contype.equalsIgnoreCase("xa")) {
                endXaTran(xaRes, xid, commitFlag);
            } else {
                endRegTran(con, commitFlag);
            }
        } 
        catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        }
        catch (XAException xe) {
            System.out.println("XAException received at " + phase);
            logMessage("XAException received at " + phase);
            xe.printStackTrace();
        }
        catch (Exception e) {
            System.out.println("Unexpected exception received at " + phase);
            logMessage("Unexpected exception received at " + phase);
            e.printStackTrace();
        }

        logMessage("Rundezvous before disconnecting");
        // Second meeting: every thread has ended its transaction, or failed, before any connection
        // is closed.
        syncPoint.rendezvous();
        try {
            phase = "Close the connection";
            // Closes the connection for both types; in the XA case this is the handle from
            // getConnection.
            con.close();
        }
        catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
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

        logMessage("disconnect");

        // Third meeting, after all threads have closed, then the thread leaves syncPoint.
        syncPoint.rendezvous();

        logMessage("leave syncPoint");
        syncPoint.leave();

        // Uses the same condition as the join before the stagger, so each join on syncInsPoint1
        // has one leave.
        if (task.equalsIgnoreCase("insert") && Integer.parseInt(threadID.trim()) != 1) {
            logMessage("leave syncInsPoint1");
            syncInsPoint1.leave();
        }

        if (contype.equalsIgnoreCase("xa")) {
            // The first XA thread to get here unbinds the datasource and sets unbindingDone; later
            // ones skip. If unbinding fails, the flag stays false and the next XA thread tries
            // again.
            synchronized(fairschemadeadlock2.syncObj) {
                if (!unbindingDone) {
                    try {
                        logMessage("Unbind datasource");
                        helper.unbindSources(dbname);
                        unbindingDone = true;
                    }
                    catch (NamingException ne) {
                        logMessage("Naming exception unbind DataSource");
                        return;
                    }
                }
            }
        }

        return;
    }   // end of run method
}   // end of fairschemadeadlock2
