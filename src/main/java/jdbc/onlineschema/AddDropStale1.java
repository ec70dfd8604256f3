/*
 * Client 1 of a two-client schema test: it prints mytab, waits at two control points while
 * AddDropStale2 adds two inactive indexes and commits them, then drops either the second index or
 * the whole table. After the drop it reads that index's _Mode and _Active from the _Index catalog
 * table. The "jtaon" argument picks the mode. With it, the class binds data sources and does all
 * its work in one XA branch, which it ends, prepares and commits at the end. Without it, it uses a
 * plain connection and commits locally between steps. Each failure kind ends the process with its
 * own exit code, after an open XA branch is rolled back.
 */
package jdbc.onlineschema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.XidImpl;

public class AddDropStale1 extends OnlineSQLParent {
  /**
   * Passed to every JTAHelper call that takes a database type.
   */
  public static String DBTYPE = "progress";
  /**
   * Used when "dropitem" is absent or names anything other than "index" or "table".
   */
  public static String DEFDROPITEM = "index";

  /**
   * Calls join on the same two control points as AddDropStale2's constructor; run later calls
   * rendezvous and then leave on them in index order.
   */
  public AddDropStale1() {
  controlPoint[0].join();
  controlPoint[1].join();
  }

  /**
   * Reads the first two columns of each row as ints, in v1 order, and counts the rows, so an empty
   * table returns 0. It closes its own ResultSet but leaves the caller's Statement open for reuse.
   * run ignores the returned count.
   */
  public int displayTableContents(Statement stmt) throws SQLException {
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int columnCount = 0;
    int rowCount = 0;
    int v1 = 0;
    int v2 = 0;

    logMessage("Table contents:");
    System.out.println("Client 1 table contents:");
    rs = stmt.executeQuery("select * from mytab order by v1");
    rsmd = rs.getMetaData();
    columnCount = rsmd.getColumnCount();
    while (rs.next()) {
      rowCount = rowCount + 1;
      v1 = rs.getInt(1);
      v2 = rs.getInt(2);
      logMessage ("v1: " + v1 + " v2: " + v2);
      System.out.println ("Client 1 - v1: " + v1 + " v2: " + v2);
    }
    rs.close();
    return rowCount;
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
    String dropItem=null;
    boolean spyOn=false;
    boolean jtaRequired=false;
    int ret=0;
    int updateCount=0;
    int serverNum=0;
    boolean xactStarted=false;
    boolean indexInfoFound=false;

    dbname=(String)argList.get("$dbname");
    host=(String)argList.get("$host");
    service=(String)argList.get("$service");
    username=(String)argList.get("$username");
    password=(String)argList.get("$password");
    spyLogFile=(String)argList.get("spylog");
    spyOnTxt=(String)argList.get("spyon");
    jtaReqTxt=(String)argList.get("jtaon");
    dropItem=(String)argList.get("dropitem");

    // The match ignores case, so "TABLE" is kept as given and still matches the equalsIgnoreCase
    // test further down. Any other value, such as "column", is replaced by "index".
    if (dropItem!=null) {
      if (!dropItem.equalsIgnoreCase("index") && !dropItem.equalsIgnoreCase("table")) {
        logMessage("Invalid drop item selection '" + dropItem + "' - assuming " + DEFDROPITEM);
        System.out.println("Invalid drop item selection '" + dropItem + "' - assuming " + DEFDROPITEM);
        dropItem=DEFDROPITEM;
      }
    } else {
      dropItem=DEFDROPITEM;
    }

    // Only the presence of the key counts and its value is ignored, so spyon=false still turns
    // spying on; the same holds for jtaon.
    if (spyOnTxt!=null) {
      spyOn=true;
    }

    if (jtaReqTxt!=null) {
      jtaRequired=true;
    }

    // Binding happens only in JTA mode and before getXAConnection, which looks the source up by
    // dbname. Each binding failure exits at once with its own code, before any connection exists.
    if (jtaRequired) {
      try {
        logMessage("Binding datasource and pooled connection");
        helper.bindDataSource(DBTYPE,dbname,host,service,username,password);
        helper.bindPooledConnectionDataSource(dbname);
        if (spyOn) {
          logMessage("Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes(DBTYPE,dbname,spyLogFile,true,true);
        }
        logMessage("Bound datasource and pooled connection");
      } catch (NamingException ne) {
        logMessage("Naming exception binding DataSource");
        System.exit(NAMINGEXCEPTION);
      } catch (NumberFormatException nfe) {
        logMessage("Invalid numeric value supplied to DataSource");
        System.exit(INVALIDVALUE);
      } catch (IllegalArgumentException iae) {
        logMessage("Illegal argument supplied to DataSource");
        System.exit(ILLEGALARGUMENT);
      }
    }

    try {
      if (jtaRequired) {
        logMessage("Obtaining XAConnection");
        xaCon=helper.getXAConnection(dbname);
        logMessage("Obtaining XAResource");
        xaRes=xaCon.getXAResource();
        logMessage("Obtaining Connection");
        con=xaCon.getConnection();
        // The server number is only logged and printed.
        serverNum=getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 1 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt=con.createStatement();
        logMessage("Got XAConnection, XAResource, Connection and Statement");
        // AddDropStale2 passes 2 here instead of 1 when it builds its Xid.
        xid=helper.getXid(1,dbname);
        logMessage("Got Xid for test");
        // The XA branch started here stays open until after the metadata query. The con.commit()
        // calls in between are skipped, since a local commit is not allowed inside the branch.
        xaRes.start(xid,XAResource.TMNOFLAGS);
        xactStarted=true;
        logMessage("Started XA transaction");

      } else {
        logMessage("Obtaining Connection");
        con=helper.getConnection(DBTYPE,dbname,host,service,username,password);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        serverNum=getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 1 connected to server " + serverNum);
        logMessage("Creating Statement");
        stmt=con.createStatement();
        logMessage("Got Connection and Statement");
      }
      // The table is read before the first rendezvous, so this connection has already used mytab
      // when client 2 starts its index DDL.
      displayTableContents(stmt);
      controlPoint[0].rendezvous();     // thread 2 creates the indexes
      controlPoint[1].rendezvous();     // thread 2 has committed the indexes
      // Without JTA, committing here closes the transaction that read the table, so the DDL below
      // runs in a fresh one.
      if (!jtaRequired) {
        con.commit();
      }

      // Table mode drops mytab, which also holds the indexes; index mode drops only the second
      // index that client 2 created.
      if (dropItem.equalsIgnoreCase("table")) {
        logMessage("Dropping table");
        System.out.println("Client 1 dropping table");
        updateCount=stmt.executeUpdate("drop table mytab");
        // The DDL must report an update count of 0; any other count ends the run with TESTFAILURE.
        if (updateCount != 0) {
          logMessage("Illegal update count when dropping table: " + updateCount + " program exiting");
          System.exit(TESTFAILURE);
        } else {
          logMessage("Table dropped successfully");
          System.out.println("Client 1 table dropped successfully");
        }
        if (!jtaRequired) {
          con.commit();
        }
      } else {
        logMessage("Dropping index 2");
        System.out.println("Client 1 dropping index 2");
        updateCount=stmt.executeUpdate("drop index mytabidxinact2 on mytab");
        if (updateCount != 0) {
          logMessage("Illegal update count when dropping index: " + updateCount + " program exiting");
          System.exit(TESTFAILURE);
        } else {
          logMessage("Second index dropped successfully");
          System.out.println("Client 1 second index dropped successfully");
        }
        if (!jtaRequired) {
          con.commit();
        }
      }

      // this is where we can get a SQLException complaining about
      // a stale state
      logMessage("Retrieving metadata info for index 2");
      System.out.println("Client 1 retrieving metadata info for index 2");
      // If no catalog row matches, indexInfoFound stays false and a not-found message is printed.
      // The run does not fail in that case.
      rs=stmt.executeQuery("select \"_Mode\", \"_Active\" from pub.\"_Index\" " +
                           "where \"_Index-Name\"='mytabidxinact2'");
      indexInfoFound=false;
      while (rs.next()) {
        indexInfoFound=true;
        logMessage ("Index 2 _Mode: " + rs.getInt(1));
        System.out.println ("Client 1 - index 2 _Mode: " + rs.getInt(1));
        logMessage ("Index 2 _Active: " + rs.getInt(2));
        System.out.println ("Client 1 - index 2 _Active: " + rs.getInt(2));
      }
      rs.close();
      if (!indexInfoFound) {
        logMessage("Index 2 not found");
        System.out.println("Client 1 index 2 not found");
      }

      if (!jtaRequired) {
        con.commit();
      }

      // TMSUCCESS ends the branch, and a two-phase commit (onePhase false) follows only when
      // prepare returns XA_OK; any other return value rolls the branch back. xactStarted is
      // cleared on both paths, so a later exception will not try to end the branch again.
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
        // Closed in order: statement, then logical connection, then the XAConnection that owns it.
        stmt.close();
        con.close();
        xaCon.close();

      } else {
        stmt.close();
        con.commit();
        con.close();
      }

      // Both control points are left only on the success path; every catch below ends the process
      // through System.exit without leaving them.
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
