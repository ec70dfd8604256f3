/*
 * Runs one client thread of a delete workload. For each (usernum, recordseq) pair read from a
 * driver file, it locks the matching row in a shadow table and in up to four optional companion
 * tables. It compares each companion row field by field with the shadow row, deletes every row
 * through its updatable result set, and records per-table delete timings. With JTA on, every
 * lookup and delete is mirrored on a second database, and both branches go through XA start, end,
 * prepare and commit or rollback. Row update failures reported by the driver are retried after a
 * short pause, and min, max and average timings are logged at the end.
 */
package jdbc.crypt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;
import jdbc.jta.XidImpl;

/**
 * This multi-threaded application drives multiple clients against a database.
 * Each client spawns a thread that iterates through a driver file.
 * For each (user,recordseq tuple) in the file, the thread performs
 * a delete from a shadow table and the configured encrypted tables.
 */
public class DeleteTabThread extends ThreadParent
{
   /* For iterating over all field names... */
   public static final String METAQUERY1
      = "select \"_Field\".\"_Field-Name\" from pub.\"_Field\" where "
      + "\"_Field\".\"_File-recid\" in "
      + "    (select rowid from pub.\"_File\" where \"_File\".\"_File-Name\"=\'";
   /**
    * Appended after the bare table name (the catalog's file name holds no schema) to close the
    * quoted literal and the subquery.
    * Ordering by _Field-Rpos gives column positions that match getObject indexes.
    */
   public static final String METAQUERY2
      = "\') order by \"_Field-Rpos\"";
   /**
    * Counts records finished by all threads of this class together, not per thread. It is read and
    * incremented only inside blocks synchronized on gcSync. Every tenth increment triggers
    * System.gc, so with four threads the collector runs about once per ten records overall rather
    * than once per ten records in each thread.
    */
   public static int gcCounter = 0;
   /**
    * Lock object that serializes updates to gcCounter across threads. The constructor creates a
    * distinct Integer instance, so the monitor is this object alone and is not shared with other
    * Integer values of 0.
    */
   public static final Integer gcSync = new Integer(0);
   /* Driver error messages on which a delete is retried */
   public static final String ROWUPDATEFAILMSG
      = "[DataDirect][OpenEdge JDBC Driver]Row update failed.";
   /**
    * Both retry messages are matched with String.equals against SQLException.getMessage in the
    * companion retry handlers. Any difference in the driver's wording, letter case or trailing
    * period makes the handler rethrow instead of retrying.
    */
   public static final String RSNOTUPDATEABLEMSG
      = "[DataDirect][OpenEdge JDBC Driver]ResultSet is not updateable.";
   /* Retry count before an operation is considered a failure */
   public static final int RETRYLIMIT = 50;
   /* PAUSE in millisec between failed attempts */
   public static final int OPFAILEDPAUSE = 10;

   /* Constants used for driver construction */
   static final String URLBASE = "jdbc:datadirect:openedge://";
   /**
    * Loaded by Class.forName only on the non-JTA path, because under JTA the connections come from
    * the helper's bound data sources. If the class is missing, run ends in the
    * ClassNotFoundException handler, which prints one line.
    */
   static final String DRIVER = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
   /**
    * Number of fractional digits that trimDigits keeps when timings are logged.
    */
   public static final int PRECISION = 3;


   /**
    * Cuts the fractional part of value to at most PRECISION digits by slicing its string form, so
    * it truncates and never rounds. Example: 12.34567 prints as "12.34567" with the point at index
    * 2, and 8 - 2 = 6 exceeds 4, so the substring up to index 6 gives 12.345. A value with no
    * point, or with PRECISION or fewer fractional digits, is returned as the same object.
    */
   public BigDecimal trimDigits(BigDecimal value)
   {
      String decString = value.toString();
      if (decString.indexOf(".") >= 0)
      {
         // length minus indexOf(".") counts the point plus every fractional digit, so the test is
         // true exactly when more than PRECISION digits follow the point. For example, 1.5 gives
         // 2, which does not exceed 4, and the value is returned unchanged.
         if ((decString.length()-decString.indexOf(".")) > (PRECISION+1))
            return new BigDecimal(decString.substring(0, decString.indexOf(".")+PRECISION+1));
         else
            return value;
      }
      else
         return value;
   }



