/*
 * Binds a data source and a pooled connection data source under the same database name, starts an
 * OEListenerThread socket listener and then requests a connection through the pooled data source,
 * reporting success or the SQLException. On success the connection, the listener and the log are
 * closed. A SQL or naming failure prints and logs its details, closes the log and exits with
 * status 1.
 */
package jdbc.cpds;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

// Test if getConnection() succeeds if driver doesn't throw appropriate exception

public class OEcpds11
{
	private static final String DSBINDSUFFIX = "db";
	private static final String CPDSBINDSUFFIX = "cp";

	private static JTAHelper myJTAHelper = new JTAHelper();

	static final int TIMEOUT=5;

	private static LogWriter lw;

	static
	{
		lw = new LogWriter("OEcpds11_log.txt", 5);
	}

	public static void tryConnection(String dbname, String service)
	{
		int serviceNumber = 0;
		PooledConnectionDataSource cpds;
		Connection con = null;
		
		try
		{
			lw.logMessage("Looking up the DataSource");

			// The result of the plain lookup is discarded, but a NamingException from it still
			// ends the run with status 1.
			myJTAHelper.lookupDataSource(dbname);
			cpds = myJTAHelper.lookupPooledDataSource(dbname);

// Start a local listener socket and wait until it is ready
			OEListenerThread ls = new OEListenerThread(serviceNumber, lw);
			// serviceNumber is 0, so the listener's ServerSocket binds to a free port the system
			// chooses, not the service port.
			ls.start();
			// The listener clears notReady only after its ServerSocket exists, so the connection
			// request waits in 100 ms steps until the socket is open.
			while (ls.notReady)
			{
				try { Thread.sleep(100); } catch (Exception e) {};
			}

			System.out.println("Requesting database connection");
			lw.logMessage("Requesting database connection");
			con = cpds.getConnection();
			System.out.println("Got ConnectionPoolDataSource connection");
			lw.logMessage("Got ConnectionPoolDataSource connection");

			con.close();
			// Closing the server socket makes the listener's blocked accept fail with Socket
			// closed, which its run method treats as a quiet exit.
			ls.cleanup();
			lw.close();
		}
		catch (SQLException e)
		{
			System.out.println("SQL Exception received");
			System.out.println("SQLState: " + e.getSQLState());
			System.out.println("Message:  " + e.getMessage());
			System.out.println("Vendor:   " + e.getErrorCode());
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState: " + e.getSQLState());
			lw.logMessage("Message:  " + e.getMessage());
			lw.logMessage("Vendor:   " + e.getErrorCode());
			lw.close();
			System.exit(1);
		}
		catch (NamingException e)
		{
			lw.logMessage("Operation failed: " + e);
			System.out.println("Operation failed: " + e);
			lw.close();
			System.exit(1);
		}
	}

	public static void main(String[] args)
	{
		String dbname;
		String hostname;
		String service;
		String username;
		String password;
		int iService = 0;

		if (args.length >= 3)
		{
			dbname = args[0];
			hostname = args[1];
			service = args[2];
			if (args.length >= 4)
			{
				username = args[3];		
			}
			else
			{
				username = System.getProperty("user.name");
			}
			if (args.length >= 5)
			{
				password = args[4];		
			}
			else
			{
				password = "";		
			}
			// service reaches the bind only as text; unlike the other tests it is not parsed here.
			try
			{
				myJTAHelper.bindDataSource("progress", dbname, hostname, service, username, password);
				// The pooled data source is bound after the plain one and under the same name, and
				// tryConnection looks the two up in that same order.
				myJTAHelper.bindPooledConnectionDataSource(dbname);
				tryConnection(dbname, service);

			}
			catch (NamingException ne)
			{
				System.out.println("Naming exception encountered");
				ne.printStackTrace();
			}
		}
		else
		{
			System.out.println("Invalid number of arguments on command line\n");
			System.out.println("Usage: java jdbc.cpds.OEcpds11 dbname hostname service username password");
		}
	}
}
