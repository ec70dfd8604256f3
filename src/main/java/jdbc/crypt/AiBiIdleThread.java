package jdbc.crypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;

/**
 * Writes marker rows (idnum -1, seqnum 1 then 2) that AiBiInsertThread polls for, idling between
 * them so the insert side holds an open transaction; optionally then floods uncommitted inserts.
 */
public class AiBiIdleThread extends ThreadParent

{

	
	private Connection con = null;
	private String    username = null;
	private String    password = null;
	private String    hostname = null;
	private String    service = null;
	private String    dbname = null;
	private String    url = null;
	private String    tablename = null;
	
	private String    msbeforecrash = null;
	private long      MsBeforeCrashNum = 0;
	
	// NOTE: a username is required, so there must be one for the test
	static final String URLBASE = "jdbc:datadirect:openedge://";
    static final String DRIVER = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    
	// Get paramaters necessary to set up
    //
    // Note: the following is inherited from ThreadParent
	//   argList - the arguments passed to the thread, keyed by name

	
    // Return TRUE if parameters OK - else FALSE		
	private boolean AiBiParametersOK()
	{
		// Every argument must be present; a missing key gives null and the equals calls throw
		// NullPointerException, which is not caught here.
		boolean OK = false;
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname   = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service  = (String)argList.get("$service");
		
		msbeforecrash = (String)argList.get("msbeforecrash");
		tablename = "AiBiTable";
		
		try
		{
			// Empty values are reported together in one message so all missing names show at once.
			if (username.equals("") || dbname.equals("") ||
			    hostname.equals("") || service.equals("") ||
			    msbeforecrash.equals("") )
			{
				 String errorString = "AiBiIdleThread - missing parameters:";
			     if (username.equals(""))
				     errorString += " username";
			     if (dbname.equals(""))
				     errorString += " dbname";
			     if (hostname.equals(""))
				     errorString += " hostname";
			     if (service.equals(""))
				     errorString += " service";
				 if (msbeforecrash.equals(""))
					 errorString += " msbeforecrash";
				     
			     System.out.println(errorString);
			     logMessage(errorString);
			     OK = false;
			}
			else
			{
				logMessage("AiBiIdleThread parameters...");
				logMessage("Username:      " + username);
				logMessage("Database:      " + dbname);
				logMessage("Host:          " + hostname);
				logMessage("Service:       " + service);
				logMessage("msbeforecrash: " + msbeforecrash);
				// confirm that numeric - do nothing if not
				MsBeforeCrashNum = Integer.parseInt(msbeforecrash);
				OK = true;
			}  // else parameters are OK
			
		} catch (NumberFormatException ex)
		{
			logMessage("AiBiIdleThread msbeforecrash not numeric");
			OK = false;
		}
		
		return OK;
	}  // end AiBiParametersOK
	
	public void run()
	{
		String    phase = "";
		
		// Fixed 300000 ms (five minutes) idle; the insert thread waits on the second marker, so
		// its whole run lasts at least this long.
		long numMillisecondsToIdle = 300000L;
		
		PreparedStatement pstInsert = null;
		String SQLStmt = null;

		// check for bad parameters
		if (!this.AiBiParametersOK())
			return;
		
		// If the service passed is numeric, then it is a Progress style
		//  service - otherwise it is AppServer
		//
		try
		{
			// Only tests whether the service is numeric; the value is discarded.
			Integer.parseInt(service);
			// successful = progress
			url = URLBASE + hostname + ":" + this.service + ";databaseName=" + this.dbname;
		} catch (NumberFormatException nfe)
		{
			// appserver
			url = URLBASE + hostname + ":-1;databaseName=" + this.dbname + ";serviceName=" + service;
		}

		
		try
		{
			// The option is added only for the crash run; zero or a negative msbeforecrash skips
			// both the option and the crash phase.
			if (MsBeforeCrashNum >0)
				// extra connection option for the crash test
				url += ";W=5";
			
			phase = "creating SQL connection";
			Class.forName(DRIVER);
			con = DriverManager.getConnection(this.url, this.username, this.password);
			logMessage("AiBiIdleThread IS CONNECTED");
			
			SQLStmt = "INSERT INTO pub." + tablename + " VALUES ( ?, ? )";
			pstInsert = con.prepareStatement(SQLStmt);
			// run the first phase of the test with autocommit off
			con.setAutoCommit(false);
			
			// save first marker record
			phase = "inserting first marker record";
			// idnum -1 with seqnum 1 is the first marker; it must be committed, or the insert
			// thread's query on its own connection cannot see it.
			pstInsert.setLong(1,-1);
			pstInsert.setLong(2, 1);
			pstInsert.executeUpdate();
			// Commit releases the marker so the insert thread may begin its inserts.
			con.commit();
			
			// sleep long enough for Insert Thread to pass beginning marker look
			phase = "idling";
			logMessage("AiBiIdleThread idling for " + numMillisecondsToIdle + " milliseconds.");
			// Sleeping with autocommit off but nothing pending leaves this connection idle while
			// the other thread's inserts are open.
			Thread.currentThread().sleep(numMillisecondsToIdle,0);			
			logMessage("AiBiIdleThread idle is done.");
			
			phase = "inserting second maker record";
			// seqnum 2 marks the end of the idle; the insert thread waits for this row before
			// ending its transaction.
			pstInsert.setLong(1,-1);
			pstInsert.setLong(2, 2);
			pstInsert.executeUpdate();
			con.commit();

			if (MsBeforeCrashNum > 0)
			{
				// fast message test
				// pause, then cause a crash during the pause
				phase = "pausing before crashing database";
				logMessage("AiBiIdleThread pausing for " + MsBeforeCrashNum + " milliseconds.");
				Thread.currentThread().sleep(MsBeforeCrashNum,0);
				
				// now cause a crash 
				phase = "crashing the database";
				logMessage("AiBiIdleThread crashing the database.");
				
				// insert records up to sequence number 200000 without committing
				// to crash the database
				//
				long RecSeqNum = 99;
				// Seqnums start at 99 and nothing is committed, so about 199901 rows build up in
				// one open transaction.
				for (RecSeqNum = 99; RecSeqNum < 200000; RecSeqNum++)
				{
					pstInsert.setLong(1,-1);
					pstInsert.setLong(2,RecSeqNum);
					pstInsert.executeUpdate();
				}
			}   // end if we are doing the fastMsg test
			
			phase = "closing the connection";
			// Reached only when no exception was thrown; nulling con stops the second close below.
			con.close();
			con = null;
		} catch (SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());		
			logMessage ("SQL Exception received while " + phase);
			logMessage ("SQLState: " 		+ ex.getSQLState());
			logMessage ("Message:  " 		+ ex.getMessage());
			logMessage ("Error Code:   " 	+ ex.getErrorCode());
		} catch (InterruptedException ex) 
		{
	    	System.out.println("Interrupted while " + phase);
	    	logMessage("Interrupted while " + phase);
		} catch (java.lang.ClassNotFoundException ex)
		{
	    	System.out.println("Unable to instantiate JDBC driver");
	    	logMessage("Unable to instantiate JDBC driver");
		}
		
		// make sure the connection is closed
		if (con != null)
		{
			phase = "closing the connection";
			try 
			{
				con.close();
			} catch (SQLException ex)
			{
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());		
				logMessage ("SQL Exception received while " + phase);
				logMessage ("SQLState: " 		+ ex.getSQLState());
				logMessage ("Message:  " 		+ ex.getMessage());
				logMessage ("Error Code:   " 	+ ex.getErrorCode());
			}
		}   // end if connection still open
		
	}  // end run method
}  // end AiBiIdleThread
