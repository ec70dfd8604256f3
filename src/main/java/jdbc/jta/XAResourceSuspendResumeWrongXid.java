/*
 * Runs one XA test that checks a resource manager rejects a suspend (end with TMSUSPEND) or a
 * resume (start with TMRESUME) issued under an Xid other than the one its branch was started with.
 * main reads its settings from system properties and optionally creates the database on SQL
 * Server. It then binds a DataSource through JTAHelper and does all its work in one XA branch:
 * create a table, insert a row, make the wrong-Xid call, suspend and resume correctly, end,
 * prepare, then commit or roll back. Afterwards it reconnects outside XA to check that the table
 * holds one row, and drops the database only if this run created it. Failures end the JVM through
 * System.exit with code constants inherited through JTAParent.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * This test starts an XA transaction, creates a table and inserts a record,
 * then tries to suspend (XAResource.end()) or resume (XAResource.start())
 * the transaction with a wrong Xid, depending on the "wrongxidpoint" property.
 * The call with the wrong Xid is expected to fail; the transaction is then
 * suspended and resumed with the correct Xid, prepared and committed, and the
 * result is checked in the database.
 */

class XAResourceSuspendResumeWrongXid implements JTAParent {
	/**
	 * Fallback used when the wrongxidpoint property is absent or is neither "suspend" nor
	 * "resume".
	 */
	public static final String DEFWRONGXIDPOINT = "suspend";
	
