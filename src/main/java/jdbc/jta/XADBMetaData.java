/*
 * Runs a standalone XA test against a database reached through a bound DataSource. main reads and
 * validates system properties, creates the log writer, creates the database first when dbtype is
 * mssql, binds the DataSource through JTAHelper, and then runs DDL inside one XA branch on an
 * XAConnection. In a positive test, getMetaInfo prints the tables, columns and indexes visible
 * through DatabaseMetaData twice: once inside the branch and once after it is committed or rolled
 * back, so the two listings can be compared. Failures caught in main are logged and usually end
 * the run through System.exit with a code constant.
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
 * Implementing JTAParent supplies the unqualified constants used below, such as SQLEXCEPTION,
 * XAEXCEPTION and MSSQLDBEXISTS.
 */
class XADBMetaData implements JTAParent
{
	/**
	 * These are the defaults for the finalanswer, fail and testtype properties; for finalanswer
	 * and testtype, validation also falls back to them when the value is not recognised.
	 */
	public final static String DEFFINALANSWER = "commit";
	public final static String DEFFAILTXT = "false";
	public final static String DEFTESTTYPE = "positive";

    /**
     * Prints the tables matching "mytab%", their columns matching "f%", and the index info for
     * mytab2. For mssql the catalog is dbname and the schema is "dbo"; for other types the catalog
     * is null and the schema is the connection's user name. An SQLException is logged and
     * swallowed, so callers always continue.
     */
    static public void getMetaInfo(DatabaseMetaData dbmd, String dbname, String dbtype, LogWriter lw)
    {
        ResultSet rs = null;
        // Restricting getTables to the TABLE type leaves out views and other object kinds whose
        // names also match the pattern.
        String[] tableTypes = { "TABLE" };

        try
        {
            // For mssql the database name is passed as catalog and dbo as schema; other types
            // leave the catalog unconstrained and use the login user as schema, which is where
            // this test's tables are created.
            if (dbtype.equalsIgnoreCase("mssql"))
                rs = dbmd.getTables(dbname, "dbo", "mytab%", tableTypes);
            else
                rs = dbmd.getTables(null, dbmd.getUserName(), "mytab%", tableTypes);
            System.out.println("Get table name:");
            while (rs.next())
            {
                // Column 3 of a getTables row is TABLE_NAME; "mytab%" is a LIKE-style pattern, so
                // it matches both mytab and mytab2.
                System.out.println(rs.getString(3));
            }
            rs.close();
            if (dbtype.equalsIgnoreCase("mssql"))
                rs = dbmd.getColumns(dbname, "dbo", "mytab%", "f%");
            else
                rs = dbmd.getColumns(null, dbmd.getUserName(), "mytab%", "f%");
            System.out.println("Get column name:");
            while (rs.next())
            {
                // Columns 3 and 4 of a getColumns row are TABLE_NAME and COLUMN_NAME, so mytab2
                // with f1 and f2 prints as two lines.
                System.out.println(rs.getString(3) + "  " + rs.getString(4));
            }
            rs.close();
            if (dbtype.equalsIgnoreCase("mssql"))
                rs = dbmd.getIndexInfo(dbname, "dbo", "mytab2", false, false);
            else
                rs = dbmd.getIndexInfo(null, dbmd.getUserName(), "mytab2", false, false);
            System.out.println("Get index info for mytab2:");
            while (rs.next())
            {
                // Columns 3, 6 and 9 are TABLE_NAME, INDEX_NAME and COLUMN_NAME; a statistics row,
                // if the driver returns one, prints with a null index name.
                System.out.println(rs.getString(3) + " " + rs.getString(6) + " " + rs.getString(9));
            }
            rs.close();
        }
        catch (SQLException se)
        {
            System.out.println("SQLException occurred in table query");
            System.out.println("SQLState:   " + se.getSQLState());
            System.out.println("Message:    " + se.getMessage());
            System.out.println("Error code: " + se.getErrorCode());
            lw.logMessage("SQLException occurred in table query");
            lw.logMessage("SQLState:   " + se.getSQLState());
            lw.logMessage("Message:    " + se.getMessage());
            lw.logMessage("Error code: " + se.getErrorCode());
        }
        // The separator is written both after a complete listing and after a swallowed exception,
        // so each call ends the same way in the log.
        lw.logMessage("==========================");
        System.out.println("==========================");
    }

