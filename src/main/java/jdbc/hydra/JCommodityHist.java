/*
 * Runs one worker of a commodity price workload against a SQL database. It reads its settings from
 * argList and opens a read/write connection, plus a separate read connection when one is
 * configured. It then lists the commodity symbols in its key range pass after pass, and for each
 * symbol it records the current price in commodityhist, moves the price by a random step and
 * rewrites five trend flags in commoditybuyorsell. run drives all of this and calls buyOrSell once
 * per symbol, inside that symbol's open transaction, to turn the newest history prices into the
 * flags. Threads of one run coordinate through syncPoint, loginSyncPoint, the shared histCount and
 * arriveCount counters and their lock objects, and every exit after the sync join leaves both
 * points and decrements histCount.
 */
package jdbc.hydra;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * From JHistParent it uses argList, threadID, threadDebugFlag, threadPoolFlag, logMessage, the two
 * sync points and the shared counters with their lock objects.
 */
public class JCommodityHist extends JHistParent {
  /**
   * Helper used by both methods for every query, cursor step, column read and update; one is
   * created per instance.
   */
  private Common myCommon = new Common();

  /**
   * Turns the prices that pst returns for assetSymbol into five flags by comparing each row's
   * price with the row before it. At row counts 10, 20, 30, 40 and 50 it sets one flag from
   * position = (rises - falls) / rowsRead, tested against -0.8, -0.4, 0, 0.4 and 0.8. With the
   * statement run passes in, rows come newest first, so a counted rise is a row whose older price
   * is above the newer one.
   */
  public boolean[] buyOrSell(PreparedStatement pst, String assetSymbol) throws SQLException, HydraLockException {
    // Only the first 50 rows are compared; once this reaches zero it keeps dropping as later rows
    // are stepped over.
    int recordsToRead = 50;
    // The 50 is overwritten by getRowCount before use; afterwards this counts the rows still
    // unread.
    int recordCount = 50;
    int recordsRead = 0;
    int positiveDeltas = 0;
    int negativeDeltas = 0;
    int numRecordsRead = 0;
    int arrayIndex = 0;
    BigDecimal lastValue = new BigDecimal(0);
    BigDecimal currentValue = new BigDecimal(0);
    double position = 0;
    ResultSet histRs = null;
    // Index k holds the result for the window of 10*(k+1) rows; all stay false when the result set
    // is empty.
    boolean[] shouldTrade = { false, false, false, false, false };
    long startTime = System.currentTimeMillis();
    long endTime = 0;
    long deltaTime = 0;

    // At most the first 10 characters of the symbol are logged, and only when debug logging is on.
    if (threadDebugFlag) logMessage("Getting trend information for security " + assetSymbol.substring(0, Math.min(10, assetSymbol.length())));

    // Parameters are cleared again after the rows are read, so the same statement can be rebound
    // for the next symbol.
    pst.setString(1, assetSymbol);

    histRs = myCommon.tryExecuteQuery(pst);

    // Both loops stop on recordCount, so the cursor is stepped exactly as many times as
    // getRowCount reports.
    recordCount = myCommon.getRowCount(histRs);

    // Each outer pass reads one row as the new baseline. After the first pass, the inner loop has
    // either used up every row or reached 50 rows; in the second case each later outer pass only
    // reads and counts one more row, adds no delta, and recordsRead rises past 50.
    while (recordCount > 0) {
      histRs = myCommon.tryRsNext(histRs);

      lastValue = myCommon.getBigDecimal(histRs, 1);

      recordCount--;
      recordsToRead--;
      recordsRead++;

      // Stops after 50 rows in total or at the last row, whichever comes first.
      while (recordsToRead > 0 && recordCount > 0) {
        histRs = myCommon.tryRsNext(histRs);

        currentValue = myCommon.getBigDecimal(histRs, 1);

        recordCount--;
        recordsToRead--;
        recordsRead++;

        // BigDecimal.compareTo returns -1, 0 or 1. Equal prices count as neither, yet they still
        // add to recordsRead, so flat stretches pull position toward zero.
        if (currentValue.compareTo(lastValue) == 1) positiveDeltas++;
        if (currentValue.compareTo(lastValue) == -1) negativeDeltas++;

        lastValue = currentValue;

        // Checkpoints use the running totals, so each window includes the smaller ones.
        // recordsRead counts the first row too, so a 10-row window holds 9 comparisons but is
        // divided by 10.
        if (recordsRead == 10 || recordsRead == 20 || recordsRead == 30 || recordsRead == 40 || recordsRead == 50) {
          arrayIndex = recordsRead / 10;

          // Example at 20 rows: 12 rises and 5 falls give 0.6 - 0.25 = 0.35, which passes the -0.4
          // test for shouldTrade[1]. Because there is one fewer comparison than rows, position
          // stays strictly between -1 and 1.
          position = ((double) positiveDeltas / recordsRead) - ((double) negativeDeltas / recordsRead);

          switch (arrayIndex) {
            case 1:
              shouldTrade[0] = (position > -0.8);
              break;

            case 2:
              shouldTrade[1] = (position > -0.4);
              break;

            case 3:
              shouldTrade[2] = (position > 0);
              break;

            case 4:
              shouldTrade[3] = (position > 0.4);
              break;

            case 5:
              shouldTrade[4] = (position > 0.8);
              break;
          }
        }
      }
    }

    // Closed here because pst is reused for every symbol.
    histRs.close();
    pst.clearParameters();

    lastValue = null;
    currentValue = null;
    histRs = null;

    // Handle shorter recordsets
    if (recordsRead > 0 && recordsRead < 50) {
      // Sets the flags whose checkpoint was never reached from the overall position. Example: 25
      // rows set [0] and [1] at their checkpoints and [2], [3], [4] here. One row gives position
      // 0, so only the -0.8 and -0.4 flags become true. Zero rows, or 50 and more, skip this.
      position = ((double) positiveDeltas / recordsRead) - ((double) negativeDeltas / recordsRead);

      if (recordsRead < 10) shouldTrade[0] = (position > -0.8);
      if (recordsRead < 20) shouldTrade[1] = (position > -0.4);
      if (recordsRead < 30) shouldTrade[2] = (position > 0);
      if (recordsRead < 40) shouldTrade[3] = (position > 0.4);
      if (recordsRead < 50) shouldTrade[4] = (position > 0.8);
    }

    // Timing is measured only for the debug log.
    if (threadDebugFlag) {
      endTime = System.currentTimeMillis();
      deltaTime = endTime - startTime;
      logMessage("buyOrSell - elapsed time: " + deltaTime);
    }

    // The caller binds these five flags, in order, to the five buy/sell columns.
    return shouldTrade;
  }

