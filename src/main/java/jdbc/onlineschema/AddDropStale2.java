/*
 * Client 2 of the same test: it waits at the first control point, connects, and creates two
 * indexes on mytab with PRO_ACTIVE 'n', one on v1 and one on (v1, v2). After each create it prints
 * that index's _Mode and _Active from the _Index catalog. It commits the work, locally or through
 * an XA branch with Xid number 2, before it meets client 1 at the second control point. It then
 * leaves both control points. Failures exit with the same codes AddDropStale1 uses.
 */
package jdbc.onlineschema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.XidImpl;

public class AddDropStale2 extends OnlineSQLParent {
  /**
   * Passed to getConnection as the database type in the non-JTA path.
   */
  public static String DBTYPE = "progress";

  /**
   * Joins the two control points that AddDropStale1 also joins, so the rendezvous calls in both
   * run methods use the same pair.
   */
  public AddDropStale2() {
    controlPoint[0].join();
    controlPoint[1].join();
  }

  @Override
  public void run() {
    XAConnection xaCon=null;
    XAResource xaRes=null;
    Connection con=null;
    Statement stmt=null;
    ResultSet rs=null;
    JTAHelper helper=new JTAHelper();
    XidImpl xid=null;
    String dbname=null;
    String host=null;
    String service=null;
    String username=null;
    String password=null;
    String jtaReqTxt=null;
    String spyLogFile=null;
    String spyOnTxt=null;
    boolean spyOn=false;
    boolean jtaRequired=false;
    int ret=0;
    int updateCount=0;
    int serverNum=0;
    boolean xactStarted=false;

    dbname=(String)argList.get("$dbname");
    host=(String)argList.get("$host");
    service=(String)argList.get("$service");
    username=(String)argList.get("$username");
    password=(String)argList.get("$password");
    spyLogFile=(String)argList.get("spylog");
    spyOnTxt=(String)argList.get("spyon");
    jtaReqTxt=(String)argList.get("jtaon");

    if (spyOnTxt!=null) {
      spyOn=true;
    }

    if (jtaReqTxt!=null) {
      jtaRequired=true;
    }

    try {
      // Pairs with client 1's first rendezvous, which client 1 reaches only after printing the
      // table, so this client connects and creates indexes after that read.
      controlPoint[0].rendezvous();
      if (jtaRequired) {
        logMessage("Obtaining XAConnection");
        xaCon=helper.getXAConnection(dbname);
        logMessage("Obtaining XAResource");
        xaRes=xaCon.getXAResource();
        logMessage("Obtaining Connection");
        con=xaCon.getConnection();
        serverNum=getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 2 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt=con.createStatement();
        logMessage("Got XAConnection, XAResource, Connection and Statement");
        // Number 2 here, where client 1 passes 1.
        xid=helper.getXid(2,dbname);
        logMessage("Got Xid for test");
        xaRes.start(xid,XAResource.TMNOFLAGS);
        xactStarted=true;
        logMessage("Started XA transaction");

      } else {
        logMessage("Obtaining Connection");
        con=helper.getConnection(DBTYPE,dbname,host,service,username,password);
        serverNum=getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 2 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt=con.createStatement();
        logMessage("Got Connection and Statement");
      }

      logMessage("Creating indexes");
      System.out.println("Client 2 creating indexes");
      // Index 1 covers v1 only; DDL must return an update count of 0 or the run exits with
      // TESTFAILURE.
      updateCount=stmt.executeUpdate("create index mytabidxinact1 on mytab (v1) PRO_ACTIVE 'n'");
      if (updateCount != 0) {
        logMessage("Illegal update count when adding first index: " + updateCount + " program exiting");
        System.exit(TESTFAILURE);
      } else {
        logMessage("First index added successfully");
        System.out.println("Client 2 first index added successfully");
      }

      // The loop prints nothing when no catalog row matches the name.
      rs=stmt.executeQuery("select \"_Mode\", \"_Active\" from pub.\"_Index\" " +
                           "where \"_Index-Name\"='mytabidxinact1'");
      while (rs.next()) {
        logMessage ("Index 1 _Mode: " + rs.getInt(1));
        System.out.println ("Client 2 - index 1 _Mode: " + rs.getInt(1));
        logMessage ("Index 1 _Active: " + rs.getInt(2));
        System.out.println ("Client 2 - index 1 _Active: " + rs.getInt(2));
      }
      rs.close();

      // Index 2 on (v1, v2) is the one client 1 drops and then looks up again.
      updateCount=stmt.executeUpdate("create index mytabidxinact2 on mytab (v1, v2) PRO_ACTIVE 'n'");
      if (updateCount != 0) {
        logMessage("Illegal update count when adding second index: " + updateCount + " program exiting");
        System.exit(TESTFAILURE);
      } else {
        logMessage("Second index added successfully");
        System.out.println("Client 2 second index added successfully");
      }

      rs=stmt.executeQuery("select \"_Mode\", \"_Active\" from pub.\"_Index\" " +
                           "where \"_Index-Name\"='mytabidxinact2'");
      while (rs.next()) {
        logMessage ("Index 2 _Mode: " + rs.getInt(1));
        System.out.println ("Client 2 - index 2 _Mode: " + rs.getInt(1));
        logMessage ("Index 2 _Active: " + rs.getInt(2));
        System.out.println ("Client 2 - index 2 _Active: " + rs.getInt(2));
      }
      rs.close();
      // The local commit must come before the second rendezvous, because client 1 relies on the
      // indexes being committed once that rendezvous returns. An XA branch is committed below.
      if (!jtaRequired) {
        con.commit();
      }

      // The XA branch is finished here, before the second rendezvous, so in both modes the indexes
      // are committed when client 1 passes that point. A prepare result other than XA_OK rolls the
      // branch back instead.
      if (jtaRequired) {
        xaRes.end(xid,XAResource.TMSUCCESS);
        logMessage("Called XAResource.end()");
        ret=xaRes.prepare(xid);
        logMessage("Called XAResource.prepare()");
        if (ret==XAResource.XA_OK) {
          xaRes.commit(xid,false);
          logMessage("XAResource.prepare() succeeded and transaction committed");
          xactStarted=false;
        } else {
          xaRes.rollback(xid);
          logMessage("XAResource.prepare() failed - return code: " + ret);
          logMessage("Transaction rolled back");
          xactStarted=false;
        }
        stmt.close();
        con.close();
        xaCon.close();

      } else {
        stmt.close();
        con.commit();
        con.close();
      }
      // Reached only after the commit and close, matching client 1's second rendezvous.
      controlPoint[1].rendezvous();

      controlPoint[0].leave();
      controlPoint[1].leave();
    } catch (ClassNotFoundException cnfe) {
      logMessage("Unable to instantiate JDBC driver");
      System.out.println("Unable to instantiate JDBC driver");
      System.exit(DRIVERNOTFOUND);
    } catch (XAException xe) {
      logMessage("XAException received");
      System.out.println("XAException received");
      xe.printStackTrace();
      if (xaRes!=null && xactStarted) {
        logMessage("Rolling back transaction");
        try {
          xaRes.end(xid,XAResource.TMFAIL);
          ret=xaRes.prepare(xid);
          xaRes.rollback(xid);
        } catch (XAException xe2) {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(XAEXCEPTION);
    } catch (NamingException ne) {
      logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (SQLException ex) {
      System.out.println ("SQL Exception received");
      System.out.println ("SQLState:   " + ex.getSQLState() );
      System.out.println ("Message:    " + ex.getMessage() );
      System.out.println ("Error code: " + ex.getErrorCode() );
      logMessage ("SQL Exception received");
      logMessage ("SQLState:   " + ex.getSQLState() );
      logMessage ("Message:    " + ex.getMessage() );
      logMessage ("Error code: " + ex.getErrorCode() );
      if (xaRes!=null && xactStarted) {
        logMessage("Rolling back transaction");
        try {
          xaRes.end(xid,XAResource.TMFAIL);
          ret=xaRes.prepare(xid);
          xaRes.rollback(xid);
        } catch (XAException xe2) {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(SQLEXCEPTION);
    }
  }
}
