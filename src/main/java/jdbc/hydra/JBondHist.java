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

///////////////////////////////////////////////////////
// This class makes minor adjustments to bond prices //
// and generates history records.  This program      //
// generates an equal number of inserts and updates  //
///////////////////////////////////////////////////////

public class JBondHist extends JHistParent
{
    private Common myCommon = new Common();

    /**
     * Reads the price history, newest first, for one symbol, using the bound statement's first
     * parameter. It returns five buy/sell flags with rising thresholds. A symbol with no history
     * returns all false. The statement's parameters are cleared before returning, so pst can be
     * reused for the next symbol.
     */
    public boolean[] buyOrSell(PreparedStatement pst, String assetSymbol)
        throws SQLException, HydraLockException {

        ////////////////////////////////////////////////////
        // This method calculates what percentage of past //
        // history entries are higher than past entries.  //
        // If that percentage is above the given values,  //
        // the buy or sell flag is set to true.           //
        ////////////////////////////////////////////////////

        int recordsToRead = 50;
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
        boolean[] shouldTrade = {false,false,false,false,false};
        long startTime = System.currentTimeMillis();
        long endTime = 0;
        long deltaTime = 0;

        // At most the first 10 characters of the symbol are logged, and only when debug logging is on.
        if (threadDebugFlag) logMessage ("Getting trend information for security " + assetSymbol.substring(0,Math.min(10,assetSymbol.length())));

        pst.setString(1, assetSymbol);

        histRs = myCommon.tryExecuteQuery(pst);
        recordCount = myCommon.getRowCount(histRs);

        // recordsToRead is never reset, so the outer loop reads at most 50 records. After that the
        // outer loop keeps going with no inner reads, and recordCount only counts down on the row
        // read at the top of each outer pass.
        while (recordCount > 0) {

            // Seek to first record, set it as lastValue, go through all of
            // the price history, tabulate how many times the transaction price
            // goes up or down and determine whether the security needs to be
            // bought or sold.  do this for each block of ten history records
            // processed.

            histRs = myCommon.tryRsNext(histRs);
            // The first row of a pass is only a baseline. It moves recordCount and recordsRead
            // without adding a delta, so over the whole method there are at most recordsRead - 1
            // deltas.
            lastValue = myCommon.getBigDecimal(histRs, 1);
            recordCount--;
            recordsToRead--;
            recordsRead++;

            while (recordsToRead > 0 && recordCount > 0) {
                histRs = myCommon.tryRsNext(histRs);
                currentValue = myCommon.getBigDecimal(histRs, 1);
                recordCount--;
                recordsToRead--;
                recordsRead++;

                if (currentValue.compareTo(lastValue) == 1) positiveDeltas++;
                if (currentValue.compareTo(lastValue) == -1) negativeDeltas++;

                lastValue = currentValue;

                // recordsRead only reaches these values inside the inner loop, so each checkpoint
                // (10, 20, 30, 40, 50) is checked once. Each checkpoint sets the one flag whose
                // index matches recordsRead / 10.
                if (recordsRead == 10 ||
                    recordsRead == 20 ||
                    recordsRead == 30 ||
                    recordsRead == 40 ||
                    recordsRead == 50) {

                    // Every ten records, calculate the position on the
                    // records read and figure out whether the
                    // security needs to be bought or sold.

                    arrayIndex = recordsRead/10;
                    // Position is the share of rising steps minus the share of falling steps, so
                    // it stays between -1 and +1. Equal prices count toward neither side. For
                    // example, 6 rises and 2 falls over 10 records give 0.6 - 0.2 = 0.4.
                    position = (double)positiveDeltas/recordsRead-(double)negativeDeltas/recordsRead;

                    // Each flag needs a higher bar than the one before it, from -0.80 up to +0.80.
                    // For a price run that keeps rising, the later flags only turn true once
                    // enough rising history has built up.
                    switch (arrayIndex) {
                        case 1:
                            shouldTrade[0] = (position > -0.80);
                            break;
                        case 2:
                            shouldTrade[1] = (position > -0.40);
                            break;
                        case 3:
                            shouldTrade[2] = (position > 0.00);
                            break;
                        case 4:
                            shouldTrade[3] = (position > 0.40);
                            break;
                        case 5:
                            shouldTrade[4] = (position > 0.80);
                            break;
                    }
                }
            }

        }

        // Memory cleanup

        histRs.close();
        // The caller binds a new symbol on every call, so clearing here keeps the previous symbol
        // from carrying over.
        pst.clearParameters();

        lastValue = null;
        currentValue = null;
        histRs = null;

        // If there were not enough history records to get a full sampling,
        // set the buy sell flags accordingly

        if (recordsRead > 0 && recordsRead < 50) {

            position = (double)positiveDeltas/recordsRead-(double)negativeDeltas/recordsRead;

            if (recordsRead < 10) shouldTrade[0] = (position > -0.80);
            if (recordsRead < 20) shouldTrade[1] = (position > -0.40);
            if (recordsRead < 30) shouldTrade[2] = (position > 0.00);
            if (recordsRead < 40) shouldTrade[3] = (position > 0.40);
            if (recordsRead < 50) shouldTrade[4] = (position > 0.80);
        }

        if (threadDebugFlag) {

            endTime = System.currentTimeMillis();
            deltaTime = endTime - startTime;
            logMessage ("buyOrSell - elapsed time: " + deltaTime);
        }

        return shouldTrade;
    }

