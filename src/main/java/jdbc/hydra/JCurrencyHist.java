/*
 * Runs one worker thread of a database load test on currency prices. It reads its settings from
 * argList, opens a read-write connection, and opens a separate read connection when read-only
 * queries or a replica are in use. It then loops in passes over the currency symbols in a
 * configured range. For each symbol, a pass reads the current price, writes it to
 * pub.currencyhist, stores a randomly moved price in pub.currencyinfo, and upserts five trend
 * flags that buyOrSell derives from the newest history rows, committing once per symbol.
 * Synchronized threads meet at loginSyncPoint after login and at syncPoint around each update
 * phase; the normal end and each handler of the main try leave both points and decrement the
 * shared histCount.
 */
package jdbc.hydra;

import java.math.BigDecimal;
import java.sql.Connection;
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
 * Worker thread whose shared counters, sync points, argList, debug flag and logger come from
 * JHistParent; run holds the whole lifecycle and buyOrSell is its helper for each symbol.
 */
public class JCurrencyHist extends JHistParent {
  /**
   * Per-instance helper that wraps query execution, row counting, cursor moves and column reads;
   * the retrying and lock signalling of the calls below happen inside it.
   */
  private Common myCommon = new Common();

  /**
   * Reads the history prices for one symbol through pst and returns five flags, one per window of
   * 10, 20, 30, 40 and 50 rows. A window's flag is true when its net trend score is above that
   * window's threshold: -0.8, -0.4, 0.0, 0.4 and 0.8. pst must select a single price column with
   * the symbol as its only parameter. Its parameters are cleared before returning so the caller
   * can reuse it for the next symbol. Lock failures surface as HydraLockException for the caller
   * to roll back.
   */
  public boolean[] buyOrSell(PreparedStatement pst, String assetSymbol) throws SQLException, HydraLockException {
    // Caps the rows that feed the score at 50. Once it reaches zero the inner loop stops, and the
    // outer loop only steps past the remaining rows, so recordsRead can grow above 50.
    int recordsToRead = 50;
    int recordCount = 50;
    int recordsRead = 0;
    int positiveDeltas = 0;
    int negativeDeltas = 0;
    int numRecordsRead = 0;
    int arrayIndex = 0;
    BigDecimal lastValue = new BigDecimal(0);
    BigDecimal currentValue = new BigDecimal(0);
    double position = 0.0;
    ResultSet histRs = null;
    // All flags start false, so a symbol with no history rows returns five false values: the loops
    // and the short-history block below are both skipped.
    boolean[] shouldTrade = { false, false, false, false, false };

    long startTime = System.currentTimeMillis();
    long endTime = 0;
    long deltaTime = 0;

    // When debug is on, at most the first 10 characters of assetSymbol are logged.
    if (threadDebugFlag)
      logMessage("Getting trend information for security " + assetSymbol.substring(0, Math.min(10, assetSymbol.length())));

    pst.setString(1, assetSymbol);

    histRs = myCommon.tryExecuteQuery(pst);

    // The row count drives both loops instead of next() returning false, so every read stays
    // within the rows the query returned.
    recordCount = myCommon.getRowCount(histRs);
    while (recordCount > 0) {
      histRs = myCommon.tryRsNext(histRs);
      // The first row of each outer iteration only seeds lastValue. It counts in recordsRead but
      // adds no delta, so a 10-row window holds at most 9 deltas.
      lastValue = myCommon.getBigDecimal(histRs, 1);
      recordCount--;
      recordsToRead--;
      recordsRead++;
      // The query orders by infotimestamp descending, so each currentValue is older than the
      // lastValue it is compared with.
      while (recordsToRead > 0 && recordCount > 0) {
        histRs = myCommon.tryRsNext(histRs);
        currentValue = myCommon.getBigDecimal(histRs, 1);
        recordCount--;
        recordsToRead--;
        recordsRead++;
        // BigDecimal.compareTo returns exactly -1, 0 or 1, so equal prices count as neither a
        // positive nor a negative delta.
        if (currentValue.compareTo(lastValue) == 1) {
          positiveDeltas++;
        }
        if (currentValue.compareTo(lastValue) == -1) {
          negativeDeltas++;
        }
        lastValue = currentValue;
        // The score is only taken at the exact window boundaries; arrayIndex then runs 1 to 5 and
        // picks the matching flag.
        if (recordsRead == 10 || recordsRead == 20 || recordsRead == 30 || recordsRead == 40 || recordsRead == 50) {
          arrayIndex = recordsRead/10;
          // Net fraction of rising minus falling deltas over the rows read. Example: at 10 rows
          // with 7 positive and 1 negative deltas, position = 0.7 - 0.1 = 0.6, which clears -0.8
          // for window 1.
          position = (((double)positiveDeltas/(double)recordsRead) - ((double)negativeDeltas/(double)recordsRead));
          switch (arrayIndex) {
            case 1 :
              // Each window needs a stricter score than the one before it, so wider windows can
              // only be true when the trend is stronger.
              shouldTrade[0] = position > -0.8 ? true : false;
              break;
            case 2 :
              shouldTrade[1] = position > -0.4 ? true : false;
              break;
            case 3 :
              shouldTrade[2] = position > 0.0 ? true : false;
              break;
            case 4 :
              shouldTrade[3] = position > 0.4 ? true : false;
              break;
            case 5 :
              shouldTrade[4] = position > 0.8 ? true : false;
              break;
          }
        }
      }
    }

    // Closing the cursor here and nulling the locals below lets the per-row objects be collected
    // between symbols.
    histRs.close();
    pst.clearParameters();

    lastValue = null;
    currentValue = null;
    histRs = null;

    // Covers histories shorter than 50 rows, whose later windows were never reached. Example: with
    // 25 rows, windows 1 and 2 were set at rows 10 and 20. The score over all 25 rows then sets
    // flags 3, 4 and 5, while the two earlier tests are false and leave flags 1 and 2 as set.
    if (recordsRead > 0 && recordsRead < 50) {
      position = (((double)positiveDeltas/(double)recordsRead) - ((double)negativeDeltas/(double)recordsRead));
      // With fewer than 10 rows no boundary was reached, so all five tests pass and every flag
      // comes from the one short score.
      if (recordsRead < 10) {
        shouldTrade[0] = position > -0.8 ? true : false;
      }
      if (recordsRead < 20) {
        shouldTrade[1] = position > -0.4 ? true : false;
      }
      if (recordsRead < 30) {
        shouldTrade[2] = position > 0.0 ? true : false;
      }
      if (recordsRead < 40) {
        shouldTrade[3] = position > 0.4 ? true : false;
      }
      if (recordsRead < 50) {
        shouldTrade[4] = position > 0.8 ? true : false;
      }
    }

    if (threadDebugFlag) {
      endTime = System.currentTimeMillis();
      deltaTime = endTime - startTime;
      logMessage("buyOrSell - elapsed time: " + deltaTime);
    }

    // The array is freshly built on each call, so callers may keep it without it changing later.
    return shouldTrade;
  }

