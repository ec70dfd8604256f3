package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/** 
 *  This is a simple class to exercise the XA APIs in order to test
 *  that we can commit or rollback a transaction.
 *
 *  The class has been written so that most of the parameters needed
 *  to run the class are specified on the program command line.  The 
 *  following is a list of the available parameters and their function :-
 *
 *      dbtype        Optional   The type of database server e.g. progress
 *
 *      dbname        Optional   The name we will use to register the 
 *                               DataSource and XADataSource in the naming
 *                               context.
 *
 *      host          Optional   The name of the host where the database 
 *                               server resides.
 *
 *      service       Optional   The database port number on the host that
 *                               the server will use for connections.
 *
 *      username      Optional   The name of the user to authenticate to 
 *                               the remote database server.
 *
 *      password      Optional   The password to be supplied to the server 
 *                               for authentication.  Note that it is not
 *                               really appropriate to be specifying this
 *                               parameter on the command line for sensitive
 *                               environments.
 *
 *      spylogfile    Optional   JDBCSpy writes its output to a log file.
 *                               This parameter specifies the filename to 
 *                               use.  If not specified the log file defaults
 *                               to "spy.log".
 *
 *      spyon         Optional   Whether to run using JDBCSpy.  If not
 *                               specified the default is to NOT run with
 *                               JDBCSpy.  Acceptable values are "yes", "no", 
 *                               "true" or "false".  Anything else will be
 *                               treated as "no".  Case is ignored.
 *
 *      debuglevel    Optional   The level of debug required.  Debugging is 
 *                               controlled by LogWriter.  Valid values are in 
 *                               the range 0 (minimum output) to 5 (maximum 
 *                               output) and default to 0.
 *
 *      finalanswer   Optional   Whether to commit or rollback.  This defaults
 *                               to commit.
 *
 *  The approach to debugging adopted by this and related classes tends to be 
 *  to write to the log file/standard out at different levels of details with
 *  most detail being output at the maximum level.  It is left to post
 *  processing to filter out the level of detail required.
 *
 *  This test does the follows :-
 *
 *      1.  Binds datasource and xadatasource objects in the prevailing
 *          naming context using the dbname parameter as the name in the
 *          context.
 *      2.  Establishes an XAConnection and corresponding XAResource from
 *          the XADataSource.
 *      3.  Establishes a Connection and corresponding Statement from the
 *          XAConnection.
 *      4.  Creates an Xid using the dbname parameter.  We create another
 *          Xid which we use for the end method to see whether the driver
 *          throws an exception for an Xid that does not match the
 *          correct one.
 *      5.  Starts the XA transaction.
 *      6.  Carries out an extremely simple unit of work on an SQL table.
 *      7.  Issues XAResource.end() with the incorrect Xid and reports
 *          any exception thrown.
 *      8.  Issues XAResource.end() with the correct Xid.
 *      9.  Issues XAResource.prepare().
 *      10. Depending on the final answer parameter, either issues 
 *          XAResource.commit() or XAResource.rollback().
 *      11. Carries out an extremely simply select from the test table.
 *      12. Closes all JDBC objects.
 *      13. If we were running using JDBCSpy switch it off.
 *      14. Unbinds objects from the naming context.
 *
 *  It is important to remember that the drivers supplied with this 
 *  test are only installed for certain servers.  If you try and run
 *  tests using an "unsupported" server type the driver will throw an
 *  exception.  Consult the driver documentation for details of the 
 *  supported servers.
 *
 *  Note that you need to add to the PROGRESS/MSSQL specific code within
 *  this program if you wish to use it for other vendors who support
 *  the JTA API and XADataSource interface.
 *
 *  Possible return codes from class :-
 *
 *      0     Test was successful
 *      1     <N/A>
 *      2     Naming exception binding a DataSource object.
 *      3     NumberFormatException e.g. invalid numeric arg.
 *      4     IllegalArgumentException e.g. invalid arg.
 *      5     XAException caught
 *      6     SQLException caught
 *      7     Cannot instantiate specified JDBC driver
 *
 *  Note that if an XAException is detected then the cause of the 
 *  error is indicated by the XAException xaCode attribute.  
 **/

class XACommitRollbackWrongXid implements JTAParent {

    public static final String DEFFINALANSWER = "commit";

