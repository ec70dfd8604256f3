/*
 * Runs client 2 of the test. After passing control point 0 it connects, adds int column v3 to
 * mytab with alter table, commits, and only then calls rendezvous on control point 1. That order
 * lets clients 1 and 3, which wait at point 1, see the new column. The client joins only points 0
 * and 1. It works in an XA branch or a local transaction depending on whether jtaon is present,
 * and failures end the process with exit codes from the parent.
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

public class AddColBasic2 extends OnlineSQLParent
{
  /**
   * Used only for the local connection. Unlike client 1, this client binds no data source.
   */
  public static String DBTYPE = "progress";

  /**
   * Because this client never joins control point 2, it takes no part in the hand-off between
   * clients 1 and 3.
   */
  public AddColBasic2 ()
  {
    // join the control points this client takes part in
    controlPoint[0].join();
    controlPoint[1].join();
  } // constructor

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

    // extract command line parameters 
    dbname = (String) argList.get ("$dbname");
    host = (String) argList.get ("$host");
    service = (String) argList.get ("$service");
    username = (String) argList.get ("$username");
    password = (String) argList.get ("$password");
    spyLogFile = (String) argList.get ("spylog");
    spyOnTxt = (String) argList.get ("spyon");
    jtaReqTxt = (String) argList.get ("jtaon");
    // As in the other clients, only the presence of these keys matters, not their value.
    if (spyOnTxt != null)
    {
      spyOn = true;
    }
    if (jtaReqTxt != null)
    {
      jtaRequired = true;
    }

    try
    {
      // wait until client 1 has completed its first select on mytab
      controlPoint[0].rendezvous();

      // The connection is opened only after point 0, which comes after client 1's first read.
      if (jtaRequired == true)
      {
        // obtain xa connection and xa resource objects
        logMessage ("Obtaining XAConnection");
        xaCon = helper.getXAConnection (dbname);
        logMessage ("Obtaining XAResource");
        xaRes = xaCon.getXAResource ();
        logMessage ("Obtaining Connection");
        con = xaCon.getConnection ();

 	// identify the connected server
        serverNum = getServerNumber (con);
        logMessage ("Connected to server " + serverNum);
        System.out.println ("Client 2 connected to server " + serverNum);
        System.out.flush ();

        logMessage ("Setting AutoCommit to false");
        con.setAutoCommit (false);
        logMessage ("Creating Statement");
        stmt = con.createStatement ();

        logMessage ("Got XAConnection, XAResource, Connection and Statement");
 
        // get an xid for this transaction
        xid = helper.getXid (2, dbname);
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
        System.out.println ("Client 2 connected to server " + serverNum);
        System.out.flush ();

        logMessage ("Setting AutoCommit to false");
        con.setAutoCommit (false);
        logMessage ("Creating Statement");
        stmt = con.createStatement ();

        logMessage ("Got Connection and Statement");
      }
    
      logMessage ("Adding column to table");
      System.out.println ("Client 2 adding column to table");
      System.out.flush ();
      // JDBC returns 0 from executeUpdate for a statement that returns nothing, such as DDL. The
      // check below treats any other count, for example 1, as a test failure.
      updateCount = stmt.executeUpdate ("alter table mytab add column (v3 int)");
 
      stmt.close ();
      // Committed at once (or by the XA commit below) so the new column is visible to clients 1
      // and 3 once they pass control point 1.
      if (jtaRequired == false)
      {
        con.commit ();
      }
      // The check runs after the local commit, so on a bad count the column stays added and the
      // process exits. In that case this client never reaches control point 1.
      if (updateCount != 0)
      {
        // unexpected count of rows changed
        logMessage ("Illegal update count: " + updateCount + " program exiting");
        System.out.println ("Client 2 illegal update count: " + updateCount + " program exiting");
        System.out.flush ();
        System.exit (TESTFAILURE);
      }
      else
      {
        logMessage ("New column added successfully");
        System.out.println ("Client 2 new column added successfully");
        System.out.flush ();
      }

      if (jtaRequired == true)
      {
        xaRes.end (xid, XAResource.TMSUCCESS);
        logMessage ("Called XAResource.end()");
        ret = xaRes.prepare (xid);
        logMessage ("Called XAResource.prepare()");
        // Any prepare result other than XA_OK, including XA_RDONLY, takes the rollback branch.
        if (ret == XAResource.XA_OK)
        {
          xaRes.commit (xid, false);
          logMessage ("XAResource.prepare() succeeded and transaction committed");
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
        con.close ();
        xaCon.close ();
      }
      else // jta not required, so transaction control via con object
      {
        // The alter table was already committed above, so this commit ends an empty transaction
        // before the close.
        con.commit ();
        con.close ();
      }

      // allow control point 1 to return as we have performed our work
      controlPoint[1].rendezvous();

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
      // The exit code comes from the parent class; the connections are left to the process exit.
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
      System.exit (SQLEXCEPTION);
    }
  } // run
} // AddColBasic2
