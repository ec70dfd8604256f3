/*
 * Runs a crash-recovery test against a database reached through JTAHelper. Settings come from
 * system properties; then two tables are created over an ordinary auto-commit connection. For each
 * requested transaction it opens an XA connection, inserts rows, ends and prepares the branch, and
 * closes the connection, so the prepared work stays in the database. It can also count transaction
 * states and exclusive locks into a stats table. It then inserts rows on the ordinary connection
 * until the database goes down: a SQLException whose message suggests a lost connection counts as
 * success, while finishing every insert counts as failure.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Exit codes and the table-exists error code (NAMINGEXCEPTION, TESTSUCCESS, PROTABLEEXISTS and the
 * rest) are used unqualified, so they resolve through the JTAParent interface this class
 * implements.
 */
class XAPrepareXactsAndCrash implements JTAParent
{
  /**
   * Defaults are kept as strings so they can be passed straight to System.getProperty and go
   * through the same parsing and checks as supplied values.
   */
  public static final String DEFNUMJTAXACTS    = "10";
  public static final String DEFNUMRECSPERXACT = "100";
  public static final String DEFSAVESTATS = "false";
  public static final String DEFINITXACTNUM    = "0";

  /**
   * Everything runs in one method: parse settings, bind the data source, set up tables, leave
   * prepared XA branches, optionally record stats, then drive inserts until the crash. The outcome
   * is reported only through the exit status.
   */
  public static void main(String args[])
  {
    XAConnection xaCon              = null;
    XAResource xaRes                = null;
    Connection con                  = null;
    PreparedStatement pst           = null;
    Statement stmt                  = null;
    Connection con2                 = null;
    PreparedStatement pst2          = null;
    Statement stmt2                 = null; 
    ResultSet rs2                   = null;
    JTAHelper helper                = new JTAHelper();
    XidImpl xid                     = null;
    LogWriter lw                    = null;
    String dbname                   = null;
    String host                     = null;
    String service                  = null;
    String username                 = null;
    String password                 = null;
    String saveStatsText            = null;
    String spyLogFile               = null;
    String spyOnTxt                 = null;
    String debugLevelText           = null;
    String numJTAXactsText          = null;
    String numRecsPerXactText       = null;
    String initXactNumText          = null;
    String encr                     = null;
    String createTableText          = null;
    boolean spyOn                   = false;
    boolean saveStats               = false;
    // Set just before the insert loop starts, so the SQLException handler prints "Crashing
    // database" only when the failure came before that point.
    boolean crashMessageWritten     = false;

    int debugLevel                  = 0;
    int numJTAXacts                 = 0;
    int numRecsPerXact              = 0;
    int initXactNum                 = 0;
    int recCount                    = 0;
    int ret                         = 0;
    int prepTransCount              = 0;
    int unprepTransCount            = 0;
    int userLockCount               = 0;

    String lockName           = null;
    String xactState                = null;

    dbname          = System.getProperty("dbname", "testdb");
    host            = System.getProperty("host", "dbhost.example");
    service         = System.getProperty("service", "1433");
    username        = System.getProperty("username", "sa");
    password        = System.getProperty("password", "PASSWORD_PLACEHOLDER");
    saveStatsText   = System.getProperty("savestats", DEFSAVESTATS);
    spyLogFile      = System.getProperty("spylogfile", "spy.log");
    spyOnTxt        = System.getProperty("spyon", "false");
    debugLevelText  = System.getProperty("debuglevel", "0");
    numJTAXactsText = System.getProperty("numjtaxacts", DEFNUMJTAXACTS);
    numRecsPerXactText = System.getProperty("recsperxact", DEFNUMRECSPERXACT);
    initXactNumText = System.getProperty("initxactnum", DEFINITXACTNUM);
    encr            = System.getProperty("encr", "false");

    // Any spy value other than yes, no, true or false (in any case) is reset to false with a
    // warning; savestats has no such check, so anything but yes or true just means false.
    if (    !spyOnTxt.equalsIgnoreCase("yes") 
         && !spyOnTxt.equalsIgnoreCase("no")
         && !spyOnTxt.equalsIgnoreCase("true")
         && !spyOnTxt.equalsIgnoreCase("false"))
    {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }

    saveStats = (   saveStatsText.equalsIgnoreCase("yes")
                 || saveStatsText.equalsIgnoreCase("true"));
    spyOn = (   spyOnTxt.equalsIgnoreCase("yes") 
             || spyOnTxt.equalsIgnoreCase("true"));

    // These parses sit outside any try that catches IllegalArgumentException, so bad numbers end
    // main with that exception rather than an exit code. Negative values parse fine; a transaction
    // count of zero or less skips the XA loop.
    try {
      numJTAXacts = Integer.parseInt(numJTAXactsText);
    } 
    catch (NumberFormatException nfe) {
      throw new IllegalArgumentException(
             "JTAINVNUMXACT - Number of JTA transactions must be numeric");
    }

    try {
      numRecsPerXact = Integer.parseInt(numRecsPerXactText);
    } 
    catch (NumberFormatException nfe) {
      throw new IllegalArgumentException(
             "JTAINVNUMRECSXACT - Number of records per JTA transaction must be numeric");
    }
  
    try {
      initXactNum = Integer.parseInt(initXactNumText);
    } 
    catch (NumberFormatException nfe) {
      throw new IllegalArgumentException(
             "JTAINVINITXACTNUM - Initial transaction number must be numeric");
    }

    // The range check throws inside the try, but the catch takes only NumberFormatException, so it
    // escapes as is. For example "7" gives the "between 0 and 5" message and "x" gives the "must
    // be numeric" one.
    try {
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel < 0 || debugLevel > 5) {
        throw new IllegalArgumentException(
             "JTAINVDBGLVL - Debug level must be between 0 and 5");
      } 
    }
    catch (NumberFormatException nfe) {
      throw new IllegalArgumentException(
            "JTAINVDBGLVL - Debug level must be numeric");
    }

    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting XAPrepareXactsAndCrash test");
    lw.logMessage("Is encryption on - " + encr);
 
