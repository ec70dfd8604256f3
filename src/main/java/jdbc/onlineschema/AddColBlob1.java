/*
 * Runs as client 1 of a two-client online schema change test: it reads table mytab, waits while
 * the other client adds columns and a row, reads the table again, then deletes that row or drops
 * the table. run() reads connection settings from argList, opens either an XA connection with one
 * transaction branch or a plain connection with auto-commit off, and calls displayTableContents
 * for each select. The two selects are separated by rendezvous on controlPoint 0 and then 1, and
 * the row counts they return decide whether the final operation runs. Every failure path logs and
 * exits the process with one of the parent's exit codes.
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

public class AddColBlob1 extends OnlineSQLParent {

    /**
     * Database type passed to every JTAHelper call that binds a DataSource or opens a plain
     * connection.
     */
    public static String DBTYPE = "progress";
    /**
     * Final operation used when no finalop argument is given; any value other than delete (case
     * ignored) drops the table instead.
     */
    public static String DEFFINALOP = "delete";

    /**
     * Joins both control points at construction, before run starts, so the later rendezvous and
     * leave calls in run refer to points this client already belongs to.
     */
    public AddColBlob1() {
        controlPoint[0].join();
        controlPoint[1].join();
    }

    /**
     * Prints each row of mytab to the log and to standard output and returns how many rows it
     * read. The column count from the result set metadata picks the output form, so one method
     * handles the table before the new columns exist (two columns) and after (three or four). The
     * statement stays open for the caller; only the result set is closed here.
     */
    public int displayTableContents (Statement stmt)
        throws SQLException
    {

        ResultSet       rs = null;
        ResultSetMetaData rsmd = null;
        int             columnCount = 0;
        int             rowCount = 0;
        int             v1 = 0;
        int             v2 = 0;
        int             v3 = 0;
        // Replaced by the array returned from getBytes on each four-column row; only its length is
        // ever printed.
        byte[] v4 = new byte[100000];
        boolean         v3WasNull = false;
        boolean         v4WasNull = false;

        logMessage("Table contents:");
        System.out.println("Client 1 table contents:");

        // Ordering by v1 puts rows in ascending v1 order, so the row client 2 inserts with v1 11
        // prints in a fixed place.
        rs = stmt.executeQuery("select * from mytab order by v1");

        rsmd = rs.getMetaData();
        columnCount = rsmd.getColumnCount();

        while (rs.next()) {

            rowCount++;
            v1 = rs.getInt(1);
            v2 = rs.getInt(2);

            // With only v1 and v2 present the schema change has not been seen yet, and the else
            // branch prints just those two values.
            if (columnCount > 2) {

                v3 = rs.getInt(3);
                // wasNull reports on the column read last, so it has to be called straight after
                // getInt(3); getInt returns 0 for SQL NULL, which is why the flag and not the
                // value decides whether null is printed.
                v3WasNull = rs.wasNull();

                if (columnCount > 3) {

                    // getBytes returns null for SQL NULL, so v4.length is only read in the
                    // branches where v4WasNull is false; for client 2's row it prints 100000.
                    v4 = rs.getBytes(4);
                    v4WasNull = rs.wasNull();

                    // The four tests cover each combination of the two null flags exactly once, so
                    // each row prints one line.
                    if (v4WasNull == false && v3WasNull == false) {
                        logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3 + " v4 length: " + v4.length);
                        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3 + " v4 length: " + v4.length);
                    }
                    if (v4WasNull == true && v3WasNull == false) {
                        logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3 + " v4: null");
                        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3 + " v4: null");
                    }
                    if (v4WasNull == false && v3WasNull == true) {
                        logMessage("v1: " + v1 + " v2: " + v2 + " v3: null" + " v4 length: " + v4.length);
                        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null" + " v4 length: " + v4.length);
                    }
                    if (v4WasNull == true && v3WasNull == true) {
                        logMessage("v1: " + v1 + " v2: " + v2 + " v3: null" + " v4: null");
                        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null" + " v4: null");
                    }
                }
                else {
                    if (v3WasNull == true) {
                        logMessage("v1: " + v1 + " v2: " + v2 + " v3: null");
                        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null");
                    }
                    else {
                        logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
                        System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3);
                    }
                }

            }
            else {
                logMessage("v1: " + v1 + " v2: " + v2);
                System.out.println("Client 1 - v1: " + v1 + " v2: " + v2);
            }

        }

        rs.close();

        // run compares this count from the first and second select to decide whether the inserted
        // row was seen.
        return (rowCount);

    }

    @Override
    public void run() {
        XAConnection    xaCon = null;
        XAResource      xaRes = null;
        Connection      con = null;
        Statement       stmt = null;
        JTAHelper       helper = new JTAHelper();
        XidImpl         xid = null;
        String          dbname = null;
        String          host = null;
        String          service = null;
        String          username = null;
        String          password = null;
        String          jtaReqTxt = null;
        String          finalOpTxt = null;
        String          spyLogFile = null;
        String          spyOnTxt = null;
        boolean         spyOn = false;
        boolean         jtaRequired = false;
        int             ret = 0;
        int             firstRowCount = 0;
        int             secondRowCount = 0;
        int             updateCount = 0;
        int             serverNum = 0;
        boolean         xactStarted = false;

        dbname = (String)argList.get("$dbname");
        host = (String)argList.get("$host");
        service = (String)argList.get("$service");
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");

        // spyon and jtaon act as presence flags: any non-null value turns the feature on, whatever
        // its text.
        spyLogFile = (String)argList.get("spylog");
        spyOnTxt = (String)argList.get("spyon");
        jtaReqTxt = (String)argList.get("jtaon");
        finalOpTxt = (String)argList.get("finalop");

        if (spyOnTxt != null)
            spyOn = true;

        if (jtaReqTxt != null)
            jtaRequired = true;

        if (finalOpTxt == null)
            finalOpTxt = DEFFINALOP;

        // Binding is only needed for the XA path, which looks the XAConnection up by dbname; the
        // plain path connects directly with the same settings.
        if (jtaRequired) {
            try {
                logMessage("Binding datasource and pooled connection");
                helper.bindDataSource(DBTYPE, dbname, host, service, username, password);
                helper.bindPooledConnectionDataSource(dbname);

                if (spyOn) {
                    logMessage("Setting JDBCSpy attributes on DataSource");
                    // The spy log file name comes from the spylog argument and may be null when it
                    // was not given.
                    helper.setDataSourceSpyAttributes(DBTYPE, dbname, spyLogFile, true, true);
                }

                logMessage("Bound datasource and pooled connection");
            }
            catch (NamingException ne) {
                logMessage("Naming exception binding DataSource");
                System.exit(NAMINGEXCEPTION);
            }
            catch (NumberFormatException nfe) {
                logMessage("Invalid numeric value supplied to DataSource");
                System.exit(INVALIDVALUE);
            }
            catch (IllegalArgumentException iae) {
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

                // The server number is printed so the output shows which server each client
                // reached.
                serverNum = getServerNumber(con);
                logMessage("Connected to server " + serverNum);
                System.out.println("Client 1 connected to server " + serverNum);

                logMessage("Setting AutoCommit to false");
                con.setAutoCommit(false);

                logMessage("Creating Statement");
                stmt = con.createStatement();             // create a statement

                logMessage("Got XAConnection, XAResource, Connection and Statement");

                // Uses 1 here where client 2 uses 2.
                xid = helper.getXid(1, dbname);
                logMessage("Got Xid for test");

                xaRes.start(xid, XAResource.TMNOFLAGS);
                // Set right after start so the exception handlers know there is a branch to end
                // and roll back.
                xactStarted = true;
                logMessage("Started XA transaction");
            }
            else {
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

            // execute first select

            logMessage("Executing first select on table");
            System.out.println("Client 1 executing first select on table");

            logMessage("Table contents:");
            System.out.println("Table contents:");

            // Baseline row count, read before the other client has changed anything; the second
            // select is compared against it.
            firstRowCount = displayTableContents(stmt);

            logMessage("Select on table succeeded");
            System.out.println("Client 1 select on table succeeded");

            // ensure new rows are added to the table between statements
            controlPoint[0].rendezvous();
            // Client 2 reaches controlPoint 1 only after it has added both columns, inserted its
            // row and ended its transaction, so the second select below runs after that work.
            controlPoint[1].rendezvous();

            // execute second select

            logMessage("Executing second select on table");
            System.out.println("Client 1 executing second select on table");

            // In the non-XA path, committing first ends the read transaction, so the second select
            // can see the new columns and the row client 2 committed.
            if (!jtaRequired)
                con.commit();
            secondRowCount = displayTableContents(stmt);

            logMessage("Select on table succeeded");
            System.out.println("Client 1 select on table succeeded");

            // use the new rows

            if (secondRowCount == firstRowCount+1) {
                if (finalOpTxt.equalsIgnoreCase("delete")) {
                    // Client 2 inserts its row with v1 11, so exactly one row must match; any
                    // other count ends the process with TESTFAILURE.
                    updateCount = stmt.executeUpdate("delete from mytab where v1 = 11");
                    if (updateCount != 1) {
                        logMessage("Illegal update count when deleting row: " + updateCount + " program exiting");
                        System.out.println("Illegal update count when deleting row: " + updateCount + " program exiting");
                        System.exit(TESTFAILURE);
                    }
                    else {
                        logMessage("First new row deleted successfully");
                        System.out.println("Client 1 first new row deleted successfully");
                    }

                    // Shows the table once more so the output confirms the row is gone.
                    displayTableContents(stmt);
                }
                else {
                    // A DDL statement returns an update count of 0, so anything else is treated as
                    // a failure.
                    updateCount = stmt.executeUpdate("drop table mytab");
                    if (updateCount != 0) {
                        logMessage("Illegal update count when dropping table: " + updateCount + " program exiting");
                        System.out.println("Illegal update count when dropping table: " + updateCount + " program exiting");
                        System.exit(TESTFAILURE);
                    }
                    else {
                        logMessage("Table dropped successfully");
                        System.out.println("Client 1 dropped table successfully");
                    }
                }
            }
            else {
                // The transaction is still ended normally below even when the new row was not
                // seen.
                logMessage("New rows were not seen");
                System.out.println("Client 1 did not see new rows");
            }

            if (jtaRequired) {

                // The branch must be ended with TMSUCCESS before prepare can vote on it.
                xaRes.end(xid, XAResource.TMSUCCESS);
                logMessage("Called XAResource.end()");
                ret = xaRes.prepare(xid);
                logMessage("Called XAResource.prepare()");

                // Any prepare result other than XA_OK or XA_RDONLY is rolled back here.
                if (ret == XAResource.XA_OK) {
                    xaRes.commit(xid, false);           // commit remote work
                    logMessage("XAResource.prepare() succeeded and transaction committed");
                    xactStarted = false;
                }
                else if (ret == XAResource.XA_RDONLY) {
                    logMessage("XAResource.prepare() returned read-only - transaction completed");
                    // A read-only vote already completes the branch, so no commit call follows.
                    xactStarted = false;
                }
                else {
                    xaRes.rollback(xid);
                    logMessage("XAResource.prepare() failed - return code: " + ret);
                    logMessage("Transaction rolled back");
                    xactStarted = false;
                }

                // Closed innermost first: statement, then the logical connection, then the
                // XAConnection that supplied it.
                stmt.close();
                con.close();
                xaCon.close();

            }
            else {
                stmt.close();
                // Commits the delete or drop in the plain path.
                con.commit();

                con.close();
            }

            // Both points are left only on the success path; every failure path exits the process
            // before reaching here.
            controlPoint[0].leave();
            controlPoint[1].leave();
        }

        catch (ClassNotFoundException cnfe) {
            logMessage("Unable to instantiate JDBC driver");
            System.out.println("Unable to instantiate JDBC driver");
            System.exit(DRIVERNOTFOUND);
        }

        catch (XAException xe) {
            logMessage("XAException received");
            System.out.println("XAException received");
            xe.printStackTrace();

            // xaRes stays null outside XA mode, so this rollback only runs for a started XA
            // branch.
            if (xaRes != null) {
                if (xactStarted == true) {
                    logMessage("Rolling back transaction");
                    try {
                        // The branch is ended with TMFAIL, then prepared and rolled back; an
                        // XAException at any of these steps is only logged, and the process still
                        // exits below.
                        xaRes.end(xid, XAResource.TMFAIL);
                        ret = xaRes.prepare(xid);
                        xaRes.rollback(xid);
                    }
                    catch (XAException xe2) {
                        logMessage("Unable to complete transaction rollback");
                    }
                }
            }

            System.exit(XAEXCEPTION);
        }

        catch (NamingException ne) {
            logMessage("Naming exception looking up DataSource");
            System.out.println("Naming exception looking up DataSource");
            System.exit(NAMINGEXCEPTION);
        }

        catch (SQLException ex) {
            // SQLState, message and vendor error code go to both standard output and the log so a
            // failing run can be matched to its server error.
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());

            logMessage("SQL Exception received");
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());

            if (xaRes != null) {
                if (xactStarted == true) {
                    logMessage("Rolling back transaction");
                    try {
                        xaRes.end(xid, XAResource.TMFAIL);
                        ret = xaRes.prepare(xid);
                        xaRes.rollback(xid);
                    }
                    catch (XAException xe2) {
                        logMessage("Unable to complete transaction rollback");
                    }
                }
            }

            // Exits with SQLEXCEPTION whether or not the rollback above succeeded.
            System.exit(SQLEXCEPTION);
        }
    }
}
