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
 * Client 1 for a trigger test. It updates the row added by the other client, finds it through v1
 * or v3 as fieldchanged says, and then shows both mytab and mytab_audit_trail.
 */
public class AddColTrig1 extends OnlineSQLParent
{

  public static String DBTYPE = "progress";
  /**
   * This default is used when fieldchanged is absent, so the row is found through the original
   * column v1.
   */
  public static String DEFFIELDCHANGED = "old";

  public AddColTrig1()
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
	  // Shortcut for the mytab table. The overload below takes the table name.
	  return displayTableContents(stmt, "mytab");
  }  

  /*
  ** A method to display the contents of the specified table
  ** The specified Statement object is used to query the table
  ** When this method returns the ResultSet will have been closed;
  ** the Statement remains open
  */
  public int displayTableContents(Statement stmt, String tableName) throws SQLException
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
    System.out.println("Client 1 table contents (" + tableName + "):");

    // Obtain a result/set containing all columns rows from the table
    rs = stmt.executeQuery("select * from " + tableName + " order by v1");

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
      // Tables with more than two columns show only the third. Any further columns are ignored.
      if (columnCount > 2){
        v3 = rs.getInt(3);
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
    String fieldChanged = null;
    String jtaReqTxt = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    boolean spyOn = false;
    boolean jtaRequired = false;
    int ret = 0;
    int updateCount = 0;
    int serverNum = 0;
    boolean xactStarted = false;
    String fieldName = null;

    dbname = (String) argList.get("$dbname");
    host = (String) argList.get("$host");
    service = (String) argList.get("$service");
    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    spyLogFile = (String) argList.get("spylog");
    spyOnTxt = (String) argList.get("spyon");
    jtaReqTxt = (String) argList.get("jtaon");
    fieldChanged = (String) argList.get("fieldchanged");

	if(spyOnTxt != null){
			spyOn = true;
	}

	if(jtaReqTxt != null){
			jtaRequired = true;
	}

	// Cater for fieldChanged being supplied
	if(fieldChanged != null){
		// Check that suitable input has been provided
		if(!fieldChanged.equalsIgnoreCase("old") 
			&& !fieldChanged.equalsIgnoreCase("new")){
			System.out.println("Invalid change specified - must be either");
			System.out.println("'old' or 'new'");
			return;
		}
	}else{
		// No value specified
		// Use the default
		fieldChanged = DEFFIELDCHANGED;
	}
	
    // We can only perform JTA DataSource or PooledConnectionDataSource binding on 
	// databases which support JTA
    // Support for JTA required
    if(jtaRequired){
      try{
        // Set up the DataSource to be used within this JVM
        logMessage("Binding datasource and pooled connection");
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
        System.exit(NAMINGEXCEPTION);
      }catch (NumberFormatException nfe) {
        logMessage("Invalid numeric value supplied to DataSource");
        System.exit(INVALIDVALUE);
      }catch (IllegalArgumentException iae) {
        logMessage("Illegal argument supplied to DataSource");
        System.exit(ILLEGALARGUMENT);
      }
    }//end JTA binding

    // Binding has occurred if required
    // Now get the connection
    try {
      // Setup the connections and statement

      // Support for JTA required
      if(jtaRequired){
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
      // The heading is printed here as well as inside displayTableContents, so the output has it
      // twice.
      logMessage("Table contents:"); 
      System.out.println("Table contents:");
      displayTableContents(stmt);
      logMessage("Select on table succeeded");
      System.out.println("Client 1 select on table succeeded");

      // Now arrive at the control point
      controlPoint[0].rendezvous();
      controlPoint[1].rendezvous();

      // Once the two clients have rendezvous'd commit the local transaction
      if(!jtaRequired){
        con.commit();
      }

	  // The old setting finds row 11 through v1. The new setting finds it through v3, which client
	  // 2 added after this transaction first read the table.
	  if(fieldChanged.equalsIgnoreCase("old")){
		// Locate the new record using an original column
		fieldName = "v1";
	  }else{
		// Locate the new record using the added column
		fieldName = "v3";
	  }

      // Update the row added by the second client and verify success 
      updateCount = stmt.executeUpdate("update mytab set v1 = 100, v2 = 100 where " + fieldName + " = 11");
      if(updateCount != 1){
        logMessage("Illegal update count when updating record: " + updateCount + " program exiting");
        System.exit(TESTFAILURE);
      }else{
        logMessage("Record updated successfully");
        System.out.println("Client 2 record updated successfully");
      }

      displayTableContents(stmt);

	  System.out.println();

      // This is read in the same transaction, before the commit, so it shows the trigger's audit
      // rows as this connection sees them.
      displayTableContents(stmt, "mytab_audit_trail");

      // Now finally commit the local transaction; an XA transaction is committed below
      if(!jtaRequired){
        con.commit();
      }

      // Cleanup
      if(jtaRequired){
        // Support for JTA required
        xaRes.end(xid, XAResource.TMSUCCESS);
        logMessage("Called XAResource.end()");
        ret = xaRes.prepare(xid);
        logMessage("Called XAResource.prepare()");
        if(ret == XAResource.XA_OK){
          xaRes.commit(xid, false);
          logMessage("XAResource.prepare() succeeded and transaction committed");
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
        // No JTA support required
        stmt.close();
        con.commit();
        con.close();
      }//end test on jtaRequired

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

}//end AddColTrig1