    public void run()
    {
        int numPasses = 0;
        int passCount = 0;
        int startHour = 0;
        int startMinute = 0;
        int startSecond = 0;
        int startTime = 0;
        int currentTime = 0;
        long threadStartTime = 0;
        long passStartTime = 0;
        long passEndTime = 0;
        long sleepTime = 0;
        long pauseInterval = 0;
        long runtime = Long.MAX_VALUE;
        int randSeed = 0;
        int equityCount = 0;
        int recordsUpdated = 0;
        int gcThreshold = 0;
        int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        int i = 0;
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
        String bondSym = null;
        String bondName = null;
        String parmTranslated = null;
        String driver = null;
        String spyDriver = null;
        String URL = null;
        String replURL = null;
        BigDecimal bondFaceValue = null;
        BigDecimal bondPrice = null;
        BigDecimal bondDelta = null;
        BigDecimal bondYield = null;
        BigDecimal bondInterestRate = null;
        BigDecimal newBondPrice = null;
        Timestamp historyTimestamp = null;
        Vector symbolVector = new Vector();
        boolean usingReplTargetForReads = false;
        boolean useNativeRandomNumberGen = false;
        boolean useOldDriver = false;
        boolean jdbcSpyOn = false;
        boolean threadsAreSynchronized = true;
        boolean runningROQueries = true;
        boolean userPwdSetupDone = false;
        boolean[] buySellInfo = {false,false,false,false,false};

        // Connection parameters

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

        // If the replication hostname wasn't specified, make "localhost"
        // the replication host

        if (replhostname == null) replhostname = new String("localhost");

        // Should the connection pointed to by the replication parameters be used?

        if ((repldbname != null && replhostname != null) || (replservice != null)) {

            // Because repldbname or replservice was specified, the assumption is made that a replication
            // connection should be used for read operations.  usingReplTargetForReads makes sure that
            // replication connection information is used to connect while runningROQueries makes
            // sure that a read-only connection is opened.

            usingReplTargetForReads = true;
            runningROQueries = true;
        }

        // Check if real user/password used

        if (realuser != null && !realuser.equals("") && userPwdSetupDone == false) {

            old_username = new String(username);
            old_password = new String(password);

            username = new String(realuser);
            password = new String(realpass);

            userPwdSetupDone = true;

            logMessage ("%%% username: " + username);
            logMessage ("%%% old username: " + old_username);
        }

        // Native random number generator?

        if (nativeRandomText != null) useNativeRandomNumberGen = true;

        // JDBCSpy driver?

        if (jdbcSpyText != null) jdbcSpyOn = true;

        // Seed the transaction isolation level string?

        if (tilText == null) { tilText = "rc"; isolationLevel = Connection.TRANSACTION_READ_COMMITTED; }

        // Perform only read-write operations?  This flag will be ignored if a replication target
        // for reads has been specified.

        if (noROQueryText != null && usingReplTargetForReads == false) runningROQueries = false;

        // Old Progress driver?

        if (oldDriverText != null) useOldDriver = true;

        // Should thread synchronization be performed?

        if (noSyncText != null) threadsAreSynchronized = false;

        // Seed the start and end range values

        if (startRange == null) startRange = "";
        if (endRange == null) endRange = "";

        // Translate the numeric parameters; times are given in seconds

         try {

            parmTranslated = "interval";
            // The seconds are multiplied as int before being widened, so values above about
            // 2147483 seconds overflow.
            if (intervalText != null) pauseInterval = Integer.parseInt(intervalText) * 1000;

            parmTranslated = "numpasses";
            if (numPassesText != null) numPasses = Integer.parseInt(numPassesText);

            parmTranslated = "randseed";
            if (randSeedText != null) randSeed = Integer.parseInt(randSeedText);

            parmTranslated = "runtime";
            if (runtimeText != null) runtime = Integer.parseInt(runtimeText) * 1000;

            parmTranslated = "gcthreshold";
            if (gcThresholdText != null) gcThreshold = Integer.parseInt(gcThresholdText);

        } catch (NumberFormatException e) {

            System.out.println ("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage ("Unable to translate " + parmTranslated + " value");
            return;

        } // end try-catch NumberFormatException

        // Did we get the connection parameters we need?

        if (threadPoolFlag == false) {

            // These checks call equals on username, dbname, hostname and service. If any of them
            // is missing from argList, this throws NullPointerException.
            if (username.equals("") ||
                dbname.equals("") ||
                hostname.equals("") ||
                service.equals("") ||
                (startRange.equals("") && endRange.equals(""))){
    
                // Nope - return to the caller

                String errorString = "JBondHist - missing parameters:";
                if (username.equals("")) errorString = errorString + " username";
                if (dbname.equals("")) errorString = errorString + " dbname";
                if (hostname.equals("")) errorString = errorString + " hostname";
                if (service.equals("")) errorString = errorString + " service";
                if (startRange.equals("")) errorString = errorString + " startrange";
                if (endRange.equals("")) errorString = errorString + " endrange";

                System.out.println (errorString);
                logMessage(errorString);

                return;

            }

        } else {

            // Starting a thread in a connection pool, so there's no
            // need to check for username, hostname, and service parms

            if (dbname.equals("") ||
                (startRange.equals("") && endRange.equals(""))){
    
                // Nope - return to the caller

                String errorString = "JBondHist - missing parameters:";
                if (dbname.equals("")) errorString = errorString + " dbname";
                if (startRange.equals("")) errorString = errorString + " startrange";
                if (endRange.equals("")) errorString = errorString + " endrange";

                System.out.println (errorString);
                logMessage(errorString);

                return;

            }
    
        } // end test for threadPoolFlag

        // Check for batch beginning key must be less than ending key

        if (startRange.equals("") == false && endRange.equals("") == false) {

            // This rejects a start key greater than the end key. Keys are compared as strings, so
            // "B10" sorts before "B9".
            if (startRange.compareTo(endRange) > 0) {

                System.out.println ("JBondHist - startrange '" + startRange + "' is less than endrange '" + endRange + "'");
                return;
            }
        }

        // Determine the transaction isolation level

        if (tilText.equalsIgnoreCase("s")) isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        if (tilText.equalsIgnoreCase("rr")) isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        if (!tilText.equalsIgnoreCase("s") &&
            !tilText.equalsIgnoreCase("rr")) isolationLevel = Connection.TRANSACTION_READ_COMMITTED;

        // Threads are ready now

        if (threadsAreSynchronized) syncPoint.join();
        if (threadsAreSynchronized) loginSyncPoint.join();

        // Seed the rand function

        randomGen = new HydraRand(randSeed);
        randomGen.setNativeRandomNumberGenerator(useNativeRandomNumberGen);

        // If a start time has been indicated, wait until that start time

        if (startTimeText != null) {

            // Calculate the number of seconds past midnight the start time indicated

            savestartTimeText = new String(startTimeText);

            try {

                // The start time is read as H, H:M or H:M:S, in seconds past midnight; for
                // example, "14:30" gives 52200. A bad number sets startTime to 0, which means the
                // thread does not wait.
                i = startTimeText.indexOf(":");

                if ((i > 0) || (!startTimeText.equals(""))) {
    
                    if (i > -1) {
    
                        startHour = Integer.parseInt(startTimeText.substring(0,i));
                        startTimeText = startTimeText.substring(i + 1,startTimeText.length());
    
                    } else {
    
                        startHour = Integer.parseInt(startTimeText);
                        startTimeText = "";
                    }
                } // end if

                i = startTimeText.indexOf(":");

                if ((i > 0) || (!startTimeText.equals(""))) {
    
                    if (i > -1) {
    
                        startMinute = Integer.parseInt(startTimeText.substring(0,i));
                        startTimeText = startTimeText.substring(i + 1,startTimeText.length());
    
                    } else {
    
                        startMinute = Integer.parseInt(startTimeText);
                        startTimeText = "";
                    }
                } // end if

                i = startTimeText.indexOf(":");

                if ((i > 0) || (!startTimeText.equals(""))) {
    
                    if (i > -1) {
    
                        startSecond = Integer.parseInt(startTimeText.substring(0,i));
                        startTimeText = startTimeText.substring(i + 1,startTimeText.length());
    
                    } else {
    
                        startSecond = Integer.parseInt(startTimeText);
                        startTimeText = "";
                    }
                } // end if

                startTime = (startHour * 3600) + (startMinute * 60) + startSecond;

            } catch (NumberFormatException nfe) {

                // invalid start time, don't wait

                startTime = 0;

            } // end try / catch

        } else {

            startTime = 0;

        } // end if startTimeText

        // What if thread fails connect?

        try {

            // Connect to the database, prepare statements, and run the
            // update and insert in batches

            if (threadPoolFlag == false) {

                // Instantiate the JDBC driver using Class.forName().  The OpenEdge driver
                // "com.ddtek.jdbc.openedge.OpenEdgeDriver" is used unless the old Progress
                // driver "com.progress.sql.jdbc.JdbcProgressDriver" was requested.

                if (useOldDriver == false) {

                    driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
                    Class.forName(driver);

                    // Instantiate the right URL depending on whether the service is a number or a name

                    try {
    
                        // A numeric service is used as a port. Any other value is passed as
                        // serviceName with port -1. replservice is tested the same way, on its
                        // own.
                        Integer.parseInt(service);
                        URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
        
                        if (usingReplTargetForReads) {

                            try {
        
                                // End point is a port number

                                Integer.parseInt(replservice);
                                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
        
                            } catch (NumberFormatException nfe) {
    
                                // End point is a service name

                                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + "-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
                            }
                        }

                    } catch (NumberFormatException nfe) {

                        URL = "jdbc:datadirect:openedge://" + hostname + ":" + "-1" + ";databaseName=" + dbname + ";serviceName=" + service;
        
                        if (usingReplTargetForReads) {

                            try {
        
                                // End point is a port number

                                Integer.parseInt(replservice);
                                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
        
                            } catch (NumberFormatException nfe2) {
    
                                // End point is a service name

                                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + "-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
                            }
                        }
    
                    }
    
                    // Spy on everything?

                    if (jdbcSpyOn) {

                        URL = URL + ";SpyAttributes=(log=(file)spy.log;logTName=yes;timestamp=yes)";

                        if (usingReplTargetForReads) {

                            replURL = replURL + ";SpyAttributes=(log=(file)replspy.log;logTName=yes;timestamp=yes)";
                        }
                    }

                } else {

                    driver = "com.progress.sql.jdbc.JdbcProgressDriver";
                    spyDriver = "com.ddtek.jdbcspy.SpyDriver";
                    Class.forName(driver);

                    // Spy on everything?

                    if (jdbcSpyOn) {

                        Class.forName(spyDriver);
                    }

                    // Build the connection URLs

                    URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;

                    if (usingReplTargetForReads) {

                        replURL = "jdbc:jdbcprogress:T:" + replhostname + ":" + replservice + ":" + repldbname;
                    }

                    // Spy on everything?

                    if (jdbcSpyOn) {

                        URL = "jdbc:spy:{" + URL + "}log=(file)spy.log";

                        if (usingReplTargetForReads) {

                            replURL = "jdbc:spy:{" + replURL + "}log=(file)replspy.log";
                        }
                    }
                }
    
                phase = "creating connection";

                // Create a read-only connection?

                if (runningROQueries) {

                    if (usingReplTargetForReads == false) {

                        // Using base target as a source for reads, base target is connection we want

                        roConn = DriverManager.getConnection(URL, username, password);
                        roConn.setAutoCommit(true);

                    } else {

                        // Using repl target as a source for reads

                        roConn = DriverManager.getConnection(replURL, username, password);
                        roConn.setAutoCommit(true);
                    }
                }
     
                // Get the read-write connection

                rwConn = DriverManager.getConnection(URL, username, password);
                // rwConn runs with manual commit, so each bond's history insert, price update and
                // flag change commit or roll back together.
                rwConn.setAutoCommit(false);

                // Set the transaction isolation level based on the parameter passed in

                if (tilText.equalsIgnoreCase("s")) rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                if (tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                if (!tilText.equalsIgnoreCase("s") &&
                    !tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    
            } else {

                // Use a connection pool, get the pooled connections

                try {

                    rwConn = myCommon.getPooledConnection(dbname);

                    // Set the transaction isolation level based on the parameter passed in

                    if (tilText.equalsIgnoreCase("s")) rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                    if (tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                    if (!tilText.equalsIgnoreCase("s") &&
                        !tilText.equalsIgnoreCase("rr")) rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                    // Replication read target?

                    if (usingReplTargetForReads) {

                        // replURL is only built on the direct path, so build it here too

                        Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
                        try {
                            Integer.parseInt(replservice);
                            replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
                        } catch (NumberFormatException nfe) {
                            replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + "-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
                        }
                        roConn = DriverManager.getConnection(replURL, username, password);
                    }

                } catch (NamingException e) {

                    System.out.println ("ConnectionPoolDataSource lookup failed");
                    logMessage ("ConnectionPoolDataSource lookup failed");

                    if (threadsAreSynchronized) {

                        syncPoint.leave();
                        loginSyncPoint.leave();
                    }

                    synchronized (histCountSync) {

                        histCount--;
                    }

                    return;

                } // end try with NamingException

            } // end if jdbc connection pooling

            // This is set again so a pooled connection also runs with manual commit.
            rwConn.setAutoCommit(false);

            // Reads use the read-write connection when no read-only connection was opened
            if (roConn == null) roConn = rwConn;

            // Output client-id information

            if (threadDebugFlag) {

                if (runningROQueries)
                     commitUndoSt = roConn.createStatement();
                else
                     commitUndoSt = rwConn.createStatement();

                commitUndoRs = commitUndoSt.executeQuery("select \"_MyConn-UserId\", \"_MyConn-Pid\" from pub.\"_MyConnection\"");

                if (commitUndoRs.next()) {

                    logMessage ("Client user ID: " + commitUndoRs.getInt(1));
                    logMessage ("Client server ID: " + commitUndoRs.getInt(2));

                } else {

                    logMessage ("Process and client ID not available");
                }

                // Memory cleanup

                commitUndoRs.close();
                commitUndoSt.close();

            } // end if debug statement

            // Login portion of thread is done, hold for a synch point

            if (threadsAreSynchronized) loginSyncPoint.rendezvous();

            // Sleep until the start time, if necessary

            if (startTime > 0) {

                // Start times are compared as seconds past midnight on the local clock.
                cal = Calendar.getInstance();
                currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 3600) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);

                // A start time that has already passed today does not wait until tomorrow. The
                // thread starts right away.
                if (startTime > currentTime) {

                    logMessage ("Sleeping until " + savestartTimeText);
                    myAlarm.sleepRelative((startTime - currentTime) * 1000L);
                }
            }

            // Prepare the statement to insert bond history records

            phase = "preparing statements";
            insertStmt = rwConn.prepareStatement("insert into pub.bondhist values (?, ?, ?, ?, ?, ?)",
                         ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Prepare the query to update the bond price in the database

            updateStmt = rwConn.prepareStatement("update pub.bondinfo set bondprice = ? where bondsym = ?",
                         ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Prepare the query to locate the bond information

            locateStmt = roConn.prepareStatement("select * from pub.bondinfo where bondsym = ?",
                         ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Prepare the query offering historical price information            

            equityHistPst = roConn.prepareStatement("select bondprice from pub.bondhist where bondsym = ? and infotimestamp > '1/1/1970' order by bondsym, infotimestamp desc",
                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Prepare the query to update the bond buy or sell flags

            updateBuySellPst = rwConn.prepareStatement("update pub.bondbuyorsell set bondbuyorsell1 = ?, bondbuyorsell2 = ?, bondbuyorsell3 = ?, bondbuyorsell4 = ?, bondbuyorsell5 = ? where bondsym = ?",
                               ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Prepare the query to insert new buy-or-sell flag records

            insertBuySellPst = rwConn.prepareStatement("insert into pub.bondbuyorsell values (?, ?, ?, ?, ?, ?)",
                               ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            if (usingReplTargetForReads) {

                // Prepare the select to obtain a list of bonds from the database

                if (startRange.equals("")) selectStmt =
                     roConn.prepareStatement("select * from pub.bondinfo where bondsym < ?",
	 			 	     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                if (endRange.equals("")) selectStmt = 
				     roConn.prepareStatement("select * from pub.bondinfo where bondsym >= ?",
				 		     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                if (!startRange.equals("") && !endRange.equals("")) selectStmt = 
				     roConn.prepareStatement("select * from pub.bondinfo where bondsym >= ? and bondsym < ?",
				 		     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            } else {

                // Prepare the select to obtain a list of bonds from the database

                if (startRange.equals("")) selectStmt =
                     rwConn.prepareStatement("select * from pub.bondinfo where bondsym < ?",
	 			 	     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                if (endRange.equals("")) selectStmt = 
				     rwConn.prepareStatement("select * from pub.bondinfo where bondsym >= ?",
				 		     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                if (!startRange.equals("") && !endRange.equals("")) selectStmt = 
				     rwConn.prepareStatement("select * from pub.bondinfo where bondsym >= ? and bondsym < ?",
				 		     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            } // end if usingReplTargetForReads

            // Commit, this is a precaution

            rwConn.commit();
            if (usingReplTargetForReads && !roConn.getAutoCommit()) roConn.commit();

            // Loop through updates

            threadStartTime = System.currentTimeMillis();

            while (true) {

                // Start timing the current pass through the data

                passStartTime = System.currentTimeMillis();

                // Bind the values into the select argument

                phase = "binding selection parameters";

                if (startRange.equals("")) selectStmt.setString(1, endRange);
                if (endRange.equals("")) selectStmt.setString(1, startRange);
                if (!startRange.equals("") && !endRange.equals("")) {
        
                    selectStmt.setString(1, startRange);
                    selectStmt.setString(2, endRange);
                }

                // Execute the query, retrying on lock errors

                phase = "creating result set";

                // This retries forever on lock errors with no delay between attempts. Any
                // SQLException still ends the thread through the outer catch.
                while (true) { try {

                    rs = myCommon.tryExecuteQuery(selectStmt);
                    break;

                } catch (HydraLockException hex) { } }

                equityCount = myCommon.getRowCount(rs);

                // Put elements into an array until select cursor is exhausted

                for (i = 0; i < equityCount; i++) {

                    rs = myCommon.tryRsNext(rs);
                    symbolVector.add(myCommon.getString(rs, "bondsym"));
                }

                // Close the result set

                rs.close();
                selectStmt.clearParameters();

                // Release read locks

                rwConn.commit();
                if (usingReplTargetForReads && !roConn.getAutoCommit()) roConn.commit();

                // Set the transaction isolation level based on the parameter passed in

                rwConn.setTransactionIsolation(isolationLevel);

                // Rendezvous point - make threads done reading bond list at same time

                if (threadsAreSynchronized) syncPoint.rendezvous();

                ///////////////////////////////////////////////////////
                // Write to bond history and update bond prices.    //
                ///////////////////////////////////////////////////////

                for (i = 0; i < symbolVector.size(); i++) {

                    bondSym = (String)symbolVector.elementAt(i); 

                    if (threadDebugFlag) logMessage ("Updating price on bond " + bondSym.substring(0,Math.min(10,bondSym.length())));

                    // Get the bond from the bondinfo table

                    try {

                        locateStmt.setString(1, bondSym);
                        rs = myCommon.tryExecuteQuery(locateStmt);

                        // A missing row is committed rather than rolled back, which ends the read
                        // transaction on the connection that ran the locate.
                        if (myCommon.getRowCount(rs) == 0) {

                            // Row not found, release lock and move on to the next bond

                            rs.close();
                            if (!locateStmt.getConnection().getAutoCommit())
                                locateStmt.getConnection().commit();
                            // The isolation level is set again after each commit or rollback. With
                            // replication reads, locateStmt's connection is roConn, so rwConn is
                            // not the connection that ended its transaction here.
                            rwConn.setTransactionIsolation(isolationLevel);
                            continue;

                        } else {

                            // Get the values

                            rs = myCommon.tryRsNext(rs);
                            bondName = myCommon.getString(rs, "bondname");
                            bondFaceValue = myCommon.getBigDecimal(rs, "bondfacevalue");
                            bondPrice = myCommon.getBigDecimal(rs, "bondprice");
                            bondYield = myCommon.getBigDecimal(rs, "bondyield");
                            bondInterestRate = myCommon.getBigDecimal(rs, "bondinterestrate");

                            // Release the row - may be updated later

                            rs.close();
                            locateStmt.clearParameters();
                            if (!locateStmt.getConnection().getAutoCommit())
                                locateStmt.getConnection().commit();
                        }

                    // Error occurred, see if the error was a lock error

                    } catch (HydraLockException hex) {

                        // Unable to lock the bond record, release the lock attempt and move on

                        logMessage ("Unable to access bond " + bondSym);
                        if (!locateStmt.getConnection().getAutoCommit())
                            locateStmt.getConnection().rollback();
                        rwConn.setTransactionIsolation(isolationLevel);
                        continue;
                    }

                    // Calculate a new bond value delta between -10.00 and +10.00

                    bondDelta = new BigDecimal(randomGen.getRand(-80, 80) / 8.0);

                    // Calculate a new bond price based on the delta just calculated

                    newBondPrice = bondPrice.add(bondDelta);

                    // If the value is below 0, floor it out

                    if (newBondPrice.compareTo(Settings.ZERO) == -1) newBondPrice = Settings.ZERO;

                    // If the price is too high, ceiling it out

                    if (newBondPrice.compareTo(Settings.MAXBONDPRICE) == 1) newBondPrice = Settings.MAXBONDPRICE;

                    // Assign the values to the prepared statement arguments

                    try {

                        // The history row records the values from before this change. The new
                        // price only goes into bondinfo.
                        insertStmt.setString(1, bondSym);
                        historyTimestamp = new Timestamp(System.currentTimeMillis());
                        insertStmt.setTimestamp(2, historyTimestamp);
                        insertStmt.setBigDecimal(3, myCommon.trimDigits(bondFaceValue));
                        insertStmt.setBigDecimal(4, myCommon.trimDigits(bondPrice));
                        insertStmt.setBigDecimal(5, myCommon.trimDigits(bondYield));
                        insertStmt.setBigDecimal(6, myCommon.trimDigits(bondInterestRate));

                        // Insert the history record

                        phase = "inserting bond history record";

                        recordsUpdated = myCommon.tryExecuteUpdate(insertStmt);
                        insertStmt.clearParameters();

                        if (recordsUpdated != 1) {

                            // Something went wrong, move on to the next bond

                            System.out.println ("Thread " + threadID + "Unable to insert bond history record");
                            logMessage ("Unable to insert bond history record");
                            rwConn.rollback();
                            continue;

                        } else {

                            // History record inserted, update the bondinfo record

                            phase = "updating bond information record";

                            updateStmt.setBigDecimal(1, myCommon.trimDigits(newBondPrice));
                            updateStmt.setString(2, bondSym);

                            // Update the record

                            recordsUpdated = myCommon.tryExecuteUpdate(updateStmt);
                            updateStmt.clearParameters();

                            if (recordsUpdated != 1) {

                                // Something went wrong, move on to the next bond

                                System.out.println ("Thread " + threadID + "Incorrect update count: " + recordsUpdated);
                                logMessage ("Incorrect update count: " + recordsUpdated);
                                rwConn.rollback();
                                continue;

                            } else {

                                // All OK - get the buy or sell information

                                buySellInfo = buyOrSell(equityHistPst, bondSym);

                                // Attempt to update the bondbuyorsell table

                                updateBuySellPst.setBoolean(1, buySellInfo[0]);
                                updateBuySellPst.setBoolean(2, buySellInfo[1]);
                                updateBuySellPst.setBoolean(3, buySellInfo[2]);
                                updateBuySellPst.setBoolean(4, buySellInfo[3]);
                                updateBuySellPst.setBoolean(5, buySellInfo[4]);
                                updateBuySellPst.setString(6, bondSym);
    
                                // Perform the update
    
                                recordsUpdated = myCommon.tryExecuteUpdate(updateBuySellPst);
    
                                // An update count of 0 means this bond has no flag row yet, so one
                                // is inserted. After the first successful pass, each later pass
                                // updates that row instead.
                                if (recordsUpdated == 0) {
    
                                    // No buy-or-sell record yet, insert one
    
                                    insertBuySellPst.setString(1, bondSym);
                                    insertBuySellPst.setBoolean(2, buySellInfo[0]);
                                    insertBuySellPst.setBoolean(3, buySellInfo[1]);
                                    insertBuySellPst.setBoolean(4, buySellInfo[2]);
                                    insertBuySellPst.setBoolean(5, buySellInfo[3]);
                                    insertBuySellPst.setBoolean(6, buySellInfo[4]);
    
                                    // Perform the insert
    
                                    recordsUpdated = myCommon.tryExecuteUpdate(insertBuySellPst);

                                    if (recordsUpdated != 1) {

                                        // Something went wrong, move on to the next bond
        
                                        System.out.println ("Thread " + threadID + "Incorrect insert count: " + recordsUpdated);
                                        logMessage ("Incorrect insert count: " + recordsUpdated);
                                        rwConn.rollback();
                                        continue;
                                    }
                                }

                                // Commit the information

                                rwConn.commit();
                            }
                        }

                    } catch (HydraLockException hex) {

                        // Unable to lock history records on the bond, release the lock attempt and move on

                        logMessage ("Unable to process history on bond " + bondSym);
                        rwConn.rollback();
                        continue;
                    }

                    // Dump out if the number of elements in the vector drop to 0

                    if ((i == symbolVector.size() - 1) || symbolVector.size() == 0) {

                        // Remove the element from the vector and go to the next one

                        symbolVector.removeAllElements();

                    } // end if (i == symbolVector.size() - 1) || symbolVector.size() == 0

                } // end of for (i = 0; i < symbolVector.size(); i++)

                // Clear the list even if the last bond was skipped

                symbolVector.removeAllElements();

                // Stop the timer

                passEndTime = System.currentTimeMillis();

                // Dump out a message with the number of passes managed

                if (numPasses == 0) logMessage ("Completed bond information pass (" + (passEndTime - passStartTime) + " msec)");
                else logMessage ("Completed bond information pass " + (passCount + 1) + " of " + numPasses + " (" + (passEndTime - passStartTime) + " msec)");

                // Log the memory in use

                if (threadDebugFlag) logMessage ("Memory used: " + (rt.totalMemory() - rt.freeMemory()));

                // Barrier point, all threads finished with this batch of work

                if (threadsAreSynchronized) syncPoint.rendezvous();

                // Reset values to try garbage collection more effectively

                rs = null;
                phase = null;
                bondSym = null;
                bondName = null;
                parmTranslated = null;
                bondFaceValue = null;
                bondPrice = null;
                bondDelta = null;
                bondYield = null;
                bondInterestRate = null;
                newBondPrice = null;
                historyTimestamp = null;

                // Clear statement parameters

                insertStmt.clearParameters();
                updateStmt.clearParameters();
                selectStmt.clearParameters();
                locateStmt.clearParameters();
             
                // Increment the pass counter and sleep if necessary

                passCount++;

                if ((passCount < numPasses) || (numPasses == 0)) {

                    // Sleep if the pause interval has been set

                    if (pauseInterval > 0) {

                        logMessage ("Sleeping for " + pauseInterval + " msec");
                        myAlarm.sleepRelative(pauseInterval);
                    }
                }

                // If gcThreshold was set, run garbage collection

                if (gcThreshold > 0) {

                    // gcArriveSync guards arriveCount, which all threads share for a barrier that
                    // does not block.
                    synchronized (gcArriveSync) {

                        // Increment the arrival counter

                        arriveCount++;

                        // The last thread to arrive compares used memory to gcThreshold, which is
                        // in bytes. The counter is reset after gc, or at the next check when gc
                        // was not needed, so every batch starts counting from zero.
                        if (arriveCount == histCount) {

                            // All threads here - run gc if necessary

                            if ((rt.totalMemory() - rt.freeMemory()) > gcThreshold) {

                                logMessage ("Running garbage collection");
                                System.gc();
                                arriveCount = 0;
                            }
                        }

                        // This also resets the counter when all threads arrived but no collection
                        // was needed. Without it, arriveCount would grow past histCount and never
                        // match again.
                        if (arriveCount == histCount) {

                            // All threads finished doing gc

                            arriveCount = 0;
                        }

                    } // end synchronized (gcArriveSync)

                } // end if (gcThreshold > 0)

                // Was the driver instructed to run a certain number of passes, or for how long to run?

                if (((passEndTime - threadStartTime) > runtime && runtime > 0) || (passCount == numPasses && numPasses > 0)) {

                    // Done - leave synch point
                    // OK if other threads do gc without this thread,
                    // they no longer count it

                    if (threadsAreSynchronized) {

                        syncPoint.leave();
                        loginSyncPoint.leave();
                    }

                    // Close the connections

                    rwConn.close();
                    if (usingReplTargetForReads) roConn.close();
    
                    // histCount is the number of threads the gc barrier waits for. Every exit path
                    // lowers it once, under histCountSync.
                    synchronized (histCountSync) {
    
                        histCount--;
                    }
    
                    // Run gc if necessary

                    if (gcThreshold > 0) {

                        if ((rt.totalMemory() - rt.freeMemory()) > gcThreshold) {

                            logMessage ("Running garbage collection");
                            System.gc();
                        }
                    }

                    return;
    
                } // end if 

            } // end of while (true)

        } catch (SQLException ex) {

            System.out.println ("Thread " + threadID + " failed " + phase);
            System.out.println ("Message:  " + ex.getMessage());
            logMessage ("Failed " + phase);
            logMessage ("SQLState:   " + ex.getSQLState());
            logMessage ("Message:    " + ex.getMessage());
            logMessage ("Error code: " + ex.getErrorCode());

            if (threadDebugFlag) synchronized (getClass()) { ex.printStackTrace();  }

            // Close the connections

            if (rwConn != null) {
    
                try { rwConn.close(); } catch (SQLException ez) { /** do nothing, already in failure mode */ }
            }

            if (roConn != null) {
    
                try { roConn.close(); } catch (SQLException ez) { /** do nothing, already in failure mode */ }
            }

            // Leave the syncPoint to prevent deadlock situations

            if (threadsAreSynchronized) {

                syncPoint.leave();
                loginSyncPoint.leave();
            }

            // Decrement the number of successfully started threads

            synchronized (histCountSync) {

                histCount--;
            }

            // Run gc if necessary

            if (gcThreshold > 0) {

                if ((rt.totalMemory() - rt.freeMemory()) > gcThreshold) {

                    logMessage ("Running garbage collection");
                    System.gc();
                }
            }

            return;

        } catch (ClassNotFoundException fex) {

            System.out.println ("Unable to instantiate JDBC driver");
            logMessage ("Unable to instantiate JDBC driver");

            if (threadDebugFlag) synchronized (getClass()) { fex.printStackTrace();  }

            // Leave the sync point

            if (threadsAreSynchronized) {

                syncPoint.leave();
                loginSyncPoint.leave();
            }

            // Plain vanilla thread failure

            synchronized (histCountSync) {

                histCount--;
            }

            // Run gc if necessary

            if (gcThreshold > 0) {

                if ((rt.totalMemory() - rt.freeMemory()) > gcThreshold) {

                    logMessage ("Running garbage collection");
                    System.gc();
                }
            }

            return;

        } catch (Exception e) {

            System.out.println ("Unexpected exception received");
            logMessage ("Unexpected exception received");

            if (threadDebugFlag) synchronized (getClass()) { e.printStackTrace(); }

            // Close the connections

            if (rwConn != null) {
    
                try { rwConn.close(); } catch (SQLException ez) { /** do nothing, already in failure mode */ }
            }

            if (roConn != null) {
    
                try { roConn.close(); } catch (SQLException ez) { /** do nothing, already in failure mode */ }
            }

            // Leave the sync point

            if (threadsAreSynchronized) {

                syncPoint.leave();
                loginSyncPoint.leave();
            }

            // Plain vanilla thread failure

            synchronized (histCountSync) {

                histCount--;
            }

            // Run gc if necessary

            if (gcThreshold > 0) {

                if ((rt.totalMemory() - rt.freeMemory()) > gcThreshold) {

                    logMessage ("Running garbage collection");
                    System.gc();
                }
            }

        } // end catch

    } // end of run()

}
