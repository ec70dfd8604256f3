/*
 * Commits, after the database restarts, the transaction branches that the fill-and-crash run
 * prepared and left in doubt. It reads the same system properties, binds the same data source,
 * opens an XA connection and, for each index from 0 to numXacts minus 1, rebuilds the Xid with
 * getXid and commits it. The run succeeds only if every commit returns; any XAException, such as
 * one for an Xid the database does not hold, ends with XAEXCEPTION, and any SQLException ends with
 * SQLEXCEPTION.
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
import javax.transaction.xa.Xid;

/**
 * Recover transactions after crashing the database
 *
 * This test assumes that XAFillBIAndCrash has previously run.
 * It attempts to commit all previously prepared transactions.
 */

class XAFillBIAndCrashRecover implements JTAParent {

  public static final String DEFNUMXACTS = "1";

  public static void main (String[] args) {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    PreparedStatement pst = null;
    Statement stmt = null;
    ResultSet rs = null;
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
    int recordCount=-1;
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

    // Only yes, no, true or false in any case is accepted; anything else is treated as false.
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
      // Values outside 0 to 5 or non-numeric text throw out of main uncaught, before the log
      // exists.
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel<0 || debugLevel>5) {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }

    /*- Validate number of transactions */

    try {
      // This must equal the count used in the crash run: a larger value asks to commit Xids that
      // were never prepared, and a smaller one leaves the later branches in doubt.
      numXacts = Integer.parseInt(numXactsText);
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVNUMXACT - Number of transactions must be numeric");
    }



    lw = new LogWriter(debugLevel);
    helper.setLogWriter(lw);

    /*- Bind the DataSources */
    try {
      lw.logMessage("Binding DataSource");
      // As in the crash run, NumberFormatException must be caught before its superclass
      // IllegalArgumentException, and each failure has its own exit code.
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

      /*- Get connection */
      xaCon = helper.getXAConnection(dbname);
      lw.logMessage("Opened XAConnection");
      System.out.println("Opened XAConnection");
      con = xaCon.getConnection();
      lw.logMessage("Obtained Connection");
      System.out.println("Obtained Connection");
      xaRes = xaCon.getXAResource();
      lw.logMessage("Obtained XAResource");
      System.out.println("Obtained XAResource");
      stmt = con.createStatement();
      lw.logMessage("Created Statement");
      System.out.println("Created Statement");

      /*- Commit all transactions */
      for (int i=0; i<numXacts; i++) {
	// Same arguments as the crash run, so index i yields the Xid of the branch that run prepared
	// as number i.
	xid = helper.getXid(i,dbname,username);
        lw.logMessage("Obtained Xid");
	// With onePhase false this is the second phase of two-phase commit; no start or end is needed
	// because the branch was already prepared by an earlier process.
	xaRes.commit(xid,false);
	lw.logMessage("Committed XA transaction");
      }

      // Reached only after every commit returned without an exception.
      System.out.println("All transactions committed");

      // Closed from the innermost resource outward: statement, then connection, then XA
      // connection.
      stmt.close();
      con.close();
      xaCon.close();

      /*- Unbind the sources */
      helper.unbindSources (dbname);

      System.exit(TESTSUCCESS);

    } catch (XAException xe) {
      System.out.println ("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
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
      // Unlike the crash run, no message is matched here: any SQLException counts as a failure.
      System.out.println ("SQL Exception received");
      System.out.println ("SQLState:   " + ex.getSQLState());
      System.out.println ("Message:    " + ex.getMessage());
      System.out.println ("Error code: " + ex.getErrorCode());
      lw.logMessage("SQL Exception received");
      lw.logMessage ("SQLState:   " + ex.getSQLState());
      lw.logMessage ("Message:    " + ex.getMessage());
      lw.logMessage ("Error code: " + ex.getErrorCode());
      System.exit (SQLEXCEPTION);
    }
  }
}