  /**
   * Thread body: it parses and checks its settings, joins the sync points, connects, prepares
   * statements, and then repeats update passes until the pass count or runtime is reached. SQL
   * failures end the thread in the handlers at the bottom, which close connections, leave the sync
   * points and decrement histCount.
   */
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

    Connection rwConn = null;
    Connection roConn = null;
    Statement commitUndoSt = null;
    ResultSet commitUndoRs = null;
    ResultSet rs = null;
    Runtime rt = Runtime.getRuntime();
    PreparedStatement insertStmt = null;
    PreparedStatement updateStmt = null;
    PreparedStatement selectStmt = null;
    PreparedStatement locateStmt = null;
    PreparedStatement updateBuySellPst = null;
    PreparedStatement insertBuySellPst = null;
    PreparedStatement equityHistPst = null;

    HydraRand randomGen = null;
    AlarmClock myAlarm = new AlarmClock();
    Calendar cal = null;

    String phase = null;
    String currencySym = null;
    String parmTranslated = null;
    String driver = null;
    String spyDriver = null;
    String URL = null;
    String replURL = null;

    BigDecimal currencyPrice = null;
    BigDecimal currencyDelta = null;
    BigDecimal newCurrencyPrice = null;

    int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    int startHour = 0;
    int startMinute = 0;
    int startSecond = 0;
    int startTime = 0;
    int currentTime = 0;
    int i = 0;

    long threadStartTime = 0;
    long passStartTime = 0;
    long passEndTime = 0;
    long sleepTime = 0;
    long pauseInterval = 0;
    long runtime = Long.MAX_VALUE;

    int randSeed = 0;
    int equityCount = 0;
    int recordsUpdated = 0;
    int numPasses = 0;
    int passCount = 0;
    int gcThreshold = 0;
    Timestamp historyTimestamp = null;
    Vector symbolVector = new Vector();
    boolean usingReplTargetForReads = false;
    boolean useNativeRandomNumberGen = false;
    boolean useOldDriver = false;
    boolean jdbcSpyOn = false;
    boolean threadsAreSynchronized = true;
    boolean runningROQueries = true;
    boolean userPwdSetupDone = false;
    boolean[] buySellInfo = { false, false, false, false, false };

