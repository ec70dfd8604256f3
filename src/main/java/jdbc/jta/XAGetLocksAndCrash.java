package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**  A class to obtain X-lock(s) and then crash the server */
class XAGetLocksAndCrash implements JTAParent {
	/**
	 * Defaults are kept as strings because they are passed to System.getProperty and parsed
	 * afterwards, the same as user-supplied values.
	 */
	public final static String DEFNUMJTAXACTS = "1";
	public final static String DEFNUMLOCKS = "100";
	public final static String DEFJTATRANSMODE = "prepare";
	public final static String DEFFAILTXT = "false";
	
	/** Main method of test
	 * @param args Arguments sent to Java program
	 */
	public static void main (String args[]) {
		XAConnection xaCon = null;
		XAResource xaRes = null;
		Connection con = null;
		PreparedStatement pst = null;
		Statement stmt = null;
		ResultSet rs = null;
		Connection con2 = null;
		PreparedStatement pst2 = null;
		Statement stmt2 = null;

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
		String numJTAXactsText = null;
		String numLocksText = null;
		String xactEndMode = null;
		String encr = null;
		String createTableText = null;
		
		boolean spyOn = false;
		boolean xactModeOk = false;
		boolean crashMessageWritten = false;
		
		int debugLevel = 0;
		int numJTAXacts = 0;
		int numLocks = 0;
		int recCount = 0;
		int ret = 0;
		
		String[] xactEndModes = {
			"prepare", "success",
			"fail", "suspend",
			"noend"
		};
		
		//Obtain property values
		dbname = System.getProperty("dbname", "testdb");
		host = System.getProperty("host", "dbhost.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "PASSWORD_PLACEHOLDER");
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0");
		numJTAXactsText = System.getProperty("numjtaxacts", DEFNUMJTAXACTS);
		numLocksText = System.getProperty("numlocks", DEFNUMLOCKS);
		xactEndMode = System.getProperty("endmode", DEFJTATRANSMODE);
		encr = System.getProperty("encr", "false");
		
		//Verify that xactEndMode corresponds to one of our allowed modes
		xactModeOk = false;
		// Matching ignores case, and every later end-mode test also ignores case, so "PREPARE" and
		// "prepare" behave the same.
		for (int i = 0; i < xactEndModes.length; i++) {
			if (xactEndMode.equalsIgnoreCase(xactEndModes[i])) {
				xactModeOk = true;
				break;
			}
		}
		// If not, default to prepare
		if (!xactModeOk) {
			System.out.println("Invalid transaction end mode: " + xactEndMode);
			System.out.println("Assuming " + DEFJTATRANSMODE);
			xactEndMode = DEFJTATRANSMODE;
		}
		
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
			// Accepts 0 to 5 inclusive. This exception is not caught, so a bad level ends main
			// before the log writer exists.
			if ((debugLevel < 0) || (debugLevel > 5))
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
		}
		// Convert numJTAXactsText to numeric
		try {
			// There is no range check here. Zero or a negative count skips the transaction loop,
			// so no XA inserts are made before the crash phase.
			numJTAXacts = Integer.parseInt(numJTAXactsText);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("JTAINVXACTCNT - JTA transaction count must be numeric");
		}
		// Convert numLocksText to numeric
		try {
			numLocks = Integer.parseInt(numLocksText);
			// This is the number of rows inserted in each XA branch. With the default of 100, each
			// xid inserts rows 0 to 99 into mytab.
			if (numLocks <= 0)
				throw new IllegalArgumentException("JTAINVNUMLCK - Numlocks must be greater than 0");
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("JTAINVNUMLCK - Numlocks must be numeric");
		}
		
		//Create log writer
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XAGetLocksAndCrash test");
		lw.logMessage("Is encryption on - " + encr);
		helper.setLogWriter(lw);
		
		//Bind the data source 
		try {
			lw.logMessage("Binding datasource");
			helper.bindDataSource("progress", dbname, host, service, username, password);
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
			//If spying, then set appropriate attributes in the data source
			if (spyOn) {
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
				helper.setDataSourceSpyAttributes("progress", dbname, spyLogFile, true, true);
			}
				
			//Obtain an XAConnection
			lw.logMessage("Obtaining XAConnection");
			xaCon = helper.getXAConnection(dbname);

			//Obtain the XAResource from the connection
			lw.logMessage("Obtaining XAResource");
			xaRes = xaCon.getXAResource();

			//Obtain a connection from the XAConnection
			lw.logMessage("Obtaining Connection");
			con = xaCon.getConnection();
			
			// Set transaction isolation to read committed
			lw.logMessage("Setting Transaction Isolation");
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			//Create a statement
			lw.logMessage(3, "Creating Statement");
			stmt = con.createStatement();
			
			// Connect to the database with another connection
			lw.logMessage("Connecting to database using ordinary connection");
			// This second, plain connection runs in autocommit, outside any XA branch. Each insert
			// commits on its own. It sets up the tables and then detects the crash. The ";W=200"
			// suffix is passed through unchanged.
			con2 = helper.getConnection("progress", dbname, host, service, username, password, ";W=200");
			con2.setAutoCommit(true);
			
			lw.logMessage("Creating Statement");
			stmt2 = con2.createStatement();

			// Create the tables required for test
			// Add encryption param string if encryption is on
			lw.logMessage("Creating Tables");
			createTableText = "create table mytab (v1 int, v2 int) area \"DataArea1\"";
			lw.logMessage(createTableText);
			// Only "yes" turns on encryption. Unlike spyon, "true" is not accepted here.
			if (encr.equalsIgnoreCase("yes")) {
				createTableText += " encrypt with 'AES_CBC_192'";
				lw.logMessage(createTableText);
			}
			// The tables are created and committed through the autocommit connection before any XA
			// branch uses mytab. An error here, such as an existing table, goes to the
			// SQLException handler, where the message text decides the exit code.
			stmt2.executeUpdate(createTableText);
			createTableText = "create table mytab2 (v1 int, v2 int) area \"DataArea1\"";
			lw.logMessage(createTableText);
			if (encr.equalsIgnoreCase("yes")) {
				createTableText += " encrypt with 'AES_CBC_192'";
				lw.logMessage(createTableText);
			}
			stmt2.executeUpdate(createTableText);
			
			lw.logMessage(3,"Creating Prepared Statement");
			pst2 = con2.prepareStatement("insert into mytab2 values (?, ?)");
		
			
			// Run our transactions in an outer loop to run multiple xids
			for (int i = 0; i < numJTAXacts; i++) {

				//Obtain an Xid
				xid = helper.getXid(i, dbname, username);
				lw.logMessage(3,"Got Xid " + i + " for test");

				// Start a transaction on the XAResource
				xaRes.start(xid, XAResource.TMNOFLAGS);
				lw.logMessage("Started XA transaction");
				System.out.println("Start XA transaction");
				
				//Create and run a prepared statement
				lw.logMessage(3,"Creating Prepared Statement");
				// The statement is prepared again for each xid and closed after that xid's
				// inserts.
				pst = con.prepareStatement("insert into mytab values (?, ?)");
				for (int j = 0; j < numLocks; j++) {
					pst.setInt(1, j);
					pst.setInt(2, j);
					pst.executeUpdate();
				}

				// Close the statement
				pst.close();
				
				// Setting transaction end mode to success or prepare means we always end with TMSUCCESS
				if (xactEndMode.equalsIgnoreCase("prepare") || xactEndMode.equalsIgnoreCase("success")) {
					// Prepare mode must end the branch with TMSUCCESS first, because prepare()
					// works only on an ended branch.
					xaRes.end(xid, XAResource.TMSUCCESS);
					lw.logMessage("Called XAResource.end(TMSUCCESS)");
				}
				
				// End with TMFAIL or TMSUSPEND for the matching end modes
				if (xactEndMode.equalsIgnoreCase("fail")) {
					xaRes.end(xid, XAResource.TMFAIL);
					lw.logMessage("Called XAResource.end(TMFAIL)");
				}

				if (xactEndMode.equalsIgnoreCase("suspend")) {
					xaRes.end(xid, XAResource.TMSUSPEND);
					lw.logMessage("Called XAResource.end(TMSUSPEND)");
				}

				// In fail and suspend modes the branch is ended but not prepared. In noend mode it
				// is neither ended nor prepared, so the branch stays active when the connection
				// closes.
				if (xactEndMode.equalsIgnoreCase("prepare")) {
					// Any return other than XA_OK, including XA_RDONLY, takes the rollback path.
					ret = xaRes.prepare(xid);
					lw.logMessage("Called XAResource.prepare()");
					if (ret == XAResource.XA_OK) {
						lw.logMessage("XAResource.prepare() succeeded");
					}
					else {
						lw.logMessage("XAResource.prepare() failed with ret code " + ret);
						lw.logMessage("Transaction being rolled back");
						System.out.println("XAResource.prepare() failed with ret code " + ret);
						System.out.println("Transaction being rolled back");
						xaRes.rollback(xid);
						System.out.println("Transaction rolled back");
						lw.logMessage(3,"Transaction rolled back");
					}
				}

				
			}

			// Close the statement, connection and XAConnection
			stmt.close();
			// A branch that prepared successfully is never committed or rolled back here. It is
			// left unresolved when the crash happens.
			con.close();
			xaCon.close();
			lw.logMessage("Closed statement, connection and XAConnection");

			// Turn spy off if it was on
			if (spyOn)
				helper.spyOff(con);
		
			//Unbind data sources 
			helper.unbindSources(dbname);

// Now bring down the database 
			lw.logMessage("Crashing database");
			System.out.println("Crashing database");
			// This is set before the write loop, so the SQLException handler prints the crash line
			// only if it was not already printed.
			crashMessageWritten = true;
// Repeatedly write on the second connection until it fails because of the crash
// (the expected error message is validated in the SQLException handler).
			for (int i = 0; i < 1000000; i++) {
				pst2.setInt(1, i);
				pst2.setInt(2, i);
				pst2.executeUpdate();
				// Progress is logged every 1000 rows, for example at 1000, 2000 and so on.
				recCount++;
				if (recCount % 1000 == 0)
					lw.logMessage("Wrote " + recCount + " records");
			}
			
			// Close the statement and connection
			pst2.close();
			con2.close();
			lw.logMessage("Test failed - database did not crash");
			System.out.println("Test failed - database did not crash");
			System.exit(TESTFAILURE);

		} catch (ClassNotFoundException cnfe) {
			lw.logMessage("Unable to instantiate JDBC driver class");
			System.out.println("Unable to instantiate JDBC driver class");
			// Exit codes are 2 for naming, 3 for a bad number, 4 for an illegal argument, 5 for
			// XA, 6 for an unexpected SQL error and 7 for the driver class.
			System.exit(DRIVERNOTFOUND);
		} catch (XAException xe) {
			System.out.println("XAException received");
			lw.logMessage("XAException received");
			xe.printStackTrace();
			System.exit(XAEXCEPTION);
		} catch (NamingException ne) {
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		} catch (SQLException ex) {
			//An error caused by the database crash is expected here
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState:   " + ex.getSQLState());
			lw.logMessage("Message:    " + ex.getMessage());
			lw.logMessage("Error code: " + ex.getErrorCode());
			// These are case-sensitive substring checks on the message. Any match counts as the
			// expected crash and exits with 0, even if the error came before the crash phase. Any
			// other message exits with 6.
			if ((ex.getMessage().indexOf("crash") != -1) || (ex.getMessage().indexOf("reset") != -1) 
			    || (ex.getMessage().indexOf("socket") != -1) || (ex.getMessage().indexOf("Server Error") != -1)
			    || (ex.getMessage().indexOf("Internal error") != -1) 
			    || (ex.getMessage().indexOf("Connection reset") != -1) || (ex.getMessage().indexOf("recv failed") != -1)
			    || (ex.getMessage().indexOf("Unable to complete") != -1)) {
				// If crash message not written yet - it is now
				if (!crashMessageWritten) {
					lw.logMessage("Crashing database");
					System.out.println("Crashing database");
				}
				// Exit with code 0 as this is an expected error
				System.exit(TESTSUCCESS);
			}
			else {
			System.out.println("SQL Exception received");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
			System.exit(SQLEXCEPTION);
			}
		}
	}
}
