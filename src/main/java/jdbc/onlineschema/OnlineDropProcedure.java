/*
 * Runs a two-user JDBC test of online schema changes, such as dropping or calling stored
 * procedures, against an OpenEdge database. Each worker thread is one user, told apart by a
 * threadID of 1 or 2, and opens its own connection with autocommit off. runTests repeats one named
 * test sequence for every pair of isolation levels from READ UNCOMMITTED to SERIALIZABLE, and each
 * sequence interleaves prepare, execute and commit or rollback steps between the two users. The
 * static syncPoint, joined in the constructor, separates those steps with rendezvous calls and is
 * left by a worker after a failed case. SQL errors go through verifyErrorMessage, which logs known
 * messages as expected, and run finally copies temp.log into the outFile name with .out appended.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Each instance acts as one user; threadID must parse as an integer, and only IDs 1 and 2 do
 * anything in the user-specific steps, while a non-numeric ID makes Integer.parseInt throw
 * NumberFormatException wherever it is checked.
 */
public class OnlineDropProcedure extends ThreadParent {

	/**
	 * Process exit codes; getAndValidateArguments exits with INVALID_ARGUMENT_EXCEPTION (1) when a
	 * required argument is empty.
	 */
	public static final int INVALID_ARGUMENT_EXCEPTION = 1;
	public static final int DATABASE_CONNECTION_EXCEPTION = 2;
	public static final int SQL_EXCEPTION = 3;
	public static final int UNKNOWN_EXCEPTION = 4;	
	
	// JDBC driver name
	public static String driverName="com.ddtek.jdbc.openedge.OpenEdgeDriver";

	String username = null;
	String password = null;	
	String hostname = null;
	String service  = null;
	String dbname = null;
	String driverClass = null;
	String url = null;	
	/**
	 * Statement kind from the Task argument, such as DROP_PROC; it goes to
	 * SQLQueries.buildSQLQuery and, trimmed and upper-cased, to QUERYTYPE.valueOf, so it must
	 * spell a QUERYTYPE constant or valueOf throws IllegalArgumentException.
	 */
	String task = "";
	/**
	 * SAME or DIFF choose the schema in getSchema; SAME_PROC or DIFF_PROC choose procedure names
	 * in getProcnames.
	 */
	String tabtype = "";
	/**
	 * Picks the sequence method in runTestSequence; the value CallPauseTSequence1 also makes
	 * executeStatement leave a call's result rows unread.
	 */
	String testSequence = "";
	String commitText = "false";
	/**
	 * Holds the last result set opened by executeStatement, so CallPauseTSequence1 can keep
	 * fetching from it after executeStatement returns.
	 */
	ResultSet rs =  null;
	Statement st = null;
	String outFilename = "";
	
	/**
	 * Written by setTransactionIsolationLevel; runTests sets each connection's level from isoLevel
	 * instead of from this field.
	 */
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

	BufferedReader in = null;
	StringBuffer sb = new StringBuffer();
	String line = "";
	String SQLFILE = "";
	String phase = "";
	String task1 ="";
	String task2 ="";
	String dbObject ="";
	/**
	 * Starts at 1 and runTests adds 1 after every case, so case i[j] runs with (i-1)*4+j; case
	 * 2[3], for example, uses 7.
	 */
	int tabCount = 1;		
	/**
	 * Used both as the fetch-size hint on call result sets and as the number of next() calls
	 * CallPauseTSequence1 makes before the pause.
	 */
	int rowsFetchSize = 20;
	
	/**
	 * Static, so every instance in the JVM meets on this one Rendezvous.
	 */
	static Rendezvous syncPoint = new Rendezvous();

	SQLQueries sqlQuery = new SQLQueries();

	/**
	 * executeStatement handles only some constants; CALL, DROP_TABPROC, DROP_VWPROC, DROP_SYNPROC,
	 * CALL_TABPROC, CALL_VWPROC, CALL_SYNPROC and REVOKE reach its default branch, run nothing and
	 * return -1.
	 */
	public enum QUERYTYPE
	{ 	INSERT,
		SELECT,
		UPDATE,
		DELETE,
		CREATE, CREATE_TABLE, CREATE_VIEW, CREATE_SYN, CREATE_PROC,
		ALTER,
		DROP, DROP_TABLE, DROP_VIEW, DROP_SYN, 
		      DROP_PROC, DROP_TABPROC, DROP_VWPROC, DROP_SYNPROC, DROP_INSPROC, DROP_UPDPROC,DROP_DELPROC, DROP_SELPROC,
		CALL, CALL_PROC, CALL_TABPROC, CALL_VWPROC, CALL_SYNPROC,CALL_INSPROC, CALL_DELPROC, CALL_UPDPROC, CALL_SELPROC,
		GRANT, REVOKE
		
		}; 

	 /**
	  * COMMIT_USER1 or COMMIT_USER2 makes that user commit and the other roll back;
	  * setTransactionCommit makes both users commit for any other value.
	  */
	 public enum TxTYPE { COMMIT_ALL, ROLLBACK_ALL, COMMIT_USER1,  COMMIT_USER2};
	 
