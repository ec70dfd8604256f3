/*
 * Runs one side of a two-thread check of whether a table that is created and filled in an open
 * transaction can be read from another connection, before and after the commit. Each instance
 * joins the shared static syncPoint in its constructor, reads its settings from argList and opens
 * a connection with auto-commit off. The task value then picks the path: "select" queries the
 * table, and any other value creates and fills it. Each path calls syncPoint.rendezvous() four
 * times, and the calls pair up in order, so the creator commits between the reader's first and
 * second query.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/********************************************************************  
 
Test the visibility of a newly created table between two clients:
 
1. Client B creates a table and inserts rows without committing.
2. Client A queries the table.
3. Client B commits its transaction.
4. Client A queries the table again.
  
*********************************************************************/

public class DDMCacheVisibilityTest extends ThreadParent {

	/**
	 * Static, so every instance in the JVM shares this one barrier; the constructor registers each
	 * new instance with it, and the reading and creating instances meet only through it.
	 */
	static Rendezvous syncPoint = new Rendezvous();

	public DDMCacheVisibilityTest() {
		syncPoint.join();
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
			String beginText = null;
			String endText = null;
			String task = "";
	        String table = "";
	        String sfield = "";
	        int begin = 0;
	        int end = 0;
			int count = 1;
			int mid = 1;
	
			// JDBC globals
			Connection con = null;
			ResultSet srs = null;
			ResultSetMetaData rsmd = null;
			Statement st = null;
			PreparedStatement pst = null;
			// Default used when TIL is absent; the chain below replaces it for RU, RC, RR or S,
			// compared without case, so "rc" gives READ_COMMITTED.
			int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
			boolean commitFlag = false;
	
			// Miscellaneous 
			String stmtText = "";
			String phase = "";
			String parmTranslated = "";
			BufferedReader in = null;
        	String str = "";
        	String SQLFILE = "";
	
			// Retrieve command-line parameters and validate them
			username = (String)argList.get ((Object)"$username");
			password = (String)argList.get ((Object)"$password");
			dbname = (String)argList.get ((Object)"$dbname");
			hostname = (String)argList.get ((Object)"$host");
			service = (String)argList.get ((Object)"$service");
			driverClass = (String)argList.get ((Object)"driver");
			url = (String)argList.get ((Object)"url");
			til = (String)argList.get ((Object)"TIL");
			task = (String)argList.getOrDefault ((Object)"task", "");
			table = (String)argList.getOrDefault ((Object)"table", "");
	
			// A missing TIL becomes "" so the equalsIgnoreCase calls below run on a non-null
			// string and the empty case reaches the final else.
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
				// Any other non-empty value, such as "XX", ends the thread here after leaving the
				// barrier.
				System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
				syncPoint.leave();
				return;
			}
			else
			{
				System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
				logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			}
	
			// username, dbname, hostname, service, task and table must be non-empty (a missing task
			// or table was read as ""); driver and url are the only parameters tested for null.
			if ((username.equals("")) || (dbname.equals("")) || (hostname.equals("")) || (service.equals("")) ||
				(driverClass == null) || (url == null) || (task.equals("")) || (table.equals("")))
			{
				String errorString = "DDMCacheVisibilityTest - missing parameters:";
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
				if (driverClass == null)
					errorString = errorString + " driver";
				if (url == null)
					errorString = errorString + " url";
	
				System.out.println(errorString);
				logMessage(errorString);
				// This early return leaves the barrier first, so the partner thread is not kept
				// waiting at its next barrier call.
				syncPoint.leave();
				return;			
			}

