/*
 * Reads connection settings from JVM system properties, rebinds a named DataSource through
 * JTAHelper, then opens one XAConnection and lists the rows of pub."_Lock" whose lock name equals
 * the login. It then ends the XA branch named by the helper's Xid with commit or rollback, chosen
 * by the endtran property, and lists the login's lock rows a second time so the two counts can be
 * compared. The LogWriter built from the debuglevel property is shared with the helper. Failures
 * in binding, lookup, XA calls or the later SQL print details and exit the JVM with one of the
 * codes below.
 */
package jdbc.crypt;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;
import jdbc.jta.XidImpl;

/**
 * Test driver that lists the lock table rows owned by the DB login, ends the XA branch with commit
 * or rollback, then lists them again. Every failure ends the JVM through System.exit with one of
 * the codes below.
 */
class XALockMgtEncb
{
    // exit codes

    static public final int TESTSUCCESS = 0;
    static public final int TESTFAILURE = 1;
    static public final int NAMINGEXCEPTION = 2;
    static public final int INVALIDVALUE = 3;
    static public final int ILLEGALARGUMENT = 4;
    static public final int XAEXCEPTION = 5;
    static public final int SQLEXCEPTION = 6;
    static public final int DRIVERNOTFOUND = 7;
    static public final int INTERNALERROR = 8;

    // progress specific error codes.

    static public final int PRORECLOCK = -210015;
    static public final int PROTABLOCK = -210005;
    static public final int PROREADONLY = -20105;
    static public final int PROSCHLOCK = -210065;
    static public final int PROTABNOTFOUND = -20005;
    static public final int PROTABLEEXISTS = -20041;
   
    // default datasource information
    static public final String DEFDBTYPE = "progress";
    /**
     * Used by main whenever the matching system property (dbname, username, host, service,
     * password) is not set.
     */
    static public final String DEFDBNAME = "testdb";
    static public final String DEFUSERNAME = "ccall";
    static public final String DEFHOST = "localhost";
    static public final String DEFSERVICE = "9999";
    // the password should be supplied dynamically from the command
    static public final String DEFPASSWORD = "xxx";
 
    /**
     * Defaults for the spylogfile, spyon and debuglevel properties, kept as strings so a default
     * and a supplied value pass through the same validation in main.
     */
    static public final String DEFLOGFILE = "spy.log";
    static public final String DEFSPYTXT = "false";
    static public final String DEFDEBUGLEVEL = "0";
    static public final String DEFSPYSWITCH = "false";

