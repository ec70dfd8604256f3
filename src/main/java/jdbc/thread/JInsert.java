/*
 * Inserts parent rows and their child rows into two tables over JDBC from one worker thread, then
 * reports the counts it achieved. run reads string settings from the inherited argList, checks and
 * defaults them, and connects through DriverManager or a pooled data source looked up over JNDI.
 * It then walks keys startNum to endNum, inserting each parent row and then its children with
 * plain, prepared or callable statements. The static rendezvous points are shared by every JInsert
 * in the JVM, and each return after run joins syncPoint calls syncPoint.leave. runQuiet shells out
 * to quiet the database, and makeRandomString supplies the data column.
 */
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
 * Uses members it does not declare: argList, threadID, threadPoolFlag, threadDebugFlag, logMessage
 * and sleep all come from ThreadParent or above, so their behaviour is set outside this class.
 * Everything run does is driven by the string values found in argList.
 */
public class JInsert extends ThreadParent
{
   /**
    * Static, so this one Semaphore instance is shared by all JInsert threads in the JVM.
    */
   static Semaphore mySem = new Semaphore();
   /**
    * Shared by all JInsert threads: run joins it first, calls rendezvous on it once per parent
    * row, and calls leave on it before every return that follows the join. Any new early return
    * added to run must also call leave.
    */
   static Rendezvous syncPoint = new Rendezvous();
   /**
    * Used only when the synclogin setting is present. The join happens before connecting and the
    * rendezvous only after the connection's isolation and auto-commit are set, so this meeting
    * point sits between connecting and the first insert.
    */
   static Rendezvous loginSyncPoint = new Rendezvous();
   /**
    * Per-instance generator feeding makeRandomString; the no-argument Random constructor seeds
    * each instance separately, so data values differ between threads and between runs.
    */
   private Random randomGen;

   /**
    * Only creates the random generator; all configuration is read later, inside run.
    */
   public JInsert()
   {
      super();
      randomGen = new Random();
   }

   /**
    * Builds a string of len characters, each drawn uniformly from the 62 letters and digits in
    * randomChars by index. For len 3 with draws 0, 26 and 61 the result is a0Z. Because only
    * letters and digits can appear, the value can sit between single quotes in the stmt SQL text
    * without escaping. A len of zero or below skips the loop and returns an empty string.
    */
   private String makeRandomString(int len)
   {
      String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      int stridx;
      String returnVal = "";
      int i;

      for (i = 0; i < len; i++)
      {
         stridx = randomGen.nextInt(randomChars.length());
         returnVal += randomChars.charAt(stridx);
      }
      return (returnVal);
   }

   /**
    * Quiets the database named dbname for sleepTime seconds by running three external commands in
    * order: _mprshut with quiet enable, the system sleep command, then _mprshut with quiet
    * disable. Failures are logged and printed but never thrown, so run carries on inserting even
    * when the quiet point could not be set.
    */
   private void runQuiet(int sleepTime, String dbname)
   {
      Runtime rt = Runtime.getRuntime();
      Process process = null;
      String [] commands;
      String responseLine = null;
      BufferedReader myErrorReader = null;

      int i;

      commands = new String[3];

      // Runtime.exec with a single string splits it on whitespace, so dbname has to be one token
      // without spaces to reach _mprshut as a single argument.
      commands[0] = "_mprshut " + dbname + " -C quiet enable";
      commands[1] = "sleep " + sleepTime;
      commands[2] = "_mprshut " + dbname + " -C quiet disable";

      logMessage("Initiating quiet point for " + sleepTime + " seconds");
      System.out.println("Thread " + threadID +
                          " Initiating quiet point for " + sleepTime +
                          " seconds");

      for (i = 0; i < commands.length; i++)
      {
         try
         {
            // Each command gets its own process, and the next one starts only after this one's
            // error stream has been read to its end.
            process = rt.exec(commands[i]);

            try
            {
               /****** Check for error output ******/
               myErrorReader = new BufferedReader(new InputStreamReader(
                                                  process.getErrorStream()));

               // readLine blocks until the child writes a line or closes its error stream, which
               // normally happens when it exits, so this loop is what makes the sleep command hold
               // the quiet point before the disable command runs. Each line is prefixed with
               // Error: and sent to both the log and standard output.
               while ((responseLine = myErrorReader.readLine()) != null)
               {
                  responseLine = "Error: " + responseLine;
                  logMessage(responseLine);
                  System.out.println (responseLine);
               }
               // Kills the child if it is still running once its error stream has ended; its
               // standard output is never read.
               process.destroy();
            }
            catch (IOException e)
            {
               // A read failure is reported, the process is still destroyed, and the loop moves on
               // to the next command.
               System.out.println("Thread " + threadID + " Command " +
                                  commands[i] +
                                  " failed due to an I/O exception while" +
                                  " reading error output");
               System.out.println("Thread " + threadID + " Message: " +
                                    e.getMessage());
               logMessage("Command " + commands[i] +
                          " failed due to an I/O exception while" +
                          " reading error output");
               logMessage("Message: " + e.getMessage());
               process.destroy();
            }
         }
         catch (IOException e)
         {
            // A spawn failure skips only this command; the loop goes on, so a failed enable is
            // still followed by the sleep and the disable.
            System.out.println("Command " + commands[i] +
                               " failed due to an I/O exception when spawning subprocess");
            System.out.println("Thread " + threadID +
                               " Message: " + e.getMessage());
            logMessage("Command " + commands[i] +
                       " failed due to an I/O exception when spawning subprocess");
            logMessage("Message: " + e.getMessage());
         }
      }
      // Reached whatever happened to the three commands, so this message does not show that the
      // quiet point took effect.
      logMessage("Quiet point complete");
      System.out.println("Thread " + threadID + " Quiet point complete");

   } // runQuiet

