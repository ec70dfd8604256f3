/*
 * Runs one of two JDBC tasks against a table and coordinates with a peer thread in the same JVM
 * through two static flags. With task "modify" it selects the whole table, raises createflag, then
 * polls until modifyflag is set before inserting, updating, deleting and re-selecting rows,
 * committing after each step. With task "addcol" it polls until createflag is set, runs two ALTER
 * TABLE statements that add NAME and BALANCE columns, then raises modifyflag. Parameters are read
 * from argList and checked before any connection is made. Once all parameters are present, run
 * sets both flags after closing the connection, whatever the task did, so a polling peer is
 * released.
 */
package jdbc.thread;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 *  JDBC Audit thread.
 *  This thread is used to add columns in the middle of a Table workload.
 *
 *  @arg    argument list - the following are recognized
 *          @key table     Primary table name
 *          @key field      Numeric field name of Primary table to use like id.
 *          @key task       modify/addcol
 *          @key begin     first value of column
 *          @key end       last value of column
 *          @key len       Length of string
 *          @key TIL        Transaction Isolation Level
 *          @key commit     If present, commit flag is set.
 *
 */
public class JAuditAddCol extends ThreadParent {

	/* add column flag */
    static boolean createflag = false;
    /**
     * Monitor held while createflag is written; createflag is static, so one value is shared by
     * every JAuditAddCol thread in the JVM and becomes true once the modify side has finished its
     * first select.
     */
    static Integer createflagSync = new Integer(0);
    
    /* modify table flag */
    static boolean modifyflag = false;
    /**
     * Monitor for modifyflag, which the addcol side sets after both columns are committed; the
     * modify side polls it before it touches NAME and BALANCE.
     */
    static Integer modifyflagSync = new Integer(0);

    /**
     * Per-instance generator read only by makeRandomString.
     */
    private Random randomGen = new Random();

    // make random string
    private String makeRandomString(int len) {
        // Each of the len characters is drawn uniformly from these 62 letters and digits; a len of
        // 0 or less returns an empty string.
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";
        int stridx;
        int i;
        for (i = 0; i < len; i++) {
            stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }
        return (returnVal);
    }

    // add column
    void doAddCol(PreparedStatement pst) throws SQLException {
        // Runs the ALTER statement already bound in pst; the caller commits and closes it.
        pst.executeUpdate();
        System.out.println("Done add column");
    }

    // do the select
    void doSelect(PreparedStatement pst, ResultSet rs) throws SQLException {
        // The rs argument is reassigned inside this method, so the result set is opened and closed
        // here and the caller's variable keeps its old value.
        ResultSetMetaData rsmd = null;
        int ncol = 0;
        int k = 0;

        /*
         * Run SELECT statement
         */
        rs = pst.executeQuery();
        rsmd = rs.getMetaData();
        ncol = rsmd.getColumnCount();
        // Prints each row on one line, columns 1 to ncol as strings separated by tabs, so the
        // output shows any columns added since the statement was prepared.
        while (rs.next()) {
            for (k = 1; k <= ncol; k++) {
                System.out.print(rs.getString(k) + "\t");
            }
            System.out.println();
        }
        rs.close();
        System.out.println("Done select");
    }

