/*
 * Runs a two-branch XA locking test against a DataSource bound in JNDI. It reads connection
 * settings and two SQL scripts, whose names come from system properties. It starts a first XA
 * branch and runs the first script in it. While that branch is still active, it starts a second
 * branch on a separate XAConnection, runs the second script there, and then ends, prepares and
 * rolls back that branch. It then ends and prepares the first branch, and prints and counts the
 * lock-table rows whose lock name equals the login user, before closing everything and unbinding
 * the DataSource. Naming, XA and SQL failures that reach the outer handlers end the process
 * through System.exit, and the XA and SQL handlers first try to roll back any branch still flagged
 * as started.
 */
package jdbc.jta;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;


/**
 * Holds only constants and a static main, and all test state lives in main's local variables.
 */
class XALockMgt5a {

    /**
     * Process exit statuses: main's handlers pass NAMINGEXCEPTION, INVALIDVALUE, ILLEGALARGUMENT,
     * XAEXCEPTION and SQLEXCEPTION to System.exit, while a run that reaches the end returns from
     * main without calling System.exit.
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
     * Defaults handed to System.getProperty in main when a property is unset; the spy and
     * debug-level texts are validated after they are read.
     */
    public static final String DEFDBTYPE = "progress";
    public static final String DEFDBNAME = "testdb";
    public static final String DEFUSERNAME = "dbuser";
    public static final String DEFHOST = "localhost";
    public static final String DEFSERVICE = "9999";
    public static final String DEFPASSWORD = "xxx";
    public static final String DEFLOGFILE = "spy.log";
    public static final String DEFSPYTXT = "false";
    public static final String DEFDEBUGLEVEL = "0";
    public static final String DEFSPYSWITCH = "false";

