/*
 * Runs a fixed set of read-only SQL queries over JDBC from a worker that extends ThreadParent. run
 * calls the steps in order. getArguments copies string settings out of the inherited argList and
 * applies defaults, and validateArguments checks them. getConnection then builds the JDBC URL and
 * opens the connection, and getStatement creates one Statement that every query method reuses. The
 * selected queries repeat iActionNumber times before the connection is closed. A failure logs its
 * details and ends the whole JVM through System.exit with one of the codes declared below, so no
 * method returns an error to its caller.
 */
package jdbc.proserver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

public class JQueryPlan extends ThreadParent {
  /**
   * Process exit statuses passed to System.exit, so the caller of the JVM can tell which stage
   * failed: 1 for a bad argument, 2 for opening or closing the connection, 3 for a failed
   * statement.
   */
  public static final int INVALID_ARGUMENT_EXCEPTION = 1;
  public static final int DATABASE_CONNECTION_EXCEPTION = 2;
  public static final int SQL_EXCEPTION = 3;
  public static final int UNKNOWN_EXCEPTION = 4;

  /**
   * Stays null until getConnection succeeds and is closed by cleanUpConnections, so getStatement
   * and the queries must run after getConnection.
   */
  private Connection connection   = null;
  // Statement Section
  private Statement statement            = null;
  // Variable for command line arguments
  private String username = null;
  private String password = null;
  private String dbname   = null;
  private String hostname = null;
  private String service  = null;
  private String actionNumber = null;
  private String actionType = null;
  private String strSpyon = null;
  /**
   * Set only from the "spyon" argument; when true, getConnection appends attributes that make the
   * driver log to spy.log.
   */
  boolean spyon = false;

  // Variable for conversion of command line arguments  
  private int iActionNumber;
  // Variables for keeping track of actions/processes
  private int iActionCount = 0;
  
  /**
   * Values are read by exact key, some with a leading $, and each is cast to String, so a
   * non-String value under one of these keys throws ClassCastException. Only the exact lowercase
   * text "true" turns spy logging on; "TRUE" or a missing key leaves it off.
   */
  private void getArguments() {
    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname   = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service  = (String) argList.get("$service");
    actionNumber = (String) argList.get("actionNumber");
    actionType   = (String) argList.get("actionType");
    strSpyon = (String) argList.get("spyon");
    if ("true".equals(strSpyon)) {
      spyon = true;
    } else {
      spyon = false;
    }

    // Default of one pass through the selected queries when no actionNumber is given; a
    // non-numeric actionNumber exits the process rather than falling back to this value.
    iActionNumber = 1;
    // The password is masked. The other values are logged as received, before the defaults below
    // are applied, so a missing host appears here as null.
    logMessage("From getArguments: \n"
             + "Username: " + username + " \n"
             + "Password: " + "********" + " \n"
             + "dbname: " + dbname + " \n"
             + "host: " + hostname + " \n"
             + "Service: " + service + " \n"
             + "Action Number: " + actionNumber + "\n"
             + "Action Type: " + actionType + "\n"
             + "Spyon: " + strSpyon + "\n"
             + "ThreadID: " + threadID + "\n");
      

    if (actionNumber != null) iActionNumber = getNumericValue(actionNumber, 
                                                              "actionNumber"); 
    // Defaults come after logging: the operating-system user name, localhost and an empty
    // password. dbname and service get no default.
    if (username == null) username = System.getProperty("user.name");
    if (hostname == null) hostname = "localhost";
    if (password == null) password = "";
  }

  public void removeSpyFile() {
    File spyFile = new File("spy.log");
    if (spyFile.exists()) {
      spyFile.delete();
      System.out.println("Spy file was deleted");
    } else {
      System.out.println("No spy file found");
    }
  }
 
  /**
   * Returns the parsed int or ends the process with code 1 after logging which setting failed. For
   * example, "10" gives 10 and "ten" exits. Negative numbers pass through, and zero or a negative
   * count makes run skip the query loop entirely.
   */
  private int getNumericValue(String stringValue, String stringType) {
    int iValue = 0;

    try {
      iValue = Integer.parseInt(stringValue);
    } catch (NumberFormatException nfe) {
      logMessage("Thread " + threadID + " unable to translate " 
                           + stringType + ": " + stringValue);
      System.exit(INVALID_ARGUMENT_EXCEPTION);
    }

    return iValue; 
  }

