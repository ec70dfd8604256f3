/*
 * Runs one side of a two-thread check of how an uncommitted statement read from <schemaobj>.sql
 * affects another connection that queries the same table. After a 20-second start delay, each
 * instance reads argList, connects with auto-commit off and meets its partner through the shared
 * static syncPoint. A thread whose task is "select" queries the table twice into its own output
 * file. With any other task, the thread executes the SQL file, dumps matching "_file" and "_lock"
 * rows through check_VST, then commits or rolls back depending on whether a commit parameter was
 * given. Each side makes three rendezvous calls after connecting, and they pair up in order so
 * that the commit or rollback falls between the two queries.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/********************************************************************** 
 			DropRevokeOnline
 
One thread will perform a Drop Table, and the other will perform a 
Revoke.  Both will be transactional operations.  The threads must
be synchronized in order to perform the test properly.  After receiving
a start signal, the threads will be run in parallel.  The drop/revoke 
thread will execute the command(s), print the content of _file
and _lock, and pause.

The select thread will query the table whose metadata is going to be
modified twice, sleeping for 10 seconds after the first query while
the other thread performs a commit or a rollback.
 
**********************************************************************/

public class DropRevokeOnline extends ThreadParent {
	
	/**
	 * Static, so all instances share one barrier; the constructor joins it when each instance is
	 * created.
	 */
	static Rendezvous syncPoint = new Rendezvous();

	public DropRevokeOnline() {
		syncPoint.join();
	}
	
