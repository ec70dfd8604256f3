/*
 * Inserts 1000 rows of random text into a table from each of several worker threads, then lets
 * exactly one of them signal an outside crash step through a flag file and wait for it. Threads
 * coordinate through the static Rendezvous syncPoint: join at the start of run, rendezvous once
 * inserting is over, and leave before closing the connection. leave is also called on each early
 * return after validation fails. After the rendezvous, threads enter a block synchronized on the
 * shared syncCrash object. Only the first one in sets crashflag, writes flagfile, spins until the
 * file disappears and sleeps 60 seconds, while the others wait for the lock and then find the flag
 * already set.
 */
package jdbc.thread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/* This test case does the following:
   1) Insert preset # (1,000 here) of records in each table for crash
	2) Flags off the thread to begin Replication crash after all the thread
	finish inserting - task can be done only by one thread at time.
*/

public class JInsertForRecrash extends ThreadParent {

    /**
     * Shared by every instance, and read and set only while holding syncCrash. This guarantees
     * that only one thread starts the crash step.
     */
    static boolean    crashflag    = false;
    /**
     * Serves only as the monitor for the crash block. Because it is static, every instance locks
     * the same object.
     */
    static Integer    syncCrash    = new Integer(0);
    /**
     * Static meeting point shared by all threads of this class. run calls join, rendezvous and
     * leave on it.
     */
    static Rendezvous syncPoint    = new Rendezvous();
    private Random    randomGen    = new Random();

