/*
 * Runs one DDL statement, read from <schemaobj>.sql, on a non-autocommit connection while
 * coordinating with other instances in the same JVM through static members. An instance whose
 * schemaobj is "view" executes at once; any other instance first polls createflag, which goes true
 * when some instance's statement has executed or some instance has completed its cleanup. After
 * executing, an instance keeps its transaction open and polls errorflag, which goes true when some
 * instance catches an SQLException or completes its cleanup, and only then commits or rolls back.
 * For a view, viewfoo's rows are printed afterwards.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

// Runs the DDL from <schemaobj>.sql in an open transaction while
// another thread is creating the same object.
public class SchemaOnlineGCase5 extends ThreadParent {
    /**
     * Static, so one Rendezvous and one pair of flags are shared by every instance; run calls
     * join, rendezvous and leave on it in that order, and leave sits on the cleanup path, which is
     * reached after any exception caught in the main block.
     */
    static Rendezvous syncPoint = new Rendezvous();	// to wait for other threads
    /**
     * Set true after a successful executeUpdate and again at the end of cleanup; non-view
     * instances sleep in 3-second steps until it is true. Nothing in this class sets it back to
     * false.
     */
    static boolean createflag = false; /* flag to signal first thread creates table in open txn */
    /**
     * Lock object taken only around writes to createflag; the polling loop reads the flag without
     * it.
     */
    static Integer createflagSync = new Integer(0);
    /**
     * Set true when run catches an SQLException and again at the end of cleanup; an instance
     * holding its transaction open after executeUpdate waits for it.
     */
    static boolean errorflag = false; /* flag to signal first thread error txn */
    /**
     * Lock object for writes to errorflag, used the same way as createflagSync.
     */
    static Integer errorflagSync = new Integer(0);

    // check view table
    private synchronized void check_view(Connection con, ResultSet rs) {
                
        // Queries viewfoo on the caller's connection and prints every row as tab-separated column
        // values, one row per line. The rs argument is only reused as a local and is replaced by
        // the new result set. SQL errors are printed (message, SQLState, vendor code) instead of
        // thrown, so run carries on to its cleanup either way.
        PreparedStatement lpst = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        String lsttext1 = "SELECT * FROM viewfoo ORDER BY id";
        
        System.out.println("CHECK VIEW");
        try {	            
            lpst = con.prepareStatement(lsttext1);
            
            rs = lpst.executeQuery();
            
            rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();               
            
            // Columns are read 1-based from 1 up to and including columnTotal, so a three-column
            // view prints three tab-terminated values per line.
            while(rs.next()) {  
                for (int j = 1; j <= columnTotal; j++){                
                    System.out.print(rs.getString(j)+"\t");
                }                   
                System.out.println();            
            }
            
            rs.close();            	
            lpst.close();   
        } catch(SQLException sql) {
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());   	
        } catch (Exception e) {
            System.out.println(e);    
        }
    }

    /**
     * Parses parameters from argList and returns early on a bad begin, end or TIL value without
     * touching syncPoint; otherwise it works through connect, file read, rendezvous, wait, DDL,
     * wait, end of transaction and cleanup in that order.
     */
    public void run() {
        String username = null; 	// username
        String password = null;   	// password
        String hostname = null; 	// host to connect to
        String service = null;		// sql server listener name
        String dbname = null; 		// name of database to connect to
        String driverClass = null;  // driver class
        String url = null; 			// url for database connection
        String til = null;			// transaction isolation level
        String commitText = null;	// "commit work" flag
        String beginText = null;	// beginning thread number to print 
        String endText = null;		// ending thread number to print
        String task = "";			// task to perform
        String table = "";			// table to perform ddl ops on
        String schemaobj = "";		// schema object, also names the sql file
        int begin = 0; 				// beginning thread number to print next 
        int end = 0; 				// ending thread number to print next 
        Connection con = null; 		// connection we're operating on
        ResultSet rs = null; 		// the result set from the query
        Statement st = null; 		// the statement object for the query
        PreparedStatement pst = null;//the statement object for the query
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        // default TIL to Read Uncommitted
        boolean commitFlag = false; // do commit work
        String stmtText = "";
        String phase = "";   	 // phase of operation, for error messages
        String parmTranslated = ""; // parm currently translatingfor error messages
        BufferedReader in;
        StringBuffer sb = new StringBuffer();
        String str = "";
        String SQLFILE = "";
           
        // get parameters

        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");
        beginText = (String) argList.get("begin");
        endText = (String) argList.get("end");
        // getOrDefault turns absent task, table and schemaobj into "", so the check below treats a
        // missing key and an empty value alike; the keys read with get stay null when absent.
        task = (String) argList.getOrDefault("task", "");
        table = (String) argList.getOrDefault("table", "");
        schemaobj = (String) argList.getOrDefault("schemaobj", "");

        // do some trivial translations

        try {
            // parmTranslated is updated before each parse so the catch names the value that
            // failed, e.g. begin="abc" logs "Unable to translate begin value" and run returns
            // before any connection is made.
            parmTranslated = "begin";
                   
            if (beginText != null)
            begin = Integer.parseInt (beginText);
            parmTranslated = "end";
            if (endText != null)
            end = Integer.parseInt (endText);
        }
        catch (NumberFormatException e) {
            System.out.println(
            "Thread " + threadID + 
            " unable to translate " + 
            parmTranslated + " value");
            this.logMessage(
            "Unable to translate " + parmTranslated + " value");
            return;
        }

        // Only the presence of the commit key matters: commit=no still sets commitFlag, and only
        // an absent key leads to a rollback.
        if (commitText != null)
        commitFlag = true;
               
        // The code is matched case-insensitively: "rc" selects READ COMMITTED, "S" SERIALIZABLE;
        // an empty or absent value keeps READ UNCOMMITTED and logs that, while anything else such
        // as "XX" logs an error and ends run.
        if (til == null) til = "";
        if (til.equalsIgnoreCase("RU"))
        isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        else
        if (til.equalsIgnoreCase("RC"))
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        else    
        if (til.equalsIgnoreCase("RR"))
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        else    
        if (til.equalsIgnoreCase("S"))
        isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        else
        if (!til.equals("")) {
        System.out.println(
        "Thread " + threadID + 
        "Invalid transaction isolation level specified: " + til);
        this.logMessage(
        "Invalid transaction isolation level specified: " + til);
        return;
        }
        else {
        System.out.println(
        "Transaction isolation level not specified - using READ UNCOMMITTED");
     
        this.logMessage(
        "Transaction isolation level not specified - using READ UNCOMMITTED");
        }

        // Username, dbname, hostname, service, task, table and schemaobj must all be non-empty and
        // driver and url present; password is not checked. Only then does the thread join
        // syncPoint and log its parameters.
        if (!username.equals("") && !dbname.equals("") 
        && !hostname.equals("") && !service.equals("") 
        && !task.equals("") && !table.equals("") && !schemaobj.equals("")
        && (driverClass != null) && (url != null)) {
            // log parms

            syncPoint.join(); 
            
            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);
            logMessage("Commit: " + commitFlag);
            logMessage("begin: " + beginText);
            logMessage("end: " + endText);
            logMessage("task: " + task);
            logMessage("table: " + table);
            logMessage("schemaobj: " + schemaobj);

            try {
                // load the driver
                Class.forName(driverClass);
                
                // phase names the step in progress so the SQLException handler can report where
                // the failure happened.
                phase = "creating connection!!!";
                con = DriverManager.getConnection(url, username, password);
                System.out.println("Getting connection!!!");
                
                // Auto-commit is switched off so the DDL stays in an open transaction until the
                // explicit commit or rollback below.
                con.setTransactionIsolation(isolationLevel);
                con.setAutoCommit(false);
                // The level is read back from the connection, so the log shows what the connection
                // reports rather than the requested value.
                int currentTIL = con.getTransactionIsolation();
                
                switch (currentTIL) {
                    case Connection.TRANSACTION_READ_UNCOMMITTED:
                    logMessage(
                        "Transaction isolation set to " +
                        "TRANSACTION_READ_UNCOMMITTED");
                    break;
                    case Connection.TRANSACTION_READ_COMMITTED:
                    logMessage(
                        "Transaction isolation set to " +
                        "TRANSACTION_READ_COMMITTED");
                    break;
                    case Connection.TRANSACTION_REPEATABLE_READ:
                    logMessage(
                        "Transaction isolation set to " +
                        "TRANSACTION_REPEATABLE_READ");
                    break;
                    case Connection.TRANSACTION_SERIALIZABLE:
                    logMessage(
                        "Transaction isolation set to " +
                        "TRANSACTION_SERIALIZABLE");
                    break;
                    default:
                    logMessage(	"Transaction isolation set to nothing");
                }

                // read the sql from the file
                try {
                    // The file name is schemaobj plus ".sql", resolved against the working
                    // directory, so schemaobj "view" reads view.sql. Every line gets a trailing
                    // newline and the whole file becomes the text of one prepared statement.
                    SQLFILE = schemaobj  + ".sql";
                    in = new BufferedReader
                                ( new FileReader(SQLFILE) );
                        
                    while( (str = in.readLine()) != null ){
                         sb.append(str);
                         sb.append("\n");
                    }
                    
                    in.close();
                    str = "";
                }
                catch (IOException e)
                {
                    // Logged here and rethrown; it then lands in the generic Exception handler
                    // below, which does not set errorflag, leaving that to the end of cleanup.
                    logMessage("Unable to read SQL file " + SQLFILE);
                    throw e;
                }
                
                // convert string buffer to a string
                stmtText = sb.toString();		

            	// Called only once the connection is open and the SQL text is loaded, so any delay
            	// from those steps comes before this call.
            	syncPoint.rendezvous();
                               
                // wait until the other thread has created its object
                if (!schemaobj.equalsIgnoreCase("view")) {
                    // A "view" instance skips this loop; any other instance sleeps in 3-second
                    // steps until createflag is true, and an InterruptedException just starts
                    // another sleep.
                    logMessage("Wait here for other thread operating first");
                    while (!createflag) {
                        try {
                        Thread.sleep(3000);
                        }
                        catch (InterruptedException ex) {}
                    }
                logMessage("other thread created obj but not commited");
                logMessage("try to create another obj, expect error");
                }

               
                phase = "prepare statement";
                pst = con.prepareStatement(stmtText);

                phase = "execute statement";

                // Runs the DDL inside the open transaction; if it throws, createflag is not set
                // here and control goes to the SQLException handler, which sets errorflag.
                pst.executeUpdate();
                
                // Announces that this instance's statement has executed, releasing instances
                // polling createflag, while this transaction stays uncommitted.
                synchronized(createflagSync) {
                    createflag = true;
                }
                
                logMessage("Transaction still open, let other thread continue");                
                // Holds the transaction open until some instance catches an SQLException or
                // completes its cleanup; another instance must reach one of those points for this
                // loop to exit.
                while (!errorflag) {
                    try {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException ex) {}
                }
                               
                // commit or rollback the work    

                logMessage("other thread is done, end the transaction");
                 
                // An SQLException from commit or rollback reaches the same handler, so it also
                // sets errorflag.
                if (commitFlag) {
                    phase = "Commit the work";
                    con.commit();
                }
                else {
                    phase = "Rollback the work";
                    con.rollback();
                }

                // The view is read only after the transaction has ended, on the same connection,
                // so the query sees the outcome of the commit or rollback.
                if (schemaobj.equalsIgnoreCase("view")) {
                    check_view(con,rs);
                }

            }	//end try
            catch (SQLException ex) {
                System.out.println(
                    "Thread " + threadID + 
                    " failed while " + phase + " - message: " + 
                        ex.getMessage()
                );
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
                // A non-view instance whose executeUpdate fails lands here, and this write
                // releases the instance polling errorflag.
                synchronized(errorflagSync) {
                    errorflag = true;
                }
            }
            catch (ClassNotFoundException fex) {
                // Class.forName throws this when the driver class cannot be found; no connection
                // has been opened at that point.
                System.out.println(
                    "Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            }
            catch (Exception e) {
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }		
            
            // close up
            
            try {
                // Reached after any exception caught above, so a failing instance still calls
                // leave on syncPoint before closing its statement and connection.
                syncPoint.leave();
                // close the prepare statement
                phase = "Close the prepare statement";
                if (pst != null)
                    pst.close();

                // close the connection
                phase = "Close the connection";
                con.close();
            }
            catch (SQLException ex) {
                System.out.println(
                "Thread " + threadID +
                " failed while " + phase + " - message: " +
                ex.getMessage()
                );
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            }
            catch (Exception e) {
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }

            // Both flags are forced true after cleanup, so peers polling either flag can exit even
            // when this instance failed before executing or never raised an SQLException.
            synchronized(createflagSync) {
                createflag = true;
            }

            synchronized(errorflagSync) {
            errorflag = true;
            }

        }
        else {	// report which parameters missing
            // Builds one message listing every missing parameter, e.g. an empty table and a null
            // url give "SchemaOnlineGCase5 - missing parameters: table url".
            String errorString = "SchemaOnlineGCase5 - missing parameters:";
            if (username.equals(""))		errorString += " username";
            if (dbname.equals(""))			errorString += " dbname";
            if (hostname.equals(""))		errorString += " hostname";
            if (service.equals(""))			errorString += " service"; 
            if (task.equals(""))			errorString += " task"; 
            if (table.equals(""))			errorString += " table";    
            if (schemaobj.equals(""))		errorString += " schemaobj";
            if (driverClass == null) 		errorString += " driver";
            if (url == null)				errorString += " url";

            System.out.println(errorString);	
            logMessage(errorString);
        }

    }	//end run()

}	//end SchemaOnlineGCase5
