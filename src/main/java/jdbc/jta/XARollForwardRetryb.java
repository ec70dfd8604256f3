/*
 * Resolves a run of in-doubt XA transactions on one database and reports any failure through the
 * process exit status. main reads its settings from system properties, normalises the spy switch
 * and parses the numeric values. It then rebinds the datasource named by dbname. For each number
 * from startxid to endxid it opens a fresh XAConnection, rebuilds that transaction's xid against
 * sourcedb, and either commits or rolls it back before closing the connection. Unbinding happens
 * last, and only after every xid has been resolved.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * This test is designed to test recovery to force completion of
 * in-doubt transactions.  It is designed to emulate the following
 * situation.  Following a first phase failure all XA resources
 * were rolled forward to avoid possible heuristic consequences.
 * As part of this roll forward one or more XA resources were
 * unavailable and the transactions were left in-doubt.  This
 * test will attempt to resolve the in-doubt transactions.
 *
 * The transactions to resolve are identified by the startxid and endxid
 * parameters (defaults 16 and 20); the xids are built against sourcedb.
 *
 * finalaction can be commit or rollback (default commit); any value other
 * than commit results in a rollback.
 * The spyon parameter is an optional parameter (default setting is OFF).
 * Any other spyon settings will not result in an error but the spy settings
 * will be ignored.
 *
 * The datasource is explicitly bound and unbound by this test.  One connection
 * per transaction is obtained (using an XAData source) and the transaction is
 * forced to completion.
 */

class XARollForwardRetryb
{
    /**
     * Exit status values; main passes NAMINGEXCEPTION, INVALIDVALUE, ILLEGALARGUMENT, XAEXCEPTION
     * and SQLEXCEPTION to System.exit.
     */
    public static final int TESTSUCCESS = 0;
    public static final int TESTFAILURE = 1;
    public static final int NAMINGEXCEPTION = 2;
    public static final int INVALIDVALUE = 3;
    public static final int ILLEGALARGUMENT = 4;
    public static final int XAEXCEPTION = 5;
    public static final int SQLEXCEPTION = 6;
    public static final int DRIVERNOTFOUND = 7;
    public static final int INTERNALERROR = 8;
    public static final int PRORECLOCK = -210015;
    public static final int PROTABLOCK = -210005;
    public static final int PROREADONLY = -20105;
    public static final int PROSCHLOCK = -210065;
    public static final int PROTABNOTFOUND = -20005;
    public static final int PROTABLEEXISTS = -20041;
    /**
     * Defaults for the system properties read at the start of main when a property is not set.
     */
    public static final String DEFDBTYPE = "progress";
    public static final String DEFDBNAME = "testdb";
    public static final String DEFUSERNAME = "testuser";
    public static final String DEFHOST = "localhost";
    public static final String DEFSERVICE = "9999";
    public static final String DEFPASSWORD = "xxx";
    public static final String DEFLOGFILE = "spy.log";
    public static final String DEFSPYTXT = "false";
    public static final String DEFDEBUGLEVEL = "0";
    public static final String DEFSPYSWITCH = "false";