	public static void main(String args[])
	{
        XAConnection xaCon = null;
        XAResource xaRes = null;
        Connection con = null;
        DatabaseMetaData dbmd = null;
        Statement stmt = null;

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
		String testType = null;

        boolean spyOn = false;
        boolean xactStarted = false;
        boolean dbCreated = false;

        int debugLevel = 0;
        int ret = 0;

        // Every setting comes from a -D system property with a default, so the test runs with no
        // arguments; args is never read.
        dbtype = System.getProperty("dbtype", "progress");
        dbname = System.getProperty("dbname", "testdb");
        host = System.getProperty("host", "dbhost.example");
        service = System.getProperty("service", "1433");
        username = System.getProperty("username", "sa");
        password = System.getProperty("password", "changeme");
        spyLogFile = System.getProperty("spylogfile", "spy.log");
        spyOnTxt = System.getProperty("spyon", "false");
        debugLevelText = System.getProperty("debuglevel", "0");
        finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
        failText = System.getProperty("fail", DEFFAILTXT);
        testType = System.getProperty("testtype", DEFTESTTYPE);
		
		// The comparison is case-insensitive, so NEGATIVE is accepted, while any other value is
		// reported and replaced by positive.
		if (!(testType.equalsIgnoreCase(DEFTESTTYPE) || testType.equalsIgnoreCase("negative")))
		{
			System.out.println("Invalid test type");
			System.out.println("Assuming " + DEFTESTTYPE);
			testType = DEFTESTTYPE;
		}

        if (!(spyOnTxt.equalsIgnoreCase("yes") ||
              spyOnTxt.equalsIgnoreCase("no") ||
              spyOnTxt.equalsIgnoreCase("true") ||
              spyOnTxt.equalsIgnoreCase("false")))
        {
            System.out.println("Invalid spy setting " + spyOnTxt);
            System.out.println("Assuming false");
            spyOnTxt = "false";
        }
        // Only yes or true turn spying on. For example, spyon=YES gives true, while spyon=maybe is
        // reported, rewritten to false, and gives false.
        spyOn = spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true");

        try
        {
            // A value such as 7 raises the range exception. That is an IllegalArgumentException,
            // not its NumberFormatException subclass, so the catch below lets it escape main
            // uncaught. A value such as abc is rethrown with the numeric message.
            debugLevel = Integer.parseInt(debugLevelText);
            if (debugLevel < 0 || debugLevel > 5)
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }
		
		// ROLLBACK is accepted as well, while a value such as abort is reported and becomes
		// commit.
		if (!(finalAnswer.equalsIgnoreCase(DEFFINALANSWER) || finalAnswer.equalsIgnoreCase("rollback")))
		{
			System.out.println("Invalid commit/rollback choice " + finalAnswer);
			System.out.println("Assuming " + DEFFINALANSWER);
			finalAnswer = DEFFINALANSWER;
		}

        // Only yes and true are later treated as a request to fail the branch; no and false both
        // lead to a normal end and prepare.
        if (!(failText.equalsIgnoreCase("yes") ||
              failText.equalsIgnoreCase("no") ||
              failText.equalsIgnoreCase("true") ||
              failText.equalsIgnoreCase("false")))
        {
            System.out.println("Invalid fail setting " + failText);
            System.out.println("Assuming false");
            failText = "false";
        }

		// The log writer is created only after validation, so the warnings printed above reach
		// standard output only.
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XADBMetaData test");
        helper.setLogWriter(lw);

        if (dbtype.equalsIgnoreCase("mssql"))
        {
            try
            {
                lw.logMessage("Connecting to MSSql instance");
                // Connects with an empty database name so the test database can be created before
                // the DataSource that points at it is bound.
                con = helper.getConnection(dbtype, "", host, service, username, password);
                lw.logMessage(3, "Creating statement");
                stmt = con.createStatement();
                lw.logMessage(3, "Creating database");
                stmt.executeUpdate("create database " + dbname);
                lw.logMessage("Database created");
                stmt.close();
                con.close();
                lw.logMessage("Closed statement and connection");
                // dbCreated is set only when this run created the database, so the drop at the end
                // never removes a database that already existed.
                dbCreated = true;
            }
            catch (SQLException ex)
            {
                // MSSQLDBEXISTS means the database is already there; the run continues with it and
                // dbCreated stays false, while any other error code ends the run.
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
                    System.exit(SQLEXCEPTION);
                }
            }
            catch (ClassNotFoundException cnfe)
            {
                lw.logMessage("Unable to instantiate JDBC driver class");
                System.out.println("Unable to instantiate JDBC driver class");
                System.exit(DRIVERNOTFOUND);
            }
        }

