/*
 * Checks that opening an XAConnection fails for a database this test never creates, through a
 * DataSource bound by JTAHelper. Parameters and their checks follow the same pattern as the
 * connect and disconnect test. A SQLException from getXAConnection counts as the expected result,
 * after which the sources are unbound. If a connection is opened instead, the run exits with
 * status 2.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;

/**
 * The exit codes used unqualified below come from JTAParent.
 */
class XAConnectNonExistent implements JTAParent
{
	public static void main(String args[])
	{
		XAConnection xaCon =null;
		Connection con = null;
		Statement stmt = null;
		JTAHelper helper = new JTAHelper();
		LogWriter lw = null;
		String	dbtype = null;
		String	dbname = null;
		String	host = null;
		String	service = null;
		String	username= null;
		String	password= null;
		String	spyLogFile= null;
		String	spyOnTxt= null;
		String	debugLevelText= null;
		boolean spyOn = false;
		int ret = 0;
		int debugLevel = 0;

		// Read test parameters
		// read passed in properties
		dbtype = System.getProperty("dbtype","progress");
		dbname = System.getProperty("dbname","testdb");
		host = System.getProperty("host","db-server.example");
		service = System.getProperty("service","1433");
		username = System.getProperty("username","sa");
		password = System.getProperty("password","changeme");
		spyLogFile = System.getProperty("spylogfile","spy.log");
		spyOnTxt = System.getProperty("spyon","false");
		debugLevelText = System.getProperty("debuglevel","0");

		// Any spy value other than yes, no, true or false is replaced with "false".
		if (! (	spyOnTxt.equalsIgnoreCase("yes") ||
				spyOnTxt.equalsIgnoreCase("no") ||
				spyOnTxt.equalsIgnoreCase("true") ||
				spyOnTxt.equalsIgnoreCase("false")) )
		{
			System.out.println("Invalid spy setting "+spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}
		spyOn = spyOnTxt.equalsIgnoreCase("yes") ||
				spyOnTxt.equalsIgnoreCase("true");

		try
		{
			debugLevel = Integer.parseInt(debugLevelText);
			// The range 0 to 5 is enforced before any log writer exists.
			if (debugLevel < 0 || debugLevel > 5)
			{
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
			}
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
		}

		// Create a LogWriter and pass it to the helper object
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XAConnectNonExistent test");
		helper.setLogWriter(lw);

		try
		{
			lw.logMessage("Binding DataSource");
			// No database is created first, so the bind points at one that may not exist.
			helper.bindDataSource(dbtype, dbname, host, service, username, password);
			System.out.println("Bound DataSource");
			lw.logMessage("Bound DataSource");
		}
		catch (NamingException ne)
		{
			lw.logMessage("Naming exception binding DataSource");
			System.out.println("Naming exception binding DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (NumberFormatException nfe)
		{
			lw.logMessage("Invalid numeric value supplied to DataSource");
			System.out.println("Invalid numeric value supplied to DataSource");
			System.exit(INVALIDVALUE);
		}
		catch (IllegalArgumentException iae)
		{
			lw.logMessage("Illegal argument supplied to DataSource");
			System.out.println("Illegal argument supplied to DataSource");
			System.exit(ILLEGALARGUMENT);
		}

		try
		{
			if (spyOn)
			{
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
				helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
			}

			// Get a database connection handle; this is expected to fail
			try
			{

				lw.logMessage("Obtaining XAConnection");
				System.out.println("Opening XAConnection");
				// Success here is the failing case.
				xaCon = helper.getXAConnection(dbname);
				lw.logMessage(3, "Opened XAConnection");
				System.out.println("ERROR - connection should not be allowed");
				// Status 2 means the connection was allowed, and the unbind below is skipped.
				System.exit(2);

			}
			catch (SQLException se)
			{
				lw.logMessage("SQL Exception received");
				System.out.println("SQL Exception received");
				lw.logMessage("SQL Exception received");
				lw.logMessage(5, "SQLState:   " + se.getSQLState());
				lw.logMessage(5, "Message:    " + se.getMessage());
				lw.logMessage(5, "Error code: " + se.getErrorCode());

						// Stays null because the assignment never runs when getXAConnection
						// throws.
						if (xaCon == null)
						{
							System.out.println("XAConnection object is null");
						}

			}

			// Runs only after the expected failure, since every other path has already exited.
			helper.unbindSources(dbname);
		}
		catch (NamingException ne)
		{
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		}
	}
}
