/*
 * Creates a table, then on one XA connection runs numXacts transaction branches that each insert
 * 100 rows and are ended and prepared but never committed, so they stay in doubt. It then opens an
 * ordinary connection and inserts rows in a loop of up to a billion, expecting the database to
 * fail part way. The outcome is reported as an exit code from the JTAParent constants: an
 * SQLException whose message holds one of several failure phrases counts as success, and finishing
 * the loop counts as failure. Each Xid is built from its loop index, dbname and username, so a
 * later recovery run with the same settings can rebuild and commit them.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Fill the BI until the database crashes
 *
 * This test leaves prepared XA transactions in-doubt, then
 * fills the BI until the database crashes.
 *
 */

class XAFillBIAndCrash implements JTAParent {

  public static final String DEFNUMXACTS = "1";

  public static void main (String[] args) {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    PreparedStatement pst = null;
    Statement stmt = null;
    Xid xid = null;
    JTAHelper helper = new JTAHelper();
    LogWriter lw = null;
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String password = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    String debugLevelText = null; 
    String numXactsText = null;
    boolean spyOn = false;
    boolean dbCreated = false;
    boolean xactStarted = false;
    int ret = 0;
    int debugLevel=0;
    int numXacts=0;

    /*- Get parameters from system properties */
    dbname = System.getProperty("dbname","testdb");
    host = System.getProperty("host","dbhost.example");
    service = System.getProperty("service","1433");
    username = System.getProperty("username","sa");
    password = System.getProperty("password","changeme");
    spyLogFile = System.getProperty("spylogfile","spy.log");
    spyOnTxt = System.getProperty("spyon","false");
    debugLevelText = System.getProperty("debuglevel","0");
    numXactsText = System.getProperty("numxcts", "1");

    // Only yes, no, true or false in any case is accepted; any other value prints a warning and is
    // treated as false instead of stopping the run.
    if (! (spyOnTxt.equalsIgnoreCase("yes") ||
           spyOnTxt.equalsIgnoreCase("no") ||
           spyOnTxt.equalsIgnoreCase("true") ||
           spyOnTxt.equalsIgnoreCase("false"))) {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }
    spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

    /*- Validate the debug level */

    try {
      // The range is 0 to 5 inclusive, so "7" fails the check and "abc" fails the parse; both
      // become IllegalArgumentExceptions that escape main uncaught, before any exit code or log is
      // set up.
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel<0 || debugLevel>5) {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }

    /*- Validate number of transactions */

    try {
      // No range check is made: zero or a negative count makes the prepare loop run no times, so
      // only the fill phase runs.
      numXacts = Integer.parseInt(numXactsText);
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVNUMXACT - Number of transactions must be numeric");
    }


    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting XAFillBIAndCrash test");
    helper.setLogWriter(lw);

    /*- Bind the DataSources */
    try {
      lw.logMessage("Binding DataSource");
      // NumberFormatException is a subclass of IllegalArgumentException, so it must be caught
      // first or its catch would not compile; each failure maps to its own exit code.
      helper.bindDataSource("progress",dbname,host,service,username,password);
      System.out.println("Bound DataSource");
      lw.logMessage("Bound DataSource");
    } catch (NamingException ne) {
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (NumberFormatException nfe) {
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);
    } catch (IllegalArgumentException iae) {
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);
    }

