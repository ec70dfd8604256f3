/*
 * Runs the first client of an online index test. When jtaon is set it first binds the DataSources
 * the helper needs. It then creates two indexes on mytab, printing each one's _Mode and _Active
 * from pub._Index, and commits. Next it passes controlPoint[0], which releases client 2 to drop
 * the second index, and waits at controlPoint[1] until that drop is committed; after that it looks
 * both indexes up again and reports any that are gone. In XA mode one Xid is used throughout: the
 * branch is committed one-phase after the creates and restarted, then finished with prepare and
 * commit, and failures end the process through System.exit.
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

/**
 * Test on-line schema operations using Progress JDBC driver.
 *
 */

public class AddDropIndex1 extends OnlineSQLParent
{

  //======================================================================//
  // Constants

  public static String DBTYPE = "progress";

  //======================================================================//
  // Constructor
  //
  //======================================================================//

  public AddDropIndex1()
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
    ResultSet rs = null;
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
    boolean indexInfoFound = false;

    // Fetch inputs
    dbname = (String)argList.get("$dbname");
    host = (String)argList.get("$host");
    service = (String)argList.get("$service");
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    spyLogFile = (String)argList.get("spylog");
    spyOnTxt = (String)(argList.get("spyon"));
    jtaReqTxt = (String)(argList.get("jtaon"));

    // Only presence of the spyon and jtaon keys matters; the value itself is never read.
    if (spyOnTxt != null)
    {
      spyOn = true;
    }

    if (jtaReqTxt != null)
    {
      jtaRequired = true;
    }

    // Only in XA mode are a DataSource and a pooled-connection DataSource bound for dbname, before
    // any connection is made; the plain path skips this step and connects directly.
    if (jtaRequired)
    {
      // Bind a (pooled connection) DataSource for the JTA
      try 
      {
        logMessage("Binding datasource and pooled connection");
        helper.bindDataSource(DBTYPE, dbname, host, service, 
                              username, password);
        // Bind a pooled connection DataSource so that an
        //   XAConnection can be obtained
        helper.bindPooledConnectionDataSource(dbname);
        // Spy attributes are set only when both jtaon and spyon are present, and the spylog value
        // is passed as it was read.
        if (spyOn)
        {
          logMessage("Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes(DBTYPE, dbname, spyLogFile,
                                            true, true);
        }
        logMessage("Bound datasource and pooled connection");
      } 
      catch (NamingException ne) 
      {
        // Binding failures end the process at once with their own exit codes, before this client
        // reaches any rendezvous.
        logMessage("Naming exception binding DataSource");
        System.exit(NAMINGEXCEPTION);
      }
      catch (NumberFormatException nfe)
      {
        // NumberFormatException extends IllegalArgumentException, so it must be caught first to
        // get INVALIDVALUE rather than ILLEGALARGUMENT.
        logMessage("Invalid numeric value supplied to DataSource");
        System.exit(INVALIDVALUE);
      }
      catch (IllegalArgumentException iae)
      {
        logMessage("Illegal argument supplied to DataSource");
        System.exit(ILLEGALARGUMENT);
      }
    }

    try
    {
      // Test
      if (jtaRequired)
      {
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

        // Obtain the transaction ID to use
        xid = helper.getXid(1, dbname);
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
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 1 connected to server " + serverNum);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got Connection and Statement");
      }

      // Create the first index
      //   Update the table
      logMessage("Creating indexes");
      System.out.println("Client 1 creating indexes");
      // DDL reports an update count of 0; any other value is a test failure and exits with the
      // index uncommitted.
      updateCount = stmt.executeUpdate("create index mytabidxinact1 on mytab (v1) PRO_ACTIVE 'n'");

      if (updateCount != 0)
      {
        logMessage("Illegal update count when adding first index: " + 
                   updateCount + " program exiting");
        System.exit(TESTFAILURE);
      }
      else
      {
        logMessage("First index added successfully");
        System.out.println("Client 1 first index added successfully");
      }

      // Retrieve metadata info
      rs = stmt.executeQuery("select \"_Mode\", \"_Active\" from pub.\"_Index\" where \"_Index-Name\"='mytabidxinact1'");
      // Prints _Mode and _Active for each matching pub._Index row, read inside this still-open
      // transaction. No matching row prints nothing, with no not-found message at this stage.
      while (rs.next())
      {
        logMessage("Index 1 _Mode: " + rs.getInt(1));
        System.out.println("Client 1 - index 1 _Mode: " + rs.getInt(1));
        logMessage("Index 1 _Active: " + rs.getInt(2));
        System.out.println("Client 1 - index 1 _Active: " + rs.getInt(2));
      }
      rs.close();

      // Create the second index
      //   Update the table
      updateCount = stmt.executeUpdate("create index mytabidxinact2 on mytab (v1, v2) PRO_ACTIVE 'n'");

