/*
 * Runs client 1 of a three-client online schema change test. It reads every row of mytab, waits
 * while client 2 adds column v3, reads the table again and then lets client 3 read. The
 * constructor joins control points 0, 1 and 2, and run calls rendezvous on them in that order, so
 * the clients use these shared points as barriers that order their steps. The work runs as an XA
 * branch or as a local transaction with autocommit off, depending on whether a jtaon argument is
 * present. Any JDBC, naming or XA failure ends the process with its own exit code from the parent.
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

public class AddColBasic1 extends OnlineSQLParent
{
  /**
   * Database type passed to JTAHelper when binding the data source and when opening a local
   * connection. It is public, static and not final, so other code can reassign it before run.
   */
  public static String DBTYPE = "progress";

  /**
   * Joining happens in the constructor, before run, so every control point counts this client.
   * Client 2 joins only points 0 and 1, so point 2 is shared by clients 1 and 3 alone.
   */
  public AddColBasic1 ()
  {
    // barrier is waiting for all 3 clients to exist
    controlPoint[0].join();
    controlPoint[1].join();
    controlPoint[2].join();
  } // constructor


  /**
   * Prints every row of mytab, ordered by v1, to both the log and standard output, and returns the
   * number of rows read. The caller owns the statement, and only the result set is closed here.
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
    System.out.println ("Client 1 table contents:");
    System.out.flush ();
    rs = stmt.executeQuery ("select * from mytab order by v1");
    rsmd = rs.getMetaData ();
    // The column count is read from the metadata once per query, so the same method works before
    // and after v3 exists. A two-column table prints v1 and v2, and a wider one prints the first
    // three columns.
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
        // getInt returns 0 for SQL NULL, so wasNull is what tells a null v3 from a stored 0. Row
        // (1, 10, NULL) prints "v3: null", while row (1, 10, 0) prints "v3: 0".
        v3WasNull = rs.wasNull ();
        if (v3WasNull == true)
        {
          logMessage ("v1: " + v1 + " v2: " + v2 + " v3: null");
          System.out.println ("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null");
          System.out.flush ();
        }
        else
        {
          logMessage ("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
          System.out.println ("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3);
          System.out.flush ();
        }
      }
      else
      {
        logMessage ("v1: " + v1 + " v2: " + v2);
        System.out.println ("Client 1 - v1: " + v1 + " v2: " + v2);
        System.out.flush ();
      }
    } // while

    rs.close ();
    // For an empty table the loop never runs and 0 is returned. run ignores this count.
    return rowCount;
  } // displayTableContents


  /**
   * Parameters come from argList: the $-prefixed keys hold the connection details, and spylog,
   * spyon and jtaon are optional. Every failure path calls System.exit instead of returning to the
   * caller.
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
    String password = null;
    String jtaReqTxt = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    boolean spyOn = false;
    boolean jtaRequired = false;
    int ret = 0;
    int v1 = 0;
    int v2 = 0;
    int v3 = 0;
    int columnCount = 0;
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
    // Only the presence of the spyon and jtaon keys matters, not their value.
    if (spyOnTxt != null)
    {
      spyOn = true;
    }
    if (jtaReqTxt != null)
    {
      jtaRequired = true;
    }

    // Only this client binds the data source and the pooled data source; clients 2 and 3 go
    // straight to getXAConnection(dbname). With spyon present, spy attributes naming the spylog
    // file are set on the bound data source.
    if (jtaRequired == true)
    {
      // bind the datasource and pooled connection datasource
      try
      {
        logMessage ("Binding datasource and pooled connection");
        helper.bindDataSource (DBTYPE, dbname, host, service, username, password);
        helper.bindPooledConnectionDataSource (dbname);
        if (spyOn == true)
        {
          logMessage ("Setting JDBCSpy attributes on DataSource");
          helper.setDataSourceSpyAttributes (DBTYPE, dbname, spyLogFile, true, true);
        }
        logMessage ("Bound datasource and pooled connection");
      } // try 
      catch (NamingException ne)
      {
        logMessage ("Naming exception binding DataSource");
        System.exit (NAMINGEXCEPTION);
      } // catch naming exception 
      catch (NumberFormatException nfe)
      {
        // NumberFormatException is a subclass of IllegalArgumentException, so this catch has to
        // come before the one below. In the reverse order Java rejects it as unreachable.
        logMessage ("Invalid numeric value supplied to DataSource");
        System.exit (INVALIDVALUE);
      } // catch number format exception
      catch (IllegalArgumentException iae)
      {
        logMessage ("Illegal argument supplied to DataSource");
        System.exit (ILLEGALARGUMENT);
      } // catch illegal argument exception
    } // if jtaRequired is true

    try
    {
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
        System.out.println ("Client 1 connected to server " + serverNum);
        System.out.flush ();

        logMessage ("Setting AutoCommit to false");
        // With autocommit off, both selects stay inside one transaction until an explicit commit
        // or the XA end. That is why the local commit before the second select has an effect.
        con.setAutoCommit (false);
        logMessage ("Creating Statement");
        stmt = con.createStatement ();
        logMessage ("Got XAConnection, XAResource, Connection and Statement");
 
        // get an xid for this transaction
        xid = helper.getXid (1, dbname);
        logMessage ("Got Xid for test");
        // TMNOFLAGS starts a new branch for this xid. The first argument to getXid is this
        // client's number; clients 2 and 3 pass 2 and 3.
        xaRes.start (xid, XAResource.TMNOFLAGS);
        // This flag is set only after start succeeds, so the catch blocks attempt a rollback only
        // for a branch that was started and not yet completed.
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
        System.out.println ("Client 1 connected to server " + serverNum);
        System.out.flush ();

        logMessage ("Setting AutoCommit to false");
        con.setAutoCommit (false);
        logMessage ("Creating Statement");
        stmt = con.createStatement ();
        logMessage ("Got Connection and Statement");
      }

      logMessage ("Executing first select on table");
      System.out.println ("Client 1 executing first select on table");
      System.out.flush ();
      // This first read happens before control point 0, so it runs before client 2's alter table.
      // The returned row count is not used.
      displayTableContents (stmt);
      logMessage ("Select on table succeeded");
      System.out.println ("Client 1 select on table succeeded");
      System.out.flush ();

      // client 2 adds the new column between control points 0 and 1, so the
      // second select below runs after the alter table has been done
      controlPoint[0].rendezvous();
      controlPoint[1].rendezvous();

      logMessage ("Executing second select on table");
      System.out.println ("Client 1 executing second select on table");
      System.out.flush ();

      // In local mode, committing here ends the transaction that held the first read, so the second
      // select starts fresh and can see v3.
      if (jtaRequired == false)
      {
        con.commit ();
      }
      // In XA mode there is no commit before this call, so the second select runs in the same
      // branch as the first.
      displayTableContents  (stmt);

      stmt.close ();
      logMessage ("Select on table succeeded");
      System.out.println ("Client 1 select on table succeeded");
      System.out.flush ();
      // allow client 3 to start its select on the table
      controlPoint[2].rendezvous();

      if (jtaRequired == true)
      {
        // The branch must be ended with TMSUCCESS before prepare can be called on it.
        xaRes.end (xid, XAResource.TMSUCCESS);
        logMessage ("Called XAResource.end()");
        // prepare can return XA_RDONLY for a branch that only read; the branch is then already
        // complete, so neither commit nor rollback is called for it.
        ret = xaRes.prepare (xid);
        logMessage ("Called XAResource.prepare()");
        if (ret == XAResource.XA_OK)
        {
          // Passing false requests a two-phase commit, which matches the prepare just done.
          xaRes.commit (xid, false);
          logMessage ("XAResource.prepare() succeeded and transaction committed");
          xactStarted = false;
        }
        else if (ret == XAResource.XA_RDONLY)
        {
          logMessage ("XAResource.prepare() returned XA_RDONLY - transaction completed");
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
        // This second commit ends the transaction that holds the second select, before the
        // connection is closed.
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
      // The connections are not closed on this path; System.exit ends the process.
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
} // AddColBasic1
