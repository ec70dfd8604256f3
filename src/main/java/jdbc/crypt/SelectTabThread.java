/*
 * Reads (usernum, recordseq) pairs from a driver file and, for each pair, selects the matching row
 * from a shadow table and from up to four optional comparison tables, comparing each against the
 * shadow row column by column and timing every select. run() first parses its settings from
 * argList. It then either opens one connection by URL through DriverManager or, with JTA on, opens
 * two XA connections through JTAHelper against two databases. For each configured table it
 * prepares a record select and a rowid select on each open connection. Each loop pass queries the
 * shadow table first and reaches the other tables only when the shadow row is found; it logs
 * mismatches and rowids, then commits either per query or once after the loop. The static
 * gcCounter and gcSync are shared by every instance and request a collection on every tenth query
 * overall.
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
  This class runs a standard thread and executes queries on an
  unencrypted "shadow" table and optionally on one or more encrypted
  tables (encrypted, encrypted-audit, pre-encrypted, post-encrypted),
  comparing the records and timing the queries.
 */
public class SelectTabThread extends ThreadParent 
{
  /**
   * The metaquery is split in two so the bare table name (the catalog's file name holds no
   * schema) can go between the quotes. Each
   * returned row is one field of that table, in "_Field-Rpos" order. Only the row count is used,
   * as the number of columns to compare.
   */
  public static final String METAQUERY1
    = "select \"_Field\".\"_Field-Name\" from pub.\"_Field\" where "
    + "\"_Field\".\"_File-recid\" in "
    + "    (select rowid from pub.\"_File\" where \"_File\".\"_File-Name\"='";
  /**
   * Closes the quoted file name, the subquery and the ordering. The full text is METAQUERY1 +
   * table name + METAQUERY2, so for a table named shadow the query ends in "_File-Name"='shadow')
   * order by "_Field-Rpos". The name is pasted in exactly as given, with no schema prefix.
   */
  public static final String METAQUERY2
    = "') order by \"_Field-Rpos\"";

  /**
    Causes a garbage collection every now and then.
   */
  public static int gcCounter = 0;

  /**
    Synchronization object for garbage collector.
   */
  public static final Integer gcSync = new Integer(0);

  /**
   * Database URL for DataDirect OpenEdge driver
   */
  final static String URLBASE = "jdbc:datadirect:openedge://";

  /**
   * Driver name for DataDirect OpenEdge driver
   */
  final static String DRIVER = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

  /**
   * Number of digits past the decimal point in output
   */
  public static final int PRECISION = 3;

  /**
    This method truncates the argument to at most PRECISION digits
    past the decimal point.
    @param myN value to be trimmed
    @return value trimmed
   */
  public BigDecimal trimDigits(BigDecimal myN)
  {
    // Truncation works on the decimal string, not on the numeric scale, and cuts digits off
    // without rounding. Example: 12.34567 gives index of the point 2 and length 8; 8 - 2 = 6 is
    // greater than 4, so the substring up to 2 + 3 + 1 = 6 yields "12.345".
    String decString = myN.toString();

    // A value whose string has no point, such as a whole number of milliseconds, skips the cut and
    // is returned unchanged.
    if (decString.indexOf(".") >= 0)
    {
      // Length minus the point's index counts the point itself plus the digits after it, hence
      // PRECISION + 1. For "12.5", 4 - 2 = 2 is not greater than 4, so the value is kept.
      if ((decString.length() - decString.indexOf(".")) > (PRECISION + 1))
        return new BigDecimal(decString.substring(0,
          (decString.indexOf(".") + PRECISION + 1)));
    }

    // The argument instance itself is returned whenever no cut was needed.
    return myN;
  }

