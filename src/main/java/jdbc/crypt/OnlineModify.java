/*
 * Runs one worker thread of a concurrent insert, update or delete workload over JDBC, chosen by
 * the task argument. run() reads its settings from argList and joins the shared rendezvous points
 * for its task. It then checks the settings, waits 60 seconds, opens an auto-commit connection and
 * walks record ids from begin to end. The insert thread calls syncPoint1 and syncPoint2 at fixed
 * fractions of the range, while update and delete threads call one of them before their first row,
 * which ties their start to insert progress. Loops stop once a file named endflagfile exists.
 */
package jdbc.crypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class OnlineModify extends ThreadParent {
    /**
     * Static, so all OnlineModify threads share them. Insert threads join both points, update
     * threads only syncPoint1, and every other task only syncPoint2. The isolation-error,
     * missing-parameter and normal exit paths of run() leave exactly the points that were joined.
     */
    static Rendezvous syncPoint1 = new Rendezvous();
    static Rendezvous syncPoint2 = new Rendezvous();
    
    /**
     * Set by the first delete thread that reaches record begin+100, while it holds the
     * onlineutilSync lock. As a result, flagfile is written at most once while the class is
     * loaded. Nothing resets it.
     */
    static boolean onlineutilflag = false;
    static Integer onlineutilSync = new Integer(0);
    
    /**
     * Each thread gets its own unseeded generator, which feeds makeRandomString, so the strings
     * differ from run to run.
     */
    private Random randomGen = new Random();
    
    /**
     * Prints each row on one line, with columns in order and a space after each. If the first
     * next() finds no row, it prints a notice instead. SQL errors are logged rather than thrown,
     * and rs is closed only when no exception occurs.
     */
    private synchronized void printResult(ResultSet rs) throws Exception
	{
		try
		{
			if ( ! rs.next() )
				System.out.println("The resultSet is empty");
			else
			{
				ResultSetMetaData rsmd = rs.getMetaData();
				int i, columnTotal = rsmd.getColumnCount();
				// A do-while is needed because the next() call in the if has already moved onto
				// the first row; a plain while would skip it.
				do
				{
					for (i = 1; i<=columnTotal; i++)
						System.out.print( rs.getString(i)+ " "); 
					System.out.println();
				} while (rs.next()); 
			}
			rs.close();
		}
			
		catch(SQLException ex){
			logMessage("SQLState: " + ex.getSQLState() ); 
			logMessage("Message:  " + ex.getMessage() );
			logMessage("Error Code:   " + ex.getErrorCode() );
		}
		catch (Exception e) {
		    //	Received all other exceptions
		    System.out.println("Unexpected exception received");
		    logMessage("Unexpected exception received");
		    e.printStackTrace();
		}
	}
    
    // Create a random string of letters and digits
    private String makeRandomString(int len)
    {
        int stridx;
        String returnVal = "";
        
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
        // Each pass picks one of the 62 characters with equal chance. For example, len 20 yields
        // 20 characters mixing both letter cases and digits. A len of 0 or less skips the loop and
        // returns an empty string.
        for (int i=0; i<len; i++) {
            stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }
        return returnVal;
    }
    
    /**
     * Writes one line to flagfile in the working directory, replacing any earlier copy, and exits
     * the JVM with status 1 if the file cannot be opened. Because f and fHandle are reassigned
     * locally, the caller's variables stay null. Closing the PrintWriter also closes the stream.
     * The method's lock is on this instance only; the caller's onlineutilSync lock is what orders
     * the threads.
     */
    private synchronized void createflagfile(FileOutputStream f, PrintWriter fHandle)
    {
	try 
	{
	    f = new FileOutputStream("flagfile");
	    fHandle = new PrintWriter(f);
	} 
	catch (FileNotFoundException fi) 
	{
	    System.err.println("Unexpected out file create error: " + fi.getMessage() );
	    System.exit(1);
	} 
	catch (IOException e) {
	    System.err.println("Unexpected I/O exception: " + e.getMessage());
	    System.exit(1);
	}
	
	fHandle.println("Be able to start online utility now");
	fHandle.flush();
	fHandle.close();
    }
    
    public void run()
	{
	    String username = null;
	    String password = null;
	    String hostname = null;
	    String service = null;
	    String dbname = null;
	    String driverClass = null;
	    String url = null;
	    String til = null;
	    String task = "";
	    String table = "";
	    String fragcol = "";
	    String col = "";
	    String coltype = "";
	    String lenText = null;
	    String dividentText = null;
	    String beginText = null;
	    String endText = null;
       
	    Connection con = null;
	    ResultSet rs = null;
	    PreparedStatement pst = null;
	    // Stays READ_UNCOMMITTED when TIL is absent or empty.
	    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	    String insertText = "";
	    String updateText = "";
	    String deleteText = "";
	    String phase = "";
	    String parmTranslated = "";
	    int i;
	    
	    PrintWriter fHandle = null;
	    FileOutputStream f = null;
	    
	    // Checked before each row in all three loops. Creating endflagfile in the working
	    // directory stops every running loop before its next row.
	    File fexist = new File("endflagfile");
	    
            int len = 0;
            int divident = 0;
            int defaultLen = 20;
            
            int begin = 0;
            int end = 0;

            // Get the command line parms
            username = (String) argList.get("$username");
            password = (String) argList.get("$password");
            dbname   = (String) argList.get("$dbname");
            hostname = (String) argList.get("$host");
            service  = (String) argList.get("$service");
            driverClass = (String) argList.get("driver");
            url = (String) argList.get("url");
            til = (String) argList.get("TIL");
            task = (String) argList.get("task");
            table = (String) argList.get("table");
            fragcol = (String) argList.get("fragcol");
            col = (String) argList.get("col");
            coltype = (String) argList.get("coltype");
            lenText = (String) argList.get("len");
            dividentText = (String) argList.get("divident");
            beginText = (String) argList.get("begin");
            endText = (String) argList.get("end");
	    
	    // The join comes before validation so that the error paths below can leave the same
	    // points. A null task fails here with NullPointerException.
	    if ( task.equalsIgnoreCase(("insert")) ) {
		logMessage("join syncPoint1");
		syncPoint1.join();
		logMessage("join syncPoint2");
		syncPoint2.join();
	    } else {
		if ( task.equalsIgnoreCase(("update")) ) {
		    logMessage("join syncPoint1");
		    syncPoint1.join();
		} else {
		    logMessage("join syncPoint2");
		    syncPoint2.join();
		}
	    }
 
	    try {
	        // parmTranslated names the field being parsed so the message can say which one failed.
	        // A value that was not supplied stays 0, which later means "use the default" for len
	        // and divident but "missing" for begin and end.
	        parmTranslated = "len";
	        if ( lenText != null )
	            len = Integer.parseInt(lenText);
                
                parmTranslated = "divident";
                if ( dividentText != null )
                    divident= Integer.parseInt(dividentText);
                
                parmTranslated = "begin";
                if ( beginText != null )
                    begin= Integer.parseInt(beginText);
                
                parmTranslated = "end";
                if ( endText != null )
                    end= Integer.parseInt(endText);
            }
            catch (NumberFormatException e) {
	        System.out.println("Thread " + threadID + " unable to translate " +
                    parmTranslated + " value");
                logMessage("Unable to translate " + parmTranslated + " value");
                return;        
            }
	    
	    // Mapping null to an empty string keeps the comparisons below safe from null. The codes
	    // RU, RC, RR and S are matched in any letter case.
	    if ( til == null )
	        til = "";
	    if ( til.equalsIgnoreCase("RU") )
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        else if ( til.equalsIgnoreCase("RC") )
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        else if ( til.equalsIgnoreCase("RR") )
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        else if ( til.equalsIgnoreCase("S") )
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        else if ( til.equals("") ) {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
	    }
	    else {
            // An unknown code leaves the points joined for this task and returns before any
            // connection is made.
            System.out.println("Thread " + threadID + 
                    "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            if ( task.equalsIgnoreCase(("insert")) ) {
		syncPoint1.leave();
		syncPoint2.leave();
	    } else {
		if ( task.equalsIgnoreCase(("update")) )
		    syncPoint1.leave();
		else
		    syncPoint2.leave();
	    }
	    return;
        }
	    
	    // begin and end of 0 count as missing, so a range that starts or ends at 0 cannot be run.
	    // A null username, dbname, host, service, table or task throws NullPointerException
	    // here or earlier instead of being reported.
	    if ( username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") || table.equals("") || task.equals("") || begin == 0 || end == 0 || driverClass == null || url == null) {
		String errorString = "OnlineModify - missing parameters:";
                if ( username.equals("") ) errorString += " username";
                if ( dbname.equals("") ) errorString += " dbname";
                if ( hostname.equals("") ) errorString += " hostname";
                if ( service.equals("") ) errorString += " service";
                if ( task.equals("") ) errorString += " task";
                if ( table.equals("") ) errorString += " table";
                if ( driverClass == null ) errorString += " driver";
                if ( url == null ) errorString += " url";
                if ( begin == 0 ) errorString += " begin";
                if ( end == 0 ) errorString += " end";
		System.out.println(errorString);
                logMessage(errorString);
                if ( task.equalsIgnoreCase(("insert")) ) {
		    syncPoint1.leave();
		    syncPoint2.leave();
		} else {
		    if ( task.equalsIgnoreCase(("update")) )
			syncPoint1.leave();
		    else
			syncPoint2.leave();
		}
                return;
	    }
            else {
		// Defaults applied here: a len of 0 becomes 20 characters per random string, and a
		// divident of 0 becomes 5 parts.
		if ( len == 0 ) {
		    logMessage("String length not specified - assuming 20 bytes");
		    len = defaultLen;
		}
		if ( divident == 0 ) {
                    logMessage("Divident not specified - assuming 5");
		    divident = 5;
                }
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("task: " + task);
		logMessage("table: " + table);
		logMessage("fragcol: " + fragcol);
		logMessage("col: " + col);
		logMessage("coltype: " + coltype);
                // The raw text is logged, so a defaulted len or divident shows as null here.
                logMessage("len: " + lenText);
		logMessage("divident: " + dividentText);

		
		try {
		    // An interrupt is only logged, and the thread goes on without waiting the full 60
		    // seconds.
		    logMessage("Sleep 60 seconds to make sure all threads are joined");
		    Thread.sleep(60000,0);
		} catch (InterruptedException x) {
		    logMessage(" Error: interrupted while sleeping");
		}
		
		try   // Establish a connection using the configured JDBC driver
		{		
                    // Loading the class by name lets a driver that registers itself in a static
                    // initializer become visible to DriverManager before getConnection.
                    Class.forName(driverClass);           
		    phase = "creating connection";
                    con = DriverManager.getConnection (url, username, password);
		    logMessage("Got connection");
		    con.setTransactionIsolation(isolationLevel);
                    // With auto-commit on, each executeUpdate commits on its own. A row that fails
                    // does not undo rows written before it.
                    con.setAutoCommit(true);
		    
		    // Reads back the level the connection actually reports, which can differ from the one
		    // requested if the driver substitutes another.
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
                            break;
		    }

		    
		    // Table and column names are pasted into the SQL text as given. The insert fills eight
		    // columns in table order: seven placeholders plus a server-side SYSTIMESTAMP() in the
		    // fifth position. Update and delete address rows by idrec.
		    insertText = "insert into " + table + " values(?,?,?,?,SYSTIMESTAMP(),?,?,?)";
		    updateText = "update " + table + " set " + col + " = ?, " + fragcol + " = ? where idrec = ?";
		    deleteText = "delete from " + table + " where idrec = ?";
		    
		    if ( task.equalsIgnoreCase(("insert")) ) {
                // Set rendezvous every 1/divident of total number of records
			int stop1 = (end - begin + 1)/divident;
			logMessage("Insert rendezvous at " + Integer.toString(stop1));
			int stop2 = 2 * stop1;
			logMessage("Insert rendezvous at " + Integer.toString(stop2));
			
			// Column 4 gets this base plus i, so i = 3 stores 15.56.
			BigDecimal n = new BigDecimal("12.56");
			
			phase = "creating insert statement";
			pst = con.prepareStatement(insertText);
		    
			for (i = begin; (i<=end) && (!fexist.exists()); i++) {
			    // The rendezvous calls sit inside the loop, before that row's insert. If
			    // endflagfile appears earlier, or the loop breaks on an error, these calls are not
			    // reached.
			    if (i == (stop1 + begin)){
					logMessage("Insert " + Integer.toString(i) +" records");
					syncPoint1.rendezvous();
			    }
			    if (i == (stop2 + begin)){
					logMessage("Insert " + Integer.toString(i) +" records");
					syncPoint2.rendezvous();
			    }
			
			    try{
				Integer iobject = new Integer(i);
				// Parameters 1 and 2 both take the record id; parameter 6 takes the same id as a
				// double. Parameters 3 and 7 get fresh random strings of length len.
				pst.setInt(1, i);
				pst.setInt(2, i);
				pst.setString(3, makeRandomString(len));
				pst.setBigDecimal(4, n.add(new BigDecimal(Integer.toString(i))));
				pst.setBoolean(5, true);
				pst.setDouble(6, iobject.doubleValue());
				pst.setString(7, makeRandomString(len));
				pst.executeUpdate();
			    }
			    catch (SQLException ex) {
				logMessage("Got error: " + ex.getErrorCode() + " at i = " + Integer.toString(i));
				// A row failing with error code -210015 is skipped, and the loop goes on with the
				// next id. Any other SQL error, or any non-SQL exception, is logged and ends the
				// loop.
				if ( ex.getErrorCode() == -210015 ) continue;
				System.out.println (
				    "Thread " + threadID + " failed while " + phase +
				    " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState() ); 
				logMessage("Message:  " + ex.getMessage() );
				logMessage("Error Code:   " + ex.getErrorCode() );
				break;
			    } catch (Exception e) {
				//	Received all other exceptions
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
				break;
			    }
			}	
		    }
		    else { // Task is update or delete
			if ( task.equalsIgnoreCase(("update")) ) {

				logMessage("Wait here until insert some records");
				// The update thread calls syncPoint1 before preparing its statement, which pairs
				// it with the insert thread's first rendezvous.
				syncPoint1.rendezvous();
				logMessage("Start update");
				
				phase = "creating update statement";
				pst = con.prepareStatement(updateText);
			    
				for (i = begin; (i<=end) && (!fexist.exists()); i++) {
				    try {
					// For integer coltype, col gets i + 100000000, so i = 5 stores 100000005. For
					// character coltype, col gets a 20-character random string regardless of len.
					// In both cases fragcol gets a random string of length len.
					if(coltype.equalsIgnoreCase("integer")) {
					    pst.setInt(1, i + 100000000);
					    pst.setString(2, makeRandomString(len));
					}
					else if(coltype.equalsIgnoreCase("character")) {
					    pst.setString(1, makeRandomString(20));
					    pst.setString(2, makeRandomString(len));
					}
					pst.setInt(3, i);
					pst.executeUpdate();
				    }
				    catch (SQLException ex) {
					logMessage("Got error: " + ex.getErrorCode() + " at i = " + Integer.toString(i));
					// Same skip-or-stop rule as the insert loop.
					if ( ex.getErrorCode() == -210015 ) continue;
					System.out.println (
					    "Thread " + threadID + " failed while " + phase +
					    " - message: " + ex.getMessage());
					logMessage("SQL Exception received while " + phase);
					logMessage("SQLState: " + ex.getSQLState() ); 
					logMessage("Message:  " + ex.getMessage() );
					logMessage("Error Code:   " + ex.getErrorCode() );
					break;
				    } catch (Exception e) {
					//	Received all other exceptions
					System.out.println("Unexpected exception received");
					logMessage("Unexpected exception received");
					e.printStackTrace();
					break;
				    }
				}
		    	}
		    	else { // Task is delete
				logMessage("Wait here until insert some records");
				// The delete thread calls syncPoint2 before preparing its statement, pairing it
				// with the insert thread's second rendezvous.
				syncPoint2.rendezvous();
				logMessage("Start delete");
				phase = "creating delete statement";
				pst = con.prepareStatement(deleteText);
			
				for (i = begin; (i<=end) && (!fexist.exists()); i++) {
					// With begin 1 this fires at i = 101, after 100 deletes were attempted. The
					// flag is tested and set inside a lock on the static onlineutilSync object,
					// which all threads share. Only the first thread to arrive writes flagfile.
					if(i == (begin + 100)) {
						synchronized(onlineutilSync) {
							logMessage("enters synchronized");
							if(onlineutilflag != true) {
								onlineutilflag = true;
								createflagfile(f, fHandle);
								logMessage("flag to run online utility");
							}
							logMessage("leave synchronized");
						}
					}

				    try {
					pst.setInt(1, i);
					pst.executeUpdate();
				    }
				    catch (SQLException ex) {
					logMessage("Got error: " + ex.getErrorCode() + " at i = " + Integer.toString(i));
					if ( ex.getErrorCode() == -210015 ) continue;
					System.out.println (
					    "Thread " + threadID + " failed while " + phase +
					    " - message: " + ex.getMessage());
					logMessage("SQL Exception received while " + phase);
					logMessage("SQLState: " + ex.getSQLState() ); 
					logMessage("Message:  " + ex.getMessage() );
					logMessage("Error Code:   " + ex.getErrorCode() );
					break;
				    } catch (Exception e) {
					//	Received all other exceptions
					System.out.println("Unexpected exception received");
					logMessage("Unexpected exception received");
					e.printStackTrace();
					break;
				    }
				}
			}
		    }
		    
		}
		catch (SQLException ex) {
		    // Catches failures from connecting, setting isolation or preparing a statement. phase
		    // names the step that was running when the error occurred.
		    System.out.println (
			"Thread " + threadID + " failed while " + phase +
			" - message: " + ex.getMessage());
		    logMessage("SQL Exception received while " + phase);
		    logMessage("SQLState: " + ex.getSQLState() ); 
		    logMessage("Message:  " + ex.getMessage() );
		    logMessage("Error Code:   " + ex.getErrorCode() );
		}
		catch (ClassNotFoundException fex) {
		    //	JDBC driver class failed to load
		    System.out.println("Unable to instantiate JDBC driver");
		    logMessage("Unable to instantiate JDBC driver");
		}
		catch (Exception e) {
		    //	Received all other exceptions
		    System.out.println("Unexpected exception received");
		    logMessage("Unexpected exception received");
		    e.printStackTrace();		    
		}
		
		try {
		    // Runs whether the work loop finished, broke on an error or was stopped by
		    // endflagfile. phase is updated so an error names which close failed.
		    phase = "Close the prepare statement";
		    pst.close();
		    phase = "Close the connection";
		    con.close();
		} catch (SQLException ex) {
		    System.out.println (
			"Thread " + threadID + " failed while " + phase +
			" - message: " + ex.getMessage());
		    logMessage("SQL Exception received while " + phase);
		    logMessage("SQLState: " + ex.getSQLState() ); 
		    logMessage("Message:  " + ex.getMessage() );
		    logMessage("Error Code:   " + ex.getErrorCode() );

		} catch (Exception e) {
		    //	Received all other exceptions
		    System.out.println("Unexpected exception received");
		    logMessage("Unexpected exception received");
		    e.printStackTrace();
		}
		// Leaves the same points that were joined at the top of run(), so the insert thread leaves
		// both.
		if ( task.equalsIgnoreCase(("insert")) ) {
		    syncPoint1.leave();
		    syncPoint2.leave();
		} else {
		    if ( task.equalsIgnoreCase(("update")) )
			syncPoint1.leave();
		    else
			syncPoint2.leave();
		}
            }
	}

}
