package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

/**
 * Subclass of ThreadParent whose run() does all the work; threadID, argList, logMessage, sleep,
 * threadPoolFlag and threadDebugFlag used below are not declared in this class and are inherited.
 */
public class JUpdate extends ThreadParent
{
   static Semaphore mySem;
   /**
    * Static, so one rendezvous object is shared by every JUpdate thread in the process; run()
    * joins it before anything else and calls leave() on every way out, so any new return path must
    * do the same.
    */
   static Rendezvous syncPoint;
   /**
    * Used only when the synclogin argument is present: joined before connecting, met once the
    * connection is configured, and left on exit, with syncLoginFlag recording whether this thread
    * joined.
    */
   static Rendezvous loginSyncPoint;
   /**
    * Per-instance generator used only by makeRandomString, so threads do not share one Random
    * object.
    */
   private Random randomGen = new Random();

   /**
    * Runs once when the class is loaded, so every thread sees the same three objects before any
    * run() begins.
    */
   static
   {
      mySem = new Semaphore();
      syncPoint = new Rendezvous();
      loginSyncPoint = new Rendezvous();
   }
   
   /**
    * Runs three external commands one after another through Runtime.exec: the _mprshut command
    * with "quiet enable" for dbname, a sleep of sleepTime seconds, and the _mprshut command with
    * "quiet disable". The standard error of each command is read to its end, and every line is
    * logged and printed with an "Error: " prefix; standard output is not read. A failure to start
    * or read one command is reported and the next command still runs, so a failed enable step is
    * still followed by the sleep and the disable step.
    */
   private void runQuiet(int sleepTime,
                         String dbname)
   {
      Runtime rt = Runtime.getRuntime();
      String responseLine = null;
      // Runtime.exec(String) splits each string on whitespace, so dbname must be a single token;
      // e.g. dbname "sales" and sleepTime 30 give "_mprshut sales -C quiet enable", "sleep 30" and
      // "_mprshut sales -C quiet disable".
      String[] commands = { "_mprshut " + dbname + " -C quiet enable",
                            "sleep " + sleepTime,
                            "_mprshut " + dbname + " -C quiet disable" };
      logMessage("Initiating quiet point for " + sleepTime + " seconds");
      System.out.println ("Thread " + threadID +
                          " Initiating quiet point for " +
                          sleepTime + " seconds");


      for (int i = 0; i < commands.length; i++)
      {
         try
         {
            // The spawn and the read are in separate try blocks so that a failure to start the
            // command (outer catch) and a failure while reading its errors (inner catch, which
            // still destroys the process) are reported with different messages.
            Process process = rt.exec (commands[i]);
            try
            {
               BufferedReader myErrorReader = 
                  new BufferedReader(
                        new InputStreamReader ((process.getErrorStream())));
               // readLine returns null only at the end of the child's error stream, so this loop
               // also waits for each command to finish, and in particular keeps the thread here
               // for the length of the sleep step before the disable command starts.
               while ((responseLine = myErrorReader.readLine()) != null)
               {
                  responseLine = "Error: " + responseLine;
                  logMessage (responseLine);
                  System.out.println(responseLine);
               }
               // The child process is released only after its error output has been drained,
               // before the next command is started.
               process.destroy();
            }
            catch (IOException e)
            {
               System.out.println ("Thread " + threadID +
                                   " Command " + commands[i] +
                                   " failed due to an I/O exception while" +
                                   " reading error output");
               System.out.println ("Thread " + threadID +
                                   " Message: " + e.getMessage());
               logMessage ("Command " + commands[i] +
                           " failed due to an I/O exception while" +
                           " reading error output");
               logMessage ("Message: " + e.getMessage());
               process.destroy();
            }
         }
         catch (IOException e)
         {
            System.out.println ("Command " + commands[i] +
                                " failed due to an I/O exception when spawning subprocess");
            System.out.println ("Thread " + threadID +
                                " Message: " + e.getMessage());
            logMessage ("Command " + commands[i] +
                        " failed due to an I/O exception when spawning subprocess");
            logMessage ("Message: " + e.getMessage());
         }
      }
      logMessage ("Quiet point complete");
      System.out.println ("Thread " + threadID + " Quiet point complete");
   }

   /**
    * Builds a string of exactly len characters, each drawn uniformly from the 62 letters and
    * digits in randomChars (nextInt(62) yields 0 to 61); a len of 0 or less gives the empty
    * string. The result never contains a quote character, which matters to the stmt path, where
    * the value is placed inside single quotes in the SQL text.
    */
   private String makeRandomString (int len)
   {
      String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String returnVal = "";
      int stridx;
      for (int i=0; i<len; i++)
      {
         stridx = randomGen.nextInt(randomChars.length());
         returnVal = returnVal + randomChars.charAt(stridx);
      }
      return returnVal;
   }

