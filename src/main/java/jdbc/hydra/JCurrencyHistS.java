package jdbc.hydra;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Runs the same pass worker as the commodity version, over currencyinfo. Each row's current dollar
 * value goes to currencyhist and a randomly moved value is written back, on a fixed wall-clock
 * schedule.
 */
public class JCurrencyHistS extends ThreadParent
{
  /**
   * SQL Server reports error code 1205 for a deadlock victim. Each retry loop repeats only on this
   * code and rethrows anything else.
   */
  static final int DEADVICTIM = 1205;
  /**
   * This is the pass period in milliseconds. Passes align to multiples of it counted from the
   * epoch.
   */
  static final int TIMEINTERVAL = 900000; // 15 minutes

  @Override
  public void run ()
  {
    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String startRange = null;
    String endRange = null;

    Runtime rt = Runtime.getRuntime();
    Connection con = null;
    ResultSet rs = null;

    PreparedStatement insertStmt = null;
    PreparedStatement updateStmt = null;
    PreparedStatement selectStmt = null;

    Random randomGen = new Random(System.currentTimeMillis());
    AlarmClock myAlarm = new AlarmClock();

    String phase = null;

    String currencySym = "";
    float currencyPrice = 0;
    float currencyDelta = 0;
    long passStartTime = 0;
    long passEndTime = 0;
    float newCurrencyPrice = 0;
    int recordsUpdated = 0;
    int errorCode = 0;
    boolean opSucceeded = false;
    boolean moreRows = false;
    Timestamp historyTimestamp = null;

    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");
    startRange = (String)argList.get("startrange");
    endRange = (String)argList.get("endrange");

    // A missing range argument becomes "", which marks that side of the range as open. Both sides
    // missing is rejected below.
    if (startRange == null) { startRange = ""; }
    if (endRange == null) { endRange = ""; }

    // Verify the arguments that were passed in.  First we need to figure out the
    // environment under which we are running.

    if (!(threadPoolFlag))
    { // If we aren't running in a thread pool, then we must run in a JVM 
      if ((username.equals("")) || (dbname.equals("")) ||
          (hostname.equals("")) || (service.equals("")) ||
          (((startRange.equals("")) && (endRange.equals("")))))
      {
        String errorString = "JCurrencyHistS - missing parameters:";

        if (username.equals("")) { errorString += " username"; }
        if (dbname.equals("")) { errorString += " dbname"; }
        if (hostname.equals("")) { errorString += " hostname"; }
        if (service.equals("")) { errorString += " service"; }
        if (startRange.equals("")) { errorString += " startrange"; }
        if (endRange.equals("")) { errorString += " endrange"; }

        System.out.println(errorString);
        logMessage(errorString);

        return;
      }
    }
    else
    { // We will get the username/password via the connection pool, so they are not needed
      if ((dbname.equals("")) ||
          (((startRange.equals("")) && (endRange.equals("")))))
      {
        String errorString = "JCurrencyHistS - missing parameters:";

        if (dbname.equals("")) { errorString += " dbname"; }
        if (startRange.equals("")) { errorString += " startrange"; }
        if (endRange.equals("")) { errorString += " endrange"; }

        System.out.println(errorString);
        logMessage(errorString);

        return;
      }
    }

    // Bounds are compared as Java strings. Equal bounds pass this check but select nothing,
    // because the end is exclusive.
    if ((!(startRange.equals(""))) && (!(endRange.equals("")))) {
      if (startRange.compareTo(endRange) > 0) {
        System.out.println("JCurrencyHistS - startrange '" + startRange +
               "' is less than endrange '" + endRange +"'");
        return;
      }

    }

    try
    {
      if (!(threadPoolFlag))
      { // If are not using the thread pool connection method, then set up driver, connection,
        // and prepared statements in a manner that is consistent with running in a JVM

        // Time to initialize the JDBC driver if needed
        String driver = "com.newatlanta.jturbo.driver.Driver";
        String URL = "jdbc:JTurbo://"+hostname+":"+service+"/"+dbname+"/sql70=true";

        Class.forName (driver);

        phase = "creating connection";

        // Create the connection
        con = DriverManager.getConnection(URL, username, password);
        // With auto-commit off, the history insert and the value update for one currency commit as
        // one unit.
        con.setAutoCommit(false);

        phase = "preparing statements";

        // Create the prepared statements that we need
        insertStmt = con.prepareStatement("insert into currencyhist values (?, ?, ?)");
        updateStmt = con.prepareStatement("update currencyinfo set currencyvaluedollars = ? "
                                                 + "where currencysym = ?");

        // Exactly one of these branches matches for any accepted arguments. The binding in the
        // loop must mirror these three cases.
        if (startRange.equals("")) {
          selectStmt = con.prepareStatement("select * from currencyinfo where "
                        + "currencysym < ?");
        }
        if (endRange.equals("")) {
          selectStmt = con.prepareStatement("select * from currencyinfo where "
                        + "currencysym >= ?");
        }

        if ((!(startRange.equals(""))) && (!(endRange.equals("")))) {
          selectStmt = con.prepareStatement("select * from currencyinfo where "
                        + "currencysym >= ? and currencysym < ?");
        }
      } 
      else // Connection via connection pooling
      { 
        // Pooled mode passes validation but ends here without doing work.
        System.out.println("Unable to use connection pooling with MS SQL Server");
        logMessage("Unable to use connection pooling with MS SQL Server");
        return;
      }

      // Data manipulation loop
      while (true)
      {
        passStartTime = System.currentTimeMillis();

        phase = "binding selection parameters";

        // The start bound is inclusive and the end bound exclusive, so workers given adjacent
        // ranges cover each symbol once.
        if (startRange.equals("")) { selectStmt.setString(1, endRange); }
        if (endRange.equals("")) { selectStmt.setString(1, startRange); }
        if ((!(startRange.equals(""))) && (!(endRange.equals("")))) {
          selectStmt.setString(1, startRange);
          selectStmt.setString(2, endRange);
        }

        phase = "creating result set";
        opSucceeded = false;
        // A deadlock victim re-executes the query with unchanged parameters, with no limit on
        // tries.
        while (opSucceeded == false) {
          try {
            rs = selectStmt.executeQuery();
            opSucceeded = true;

          } catch (SQLException ex) {
            errorCode = ex.getErrorCode();
            if (errorCode != DEADVICTIM) {
              throw ex;
            }
          }
        } // end - opSucceeded

        // Processing loop for the result set
        while (true)
        {
          try {
            if (!(rs.next())) { // No more rows in the result set
              break;
            }
          } catch (SQLException ex) {
            errorCode = ex.getErrorCode();
            // After a deadlock during fetching, the loop calls next() again on the same result
            // set.
            if (errorCode == DEADVICTIM) {
              continue;
            } else {
              throw ex;
            }
          }

          // Record we just obtained is present in the result set is present

          currencySym = rs.getString("currencysym");
          currencyPrice = rs.getFloat("currencyvaluedollars");

          // Calculate the new prices for the item

          // Calculate the new displacement value.  We insist on having normally distributed
          // random variables in the range -.1 to +.1, so we have to make sure that nextGaussian
          // returns a value in that range

          currencyDelta = (float)randomGen.nextGaussian();
          
          // Draws are redrawn until they fall in [-0.1, 0.1], giving a bounded step that still has
          // a normal shape inside the range.
          while ((currencyDelta < -0.1) || (currencyDelta > 0.1))
          { // If the delta isn't inside the range we want
            currencyDelta = (float)randomGen.nextGaussian();
          }

          // The change is at most ±1.0. For example, 1.20 with a delta of 0.05 gives 1.70. Values
          // below 0 are set to 0.
          newCurrencyPrice = currencyPrice + (currencyDelta * 10);
          if (newCurrencyPrice < 0) { newCurrencyPrice = 0; }

          // Insert a history record for the item

          insertStmt.setString(1, currencySym);

          // Using the pass start gives every history row from one pass the same timestamp.
          historyTimestamp = new Timestamp(passStartTime);
          insertStmt.setTimestamp(2, historyTimestamp);

          // The history row stores the value read before the update.
          insertStmt.setFloat(3, currencyPrice);

          phase = "inserting currency history record";
          opSucceeded = false;
          while (opSucceeded == false) {
            try {
              recordsUpdated = insertStmt.executeUpdate();
              opSucceeded = true;

            } catch (SQLException ex) {
              errorCode = ex.getErrorCode();
              if (errorCode != DEADVICTIM) {
                throw ex;
              }
            }
          } // end - opSucceeded

          // A row count other than 1 stops the worker. This row's work is then not committed here.
          if (recordsUpdated != 1)
          {
            System.out.println("Thread "+threadID+"Unable to insert currency history record");
            logMessage("Unable to insert currency history record");
            return;
          }

          // update the currency information record
          updateStmt.setFloat(1, newCurrencyPrice);
          updateStmt.setString(2, currencySym);

          phase = "updating currency information record";
          opSucceeded = false;
          errorCode = 0;
          while (opSucceeded == false) {
            try {
              // A deadlock rolls back the whole transaction, so the history row is written again.
              if (errorCode == DEADVICTIM) { insertStmt.executeUpdate(); }
              recordsUpdated = updateStmt.executeUpdate();
              opSucceeded = true;

            } catch (SQLException ex) {
              errorCode = ex.getErrorCode();
              if (errorCode != DEADVICTIM) {
                throw ex;
              }
            }
          } // end - opSucceeded

          // The update matches by currencysym, and any count but 1 ends the worker.
          if (recordsUpdated != 1)
          {
            System.out.println("Thread "+threadID+"Unable to update currency information record");
            logMessage("Unable to update currency information record");
            return;
          }

          // Commit the work that we just did
          
          con.commit();

          // Per-row commits keep each transaction's locks short across concurrent workers.
          pause();
        } // Processing loop for the result set

        // Close result set 
        rs.close();
        // This commit ends the transaction left open by the select before the worker sleeps.
        con.commit();

        // Calculate the time for this pass

        passEndTime = System.currentTimeMillis();
        logMessage("Completed currency information pass ("+
                   (passEndTime-passStartTime)+" msec)");

        // Here is where we do our timing behavior.  We sleep until 15 seconds after we started
        // this particular data manipulation pass (just so we do things close together if we are
        // running in a multithreaded environment)

        myAlarm.sleepAbsolute(passStartTime + 15000);

        // After the 15 second period, we report on memory usage.

        if (threadDebugFlag)
        {
          logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
        }

        // Now we need to sleep until the TIMEINTERVAL expires.

        passEndTime = ((passEndTime/TIMEINTERVAL)*TIMEINTERVAL)+TIMEINTERVAL;
        myAlarm.sleepAbsolute(passEndTime);
      } // while (true) data manipulation loop...
    } catch (SQLException ex) {
      System.out.println("Thread "+threadID+" failed "+phase);
      System.out.println("Message:  " + ex.getMessage());

      logMessage(phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());

      if (threadDebugFlag) { ex.printStackTrace(); }

      try
      {
        // Close failures are ignored so the logged SQL error remains the reported cause.
        if (con != null) { con.close(); }
      } catch (SQLException ez) {
          // Ignore it
      } 

      return;
    } catch (ClassNotFoundException fex)
    {
      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");

      if (threadDebugFlag) { fex.printStackTrace(); }

      return;
    } catch (Exception e) {
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");

      if (threadDebugFlag) { e.printStackTrace(); }

      try
      {
        if (con != null) { con.close(); }
      } catch (SQLException ez) {
          // Ignore it
      } 

      return;
    }
  }
}
