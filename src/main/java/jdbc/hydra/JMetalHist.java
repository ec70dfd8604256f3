/*
 * Runs one worker thread of a price-update load: it reads its settings from argList, opens a
 * manual-commit write connection and, when asked, a separate read connection, then repeats passes
 * until a pass count or a run time is reached or a failure occurs. Each pass selects the metal
 * symbols in its range, and for each one reads the current price, writes a history row holding
 * that price, stores a randomly moved and clamped new price, and writes five trend flags from
 * buyOrSell before committing. buyOrSell reads stored prices through a statement that run
 * prepares, and returns the flags that run writes to pub.metalbuyorsell. Threads share the
 * inherited sync points, histCount and arriveCount; run joins the sync points, meets the other
 * threads at them during each pass, and leaves them on every exit after the joins.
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
  * Class:     JMetalHist
  * Function:  Insert a metal history record and update the current price for each metal.
  *            Inserts are logged in the metalhist table. 
  *
  * Parameters:
  * startrange > starting metal range
  * endrange   > ending metal range
  * interval   > time interval to sleep between complete metal iterations (seconds)
  * numpasses  > number of metal passes to perform before terminating (0 runs until runtime expires)
  * randseed   > random number seed
  * runtime    > elapsed time (seconds) after which further passes will not be performed
  * gcthreshold > optional parameter specifying the threshold in bytes of used memory above which
  *     system garbage collection will be requested.
  * nosync     > disables metal thread synchronization if included on command line
  * til        > transaction isolation level (rc, s, rr)
  * starttime  > time of day (hh:mm:ss) at which to start metal passes
  * usenativerand > forces the HydraRand function to use the native random number generator
  *     rather than the default random number generator
  * olddriver  > uses old Type 3 driver rather than Type 4 driver if included on command line
  * noroquery  > runs read-only queries on read-write connection if included on command line
  * jdbcspy    > uses JDBC Spy driver to log JDBC calls to spy.log
  * repldbname > optional parameter that specifies an alternate database as the target for
  *     read-only queries.
  * replhostname > if replicating, specifies an alternate hostname for the replication database
  * replservice > if replicating, specifies an alternate Progress service number for the replication database
  *
  * Functioning:
  * -- Retrieve metals within specified range
  * -- For each eligible metal, perform the following:
  * ---- Retrieve current price from pub.metalinfo table
  * ---- Compute new price by:
  *      ------ Generating a random price differential value
  *      ------ Adding this value to the old price and clamping the result between zero
  *             and the maximum metal price
  * ---- Insert metal history record capturing the old price
  * ---- Update metal info record with the new price
  * ---- Update buy/sell trend flags in pub.metalbuyorsell
  */

public class JMetalHist extends JHistParent
{
  /**
   * Helper through which the price, history and trend statements are executed and their rows
   * stepped and read; these calls can throw the HydraLockException that run handles.
   */
  private Common  myCommon = new Common();
  public JMetalHist() { }

  /**
    * Function:  Simple buy/sell algorithm to determine if metal price trend is up
    *            or down over the last 50 values.
    * @param   PreparedStatement which selects the price history of a metal
    * @param   Request id -> metal symbol
    * @returns Boolean flag for each of the specified periods, true when the
    *            trend exceeds the period's threshold.
    *            Index 0 -> 10, index 1 -> 20, index 2 -> 30, index 3 -> 40
    *            and index 4 -> 50.
    */

