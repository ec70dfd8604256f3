/*
 * Runs one worker thread that keeps the prices of a range of stock symbols moving and records
 * their history. run reads its settings from argList, opens a read-write connection and, when
 * needed, a separate read connection, and prepares its statements. It then repeats passes: it
 * selects the symbols in range, and for each one reads the price, inserts a history row with the
 * old price, stores a randomly shifted new price, and upserts five trend flags that buyOrSell
 * derives from recent history. Threads share syncPoint, loginSyncPoint, histCount and arriveCount
 * from the parent class.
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

public class JStockHist extends JHistParent {
    /**
     * Helper through which every query, row step, column read and update passes; its calls can
     * raise HydraLockException, which the callers catch to skip a symbol or repeat the select.
     */
    private Common myCommon = new Common();

    public JStockHist() {
    }

    /**
     * Returns five flags from the prices pst yields for assetSymbol. pst must take the symbol as
     * its only parameter and return the price in column 1. Flag k (0 to 4) compares the net share
     * of positive deltas over the first 10*(k+1) rows with a threshold that rises from -0.8 to 0.8
     * in steps of 0.4, so later flags need a stronger run over a longer window. All flags stay
     * false when no rows come back.
     */
    public boolean[] buyOrSell(PreparedStatement pst, String assetSymbol)
    throws SQLException, HydraLockException {
	// Only the first 50 rows feed the deltas, and recordsToRead counts down that budget.
	int recordsToRead = 50;
	int recordCount = 50, recordsRead = 0;
	int positiveDeltas = 0, negativeDeltas = 0;
	int numRecordsRead = 0;
	int arrayIndex = 0;
	BigDecimal lastValue = new BigDecimal(0);
	BigDecimal currentValue = new BigDecimal(0);
	double position = 0.0;
	ResultSet histRs = null;
	// Index k holds the decision for the window that ends at row 10*(k+1).
	boolean shouldTrade[] = {false, false, false, false, false};

	long startTime = System.currentTimeMillis();
	long endTime = 0;
	long deltaTime = 0;

	// At most the first 10 characters of the symbol are logged.
	if (threadDebugFlag)
	    logMessage("Getting trend information for security " + assetSymbol.substring(0, Math.min(10, assetSymbol.length())));

	// The row count is taken first because both loops are driven by counting recordCount down, not
	// by testing for a next row.
	pst.setString(1, assetSymbol);
	histRs = myCommon.tryExecuteQuery(pst);
	recordCount = myCommon.getRowCount(histRs);

	// The first row only seeds lastValue, so it adds to recordsRead but not to the deltas. Once
	// the 50-row budget is spent, each later outer iteration steps one row with recordsToRead
	// below 1, so the inner loop never runs again and later rows change only recordsRead.
	while (recordCount > 0) {
	    histRs = myCommon.tryRsNext(histRs);
	    lastValue = myCommon.getBigDecimal(histRs, 1);
	    recordCount--;
	    recordsToRead--;
	    recordsRead++;

	    while ((recordsToRead>0) && (recordCount>0)) {
		histRs = myCommon.tryRsNext(histRs);
		currentValue = myCommon.getBigDecimal(histRs, 1);
		recordCount--;
		recordsToRead--;
		recordsRead++;
		// A positive delta is a row priced above the row read just before it, and equal prices
		// count as neither. With the newest-first history query, this means the older of the two
		// prices is the higher one.
		if (currentValue.compareTo(lastValue) == 1)
		    positiveDeltas++;
		if (currentValue.compareTo(lastValue) == -1)
		    negativeDeltas++;
		lastValue = currentValue;
		// Each tenth row is a checkpoint that fixes one flag. Example: at row 10 with 6 positive
		// and 2 negative deltas, position is 6/10 - 2/10 = 0.4, so shouldTrade[0] = 0.4 > -0.8 is
		// true. The same 0.4 at row 30 gives shouldTrade[2] = 0.4 > 0.0, also true.
		if ((recordsRead == 10) || (recordsRead == 20) ||
		    (recordsRead == 30) || (recordsRead == 40) ||
		    (recordsRead == 50)) {
		    arrayIndex = recordsRead/10;
		    // position stays strictly between -1 and 1 because the seeding row adds to recordsRead
		    // but never to a delta. At row 50, shouldTrade[4] needs positive minus negative deltas
		    // above 40 of the 49 possible.
		    position = ((double)positiveDeltas/(double)recordsRead) -
		    ((double)negativeDeltas/(double)recordsRead);
		    switch (arrayIndex) {
			case 1:
			    shouldTrade[0] = (position > -0.8);
			    break;

			case 2:
			    shouldTrade[1] = (position > -0.4);
			    break;

			case 3:
			    shouldTrade[2] = (position > 0.0);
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

	// The statement is reused for every symbol, so its parameter is cleared once the result set is
	// closed.
	histRs.close();
	pst.clearParameters();
	lastValue = null;
	currentValue = null;
	histRs = null;

	// With fewer than 50 rows, each flag whose checkpoint was never reached takes the position
	// over all rows read. Example: with 25 rows, flags 0 and 1 were set at rows 10 and 20, and
	// this block sets flags 2, 3 and 4 from the 25-row position. With exactly 20 rows, flag 1
	// keeps its checkpoint value because 20 < 20 is false. With 50 or more rows every checkpoint
	// has fired, so the block is skipped.
	if ((recordsRead>0) && (recordsRead < 50)) {
	    position = ((double)positiveDeltas/(double)recordsRead) -
		((double)negativeDeltas/(double)recordsRead);
	    if (recordsRead < 10)
		shouldTrade[0] = (position > -0.8);
	    if (recordsRead < 20)
		shouldTrade[1] = (position > -0.4);
	    if (recordsRead < 30)
		shouldTrade[2] = (position > 0.0);
	    if (recordsRead < 40)
		shouldTrade[3] = (position > 0.4);
	    if (recordsRead < 50)
		shouldTrade[4] = (position > 0.8);
	}

	if (threadDebugFlag) {
            endTime = System.currentTimeMillis();
            deltaTime = endTime - startTime;
            logMessage("buyOrSell - elapsed time: " + deltaTime);
        }

	return shouldTrade;
    }

    /**
     * Runs the thread from argument parsing to its last pass. Failures caught here are logged and
     * end the thread with a return.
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
	Connection rwConn = null;
	Connection roConn = null;
	Statement commitUndoSt = null;
	ResultSet commitUndoRs = null;
	ResultSet rs = null;
	// Used only to measure heap use, for the debug log and the gcthreshold checks.
	Runtime rt = Runtime.getRuntime();
	PreparedStatement insertStmt = null, updateStmt = null;
	PreparedStatement selectStmt = null, locateStmt = null;
	PreparedStatement updateBuySellPst = null, insertBuySellPst = null;
	PreparedStatement equityHistPst = null;
	AlarmClock myAlarm = new AlarmClock();
	HydraRand randomGen = null;
	Calendar cal = null;
	String phase = null;
	String stockSym = null;
	String parmTranslated = null;
	String driver = null, spyDriver = null, URL = null, replURL = null;
	BigDecimal stockPrice = null, stockDelta = null, newStockPrice = null;
	// Applied again to rwConn after each read commit and each skipped symbol in the pass loop.
	int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	// startTime holds seconds since midnight taken from starttime; it is unrelated to the
	// millisecond timers below.
	int startHour = 0, startMinute = 0, startSecond = 0, startTime = 0, currentTime = 0;
	int i = 0;
	long threadStartTime = 0, passStartTime = 0, passEndTime = 0, sleepTime = 0;
	long pauseInterval = 0;
	// When no runtime argument is given, the time limit never ends a run.
	long runtime = Long.MAX_VALUE;
	int randSeed = 0;
	int equityCount = 0;
	int recordsUpdated = 0;
	int numPasses = 0;
	int passCount = 0;
	int gcThreshold = 0;
	Timestamp historyTimestamp = null;
	// Holds the symbols selected in one pass; it is emptied before the next pass starts.
	Vector symbolVector = new Vector();
	boolean usingReplTargetForReads = false;
	boolean useNativeRandomNumberGen = false;
	boolean useOldDriver = false;
	boolean jdbcSpyOn = false;
	boolean threadsAreSynchronized = true;
	boolean runningROQueries = true;
	boolean userPwdSetupDone = false;
	boolean[] buySellInfo = {false, false, false, false, false};

        // Every setting comes from argList by key. Keys that start with $ carry the basic
        // connection values; the others are optional and stay null when absent.
        username          = (String) argList.get("$username");
        password          = (String) argList.get("$password");
	dbname            = (String) argList.get("$dbname");
	hostname          = (String) argList.get("$host");
	service           = (String) argList.get("$service");
	repldbname        = (String) argList.get("repldbname");
	replhostname      = (String) argList.get("replhostname");
	replservice       = (String) argList.get("replservice");
	realuser          = (String) argList.get("realuser");
	realpass          = (String) argList.get("realpass");
	startRange        = (String) argList.get("startrange");
	endRange          = (String) argList.get("endrange");
	intervalText      = (String) argList.get("interval");
	numPassesText     = (String) argList.get("numpasses");
	randSeedText      = (String) argList.get("randseed");
	runtimeText       = (String) argList.get("runtime");
	gcThresholdText   = (String) argList.get("gcthreshold");
	noSyncText        = (String) argList.get("nosync");
	startTimeText     = (String) argList.get("starttime");
	tilText           = (String) argList.get("til");
	nativeRandomText  = (String) argList.get("usenativerand");
	noROQueryText     = (String) argList.get("noroquery");
	oldDriverText     = (String) argList.get("olddriver");
	jdbcSpyText     = (String) argList.get("jdbcspy");

	// With this default host, the replica test below comes down to whether repldbname or
	// replservice is set.
	if (replhostname == null)
	    replhostname = new String("localhost");

	// Reads move to the replica whenever one is named, and read-only queries are then forced on
	// even if noroquery was given.
	if ((((repldbname != null) && (replhostname != null)) || (replservice != null))) {
	    usingReplTargetForReads = true;
	    runningROQueries = true;
	}

	// realuser and realpass replace the login pair for every connection. The old pair is kept only
	// for the log, and passwords are masked there.
	if ((realuser != null) && (!userPwdSetupDone) && (!realuser.equals(""))) {
            old_username = new String(username);
            old_password = new String(password);
            username = new String(realuser);
            password = new String(realpass);
            userPwdSetupDone = true;;
            logMessage("%%% username/password: " +
                       username + "/********");
            logMessage("%%% old username/password: " +
                       old_username + "/********");
        }

	// These switches act on their presence alone, whatever value they carry.
	if (nativeRandomText != null)
	    useNativeRandomNumberGen = true;
	if (jdbcSpyText != null)
	    jdbcSpyOn = true;
	// Isolation defaults to read committed. til is later matched as s or rr, and any other value
	// means read committed.
	if (tilText == null) {
	    tilText = "rc";
	    isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	}
	// noroquery is ignored while a replica is in use.
	if ((noROQueryText != null) && (!usingReplTargetForReads))
	    runningROQueries = false;
	if (oldDriverText != null)
	    useOldDriver = true;
	if (noSyncText != null)
	    threadsAreSynchronized = false;
	// Missing range bounds become empty strings, so the checks and the statement choice below can
	// test with equals rather than for null.
	if (startRange == null)
	    startRange = "";
	if (endRange == null)
	    endRange = "";

	// parmTranslated is set before each parse so the catch can name the argument that failed.
	// interval and runtime are given in seconds and stored in milliseconds; for example, interval
	// 5 becomes 5000.
	try {
	    parmTranslated = "interval";
	    if (intervalText != null)
		pauseInterval = Integer.parseInt(intervalText)*1000;
	    parmTranslated = "numpasses";
	    if (numPassesText != null)
		numPasses = Integer.parseInt(numPassesText);
	    parmTranslated = "randseed";
	    if (randSeedText != null)
		randSeed = Integer.parseInt(randSeedText);
	    parmTranslated = "runtime";
	    if (runtimeText != null)
		runtime = Integer.parseInt(runtimeText) * 1000;
	    parmTranslated = "gcthreshold";
	    if (gcThresholdText != null)
		gcThreshold = Integer.parseInt(gcThresholdText);

	} catch (NumberFormatException nfe) {
	    System.out.println("Thread " + threadID + " unable to translate " +
			       parmTranslated + " value");
	    logMessage("Unable to translate " + parmTranslated + " value");
	    return;
	}

	// Direct connections need username, dbname, hostname and service, while pooled connections
	// need only dbname. In both modes at least one range bound must be present, and the message
	// lists every empty one.
	if (threadPoolFlag == false) {
	    if ((username.equals("")) || (dbname.equals("")) || (hostname.equals("")) ||
		(service.equals("")) || ((startRange.equals("")) && (endRange.equals("")))) {
		String errorString = "JStockHist - missing parameters:";
		if (username.equals(""))
		    errorString += " username";
		if (dbname.equals(""))
		    errorString += " dbname";
		if (hostname.equals(""))
		    errorString += " hostname";
		if (service.equals(""))
		    errorString += " service";
		if (startRange.equals(""))
		    errorString += " startrange";
		if (endRange.equals(""))
		    errorString += " endrange";
		System.out.println(errorString);
		logMessage(errorString);
		return;
	    }
	} else {
	    if ((dbname.equals("")) || ((startRange.equals("")) && (endRange.equals("")))) {
		String errorString = "JStockHist - missing parameters:";
		if (dbname.equals(""))
		    errorString += " dbname";
		if (startRange.equals(""))
		    errorString += " startrange";
		if (endRange.equals(""))
		    errorString += " endrange";
		System.out.println(errorString);
		logMessage(errorString);
		return;
	    }
	}

	// Symbols compare as strings. A start bound that orders after the end bound, such as start 'M'
	// with end 'A', would select nothing, so the thread stops before any connection is made.
	if ((!startRange.equals("")) && (!endRange.equals(""))) {
	    if (startRange.compareTo(endRange) > 0) {
		System.out.println("JStockHist - startrange '" + startRange +
				   "' is less than endrange '" + endRange + "'");
		return;
	    }
	}

	// isolationLevel is the value the pass loop applies again; the connection setup below maps til
	// the same way on its own.
	if (tilText.equalsIgnoreCase("s"))
	    isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
	if (tilText.equalsIgnoreCase("rr"))
	    isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
	if (!(tilText.equalsIgnoreCase("s")) && !(tilText.equalsIgnoreCase("rr")))
	    isolationLevel = Connection.TRANSACTION_READ_COMMITTED;

	// Synchronized threads register with both sync points before logging in, and the later
	// rendezvous and leave calls pair with these joins.
	if (threadsAreSynchronized)
	    syncPoint.join();

	if (threadsAreSynchronized)
	    loginSyncPoint.join();

	randomGen = new HydraRand(randSeed);
	randomGen.setNativeRandomNumberGenerator(useNativeRandomNumberGen);

	// starttime accepts H, H:M or H:M:S. Example: '14:30' sets startHour 14 and leaves '30', then
	// sets startMinute 30 and leaves '', so the third step is skipped and startTime = 14*3600 +
	// 30*60 = 52200. A part that fails to parse skips the final sum, so startTime stays 0 and the
	// thread does not wait.
	if (startTimeText != null) {
	    savestartTimeText = new String(startTimeText);
	    try {
		i = startTimeText.indexOf(":");
		if ((i>0) || (!startTimeText.equals(""))) {
		    if (i>-1) {
			startHour = Integer.parseInt(startTimeText.substring(0, i));
			startTimeText = startTimeText.substring(i+1, startTimeText.length());
		    }
		    else {
			startHour = Integer.parseInt(startTimeText);
			startTimeText = "";
		    }
		}
		i = startTimeText.indexOf(":");
		if ((i>0) || (!startTimeText.equals(""))) {
		    if (i>-1) {
			startMinute = Integer.parseInt(startTimeText.substring(0, i));
			startTimeText = startTimeText.substring(i+1, startTimeText.length());
		    }
		    else {
			startMinute = Integer.parseInt(startTimeText);
			startTimeText = "";
		    }
		}
		i = startTimeText.indexOf(":");
		if ((i>0) || (!startTimeText.equals(""))) {
		    if (i>-1) {
			startSecond = Integer.parseInt(startTimeText.substring(0, i));
			startTimeText = startTimeText.substring(i+1, startTimeText.length());
		    }
		    else {
			startSecond = Integer.parseInt(startTimeText);
			startTimeText = "";
		    }
		}
		startTime = startHour*3600 + startMinute*60 + startSecond;
	    }
	    catch (NumberFormatException nfe) {}
	}

	try {
	    // Direct mode builds JDBC URLs and opens its own connections; pool mode takes rwConn from
	    // getPooledConnection.
	    if (threadPoolFlag == false) {
		if (useOldDriver == false) {
		    driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
		    Class.forName(driver);

		    // A numeric service is used as the port. Otherwise port -1 is written and the service
		    // goes into serviceName: service 5000 gives ':5000', while service 'svc' gives ':-1'
		    // with serviceName=svc. The replica URL applies the same rule to its own service.
		    try {
			Integer.parseInt(service);
			URL = "jdbc:datadirect:openedge://" + hostname + ":" +
			    service + ";databaseName=" + dbname;
			if (usingReplTargetForReads) {
			    try {
				Integer.parseInt(replservice);
				replURL = "jdbc:datadirect:openedge://" + replhostname + ":" +
				    replservice + ";databaseName=" + repldbname;
			    } catch (NumberFormatException nfe) {
				replURL = "jdbc:datadirect:openedge://" + replhostname + ":" +
				    "-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
			    }
			}
		    } catch (NumberFormatException nfe) {
			URL = "jdbc:datadirect:openedge://" + hostname + ":" +
			    "-1" + ";databaseName=" + dbname + ";serviceName=" + service;
			if (usingReplTargetForReads) {
			    try {
				Integer.parseInt(replservice);
				replURL = "jdbc:datadirect:openedge://" + replhostname + ":" +
				    replservice + ";databaseName=" + repldbname;
			    } catch (NumberFormatException nfe2) {
				replURL = "jdbc:datadirect:openedge://" + replhostname + ":" +
				    "-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
			    }
			}
		    }

		    // Spy logging adds attributes so the main connection logs to spy.log and the replica
		    // connection logs to replspy.log.
		    if (jdbcSpyOn) {
			URL = URL + ";SpyAttributes=(log=(file)spy.log" +
			    ";logTName=yes;timestamp=yes)";
			if (usingReplTargetForReads)
			    replURL = replURL + ";SpyAttributes=(log=(file)replspy.log" +
				";logTName=yes;timestamp=yes)";
		    }

		    // phase names the current step for the message in the SQLException handler.
		    phase = "creating connections";
		    // The read connection autocommits. rwConn does not, so each symbol's writes can be
		    // committed or rolled back together.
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
		    if (tilText.equalsIgnoreCase("s"))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		    if (tilText.equalsIgnoreCase("rr"))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		    if (!(tilText.equalsIgnoreCase("s")) && !(tilText.equalsIgnoreCase("rr")))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} else {
		    // The older driver uses the jdbcprogress URL form, and spy logging wraps the whole URL
		    // instead of adding attributes.
		    driver = "com.progress.sql.jdbc.JdbcProgressDriver";
		    spyDriver = "com.merant.jdbcspy.SpyDriver";
		    Class.forName(driver);
		    if (jdbcSpyOn)
			Class.forName(spyDriver);
		    URL = "jdbc:jdbcprogress:T:" + hostname + ":" +
			service + ":" + dbname;
		    if (usingReplTargetForReads)
			replURL = "jdbc:jdbcprogress:T:" + replhostname + ":" +
			    replservice + ":" + repldbname;
		    if (jdbcSpyOn) {
			URL = "jdbc:spy:{" + URL + "}log=(file)spy.log";
			if (usingReplTargetForReads)
			    replURL = "jdbc:spy:{" + replURL + "}log=(file)replspy.log";
		    }
		    phase = "creating connections";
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
		    if (tilText.equalsIgnoreCase("s"))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		    if (tilText.equalsIgnoreCase("rr"))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		    if (!(tilText.equalsIgnoreCase("s")) && !(tilText.equalsIgnoreCase("rr")))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
	    } else {
		// A failed pool lookup is handled here rather than by the outer handlers, so this branch
		// itself leaves the sync points and lowers histCount before returning.
		try {
		    rwConn = myCommon.getPooledConnection(dbname);
		    if (tilText.equalsIgnoreCase("s"))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		    if (tilText.equalsIgnoreCase("rr"))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		    if (!(tilText.equalsIgnoreCase("s")) && !(tilText.equalsIgnoreCase("rr")))
			rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		    // In pool mode, roConn is only opened for a replica, and replURL is built here for it.
		    // Without a replica, roConn stays null and the reads run on rwConn.
		    if (usingReplTargetForReads) {
			Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
			try {
			    Integer.parseInt(replservice);
			    replURL = "jdbc:datadirect:openedge://" + replhostname + ":" +
				replservice + ";databaseName=" + repldbname;
			} catch (NumberFormatException nfe) {
			    replURL = "jdbc:datadirect:openedge://" + replhostname + ":" +
				"-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
			}
			roConn = DriverManager.getConnection(replURL, username, password);
		    }
		} catch (NamingException e) {
		    System.out.println("ConnectionPoolDataSource lookup failed");
		    logMessage("ConnectionPoolDataSource lookup failed");
		    if (threadsAreSynchronized) {
			syncPoint.leave();
			loginSyncPoint.leave();
		    }
		    synchronized(histCountSync) {
			histCount--;
		    }
		    return;
		}
	    }

	    // Pooled connections reach this point without autocommit turned off, so it is set here for
	    // both modes.
	    rwConn.setAutoCommit(false);
	    // Reads share rwConn when no separate read connection was opened.
	    if (roConn == null)
		roConn = rwConn;

	    // Retrieve the _MyConnection values and dump them to the log file
	    if (threadDebugFlag) {
		// The query runs on roConn when read-only queries are on and on rwConn otherwise; only the
		// first row is logged.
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

	    // Paired with the loginSyncPoint join above, this rendezvous is where synchronized threads
	    // meet once they are logged in.
	    if (threadsAreSynchronized)
		loginSyncPoint.rendezvous();

	    // A start time later today delays the first pass until then, and one already past today
	    // starts at once. Example: startTime 52200 checked at 14:00:00 (50400) sleeps 1800
	    // seconds, passed as 1800000 ms.
	    if (startTime > 0) {
		cal = Calendar.getInstance();
		currentTime = cal.get(Calendar.HOUR_OF_DAY)*3600 +
		    cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.SECOND);
		if (startTime > currentTime) {
		    logMessage("Sleeping until " + savestartTimeText);
		    myAlarm.sleepRelative((startTime - currentTime)*1000L);
		}
	    }

	    phase = "preparing statements";

	    // History and price writes go through rwConn, while the symbol lookup and the history read
	    // use roConn, which may be the replica.
	    insertStmt = rwConn.prepareStatement("insert into pub.stockhist values (?, ?, ?)",
	        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    updateStmt = rwConn.prepareStatement("update pub.stockinfo set " +
		    "stockprice = ? where stocksym = ?",
	        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    locateStmt = roConn.prepareStatement("select * from pub.stockinfo where " +
		    "stocksym = ?",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    // The order by puts the newest prices first, so buyOrSell's windows cover the most recent
	    // history.
	    equityHistPst = roConn.prepareStatement("select stockprice " +
		    "from pub.stockhist where stocksym = ? and " +
		    "infotimestamp > '1/1/1970' order by stocksym, infotimestamp desc",
	        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    // These two form an upsert: the update runs first, and the insert runs only when the
	    // update touched no row.
	    updateBuySellPst = rwConn.prepareStatement("update pub.stockbuyorsell set " +
		    "stockbuyorsell1 = ?, stockbuyorsell2 = ?, stockbuyorsell3 = ?, " +
		    "stockbuyorsell4 = ?, stockbuyorsell5 = ? where " +
		    "stocksym = ?",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    insertBuySellPst = rwConn.prepareStatement("insert into pub.stockbuyorsell values " +
		    "(?, ?, ?, ?, ?, ?)",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    // The select takes one of three shapes. An end bound alone gives stocksym < end, a start
	    // bound alone gives stocksym >= start, and both give start <= stocksym < end. Example:
	    // start 'A' with end 'M' selects 'A' and 'LZ' but not 'M'. With a replica the select runs
	    // there, otherwise on rwConn.
	    if (usingReplTargetForReads) {
		if (startRange.equals("")) {
		    selectStmt = roConn.prepareStatement("select * from pub.stockinfo where " +
			    "stocksym < ?",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		if (endRange.equals("")) {
		    selectStmt = roConn.prepareStatement("select * from pub.stockinfo where " +
			    "stocksym >= ?",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		if ((!startRange.equals("")) && (!endRange.equals(""))) {
			selectStmt = roConn.prepareStatement("select * from pub.stockinfo where " +
					 "stocksym >= ? and stocksym < ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
	    } else {
		if (startRange.equals("")) {
		    selectStmt = rwConn.prepareStatement("select * from pub.stockinfo where " +
			    "stocksym < ?",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		if (endRange.equals("")) {
		    selectStmt = rwConn.prepareStatement("select * from pub.stockinfo where " +
			    "stocksym >= ?",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		if ((!startRange.equals("")) && (!endRange.equals(""))) {
			selectStmt = rwConn.prepareStatement("select * from pub.stockinfo where " +
					 "stocksym >= ? and stocksym < ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
	    }
	    // Ends the transaction rwConn holds after setup; the read side is committed only when it
	    // is a replica without autocommit.
	    rwConn.commit();
	    if (usingReplTargetForReads && !roConn.getAutoCommit())
		roConn.commit();
	    threadStartTime = System.currentTimeMillis();

            // Each outer iteration is one pass. The inner loop repeats only the symbol select
            // after a HydraLockException, and it always ends with break or return.
            while (true) {
		passStartTime = System.currentTimeMillis();
		phase = "binding selection parameters";
		// The bindings match the statement shape chosen at prepare time: one parameter for a
		// single bound, two when both are set.
		if (startRange.equals("")) {
		    selectStmt.setString(1, endRange);
		}
		if (endRange.equals("")) {
		    selectStmt.setString(1, startRange);
		}
		if ((!startRange.equals("")) && (!endRange.equals(""))) {
		    selectStmt.setString(1, startRange);
		    selectStmt.setString(2, endRange);
		}

		phase = "creating result set";
		while (true) {
		    try {
			rs = myCommon.tryExecuteQuery(selectStmt);
		    } catch (HydraLockException hex) {
			continue;
		    }
		    // Symbols are copied out so the result set can be closed and its read committed before
		    // any writes begin.
		    equityCount = myCommon.getRowCount(rs);

		    for (i = 0; i < equityCount; i++) {
			rs = myCommon.tryRsNext(rs);
			symbolVector.add(myCommon.getString(rs, "stocksym"));
		    }

		    rs.close();
		    selectStmt.clearParameters();
		    rwConn.commit();
		    if (usingReplTargetForReads && !roConn.getAutoCommit())
			roConn.commit();
		    // isolationLevel is applied again after each commit; the same happens after every
		    // skipped symbol below.
		    rwConn.setTransactionIsolation(isolationLevel);
		    // Synchronized threads meet here once their symbol lists are read, before any price is
		    // written.
		    if (threadsAreSynchronized)
			syncPoint.rendezvous();
		    for (i = 0; i<symbolVector.size(); i++) {
			stockSym = (String)symbolVector.elementAt(i);
			if (threadDebugFlag)
			    logMessage("Updating price on stock " + stockSym.substring(0, Math.min(10, stockSym.length())));
			try {
			    // A symbol no longer in stockinfo is skipped. Its read is committed only when the
			    // locating connection does not autocommit.
			    locateStmt.setString(1, stockSym);
			    rs = myCommon.tryExecuteQuery(locateStmt);
			    if (myCommon.getRowCount(rs) == 0) {
				rs.close();
				if (!locateStmt.getConnection().getAutoCommit())
				    locateStmt.getConnection().commit();
				rwConn.setTransactionIsolation(isolationLevel);
				continue;
			    }
			    rs = myCommon.tryRsNext(rs);
			    stockPrice = myCommon.getBigDecimal(rs, "stockprice");
			    rs.close();
			    locateStmt.clearParameters();
			    if (!locateStmt.getConnection().getAutoCommit())
				locateStmt.getConnection().commit();
			} catch (HydraLockException hex) {
			    logMessage("Unable to access stock " + stockSym);
			    if (!locateStmt.getConnection().getAutoCommit())
				locateStmt.getConnection().rollback();
			    rwConn.setTransactionIsolation(isolationLevel);
			    continue;
			}
			// The random value is divided by 8, so the price moves in eighths; for example, 37
			// gives 4.625 and -80 gives -10.0. The new price is then clamped between Settings.ZERO
			// and Settings.MAXSTOCKPRICE.
			stockDelta = new BigDecimal((double)randomGen.getRand(-80, 80)/8);
			newStockPrice = stockPrice.add(stockDelta);
			if (newStockPrice.compareTo(Settings.ZERO) == -1)
			    newStockPrice = Settings.ZERO;
			if (newStockPrice.compareTo(Settings.MAXSTOCKPRICE) == 1)
			    newStockPrice = Settings.MAXSTOCKPRICE;
			try {
			    // The history row stores the price from before this change, stamped with the
			    // current time. stockinfo then receives the new price, so the history trails the
			    // live price by one step.
			    insertStmt.setString(1, stockSym);
			    historyTimestamp = new Timestamp(System.currentTimeMillis());
			    insertStmt.setTimestamp(2, historyTimestamp);
			    insertStmt.setBigDecimal(3, myCommon.trimDigits(stockPrice));
			    phase = "inserting stock history record";
			    recordsUpdated = myCommon.tryExecuteUpdate(insertStmt);
			    insertStmt.clearParameters();
			    // Any count other than one rolls back this symbol's uncommitted writes and moves
			    // on to the next symbol.
			    if (recordsUpdated != 1) {
				System.out.println("Thread " + threadID + "Unable to insert " +
					       "stock history record");
				logMessage("Unable to insert stock history record");
				rwConn.rollback();
				continue;
			    }
			    phase = "updating stock information record";
			    updateStmt.setBigDecimal(1, myCommon.trimDigits(newStockPrice));
			    updateStmt.setString(2, stockSym);
			    recordsUpdated = myCommon.tryExecuteUpdate(updateStmt);
			    updateStmt.clearParameters();
			    if (recordsUpdated != 1) {
				System.out.println("Thread " + threadID + "Incorrect " +
					       "update count: " + recordsUpdated);
				logMessage("Incorrect update count: " + recordsUpdated);
				rwConn.rollback();
				continue;
			    }
			    // buyOrSell runs on the history statement after the price update and before the
			    // commit.
			    buySellInfo = buyOrSell(equityHistPst, stockSym);
			    updateBuySellPst.setBoolean(1, buySellInfo[0]);
			    updateBuySellPst.setBoolean(2, buySellInfo[1]);
			    updateBuySellPst.setBoolean(3, buySellInfo[2]);
			    updateBuySellPst.setBoolean(4, buySellInfo[3]);
			    updateBuySellPst.setBoolean(5, buySellInfo[4]);
			    updateBuySellPst.setString(6, stockSym);
			    recordsUpdated = myCommon.tryExecuteUpdate(updateBuySellPst);
			    // When the symbol has no flags row yet, one is inserted with the symbol first,
			    // followed by the five flags.
			    if (recordsUpdated == 0) {
				insertBuySellPst.setString(1, stockSym);
				insertBuySellPst.setBoolean(2, buySellInfo[0]);
				insertBuySellPst.setBoolean(3, buySellInfo[1]);
				insertBuySellPst.setBoolean(4, buySellInfo[2]);
				insertBuySellPst.setBoolean(5, buySellInfo[3]);
				insertBuySellPst.setBoolean(6, buySellInfo[4]);
				recordsUpdated = myCommon.tryExecuteUpdate(insertBuySellPst);
				if (recordsUpdated != 1) {
				    System.out.println("Thread " + threadID + "Incorrect " +
						   "insert count: " + recordsUpdated);
				    logMessage("Incorrect insert count: " + recordsUpdated);
				    rwConn.rollback();
				    continue;
				}
			    }
			    // One commit covers the history insert, the price update and the flags, because
			    // each failure path before it rolls all of them back.
			    rwConn.commit();
			} catch (HydraLockException hex) {
			    logMessage("Unable to process history on stock " + stockSym);
			    rwConn.rollback();
			    continue;
			}
			// The vector is emptied after the last symbol. A continue on the last symbol skips
			// this clear, so the vector is also emptied after the loop.
			if ((i==(symbolVector.size() - 1))||(symbolVector.size()==0))
			    symbolVector.removeAllElements();
		    }
		    symbolVector.removeAllElements();
		    
		    // Pass time is logged for every pass, with a pass number only when a pass limit is
		    // set.
		    passEndTime = System.currentTimeMillis();
		    if (numPasses == 0)
			logMessage("Completed stock information pass " + "(" +
				(passEndTime - passStartTime) + " msec)");
		    else
			logMessage("Completed stock information pass " +
				(passCount+1) + " of " + numPasses + " (" +
				(passEndTime - passStartTime) + " msec)");
		    if (threadDebugFlag)
			logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));

		    // A second meeting point closes the pass for synchronized threads.
		    if (threadsAreSynchronized)
			syncPoint.rendezvous();
		    rs=null;
		    phase=null;
		    stockSym=null;
		    parmTranslated=null;
		    stockPrice=null;
		    stockDelta=null;
		    newStockPrice=null;
		    historyTimestamp=null;
		    // Parameters are cleared so that no binding carries into the next pass.
		    insertStmt.clearParameters();
		    updateStmt.clearParameters();
		    selectStmt.clearParameters();
		    locateStmt.clearParameters();
		    // passCount is incremented here on every pass, because the left operand is always
		    // evaluated; the stop test below depends on this. No sleep follows the last pass of a
		    // limited run. Example: with numPasses 3, the thread sleeps after passes 1 and 2 only.
		    if (((++passCount < numPasses) || (numPasses == 0)) && (pauseInterval>0)) {
			logMessage("Sleeping for " + pauseInterval + " msec");
			myAlarm.sleepRelative(pauseInterval);
		    }
		    // arriveCount counts threads that have finished a pass. When it equals histCount, the
		    // number of live threads, heap use is checked against gcthreshold and the count starts
		    // again. The second reset handles the case where heap use is under the threshold.
		    if (gcThreshold>0) {
			synchronized(gcArriveSync) {
			    arriveCount++;
			    if ((arriveCount == histCount)&&
				((rt.totalMemory() - rt.freeMemory()) > gcThreshold)) {
				logMessage("Running garbage collection");
				System.gc();
				arriveCount = 0;
			    }
			    if (arriveCount==histCount)
				arriveCount=0;
			}
		    }
		    // The thread stops once the time since its first pass began exceeds runtime, or after
		    // numPasses passes, where 0 means no pass limit. Both are checked only at the end of a
		    // pass, so runtime 60 (60000 ms) can be overrun by a long pass.
		    if ((((passEndTime - threadStartTime) > runtime) && (runtime>0)) ||
			((passCount == numPasses) && (numPasses >0))) {
			if (threadsAreSynchronized) {
			    syncPoint.leave();
			    loginSyncPoint.leave();
			}
			rwConn.close();
			if (usingReplTargetForReads)
			    roConn.close();
			synchronized(histCountSync) {
			    histCount--;
			}
			if ((gcThreshold > 0) &&
			    ((rt.totalMemory() - rt.freeMemory()) > gcThreshold)) {
			    logMessage("Running garbage collection");
			    System.gc();
			}
			return;
		    }
		    break;
		}
	    }
	}catch (SQLException ex) {
	    System.out.println("Thread " + threadID + " failed " + phase);
	    System.out.println("Message:  " + ex.getMessage());
	    logMessage("Failed " + phase);
	    logMessage("SQLState:   " + ex.getSQLState());
	    logMessage("Message:    " + ex.getMessage());
	    logMessage("Error code: " + ex.getErrorCode());

	    if (threadDebugFlag) {
		// Every thread of this class locks the same Class object, so their stack traces print one
		// at a time.
		synchronized(getClass()) {
		    ex.printStackTrace();
		}
	    }

	    if (rwConn != null) {
		try {
		    rwConn.close();
		} catch (SQLException ez) {}
	    }

	    if (roConn != null) {
		try {
		    roConn.close();
		} catch (SQLException ez) {}
	    }

	    if (threadsAreSynchronized) {
		syncPoint.leave();
		loginSyncPoint.leave();
	    }
	    synchronized(histCountSync) {
		histCount--;
	    }
	    if ((gcThreshold > 0) &&
		((rt.totalMemory() - rt.freeMemory()) > gcThreshold)) {
		logMessage("Running garbage collection");
		System.gc();
	    }
	    return;
	} catch (ClassNotFoundException fex) {
	    System.out.println("Unable to instantiate JDBC driver");
	    logMessage("Unable to instantiate JDBC driver");
	    if (threadDebugFlag) {
		synchronized(getClass()) {
		    fex.printStackTrace();
		}
	    }
	    if (threadsAreSynchronized) {
		syncPoint.leave();
		loginSyncPoint.leave();
	    }
	    synchronized(histCountSync) {
		histCount--;
	    }
	    if ((gcThreshold > 0) &&
		((rt.totalMemory() - rt.freeMemory()) > gcThreshold)) {
		logMessage("Running garbage collection");
		System.gc();
	    }
	    return;
	} catch (Exception e) {
	    System.out.println("Unexpected exception received");
	    logMessage("Unexpected exception received");
	    if (threadDebugFlag) {
		synchronized(getClass()) {
		    e.printStackTrace();
		}
	    }
	    if (rwConn != null) {
		try {
		    rwConn.close();
		} catch (SQLException ez) {}
	    }

	    if (roConn != null) {
		try {
		    roConn.close();
		} catch (SQLException ez) {}
	    }

	    if (threadsAreSynchronized) {
		syncPoint.leave();
		loginSyncPoint.leave();
	    }
	    synchronized(histCountSync) {
		histCount--;
	    }
	    if ((gcThreshold > 0) &&
		((rt.totalMemory() - rt.freeMemory()) > gcThreshold)) {
		logMessage("Running garbage collection");
		System.gc();
	    }
	    return;
	}
    }
}
