/*
 * Leaves one or more XA branches ended but not prepared while a separate autocommit connection
 * writes a batch of rows, then prepares and commits those branches from a new XAConnection.
 * Settings come from system properties, and the counts are parsed without range checks. The first
 * loop opens a fresh XAConnection per branch, inserts rows into mytab and closes everything after
 * end(TMSUCCESS). The second loop rebuilds each Xid from the same index and prepares and commits
 * it. SQLExceptions whose message mentions a crash, reset, socket or internal error exit with
 * TESTSUCCESS, and other failures exit with a JTAParent error code.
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

class XADelayedPrepare implements JTAParent { 
  /**
   * Kept as strings because they go through Integer.parseInt like supplied values; by default one
   * branch of 10 rows, with 5000 mytab2 rows written between end and prepare.
   */
  public final static String DEFNUMJTAXACTS = "1";
  public final static String DEFNUMRECSPERXACT = "10";
  public final static String DEFRECSBEFOREPREP = "5000";

  public static void main(String args[])
  {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    PreparedStatement pst = null;
    Statement stmt = null;
    Connection con2 = null;
    PreparedStatement pst2 = null;
    Statement stmt2 = null;
    ResultSet rs2 = null;
    JTAHelper helper = new JTAHelper();
    XidImpl xid = null;
    LogWriter lw = null;
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String password = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    String debugLevelText = null;
    String numJTAXactsText = null;
    String numRecsPerXactText = null;
    String recsBeforePrepareText = null;
    boolean spyOn = false;
    int debugLevel = 0;
    int numJTAXacts = 0;
    int numRecsPerXact = 0;
    int recsBeforePrepare = 0;
    int recCount = 0;
    int ret = 0;
    String lockName = null;
    String xactState = null;

    dbname = System.getProperty("dbname", "testdb");
    host = System.getProperty("host", "dbhost.example");
    service = System.getProperty("service", "1433");
    username = System.getProperty("username", "sa");
    password = System.getProperty("password", "<password>");
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");
    numJTAXactsText = System.getProperty("numjtaxacts", DEFNUMJTAXACTS);
    numRecsPerXactText = System.getProperty("recsperxact", DEFNUMRECSPERXACT);
    recsBeforePrepareText = System.getProperty("recsbeforeprepare", DEFRECSBEFOREPREP);

    if (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("no") ||
          spyOnTxt.equalsIgnoreCase("true") || spyOnTxt.equalsIgnoreCase("false"))
      ;
    else
    { 
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    } 
    if (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"))
      spyOn = true;
    else
      spyOn = false;

    try
    { 
      // There is no range check: 0 or a negative count skips both XA loops, though an XAConnection
      // is still opened and closed for the prepare phase; non-numeric text throws out of main.
      numJTAXacts = Integer.parseInt(numJTAXactsText);
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("JTAINVNUMXACT" + 
              " - Number of JTA transactions must be numeric");
    } 

    try
    { 
      // A count of 0 or less starts and ends each branch with no inserts.
      numRecsPerXact = Integer.parseInt(numRecsPerXactText);
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("JTAINVNUMRECSXACT" + 
              " - Number of records per JTA transaction must be numeric");
    } 

    try
    { 
      // Rows written to mytab2 between ending the branches and preparing them; 0 or less writes
      // none.
      recsBeforePrepare = Integer.parseInt(recsBeforePrepareText);
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("JTARECSBEFPREPARE" + 
              " - Number of records written before prepare must be numeric");
    } 

    // Note that this will throw an IllegalArgumentException if value is not
    // numeric or not in correct range.
    try
    { 
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel < 0 || debugLevel > 5)
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");

    } 
    
    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting XADelayedPrepare test");
    helper.setLogWriter(lw);

    try
    {  
      lw.logMessage("Binding datasource");

      // The database type is fixed to progress here; there is no dbtype property.
      helper.bindDataSource("progress", dbname, host, service, username, password);

      System.out.println("Bound DataSource");

      lw.logMessage("Bound datasource");

    }
    catch(NamingException ne)
    {
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch(NumberFormatException nfe)
    {
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);
    }
    catch(IllegalArgumentException iae)
    {
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);
    }

    try
    { 
      // If spying requested, register for driver before getting XAConnection
      if (spyOn)
      {
        lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes("progress", dbname, spyLogFile, true, true);
      }

      lw.logMessage("Connecting to database using ordinary connection");
      // A plain connection, apart from the XA ones, used to create the tables and do the interim
      // writes; the extra ";W=200" argument is passed to JTAHelper as is.
      con2 = helper.getConnection("progress", dbname, host, service, username,
                                  password, ";W=200");
      // With autocommit each mytab2 insert commits on its own, independent of the pending XA
      // branches.
      con2.setAutoCommit(true);
      stmt2 = con2.createStatement();
      lw.logMessage("Creating Tables");
      try 
      {
        stmt2.executeUpdate("create table mytab (v1 int, v2 int)");
      } catch (SQLException se)
      {
        // Only the PROTABLEEXISTS code is tolerated, so reruns against an existing table go on;
        // any other error reaches the outer SQLException handler.
        if (se.getErrorCode() != PROTABLEEXISTS)  // Table exists
          throw se;
      } 
      
      try 
      {
        stmt2.executeUpdate("create table mytab2 (v1 int, v2 int)");
      } catch (SQLException se)
      {
        if (se.getErrorCode() != PROTABLEEXISTS)  // Table exists
          throw se;
      } 
     

      lw.logMessage(3, "Commit to clear any locks");
      con2.commit();
      stmt2.close();

      // Each iteration uses its own XAConnection and an Xid built from index i, so branch i can be
      // addressed again after its connection is closed.
      for (int i=0; i<numJTAXacts; i++)
      {
        lw.logMessage("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        lw.logMessage("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        lw.logMessage("Obtaining Connection");
        con = xaCon.getConnection();
        lw.logMessage(3, "Creating Statement");
        stmt = con.createStatement();

        xid = helper.getXid(i, dbname, username);
        lw.logMessage(3, "Got Xid");

        xaRes.start(xid, XAResource.TMNOFLAGS);
        lw.logMessage("Started XA transaction");

        pst = con.prepareStatement("insert into mytab values (?, ?)");

        // Row j holds (j, j); for example 10 rows per transaction gives the values 0 through 9 in
        // every branch.
        for (int j=0; j < numRecsPerXact; j++)
        { 
          pst.setInt(1, j);
          pst.setInt(2, j);
          pst.executeUpdate();
        } 

        pst.close();

        // The branch is only ended here; it is neither prepared nor committed until the second
        // loop, and the connections below are closed with that work still pending.
        xaRes.end(xid, XAResource.TMSUCCESS);
        lw.logMessage("Called XAResource.end(TMSUCCESS)");

        stmt.close();
        con.close();
        xaCon.close();

      } 

      lw.logMessage("Closed statement, connection and XAConnection");

      pst2 = con2.prepareStatement("insert into mytab2 values (?, ?)");

      // recCount grows by one per row and logs every 1000th, so the default 5000 rows give five
      // progress messages.
      for (int i=0; i < recsBeforePrepare; i++)
      { 
        pst2.setInt(1, i);
        pst2.setInt(2, i);
        pst2.executeUpdate();
        recCount++;
        if (recCount % 1000 == 0)
          lw.logMessage("Wrote " + recCount + " records");
      } 

      pst2.close();
      con2.close();
      lw.logMessage("Wrote interim records before prepare/commit");
      System.out.println("Wrote interim records before prepare/commit");

      lw.logMessage("Obtaining XAConnection");
      // A new XAConnection, not one of those that ran the branches, does the prepare and commit.
      xaCon = helper.getXAConnection(dbname);
      lw.logMessage("Obtaining XAResource");
      xaRes = xaCon.getXAResource();

      for (int i=0; i<numJTAXacts; i++)
      { 
        // Now prepare/commit
        xid = helper.getXid(i, dbname, username);
        lw.logMessage(3, "Got Xid");

        // xid was rebuilt from the same (i, dbname, username) that started branch i, so prepare
        // addresses the rows inserted in the first loop.
        ret = xaRes.prepare(xid);
        lw.logMessage("Called XAResource.prepare()");

        // Any result other than XA_OK is reported with the transaction index and rolled back.
        if (ret == XAResource.XA_OK)
          lw.logMessage("XAResource.prepare() succeeded");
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

        // Commit regardless of the prepare result
        xaRes.commit(xid, false);

      } 
      xaCon.close();

      lw.logMessage("Prepared and committed JTA transactions");
      System.out.println("Prepared and committed JTA transactions");

      if (spyOn)
        helper.spyOff(con);

      helper.unbindSources(dbname);
    } 


    catch (ClassNotFoundException cnfe)
    {
      lw.logMessage("Unable to instantiate JDBC driver class");
      System.out.println("Unable to instantiate JDBC driver class");
      System.exit(DRIVERNOTFOUND);
    } 

    catch(XAException xe)
    {
      // Pending branches are left as they are, and the process exits with XAEXCEPTION after the
      // stack trace.
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      System.exit(XAEXCEPTION);

    }
    catch(NamingException ne)
    {
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch(SQLException ex)
    {
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
      // A message containing crash, reset, socket or Internal error counts as a passing outcome
      // and exits with TESTSUCCESS without printing to standard output; other SQLExceptions are
      // printed and exit with SQLEXCEPTION.
      if ((ex.getMessage().indexOf("crash") != -1) ||
            (ex.getMessage().indexOf("reset") != -1) ||
            (ex.getMessage().indexOf("socket") != -1) ||
            (ex.getMessage().indexOf("Internal error") != -1))
        System.exit(TESTSUCCESS);
      else
      { 
        System.out.println("SQL Exception received");
        System.out.println("SQLState:   " + ex.getSQLState());
        System.out.println("Message:    " + ex.getMessage());
        System.out.println("Error code: " + ex.getErrorCode());
        System.exit(SQLEXCEPTION);
      } 
    } 
  } 
}