    /**
     * Runs the whole test in sequence: settings, unbind and bind, connect, first lock listing, end
     * of the branch, second listing, close and unbind. Each stage needs the one before it, since
     * later stages use the helper binding and the XA objects set up earlier.
     */
    static public void main(String args[])
    {
	XAConnection xaCon1 = null;
	XAResource xaRes1 = null;
	Connection con1 = null;
	Statement stmt1 = null;
	String stmtStr1 = "";
	ResultSet rs = null;
	ResultSetMetaData rsmd = null;
	JTAHelper helper = new JTAHelper();
	XidImpl xid1 = null;
	LogWriter lw=null;
        String dbtype = null;
	String dbname = null;
	String host = null;
	String service = null;
	String password = null;
	String username = null;
	String spyLogFile = null;
        String spyOnTxt = null;
	String debugLevelText = null;
	String endtran = null;
	String realUser = System.getProperty("user.name");
	String quotedUser = null;
	String lockOwner = null;
	boolean spyOn = false;
 	// Never cleared, so each rollback handler runs whenever xaRes1 was obtained.
 	boolean xact1Started = true;
	int userLockCount=0, lockCount = 0;
	int ncols, debugLevel = 0;
	int ret = 0;
	int recordCount = -1;

	// retrieve connection parameters from JVM system properties
        dbtype = System.getProperty("dbtype", DEFDBTYPE);
	dbname = System.getProperty("dbname", DEFDBNAME);
	host = System.getProperty("host", DEFHOST);
	service = System.getProperty("service", DEFSERVICE);
	username = System.getProperty("username", DEFUSERNAME);
	// escape quotes for use inside SQL string literals
	quotedUser = username.replace("'", "''");
	password = System.getProperty("password", DEFPASSWORD);
	spyLogFile = System.getProperty("spylogfile", DEFLOGFILE);
	spyOnTxt = System.getProperty("spyon", DEFSPYTXT);
	debugLevelText = System.getProperty("debuglevel", DEFDEBUGLEVEL);
	// Any value other than commit, in any case, leads to rollback at the end of the test.
	endtran = System.getProperty("endtran","commit");
	// Values outside yes/no/true/false are reported and treated as false; for example, spyon=on
	// disables spying.
	if (!(spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("no")
	    || spyOnTxt.equalsIgnoreCase("true") || spyOnTxt.equalsIgnoreCase("false")))
	{
	    System.out.println("Invalid spy setting " + spyOnTxt);
	    System.out.println("Assuming false");
	    spyOnTxt = "false";
	}
	spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

	try
	{
	    // A non-numeric value or one outside 0..5 (for example debuglevel=7 or debuglevel=x)
	    // leaves main as an IllegalArgumentException rather than through System.exit, because it
	    // is thrown before any of the handlers below.
	    debugLevel = Integer.parseInt(debugLevelText);
	    if (debugLevel < 0 || debugLevel > 5)
	        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
	}
	catch(NumberFormatException nfe)
	{
	    throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
	}
	// The writer must exist before setLogWriter and before every later logMessage call.
	lw = new LogWriter(debugLevel);
	lw.logMessage("Starting XALockMgtEncb test");

	helper.setLogWriter(lw);

	// A NumberFormatException or IllegalArgumentException raised while binding each maps to its
	// own exit code, separate from naming failures.
	try
	{
            // remove existing binding in registry
            try
            { 
            	lw.logMessage("Unbind datasource");
            	System.out.println("Unbind datasource");
                // Unbinding first lets bindDataSource register dbname afresh; if the unbind fails,
                // the program exits before any bind is tried.
                helper.unbindSources(dbname);
            }
            catch (NamingException ne)
            {
		lw.logMessage("Naming exception unbind DataSource");
		System.out.println("Naming exception unbind DataSource");
                System.exit(NAMINGEXCEPTION);
            }

            lw.logMessage("Binding datasource");
            helper.bindDataSource(dbtype, dbname, host, service, username, password);
            System.out.println("Bound DataSource");
            lw.logMessage("Bound datasource");
	}
	catch(NamingException ne)
	{
	    lw.logMessage("Naming exception binding DataSource");
	    System.out.println("Naming exception binding DataSource");
	    System.exit(NAMINGEXCEPTION);
	}
	catch(NumberFormatException nfe)
	{
	    lw.logMessage("Invalid numeric value supplied to DataSource");
	    System.out.println("Invalid numeric value supplied to DataSource");
	    System.exit(INVALIDVALUE);
	}
	catch(IllegalArgumentException iae)
	{
	    lw.logMessage("Illegal argument supplied to DataSource");
	    System.out.println("Illegal argument supplied to DataSource");
	    System.exit(ILLEGALARGUMENT);
	}

	try
	{
	    // The inner try handles XA and naming errors, while SQL errors from any step fall to the
	    // outer handler, which also attempts a rollback.
	    try
	    {
		// turn on JDBCSpy if specified
		if (spyOn)
		{
		    lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
		    helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
		}

		// get the first datasource
		lw.logMessage(3, "Obtaining first XAConnection");
		xaCon1 = helper.getXAConnection(dbname);
		lw.logMessage(3, "Obtaining first XAResource");
		// xaRes1 and con1 both come from xaCon1, so the commit or rollback below addresses the
		// same resource that the statement works through.
		xaRes1 = xaCon1.getXAResource();
		lw.logMessage(3, "Obtaining first Connection");
		con1 = xaCon1.getConnection();
		lw.logMessage(3, "Setting AutoCommit to false on first connection");
		// With autocommit off, the lock queries do not commit locally on their own.
		con1.setAutoCommit(false);

		// create statements to access datasources
		lw.logMessage(3, "Creating first Statement");
		stmt1 = con1.createStatement();

		// get an XID for the test
		xid1 = helper.getXid(1, dbname);
		// xid1, branch number 1 for dbname, is the identifier that commit, rollback and end all
		// address below.
		lw.logMessage(3, "Got first Xid for test");

		// An SQLException in the first listing is only reported, so the test still reaches commit
		// or rollback, and userLockCount keeps whatever rows were counted before the failure.
		try
		{
		    // check the lock count at start
                    System.out.println("Checking lock count");
		    lw.logMessage("Checking lock count");
                    System.out.println("Expect error because there were online schema locks were kept by XT1 on previous run");
		    // quotedUser is the database login with single quotes doubled so that it fits inside
		    // the SQL literal.
		    rs = stmt1.executeQuery("select * from pub.\"_Lock\" where \"_Lock-Name\"='"+ quotedUser +"' order by \"_Lock-Id\",\"_Lock-Table\",\"_Lock-Type\"");
		    // The column count drives the print loop, so every column of each row is printed
		    // tab-separated, and each row adds one to userLockCount.
		    rsmd = rs.getMetaData();
     		    ncols = rsmd.getColumnCount();
     		    while (rs.next())
     		    {
     			for (int i=1; i <= ncols; i++)
     	                    System.out.print(rs.getString(i)+"\t");
     			System.out.println();
     			userLockCount++;
     		    }
     		    rs.close();
     		    System.out.println("userLockCount is " + Integer.toString(userLockCount));
                } 
                catch(SQLException ex)
                {
                   // Use SQLException detail attributes to determine 
                   // cause of error.
                   System.out.println("SQL Exception received");
                   System.out.println("SQLState:   " + ex.getSQLState());
                   System.out.println("Message:    " + ex.getMessage());
                   System.out.println("Error code: " + ex.getErrorCode());
		   lw.logMessage("SQL Exception received");
                   lw.logMessage("SQLState:   " + ex.getSQLState());
                   lw.logMessage("Message:    " + ex.getMessage());
                   lw.logMessage("Error code: " + ex.getErrorCode());
                }
		// now wrap up the test
		if (endtran.equalsIgnoreCase("commit"))
		{
		    // commit the transaction

		    System.out.println("Commits XT1's transaction");
		    lw.logMessage("Commits XT1's transaction");
		    // The false flag selects the second phase of a two-phase commit, so the resource
		    // manager must already hold xid1 as a prepared branch; this method calls neither start
		    // nor prepare itself.
		    xaRes1.commit(xid1,false);
		}
		else
		{
    		    // rollback the transaction
		    System.out.println("Rollback XT1's transaction");
		    lw.logMessage("Rollback XT1's transaction");
		    xaRes1.rollback(xid1);
		}



		// check the lock count after 1 tran
		System.out.println("Recheck the lock - Expect 0");
		lw.logMessage("Recheck the lock");
		// Reset so the second count covers only rows still held after the branch ends; the
		// printout expects 0.
		userLockCount=0;
		// This query has no ORDER BY, and an SQLException here is not caught locally, so it
		// reaches the outer handler, which attempts the rollback and exits with SQLEXCEPTION.
		rs = stmt1.executeQuery("select * from pub.\"_Lock\" where \"_Lock-Name\"='"+ quotedUser +"'");
		rsmd = rs.getMetaData();
 		ncols = rsmd.getColumnCount();
 		while (rs.next())
 		{
 			for (int i=1; i <= ncols; i++)
                            System.out.print(rs.getString(i)+"\t");
 			System.out.println();
 			userLockCount++;
 		}
 		rs.close();
 		System.out.println("userLockCount is " + Integer.toString(userLockCount));

		// close things
		stmt1.close();
		// Closing order is statement, then logical connection, then the XAConnection that produced
		// both.
		con1.close();
		xaCon1.close();
		// turn off JDBCSpy if spying
		if (spyOn)
		    helper.spyOff(con1);
		// Removes the dbname binding made at startup, so the next run starts from an empty
		// registry entry.
		helper.unbindSources(dbname);
		lw.logMessage("Test completed");
	    }
	    catch(XAException xe)
	    {
		System.out.println("XAException received");
		lw.logMessage("XAException received");
		xe.printStackTrace();
		// An XAException can only come from calls on xaRes1, so the null check guards the case
		// where it was never assigned. The branch is ended with TMFAIL and then rolled back, and a
		// second XA failure is only reported.
		if (xaRes1 != null && xact1Started)
		{
		    lw.logMessage("Rolling back first transaction");
		    System.out.println("Rolling back first transaction");
		    try
		    {
			xaRes1.end(xid1,XAResource.TMFAIL);
		        xaRes1.rollback(xid1);
		    }
		    catch(XAException xe2)
		    {
			lw.logMessage("Unable to complete first transaction rollback");
			System.out.println("Unable to complete first transaction rollback");
		    }
		}
		// Exit happens whether or not the cleanup rollback succeeded.
		System.exit(XAEXCEPTION);
	    }
	    catch(NamingException ne)
	    {
		lw.logMessage("Naming exception looking up DataSource");
		System.out.println("Naming exception looking up DataSource");
		System.exit(NAMINGEXCEPTION);
	    }
	}
	catch(SQLException ex)
	{
	    // Use SQLException detail attributes to determine cause of error
	    System.out.println("SQL Exception received");
	    System.out.println("SQLState:   " + ex.getSQLState());
	    System.out.println("Message:    " + ex.getMessage());
	    System.out.println("Error code: " + ex.getErrorCode());
	    lw.logMessage("SQL Exception received");
	    lw.logMessage("SQLState:   " + ex.getSQLState());
	    lw.logMessage("Message:    " + ex.getMessage());
	    lw.logMessage("Error code: " + ex.getErrorCode());
	    // This is the same cleanup as the XA handler, but it can run with xaRes1 still null if the
	    // failure came from setup. In that case it skips straight to the exit.
	    if (xaRes1 != null && xact1Started)
	    {
		lw.logMessage("Rolling back first transaction");
		System.out.println("Rolling back first transaction");
		try
		{
		    xaRes1.end(xid1,XAResource.TMFAIL);
		    xaRes1.rollback(xid1);
		}
		catch(XAException xe2)
		{
		    lw.logMessage("Unable to complete first transaction rollback");
		    System.out.println("Unable to complete first transaction rollback");
		}
	    }
	    System.exit(SQLEXCEPTION);
	}
    }
}