        try
        {
            lw.logMessage("Binding datasource");
            helper.bindDataSource(dbtype, dbname, host, service, username, password);
            System.out.println("Bound DataSource");
            lw.logMessage("Bound datasource");
        }
        catch (NamingException ne)
        {
            lw.logMessage("Naming exception binding DataSource");
            System.out.println("Naming exception binding DataSource");
            System.exit(NAMINGEXCEPTION);
        }
        catch (NumberFormatException nfe)
        {
            // This catch has to stay ahead of the IllegalArgumentException one, because that is
            // its superclass; in the reverse order this catch would be unreachable and would not
            // compile.
            lw.logMessage("Invalid numeric value supplied to DataSource");
            System.out.println("Invalid numeric value supplied to DataSource");
            System.exit(INVALIDVALUE);
        }
        catch (IllegalArgumentException iae)
        {
            lw.logMessage("Illegal argument supplied to DataSource");
            System.out.println("Illegal argument supplied to DataSource");
            System.exit(ILLEGALARGUMENT);
        }

		try
        {
            if (spyOn)
            {
                lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
                helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
            }

            lw.logMessage(3, "Obtaining XAConnection");
            xaCon = helper.getXAConnection(dbname);
            lw.logMessage(3, "Obtaining XAResource");
            xaRes = xaCon.getXAResource();
            lw.logMessage(3, "Obtaining Connection");
            // con is the connection whose work xaRes controls; its statements belong to the branch
            // only between start and end.
            con = xaCon.getConnection();
            lw.logMessage(3, "Obtaining Database Metadata Object");
            // dbmd stays tied to con, so both getMetaInfo calls must run before con is closed
            // further down.
            dbmd = con.getMetaData();
            lw.logMessage(3, "Creating Statement");
            stmt = con.createStatement();
            lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
            System.out.println("Got XAConnection, XAResource, Connection and Statement");
            xid = helper.getXid(1, dbname);
            lw.logMessage(3, "Got Xid for test");

            // TMNOFLAGS starts a new branch for this xid. xactStarted is set right after, so the
            // catch blocks know whether an end and rollback are still needed.
            xaRes.start(xid, XAResource.TMNOFLAGS);
            xactStarted = true;
            lw.logMessage(3, "Started XA transaction");
            lw.logMessage("==========================");
            System.out.println("Started XA transaction");
            System.out.println("==========================");
			
			// Net effect of these statements: mytab is created and dropped again, and mytab2 ends
			// with columns f1 and f2 and only index idxf1. The listing that follows shows this
			// from inside the branch.
			if (testType.equalsIgnoreCase(DEFTESTTYPE))
			{
				stmt.executeUpdate("create table mytab(f1 integer)");
				stmt.executeUpdate("drop table mytab");
				lw.logMessage(3, "Drop table mytab");
				System.out.println("Drop table mytab");
				stmt.executeUpdate("create table mytab2(f1 integer)");
				lw.logMessage(3, "Create table mytab2");
				System.out.println("Create table mytab2");
				stmt.executeUpdate("alter table mytab2 add f2 int");
				lw.logMessage(3, "add column f2 to mytab2");
				System.out.println("add column f2 to mytab2");
				stmt.executeUpdate("create index idxf1 on mytab2(f1) PRO_ACTIVE 'n'");
				lw.logMessage(3, "Create index idxf1 for mytab2");
				System.out.println("Create index idxf1 for mytab2");
				stmt.executeUpdate("create index idxf2 on mytab2(f2) PRO_ACTIVE 'n'");
				lw.logMessage(3, "Create index idxf2 for mytab2");
				System.out.println("Create index idxf2 for mytab2");
				stmt.executeUpdate("drop index idxf2 on mytab2");
				lw.logMessage(3, "Drop index idxf2 for mytab2");
				System.out.println("Drop index idxf2 for mytab2");
				
				XADBMetaData.getMetaInfo(dbmd, dbname, dbtype, lw);
			}
			
            if (failText.equalsIgnoreCase("yes") || failText.equalsIgnoreCase("true"))
            {
                // TMFAIL marks the branch rollback-only, so prepare is skipped. finalAnswer is
                // forced to rollback, so the ret == 0 path below rolls back whatever the
                // finalanswer property said.
                xaRes.end(xid, XAResource.TMFAIL);
                System.out.println("Called XAResource.end(xid, XAResource.TMFAIL)");
                lw.logMessage("Called XAResource.end(xid, XAResource.TMFAIL)");
                ret = 0;
                finalAnswer = "rollback";
            }
            else
            {
                xaRes.end(xid, XAResource.TMSUCCESS);
                System.out.println("Called XAResource.end()");
                lw.logMessage(3, "Called XAResource.end()");
                // prepare returns XAResource.XA_OK, which is 0, on a normal vote. XA_RDONLY means
                // the branch is already complete. Any other value takes the rollback branch below
                // instead of the commit/rollback choice.
                ret = xaRes.prepare(xid);
                System.out.println("Called XAResource.prepare()");
                lw.logMessage(3, "Called XAResource.prepare()");
            }

            // ret is 0 both after a successful prepare and after the TMFAIL branch, which sets it
            // explicitly. Only a nonzero prepare result other than XA_RDONLY reaches this rollback.
            if (ret == XAResource.XA_RDONLY)
            {
                System.out.println("Read-only branch completed by prepare");
                lw.logMessage("Read-only branch completed by prepare");
                xactStarted = false;
            }
            else if (ret != 0)
            {
                lw.logMessage("XAResource.prepare() failed with ret code " + ret);
                lw.logMessage("Transaction being rolled back");
                System.out.println("XAResource.prepare() failed with ret code " + ret);
                System.out.println("Transaction being rolled back");
                xaRes.rollback(xid);
                System.out.println("Transaction rolled back");
                lw.logMessage(3, "Transaction rolled back");
            }
            else
            {
                lw.logMessage("XAResource.prepare() succeeded");
                if (finalAnswer.equalsIgnoreCase(DEFFINALANSWER))
                {
                    // onePhase is false because the branch has already been prepared.
                    xaRes.commit(xid, false);
                    System.out.println("Transaction committed");
                    lw.logMessage("Transaction committed");
                    xactStarted = false;
                }
                else
                {
                    xaRes.rollback(xid);
                    System.out.println("Transaction rolled back");
                    lw.logMessage("Transaction rolled back");
                    xactStarted = false;
                }
            }
			// The second listing runs on the same connection after the branch is finished.
			// Comparing it with the first shows whether the DDL was kept or undone by the commit
			// or rollback.
			if (testType.equalsIgnoreCase(DEFTESTTYPE))
			{
				lw.logMessage("Check metadata after rollback/commit");
				System.out.println("Check metadata after rollback/commit");
				getMetaInfo(dbmd, dbname, dbtype, lw);
			}
            // The statement, the logical connection and then the XAConnection are closed in that
            // order; dbmd is not used after this point.
            stmt.close();
            con.close();
            xaCon.close();
            lw.logMessage(3, "Closed statement, connection and XAConnection");

            if (spyOn)
            {
                helper.spyOff(con);
            }

            // The DataSource for dbname is unbound before the database is dropped, so nothing
            // bound still refers to it afterwards.
            helper.unbindSources(dbname);

            // The drop needs a fresh plain connection, because the XA connection is already
            // closed.
            if (dbtype.equalsIgnoreCase("mssql") && dbCreated)
            {
                try
                {
                    lw.logMessage("Connecting to MSSql instance");
                    con = helper.getConnection(dbtype, "", host, service, username, password);
                    lw.logMessage(3, "Creating statement");
                    stmt = con.createStatement();
                    lw.logMessage(3, "Dropping database");
                    stmt.executeUpdate("drop database " + dbname);
                    stmt.close();
                    con.close();
                    lw.logMessage("Closed statement and connection");
                }
                catch (SQLException ex)
                {
                    System.out.println("SQL Exception received");
                    System.out.println("SQLState:   " + ex.getSQLState());
                    System.out.println("Message:    " + ex.getMessage());
                    System.out.println("Error code: " + ex.getErrorCode());
                    lw.logMessage("SQL Exception received");
                    lw.logMessage(5, "SQLState:   " + ex.getSQLState());
                    lw.logMessage(5, "Message:    " + ex.getMessage());
                    lw.logMessage(5, "Error code: " + ex.getErrorCode());
                    System.exit(SQLEXCEPTION);
                }
                catch (ClassNotFoundException cnfe)
                {
                }
            }

            lw.logMessage("Test completed");

        }
		catch (XAException xe)
		{
			System.out.println("XAException received");
			lw.logMessage("XAException received");
			xe.printStackTrace();
			// xaRes is null when the failure came before getXAResource. xactStarted is reset after
			// commit, after the ret == 0 rollback and in the read-only case, so in those cases no
			// second end or rollback is attempted.
			if (xaRes != null && xactStarted)
			{
				lw.logMessage("Rolling back transaction");
				System.out.println("Rolling back transaction");
				try
				{
					// end and rollback share one try, so if end fails the rollback is not
					// attempted and only the failure message is logged.
					xaRes.end(xid, XAResource.TMFAIL);
					xaRes.rollback(xid);
				}
				catch (XAException xe2)
				{
					lw.logMessage("Unable to complete transaction rollback");
					System.out.println("Unable to complete transaction rollback");
				}
			}
			System.exit(XAEXCEPTION);
		}
		catch (NamingException ne)
		{
			// Only the JTAHelper calls in the try can raise NamingException here, for example
			// while looking up the bound DataSource.
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (SQLException ex)
		{
			System.out.println("SQL Exception received");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " + ex.getSQLState());
            lw.logMessage("Message:    " + ex.getMessage());
            lw.logMessage("Error code: " + ex.getErrorCode());
            // An SQLException from the DDL leaves the branch open, so it is failed with TMFAIL and
            // rolled back before the exit, as in the XAException handler.
            if (xaRes != null && xactStarted)
			{
				lw.logMessage("Rolling back transaction");
				System.out.println("Rolling back transaction");
				try
				{
					xaRes.end(xid, XAResource.TMFAIL);
					xaRes.rollback(xid);
				}
				catch (XAException xe2)
				{
					System.out.println("Unable to complete transaction rollback");
					lw.logMessage("Unable to complete transaction rollback");
				}
			}
			System.exit(SQLEXCEPTION);
		}
	}
}
