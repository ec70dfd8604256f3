/*
 * Runs a standalone check of one XA transaction branch that inserts a row through an updatable,
 * scroll-insensitive result set and then commits or rolls it back. Settings come from system
 * properties. Each is validated or defaulted, then drives a LogWriter and a JTAHelper; the helper
 * supplies plain connections, binds and unbinds a DataSource under the database name, and builds
 * the Xid. The branch runs start, create table, insert, end, then prepare or a forced rollback,
 * and a later count query reports whether the row count matches the chosen outcome. Failures end
 * the JVM through System.exit with codes inherited from JTAParent.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Has only the static main entry point and two defaults; the exit codes and error codes used
 * unqualified below come from the JTAParent interface.
 */
class XARSInsertRow implements JTAParent {
    /**
     * Used when the finalanswer property is absent; after validation the only outcomes are commit
     * and rollback, matched without regard to case.
     */
    public static final String DEFFINALANSWER = "commit";
    /**
     * Used when the fail property is absent; false ends the branch with TMSUCCESS and prepares it,
     * while yes or true ends it with TMFAIL and skips prepare.
     */
    public static final String DEFFAILTXT = "false";

    public static void main (String[] args) {
        XAConnection xaCon = null;
        XAResource xaRes = null;
        Connection con = null;
        DatabaseMetaData dbmd = null;
        Statement stmt = null;
        ResultSet rs = null;
        JTAHelper helper = new JTAHelper();
        XidImpl xid = null;
        LogWriter lw = null;
        String dbtype = null;
        String dbname = null;
        String host = null;
        String service = null;
        String username = null;
        String password = null;
        String spyLogFile = null;
        String spyOnTxt = null;
        String debugLevelText = null;
        String finalAnswer = null;
        String failText = null;
        boolean spyOn = false;
        // Set once the branch is started and cleared after commit or rollback; the XAException and
        // SQLException handlers end and roll back the branch only while it is true.
        boolean xactStarted = false;
        // True only when this run created the mssql database, so a database that already existed
        // is never dropped at the end.
        boolean dbCreated = false;
        int debugLevel = 0;
        int ret = 0;

        // Stays 0 when the count query finds no table, so a missing table reads as zero rows.
        int rowCount = 0;

        dbtype = System.getProperty("dbtype", "progress");
        dbname = System.getProperty("dbname", "testdb");
        host = System.getProperty("host", "dbqa.example");
        service = System.getProperty("service", "1433");
        username = System.getProperty("username", "sa");
        password = System.getProperty("password", "changeme");
        spyLogFile = System.getProperty("spylogfile", "spy.log");
        spyOnTxt = System.getProperty("spyon", "false");
        debugLevelText = System.getProperty("debuglevel", "0");
        finalAnswer = System.getProperty("finalanswer",
         XARSInsertRow.DEFFINALANSWER);
        failText = System.getProperty("fail", XARSInsertRow.DEFFAILTXT);
        // Any value other than yes, no, true or false (any case) is replaced by false with a
        // warning; only yes or true turn the spy on.
        if ((!spyOnTxt.equalsIgnoreCase("yes")) &&
         (!spyOnTxt.equalsIgnoreCase("no")) &&
         (!spyOnTxt.equalsIgnoreCase("true")) &&
         (!spyOnTxt.equalsIgnoreCase("false"))) {
            System.out.println("Invalid spy setting " + spyOnTxt);
            System.out.println("Assuming false");
            spyOnTxt = "false";
        }
        spyOn = (spyOnTxt.equalsIgnoreCase("yes")) ||
         (spyOnTxt.equalsIgnoreCase("true"));
        // Unlike the other settings, a bad debug level is not defaulted: "7" fails the range check
        // and "x" is rethrown as IllegalArgumentException, either way leaving main before any
        // logging starts.
        try {
            debugLevel = Integer.parseInt(debugLevelText);
            if ((debugLevel < 0) || (debugLevel > 5)) {
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug " +
                 "level must be between 0 and 5");
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level " +
             "must be numeric");
        }
        // An unknown answer such as "abort" falls back to commit with a printed warning.
        if ((!finalAnswer.equalsIgnoreCase("commit")) &&
         (!finalAnswer.equalsIgnoreCase("rollback"))) {
            System.out.println("Invalid commit/rollback choice " +
             finalAnswer);
            System.out.println("Assuming commit");
            finalAnswer = "commit";
        }
        if ((!failText.equalsIgnoreCase("yes")) &&
         (!failText.equalsIgnoreCase("no")) &&
         (!failText.equalsIgnoreCase("true")) &&
         (!failText.equalsIgnoreCase("false"))) {
            System.out.println("Invalid fail setting " + failText);
            System.out.println("Assuming false");
            failText = "false";
        }
        // Built only after the level is validated, and the helper is given the same writer so both
        // log at one level.
        lw = new LogWriter(debugLevel);
        lw.logMessage("Starting XARSInsertRow test");
        helper.setLogWriter(lw);
        // Only mssql creates the database first, over a plain connection with an empty database
        // name; other types expect dbname to exist.
        if (dbtype.equalsIgnoreCase("mssql")) {
            try {
                lw.logMessage("Connecting to MSSql instance");
                con = helper.getConnection(dbtype, "", host, service,
                 username, password);
                lw.logMessage(3, "Creating statement");
                stmt = con.createStatement();
                lw.logMessage(3, "Creating database");
                stmt.executeUpdate("create database " + dbname);
                lw.logMessage("Database created");
                stmt.close();
                con.close();
                lw.logMessage("Closed statement and connection");
                dbCreated = true;
            } catch (SQLException ex) {
                // 1801: the database already exists
                if (ex.getErrorCode() != MSSQLDBEXISTS) {
                    System.out.println("SQL Exception received");
                    System.out.println("SQLState:   " + ex.getSQLState());
                    System.out.println("Message:    " + ex.getMessage());
                    System.out.println("Error code: " + ex.getErrorCode());
                    lw.logMessage("SQL Exception received");
                    lw.logMessage("SQLState:   " + ex.getSQLState());
                    lw.logMessage("Message:    " + ex.getMessage());
                    lw.logMessage("Error code: " + ex.getErrorCode());
                    System.exit(SQLEXCEPTION);
                }
            } catch (ClassNotFoundException cnfe) {
                lw.logMessage("Unable to instantiate JDBC driver class");
                System.out.println("Unable to instantiate JDBC driver class");
                System.exit(DRIVERNOTFOUND);
            }
        }
        // The DataSource is bound under dbname, the key that getXAConnection,
        // setDataSourceSpyAttributes and unbindSources use later.
        try {
            lw.logMessage("Binding datasource");
            helper.bindDataSource(dbtype, dbname, host, service, username,
             password);
            System.out.println("Bound DataSource");
                lw.logMessage("Bound datasource");
        } catch (NamingException ne) {
            lw.logMessage("Naming exception binding DataSource");
            System.out.println("Naming exception binding DataSource");
            System.exit(NAMINGEXCEPTION);
        } catch (NumberFormatException nfe) {
            lw.logMessage("Invalid numeric value supplied to DataSource");
            System.out.println("Invalid numeric value supplied to DataSource");
            System.exit(INVALIDVALUE);
        } catch (IllegalArgumentException iae) {
            lw.logMessage("Illegal argument supplied to DataSource");
            System.out.println("Illegal argument supplied to DataSource");
            System.exit(ILLEGALARGUMENT);
        }
        try {
            // Spy attributes are set on the bound DataSource before the XAConnection is taken from
            // it.
            if (spyOn) {
                lw.logMessage(3, "Setting JDBCSpy " +
                 "attributes on DataSource");
                helper.setDataSourceSpyAttributes(dbtype, dbname,
                 spyLogFile, true, true);
            }
            lw.logMessage(3, "Obtaining XAConnection");
	    xaCon = helper.getXAConnection(dbname);
            lw.logMessage(3, "Obtaining XAResource");
	    xaRes = xaCon.getXAResource();
            lw.logMessage(3, "Obtaining Connection");
	    con = xaCon.getConnection();
            lw.logMessage(3, "Creating Statement");
            // An updatable result set is required for moveToInsertRow and insertRow below; a
            // read-only one would make those calls fail.
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
             ResultSet.CONCUR_UPDATABLE);
            lw.logMessage("Got XAConnection, XAResource, Connection " +
             "and Statement");
            System.out.println("Got XAConnection, XAResource, " +
             "Connection and Statement");
            xid = helper.getXid(1, dbname);
            lw.logMessage(3, "Got Xid for test");
            // TMNOFLAGS starts a new branch for this Xid; work done on con from here until end
            // belongs to the branch.
            xaRes.start(xid, XAResource.TMNOFLAGS);
            xactStarted = true;
            lw.logMessage(3, "Started XA transaction");
            System.out.println("Start XA transaction");

