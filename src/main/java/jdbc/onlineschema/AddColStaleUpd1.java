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
 * First of a pair of clients that run in step with AddColStaleUpd2. It reads mytab, waits while
 * the other client adds column v3 and row 11, then updates that row through v1 and v2 only.
 */
public class AddColStaleUpd1 extends OnlineSQLParent
{

  public static String DBTYPE = "progress";

  /**
   * Both control points are joined here, before run(), so each rendezvous counts this client as a
   * party. AddColStaleUpd2 joins the same two in the same order.
   */
  public AddColStaleUpd1()
  {
	// Join both control points shared with the other client
    controlPoint[0].join();
    controlPoint[1].join();
  }

  /*
  ** A method to display the contents of the mytab table
  ** The specified Statement object is used to query the table
  ** When this method returns the ResultSet will have been closed;
  ** the Statement remains open
  */
  public int displayTableContents(Statement stmt) throws SQLException
  {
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

    // Obtain a result/set containing all columns rows from the table
    rs = stmt.executeQuery("select * from mytab order by v1");

    // Determine how many columns are in the table
    rsmd = rs.getMetaData();
    columnCount = rsmd.getColumnCount();

    // Select succeeded
    // Loop over the result set retrieving the column values
    while(rs.next()){
      rowCount++;
      // The column order is based on the order they appear in the select
      // Hence for a select * the "v1" column is number 1 etc.
      v1 = rs.getInt(1);
      v2 = rs.getInt(2);
      // The column count is read fresh for every call, so the second display sees v3 once the
      // other client has committed the alter.
      if (columnCount > 2){
        v3 = rs.getInt(3);
        // wasNull is needed because getInt returns 0 for SQL NULL. Rows inserted before v3 existed
        // have NULL there, and without this check they would print as 0.
        v3WasNull = rs.wasNull();
        if(v3WasNull){
          logMessage("v1: " + v1 + " v2: " + v2 + " v3: null");
          System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null");
        }else{
          logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
          System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3);
        }
      }else{
        logMessage("v1: " + v1 + " v2: " + v2);
        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2);
      }
    } // end select loop

    // Only the ResultSet is closed. The caller keeps using the same Statement for later queries
    // and updates.
    rs.close();

    return rowCount;
  }

  @Override
  public void run()
  {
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

	// Any value supplied for spyon, even an empty one, switches the option on. Only a missing key
	// leaves it off.
	if(spyOnTxt != null){
			spyOn = true;
	}

	if(jtaReqTxt != null){
			jtaRequired = true;
	}

	// We can only perform JTA DataSource or PooledConnectionDataSource binding on 
	// databases which support JTA
	if(jtaRequired){
        // Support for JTA required
        try{
        	// Set up the DataSource to be used within this JVM
          logMessage("Binding datasource and pooled connection");
          // Binding must finish before the connection is made, because getXAConnection looks up
          // the DataSource by dbname. This client alone does the binding. AddColStaleUpd2 only
          // waits at controlPoint[0] until this client has reached its first rendezvous.
          helper.bindDataSource(DBTYPE, dbname, host, service, username, password);
          helper.bindPooledConnectionDataSource(dbname);
			
		  // If required set the JDBCSpy attributes on the DataSource
          if(spyOn){
            logMessage("Setting JDBCSpy attributes on DataSource");
            helper.setDataSourceSpyAttributes(DBTYPE, dbname, spyLogFile, 
                                              true, true);
          }
          logMessage("Bound datasource and pooled connection");
        }catch (NamingException ne) {
          logMessage("Naming exception binding DataSource");
          // Exit codes tell the failures apart: 2 naming, 3 number format, 4 illegal argument, 5
          // XA, 6 SQL, 7 driver.
          System.exit(NAMINGEXCEPTION);
        }catch (NumberFormatException nfe) {
          logMessage("Invalid numeric value supplied to DataSource");
          System.exit(INVALIDVALUE);
        }catch (IllegalArgumentException iae) {
          logMessage("Illegal argument supplied to DataSource");
          System.exit(ILLEGALARGUMENT);
        }
    }

    try {
      // Setup the connections and statement
      if(jtaRequired){
        // Support for JTA required
        logMessage("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        logMessage("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        logMessage("Obtaining Connection");
        con = xaCon.getConnection();
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 1 connected to server " + serverNum);
        // Set AutoCommit to false so we can manage the transaction
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got XAConnection, XAResource, Connection and Statement");
        xid = helper.getXid(1, dbname);
        logMessage("Got Xid for test");
        // The XA branch starts only after auto-commit is off and the Statement exists. If start
        // throws, xactStarted stays false and the catch blocks skip the rollback.
        xaRes.start(xid, XAResource.TMNOFLAGS);
        xactStarted = true;
        logMessage("Started XA transaction");
      }else{
        // No JTA support required
        logMessage("Obtaining Connection");
        con = helper.getConnection(DBTYPE, dbname, host, service, username, password);
        // Set AutoCommit to false so we can manage the transaction
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 1 connected to server " + serverNum);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got Connection and Statement");
      }

      // Display the contents of the table before we add rows
      logMessage("Executing first select on table");
      System.out.println("Client 1 executing first select on table");
      displayTableContents(stmt);
      logMessage("Select on table succeeded");
	  System.out.println("Client 1 select on table succeeded");

      // Now arrive at the control point
      controlPoint[0].rendezvous();
      // The second rendezvous returns only after client 2 has committed the new column and row 11.
      controlPoint[1].rendezvous();

      // Once the two clients have rendezvous'd commit the local transaction
      if(!jtaRequired){
        con.commit();
      }

      // Now update the row just added by the second client
      // using the original column only
      logMessage("Executing update of new record added by client 2");
      System.out.println("Client 1 executing update of new record added by client 2");
      // The where clause uses v1 alone and sets only the original columns, so the statement does
      // not depend on v3. An update count other than 1 is only logged, not treated as fatal.
      updateCount = stmt.executeUpdate("update mytab set v1 = 12, v2 = 12 where v1 = 11");
      if(updateCount == 1){
        logMessage("New record update succeeded");
        System.out.println("Client 1 new record update succeeded");
      }else{
        logMessage("New record update returned update count: " + updateCount);
	    System.out.println("Client 1 new record update returned update count: " + updateCount);
      }

      // Now display the table as it has the new column and the new row
      displayTableContents(stmt);

      // Finally commit the local transaction even if the update failed; an XA transaction is
      // committed below
      if(!jtaRequired){
        con.commit();
      }

      // Cleanup
      if(jtaRequired){
        // The XA branch is ended and then prepared. Any result other than XA_OK or XA_RDONLY (an
        // update that changed nothing) is rolled back. xactStarted is cleared either way, so a
        // later exception does not roll back twice.
        xaRes.end(xid, XAResource.TMSUCCESS);
        logMessage("Called XAResource.end()");
        ret = xaRes.prepare(xid);
        logMessage("Called XAResource.prepare()");
        if(ret == XAResource.XA_OK){
          xaRes.commit(xid, false);
          logMessage("XAResource.prepare() succeeded and transaction committed");
          xactStarted = false;
        }else if(ret == XAResource.XA_RDONLY){
          logMessage("XAResource.prepare() returned read-only - transaction completed");
          xactStarted = false;
        }else{
          xaRes.rollback(xid);
          logMessage("XAResource.prepare() failed - return code: " + ret);
          logMessage("Transaction rolled back");
          xactStarted = false;
        }

        stmt.close();
        con.close();
        xaCon.close();
      }else{
        stmt.close();
        // In the non-XA path, commit is called after the Statement is closed and before the
        // connection is closed. Any work left over is committed at that point.
        con.commit();
        con.close();
      }//end test on jtaRequired

      // Leaving both control points releases this client's part in them, once all its work is
      // done.
      controlPoint[0].leave();
      controlPoint[1].leave();

    }catch (ClassNotFoundException cnfe) {
      logMessage("Unable to instantiate JDBC driver");
      System.out.println("Unable to instantiate JDBC driver");
      System.exit(DRIVERNOTFOUND);
    }catch (XAException xe) {      
      logMessage("XAException received");
      System.out.println("XAException received");
      xe.printStackTrace();
      // Rollback is tried only if the branch was started and has not yet been completed. Prepare
      // is called before rollback. A second XAException is logged and then ignored, and the
      // process exits.
      if((xaRes != null) && (xactStarted)){
        // Rollback the transaction
        logMessage("Rolling back transaction");
        try{
          xaRes.end(xid, XAResource.TMFAIL);
          ret = xaRes.prepare(xid);
          xaRes.rollback(xid);
        }catch (XAException xe2) {
          logMessage("Unable to complete transaction rollback");
        }//end rollback try/catch
      }//end if(rollback)
      System.exit(XAEXCEPTION);
    }catch (NamingException ne) {
      logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }catch (SQLException ex) {
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      logMessage("SQL Exception received");
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      if((xaRes != null) && (xactStarted)){
        // Rollback the transaction
        logMessage("Rolling back transaction");
        try{
          xaRes.end(xid, XAResource.TMFAIL);
          ret = xaRes.prepare(xid);
          xaRes.rollback(xid);
        }catch (XAException xe2) {
          logMessage("Unable to complete transaction rollback");
        }//end rollback try/catch
      }//end if(rollback)
      System.exit(SQLEXCEPTION);
    }//end connection try/catch
  }

}//end AddColStaleUpd1