	//////////////////////////////////////////////////////////////////////////
    // check_VST:                                                           //
    //      Print the names from "_file" and the locks from "_lock" for     //
    //      each table number listed in <schemaobj>.vst.                    //
    //////////////////////////////////////////////////////////////////////////
	private synchronized void check_VST(Statement st, ResultSet rs, String line, String schemaobj, BufferedReader in) {
		// For each line of <schemaobj>.vst in the working directory, runs two queries with the
		// line pasted in as a table number: one prints the matching "_file-name", the other prints
		// every "_lock" row for that table whose flags are not 'S'. Output goes to the console and
		// to the file debugout, which new FileOutputStream recreates on each call. The rs, line
		// and in arguments are only reassigned here, so the caller's variables keep their values;
		// the Statement passed in is closed at the end.
		try {
			String selectText1 = "";
			String selectText2 = "";
			String SQLVST = schemaobj+".vst";

			PrintWriter	fHandle = null;

			/* open the debugfile */
			try {
				// A failure to create debugout ends the whole JVM through System.exit(1), not just
				// this thread.
				FileOutputStream f = new FileOutputStream ("debugout");
				fHandle = new PrintWriter (f);
			}
			catch (FileNotFoundException fi) {
					System.err.println ("Unexpected out file create error: " + fi.getMessage());
					System.exit (1);
			}
			catch (IOException e) {
					System.err.println ("Unexpected I/O exception: " + e.getMessage());
					System.exit(1);
			}

			in = new BufferedReader(new FileReader(SQLVST));

			// Each line is inserted into the SQL text as it stands, so it must hold a bare table
			// number such as 12.
			while ((line = in.readLine()) != null) {
				
				selectText1 = "SELECT \"_file-name\" " +
						"FROM PUB.\"_file\" WHERE \"_file-number\" = "+line;
				rs = st.executeQuery(selectText1);
                while (rs.next()){ 
					System.out.println(rs.getString(1));						
					fHandle.println(rs.getString(1));
					fHandle.flush();
				}
                rs.close();

				selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" " +
						"FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' " +
						"AND \"_lock-table\" = "+line;
				rs = st.executeQuery(selectText2);
                while (rs.next()){ 
					// The console line shows only the type and the flags, while the file line also
					// holds the user from column 1.
					System.out.println(rs.getString(2) + "\t" + rs.getString(3));
					fHandle.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
					fHandle.flush();
                }
                rs.close();
			}
			fHandle.close();
			in.close();
			line = "";
			// Closes the Statement that run() created, so the caller cannot use it after this
			// method returns.
			st.close();
		}
		catch(SQLException ex) {
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}

		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();		}
	}
   	
	public void run() {
			// Command-line parms
			String username = null;
			String password = null;
			String hostname = null;
			String service = null;
			String dbname = null;
			String driverClass = null;
			String url = null;
			String til = null;
			String commitText = null;
			String task = "";
	        String table = "";
	        String schemaobj = "";
			int count = 1;
			
			// JDBC globals
			Connection con = null;
			ResultSet rs = null;
			ResultSet rs1 = null;
			ResultSetMetaData rsmd = null;
			int TotalCol = 0;
			Statement st = null;
			PreparedStatement pst = null;
			int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
			boolean commitFlag = false;
	
			// Miscellaneous 
			String stmtText = "";
			String phase = "";
			String parmTranslated = "";
			BufferedReader in = null;
        	StringBuffer sb = new StringBuffer();
       	 	String line = "";
        	String SQLFILE = "";
        	PrintWriter fHandle = null;
	
        	// Sleep for a while before starting
        	try {Thread.sleep(20000);} catch(InterruptedException ex) {};

			// Retrieve command-line parameters and validate them
			dbname = (String)argList.get ((Object)"$dbname");
			hostname = (String)argList.get ((Object)"$host");
			service = (String)argList.get ((Object)"$service");
			driverClass = (String)argList.get ((Object)"driver");
			url = (String)argList.get ((Object)"url");
			// username and password are read from keys without the $ prefix, unlike dbname, host
			// and service; a missing username becomes "" and is reported below, while the password
			// is not checked.
			username = (String)argList.getOrDefault ((Object)"username", "");
			password = (String)argList.get ((Object)"password");
			til = (String)argList.get ((Object)"TIL");
			commitText = (String)argList.get ((Object)"commit");
			task = (String)argList.getOrDefault ((Object)"task", "");	
			table = (String)argList.getOrDefault ((Object)"table", "");
			schemaobj = (String)argList.getOrDefault ((Object)"schemaobj", "");
	
			// Any value for commit, even "no", sets commitFlag; only an absent key leads to a
			// rollback.
			if (commitText != null)
			{
				commitFlag = true;
			}
	
			// A missing TIL becomes "", which keeps READ UNCOMMITTED; RU, RC, RR and S are matched
			// without case, and any other value stops the thread.
			if (til == null) til = "";
			if (til.equalsIgnoreCase("RU"))		
			{
				isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
			}
			else if (til.equalsIgnoreCase("RC"))
			{	isolationLevel = Connection.TRANSACTION_READ_COMMITTED;		}
			else if (til.equalsIgnoreCase("RR"))
			{	isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;	}
			else if (til.equalsIgnoreCase("S"))
			{	isolationLevel = Connection.TRANSACTION_SERIALIZABLE;		}
			else if (!(til.equals("")))
			{	
				System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
				// The early returns call leave() so the partner is not left waiting for this
				// thread.
				syncPoint.leave();
				return;
			}
			else
			{
				System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
				logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			}
	
			// Each missing item is added to one message; with no table and no url, for example,
			// the message ends with " table url".
			if ((username.equals("")) || (dbname.equals("")) || (hostname.equals("")) || (service.equals(""))
			|| (task.equals("")) || (table.equals("")) || (schemaobj.equals("")) || null == driverClass || null == url)
			{     
				String errorString = "DropRevokeOnline - missing parameters:";
				if (username.equals(""))
					errorString = errorString + " username";
				if (dbname.equals(""))
					errorString = errorString + " dbname";
				if (hostname.equals(""))
					errorString = errorString + " hostname";
				if (service.equals(""))
					errorString = errorString + " service";
				if (task.equals(""))
					errorString = errorString + " task";
				if (table.equals(""))
					errorString = errorString + " table";
				if (schemaobj.equals(""))
					errorString = errorString + " schemaobj";
				if (driverClass == null)
					errorString = errorString + " driver";
				if (url == null)
					errorString = errorString + " url";
	
				System.out.println(errorString);
				logMessage(errorString);
				syncPoint.leave();
				return;			
			}
	
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class:  " + driverClass);
			logMessage("URL:  " + url);
			logMessage("Commit: " + commitFlag);
			logMessage("task: " + task);
			logMessage("table: " + table);
			logMessage("schemaobj: " + schemaobj);
	
			// Connect to database and execute transactions
			try 
			{
				// Loads the driver by class name; a bad name goes to the ClassNotFoundException
				// handler with con still null, which the null check at the end handles.
				Class.forName(driverClass);
				phase = "creating connection!!!";
				con = DriverManager.getConnection(url, username, password);
				System.out.println("Getting connection!!!");
	
				con.setTransactionIsolation(isolationLevel);
				// Auto-commit off keeps the statement from the SQL file inside an open transaction
				// until the explicit commit or rollback.
				con.setAutoCommit(false);
				// Reads back the level actually in force, which may differ from the one requested;
				// any other value, such as TRANSACTION_NONE (0), goes to the default branch.
				int currentTIL = con.getTransactionIsolation();
				switch (currentTIL)
				{	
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
	
				// First meeting, made by both threads once they are connected, so neither starts
				// its work before the other has a connection.
				syncPoint.rendezvous();
	
				if (task.equalsIgnoreCase("select"))
				{	
					logMessage("Wait till Thread 1 drop/revoke");
					// Second meeting for the select thread, matched by the DDL thread's rendezvous
					// placed after it has executed the SQL file and run check_VST, so the first
					// query below meets the uncommitted change.
					syncPoint.rendezvous();
					logMessage("Continue to connect");
	
				}

				if (task.equalsIgnoreCase("select"))
				{	
						/* open the debugfile */
						try
						{			
								// Each select thread writes to its own file, thread<id>.out in the
								// working directory, with the id trimmed first.
								FileOutputStream f = new FileOutputStream ("thread" + threadID.trim() + ".out");
							   	fHandle = new PrintWriter (f);
						 }
						 catch (FileNotFoundException fi)
						 {
								System.err.println ("Unexpected out file create error: " + fi.getMessage());
						  		System.exit(1);
						 }
						 catch (IOException e)
						 {
								System.err.println ("Unexpected I/O exception: " + e.getMessage());
								System.exit(1);
						 }

						 // The ORDER BY needs a column named fooid in the queried table.
						 stmtText = "SELECT * FROM " + table + " order by fooid";
						
						 logMessage(stmtText);

						 // count takes the values 1 and 2, giving exactly two queries; each pass
						 // prepares a new statement into pst.
						 for(;count<=2; count++)
						 {	
							// Errors in a pass are logged and the loop goes on, so a failing first
							// query still reaches the rendezvous below and the second query still
							// runs.
							try
							{     
							  	logMessage("Try " + Integer.toString(count));
							  	phase = "Prepare Statement for Select";
								pst = con.prepareStatement(stmtText);
								phase = "Execute query";
							  	rs1 = pst.executeQuery();
							  	rsmd = rs1.getMetaData();
							  	TotalCol = rsmd.getColumnCount();
							  	phase = "Fetch data";
							  	
							  	while(rs1.next()){
							  	   for(int i = 1; i<= TotalCol; i++)
							  	        fHandle.print(rs1.getString(i)+"\t");
							  	   fHandle.println();  
							  	   fHandle.flush();
							  	}
							  	rs1.close(); 	
							  }
							  catch(SQLException iex) 
							  {
								System.out.println("Failed while " + phase + " " + iex.getMessage());
								logMessage("SQL Exception received while " + phase);
								logMessage("SQLState: " + iex.getSQLState());
								logMessage("Message:  " + iex.getMessage());
								logMessage("Error Code:   " + iex.getErrorCode());
							  }
							  catch(Exception ie) 
							  {
								System.out.println("Unexpected exception received in " + phase);
							 	logMessage("Unexpected exception received in " + phase);
								ie.printStackTrace();
							  }
							  
							  if(count == 1)
							  {
									logMessage("Let other Drop/Revoke end transaction");
									// Third meeting, matched by the DDL thread's third rendezvous;
									// the DDL thread then commits or rolls back while this thread
									// sleeps for 10 seconds before the second pass.
									syncPoint.rendezvous();
							        try {Thread.sleep(10000);}catch(InterruptedException ex) {};
							  }
						}
						fHandle.close(); 	
				}//select
				else 
				{   	
					/************************************/
					/*** Execute <schemaobj>.sql      ***/
					/*** File must in working dir    ***/
					/************************************/
					try {
						// The whole file is sent as one statement through prepareStatement, so
						// <schemaobj>.sql must hold a single SQL statement. A read error is
						// logged and ends the work of this thread.
						SQLFILE = schemaobj+".sql";
						in = new BufferedReader(new FileReader(SQLFILE));
						// Each line is kept with a trailing newline, so a file holding the lines A
						// and B gives the text "A\nB\n".
						while ((line = in.readLine()) != null) {
							sb.append(line);
							sb.append("\n");
						}
						in.close();
						line = "";
					}
					catch (IOException e){
						logMessage("Unable to read SQL file " + SQLFILE + ": " + e.getMessage());
						throw e;
					}
					
					stmtText = sb.toString();
					logMessage(stmtText);
					System.out.println("Thread "+ threadID + " "+stmtText);
	
					// Executes the file's statement in the open transaction; nothing is committed
					// at this point.
					pst = con.prepareStatement(stmtText);
					pst.executeUpdate();
					
					/******************************************************/
					/*** Check the content of tables "_file" and "_lock" ***/
					/*** Output is written to file debugout in work dir ***/
					/******************************************************/
					st = con.createStatement();
					// check_VST closes st before it returns, so st is not used again after this
					// call.
					check_VST(st, rs, line, schemaobj, in);
					
					logMessage("Let other clients connect and do opperation");
					System.out.println("Thread "+ threadID + " Wait here until other clients have error");

					// Second meeting, paired with the select thread's rendezvous just before its
					// first query.
					syncPoint.rendezvous();  //Wait here let other clients have errror
	
					logMessage("Wait here until other clients have errror");
					// Third meeting; it returns after the select thread's first query, so the
					// commit or rollback below falls between that thread's two queries.
					syncPoint.rendezvous();  //wait client re-execute queries 
					logMessage("Continue to end transaction");
					// Commit work 
					System.out.println("Thread "+ threadID + " Continue to end transaction");
				
					// The change is kept only when the commit key was given; otherwise it is
					// undone by the rollback.
					if (commitFlag) {
						phase = "Commit the work" ;
						con.commit();
						System.out.println("Thread "+ threadID + " Drop/Revoke commit");
						logMessage("Drop/Revoke commit");
					}
					else
					{	phase = "Rollback the work";
						con.rollback();
						System.out.println("Thread "+ threadID + " Drop/Revoke rollback");
						logMessage("Drop/Revoke rollback");	
					}	
				}//end else
				
			} // away from try connect
			catch (SQLException ex) 
	        {   // handle any errors
	    	    System.out.println("outer try-catch");
	    	    System.out.println("Thread " + threadID + " failed while " + phase +
	    	    		           " - message: " + ex.getMessage());
	        	logMessage("SQL Exception received while " + phase);
	        	logMessage("SQLState: " + ex.getSQLState());
	        	logMessage("Message:  " + ex.getMessage());
	        	logMessage("Error Code:   " + ex.getErrorCode());
	        }
			catch (ClassNotFoundException fex)
			{
				System.out.println("Unable to instantiate JDBC driver");
	        	logMessage("Unable to instantiate JDBC driver");
			}
			catch (Exception e)
			{
				System.out.println("Unexpected exception received");
	        	logMessage("Outer loop Unexpected exception received");
	        	e.printStackTrace();
			}

			// End the transaction
			if (con == null)
			{
				syncPoint.leave();
				return;
			}
			try
			{
				
				// Runs a second commit or rollback on every path; for the DDL thread this repeats
				// the one above. A null con has already called leave() and returned above.
				if (commitFlag) 
				{	
					phase = "Commit the work" ;
					con.commit();		
				}
				else
				{	
					phase = "Rollback the work";
					con.rollback();		
				}
				
				// Leaves the barrier once the transaction has ended and before the statement and
				// connection are closed; an exception from the commit or rollback goes to a
				// handler below without reaching this call.
				syncPoint.leave();
	
				// Close connection
				phase = "Close the prepare statement";
				// pst is null if no statement was prepared; closing it is skipped then.
				if (pst != null)
					pst.close();
	
				phase = "Close the connection";
				con.close();
			}
			catch (SQLException ex) 
	        {   // handle any errors
	    	    System.out.println("Thread " + threadID + " failed while " + phase +
	    	    		           " - message: " + ex.getMessage());
	        	logMessage("SQL Exception received while " + phase);
	        	logMessage("SQLState: " + ex.getSQLState());
	        	logMessage("Message:  " + ex.getMessage());
	        	logMessage("Error Code:   " + ex.getErrorCode());
	        }
			catch (Exception e) 
			{
				System.out.println("Unexpected exception received");
	        	logMessage("Unexpected exception received");
	        	e.printStackTrace();
			}	
	}
}
