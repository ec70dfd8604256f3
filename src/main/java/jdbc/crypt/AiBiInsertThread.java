package jdbc.crypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;

/**
 * Inserts insertnum rows under one uncommitted transaction between the idle thread's two markers,
 * then commits or rolls back by the transact parameter.
 */
public class AiBiInsertThread extends ThreadParent

{

	private Connection con = null;
	private String    username = null;
	private String    password = null;
	private String    hostname = null;
	private String    service = null;
	private String    dbname = null;
	private String    clientnum = null;
	private long      ClientNumLong = 0;
	private String    insertnum = null;
	private long      InsertNumLong = 0;
	private String    transact = null;
	private String    url = null;
	private String    TableName = null;
		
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
		boolean OK = false;
		// Any missing argument is null and the equals checks then throw NullPointerException,
		// which is not caught here.
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname   = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service  = (String)argList.get("$service");
		clientnum = (String)argList.get("clientnum");
		insertnum = (String)argList.get("insertnum");
		transact  = (String)argList.get("transact");
		
		TableName = "AiBiTable";
		
		try
		{
			if (username.equals("") || dbname.equals("") ||
				hostname.equals("") || service.equals("") ||
				clientnum.equals("") || insertnum.equals("")	||
				transact.equals("")		)
			{
				 // This message shares the idle thread's prefix though it comes from the insert
				 // thread.
				 String errorString = "AiBiIdleThread - missing parameters:";
			     if (username.equals(""))
				     errorString += " username";
			     if (dbname.equals(""))
				     errorString += " dbname";
			     if (hostname.equals(""))
				     errorString += " hostname";
			     if (service.equals(""))
				     errorString += " service";
			     if (clientnum.equals(""))
				     errorString += " clientnum";
			     if (insertnum.equals(""))
				     errorString += " insertnum";
			     if (transact.equals(""))
				     errorString += " transact";

			     // No OK assignment is needed here; it stays false from its start value.
			     System.out.println(errorString);
			     logMessage(errorString);
			}
			else
			{
				logMessage("Username: " + username);
				logMessage("Database: " + dbname);
				logMessage("Host:     " + hostname);
				logMessage("Service:  " + service);
				logMessage("ClientNum:" + clientnum);
				logMessage("InsertNum:" + insertnum);
				logMessage("TransAct:" + transact);
				// confirm that numeric - do nothing if not
				ClientNumLong = Integer.parseInt(clientnum);
				InsertNumLong = Integer.parseInt(insertnum);
				OK = true;
			}  // else parameters are OK
			
		} catch (NumberFormatException ex)
		{
			logMessage("clientnum or insertnum not numeric");
			OK = false;
		}
		
		return OK;
	}  // end AiBiParametersOK

	private void AiBiWaitForMarker(int MarkerNum)
	{
		boolean MarkerFound = false;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String    SelectText = null;
		String    phase = "";
		
		try
		{
			// MarkerNum is an int concatenated into the text, so only a fixed marker number can
			// appear.
			SelectText = "SELECT seqnum FROM pub." + TableName + " WHERE idnum = -1 AND seqnum = " + Integer.toString(MarkerNum);
			phase = "preparing query for marker";
			pst = con.prepareStatement(SelectText);
			
			// Has no timeout: if the marker row never appears, this thread polls every 100 ms
			// forever.
			while (!MarkerFound)
			{
				// sleep a while so as not to be overbearing
				Thread.currentThread().sleep(100,0);
				phase = " querying for marker" + MarkerNum;
				rs = pst.executeQuery();
				if (rs.next())
				{
					MarkerFound = true;
				}  // end if the marker row was found
				// Each result set is closed before the next execute of the same statement.
				rs.close();
			}  // end while waiting for the marker
		} catch (SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());		
			logMessage ("SQL Exception received while " + phase);
			logMessage ("SQLState: " 		+ ex.getSQLState());
			logMessage ("Message:  " 		+ ex.getMessage());
			logMessage ("Error Code:   " 	+ ex.getErrorCode());

			throw new RuntimeException(ex);
		} catch (InterruptedException ex)
		{
	    	System.out.println("Interrupted while waiting for Idle Thread");
	    	logMessage("Interrupted while waiting for Idle Thread");
		} catch (Exception ex)
		{
	    	logMessage("Unexpected exception received");
		}
	
	} // end AiBiWaitForMarker
	
	public void run()
	{
		long PollInterval = 100;
		
		PreparedStatement pstInsert = null;
		String SQLStmt = null;
		String    phase = null;

		long RecSeqNum = 0;
		
		// check for bad parameters
		if (!this.AiBiParametersOK())
			return;
		
		// If the service passed is numeric, then it is a Progress style
		//  service - otherwise it is AppServer
		//
		try
		{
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
			phase = "creating SQL connection";
			Class.forName(DRIVER);
			con = DriverManager.getConnection(this.url, this.username, this.password);
			logMessage("CONNECTED Insert Thread with " + transact);

			phase = "preparing SQL insert statement";
			SQLStmt = "INSERT INTO pub." + TableName + " VALUES ( ?, ? )";
			pstInsert = con.prepareStatement(SQLStmt);
			// Parameter 1 is bound once; it keeps the value through every executeUpdate, only
			// parameter 2 changes.
			pstInsert.setLong(1, ClientNumLong);   // the client number will be the same for all our inserts
			
			// run the first phase of the test with autocommit off
			con.setAutoCommit(false);
			
			// wait for confirmation that the AiBi Thread is idle
			logMessage("Waiting for Idle Thread to start.");
			// Waiting for seqnum 1 ensures the inserts begin only after the idle thread has
			// committed its first marker.
			AiBiWaitForMarker(1);
			
			logMessage("Begin insert of records");
			// we now have confirmation that the Idle Thread is idling
			//
			phase = "inserting records";
			// Seqnums run 1..insertnum; zero or negative insertnum inserts nothing but still waits
			// and ends the transaction.
			for (RecSeqNum = 1; RecSeqNum <= InsertNumLong; RecSeqNum++)
			{
				pstInsert.setLong(2, RecSeqNum);
				// Autocommit is off, so all rows stay in one open transaction until the commit or
				// rollback below.
				pstInsert.executeUpdate();
			}  // end for all sequence records for the insert test
			logMessage("End insert of records");
			
			// wait for confirmation that the AiBi Thread has timed out
			logMessage("Waiting for Idle Thread to timeout.");
			// Keeps the transaction open until the idle thread commits its second marker, i.e.
			// through its whole idle.
			this.AiBiWaitForMarker(2);

			
			// After the test has done its thing, either rollback or commit
			// the insert transaction, depending on the transact parameter
			//
			
			if (transact.equalsIgnoreCase("rollback"))
			{
				phase = "rollback of the insert transaction";
				logMessage ("AiBiInsertThread " + phase);
				this.con.rollback();
			}
			else
			{
				phase = "commit of the insert transaction";
				logMessage ("AiBiInsertThread " + phase);
				this.con.commit();
			}
			
			
		} catch (SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());		
			logMessage ("SQL Exception received while " + phase);
			logMessage ("SQLState: " 		+ ex.getSQLState());
			logMessage ("Message:  " 		+ ex.getMessage());
			logMessage ("Error Code:   " 	+ ex.getErrorCode());
		} catch (ClassNotFoundException ex)
		{
	    	System.out.println("Unable to instantiate JDBC driver");
	    	logMessage("Unable to instantiate JDBC driver");
		} catch (Exception ex)
		{
	    	logMessage("Error: unexpected error.");
		}
		
		
	}  // end run method
}  // end AiBiInsertThread
