/*
 * Runs one database modification job on a thread. run reads its settings from argList, turns len,
 * begin and end into ints and TIL into a JDBC isolation level, then opens a connection with
 * auto-commit off and prepares an insert, update or delete chosen by task. doInsert executes the
 * prepared insert once per key from begin to end inclusive, while doUpdate and doDelete each bind
 * the range once and execute a single statement. After the work, or after a caught failure, the
 * transaction is committed when a commit argument is present and rolled back otherwise, and then
 * the statement and connection are closed.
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

public class JModify1 extends ThreadParent {
    /**
     * Static, so every JModify1 instance shares one copy of this field and of selectSync.
     */
    static boolean selectflag = false;
    static Integer selectSync = new Integer(0);
    
    /**
     * One generator per instance, drawn on by makeRandomString.
     */
    private Random     randomGen = new Random();

    /**
     * This function returns a string containing len random characters
     * in it.
     */

    private String makeRandomString(int len) {
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";
        
        // Each pass picks an index in [0, 62) and appends that character, so len 5 gives a
        // five-character string and len 0 gives the empty string.
        for (int i = 0; i < len; i++) {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }
        
        return returnVal;
    }

    /**
     * Executes the prepared insert once for each key from begin to end inclusive, so begin 1 and
     * end 3 writes three rows, and begin above end writes none. Parameter indexes follow the
     * thirteen placeholders of the insert text built in run.
     */
    void doInsert(PreparedStatement pst, int    begin, int    end)
        throws SQLException
    {
        int i = 0;
        BigDecimal n = new BigDecimal(1234.56789);

        // Twenty-five 'y' bytes, built once and bound to parameter 9 for every row.
        byte [] setty = new byte[25];
        for (int j = 0; j < 25; j++) setty[j] = 'y';

        for (i = begin; i <= end; i++) {
            Integer iobject = new Integer(i);
            pst.setInt(1, i);
            // For key 42 the text column gets xxx42, and both decimal columns below get the base
            // plus 42.
            pst.setString(2, "xxx" + Integer.toString(i));
            pst.setBigDecimal(3, n.add(new BigDecimal(Integer.toString(i))));
            pst.setBigDecimal(4, n.add(new BigDecimal(Integer.toString(i))));
            pst.setBoolean(5, true);
            // The float and both double columns hold the key itself.
            pst.setFloat(6, iobject.floatValue());
            pst.setDouble(7, iobject.doubleValue());
            pst.setDouble(8, iobject.doubleValue());
            pst.setBytes(9, setty);

            // Fixed text values that the server converts through the TO_ functions in the insert
            // text, rather than JDBC date or time types.
            pst.setString(10, "2005-09-12");
            pst.setString(11, "12:35:09");
            pst.setString(12, "2005-09-12 12:35:09");
            pst.setString(13, "2005-09-12 12:35:09-07:00");

            // Each row is its own executeUpdate; since run turns auto-commit off, nothing is final
            // until run commits or rolls back.
            pst.executeUpdate();
        }
    }

    /**
     * Binds the new CHARFIELD text and the two bounds of the between clause, then one statement
     * changes every matching row; between is inclusive, so begin 5 and end 9 covers keys 5 through
     * 9.
     */
    void doUpdate(PreparedStatement pst, int    begin, int    end)
        throws SQLException
    {
        pst.setString(1, "charfieldupdate");
        pst.setInt(2, begin);
        pst.setInt(3, end);
        
        pst.executeUpdate();
    }

    /**
     * Removes, in one statement, every row whose search field lies in the inclusive range, with
     * begin as the lower bound and end as the upper.
     */
    void doDelete(PreparedStatement pst, int    begin, int    end)
        throws SQLException
    {
        pst.setInt(1, begin);
        pst.setInt(2, end);
        
        pst.executeUpdate();
    }

    /**
     * Returns early without touching the database on an unparsable number or an unknown isolation
     * code. When every required argument is present, it connects, runs the task, ends the
     * transaction and closes; otherwise it falls through to the report of missing values.
     */
    public void run()
    {
        //
        // Higher order stuff
        //
        String username  = null;
        String password  = null;
        String hostname  = null;
        String service   = null;
        String dbname    = null;
        String driverClass = null;
        String url       = null;
        String table     = null;
        String field     = null;
        String task      = null;
        String til       = null;
        String commitText = null;
        String lenText = null;
        String beginText = null;
        String endText = null;

        //
        // JDBC objects
        //
        Connection         con  = null;
        ResultSet          rs   = null;
        ResultSetMetaData  rsmd = null;
        PreparedStatement  pst  = null;
        PreparedStatement  spst = null;

        //
        // Statement stuff
        //
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int len = 0;
        int begin = 0;
        int end = 0;
        int defaultLen = 20;
        boolean commitFlag = false;
        String stmtText = "";
        String selectText = "";
        String phase = "";
        String parmTranslated = "";

        // Keys starting with $ carry the account and server identity; the rest select the driver,
        // the target and the job.
        username    = (String)argList.get("$username");
        password    = (String)argList.get("$password");
        dbname      = (String)argList.get("$dbname");
        hostname    = (String)argList.get("$host");
        service     = (String)argList.get("$service");
        driverClass   = (String)argList.get("driver");
        url         = (String)argList.get("url");
        table       = (String)argList.get("table");
        field       = (String)argList.get("field");
        task        = (String)argList.get("task");
        lenText     = (String)argList.get("len");
        beginText   = (String)argList.get("begin");
        endText     = (String)argList.get("end");
        til         = (String)argList.get("TIL");
        commitText  = (String)argList.get("commit");

        //
        // Validate and translate the parms that should be int's
        //
        try {
            // parmTranslated is set before each parse so the handler can name the failing value;
            // for example, begin given as abc logs "Unable to translate begin value". Values that
            // are absent keep 0.
            parmTranslated = "len";
            if (lenText != null) len = Integer.parseInt(lenText);

            parmTranslated = "begin";
            if (beginText != null) begin = Integer.parseInt(beginText);

            parmTranslated = "end";
            if (endText != null) end = Integer.parseInt(endText);
        }
        catch(NumberFormatException e) {
            System.out.println("Thread " + threadID + 
                           " unable to translate " +
                           parmTranslated +
                           " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }

        // Any commit value at all turns commit on; only its absence means roll back.
        if (commitText != null) commitFlag = true;

        //
        // Validate the transaction isolation level and translate it
        // to the JDBC value
        //
        if (til == null) til = "";
        if (til.equalsIgnoreCase("RU")) {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        } else if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        } else if (til.equals("")) {
            System.out.println("Transaction isolation level " + 
                               "not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level " + 
                               "not specified - using READ UNCOMMITTED");
        } else {
            System.out.println("Thread " + threadID +
                               "Invalid transaction isolation level " +
                               "specified: " + til);
            logMessage("Invalid transaction isolation level specified: " +
                               til);
            return;
        }

        // The first four values are tested against empty text and the rest against null. If any
        // test fails, control skips to the missing-parameter report.
        if (! (username.equals("")  ||
               dbname.equals("")    ||
               hostname.equals("")  ||
               service.equals("") ||
               driverClass == null    ||
               url == null ||
               table == null ||
               field == null ||
               beginText == null ||
               endText == null ||
               task == null)) {
            // A len of 0, whether absent or given as 0, becomes defaultLen, which is 20.
            if (len == 0) {
                logMessage("String length not specified - assuming " + defaultLen + " bytes");
                len = defaultLen;
            }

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

            //
            // Get to the JDBC driver and database
            //
            try {
                // Loading the driver class by name lets DriverManager find it; a failure goes to
                // the ClassNotFoundException handler.
                Class.forName(driverClass);

                phase = "creating connection";
                con = DriverManager.getConnection(url, username, password);
                logMessage("IS CONNECTED");
                // With auto-commit off, every statement joins one transaction that the second try
                // block ends.
                con.setTransactionIsolation(isolationLevel);
                con.setAutoCommit(false);

                // The level is read back because a driver may apply a different level than the one
                // requested; the switch only logs it.
                int currentTIL = con.getTransactionIsolation();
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
                }

                phase = "creating prepare statement";

                // task matches in any case; table and field are pasted into the SQL text, while
                // row values go through placeholders.
                if (task.equalsIgnoreCase("insert")) {
                    // Nine plain placeholders followed by four that the server converts, matching
                    // the thirteen parameters that doInsert binds.
                    stmtText = "insert into " + table + " values " +
                                    "(?,?,?,?,?,?,?,?,?," +
                                    "TO_DATE(?), TO_TIME(?), TO_TIMESTAMP(?), " +
                                    "TO_TIMESTAMP_TZ(?))";
                } else if (task.equalsIgnoreCase("update")) {
                    stmtText = "update " + table + " set CHARFIELD = ? , " +
                               "TIMEFIELD = TO_TIME('15:00:09'), DATEFIELD = TO_DATE('2006-10-10') " +
                               "where " + field + " between ? and ?";
                } else if (task.equalsIgnoreCase("delete")) {
                    stmtText = "delete from " + table +
                                    " where " + field + " between ? and ?";
                } else {
                    // An unknown task only logs, leaving stmtText empty; the prepare below still
                    // runs, and no task method is called.
                    logMessage("INVALID task");
                }


                logMessage(stmtText + "\t" + begin + "\t" + end);

                pst = con.prepareStatement(stmtText);

                logMessage("PREPARE STATEMENT DONE");
                // The same tests as above, so each task method binds the parameters of the
                // statement text chosen there.
                if (task.equalsIgnoreCase("insert")) {
                    doInsert(pst, begin, end);
                } else if (task.equalsIgnoreCase("update")) {
                    doUpdate(pst, begin, end);
                } else if (task.equalsIgnoreCase("delete")) {
                    doDelete(pst, begin, end);
                }
            } catch (SQLException ex) {
                System.out.println("Thread " + threadID + 
                                   " failed while " +
                                   phase + " - message: " +
                                   ex.getMessage());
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

            // Runs after success or failure alike: with commit set, rows written before a failure
            // are committed; otherwise all of them are rolled back.
            try {
                if (commitFlag) {
                    con.commit();
                } else {
                    con.rollback();
                }
                phase = "Close the statement";
                // The statement closes before the connection; pst is still null if preparing never
                // happened.
                if (pst != null) pst.close();
                phase = "Close the connection";
                con.close();
            } catch (SQLException ex) {
                System.out.println("Thread " + threadID + 
                                   " failed while " +
                                   phase + " - message: " +
                                   ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (java.lang.Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }

            return;
        }

        //
        // Display missing variables
        //
        String errorString = "JModify1 - missing parameters:";
        if (username.equals(""))  errorString += " username";
        if (dbname.equals(""))    errorString += " dbname";
        if (hostname.equals(""))  errorString += " hostname";
        if (service.equals("")) errorString += " service";
        if (table == null) errorString += " table";
        if (field == null) errorString += " field";
        if (task == null) errorString += " task";
        if (beginText == null) errorString += " begin";
        if (endText == null) errorString += " end";
        if (driverClass == null)   errorString += " driver";
        if (url == null) errorString += " url";
        System.out.println(errorString);
        logMessage(errorString);
    }
}
