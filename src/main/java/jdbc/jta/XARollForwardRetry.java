/*
 * Runs a configurable series of XA transaction scenarios against one database and leaves
 * transaction branches in six different states. Settings come from JVM system properties with
 * defaults, and a bad debug level or count stops the run before any database work. A JNDI
 * DataSource is unbound, then bound again through JTAHelper. Six loops then run, each with its own
 * XAConnection, table and Xid, and they share one running counter. The loops close the connection
 * at different points of the XA protocol: before end, after end, after end with failure, after
 * prepare, after commit and after rollback. Each failure category ends the process with its own
 * exit code.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Everything runs in the static main method. The class holds only constants for exit codes,
 * database error numbers and default settings.
 */
class XARollForwardRetry
{
  // constants
  public static final int TESTSUCCESS = 0;
  /**
   * The catch blocks in main pass these codes to System.exit. They use NAMINGEXCEPTION,
   * INVALIDVALUE, ILLEGALARGUMENT, XAEXCEPTION and SQLEXCEPTION. A run that finishes returns from
   * main normally, so the process exits with 0, which matches TESTSUCCESS.
   */
  public static final int TESTFAILURE = 1;
  public static final int NAMINGEXCEPTION = 2;
  public static final int INVALIDVALUE = 3;
  public static final int ILLEGALARGUMENT = 4;
  public static final int XAEXCEPTION = 5;
  public static final int SQLEXCEPTION = 6;
  public static final int DRIVERNOTFOUND = 7;
  public static final int INTERNALERROR = 8;
  
  public static final int PRORECLOCK = -210015;
  public static final int PROTABLOCK = -210005;
  public static final int PROREADONLY = -20105;
  public static final int PROSCHLOCK = -210065;
  public static final int PROTABNOTFOUND = -20005;
  public static final int PROTABLEEXISTS = -20041;

  /**
   * These defaults are the fallback values for the System.getProperty calls at the start of main,
   * used when a property is absent.
   */
  public static final String DEFDBTYPE = "progress";
  public static final String DEFDBNAME = "testdb";
  public static final String DEFUSERNAME = "testuser";
  public static final String DEFHOST = "localhost";
  public static final String DEFSERVICE = "9999";
  public static final String DEFPASSWORD = "xxx";
  public static final String DEFLOGFILE = "spy.log";
  public static final String DEFSPYTXT = "false";
  public static final String DEFDEBUGLEVEL = "0";
  public static final String DEFSPYSWITCH = "false";

