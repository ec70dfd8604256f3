/*
 * Probes which transaction-control calls a driver accepts on a Connection taken from an
 * XAConnection. tryConnOps issues setAutoCommit, rollback, commit and setTransactionIsolation,
 * each in its own try, so a refused call is logged and the next call still runs. main reads and
 * checks system properties, creates the MS SQL database when needed and binds the DataSource. It
 * then calls tryConnOps at four points: before any branch, inside a started branch with no work,
 * inside the branch after DDL and an insert, and after the branch is ended, prepared and rolled
 * back. Fatal errors print and log diagnostics and end the JVM with a JTAParent exit code.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

class XAConnForbiddenOps implements JTAParent
{
    /**
     * Returns nothing and throws no SQLException; each call's result appears only as console
     * output and log lines. SQLState, message and error code are logged at debug level 5 only.
     */
    public static void tryConnOps(Connection con, LogWriter lw)
    {
        try
        {
            lw.logMessage("Calling Connection.setAutoCommit()");
            System.out.println("Calling Connection.setAutoCommit()");
            // The second call restores auto-commit to false only if the first succeeded; if
            // setAutoCommit(true) throws, the restoring call is skipped and the connection keeps
            // its earlier mode.
            con.setAutoCommit(true);
            lw.logMessage("Connection.setAutoCommit() succeeded");
            System.out.println("Connection.setAutoCommit() succeeded");
            con.setAutoCommit(false);
        }
        catch(SQLException se)
        {
            System.out.println("SQLException received");
            lw.logMessage("SQL Exception received");
            lw.logMessage(5, "SQLState:   " + se.getSQLState());
            lw.logMessage(5, "Message:    " + se.getMessage());
            lw.logMessage(5, "Error code: " + se.getErrorCode());
        }
        
        try
        {
            lw.logMessage("Calling Connection.rollback()");
            System.out.println("Calling Connection.rollback()");
            // A local rollback and the commit below act on the connection's own transaction.
            // Inside an active branch, a driver refusal shows up here as a logged SQLException
            // rather than ending the run.
            con.rollback();
            lw.logMessage("Connection.rollback() succeeded");
            System.out.println("Connection.rollback() succeeded");
        }
        catch(SQLException se)
        {
            System.out.println("SQLException received");
            lw.logMessage("SQL Exception received");
            lw.logMessage(5, "SQLState:   " + se.getSQLState());
            lw.logMessage(5, "Message:    " + se.getMessage());
            lw.logMessage(5, "Error code: " + se.getErrorCode());
        }

        try
        {
            lw.logMessage("Calling Connection.commit()");
            System.out.println("Calling Connection.commit()");
            con.commit();
            lw.logMessage("Connection.commit() succeeded");
            System.out.println("Connection.commit() succeeded");
        }
        catch(SQLException se)
        {
            System.out.println("SQLException received");
            lw.logMessage("SQL Exception received");
            lw.logMessage(5, "SQLState:   " + se.getSQLState());
            lw.logMessage(5, "Message:    " + se.getMessage());
            lw.logMessage(5, "Error code: " + se.getErrorCode());
        }

        try
        {
            lw.logMessage("Calling Connection.setTransactionIsolation()");
            System.out.println("Calling Connection.setTransactionIsolation()");
            // If accepted, the isolation level stays SERIALIZABLE for every later probe and SQL
            // statement on this connection, because nothing sets it back.
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            lw.logMessage("Connection.setTransactionIsolation() succeeded");
            System.out.println("Connection.setTransactionIsolation() succeeded");
        }
        catch(SQLException se)
        {
            System.out.println("SQLException received");
            lw.logMessage("SQL Exception received");
            lw.logMessage(5, "SQLState:   " + se.getSQLState());
            lw.logMessage(5, "Message:    " + se.getMessage());
            lw.logMessage(5, "Error code: " + se.getErrorCode());
        }
    }
    
    /**
     * Reads every setting from system properties and ignores args. The probes run in a fixed order
     * against one connection, so changes made by an earlier probe carry into the later ones.
     */
    public static void main(String args[])
    {
        XAConnection xaCon = null;
        XAResource xaRes = null;
        Connection con = null;
        Statement stmt = null;
        JTAHelper helper = new JTAHelper();
        XidImpl xid = null;
        
        // Initialise defaults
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
        boolean spyOn = false;
        // Set true only when this run created the database itself, so a database that already
        // existed is never dropped at the end.
        boolean dbCreated = false;
        int ret = 0;
        int debugLevel = 0;
    
        //********************************************
        // Grab values supplied as system properties
        //********************************************
        dbtype = System.getProperty("dbtype", "progress");
        // The same name is used to create the database, bind the DataSource, obtain the
        // XAConnection, build the Xid and unbind.
        dbname = System.getProperty("dbname", "testdb");
        host = System.getProperty("host", "db-host.example");
        service = System.getProperty("service", "1433");
        username = System.getProperty("username", "sa");
        password = System.getProperty("password", "changeme");
        spyLogFile = System.getProperty("spylogfile", "spy.log");
        spyOnTxt = System.getProperty("spyon", "false");
        debugLevelText = System.getProperty("debuglevel", "0");

        // Check spyOn value supplied
        if (spyOnTxt.equalsIgnoreCase("yes") == false &&
            spyOnTxt.equalsIgnoreCase("no") == false &&
            spyOnTxt.equalsIgnoreCase("true") == false &&
            spyOnTxt.equalsIgnoreCase("false") == false)
        {
            System.out.println("Invalid spy setting " + spyOnTxt);
            System.out.println("Assuming false");
            spyOnTxt = "false";
        }
        spyOn = (spyOnTxt.equalsIgnoreCase("yes") ||
                 spyOnTxt.equalsIgnoreCase("true"));

        // Check debug level supplied
        try
        {
            // Out-of-range or non-numeric values are thrown rather than turned into exit codes,
            // because the LogWriter does not exist yet. For example "9" leaves main with an
            // IllegalArgumentException.
            debugLevel = Integer.parseInt(debugLevelText);
            if (debugLevel < 0 || debugLevel > 5)
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
        }
        catch(NumberFormatException nfe)
        {
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }
            
        lw = new LogWriter(debugLevel);
        lw.logMessage("Starting XAConnForbiddenOps test");
        
        // Set the LogWriter on the JTAHelper object
        helper.setLogWriter(lw);
        
        if (dbtype.equalsIgnoreCase("mssql"))
        {
            try
            {
                // If this is MS SQL, create the database
                lw.logMessage("Connecting to MSSql instance");
                // Uses an empty database name because the target database may not exist yet when
                // this connection is made.
                con = helper.getConnection(dbtype,
                                           "",  // dbname
                                           host,
                                           service,
                                           username,
                                           password);
                
                lw.logMessage(3, "Creating statement");
                stmt = con.createStatement();
                lw.logMessage(3, "Creating database");
                stmt.executeUpdate("create database " + dbname);
                lw.logMessage("Created database");
                stmt.close();
                con.close();
                // Reached only when create database succeeds, so dbCreated is true only for a
                // database made by this run.
                dbCreated = true;
            }
            catch(SQLException ex)
            {
                // Database may already exist
                if (ex.getErrorCode() != MSSQLDBEXISTS)
                {
                    System.out.println("SQL Exception received");
                    System.out.println("SQLState:   " + ex.getSQLState());
                    System.out.println("Message:    " + ex.getMessage());
                    System.out.println("Error code: " + ex.getErrorCode());
                    lw.logMessage("SQL Exception received");
                    lw.logMessage("SQLState:   " + ex.getSQLState());
                    lw.logMessage("Message:    " + ex.getMessage());
                    lw.logMessage("Error code: " + ex.getErrorCode());
                
                    // Exit failure
                    System.exit(SQLEXCEPTION);
                }
                else
                {
                    // Database exists; close connection
                    try
                    {
                        // The database already exists: the setup statement and connection are
                        // closed, any error while closing is ignored, and the run carries on.
                        lw.logMessage("Other SQL error code received: " +
                                      ex.getErrorCode() + " - trying to cleanup and continue");
                        stmt.close();
                        con.close();
                    }
                    catch(SQLException se)
                    {
                    }
                    // Keeps the existing database from being dropped during cleanup.
                    dbCreated = false;
                }
            }
            catch(ClassNotFoundException cnfe)
            {
                lw.logMessage("Unable to instantiate JDBC driver class");
                System.out.println("Unable to instantiate JDBC driver class");
                System.exit(DRIVERNOTFOUND);
            }
        }
        
        // Bind the datasource
        try
        {
            lw.logMessage("Binding DataSource");
            // NumberFormatException is caught before IllegalArgumentException below because it is
            // a subclass of it.
            helper.bindDataSource(dbtype,
                                  dbname,
                                  host,
                                  service,
                                  username,
                                  password);
            System.out.println("Bound DataSource");
            lw.logMessage("Bound DataSource");
        }
        catch(NamingException ne)
        {
            lw.logMessage("Naming exception binding DataSource");
            System.out.println("Naming exception binding DataSource");
            
            // Exit failure
            System.exit(NAMINGEXCEPTION);
        }
        catch(NumberFormatException nfe)
        {
            lw.logMessage("Invalid numeric value supplied to DataSource");
            System.out.println("Invalid numeric value supplied to DataSource");
            
            // Exit failure
            System.exit(INVALIDVALUE);
        }
        catch(IllegalArgumentException iae)
        {
            lw.logMessage("Illegal argument supplied to DataSource");
            System.out.println("Illegal argument supplied to DataSource");
            
            // Exit failure
            System.exit(ILLEGALARGUMENT);
        }
        
        // Obtain a connection and test the operations on it
        try
        {
            // If JDBCSpy is to be used, set the relevant parameters
            if (spyOn)
            {
                lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
                helper.setDataSourceSpyAttributes(dbtype,
                                                  dbname,
                                                  spyLogFile,
                                                  true,
                                                  true);
            }
            
            // Get an XAConnection
            lw.logMessage("Obtaining XAConnection");
            // Helper lookups can throw NamingException; the outer catch turns that into the
            // NAMINGEXCEPTION exit.
            xaCon = helper.getXAConnection(dbname);
            lw.logMessage(3, "Opened XAConnection");
            System.out.println("Opened XAConnection");
            lw.logMessage("Obtaining XAResource");
            xaRes = xaCon.getXAResource();
            lw.logMessage(3, "Got XAResource object");
            System.out.println("Got XAResource object");
            lw.logMessage(3, "Obtaining Connection");
            // The probed Connection comes from this XAConnection, so each probe runs against a
            // connection that xaRes can enlist in a branch.
            con = xaCon.getConnection();
            lw.logMessage(3, "Creating Statement");
            stmt = con.createStatement();
            
            // Get an XID
            xid = helper.getXid(1, dbname);

            // Try operations outside of the transaction
            lw.logMessage(3, "Testing Connection operations outside of XA transaction");
            System.out.println();
            System.out.println("Testing Connection operations outside of XA transaction");
            // First probe: no branch has been started on xaRes yet, so the calls act on the
            // connection's ordinary local-transaction state.
            tryConnOps(con, lw);
            
            // Start the transaction
            lw.logMessage("Starting XA transaction");
            // From here until end, the connection is tied to the xid branch, so the next two
            // probes run inside a global transaction.
            xaRes.start(xid, javax.transaction.xa.XAResource.TMNOFLAGS);
            lw.logMessage(3, "Started XA transaction");
            System.out.println("Started XA transaction");
            lw.logMessage(3, "Testing Connection operations within XA transaction with no activity");
            System.out.println();
            System.out.println("Testing Connection operations within XA transaction with no activity");
            // Second probe: the branch is active but nothing has run in it yet, which separates an
            // empty branch from one with pending changes.
            tryConnOps(con, lw);
            lw.logMessage(3, "Creating test table (mytab)");
            // Creating the table and inserting one row gives the branch pending work, so the third
            // probe sees a branch with uncommitted changes.
            stmt.executeUpdate("create table mytab(v1 int)");
            lw.logMessage(3, "Inserting record into test table (mytab)");
            stmt.executeUpdate("insert into mytab values (1)");
            lw.logMessage(3, "Testing Connection operations within XA transaction with transaction activity");
            System.out.println();
            System.out.println("Testing Connection operations within XA transaction with transaction activity");
            tryConnOps(con, lw);
            
            // Prepare the transaction
            lw.logMessage(3, "Ending transaction (TMSUCCESS)");
            // end must come before prepare; TMSUCCESS marks the work as complete, so the branch
            // can be prepared.
            xaRes.end(xid, javax.transaction.xa.XAResource.TMSUCCESS);
            
            lw.logMessage(3, "Preparing transaction");
            // ret is assigned but not tested, so the rollback below runs whatever prepare
            // returned; a prepare failure throws XAException into the catch below instead.
            ret = xaRes.prepare(xid);
            System.out.println("Prepared transaction");
            
            // Roll back the transaction
            lw.logMessage(3, "Preparing to rollback transaction");
            // Rolling back discards mytab and its row, so repeated runs start from the same state
            // of this table.
            xaRes.rollback(xid);
            System.out.println("Transaction rolled back");
            
            // Try operations after rolling back the transaction
            lw.logMessage(3, "Testing Connection operations after rolling back XA transaction");
            System.out.println();
            System.out.println("Testing Connection operations after rolling back XA transaction");
            // Fourth probe: the branch is finished, so the calls again act outside any global
            // transaction, as in the first probe.
            tryConnOps(con, lw);
            
            // Close the statement, connection and XAConnection
            stmt.close();
            // Closed in order statement, Connection, then XAConnection, which owns the other two.
            con.close();
            xaCon.close();
            System.out.println();
            System.out.println("Closed Statement, Connection and XAConnection");
            
            // Unbind the datasource
            helper.unbindSources(dbname);
            
            // The drop needs both the mssql type and a database created by this run.
            if (dbtype.equalsIgnoreCase("mssql") && dbCreated)
            {
                try
                {
                    // If this is MS SQL and the the database was created,
                    // drop the database
                    lw.logMessage("Connecting to MSSql instance");
                    con = helper.getConnection(dbtype,
                                               "",  // dbname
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
                }
                catch(SQLException ex)
                {
                    // A failure while dropping is fatal even though the test itself has already
                    // finished.
                    System.out.println("SQL Exception received");
                    System.out.println("SQLState:   " + ex.getSQLState());
                    System.out.println("Message:    " + ex.getMessage());
                    System.out.println("Error code: " + ex.getErrorCode());
                    lw.logMessage("SQL Exception received");
                    lw.logMessage("SQLState:   " + ex.getSQLState());
                    lw.logMessage("Message:    " + ex.getMessage());
                    lw.logMessage("Error code: " + ex.getErrorCode());
                
                    // Exit failure
                    System.exit(SQLEXCEPTION);
                }
                catch(ClassNotFoundException cnfe)
                {
                }
            }
            
            lw.logMessage("Test completed");
        }
        catch(XAException xe)
        {
            // Unlike the other checks, there is no rollback attempt here; the run exits at once,
            // whatever state the branch is in.
            lw.logMessage("XAException received");
            System.out.println("XAException received");
                    
            // Exit failure
            System.exit(XAEXCEPTION);
        }
        catch(NamingException ne)
        {
            lw.logMessage("Naming exception looking up DataSource");
            System.out.println("Naming exception looking up DataSource");
            
            // Exit failure
            System.exit(NAMINGEXCEPTION);
        }
        catch(SQLException ex)
        {
            // Catches SQLExceptions from createStatement, the table DDL, the insert and the
            // closes; tryConnOps handles its own errors, so none of them arrive here.
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " + ex.getSQLState());
            lw.logMessage("Message:    " + ex.getMessage());
            lw.logMessage("Error code: " + ex.getErrorCode());
            
            // Exit failure
            System.exit(SQLEXCEPTION);
        }
    }
}
