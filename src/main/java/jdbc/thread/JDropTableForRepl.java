/*
 * Drops a numbered series of tables over one JDBC connection, running as a worker thread that
 * reads its settings from the inherited argList map. run checks the arguments and maps the TIL
 * code to a JDBC isolation level. It then connects with auto-commit off and issues one DROP TABLE
 * for each number from 1 to ntables. The work ends in one commit or rollback for the whole series.
 * Failures are reported to standard output and through logMessage, and a separate try at the end
 * closes the statement and connection.
 */
package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Worker body. All work happens in run, which relies on threadID, argList and logMessage inherited
 * from ThreadParent.
 */
public class JDropTableForRepl extends ThreadParent {

    private Random  randomGen = new Random();

    /**
     * Returns without connecting in three cases: ntables is not a number, the TIL code is unknown,
     * or a required argument is empty or absent. After that point every failure is only logged,
     * and the close step at the end still runs.
     */
    public void run() {
        String      username        = null;
        String      password        = null;
        String      hostname        = null;
        String      service         = null;
        String      dbname          = null;
        String      table           = null;
        String      til             = null;
        String      commitText      = null;
        String      ntablesText     = null;
        Connection  con             = null;
        ResultSet   rs              = null;
        Statement   st              = null;
        // Stays in effect when TIL is absent or empty, because the parsing below overwrites it
        // only for a recognized code.
        int         isolationLevel  = Connection.TRANSACTION_READ_UNCOMMITTED;
        int         ntables         = 0;
        boolean     commitFlag      = false;
        String      stmtText        = "";
        String      droptable        = "";
        String      phase           = "";
        String      parmTranslated  = "";
        int         i               = 0;
        
		
		// Get connnection parameters
        username    = (String)argList.get("$username");
        password    = (String)argList.get("$password");
        dbname      = (String)argList.get("$dbname");
        hostname    = (String)argList.get("$host");
        service     = (String)argList.get("$service");
        table       = (String)argList.get("table");
        ntablesText = (String)argList.get("ntables");
        til         = (String)argList.get("TIL");
        commitText  = (String)argList.get("commit");

        // Convert the numeric C attributes to integer
        try {
            // parmTranslated names the argument being parsed, so the catch below can say which one
            // failed.
            parmTranslated = "ntables";
            if (ntablesText != null) {
                // An absent ntables leaves 0 here, and 0 is replaced by the default further down.
                ntables = Integer.parseInt(ntablesText);
            } 
            
        } catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + 
                               " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }
        
        // Any value turns committing on, even empty text or "false". The work is rolled back only
        // when the commit argument is absent.
        if (commitText != null) {
            commitFlag = true;
        }

        // A missing or empty TIL selects the default.
        if (til == null) {
            til = "";
        }
        // Codes are compared case-insensitively, so rc and RC both select READ COMMITTED. Only the
        // exact empty string takes the default branch.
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
            table == null ) {
            // Username, dbname, host and service are tested for empty text, while table is tested
            // only for absence. Every missing name is appended, e.g. an empty host and no table
            // yield "JDropTableForRepl - missing parameters: hostname table".
            String errorString = "JDropTableForRepl - missing parameters:";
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
            System.out.println(errorString);
            logMessage(errorString);
            return;
        } 
	   // A count of zero, whether omitted or given as 0, becomes 4. A negative count is kept, and
	   // the drop loop then runs zero times before the commit or rollback.
	   if (ntables == 0) {
            logMessage("number of tables dropped not specified - assuming 20 bytes");
            ntables = 4;
       }

        // If we get this far, we can start doing some work. Report the 
        // parameters for this run.
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Primary table: " + table);
        logMessage("number of table dropped: " + ntables);
        logMessage("Commit: " + commitFlag);
        try {
            String driver = "com.progress.sql.jdbc.JdbcProgressDriver";

            // Joins host, service and database with colons, e.g. host h, service 5000 and database
            // d give jdbc:jdbcprogress:T:h:5000:d.
            String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;

            // Loading the class lets the driver register with DriverManager so getConnection can
            // resolve the URL. If the class is missing, control goes to the ClassNotFoundException
            // handler.
            Class.forName(driver);
            
            // First, connect.        
            phase = "creating connection";
            con = DriverManager.getConnection(URL, username, password);
            // The isolation level is set first and auto-commit is then turned off, so every drop
            // below joins one transaction that is ended after the loop.
            con.setTransactionIsolation(isolationLevel);
            con.setAutoCommit(false);
            // The level is read back from the connection rather than logging the requested one, so
            // the log shows what the connection reports.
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
                phase = "creating statement";            
                st = con.createStatement();
                
                // Now the statement execution loop begins.
				for (i = 1; i <= ntables; i++) {
					
					// Build the statement.
					droptable = table + Integer.toString(i);
					// Table names are the prefix plus the counter. For example, table emp with
					// ntables 3 runs drop table emp1, drop table emp2, drop table emp3, in that
					// order.
					stmtText = "drop table " + droptable;
					logMessage(stmtText);
				
					// Execute it.
					phase="Execute the statement";
					st.executeUpdate(stmtText);
				
				}
				
				
                // Now finish our work, either committing or rolling back.
                if (commitFlag) {
                    // One commit or rollback covers all the drops issued in the loop above.
                    phase = "Commit the work";
                    con.commit();
                } else {
                    phase = "Rollback the work";
                    con.rollback();
                }
            
        } catch (SQLException ex) {
            // phase holds the last step that began, e.g. "creating connection" if getConnection
            // threw, so the output pinpoints where the run stopped.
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
            // Reached after the try above whichever way it ended, so the release of the statement
            // and connection is always attempted. Any exception raised while closing is only
            // reported.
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
        // The thread's work ends here; nothing is returned to the caller.
        return;
    } // run
} // JDropTableForRepl