  /**
   * The inserts need the tables PUB.T1 up to PUB.T<total iterations> to exist already, each with
   * an integer first column and a string second column, because this method never creates them.
   */
  public static void main(String[] args)
  {
    XAConnection xaCon = null;
    XAResource  xaRes = null;
    Connection con = null;

    PreparedStatement pstmt = null;
    XidImpl xid = null;
    String tabname = "";
    String stmtInsert = "";
    JTAHelper helper = new JTAHelper();

    LogWriter lw = null;

    String dbtype = null;
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String password = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    String debugLevelText = null;

    String nbeforeend = null;
    String nafterend = null;
    String nafterendf = null;
    String nafterprepare = null;
    String naftercommit = null;
    String nafterrollback = null;
    String ninsert = null;

    String pid = System.getProperty("user.name");
    boolean spyOn = false;
    int debugLevel = 0;
 
    // n1 to n6 hold the iteration counts for the six phases, in the same order as the loops below.
    // ni is the number of rows inserted in every transaction.
    int n1 = 0, n2 = 0, n3 = 0, n4 = 0, n5 = 0, n6 = 0, ni = 0;
    int i = 0, j = 0;
    // ncount is never reset between phases, so table names and Xids keep counting up across all
    // six loops.
    int ncount = 0;
    int ret = 0;


    // Each setting is read from a system property passed as -Dname=value on the java command line.
    // If the property is not set, the matching DEF constant is used.
    dbtype = System.getProperty("dbtype", DEFDBTYPE);
    dbname = System.getProperty("dbname", DEFDBNAME);
    host = System.getProperty("host", DEFHOST);
    service = System.getProperty("service", DEFSERVICE);
    username = System.getProperty("username", DEFUSERNAME);
    password = System.getProperty("password", DEFPASSWORD);
    spyLogFile = System.getProperty("spylogfile", DEFLOGFILE);
    spyOnTxt = System.getProperty("spyon", DEFSPYTXT);
    debugLevelText = System.getProperty("debuglevel", DEFDEBUGLEVEL);
    // Each phase defaults to 5 iterations and each transaction to 100 inserted rows, so a default
    // run uses 30 tables and 3000 inserts.
    nbeforeend = System.getProperty("nbeforeend", "5");
    nafterend = System.getProperty("nafterend", "5");
    nafterendf = System.getProperty("nafterendf", "5");
    nafterprepare = System.getProperty("nafterprepare", "5");
    naftercommit = System.getProperty("naftercommit", "5");
    nafterrollback = System.getProperty("nafterrollback", "5");
    ninsert = System.getProperty("ninsert", "100");

    // The test is case-insensitive and accepts yes, no, true or false. Any other text is reported
    // and then treated as false instead of stopping the run.
    if (!(spyOnTxt.equalsIgnoreCase("yes") ||
          spyOnTxt.equalsIgnoreCase("no") ||
          spyOnTxt.equalsIgnoreCase("true") ||
          spyOnTxt.equalsIgnoreCase("false")))
    {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }
    // Only yes or true turns the spy on. No and false both leave it off.
    spyOn = spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true");

    // Any of the seven counts or the debug level can fail to parse, for example "abc". In every
    // case control goes to the single catch below.
    try
    {
      n1 = Integer.parseInt(nbeforeend); 
      n2 = Integer.parseInt(nafterend); 
      n3 = Integer.parseInt(nafterendf); 
      n4 = Integer.parseInt(nafterprepare); 
      n5 = Integer.parseInt(naftercommit); 
      n6 = Integer.parseInt(nafterrollback); 
      ni = Integer.parseInt(ninsert); 

      debugLevel = Integer.parseInt(debugLevelText);
      // The range 0 to 5 includes both ends. This IllegalArgumentException is not caught by the
      // NumberFormatException handler, so it leaves main uncaught.
      if (debugLevel < 0 || debugLevel > 5)
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
    }
    catch (NumberFormatException nfe)
    {
      // The exception is rethrown and never caught, so the process stops with an uncaught
      // exception before the LogWriter exists and before any naming or database call.
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }

    // The writer is created only after the debug level has been validated. The helper gets the
    // same writer, so its messages share one log.
    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting XARollForwardRetry test");
    helper.setLogWriter(lw);

    try
    {
      // The inner try handles a failed unbind on its own. A NamingException there exits with
      // NAMINGEXCEPTION before bindDataSource is ever called.
      try
      {
        lw.logMessage("Unbind datasource");
        System.out.println("Unbind datasource");
        // Any existing binding under dbname is removed first, so bindDataSource does not run while
        // that name is still bound.
        helper.unbindSources(dbname);

      }
      catch(NamingException ne)
      {
        lw.logMessage("Naming exception unbind DataSource");
        System.out.println("Naming exception unbind DataSource");
        System.exit(NAMINGEXCEPTION);
      }

      lw.logMessage("Binding datasource");
      // The outer catches below apply only to this bind call, because the unbind call has its own
      // handler.
      helper.bindDataSource(dbtype, dbname, host, service, username, password);
      System.out.println("Bound DataSource");
      lw.logMessage("Bound datasource");
    }
    catch (NamingException ne)
    {
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (NumberFormatException nfe)
    {
      // NumberFormatException is a subclass of IllegalArgumentException, so its catch has to come
      // first. Java rejects the reverse order as an unreachable catch clause.
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);
    }
    catch (IllegalArgumentException iae)
    {
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);
    }


