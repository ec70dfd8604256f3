/*
 * Runs one command-line test of scrollable result set cursor moves inside a single XA transaction
 * branch, driven entirely by system properties. main first reads and normalizes the properties,
 * and for MSSql it creates the database through a plain connection. It then binds a DataSource
 * through JTAHelper and obtains an XAConnection whose XAResource and Connection both serve the
 * branch started with the generated Xid. Table setup and cursor moves happen between start and
 * end; the branch is then either prepared and committed or rolled back, or ended with TMFAIL and
 * rolled back. Cleanup closes the JDBC objects, unbinds the DataSource and drops the database only
 * when this run created it, while each failure path exits with an exit code constant from
 * JTAParent.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Tests cursor operations on a scrollable ResultSet within an XA transaction.
 *
 * Input properties are:<UL>
 *<LI>dbtype         Type of database to use</LI>
 *<LI>dbname         Name of database to use</LI>
 *<LI>host           Database host/machine</LI>
 *<LI>service        Database service/port</LI>
 *<LI>username       User to connect as</LI>
 *<LI>password       Password for connection</LI>
 *<LI>spylogfile     Name of file where spy logging engine should write to</LI>
 *<LI>spyon          Specify whether jdbcSpy should be active - true enables spy</LI>
 *<LI>debuglevel     Specify verbosity of output logging (0 - none, 5 - very verbose)</LI>
 *<LI>finalanswer    What to do with transaction at the end ("commit" or "rollback")</LI>
 *<LI>fail           Indicates whether to send the XA end with the TMFAIL flag</LI>
 *<LI>resultsetoper  Which rs operation to attempt (next, previous, absolute, relative or all)</LI>
 *<LI>testtype       Whether to attempt valid or invalid resultset operation</LI>
 *</UL><P>
 *
 * Programming steps are as follows
 * <PRE>
 *     o   Open connection to MSSql and create database (if using MSSql)
 *     o   Bind DataSource into JNDI
 *     o   Obtain XAConnection, XAResource, Connection and scrollable Statement
 *     o   Start XA transaction
 *     o   Create table and insert ten rows
 *     o   Perform resultset operation(s)
 *     o   Close resultset
 *     o   Call end(xid, TMSUCCESS) and prepare(), or end(xid, TMFAIL)
 *     o   Commit or rollback xa transaction
 *     o   Close statement, connection and XAConnection
 *     o   Unbind DataSource from JNDI
 *     o   If MSSql, open another connection and drop database
 * </PRE>
 */

class XAResultSet implements JTAParent {
    /**
     * Fallback values used when the matching property is absent or fails the checks below; for
     * example fail=maybe is reported and replaced by "false".
     */
    public static final String DEFFINALANSWER = "commit";
    public static final String DEFFAILTXT = "false";
    public static final String DEFRESULTSETOPER = "next";
    public static final String DEFTESTTYPE = "positive";
    /**
     * Substring searched for in a driver's SQLException message to recognise the expected failure
     * of reading a column while the cursor is before the first or after the last row; a message
     * without it is rethrown as a real error.
     */
    public static final String INVOPCURPOS = "Invalid operation for the current cursor position";
    
