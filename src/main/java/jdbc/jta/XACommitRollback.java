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
 *  a second phase of work commit or rollback.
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
 *      onephase      Optional   Whether to commit as one phase (when possible).
 *                               This defaults to true but can be set to false.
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
 *      4.  Creates an Xid using the dbname parameter.
 *      5.  Starts the XA transaction.
 *      6.  Carries out an extremely simple unit of work on an SQL table.
 *      7.  Issues XAResource.end() and, depending on the onephase
 *          parameter, optionally XAResource.prepare().
 *      8.  Depending on the final answer parameter, either issues 
 *          XAResource.commit() or XAResource.rollback().
 *      9.  Carries out an extremely simple select from the test table,
 *          inside a new one phase transaction if onephase is set.
 *      10. Closes all JDBC objects.
 *      11. If we were running using JDBCSpy switch it off.
 *      12. Unbinds objects from the naming context.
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

class XACommitRollback implements JTAParent {

    public static final String DEFFINALANSWER = "commit";
    public static final String DEFONEPHASE = "true";

    /**
     * Each step logs to LogWriter and echoes to standard out. Failures end the JVM through
     * System.exit with the codes listed in the class comment, so nothing after a failing step runs
     * and no finally block tidies up.
     */
    public static void main (String[] args) {

        XAConnection xaCon = null;
        XAResource xaRes = null;
        Connection con = null;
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
        String onePhaseText = null;

        boolean spyOn = false;
        boolean xactStarted = false;
        boolean dbCreated = false;

        int debugLevel = 0;
        int ret = 0;

        // Every setting is read from a system property (-Dname=value), not from args. An unset
        // property falls back to the default given here, so none of these strings can be null.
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

        finalAnswer = System.getProperty("finalanswer",
                                            DEFFINALANSWER);

        onePhaseText = System.getProperty("onephase",
                                            DEFONEPHASE);

        // Unrecognised spy text is reset to "false" rather than rejected. This keeps the later
        // test limited to the four accepted spellings.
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

        // The debug level must parse as an int in 0..5. Either failure becomes an
        // IllegalArgumentException thrown out of main before any logging exists, so it carries
        // none of the numbered exit codes. For example "7" fails the range check and "x" fails the
        // parse.
        try {
            debugLevel = Integer.parseInt(debugLevelText);

            if (debugLevel < 0 || debugLevel > 5)
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }

        // Any text other than commit or rollback, in any case, is replaced by the default. From
        // here on finalAnswer holds one of those two words.
        if (!finalAnswer.equalsIgnoreCase("commit") &&
            !finalAnswer.equalsIgnoreCase("rollback"))
        {
            System.out.println("Invalid commit/rollback choice " +
                               finalAnswer);
            System.out.println("Assuming " + DEFFINALANSWER);
            finalAnswer = DEFFINALANSWER;
        }
            
        // The LogWriter is built only after the debug level is validated, so the earlier warnings
        // go to standard out alone.
        lw = new LogWriter(debugLevel);

        lw.logMessage("Starting XACommitRollback test");

        // The helper logs through the same writer, so its output follows the same debug level.
        helper.setLogWriter(lw);

        // Only the mssql type creates its own database before the test. For other types the
        // database named by dbname must already exist.
        if (dbtype.equalsIgnoreCase("mssql")) {
            try {
                lw.logMessage("Connecting to MSSql instance");
            
                // The empty second argument connects without naming a database, because dbname may
                // not exist yet.
                con = helper.getConnection(dbtype,
                                           "",
                                           host,
                                           service,
                                           username,
                                           password);

                lw.logMessage(3, "Creating statement");
 
                stmt = con.createStatement();

                lw.logMessage(3, "Creating database");

                // dbname is concatenated straight into the DDL, so it must be a valid SQL
                // identifier for the server.
                stmt.executeUpdate("create database " + dbname);
 
                lw.logMessage("Database created");

                stmt.close();
                con.close();

                lw.logMessage("Closed statement and connection");
                
                // Set only when this run created the database. The drop at the end is then limited
                // to databases this run made and leaves a pre-existing one alone.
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

                    // Any other SQL error ends the run with code 6 before any DataSource is bound.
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
            
            // Binding happens outside the main try. A NumberFormatException here, for example from
            // a non-numeric service, exits with 3 rather than reaching the SQL handlers.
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
            // Spy attributes must be set on the bound DataSource before getXAConnection.
            // Connections obtained earlier would not be traced.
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

            // This Connection is the one enlisted through xaRes. Statements run on it between
            // start and end belong to the XA branch.
            con = xaCon.getConnection();

            lw.logMessage(3, "Creating Statement");

            stmt = con.createStatement();

            lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
            System.out.println("Got XAConnection, XAResource, Connection and Statement");

            lw.logMessage(3, "Getting Xid for test");

            // The branch identifier comes from 1 and dbname. The same xid is reused for the check
            // transaction later, which is legal only because the first branch has been committed
            // or rolled back by then.
            xid = helper.getXid(1, dbname);

            lw.logMessage(3, "Starting XA transaction");
            System.out.println("Starting XA transaction");

            xaRes.start(xid, 
                        XAResource.TMNOFLAGS);

            // Tells the exception handlers that an active branch may need end(TMFAIL) and
            // rollback. It is cleared once commit or rollback has completed.
            xactStarted = true;

            System.out.println("Creating table");
            lw.logMessage(3, "Creating table");

            // Both the table creation and the insert happen inside the branch. A rollback should
            // therefore leave no mytab, which is what the check query later reports.
            stmt.executeUpdate("create table mytab(f1 integer)");

            System.out.println("Inserting record");
            lw.logMessage(3, "Inserting record");

            stmt.executeUpdate("insert into mytab values (1)");
            
            System.out.println("Calling XAResource.end()");
            lw.logMessage(3, "Calling XAResource.end()");

            // end(TMSUCCESS) dissociates the connection from the branch. It must come before
            // prepare or commit, which act on an ended branch.
            xaRes.end(xid,
                      XAResource.TMSUCCESS);

            System.out.println("Calling XAResource.prepare()");
            lw.logMessage(3, "Calling XAResource.prepare()");

            // In one-phase mode prepare is skipped and ret is forced to XA_OK. Only the two-phase
            // path can take the rollback branch below. Note that the message above is printed in
            // both modes.
            if (onePhaseText.equalsIgnoreCase("yes") ||
                onePhaseText.equalsIgnoreCase("true"))
            {
                // Do this so we don't try and prepare the resource if we're 
                // committing one phase. 
                ret = XAResource.XA_OK;
            } else {
                // prepare may also return XA_RDONLY, which is not XA_OK, so a read-only branch is
                // sent to rollback.
                ret = xaRes.prepare(xid);
            }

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
              
                // The onePhase flag passed to commit must match whether prepare was called. true
                // is used only when prepare was skipped, and false only after a successful
                // prepare.
                if (finalAnswer.equalsIgnoreCase("commit")) {
                    if (onePhaseText.equalsIgnoreCase("yes") ||
                        onePhaseText.equalsIgnoreCase("true"))
                    {
                        System.out.println("Committing transaction");
                        lw.logMessage("Committing one phase transaction");
              
                        xaRes.commit(xid,
                                     true);
                    } else {
                        // After a prepare that returned XA_OK, the two-phase commit finishes the
                        // branch.
                        System.out.println("Committing transaction committed");
                        lw.logMessage("Committing two phase transaction");
                  
                        xaRes.commit(xid,
                                     false);
                    }

                    xactStarted = false;
                } else {
                    System.out.println("Rolling back transaction");
                    lw.logMessage("Rolling back transaction");

                    // Rollback is valid both on an ended but unprepared branch and on a prepared
                    // one, so this path serves either mode.
                    xaRes.rollback(xid);
                
                    xactStarted = false;
                }
            }

            // In one phase mode the check query runs in a new transaction
            try {
            // In one-phase mode the count runs in a fresh branch on the same xid, which is
            // possible because the first branch is finished. In two-phase mode the select runs on
            // the connection without a new start.
            if (onePhaseText.equalsIgnoreCase("yes") ||
                onePhaseText.equalsIgnoreCase("true"))
            {
                System.out.println("Starting XA transaction");
                lw.logMessage("Starting XA transaction");

                xaRes.start(xid,
                            XAResource.TMNOFLAGS);

                xactStarted = true;
            }

            // A count of 1 means the commit took effect. An SQLException, taken as a missing
            // table, is expected after a rollback.
            rs = stmt.executeQuery("select count(*) from mytab");

            rs.next();
            
            ret = rs.getInt(1);

            rs.close();

            System.out.println("Table is present in the database and has " + ret + " records");

            // When this is true the check branch is ended and committed in one phase, mirroring
            // the start above.
            if (onePhaseText.equalsIgnoreCase("yes") ||
                (onePhaseText.equalsIgnoreCase("true") && xactStarted))
            {
                System.out.println("Calling XAResource.end()");
                lw.logMessage(3, "Calling XAResource.end()");

                xaRes.end(xid,
                          XAResource.TMSUCCESS);
                System.out.println("Committing one phase transaction");
                lw.logMessage("Committing one phase transaction");

                xaRes.commit(xid, true);
            }

            } catch (SQLException se) {
                System.out.println("Table is not present in database");
                lw.logMessage("Table is not present in database");
            }

            // These are closed in reverse order of creation. The logical Connection and Statement
            // come from xaCon, so they are closed before it.
            stmt.close();
            con.close();
            xaCon.close();

            lw.logMessage(3, "Closed statement, connection and XAConnection");

            if (spyOn) helper.spyOff(con);

            // Removes the names bound earlier, so a later run with the same dbname can bind them
            // again.
            helper.unbindSources(dbname);

            // The drop runs only on the success path. An earlier exit leaves a created database in
            // place.
            if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
                try {
                    lw.logMessage("Connecting to MSSql instance");
            
                    // This is a fresh non-XA connection with no database named. The earlier
                    // connection is already closed, and the target database cannot be dropped
                    // while in use.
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

            // Cleanup applies only to a branch still open. After a failure during or after end,
            // end(TMFAIL) may itself throw, and that is reported but not rethrown.
            if (xaRes != null && xactStarted) {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");

                try {
                    // end(TMFAIL) marks the branch rollback-only before the explicit rollback.
                    xaRes.end(xid, XAResource.TMFAIL);
                
                    xaRes.rollback(xid);
                } catch (XAException xe2) {
                    lw.logMessage("Unable to complete transaction rollback");
                    System.out.println("Unable to complete transaction rollback");
                }
            }
                
            // Code 5 is returned whether or not the rollback succeeded.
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

            // The same cleanup as the XA handler, for SQL failures raised while the branch was
            // active, such as the create or the insert.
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
