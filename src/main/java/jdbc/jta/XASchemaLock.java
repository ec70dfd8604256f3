/*
 * Leaves a table-creating XA branch prepared but never committed or rolled back, so its schema
 * change is still pending when the program exits. It binds a data source for the fixed type
 * progress and drops pub.mytab and pub.mytab2 where they exist. Next it creates pub.mytab2 and
 * commits it locally, then starts an Xid, creates pub.mytab inside it, and ends and prepares that
 * branch. The property encr can append an encryption clause to both create statements. On XA or
 * SQL errors a started branch is ended with TMFAIL and rolled back, and the run exits with a
 * distinct status.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * <p>
 * The purpose of this test is to create a table inside an XA transaction
 * and leave that transaction prepared but not committed, so that the
 * schema stays locked.
 * </p>
 */
class XASchemaLock implements JTAParent {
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
		LogWriter lw = null;
		String dbname = null;
		String host = null;
		String service = null;
		String username = null;
		String password = null;
		String spyLogFile = null;
		String spyOnTxt = null;
		String debugLevelText = null;
		String encr = null;
		String createTableText = null;
		boolean spyOn = false;
		// Set once start returns and never cleared, since the branch is meant to stay prepared.
		// The handlers roll it back only when an error interrupts the run.
		boolean xactStarted = false;
		int debugLevel = 0;
		int ret = 0;
		int recCount = 0;
		
		// Pick up setup parameters
		
		dbname = System.getProperty("dbname", "testdb");
		host = System.getProperty("host", "dbhost.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "<password>");
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0");
		// Only yes, in any letter case, turns encryption on; the default false and any other text
		// leave the create statements unchanged.
		encr = System.getProperty("encr", "false");
		
		// Unrecognised spy text is reported and treated as false, and yes or true turn spying on.
		if (!spyOnTxt.equalsIgnoreCase("yes") &&
				!spyOnTxt.equalsIgnoreCase("no") &&
				!spyOnTxt.equalsIgnoreCase("true") &&
				!spyOnTxt.equalsIgnoreCase("false")) {

			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");

			spyOnTxt = "false";
		}
		
		spyOn = (spyOnTxt.equalsIgnoreCase("yes") ||
				spyOnTxt.equalsIgnoreCase("true"));
		
		// The debug level must be an integer from 0 to 5, or the run stops with
		// IllegalArgumentException before any logging.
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
		lw.logMessage("Starting XASchemaLock test");
		lw.logMessage("Is encryption on - " + encr);
		
		// Setup the helper function
		
		helper.setLogWriter(lw);
		
		// Bind DataSource
		
		try {
			lw.logMessage("Binding datasource");
			// The database type is fixed to progress here, and only host, service and credentials
			// come from properties.
			helper.bindDataSource("progress", dbname, host, service, username, 
					password);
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
		
		try {
			// If spy is on we need to switch it on
			
			if (spyOn) {
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
				helper.setDataSourceSpyAttributes("progress", dbname, spyLogFile, 
						true, true);
			}
			
			// Get an XAConnection
			
			lw.logMessage(3, "Obtaining XAConnection");
			xaCon = helper.getXAConnection(dbname);
			
			// Get an XAResource
			
			lw.logMessage(3, "Obtaining XAResource");
			xaRes = xaCon.getXAResource();
			
			// Get a connection
			
			lw.logMessage(3, "Obtaining Connection");
			con = xaCon.getConnection();
			
			// Set autocommit to false
			
			lw.logMessage(3, "Setting AutoCommit");
			con.setAutoCommit(false);
			
			// Get a Statement
			
			lw.logMessage(3, "Creating Statement");
			stmt = con.createStatement();

			lw.logMessage("Got XAConnection, XAResource, Connection and Statement");

			// Drop the test tables if they exist
			try {
			// A PROTABNOTFOUND error code means the table is absent and is ignored, so the run can
			// begin without either table. Any other error is rethrown to the SQLException handler.
			stmt.executeUpdate("drop table pub.mytab");
			} catch (SQLException e) {
				if (e.getErrorCode() != PROTABNOTFOUND) {
					throw e;
				}
			}
			
			try {
			stmt.executeUpdate("drop table pub.mytab2");
			} catch (SQLException e) {
				if (e.getErrorCode() != PROTABNOTFOUND) {
					throw e;
				}
			}
			
			// mytab2 is created outside any XA branch, so after the local commit below it exists
			// as ordinary committed schema next to the pending mytab.
			createTableText = "create table pub.mytab2(f1 integer, f2 integer) area \"DataArea1\"";
			
			lw.logMessage(createTableText);
			
			// See if we have to encrypt
			
			if (encr.equalsIgnoreCase("yes")) {
				// For example, with encr=yes the statement ends with area "DataArea1" encrypt with
				// 'AES_CBC_192'.
				createTableText = createTableText + " encrypt with 'AES_CBC_192'";
			
				lw.logMessage(createTableText);
			}
			
			// Create table now
			
			stmt.executeUpdate(createTableText);
			
			// This commit runs before xaRes.start, while the connection is in local-transaction
			// mode. It makes the drops and the mytab2 creation durable without touching the XA
			// branch.
			con.commit();
			
			// Get an Xid
			
			xid = helper.getXid(1, dbname);
			lw.logMessage(3, "Got Xid for test");

			// Start an XA transaction
			
			xaRes.start(xid, XAResource.TMNOFLAGS);
			
			xactStarted = true;
			
			lw.logMessage(3, "Started XA transaction");
			
			// Now create a table - it will remain uncommitted in the XA
			// transaction
			
			createTableText = "create table pub.mytab(f1 integer) area \"DataArea1\"";
			
			// This create runs inside the xid branch, so pub.mytab stays pending until that branch
			// is resolved.
			lw.logMessage(createTableText);
			
			// See if we have to encrypt
			
			if (encr.equalsIgnoreCase("yes")) {
				createTableText = createTableText + " encrypt with 'AES_CBC_192'";
			
				lw.logMessage(createTableText);
			}
			
			// Create table now
			
			stmt.executeUpdate(createTableText);
			
			lw.logMessage(3, "Created tables");

			// End this transaction's association
			
			xaRes.end(xid, XAResource.TMSUCCESS);
			
			lw.logMessage(3, "Called XAResource.end()");
			
			// Prepare the transaction but leave it uncommitted
			
			ret = xaRes.prepare(xid);
			
			// No commit or rollback follows prepare, so the prepared branch outlives the
			// connections closed below.
			lw.logMessage(3, "Called XAResource.prepare()");
			
			System.out.println("Prepared XA transaction to lock schema");
			
			// Tidy up
			
			stmt.close();
			con.close();
			xaCon.close();
			
			lw.logMessage(3, "Closed statement, connection and XAConnection");

			// Stop spying on the connection
			
			if (spyOn) {
				helper.spyOff(con);
			}
			
			// Unbind the datasource
			
			helper.unbindSources(dbname);
		} catch (XAException xe) {
			System.out.println("XAException received");

			lw.logMessage("XAException received");
			xe.printStackTrace();
			
			// Rollback the transaction now
			
			if (xaRes != null && xactStarted) {
				// A started branch is ended with TMFAIL and then rolled back. A failure here is
				// only reported, and the run still exits with XAEXCEPTION.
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
            
			// Rollback the transaction now
			
			if (xaRes != null && xactStarted) {
				// The same end-and-rollback sequence as in the XAException handler, applied when
				// the SQL failure came after start.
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
            
        	// The exit status separates SQL failures from the XA, naming and binding exits.
        	System.exit(SQLEXCEPTION);
		}
	}
}
