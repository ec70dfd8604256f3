/*
 * Simulates a fund-pricing workload against a database. run() reads its settings from argList and
 * checks them, then opens a read-write connection and possibly a separate read connection. It then
 * walks every fund symbol in a key range, once per pass. For each fund it reads the price row and
 * the total asset value, divides that value by shares outstanding to get a new price, writes a
 * history row holding the old figures, stores the new price, and saves five buy/sell flags that
 * buyOrSell derives from the fund's price history. Passes repeat until a pass count or runtime
 * limit is reached, optionally waiting for a start time, pausing between passes and meeting other
 * threads at shared sync points.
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
 * Each instance does one worker's whole job in run(). It takes its options from argList and uses
 * flags, sync points and shared counters (threadDebugFlag, syncPoint, histCount and others) that
 * it does not declare itself.
 */
public class JFundHist extends JHistParent {

   /* Create a new Common object */
   private Common myCommon = new Common();

   /**
    * Reads the price history of a security (newest first) and
    * computes five buy/sell flags from the balance of rising and
    * falling prices after 10, 20, 30, 40 and 50 records.
    */
   public boolean[] buyOrSell(PreparedStatement pst,
                              String assetSymbol) 
                              throws SQLException, HydraLockException
   {
      // recordsToRead limits delta counting to the first 50 rows. The initial value of recordCount
      // is replaced by the real row count before the loops start.
      int recordsToRead = 50;
      int recordCount = 50;
      int recordsRead = 0;
      // Equal consecutive prices count toward neither counter but still add to recordsRead, which
      // pulls position toward zero.
      int positiveDeltas = 0;
      int negativeDeltas = 0;
      int numRecordsRead = 0;
      int arrayIndex = 0;
      BigDecimal lastValue = new BigDecimal(0);
      BigDecimal currentValue = new BigDecimal(0);
      double position = 0;
      ResultSet histRs = null; 
      // The flags stay false unless a checkpoint or the short-history block below sets them, so a
      // fund with no history rows gets all five false.
      boolean shouldTrade[] = {false, false, false, false, false};

      // The timing values are used only for the debug elapsed-time message at the end.
      long startTime = System.currentTimeMillis();
      long endTime = 0;
      long deltaTime = 0;

      if (threadDebugFlag) {
         // Only the first ten characters of the symbol are logged; Math.min keeps substring in
         // range for shorter symbols.
         logMessage("Getting trend information for security " +
                    assetSymbol.substring(0, Math.min(10, assetSymbol.length())));
      }

      // The caller's statement takes the symbol as its only parameter and must return the price as
      // column 1. run() passes equityHistPst, whose rows come newest first.
      pst.setString(1, assetSymbol);

      histRs = myCommon.tryExecuteQuery(pst);
      // The row count drives both loops, so the cursor is advanced exactly once per returned row.
      recordCount = myCommon.getRowCount(histRs);

      // Now walk through the records that were returned by the
      // select statement.
      while (recordCount > 0) {

         // Each outer iteration reads one row as a new baseline, with no comparison. In the first
         // iteration the inner loop then takes up to 49 more rows. After 50 rows recordsToRead is
         // zero or below, so each further outer iteration just steps over one row, and recordsRead
         // ends equal to the total row count.
         histRs = myCommon.tryRsNext(histRs);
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

            // With newest-first rows, currentValue is the older price, so positiveDeltas counts
            // steps where the older price is above the newer one. BigDecimal.compareTo returns
            // only -1, 0 or 1 and ignores scale, so 2.50 and 2.5 compare equal and count as no
            // change.
            if (currentValue.compareTo(lastValue) == 1) {
               positiveDeltas++;
            }

            if (currentValue.compareTo(lastValue) == -1) {
               negativeDeltas++;
            }

            // Each comparison is against the row just before it, not against the first row.
            lastValue = currentValue;

            // Checkpoints are tested only inside the inner loop. The first row adds to recordsRead
            // without producing a delta, so the 10-row checkpoint divides at most 9 deltas by 10.
            if (recordsRead == 10 ||
                recordsRead == 20 ||
                recordsRead == 30 ||
		recordsRead == 40 ||
		recordsRead == 50) {

               // recordsRead is a multiple of 10 here, so arrayIndex is 1 to 5 and the default
               // case is not reached from these checkpoints.
               arrayIndex = recordsRead/10;
               // position is (positive minus negative deltas) divided by recordsRead, so it lies
               // between -1 and 1. Example: at 10 rows with 6 positive and 3 negative deltas,
               // position = 0.6 - 0.3 = 0.3, and shouldTrade[0] becomes true because 0.3 > -0.8.
               position = ((double) positiveDeltas/recordsRead) -
                           ((double) negativeDeltas/recordsRead);
               // Thresholds rise by 0.4 per checkpoint, from -0.8 at 10 rows to 0.8 at 50, so
               // later flags need a stronger net balance of positive deltas.
               switch(arrayIndex) {
                 case 1: // 10 starting records
                    shouldTrade[0] = (position > -0.8);
                    break;
                 case 2: // 20 starting records
                    shouldTrade[1] = (position > -0.4);
                    break;
                 case 3: // 30 starting records
                    shouldTrade[2] = (position > 0.0);
                    break;
                 case 4: // 40 starting records
                    shouldTrade[3] = (position > 0.4);
                    break;
                 case 5: // 50 starting records
                    shouldTrade[4] = (position > 0.8);
                    break;
		 default:
		    break;
               }
            }

         }

      }

      /* Now clean up all the variables that we used. */
      histRs.close();
      // Clearing leaves the shared statement unbound; run() binds the symbol again on every call.
      pst.clearParameters();
      lastValue = null;
      currentValue = null;
      histRs = null;

      /* With fewer than 50 records, the flags for the checkpoints
         that were never reached are set from the overall position.
      */
      if (recordsRead > 0 && recordsRead < 50) {
         // Example: 25 rows set flags 0 and 1 at the 10- and 20-row checkpoints, and this position
         // over all 25 rows sets flags 2, 3 and 4. A single row gives position 0, so flags 0 and 1
         // are true and 2 to 4 false. With 50 or more rows this block is skipped.
         position = ((double) positiveDeltas/recordsRead) -
                     ((double) negativeDeltas/recordsRead);
	 // A flag set at a checkpoint keeps its value. At exactly 10 rows, flag 0 came from the
	 // checkpoint and recordsRead < 10 is false.
	 if (recordsRead < 10) {
            shouldTrade[0] = (position > -0.8);
	 }
	 if (recordsRead < 20) {
            shouldTrade[1] = (position > -0.4);
	 }
	 if (recordsRead < 30) {
            shouldTrade[2] = (position > 0.0);
	 }
	 if (recordsRead < 40) {
            shouldTrade[3] = (position > 0.4);
	 }
	 // This test is always true inside the block, so with fewer than 50 rows the fifth flag always
	 // comes from the overall position.
	 if (recordsRead < 50) {
            shouldTrade[4] = (position > 0.8);
	 }
      }

