/*
 * Runs the first of two cooperating clients in an online schema test on table mytab, using either
 * a plain JDBC connection or an XA branch, chosen by whether the jtaon argument is present. run
 * reads its settings from argList, opens a connection with autocommit off and prints the table
 * through displayTableContents. It then meets the other client at controlPoint[0] and
 * controlPoint[1] before inserting a row that leaves v3 out, and prints the table again. The
 * control points are joined in the constructor, rendezvoused in run and left at its end. Each
 * caught failure logs its details and ends the process through System.exit, with a code for each
 * exception type.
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
    Client 1
    Add column having "not null" constraint with transactions active
    1.   Client 1 obtains a connection (optionally starting an XA transaction) and selects from mytab
    2.   Client 1 waits until client 2 has added the "v3" column with "not null" constraint
    3.   Client 1 inserts a row without data for the new column - a constraint
         violation (-20016) is reported but not treated as an error
    4.   Client 1 displays the table contents, completes the transaction and exits
*/
public class AddColConst1
  extends OnlineSQLParent
{
    /**
     * Passed to JTAHelper as the database type, both when binding the DataSource and when opening
     * a plain connection.
     */
    public static String DBTYPE = "progress";


    /**
     * Both control points are joined here, before run starts. This class joins, rendezvouses and
     * leaves them in the same index order, 0 then 1.
     */
    public AddColConst1()
    {
        controlPoint[0].join();
        controlPoint[1].join();
    }


    /**
     * Prints every row of mytab, ordered by v1, to the log and to standard output, and returns the
     * number of rows read. The result set is closed before returning, but the statement stays open
     * for the caller's later work. The column count from the metadata picks the format, so the
     * same method serves before v3 exists and after it has been added. For example, a three-column
     * row (11, 11, NULL) prints as "v1: 11 v2: 11 v3: null".
     */
    public int displayTableContents(Statement stmt)
      throws SQLException
    {
        ResultSet    rs             = null;
        ResultSetMetaData rsmd            = null;
        int          columnCount    = 0;
        int          rowCount       = 0;
        int          v1             = 0;
        int          v2             = 0;
        int          v3             = 0;
        boolean      v3WasNull      = false;

        logMessage("Table contents:");
        System.out.println("Client 1 table contents:");

        // Because of select *, the column count follows the live schema, so v3 appears here once
        // the other client's alter is visible.
        rs = stmt.executeQuery("select * from mytab order by v1");

        rsmd = rs.getMetaData();
        columnCount = rsmd.getColumnCount();

        while (rs.next())
        {
            rowCount++;
            
            v1 = rs.getInt(1);
            v2 = rs.getInt(2);

            // Only columns 1 to 3 are read, so any column after v3 is not printed.
            if (columnCount > 2)
            {
                v3 = rs.getInt(3);
                // getInt returns 0 for SQL NULL, so wasNull has to be checked straight after it to
                // tell a stored 0 from a null v3.
                v3WasNull = rs.wasNull();

                if (v3WasNull)
                {
                    logMessage("v1: " + v1 + " v2: " + v2 + " v3: null");
                    System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null");
                }
                else
                {
                    logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
                    System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3);
                }
            }
            else
            {
                logMessage("v1: " + v1 + " v2: " + v2);
                System.out.println("Client 1 - v1: " + v1 + " v2: " + v2);
            }

        }

        rs.close();

        // run ignores this count and uses the method only for its output.
        return rowCount;
    }

    /**
     * xactStarted becomes true only after xaRes.start succeeds, and it is cleared once the branch
     * is committed, found read-only or rolled back. The catch blocks try XA cleanup only while it
     * is still true and xaRes is non-null, so an error before start, or on the plain path, causes
     * no XA calls.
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

        // Only presence counts for spyon and jtaon: any non-null value turns the option on.
        if (spyOnTxt != null)
            spyOn = true;

        if (jtaReqTxt != null)
            jtaRequired = true;


        // Bind DataSource and PooledConnectionDataSource
        if (jtaRequired)
        {
            // Binding happens only in XA mode, because the plain path passes the full credentials
            // straight to helper.getConnection. Each binding failure exits with its own code.
            try
            {
                logMessage("Binding datasource and pooled connection");

                helper.bindDataSource(DBTYPE, dbname, host, service, username, password);
                helper.bindPooledConnectionDataSource(dbname);
                
                if (spyOn)
                {
                    logMessage("Setting JDBCSpy attributes on DataSource");
                
                    // Spy attributes are set only after the DataSource for dbname has been bound.
                    helper.setDataSourceSpyAttributes(DBTYPE, dbname, spyLogFile, true, true);
                }
        
                logMessage("Bound datasource and pooled connection");
            }
            catch (NamingException ne)
            {
                logMessage("Naming exception binding DataSource");
                System.exit(NAMINGEXCEPTION);
            }
            catch (NumberFormatException nfe)
            {
                logMessage("Invalid numeric value supplied to DataSource");
                System.exit(INVALIDVALUE);
            }
            catch (IllegalArgumentException iae)
            {
                logMessage("Illegal argument supplied to DataSource");
                System.exit(ILLEGALARGUMENT);
            }
        }

        // Get connection and start XA transaction
        try
        {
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
                // Autocommit is turned off before the branch is started, so the statement's work
                // belongs to the XA branch instead of being committed statement by statement.
                con.setAutoCommit(false);
                
                logMessage("Creating Statement");
                stmt = con.createStatement();
                logMessage("Got XAConnection, XAResource, Connection and Statement");

                // Client 1 passes 1 here, where client 2 passes 2, for the same dbname.
                xid = helper.getXid(1, dbname);
                logMessage("Got Xid for test");

                // TMNOFLAGS starts a new branch for this xid. xactStarted is set only after the
                // call returns, so a failed start triggers no rollback.
                xaRes.start(xid, XAResource.TMNOFLAGS);
                xactStarted = true;
                logMessage("Started XA transaction");
            }
            else
            {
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
            
            // The first read runs in the open transaction before any rendezvous, so it comes
            // before the other client's alter.
            displayTableContents(stmt);

            logMessage("Select on table succeeded");
            System.out.println("Client 1 select on table succeeded");

            // Client 1 calls rendezvous on both points back to back, while client 2 runs its alter
            // and commit between its own rendezvous calls on those two points. This ordering puts
            // the insert after the alter.
            controlPoint[0].rendezvous();
            controlPoint[1].rendezvous();
            // Outside XA, the commit ends the read started by the first select before the schema
            // change is relied on.
            if (!jtaRequired)
                con.commit();


            logMessage("Executing insert into table without data for new column");
            System.out.println("Client 1 executing insert into table without data for new column");

            // Leaving v3 out of the column list is the point of the test. Only the not null
            // violation is absorbed here; any other SQLException is rethrown to the outer handler,
            // which rolls back an open XA branch and exits.
            try
            {
                updateCount = stmt.executeUpdate("insert into mytab (v1, v2) values (11, 11)");
    
                // An update count other than 1 is only reported, not treated as a failure.
                if (updateCount == 1)
                {
                    logMessage("Insert into table succeeded");
                    System.out.println("Client 1 insert into table succeeded");
                }
                else
                {
                    logMessage("Insert into table returned update count: " + updateCount);
                    System.out.println("Client 1 insert into table returned update count: " + updateCount);
                }
            }
            catch (SQLException se)
            {
                // -20016: constraint violation, expected once the not null column exists
                if (se.getErrorCode() == NULLVALNOTNULL)
                {
                    logMessage("Insert into table failed with a constraint violation");
                    System.out.println("Insert into table failed with a constraint violation");
                }
                else
                    throw se;
            }

            // Reading again with the same statement shows whether v3 is now visible and whether
            // the row with v1 = 11 was stored.
            displayTableContents(stmt);

            // Outside XA, this commit ends the transaction that holds the insert attempt and the
            // second read.
            if (!jtaRequired)
                con.commit();

            if (jtaRequired)
            {
                // TMSUCCESS ends the connection's work on the branch. prepare is allowed only
                // after end.
                xaRes.end(xid, XAResource.TMSUCCESS);
                logMessage("Called XAResource.end()");

                ret = xaRes.prepare(xid);
                logMessage("Called XAResource.prepare()");

                // A prepare result other than XA_OK or XA_RDONLY (a branch whose insert failed
                // changed nothing) is rolled back rather than committed. Either way the branch is
                // then finished, so the flag is cleared.
                if (ret == XAResource.XA_OK)
                {
                    xaRes.commit(xid, false);
                    logMessage("XAResource.prepare() succeeded and transaction committed");
                    xactStarted = false;
                }
                else if (ret == XAResource.XA_RDONLY)
                {
                    logMessage("XAResource.prepare() returned read-only - transaction completed");
                    xactStarted = false;
                }
                else
                {
                    xaRes.rollback(xid);
                    logMessage("XAResource.prepare() failed - return code: " + ret);
                    logMessage("Transaction rolled back");
                    xactStarted = false;
                }

                // The statement and connection are closed before the XA connection they came from.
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

            // The points are left only on the success path, because every caught exception ends
            // the process before this line.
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

            // The branch is ended with TMFAIL and then rolled back. A failure during this cleanup
            // is only logged, so the process still exits with XAEXCEPTION.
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
            // The SQLState, message and error code go both to standard output and to the log,
            // followed by the same guarded XA rollback as above.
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
            // The process exits even if rollback was skipped or failed, so the control points are
            // never left on this path.
            System.exit(SQLEXCEPTION);
        }
    }
}
