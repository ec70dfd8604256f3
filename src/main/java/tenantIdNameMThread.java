/*
 * Has each of several threads execute the same SQL statement against an OpenEdge database at the
 * same moment; every thread is an instance of this ThreadParent subclass. The constructor joins a
 * static rendezvous shared by all instances. run() gathers arguments from the inherited argList,
 * applies defaults, checks them, connects, waits at the rendezvous, runs sqlquery, then leaves the
 * rendezvous and closes. Bad arguments and failed connections call System.exit, which ends every
 * thread in the JVM.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * 
 * tenantIdNameMThread is a simple MultiThread JDBC application.
 * 
 * Each thread connects to the database, waits at a shared rendezvous point
 * and then executes the query given by the "sqlquery" argument.
 * 
 */

public class tenantIdNameMThread extends ThreadParent {

	/**
	 * Process exit statuses. Argument validation exits with a literal 1, equal to this value, and
	 * connection problems exit with DATABASE_CONNECTION_EXCEPTION.
	 */
	public static final int INVALID_ARGUMENT_EXCEPTION = 1;

	public static final int DATABASE_CONNECTION_EXCEPTION = 2;

	public static final int SQL_EXCEPTION = 3;

	public static final int UNKNOWN_EXCEPTION = 4;

	private Connection connection = null;

	public static final Integer lock = new Integer(0);

	private String username = null;

	private String password = null;

	private String dbname = null;

	private String tablename = null;

	private String hostname = null;

	private String service = null;

	private String lockwaitTimeout = null;

	private String expectedVariance = null;

	private String sqlquery = null;

	/**
	 * One instance per JVM, so all threads of this class share the same meeting point.
	 */
	static Rendezvous syncPoint = new Rendezvous();

	public tenantIdNameMThread() {
		syncPoint.join();

	}

	/**
	 * Keys for user, password, database, host and service carry a $ prefix, and the query key does
	 * not. Values are logged before defaults are filled in, so missing ones print as null. After
	 * this, username, hostname and password are non-null, while dbname, service and sqlquery may
	 * still be null.
	 */
	private void getArguments() {

		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		sqlquery = (String) argList.get("sqlquery");

		logMessage("\nFrom getArguments: \nUsername: " + username + " \n"
				+ "Password: " + "********" + " \n" + "dbname: " + dbname
				+ " \n" + "host: " + hostname + " \n" + "Service: " + service
				+ " \n" + "Sqlquery: " + sqlquery + "\n" + "ThreadID: "
				+ threadID + "\n");
		if (username == null) {
			username = System.getProperty("user.name");
		}
		if (hostname == null) {
			hostname = "localhost";
		}
		if (password == null) {
			password = "";
		}

	}

	/**
	 * Given the defaults above, only dbname, service or sqlquery can make the first test true.
	 * Synchronization locks just this instance, which belongs to one thread.
	 */
	private synchronized void validateArguments() {
		if (username == null || password == null
				|| sqlquery == null || dbname == null || dbname.equals("")
				|| hostname.equals("") || service == null || service.equals("")) {

			String errorString = "Missing" + " parameters:";

			if (username.equals(null)) {
				errorString += " username";
			}

			if (password == null) {
				errorString += " password";
			}

			if (dbname == null || dbname.equals("")) {
				errorString += " dbname";
			}

			if (hostname.equals("")) {
				errorString += " hostname";
			}

			if (service == null || service.equals("")) {
				errorString += " service";
			}

			if (sqlquery == null || sqlquery.equals("")) {
				errorString += " sqlquery";
			}

			logMessage(errorString);
			// System.exit ends all threads, not only the caller.
			System.exit(1);
		} else {
			logMessage("In Validate Arguments");
			logMessage("Username: " + username);
			logMessage("Password: " + "********");
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Sqlquery: " + sqlquery);
			logMessage("Thread: " + threadID);
		}

	}

	public void getConnection() {
		String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

		String URL = null;
		String task = "";

		try {
			Integer.parseInt(service);

			URL = "jdbc:datadirect:openedge://" + hostname + ":" + service
					+ ";databaseName=" + dbname;

		}

		catch (NumberFormatException nfe) {
			URL = "jdbc:datadirect:openedge://" + hostname + ":-1;databaseName="
					+ dbname + ";serviceName=" + service;
		}

		try {

			// Register the Driver

			task = "Register Driver.";

			// Loading the class makes the driver available to DriverManager for the openedge URL.
			Class.forName(driver);

			connection = DriverManager.getConnection(URL, username, password);

		}

		catch (SQLException sqle) {
			logMessage("SQL Exception on creating connection");
			logMessage("SQL State: " + sqle.getSQLState());
			logMessage("SQL Message: " + sqle.getMessage());
			logMessage("Error Code: " + sqle.getErrorCode());
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		}

		catch (ClassNotFoundException cnfe) {

			logMessage("Unable to " + task);

			logMessage("URL: " + URL);

			logMessage(cnfe.toString());

			System.exit(DATABASE_CONNECTION_EXCEPTION);

		}

		catch (Exception e) {
			logMessage("Found unknown exception while creating a connection");
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		}

		logMessage("Successfully created a connection to " + dbname);
	}

	private void cleanUpConnections() {
		logMessage("Entering close connection");
		try {
			if (connection != null) {
				connection.close();
			}
		}

		catch (SQLException sqle) {
			logMessage("ERROR:Could not clean up connections");
			System.exit(DATABASE_CONNECTION_EXCEPTION);
		}
		logMessage("Exiting close connection");
	}

	/**
	 * The logged value is true when the statement produced a ResultSet first, false for an update
	 * count or nothing. Any failure, SQL or not, is logged with a stack trace and no SQL state,
	 * and the thread continues to leave and close.
	 */
	private void executeSQLQuery(String query) {

		try {

			Statement stmt = connection.createStatement();

			logMessage("Value:" + stmt.execute(query));

		} catch (Exception e) {

			logMessage("ERROR:executeSQLQuery failed");
			e.printStackTrace();
		}
	}

	public void run() {

		try {

			getArguments();

			validateArguments();

			getConnection();

			// Connecting before this wait keeps connection time out of the point where the threads
			// start their queries together.
			syncPoint.rendezvous();

			executeSQLQuery(sqlquery);

			syncPoint.leave();

			cleanUpConnections();

		} catch (Exception e) {

			logMessage("ERROR:Run failed");
			e.printStackTrace();
		}
	}

}
