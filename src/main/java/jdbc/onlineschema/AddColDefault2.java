/*
 * Acts as the schema-changing client of the test. After its controlPoint[0] rendezvous it connects
 * plainly or through XA and adds to mytab column v3 with no default and v4 with default 99. It
 * inserts one row giving only v1 and v2 and one giving all four columns, then commits or rolls
 * back as the finalanswer argument says. Only then does it make its controlPoint[1] rendezvous,
 * close its resources and leave both control points. Each statement's update count is checked, and
 * a mismatch or a caught exception ends the process with an exit code from the parent class.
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

public class AddColDefault2 extends OnlineSQLParent
{

    /**
     * Database type passed to JTAHelper.getConnection on the plain path.
     */
    public static String DBTYPE = "progress";
    /**
     * Used whenever finalanswer is missing or is not one of the two accepted words.
     */
    public static String DEFFINALANSWER="commit"; /* Must be commit or rollback */

    /**
     * Joins both control points when the object is built, like AddColDefault1, before run uses
     * them.
     */
    public AddColDefault2()
    {
        controlPoint[0].join();
        controlPoint[1].join();
    }


    /**
     * Reads the same connection settings as AddColDefault1, plus finalanswer. In XA mode it calls
     * getXAConnection with dbname without binding a data source itself.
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
        String finalAnswer = null; /* Must be commit or rollback */
        boolean spyOn = false;
        boolean jtaRequired = false;
        int ret = 0;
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
        finalAnswer = (String)argList.get("finalanswer");
        if (spyOnTxt != null)
            spyOn = true;
        if (jtaReqTxt != null)
            jtaRequired = true;
        // Matching ignores case. For example, ROLLBACK is kept as given, while abort or a missing
        // key falls back to commit.
        if (finalAnswer != null) {
            if ((finalAnswer.equalsIgnoreCase("commit")) ||
                 finalAnswer.equalsIgnoreCase("rollback")) {
                // Empty statement: an accepted answer is kept unchanged.
                ;
            } else {
                finalAnswer = DEFFINALANSWER;
            }
        } else {
            finalAnswer = DEFFINALANSWER;
        }

        try {
            // This rendezvous comes before connecting, so the connection and every schema change
            // follow it.
            controlPoint[0].rendezvous();

            if (jtaRequired) {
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
                // The Xid is built from client number 2 and dbname.
                xid = helper.getXid(2,dbname);
                logMessage("Got Xid for test");
                xaRes.start(xid,XAResource.TMNOFLAGS);
                // Marks the branch as active for the cleanup in the catch blocks.
                xactStarted = true;
                logMessage("Started XA transaction");
            } else {
                logMessage("Obtaining Connection");
                con = helper.getConnection(DBTYPE,dbname,host, service, username, password);
                serverNum = getServerNumber(con);
                logMessage("Connected to server " + serverNum);
                System.out.println("Client 2 connected to server " + serverNum);
                logMessage("Setting AutoCommit to false");
                // Autocommit is turned off so the inserts are not committed one by one, and the
                // commit or rollback below ends the transaction.
                con.setAutoCommit(false);
                logMessage("Creating Statement");
                stmt = con.createStatement();
                logMessage("Got Connection and Statement");
            }

            logMessage("Adding first column to table"); 
            System.out.println("Client 2 adding first column to table");
            // ALTER TABLE must report an update count of 0; any other count ends the process with
            // TESTFAILURE.
            updateCount = stmt.executeUpdate("alter table mytab add column (v3 int)");
            if (updateCount != 0) {
                logMessage("Illegal update count when adding first column: " + updateCount
                    + " program exiting");
                System.exit (TESTFAILURE);
            } else {
                logMessage("First column added successfully");
                System.out.println("Client 2 first column added successfully");
            }

            logMessage("Adding second column to table"); 
            System.out.println("Client 2 adding second column to table");
            
            // v4 gets default 99, so rows inserted without a v4 value take 99, while v3 has no
            // default and stays null.
            updateCount = stmt.executeUpdate("alter table mytab add column (v4 int default 99)");
            if (updateCount != 0) {
                logMessage("Illegal update count when adding second column: " + updateCount
                    + " program exiting");
                System.exit (TESTFAILURE);
            } else {
                logMessage("Second column added successfully");
                System.out.println("Client 2 second column added successfully");
            }

            logMessage("Adding first new row to table");
            System.out.println("Client 2 adding first new row to table");
            // Gives only v1 and v2, leaving v3 null and v4 at 99; v1 = 11 is the row
            // AddColDefault1 deletes once it sees both new rows.
            updateCount = stmt.executeUpdate("insert into mytab (v1, v2) values (11, 11)");
            if (updateCount != 1) {
                logMessage("Illegal update count when adding first new row: " + updateCount
                    + " program exiting");
                System.exit (TESTFAILURE);
            } else {
                logMessage("First new row added successfully");
                System.out.println("Client 2 first new row added successfully");
            }

            logMessage("Adding second new row to table");
            System.out.println("Client 2 adding second new row to table");
            // Supplies all four columns, so no default applies to this row.
            updateCount = stmt.executeUpdate("insert into mytab (v1, v2, v3, v4) values (12, 12, 12, 12)");
            if (updateCount != 1) {
                logMessage("Illegal update count when adding second new row: " + updateCount
                    + " program exiting");
                System.exit (TESTFAILURE);
            } else {
                logMessage("Second new row added successfully");
                System.out.println("Client 2 second new row successfully");
            }

            // The commit path ends the branch and prepares it, then commits with onePhase false
            // only on XA_OK; any other prepare result leads to rollback.
            if (finalAnswer.equalsIgnoreCase("commit")) {
                logMessage("Committing changes");
                System.out.println("Client 2 committing changes");
                if (jtaRequired) {
                    xaRes.end(xid,XAResource.TMSUCCESS);
                    ret = xaRes.prepare(xid);
                    if (ret == XAResource.XA_OK) {
                        xaRes.commit(xid,false);
                    } else {
                        logMessage("XAResource.prepare() failed - return code: " + ret);
                        xaRes.rollback(xid);
                    }
                    xactStarted = false;
                } else {
                    con.commit();
                }
            } else {
                logMessage("Rolling back changes");
                System.out.println("Client 2 rolling back changes");
                if (jtaRequired) {
                    // The rollback path ends the branch and rolls it back without a prepare.
                    xaRes.end(xid,XAResource.TMSUCCESS);
                    xaRes.rollback(xid);
                    xactStarted = false;
                } else {
                    con.rollback();
                }
            }

            // Reached only after the commit or rollback. AddColDefault1 calls rendezvous on
            // controlPoint[1] just before its second select.
            controlPoint[1].rendezvous();

            if (jtaRequired) {
                if (xactStarted) {
                    xaRes.end(xid,XAResource.TMSUCCESS);
                    logMessage("Called XAResource.end()");
    
                    ret = xaRes.prepare(xid);
                    logMessage("Called XAResource.prepare()");
                    if (ret == XAResource.XA_OK) {
                        xaRes.commit(xid,false);
                        logMessage("XAResource.prepare() succeeded and transaction committed");
                        xactStarted = false;
                    } else {
                        xaRes.rollback(xid);
                        logMessage("XAResource.prepare() failed - return code: " + ret);
                        logMessage("Transaction rolled back");
                        xactStarted = false;
                    }
                }
                // Resources are closed innermost first: statement, then connection, then
                // XAConnection.
                stmt.close();
                con.close();
                xaCon.close();
            } else {
                stmt.close();
                // In plain mode a commit is sent before the connection is closed.
                con.commit();
                con.close();
            }
    
            // Both control points are left only on the success path; every error path exits first.
            controlPoint[0].leave();
            controlPoint[1].leave();
        } catch (ClassNotFoundException cnfe) {
            logMessage("Unable to instantiate JDBC driver");
            System.out.println("Unable to instantiate JDBC driver");
            System.exit(DRIVERNOTFOUND);
        } catch (XAException xe) {
            logMessage("XAException received");
            System.out.println("XAException received");
            xe.printStackTrace();
            // Cleanup matches AddColDefault1: a started branch is ended with TMFAIL, then prepare
            // and rollback are tried. Cleanup errors are only logged before the exit with
            // XAEXCEPTION.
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

            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());

            logMessage("SQL Exception received");
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());

            // The same cleanup runs for SQL errors, so a failing ALTER or INSERT inside an XA
            // branch gets an attempted rollback before the exit with SQLEXCEPTION.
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
