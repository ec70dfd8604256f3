/*
 * Runs a standalone XA test against one database: it reads settings from system properties,
 * optionally creates an MSSQL database, binds a DataSource through JTAHelper and creates table
 * mytab. It then starts an XA branch, inserts a row, suspends the branch and inserts a second row
 * on the same connection as local work, expecting the resume attempt to fail while that local work
 * is pending. After the local work is finished and a third row is inserted with autocommit on, the
 * branch is resumed, ended, prepared and committed or rolled back as the finalanswer property
 * asks. A fresh connection then counts the rows to judge the result, and an MSSQL database created
 * by this run is dropped. Failures print and log their details and end the process with an exit
 * code reached through JTAParent.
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
 * Exit codes and MSSQLDBEXISTS are not declared in this class, so they come through the JTAParent
 * interface; all the logic lives in main.
 */
class XAResourceMultiXact implements JTAParent {

	/**
	 * Default for the finalanswer property; the fallback for an invalid value below uses the same
	 * word as a literal.
	 */
	public static final String DEFFINALANSWER = "commit";

	/**
	 * Takes no command-line arguments; every setting comes from a -D system property, each with a
	 * default.
	 */
	public static void main(String argv[]) {
		// JDBC variables
		XAConnection xaCon = null;
		XAResource xaRes = null;
		Connection con = null;
		DatabaseMetaData dbmd = null;
		Statement stmt = null;
		ResultSet rs = null;
		// Other variables
		JTAHelper helper = new JTAHelper();
		// The one branch id used for start, suspend, resume, end, prepare and completion, and by
		// the rollback in the outer handlers.
		XidImpl xid = null;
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
		String finalAnswer = null;
		boolean spyOn = false;
		// True from the first start until commit or rollback after a successful prepare; the outer
		// XAException and SQLException handlers only try end(TMFAIL) and rollback while it is
		// true.
		boolean xactStarted = false;
		// Set only when this run created the MSSQL database, so a database that already existed is
		// not dropped at the end.
		boolean dbCreated = false;
		int debugLevel = 0;
		int ret = 0;
		int recordCount = -1;
		// Pick up parameters
		dbtype = System.getProperty("dbtype", "progress");
		dbname = System.getProperty("dbname", "testdb");
		host = System.getProperty("host", "dbhost.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "changeme");
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0");
		finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
		// Decode spy indicator
		if (spyOnTxt.equalsIgnoreCase("yes") == false && spyOnTxt.equalsIgnoreCase("no") == false
				&& spyOnTxt.equalsIgnoreCase("true") == false && spyOnTxt.equalsIgnoreCase("false") == false) {
			// Any value other than yes, no, true or false (case ignored) is reported and treated
			// as false; for example spyon=on gives false.
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}
		spyOn = spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true");
		// Set up debug level
		try {
			// Out-of-range or non-numeric levels throw IllegalArgumentException, which nothing in
			// main catches, so the run ends before any logging; debuglevel=7 and debuglevel=x both
			// stop here.
			debugLevel = Integer.parseInt(debugLevelText);
			if (debugLevel < 0 || debugLevel > 5)
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
		}
		// Only commit or rollback (case ignored) are accepted; anything else, such as abort,
		// becomes commit.
		if (finalAnswer.equalsIgnoreCase("commit") == false && finalAnswer.equalsIgnoreCase("rollback") == false) {
			System.out.println("Invalid commit/rollback choice " + finalAnswer);
			System.out.println("Assuming commit");
			finalAnswer = "commit";
		}
		// The LogWriter has to exist before helper.setLogWriter and before any database work,
		// since every later step logs through it.
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting " + XAResourceMultiXact.class.getSimpleName() + " test");
		// Set log writer in helper
		helper.setLogWriter(lw);
		// Only MSSQL gets its database created first, by connecting to the instance with an empty
		// database name; later steps connect to dbname itself.
		if (dbtype.equalsIgnoreCase("mssql")) {
			try {
				// Connect to mssql instance
				lw.logMessage("Connecting to MSSql instance");
				con = helper.getConnection(dbtype, "", host, service, username, password);
				// Create statement
				lw.logMessage(3, "Creating statement");
				stmt = con.createStatement();
				// Create database
				lw.logMessage(3, "Creating database");
				stmt.executeUpdate("create database " + dbname);
				lw.logMessage("Database created");
				// Close statement and connection
				stmt.close();
				con.close();
				lw.logMessage("Closed statement and connection");
				dbCreated = true;
			} catch (SQLException ex) {
				// Check if error is 'database already exists'
				if (ex.getErrorCode() != MSSQLDBEXISTS) {
					// An error code equal to MSSQLDBEXISTS means the database is already there;
					// that case falls through silently with dbCreated still false, while any other
					// SQL error ends the run.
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
		// Bind the DataSource
		try {
			lw.logMessage("Binding datasource");
			// Binds the DataSource under dbname; getXAConnection and unbindSources later use the
			// same name, so this must happen before the XA part.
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
		try {
			// Connect to database
			con = helper.getConnection(dbtype, dbname, host, service, username, password);
			// Create statement
			lw.logMessage(3, "Creating statement");
			// Creates mytab on a plain connection outside any XA work; any SQL failure here, such
			// as the table already being present, exits with SQLEXCEPTION.
			stmt = con.createStatement();
			// Create test table
			stmt.executeUpdate("create table mytab(f1 integer)");
			// Report progress
			System.out.println("Created table and inserted record");
			lw.logMessage(3, "Created table and inserted record");
			// Commit to be sure
			con.commit();
			// Close statement and connection
			stmt.close();
			con.close();
			lw.logMessage(3, "Closed statement and connection");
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
		try {
			// Set spy on DataSource
			if (spyOn) {
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
				// Spy attributes are set on the bound DataSource before the XAConnection is
				// obtained from it.
				helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
			}
			// Get a connection 
			lw.logMessage(3, "Obtaining XAConnection");
			xaCon = helper.getXAConnection(dbname);
			// Get a XAResource
			lw.logMessage(3, "Obtaining XAResource");
			xaRes = xaCon.getXAResource();
			// Get database connection
			lw.logMessage(3, "Obtaining Connection");
			con = xaCon.getConnection();
			lw.logMessage(3, "Setting AutoCommit to false");
			// With autocommit off, the insert made while the branch is suspended stays pending as
			// a local transaction, which is the state the first resume attempt runs into.
			con.setAutoCommit(false);
			// Create statement
			lw.logMessage(3, "Creating Statement");
			// One statement carries every insert; whether a row belongs to the XA branch or to
			// local work depends only on the XAResource state when executeUpdate runs.
			stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
			System.out.println("Got XAConnection, XAResource, Connection and Statement");
			// Get an xid
			xid = helper.getXid(1, dbname);
			lw.logMessage(3, "Got Xid for test");
			// Start an XA transaction
			xaRes.start(xid, XAResource.TMNOFLAGS);
			// Set right after start succeeds, so any failure from here on triggers the end(TMFAIL)
			// and rollback cleanup.
			xactStarted = true;
			System.out.println("Start XA transaction");
			lw.logMessage(3, "Started XA transaction");
			// Use XAConnection to insert one record
			stmt.executeUpdate("insert into mytab values (1)");
			lw.logMessage("Inserted first record into database using XAConnection");
			System.out.println("Inserted first record into database using XAConnection");
			// Suspend XA transaction
			xaRes.end(xid, XAResource.TMSUSPEND);
			// After TMSUSPEND the connection is no longer associated with the branch, so the next
			// insert runs as ordinary local work.
			lw.logMessage("Suspended transaction");
			System.out.println("Suspended transaction");
			// Use jdbc Connection to inset another record, as ordinary transaction
			stmt.executeUpdate("insert into mytab values (2)");
			lw.logMessage("Inserted second record into database using Connection");
			System.out.println("Inserted second record into database using Connection");
			// Now try to resume XA transaction
			try {
				System.out.println("Attempting to resume XATransaction");
				lw.logMessage("Attempting to resume XATransaction");
				// Resume is attempted while the second insert is still uncommitted; the path the
				// test is built around is the XAException caught below.
				xaRes.start(xid, XAResource.TMRESUME);
				// Should not reach here
				lw.logMessage("ERROR - no XAException received on resume with active transaction");
				System.out.println("ERROR - no XAException received on resume with active transaction");
			} catch (XAException xe) {
				// Resume failed
				System.out.println("XAException received - committing ordinary transaction");
				lw.logMessage("XAException received - committing ordinary transaction");
				// Finishing the local transaction per finalanswer clears the pending local work
				// before the second resume: with commit row 2 stays, with rollback it is gone.
				if (finalAnswer.equalsIgnoreCase("commit")) {
					con.commit();
					System.out.println("Ordinary transaction committed");
					lw.logMessage("Ordinary transaction committed");
				}
				else {
					con.rollback();
					System.out.println("Ordinary transaction rolled back");
					lw.logMessage("Ordinary transaction rolled back");
				}
				System.out.println("Testing ordinary transaction with autocommit");
				lw.logMessage("Testing ordinary transaction with autocommit");
				// With autocommit on, the next insert commits at once and leaves no local
				// transaction open, so this row survives whichever final answer is chosen.
				con.setAutoCommit(true);
				lw.logMessage(3, "AutoCommit set");
				// Inserts value 2 again; the check counts rows, not values, so it still counts as
				// the third record.
				stmt.executeUpdate("insert into mytab values (2)");
				lw.logMessage("Inserted third record into database with AutoCommit on");
				System.out.println("Inserted third record into database with AutoCommit on");
				System.out.println("Attempting to resume XATransaction");
				lw.logMessage("Attempting to resume XATransaction");
				// A failure of this second resume is not caught here and goes to the outer
				// XAException handler, which ends and rolls back the branch and exits.
				xaRes.start(xid, XAResource.TMRESUME);
				lw.logMessage("Resumed transaction");
				System.out.println("Resumed transaction");
			}
			// Now end the transaction
			xaRes.end(xid, XAResource.TMSUCCESS);
			// TMSUCCESS ends the resumed branch, which has to happen before prepare.
			System.out.println("Called XAResource.end(TMSUCCESS)");
			lw.logMessage(3, "Called XAResource.end(TMSUCCESS)");

			// Prepare the transaction
			ret = xaRes.prepare(xid);
			System.out.println("Called XAResource.prepare()");
			lw.logMessage(3, "Called XAResource.prepare()");
			// Any prepare result other than XA_OK, including XA_RDONLY, takes the rollback branch.
			if (ret != XAResource.XA_OK) {
				lw.logMessage("XAResource.prepare() failed with ret code " + ret);
				lw.logMessage("Transaction being rolled back");
				System.out.println("XAResource.prepare() failed with ret code " + ret);
				System.out.println("Transaction being rolled back");
				xaRes.rollback(xid);
				System.out.println("Transaction rolled back");
				lw.logMessage(3, "Transaction rolled back");
			}
			else {
				// Complete the transaction as requested
				lw.logMessage("XAResource.prepare() succeeded");
				if (finalAnswer.equalsIgnoreCase("commit")) {
					// onePhase is false because the branch has already been prepared, making this
					// the second phase of a two-phase commit.
					xaRes.commit(xid, false);
					System.out.println("Transaction committed");
					lw.logMessage("Transaction committed");
					xactStarted = false;
				}
				else {
					xaRes.rollback(xid);
					System.out.println("Transaction rolled back");
					lw.logMessage("Transaction rolled back");
					xactStarted = false;
				}
			}
			// Close statement, connection and XAConnection
			stmt.close();
			// Closing the statement, connection and XAConnection here releases the XA resources
			// before the check opens a new non-XA connection.
			con.close();
			xaCon.close();
			lw.logMessage(3, "Closed statement, connection and XAConnection");

			// Turn spy off if it was on
			if (spyOn)
				helper.spyOff(con);
			// Unbind data sources
			helper.unbindSources(dbname);
			// The sources are unbound before this check, so the count below uses a plain
			// connection from getConnection rather than the DataSource.
			System.out.println("Checking update in database");
			lw.logMessage("Checking update in database");
			try {
				// Connect to database
				con = helper.getConnection(dbtype, dbname, host, service, username, password);
				// Create statement
				stmt = con.createStatement();
				// Find how many records in table
				rs = stmt.executeQuery("select count(*) from mytab");
				// count(*) always returns one row, so the result of next() is not tested.
				rs.next();
				// Expected counts: with commit, rows 1 (XA), 2 (local commit) and 3 (autocommit)
				// give 3; with rollback, the XA and local inserts are undone and only the
				// autocommit row is left, giving 1. Any other count reports failure.
				recordCount = rs.getInt(1);
				rs.close();
				// Determine if transaction completed as requested
				if ((recordCount == 3 && finalAnswer.equalsIgnoreCase("commit"))
					|| (recordCount == 1 && finalAnswer.equalsIgnoreCase("rollback"))) {
					System.out.println("Record insertion executed successfully");
					lw.logMessage("Record insertion executed successfully");
				}
				else {
					System.out.println("Record insertion failed");
					lw.logMessage("Record insertion failed");
				}
				stmt.close();
				con.close();
			} catch (SQLException se) {
				// A failure in this check is reported but does not exit, so the MSSQL database
				// cleanup below still runs.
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
			// Drops the database only when this run created it, again connecting to the instance
			// with an empty database name; a ClassNotFoundException during the drop is ignored and
			// leaves the database in place.
			if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
				try {
					// Connect to mssql instance
					lw.logMessage("Connecting to MSSql instance");
					con = helper.getConnection(dbtype, "", host, service, username, password);
					// Create statement
					lw.logMessage(3, "Creating statement");
					stmt = con.createStatement();
					// Drop database
					lw.logMessage(3, "Dropping database");
					stmt.executeUpdate("drop database " + dbname);
					// Close statement and connection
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
			// Cleanup runs only if start succeeded; end(TMFAIL) marks the branch as failed before
			// rollback, and a failure of either call is logged and not retried.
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
			// Each outer failure path exits with its own code: XAEXCEPTION, NAMINGEXCEPTION or
			// SQLEXCEPTION.
			System.exit(XAEXCEPTION);
		} catch (NamingException ne) {
			// Reached when a naming lookup in one of the helper calls fails; no XA cleanup is
			// attempted on this path.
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
			// SQL failures after start, such as an insert failing inside the branch, get the same
			// end(TMFAIL) and rollback cleanup as XA failures.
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
			System.exit(SQLEXCEPTION);
		}
	}
}
