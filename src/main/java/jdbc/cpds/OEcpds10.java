/*
 * Binds a data source from command-line settings, starts an OEListenerThread as a local socket
 * listener, then asks the data source for a connection and reports whether it is granted or
 * refused with a SQLException. On success the connection, the listener and the log are closed. A
 * SQL or naming failure prints and logs its details, closes the log and exits with status 1.
 */
package jdbc.cpds;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

// Test if getConnection() succeeds if driver doesn't throw appropriate exception

public class OEcpds10
{
	private static final String DSBINDSUFFIX = "db";
	private static final String CPDSBINDSUFFIX = "cp";

	private static JTAHelper myJTAHelper = new JTAHelper();

	static final int TIMEOUT=5;

	private static LogWriter lw;

	static
	{
		lw = new LogWriter("OEcpds10_log.txt", 5);
	}

	public static void tryConnection(String dbname, String service)
	{
		int serviceNumber = 0;
		OpenEdgeDataSource ds;
		Connection con = null;
		
		try
		{
			lw.logMessage("Looking up the DataSource");
			ds = myJTAHelper.lookupDataSource(dbname);

// Start a local listener socket and wait until it is ready
			OEListenerThread ls = new OEListenerThread(serviceNumber, lw);
			// serviceNumber is 0, so the listener's ServerSocket binds to a free port the system
			// chooses, not the service port.
			ls.start();
			// The listener clears notReady only after its ServerSocket exists, so polling every
			// 100 ms keeps the connection request from running before the socket is open.
			while (ls.notReady)
			{
				try { Thread.sleep(100); } catch (Exception e) {};
			}

			System.out.println("Requesting database connection");
			lw.logMessage("Requesting database connection");
			con = ds.getConnection();
			System.out.println("Got DataSource connection");
			lw.logMessage("Got DataSource connection");

			con.close();
			// cleanup closes the server socket; the listener's blocked accept then fails with the
			// message Socket closed, which its run method treats as a quiet exit.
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
			try
			{
				// A non-numeric service only prints a message; the bind below still receives the
				// raw service string.
				iService = Integer.parseInt(service);
			}
			catch (NumberFormatException nfe)
			{
				System.out.println("Service (port) must be numeric");
			}
			try
			{
				myJTAHelper.bindDataSource("progress", dbname, hostname, service, username, password);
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
			System.out.println("Usage: java jdbc.cpds.OEcpds10 dbname hostname service username password");
		}
	}
}
