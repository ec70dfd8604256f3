/*
 * Runs one worker thread that reads its settings from argList, opens a JDBC connection with the
 * requested isolation level and auto-commit off, and then loops until a file named endflagfile
 * appears in the working directory. Each pass either inserts a numbered row with a random string
 * or runs a full-table select, and then commits or rolls back that pass. After the loop, the first
 * thread to take the lock on selectSync writes the rows near its last key to a file. Every thread
 * then closes its own statement and connection.
 */
package jdbc.onlineaibi;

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
 * Description: A JDBC program using prepare statement and transaction
 * 
 * Input attributes:
 *   -username n/a
 *   -password n/a
 *   -dbname n/a
 *   -host n/a
 *   -service n/a
 *   -driver (driver class to use)
 *   -url    (JDBC URL for datasource)
 *   -table  (table in which rows are to be inserted)
 *   -field  (primary search field)
 *   -len    (length of string to be inserted in varchar(n) field)
 *   -commit (whether or not to commit)
 *   -noactivity (repeatedly select instead of inserting)
 *   -TIL    (transaction isolation level, one of the following:
 *             RU: TRANSACTION_READ_UNCOMMITTED
 *             RC: TRANSACTION_READ_COMMITTED
 *             RR: TRANSACTION_REPEATABLE_READ
 *             S:  TRANSACTION_SERIALIZABLE
 *           if no TIL is specified, READ UNCOMMITTED is used)
 *
 **/

public class JAiBiInsert extends ThreadParent {
    // statics used to communicate across threads that the final select has been written out
    static boolean selectflag = false;
    /**
     * selectSync is the shared monitor, and selectflag is only read and set while it is held. So
     * across all JAiBiInsert threads in the JVM, exactly one writes the select output.
     */
    static Integer selectSync = new Integer(0);

    // ---------------------------------------------------------------------------------------- //
    // instance data objects
    private Random       randomGen    = new Random();

    //  Method: makeRandomString
    //  Purpose: Create a string of random characters a-z, A-Z, 0-9 of the specified length
    //  Parameters: int len: length of random string desired
    private String makeRandomString(int len) {
        // Builds the result by repeated String concatenation, so a len of zero or less returns an
        // empty string.
        int i;
        int stridx;
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";

        for (i = 0; i < len; i++) {
            // pick a random character from randomChars
            stridx = randomGen.nextInt( randomChars.length() );
            // nextInt(62) returns an index from 0 to 61, covering every character in randomChars
            // with equal chance.
            returnVal += randomChars.charAt( stridx );
        }

        return(returnVal);
    }