    // do the insert
    void doInsert(PreparedStatement pst, int begin, int end)
            throws SQLException {
        int i = 0;
        // Built from a double, so it holds the double's exact binary value rather than exactly
        // 1234.56, and each inserted balance carries that value.
        BigDecimal n = new BigDecimal(1234.56);

        /*
         * Run INSERT statement
         */
        for (i = begin; i <= end; i++) {
            // Both ends are inclusive: begin 1 and end 3 insert ids 1, 2, 3 with names "xxx1",
            // "xxx2", "xxx3" and balances n+1, n+2, n+3; begin greater than end inserts nothing.
            pst.setInt(1, i);
            pst.setString(2, "xxx" + Integer.toString(i));
            pst.setBigDecimal(3, n.add(new BigDecimal(Integer.toString(i))));
            pst.executeUpdate();
        }
        System.out.println("Done insert");
    }

    
    // do the update
    void doUpdate(PreparedStatement pst, int begin, int end)
            throws SQLException {
        // Parameters follow the order of the UPDATE text: NAME, BALANCE, then the lower and upper
        // bounds of the BETWEEN on the search field, both inclusive.
        pst.setString(1, "xxxupdate");
        pst.setBigDecimal(2, new BigDecimal(1971.1));
        pst.setInt(3, begin);
        pst.setInt(4, end);
        pst.executeUpdate();
        System.out.println("Done update");
    }

    // do the delete
    void doDelete(PreparedStatement pst, int begin, int end)
            throws SQLException {
        // Binds the inclusive BETWEEN bounds of the DELETE, so begin 8 and end 10 remove rows
        // whose field is 8, 9 or 10.
        pst.setInt(1, begin);
        pst.setInt(2, end);
        pst.executeUpdate();
        System.out.println("Done delete");
    }

    
    //
    //  Do the work
    @Override
    public void run () {
        String username = null;
        String password = null;
        String hostname = null;
        String service  = null;
        String dbname  = null;
        String driverClass = null;
        String url  = null;
        String table  = null;
        String field  = null;
        String task = null;
        String til = null;
        String commitText = null;
        String lenText = null;
        String beginText = null;
        String endText = null;
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pst = null;
        // Default level, kept when TIL is absent or empty.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int len = 0;
        int begin = 0;
        int end = 0;
        // Used when len is absent or parsed as 0.
        int defaultLen = 20;
        boolean commitFlag = false;
        String stmtText = "";
        String insertText = "";
        String updateText = "";
        String deleteText = "";
        String addcolText1 = "";
        String addcolText2 = "";
        String phase = "";
        String parmTranslated = "";

        /*
         *   Translate variables from arglist
         */
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        table = (String) argList.get("table");
        field = (String) argList.get("field");
        task = (String) argList.get("task");
        lenText = (String) argList.get("len");
        beginText = (String) argList.get("begin");
        endText = (String) argList.get("end");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");

        /*
         *   Validate numeric parameters.
         */
        try {
            // parmTranslated records which value is being parsed so the error names it; for
            // example an end of "abc" logs "Unable to translate end value" and the thread stops
            // before connecting.
            parmTranslated = "len";
            if (lenText != null) {
                len = Integer.parseInt(lenText);
            }
            parmTranslated = "begin";
            if (beginText != null) {
                begin = Integer.parseInt(beginText);
            }
            parmTranslated = "end";
            if (endText != null) {
                end = Integer.parseInt(endText);
            }
        } catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate " + 
                parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }

        /*
         * set commit flag
         */
        if (commitText != null) {
            // Presence of the key alone sets the flag, whatever its value.
            commitFlag = true;
        }