      // The second index covers (v1, v2) and is checked the same way as the first.
      if (updateCount != 0)
      {
        logMessage("Illegal update count when adding second index: " + 
                   updateCount + " program exiting");
        System.exit(TESTFAILURE);
      }
      else
      {
        logMessage("Second index added successfully");
        System.out.println("Client 1 second index added successfully");
      }

      // Retrieve metadata info
      rs = stmt.executeQuery("select \"_Mode\", \"_Active\" from pub.\"_Index\" where \"_Index-Name\"='mytabidxinact2'");
      while (rs.next())
      {
        logMessage("Index 2 _Mode: " + rs.getInt(1));
        System.out.println("Client 1 - index 2 _Mode: " + rs.getInt(1));
        logMessage("Index 2 _Active: " + rs.getInt(2));
        System.out.println("Client 1 - index 2 _Active: " + rs.getInt(2));
      }
      rs.close();

      // Commit the transaction; in XA mode the branch is committed and started again, so client
      // 2 finds the committed indexes
      if (!jtaRequired)
      {
        con.commit();
      }
      else
      {
        // The XA branch is ended and committed one-phase (true), with no prepare, then started
        // again under the same xid so the later queries still run inside a transaction branch.
        xaRes.end(xid, XAResource.TMSUCCESS);
        // Cleared between end and the restart so that an XAException from commit or start skips
        // the catch-block rollback of a branch that has already ended.
        xactStarted = false;
        xaRes.commit(xid, true);
        xaRes.start(xid, XAResource.TMNOFLAGS);
        xactStarted = true;
      }

      // Wait for client2 to drop the second index
      controlPoint[0].rendezvous();
      // Client 2 reaches controlPoint[1] only after it has committed its index drop, so the
      // queries below see the schema after the drop.
      controlPoint[1].rendezvous();

      // Retrieve metadata info for the first index
      logMessage("Retrieving metadata info for index 1");
      System.out.println("Client 1 retrieving metadata info for index 1");
      // Same lookup as before the rendezvous; the results are only printed, and nothing here fails
      // the test.
      rs = stmt.executeQuery("select \"_Mode\", \"_Active\" from pub.\"_Index\" where \"_Index-Name\"='mytabidxinact1'");
      // Reset before each lookup; it stays false when no pub._Index row matches the name.
      indexInfoFound = false;
      while (rs.next())
      {
        indexInfoFound = true;
        logMessage("Index 1 _Mode: " + rs.getInt(1));
        System.out.println("Client 1 - index 1 _Mode: " + rs.getInt(1));
        logMessage("Index 1 _Active: " + rs.getInt(2));
        System.out.println("Client 1 - index 1 _Active: " + rs.getInt(2));
      }
      rs.close();
      // An absent index is reported but not treated as a failure, and the run continues either
      // way.
      if (!indexInfoFound)
      {
        logMessage("Index 1 not found");
        System.out.println("Client 1 index 1 not found");
      }

      // Retrieve metadata info for the second index
      logMessage("Retrieving metadata info for index 2");
      System.out.println("Client 1 retrieving metadata info for index 2");
      rs = stmt.executeQuery("select \"_Mode\", \"_Active\" from pub.\"_Index\" where \"_Index-Name\"='mytabidxinact2'");
      // Reset again so the result of the index 1 lookup does not carry over.
      indexInfoFound = false;
      while (rs.next())
      {
        indexInfoFound = true;
        logMessage("Index 2 _Mode: " + rs.getInt(1));
        System.out.println("Client 1 - index 2 _Mode: " + rs.getInt(1));
        logMessage("Index 2 _Active: " + rs.getInt(2));
        System.out.println("Client 1 - index 2 _Active: " + rs.getInt(2));
      }
      rs.close();
      if (!indexInfoFound)
      {
        logMessage("Index 2 not found");
        System.out.println("Client 1 index 2 not found");
      }

      // Commit
      if (!jtaRequired)
      {
        // In plain mode this commit ends the read transaction; the XA path below finishes its
        // restarted branch instead.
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

        // Since the restart the branch has run only SELECTs, so prepare can return XA_RDONLY.
        // XA_OK leads to a two-phase commit, XA_RDONLY needs no further call, and any other code
        // is rolled back.
        if (ret == XAResource.XA_OK)
        {
          // Commit
          xaRes.commit(xid, false);
          logMessage("XAResource.prepare() succeeded and transaction committed");
          xactStarted = false;
        }
        else if (ret == XAResource.XA_RDONLY)
        {
          // The branch only read, so prepare has already completed it
          logMessage("XAResource.prepare() returned read-only - transaction completed");
          // The flag is cleared with no commit or rollback call, because the branch is already
          // complete.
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
        // No statement runs between the earlier commit and this one, so it has nothing pending.
        con.commit();
        con.close();
      }

      // On this side of the join point
      controlPoint[0].leave();

      // On this side of the join point
      controlPoint[1].leave();
    }
    catch (ClassNotFoundException cnfe)
    {
      // Each catch logs and prints its message, then exits with its own code; the leave calls are
      // skipped on these paths.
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
