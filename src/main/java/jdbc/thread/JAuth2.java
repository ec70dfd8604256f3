/*
 * Drives one thread of a privilege test against an OpenEdge database through JDBC. run reads the
 * settings from the inherited argList and takes one of two roles. As a grantor it randomly grants
 * or revokes select, insert, update or delete on numbered tables and reads sysprogress.systabauth
 * to confirm each change. As a worker it runs those statements as its own user and checks each
 * success or refusal against the same catalog. All instances share syncPoint (joined in the
 * constructor and left by run), threadSem (held by a worker across each statement and check, and
 * by the grantor across each revoke and check) and the tableInUse flags guarded by tableInUseSync;
 * each pass gets a fresh connection from getDBConn, works for runinterval, closes it and sleeps.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

/**
 * JAuth2 is a multi-threaded JDBC test application for OpenEdge. It implements
 * two kinds of threads. One thread establishes basic permissions on the tables
 * by granting or revoking privileges. The other kind of thread attempts to
 * perform select, insert, update or delete operations on tables and checks the
 * outcome against whether it is authorized to perform these operations on
 * particular tables.<br><br>
 * 
 * The parameter 'thread' specifies the kind of work a thread will perform.
 * <b>thread=query</b> means that this is a 'thread worker' and the values
 * for parameters are:<br><br>
 * 
 * <table border=1>
 *   <tr><th>parameter</th><th>meaning</th></tr>
 *   <tr><td>$username</td><td>database schema for tables</td></tr>
 *   <tr><td>$password</td><td>schema password</td></tr>
 *   <tr><td>$dbname</td><td>data source name</td></tr>
 *   <tr><td>user</td><td>limited access OEDB user name</td></tr>
 *   <tr><td>pass</td><td>limited user password</td></tr>
 *   <tr><td>prefix</td><td>table name prefix</td></tr>
 *   <tr><td>maxusernum</td><td>number of users created</td></tr>
 *   <tr><td>maxtabnum</td><td>number of tables in database</td></tr>
 *   <tr><td>totalruntime</td><td>how long, in minutes</td></tr>
 *   <tr><td>runinterval</td><td>how long, in seconds</td></tr>
 *   <tr><td>sleeptime</td><td>how long to sleep between runs, in seconds</td></tr>
 * </table><br>
 * 
 * <b>thread=grant</b> means this thread is to be the 'thread grantor'
 * and distributes and revokes permissions on DB objects. The values for
 * parameters are:<br><br>
 * 
 * <table border=1>
 *   <tr><th>parameter</th><th>meaning</th></tr>
 *   <tr><td>$username</td><td>database schema for tables</td></tr>
 *   <tr><td>$password</td><td>schema password</td></tr>
 *   <tr><td>$dbname</td><td>data source name</td></tr>
 *   <tr><td>prefix</td><td>table name prefix</td></tr>
 *   <tr><td>maxusernum</td><td>number of users created</td></tr>
 *   <tr><td>maxtabnum</td><td>number of tables in database</td></tr>
 *   <tr><td>totalruntime</td><td>how long, in minutes</td></tr>
 *   <tr><td>runinterval</td><td>how long, in seconds</td></tr>
 *   <tr><td>sleeptime</td><td>how long to sleep between runs, in seconds</td></tr>
 * </table><br>
 * 
 */

public class JAuth2 extends ThreadParent
{
  /**
   * Shared by every JAuth2 instance. A worker calls down before each table operation and up after
   * its catalog check, while the grantor calls down only around revokes; any change here must keep
   * each down matched by one up on every path, which the local hasSemaphore flag tracks for the
   * exception handlers.
   */
  static Semaphore     threadSem = new Semaphore();
  /**
   * Joined once per instance in the constructor. run calls leave on its ways out, and workers also
   * call rendezvous on it between passes.
   */
  static Rendezvous    syncPoint = new Rendezvous();
  /**
   * Index order matters: opIndex picks from here, and run matches it against cases 0 to 3 and maps
   * it to the systabauth columns sel, ins, upd and del in that order. Reordering the array would
   * make workers take their internal-error path and make the grantor check the wrong column.
   */
  static String[]      operations = { "select", "insert", "update", "delete" };
  /**
   * Error codes compared with SQLException.getErrorCode(). Grantor and worker each treat a
   * different subset as tolerable, and the worker's outer handler treats AUTHORIZATIONFAILED,
   * TABLENOTFOUND and PERMISSIONDENIED as a refusal to verify rather than as a failure.
   */
  static final int     AUTHORIZATIONFAILED = -20228;
  static final int     TABLENOTFOUND = -20005;
  static final int     PERMISSIONDENIED = -20121;
  static final int     NOEXCLSCHEMALOCK = -210017;
  /**
   * This is also the one code on which both connection loops in run retry; NOEXCLSCHEMALOCK is
   * tolerated only by the grantor.
   */
  static final int     NOSHRSCHEMALOCK = -210001;
  static final int     NOSCHEMAREADLOCK = -210065;
  /**
   * One flag per table, at index tableNum - 1, for tables numbered 1 to maxTableNum. A worker sets
   * its table's flag before operating and clears it afterward, always while holding
   * tableInUseSync.
   */
  static boolean[]     tableInUse;
  /**
   * Makes the allocation happen once: only the first thread through the synchronized block in run
   * creates the array, sized by that thread's own maxtabnum.
   */
  static boolean       tableInUseArrayInitDone = false;
  /**
   * Serves only as the monitor for tableInUse and tableInUseArrayInitDone. new Integer always
   * creates a distinct object, so this lock is not shared with any other boxed zero.
   */
  static Integer       tableInUseSync = new Integer(0);

  /**
   * The join happens when the object is built, in the constructing thread rather than in run. run
   * must therefore leave once whatever path it takes, including the early returns on bad
   * arguments.
   */
  public JAuth2()
  {
    // keep any threads from progressing until all threads have joined the rendezvous
    syncPoint.join();
  }
  