   /**
    * Whole life of the worker: read arguments, validate them, connect, run the update loop for the
    * chosen statement type, finish the transaction and report. Every exit after the join at the
    * top calls syncPoint.leave(), and every exit after loginSyncPoint.join() also leaves that
    * object, which is why syncLoginFlag is tracked; any new early return must keep both pairings.
    */
   public void run()
   {
      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      String driverClass = null;
      String url = null;
      String table = null;
      String field = null;
      String upfield1 = null;
      String subtable = null;
      String subfield = null;
      String upfield2 = null;
      String til = null;
      String sttype = null;
      String pauseText = null;
      String retryText = null;
      String startText = null;
      String endText = null;
      String lenText = null;
      String commitText = null;
      String commitFreqText = null;
      String quietOpText = null;
      String quietTimeText = null;
      String logTimeText = null;
      String comPauseText = null;
      String syncLoginText = null;
      Connection con = null;
      int pauseTime = 0;
      int retryCount = 0;
      // Starts at READ UNCOMMITTED, which is also the level used when no TIL argument is given.
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      int startNum = 0;
      int endNum = 0;
      int len = 0;
      // Used when len is absent or given as 0.
      int defaultLen = 20;
      int quietTime = 0;    // amount of time in seconds quiet point will last
      int quietOps = 0;     // number of operations to perform before quiet point
      int currentTIL = 0;
      int commitFreq = 0;  // number of operations to perform before committing
      long comPause = 0;   // number of msec to delay before committing
      long startTimeMillis = 0;
      long endTimeMillis = 0;
      // Whole seconds from the start of the connection step to the end of the run; e.g. 4500 ms
      // becomes 4.
      long deltaTime = 0;
      String stmtText = "";
      // Set just before each JDBC step, so the outer SQLException handler can report which step
      // was running when a failure reached it.
      String phase = "";
      String parmTranslated = "";
      // Failed attempts for the current update, reset to 0 before each one; an update is tried at
      // most retryCount + 1 times.
      int tryCount = 0;
      int i;
      // totalUpdateCount counts successful parent and child updates together and drives the
      // quiet-point, commit and progress checks; the other two split that total by table.
      int totalUpdateCount = 0;
      int parentUpdateCount = 0;
      int childUpdateCount = 0;

      // assume commitments are not allowed unless explicitly set by
      // command line.

      boolean commitFlag = false;
      // Set once the current executeUpdate has returned, so the catch can tell a failed update
      // from a later failure in the same try block, such as a commit.
      boolean success = false;
      boolean logtime = false;
      boolean syncLoginFlag = false;
      float opsPerSec = (float)0;

      // Joined before any validation, so even a thread that stops on a bad argument has joined;
      // this is why every early return below calls leave().
      syncPoint.join();

      /****************************************************************
       *                  Get parameters from argList                 *
       ****************************************************************/
      username   = (String)argList.get("$username");
      password   = (String)argList.get("$password");
      dbname     = (String)argList.get("$dbname");
      hostname   = (String)argList.get("$host");
      service    = (String)argList.get("$service");
      driverClass= (String)argList.get("driver");
      url        = (String)argList.get("url");
      table      = (String)argList.get("table");
      field      = (String)argList.get("field");
      upfield1   = (String)argList.get("upfield1");
      subtable   = (String)argList.get("subtable");
      subfield   = (String)argList.get("subfield");
      upfield2   = (String)argList.get("upfield2");
      til        = (String)argList.get("TIL");
      pauseText  = (String)argList.get("pause");
      retryText  = (String)argList.get("retry");
      startText  = (String)argList.get("start");
      endText    = (String)argList.get("end");
      lenText    = (String)argList.get("len");
      commitText = (String)argList.get("commit");
      commitFreqText = (String)argList.get("commitfreq");
      sttype     = (String)argList.get("sttype");
      quietOpText= (String)argList.get("quiet");
      quietTimeText=(String)argList.get("quiettime");
      logTimeText= (String)argList.get("logtime");
      comPauseText=(String)argList.get("compause");
      syncLoginText=(String)argList.get("synclogin");

      // parmTranslated is set to each option's name just before that option is parsed, so when
      // Integer.parseInt throws, the catch can name the option that failed; options that are null
      // keep their defaults of 0 or false.
      try
      {
         parmTranslated = "pause";
         if (pauseText != null)
            pauseTime  = Integer.parseInt (pauseText);
   
         parmTranslated = "retry";
         if (retryText != null)
            retryCount = Integer.parseInt (retryText);

         parmTranslated = "start";
         if (startText != null)
            startNum   = Integer.parseInt (startText);

         parmTranslated = "end";
         if (endText != null)
            endNum     = Integer.parseInt (endText);

         parmTranslated = "len";
         if (lenText != null)
            len        = Integer.parseInt (lenText);

         parmTranslated = "quiet";
         if (quietOpText != null)
            quietOps   = Integer.parseInt (quietOpText);

         parmTranslated = "quiettime";
         if (quietTimeText != null)
            quietTime  = Integer.parseInt (quietTimeText);

         parmTranslated = "commitfreq";
         if (commitFreqText != null)
            commitFreq = Integer.parseInt (commitFreqText);

         // logtime is a presence flag: any value turns timing output on, and nothing is parsed.
         parmTranslated = "logtime";
         if (logTimeText != null)
            logtime    = true;

         parmTranslated = "compause";
         // compause is given in seconds and stored in milliseconds, e.g. "3" becomes 3000.
         if (comPauseText != null)
            comPause = 1000 * Integer.parseInt (comPauseText);
      }
      catch (NumberFormatException e)
      {
         // Any number that cannot be parsed ends the thread before it connects, and the leave()
         // below balances the join at the top.
         System.out.println ("Thread " + threadID +
                             " unable to translate " +
                             parmTranslated + " value");
         logMessage ("Unable to translate " + parmTranslated + " value");
         syncPoint.leave();
         return;
      }
   
      // "commit" parm doesn't need a value - if we find it, we'll turn
      // on commit flag
      if ( commitText != null)
         commitFlag = true;

      // validate commit frequency value
      if (commitFreq < 0)
      {
         System.out.println ("Thread " + threadID +
                             " invalid commit frequency - resetting to zero");
         logMessage ("Invalid commit frequency - resetting to zero");
         // Zero disables intermediate commits, so a negative value ends up behaving as if
         // commitfreq were absent.
         commitFreq = 0;
      }

      // set transaction isolation level
      if (til == null)
         til = "";
      // Codes are matched without regard to case: RU, RC, RR and S select the four standard JDBC
      // levels. Any other non-empty text ends the thread, and an absent TIL, turned into the empty
      // string just above, keeps the READ UNCOMMITTED default and logs a notice.
      if (til.equalsIgnoreCase("RU"))
         isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      else if (til.equalsIgnoreCase("RC"))
         isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      else if (til.equalsIgnoreCase("RR"))
         isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      else if (til.equalsIgnoreCase("S"))
         isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      else if (!til.equals(""))
      {
         System.out.println ("Thread " + threadID +
                             "Invalid transaction isolation level " +
                             "specified: " + til);
         logMessage ("Invalid transaction isolation level specified: " + til);
         syncPoint.leave();
         return;
      }
      else
      {
         System.out.println ("Transaction isolation level not " +
                             "specified - using READ UNCOMMITTED");
         logMessage ("Transaction isolation level not " +
                     "specified - using READ UNCOMMITTED");
      }
      

      // if we're not using a connection pool datasource, check to see that
      // username, database name, host name, service name, driver class,
      // url and the table/field parameters were specified.
      if (!threadPoolFlag)
      {
         // Without a pool, the connection is built from driver, url and credentials, and every
         // table and column name is needed for the SQL, so any missing item stops the thread;
         // username, dbname, hostname and service are tested for being empty rather than for null.
         if ((username.equals("")) || (dbname.equals("")) ||
             (hostname.equals("")) || (service.equals("")) || 
             (driverClass == null) || (url == null)        ||
             (table == null)       || (field == null)      ||
             (upfield1 == null)    || (subtable == null)   ||
             (subfield == null)    || (upfield2 == null)   || 
             (sttype == null))
         {
            // The message lists every missing item at once rather than stopping at the first one;
            // e.g. missing table and url give "JUpdate - missing parameters: table url".
            String errorString = "JUpdate - missing parameters:";
            if (username.equals("")) errorString += " username";
            if (dbname.equals(""))   errorString += " dbname";
            if (hostname.equals("")) errorString += " hostname";
            if (service.equals(""))  errorString += " service";
            if (table == null)       errorString += " table";
            if (field == null)       errorString += " field";
            if (upfield1 == null)    errorString += " upfield1";
            if (subtable == null)    errorString += " subtable";
            if (subfield == null)    errorString += " subfield";
            if (upfield2 == null)    errorString += " upfield2";
            if (sttype == null)      errorString += " statementType";
            if (driverClass == null) errorString += " driver";
            if (url == null)         errorString += " url";
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
         }
      }
      else
      {
         // With a pool, the connection details come from the bound data source, so only dbname
         // (used to build the lookup name), the table and key-column names and sttype stop the
         // thread here; username, hostname and service still appear in the message when empty, but
         // their absence alone does not stop it.
         if ( (dbname.equals(""))   ||
              (table == null)       || (field == null)      ||
              (subtable == null)    || (subfield == null)   || 
              (sttype == null))
         {
            String errorString = "JUpdate - missing parameters:";
            if (username.equals("")) errorString += " username";
            if (dbname.equals(""))   errorString += " dbname";
            if (hostname.equals("")) errorString += " hostname";
            if (service.equals(""))  errorString += " service";
            if (table == null)       errorString += " table";
            if (field == null)       errorString += " field";
            if (upfield1 == null)    errorString += " upfield1";
            if (subtable == null)    errorString += " subtable";
            if (subfield == null)    errorString += " subfield";
            if (upfield2 == null)    errorString += " upfield2";
            if (sttype == null)      errorString += " statementType";
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
         }
      }

      // A len of 0 means the option was absent, because 0 is the default when nothing was parsed.
      if (len == 0)
      {
         // if the desired string length wasn't specified, use default length
         System.out.println ("String length not specified - assuming "+defaultLen+" bytes");
         logMessage ("String length not specified - assuming "+defaultLen+" bytes");
         len = defaultLen;
      }

      // Checked before connecting, so an unknown type fails without opening a connection; the
      // three accepted values, in any letter case, select the three branches below.
      if ((!sttype.equalsIgnoreCase("stmt")) &&
          (!sttype.equalsIgnoreCase("prep")) &&
          (!sttype.equalsIgnoreCase("call")))
      {
         System.out.println ("Invalid statement type: " + sttype);
         System.out.println ("Supported types are 'stmt', 'prep' and 'call'");
         logMessage ("Invalid statement type: " + sttype);
         logMessage ("Supported types are 'stmt', 'prep' and 'call'");
         syncPoint.leave();
         return;
      }

      // synclogin is a presence flag; the join happens before connecting, and syncLoginFlag
      // records it so every later exit knows to call loginSyncPoint.leave().
      if (syncLoginText != null)
      {
         loginSyncPoint.join();
         syncLoginFlag = true;
      }

      try
      {
         // Timing starts before the driver is loaded and the connection opened, so the reported
         // elapsed time and ops/sec include connection setup, quiet points and all pauses.
         startTimeMillis = System.currentTimeMillis();

         // load the driver
         if (!threadPoolFlag)
         {
            // Loading the driver class by name lets DriverManager find the driver; an unknown
            // class name throws ClassNotFoundException, which is handled at the bottom of run().
            Class.forName(driverClass);

            // make a connection

            phase = "creating connection";

            // A failure here reaches the outer handler with phase "creating connection".
            con = DriverManager.getConnection (url, username, password);
         }
         else
         {
            // File-system JNDI context rooted at the current working directory ("file:."), so the
            // data source must already be bound there under dbname followed by "cp"; e.g. dbname
            // "sales" is looked up as "salescp".
            Hashtable env = new Hashtable(11);
            env.put(Context.INITIAL_CONTEXT_FACTORY, 
                    "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL, "file:.");
            try
            {
               DirContext ctx = new InitialDirContext(env);
               PooledConnectionDataSource cpds = 
                  (PooledConnectionDataSource)ctx.lookup(dbname+"cp");
               phase = "creating connection";
               con = cpds.getConnection();
               // The directory context is closed only after the connection has been obtained; a
               // lookup failure leaves through the catch below instead.
               ctx.close();
            }
            catch (NamingException e)
            {
               // Both rendezvous objects are left here because loginSyncPoint may already have
               // been joined above.
               System.out.println ("ConnectionPoolDataSource lookup failed");
               logMessage ("ConnectionPoolDataSource lookup failed");
               syncPoint.leave();
               if (syncLoginFlag)
                  loginSyncPoint.leave();
               return;
            }
         }

         // set transaction isolation level and turn autocommit off
         con.setTransactionIsolation(isolationLevel);
         // With auto-commit off, every update joins one open transaction that ends only at an
         // intermediate commit, at the final commit or rollback, or at a rollback after the
         // retries run out.
         con.setAutoCommit (false);

         // validate the transaction isolation level was set
         currentTIL = con.getTransactionIsolation();
         // Reads the level back from the connection and logs it, so the log shows the level the
         // driver reports rather than the one requested; a value outside the four standard levels
         // is not logged.
         if (currentTIL == Connection.TRANSACTION_READ_UNCOMMITTED)
                  logMessage (
                     "Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
      
         if (currentTIL == Connection.TRANSACTION_READ_COMMITTED)
                  logMessage (
                     "Transaction isolation set to TRANSACTION_READ_COMMITTED");

         if (currentTIL == Connection.TRANSACTION_REPEATABLE_READ)
                  logMessage (
                     "Transaction isolation set to TRANSACTION_REPEATABLE_READ");

         if (currentTIL == Connection.TRANSACTION_SERIALIZABLE)
                  logMessage (
                     "Transaction isolation set to TRANSACTION_SERIALIZABLE");

         // Threads that asked for synchronized login meet here only after connecting and
         // configuring the transaction.
         if (syncLoginFlag)
            loginSyncPoint.rendezvous();

         // A positive quiet value triggers one quiet point before any update, in addition to the
         // periodic ones inside the loops; quiettime 0 still runs all three commands, with "sleep
         // 0".
         if (quietOps > 0)
            runQuiet (quietTime, dbname);

         //  if the statement type indicates that we're going to use a
         // simple statement execution (e.g. stmt.executeUpdate(myStatementString))
         // then use this block
         if (sttype.equalsIgnoreCase ("stmt"))
         {
            Statement st;

            phase = "creating statement";
            // One Statement serves both tables, since the full SQL text is passed on each call.
            st = con.createStatement();

            // Inclusive range: start 1 and end 50 visit 50 keys and attempt 100 updates; if end is
            // below start, no key is visited and the run goes straight to the final commit or
            // rollback.
            for (i=startNum; i<=endNum; i++)
            {
               // Called once per key, before the parent update, on the object shared by all
               // JUpdate threads.
               syncPoint.rendezvous();

               // update record in parent table
               stmtText = "update " + table + " set " + upfield1 +
                                    "='" + makeRandomString(len) + "' where " +
                                    field + "=" + i;
               // The SQL text built above fixes its random value once, so every retry below sends
               // the same statement; e.g. table t, upfield1 c, field id, len 4 and key 7 give
               // update t set c='aB3x' where id=7, with the key inserted as a bare number.
               tryCount = 0;
               success = false;
               // Runs while the update has not succeeded and the failure count is at most
               // retryCount; with retry 2, the update is attempted up to three times before the
               // thread gives up.
               while ((!success) && (tryCount <= retryCount))
               {
                  try
                  {
                     // Counters change only after executeUpdate returns, so failed attempts are
                     // never counted.
                     st.executeUpdate (stmtText);
                     success = true;
                     parentUpdateCount++;
                     totalUpdateCount++;
                     // The inherited sleep(pauseTime) runs after each successful update (pause
                     // defaults to 0). Then, when quiet is positive, a quiet point runs each time
                     // the total reaches a multiple of it; e.g. quiet 50 gives quiet points after
                     // updates 50, 100 and 150, with parent and child updates counted together.
                     sleep (pauseTime);
                     // check to see if we're running with quiet period(s)
                     if (( quietOps > 0) && 
                         ( (totalUpdateCount % quietOps) == 0))
                        runQuiet (quietTime, dbname);

                     // check to see if a commit should occur
                     if (
                         (commitFlag) && 
                         (commitFreq > 0) &&
                         ((totalUpdateCount % commitFreq) == 0)
                        )
                     {
                        // Reached only when commit is given, commitfreq is positive and the
                        // running total is a multiple of it; with commitfreq 10, commits follow
                        // updates 10, 20 and so on, i.e. after every fifth key, since each key
                        // adds two updates. The optional compause delay comes before the commit.
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage ("Pausing for " + comPause + 
                                       " msec before committing");
                           try
                           {
                              // Thread.sleep is static, so this pauses the running thread; an
                              // interrupt cuts the pause short and is ignored, and the commit
                              // still follows.
                              Thread.currentThread().
                                             sleep (comPause);
                           }
                           catch (InterruptedException ie) {}
                        }
                        phase = "executing commit point";
                        // A failure here is thrown after success is already true, so the catch
                        // below passes it to the outer handler, which reports "executing commit
                        // point" instead of retrying an update that has already run.
                        con.commit();
                     }

                     // every 100, say how many records have been updated.
                     if (totalUpdateCount%100 == 0)
                     {
                        // Printed whenever the total reaches a multiple of 100, whichever table
                        // the last update touched; the "of" figures show the key count, end -
                        // start + 1, for each table.
                        System.out.println ("Thread " + threadID +
                                            " Performed " +
                                            parentUpdateCount + 
                                            "/" + childUpdateCount +
                                            " updates of " +
                                            (endNum-startNum+1) + "/" +
                                            (endNum-startNum+1) +
                                            " from parent/child table");
                        logMessage ("Performed " +
                                    parentUpdateCount +
                                    "/" + childUpdateCount +
                                    " updates of " +
                                    (endNum-startNum+1) + "/" +
                                    (endNum-startNum+1) +
                                    " from parent/child table");
                     }
                  }
                  catch (SQLException e)
                  {
                     // success is true only when the exception came from the work after the
                     // update, such as the commit; such errors are passed up to the outer handler
                     // rather than retried.
                     if (success) throw e;
                     // Without debug output, a failure that still has retries left loops back
                     // silently and runs the same statement again.
                     tryCount++;
                     // if we've enabled debugging
                     // display error information
                     if ((threadDebugFlag) ||
                         (tryCount > retryCount))
                     {
                        logMessage ("SQLState:   " + e.getSQLState());
                        logMessage ("Message:    " + e.getMessage());
                        logMessage ("Error code: " + e.getErrorCode());
                        System.out.println ("Thread " + threadID +
                                            " SQLState:   " + e.getSQLState());
                        System.out.println ("Thread " + threadID +
                                            " Message:    " + e.getMessage());
                        System.out.println ("Thread " + threadID +
                                            " Error code: " + e.getErrorCode());

                        // if we can try the operation again, re-execute loop
                        if (tryCount <= retryCount)
                           continue;

                        // rollback work and exit

                        phase = "rolling back";
                        // Once the retries are used up, the whole open transaction is undone,
                        // including every update since the last intermediate commit and not only
                        // the failed one; the thread then closes the connection, reports and
                        // exits.
                        con.rollback();
                        phase = "closing connection";
                        con.close();
                        endTimeMillis = System.currentTimeMillis();
                        // Under one second of elapsed time gives 0, and ops/sec is then reported
                        // as 0 rather than divided by zero.
                        deltaTime = (endTimeMillis-startTimeMillis)/(long)1000; // number of seconds elapsed
                        if (deltaTime != 0)
                           opsPerSec = totalUpdateCount/deltaTime;
                        else
                           opsPerSec = (float)0;
                        // The attempted figure is two updates per key (keys 1 to 50 give 100),
                        // while the performed figure counts only the updates that succeeded before
                        // this failure.
                        System.out.println ("Thread " + threadID +
                                            " Attempted to perform "+
                                            ((endNum-startNum+1)*2)+
                                            " updates, actually performed " +
                                            totalUpdateCount + 
                                            " (ops/sec = " + opsPerSec + ")");
                        logMessage ("Attempted to perform "+
                                    ((endNum-startNum+1)*2)+
                                    " updates, actually performed " +
                                    totalUpdateCount + 
                                    " (ops/sec = " + opsPerSec + ")");
                        if (logtime)
                        {
                           // Elapsed time is printed in raw milliseconds, unlike the whole seconds
                           // used for ops/sec.
                           System.out.println ("Thread " + threadID +
                                               " Elapsed time: " +
                                               (endTimeMillis-startTimeMillis));
                           logMessage ("Elapsed time: " +
                                       (endTimeMillis-startTimeMillis));
                        }
                        // These two leave calls mirror the join at the top and the optional join
                        // before connecting.
                        syncPoint.leave();
                        if (syncLoginFlag)
                           loginSyncPoint.leave();
                        return;
                     }
                  }
               }

               // update record in child table
               stmtText = "update " + subtable + " set " + upfield2 +
                                    "='" + makeRandomString(len) + "' where " +
                                    subfield + "=" + i;
               // The child row with the same key gets its own random value; this block repeats the
               // parent logic with subtable, subfield and upfield2, e.g. update ct set cc='Q9zL'
               // where pid=7, and increments childUpdateCount instead.
               tryCount = 0;
               success = false;
               while ((!success) && (tryCount <= retryCount))
               {
                  try
                  {
                     st.executeUpdate (stmtText);
                     success = true;
                     childUpdateCount++;
                     // The total keeps counting across both tables, so a commit or quiet point can
                     // fall between a key's parent update and its child update.
                     totalUpdateCount++;
                     sleep (pauseTime);
                     // check to see if we're running with quiet period(s)
                     if (( quietOps > 0) && 
                         ( (totalUpdateCount % quietOps) == 0))
                        runQuiet (quietTime, dbname);

                     // check to see if a commit should occur
                     if (
                         (commitFlag) && 
                         (commitFreq > 0) &&
                         ((totalUpdateCount % commitFreq) == 0)
                        )
                     {
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage ("Pausing for " + comPause + 
                                       " msec before committing");
                           try
                           {
                              Thread.currentThread().
                                             sleep (comPause);
                           }
                           catch (InterruptedException ie) {}
                        }
                        phase = "executing commit point";
                        // A failure of this commit is passed to the outer handler, by the same
                        // rule as in the parent block.
                        con.commit();
                     }
                     
                     // every 100, say how many records have been updated.
                     if (totalUpdateCount%100 == 0)
                     {
                        System.out.println ("Thread " + threadID +
                                            " Performed " +
                                            parentUpdateCount + 
                                            "/" + childUpdateCount +
                                            " updates of " +
                                            (endNum-startNum+1) +
                                            "/" + (endNum-startNum+1) +
                                            " from parent/child table");
                        logMessage ("Performed " +
                                    parentUpdateCount +
                                    "/" + childUpdateCount +
                                    " updates of " +
                                    (endNum-startNum+1) +
                                    "/" + (endNum-startNum+1) +
                                    " from parent/child table");
                     }
                  }
                  catch (SQLException e)
                  {
                     if (success) throw e;
                     tryCount++;
                     // if we've enabled debugging
                     // display error information
                     if ((threadDebugFlag) ||
                         (tryCount > retryCount))
                     {
                        logMessage ("SQLState:   " + e.getSQLState());
                        logMessage ("Message:    " + e.getMessage());
                        logMessage ("Error code: " + e.getErrorCode());
                        System.out.println ("Thread " + threadID +
                                            " SQLState:   " + e.getSQLState());
                        System.out.println ("Thread " + threadID +
                                            " Message:    " + e.getMessage());
                        System.out.println ("Thread " + threadID +
                                            " Error code: " + e.getErrorCode());

                        // if we can try the operation again, re-execute loop
                        if (tryCount <= retryCount)
                           continue;

                        // rollback work and exit

                        phase = "rolling back";
                        // Because both updates for a key share one transaction, giving up on a
                        // child update also undoes the parent update just made for that key,
                        // unless a commit fell in between.
                        con.rollback();
                        phase = "closing connection";
                        con.close();
                        endTimeMillis = System.currentTimeMillis();
                        deltaTime = (endTimeMillis-startTimeMillis)/
                                    (long)1000; // number of seconds
                        if (deltaTime != 0)
                           opsPerSec = totalUpdateCount/deltaTime;
                        else
                           opsPerSec = (float)0;
                        System.out.println ("Thread " + threadID +
                                            " Attempted to perform " +
                                            ((endNum-startNum+1)*2) +
                                            " updates, actually performed " +
                                            totalUpdateCount + 
                                            " (ops/sec = " + opsPerSec + ")");
                        logMessage ("Attempted to perform " +
                                    ((endNum-startNum+1)*2) +
                                    " updates, actually performed " +
                                    totalUpdateCount + 
                                    " (ops/sec = " + opsPerSec + ")");
                        if (logtime)
                        {
                           System.out.println ("Thread " + threadID +
                                               " Elapsed time: " +
                                               (endTimeMillis-startTimeMillis));
                           logMessage ("Elapsed time: " +
                                       (endTimeMillis-startTimeMillis));
                        }
                        syncPoint.leave();
                        if (syncLoginFlag)
                           loginSyncPoint.leave();
                        return;
                     }
                  }
               }
            }
         }

         // if the statement type indicates that we're going to use a
         // prepared statement (e.g. specifying the statement with the ? and
         // using stmt.setXXX() to set values), use this block
         if (sttype.equalsIgnoreCase ("prep"))
         {
            PreparedStatement pst, pst2;

            phase = "preparing statements";
            // Both statements are prepared once, before the loop, with table and column names
            // fixed in the SQL text and only the new value and the key left as parameters, e.g.
            // update t set c= ? where id= ?.
            pst = con.prepareStatement ("update " + table + " set " +
                                        upfield1 + "= ? " +
                                        "where " + field + "= ?");
            pst2 = con.prepareStatement ("update " + subtable + " set " +
                                         upfield2 + "= ? " +
                                         "where " + subfield + "= ?");

            // Same inclusive key range and per-key rendezvous as in the stmt branch.
            for (i=startNum; i<=endNum; i++)
            {
               syncPoint.rendezvous();

               // update record in parent table
               pst.setString (1,makeRandomString(len));
               // Parameters are bound before the retry loop, so retries run again with the same
               // random value and key; parameter 1 is the new text and parameter 2 the key as an
               // int.
               pst.setInt (2,i);
               tryCount = 0;
               success = false;
               while ((!success) && (tryCount <= retryCount))
               {
                  try
                  {
                     // A prepared update is counted exactly like a plain one, so the commit, quiet
                     // and progress schedules are the same for all three statement types.
                     pst.executeUpdate();
                     success = true;
                     parentUpdateCount++;
                     totalUpdateCount++;
                     sleep (pauseTime);
                     // check to see if we're running with quiet period(s)
                     if (( quietOps > 0) && 
                         ( (totalUpdateCount % quietOps) == 0))
                        runQuiet (quietTime, dbname);

                     // check to see if a commit should occur
                     if (
                         (commitFlag) && 
                         (commitFreq > 0) &&
                         ((totalUpdateCount % commitFreq) == 0)
                        )
                     {
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage ("Pausing for " + comPause + 
                                       " msec before committing");
                           try
                           {
                              Thread.currentThread().
                                             sleep (comPause);
                           }
                           catch (InterruptedException ie) {}
                        }
                        phase = "executing commit point";
                        con.commit();
                     }
                     // every 100, say how many records have been updated.
                     if (totalUpdateCount%100 == 0)
                     {
                        System.out.println ("Thread " + threadID +
                                            " Performed " +
                                            parentUpdateCount + 
                                            "/" + childUpdateCount +
                                            " updates of " +
                                            (endNum-startNum+1) +
                                            "/" + (endNum-startNum+1) +
                                            " from parent/child table");
                        logMessage ("Performed " +
                                    parentUpdateCount +
                                    "/" + childUpdateCount +
                                    " updates of " +
                                    (endNum-startNum+1) +
                                    "/" + (endNum-startNum+1) +
                                    " from parent/child table");
                     }
                  }
                  catch (SQLException e)
                  {
                     // As in the stmt branch, only failures of executeUpdate itself are retried.
                     if (success) throw e;
                     tryCount++;
                     // if we've enabled debugging
                     // display error information
                     if ((threadDebugFlag) ||
                         (tryCount > retryCount))
                     {
                        logMessage ("SQLState:   " + e.getSQLState());
                        logMessage ("Message:    " + e.getMessage());
                        logMessage ("Error code: " + e.getErrorCode());
                        System.out.println ("Thread " + threadID +
                                            " SQLState:   " + e.getSQLState());
                        System.out.println ("Thread " + threadID +
                                            " Message:    " + e.getMessage());
                        System.out.println ("Thread " + threadID +
                                            " Error code: " + e.getErrorCode());

                        // if we can try the operation again, re-execute loop
                        if (tryCount <= retryCount)
                           continue;

                        // rollback work and exit

                        phase = "rolling back";
                        // Undoes everything not yet committed and exits without touching the child
                        // row for this key.
                        con.rollback();
                        phase = "closing connection";
                        con.close();
                        endTimeMillis = System.currentTimeMillis();
                        deltaTime = (endTimeMillis-startTimeMillis)/
                                    (long)1000; // number of seconds
                        if (deltaTime != 0)
                           opsPerSec = totalUpdateCount/deltaTime;
                        else
                           opsPerSec = (float)0;
                        System.out.println ("Thread " + threadID +
                                            " Attempted to perform "+
                                            ((endNum-startNum+1)*2)+
                                            " updates, actually performed " +
                                            totalUpdateCount + 
                                            " (ops/sec = " + opsPerSec + ")");
                        logMessage ("Attempted to perform "+
                                    ((endNum-startNum+1)*2)+
                                    " updates, actually performed " +
                                    totalUpdateCount + 
                                    " (ops/sec = " + opsPerSec + ")");
                        if (logtime)
                        {
                           System.out.println ("Thread " + threadID +
                                               " Elapsed time: " +
                                               (endTimeMillis-startTimeMillis));
                           logMessage ("Elapsed time: " +
                                       (endTimeMillis-startTimeMillis));
                        }
                        syncPoint.leave();
                        if (syncLoginFlag)
                           loginSyncPoint.leave();
                        return;
                     }
                  }
               }

               // update record in child table
               pst2.setString (1,makeRandomString(len));
               // pst2 keeps its own bindings, so setting it never changes the parent statement's
               // parameters.
               pst2.setInt (2,i);
               tryCount = 0;
               success = false;
               while ((!success) && (tryCount <= retryCount))
               {
                  try
                  {
                     pst2.executeUpdate();
                     success = true;
                     childUpdateCount++;
                     totalUpdateCount++;
                     sleep (pauseTime);
                     // check to see if we're running with quiet period(s)
                     if (( quietOps > 0) && 
                         ( (totalUpdateCount % quietOps) == 0))
                        runQuiet (quietTime, dbname);

                     // check to see if a commit should occur
                     if (
                         (commitFlag) && 
                         (commitFreq > 0) &&
                         ((totalUpdateCount % commitFreq) == 0)
                        )
                     {
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage ("Pausing for " + comPause + 
                                       " msec before committing");
                           try
                           {
                              Thread.currentThread().
                                             sleep (comPause);
                           }
                           catch (InterruptedException ie) {}
                        }
                        phase = "executing commit point";
                        con.commit();
                     }
                     // every 100, say how many records have been updated.
                     if (totalUpdateCount%100 == 0)
                     {
                        System.out.println ("Thread " + threadID +
                                            " Performed " +
                                            parentUpdateCount + 
                                            "/" + childUpdateCount +
                                            " updates of " +
                                            (endNum-startNum+1) +
                                            "/" + (endNum-startNum+1) +
                                            " from parent/child table");
                        logMessage ("Performed " +
                                    parentUpdateCount +
                                    "/" + childUpdateCount +
                                    " updates of " +
                                    (endNum-startNum+1) +
                                    "/" + (endNum-startNum+1) +
                                    " from parent/child table");
                     }
                  }
                  catch (SQLException e)
                  {
                     if (success) throw e;
                     tryCount++;
                     // if we've enabled debugging
                     // display error information
                     if ((threadDebugFlag) ||
                         (tryCount > retryCount))
                     {
                        logMessage ("SQLState:   " + e.getSQLState());
                        logMessage ("Message:    " + e.getMessage());
                        logMessage ("Error code: " + e.getErrorCode());
                        System.out.println ("Thread " + threadID +
                                            " SQLState:   " + e.getSQLState());
                        System.out.println ("Thread " + threadID +
                                            " Message:    " + e.getMessage());
                        System.out.println ("Thread " + threadID +
                                            " Error code: " + e.getErrorCode());

                        // if we can try the operation again, re-execute loop
                        if (tryCount <= retryCount)
                           continue;

                        // rollback work and exit

                        phase = "rolling back";
                        con.rollback();
                        phase = "closing connection";
                        con.close();
                        endTimeMillis = System.currentTimeMillis();
                        deltaTime = (endTimeMillis-startTimeMillis)/
                                    (long)1000; // number of seconds
                        if (deltaTime != 0)
                           opsPerSec = totalUpdateCount/deltaTime;
                        else
                           opsPerSec = (float)0;
                        System.out.println ("Thread " + threadID +
                                            " Attempted to perform "+
                                            ((endNum-startNum+1)*2)+
                                            " updates, actually performed " +
                                            totalUpdateCount + 
                                            " (ops/sec = " + opsPerSec + ")");
                        logMessage ("Attempted to perform "+
                                    ((endNum-startNum+1)*2)+
                                    " updates, actually performed " +
                                    totalUpdateCount + 
                                    " (ops/sec = " + opsPerSec + ")");
                        if (logtime)
                        {
                           System.out.println ("Thread " + threadID +
                                               " Elapsed time: " +
                                               (endTimeMillis-startTimeMillis));
                           logMessage ("Elapsed time: " +
                                       (endTimeMillis-startTimeMillis));
                        }
                        syncPoint.leave();
                        if (syncLoginFlag)
                           loginSyncPoint.leave();
                        return;
                     }
                  }
               }
            }
         }