  public boolean[] buyOrSell(PreparedStatement pst, String assetsymbol) throws SQLException, HydraLockException
  {
    // recordstoread caps the trend window at 50 rows, while recordcount counts down the rows the
    // query returned; both fall by one for each row stepped.
    int          recordstoread = 50;
    int          recordcount = 50;
    int          recordsread = 0;
    int          positivedeltas = 0;
    int          negativedeltas = 0;
    int          numrecordsread = 0;
    int          arrayindex = 0;
    BigDecimal   lastvalue = new BigDecimal(0);
    BigDecimal   currentvalue = new BigDecimal(0);
    double       position = 0;
    ResultSet    histrs = null;
    // The flags start false, so a symbol with no history rows gets all five false.
    boolean [ ]  sharebuyorsell = {false, false, false, false, false};
    long         starttime = System.currentTimeMillis();
    long         endtime = 0;
    long         deltatime = 0;

    if (threadDebugFlag)
    {
      logMessage("Getting trend information for security " + assetsymbol.substring(0, Math.min(10, assetsymbol.length())));
    }
    // run passes a query ordered by infotimestamp descending, so rows come newest first and each
    // comparison below sets an older price against the next newer one.
    pst.setString(1, assetsymbol);
    histrs = myCommon.tryExecuteQuery(pst);
    // The count returned here decides how many rows the loops step, and neither loop reads past
    // it.
    recordcount = myCommon.getRowCount(histrs);
    // The outer pass takes one row as the starting value, and the inner loop compares up to 49
    // more with it. Once 50 rows are read, recordstoread is zero or below, so with more than 50
    // rows the outer loop steps through the rest one at a time without counting deltas or touching
    // any flag.
    while (recordcount > 0)
    {
      histrs = myCommon.tryRsNext(histrs);
      lastvalue = myCommon.getBigDecimal(histrs, 1);
      recordcount--;
      recordstoread--;
      recordsread++;
      while ((recordstoread > 0) && (recordcount > 0))
      {
        histrs = myCommon.tryRsNext(histrs);
        currentvalue = myCommon.getBigDecimal(histrs, 1);
        recordcount--;
        recordstoread--;
        recordsread++;
        // BigDecimal.compareTo yields -1, 0 or 1. Equal prices raise neither counter but still
        // count in recordsread, which pulls position toward zero.
        if (currentvalue.compareTo(lastvalue) == 1)
        {
          positivedeltas++;
        }
        if (currentvalue.compareTo(lastvalue) == -1)
        {
          negativedeltas++;
        }
        lastvalue = currentvalue;
        //Evaluate the trend at each 10-record boundary
        if ((recordsread == 10) || (recordsread == 20) || (recordsread == 30) || (recordsread == 40) || (recordsread == 50))
        {
          // At recordsread 10 only nine comparisons have been made, because the first row had
          // nothing to compare with.
          arrayindex = recordsread/10;
          // position is the share of rising comparisons minus the share of falling ones. Example:
          // at 30 rows with 12 rising and 9 falling, position = 0.4 - 0.3 = 0.1, which is above 0,
          // so index 2 is set true.
          position = ((double)positivedeltas/(double)recordsread) - ((double)negativedeltas/(double)recordsread);
          // Each boundary sets only its own flag, and a longer window needs a higher position:
          // -0.8, -0.4, 0, 0.4 and 0.8 for indices 0 to 4.
          switch (arrayindex)
          {
            case 1:
              sharebuyorsell[0] = (position > -0.8);
              break;

            case 2:
              sharebuyorsell[1] = (position > -0.4);
              break;

            case 3:
              sharebuyorsell[2] = (position > 0);
              break;

            case 4:
              sharebuyorsell[3] = (position > 0.4);
              break;

            case 5:
              sharebuyorsell[4] = (position > 0.8);
              break;
          }
        }
      }
    }
    // The result set was assigned by the execute call, so it is closed here even when no row was
    // read; clearing parameters leaves the statement ready for the next symbol.
    histrs.close();
    pst.clearParameters();
    lastvalue = null;
    currentvalue = null;
    histrs = null;
    //Fewer than 50 records were found
    if ((recordsread > 0) && (recordsread < 50))
    {
      // With fewer than 50 rows, every flag whose boundary was not reached in the loop is set from
      // the position over all rows read. Example: 25 rows set indices 0 and 1 at their boundaries,
      // and indices 2, 3 and 4 here. With one row position is 0, giving true, true, false, false,
      // false.
      position = ((double)positivedeltas/(double)recordsread) - ((double)negativedeltas/(double)recordsread);
      if (recordsread < 10)
      {
        sharebuyorsell[0] = (position > -0.8);
      }
      if (recordsread < 20)
      {
        sharebuyorsell[1] = (position > -0.4);
      }
      if (recordsread < 30)
      {
        sharebuyorsell[2] = (position > 0);
      }
      if (recordsread < 40)
      {
        sharebuyorsell[3] = (position > 0.4);
      }
      if (recordsread < 50)
      {
        sharebuyorsell[4] = (position > 0.8);
      }
    }
    // The elapsed time runs from method entry, so it includes the query and stepping through every
    // returned row.
    if (threadDebugFlag)
    {
      endtime = System.currentTimeMillis();
      deltatime = endtime - starttime;
      logMessage("buyOrSell - elapsed time: " + deltatime);
    }
    return sharebuyorsell;
  }