    public static void main(String[] args) {
        // Declared null up front so the catch blocks can test which JDBC and XA objects were
        // actually obtained before trying to clean them up.
        XAConnection         xaCon      = null;
        XAResource           xaRes      = null;
        Connection           con        = null;
        DatabaseMetaData     dbmd       = null;
        Statement            stmt       = null;
        PreparedStatement    pst        = null;
        ResultSet            rs         = null;
        JTAHelper            helper     = new JTAHelper();
        XidImpl              xid        = null;
        LogWriter            lw         = null;
        String               dbtype     = null;
        String               dbname     = null;
        String               host       = null;
        String               service    = null;
        String               username   = null;
        String               password   = null;
        String               spyLogFile = null;
        String               spyOnTxt   = null;
        String               debuglevelText = null;
        String               finalAnswer = null;
        String               failText = null;
        String               resultsetoper = null;
        String               testtype = null;
        
        boolean              spyOn      = false;
        // Set true once start() succeeds and back to false after commit or rollback, so the catch
        // blocks only attempt end, prepare and rollback for a branch that is still open.
        boolean              xactStarted = false;
        // True only when this run's create database succeeded; an existing database leaves it
        // false, so cleanup never drops a database the test did not create.
        boolean              dbCreated   = false;
        int                  debuglevel = 0;
        int                  ret        = 0;
        int                  fieldValue = 0;
        
// Get command-line properties
        dbtype     = System.getProperty("dbtype",   "progress");
        dbname     = System.getProperty("dbname",   "testdb");
        host       = System.getProperty("host",     "dbhost.example");
        service    = System.getProperty("service",  "1433");
        username   = System.getProperty("username", "sa");
        password   = System.getProperty("password", "changeme");
        spyLogFile = System.getProperty("spylogfile", "spy.log");
        spyOnTxt   = System.getProperty("spyon", "false");
        debuglevelText = System.getProperty("debuglevel", "0");
        finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
        failText = System.getProperty("fail", DEFFAILTXT);
        resultsetoper = System.getProperty("resultsetoper", DEFRESULTSETOPER);
        testtype = System.getProperty("testtype", DEFTESTTYPE);
        
        // Accepts yes, no, true or false in any case; any other text is reported and treated as
        // false, so spyOn ends up true only for yes or true.
        if (!(spyOnTxt.equalsIgnoreCase("yes") ||
              spyOnTxt.equalsIgnoreCase("no")  ||
              spyOnTxt.equalsIgnoreCase("true") ||
              spyOnTxt.equalsIgnoreCase("false")) ) {
            System.out.println("Invalid spy setting " + spyOnTxt);
            System.out.println("Assuming false");
            spyOnTxt = "false";
        }
        spyOn = (spyOnTxt.equalsIgnoreCase("yes") ||
                 spyOnTxt.equalsIgnoreCase("true") );

        
        try {
            // A non-numeric value such as "abc" is turned into an IllegalArgumentException, and a
            // number outside 0..5 such as 7 throws one directly; neither is caught, so main ends
            // before the LogWriter is created.
            debuglevel = Integer.parseInt(debuglevelText);
            if (debuglevel < 0 || debuglevel > 5)
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
        } catch (NumberFormatException nfe ){
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }
        
        // Unrecognised choices fall back to commit; the value is later overridden to rollback when
        // the branch is ended with TMFAIL.
        if (!((finalAnswer.equalsIgnoreCase("commit")) ||
              (finalAnswer.equalsIgnoreCase("rollback")) )) {
            System.out.println("Invalid commit/rollback choice " + finalAnswer);
            System.out.println("Assuming " + DEFFINALANSWER);
            finalAnswer = DEFFINALANSWER;
        }

        if (!(failText.equalsIgnoreCase("yes") ||
              failText.equalsIgnoreCase("no")  ||
              failText.equalsIgnoreCase("true") ||
              failText.equalsIgnoreCase("false")) ) {
            System.out.println("Invalid fail setting " + failText);
            System.out.println("Assuming " + DEFFAILTXT);
            failText = DEFFAILTXT;
        }

        // "all" runs next, absolute, previous and relative in that order on the same cursor, so
        // each later move starts wherever the earlier one left it.
        if (!(resultsetoper.equalsIgnoreCase("next")  ||
              resultsetoper.equalsIgnoreCase("previous") ||
              resultsetoper.equalsIgnoreCase("absolute") ||
              resultsetoper.equalsIgnoreCase("relative") ||
              resultsetoper.equalsIgnoreCase("all")      )) {
            System.out.println("Invalid resultset operation setting " + resultsetoper);
            System.out.println("Assuming " + DEFRESULTSETOPER);
            resultsetoper = DEFRESULTSETOPER;
        }

        // positive picks moves that land on a row; negative picks moves that leave the cursor off
        // the rows, so getString is expected to fail with the INVOPCURPOS message.
        if (!(testtype.equalsIgnoreCase("positive") ||
              testtype.equalsIgnoreCase("negative") )) {
            System.out.println("Invalid test type");
            System.out.println("Assuming " + DEFTESTTYPE);
            testtype = DEFTESTTYPE;
        }


        // The same LogWriter is handed to the helper, so its messages go through the same debug
        // level as this class's own.
        lw = new LogWriter(debuglevel);
        lw.logMessage("Starting XAResultSet test");
        helper.setLogWriter(lw);

        // For MSSql the database must exist before the DataSource can name it, so a plain
        // connection with an empty database name is opened to create it and closed straight away.
        if (dbtype.equalsIgnoreCase("mssql")) {
            try {
                lw.logMessage("Connecting to MSSql instance");
                con = helper.getConnection(dbtype, "", host, service, username, password);
                lw.logMessage(3, "Creating statement");
                stmt = con.createStatement();
                lw.logMessage(3, "Creating database");
                // dbname is concatenated into the statement text, so it must be a valid MSSql
                // database identifier.
                stmt.executeUpdate("create database " + dbname);
                lw.logMessage("Database created");
                stmt.close();
                con.close();
                lw.logMessage("Closed statement and connection");
                dbCreated = true;
            } catch (SQLException ex) {
                // An error code equal to MSSQLDBEXISTS means the database is already there; the
                // test goes on using it but dbCreated stays false. Any other SQL error ends the
                // run with SQLEXCEPTION.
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
                // If we get here, assume that the failure is database already exists.
            } catch (ClassNotFoundException cnfe) {
                lw.logMessage("Unable to instantiate JDBC driver class");
                System.out.println("Unable to instantiate JDBC driver class");
                System.exit(DRIVERNOTFOUND);
            }
        }

       
        try {
            lw.logMessage("Binding datasource");
            // Binding must succeed before getXAConnection can look the DataSource up by dbname;
            // each binding failure exits with its own code, and nothing has been opened yet that
            // would need closing.
            helper.bindDataSource(dbtype, dbname, host, service, username, password);
            System.out.println("Bound DataSource");
            lw.logMessage("Bound datasource");
        } catch (javax.naming.NamingException ne) {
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
                lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
                helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
            }
            lw.logMessage(3, "Obtaining XAConnection");
            xaCon = helper.getXAConnection(dbname);
            lw.logMessage(3, "Obtaining XAResource");
            // The XAResource and the Connection come from the same XAConnection, which ties the
            // statement work on con to the branch controlled through xaRes.
            xaRes = xaCon.getXAResource();
            lw.logMessage(3, "Obtaining Connection");
            con   = xaCon.getConnection();
            lw.logMessage(3, "Creating Statement");
            // Scroll-insensitive type is required because absolute, previous and relative are not
            // allowed on a forward-only result set; read-only concurrency is enough since the
            // cursor is only read.
            stmt  = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                        ResultSet.CONCUR_READ_ONLY);

            lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
            System.out.println("Got XAConnection, XAResource, Connection and Statement");
// Perform XA transaction
            xid = helper.getXid(1, dbname);
            lw.logMessage(3, "Got Xid for test");
            // TMNOFLAGS starts a new branch; from here until end, the table creation and inserts
            // on con belong to it.
            xaRes.start(xid, XAResource.TMNOFLAGS);
            xactStarted = true;
            lw.logMessage(3, "Started XA transaction");
            System.out.println("Start XA transaction");
            stmt.executeUpdate("create table mytab(f1 integer)");
            pst = con.prepareStatement("insert into mytab values (?)");
            // Inserts the values 1 through 10, one row each, so the ordered query below returns
            // ten rows in which row n holds value n.
            for (int i=1; i<11; i++) {
                pst.setInt(1, i);
                pst.executeUpdate();
            }
            pst.close();
            System.out.println("Created table and inserted record");
            lw.logMessage(3, "Created table and inserted record");
            // Ordering by f1 is what makes row n hold value n, which the cursor traces below rely
            // on.
            rs = stmt.executeQuery("select * from mytab order by f1");
            lw.logMessage("Created result set");
            System.out.println("Created result set");
            // Positive: from before the first row, next lands on row 1 and prints 1. Negative:
            // absolute(-1) moves to the last row (10), and next then moves past it, so getString
            // has no current row.
            if (resultsetoper.equalsIgnoreCase("next") ||
                resultsetoper.equalsIgnoreCase("all")) {
                    if (testtype.equalsIgnoreCase("negative")) {
                        rs.absolute(-1);
                        lw.logMessage(3, "Call rs.next()");
                        System.out.println("Call rs.next()");
                        rs.next();
                    } else {
                        lw.logMessage(3, "Call rs.next()");
                        System.out.println("Call rs.next()");
                        rs.next();
                    }
                    try {
                        System.out.println(rs.getString(1));
                    } catch (SQLException sx) {
                        // Only the expected cursor-position failure is swallowed; any other
                        // SQLException reaches the outer handler, which rolls the branch back.
                        if (sx.getMessage().indexOf(INVOPCURPOS) != -1) {
                            lw.logMessage("Data retrieval failed");
                            System.out.println("Data retrieval failed");
                        } else 
                            throw sx;
                    }
            }
            // Negative positions count back from the end. Positive: absolute(-3) on ten rows lands
            // on row 8 and prints 8. Negative: -13 reaches beyond the first row, leaving the
            // cursor before it, so reading fails.
            if (resultsetoper.equalsIgnoreCase("absolute") ||
                resultsetoper.equalsIgnoreCase("all")) {
                if (testtype.equalsIgnoreCase("negative")) {
                    lw.logMessage(3, "Call rs.absolute(-13)");
                    System.out.println("Call rs.absolute(-13)");
                    rs.absolute(-13);
                } else {
                    lw.logMessage(3, "Call rs.absolute(-3)");
                    System.out.println("Call rs.absolute(-3)");
                    rs.absolute(-3);
                }
                try {
                    System.out.println(rs.getString(1));
                } catch (SQLException sx) {
                    if (sx.getMessage().indexOf(INVOPCURPOS) != -1) {
                        lw.logMessage("Data retrieval failed");
                        System.out.println("Data retrieval failed");
                    } else 
                        throw sx;
                }
            }
            // With all and positive, the cursor is on row 8 from absolute(-3), and previous moves
            // it to row 7. Negative: next from before the first row reaches row 1, and previous
            // moves back before it, so reading fails.
            if (resultsetoper.equalsIgnoreCase("previous") ||
                resultsetoper.equalsIgnoreCase("all")) {
                if (testtype.equalsIgnoreCase("negative")) {
                    rs.next();
                    lw.logMessage(3, "Call rs.previous()");
                    System.out.println("Call rs.previous()");
                    rs.previous();
                } else {
                    lw.logMessage(3, "Call rs.previous()");
                    System.out.println("Call rs.previous()");
                    rs.previous();
                }
                try {
                    System.out.println(rs.getString(1));
                } catch (SQLException sx) {
                    if (sx.getMessage().indexOf(INVOPCURPOS) != -1) {
                        lw.logMessage("Data retrieval failed");
                        System.out.println("Data retrieval failed");
                    } else 
                        throw sx;
                }
            }
            // With all and positive, relative(2) from row 7 lands on row 9 and prints 9. Negative:
            // next puts the cursor on a row, such as row 1 when it started before the first, and
            // relative(13) moves past the last of the ten rows, so reading fails.
            if (resultsetoper.equalsIgnoreCase("relative") ||
                resultsetoper.equalsIgnoreCase("all")) {
                if (testtype.equalsIgnoreCase("negative")) {
                    rs.next();
                    lw.logMessage(3, "Call rs.relative(13)");
                    System.out.println("Call rs.relative(13)");
                    rs.relative(13);
                } else {
                    lw.logMessage(3, "Call rs.relative(2)");
                    System.out.println("Call rs.relative(2)");
                    rs.relative(2);
                }
                try {
                    System.out.println(rs.getString(1));
                } catch (SQLException sx) {
                    if (sx.getMessage().indexOf(INVOPCURPOS) != -1) {
                        lw.logMessage("Data retrieval failed");
                        System.out.println("Data retrieval failed");
                    } else 
                        throw sx;
                }
            }