  /**
   * Runs after getArguments, which has already given username, hostname and password non-null
   * values. When every check passes it only logs the settings. Otherwise it lists each empty one,
   * e.g. "Missing parameters: dbname service" when both are empty strings, logs that list and
   * exits with code 1.
   */
  private synchronized void validateArguments() {
    if (!username.equals(null) &&
        !password.equals(null) &&
        !dbname.equals("") &&
        !hostname.equals("") &&
        !service.equals("")) {
      logMessage("In Validate Arguments");
      logMessage("Username: " + username);
      logMessage("Password: " + "********");
      logMessage("Database: " + dbname);
      logMessage("Host:     " + hostname);
      logMessage("Service:  " + service);
      logMessage("Thread: " + threadID);
    } else {
      String errorString = "Missing parameters:";
      if (username.equals(null)) {
        errorString = errorString + " username";
      }
      if (password == null) {
        errorString = errorString + " password";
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
      logMessage(errorString);
      System.exit(INVALID_ARGUMENT_EXCEPTION);

    }
  }

  public void getConnection() {
    String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    String URL    = null;
    String task   = "";
    try {
      Integer.parseInt(service);
      URL = "jdbc:datadirect:openedge://"
            + hostname
            + ":" 
            + service
            + ";databaseName="
            + dbname;
    } catch (NumberFormatException nfe) {
      URL = "jdbc:datadirect:openedge://"
            + hostname
            + ":-1;databaseName="
            + dbname
            + ";serviceName="
            + service;
    }
    if (spyon) {
      URL = URL + ";SpyAttributes=(log=(file)spy.log"
                + ";logTName=yes;timestamp=yes)";
    } 
    // Class.forName loads the driver class so DriverManager can find it before connecting. Every
    // failure exits with code 2, so the success message is reached only with an open connection.
    try {
      task = "Register Driver.";
      Class.forName(driver);
      connection = DriverManager.getConnection(URL, username, password);
    } catch (SQLException sqle) {
      logMessage ("SQL Exception on creating connection");
      logMessage ("SQL State: " + sqle.getSQLState());
      logMessage ("SQL Message: " + sqle.getMessage());
      logMessage ("Error Code: " + sqle.getErrorCode());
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
   * Creates the single Statement shared by all the query methods; connection must already be open.
   */
  public void getStatement() {
    try {
      statement = connection.createStatement();
    } catch(SQLException sqle) {
      logMessage ("SQL Exception on creating statement");
      logMessage ("SQL State: " + sqle.getSQLState());
      logMessage ("SQL Message: " + sqle.getMessage());
      logMessage ("Error Code: " + sqle.getErrorCode());
      System.exit(SQL_EXCEPTION);
    }
  }

  /**
   * Only the connection is closed here; a close failure exits with code 2 rather than returning.
   */
  private void cleanUpConnections() {
    logMessage("Entering close connection");
    try {
      if (connection != null) connection.close();
    } catch (SQLException sqle) {
      logMessage("Could not clean up connections");
      System.exit(DATABASE_CONNECTION_EXCEPTION);
    }
    logMessage("Exiting close connection");
  }

  /**
   * Each query method follows the same pattern: log entry, execute on the shared Statement, log
   * exit. The boolean from execute and any ResultSet are never read, so a call only makes the
   * server run the query. An SQLException logs state, message and code, then exits with code 3.
   */
  public void runTableScan1() {
    logMessage("Entering runTableScan1");
    String tableScanStatement = "SELECT * FROM pub.customer";
    try {
      statement.execute(tableScanStatement);
    } catch (SQLException sqle) {
      logMessage("SQL Exception on runTableScan");
      logMessage ("SQL State: " + sqle.getSQLState());
      logMessage ("SQL Message: " + sqle.getMessage());
      logMessage ("Error Code: " + sqle.getErrorCode());
      System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting runTableScan1");
  }

  /**
   * Full select of the salesrep table, same pattern as runTableScan1.
   */
  public void runTableScan2() {
    logMessage("Entering runTableScan2");
    String tableScanStatement = "SELECT * FROM pub.salesrep";
    try {
      statement.execute(tableScanStatement);
    } catch (SQLException sqle) {
      logMessage("SQL Exception on runTableScan");
      logMessage ("SQL State: " + sqle.getSQLState());
      logMessage ("SQL Message: " + sqle.getMessage());
      logMessage ("Error Code: " + sqle.getErrorCode());
      System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting runTableScan2");
  }

  /**
   * Full select of the item table, same pattern as runTableScan1.
   */
  public void runTableScan3() {
    logMessage("Entering runTableScan3");
    String tableScanStatement = "SELECT * FROM pub.item";
    try {
      statement.execute(tableScanStatement);
    } catch (SQLException sqle) {
      logMessage("SQL Exception on runTableScan");
      logMessage ("SQL State: " + sqle.getSQLState());
      logMessage ("SQL Message: " + sqle.getMessage());
      logMessage ("Error Code: " + sqle.getErrorCode());
      System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting runTableScan3");
  }

  /**
   * Selects only the name column for customers whose custnum is below 5.
   */
  public void runIndexScan() {
    logMessage("Entering runIndexScan");
    String indexScanStatement = "SELECT name FROM pub.customer WHERE custnum < 5";
    try {
      statement.execute(indexScanStatement);
    } catch (SQLException sqle) {
      logMessage("SQL Exception on runIndexScan");
      logMessage ("SQL State: " + sqle.getSQLState());
      logMessage ("SQL Message: " + sqle.getMessage());
      logMessage ("Error Code: " + sqle.getErrorCode());
      System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting runIndexScan");
  }

  /**
   * Joins customer to order on custnum for customers 1000 to 1021; BETWEEN includes both ends.
   */
  public void runSingleJoinScan() {
    logMessage("Entering runSingleJoinScan");
    String singleJoinScanStatement = "SELECT c.custnum, c.name, o.ordernum, o.orderdate "
                                   + "FROM pub.customer c, pub.order o "
                                   + "WHERE c.custnum between 1000 and 1021 "
                                   + "AND c.custnum = o.custnum";
    try {
      statement.execute(singleJoinScanStatement);
    } catch (SQLException sqle) {
      logMessage("SQL Exception on runSingleJoineScan");
      logMessage ("SQL State: " + sqle.getSQLState());
      logMessage ("SQL Message: " + sqle.getMessage());
      logMessage ("Error Code: " + sqle.getErrorCode());
      System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting runSingleJoinScan");
  }

  /**
   * Joins order to orderline on ordernum for customers 1 to 3, with custnum also compared to
   * linenum.
   */
  public void runMultiJoinScan() {
    logMessage("Entering runMultiJoinScan");
    String multiJoinScanStatement = "SELECT o.ordernum, o.orderdate, l.itemnum "
                                  + "FROM pub.order o, pub.orderline l "
                                  + "WHERE o.custnum between 1 and 3 "
                                  + "AND o.ordernum = l.ordernum "
                                  + "AND o.custnum = l.linenum";
    try {
      statement.execute(multiJoinScanStatement);
    } catch (SQLException sqle) {
      logMessage("SQL Exception on runMultiJoineScan");
      logMessage ("SQL State: " + sqle.getSQLState());
      logMessage ("SQL Message: " + sqle.getMessage());
      logMessage ("Error Code: " + sqle.getErrorCode());
      System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting runMultiJoinScan");
  }

  /**
   * The call order is required: settings must be read and checked before connecting, and the
   * Statement needs the open connection.
   */
  public void run() {
    getArguments();
    validateArguments();
    getConnection();
    getStatement();
    
    // actionType picks the queries. Each of "table1", "table2", "table3", "index", "single" and
    // "multi" runs one query, "all" runs all six in that order, and any other value runs none. For
    // example, iActionNumber 2 with "all" executes twelve queries. A null actionType throws
    // NullPointerException at the first comparison.
    for(int x = 0; x < iActionNumber; x++) {
       if (actionType.equals("table1") || actionType.equals("all")) {
          runTableScan1();
       } 
       if (actionType.equals("table2") || actionType.equals("all")) {
          runTableScan2();
       }
       if (actionType.equals("table3") || actionType.equals("all")) {
          runTableScan3();
       }
       if (actionType.equals("index") || actionType.equals("all")) {
          runIndexScan();
       }
       if (actionType.equals("single") || actionType.equals("all")) {
          runSingleJoinScan();
       }
       if (actionType.equals("multi") || actionType.equals("all")) {
          runMultiJoinScan();
       }
    }
    cleanUpConnections();
    
  }
}
