/*
 * Runs one worker thread of a multi-thread JDBC test that holds a read open inside a transaction
 * until a file disappears. All workers of this class share one Rendezvous and one lock. After
 * connecting, they meet, the first worker through the lock writes a file named flagfile, and they
 * meet again. Each worker then waits 30 seconds and runs its query. The worker whose ID is 1 reads
 * the mode and active columns of the named index from PUB."_Index" and prints them; the others
 * read the whole target table. Each worker then spins until flagfile no longer exists, commits or
 * rolls back, reruns the query and closes its connection.
 */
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

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class OnlineIdxCase1 extends ThreadParent
	{
		// sync point for threads
		static Rendezvous syncPoint = new Rendezvous();
		// record the idx online indication
		static boolean idxactivateflag = false;
		/**
		 * Lock object shared by all instances of this class. Together with idxactivateflag it lets
		 * only the first worker that takes the lock create flagfile.
		 */
		static Integer idxactivateSync = new Integer(0);

		/**
		 * Per-instance generator, used only by makeRandomString.
		 */
		private Random randomGen = new Random();

		// print out the result set
		private synchronized void printResult(ResultSet rs)
			throws Exception
		{

			try {

				// The first next() both tests for emptiness and moves onto row one, so the
				// do-while prints that row before advancing. For example, two rows of three
				// columns print two lines of three space-separated values.
				if( ! rs.next() ) {
					System.out.println("The resultSet is empty");
				} else {

					ResultSetMetaData rsmd = rs.getMetaData();
					int columnTotal = rsmd.getColumnCount();

					do {

						for( int i = 1; i <= columnTotal; i++ ) {
							System.out.print(rs.getString(i) +  " " );
						}
						System.out.println();

					} while( rs.next() );
				}

				// The result set is closed only on the normal path. SQL errors are logged here
				// rather than passed to the caller.
				rs.close();
			} catch(SQLException ex) {
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());

			} catch(Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
		}

		/**
		 * Builds a string of len characters, each picked from the 62 letters and digits; a len of
		 * 0 returns an empty string.
		 */
		private String makeRandomString(int len) {

			String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			String returnVal = "";

			for( int i = 0; i < len; i++ ) {
				int stridx = randomGen.nextInt(randomChars.length());
				returnVal += randomChars.charAt(stridx);
			}

			return ( returnVal );
		}

		@Override
		public void run()
		{
		
			String username = null;
			String password = null;
			String hostname = null;
			String service	= null;
			String dbname = null;
			String driverClass = null;
			String URL = null;
			String til = null;
			String commitText = null;
			String table = "";
			String idxname = "";

			Connection con = null;
			ResultSet rs = null;
			PreparedStatement pst = null;
			int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
			boolean commitFlag = false;	
			String stmtText = "";
			String phase = "";
			String parmTranslated = "";
			
			// file handle for the signal file
			PrintWriter fHandle = null;
			// Names the same relative file that the first worker creates; its existence is polled
			// later to decide when to end the transaction.
			File fexist = new File("flagfile");
			
			// When run() starts, all threads should start
			// within a short period of time of one another.
			syncPoint.join();

			// All settings come from the inherited argList map. Keys with a leading $ hold the
			// connection details.
			username = (String) argList.get("$username");
			password = (String) argList.get("$password");
			dbname	= (String) argList.get("$dbname");
			hostname = (String) argList.get("$host");
			service = (String) argList.get("$service");
			driverClass = (String) argList.get("driver");
			URL = (String) argList.get("url");
			til = (String) argList.get("TIL");
			commitText = (String) argList.get("commit");
			table = (String) argList.get("table");
			idxname = (String) argList.get("idxname");
				
			// determine whether thread will commit or rollback
			if( commitText != null ) {
				// Any value for the commit key, even an empty one, selects commit; only its
				// absence selects rollback.
				commitFlag = true;
			}

			// determine isolation level to set
			if( til == null ) {
				til = "";
			}
			// Matching ignores case, so "rc" also selects READ COMMITTED. An absent or empty TIL
			// keeps the READ UNCOMMITTED default set at declaration.
			if( til.equalsIgnoreCase("RU") ) {
				isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
			} else if( til.equalsIgnoreCase("RC") ) {
				isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
			} else if ( til.equalsIgnoreCase("RR") ) {
				isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
			} else if ( til.equalsIgnoreCase("S") ) {
				isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
			} else {
				if( ! til.equals("") ) {
					System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
					logMessage("Invalid transaction isolation level specified: " + til);
					// Leaves the rendezvous before returning, as every exit from run does after
					// join().
					syncPoint.leave();
					return;
				} else {
					System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
					logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");

				}
			}

			// A missing table or idxname is reported like an empty one. A null password is
			// passed through unchanged.
			if( table == null ) table = "";
			if( idxname == null ) idxname = "";
			if( username.equals("")	||
				dbname.equals("")	||
				hostname.equals("")	||
				service.equals("")	||
				(table.equals("")) 	||
				(idxname.equals(""))||
				driverClass == null	||
				URL == null)		{

				// Every missing item is added to one message. For example, no table and no url
				// gives "OnlineIdxCase1 - missing parameters: table url".
				String errorString = "OnlineIdxCase1 - missing parameters:";

				if( username.equals("") 	) errorString += " username";
				if( dbname.equals("")	) errorString += " dbname";
				if( hostname.equals("") ) errorString += " hostname";
				if( service.equals("")	) errorString += " service";
				if( table.equals("")	) errorString += " table";
				if( idxname.equals("")	) errorString += " idxname";
				if( driverClass == null ) errorString += " driver";
				if( URL == null )	errorString += " url";

				System.out.println(errorString);
				logMessage(errorString);
				syncPoint.leave();
				return;
			}
								
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + URL );
			logMessage("Commit: " + commitFlag ); 
			logMessage("table: " + table );
			logMessage("idxname: " + idxname );

			try {

				// Load the driver
				Class.forName(driverClass);

				// Create the connection
				phase = "creating connection";
				con = DriverManager.getConnection(URL,username,password);
				logMessage("Got connection");
				con.setTransactionIsolation(isolationLevel);
				// With auto-commit off, the query below stays in one transaction until the
				// explicit commit or rollback.
				con.setAutoCommit(false);
				// Reads the level back, so the log shows the level actually in force rather than
				// the one requested.
				int currentTIL = con.getTransactionIsolation();
					switch( currentTIL ) {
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

				
				// make the statement work ...
				if( Integer.parseInt(threadID.trim()) == 1) {
					// Thread 1 reads the catalog row for idxname, bound later as the only
					// parameter. Every other thread reads the whole target table, whose name is
					// concatenated into the SQL text.
					stmtText = "select \"_Index-Name\", \"_Mode\", \"_Active\" from PUB.\"_Index\"" +
							" where \"_Index-Name\" = ?";
				}
				
				else {
					stmtText = "select * from "+table;
				}				
				
				logMessage ( stmtText );
									
				// Make sure each thread runs at roughly the same time.
				syncPoint.rendezvous();

				// Create the proper synchronized string for opering idx online activation
				synchronized( idxactivateSync ) {
					logMessage("Thread " + threadID + " enters synchronized");
					// The first worker to get the lock sets the flag and writes flagfile; later
					// workers see the flag set and pass straight through. A failure to create the
					// file ends the whole process.
					if ( ! idxactivateflag ) {
						idxactivateflag = true;
						logMessage("Thread "+ threadID +" Flag a file for idx online activate run");
						try {
							FileOutputStream f = new FileOutputStream("flagfile");
							fHandle = new PrintWriter(f);
						}
						catch (FileNotFoundException fi)
						{
							System.err.println("Unexpected out file create error: " +
							fi.getMessage());
							System.exit(1);
						}
						catch (IOException e)
						{
							System.err.println("Unexpected I/O exception: " +
							e.getMessage());
							System.exit(1);
						}
						// The file is written and closed while the lock is still held, so its
						// content is complete before any worker reaches the next rendezvous.
						fHandle.println("All finish");
						fHandle.flush();	
						fHandle.close();	
					}
					logMessage("Thread " + threadID + " leaves synchronized");
				}

				// Make sure each thread runs at roughly the same time.
				syncPoint.rendezvous();

				// Wait 30 seconds for the idx online run
				try{
					// Every worker waits 30 seconds after the file appears before opening its
					// query; an interrupt only cuts the wait short.
					Thread.sleep(30000);
				}catch (InterruptedException ex){
				}

				// Create the statement
				phase = "creating statement";
				pst = con.prepareStatement(stmtText);
				if ( Integer.parseInt(threadID.trim()) == 1) {
					pst.setString(1, idxname);
				}
				// The query runs inside the open transaction, which stays uncommitted while the
				// thread waits below. Threads other than 1 close the result without reading any
				// rows.
				rs = pst.executeQuery();
				if ( Integer.parseInt(threadID.trim()) == 1) {
					printResult( rs );
				}
				else {
					rs.close();
				}
				// busy-wait until the flag file has been removed
				logMessage("Thread " +threadID+ "waits before commit/rollback");				
				// Spins without sleeping until the file no longer exists. Nothing in this class
				// deletes it, so the loop ends only when something else removes flagfile.
				while(fexist.exists()) { }
				logMessage("Thread " +threadID+ "continues");					
			
				// commit or rollback
				if( commitFlag ) {
					phase = "Commit the work";
					con.commit();
					logMessage("Thread " +threadID+ "commit");
				} else {
					phase = "Rollback the work";
					logMessage("Thread " +threadID+ "rollback");
					con.rollback();
				}

				// Reruns the same prepared statement in a new transaction, so thread 1 prints the
				// index row as it stands after the wait.
				rs = pst.executeQuery();
				if ( Integer.parseInt(threadID.trim()) == 1) {
					printResult( rs );
				}
				else {
					rs.close();
				}
			} catch(SQLException ex) {
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
		
			} catch(ClassNotFoundException fex) {
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
		
			} catch(Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
		
			}
		
			// Make sure the connection got closed.
			// Also, ensure the work gets committed or rolled back
			try {
		
				// commit or rollback
				if( commitFlag ) {
					phase = "Commit the work";
					con.commit();
				} else {
					phase = "Rollback the work";
					con.rollback();
				}

				// Close the prepared statement
				phase = "Close the prepare statement";
				pst.close();
				
				// Close the connection
				phase = "Close the connection"; 
				con.close();
		
			} catch (SQLException ex) {
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
		
			} catch(Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
		
			}
			
			// Every path that passed join() ends with leave(), either here or at an earlier
			// return.
			syncPoint.leave();
			return;
		}		

	}
