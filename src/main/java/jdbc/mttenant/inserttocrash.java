/*
 * Runs one client thread of a multi-client database test. It reads connection settings from
 * argList, turns TIL into a JDBC isolation level, and connects with the URL extended by the write
 * count. It inserts one row into pub.foocrash, meets the other clients twice at the shared
 * syncPoint[0], then keeps inserting rows with no commit. The constructor joins syncPoint[0], and
 * each return in run is preceded by a leave on it. The phase string follows each step so a failure
 * can be reported with the step it happened in.
 */
package jdbc.mttenant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Connect to a tenant, insert one row, sync with the other clients,
 * then keep inserting rows until the database crashes
 */
public class inserttocrash extends mtnotesParent {

    public inserttocrash() {
        // Joining here, before run starts, means this thread already takes part in the sync point
        // when the other clients reach their rendezvous.
        syncPoint[0].join();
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
        String nwrites = "";
        Connection con = null;
        PreparedStatement pst = null;
        // This default is kept when TIL is missing or empty.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        String stmtText = "";
        String phase = "";
        String parmTranslated = "";

        // Get the connection parameters
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        til = (String) argList.get("TIL");
        nwrites = (String) argList.get("nwrites");

        // Determine which isolation level to use. If TIL was not
        // specified, use the default (TRANSACTION_READ_UNCOMMITTED),
        // otherwise set the isolation level to the TIL requested
        if (til == null) til = "";
        if (til.equalsIgnoreCase("RU")) {           // TRANSACTION_READ_UNCOMMITTED 1
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if (til.equalsIgnoreCase("RC")) {      // TRANSACTION_READ_COMMITTED 2
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if (til.equalsIgnoreCase("RR")) {      // TRANSACTION_REPEATABLE_READ 4
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        }
        else if (til.equalsIgnoreCase("S")) {       // TRANSACTION_SERIALIZABLE 8
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }
        else if (!til.equals("")) {
             System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
                                "specified: " + til);
             logMessage("Invalid transaction isolation level specified: " + til);
             syncPoint[0].leave();
             return;
        }
        else {
            System.out.println("Transaction isolation level not specified - " +
                               "using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - " +
                       "using READ UNCOMMITTED");
        }

        // Check that we have all the necessary connect parameters
        if (username.equals("") || dbname.equals("") || hostname.equals("") ||
            service.equals("") || driverClass == null || url == null) {
            // Each missing name is added in the order checked. For example, an empty dbname and a
            // null url give "sqlencryptverify1 - missing parameters: dbname url".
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
            if (url == null) {
                errorString = errorString + " url";
            }
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint[0].leave();
            return;
        }

        // Debugging output
        url = url + ";W=" + nwrites;
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);

        // Register the JDBC driver
        try {

            // Loading the class makes the driver available to DriverManager. A missing class is
            // caught by the general Exception handler.
            Class.forName(driverClass);

            // Create a tenant connection
            phase = "creating connection";
            con = DriverManager.getConnection(url, username, password);
            logMessage("IS CONNECTED using regular connection");

            // Set connection attributes
            phase = "set connection attributes";
            con.setTransactionIsolation(isolationLevel);
            // With autocommit off, every insert below stays in one open transaction, and this
            // method never commits it.
            con.setAutoCommit(false);
            // Debugging - check transaction isolation
            int currentTIL = con.getTransactionIsolation();
            // This reads back the level the driver actually applied, which may not be the one
            // requested. Any other value goes to the default branch.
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

            // Insert records
            stmtText = "insert into pub.foocrash values (?,?)";
            logMessage(stmtText);

            phase = "prepare statement for crash";
            pst = con.prepareStatement(stmtText);
            int nrow;

            // The first row is inserted before the sync point, so that insert is already done when
            // the other clients are released.
            logMessage("insert 1 record to avoid re-cache later");
            phase = "set 1st value for crash";
            pst.setInt(1, 1);
            pst.setString(2, "1 waitforcrash");
            phase = "execute 1st insert for crash";
            pst.executeUpdate();

            logMessage("Enter syncPoint to let other clients continue");
            // Two rendezvous in a row: the first lets the other clients go on, and the second
            // waits until they are done.
            syncPoint[0].rendezvous();
            logMessage("Sync here for other clients finish");
            syncPoint[0].rendezvous();

            logMessage("Insert until db crash");
            // Keys continue from row 1, giving up to 99,999 more inserts. The loop is meant to end
            // when the database fails, which raises a SQLException and skips the rendezvous below.
            for (nrow = 2; nrow <= 100000; nrow++) {
                phase = "set value for crash";
                pst.setInt(1, nrow);
                pst.setString(2, Integer.toString(nrow) + " waitforcrash ");
                phase = "execute insert for crash";
                pst.executeUpdate();
            }

            // Only a run that finishes every insert reaches this last rendezvous.
            logMessage("Every disconnect now");
            syncPoint[0].rendezvous();

        } catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase +
                " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

        // Closing is in its own try, so it runs after either catch above. The statement is closed
        // before the connection.
        try {

            // Close the statement
            phase = "Close statement";
            if (pst != null)
                pst.close();
            // Close the connection
            phase = "Close the connection";
            if (con != null)
                con.close();

        } catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase +
                " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

        logMessage("disconnect");
        // This final leave matches the join in the constructor for the paths that get this far.
        syncPoint[0].leave();
        return;
    }
}
