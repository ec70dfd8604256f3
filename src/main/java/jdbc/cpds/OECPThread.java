/*
 * Worker thread that looks up a pooled data source by name and opens and closes a connection from
 * it numTries times. All instances share the static connectionCount: each thread raises it while
 * holding a connection, and after closing waits in 100 ms steps until the count reads zero before
 * its next round. Any SQL or naming failure is printed, logged and ends the JVM with status 1.
 */
package jdbc.cpds;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

// A class to allow connection to the DB for pooling operations

public class OECPThread extends Thread implements Runnable
{
	private String cpdsName;
	private int numTries;
	private LogWriter lw;
	private JTAHelper myJTAHelper;

	// Have to keep this as a static variable as it's shared among all OECPThreads
	static volatile int connectionCount = 0;
	
	public OECPThread(String newCpdsName, int tries, LogWriter plw, JTAHelper newJTAHelper)
	{
		cpdsName = newCpdsName;
		numTries = tries;
		lw = plw;
		myJTAHelper = newJTAHelper;
	}

	public void run()
	{
		PooledConnectionDataSource cpds;
		Connection con = null;
		try
		{
			lw.logMessage("Looking up the DataSource");
			cpds = myJTAHelper.lookupPooledDataSource(cpdsName);
			// With numTries zero or less the loop is skipped and the thread only looks up the data
			// source.
			for (int i = 0; i < numTries; i++)
			{
				con = cpds.getConnection();
				// The class lock is taken because ++ and -- on the shared field are not atomic;
				// volatile only makes the latest value visible to the waiting loops.
				synchronized (OECPThread.class) { connectionCount++; }
				lw.logMessage("Opened connection");
				con.close();
				synchronized (OECPThread.class) { connectionCount--; }
				lw.logMessage("Closed connection");
				
				// Wait until all threads are done with their connections
				while (connectionCount > 0)
				{
					try
					{
						sleep(100);
					}
					catch (Exception e)
					{
						// Do nothing
					}
				}
			}
		}
		catch (SQLException ex)
		{
			System.out.println("SQL Exception received - connection request failed");
			System.out.println("SQLState: " + ex.getSQLState());
			System.out.println("Message:  " + ex.getMessage());
			System.out.println("Vendor:   " + ex.getErrorCode());
			lw.logMessage("SQL Exception received - connection request failed");
			lw.logMessage("SQLState: " + ex.getSQLState());
			lw.logMessage("Message:  " + ex.getMessage());
			lw.logMessage("Vendor:   " + ex.getErrorCode());
			System.exit(1);
		}
		catch (NamingException e)
		{
			System.out.println("Operation failed: " + e);
			lw.logMessage("Operation failed: " + e);
			System.exit(1);
		}
	}
}