  /**
   * Parses settings, connects, prepares statements and may wait for a start time. It then loops
   * over passes until numpasses or runtime is reached or an exception ends the thread. Each symbol
   * is handled in its own transaction on rwConn, and a failure for one symbol rolls that symbol
   * back and moves on to the next.
   */
  @Override
  public void run() {
    String username = null;
    String password = null;
    String old_username = null;
    String old_password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String repldbname = null;
    String replhostname = null;
    String replservice = null;
    String realuser = null;
    String realpass = null;
    String startRange = null;
    String endRange = null;
    String intervalText = null;
    String numPassesText = null;
    String randSeedText = null;
    String runtimeText = null;
    String gcThresholdText = null;
    String noSyncText = null;
    String startTimeText = null;
    String nativeRandomText = null;
    String savestartTimeText = null;
    String tilText = null;
    String noROQueryText = null;
    String oldDriverText = null;
    String jdbcSpyText = null;
    Connection rwConn = null, roConn = null;
    Statement commitUndoSt = null;
    ResultSet commitUndoRs = null;
    ResultSet rs = null;
    Runtime rt = Runtime.getRuntime();
    PreparedStatement insertStmt = null, updateStmt = null, selectStmt = null, locateStmt = null, updateBuySellPst = null, insertBuySellPst = null,
      equityHistPst = null;
    HydraRand randomGen = null;
    AlarmClock myAlarm = new AlarmClock();
    Calendar cal = null;
    String phase = null, commoditySym = null, commodityUnits = null, parmTranslated = null, driver = null, spyDriver = null, URL = null, replURL = null;
    BigDecimal commodityPrice = null, commodityDelta = null, newCommodityPrice = null;
    long threadStartTime = 0;
    long passStartTime = 0;
    long passEndTime = 0;
    // Long.MAX_VALUE means no time limit unless runtime is given; a runtime of 0 also means no
    // limit, because the exit test requires runtime > 0.
    long runtime = Long.MAX_VALUE;
    long pauseInterval = 0;
    long sleepTime = 0;
    Date contractDate = null;
    int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    int startHour = 0;
    int startMinute = 0;
    int startSecond = 0;
    int startTime = 0;
    int currentTime = 0;
    int i = 0;
    int randSeed = 0;
    int equityCount = 0;
    int recordsUpdated = 0;
    // 0 means passes continue until runtime or an exception ends the thread.
    int numPasses = 0;
    int passCount = 0;
    // Compared with totalMemory minus freeMemory in bytes; 0 turns collection requests off.
    int gcThreshold = 0;
    Timestamp historyTimestamp = null;
    // Holds the symbol strings of the current pass and is emptied at the start of each pass.
    Vector symbolVector = new Vector();
    boolean usingReplTargetForReads = false;
    boolean useNativeRandomNumberGen = false;
    boolean useOldDriver = false;
    boolean jdbcSpyOn = false;
    boolean threadsAreSynchronized = true;
    boolean runningROQueries = true;
    boolean userPwdSetupDone = false;
    boolean[] buySellInfo = { false, false, false, false, false };

    // Absent keys give null, and those settings get the defaults or checks below.
    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service = (String) argList.get("$service");
    repldbname = (String) argList.get("repldbname");
    replhostname = (String) argList.get("replhostname");
    replservice = (String) argList.get("replservice");
    realuser = (String) argList.get("realuser");
    realpass = (String) argList.get("realpass");
    startRange = (String) argList.get("startrange");
    endRange = (String) argList.get("endrange");
    intervalText = (String) argList.get("interval");
    numPassesText = (String) argList.get("numpasses");
    randSeedText = (String) argList.get("randseed");
    runtimeText = (String) argList.get("runtime");
    gcThresholdText = (String) argList.get("gcthreshold");
    noSyncText = (String) argList.get("nosync");
    startTimeText = (String) argList.get("starttime");
    tilText = (String) argList.get("til");
    nativeRandomText = (String) argList.get("usenativerand");
    noROQueryText = (String) argList.get("noroquery");
    oldDriverText = (String) argList.get("olddriver");
    jdbcSpyText = (String) argList.get("jdbcspy");

    // replhostname is never null after this, so the test below reduces to repldbname or
    // replservice being set.
    if (replhostname == null) replhostname = new String("localhost");

    // A replication target turns read-only queries on even when noroquery is given, and reads then
    // go to that target.
    if ((repldbname != null && replhostname != null) || (replservice != null)) {
      usingReplTargetForReads = true;
      runningROQueries = true;
    }

    // A non-empty realuser replaces the login credentials; the old username is kept only for the
    // log line, and both passwords are masked there.
    if (realuser != null && !(realuser.equals("")) && !userPwdSetupDone) {
      old_username = new String(username);
      old_password = new String(password);

      username = new String(realuser);
      password = new String(realpass);

      userPwdSetupDone = true;

      logMessage("%%% username/password: " + username + "/********");
      logMessage("%%% old username/password: " + old_username + "/********");
    }

    if (nativeRandomText != null) useNativeRandomNumberGen = true;

    if (jdbcSpyText != null) jdbcSpyOn = true;

    // Without til the default is read committed; til is mapped to an isolation level after
    // validation.
    if (tilText == null) {
      tilText = "rc";
      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    }

    // noroquery only takes effect without a replication target. Without read-only queries the
    // read/write connection also serves the reads.
    if (noROQueryText != null && !usingReplTargetForReads) runningROQueries = false;

    if (oldDriverText != null) useOldDriver = true;

    // Without nosync, the thread joins and meets the shared sync points.
    if (noSyncText != null) threadsAreSynchronized = false;

    // Defaults for startrange and endrange
    if (startRange == null) startRange = "";
    if (endRange == null) endRange = "";

    try {
      // parmTranslated names the setting being parsed, so the error message below can name it.
      parmTranslated = "interval";

      // interval is given in seconds. The multiplication by 1000 is done in int, so values above
      // 2147483 seconds overflow before widening to long.
      if (intervalText != null) pauseInterval = (Integer.parseInt(intervalText) * 1000);

      parmTranslated = "numpasses";

      if (numPassesText != null) numPasses = Integer.parseInt(numPassesText);

      parmTranslated = "randseed";

      if (randSeedText != null) randSeed = Integer.parseInt(randSeedText);

      parmTranslated = "runtime";

      // runtime is also seconds turned into milliseconds in int arithmetic.
      if (runtimeText != null) runtime = (Integer.parseInt(runtimeText) * 1000);

      parmTranslated = "gcthreshold";

      if (gcThresholdText != null) gcThreshold = Integer.parseInt(gcThresholdText);
    }
    catch (NumberFormatException e) {
      System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");

      logMessage("Unable to translate " + parmTranslated + " value");

      // This return happens before any sync point is joined or any connection is opened.
      return;
    }

    // Argument validation
    if (!threadPoolFlag) {
      // Direct mode needs every connection field, while pooled mode needs only dbname, the one
      // value getPooledConnection takes. In both modes at least one end of the range must be set.
      if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") || (startRange.equals("") && endRange.equals(""))) {
        String errorString = "JCommodityHist - missing parameters:";

        // Every empty field is named, so an empty startrange or endrange is listed as well when
        // another field caused the report.
        if (username.equals("")) errorString += " username";

        if (dbname.equals("")) errorString += " dbname";

        if (hostname.equals("")) errorString += " hostname";

        if (service.equals("")) errorString += " service";

        if (startRange.equals("")) errorString += " startrange";

        if (endRange.equals("")) errorString += " endrange";

        System.out.println(errorString);

        logMessage(errorString);

        return;
      }
    }
    else {
      if (dbname.equals("") || (startRange.equals("") && endRange.equals(""))) {
        String errorString = "JCommodityHist - missing parameters:";

        if (dbname.equals("")) errorString += " dbname";

        if (startRange.equals("")) errorString += " startrange";

        if (endRange.equals("")) errorString += " endrange";

        System.out.println(errorString);

        logMessage(errorString);

        return;
      }
    }