    try {

      if (spyOn) {
        lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes("progress",dbname,spyLogFile,true,true);
      }

      /*- Create table */
      con = helper.getConnection(dbname);
      lw.logMessage("Opened Connection");
      stmt = con.createStatement();
      lw.logMessage("Created Statement");
      // Any failure here, such as the table already existing, goes to the SQLException handler and
      // counts as success only if its message holds one of the listed phrases.
      stmt.executeUpdate("create table mytab (v1 int) AREA \"Data\"");
      con.commit();
      con.close();
      lw.logMessage("Closed Connection");

      /*- Create numXacts transactions */
      xaCon = helper.getXAConnection(dbname);
      lw.logMessage("Opened XAConnection");
      System.out.println("Opened XAConnection");
      // This single Connection serves every branch; its work belongs to whichever Xid is currently
      // started on xaRes.
      con = xaCon.getConnection();
      lw.logMessage("Obtained Connection");
      System.out.println("Obtained Connection");
      xaRes = xaCon.getXAResource();
      lw.logMessage("Obtained XAResource");
      System.out.println("Obtained XAResource");
      for (int i=0; i<numXacts; i++) {
	// The recovery run calls getXid with the same index, dbname and username, so both runs must
	// use matching settings to address the same branches.
	xid = helper.getXid(i,dbname,username);
        lw.logMessage("Obtained Xid "+i);
	// TMNOFLAGS starts a new branch; the flag lets the XAException handler know there may be a
	// branch to end and roll back.
	xaRes.start(xid,XAResource.TMNOFLAGS);
	xactStarted=true;
	lw.logMessage("Started XA transaction "+i);
	pst = con.prepareStatement("insert into mytab values (?)");
	// Each branch inserts the values 0 to 99, so numXacts of 3 leaves 300 rows held by prepared
	// branches.
	for (int j=0; j<100; j++) {
	  pst.setInt(1,j);
          pst.executeUpdate();
	}
	pst.close();
        lw.logMessage("Inserted records");
	// The branch must be ended with TMSUCCESS before prepare is allowed; the vote prepare returns
	// is not checked.
	xaRes.end(xid,XAResource.TMSUCCESS);
        lw.logMessage("Ended XA transaction");
        xaRes.prepare(xid);
        lw.logMessage("Prepared XA transaction");
      }

      /*- Don't commit, leave transactions in-doubt   */
      /*- Now keep inserting records until we crash!  */

      lw.logMessage("Created XA transactions");
      System.out.println("Created XA transactions");
      lw.logMessage("Starting ordinary transaction to fill BI and crash");
      System.out.println("Starting ordinary transaction to fill BI and crash");
      // The XA connection is left open, and the in-doubt branches are not touched by this new
      // ordinary connection.
      con = helper.getConnection(dbname);
      lw.logMessage("Opened Connection");
      pst = con.prepareStatement("insert into mytab values (?)");
      // No commit is issued inside the loop, so all inserts build up in one ordinary transaction
      // until the database fails.
      for (int i=0; i<1000000000; i++) {
 	pst.setInt(1,i);
        pst.executeUpdate();
      }

      /*- Unbind the sources */
      helper.unbindSources (dbname);

      // Reached only if every insert succeeded, which means the database never failed.
      System.out.println ("Test failed - DB did not crash");
      System.exit(TESTFAILURE);

    } catch (XAException xe) {
      System.out.println ("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      // Cleanup acts only on the most recent xid: it is ended with TMFAIL and rolled back, and a
      // failure here is reported without changing the XAEXCEPTION exit code.
      if (xaRes!=null && xactStarted) {
        lw.logMessage("Rolling back transaction");
        System.out.println("Rolling back transaction");
        try {
          xaRes.end(xid,XAResource.TMFAIL);
          xaRes.rollback(xid);
	} catch (XAException xe2) {
          lw.logMessage("Unable to complete transaction rollback");
	  System.out.println("Unable to complete transaction rollback");
	}
      }
      System.exit (XAEXCEPTION);
    } catch (NamingException ne) {
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (SQLException ex) {
      lw.logMessage("SQL Exception received");
      lw.logMessage ("SQLState:   " + ex.getSQLState());
      lw.logMessage ("Message:    " + ex.getMessage());
      lw.logMessage ("Error code: " + ex.getErrorCode());
      // The match is a case-sensitive substring test, so a message such as "Connection reset"
      // matches on "reset" and ends the run as a success.
      if (ex.getMessage().indexOf("crash")!=-1 ||
          ex.getMessage().indexOf("reset")!=-1 ||
          ex.getMessage().indexOf("socket")!=-1 ||
          ex.getMessage().indexOf("Internal error")!=-1 ||
          ex.getMessage().indexOf("recv failed")!=-1) {
	// A success prints nothing more on standard output; the SQLException details go only to the
	// log.
	System.exit(TESTSUCCESS);
      } else {
        System.out.println ("SQL Exception received");
	System.out.println ("SQLState:   " + ex.getSQLState());
        System.out.println ("Message:    " + ex.getMessage());
        System.out.println ("Error code: " + ex.getErrorCode());
	System.exit (SQLEXCEPTION);
      }
    }
  }
}