            // The table is created inside the branch, so the insert and the table itself follow
            // the same final outcome.
            stmt.executeUpdate("create table mytab(f1 integer)");

            rs = stmt.executeQuery("select * from mytab");
            lw.logMessage("Created result set");
            System.out.println("Created result set");
            // Fills the insert buffer with 2 in the only column, then insertRow writes it through
            // the statement's connection.
            rs.moveToInsertRow();
            rs.updateInt(1, 2);
            lw.logMessage("Moved to insert row and changed value");
            System.out.println("Moved to insert row and changed value");
            rs.insertRow();
            rs.close();
            lw.logMessage("Inserted row in database");
            // Marking the branch TMFAIL skips prepare; ret and finalAnswer are then set so the
            // flow below treats it as an ordinary rollback.
            if ((failText.equalsIgnoreCase("yes")) ||
             (failText.equalsIgnoreCase("true"))) {
                xaRes.end(xid, XAResource.TMFAIL);
                System.out.println("Called XAResource.end(xid, " +
                 "XAResource.TMFAIL)");
                lw.logMessage("Called XAResource.end(xid, " +
                 "XAResource.TMFAIL)");
                ret = XAResource.XA_OK;
                finalAnswer = "rollback";
            } else {
                xaRes.end(xid, XAResource.TMSUCCESS);
                System.out.println("Called XAResource.end()");
                lw.logMessage(3,
                 "Called XAResource.end()");
                // Any result other than XA_OK sends the flow to the rollback branch below instead
                // of the commit choice.
                ret = xaRes.prepare(xid);
                System.out.println("Called XAResource.prepare()");
                lw.logMessage(3,
                 "Called XAResource.prepare()");
            }

