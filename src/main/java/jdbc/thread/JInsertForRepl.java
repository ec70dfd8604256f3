/*
 * Inserts generated rows into one table over a JDBC connection in a single transaction. The mode
 * depends on whether an insert argument is present. In boundary mode it writes recinsert
 * two-column rows with consecutive ids from startid and random text of fixed length. Otherwise it
 * writes recinsert four-column rows numbered from 1, with a column alternating 1 and 0 and text
 * that grows by lenincr characters per row. run parses the numeric arguments and fills in
 * defaults, maps TIL to an isolation level, then commits or rolls back all rows at once and closes
 * the statement and connection.
 */
package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JInsertForRepl extends ThreadParent {

    /**
     * One generator is kept per instance and reused on every makeRandomString call.
     */
    private Random randomGen       = new Random();

    /**
     * Returns len characters, each chosen uniformly from the 62 letters and digits; a len of 0 or
     * less gives an empty string. The result holds no quotes, so it can be placed inside a
     * single-quoted SQL literal as is.
     */
    private String makeRandomString(int len) {
        String randomChars =
            "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";
        for (int i = 0; i < len; i++) {

            // Select a random position within that string and append the
            // character at that position to the returnVal string.
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal = returnVal + randomChars.charAt(stridx);
        } // for
        return (returnVal);
    } // makeRandomString

    /**
     * Returns without connecting when a numeric argument fails to parse, TIL is unknown, or a
     * required argument is empty or absent. Later failures are logged, and the close step still
     * runs.
     */
    public void run() {
        String      username          = null;
        String      password          = null;
        String      hostname          = null;
        String      service           = null;
        String      dbname            = null;
        String      table             = null;
        String      field             = null;
        String      til               = null;
        String      commitText        = null;
        String      insertText        = null;
        String      lenText           = null;
        String      recinsertText     = null;
        String      lenincrText       = null;
        String      startidText       = null;
        Connection  con               = null;
        ResultSet   rs                = null;
        Statement   st                = null;
        int         isolationLevel    = Connection.TRANSACTION_READ_UNCOMMITTED;
        int         len               = 0;
        int 	   recinsert      = 0;
        int	   lenincr        = 0;
        int	   startid           = 0;
        // Holds the alternating 1 or 0 value written in the second column of growing-mode rows.
        int         bitflag           = 0;
        boolean     commitFlag        = false;
        // Selects boundary mode, with fixed-length text and ids from startid.
        boolean     boundary		= false;
        String      stmtText          = "";
        String      phase             = "";
        String      parmTranslated    = "";
        int         i                 = 0;

        // Get connnection parameters
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname   = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service  = (String)argList.get("$service");
        table    = (String)argList.get("table");
        field    = (String)argList.get("field");
        // startlen is stored in len, the text length of the first row. In growing mode, len is
        // raised after every insert.
        lenText  = (String)argList.get("startlen");
        recinsertText = (String)argList.get("recinsert");
        lenincrText  = (String)argList.get("lenincr");
	    startidText  = (String)argList.get("startid");
        til      = (String)argList.get("TIL");
        commitText = (String)argList.get("commit");
	    insertText = (String)argList.get("insert");
	    
        // Convert the numeric C attributes to integer
        try {
            parmTranslated = "startlen";
            if (lenText != null) {
                len = Integer.parseInt(lenText);
            } 
	   // Each numeric parse first records the argument's name so the handler can report it.
	   parmTranslated = "recinsert";
	   if (recinsertText != null) {
    		recinsert = Integer.parseInt(recinsertText);
    	   }
	   parmTranslated = "lenincr";
	   if (lenincrText != null) {
    		lenincr = Integer.parseInt(lenincrText);
    	   }
	   if (startidText != null) {
    		startid = Integer.parseInt(startidText);
    	   }
        } catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + 
                               " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }
        
        if (commitText != null) {
            commitFlag = true;
        }

	    // Any value of the insert argument, even empty text, selects boundary mode.
	    if (insertText != null) {
            boundary = true;
        }
	   
        if (til == null) {
            til = "";
        }
        // Codes are matched case-insensitively; an empty TIL keeps the READ UNCOMMITTED value set
        // at declaration.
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
                               "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            return;
        }

        // Handle missing parameters.
        if (username.equals("") ||
            dbname.equals("")   ||
            hostname.equals("") ||
            service.equals("")  ||
            table == null ||
            field == null) {
            // Lists each absent or empty argument, e.g. no table and no field give "JInsertForRepl
            // - missing parameters: table field".
            String errorString = "JInsertForRepl - missing parameters:";
            if (username.equals("")) {
                errorString = errorString + " username";
            }
            if (dbname.equals("")) {
                errorString = errorString + " dbname";
            }
            if (hostname.equals("")) {
                errorString = errorString + " hostname";
            }
            if (service.equals("")) {
                errorString = errorString + " service";
            }
            if (table == null) {
                errorString = errorString + " table";
            }
            if (field == null) {
                errorString = errorString + " field";
            }
            System.out.println(errorString);
            logMessage(errorString);
            return;
        } 
        // A zero start length becomes 1, so the first growing-mode row carries one character.
        if (len == 0) {
            logMessage("String length not specified - assuming 20 bytes");
            len = 1;
        }
	   // A zero or omitted count becomes 100. A negative count is kept, and either loop then
	   // inserts nothing.
	   if (recinsert == 0) {
            logMessage("number of insert record not specified - assuming 100");
            recinsert = 100;
        }
	   // A zero increment becomes 1. A negative increment is kept, so later rows shrink, and once
	   // len reaches zero or below their text is empty.
	   if (lenincr == 0) {
            logMessage("length increment not specified - assuming 1");
            lenincr = 1;
        }
	   // With the startid default of 128 and the recinsert default of 100, the boundary loop
	   // inserts ids 128 through 227.
	   if (startid == 0) {
            logMessage("start id not specified -assumming 128");
            startid = 128;
        }

        // If we get this far, we can start doing some work. Report the 
        // parameters for this run.
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Primary table: " + table);
        logMessage("Primary search field: " + field);
        logMessage("Start length: " + len);
        logMessage("Increment length: " + lenincr);
	   logMessage("Number of record insert: " + recinsert);
        logMessage("Commit: " + commitFlag);
        
	 try {
            String            driver = 
				"com.ddtek.jdbc.openedge.OpenEdgeDriver";
                                     

            String            URL = "jdbc:datadirect:openedge://" + hostname + ":" +
                                    service + ";databaseName=" + dbname;

            // Loading the class lets the driver register with DriverManager. A missing class is
            // caught by the ClassNotFoundException handler below.
            Class.forName(driver);

            // First, connect.        
            phase = "creating connection";
            con   = DriverManager.getConnection(URL, username, password);
            con.setTransactionIsolation(isolationLevel);
            // With auto-commit off, every insert from either loop stays in one transaction until
            // the commit or rollback below.
            con.setAutoCommit(false);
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
                break;
            }       
            
            // Create a statement
            phase    = "creating statement";              
            st       = con.createStatement();
            
	    // len is never changed in this branch, so every boundary row has text of the starting
	    // length.
	    if (boundary) {   
            // Inserts recinsert rows with ids from startid up: startid 128 and recinsert 3 give
            // ids 128, 129 and 130.
            for (i = startid; i < startid + recinsert; i++) {
					
					// Build the statement.
					stmtText = "insert into " + table + " values ("+
										  i + ",'" + makeRandomString(len) + "')";
				
					// Execute it.
					phase="Execute the statement";
					st.executeUpdate(stmtText);
				
			}
	    }
        else {
            // Now the statement execution loop begins.
            for (i = 1; i <= recinsert; i++) {
					
		// Odd ids get 1 and even ids get 0, so consecutive rows alternate 1, 0, 1, and so on.
		if (i % 2 == 0) { bitflag = 0;}
		else { bitflag = 1;}
					
					// Build the statement.
					stmtText = "insert into  " + table + " values ("+
										  i +", " + bitflag + ", " + i + ",'" + makeRandomString(len) + "')";
				
					// Execute it.
					phase="Execute the statement";
					// The id appears twice, around the flag. For example, with startlen 1 and
					// lenincr 2, rows 1, 2 and 3 carry 1, 3 and 5 characters, and row 2 reads
					// insert into  t values (2, 0, 2,'x9Q').
					st.executeUpdate(stmtText);
					// The length grows only after a row is written, so row 1 always uses the
					// starting length.
					len = len + lenincr;
					
			}
            }
	        
            // Now finish our work, either committing or rolling back.
            if (commitFlag) {
                // One commit or rollback covers every row from either loop.
                phase = "Commit the work";
                con.commit();
            } else {
                phase = "Rollback the work";
                con.rollback();
            }
            
        } catch (SQLException ex) {
            // phase names the last step that began, e.g. "Execute the statement" if an insert
            // failed.
            System.out.println("Thread " + threadID + 
                               " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            logMessage("Total number records inserted:   " + Integer.toString(--i));
            
        } catch (java.lang.ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        } 
        
        // Close the statement and the connection.
        try{
            // Reached however the try above ended, so the release of the statement and connection
            // is always attempted; exceptions here are only reported.
            phase = "Close the statement";
            st.close();
            phase = "Close the connection";
            con.close();
        } catch (SQLException ex) {
            System.out.println("Thread " + threadID + 
                               " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
        // The thread's work ends here.
        return;
    } // run
} // JInsertForRepl