  /**
   * Work runs in a fixed order: read and check parameters, join the sync points, connect, prepare
   * statements, then run passes. From the joins on, each way out leaves both sync points when
   * synchronized and decrements histCount under histCountSync, so the arriveCount == histCount
   * test in the gc step counts only threads still running.
   */
  @Override
  public void run()
  {
    String                username = null;
    String                password = null;
    String                old_username = null;
    String                old_password = null;
    String                hostname = null;
    String                service = null;
    String                dbname = null;
    String                repldbname = null;
    String                replhostname = null;
    String                replservice = null;
    String                realuser = null;
    String                realpass = null;
    String                startrange = null;
    String                endrange = null;
    String                intervaltext = null;
    String                numpassestext = null;
    String                randseedtext = null;
    String                runtimetext = null;
    String                gcthresholdtext = null;
    String                nosynctext = null;
    String                startTimetext = null;
    String                nativerandomtext = null;
    String                savestartTimetext = null;
    String                tiltext = null;
    String                norotext = null;
    String                olddrivertext = null;
    String                jdbcspytext = null;
    Connection            rwConn = null;
    Connection            roConn = null;
    Statement             commitundostat = null;
    ResultSet             commitundors = null;
    ResultSet             rs = null;
    Runtime               rt = Runtime.getRuntime();
    PreparedStatement     insstat = null; //History
    PreparedStatement     updstat = null; //Info
    PreparedStatement     selstat = null; //Info
    PreparedStatement     locstat = null; //Info
    PreparedStatement     upd_buy_sell_stat = null;
    PreparedStatement     ins_buy_sell_stat = null;
    PreparedStatement     hist_2_stat = null;
    HydraRand             randomgen = null;
    AlarmClock            myalarm = new AlarmClock();
    Calendar              cal = null;
    String                phase = null;
    String                metalSym = null;
    String                metalUnit = null;
    String                metalName = null;
    String                parmtranslated = null;
    String                driver = null;
    String                spydriver = null;
    String                URL = null;
    String                replURL = null;
    BigDecimal            metalprice = null;
    BigDecimal            metaldelta = null;
    BigDecimal            newmetalprice = null;
    int                   tilvalue = Connection.TRANSACTION_READ_COMMITTED;
    int                   starthour = 0;
    int                   startminute = 0;
    int                   startsecond = 0;
    int                   starttime = 0;
    int                   currenttime = 0;
    int                   i = 0;
    long                  threadstarttime = 0;
    long                  passstarttime = 0;
    long                  passendtime = 0;
    long                  sleeptime = 0;
    long                  pauseinterval = 0;
    // Long.MAX_VALUE keeps the end-of-pass run-time test from ever firing when no runtime is
    // given.
    long                  runtime = Long.MAX_VALUE;
    int                   randseed = 0;
    int                   equitycount = 0;
    int                   recordsupdated = 0;
    int                   numpasses = 0;
    int                   passcount = 0;
    int                   gcthreshold = 0;
    Timestamp             historyTimestamp = null;
    // Holds the symbols of one pass; it is filled at the start of a pass and emptied at its end.
    Vector                symbolVector = new Vector();
    boolean               usingReplTargetForReads = false;
    boolean               useNativeRandomNumberGen = false;
    boolean               useOldDriver = false;
    boolean               jdbcspyon = false;
    boolean               threadsaresynchronized = true;
    // Stays true unless noroquery is given while no replication target is configured.
    boolean               runningroqueries = true;
    boolean               userpwdsetupdone = false;
    boolean []            buysellinfo = {false, false, false, false, false};

    //Get parameters from argument list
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
    startrange = (String)argList.get("startrange");
    endrange = (String)argList.get("endrange");
    intervaltext = (String)argList.get("interval");
    numpassestext = (String)argList.get("numpasses");
    randseedtext = (String)argList.get("randseed");
    runtimetext = (String)argList.get("runtime");
    gcthresholdtext = (String)argList.get("gcthreshold");
    nosynctext = (String)argList.get("nosync");
    startTimetext = (String)argList.get("starttime");
    tiltext = (String)argList.get("til");
    nativerandomtext = (String)argList.get("usenativerand");
    norotext = (String)argList.get("noroquery");
    olddrivertext = (String)argList.get("olddriver");
    jdbcspytext = (String)argList.get("jdbcspy");

    // With the host defaulted, the first half of the test below reduces to repldbname being set,
    // so either repldbname or replservice sends reads to the replication target.
    if (replhostname == null)
    {
      replhostname = new String("localhost");
    }
    
    //Is target of replication present?
    if (((repldbname != null) && (replhostname != null)) || (replservice != null))
    {
      usingReplTargetForReads = true;
      runningroqueries = true;
    }
    // A non-empty realuser replaces the login credentials; the earlier username and password are
    // kept in old_username and old_password.
    if ((realuser != null) && (!realuser.equals("")) && (!userpwdsetupdone))
    {
      old_username = new String(username);
      old_password = new String(password);
      username = new String(realuser);
      password = new String(realpass);
      userpwdsetupdone = true;
      this.logMessage("%%% username: " + username);
      this.logMessage("%%% old username: " + old_username);
    }
    //Check JDBC spy driver usage and native random number generator usage
    if (nativerandomtext != null)
    {
      useNativeRandomNumberGen = true;
    }
    if (jdbcspytext != null)
    {
      jdbcspyon = true;
    }
    //Check if transaction isolation level specified and translate
    if (tiltext == null)
    {
      tiltext = new String("rc");
      tilvalue = Connection.TRANSACTION_READ_COMMITTED;
    }
    // noroquery is ignored when a replication target is set, because reads then go to that target.
    if ((norotext != null) && (!usingReplTargetForReads))
    {
      runningroqueries = false;
    }
    if (olddrivertext != null)
    {
      useOldDriver = true;
    }
    if (nosynctext != null)
    {
      threadsaresynchronized = false;
    }
    // An empty string marks an open end of the symbol range; the query choice and parameter
    // binding below rely on this.
    if (startrange == null)
    {
      startrange = new String("");
    }
    if (endrange == null)
    {
      endrange = new String("");
    }

    //Translate runtime parms from text to number
    try
    {
      // parmtranslated names the parameter being parsed, so the error message can say which one
      // failed.
      parmtranslated = "interval";
      if (intervaltext != null)
      {
        // Seconds to milliseconds: "5" gives 5000. The product is computed in int arithmetic,
        // which holds values up to 2147483 seconds.
        pauseinterval = Integer.parseInt(intervaltext) * 1000;
      }
      parmtranslated = "numpasses";
      if (numpassestext != null)
      {
        numpasses = Integer.parseInt(numpassestext);
      }
      parmtranslated = "randseed";
      if (randseedtext != null)
      {
        randseed = Integer.parseInt(randseedtext);
      }
      parmtranslated = "runtime";
      if (runtimetext != null)
      {
        // "3600" gives 3600000 ms; "0" gives 0, which the end-of-pass test treats as no limit.
        runtime = Integer.parseInt(runtimetext) * 1000;
      }
      parmtranslated = "gcthreshold";
      if (gcthresholdtext != null)
      {
        // Bytes of used memory; the default 0 turns off every garbage collection request.
        gcthreshold = Integer.parseInt(gcthresholdtext);
      }
    }
    catch (NumberFormatException ne)
    {
      System.out.println("Thread " + threadID + " unable to translate " + parmtranslated + " value");
      logMessage("Unable to translate " + parmtranslated + " value");
      return;
    }
    //Validate input parms
    if (!threadPoolFlag)
    {
      if (username.equals("") ||
          dbname.equals("")   ||
          hostname.equals("") ||
          service.equals("")  ||
          (startrange.equals("") && endrange.equals("")))
      {
        String errstring = new String("JMetalHist - missing parameters:");
        if (username.equals(""))
        {
          errstring += " username";
        }
        if (dbname.equals(""))
        {
          errstring += " dbname";
        }
        if (hostname.equals(""))
        {
          errstring += " hostname";
        }
        if (service.equals(""))
        {
          errstring += " service";
        }
        if (startrange.equals(""))
        {
          errstring += " startrange";
        }
        if (endrange.equals(""))
        {
          errstring += " endrange";
        }
        System.out.println(errstring);
        logMessage(errstring);
        return;
      }
    }
    else
    {
      if (dbname.equals("") ||
          (startrange.equals("") && endrange.equals("")))
      {
        String errstring = new String("JMetalHist - missing parameters:");
        if (dbname.equals(""))
        {
          errstring += " dbname";
        }
        if (startrange.equals(""))
        {
          errstring += " startrange";
        }
        if (endrange.equals(""))
        {
          errstring += " endrange";
        }
        System.out.println(errstring);
        logMessage(errstring);
        return;
      }     
    }
    // The two ends are compared as Java strings, so a start of "M" with an end of "A" is rejected.
    if (!startrange.equals("") && !endrange.equals(""))
    {
      if (startrange.compareTo(endrange) > 0)
      {
        System.out.println("JMetalHist - startrange '" + startrange + "' is greater than endrange '" + endrange + "'");
        return;
      }
    }
    // tiltext maps case-insensitively: "s" to serializable, "rr" to repeatable read, and any other
    // value, such as "rc" or "x", to read committed.
    if (tiltext.equalsIgnoreCase("s"))
    {
      tilvalue = Connection.TRANSACTION_SERIALIZABLE;
    }
    if (tiltext.equalsIgnoreCase("rr"))
    {
      tilvalue = Connection.TRANSACTION_REPEATABLE_READ;
    }
    //Default is read committed
    if ((!tiltext.equalsIgnoreCase("s")) && (!tiltext.equalsIgnoreCase("rr")))
    {
      tilvalue = Connection.TRANSACTION_READ_COMMITTED;
    }
    // The thread joins both sync points before connecting; the later rendezvous and leave calls
    // pair with these joins.
    if (threadsaresynchronized)
    {
      syncPoint.join();
    }
    if (threadsaresynchronized)
    {
      loginSyncPoint.join();
    }
    // One generator per thread, seeded from randseed, which is 0 when not given.
    randomgen = new HydraRand(randseed);
    randomgen.setNativeRandomNumberGenerator(useNativeRandomNumberGen);

    // Translate time to number of seconds past midnight
    if (startTimetext != null)
    {
      // Kept for the log message, because parsing consumes startTimetext.
      savestartTimetext = new String(startTimetext);
      try
      {
        i = startTimetext.indexOf(":");
        if ((i > 0) || !(startTimetext.equals("")))
        {
          if (i > -1)
          {
            starthour = Integer.parseInt(startTimetext.substring(0, i));
            startTimetext = startTimetext.substring(i + 1, startTimetext.length());
          }
          else
          {
            starthour = Integer.parseInt(startTimetext);
            startTimetext = "";
          }
        }
        i = startTimetext.indexOf(":");
        if ((i > 0) || !(startTimetext.equals("")))
        {
          if (i > -1)
          {
            startminute = Integer.parseInt(startTimetext.substring(0, i));
            startTimetext = startTimetext.substring(i + 1, startTimetext.length());
          }
          else
          {
            startminute = Integer.parseInt(startTimetext);
            startTimetext = "";
          }
        }
        i = startTimetext.indexOf(":");
        if ((i > 0) || !(startTimetext.equals("")))
        {
          if (i > -1)
          {
            startsecond = Integer.parseInt(startTimetext.substring(0, i));
            startTimetext = startTimetext.substring(i + 1, startTimetext.length());
          }
          else
          {
            startsecond = Integer.parseInt(startTimetext);
            startTimetext = "";
          }
        }
        //Compute total seconds
        starttime = ((starthour * 3600) + (startminute * 60) + startsecond);
      }
      catch (NumberFormatException nfe) { }
    }

    try
    {
      // Direct connections load the driver by class name; a missing class raises the
      // ClassNotFoundException handled at the bottom.
      if (!threadPoolFlag)
      {
        if (useOldDriver == false)
        {
          //URL generation logic for DataDirect JDBC type 4 driver
          driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
          Class.forName(driver);
          try
          {
            // A numeric service becomes the port; anything else goes into serviceName with port
            // -1. Service "5000" yields host:5000;databaseName=db, while "dbsvc" yields
            // host:-1;databaseName=db;serviceName=dbsvc. The replication URL applies the same rule
            // to replservice on its own.
            Integer.parseInt(service);
            URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
            if (usingReplTargetForReads)
            {
              try
              {
                Integer.parseInt(replservice);
                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
              }
              catch (NumberFormatException nfe)
              {
                replURL = "jdbc:datadirect:openedge://" + replhostname + ":-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
              }
            }
          }
          catch (NumberFormatException nfe)
          {
            URL = "jdbc:datadirect:openedge://" + hostname + ":-1" + ";databaseName=" + dbname + ";serviceName=" + service;
            if (usingReplTargetForReads)
            {
              try
              {
                Integer.parseInt(replservice);
                replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
              }
              catch (NumberFormatException nfe2)
              {
                replURL = "jdbc:datadirect:openedge://" + replhostname + ":-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
              }
            }
          }
          //Now set up logging
          if (jdbcspyon)
          {
            // Spy logging is added as URL options, writing to spy.log for the main connection and
            // replspy.log for the replication one.
            URL += ";SpyAttributes=(log=(file)spy.log;logTName=yes;timestamp=yes)";
            if (usingReplTargetForReads)
            {
              replURL += ";SpyAttributes=(log=(file)replspy.log;logTName=yes;timestamp=yes)";
            }
          }
          phase = "creating connections";
          // The read connection autocommits, so each query on it is its own transaction; it uses
          // the replication URL when one was built, else the main URL.
          if (runningroqueries)
          {
            if (usingReplTargetForReads == false)
            {
              roConn = DriverManager.getConnection(URL, username, password);
              roConn.setAutoCommit(true);
            }
            else
            {
              roConn = DriverManager.getConnection(replURL, username, password);
              roConn.setAutoCommit(true);
            }
          }
          rwConn = DriverManager.getConnection(URL, username, password);
          // Manual commit lets each symbol's history insert, price update and trend write commit
          // or roll back together.
          rwConn.setAutoCommit(false);
          if (tiltext.equalsIgnoreCase("s"))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          }
          if (tiltext.equalsIgnoreCase("rr"))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          }
          if ((!tiltext.equalsIgnoreCase("s")) && (!tiltext.equalsIgnoreCase("rr")))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
          }
        }
        //Use JDBC type 3 driver with Progress as vendor
        else
        {
          // On this path the spy wraps the whole URL, rather than adding options as the type 4 URL
          // does.
          driver = "com.progress.sql.jdbc.JdbcProgressDriver";
          spydriver = "com.merant.jdbcspy.SpyDriver";
          Class.forName(driver);
          if (jdbcspyon)
          {
            Class.forName(spydriver);
          }
          URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;
          if (usingReplTargetForReads)
          {
            replURL = "jdbc:jdbcprogress:T:" + replhostname + ":" + replservice + ":" + repldbname;
          }
          if (jdbcspyon)
          {
            URL = "jdbc:spy:{" + URL + "}log=(file)spy.log";
            if (usingReplTargetForReads)
            {
              replURL = "jdbc:spy:{" + replURL + "}log=(file)replspy.log";
            }
          }
          phase = "creating connection";
          if (runningroqueries)
          {
            if (usingReplTargetForReads == false)
            {
              roConn = DriverManager.getConnection(URL, username, password);
              roConn.setAutoCommit(true);
            }
            else
            {
              roConn = DriverManager.getConnection(replURL, username, password);
              roConn.setAutoCommit(true);
            }
          }
          rwConn = DriverManager.getConnection(URL, username, password);
          rwConn.setAutoCommit(false);
          if (tiltext.equalsIgnoreCase("s"))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          }
          if (tiltext.equalsIgnoreCase("rr"))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          }
          if ((!tiltext.equalsIgnoreCase("s")) && (!tiltext.equalsIgnoreCase("rr")))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
          }
        }
      }
      else
      {
        //Establish connections using pool
        try
        {
          // Credentials and host come from the pool; a failure arrives as a NamingException,
          // handled below.
          rwConn = myCommon.getPooledConnection(dbname);
          if (tiltext.equalsIgnoreCase("s"))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
          }
          if (tiltext.equalsIgnoreCase("rr"))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
          }
          if ((!tiltext.equalsIgnoreCase("s")) && (!tiltext.equalsIgnoreCase("rr")))
          {
            rwConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
          }
          if (usingReplTargetForReads)
          {
            // replURL is only built on the direct path, so it is built here too
            Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
            try
            {
              Integer.parseInt(replservice);
              replURL = "jdbc:datadirect:openedge://" + replhostname + ":" + replservice + ";databaseName=" + repldbname;
            }
            catch (NumberFormatException nfe)
            {
              replURL = "jdbc:datadirect:openedge://" + replhostname + ":-1" + ";databaseName=" + repldbname + ";serviceName=" + replservice;
            }
            // Autocommit on this connection is left as the driver sets it; later commits on roConn
            // check getAutoCommit first.
            roConn = DriverManager.getConnection(replURL, username, password);
          }
        }
        catch (NamingException e)
        {
          // Exits before any statement exists, leaving the sync points and dropping the thread
          // count as the other exits do.
          System.out.println("ConnectionPoolDataSource lookup failed");
          logMessage("ConnectionPoolDataSource lookup failed");
          if (threadsaresynchronized)
          {
            syncPoint.leave();
            loginSyncPoint.leave();
          }
          synchronized (histCountSync)
          {
            histCount--;
          }
          return;        
        }
      }
      // Set again here because the pooled path does not set autocommit itself.
      rwConn.setAutoCommit(false);
      // Reads go through rwConn when no separate read connection was opened.
      if (roConn == null)
      {
        roConn = rwConn;
      }
      if (threadDebugFlag)
      {
        if (runningroqueries)
        {
          commitundostat = roConn.createStatement();
        }
        else
        {
          commitundostat = rwConn.createStatement();
        }
        // Reads this connection's user id and process id from the _MyConnection table, for the log
        // only.
        commitundors = commitundostat.executeQuery("select \"_MyConn-UserId\", \"_MyConn-Pid\" from pub.\"_MyConnection\"");
        if (commitundors.next())
        {
          logMessage("Client user ID: " + commitundors.getInt(1));
          logMessage("Client server ID: " + commitundors.getInt(2));
        }
        else
        {
          logMessage("Process and client ID not available");
        }
        commitundors.close();
        commitundostat.close();
      }
      if (threadsaresynchronized)
      {
        // Each thread meets the others here once its connections exist, before any start-time
        // wait.
        loginSyncPoint.rendezvous();
      }
      //Wait until the requested start time if required
      if (starttime > 0)
      {
        cal = Calendar.getInstance();
        currenttime = ((cal.get(Calendar.HOUR_OF_DAY) * 3600) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND));
        if (starttime > currenttime)
        {
          logMessage("Sleeping until " + savestartTimetext);
          myalarm.sleepRelative((starttime - currenttime)*1000L);
        }
      }
      phase = "preparing statements";
      // The five values bind in column order: symbol, timestamp, unit, name, price.
      insstat = rwConn.prepareStatement("insert into pub.metalhist values (?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      updstat = rwConn.prepareStatement("update pub.metalinfo set metalprice = ? where metalsym = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      // Price and trend reads go through roConn, which is rwConn when no read connection was opened.
      locstat = roConn.prepareStatement("select * from pub.metalinfo where metalsym = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      // buyOrSell uses the first 50 rows of this newest-first result for its deltas.
      hist_2_stat = roConn.prepareStatement("select metalprice from pub.metalhist where metalsym = ? and infotimestamp > '1/1/1970' order by metalsym, infotimestamp desc", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      upd_buy_sell_stat = rwConn.prepareStatement("update pub.metalbuyorsell set metalbuyorsell1 = ?, " +
                                                 "metalbuyorsell2 = ?, " +
                                                 "metalbuyorsell3 = ?, " +
                                                 "metalbuyorsell4 = ?, " +
                                                 "metalbuyorsell5 = ? where metalsym = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      // The symbol binds first, then the five flags, matching the order set in the pass loop.
      ins_buy_sell_stat = rwConn.prepareStatement("insert into pub.metalbuyorsell values (?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); 
      // The query depends on which range ends were given: only endrange gives metalsym < end, only
      // startrange gives metalsym >= start, and both give start <= metalsym < end. A start of "A"
      // and an end of "M" covers symbols from "A" up to but not including "M".
      if (usingReplTargetForReads)
      {
        if (startrange.equals(""))
        {
          selstat = roConn.prepareStatement("select * from pub.metalinfo where metalsym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        if (endrange.equals(""))
        {
          selstat = roConn.prepareStatement("select * from pub.metalinfo where metalsym >= ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        if (!startrange.equals("") && !endrange.equals(""))
        {
          selstat = roConn.prepareStatement("select * from pub.metalinfo where metalsym >= ? and metalsym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
      }
      else
      {
        // Without a replication target the symbol list is read on rwConn, inside its manual-commit
        // transaction.
        if (startrange.equals(""))
        {
          selstat = rwConn.prepareStatement("select * from pub.metalinfo where metalsym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        if (endrange.equals(""))
        {
          selstat = rwConn.prepareStatement("select * from pub.metalinfo where metalsym >= ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        if (!startrange.equals("") && !endrange.equals(""))
        {
          selstat = rwConn.prepareStatement("select * from pub.metalinfo where metalsym >= ? and metalsym < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
      }
      // Commits before the first pass, so the pass loop starts with no open transaction on rwConn.
      rwConn.commit();
      if (usingReplTargetForReads && !roConn.getAutoCommit())
      {
        roConn.commit();
      }
      threadstarttime = System.currentTimeMillis();
      while (true)
      {
        // All history rows written in this pass take this time as their timestamp.
        passstarttime = System.currentTimeMillis();
        phase = "binding selection parameters";
        // Parameters bind in the same pattern by which the query was chosen: one end or both.
        if (startrange.equals(""))
        {
          selstat.setString(1, endrange);
        }
        if (endrange.equals(""))
        {
          selstat.setString(1, startrange);
        }
        if (!startrange.equals("") && !endrange.equals(""))
        {
          selstat.setString(1, startrange);
          selstat.setString(2, endrange);
        }
        phase = "creating result set";
        // A lock conflict reruns the range query at once, with no pause and no limit.
        while (true)
        {
          try
          {
            rs = myCommon.tryExecuteQuery(selstat);
            break;
          }
          catch (HydraLockException hex)
          {
            continue;
          }
        }
        // Symbols are copied out so the range result can be closed and its transaction committed
        // before the per-symbol work begins.
        equitycount = myCommon.getRowCount(rs);
        for (i = 0; i < equitycount; i++)
        {
          rs = myCommon.tryRsNext(rs);
          symbolVector.add(myCommon.getString(rs, "metalsym"));
        }
        rs.close();
        selstat.clearParameters();
        rwConn.commit();
        if (usingReplTargetForReads && !roConn.getAutoCommit())
        {
          roConn.commit();
        }
        // Isolation is reapplied between transactions; the same happens after the vanished-symbol
        // commit and the lock rollback below.
        rwConn.setTransactionIsolation(tilvalue);
        //Rendezvous with other threads before processing the symbols
        if (threadsaresynchronized)
        {
          syncPoint.rendezvous();
        }
        // Each symbol gets its own transaction on rwConn: lookup, history insert, price update,
        // trend write, commit. A failure on one symbol rolls back its work and moves on to the
        // next.
        for (i = 0; i < symbolVector.size(); i++)
        {
          metalSym = (String)symbolVector.elementAt(i);
          if (threadDebugFlag)
          {
            logMessage("Updating price on metal " + metalSym.substring(0, Math.min(10, metalSym.length())));
          }
          try
          {
            locstat.setString(1, metalSym);
            rs = myCommon.tryExecuteQuery(locstat);
            if (myCommon.getRowCount(rs) == 0)
            {
              rs.close();
              // Commits on whichever connection ran the lookup (unless it autocommits), ending the
              // read transaction for a symbol that has vanished.
              if (!locstat.getConnection().getAutoCommit())
                locstat.getConnection().commit();
              rwConn.setTransactionIsolation(tilvalue);
              continue;
            }
            rs = myCommon.tryRsNext(rs);
            // Only the price column of the info row is used.
            metalprice = myCommon.getBigDecimal(rs, "metalprice");
            rs.close();
            locstat.clearParameters();
            // When roConn is rwConn, this commit ends the lookup before the writes begin, so the
            // price read and the writes below run in separate transactions.
            if (!locstat.getConnection().getAutoCommit())
              locstat.getConnection().commit();
          }
          catch (HydraLockException hex)
          {
            // A lock during the lookup skips the symbol; the rollback discards anything still open
            // on rwConn.
            logMessage("Unable to access metal " + metalSym);
            rwConn.rollback();
            rwConn.setTransactionIsolation(tilvalue);
            continue;
          }
          // The draw is divided by 8.0, so a draw of 12 gives a delta of 1.5 and a draw of -2
          // gives -0.25.
          metaldelta = new BigDecimal(randomgen.getRand(-80, 80)/8.0);
          newmetalprice = metalprice.add(metaldelta);
          // The new price is kept between Settings.ZERO and Settings.MAXMETALPRICE: a price of
          // 0.75 with a delta of -1.5 gives -0.75, which becomes ZERO.
          if (newmetalprice.compareTo(Settings.ZERO) == -1)
          {
            newmetalprice = Settings.ZERO;
          }
          if (newmetalprice.compareTo(Settings.MAXMETALPRICE) == 1)
          {
            newmetalprice = Settings.MAXMETALPRICE;
          }
          try
          {
            // The history row keeps the old price; only the info row gets the new one.
            insstat.setString(1, metalSym);
            historyTimestamp = new Timestamp(passstarttime);
            insstat.setTimestamp(2, historyTimestamp);
            insstat.setString(3, metalUnit);
            insstat.setString(4, metalName);
            insstat.setBigDecimal(5, myCommon.trimDigits(metalprice));
            phase = "inserting metal history record";
            recordsupdated = myCommon.tryExecuteUpdate(insstat);
            insstat.clearParameters();
            // Any count other than 1 rolls back this symbol's transaction and skips its remaining
            // writes.
            if (recordsupdated != 1)
            {
              System.out.println("Thread " + threadID + "Unable to insert metal history record");
              logMessage("Unable to insert metal history record");
              rwConn.rollback();
              continue;
            }
            phase = "updating metal information record";
            updstat.setBigDecimal(1, myCommon.trimDigits(newmetalprice));
            updstat.setString(2, metalSym);
            // The price update must touch exactly one row; a count of 0 rolls back the history row
            // inserted above as well.
            recordsupdated = myCommon.tryExecuteUpdate(updstat);
            updstat.clearParameters();
            if (recordsupdated != 1)
            {
              System.out.println("Thread " + threadID + "Incorrect update count: " + recordsupdated);
              logMessage("Incorrect update count: " + recordsupdated);
              rwConn.rollback();
              continue;
            }
            //Update metal buy or sell information
            buysellinfo = buyOrSell(hist_2_stat, metalSym);

            upd_buy_sell_stat.setBoolean(1, buysellinfo[0]);
            upd_buy_sell_stat.setBoolean(2, buysellinfo[1]);
            upd_buy_sell_stat.setBoolean(3, buysellinfo[2]);
            upd_buy_sell_stat.setBoolean(4, buysellinfo[3]);
            upd_buy_sell_stat.setBoolean(5, buysellinfo[4]);
            upd_buy_sell_stat.setString(6, metalSym);
            // Update first; a count of 0 means the symbol has no trend row yet, so one is
            // inserted.
            recordsupdated = myCommon.tryExecuteUpdate(upd_buy_sell_stat);
            if (recordsupdated == 0)
            {
              ins_buy_sell_stat.setString(1, metalSym);
              ins_buy_sell_stat.setBoolean(2, buysellinfo[0]);
              ins_buy_sell_stat.setBoolean(3, buysellinfo[1]);
              ins_buy_sell_stat.setBoolean(4, buysellinfo[2]);
              ins_buy_sell_stat.setBoolean(5, buysellinfo[3]);
              ins_buy_sell_stat.setBoolean(6, buysellinfo[4]);
              recordsupdated = myCommon.tryExecuteUpdate(ins_buy_sell_stat);
              if (recordsupdated != 1)
              {
                System.out.println("Thread " + threadID + "Incorrect insert count: " + recordsupdated);
                logMessage("Incorrect insert count: " + recordsupdated);
                rwConn.rollback();
                continue;
              }
            }
            // Commits the history row, the new price and the trend flags together.
            rwConn.commit();
          }
          catch (HydraLockException hex)
          {
            // Lock errors from any write or from buyOrSell land here and drop the whole symbol.
            logMessage("Unable to process history on metal " + metalSym);
            rwConn.rollback();
            continue;
          }
          // The symbol list is cleared after its last element so the next pass rebuilds it from
          // scratch. A rollback followed by continue on the last symbol skips this step, so the
          // list is also cleared after the loop.
          if ((i == (symbolVector.size() - 1)) || (symbolVector.size() == 0))
          {
            symbolVector.removeAllElements();
          }
        }
        symbolVector.removeAllElements();
        passendtime = System.currentTimeMillis();
        // numpasses 0 means unlimited passes, so the log shows no pass number.
        if (numpasses == 0)
        {
          logMessage("Completed metal information pass (" + (passendtime - passstarttime) + " msec)");
        }
        else
        {
          logMessage("Completed metal information pass " + (passcount + 1) + " of " + numpasses + " (" + (passendtime - passstarttime) + " msec)");
        }
        if (threadDebugFlag)
        {
          logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
        }
        if (threadsaresynchronized)
        {
          // This second meeting of the pass comes after all symbols are done, pairing with the one
          // before the symbol loop.
          syncPoint.rendezvous();
        }
        //Release references so they can be garbage collected
        rs = null;
        phase = null;
        metalSym = null;
        parmtranslated = null;
        metalUnit = null;
        metalName = null;
        metalprice = null;
        metaldelta = null;
        newmetalprice = null;
        historyTimestamp = null;
        insstat.clearParameters();
        updstat.clearParameters();
        selstat.clearParameters();
        locstat.clearParameters();
        passcount++;
        // No sleep follows the final pass: with numpasses 3, passcount reaches 3 and the test
        // fails.
        if (((passcount < numpasses) || (numpasses == 0)) && (pauseinterval > 0))
        {
          logMessage("Sleeping for " + pauseinterval + " msec");
          myalarm.sleepRelative(pauseinterval);
        }
        if (gcthreshold > 0)
        {
          // Each thread adds one to the shared arriveCount per pass; the arrival that makes it
          // equal histCount checks memory, may request gc, and restarts the count. With histCount
          // 4, the fourth arrival sees 4 == 4 and resets to 0 whether or not gc runs.
          synchronized(gcArriveSync)
          {
            arriveCount++;
            if ((arriveCount == histCount) && (rt.totalMemory() - rt.freeMemory()) > gcthreshold)
            {
              logMessage("Running garbage collection");
              System.gc();
              arriveCount = 0;
            }
            if (arriveCount == histCount)
            {
              arriveCount = 0;
            }
          }
        }
        // Run time is measured from thread start to the end of this pass, so a pass that starts
        // before the limit still completes. runtime 0 turns the limit off.
        if (((passendtime - threadstarttime) > runtime) && (runtime > 0))
        {
          break;
        }
        // numpasses 0 never matches here, so only the run-time limit or a failure ends the thread.
        if ((passcount == numpasses) && (numpasses > 0))
        {
          break;
        }
      }
      if (threadsaresynchronized)
      {
        // On a normal end the thread leaves the sync points before closing connections, then drops
        // out of histCount.
        syncPoint.leave();
        loginSyncPoint.leave();
      }
      rwConn.close();
      // A read connection on the replication target is closed here; when roConn is the same object
      // as rwConn it was closed just above.
      if (usingReplTargetForReads)
      {
        roConn.close();
      }
      synchronized(histCountSync)
      {
        histCount--;
      }
      // A final memory check made after this thread has left histCount, apart from the arriveCount
      // scheme.
      if ((gcthreshold > 0) && ((rt.totalMemory() - rt.freeMemory()) > gcthreshold))
      {
        logMessage("Running garbage collection");
        System.gc();
      }
    }
    catch (SQLException ex)
    {
      // phase names the step that was running, such as "preparing statements", so the report shows
      // where the failure happened.
      System.out.println("Thread " + threadID + " failed " + phase);
      System.out.println("Message:  " + ex.getMessage());
      logMessage("Failed " + phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      if (threadDebugFlag)
      {
        synchronized(this.getClass())
        {
          // Printing while holding the class lock keeps traces from two threads of this class from
          // interleaving.
          ex.printStackTrace();
        }
      }
      if (rwConn != null)
      {
        try
        {
          // Close errors are ignored so that the sync-point and count cleanup below still runs.
          rwConn.close();
        }
        catch (SQLException ez) { }
      }
      if (roConn != null)
      {
        try
        {
          roConn.close();
        }
        catch (SQLException ez) { }
      }
      if (threadsaresynchronized)
      {
        syncPoint.leave();
        loginSyncPoint.leave();
      }
      synchronized(histCountSync)
      {
        histCount--;
      }
      if ((gcthreshold > 0) && ((rt.totalMemory() - rt.freeMemory()) > gcthreshold))
      {
        logMessage("Running garbage collection");
        System.gc();
      }
      return;
    }
    catch (ClassNotFoundException fex)
    {
      // Unlike the other failure paths, this one closes no connection.
      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");
      if (threadDebugFlag)
      {
        synchronized(this.getClass())
        {
          fex.printStackTrace();
        }
      }
      if (threadsaresynchronized)
      {
        syncPoint.leave();
        loginSyncPoint.leave();
      }
      synchronized(histCountSync)
      {
        histCount--;
      }
      if ((gcthreshold > 0) && ((rt.totalMemory() - rt.freeMemory()) > gcthreshold))
      {
        logMessage("Running garbage collection");
        System.gc();
      }
      return;
    }
    catch (Exception e)
    {
      // Catches any other exception, including runtime exceptions from the pass loop, and cleans
      // up as the SQLException path does.
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");
      if (threadDebugFlag)
      {
        synchronized(this.getClass())
        {
          e.printStackTrace();
        }
      }
      if (rwConn != null)
      {
        try
        {
          rwConn.close();
        }
        catch (SQLException ez) { }
      }
      if (roConn != null)
      {
        try
        {
          roConn.close();
        }
        catch (SQLException ez) { }
      }
      if (threadsaresynchronized)
      {
        syncPoint.leave();
        loginSyncPoint.leave();
      }
      synchronized(histCountSync)
      {
        histCount--;
      }
      if ((gcthreshold > 0) && ((rt.totalMemory() - rt.freeMemory()) > gcthreshold))
      {
        logMessage("Running garbage collection");
        System.gc();
      }
      return;
    }
 }
}
