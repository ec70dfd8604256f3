package jdbc.lkgran;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.ThreadParent;

/**
 * Repeatedly reads a table, using either a direct connection or connection
 * pooling.<br><br>
 * For a direct connection specify $username, $password, $host, $service
 * and $dbname on the command line.  For connection pooling specify
 * $dbname, table and runtime.  This program reads the designated table
 * and then waits for the interarrival time.  
 * <u>Command Line Parameters</u><br>
 * The following command line parameters can be specified:
 * <ul>
 * <li>$username - a valid db server username</li>
 * <li>$password - a valid db server password</li>
 * <li>$host - the db server host</li>
 * <li>$service - a valid db server service name</li>
 * <li>$dbname - a database name</li>
 * <li>table - the table to query</li>
 * <li>runtime - total run time in minutes</li>
 * </ul><br>
 * <u>Example</u><br>
 * java JLKQuery $username tester $host localhost $dbname 
 * sports $service 3002 table mytab runtime 1<br>
 * This example runs the program for 1 minute using the table "mytab".
 */

public class JLKQuery extends ThreadParent{
	/**
	 * The only error code this class treats as a passing lock conflict, both while connecting and
	 * while querying.
	 */
	static final int TABNOSHLOCK = -210001;
	
	public void run(){
		/*
		 * Variable Declarations
		 */
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String queryTable = null;
		String runTimeText = null;
		
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		String phase = "";
		boolean connectionMade = false;

		int errorcode = 0;
		String parmTranslated = "";
		int  runTime = 0;
		
		long startTimeMillis = 0;
		long endTimeMillis = 0;
		long deltaTime = 0;
		
		/*
		 * Get the command line parameters
		 */
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		queryTable = (String)argList.get("table");
		runTimeText = (String)argList.get("runtime");
		
		/* 
		 * translate the runtime value into a number and convert from minutes
		 * to milliseconds.
		 */
		try{
			parmTranslated = "runtime";
			if(runTimeText != null){
				runTime = Integer.parseInt(runTimeText);
				// Minutes to milliseconds, e.g. "1" becomes 60000; a missing or zero runtime is
				// reported below as missing.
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
		
		// A missing table is detected with a null check, but the other parameters are compared
		// with equals(""), so they must be present in argList as at least an empty string.
		if(!threadPoolFlag){
			if(username.equals("") ||
					dbname.equals("") ||
					hostname.equals("") ||
					service.equals("") ||
					queryTable == null||
					runTime == 0){
				String errorString = "JLKQuery - missing parameters:";
				if(username.equals(""))
					errorString += " username";
				if(dbname.equals(""))
					errorString += " dbname";
				if(hostname.equals(""))
					errorString += " hostname";
				if(service.equals(""))
					errorString += " service";
				if(queryTable == null)
					errorString += " table";
				if(runTime == 0)
					errorString += " runtime";
				System.out.println(errorString);
				this.logMessage(errorString);
				return;
			}
		}
		else{
			if(dbname.equals("") ||
					queryTable == null ||
					runTime == 0){
				String errorString = "JLKQuery - missing parameters:";
				if(dbname.equals(""))
					errorString += " dbname";
				if(queryTable == null)
					errorString += " table";
				if(runTime == 0)
					errorString += " runtime";
				System.out.println(errorString);
				this.logMessage(errorString);
				return;
			}
		}
		
		try{
			/*
			 * code for direct connection
			 */
			if(!threadPoolFlag){
				/*
				 * set connection URL
				 */
				String driver = "com.progress.sql.jdbc.JdbcProgressDriver"; 
				String URL = "jdbc:jdbcprogress:T:"+hostname+":"+service+":"+
						dbname;
				Class.forName(driver);
				
				startTimeMillis = System.currentTimeMillis();
				phase = "creating connection";
				// Connect attempts are repeated with no delay while they fail with TABNOSHLOCK;
				// any other SQLException goes to the outer handler, which reports the current
				// phase.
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
					phase = "creating connection";
					startTimeMillis = System.currentTimeMillis();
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
			
			phase = "setting autocommit";
			// With autocommit on, each query ends its own transaction, so read locks are not held
			// through pause().
			con.setAutoCommit(true);
			/*
			 * Record start time.
			 */
			startTimeMillis = System.currentTimeMillis();
			/*
			 * database open
			 * loop until the elapsed time is 
			 * greater than the requested runTime.
			 */
			endTimeMillis = System.currentTimeMillis();
			while(endTimeMillis - startTimeMillis < runTime){
				try{
					/*
					 * Create a statement, query the table
					 * read the table
					 * close the resultset and close the statement
					 */
					phase = "creating statement";
					// A new statement is made on each pass and closed at the end. If the query
					// fails, the statement and result set from that pass are not closed.
					st = con.createStatement();
					phase = "creating result set";
					rs = st.executeQuery("select * from "+queryTable);
					phase = "reading query results";
					String s = "";
					while(rs.next()){
						// Every row is fetched so the whole table is read under a shared lock; the
						// value that is read is thrown away.
						s = rs.getString(1);
					}
					phase = "closing result set";
					rs.close();
					phase = "closing statement";
					st.close();
					pause();
				}
				catch(SQLException e){
					errorcode = e.getErrorCode();
					if(errorcode == TABNOSHLOCK){
						/*
						 * table is locked, ignore
						 */
						
					}
					else{
						
						/* 
						 * other failure, print it 
						 * out...
						 */
						System.out.println("Thread "+threadID+" exception: "+e.getMessage());
						System.out.println("Thread "+threadID+" rolling back...");
						this.logMessage("Exception: "+e.getMessage());
					}
					/* 
					 * roll back to avoid holding locks
					 */
					if(!con.getAutoCommit())
						con.rollback();
					/*
					 * wait interarrival time
					 */
					pause();
				}
				endTimeMillis = System.currentTimeMillis();
			}
			
			phase = "closing connection";
			con.close();
		}
		catch(SQLException ex) {
			System.out.println("Thread " + threadID + " failed " + phase);
			System.out.println("Message:  " + ex.getMessage());
			this.logMessage("SQL Exception received while "+phase);
			this.logMessage("SQLState:   " + ex.getSQLState());
			this.logMessage("Message:    " + ex.getMessage());
			this.logMessage("Error code: " + ex.getErrorCode());
			
			return;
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
