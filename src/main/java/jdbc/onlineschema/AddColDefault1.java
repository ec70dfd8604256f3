/*
 * Acts as the reading client of a two-client schema-change test on table mytab. It connects over
 * plain JDBC, or through an XA connection when the jtaon argument is present. It prints every row,
 * makes two rendezvous calls, prints the rows again, and deletes the row with v1 = 11 only when
 * the second read finds exactly two more rows than the first. displayTableContents does both reads
 * and fits its output to however many columns the table has at that moment. Settings come from the
 * inherited argList, and each caught exception or bad delete count ends the process with its own
 * exit code.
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

public class AddColDefault1 extends OnlineSQLParent
{
    
    /**
     * Database type name passed to JTAHelper both when binding the XA data source and when opening
     * a plain connection.
     */
    public static String DBTYPE = "progress";

    /**
     * Joins both inherited control points when the object is built; run later calls rendezvous and
     * leave on the same two points, in index order.
     */
    public AddColDefault1()
    {
        controlPoint[0].join();
        controlPoint[1].join();

    }

    /**
     * Runs select * on mytab ordered by v1, logs and prints each row, and returns the number of
     * rows read. The column count is read from the result metadata on every call, so one method
     * serves before and after v3 and v4 exist. With two columns it prints v1 and v2, with three it
     * adds v3, and with four or more it adds v3 and v4; any column past the fourth is ignored.
     * Columns 1 and 2 are never checked for null, and getInt turns SQL null into 0.
     */
    public int displayTableContents(Statement stmt) throws SQLException {
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int columnCount = 0;
        int rowCount = 0;
        int v1 = 0;
        int v2 = 0;
        int v3 = 0;
        int v4 = 0;
        boolean v3WasNull = false;
        boolean v4WasNull = false;
        
        logMessage("Table contents:");
        System.out.println("Client 1 table contents:");
        rs = stmt.executeQuery("select * from mytab order by v1");
        rsmd = rs.getMetaData();
        columnCount = rsmd.getColumnCount();
        while (rs.next()) {
            rowCount++;
            v1 = rs.getInt(1);
            v2 = rs.getInt(2);
            if (columnCount > 2) {
                v3 = rs.getInt(3);
                // wasNull reports only on the most recent getInt, so it is read right away; it is
                // the only way to tell a null v3 from a stored 0.
                v3WasNull = rs.wasNull();
                if (columnCount > 3) {
                    // The fourth column is read only when present. The four null-combination
                    // blocks below exclude each other, so each row prints once. For example, a row
                    // inserted as (11, 11) after v4 was added with default 99 comes back with v3
                    // null and v4 99, which takes the second block.
                    v4 = rs.getInt(4);
                    v4WasNull = rs.wasNull();

                    /* v1, v2, v3 and v4 not null */
                    if ((!v4WasNull) && (!v3WasNull)) {
                        logMessage("v1: " + v1 + 
                                   " v2: " + v2 + 
                                   " v3: " + v3 + 
                                   " v4: " + v4 );
                        System.out.println("Client 1 - v1: " + v1 + 
                                           " v2: " + v2 +
                                           " v3: " + v3 +
                                           " v4: " + v4 );
                    }

                    /* v4 is null but not v3 */
                    if ((v4WasNull) && (!v3WasNull)) {
                        logMessage("v1: " + v1 + 
                                   " v2: " + v2 + 
                                   " v3: " + v3 + 
                                   " v4: null" );
                        System.out.println("Client 1 - v1: " + v1 + 
                                           " v2: " + v2 +
                                           " v3: " + v3 +
                                           " v4: null" );
                    }

                    /* v4 is not null but v3 is null */
                    if ((!v4WasNull) && (v3WasNull)) {
                        logMessage("v1: " + v1 + 
                                   " v2: " + v2 + 
                                   " v3: null" + 
                                   " v4: " + v4 );
                        System.out.println("Client 1 - v1: " + v1 + 
                                           " v2: " + v2 +
                                           " v3: null" +
                                           " v4: " + v4 );
                    }

                    /* v3 and v4 both null */
                    if ((v4WasNull) && (v3WasNull)) {
                        logMessage("v1: " + v1 + 
                                   " v2: " + v2 + 
                                   " v3: null" + 
                                   " v4: null" );
                        System.out.println("Client 1 - v1: " + v1 + 
                                           " v2: " + v2 +
                                           " v3: null" +
                                           " v4: null" );
                    }

                } else {
                    // Three-column layout, used when v3 exists but v4 does not; only v3 can print
                    // as null here.
                    if (v3WasNull) {
                        logMessage("v1: " + v1 + 
                                   " v2: " + v2 + 
                                   " v3: null");
                        System.out.println("Client 1 - v1: " + v1 + 
                                           " v2: " + v2 + 
                                           " v3: null");
                    } else {
                        logMessage("v1: " + v1 + " v2: " + v2 + 
                                   " v3: " + v3);
                        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 +
                                           " v3: " + v3);
                    }
                }
            } else {
                // Two-column layout, as before any column has been added.
                logMessage("v1: " + v1 + " v2: " + v2);
                System.out.println("Client 1 - v1: " + v1 + " v2: " + v2);
            }
        }
        // Closed explicitly, because the caller reuses the same Statement for later queries and
        // the delete.
        rs.close();
        // Example: 3 rows before the other client's commit and 5 after; run treats 5 == 3 + 2 as
        // both new rows being visible.
        return rowCount;
    }

    /**
     * Opens an XA or plain connection with autocommit off, runs the two reads and the optional
     * delete, ends the transaction, and leaves both control points. A missing spyon or jtaon key
     * leaves that feature off, and any non-null value turns it on, whatever its text.
     */
    public void run() {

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
        int firstRowCount = 0;
        int secondRowCount = 0;
        int updateCount = 0;
        int serverNum = 0;
        boolean xactStarted = false;

        dbname = (String)argList.get("$dbname");
        host = (String)argList.get("$host");
        service = (String)argList.get("$service");
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        spyLogFile = (String)argList.get("spylog");
        spyOnTxt = (String)argList.get("spyon");
        jtaReqTxt = (String)argList.get("jtaon");
        if (spyOnTxt != null)
            spyOn = true;
        if (jtaReqTxt != null)
            jtaRequired = true;
        // In XA mode a data source and a pooled connection data source are bound under dbname
        // before getXAConnection, which is given only dbname. Binding errors exit at once, with a
        // code per exception type, and never reach the main try block.
        if (jtaRequired) {
            try {
                logMessage("Binding datasource and pooled connection");
                helper.bindDataSource(DBTYPE,dbname,host, service, username, password);
                helper.bindPooledConnectionDataSource(dbname);
                // Spy attributes are set only in XA mode, because they are applied to the bound
                // data source.
                if (spyOn) {
                    logMessage("Setting JDBCSpy attributes on DataSource");
                    helper.setDataSourceSpyAttributes(DBTYPE,dbname,spyLogFile,true,true);
                }
                logMessage("Bound datasource and pooled connection");
            } catch (NamingException ne) {
                logMessage("Naming exception binding DataSource");
                System.exit(NAMINGEXCEPTION);
            } catch (NumberFormatException nfe) {
                logMessage("Invalid numeric value supplied to DataSource");
                System.exit(INVALIDVALUE);
            } catch (IllegalArgumentException iae) {
                logMessage("Illegal argument supplied to DataSource");
                System.exit(ILLEGALARGUMENT);
            }
        }

        try {

            if (jtaRequired) {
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
                // Autocommit is turned off so statements run inside the XA branch instead of being
                // committed one by one.
                con.setAutoCommit(false);
                logMessage("Creating Statement");
                stmt = con.createStatement();
                logMessage("Got XAConnection, XAResource, Connection and Statement");
                // The Xid is built from client number 1 and dbname.
                xid = helper.getXid(1,dbname);
                logMessage("Got Xid for test");
                xaRes.start(xid,XAResource.TMNOFLAGS);
                // Set only after start succeeds, so the catch blocks end and roll back a branch
                // only when one was started.
                xactStarted = true;
                logMessage("Started XA transaction");
            } else {
                logMessage("Obtaining Connection");
                // The plain path passes the full connection settings, while the XA path relies on
                // the data source bound earlier.
                con = helper.getConnection(DBTYPE,dbname,host, service, username, password);
                logMessage("Setting AutoCommit to false");
                // With autocommit off, the first read stays in an open local transaction until the
                // explicit commit before the second read.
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
            logMessage("Table contents:");
            System.out.println("Table contents:");
            // Kept as the baseline that the second read is compared against.
            firstRowCount = displayTableContents(stmt);
            logMessage("Select on table succeeded");
            System.out.println("Client 1 select on table succeeded");

            // Both rendezvous calls sit between the two reads. AddColDefault2 calls rendezvous on
            // controlPoint[0] before it connects, and on controlPoint[1] only after committing or
            // rolling back its column additions and inserts.
            controlPoint[0].rendezvous();
            controlPoint[1].rendezvous();

            logMessage("Executing second select on table");
            System.out.println("Client 1 executing second select on table");
            // Outside XA, committing first ends this client's current transaction, so the second
            // select is not tied to the snapshot or locks of the first read.
            if (!jtaRequired)
                con.commit();
            // The metadata is read afresh, so v3 and v4 are printed too if they now exist.
            secondRowCount = displayTableContents(stmt);
            logMessage("Select on table succeeded");
            System.out.println("Client 1 select on table succeeded");

            // Exactly two extra rows means both inserted rows are visible. For example, 3 then 5
            // rows leads to the delete, while 3 then 3, as after the other client rolls back, only
            // logs that no new rows were seen. Any other difference also takes the else branch.
            if (secondRowCount == (firstRowCount + 2)) {
                // The delete must hit exactly one row; a count of 0 or more than 1 ends the
                // process with TESTFAILURE.
                updateCount = stmt.executeUpdate("delete from mytab where v1 = 11");
                if (updateCount != 1) {
                    logMessage("Illegal update count when deleting row: " + updateCount
                    + " program exiting");
                    System.out.println("Illegal update count when deleting row: " + updateCount
                           + " program exiting");
                    System.exit(TESTFAILURE);
                } else { 
                    logMessage("First new row deleted successfully");
                    System.out.println("Client 1 first new row deleted successfully");
                }
                // A third listing shows the table after the delete, inside the same transaction;
                // its row count is not used.
                displayTableContents(stmt);
            } else {
                logMessage("New rows were not seen");
                System.out.println("Client 1 did not see new rows");
            }

            if (jtaRequired) {
                // The branch is ended with TMSUCCESS before prepare, as the XA protocol requires a
                // branch to be ended before it is prepared.
                xaRes.end(xid,XAResource.TMSUCCESS);
                logMessage("Called XAResource.end()");
    
                ret = xaRes.prepare(xid);
                logMessage("Called XAResource.prepare()");
                // Any result other than XA_OK or XA_RDONLY goes to rollback here.
                if (ret == XAResource.XA_OK) {
                    // onePhase is false because prepare has already run.
                    xaRes.commit(xid,false);
                    logMessage("XAResource.prepare() succeeded and transaction committed");
                    xactStarted = false;
                } else if (ret == XAResource.XA_RDONLY) {
                    // XA_RDONLY means the branch made no changes and is already complete, so no
                    // commit is sent, as when no delete ran.
                    logMessage("XAResource.prepare() returned read-only - transaction completed");
                    xactStarted = false;
                } else {
                    xaRes.rollback(xid);
                    logMessage("XAResource.prepare() failed - return code: " + ret);
                    logMessage("Transaction rolled back");
                    xactStarted = false;
                }
                // Statement, connection and XAConnection are closed innermost first.
                stmt.close();
                con.close();
                xaCon.close();
            } else {
                // In plain mode this commit makes the delete, if one ran, permanent before the
                // connection closes.
                stmt.close();
                con.commit();
                con.close();
            }
    
            // Both points are left in the order they were joined; only the success path reaches
            // here.
            controlPoint[0].leave();
            controlPoint[1].leave();
        } catch (ClassNotFoundException cnfe) {
            logMessage("Unable to instantiate JDBC driver");
            System.out.println("Unable to instantiate JDBC driver");
            System.exit(DRIVERNOTFOUND);
        } catch (XAException xe) {
            // On an XA failure, a started branch is ended with TMFAIL and then prepare and
            // rollback are tried. An XAException during this cleanup is only logged, and the
            // process exits with XAEXCEPTION either way.
            logMessage("XAException received");
            System.out.println("XAException received");
            xe.printStackTrace();
            if (xaRes != null) {
                if (xactStarted) {
                    logMessage("Rolling back transaction");
                    try {
                        xaRes.end(xid,XAResource.TMFAIL);
                        ret = xaRes.prepare(xid);
                        xaRes.rollback(xid);
                    } catch (XAException xe2) {
                        logMessage("Unable to complete transaction rollback");
                    }
                }
            }
            System.exit(XAEXCEPTION);
        } catch (NamingException ne) {
            logMessage("Naming exception looking up DataSource");
            System.out.println("Naming exception looking up DataSource");
            System.exit(NAMINGEXCEPTION);
        } catch (SQLException ex) {

            // SQL failures print and log the SQLState, message and vendor error code. They then
            // run the same XA cleanup and exit with SQLEXCEPTION; in plain mode no rollback is
            // issued here.
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());

            logMessage("SQL Exception received");
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());

            if (xaRes != null) {
                if (xactStarted) {
                    logMessage("Rolling back transaction");
                    try {
                        xaRes.end(xid,XAResource.TMFAIL);
                        ret = xaRes.prepare(xid);
                        xaRes.rollback(xid);
                    } catch (XAException xe2) {
                        logMessage("Unable to complete transaction rollback");
                    }
                }
            }
            System.exit(SQLEXCEPTION);
        }
    }
}
