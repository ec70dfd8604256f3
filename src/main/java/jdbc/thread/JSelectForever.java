/*
 * Runs one worker thread that reads connection settings, table, field, isolation level and commit
 * option from the inherited argList map, then checks them. It opens a JDBC connection with
 * auto-commit off and issues equality queries against the given table without end. The query loop
 * has no normal exit: only an exception leaves it, after which the statement and connection are
 * closed. Messages go to standard output and to the inherited logMessage, which is tagged with the
 * inherited threadID.
 */
package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

public class JSelectForever extends ThreadParent {

    /**
     * Repeatedly runs select * from <table> where <field> = n, with n
     * cycling from 1 to 10, committing after every tenth query.
     */
    public void run() {
	String		username = null;
	String		password = null;
	String		hostname = null;
	String		service = null;
	String		dbname = null;
	String		table = null;
	String		field = null;
	String		til = null;
	String		commitText = null;
	Connection	con = null;
	ResultSet	rs = null;
	Statement	st = null;
	// Starts as read uncommitted, and stays that way when TIL is absent or empty; only one of the
	// four recognised codes replaces it.
	int		isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	boolean		commitFlag = false;
	String		stmtText = "";

	String		phase = "";

	username = (String)argList.get("$username");
	password = (String)argList.get("$password");
	dbname = (String)argList.get("$dbname");
	hostname = (String)argList.get("$host");
	service = (String)argList.get("$service");
	table = (String)argList.get("table");
	field = (String)argList.get("field");
	til = (String)argList.get("TIL");
	commitText = (String)argList.get("commit");

	// Any value for commit, even an empty string, counts as set; only its absence leaves
	// commitFlag false.
	if (null != commitText) { commitFlag = true; }

	// Codes match without regard to case, so "rc" and "RC" both select read committed; any other
	// non-empty text ends the thread before connecting.
	if (null == til) { til = ""; }
	if (til.equalsIgnoreCase("RU")) { 
		isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; }
	else if (til.equalsIgnoreCase("RC")) { 
		isolationLevel = Connection.TRANSACTION_READ_COMMITTED; }
	else if (til.equalsIgnoreCase("RR")) { 
		isolationLevel = Connection.TRANSACTION_REPEATABLE_READ; }
	else if (til.equalsIgnoreCase("S")) { 
		isolationLevel = Connection.TRANSACTION_SERIALIZABLE; }
	else if (!(til.equals(""))) {
		System.out.println("Thread " + threadID + 
			"Invalid transaction isolation level specified: " +
			til);
		logMessage("Invalid transaction isolation level specified: " +
			til);
		return;
	}
	else {
		System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
		logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
	}

	// Connection settings are checked for empty text, while table and field are checked for null.
	// Every missing name is appended, so one message lists them all, e.g. " table field".
	if (username.equals("") || dbname.equals("") ||
		hostname.equals("") || service.equals("") ||
		table == null || field == null) {
		String errorString = "JSelectForever - missing parameters:";
		if (username.equals("")) {
			errorString = errorString + " username";
		}
		if (dbname.equals("")) {
			errorString = errorString + " dbname";
		}
		if (hostname.equals("")) {
			errorString = errorString + " hostname";
		}
		if (service.equals("")) {
			errorString = errorString + " service";
		}
		if (table == null) {
			errorString = errorString + " table";
		}
		if (field == null) {
			errorString = errorString + " field";
		}
	
		System.out.println(errorString);
		logMessage(errorString);
		return;
	}

	// An absent TIL was made empty above and reported there, so this check is never true.
	if (til == null) { 
		System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
		logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
	}

        logMessage("Username: " + username);
	logMessage("Database: " + dbname);
	logMessage("Host:     " + hostname);
	logMessage("Service:  " + service);
	logMessage("Primary table: " + table);
	logMessage("Primary search field: " + field);
	logMessage("Commit: " + commitFlag);

	// Create connection
	try {
		String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
		// For host h, service s and database d the URL ends in T:h:s:d, so the parts are separated
		// only by colons.
		String URL = "jdbc:jdbcprogress:T:"+ hostname + 
				":" + service + ":" + dbname;

		// Loading the class registers the driver with DriverManager; if the class cannot be found,
		// the ClassNotFoundException handler below reports it.
		Class.forName(driver);

		phase = "creating connection";
		con = DriverManager.getConnection(URL, username, password);

		con.setTransactionIsolation(isolationLevel);
		// With auto-commit off, the reads accumulate in one transaction until the explicit commit
		// in the loop.
		con.setAutoCommit(false);

		// The level is read back instead of assumed, because a JDBC driver may apply a different
		// level from the one requested; the switch logs what is actually in force.
		int currentTIL = con.getTransactionIsolation();

		switch (currentTIL) {
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			logMessage("Transaction isolation set to " +
					"TRANSACTION_READ_UNCOMMITTED");
			break;
		case Connection.TRANSACTION_READ_COMMITTED:
			logMessage("Transaction isolation set to " +
					"TRANSACTION_READ_COMMITTED");
			break;
		case Connection.TRANSACTION_REPEATABLE_READ:
			logMessage("Transaction isolation set to " +
					"TRANSACTION_REPEATABLE_READ");
			break;
		case Connection.TRANSACTION_SERIALIZABLE:
			logMessage("Transaction isolation set to " +
					"TRANSACTION_SERIALIZABLE");
			break;
		default:
			logMessage("Transaction isolation set to nothing");
		}

		phase = "creating statement";
		st = con.createStatement();

		int i=0;	

		while (true) {
			// i cycles 1, 2, ..., 10, 1, ...: from 9 it becomes 10, and from 10 it becomes 0 + 1 =
			// 1, so 0 is never used as a key value.
			i = i % 10 + 1;
			// The table and field names go straight into the SQL text; for i = 3, table T and
			// field F the query is select * from T where F=3.
			stmtText = "select * from " + table + 
				" where " + field + "=" + i;      

			phase = "Execute the statement";
			rs = st.executeQuery(stmtText);
	
			// Rows are never read; the result set is closed at once, so only the execution itself
			// is exercised.
			rs.close();
			// True only when i is 10, so a commit follows every tenth query.
			if (i % 10 == 0) {
				con.commit();
			}
		}
	} catch(SQLException ex) {
		System.out.println("Thread " + threadID + " failed while " + 
			phase + " - message: " + ex.getMessage());
		logMessage("SQL Exception received while " + phase);
		logMessage("SQLState: " + ex.getSQLState());
		logMessage("Message:  " + ex.getMessage());
		logMessage("Error Code:   " + ex.getErrorCode());
	} catch (java.lang.ClassNotFoundException fex) {
		System.out.println("Unable to instantiate JDBC driver");
		logMessage("Unable to instantiate JDBC driver");
	} catch(Exception e) {
		System.out.println("Unexpected exception received");
		logMessage("Unexpected exception received");
		e.printStackTrace();
	}

	// Reached only after one of the handlers above has run, because the query loop never ends on
	// its own.
	try {
		// Cleanup
		phase = "Close the statement";
		st.close();

		phase = "Close the connection";
		con.close();
	} catch(SQLException ex) {
		System.out.println("Thread " + threadID + " failed while " + 
			phase + " - message: " + ex.getMessage());
		logMessage("SQL Exception received while " + phase);
		logMessage("SQLState: " + ex.getSQLState());
		logMessage("Message:  " + ex.getMessage());
		logMessage("Error Code:   " + ex.getErrorCode());
	} catch(Exception e) {
		System.out.println("Unexpected exception received");
		logMessage("Unexpected exception received");
		e.printStackTrace();
	}

	return;			// End run method
    }				// End run

}				// End class
