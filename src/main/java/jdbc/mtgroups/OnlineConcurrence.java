/*
 * Runs one SQL statement per thread under a chosen isolation level so that several threads contend
 * for the same rows, then lists the resulting lock table entries. Every instance joins the static
 * syncPoint in its constructor. run validates arguments, connects with auto-commit off and reads
 * the statement from a file. It calls rendezvous before preparing and again after executing,
 * queries the lock view through check_VST, then commits or rolls back. Every path that gets past
 * argument validation ends by leaving syncPoint and closing the prepared statement and connection.
 */
package jdbc.mtgroups;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class OnlineConcurrence extends ThreadParent {
    /**
     * Static, so every OnlineConcurrence instance joins and calls the same Rendezvous.
     */
    static Rendezvous syncPoint = new Rendezvous();

    public OnlineConcurrence() {
        syncPoint.join();
    }

    /**
     * Logs and prints each lock row held on the tables listed in schemaobj, except those with IX
     * flags, joined to the table names. The passed ResultSet is replaced by the query's own, and
     * st is closed before returning, so the caller must not reuse it. SQL and other errors are
     * logged, not rethrown.
     */
    private synchronized void check_VST(Statement st, ResultSet rs, String schemaobj) {
        try {
            String selectText1 = "";
            String selectText2 = "";
            String _fileNum = "";
            StringTokenizer stoken = null;

            stoken = new StringTokenizer(schemaobj);

            // schemaobj is pasted into the IN list unchanged, so it must be comma-separated table
            // numbers; 12,13 gives _lock-table IN (12,13), and the join to _file turns each number
            // into its name.
            selectText1 =
                    "SELECT lk.\"_lock-table\", fl.\"_file-Name\",lk.\"_lock-name\",lk.\"_lock-type\", lk.\"_lock-flags\"" +
                            " FROM PUB.\"_lock\" lk, pub.\"_file\" fl" +
                            " WHERE \"_lock-flags\" <> 'IX'" +
                            " AND \"_lock-table\" IN (" + schemaobj + ")" +
                            " AND lk.\"_Lock-table\"=fl.\"_file-Number\"";
            rs = st.executeQuery(selectText1);

            while (rs.next()) {
                logMessage("LOCK: " + rs.getString(1) + "\t" +
                        rs.getString(2) + "\t" +
                        rs.getString(3) + "\t" +
                        rs.getString(4) + "\t" +
                        rs.getString(5));
                System.out.println("LOCK: " + rs.getString(1) + "\t" +
                        rs.getString(2) + "\t" +
                        rs.getString(3) + "\t" +
                        rs.getString(4) + "\t" +
                        rs.getString(5));
            }
            rs.close();
            _fileNum = "";
            st.close();
        } catch (SQLException ex) {

            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());

        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
        }

    }

    @Override
    public void run() {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;
        String til = null;
        String commitText = null;
        String task = "";
        String schemaobj = "";
        Connection con = null;
        ResultSet rs = null;
        Statement st = null;
        PreparedStatement pst = null;
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        boolean commitFlag = false;
        String stmtText = "";
        String phase = "";
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();
        String str = "";
        String SQLFILE = "";

        //Read in parameters
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        username = (String) argList.get("username");
        password = (String) argList.get("password");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");
        task = (String) argList.get("task");
        schemaobj = (String) argList.get("schemaobj");

        // Any commit argument, whatever its value, turns on commit; without it the work is rolled
        // back.
        if (!(commitText == null)) {
            commitFlag = true;
        }

        //Set the transaction isolation level according to the selected level
        if (til == null) til = "";
        // TIL codes are case-insensitive: RU, RC, RR and S map to the four JDBC levels. A missing
        // TIL counts as empty and keeps READ UNCOMMITTED, while any other code, such as rc2, makes
        // the thread leave syncPoint and return without connecting.
        if (til.equalsIgnoreCase("RU"))
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        else if (til.equalsIgnoreCase("RC"))
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        else if (til.equalsIgnoreCase("RR"))
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        else if (til.equalsIgnoreCase("S"))
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        else if (til.equals("")) {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        } else {
            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            syncPoint.leave();
            return;
        }

        // Each empty setting is named in the message; empty task and schemaobj give
        // OnlineConcurrence - missing parameters: task schemaobj, after which the thread leaves
        // syncPoint and the method ends.
        if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") || task.equals("") || schemaobj.equals("")) {
            String errorString = "OnlineConcurrence - missing parameters:";

            if (username.equals(""))
                errorString += " username";
            if (dbname.equals(""))
                errorString += " dbname";
            if (hostname.equals(""))
                errorString += " hostname";
            if (service.equals(""))
                errorString += " service";
            if (task.equals(""))
                errorString += " task";
            if (schemaobj.equals(""))
                errorString += " schemaobj";
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
        } else {
            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Commit: " + commitFlag);
            logMessage("task: " + task);
            logMessage("schemaobj: " + schemaobj);
            try {
                Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
                try {
                    // parseInt serves only as a numeric test here; its value is discarded and
                    // service goes into the URL as text.
                    Integer.parseInt(service);
                    url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
                } catch (NumberFormatException nfe) {
                    // a non-numeric service is passed as serviceName with port -1
                    url = "jdbc:datadirect:openedge://" + hostname + ":" + "-1" + ";databaseName=" + dbname + ";serviceName=" + service;
                }
                
                phase = "Creating connection!!!";
                con = DriverManager.getConnection(url, username, password);
                System.out.println("Thread " + threadID + " Getting connection!!!");
                
                // Isolation is set before auto-commit is turned off; the level actually in force
                // is then read back and logged, since a driver may grant a different one.
                con.setTransactionIsolation(isolationLevel);
                con.setAutoCommit(false);

                /* dump the TIL we're using for troubleshooting purposes */
                int currentTIL = con.getTransactionIsolation();
                switch (currentTIL) {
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
                try {
                    // task names a file, task.sql, whose whole contents become one statement. A
                    // read error is logged and ends the work of this thread.
                    SQLFILE = task + ".sql";
                    in = new BufferedReader(new FileReader(SQLFILE));
                    while ((str = in.readLine()) != null) {
                        sb.append(str);
                        sb.append("\n");
                    }
                    in.close();
                } catch (IOException e) {
                    logMessage("Unable to read SQL file " + SQLFILE + ": " + e.getMessage());
                    // Rethrowing sends the IOException to the general catch below, which logs the
                    // phase and makes one rendezvous call.
                    throw e;
                }
                stmtText = sb.toString();

                logMessage(stmtText);

                phase = "At Prepare statement";
                // After this rendezvous, thread 2 waits 3000 ms before preparing, so thread 1
                // normally executes first and thread 2's statement then contends for what thread 1
                // holds; a non-numeric threadID raises NumberFormatException, handled by the
                // general catch.
                syncPoint.rendezvous();
                if (Integer.parseInt(threadID.trim()) == 2) {
                    Thread.sleep(3000);
                }
                pst = con.prepareStatement(stmtText);
                phase = "At Execute statement";
                // The log line that follows is written only once executeUpdate returns, so its
                // place in the log shows when this thread got through.
                pst.executeUpdate();
                logMessage("Thread " + threadID + " obtains the lock");

                // The second rendezvous comes after this thread's statement has executed and
                // before it reads the lock table.
                syncPoint.rendezvous();

                // A new Statement is created for check_VST because check_VST closes it when done.
                st = con.createStatement();
                check_VST(st, rs, schemaobj);

                if (commitFlag) {
                    // With commit on, thread 1 delays its commit by 3000 ms, keeping its
                    // transaction open meanwhile; other threads commit at once.
                    if (Integer.parseInt(threadID.trim()) == 1) {
                        logMessage("Thread 1 pauses and doesn't commit...");
                        Thread.sleep(3000);
                    }

                    phase = "Commit the work";
                    con.commit();
                    logMessage("Thread " + threadID + " commit");
                } else {
                    phase = "Rollback the work";
                    // Without the commit argument every thread rolls back, so the statement's
                    // changes are discarded.
                    con.rollback();
                    logMessage("Thread " + threadID + " rollback");
                }

            } catch (SQLException ex) {
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());

                logMessage("Rollback Thread" + threadID);
                syncPoint.rendezvous();
            } catch (ClassNotFoundException fex) {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
                syncPoint.rendezvous();
            } catch (Exception e) {
                System.out.println("Exception occured in " + phase);
                logMessage("Unexpected exception received in " + phase + "\n" + e.getMessage());
                syncPoint.rendezvous();
            }

            //leave the rendezvous group, then release statement and connection
            try {
                // leave is called before closing, so a failing close cannot stop this thread from
                // leaving syncPoint.
                syncPoint.leave();

                phase = "Close the Prepare Statement object";
                // pst and con may still be null when the failure came before they were created,
                // hence the null checks.
                if (!(pst == null) && !pst.isClosed())
                    pst.close();

                phase = "Close the connection";
                if (!(con == null) && !con.isClosed())
                    con.close();
            } catch (SQLException ex) {
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (Exception e) {
                logMessage("Unexpected exception received at " + phase + "\n" + e.getMessage());
            }

        }
    }
}