    // A single try covers all six phases. The first XAException, NamingException or SQLException
    // ends the whole run with an exit code, and later phases do not run.
    try
    {
      // Worked example with the defaults: phase 1 uses tables T1 to T5, phase 2 uses T6 to T10,
      // and so on up to T30 in phase 6.
      ncount = 1;
      // Phase 1 starts a branch and inserts rows, then closes everything without ever calling end
      // on the branch. A count of zero or less skips the phase entirely.
      for (i = 1; i <= n1; i++)
      {
        // Get an XAConnection
        spyLogFile += Integer.toString(ncount);
        // The file name grows on every iteration, whether or not the spy is on. Starting from
        // spy.log, the first three iterations give spy.log1, spy.log12 and spy.log123, so each spy
        // run gets its own file.
        if (spyOn)
        {
          lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes(dbtype, dbname,
                                          spyLogFile,
                                          true, true);
        }
        lw.logMessage("Obtaining XAConnection " + Integer.toString(ncount));
        System.out.println("=======================");
        System.out.println("Obtaining XAConnection " + Integer.toString(ncount));
        // Every iteration gets a fresh XAConnection from the bound DataSource, so each branch is
        // tied to its own resource.
        xaCon = helper.getXAConnection(dbname);

        lw.logMessage("Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();

        lw.logMessage("Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();

        lw.logMessage("Setting AutoCommit to false on connection");
        System.out.println("Setting AutoCommit to false on connection");
        // Auto-commit must be off before the branch starts. Otherwise the driver would commit each
        // insert locally instead of leaving the work under the global transaction.
        con.setAutoCommit(false);


        // The table name follows ncount, so each iteration writes to its own table. Example: with
        // ncount 7 the statement is "insert into PUB.T7 values(?,?)".
        tabname = "PUB.T"+Integer.toString(ncount);
        stmtInsert = "insert into " + tabname + " values(?,?)";
        System.out.println(stmtInsert);

        // start xa transaction
        System.out.println("Try getting xid");
        // ncount is passed in so each iteration asks the helper for an Xid with a different
        // number. The XA start below is given that Xid.
        xid = helper.getXid(ncount, dbname);
        lw.logMessage("Got Xid for test");
        System.out.println("Got Xid for test");
        // TMNOFLAGS starts a new branch for this Xid. From this point, statements run on con
        // belong to that branch and not to a local transaction.
        xaRes.start(xid, XAResource.TMNOFLAGS);

        System.out.println("Started XA transaction");
        lw.logMessage("Started XA transaction");

        lw.logMessage("Creating Prepared Statement");
        System.out.println("Creating Prepared Statement");
        pstmt = con.prepareStatement(stmtInsert);

        // Column 1 gets the values 1 to ni, and column 2 gets strings that end in the same number.
        // If ni is zero, the loop runs no inserts but the branch is still started.
        for (j = 1; j <= ni; j++) {
          pstmt.setInt(1, j);
          pstmt.setString(2, "xxx" + Integer.toString(j));
          pstmt.executeUpdate();
        }
        System.out.println("Insert " + Integer.toString(j) + " rows");

        System.out.println("close connection without end");
        lw.logMessage("close connection without end");
        // No end, prepare, commit or rollback is issued here, so this code never finishes the
        // branch. What happens to it is left to the resource manager when the connections close.
        pstmt.close();
        con.close();
        xaCon.close();

        if (spyOn)
        {
          helper.spyOff(con);
        }

        ncount++;
      };

      // Phase 2 ends the branch successfully but then closes without prepare or commit.
      for (i = 1; i <= n2; i++)
      {
        // Get an XAConnection
        spyLogFile += Integer.toString(ncount);
        if (spyOn)
        {
          lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes(dbtype, dbname,
                                          spyLogFile,
                                          true, true);
        }
        lw.logMessage("Obtaining XAConnection " + Integer.toString(ncount));
        System.out.println("=======================");
        System.out.println("Obtaining XAConnection " + Integer.toString(ncount));
        xaCon = helper.getXAConnection(dbname);

        lw.logMessage("Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();

        lw.logMessage("Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();

        lw.logMessage("Setting AutoCommit to false on connection");
        System.out.println("Setting AutoCommit to false on connection");
        con.setAutoCommit(false);


        tabname = "PUB.T"+Integer.toString(ncount);
        stmtInsert = "insert into " + tabname + " values(?,?)";
        System.out.println(stmtInsert);

        // start xa transaction
        System.out.println("Try getting xid");
        xid = helper.getXid(ncount, dbname);
        lw.logMessage("Got Xid for test");
        System.out.println("Got Xid for test");
        xaRes.start(xid, XAResource.TMNOFLAGS);

        System.out.println("Started XA transaction");
        lw.logMessage("Started XA transaction");

        lw.logMessage("Creating Prepared Statement");
        System.out.println("Creating Prepared Statement");
        pstmt = con.prepareStatement(stmtInsert);

        for (j = 1; j <= ni; j++) {
          pstmt.setInt(1, j);
          pstmt.setString(2, "xxx" + Integer.toString(j));
          pstmt.executeUpdate();
        }
        System.out.println("Insert " + Integer.toString(j) + " rows");

        System.out.println("end XA transaction with SUCCESS");
        lw.logMessage("end XA transaction with SUCCESS");
        // TMSUCCESS separates the branch from this connection and marks its work as complete. The
        // branch then waits for a prepare that never comes.
        xaRes.end(xid, XAResource.TMSUCCESS);

        System.out.println("close connection without prepare, commit");
        lw.logMessage("close connection without prepare, commit");
        pstmt.close();
        con.close();
        xaCon.close();

        if (spyOn)
        {
          helper.spyOff(con);
        }

        ncount++;
      };

      // Phase 3 is the same as phase 2 except that end is called with TMFAIL.
      for (i = 1; i <= n3; i++)
      {
        // Get an XAConnection
        spyLogFile += Integer.toString(ncount);
        if (spyOn)
        {
          lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes(dbtype, dbname,
                                          spyLogFile,
                                          true, true);
        }
        lw.logMessage("Obtaining XAConnection " + Integer.toString(ncount));
        System.out.println("=======================");
        System.out.println("Obtaining XAConnection " + Integer.toString(ncount));
        xaCon = helper.getXAConnection(dbname);

        lw.logMessage("Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();

        lw.logMessage("Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();

        lw.logMessage("Setting AutoCommit to false on connection");
        System.out.println("Setting AutoCommit to false on connection");
        con.setAutoCommit(false);


        tabname = "PUB.T"+Integer.toString(ncount);
        stmtInsert = "insert into " + tabname + " values(?,?)";
        System.out.println(stmtInsert);

        // start xa transaction
        System.out.println("Try getting xid");
        xid = helper.getXid(ncount, dbname);
        lw.logMessage("Got Xid for test");
        System.out.println("Got Xid for test");
        xaRes.start(xid, XAResource.TMNOFLAGS);

        System.out.println("Started XA transaction");
        lw.logMessage("Started XA transaction");

        lw.logMessage("Creating Prepared Statement");
        System.out.println("Creating Prepared Statement");
        pstmt = con.prepareStatement(stmtInsert);

        for (j = 1; j <= ni; j++) {
          pstmt.setInt(1, j);
          pstmt.setString(2, "xxx" + Integer.toString(j));
          pstmt.executeUpdate();
        }
        System.out.println("Insert " + Integer.toString(j) + " rows");

        System.out.println("end XA transaction with FAIL");
        lw.logMessage("end XA transaction with FAIL");
        // TMFAIL tells the resource manager that this work failed, so the branch may be marked
        // rollback-only. Nothing here commits or rolls it back afterwards.
        xaRes.end(xid, XAResource.TMFAIL);

        System.out.println("close connection without prepare, commit");
        lw.logMessage("close connection without prepare, commit");
        pstmt.close();
        con.close();

        xaCon.close();

        if (spyOn)
        {
          helper.spyOff(con);
        }
        ncount++;
      };

      // Phase 4 carries the branch through prepare and then closes, leaving a prepared branch with
      // no commit or rollback.
      for (i = 1; i <= n4; i++)
      {
        // Get an XAConnection
        spyLogFile += Integer.toString(ncount);
        if (spyOn)
        {
          lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes(dbtype, dbname,
                                          spyLogFile,
                                          true, true);
        }
        lw.logMessage("Obtaining XAConnection " + Integer.toString(ncount));
        System.out.println("=======================");
        System.out.println("Obtaining XAConnection " + Integer.toString(ncount));
        xaCon = helper.getXAConnection(dbname);

        lw.logMessage("Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();

        lw.logMessage("Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();

        lw.logMessage("Setting AutoCommit to false on connection");
        System.out.println("Setting AutoCommit to false on connection");
        con.setAutoCommit(false);


        tabname = "PUB.T"+Integer.toString(ncount);
        stmtInsert = "insert into " + tabname + " values(?,?)";
        System.out.println(stmtInsert);

        // start xa transaction
        System.out.println("Try getting xid");
        xid = helper.getXid(ncount, dbname);
        lw.logMessage("Got Xid for test");
        System.out.println("Got Xid for test");
        xaRes.start(xid, XAResource.TMNOFLAGS);

        System.out.println("Started XA transaction");
        lw.logMessage("Started XA transaction");

        lw.logMessage("Creating Prepared Statement");
        System.out.println("Creating Prepared Statement");
        pstmt = con.prepareStatement(stmtInsert);

        for (j = 1; j <= ni; j++) {
          pstmt.setInt(1, j);
          pstmt.setString(2, "xxx" + Integer.toString(j));
          pstmt.executeUpdate();
        }
        System.out.println("Insert " + Integer.toString(j) + " rows");

        System.out.println("end XA transaction");
        lw.logMessage("end XA transaction");
        xaRes.end(xid, XAResource.TMSUCCESS);

        System.out.println("prepare XA transaction");
        lw.logMessage("prepare XA transaction");
        // Under XA a successful prepare makes the branch durable until someone commits or rolls it
        // back. Closing here therefore leaves it in doubt, where XAResource.recover would report
        // it. The returned value is not checked in this phase.
        ret = xaRes.prepare(xid);

        System.out.println("close connection without commit/rollback");
        lw.logMessage("close connection without commit/rollback");
        pstmt.close();
        con.close();

        xaCon.close();
        if (spyOn)
        {
          helper.spyOff(con);
        }
        ncount++;
      };

      // Phase 5 runs a complete two-phase commit.
      for (i = 1; i <= n5; i++)
      {
        // Get an XAConnection
        spyLogFile += Integer.toString(ncount);
        if (spyOn)
        {
          lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes(dbtype, dbname,
                                          spyLogFile,
                                          true, true);
        }
        lw.logMessage("Obtaining XAConnection " + Integer.toString(ncount));
        System.out.println("=======================");
        System.out.println("Obtaining XAConnection " + Integer.toString(ncount));
        xaCon = helper.getXAConnection(dbname);

        lw.logMessage("Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();

        lw.logMessage("Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();

        lw.logMessage("Setting AutoCommit to false on connection");
        System.out.println("Setting AutoCommit to false on connection");
        con.setAutoCommit(false);


        tabname = "PUB.T"+Integer.toString(ncount);
        stmtInsert = "insert into " + tabname + " values(?,?)";
        System.out.println(stmtInsert);

        // start xa transaction
        System.out.println("Try getting xid");
        xid = helper.getXid(ncount, dbname);
        lw.logMessage("Got Xid for test");
        System.out.println("Got Xid for test");
        xaRes.start(xid, XAResource.TMNOFLAGS);

        System.out.println("Started XA transaction");
        lw.logMessage("Started XA transaction");

        lw.logMessage("Creating Prepared Statement");
        System.out.println("Creating Prepared Statement");
        pstmt = con.prepareStatement(stmtInsert);

        for (j = 1; j <= ni; j++) {
          pstmt.setInt(1, j);
          pstmt.setString(2, "xxx" + Integer.toString(j));
          pstmt.executeUpdate();
        }
        System.out.println("Insert " + Integer.toString(j) + " rows");

        System.out.println("end XA transaction");
        lw.logMessage("end XA transaction");
        xaRes.end(xid, XAResource.TMSUCCESS);

        System.out.println("prepare XA transaction");
        lw.logMessage("prepare XA transaction");
        ret = xaRes.prepare(xid);

        // prepare either returns XA_OK or XA_RDONLY or throws XAException. Any result other than
        // XA_OK, such as XA_RDONLY, takes the rollback path. Only XA_OK leads to commit.
        if (ret != XAResource.XA_OK) {
          System.out.println("Sth wrong !!!, rollback");
          lw.logMessage("Sth wrong !!!, rollback");
          xaRes.rollback(xid);
        }
        else {
          System.out.println("commit XA transaction");
          lw.logMessage("commit XA transaction");
          // Passing false asks for a two-phase commit of the branch that was just prepared, not a
          // one-phase commit.
          xaRes.commit(xid, false);
        }

        System.out.println("close connection");
        lw.logMessage("close connection");
        pstmt.close();
        con.close();

        xaCon.close();
        if (spyOn)
        {
          helper.spyOff(con);
        }

        ncount++;
      };

      // Phase 6 prepares the branch and then rolls it back.
      for (i = 1; i <= n6; i++)
      {
        // Get an XAConnection
        spyLogFile += Integer.toString(ncount);
        if (spyOn)
        {
          lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes(dbtype, dbname,
                                          spyLogFile,
                                          true, true);
        }
        lw.logMessage("Obtaining XAConnection " + Integer.toString(ncount));
        System.out.println("=======================");
        System.out.println("Obtaining XAConnection " + Integer.toString(ncount));
        xaCon = helper.getXAConnection(dbname);

        lw.logMessage("Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();

        lw.logMessage("Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();

        lw.logMessage("Setting AutoCommit to false on connection");
        System.out.println("Setting AutoCommit to false on connection");
        con.setAutoCommit(false);


        tabname = "PUB.T"+Integer.toString(ncount);
        stmtInsert = "insert into " + tabname + " values(?,?)";
        System.out.println(stmtInsert);

        // start xa transaction
        System.out.println("Try getting xid");
        xid = helper.getXid(ncount, dbname);
        lw.logMessage("Got Xid for test");
        System.out.println("Got Xid for test");
        xaRes.start(xid, XAResource.TMNOFLAGS);

        System.out.println("Started XA transaction");
        lw.logMessage("Started XA transaction");

        lw.logMessage("Creating Prepared Statement");
        System.out.println("Creating Prepared Statement");
        pstmt = con.prepareStatement(stmtInsert);

        for (j = 1; j <= ni; j++) {
          pstmt.setInt(1, j);
          pstmt.setString(2, "xxx" + Integer.toString(j));
          pstmt.executeUpdate();
        }
        System.out.println("Insert " + Integer.toString(j) + " rows");

        System.out.println("end XA transaction");
        lw.logMessage("end XA transaction");
        xaRes.end(xid, XAResource.TMSUCCESS);

        System.out.println("prepare XA transaction");
        lw.logMessage("prepare XA transaction");
        ret = xaRes.prepare(xid);

        System.out.println("rollback XA transaction anyway");
        lw.logMessage("rollback XA transaction anyway");
        // Rollback is called whatever prepare returned. Because rollback does not depend on ret,
        // no branch from this phase ends up committed.
        xaRes.rollback(xid);

        System.out.println("close connection");
        lw.logMessage("close connection");
        pstmt.close();
        con.close();

        xaCon.close();
        if (spyOn)
        {
          helper.spyOff(con);
        }
        ncount++;
      };

      // The DataSource is unbound again only when all phases succeed. Any exception above skips
      // this call and leaves the name bound.
      helper.unbindSources(dbname);
      lw.logMessage("Test completed");
    }
    catch (XAException xe)
    {
      // Any XA protocol error from start, end, prepare, commit or rollback lands here. The stack
      // trace goes to standard error before the exit.
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne)
    {
      // This handles a NamingException thrown during the phases, which are outside the bind and
      // unbind handlers above.
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch(SQLException ex)
    {
      // The SQLState, message and vendor error code are written both to the console and to the
      // LogWriter before exiting with SQLEXCEPTION.
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
      System.exit(SQLEXCEPTION);
    }
  }
}
