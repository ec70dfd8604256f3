/*
 * Runs as a worker thread that repeatedly walks a key range of mutual fund rows on its own JDBC
 * connection, committing once per fund. For each fund it reads the per-share asset value through a
 * join query, appends a history row with the values read at the start of that step, and writes the
 * recomputed price back. A pass ends when the rows run out. The thread then waits at least 15
 * seconds from the pass start and until the next 15-minute clock boundary before starting over.
 * Deadlock-victim errors make the failing step retry; any other SQL error is logged, the
 * connection is closed and the thread ends.
 */
package jdbc.hydra;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import jdbc.jdriver.ThreadParent;

/**
 * Uses argList, threadPoolFlag, threadDebugFlag, threadID, logMessage and pause from its parent
 * class; run() is its only method and keeps all working state in locals.
 */
public class JFundHistS extends ThreadParent {

  /**
   * SQL error code that marks the current statement as a deadlock victim; every retry loop below
   * repeats its step only for this code and rethrows any other.
   */
  static final int	DEADVICTIM		= 1205;			/*  victim in a deadlock                         */
  /**
   * 900,000 ms; each pass end is rounded up to the next multiple of this counted from the epoch,
   * so passes begin on whole quarter hours.
   */
  static final int	TIMEINTERVAL		= (15 * 60 * 1000);	/*  15 minues between update passes              */

  /**
   * The pass loop has no exit of its own: run() ends only on a failed parameter check, a row count
   * other than one, an exception, or in pooled mode after one log message.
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
    ResultSet  		priceRs			= null;
    PreparedStatement	insertStmt		= null;
    PreparedStatement	updateStmt		= null;
    PreparedStatement	selectStmt		= null;
    PreparedStatement	fundAssetStmt		= null;

    AlarmClock          myAlarm                 = new AlarmClock();

    String		phase			= null;
    String		fundSym			= "";
    float		fundPrice		= 0;
    float		fundAssetValue		= 0;
    float		sharesOutstanding	= 0;
    float		fundDelta		= 0;
    boolean		fundOpen		= false;
    long		passStartTime		= 0;
    long		passEndTime		= 0;

    float		newFundPrice		= 0;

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

    // Absent range keys become empty strings so every later check can treat "not given" and "given
    // empty" alike with equals("").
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

      // Direct connections need login details plus at least one range bound; one bound alone is
      // accepted and gives an open-ended range. The message lists each empty item, so a missing
      // bound is named even when the other bound is set.
      if (   username.equals("")
          || dbname.equals("")
          || hostname.equals("")
          || service.equals("")
          || (startRange.equals("") && endRange.equals(""))) {

        String errorString = "JFundHistS - missing parameters:";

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

      // With threadPoolFlag set only dbname and at least one range bound are required.
      if (   dbname.equals("")
          || (startRange.equals("") && endRange.equals(""))) {

        String errorString = "JFundHistS - missing parameters:";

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

    // Bounds are compared as strings, so order is lexicographic: "B" to "M" passes and "M" to "B"
    // is rejected here. Equal bounds pass but select no rows, because the range is half-open.
    if (     startRange.equals("") == false
          && endRange.equals("")   == false) {

      if ( startRange.compareTo(endRange) > 0 ) {
        System.out.println("JFundHistS - startrange '" + startRange + "' is greater than endrange '" + endRange + "'");
        return;
      }
    }

    try {

      rt = Runtime.getRuntime();

      // Only direct connections do any work; in pooled mode control goes to the else branch below.
      if ( ! threadPoolFlag ) {

        String driver = "com.newatlanta.jturbo.driver.Driver";
        String URL    = "jdbc:JTurbo://" + hostname + ":" + service + "/" + dbname + "/sql70=true";

        // Loads the driver class by name so DriverManager can find it; a missing class lands in
        // the ClassNotFoundException handler.
        Class.forName(driver);

        /*
         *  Create the connection
         */
        phase = "creating connection";

        con = DriverManager.getConnection(URL, username, password);
        // Auto-commit is off so each fund's history insert and info update commit together at the
        // per-fund commit, and a deadlock retry can redo both.
        con.setAutoCommit(false);

        /*
         *  Prepare all of the statements
         */
        phase = "preparing statements";

        insertStmt = con.prepareStatement("insert into mutualfundhist values (?, ?, ?, ?, ?, ?)");

        updateStmt = con.prepareStatement("update mutualfundinfo set fundprice = ?, fundvalue = ? where fundsym = ?");

        // Returns total asset value divided by shares outstanding; the code below uses that
        // result directly as the new fund price.
        fundAssetStmt = con.prepareStatement("select f.totalassetval / m.sharesoutstanding from fundval f, mutualfundinfo m where m.fundsym = ? and f.fundsym = m.fundsym");

        // Exactly one select is prepared. Only endrange gives fundsym < end, only startrange gives
        // fundsym >= start, and both give the half-open range [start, end). Both empty was
        // rejected above, so selectStmt is never null here.
        if ( startRange.equals("") ) {
          selectStmt = con.prepareStatement("select * from mutualfundinfo where fundsym < ?");

        }

        if ( endRange.equals("") ) {
          selectStmt = con.prepareStatement("select * from mutualfundinfo where fundsym >= ?");

        }

        if (   startRange.equals("") == false
            && endRange.equals("")   == false) {

          selectStmt = con.prepareStatement("select * from mutualfundinfo where fundsym >= ? and fundsym < ?");

        }

        /*---------------------------------------------------------------------------------*/
        /*  Loop through all of the rows in the mutual fund information table              */
        /*---------------------------------------------------------------------------------*/