    // The ends compare as strings, lexicographically: startrange 'M' with endrange 'C' is
    // rejected, while 'A' to 'M' is accepted.
    if (!(startRange.equals("")) && !(endRange.equals("")) && startRange.compareTo(endRange) > 0) {
      System.out.println("JCommodityHist - startrange '" + startRange + "' is greater than endrange '" + endRange + "'");

      return;
    }

    // Case-insensitive: 's' gives serializable, 'rr' gives repeatable read and any other text
    // gives read committed. The result is reapplied to rwConn before each pass and after skipped
    // symbols.
    if (tilText.equalsIgnoreCase("s")) isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    if (tilText.equalsIgnoreCase("rr")) isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    if (!tilText.equalsIgnoreCase("s") && !tilText.equalsIgnoreCase("rr")) isolationLevel = Connection.TRANSACTION_READ_COMMITTED;

    // Synchronize threads here before doing any real work
    if (threadsAreSynchronized) syncPoint.join();

    if (threadsAreSynchronized) loginSyncPoint.join();

    // Create the random number generator object
    randomGen = new HydraRand(randSeed);

    // Set native random number generator flag in the random number generator object
    randomGen.setNativeRandomNumberGenerator(useNativeRandomNumberGen);

    // Perform start time processing
    if (startTimeText != null) {
      // The original text is kept for the log, because startTimeText is used up piece by piece
      // below.
      savestartTimeText = new String(startTimeText);

      try {
        // Parses H, H:M or H:M:S. Example: '14:30' gives 14 hours, 30 minutes and 0 seconds, so
        // startTime = 14*3600 + 30*60 = 52200 seconds after midnight.
        i = startTimeText.indexOf(":");

        // Each step takes the text before the next colon, or the whole rest when no colon is left;
        // an empty rest leaves that field at 0.
        if (i > 0 || !(startTimeText.equals(""))) {
          if (i > -1) {
            startHour = Integer.parseInt(startTimeText.substring(0, i));
            startTimeText = startTimeText.substring(i + 1, startTimeText.length());
          }
          else {
            startHour = Integer.parseInt(startTimeText);
            startTimeText = "";
          }
        }

        i = startTimeText.indexOf(":");

        if (i > 0 || !(startTimeText.equals(""))) {
          if (i > -1) {
            startMinute = Integer.parseInt(startTimeText.substring(0, i));
            startTimeText = startTimeText.substring(i + 1, startTimeText.length());
          }
          else {
            startMinute = Integer.parseInt(startTimeText);
            startTimeText = "";
          }
        }

        i = startTimeText.indexOf(":");

        if (i > 0 || !(startTimeText.equals(""))) {
          if (i > -1) {
            startSecond = Integer.parseInt(startTimeText.substring(0, i));
            startTimeText = startTimeText.substring(i + 1, startTimeText.length());
          }
          else {
            startSecond = Integer.parseInt(startTimeText);
            startTimeText = "";
          }
        }

        // If any piece fails to parse, the exception skips this line, startTime stays 0 and no
        // start-time wait happens.
        startTime = (startHour * 3600) + (startMinute * 60) + startSecond;
      }
      catch (NumberFormatException nfe) {
      }
    }

