/*
 * Runs one worker thread that checks whether the database reuses cached statement plans. It reads
 * settings from the inherited argList and opens a JDBC connection through the given driver class
 * and URL. It then creates 120 plain statements plus one more for plan lookups. Three rounds run
 * single-column selects on one row: the first 99 columns forward, then all 120 forward, then all
 * 120 backward. After each select, a query on the plan table decides whether "Is Reused" or "Not
 * Reused" is written. Results go to a per-thread file, and errors go to standard output and
 * logMessage.
 */
package jdbc.thread;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JStmtCache extends ThreadParent {

    /**
     * One generator per thread object, drawn on by makeRandomString.
     */
    private Random randomGen = new Random();

    /*
     *  Loop through and print out data returned from the
     *  ResultSet.
     */
    private synchronized void printResult(ResultSet rs, PrintWriter fHandle)
	throws Exception {
	try {
	    // The first next() both tests for emptiness and moves to the first row, which is why the
	    // loop below is do-while: a plain while would skip that row.
	    if (!rs.next()) {
		fHandle.println("The resultSet is empty");
	    }
	    else {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnTotal = rsmd.getColumnCount();
		do {
		    for (int i = 1; i <= columnTotal; i++) {
			// FLOAT columns are passed through BigDecimal, so they are written in BigDecimal's
			// text form; other types are printed as the driver's string.
			if (rsmd.getColumnType(i) == Types.FLOAT) {
			    String s = rs.getString(i);
			    BigDecimal bd = new BigDecimal(s);
			    fHandle.print(bd.toString() + " ");
			}
			else {
			    fHandle.print(rs.getString(i) + " ");
			}
		    }
		    fHandle.println();
		} while (rs.next());
	    }
	    fHandle.flush();
	} catch (SQLException ex) {
	    logMessage("SQLState: " + ex.getSQLState());
	    logMessage("Message:  " + ex.getMessage());
	    logMessage("Error Code:   " + ex.getErrorCode());
	} catch (Exception e) {
	    System.out.println("Unexpected exception received");
	    logMessage("Unexpected exception received");
	    e.printStackTrace();
	}
    }

    /**
     * Builds a string of len characters, each picked by nextInt(62) from the 26 lower-case
     * letters, 10 digits and 26 upper-case letters; len 0 or less gives an empty string.
     */
    private String makeRandomString(int len) {
	String randomChars = 
	"abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	String returnVal = "";
	for (int i = 0; i < len; i++){
		int stridx = randomGen.nextInt(randomChars.length());
		returnVal = returnVal + randomChars.charAt(stridx);
	}
	return returnVal;
    }

    public void run() {
	String		username = null;
	String		password = null;
	String		hostname = null;
	String		service = null;
	String		dbname = null;
	String		driverClass = null;
	String		url = null;
	String		table = null;
	String		id = null;
	String		til = null;
	String		commitText = null;
	String		lenText = null;
	Connection	con = null;
	ResultSet	rs = null;
	ResultSet	queryplan_rs = null;

	Statement	st_plan = null;
	// Index i always holds the statement used for the query on column i+1, e.g. index 0 for COL1
	// and index 119 for COL120.
	Statement	[] st = new Statement[120];
	PreparedStatement [] pst = new PreparedStatement[120];

	long start_exe = 0;
	long end_exe = 0;
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	int len = 0;
        int defaultLen = 20;
	boolean		commitFlag = false;
	String		stmtText = "";
	String		queryplan = "";

	String		phase = "";
	String		parmTranslated = "";
	int i = 0;
    PrintWriter fHandle = null;

	username = (String)argList.get("$username");
	password = (String)argList.get("$password");
	dbname = (String)argList.get("$dbname");
	hostname = (String)argList.get("$host");
	service = (String)argList.get("$service");
	driverClass = (String)argList.get("driver");
	url = (String)argList.get("url");
	table = (String)argList.get("table");
	id = (String)argList.get("id");
	til = (String)argList.get("TIL");
	commitText = (String)argList.get("commit");
	lenText = (String)argList.get("len");

	// A missing len leaves 0, which is later replaced by the default; a non-numeric value ends the
	// thread before anything is opened.
	try {
		parmTranslated = "len";
		if (lenText != null) {
			len = Integer.parseInt(lenText);
		}
	} catch (NumberFormatException e) {
		System.out.println("Thread " + threadID + 
			" unable to translate " + parmTranslated + " value");
		logMessage("Unable to translate " + parmTranslated + 
			" value");
		return;
	}

	// Any value for commit, even an empty one, sets the flag; only absence leaves it false.
	if (null != commitText) { commitFlag = true; }

	// Same matching as elsewhere: a case-insensitive RU, RC, RR or S; an unknown non-empty code
	// ends the thread, and an absent or empty one keeps read uncommitted.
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
			"Invalid transaction isolation level " + 
			"specified: " + til);
		logMessage("Invalid transaction isolation level specified: " +
			til);
		return;
	}
	else {
		System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
		logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
	}

	// Username, database, host and service must be non-empty, while driver, url, table and id only
	// need to be present. Each missing name is appended to one message before the thread returns.
	if (username.equals("") || dbname.equals("") ||
		hostname.equals("") || service.equals("") ||
		driverClass == null || url == null ||
		table == null || id == null) {
		String errorString = "JStmtCache - missing parameters:";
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
		if (id == null) {
			errorString = errorString + " id";
		}
		if (driverClass == null) {
			errorString = errorString + " driver";
		}
		if (url == null) {
			errorString = errorString + " url";
		}
	
		System.out.println(errorString);
		logMessage(errorString);
		return;
	}

	// Zero covers both an absent len and an explicit "0"; either becomes 20.
	if (0 == len) {
		logMessage("String length not specified - " +
			"assuming " + defaultLen + " bytes");
                len = defaultLen;
	}

        logMessage("Username: " + username);
	logMessage("Database: " + dbname);
	logMessage("Host:     " + hostname);
	logMessage("Service:  " + service);
	logMessage("Driver class: " + driverClass);
	logMessage("URL: " + url);
	logMessage("Primary table: " + table);
	logMessage("Primary search id: " + id);
	logMessage("String length: " + len);
	logMessage("Commit: " + commitFlag);

    // The file name is built from threadID with surrounding spaces trimmed, e.g. ID " 3 " writes
    // thread3.out. If the file cannot be created, System.exit stops the whole JVM, not just this
    // thread.
    try {
        FileOutputStream f = new FileOutputStream(
            "thread" + threadID.trim() + ".out" );
        fHandle = new PrintWriter(f);
    }
    catch (FileNotFoundException fi) {
        System.err.println("Unexpected out file create error: " + fi.getMessage() );
        System.exit(1);
     }
     catch (IOException e) {
        System.err.println("Unexpected I/O exception: " + e.getMessage() );
        System.exit(1);
     }

	// Create connection
	try {
		Class.forName(driverClass);

		phase = "creating connection";
		con = DriverManager.getConnection(url, username, password);

		con.setTransactionIsolation(isolationLevel);
		con.setAutoCommit(false);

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

		// -- Start working with 120 Statements Cache Test
		for (i=0;i<120;i++) {
			phase = "create 120 statements";
			st[i] = con.createStatement();
		}

		phase = "create a query plan statement";
		st_plan = con.createStatement();
		// Selects the newest plan-table entry with a positive _Ptype, and returns a row only if
		// its description contains 'Stolen'. An empty result is what produces "Not Reused" below.
		queryplan = "select \"_Pnumber\", substring(\"_Description\",1,80) from pub.\"_Sql_Qplan\" where \"_Pnumber\" = ( select max(\"_Pnumber\") from pub.\"_Sql_Qplan\" where \"_Ptype\" > 0 ) and \"_Description\" like '%Stolen%'";
		System.out.println(queryplan);

		// -- 1st Round: run the first 99 statements
		fHandle.println("==========================================");
		fHandle.println(" 1ST ROUND                                ");
		fHandle.println(" SELECT 1st 99 STATEMENTS\t\t       ");
		fHandle.println("==========================================");
		// Round 1 uses only indexes 0 to 98, so COL1 to COL99 have each run once before round 2.
		for (i=0;i<99;i++) {

			phase = "round 1: prepare and execute statement " +
			Integer.toString(i);
			// For i = 4, table T and id 7 the text is select COL5 from T where COLID = 7.
			stmtText = "select COL" +
			Integer.toString(i+1) + " from " + table + " where COLID = " + id;
			fHandle.print(Integer.toString(i+1) + ". " + stmtText + "   ");

			// Execute the statement
			rs = st[i].executeQuery(stmtText);
   			// The first column of each row is printed. Values that parse as numbers are rewritten
   			// through BigDecimal; anything else is printed unchanged because the
   			// NumberFormatException is swallowed.
   			while (rs.next()) {
				String s1 = rs.getString(1);
				try {
					BigDecimal bd = new BigDecimal(s1);
					s1 = bd.toString();
				} catch (NumberFormatException nfe) {}
				fHandle.print(s1);
			}
			rs.close();

			// "Is Reused" means the statement is in cache
			queryplan_rs = st_plan.executeQuery(queryplan);
			if (queryplan_rs.next()) {
				fHandle.println(" --- Is Reused");
			} else {
				fHandle.println(" --- Not Reused");
			}

			queryplan_rs.close();
			// Flushing after each line keeps the file complete up to the last finished query if a
			// later one fails.
			fHandle.flush();
		}

		// -- 2ND Round: run all 120 statements
		fHandle.println("==========================================");
		fHandle.println(" 2ND ROUND                                ");
		fHandle.println(" SELECT 120 STATEMENTS, THE 1ST 99 STATEMENTS");
		fHandle.println(" SHOULD BE REUSED\t\t\t\t");
		fHandle.println("==========================================");
		// Round 2 repeats COL1 to COL99 and adds COL100 to COL120; the header states that the
		// first 99 are expected to show as reused.
		for (i=0;i<120;i++) {

			phase = "round 2: prepare and execute statement " +
			Integer.toString(i);
			stmtText = "select COL" +
			Integer.toString(i+1) + " from " + table + " where COLID = " + id;
			fHandle.print(Integer.toString(i+1) + ". " + stmtText + "   ");

			// Execute the statement
			rs = st[i].executeQuery(stmtText);
   			while (rs.next()) {
				String s1 = rs.getString(1);
				try {
					BigDecimal bd = new BigDecimal(s1);
					s1 = bd.toString();
				} catch (NumberFormatException nfe) {}
				fHandle.print(s1);
			}
			rs.close();

			// "Is Reused" means the statement is in cache
			queryplan_rs = st_plan.executeQuery(queryplan);
			if (queryplan_rs.next()) {
				fHandle.println(" --- Is Reused");
			} else {
				fHandle.println(" --- Not Reused");
			}

			queryplan_rs.close();
			fHandle.flush();
		}

		// -- 3RD Round: run all 120 statements in reverse order
		fHandle.println("==========================================");
		fHandle.println(" 3RD ROUND                                ");
		fHandle.println("SELECT 120 STATEMENTS START FROM 120,      ");
		fHandle.println("THE 1ST 21 STATEMENTS ARE NOT REUSED      ");
		fHandle.println("BECAUSE THEY ARE KICKED OUT BY STATEMENT  ");
		fHandle.println("100TH to 120TH\t\t\t       ");
		fHandle.println("==========================================");
		// Counting down from 119 runs COL120 first and COL1 last; the header above gives the
		// expected outcome for the first 21 columns.
		for (i=119;i>=0;i--) {

			phase = "round 3: prepare and statement " +
			Integer.toString(i);		
			stmtText = "select COL" +
			Integer.toString(i+1) + " from " + table + " where COLID = " + id;
			fHandle.print(Integer.toString(i+1) + ". " + stmtText + "   ");

			// Execute the statement
			rs = st[i].executeQuery(stmtText);
   			while (rs.next()) {
				String s1 = rs.getString(1);
				try {
					BigDecimal bd = new BigDecimal(s1);
					s1 = bd.toString();
				} catch (NumberFormatException nfe) {}
				fHandle.print(s1);
			}
			rs.close();

			// "Is Reused" means the statement is in cache
			queryplan_rs = st_plan.executeQuery(queryplan);
			if (queryplan_rs.next()) {
				fHandle.println(" --- Is Reused");
			} else {
				fHandle.println(" --- Not Reused");
			}

			queryplan_rs.close();
			fHandle.flush();
		}

		fHandle.println("Done!!!");
		// Reached only when all three rounds succeed; an exception skips straight to the handlers.
		fHandle.close();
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

	// Runs after success or after any handled failure. The phase names the statement index, so a
	// failing close can be traced to one statement.
	try {
		// Cleanup
		for (i=0;i<120;i++) { 
			phase = "Close the statement " +
			Integer.toString(i);
			st[i].close();
		}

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

	return;
    }
}
