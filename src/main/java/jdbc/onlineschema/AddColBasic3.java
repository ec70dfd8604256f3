/*
 * Runs client 3 of the test. It first passes control points 0 and 1, by which time client 2 has
 * added v3. It then connects, waits at control point 2 for client 1 to finish its second select,
 * and prints mytab once with whatever columns the result set reports. Like the other clients, it
 * runs in an XA branch or a local transaction depending on jtaon, and treats either XA_OK or
 * XA_RDONLY from prepare as a completed transaction. Failures end the process with the parent's
 * exit codes.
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

public class AddColBasic3  extends OnlineSQLParent
{
  /**
   * Used only for the local connection. As in client 2, no data source is bound here.
   */
  public static String DBTYPE = "progress";

  /**
   * Joining point 2 pairs this client with client 1, which calls rendezvous there after its second
   * select.
   */
  public AddColBasic3 ()
  {
    // barrier is waiting for all 3 clients to exist
    controlPoint[0].join();
    controlPoint[1].join();
    controlPoint[2].join();
  } // constructor


  /**
   * Same logic as client 1's displayTableContents, except that printed lines start with "Client
   * 3". A row (2, 20, NULL) prints "Client 3 - v1: 2 v2: 20 v3: null".
   */
  public int displayTableContents (Statement stmt) throws SQLException
  {
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int columnCount = 0;
    int rowCount = 0;
    int v1 = 0;
    int v2 = 0;
    int v3 = 0;
    boolean v3WasNull = false;

    logMessage ("Table contents:");
    System.out.println ("Client 3 table contents:");
    System.out.flush ();
    rs = stmt.executeQuery ("select * from mytab order by v1");
    rsmd = rs.getMetaData ();
    // A count of 3 takes the branch below that prints v3; a count of 2 takes the two-column
    // branch.
    columnCount = rsmd.getColumnCount ();
    while (rs.next ())
    {
      rowCount++;
      v1 = rs.getInt (1);
      v2 = rs.getInt (2);
      if (columnCount > 2)
      {
        // column 3 exists so display it
        v3 = rs.getInt (3);
        // getInt gives 0 for SQL NULL, so wasNull is the only way to tell a null v3 from a stored
        // 0.
        v3WasNull = rs.wasNull ();
        if (v3WasNull == true)
        {
          logMessage ("v1: " + v1 + " v2: " + v2 + " v3: null");
          System.out.println ("Client 3 - v1: " + v1 + " v2: " + v2 + " v3: null");
          System.out.flush ();
        }
        else
        {
          logMessage ("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
          System.out.println ("Client 3 - v1: " + v1 + " v2: " + v2 + " v3: " + v3);
          System.out.flush ();
        }
      }
      else
      {
        logMessage ("v1: " + v1 + " v2: " + v2);
        System.out.println ("Client 3 - v1: " + v1 + " v2: " + v2);
        System.out.flush ();
      }
    } // while

    rs.close ();
    return rowCount;
  } // displayTableContents
  /**
   * Unlike clients 1 and 2, the first two rendezvous calls sit before the try block. They run
   * before any connection is opened and outside the exception handlers.
   */
  public void run ()
  {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    Statement stmt = null;
    JTAHelper helper = new JTAHelper ();
    XidImpl xid = null;
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String jtaReqTxt = null;
    String password = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    boolean spyOn = false;
    boolean jtaRequired = false;
    int ret = 0;
    int v1 = 0;
    int v2 = 0;
    int v3 = 0;
    int columnCount = 0;
    int  serverNum = 0;
    boolean xactStarted = false;

    // extract command line parameters 
    dbname = (String) argList.get ("$dbname");
    host = (String) argList.get ("$host");
    service = (String) argList.get ("$service");
    username = (String) argList.get ("$username");
    password = (String) argList.get ("$password");
    spyLogFile = (String) argList.get ("spylog");
    spyOnTxt = (String) argList.get ("spyon");
    jtaReqTxt = (String) argList.get ("jtaon");
    // Only the presence of the spyon and jtaon keys matters, not their value.
    if (spyOnTxt != null)
    {
      spyOn = true;
    }
    if (jtaReqTxt != null)
    {
      jtaRequired = true;
    }

    // wait at control points 0 and 1 until client 2 has added the column
    controlPoint[0].rendezvous();
    controlPoint[1].rendezvous();

    try
    {
      if (jtaRequired == true)
      {
        // obtain xa connection and xa resource objects
        logMessage ("Obtaining XAConnection");
        // The XA path has no binding step here and looks up the XAConnection by dbname alone.
        xaCon = helper.getXAConnection (dbname);
        logMessage ("Obtaining XAResource");
        xaRes = xaCon.getXAResource ();
        logMessage ("Obtaining Connection");
        con = xaCon.getConnection ();

 	// identify the connected server
        serverNum = getServerNumber (con);
        logMessage ("Connected to server " + serverNum);
        System.out.println ("Client 3 connected to server " + serverNum);
        System.out.flush ();

        logMessage ("Setting AutoCommit to false");
        con.setAutoCommit (false);
        logMessage ("Creating Statement");
        stmt = con.createStatement ();
        logMessage ("Got XAConnection, XAResource, Connection and Statement");
 
        // get an xid for this transaction
        xid = helper.getXid (3, dbname);
        logMessage ("Got Xid for test");
        xaRes.start (xid, XAResource.TMNOFLAGS);
        xactStarted = true;
        logMessage ("Started XA transaction");
      }
      else // jtaRequired false
      {
        // obtain local connection object
        logMessage ("Obtaining Connection");
        con = helper.getConnection (DBTYPE, dbname, host, service,
                                    username, password);
 	// identify the connected server
        serverNum = getServerNumber (con);
        logMessage ("Connected to server " + serverNum);
        System.out.println ("Client 3 connected to server " + serverNum);
        System.out.flush ();

        logMessage ("Setting AutoCommit to false");
        con.setAutoCommit (false);
        logMessage ("Creating Statement");
        stmt = con.createStatement ();
        logMessage ("Got Connection and Statement");
      }

      // inform control point 2 we are about to execute a statement
      controlPoint[2].rendezvous();

      logMessage ("Executing select from table");
      System.out.println ("Client 3 executing select from table");
      System.out.flush ();

      // This single select runs after point 2, so client 1 has already finished its second select.
      // The row count is ignored.
      displayTableContents (stmt);

      // As in client 1, the statement is closed before the transaction is ended.
      stmt.close ();
      logMessage ("Select on table succeeded");
      System.out.println ("Client 3 select on table succeeded");
      System.out.flush ();

      if (jtaRequired == true)
      {
        xaRes.end (xid, XAResource.TMSUCCESS);
        logMessage ("Called XAResource.end()");
        // As in client 1, a read-only branch may return XA_RDONLY from prepare, which completes
        // the branch without a commit or rollback.
        ret = xaRes.prepare (xid);
        logMessage ("Called XAResource.prepare()");
        if (ret == XAResource.XA_OK)
        {
          // Passing false requests a two-phase commit after the prepare above.
          xaRes.commit (xid, false);
          logMessage ("XAResource.prepare() succeeded and transaction committed");
          xactStarted = false;
        }
        else if (ret == XAResource.XA_RDONLY)
        {
          logMessage ("XAResource.prepare() returned read-only - transaction completed");
          xactStarted = false;
        }
        else
        {
          // rollback transaction
          xaRes.rollback (xid);
          logMessage ("XAResource.prepare() failed - return code: " + ret);
          logMessage ("Transaction rolled back");
          xactStarted = false;
        }
        // The logical connection is closed before the XAConnection that produced it.
        con.close ();
        xaCon.close ();
      }
      else // jta not required, so transaction control via con object
      {
        // The local commit ends the transaction that held the select, before the connection is
        // closed.
        con.commit ();
        con.close ();
      }
    } // try
    catch (ClassNotFoundException cnfe)
    {
      logMessage ("Unable to instantiate JDBC driver");
      System.out.println ("Unable to instantiate JDBC driver");
      System.exit (DRIVERNOTFOUND);
    }
    catch (XAException xe)
    {
      logMessage ("XAException received");
      System.out.println ("XAException received");
      xe.printStackTrace ();
      // attempt a rollback
      if ((xaRes != null) && (xactStarted == true))
      {
        logMessage ("Rolling back transaction");
        try
        {
          xaRes.end (xid, XAResource.TMFAIL);
          ret = xaRes.prepare (xid);
          xaRes.rollback (xid);
        } // try
        catch (XAException xe2)
        {
          logMessage ("Unable to complete transaction rollback");
        } // catch
      } // if 
      System.exit (XAEXCEPTION);
    } // catch
    catch (NamingException ne)
    {
      logMessage ("Naming exception looking up DataSource");
      System.out.println ("Naming exception looking up DataSource");
      System.exit (NAMINGEXCEPTION);
    } // catch naming exception
    catch (SQLException ex)
    {
      System.out.println ("SQL Exception received");
      System.out.println ("SQLState:   " + ex.getSQLState());
      System.out.println ("Message:    " + ex.getMessage());
      System.out.println ("Error code: " + ex.getErrorCode());
      logMessage ("SQL Exception received");
      logMessage ("SQLState:   " + ex.getSQLState());
      logMessage ("Message:    " + ex.getMessage());
      logMessage ("Error code: " + ex.getErrorCode());

      // attempt a rollback
      if ((xaRes != null) && (xactStarted == true))
      {
        logMessage ("Rolling back transaction");
        try
        {
          xaRes.end (xid, XAResource.TMFAIL);
          ret = xaRes.prepare (xid);
          xaRes.rollback (xid);
        } // try
        catch (XAException xe2)
        {
          logMessage ("Unable to complete transaction rollback");
        } // catch
      } // if 
      // This exit code separates SQL failures from the XA, naming and driver failures handled
      // above.
      System.exit (SQLEXCEPTION);
    }
  } // run
} // AddColBasic3