    try {
      // Obtain a connection
      if (!threadPoolFlag) {
        // olddriver selects the other driver and its colon-separated URL form.
        if (!useOldDriver) {
          driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

          Class.forName(driver);

          try {
            // Service is supplied as an integer value (port number)
            Integer.parseInt(service);

            URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;

            if (usingReplTargetForReads) {
              try {
                Integer.parseInt(replservice);

                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
              }
              catch (NumberFormatException nfe) {
                replURL =
                  "jdbc:datadirect:openedge://" + replhostname + ":-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
              }
            }

          }
          catch (NumberFormatException nfe) {
            // Service is supplied as a name
            URL = "jdbc:datadirect:openedge://" + hostname + ":-1" + ";databaseName=" + dbname + ";serviceName=" + service;

            if (usingReplTargetForReads) {
              try {
                Integer.parseInt(replservice);

                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
              }
              catch (NumberFormatException nfe2) {
                replURL =
                  "jdbc:datadirect:openedge://" + replhostname + ":-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
              }
            }
          }

          // jdbcspy adds driver logging, to spy.log for the main URL and to replspy.log for the
          // replication URL.
          if (jdbcSpyOn) {
            URL += ";SpyAttributes=(log=(file)spy.log" + ";logTName=yes;timestamp=yes)";

            if (usingReplTargetForReads) replURL += ";SpyAttributes=(log=(file)replspy.log" + ";logTName=yes;timestamp=yes)";
          }

          phase = "creating connections";

          // The read connection auto-commits, so its reads are not part of the write transaction
          // on rwConn. Without a replication target, it is a second connection to the same
          // database.
          if (runningROQueries) {
            if (!usingReplTargetForReads) {
              roConn = DriverManager.getConnection(URL, username, password);

              roConn.setAutoCommit(true);
            }
            else {
              roConn = DriverManager.getConnection(replURL, username, password);

              roConn.setAutoCommit(true);
            }
          }

          // All writes go through rwConn with manual commit, so a symbol's history insert, price
          // update and flags row commit or roll back together.
          rwConn = DriverManager.getConnection(URL, username, password);

          rwConn.setAutoCommit(false);

          if (tilText.equalsIgnoreCase("s")) rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          if (tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          if (!tilText.equalsIgnoreCase("s") && !tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }
        else {
          driver = "com.progress.sql.jdbc.JdbcProgressDriver";

          spyDriver = "com.merant.jdbcspy.SpyDriver";

          // Progress JDBC driver
          Class.forName(driver);

          // The logging driver class is loaded only when jdbcspy is set; it wraps the URL below.
          if (jdbcSpyOn) Class.forName(spyDriver);

          URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;

          if (usingReplTargetForReads) replURL = "jdbc:jdbcprogress:T:" + replhostname + ":" + replservice + ":" + repldbname;

          if (jdbcSpyOn) {
            URL = "jdbc:spy:{" + URL + "}log=(file)spy.log";

            if (usingReplTargetForReads) replURL = "jdbc:spy:{" + replURL + "}log=(file)replspy.log";
          }

          phase = "creating connection";

          if (runningROQueries) {
            if (!usingReplTargetForReads) {
              roConn = DriverManager.getConnection(URL, username, password);

              roConn.setAutoCommit(true);
            }
            else {
              roConn = DriverManager.getConnection(replURL, username, password);

              roConn.setAutoCommit(true);
            }
          }

          rwConn = DriverManager.getConnection(URL, username, password);

          rwConn.setAutoCommit(false);

          if (tilText.equalsIgnoreCase("s")) rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          if (tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          if (!tilText.equalsIgnoreCase("s") && !tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }
      }
      else {
        try {
          // In pool mode the pooled connection serves the writes, and also the reads unless a
          // replication target is configured.
          rwConn = myCommon.getPooledConnection(dbname);

          if (tilText.equalsIgnoreCase("s")) rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          if (tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          if (!tilText.equalsIgnoreCase("s") && !tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

          // In pool mode replURL is built here for the replication connection. Without replication,
          // roConn stays null here.
          if (usingReplTargetForReads) {
            // The replication connection still comes from DriverManager, using the URL form of the
            // non-olddriver path. Its auto-commit is left as the driver opens it, which is why
            // commits on roConn below check getAutoCommit first.
            Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
            try {
              Integer.parseInt(replservice);
              replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
            }
            catch (NumberFormatException nfe) {
              replURL = "jdbc:datadirect:openedge://" + replhostname + ":-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
            }
            roConn = DriverManager.getConnection(replURL, username, password);
          }
        }
        catch (NamingException e) {
          // The lookup failure ends the thread after it leaves both sync points and decrements
          // histCount.
          System.out.println("ConnectionPoolDataSource lookup failed");

          logMessage("ConnectionPoolDataSource lookup failed");

          if (threadsAreSynchronized) {
            syncPoint.leave();
            loginSyncPoint.leave();
          }

          synchronized (histCountSync) {
            histCount--;
          }

          return;
        }
      }

      // Repeated so that a pooled connection, whose auto-commit is not set above, also runs with
      // manual commit.
      rwConn.setAutoCommit(false);

      // Reads share the read/write connection when no separate read connection was opened.
      if (roConn == null) roConn = rwConn;

      // Query pub."_MyConnection" to pick up client identifying information
      if (threadDebugFlag) {
        // roConn is rwConn when no read connection was opened, so either branch queries a live
        // connection.
        if (runningROQueries) commitUndoSt = roConn.createStatement();
        else
          commitUndoSt = rwConn.createStatement();

        commitUndoRs = commitUndoSt.executeQuery("select \"_MyConn-UserId\", \"_MyConn-Pid\" from pub.\"_MyConnection\"");

        if (commitUndoRs.next()) {
          logMessage("Client user ID: " + commitUndoRs.getInt(1));
          logMessage("Client server ID: " + commitUndoRs.getInt(2));
        }
        else
          logMessage("Process and client ID not available");

        commitUndoRs.close();

        commitUndoSt.close();
      }

      // Called after the connections exist and before the start-time wait and statement
      // preparation.
      if (threadsAreSynchronized) loginSyncPoint.rendezvous();

      // A start time that has already passed today does not wait for tomorrow; work starts at
      // once. Example: startTime 52200 and a current 50000 give a 2200-second sleep.
      if (startTime > 0) {
        cal = Calendar.getInstance();

        currentTime =
          (cal.get(Calendar.HOUR_OF_DAY) * 3600) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);

        if (startTime > currentTime) {
          // Sleep until start time
          logMessage("Sleeping until " + savestartTimeText);

          myAlarm.sleepRelative((startTime - currentTime) * 1000L);
        }
      }

      phase = "preparing statements";

      // Get the PreparedStatements used to update commodities
      insertStmt =
        rwConn.prepareStatement("insert into pub.commodityhist values (?, ?, ?, ?, ?)",
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      updateStmt =
        rwConn.prepareStatement("update pub.commodityinfo set commodityprice = ? where commoditysym = ?",
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      locateStmt =
        roConn.prepareStatement("select * from pub.commodityinfo where commoditysym = ?",
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      // Returns the newest history first for one symbol; buyOrSell depends on this order. When
      // roConn is rwConn, the uncommitted history row of the current pass is among the rows read;
      // on a separate connection, that depends on its isolation level.
      equityHistPst =
        roConn.prepareStatement(
          "select commodityprice from pub.commodityhist where commoditysym = ? and infotimestamp > '1/1/1970' order by commoditysym, infotimestamp desc",
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      // Updates the flags in place; when no row matches, insertBuySellPst creates one, with the
      // symbol in the first column.
      updateBuySellPst =
        rwConn
          .prepareStatement(
            "update pub.commoditybuyorsell set commoditybuyorsell1 = ?, commoditybuyorsell2 = ?, commoditybuyorsell3 = ?, commoditybuyorsell4 = ?, commoditybuyorsell5 = ? where commoditysym = ?",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      insertBuySellPst =
        rwConn.prepareStatement("insert into pub.commoditybuyorsell values (?, ?, ?, ?, ?, ?)",
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      // Select all symbols (or some range of symbols)
      // Either all symbols, or a range of symbols will be read into a vector
      if (usingReplTargetForReads) {
        // There are three shapes. An empty startrange selects symbols below endrange, and an empty
        // endrange selects symbols at or above startrange. When both are set, the range is
        // half-open: 'A' to 'M' includes 'A' and excludes 'M'. The listing uses roConn only with a
        // replication target, and otherwise rwConn, even when a separate read connection exists.
        if (startRange.equals("")) selectStmt =
          roConn.prepareStatement("select * from pub.commodityinfo where commoditysym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);

        if (endRange.equals("")) selectStmt =
          roConn.prepareStatement("select * from pub.commodityinfo where commoditysym >= ?",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

        if ((!startRange.equals("")) && (!endRange.equals(""))) selectStmt =
          roConn.prepareStatement("select * from pub.commodityinfo where commoditysym >= ? and commoditysym < ?",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      }
      else {
        if (startRange.equals("")) selectStmt =
          rwConn.prepareStatement("select * from pub.commodityinfo where commoditysym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);

        if (endRange.equals("")) selectStmt =
          rwConn.prepareStatement("select * from pub.commodityinfo where commoditysym >= ?",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

        if ((!startRange.equals("")) && (!endRange.equals(""))) selectStmt =
          rwConn.prepareStatement("select * from pub.commodityinfo where commoditysym >= ? and commoditysym < ?",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      }

      // Ends any transaction opened while preparing, before the pass loop starts.
      rwConn.commit();

      // roConn is committed only when it is a replication connection that is not in auto-commit.
      if (usingReplTargetForReads && !roConn.getAutoCommit()) roConn.commit();

      // Get start time of processing
      threadStartTime = System.currentTimeMillis();

      while (true) {
        // Get start time of this pass
        passStartTime = System.currentTimeMillis();

        phase = "binding selection parameters";

        // Parameterize the query
        if (startRange.equals("")) selectStmt.setString(1, endRange);

        if (endRange.equals("")) selectStmt.setString(1, startRange);

        if (!(startRange.equals("")) && !(endRange.equals(""))) {
          selectStmt.setString(1, startRange);

          selectStmt.setString(2, endRange);
        }

        phase = "creating result set";

        // Execute the query
        while (true) {
          // A HydraLockException from the listing query is retried at once, with no limit.
          try {
            // Get reference to result set
            rs = myCommon.tryExecuteQuery(selectStmt);

            break;
          }
          catch (HydraLockException hex) {
            continue;
          }
        }

        // The row count decides how many rows are stepped, so the vector holds exactly that many
        // symbols.
        equityCount = myCommon.getRowCount(rs);

        // Start each pass with an empty vector
        symbolVector.removeAllElements();

        // Fill the vector with symbols from the result set
        for (i = 0; i < equityCount; i++) {
          rs = myCommon.tryRsNext(rs);

          symbolVector.add(myCommon.getString(rs, "commoditysym"));
        }

        rs.close();

        selectStmt.clearParameters();

        // Ends the listing's transaction before any update starts.
        rwConn.commit();

        if (usingReplTargetForReads && !roConn.getAutoCommit()) roConn.commit();

        // Get syncpoint before updating commodity history records
        rwConn.setTransactionIsolation(isolationLevel);

        // First rendezvous of the pass, before any symbol is updated; the second comes after the
        // last symbol.
        if (threadsAreSynchronized) syncPoint.rendezvous();

        // Apply deltas to each of these symbols
        for (i = 0; i < symbolVector.size(); i++) {
          commoditySym = (String) symbolVector.elementAt(i);

          if (threadDebugFlag) logMessage("Updating price on commodity " + commoditySym.substring(0, Math.min(10, commoditySym.length())));

          // Get reference to current row
          try {
            // phase is not changed for the locate step, so an SQLException here is reported under
            // whichever phase was set last.
            locateStmt.setString(1, commoditySym);

            rs = myCommon.tryExecuteQuery(locateStmt);

            // A listed symbol that has no row now is skipped without writing anything.
            if (myCommon.getRowCount(rs) == 0) {
              rs.close();

              // locateStmt.getConnection() is roConn, so this commits the read side rather than
              // the pending updates; an autocommit roConn has committed the read already.
              if (!locateStmt.getConnection().getAutoCommit())
                locateStmt.getConnection().commit();

              rwConn.setTransactionIsolation(isolationLevel);

              continue;
            }

            // Only the first matching row is used.
            rs = myCommon.tryRsNext(rs);

            // Symbol, price, contract date and units are copied out before rs is closed, because
            // the history insert below reuses them.
            commoditySym = myCommon.getString(rs, "commoditysym");

            commodityPrice = myCommon.getBigDecimal(rs, "commodityprice");

            contractDate = myCommon.getDate(rs, "contractdate");

            commodityUnits = myCommon.getString(rs, "units");

            rs.close();

            locateStmt.clearParameters();

            // Commits the read side only when roConn is not in auto-commit, which ends its read
            // transaction before the writes.
            if (!locateStmt.getConnection().getAutoCommit())
              locateStmt.getConnection().commit();
          }
          catch (HydraLockException hex) {
            logMessage("Unable to access commodity " + commoditySym);

            // No writes for this symbol have happened yet, and the previous symbol ended with a
            // commit or rollback, so this rollback loses nothing.
            rwConn.rollback();

            rwConn.setTransactionIsolation(isolationLevel);

            continue;
          }

          // Change the price by delta
          // The delta is a random value between -10 and 10 in steps of 0.125
          commodityDelta = (new BigDecimal(randomGen.getRand(-80, 80) / 8.0));

          newCommodityPrice = commodityPrice.add(commodityDelta);

          // Make sure we didn't go negative or above max value
          if (newCommodityPrice.compareTo(Settings.ZERO) == -1) newCommodityPrice = Settings.ZERO;

          if (newCommodityPrice.compareTo(Settings.MAXCOMMODITYPRICE) == 1) newCommodityPrice = Settings.MAXCOMMODITYPRICE;

          try {
            // Prepare and execute history insert stmt
            insertStmt.setString(1, commoditySym);

            // Every history row written in one pass gets the pass start time, so rows of the same
            // pass share one timestamp.
            historyTimestamp = new Timestamp(passStartTime);

            insertStmt.setTimestamp(2, historyTimestamp);

            insertStmt.setDate(3, contractDate);

            insertStmt.setString(4, commodityUnits);

            // History records the price before this change; the new price goes only to
            // commodityinfo.
            insertStmt.setBigDecimal(5, myCommon.trimDigits(commodityPrice));

            phase = "inserting commodity history record";

            recordsUpdated = myCommon.tryExecuteUpdate(insertStmt);

            insertStmt.clearParameters();

            // Be sure we inserted only one record
            if (recordsUpdated != 1) {
              System.out.println("Thread " + threadID + "Unable to insert commodity history record");

              logMessage("Unable to insert commodity history record");

              // Each symbol commits only at the end of this block, so the rollback discards just
              // this symbol's pending work.
              rwConn.rollback();

              continue;
            }

            phase = "updating commodity information record";

            // Prepare and execute update of commodity info record
            updateStmt.setBigDecimal(1, myCommon.trimDigits(newCommodityPrice));

            updateStmt.setString(2, commoditySym);

            recordsUpdated = myCommon.tryExecuteUpdate(updateStmt);

            updateStmt.clearParameters();

            // Be sure we updated only one record
            if (recordsUpdated != 1) {
              System.out.println("Thread " + threadID + "Incorrect update count: " + recordsUpdated);

              logMessage("Incorrect update count: " + recordsUpdated);

              // The rollback also undoes this symbol's history insert.
              rwConn.rollback();

              continue;
            }

            // At this point, we have successfully inserted the new history record
            // and updated the commodity info record

            // Calculate buy/sell values
            buySellInfo = buyOrSell(equityHistPst, commoditySym);

            updateBuySellPst.setBoolean(1, buySellInfo[0]);
            updateBuySellPst.setBoolean(2, buySellInfo[1]);
            updateBuySellPst.setBoolean(3, buySellInfo[2]);
            updateBuySellPst.setBoolean(4, buySellInfo[3]);
            updateBuySellPst.setBoolean(5, buySellInfo[4]);
            updateBuySellPst.setString(6, commoditySym);

            recordsUpdated = myCommon.tryExecuteUpdate(updateBuySellPst);

            // No flags row exists yet for this symbol, so one is inserted, with the symbol bound
            // first rather than last.
            if (recordsUpdated == 0) {
              insertBuySellPst.setString(1, commoditySym);
              insertBuySellPst.setBoolean(2, buySellInfo[0]);
              insertBuySellPst.setBoolean(3, buySellInfo[1]);
              insertBuySellPst.setBoolean(4, buySellInfo[2]);
              insertBuySellPst.setBoolean(5, buySellInfo[3]);
              insertBuySellPst.setBoolean(6, buySellInfo[4]);

              recordsUpdated = myCommon.tryExecuteUpdate(insertBuySellPst);

              if (recordsUpdated != 1) {
                System.out.println("Thread " + threadID + "Incorrect insert count: " + recordsUpdated);

                logMessage("Incorrect insert count: " + recordsUpdated);

                rwConn.rollback();

                continue;
              }
            }

            // One commit covers the history row, the new price and the flags, making them visible
            // together.
            rwConn.commit();
          }
          catch (HydraLockException hex) {
            // A lock failure at any write step skips the symbol after rolling back its work.
            logMessage("Unable to process history on commodity " + commoditySym);

            rwConn.rollback();

            continue;
          }

          // Remove all rows from the vector once done with them
          if (i == symbolVector.size() - 1 || symbolVector.size() == 0) symbolVector.removeAllElements();
        }

        passEndTime = System.currentTimeMillis();

        // numPasses 0 means unbounded, so no pass total is shown.
        if (numPasses == 0) logMessage("Completed commodity information pass (" + (passEndTime - passStartTime) + " msec)");
        else
          logMessage("Completed commodity information pass " + (passCount + 1) + " of " + numPasses + " ("
            + (passEndTime - passStartTime) + " msec)");

        if (threadDebugFlag) logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));

        // Second rendezvous of the pass, after all of this thread's symbols are handled.
        if (threadsAreSynchronized) syncPoint.rendezvous();

        // Clear references
        rs = null;
        phase = null;
        commoditySym = null;
        commodityUnits = null;
        parmTranslated = null;
        commodityPrice = null;
        commodityDelta = null;
        newCommodityPrice = null;
        historyTimestamp = null;

        // Clean up parameter settings
        insertStmt.clearParameters();
        updateStmt.clearParameters();
        selectStmt.clearParameters();
        locateStmt.clearParameters();

        passCount++;

        // The pause is skipped only after the last of a fixed number of passes; a run bounded by
        // runtime still pauses once before its exit check.
        if (passCount < numPasses || numPasses == 0) if (pauseInterval > 0) {
          logMessage("Sleeping for " + pauseInterval + " msec");

          myAlarm.sleepRelative(pauseInterval);
        }

        // If memory threshold has been set for garbage collection, perform garbage collection
        if (gcThreshold > 0) {
          // arriveCount is shared across threads. When arrivals reach histCount, collection runs
          // if memory in use exceeds gcThreshold, and the count restarts either way. Example with
          // histCount 3: the third thread to arrive makes the check and resets arriveCount to 0.
          synchronized (gcArriveSync) {
            arriveCount++;

            if (arriveCount == histCount && (rt.totalMemory() - rt.freeMemory()) > gcThreshold) {
              logMessage("Running garbage collection");

              System.gc();

              arriveCount = 0;
            }

            // Resets the count when the threshold was not exceeded, so the next round counts
            // afresh.
            if (arriveCount == histCount) arriveCount = 0;
          }
        }

        // If the thread is out of time or necessary passes, deregister and return
        if ((passEndTime - threadStartTime) > runtime && runtime > 0 || (passCount == numPasses) && (numPasses > 0)) {
          // Reached when (elapsed > runtime and runtime > 0) or (passCount == numPasses and
          // numPasses > 0). Example: runtime 60 gives 60000 ms, so a pass that ends 61000 ms after
          // the thread began stops the thread. Elapsed time is taken at the end of the pass,
          // before the pause.
          if (threadsAreSynchronized) {
            syncPoint.leave();
            loginSyncPoint.leave();
          }

          // roConn is closed separately only when it is the replication connection; otherwise it
          // may be rwConn itself.
          rwConn.close();

          if (usingReplTargetForReads) roConn.close();

          // Lowering histCount also lowers the number of arrivals that completes a collection
          // round for the remaining threads.
          synchronized (histCountSync) {
            histCount--;
          }

          // A last collection check, made by this thread alone as it exits.
          if (gcThreshold > 0 && (rt.totalMemory() - rt.freeMemory()) > gcThreshold) {
            logMessage("Running garbage collection");

            System.gc();
          }

          return;
        }
      }
    }
    catch (SQLException ex) {
      // phase names the step that failed, for both the console and the log.
      System.out.println("Thread " + threadID + " failed " + phase);
      System.out.println("Message:  " + ex.getMessage());

      logMessage("Failed " + phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());

      // Synchronizing on the class object keeps stack traces from threads of this class from
      // interleaving.
      if (threadDebugFlag) synchronized (getClass()) {
        ex.printStackTrace();
      }

      try {
        // Close the connections
        if (rwConn != null) rwConn.close();
      }
      catch (SQLException ez) {
      }

      try {
        // roConn may be the same object as rwConn; closing an already closed JDBC connection has
        // no effect.
        if (roConn != null) roConn.close();
      }
      catch (SQLException ez) {
      }

      if (threadsAreSynchronized) {
        syncPoint.leave();
        loginSyncPoint.leave();
      }

      synchronized (histCountSync) {
        histCount--;
      }

      if (gcThreshold > 0 && (rt.totalMemory() - rt.freeMemory()) > gcThreshold) {
        logMessage("Running garbage collection");

        System.gc();
      }

      return;
    }
    catch (ClassNotFoundException fex) {
      // Reached when a driver class named above cannot be loaded.
      System.out.println("Unable to instantiate JDBC driver");

      logMessage("Unable to instantiate JDBC driver");

      if (threadDebugFlag) synchronized (getClass()) {
        fex.printStackTrace();
      }

      if (threadsAreSynchronized) {
        syncPoint.leave();
        loginSyncPoint.leave();
      }

      synchronized (histCountSync) {
        histCount--;
      }

      if (gcThreshold > 0 && (rt.totalMemory() - rt.freeMemory()) > gcThreshold) {
        logMessage("Running garbage collection");

        System.gc();
      }

      return;
    }
    catch (Exception e) {
      // Any other exception, including runtime ones, ends the thread with the same cleanup as the
      // SQLException case.
      System.out.println("Unexpected exception received");

      logMessage("Unexpected exception received");

      if (threadDebugFlag) synchronized (getClass()) {
        e.printStackTrace();
      }

      try {
        // Close the connections
        if (rwConn != null) rwConn.close();
      }
      catch (SQLException ez) {
      }

      try {
        if (roConn != null) roConn.close();
      }
      catch (SQLException ez) {
      }

      if (threadsAreSynchronized) {
        syncPoint.leave();
        loginSyncPoint.leave();
      }

      synchronized (histCountSync) {
        histCount--;
      }

      if (gcThreshold > 0 && (rt.totalMemory() - rt.freeMemory()) > gcThreshold) {
        logMessage("Running garbage collection");

        System.gc();
      }

      return;
    }
  }
}
