package jdbc.hydra;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Runs one table-pass worker. It reads commodityinfo rows in a symbol range, writes the current
 * price to commodityhist, stores a randomly moved price back, and then repeats on a fixed
 * wall-clock schedule.
 */
public class JCommodityHistS extends ThreadParent
{
  /**
   * SQL Server reports error code 1205 when a statement is chosen as a deadlock victim. Every
   * retry loop below compares against this value and re-executes only on that code; any other code
   * is rethrown.
   */
  static final int DEADVICTIM = 1205;
  /**
   * This is the pass period in milliseconds. The next pass starts on the following multiple of
   * this value counted from the epoch, not this long after the previous pass.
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

    String commoditySym = "";
    String commodityUnits = "";
    float commodityPrice = 0;
    float commodityDelta = 0;
    long passStartTime = 0;
    long passEndTime = 0;
    Date contractDate = null;
    float newCommodityPrice = 0;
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

    // Absent range arguments become "", which is the marker the rest of the method tests for. At
    // least one bound must be non-empty; an empty value means that side of the range is open.
    if (startRange == null) { startRange = ""; }
    if (endRange == null) { endRange = ""; }

    // Verify the arguments that were passed in.  First we need to figure out the
    // environment under which we are running.

    if (!(threadPoolFlag))
    { // If we aren't running in a thread pool, then we must run in a JVM 
      // When not pooled, the connection needs all of these values. The range is rejected only when
      // both ends are missing, because one open end is allowed.
      if ((username.equals("")) || (dbname.equals("")) ||
          (hostname.equals("")) || (service.equals("")) ||
          (((startRange.equals("")) && (endRange.equals("")))))
      {
        String errorString = "JCommodityHistS - missing parameters:";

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
        String errorString = "JCommodityHistS - missing parameters:";

        if (dbname.equals("")) { errorString += " dbname"; }
        if (startRange.equals("")) { errorString += " startrange"; }
        if (endRange.equals("")) { errorString += " endrange"; }

        System.out.println(errorString);
        logMessage(errorString);

        return;
      }
    }

    // The bounds are compared as strings, which matches the SQL comparison on commoditysym when
    // the collation agrees. With startRange equal to endRange the range is accepted but selects no
    // rows, since the upper bound is exclusive.
    if ((!(startRange.equals(""))) && (!(endRange.equals("")))) {
      if (startRange.compareTo(endRange) > 0) {
        System.out.println("JCommodityHistS - startrange '" + startRange +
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
        // Auto-commit is off, so the history insert and the price update for one row commit
        // together at the con.commit() below.
        con.setAutoCommit(false);

        phase = "preparing statements";

        // Create the prepared statements that we need
        insertStmt = con.prepareStatement("insert into commodityhist values (?, ?, ?, ?, ?)");
        updateStmt = con.prepareStatement("update commodityinfo set commodityprice = ? where commoditysym = ?");

        // Only one of these three branches can match, because empty-on-both-sides was rejected
        // earlier. The bind code in the loop must follow the same three cases so the parameter
        // count matches the chosen statement.
        if (startRange.equals("")) {
          selectStmt = con.prepareStatement("select * from commodityinfo where "
                        + "commoditysym < ?");
        }
        if (endRange.equals("")) {
          selectStmt = con.prepareStatement("select * from commodityinfo where "
                        + "commoditysym >= ?");
        }

        if ((!(startRange.equals(""))) && (!(endRange.equals("")))) {
          selectStmt = con.prepareStatement("select * from commodityinfo where "
                        + "commoditysym >= ? and commoditysym < ?");
        }
      } 
      else // Connection via connection pooling
      { 
        // Pooled mode is accepted by the argument checks but stops here, so no work is done in
        // that mode.
        System.out.println("Unable to use connection pooling with MS SQL Server");
        logMessage("Unable to use connection pooling with MS SQL Server");
        return;
      }

      // Data manipulation loop
      while (true)
      {
        passStartTime = System.currentTimeMillis();

        phase = "binding selection parameters";

        // A half-open range binds its one given bound to parameter 1. Start is inclusive (>=) and
        // end is exclusive (<), so adjacent workers given "M" as end and start split the symbols
        // without overlap.
        if (startRange.equals("")) { selectStmt.setString(1, endRange); }
        if (endRange.equals("")) { selectStmt.setString(1, startRange); }
        if ((!(startRange.equals(""))) && (!(endRange.equals("")))) {
          selectStmt.setString(1, startRange);
          selectStmt.setString(2, endRange);
        }

        phase = "creating result set";
        opSucceeded = false;
        // A deadlock victim re-runs the same query with the same bound parameters until it
        // succeeds; nothing limits the number of tries.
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
            // On a deadlock while fetching, next() is simply called again on the same result set.
            if (errorCode == DEADVICTIM) {
              continue;
            } else {
              throw ex;
            }
          }

          // Record we just obtained is present in the result set is present

          commoditySym = rs.getString("commoditysym");
          commodityPrice = rs.getFloat("commodityprice");
          contractDate = rs.getDate("contractdate");
          commodityUnits = rs.getString("units");

          // Calculate the new prices for the item

          // Calculate the new displacement value.  We insist on having normally distributed
          // random variables in the range -.1 to +.1, so we have to make sure that nextGaussian
          // returns a value in that range

          commodityDelta = (float)randomGen.nextGaussian();
          
          // This rejection loop keeps drawing until the value lies in [-0.1, 0.1]. That bounds
          // each step without clipping values to the edges. About 8% of standard normal draws fall
          // inside this range, so several draws per row are typical.
          while ((commodityDelta < -0.1) || (commodityDelta > 0.1))
          { // If the delta isn't inside the range we want
            commodityDelta = (float)randomGen.nextGaussian();
          }

          // Scaling by 10 limits the move to ±1.0 price units. For example, 25.00 with a delta of
          // -0.07 becomes 24.30. The result is floored at 0 so a price never goes negative.
          newCommodityPrice = commodityPrice + (commodityDelta * 10);
          if (newCommodityPrice < 0) { newCommodityPrice = 0; }

          // Insert a history record for the item

          insertStmt.setString(1, commoditySym);

          // Every row in one pass gets the same timestamp, namely the pass start, so history rows
          // group by pass rather than by the time each row was written.
          historyTimestamp = new Timestamp(passStartTime);
          insertStmt.setTimestamp(2, historyTimestamp);

          insertStmt.setDate(3, contractDate);
          insertStmt.setString(4, commodityUnits);
          // The history row records the price as it was before this pass changed it; the new price
          // goes only into commodityinfo.
          insertStmt.setFloat(5, commodityPrice);

          phase = "inserting commodity history record";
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
          } // end - opSucceeded - insert only   

          // Exactly one row must be inserted, or the worker stops without committing. The pending
          // work for this row is then not committed here.
          if (recordsUpdated != 1)
          {
            System.out.println("Thread "+threadID+"Unable to insert commodity history record");
            logMessage("Unable to insert commodity history record");
            return;
          }
          
          // update the commodity information record
          updateStmt.setFloat(1, newCommodityPrice);
          updateStmt.setString(2, commoditySym);

          phase = "updating commodity information record";
          opSucceeded = false;
          boolean redoInsert = false;
          while (opSucceeded == false) {
            try {
              // A deadlock victim rollback also undoes the history insert, so it is redone first.
              if (redoInsert) {
                insertStmt.executeUpdate();
                redoInsert = false;
              }
              recordsUpdated = updateStmt.executeUpdate();
              opSucceeded = true;
            } catch (SQLException ex) {
              errorCode = ex.getErrorCode();
              if (errorCode != DEADVICTIM) {
                throw ex;
              }
              redoInsert = true;
            }
          } // end - opSucceeded

          // The update matches by symbol, so any row count other than 1 ends the worker. That
          // covers a symbol that has disappeared as well as duplicate symbols.
          if (recordsUpdated != 1)
          {
            System.out.println("Thread "+threadID+"Unable to update commodity information record");
            logMessage("Unable to update commodity information record");
            return;
          }

          // Commit the work that we just did
          
          con.commit();

          // Committing per row keeps the locks held by each transaction short, which limits
          // deadlocks with other workers on overlapping tables.
          pause();
        } // Processing loop for the result set

        // Close result set 
        rs.close();
        // This commit ends any transaction the select opened, so no read locks carry over into the
        // sleep.
        con.commit();

        // Calculate the time for this pass

        passEndTime = System.currentTimeMillis();
        logMessage("Completed commodity information pass ("+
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
        // Close errors are swallowed so the original failure that was already logged stays the
        // reported cause.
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
