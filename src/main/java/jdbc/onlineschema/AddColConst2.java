/*
 * Runs the second client of the online schema test: it adds v3 to mytab as an int not null column,
 * commits that change, and only then lets the first client continue. run waits at controlPoint[0]
 * before opening any connection, then connects through either a plain connection or an XA branch,
 * chosen by whether jtaon is present. It completes the alter with a plain commit, or with an XA
 * end, prepare and commit. It then meets client 1 at controlPoint[1] and leaves both points.
 * Unlike client 1, it binds no DataSource itself before asking for the XA connection.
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
    Client 2
    Add column having "not null" constraint with transactions active
    1.   Client 2 waits until client 1 has selected from mytab
    2.   Client 2 obtains a connection (optionally starting an XA transaction)
    3.   Client 2 adds the "v3" column with "not null" constraint and commits
    4.   Client 2 waits for client 1, completes the transaction and exits
*/
public class AddColConst2
  extends OnlineSQLParent
{
    /**
     * Used here only as the database type for the plain connection.
     */
    public static String DBTYPE = "progress";


    /**
     * Joins the same two control points as client 1, in the same order.
     */
    public AddColConst2()
    {
        controlPoint[0].join();
        controlPoint[1].join();
    }


    /**
     * xactStarted follows the same rules as in client 1: it is set after xaRes.start and cleared
     * once the branch is committed or rolled back. The catch blocks roll back only while it is
     * true.
     */
    @Override
    public void run()
    {
        XAConnection  xaCon          = null;
        XAResource    xaRes          = null;
        Connection    con            = null;
        Statement     stmt           = null;
        
        JTAHelper     helper         = new JTAHelper();
        XidImpl       xid            = null;
        
        String        dbname         = null;
        String        host           = null;
        String        service        = null;
        String        username       = null;
        String        password       = null;
        String        jtaReqTxt      = null;
        String        spyLogFile     = null;
        String        spyOnTxt       = null;

        boolean       spyOn          = false;
        boolean       jtaRequired    = false;

        int           ret            = 0;
        int           updateCount    = 0;

        int           serverNum      = 0;

        boolean       xactStarted    = false;

        dbname         = (String) argList.get("$dbname");
        host           = (String) argList.get("$host");
        service        = (String) argList.get("$service");
        username       = (String) argList.get("$username");
        password       = (String) argList.get("$password");
        spyLogFile     = (String) argList.get("spylog");
        spyOnTxt       = (String) argList.get("spyon");
        jtaReqTxt      = (String) argList.get("jtaon");

        if (spyOnTxt != null)
            spyOn = true;

        if (jtaReqTxt != null)
            jtaRequired = true;

        try
        {
            // Waiting before connecting means the alter cannot begin until client 1 reaches its
            // own rendezvous on controlPoint[0], which it does only after its first select.
            controlPoint[0].rendezvous();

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
                System.out.println("Client 2 connected to server " + serverNum);

                logMessage("Setting AutoCommit to false");
                con.setAutoCommit(false);
                
                logMessage("Creating Statement");
                stmt = con.createStatement();
                logMessage("Got XAConnection, XAResource, Connection and Statement");

                // Client 2 passes 2 where client 1 passes 1, for the same dbname.
                xid = helper.getXid(2, dbname);
                logMessage("Got Xid for test");

                // TMNOFLAGS starts a new branch. The flag is set only once start has returned.
                xaRes.start(xid, XAResource.TMNOFLAGS);
                xactStarted = true;
                logMessage("Started XA transaction");
            }
            else
            {
                logMessage("Obtaining Connection");
                con = helper.getConnection(DBTYPE, dbname, host, service, username, password);

                serverNum = getServerNumber(con);
                logMessage("Connected to server " + serverNum);
                System.out.println("Client 2 connected to server " + serverNum);

                logMessage("Setting AutoCommit to false");
                con.setAutoCommit(false);

                logMessage("Creating Statement");
                stmt = con.createStatement();
                logMessage("Got Connection and Statement");
            }

            logMessage("Adding column to table");
            System.out.println("Client 2 adding column to table");
            // A successful ALTER TABLE reports an update count of 0. Any other count is treated as
            // a test failure and exits with TESTFAILURE.
            updateCount = stmt.executeUpdate("alter table mytab add column (v3 int not null)");

            if (updateCount != 0)
            {
                logMessage("Illegal update count when adding first column: " + updateCount + " program exiting");
                System.exit(TESTFAILURE);
            }
            else
            {
                logMessage("First column added successfully");
                System.out.println("Client 2 first column added successfully");
            }

            // On the plain path, the alter is committed straight away, well before controlPoint[1]
            // is reached.
            if (!jtaRequired)
                con.commit();

            // The XA branch is ended, prepared and committed before client 1 is released. A prepare
            // result other than XA_OK is rolled back, and the flag is cleared in both cases.
            if (jtaRequired)
            {
                xaRes.end(xid, XAResource.TMSUCCESS);
                logMessage("Called XAResource.end()");

                ret = xaRes.prepare(xid);
                logMessage("Called XAResource.prepare()");

                // Only XA_OK leads to commit. Every other prepare result, XA_RDONLY included,
                // takes the rollback path.
                if (ret == XAResource.XA_OK)
                {
                    xaRes.commit(xid, false);
                    logMessage("XAResource.prepare() succeeded and transaction committed");
                    xactStarted = false;
                }
                else
                {
                    xaRes.rollback(xid);
                    logMessage("XAResource.prepare() failed - return code: " + ret);
                    logMessage("Transaction rolled back");
                    xactStarted = false;
                }

                // The statement and connection are closed before the XA connection that produced
                // them.
                stmt.close();

                con.close();
                xaCon.close();
            }
            else
            {
                stmt.close();
                con.commit();
                con.close();
            }

            // Reached only after the alter is committed and the connections are closed, so client
            // 1, waiting on controlPoint[1], inserts against the finished schema change.
            controlPoint[1].rendezvous();

            // Both points are left in the same order they were joined.
            controlPoint[0].leave();
            controlPoint[1].leave();
        }
        catch (ClassNotFoundException cnfe)
        {
            logMessage("Unable to instantiate JDBC driver");
            System.out.println("Unable to instantiate JDBC driver");
            System.exit(DRIVERNOTFOUND);
        }
        catch (XAException xe)
        {
            logMessage("XAException received");
            System.out.println("XAException received");

            xe.printStackTrace();

            // Cleanup runs only for an open branch: TMFAIL ends it, and it is then rolled back. An
            // error during cleanup is only logged before the process exits.
            if ( (xaRes != null) &&
                 (xactStarted) )
            {
                logMessage("Rolling back transaction");
                try
                {
                    xaRes.end(xid, XAResource.TMFAIL);
                    ret = xaRes.prepare(xid);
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
            // The error details go to standard output and to the log before the guarded rollback
            // runs.
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());

            logMessage("SQL Exception received");
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());

            if ( (xaRes != null) &&
                 (xactStarted) )
            {
                logMessage("Rolling back transaction");
                try
                {
                    xaRes.end(xid, XAResource.TMFAIL);
                    ret = xaRes.prepare(xid);
                    xaRes.rollback(xid);
                }
                catch (XAException xe2)
                {
                    logMessage("Unable to complete transaction rollback");
                }
            }
            // Every caught SQLException ends the process, so controlPoint[1] is never reached on
            // this path.
            System.exit(SQLEXCEPTION);
        }
    }
}
