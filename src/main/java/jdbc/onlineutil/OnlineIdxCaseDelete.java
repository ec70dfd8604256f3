package jdbc.onlineutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * This is a client thread to delete records
 */
public class OnlineIdxCaseDelete extends ThreadParent
{
    // whether the flag file for the index activation run has been created
    static boolean idxactivateflag = false;
    // synchronize over idxactivateflag flag
    static Integer idxactivateSync = new Integer(0);
    private Random randomGen = new Random ();

    /**
     * Synchronized on this instance only, so output from different threads can still interleave.
     * Consumes and closes the result set; SQL errors are logged, not rethrown.
     */
    private synchronized void printResult(ResultSet rs) throws Exception {

        try {
            // The first next() both tests for emptiness and positions on the first row, which is
            // why a do-while reads the rows.
            if (rs.next() == false) {
                System.out.println("The resultSet is empty");
            } else {
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnTotal = rsmd.getColumnCount ();

                do {
                    for (int i=1;i<=columnTotal;i++) {
                        System.out.print(rs.getString(i) + " ");
                    }
                    System.out.println();
                } while (rs.next());
            }
            rs.close();
        } catch (java.sql.SQLException ex) {
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
    }    // printResult

    /**
     * create a random string given its length
     * @return a string
     */
    private String makeRandomString (int len) {
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";
        for (int i=0 ; i<len; i++) {
            // nextInt(bound) gives 0 to length-1, so every character comes from randomChars; len 0
            // or less gives an empty string.
            int stridx = randomGen.nextInt (randomChars.length());
            returnVal = returnVal + randomChars.charAt(stridx);
        }
        return returnVal;
    }     // makeRandomString

    /**
     * The method call to make the thread run
     */
    @Override
    public void run () {

        // connection data values
        String username = null;       // user name
        String password = null;         // password
        String hostname = null;         // host name
        String service = null;        // service name or number
        String dbname = null;   // database name

        String driverClass = null;    // JDBC driver class
        String url = null;          // JDBC URL
        String til = null;         // transaction isolation level string

        String beginText = null;  // lowest record id to be deleted
        String endText = null;  // highest record id to be deleted
	String table = ""; // name of the table to delete from
	String idxname = ""; // name of the index to look up
        int begin = 0, end = 0; // range of record ids to delete
        int i = 0;
        // work areas
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pst = null, pst2 = null;

        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; // default to READ UNCOMMITTED
	String stmtText = ""; // statement text to execute
	String deleteText = ""; // statement text to delete records
        // database error messages
	String phase = ""; // phase being executed

        // temporary work area
        String parmTranslated = "";

        PrintWriter fHandle = null;
        File fexist;
        // Created before any thread writes the file; exists() is checked again on each pass of the
        // wait loop, so this one object sees a file made later by another thread.
        fexist = new File("flagfile");
        // get required input from argList
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");

        // extract parms from argList
        driverClass = (String) argList.get("driver");  // JDBC driver class name
        url = (String) argList.get("url"); // JDBC URL
        til = (String) argList.get("TIL"); // transaction isolation level
        table = (String) argList.get("table"); // table name
        idxname = (String) argList.get("idxname"); // index name
        beginText = (String) argList.get ("begin");  // lowest record id to be deleted
        endText = (String) argList.get ("end"); // highest record id to be deleted

        // convert strings to numbers
        try {
            parmTranslated = "begin";
            // A missing begin or end stays 0, and the check below then reports it as missing; a
            // value of 0 given on purpose is also rejected there.
            if (beginText != null) begin = Integer.parseInt (beginText);
            parmTranslated = "end";
            if (endText != null) end = Integer.parseInt(endText);
        } catch (NumberFormatException e) {
            System.out.println ("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage ("Unable to translate " +  parmTranslated + " value");
            return;
        }  // catch for translating strings to numbers

        // translate the TIL
        if (til == null) til = "";
        if (til.equalsIgnoreCase ("RU")) isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        else if (til.equalsIgnoreCase ("RC")) isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        else if (til.equalsIgnoreCase ("RR")) isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        else if (til.equalsIgnoreCase ("S")) isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        else if (til.equals("")) {
            System.out.println ("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
        }
        else {
            System.out.println ("Thread " + threadID +
                  "Invalid transaction isolation level specified: " + til);
            logMessage ("Invalid transaction isolation level specified: " + til);
            return;
        }

        // validate args
        if (table == null) table = "";
        if (idxname == null) idxname = "";
        if (username.equals("") || dbname.equals("") || hostname.equals("") ||
			service.equals("") || table.equals("") || idxname.equals("") || begin == 0 || end == 0 || driverClass == null || url == null) {
            String errorString = "OnlineIdxCaseDelete - missing parameters:";
            if (username.equals("")) errorString += " username";
            if (dbname.equals("")) errorString += " dbname";
            if (hostname.equals("")) errorString += " hostname";
            if (service.equals("")) errorString += " service";
            if (table.equals("")) errorString += " table";
            if (idxname.equals("")) errorString += " idxname";
            if (begin == 0) errorString += " begin";
            if (end == 0) errorString += " end";
            if (driverClass == null) errorString += " driver";
            if (url == null) errorString += " url";
            System.out.println (errorString);
            logMessage (errorString);
            return;
        }

        // log message
        logMessage ("Username: " + username);
        logMessage ("Database: " + dbname);
        logMessage ("Host:     " + hostname);
        logMessage ("Service:  " + service);
        logMessage ("Driver class: " + driverClass);
        logMessage ("URL: " + url);
	logMessage ("table: " + table);
 	logMessage ("idxname: " + idxname);
        logMessage ("begin: " + begin);
        logMessage ("end: " + end);


        // create the objects and data areas needed in this test
        try {
            // load the driver
            Class.forName(driverClass);

            phase = "creating connection";
            con = DriverManager.getConnection (url, username, password);
            logMessage ("Got connection");

            // set the transaction isolation level
            con.setTransactionIsolation (isolationLevel);
            // Autocommit makes each single-row delete commit at once, so rows already deleted stay
            // gone when the loop stops early.
            con.setAutoCommit (true);

            // test it
            int currentTIL = con.getTransactionIsolation();
            // Reads the level back from the connection because a driver may use a different level
            // than the one requested; the log shows the level actually in effect.
            switch (currentTIL) {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    logMessage ("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;
                case Connection.TRANSACTION_READ_COMMITTED:
                    logMessage ("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                    break;
                case Connection.TRANSACTION_REPEATABLE_READ:
                    logMessage ("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                    break;
                case Connection.TRANSACTION_SERIALIZABLE:
                    logMessage ("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                    break;
                default:
                    logMessage ("Transaction isolation set to nothing");
                    break;
            }  // switch

            // see the attributes of this new created index
	    stmtText = "select \"_Index-Name\", \"_Mode\", \"_Active\" from PUB.\"_Index\" where \"_Index-Name\" = ?";
	    logMessage (stmtText);
            phase = "creating statement";
	    pst = con.prepareStatement(stmtText);
            pst.setString(1, idxname);
            rs = pst.executeQuery ();

            // threadID must parse as an integer after trimming, or a NumberFormatException reaches
            // the generic catch and the thread ends before the flag step. Only thread 1 prints the
            // index row, so the output is not repeated by every thread.
            if (Integer.parseInt(threadID.trim()) == 1)
                printResult (rs);
            else
                rs.close ();

            // get into critical section to make up a flag file
            // only one instance of this thread gets through
            synchronized (idxactivateSync) {
                logMessage ("Thread " + threadID + " enters synchronized" );
                // if the flag file has not been created yet
                if (! idxactivateflag) {
                     // The flag is set before the file is written and is never reset, so across
                     // all instances in this JVM only the first thread to enter creates the file;
                     // the others pass straight through to the wait.
                     idxactivateflag = true;
                     logMessage ("Thread " + threadID + " Flag a file for idx online activate run" );
                            try
                            {
                                FileOutputStream f = new FileOutputStream(
                                        "flagfile");
				       			        // use PrintWriter for output
                                fHandle = new PrintWriter(f);
                            } catch (FileNotFoundException fi)
                            {
                                System.err.println(
                                    "Unexpected out " +
                                    "file create error: " +
                                    fi.getMessage());
                                // Exiting here stops the whole JVM, every other client thread
                                // included, not just this one.
                                System.exit(1);
                            } catch (IOException e2)
                            {
                                System.err.println("Unexpected I/O exception: " +
                                    e2.getMessage());
                                System.exit(1);
                            }   // catch blocks
                            // Reached only when the stream opened, because both catch blocks exit
                            // the JVM; otherwise fHandle would still be null here.
                            fHandle.println("All finish");
                            // flush the data
                            fHandle.flush();
                            // close the file
                            fHandle.close();
                } // if flag file not yet created
                logMessage ("Thread " + threadID + " leaves synchronized");
            } // synchronize - only one client creates the flag file

            // busy-wait until the flag file has been removed
            while (fexist.exists()) ;
            logMessage ("Now save to delete");
            // now go and delete records from end down to begin
            deleteText = "delete from " + table + " where idrec = ?";
            phase = "Close pst after seeing the index table";
            // The lookup statement is kept open until after the wait and closed only here; an
            // exception before this line leaves pst unclosed.
            pst.close();
            logMessage (deleteText);
            phase = "Prepare statement to delete";
            pst2 = con.prepareStatement (deleteText);
            logMessage ("Now start deleting records");
            // Deletes run from end down to begin inclusive, each one committed on its own by
            // autocommit. If begin is greater than end the loop does not run; for begin=1, end=5
            // the ids tried are 5, 4, 3, 2, 1.
            for (i = end; i >= begin; i--) {
                try {
                    phase = "setInt";
	            pst2.setInt(1, i);
                    phase = "executeUpate";
	            pst2.executeUpdate ();
	        }
                catch (SQLException ex) {
                     // error -210015 is tolerated and skipped
                     logMessage ("Got error: " + ex.getErrorCode() + " at i = " + Integer.toString(i));
                     // Only error code -210015 lets the loop go on to the next id; any other SQL
                     // error, or any other exception, ends the loop, and the statement and
                     // connection are still closed below.
                     if (ex.getErrorCode() != -210015) {
                         System.out.println ("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                         logMessage ("SQL Exception received while " + phase);
                         logMessage("SQLState: " + ex.getSQLState());
                         logMessage("Message:  " + ex.getMessage());
                         logMessage("Error Code:   " + ex.getErrorCode());
                         break;
                     }
                     else {
                         logMessage("Error Code:   " + ex.getErrorCode());
                         logMessage("Message:  " + ex.getMessage());
                     }
                }     // catch block
                catch (Exception e) {
                      System.out.println("Unexpected exception received");
                      logMessage ("Unexpected exception received");
                      e.printStackTrace();
                      break;
                }
                // Logs only for ids that are multiples of 10000, and it also runs after a skipped
                // -210015 failure, so the message does not prove that row was removed.
                if ( (i % 10000) == 0) logMessage ("Record " + i + "th was deleted");
            }
            phase = "Close the prepare statement";
            pst2.close ();
            phase = "Close the connection";
            con.close ();
        } catch (java.lang.ClassNotFoundException fex) {
            System.out.println ("Unable to instantiate JDBC driver");
            logMessage ("Unable to instantiate JDBC driver");
        } catch (java.sql.SQLException ex) {
                System.out.println ("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage ("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage ("Unexpected exception received");
                e.printStackTrace();
        }

    }     // run

}      // class
