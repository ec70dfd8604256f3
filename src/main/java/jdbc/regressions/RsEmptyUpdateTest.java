/*
 * Reads connection settings and a table name from system properties and exits with code 1 if any
 * are missing. It then opens a JDBC connection into the shared connection field, selects every row
 * of that table through a scrollable, updatable result set, and inserts a new row through the
 * result set's insert row. getArguments, validateArguments and getConnection must run in that
 * order, because each relies on the fields the one before it filled. Every failure prints
 * diagnostics and ends the process with its own exit code.
 */
package jdbc.regressions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

//Verify that no exception is thrown when
//there is an ResultSet Update call on an empty ResultSet
public class RsEmptyUpdateTest
{
  /**
   * Exit codes: 1 for missing settings, 2 for a failed driver load or connection, 3 for an
   * SQLException during the test, and 4 for any other exception.
   */
  private static final int INVALID_ARGUMENT_EXCEPTION = 1;
  private static final int DATABASE_CONNECTION_EXCEPTION = 2;
  private static final int SQL_EXCEPTION = 3;
  private static final int UNKNOWN_EXCEPTION = 4;
  private String username = null;
  private String dbname = null;
  private String hostname = null;
  private String service = null;
  private String tablename = null;
  private String strSpyon = null;
  boolean spyon = false;

  /**
   * Null until getConnection succeeds. Every failure in getConnection exits the process, so later
   * code can use this field without a null check.
   */
  private java.sql.Connection connection = null;

  //get the required parameters from the system properties
  private void getArguments()
  {
    // System.getProperty returns null for a property that was not passed, for example when
    // -Dusername=... is left off the command line.
    username = System.getProperty("username");
    dbname = System.getProperty("dbname");
    hostname = System.getProperty("hostname");
    service = System.getProperty("service");
    tablename = System.getProperty("tablename");
    strSpyon = System.getProperty("spyon");
    // Only the exact value "true" turns logging on; any other value, or none, leaves it off.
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
    // username and tablename are checked for absence, while dbname, hostname and service are
    // checked for absence or an empty value.
    if(username == null || (tablename == null) ||
       dbname == null || dbname.equals("") || hostname == null || hostname.equals("") ||
       service == null || service.equals(""))
    {
      // Names every missing setting, not just the first. For example, if hostname is "" and
      // service is absent, the message ends in " hostname service".
      String errorString = "RsEmptyUpdateTeset - missing parameters:";
      if(username == null)
      {
        errorString += " username";
      }
      if(tablename == null)
      {
        errorString += " tablename";
      }
      if(dbname == null || dbname.equals(""))
      {
        errorString += " dbname";
      }
      if(hostname == null || hostname.equals(""))
      {
        errorString += " hostname";
      }
      if(service == null || service.equals(""))
      {
        errorString += " service";
      }
      System.err.println(errorString);
      // Exiting here means getConnection never builds a URL from incomplete settings.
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
      // The parsed value is thrown away; only whether parsing succeeds matters. With service
      // "5000" the URL uses port 5000. With a non-numeric name, the catch uses port -1 and passes
      // the name as serviceName.
      Integer.parseInt(service);
      URL = "jdbc:datadirect:openedge://" + hostname + ":" + service +";databaseName=" + dbname;

    }
    catch (NumberFormatException nfe)
    {
      URL = "jdbc:datadirect:openedge://" + hostname + ":-1;databaseName=" + dbname + ";serviceName="+service;
    }

    if(spyon)
    {
      // Appended after databaseName, so the driver also writes a log to spy.log with thread names
      // and timestamps.
      URL += ";SpyAttributes=(log=(file)spy.log;"
        + "logTName=yes;timestamp=yes)";
    }
    try
    {
      // Used only in the ClassNotFoundException message below.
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
      // Only called after getConnection has returned, so connection is set here.
      connection.close();
    }
    catch(SQLException sqle)
    {
      // A failed close is only reported; the process still ends with exit code 0.
      System.err.println("Could not clean up connections");
      System.err.println("SQLState: " + sqle.getSQLState());
      System.err.println("Message:  " + sqle.getMessage());
      System.err.println("Error Code:   " + sqle.getErrorCode());
    }
  }

  public void executeEmptyUpdate()
  {
    try
    {
      getArguments();
      validateArguments();
      getConnection();

      // An updatable result set is required, because moveToInsertRow throws SQLException on a
      // CONCUR_READ_ONLY result set.
      Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      // The table name is inserted directly into the SQL text.
      String selectSQL = "Select * from " + tablename;
      ResultSet rs = stmt.executeQuery(selectSQL);

      // The insert row is a separate staging buffer, not one of the fetched rows, so this step
      // works even when the SELECT returned nothing.
      rs.moveToInsertRow();
      // Sets column 1 to 3; all other columns are left unset on the staged row.
      rs.updateInt(1,3);

      // Writes the staged row to the table.
      rs.insertRow();

      rs.close();
      closeConnection();
    }
    catch(SQLException sqle)
    {
      // Exit code 3.
      System.err.println("SQLState: " + sqle.getSQLState());
      System.err.println("Message:  " + sqle.getMessage());
      System.err.println("Error Code:   " + sqle.getErrorCode());
      sqle.printStackTrace();
      System.exit(SQL_EXCEPTION);
    }
    catch(Exception e)
    {
      // Any other exception is printed, and the process ends with exit code 4.
      e.printStackTrace();
      System.exit(UNKNOWN_EXCEPTION);
    }
  }

  public static void main(String[] args)
  {
    // Takes no command-line arguments; all input comes from -D system properties.
    new RsEmptyUpdateTest().executeEmptyUpdate();
  }
}