    /**
     * Same flow as XACommitRollback, but always two-phase, with one extra step that calls end with
     * an Xid never started. The result of that step is reported and not checked, so the run
     * continues either way.
     */
    public static void main (String[] args) {

        XAConnection xaCon = null;
        XAResource xaRes = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        JTAHelper helper = new JTAHelper();
        XidImpl xid = null;
        XidImpl xid2 = null;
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

        boolean spyOn = false;
        boolean xactStarted = false;
        boolean dbCreated = false;

        int debugLevel = 0;
        int ret = 0;

        dbtype = System.getProperty("dbtype",
                                    "progress");

        dbname = System.getProperty("dbname",
                                    "testdb");

        host = System.getProperty("host",
                                  "dbhost.example");

        service = System.getProperty("service",
                                     "1433");

        username = System.getProperty("username",
                                      "sa");

        password = System.getProperty("password",
                                      "PASSWORD_PLACEHOLDER");

        spyLogFile = System.getProperty("spylogfile",
                                        "spy.log");

        spyOnTxt = System.getProperty("spyon",
                                      "false");

        debugLevelText = System.getProperty("debuglevel",
                                            "0");

        // There is no onephase property here. Commit is always preceded by prepare and uses
        // onePhase false.
        finalAnswer = System.getProperty("finalanswer",
                                            DEFFINALANSWER);

        if (!spyOnTxt.equalsIgnoreCase("yes") &&
            !spyOnTxt.equalsIgnoreCase("no") &&
            !spyOnTxt.equalsIgnoreCase("true") &&
            !spyOnTxt.equalsIgnoreCase("false"))
        {
            System.out.println("Invalid spy setting " + spyOnTxt);
            System.out.println("Assuming false");
            spyOnTxt = "false";
        }

        spyOn = spyOnTxt.equalsIgnoreCase("yes") ||
                spyOnTxt.equalsIgnoreCase("true");

        // The debug level must be a number in 0..5. Otherwise an IllegalArgumentException leaves
        // main before the LogWriter exists.
        try {
            debugLevel = Integer.parseInt(debugLevelText);

            if (debugLevel < 0 || debugLevel > 5)
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }

        if (!finalAnswer.equalsIgnoreCase("commit") &&
            !finalAnswer.equalsIgnoreCase("rollback"))
        {
            System.out.println("Invalid commit/rollback choice " +
                               finalAnswer);
            System.out.println("Assuming " + DEFFINALANSWER);
            finalAnswer = DEFFINALANSWER;
        }
            
        lw = new LogWriter(debugLevel);

        lw.logMessage("Starting XACommitRollbackWrongXid test");

        helper.setLogWriter(lw);

        // Only mssql creates its own database first. An existing one (error 1801) is used as-is
        // and is not dropped afterwards.
        if (dbtype.equalsIgnoreCase("mssql")) {
            try {
                lw.logMessage("Connecting to MSSql instance");
            
                con = helper.getConnection(dbtype,
                                           "",
                                           host,
                                           service,
                                           username,
                                           password);

                lw.logMessage(3, "Creating statement");
 
                stmt = con.createStatement();

                lw.logMessage(3, "Creating database");

                // dbname goes straight into the DDL text, so it has to be a valid identifier for
                // the server.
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

        try {
            lw.logMessage("Binding datasource");
            
            // Binding sits outside the main try, so its failures map to exit codes 2, 3 or 4 only.
            helper.bindDataSource(dbtype,
                                  dbname,
                                  host,
                                  service,
                                  username,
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
            // Spy attributes have to be on the DataSource before the XAConnection is obtained, so
            // that it is traced.
            if (spyOn) {
                lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");

                helper.setDataSourceSpyAttributes(dbtype,
                                                  dbname,
                                                  spyLogFile,
                                                  true,
                                                  true);
            }

            lw.logMessage(3, "Obtaining XAConnection");

            xaCon = helper.getXAConnection(dbname);

            lw.logMessage(3, "Obtaining XAResource");

            xaRes = xaCon.getXAResource();

            lw.logMessage(3, "Obtaining Connection");

            con = xaCon.getConnection();

            lw.logMessage(3, "Creating Statement");

            stmt = con.createStatement();

            lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
            System.out.println("Got XAConnection, XAResource, Connection and Statement");

            lw.logMessage(3, "Getting Xids for test");

            // Both Xids share dbname and differ only in the first argument, 1 versus 2. Only xid
            // is ever started, so xid2 names no branch known to the resource.
            xid = helper.getXid(1, dbname);
            xid2 = helper.getXid(2, dbname);

            lw.logMessage(3, "Starting XA transaction");
            System.out.println("Starting XA transaction");

            xaRes.start(xid, 
                        XAResource.TMNOFLAGS);

            // Marks an open branch for the handlers below. It is cleared after commit or rollback.
            xactStarted = true;

            System.out.println("Creating table");
            lw.logMessage(3, "Creating table");

            // The table and the row are created inside the branch. A final rollback should leave
            // the later count failing as a missing table.
            stmt.executeUpdate("create table mytab(f1 integer)");

            System.out.println("Inserting record");
            lw.logMessage(3, "Inserting record");

            stmt.executeUpdate("insert into mytab values (1)");
            
            System.out.println("Calling XAResource.end() with wrong xid");
            lw.logMessage("Calling XAResource.end() with wrong xid");

            // end on an unknown Xid is expected to throw. It is caught here so that the outer
            // handler, which would roll back and exit with 5, is not triggered. If it does not
            // throw, nothing is reported.
            try {
                xaRes.end(xid2,
                          XAResource.TMSUCCESS);
            } catch (XAException xex) {
                System.out.println("XAException received");
                lw.logMessage("XAException received");
            }

            System.out.println("Calling XAResource.end() with correct xid");
            lw.logMessage("Calling XAResource.end() with correct xid");

            // The real branch must still be ended after the failed attempt. The call above must
            // not have disturbed the association of xid with the connection.
            xaRes.end(xid,
                      XAResource.TMSUCCESS);

            System.out.println("Called XAResource.end()");
            lw.logMessage(3, "Called XAResource.end()");

            // Always prepared, so every outcome here is two-phase. XA_RDONLY is not XA_OK and is
            // routed to rollback.
            ret = xaRes.prepare(xid);

            System.out.println("Called XAResource.prepare()");
            lw.logMessage(3, "Called XAResource.prepare()");

            if (ret != XAResource.XA_OK) {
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
                    // false because prepare has already run. Committing one-phase on a prepared
                    // branch would not match its state.
                    xaRes.commit(xid,
                                 false);

                    System.out.println("Transaction complete");
                    lw.logMessage("Transaction committed");

                    xactStarted = false;
                } else {
                    // Rollback of a prepared branch, chosen by finalanswer.
                    xaRes.rollback(xid);

                    System.out.println("Transaction complete");
                    lw.logMessage("Transaction rolled back");
                
                    xactStarted = false;
                }
            }

            // This runs on the connection outside any branch. A count of 1 shows the commit took
            // effect, and an SQLException is taken as the table being absent after rollback.
            try {
                rs = stmt.executeQuery("select count(*) from mytab");

                rs.next();
            
                ret = rs.getInt(1);

                rs.close();

                System.out.println("Table is present in the database and has " + ret + " records");
            } catch (SQLException se) {
                System.out.println("Table is not present in database");
                lw.logMessage("Table is not present in database");
            }

            // The Statement and Connection come from xaCon and are closed before it.
            stmt.close();
            con.close();
            xaCon.close();

            lw.logMessage(3, "Closed statement, connection and XAConnection");

            if (spyOn) helper.spyOff(con);

            // Frees the names in the naming context for later runs.
            helper.unbindSources(dbname);

            // The drop runs only if this run created the database and reached this point. Earlier
            // exits leave it behind.
            if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
                try {
                    lw.logMessage("Connecting to MSSql instance");
            
                    // A new non-XA connection with no database named, since a database in use
                    // cannot be dropped.
                    con = helper.getConnection(dbtype,
                                               "",
                                               host,
                                               service,
                                               username,
                                               password);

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
                    lw.logMessage(5, "SQLState:   " + ex.getSQLState());
                    lw.logMessage(5, "Message:    " + ex.getMessage());
                    lw.logMessage(5, "Error code: " + ex.getErrorCode());

                    System.exit(SQLEXCEPTION);
                } catch (ClassNotFoundException cnfe) {
                }
            }

            lw.logMessage("Test completed");
        } catch (XAException xe) {
            System.out.println("XAException received");

            lw.logMessage("XAException received");

            xe.printStackTrace();

            // Cleans up only a branch not yet completed. Exceptions from end or rollback here are
            // reported and do not change the exit code of 5.
            if (xaRes != null && xactStarted) {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");

                try {
                    // The branch is marked failed before rollback. If end was already called, this
                    // may throw, and that is caught below.
                    xaRes.end(xid, XAResource.TMFAIL);
                
                    xaRes.rollback(xid);
                } catch (XAException xe2) {
                    lw.logMessage("Unable to complete transaction rollback");
                    System.out.println("Unable to complete transaction rollback");
                }
            }
                
            System.exit(XAEXCEPTION);
        } catch (NamingException ne) {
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

            // Same cleanup for SQL failures raised while the branch is open, for example during
            // the create or the insert.
            if (xaRes != null && xactStarted) {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");

                try {
                    xaRes.end(xid, XAResource.TMFAIL);

                    xaRes.rollback(xid);
                } catch (XAException xe2) {
                    System.out.println("Unable to complete transaction rollback");
                    lw.logMessage("Unable to complete transaction rollback");
                }
            }
                
            System.exit(SQLEXCEPTION);
        }
    }
}
