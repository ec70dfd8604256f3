/*
 * Runs as a worker thread that repeatedly walks a key range of metal rows on its own JDBC
 * connection and gives each metal a small random price move, committing once per metal. Each step
 * appends a history row with the symbol, unit, name and the price read before the move, then
 * writes the moved price back. When the rows run out, the thread waits at least 15 seconds from
 * the pass start and until the next 15-minute clock boundary, then starts another pass.
 * Deadlock-victim errors retry the failing step; any other SQL error is logged, the connection is
 * closed and the thread ends.
 */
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
 * Uses argList, threadPoolFlag, threadDebugFlag, threadID, logMessage and pause from its parent
 * class; all working state lives in locals of run().
 */
public class JMetalHistS extends ThreadParent {

  /**
   * SQL error code for a deadlock victim; it is the only code that makes a retry loop repeat its
   * step.
   */
  static final int	DEADVICTIM		= 1205;			/*  victim in a deadlock                         */
  /**
   * 900,000 ms; pass ends are rounded up to the next multiple of this counted from the epoch.
   */
  static final int	TIMEINTERVAL		= (15 * 60 * 1000);	/*  15 minues between update passes              */

  /**
   * The pass loop never exits by itself; run() ends only on a failed check, a row count other than
   * one, an exception, or in pooled mode after one log message.
   */
  @Override
  public void run() {

    String		username;
    String		password;
    String		hostname;
    String		service;
    String		dbname;
    String		startRange;
    String		endRange;

    Runtime		rt;
    Connection  	con			= null;
    ResultSet		rs			= null;
    PreparedStatement	insertStmt		= null;
    PreparedStatement	updateStmt		= null;
    PreparedStatement	selectStmt		= null;

    // Seeded with the start time in milliseconds; the same seed would replay the same sequence of
    // price moves.
    Random              randomGen               = new Random(System.currentTimeMillis());
    AlarmClock          myAlarm                 = new AlarmClock();

    String		phase			= null;
    String		metalSym		= "";
    float		metalPrice		= 0;
    String		metalUnit		= "";
    String		metalName		= "";
    float		metalDelta		= 0;
    long		passStartTime		= 0;
    long		passEndTime		= 0;

    float		newMetalPrice		= 0;

    int			recordsUpdated		= 0;
    int			errorCode		= 0;
    boolean		opSucceeded		= false;
    boolean		moreRows		= false;

    Timestamp		historyTimestamp	= null;

    /*
     *  Initialize all parameters
     */
    username	= (String) argList.get("$username");
    password	= (String) argList.get("$password");
    dbname	= (String) argList.get("$dbname");
    hostname	= (String) argList.get("$host");
    service	= (String) argList.get("$service");

    startRange	= (String) argList.get("startrange");
    endRange	= (String) argList.get("endrange");

    // Absent range keys become empty strings so every later check can use equals("").
    if ( startRange == null) {
      startRange = "";
    }

    if ( endRange == null) {
      endRange = "";
    }

    /*
     *  Verify all parameters are present
     */
    if ( ! threadPoolFlag ) {

      // Direct connections need login details and at least one range bound; the message names each
      // empty item, including a bound whose partner is set.
      if (   username.equals("")
          || dbname.equals("")
          || hostname.equals("")
          || service.equals("")
          || (startRange.equals("") && endRange.equals(""))) {

        String errorString = "JMetalHistS - missing parameters:";

        if ( username.equals("")) {
          errorString = errorString + " username";
        }

        if ( dbname.equals("")) {
          errorString = errorString + " dbname";
        }

        if ( hostname.equals("")) {
          errorString = errorString + " hostname";
        }

        if ( service.equals("")) {
          errorString = errorString + " service";
        }

        if ( startRange.equals("")) {
          errorString = errorString + " startrange";
        }

        if ( endRange.equals("")) {
          errorString = errorString + " endrange";
        }

        System.out.println(errorString);
        logMessage(errorString);

        return;

      }

    } else {

      // With threadPoolFlag set only dbname and at least one range bound are checked.
      if (   dbname.equals("")
          || (startRange.equals("") && endRange.equals(""))) {

        String errorString = "JMetalHistS - missing parameters:";

        if ( dbname.equals("")) {
          errorString = errorString + " dbname";
        }

        if ( startRange.equals("")) {
          errorString = errorString + " startrange";
        }

        if ( endRange.equals("")) {
          errorString = errorString + " endrange";
        }

        System.out.println(errorString);
        logMessage(errorString);

        return;

      }

    }

    // String comparison makes the order lexicographic. Reversed bounds are rejected; equal bounds
    // pass but match no rows, because the range is half-open.
    if (     startRange.equals("") == false
          && endRange.equals("")   == false) {

      if ( startRange.compareTo(endRange) > 0 ) {
        System.out.println("JMetalHistS - startrange '" + startRange + "' is greater than endrange '" + endRange + "'");
        return;
      }
    }

    try {

      rt = Runtime.getRuntime();

      // Only direct connections do any work; pooled mode just logs a message in the else branch.
      if ( ! threadPoolFlag ) {

        String driver = "com.newatlanta.jturbo.driver.Driver";
        String URL    = "jdbc:JTurbo://" + hostname + ":" + service + "/" + dbname + "/sql70=true";

        // Loads the driver class so DriverManager can use it; failure goes to the
        // ClassNotFoundException handler.
        Class.forName(driver);

        /*
         *  Create the connection
         */
        phase = "creating connection";

        con = DriverManager.getConnection(URL, username, password);
        // With auto-commit off, each metal's insert and update commit as one unit at the per-metal
        // commit.
        con.setAutoCommit(false);

        /*
         *  Prepare all of the statements
         */
        phase = "preparing statements";

        insertStmt = con.prepareStatement("insert into metalhist values (?, ?, ?, ?, ?)");

        updateStmt = con.prepareStatement("update metalinfo set metalprice = ? where metalsym = ?");

        // Exactly one select is prepared: endrange alone gives metalsym < end, startrange alone
        // gives metalsym >= start, and both give [start, end). Both empty was rejected above.
        if ( startRange.equals("") ) {
          selectStmt = con.prepareStatement("select * from metalinfo where metalsym < ?");

        }

        if ( endRange.equals("") ) {
          selectStmt = con.prepareStatement("select * from metalinfo where metalsym >= ?");

        }

        if (   startRange.equals("") == false
            && endRange.equals("")   == false) {

          selectStmt = con.prepareStatement("select * from metalinfo where metalsym >= ? and metalsym < ?");

        }

        /*---------------------------------------------------------------------------------*/
        /*  Loop through all of the rows in the metal information table                    */
        /*---------------------------------------------------------------------------------*/

        while ( true ) {

          /*
           *  Select all of the metal information for each metal
           */
          passStartTime = System.currentTimeMillis();

          // phase names the step for the SQLException handler; row reads and price generation do
          // not change it.
          phase = "binding selection parameters";

          if ( startRange.equals("") ) {
            selectStmt.setString(1, endRange);
          }

          if ( endRange.equals("") ) {
            selectStmt.setString(1, startRange);
          }

          if (   startRange.equals("") == false
              && endRange.equals("")   == false) {

            selectStmt.setString(1, startRange);
            selectStmt.setString(2, endRange);

          }

          /*
           *  Create the result set
           */
          phase = "creating result set";

          opSucceeded = false;

          // Re-runs the query until it completes without a deadlock-victim error; other errors end
          // the thread through the outer handler.
          while ( opSucceeded == false ) {

            try {

              rs = selectStmt.executeQuery();
              opSucceeded = true;

            } catch (SQLException ex) {

              /*
               *  Retry the operation after a deadlock
               */
              errorCode = ex.getErrorCode();

              if ( errorCode != DEADVICTIM ) {
                throw ex;
              }

            }

          }

          while ( true ) {

            /*
             *  Get the next row from the database
             */
            try {

              moreRows = rs.next();

            } catch (SQLException ex) {

              /*
               *  Compensate for a deadlock
               */
              errorCode = ex.getErrorCode();

              if ( errorCode != DEADVICTIM ) {
                throw ex;
              }

              // A deadlock on next() retries next() on the same result set without re-running the
              // query.
              continue;

            }


            /*
             *  End the pass if no more rows
             */
            if ( moreRows == false ) {

              // Ends the select's transaction before the thread sleeps.
              rs.close();
              con.commit();

              passEndTime = System.currentTimeMillis();

              logMessage("Completed metal information pass (" + (passEndTime - passStartTime) + " msec)");

              /*
               *  Print memory usage if debug is active. Sleep for
               *  ramp up time
               */
              myAlarm.sleepAbsolute(passStartTime + 15000);

              // Memory is reported after the minimum wait of 15 seconds from the pass start.
              if ( threadDebugFlag ) {

                logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));

              }

              /*
               *  Map off on 15 minute intervals
               */
              passEndTime = (passEndTime / TIMEINTERVAL) * TIMEINTERVAL + TIMEINTERVAL;
              // Rounds the end up to the next boundary, e.g. 2,000,000 / 900,000 = 2, so the
              // target is 1,800,000 + 900,000 = 2,700,000. An end exactly on a boundary waits a
              // full interval.
              myAlarm.sleepAbsolute(passEndTime);

              // Returns to the outer loop, which opens a fresh query for the next pass.
              break;

            }

            /*
             *  Get the metal information
             */
            metalSym = rs.getString("metalsym");
            metalPrice = rs.getFloat("metalprice");
            metalUnit = rs.getString("metalunit");
            metalName = rs.getString("metalname");

            /*
             *  Generate a new value for the metal and force any
             *  potential negative price to zero
             */
            for ( metalDelta = (float) randomGen.nextGaussian();
                  metalDelta < -0.1 || metalDelta > 0.1;
                  metalDelta = (float) randomGen.nextGaussian() );

            // The empty-bodied loop above redraws standard Gaussian values until one lies in
            // [-0.1, 0.1], about 8% of draws, so roughly 12 tries on average. Scaling by 10 bounds
            // the move to ±1.0; for example, 0.05 turns 20.0 into 20.5.
            newMetalPrice = metalPrice + (metalDelta * 10);

            // The clamp affects only the price written back; the history row keeps the price read
            // before the move.
            if ( newMetalPrice < 0 ) {
              newMetalPrice = 0;
            }

            /*
             *  Build and execute the insert statement with the new
             *  history data
             */
            insertStmt.setString(1, metalSym);

            // Every metal in one pass gets the pass start as its timestamp.
            historyTimestamp = new Timestamp(passStartTime);
            insertStmt.setTimestamp(2, historyTimestamp);

            insertStmt.setString(3, metalUnit);
            insertStmt.setString(4, metalName);
            // Stores the old price. The insert has no column list, so the values must follow
            // metalhist's column order.
            insertStmt.setFloat(5, metalPrice);

            phase = "inserting metal history record";

            opSucceeded = false;

            while ( opSucceeded == false ) {

              try {

                recordsUpdated = insertStmt.executeUpdate();
                opSucceeded = true;

              } catch (SQLException ex) {

                /*
                 *  Retry the operation after a deadlock
                 */
                errorCode = ex.getErrorCode();

                if ( errorCode != DEADVICTIM ) {
                  throw ex;
                }

              }

            }

            // A count other than one prints, logs and returns from run() without committing this
            // metal.
            if ( recordsUpdated != 1 ) {

              System.out.println("Thread " + threadID + "Unable to insert metal history record");
              logMessage("Unable to insert metal history record");

              return;
            }

            /*
             *  Build and execute the update statement with the new
             *  metal data
             */
            updateStmt.setFloat(1, newMetalPrice);
            updateStmt.setString(2, metalSym);

            phase = "updating metal information record";

            opSucceeded = false;
            // Reset so the first attempt runs only the update; the insert is re-run, with its
            // bound values, only after a deadlock-victim error.
            errorCode = 0;

            while ( opSucceeded == false ) {

              try {

                // A deadlock rolls back the whole transaction, so the history row is written again.
                if ( errorCode == DEADVICTIM ) {
                  insertStmt.executeUpdate();
                }

                recordsUpdated = updateStmt.executeUpdate();
                opSucceeded = true;

              } catch (SQLException ex) {

                /*
                 *  Retry the operation after a deadlock
                 */
                errorCode = ex.getErrorCode();

                if ( errorCode != DEADVICTIM ) {
                  throw ex;
                }

              }

            }


            // A count other than one means the update did not match exactly one metalinfo row for
            // metalSym; the thread then ends uncommitted.
            if ( recordsUpdated != 1 ) {

              System.out.println("Thread " + threadID + "Unable to update metal information record");
              logMessage("Unable to update metal information record");

              return;
            }

            // One commit per metal publishes the history row and the new price together; pause()
            // then runs between transactions.
            con.commit();

            /*
             *  Throttle the frequency of updates if called for
             */
            pause();


          }

        }

      } else {

        // Pooled mode prints and logs this message, and run() ends.
        System.out.println("Unable to use connection pooling with MS SQL Server");
        logMessage("Unable to use connection pooling with MS SQL Server");

      }

    } catch (SQLException ex) {

      // The logged phase is the last label set before the failure.
      System.out.println("Thread " + threadID + " failed " + phase);
      System.out.println("Message:  " + ex.getMessage());

      logMessage(phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());

      if ( threadDebugFlag ) {
        ex.printStackTrace();
      }

      // con is null if the connection was never made; a close error is ignored because the thread
      // is ending.
      if ( con != null ) {
        try {
          con.close();
        } catch (SQLException ez) {
          //  We tried;
        }

      }

    } catch (ClassNotFoundException fex) {

      // Raised by Class.forName when the driver class cannot be loaded.
      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");

      if ( threadDebugFlag ) {
        fex.printStackTrace();
      }

    } catch ( Exception e ) {

      // Handles any other exception from inside the try and closes the connection the same way.
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");

      if ( threadDebugFlag ) {
        e.printStackTrace();
      }

      if ( con != null ) {
        try {
          con.close();
        } catch (SQLException ez) {
          //  We tried;
        }

      }

    }

  }

}
