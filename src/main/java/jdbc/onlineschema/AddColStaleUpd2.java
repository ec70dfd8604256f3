/*
 * Acts as the second client of a two-client online schema change test on mytab, run alongside
 * AddColStaleUpd1 through two shared control points. It waits at control point 0 before
 * connecting, which AddColStaleUpd1 reaches only after its first select, so the schema change
 * comes after that read. It then adds column v3, inserts row (11, 11, 11) and commits through
 * either a plain JDBC connection or an XA branch, chosen by the "jtaon" argument. Only after
 * commit and close does it reach control point 1, which AddColStaleUpd1 passes before updating the
 * row where v1 = 11.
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

public class AddColStaleUpd2 extends OnlineSQLParent
{

  /**
   * Passed to JTAHelper.getConnection as the database type on the non-JTA path.
   */
  public static String DBTYPE = "progress";

  /**
   * Both control points are joined at construction, before run starts, matching the joins made by
   * AddColStaleUpd1.
   */
  public AddColStaleUpd2()
  {
	// Join both control points shared with the other client
    controlPoint[0].join();
    controlPoint[1].join();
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

    // Values come from the shared argList; connection settings use "$"-prefixed keys, the option
    // flags use plain keys.
    dbname = (String) argList.get("$dbname");
    host = (String) argList.get("$host");
    service = (String) argList.get("$service");
    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    spyLogFile = (String) argList.get("spylog");
    spyOnTxt = (String) argList.get("spyon");
    jtaReqTxt = (String) argList.get("jtaon");

	if(spyOnTxt != null){
			spyOn = true;
	}

	// Any non-null "jtaon" value turns on the XA path; its content is never checked.
	if(jtaReqTxt != null){
			jtaRequired = true;
	}

    try {
	  // Blocks this client until the other client has finished its first select and arrived at
	  // control point 0, so the other client's first read sees the table without column v3.
	  controlPoint[0].rendezvous();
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
        System.out.println("Client 2 connected to server " + serverNum);
        // Set AutoCommit to false so we can manage the transaction
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got XAConnection, XAResource, Connection and Statement");
        // Passes 2 where AddColStaleUpd1 passes 1, so each client asks JTAHelper for an Xid with
        // its own number.
        xid = helper.getXid(2, dbname);
        logMessage("Got Xid for test");
        // xactStarted is set only once start succeeds, so the catch blocks roll back only a branch
        // that was actually started.
        xaRes.start(xid, XAResource.TMNOFLAGS);
        xactStarted = true;
        logMessage("Started XA transaction");
      }else{
        // No JTA support required
        logMessage("Obtaining Connection");
        con = helper.getConnection(DBTYPE, dbname, host, service, username, password);
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 2 connected to server " + serverNum);
        // Set AutoCommit to false so we can manage the transaction
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got Connection and Statement");
      }

      // Add a column to the table and verify success 
      // The update count for an alter statement will be 0
      logMessage("Adding column to table");
      System.out.println("Client 2 adding column to table");
      // An alter statement returns an update count of 0; any other value ends the process with
      // TESTFAILURE.
      updateCount = stmt.executeUpdate("alter table mytab add column (v3 int)");
      if(updateCount != 0){
        logMessage("Illegal update count when adding column: " + updateCount + " program exiting");
        System.exit(TESTFAILURE);
      }else{
        logMessage("New column added successfully");
        System.out.println("Client 2 new column added successfully");
      }

      // Add a single row to the table
      logMessage("Adding record to table");
      System.out.println("Client 2 adding record to table");
      // Supplies a value for all three columns, so the insert relies on v3 having just been added;
      // v1 = 11 is the key AddColStaleUpd1 later uses in its update.
      updateCount = stmt.executeUpdate("insert into mytab values (11, 11, 11)");
      if(updateCount != 1){
        logMessage("Illegal update count when adding new record: " + updateCount + " program exiting");
        System.exit(TESTFAILURE);
      }else{
        logMessage("New record added successfully");
        System.out.println("Client 2 new record added successfully");
      }

      // Commit the work
      if(!jtaRequired){
        // Makes the column and row visible to the other client before it is released at control
        // point 1.
        con.commit();
      }

      // Cleanup
      if(jtaRequired){
        // Support for JTA required
        xaRes.end(xid, XAResource.TMSUCCESS);
        logMessage("Called XAResource.end()");
        ret = xaRes.prepare(xid);
        logMessage("Called XAResource.prepare()");
        // Only XA_OK leads to commit; any other result, including XA_RDONLY, takes the rollback
        // branch.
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

      // Now signal the other client that we have added the row
      controlPoint[1].rendezvous();

      // Reached only after the row is committed and control point 1 has been reached; every
      // exception path calls System.exit first, so it never leaves the control points.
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
      // The branch is failed and rolled back only if the XAResource was obtained and start
      // succeeded; exceptions thrown before that skip the rollback.
      if((xaRes != null) && (xactStarted)){
        // Rollback the transaction
        logMessage("Rolling back transaction");
        try{
          // Ending with TMFAIL marks the branch as failed; prepare is still called before
          // rollback, and its result is stored in ret but not checked.
          xaRes.end(xid, XAResource.TMFAIL);
          ret = xaRes.prepare(xid);
          xaRes.rollback(xid);
        }catch (XAException xe2) {
          logMessage("Unable to complete transaction rollback");
        }//end rollback try/catch
      }//end if(rollback)
      // The process exits with XAEXCEPTION whether or not the rollback succeeded.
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

}//end AddColStaleUpd2