        while ( true ) {

          /*
           *  Select all of the fund information for each security
           */
          passStartTime = System.currentTimeMillis();

          // phase labels the current step for the SQLException handler, which logs the label last
          // set before a failure; row reads and the asset query leave it unchanged.
          phase = "binding selection parameters";

          // Rebinds the same bound values on every pass; the placeholders match the select chosen
          // when the statements were prepared.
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

          // Re-runs the query until it completes without a deadlock-victim error; any other error
          // goes to the outer handler and ends the thread.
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

              // After a deadlock on next(), the same result set is asked again; the query is not
              // re-executed.
              continue;

            }

            /*
             *  End the pass if no more rows
             */
            if ( moreRows == false ) {

              // Closing and committing ends the select's transaction before the thread sleeps.
              rs.close();
              con.commit();

              passEndTime = System.currentTimeMillis();

              logMessage("Completed fund information pass (" + (passEndTime - passStartTime) + " msec)");

              /*
               *  Print memory usage if debug is active. Sleep for
               *  ramp up time
               */
              myAlarm.sleepAbsolute(passStartTime + 15000);

              // Memory is reported after the 15-second minimum wait that is measured from the pass
              // start.
              if ( threadDebugFlag ) {

                // Used heap in bytes: total minus free.
                logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));

              }

              /*
               *  Map off on 15 minute intervals
               */
              passEndTime = (passEndTime / TIMEINTERVAL) * TIMEINTERVAL + TIMEINTERVAL;
              // Rounds the end time up to the next boundary and sleeps until then. For example,
              // 1,000,000 / 900,000 = 1, so the target is 900,000 + 900,000 = 1,800,000. An end
              // exactly on a boundary still waits a full interval. The end time used is the one
              // taken before the first sleep.
              myAlarm.sleepAbsolute(passEndTime);

              // Leaves the row loop; the outer loop then starts the next pass with a fresh query.
              break;

            }

            /*
             *  Get the fund information
             */
            fundSym = rs.getString("fundsym");
            fundPrice = rs.getFloat("fundprice");
            sharesOutstanding = rs.getFloat("sharesoutstanding");
            fundOpen = rs.getBoolean("fundopen");

            /*
             *  Get total value of all assets
             */
            fundAssetStmt.setString( 1, fundSym);

            // The query's single column becomes fundAssetValue, which is used below as the new
            // price and as the stored fund value.
            opSucceeded = false;

            while ( opSucceeded == false ) {

              try {

                priceRs = fundAssetStmt.executeQuery();

                priceRs.next();

                fundAssetValue = priceRs.getFloat(1);

                priceRs.close();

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

            /*
             *  Calculate the new fund price and force any potential
             *  negative price to zero
             */
            newFundPrice = fundAssetValue;

            // The clamp applies only to the price written back; the history row and the fundvalue
            // column keep the raw value. For example, -2.5 gives price 0 but value -2.5.
            if ( newFundPrice < 0 ) {
              newFundPrice = 0;
            }

            /*
             *  Build and execute the insert statement with the new
             *  history data
             */
            insertStmt.setString(1, fundSym);

            // Uses the pass start rather than the current time, so every fund updated in one pass
            // gets the same history timestamp.
            historyTimestamp = new Timestamp(passStartTime);
            insertStmt.setTimestamp(2, historyTimestamp);

            // Stores the price read at the start of this step, before the update below replaces
            // it. The insert has no column list, so the values must follow mutualfundhist's column
            // order.
            insertStmt.setFloat(3, fundPrice);
            insertStmt.setFloat(4, fundAssetValue);
            insertStmt.setFloat(5, sharesOutstanding);
            insertStmt.setBoolean(6, fundOpen);

            phase = "inserting fund history record";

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

            // A count other than one prints, logs and returns from run() at once, skipping this
            // fund's commit.
            if ( recordsUpdated != 1 ) {

              System.out.println("Thread " + threadID + "Unable to insert fund history record");
              logMessage("Unable to insert fund history record");

              return;
            }

            /*
             *  Build and execute the update statement with the new
             *  fund data
             */
            updateStmt.setFloat(1, newFundPrice);
            updateStmt.setFloat(2, fundAssetValue);
            updateStmt.setString(3, fundSym);

            phase = "updating fund information record";

            opSucceeded = false;
            // Reset so the first attempt runs only the update. Only after a deadlock-victim error
            // does the loop re-run the insert first, with its parameters still bound from above.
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


            // A count other than one means the update did not match exactly one mutualfundinfo row
            // for fundSym; the thread then ends without committing.
            if ( recordsUpdated != 1 ) {

              System.out.println("Thread " + threadID + "Unable to update fund information record");
              logMessage("Unable to update fund information record");

              return;
            }

            // One commit per fund makes the history row and the price change visible together;
            // pause() then runs between transactions.
            con.commit();

            /*
             *  Throttle the frequency of updates if called for
             */
            pause();


          }

        }

      } else {

        // Pooled mode only prints and logs this message, and run() ends.
        System.out.println("Unable to use connection pooling with MS SQL Server");
        logMessage("Unable to use connection pooling with MS SQL Server");

      }

    } catch (SQLException ex) {

      // Reports the phase label; a failure in the asset query or a row read shows the label left
      // by the last step that set one.
      System.out.println("Thread " + threadID + " failed " + phase);
      System.out.println("Message:  " + ex.getMessage());

      logMessage(phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());

      if ( threadDebugFlag ) {
        ex.printStackTrace();
      }

      // con is null if the failure came before the connection existed; a close error is ignored
      // because the thread is ending anyway.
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

      // Handles any other exception thrown inside the try, and closes the connection the same way
      // as the SQL handler.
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
