/*
 * Runs a standalone XA test that opens two branches on two bound DataSources. It then ends the
 * first resource with the second branch's Xid, completes the first branch with its own Xid, and
 * settles the second branch. Settings come from system properties and are checked first. They then
 * drive optional MS SQL database creation, DataSource binding, the XA sequence, a follow-up query
 * on the table and cleanup. The outer catch blocks print and log diagnostics and stop the JVM with
 * an exit code from JTAParent. xactStarted tells them whether the first branch still needs ending
 * and rolling back. The order matters: both starts come before any SQL, end comes before prepare,
 * and prepare comes before commit or rollback.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

class XACommitRollbackWrongXid2Conn implements JTAParent
{
	/**
	 * Fallback outcome for the first branch, used when the finalanswer property is absent or is
	 * neither commit nor rollback in any letter case.
	 */
	public final static String DEFFINALANSWER = "commit";
	
    /**
     * Takes every setting from system properties; args is never read. Exit codes such as
     * SQLEXCEPTION and XAEXCEPTION and the MSSQLDBEXISTS error code are not declared here, so they
     * reach this class through JTAParent.
     */
    public static void main(String args[])
    {
        XAConnection xaCon = null;
        XAConnection xaCon2 = null;
        XAResource xaRes = null;
        XAResource xaRes2 = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        JTAHelper helper = new JTAHelper();
        XidImpl xid = null;
        XidImpl xid2 = null;
        
        // Initialise defaults
        LogWriter lw = null;
        String dbtype = null;
        String dbname = null;
        String dbname2 = null;
        String host = null;
        String service = null;
        String service2 = null;
        String username = null;
        String password = null;
        String spyLogFile = null;
        String spyOnTxt = null;
        String debugLevelText = null;
        // Decides only what happens to the first branch after a successful prepare; the second
        // branch is never committed on either path.
        String finalAnswer = null;
        boolean spyOn = false;
        // Set true only after both start calls return, and cleared once both branches are settled;
        // the catch blocks read it to decide whether xid still needs ending with TMFAIL and
        // rolling back.
        boolean xactStarted = false;
        // Gates the drop at the end, so databases are dropped only when the MS SQL creation block
        // finished without a fatal error.
        boolean dbCreated = false;
        int debugLevel = 0;
        // Reused twice: first it holds the return code of the first prepare, then the row count
        // read back from mytab.
        int ret = 0;

        //********************************************
        // Grab values supplied as system properties
        //********************************************
        dbtype = System.getProperty("dbtype", "progress");
        dbname = System.getProperty("dbname", "testdb");
        // Defaults to the same value as dbname, so with no properties set both XAConnections reach
        // the same database.
        dbname2 = System.getProperty("dbname2", "testdb");
        host = System.getProperty("host", "db-host.example");
        service = System.getProperty("service", "1433");
        // Only the second DataSource binding uses service2; database creation and dropping always
        // connect through service.
        service2 = System.getProperty("service2", "1433");
        username = System.getProperty("username", "sa");
        password = System.getProperty("password", "changeme");
        spyLogFile = System.getProperty("spylogfile", "spy.log");
        spyOnTxt = System.getProperty("spyon", "false");
        debugLevelText = System.getProperty("debuglevel", "0");
        finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
        
        // Check spyOn value supplied
        if (spyOnTxt.equalsIgnoreCase("yes") == false &&
            spyOnTxt.equalsIgnoreCase("no") == false &&
            spyOnTxt.equalsIgnoreCase("true") == false &&
            spyOnTxt.equalsIgnoreCase("false") == false)
        {
            // A value outside yes/no/true/false in any case, for example "on", is reported and
            // treated as false instead of stopping the run.
            System.out.println("Invalid spy setting " + spyOnTxt);
            System.out.println("Assuming false");
            spyOnTxt = "false";
        }
        // Only yes or true turn the spy on; no and false both leave it off.
        spyOn = (spyOnTxt.equalsIgnoreCase("yes") ||
                 spyOnTxt.equalsIgnoreCase("true"));

        // Check debug level supplied
        try
        {
            // Failures here are thrown rather than turned into exit codes, because the LogWriter
            // is not built yet. For example "7" throws the range error, and "x" raises a
            // NumberFormatException that is rethrown as an IllegalArgumentException, so main ends
            // with an uncaught exception.
            debugLevel = Integer.parseInt(debugLevelText);
            if (debugLevel < 0 || debugLevel > 5)
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
        }
        catch(NumberFormatException nfe)
        {
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }
            
        // Check final answer
        if (finalAnswer.equalsIgnoreCase("commit") == false &&
            finalAnswer.equalsIgnoreCase("rollback") == false)
        {
            // For example a value of "abort" is reported and replaced with the default, so the
            // first branch is committed.
            System.out.println("Invalid commit/rollback choice " + finalAnswer);
            System.out.println("Assuming " + DEFFINALANSWER);
            finalAnswer = DEFFINALANSWER;
        }
        
        // The LogWriter is created only after the debug level is known to be in 0..5, and it is
        // handed to the helper before any helper call can need it.
        lw = new LogWriter(debugLevel);
        lw.logMessage("Starting XACommitRollbackWrongXid2Conn test");
        
        // Set the LogWriter on the JTAHelper object
        helper.setLogWriter(lw);
        
        // Databases are created only for the mssql type; for any other type they are expected to
        // exist already.
        if (dbtype.equalsIgnoreCase("mssql"))
        {
            try
            {
                // If this is MS SQL, create the database
                lw.logMessage("Connecting to MSSql instance");
                // Uses an empty database name because the target databases may not exist yet when
                // this connection is made.
                con = helper.getConnection(dbtype,
                                           "",  // dbname
                                           host,
                                           service,
                                           username,
                                           password);
                
                lw.logMessage(3, "Creating statement");
                stmt = con.createStatement();
                
                // Try to create first database
                try
                {
                    lw.logMessage(3, "Creating first database");
                    // Each create has its own try block, so an existing first database (error code
                    // MSSQLDBEXISTS) does not stop the attempt on the second one. Any other error
                    // code is rethrown to the outer catch.
                    stmt.executeUpdate("create database " + dbname);
                    lw.logMessage("Created first database");
                }
                catch(SQLException ex)
                {
                    // Database may already exist
                    if (ex.getErrorCode() != MSSQLDBEXISTS)
                        throw ex;
                }
                
                // Try to create second database
                try
                {
                    lw.logMessage(3, "Creating second database");
                    // With the default settings dbname2 equals dbname, so this create reports the
                    // exists code and the error is swallowed.
                    stmt.executeUpdate("create database " + dbname2);
                    lw.logMessage("Created second database");
                }
                catch(SQLException ex)
                {
                    // Database may already exist
                    if (ex.getErrorCode() != MSSQLDBEXISTS)
                        throw ex;
                }
                stmt.close();
                con.close();
                lw.logMessage("Closed statement and connection");
                // Also reached when both databases already existed, because the exists code is
                // swallowed above; dbCreated then still becomes true.
                dbCreated = true;
            }
            catch(SQLException ex)
            {
                // Reached by rethrown create errors and by failures in getConnection,
                // createStatement or close. If the code equals MSSQLDBEXISTS, the run continues
                // with dbCreated still false.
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
            lw.logMessage("Binding datasource");
            // Binds one DataSource per database name; later lookups, spy settings and unbinding
            // refer to them by that name. NumberFormatException must be caught before
            // IllegalArgumentException because it is a subclass of it.
            helper.bindDataSource(dbtype,
                                  dbname,
                                  host,
                                  service,
                                  username,
                                  password);
            helper.bindDataSource(dbtype,
                                  dbname2,
                                  host,
                                  service2,
                                  username,
                                  password);
            System.out.println("Bound DataSources");
            lw.logMessage("Bound datasource");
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
        
        // The following code may generate XAExceptions
        try
        {
            // If JDBCSpy is to be used, set the relevant parameters
            if (spyOn)
            {
                lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
                // Both DataSources write their spy output to the same log file.
                helper.setDataSourceSpyAttributes(dbtype,
                                                  dbname,
                                                  spyLogFile,
                                                  true,
                                                  true);
                helper.setDataSourceSpyAttributes(dbtype,
                                                  dbname2,
                                                  spyLogFile,
                                                  true,
                                                  true);
            }
            
            // Get an XAConnection, XAResource, Connection and Statement
            lw.logMessage(3, "Obtaining first XAConnection");
            // Each XAConnection comes from the DataSource bound under that name; helper lookups
            // can throw NamingException, which the outer catch turns into an exit.
            xaCon = helper.getXAConnection(dbname);
            lw.logMessage(3, "Obtaining second XAConnection");
            xaCon2 = helper.getXAConnection(dbname2);
            lw.logMessage(3, "Obtaining first XAResource");
            xaRes = xaCon.getXAResource();
            lw.logMessage(3, "Obtaining second XAResource");
            xaRes2 = xaCon2.getXAResource();
            lw.logMessage(3, "Obtaining Connection");
            // Only the first XAConnection supplies a Connection, so all SQL below joins whichever
            // branch xaRes has started. The second branch never does any work.
            con = xaCon.getConnection();
            lw.logMessage(3, "Creating Statement");
            stmt = con.createStatement();
            
            // Get the XIDs
            xid = helper.getXid(1, dbname);
            // The first argument differs (1 versus 2), so the two Xids name distinct branches.
            xid2 = helper.getXid(2, dbname);
            lw.logMessage(3, "Got Xids for test");

            // Start the transaction
            xaRes.start(xid, javax.transaction.xa.XAResource.TMNOFLAGS);
            // Both branches open before any SQL runs. If this second start throws, xactStarted is
            // still false, so the catch block does not try to roll back xid.
            xaRes2.start(xid2, javax.transaction.xa.XAResource.TMNOFLAGS);
            xactStarted = true;
            lw.logMessage(3, "Started XA transaction");
            System.out.println("Start XA transaction");

            lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
            System.out.println("Got XAConnection, XAResource, Connection and Statement");
            
            // Create table & insert rows
            stmt.executeUpdate("create table mytab(f1 integer)");
            // The table and row are created inside the xid branch, so whether mytab remains
            // depends on the final commit or rollback of that branch.
            System.out.println("Created table");
            lw.logMessage(3, "Created table");

            stmt.executeUpdate("insert into mytab values (1)");
            System.out.println("Inserted record");
            lw.logMessage(3, "Inserted record");

            // End the transaction with the wrong xid first, then with the correct one
            System.out.println("Calling XAResource.end() with wrong xid");
            lw.logMessage("Calling XAResource.end() with wrong xid");
            try
            {
                // xaRes never started xid2, so this end names a branch the resource does not own.
                // An XAException is only reported so the run goes on, and if the driver accepts
                // the call the run goes on as well.
                xaRes.end(xid2, XAResource.TMSUCCESS);
            }
            catch(XAException xe)
            {
                System.out.println("XAException received");
                lw.logMessage("XAException received");
            }
            System.out.println("Calling XAResource.end() with correct xid");
            lw.logMessage("Calling XAResource.end() with correct xid");
            // Any XAException from this correct end goes to the outer catch. There xactStarted is
            // true, so xid is ended with TMFAIL and rolled back before exiting.
            xaRes.end(xid, XAResource.TMSUCCESS);
            System.out.println("Called XAResource.end()");
            lw.logMessage(3, "Called XAResource.end()");
            // prepare reports success as XA_OK or XA_RDONLY and reports errors by throwing. Any
            // return other than XA_OK, including XA_RDONLY, takes the rollback path below.
            ret = xaRes.prepare(xid);
            System.out.println("Called XAResource.prepare()");
            lw.logMessage(3, "Called XAResource.prepare()");
            if (ret != XAResource.XA_OK)
            {
                // XAResource.prepare() failed. Roll back
                lw.logMessage("XAResource.prepare() failed with ret code " + ret);
                lw.logMessage("Transaction being rolled back");
                System.out.println("XAResource.prepare() failed with ret code " + ret);
                System.out.println("Transaction being rolled back");
                // On this path xid2 is not ended and xactStarted stays true, but no exception
                // follows, so the catch blocks never see it.
                xaRes.rollback(xid);
                System.out.println("Transaction rolled back");
                lw.logMessage(3, "Transaction rolled back");
            }
            else
            {
                lw.logMessage("XAResource.prepare() succeeded");
                if (finalAnswer.equalsIgnoreCase("commit"))
                {
                    // Commit the transaction
                    xaRes.commit(xid, false);
                    // The second branch is ended only after the first is committed. A branch with
                    // no work may prepare as XA_RDONLY, which completes it with no further call;
                    // any other result is rolled back, so the second branch never commits.
                    xaRes2.end(xid2, XAResource.TMSUCCESS);
                    if (xaRes2.prepare(xid2) != XAResource.XA_RDONLY)
                        xaRes2.rollback(xid2);
                    System.out.println("Transaction complete");
                    lw.logMessage("Transaction committed");

                    // Cleared so that a later SQLException, for example from closing, does not
                    // make the catch block end a branch that is already finished.
                    xactStarted = false;
                }
                else
                {
                    // The first branch was prepared successfully, so this rollback discards its
                    // prepared table and row.
                    xaRes.rollback(xid);
                    xaRes2.end(xid2, XAResource.TMSUCCESS);
                    if (xaRes2.prepare(xid2) != XAResource.XA_RDONLY)
                        xaRes2.rollback(xid2);
                    System.out.println("Transaction complete");
                    lw.logMessage("Transaction rolled back");

                    xactStarted = false;
                }
            }
            
            // Try a quick query to see whether the created table is present
            try
            {
                // Runs on the same statement after the branch is settled. count(*) always yields
                // one row, so the result of next() is not checked. Any SQLException is read as the
                // table being absent, for example after a rollback removed it.
                rs = stmt.executeQuery("select count(*) from mytab");
                rs.next();
                ret = rs.getInt(1);
                rs.close();
                System.out.println("Table is present in the database and has " + ret + " records");
            }
            catch(SQLException se)
            {
                System.out.println("Table is not present in database");
                lw.logMessage("Table is not present in database");
            }
            
            // Close the statement, connection and XAConnection
            stmt.close();
            // The Connection is closed before its owning XAConnection; xaCon2 never handed out a
            // Connection, so closing it is the only step it needs.
            con.close();
            xaCon.close();
            xaCon2.close();
            lw.logMessage(3, "Closed statement, connection and XAConnection");

            // Turn JDBCSpy off on DataSource
            if (spyOn)
            {
                helper.spyOff(con);
            }
            
            // Unbind the datasource
            helper.unbindSources(dbname);
            
            // The drop needs both conditions, so for non-MS SQL types, or when creation failed
            // with the exists code at the outer level, no database is removed.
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
                    
                    lw.logMessage(3, "Dropping databases");
                    stmt.executeUpdate("drop database " + dbname);
                    stmt.executeUpdate("drop database " + dbname2);
                    stmt.close();
                    con.close();
                    lw.logMessage("Closed statement and connection");
                }
                catch(SQLException ex)
                {
                    System.out.println("SQL Exception received");
                    System.out.println("SQLState:   " + ex.getSQLState());
                    System.out.println("Message:    " + ex.getMessage());
                    System.out.println("Error code: " + ex.getErrorCode());
                    lw.logMessage("SQL Exception received");
                    // Unlike the creation path, the detail lines here are logged only at debug
                    // level 5, though they are still printed in full.
                    lw.logMessage(5, "SQLState:   " + ex.getSQLState());
                    lw.logMessage(5, "Message:    " + ex.getMessage());
                    lw.logMessage(5, "Error code: " + ex.getErrorCode());
                
                    // Exit failure
                    System.exit(SQLEXCEPTION);
                }
                catch(ClassNotFoundException cnfe)
                {
                }
            }
            
            // Reached only if every step above succeeded; main then returns normally without
            // calling System.exit.
            lw.logMessage("Test completed");
        }
        catch(XAException xe)
        {
            // Catches every XAException from the main sequence except the one from the wrong-xid
            // end, which is handled where it is thrown.
            System.out.println("XAException received");
            lw.logMessage("XAException received");
            xe.printStackTrace();
		  
            // If the transaction has not been completed, close it
            if (xaRes != null && xactStarted)
            {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");
                
                try
                {
                    // Only the first branch is cleaned up here. Because end and rollback share one
                    // try block, a failing end, for example on a branch that is already ended,
                    // skips the rollback too.
                    xaRes.end(xid, XAResource.TMFAIL);
                    xaRes.rollback(xid);
                }
                catch(XAException xe2)
                {
                    lw.logMessage("Unable to complete transaction rollback");
                    System.out.println("Unable to complete transaction rollback");
                }
            }
                    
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
            // Same reporting as the creation path, followed by the same conditional rollback of
            // xid before exiting.
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " + ex.getSQLState());
            lw.logMessage("Message:    " + ex.getMessage());
            lw.logMessage("Error code: " + ex.getErrorCode());
            
            // If the transaction has not been completed, close it
            if (xaRes != null && xactStarted)
            {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");
                
                try
                {
                    xaRes.end(xid, XAResource.TMFAIL);
                    xaRes.rollback(xid);
                }
                catch(XAException xe2)
                {
                    System.out.println("Unable to complete transaction rollback");
                    lw.logMessage("Unable to complete transaction rollback");
                }
            }
            
            // Exit failure
            System.exit(SQLEXCEPTION);
        }
    }
}
