/*
 * Inserts rows of random text into a table from one worker thread until a watched file on disk
 * reaches a target size, and several such threads can run side by side. run reads its settings
 * through getArguments and checks them in validateArguments. It then connects in getConnection,
 * prepares a four-parameter INSERT and loops calling insertRow. The static lock serializes
 * connecting and every insert across all instances in the process, so only one thread writes at a
 * time. Each instance owns its own connection and statement, which cleanUpConnections closes at
 * the end; with autocommit off, all rows form one transaction committed after the loop.
 */
package jdbc.onlineaibi;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JUpdateBIGrow extends ThreadParent {
	
	/**
	 * Process exit codes passed to System.exit: bad or missing arguments, connection failure, and
	 * statement failure.
	 */
	public static final int INVALID_ARGUMENT_EXCEPTION=1;
	public static final int DATABASE_CONNECTION_EXCEPTION=2;
	public static final int SQL_EXCEPTION=3;
	public static final int UNKNOWN_EXCEPTION=4;
	
	static Rendezvous syncPoint = new Rendezvous();

	private Connection connection=null;
	private PreparedStatement preparedInsert = null;

	// Lock shared by all threads for connecting and inserting
	public final static Integer lock=new Integer(0);

	// JDBC Arguments
	private String username = null;
	private String password = null;
	private String dbname = null;
	private String tablename = null;
	private String hostname = null;
	private String service = null;

	private String strRowNumber   = null;
	private String strAutoCommit  = null;
	private String strSpyon       = null;
	boolean spyon                 = false;
	private String filename       = null;
	private String strFilesize    = null;
	private String strStringLength = null;

	private boolean autoCommit    = true;

	private int iRowNumber;

	/**
	 * iRowCount counts loop passes in run and drives the sleep choices, while iCounter is bumped
	 * inside insertRow and supplies the second column; both start at 0 and advance once per
	 * insert, so they stay equal.
	 */
	private int iRowCount = 0;
	private int iCounter = 0;

	/**
	 * Length of the random text in the fourth column: 75 unless the stringLength argument
	 * overrides it.
	 */
	private int iStringLength = 75;
 
	/**
	 * Target byte size of the watched file, which is where the insert loop in run stops.
	 */
	private volatile long lFilesize;
	/**
	 * Minutes since run started, recomputed after each insert and checked against the 30-minute
	 * cap.
	 */
	private volatile float elapsedTimeMin;
	private Random randomGen = new Random();

	// End of class variables////////////////////////////////////////

	// No Argument Constructor
	public JUpdateBIGrow() {
	}

	/**
	 * Copies this thread's settings out of argList as strings, fills in defaults, then parses the
	 * numeric ones. spyon turns on only for the exact text true, and autoCommit turns off only for
	 * the exact text false, so any other value, including null, keeps the defaults false and true.
	 */
	private void getArguments() {
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname   = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service  = (String) argList.get("$service");
		tablename = (String) argList.get("tablename");
		strRowNumber    = (String) argList.get("strRowNumber");
		strAutoCommit   = (String) argList.get("autoCommit");
		strSpyon    	= (String) argList.get("spyon");
		filename        = (String) argList.get("filename");
		strFilesize     = (String) argList.get("filesize");
		strStringLength = (String) argList.get("stringLength");

		// Parse String Values
		if("true".equals(strSpyon)) {
			spyon = true;
		} else {
			spyon = false;
		}
		if("false".equals(strAutoCommit)) {
			autoCommit = false;
		} else {
			autoCommit = true;
		}

		// A missing username falls back to the operating-system account running the JVM, and a
		// missing password to the empty string, so validateArguments never reports either of them.
		if(username == null) {
			username = System.getProperty("user.name");
		}
		if(password == null) {
			password = "";
		}
		if(hostname == null) {
			hostname = "localhost";
		}

		iRowNumber = 1;
		// This is logged before parsing, so the raw text of a bad number shows in the log before
		// getIntegerValue or getLongValue ends the process.
		logMessage("From getArguments: "+"\nUsername: " + username + " \n" + "Password: " + "********" + " \n" + "dbname: " + dbname + " \n" + "tablename: " + tablename + " \n" + "filename: "  + filename + " \n"
				+ "filesize: "  + strFilesize + " \n" + "host: " + hostname + " \n" + "Service: " + service + " \n" + "Row Number: " + strRowNumber + "\n" + "String Length: "  + strStringLength + "\n"  + "ThreadID: " + threadID + "\n" + "AutoCommit: " + autoCommit + "\n");

		if(strRowNumber != null) {
			iRowNumber = getIntegerValue(strRowNumber, "strRowNumber");
		}
		if(strFilesize != null) {
			lFilesize = getLongValue(strFilesize, "filesize");
		}
		if(strStringLength != null) {
			iStringLength = getIntegerValue(strStringLength, "string length");
		}
	}
	/**
	 * Parses a decimal int or ends the whole process with exit code 1, naming the argument in the
	 * log; for example, 75a for stringLength exits rather than falling back to 75.
	 */
	private int getIntegerValue(String stringValue, String stringType) {
		int iValue = 0;

		try {
			iValue = Integer.parseInt(stringValue);
		} catch (NumberFormatException nfe) {
			logMessage("Thread "+threadID+" unable to translate " + stringType + ": " + stringValue);
			System.exit(INVALID_ARGUMENT_EXCEPTION);
		}

		return iValue;
	}
	/**
	 * Same as getIntegerValue but for long values, so a filesize beyond the int range, such as
	 * 5000000000, still parses.
	 */
	private long getLongValue(String stringValue, String stringType) {
		long lValue = 0;

		try {
			lValue = Long.parseLong(stringValue);
		} catch (NumberFormatException nfe) {
			logMessage("Thread "+threadID+" unable to translate " + stringType + ": " + stringValue);
			System.exit(INVALID_ARGUMENT_EXCEPTION);
		}

		return lValue;
	}
	// Validate command line arguments
	private void validateArguments() {		

		// A missing tablename, filename or filesize is reported here.
		if ((username == null || password == null || tablename == null
				|| filename == null || strFilesize == null)
				|| ((dbname.equals("") || hostname.equals("") || service.equals("")))) {

			// Each missing item is appended by name so one log line lists them all, for example
			// Missing parameters: tablename filesize.
			String errorString = "Missing parameters:";

			if(username == null) {
				errorString = errorString + " username";
			}
			if(password == null) {
				errorString = errorString + " password";
			}
			if(tablename == null){
				errorString = errorString + " tablename";
			}
			if(dbname.equals("")) {
				errorString = errorString + " dbname";
			}
			if(hostname.equals("")) {
				errorString = errorString + " hostname";
			}
			if(service.equals("")) {
				errorString = errorString + " service";
			}
			if(filename == null || filename.equals("")) {
				errorString = errorString + " filename";
			}
			if(strFilesize == null || strFilesize.equals("")) {
				errorString = errorString + " filesize";
			}
			logMessage(errorString);
			System.exit(INVALID_ARGUMENT_EXCEPTION);
		} else {

			logMessage("In Validate Arguments");
			logMessage("Username: " + username);
			logMessage("Password: " + "********");
			logMessage("Database: " + dbname);
			logMessage("Tablename: " + tablename);
			logMessage("filename: " + filename);
			logMessage("filesize: " + strFilesize);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Thread: "+threadID);
		}
	}
	/**
	 * Builds the JDBC URL from host, service and database name, loads the driver class and opens
	 * the connection while holding lock. Any failure, from the driver lookup or the connection
	 * attempt, ends the process with exit code 2.
	 */
	public void getConnection() {

		String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
		String URL = null;

		// Define temporary string value to see task that fails in Connection
		String task = "";

		// Determine whether service is a port number or a service name and construct the URL correctly
		try {
			Integer.parseInt(service);

			URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
		} catch (NumberFormatException nfe) {
			URL = "jdbc:datadirect:openedge://" + hostname + ":-1;databaseName=" + dbname + ";serviceName=" + service;
		}

		// Determine whether we will use the jdbc spy driver
		if(spyon) {
			// Wraps the whole URL for the spy driver, with its log going to the file spy.log.
			URL = "jdbc:spy:{" + URL + "}log=(file)spy.log";
		}

		// Locate the driver and connect object for the database
		try {

			task = "Register Driver.";

			// lock before making a connection
			synchronized(lock) {
				// run already holds lock when it calls this method; Java monitors are reentrant,
				// so taking the lock again here does not block.
				logMessage("SYNCHRONIZED: Thread about to make connection");

                Class.forName(driver);

				// Get a connection 
				connection = DriverManager.getConnection(URL, username, password);
			}

		} catch (SQLException sqle) {
			logMessage("SQL Exception on creating connection");
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		} catch (ClassNotFoundException cnfe) {
			logMessage("Unable to " + task);
			logMessage("URL: " + URL);
			logMessage(cnfe.toString());
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		} catch (Exception e) {
			logMessage("Found unknown exception while creating a connection");
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		}

		logMessage("Successfully created a connection to " + dbname);
	}

	/**
	 * Closes the statement before the connection it came from; a failure on either ends the
	 * process with exit code 2.
	 */
	private void cleanUpConnections() {

		logMessage("Entering close connection");

		try {
			// Close prepared statement
			if (preparedInsert != null) {
				preparedInsert.close();
			}

			//Close the connection
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException sqle) {
			logMessage("Could not clean up connections");
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		}

		logMessage("Exiting close connection");
	}
	/**
	 * Picks each character uniformly from the 62 letters and digits; a length of 0 or less gives
	 * the empty string.
	 */
	private String makeRandomString(int stringLength) {
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";

        for (int i=0; i < stringLength; i++) {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal = returnVal + randomChars.charAt(stridx);
        }

		return returnVal;
	}
	private void prepareStatements() {
		String message = "";
		// The table name is concatenated straight into the SQL, and the table must take exactly
		// four values in the order thread ID, counter, row count, text.
		String insertString = "INSERT INTO " + tablename + " VALUES(?,?,?,?)";
		logMessage("INSERT STRING: " + insertString);

		try {
			// Prepare the insert statement
			message = " Preparing Insert";
			preparedInsert = connection.prepareStatement(insertString);

		} catch (SQLException sqle) {
			logMessage("Thread "+threadID+" encountered an SQL Exception on"+message);
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(SQL_EXCEPTION);
		}
	}
	/**
	 * Binds and executes one INSERT, with the caller holding lock so inserts from all threads are
	 * serialized. The thread ID must be an integer once trimmed, because parseInt otherwise throws
	 * NumberFormatException, which this catch does not handle.
	 */
	public void insertRow() {
		logMessage("Entering insert row threadID: "+threadID);

		try {
			int newThreadID = Integer.parseInt(threadID.trim());
			preparedInsert.setInt(1, newThreadID);
			preparedInsert.setInt(2, iCounter++);
			preparedInsert.setInt(3, iRowCount);
			preparedInsert.setString(4, makeRandomString(iStringLength));
			preparedInsert.executeUpdate();
		} catch (SQLException sqle) {
			logMessage("Thread "+threadID+" encountered an SQL Exception on insert");
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(SQL_EXCEPTION);
		}

		logMessage("Exiting insert row threadID: "+threadID);
	}

	@Override
	public void run() {

		// Start time for the 30-minute cap checked inside the loop.
		long start = System.currentTimeMillis();
			
		getArguments();

		validateArguments();

		// Connecting under lock keeps threads from loading the driver and opening connections at
		// the same moment.
		synchronized(lock) {
			// Get a connection
			getConnection();
		}

		// Prepare the statements that need prepared statements (Insert)
		prepareStatements();

		// This must happen after connecting and before the loop so every insert lands in one
		// transaction, committed after the loop.
		if(!autoCommit) {
			try {
				// Turn off autocommit
				connection.setAutoCommit(false);
			} catch (SQLException sqle) {
				logMessage("Thread "+threadID+" encountered an SQL Exception on disable autocommit");
				logMessage("SQL State: " + sqle.getSQLState());
				logMessage("SQL Message: " + sqle.getMessage());
				logMessage("Error Code: " + sqle.getErrorCode());
				System.exit(SQL_EXCEPTION);
			}
		}

		File testFile = new File(filename);
		logMessage("DEBUG:: File Location: "+testFile.getAbsolutePath());

		iRowCount = 0;

		// Loops until the watched file reaches lFilesize bytes; this method never writes that file
		// and only observes its size. File.length returns 0 for a missing file, so a wrong path
		// keeps inserting until the 30-minute cap.
		while(testFile.length() < lFilesize) {


			logMessage("DEBUG:: File Size: "+testFile.length());


			// Every thread except the one with ID 1 waits 50 ms before its first insert, which
			// gives thread 1 a head start.
			if((!threadID.trim().equals("1")) && iRowCount == 0) {
				try {
					logMessage("Thread "+threadID+" sleeping");
					Thread.sleep(50);
				} catch (InterruptedException sqle) {
					// do nothing
				}
			}
			synchronized(lock) {
				insertRow();
			}
			// iRowCount is checked before it is incremented, so the 10 ms pause follows the third
			// and later inserts, not the first two.
			if(iRowCount > 1) {
				try {
					logMessage("Thread "+threadID+" sleeping");
					Thread.sleep(10);
				} catch (InterruptedException sqle) {
					// do nothing
				}
			} 

			iRowCount++;
			long elapsedTimeMillis = System.currentTimeMillis()-start;

			// Dividing by the float 60000 keeps the fraction: 1,800,600 ms gives 30.01 minutes,
			// which passes the check below and stops the process with exit code 0.
			elapsedTimeMin = elapsedTimeMillis/(60 * 1000F);

			if(elapsedTimeMin > 30) {
				logMessage("ERROR:: " +elapsedTimeMin+ " passed");
				System.exit(0);
			}
		}

		// With autocommit off, this single commit makes all rows durable together; an exit
		// earlier, such as at the 30-minute cap, skips it.
		if(!autoCommit) {
			try {
				connection.commit();
			} catch (SQLException sqle) {
				logMessage("Thread "+threadID+" encountered an SQL Exception on final commit");
				logMessage("SQL State: " + sqle.getSQLState());
				logMessage("SQL Message: " + sqle.getMessage());
				logMessage("Error Code: " + sqle.getErrorCode());
				System.exit(SQL_EXCEPTION);
			}
		}

		// Close the connection
		cleanUpConnections();
	}
}
