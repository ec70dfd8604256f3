package jdbc.lkgran;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.ThreadParent;

/**
 * Repeatedly creates and, in commit mode, deletes a table, using either a
 * direct connection or connection pooling.<br><br>
 * For a direct connection specify $username, $password, $host, $service
 * and $dbname on the command line.  For connection pooling specify
 * $dbname and runtime.<br><br>
 * 
 * Each cycle creates the table, waits the interarrival time and then
 * commits (commit mode) or rolls back.  In commit mode the table is then
 * dropped again.  If creating or dropping fails because the table is locked
 * or already exists, the failure is ignored and the work is rolled back;
 * a failed create also waits the interarrival time.<br><br>
 * 
 * <u>Command Line Parameters</u><br>
 * The following command line parameters can be specified:
 * <ul>
 * <li>$username - a valid db server username</li>
 * <li>$password - a valid db server password</li>
 * <li>$host - the db server host</li>
 * <li>$service - a valid db server service name</li>
 * <li>$dbname - a database name</li>
 * <li>commit - indicates whether to commit or not</li>
 * <li>runtime - total run time in minutes</li>
 * </ul><br>
 * <u>Example</u><br>
 * java JLKMakeTab $username tester $host localhost $dbname 
 * sports $service 3002 commit runtime 1<br>
 * This example runs the program for 1 minute in commit mode
 * without connection pooling.
 */

public class JLKMakeTab extends ThreadParent{
	/**
	 * Error codes compared against SQLException.getErrorCode(). Creating and dropping ignore all
	 * four; connecting only retries on TABNOSHLOCK.
	 */
	static final int TABNOEXCLOCK = -210017;
	static final int TABNOSHLOCK = -210001;
	static final int TABEXISTS = -20041;
	static final int TABLOCKFAIL = -210005;
	/**
	 * The table name is this prefix followed by the trimmed thread ID, so each thread works on its
	 * own table and threads do not collide on names.
	 */
	static final String TABPREFIX = "tab";
	
