/*
 * Drives the first client of a two-client test. When XA is on it binds the data sources, then
 * connects and prints mytab. It waits at both control points while the other client adds a column.
 * After the second rendezvous it copies the table's distinct rows back into mytab, prints the
 * table again, and commits through either the XA branch or the plain connection. Control points
 * are joined in the constructor, met during run and left at the end; errors log details and exit
 * with a code from the parent class.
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

/**
 * First client of an online schema update test with stale data. It reads the table, waits while another client
 * adds a column to it, and then inserts rows copied from the table, so no data is supplied for the new column.
 */
public class AddColStaleIns1 extends OnlineSQLParent {

  public static String DBTYPE = "progress";

  /**
   * Joins both control points at construction so run can rendezvous at them and leave them
   * afterwards.
   */
  public AddColStaleIns1() {
    controlPoint[0].join();
    controlPoint[1].join();
  }

  /**
   * Prints every row of mytab ordered by v1 and returns how many rows it read, zero for an empty
   * table. The column count comes from the result set metadata, so the same code prints two
   * columns before the alter and three after it.
   */
  public int displayTableContents(Statement stmt) throws SQLException {
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int columnCount = 0;
    int rowCount = 0;
    int v1 = 0;
    int v2 = 0;
    int v3 = 0;
    boolean v3WasNull = false;
    logMessage("Table contents:");
    System.out.println("Client 1 table contents:");
    rs = stmt.executeQuery("select * from mytab order by v1");
    rsmd = rs.getMetaData();
    columnCount = rsmd.getColumnCount();
    while (rs.next()) {
      rowCount++;
      v1 = rs.getInt(1);
      v2 = rs.getInt(2);
      // Only a third column is printed; any columns past it are ignored.
      if (columnCount > 2) {
        v3 = rs.getInt(3);
        // getInt returns 0 for SQL NULL, so wasNull tells a NULL v3 from a real 0; a row 1, 5,
        // NULL prints as "v1: 1 v2: 5 v3: null".
        v3WasNull = rs.wasNull();
        if (v3WasNull) {
          logMessage("v1: " + v1 + " v2: " + v2 + " v3: null");
          System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null");
        }
        else {
          logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
          System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3);
        }
      }
      else {
        logMessage("v1: " + v1 + " v2: " + v2);
        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2);
      }
    }
    rs.close();
    return rowCount;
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
    // With XA on, the data sources are bound under dbname before any connection is requested and
    // before this client reaches control point 0, which the second client passes before looking up
    // its own XAConnection.
    if (jtaRequired) {
      try {
        logMessage("Binding datasource and pooled connection");
        helper.bindDataSource(DBTYPE, dbname, host, service, username, password);
        helper.bindPooledConnectionDataSource(dbname);
        if (spyOn) {
          logMessage("Setting JDBCSpy attributes on DataSource");
          // Spy attributes are set only when "spyon" is present, with spylog as the log file.
          helper.setDataSourceSpyAttributes(DBTYPE, dbname, spyLogFile, true, true);
        }
        logMessage("Bound datasource and pooled connection");
      }
      catch (NamingException ne) {
        logMessage("Naming exception binding DataSource");
        System.exit(NAMINGEXCEPTION);
      }
      catch (NumberFormatException nfe) {
        logMessage("Invalid numeric value supplied to DataSource");
        System.exit(INVALIDVALUE);
      }
      catch (IllegalArgumentException iae) {
        logMessage("Illegal argument supplied to DataSource");
        System.exit(ILLEGALARGUMENT);
      }
    }
    try {
      if (jtaRequired) {
        logMessage("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        logMessage("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        logMessage("Obtaining Connection");
        con = xaCon.getConnection();
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 1 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got XAConnection, XAResource, Connection and Statement");
        // Number 1 is passed here; the second client passes 2 for its Xid.
        xid = helper.getXid(1, dbname);
        logMessage("Got Xid for test");
        xaRes.start(xid, XAResource.TMNOFLAGS);
        xactStarted = true;
        logMessage("Started XA transaction");
      }
      else {
        logMessage("Obtaining Connection");
        con = helper.getConnection(DBTYPE, dbname, host, service, username, password);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 1 connected to server " + serverNum);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got Connection and Statement");
      }
      logMessage("Executing first select on table");
      System.out.println("Client 1 executing first select on table");
      // This read comes before any rendezvous, so it sees the table before the column is added;
      // the returned row count is not used.
      displayTableContents(stmt);
      logMessage("Select on table succeeded");
      System.out.println("Client 1 select on table succeeded");
      // wait here while the other client adds the new column
      controlPoint[0].rendezvous();
      controlPoint[1].rendezvous();
      // In the non-XA path, ends the transaction that did the first read before inserting into the
      // table with the new column.
      if (!jtaRequired) {
        con.commit();
      }
      logMessage("Executing insert into table without data for new column");
      System.out.println("Client 1 executing insert into table without data for new column");
      // Copies each distinct row of mytab back into the same table in one statement.
      updateCount = stmt.executeUpdate("insert into mytab select distinct * from mytab");
      // Exactly 10 inserted rows counts as success, for example a table of 10 distinct rows
      // growing to 20; any other count is only logged, and the test still goes on to commit.
      if (updateCount == 10) {
        logMessage("Insert into table succeeded");
        System.out.println("Client 1 insert into table succeeded");
      }
      else {
        logMessage("Insert into table returned update count: " + updateCount);
        System.out.println("Client 1 insert into table returned update count: " + updateCount);
      }
      // Second read after the insert; if the metadata now reports three columns, v3 is printed for
      // each row, as null where it holds SQL NULL.
      displayTableContents(stmt);
      if (!jtaRequired) {
        con.commit();
      }
      // End with TMSUCCESS, prepare, then a two-phase commit or a rollback, with xactStarted
      // cleared either way so the handlers below leave a finished branch alone.
      if (jtaRequired) {
        xaRes.end(xid, XAResource.TMSUCCESS);
        logMessage("Called XAResource.end()");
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
        // Statement and logical connection are closed before the XAConnection.
        stmt.close();
        con.close();
        xaCon.close();
      }
      else {
        stmt.close();
        con.commit();
        con.close();
      }
      // Leaving both control points is the last step, reached only if nothing threw.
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
      // A started, unfinished branch is ended with TMFAIL, prepared and rolled back; a failure
      // during that is logged and the process still exits with XAEXCEPTION.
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
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      logMessage("SQL Exception received");
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      // Same rollback as in the XA handler, then exit with SQLEXCEPTION.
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