    // Keys starting with $ are the connection settings; the others are optional switches whose
    // mere presence turns an option on. Missing keys come back as null and are defaulted below.
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");
    repldbname = (String)argList.get("repldbname");
    replhostname = (String)argList.get("replhostname");
    replservice = (String)argList.get("replservice");
    realuser = (String)argList.get("realuser");
    realpass = (String)argList.get("realpass");
    startRange = (String)argList.get("startrange");
    endRange = (String)argList.get("endrange");
    intervalText = (String)argList.get("interval");
    numPassesText = (String)argList.get("numpasses");
    randSeedText = (String)argList.get("randseed");
    runtimeText = (String)argList.get("runtime");
    gcThresholdText = (String)argList.get("gcthreshold");
    noSyncText = (String)argList.get("nosync");
    startTimeText = (String)argList.get("starttime");
    tilText = (String)argList.get("til");
    nativeRandomText = (String)argList.get("usenativerand");
    noROQueryText = (String)argList.get("noroquery");
    oldDriverText = (String)argList.get("olddriver");
    jdbcSpyText = (String)argList.get("jdbcspy");

    // The replica host defaults to localhost, so a replica is used once repldbname or replservice
    // is set.
    if (replhostname == null) {
      replhostname = new String("localhost");
    }
    // The test treats a set replservice alone as enough to read from a replica. Replica reads
    // always run the read-only queries, whatever noroquery says.
    if ((repldbname == null || replhostname == null) && replservice == null) {
      // No replication target configured
    }
    else {
      usingReplTargetForReads = true;
      runningROQueries = true;
    }
    // A realuser swaps in its own credentials for every connection. The originals are kept only
    // for the log lines, which mask both passwords.
    if (realuser == null || realuser.equals("") || userPwdSetupDone) {
      // Nothing to do
    }
    else {
      old_username = new String(username);
      old_password = new String(password);
      username = new String(realuser);
      password = new String(realpass);
      userPwdSetupDone = true;
      logMessage("%%% username/password: " + username + "/********");
      logMessage("%%% old username/password: " + old_username + "/********");
    }
    if (nativeRandomText != null) {
      useNativeRandomNumberGen = true;
    }
    if (jdbcSpyText != null) {
      jdbcSpyOn = true;
    }
    // An absent til means read committed. Only "s" and "rr" (case-insensitive) select another
    // level further down.
    if (tilText == null) {
      tilText = "rc";
      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    }
    // noroquery is ignored when reads go to a replica; otherwise it makes reads share the
    // read-write connection.
    if (noROQueryText != null && !usingReplTargetForReads) {
      runningROQueries = false;
    }
    if (oldDriverText != null) {
      useOldDriver = true;
    }
    if (noSyncText != null) {
      threadsAreSynchronized = false;
    }
    // Empty strings mark an unset range end, and the statement chosen later depends on which end
    // is empty.
    if (startRange == null) {
      startRange = "";
    }
    if (endRange == null) {
      endRange = "";
    }

    try {
      // parmTranslated names the setting being parsed, so the handler can report which value was
      // not a number.
      parmTranslated = "interval";
      if (intervalText != null) {
        // interval is given in seconds and stored in milliseconds; for example, 5 becomes 5000.
        pauseInterval = Integer.parseInt(intervalText) * 1000;
      }

      parmTranslated = "numpasses";
      if (numPassesText != null) {
        numPasses = Integer.parseInt(numPassesText);
      }

      parmTranslated = "randseed";
      if (randSeedText != null) {
        randSeed = Integer.parseInt(randSeedText);
      }

      parmTranslated = "runtime";
      if (runtimeText != null) {
        // The product is computed as an int before being widened to long, so runtime values above
        // 2147483 seconds wrap. When runtime is not given it stays Long.MAX_VALUE, which in effect
        // means no time limit.
        runtime = Integer.parseInt(runtimeText) * 1000;
      }

      parmTranslated = "gcthreshold";
      if (gcThresholdText != null) {
        gcThreshold = Integer.parseInt(gcThresholdText);
      }
    }
    catch (NumberFormatException e) {
      System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
      logMessage("Unable to translate " + parmTranslated + " value");
      return;
    }

    // A direct connection needs username, dbname, host, service and at least one range end. A
    // pooled connection needs only dbname and a range end.
    if (!threadPoolFlag) {
      if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") || (startRange.equals("") && endRange.equals(""))) {
        String errorString = "JCurrencyHist - missing parameters:";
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
    } else {
      if (dbname.equals("") || (startRange.equals("") && endRange.equals(""))) {
        String errorString = "JCurrencyHist - missing parameters:";
        if (dbname.equals("")) errorString += " dbname";
        if (startRange.equals("")) errorString += " startrange";
        if (endRange.equals("")) errorString += " endrange";
        System.out.println(errorString);
        logMessage(errorString);
        return;
      }
    }

    // Range ends are compared as strings. A start that sorts above the end stops the thread before
    // it joins any sync point.
    if (!startRange.equals("") && !endRange.equals("") && startRange.compareTo(endRange) > 0) {
      System.out.println("JCurrencyHist - startrange '" + startRange + "' is less than endrange '" + endRange + "'");
      return;
    }

