/*
 * Second client paired with the first client that reads and inserts. It waits at control point 0
 * until the first client has done its first read, then connects through XA or plain JDBC depending
 * on "jtaon". It adds column v3 to mytab and finishes its transaction, then meets the first client
 * at control point 1 so the first client's insert runs on the altered table. Control points are
 * joined in the constructor and left after the second rendezvous. Failures are logged, an open XA
 * branch is rolled back, and the process exits with a code from the parent class.
 */
package jdbc.onlineschema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.XidImpl;

public class AddColStaleIns2 extends OnlineSQLParent {

  public static String DBTYPE = "progress";

  /**
   * Joins both control points before run, which meets them with rendezvous and leaves them at its
   * end.
   */
  public AddColStaleIns2() {
    controlPoint[0].join();
    controlPoint[1].join();
  }

  @Override
  public void run() {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    Statement stmt = null;
    JTAHelper helper = new JTAHelper();
    XidImpl xid = null;
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String password = null;
    String jtaReqTxt = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    boolean spyOn = false;
    boolean jtaRequired = false;
    int ret = 0;
    int updateCount = 0;
    int serverNum = 0;
    boolean xactStarted = false;
    // The "spyon" and "jtaon" switches are on whenever their key maps to a non-null value.
    dbname = (String) argList.get("$dbname");
    host = (String) argList.get("$host");
    service = (String) argList.get("$service");
    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    spyLogFile = (String) argList.get("spylog");
    spyOnTxt = (String) argList.get("spyon");
    jtaReqTxt = (String) argList.get("jtaon");
    if (spyOnTxt != null) {
      spyOn = true;
    }
    if (jtaReqTxt != null) {
      jtaRequired = true;
    }
    try {
      // Nothing is opened before this rendezvous; under XA the lookup by dbname below uses the
      // data sources the first client binds before it reaches this control point.
      controlPoint[0].rendezvous();
      if (jtaRequired) {
        logMessage("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        logMessage("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        logMessage("Obtaining Connection");
        con = xaCon.getConnection();
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 2 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got XAConnection, XAResource, Connection and Statement");
        // The first client passes 1 here; this one passes 2.
        xid = helper.getXid(2, dbname);
        logMessage("Got Xid for test");
        // From here xactStarted tells the handlers below that a branch is open.
        xaRes.start(xid, XAResource.TMNOFLAGS);
        xactStarted = true;
        logMessage("Started XA transaction");
      }
      else {
        logMessage("Obtaining Connection");
        con = helper.getConnection(DBTYPE, dbname, host, service, username, password);
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 2 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got Connection and Statement");
      }
      logMessage("Adding column to table");
      System.out.println("Client 2 adding column to table");
      // The alter returns no rows, so 0 is the only accepted count; anything else exits the whole
      // process with TESTFAILURE before the rendezvous.
      updateCount = stmt.executeUpdate("alter table mytab add column (v3 int)");
      if (updateCount != 0) {
        logMessage("Illegal update count when adding first column: " + updateCount + 
                          " program exiting");
        System.exit(TESTFAILURE);

      }
      else {
        logMessage("First column added successfully");
        System.out.println("Client 2 first column added successfully");
      }
      // Commits the new column before the second rendezvous so the first client's insert runs
      // against the changed table. An XA branch is committed below, also before the rendezvous.
      if (!jtaRequired) {
        con.commit();
      }
      if (jtaRequired) {
        xaRes.end(xid, XAResource.TMSUCCESS);
        logMessage("Called XAResource.end()");
        // Prepare comes before commit; commit(xid, false) is the second phase of a two-phase
        // commit, a result other than XA_OK rolls back instead, and xactStarted is cleared in both
        // cases.
        ret = xaRes.prepare(xid);
        logMessage("Called XAResource.prepare()");
        if (ret == XAResource.XA_OK) {
          xaRes.commit(xid, false);
          logMessage("XAResource.prepare() succeeded and transaction committed");
          xactStarted = false;
        }
        else {
          xaRes.rollback(xid);
          logMessage("XAResource.prepare() failed - " +
                          "return code: " + ret);
          logMessage("Transaction rolled back");
          xactStarted = false;
        }
        // Closing order is statement, logical connection, then the XAConnection.
        stmt.close();
        con.close();
        xaCon.close();
      }
      else {
        stmt.close();
        con.commit();
        con.close();
      }
      // Releases the first client to do its insert, once this client has completed its own
      // transaction.
      controlPoint[1].rendezvous();
      controlPoint[0].leave();
      controlPoint[1].leave();
    }
    catch (ClassNotFoundException cnfe) {
      logMessage("Unable to instantiate JDBC driver");
      System.out.println("Unable to instantiate JDBC driver");
      System.exit(DRIVERNOTFOUND);
    }
    catch (XAException xe) {
      logMessage("XAException received");
      System.out.println("XAException received");
      xe.printStackTrace();
      // Only a branch still open is ended with TMFAIL, prepared and rolled back; an XAException
      // during that is logged, and the exit below still happens.
      if (xaRes != null && xactStarted) {
        logMessage("Rolling back transaction");
        try {
          xaRes.end(xid, XAResource.TMFAIL);
          ret = xaRes.prepare(xid);
          xaRes.rollback(xid);
        }
        catch (XAException xe2) {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne) {
      logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (SQLException ex) {
      // SQL errors are reported with SQLState, message and vendor code on both the console and the
      // log, followed by the same rollback as for an XAException.
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      logMessage("SQL Exception received");
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      if (xaRes != null && xactStarted) {
        logMessage("Rolling back transaction");
        try {
          xaRes.end(xid, XAResource.TMFAIL);
          ret = xaRes.prepare(xid);
          xaRes.rollback(xid);
        }
        catch (XAException xe2) {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(SQLEXCEPTION);
    }
  }
}