         // if the statement type indicates that we're going to use a
         // callable statement (via a stored procedure), use this block
         if (sttype.equalsIgnoreCase ("call"))
         {
            CallableStatement cst, cst2;

            phase = "preparing callable statement";
            // Both callable statements call the same stored procedure, updatedata, with five
            // parameters; the table and column names are passed as parameters rather than written
            // into SQL text, so one procedure serves both tables, and two separate objects keep
            // the parent and child bindings apart.
            cst = con.prepareCall ("{call updatedata(?, ?, ?, ?, ?)}");
            cst2 = con.prepareCall ("{call updatedata(?, ?, ?, ?, ?)}");

            for (i=startNum; i<=endNum; i++)
            {
               syncPoint.rendezvous();

               // update record in parent table
               cst.setString (1,table);
               // Parameter order is table, key column, update column, key value and new text, and
               // the procedure is called with them in exactly that order.
               cst.setString (2,field);
               cst.setString (3,upfield1);
               cst.setInt (4,i);
               // The random text is generated once per key and bound before any retry.
               cst.setString (5,makeRandomString(len));
               tryCount = 0;
               success = false;
               while ((!success) && (tryCount <= retryCount))
               {
                  try
                  {
                     // The update count returned by executeUpdate is ignored here, as in the other
                     // branches; success means only that no exception was thrown.
                     cst.executeUpdate();
                     success = true;
                     parentUpdateCount++;
                     totalUpdateCount++;
                     sleep (pauseTime);
                     // check to see if we're running with quiet period(s)
                     if (( quietOps > 0) && 
                         ( (totalUpdateCount % quietOps) == 0))
                        runQuiet (quietTime, dbname);

                     // check to see if a commit should occur
                     if (
                         (commitFlag) && 
                         (commitFreq > 0) &&
                         ((totalUpdateCount % commitFreq) == 0)
                        )
                     {
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage ("Pausing for " + comPause + 
                                       " msec before committing");
                           try
                           {
                              Thread.currentThread().
                                             sleep (comPause);
                           }
                           catch (InterruptedException ie) {}
                        }
                        phase = "executing commit point";
                        con.commit();
                     }

                     // every 100, say how many records have been updated.
                     if (totalUpdateCount%100 == 0)
                     {
                        System.out.println ("Thread " + threadID +
                                            " Performed " +
                                            parentUpdateCount + 
                                            "/" + childUpdateCount +
                                            " updates of " +
                                            (endNum-startNum+1) +
                                            "/" + (endNum-startNum+1) +
                                            " from parent/child table");
                        logMessage ("Performed " +
                                    parentUpdateCount +
                                    "/" + childUpdateCount +
                                    " updates of " +
                                    (endNum-startNum+1) +
                                    "/" + (endNum-startNum+1) +
                                    " from parent/child table");
                     }
                  }
                  catch (SQLException e)
                  {
                     if (success) throw e;
                     tryCount++;
                     // if we've enabled debugging
                     // display error information
                     if ((threadDebugFlag) ||
                         (tryCount > retryCount))
                     {
                        logMessage ("SQLState:   " + e.getSQLState());
                        logMessage ("Message:    " + e.getMessage());
                        logMessage ("Error code: " + e.getErrorCode());
                        System.out.println ("Thread " + threadID +
                                            " SQLState:   " + e.getSQLState());
                        System.out.println ("Thread " + threadID +
                                            " Message:    " + e.getMessage());
                        System.out.println ("Thread " + threadID +
                                            " Error code: " + e.getErrorCode());

                        // if we can try the operation again, re-execute loop
                        if (tryCount <= retryCount)
                           continue;

                        // rollback work and exit

                        phase = "rolling back";
                        con.rollback();
                        phase = "closing connection";
                        con.close();
                        endTimeMillis = System.currentTimeMillis();
                        deltaTime = (endTimeMillis-startTimeMillis)/
                                    (long)1000; // number of seconds
                        if (deltaTime != 0)
                           opsPerSec = totalUpdateCount/deltaTime;
                        else
                           opsPerSec = (float)0;
                        System.out.println ("Thread " + threadID +
                                            " Attempted to perform "+
                                            ((endNum-startNum+1)*2)+
                                            " updates, actually performed " +
                                            totalUpdateCount + 
                                            " (ops/sec = " + opsPerSec + ")");
                        logMessage ("Attempted to perform "+
                                    ((endNum-startNum+1)*2)+
                                    " updates, actually performed " +
                                    totalUpdateCount + 
                                    " (ops/sec = " + opsPerSec + ")");
                        if (logtime)
                        {
                           System.out.println ("Thread " + threadID +
                                               " Elapsed time: " +
                                               (endTimeMillis-startTimeMillis));
                           logMessage ("Elapsed time: " +
                                       (endTimeMillis-startTimeMillis));
                        }
                        syncPoint.leave();
                        if (syncLoginFlag)
                           loginSyncPoint.leave();
                        return;
                     }
                  }
               }

               // update record in child table
               cst2.setString (1,subtable);
               cst2.setString (2,subfield);
               cst2.setString (3,upfield2);
               // The child call puts subtable, subfield and upfield2 in the same positions the
               // parent call uses for table, field and upfield1.
               cst2.setInt (4,i);
               cst2.setString (5,makeRandomString(len));
               tryCount = 0;
               success = false;
               while ((!success) && (tryCount <= retryCount))
               {
                  try
                  {
                     cst2.executeUpdate();
                     success = true;
                     childUpdateCount++;
                     totalUpdateCount++;
                     sleep (pauseTime);
                     // check to see if we're running with quiet period(s)
                     if (( quietOps > 0) && 
                         ( (totalUpdateCount % quietOps) == 0))
                        runQuiet (quietTime, dbname);

                     // check to see if a commit should occur
                     if (
                         (commitFlag) && 
                         (commitFreq > 0) &&
                         ((totalUpdateCount % commitFreq) == 0)
                        )
                     {
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage ("Pausing for " + comPause + 
                                       " msec before committing");
                           try
                           {
                              Thread.currentThread().
                                             sleep (comPause);
                           }
                           catch (InterruptedException ie) {}
                        }
                        phase = "executing commit point";
                        con.commit();
                     }
                     // every 100, say how many records have been updated.
                     if (totalUpdateCount%100 == 0)
                     {
                        System.out.println ("Thread " + threadID +
                                            " Performed " +
                                            parentUpdateCount + 
                                            "/" + childUpdateCount +
                                            " updates of " +
                                            (endNum-startNum+1) +
                                            "/" + (endNum-startNum+1) +
                                            " from parent/child table");
                        logMessage ("Performed " +
                                    parentUpdateCount +
                                    "/" + childUpdateCount +
                                    " updates of " +
                                    (endNum-startNum+1) +
                                    "/" + (endNum-startNum+1) +
                                    " from parent/child table");
                     }
                  }
                  catch (SQLException e)
                  {
                     if (success) throw e;
                     tryCount++;
                     // if we've enabled debugging
                     // display error information
                     if ((threadDebugFlag) ||
                         (tryCount > retryCount))
                     {
                        logMessage ("SQLState:   " + e.getSQLState());
                        logMessage ("Message:    " + e.getMessage());
                        logMessage ("Error code: " + e.getErrorCode());
                        System.out.println ("Thread " + threadID +
                                            " SQLState:   " + e.getSQLState());
                        System.out.println ("Thread " + threadID +
                                            " Message:    " + e.getMessage());
                        System.out.println ("Thread " + threadID +
                                            " Error code: " + e.getErrorCode());

                        // if we can try the operation again, re-execute loop
                        if (tryCount <= retryCount)
                           continue;

                        // rollback work and exit

                        phase = "rolling back";
                        con.rollback();
                        phase = "closing connection";
                        con.close();
                        endTimeMillis = System.currentTimeMillis();
                        deltaTime = (endTimeMillis-startTimeMillis)/
                                    (long)1000; // number of seconds
                        if (deltaTime != 0)
                           opsPerSec = totalUpdateCount/deltaTime;
                        else
                           opsPerSec = (float)0;
                        System.out.println ("Thread " + threadID +
                                            " Attempted to perform "+
                                            ((endNum-startNum+1)*2)+
                                            " updates, actually performed " +
                                            totalUpdateCount + 
                                            " (ops/sec = " + opsPerSec + ")");
                        logMessage ("Attempted to perform "+
                                    ((endNum-startNum+1)*2)+
                                    " updates, actually performed " +
                                    totalUpdateCount + 
                                    " (ops/sec = " + opsPerSec + ")");
                        if (logtime)
                        {
                           System.out.println ("Thread " + threadID +
                                               " Elapsed time: " +
                                               (endTimeMillis-startTimeMillis));
                           logMessage ("Elapsed time: " +
                                       (endTimeMillis-startTimeMillis));
                        }
                        syncPoint.leave();
                        if (syncLoginFlag)
                           loginSyncPoint.leave();
                        return;
                     }
                  }
               }
            }
         }


         // at this point, we've made all the updates.  If the commit
         // flag is set, commit the transaction, otherwise roll it back.

         if (!commitFlag)
         {
            // Without commit, all updates are undone here, and since intermediate commits also
            // require commit, this code commits nothing in such a run.
            phase = "rolling back";
            con.rollback();
         }
         else
         {
            // With commit given, any compause delay also comes before this final commit; with
            // commitfreq 0, this is the only commit of the run.
            if (comPause > 0)
            {
               phase = "pausing before commit";
               logMessage ("Pausing for " + comPause + 
                           " msec before committing");
               try
               {
                  Thread.currentThread().
                                 sleep (comPause);
               }
               catch (InterruptedException ie) {}
            }
            phase = "committing";
            con.commit();
         }

         phase = "closing connection";
         // A failure while closing is reported by the outer handler as "closing connection".
         con.close();

         endTimeMillis = System.currentTimeMillis();
         // The final report uses the same arithmetic as the failure exits; e.g. 100 updates over
         // 4.5 s give deltaTime 4 and an ops/sec of 25.0.
         deltaTime = (endTimeMillis-startTimeMillis)/
                     (long)1000; // number of seconds
         if (deltaTime != 0)
            opsPerSec = totalUpdateCount/deltaTime;
         else
            opsPerSec = (float)0;
         System.out.println ("Thread " + threadID +
                             " Attempted to perform " +
                             ((endNum-startNum+1)*2) +
                             " updates, actually performed "+
                             totalUpdateCount + 
                             " (ops/sec = " + opsPerSec + ")");
         logMessage ("Attempted to perform " +
                     ((endNum-startNum+1)*2) +
                     " updates, actually performed "+
                     totalUpdateCount + 
                     " (ops/sec = " + opsPerSec + ")");
         if (logtime)
         {
            System.out.println ("Thread " + threadID +
                                " Elapsed time: " +
                                (endTimeMillis-startTimeMillis));
            logMessage ("Elapsed time: " +
                        (endTimeMillis-startTimeMillis));
         }
         // Normal completion leaves both rendezvous objects, just as every early exit does.
         syncPoint.leave();
         if (syncLoginFlag)
            loginSyncPoint.leave();
         return;
      }
      catch (SQLException ex)
      {
         // Reached by a failure outside the retry loops, or by a failure after an update that was
         // passed up from inside them; phase names the step that was running.
         System.out.println ("Thread " + threadID + " failed while " + 
                             phase + 
                             " - message: " + ex.getMessage());
         logMessage ("SQL Exception received while " + phase);
         logMessage ("SQLState:   " + ex.getSQLState());
         logMessage ("Message:    " + ex.getMessage());
         logMessage ("Error code: " + ex.getErrorCode());
         if (con != null)
         {
            // Close is attempted only if a connection was obtained, and its own failure is ignored
            // so that the leave calls below still run.
            try { con.close(); } catch (SQLException e) {}
         }
         syncPoint.leave();
         if (syncLoginFlag)
            loginSyncPoint.leave();
         return;
      }
      catch (ClassNotFoundException fex)
      {
         // Thrown only by Class.forName on the non-pooled path when the driver class cannot be
         // found, so no connection exists yet.
         System.out.println ("Unable to instantiate JDBC driver");
         logMessage ("Unable to instantiate JDBC driver");
         syncPoint.leave();
         if (syncLoginFlag)
            loginSyncPoint.leave();
         return;
      }
      catch (Exception e)
      {
         // Catches anything else, such as a runtime exception; the stack trace goes to standard
         // error, and the thread still leaves both rendezvous objects.
         System.out.println ("Unexpected exception received");
         logMessage ("Unexpected exception received");
         e.printStackTrace();
         syncPoint.leave();
         if (syncLoginFlag)
            loginSyncPoint.leave();
         return;
      }
   }
}
