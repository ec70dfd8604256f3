/*
 * Runs a standalone check of two XA transaction branches that share one XAResource, one Connection
 * and one Statement. Rows are written under the first Xid, that branch's association is ended, and
 * a second Xid is started on the same connection. The first branch is then prepared and completed
 * while the second is still associated, and afterwards the second is ended, prepared and
 * completed. Settings come from system properties, a LogWriter at the chosen debug level records
 * progress, and a JTAHelper supplies the data source, connections and Xids. For mssql the database
 * is created first and dropped at the end only if this run created it, and failures roll back any
 * branch still flagged as started before exiting with a distinct status.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * <p>
 * The purpose of this test is to test two XA transactions concurrently,
 * each accessing the same resource within the transaction.  The test 
 * creates a Statement object, and uses the Statement to update a database,
 * using XID 1 initially, followed by XID 2.
 * </p>
 */
class XASameRsDiffId implements JTAParent {
	/**
	 * Runs the test.
	 * 
	 * @param args Command line arguments
	 */
	public static void main(String[] args) {
		XAConnection xaCon = null;
		XAResource xaRes = null;
		Connection con = null;
		Statement stmt = null;
		JTAHelper helper = new JTAHelper();
		XidImpl xid = null;
		XidImpl xid2 = null;
		LogWriter lw = null;
		String dbtype = null;
		String dbname = null;
		String host = null;
		String service = null;
		String username = null;
		String password = null;
		String spyLogFile = null;
		String spyOnTxt = null;
		String debugLevelText = null;
		boolean spyOn = false;
		int debugLevel = 0;
		Connection conList[] = new Connection[5];
		int ret = 0;
		// xactStarted and xactStarted2 tell the error handlers which branches still need an end
		// with TMFAIL and a rollback. Each flag is set right after its start call returns and
		// cleared once that branch has been committed or rolled back.
		boolean xactStarted = false;
		boolean xactStarted2 = false;
		// Set only after a create database statement succeeds, so the final drop never removes a
		// database that already existed before the run.
		boolean dbCreated = false;
		
		// Pick up setup parameters
		
		dbtype = System.getProperty("dbtype", "progress");
		// Each setting falls back to its default when the system property is absent, and the
		// values are handed to the helper as strings.
		dbname = System.getProperty("dbname", "testdb");
		host = System.getProperty("host", "dbhost.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "<password>");
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0");
		
		// Only yes, no, true and false are accepted, in any letter case. Anything else is reported
		// and treated as false rather than aborting, so for example -Dspyon=on runs without
		// spying.
		if (!spyOnTxt.equalsIgnoreCase("yes") &&
				!spyOnTxt.equalsIgnoreCase("no") &&
				!spyOnTxt.equalsIgnoreCase("true") &&
				!spyOnTxt.equalsIgnoreCase("false")) {

			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");

			spyOnTxt = "false";
		}
		
		// Both yes and true switch spying on, while no and false leave it off.
		spyOn = (spyOnTxt.equalsIgnoreCase("yes") ||
				spyOnTxt.equalsIgnoreCase("true"));
		
		// The debug level must parse as an integer from 0 to 5, and either failure throws
		// IllegalArgumentException before the LogWriter exists. For example 7 fails the range
		// check, and abc fails in parseInt and is rethrown with the numeric message.
		try {
			debugLevel = Integer.parseInt(debugLevelText);
			
			if (debugLevel < 0 || debugLevel > 5) {
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level " +
						"must be between 0 and 5");
			}
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level " +
					"must be numeric");
		}
		
		// Open the log file
		
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XASameRsDiffId test");

		// Setup the helper function
		
		helper.setLogWriter(lw);
		
		// If we are testing MSSql then we need to create the database first
		
