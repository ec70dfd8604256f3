/*
 * Runs one worker thread of a concurrency test for database triggers and stored procedures. Each
 * thread reads its settings from the inherited argList and checks them. While holding the shared
 * semaphore mySem, the first thread resets the opcnt table and the in-memory counters. Each thread
 * then loops: it picks a random operation and table, creates trigger maintrig and/or procedure
 * mainproc, each of which increments one opcnt column, fires them numCalls times while counting
 * successes in opCounter, drops them and releases the semaphore. threadCount tracks running
 * threads, and the thread that brings it to zero compares each summed opcnt column with opCounter.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

public class JSPConcur extends ThreadParent {

    // Counters used to verify trigger results
    static Semaphore mySem = new Semaphore();
    /**
     * Number of threads that have entered run() and not yet finished, changed only under
     * threadCountSync; the thread that decrements it to zero runs the final count check.
     */
    static int threadCount;
    /**
     * Per-operation tally indexed by INSERT, UPDATE and DELETE. It stays null until the first
     * thread's reset succeeds, and each entry is raised under opCountSync only after a statement
     * or call returns without error.
     */
    static int[] opCounter;

    // List of operation names for reporting
    static String[] opNames = {"insert", "update", "delete"};

    // Synchronization objects
    static Integer initSync = new Integer(0);
    /**
     * Lock object guarding every change to threadCount.
     */
    static Integer threadCountSync = new Integer(0);
    /**
     * Lock object guarding the increments of opCounter entries made by concurrent threads.
     */
    static Integer opCountSync = new Integer(0);

    /**
     * Operation codes that also serve as indexes into opNames and opCounter and as the values
     * produced by the random pick in the loop.
     */
    final static int INSERT = 0;
    final static int UPDATE = 1;
    final static int DELETE = 2;

    /**
     * Used when repeat or numcalls is absent or parses to 0.
     */
    final static int defaultRepeatCount = 25;
    final static int defaultCallCount = 5;
    /**
     * Number of operation kinds; it sizes opCounter and scales the random opcode to the range 0 to
     * 2.
     */
    final static int opCount = 3;

    /**
     * Error codes that the firing loops tolerate. A statement or call failing with either code is
     * skipped without being counted, instead of ending the thread.
     */
    final static int RECORD_LOCK_FAILURE1 = -210015;
    final static int RECORD_LOCK_FAILURE2 = -210005;

    // Obtain a connection through the driver manager or a pooled data source
    public Connection getDBConn(String driverClass, String url,
            String username, String password, String hostname, String service,
            String dbname) throws SQLException, ClassNotFoundException, NamingException {
        // Opens a connection by one of two routes chosen by the inherited threadPoolFlag. Without
        // the flag it loads driverClass and calls DriverManager with url and the credentials. With
        // the flag it looks up a PooledConnectionDataSource in a JNDI file-system context and asks
        // it for a connection. Either way the caller owns the returned connection and must close
        // it.
        Connection con = null;
        // threadPoolFlag - use pool driver
        if (!threadPoolFlag) {
            // Loading the class registers the driver; a ClassNotFoundException propagates to the
            // matching handler in run().
            Class.forName(driverClass);
            con = DriverManager.getConnection(url, username, password);
        } else {
            // The file-system JNDI provider with PROVIDER_URL "file:." reads its bindings from the
            // current working directory. For dbname "test" the lookup name is "testcp".
            Hashtable env = new Hashtable(11);
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL, "file:.");
            DirContext ctx = new InitialDirContext(env);
            PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup(dbname + "cp");
            con = cpds.getConnection(username, password);
            // Only the naming context is closed here; the pooled connection stays open for the
            // caller.
            ctx.close();
        }
        return con;
    }

    // If no test type is given ("trig", "sp" or "both"), assume "both"
    @Override
    public void run() {

        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String testType = null;
        String repeatText = null;
        String tabPrefix = null;
        String numTabText = null;
        String numCallsText = null;
        String driverClass = null;
        String url = null;
        // con and st are reused for the reset, each loop iteration and the final check; the
        // SQLException handler closes whichever connection con last held.
        Connection con = null;
        ResultSet rs = null;
        Statement st = null;
        CallableStatement cst = null;

        int tabCount = 0;
        int repeatCount = 0;
        int numCalls = 0;
        int opcode = 0;
        int randTable = 0;
        // Describes the current step and is set before each JDBC call, so the outer handlers can
        // report where a failure happened.
        String phase = null;
        String parmTranslated = null;
        String opString = null;
        boolean initDone = false;
        boolean problemsFound = false;
        // True only while this thread holds mySem; the error paths call up() only when it is set,
        // so the semaphore is not released twice.
        boolean gotSemaphore = false;
        boolean missingParms = false;

        int totalOps = 0;

        // The thread counts itself before any parameter checks, so threadCount covers this thread
        // for the rest of run().
        synchronized (threadCountSync) {
            threadCount++;
        }

        // Parameters come from the argList map inherited from ThreadParent; a key that was not
        // supplied yields null.
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        testType = (String) argList.get("testtype");
        repeatText = (String) argList.get("repeat");
        tabPrefix = (String) argList.get("tabprefix");
        numTabText = (String) argList.get("numtabs");
        numCallsText = (String) argList.get("numcalls");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        // Only "sp" or "trig", in any letter case, is accepted explicitly. With no test type the
        // thread runs both tests, and passing the literal "both" fails this check and ends the
        // thread.
        if (testType != null) {
            if (!(testType.equalsIgnoreCase("sp") || testType.equalsIgnoreCase("trig"))) {
                System.out.println("Invalid test type - values are 'sp' or 'trig'");
                logMessage("Invalid test type - values are 'sp or 'trig'");
                return;
            }
        } else {
            testType = "both";
        }

        // Check to see if required parameters were passed in
        if (!threadPoolFlag) {
            String errorString = "JSPConcur - missing parameters:";
            if (username.equals("")) {
                errorString += " username";
                missingParms = true;
            }
            if (dbname.equals("")) {
                errorString += " dbname";
                missingParms = true;
            }
            if (hostname.equals("")) {
                errorString += " hostname";
                missingParms = true;
            }
            if (service.equals("")) {
                errorString += " service";
                missingParms = true;
            }
            if (tabPrefix == null) {
                errorString += " tabprefix";
                missingParms = true;
            }
            if (numTabText == null) {
                errorString += " numtabs";
                missingParms = true;
            }
            // All missing names are collected into one message, for example "JSPConcur - missing
            // parameters: username dbname", before the thread returns.
            if (missingParms) {
                System.out.println(errorString);
                logMessage(errorString);
                return;
            }
        } else {
            String errorString = "JSPConcur - missing parameters:";
            if (dbname.equals("")) {
                errorString += " dbname";
                missingParms = true;
            }
            if (tabPrefix == null) {
                errorString += " tabprefix";
                missingParms = true;
            }
            if (numTabText == null) {
                errorString += " numtabs";
                missingParms = true;
            }
            if (missingParms) {
                System.out.println(errorString);
                logMessage(errorString);
                return;
            }
        }

        // Verify that the data that should be numeric
        // translates to numeric
        try {
            // parmTranslated is set before each parse so the catch block names the value that
            // failed. For example, numcalls "abc" reports "unable to translate numcalls value".
            parmTranslated = "repeat";
            if (repeatText != null) {
                repeatCount = Integer.parseInt(repeatText);
            }
            parmTranslated = "numcalls";
            if (numCallsText != null) {
                numCalls = Integer.parseInt(numCallsText);
            }
            parmTranslated = "numtabs";
            if (numTabText != null) {
                // numtabs was checked for null above, so tabCount always comes from the argument;
                // a value of 0 makes every random table number 1.
                tabCount = Integer.parseInt(numTabText);
            }
        } // end try
        catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate "
                    + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }

        // Start with a default loop count, if none was given
        if (repeatCount == 0) {
            System.out.println("Thread " + threadID + " missing repeat count - "
                    + "defaulting to " + defaultRepeatCount);
            logMessage("Thread " + threadID + " missing repeat count - "
                    + "defaulting to " + defaultRepeatCount);
            repeatCount = defaultRepeatCount;
        }

        // Start with a default SP/trigger call count, if none was given
        if (numCalls == 0) {
            System.out.println("Thread " + threadID + " missing SP/trigger call count - "
                    + "defaulting to " + defaultCallCount);
            logMessage("Thread " + threadID + " missing SP/trigger call count - "
                    + "defaulting to " + defaultCallCount);
            numCalls = defaultCallCount;
        }

        // All database work sits in this try so that the handlers below can decrement threadCount
        // and release the semaphore when a step fails.
        try {

            // Wrap the entire test in a try block to make sure the semaphore
            // is released
            // Seed the operation counts
            mySem.down();
            gotSemaphore = true;

            // Only the first thread to get here, while opCounter is still null, resets opcnt and
            // creates opCounter. Later threads keep the counts already recorded by others.
            if (opCounter == null) {
                phase = "getting connection to reset operation counts";
                con = getDBConn(driverClass, url, username, password,
                        hostname, service, dbname);

                phase = "creating statement to reset operation counts";
                st = con.createStatement();

                phase = "resetting table counts";
                // Clears the counters in every opcnt row, so the table sums start at zero like the
                // new opCounter array. The reset is committed before the semaphore is released, so
                // no thread fires a trigger against stale counts.
                st.executeUpdate("update opcnt set inscount = 0, updcount = 0,"
                        + " delcount = 0");

                phase = "committing counter reset";
                con.commit();

                phase = "closing connection used to reset operation counts";
                con.close();

                // The array is created only after the reset has been committed. If any reset step
                // throws, opCounter stays null and the next thread to take the semaphore tries the
                // reset again.
                opCounter = new int[opCount];
                for (int j = 0; j < opCount; j++) {
                    opCounter[j] = 0;
                }
                initDone = true;
            } // end if

            // Setup is finished, so the semaphore is released before the loop, which takes it
            // again for each iteration.
            mySem.up();
            gotSemaphore = false;

            // Test loop
            for (int i = 0; i < repeatCount; i++) {

                // The semaphore is held for the whole iteration, from the drops through the final
                // connection close. It is released near the end of the iteration, and the error
                // paths release it as well.
                mySem.down();
                gotSemaphore = true;

                // Math.random() is in [0, 1), so opcode is 0, 1 or 2. For example 0.7 gives 2.1,
                // which truncates to DELETE.
                opcode = (int) (opCount * Math.random());
                opString = opNames[opcode];

                // Select a table at random
                randTable = (int) (tabCount * Math.random()) + 1;

                phase = "getting connection";
                con = getDBConn(driverClass, url, username, password,
                        hostname, service, dbname);
                phase = "creating statement for SP/trigger creation";
                st = con.createStatement();

                // Drop the stored procedure and trigger if they already exist
                try {
                    logMessage("Dropping trigger...");
                    st.executeUpdate("drop trigger maintrig");
                } catch (SQLException e) {
                }
                try {
                    logMessage("Dropping stored procedure...");
                    st.executeUpdate("drop procedure mainproc");
                } catch (SQLException e) {
                }

                // The trigger body is a script that, after the chosen operation on table
                // tabPrefix+randTable, increments the matching opcnt column in the row whose
                // tabnum equals randTable.
                if (testType.equalsIgnoreCase("trig")
                        || testType.equalsIgnoreCase("both")) {
                    switch (opcode) {
                        // For tabPrefix "t" and randTable 3, this creates "create trigger maintrig
                        // after insert on t3" with a body that raises inscount where tabnum = 3.
                        case INSERT:
                            System.out.println("Thread " + threadID
                                    + " creating trigger for insert");
                            logMessage("Creating trigger maintrig for insert");
                            st.executeUpdate("create trigger maintrig after "
                                    + "insert on " + tabPrefix + randTable
                                    + "\n" + "begin\n"
                                    + "  SQLIStatement st = "
                                    + "    new SQLIStatement(\"Update opcnt set "
                                    + "inscount = inscount + 1 "
                                    + "    where tabnum = " + randTable
                                    + "\");\n" + "    st.execute();\n"
                                    + "end\n");
                            break;

                        case UPDATE:

                            System.out.println("Thread " + threadID
                                    + " creating trigger for update");
                            logMessage("Creating trigger maintrig for update");
                            st.executeUpdate("create trigger maintrig after "
                                    + "update on " + tabPrefix + randTable
                                    + "\n" + "begin\n"
                                    + "  SQLIStatement st = "
                                    + "    new SQLIStatement(\"Update opcnt set "
                                    + "updcount = updcount + 1 "
                                    + "    where tabnum = " + randTable
                                    + "\");\n" + "    st.execute();\n"
                                    + "end\n");
                            break;

                        case DELETE:

                            System.out.println("Thread " + threadID
                                    + " creating trigger for delete");
                            logMessage("Creating trigger maintrig for delete");
                            st.executeUpdate("create trigger maintrig after "
                                    + "delete on " + tabPrefix + randTable
                                    + "\n" + "begin\n"
                                    + "  SQLIStatement st = "
                                    + "    new SQLIStatement(\"Update opcnt set "
                                    + "delcount = delcount + 1 "
                                    + "    where tabnum = " + randTable
                                    + "\");\n" + "    st.execute();\n"
                                    + "end\n");
                            break;

                        // Before returning, this path removes the thread from threadCount and
                        // releases the semaphore if it is held.
                        default:
                            System.out.println("Thread " + threadID
                                    + " Internal error while"
                                    + " creating trigger - invalid"
                                    + " operation code: " + opcode);
                            logMessage("Internal error while creating trigger - "
                                    + "invalid operation code: " + opcode);
                            synchronized (threadCountSync) {
                                threadCount--;
                            }
                            if (gotSemaphore) {
                                mySem.up();
                            }
                            return;
                    } // switch
                } // if

                // mainproc takes no arguments and increments the same opcnt column and row that
                // the trigger for this opcode would. In "both" mode, triggered statements and
                // procedure calls therefore add to one shared count, and opCounter counts both.
                if (testType.equalsIgnoreCase("sp")
                        || testType.equalsIgnoreCase("both")) {

                    // Create stored procedure
                    switch (opcode) {
                        case INSERT:
                            System.out.println("Thread " + threadID
                                    + " creating stored procedure for insert");
                            logMessage("Creating procedure mainproc for insert");
                            st.executeUpdate("create procedure mainproc()\nbegin\n"
                                    + "  SQLIStatement st ="
                                    + "     new SQLIStatement(\"Update opcnt set inscount = inscount + 1"
                                    + "     where tabnum = " + randTable
                                    + "\");\n" + "    st.execute();\n"
                                    + "end\n");
                            break;

                        case UPDATE:
                            System.out.println("Thread " + threadID
                                    + " creating stored procedure for update");
                            logMessage("Creating procedure mainproc for update");
                            st.executeUpdate("create procedure mainproc()\nbegin\n"
                                    + "  SQLIStatement st ="
                                    + "     new SQLIStatement(\"Update opcnt set updcount = updcount + 1"
                                    + "     where tabnum = " + randTable
                                    + "\");\n" + "    st.execute();\n"
                                    + "end\n");
                            break;

                        case DELETE:
                            System.out.println("Thread " + threadID
                                    + " creating stored procedure for delete");
                            logMessage("Creating procedure mainproc for delete");
                            st.executeUpdate("create procedure mainproc()\nbegin\n"
                                    + "  SQLIStatement st ="
                                    + "     new SQLIStatement(\"Update opcnt set delcount = delcount + 1"
                                    + "     where tabnum = " + randTable
                                    + "\");\n" + "    st.execute();\n"
                                    + "end\n");
                            break;

                        default:
                            System.out.println("Thread " + threadID
                                    + "Internal error while creating stored "
                                    + "procedure - invalid operation code: "
                                    + opcode);
                            logMessage("Internal error while creating stored procedure - "
                                    + "invalid operation code: " + opcode);
                            synchronized (threadCountSync) {
                                threadCount--;
                            }
                            if (gotSemaphore) {
                                mySem.up();
                            }
                            return;
                    } // switch
                } // if

                System.out.println("Thread " + threadID
                        + " stored procedure/trigger creation process complete");
                logMessage("Stored procedure/trigger creation process complete");
                phase = "closing statement for SP/trigger creation";
                // The creation statements are committed before any firing statement runs.
                st.close();
                phase = "committing SP/trigger creation";
                con.commit();

                if (testType.equalsIgnoreCase("trig")
                        || testType.equalsIgnoreCase("both")) {
                    phase = "creating query statement";
                    st = con.createStatement();
                    System.out.println("Thread " + threadID + " starting "
                            + opString + "/trigger process");
                    logMessage("Starting " + opString + "/trigger process");
                    // Runs numCalls statements meant to fire the trigger. opCounter adds one per
                    // statement that returns, whatever number of rows the statement touched.
                    for (int j = 1; j <= numCalls; j++) {
                        try {
                            switch (opcode) {
                                case INSERT:
                                    phase = "executing insert";
                                    // Inserts the row (10000, 10000), so the table is expected to
                                    // have two columns.
                                    st.executeUpdate("insert into " + tabPrefix
                                            + randTable + " values (10000,"
                                            + " 10000)");
                                    synchronized (opCountSync) {
                                        opCounter[INSERT]++;
                                    }
                                    break;

                                case UPDATE:
                                    phase = "executing update";
                                    // Sets f2 to its own value, so data stays unchanged; only rows
                                    // with f1 = 1 are touched.
                                    st.executeUpdate("update " + tabPrefix
                                            + randTable + " set f2 = f2"
                                            + " where f1 = 1");
                                    synchronized (opCountSync) {
                                        opCounter[UPDATE]++;
                                    }
                                    break;

                                case DELETE:
                                    phase = "executing delete";
                                    // Deletes only rows whose f1 is 99999.
                                    st.executeUpdate("delete from " + tabPrefix
                                            + randTable
                                            + " where f1 = 99999");
                                    synchronized (opCountSync) {
                                        opCounter[DELETE]++;
                                    }
                                    break;

                                default:
                                    System.out.println("Thread " + threadID
                                            + "Internal error executing SQL query to "
                                            + "fire trigger - invalid operation code: "
                                            + opcode);
                                    logMessage("Internal error executing SQL query to fire trigger - "
                                            + "invalid operation code: " + opcode);
                                    synchronized (threadCountSync) {
                                        threadCount--;
                                    }
                                    if (gotSemaphore) {
                                        mySem.up();
                                    }
                                    return;
                            } // switch
                        } // inner try
                        catch (SQLException e) {
                            int errorcode = e.getErrorCode();
                            if ((errorcode != RECORD_LOCK_FAILURE1)
                                    && (errorcode != RECORD_LOCK_FAILURE2)) {
                                throw e;
                            }
                        } // inner catch
                    } // for loop on trg call count

                    System.out.println("Thread " + threadID + " " + opString
                            + "/trigger process complete");
                    logMessage(opString + "/trigger process complete");
                    phase = "closing query statement";
                    // The firing statements are not committed here. In "trig" mode they are
                    // committed together with the drops further down.
                    st.close();
                } // if trigger test is requested

                if (testType.equalsIgnoreCase("sp")
                        || testType.equalsIgnoreCase("both")) {

                    System.out.println("Thread " + threadID
                            + " starting stored procedure invocation process");
                    logMessage("Starting stored procedure invocation process");
                    // Each call uses a new CallableStatement, closed after it runs. The counter is
                    // raised only after executeUpdate and close both succeed.
                    for (int j = 1; j <= numCalls; j++) {

                        try {
                            phase = "creating callable statement";
                            cst = con.prepareCall("{call mainproc()}");
                            phase = "executing callable query";
                            cst.executeUpdate();
                            phase = "closing callable statement";
                            cst.close();
                            synchronized (opCountSync) {
                                // Counts under the same opcode index as the trigger path, so both
                                // feed the same opCounter entry that is later compared with one
                                // opcnt column.
                                opCounter[opcode]++;
                            }
                        } // inner try
                        catch (SQLException e) {
                            int errorcode = e.getErrorCode();
                            if ((errorcode != RECORD_LOCK_FAILURE1)
                                    && (errorcode != RECORD_LOCK_FAILURE2)) {
                                throw e;
                            }
                        } // inner catch
                    } // for loop on SP call count

                    phase = "committing test changes";
                    // Commits the procedure calls before the drop statements run.
                    con.commit();
                    System.out.println("Thread " + threadID
                            + " stored procedure invocation process complete");
                    logMessage("Stored procedure invocation process complete");
                } // if SP test is requested

                // Delete SP and/or trigger
                phase = "creating statement for SP/trigger deletion";
                // A fresh statement is needed because the creation and firing statements were
                // closed earlier in the iteration.
                st = con.createStatement();
                logMessage("Dropping trigger...");
                // Each object is dropped only if this test type created it. If a drop fails, the
                // error goes to the outer handler, which ends this thread.
                if (!testType.equalsIgnoreCase("sp")) {
                    st.executeUpdate("drop trigger maintrig");
                }
                logMessage("Dropping stored procedure...");
                if (!testType.equalsIgnoreCase("trig")) {
                    st.executeUpdate("drop procedure mainproc");
                }

                // The drops are committed and the connection closed before the semaphore is
                // released, so the next thread starts without maintrig or mainproc.
                phase = "closing statement for SP/trigger deletion";
                st.close();

                phase = "committing changes";
                con.commit();
                phase = "closing connection";
                con.close();

                // The semaphore is released before the pause, so other threads can run an
                // iteration while this one sleeps.
                mySem.up();

                if (threadCount > 0) {
                    try {
                        // Pauses five seconds between iterations. sleep is the static Thread
                        // method, and an interrupt only shortens the pause.
                        this.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                } // if
            } // for (outer) loop

            // The last thread compares the operation counts against the table
            synchronized (threadCountSync) {

                // The decrement and the zero test happen in one synchronized block, so only one
                // thread sees zero. Holding threadCountSync during the check also blocks other
                // threads' decrements until it ends.
                threadCount--;

                if (threadCount == 0) {
                    System.out.println("Thread " + threadID
                            + " checking operation counts against operation table");
                    logMessage("Checking operation counts against operation table");
                    phase = "getting connection to count database operations";
                    con = getDBConn(driverClass, url, username, password,
                            hostname, service, dbname);

                    phase = "creating operation count test statement";
                    st = con.createStatement();

                    // Runs one query per operation kind. Each sums one opcnt column over all rows
                    // and is compared with the opCounter entry of the same index.
                    for (int j = 0; j < opCount; j++) {
                        phase = "executing operation count retrieval query";
                        switch (j) {
                            case (INSERT):
                                rs = st.executeQuery("select sum(inscount) from"
                                        + " opcnt");
                                break;

                            case (UPDATE):
                                rs = st.executeQuery("select sum(updcount) from"
                                        + " opcnt");
                                break;

                            case (DELETE):
                                rs = st.executeQuery("select sum(delcount) from"
                                        + " opcnt");
                                break;

                            default:
                                System.out.println("Thread " + threadID
                                        + "Internal error retrieving operation data"
                                        + " - invalid operation code: "
                                        + opcode);
                                logMessage("Internal error retrieving operation data - "
                                        + "invalid operation code: " + opcode);
                                threadCount--;
                                if (gotSemaphore) {
                                    mySem.up();
                                }
                                return;
                        } // switch

                        rs.next();
                        // A SUM over no rows or over NULL values gives SQL NULL, which getInt
                        // returns as 0.
                        totalOps = rs.getInt(1);
                        rs.close();

                        // A mismatch is reported as a missed firing. A higher database count also
                        // lands here, for example from a table number that repeats.
                        if (totalOps != opCounter[j]) {
                            // For example, opCounter[UPDATE] of 10 and a column sum of 8 print
                            // "trigger count: 8 internal count: 10" and mark the run as failed.
                            System.out.println("Thread " + threadID
                                    + " trigger 'maintrig' did not fire"
                                    + " for every " + opNames[j]
                                    + " - trigger count: " + totalOps
                                    + " internal count: " + opCounter[j]);
                            logMessage("Trigger 'maintrig' did not fire"
                                    + " for every " + opNames[j]
                                    + " - trigger count: " + totalOps
                                    + " internal count: " + opCounter[j]);
                            problemsFound = true;
                        }
                    } // for (inner) loop

                    phase = "closing operation count test statement";
                    st.close();

                    // The success message appears only when all three operation kinds matched.
                    if (!problemsFound) {
                        System.out.println("All triggers fired correctly");
                        logMessage("All triggers fired correctly");
                    } // if

                    phase = "closing connection";
                    con.close();
                } // if thread count == 0
            } // synchronized
        } // outer try
        catch (NamingException e) {
            // A NamingException can come only from the pooled JNDI lookup, before any connection
            // is assigned in that call, so nothing is closed here.
            System.out.println("Thread " + threadID
                    + " failed " + phase);
            logMessage("Failed " + phase);
            synchronized (threadCountSync) {
                threadCount--;
            }
            if (gotSemaphore) {
                mySem.up();
            }
            return;
        } // outer catch
        catch (SQLException ex) {
            System.out.println("Thread " + threadID
                    + " failed " + phase);
            System.out.println("Message:  " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());
            // con may hold a connection that was already closed; under JDBC, closing a closed
            // connection does nothing, and any close error is ignored.
            try {
                if (con != null) {
                    con.close();
                }
            } // try
            catch (SQLException z) {
            } // catch
            synchronized (threadCountSync) {
                threadCount--;
            }
            if (gotSemaphore) {
                mySem.up();
            }
            return;
        } // outer catch
        catch (ClassNotFoundException fex) {
            // This is raised by Class.forName in direct driver mode when driverClass cannot be
            // loaded.
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
            synchronized (threadCountSync) {
                threadCount--;
            }
            if (gotSemaphore) {
                mySem.up();
            }
            return;
        } // catch
    }
}