   /**
    * Performs the whole job in order: meet syncPoint, parse and check settings, optionally join
    * the login point, connect and configure the connection, insert all rows with the chosen
    * statement type, then commit or roll back, close, and report counts, rate and optionally
    * elapsed time. Inserts run with auto-commit off, so nothing persists unless commit is set.
    * Settings errors end the thread early with a printed and logged message rather than an
    * exception.
    */
   public void run()
   {
      String              username = null;
      String              password = null;
      String              hostname = null;
      String              service = null;
      String              dbname = null;
      String              driverClass = null;
      String              url = null;
      String              table = null;
      String              subtable = null;
      String              til = null;
      String              sttype = null;

      // Raw text of the numeric and flag settings, parsed or tested for presence further down.
      String              pauseText = null;
      String              retryText = null;
      String              startText = null;
      String              endText = null;
      String              lenText = null;
      String              commitText = null;
      String              commitFreqText = null;
      String              childText = null;
      String              quietOpText = null;
      String              quietTimeText = null;
      String              logTimeText = null;
      String              comPauseText = null;
      String              syncLoginText = null;

      // Stays null until a connection is made; the SQLException catch uses that to decide whether
      // there is anything to close.
      Connection          con = null;

      int                 subRecordCount = 0;
      int                 pauseTime = 0;
      int                 retryCount = 0;
      // Default isolation, kept when TIL is absent or empty.
      int                 isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      int                 startNum = 0;
      int                 endNum = 0;
      int                 len = 0;
      // Fallbacks applied when len or children end up as zero.
      int                 defaultLen = 20;
      int                 defaultChildren = 5;
      int                 quietTime = 0;
      int                 quietOps = 0;
      int                 commitFreq = 0;
      // Commit pause in milliseconds, converted from the compause value given in seconds.
      long                comPause = 0;

      String              stmtText = "";
      // Label of the current database step, reported by the SQLException catch so a failure can be
      // placed.
      String              phase = "";
      String              parmTranslated = "";
      int                 currentTIL = 0;
      // Attempts made for the current row; reset before every parent and child insert.
      int                 tryCount = 0;
      // Counts only successful inserts, parents and children together; it drives the quiet, commit
      // and progress checks, which all test it with modulo.
      int                 totalInsertCount = 0;
      int                 parentInsertCount = 0;
      int                 childInsertCount = 0;
      long                startTimeMillis = 0;
      long                endTimeMillis = 0;
      long                deltaTime = 0;
      // commitFlag, logtime and syncLoginFlag are each set purely from the presence of the commit,
      // logtime and synclogin settings.
      boolean             commitFlag = false;
      boolean             success = false;
      boolean             logtime = false;
      boolean             syncLoginFlag = false;
      float               opsPerSec = (float)0.0;

      // Joins the shared point before anything can fail, which is why even the settings-error
      // returns below call syncPoint.leave.
      syncPoint.join();

      // Connection settings use keys beginning with $, the rest use plain keys; the checks below
      // treat a null value as a setting that was not supplied.
      username = (String)this.argList.get("$username");
      password = (String)this.argList.get("$password");
      dbname = (String)this.argList.get("$dbname");
      hostname = (String)this.argList.get("$host");
      service = (String)this.argList.get("$service");
      driverClass = (String)this.argList.get("driver");
      url = (String)this.argList.get("url");

      table = (String)this.argList.get("table");
      subtable = (String)this.argList.get("subtable");
      til = (String)this.argList.get("TIL");
      pauseText = (String)this.argList.get("pause");
      retryText = (String)this.argList.get("retry");
      startText = (String)this.argList.get("start");
      endText = (String)this.argList.get("end");
      lenText = (String)this.argList.get("len");
      commitText = (String)this.argList.get("commit");
      commitFreqText = (String)this.argList.get("commitfreq");
      childText = (String)this.argList.get("children");
      sttype = (String)this.argList.get("sttype");
      quietOpText = (String)this.argList.get("quiet");
      quietTimeText = (String)this.argList.get("quiettime");
      logTimeText = (String)this.argList.get("logtime");
      comPauseText = (String)this.argList.get("compause");
      syncLoginText = (String)this.argList.get("synclogin");

      // Parses every numeric setting in one try block; a setting that is absent keeps its zero
      // default.
      try
      {
         // parmTranslated is set before each parse so the catch can name the setting that failed;
         // a pause of abc, for example, ends the thread with unable to translate pause value.
         parmTranslated = "pause";
         if (pauseText != null)
         {
            // pauseTime is handed to sleep after every successful insert; zero is the default.
            pauseTime = (Integer.parseInt(pauseText));
         }

         parmTranslated = "retry";
         if (retryText != null)
         {
            retryCount = (Integer.parseInt(retryText));
         }

         parmTranslated = "start";
         if (startText != null)
         {
            // start and end both default to zero, so with neither given the loops run the single
            // key 0.
            startNum = (Integer.parseInt(startText));
         }

         parmTranslated = "end";
         if (endText != null)
         {
            endNum = (Integer.parseInt(endText));
         }

         parmTranslated = "len";
         if (lenText != null)
         {
            len = (Integer.parseInt(lenText));
         }

         parmTranslated = "children";
         if (childText != null)
         {
            // Zero here is later replaced by the default of five; a negative value survives and
            // means no child rows, because the child loops start at 1.
            subRecordCount = (Integer.parseInt(childText));
         }

         parmTranslated = "quiet";
         if (quietOpText != null)
         {
            // quiet is the number of successful inserts between quiet points; zero disables them
            // entirely, including the one run before the first insert.
            quietOps = (Integer.parseInt(quietOpText));
         }

         parmTranslated = "quiettime";
         if (quietTimeText != null)
         {
            quietTime = (Integer.parseInt(quietTimeText));
         }

         parmTranslated = "commitfreq";
         if (commitFreqText != null)
         {
            commitFreq = Integer.parseInt(commitFreqText);
         }

         parmTranslated = "logtime";
         if (logTimeText != null)
         {
            // Only presence matters: any logtime value, even an empty one, turns on elapsed-time
            // reporting.
            logtime = true;
         }

         parmTranslated = "compause";
         if (comPauseText != null)
         {
            // compause is given in seconds; a value of 2 yields 2000 milliseconds of sleep before
            // each commit.
            comPause = 1000 * Integer.parseInt(comPauseText);
         }
      }
      catch (java.lang.NumberFormatException e)
      {
         System.out.println("Thread " + threadID +
                           " unable to translate " + parmTranslated +
                           " value");
         logMessage("Unable to translate " + parmTranslated + " value");
         // Settings errors happen after the join, so this return and the ones up to the login
         // check leave syncPoint; loginSyncPoint has not been joined yet, so it is not left here.
         syncPoint.leave();
         return;
      }

      // Presence of commit alone enables commits; without it no commit is issued anywhere, the
      // commitfreq checks included, and all work is rolled back at the end.
      if (commitText != null)
      {
         commitFlag = true;
      }

      // A negative frequency is treated as zero, which means no intermediate commits and only the
      // final one when commit is set.
      if (commitFreq < 0)
      {
         System.out.println("Thread " + threadID +
                            " invalid commit frequency - resetting to zero");
         logMessage("Invalid commit frequency - resetting to zero");

         commitFreq = 0;
      }

      // A missing or empty TIL falls through to the READ UNCOMMITTED default.
      if (til == null)
      {
         til = "";
      }
      // Isolation codes are matched ignoring case: RU, RC, RR and S map to the four JDBC levels.
      if (til.equalsIgnoreCase("RU"))
      {
         isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      }
      else if (til.equalsIgnoreCase("RC"))
      {
         isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      }
      else if (til.equalsIgnoreCase("RR"))
      {
         isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      }
      else if (til.equalsIgnoreCase("S"))
      {
         isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      }
      else if (!til.equals(""))
      {
         // Any other non-empty code ends the thread before it connects.
         System.out.println("Thread " + threadID + 
                            "Invalid transaction isolation " + 
                            "level specified: " + til);
         logMessage("Invalid transaction isolation level specified: " + 
                    til);
         syncPoint.leave();
         return;
      }
      else
      {
         System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
         logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");         
      }

      // threadPoolFlag selects which settings are required: direct DriverManager connections need
      // login and driver details, while the pooled path gets those from the data source bound in
      // JNDI and needs only dbname and the table and statement settings.
      if (!threadPoolFlag)
      {
         // Calling equals on username, dbname, hostname and service means these four must arrive
         // as non-null strings, possibly empty; only the remaining settings are tested for null.
         if (username.equals("") || dbname.equals("") || hostname.equals("")
             || service.equals("") || (driverClass == null) ||
             (url == null) ||
             (table == null) || (subtable == null) || (sttype == null))
         {
            String errorString = "JInsert - missing parameters:";
            if (username.equals(""))
            {
               errorString += " username";
            }
            if (dbname.equals(""))
            {
               errorString += " dbname";
            }
            if (hostname.equals(""))
            {
               errorString += " hostname";
            }
            if (service.equals(""))
            {
               errorString += " service";
            }
            if (table == null)
            {
               errorString += " table";
            }
            if (subtable == null)
            {
               errorString += " subtable";
            }
            if (sttype == null)
            {
               errorString += " statementType";
            }

            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
         }
      }
      else 
      {
         // dbname is needed here to form the JNDI name; the message still lists every absent item
         // it names, including login fields that this path does not require.
         if (dbname.equals("") || 
             (table == null) || (subtable == null) || (sttype == null))
         {
            String errorString = "JInsert - missing parameters:";
            if (username.equals(""))
            {
               errorString += " username";
            }
            if (dbname.equals(""))
            {
               errorString += " dbname";
            }
            if (hostname.equals(""))
            {
               errorString += " hostname";
            }
            if (service.equals(""))
            {
               errorString += " service";
            }
            if (table == null)
            {
               errorString += " table";
            }
            if (subtable == null)
            {
               errorString += " subtable";
            }
            if (sttype == null)
            {
               errorString += " statementType";
            }

            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
         }
      }

      // A len of zero, whether absent or given as 0, falls back to 20-character strings.
      if (len == 0)
      {
         System.out.println("String length not specified - assuming 20 bytes");
         logMessage("String length not specified - assuming 20 bytes");
         len = defaultLen;
      }

      // A children value of zero, absent or explicit, becomes five child rows per parent.
      if (subRecordCount == 0)
      {
         System.out.println("Number of child records not specified - assuming 5 records");
         logMessage("Number of child records not specified - assuming 5 records");
         subRecordCount = defaultChildren;
      }

      // Statement type is checked before connecting, so an unknown type never opens a connection;
      // the match ignores case.
      if (!sttype.equalsIgnoreCase("stmt") && !sttype.equalsIgnoreCase("prep")
          && !sttype.equalsIgnoreCase("call"))
      {
         System.out.println("Invalid statement type: " + sttype);
         System.out.println("Supported types are 'stmt', 'prep' and 'call'");
         logMessage("Invalid statement type: " + sttype);
         logMessage("Supported types are 'stmt', 'prep' and 'call'");
         syncPoint.leave();
         return;
      }

      // synclogin adds a join on the second shared point, and syncLoginFlag records it so every
      // later return also leaves that point.
      if (syncLoginText != null)
      {
         loginSyncPoint.join();
         syncLoginFlag = true;
      }

      try
      {
         // The timer starts before connecting, so the reported rate and elapsed time include
         // connection setup.
         startTimeMillis= System.currentTimeMillis();
         // Direct path: Class.forName loads the class named by the driver setting, reported by the
         // ClassNotFoundException catch at the end if it cannot be found, then DriverManager
         // connects with url, username and password.
         if (!threadPoolFlag)
         {
            // Perform the connect
            Class.forName(driverClass);

            // phase is updated before each database call from here on, so the SQLException catch
            // can say where a failure happened.
            phase = "creating connection";
            con = DriverManager.getConnection (url, username, password);
         }
         else
         {
            // JNDI environment for the ConnectionPoolDataSource lookup
            Hashtable env = new Hashtable(11);
            // A file-system JNDI context rooted at the working directory holds the bound data
            // sources.
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL, "file:.");

            DirContext ctx;

            // lookup the ConnectionPoolDataSource
            try
            {
               ctx = new InitialDirContext(env);
               // The bound name is dbname with cp appended, so dbname sales looks up salescp. The
               // object must be a PooledConnectionDataSource, or the cast throws and the general
               // Exception catch ends the thread.
               PooledConnectionDataSource cpds =
                  (PooledConnectionDataSource)ctx.lookup(dbname + "cp");
           
               phase = "creating connection";
               con = cpds.getConnection();
           
               // The context is closed only after the connection is obtained; a NamingException
               // from creating the context or from the lookup returns early instead.
               ctx.close();
            }
            catch (NamingException e)
            {
               System.out.println("ConnectionPoolDataSource lookup failed");
               logMessage("ConnectionPoolDataSource lookup failed");
               // Both points are left here, because the login point was already joined when
               // syncLoginFlag is set.
               syncPoint.leave();
               if (syncLoginFlag)
               {
                  loginSyncPoint.leave();
               }
               return;
            }
         }
         // Isolation is set before auto-commit is switched off; with auto-commit off every insert
         // joins the open transaction until a commit or rollback below.
         con.setTransactionIsolation(isolationLevel);
         con.setAutoCommit(false);

         // The level is read back and logged, so the log shows the level the driver reports rather
         // than the one requested; a level outside the four checked is not logged at all.
         currentTIL = con.getTransactionIsolation();
         if (currentTIL == Connection.TRANSACTION_READ_UNCOMMITTED)
         {
            logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
         }
         if (currentTIL == Connection.TRANSACTION_READ_COMMITTED)
         {
            logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
         }
         if (currentTIL == Connection.TRANSACTION_REPEATABLE_READ)
         {
            logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
         }
         if (currentTIL == Connection.TRANSACTION_SERIALIZABLE)
         {
            logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
         }

         if (syncLoginFlag)
         {
            // Threads using synclogin reach this point only after their connections are ready,
            // before any insert or quiet point.
            loginSyncPoint.rendezvous();
         }

         // With quiet set, one quiet point runs before the first insert, in addition to the
         // periodic ones inside the loops.
         if (quietOps > 0) runQuiet(quietTime, dbname);

         // The three statement-type branches share one shape: for each key, call
         // syncPoint.rendezvous, insert the parent with retries, then insert subRecordCount child
         // rows carrying the same key, each with its own retries. Only the way a row is sent
         // differs between them.
         if (sttype.equalsIgnoreCase("stmt"))
         {
            phase = "creating statement";
            Statement st = con.createStatement();

            // i advances only at the bottom of the body, after the parent and all its children are
            // done; an end below start runs no rows. Start 1 and end 3 with five children gives 3
            // parent and 15 child inserts.
            for (int i = startNum; i <= endNum; )
            {
               // Every parent row begins with a call on the shared syncPoint, so per-row pacing
               // across threads is set by that shared object.
               syncPoint.rendezvous();
               // Key and data are written straight into the SQL text; the data is letters and
               // digits only, and table is used exactly as given in the settings.
               stmtText = "insert into " + table + " values (" +
                          i + ",'" + makeRandomString(len) + "')";
               tryCount = 0;
               success = false;

               // Allows up to retryCount plus one attempts: with retry 2, three failures in a row
               // end the thread. A negative retry value means no attempt at all, and success stays
               // false.
               while (success !=true && tryCount <= retryCount)
               {
                  try
                  {
                     st.executeUpdate(stmtText);
                     // success is set as soon as the insert returns, before the pause, quiet,
                     // commit and progress steps; if one of those throws SQLException, the catch
                     // sees success and rethrows instead of retrying the insert.
                     success = true;
                     parentInsertCount++;
                     totalInsertCount++;
                     // sleep is called once per successful insert with pauseTime, so the total
                     // pause grows with the insert count.
                     sleep(pauseTime);

                     // Every quietOps-th successful insert, parent or child, triggers a quiet
                     // point; with quiet 50 that is after inserts 50, 100 and so on, besides the
                     // one before the loop.
                     if ((quietOps > 0) &&
                         (totalInsertCount % quietOps == 0))
                        runQuiet(quietTime, dbname);

                     // Intermediate commits need both commit and a positive commitfreq, and count
                     // parent and child inserts together, so they need not land on row boundaries.
                     // With five children each key takes six inserts; commitfreq 10 commits after
                     // insert 10, the third child of the second key.
                     if (commitFlag &&
                         (commitFreq > 0) &&
                         (totalInsertCount % commitFreq == 0))
                     {
                        // The pause keeps the transaction open for comPause milliseconds before
                        // committing; an interrupt cuts it short and is ignored.
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage("Pausing for " + comPause + " msec before committing");
                           try { Thread.sleep(comPause); }
                           catch (InterruptedException ie) {}
                        }

                        phase = "executing commit point";
                        con.commit();
                     }
                     // Progress is reported every 100 successful inserts, as parents/children done
                     // against the expected totals; start 1, end 50 and five children give
                     // expected 50/250.
                     if ((totalInsertCount % 100) == 0)
                     {
                        System.out.println("Thread " + threadID +
                                           " Performed " + parentInsertCount +
                                           "/" + childInsertCount +
                                           " inserts of " + (endNum -
                                            startNum + 1) + "/" +
                                            ((endNum - startNum + 1) *
                                             subRecordCount) +
                                             " from parent/child table");
                        logMessage("Performed " + parentInsertCount +
                                   "/" + childInsertCount +
                                   " inserts of " + (endNum -
                                    startNum + 1) + "/" +
                                    ((endNum - startNum + 1) *
                                     subRecordCount) +
                                     " from parent/child table");
                     }
                  }
                  catch (SQLException e)
                  {
                     // Once success is set, the only SQLException left in this block comes from
                     // con.commit, so it is passed to the outer SQLException catch, which closes
                     // the connection without an explicit rollback.
                     if (success) throw e;
                     tryCount++;

                     // threadDebugFlag logs every failed attempt; otherwise only the final failure
                     // is logged.
                     if (threadDebugFlag || tryCount > retryCount)
                     {
                        logMessage("SQLState:   " + e.getSQLState());
                        logMessage("Message:    " + e.getMessage());
                        logMessage("Error code: " + e.getErrorCode());
                        System.out.println("Thread " + threadID +
                                           " SQLState:   " + e.getSQLState());
                        System.out.println("Thread " + threadID +
                                           " Message:    " + e.getMessage());
                        System.out.println("Thread " + threadID +
                                           " Error code: " + e.getErrorCode());

                        // Retries exhausted: the open transaction is rolled back, so inserts since
                        // the last commit are lost, and the thread reports its totals and leaves
                        // its points before returning.
                        if (tryCount > retryCount)
                        {
                           phase = "rolling back";
                           con.rollback();
                           phase = "closing connection";
                           con.close();

                           endTimeMillis = System.currentTimeMillis();
                           // deltaTime is whole seconds, and dividing the int count by that long
                           // truncates before widening to float: 300 inserts in 2,500 ms gives 2
                           // seconds and 150.0. Under one second gives 0, which the check turns
                           // into 0.0 instead of dividing by zero.
                           deltaTime = (endTimeMillis - startTimeMillis) / 1000;
                           if (deltaTime != 0)
                              opsPerSec = totalInsertCount / deltaTime;
                           else
                              opsPerSec = (float)0.0;

                           System.out.println("Thread " + threadID +
                                              " Attempted to perform " +
                                              ((endNum-startNum+1)*2) +
                                              " inserts, actually performed " +
                                       totalInsertCount + " (ops/sec = " +
                                       opsPerSec + ")");

                           logMessage("Attempted to perform " +
                                       ((endNum-startNum+1)*2) +
                                       " inserts, actually performed " +
                                       totalInsertCount + " (ops/sec = " +
                                       opsPerSec + ")");

                           if (logtime)
                           {
                              System.out.println("Thread " + threadID +
                                                 " Elapsed time: " +
                                                 (endTimeMillis-startTimeMillis));
                              logMessage("Elapsed time: " + 
                                         (endTimeMillis-startTimeMillis));
                           }

                           // Both points are left before returning, as on every other exit after
                           // the login join.
                           syncPoint.leave();
                           if (syncLoginFlag)
                           {
                              loginSyncPoint.leave();
                           }
                           return;
                        }
                     }
                  }
               } // while

               // success is false here only when the retry value was negative and no attempt ran;
               // the children are then skipped and the loop moves on to the next key.
               if (success)
               {
                  // Each child row reuses the parent's key i, so a key with five children produces
                  // five child rows sharing that key with different random data.
                  for (int j = 1; j <= subRecordCount; j++)
                  {
                     stmtText = "insert into " + subtable + " values (" +
                                i + ",'" + makeRandomString(len) + "')";
                     tryCount = 0;
                     success = false;

                     // This loop tests only success, unlike the parent loop, but it still ends:
                     // once tryCount passes retryCount the catch returns from run.
                     while (success != true)
                     {
                        try
                        {
                           st.executeUpdate(stmtText);
                           success = true;
                           childInsertCount++;
                           totalInsertCount++;
                           sleep(pauseTime);

                           if ((quietOps > 0) &&
                               (totalInsertCount % quietOps == 0))
                              runQuiet(quietTime, dbname);

                           if (commitFlag &&
                               (commitFreq > 0) &&
                               (totalInsertCount % commitFreq == 0))
                           {
                              if (comPause > 0)
                              {
                                 phase = "pausing before commit";
                                 logMessage("Pausing for " + comPause + " msec before committing");
                                 try { Thread.sleep(comPause); }
                                 catch (InterruptedException ie) {}
                              }

                              phase = "executing commit point";
                              con.commit();
                           }

                           if ((totalInsertCount % 100) == 0)
                           {
                              System.out.println("Thread " + threadID +
                                                 " Performed " + parentInsertCount +
                                                 "/" + childInsertCount +
                                                 " inserts of " + (endNum -
                                                  startNum + 1) + "/" +
                                                  ((endNum - startNum + 1) *
                                                   subRecordCount) +
                                                   " from parent/child table");
                              logMessage("Performed " + parentInsertCount +
                                         "/" + childInsertCount +
                                         " inserts of " + (endNum -
                                          startNum + 1) + "/" +
                                          ((endNum - startNum + 1) *
                                           subRecordCount) +
                                           " from parent/child table");
                           }

                        }
                        catch (SQLException e)
                        {
                           if (success) throw e;
                           tryCount++;

                           if (threadDebugFlag || tryCount > retryCount)
                           {
                              logMessage("SQLState:   " + e.getSQLState());
                              logMessage("Message:    " + e.getMessage());
                              logMessage("Error code: " + e.getErrorCode());
                              System.out.println("Thread " + threadID +
                                                 " SQLState:   " + e.getSQLState());
                              System.out.println("Thread " + threadID +
                                                 " Message:    " + e.getMessage());
                              System.out.println("Thread " + threadID +
                                                 " Error code: " + e.getErrorCode());

                              if (tryCount > retryCount)
                              {
                                 phase = "rolling back";
                                 con.rollback();
                                 phase = "closing connection";
                                 con.close();

                                 endTimeMillis = System.currentTimeMillis();
                                 deltaTime = (endTimeMillis - startTimeMillis) / 1000;
                                 if (deltaTime != 0)
                                    opsPerSec = totalInsertCount / deltaTime;
                                 else
                                    opsPerSec = (float)0.0;

                                 System.out.println("Thread " + threadID +
                                                    " Attempted to perform " +
                                                    ((endNum-startNum+1)*2) +
                                                    " inserts, actually performed " +
                                             totalInsertCount + " (ops/sec = " +
                                             opsPerSec + ")");

                                 logMessage("Attempted to perform " +
                                             ((endNum-startNum+1)*2) +
                                             " inserts, actually performed " +
                                             totalInsertCount + " (ops/sec = " +
                                             opsPerSec + ")");

                                 if (logtime)
                                 {
                                    System.out.println("Thread " + threadID +
                                                       " Elapsed time: " +
                                                       (endTimeMillis-startTimeMillis));
                                    logMessage("Elapsed time: " + 
                                               (endTimeMillis-startTimeMillis));
                                 }

                                 syncPoint.leave();
                                 if (syncLoginFlag)
                                 {
                                    loginSyncPoint.leave();
                                 }
                                 return;
                              }
                           }
                        }
                     } // while 
                  }
               }

               i++;
            }
         }

