/*
 * Connects the same way as the empty-update test, then creates the table pub.coffees and inserts
 * one row with plain SQL. It then adds a second row through the insert row of an updatable,
 * scrollable result set and moves the cursor back before the first row. The statement field is
 * created in executeInsert and shared with createTable, insertOneRecord and the query, so it must
 * be assigned before those run. closeConnection closes both statement and connection and tolerates
 * either being null, so the generic error path can call it at any point.
 */
package jdbc.regressions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

//Inserts a row through an updatable ResultSet and then repositions the cursor
public class RsInsertRow
{
  /**
   * Exit codes: 1 for missing settings, 2 for connection failure, 3 for an SQLException in
   * executeInsert, and 4 for any other exception.
   */
  private static final int INVALID_ARGUMENT_EXCEPTION = 1;
  private static final int DATABASE_CONNECTION_EXCEPTION = 2;
  private static final int SQL_EXCEPTION = 3;
  private static final int UNKNOWN_EXCEPTION = 4;
  private String username = null;
  private String dbname = null;
  private String hostname = null;
  private String service = null;
  private String strSpyon = null;
  boolean spyon = false;

  private java.sql.Connection connection = null;
  /**
   * Assigned in executeInsert right after the connection opens. The same statement carries the
   * CREATE, the INSERT and the SELECT.
   */
  private Statement statement = null;

  //get the required parameters from the system properties
  private void getArguments()
  {
    // Each value is null when its property is absent.
    username = System.getProperty("username");
    dbname = System.getProperty("dbname");
    hostname = System.getProperty("hostname");
    service = System.getProperty("service");
    strSpyon = System.getProperty("spyon");
    // Only the exact value "true" turns logging on; without the property logging stays off.
    if("true".equals(strSpyon))
    {
      spyon = true;
    }
    else
    {
      spyon = false;
    }
  }

  private void validateArguments()
  {
    // username must be set, and dbname, hostname and service must not be empty strings.
    if(username == null ||
       dbname.equals("") || hostname.equals("") || service.equals(""))
    {
      // Lists each failing setting, e.g. " username service" when both fail.
      String errorString = "RsEmptyUpdateTeset - missing parameters:";
      if(username == null)
      {
        errorString += " username";
      }
      if(dbname.equals(""))
      {
        errorString += " dbname";
      }
      if(hostname.equals(""))
      {
        errorString += " hostname";
      }
      if(service.equals(""))
      {
        errorString += " service";
      }
      System.err.println(errorString);
      // Exit code 1 stops the run before any connection is attempted.
      System.exit(INVALID_ARGUMENT_EXCEPTION);
    }
  }

  public void getConnection()
  {
    String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    String URL = null;
    String task= "";

    // a numeric service is used as the port, otherwise as a service name
    try
    {
      // A numeric service becomes the port, for example "5000" gives host:5000. Otherwise the
      // catch uses port -1 plus serviceName.
      Integer.parseInt(service);
      URL = "jdbc:datadirect:openedge://" + hostname + ":" + service +";databaseName=" + dbname;

    }
    catch (NumberFormatException nfe)
    {
      URL = "jdbc:datadirect:openedge://" + hostname + ":-1;databaseName=" + dbname + ";serviceName="+service;
    }

    if(spyon)
    {
      // Adds driver logging to spy.log with thread names and timestamps.
      URL += ";SpyAttributes=(log=(file)spy.log;"
        + "logTName=yes;timestamp=yes)";
    }
    try
    {
      task = "Register Driver.";
      Class.forName(driver);
      // Always connects with an empty password.
      connection = DriverManager.getConnection(URL, username, "");
    }
    catch(SQLException sqle)
    {
      System.err.println("SQL Exception on creating connection");
      System.err.println("SQLState: " + sqle.getSQLState());
      System.err.println("Message:  " + sqle.getMessage());
      System.err.println("Error Code:   " + sqle.getErrorCode());
      System.err.println("URL: " + URL);
      System.err.println(sqle.toString());
      // A connection SQLException exits with 2, the same code as a missing driver class.
      System.exit(DATABASE_CONNECTION_EXCEPTION);
    }
    catch(ClassNotFoundException cnfe)
    {
      System.err.println("Unable to " + task);
      System.err.println("URL: " + URL);
      cnfe.printStackTrace();
      System.exit(DATABASE_CONNECTION_EXCEPTION);
    }
    catch(Exception e)
    {
      System.err.println("Found unknown exception while creating a connection");
      e.printStackTrace();
      System.exit(UNKNOWN_EXCEPTION);
    }
  }