	// Expected SQL exception messages
	private String[] expExceptions = {
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Statement not allowed in readonly isolation level (7671)",	
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure to acquire exclusive schema lock for DDL operation. (7872)",
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure getting schema read lock. (12138)",
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure getting schema write serial lock. (12139)",
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure getting table lock on table", 
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Table/View/Synonym not found (7519)",
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Table/View/Synonym already exists (7535)",
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] procedure not found (7678)",
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Failure to acquire share schema lock. (7861)",
			"[DataDirect][OpenEdge JDBC Driver][OpenEdge] Stored procedure PROCNAME is not accessible as it is being dropped/used. (17146)"
			};	
	
	/**
	 * Index 0 (TRANSACTION_NONE) is skipped by runTests, whose loops start at 1, so indexes 1 to 4
	 * give 4 x 4 = 16 cases.
	 */
	public static final int[] isoLevel = { Connection.TRANSACTION_NONE, Connection.TRANSACTION_READ_UNCOMMITTED,
	Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ, 
	Connection.TRANSACTION_SERIALIZABLE};
	
	// Commit flag is either true or false	
	public static boolean[] commitOption = { true, false };
	
	public static QUERYTYPE queryType(String sqlQuery)
	{
		return null;
	}
	
	// Set when a failed test case made this worker leave syncPoint for good.
	boolean leftRendezvous = false;

	/**
	 * Joining here, at construction, makes each worker a participant of syncPoint before run
	 * starts.
	 */
	public OnlineDropProcedure() {
		syncPoint.join();
	}

	/**
	 * Reads connection and test settings from argList; runTests calls it at the start of every
	 * case, so the arguments are read again each time.
	 */
	public void getAndValidateArguments()
	{
		String phase = "Get Arguments";
		
		try
		{	
			dbname = (String) argList.get("$dbname");
			hostname = (String) argList.get("$host");
			service = (String) argList.get("$service");	
			username = (String) argList.get("username");
			password = (String) argList.get("password");
			// getOrDefault turns an absent outFile, Task, tabType or sequenceType into "", which
			// the empty check below catches; the keys read with get stay null when absent.
			outFilename = (String) argList.getOrDefault("outFile", "");
			task = (String) argList.getOrDefault("Task", "");
			tabtype= (String) argList.getOrDefault("tabType", "");
			testSequence= (String) argList.getOrDefault("sequenceType", "");
			
			// If this UNIX user is same as your openedge user, following default works fine
			if (username == null){username = System.getProperty("user.name");}

			if (hostname == null){hostname = "localhost";}
			// With password defaulting to "", a run that passes no password argument always fails
			// the check below and exits.
			if (password == null){password = "";}
			
			
			// A missing testSequence, task, outFile or tabType was read as "" and is reported
			// below.
			if (username.equals("") ||
				password.equals("") ||
				testSequence.equals("") ||
				task.equals("") ||
				outFilename.equals("") ||
				tabtype.equals(""))
			{
				// Builds the usage text by appending the name of each empty argument to the prefix
				// before logging it.
				String errorString = "OnlineDropTable - missing parameters:" ;
				logMessage(errorString);
				
				if (username.equals("")) {errorString = errorString + " username";}
				if (password.equals("")) {errorString = errorString + " password";}
				if (dbname.equals("")) {errorString = errorString + " dbname";}
				if (hostname.equals("")) {errorString = errorString + "localhost";}
				if (service.equals("")) {errorString = errorString + " service";}
				if (task.equals("")) {errorString = errorString + "Task";}
				if (outFilename.equals("")) {errorString = errorString + "outFile";}
				if (tabtype.equals("")) {errorString = errorString + "tabType";}
				if (testSequence.equals("")) {errorString = errorString + "sequenceType";}
				
				logMessage("\n USAGE: " + errorString);
				// System.exit ends the whole JVM with code 1, so the other worker stops as well.
				System.exit(INVALID_ARGUMENT_EXCEPTION);
				syncPoint.leave();
				
			}

		}
		catch (Exception ex)
		{
			logMessage(ex.getMessage());
		}
	}	
	
	/**
	 * Maps the codes RU, RC, RR and S, in any case, to JDBC isolation constants and returns at the
	 * first match.
	 */
	public void setTransactionIsolationLevel(String til)
	{
		// Get Properties parameter - If value is not specified - Default: TRANSACTION_READ_UNCOMMITTED
		
		phase = "Set Transaction Isolation Level";
	
		try
		{
			if (til.equalsIgnoreCase("RU")) { isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; return; }
			if (til.equalsIgnoreCase("RC")) { isolationLevel = Connection.TRANSACTION_READ_COMMITTED; return; }
			if (til.equalsIgnoreCase("RR")) { isolationLevel = Connection.TRANSACTION_REPEATABLE_READ; return; }
			if (til.equalsIgnoreCase("S")) { isolationLevel = Connection.TRANSACTION_SERIALIZABLE; return; }
	
			if (! til.equals("")) 
			{ 
				logMessage ("Invalid transaction isolation level specified: " + til); 
				syncPoint.leave();
				return;
			}
			
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			syncPoint.leave();
		}
		catch (Exception ex)
		{
			logMessage("Error - Set Transaction Isolation Level :"+ ex.getMessage());
		}
	
	}
	
	/**
	 * Returns the JDBC constant name for the connection's current level, or "" when the level
	 * matches no isoLevel entry or the driver throws.
	 */
	public String getTransactionIsolationLevel( Connection conn )
	{
		String txIsolationLevel = "";
		
		try
		{
			if (conn.getTransactionIsolation() == isoLevel[0]) { txIsolationLevel = "TRANSACTION_NONE" ; }
			if (conn.getTransactionIsolation() == isoLevel[1]) { txIsolationLevel = "TRANSACTION_READ_UNCOMMITTED" ; }
			if (conn.getTransactionIsolation() == isoLevel[2]) { txIsolationLevel = "TRANSACTION_READ_COMMITTED" ; }
			if (conn.getTransactionIsolation() == isoLevel[3]) { txIsolationLevel = "TRANSACTION_REPEATABLE_READ" ; }
			if (conn.getTransactionIsolation() == isoLevel[4]) { txIsolationLevel = "TRANSACTION_SERIALIZABLE" ; }
		}
		catch (SQLException ex)
		{
			logMessage("Error - get Transaction Isolation Level :"+ ex.getMessage());
		}
	
		return txIsolationLevel;
	}
		
	/**
	 * Decides per user: with COMMIT_USER1, user 1 commits and user 2 rolls back; with COMMIT_USER2
	 * the roles swap; any other type makes users 1 and 2 both commit, and other IDs do nothing.
	 */
	public void setTransactionCommit(TxTYPE commitType, Connection conn)
	{
	/*	Set Transaction Commit or Rollback for each user based on the
		commit type (default: both users commit)*/
				
		if ( commitType == TxTYPE.COMMIT_USER1)
		{
			// A non-numeric threadID makes parseInt throw here, and nothing in this method catches
			// it.
			if(Integer.parseInt(threadID.trim()) == 1) { commitTransaction(true, conn); }
			if(Integer.parseInt(threadID.trim()) == 2) { commitTransaction(false, conn); }	
		}
		
		else if ( commitType == TxTYPE.COMMIT_USER2)
		{
			if(Integer.parseInt(threadID.trim()) == 1) { commitTransaction(false, conn); }
			if(Integer.parseInt(threadID.trim()) == 2) { commitTransaction(true, conn); }	
		}
		
		else
			if(Integer.parseInt(threadID.trim()) == 1 || 
					Integer.parseInt(threadID.trim()) == 2) { commitTransaction(true, conn); }		
	}
		
	/**
	 * Commits when commitFlag is true and rolls back otherwise; a SQLException is logged with its
	 * state and code and not rethrown, so the sequence goes on to its next rendezvous.
	 */
	public void commitTransaction( boolean commitFlag, Connection conn )
	{
		// Perform Commit/Rollback Transaction based on the boolean flag
		
		String phase = "";
	
		try
		{
			if ( commitFlag ) 
			{
				phase = "Commit Transaction";
	
				// Commit Transaction
				conn.commit();
				
				logMessage("USER "+threadID.trim()+": COMMITS");
			}
			else if ( ! commitFlag ) 
			{
				phase = "Rollback Transaction";
	
				// Rollback Transactions
				conn.rollback();							
				logMessage("USER "+threadID.trim()+": ROLLBACKS");
			}
			
		}
	
		catch (SQLException ex)
		{
			logMessage("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}
	}

	public String getConnectionUrl(String hostname, String dbname, String service)
	{
		phase = "Parse Connection URL";
		try
		{
			// Validate that the service is a port number
			Integer.parseInt(service);			
			url = "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
		}
		catch(NumberFormatException nfe)
		{
			// On a non-numeric or null service, only a log entry is written and the url field is
			// returned as it was, which is null in the first case.
			logMessage("SQL Exception received at " + phase +":"+ nfe.getMessage());
		}	
		return url;
	}
		
	// Open a connection
	public synchronized Connection createConnection(String url, String usernamwe, String password)
	{
		phase = "";
		// Stays null when the driver class cannot be loaded or the connection fails; runTests then
		// throws on setTransactionIsolation and this worker leaves the rendezvous.
		Connection conn = null;
		try
		{
			// Loading the driver class lets the driver register with DriverManager before
			// getConnection looks it up.
			Class.forName(driverName);
			phase = "Creating connection!!!";
			conn =   DriverManager.getConnection(url,username, password);
		} catch (ClassNotFoundException ex) {
		} catch (SQLException ex) {
			logMessage("SQL Exception received at " + phase + ":" + ex.getMessage());
		} 	
		
		return conn;
		
	}	
	
	/**
	 * Closes the statement before its connection, skipping either one when it is null or already
	 * closed; a failure is logged and leaves later steps undone.
	 */
	public void cleanupConnections(Connection conn, PreparedStatement prstmt)
	{
		//Cleanup Resources
		String phase = "";
		
		phase = "Cleanup: Close the Prepare Statement object";
		try {
			if(prstmt != null && !prstmt.isClosed()){
			prstmt.close();}	
			
			phase = "Cleanup: Close the connection";
			
			if(conn != null && !conn.isClosed()) {		
			conn.close();}
			
			logMessage("USER "+threadID.trim()+": Cleanup Done !!...");
		}	
		catch (SQLException ex) {
			logMessage("USER "+threadID+" failed during "+ phase +" - message: " + ex.getMessage());
			logMessage("SQL Exception received while "+ phase); 
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Error Code:   " + ex.getErrorCode());	
		}
		catch (Exception e) {
			logMessage("Unexpected exception received at " + phase + "\n" + e.getMessage());
		}		
	}
	
	// Set Connection AutoCommit on or off
	public void setAutocommitOn(Connection conn, boolean flag ){
		
		// With autocommit off, each statement stays in an open transaction until commitTransaction
		// commits or rolls back; a SQLException from the driver is ignored.
		try	{
			// True-On ; False-Off
			if(flag == true){
			conn.setAutoCommit(true);
			}	else {		
			conn.setAutoCommit(false);}

		} catch (SQLException ex) {}
		
	}

	/**
	 * Builds the statement text from the schema chosen by tabtype, the queryType text and
	 * tabCount, then prepares it as a CallableStatement; it returns null when preparing fails,
	 * which executeStatement treats as a skipped execution.
	 */
	public CallableStatement prepareStatement(Connection conn, String queryType, int tabCount) 
	{
		CallableStatement callStatmt = null;
		String querytext = "";
		String schemaName = "";	
		int currentTxIsoLevel = -1;
		phase = "";
	
		try
		{
			 phase = "PREPARE " +task;
			 logMessage("USER "+ threadID.trim() +": PHASE "+ phase);
			 schemaName = getSchema(tabtype);
			 querytext = sqlQuery.buildSQLQuery(schemaName, queryType, tabCount);
			 logMessage("USER "+ threadID.trim() +": SQLQuery :" + querytext);
			 // The level is read before prepareCall so that verifyErrorMessage can judge a prepare
			 // failure by it; if this call itself throws, the level stays -1 and the READ
			 // UNCOMMITTED rule there does not apply.
			 currentTxIsoLevel = conn.getTransactionIsolation();
			 callStatmt = conn.prepareCall(querytext);

			if (callStatmt == null)
			{
				logMessage("USER "+ threadID.trim() +": PREPARE Statement Failed. Skip EXECUTION");
			}
			else
				logMessage("USER "+ threadID.trim() +": PHASE " +phase+" DONE"); 		
		}
		catch (SQLException ex)
		{
			if (!verifyErrorMessage(currentTxIsoLevel, phase, ex.getMessage())){
				logMessage("Thread "+threadID+" failed while "+ phase +" - message: " + ex.getMessage());
				logMessage("SQL Exception received while "+ phase); 
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Error Code:   " + ex.getErrorCode());	
			}
		}
		
		return callStatmt;
	}
	
	/**
	 * Runs the prepared statement according to its QUERYTYPE and returns the update count, the
	 * first column of a call's first row, or -1 when the statement is null, the type falls to the
	 * default branch or a SQLException occurs.
	 */
	public int executeStatement(CallableStatement callSt, QUERYTYPE queryType)
	{
		int resultCount=-1;
		int currentTxIsoLevel = -1;
		int rowCount=0;
		phase = "";
		String tablename = "";
		String procName = "";
	
		try
		{
			// Hardcode the phase
			 phase = "EXECUTE " +task;
			 logMessage("USER "+ threadID.trim() +": PHASE "+ phase);
			
			if (callSt == null) 
				{
				logMessage("USER "+ threadID.trim() +": PREPARE FAILED. EXECUTION SKIPPED"); 				
				} 
			
			else
			   {		
				// Recorded so the catch block can pass the connection's level to
				// verifyErrorMessage.
				currentTxIsoLevel = callSt.getConnection().getTransactionIsolation();				
		
				switch (queryType) {

				case CREATE:
				case CREATE_TABLE:
				case CREATE_VIEW: 
				case CREATE_SYN:								
				case GRANT:
				case ALTER:				
				case DROP:
				case DROP_TABLE:
				case DROP_VIEW:
				case DROP_SYN:		
					// A statement that returns nothing gives an update count of 0 under JDBC, so 0
					// marks a completed DDL statement and triggers the existence check on the
					// object SQLQueries names.
					resultCount = callSt.executeUpdate();
					// If Drop succeeds resultCount = 0 - verify the table is dropped
					if (resultCount==0)
					{
						dbObject = sqlQuery.databaseObject();
														
						testTableDropped(callSt.getConnection(), dbObject);					
					}
					logMessage("USER "+ threadID.trim()  +": " +queryType.name()+ " PHASE "+ phase +" DONE");
					break;
					
				case DROP_PROC:
				case DROP_INSPROC:
				case DROP_UPDPROC:
				case DROP_DELPROC:
				case DROP_SELPROC:
					// For a completed procedure drop, the name is derived from tabtype and the
					// tabCount field, as in getProcnames.
					resultCount = callSt.executeUpdate();
					
					// If Drop succeeds resultCount = 0 - look up the procedure name
					if (resultCount==0)
					{
						procName = getProcnames(tabtype, tabCount);			
					}
					logMessage("USER "+ threadID.trim()  +": "+ phase +" DONE");	
					break;
				
				case CALL_PROC:
				case CALL_INSPROC:
				case CALL_DELPROC:
				case CALL_UPDPROC:
				case CALL_SELPROC:
					
					// execute() returns true when the call produced a result set. Otherwise the
					// update count of that same execution is read.
					if (callSt.execute())
					{
						callSt.setFetchSize(rowsFetchSize);
						// Kept in the rs field so that CallPauseTSequence1 can go on reading it
						// after this method returns.
						rs = callSt.getResultSet();
						
						// The loop is skipped for CallPauseTSequence1, leaving every row unread;
						// otherwise, for a result of 5 rows, column 1 of the first row becomes
						// resultCount and the other 4 are counted in rowCount.
						while(!testSequence.trim().equalsIgnoreCase("CallPauseTSequence1") && rs.next())
						{
							// On the first row, the getInt(1) assignment below replaces anything
							// added here; on later rows, each updated row adds 1 to resultCount.
							if (rs.rowUpdated()) { resultCount++;}
							
							if (rs.isFirst()) { resultCount=rs.getInt(1); }
							else { rowCount++; }							
						}	
						if (queryType==QUERYTYPE.CALL_SELPROC){
							logMessage("USER " +threadID.trim() +": CALL SELECT PROC DONE -" 
												+" RETURNED ROWS :- " + rowCount);
						}
						else if (queryType==QUERYTYPE.CALL_INSPROC|| queryType==QUERYTYPE.CALL_DELPROC || 
								queryType==QUERYTYPE.CALL_UPDPROC)
						{
							logMessage("USER "+ threadID.trim() +": "+queryType.name()+" DONE"+ " - ROWS AFFECTED :- " +resultCount ); 
						}			
					}
					else
					{
						// No result set means the call's outcome is an update count; only a count
						// of 0 is logged as a finished call.
						resultCount = callSt.getUpdateCount();			
					 if (resultCount == 0) {
							 logMessage("USER " +threadID.trim() +": CALL PROCEDURE DONE");
						}
					}							
					break;		

				case SELECT:
											
					// Counts every row of the query; resultCount stays -1 for a SELECT.
					rs = callSt.executeQuery();
					while (rs.next()) { rowCount++;}					
					logMessage("USER "+ threadID.trim() +": SELECT" + " RETURNED ROWS :- " + rowCount);

					break;	
				
				case INSERT:
				case UPDATE:
				case DELETE:
				        resultCount = callSt.executeUpdate();    
				        logMessage("USER "+ threadID.trim()  +": "+ queryType.name()+ " PHASE "+ phase + " DONE"); 
				        logMessage("USER "+ threadID.trim()  +": ROWS AFFECTED - " + resultCount ); 
				    
				        break;

				default:
					break;
				}
			   }
		}
		
		catch (SQLException ex)
		{
			// A null statement never reaches the driver and so cannot throw, but the check keeps
			// the error logging tied to a statement that existed.
			if(callSt != null) 
			{
				if (!verifyErrorMessage(currentTxIsoLevel, phase, ex.getMessage()))
				{			
					logMessage("Thread "+threadID+" failed while "+ phase +" - message: " + ex.getMessage());
					logMessage("SQL Exception received while "+ phase); 
					logMessage("SQLState: " + ex.getSQLState());
					logMessage("Error Code:   " + ex.getErrorCode());	
				}	
			}
		}

		return resultCount;
	}
	
	/**
	 * Reports whether the driver message is an expected one by checking it against expExceptions
	 * on each pass of the loop, returning true at the first match and logging it as expected; any
	 * other outcome leaves the detailed logging to the caller.
	 */
	private synchronized boolean verifyErrorMessage(int txIsolationlevel,String phase, String actualExMessage)
	{				
		boolean ifexpectedError = false;
		try
		{
			for (String expectedMessage : expExceptions)
				{
					// If Transaction Isolation Level is READ_UNCOMMITTED, and it fails only while PREPARE STATEMENT 
					// with the following error - Expect and continue.
					if (txIsolationlevel == Connection.TRANSACTION_READ_UNCOMMITTED && phase.contains("PREPARE"))
					{
						if (actualExMessage.trim().equalsIgnoreCase(expExceptions[0]) )
					   {
						   logMessage("USER " +threadID.trim() +": Expected Error: "+ actualExMessage);							   
						   ifexpectedError = true;						
						   return ifexpectedError;
					   }
					}
					else if (actualExMessage.trim().endsWith("is not accessible as it is being dropped/used. (17146)"))
					{
					   logMessage("USER " +threadID.trim() +": Expected Error: "+ actualExMessage);	
					   ifexpectedError = true;			
					   return ifexpectedError;
					}
					
					else if (actualExMessage.trim().startsWith(expectedMessage))
					{
						logMessage("USER " +threadID.trim() +": Expected Error: "+ actualExMessage);							   
						ifexpectedError = true;	
						return ifexpectedError;
					}
				}
		}		
		catch(Exception ex)
		{
			logMessage("Thread "+threadID+" failed while "+ phase +" - message: " + ex.getMessage());
		}		

		// Also false when a null message makes trim throw; the catch logs it and the loop ends.
		return ifexpectedError;
	}
	
	/**
	 * Copies temp.log line by line into outputFile plus .out, ending each line with "\n"; an
	 * outFile of run1 gives run1.out, and an IOException is ignored.
	 */
	public void writeToOutfile(String outputFile)
	{
		//Redirect the message buffer and write into the given filename
		FileWriter fileios = null;
    	
		try 
		{
			SQLFILE = outputFile + ".out";
			fileios = new FileWriter(SQLFILE);						 
			
			//  Now, open the temp.log again 
			in = new BufferedReader(new FileReader("temp.log"));

			// Read from temp.log and write the content into the output file
			while ((line = in.readLine()) != null)			
			{ 
					fileios.write(line);	
					fileios.write("\n");
			}			
			in.close();						
			fileios.close();
			
		} 
		catch (IOException e)
			{}
		
	}

	/**
	 * SAME puts both users on DBAUSER1; DIFF puts user 1 on DBAUSER1 and user 2 on DBAUSER2; any
	 * other type, or another ID, gives "".
	 */
	private String getSchema(String schemaType)
	{
		String schemaName = "";
				
		try
		{
			// Execute both user operations on same schema
			if (schemaType.equalsIgnoreCase("SAME"))				 
			{	schemaName = "DBAUSER1" ;}				
			
			else if (schemaType.equalsIgnoreCase("DIFF"))
			{				
				if (Integer.parseInt(threadID.trim()) == 1){	
			    schemaName = "DBAUSER1"; }
				else if (Integer.parseInt(threadID.trim()) == 2){
				schemaName = "DBAUSER2"; }	
			}
		} catch (Exception e) {
			logMessage("Thread "+threadID+" failed while getSchemaName()" +" - message: " + e.getMessage());
			logMessage("Exception occured in " + phase);	
			logMessage("Unexpected exception received in " + phase + "\n" + e.getMessage());
			}

		return schemaName;
	}
	
	private String getSQLQuery(String dbObjectName, String sqlType) {
		String querytext = "";
		String taskType = "";
		
		try {
			if (sqlType.trim().toUpperCase().startsWith("CALL_PROC")) 
			{  querytext = "{CALL " + dbObjectName.trim() + "(5)}"; }
			else if (sqlType.trim().toUpperCase().startsWith("DROP_PROC")) 
			{  querytext = "DROP PROCEDURE " + dbObjectName.trim(); }
			else if (sqlType.trim().toUpperCase().startsWith("SELECT")) 
			{querytext = "SELECT * FROM DBAUSER1."+ dbObjectName.trim(); }
			else if (sqlType.trim().toUpperCase().startsWith("INSERT")) 
			{querytext = "INSERT INTO DBAUSER1." + dbObjectName.trim() + " VALUES(5,5)"; }
			else if (sqlType.trim().toUpperCase().startsWith("UPDATE")) 
			{querytext = "UPDATE DBAUSER1." + dbObjectName.trim() + " SET C2=10 WHERE C2=2"; }
			else if (sqlType.trim().toUpperCase().startsWith("DELETE")) 
			{querytext = "DELETE FROM DBAUSER1."	+ dbObjectName.trim() + " WHERE C2=1"; }
			else if (sqlType.trim().toUpperCase().startsWith("DROP")) 
			{querytext = "DROP TABLE DBAUSER1." + dbObjectName.trim(); }
			else if (sqlType.trim().toUpperCase().startsWith("CREATE")) 
			{
				querytext = "CREATE TABLE DBAUSER1." + dbObjectName.trim()
						+ " (C1 int, C2 int) AREA \"TenantArea20\"";
			}
			logMessage("USER " + threadID.trim() + ": SQL Query- "+ querytext);
		} catch (Exception ex) {
		}
	
	 return querytext;
	}		
	
	/**
	 * DIFF_PROC gives each user its own procedure, so tabCount 3 yields DBAUSER1.SPROCA_3 for user
	 * 1 and DBAUSER2.SPROCB_3 for user 2; SAME_PROC gives both DBAUSER1.SPROC3; any other type
	 * gives "".
	 */
	private String getProcnames(String dbObjType, int tabCount)
	{
		String dbObjectName = "";
		String schemaName = "";
		
		try
		{
			if (dbObjType.equalsIgnoreCase("DIFF_PROC"))
			{				
				if (Integer.parseInt(threadID.trim()) == 1)
				{	
					dbObjectName = "DBAUSER1.SPROCA_" + tabCount;                          
				}
				else if (Integer.parseInt(threadID.trim()) == 2)
				{
					dbObjectName = "DBAUSER2.SPROCB_" + tabCount;                          
				}	
			}
			else if (dbObjType.equalsIgnoreCase("SAME_PROC")) 
			{		
				dbObjectName = "DBAUSER1.SPROC" +tabCount;
			}								
			
		} catch (Exception e) {
			logMessage("Thread "+threadID+" failed while getTablenames()" +" - message: " + e.getMessage());
			logMessage("Exception occured in " + phase);	
			logMessage("Unexpected exception received in " + phase + "\n" + e.getMessage());
		}

		return dbObjectName;
	}	
	
	/**
	 * Gives TabA<n> or TabB<n> per user when the tabtype field is PROC, Tab<n> when the tableType
	 * argument is same, and "" otherwise.
	 */
	private String getTablenames(String tableType, int tabCount)
	{
		String tablename = "";
		
		try
		{
			if (tabtype.equalsIgnoreCase("PROC"))
			{				
				if (Integer.parseInt(threadID.trim()) == 1)
				{	
					tablename = "TabA" + tabCount;                          
				}
				else if (Integer.parseInt(threadID.trim()) == 2)
				{
					tablename = "TabB" + tabCount;                          
				}	
			}
			else if (tableType.equalsIgnoreCase("same")) 
			{		
				tablename = "Tab" +tabCount;
			}								
			
		} catch (Exception e) {
			logMessage("Thread "+threadID+" failed while getTablenames()" +" - message: " + e.getMessage());
			logMessage("Exception occured in " + phase);	
			logMessage("Unexpected exception received in " + phase + "\n" + e.getMessage());
		}

		return tablename;
	}
	
	/**
	 * Checks whether the table named from tableType and tableCount still exists; commitVal does
	 * not affect the check.
	 */
	public void TestVerification (TxTYPE commitVal,
			  Connection conn, String tableType,
			  int tableCount)
	{	
		// Verify the table is really dropped
		testTableDropped(conn, getTablenames(tableType, tableCount));
	}
	
	/**
	 * Looks the name up through DatabaseMetaData.getTables in any catalog and schema, and logs
	 * Exists if any TABLE row comes back and Dropped if none; the name is treated as a pattern, so
	 * % or _ in it can match other tables, and a SQLException is ignored.
	 */
	private void testTableDropped(Connection conn, String tablename)
	{	
		try {
			DatabaseMetaData meta = conn.getMetaData();
			
			ResultSet tables = meta.getTables(null, null, tablename, new String[]{"TABLE"});
			
			if (tables.next())
			{
				logMessage("USER "+ threadID.trim() +": TABLE " + tablename + " Exists");
			}
			else
			{
				logMessage("USER "+ threadID.trim() +": TABLE " + tablename + " Dropped");
			}			
		} 
		catch (SQLException ex){}	
	}
	
    /**
     * Calls the sequence method whose name equals testSequence, ignoring case; the names differ,
     * so at most one runs, and an unknown name runs nothing while runTests carries on.
     */
    public void runTestSequence(Connection conn, TxTYPE commitVal,
							    String stmtText, int tableCount)
    {
    	
    	if(testSequence.trim().equalsIgnoreCase("TestSequence1"))
    	{
    		    TestSequence1(conn, commitVal, stmtText, tableCount);
    	}
		else if(testSequence.trim().equalsIgnoreCase("TestSequence2"))
		{
			TestSequence2(conn, commitVal, stmtText, tableCount);
		}
		else if(testSequence.trim().equalsIgnoreCase("TestSequence3"))
		{
			TestSequence3(conn, commitVal, stmtText, tableCount);
		}		
		else if(testSequence.trim().equalsIgnoreCase("TestSequence4"))
		{
			TestSequence4(conn, commitVal, stmtText, tableCount);
		}
		else if(testSequence.trim().equalsIgnoreCase("TestSequence5"))
		{
			TestSequence5(conn, commitVal, stmtText, tableCount);
		}
		else if(testSequence.trim().equalsIgnoreCase("TestSequence6"))
		{
			TestSequence6(conn, commitVal, stmtText, tableCount);
		}
		else if(testSequence.trim().equalsIgnoreCase("TestSequence7"))
		{
			TestSequence7(conn, commitVal, stmtText, tableCount);
		}
		else if(testSequence.trim().equalsIgnoreCase("TestSequence8"))
		{
			TestSequence8(conn, commitVal, stmtText, tableCount);
		}
		else if(testSequence.trim().equalsIgnoreCase("TestSequence9"))
		{
			TestSequence9(conn, commitVal, stmtText, tableCount);
		}		
	
		// Schema cache tests
		if(testSequence.trim().equalsIgnoreCase("CacheTestSequence3"))
		{
			CacheTestSequence3(conn, commitVal, stmtText, tableCount);
		}
		
		// DDL Statement on an Persistent Procedure  
		if(testSequence.trim().equalsIgnoreCase("CallPauseTSequence1"))
		{
			CallPauseTSequence1(conn, stmtText, tableCount);
		}
	   
	    // Concurrent DDL
	    if(testSequence.trim().equalsIgnoreCase("concurrDDLTSequence1"))
		{
	    	concurrDDLTSequence1(conn, commitVal, stmtText, tableCount);
		}
		else if(testSequence.trim().equalsIgnoreCase("concurrDDLTSequence2"))
		{
			concurrDDLTSequence2(conn, commitVal, stmtText, tableCount);
		}
    }
    
    /**
     * Fully serial: user 1 prepares, executes and commits, and only after the rendezvous does user
     * 2 do the same.
     */
    private void TestSequence1(Connection conn, TxTYPE commitVal,
    									String stmtText, 
    									int tableCount)
    { 	
    	
    	CallableStatement callSt = null;
    	
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run Test Sequence 1 .....");
												
			callSt = prepareStatement(conn, stmtText, tableCount);
			
			executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
			
			setTransactionCommit(commitVal, conn);	
		}
		
		syncPoint.rendezvous();
    	
		if (Integer.parseInt(threadID.trim()) == 2)
		{				
			callSt = prepareStatement(conn, stmtText, tableCount);
			
			executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
				
			setTransactionCommit(commitVal, conn);				
		}
			
		syncPoint.rendezvous();	    	
	
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{
			TestVerification(commitVal, conn, tabtype, tableCount);
	    }
		syncPoint.rendezvous();
    }
    
    /**
     * User 1 executes and keeps its transaction open while user 2 prepares; user 1 then commits,
     * and user 2 executes its earlier prepared statement and commits.
     */
    private void TestSequence2(Connection conn, TxTYPE commitVal,
    String stmtText, int tableCount)
    { 
    	int getThread1Res=-1;
    	int getThread2Res=-1;
    	CallableStatement callSt = null;

	if (Integer.parseInt(threadID.trim()) == 1)
	{
		logMessage(".....Run Test Sequence 2 .....");
										
		callSt = prepareStatement(conn, stmtText, tableCount);
		
		getThread1Res = executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
		
	}
	
	syncPoint.rendezvous();
	
	if (Integer.parseInt(threadID.trim()) == 2)
	{				
		callSt = prepareStatement(conn, stmtText, tableCount);
	}
	syncPoint.rendezvous();	
	
	if (Integer.parseInt(threadID.trim()) == 1)
	{					
		setTransactionCommit(commitVal, conn);
	}
	syncPoint.rendezvous();	
	
	if (Integer.parseInt(threadID.trim()) == 2)
	{					
		getThread2Res =  executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
		
		setTransactionCommit(commitVal, conn);
	}				
	syncPoint.rendezvous();		
	
	if (queryType(stmtText) == QUERYTYPE.DROP)
	{		
		TestVerification(commitVal, conn, tabtype, tableCount);
	}
	 syncPoint.rendezvous();
    }
    
    /**
     * Both users execute while user 1's transaction is still open; user 1 commits first and user 2
     * commits after the next rendezvous.
     */
    public void TestSequence3(Connection conn, TxTYPE commitVal,
    						String stmtText, int tableCount)
    { 
    	int getThread1Res=-1;
    	int getThread2Res=-1;

    	CallableStatement callSt = null;
    	
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run Test Sequence 3 .....");
									
			callSt = prepareStatement(conn, stmtText, tableCount);
							
			getThread1Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);
			
			getThread2Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
				
		}				
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
		
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
					
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{								
			TestVerification(commitVal, conn, tabtype, tableCount);			
		}
		syncPoint.rendezvous();
    }
    
    /**
     * User 1 executes and holds its transaction while user 2 prepares, executes and commits; user
     * 1 commits last.
     */
    public void TestSequence4(Connection conn, TxTYPE commitVal,
    							String stmtText, int tableCount)
        { 
    	
    	int getThread1Res=-1;
    	int getThread2Res=-1;

    	CallableStatement callSt = null;
    	
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run Test Sequence 4 .....");
									
			callSt = prepareStatement(conn, stmtText, tableCount);
							
			getThread1Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);
			
			getThread2Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
			
			setTransactionCommit(commitVal, conn);
		}				
		syncPoint.rendezvous();		
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
					
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{								
			TestVerification(commitVal, conn, tabtype, tableCount);			
		}
		syncPoint.rendezvous();
        }
    
	/**
	 * Both users prepare before either executes; user 1 then executes and commits, and user 2
	 * executes the statement it prepared two steps earlier and commits.
	 */
	public void TestSequence5(Connection conn, TxTYPE commitVal,
			String stmtText, int tableCount)
    { 
		int getThread1Res=-1;
		int getThread2Res=-1;
		
		CallableStatement callSt = null;
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run Test Sequence 5 .....");
					
			callSt = prepareStatement(conn, stmtText, tableCount);							
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);							
					
		}				
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			getThread1Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 								
			
			setTransactionCommit(commitVal, conn);			
						
		}
		syncPoint.rendezvous();	
		
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			getThread2Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));			
			
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
					
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{								
			TestVerification(commitVal, conn, tabtype, tableCount);			
		}
		syncPoint.rendezvous();			
    }
    
	/**
	 * Both prepare, then both execute in turn with neither transaction ended, then user 1 commits
	 * and user 2 commits.
	 */
	public void TestSequence6(Connection conn, TxTYPE commitVal,
			String stmtText, int tableCount)
    { 		
		int getThread1Res=-1;
		int getThread2Res=-1;
		
		CallableStatement callSt = null;
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run Test Sequence 6 .....");
					
			callSt = prepareStatement(conn, stmtText, tableCount);							
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);							
					
		}				
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			getThread1Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));							
			
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			getThread2Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));							
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	

		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();					
					
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{								
			TestVerification(commitVal, conn, tabtype, tableCount);			
		}
		syncPoint.rendezvous();			
    }
    
	/**
	 * Both prepare and user 1 executes; user 2 then executes and commits while user 1's
	 * transaction is open, and user 1 commits last.
	 */
	public void TestSequence7(Connection conn, TxTYPE commitVal,
			String stmtText, int tableCount)
    { 
		int getThread1Res=-1;
		int getThread2Res=-1;
		
		CallableStatement callSt = null;
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run Test Sequence 7 .....");
					
			callSt = prepareStatement(conn, stmtText, tableCount);							
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);							
					
		}				
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			getThread1Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));							
			
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			getThread2Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));	
			
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();					
					
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{								
			TestVerification(commitVal, conn, tabtype, tableCount);			
		}
		syncPoint.rendezvous();	
    }

	/**
	 * User 1 only prepares, then user 2 prepares, executes and commits; user 1 then executes the
	 * statement prepared before user 2's work, and commits.
	 */
	public void TestSequence8(Connection conn, TxTYPE commitVal,
			String stmtText, int tableCount)
    { 
		int getThread1Res=-1;
		int getThread2Res=-1;
		
		CallableStatement callSt = null;
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run Test Sequence 8 .....");
					
			callSt = prepareStatement(conn, stmtText, tableCount);	
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);	
			
			getThread2Res = executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));							
										
			setTransactionCommit(commitVal, conn);
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			getThread1Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));	
									
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
					
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{								
			TestVerification(commitVal, conn, tabtype, tableCount);			
			
		}
		syncPoint.rendezvous();
    }
	
	/**
	 * User 1 prepares, user 2 prepares and executes, user 1 executes; the commits come in reverse
	 * order, user 2 first and user 1 last.
	 */
	public void TestSequence9(Connection conn, TxTYPE commitVal,
			String stmtText, int tableCount)
    { 
		int getThread1Res=-1;
		int getThread2Res=-1;
		
		CallableStatement callSt = null;
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage("......Run Test Sequence 9 .....");
					
			callSt = prepareStatement(conn, stmtText, tableCount);								
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);							
			
			getThread2Res = executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			getThread1Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));	
									
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			setTransactionCommit(commitVal, conn);														
						
		}
		syncPoint.rendezvous();	
					
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{					
			TestVerification(commitVal, conn, tabtype, tableCount);
		}
		syncPoint.rendezvous();
    }
	    
    /**
     * Each user executes twice: user 1 executes, user 2 executes, user 1 prepares and executes a
     * second statement, and user 2 rolls back before preparing and executing its second one; the
     * final commits run user 1 then user 2.
     */
    public void concurrDDLTSequence1(Connection conn, TxTYPE commitVal,
									String stmtText, int tableCount)
    { 
    	CallableStatement callSt = null;
    	CallableStatement callSt1 = null;
    	
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run concurrDDLTSequence1 .....");
													
			callSt = prepareStatement(conn, stmtText, tableCount);
			
			executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));							
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);	
			
			executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));	
			
			
		}
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{	  
			callSt1 = prepareStatement(conn, stmtText, tableCount);
			
			executeStatement(callSt1, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
			
		}
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{
			commitTransaction(false, conn);
			
			callSt1 = prepareStatement(conn, stmtText, tableCount);
			
			executeStatement(callSt1, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
			
		}
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			setTransactionCommit(commitVal, conn);
			
		}
		syncPoint.rendezvous();	
	
		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			setTransactionCommit(commitVal, conn);
									
		}
		syncPoint.rendezvous();		
    }
    
    /**
     * User 1 prepares but executes only after user 2 has prepared and executed; user 2 then rolls
     * back, prepares and executes again, and the commits run user 1 then user 2.
     */
    public void concurrDDLTSequence2(Connection conn, TxTYPE commitVal,
			String stmtText, int tableCount)
	{ 
		CallableStatement callSt = null;
		CallableStatement callSt1 = null;
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run concurrDDLTSequence2 .....");
													
			callSt = prepareStatement(conn, stmtText, tableCount);
												
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);	
			
			executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));	
			
			
		}
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{	  
			
			executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
			
		}
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{
			commitTransaction(false, conn);
			
			callSt1 = prepareStatement(conn, stmtText, tableCount);
			
			executeStatement(callSt1, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
			
		}
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			setTransactionCommit(commitVal, conn);
			
		}
		syncPoint.rendezvous();	
	
		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			setTransactionCommit(commitVal, conn);
									
		}
		syncPoint.rendezvous();		
    }
	
    // Schema cache tests
    public void CacheTestSequence3(Connection conn, TxTYPE commitVal,
    									String stmtText, int tableCount)
    { 
    	// After both users have executed, user 1 executes its same prepared statement a second
    	// time before any commit; user 1 then commits, followed by user 2.
    	int getThread1Res=-1;
    	int getThread2Res=-1;

    	CallableStatement callSt = null;
    	
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(".....Run Test Sequence 3 .....");
									
			callSt = prepareStatement(conn, stmtText, tableCount);
							
			getThread1Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
			
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callSt = prepareStatement(conn, stmtText, tableCount);
			
			getThread2Res=executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
				
			
		}				
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			executeStatement(callSt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase())); 
			
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			setTransactionCommit(commitVal, conn);
		}
		syncPoint.rendezvous();	
		
					
		if (queryType(stmtText) == QUERYTYPE.DROP)
		{								
			TestVerification(commitVal, conn, tabtype, tableCount);			
		}
		syncPoint.rendezvous();
    }
    
    // Test DDL Operation on a Persistent Stored Procedure
    public void CallPauseTSequence1(Connection conn, String stmtText, int tableCount)
    { 
    	// User 1 calls the procedure and reads part of its result, user 2 then runs its statement
    	// while that result is still open, and user 1 finishes reading before both commit in turn.
    	int rowCount=0;
    	int getThread2Res=-1;
    	int getThread1Res=-1;
    	CallableStatement callStmt = null;
    	
		if (Integer.parseInt(threadID.trim()) == 1)
		{
			logMessage(" .....Run CALL Pause DROP Proc Test Sequence 1 .....");
									
			callStmt = prepareStatement(conn, stmtText, tableCount);
			
			getThread1Res = executeStatement(callStmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));	
			
			// Fetch the rows in the Result Set
			try {
				// Makes rowsFetchSize (20) next() calls and counts the calls, not the rows that
				// were there; if rs is null, the NullPointerException is not caught here and
				// reaches runTests, which makes this worker leave the rendezvous.
				for (int i=1;i<= rowsFetchSize; i++)
				{
					rs.next();
					rowCount++;
				}				 
				logMessage("USER "+ threadID.trim() +": RS.NEXT(): Rows Fetched : " + rowCount);
			} catch (SQLException ex) {}
		}
		
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{					
			callStmt = prepareStatement(conn, stmtText, tableCount);
			
			getThread2Res = executeStatement(callStmt, QUERYTYPE.valueOf(stmtText.trim().toUpperCase()));
			
		}				
		syncPoint.rendezvous();
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			try {
				// Reads the rest of the result after user 2's statement has run; an error from the
				// driver is logged here.
				while (rs.next()){rowCount++;}				 
				logMessage("USER "+ threadID.trim() +": RS.NEXT(): Rows Fetched : " + rowCount);
			} catch (SQLException ex) {logMessage(" Error :" + ex.getMessage());}
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 1)
		{							
			commitTransaction(true, conn);		
		}
		syncPoint.rendezvous();	
		
		if (Integer.parseInt(threadID.trim()) == 2)
		{							
			commitTransaction(true, conn);
		}
		syncPoint.rendezvous();	
		
    }
    
	/**
	 * Runs 16 cases, one for each pair of isolation levels for users 1 and 2, stopping early once
	 * this worker has left the rendezvous; each case rereads arguments, connects, sets its level,
	 * runs the sequence and closes the connection.
	 */
	public void runTests (TxTYPE commitOption) {
		
		//Iterate all the Isolation Levels
		 for (int i=1; i<isoLevel.length && !leftRendezvous;i++){
			  for (int j=1; j<isoLevel.length && !leftRendezvous;j++){
				  
					// All workers start each case together here.
					syncPoint.rendezvous();	
				
					Connection con = null;
					CallableStatement callSt= null;
					
					if (Integer.parseInt(threadID.trim()) == 1)
						{  logMessage("===============================================");
							logMessage("====RUNNING TESTCASE " +i +"["+ j + "]======");
						    logMessage("===============================================");
						}
					
				 String phase = "At Run Phase";

				 try {
								 
					 // Rereading the arguments in every case means an empty required one ends the
					 // JVM in the first case.
					 getAndValidateArguments();
					 syncPoint.rendezvous();	
					 // User 2 sleeps before building its connection, which puts it behind user 1.
					 if (Integer.parseInt(threadID.trim()) == 2) {sleep(3000);} 

					 url = getConnectionUrl(hostname, dbname, service);
						 
					 con = createConnection(url, username, password);
					 
					 if (Integer.parseInt(threadID.trim()) == 1)
					   {
						 task1 = task;					     
					     // User 1 takes level i and user 2 level j, so case 1[4] pairs READ
					     // UNCOMMITTED with SERIALIZABLE.
					     con.setTransactionIsolation(isoLevel[i]);
					     logMessage("USER "+threadID.trim()+": "+ getTransactionIsolationLevel(con));
					   }
					   
					 else if (Integer.parseInt(threadID.trim()) == 2)
					   { 
						task2 = task;
						con.setTransactionIsolation(isoLevel[j]);
					    logMessage("USER "+threadID.trim()+": "+ getTransactionIsolationLevel(con));
					   }												

					  // With autocommit off, every statement of the sequence stays in an open
					  // transaction until the sequence commits or rolls back.
					  setAutocommitOn(con, false);

					 // Both connections are set up before any sequence step starts.
					 syncPoint.rendezvous();

					 runTestSequence(con, commitOption, task, tabCount); 
					
				 }
				 catch (SQLException sqlex) 
			 	 {
					 logMessage("Thread " + threadID + " failed while " + phase + " - message: " + sqlex.getMessage());		
					 logMessage("SQL Exception occured in " + phase);		
					 logMessage("Unexpected SQL exception received in " + phase + "\n" + sqlex.getMessage());		
					 // The exception skipped this thread's later rendezvous calls, so it leaves the
					 // rendezvous and runs no further cases; the other thread goes on alone.
					 syncPoint.leave();
					 leftRendezvous = true;
			 	 }
				 catch (Exception e)
				 {	
					logMessage("Thread " + threadID + " failed while " + phase + " - message: " + e.getMessage());
				    logMessage("Exception occured in " + phase);	
					logMessage("Unexpected exception received in " + phase + "\n" + e.getMessage());
					syncPoint.leave();
					leftRendezvous = true;
				 }
			 	 finally {
			 		 
			 		// The connections are closed one at a time: user 1 first, then the rendezvous,
			 		// then user 2; a thread that has left the rendezvous closes without meeting the
			 		// other. callSt is still null here, so only the connection is closed.
			 		if (Integer.parseInt(threadID.trim()) == 1) 
			 		{
			 			cleanupConnections(con, callSt);
			 		}
			 		if (!leftRendezvous)
			 			syncPoint.rendezvous();
			 		 
			 		if (Integer.parseInt(threadID.trim()) == 2)
			 		{
			 			cleanupConnections(con, callSt);
			 		}
			 	 }
				 
				 // Moves to new object names for the next case, since names built from tabCount
				 // change with it.
				 tabCount++;
			  }
		   }

	}
	
	/**
	 * Runs every case with COMMIT_ALL; a worker still in the rendezvous waits at the end so both
	 * finish their cases before each copies the log to its output file.
	 */
	@Override
	public void run() 
	{
		TxTYPE commitOption = TxTYPE.COMMIT_ALL;	
		runTests(commitOption);
		// Write the logged output to the output file
		if (!leftRendezvous)
			syncPoint.rendezvous();
		writeToOutfile(outFilename);
		
	}
	
}