    public static void main (String []argv)
    {
        XAConnection xaCon = null;
        XAResource   xaRes = null;
        Connection   con  = null;
        PreparedStatement stmt  = null;
        XidImpl xid = null;
        String tabname = "";
        String stmtInsert = "";
        int i = 0;
        int j = 0;
        int ncount = 0;
        int ret = 0;
        JTAHelper helper = new JTAHelper();
        LogWriter lw = null;

        String dbtype = null;
        String dbname = null;
        String sourcedb = null;
        String host = null;
        String service = null;
        String username = null;
        String password = null;
        String spyLogFile = null;
        String spyOnTxt = null;
        String debugLevelText = null;

        String startxidText = null;
        String endxidText = null;
        String finalaction = null;
        String username2 = System.getProperty("user.name");
        boolean spyOn = false;
        int debugLevel = 0;
        int startxid = 0;
        int endxid = 0;

        dbtype = System.getProperty("dbtype", DEFDBTYPE);
        dbname = System.getProperty("dbname", DEFDBNAME);
        host = System.getProperty("host", DEFHOST);
        service = System.getProperty("service", DEFSERVICE);
        username = System.getProperty("username", DEFUSERNAME);
        password = System.getProperty("password", DEFPASSWORD);
        spyLogFile = System.getProperty("spylogfile", DEFLOGFILE);
        spyOnTxt = System.getProperty("spyon", DEFSPYSWITCH);
        debugLevelText = System.getProperty("debuglevel", DEFDEBUGLEVEL);
        startxidText = System.getProperty("startxid", "16");
        endxidText = System.getProperty("endxid", "20");
        finalaction = System.getProperty("finalaction", "commit");
        // sourcedb defaults to testdb
        sourcedb =  System.getProperty("sourcedb", "testdb");

        // Any spy text other than yes, no, true or false (case ignored) is replaced with "false",
        // so a value such as "on" leaves spyOn false below.
        if (   ( ! (spyOnTxt.equalsIgnoreCase("yes")) )
            && ( ! (spyOnTxt.equalsIgnoreCase("no")) )
            && ( ! (spyOnTxt.equalsIgnoreCase("true")) )
            && ( ! (spyOnTxt.equalsIgnoreCase("false")) ))
        {
            System.out.println("Invalid spy setting " + spyOnTxt);
            System.out.println("Assuming false");
            spyOnTxt = "false";
        }

        // spyOn is true only for yes or true; no and false both turn it off.
        spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

        try
        {
            // All three values share one catch, so a non-numeric startxid or endxid, such as
            // "abc", also produces the "Debug level must be numeric" message. These
            // IllegalArgumentExceptions are not caught, so main ends before any logging is set up.
            startxid = (Integer.parseInt(startxidText));
            endxid = (Integer.parseInt(endxidText));
            debugLevel = (Integer.parseInt(debugLevelText));
            // Valid debug levels are 0 to 5 inclusive; 6 or -1 ends the run here.
            if ((debugLevel < 0) || (debugLevel > 5))
            {
                throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
            }
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }

        // The LogWriter can only be built after debugLevel is parsed, and the helper is given the
        // same writer so both log at one level.
        lw = new LogWriter(debugLevel);
        lw.logMessage("Starting XARollForwardRetryb test");
        helper.setLogWriter(lw);

        try
        {
            try
            {
                // unbind first in case a datasource with the same name already exists
                lw.logMessage("Unbind datasource");
                System.out.println("Unbind datasource");
                // A failure to unbind exits here with NAMINGEXCEPTION, so the outer
                // NamingException catch only sees failures from binding.
                helper.unbindSources(dbname);
            }
            catch (NamingException ne)
            {
                lw.logMessage("Naming exception unbind DataSource");
                System.out.println("Naming exception unbind DataSource");
                System.exit(NAMINGEXCEPTION);
            }

            // bind the datasource
            lw.logMessage("Binding datasource");
            // NumberFormatException is a subclass of IllegalArgumentException, so its catch below
            // must come before the IllegalArgumentException catch. Swapped, the more specific
            // catch would be unreachable and the code would not compile.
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

        // ncount numbers the connections from 1, independent of the xid number. With the defaults,
        // xid 16 uses connection 1 and xid 20 uses connection 5.
        ncount = 1;
        try
        {
            // The range is inclusive at both ends. If startxid is greater than endxid the loop
            // body never runs and the datasource is simply unbound.
            for (i=startxid; i<=endxid; i++)
            {
                System.out.println("=======================");
                System.out.println("Existing Transaction " + Integer.toString(i));
                // The suffix is appended to the name already built, so names accumulate. From
                // "spy.log" the first three iterations give "spy.log1", "spy.log12" and
                // "spy.log123".
                spyLogFile = spyLogFile + Integer.toString(ncount);
                if (spyOn)
                {
                    lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
                    // Spy attributes are set on the datasource before this iteration's connection
                    // is obtained from it.
                    helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
                }
                lw.logMessage("Obtaining XAConnection " + Integer.toString(ncount));
                System.out.println("=======================");
                System.out.println("Obtaining XAConnection " + Integer.toString(ncount));
                xaCon = helper.getXAConnection(dbname);
                lw.logMessage("Obtaining XAResource");
                System.out.println("Obtaining XAResource");
                xaRes = xaCon.getXAResource();

                System.out.println("Try getting xid");
                // The xid is rebuilt from the loop counter and sourcedb rather than dbname.
                xid = helper.getXid(i, sourcedb);

                lw.logMessage("Got Xid for test");
                System.out.println("Got Xid for test");

                if (finalaction.equalsIgnoreCase("commit"))
                {
                    System.out.println("commit transaction " + Integer.toString(i));
                    // The false onePhase flag requests the second phase of a two-phase commit for
                    // an already prepared branch.
                    xaRes.commit(xid, false);
                }
                else
                {
                    System.out.println("rollback transaction " + Integer.toString(i));
                    xaRes.rollback(xid);
                }
                // Each connection is closed before the next is opened. An exception earlier in the
                // iteration skips this close and goes to a catch that exits.
                xaCon.close();

                // ncount advances only after a transaction has been resolved and its connection
                // closed.
                ncount++;
            }

            // This is reached only when every xid in the range has completed. Each catch below
            // exits the process, so after a failure the datasource stays bound.
            helper.unbindSources(dbname);
            lw.logMessage("Test completed");
        }
        catch (XAException xe)
        {
            // The first failing commit or rollback stops the loop, and xids after it in the range
            // are left untouched.
            System.out.println("XAException received");
            lw.logMessage("XAException received");
            xe.printStackTrace();
            System.exit(XAEXCEPTION);
        }
        catch (NamingException ne)
        {
            // Raised by getXAConnection or the final unbind inside the loop's try block.
            lw.logMessage("Naming exception looking up DataSource");
            System.out.println("Naming exception looking up DataSource");
            System.exit(NAMINGEXCEPTION);
        }
        catch (SQLException ex)
        {
            // SQL errors, for example from obtaining the XAConnection, are printed and logged with
            // state, message and vendor code before exiting with SQLEXCEPTION.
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
}