            // The result set is closed before end, so no cursor from this statement is still open
            // when the branch is completed.
            rs.close();
// Complete xa transaction
            if (failText.equalsIgnoreCase("yes") ||
                failText.equalsIgnoreCase("true")) {
                    // TMFAIL marks the branch rollback-only and prepare is skipped; ret is forced
                    // to 0 and the final answer becomes rollback, so control reaches the rollback
                    // below.
                    xaRes.end(xid, XAResource.TMFAIL);
                    System.out.println("Called XAResource.end(xid, XAResource.TMFAIL)");
                    lw.logMessage("Called XAResource.end(xid, XAResource.TMFAIL)");
                    ret = 0;
                    finalAnswer = "rollback";
                } else {
                    // TMSUCCESS ends the connection's work on the branch so that prepare can run;
                    // prepare returns XA_OK (0) or another vote such as XA_RDONLY (3).
                    xaRes.end(xid, XAResource.TMSUCCESS);
                    System.out.println("Called XAResource.end()");
                    lw.logMessage(3, "Called XAResource.end()");
                    ret = xaRes.prepare(xid);
                    System.out.println("Called XAResource.prepare()");
                    lw.logMessage(3, "Called XAResource.prepare()");
                }
            // Any prepare result other than 0, including a read-only vote, takes this rollback
            // path regardless of finalAnswer.
            if (ret != 0) {
                lw.logMessage("XAResource.prepare() failed with ret code " + ret);
                lw.logMessage("Transaction being rolled back");
                System.out.println("XAResource.prepare() failed with ret code " + ret);
                System.out.println("Transaction being rolled back");
                xaRes.rollback(xid);
                System.out.println("Transaction rolled back");
                lw.logMessage(3, "Transaction rolled back");
            } else {
                lw.logMessage("XAResource.prepare() succeeded");
                if (finalAnswer.equalsIgnoreCase("commit")) {
                    // false asks for a two-phase commit, matching the prepare already done for
                    // this branch.
                    xaRes.commit(xid, false);
                    System.out.println("Transaction committed");
                    lw.logMessage("Transaction committed");
                    xactStarted = false;
                } else {
                    xaRes.rollback(xid);
                    System.out.println("Transaction rolled back");
                    lw.logMessage("Transaction rolled back");
                    xactStarted = false;
                }
            }
            // These closes run only on the success path; on an exception, the handlers below
            // decide what to close.
            stmt.close();
            con.close();
            xaCon.close();
            lw.logMessage(3, "Closed statement, connection and XAConnection");
            if (spyOn)
                helper.spyOff(con);
            
