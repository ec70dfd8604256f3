/*
 * Inserts a number of rows into one table over a single direct JDBC connection. Each row's key
 * comes from the table's sequence, and the other three columns get a random 15-character string,
 * the row counter and an alternating gender letter. run reads the connection and test settings
 * from argList, checks them, and opens the connection with the requested isolation level and
 * autocommit off. It then prepares one INSERT, executes it recnum times, and commits or rolls back
 * after every row depending on whether a commit argument was given. The phase string records the
 * current step so that errors can report where they happened, and a separate final block closes
 * the statement and the connection.
 */
package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class guid
        extends ThreadParent
{
    static int namecount = 0;
    static int salesrcount = 0;
    static Integer syncCustomer = new Integer(0);
    static Integer syncSalesR = new Integer(0);

    /**
     * Each instance owns its own generator, so separate thread objects do not share one Random.
     */
    private Random randomGen = new Random();

    /**
     * makeRandomString
     * 
     */
    private String makeRandomString(int len)
    {
        // There are 62 characters, so nextInt(62) picks an index from 0 to 61 for each of len
        // positions; len 15 gives a 15-character string and len 0 an empty one.
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";

        for (int i = 0; i < len; i++) {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }

        return returnVal;
    }

    /**
     * run	execute the testcase
     * 
     * 
     */
    @Override
    public void run()
    {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String table = null;
        String pfield = null;
        String recnumText = null;
        String til = null;
        String commitText = null;

        String Salesname = null;
        String Custname = null;
        Connection con = null;
        PreparedStatement pst = null;
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        boolean commitFlag = false;
        String stmtText = "";
        String phase = "";
        String parmTranslated = "";
        int recnum =  0;
        String sequence = "";
        int i =  0;

        // setup all of the parameters ...
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");

        // Test-specific arguments: table and pfield name the target table and its sequence column,
        // TIL is the isolation code, commit switches committing on, and recnum is the row count.
        table = (String) argList.get("table");
        pfield = (String) argList.get("pfield");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");
        recnumText = (String) argList.get("recnum");

        try {
            // parmTranslated names the argument being parsed for the error message. A non-numeric
            // recnum ends the thread, while an absent one leaves recnum at 0.
            parmTranslated = "recnum";
            if (recnumText != null) {
                recnum = Integer.parseInt(recnumText);
            }
        }
        catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }

        // Only presence matters: any commit value, even an empty string, turns committing on.
        if (commitText != null) {
            commitFlag = true;
        }

        // A missing or empty til keeps the READ UNCOMMITTED default, and any unknown code aborts
        // the thread.
        if (til == null) {
            til = "";
        }
        // The codes RU, RC, RR and S are matched without regard to case.
        if (til.equalsIgnoreCase("RU")) {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        }
        else if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }
        else if (til.equals("")) {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        }
        else {
            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            return;
        }

        // make sure that the parameters were specified properly ...
        if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") || table == null
                || pfield == null) {
            // Every failing check adds its own name; for example, a missing table and pfield give
            // "guid - missing parameters: table pfield". username, dbname, host and service must
            // be non-empty, while table and pfield only need to be present.
            String errorString = "guid - missing parameters:";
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
            if (pfield == null) {
                errorString += " pfield";
            }

            System.out.println(errorString);
            logMessage(errorString);
            return;
        }

        // Only exactly 0, the value left when recnum is absent, becomes 10. A negative value
        // passes through unchanged and the insert loop then runs zero times.
        if (recnum ==  0) {
            logMessage("recnum is not specified - assuming 10 record inserted");
            recnum = 10;
        }

        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("table: " +  table);
        logMessage("pfield: " +  pfield);
        logMessage("Commit: " +  commitFlag);

        try {
            String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
            String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;

            // Load the Progress JDBC driver ...
            Class.forName(driver);

            // Use the DriverManager (creating connection) to establish our connections
            phase = "creating connection";
            con = DriverManager.getConnection(URL, username, password);

            con.setTransactionIsolation(isolationLevel);

            // Set-up to not use autocommit - we will do it manually
            con.setAutoCommit(false);

            // Reads back the level the connection reports, so the log shows the effective setting
            // rather than only the requested one.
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

            // get the sequence name associated with the table and field
            // by default the naming convention is $TABLEFIELD
            // this is the test suite assumption
            sequence =  "$" + table + pfield;

            logMessage("sequence name: " + sequence);

            // create the prepare statement

            stmtText =  "insert into pub." + table + " values (" +
                        "pub.\"" + sequence + "\".nextval" + ",?,?,?)";

            phase = "creating statement";

            phase = "creating prepare statement";
            // For table "customer" and pfield "id" the text is insert into pub.customer values
            // (pub."$customerid".nextval,?,?,?). The values fill the table's columns by position,
            // with the first taken from the sequence.
            pst = con.prepareStatement(stmtText);

            // insert all of the records

            for (i =  1; i <= recnum; i++) {
                // name field will be a random string
                pst.setString(1, makeRandomString(15));

                // second field gets the iteration number
                pst.setInt(2, i);

                // gender field will 'F' if the id is even and 'M' if odd
                if (i % 2 == 0) {
                    pst.setString(3, "F");
                }
                else {
                    pst.setString(3, "M");
                }

                // Execute the prepared statement ...
                phase = "Execute the prepared statement";
                // Each row forms its own transaction: with commit set, the row is committed before
                // the next insert; otherwise every row is rolled back right after its insert.
                pst.executeUpdate();

                // Commit  or  rollback the work ...
                if (commitFlag) {
                    phase = "Commit the work";
                    con.commit();
                }
                else {
                    phase = "Rollback the work";
                    con.rollback();
                }
            }
        }
        catch (SQLException ex) { // Catch errors thrown from SQL methods
            System.out.println("Thread " + threadID + " failed " + "while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            // i-1 is the number of loop passes finished before the one that threw.
            logMessage("Total number records inserted:   " +  Integer.toString(i-1));
        }
        catch (java.lang.ClassNotFoundException fex) {
            // catch class not found from Class.forName()
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        }
        catch (java.lang.Exception e) {
            // Catch general errors thrown from other methods
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

        // This block runs after every outcome of the block above, and the null checks cover
        // failures that happened before the statement or connection existed.
        try {
            // Close the prepare statement ...
            phase = "Close the prepare statement";
            if (pst != null) {
                pst.close();
            }

            // Close the connection ...
            phase = "Close the connection";
            if (con != null) {
                con.close();
            }
        }
        catch (SQLException ex) { // Catch errors thrown from SQL methods
            System.out.println("Thread " + threadID + " failed " + "while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (java.lang.Exception e) {
            // Catch general errors thrown from other methods
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
    }
}
