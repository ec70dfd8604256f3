/*
 * Runs a stand-alone check of JDBC batch updates inside one XA transaction branch, configured
 * entirely through system properties. main validates the settings, optionally creates the database
 * on an MSSQL server, binds a DataSource through JTAHelper, then takes an XAConnection, its
 * XAResource and a Connection and starts a branch before creating mytab and seeding it with row
 * (1,1). An insert, an update and a delete then run as batches through a plain Statement, prepared
 * statements or stored-procedure calls. The branch is then either failed and rolled back, or
 * prepared and then committed or rolled back as requested. Finally the table is printed, resources
 * are closed, sources unbound and a database created by this run is dropped; failures print
 * details, roll back a branch that is still active and exit with a status per error kind.
 */
package jdbc.jta;

import java.sql.CallableStatement;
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
 * The exit codes and error-code constants used unqualified in main, such as SQLEXCEPTION and
 * MSSQLDBEXISTS, are not declared in this class and there are no static imports, so they reach
 * main through the JTAParent supertype.
 */
class XARSBatchUpdate implements JTAParent
{

    // Defaults
    public static final String DEFFINALANSWER = "commit";
    /**
     * With this default the branch is ended with TMSUCCESS and prepared rather than failed.
     */
    public static final String DEFFAILTXT = "false";
    /**
     * The default runs all three operations as one batch on a plain Statement.
     */
    public static final String DEFSTMTTYPE = "statement";
    /**
     * With the inline default every value is written into the SQL text and nothing is bound with
     * setInt.
     */
    public static final String DEFPARAMTYPE = "inline";
    /**
     * These three procedure texts are installed for any dbtype other than mssql, including the
     * default. Their bodies build the SQL by concatenating the integer arguments into the text and
     * run it through SQLIStatement.
     */
    public static final String PROINSERTSP = "CREATE PROCEDURE insertdata\n"+
                    "    (IN arg1 INTEGER, IN arg2 INTEGER)\n"+
                    "BEGIN\n"+
                    "    SQLIStatement insert_data = new SQLIStatement(\n"+
                    "        \"insert into mytab values (\"+arg1+\",\"+arg2 + \")\");\n"+
                    "    insert_data.execute();\n"+
                    "END\n";
    /**
     * Sets f1 to arg1 on rows whose f1 equals arg2, so the call with (5, 2) turns row (2,2) into
     * (5,2).
     */
    public static final String PROUPDATESP = "CREATE PROCEDURE updatedata\n"+
                               "    (IN arg1 INTEGER, IN arg2 INTEGER)\n"+
                               "BEGIN\n"+
                               "    SQLIStatement update_data = new SQLIStatement(\n"+
                               "        \"update mytab set f1=\"+arg1+\" where f1=\"+arg2);\n"+
                               "    update_data.execute();\n"+
                               "END\n";
    /**
     * Matches on both columns, so the call with (1, 1) removes only the seed row.
     */
    public static final String PRODELETESP = "CREATE PROCEDURE deletedata\n"+
                               "    (IN arg1 INTEGER, IN arg2 INTEGER)\n"+
                               "BEGIN\n"+
                               "    SQLIStatement delete_data = new SQLIStatement(\n"+
                               "        \"delete from mytab where f1=\"+arg1+\" and f2=\"+arg2);\n"+
                               "    delete_data.execute();\n"+
                               "END\n";
    /**
     * The MSSQL versions take the same two arguments in the same order, so the callable path
     * passes identical values whichever text was installed.
     */
    public static final String MSINSERTSP = "CREATE PROCEDURE insertdata\n"+
                               "    @arg1 integer, @arg2 integer\n"+
                               "AS\n"+
                               "    insert into mytab values (@arg1, @arg2)";
    public static final String MSUPDATESP = "CREATE PROCEDURE updatedata\n"+
                               "    @arg1 integer, @arg2 integer\n"+
                               "AS\n"+
                               "    update mytab set f1=@arg1 where f1=@arg2";
    public static final String MSDELETESP = "CREATE PROCEDURE deletedata\n"+
                               "    @arg1 integer, @arg2 integer\n"+
                               "AS\n"+
                               "    delete from mytab where f1=@arg1 and f2=@arg2";