    // The level chosen here is reapplied to rwConn after each commit in the loop below.
    if (tilText.equalsIgnoreCase("s")) {
      isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    }
    if (tilText.equalsIgnoreCase("rr")) {
      isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    }
    if (!tilText.equalsIgnoreCase("s") && !tilText.equalsIgnoreCase("rr")) {
      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    }
    // Threads join both points before connecting. The later rendezvous calls then wait only for
    // threads that joined, and each exit path below leaves both points.
    if (threadsAreSynchronized) {
      syncPoint.join();
    }
    if (threadsAreSynchronized) {
      loginSyncPoint.join();
    }

    // The same randseed gives the same sequence of price moves, unless the native generator is
    // selected.
    randomGen = new HydraRand(randSeed);
    randomGen.setNativeRandomNumberGenerator(useNativeRandomNumberGen);

    // starttime takes the form H, H:M or H:M:S and becomes seconds after midnight; for example,
    // "14:30" gives 14*3600 + 30*60 = 52200. A non-numeric part stops the parse before startTime
    // is assigned, so the thread then starts without waiting.
    if (startTimeText != null) {
      savestartTimeText = new String(startTimeText);
      try {
        i = startTimeText.indexOf(":");
        // Each of the three steps takes the text up to the next colon, or all of the remaining
        // text, and an empty remainder leaves that field at zero.
        if (i > 0 || !startTimeText.equals("")) {
          if (i > -1) {
            startHour = Integer.parseInt(startTimeText.substring(0, i));
            startTimeText = startTimeText.substring(i+1, startTimeText.length());
          } else {
            startHour = Integer.parseInt(startTimeText);
            startTimeText = "";
          }
        }
        i = startTimeText.indexOf(":");
        if (i > 0 || !startTimeText.equals("")) {
          if (i > -1) {
            startMinute = Integer.parseInt(startTimeText.substring(0, i));
            startTimeText = startTimeText.substring(i+1, startTimeText.length());
          } else {
            startMinute = Integer.parseInt(startTimeText);
            startTimeText = "";
          }
        }
        i = startTimeText.indexOf(":");
        if (i > 0 || !startTimeText.equals("")) {
          if (i > -1) {
            startSecond = Integer.parseInt(startTimeText.substring(0, i));
            startTimeText = startTimeText.substring(i+1, startTimeText.length());
          } else {
            startSecond = Integer.parseInt(startTimeText);
            startTimeText = "";
          }
        }
        startTime = (startHour * 3600) + (startMinute * 60) + startSecond;
      }
      catch (NumberFormatException nfe) {
      }
    }