  /**
   * Opens one connection for a pass. The grantor ("grant" in any case) logs in as
   * username/password and any other threadType as loginUser/loginPass. Without pooling,
   * driverClass is loaded and DriverManager connects to url; with threadPoolFlag set, url and
   * driverClass are ignored and dbname selects the data source. Failures come out as the declared
   * exceptions, and run retries only on NOSHRSCHEMALOCK.
   */
  public Connection getDBConn(String driverClass, String url, String threadType, String username,
      String password, String loginUser, String loginPass, String dbname)
      throws SQLException, ClassNotFoundException, NamingException
  {
    // Stays null only if an exception escapes, so callers either get a live connection or an
    // exception.
    Connection       conn = null;
    if (!threadPoolFlag)
    {
      // Loading the class by name lets a driver register with DriverManager. A wrong name throws
      // ClassNotFoundException, which run reports as being unable to instantiate the driver.
      Class.forName(driverClass);
      // the grantor connects as the schema owner, workers as their limited user
      if (threadType.equalsIgnoreCase("grant"))
        conn = DriverManager.getConnection(url, username, password);
      else
        conn = DriverManager.getConnection(url, loginUser, loginPass);
    }
    else
    {
      // Builds a JNDI environment for a file-system context rooted at the working directory
      // ("file:."), so the bound data source is found relative to where the program is started. 11
      // is only the table's initial capacity.
      Hashtable<String, String>   env = new Hashtable<String, String>(11);
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
      env.put(Context.PROVIDER_URL, "file:.");
      DirContext               ctx = new InitialDirContext(env);
      // The binding name is dbname plus "cp", so dbname "sports" looks up "sportscp". If the bound
      // object is some other type, the cast throws ClassCastException, which run's per-pass
      // handler catches as an unexpected exception.
      PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup(dbname + "cp");
      if (threadType.equalsIgnoreCase("grant"))
        conn = cpds.getConnection(username, password);
      else
        conn = cpds.getConnection(loginUser, loginPass);
      // Only the naming context is closed here; the connection stays open until run closes it at
      // the end of the pass.
      ctx.close();
    }
    return(conn);
  }
  