  /**
   * Runs the whole test in a single call. If settings are missing or invalid, it returns before
   * any connection is made; a bad debug level instead throws out of run. A failure while binding a
   * data source in JTA mode calls System.exit, which stops the whole JVM. Errors inside the main
   * try block are printed, and the thread then ends.
   */
  public void run()
  {
    // name strings
    String username      = null;
    String password      = null;
    String dbname        = null;
    String dbname2       = null;
    // Fixed database type passed to every JTAHelper bind and spy call; nothing in run changes it.
    String dbtype        = "progress";
    String hostname      = null;
    String service       = null;
    String service2      = null;
    String driverFileName= null;
    String schemaName    = null;
    String shadowTableName = null;
    String encTableName  = null;
    String encaudTableName  = null;
    String preTableName = null;
    String postTableName = null;
    String numQueriesText = null;
    String oneXactText = null;
    String useJtaText = null;
    String spyOnText = null;
    String spyLogFile = null;
    String debugLevelText = null;

    // URL
    String URL = null;

    // JTA object
    JTAHelper helper = new JTAHelper();

    // XID objects
    XidImpl xid = null;
    // Second transaction branch id. It is paired with xaRes2, while xid goes with xaRes, in every
    // start, end, prepare, commit and rollback.
    XidImpl xid2 = null;

    // log writer
    LogWriter lw = null;

    // XAConnection objects
    XAConnection xaCon = null;
    XAConnection xaCon2 = null;

    // XAResource objects
    XAResource xaRes = null;
    XAResource xaRes2 = null;

    // connection objects
    Connection          con = null;
    Connection          con2 = null;
    Statement           st = null;
    PreparedStatement   shadowPst = null;
    PreparedStatement   shadowPst2 = null;
    PreparedStatement   encPst = null;
    PreparedStatement   encPst2 = null;
    PreparedStatement   encaudPst = null;
    PreparedStatement   encaudPst2 = null;
    PreparedStatement   prePst = null;
    PreparedStatement   prePst2 = null;
    PreparedStatement   postPst = null;
    PreparedStatement   postPst2 = null;
    PreparedStatement   shadowRowidPst = null;
    PreparedStatement   shadowRowidPst2 = null;
    PreparedStatement   encRowidPst = null;
    PreparedStatement   encRowidPst2 = null;
    PreparedStatement   encaudRowidPst = null;
    PreparedStatement   encaudRowidPst2 = null;
    PreparedStatement   preRowidPst = null;
    PreparedStatement   preRowidPst2 = null;
    PreparedStatement   postRowidPst = null;
    PreparedStatement   postRowidPst2 = null;
    ResultSet           shadowRs = null;
    ResultSet           shadowRs2 = null;
    ResultSet           encRs = null;
    ResultSet           encRs2 = null;
    ResultSet           encaudRs = null;
    ResultSet           encaudRs2 = null;
    ResultSet           preRs = null;
    ResultSet           preRs2 = null;
    ResultSet           postRs = null;
    ResultSet           postRs2 = null;
    ResultSet           rs = null;
    // Read only at the very end to report memory in use.
    Runtime              rt = Runtime.getRuntime();

    // helper instance
    UsernumRecordseq    userReq = new UsernumRecordseq();

    // primitives
    int                 debugLevel = 0;
    int                 numQueries = 0;
    int                 rc = 0;
    int                 ret1 = 0;
    int                 ret2 = 0;
    int                 userNumber = 0;
    int                 recordSeqNumber = 0;
    int                 queriesExecuted = 0;
    int                 fieldCount = 0;
    long                shadowRecid = 0;
    long                shadowRecid2 = 0;
    long                encRecid = 0;
    long                encRecid2 = 0;
    long                encaudRecid = 0;
    long                encaudRecid2 = 0;
    long                preRecid = 0;
    long                preRecid2 = 0;
    long                postRecid = 0;
    long                postRecid2 = 0;
    Object              shadowFieldValue = null;
    Object              shadowFieldValue2 = null;
    Object              encFieldValue = null;
    Object              encFieldValue2 = null;
    Object              encaudFieldValue = null;
    Object              encaudFieldValue2 = null;
    Object              preFieldValue = null;
    Object              preFieldValue2 = null;
    Object              postFieldValue = null;
    Object              postFieldValue2 = null;
    long                shadowQueryStartTime = 0;
    long                shadowQueryEndTime = 0;
    // Sentinels for the running minimum and maximum, so the first measured delta replaces both. If
    // no shadow row is ever found, the final report prints these sentinel values unchanged.
    long                shadowMinTime = Integer.MAX_VALUE;
    long                shadowMaxTime = Integer.MIN_VALUE;
    long                shadowDeltaTime = 0;
    long                shadowTotalTime = 0;
    long                encQueryStartTime = 0;
    long                encaudQueryEndTime = 0;
    long                preQueryStartTime = 0;
    long                postQueryStartTime = 0;
    long                encQueryEndTime = 0;
    long                encaudQueryStartTime = 0;
    long                preQueryEndTime = 0;
    long                postQueryEndTime = 0;
    // Same sentinel scheme for each optional table; each table keeps its own min, max and total so
    // they are reported separately.
    long                encMinTime = Integer.MAX_VALUE;
    long                encaudMinTime = Integer.MAX_VALUE;
    long                preMinTime = Integer.MAX_VALUE;
    long                postMinTime = Integer.MAX_VALUE;
    long                encMaxTime = Integer.MIN_VALUE;
    long                encaudMaxTime = Integer.MIN_VALUE;
    long                preMaxTime = Integer.MIN_VALUE;
    long                postMaxTime = Integer.MIN_VALUE;
    long                encTotalTime = 0;
    long                encaudTotalTime = 0;
    long                preTotalTime = 0;
    long                postTotalTime = 0;
    long                totalStartTime = 0;
    long                totalEndTime = 0;
    long                totalDeltaTime = 0;
    long                deltaTime = 0;
    double              averageTime = 0;
    BigDecimal          myTime = null;
    // Reused for each table in turn. It stays true when JTA is off, so the row-found tests then
    // depend on the main connection alone.
    boolean             jtaRecordFound = false;
    // Row-found flags, one per table per connection. They are set at the start of each query and
    // combined later to decide whether that query's timings and comparisons count.
    boolean             encRecordFound = false;
    boolean             encRecordFound2 = false;
    boolean             encaudRecordFound = false;
    boolean             encaudRecordFound2 = false;
    boolean             preRecordFound = false;
    boolean             preRecordFound2 = false;
    boolean             postRecordFound = false;
    boolean             postRecordFound2 = false;
    // Equality flags start true for each query and are only combined with &=, so one differing
    // column leaves them false for the rest of that query.
    boolean             encAndShadowAreEqual = false;
    boolean             enc2AndShadow2AreEqual = false;
    boolean             encaudAndShadowAreEqual = false;
    boolean             encaud2AndShadow2AreEqual = false;
    boolean             preAndShadowAreEqual = false;
    boolean             pre2AndShadow2AreEqual = false;
    boolean             postAndShadowAreEqual = false;
    boolean             post2AndShadow2AreEqual = false;
    boolean             spyOn = false;
    boolean             oneXact = false;
    boolean             useJta = false;

    // set command line arguments
    username      = (String)argList.get("$username");
    password      = (String)argList.get("$password");
    dbname        = (String)argList.get("$dbname");
    dbname2       = (String)argList.get("dbname2");
    hostname      = (String)argList.get("$host");
    service       = (String)argList.get("$service");
    service2      = (String)argList.get("service2");
    driverFileName= (String)argList.get("driverfile");
    schemaName    = (String)argList.get("schema");
    shadowTableName = (String)argList.get("shadowtable");
    encTableName  = (String)argList.get("enctable");
    encaudTableName  = (String)argList.get("encaudtable");
    preTableName = (String)argList.get("pretable");
    postTableName = (String)argList.get("posttable");
    numQueriesText = (String)argList.get("numqueries");
    oneXactText = (String)argList.get("onexact");
    useJtaText = (String)argList.get("usejta");
    spyOnText = (String)argList.get("spy");
    spyLogFile = (String)argList.get("spylog");
    debugLevelText = (String)argList.get("debuglevel");

    // Accepts yes, no, true or false in any letter case. Any other text prints a warning and
    // counts as true, and an absent setting means false.
    if (spyOnText != null)
    {
      // Example: "Yes" passes the test and sets spyOn true, while "on" fails it, is replaced by
      // "true" and also sets spyOn true.
      if (! (spyOnText.equalsIgnoreCase("yes") ||
             spyOnText.equalsIgnoreCase("no") ||
             spyOnText.equalsIgnoreCase("true") ||
             spyOnText.equalsIgnoreCase("false")))
      {
        System.out.println("Invalid spy setting " + spyOnText);
        System.out.println("Assuming true");
        spyOnText = "true";
      }
      spyOn = spyOnText.equalsIgnoreCase("yes") ||
              spyOnText.equalsIgnoreCase("true");
    }
    else
    {
      spyOn = false;
    }

    // Same four-word rule for usejta: unknown text counts as true, and absence means false.
    if (useJtaText != null)
    {
      if (! (useJtaText.equalsIgnoreCase("yes") ||
             useJtaText.equalsIgnoreCase("no") ||
             useJtaText.equalsIgnoreCase("true") ||
             useJtaText.equalsIgnoreCase("false")))
      {
        System.out.println("Invalid spy setting " + useJtaText);
        System.out.println("Assuming true");
        useJtaText = "true";
      }
      useJta = useJtaText.equalsIgnoreCase("yes") ||
              useJtaText.equalsIgnoreCase("true");
    }
    else
    {
      useJta = false;
    }

    // The debug level must parse as an int from 0 to 5 and defaults to 1 when absent. This code
    // runs before the main try block, so an invalid value throws IllegalArgumentException out of
    // run instead of being printed.
    if (debugLevelText != null)
    {
      // try "numeric-ness" of debugging level
      try
      {
        // Example: "7" parses but fails the bounds test; "x" throws NumberFormatException, which
        // is caught and rethrown as IllegalArgumentException.
        debugLevel = Integer.parseInt(debugLevelText);
        // check debug level bounds
        if (debugLevel < 0 || debugLevel > 5)
        {
          throw new IllegalArgumentException(
              "JTAINVDBGLVL - Debug level must be between 0 and 5");
        }
      }
      // treat a non-numeric value as an error
      catch (NumberFormatException nfe)
      {
        throw new IllegalArgumentException(
            "JTAINVDBGLVL - Debug level must be numeric");
      }
    }
    else
    {
      debugLevel = 1;
    }

    // The schema only prefixes the prepared selects; the metaquery and the session query always
    // name pub themselves.
    if (schemaName == null) schemaName = "pub";

    if (oneXactText == null)
    {
      oneXact = false;
    }
    else
    {
      // Only "true", in any letter case, turns on the single transaction; unlike spy and usejta,
      // "yes" here means false.
      oneXact = oneXactText.equalsIgnoreCase("true");
    }

    // An absent numqueries leaves numQueries at 0, which the required-settings check below
    // rejects.
    if (numQueriesText != null)
    {
      // try "numeric-ness" of number of queries
      try
      {
        // Zero or a negative count is reported and ends run at once. Example: "-5" parses to -5
        // and returns here.
        numQueries = Integer.parseInt(numQueriesText);
        if (numQueries <= 0)
        {
          System.out.println(
            "Illegal number of queries: " + numQueriesText);
          logMessage("Illegal number of queries: " + numQueriesText);
          return;
        }
      }
      // treat a non-numeric value as an error
      catch (NumberFormatException nfe)
      {
        System.out.println( "Illegal number of queries: " + numQueriesText);
        logMessage("Illegal number of queries: " + numQueriesText);
        return;
      }
    }

    // Every missing required setting is reported together, so one run lists all of them before
    // returning. hostname is not checked, so a null host ends up in the URL text as "null".
    if (service     == null || dbname       == null ||
        driverFileName == null ||
        numQueries    <= 0 ||
        shadowTableName == null)
    {
      if (service     == null)
      {
        System.out.println("No service specified");
        logMessage("No service specified");
      }

      if (dbname    == null)
      {
        System.out.println("No database name specified");
        logMessage("No database name specified");
      }

      if (driverFileName == null)
      {
        System.out.println("No driver file specified");
        logMessage("No driver file specified");
      }

      if (numQueries <= 0)
      {
        System.out.println("Invalid number of queries: " + numQueries);
        logMessage("Invalid number of queries: " + numQueries);
      }

      if (shadowTableName == null)
      {
        System.out.println("No shadow table name specified");
        logMessage("No shadow table name specified");
      }

      return;
    }

    // JTA mode needs a second service and a second database for the second XA connection. Both are
    // checked and reported before returning.
    if (useJta && (service2 == null || dbname2 == null))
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

    // initialize LogWriter and JTAHelper instances
    if (useJta)
    {
      // A LogWriter exists only in JTA mode; it is built from the debug level and handed to the
      // helper before any bind.
      lw = new LogWriter(debugLevel);
      helper.setLogWriter(lw);

      /*
      **  Bind data sources
      */
      try
      {
        lw.logMessage("Binding datasource and pooled connection");
        // Each database gets a DataSource and a pooled-connection DataSource bound by name.
        // getXAConnection later looks them up by dbname and dbname2, so these binds must come
        // first.
        helper.bindDataSource(dbtype, dbname, hostname,
                              service, username, password);
        helper.bindPooledConnectionDataSource(dbname);

        helper.bindDataSource(dbtype, dbname2, hostname,
                              service2, username, password);
        helper.bindPooledConnectionDataSource(dbname2);

        lw.logMessage("Bound datasources and pooled connections");
      }
      catch (NamingException ne)
      {
        lw.logMessage("Naming exception binding DataSource");
        System.out.println("Naming exception binding DataSource");
        // System.exit ends the JVM with status 1, which stops every other running thread as well
        // as this one.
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

    // read driver file
    try
    {
      // The driver file is opened before any connection is made, so a missing file ends run
      // without any database cleanup. FileNotFoundException is a subclass of IOException and must
      // be caught first.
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
      System.out.println("IOException opening driver file " +
                         driverFileName);
      System.out.println(ioe.getMessage());
      logMessage("IOException opening driver file " + driverFileName);
      logMessage(ioe.getMessage());
      return;
    }

    // build URL depending on whether the service is a port number
    try
    {
      // A numeric service is used as the port. Example: service "5000" gives URLBASE +
      // host:5000;databaseName=db. A non-numeric service falls to the catch, giving
      // host:-1;databaseName=db;serviceName=svc.
      Integer.parseInt(service);
      URL = URLBASE + hostname + ":" + service + ";databaseName=" + dbname;
    }
    catch (NumberFormatException nfe)
    {
      URL = URLBASE + hostname + ":-1;databaseName=" + dbname +
            ";serviceName=" + service;
    }

    // Elapsed client time runs from here to after all connections are closed, so it includes
    // connecting, preparing statements and cleanup as well as the queries.
    totalStartTime = System.currentTimeMillis();
    try
    {
      // open connection to first database
      if (useJta)
      {
        // Spy attributes are set on both data sources before any XA connection is obtained from
        // them. They use the spylog file name given in the settings.
        if (spyOn)
        {
          helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile,
              true, true);
          helper.setDataSourceSpyAttributes(dbtype, dbname2, spyLogFile,
              true, true);
        }
        
        if (threadDebugFlag) logMessage("Connecting to " + 
            dbname + ", " + dbname2);
        // The first XA connection yields both the XAResource that controls the transaction branch
        // and the ordinary Connection used for statements.
        xaCon = helper.getXAConnection(dbname);
        xaRes = xaCon.getXAResource();
        con = xaCon.getConnection();
        // With autocommit off, no statement commits on its own; the work is ended only by the
        // XAResource calls or by con.commit.
        con.setAutoCommit(false);
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        // Branch ids 1 and 2 keep the two transaction branches distinct for the prepare and commit
        // steps.
        xid = helper.getXid(1, dbname);

        // open connection to second database
        xaCon2 = helper.getXAConnection(dbname2);
        xaRes2 = xaCon2.getXAResource();
        con2 = xaCon2.getConnection();
        con2.setAutoCommit(false);
        con2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        xid2 = helper.getXid(2, dbname);
      }
      // not JTA, load the driver and connect by URL
      else
      {
        // Loads the driver class by name before DriverManager is asked for a connection. A missing
        // class surfaces in the ClassNotFoundException handler at the end.
        Class.forName(DRIVER);

        if (threadDebugFlag) logMessage("Driver instantiated");
        if (spyOn)
        {
          // In URL mode the spy log always goes to spy.log; the spylog setting is used only in JTA
          // mode.
          URL = URL + ";SpyAttributes=(log=(file)spy.log" +
                    ";logTName=yes;timestamp=yes)";
        }

        if (threadDebugFlag) logMessage("Connecting to " + URL);
        con = DriverManager.getConnection(URL, username, password);
        con.setAutoCommit(false);
        // The URL connection reads uncommitted data, matching the "with (nolock)" hint on its
        // selects; the JTA connections use READ_COMMITTED instead.
        con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      }

      // query metaschema table, count fields of the shadow table
      st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                               ResultSet.CONCUR_UPDATABLE);

      // run the metaquery
      rs = st.executeQuery(METAQUERY1 + shadowTableName + METAQUERY2);

      // Only the row count matters: one row per field of the shadow table. Example: a five-field
      // table gives fieldCount 5, so columns 1 to 5 are compared. Every compared table must have
      // at least this many columns, or getObject raises SQLException.
      fieldCount = 0;
      while (rs.next()) fieldCount++;
      rs.close();

      // run the query to get ID of session
      rs = st.executeQuery(
        "select \"_MyConn-UserId\", \"_MyConn-Pid\" from " +
        "pub.\"_MyConnection\"");
  
      // The session's user and process ids are logged once per thread; an empty result is logged
      // but does not stop the run.
      if (rs.next())
      {
        logMessage("Client user ID: " + rs.getInt(1));
        logMessage("Client server ID: " + rs.getInt(2));
      }
      else logMessage("Process and client ID not available");

      // The scrollable statement is needed only for these two setup queries and is closed before
      // the loop.
      rs.close();
      st.close();

      // create select statement
      shadowPst = con.prepareStatement(
        "select * from " + 
            schemaName + "." + shadowTableName +
            " where usernum = ? and recordseq = ? with (nolock)",
            ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
      // create rowid query statement
      shadowRowidPst = con.prepareStatement(
        "select rowid, usernum, recordseq from " + 
            schemaName + "." + shadowTableName +
            " where usernum = ? and recordseq = ? with (nolock)",
            ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);

      // On the second connection the record select uses "for update" with an updatable result set,
      // while its rowid select keeps "with (nolock)".
      if (useJta)
      {
        // create select statement
        shadowPst2 = con2.prepareStatement(
          "select * from " + 
              schemaName + "." + shadowTableName +
               " where usernum = ? and recordseq = ? for update",
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_UPDATABLE);
        // create rowid query statement
        shadowRowidPst2 = con2.prepareStatement(
          "select rowid, usernum, recordseq from " + 
              schemaName + "." + shadowTableName +
              " where usernum = ? and recordseq = ? with (nolock)",
              ResultSet.TYPE_SCROLL_INSENSITIVE,
              ResultSet.CONCUR_READ_ONLY);
      }

      // Each optional table gets the same statement pair as the shadow table. A null table name
      // leaves its statements null, and every later use is guarded by the same null test.
      if (encTableName != null)
      {
        encPst = con.prepareStatement(
                  "select * from " + 
                      schemaName + "." + encTableName +
                      " where usernum = ? and recordseq = ? with (nolock)",
                      ResultSet.TYPE_SCROLL_INSENSITIVE,
                      ResultSet.CONCUR_READ_ONLY);

        encRowidPst = con.prepareStatement(
                      "select rowid, usernum, recordseq from " + 
                          schemaName + "." + encTableName +
                          " where usernum = ? and recordseq = ? with (nolock)",
                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                          ResultSet.CONCUR_READ_ONLY);

        if (useJta)
        {
          encPst2 = con2.prepareStatement(
                    "select * from " + 
                        schemaName + "." + encTableName +
                        " where usernum = ? and recordseq = ? for update",
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);

          encRowidPst2 = con2.prepareStatement(
                         "select rowid, usernum, recordseq from " + 
                             schemaName + "." + encTableName +
                             " where usernum = ? and recordseq = ? with (nolock)",
                             ResultSet.TYPE_SCROLL_INSENSITIVE,
                             ResultSet.CONCUR_READ_ONLY);
        }
      }

      // Same pair of statements for the encrypted-audit table, plus the second-connection pair in
      // JTA mode.
      if (encaudTableName != null)
      {
        encaudPst = con.prepareStatement(
                  "select * from " + 
                      schemaName + "." + encaudTableName +
                      " where usernum = ? and recordseq = ? with (nolock)",
                      ResultSet.TYPE_SCROLL_INSENSITIVE,
                      ResultSet.CONCUR_READ_ONLY);

        encaudRowidPst = con.prepareStatement(
                      "select rowid, usernum, recordseq from " + 
                          schemaName + "." + encaudTableName +
                          " where usernum = ? and recordseq = ? with (nolock)",
                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                          ResultSet.CONCUR_READ_ONLY);

        if (useJta)
        {
          encaudPst2 = con2.prepareStatement(
                    "select * from " + 
                        schemaName + "." + encaudTableName +
                        " where usernum = ? and recordseq = ? for update",
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);

          encaudRowidPst2 = con2.prepareStatement(
                         "select rowid, usernum, recordseq from " + 
                             schemaName + "." + encaudTableName +
                             " where usernum = ? and recordseq = ? with (nolock)",
                             ResultSet.TYPE_SCROLL_INSENSITIVE,
                             ResultSet.CONCUR_READ_ONLY);
        }
      }

      // Same pair of statements for the pre-encrypted table.
      if (preTableName != null)
      {
        prePst = con.prepareStatement(
                 "select * from " + 
                     schemaName + "." + preTableName +
                     " where usernum = ? and recordseq = ? with (nolock)",
                     ResultSet.TYPE_SCROLL_INSENSITIVE,
                     ResultSet.CONCUR_READ_ONLY);

        preRowidPst = con.prepareStatement(
                      "select rowid, usernum, recordseq from " + 
                          schemaName + "." + preTableName +
                          " where usernum = ? and recordseq = ? with (nolock)",
                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                          ResultSet.CONCUR_READ_ONLY);

        if (useJta)
        {
          prePst2 = con2.prepareStatement(
                   "select * from " + 
                       schemaName + "." + preTableName +
                       " where usernum = ? and recordseq = ? for update",
                       ResultSet.TYPE_SCROLL_INSENSITIVE,
                       ResultSet.CONCUR_UPDATABLE);

          preRowidPst2 = con2.prepareStatement(
                         "select rowid, usernum, recordseq from " + 
                             schemaName + "." + preTableName +
                             " where usernum = ? and recordseq = ? with (nolock)",
                             ResultSet.TYPE_SCROLL_INSENSITIVE,
                             ResultSet.CONCUR_READ_ONLY);
        }
      }

      // Same pair of statements for the post-encrypted table.
      if (postTableName != null)
      {
        postPst = con.prepareStatement(
                  "select * from " + 
                      schemaName + "." + postTableName +
                      " where usernum = ? and recordseq = ? with (nolock)",
                      ResultSet.TYPE_SCROLL_INSENSITIVE,
                      ResultSet.CONCUR_READ_ONLY);

        postRowidPst = con.prepareStatement(
                       "select rowid, usernum, recordseq from " + 
                           schemaName + "." + postTableName +
                           " where usernum = ? and recordseq = ? with (nolock)",
                           ResultSet.TYPE_SCROLL_INSENSITIVE,
                           ResultSet.CONCUR_READ_ONLY);

        if (useJta)
        {
          postPst2 = con2.prepareStatement(
                    "select * from " + 
                        schemaName + "." + postTableName +
                        " where usernum = ? and recordseq = ? for update",
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);

          postRowidPst2 = con2.prepareStatement(
                          "select rowid, usernum, recordseq from " + 
                              schemaName + "." + postTableName +
                              " where usernum = ? and recordseq = ? with (nolock)",
                              ResultSet.TYPE_SCROLL_INSENSITIVE,
                              ResultSet.CONCUR_READ_ONLY);
        }
      }

      // In single-transaction mode, one branch per database is started here and spans every query;
      // it is ended, prepared and committed only after the loop.
      if (useJta && oneXact)
      {
        xaRes.start(xid, XAResource.TMNOFLAGS);
        xaRes2.start(xid2, XAResource.TMNOFLAGS);
      }

      // execute the queries
      queriesExecuted = 0;
      // Runs numQueries passes. The only early exit inside the loop is an IOException while
      // reading the driver file.
      while (queriesExecuted < numQueries)
      {
        // get usernum and recordseq
        try
        {
          // The returned code is stored in rc only; the loop reads the pair through getUsernum and
          // getRecordseq afterwards.
          rc = userReq.getUsernumRecordseqPair();
        }
        catch (IOException ioe)
        {
          System.out.println("IOException reading driver file " +
                             driverFileName);
          System.out.println(ioe.getMessage());
          logMessage("IOException reading driver file " + driverFileName);
          logMessage(ioe.getMessage());

          // On a read failure, every statement that was prepared is closed under the same null and
          // JTA tests used to create it. Then the connections are closed and the data sources
          // unbound, and run returns without printing statistics.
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
            helper.unbindSources(dbname);
            helper.unbindSources(dbname2);
          }
          return;
        }

        // In per-query mode, each pass starts fresh branches on both databases. They are ended and
        // settled at the bottom of the same pass.
        if (useJta && !oneXact)
        {
          xaRes.start(xid, XAResource.TMNOFLAGS);
          xaRes2.start(xid2, XAResource.TMNOFLAGS);
        }

        // The counter is incremented before the queries, so a pass that finds no row still counts
        // toward the progress messages and the average divisor.
        queriesExecuted++;
        userNumber = userReq.getUsernum();
        recordSeqNumber = userReq.getRecordseq();

        // The same key binds both parameters of every select in this pass: parameter 1 is usernum
        // and parameter 2 is recordseq.
        shadowPst.setInt(1, userNumber);
        shadowPst.setInt(2, recordSeqNumber);

        if (useJta)
        {
          shadowPst2.setInt(1, userNumber);
          shadowPst2.setInt(2, recordSeqNumber);
        }

        // time the shadow table query
        shadowQueryStartTime = System.currentTimeMillis();

        // execute JTA query
        jtaRecordFound = true;
        // The start time is taken before this second-database select, so in JTA mode the measured
        // shadow time covers both selects.
        if (useJta)
        {
          shadowRs2 = shadowPst2.executeQuery();
          // next() moves to the first row. A miss is logged, the result set is closed, and the
          // flag then keeps the main-table branch below from running.
          if (!shadowRs2.next())
          {
            logMessage("No record found in JTA DB table " +
                       shadowTableName +
                       " for (usernum, recordseq) = " +
                       userNumber + " " + recordSeqNumber);
            jtaRecordFound = false;
            shadowRs2.close();
          }
        }

        shadowRs = shadowPst.executeQuery();
        shadowQueryEndTime = System.currentTimeMillis();

        // Both databases must have produced the shadow row. shadowRs.next() runs first in every
        // case, so its cursor is positioned on the row used by the column comparisons below.
        if (shadowRs.next() && jtaRecordFound)
        {
          // get record ID
          shadowRowidPst.setInt(1, userNumber);
          shadowRowidPst.setInt(2, recordSeqNumber);

          // run the query to get the record ID
          rs = shadowRowidPst.executeQuery();
          // The row was just found with the same key, so next() is expected to succeed. getInt(1)
          // widens the rowid into the long variable.
          rs.next();
          shadowRecid = rs.getInt(1);
          rs.close();

          if (useJta)
          {
            // get record ID
            shadowRowidPst2.setInt(1, userNumber);
            shadowRowidPst2.setInt(2, recordSeqNumber);
  
            // run the query to get the record ID
            rs = shadowRowidPst2.executeQuery();
            rs.next();
            shadowRecid2 = rs.getInt(1);
            rs.close();
          }

          // compute time
          deltaTime = shadowQueryEndTime - shadowQueryStartTime;

          // avoid potential clock blip here
          if (deltaTime < 0) deltaTime = 0;

          // The per-query time is logged only when the thread's debug flag is on; min, max and
          // total are updated whether or not it is logged.
          if (threadDebugFlag)
            logMessage("Shadow query time (msec): " + deltaTime);

          // Example: deltas 4, 7 and 2 over three passes give min 2, max 7 and total 13.
          if (deltaTime < shadowMinTime) shadowMinTime = deltaTime;
          if (deltaTime > shadowMaxTime) shadowMaxTime = deltaTime;
          shadowTotalTime += deltaTime;

          // tables that are not configured count as found; each
          // configured table resets its flags before it is queried
          encRecordFound = true;
          encRecordFound2 = true;
          encaudRecordFound = true;
          encaudRecordFound2 = true;
          preRecordFound = true;
          preRecordFound2 = true;
          postRecordFound = true;
          postRecordFound2 = true;

          // check the encrypted table
          if (encTableName != null)
          {
            // The found flag starts false and becomes true only after the comparison finishes. The
            // equality flags start true so the &= steps can only clear them.
            encRecordFound = false;
            encAndShadowAreEqual = true;
            enc2AndShadow2AreEqual = true;

            encPst.setInt(1, userNumber);
            encPst.setInt(2, recordSeqNumber);

            if (useJta)
            {
              encPst2.setInt(1, userNumber);
              encPst2.setInt(2, recordSeqNumber);
            }

            // time the encrypted table query
            encQueryStartTime = System.currentTimeMillis();
        
            // execute JTA query
            jtaRecordFound = true;
            // As for the shadow table, this timing window covers the second-database select in JTA
            // mode.
            if (useJta)
            {
              encRs2 = encPst2.executeQuery();
              if (!encRs2.next())
              {
                logMessage("No record found in JTA DB table " +
                           encTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber);
                jtaRecordFound = false;
                encRs2.close();
              }
            }

            encRs = encPst.executeQuery();
            // The end time is taken right after the main select; the rowid lookup and the
            // comparison are outside the timed window.
            encQueryEndTime = System.currentTimeMillis();
  
            // Both connections must return the row before any comparison is made.
            if (encRs.next() && jtaRecordFound)
            {
              encRowidPst.setInt(1, userNumber);
              encRowidPst.setInt(2, recordSeqNumber);
  
              // run the query to get the record ID
              rs = encRowidPst.executeQuery();
              rs.next();
              encRecid = rs.getInt(1);
              rs.close();

              if (useJta)
              {
                // get record ID
                encRowidPst2.setInt(1, userNumber);
                encRowidPst2.setInt(2, recordSeqNumber);

                // run the query to get the record ID
                rs = encRowidPst2.executeQuery();
                rs.next();
                encRecid2 = rs.getInt(1);
                rs.close();
              }

              // compare the two records field by field;
              // JDBC column indexes start with 1
              for (int i = 1; i <= fieldCount; i++)
              {
                // Compares columns null-safely: two nulls match, one null against a value does
                // not, and two values match by equals. Example: (1, "a", null) against (1, "a",
                // null) stays true; against (1, "b", null) it turns false at column 2 and stays
                // false.
                shadowFieldValue = shadowRs.getObject(i);
                encFieldValue = encRs.getObject(i);
                
                if (shadowFieldValue != null && encFieldValue != null)
                {
                  // equals also compares the objects' classes, so the same number returned as
                  // different Java types counts as unequal.
                  encAndShadowAreEqual &= shadowRs.getObject(i).
                    equals(encRs.getObject(i));
                }
                else if (shadowFieldValue == null && encFieldValue == null)
                {
                  encAndShadowAreEqual &= true;
                }
                else
                {
                  encAndShadowAreEqual &= false;
                }
              }
              encRs.close();
              // Marked found only after the whole row has been compared, so a later test of the
              // flag implies the equality flag is final for this query.
              encRecordFound = true;

              if (useJta)
              {
                // The second-database row is compared against the second-database shadow row, so
                // each database is checked against its own shadow copy.
                for (int i = 1; i <= fieldCount; i++)
                {
                  shadowFieldValue2 = shadowRs2.getObject(i);
                  encFieldValue2 = encRs2.getObject(i);
                  
                  if (shadowFieldValue2 != null && encFieldValue2 != null)
                  {
                    enc2AndShadow2AreEqual &= shadowRs2.getObject(i).
                      equals(encRs2.getObject(i));
                  }
                  else if (shadowFieldValue2 == null && encFieldValue2 == null)
                  {
                    enc2AndShadow2AreEqual &= true;
                    }
                  else
                  {
                    enc2AndShadow2AreEqual &= false;
                  }
                }
                encRs2.close();
                encRecordFound2 = true;
              }
            }
            else
            {
              // On a miss, the found flag stays false, and the gate after the table blocks leaves
              // this query out of every table's statistics.
              encRs.close();
            }
          }

          // check the encrypted-audit table
          if (encaudTableName != null)
          {
            // Same reset, timed query and comparison pattern as the encrypted table, with its own
            // flags and timings.
            encaudRecordFound = false;
            encaudAndShadowAreEqual = true;
            encaud2AndShadow2AreEqual = true;

            encaudPst.setInt(1, userNumber);
            encaudPst.setInt(2, recordSeqNumber);

            if (useJta)
            {
              encaudPst2.setInt(1, userNumber);
              encaudPst2.setInt(2, recordSeqNumber);
            }

            // time the encrypted-audit table query
            encaudQueryStartTime = System.currentTimeMillis();
        
            // execute JTA query
            jtaRecordFound = true;
            if (useJta)
            {
              encaudRs2 = encaudPst2.executeQuery();
              if (!encaudRs2.next())
              {
                logMessage("No record found in JTA DB table " +
                           encaudTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber);
                jtaRecordFound = false;
                encaudRs2.close();
              }
            }

            encaudRs = encaudPst.executeQuery();
            encaudQueryEndTime = System.currentTimeMillis();
  
            // The row must exist on both connections, as for the encrypted table.
            if (encaudRs.next() && jtaRecordFound)
            {
              encaudRowidPst.setInt(1, userNumber);
              encaudRowidPst.setInt(2, recordSeqNumber);
  
              // run the query to get the record ID
              rs = encaudRowidPst.executeQuery();
              rs.next();
              encaudRecid = rs.getInt(1);
              rs.close();

              if (useJta)
              {
                // get record ID
                encaudRowidPst2.setInt(1, userNumber);
                encaudRowidPst2.setInt(2, recordSeqNumber);

                // run the query to get the record ID
                rs = encaudRowidPst2.executeQuery();
                rs.next();
                encaudRecid2 = rs.getInt(1);
                rs.close();
              }

              // compare the two records field by field;
              // JDBC column indexes start with 1
              for (int i = 1; i <= fieldCount; i++)
              {
                // Same null-safe, column-by-column comparison against the main shadow row.
                shadowFieldValue = shadowRs.getObject(i);
                encaudFieldValue = encaudRs.getObject(i);
                
                if (shadowFieldValue != null && encaudFieldValue != null)
                {
                  encaudAndShadowAreEqual &= shadowRs.getObject(i).
                    equals(encaudRs.getObject(i));
                }
                else if (shadowFieldValue == null && encaudFieldValue == null)
                {
                  encaudAndShadowAreEqual &= true;
                }
                else
                {
                  encaudAndShadowAreEqual &= false;
                }
              }
              encaudRs.close();
              encaudRecordFound = true;

              if (useJta)
              {
                // Second-database comparison against the second shadow row, run only in JTA mode.
                for (int i = 1; i <= fieldCount; i++)
                {
                  shadowFieldValue2 = shadowRs2.getObject(i);
                  encaudFieldValue2 = encaudRs2.getObject(i);
                  
                  if (shadowFieldValue2 != null && encaudFieldValue2 != null)
                  {
                    encaud2AndShadow2AreEqual &= shadowRs2.getObject(i).
                      equals(encaudRs2.getObject(i));
                  }
                  else if (shadowFieldValue2 == null &&
                           encaudFieldValue2 == null)
                  {
                    encaud2AndShadow2AreEqual &= true;
                    }
                  else
                  {
                    encaud2AndShadow2AreEqual &= false;
                  }
                }
                encaudRs2.close();
                encaudRecordFound2 = true;
              }
            }
            else
            {
              encaudRs.close();
            }
          }

          // check the pre-encrypted table
          if (preTableName != null)
          {
            // Same pattern again for the pre-encrypted table.
            preRecordFound = false;
            preAndShadowAreEqual = true;
            pre2AndShadow2AreEqual = true;

            prePst.setInt(1, userNumber);
            prePst.setInt(2, recordSeqNumber);

            if (useJta)
            {
              prePst2.setInt(1, userNumber);
              prePst2.setInt(2, recordSeqNumber);
            }

            // time the pre-encrypted table query
            preQueryStartTime = System.currentTimeMillis();
        
            // execute JTA query
            jtaRecordFound = true;
            if (useJta)
            {
              preRs2 = prePst2.executeQuery();
              if (!preRs2.next())
              {
                logMessage("No record found in JTA DB table " +
                           preTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber);
                jtaRecordFound = false;
                preRs2.close();
              }
            }
            preRs = prePst.executeQuery();
            preQueryEndTime = System.currentTimeMillis();
  
            // Requires the row on both connections before the rowid lookup and the comparison.
            if (preRs.next() && jtaRecordFound)
            {
              preRowidPst.setInt(1, userNumber);
              preRowidPst.setInt(2, recordSeqNumber);
  
              // run the query to get the record ID
              rs = preRowidPst.executeQuery();
              rs.next();
              preRecid = rs.getInt(1);
              rs.close();

              if (useJta)
              {
                // get record ID
                preRowidPst2.setInt(1, userNumber);
                preRowidPst2.setInt(2, recordSeqNumber);

                // run the query to get the record ID
                rs = preRowidPst2.executeQuery();
                rs.next();
                preRecid2 = rs.getInt(1);
                rs.close();
              }

              // compare the two records field by field;
              // JDBC column indexes start with 1
              for (int i = 1; i <= fieldCount; i++)
              {
                // Same null-safe comparison, columns 1 to fieldCount.
                shadowFieldValue = shadowRs.getObject(i);
                preFieldValue = preRs.getObject(i);

                if (shadowFieldValue != null && preFieldValue != null)
                {
                  preAndShadowAreEqual &= shadowRs.getObject(i).
                    equals(preRs.getObject(i));
                }
                else if (shadowFieldValue == null && preFieldValue == null)
                {
                  preAndShadowAreEqual &= true;
                }
                else
                {
                  preAndShadowAreEqual &= false;
                }
              }
              preRs.close();
              preRecordFound = true;

              if (useJta)
              {
                for (int i = 1; i <= fieldCount; i++)
                {
                  shadowFieldValue2 = shadowRs2.getObject(i);
                  preFieldValue2 = preRs2.getObject(i);
  
                  if (shadowFieldValue2 != null && preFieldValue2 != null)
                  {
                    pre2AndShadow2AreEqual &= shadowRs2.getObject(i).
                      equals(preRs2.getObject(i));
                  }
                  else if (shadowFieldValue2 == null &&
                           preFieldValue2 == null)
                  {
                    pre2AndShadow2AreEqual &= true;
                    }
                  else
                  {
                    pre2AndShadow2AreEqual &= false;
                  }
                }

                preRs2.close();
                preRecordFound2 = true;
              }
            }
            else
            {
              preRs.close();
            }
          }

          // check the post-encrypted table
          if (postTableName != null)
          {
            // Same pattern for the post-encrypted table.
            postRecordFound = false;
            postAndShadowAreEqual = true;
            post2AndShadow2AreEqual = true;

            postPst.setInt(1, userNumber);
            postPst.setInt(2, recordSeqNumber);

            if (useJta)
            {
              postPst2.setInt(1, userNumber);
              postPst2.setInt(2, recordSeqNumber);
            }

            // time the post-encrypted table query
            postQueryStartTime = System.currentTimeMillis();
        
            // execute JTA query
            jtaRecordFound = true;
            if (useJta)
            {
              postRs2 = postPst2.executeQuery();
              if (!postRs2.next())
              {
                logMessage("No record found in JTA DB table " +
                           postTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber);
                jtaRecordFound = false;
                postRs2.close();
              }
            }
            postRs = postPst.executeQuery();
            postQueryEndTime = System.currentTimeMillis();
  
            // Only the main connection's rowid is looked up in this block; the comparisons that
            // follow match the other tables.
            if (postRs.next() && jtaRecordFound)
            {
              postRowidPst.setInt(1, userNumber);
              postRowidPst.setInt(2, recordSeqNumber);
  
              // run the query to get the record ID
              rs = postRowidPst.executeQuery();
              rs.next();
              postRecid = rs.getInt(1);
              rs.close();

              // compare the two records field by field;
              // JDBC column indexes start with 1
              for (int i = 1; i <= fieldCount; i++)
              {
                // Same null-safe comparison against the main shadow row.
                shadowFieldValue = shadowRs.getObject(i);
                postFieldValue = postRs.getObject(i);

                if (shadowFieldValue != null && postFieldValue != null)
                {
                  postAndShadowAreEqual &= shadowRs.getObject(i).
                    equals(postRs.getObject(i));
                }
                else if (shadowFieldValue == null && postFieldValue == null)
                {
                  postAndShadowAreEqual &= true;
                }
                else
                {
                  postAndShadowAreEqual &= false;
                }
              }
              postRs.close();
              postRecordFound = true;

              if (useJta)
              {
                // Second-database comparison against the second shadow row, run only in JTA mode.
                for (int i = 1; i <= fieldCount; i++)
                {
                  shadowFieldValue2 = shadowRs2.getObject(i);
                  postFieldValue2 = postRs2.getObject(i);
  
                  if (shadowFieldValue2 != null && postFieldValue2 != null)
                  {
                    post2AndShadow2AreEqual &= shadowRs2.getObject(i).
                      equals(postRs2.getObject(i));
                  }
                  else if (shadowFieldValue2 == null &&
                           postFieldValue2 == null)
                  {
                    post2AndShadow2AreEqual &= true;
                    }
                  else
                  {
                    post2AndShadow2AreEqual &= false;
                  }
                }
                postRs2.close();
                postRecordFound2 = true;
              }
            }
            else
            {
              postRs.close();
            }
          }
        }
        else if (jtaRecordFound)
        {
          // Reached when the main shadow row is missing but the second-database row was found, or
          // JTA is off. A second-database miss was already logged above, so it is not logged again
          // here.
          logMessage("No record found in table " +
                     shadowTableName +
                     " for (usernum, recordseq) = "
                     + userNumber + " " + recordSeqNumber);
          shadowRs.close();
        }

        // Timings and mismatches count only when every configured table produced its row. Tables
        // not configured keep the true set earlier, and without JTA the second-connection flags
        // are never cleared. A miss in any one table drops this query from every table's
        // statistics.
        if (encRecordFound && encRecordFound2 &&
            encaudRecordFound && encaudRecordFound2 &&
            preRecordFound && preRecordFound2 &&
            postRecordFound && postRecordFound2)
        {
          if (encTableName != null)
          {
            // Repeats the found test per table, so each table's timing is updated only from a pass
            // where its own row was read.
            if (encRecordFound && encRecordFound2)
            {
              // compute time
              deltaTime = encQueryEndTime - encQueryStartTime;
  
              // avoid potential clock blip here
              if (deltaTime < 0) deltaTime = 0;
  
              if (threadDebugFlag)
                logMessage("Encrypted query time (msec): " + deltaTime);
  
              if (deltaTime < encMinTime) encMinTime = deltaTime;
              if (deltaTime > encMaxTime) encMaxTime = deltaTime;
              encTotalTime += deltaTime;
  
              // A mismatch is only logged; it does not stop the run or change the timing totals.
              if (!encAndShadowAreEqual)
              {
                logMessage("Shadow record and record from " + encTableName +
                           " for (usernum, recordseq) = " + userNumber + "," +
                           recordSeqNumber + " are not equal");
              }
  
              // Without JTA this flag keeps the true it was given at the start of the pass, so no
              // second-database mismatch is reported.
              if (!enc2AndShadow2AreEqual)
              {
                logMessage("JTA Shadow record and record from " +
                           encTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + "," + recordSeqNumber +
                           " are not equal");
              }
            }
            else
            {
              if (!encRecordFound)
              {
                logMessage("No record found in table " +
                           encTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber);
              }
              if (!encRecordFound2)
              {
                logMessage("No JTA record found in table " +
                           encTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber);
              }
            }
          }

          // Same timing update and mismatch logging for the encrypted-audit table.
          if (encaudTableName != null)
          {
            if (encaudRecordFound && encaudRecordFound2)
            {
              // compute time
              deltaTime = encaudQueryEndTime - encaudQueryStartTime;
  
              // avoid potential clock blip here
              if (deltaTime < 0) deltaTime = 0;
  
              if (threadDebugFlag)
                logMessage("Encrypted-Audit query time (msec): " + deltaTime);
  
              if (deltaTime < encaudMinTime) encaudMinTime = deltaTime;
              if (deltaTime > encaudMaxTime) encaudMaxTime = deltaTime;
              encaudTotalTime += deltaTime;
  
              if (!encaudAndShadowAreEqual)
              {
                logMessage("Shadow record and record from " + encaudTableName +
                           " for (usernum, recordseq) = " + userNumber + "," +
                           recordSeqNumber + " are not equal");
              }
  
              if (!encaud2AndShadow2AreEqual)
              {
                logMessage("JTA Shadow record and record from " +
                           encaudTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + "," + recordSeqNumber +
                           " are not equal");
              }
            }
            else
            {
              if (!encaudRecordFound)
              {
                logMessage("No record found in table " +
                           encaudTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber);
              }
              if (!encaudRecordFound2)
              {
                logMessage("No JTA record found in table " +
                           encaudTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber);
              }
            }
          }

          // Same timing update and mismatch logging for the pre-encrypted table.
          if (preTableName != null)
          {
            if (preRecordFound && preRecordFound2)
            {
              // compute time
              deltaTime = preQueryEndTime - preQueryStartTime;
  
              // avoid potential clock blip here
              if (deltaTime < 0) deltaTime = 0;
  
              if (threadDebugFlag)
                logMessage("Pre-Encrypted query time (msec): " + deltaTime);
  
              if (deltaTime < preMinTime) preMinTime = deltaTime;
              if (deltaTime > preMaxTime) preMaxTime = deltaTime;
              preTotalTime += deltaTime;
  
              if (!preAndShadowAreEqual)
              {
                logMessage("Shadow record and record from " + preTableName +
                           " for (usernum, recordseq) = " + userNumber + " " +
                           recordSeqNumber + " are not equal");
              }
  
              if (!pre2AndShadow2AreEqual)
              {
                logMessage("JTA Shadow record and record from " +
                           preTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber +
                           " are not equal");
              }
            }
            else
            {
              if (!preRecordFound)
              {
                logMessage("No record found in table " +
                           preTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + "," + recordSeqNumber);
              }
              if (preRecordFound2)
              {
                logMessage("No JTA record found in table " +
                           preTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + "," + recordSeqNumber);
              }
            }
          }
  
          // Same timing update and mismatch logging for the post-encrypted table.
          if (postTableName != null)
          {
            if (postRecordFound && postRecordFound2)
            {
              // compute time
              deltaTime = postQueryEndTime - postQueryStartTime;
  
              // avoid potential clock blip here
              if (deltaTime < 0) deltaTime = 0;
  
              if (threadDebugFlag)
                logMessage("Post-Encrypted query time (msec): " + deltaTime);
  
              if (deltaTime < postMinTime) postMinTime = deltaTime;
              if (deltaTime > postMaxTime) postMaxTime = deltaTime;
              postTotalTime += deltaTime;
  
              if (!postAndShadowAreEqual)
              {
                logMessage("Shadow record and record from " + postTableName +
                           " for (usernum, recordseq) = " + userNumber + " " +
                           recordSeqNumber + " are not equal");
              }
  
              if (!post2AndShadow2AreEqual)
              {
                logMessage("JTA Shadow record and record from " +
                           postTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + " " + recordSeqNumber +
                           " are not equal");
              }
            }
            else
            {
              if (!postRecordFound)
              {
                logMessage("No record found in table " +
                           postTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + "," + recordSeqNumber);
              }
              if (!postRecordFound2)
              {
                logMessage("No JTA record found in table " +
                           postTableName +
                           " for (usernum, recordseq) = " +
                           userNumber + "," + recordSeqNumber);
              }
            }
          }
        }

        // In per-query mode, each pass is settled here. With JTA, both branches are ended, then
        // both are prepared, and they are committed only if both prepares return XA_OK; otherwise
        // both are rolled back. Without JTA, a plain commit ends the pass.
        if (!oneXact)
        {
          if (useJta)
          {
            xaRes.end(xid, XAResource.TMSUCCESS);
            xaRes2.end(xid2, XAResource.TMSUCCESS);
            ret1 = xaRes.prepare(xid);
            ret2 = xaRes2.prepare(xid2);

            if (ret1 == XAResource.XA_OK && ret2 == XAResource.XA_OK)
            {
              xaRes.commit(xid, false);
              xaRes2.commit(xid2, false);
            }
            else
            {
              xaRes.rollback(xid);
              xaRes2.rollback(xid2);
            }
          }
          else
          {
            con.commit();
          }
        }

        // Rowid variables are assigned only when their row is found, so a pass with a miss logs
        // the value from the last hit, or 0 before any hit.
        logMessage(shadowTableName +
                   " recid: " + shadowRecid);
        if (useJta)
        {
          logMessage(shadowTableName + " JTA recid: " + shadowRecid2);
        }

        // Rowids of the optional tables are logged only for configured tables, with a second line
        // in JTA mode.
        if (encTableName != null)
        {
          logMessage(encTableName + " recid: " + encRecid);
          if (useJta)
          {
            logMessage(encTableName + " JTA recid: " + encRecid2);
          }
        }

        if (encaudTableName != null)
        {
          logMessage(encaudTableName + " recid: " + encaudRecid);
          if (useJta)
          {
            logMessage(encaudTableName + " JTA recid: " + encaudRecid2);
          }
        }

        if (preTableName != null)
        {
          logMessage(preTableName + " recid: " + preRecid);
          if (useJta)
          {
            logMessage(preTableName + " recid: " + preRecid2);
          }
        }

        if (postTableName != null)
        {
          logMessage(postTableName + " recid: " + postRecid);
          if (useJta)
          {
            logMessage(postTableName + " recid: " + postRecid2);
          }
        }

        // run garbage collection on every tenth query across all threads
        synchronized (SelectTabThread.gcSync)
        {
          // The counter is static and shared by every instance. Synchronizing on gcSync keeps
          // increments from concurrent threads from being lost. Example: with two threads
          // alternating, the tenth pass overall requests a collection, whichever thread runs it.
          SelectTabThread.gcCounter++;

          if (SelectTabThread.gcCounter % 10 == 0) System.gc();
        }

        // run progress monitor
        if (queriesExecuted % 100 == 0)
        {
          // Progress is counted per thread. Example: numQueries 250 prints at 100 and 200, but not
          // at the end.
          System.out.println("Executed " + queriesExecuted +
                             " queries out of " + numQueries);

          logMessage("Executed " + queriesExecuted +
                     " queries out of " + numQueries);
        }
      }

      // Single-transaction mode settles its one pair of branches here, after every pass. It uses
      // the same prepare-both, then commit-both or roll-back-both rule as per-query mode.
      if (oneXact)
      {
        if (useJta)
        {
          xaRes.end(xid, XAResource.TMSUCCESS);
          xaRes2.end(xid2, XAResource.TMSUCCESS);
          ret1 = xaRes.prepare(xid);
          ret2 = xaRes2.prepare(xid2);

          if (ret1 == XAResource.XA_OK && ret2 == XAResource.XA_OK)
          {
            xaRes.commit(xid, false);
            xaRes2.commit(xid2, false);
          }
          else
          {
            xaRes.rollback(xid);
            xaRes2.rollback(xid2);
          }
        }
        else
        {
          con.commit();
        }
      }

      // Statements are closed under the same null and JTA tests used to create them, so no null
      // statement is closed.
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

      // The main connection is closed first. Then, in JTA mode, the second connection and both XA
      // connections are closed, spy logging is turned off, and both data source names are unbound.
      con.close();
      if (useJta)
      {
        // close the second connection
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

      // print stats
      totalEndTime = System.currentTimeMillis();
      // Elapsed time covers everything since before the first connection, including all the
      // cleanup above.
      totalDeltaTime = totalEndTime - totalStartTime;
      logMessage("Client elapsed time (msec): " + totalDeltaTime);

      // Multiplying by 1.0 turns the long into a double. A whole number of milliseconds such as
      // 5.0 prints as "5", and trimDigits leaves it unchanged.
      myTime = new BigDecimal(shadowMinTime * 1.0);
      logMessage("Minimum shadow query execution time (msec): "
        + trimDigits(myTime).toString());
      myTime = new BigDecimal(shadowMaxTime * 1.0);
      logMessage("Maximum shadow query execution time (msec): "
        + trimDigits(myTime).toString());
      // The divisor counts every executed pass, including passes left out by the found test. The
      // long division gives whole milliseconds: a total of 13 over 3 passes logs 4.
      myTime = new BigDecimal(shadowTotalTime /
                              queriesExecuted);
      logMessage("Average shadow query execution time (msec): "
        + trimDigits(myTime).toString());

      if (encTableName != null)
      {
        // Encrypted-table figures use the same min, max and average rules, with the same divisor
        // as the shadow table.
        myTime = new BigDecimal(encMinTime * 1.0);
        logMessage("Minimum encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
        myTime = new BigDecimal(encMaxTime * 1.0);
        logMessage("Maximum encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
        myTime = new BigDecimal(encTotalTime /
                                queriesExecuted);
        logMessage("Average encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
      }

      if (encaudTableName != null)
      {
        // Encrypted-audit figures use the same rules.
        myTime = new BigDecimal(encaudMinTime * 1.0);
        logMessage("Minimum encrypted-audit query execution time (msec): "
          + trimDigits(myTime).toString());
        myTime = new BigDecimal(encaudMaxTime * 1.0);
        logMessage("Maximum encrypted-audit query execution time (msec): "
          + trimDigits(myTime).toString());
        myTime = new BigDecimal(encaudTotalTime /
                                queriesExecuted);
        logMessage("Average encrypted-audit query execution time (msec): "
          + trimDigits(myTime).toString());
      }

      if (preTableName != null)
      {
        // Pre-encrypted figures use the same rules.
        myTime = new BigDecimal(preMinTime * 1.0);
        logMessage("Minimum pre-encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
        myTime = new BigDecimal(preMaxTime * 1.0);
        logMessage("Maximum pre-encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
        myTime = new BigDecimal(preTotalTime /
                                queriesExecuted);
        logMessage("Average pre-encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
      }

      if (postTableName != null)
      {
        // Post-encrypted figures use the same rules.
        myTime = new BigDecimal(postMinTime * 1.0);
        logMessage("Minimum post-encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
        myTime = new BigDecimal(postMaxTime * 1.0);
        logMessage("Maximum post-encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
        myTime = new BigDecimal(postTotalTime /
                                queriesExecuted);
        logMessage("Average post-encrypted query execution time (msec): "
          + trimDigits(myTime).toString());
      }

      // Heap in use at this moment: total memory minus free memory, in bytes.
      logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));

    }
    catch( SQLException ex )
    {
      // Any SQLException from connecting, preparing, querying or settling a transaction lands
      // here. Control leaves run after printing, so the closing and unbinding steps inside the try
      // do not run for this thread.
      System.out.println("SQL Exception caught");
      System.out.println ("SQLState:   " + ex.getSQLState());
      System.out.println ("Message:    " + ex.getMessage());
      System.out.println ("Error code: " + ex.getErrorCode());
      ex.printStackTrace();
    }
    catch(ClassNotFoundException cnfe)
    {
      // Raised only by the Class.forName call in URL mode.
      System.out.println("Unable to instantiate driver");
    }
    catch(Throwable excp)
    {
      // Catches everything else, including runtime errors from the loop, and prints the stack
      // trace; the thread then ends without printing statistics.
      excp.printStackTrace();
    }
  }
}