	/**
	 * Command-line arguments are ignored; all configuration comes from -D system properties read
	 * below.
	 */
	public static void main(String args[])
	{
		XAConnection        xaCon           = null;
		XAResource          xaRes           = null;
		Connection          con             = null;
		DatabaseMetaData    dbmd            = null;
		Statement           stmt            = null;
		ResultSet           rs              = null;
		ResultSet           rs2             = null;
		// Carries the log writer and the bound DataSource between calls, so bindDataSource must
		// run before getXAConnection or unbindSources is called with the same dbname.
		JTAHelper           helper          = new JTAHelper();
		XidImpl             xid             = null;
		XidImpl             wrongXid        = null;
                
		LogWriter			lw				= null;
		String				dbtype			= null;
		String				dbname			= null;
		String				host			= null;
		String				service			= null;
		String				username		= null;
		String				password		= null;
		String				spyLogFile		= null;
		String				spyOnTxt		= null;
		String				debugLevelText	= null; 
		String				wrongXidPoint	= null;
	
		String[]            tableTypes      = { "TABLE" };
		boolean				spyOn			= false;
		// Set only after start() succeeds and cleared only after commit; the outer catch blocks
		// use it to decide whether to end the branch with TMFAIL and roll it back.
		boolean             xactStarted     = false;
		// True only when this run executed "create database", so cleanup never drops a database
		// that already existed.
		boolean             dbCreated       = false;
		boolean             tableFound      = false;
		int					debugLevel		= 0;
		int                 ret             = 0;
		// Stays -1 when the table is not found, so it can never equal the expected count of 1 in
		// that case.
		int                 recordCount     = -1;
	
		dbtype = System.getProperty("dbtype", "progress");
		dbname = System.getProperty("dbname", "testdb");
		host = System.getProperty("host", "xadb1.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "progress");
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0"); 
		wrongXidPoint = System.getProperty("wrongxidpoint", DEFWRONGXIDPOINT);
	
		// Values are compared without regard to case; anything else, for example "on", is replaced
		// by "false" and spying stays off.
		if (!spyOnTxt.equalsIgnoreCase("yes") && !spyOnTxt.equalsIgnoreCase("no") &&
		        !spyOnTxt.equalsIgnoreCase("true") && !spyOnTxt.equalsIgnoreCase("false"))  {
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}

		spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true") ? true : false);
	
		try {
			// Exceptions thrown here are not caught, so a bad value ends the run before any
			// logging: "7" parses but fails the 0..5 range check, and "abc" is turned from
			// NumberFormatException into IllegalArgumentException.
			debugLevel = Integer.parseInt(debugLevelText);
			if (debugLevel < 0 || debugLevel > 5) {
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
			}
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
		}
	
		// Case is ignored, so "Resume" selects resume mode, while a value such as "prepare" falls
		// back to DEFWRONGXIDPOINT.
		if (!wrongXidPoint.equalsIgnoreCase("suspend") &&
		        !wrongXidPoint.equalsIgnoreCase("resume") )  {
			System.out.println("Invalid wrong Xid point choice " + wrongXidPoint);
			System.out.println("Assuming " + DEFWRONGXIDPOINT);
			wrongXidPoint = DEFWRONGXIDPOINT;
		}

		// Created only after validation, so messages printed earlier go to standard output alone.
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XAResourceSuspendResumeWrongXid test");
	
		helper.setLogWriter(lw);

		// On SQL Server the database is created first by connecting to the server with an empty
		// database name.
		if (dbtype.equalsIgnoreCase("mssql")) {
			try {
				lw.logMessage("Connecting to MSSql instance");
	            con = helper.getConnection(dbtype, "", host, service, username, password);
	            lw.logMessage(3, "Creating statement");
	            
	    		stmt = con.createStatement();
	    		lw.logMessage(3, "Creating database");
	            stmt.executeUpdate("create database " + dbname);
	            lw.logMessage("Database created");
	            stmt.close();
	            con.close();
	            lw.logMessage("Closed statement and connection");
	            dbCreated = true;  
	        } catch (SQLException ex) {
		    	// An error code equal to MSSQLDBEXISTS lets the run go on with dbCreated still
		    	// false; any other SQL error ends the program.
		    	if (ex.getErrorCode() != MSSQLDBEXISTS)  {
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
			} catch (ClassNotFoundException cnfe) {
				lw.logMessage("Unable to instantiate JDBC driver class");
				System.out.println("Unable to instantiate JDBC driver class");
				System.exit(DRIVERNOTFOUND);
			}
		}

	    try {
	        lw.logMessage("Binding datasource");
	        // Binding must succeed before the XAConnection is looked up below by dbname; each
	        // failure type exits with its own code.
	        helper.bindDataSource(dbtype, dbname, host, service, username, password);
	        System.out.println("Bound DataSource");
	        lw.logMessage("Bound datasource");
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
	
	    try
	    {
	        if (spyOn) {
	        	lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
	        	// Spy attributes are set before the XAConnection is obtained so they apply to the
	        	// connection used for the test.
	        	helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
	        }
	        lw.logMessage(3, "Obtaining XAConnection");
	        xaCon = helper.getXAConnection(dbname);
	        lw.logMessage(3, "Obtaining XAResource");
	        xaRes = xaCon.getXAResource();          
	        lw.logMessage(3, "Obtaining Connection");
	        con = xaCon.getConnection();
	        lw.logMessage(3, "Setting AutoCommit to false");
	        // Auto-commit is turned off so the table creation and insert belong to the XA branch
	        // rather than committing on their own.
	        con.setAutoCommit(false);
	        lw.logMessage(3, "Creating Statement");
	        stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
	        lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
	        System.out.println("Got XAConnection, XAResource, Connection and Statement");
	        
	        // The two Xids differ only in the first argument, 1 or 2; only xid is ever started, so
	        // wrongXid names a branch this resource has never seen.
	        xid = helper.getXid(1, dbname);
	        wrongXid = helper.getXid(2, dbname);
	        lw.logMessage(3, "Got Xids for test");
	        
	        // TMNOFLAGS starts a new branch, and the statements that follow run inside it.
	        xaRes.start(xid, XAResource.TMNOFLAGS);
	        xactStarted = true;
	        System.out.println("Started XA transaction");
	        lw.logMessage(3, "Started XA transaction");
	        stmt.executeUpdate("create table mytab(f1 integer)");
	        System.out.println("Created first table");
	        lw.logMessage(3, "Created first table");
	        stmt.executeUpdate("insert into mytab values (1)");
	        System.out.println("Inserted record using XAConnection");
	        lw.logMessage(3, "Inserted record using XAConnection");
	        
	        // Suspend mode: end() with wrongXid is expected to throw XAException. If it returns
	        // normally the test has failed, so the real branch is ended with TMFAIL, rolled back,
	        // and the program exits with code 5.
	        if (wrongXidPoint.equalsIgnoreCase("suspend")) {
		        try {
			        lw.logMessage("Attempting to suspend transaction with wrong Xid");
			        System.out.println("Attempting to suspend transaction with wrong Xid");
		        	xaRes.end(wrongXid, XAResource.TMSUSPEND);
			        lw.logMessage("ERROR - Suspend with with wrong Xid succeeded");
			        System.out.println("ERROR - Suspend with with wrong Xid succeeded");
			        lw.logMessage("Rolling back transaction");
			        System.out.println("Rolling back transaction");
			        try {
				        xaRes.end(xid, XAResource.TMFAIL);
				        xaRes.rollback(xid);
				        System.exit(5);
			        } catch (XAException xe2) {
				        lw.logMessage("Unable to complete transaction rollback");
				        System.out.println("Unable to complete transaction rollback");
				        System.exit(XAEXCEPTION);
			        }
	        	} catch (XAException xe) {
			        System.out.println("XAException received");
			        lw.logMessage("XAException received");
			        lw.logMessage("Attempting to suspended transaction with correct Xid");
			        System.out.println("Attempting to suspended transaction with correct Xid");
	        		// After the expected rejection the real branch is still active and is
	        		// suspended with the correct Xid; an XAException here goes to the outer
	        		// handler.
	        		xaRes.end(xid, XAResource.TMSUSPEND);
	        	}
	        } else {
		        lw.logMessage("Attempting to suspended transaction with correct Xid");
		        System.out.println("Attempting to suspended transaction with correct Xid");
        		// In resume mode the suspend is done normally, because the wrong Xid is tried on
        		// the resume instead.
        		xaRes.end(xid, XAResource.TMSUSPEND);	        	
	        }

	        lw.logMessage("Suspended transaction");
	        System.out.println("Suspended transaction");
	        if (wrongXidPoint.equalsIgnoreCase("resume")) {
		        try {
			        lw.logMessage("Attempting to resume transaction with wrong Xid");
			        System.out.println("Attempting to resume transaction with wrong Xid");
		        	// While the real branch is suspended, resuming under wrongXid must fail;
		        	// success leads to TMFAIL, rollback and exit code 5, just as in suspend mode.
		        	xaRes.start(wrongXid, XAResource.TMRESUME);
			        lw.logMessage("ERROR - Resume with with wrong Xid succeeded");
			        System.out.println("ERROR - Resume with with wrong Xid succeeded");
			        lw.logMessage("Rolling back transaction");
			        System.out.println("Rolling back transaction");
			        try {
				        xaRes.end(xid, XAResource.TMFAIL);
				        xaRes.rollback(xid);
				        System.exit(5);
			        } catch (XAException xe2) {
				        lw.logMessage("Unable to complete transaction rollback");
				        System.out.println("Unable to complete transaction rollback");
				        System.exit(XAEXCEPTION);
			        }
	        	} catch (XAException xe) {
			        System.out.println("XAException received");
			        lw.logMessage("XAException received");
			        lw.logMessage("Attempting to resume transaction with correct Xid");
			        System.out.println("Attempting to resume transaction with correct Xid");
	        		// After the expected rejection the suspended branch is resumed under its own
	        		// Xid so the work can be completed.
	        		xaRes.start(xid, XAResource.TMRESUME);
	        	}
	        } else {
		        lw.logMessage("Attempting to resume transaction with correct Xid");
		        System.out.println("Attempting to resume transaction with correct Xid");
        		xaRes.start(xid, XAResource.TMRESUME);	        	
	        }

	        lw.logMessage("Resumed transaction");
	        System.out.println("Resumed transaction");
	        // TMSUCCESS ends the resumed association; the branch must be ended before prepare()
	        // can be called.
	        xaRes.end(xid, XAResource.TMSUCCESS);
	        System.out.println("Called XAResource.end()");
	        lw.logMessage(3, "Called XAResource.end()");
	        // Under the XAResource contract prepare returns XA_OK or XA_RDONLY, or throws; any
	        // value other than XA_OK takes the rollback path below.
	        ret = xaRes.prepare(xid);
	        System.out.println("Called XAResource.prepare()");
	        lw.logMessage(3, "Called XAResource.prepare()");
	        if (ret != XAResource.XA_OK) {
		        lw.logMessage("XAResource.prepare() failed with ret code " + ret );
		        lw.logMessage("Transaction being rolled back");
		        System.out.println("XAResource.prepare() failed with ret code " + ret );
		        System.out.println("Transaction being rolled back");
		        xaRes.rollback(xid);
		        System.out.println("Transaction rolled back");
		        lw.logMessage(3, "Transaction rolled back");
	        } else {
		        lw.logMessage("XAResource.prepare() succeeded");
		        // onePhase is false because the branch was already prepared, making this the
		        // second phase of a two-phase commit.
		        xaRes.commit(xid, false);
		        System.out.println("Transaction committed");
		        lw.logMessage("Transaction committed");
		        xactStarted = false;
	        }
	
	        // The statement and Connection are closed before the XAConnection that produced them.
	        stmt.close();
	        con.close();
	        xaCon.close();
	        lw.logMessage(3, "Closed statement, connection and XAConnection");
            if (spyOn) helper.spyOff(con);
	        // Releases what bindDataSource registered for dbname once the XA work is finished.
	        helper.unbindSources(dbname);
	        
			System.out.println("Checking results in database");
			lw.logMessage("Checking results in database");

			try {
				// A plain connection outside XA shows only committed state, so the checks below
				// see what the transaction left behind.
				con = helper.getConnection(dbtype, dbname, host, service, username, password);
		        dbmd = con.getMetaData();
		        stmt = con.createStatement();
		        if (dbtype.equalsIgnoreCase("mssql")) {
		        	// SQL Server lookup uses dbname as the catalog and "dbo" as the schema.
		        	rs = dbmd.getTables(dbname, "dbo", "mytab", tableTypes);
		        } else {
		        	// Outside SQL Server, the table is looked up in the schema named after the
		        	// database user.
		        	rs = dbmd.getTables(null, username, "mytab", tableTypes);
		        }
		        
		        // A first row from getTables means the table exists; only then is the row count
		        // queried, and one committed insert should give a count of 1.
		        if (rs.next()) {
		        	tableFound = true;
		        	rs2 = stmt.executeQuery("select count(*) from mytab");
		        	rs2.next();
		        	recordCount = rs2.getInt(1);
		        	rs2.close();  
		        } 
		        
				if (tableFound)  {
					System.out.println("Table found");
					lw.logMessage("Table found");
					// The outcome is only printed and logged; it does not change the exit status
					// of the program.
					if (recordCount == 1)  {
						System.out.println("Record count is correct");
						lw.logMessage("Record count is correct");
					} else {
						System.out.println("Record count is not correct");
						lw.logMessage("Record count is not correct");	
					}
				} else {
					System.out.println("Table was not found");
					lw.logMessage("Table was not found");
				}			
				
		        rs.close();
		        stmt.close();
		        con.close();
			} catch (SQLException se) {
				System.out.println("SQLException occurred in table query");
				System.out.println("SQLState:   " + se.getSQLState());
				System.out.println("Message:    " + se.getMessage());
				System.out.println("Error code: " + se.getErrorCode());
				lw.logMessage("SQLException occurred in table query");
				lw.logMessage("SQLState:   " + se.getSQLState());
				lw.logMessage("Message:    " + se.getMessage());
				lw.logMessage("Error code: " + se.getErrorCode());
				se.printStackTrace();
			} catch (ClassNotFoundException cnfe) {
				lw.logMessage("Unable to instantiate JDBC driver class");
				System.out.println("Unable to instantiate JDBC driver class");
				System.exit(DRIVERNOTFOUND);
			}
	
			// The database is dropped only when this run created it, leaving an existing database
			// untouched.
			if (dbtype.equalsIgnoreCase("mssql") && dbCreated)  {
				try {
					lw.logMessage("Connecting to MSSql instance");
		            con = helper.getConnection(dbtype, "", host, service, username, password);
		            lw.logMessage(3, "Creating statement");
		            
		    		stmt = con.createStatement();
		    		lw.logMessage(3, "Dropping database");
		            stmt.executeUpdate("drop database " + dbname);
		            stmt.close();
		            con.close();
		            lw.logMessage("Closed statement and connection");
		        } catch (SQLException ex) {
					System.out.println("SQL Exception received");
					System.out.println("SQLState:   " + ex.getSQLState());
					System.out.println("Message:    " + ex.getMessage());
					System.out.println("Error code: " + ex.getErrorCode());
					lw.logMessage("SQL Exception received");
					lw.logMessage(5, "SQLState:   " + ex.getSQLState());
					lw.logMessage(5, "Message:    " + ex.getMessage());
					lw.logMessage(5, "Error code: " + ex.getErrorCode());
					System.exit(SQLEXCEPTION);
				} catch (ClassNotFoundException cnfe) {
				}
			}
	        lw.logMessage("Test completed");
			         
	    } catch (XAException xe) {
	        System.out.println("XAException received");
	        lw.logMessage("XAException received");
	        xe.printStackTrace();
	        // Rollback is attempted only while a branch is open; a failure here is just reported,
	        // and the program still exits with XAEXCEPTION.
	        if (xaRes != null && xactStarted)  {
		        lw.logMessage("Rolling back transaction");
		        System.out.println("Rolling back transaction");
		        try {
		        	xaRes.end(xid, XAResource.TMFAIL);
		        	xaRes.rollback(xid);
		        } catch (XAException xe2) {
		        	lw.logMessage("Unable to complete transaction rollback");
		        	System.out.println("Unable to complete transaction rollback");
		        }
	        }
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
			if (xaRes != null && xactStarted)  {
		        lw.logMessage("Rolling back transaction");
		        System.out.println("Rolling back transaction");
		        try {
		        	xaRes.end(xid, XAResource.TMFAIL);
		        	xaRes.rollback(xid);
		        } catch (XAException xe2) {
		        	System.out.println("Unable to complete transaction rollback");
		        	lw.logMessage("Unable to complete transaction rollback");
		        }
			}
			System.exit(SQLEXCEPTION);
	    }
	}		
}