        /*
         * Set isolation level
         */
        if (til == null) {
            // A missing TIL becomes empty so the comparisons below can run on it and it falls into
            // the default branch.
            til = "";
        }
        // Codes are compared ignoring case, so "rc" and "RC" both pick READ COMMITTED; any other
        // non-empty text ends the thread before a connection is opened.
        if (til.equalsIgnoreCase("RU")) {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        } else if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        } else if (til.equals("")) {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        } else {
            System.out.println("Thread " + threadID + 
                "Invalid transaction isolation level " +
                "specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            return;
        }

        /*
         *  Verify that all parameters are present.
         */
        if (!username.equals("") && !dbname.equals("") && !hostname.equals("") &&
            !service.equals("") &&
             driverClass != null && url != null && 
             table != null && field != null &&
             beginText != null && endText != null && task != null) {
            /*
             * Indicate length.
             */
            if (len == 0) {
                // A len of 0 covers both an absent key and an explicit 0; a negative value is kept
                // as given.
                logMessage("String length not specified - assuming 20 bytes");
                len = defaultLen;
            }

            /*
             * Display parameters.
             */
            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);
            logMessage("Primary table: " + table);
            logMessage("Primary search field: " + field);
            logMessage("task: " + task);
            logMessage("begin: " + beginText);
            logMessage("end: " + endText);
            logMessage("String length: " + len);
            logMessage("Commit: " + commitFlag);

            /*
             * Connect with url
             */
            try {
                // Loads the driver class by name; a failure is reported by the
                // ClassNotFoundException handler below, and con stays null.
                Class.forName(driverClass);
                // phase is updated before each stage so an SQLException message names the stage
                // that failed.
                phase = "creating connection";
                con = DriverManager.getConnection(url, username, password);
                logMessage("IS CONNECTED");
                con.setTransactionIsolation(isolationLevel);
                // With autocommit off, every step below is closed by its own explicit commit.
                con.setAutoCommit(false);
                // Reads back the level the connection reports, which is what gets logged, rather
                // than the level requested above.
                int currentTIL = con.getTransactionIsolation();
                switch (currentTIL) {
                    case Connection.TRANSACTION_READ_UNCOMMITTED:
                        logMessage (
                            "Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                        break;
                    case Connection.TRANSACTION_READ_COMMITTED:
                        logMessage (
                            "Transaction isolation set to TRANSACTION_READ_COMMITTED");
                        break;
                    case Connection.TRANSACTION_REPEATABLE_READ:
                        logMessage (
                            "Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                        break;
                    case Connection.TRANSACTION_SERIALIZABLE:
                        logMessage (
                            "Transaction isolation set to TRANSACTION_SERIALIZABLE");
                        break;
                    default:
                        logMessage (
                            "Transaction isolation set to nothing");
                        break;
                }

                
                // The task name is compared ignoring case, so "Modify" and "ADDCOL" also match.
                if (task.equalsIgnoreCase("modify")) {
                /*
                 *   Create the statement for SELECT.
                 */
                phase = "create statement for select";

                /*
                 *  Select all columns of table
                 */
                stmtText = "select * from " + table;
                logMessage(stmtText);
                System.out.println(stmtText);
                pst = con.prepareStatement(stmtText);
                // This select runs before createflag is raised, so it shows the table as it was
                // before the peer adds columns.
                doSelect(pst, rs);
                    
                
                logMessage("Signal for other client can add columns");
                // Releases the addcol thread, which polls createflag every 5 seconds.
                synchronized (createflagSync) {
                    createflag = true;
                }
                logMessage("Wait here for new column added");
                // No timeout: the loop ends only when modifyflag becomes true, and an interrupt is
                // ignored so the wait continues.
                while (modifyflag == false) {
                    try {
                        Thread.sleep(5000); // pause 5 seconds
                    } catch (InterruptedException ex) { }
                }
                logMessage("new columns are already added, now modify table");
                logMessage("close the result set");
                // Ends the transaction opened by the first select before the statements that
                // change data begin.
                con.commit();
                logMessage("commit after select");
                pst.close();
                logMessage("close pst after select");
                
                /*
                 *   Create the statement for insert
                 */
                phase = "create statement for insert";
                // Supplies values by position for the first three columns of the table, in the
                // order doInsert binds them.
                insertText = "insert into " + table + " values (?,?,?)";
                pst = con.prepareStatement(insertText);
                logMessage(insertText);
                doInsert(pst, begin, end);
                    
                con.commit();
                logMessage("commit after insert");
                pst.close();
                logMessage("close pst after insert");
                
                /*
                 *   Create the statement for update 
                 */
                phase = "create statement for update";
                // Writes NAME and BALANCE, the columns added by the addcol task, which is why this
                // step must come after the wait for modifyflag.
                updateText = "update " + table + 
                    " set NAME = ? , BALANCE = ? " +
                    "where " + field + " between ? and ?";
                pst = con.prepareStatement(updateText);
                logMessage(updateText);
                // Fixed bounds, independent of begin and end: rows whose field is 3 to 5 get name
                // "xxxupdate" and the balance bound in doUpdate.
                doUpdate(pst, 3, 5);
                    
                con.commit();
                logMessage("commit after update");
                pst.close();
                logMessage("close pst after delete");

                /*
                 *   Create the statement for delete 
                 */
                phase = "create statement for delete";
                deleteText = "delete from " + table + 
                    " where " + field + " between ? and ?";
                pst = con.prepareStatement(deleteText);
                // Fixed bounds again: rows whose field is 8 to 10 are removed, whatever begin and
                // end were given.
                doDelete(pst, 8, 10);
                    
                con.commit();
                pst.close();
                
                /*
                 *  Re-select the table 
                 */
                phase = "re-select";
                // Prepares the original select again so the output reflects the added columns and
                // the insert, update and delete above.
                pst = con.prepareStatement(stmtText);
                doSelect(pst, rs);
                pst.close();
                
                } else if (task.equalsIgnoreCase("addcol")) {
                /*
                 *  add columns
                 */
                logMessage("Wait here until other client signal to add columns");
                // Polls until the modify thread has finished its first select and raised
                // createflag; an interrupt is ignored.
                while (createflag == false) {
                    try {
                        Thread.sleep(5000); // pause 5 seconds
                    } catch (InterruptedException ex) { }
                }
                logMessage ("now start add new columns");
                /* 
                 *  add column
                 */
                phase = "create statement for add column";

                // NAME is added as varchar(20) and BALANCE as decimal(10,5); each ALTER runs in
                // its own statement and is committed before the next one starts.
                addcolText1 = "alter table " + table + " add column name varchar(20)";
                addcolText2 = "alter table " + table + " add column balance decimal(10,5)";
                pst = con.prepareStatement(addcolText1);
                doAddCol(pst);
                con.commit();
                pst.close();
                
                pst = con.prepareStatement(addcolText2);
                doAddCol(pst);
                con.commit();
                pst.close();
                
                // Releases the modify thread, which polls modifyflag before touching the new
                // columns.
                synchronized (modifyflagSync) {
                    modifyflag = true;        // send signal modify table can begin
                }
                } else {
                    // An unknown task only logs here; control still reaches the close step and the
                    // flag writes below.
                    logMessage ("INVALID task");
                }
            } catch (SQLException ex) {
                // Reports the stage held in phase along with the driver's SQLState, message and
                // error code; control then continues to the close step.
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (ClassNotFoundException fex) {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            } catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }

            /*
             * Close the connection
             */
            try {
                phase = "Close the connection";
                // con is null when loading the driver or opening the connection failed, so there
                // is nothing to close.
                if (con != null) {
                    con.close();
                }
            } catch (SQLException ex) {
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }
            // make signal to let other thread continue
            synchronized (createflagSync) {
                // Both flags are set on every path that reaches here, including failures and an
                // unknown task, so a peer still polling either flag leaves its loop.
                createflag = true;
            }
            synchronized (modifyflagSync) {
                modifyflag = true;
            }
            return;
        }

        /*
         *   Missing parameter
         */
        String errorString = "JAuditAddCol - missing parameters:";
        // Lists every missing value in one message; the thread then ends without connecting and
        // without setting either flag.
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
        if (field == null) {
            errorString += " field";
        }
        if (task == null) {
            errorString += " task";
        }
        if (beginText == null) {
            errorString += " begin";
        }
        if (endText == null) {
            errorString += " end";
        }
        if (driverClass == null) {
            errorString += " driver";
        }
        if (url == null) {
            errorString += " url";
        }
        System.out.println(errorString);
        logMessage(errorString);

    }
}