      // The elapsed time covers the query, the walk through the rows and the cleanup.
      if (threadDebugFlag) {
         endTime = System.currentTimeMillis();
         deltaTime = endTime - startTime;
	 logMessage("buyOrSell - elapsed time: " + deltaTime);
      }

      // A new array is built on each call, so the caller can keep the result without it being
      // changed by later calls.
      return shouldTrade;

   }

   /**
    * Runs one worker from start to finish: parse and check the arguments, join the sync points,
    * connect, prepare statements, then loop over passes until a limit is hit or an exception ends
    * the thread. Each exit after the sync points are joined calls leave() on both of them (when
    * synchronized) and decrements histCount.
    */
   @Override
   public void run() {

   /* There are a large number of variables used in this
      application.  Some have values that can be modified by
      command line parameters, some values are set by the
      program, and some are used differently by different
      threads.
   */

   int     i = 0;

   // Names the current step so the SQLException handler can report where the failure happened.
   String  phase = null;
   String  username = null;
   String  password = null;
   // The original credentials are kept only so they can be logged after realuser replaces them.
   String  old_username = null;
   String  old_password = null;
   String  hostname = null;
   String  service = null;
   String  dbname = null;
   String  repldbname = null;
   String  replhostname = null;
   String  replservice = null;
   String  realuser = null;
   String  realpass = null;
   String  startRange = null;
   String  endRange = null;
   String  assetSymbol = null;
   // Holds the option currently being parsed, so the NumberFormatException handler can name it.
   String  parmTranslated = null;
   String  intervalText = null;
   String  numPassesText = null;
   String  randSeedText = null;
   String  runtimeText = null;
   String  gcThresholdText = null;
   String  noSyncText = null;
   String  startTimeText = null;
   String  nativeRandomText = null;
   String  savestartTimeText = null;
   String  tilText = null;
   String  noROQueryText = null;
   String  oldDriverText = null;
   String  jdbcSpyText = null;
   String  driver = null;
   String  spyDriver = null;
   String  URL = null;
   String  replURL = null;

   BigDecimal price = null;
   BigDecimal assetPrice = null;
   BigDecimal delta = null;
   BigDecimal newPrice = null;
   BigDecimal newAssetPrice = null;

   // Used both to sleep until the start time and to pause between passes.
   AlarmClock myAlarm = new AlarmClock();

   Runtime rt = Runtime.getRuntime();

   // The level rwConn is returned to before each fund's writes. Fund reads on roConn are switched
   // to read-uncommitted instead.
   int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;

   // rwConn carries every write with auto-commit off. roConn carries fund lookups and history
   // reads, and may end up being the same object as rwConn.
   Connection rwConn = null;
   Connection roConn = null;
   Statement commitUndoSt = null;
   ResultSet commitUndoRs = null;
   ResultSet rs = null;
   ResultSet priceRs = null;
   PreparedStatement insertStmt = null;
   PreparedStatement updateStmt = null;
   PreparedStatement selectStmt = null;
   PreparedStatement locateStmt = null;
   PreparedStatement assetPst = null;
   PreparedStatement updateBuySellPst = null;
   PreparedStatement insertBuySellPst =	null;
   PreparedStatement equityHistPst = null;

   Timestamp historyTimestamp = null;

   Calendar cal = null;

   // Filled with fund symbols from each pass's selection and emptied before the next pass, because
   // add() only appends.
   Vector symbolVector = new Vector<>();

   int equityCount = 0;
   int recordsUpdated = 0;

   int startHour = 0;
   int startMinute = 0;
   int startSecond = 0;
   int startTime = 0;
   int currentTime = 0;

   int numPasses = 0;
   int passCount = 0;

   int gcThreshold = 0;

   long threadStartTime = 0;
   long passStartTime = 0;
   long passEndTime = 0;
   long sleepTime = 0;
   long pauseInterval = 0;
   // In milliseconds. The default means no time limit unless runtime is given.
   long runtime = Long.MAX_VALUE;

   boolean usingReplTargetForReads = false;
   boolean useNativeRandomNumberGen = false;
   boolean useOldDriver = false;
   boolean jdbcSpyOn = false;
   boolean fundOpen = false;
   // nosync turns off every join, rendezvous and leave call on the sync points.
   boolean threadsAreSynchronized = true;
   // Stays true unless noroquery is given with no replication target, in which case no separate
   // read connection is opened.
   boolean runningROQueries = true;
   boolean userPwdSetupDone = false;
   boolean shouldTrade[] = {false, false, false, false, false};

   	/*
    	* We want to start by taking in the command line arguments
    	* The ones considered here are as follows:
    	* username, password, dbname, hostname, service (required)
    	* realuser, realpass
    	* repldbname, replhostname, replservice (used for a
    	*    replication target for reads)
    	* startrange, endrange
    	*
    	* Other parameters which are considered if present: 
    	* interval, numpasses, runtime, gcthreshold, nosync,
    	* starttime, til, usenativerand, noroquery, olddriver, jdbcspy
	*/

	username = (String) argList.get("$username");
	// Keys starting with $ hold the connection settings that validation requires. The other keys
	// are optional.
	password = (String) argList.get("$password");

	/* We should also collect the real user name and password, just in case. */
	realuser = (String) argList.get("realuser");
	realpass = (String) argList.get("realpass");

	dbname = (String) argList.get("$dbname");
	hostname = (String) argList.get("$host");
	service = (String) argList.get("$service");

	/* In this situation, we may have a different repldbname, replhostname, and
	   replservice from what we put with the updates. 
        */
	repldbname = (String) argList.get("repldbname");
        replhostname = (String) argList.get("replhostname");
	replservice = (String) argList.get("replservice");

	/* And here's the startrange and endrange. */

	startRange = (String) argList.get("startrange");
	endRange = (String) argList.get("endrange");

        // Numeric options are kept as text here and parsed together below, so a single handler can
        // name the bad one.
        intervalText = (String) argList.get("interval");
        numPassesText = (String) argList.get("numpasses");
        runtimeText = (String) argList.get("runtime");
        gcThresholdText = (String) argList.get("gcthreshold");
        noSyncText = (String) argList.get("nosync");
        startTimeText = (String) argList.get("starttime");
	tilText = (String) argList.get("til");
	nativeRandomText = (String) argList.get("usenativerand");
        noROQueryText = (String) argList.get("noroquery");
        oldDriverText = (String) argList.get("olddriver");
	jdbcSpyText = (String) argList.get("jdbcspy");

        /* The replication host defaults to localhost. */
	if (replhostname == null) {
	   // With the host defaulted, the replication check below comes down to whether repldbname or
	   // replservice was given.
	   replhostname = new String("localhost");
        }

	// Any replication setting sends read work to a separate connection to the replication target
	// and overrides noroquery.
	if ((repldbname != null && replhostname != null) || replservice != null) {
	   usingReplTargetForReads = true;
           runningROQueries = true;
        }

	// A non-empty realuser replaces the login credentials. userPwdSetupDone is a fresh local, so
	// this block runs at most once per run(). Both log lines mask the password.
	if (realuser != null && !realuser.equals("") && !userPwdSetupDone) {

           old_username = new String(username);
	   old_password = new String(password);

           /* Okay, then use realuser and realpass. */
	   username = new String(realuser);
	   password = new String(realpass);
	   userPwdSetupDone = true;

	   logMessage("%%% username/password: " + username + "/********");
	   logMessage("%%% old username/password: " + old_username + "/********");          

        }

	// These switches depend only on the key being present: any value, even an empty one, turns
	// them on.
	if (nativeRandomText != null) {
	   useNativeRandomNumberGen = true;
        }

        if (jdbcSpyText != null) {
	   jdbcSpyOn = true;
	}

        // With no til option the level name defaults to "rc", which the mapping below treats as
        // read committed.
        if (tilText == null) {
	   tilText = "rc";
           /* We'll just set to read_commited. */
	   isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	}

        // Without a separate read-only connection, roConn is never opened, and the read work later
        // runs on rwConn instead.
        if (noROQueryText != null && !usingReplTargetForReads) {
           runningROQueries = false;
        }

        if (oldDriverText != null) {
	   useOldDriver = true;
        }

	if (noSyncText != null) {
	   threadsAreSynchronized = false;
        }

	/* We've translated the argument list.  Now try to validate it. */

	if (startRange == null) {
           // An empty string marks an open end of the range. Validation requires at least one end,
           // and the choice of selection statement later depends on which end is empty.
           startRange = "";
        }

        if (endRange == null) {
           endRange = "";
        }

	try {
           // parmTranslated is updated before each parse so the catch block reports the option
           // that failed.
           parmTranslated = "interval";
           if (intervalText != null) {
              // Seconds are converted to milliseconds. The multiplication is done in int before
              // widening to long, so values above 2147483 seconds wrap around.
              pauseInterval = Integer.parseInt(intervalText) * 1000;
           }

           parmTranslated = "numpasses";
           if (numPassesText != null) {
              // numPasses of 0, the default, means there is no pass limit.
              numPasses = Integer.parseInt(numPassesText);
           }

           parmTranslated = "runtime";
           if (runtimeText != null) {
              // The same int multiplication applies here. A runtime of 0 or less turns off the
              // time limit in the end-of-pass check.
              runtime = Integer.parseInt(runtimeText) * 1000;
           }

           parmTranslated = "gcthreshold";
           if (gcThresholdText != null) {
              // Compared with used heap (totalMemory minus freeMemory) in bytes; 0 turns off the
              // collection steps.
              gcThreshold = Integer.parseInt(gcThresholdText);
           }

        } catch (NumberFormatException e) {
           // This return happens before any sync point is joined or connection opened, so nothing
           // has to be released.
           System.out.println("Thread " +
	                       threadID + " unable to translate " +  
	                       parmTranslated +
			       " value");
	   logMessage("Unable to translate " + parmTranslated +
	               " value");
           return;
        }


      /* If threadPool is false, then username, dbname, hostname, service
         and at least one end of the range cannot be blank.
      */

      if (!threadPoolFlag) {
         // Without a thread pool the thread builds its own connection URL, so login and host
         // details are required as well as one range end.
         if (username.equals("") ||
	     dbname.equals("") ||  
             hostname.equals("") ||   
	     service.equals("") ||
	    (startRange.equals("") && endRange.equals("")))   {

            String errorString = "JFundHist - missing parameters:";
	    // Each blank field is listed. A range end is named whenever it is blank, even if the other
	    // end was given and the failure came from a different field.
	    if (username.equals("")) {
               errorString = errorString + " username";
            }
               
            if (dbname.equals("")) {
               errorString = errorString + " dbname";
	    }

	    if (hostname.equals("")) {
               errorString = errorString + " hostname";
	    }

            if (service.equals("")) {
               errorString = errorString + " service";
            }

	    if (startRange.equals("")) {
               errorString = errorString + " startrange";
	    }

            if (endRange.equals("")) {
               errorString = errorString + " endrange";
            }

            System.out.println(errorString);
	    logMessage(errorString);
            return;
         }
      /* With a thread pool, only dbname and at least one end of the
	 range are required.
      */
      } else if (dbname.equals("") ||
	         (startRange.equals("") && endRange.equals("")))  {

      // In pool mode the connection comes from the pool by dbname, so only dbname and one range
      // end are checked.
      String errorString = "JFundHist - missing parameters:";
      if (dbname.equals("")) {
         errorString = errorString + " dbname";
      }
      if (startRange.equals("")) {
         errorString = errorString + " startrange";
      }

      if (endRange.equals("")) {
         errorString = errorString + " endrange";
      }

      System.out.println(errorString);
      logMessage(errorString);
      return;

      }

      /* The startrange can't be greater than the endrange. */
      if (!startRange.equals("") && !endRange.equals("")) {
         // String.compareTo orders by UTF-16 code units, so "B" sorts before "a" and "10" sorts
         // before "9".
         if ((startRange.compareTo(endRange)) > 0) {
            System.out.println("JFundHist" + 
	                       " - startrange '" +
                               startRange + 
			       "' is less than endrange '" +
                               endRange + "'");
            return;
	 }
      }

      /* Now let's see if our isolation level is one of the non-defaults.
         If the environment variable til is set to something we don't
         recognize, then we will just ignore it.  The default for this
         application is the JDBC default of "rc" (read commited.)
      */
      if (tilText.equalsIgnoreCase("s")) {
         // Matching ignores case, so "RR" and "rr" both select repeatable read. Any other text,
         // including the default "rc", falls back to read committed.
         isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      }
      if (tilText.equalsIgnoreCase("rr")) {
         isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      }
      if (!tilText.equalsIgnoreCase("s") && 
          !tilText.equalsIgnoreCase("rr")) {
         isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      }

      if (threadsAreSynchronized) {
         // Joined before any connection is opened. From here on every exit path calls leave() on
         // both sync points when threadsAreSynchronized is set.
         syncPoint.join();
      }

      /* loginSyncPoint is only needed for the login sequence. */

      if (threadsAreSynchronized) {
         // loginSyncPoint is met again by rendezvous only once, after the connections are open.
         loginSyncPoint.join();
      }

      /* Parse the optional start time (hour[:minute[:second]]). */

      if (startTimeText != null) {

         /* Save it for later */
         savestartTimeText = new String(startTimeText);

         try {
            // Each step takes one colon-separated field. Example: "9:30" gives startHour 9, then
            // startMinute 30 with the text left empty, so the seconds step is skipped and
            // startTime = 9*3600 + 30*60 = 34200.
            i = startTimeText.indexOf(":");
            // i > 0 already means the text is not empty, so this test just checks whether any text
            // remains.
            if ((i > 0) || (!startTimeText.equals(""))) {
               if (i > -1) {
                  startHour = 
		             Integer.parseInt(startTimeText.substring(0, i));
                  startTimeText = startTimeText.substring(i + 1,
                                          startTimeText.length());
               } else {
		  startHour = Integer.parseInt(startTimeText);
                  startTimeText = "";
               }
            }

	    i = startTimeText.indexOf(":");
            if ((i > 0) || (!startTimeText.equals(""))) {
               if (i > -1) {
                  startMinute = 
		             Integer.parseInt(startTimeText.substring(0, i));
                  startTimeText = startTimeText.substring(i + 1, 
                                          startTimeText.length());
               } else {
                  startMinute = Integer.parseInt(startTimeText);
                  startTimeText = "";
               }
            }

	    i = startTimeText.indexOf(":");
            if ((i > 0) || (!startTimeText.equals(""))) {
               if (i > -1) {
                  startSecond = 
		             Integer.parseInt(startTimeText.substring(0, i));
                  startTimeText = startTimeText.substring(i + 1, 
                                          startTimeText.length());
               } else {
                  startSecond = Integer.parseInt(startTimeText);
                  startTimeText = "";
               }
            }
            // Assigned only after every field parses. If a parseInt throws, for example on ":30"
            // where the hour text is empty, startTime stays 0 and the thread does not wait, even
            // if startHour was already set.
            startTime = (startHour * 3600) + 
                        (startMinute * 60) +
			startSecond;
         } catch (NumberFormatException nfe) {}
      }      
 
      try {

         /* If we are using the connection pool, this works a little
	    differently. */
	 if (!threadPoolFlag) {
	    // olddriver chooses between the two drivers and their URL formats. Both branches open
	    // roConn before rwConn.
	    if (!useOldDriver) { 

               /* Default is the DataDirect OpenEdge driver. */
               driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
               // Loads the driver class by name; a missing class is reported by the
               // ClassNotFoundException handler at the end.
               Class.forName(driver);

               try {
                  // A numeric service is used as the port. For example, "5000" gives
                  // "...//host:5000;databaseName=db". Any other text goes into serviceName, with
                  // port -1.
                  Integer.parseInt(service);
                  URL = "jdbc:datadirect:openedge://" +
                        hostname + ":" +
                        service + ";databaseName=" + dbname;
   
                  if (usingReplTargetForReads) {
                     try {
                        // replservice follows the same rule, separately from service. When only
                        // repldbname was given it is null, and Integer.parseInt(null) throws
                        // NumberFormatException, so the serviceName form is used.
                        Integer.parseInt(replservice);
                        replURL = "jdbc:datadirect:openedge://" +
                                  replhostname + ":" +
                                  replservice + ";databaseName=" +
                                  repldbname;
                     } catch (NumberFormatException nfe) {
                        replURL = "jdbc:datadirect:openedge://" +
                                  replhostname +
                                  ":-1;databaseName=" +
                                  repldbname + ";serviceName=" +
                                  replservice;
                     }
                  }

               } catch (NumberFormatException nfe) {
                  URL = "jdbc:datadirect:openedge://" +
                        hostname + ":-1" + ";databaseName=" +
                        dbname + ";serviceName=" + service;

                  if (usingReplTargetForReads) {
                     // The replication URL is built again here because this catch branch runs in
                     // place of the try block above.
                     try 
                     {
                        Integer.parseInt(replservice);
                        replURL = "jdbc:datadirect:openedge://" +
                                  replhostname + ":" +
                                  replservice + ";databaseName=" +
                                  repldbname;
                     } catch (NumberFormatException nfe2) {
                        replURL = "jdbc:datadirect:openedge://" +
                                  replhostname + 
				  ":-1;databaseName=" + 
				  repldbname + ";serviceName=" +
                                  replservice;
                     }
                  }
   
               }

	    // Spy logging is added as URL attributes, with a separate log file for the replication
	    // connection.
	    if (jdbcSpyOn) {
	       URL = URL + ";SpyAttributes=(log=(file)spy.log;logTName=yes;timestamp=yes)";
	       if (usingReplTargetForReads) {
	          replURL += ";SpyAttributes=(log=(file)replspy.log;logTName=yes;timestamp=yes)";
	       }
	    }

	    phase = "creating connections";

            /* Use one connection for read only queries and another
               for update work.
            */
            if (runningROQueries) {
               // roConn uses auto-commit, so each read ends its own transaction. It connects to
               // the primary URL unless a replication target was given.
               if (!usingReplTargetForReads) {
                  roConn = DriverManager.getConnection(URL,
                                                       username,
                                                       password);
                  roConn.setAutoCommit(true);
               } else {
                  roConn = DriverManager.getConnection(replURL,
                                                       username,
                                                       password);
                  roConn.setAutoCommit(true);
               }
            }

            rwConn = DriverManager.getConnection(URL,
                                                 username,
                                                 password);
            // Each fund's writes are committed or rolled back explicitly, and the isolation level
            // is then set from til.
            rwConn.setAutoCommit(false);
            if (tilText.equalsIgnoreCase("s")) {
               rwConn.setTransactionIsolation(
	                 Connection.TRANSACTION_SERIALIZABLE);
            }
            if (tilText.equalsIgnoreCase("rr")) {
               rwConn.setTransactionIsolation(
	                 Connection.TRANSACTION_REPEATABLE_READ);
            }
            if (!tilText.equalsIgnoreCase("s") && 
                !tilText.equalsIgnoreCase("rr")) {
               rwConn.setTransactionIsolation(
	                 Connection.TRANSACTION_READ_COMMITTED);
            }

            } else {
               // The older driver takes host, service and database as colon-separated fields, and
               // uses service as given, without the numeric check.
               driver = "com.progress.sql.jdbc.JdbcProgressDriver";
               spyDriver = "com.merant.jdbcspy.SpyDriver";
               Class.forName(driver);
               if (jdbcSpyOn) {
                  // The spy driver is loaded only when jdbcspy is set, because only then are the
                  // URLs wrapped in the spy form below.
                  Class.forName(spyDriver);
               }
               URL = "jdbc:jdbcprogress:T:" +
                     hostname + ":" + service + ":" + dbname;
               if (usingReplTargetForReads) {
                  replURL = "jdbc:jdbcprogress:T:" +
                            replhostname + ":" +
                            replservice + ":" +
                            repldbname;
               }

	       if (jdbcSpyOn) {
	          // The spy form wraps the whole driver URL in braces and names the log file after it.
	          URL = "jdbc:spy:{" + URL +
		        "}log=(file)spy.log";
		  if (usingReplTargetForReads) {
		     replURL = "jdbc:spy:{" + replURL + 
		               "}log=(file)replspy.log";
		  }
               }

               phase = "creating connection";

               if (runningROQueries) {
                  if (!usingReplTargetForReads) {
                     roConn = DriverManager.getConnection(URL,
                                                          username,
                                                          password);
                     roConn.setAutoCommit(true);

                  } else {
                     roConn = DriverManager.getConnection(replURL,
                                                          username,
                                                          password);
                     roConn.setAutoCommit(true);
                  }
               }

               /* The connection we use for update (and possibly for
                  read) work is created here.
               */

               rwConn = DriverManager.getConnection(URL,
                                                    username,
                                                    password);
               rwConn.setAutoCommit(false);
               if (tilText.equalsIgnoreCase("s")) {
                  rwConn.setTransactionIsolation(
	                    Connection.TRANSACTION_SERIALIZABLE);
               }
               if (tilText.equalsIgnoreCase("rr")) {
                  rwConn.setTransactionIsolation(
	                    Connection.TRANSACTION_REPEATABLE_READ);
               }
               if (!tilText.equalsIgnoreCase("s") &&
                   !tilText.equalsIgnoreCase("rr")) {
                  rwConn.setTransactionIsolation(
	                    Connection.TRANSACTION_READ_COMMITTED);
               }

            }

	 } else {
	 
            /* Get the update connection from the connection pool. */
	    try {
	       // The pooled connection serves as rwConn, and its isolation is set from til in the same
	       // way as on the direct paths.
	       rwConn = myCommon.getPooledConnection(dbname);
               if (tilText.equalsIgnoreCase("s")) {
                  rwConn.setTransactionIsolation(
	                    Connection.TRANSACTION_SERIALIZABLE);
               }
               if (tilText.equalsIgnoreCase("rr")) {
                  rwConn.setTransactionIsolation(
	                    Connection.TRANSACTION_REPEATABLE_READ);
               }
               if (!tilText.equalsIgnoreCase("s") &&
                   !tilText.equalsIgnoreCase("rr")) {
                  rwConn.setTransactionIsolation(
	                    Connection.TRANSACTION_READ_COMMITTED);
               }

               // In pool mode roConn is opened only when a replication target is used. Otherwise
               // the reads run on rwConn.
               if (usingReplTargetForReads) {
                  // The replication connection always uses the first driver and its URL rules,
                  // even when olddriver is set. As JDBC specifies for a new connection, it starts
                  // in auto-commit mode.
                  Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
                  try {
                     Integer.parseInt(replservice);
                     replURL = "jdbc:datadirect:openedge://" +
                               replhostname + ":" +
                               replservice + ";databaseName=" +
                               repldbname;
                  } catch (NumberFormatException nfe) {
                     replURL = "jdbc:datadirect:openedge://" +
                               replhostname +
                               ":-1;databaseName=" +
                               repldbname + ";serviceName=" +
                               replservice;
                  }
                  roConn = DriverManager.getConnection(replURL,
		                                       username,
		          			       password);
               }

            } catch (NamingException e) {
                 // The sync points were joined earlier, so this exit leaves both of them and
                 // decrements histCount, like the other exits.
                 System.out.println(
		     "ConnectionPoolDataSource lookup failed");
                 logMessage(
		     "ConnectionPoolDataSource lookup failed");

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

         /* Let's make sure that the auto-commit value always matches
            what we want for the application here.
         */
         rwConn.setAutoCommit(false);

         /* Reads share rwConn when no read-only connection was opened. */
         if (roConn == null) {
            roConn = rwConn;
         }

         if (threadDebugFlag) {
            if (runningROQueries) {
               // Debug-only query that logs the user and server IDs of this connection from the
               // _MyConnection table.
               commitUndoSt = roConn.createStatement();
            } else {
               commitUndoSt = rwConn.createStatement();
            }
            commitUndoRs = commitUndoSt.executeQuery(
	      "select \"_MyConn-UserId\", " +
	      "\"_MyConn-Pid\" from pub.\"_MyConnection\"");

	    if (commitUndoRs.next()) {
               logMessage("Client user ID: " + 
	                  commitUndoRs.getInt(1));
               logMessage("Client server ID: " + 
	                  commitUndoRs.getInt(2));            
            } else {
               logMessage("Process and client ID not available");
            }
            commitUndoRs.close();
            commitUndoSt.close();
         }

         if (threadsAreSynchronized) { 
            // Called once per run, after both connections exist and before any start-time wait.
            loginSyncPoint.rendezvous();
         }

	 /* Sleep until the start time, if one was given. */
         if (startTime > 0) {
            // Compares seconds since midnight. A start time that has already passed today is not
            // waited for; there is no roll-over to the next day. Example: start 34200 at 9:00:00
            // (32400) sleeps 1800 * 1000 ms.
            cal = Calendar.getInstance();
            currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 3600) +
                          (cal.get(Calendar.MINUTE) * 60) +
                          cal.get(Calendar.SECOND);
            if (startTime > currentTime) {
               logMessage ("Sleeping until " + savestartTimeText);
               myAlarm.sleepRelative((long) ((startTime - currentTime) * 1000));
            }
         }

         /* Now we'll prepare our statements, all with scroll-insensitive,
            read-only cursors.
         */

         phase = "preparing statements"; 
         // Column order is symbol, timestamp, price, value, shares outstanding, open flag; the
         // fund loop binds them in that order.
         insertStmt = rwConn.prepareStatement(
	     "insert into pub.mutualfundhist values " +
             "(?, ?, ?, ?, ?, ?)",
             ResultSet.TYPE_SCROLL_INSENSITIVE,  
             ResultSet.CONCUR_READ_ONLY);

	 updateStmt = rwConn.prepareStatement(
	     "update pub.mutualfundinfo set " +
             "fundprice = ?, fundvalue = ? where " +
             "fundsym = ?",
             ResultSet.TYPE_SCROLL_INSENSITIVE,  
             ResultSet.CONCUR_READ_ONLY);
         locateStmt = roConn.prepareStatement(
             "select * from pub.mutualfundinfo where " +
             "fundsym = ?",
             ResultSet.TYPE_SCROLL_INSENSITIVE,  
             ResultSet.CONCUR_READ_ONLY);
         // Sorted newest first for each fund, which is the order buyOrSell's checkpoints count
         // from.
         equityHistPst = roConn.prepareStatement(
             "select fundprice from " +
             "pub.mutualfundhist where fundsym = ? " +
             "and infotimestamp > '1/1/1970' order by " +
             "fundsym, infotimestamp desc",
             ResultSet.TYPE_SCROLL_INSENSITIVE,  
             ResultSet.CONCUR_READ_ONLY);

         // Reads the fund's total asset value as column 1; the fund loop uses it in place of the
         // fundvalue column.
         assetPst = roConn.prepareStatement(
	     "select f.totalassetval from " +
             "common.fundval f where " +
             "f.fundsym = ?",
             ResultSet.TYPE_SCROLL_INSENSITIVE,  
             ResultSet.CONCUR_READ_ONLY);
              
         // Tried first for each fund. The insert statement below is used only when no row was
         // updated.
         updateBuySellPst = rwConn.prepareStatement(
	     "update pub.fundbuyorsell set " +
             "fundbuyorsell1 = ?, fundbuyorsell2 = ?, " +
             "fundbuyorsell3 = ?, fundbuyorsell4 = ?, " +
             "fundbuyorsell5 = ? where " +
             "fundsym = ?",
             ResultSet.TYPE_SCROLL_INSENSITIVE,  
             ResultSet.CONCUR_READ_ONLY);

         insertBuySellPst = rwConn.prepareStatement(
             "insert into pub.fundbuyorsell values " +
             "(?, ?, ?, ?, ?, ?)",
             ResultSet.TYPE_SCROLL_INSENSITIVE,  
             ResultSet.CONCUR_READ_ONLY);
             
         // The selection runs on roConn only when there is a replication target; otherwise it runs
         // on rwConn, even if a separate roConn exists. Example: start "A" and end "M" give
         // fundsym >= 'A' and fundsym < 'M', so "M" itself is left out.
         if (usingReplTargetForReads) {
            // Validation guarantees at least one end is set, so exactly one of these three
            // statements is prepared.
            if (startRange.equals("")) {
               selectStmt = roConn.prepareStatement(
	           "select * from pub.mutualfundinfo where " +
                   "fundsym < ?",
                   ResultSet.TYPE_SCROLL_INSENSITIVE,  
                   ResultSet.CONCUR_READ_ONLY);
            } 
            if (endRange.equals("")) {
               selectStmt = roConn.prepareStatement(
	             "select * from pub.mutualfundinfo where " +
                     "fundsym >= ?",
                     ResultSet.TYPE_SCROLL_INSENSITIVE,  
                     ResultSet.CONCUR_READ_ONLY);
            } 

            if (!startRange.equals("") && 
                !endRange.equals("")) {
               selectStmt = roConn.prepareStatement(
	             "select * from pub.mutualfundinfo where " +
                     "fundsym >= ? and fundsym < ?",
                     ResultSet.TYPE_SCROLL_INSENSITIVE,  
                     ResultSet.CONCUR_READ_ONLY);
            } 
         } else {
            if (startRange.equals("")) {
               selectStmt = rwConn.prepareStatement(
	           "select * from pub.mutualfundinfo where " +
                   "fundsym < ?",
                   ResultSet.TYPE_SCROLL_INSENSITIVE,  
                   ResultSet.CONCUR_READ_ONLY);
            } 
            if (endRange.equals("")) {
               selectStmt = rwConn.prepareStatement(
	             "select * from pub.mutualfundinfo where " +
                     "fundsym >= ?",
                     ResultSet.TYPE_SCROLL_INSENSITIVE,  
                     ResultSet.CONCUR_READ_ONLY);
            } 

            if (!startRange.equals("") && 
                !endRange.equals("")) {
               selectStmt = rwConn.prepareStatement(
	             "select * from pub.mutualfundinfo where " +
                     "fundsym >= ? and fundsym < ?",
                     ResultSet.TYPE_SCROLL_INSENSITIVE,  
                     ResultSet.CONCUR_READ_ONLY);
            } 
         }

         // Committing here means the first pass starts its work in a new transaction.
         rwConn.commit();
	 if (usingReplTargetForReads && !roConn.getAutoCommit()) {
	    roConn.commit();
         }

         // The runtime limit is measured from here, after the login rendezvous and any start-time
         // wait.
         threadStartTime = System.currentTimeMillis();

         /* Main transaction loop */
         do { 

            passStartTime = System.currentTimeMillis();

            phase = "binding selection parameters";

	    // Binds the parameters to match whichever selection statement was prepared above.
	    if (startRange.equals("")) {
               selectStmt.setString(1, endRange);
            }
            if (endRange.equals("")) {
               selectStmt.setString(1, startRange);
            }
            if (!startRange.equals("") && 
                !endRange.equals("")) {
               selectStmt.setString(1, startRange);
               selectStmt.setString(2, endRange);
            }

            phase = "creating result set";

  	 // Retries the selection until it runs without a HydraLockException, then does one full pass
  	 // over the funds and breaks out at the end. It does not repeat passes; the outer do loop does
  	 // that.
  	 while (true) {
            try {
               rs = myCommon.tryExecuteQuery(selectStmt);
            }
            catch (HydraLockException hex) {
               continue;
            }

            // The row count controls how many times the cursor is advanced and how many symbols
            // are added.
            equityCount = myCommon.getRowCount(rs);

            /* Now we go through the rows of the result set. */
	    for (i = 0; i < equityCount; i++) {
               rs = myCommon.tryRsNext(rs);
               symbolVector.add(myCommon.
			        getString(rs, "fundsym"));
            }

            rs.close();

            selectStmt.clearParameters();

            // Commits to end the selection's read before the isolation level is changed below.
            rwConn.commit();
	    if (usingReplTargetForReads && !roConn.getAutoCommit()) { 
	       roConn.commit();
            }
            // Needed because when roConn is rwConn, a fund skipped in the previous pass can leave
            // this shared connection at read-uncommitted.
            rwConn.setTransactionIsolation(isolationLevel);

            if (threadsAreSynchronized) { 
               // Called after the symbol list is built and committed, and before any fund is
               // updated.
               syncPoint.rendezvous();
            }

            // Each fund starts by setting roConn to read-uncommitted. If roConn is rwConn, the
            // write steps later set the same connection back to isolationLevel, which is why the
            // setting is repeated for every fund.
            for (i = 0; i < symbolVector.size(); i++) { 


               /* Fund information is read at read-uncommitted. */ 

               roConn.setTransactionIsolation(
		      Connection.TRANSACTION_READ_UNCOMMITTED);

               assetSymbol = (String) symbolVector.elementAt(i);

               if (threadDebugFlag) {
                  logMessage("Updating price on fund " + 
	                assetSymbol.substring(0,Math.min(10,assetSymbol.length())));
               }

               try { 

                  locateStmt.setString(1, assetSymbol);

                  rs = myCommon.tryExecuteQuery(locateStmt);

                  if (myCommon.getRowCount(rs) == 0) {
                     rs.close();
                     // Commits on whichever connection owns locateStmt, which is roConn, to end
                     // the read transaction before skipping the fund; an autocommit roConn has
                     // ended it already.
                     if (!locateStmt.getConnection().getAutoCommit())
                        locateStmt.getConnection().commit();
                     rwConn.setTransactionIsolation(isolationLevel);
                     continue;
                  }

                  /* In this query, we should get one row. */
                  rs = myCommon.tryRsNext(rs);

                  // The sharesoutstanding value is later the divisor for the new price.
                  price = myCommon.getBigDecimal(rs,
                                          "fundprice");
                  // fundvalue is only a fallback here: it goes into the history row and is
                  // replaced by the common.fundval figure for the update.
                  assetPrice = myCommon.getBigDecimal(rs,
                                         "fundvalue");
                  delta = myCommon.getBigDecimal(rs,
                                        "sharesoutstanding");
                  fundOpen = myCommon.getBoolean(rs,
                                     "fundopen");

                  rs.close();
                  locateStmt.clearParameters();
                  // Ends the read transaction. With a shared connection, this commit happens on
                  // rwConn before any write for this fund.
                  if (!locateStmt.getConnection().getAutoCommit())
                     locateStmt.getConnection().commit();

                  phase = "retrieving fund asset value";
                
               } catch (HydraLockException hex) {
                  // A lock failure while reading the fund row rolls back the read, when not in
                  // auto-commit, and moves on to the next symbol.
                  logMessage("Unable to access fund " + 
	                assetSymbol);
                  if (!roConn.getAutoCommit())
                     roConn.rollback();
                  continue;
               }

               /* Now, it's time to grab the asset price (the total value
                  of the assets in this fund).
               */

               try {        
                  assetPst.setString(1, assetSymbol);
                  priceRs = myCommon.tryExecuteQuery(assetPst);

                  newAssetPrice = new BigDecimal(
                                      assetPrice.doubleValue());

                  // A fund with no common.fundval row is skipped entirely: no history row, no
                  // price change and no flag update.
                  if (myCommon.getRowCount(priceRs) == 0) {
                     priceRs.close();
                     if (!roConn.getAutoCommit())
                        roConn.commit();
                     // go to next security
                     continue;
                  }

                  priceRs = myCommon.tryRsNext(priceRs);

                  // The total asset value from common.fundval becomes newAssetPrice, replacing the
                  // fundvalue read earlier.
                  newAssetPrice = myCommon.getBigDecimal(priceRs, 1);

                  priceRs.close();
                  assetPst.clearParameters();
                  if (!roConn.getAutoCommit())
                     roConn.commit();

               } catch (HydraLockException hex) {
                  logMessage("Unable to access asset value for fund " + 
	                assetSymbol);
                  if (!roConn.getAutoCommit())
                     roConn.rollback();
                  continue;
               }

	       /* Now I need to generate a new price. */

               newPrice = (newAssetPrice.divide(delta, 1));

	       /* Prices never go below zero, and prices and values are
                  capped at Settings.MAXFUNDPRICE and Settings.MAXFUNDVALUE.
               */

	       if (newPrice.compareTo(Settings.ZERO) == -1) {
                  // newPrice came from divide(delta, 1), where 1 is BigDecimal.ROUND_DOWN. The
                  // quotient keeps newAssetPrice's scale and is cut toward zero; for example,
                  // 1000.00 / 300 = 3.33. A zero sharesoutstanding throws ArithmeticException,
                  // which reaches the catch for Exception and ends the thread. A negative result
                  // is raised to Settings.ZERO here.
                  newPrice = Settings.ZERO;
               }

               if (price.compareTo(Settings.MAXFUNDPRICE) == 1) {
                  // Capping the old price and value affects only the history row; the fund info
                  // row gets newPrice and newAssetPrice.
                  price = Settings.MAXFUNDPRICE;
               }

               if (assetPrice.compareTo(Settings.MAXFUNDVALUE) == 1) {
                  assetPrice = Settings.MAXFUNDVALUE;
               }

               if (newPrice.compareTo(Settings.MAXFUNDPRICE) == 1) {
                  newPrice = Settings.MAXFUNDPRICE;
               }

               if (newAssetPrice.compareTo(Settings.MAXFUNDVALUE) == 1) {
                  newAssetPrice = Settings.MAXFUNDVALUE;
               }

               try {

                  // Sets rwConn back to the configured level before writing. When roConn is
                  // rwConn, this undoes the read-uncommitted setting made at the start of this
                  // fund's iteration; the commit after the fund read means no transaction is open
                  // at that point.
                  rwConn.setTransactionIsolation(isolationLevel);

                  /* and now do the history record */
                  insertStmt.setString(1, assetSymbol);
                  historyTimestamp = new
                                     Timestamp(System.currentTimeMillis());
                  insertStmt.setTimestamp(2, historyTimestamp);

                  // The history row records the figures from before this update, after capping,
                  // together with shares outstanding and the open flag.
                  insertStmt.setBigDecimal(3, myCommon.trimDigits(price));
                  insertStmt.setBigDecimal(4, myCommon.trimDigits(assetPrice));
                  insertStmt.setBigDecimal(5, myCommon.trimDigits(delta));
                  insertStmt.setBoolean(6, fundOpen);

                  phase = "inserting fund history record";

                  recordsUpdated = myCommon.tryExecuteUpdate(insertStmt);
                  insertStmt.clearParameters();

                  // A history insert that does not affect exactly one row is rolled back, and the
                  // fund gets no price update.
                  if (recordsUpdated != 1) {
                     System.out.println("Thread " + 
		         threadID + 
		         "Incorrect insert count: " +
                         recordsUpdated);
                     logMessage("Incorrect insert count: " +
                         recordsUpdated);
                     rwConn.rollback();
                     continue;
                  } else {
                     phase = "updating fund information record";
                     updateStmt.setBigDecimal(1, myCommon.trimDigits(newPrice));
                     updateStmt.setBigDecimal(2, myCommon.trimDigits(newAssetPrice));
                     updateStmt.setString(3, assetSymbol);
                     recordsUpdated = myCommon.tryExecuteUpdate(updateStmt);
                     updateStmt.clearParameters();

                     if (recordsUpdated != 1) {
                        System.out.println("Thread " +
                                threadID + 
				"Incorrect update count: " +
                                recordsUpdated);
                        logMessage("Incorrect update count: " +
                                recordsUpdated);
                        // This continue skips the buy/sell step, the commit and the end-of-list
                        // check for this fund.
                        continue;
                     }

		     /* 
                      * Final step:  update the buy/sell information,
                      * inserting the row if it doesn't exist yet.
                      */

                     shouldTrade = buyOrSell(equityHistPst, 
				             assetSymbol);
                     // buyOrSell reads history through roConn. When roConn is rwConn, the
                     // uncommitted history row inserted above is visible to it, because a
                     // connection sees its own changes.
                     updateBuySellPst.setBoolean(1, shouldTrade[0]);
                     updateBuySellPst.setBoolean(2, shouldTrade[1]);
                     updateBuySellPst.setBoolean(3, shouldTrade[2]);
                     updateBuySellPst.setBoolean(4, shouldTrade[3]);
                     updateBuySellPst.setBoolean(5, shouldTrade[4]);
                     updateBuySellPst.setString(6, assetSymbol);

                     // An update count of 0 means no fundbuyorsell row exists yet for this symbol,
                     // so one is inserted in the same transaction as the history insert and price
                     // update.
                     recordsUpdated = myCommon.tryExecuteUpdate(updateBuySellPst);

                     if (recordsUpdated == 0) {
                        insertBuySellPst.setString(1, assetSymbol);
                        insertBuySellPst.setBoolean(2, shouldTrade[0]);
                        insertBuySellPst.setBoolean(3, shouldTrade[1]);
                        insertBuySellPst.setBoolean(4, shouldTrade[2]);
                        insertBuySellPst.setBoolean(5, shouldTrade[3]);
                        insertBuySellPst.setBoolean(6, shouldTrade[4]);
                        recordsUpdated = myCommon.tryExecuteUpdate(insertBuySellPst);
                        if (recordsUpdated != 1) {
                           System.out.println("Thread " + 
		               threadID + 
		               "Incorrect insert count: " +
                               recordsUpdated);
                           logMessage("Incorrect insert count: " +
                               recordsUpdated);
                           rwConn.rollback();
                           continue;
                        }
                     }
                  }  
		  // One commit covers the history insert, the price update and the buy/sell write for this
		  // fund.
		  rwConn.commit();
               } catch (HydraLockException hex) {
                  // A lock failure in any write step, including the history read inside buyOrSell,
                  // rolls back all of this fund's writes.
                  logMessage("Unable to process history on " +
                      "fund " + assetSymbol);
                  rwConn.rollback();
                  continue;
               }

               // Empties the vector after the last symbol. This also ends the for loop, because
               // size() drops to zero.
               if ((i == (symbolVector.size() - 1)) ||
	           (symbolVector.size() == 0)) {
                  symbolVector.removeAllElements();
               }
               
            }
            // Cleared again because a continue on the last symbol skips the clearing above, and
            // the next pass must start with an empty vector.
            symbolVector.removeAllElements();
		 // Leaves the selection retry loop after one complete pass.
		 break;
	    }

	    // Pass time covers the selection and the whole fund loop, and also any retries of the
	    // selection.
	    passEndTime = System.currentTimeMillis();

	    if (numPasses == 0) {
               logMessage("Completed fund information pass (" +
                (passEndTime - passStartTime) + " msec)");
            } else {
               logMessage("Completed fund information pass " + 
                (passCount + 1) + " of " + numPasses + " (" +
                (passEndTime - passStartTime) + " msec)");
            }

            if (threadDebugFlag) {
	       logMessage("Memory used: " + 
	           (rt.totalMemory() - rt.freeMemory()));
            }

            if (threadsAreSynchronized) { 
               // The second rendezvous of each pass, made after the pass has been logged and
               // before the pause.
               syncPoint.rendezvous();
	    }

	    /* Pull out the stops and null everything. */
	    rs = null;
            priceRs = null;
            phase = null;
            assetSymbol = null;
            parmTranslated = null;
	    price = null;
	    assetPrice = null;
	    delta = null;
	    newPrice = null;
	    newAssetPrice = null;
	    historyTimestamp = null;

	    // Clears the bound values on the main statements before the next pass binds them again.
	    insertStmt.clearParameters();
	    updateStmt.clearParameters();
	    selectStmt.clearParameters();
 	    locateStmt.clearParameters();
	    assetPst.clearParameters();



            passCount++;

            // There is no pause after the final counted pass, because passCount already equals
            // numPasses. With only a runtime limit, the pause still comes before the limit check
            // below.
            if (((passCount < numPasses) || 
	         (numPasses == 0)) && (pauseInterval > 0)) {

               logMessage("Sleeping for " + pauseInterval + " msec");
               myAlarm.sleepRelative(pauseInterval);
            } 

            /* if we have a garbage collection threshold setting and we're over
               it, collect garbage once every history thread has arrived.
            */
 
            if (gcThreshold > 0) {
               // arriveCount and histCount are shared between threads and updated under
               // gcArriveSync. The thread whose arrival makes arriveCount equal to histCount runs
               // a collection if used heap is over gcThreshold. Example: with histCount 3, the
               // third arrival checks memory and resets the count.
               synchronized(gcArriveSync) {
                  arriveCount++;
                  if ((arriveCount == histCount) &&
	              (rt.totalMemory() - rt.freeMemory() > gcThreshold)) { 
                     logMessage("Running garbage collection");
                     System.gc();
                     arriveCount = 0;
                  }
 
                  // Resets even when no collection ran, so the next round of arrivals starts from
                  // zero.
                  if (arriveCount == histCount) {
                     arriveCount = 0;
                  }
               }
            }

	    // && binds tighter than ||, so this means (elapsed time exceeds runtime and runtime > 0)
	    // or (passCount equals numPasses and numPasses > 0). Example: numPasses 3 ends after the
	    // third pass; with neither limit given, the loop does not end here.
	    if ((((passEndTime - threadStartTime) > runtime) &&
                 (runtime > 0)) ||
                 (passCount == numPasses) &&
                 (numPasses > 0)) {
               
               if (threadsAreSynchronized) {
                  syncPoint.leave();
	    	  loginSyncPoint.leave();
    	       }
					
               rwConn.close();

               // On this path roConn is closed only when it points at a replication target.
               if (usingReplTargetForReads) {
                  roConn.close();
               }

               // Reducing histCount means later arrival checks in other threads compare against
               // one fewer thread.
               synchronized (histCountSync) {
                  histCount--;
               }
               if (gcThreshold > 0) {
	          if (rt.totalMemory() - rt.freeMemory() > gcThreshold) {
                     logMessage("Running garbage collection");
                     System.gc();
                  }
               }
               return;
            }

         } while (true);

      /* Catch and print all SQL Exceptions. */
      } catch (SQLException ex) {
	  // phase tells which step was running when the SQLException was thrown; it is null if the
	  // failure came after the end-of-pass reset.
	  System.out.println("Thread " + threadID + " failed " + phase);
          System.out.println("Message:  " + ex.getMessage());
          logMessage("Failed " + phase);
          logMessage("SQLState:   " + ex.getSQLState());
          logMessage("Message:    " + ex.getMessage());
          logMessage("Error code: " + ex.getErrorCode());
          if (threadDebugFlag) {
             synchronized (getClass()) {
                ex.printStackTrace();
             }
          }

          if (rwConn != null) {
             try { 
                rwConn.close();
             } catch (SQLException ez) {}
          }

          // When roConn is the same object as rwConn, this second close has no effect, because
          // JDBC defines close on a closed connection as a no-op.
          if (roConn != null) {
             try {
                roConn.close();
             } catch (SQLException ez) {}
          }
          if (threadsAreSynchronized) {
             syncPoint.leave();
             loginSyncPoint.leave();
          }

          synchronized (histCountSync) {
             histCount--;
          }
          if (gcThreshold > 0) {
             if (rt.totalMemory() - rt.freeMemory() > gcThreshold) {
                logMessage("Running garbage collection");
                System.gc();
             }
          }

         return;

      } catch (ClassNotFoundException fex) {

         // Raised when a driver class named above cannot be loaded; the sync points are left and
         // histCount is reduced as on the other exits.
         System.out.println("Unable to instantiate JDBC driver");
         logMessage("Unable to instantiate JDBC driver"); 
         if (threadDebugFlag) {
            synchronized (getClass()) {
               fex.printStackTrace();
            }
         }
         if (threadsAreSynchronized) {
            syncPoint.leave();
            loginSyncPoint.leave();
         }
         synchronized (histCountSync) {
            histCount--;
         }

         if (gcThreshold > 0) {
            if (rt.totalMemory() - rt.freeMemory() > gcThreshold) {
               logMessage("Running garbage collection");
               System.gc();
            }
         }

         return;

      } catch (Exception e) {
         // Any other exception, such as the ArithmeticException from a zero divisor, ends the
         // thread after both connections are closed and the shared counters are updated.
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");

         if (threadDebugFlag) {
            synchronized (getClass()) {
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

         synchronized (histCountSync) {
            histCount--;
         }

         if (gcThreshold > 0) {
            if (rt.totalMemory() - rt.freeMemory() > gcThreshold) {
               logMessage("Running garbage collection");
               System.gc();
            }
         }

         return;
      }
   }
}