  private void closeConnection()
  {
    try
    {
      // The generic catch in executeInsert also calls this method, possibly before statement or
      // connection was assigned, hence the null checks. The statement is closed before its
      // connection.
      if (statement != null) statement.close();
      if (connection != null) connection.close();
    }
    catch(SQLException sqle)
    {
      System.err.println("Could not clean up connections");
      System.err.println("SQLState: " + sqle.getSQLState());
      System.err.println("Message:  " + sqle.getMessage());
      System.err.println("Error Code:   " + sqle.getErrorCode());
    }
  }

  private void createTable()
  {
    // Three columns: a name of up to 10 characters, an integer supplier id and a decimal price.
    String createStatement = "CREATE TABLE pub.coffees (" +
                             "COF_NAME varchar(10), " +
                             "SUP_ID integer, " +
                             "PRICE decimal)";
    try
    {
      // A failure is printed and swallowed, so the run carries on with whatever pub.coffees
      // already exists.
      statement.executeUpdate(createStatement);

    }
    catch(SQLException sqle)
    {
      System.err.println("Could not create table");
      System.err.println("SQLState:   " + sqle.getSQLState());
      System.err.println("Message:    " + sqle.getMessage());
      System.err.println("Error Code: " + sqle.getErrorCode());
    }
  }

  private void insertOneRecord()
  {
    // 'Arabica' fits within varchar(10).
    String insertStatement = "INSERT INTO pub.coffees values " +
                             "(\'Arabica\', 1234, 9.99)";

    try
    {
      // Like createTable, this only reports a failure and lets the run continue.
      statement.executeUpdate(insertStatement);
    }
    catch(SQLException sqle)
    {
      System.err.println("Could not insert into table");
      System.err.println("SQLState: " + sqle.getSQLState());
      System.err.println("Message:  " + sqle.getMessage());
      System.err.println("Error Code:   " + sqle.getErrorCode());
    }
  }

  public void executeInsert()
  {
    try
    {
      getArguments();
      validateArguments();
      getConnection();

      // A scroll-insensitive, updatable result set is needed both for moveToInsertRow and for
      // beforeFirst later; on a forward-only result set, beforeFirst throws SQLException.
      statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

      createTable();

      insertOneRecord();

      // If insertOneRecord succeeded, this returns at least the 'Arabica' row.
      String selectSQL = "Select * from pub.coffees";
      ResultSet rs = statement.executeQuery(selectSQL);

      rs.moveToInsertRow();
      // Columns are addressed by name; "Kona" fits within varchar(10).
      rs.updateString("COF_NAME", "Kona");
      rs.updateInt("SUP_ID", 150);
      rs.updateInt("PRICE", 0);
      // The cursor stays on the insert row until the next positioning call.
      rs.insertRow();

      // Leaves the insert row and puts the cursor before the first row.
      rs.beforeFirst();


      // Closed before closeConnection closes the statement and connection that produced it.
      rs.close();
      closeConnection();
    }
    catch(SQLException sqle)
    {
      System.err.println("SQLState: " + sqle.getSQLState());
      System.err.println("Message:  " + sqle.getMessage());
      System.err.println("Error Code:   " + sqle.getErrorCode());
      sqle.printStackTrace();
      // An SQLException ends the run with exit code 3; any other exception ends it with exit code 4.
      System.exit(SQL_EXCEPTION);
    }
    catch(Exception e)
    {
      // closeConnection runs before exit here; its null checks cover failures that happen before
      // statement or connection is assigned.
      e.printStackTrace();
      closeConnection();
      System.exit(UNKNOWN_EXCEPTION);
    }
  }

  public static void main(String[] args)
  {
    // Takes no command-line arguments; configuration comes only from -D properties.
    new RsInsertRow().executeInsert();
  }
}