	/**
	 * Takes no command-line arguments; every setting comes from system properties read below, and
	 * the process exits through System.exit with a specific status on any handled error.
	 */
	public static void main (String [] args)
	{
		XAConnection xaCon = null;
		XAResource xaRes = null;
		Connection con = null;
		DatabaseMetaData dbmd = null;
		Statement stmt = null;
		PreparedStatement pst1 = null;
		PreparedStatement pst2 = null;
		PreparedStatement pst3 = null;
		CallableStatement cst1 = null;
		CallableStatement cst2 = null;
		CallableStatement cst3 = null;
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
		String statementType = null;
		String paramType = null;
		String finalAnswer = null;
		String failText = null;
		boolean spyOn = false;
		boolean xactStarted = false;
		boolean dbCreated = false;
		int debugLevel = 0;
		int ret = 0;
		// Holds the update counts of the most recent executeBatch and is overwritten by each
		// batch.
		int uc[] = null;

        // Each property falls back to its default when unset, so the test runs against the default
        // database with no properties at all.
        dbtype = System.getProperty("dbtype", "progress");
        dbname = System.getProperty("dbname", "testdb");
        host = System.getProperty("host", "db-host.example");
        service = System.getProperty("service", "1433");
        username = System.getProperty("username", "sa");
        password = System.getProperty("password", "changeme");
        spyLogFile = System.getProperty("spylogfile", "spy.log");
        spyOnTxt = System.getProperty("spyon", "false");
        debugLevelText = System.getProperty("debuglevel", "0");
        statementType = System.getProperty("statement", DEFSTMTTYPE);
        paramType = System.getProperty("paramtype", DEFPARAMTYPE);
        finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
        failText = System.getProperty("fail", DEFFAILTXT);

        // Only yes, no, true or false are accepted, in any case; a value such as "on" prints a
        // warning and is treated as false.
        if (spyOnTxt.equalsIgnoreCase("yes") ||
            spyOnTxt.equalsIgnoreCase("no") ||
            spyOnTxt.equalsIgnoreCase("true") ||
            spyOnTxt.equalsIgnoreCase("false"))
        {
            //All good
        }
        else
        {
            System.out.println("Invalid spy setting "+spyOnTxt);
            System.out.println("Assuming false");
            spyOnTxt = "false";
        }

        // "no" passes validation above but leaves spying off, as does any replaced invalid value.
        spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

        try
        {
            // These exceptions are thrown before any try block, so a bad level ends main at once;
            // for example "7" fails the range check and "abc" fails parsing.
            debugLevel = Integer.parseInt(debugLevelText);
            if (debugLevel<0 || debugLevel>5)
            {
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
            }
        }
        catch (NumberFormatException nfe)
        {
            // A non-numeric value is reported with the same code as an out-of-range one.
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }
        

        // Anything other than commit or rollback, in any case, falls back to commit; this choice
        // only matters when prepare succeeds.
        if (finalAnswer.equalsIgnoreCase("commit") ||
            finalAnswer.equalsIgnoreCase("rollback"))
        {
            // All good
        }
        else
        {
            System.out.println("Invalid commit/rollback choice "+finalAnswer);
            System.out.println("Assuming commit");
            finalAnswer = "commit";
        }

        // Validated like the spy setting; only yes or true later selects the TMFAIL path.
        if (failText.equalsIgnoreCase("yes") ||
            failText.equalsIgnoreCase("no") ||
            failText.equalsIgnoreCase("true") ||
            failText.equalsIgnoreCase("false"))
        {
            // All good
        }
        else
        {
            System.out.println("Invalid fail setting "+failText);
            System.out.println("Assuming false");
            failText = "false";
        }

       // Unlike the other settings, an unknown statement or parameter type stops the run instead
       // of falling back to a default.
       if (!statementType.equalsIgnoreCase("statement") &&
           !statementType.equalsIgnoreCase("prepared") &&
           !statementType.equalsIgnoreCase("callable"))
       {
           throw new IllegalArgumentException("JTAINVSTMT - Statement type must be statement or prepared");
       }

       if (!paramType.equalsIgnoreCase("inline") &&
           !paramType.equalsIgnoreCase("mixed"))
       {
           throw new IllegalArgumentException("JTAINVSTMT - Parameter type must be inline or mixed");
       }

        // The log writer is created after validation, so the validation warnings above go only to
        // standard output.
        lw = new LogWriter(debugLevel);
        lw.logMessage("Starting XARSBatchUpdate test");
        helper.setLogWriter(lw);

        // For MSSQL the target database must exist before a DataSource can be bound to it, so it
        // is created first through a plain connection.
        if (dbtype.equalsIgnoreCase("mssql"))
        {
            try
            {
                lw.logMessage("Connecting to MSSql instance");
                // The empty database name connects to the server itself, because the database
                // being created cannot be named yet.
                con = helper.getConnection(dbtype, "", host, service, username, password);
                lw.logMessage(3, "Creating statement");
                stmt = con.createStatement();
                lw.logMessage(3, "Creating database");
                stmt.executeUpdate("create database "+dbname);
                lw.logMessage("Database created");
                stmt.close();
                con.close();
                lw.logMessage("Closed statement and connection");
                // Set only when creation succeeds, so the drop at the end removes only a database
                // this run made.
                dbCreated = true;
            }
            catch (SQLException ex)
            {
                // 1801: database already exists
                if (ex.getErrorCode() != MSSQLDBEXISTS)
                {
                    // Reached only for errors other than already-exists; when the database already
                    // exists the run carries on with dbCreated still false, and that database is
                    // kept afterwards.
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
            // Bind the source(s)
            lw.logMessage("Binding datasource");
            // Each failure kind from binding maps to its own exit status, and the run stops before
            // any XA work.
            helper.bindDataSource(dbtype, dbname, host, service, username, password);
            System.out.println("Bound DataSource");
            lw.logMessage("Bound datasource");
		}
		catch (javax.naming.NamingException ne)
		{
			lw.logMessage("Naming exception binding DataSource");
			System.out.println("Naming exception binding DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (java.lang.NumberFormatException nfe)
		{
			lw.logMessage("Invalid numeric value supplied to DataSource");
			System.out.println("Invalid numeric value supplied to DataSource");
			System.exit(INVALIDVALUE);
		}
		catch (java.lang.IllegalArgumentException iae)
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
                // Spy attributes are set on the bound DataSource before the XAConnection is taken,
                // so they apply to the connection used below.
                helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
            }
            
            // Obtain the XA connection, resource, connection and statement
            lw.logMessage(3, "Obtaining XAConnection");
            // The XAResource and the Connection both come from this one XAConnection, so work on
            // con belongs to whatever branch xaRes has started.
            xaCon = helper.getXAConnection(dbname);
            lw.logMessage(3, "Obtaining XAResource");
            xaRes = xaCon.getXAResource();
            lw.logMessage(3, "Obtaining Connection");
            con = xaCon.getConnection();
            lw.logMessage(3, "Creating Statement");
            stmt = con.createStatement();
            lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
            System.out.println("Got XAConnection, XAResource, Connection and Statement");

			// The same Xid must be passed to start, end, prepare and commit or rollback for them
			// to act on one branch.
			xid = helper.getXid(1, dbname);
			lw.logMessage(3, "Got Xid for test");

			// The branch starts before the table is created, so the DDL, the seed row, any
			// procedures and the batches all fall inside it and are undone together on rollback.
			xaRes.start(xid, XAResource.TMNOFLAGS);
			xactStarted = true;
			lw.logMessage(3, "Started XA transaction");
			System.out.println("Start XA transaction");

            // Seeds row (1,1), which the later delete removes.
            stmt.executeUpdate("create table mytab(f1 integer, f2 integer)");
            stmt.executeUpdate("insert into mytab values (1, 1)");
            System.out.println("Created table and inserted record");
            lw.logMessage(3, "Created table and inserted record");
            // Procedures are installed only for the callable path, after the table they reference
            // exists.
            if (statementType.equalsIgnoreCase("callable"))
            {
                if (dbtype.equalsIgnoreCase("mssql"))
                {
                    stmt.executeUpdate(MSINSERTSP);
                    stmt.executeUpdate(MSUPDATESP);
                    stmt.executeUpdate(MSDELETESP);
                }
                else
                {
                    stmt.executeUpdate(PROINSERTSP);
                    stmt.executeUpdate(PROUPDATESP);
                    stmt.executeUpdate(PRODELETESP);
                }
            }
    
            // All three statements share one batch on one Statement. From the seed (1,1), the
            // insert adds (2,2), the update turns it into (5,2) and the delete removes (1,1), so
            // each matches one row and the table ends holding only (5,2).
            if (statementType.equalsIgnoreCase("statement"))
            {
                stmt.addBatch("insert into mytab values(2, 2)");
                lw.logMessage(3, "Add insert into mytab values of 2, 2");
                System.out.println("Add insert into mytab values of 2, 2");
                stmt.addBatch("update mytab set f1=5 where f1=2");
                lw.logMessage(3, "Add update mytab set f1=5 where f1=2");
                System.out.println("Add update mytab set f1=5 where f1=2");
                stmt.addBatch("delete from mytab where f1=1 and f2=1");
                lw.logMessage(3, "Add delete from mytab where f1=1 and f2=1");
                System.out.println("Add delete from mytab where f1=1 and f2=1");
                uc = stmt.executeBatch();
                lw.logMessage(3, "Execute Batch");
                System.out.println("Execute Batch");
                // One count is printed per batched command, three on this path.
                for (int n=0; n<uc.length; ++n)
                {
                    System.out.println("The update count: "+uc[n]);
                    lw.logMessage("The update count: "+uc[n]);
                }
            }

            // Each operation gets its own PreparedStatement and its own batch of one entry,
            // executed in order, so each counts array has length one.
            if (statementType.equalsIgnoreCase("prepared"))
            {
                lw.logMessage(3, "Add insert into mytab value of 2, 2");
                System.out.println("Add insert into mytab value of 2, 2");
                // In mixed mode the insert binds only its second value, giving the same row (2,2)
                // as the inline text.
                if (paramType.equalsIgnoreCase("inline"))
                {
                    pst1 = con.prepareStatement("insert into mytab values(2, 2)");
                }
                else
                {
                    pst1 = con.prepareStatement("insert into mytab values(2, ?)");
                    pst1.setInt(1, 2);
                }
                // addBatch records the current text and bindings as a single batch entry.
                pst1.addBatch();
                uc = pst1.executeBatch();
                for (int n=0; n<uc.length; ++n)
                {
                    System.out.println("The update count: "+uc[n]+" ");
                    lw.logMessage("The update count: "+uc[n]+" ");
                }

                lw.logMessage(3, "Add update mytab set f1=5 where f1=2");
                System.out.println("Add update mytab set f1=5 where f1=2");
                if (paramType.equalsIgnoreCase("inline"))
                {
                    pst2 = con.prepareStatement("update mytab set f1=5 where f1=2");
                }
                else
                {
                    // Mixed mode binds the new f1 value 5 while keeping the match on 2 inline.
                    pst2 = con.prepareStatement("update mytab set f1=? where f1=2");
                    pst2.setInt(1, 5);
                }
                pst2.addBatch();
                uc = pst2.executeBatch();
                for (int n=0; n<uc.length; ++n)
                {
                    System.out.println("The update count: "+uc[n]+" ");
                    lw.logMessage("The update count: "+uc[n]+" ");
                }
                lw.logMessage(3, "Add delete from mytab where f1=1 and f2=1");
                System.out.println("Add delete from mytab where f1=1 and f2=1");
                if (paramType.equalsIgnoreCase("inline"))
                {
                    pst3 = con.prepareStatement("delete from mytab where f1=1 and f2=1");
                }
                else
                {
                    // Both delete values are bound in mixed mode, matching the seed row (1,1).
                    pst3 = con.prepareStatement("delete from mytab where f1=? and f2=?");
                    pst3.setInt(1, 1);
                    pst3.setInt(2, 1);
                }
                pst3.addBatch();
                uc = pst3.executeBatch();
                for (int n=0; n<uc.length; ++n)
                {
                    System.out.println("The update count: "+uc[n]+" ");
                    lw.logMessage("The update count: "+uc[n]+" ");
                }
                // The three statements are closed only after all three batches have run.
                pst1.close();
                pst2.close();
                pst3.close();
            }

            // Mirrors the prepared path through the installed procedures, one batch of one call
            // per operation, giving the same row changes.
            if (statementType.equalsIgnoreCase("callable"))
            {
                lw.logMessage(3, "Add insert into mytab value of 2, 2");
                System.out.println("Add insert into mytab value of 2, 2");
                if (paramType.equalsIgnoreCase("inline"))
                {
                    // MSSQL is called with its exec syntax; other databases use the JDBC call
                    // escape.
                    if (dbtype.equalsIgnoreCase("mssql"))
                    {
                        cst1 = con.prepareCall("exec insertdata 2, 2");
                    }
                    else
                    {
                        cst1 = con.prepareCall("{call insertdata (2, 2)}");
                    }
                }
                else
                {
                    if (dbtype.equalsIgnoreCase("mssql"))
                    {
                        cst1 = con.prepareCall("exec insertdata 2, ?");
                    }
                    else
                    {
                        cst1 = con.prepareCall("{call insertdata (2, ?)}");
                    }
                    // The single placeholder is the second procedure argument, so it receives 2.
                    cst1.setInt(1, 2);
                }
                cst1.addBatch();
                uc = cst1.executeBatch();
                for (int n=0; n<uc.length; ++n)
                {
                    System.out.println("The update count: "+uc[n]+" ");
                    lw.logMessage("The update count: "+uc[n]+" ");
                }

                lw.logMessage(3, "Add update mytab set f1=5 where f1=2");
                System.out.println("Add update mytab set f1=5 where f1=2");
                if (paramType.equalsIgnoreCase("inline"))
                {
                    if (dbtype.equalsIgnoreCase("mssql"))
                    {
                        cst2 = con.prepareCall("exec updatedata 5, 2");
                    }
                    else
                    {
                        cst2 = con.prepareCall("{call updatedata (5, 2)}");
                    }
                }
                else
                {
                    if (dbtype.equalsIgnoreCase("mssql"))
                    {
                        cst2 = con.prepareCall("exec updatedata ?, 2");
                    }
                    else
                    {
                        cst2 = con.prepareCall("{call updatedata (?, 2)}");
                    }
                    // Here the placeholder is the first argument, the new f1 value 5, while the
                    // match value 2 stays inline.
                    cst2.setInt(1, 5);
                }
                cst2.addBatch();
                uc = cst2.executeBatch();
                for (int n=0; n<uc.length; ++n)
                {
                    System.out.println("The update count: "+uc[n]+" ");
                    lw.logMessage("The update count: "+uc[n]+" ");
                }

                lw.logMessage(3, "Add delete from mytab where f1=1 and f2=1");
                System.out.println("Add delete from mytab where f1=1 and f2=1");
                if (paramType.equalsIgnoreCase("inline"))
                {
                    if (dbtype.equalsIgnoreCase("mssql"))
                    {
                        cst3 = con.prepareCall("exec deletedata 1, 1");
                    }
                    else
                    {
                        cst3 = con.prepareCall("{call deletedata (1, 1)}");
                    }
                }
                else
                {
                    if (dbtype.equalsIgnoreCase("mssql"))
                    {
                        cst3 = con.prepareCall("exec deletedata ?, ?");
                    }
                    else
                    {
                        cst3 = con.prepareCall("{call deletedata (?, ?)}");
                    }
                    // Both arguments are bound in mixed mode, selecting the seed row (1,1).
                    cst3.setInt(1, 1);
                    cst3.setInt(2, 1);
                }
                cst3.addBatch();
                uc = cst3.executeBatch();
                for (int n=0; n<uc.length; ++n)
                {
                    System.out.println("The update count: "+uc[n]+" ");
                    lw.logMessage("The update count: "+uc[n]+" ");
                }
                cst1.close();
                cst2.close();
                cst3.close();
            }
    
            // The fail option skips prepare entirely: the branch is marked failed at end and
            // rolled back at once.
            if (failText.equalsIgnoreCase("yes") || failText.equalsIgnoreCase("true"))
            {
				// Ending with TMFAIL marks the branch as failed, so the following rollback is its
				// only allowed outcome.
				xaRes.end(xid, XAResource.TMFAIL);
				System.out.println("Called XAResource.end(xid, XAResource.TMFAIL)");
				lw.logMessage("Called XAResource.end(xid, XAResource.TMFAIL)");
				xaRes.rollback(xid);
				System.out.println("Transaction rolled back");
				lw.logMessage("Transaction rolled back");
				// With the flag cleared and ret left at 0, neither branch of the check below runs,
				// and the outer handlers skip their rollback.
				xactStarted = false;
				ret = 0;
			}
			else
			{
                // The branch must be ended with TMSUCCESS before prepare can be called on it.
                xaRes.end(xid, XAResource.TMSUCCESS);
                System.out.println("Called XAResource.end()");
                lw.logMessage(3, "Called XAResource.end()");
                // The prepare result decides below between the requested outcome and a forced
                // rollback.
                ret = xaRes.prepare(xid);
                System.out.println("Called XAResource.prepare()");
                lw.logMessage(3, "Called XAResource.prepare()");
			}

            // A zero here means either the branch was ended with TMFAIL, where ret is forced to 0,
            // prepare is skipped and the branch is already rolled back, or prepare returned XA_OK.
            // Any other prepare result takes the rollback path instead.
            if (ret != 0)
            {
            	lw.logMessage("XAResource.prepare() failed with ret code "+ret);
            	lw.logMessage("Transaction being rolled back");
                System.out.println("XAResource.prepare() failed with ret code "+ret);
                System.out.println("Transaction being rolled back");
                xaRes.rollback(xid);
                System.out.println("Transaction rolled back");
                lw.logMessage(3, "Transaction rolled back");
            }
            else if (xactStarted)
            {
            	lw.logMessage("XAResource.prepare() succeeded");
                if (finalAnswer.equalsIgnoreCase("commit"))
                {
                    // Passing false asks for the second phase of a two-phase commit, which is what
                    // follows the prepare above.
                    xaRes.commit(xid, false);
                    System.out.println("Transaction committed");
                    lw.logMessage("Transaction committed");
                    // Clearing the flag keeps the outer handlers from calling end and rollback
                    // again on a branch that is already finished. It is not cleared on the
                    // rollback after a failed prepare.
                    xactStarted = false;
                }
                else
                {
                    // With rollback requested, a successful prepare is still followed by a
                    // rollback, so the batch changes are undone.
                    xaRes.rollback(xid);
                    System.out.println("Transaction rolled back");
                    lw.logMessage("Transaction rolled back");
                    xactStarted = false;
                }
            }

            // This query runs on the same connection after the branch is finished. After a commit
            // it should show only (5,2); after a rollback the table creation is undone as well, so
            // the query can fail instead.
            System.out.println("Checking batch update in database");
            lw.logMessage("Checking batch update in database");
                
            try
            {
                rs = stmt.executeQuery("select * from mytab");
                lw.logMessage("Get the result set");
                while (rs.next())
                {
                    System.out.println("Row: "+rs.getInt(1)+", "+rs.getInt(2));
                }
                rs.close();
            }
            catch (SQLException se)
            {
                // A table-not-found error is the expected result after a rollback, so it is only
                // reported and the run continues to cleanup.
                if (se.getErrorCode() == PROTABNOTFOUND)
                {
                    System.out.println("Table not found");
                    lw.logMessage("Table not found");
                }
                else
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
            }
        
            // The statement and connection are closed before the XAConnection they came from.
            stmt.close();
            con.close();
            xaCon.close();
			lw.logMessage(3, "Closed statement, connection and XAConnection");

			if (spyOn)
			{
	            // Spying is switched off only when it was switched on above.
	            helper.spyOff(con);
			}
			// Unbinding reverses bindDataSource for the same database name.
			helper.unbindSources(dbname);

		    // A database that existed before the run leaves dbCreated false and is not dropped.
		    if (dbtype.equalsIgnoreCase("mssql") && dbCreated)
		    {
		        try
		        {
				    lw.logMessage("Connecting to MSSql instance");
				    con = helper.getConnection(dbtype, "", host, service, username, password);
				    lw.logMessage(3, "Creating statement");
				    stmt = con.createStatement();
				    lw.logMessage(3, "Dropping database");
				    stmt.executeUpdate("drop database "+dbname);
				    stmt.close();
				    con.close();
				    lw.logMessage("Closed statement and connection");
		        }
		        catch (SQLException ex)
		        {
		            System.out.println("SQL Exception received");
		            System.out.println("SQLState:   "+ex.getSQLState());
		            System.out.println("Message:    "+ex.getMessage());
		            System.out.println("Error code: "+ex.getErrorCode());
				    lw.logMessage("SQL Exception received");
				    // Unlike the creation step, the details here are logged with a level argument
				    // of 5.
				    lw.logMessage(5, "SQLState:   "+ex.getSQLState());
				    lw.logMessage(5, "Message:    "+ex.getMessage());
				    lw.logMessage(5, "Error code: "+ex.getErrorCode());
		            System.exit(SQLEXCEPTION);
		        }
		        catch (ClassNotFoundException cnfe) {}
		    }

			// Only reached when every step above, including the optional drop, completed without
			// an exception escaping.
			lw.logMessage("Test completed");
		}
		catch (XAException xe)
		{
             // The stack trace is printed before any rollback attempt, so it shows the original XA
             // failure.
             System.out.println("XAException received");
             lw.logMessage("XAException received");
        	 xe.printStackTrace();
             // Rollback is attempted only while the branch is still active; after a commit, a
             // failed-and-rolled-back branch or an explicit rollback the flag is false and the
             // branch is left alone.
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
                 	lw.logMessage("Unable to complete transaction rollback");
                    System.out.println("Unable to complete transaction rollback");
                 }
             }
			 // The XA exit status is used even when the rollback above also failed.
			 System.exit(XAEXCEPTION);
		}
		catch (javax.naming.NamingException ne)
		{
			// Reached when one of the helper calls inside the main block raises a naming error,
			// such as while taking the XAConnection.
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (SQLException ex)
		{
			// Any SQL failure inside the main block, including one from a batch, ends up here
			// unless it came from the table query, which has its own handler.
			System.out.println("SQL Exception received");
			System.out.println("SQLState:   "+ex.getSQLState());
			System.out.println("Message:    "+ex.getMessage());
			System.out.println("Error code: "+ex.getErrorCode());
			ex.printStackTrace();
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState:   "+ex.getSQLState());
			lw.logMessage("Message:    "+ex.getMessage());
			lw.logMessage("Error code: "+ex.getErrorCode());
            // The same end-with-TMFAIL and rollback sequence as the XA handler frees a branch left
            // active by the failed statement.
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
			// Exits with the SQL status whether or not the rollback succeeded.
			System.exit(SQLEXCEPTION);
		}
	}
}