    try {
      // The direct path builds its own URLs and connections; the pooled path takes the read-write
      // connection from a named data source.
      if (!threadPoolFlag) {

        if (!useOldDriver) {

          // Use DataDirect driver

          driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
          Class.forName(driver);

          // A numeric service is a port number, otherwise it is a service name
          try {
            Integer.parseInt(service);
            URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
            if (usingReplTargetForReads) {
              try {
                Integer.parseInt(replservice);
                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
              } catch (NumberFormatException nfe) {
                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + "-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
              }
            }
          } catch (NumberFormatException nfe) {
            URL = "jdbc:datadirect:openedge://" + hostname + ":" + "-1" + ";databaseName=" + dbname + ";serviceName=" + service;
            if (usingReplTargetForReads) {
              try {
                Integer.parseInt(replservice);
                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
              } catch (NumberFormatException nfe2) {
                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + "-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
              }
            }
          }

          // The spy options turn on driver call logging, to spy.log for the main connection and
          // replspy.log for the replica.
          if (jdbcSpyOn) {
            URL += ";SpyAttributes=(log=(file)spy.log" + ";logTName=yes;timestamp=yes)";
            if (usingReplTargetForReads) {
              replURL += ";SpyAttributes=(log=(file)replspy.log" + ";logTName=yes;timestamp=yes)";
            }
          }

          phase = "creating connections";
          // The read connection autocommits, so its reads hold no transaction open across the
          // updates on rwConn.
          if (runningROQueries) {
            if (!usingReplTargetForReads) {
              roConn = DriverManager.getConnection(URL, username, password);
              roConn.setAutoCommit(true);
            } else {
              roConn = DriverManager.getConnection(replURL, username, password);
              roConn.setAutoCommit(true);
            }
          }
          // rwConn runs with manual commits, so the history insert, price update and flag upsert
          // for a symbol commit or roll back together.
          rwConn = DriverManager.getConnection(URL, username, password);
          rwConn.setAutoCommit(false);
          if (tilText.equalsIgnoreCase("s")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          }
          if (tilText.equalsIgnoreCase("rr")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          }
          if (!tilText.equalsIgnoreCase("s") && !tilText.equalsIgnoreCase("rr")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
          }

        } else {

          // Use legacy Progress driver

          driver = "com.progress.sql.jdbc.JdbcProgressDriver";
          spyDriver = "com.merant.jdbcspy.SpyDriver";
          Class.forName(driver);
          if (jdbcSpyOn) {
            Class.forName(spyDriver);
          }

          // The legacy URL puts the service straight into the URL, whether it is a port number or
          // a name.
          URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;
          if (usingReplTargetForReads) {
            replURL = "jdbc:jdbcprogress:T:" + replhostname + ":" + replservice + ":" + repldbname;
          }

          if (jdbcSpyOn) {
            URL += ";SpyAttributes=(log=(file)spy.log" + ";logTName=yes;timestamp=yes)";
            if (usingReplTargetForReads) {
              // The replica URL is wrapped in a spy URL instead of having spy attributes appended,
              // which is why the spy driver class is loaded above.
              replURL = "jdbc:spy:{" + replURL + "}log=(file)replspy.log";
            }
          }

          phase = "creating connection";
          if (runningROQueries) {
            if (!usingReplTargetForReads) {
              roConn = DriverManager.getConnection(URL, username, password);
              roConn.setAutoCommit(true);
            } else {
              roConn = DriverManager.getConnection(replURL, username, password);
              roConn.setAutoCommit(true);
            }
          }
          rwConn = DriverManager.getConnection(URL, username, password);
          rwConn.setAutoCommit(false);
          if (tilText.equalsIgnoreCase("s")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          }
          if (tilText.equalsIgnoreCase("rr")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          }
          if (!tilText.equalsIgnoreCase("s") && !tilText.equalsIgnoreCase("rr")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
          }

        }

      } else {

        try {
          // Without a replica no read connection is opened here, so roConn stays null and is set
          // to rwConn below.
          rwConn = myCommon.getPooledConnection(dbname);
          if (tilText.equalsIgnoreCase("s")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          }
          if (tilText.equalsIgnoreCase("rr")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          }
          if (!tilText.equalsIgnoreCase("s") && !tilText.equalsIgnoreCase("rr")) {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
          }
          if (usingReplTargetForReads) {
            // replURL is only built on the direct path, so it is built here too
            Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
            try {
              Integer.parseInt(replservice);
              replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
            } catch (NumberFormatException nfe) {
              replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + "-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
            }
            roConn = DriverManager.getConnection(replURL, username, password);
          }
        }
        catch (NamingException e) {
          System.out.println("ConnectionPoolDataSource lookup failed");
          logMessage("ConnectionPoolDataSource lookup failed");
          // Leaves the sync points and drops this thread from histCount so the other threads stop
          // counting it at rendezvous and garbage collection points.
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

      // Repeated for all paths so that the pooled connection also uses manual commits.
      rwConn.setAutoCommit(false);
      // When no separate read connection exists, reads share rwConn and so run inside its current
      // transaction.
      if (roConn == null) {
        roConn = rwConn;
      }

      // In debug mode, logs the server-side user and process ids of the connection used for reads.
      if (threadDebugFlag) {
        if (runningROQueries) {
          commitUndoSt = roConn.createStatement();
        } else {
          commitUndoSt = rwConn.createStatement();
        }
        commitUndoRs = commitUndoSt.executeQuery("select \"_MyConn-UserId\", \"_MyConn-Pid\" from pub.\"_MyConnection\"");
        if (commitUndoRs.next()) {
          logMessage("Client user ID: " + commitUndoRs.getInt(1));
          logMessage("Client server ID: " + commitUndoRs.getInt(2));
        } else {
          logMessage("Process and client ID not available");
        }
        commitUndoRs.close();
        commitUndoSt.close();
      }

      // Every synchronized thread has connected before any of them waits for the start time or
      // prepares statements.
      if (threadsAreSynchronized) {
        loginSyncPoint.rendezvous();
      }

      // The wait only happens when the start time is later today. A time that has already passed,
      // or midnight (which gives 0), starts at once.
      if (startTime > 0) {
        cal = Calendar.getInstance();
        currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 3600) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);
        if (startTime > currentTime) {
          logMessage("Sleeping until " + savestartTimeText);
          myAlarm.sleepRelative((startTime - currentTime) * 1000L);
        }
      }

      phase = "preparing statements";
      // Writes go through rwConn and reads through roConn, so on a replica setup the history and
      // locate reads come from the replica.
      insertStmt = rwConn.prepareStatement("insert into pub.currencyhist values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      updateStmt = rwConn.prepareStatement("update pub.currencyinfo set currencyvaluedollars = ? where currencysym = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      locateStmt = roConn.prepareStatement("select * from pub.currencyinfo where currencysym = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      // Newest history first; buyOrSell depends on this order for its windows.
      equityHistPst = roConn.prepareStatement("select currencyvaluedollars from pub.currencyhist where currencysym = ? and infotimestamp > '1/1/1970' order by currencysym, infotimestamp desc", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      updateBuySellPst = rwConn.prepareStatement("update pub.currencybuyorsell set currencybuyorsell1 = ?, currencybuyorsell2 = ?, currencybuyorsell3 = ?, currencybuyorsell4 = ?, currencybuyorsell5 = ? where currencysym = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      insertBuySellPst = rwConn.prepareStatement("insert into pub.currencybuyorsell values (?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      // The half-open range [start, end) is selected when both ends are set. For example, start
      // "EUR" and end "USD" select symbols from EUR up to but not including USD; with only one end
      // set, the range is open on the other side.
      if (usingReplTargetForReads) {
        if (startRange.equals("")) {
          selectStmt = roConn.prepareStatement("select * from pub.currencyinfo where currencysym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        if (endRange.equals("")) {
          selectStmt = roConn.prepareStatement("select * from pub.currencyinfo where currencysym >= ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        if (!startRange.equals("") && !endRange.equals("")) {
          selectStmt = roConn.prepareStatement("select * from pub.currencyinfo where currencysym >= ? and currencysym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
      } else {
        if (startRange.equals("")) {
          selectStmt = rwConn.prepareStatement("select * from pub.currencyinfo where currencysym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        if (endRange.equals("")) {
          selectStmt = rwConn.prepareStatement("select * from pub.currencyinfo where currencysym >= ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        if (!startRange.equals("") && !endRange.equals("")) {
          selectStmt = rwConn.prepareStatement("select * from pub.currencyinfo where currencysym >= ? and currencysym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
      }
      // Ends any transaction opened while preparing, so the first pass starts clean.
      rwConn.commit();
      if (usingReplTargetForReads && !roConn.getAutoCommit()) {
        roConn.commit();
      }

      threadStartTime = System.currentTimeMillis();
      // Each iteration is one pass: it fetches the symbol list, waits for the other threads,
      // updates every symbol, and then decides whether to sleep, collect garbage or stop.
      while (true) {
        passStartTime = System.currentTimeMillis();

        phase = "binding selection parameters";
        // Parameters are rebound on each pass because they are cleared at the end of the previous
        // one.
        if (startRange.equals("")) {
          selectStmt.setString(1,endRange);
        }
        if (endRange.equals("")) {
          selectStmt.setString(1,startRange);
        }
        if (!startRange.equals("") && !endRange.equals("")) {
          selectStmt.setString(1,startRange);
          selectStmt.setString(2,endRange);
        }

        phase = "creating result set";
        // The symbol query is retried without a pause until it runs without a lock error.
        while (true) {
          try {
            rs = myCommon.tryExecuteQuery(selectStmt);
            break;
          } catch (HydraLockException hex) {
            continue;
          }
        }

        // The symbols are copied into the vector so the cursor can be closed and committed before
        // the long update phase.
        equityCount = myCommon.getRowCount(rs);
        symbolVector.removeAllElements();
        for (i = 0; i < equityCount; i++) {
          rs = myCommon.tryRsNext(rs);
          symbolVector.add(myCommon.getString(rs, "currencysym"));
        }

        rs.close();
        selectStmt.clearParameters();
        rwConn.commit();
        if (usingReplTargetForReads && !roConn.getAutoCommit()) {
          roConn.commit();
        }
        // The isolation level is reapplied after the commit, before the updates start.
        rwConn.setTransactionIsolation(isolationLevel);

        // Synchronized threads start their update phases together.
        if (threadsAreSynchronized) {
          syncPoint.rendezvous();
        }

        for (i = 0; i < symbolVector.size(); i++ ) {
          currencySym = (String)symbolVector.elementAt(i);

          if (threadDebugFlag)
            logMessage("Updating price on currency " + currencySym.substring(0, Math.min(10, currencySym.length())));

          try {
            locateStmt.setString(1,currencySym);
            rs = myCommon.tryExecuteQuery(locateStmt);
            // A symbol removed since the list was read is skipped after committing the read, so no
            // transaction stays open.
            if (myCommon.getRowCount(rs) == 0) {
              rs.close();
              if (!locateStmt.getConnection().getAutoCommit())
                locateStmt.getConnection().commit();
              rwConn.setTransactionIsolation(isolationLevel);
              continue;
            } else {
              rs = myCommon.tryRsNext(rs);
            }

            // The price read here is the value stored in history and the base for the new price.
            currencyPrice = myCommon.getBigDecimal(rs, "currencyvaluedollars");
            rs.close();
            locateStmt.clearParameters();
            // The locate read is committed on whichever connection ran it (an autocommit one has
            // committed it already), so a replica read does not hold locks during the update.
            if (!locateStmt.getConnection().getAutoCommit())
              locateStmt.getConnection().commit();
          } catch (HydraLockException hex) {
            logMessage("Unable to access currency " + currencySym);
            rwConn.rollback();
            rwConn.setTransactionIsolation(isolationLevel);
            continue;
          }

          // The draw divided by 8 moves the price in steps of 0.125; for example, a draw of 12
          // gives +1.5 and a draw of -80 gives -10. Eighths are exact in binary, so the BigDecimal
          // built from the double holds no rounding noise.
          currencyDelta = new BigDecimal((double)randomGen.getRand(-80,80) / 8.0);
          newCurrencyPrice = currencyPrice.add(currencyDelta);
          // The new price is clamped to the range from Settings.ZERO to Settings.MAXCURRENCYPRICE.
          if (newCurrencyPrice.compareTo(Settings.ZERO) == -1)
            newCurrencyPrice = Settings.ZERO;
          if (newCurrencyPrice.compareTo(Settings.MAXCURRENCYPRICE) == 1)
            newCurrencyPrice = Settings.MAXCURRENCYPRICE;

          try {
            insertStmt.setString(1,currencySym);
            // Every symbol in a pass gets the pass start time as its history timestamp, not the
            // time of its own insert.
            historyTimestamp = new Timestamp(passStartTime);
            insertStmt.setTimestamp(2,historyTimestamp);
            // History records the price before this pass's change, and currencyinfo receives the
            // changed price.
            insertStmt.setBigDecimal(3,myCommon.trimDigits(currencyPrice));

            phase = "inserting currency history record";
            recordsUpdated = myCommon.tryExecuteUpdate(insertStmt);
            insertStmt.clearParameters();
            // Any count other than one rolls back the symbol's work and moves on to the next
            // symbol, keeping the thread running.
            if (recordsUpdated != 1) {
              System.out.println("Thread " + threadID + "Unable to insert currency history record");
              logMessage("Unable to insert currency history record");
              rwConn.rollback();
              continue;
            }

            phase = "updating currency information record";
            updateStmt.setBigDecimal(1,myCommon.trimDigits(newCurrencyPrice));
            updateStmt.setString(2,currencySym);
            recordsUpdated = myCommon.tryExecuteUpdate(updateStmt);
            updateStmt.clearParameters();
            if (recordsUpdated != 1) {
              System.out.println("Thread " + threadID + "Incorrect update count: " + recordsUpdated);
              logMessage("Incorrect update count: " + recordsUpdated);
              rwConn.rollback();
              continue;
            }

            // Runs after the uncommitted history insert. When roConn is rwConn, that new row is
            // part of the trend, while a separate read connection sees only committed rows.
            buySellInfo = buyOrSell(equityHistPst, currencySym);
            updateBuySellPst.setBoolean(1, buySellInfo[0]);
            updateBuySellPst.setBoolean(2, buySellInfo[1]);
            updateBuySellPst.setBoolean(3, buySellInfo[2]);
            updateBuySellPst.setBoolean(4, buySellInfo[3]);
            updateBuySellPst.setBoolean(5, buySellInfo[4]);
            updateBuySellPst.setString(6, currencySym);
            recordsUpdated = myCommon.tryExecuteUpdate(updateBuySellPst);
            // Zero updated rows means the symbol has no flag row yet, so one is inserted; the two
            // statements together act as an upsert.
            if (recordsUpdated == 0) {
              insertBuySellPst.setString(1, currencySym);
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

            // One commit per symbol, so a failure on one symbol leaves earlier symbols' work in
            // place.
            rwConn.commit();
          } catch (HydraLockException hex) {
            logMessage("Unable to process history on currency " + currencySym);
            rwConn.rollback();
            continue;
          }

          // Emptying the vector after the last symbol also ends the for loop; each pass refills it
          // from scratch in any case.
          if (i == symbolVector.size() - 1 || symbolVector.size() == 0) {
            symbolVector.removeAllElements();
          }
        }

        passEndTime = System.currentTimeMillis();

        // numPasses 0 means an unlimited run, so the log shows no pass total.
        if (numPasses == 0) {
          logMessage("Completed currency information pass " + "(" + (passEndTime - passStartTime) + " msec)");
        } else {
          logMessage("Completed currency information pass " + (passCount + 1) + " of " + numPasses + " " + "(" + (passEndTime - passStartTime) + " msec)");
        }
        if (threadDebugFlag) {
          logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
        }
        // The second rendezvous keeps synchronized threads in step, so no thread starts its next
        // pass before the others finish this one.
        if (threadsAreSynchronized) {
          syncPoint.rendezvous();
        }

        rs = null;
        phase = null;
        currencySym = null;
        parmTranslated = null;
        currencyPrice = null;
        currencyDelta = null;
        newCurrencyPrice = null;
        historyTimestamp = null;

        // Clears leftover bindings so the next pass binds from a known state.
        insertStmt.clearParameters();
        updateStmt.clearParameters();
        selectStmt.clearParameters();
        locateStmt.clearParameters();

        // passCount is incremented here, so the sleep is skipped after the final pass; for
        // example, with numpasses 3 the third pass makes it 3, which fails the test and goes
        // straight to the break check.
        if ((++passCount < numPasses || numPasses == 0) && pauseInterval > 0) {
          logMessage("Sleeping for " + pauseInterval + " msec");
          myAlarm.sleepRelative(pauseInterval);
        }

        // arriveCount counts the threads that have finished this pass, under gcArriveSync. The
        // thread that brings it to histCount runs the collection if used memory is above
        // gcthreshold bytes, then resets the count for the next pass.
        if (gcThreshold > 0) {
          synchronized (gcArriveSync) {
            arriveCount++;
            if (arriveCount == histCount && rt.totalMemory() - rt.freeMemory() > gcThreshold) {
              logMessage("Running garbage collection");
              System.gc();
              arriveCount = 0;
            }
            // The count is reset even when no collection ran, so each round of arrivals starts
            // again from zero.
            if (arriveCount == histCount) {
              arriveCount = 0;
            }
          }
        }

        // Runtime is checked only between passes, so the last pass can run past the limit. With
        // numpasses 0 and no runtime, the loop ends only through an exception.
        if ((passEndTime - threadStartTime > runtime && runtime > 0) || (passCount == numPasses && numPasses > 0)) {
          break;
        }
      }

      // Leaving the sync points stops the remaining threads from waiting on this one.
      if (threadsAreSynchronized) {
        syncPoint.leave();
        loginSyncPoint.leave();
      }
      rwConn.close();
      // roConn is closed separately only on the replica setup. Otherwise it is null or the same
      // object as rwConn.
      if (usingReplTargetForReads) {
        roConn.close();
      }
      // histCount is decremented under histCountSync because the other threads read it for their
      // garbage collection check.
      synchronized (histCountSync) {
        histCount--;
      }
      if (gcThreshold > 0 && rt.totalMemory() - rt.freeMemory() > gcThreshold) {
        logMessage("Running garbage collection");
        System.gc();
      }
      return;
    }

    catch (SQLException ex) {
      // phase names the step that failed; it is null when the failure comes after the end-of-pass
      // reset and before the next binding step.
      System.out.println("Thread " + threadID + " failed " + phase);
      System.out.println("Message:  " + ex.getMessage());
      logMessage("Failed " + phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      if (threadDebugFlag) synchronized (getClass()) { ex.printStackTrace(); }
      // Close failures are ignored so that the sync points and histCount are still released.
      if (rwConn != null) {
        try {
          rwConn.close();
        }
        catch (SQLException ez) {}
      }
      if (roConn != null) {
        try {
          roConn.close();
        }
        catch (SQLException ez) {}
      }
      // Same release steps as the normal end, so the surviving threads are not left waiting at
      // rendezvous.
      if (threadsAreSynchronized) {
        syncPoint.leave();
        loginSyncPoint.leave();
      }
      synchronized (histCountSync) {
        histCount--;
      }
      if (gcThreshold > 0 && rt.totalMemory() - rt.freeMemory() > gcThreshold) {
        logMessage("Running garbage collection");
        System.gc();
      }
      return;
    }
    catch (ClassNotFoundException fex) {
      // Raised by Class.forName when a driver class cannot be loaded; this handler closes no
      // connection.
      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");
      if (threadDebugFlag) synchronized (getClass()) { fex.printStackTrace(); }
      if (threadsAreSynchronized) {
        syncPoint.leave();
        loginSyncPoint.leave();
      }
      synchronized (histCountSync) {
        histCount--;
      }
      if (gcThreshold > 0 && rt.totalMemory() - rt.freeMemory() > gcThreshold) {
        logMessage("Running garbage collection");
        System.gc();
      }
      return;
    }
    catch (Exception e) {
      // Catches anything not handled above, such as a HydraLockException raised by a step outside
      // the inner lock handlers, and ends the thread the same way as an SQL failure.
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");
      if (threadDebugFlag) synchronized (getClass()) { e.printStackTrace(); }
      if (rwConn != null) {
        try {
          rwConn.close();
        }
        catch (SQLException ez) {}
      }
      if (roConn != null) {
        try {
          roConn.close();
        }
        catch (SQLException ez) {}
      }
      if (threadsAreSynchronized) {
        syncPoint.leave();
        loginSyncPoint.leave();
      }
      synchronized (histCountSync) {
        histCount--;
      }
      if (gcThreshold > 0 && rt.totalMemory() - rt.freeMemory() > gcThreshold) {
        logMessage("Running garbage collection");
        System.gc();
      }
      return;
    }
  }
}