			// The password itself is never written out; only a fixed mask is logged.
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("username: " + username);
			logMessage("password: ********");
			logMessage("task: " + task);
			logMessage("table: " + table);

	
			// Connect to database and execute queries
			try 
			{
				// Loads the driver by class name; a bad name lands in the ClassNotFoundException
				// handler with con still null.
				Class.forName(driverClass);
				phase = "creating connection!!!";
				con = DriverManager.getConnection(url, username, password);
	
				con.setTransactionIsolation(isolationLevel);
				// With auto-commit off, the creator's CREATE TABLE and three inserts stay in one
				// open transaction until the explicit con.commit() on its path.
				con.setAutoCommit(false);
				// Reads back the level actually in force, which the driver may have changed from
				// the one requested; values other than the four known ones, such as
				// TRANSACTION_NONE (0), go to the default branch.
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
	
				// Any task other than "select", compared without case, takes the create path.
				if (task.equalsIgnoreCase("select"))
				{	
					// Client 1 runs queries for the first time
					syncPoint.rendezvous();
					    stmtText = "SELECT * FROM " + table;
						logMessage(stmtText);
						System.out.println("thread " + threadID.trim() + ": Running queries...");
					
						phase = "Create Statement for Select";
						st = con.createStatement();
						// The first query is wrapped so that a failure, such as the table not
						// being readable yet, is logged and the thread still goes on to the
						// rendezvous calls that follow.
						try
						{	
							srs = st.executeQuery(stmtText);
							rsmd = srs.getMetaData();
							int totCol = rsmd.getColumnCount();
							phase = "Fetch the cursor";
							// Prints each row on one console line, columns 1 to totCol separated
							// by tabs; JDBC column indexes start at 1.
							while(srs.next()){
								for(int j = 1;j <= totCol; j++){
									System.out.print(srs.getString(j)+"\t");
								}
								System.out.println();
							}
							srs.close();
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
						
						logMessage("Let other transaction commit");
						System.out.println("client " + threadID.trim() + ": Let other transaction commit");
						// Second meeting, paired with the creator's second rendezvous, which it
						// passes only after this first read has been printed; the creator commits
						// right after it.
						syncPoint.rendezvous();
						
					// Third meeting, matched by the creator's rendezvous placed after
					// con.commit(), so the query below runs once the rows are committed.
					syncPoint.rendezvous(); //Wait Client 2 to finish commit	
	
						// Client 1 re-execute queries
							srs = st.executeQuery(stmtText);
							rsmd = srs.getMetaData();
							int totCol = rsmd.getColumnCount(); 
							phase = "Fetch the cursor";
							while(srs.next()){
								for(int j = 1;j <= totCol; j++){
									System.out.print(srs.getString(j)+"\t");
								}
								System.out.println();
						}
					srs.close();	
					
					// Fourth meeting, paired with the creator's last rendezvous, so neither side
					// goes on to close its connection before the other has finished.
					syncPoint.rendezvous();
	
					logMessage("Continue to disconnect");
				}//select
				else //create table
				{
					// Client 2 create table
					phase = "Create Statement for Create table";
					st = con.createStatement();
					// Creates a table with one int column c1; the table name is concatenated into
					// the SQL text, not bound as a parameter.
					stmtText = "create table " + table + " (c1 int)";
					logMessage("Create new table [" + table + "]"); 
					logMessage(stmtText); 
					System.out.println("client " + threadID.trim() + ": " + stmtText);	
					phase = "Create table";
					st.executeUpdate(stmtText);
					
					// Client 2 insert row to new table
					stmtText = "INSERT into " + table + " values (?)";
					logMessage(stmtText); 
					phase = "Prepare Statement for Insert";
					// One prepared statement is executed three times with the values 1, 2 and 3,
					// giving three uncommitted rows.
					pst = con.prepareStatement(stmtText);
					for(int i=1; i<=3; i++)	{
						pst.setInt(1, i); 
						phase = "Execute the insertion";
						pst.executeUpdate();
					}
					pst.close();
					
					System.out.println("client " + threadID.trim() + " : Wait till other client to query from this new table");
					// These two calls bracket the reader's first query: the first lets it start,
					// the second returns only after it has printed its rows.
					syncPoint.rendezvous(); //wait client 1 run the query for the first time	
					syncPoint.rendezvous(); //wait client 1 finish querying from first time	
					
					/***********************************************/
					// Commit transaction
					logMessage("Commit transaction");
					System.out.println("client " + threadID.trim() + " : Commit transaction");
					// The only commit in this class, placed between the second and third meetings
					// so the reader's two queries fall on either side of it.
					con.commit();
					/***********************************************/
	
					System.out.println("client " + threadID.trim() + " : Tell other client to access the new table again");
					logMessage("Tell other client to access the new table again");
					syncPoint.rendezvous(); //tell client 1 to query again from the new table
	
					syncPoint.rendezvous(); //wait client 1 to close
				
					logMessage("Continue to exit");
	
				}//end else
				
			} // away from try connect
			catch (SQLException ex) 
	        {   // handle any errors
	    	    System.out.println("Failed while " + phase +
	    	    		           " - message " + ex.getMessage());
	        	logMessage("SQL Exception received while " + phase);
	        	logMessage("SQLState: " + ex.getSQLState());
	        	logMessage("Message:  " + ex.getMessage());
	        	logMessage("Error Code:   " + ex.getErrorCode());
	        	logMessage("Total select " + Integer.toString(count-1));
	        }
			catch (ClassNotFoundException fex)
			{
				System.out.println("Unable to instantiate JDBC driver");
	        	logMessage("Unable to instantiate JDBC driver");
			}
			catch (Exception e) 
			{
				System.out.println("Unexpected exception received");
	        	logMessage("Unexpected exception received");
	        	e.printStackTrace();
	        	logMessage("Total select " + Integer.toString(count-1));
			}
	
			// Close connection
			try 	
			{
				phase = "Close the statement";
				// st and con are null if the connection failed before createStatement, so only
				// what was created is closed.
				if (st != null)
					st.close();
	
				phase = "Close the connection";
				if (con != null)
					con.close();
				// Leaving the barrier comes after both closes; an exception from either close
				// jumps to a handler below before this call.
				syncPoint.leave();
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