		if (dbtype.equalsIgnoreCase("mssql")) {
			try {
				// Make a temporary connection
		
				lw.logMessage("Connecting to MSSql instance");
		
				// The empty database name keeps this connection off dbname, which may not exist
				// yet.
				con = helper.getConnection(dbtype, "", host, service, username, 
						password);
				
				lw.logMessage(3, "Creating statement");
				stmt = con.createStatement();
				
				lw.logMessage(3, "Creating database");
				stmt.executeUpdate("create database " + dbname);
		
				System.out.println("Created database " + dbname);

				lw.logMessage("Database created");

				stmt.close();
				con.close();
				
				lw.logMessage("Closed statement and connection");
				
				// Now we can get on with the test
				
				dbCreated = true;
			} catch (SQLException ex) {
				// See if the database has been created
				
	            if (ex.getErrorCode() != MSSQLDBEXISTS) {
		            // An error code equal to MSSQLDBEXISTS is passed over, so the run carries on
		            // against the existing database and dbCreated stays false. Any other code
		            // prints and logs the details, then exits with SQLEXCEPTION.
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
		
		// Bind DataSource
		try {
			lw.logMessage("Binding datasource");
			System.out.println("Binding datasource");
			// The binding has to succeed before getXAConnection below, which is given only dbname.
			// Each kind of binding failure maps to its own exit status.
			helper.bindDataSource(dbtype, dbname, host, service, username, 
					password);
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
		
		// This try covers the XA work and the cleanup after it. The table dump and the database
		// drop have their own SQLException handlers, so only SQLExceptions raised elsewhere reach
		// the outer handler.
		try {
			// If spy is on we need to switch it on
			
			if (spyOn) {
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
				System.out.println("Setting JDBCSpy attributes on DataSource");
				helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, 
						true, true);
			}
			
			// Get an XAConnection
			
			lw.logMessage(3, "Obtaining XAConnection");
			System.out.println("Obtaining XAConnection");
			xaCon = helper.getXAConnection(dbname);
			
			// Get an XAResource
			
			lw.logMessage(3, "Obtaining XAResource");
			System.out.println("Obtaining XAResource");
			xaRes = xaCon.getXAResource();
			
			// Get a connection
			
			lw.logMessage(3, "Obtaining Connection");
			System.out.println("Obtaining Connection");
			// This Connection comes from the same XAConnection as xaRes, so its statements run in
			// whichever branch xaRes has associated at that moment.
			con = xaCon.getConnection();
			
			// Set autocommit to false
			
			lw.logMessage(3, "Setting AutoCommit to false");
			System.out.println("Setting AutoCommit to false");
			// With autocommit off, the updates are left to the XA branches instead of being
			// committed one statement at a time.
			con.setAutoCommit(false);
			
			// Get a Statement
			
			lw.logMessage(3, "Creating Statement");
			System.out.println("Creating Statement");
			stmt = con.createStatement();

			lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
			System.out.println("Got XAConnection, XAResource, Connection and Statement");

			// Get an Xid
			
			xid = helper.getXid(1, dbname);
			// The first argument differs (1 and 2), so the two branches are requested with
			// separate identifiers for the same database.
			xid2 = helper.getXid(2, dbname);
			lw.logMessage(3, "Got Xid for test");
			System.out.println("Got Xid for test");

			// Start an XA transaction
			
			xaRes.start(xid, XAResource.TMNOFLAGS);
			
			// The flag is set only after start returns, so a start that throws does not lead to a
			// TMFAIL end on a branch that never began.
			xactStarted = true;
			
			lw.logMessage(3, "Started XA transaction with xid1");
			System.out.println("Started XA transaction with xid1");
			
			// Create some records using the Statement
			
			stmt.executeUpdate("create table mytab(f1 int, f2 varchar(20))");
			// Both the create table and the first insert run under xid1, so the table itself is
			// part of the first branch's work.
			stmt.executeUpdate("insert into mytab values (1, 'xxx')");

			System.out.println("Inserted record with xid1");
			lw.logMessage(3, "Inserted record with xid1");
			
			// End this transaction's association
			
			xaRes.end(xid, XAResource.TMSUCCESS);
			// Ending xid1 with TMSUCCESS detaches it from the resource, which must happen before
			// the same resource can be associated with xid2.
			System.out.println("Ended XA transaction with xid1");
			lw.logMessage(3, "Ended XA transaction with xid1");
			
			// Start another transaction with its own Xid
			
			xaRes.start(xid2, XAResource.TMNOFLAGS);
			
			xactStarted2 = true;
			
			lw.logMessage(3, "Started XA transaction with xid2");
			System.out.println("Started XA transaction with xid2");
			
			// Add some records using the Statement
			
			stmt.executeUpdate("insert into mytab values (2, 'yyy')");

			// This insert goes through the same Statement as the xid1 work, but it lands in the
			// xid2 branch because of the switch above.
			System.out.println("Inserted another record with xid2");
			lw.logMessage(3, "Inserted another record with xid2");
			
			// Prepare to commit or rollback this transaction
			
			ret = xaRes.prepare(xid);
			
			// xid1 is prepared while xid2 is still associated with the resource, which is the
			// concurrent case under test. Any return value other than XA_OK sends xid1 to the
			// rollback branch instead of commit.
			System.out.println("Prepared to commit/rollback XA transaction with xid1");
			lw.logMessage(3, "Prepared to commit/rollback XA transaction with xid1");
			
			// Do something with the return value
			
			if (ret == XAResource.XA_OK) {
				// The transaction really exists so let's commit it
				
				xaRes.commit(xid, false);
				
				System.out.println("Prepare xid1 succeeded and transaction committed");
				lw.logMessage(3, "Prepare xid1 succeeded and transaction committed");
				
				// Cleared after commit so the error handlers do not try to end and roll back a
				// branch that is already complete.
				xactStarted = false;
			} else {
				// Don't know why the prepare failed but we will have 
				// to rollback the transaction
				
				xaRes.rollback(xid);
				
				System.out.println("prepare xid1 failed - return code: " + ret);
				System.out.println("Transaction rolled back");

				lw.logMessage(3, "prepare xid1 failed - return code: " + ret);
				lw.logMessage(3, "Transaction rolled back");
				xactStarted = false;
			}
			
			// Now end the second transaction's association
			
			xaRes.end(xid2, XAResource.TMSUCCESS);
			// xid2 is ended only after xid1 is resolved, because prepare expects a branch that is
			// no longer associated.
			System.out.println("Ended XA transaction with xid2");
			lw.logMessage(3, "Ended XA transaction with xid2");
			
			// Prepare to commit or rollback the second transaction
			
			ret = xaRes.prepare(xid2);
			
			System.out.println("Prepared to commit/rollback XA transaction with xid2");
			lw.logMessage(3, "Prepared to commit/rollback XA transaction with xid2");
			
			// Do something with the return value
			
			if (ret == XAResource.XA_OK) {
				// The transaction really exists so let's commit it
				
				xaRes.commit(xid2, false);
				
				System.out.println("Prepared xid2 succeeded and transaction committed");
				lw.logMessage(3, "Prepared xid2 succeeded and transaction committed");
				
				// Cleared for the same reason as the xid1 flag once this branch has been
				// committed.
				xactStarted2 = false;
			} else {
				// Don't know why the prepare failed but we will have 
				// to rollback the transaction
				
				xaRes.rollback(xid2);
				
				System.out.println("Prepare xid2 failed - return code: " + ret);
				System.out.println("Transaction rolled back");

				lw.logMessage(3, "Prepare xid2 failed - return code: " + ret);
				lw.logMessage(3, "Transaction rolled back");
				xactStarted2 = false;
			}

			// Tidy up and dump the table contents
			
			stmt.close();
			// Everything is closed before the dump, so the check below reads through a separate
			// plain connection and sees only what the two branches left committed.
			con.close();
			xaCon.close();
			
			lw.logMessage(3, "Closed statement, connection and XAConnection");
			System.out.println("Closed statement, connection and XAConnection");

			// Stop spying on the connection
			
			if (spyOn) {
				helper.spyOff(con);
			}
			
			// Unbind the datasource
			
			helper.unbindSources(dbname);
			lw.logMessage(3, "Unbind the datasource");
			System.out.println("Unbind the datasource");
			
			// We will now dump the contents of the table
			
			try {
				// Make a temporary connection
		
				con = helper.getConnection(dbtype, dbname, host, service, username, 
						password);
				
				lw.logMessage(3, "Creating statement");
				stmt = con.createStatement();
				
				// Reads every row of mytab through a plain connection opened on dbname. If xid1
				// was rolled back, the table was never created, so this query fails into the
				// SQLException handler and the run exits with SQLEXCEPTION.
				ResultSet rs = stmt.executeQuery("select * from mytab");
				
				System.out.println("Select table to check results");
				lw.logMessage(3, "Select table to check results");
				
				ResultSetMetaData rsmd = rs.getMetaData();
				int nCol = rsmd.getColumnCount();
				
				// JDBC columns are numbered from 1, so i runs from 1 to nCol. Each row prints as
				// tab-separated values; if both branches committed, the output is 1 then xxx, and
				// 2 then yyy.
				while (rs.next()) {
					for (int i = 1; i <= nCol; i++) {
						System.out.print(rs.getString(i));
						System.out.print("\t");
					}
					
					System.out.println();
				}
				
				rs.close();
				stmt.close();
				con.close();
				
				lw.logMessage(3, "Closed result, statement and connection");
				System.out.println("Closed result, statement and connection");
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
				lw.logMessage("Unable to instantiate JDBC driver class");
				
				System.out.println("Unable to instantiate JDBC driver class");
				
				System.exit(DRIVERNOTFOUND);
			}
			
			// If we are accessing MSSql then remove the database if we 
			// have created it
			
			if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
				try {
					// Make a temporary connection
			
					lw.logMessage("Connecting to MSSql instance");
			
					// The connection is again opened without dbname, so it is not using the
					// database that it drops.
					con = helper.getConnection(dbtype, "", host, service, username, 
							password);
					
					lw.logMessage(3, "Creating statement");
					stmt = con.createStatement();
					
					lw.logMessage(3, "Dropping database");
					stmt.executeUpdate("drop database " + dbname);
					
					System.out.println("Dropped database");
					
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
			
			// Reached only when every XA step, the dump and, for mssql, the drop have finished
			// without exiting.
			lw.logMessage("Test completed");
		} catch (XAException xe) {
			System.out.println("XAException received");

			lw.logMessage("XAException received");
			// Each started branch is ended with TMFAIL before it is rolled back. A failure during
			// this cleanup is only reported, and the run still exits with XAEXCEPTION.
			xe.printStackTrace();
			
			// Rollback the transaction now
			
			if (xaRes != null && xactStarted) {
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
			
			// This check is independent of xid1, because the failure may come after xid1 was
			// resolved while xid2 was still open.
			if (xaRes != null && xactStarted2) {
				lw.logMessage("Rolling back transaction");
				System.out.println("Rolling back transaction");
				
				try {
					xaRes.end(xid2, XAResource.TMFAIL);
					xaRes.rollback(xid2);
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
            // Reached by SQLExceptions from the spy setup, the connection and statement calls and
            // the updates. Any branch still flagged as started is rolled back the same way as in
            // the XAException handler.
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " + ex.getSQLState());
            lw.logMessage("Message:    " + ex.getMessage());
            lw.logMessage("Error code: " + ex.getErrorCode());
            
			// Rollback the transaction now
			
			if (xaRes != null && xactStarted) {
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
			
			if (xaRes != null && xactStarted2) {
				lw.logMessage("Rolling back transaction");
				System.out.println("Rolling back transaction");
				
				try {
					xaRes.end(xid2, XAResource.TMFAIL);
					xaRes.rollback(xid2);
				} catch (XAException xe2) {
					System.out.println("Unable to complete transaction rollback");
					lw.logMessage("Unable to complete transaction rollback");
				}
			}
            
        	// The exit status separates SQL failures from the XA, naming and binding exits above.
        	System.exit(SQLEXCEPTION);
		}
	}
}