    /**
     * Runs the whole lifecycle: parse and check the arguments, connect, loop on the stop file,
     * write the shared select output once, and close. Any argument problem returns before a
     * connection is opened.
     */
    public void run() {
        String username     = null;
        String password     = null;
        String hostname    = null;
        String service    = null;
        String dbname   = null;
        String driverClass  = null;
        String url          = null;
        String table        = null;
        String field        = null;
        String til          = null;
        String commitText   = null;
        String noactivityText   = null;
        String lenText      = null;
        Connection con = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        PreparedStatement pst = null;
        PreparedStatement spst = null;
        int isolationLevel;
        int len = 0;
        int defaultLen = 20;
        boolean commitFlag = false; // default for now is NO commit
        boolean noactivityFlag = false; // default is do the insert db activity
        String stmtText = "" ;
        String selectText = "" ;
        String phase = "";
        String parmTranslated = "";
        int i = 0;
        int j;
        int columnTotal=0;
        // The path is relative, so it is resolved against the process working directory. If the
        // file already exists at start, the loop body never runs.
        File fexist=new File("endflagfile");
        PrintWriter fHandle = null; 

        //get command arguments
        username = (String) argList.get("$username");
        // The validation below calls equals on username, dbname, hostname and service, so argList
        // must hold a String for each of these keys. Password is passed to the driver unchecked.
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");

        driverClass = (String) argList.get("driver");
        url         = (String) argList.get("url");
        table       = (String) argList.get("table");
        field       = (String) argList.get("field");
        lenText     = (String) argList.get("len");
        til         = (String) argList.get("TIL");
        commitText  = (String) argList.get("commit");
        noactivityText  = (String) argList.get("noactivity");

        try {
           // Records which parameter is being parsed so the catch block can name it in its
           // message.
           parmTranslated = "len";
           if ( lenText != null )
           {
              // With no len argument, len stays 0 and is replaced by the 20-character default
              // further down.
              len     = Integer.parseInt(lenText);
           }
        }
        catch (java.lang.NumberFormatException nfe) {
           System.out.println("Thread " + threadID + 
                              " unable to translate " + parmTranslated + " value");
           logMessage("Unable to translate " + parmTranslated + " value" );
           return;
        }

        // Only the presence of the key matters, so any value, even "false", turns commits on. The
        // noactivity flag below behaves the same way.
        if ( commitText != null ) {
            commitFlag = true;
        }

        if ( noactivityText != null ) {
            noactivityFlag = true;
        }

        // An absent or empty value selects the default level. Any unknown value ends the thread
        // before it connects.
        if ( til == null ) {
            til = "";
        }
        // The match ignores case, so "rc" and "RC" both select READ COMMITTED.
        if ( til.equalsIgnoreCase("RU") ) 
        {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if ( til.equalsIgnoreCase("RC") ) 
        {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if ( til.equalsIgnoreCase("RR") ) 
        {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        }
        else if ( til.equalsIgnoreCase("S") ) 
        {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }
        else if ( til.equals("") )
        {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        }
        
        else
        {
            System.out.println("Thread " + threadID + 
                               "Invalid transaction isolation level " + 
                               "specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            return;
        }

        // validate input parameters
        if (username.equals("") || dbname.equals("")
            || hostname.equals("") || service.equals("")
            || driverClass == null || url == null
            || table == null || field == null) {
            // Every missing name is appended before the single return, so one run reports all of
            // them. For example, a missing table and url gives "JAiBiInsert - missing parameters:
            // table url".
            String errorString = "JAiBiInsert - missing parameters:";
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
            if (table == null)
            {
                errorString += " table";
            }
            if (field == null)
            {
                errorString += " field";
            }
            if (driverClass == null)
            {
                errorString += " driver";
            }
            if (url == null)
            {
                errorString += " url";
            }
            System.out.println(errorString);
            logMessage(errorString);
            return;
        }

        // An explicit len of "0" is treated the same as an absent one and becomes 20.
        if (len == 0)
        {
            logMessage("String length not specified - assuming " +
                       defaultLen + " bytes");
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
        logMessage("String length: " + len);
        logMessage("Commit: " + commitFlag);
        logMessage("Noactivity: " + noactivityFlag);

        try 
        {
            // load the driver with JDBC
            Class.forName(driverClass);

            // Constructs a new connection
            phase = "creating connection";
            // Class.forName has already run, so the driver class is loaded before DriverManager
            // looks for a driver that accepts the url.
            con = DriverManager.getConnection(url, username, password);
            logMessage("IS CONNECTED");

            // Sets this connection's transaction isolation level.
            con.setTransactionIsolation(isolationLevel);

            // Turns off the auto-commit mode of the connection.
            con.setAutoCommit(false);

            // Gets the current transaction isolation mode value
            int currentTIL = con.getTransactionIsolation();
            // Logs the level the driver reports after the set call, not the one that was
            // requested. A value outside the four standard constants falls to the default branch.
            switch(currentTIL) {
                case Connection.TRANSACTION_READ_UNCOMMITTED : 
                    logMessage("Transaction isolation " + 
                               "set to TRANSACTION_READ_UNCOMMITTED");
                    break;
                case Connection.TRANSACTION_READ_COMMITTED :
                    logMessage("Transaction isolation " + 
                               "set to TRANSACTION_READ_COMMITTED");
                    break;
                case Connection.TRANSACTION_REPEATABLE_READ :
                    logMessage("Transaction isolation " + 
                               "set to TRANSACTION_REPEATABLE_READ");
                    break;
                case Connection.TRANSACTION_SERIALIZABLE :
                    logMessage("Transaction isolation " + 
                               "set to TRANSACTION_SERIALIZABLE");
                    break;
                default :
                    logMessage("Transaction isolation " + 
                               "set to nothing");
                    break;
            }

            // phase always names the current step, so the SQLException handlers can say where the
            // failure happened.
            phase = "creating prepare statement";
            if ( noactivityFlag )
            {
                stmtText = "select * from "+table ;
            }
            else
            {
                // The two placeholders assume the table has exactly two columns, in order: an
                // integer key and a string. Neither mode uses the field argument; it only matters
                // for the final select.
                stmtText = "insert into "+table+" values (?,?)" ;
            }
            // Creates a PreparedStatement object for sending 
            // parameterized SQL statements to the database.
            pst = con.prepareStatement( stmtText ) ;

            logMessage("PREPARE STATEMENT DONE");

            if(fexist.exists()) { // test file

                logMessage("endflagfile exists");
            } else {
                logMessage("endflagfile NOT exists");
            }
            logMessage("Start - Execute insert - end the transaction");
            // The file is checked once per pass, so a pass that has started always finishes,
            // including its commit or rollback, before the thread stops.
            while(!(fexist.exists())) { 
                // insert random strings
                if ( noactivityFlag )
                {
                    // Only the query execution is exercised; the result set is closed without
                    // reading any rows.
                    logMessage("Start execute select");
                    rs = pst.executeQuery();
                    rs.close(); 
                }
                else
                {
                    // i is incremented before it is bound, so this thread's keys run 1, 2, 3 and
                    // so on. After the loop, i equals the number of inserts attempted.
                    i++;
                    pst.setInt(1,i);
                    pst.setString(2, makeRandomString(len));
                    phase = "Execute the statement";
                    pst.executeUpdate();

                    // sleep a bit between inserts
                    sleep(10);
                }


                // Each pass is its own transaction. Without commit, every inserted row is rolled
                // back, so this thread's keys never stay in the table.
                if ( commitFlag ) {
                    phase = "Commit the work";
                    con.commit();
                }
                else {
                    phase = "Rollback the work";
                    con.rollback();
                }

            } 
  
            logMessage("Found endflagfile");
            // Threads reach this block one at a time. Later threads find selectflag already true
            // and skip the output, leaving the file from the first thread untouched.
            synchronized(selectSync) { 
                logMessage("Thread "+ threadID +" enters synchronized");
                if ( ! selectflag )
                {
                    selectflag = true; 
                    try{ 
                      // The file name is the table name followed by "select.out". For example,
                      // table t1 writes t1select.out in the working directory, replacing any
                      // earlier file.
                      FileOutputStream f = new FileOutputStream(table+"select.out");
                      fHandle  = new PrintWriter(f);
                    } 
                    catch (FileNotFoundException fi){ 
                       System.err.println ("Unexpected out file create error: "+fi.getMessage());
                       // System.exit ends the whole JVM, not just this thread, so every other
                       // worker stops as well.
                       System.exit(1);
                    } 
                    catch (java.io.IOException e) {
                       System.err.println ("Unexpected I/O exception: " + e.getMessage());
                       System.exit(1);
                    } 
                    logMessage("Thread "+threadID+"retrieve some data");
                    // This reads back at most the last 11 keys. For example, i=50 selects ids 40
                    // through 50 of the search field. Rows with matching keys written by other
                    // threads also appear in the output.
                    selectText = "select * from " + table + " where " + field + " between " +  "? and ?";
                    spst = con.prepareStatement( selectText ) ;
                    // With few inserts the lower bound goes below 1. For example, i=3 queries keys
                    // -7 through 3. In noactivity mode i stays 0, giving -10 through 0.
                    spst.setInt(1,i-10);
                    spst.setInt(2,i);
                    rs = spst.executeQuery();
                    // The column count comes from the result's metadata, so every column is
                    // printed, each followed by a space. A SQL NULL prints as the text "null".
                    rsmd = rs.getMetaData();
                    columnTotal = rsmd.getColumnCount();
                    while(rs.next())
                    {
                       for (j=1; j <= columnTotal; j++)
                       { 
                           fHandle.print(rs.getString(j)+" "); 
                       } 
                       fHandle.println();
                       fHandle.flush();
                    }
                    rs.close();
                    fHandle.close();
                }
            }

            // Logged by every thread that gets through the block, including those that skipped
            // writing the file.
            logMessage("Thread "+ threadID +" leaves synchronized");
        }
        catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase + 
                               " - message: " + ex.getMessage());

            // log exception message
            logMessage("SQL Exception received while " + phase );
            logMessage("SQLState: " + ex.getSQLState() );
            logMessage("Message:  " + ex.getMessage() );
            logMessage("Error Code:   " + ex.getErrorCode() );
            // --i lowers i by one before it is printed, leaving out the row that was being
            // written. For example, a failure on the fifth executeUpdate logs 4. The lowered value
            // is also what the total after the catch blocks reports.
            logMessage("Total number records inserted: " + Integer.toString(--i) );

        }
        catch (ClassNotFoundException fex) {
            // Raised by Class.forName when the driver class named by the driver argument cannot be
            // loaded.
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver" );
        }
        catch ( Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

        // In noactivity mode i never changes, so this reports 0.
        logMessage("Total insert: " + Integer.toString(i));
        try {
                phase = "Close the statement";
                // The statement is closed before the connection that created it. If pst.close
                // throws, control jumps to a catch block and con.close is not reached.
                pst.close(); 

                phase = "Close the connection";
                con.close();
        }
        catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase + 
                               " - message: " + ex.getMessage());

            // log exception message
            logMessage("SQL Exception received while " + phase );
            logMessage("SQLState: " + ex.getSQLState() );
            logMessage("Message:  " + ex.getMessage() );
            logMessage("Error Code:   " + ex.getErrorCode() );

        }
        catch ( Exception e) {
            // This is reached, among other cases, when an earlier failure left pst or con null,
            // because calling close on null throws NullPointerException.
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
    }

 }
