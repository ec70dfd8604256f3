/*
 * Drives one worker thread through a fixed database workload: it reads its settings from argList,
 * checks them, opens a JDBC connection, prepares insert, update and delete statements on one
 * table, then inserts, rewrites and partly deletes a grid of rows keyed by thread id, action count
 * and row count. The steps in run must go in that order, since each row method uses the connection
 * and prepared statements that earlier steps store in fields. The loop counters iActionCount and
 * iRowCount are fields, so the row methods read the current key straight from them. Each failure
 * shown logs its details and ends the whole process with System.exit.
 */
package jdbc.onlineaibi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JAddModifyDelete extends ThreadParent {
	/**
	 * Exit codes passed to System.exit by the failure paths below.
	 */
	public static final int INVALID_ARGUMENT_EXCEPTION      = 1;
	public static final int DATABASE_CONNECTION_EXCEPTION   = 2;
	public static final int SQL_EXCEPTION                   = 3;
	public static final int UNKNOWN_EXCEPTION               = 4;

	private Connection            connection       = null;
	private PreparedStatement     preparedInsert   = null;
	private PreparedStatement     preparedUpdate   = null;
	private PreparedStatement     preparedDelete   = null;
	/**
	 * Static, so one object is shared by every instance; run wraps each insert, update and delete
	 * in synchronized(lock), so across threads of this class only one of those calls runs at a
	 * time.
	 */
	public static final Integer   lock             = new Integer(0);
	private String                username         = null;
	private String                password         = null;
	private String                dbname           = null;
	private String                tablename        = null;
	private String                hostname         = null;
	private String                service          = null;
	private String                actionNumber     = null;
	private String                rowNumber        = null;
	private String                strSpyon         = null;
	private String                strStringLength  = null;
	boolean                       spyon            = false;
	private int                   iActionNumber;
	private int                   iRowNumber;
	/**
	 * Current action and row index; run advances them in its loops, and insertRow, modifyRow and
	 * deleteRow bind them as the actionCount and rowKount key values.
	 */
	private int                   iActionCount     = 0;
	private int                   iRowCount        = 0;
	private int                   iStringLength;
	private Random                randomGen        = new Random();

	/**
	 * Copies settings out of argList into fields and applies defaults: one action, one row,
	 * 25-character strings, the user.name system property as username, localhost as host and an
	 * empty password. Must run before validateArguments, which calls hostname.equals without a
	 * null check.
	 */
	private void getArguments() {
		username        = (String) argList.get("$username");
		password        = (String) argList.get("$password");
		dbname          = (String) argList.get("$dbname");
		hostname        = (String) argList.get("$host");
		service         = (String) argList.get("$service");
		tablename       = (String) argList.get("tablename");
		actionNumber    = (String) argList.get("actionNumber");
		rowNumber       = (String) argList.get("rowNumber");
		strSpyon        = (String) argList.get("spyon");
		strStringLength = (String) argList.get("stringLength");

		// Only the exact, case-sensitive string "true" turns spy logging on; null or any other
		// value leaves it off.
		if ("true".equals(strSpyon)) {
			spyon = true;
		}
		else {
			spyon = false;
		}

		// Defaults are set first and replaced below only when the matching argument is present.
		iActionNumber = 1;
		iRowNumber = 1;
		iStringLength = 25;

		logMessage("From getArguments: \n" +
			"Username: " + username        + " \n" +
			"Password: ********"           + " \n" +
			"dbname: "   + dbname          + " \n" +
			"tablename: "+ tablename       + " \n" +
			"host: "     + hostname        + " \n" +
			"Service: "  + service         + " \n" +
			"Action Number: " + actionNumber   + "\n" +
			"Row Number: "    + rowNumber      + "\n" +
			"Spyon: "         + strSpyon       + "\n" +
			"String length: " + strStringLength + "\n" +
			"ThreadID: "  + threadID + "\n");

		if (actionNumber != null) {
			iActionNumber = getNumericValue(actionNumber, "actionNumber");
		}

		if (rowNumber != null) {
			iRowNumber = getNumericValue(rowNumber, "rowNumber");
		}

		if (strStringLength != null) {
			iStringLength = getNumericValue(strStringLength, "stringLength");
		
		}

		if (username == null) {
			username  = System.getProperty("user.name");
		}

		if (hostname == null) {
			hostname  = "localhost";
		}

		if (password == null) {
			password  = "";
		}

	} // End getArguments

	/**
	 * Parses a decimal integer; on a malformed value such as "5x" it logs the argument name and
	 * exits with INVALID_ARGUMENT_EXCEPTION, so callers never get a result for bad input. A
	 * negative value parses, and a negative count makes the matching loops in run do nothing.
	 */
	private int getNumericValue(String stringValue, String stringType) {
		int       iValue  =  0;

		try {
			iValue  =  Integer.parseInt(stringValue);
		}
		catch( NumberFormatException nfe ) {
			logMessage("Thread " 
				+ threadID 
				+ " unable to translate " 
				+ stringType 
				+  ": " 
				+ stringValue);
			System.exit(INVALID_ARGUMENT_EXCEPTION);
		}

		return iValue;

	} // End getNumericValue

	/**
	 * Exits with INVALID_ARGUMENT_EXCEPTION when a required setting is absent, listing every
	 * missing name in one message, for example "Missing parameters: dbname service"; dbname and
	 * service must also be non-empty, while tablename is only checked for null.
	 */
	private void validateArguments() {
		/*
		**  Verify that all of the arguments that are required for 
	 	**  this run are present.
		**  If any are missing, print an error and exit.
		**
		**  Otherwise log the actual values.
		*/
		if (!(
			username == null ||
			password == null ||
			tablename == null ||
			dbname == null || dbname.equals("") ||
			hostname.equals("") ||
			service == null || service.equals(""))) {

			logMessage("In Validate Arguments");
			logMessage("Username: "  + username);
			logMessage("Password: ********");
			logMessage("Database: "  + dbname);
			logMessage("Tablename: " + tablename);
			logMessage("Host:     " + hostname);
			logMessage("Service:  "  + service);
			logMessage("Thread: "  + threadID);
	
		} else {

			String errorString = "Missing parameters:";

			if (username == null) {
				errorString = errorString + " username";
			}
			if (password == null) {
				errorString = errorString + " password";
			}
			if (tablename == null) {
				errorString = errorString + " tablename";
			}
			if (dbname == null || dbname.equals("")) {
				errorString = errorString + " dbname";
			}
			if (hostname.equals("")) {
				errorString = errorString + " hostname";
			}
			if (service == null || service.equals("")) {
				errorString = errorString + " service";
			}

			logMessage(errorString);
			System.exit(INVALID_ARGUMENT_EXCEPTION);
		}

	} // End validateArguments

	/**
	 * Builds the OpenEdge URL and stores the open connection in the connection field for
	 * prepareStatements and cleanUpConnections.
	 */
	public void getConnection()
	{
		String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
		String URL = null;
		String task = "";

		try {
			// A numeric service is used as the port number
			Integer.parseInt(service);
			URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + 
			      ";databaseName=" + dbname;

		} catch( NumberFormatException nfe ) {

			// Otherwise it is passed as a service name
			URL = "jdbc:datadirect:openedge://" + hostname + ":-1;" +
				  "databaseName=" + dbname + ";serviceName=" + service;
						
	 	} // end try/catch
		
		// Appended last, so the spy settings follow either URL form.
		if (spyon) {
			URL = URL + ";SpyAttributes=(log=(file)spy.log" +
				";logTName=yes;timestamp=yes)";
		}
		
		try { 
			// task is only set here, so a ClassNotFoundException logs "Unable to Register Driver."
			task = "Register Driver.";
			Class.forName(driver);
			connection = DriverManager.getConnection(URL, username, password);

		} 
		catch ( SQLException sqle ) {

			logMessage("SQL Exception on creating connection");
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(DATABASE_CONNECTION_EXCEPTION);

		} catch( ClassNotFoundException cnfe ) {

			logMessage("Unable to " + task);
			logMessage("URL: " + URL);
			logMessage(cnfe.toString());
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		
		} catch (Exception e) {

			logMessage("Found unknown exception while creating a connection");
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		
		} // end try/catch

		logMessage("Successfully created a connection to " + dbname);

	} // end getConnection

	/**
	 * Closes the three statements before the connection; the null checks let it run after partial
	 * setup. An SQLException on any close exits at once, so the closes after it are skipped.
	 */
	private void cleanUpConnections() {
		logMessage("Entering close connection");

		try {
			if (preparedInsert != null){
				preparedInsert.close();
			}
			if (preparedUpdate != null){
				preparedUpdate.close();
			}
			if (preparedDelete != null){
				preparedDelete.close();
			}
			if (connection != null) {
				connection.close();
			}

		} catch ( SQLException sqle ) {
			logMessage("Could not clean up connections");
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		}

		logMessage("Exiting close connection");
		
	} // end cleanUpConnections

	/**
	 * Picks each of stringLength characters uniformly from a 62-character alphabet of lowercase
	 * letters, digits and uppercase letters; a length of zero or less gives an empty string.
	 */
	private String makeRandomString(int stringLength) {

		String randomChars = 
			"abcdefghijklmnopqrstuvwxyz" + 
			"0123456789" +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		String returnVal = "";

		for (int i = 0 ; i < stringLength ; i++) {
			//  This value will be from 0 up to, but not including, randomChars.length();
			int stridx = randomGen.nextInt(randomChars.length());

			//  Get the character at that index, and add it to the currently
			//  created return string.
			returnVal += randomChars.charAt(stridx);
		}

		return returnVal;
	}

	/**
	 * The table name is spliced into the SQL text; the insert binds values by position, so the
	 * table's first four columns must take the thread id, action count, row count and random
	 * string in that order, matching the idNumber, actionCount, rowKount and randomString names
	 * used by the update and delete. message records which prepare was running so the log names
	 * the failing statement.
	 */
	private void prepareStatements() {
		String message      = "";
		String insertString = "INSERT INTO " + 
			tablename + 
			" VALUES(?,?,?,?)";
		logMessage("INSERT STRING: " + insertString);

		String updateString = 
				"Update " + tablename + 
					" SET "   + "randomString = ? " +
						"WHERE "   + "idNumber = ? " +
							"AND "   + "actionCount = ? " +
							"AND "   + "rowKount = ?";
		logMessage("UPDATE STRING: " + updateString );

		String deleteString = "DELETE FROM " + 
				tablename + 
				" WHERE " + "idNumber = ? " +
				"AND " + "actionCount = ? " +
				"AND " + "rowKount = ?";
		logMessage("DELETE STRING: " + deleteString);

		try { 
			message = " Preparing Insert";
			preparedInsert = connection.prepareStatement(insertString);
			message = " Preparing Update";
			preparedUpdate = connection.prepareStatement(updateString);
			message = " Preparing Delete";
			preparedDelete = connection.prepareStatement(deleteString);

		} catch ( SQLException sqle ) {
			logMessage("Thread " + threadID + " encountered an SQL Exception on" + 
				message);
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(SQL_EXCEPTION);
		}
	
	} // End prepareStatements

	public void insertRow(){
		logMessage("Entering insert row threadID: " + threadID);
		int newThreadID = 0;

		try {

			// threadID must hold an integer, optionally padded with spaces, since it becomes the
			// idNumber key; it is parsed again on every call.
			newThreadID = Integer.parseInt(threadID.trim());
	
			/*
			**  Insert a new row in the database for the current threadID.
			**
			*/

			preparedInsert.setInt(1, newThreadID);
			// Together with the thread id these two counters form the key that modifyRow and
			// deleteRow later match on.
			preparedInsert.setInt(2, iActionCount);
			preparedInsert.setInt(3, iRowCount);
			preparedInsert.setString(4, makeRandomString(iStringLength));	
			preparedInsert.executeUpdate();

		} catch ( SQLException sqle ) {
			logMessage("Thread " + threadID + " encountered an SQL Exception on insert");
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(SQL_EXCEPTION);
		}

		logMessage("Exiting insert row threadID: " + threadID);
	
	} // end InsertRow

	public void modifyRow(){
		logMessage("Entering update row threadID: " + threadID);
		int newThreadID = 0;

		try {

			newThreadID = Integer.parseInt(threadID.trim());
	
			/*
			**  Update the random string of the current row for the current threadID.
			**
			*/
			preparedUpdate.setString(1, makeRandomString(iStringLength));
			// Here the string is parameter 1 and the key fields shift to 2 through 4, following
			// the SET-then-WHERE order of the update text.
			preparedUpdate.setInt(2, newThreadID);
			preparedUpdate.setInt(3, iActionCount);
			preparedUpdate.setInt(4, iRowCount);
			preparedUpdate.executeUpdate();

		} catch ( SQLException sqle ) {
			logMessage("Thread " + threadID + " encountered an SQL Exception on modify");
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(SQL_EXCEPTION);
		}

		logMessage("Exiting update row threadID: " + threadID);

	} // end modifyRow

	public void deleteRow(){
		logMessage("Entering delete row threadID: " + threadID);
		int newThreadID = 0;

		try {

			newThreadID = Integer.parseInt(threadID.trim());
	
			/*
			**  Delete the current row for the current threadID.
			**
			*/
			preparedDelete.setInt(1, newThreadID);
			// Removes only the row whose key matches the current thread, action and row counters;
			// when no row matches, executeUpdate returns zero and no error is raised.
			preparedDelete.setInt(2, iActionCount);
			preparedDelete.setInt(3, iRowCount);
			preparedDelete.executeUpdate();

		} catch ( SQLException sqle ) {
			logMessage("Thread " + threadID + " encountered an SQL Exception on delete");
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(SQL_EXCEPTION);
		}
		
		logMessage("Exiting delete row threadID: " + threadID);
	
	} // end deleteRow

	@Override
	public void run() {
	
		// Setup runs in this order; each later step needs fields set by the one before.
		getArguments();
		validateArguments();
		getConnection();
		prepareStatements();

		/*
		**  Add some rows to the database.
		**
		**  Modify the strings in the rows.
		*/
		for(iActionCount = 0 ; iActionCount < iActionNumber ; iActionCount++){
			for (
				iRowCount=0 ; 
				iRowCount < iRowNumber ;
				iRowCount++) {
	
				/*
				**  Serialize database access across threads.
				*/
				synchronized(lock) {
					insertRow();
				}

				// pause runs outside the lock, so other threads can take the lock between this
				// thread's rows.
				pause();
			}
		}

		// Revisits every key inserted above, in the same order, giving each row a new random
		// string.
		for(iActionCount = 0 ; iActionCount < iActionNumber ; iActionCount++){
			for (
				iRowCount=0 ; 
				iRowCount < iRowNumber ; 
				iRowCount++) {
	
				/*
				**  Serialize database access across threads.
				*/
				synchronized(lock) {
					modifyRow();
				}

				pause();
			}
		}

		/*
		**  Delete the last quarter of the rows of each action,
		**  leaving the first 75% of the rows behind.
		*/
		
		int deleteRows = (int) Math.round((double)iRowNumber * 0.75);
		
		// deleteRows is iRowNumber times 0.75, rounded: for 4 rows it is 3, so row 3 of each
		// action is deleted; for 10 rows round(7.5) is 8, deleting rows 8 and 9; for a single row
		// round(0.75) is 1, so nothing is deleted.
		for (
			iActionCount=0 ; 
			iActionCount < iActionNumber ;
			iActionCount++) {
			for (
				iRowCount=deleteRows ; 
				iRowCount < iRowNumber ; 
				iRowCount++) {
	
				/*
				**  Serialize database access across threads.
				*/
				synchronized(lock) {
					deleteRow();
				}

				pause();
			}
		}

		// Reached only if every step above returned, since each failure path exits the process
		// first.
		cleanUpConnections();

	} // end run
} // end JAddModifyDelete
