/*
 * Runs as a worker thread that repeatedly walks a key range of stock rows, records each row's
 * current price as a history row, then moves that price by a small random amount. run reads its
 * settings from argList, opens one connection with auto-commit off, prepares three statements and
 * loops: each pass selects the range, and for each row inserts into stockhist, updates stockinfo
 * and commits, then waits for the next fifteen-minute boundary. Statements failing with the
 * DEADVICTIM error code are retried, and any other failure ends the thread after logging the phase
 * it was in.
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

public class JStockHistS extends ThreadParent
{
    /**
     * Error code that marks this session as the chosen deadlock victim; statements that fail with
     * it are simply run again.
     */
    final static int DEADVICTIM = 1205;
	/**
	 * Length of one scheduling interval in milliseconds, fifteen minutes; passes are aligned to
	 * multiples of it.
	 */
	final static int TIMEINTERVAL = 900000;
    
    public JStockHistS ()
    {
    }
    
    /**
     * Runs an update until it succeeds, retrying with no limit while the failure carries the
     * DEADVICTIM code and rethrowing any other SQLException; used to redo the history insert after
     * a deadlock on the price update.
     */
    private static int executeRetrying(PreparedStatement stmt) throws SQLException
    {
        while (true)
        {
            try
            {
                return stmt.executeUpdate();
            }
            catch (SQLException ex)
            {
                if (ex.getErrorCode() != DEADVICTIM) throw ex;
            }
        }
    }
    
    /**
     * Thread body; it returns only on bad parameters, an unexpected insert or update count, or an
     * exception.
     */
    public void run ()
    {
        String username = null;
        String password = null;
	    String hostname = null;
	    String service = null;
	    String dbname = null;
	    String startRange = null;
	    String endRange = null;
        String URL;
        Connection con = null;
        ResultSet rs = null;
        Runtime rt = Runtime.getRuntime();
        
	    PreparedStatement insertStmt = null;
	    PreparedStatement updateStmt = null;
		PreparedStatement selectStmt = null;
	    
	    Random randomGen = new Random(System.currentTimeMillis());
	    AlarmClock myAlarm = new AlarmClock ();
        
        // Names the step in progress so the SQLException handler can log where the failure
        // happened.
        String phase = null;
		String stockSym = "";
        float stockPrice = 0.0f;
		float stockDelta = 0.0f;
		
		long passStartTime = 0L;
		long passEndTime   = 0L;
		float newStockPrice = 0.0f;
		int recordsUpdated = 0;
		int errorCode = 0;
	    
	    boolean opSucceeded = false;
		boolean moreRows = false;
		
	    Timestamp historyTimestamp = null;
	    
        username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
	    startRange = (String) argList.get("startrange");
	    endRange = (String) argList.get("endrange");
	    
        // Absent bounds become empty strings so the checks below treat absent and blank alike; an
        // empty bound leaves that side of the range open.
        if (startRange == null) startRange = "";
        if (endRange == null) endRange = "";
	    
	    // Without the pool flag all connection details are required; with it only dbname is
	    // checked, since that branch never connects. At least one range bound is required in both
	    // cases.
	    if (threadPoolFlag == false)
	    {
			if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
				(startRange.equals("") && endRange.equals("")))
			{
				String errorString = "JStockHistS - missing parameters:";
				if (username.equals("")) errorString += " username";
				if (dbname.equals("")) errorString += " dbname";
				if (hostname.equals("")) errorString += " hostname";
				if (service.equals("")) errorString += " service";
				if (startRange.equals("")) errorString += " startrange";
				if (endRange.equals("")) errorString += " endrange";
		        System.out.println(errorString);
				logMessage(errorString);
			    return;
			}
	    }
	    else
	    {
			if (dbname.equals("") || (startRange.equals("") && endRange.equals("")))
			{
				String errorString = "JStockHistS - missing parameters:";
				if (dbname.equals("")) errorString += " dbname";
				if (startRange.equals("")) errorString += " startrange";
				if (endRange.equals("")) errorString += " endrange";
		        System.out.println(errorString);
				logMessage(errorString);
			    return;
			}
	    }
	    
	    // Bounds are compared as strings, so the order is lexicographic: startrange "B" with
	    // endrange "A" is rejected.
	    if ((startRange.equals("") == false) && (endRange.equals("") == false))
	    {
		    if (startRange.compareTo(endRange) > 0)
		    {
		        System.out.println("JStockHistS - startrange '" + startRange + "' is less than endrange '" +
					endRange + "'");
		        return;
		    }
	    }
        
        try
        {
		    if (threadPoolFlag == false)
		    {
		        // If the named driver class cannot be loaded, Class.forName throws
		        // ClassNotFoundException, handled at the end of run.
		        String driver = "com.newatlanta.jturbo.driver.Driver";
		        URL = "jdbc:JTurbo://" + hostname + ":" + service + "/" + dbname + "/sql70=true";
		        Class.forName(driver);
		        phase = "creating connection";
		        con = DriverManager.getConnection(URL, username, password);
		        // With auto-commit off, each row's history insert and price update are committed
		        // together by the later commit call.
		        con.setAutoCommit(false);
				
		        phase = "preparing statements";
				insertStmt = con.prepareStatement("insert into stockhist values (?, ?, ?)");
				updateStmt = con.prepareStatement("update stockinfo set stockprice = ? where stocksym = ?");
				// The query follows which bounds were given: only endrange gives stocksym < end,
				// only startrange gives stocksym >= start, and both give the half-open range
				// [start, end), so adjacent ranges can share a bound without overlap.
				if (startRange.equals(""))
				{
					selectStmt = con.prepareStatement("select * from stockinfo where stocksym < ?");
				}
				if (endRange.equals(""))
				{
					selectStmt = con.prepareStatement("select * from stockinfo where stocksym >= ?");
				}
				if ((startRange.equals("") == false) && (endRange.equals("") == false))
				{
					selectStmt = con.prepareStatement("select * from stockinfo " +
												"where stocksym >= ? and stocksym < ?");
				}
				
		        while (true)
		        {
				    passStartTime = System.currentTimeMillis();
					
				    phase = "binding selection parameters";
				    // Binding must match the statement chosen above: the single-bound queries take
				    // one parameter, the range query two.
				    if (startRange.equals(""))
					{
						selectStmt.setString(1, endRange);
					}
				    if (endRange.equals(""))
					{
						selectStmt.setString(1, startRange);
					}
				    if ((startRange.equals("") == false) && (endRange.equals("") == false))
					{
						selectStmt.setString(1, startRange);
						selectStmt.setString(2, endRange);
					}
		        
					phase = "creating result set";
					opSucceeded = false;
					// Retry whenever this thread was chosen as the deadlock victim
					while (opSucceeded == false)
					{
						try
						{
							rs = selectStmt.executeQuery();
							opSucceeded = true;
						}
						catch (SQLException ex)
						{
							errorCode = ex.getErrorCode();
							if (errorCode == DEADVICTIM)
							{
								continue;
							}
							else
							{
								throw ex;
							}
						}
					}
		        
			        // Walks the rows; a deadlock-victim failure on next is retried by calling next
			        // again.
			        while (true)
			        {
						try
						{
							moreRows = rs.next();
						}
						catch (SQLException ex)
						{
							errorCode = ex.getErrorCode();
							if (errorCode == DEADVICTIM)
							{
								continue;
							}
							else
							{
								throw ex;
							}
						}
			        
					    if (moreRows == false)
					    {
							// End of the pass: the cursor is closed and the transaction committed
							// before sleeping, so nothing stays open during the wait.
							rs.close();
							con.commit();
				        
					        passEndTime = System.currentTimeMillis();
					        logMessage("Completed stock information pass (" +
								(passEndTime - passStartTime) + " msec)");
                        
							// Keeps at least fifteen seconds between the start of a pass and
							// whatever follows, even when a pass finishes quickly.
							myAlarm.sleepAbsolute(passStartTime + 15000L);
							
					        if (threadDebugFlag == true)
							{
								logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
							}
				        
					        // Wait until the start of the next time interval
					        passEndTime = ((passEndTime / TIMEINTERVAL) * TIMEINTERVAL) + TIMEINTERVAL;
							// The end time is rounded down to a multiple of TIMEINTERVAL and moved
							// one interval on: 1,000,500 ms becomes 900,000 + 900,000 = 1,800,000.
							myAlarm.sleepAbsolute(passEndTime);
					        break;
					    }
					    
					    stockSym = rs.getString("stocksym");
					    stockPrice = rs.getFloat("stockprice");
						
						// Draws Gaussian values until one lies within [-0.1, 0.1], so after
						// scaling by 10 the price moves by at most 1.0 either way.
						stockDelta = (float) randomGen.nextGaussian();
						while ((stockDelta < -0.1) || (stockDelta > 0.1))
						{
							stockDelta = (float) randomGen.nextGaussian();
						}
						newStockPrice = stockPrice + (stockDelta * 10.0f);
						
						// Prices are not allowed below zero: 0.5 with a delta of -0.08 gives 0.5 -
						// 0.8 = -0.3, which is clamped to 0.
						if (newStockPrice < 0.0f) newStockPrice = 0.0f;
					    
											
						insertStmt.setString(1, stockSym);
						// Every history row of one pass gets the pass start time rather than its
						// own time, and stores the price from before this change.
						historyTimestamp = new Timestamp(passStartTime);
						insertStmt.setTimestamp(2, historyTimestamp);
						insertStmt.setFloat(3, stockPrice);
						phase = "inserting stock history record";
						opSucceeded = false;
						while (opSucceeded == false)
						{
							try
							{
								recordsUpdated = insertStmt.executeUpdate();
								opSucceeded = true;
							}
							catch (SQLException ex)
							{
								errorCode = ex.getErrorCode();
								if (errorCode == DEADVICTIM)
								{
									continue;
								}
								else
								{
									throw ex;
								}
							}
						}
						// A count other than one ends the thread at once, before the price update
						// runs.
						if (recordsUpdated != 1)
						{
							System.out.println("Thread " + threadID +
								"Unable to insert stock history record");
							logMessage("Unable to insert stock history record");
							return;
						}
						
						updateStmt.setFloat(1, newStockPrice);
						updateStmt.setString(2, stockSym);
						phase = "updating stock information record";
						opSucceeded = false;
						while (opSucceeded == false)
						{
							try
							{
								recordsUpdated = updateStmt.executeUpdate();
								opSucceeded = true;
							}
							catch (SQLException ex)
							{
								errorCode = ex.getErrorCode();
								if (errorCode == DEADVICTIM)
								{
									// The rollback also undid the history insert, so redo it
									// before retrying the update.
									executeRetrying(insertStmt);
									continue;
								}
								else
								{
									throw ex;
								}
							}
						}
						if (recordsUpdated != 1)
						{
							System.out.println("Thread " + threadID +
								"Unable to update stock information record");
							logMessage("Unable to update stock information record");
							return;
						}
						
						// Commits this row's insert and update as one transaction, then calls
						// pause before moving to the next row.
						con.commit();
						pause();
			        }
		        }
		    }
		    else
		    {
			    // With the pool flag set no work is done; the thread only reports that pooling is
			    // unsupported and ends.
			    System.out.println("Unable to use connection pooling with MS SQL Server");
			    logMessage("Unable to use connection pooling with MS SQL Server");
		    }
        }
        catch (SQLException ex)
        {
            System.out.println("Thread " + threadID + " failed " + phase);
            System.out.println("Message:  " + ex.getMessage());
            logMessage(phase);
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());
            if(threadDebugFlag == true)
            {
                ex.printStackTrace();
            }
            // The connection is closed on failure; an error raised by close itself is ignored.
            if(con != null)
            {
                try
                {
                    con.close();
                }
                catch(SQLException ez)
                {
                }
            }
            return;
        }
		catch (ClassNotFoundException fex)
		{
			// Reached when Class.forName cannot find the driver class, before any connection
			// exists.
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
			if (threadDebugFlag == true)
			{
				fex.printStackTrace();
			}
			return;
		}
        catch(Exception e)
        {
            // Any other exception is logged, with a stack trace in debug mode, and the connection
            // closed if one was opened.
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            if(threadDebugFlag == true)
            {
                e.printStackTrace();
            }
            if(con != null)
            {
                try
                {
                    con.close();
                }
                catch(SQLException ez)
                {
                }
            }
            return;
        }
    }
}
