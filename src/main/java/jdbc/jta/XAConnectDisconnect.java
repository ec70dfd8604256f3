/*
 * Checks that an XA connection can be opened and then closed through a DataSource that JTAHelper
 * binds under dbname. Settings come from system properties; the spy flag and debug level are
 * checked before a LogWriter is built and set on the helper. For dbtype mssql, the database is
 * created over a plain connection first, and dropped at the end only if this run created it. In
 * between, the DataSource is bound, spy attributes are optionally set, an XAConnection is opened
 * and closed, and the sources are unbound. Each failure ends the process with its own exit status.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;

/**
 * The exit codes and MSSQLDBEXISTS are used here unqualified, so they come from JTAParent.
 */
class XAConnectDisconnect implements JTAParent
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
		boolean dbCreated = false;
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

		// Any value other than yes, no, true or false (case ignored) is reported and replaced with
		// "false"; for example, "on" turns spying off.
		if (! (	spyOnTxt.equalsIgnoreCase("yes") ||
				spyOnTxt.equalsIgnoreCase("no") ||
				spyOnTxt.equalsIgnoreCase("true") ||
				spyOnTxt.equalsIgnoreCase("false")) )
		{
			System.out.println("Invalid spy setting "+spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}
		// After the check above, only yes or true switches spying on.
		spyOn = spyOnTxt.equalsIgnoreCase("yes") ||
				spyOnTxt.equalsIgnoreCase("true");

		try
		{
			debugLevel = Integer.parseInt(debugLevelText);
			// Values outside 0 to 5 are rejected, so "7" throws here and "abc" throws below, both
			// before any log writer exists.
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
		lw.logMessage("Starting XAConnectDisconnect test");
		helper.setLogWriter(lw);

		if (dbtype.equalsIgnoreCase("mssql"))
		{
			try
			{
				lw.logMessage("Connecting to MSSql instance");

				// An empty database name is passed because dbname is only created by the statement
				// below.
				con = helper.getConnection(dbtype, "", host,
								service, username, password);

				lw.logMessage(3,"Creating statement");
				stmt = con.createStatement();
				lw.logMessage(3,"Creating database");
				stmt.executeUpdate("create database "+dbname);
				stmt.close();
				con.close();
				lw.logMessage("Created database");

				// Set only once the create succeeds; the drop at the end depends on it.
				dbCreated = true;

			}
			catch (SQLException ex)
			{
				// 1801: database already exists
				if (ex.getErrorCode() != MSSQLDBEXISTS)
				{
					// PRINT THE ERROR
					System.out.println("SQL Exception received");
					System.out.println("SQLState:   " + ex.getSQLState());
					System.out.println("Message:    " + ex.getMessage());
					System.out.println("Error code: " + ex.getErrorCode());
					lw.logMessage("SQL Exception received");
					lw.logMessage("SQLState:   " + ex.getSQLState());
					lw.logMessage("Message:    " + ex.getMessage());
					lw.logMessage("Error code: " + ex.getErrorCode());

					// Any create failure other than the database already existing ends the run.
					System.exit(SQLEXCEPTION);
				}
				else
				{
					// The database already exists, so the run goes on using it, after closing the
					// handles it opened.
					try
					{
						lw.logMessage("Other SQL error code received: "+ex.getErrorCode()+" - trying to cleanup and continue");
						stmt.close();
						con.close();
					}
					catch (SQLException se)
					{
					}
					// Stays false so that a database this run did not make is never dropped.
					dbCreated = false;
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				lw.logMessage("Unable to instantiate JDBC driver class");
				System.out.println("Unable to instantiate JDBC driver class");
				System.exit(DRIVERNOTFOUND);
			}
		}

		try
		{
			lw.logMessage("Binding DataSource");
			// Binding happens for every dbtype, and each kind of bind failure exits with a
			// different status.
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
				lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
				// Set after binding and before the connection is obtained.
				helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
			}

			lw.logMessage("Obtaining XAConnection");
			xaCon = helper.getXAConnection(dbname);
			lw.logMessage(3,"Opened XAConnection");
			System.out.println("Opened XAConnection");

			lw.logMessage("Closing XAConnection");
			xaCon.close();
			lw.logMessage("Closed XAConnection");
			System.out.println("Closed XAConnection");

			// Unbinding comes before the drop, so the DataSource is removed before its database.
			helper.unbindSources(dbname);

			// Only mssql runs create a database, and it is dropped only if this run created it.
			if (dbtype.equalsIgnoreCase("mssql") && dbCreated)
			{
				try
				{
					lw.logMessage("Connecting to MSSql instance");

					con = helper.getConnection(dbtype, "", host,
									service, username, password);

					lw.logMessage(3,"Creating statement");
					stmt = con.createStatement();
					lw.logMessage(3,"Dropping database");
					stmt.executeUpdate("drop database "+dbname);
					stmt.close();
					con.close();

					lw.logMessage("Closed statement and connection");
				}
				catch (SQLException ex)
				{
					// PRINT THE ERROR
					System.out.println("SQL Exception received");
					System.out.println("SQLState:   " + ex.getSQLState());
					System.out.println("Message:    " + ex.getMessage());
					System.out.println("Error code: " + ex.getErrorCode());
					lw.logMessage("SQL Exception received");
					lw.logMessage("SQLState:   " + ex.getSQLState());
					lw.logMessage("Message:    " + ex.getMessage());
					lw.logMessage("Error code: " + ex.getErrorCode());

					System.exit(SQLEXCEPTION);
				}
				catch (ClassNotFoundException cnfe)
				{
				}
			}
		}
		catch (NamingException ne)
		{
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (SQLException ex)
		{
			// PRINT THE ERROR
			System.out.println("SQL Exception received");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState:   " + ex.getSQLState());
			lw.logMessage("Message:    " + ex.getMessage());
			lw.logMessage("Error code: " + ex.getErrorCode());

			System.exit(SQLEXCEPTION);
		}

	}
}