    /**
     * Builds a string of len characters, each picked uniformly from the 62 letters and digits
     * below; a len of 0 or less gives an empty string. No quote character can appear, so the
     * result fits inside a single-quoted SQL literal unchanged.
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
        String      lenText           = null;
        Connection  con               = null;
        ResultSet   rs                = null;
        Statement   st                = null;
        int         isolationLevel    = Connection.TRANSACTION_READ_UNCOMMITTED;
        int         len               = 0;
        final int   defaultLen        = 20;
        boolean     commitFlag        = false;
        String      stmtText          = "";
        String      phase             = "";
        String      parmTranslated    = "";
        int         i                 = 0;
        PrintWriter fHandle           = null;
        
		// Names the same relative path that the crash block writes and then polls. exists() checks
		// the file system on every call, so creating this object before the file is written is
		// enough for the later loop.
		File fexist	= new File("flagfile");
        
        // Synchronize all thread before the insert portion
        syncPoint.join();

        // Get connnection parameters
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname   = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service  = (String)argList.get("$service");
        table    = (String)argList.get("table");
        field    = (String)argList.get("field");
        lenText  = (String)argList.get("len");
        til      = (String)argList.get("TIL");
        commitText = (String)argList.get("commit");

        // Convert the numeric C attributes to integer
        try {
            // parmTranslated records which argument is being converted, so the handler below can
            // name it.
            parmTranslated = "len";
            if (lenText != null) {
                len = Integer.parseInt(lenText);
            } 
                } catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + 
                               " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            // Each early return after the join at the top of run calls leave on syncPoint, so that
            // join always has a matching leave.
            syncPoint.leave();                   
            return;
        }
        
        // Any value turns committing on, even empty text. Only an absent commit argument leaves it
        // off.
        if (commitText != null) {
            commitFlag = true;
        }

        if (til == null) {
            til = "";
        }
        // Case-insensitive codes; an empty TIL keeps the READ UNCOMMITTED default set when
        // isolationLevel was declared.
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
         	syncPoint.leave();
            return;
        }

        // Handle missing parameters.
        if (username.equals("") ||
            dbname.equals("")   ||
            hostname.equals("") ||
            service.equals("")  ||
            table == null ||
            field == null) {
            // Lists each absent or empty argument, e.g. an empty dbname and no field give
            // "JInsertForRecrash - missing parameters: dbname field".
            String errorString = "JInsertForRecrash - missing parameters:";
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
			syncPoint.leave();
            return;
        } 

        // An omitted or zero length becomes defaultLen, so each inserted value is 20 characters
        // long.
        if (len == 0) {
            logMessage("String length not specified - assuming " + 
                       defaultLen + " bytes");
            len = defaultLen;
        }

        // If we get this far, we can start doing some work. Report the 
        // parameters for this run.
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Primary table: " + table);
        logMessage("Primary search field: " + field);
        logMessage("String length: " + len);
        logMessage("Commit: " + commitFlag);
        try {
            String            driver = 
                                      "com.progress.sql.jdbc.JdbcProgressDriver";

            // For example, host h, service 5000 and database d give jdbc:jdbcprogress:T:h:5000:d.
            String            URL = "jdbc:jdbcprogress:T:" + hostname + ":" +
                                    service + ":" + dbname;

            // Loading the class lets the driver register with DriverManager. A missing class is
            // caught by the ClassNotFoundException handler below.
            Class.forName(driver);

            // First, connect.        
            phase = "creating connection";
            con   = DriverManager.getConnection(URL, username, password);
            con.setTransactionIsolation(isolationLevel);
            // With auto-commit off, the 1000 inserts stay pending until the commit further down.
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
                
            // Now the statement execution loop begins.
            for (i = 1; i <= 1000; i++) {
					
				// Build the statement.
				stmtText = "insert into  " + table + " values ("+
									  i + ",'" + makeRandomString(len) + "')";
				// Execute it.
				phase="Execute the statement";
				// Ids run from 1 to 1000 in every thread. For example, with len 5 one statement
				// reads insert into  t values (1,'aB3xZ').
				st.executeUpdate(stmtText);
							
			}
						
			
            // When the commit argument is absent, this method issues neither commit nor rollback.
            // The inserts are still uncommitted when the connection is closed.
            if (commitFlag) {
                phase = "Commit the inserts";
                con.commit();
            }
        } catch (SQLException ex) {
            System.out.println("Thread " + threadID + 
                               " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
			// i is the loop counter, so a failure while inserting row 5 logs 4, the number of
			// statements that ran before it.
			logMessage("Total number records inserted:   " + Integer.toString(--i));
            
        } catch (java.lang.ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        } 
	
	    // Reached after the insert try however it ended, so a thread whose inserts failed still
	    // reaches the rendezvous call below.
	    logMessage("Thread " + threadID + 
             " finishes inserting, wait here for other thread");

	    //Create a Rendezvous to wait for all thread finish inserting
	    syncPoint.rendezvous();

        // Use the first thread to come here to crash the replication 	   
		synchronized (syncCrash) {
			// While the first thread is inside this block, the others wait on syncCrash's monitor.
			// None of them reaches the close step until flagfile is gone and the 60-second pause
			// has ended.
			logMessage("Thread " + threadID + " enters synchronized");
   			 if (!crashflag) {
        			crashflag = true;
         		logMessage("Thread " + threadID + " Flag a file for crash mechanism to start");
			
				   	try {
                 // Creates flagfile in the working directory, or truncates it if it exists. A
                 // failure here ends the whole JVM with status 1.
                 FileOutputStream f = new 
                     FileOutputStream("flagfile");
                  fHandle = new PrintWriter(f);
                 } catch (java.io.FileNotFoundException fi) {
                     System.err.println("Unexpected out file create error: " + 
                        fi.getMessage());
								System.exit(1);
						} catch (java.io.IOException e) {
                     System.err.println("Unexpected I/O exception: " + 
                        e.getMessage());
                     System.exit(1);
                 }
                 // The text is flushed and the file closed before polling starts, so the outside
                 // process sees a complete file.
                 fHandle.println("All finish");             
                 fHandle.flush();
                 fHandle.close();				   
			
		   		// The loop below checks existence over and over with no pause, holding the
		   		// syncCrash lock the whole time.
		   		logMessage("Thread " + threadID + " waits here until crash finish- and flagfile is removed by the script");
			
					// Spin until the flagfile is remove - signal the script finished crashing (inserting mechanism)
					while (fexist.exists() == true) {}
			   		
					// Only the flagfile's removal, done outside this program, ends the loop above.
					logMessage("Thread " + threadID + " crash finished, let other threads continue running");
			
				  try {
						// Sleeps 60 000 ms while still holding the lock. An interrupt only cuts
						// the pause short and is logged.
						Thread.sleep(60000, 0);
				  } catch(InterruptedException x) {
						logMessage("Thread " + threadID + 
						" Error: interrupted while sleeping");
				  }
			
     		}
		}
		// Logged by every thread, whether or not it ran the crash step.
		logMessage("Thread " + threadID + " gets out of synchronized");
		  
        // Close the statement and the connection.
        try{
        	// leave runs before closing, so it is reached even if closing the statement or
        	// connection throws.
        	syncPoint.leave();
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
} // JInsertForRecrash