    helper.setLogWriter(lw);

    try {
      lw.logMessage("Binding datasource");
      helper.bindDataSource("progress", dbname, host, service,
                            username, password);
      System.out.println("Bound DataSource");
      lw.logMessage("Bound datasource");
    }
    catch (NamingException ne) {
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (NumberFormatException nfe) {
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);
    }
    catch (IllegalArgumentException iae) {
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);
    }
    
    try
    {
      if (spyOn)
      {
        lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes("progress", dbname, spyLogFile, 
                                          true, true);
      }

      lw.logMessage("Connecting to database using ordinary connection");
      con2 = helper.getConnection("progress", dbname, host, service,
                                  username, password, ";W=300");
      con2.setAutoCommit(true);
      stmt2 = con2.createStatement();

      lw.logMessage("Creating Tables");
      createTableText = "create table mytab (v1 int, v2 int) area \"DataArea1\"";
      lw.logMessage(createTableText);
      // Only the exact value "yes" adds the encryption clause; "true" does not, unlike the spy and
      // savestats settings.
      if (encr.equalsIgnoreCase("yes"))
      {
      	createTableText += " encrypt with 'AES_CBC_192'";
        lw.logMessage(createTableText);
      }
      // Only the table-exists error is swallowed, so a rerun reuses the tables; any other SQL
      // error goes to the outer handler and exits with SQLEXCEPTION.
      try
      {
        stmt2.executeUpdate(createTableText);
      }
      catch (SQLException se)
      {
        if (se.getErrorCode() != PROTABLEEXISTS)
        {
          throw se;
        }
      }

      createTableText = "create table mytab2 (v1 int, v2 int) area \"DataArea1\"";
      lw.logMessage(createTableText);
      if (encr.equalsIgnoreCase("yes"))
      {
      	createTableText += " encrypt with 'AES_CBC_192'";
        lw.logMessage(createTableText);
      }
      try
      {
        stmt2.executeUpdate(createTableText);
      }
      catch (SQLException se)
      {
        if (se.getErrorCode() != PROTABLEEXISTS)
        {
          throw se;
        }
      }

      lw.logMessage(3, "Commit to clear any locks");
      con2.commit();

      stmt2.close();

      // Leave each XA transaction in the prepared state
      for (int i = 0; i < numJTAXacts; i++)
      {
        lw.logMessage("Obtaining XAConnection");
        // Each pass uses a fresh XAConnection and is closed after prepare without commit or
        // rollback, so a successful branch stays prepared in the database.
        xaCon = helper.getXAConnection(dbname);

        lw.logMessage("Obtaining XAResource");
        xaRes = xaCon.getXAResource();

        lw.logMessage("Obtaining Connection");
        con   = xaCon.getConnection();

        lw.logMessage(3, "Creating Statement");
        stmt = con.createStatement();

        // Xids are numbered from initXactNum, so initxactnum=20 with numjtaxacts=10 gives
        // transactions 20 through 29; a later run can choose a start that avoids earlier ones.
        xid = helper.getXid(initXactNum + i, dbname, username);
        lw.logMessage(3, "Got Xid " + i + " xact=" + (initXactNum + i));

        // TMNOFLAGS starts a new branch, and end with TMSUCCESS must come before prepare; prepare
        // on a branch that is still active is a protocol error.
        xaRes.start(xid, XAResource.TMNOFLAGS);
        lw.logMessage("Started XA transaction");

        pst = con.prepareStatement("insert into mytab values (?, ?)");

        // Each branch inserts rows (j, j) for j from 0 to numRecsPerXact - 1; with the defaults
        // that is 10 branches of 100 rows, 1000 prepared rows in mytab.
        for (int j = 0; j < numRecsPerXact; j++)
        {
          pst.setInt(1, j);
          pst.setInt(2, j);
          pst.executeUpdate();
        }
        pst.close();

        xaRes.end(xid, XAResource.TMSUCCESS);
        lw.logMessage("Called XAResource.end(TMSUCCESS)");

        ret = xaRes.prepare(xid);
        lw.logMessage("Called XAResource.prepare()");

        // Any prepare result other than XA_OK rolls that branch back and the loop goes on with the
        // next one; a failure thrown as XAException instead exits with XAEXCEPTION.
        if (ret == XAResource.XA_OK)
        {
          lw.logMessage("XAResource.prepare() succeeded");
        }
        else
        {
          lw.logMessage("XAResource.prepare() failed with ret code " + ret);
          lw.logMessage("Transaction being rolled back");
          System.out.println("XAResource.prepare() on transaction " + i + " failed with ret code " + ret);
          System.out.println("Transaction being rolled back");
          xaRes.rollback(xid);
          System.out.println("Transaction rolled back");
          lw.logMessage(3, "Transaction rolled back");
        }
        stmt.close();
        con.close();
        xaCon.close();
      }

      lw.logMessage("Closed statement, connection and XAConnection");

      if (spyOn)
        helper.spyOff(con);

      helper.unbindSources(dbname);

      if (saveStats)
      {
        // The isolation level is lowered only for the two system-table reads and set back to read
        // committed before the stats table is written.
        con2.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        stmt2 = con2.createStatement();
        rs2 = stmt2.executeQuery("select \"_Trans-State\" from pub.\"_Trans\"");
        // A state of "prepared" in any case counts as prepared, any other non-null state as
        // unprepared, and null states are not counted.
        while (rs2.next())
        {
          xactState = rs2.getString(1);
          if (!rs2.wasNull())
          {
            if (xactState.equalsIgnoreCase("prepared"))
              prepTransCount++;
            else
              unprepTransCount++;
          }
        }
        rs2.close();

        // Each lock row whose flags contain X and whose name is not null adds one to the
        // exclusive-lock count.
        rs2 = stmt2.executeQuery("select \"_Lock-Name\" from pub.\"_Lock\" where \"_Lock-Flags\" like '%X%'");
        while (rs2.next())
        {
          lockName = rs2.getString(1);
          if (!rs2.wasNull())
            userLockCount++;
        }
        rs2.close();

        con2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        createTableText = "create table stats (preptranscnt int, "
                                            + "unpreptranscnt int, "
                                            + "lockcount int) area \"DataArea1\"";
        lw.logMessage(createTableText);
        if (encr.equalsIgnoreCase("yes"))
        {
      	  createTableText += " encrypt with 'AES_CBC_192'";
          lw.logMessage(createTableText);
        }
        try
        {
          stmt2.executeUpdate(createTableText);
        }
        catch (SQLException se)
        {
          if (se.getErrorCode() != PROTABLEEXISTS)
          {
            throw se;
          }
        }

        // The statement is built by joining the three counters, all of them ints computed above.
        stmt2.executeUpdate("insert into stats values (" + prepTransCount 
                                                 + ", " + unprepTransCount 
                                                 + "," + userLockCount + ")");
        stmt2.close();
      }

      lw.logMessage("Crashing database");
      System.out.println("Crashing database");
      // Set before the loop so that a connection failure from here on does not print the crash
      // message a second time.
      crashMessageWritten = true;

      pst2 = con2.prepareStatement("insert into mytab2 values (?, ?)");

      // Keep inserting until the database goes down; finishing the loop means it never did
      for (int i = 0; i < 1000000; i++)
      {
        // With auto-commit on, each insert commits on its own, and progress is logged every 1000
        // rows (1000, 2000, and so on) to show how far the run got before the failure.
        pst2.setInt(1, i);
        pst2.setInt(2, i);
        pst2.executeUpdate();
        recCount++;
        if (recCount % 1000 == 0)
          lw.logMessage("Wrote " + recCount + " records");
      }
      pst2.close();

      con2.close();

      // Reaching this line means every insert succeeded, so the test failed and the program exits
      // with status 1.
      lw.logMessage("Test failed - database did not crash");
      System.out.println("Test failed - database did not crash");
      System.exit(TESTFAILURE);
    }
    catch (ClassNotFoundException cnfe)
    {
      // Getting the ordinary connection through the helper can throw this when the driver class is
      // missing.
      lw.logMessage("Unable to instantiate JDBC driver class");
      System.out.println("Unable to instantiate JDBC driver class");
      System.exit(DRIVERNOTFOUND);
    }
    catch (XAException xe)
    {
      // Any XA failure from start, end, prepare or rollback ends the run here with a stack trace.
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne)
    {
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (SQLException ex)
    {
      // The details are always logged, but they are printed to the console only when the error
      // does not look like the expected crash.
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
      // Messages of a lost connection mean the expected crash happened
      if (   ex.getMessage().indexOf("crash") == -1
          && ex.getMessage().indexOf("reset") == -1
          && ex.getMessage().indexOf("socket") == -1
          && ex.getMessage().indexOf("Server Error") == -1
          && ex.getMessage().indexOf("Internal error") == -1
          && ex.getMessage().indexOf("Connection reset") == -1
          && ex.getMessage().indexOf("recv failed") == -1
          && ex.getMessage().indexOf("Unable to complete") == -1)
      {
        // An error whose message matches none of the crash substrings (matched case-sensitively,
        // any one is enough) is a real failure and exits with SQLEXCEPTION.
        System.out.println("SQL Exception received");
        System.out.println("SQLState:   " + ex.getSQLState());
        System.out.println("Message:    " + ex.getMessage());
        System.out.println("Error code: " + ex.getErrorCode());
        System.exit(SQLEXCEPTION);
      }
      else
      {
        // A crash that happens before the insert loop, for example during the XA loop or the stats
        // step, still counts as success, and this prints the message it would otherwise lack.
        if (!crashMessageWritten)
        {
          lw.logMessage("Crashing database");
          System.out.println("Crashing database");
        }
        System.exit(TESTSUCCESS);
      }
    }
  }
}
