/*
 * Drives a write workload against one named table from a worker that extends ThreadParent. It
 * inserts a grid of rows, rewrites each row's random string, then deletes the last quarter of each
 * pass. run fixes the order: getArguments and validateArguments fill and check the settings,
 * getConnection opens JDBC, and prepareStatements builds insert, update and delete statements for
 * tablename. Three loop phases then walk iActionCount and iRowCount, and those counters double as
 * key values bound into each statement. In run each row call holds the class-wide lock, and any
 * error logs details and ends the JVM through System.exit.
 */
package jdbc.proserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JStatement extends ThreadParent {
  public static final int INVALID_ARGUMENT_EXCEPTION = 1;
  public static final int DATABASE_CONNECTION_EXCEPTION = 2;
  public static final int SQL_EXCEPTION = 3;
  public static final int UNKNOWN_EXCEPTION = 4;

  private Connection connection   = null;
  // Prepared Statement Section
  private PreparedStatement preparedInsert  = null;
  private PreparedStatement preparedUpdate  = null;
  private PreparedStatement preparedDelete  = null;

  /**
   * One object shared by every instance in the JVM. run holds it around each row call, so row
   * statements from different instances never overlap. The synchronized row methods alone only
   * exclude calls on the same instance.
   */
  public static final Integer lock = new Integer(0);
  // Variable for command line arguments
  private String username = null;
  private String password = null;
  private String dbname   = null;
  private String tablename = null;
  private String hostname = null;
  private String service  = null;
  private String actionNumber = null;
  private String rowNumber = null;
  private String strSpyon = null;
  private String strStringLength = null;
  boolean spyon = false;

  // Variable for conversion of command line arguments  
  private int iActionNumber;
  private int iRowNumber;
  // Variables for keeping track of actions/processes
  private int iActionCount = 0;
  private int iRowCount = 0;
  // Variable for generating a random string and length
  private int iStringLength;
  private Random randomGen = new Random();
  
  /**
   * Reads the same connection settings as the query worker, plus tablename, rowNumber and
   * stringLength. Only the exact text "true" turns spy logging on.
   */
  private void getArguments() {
    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname   = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service  = (String) argList.get("$service");
    tablename = (String) argList.get("tablename");
    actionNumber = (String) argList.get("actionNumber");
    rowNumber = (String) argList.get("rowNumber");
    strSpyon = (String) argList.get("spyon");
    strStringLength = (String) argList.get("stringLength");
    if ("true".equals(strSpyon)) {
      spyon = true;
    } else {
      spyon = false;
    }

    // Defaults used when the matching argument is absent: one pass, one row and 25 characters.
    iActionNumber = 1;
    iRowNumber = 1;
    iStringLength = 25;
    logMessage("From getArguments: \n"
             + "Username: " + username + " \n"
             + "Password: " + "********" + " \n"
             + "dbname: " + dbname + " \n"
             + "tablename: " + tablename + " \n"
             + "host: " + hostname + " \n"
             + "Service: " + service + " \n"
             + "Action Number: " + actionNumber + "\n"
             + "Row Number: " + rowNumber + "\n"
             + "Spyon: " + strSpyon + "\n"
             + "String length: " + strStringLength + "\n"
             + "ThreadID: " + threadID + "\n");
      

    // Each count that is present must parse as an int or the process exits with code 1; absent
    // counts keep the defaults above.
    if (actionNumber != null) iActionNumber = getNumericValue(actionNumber, 
                                                              "actionNumber"); 
    if (rowNumber != null) iRowNumber = getNumericValue(rowNumber, 
                                                        "rowNumber"); 
    if (strStringLength != null) iStringLength = getNumericValue(strStringLength, 
                                                        "stringLength"); 
    // User, host and password get defaults after logging; dbname, service and tablename get none.
    if (username == null) username = System.getProperty("user.name");
    if (hostname == null) hostname = "localhost";
    if (password == null) password = "";
  }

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
   * When every check passes it only logs the settings. Otherwise it builds a list such as "Missing
   * parameters: tablename service" from the null tablename and empty strings, logs it and exits
   * with code 1.
   */
  private synchronized void validateArguments() {
    if (!username.equals(null) &&
        !password.equals(null) &&
        !tablename.equals(null) &&
        !dbname.equals("") &&
        !hostname.equals("") &&
        !service.equals("")) {
      logMessage("In Validate Arguments");
      logMessage("Username: " + username);
      logMessage("Password: " + "********");
      logMessage("Database: " + dbname);
      logMessage("Tablename: " + tablename);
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
      if (tablename == null) {
        errorString = errorString + " tablename";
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

  /**
   * A numeric service is used as the port, e.g. "5000" gives ://host:5000;databaseName=... Any
   * other text becomes serviceName with port -1, and spyon adds logging to spy.log. Each failure
   * exits with code 2.
   */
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
   * Statements are closed before the connection that created them. The first SQLException skips
   * the remaining closes and exits with code 2; a statement that was never prepared is null and is
   * skipped.
   */
  private void cleanUpConnections() {
    logMessage("Entering close connection");
    try {
      if (preparedInsert != null) preparedInsert.close();
      if (preparedUpdate != null) preparedUpdate.close();
      if (preparedDelete != null) preparedDelete.close();
      if (connection != null) connection.close();
    } catch (SQLException sqle) {
      logMessage("Could not clean up connections");
      System.exit(DATABASE_CONNECTION_EXCEPTION);
    }
    logMessage("Exiting close connection");
  }

  /**
   * Builds the result one character at a time, each picked uniformly from 62 letters and digits; a
   * length of 3 could give "a7Q". Zero or a negative length returns an empty string.
   */
  private String makeRandomString(int stringLength) {
    String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    int stridx;
    String returnVal = "";
    
    for(int i = 0; i < stringLength; i++) {
      stridx = randomGen.nextInt(randomChars.length());
      returnVal = returnVal + randomChars.charAt(stridx);
    }
    return returnVal;

  }

  /**
   * The insert binds four values with no column list, so the table must have exactly four columns
   * in this order: id, action count, row count, string. Update and delete find a row by idNumber,
   * actionCount and the quoted "rowCount". message records which prepare was running so a failure
   * log can name it.
   */
  private void prepareStatements() {
    String insertString;
    String updateString;
    String deleteString;
    String message = ""; 
    insertString = "INSERT INTO " + tablename
                 + " VALUES(?,?,?,?)";
    logMessage("INSERT STRING: " + insertString);
    updateString = "Update " + tablename + " SET randomString = ? "
                 + "WHERE idNumber = ? AND actionCount = ? AND \"rowCount\" = ?";    
    logMessage("UPDATE STRING: " + updateString);
    deleteString = "DELETE FROM " + tablename + " WHERE "
                 + "idNumber = ? AND actionCount = ? AND \"rowCount\" = ?";
    logMessage("DELETE STRING: " + deleteString);
 
    try {
      message = " Preparing Insert";
      preparedInsert = connection.prepareStatement(insertString);
      message = " Preparing Update";
      preparedUpdate = connection.prepareStatement(updateString);
      message = " Preparing Delete";
      preparedDelete = connection.prepareStatement(deleteString);
    } catch (SQLException sqle) {
       logMessage ("Thread " + threadID + " encountered an SQL Exception on" + message);
       logMessage ("SQL State: " + sqle.getSQLState());
       logMessage ("SQL Message: " + sqle.getMessage());
       logMessage ("Error Code: " + sqle.getErrorCode());
       System.exit(SQL_EXCEPTION);
    }
  }

  /**
   * threadID is trimmed and parsed as the id column; a non-numeric threadID throws
   * NumberFormatException, which is not caught here. Each row is keyed by (id, iActionCount,
   * iRowCount), so instances with distinct thread ids write distinct keys.
   */
  public synchronized void insertRow() {
    int newThreadID;
    logMessage("Entering insert row threadID: " + threadID);
    try {
      newThreadID = Integer.parseInt(threadID.trim());
      preparedInsert.setInt(1, newThreadID);
      preparedInsert.setInt(2, iActionCount);
      preparedInsert.setInt(3, iRowCount);
      preparedInsert.setString(4, makeRandomString(iStringLength));
      preparedInsert.executeUpdate();
    } catch (SQLException sqle) {
       logMessage ("Thread " + threadID + " encountered an SQL Exception on insert");
       logMessage ("SQL State: " + sqle.getSQLState());
       logMessage ("SQL Message: " + sqle.getMessage());
       logMessage ("Error Code: " + sqle.getErrorCode());
       System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting insert row threadID: " + threadID);
  }

  /**
   * Parameter 1 is a fresh random string and parameters 2 to 4 are the key, so this rewrites the
   * row insertRow wrote for the same counters. The update count is not checked, so matching no row
   * is not an error.
   */
  public synchronized void modifyRow() {
    int newThreadID;
    logMessage("Entering update row threadID: " + threadID);
    try {
      newThreadID = Integer.parseInt(threadID.trim());
      preparedUpdate.setString(1, makeRandomString(iStringLength));
      preparedUpdate.setInt(2, newThreadID);
      preparedUpdate.setInt(3, iActionCount);
      preparedUpdate.setInt(4, iRowCount);
      preparedUpdate.executeUpdate();
    } catch (SQLException sqle) {
       logMessage ("Thread " + threadID + " encountered an SQL Exception on modify");
       logMessage ("SQL State: " + sqle.getSQLState());
       logMessage ("SQL Message: " + sqle.getMessage());
       logMessage ("Error Code: " + sqle.getErrorCode());
       System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting update row threadID: " + threadID);
  }

  /**
   * Binds the same three key values as modifyRow, without a new string.
   */
  public synchronized void deleteRow() {
    int newThreadID;
    logMessage("Entering delete row threadID: " + threadID);
    try {
      newThreadID = Integer.parseInt(threadID.trim());
      preparedDelete.setInt(1, newThreadID);
      preparedDelete.setInt(2, iActionCount);
      preparedDelete.setInt(3, iRowCount);
      preparedDelete.executeUpdate();
    } catch (SQLException sqle) {
       logMessage ("Thread " + threadID + " encountered an SQL Exception on delete");
       logMessage ("SQL State: " + sqle.getSQLState());
       logMessage ("SQL Message: " + sqle.getMessage());
       logMessage ("Error Code: " + sqle.getErrorCode());
       System.exit(SQL_EXCEPTION);
    }
    logMessage("Exiting delete row threadID: " + threadID);
  }

  /**
   * Runs three phases over the same passes: insert every row, update every row, then delete the
   * tail of each pass. Each phase resets iActionCount, and each pass resets iRowCount.
   */
  public void run() {
    int deleteRows;
    getArguments();
    validateArguments();
    getConnection();
    prepareStatements();
    
    iActionCount = 0;
    while (iActionCount < iActionNumber) {
      iRowCount = 0;
      while (iRowCount < iRowNumber) {
        // Taking the shared lock here serialises row statements across all instances, not just
        // this one.
        synchronized (lock) {
          insertRow();
        }
        // pause is called after the lock is released, so other instances can run their row calls
        // meanwhile.
        pause();
        iRowCount++;
      }
      iActionCount++;
    }
    iActionCount = 0;
    while (iActionCount < iActionNumber) {
      iRowCount = 0;
      while (iRowCount < iRowNumber) {
        synchronized (lock) {
          modifyRow();
        }
        pause();
        iRowCount++;
      }
      iActionCount++;
    }
    // Math.round returns a long, which is cast back to int. The delete loop starts at this row, so
    // only rows from 75% upward in each pass are removed. For example, 4 rows give 3, deleting row
    // 3; 10 give round(7.5) = 8, deleting rows 8 and 9; 1 gives round(0.75) = 1, deleting none.
    deleteRows = (int) Math.round(iRowNumber * 0.75);
    iActionCount = 0;
    while (iActionCount < iActionNumber) {
      iRowCount = deleteRows;
      while (iRowCount < iRowNumber) {
        synchronized (lock) {
          deleteRow();
        }
        pause();
        iRowCount++;
      }
      iActionCount++;
    }
    // Rows below deleteRows in each pass are left in the table after the connection closes.
    cleanUpConnections();
    
  }
}