            // With fail set, ret is forced to XA_OK and the final answer becomes rollback, so a
            // branch ended with TMFAIL is rolled back below.
            if (ret != XAResource.XA_OK) {
                lw.logMessage("XAResource.prepare() failed with ret " +
                 "code " + ret);
                lw.logMessage("Transaction being rolled back");
                System.out.println("XAResource.prepare() failed with ret " +
                 "code " + ret);
                System.out.println("Transaction being rolled back");
                xaRes.rollback(xid);
                System.out.println("Transaction rolled back");
                lw.logMessage(3,
                 "Transaction rolled back");
            } else {
                lw.logMessage("XAResource.prepare() succeeded");
                if (finalAnswer.equalsIgnoreCase("commit")) {
                    // The second argument is false because prepare already ran, so this is the
                    // second phase of a two-phase commit.
                    xaRes.commit(xid, false);
                    System.out.println("Transaction committed");
                    lw.logMessage("Transaction committed");
                    // Clearing the flag keeps the exception handlers from ending or rolling back a
                    // branch that is already finished.
                    xactStarted = false;
                } else {
                    xaRes.rollback(xid);
                    System.out.println("Transaction rolled back");
                    lw.logMessage("Transaction rolled back");
                    xactStarted = false;
                }
            }
            System.out.println("Checking new row in database");
            lw.logMessage("Checking new row in database");
            try {

                try {
                    // Runs after the branch has ended, on the same statement, so it sees only what
                    // the commit or rollback left behind.
                    rs = stmt.executeQuery("select count(*) from mytab");
                    rs.next();
                    rowCount =  rs.getInt(1);
                    rs.close();
                } catch (java.sql.SQLException ise) {
                    // Only the missing-table code is absorbed; other errors are rethrown to the
                    // outer catch that reports them.
                    if (ise.getErrorCode() == PROTABNOTFOUND) {
                        System.out.println("Table does not exist");
                        lw.logMessage("Table does not exist");
                    } else {
                        throw ise;
                    }
                }
                // Commit expects exactly 1 row and rollback exactly 0; for example, commit with a
                // count of 0 prints the failure message and the count, and one of the branches
                // below always matches.
                if ((rowCount == 1) &&
                 (finalAnswer.equalsIgnoreCase("commit"))) {
                    System.out.println("Record inserted successfully");
                    lw.logMessage("Record inserted successfully");
                }
                if ((rowCount == 0) &&
                 (finalAnswer.equalsIgnoreCase("rollback"))) {
                    System.out.println("Record inserted and rolled back " +
                     "successfully");
                    lw.logMessage("Record inserted and rolled back " +
                     "successfully");
                }
                if (((rowCount != 1) &&
                 (finalAnswer.equalsIgnoreCase("commit"))) ||
                 ((rowCount != 0) &&
                 (finalAnswer.equalsIgnoreCase("rollback")))) {
                    System.out.println("Record insertion failed");
                    lw.logMessage("Record insertion failed");
                    System.out.println("Record count: " + rowCount);
                    lw.logMessage("Record count: " + rowCount);
                }
            } catch (SQLException se) {
                // Errors in the check are reported but do not exit, so cleanup and unbinding still
                // run.
                System.out.println("SQLException occurred in table " +
                 "query");
                System.out.println("SQLState:   " + se.getSQLState());
                System.out.println("Message:    " + se.getMessage());
                System.out.println("Error code: " + se.getErrorCode());
                lw.logMessage("SQLException occurred in table query");
                lw.logMessage("SQLState:   " + se.getSQLState());
                lw.logMessage("Message:    " + se.getMessage());
                lw.logMessage("Error code: " + se.getErrorCode());
            }
            // Closed innermost first: statement, then connection, then the XAConnection they came
            // from.
            stmt.close();
            con.close();
            xaCon.close();
            lw.logMessage(3, "Closed statement, " +
             "connection and XAConnection");
            if (spyOn) {
                helper.spyOff(con);
            }
            // Removes the binding made earlier under dbname, so a later run can bind it again.
            helper.unbindSources(dbname);
            // Requires both mssql and dbCreated, so only a database this run made is dropped.
            if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
                try {
                    lw.logMessage("Connecting to MSSql instance");
                    con = helper.getConnection(dbtype, "", host, service,
                     username, password);
                    lw.logMessage(3, "Creating statement");
                    stmt = con.createStatement();
                    lw.logMessage(3, "Dropping database");
                    stmt.executeUpdate("drop database " + dbname);
                    stmt.close();
                    con.close();
                    lw.logMessage("Closed statement and connection");
                } catch (SQLException ex) {
                    System.out.println("SQL Exception received");
                    System.out.println("SQLState:   " + ex.getSQLState());
                    System.out.println("Message:    " + ex.getMessage());
                    System.out.println("Error code: " + ex.getErrorCode());
                    lw.logMessage("SQL Exception received");
                    lw.logMessage(5, "SQLState:   " +
                     ex.getSQLState());
                    lw.logMessage(5, "Message:    " +
                     ex.getMessage());
                    lw.logMessage(5, "Error code: " +
                     ex.getErrorCode());
                    // A failed drop exits with the SQL exit code even though the test itself has
                    // finished.
                    System.exit(SQLEXCEPTION);
                } catch (ClassNotFoundException cnfe) {
                }
            }
            lw.logMessage("Test completed");
        } catch (XAException xe) {
            System.out.println("XAException received");
            lw.logMessage("XAException received");
            xe.printStackTrace();
            // Rolls back only a branch that was started and not yet completed: it is ended with
            // TMFAIL, then rolled back, and a failure there is just logged before exiting.
            if ((xaRes != null) && xactStarted) {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");
                try {
                    xaRes.end(xid, XAResource.TMFAIL);
                    xaRes.rollback(xid);
                } catch (XAException xe2) {
                    lw.logMessage("Unable to complete transaction " +
                     "rollback");
                    System.out.println("Unable to complete transaction " +
                     "rollback");
                }
            }
            System.exit(XAEXCEPTION);
        } catch (NamingException ne) {
            // Raised when getXAConnection cannot find the DataSource bound under dbname.
            lw.logMessage("Naming exception looking up DataSource");
            System.out.println("Naming exception looking up DataSource");
            System.exit(NAMINGEXCEPTION);
        } catch (SQLException ex) {
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " +
             ex.getSQLState());
            lw.logMessage("Message:    " +
             ex.getMessage());
            lw.logMessage("Error code: " +
             ex.getErrorCode());
            // Same recovery as for XAException: end with TMFAIL and roll back only a started
            // branch, then exit with the SQL code whether or not the rollback worked.
            if ((xaRes != null) && xactStarted) {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");
                try {
                    xaRes.end(xid, XAResource.TMFAIL);
                    xaRes.rollback(xid);
                } catch (XAException xe2) {
                    System.out.println("Unable to complete transaction " +
                     "rollback");
                    lw.logMessage("Unable to complete transaction " +
                     "rollback");
                }
            }
            System.exit(SQLEXCEPTION);
        }

    }
}
