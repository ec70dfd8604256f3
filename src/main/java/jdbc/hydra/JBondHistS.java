/*
 * Worker thread that keeps rewriting bond prices for a range of bond symbols and records each
 * bond's old values in bondhist before changing them. Each pass selects the bondinfo rows in
 * range, and for every row inserts a history entry stamped with the pass start time, then sets a
 * new price and commits. After a pass it sleeps until the next 15-minute boundary and starts
 * again, without end. Any statement that fails with the deadlock-victim error code is retried, and
 * any other SQLException ends the thread after it is logged.
 */
package jdbc.hydra;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Takes its settings from argList and its thread pool flag, ID, logging and pause from
 * ThreadParent.
 */
public class JBondHistS extends ThreadParent
{
	final static int DEADVICTIM = 1205;	// MS SQL Server deadlock victim error code
	final static int TIMEINTERVAL = 900000;	// The time interval at which a new bond pass is kicked off -- every 15 minutes
	
public JBondHistS()
{
	super();
}
/**
 * Repeatedly passes over a range of bonds, recording their history and updating their prices.
 */
public void run()
{
	String username = null;
	String password = null;
	String hostname = null;
	String service = null;
	String dbname = null;
	String startRange = null;
	String endRange = null;
	String URL = null;
	Runtime rt = Runtime.getRuntime();

	Connection con = null;
	ResultSet rs = null;
	PreparedStatement insertStmt = null;
	PreparedStatement updateStmt = null;
	PreparedStatement selectStmt = null;
	Random randomGen = new Random(System.currentTimeMillis());
	AlarmClock myAlarm = new AlarmClock();

	String phase = null;
	
	String bondSym = new String("");
	String bondName = new String("");
	float bondFaceValue = 0;
	float bondPrice = 0;
	float bondDelta = 0;
	float bondYield = 0;
	float bondInterestRate = 0;
	long passStartTime = 0;
	long passEndTime = 0;
	float newBondPrice = 0;
	
	int recordsUpdated = 0;
	int errorCode = 0;
	boolean opSucceeded  = false;
	boolean moreRows = false;
	
	Timestamp historyTimestamp = null;
	
	// Get parameters
	username = (String) argList.get("$username");
	password = (String) argList.get("$password");
	dbname = (String) argList.get("$dbname");
	hostname = (String) argList.get("$host");
	service = (String) argList.get("$service");
	startRange = (String) argList.get("startrange");
	endRange = (String) argList.get("endrange");
	
	// A missing range bound becomes empty, and an empty bound means that side is open; only both
	// bounds empty is rejected.
	if(startRange == null)
		startRange = "";
	if(endRange == null)
		endRange = "";
	
	// Without a thread pool, the credentials and host must be given as well; the pooled path only
	// needs dbname and a range, though it is refused further down.
	if (threadPoolFlag == false)
	{
		if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
			(startRange.equals("") && endRange.equals("")))
		{
			String errorString = new String("JBondHistS - missing parameters:");

			if (username.equals("")) 
				errorString = errorString + " username";

			if (dbname.equals("")) 
				errorString = errorString + " dbname";
				
			if (hostname.equals("")) 
				errorString = errorString + " hostname";
				
			if (service.equals("")) 
				errorString = errorString + " service";
				
			if (startRange.equals("")) 
				errorString = errorString + " startrange";
				
			if (endRange.equals("")) 
				errorString = errorString + " endrange";
				
			System.out.println(errorString);
			logMessage(errorString);
			return;
		}
	}
	else
	{
		if (dbname.equals("") || (startRange.equals("") && endRange.equals("")))
		{
			String errorString = new String("JBondHistS - missing parameters:");

			if (dbname.equals("")) 
				errorString = errorString + " dbname";
				
			if (startRange.equals("")) 
				errorString = errorString + " startrange";
				
			if (endRange.equals("")) 
				errorString = errorString + " endrange";
				
			System.out.println(errorString);
			logMessage(errorString);
			return;
		}
	}

