/*
 * Runs as client 2 of the online schema change test: while client 1 holds its first read, it adds
 * columns v3 and v4 to mytab and inserts one row that fills both. run() waits at controlPoint 0,
 * then opens either an XA branch or a plain connection with auto-commit off, runs both ALTER
 * statements and a prepared insert, and ends its work with commit or XA prepare and commit. It
 * then meets client 1 at controlPoint 1, which is what lets client 1's second select see the
 * change. Each failure logs and exits with one of the parent's exit codes.
 */
package jdbc.onlineschema;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.XidImpl;

public class AddColBlob2 extends OnlineSQLParent {

    public static String DBTYPE = "progress";
    public static String DEFFINALANSWER = "commit";

    /**
     * Joins both control points at construction so the rendezvous calls in run have this client as
     * a member.
     */
    public AddColBlob2() {
        controlPoint[0].join();
        controlPoint[1].join();
    }

    @Override
    public void run() {
        XAConnection    xaCon = null;
        XAResource      xaRes = null;
        Connection      con = null;
        Statement       stmt = null;
        PreparedStatement pst = null;
        JTAHelper       helper = new JTAHelper();
        XidImpl         xid = null;
        String          dbname = null;
        String          host = null;
        String          service = null;
        String          username = null;
        String          password = null;
        String          jtaReqTxt = null;
        String          spyLogFile = null;
        String          spyOnTxt = null;
        boolean         spyOn = false;
        boolean         jtaRequired = false;
        int             ret = 0;
        int             updateCount = 0;
        int             serverNum = 0;
        boolean         xactStarted = false;
        // Blob value for the new v4 column; its 100000 bytes match the lvarbinary(100000) column
        // size and the stream length given to setBinaryStream.
        byte[] blob = new byte[100000];
        ByteArrayInputStream bytes_in = null;

        dbname = (String)argList.get("$dbname");
        host = (String)argList.get("$host");
        service = (String)argList.get("$service");
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");

        spyLogFile = (String)argList.get("spylog");
        spyOnTxt = (String)argList.get("spyon");
        jtaReqTxt = (String)argList.get("jtaon");

        // spyon and jtaon are presence flags; any non-null value switches them on.
        if (spyOnTxt != null)
            spyOn = true;

        if (jtaReqTxt != null)
            jtaRequired = true;

        // Every byte is set to 1, so the stored value is non-null and client 1 prints its length
        // as 100000.
        for(int i = 0; i < blob.length; i++){
            blob[i] = 1;
        }

        try {
            // Waiting here first means no connection is opened and nothing is altered until client
            // 1 has run its first select and reached controlPoint 0.
            controlPoint[0].rendezvous();
            if (jtaRequired) {
                logMessage("Obtaining XAConnection");
                // Unlike client 1, this class binds no DataSource before the XA lookup by dbname.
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
                stmt = con.createStatement();             // create a statement

                logMessage("Got XAConnection, XAResource, Connection and Statement");

                // Uses 2 here where client 1 uses 1.
                xid = helper.getXid(2, dbname);
                logMessage("Got Xid for test");

                xaRes.start(xid, XAResource.TMNOFLAGS);
                xactStarted = true;
                logMessage("Started XA transaction");
            }
            else {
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

            // add first column to table

            logMessage("Adding first column to table");
            System.out.println("Client 2 adding first column to table");

            // A DDL statement returns an update count of 0; any other value ends the process with
            // TESTFAILURE.
            updateCount = stmt.executeUpdate("alter table mytab add column (v3 int)");
            if (updateCount != 0) {
                logMessage("Illegal update count when adding first column: " + updateCount + " program exiting");
                System.exit(TESTFAILURE);
            }
            else {
                logMessage("First column added successfully");
                System.out.println("Client 2 first column added successfully");
            }

            // add second column to table

            logMessage("Adding second column to table");
            System.out.println("Client 2 adding second column to table");

            // The second column holds up to 100000 bytes, matching the length of blob.
            updateCount = stmt.executeUpdate("alter table mytab add column (v4 lvarbinary(100000))");
            // Outside XA mode, commits both column additions before the insert that refers to v3 and v4.
            if (!jtaRequired)
                con.commit();
            if (updateCount != 0) {
                logMessage("Illegal update count when adding second column: " + updateCount + " program exiting");
                System.exit(TESTFAILURE);
            }
            else {
                logMessage("Second column added successfully");
                System.out.println("Client 2 second column added successfully");
            }

            // add new row

            logMessage("Adding new row to table");
            System.out.println("Client 2 adding new row to table");

            // Writes 11 into v1, v2 and v3; client 1 later deletes by v1 = 11, so this value must
            // stay in step with that delete.
            pst = con.prepareStatement("insert into mytab (v1, v2, v3, v4) values (?, ?, ?, ?)");
            pst.setInt(1, 11);
            pst.setInt(2, 11);
            pst.setInt(3, 11);
            // The stream starts at the first byte, and the length passed to setBinaryStream equals
            // blob.length, so all 100000 bytes are sent.
            bytes_in = new ByteArrayInputStream( blob );
            bytes_in.reset();
            pst.setBinaryStream(4, bytes_in, 100000);
            // A single-row insert must report exactly one row.
            updateCount = pst.executeUpdate();
            if (updateCount != 1) {
                logMessage("Illegal update count when adding first new row: " + updateCount + " program exiting");
                System.exit(TESTFAILURE);
            }
            else {
                logMessage("First new row added successfully");
                System.out.println("Client 2 first new row added successfully");
            }

            pst.close();
            stmt.close();
            if (!jtaRequired)
                con.commit();

            if (jtaRequired) {

                // The branch is ended with TMSUCCESS before it is prepared.
                xaRes.end(xid, XAResource.TMSUCCESS);
                logMessage("Called XAResource.end()");
                ret = xaRes.prepare(xid);
                logMessage("Called XAResource.prepare()");

                if (ret == XAResource.XA_OK) {
                    // In XA mode this commits the column additions and the row as one branch.
                    xaRes.commit(xid, false);           // commit remote work
                    logMessage("XAResource.prepare() succeeded and transaction committed");
                    xactStarted = false;
                }
                else {
                    xaRes.rollback(xid);
                    logMessage("XAResource.prepare() failed - return code: " + ret);
                    logMessage("Transaction rolled back");
                    xactStarted = false;
                }

                // The statements were already closed above; only the connections remain open here.
                con.close();
                xaCon.close();

            }
            else {
                con.commit();
                con.close();
            }

            // Waits for client 1 to reach this point, after this client has ended its transaction
            // and closed.
            controlPoint[1].rendezvous();
            // Both points are left only on the success path; failures exit the process before
            // this.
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

            // xaRes is null outside XA mode, so this rollback only applies to a started XA branch.
            if (xaRes != null) {
                if (xactStarted == true) {
                    logMessage("Rolling back transaction");
                    try {
                        // Ends with TMFAIL, then prepares and rolls back; an XAException during
                        // these steps is only logged before the exit below.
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
            // SQLState, message and vendor error code go to both standard output and the log.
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

            // Exits with SQLEXCEPTION whether or not the rollback succeeded.
            System.exit(SQLEXCEPTION);
        }
    }
    
}