   /**
    * Reads its options from argList, connects, and prepares one locking select and one rowid
    * select per configured table, plus copies for the second database under JTA. It then loops
    * numQueries times over driver-file pairs. Each pass locks the shadow row and any companion
    * rows, compares fields, deletes the rows in the order shadow, enc, encaud, pre, post, and then
    * commits or rolls back as oneXact and shouldCommit dictate. Afterwards it closes statements
    * and connections and logs timing statistics. If a required option is missing, it prints
    * diagnostics and returns without connecting.
    */
   public void run()
   {
      /******************
       * Local variable *
       ******************/

      /* Command line arguments */
      /* Arguments needed for both JTA and non-JTA */
      String username         = null;
      String password         = null;
      String dbname           = null;
      String dbname2          = null;
      String dbtype           = "progress";
      String hostname         = null;
      String service          = null;
      String service2         = null;
      // Path of the file of (usernum, recordseq) pairs. It is handed to userReq, which yields one
      // pair per loop pass.
      String driverFileName   = null;
      // Schema prefix for the data tables in every prepared select, defaulting to pub. The two
      // catalog queries run before the loop always name pub, whatever this value is.
      String schemaName       = null;
      /* Table information */
      String shadowTableName  = null;
      // Each of the four optional companion names enables its own prepare, lookup, compare, delete
      // and statistics steps only when it is non-null. A null name leaves all of that table's
      // steps out.
      String encTableName     = null;
      String encaudTableName  = null;
      String preTableName     = null;
      String postTableName    = null;
      String numQueriesText   = null;
      // Raw shouldcommit option. Only the text false, in any letter case, turns the commits into
      // rollbacks.
      String finalAnswer      = null;
      /* Arguments needed only for JTA */
      String oneXactText      = null;
      String useJtaText       = null;
      String spyLogFile       = null;
      String spyOnText        = null;
      String debugLevelText   = null;
      // Built whether or not JTA is on, but used for connecting only on the plain DriverManager
      // path. Under JTA the connections come from the helper's data sources.
      String URL              = null;
      /* JTA objects */
      JTAHelper helper        = new JTAHelper();
      // Branch ids for the two databases, obtained once after connecting. The same pair is started
      // again for every transaction, after the previous one has been ended and then committed or
      // rolled back.
      XidImpl xid             = null;
      XidImpl xid2            = null;
      LogWriter lw            = null;
      XAConnection xaCon      = null;
      XAConnection xaCon2     = null;
      XAResource xaRes        = null;
      XAResource xaRes2       = null;
      // con is the working connection on both paths. con2 exists only under JTA, and every select
      // and delete made on con is repeated on it.
      Connection con          = null;
      Connection con2         = null;
      // Used only for the two catalog queries before the record loop, and closed right after them.
      Statement st            = null;
      /* Prepared Statements */
      PreparedStatement shadowPst  = null;
      // Second-database copies of the locking selects. They are prepared only under JTA, so they
      // stay null otherwise, and every use of them is guarded by useJta.
      PreparedStatement shadowPst2 = null;
      PreparedStatement encPst     = null;
      PreparedStatement encPst2    = null;
      PreparedStatement encaudPst  = null;
      PreparedStatement encaudPst2 = null;
      PreparedStatement prePst     = null;
      PreparedStatement prePst2    = null;
      PreparedStatement postPst    = null;
      PreparedStatement postPst2   = null;
      // Read-only selects with the nolock hint, one per table and database. Their first column is
      // read as the recid logged after each record.
      PreparedStatement shadowRowidPst  = null;
      PreparedStatement shadowRowidPst2 = null;
      PreparedStatement encRowidPst     = null;
      PreparedStatement encRowidPst2    = null;
      PreparedStatement encaudRowidPst  = null;
      PreparedStatement encaudRowidPst2 = null;
      PreparedStatement preRowidPst     = null;
      PreparedStatement preRowidPst2    = null;
      PreparedStatement postRowidPst    = null;
      PreparedStatement postRowidPst2   = null;
      /* Result sets */
      ResultSet shadowRs   = null;
      // Locked, updatable result sets, one per table and database, opened for each record. Each
      // stays positioned on its row from the lookup until deleteRow, and is then closed.
      ResultSet shadowRs2  = null;
      ResultSet encRs      = null;
      ResultSet encRs2     = null;
      ResultSet encaudRs   = null;
      ResultSet encaudRs2  = null;
      ResultSet preRs      = null;
      ResultSet preRs2     = null;
      ResultSet postRs     = null;
      ResultSet postRs2    = null;
      // General result set reused for the catalog queries and for every rowid lookup. Each use
      // closes it before the next one.
      ResultSet rs         = null;
      // Runtime handle used only for the final memory-used log line.
      Runtime rt;
      rt = Runtime.getRuntime();


      // Reads the driver file. setInputFile must succeed before getUsernumRecordseqPair is called,
      // and each call advances to the pair that getUsernum and getRecordseq then return.
      UsernumRecordseq userReq = new UsernumRecordseq();


      /* Counters, status, etc. */
      int numQueries   = 0;
      int rc           = 0;
      int ret1         = 0;
      int ret2         = 0;
      int userNumber   = 0;
      int recordSeqNumber = 0;
      // Counts records attempted, whether or not any row was found. It is the divisor of every
      // average, so averages spread over records that deleted nothing too. For example, 4 timed
      // enc deletes totalling 20 msec over 10 records average to 20/10 = 2.
      int queriesExecuted = 0;
      // Number of catalog rows for the shadow table's fields. Each compare loop reads columns 1 to
      // this count from both result sets, by position.
      int fieldCount      = 0;
      int retryCount      = 0;
      // Defaults to 1 when no option is given. Only 0 to 5 is accepted. The value is passed to the
      // LogWriter and is used only under JTA.
      int debugLevel      = 0;

      // Recids of the last rows located in each table and database. They keep the previous
      // record's value when a table's row is not found, so the per-record log may repeat an
      // earlier recid.
      long shadowRecid    = 0;
      long shadowRecid2   = 0;
      long encRecid       = 0;
      long encRecid2      = 0;
      long encaudRecid    = 0;
      long encaudRecid2   = 0;
      long preRecid       = 0;
      long preRecid2      = 0;
      long postRecid      = 0;
      long postRecid2     = 0;

      /* Fetched column values */
      Object shadowFieldValue  = null;
      Object shadowFieldValue2 = null;
      Object encFieldValue     = null;
      Object encFieldValue2    = null;
      Object encaudFieldValue  = null;
      Object encaudFieldValue2 = null;
      Object preFieldValue     = null;
      Object preFieldValue2    = null;
      Object postFieldValue    = null;
      Object postFieldValue2   = null;

      /* Timers */
      long shadowQueryStartTime  = 0L;
      long shadowQueryEndTime    = 0L;
      // Min and max start at opposite extremes, so the first timed delete replaces both. If no
      // delete is ever timed, the min logs as 2147483647 and the max as -2147483648.
      long shadowMinTime         = Integer.MAX_VALUE;
      long shadowMaxTime         = Integer.MIN_VALUE;
      long shadowDeltaTime       = 0L;
      // Sum of the shadow delete times. It is divided by queriesExecuted for the average logged at
      // the end.
      long shadowTotalTime       = 0L;

      long encQueryStartTime     = 0L;
      long encaudQueryEndTime    = 0L;
      long preQueryStartTime     = 0L;
      long postQueryStartTime    = 0L;
      long encQueryEndTime       = 0L;
      long encaudQueryStartTime  = 0L;
      long preQueryEndTime       = 0L;
      long postQueryEndTime      = 0L;
      // Same extreme-value seeding as the shadow min and max, kept separately for each companion
      // table.
      long encMinTime            = Integer.MAX_VALUE;
      long encaudMinTime         = Integer.MAX_VALUE;
      long preMinTime            = Integer.MAX_VALUE;
      long postMinTime           = Integer.MAX_VALUE;
      long encMaxTime            = Integer.MIN_VALUE;
      long encaudMaxTime         = Integer.MIN_VALUE;
      long preMaxTime            = Integer.MIN_VALUE;
      long postMaxTime           = Integer.MIN_VALUE;
      long encTotalTime          = 0L;
      long encaudTotalTime       = 0L;
      long preTotalTime          = 0L;
      long postTotalTime         = 0L;
      // Taken before connecting and read after the connections close. It gives the client's total
      // elapsed time.
      long totalStartTime        = 0L;
      long totalEndTime          = 0L;
      long totalDeltaTime        = 0L;
      // Scratch value for one delete's duration, reused by each table's timing block in turn.
      long deltaTime             = 0L;
      double averageTime         = 0.0d;
      BigDecimal myTime          = null;

      /* Flags and booleans */
      boolean jtaRecordFound         = false;
      // A table's flag is set true only once its row was locked and compared. The table's delete
      // block runs only when the flag is true and the table is named.
      boolean encRecordFound         = false;
      boolean encRecordFound2        = false;
      boolean encaudRecordFound      = false;
      boolean encaudRecordFound2     = false;
      boolean preRecordFound         = false;
      boolean preRecordFound2        = false;
      boolean postRecordFound        = false;
      boolean postRecordFound2       = false;
      // Reset to true before each record's comparison and ANDed with every field result, so one
      // mismatching field leaves the flag false. The flags only decide whether a mismatch line is
      // logged. They never stop a delete.
      boolean encAndShadowAreEqual   = false;
      boolean enc2AndShadow2AreEqual = false;
      boolean encaudAndShadowAreEqual   = false;
      boolean encaud2AndShadow2AreEqual = false;
      boolean preAndShadowAreEqual   = false;
      boolean pre2AndShadow2AreEqual = false;
      boolean postAndShadowAreEqual   = false;
      boolean post2AndShadow2AreEqual = false;

      boolean spyOn        = false;
      boolean oneXact      = false;
      // Defaults to true. It decides at every transaction boundary whether deletes are committed
      // or rolled back.
      boolean shouldCommit = true;
      boolean useJta       = false;
      // Shared by the five delete loops of one record. Each loop clears it before starting and
      // sets it when its deletes succeed.
      boolean deleteSucceeded = false;


      /****************************
       * Process input parameters *
       ****************************/
      /* Non-JTA options */
      username = (String)argList.get("$username");
      password = (String)argList.get("$password");
      dbname   = (String)argList.get("$dbname");

      /* Second database needed for JTA */
      dbname2 = (String)argList.get("dbname2");
      hostname = (String)argList.get("$host");
      service  = (String)argList.get("$service");
      /* Second service needed for JTA */
      service2 = (String)argList.get("service2");
      driverFileName   = (String)argList.get("driverfile");
      schemaName       = (String)argList.get("schema");
      /* Table info */
      shadowTableName  = (String)argList.get("shadowtable");
      encTableName     = (String)argList.get("enctable");
      encaudTableName  = (String)argList.get("encaudtable");
      preTableName     = (String)argList.get("pretable");
      postTableName    = (String)argList.get("posttable");
      numQueriesText   = (String)argList.get("numqueries");
      finalAnswer      = (String)argList.get("shouldcommit");

      /* For JTA */
      oneXactText      = (String)argList.get("onexact");
      useJtaText       = (String)argList.get("usejta");
      spyOnText        = (String)argList.get("spyon");
      spyLogFile       = (String)argList.get("spylog");
      debugLevelText   = (String)argList.get("debuglevel");

      /* For Spy setting */
      if (spyOnText != null)
      {
         // Only yes, no, true and false, in any case, are accepted. Any other text, such as on, is
         // reported and then treated as true.
         if ( !spyOnText.equalsIgnoreCase("yes")   && 
              !spyOnText.equalsIgnoreCase("no")    &&
              !spyOnText.equalsIgnoreCase("true")  &&
              !spyOnText.equalsIgnoreCase("false") )
         {
            System.out.println("Invalid spy setting "+spyOnText);
            System.out.println("Assuming true");
            spyOnText = "true";
         }
         // A missing spyon option leaves spy logging off.
         spyOn = (spyOnText.equalsIgnoreCase("yes") || spyOnText.equalsIgnoreCase("true"));
      }
      else
         spyOn = false;   /* By default */

      /* For JTA or not */
      if (useJtaText != null)
      {
         // Accepts the same four words as the spy option. An unrecognized value such as 1 turns
         // JTA on, and a missing option leaves it off.
         if ( !useJtaText.equalsIgnoreCase("yes")   && 
              !useJtaText.equalsIgnoreCase("no")    &&
              !useJtaText.equalsIgnoreCase("true")  &&
              !useJtaText.equalsIgnoreCase("false") )
         {
            System.out.println("Invalid spy setting "+useJtaText);
            System.out.println("Assuming true");
            useJtaText = "true";
         }
         useJta = (useJtaText.equalsIgnoreCase("yes") || useJtaText.equalsIgnoreCase("true"));
      }
      else
         useJta = false;   /* By default */

      /*************************
       * Set LogWriter options *
       *************************/
      if (debugLevelText != null)
      {
         try
         {
            // This parse sits outside the main try. A non-numeric or out-of-range level therefore
            // throws IllegalArgumentException out of run before any connection exists.
            debugLevel = Integer.parseInt(debugLevelText);
            if (debugLevel < 0 || debugLevel > 5)
               throw new IllegalArgumentException("JTAINVDBGLVL - "+"Debug level must be between 0 and 5");
         }
         catch (NumberFormatException nfe)
         {
            throw new IllegalArgumentException("JTAINVDBGLVL - "+"Debug level must be numeric");
         }
      }
      else  /* DebugText is not defined */
         debugLevel = 1;   /* Default debug level */


      // The default applies only to the data-table selects. The catalog queries name pub directly.
      if (schemaName == null)
         schemaName = "pub"; /* Default schema name */

      // Any value other than false, such as no or 0, keeps commits on.
      if (finalAnswer == null)   /* If not present default is true */
         shouldCommit = true;
      else                       /* Force a rollback if not true */
         shouldCommit = !(finalAnswer.equalsIgnoreCase("false"));

      // Only true enables a single transaction. Unlike the spy and JTA options, yes leaves it off.
      if (oneXactText == null)   /* If not present default is false */
         oneXact = false;
      else
         oneXact = oneXactText.equalsIgnoreCase("true");

      if (numQueriesText != null)
      {
         try
         {
            // A zero, negative or non-numeric count returns at once. An absent count leaves
            // numQueries at 0, which fails the validity test below and prints Invalid number of
            // queries: 0.
            numQueries = Integer.parseInt(numQueriesText);
            if (numQueries <= 0)
            {
               System.out.println("Illegal number of queries: "+numQueriesText);
               logMessage("Illegal number of queries: "+numQueriesText);
               return;
            }
         }
         catch (NumberFormatException nfe)
         {
            System.out.println("Illegal number of queries: "+numQueriesText);
            logMessage("Illegal number of queries: "+numQueriesText);
            return;
         }
      }

      /*********************
       * Connection string *
       *********************/
      if (service!=null && dbname!=null && driverFileName!=null && numQueries>0 && shadowTableName!=null)
      {
         // Reaching here means the five required options are present. JTA needs two more, and if
         // either is missing, each absent one is reported before returning.
         if (useJta)
         {
            if (service2==null || dbname2==null)
            {
               if (service2 == null)
               {
                  System.out.println("No JTA service (service2) specified");
                  logMessage("No JTA service (service2) specified");
               }

               if (dbname2 == null)
               {
                  System.out.println("No JTA database (database2) name specified");
                  logMessage("No JTA database (database2) name specified");
               }

               return;
            }
         }

         /*********************
          * Bind data sources *
          *********************/

         if (useJta)
         {
            /* Create LogWriter and start logging */
            lw = new LogWriter(debugLevel);
            // The LogWriter gets the parsed debugLevel and is shared with the helper, so the
            // binding steps and later helper calls log through it.
            helper.setLogWriter(lw);
            try
            {
               lw.logMessage("Binding datasource and pooled connection");
               // Each database gets a plain data source and a pooled-connection data source, keyed
               // by its name. Both must be bound before getXAConnection below. The two databases
               // share hostname, username and password and differ only in name and service.
               helper.bindDataSource(dbtype, dbname, hostname, service, username, password);
               helper.bindPooledConnectionDataSource(dbname);
               helper.bindDataSource(dbtype, dbname2, hostname, service2, username, password);
               helper.bindPooledConnectionDataSource(dbname2);
               lw.logMessage("Bound datasources and pooled connections");
            }
            catch (NamingException ne)
            {
               lw.logMessage("Naming exception binding DataSource");
               System.out.println("Naming exception binding DataSource");
               // System.exit ends the whole JVM, so every client thread stops, not only this one.
               System.exit(1);
            }
            catch (NumberFormatException nfe)
            {
               lw.logMessage("Invalid numeric value supplied to DataSource");
               System.out.println("Invalid numeric value supplied to DataSource");
               System.exit(1);
            }
            catch (IllegalArgumentException iae)
            {
               lw.logMessage("Illegal argument supplied to DataSource");
               System.out.println("Illegal argument supplied to DataSource");
               System.exit(1);
            }
         }


         try
         {
            // The driver file is opened before any connection is made. A missing or unreadable
            // file returns with nothing else to release.
            userReq.setInputFile(driverFileName);
         }
         catch (FileNotFoundException fnfe)
         {
            System.out.println("Driver file " + driverFileName + " not found");
            logMessage("Driver file " + driverFileName + " not found");
            return;
         }
         catch (IOException ioe)
         {
            System.out.println("IOException opening driver file "+driverFileName);
            System.out.println(ioe.getMessage());
            logMessage("IOException opening driver file "+driverFileName);
            logMessage(ioe.getMessage());
            return;
         }

         /* Build the URL.  If service is non-numeric, pass port -1
            and use it as the service name */
         try
         {
            // parseInt only classifies the service. With host dbhost, service 5000 and database
            // sales, the URL is URLBASE followed by dbhost:5000;databaseName=sales. With service
            // mysvc it is URLBASE followed by dbhost:-1;databaseName=sales;serviceName=mysvc.
            Integer.parseInt(service);
            URL = URLBASE+hostname+":"+service+";"+"databaseName="+dbname;
         }
         catch (NumberFormatException nfe)
         {
            /* Use ;serviceName=<service> URL format */
            URL = URLBASE+hostname+":-1;databaseName="+dbname+";"+"serviceName="+service;
         }

         // The clock starts before connecting. The logged elapsed time therefore includes
         // connection setup, statement preparation and the catalog queries, as well as the record
         // loop.
         totalStartTime = System.currentTimeMillis();

         /* Create a connection and prepared statements */
         try
         {
            if (useJta)   /* JTA */
            {
               if (spyOn)
               {
                  // Spy attributes are set on both data sources before the XA connections are
                  // taken from them. Both databases write to the same spyLogFile.
                  helper.setDataSourceSpyAttributes(dbtype, dbname,  spyLogFile, true, true);
                  helper.setDataSourceSpyAttributes(dbtype, dbname2, spyLogFile, true, true);
               }

               if (threadDebugFlag) logMessage("Connecting to "+dbname+", "+dbname2);
               xaCon  = helper.getXAConnection(dbname);
               xaRes  = xaCon.getXAResource();
               con    = xaCon.getConnection();
               // Autocommit is off, so each for update lock and each delete stays in the open
               // transaction until the XA end and commit or rollback. Read committed is set on
               // both connections alike.
               con.setAutoCommit(false);
               con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
               // Branch ids 1 and 2 are fetched once here, and the pair is reused for every
               // transaction this thread starts.
               xid    = helper.getXid(1, dbname);

               xaCon2  = helper.getXAConnection(dbname2);
               xaRes2  = xaCon2.getXAResource();
               con2    = xaCon2.getConnection();
               con2.setAutoCommit(false);
               con2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
               xid2    = helper.getXid(2, dbname);
            }
            else          /* Non-JTA */
            {
               /* Instantiate the driver */
               Class.forName(DRIVER);
               if (threadDebugFlag) logMessage("Driver instantiated");

               // On the plain path, spy logging is added as a URL attribute that writes to
               // spy.log. The spylog option is passed only to the JTA data sources.
               if (spyOn)
                  URL = URL + ";SpyAttributes=(log=(file)spy.log"+";logTName=yes;timestamp=yes)";

               if (threadDebugFlag) logMessage("Connecting to "+URL);
               // Connects with the built URL. Autocommit off means nothing is stored until an
               // explicit commit, either per record or once after the loop.
               con = DriverManager.getConnection(URL, username, password);
               con.setAutoCommit(false);
               con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }



            // Opened scrollable and updatable, though it runs only the two catalog selects.
            st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                     ResultSet.CONCUR_UPDATABLE);

            /* Count the fields of the shadow table; used when comparing rows */
            rs = st.executeQuery(METAQUERY1+shadowTableName+METAQUERY2);
            // fieldCount becomes the number of catalog rows whose file name equals the shadow
            // table name, matched exactly as written. If the name is not found, the count is 0,
            // the compare loops then check nothing, and every pair stays equal.
            fieldCount = 0;
            while (rs.next())
            {
               fieldCount++;
            }
            rs.close();

            /* Log the client user and process IDs if they are available */
            rs = st.executeQuery("select \"_MyConn-UserId\", \"_MyConn-Pid\" from pub.\"_MyConnection\"");
            // Only the first row is read. Its two integers are logged as client ids, and if the
            // row is absent, only a note is logged and the run goes on.
            if (rs.next())
            {
               logMessage("Client user ID: "+rs.getInt(1));
               logMessage("Client server ID: "+rs.getInt(2));
            }
            else
               logMessage("Process and client ID not available");
            rs.close();

            // The catalog statement is closed here. From now on, all work goes through the
            // prepared statements.
            st.close();

            /* Prepare the shadow statement.  We can do this once for    */
            /* the PreparedStatement, but the ResultSet must be obtained */
            /* inside the user/recordseq loop.                           */
            shadowPst = con.prepareStatement("select * from "+schemaName+"."+
                                             shadowTableName+" where usernum = ? and recordseq = ? for update",
                                             ResultSet.TYPE_SCROLL_INSENSITIVE,
                                             ResultSet.CONCUR_UPDATABLE);
            /* Separate select for the recid */
            shadowRowidPst=con.prepareStatement("select rowid, usernum, recordseq from "+schemaName+"."+shadowTableName+
                                                " where usernum = ? and recordseq = ? with (nolock)",
                                                ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                ResultSet.CONCUR_READ_ONLY);
            /* Prepared statements for second database if JTA specified */
            if (useJta)
            {
               // The second database gets identical locking and rowid selects, so each lookup
               // below can be checked on both sides before any delete.
               shadowPst2 = con2.prepareStatement("select * from "+schemaName+"."+
                                                  shadowTableName+" where usernum = ? and recordseq = ? for update",
                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                  ResultSet.CONCUR_UPDATABLE);
               shadowRowidPst2=con2.prepareStatement("select rowid, usernum, recordseq from "+
                                                     schemaName+"."+shadowTableName+
                                                     " where usernum = ? and recordseq = ? with (nolock)",
                                                     ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                     ResultSet.CONCUR_READ_ONLY);
            }

            // Each companion table gets the same two statements as the shadow table. The for
            // update select must be updatable because its result set later calls deleteRow. The
            // positional compare needs the table's columns to follow the shadow table's order for
            // at least fieldCount columns.
            if (encTableName != null)
            {
               encPst = con.prepareStatement("select * from "+schemaName+"."+
                                             encTableName+" where usernum = ? and recordseq = ? for update",
                                             ResultSet.TYPE_SCROLL_INSENSITIVE,
                                             ResultSet.CONCUR_UPDATABLE);
               encRowidPst = con.prepareStatement("select rowid, usernum, recordseq from "+schemaName+"."+encTableName+
                                                  " where usernum = ? and recordseq = ? with (nolock)",
                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                  ResultSet.CONCUR_READ_ONLY);
               if (useJta)
               {
                  encPst2 = con2.prepareStatement("select * from "+schemaName+"."+
                                                  encTableName+" where usernum = ? and recordseq = ? for update",
                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                  ResultSet.CONCUR_UPDATABLE);
                  encRowidPst2 = con2.prepareStatement("select rowid, usernum, recordseq from "+
                                                       schemaName+"."+encTableName+
                                                       " where usernum = ? and recordseq = ? with (nolock)",
                                                       ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                       ResultSet.CONCUR_READ_ONLY);
               }
            }

            // Prepared only when encaudtable was given. It has the same pair of statements on each
            // database as the other companion tables.
            if (encaudTableName != null)
            {
               encaudPst = con.prepareStatement("select * from "+schemaName+"."+
                                                encaudTableName+" where usernum = ? and recordseq = ? for update",
                                                ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                ResultSet.CONCUR_UPDATABLE);
               encaudRowidPst = con.prepareStatement("select rowid, usernum, recordseq from "+schemaName+"."+encaudTableName+
                                                     " where usernum = ? and recordseq = ? with (nolock)",
                                                     ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                     ResultSet.CONCUR_READ_ONLY);
               if (useJta)
               {
                  encaudPst2 = con2.prepareStatement("select * from "+schemaName+"."+
                                                     encaudTableName+" where usernum = ? and recordseq = ? for update",
                                                     ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                     ResultSet.CONCUR_UPDATABLE);
                  encaudRowidPst2 = con2.prepareStatement("select rowid, usernum, recordseq from "+
                                                          schemaName+"."+encaudTableName+
                                                          " where usernum = ? and recordseq = ? with (nolock)",
                                                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                          ResultSet.CONCUR_READ_ONLY);
               }
            }

            // Prepared only when pretable was given, on the same pattern as the other companion
            // tables.
            if (preTableName != null)
            {
               prePst = con.prepareStatement("select * from "+schemaName+"."+
                                             preTableName+" where usernum = ? and recordseq = ? for update",
                                             ResultSet.TYPE_SCROLL_INSENSITIVE,
                                             ResultSet.CONCUR_UPDATABLE);
               preRowidPst = con.prepareStatement("select rowid, usernum, recordseq from "+schemaName+"."+preTableName+
                                                  " where usernum = ? and recordseq = ? with (nolock)",
                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                  ResultSet.CONCUR_READ_ONLY);
               if (useJta)
               {
                  prePst2 = con2.prepareStatement("select * from "+schemaName+"."+
                                                  preTableName+" where usernum = ? and recordseq = ? for update",
                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                  ResultSet.CONCUR_UPDATABLE);
                  preRowidPst2 = con2.prepareStatement("select rowid, usernum, recordseq from "+
                                                       schemaName+"."+preTableName+
                                                       " where usernum = ? and recordseq = ? with (nolock)",
                                                       ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                       ResultSet.CONCUR_READ_ONLY);
               }
            }

            // Prepared only when posttable was given, on the same pattern as the other companion
            // tables.
            if (postTableName != null)
            {
               postPst = con.prepareStatement("select * from "+schemaName+"."+
                                              postTableName+" where usernum = ? and recordseq = ? for update",
                                              ResultSet.TYPE_SCROLL_INSENSITIVE,
                                              ResultSet.CONCUR_UPDATABLE);
               postRowidPst = con.prepareStatement("select rowid, usernum, recordseq from "+schemaName+"."+postTableName+
                                                   " where usernum = ? and recordseq = ? with (nolock)",
                                                   ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                   ResultSet.CONCUR_READ_ONLY);
               if (useJta)
               {
                  postPst2 = con2.prepareStatement("select * from "+schemaName+"."+
                                                   postTableName+" where usernum = ? and recordseq = ? for update",
                                                   ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                   ResultSet.CONCUR_UPDATABLE);
                  postRowidPst2 = con2.prepareStatement("select rowid, usernum, recordseq from "+
                                                        schemaName+"."+postTableName+
                                                        " where usernum = ? and recordseq = ? with (nolock)",
                                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                        ResultSet.CONCUR_READ_ONLY);
               }
            }

            /* For one transaction over all queries, start it now */
            /* if using JTA                                       */
            if (useJta && oneXact)
            {
               // In single-transaction mode, both branches start once here and stay open across
               // all records until the end, prepare and commit or rollback after the loop.
               xaRes.start(xid,  XAResource.TMNOFLAGS);
               xaRes2.start(xid2, XAResource.TMNOFLAGS);
            }

            queriesExecuted = 0;
            // The loop is bounded by numQueries alone. It ends early only on a read error from the
            // driver file or on an exception that leaves the try.
            while (queriesExecuted < numQueries)
            {
               try
               {
                  // Advances userReq to the next pair. On an IOException, everything prepared is
                  // closed and run returns, with no commit or rollback of the open work.
                  rc = userReq.getUsernumRecordseqPair();
               }
               catch (IOException ioe)
               {
                  System.out.println("IOException reading driver file "+driverFileName);
                  System.out.println(ioe.getMessage());
                  logMessage("IOException reading driver file "+driverFileName);
                  logMessage(ioe.getMessage());

                  // Statements are closed in the same shape as they were prepared: shadow always,
                  // companions only when named, and second-database copies only under JTA.
                  shadowPst.close();
                  shadowRowidPst.close();
                  if (useJta)
                  {
                     shadowPst2.close();
                     shadowRowidPst2.close();
                  }
                  if (encTableName != null)
                  {
                     encPst.close();
                     encRowidPst.close();
                     if (useJta)
                     {
                        encPst2.close();
                        encRowidPst2.close();
                     }
                  }
                  if (encaudTableName != null)
                  {
                     encaudPst.close();
                     encaudRowidPst.close();
                     if (useJta)
                     {
                        encaudPst2.close();
                        encaudRowidPst2.close();
                     }
                  }
                  if (preTableName != null)
                  {
                     prePst.close();
                     preRowidPst.close();
                     if (useJta)
                     {
                        prePst2.close();
                        preRowidPst2.close();
                     }
                  }
                  if (postTableName != null)
                  {
                     postPst.close();
                     postRowidPst.close();
                     if (useJta)
                     {
                        postPst2.close();
                        postRowidPst2.close();
                     }
                  }
                  con.close();
                  if (useJta)
                  {
                     con2.close();
                     xaCon.close();
                     xaCon2.close();
                     if (spyOn)
                     {
                        helper.spyOff(con);
                        helper.spyOff(con2);
                     }
                     // Unbinding releases the data-source names bound at startup for both
                     // databases.
                     helper.unbindSources(dbname);
                     helper.unbindSources(dbname2);
                  }
                  return;
               }

               /* One transaction per query: start it now */
               if (useJta && (!oneXact))
               {
                  // Per-record mode starts a fresh branch pair before any select, so this record's
                  // for update locks belong to it. The pair ends in the cleanup block after the
                  // record, found or not.
                  xaRes.start(xid,  XAResource.TMNOFLAGS);
                  xaRes2.start(xid2, XAResource.TMNOFLAGS);
               }

               // Incremented before the lookups, so a record whose rows are missing still counts
               // toward progress and the averages.
               queriesExecuted++;

               userNumber      = userReq.getUsernum();
               recordSeqNumber = userReq.getRecordseq();

               /* Find shadow rows */
               shadowPst.setInt(1, userNumber);
               shadowPst.setInt(2, recordSeqNumber);
               // Executed before the second-database check, but advanced only by the test below.
               // Because shadowRs.next() is the left operand of the &&, the local row is
               // positioned even when jtaRecordFound is false.
               shadowRs = shadowPst.executeQuery();

               // Starts true, so without JTA only the local shadow row decides whether the record
               // proceeds.
               jtaRecordFound = true;
               if (useJta)
               {
                  shadowPst2.setInt(1, userNumber);
                  shadowPst2.setInt(2, recordSeqNumber);
                  shadowRs2 = shadowPst2.executeQuery();
                  // Under JTA a missing second-database shadow row is logged and its result set
                  // closed. The record then gets no companion lookups and no deletes.
                  if (!(shadowRs2.next()))
                  {
                     logMessage("No record found in JTA DB table "+shadowTableName+" for (usernum, recordseq) = "+userNumber+" "+recordSeqNumber);
                     jtaRecordFound = false;
                     shadowRs2.close();
                  }
               }
               // Companion lookups and all deletes happen only when the local shadow row exists
               // and, under JTA, the second-database one as well. Otherwise the record is only
               // logged.
               if (shadowRs.next() && jtaRecordFound)
               {
                  shadowRowidPst.setInt(1, userNumber);
                  shadowRowidPst.setInt(2, recordSeqNumber);
                  rs = shadowRowidPst.executeQuery();
                  // getInt(1) reads the rowid column of the nolock select into an int, which is
                  // then widened into the long recid.
                  rs.next();
                  shadowRecid=rs.getInt(1);
                  rs.close();

                  // Found flags start true here, and each named table resets its own to false
                  // before its lookup. Flags of unnamed tables stay true, but their delete blocks
                  // also test the name, so nothing runs for them.
                  encRecordFound   = true;
                  encaudRecordFound = true;
                  preRecordFound   = true;
                  postRecordFound  = true;

                  if (useJta)
                  {
                     shadowRowidPst2.setInt(1, userNumber);
                     shadowRowidPst2.setInt(2, recordSeqNumber);
                     rs = shadowRowidPst2.executeQuery();
                     rs.next();
                     shadowRecid2=rs.getInt(1);
                     rs.close();
                     // Second-database found flags are set true under JTA only. Each named
                     // companion resets its own flag before its lookup.
                     encRecordFound2  = true;
                     encaudRecordFound2 = true;
                     preRecordFound2  = true;
                     postRecordFound2 = true;
                  }

                  if (encTableName != null)
                  {
                     // Reset for each companion, so a missing second-database row in one companion
                     // skips only that companion, not the others.
                     jtaRecordFound = true;
                     if (useJta)
                     {
                        encRecordFound2 = false;
                        enc2AndShadow2AreEqual = true;   /* Vacuously true */
                        encPst2.setInt(1, userNumber);
                        encPst2.setInt(2, recordSeqNumber);
                        // Executed before the local select so that jtaRecordFound is known when
                        // the combined test below runs.
                        encRs2 = encPst2.executeQuery();
                        if (!(encRs2.next()))
                        {
                           logMessage("No record found in JTA DB table "+encTableName+" for (usernum, recordseq) = "+userNumber+" "+recordSeqNumber);
                           jtaRecordFound = false;
                           encRs2.close();
                        }
                     }
                     // The equality flags start true because the compare loops only AND into them.
                     // A table whose row is missing keeps true, and no mismatch line is logged for
                     // it.
                     encRecordFound   = false;
                     encAndShadowAreEqual = true;   /* Vacuously true */
                     enc2AndShadow2AreEqual = true;   /* Vacuously true */
                     encPst.setInt(1, userNumber);
                     encPst.setInt(2, recordSeqNumber);
                     encRs = encPst.executeQuery();
                     // Requires the local row and, under JTA, the second-database row. Both result
                     // sets then stay open and positioned for the delete step.
                     if (encRs.next() && jtaRecordFound)
                     {
                        encRowidPst.setInt(1, userNumber);
                        encRowidPst.setInt(2, recordSeqNumber);
                        rs = encRowidPst.executeQuery();
                        rs.next();
                        // The enc rowid is read through the nolock select for logging. The locked
                        // result set itself is left on its row.
                        encRecid=rs.getInt(1);
                        rs.close();

                        if (useJta)
                        {
                           encRowidPst2.setInt(1, userNumber);
                           encRowidPst2.setInt(2, recordSeqNumber);
                           rs = encRowidPst2.executeQuery();
                           rs.next();
                           encRecid2=rs.getInt(1);
                           rs.close();
                        }

                        /* Compare all fields */
                        for (int i=1; i<=fieldCount; i++)
                        {
                           // Column i of the shadow and enc rows is compared with equals on the
                           // objects the driver returns. Both null counts as equal, and exactly
                           // one null counts as a mismatch. Example with fieldCount 3: (7, a,
                           // null) against (7, b, null) turns the flag false at column 2, and
                           // column 3 cannot restore it.
                           shadowFieldValue = shadowRs.getObject(i);
                           encFieldValue    = encRs.getObject(i);
                           /* Guard against null values */
                           if ((shadowFieldValue != null) && (encFieldValue != null))
                              encAndShadowAreEqual &= (shadowRs.getObject(i).equals(encRs.getObject(i)));
                           else
                           {
                              if ((shadowFieldValue == null) && (encFieldValue == null))
                                 encAndShadowAreEqual &= true;
                              else
                                 encAndShadowAreEqual &= false;
                           }
                        }
                        // Setting the flag after the comparison makes the enc delete block run for
                        // this record.
                        encRecordFound=true;

                        if (useJta)
                        {
                           /* Compare all fields */
                           for (int i=1; i<=fieldCount; i++)
                           {
                              // Repeats the positional compare between the two second-database
                              // rows, using the same null rules as the local compare.
                              shadowFieldValue2 = shadowRs2.getObject(i);
                              encFieldValue2    = encRs2.getObject(i);
                              /* Guard against null values */
                              if ((shadowFieldValue2 != null) && (encFieldValue2 != null))
                                 enc2AndShadow2AreEqual &= (shadowRs2.getObject(i).equals(encRs2.getObject(i)));
                              else
                              {
                                 if ((shadowFieldValue2 == null) && (encFieldValue2 == null))
                                    enc2AndShadow2AreEqual &= true;
                                 else
                                    enc2AndShadow2AreEqual &= false;
                              }
                           }
                           encRecordFound2=true;
                        }

                     }
                     else
                     {
                        // A missing local enc row is logged and its result set closed.
                        // encRecordFound stays false, so no enc delete is tried for this record.
                        logMessage("No record found in table "+encTableName+" for (usernum, recordseq) = "+userNumber+","+recordSeqNumber);
                        encRs.close();
                     }
                  }


                  if (encaudTableName != null)
                  {
                     // The encaud table follows the same locate, compare and found-flag pattern as
                     // enc, with its own flags and result sets.
                     jtaRecordFound = true;
                     if (useJta)
                     {
                        encaudRecordFound2 = false;
                        encaud2AndShadow2AreEqual = true;   /* Vacuously true */
                        encaudPst2.setInt(1, userNumber);
                        encaudPst2.setInt(2, recordSeqNumber);
                        encaudRs2 = encaudPst2.executeQuery();
                        if (!(encaudRs2.next()))
                        {
                           logMessage("No record found in JTA DB table "+encaudTableName+" for (usernum, recordseq) = "+userNumber+" "+recordSeqNumber);
                           jtaRecordFound = false;
                           encaudRs2.close();
                        }
                     }
                     encaudRecordFound   = false;
                     encaudAndShadowAreEqual = true;   /* Vacuously true */
                     encaud2AndShadow2AreEqual = true;   /* Vacuously true */
                     encaudPst.setInt(1, userNumber);
                     encaudPst.setInt(2, recordSeqNumber);
                     encaudRs = encaudPst.executeQuery();
                     // Both encaud rows must exist before the rowid lookup and comparison.
                     // Otherwise the else branch logs the miss and closes the local result set.
                     if (encaudRs.next() && jtaRecordFound)
                     {
                        encaudRowidPst.setInt(1, userNumber);
                        encaudRowidPst.setInt(2, recordSeqNumber);
                        rs = encaudRowidPst.executeQuery();
                        rs.next();
                        encaudRecid=rs.getInt(1);
                        rs.close();

                        if (useJta)
                        {
                           encaudRowidPst2.setInt(1, userNumber);
                           encaudRowidPst2.setInt(2, recordSeqNumber);
                           rs = encaudRowidPst2.executeQuery();
                           rs.next();
                           encaudRecid2=rs.getInt(1);
                           rs.close();
                        }

                        /* Compare all fields */
                        for (int i=1; i<=fieldCount; i++)
                        {
                           // Same positional compare as for enc, with the same null rules. It runs
                           // for columns 1 to fieldCount of the shadow and encaud rows.
                           shadowFieldValue = shadowRs.getObject(i);
                           encaudFieldValue    = encaudRs.getObject(i);
                           /* Guard against null values */
                           if ((shadowFieldValue != null) && (encaudFieldValue != null))
                              encaudAndShadowAreEqual &= (shadowRs.getObject(i).equals(encaudRs.getObject(i)));
                           else
                           {
                              if ((shadowFieldValue == null) && (encaudFieldValue == null))
                                 encaudAndShadowAreEqual &= true;
                              else
                                 encaudAndShadowAreEqual &= false;
                           }
                        }
                        encaudRecordFound=true;

                        if (useJta)
                        {
                           /* Compare all fields */
                           for (int i=1; i<=fieldCount; i++)
                           {
                              shadowFieldValue2 = shadowRs2.getObject(i);
                              encaudFieldValue2    = encaudRs2.getObject(i);
                              /* Guard against null values */
                              if ((shadowFieldValue2 != null) && (encaudFieldValue2 != null))
                                 encaud2AndShadow2AreEqual &= (shadowRs2.getObject(i).equals(encaudRs2.getObject(i)));
                              else
                              {
                                 if ((shadowFieldValue2 == null) && (encaudFieldValue2 == null))
                                    encaud2AndShadow2AreEqual &= true;
                                 else
                                    encaud2AndShadow2AreEqual &= false;
                              }
                           }
                           encaudRecordFound2=true;
                        }

                     }
                     else
                     {
                        logMessage("No record found in table "+encaudTableName+" for (usernum, recordseq) = "+userNumber+","+recordSeqNumber);
                        encaudRs.close();
                     }
                  }

                  // The pre table repeats the enc pattern with its own flags, statements and
                  // result sets.
                  if (preTableName != null)
                  {
                     jtaRecordFound = true;
                     if (useJta)
                     {
                        preRecordFound2 = false;
                        pre2AndShadow2AreEqual = true;   /* Vacuously true */
                        prePst2.setInt(1, userNumber);
                        prePst2.setInt(2, recordSeqNumber);
                        preRs2 = prePst2.executeQuery();
                        if (!(preRs2.next()))
                        {
                           logMessage("No record found in JTA DB table "+preTableName+" for (usernum, recordseq) = "+userNumber+" "+recordSeqNumber);
                           jtaRecordFound = false;
                           preRs2.close();
                        }
                     }
                     preRecordFound   = false;
                     preAndShadowAreEqual = true;   /* Vacuously true */
                     pre2AndShadow2AreEqual = true;   /* Vacuously true */
                     prePst.setInt(1, userNumber);
                     prePst.setInt(2, recordSeqNumber);
                     preRs = prePst.executeQuery();
                     // Both pre rows must exist before the rowid lookup and comparison. Otherwise
                     // the miss is logged and the local result set closed.
                     if (preRs.next() && jtaRecordFound)
                     {
                        preRowidPst.setInt(1, userNumber);
                        preRowidPst.setInt(2, recordSeqNumber);
                        rs = preRowidPst.executeQuery();
                        rs.next();
                        preRecid=rs.getInt(1);
                        rs.close();

                        if (useJta)
                        {
                           preRowidPst2.setInt(1, userNumber);
                           preRowidPst2.setInt(2, recordSeqNumber);
                           rs = preRowidPst2.executeQuery();
                           rs.next();
                           preRecid2=rs.getInt(1);
                           rs.close();
                        }

                        /* Compare all fields */
                        for (int i=1; i<=fieldCount; i++)
                        {
                           // Same positional compare as for enc, with the same null rules, between
                           // the shadow and pre rows.
                           shadowFieldValue = shadowRs.getObject(i);
                           preFieldValue    = preRs.getObject(i);
                           /* Guard against null values */
                           if ((shadowFieldValue != null) && (preFieldValue != null))
                              preAndShadowAreEqual &= (shadowRs.getObject(i).equals(preRs.getObject(i)));
                           else
                           {
                              if ((shadowFieldValue == null) && (preFieldValue == null))
                                 preAndShadowAreEqual &= true;
                              else
                                 preAndShadowAreEqual &= false;
                           }
                        }
                        preRecordFound=true;

                        if (useJta)
                        {
                           /* Compare all fields */
                           for (int i=1; i<=fieldCount; i++)
                           {
                              shadowFieldValue2 = shadowRs2.getObject(i);
                              preFieldValue2    = preRs2.getObject(i);
                              /* Guard against null values */
                              if ((shadowFieldValue2 != null) && (preFieldValue2 != null))
                                 pre2AndShadow2AreEqual &= (shadowRs2.getObject(i).equals(preRs2.getObject(i)));
                              else
                              {
                                 if ((shadowFieldValue2 == null) && (preFieldValue2 == null))
                                    pre2AndShadow2AreEqual &= true;
                                 else
                                    pre2AndShadow2AreEqual &= false;
                              }
                           }
                           preRecordFound2=true;
                        }

                     }
                     else
                     {
                        logMessage("No record found in table "+preTableName+" for (usernum, recordseq) = "+userNumber+","+recordSeqNumber);
                        preRs.close();
                     }
                  }

                  // The post table is the last companion and repeats the same locate, compare and
                  // found-flag pattern.
                  if (postTableName != null)
                  {
                     jtaRecordFound = true;
                     if (useJta)
                     {
                        postRecordFound2 = false;
                        post2AndShadow2AreEqual = true;   /* Vacuously true */
                        postPst2.setInt(1, userNumber);
                        postPst2.setInt(2, recordSeqNumber);
                        postRs2 = postPst2.executeQuery();
                        if (!(postRs2.next()))
                        {
                           logMessage("No record found in JTA DB table "+postTableName+" for (usernum, recordseq) = "+userNumber+" "+recordSeqNumber);
                           jtaRecordFound = false;
                           postRs2.close();
                        }
                     }
                     postRecordFound   = false;
                     postAndShadowAreEqual = true;   /* Vacuously true */
                     post2AndShadow2AreEqual = true;   /* Vacuously true */
                     postPst.setInt(1, userNumber);
                     postPst.setInt(2, recordSeqNumber);
                     postRs = postPst.executeQuery();
                     // Both post rows must exist. Otherwise the miss is logged and the local
                     // result set closed.
                     if (postRs.next() && jtaRecordFound)
                     {
                        postRowidPst.setInt(1, userNumber);
                        postRowidPst.setInt(2, recordSeqNumber);
                        rs = postRowidPst.executeQuery();
                        rs.next();
                        postRecid=rs.getInt(1);
                        rs.close();

                        if (useJta)
                        {
                           postRowidPst2.setInt(1, userNumber);
                           postRowidPst2.setInt(2, recordSeqNumber);
                           rs = postRowidPst2.executeQuery();
                           rs.next();
                           postRecid2=rs.getInt(1);
                           rs.close();
                        }

                        /* Compare all fields */
                        for (int i=1; i<=fieldCount; i++)
                        {
                           // Same positional compare as for enc, with the same null rules, between
                           // the shadow and post rows.
                           shadowFieldValue = shadowRs.getObject(i);
                           postFieldValue    = postRs.getObject(i);
                           /* Guard against null values */
                           if ((shadowFieldValue != null) && (postFieldValue != null))
                              postAndShadowAreEqual &= (shadowRs.getObject(i).equals(postRs.getObject(i)));
                           else
                           {
                              if ((shadowFieldValue == null) && (postFieldValue == null))
                                 postAndShadowAreEqual &= true;
                              else
                                 postAndShadowAreEqual &= false;
                           }
                        }
                        postRecordFound=true;

                        if (useJta)
                        {
                           /* Compare all fields */
                           for (int i=1; i<=fieldCount; i++)
                           {
                              shadowFieldValue2 = shadowRs2.getObject(i);
                              postFieldValue2    = postRs2.getObject(i);
                              /* Guard against null values */
                              if ((shadowFieldValue2 != null) && (postFieldValue2 != null))
                                 post2AndShadow2AreEqual &= (shadowRs2.getObject(i).equals(postRs2.getObject(i)));
                              else
                              {
                                 if ((shadowFieldValue2 == null) && (postFieldValue2 == null))
                                    post2AndShadow2AreEqual &= true;
                                 else
                                    post2AndShadow2AreEqual &= false;
                              }
                           }
                           postRecordFound2=true;
                        }

                     }
                     else
                     {
                        logMessage("No record found in table "+postTableName+" for (usernum, recordseq) = "+userNumber+","+recordSeqNumber);
                        postRs.close();
                     }
                  }  /* end if postTableName != null */

                  /* Delete rows, retrying failed deletes up to RETRYLIMIT times */

                  deleteSucceeded = false;
                  // retryCount is shared by the shadow, enc, encaud, pre and post delete loops of
                  // one record. It starts at 0 for each record and is reset to 0 after a
                  // successful delete. Once a loop ends with retryCount at RETRYLIMIT, none of the
                  // later delete loops for this record runs its body.
                  retryCount = 0;
                  while (!deleteSucceeded && (retryCount < RETRYLIMIT))
                  {
                     try
                     {
                        // The start time is taken on each attempt, so a retried delete is timed
                        // from its final attempt only. The pauses between attempts are excluded.
                        shadowQueryStartTime = System.currentTimeMillis();
                        try
                        {
                           // deleteRow removes the row that the shadow result set is positioned
                           // on, which its for update select has locked.
                           shadowRs.deleteRow();
                        }
                        catch (SQLException se)
                        {
                           /* With error code 0: give up on "Row update failed", */
                           /* otherwise rethrow. */
                           if (se.getErrorCode() == 0)
                           {
                              // This branch runs only when the error code is 0. With code 0 and
                              // the exact "Row update failed." text, the delete is abandoned
                              // rather than retried. Setting retryCount to RETRYLIMIT makes the
                              // enclosing while condition false, so the continue leaves the loop
                              // with deleteSucceeded still false and no rollback. Any other
                              // exception, whatever its error code, is rethrown to the retry
                              // handler below.
                              if ( (se.getErrorCode() == 0) &&
                                   se.getMessage().equals("[DataDirect][OpenEdge JDBC Driver]Row update failed.") )
                              {
                                 System.out.println("Delete may have failed due to DST difference");
                                 logMessage("Delete may have failed due to DST difference");
                                 retryCount=RETRYLIMIT;
                                 continue;
                              }
                           }
                           throw se;
                        }

                        // The second-database delete runs only after the local one returns. A
                        // retry repeats both calls, starting again from the local deleteRow.
                        if (useJta)
                           shadowRs2.deleteRow();   // Xactional delete


                        shadowQueryEndTime = System.currentTimeMillis();
                        deleteSucceeded = true;
                        retryCount = 0;
                     }    /* end try */
                     catch (SQLException se)
                     {
                        // Only these two driver messages are retried, and they are matched by
                        // exact text. Any other SQLException is rethrown, so run leaves through
                        // the outer SQLException handler. An SQLException whose message is null
                        // throws from this equals call.
                        if ((se.getMessage().equals(ROWUPDATEFAILMSG)) ||
                            (se.getMessage().equals(RSNOTUPDATEABLEMSG)) )
                        {
                           try
                           {
                              /* Sleep briefly before retrying */
                              logMessage("%%% Delete failed - retrying");
                              // Each failed attempt waits OPFAILEDPAUSE, 10 msec, so reaching
                              // RETRYLIMIT of 50 costs at least 500 msec of sleep. If the sleep is
                              // interrupted, retryCount++ is skipped, and that attempt does not
                              // count toward the limit.
                              Thread.sleep(OPFAILEDPAUSE);
                              retryCount++;

                              // On the fiftieth counted failure, every open result set is closed,
                              // ignoring errors while closing. The transaction is then rolled back
                              // and the exception rethrown.
                              if (retryCount == RETRYLIMIT)
                              {
                                 logMessage("%%% Giving up (shadow)");
                                 logMessage("%%% User: "+userNumber+" record: "+recordSeqNumber);
                                 try
                                 {
                                    shadowRs.close();
                                    if (useJta)
                                       shadowRs2.close();
                                 }
                                 catch (SQLException se2) {}
                                 if (encTableName != null)
                                 {
                                    try
                                    {
                                       encRs.close();
                                       if (useJta)
                                          encRs2.close();
                                    }
                                    catch (SQLException se2) {}
                                 }
                                 if (encaudTableName != null)
                                 {
                                    try
                                    {
                                       encaudRs.close();
                                       if (useJta)
                                          encaudRs2.close();
                                    }
                                    catch (SQLException se2) {}
                                 }
                                 if (preTableName != null)
                                 {
                                    try
                                    {
                                       preRs.close();
                                       if (useJta)
                                          preRs2.close();
                                    }
                                    catch (SQLException se2) {}
                                 }
                                 if (postTableName != null)
                                 {
                                    try
                                    {
                                       postRs.close();
                                       if (useJta)
                                          postRs2.close();
                                    }
                                    catch (SQLException se2) {}
                                 }

                                 // Under JTA both branches are ended and prepared before the
                                 // rollback. In single-transaction mode this also discards the
                                 // deletes of every earlier record in the run.
                                 if (useJta)
                                 {
                                    xaRes.end(xid, XAResource.TMSUCCESS);
                                    xaRes2.end(xid2, XAResource.TMSUCCESS);
                                    ret1 = xaRes.prepare(xid);
                                    ret2 = xaRes2.prepare(xid2);
                                    xaRes.rollback(xid);
                                    xaRes2.rollback(xid2);
                                 }
                                 else
                                    con.rollback();

                                 // The rethrow escapes the record loop to the outer SQLException
                                 // handler, which prints the error. The closing of statements and
                                 // connections and the timing summary are then skipped.
                                 throw se;
                              }  /* end if retryLimit reached */

                           }
                           catch (InterruptedException ex) {}  /* Just retry */
                        }  /* end if row update fails */
                        else
                           throw se;
                     }
                  }  /* End while "failed deleteRow when xactional" */

                  // Duration of the last successful shadow attempt, in milliseconds of wall-clock
                  // time.
                  deltaTime = shadowQueryEndTime - shadowQueryStartTime;
                  /* Guard against weird time mechanism on fast-running queries */
                  if (deltaTime < 0L)
                     deltaTime=0L;
                  if (threadDebugFlag)
                  {
                     logMessage("Shadow query time (msec): "+deltaTime);
                  }
                  // Min, max and total are updated only for records that reached the delete step,
                  // while the average still divides by every record.
                  if (deltaTime < shadowMinTime) shadowMinTime = deltaTime;
                  if (deltaTime > shadowMaxTime) shadowMaxTime = deltaTime;
                  shadowTotalTime += deltaTime;

                  // Companion deletes run in a fixed order after the shadow delete, each in its
                  // own retry loop. Each runs only for a table whose rows were found and compared.
                  if (encTableName != null && encRecordFound)
                  {
                     deleteSucceeded = false;
                     while (!deleteSucceeded && (retryCount < RETRYLIMIT))
                     {
                        try
                        {
                           encQueryStartTime = System.currentTimeMillis();
                           // Deletes the locked enc row, then its second-database twin under JTA.
                           // A retry message from either call sends control to the handler below.
                           encRs.deleteRow();
                           if (useJta)
                              encRs2.deleteRow();     // Xactional delete
                           encQueryEndTime = System.currentTimeMillis();
                           deleteSucceeded = true;
                           retryCount = 0;
                        }    /* end try */
                        catch (SQLException se)
                        {
                           if ((se.getMessage().equals(ROWUPDATEFAILMSG)) ||
                               (se.getMessage().equals(RSNOTUPDATEABLEMSG)) )
                           {
                              try
                              {
                                 logMessage("%%% Delete failed - retrying");
                                 Thread.sleep(OPFAILEDPAUSE);
                                 retryCount++;

                                 // Give-up handling is the same for every companion: close all
                                 // result sets, roll back the whole open transaction, and rethrow.
                                 if (retryCount == RETRYLIMIT)
                                 {
                                    logMessage("%%% Giving up (enc)");
                                    logMessage("%%% User: "+userNumber+" record: "+recordSeqNumber);
                                    try
                                    {
                                       shadowRs.close();
                                       if (useJta)
                                          shadowRs2.close();
                                    }
                                    catch (SQLException se2) {}
                                    if (encTableName != null)
                                    {
                                       try
                                       {
                                          encRs.close();
                                          if (useJta)
                                             encRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (encaudTableName != null)
                                    {
                                       try
                                       {
                                          encaudRs.close();
                                          if (useJta)
                                             encaudRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (preTableName != null)
                                    {
                                       try
                                       {
                                          preRs.close();
                                          if (useJta)
                                             preRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (postTableName != null)
                                    {
                                       try
                                       {
                                          postRs.close();
                                          if (useJta)
                                             postRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }

                                    if (useJta)
                                    {
                                       xaRes.end(xid, XAResource.TMSUCCESS);
                                       xaRes2.end(xid2, XAResource.TMSUCCESS);
                                       ret1 = xaRes.prepare(xid);
                                       ret2 = xaRes2.prepare(xid2);
                                       xaRes.rollback(xid);
                                       xaRes2.rollback(xid2);
                                    }
                                    else
                                       con.rollback();

                                    throw se;
                                 }  /* end if retryLimit reached */
                              }
                              catch (InterruptedException ex) {}  /* Just retry */
                           }  /* end if row update fails */
                           else
                              throw se;
                        }
                     }  /* End ENC while "failed deleteRow when xactional" */

                     // The result set is closed once its row is deleted. The prepared statement
                     // stays ready for the next record.
                     encRs.close();
                     if (useJta)
                        encRs2.close();

                     // Duration of the successful enc attempt, clamped at zero by the guard below.
                     deltaTime = encQueryEndTime - encQueryStartTime;
                     /* Guard against weird time mechanism on fast-running queries */
                     if (deltaTime < 0L)
                        deltaTime=0L;
                     if (threadDebugFlag)
                     {
                        logMessage("Encrypted query time (msec): "+deltaTime);
                     }
                     if (deltaTime < encMinTime) encMinTime = deltaTime;
                     if (deltaTime > encMaxTime) encMaxTime = deltaTime;
                     encTotalTime += deltaTime;

                     // A mismatch is only logged, and by now the row has already been deleted.
                     if (!encAndShadowAreEqual)
                     {
                        logMessage("Shadow record and record from "+encTableName+" for (usernum, recordseq) = "+userNumber+","+recordSeqNumber+" are not equal");
                     }
                  }

                  /* Ordinary encaudit table */
                  if (encaudTableName != null && encaudRecordFound)
                  {
                     deleteSucceeded = false;
                     while (!deleteSucceeded && (retryCount < RETRYLIMIT))
                     {
                        try
                        {
                           encaudQueryStartTime = System.currentTimeMillis();
                           // Deletes the locked encaud row, then its second-database twin under
                           // JTA, using the same retry rules as the other tables.
                           encaudRs.deleteRow();
                           if (useJta)
                              encaudRs2.deleteRow();   // Xactional delete
                           encaudQueryEndTime = System.currentTimeMillis();
                           deleteSucceeded = true;
                           retryCount = 0;
                        }    /* end try */
                        catch (SQLException se)
                        {
                           if ((se.getMessage().equals(ROWUPDATEFAILMSG)) ||
                               (se.getMessage().equals(RSNOTUPDATEABLEMSG)) )
                           {
                              try
                              {
                                 logMessage("%%% Delete failed - retrying");
                                 Thread.sleep(OPFAILEDPAUSE);
                                 retryCount++;

                                 // On the fiftieth counted encaud failure, everything is closed,
                                 // the open transaction is rolled back, and the exception leaves
                                 // the loop.
                                 if (retryCount == RETRYLIMIT)
                                 {
                                    logMessage("%%% Giving up (encaud)");
                                    logMessage("%%% User: "+userNumber+" record: "+recordSeqNumber);
                                    try
                                    {
                                       shadowRs.close();
                                       if (useJta)
                                          shadowRs2.close();
                                    }
                                    catch (SQLException se2) {}
                                    if (encTableName != null)
                                    {
                                       try
                                       {
                                          encRs.close();
                                          if (useJta)
                                             encRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (encaudTableName != null)
                                    {
                                       try
                                       {
                                          encaudRs.close();
                                          if (useJta)
                                             encaudRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (preTableName != null)
                                    {
                                       try
                                       {
                                          preRs.close();
                                          if (useJta)
                                             preRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (postTableName != null)
                                    {
                                       try
                                       {
                                          postRs.close();
                                          if (useJta)
                                             postRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }

                                    if (useJta)
                                    {
                                       xaRes.end(xid, XAResource.TMSUCCESS);
                                       xaRes2.end(xid2, XAResource.TMSUCCESS);
                                       ret1 = xaRes.prepare(xid);
                                       ret2 = xaRes2.prepare(xid2);
                                       xaRes.rollback(xid);
                                       xaRes2.rollback(xid2);
                                    }
                                    else
                                       con.rollback();

                                    throw se;
                                 }  /* end if retryLimit reached */
                              }
                              catch (InterruptedException ex) {}  /* Just retry */
                           }  /* end if row update fails */
                           else
                              throw se;
                        }
                     }  /* End ENCAUD while "failed deleteRow when xactional" */

                     // Closes the encaud result sets after the delete. The statements are kept for
                     // the next record.
                     encaudRs.close();
                     if (useJta)
                        encaudRs2.close();

                     // Duration of the successful encaud attempt, which feeds the encaud min, max
                     // and total.
                     deltaTime = encaudQueryEndTime - encaudQueryStartTime;
                     /* Guard against weird time mechanism on fast-running queries */
                     if (deltaTime < 0L)
                        deltaTime=0L;
                     if (threadDebugFlag)
                     {
                        logMessage("Encrypted-audit query time (msec): "+deltaTime);
                     }
                     if (deltaTime < encaudMinTime) encaudMinTime = deltaTime;
                     if (deltaTime > encaudMaxTime) encaudMaxTime = deltaTime;
                     encaudTotalTime += deltaTime;

                     // A mismatch is only logged, and by now the row has already been deleted.
                     if (!encaudAndShadowAreEqual)
                     {
                        logMessage("Shadow record and record from "+encaudTableName+" for (usernum, recordseq) = "+userNumber+","+recordSeqNumber+" are not equal");
                     }
                  }

                  // The pre delete runs only when its rows were found and compared, and only if an
                  // earlier loop did not leave retryCount at the limit.
                  if (preTableName != null && preRecordFound)
                  {
                     deleteSucceeded = false;
                     while (!deleteSucceeded && (retryCount < RETRYLIMIT))
                     {
                        try
                        {
                           preQueryStartTime = System.currentTimeMillis();
                           // Deletes the locked pre row, then its second-database twin under JTA.
                           preRs.deleteRow();
                           if (useJta)
                              preRs2.deleteRow();
                           preQueryEndTime = System.currentTimeMillis();
                           deleteSucceeded = true;
                           retryCount = 0;
                        }    /* end try */
                        catch (SQLException se)
                        {
                           if ((se.getMessage().equals(ROWUPDATEFAILMSG)) ||
                               (se.getMessage().equals(RSNOTUPDATEABLEMSG)) )
                           {
                              try
                              {
                                 logMessage("%%% Delete failed - retrying");
                                 Thread.sleep(OPFAILEDPAUSE);
                                 retryCount++;

                                 // On the fiftieth counted pre failure, everything is closed, the
                                 // open transaction is rolled back, and the exception is rethrown.
                                 if (retryCount == RETRYLIMIT)
                                 {
                                    logMessage("%%% Giving up (pre)");
                                    logMessage("%%% User: "+userNumber+" record: "+recordSeqNumber);
                                    try
                                    {
                                       shadowRs.close();
                                       if (useJta)
                                          shadowRs2.close();
                                    }
                                    catch (SQLException se2) {}
                                    if (encTableName != null)
                                    {
                                       try
                                       {
                                          encRs.close();
                                          if (useJta)
                                             encRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (encaudTableName != null)
                                    {
                                       try
                                       {
                                          encaudRs.close();
                                          if (useJta)
                                             encaudRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (preTableName != null)
                                    {
                                       try
                                       {
                                          preRs.close();
                                          if (useJta)
                                             preRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (postTableName != null)
                                    {
                                       try
                                       {
                                          postRs.close();
                                          if (useJta)
                                             postRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }

                                    if (useJta)
                                    {
                                       xaRes.end(xid, XAResource.TMSUCCESS);
                                       xaRes2.end(xid2, XAResource.TMSUCCESS);
                                       ret1 = xaRes.prepare(xid);
                                       ret2 = xaRes2.prepare(xid2);
                                       xaRes.rollback(xid);
                                       xaRes2.rollback(xid2);
                                    }
                                    else
                                       con.rollback();

                                    throw se;
                                 }  /* end if retryLimit reached */
                              }
                              catch (InterruptedException ex) {}  /* Just retry */
                           }  /* end if row update fails */
                           else
                              throw se;
                        }
                     }  /* End PRE while "failed deleteRow when xactional" */

                     // Closes the pre result sets once the row is deleted.
                     preRs.close();
                     if (useJta)
                        preRs2.close();

                     // Duration of the successful pre attempt, which feeds the pre statistics.
                     deltaTime = preQueryEndTime - preQueryStartTime;
                     /* Guard against weird time mechanism on fast-running queries */
                     if (deltaTime < 0L)
                        deltaTime=0L;
                     if (threadDebugFlag)
                     {
                        logMessage("Pre-Encrypted query time (msec): "+deltaTime);
                     }
                     if (deltaTime < preMinTime) preMinTime = deltaTime;
                     if (deltaTime > preMaxTime) preMaxTime = deltaTime;
                     preTotalTime += deltaTime;

                     // A mismatch is only logged, after the delete.
                     if (!preAndShadowAreEqual)
                     {
                        logMessage("Shadow record and record from "+preTableName+" for (usernum, recordseq) = "+userNumber+","+recordSeqNumber+" are not equal");
                     }
                  }

                  // The post delete is the last for this record and follows the same retry rules.
                  if (postTableName != null && postRecordFound)
                  {
                     deleteSucceeded = false;
                     while (!deleteSucceeded && (retryCount < RETRYLIMIT))
                     {
                        try
                        {
                           postQueryStartTime = System.currentTimeMillis();
                           // Deletes the locked post row, then its second-database twin under JTA.
                           postRs.deleteRow();
                           if (useJta)
                              postRs2.deleteRow();
                           postQueryEndTime = System.currentTimeMillis();
                           deleteSucceeded = true;
                           retryCount = 0;
                        }    /* end try */
                        catch (SQLException se)
                        {
                           if ((se.getMessage().equals(ROWUPDATEFAILMSG)) ||
                               (se.getMessage().equals(RSNOTUPDATEABLEMSG)) )
                           {
                              try
                              {
                                 logMessage("%%% Delete failed - retrying");
                                 Thread.sleep(OPFAILEDPAUSE);
                                 retryCount++;

                                 // On the fiftieth counted post failure, everything is closed, the
                                 // open transaction is rolled back, and the exception is rethrown.
                                 if (retryCount == RETRYLIMIT)
                                 {
                                    logMessage("%%% Giving up (post)");
                                    logMessage("%%% User: "+userNumber+" record: "+recordSeqNumber);
                                    try
                                    {
                                       shadowRs.close();
                                       if (useJta)
                                          shadowRs2.close();
                                    }
                                    catch (SQLException se2) {}
                                    if (encTableName != null)
                                    {
                                       try
                                       {
                                          encRs.close();
                                          if (useJta)
                                             encRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (encaudTableName != null)
                                    {
                                       try
                                       {
                                          encaudRs.close();
                                          if (useJta)
                                             encaudRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (preTableName != null)
                                    {
                                       try
                                       {
                                          preRs.close();
                                          if (useJta)
                                             preRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }
                                    if (postTableName != null)
                                    {
                                       try
                                       {
                                          postRs.close();
                                          if (useJta)
                                             postRs2.close();
                                       }
                                       catch (SQLException se2) {}
                                    }

                                    if (useJta)
                                    {
                                       xaRes.end(xid, XAResource.TMSUCCESS);
                                       xaRes2.end(xid2, XAResource.TMSUCCESS);
                                       ret1 = xaRes.prepare(xid);
                                       ret2 = xaRes2.prepare(xid2);
                                       xaRes.rollback(xid);
                                       xaRes2.rollback(xid2);
                                    }
                                    else
                                       con.rollback();

                                    throw se;
                                 }  /* end if retryLimit reached */

                              }
                              catch (InterruptedException ex) {}  /* Just retry */
                           }  /* end if row update fails */
                           else
                              throw se;
                        }
                     }  /* End POST while "failed deleteRow when xactional" */

                     // Closes the post result sets once the row is deleted.
                     postRs.close();
                     if (useJta)
                        postRs2.close();

                     // Duration of the successful post attempt, which feeds the post statistics.
                     deltaTime = postQueryEndTime - postQueryStartTime;
                     /* Guard against weird time mechanism on fast-running queries */
                     if (deltaTime < 0L)
                        deltaTime=0L;
                     if (threadDebugFlag)
                     {
                        logMessage("Post-Encrypted query time (msec): "+deltaTime);
                     }
                     if (deltaTime < postMinTime) postMinTime = deltaTime;
                     if (deltaTime > postMaxTime) postMaxTime = deltaTime;
                     postTotalTime += deltaTime;

                     // A mismatch is only logged, after the delete.
                     if (!postAndShadowAreEqual)
                     {
                        logMessage("Shadow record and record from "+postTableName+" for (usernum, recordseq) = "+userNumber+","+recordSeqNumber+" are not equal");
                     }
                  }
               }   /* end if shadowRs.next()... */
               else
               {
                  // With no local shadow row, or no second-database shadow row under JTA, the
                  // record deletes nothing and is only logged.
                  logMessage("No record found in table "+shadowTableName+" for (usernum, recordseq) = "+userNumber+" "+recordSeqNumber);
                  shadowRs.close();
               }

               /* Cleanup */
               if (!oneXact)   /* One transaction per query */
               {
                  // Per-record mode ends the transaction here whether or not rows were found. All
                  // of one record's deletes across every table therefore commit or roll back
                  // together.
                  if (shouldCommit)
                  {
                     if (useJta)
                     {
                        xaRes.end(xid, XAResource.TMSUCCESS);
                        xaRes2.end(xid2, XAResource.TMSUCCESS);
                        ret1 = xaRes.prepare(xid);
                        ret2 = xaRes2.prepare(xid2);
                        // Any other vote from either branch, including XA_RDONLY, rolls both
                        // branches back, so the two databases stay in step.
                        if (ret1 == XAResource.XA_OK && ret2 == XAResource.XA_OK)
                        {
                           // commit with onePhase false completes the two-phase commit that the
                           // prepare calls began, first on the first database and then on the
                           // second.
                           xaRes.commit(xid, false);
                           xaRes2.commit(xid2, false);
                        }
                        else  /* Otherwise roll back both */
                        {
                           xaRes.rollback(xid);
                           xaRes2.rollback(xid2);
                        }
                     }
                     else
                        con.commit();
                  }
                  else
                  {
                     // With shouldCommit false, the branches are still ended and prepared before
                     // the rollback. Deletes therefore execute and are timed, but never persist.
                     if (useJta)
                     {
                        xaRes.end(xid, XAResource.TMSUCCESS);
                        xaRes2.end(xid2, XAResource.TMSUCCESS);
                        ret1 = xaRes.prepare(xid);
                        ret2 = xaRes2.prepare(xid2);
                        xaRes.rollback(xid);
                        xaRes2.rollback(xid2);
                     }
                     else
                        con.rollback();
                  }
               }

               // Logs the recid of each table for this record. A table skipped for this record
               // shows the recid kept from an earlier record.
               logMessage(shadowTableName+" recid: "+shadowRecid);
               if (useJta)
                  logMessage(shadowTableName+" JTA recid: "+shadowRecid2);
               if (encTableName != null)
               {
                  logMessage(encTableName+" recid: "+encRecid);
                  if (useJta)
                     logMessage(encTableName+" JTA recid: "+encRecid2);
               }
               if (encaudTableName != null)
               {
                  logMessage(encaudTableName+" recid: "+encaudRecid);
                  if (useJta)
                     logMessage(encaudTableName+" JTA recid: "+encaudRecid2);
               }
               if (preTableName != null)
               {
                  logMessage(preTableName+" recid: "+preRecid);
                  if (useJta)
                     logMessage(preTableName+" JTA recid: "+preRecid2);
               }
               if (postTableName != null)
               {
                  logMessage(postTableName+" recid: "+postRecid);
                  if (useJta)
                     logMessage(postTableName+" JTA recid: "+postRecid2);
               }
               synchronized (gcSync)
               {
                  // Counted under gcSync for every record of every thread. For example, the 10th,
                  // 20th and 30th records overall each trigger System.gc.
                  gcCounter++;
                  if (gcCounter % 10 == 0)
                     System.gc();
               }
               // Progress prints every hundredth record of this thread, so a run of 250 records
               // prints at 100 and 200.
               if (queriesExecuted % 100 == 0)
               {
                 System.out.println("Executed "+queriesExecuted+" queries out of "+numQueries);
                 logMessage("Executed "+queriesExecuted+" queries out of "+numQueries);
               }



            }  /* End loop over multiple queries/transactions */

            /* If one transaction, commit as needed now */
            if (oneXact)
            {
               // Single-transaction mode settles all records at once, using the same commit,
               // rollback and two-phase rules as per-record mode.
               if (shouldCommit)
               {
                  if (useJta)
                  {
                     xaRes.end(xid, XAResource.TMSUCCESS);
                     xaRes2.end(xid2, XAResource.TMSUCCESS);
                     ret1 = xaRes.prepare(xid);
                     ret2 = xaRes2.prepare(xid2);
                     // Both branches must vote XA_OK, or both are rolled back, so the two
                     // databases keep all or none of the run's deletes.
                     if (ret1 == XAResource.XA_OK && ret2 == XAResource.XA_OK)
                     {
                        xaRes.commit(xid, false);
                        xaRes2.commit(xid2, false);
                     }
                     else  /* Otherwise roll back both */
                     {
                        xaRes.rollback(xid);
                        xaRes2.rollback(xid2);
                     }
                  }
                  else
                     con.commit();
               }
               else
               {
                  // With shouldCommit false, the whole run's deletes are rolled back after end and
                  // prepare.
                  if (useJta)
                  {
                     xaRes.end(xid, XAResource.TMSUCCESS);
                     xaRes2.end(xid2, XAResource.TMSUCCESS);
                     ret1 = xaRes.prepare(xid);
                     ret2 = xaRes2.prepare(xid2);
                     xaRes.rollback(xid);
                     xaRes2.rollback(xid2);
                  }
                  else
                     con.rollback();
               }
            }

            // Statements are closed before the connection that created them, in the same shape as
            // they were prepared.
            shadowPst.close();
            shadowRowidPst.close();
            if (useJta)
            {
               shadowPst2.close();
               shadowRowidPst2.close();
            }

            if (encTableName != null)
            {
               encPst.close();
               encRowidPst.close();
               if (useJta)
               {
                  encPst2.close();
                  encRowidPst2.close();
               }
            }

            if (encaudTableName != null)
            {
               encaudPst.close();
               encaudRowidPst.close();
               if (useJta)
               {
                  encaudPst2.close();
                  encaudRowidPst2.close();
               }
            }

            if (preTableName != null)
            {
               prePst.close();
               preRowidPst.close();
               if (useJta)
               {
                  prePst2.close();
                  preRowidPst2.close();
               }
            }

            if (postTableName != null)
            {
               postPst.close();
               postRowidPst.close();
               if (useJta)
               {
                  postPst2.close();
                  postRowidPst2.close();
               }
            }

            // Under JTA, the logical connections close first, then the XA connections, then the
            // spy settings and data-source bindings are released.
            con.close();
            if (useJta)
            {
               con2.close();
               xaCon.close();
               xaCon2.close();
               if (spyOn)
               {
                  helper.spyOff(con);
                  helper.spyOff(con2);
               }
               helper.unbindSources(dbname);
               helper.unbindSources(dbname2);               
            }
            totalEndTime = System.currentTimeMillis();
            // Total time from before connecting to after closing, logged in milliseconds.
            totalDeltaTime = totalEndTime - totalStartTime;
            logMessage("Client elapsed time (msec): "+totalDeltaTime);


         // new BigDecimal of a whole millisecond count held in a double has no fraction, so
         // trimDigits returns it as is. For example, 5 msec logs as 5.
         myTime = new BigDecimal(shadowMinTime * 1.0d);
         logMessage("Minimum shadow query execution time (msec): "+trimDigits(myTime).toString());
         myTime = new BigDecimal(shadowMaxTime * 1.0d);
         logMessage("Maximum shadow query execution time (msec): "+trimDigits(myTime).toString());
         // shadowTotalTime/queriesExecuted is long division, truncated before the BigDecimal is
         // made, so 25 msec over 10 records logs as 2. queriesExecuted is at least 1 here, because
         // numQueries is positive and a read error on the first pass returns before this point.
         myTime = new BigDecimal(shadowTotalTime/queriesExecuted);
         logMessage("Average shadow query execution time (msec): "+trimDigits(myTime).toString());


         // Companion statistics are logged only for named tables, each with its own min, max and
         // truncated average.
         if (encTableName != null)
         {
            myTime = new BigDecimal(encMinTime * 1.0d);
            logMessage("Minimum encrypted query execution time (msec):"+trimDigits(myTime).toString());
            myTime = new BigDecimal(encMaxTime * 1.0d);
            logMessage("Maximum encrypted query execution time (msec):"+trimDigits(myTime).toString());
            myTime = new BigDecimal(encTotalTime/queriesExecuted);
            logMessage("Average encrypted query execution time (msec):"+trimDigits(myTime).toString());
         }
         if (encaudTableName != null)
         {
            myTime = new BigDecimal(encaudMinTime * 1.0d);
            logMessage("Minimum encrypted-audit query execution time (msec):"+trimDigits(myTime).toString());
            myTime = new BigDecimal(encaudMaxTime * 1.0d);
            logMessage("Maximum encrypted-audit query execution time (msec):"+trimDigits(myTime).toString());
            myTime = new BigDecimal(encaudTotalTime/queriesExecuted);
            logMessage("Average encrypted-audit query execution time (msec):"+trimDigits(myTime).toString());
         }
         if (preTableName != null)
         {
            myTime = new BigDecimal(preMinTime * 1.0d);
            logMessage("Minimum pre-encrypted query execution time (msec):"+trimDigits(myTime).toString());
            myTime = new BigDecimal(preMaxTime * 1.0d);
            logMessage("Maximum pre-encrypted query execution time (msec):"+trimDigits(myTime).toString());
            myTime = new BigDecimal(preTotalTime/queriesExecuted);
            logMessage("Average pre-encrypted query execution time (msec):"+trimDigits(myTime).toString());
         }
         if (postTableName != null)
         {
            myTime = new BigDecimal(postMinTime * 1.0d);
            logMessage("Minimum post-encrypted query execution time (msec):"+trimDigits(myTime).toString());
            myTime = new BigDecimal(postMaxTime * 1.0d);
            logMessage("Maximum post-encrypted query execution time (msec):"+trimDigits(myTime).toString());
            myTime = new BigDecimal(postTotalTime/queriesExecuted);
            logMessage("Average post-encrypted query execution time (msec):"+trimDigits(myTime).toString());
         }
            // Heap in use at the end, computed as total minus free memory in bytes.
            logMessage("Memory used: "+(rt.totalMemory()-rt.freeMemory()));

         }
         catch (SQLException ex)
         {
            // Any SQLException from connecting, preparing, the loop or a give-up rethrow lands
            // here. The thread prints the state, message and code, and ends.
            System.out.println("SQL Exception caught");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            ex.printStackTrace();
         }
         catch (ClassNotFoundException cnfe)
         {
            System.out.println("Unable to instantiate driver");
         }
         catch (Throwable excp)
         {
            // Catches everything else, including XAException from the XA calls and runtime errors,
            // and only prints the stack trace.
            excp.printStackTrace();
         }
      }  /* End if valid service, dbname, driverfile, shadowtable */
      else
      {
         // Each missing or invalid required option is reported on its own line, so one call may
         // print several of these messages.
         if (service == null)
         {
            System.out.println("No service specified");
            logMessage("No service specified");
         }

         if (dbname == null)
         {
            System.out.println("No database name specified");
            logMessage("No database name specified");
         }

         if (driverFileName == null)
         {
            System.out.println("No driver file specified");
            logMessage("No driver file specified");
         }

         // An absent numqueries option leaves the count at 0 and is reported here. Explicit bad
         // values have already returned above.
         if (numQueries <= 0)
         {
            System.out.println("Invalid number of queries: "+numQueries);
            logMessage("Invalid number of queries: "+numQueries);
         }

         if (shadowTableName == null)
         {
            System.out.println("No shadow table name specified");
            logMessage("No shadow table name specified");
         }
      }
   }
}