            // Undoes the binding made before the XAConnection was obtained.
            helper.unbindSources(dbname);
            
            // Drops the database only if this run created it, again through a server-level
            // connection with an empty database name as at creation.
            if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
                try {
                    lw.logMessage("Connecting to MSSql instance");
                    con = helper.getConnection(dbtype, "", host, service, username, password);
                    lw.logMessage(3, "Creating statement");
                    stmt = con.createStatement();
                    lw.logMessage(3, "drop database");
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
                    lw.logMessage(5, "SQLState:   " + ex.getSQLState());
                    lw.logMessage(5, "Message:    " + ex.getMessage());
                    lw.logMessage(5, "Error code: " + ex.getErrorCode());
                    System.exit(SQLEXCEPTION);
                } catch (ClassNotFoundException cnfe) {
                }
            }
            lw.logMessage("Test completed");
        } catch (XAException xe) {
            // An XAException from start, end, prepare, commit or rollback lands here. If the
            // branch is still open it is ended with TMFAIL, prepared and rolled back, and a
            // failure in that sequence is only reported. This path leaves the DataSource bound and
            // the database in place before exiting with XAEXCEPTION.
            System.out.println("XAException received");
            lw.logMessage("XAException received");
            xe.printStackTrace();
            if (xaRes != null && xactStarted) {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");
                try {
                    xaRes.end(xid, XAResource.TMFAIL);
                    ret = xaRes.prepare(xid);
                    xaRes.rollback(xid);
                } catch (XAException xe2) {
                    lw.logMessage("Unable to complete transaction rollback");
                    System.out.println("Unable to complete transaction rollback");
                }
            }
            System.exit(XAEXCEPTION);
       } catch (javax.naming.NamingException ne) {
            // Raised by the helper's JNDI work inside the try, such as looking the DataSource up;
            // the run exits with NAMINGEXCEPTION without rollback or cleanup.
            lw.logMessage("Naming exception looking up DataSource");
            System.out.println("Naming exception looking up DataSource");
            System.exit(NAMINGEXCEPTION);
       } catch (SQLException ex) {
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " + ex.getSQLState());
            lw.logMessage("Message:    " + ex.getMessage());
            lw.logMessage("Error code: " + ex.getErrorCode());
            // Same rollback sequence as for an XAException; it applies when the SQL error happened
            // while the branch was open, such as a failed insert or an unexpected cursor error.
            if (xaRes != null && xactStarted) {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");
                try {
                    xaRes.end(xid, XAResource.TMFAIL);
                    ret = xaRes.prepare(xid);
                    xaRes.rollback(xid);
                } catch (XAException xe2) {
                    System.out.println("Unable to complete transaction rollback");
                    lw.logMessage("Unable to complete transaction rollback");
                }
            }
            // Unlike the XAException path, this one also unbinds the DataSource and, if this run
            // created the MSSql database, closes whichever JDBC objects were obtained before
            // dropping it.
            try {
                System.out.println("SQLException, unbind resources");
                helper.unbindSources(dbname);
                if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
                    try {
                    System.out.println("Start closing everything");
                    if (stmt != null)
                        stmt.close();
                    if (con != null)
                        con.close();
                    if (xaCon != null)
                        xaCon.close();

                    lw.logMessage("Connecting to MSSql instance");
                    con = helper.getConnection(dbtype, "", host, service, username, password);
                    lw.logMessage(3, "Creating statement");
                    stmt = con.createStatement();
                    lw.logMessage(3, "drop database");
                    stmt.executeUpdate("drop database " + dbname);
                    stmt.close();
                    con.close();
                    lw.logMessage("Closed statement and connection");
                    } catch (SQLException qex) {
                        System.out.println("SQL Exception received");
                        System.out.println("SQLState:   " + qex.getSQLState());
                        System.out.println("Message:    " + qex.getMessage());
                        System.out.println("Error code: " + qex.getErrorCode());
                        lw.logMessage("SQL Exception received");
                        lw.logMessage(5, "SQLState:   " + qex.getSQLState());
                        lw.logMessage(5, "Message:    " + qex.getMessage());
                        lw.logMessage(5, "Error code: " + qex.getErrorCode());
                        System.exit(SQLEXCEPTION);
                    } catch (ClassNotFoundException qcnfe) {
                    }
                }
            } catch (javax.naming.NamingException qne) {
                lw.logMessage("Naming exception looking up DataSource");
                System.out.println("Naming exception looking up DataSource");
            }
            // The exit code stays SQLEXCEPTION even when the rollback and cleanup above succeeded.
            System.exit(SQLEXCEPTION);
        }
    }
}
