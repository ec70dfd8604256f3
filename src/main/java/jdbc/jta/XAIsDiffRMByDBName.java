package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**  A class to check whether two resources for different databases are reported
  *  as being the same RM
  */

class XAIsDiffRMByDBName implements JTAParent {
	
	/**
	 * Binds two data sources, opens an XAConnection to each, and prints the result of isSameRM().
	 * The result is printed, not asserted, so the caller has to check the output.
	 */
	public static void main (String args[]) {
		XAConnection xaCon1 = null;
		XAConnection xaCon2 = null;
		XAResource xaRes1 = null;
		XAResource xaRes2 = null;
		
		Connection con = null;
		Statement stmt = null;
		
		JTAHelper helper = new JTAHelper();
		LogWriter lw = null;

		String dbtype = null;
		String dbname = null;
		String dbname2 = null;
		String host = null;
		String service = null;
		String service2 = null;
		String username = null;
		String password = null;
		String spyLogFile = null;
		String spyOnTxt = null;
		String debugLevelText = null;
		
		boolean spyOn = false;		
		boolean dbCreated = false;
		boolean secondNameCreated = false;
		
		int ret = 0;
		int unameInc = 0;
		int debugLevel = 0;
		
		//Obtain property values
		dbtype = System.getProperty("dbtype", "progress");
		dbname = System.getProperty("dbname", "testdb");
		// By default dbname2 names a database other than the default dbname, so the two
		// resources point at different databases.
		dbname2 = System.getProperty("dbname2", "testdb2");
		host = System.getProperty("host", "dbhost.example");
		service = System.getProperty("service", "1433");
		// The second data source connects through service2, which allows the second database to
		// sit behind a different port.
		service2 = System.getProperty("service2", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "PASSWORD_PLACEHOLDER");
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0");

		//Verify that spyOnTxt is yes, no, true or false - default to false if not
		if (!spyOnTxt.equalsIgnoreCase("yes") && !spyOnTxt.equalsIgnoreCase("no") 
		    && !spyOnTxt.equalsIgnoreCase("true") && !spyOnTxt.equalsIgnoreCase("false")) {
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}
		
		//Convert spyOnTxt to a boolean value
		spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));
		
		// Convert debugLevelText to numeric 
		try {
			debugLevel = Integer.parseInt(debugLevelText);
			if ((debugLevel < 0) || (debugLevel > 5))
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
		}
		
		//Create log writer
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XAIsDiffRMByDBName test");
		helper.setLogWriter(lw);
		
		//Create databases if required - for MSSQL
		if (dbtype.equalsIgnoreCase("mssql")) {
			try {
				lw.logMessage("Connecting to MSSql instance");
				// An empty database name connects to the instance rather than to one database,
				// which is needed to run create database.
				con = helper.getConnection(dbtype, "", host, service, username, password);
				lw.logMessage(3, "Creating statement");
				stmt = con.createStatement();
				try {
					lw.logMessage(3, "Creating first database");
					// The name is concatenated into the SQL without quoting, so it must be a plain
					// identifier.
					stmt.executeUpdate("create database "+dbname);
					lw.logMessage("Created first database");
				} catch (SQLException ex) {
						// Check for errorcode for database already existing
						// Do not throw exception if it does
						if (ex.getErrorCode() != MSSQLDBEXISTS) {
							throw ex;
						}
				}
				try {
					lw.logMessage(3, "Creating second database");
					stmt.executeUpdate("create database "+dbname2);
					lw.logMessage("Created second database");
				} catch (SQLException ex) {
					// Check for errorcode for database already existing
					// Do not throw exception if it does
					if (ex.getErrorCode() != MSSQLDBEXISTS) {
						throw ex;
					}
				}
				stmt.close();
				con.close();
				// This is set even when both databases already existed, so the drop step at the
				// end also removes databases that were there before the test.
				dbCreated = true;
			} catch (SQLException ex) {
				// If we get a failure other than that the database exists, bail out - unexpected failure here
				if (ex.getErrorCode() != MSSQLDBEXISTS) {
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
				else {
					try {
						lw.logMessage("Other SQL error code received: " +  ex.getErrorCode() + " - trying to cleanup and continue");
						stmt.close();
						con.close();
					} catch (SQLException se) {
						// Ignore the error as we are cleaning up after test failure
					}
					// On this path dbCreated is false, so the later drop step is skipped.
					dbCreated = false;
				}
			} catch (ClassNotFoundException cnfe) {
				lw.logMessage("Unable to instantiate JDBC driver class");
				System.out.println("Unable to instantiate JDBC driver class");
				System.exit(DRIVERNOTFOUND);
			}
		}
		
		//Bind the data sources 

		try {
			lw.logMessage("Binding DataSources");
			helper.bindDataSource(dbtype, dbname, host, service, username, password);
			// Both sources must be bound before the spy attributes are set and the XAConnections
			// are opened, because those steps look up the sources by name.
			helper.bindDataSource(dbtype, dbname2, host, service2, username, password);
			System.out.println("Bound DataSources");
			lw.logMessage("Bound DataSources");
		} catch (NamingException ne) {
			lw.logMessage("Naming exception binding DataSource");
			System.out.println("Naming exception binding DataSource");
			System.exit(NAMINGEXCEPTION);
		} catch (NumberFormatException nfe) {
			lw.logMessage("Invalid numeric value supplied to DataSource");
			System.out.println("Invalid numeric value supplied to DataSource");
			System.exit(INVALIDVALUE);
		} catch (IllegalArgumentException iae) {
			lw.logMessage("Illegal argument supplied to DataSource");
			System.out.println("Illegal argument supplied to DataSource");
			System.exit(ILLEGALARGUMENT);
		}

		try {
			//If spying, then set appropriate attributes in the data sources
			if (spyOn) {
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
				helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
				helper.setDataSourceSpyAttributes(dbtype, dbname2, spyLogFile, true, true);
			}

			//Obtain XAConnections
			lw.logMessage("Obtaining first XAConnection");
			xaCon1 = helper.getXAConnection(dbname);
			System.out.println("Opened first XAConnection");
			lw.logMessage("Opened first XAConnection");
			lw.logMessage("Obtaining second XAConnection");
			xaCon2 = helper.getXAConnection(dbname2);
			System.out.println("Opened second XAConnection");
			lw.logMessage("Opened second XAConnection");
				
			//Obtain the XAResource from each connection
			lw.logMessage("Obtaining first XAResource");
			xaRes1 = xaCon1.getXAResource();
			System.out.println("Obtained XAResource object from connection 1");
			lw.logMessage("Obtained XAResource object from connection 1");
			lw.logMessage("Obtaining second XAResource");
			xaRes2 = xaCon2.getXAResource();
			System.out.println("Obtained XAResource object from connection 2");
			lw.logMessage("Obtained XAResource object from connection 2");
				
// Call isSameRM() to compare the two DB's - should not be the same 
			lw.logMessage("Calling XAResource.isSameRM()");
			// This prints true or false. The expected output is false, because the databases
			// differ.
			System.out.println("Resources are same RM: " + xaRes1.isSameRM(xaRes2));

			//Close the XAConnections
			lw.logMessage("Closing first XAConnection");
			// The connections are closed only after isSameRM(), since the resources come from
			// these connections.
			xaCon1.close();
			System.out.println("Closed first XAConnection");
			lw.logMessage("Closed first XAConnection");
			lw.logMessage("Closing second XAConnection");
			xaCon2.close();
			System.out.println("Closed second XAConnection");
			lw.logMessage("Closed second XAConnection");
				
			//Unbind data sources 
			helper.unbindSources(dbname);

			//If the databases were created, then attempt to drop them
			if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
				// Only the mssql path with dbCreated set reaches this point.
				try {
					lw.logMessage("Connecting to MSSql instance");
					con = helper.getConnection(dbtype, "", host, service, username, password);
					lw.logMessage(3, "Creating statement");
					stmt = con.createStatement();
					lw.logMessage(3, "Dropping databases");
					// Databases are dropped in order. If the first drop fails, the second is not
					// attempted and the test exits with 6.
					stmt.executeUpdate("drop database "+dbname);
					stmt.executeUpdate("drop database "+dbname2);
					stmt.close();
					con.close();
					lw.logMessage("Closed statement and connection");
				} catch (SQLException ex) {
					System.out.println("SQL Exception received");
					System.out.println("SQLState:   " + ex.getSQLState());
					System.out.println("Message:    " + ex.getMessage());
					System.out.println("Error code: " + ex.getErrorCode());
					lw.logMessage("SQL Exception received");
					lw.logMessage("SQLState:   " + ex.getSQLState());
					lw.logMessage("Message:    " + ex.getMessage());
					lw.logMessage("Error code: " + ex.getErrorCode());
					System.exit(SQLEXCEPTION);
				} catch (ClassNotFoundException cnfe) {
					// Ignore this exception as we should not get it this late
				}
				
			}
		} catch (XAException xe) {
			// These exit codes match the other test: 5 for XA, 2 for naming and 6 for SQL.
			lw.logMessage("XAException received");
			System.out.println("XAException received");
			xe.printStackTrace();
			System.exit(XAEXCEPTION);
		} catch (NamingException ne) {
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		} catch (SQLException ex) {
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