         // Prepared branch, with the same row, retry, commit and reporting steps as the plain
         // branch above.
         if (sttype.equalsIgnoreCase("prep"))
         {
            phase = "preparing statements";
            // Both statements are prepared once on this connection and reused for every row; each
            // table has to accept exactly two values, the key and the string.
            PreparedStatement pst = con.prepareStatement("insert into " +
                                        table + " values (?, ?)");
            PreparedStatement pst2 = con.prepareStatement("insert into " +
                                         subtable + " values (?, ?)");

            for (int i = startNum; i <= endNum; )
            {
               syncPoint.rendezvous();
               // Parameters are bound once per row before the retry loop, so every retry sends the
               // same key and data.
               pst.setInt(1, i);
               pst.setString(2, makeRandomString(len));
               tryCount = 0;
               success = false;

               while (success != true && tryCount <= retryCount)
               {
                  try
                  {
                     pst.executeUpdate();
                     success = true;
                     parentInsertCount++;
                     totalInsertCount++;
                     sleep(pauseTime);

                     if ((quietOps > 0) &&
                         (totalInsertCount % quietOps == 0))
                        runQuiet(quietTime, dbname);

                     if (commitFlag &&
                         (commitFreq > 0) &&
                         (totalInsertCount % commitFreq == 0))
                     {
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage("Pausing for " + comPause + " msec before committing");
                           try { Thread.sleep(comPause); }
                           catch (InterruptedException ie) {}
                        }

                        phase = "executing commit point";
                        con.commit();
                     }

                     if ((totalInsertCount % 100) == 0)
                     {
                        System.out.println("Thread " + threadID +
                                           " Performed " + parentInsertCount +
                                           "/" + childInsertCount +
                                           " inserts of " + (endNum -
                                            startNum + 1) + "/" +
                                            ((endNum - startNum + 1) *
                                              subRecordCount) +
                                              " from parent/child table");
                        logMessage("Performed " + parentInsertCount +
                                   "/" + childInsertCount +
                                   " inserts of " + (endNum -
                                    startNum + 1) + "/" +
                                    ((endNum - startNum + 1) *
                                      subRecordCount) +
                                       " from parent/child table");
                     }
                     
                  }
                   catch (SQLException e)
                  {
                     if (success) throw e;
                     tryCount++;

                     if (threadDebugFlag || tryCount > retryCount)
                     {
                        logMessage("SQLState:   " + e.getSQLState());
                        logMessage("Message:    " + e.getMessage());
                        logMessage("Error code: " + e.getErrorCode());
                        System.out.println("Thread " + threadID +
                                           " SQLState:   " + e.getSQLState());
                        System.out.println("Thread " + threadID +
                                           " Message:    " + e.getMessage());
                        System.out.println("Thread " + threadID +
                                           " Error code: " + e.getErrorCode());

                        if (tryCount > retryCount)
                        {
                           phase = "rolling back";
                           con.rollback();
                           phase = "closing connection";
                           con.close();

                           endTimeMillis = System.currentTimeMillis();
                           deltaTime = (endTimeMillis - startTimeMillis) / 1000;
                           if (deltaTime != 0)
                              opsPerSec = totalInsertCount / deltaTime;
                           else
                              opsPerSec = (float)0.0;

                           System.out.println("Thread " + threadID +
                                              " Attempted to perform " +
                                              ((endNum-startNum+1)*2) +
                                              " inserts, actually performed " +
                                       totalInsertCount + " (ops/sec = " +
                                       opsPerSec + ")");

                           logMessage("Attempted to perform " +
                                       ((endNum-startNum+1)*2) +
                                       " inserts, actually performed " +
                                       totalInsertCount + " (ops/sec = " +
                                       opsPerSec + ")");

                           if (logtime)
                           {
                              System.out.println("Thread " + threadID +
                                                 " Elapsed time: " +
                                                 (endTimeMillis-startTimeMillis));
                              logMessage("Elapsed time: " + 
                                         (endTimeMillis-startTimeMillis));
                           }

                           syncPoint.leave();
                           if (syncLoginFlag)
                           {
                              loginSyncPoint.leave();
                           }
                           return;
                        }
                     }
                  }
               } // while

               if (success)
               {
                  for (int j = 1; j <= subRecordCount; j++)
                  {
                     // Child parameters are rebound for each child, with the parent's key and
                     // fresh data.
                     pst2.setInt(1, i);
                     pst2.setString(2, makeRandomString(len));
                     tryCount = 0;
                     success = false;

                     // Unlike the plain branch, this child loop also tests the retry limit, though
                     // the catch returns first once the limit is passed.
                     while ((success != true) && (tryCount <= retryCount))
                     {
                        try
                        {
                           pst2.executeUpdate();
                           success = true;
                           childInsertCount++;
                           totalInsertCount++;
                           sleep(pauseTime);

                           if ((quietOps > 0) &&
                               (totalInsertCount % quietOps == 0))
                              runQuiet(quietTime, dbname);

                           if (commitFlag &&
                               (commitFreq > 0) &&
                               (totalInsertCount % commitFreq == 0))
                           {
                              if (comPause > 0)
                              {
                                 phase = "pausing before commit";
                                 logMessage("Pausing for " + comPause + " msec before committing");
                                 try { Thread.sleep(comPause); }
                                 catch (InterruptedException ie) {}
                              }

                              phase = "executing commit point";
                              con.commit();
                           }

                           if ((totalInsertCount % 100) == 0)
                           {
                              System.out.println("Thread " + threadID +
                                                 " Performed " + parentInsertCount +
                                                 "/" + childInsertCount +
                                                 " inserts of " + (endNum -
                                                  startNum + 1) + "/" +
                                                  ((endNum - startNum + 1) *
                                                     subRecordCount) +
                                                     " from parent/child table");
                              logMessage("Performed " + parentInsertCount +
                                         "/" + childInsertCount +
                                         " inserts of " + (endNum -
                                         startNum + 1) + "/" +
                                         ((endNum - startNum + 1) *
                                            subRecordCount) +
                                            " from parent/child table");
                           }
                           
                        }
                        catch (SQLException e)
                        {
                           if (success) throw e;
                           tryCount++;

                           if (threadDebugFlag || tryCount > retryCount)
                           {
                              logMessage("SQLState:   " + e.getSQLState());
                              logMessage("Message:    " + e.getMessage());
                              logMessage("Error code: " + e.getErrorCode());
                              System.out.println("Thread " + threadID +
                                                 " SQLState:   " + e.getSQLState());
                              System.out.println("Thread " + threadID +
                                                 " Message:    " + e.getMessage());
                              System.out.println("Thread " + threadID +
                                                 " Error code: " + e.getErrorCode());

                              if (tryCount > retryCount)
                              {
                                 phase = "rolling back";
                                 con.rollback();
                                 phase = "closing connection";
                                 con.close();

                                 endTimeMillis = System.currentTimeMillis();
                                 deltaTime = (endTimeMillis - startTimeMillis) / 1000;
                                 if (deltaTime != 0)
                                    opsPerSec = totalInsertCount / deltaTime;
                                 else
                                    opsPerSec = (float)0.0;

                                 System.out.println("Thread " + threadID +
                                                    " Attempted to perform " +
                                                    ((endNum-startNum+1)*2) +
                                                    " inserts, actually performed " +
                                             totalInsertCount + " (ops/sec = " +
                                             opsPerSec + ")");

                                 logMessage("Attempted to perform " +
                                             ((endNum-startNum+1)*2) +
                                             " inserts, actually performed " +
                                             totalInsertCount + " (ops/sec = " +
                                             opsPerSec + ")");

                                 if (logtime)
                                 {
                                    System.out.println("Thread " + threadID +
                                                       " Elapsed time: " +
                                                       (endTimeMillis-startTimeMillis));
                                    logMessage("Elapsed time: " + 
                                               (endTimeMillis-startTimeMillis));
                                 }

                                 syncPoint.leave();
                                 if (syncLoginFlag)
                                 {
                                    loginSyncPoint.leave();
                                 }

                                 return;
                              }
                           }
                        }
                     } // while
                  }
               }

               i++;
            } // for
         }

         // Callable branch: parent and child rows both go through the insertdata procedure, which
         // receives the target table name as its first argument, then the key and the data.
         if (sttype.equalsIgnoreCase("call"))
         {
            phase = "preparing callable statements";
            CallableStatement cst = con.prepareCall("{call insertdata(?, ?, ?)}");
            // A second CallableStatement with the same call text keeps the child parameters apart
            // from the parent's.
            CallableStatement cst2 = con.prepareCall("{call insertdata(?, ?, ?)}");

            for (int i = startNum; i <= endNum; )
            {
               syncPoint.rendezvous();
               // Table name, key and data are bound per parent row before the retries, so every
               // attempt repeats the same call.
               cst.setString(1, table);
               cst.setInt(2, i);
               cst.setString(3, makeRandomString(len));
               tryCount = 0;
               success = false;

               while (success != true && tryCount <= retryCount)
               {
                  try
                  {
                     cst.executeUpdate();
                     success = true;
                     parentInsertCount++;
                     totalInsertCount++;
                     sleep(pauseTime);

                     if ((quietOps > 0) &&
                         (totalInsertCount % quietOps == 0))
                        runQuiet(quietTime, dbname);

                     if (commitFlag &&
                         (commitFreq > 0) &&
                         (totalInsertCount % commitFreq == 0))
                     {
                        if (comPause > 0)
                        {
                           phase = "pausing before commit";
                           logMessage("Pausing for " + comPause + " msec before committing");
                           try { Thread.sleep(comPause); }
                           catch (InterruptedException ie) {}
                        }

                        phase = "executing commit point";
                        con.commit();
                     }

                     if ((totalInsertCount % 100) == 0)
                     {
                        System.out.println("Thread " + threadID +
                                           " Performed " + parentInsertCount +
                                           "/" + childInsertCount +
                                           " inserts of " + (endNum -
                                            startNum + 1) + "/" +
                                            ((endNum - startNum + 1) *
                                              subRecordCount) +
                                            " from parent/child table");
                        logMessage("Performed " + parentInsertCount +
                                   "/" + childInsertCount +
                                   " inserts of " + (endNum -
                                    startNum + 1) + "/" +
                                    ((endNum - startNum + 1) *
                                      subRecordCount) +
                                       " from parent/child table");
                     }
                     
                  }
                  catch (SQLException e)
                  {
                     if (success) throw e;
                     tryCount++;

                     if (threadDebugFlag || tryCount > retryCount)
                     {
                        logMessage("SQLState:   " + e.getSQLState());
                        logMessage("Message:    " + e.getMessage());
                        logMessage("Error code: " + e.getErrorCode());
                        System.out.println("Thread " + threadID +
                                           " SQLState:   " + e.getSQLState());
                        System.out.println("Thread " + threadID +
                                           " Message:    " + e.getMessage());
                        System.out.println("Thread " + threadID +
                                           " Error code: " + e.getErrorCode());

                        if (tryCount > retryCount)
                        {
                           phase = "rolling back";
                           con.rollback();
                           phase = "closing connection";
                           con.close();

                           endTimeMillis = System.currentTimeMillis();
                           deltaTime = (endTimeMillis - startTimeMillis) / 1000;
                           if (deltaTime != 0)
                              opsPerSec = totalInsertCount / deltaTime;
                           else
                              opsPerSec = (float)0.0;

                           System.out.println("Thread " + threadID +
                                              " Attempted to perform " +
                                              ((endNum-startNum+1)*2) +
                                              " inserts, actually performed " +
                                       totalInsertCount + " (ops/sec = " +
                                       opsPerSec + ")");

                           logMessage("Attempted to perform " +
                                       ((endNum-startNum+1)*2) +
                                       " inserts, actually performed " +
                                       totalInsertCount + " (ops/sec = " +
                                       opsPerSec + ")");

                           if (logtime)
                           {
                              System.out.println("Thread " + threadID +
                                                 " Elapsed time: " +
                                                 (endTimeMillis-startTimeMillis));
                              logMessage("Elapsed time: " + 
                                         (endTimeMillis-startTimeMillis));
                           }

                           syncPoint.leave();
                           if (syncLoginFlag)
                           {
                              loginSyncPoint.leave();
                           }
                           return;
                        }
                     }
                  }
               } // while

               if (success)
               {
                  for (int j = 1; j <= subRecordCount; j++)
                  {
                     // The child call passes subtable as the table name together with the parent's
                     // key i.
                     cst2.setString(1, subtable);
                     cst2.setInt(2, i);
                     cst2.setString(3, makeRandomString(len));
                     tryCount = 0;
                     success = false;

                     while ((success != true) && (tryCount <= retryCount))
                     {
                        try
                        {
                           cst2.executeUpdate();
                           success = true;
                           childInsertCount++;
                           totalInsertCount++;
                           sleep(pauseTime);

                           if ((quietOps > 0) &&
                               (totalInsertCount % quietOps == 0))
                              runQuiet(quietTime, dbname);

                           if (commitFlag &&
                               (commitFreq > 0) &&
                               (totalInsertCount % commitFreq == 0))
                           {
                              if (comPause > 0)
                              {
                                 phase = "pausing before commit";
                                 logMessage("Pausing for " + comPause + " msec before committing");
                                 try { Thread.sleep(comPause); }
                                 catch (InterruptedException ie) {}
                              }

                              phase = "executing commit point";
                              con.commit();
                           }

                           if ((totalInsertCount % 100) == 0)
                           {
                              System.out.println("Thread " + threadID +
                                                 " Performed " + parentInsertCount +
                                                 "/" + childInsertCount +
                                                 " inserts of " + (endNum -
                                                  startNum + 1) + "/" +
                                                  ((endNum - startNum + 1) *
                                                    subRecordCount) +
                                                   " from parent/child table");
                              logMessage("Performed " + parentInsertCount +
                                         "/" + childInsertCount +
                                         " inserts of " + (endNum -
                                         startNum + 1) + "/" +
                                         ((endNum - startNum + 1) *
                                           subRecordCount) +
                                          " from parent/child table");
                           }
                           
                        }
                        catch (SQLException e)
                        {
                           if (success) throw e;
                           tryCount++;

                           if (threadDebugFlag || tryCount > retryCount)
                           {
                              logMessage("SQLState:   " + e.getSQLState());
                              logMessage("Message:    " + e.getMessage());
                              logMessage("Error code: " + e.getErrorCode());
                              System.out.println("Thread " + threadID +
                                                 " SQLState:   " + e.getSQLState());
                              System.out.println("Thread " + threadID +
                                                 " Message:    " + e.getMessage());
                              System.out.println("Thread " + threadID +
                                                 " Error code: " + e.getErrorCode());

                              if (tryCount > retryCount)
                              {
                                 phase = "rolling back";
                                 con.rollback();
                                 phase = "closing connection";
                                 con.close();

                                 endTimeMillis = System.currentTimeMillis();
                                 deltaTime = (endTimeMillis - startTimeMillis) / 1000;
                                 if (deltaTime != 0)
                                    opsPerSec = totalInsertCount / deltaTime;
                                 else
                                    opsPerSec = (float)0.0;

                                 System.out.println("Thread " + threadID +
                                                    " Attempted to perform " +
                                                    ((endNum-startNum+1)*2) +
                                                    " inserts, actually performed " +
                                             totalInsertCount + " (ops/sec = " +
                                             opsPerSec + ")");

                                 logMessage("Attempted to perform " +
                                             ((endNum-startNum+1)*2) +
                                             " inserts, actually performed " +
                                             totalInsertCount + " (ops/sec = " +
                                             opsPerSec + ")");

                                 if (logtime)
                                 {
                                    System.out.println("Thread " + threadID +
                                                       " Elapsed time: " +
                                                       (endTimeMillis-startTimeMillis));
                                    logMessage("Elapsed time: " + 
                                               (endTimeMillis-startTimeMillis));
                                 }

                                 syncPoint.leave();
                                 if (syncLoginFlag)
                                 {
                                    loginSyncPoint.leave();
                                 }
                                 return;
                              }
                           }
                        }
                     } // while
                  }
               }

               i++;
            } // for
         }

         // Final step after all rows: without commit nothing was committed along the way, so the
         // whole run is rolled back; with commit, a final commit covers inserts since the last
         // periodic commit.
         if (commitFlag == false)
         {
            phase = "rolling back";
            con.rollback();
         }
         else
         {
            // The final commit gets the same compause delay as the periodic ones.
            if (comPause > 0)
            {
               phase = "pausing before commit";
               logMessage("Pausing for " + comPause + " msec before committing");
               try { Thread.sleep(comPause); }
               catch (InterruptedException ie) {}
            }

            phase = "committing";
            // With commitfreq 10 and 300 inserts this commit has nothing new to write, because
            // insert 300 already triggered a periodic commit.
            con.commit();
         }
         phase = "closing connection";
         // The connection is closed on both outcomes before the statistics are computed, so the
         // reported time includes the commit or rollback and the close.
         con.close();

         endTimeMillis = System.currentTimeMillis();
         // Same whole-second rate as on the failure paths: 1,000 inserts in 7,400 ms gives 7
         // seconds and 142.0 ops/sec.
         deltaTime = (endTimeMillis - startTimeMillis) / 1000;
         if (deltaTime != 0)
            opsPerSec = totalInsertCount / deltaTime;
         else
            opsPerSec = (float)0.0;

         // The attempted count is every key times one parent plus its children: start 1, end 50
         // and five children give 50 times 6, that is 300.
         System.out.println("Thread " + threadID +
                            " Attempted to perform " + ((endNum-startNum+1)*(subRecordCount+1)) +
                            " inserts, actually performed " +
                            totalInsertCount + " (ops/sec = " +
                            opsPerSec + ")");

         logMessage("Attempted to perform " + ((endNum-startNum+1)*(subRecordCount+1)) +
                     " inserts, actually performed " +
                     totalInsertCount + " (ops/sec = " +
                     opsPerSec + ")");

         // Elapsed time is printed in raw milliseconds when logtime is present.
         if (logtime)
         {
            System.out.println("Thread " + threadID +
                               " Elapsed time: " +
                                (endTimeMillis-startTimeMillis));
            logMessage("Elapsed time: " + 
                       (endTimeMillis-startTimeMillis));
         }
      }
      catch (SQLException ex)
      {
         // SQLExceptions not absorbed by a retry loop end up here, such as a failed connect,
         // prepare or commit, and phase tells which step it was. The connection, if one was made,
         // is closed without an explicit rollback.
         System.out.println("Thread " + threadID + " failed while " +
                            phase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + phase);
         logMessage("SQLState:   " + ex.getSQLState());
         logMessage("Message:    " + ex.getMessage());
         logMessage("Error code: " + ex.getErrorCode());

         // con stays null when the connect itself failed, so there is nothing to close then; a
         // failure while closing is ignored.
         if (con != null)
         {
            try
            {
               con.close();
            }
            catch (SQLException se) {}
         }
         syncPoint.leave();
         if (syncLoginFlag)
         {
            loginSyncPoint.leave();
         }
         return;
      }
      catch (java.lang.ClassNotFoundException fex)
      {
         // Thrown only by Class.forName on the direct-connection path when the driver class cannot
         // be loaded.
         System.out.println("Unable to instantiate JDBC driver");
         logMessage("Unable to instantiate JDBC driver");
         syncPoint.leave();
         if (syncLoginFlag)
         {
            loginSyncPoint.leave();
         }
         return;
      }
      catch (Exception e)
      {
         // Anything else, such as a failed cast of the JNDI lookup result, is printed with its
         // stack trace and ends the thread after leaving its points.
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
         e.printStackTrace();
         syncPoint.leave();
         if (syncLoginFlag)
         {
            loginSyncPoint.leave();
         }
         return;
      }

      // Normal completion also leaves both shared points, just as the early returns do.
      syncPoint.leave();
      if (syncLoginFlag)
      {
         loginSyncPoint.leave();
      }
      return;
   }
}