  /**
   * Runs the whole life of one thread: read and check arguments, make sure the shared table flags
   * exist, then loop grantor or worker passes until totalruntime has elapsed. Every exit logs its
   * reason through logMessage. Paths taken before the roles split, and every worker path, call
   * syncPoint.leave before returning.
   */
  @Override
  public void run()
  {
    String           username = null;
    String           password = null;
    String           dbname = null;
    String           threadType = null;
    int              maxUserNum = 0;
    int              maxTableNum = 0;
    int              totalRuntime = 0;
    int              runInterval = 0;
    int              sleepTime = 0;
    String           user = null;
    String           pass = null;
    String           tablePrefix = null;
    String           driverClass = null;
    String           url = null;
    Connection       con = null;
    // phase names the step in progress and is printed by the handlers when a pass fails, for
    // example "failed creating statement".
    String           phase = "";
    String           query = "";
    String           dbPriv = "";
    int              userNum = 0;
    int              tableNum = 0;
    boolean          missingParms = false;
    // deltaTime starts at 0, so each role's outer loop runs at least once when totalRuntime is
    // positive, which the parameter checks require.
    long             threadStartTime, passStartTime, passEndTime, deltaTime = 0;
    // These only receive column values while a worker reads through a select result.
    int              v1 = 0, v2 = 0;
    int              queryCount = 0;
    int              grantRevokeCount = 0;
    // These flags are reused across passes and operations, and each is reset just before the step
    // that sets it, so a value left from an earlier operation is not read.
    boolean          grantRevokeSucceeded = false;
    boolean          grantConnectionMade = false;
    boolean          queryConnectionMade = false;
    boolean          querySucceeded = false;
    // Records whether this thread currently holds threadSem, so the catch blocks release it only
    // when it is held.
    boolean          hasSemaphore = false;
    Statement        st = null;
    ResultSet        rs = null;
    Statement        checkStmt = null;
    String           runTimeStr = null;
    String           intervalStr = null;
    String           maxTableNumStr = null;
    String           maxUserNumStr = null;
    String           sleepTimeStr = null;
    String           parmTranslated = null;
    String           opPriv = null;
    int              opIndex = 0;
    boolean          grantPerformed = false;
    // Holds the systabauth column for the chosen operation: sel, ins, upd or del.
    String           privFld = null;
    
    // get argument list for this test thread
    threadType = (String) argList.get("thread");
    if (threadType != null)
    {
      // Only "grant" and "query" are accepted, in any letter case; any other value is reported as
      // an invalid thread type.
      if (threadType.equalsIgnoreCase("grant") || threadType.equalsIgnoreCase("query"))
      {
        // get and validate arguments
        // grantor thread arguments
        if (threadType.equalsIgnoreCase("grant"))
        {
          // first, get the arguments except numbers
          username = (String) argList.get("$username");
          password = (String) argList.get("$password");
          dbname = (String) argList.get("$dbname");
          tablePrefix = (String) argList.get("prefix");
          maxUserNumStr = (String) argList.get("maxusernum");
          maxTableNumStr = (String) argList.get("maxtabnum");
          runTimeStr = (String) argList.get("totalruntime");
          sleepTimeStr = (String) argList.get("sleeptime");
          intervalStr = (String) argList.get("runinterval");
          driverClass = (String) argList.get("driver");
          url = (String) argList.get("url");
          // The default is applied when no driver argument is given, so the later check can only
          // reject a driver that is explicitly empty.
          if (driverClass == null)
          {
            driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
          }
          // now get the numeric arguments, validating them along the way
          try
          {
            // parmTranslated is set before each parse so the NumberFormatException handler can
            // name the argument that failed. For example, maxusernum "10" with maxtabnum "x" ends
            // with "Unable to translate maxtabnum value".
            parmTranslated = "maxusernum";
            if (maxUserNumStr != null)
            {
              // A missing numeric argument leaves its value at 0, which the required-parameter
              // checks below then report as missing.
              maxUserNum = Integer.parseInt(maxUserNumStr);
            }
            parmTranslated = "maxtabnum";
            if (maxTableNumStr != null)
            {
              maxTableNum = Integer.parseInt(maxTableNumStr);
            }
            parmTranslated = "totalruntime";
            if (runTimeStr != null)
            {
              totalRuntime = Integer.parseInt(runTimeStr);
              // Minutes to milliseconds: totalruntime "5" becomes 300000, which is compared with
              // differences of System.currentTimeMillis().
              totalRuntime *= 60000;
            }
            parmTranslated = "runinterval";
            if (intervalStr != null)
            {
              runInterval = Integer.parseInt(intervalStr);
              // Seconds to milliseconds: runinterval "30" becomes 30000, the minimum length of one
              // pass.
              runInterval *= 1000;
            }
            parmTranslated = "sleeptime";
            if (sleepTimeStr != null)
            {
              sleepTime = Integer.parseInt(sleepTimeStr);
              // Seconds to milliseconds for sleep between passes: sleeptime "10" becomes 10000.
              sleepTime *= 1000;
            }
          }
          catch (NumberFormatException nfex)
          {
            System.out.println("Thread " + threadID + " unable to translate " +
              parmTranslated + " value");
            logMessage ("Unable to translate " + parmTranslated + " value");
            // Leaving balances the join made in the constructor. The same holds for each early
            // return before the roles split.
            syncPoint.leave();
            return;
          }
        }
        else
        {
          // worker thread arguments
          // first, get the arguments except numbers
          username = (String) argList.get("$username");
          password = (String) argList.get("$password");
          dbname = (String) argList.get("$dbname");
          // The worker also needs user and pass, its own login. username still names the schema
          // that qualifies every table name.
          user = (String) argList.get("user");
          pass = (String) argList.get("pass");
          tablePrefix = (String) argList.get("prefix");
          maxUserNumStr = (String) argList.get("maxusernum");
          maxTableNumStr = (String) argList.get("maxtabnum");
          runTimeStr = (String) argList.get("totalruntime");
          sleepTimeStr = (String) argList.get("sleeptime");
          intervalStr = (String) argList.get("runinterval");
          driverClass = (String) argList.get("driver");
          url = (String) argList.get("url");
          if (driverClass == null)
          {
            driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
          }
          // now get the numeric arguments, validating them along the way
          try
          {
            parmTranslated = "maxusernum";
            if (maxUserNumStr != null)
            {
              maxUserNum = Integer.parseInt(maxUserNumStr);
            }
            parmTranslated = "maxtabnum";
            if (maxTableNumStr != null)
            {
              maxTableNum = Integer.parseInt(maxTableNumStr);
            }
            parmTranslated = "totalruntime";
            if (runTimeStr != null)
            {
              totalRuntime = Integer.parseInt(runTimeStr);
              // Same unit conversions as in the grantor branch: minutes here, seconds for the two
              // values below.
              totalRuntime *= 60000;
            }
            parmTranslated = "runinterval";
            if (intervalStr != null)
            {
              runInterval = Integer.parseInt(intervalStr);
              runInterval *= 1000;
            }
            parmTranslated = "sleeptime";
            if (sleepTimeStr != null)
            {
              sleepTime = Integer.parseInt(sleepTimeStr);
              sleepTime *= 1000;
            }
          }
          catch (NumberFormatException nfex)
          {
            System.out.println("Thread " + threadID + " unable to translate " +
              parmTranslated + " value");
            logMessage ("Unable to translate " + parmTranslated + " value");
            syncPoint.leave();
            return;
          }
        }
        
        // check for the availability of required parameters - fail if we are missing
        // any required parameters
        if (!threadPoolFlag)
        {
          String errorString = "JAuth2 - missing parameters:";
          // username is compared with equals, so it must not be null when pooling is off.
          if (username.equals(""))
          {
            errorString = errorString + " username";
            missingParms = true;
          }
          // url is checked for both null and empty. The driver can only fail the empty check,
          // since it was defaulted above.
          if (url == null)
          {
            errorString = errorString + " url";
            missingParms = true;
          }
          if ((driverClass != null) && driverClass.equals(""))
          {
            errorString = errorString + " driver";
            missingParms = true;
          }
          if ((url != null) && url.equals(""))
          {
            errorString = errorString + " url";
            missingParms = true;
          }
          // The grantor does not need user or pass, because it logs in with username and password.
          if (threadType.equalsIgnoreCase("grant"))
          {
            if (tablePrefix == null)
            {
              errorString = errorString + " prefix";
              missingParms = true;
            }
            if (maxUserNum == 0)
            {
              errorString = errorString + " maxusernum";
              missingParms = true;
            }
            if (maxTableNum == 0)
            {
              errorString = errorString + " maxtabnum";
              missingParms = true;
            }
            if (totalRuntime == 0)
            {
              errorString = errorString + " totalruntime";
              missingParms = true;
            }
            if (runInterval == 0)
            {
              errorString = errorString + " runinterval";
              missingParms = true;
            }
            if (sleepTime == 0)
            {
              errorString = errorString + " sleeptime";
              missingParms = true;
            }
          }
          else
          {
            if (user == null)
            {
              errorString = errorString + " user";
              missingParms = true;
            }
            if (pass == null)
            {
              errorString = errorString + " pass";
              missingParms = true;
            }
            if (tablePrefix == null)
            {
              errorString = errorString + " prefix";
              missingParms = true;
            }
            if (maxUserNum == 0)
            {
              errorString = errorString + " maxusernum";
              missingParms = true;
            }
            if (maxTableNum == 0)
            {
              errorString = errorString + " maxtabnum";
              missingParms = true;
            }
            if (totalRuntime == 0)
            {
              errorString = errorString + " totalruntime";
              missingParms = true;
            }
            if (runInterval == 0)
            {
              errorString = errorString + " runinterval";
              missingParms = true;
            }
            if (sleepTime == 0)
            {
              errorString = errorString + " sleeptime";
              missingParms = true;
            }
          }
          // All missing names are collected first so that a single message lists them together,
          // e.g. "JAuth2 - missing parameters: url maxtabnum".
          if (missingParms)
          {
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
          }
        }
        else
        {
          // check for parameters in pooling setup
          String errorString = "JAuth2 - missing parameters:";
          // With pooling, dbname becomes the JNDI name in getDBConn, so it must be non-null and
          // non-empty. url and driver are not checked because that path does not use them.
          if (dbname.equals(""))
          {
            errorString = errorString + " dbname";
            missingParms = true;
          }
          if (threadType.equalsIgnoreCase("grant"))
          {
            if (tablePrefix == null)
            {
              errorString = errorString + " prefix";
              missingParms = true;
            }
            if (maxUserNum == 0)
            {
              errorString = errorString + " maxusernum";
              missingParms = true;
            }
            if (maxTableNum == 0)
            {
              errorString = errorString + " maxtabnum";
              missingParms = true;
            }
            if (totalRuntime == 0)
            {
              errorString = errorString + " totalruntime";
              missingParms = true;
            }
            if (runInterval == 0)
            {
              errorString = errorString + " runinterval";
              missingParms = true;
            }
            if (sleepTime == 0)
            {
              errorString = errorString + " sleeptime";
              missingParms = true;
            }
          }
          else
          {
            if (user == null)
            {
              errorString = errorString + " user";
              missingParms = true;
            }
            if (pass == null)
            {
              errorString = errorString + " pass";
              missingParms = true;
            }
            if (tablePrefix == null)
            {
              errorString = errorString + " prefix";
              missingParms = true;
            }
            if (maxUserNum == 0)
            {
              errorString = errorString + " maxusernum";
              missingParms = true;
            }
            if (maxTableNum == 0)
            {
              errorString = errorString + " maxtabnum";
              missingParms = true;
            }
            if (totalRuntime == 0)
            {
              errorString = errorString + " totalruntime";
              missingParms = true;
            }
            if (runInterval == 0)
            {
              errorString = errorString + " runinterval";
              missingParms = true;
            }
            if (sleepTime == 0)
            {
              errorString = errorString + " sleeptime";
              missingParms = true;
            }
          }
          if (missingParms)
          {
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
          }
        }

        // allocate the shared table access array if necessary
        synchronized (tableInUseSync)
        {
          if (tableInUseArrayInitDone == false)
          {
            tableInUse = new boolean[maxTableNum];
            for (int i = 0; i < maxTableNum; i++)
              tableInUse[i] = false;
          }
          // Set inside the lock so that the test and the allocation form one step with respect to
          // the other threads.
          tableInUseArrayInitDone = true;
        }
        
        if (threadType.equalsIgnoreCase("grant"))
        {
          // we are a grantor thread
          // we don't use the synchronization point, but we'll have it leave
          // since otherwise worker threads will hang around forever.
          syncPoint.leave();
          // Because the grantor left above, none of its error handlers below calls leave again.
          threadStartTime = System.currentTimeMillis();
          // deltaTime is updated only after a pass, measured from threadStartTime to that pass's
          // end, so it includes earlier sleeps. Example with totalRuntime 300000, runInterval
          // 60000 and sleepTime 10000: passes end near 60000, 130000, 200000, 270000 and 340000,
          // giving five passes.
          while (deltaTime < totalRuntime)
          {
            try
            {
              logMessage("Starting grant/revoke pass");
              phase = "creating connection";
              grantConnectionMade = false;
              // Retries without limit while connecting fails with NOSHRSCHEMALOCK, calling pause
              // between tries. Any other SQLException goes to the pass-level handler and ends the
              // thread.
              while (grantConnectionMade == false)
              {
                try
                {
                  con = getDBConn(driverClass, url, threadType, username, password, user, pass, dbname);
                  grantConnectionMade = true;
                }
                catch (SQLException sqlex)
                {
                  if (sqlex.getErrorCode() == NOSHRSCHEMALOCK)
                  {
                    if (threadDebugFlag)
                    {
                      logMessage("Failed to acquire shared schema lock - retrying");
                    }
                    pause();
                    continue;
                  }
                  else
                    throw sqlex;
                }
              }
              phase = "setting autocommit";
              // Autocommit commits each grant or revoke on its own, before the systabauth check
              // that follows it on checkStmt.
              con.setAutoCommit(true);
              phase = "creating statement";
              st = con.createStatement();
              phase = "creating check statement";
              checkStmt = con.createStatement();
              passStartTime = System.currentTimeMillis();
              passEndTime = System.currentTimeMillis();
              grantRevokeCount = 0;
              // A pass keeps issuing statements until runInterval milliseconds have elapsed. The
              // last statement can start just before the limit, so a pass may run slightly longer.
              while ((passEndTime - passStartTime) < runInterval)
              {
                // Math.random() is in [0, 1), so with maxUserNum 10 a draw of 0.37 gives user 4,
                // and 10 is the largest result. opIndex is 0 to 3 because 4.0 times 0.999
                // truncates to 3.
                userNum = (int) (maxUserNum * Math.random()) + 1;
                opIndex = (int) (4.0 * Math.random());
                opPriv = operations[opIndex];
                // Same range rule for tables: with maxTableNum 20, a draw of 0.95 gives table 20.
                // The grantor does not mark tableInUse, so it may change privileges on a table a
                // worker is using.
                tableNum = (int) (maxTableNum * Math.random()) + 1;
                // Grant and revoke each have probability one half. With username "pub", prefix
                // "t", table 7 and user 4, this branch builds "grant select on pub.t7 to user4".
                if (Math.random() < 0.5)
                {
                  query = "grant " + opPriv + " on " + username + "." +
                    tablePrefix + tableNum + " to user" + userNum;
                  phase = "granting " + opPriv + " on " + tablePrefix + tableNum + " to user" + userNum;
                  // grantPerformed records the direction, which decides whether the semaphore is
                  // taken and which systabauth value counts as correct.
                  grantPerformed = true;
                }
                else
                {
                  query = "revoke " + opPriv + " on " + username + "." + 
                    tablePrefix + tableNum + " from user" + userNum;
                  phase = "revoking " + opPriv + " on " + tablePrefix + tableNum + " from user" + userNum;
                  grantPerformed = false;
                }
                // we don't want any of the query threads executing a query
                // which overlaps the window of time between when we issue
                // the revoke operation (and successfully execute it) and when
                // we check to ensure the correct privileges have been
                // revoked to avoid possible grant vs revoke confusion about
                // state of privilege. If we hold the semaphore through both 
                // operations, by the time we release a revoke we will
                // have verified the state of grant on systabauth
                if (grantPerformed == false)
                {
                  threadSem.down();
                  hasSemaphore = true;
                }
                // grantRevokeSucceeded starts true and is cleared only by a tolerated error, in
                // which case this statement gets no catalog check.
                try
                {
                  grantRevokeSucceeded = true;
                  st.executeUpdate(query);
                  grantRevokeCount++;
                }
                catch (SQLException sqlex)
                {
                  // if this grant or revoke fails, it may be because another
                  // (grand or revoke) process already holds an exclusive lock
                  // on the schema while it is adding or removing a table and
                  // it holds an exclusive lock on the user and table id.
                  // We can recover from that, and other problems below, but
                  // all other error conditions are errors in the test itself.
                  // If we can recover from it, log the information.
                  int errCode = sqlex.getErrorCode();
                  // These three codes are treated as a lost race and skipped, not retried: the
                  // loop moves on to a new random statement and the count is not increased.
                  if ((errCode == NOEXCLSCHEMALOCK) ||
                    (errCode == AUTHORIZATIONFAILED) || (errCode == NOSCHEMAREADLOCK))
                  {
                    if (threadDebugFlag)
                    {
                      if (errCode != AUTHORIZATIONFAILED)
                        logMessage("Failed to acquire shared schema lock - retrying");
                      else
                        logMessage("Failed to get authorization - retrying");
                    }
                    grantRevokeSucceeded = false;
                  }
                  else
                  {
                    // Released before rethrowing, so the pass-level handler finds hasSemaphore
                    // false and does not release a second time.
                    if (grantPerformed == false)
                    {
                      threadSem.up();
                      hasSemaphore = false;
                    }
                    throw sqlex;
                  }
                }
                if (grantRevokeSucceeded)
                {
                  // get the privilege from systabauth to see if it was correctly set.
                  switch (opIndex)
                  {
                    case 0:
                      privFld = "sel";
                      break;
                    case 1:
                      privFld = "ins";
                      break;
                    case 2:
                      privFld = "upd";
                      break;
                    case 3:
                      privFld = "del";
                      break;
                  }
                  // Reads the one privilege column for the grantee and table just changed, e.g.
                  // "select sel from sysprogress.systabauth where grantee = 'user4' and tbl =
                  // 't7'". Only the first row is examined.
                  rs = checkStmt.executeQuery("select " + privFld + " from sysprogress.systabauth " +
                    "where grantee = " + "'user" + userNum + "' and " + "tbl = '" +
                    tablePrefix + tableNum + "'");
                  rs.next();
                  dbPriv = rs.getString(1);
                  rs.close();
                  // && binds tighter than ||, so a mismatch is reported when a grant left the
                  // column not equal to "y" or a revoke left it equal to "y". The comparison is
                  // with the exact string "y".
                  if ((dbPriv.equals("y") == false) && (grantPerformed == true) ||
                    ((dbPriv.equals("y") == true) && (grantPerformed == false)))
                  {
                    if (grantPerformed)
                    {
                      System.out.println("Thread " + threadID + 
                        " Unable to grant (" + privFld + ") on " + tablePrefix + tableNum + " to user" + userNum); 
                      logMessage("Thread " + threadID + " Unable to grant (" + privFld + ")" + " on " + 
                        tablePrefix + tableNum + " to user" + userNum); 
                    }
                    else
                    {
                      System.out.println("Thread " + threadID + 
                        " Unable to revoke (" + privFld + ") on " + tablePrefix + tableNum + " from user" + userNum); 
                      logMessage("Thread " + threadID + " Unable to revoke (" + privFld + ")" + " on " + 
                        tablePrefix + tableNum + " from user" + userNum); 
                    }
                  }
                }
                // Released only after the revoke's check, matching the down taken before the
                // revoke was issued.
                if (grantPerformed == false)
                {
                  threadSem.up();
                  hasSemaphore = false;
                }
                // Refreshing the end time after each statement is what eventually ends the pass.
                passEndTime = System.currentTimeMillis();
              }
              // The count includes every statement that executed, even if its check then reported
              // a mismatch; statements skipped on tolerated errors are not counted.
              logMessage("Completed " + grantRevokeCount + " grant/revoke operations");
              deltaTime = passEndTime - threadStartTime;
              phase = "closing statement";
              // Both statements and the connection are closed at the end of every pass and
              // reopened at the start of the next, so each pass logs in afresh.
              st.close();
              phase = "closing check statement"; 
              checkStmt.close();
              phase = "closing connection";
              con.close();
              try 
              { 
                // An interrupt only cuts this sleep short; the loop then carries on.
                sleep(sleepTime); 
              }
              catch (InterruptedException e) { }
            }
            catch (NamingException nex)
            {
              System.out.println("Thread " + threadID + " failed " + phase);
              logMessage("Failed " + phase);
              // hasSemaphore can still be true here only if the failure came after a revoke's down
              // and before its matching up, for example during the systabauth read.
              if (hasSemaphore)
                threadSem.up();
              return;
            }
            catch (SQLException sqlex)
            {
              System.out.println("Thread " + threadID + " failed " + phase);
              System.out.println("Message:  " + sqlex.getMessage());
              logMessage("SQL Exception received while " + phase);
              logMessage("SQLState:   " + sqlex.getSQLState());
              logMessage("Message:    " + sqlex.getMessage());
              logMessage("Error code: " + sqlex.getErrorCode());
              sqlex.printStackTrace();
              if (hasSemaphore)
                threadSem.up();
              try
              {
                if (con != null)
                  con.close();
              }
              catch (SQLException ex)
              {
              }
              return;
            }
            catch (ClassNotFoundException cnfe)
            {
              System.out.println("Unable to instantiate JDBC driver");
              logMessage("Unable to instantiate JDBC driver");
              if (hasSemaphore)
                threadSem.up();
              return;
            }
            catch (Exception exc)
            {
              System.out.println("Unexpected exception received");
              logMessage("Unexpected exception received");
              exc.printStackTrace();
              if (hasSemaphore)
                threadSem.up();
              return;
            }
          }
        }
        else
        {
          // we are a regular query thread
          // store the user number
          threadStartTime = System.currentTimeMillis();
          // Derives the user number from characters after the first four. For example, "user7"
          // gives 7. A missing or non-numeric suffix ends the thread before the loop begins.
          try
          {
            userNum = Integer.parseInt(user.substring(4, user.length()));
          }
          catch (RuntimeException rex)
          {
            System.out.println("Thread " + threadID + " unable to translate user number from " +
              user);
            logMessage("Unable to translate user number from " + user);
            syncPoint.leave();
            return;
          }
          // Same timing scheme as the grantor: passes continue until a completed pass ends at
          // least totalRuntime after threadStartTime.
          while (deltaTime < totalRuntime)
          {
            try
            {      
              logMessage("Starting query pass");
              phase = "creating connection";
              queryConnectionMade = false;
              // Like the grantor, this retries only on NOSHRSCHEMALOCK, pausing between attempts.
              while (queryConnectionMade == false)
              {
                try
                {
                  con = getDBConn(driverClass, url, threadType, username, password, user, pass, dbname);
                  queryConnectionMade = true;
                }
                catch(SQLException sqlex)
                {
                  if (sqlex.getErrorCode() == NOSHRSCHEMALOCK)
                  {
                    if (threadDebugFlag)
                    {
                      logMessage("Failed to acquire shared schema lock - retrying");
                    }
                    pause();
                    continue;
                  }
                  else
                  {
                    throw sqlex;
                  }
                }
              }
              // As on the grantor side, checkStmt is kept separate so catalog reads do not reuse
              // st.
              checkStmt = con.createStatement();
              st = con.createStatement();
              passStartTime = System.currentTimeMillis();
              passEndTime = System.currentTimeMillis();
              queryCount = 0;
              while ((passEndTime - passStartTime) < runInterval)
              {
                // Reserves a table. Each attempt draws 1 to maxTableNum under tableInUseSync and
                // claims the table only if its flag is clear; if the table is taken, tableNum goes
                // back to 0 and the thread yields before drawing again. With more workers than
                // tables, the extra workers wait here until a table is freed.
                tableNum = 0;
                while (tableNum == 0)
                {
                  synchronized(tableInUseSync)
                  {
                    tableNum = (int) (maxTableNum * Math.random()) + 1;
                    if (tableInUse[tableNum-1] == true)
                      tableNum = 0;
                    else
                      tableInUse[tableNum-1] = true;
                  }
                  if (tableNum == 0)
                    Thread.yield();
                }
                // The operation is drawn independently of the table, and each case below checks
                // that opPriv agrees with opIndex.
                opIndex = (int) (4.0 * Math.random());
                opPriv = operations[opIndex];
                try
                {
                  // Taken before every operation and held through its catalog check and any
                  // refusal handling, then released after the operation block; the grantor's
                  // revokes take the same semaphore.
                  threadSem.down();
                  hasSemaphore = true;
                  // Each case runs its statement, treats the lock and authorization codes as
                  // tolerable by clearing querySucceeded, and then clears its table flag. A code
                  // it does not tolerate is rethrown before the flag is cleared, leaving that to
                  // the catch block below.
                  switch (opIndex)
                  {
                    case 0:
                      if (opPriv.equals("select"))
                      {
                        // With schema "pub", prefix "t" and table 7 this is "select * from
                        // pub.t7". The rows are read to the end so that the whole select is
                        // carried out.
                        query = "select * from " + username + "." + tablePrefix + tableNum;
                        phase = "while selecting from " + tablePrefix + tableNum;
                        try
                        {
                          querySucceeded = true;
                          rs = st.executeQuery(query);
                          while (rs.next())
                          {
                            // Reads only the first two columns of each row, as ints.
                            v1 = rs.getInt(1);
                            v2 = rs.getInt(2);
                          }
                          rs.close();
                        }
                        catch (SQLException sqlex)
                        {
                          // if this query failed, it may be because another (grand or
                          // revoke) process already holds an exclusive lock on the
                          // schema while it is adding or removing a table, or a grant
                          // is in progress. We can ignore that. We should receive 
                          // one of the following error codes:
                          // AUTHORIZATIONFAILED, NOSHRSCHEMALOCK, NOSCHEMAREADLOCK
                          int errCode = sqlex.getErrorCode();
                          if ((errCode == NOSHRSCHEMALOCK) || (errCode == NOSCHEMAREADLOCK) ||
                            (errCode == AUTHORIZATIONFAILED))
                          {
                            if (threadDebugFlag)
                            {
                              if (errCode != AUTHORIZATIONFAILED)
                                logMessage("Failed to acquire shared schema lock - retrying");
                              else
                                logMessage("Failed to get authorization - retrying");
                            }
                            querySucceeded = false;
                          }
                          else
                            throw sqlex;
                        }
                        synchronized(tableInUseSync)
                        {
                          tableInUse[tableNum-1] = false;
                        }
                      }
                      else
                      {
                        // Taken only if operations and the case numbers disagree. The worker
                        // leaves syncPoint, releases threadSem and stops.
                        System.out.println("Thread " + threadID + " internal error - " +
                          "invalid operation " + opPriv + "/" + opIndex);
                        logMessage("Internal error - invalid operation " +
                          opPriv + "/" + opIndex);
                        syncPoint.leave();
                        threadSem.up();
                        hasSemaphore = false;
                        return;
                      }
                      break;
                    case 1:
                      if (opPriv.equals("insert"))
                      {
                        // The row (1, 1) is inserted without a column list, so the target tables
                        // are expected to accept two integer values in column order.
                        query = "insert into " + username + "." + tablePrefix + tableNum + " values (1, 1)";
                        phase = "while inserting into " + tablePrefix + tableNum;
                        try
                        {
                          querySucceeded = true;
                          st.executeUpdate(query);
                        }
                        catch (SQLException sqlex)
                        {
                          // if this query failed, it may be because another (grand or
                          // revoke) process already holds an exclusive lock on the
                          // schema while it is adding or removing a table, or a grant
                          // is in progress. We can ignore that. We should receive 
                          // one of the following error codes:
                          // AUTHORIZATIONFAILED, NOSHRSCHEMALOCK, NOSCHEMAREADLOCK
                          int errCode = sqlex.getErrorCode();
                          if ((errCode == NOSHRSCHEMALOCK) || (errCode == NOSCHEMAREADLOCK) ||
                            (errCode == AUTHORIZATIONFAILED))
                          {
                            if (threadDebugFlag)
                            {
                              if (errCode != AUTHORIZATIONFAILED)
                                logMessage("Failed to acquire shared schema lock - retrying");
                              else
                                logMessage("Failed to get authorization - retrying");
                            }
                            querySucceeded = false;
                          }
                          else
                            throw sqlex;
                        }
                        synchronized(tableInUseSync)
                        {
                          tableInUse[tableNum-1] = false;
                        }
                      }
                      else
                      {
                        System.out.println("Thread " + threadID + " internal error - " +
                          "invalid operation " + opPriv + "/" + opIndex);
                        logMessage("Internal error - invalid operation " +
                          opPriv + "/" + opIndex);
                        syncPoint.leave();
                        threadSem.up();
                        hasSemaphore = false;
                        return;
                      }
                      break;
                    case 2:
                      if (opPriv.equals("update"))
                      {
                        // There is no where clause, so f2 is set on every row.
                        query = "update " + username + "." + tablePrefix + tableNum + " set f2 = 1";
                        phase = "while updating " + tablePrefix + tableNum;
                        try
                        {
                          querySucceeded = true;
                          st.executeUpdate(query);
                        }
                        catch (SQLException sqlex)
                        {
                          // if this query failed, it may be because another (grand or
                          // revoke) process already holds an exclusive lock on the
                          // schema while it is adding or removing a table, or a grant
                          // is in progress. We can ignore that. We should receive 
                          // one of the following error codes:
                          // AUTHORIZATIONFAILED, NOSHRSCHEMALOCK, NOSCHEMAREADLOCK
                          int errCode = sqlex.getErrorCode();
                          if ((errCode == NOSHRSCHEMALOCK) || (errCode == NOSCHEMAREADLOCK) ||
                            (errCode == AUTHORIZATIONFAILED))
                          {
                            if (threadDebugFlag)
                            {
                              if (errCode != AUTHORIZATIONFAILED)
                                logMessage("Failed to acquire shared schema lock - retrying");
                              else
                                logMessage("Failed to get authorization - retrying");
                            }
                            querySucceeded = false;
                          }
                          else
                            throw sqlex;
                        }
                        synchronized(tableInUseSync)
                        {
                          tableInUse[tableNum-1] = false;
                        }
                      }
                      else
                      {
                        System.out.println("Thread " + threadID + " internal error - " +
                          "invalid operation " + opPriv + "/" + opIndex);
                        logMessage("Internal error - invalid operation " +
                          opPriv + "/" + opIndex);
                        syncPoint.leave();
                        threadSem.up();
                        hasSemaphore = false;
                        return;
                      }
                      break;
                    case 3:
                      if (opPriv.equals("delete"))
                      {
                        // There is no where clause, so every row of the table is deleted.
                        query = "delete from " + username + "." + tablePrefix + tableNum;
                        phase = "while deleting from " + tablePrefix + tableNum;
                        try
                        {
                          querySucceeded = true;
                          st.executeUpdate(query);
                        }
                        catch (SQLException sqlex)
                        {
                          // if this query failed, it may be because another (grand or
                          // revoke) process already holds an exclusive lock on the
                          // schema while it is adding or removing a table, or a grant
                          // is in progress. We can ignore that. We should receive 
                          // one of the following error codes:
                          // AUTHORIZATIONFAILED, NOSHRSCHEMALOCK, NOSCHEMAREADLOCK
                          int errCode = sqlex.getErrorCode();
                          if ((errCode == NOSHRSCHEMALOCK) || (errCode == NOSCHEMAREADLOCK) ||
                            (errCode == AUTHORIZATIONFAILED))
                          {
                            if (threadDebugFlag)
                            {
                              if (errCode != AUTHORIZATIONFAILED)
                                logMessage("Failed to acquire shared schema lock - retrying");
                              else
                                logMessage("Failed to get authorization - retrying");
                            }
                            querySucceeded = false;
                          }
                          else
                            throw sqlex;
                        }
                        synchronized(tableInUseSync)
                        {
                          tableInUse[tableNum-1] = false;
                        }
                      }
                      else
                      {
                        System.out.println("Thread " + threadID + " internal error - " +
                          "invalid operation " + opPriv + "/" + opIndex);
                        logMessage("Internal error - invalid operation " +
                          opPriv + "/" + opIndex);
                        syncPoint.leave();
                        threadSem.up();
                        hasSemaphore = false;
                        return;
                      }
                      break;
                    // opIndex is always 0 to 3 from the draw above, so this branch is only a
                    // guard.
                    default:
                      System.out.println("Thread " + threadID +
                        "Internal error - invalid operation code: " + opIndex);
                      logMessage("Internal error - invalid operation code: " + opIndex);
                      syncPoint.leave();
                      threadSem.up();
                      hasSemaphore = false;
                      return;
                  }
                  // A statement that succeeded must be backed by a "y" in systabauth for this
                  // user. querySucceeded is reused below as the loop flag for reading it.
                  if (querySucceeded)
                  {
                    // get the privilege from systabauth to see if it was correctly set.
                    switch (opIndex)
                    {
                      case 0:
                        privFld = "sel";
                        break;
                      case 1:
                        privFld = "ins";
                        break;
                      case 2:
                        privFld = "upd";
                        break;
                      case 3:
                        privFld = "del";
                        break;
                    }
                    querySucceeded = false;
                    // The catalog read is retried without limit on the tolerated codes, since a
                    // failed read says nothing about the privilege. Unlike the grantor, the worker
                    // uses its user argument directly as the grantee, e.g. 'user4'. Any other
                    // error here is rethrown into the operation's catch block.
                    while (querySucceeded == false)
                    {
                      try
                      {
                        rs = checkStmt.executeQuery("select " + privFld + " from sysprogress.systabauth " +
                          "where grantee = " + "'" + user + "' and " + "tbl = '" + 
                          tablePrefix + tableNum + "'");
                        rs.next();
                        dbPriv = rs.getString(1);
                        rs.close();
                        querySucceeded = true;
                      }
                      catch (SQLException sqlex)
                      {
                        // if this query failed, it may be because another (grand or
                        // revoke) process already holds an exclusive lock on the
                        // schema while it is adding or removing a table, or a grant
                        // is in progress. We can ignore that. We should receive 
                        // one of the following error codes:
                        // AUTHORIZATIONFAILED, NOSHRSCHEMALOCK, NOSCHEMAREADLOCK
                        int errCode = sqlex.getErrorCode();
                        if ((errCode == NOSHRSCHEMALOCK) || (errCode == NOSCHEMAREADLOCK) ||
                          (errCode == AUTHORIZATIONFAILED))
                        {
                          if (threadDebugFlag)
                          {
                            if (errCode != AUTHORIZATIONFAILED)
                              logMessage("Failed to acquire shared schema lock - retrying");
                            else
                              logMessage("Failed to get authorization - retrying");
                          }
                          querySucceeded = false;
                          continue;
                        }
                        else
                          throw sqlex;
                      }
                    }
                    // Any value other than "y" means the statement succeeded without a recorded
                    // privilege, which is reported as illegal access. A consistent outcome
                    // increments queryCount instead.
                    if (dbPriv.equals("y") == false)
                    {
                      System.out.println ("Thread " + threadID + " User " + user + 
                        " accessed (" + privFld + ") table " + tablePrefix + tableNum + " illegally");
                      logMessage("User " + user + " accessed " + "(" + privFld + ") table " + 
                        tablePrefix + tableNum + " illegally");
                      System.out.println("Thread " + threadID + " User " + user + " has " + privFld + ": /" + dbPriv + "/");
                      logMessage("User " + user + " has " + privFld + ": /" + dbPriv + "/");
                    }
                    else
                      queryCount++;
                  }
                }
                catch (SQLException sqlex)
                {
                  // must remember to un-SYNCH the table access as we may not get here
                  synchronized(tableInUseSync)
                  {
                    tableInUse[tableNum-1] = false;
                  }
                  int errCode = sqlex.getErrorCode();
                  // A refusal with one of these codes is an outcome to verify, not a failure. It
                  // is consistent only if systabauth does not show "y" for this user, table and
                  // privilege.
                  if ((errCode == AUTHORIZATIONFAILED) ||
                    (errCode == TABLENOTFOUND) || (errCode == PERMISSIONDENIED))
                  {
                    // the operation was refused; check systabauth to see whether
                    // this user really lacks the privilege for it.
                    // use switch because permission to be tested depends
                    // upon operation performed
                    switch (opIndex)
                    {
                      case 0:
                        privFld = "sel";
                        break;
                      case 1:
                        privFld = "ins";
                        break;
                      case 2:
                        privFld = "upd";
                        break;
                      case 3:
                        privFld = "del";
                        break;
                    }
                    querySucceeded = false;
                    while (querySucceeded == false)
                    {
                      try
                      {
                        rs = checkStmt.executeQuery("select " + privFld + " from sysprogress.systabauth " +
                          "where grantee = " + "'" + user + "' and " + "tbl = '" + 
                          tablePrefix + tableNum + "'");
                        rs.next();
                        dbPriv = rs.getString(1);
                        rs.close();
                        querySucceeded = true;
                      }
                      catch (SQLException sqlex2)
                      {
                        // if this query failed, it may be because another (grand or
                        // revoke) process already holds an exclusive lock on the
                        // schema while it is adding or removing a table, or a grant
                        // is in progress. We can ignore that. We should receive
                        // one of the following error codes:
                        // AUTHORIZATIONFAILED, NOSHRSCHEMALOCK, NOSCHEMAREADLOCK
                        errCode = sqlex2.getErrorCode();
                        if ((errCode == NOSHRSCHEMALOCK) || (errCode == NOSCHEMAREADLOCK) ||
                          (errCode == AUTHORIZATIONFAILED))
                        {
                          if (threadDebugFlag)
                          {
                            if (errCode != AUTHORIZATIONFAILED)
                              logMessage("Failed to acquire shared schema lock - retrying");
                            else
                              logMessage("Failed to get authorization - retrying");
                          }
                          querySucceeded = false;
                          continue;
                        }
                        else
                          throw sqlex2;
                      }
                    }
                    // this is a problem only if this user has permission
                    // for this operation on this table according to
                    // systabauth
                    if (dbPriv.equals("y"))
                    {
                      System.out.println ("Thread " + threadID + " User " + user +
                        " was not able to access (" + privFld + ")  table " + tablePrefix + tableNum);
                      logMessage("User " + userNum + " was not able "
                        + "to access (" + privFld + ") table " + tablePrefix + tableNum);
                      System.out.println("Thread " + threadID + " User " + user + " has " + privFld + ": /" + dbPriv + "/");
                      logMessage("User " + user + " has " + privFld + ": /" + dbPriv + "/");
                    }
                    else
                      queryCount++;
                  }
                  else
                  {
                    // fail for any other type of error
                    threadSem.up();
                    hasSemaphore = false;
                    System.out.println("Thread " + threadID + " failed " + phase);
                    System.out.println("Message:  " + sqlex.getMessage());
                    logMessage("SQL Exception received while " + phase);
                    logMessage("SQLState:   " + sqlex.getSQLState());
                    logMessage("Message:    " + sqlex.getMessage());
                    logMessage("Error code: " + sqlex.getErrorCode());
                    try
                    {
                      if (con != null)
                        con.close();
                    }
                    catch (SQLException z)
                    {
                    }
                    syncPoint.leave();
                    if (hasSemaphore)
                      threadSem.up();
                    return;
                  }
                }
                // Reached after every operation that did not end the thread, releasing the
                // semaphore taken before the switch.
                threadSem.up();
                hasSemaphore = false;
                // re-initialize current time of day when finished with the query
                passEndTime = System.currentTimeMillis();
              }
              logMessage("Completed " + queryCount + " query operations");
              // Same elapsed measure as the grantor: from threadStartTime to the end of the last
              // completed pass, not counting the sleep that follows.
              deltaTime = passEndTime - threadStartTime;
              phase = "closing statement";
              st.close();
              phase = "closing check statement";
              checkStmt.close();
              phase = "closing connection";
              con.close();
              // Called on each completed pass, after the connection is closed and before sleeping.
              // Workers that stopped earlier have already left syncPoint.
              syncPoint.rendezvous();
              try 
              { 
                sleep(sleepTime); 
              }
              catch (InterruptedException e) { }
            }
            catch (NamingException nex)
            {
              System.out.println("Thread " + threadID + " failed " + phase);
              logMessage("Failed " + phase);
              // Unlike the grantor's handlers, each worker handler leaves syncPoint, because a
              // worker stays joined until it stops.
              syncPoint.leave();
              if (hasSemaphore)
                threadSem.up();
              return;
            }
            catch (SQLException sqlex)
            {
              System.out.println("Thread " + threadID + " failed " + phase);
              System.out.println("Message:  " + sqlex.getMessage());
              logMessage("SQL Exception received while " + phase);
              logMessage("SQLState:   " + sqlex.getSQLState());
              logMessage("Message:    " + sqlex.getMessage());
              logMessage("Error code: " + sqlex.getErrorCode());
              sqlex.printStackTrace();
              if (hasSemaphore)
                threadSem.up();
              try
              {
                if (con != null)
                  con.close();
              }
              catch (SQLException ex)
              {
              }
              syncPoint.leave();
              return;
            }
            catch (ClassNotFoundException cnfe)
            {
              System.out.println("Unable to instantiate JDBC driver");
              logMessage("Unable to instantiate JDBC driver");
              syncPoint.leave();
              if (hasSemaphore)
                threadSem.up();
              return;
            }
            catch (Exception exc)
            {
              System.out.println("Unexpected exception received");
              logMessage("Unexpected exception received");
              exc.printStackTrace();
              syncPoint.leave();
              if (hasSemaphore)
                threadSem.up();
              return;
            }
          }
          // here when a thread has completed working
          syncPoint.leave();
        }
      } // end of 'valid thread type check' if condition
      else
      {
        // here if invalid thread type specified
        System.out.println("Invalid thread type - values are 'grant' or 'query'");
        logMessage("Invalid thread type - values are 'grant' or 'query'");
        syncPoint.leave();
        return;
      }
    } // end of 'if arglist contains thread type' if condition    
    else
    {
      System.out.println("Thread " + threadID + " missing threadtype parameter");
      logMessage("Missing threadtype parameter");
      // The constructor joined syncPoint regardless of role, so even a thread with no thread
      // argument must leave it.
      syncPoint.leave();
      return;
    }
  }  // end of run method 
}  // end of JAuth2 class