	// Applies only when both bounds are set; the range is compared as strings, so "B" to "A" is
	// rejected.
	if((startRange.equals("") || endRange.equals("")) == false)
	{
		if(startRange.compareTo(endRange) > 0)
		{
			System.out.println("JBondHistS - startrange '" + startRange + "' is greater than endrange '" + endRange + "'");
			return;
		}
	}
	
	try
	{	
		if (threadPoolFlag == false)
		{
			String driver = "com.newatlanta.jturbo.driver.Driver";
			URL = "jdbc:JTurbo://" + hostname + ":" + service + "/" + dbname + "/sql70=true";
			Class.forName(driver);

			phase = "creating connection";
			con = DriverManager.getConnection(URL, username, password);
			// Auto-commit is off so that each bond's history insert and price update commit
			// together.
			con.setAutoCommit(false);
	
			phase = "preparing statements";
			insertStmt = con.prepareStatement("insert into bondhist values (?, ?, ?, ?, ?, ?)");
			updateStmt = con.prepareStatement("update bondinfo set bondprice = ? where bondsym = ?");
			
			// Only one bound set gives an open range, bondsym < end or bondsym >= start; both set
			// gives the half-open range start <= bondsym < end.
			if(startRange.equals(""))
				selectStmt = con.prepareStatement("select * from bondinfo where bondsym < ?");
			if(endRange.equals(""))
				selectStmt = con.prepareStatement("select * from bondinfo where bondsym >= ?");
			if((startRange.equals("") || endRange.equals("")) == false)
				selectStmt = con.prepareStatement("select * from bondinfo where bondsym >= ? and bondsym < ?");
				 
			// Start an infinite loop; each pass through the loop is an entire pass through
			// a range of bonds in bondinfo.
			for(;;)
			{
				// One timestamp per pass, so every history row written in the same pass carries
				// the same time.
				passStartTime = System.currentTimeMillis();
							
				phase = "binding selection parameters";
				if(startRange.equals(""))
					selectStmt.setString(1, endRange);
				if(endRange.equals(""))
					selectStmt.setString(1, startRange);
				if((startRange.equals("") || endRange.equals("")) == false)
				{
					selectStmt.setString(1, startRange);
					selectStmt.setString(2, endRange);
				}
				
				phase = "creating result set";
				opSucceeded = false;
				while(opSucceeded == false)
				{
					try
					{
						// The query is retried until it runs without a deadlock-victim error; any
						// other error code goes to the outer handler.
						rs = selectStmt.executeQuery();
						opSucceeded = true;
					}
					catch(SQLException ex)
					{
						errorCode = ex.getErrorCode();
						if(errorCode != DEADVICTIM)
							throw ex;
					}
				}
				
				// Process each returned row, generating bond historical records and appropriately
				// updating bond values
				for(;;)
				{
					try
					{
						moreRows = rs.next();
					}
					catch(SQLException ex)
					{
						errorCode = ex.getErrorCode();
						
						if(errorCode != DEADVICTIM)
							throw ex;
						
						// On a deadlock while fetching, next() is tried again instead of ending
						// the pass.
						continue;
					}
					
					if(moreRows == false)
						break;
					
					// Calculate a new, random, price for the current bond
					bondSym = rs.getString("bondsym");
					bondName = rs.getString("bondname");
					bondFaceValue = rs.getFloat("bondfacevalue");
					bondPrice = rs.getFloat("bondprice");
					bondYield = rs.getFloat("bondyield");
					bondInterestRate = rs.getFloat("bondinterestrate");
					
					// Draws normal samples until one falls within [-0.1, 0.1], so the price moves
					// by at most 1.0.
					for(bondDelta = (float) randomGen.nextGaussian(); bondDelta < -0.1 || bondDelta > 0.1; bondDelta = (float) randomGen.nextGaussian())
						;
					
					// For example, a price of 0.3 with delta -0.08 gives -0.5, which is raised to
					// 0 so prices never go negative.
					newBondPrice = bondPrice + (bondDelta * 10);
					if(newBondPrice < 0)
						newBondPrice = 0;
						
					// Create a new historical record based off of the bond values
					// retrieved from the select statement
					insertStmt.setString(1, bondSym);
					historyTimestamp = new Timestamp(passStartTime);
					insertStmt.setTimestamp(2, historyTimestamp);
					insertStmt.setFloat(3, bondFaceValue);
					// The history row stores the price from before this update, not newBondPrice.
					insertStmt.setFloat(4, bondPrice);
					insertStmt.setFloat(5, bondYield);
					insertStmt.setFloat(6, bondInterestRate);
								
					phase = "inserting bond history record";
					opSucceeded = false;
					while(opSucceeded == false)
					{
						try
						{
							recordsUpdated = insertStmt.executeUpdate();
							opSucceeded = true;
						}
						catch(SQLException ex)
						{
							errorCode = ex.getErrorCode();
							if(errorCode != DEADVICTIM)
								throw ex;
						}
					}
						
					// A history insert that writes anything other than one row ends the thread
					// without a commit.
					if(recordsUpdated != 1)
					{
						System.out.println("Thread " + threadID + "Unable to insert bond history record");
						logMessage("Unable to insert bond history record");
						return;			
					}
					
					updateStmt.setFloat(1, newBondPrice);
					updateStmt.setString(2, bondSym);
													
					phase = "updating bond information record";
					opSucceeded = false;
					// Cleared so the first try runs the update alone; the history insert is only
					// repeated after a deadlock.
					errorCode = 0;
					while(opSucceeded == false)
					{
						try
						{
							// A deadlock rolled back the whole transaction, so redo the history insert first
							if(errorCode == DEADVICTIM)
								insertStmt.executeUpdate();
							recordsUpdated = updateStmt.executeUpdate();
							opSucceeded = true;
						}
						catch(SQLException ex)
						{
							errorCode = ex.getErrorCode();
							if(errorCode != DEADVICTIM)
								throw ex;
						}
					}
					
					if(recordsUpdated != 1)
					{
						System.out.println("Thread " + threadID + "Unable to update bond information record");
						logMessage("Unable to update bond information record");
						return;								
					}
					
					// Committing per bond keeps each transaction to one insert and one update,
					// which limits what a deadlock can roll back.
					con.commit();
					pause();
				} // bond symbol loop
					
				rs.close();
				// Commits once more after the result set is closed, ending the read transaction of
				// the pass.
				con.commit();
			
				passEndTime = System.currentTimeMillis();
				
				logMessage("Completed bond information pass (" + (passEndTime - passStartTime) + " msec)");	
				if (threadDebugFlag == true)
					logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
				
				// Sleep until the next interval boundary before restarting the next pass
				passEndTime = (((passEndTime / TIMEINTERVAL) * TIMEINTERVAL) + TIMEINTERVAL);
				myAlarm.sleepAbsolute(passEndTime);
								
			} // infinite loop
		}
		else
		{
			// The pooled path does no work and ends the thread here.
			System.out.println("Unable to use connection pooling with MS SQL Server");
			logMessage("Unable to use connection pooling with MS SQL Server");
			return;
		}
	} // sql exceptions
	catch (SQLException ex)			
	{
		System.out.println("Thread " + threadID + " failed " + phase);
		System.out.println("Message:  " + ex.getMessage());
		logMessage(phase);		
		logMessage("SQLState:   " + ex.getSQLState());
		logMessage("Message:    " + ex.getMessage());
		logMessage("Error code: " + ex.getErrorCode());
		if (threadDebugFlag == true)
			ex.printStackTrace();
			
		// The connection is closed only on failure; errors while closing are ignored.
		if (con != null)
		{
			try { con.close(); } catch ( SQLException ez ) { }
		}
	}
	catch ( ClassNotFoundException fex )
	{
		System.out.println("Unable to instantiate JDBC driver");
		logMessage("Unable to instantiate JDBC driver");
		if (threadDebugFlag == true)
			fex.printStackTrace();
		return;
	}		
	catch (Exception e)
	{
		System.out.println("Unexpected exception received");
		logMessage("Unexpected exception received");
		if (threadDebugFlag == true)
			e.printStackTrace();
		
		if (con != null)
		{
			try { con.close(); } catch ( SQLException ez ) { }
		}
		
	}

}
}