	public void run(){
		/*
		 * Variable Declarations
		 */
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String commit = null;
		String runTimeText = null;
		
		Connection con = null;
		Statement st = null;
		boolean commitFlag = false;
		boolean connectionMade = false;
		String phase = "";
		String parmTranslated = "";
		// Trimmed so the ID can be appended directly into the table name in the SQL text.
		String uniqueID = new String(threadID).trim();
		
		int  runTime = 0;
		boolean tableCreated = false;
		boolean tableDeleted = false;
		
		long startTimeMillis = 0;
		long endTimeMillis = 0;
		long deltaTime = 0;
		int errorcode = 0;

		/*
		 * Get the command line parameters
		 */
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		commit = (String)argList.get("commit");

		
		
		runTimeText = (String)argList.get("runtime");
		
		/* 
		 * translate the runtime value into a number and convert from minutes
		 * to milliseconds.
		 */
		try{
			parmTranslated = "runtime";
			if(runTimeText != null){
				runTime = Integer.parseInt(runTimeText);
				// Minutes to milliseconds, e.g. "2" becomes 120000. A value of 0, or a missing
				// runtime, leaves runTime at 0 and is reported as a missing parameter.
				runTime = runTime * 60000;
			}
		}
		catch(NumberFormatException e){
			System.out.println("Thread " + threadID +
					" unable to translate " + 
					parmTranslated + " value");
			this.logMessage("Unable to translate "+parmTranslated+" value");
			return;
		}
		/*
		 * check command line parms been obtained
		 */
		if(commit != null){
			// Any value for commit, even an empty one, turns commit mode on; only leaving the
			// parameter out gives rollback mode.
			commitFlag = true;
		}
		
		// These checks compare against "" with equals, so a parameter that is absent from argList
		// must already be present as an empty string, or this throws before any message is
		// printed.
		if(!threadPoolFlag){
			if(username.equals("") ||
					dbname.equals("") ||
					hostname.equals("") ||
					service.equals("") ||
					runTime == 0){
				String errorString = "JLKMakeTab - missing parameters:";
				if(username.equals(""))
					errorString += " username";
				if(dbname.equals(""))
					errorString += " dbname";
				if(hostname.equals(""))
					errorString += " hostname";
				if(service.equals(""))
					errorString += " service";
				if(runTime == 0)
					errorString += " runtime";
				System.out.println(errorString);
				this.logMessage(errorString);
				return;
			}
		}
		else{
			if(dbname.equals("") ||
					runTime == 0){
				String errorString = "JLKMakeTab - missing parameters:";
				if(dbname.equals(""))
					errorString += " dbname";
				if(runTime == 0)
					errorString += " runtime";
				System.out.println(errorString);
				this.logMessage(errorString);
				return;
			}
		}
		
		try{
			if(!threadPoolFlag){
				/*
				 * set connection URL
				 */
				String driver = "com.progress.sql.jdbc.JdbcProgressDriver"; 
				String URL = "jdbc:jdbcprogress:T:"+hostname+":"+service+":"+
						dbname;
				Class.forName(driver);
				
				/*
				 * Record start time.
				 */
				startTimeMillis = System.currentTimeMillis();
				phase = "creating connection";
				// Retries at once, with no wait, for as long as the connect fails with
				// TABNOSHLOCK; any other error code ends the run through the outer catch.
				while(!connectionMade){
					try{
						con = DriverManager.getConnection(URL,
								username, password);
						connectionMade = true;
					}
					catch(SQLException e){
						errorcode = e.getErrorCode();
						if(errorcode == TABNOSHLOCK){
							
						}
						else
							throw e;
					}
				}
				endTimeMillis = System.currentTimeMillis();
			}
			else{
				/*
				 * Use connection pooling
				 */
				/*
				 * use lookup to find the PooledConnectionDataSource
				 */
				Hashtable env = new Hashtable(11);
				env.put("java.naming.factory.initial",
						"com.sun.jndi.fscontext.RefFSContextFactory");
				env.put("java.naming.provider.url", "file:.");
				try{
					DirContext ctx = new InitialDirContext(env);
					PooledConnectionDataSource cpds =
						(PooledConnectionDataSource) 
						ctx.lookup(dbname+"cp");
					ctx.close();
					
					/*
					 * Record start time.
					 */	
					startTimeMillis = System.currentTimeMillis();
					phase = "creating connection";
					while(!connectionMade){
						try{
							con = cpds.getConnection();
							connectionMade = true;
						}
						catch(SQLException e){
							errorcode = e.getErrorCode();
							if(errorcode == TABNOSHLOCK){
								
							}
							else
								throw e;
						}
					}
					endTimeMillis = System.currentTimeMillis();
				}
				catch(NamingException e){
					System.out.println("ConnectionPoolDataSource lookup failed");
					this.logMessage("ConnectionPoolDataSource lookup failed");
					return;
				}
			}
			
			/*
			 * database connection open, loop until the elapsed time is 
			 *  greater than the requested runTime.
			 */
			phase = "setting autocommit";
			// Autocommit is off so the create can be held open across pause() and then either
			// committed or rolled back as one unit.
			con.setAutoCommit(false);
			phase = "creating statement";
			st = con.createStatement();
			// The clock restarts here, so time spent connecting does not count against runTime.
			startTimeMillis = System.currentTimeMillis();
			endTimeMillis = System.currentTimeMillis();
			while(endTimeMillis - startTimeMillis < runTime){
				/*
				 * create/delete loop
				 */
				phase = "creating table";
				try{
					// Reset before every attempt so that a failed create never leads to a drop.
					tableCreated = false;
					this.logMessage("Creating table...");
					st.executeUpdate("create table "+TABPREFIX+
							uniqueID+"(v1 int, v2 int)");
					this.logMessage("Table created");
					tableCreated = true;
					pause();
					if(commitFlag){
						con.commit();
					}
					else{
						// In rollback mode the create is undone here, so no drop is needed and the
						// next cycle can create the same name again.
						con.rollback(); // this should delete created entries...
					}
		
				}
				catch(SQLException e){
					errorcode = e.getErrorCode();
					if(errorcode == TABNOEXCLOCK){
						/*
						 * table is exclusively locked, ignore
						 */
						
					}
					else{
						if(errorcode == TABEXISTS){
							/*
							 * Table already exists, ignore
							 */
							
						}
						else{
							if(errorcode == TABNOSHLOCK){
								/*
								 * Table is locked, ignore
								 */
								
							}
							else{
								if(errorcode == TABLOCKFAIL){
									
								}
								else{
									
									/* 
									 * other table creation failure, print it 
									 * out...
									 */
									System.out.println("Thread "+threadID+" exception: "+e.getMessage());
									System.out.println("Thread "+threadID+" rolling back...");
									this.logMessage("Exception: "+e.getMessage());
								}
							}
						}
					}
					/* 
					 * roll back to avoid holding locks
					 */
					con.rollback();
					/*
					 * wait interarrival time
					 */
					pause();
				}
				
				/*
				 * If commit mode is on and we created the table, delete 
				 * it now.
				 */
				
				if(commitFlag && tableCreated){
					tableDeleted = false;
					// The drop is retried with no pause until it succeeds or runTime is used up.
					// If time runs out first the table stays, and the next create fails with
					// TABEXISTS.
					while(!tableDeleted && endTimeMillis - startTimeMillis < runTime){
						endTimeMillis = System.currentTimeMillis();
						/*
						 * keep trying to drop the table until it succeeds
						 * or the run time is used up.
						 */
						try{
							this.logMessage("Deleting table...");
							st.executeUpdate("drop table "+TABPREFIX+uniqueID);
							con.commit();
							this.logMessage("Table deleted");
							tableDeleted = true;
						}
						catch(SQLException e){
							errorcode = e.getErrorCode();
							if(errorcode == TABNOEXCLOCK){
								/*
								 * table is exclusively locked, ignore
								 */
								
							}
							else{
								if(errorcode == TABEXISTS){
									/*
									 * Table already exists, ignore
									 */
									
								}
								else{
									if(errorcode == TABNOSHLOCK){
										/*
										 * Table is locked, ignore
										 */
										
									}
									else{
										if(errorcode == TABLOCKFAIL){
											
										}
										else{
											
											/* 
											 * other table deletion failure, print it 
											 * out...
											 */
											System.out.println("Thread "+threadID+" exception: "+e.getMessage());
											System.out.println("Thread "+threadID+" rolling back...");
											this.logMessage("Exception: "+e.getMessage());
										}
									}
								}
							}
							/* 
							 * roll back to avoid holding locks
							 */
							con.rollback();
						}
					}
				}
				endTimeMillis = System.currentTimeMillis();
			}
			phase = "closing connection";
			// Only reached on the normal path. After an exception the connection is left open,
			// because the catch blocks just log and return.
			con.close();
		}
		catch(ClassNotFoundException fex){
			System.out.println("Unable to instantiate JDBC driver");
			this.logMessage("Unable to instantiate JDBC driver");
			return;
		}
		catch(Exception e){
			System.out.println("Unexpected exception received");
			this.logMessage("Unexpected exception received");
			e.printStackTrace();
			return;
		}
	}
}
