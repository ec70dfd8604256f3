/*
 * Runs the second client of the online index test. It waits at controlPoint[0] until client 1 has
 * created and committed its indexes, then connects and drops index mytabidxinact2. It commits by
 * Connection.commit, or by XA end, prepare and commit when jtaon is set. Only then does it reach
 * controlPoint[1], which lets client 1 go on to re-read the index metadata, and then it leaves
 * both control points. Unlike client 1, it binds no DataSource itself and asks the helper for an
 * XAConnection by dbname alone.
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

/**
 * Test on-line schema operations using Progress JDBC driver.
 *
 */

public class AddDropIndex2 extends OnlineSQLParent
{

  //======================================================================//
  // Constants

  public static String DBTYPE = "progress";

  //======================================================================//
  // Constructor
  //
  //======================================================================//

  public AddDropIndex2()
  {
    // On this side of the join point
    controlPoint[0].join();

    // On this side of the join point
    controlPoint[1].join();
  }

  //======================================================================//
  // Main run method
  //
  //======================================================================//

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
    int ret = 0;          // prepare(Xid) return code
    int updateCount = 0;  // executeUpdate() return code
    int serverNum = 0;
    boolean xactStarted = false;

    // Fetch inputs
    dbname = (String)argList.get("$dbname");
    host = (String)argList.get("$host");
    service = (String)argList.get("$service");
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    spyLogFile = (String)argList.get("spylog");
    spyOnTxt = (String)(argList.get("spyon"));
    jtaReqTxt = (String)(argList.get("jtaon"));

    // Only the presence of the spyon and jtaon keys matters; their values are never read.
    if (spyOnTxt != null)
    {
      spyOn = true;
    }

    if (jtaReqTxt != null)
    {
      jtaRequired = true;
    }

    // Each catch below ends the process, so controlPoint[1] is reached only after the drop has
    // been committed.
    try
    {
      // Wait for client1 to create its indexes
      controlPoint[0].rendezvous();

      // Test
      if (jtaRequired)
      {
        // Connections are opened only after controlPoint[0], that is, once client 1 has committed
        // both indexes and reached that point.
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

        // Obtain the transaction ID to use
        xid = helper.getXid(2, dbname);
        logMessage("Got Xid for test");

        // Start the transaction
        xaRes.start(xid, XAResource.TMNOFLAGS);
        // Set right after start returns, so an XAException from start itself skips the rollback
        // attempt in the catch block.
        xactStarted = true;
        logMessage("Started XA transaction");
      }
      else
      {
        logMessage("Obtaining Connection");
        con = helper.getConnection(DBTYPE, dbname, host, service,
                                   username, password);
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 2 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got Connection and Statement");
      }

      // Drop the second index
      //   Update the table
      logMessage("Dropping index 2");
      System.out.println("Client 2 dropping index 2");
      // Runs on client 2's own connection while client 1 waits at controlPoint[1].
      updateCount = stmt.executeUpdate("drop index mytabidxinact2 on mytab");
      // DDL reports 0; any other count is a test failure and exits with the drop uncommitted.
      if (updateCount != 0)
      {
        logMessage("Illegal update count when dropping index: " + 
          updateCount + " program exiting");
        System.exit(TESTFAILURE);
      }
      else
      {
        logMessage("Second index dropped successfully");
        System.out.println("Client 2 second index dropped successfully");
      }

      // Commit the transaction
      if (!jtaRequired)
      {
        // In plain mode this commit makes the drop visible before client 1 is released at
        // controlPoint[1].
        con.commit();
      }

      if (jtaRequired)
      {
        // Mark end
        xaRes.end(xid, XAResource.TMSUCCESS);
        logMessage("Called XAResource.end()");

        // Prepare
        ret = xaRes.prepare(xid);
        logMessage("Called XAResource.prepare()");

        // Only XA_OK leads to a two-phase commit (onePhase false, as prepare already ran); any
        // other return code takes the rollback branch.
        if (ret == XAResource.XA_OK)
        {
          // Commit
          xaRes.commit(xid, false);
          logMessage("XAResource.prepare() succeeded and transaction committed");
          // Cleared once the branch is finished so neither catch block tries to end or roll back a
          // completed branch.
          xactStarted = false;
        }
        else
        {
          // Roll back
          xaRes.rollback(xid);
          logMessage("XAResource.prepare() failed - return code: " + ret);
          logMessage("Transaction rolled back");
          xactStarted = false;
        }

        // Close the statement, connection and XA connection
        stmt.close();
        con.close();
        // The logical Connection is closed before the XAConnection that produced it.
        xaCon.close();
      }
      else
      {
        stmt.close();
        // The drop was already committed above and nothing has run since, so this commit has
        // nothing pending.
        con.commit();
        con.close();
      }

      // Sync up with client1, once the drop is committed
      controlPoint[1].rendezvous();

      // On this side of the join point
      controlPoint[0].leave();

      // On this side of the join point
      controlPoint[1].leave();
    }
    catch (ClassNotFoundException cnfe)
    {
      // Each catch logs and prints its message, then exits with its own code, so controlPoint[1]
      // is never reached on these paths.
      logMessage("Unable to instantiate JDBC driver");
      System.out.println("Unable to instantiate JDBC driver");
      System.exit(DRIVERNOTFOUND);
    }
    catch (XAException xe)
    {
      logMessage("XAException received");
      System.out.println("XAException received");
      xe.printStackTrace();

      // Rollback is tried only if the branch is still open: end with TMFAIL, then prepare, then
      // rollback. If any of these throws, the rest are skipped and only a log line is written.
      if ((xaRes != null) && xactStarted)
      {
        logMessage("Rolling back transaction");
        try
        {
          // Mark end
          xaRes.end(xid, XAResource.TMFAIL);
          // Prepare
          ret = xaRes.prepare(xid);
          // Force a rollback
          xaRes.rollback(xid);
        } 
        catch (XAException xe2)
        {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne)
    {
      logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (SQLException ex)
    {
      // SQL errors print state, message and vendor code to both stdout and the log before the same
      // guarded XA rollback attempt.
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());

      logMessage("SQL Exception received");
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());

      if ((xaRes != null) && xactStarted)
      {
        logMessage("Rolling back transaction");
        try
        {
          // Mark end
          xaRes.end(xid, XAResource.TMFAIL);
          // Prepare
          ret = xaRes.prepare(xid);
          // Force a rollback
          xaRes.rollback(xid);
        } 
        catch (XAException xe2)
        {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(SQLEXCEPTION);
    }
  }

}