    /**
     * Settings come from system properties, not from args; for example -Dc1operation=c1select
     * makes the first branch run c1select.sql. The code binds the DataSource before requesting any
     * XAConnection, obtains both Xids before any script runs, and keeps branch 1 active, not yet
     * ended, while branch 2 starts and runs.
     */
    public static void main(String args[]) {

	// Declare variables used in test
        // Need an XAConnection for each XA put place in the unit of work
        // Get a Connection from each XAConnection
        // Create a Statement from each Connection

        XAConnection xaCon1 = null;
        // Each branch has its own XAConnection, XAResource, Connection and Statement, so the two
        // branches run on separate XAConnections.
        XAResource xaRes1 = null;
        Connection con1 = null;
        Statement stmt1 = null;
        String stmtStr1 = null;

        XAConnection xaCon2 = null;
        XAResource xaRes2 = null;
        Connection con2 = null;
        Statement stmt2 = null;
        String stmtStr2 = null;

        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;

        ResultSetMetaData rsmd = null;
        ResultSetMetaData rsmd1 = null;
        ResultSetMetaData rsmd2 = null;

        JTAHelper helper = new JTAHelper();
        XidImpl xid = null;
        XidImpl xid2 = null;

        LogWriter lw = null;

        BufferedReader in1 = null;
        // Script text builds up here, one input line plus a newline at a time; a one-line file
        // "select * from t" becomes "select * from t\n".
        StringBuffer sb1 = new StringBuffer();
        BufferedReader in2 = null;
        StringBuffer sb2 = new StringBuffer();
        String str = "";
 
        String dbtype = null;
        String dbname = null;
        String host = null;
        String service = null;
        String username = null;
        String password = null;
        String spyLogFile = null;
        String spyOnTxt = null;
        String debugLevelText = null;
        String c1operation = null;
        String c2operation = null;

        String SQL_FILE1 = "";
        String SQL_FILE2 = "";

        // Read before any work begins; the lock query uses the database login, not this name.
        String realUser = System.getProperty("user.name");
        String lockOwner = null;

        // Holds the name of the branch-2 step being attempted, so that its failure message can say
        // which step failed.
        String phase = null;

        boolean spyOn = false;
        // Read by the outer handlers to decide whether to end and roll back a branch; xact2Started
        // is reset only after branch 2 finishes cleanly, and xact1Started is never reset.
        boolean xact1Started = false;
        boolean xact2Started = false;
        
        // Incremented once for each row the lock query returns and prints.
        int userLockCount = 0;

        int lockCount = 0;

        int ncols = 0;

        int debugLevel = 0;

        int ret = 0;

        int recordCount = -1;

	// Read system properties
        dbtype = System.getProperty("dbtype", DEFDBTYPE);
        dbname = System.getProperty("dbname", DEFDBNAME);
        host = System.getProperty("host", DEFHOST);
        service = System.getProperty("service", DEFSERVICE);
        username = System.getProperty("username", DEFUSERNAME);
        password = System.getProperty("password", DEFPASSWORD);
        spyLogFile = System.getProperty("spylogfile", DEFLOGFILE);
        spyOnTxt = System.getProperty("spyon", DEFSPYTXT);
        debugLevelText = System.getProperty("debuglevel", DEFDEBUGLEVEL);
        // With neither property set, branch 1 runs c1createtab.sql and branch 2 runs c2insert.sql,
        // both read relative to the working directory.
        c1operation = System.getProperty("c1operation", "c1createtab");
        c2operation = System.getProperty("c2operation", "c2insert");

	// Use c1operation and c2operation to name .sql script files
        SQL_FILE1 = c1operation + ".sql";
        SQL_FILE2 = c2operation + ".sql";

	// Read SQL from script file
        try {
          // Both readers are opened before either is read, so a failure to open either file means
          // neither script is read; an empty script then fails the select test and goes to
          // executeUpdate.
          in1 = new BufferedReader(new FileReader(SQL_FILE1));
          in2 = new BufferedReader(new FileReader(SQL_FILE2));
          while ((str = in1.readLine()) != null)
            sb1.append(str).append("\n");
          in1.close();
          str = "";
          while ((str = in2.readLine()) != null)
            sb2.append(str).append("\n");
          in2.close();
          str = "";
        } catch (IOException e) {
        }

        // Spy text other than yes, no, true or false, in any letter case, is replaced by false, so
        // a value such as "on" turns spying off.
        if (!spyOnTxt.equalsIgnoreCase("yes") && !spyOnTxt.equalsIgnoreCase("no")
        && !spyOnTxt.equalsIgnoreCase("true") && !spyOnTxt.equalsIgnoreCase("false")) {
          System.out.println("Invalid spy setting " + spyOnTxt);
          System.out.println("Assuming false"); 
          spyOnTxt = "false";
        }
        spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

        try {
          // The range check throws IllegalArgumentException, which the NumberFormatException
          // handler does not catch. So both a non-numeric level and an out-of-range one such as 7
          // end main with an uncaught exception before any logging starts.
          debugLevel = Integer.parseInt(debugLevelText);
          if ((debugLevel < 0) || (debugLevel > 5))
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
        } catch (NumberFormatException nfe) {
          throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }

	// Initialize LogWriter
	lw = new LogWriter(debugLevel);
	// The LogWriter exists only after the level is validated, and it is also handed to the helper.
	lw.logMessage("Starting XALockMgt5a test");
	helper.setLogWriter(lw);

        try {

          // Unbind datasource from prior run
          try {
            // The nested handler exits with NAMINGEXCEPTION, so a failed unbind never reaches the
            // bind; the outer handlers cover only the bind.
            lw.logMessage("Unbind datasource");
            System.out.println("Unbind datasource");
            helper.unbindSources(dbname);
          } catch (NamingException ne) {
            lw.logMessage("Naming exception unbind DataSource");
            System.out.println("Naming exception unbind DataSource");
            System.exit(NAMINGEXCEPTION);
          }

	  // Create the DataSource object for connections and bind it in JNDI
          lw.logMessage("Binding datasource");  
	  // A NumberFormatException from binding exits with INVALIDVALUE. Its handler must come before
	  // the IllegalArgumentException handler, because NumberFormatException is a subclass and Java
	  // rejects a subclass handler placed after its superclass.
	  helper.bindDataSource(dbtype,dbname,host,service,username,password);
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
          // Spy attributes are set on the bound DataSource before the first XAConnection is
          // requested.
          if (spyOn) {
            lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
            helper.setDataSourceSpyAttributes(dbtype,dbname,spyLogFile,true,true);
          }

	  // Start first XA transaction

          lw.logMessage(3,"Obtaining first XAConnection");
	  xaCon1 = helper.getXAConnection(dbname);
          lw.logMessage(3,"Obtaining first XAResource");
          xaRes1 = xaCon1.getXAResource();
          lw.logMessage(3,"Obtaining first Connection");
          con1 = xaCon1.getConnection();
          lw.logMessage(3,"Setting AutoCommit to false on first connection");
          // With autocommit off, statements on this connection are not committed one by one, which
          // leaves their outcome to the XA branch.
          con1.setAutoCommit(false);
          lw.logMessage(3,"Creating first Statement");
          stmt1 = con1.createStatement();  
	  xid = helper.getXid(1,dbname);
          lw.logMessage(3,"Got first Xid for test");
          // TMNOFLAGS starts a new branch rather than joining or resuming one. The flag is set
          // only after start returns, so if start fails the flag stays false and the handlers skip
          // the rollback.
          xaRes1.start(xid, XAResource.TMNOFLAGS);
	  xact1Started = true;
	  System.out.println("Started first XA transaction");
          lw.logMessage(3,"Started first XA transaction");

	  // Obtain resources for second XA transaction

          lw.logMessage(3,"Obtaining second XAConnection");
	  // Branch 2's resources are opened now, but its start waits until branch 1's statement has
	  // run, so branch 1 is active with its work done when branch 2 begins.
	  xaCon2 = helper.getXAConnection(dbname);
          lw.logMessage(3,"Obtaining second XAResource");
          xaRes2 = xaCon2.getXAResource();
          lw.logMessage(3,"Obtaining second Connection");
          con2 = xaCon2.getConnection();
          lw.logMessage(3,"Setting AutoCommit to false on second connection");
          con2.setAutoCommit(false);
          lw.logMessage(3,"Creating second Statement");
          stmt2 = con2.createStatement();  
	  xid2 = helper.getXid(2,dbname);
          lw.logMessage(3,"Got second Xid for test");

          try {
	    // Issue statement for first transaction
            stmtStr1 = sb1.toString();
            System.out.println("XT1 executes " + stmtStr1);
            lw.logMessage("XT1 executes " + stmtStr1);
            // A statement runs as a query only if its first six characters are select, SELECT or
            // Select; leading spaces or another casing such as sElect send it to executeUpdate.
            if (stmtStr1.startsWith("select") || stmtStr1.startsWith("SELECT") || stmtStr1.startsWith("Select"))  {
              rs1 = stmt1.executeQuery(stmtStr1);
              rsmd1 = rs1.getMetaData();
              ncols = rsmd1.getColumnCount();
              // Each row prints as the string value of every column, each followed by a tab, and
              // then a newline.
              while (rs1.next()) {
                for (int i=1; i<=ncols; i++) {
                  System.out.print(rs1.getString(i)+"\t");
                }
                System.out.println();
              }
              rs1.close();
            } else {
              stmt1.executeUpdate(stmtStr1);
            }
          } catch (SQLException ex) {
            // A failure in branch 1's statement is reported but not rethrown, so branch 2 still
            // starts and branch 1 is still prepared below.
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " + ex.getSQLState());
            lw.logMessage("Message:    " + ex.getMessage());
            lw.logMessage("Error code: " + ex.getErrorCode());
          }
          try {
	    // Try second transaction
            phase = "Start 2nd transaction";
            xaRes2.start(xid2, XAResource.TMNOFLAGS);
	    xact2Started = true;
	    System.out.println("Started second XA transaction");
            lw.logMessage(3,"Started second XA transaction");
            stmtStr2 = sb2.toString();
            System.out.println("XT2 executes " + stmtStr2);
            lw.logMessage("XT2 executes " + stmtStr2);
            if (stmtStr2.startsWith("select") || stmtStr2.startsWith("SELECT") || stmtStr2.startsWith("Select"))  {
              phase = "executeQuery 2nd transaction";
              rs2 = stmt2.executeQuery(stmtStr2);
              rsmd2 = rs2.getMetaData();
              ncols = rsmd2.getColumnCount();
              while (rs2.next()) {
                for (int i=1; i<=ncols; i++) {
                  System.out.print(rs2.getString(i)+"\t");
                }
                System.out.println();
              }
              rs2.close();
            } else {
              phase = "executeUpdate 2nd transaction";
              stmt2.executeUpdate(stmtStr2);
            }
	    System.out.println("Rollback 2nd transaction");
            lw.logMessage("Rollback 2nd transaction");
            phase = "end 2nd transaction";
            // The branch is ended with TMSUCCESS before prepare, and rollback comes only after
            // prepare.
            xaRes2.end(xid2,XAResource.TMSUCCESS);
            phase = "prepare 2nd transaction";
            // prepare returns XA_OK or XA_RDONLY, and ret keeps that value only until branch 1's
            // prepare overwrites it.
            ret = xaRes2.prepare(xid2);
            phase = "rollback 2nd transaction";
            // A read-only prepare has already completed the branch.
            if (ret != XAResource.XA_RDONLY)
              xaRes2.rollback(xid2);
            // If any step above throws, this line is skipped and the flag stays true; the outer
            // handlers see it only if a later XA or SQL exception reaches them.
            xact2Started = false;
          } catch (SQLException ex) {
            System.out.println("SQL Exception received");
            System.out.println(phase + " failed!!!");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " + ex.getSQLState());
            lw.logMessage("Message:    " + ex.getMessage());
            lw.logMessage("Error code: " + ex.getErrorCode());
          } catch (XAException xe) {
            System.out.println("XAException received");
            System.out.println(phase + " failed!!!");
            lw.logMessage("XAException received");
            xe.printStackTrace();
          }

	  // Complete first transaction with prepare
	  System.out.println("Prepare 1st transaction");
          // Branch 1 is ended and prepared but neither committed nor rolled back here, so the lock
          // query that follows runs while that branch is in the prepared state.
          lw.logMessage("Prepare 1st transaction");
	  xaRes1.end(xid,XAResource.TMSUCCESS);
	  ret = xaRes1.prepare(xid);

          // Check locks held by the database user
          System.out.println("Checking lock count");
          lw.logMessage("Checking lock count");
          // This query runs on con1 after its branch has ended, so it is not part of either XA
          // transaction. Rows are filtered by the database login name, which the lock table
          // records as the lock owner.
          PreparedStatement lockStmt = con1.prepareStatement("select * from pub.\"_Lock\" where"
                    + " \"_Lock-Name\"=?"
                    + " order by \"_Lock-Id\",\"_Lock-Table\",\"_Lock-Type\"");
          // With no properties set, this binds the default login dbuser.
          lockStmt.setString(1, username);
          rs = lockStmt.executeQuery();
          rsmd = rs.getMetaData();
          ncols = rsmd.getColumnCount();
          while (rs.next()) {
            for (int i=1; i<=ncols; i++) {
                    System.out.print(rs.getString(i)+"\t");
            }
            System.out.println();
            userLockCount++;
          }
          rs.close();
          lockStmt.close();
          System.out.println("userLockCount is " + Integer.toString(userLockCount));

	  // Close resources
          stmt1.close();
          con1.close();
          xaCon1.close();
          stmt2.close();
          con2.close();
          xaCon2.close();
          if (spyOn) {
            helper.spyOff(con1);
            helper.spyOff(con2);
          }
          // A successful run ends here, and main returns without calling System.exit.
          helper.unbindSources(dbname);
          lw.logMessage("Test completed");
        } catch (XAException xe) {
          System.out.println("XAException received");
          lw.logMessage("XAException received");
	  xe.printStackTrace();
          // Each handler ends a started branch with TMFAIL and then rolls it back, using a
          // separate try per branch so that a failure on branch 1 does not stop the attempt on
          // branch 2. Because xact1Started is never cleared, this also runs for branch 1 after it
          // has been ended and prepared; an XAException from end then skips its rollback and
          // prints only the "Unable to complete" message.
          if (xaRes1 != null && xact1Started) {
            lw.logMessage("Rolling back first transaction");
            System.out.println("Rolling back first transaction");
	    try {
	      xaRes1.end(xid, XAResource.TMFAIL);
              xaRes1.rollback(xid);
            } catch (XAException xe2) {
              lw.logMessage("Unable to complete first transaction rollback");
              System.out.println("Unable to complete first transaction rollback");
            }
          }
          if (xaRes2 != null && xact2Started) {
            lw.logMessage("Rolling back second transaction");
            System.out.println("Rolling back second transaction");
	    try {
	      xaRes2.end(xid2, XAResource.TMFAIL);
              xaRes2.rollback(xid2);
            } catch (XAException xe2) {
              lw.logMessage("Unable to complete second transaction rollback");
              System.out.println("Unable to complete second transaction rollback");
            }
          }
          // Exits with XAEXCEPTION (5) once the rollback attempts are over, whether or not they
          // succeeded.
          System.exit(XAEXCEPTION);
        } catch (NamingException ne) {
          // A NamingException from any helper call in the test body lands here; unlike the XA and
          // SQL handlers, this one attempts no rollback even if a branch was started.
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
          // Uses the same rollback sequence as the XA handler. It is reached by SQL failures
          // outside the per-branch handlers, such as opening a connection or running the lock
          // query, and then exits with SQLEXCEPTION (6).
          if (xaRes1 != null && xact1Started) {
            lw.logMessage("Rolling back first transaction");
            System.out.println("Rolling back first transaction");
	    try {
	      xaRes1.end(xid, XAResource.TMFAIL);
              xaRes1.rollback(xid);
            } catch (XAException xe2) {
              lw.logMessage("Unable to complete first transaction rollback");
              System.out.println("Unable to complete first transaction rollback");
            }
          }
          if (xaRes2 != null && xact2Started) {
            lw.logMessage("Rolling back second transaction");
            System.out.println("Rolling back second transaction");
	    try {
	      xaRes2.end(xid2, XAResource.TMFAIL);
              xaRes2.rollback(xid2);
            } catch (XAException xe2) {
              lw.logMessage("Unable to complete second transaction rollback");
              System.out.println("Unable to complete second transaction rollback");
            }
          }
          System.exit(SQLEXCEPTION);
        }
    }

}
