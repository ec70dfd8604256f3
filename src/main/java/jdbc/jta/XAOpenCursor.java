/*
 * Runs a standalone JTA check that suspends and resumes an XA transaction branch while a parent
 * cursor and a child cursor are both open on one connection. main reads its settings from system
 * properties, validates the spy flag and debug level, creates the database first when the type is
 * MSSQL, binds a DataSource through JTAHelper, and fills a parent table and a child table over a
 * plain connection. It then takes an XAConnection from the bound source, starts a branch, walks
 * each parent's children while suspending and resuming the branch partway through, and finishes
 * with end, prepare and then commit or rollback. Failures print and log details, and nearly all of
 * them end the JVM with an exit code inherited through JTAParent.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * This test suspends and resumes an XA transaction while cursors are open.
 * 
 * It does the following:
 * 
 * Creates a parent table and a child table.
 * Populates the parent table with 10 records and the child table with
 *   10 records for each parent record.
 * Commits.
 * Starts an XA transaction.
 * Runs a query against the parent table.
 * For each record in the parent table, runs a query against the 
 *   child table, and moves through the resultset.
 * While processing the child records, after SUSPENDCOUNT records have
 *   been processed, executes an XAResource.end(TMSUSPEND) call and
 *   resumes the transaction with XAResource.start(TMRESUME).
 * Completes the XA transaction, using XAResource.prepare()
 *   and XAResource.commit(), or XAResource.rollback() if prepare fails.
 * 
 * For MSSQL the database is created before the test and dropped afterwards.
 * 
 * Optionally takes the following parameters:
 *   dbtype:       database type.  Default is progress
 *   dbname:       Name of database.  Default is testdb
 *   host:         Hostname to connect to.  Default is 'dbhost.example'
 *   service:      Service or port number.  Default is '1433'
 *   username:     Datasource Username.  Default is 'sa'
 *   password:     Datasource Password.
 *   spylogfile:   filename for JDBCSpy to write log to
 *   spyon:        yes to turn JDBCSpy on during tests, no otherwise.
 *                 Any value given other than 'yes' or 'no' or 'true' or
 *                 'false' is illegal and will be treated as false.
 *   debuglevel:   integer value from 0 to 5.  0 is less messages, 
 *                 5 is maximum messages.  Must be numeric or
 *                 an IllegalArgumentException will be thrown.  The default
 *                 is 0.
 */
class XAOpenCursor implements JTAParent {

  /**
   * Number of child rows read from each child cursor before the branch is suspended and resumed.
   * With ten children per parent, the fifth row of every parent triggers it, so the suspend and
   * resume cycle runs ten times. A value above ten would never equal the counter, and no
   * suspension would happen.
   */
  private static final int SUSPENDCOUNT = 5;

  /*
   * main method for the XAOpenCursor test class
   */
  public static void main(String[] args) {

    // Objects used in this demo
    XAConnection xaCon = null;  // XAConnection from DataSource
    XAResource xaRes = null; // XAResource from XAConnection
    Connection con = null; // Connection from javax.sql.DataSource
    Statement stmt = null; // Statement from Connection
    PreparedStatement pst1 = null;
    PreparedStatement pst2 = null;
    ResultSet rs1 = null;
    ResultSet rs2 = null;
    // Helper that handles connections, DataSource binding and unbinding, Xid creation and spy
    // settings. It receives the log writer as soon as that writer exists.
    JTAHelper helper = new JTAHelper();
    // Branch identifier shared by start, end, prepare and commit, and by the rollback code in the
    // catch blocks, which is why it is declared outside the try.
    XidImpl xid = null;
    LogWriter lw = null;


    // Environment Variables
    String dbtype = null; // Database type
    String dbname       = null; // Datasource Name
    String host         = null; // Hostname or IP address
    String service      = null; // Service name or port number
    String username     = null; // Datasource Username
    String password     = null; // Datasource Password 
    String spyLogFile   = null; // JDBCSpy Log Filename
    String spyOnTxt     = null; // Text 'yes' turns JDBCSpy on
    boolean spyOn       = false;
    String debugLevelText = null; // debug level turns logging on and levels.
    int debugLevel      = 0;

    // Testcase variables
    boolean xactStarted = false; // used to control rollbacks in catch block
    // Set only when create database succeeds. The drop at the end checks it, so a database that
    // already existed is never dropped.
    boolean dbCreated   = false; // created a new database for this test.
    // Holds the vote returned by prepare.
    int ret; 
    int parentRecid = 0;
    // Counts rows read from the current child cursor and is reset to zero for each parent row.
    int childRecCount = 0;

    // Values to pull from Environment
    dbtype        = System.getProperty("dbtype", "progress");
    // Each setting falls back to its default when the property is absent. None of the values
    // except spyon and debuglevel are checked here.
    dbname        = System.getProperty("dbname", "testdb");
    host          = System.getProperty("host", "dbhost.example");
    service       = System.getProperty("service", "1433");
    username      = System.getProperty("username", "sa");
    password      = System.getProperty("password", "<PASSWORD>");
    spyLogFile    = System.getProperty("spylogfile", "spy.log");
    spyOnTxt      = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");

    // Processing the spyOn - we default this to false
    // if it is not one of yes, no, true or false.
    if (spyOnTxt.equalsIgnoreCase("yes")    || 
        spyOnTxt.equalsIgnoreCase("no")     ||
        spyOnTxt.equalsIgnoreCase("true")   ||
        spyOnTxt.equalsIgnoreCase("false")  ) {
      // Correct value passed in
    } else {
      // Unrecognised spy text is rewritten to false, so the two checks below leave spyOn off.
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }
    // Only yes or true enable the spy; no and false both leave spyOn false.
    if (spyOnTxt.equalsIgnoreCase("yes")) { spyOn = true; }
    if (spyOnTxt.equalsIgnoreCase("true")) { spyOn = true; }

    // The debug level must be numeric and between 0 and 5.
    try {
      // Example: debuglevel=7 parses but fails the range check, while debuglevel=abc raises
      // NumberFormatException and is rethrown as IllegalArgumentException. Neither exception is
      // caught in main, so the test stops before any database work.
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel < 0 || debugLevel > 5) {
        throw new IllegalArgumentException(
          "JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException(
        "JTAINVDBGLVL - Debug level must be numeric");
    }
    // The writer is created only after the level is validated, because the level is its
    // constructor argument.
    lw = new LogWriter(debugLevel);

    lw.logMessage("Starting XAOpenCursor test");

    // The helper gets the writer before any helper call is made.
    helper.setLogWriter(lw);

    // MSSql - create the database required for this test.
    if (
        ( dbtype.equalsIgnoreCase("mssql") )
        ) {
      try {
        lw.logMessage("Connecting to MSSql instance");
        // Passes an empty database name because the test database may not exist yet when this
        // connection is made.
        con = helper.getConnection(
          dbtype,
          "",
          host,
          service,
          username,
          password );
        lw.logMessage(3, "Creating statement");
        stmt = con.createStatement();
        lw.logMessage(3, "Creating database");
        stmt.executeUpdate("create database " + dbname);
        lw.logMessage("Database created");
        stmt.close();
        con.close();
        lw.logMessage("Closed statement and connection");
        dbCreated = true;
      } catch (SQLException ex) {
        // An error code equal to MSSQLDBEXISTS is tolerated. The test goes on against the existing
        // database, but dbCreated stays false, so the database is not dropped at the end.
        if (ex.getErrorCode() != MSSQLDBEXISTS) {
          System.out.println("SQL Exception received");
          System.out.println("SQLState:   " + ex.getSQLState());
          System.out.println("Message:    " + ex.getMessage());
          System.out.println("Error code: " + ex.getErrorCode());
          lw.logMessage("SQL Exception received");
          lw.logMessage("SQLState:   " + ex.getSQLState());
          lw.logMessage("Message:    " + ex.getMessage());
          lw.logMessage("Error code: " + ex.getErrorCode());
          // Exits before binding, so no DataSource is bound on this path.
          System.exit(SQLEXCEPTION);
        }
      } catch (ClassNotFoundException cnfe) {
        lw.logMessage("Unable to instantiate JDBC driver class");
        System.out.println("Unable to instantiate JDBC driver class");
        System.exit(DRIVERNOTFOUND);
      }
    }



    // Binding datasource
    try {
      lw.logMessage("Binding datasource");
      // The later getXAConnection and unbindSources calls pass the same dbname, so this binding
      // has to succeed before any XA work.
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

    // Populate tables.
    try {
      // A plain, non-XA connection used only to build and fill the tables. It is closed before any
      // XA work starts.
      con = helper.getConnection(
          dbtype,
          dbname,
          host,
          service,
          username,
          password );
      lw.logMessage(3, 
        "Creating statement and prepared statements");
      stmt = con.createStatement();
      // If the tables are left over from an earlier run, create table raises SQLException and the
      // handler below exits with SQLEXCEPTION.
      stmt.executeUpdate("create table parent(f1 integer)");
      stmt.executeUpdate("create table child(f1 integer, f2 integer)");
      // Parent keys 0 to 9, one row each.
      stmt.executeUpdate("insert into parent values (0)");
      stmt.executeUpdate("insert into parent values (1)");
      stmt.executeUpdate("insert into parent values (2)");
      stmt.executeUpdate("insert into parent values (3)");
      stmt.executeUpdate("insert into parent values (4)");
      stmt.executeUpdate("insert into parent values (5)");
      stmt.executeUpdate("insert into parent values (6)");
      stmt.executeUpdate("insert into parent values (7)");
      stmt.executeUpdate("insert into parent values (8)");
      stmt.executeUpdate("insert into parent values (9)");


      // Each parent key f1 gets ten children with f2 from 0 to 9, giving 100 rows. Ten children
      // per parent is what lets the counter reach SUSPENDCOUNT inside every child cursor.
      stmt.executeUpdate("insert into child values (0,0)");
      stmt.executeUpdate("insert into child values (0,1)");
      stmt.executeUpdate("insert into child values (0,2)");
      stmt.executeUpdate("insert into child values (0,3)");
      stmt.executeUpdate("insert into child values (0,4)");
      stmt.executeUpdate("insert into child values (0,5)");
      stmt.executeUpdate("insert into child values (0,6)");
      stmt.executeUpdate("insert into child values (0,7)");
      stmt.executeUpdate("insert into child values (0,8)");
      stmt.executeUpdate("insert into child values (0,9)");

      stmt.executeUpdate("insert into child values (1,0)");
      stmt.executeUpdate("insert into child values (1,1)");
      stmt.executeUpdate("insert into child values (1,2)");
      stmt.executeUpdate("insert into child values (1,3)");
      stmt.executeUpdate("insert into child values (1,4)");
      stmt.executeUpdate("insert into child values (1,5)");
      stmt.executeUpdate("insert into child values (1,6)");
      stmt.executeUpdate("insert into child values (1,7)");
      stmt.executeUpdate("insert into child values (1,8)");
      stmt.executeUpdate("insert into child values (1,9)");

      stmt.executeUpdate("insert into child values (2,0)");
      stmt.executeUpdate("insert into child values (2,1)");
      stmt.executeUpdate("insert into child values (2,2)");
      stmt.executeUpdate("insert into child values (2,3)");
      stmt.executeUpdate("insert into child values (2,4)");
      stmt.executeUpdate("insert into child values (2,5)");
      stmt.executeUpdate("insert into child values (2,6)");
      stmt.executeUpdate("insert into child values (2,7)");
      stmt.executeUpdate("insert into child values (2,8)");
      stmt.executeUpdate("insert into child values (2,9)");

      stmt.executeUpdate("insert into child values (3,0)");
      stmt.executeUpdate("insert into child values (3,1)");
      stmt.executeUpdate("insert into child values (3,2)");
      stmt.executeUpdate("insert into child values (3,3)");
      stmt.executeUpdate("insert into child values (3,4)");
      stmt.executeUpdate("insert into child values (3,5)");
      stmt.executeUpdate("insert into child values (3,6)");
      stmt.executeUpdate("insert into child values (3,7)");
      stmt.executeUpdate("insert into child values (3,8)");
      stmt.executeUpdate("insert into child values (3,9)");

      stmt.executeUpdate("insert into child values (4,0)");
      stmt.executeUpdate("insert into child values (4,1)");
      stmt.executeUpdate("insert into child values (4,2)");
      stmt.executeUpdate("insert into child values (4,3)");
      stmt.executeUpdate("insert into child values (4,4)");
      stmt.executeUpdate("insert into child values (4,5)");
      stmt.executeUpdate("insert into child values (4,6)");
      stmt.executeUpdate("insert into child values (4,7)");
      stmt.executeUpdate("insert into child values (4,8)");
      stmt.executeUpdate("insert into child values (4,9)");

      stmt.executeUpdate("insert into child values (5,0)");
      stmt.executeUpdate("insert into child values (5,1)");
      stmt.executeUpdate("insert into child values (5,2)");
      stmt.executeUpdate("insert into child values (5,3)");
      stmt.executeUpdate("insert into child values (5,4)");
      stmt.executeUpdate("insert into child values (5,5)");
      stmt.executeUpdate("insert into child values (5,6)");
      stmt.executeUpdate("insert into child values (5,7)");
      stmt.executeUpdate("insert into child values (5,8)");
      stmt.executeUpdate("insert into child values (5,9)");

      stmt.executeUpdate("insert into child values (6,0)");
      stmt.executeUpdate("insert into child values (6,1)");
      stmt.executeUpdate("insert into child values (6,2)");
      stmt.executeUpdate("insert into child values (6,3)");
      stmt.executeUpdate("insert into child values (6,4)");
      stmt.executeUpdate("insert into child values (6,5)");
      stmt.executeUpdate("insert into child values (6,6)");
      stmt.executeUpdate("insert into child values (6,7)");
      stmt.executeUpdate("insert into child values (6,8)");
      stmt.executeUpdate("insert into child values (6,9)");

      stmt.executeUpdate("insert into child values (7,0)");
      stmt.executeUpdate("insert into child values (7,1)");
      stmt.executeUpdate("insert into child values (7,2)");
      stmt.executeUpdate("insert into child values (7,3)");
      stmt.executeUpdate("insert into child values (7,4)");
      stmt.executeUpdate("insert into child values (7,5)");
      stmt.executeUpdate("insert into child values (7,6)");
      stmt.executeUpdate("insert into child values (7,7)");
      stmt.executeUpdate("insert into child values (7,8)");
      stmt.executeUpdate("insert into child values (7,9)");

      stmt.executeUpdate("insert into child values (8,0)");
      stmt.executeUpdate("insert into child values (8,1)");
      stmt.executeUpdate("insert into child values (8,2)");
      stmt.executeUpdate("insert into child values (8,3)");
      stmt.executeUpdate("insert into child values (8,4)");
      stmt.executeUpdate("insert into child values (8,5)");
      stmt.executeUpdate("insert into child values (8,6)");
      stmt.executeUpdate("insert into child values (8,7)");
      stmt.executeUpdate("insert into child values (8,8)");
      stmt.executeUpdate("insert into child values (8,9)");

      stmt.executeUpdate("insert into child values (9,0)");
      stmt.executeUpdate("insert into child values (9,1)");
      stmt.executeUpdate("insert into child values (9,2)");
      stmt.executeUpdate("insert into child values (9,3)");
      stmt.executeUpdate("insert into child values (9,4)");
      stmt.executeUpdate("insert into child values (9,5)");
      stmt.executeUpdate("insert into child values (9,6)");
      stmt.executeUpdate("insert into child values (9,7)");
      stmt.executeUpdate("insert into child values (9,8)");
      stmt.executeUpdate("insert into child values (9,9)");
      // Commits the setup rows before any XA work, so the branch below reads committed data.
      con.commit();
      System.out.println("Created tables and inserted records");
      lw.logMessage(3, 
        "Created tables and inserted records");
      con.commit();
      stmt.close();
      // Setup statement and connection are both closed, so the XA part opens fresh ones.
      con.close();
      lw.logMessage(3, "Closed statement and connection");
    } catch (SQLException ex) {
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
      System.exit(SQLEXCEPTION);
    } catch (ClassNotFoundException cnfe) {
      lw.logMessage("Unable to instantiate JDBC driver class");
      System.out.println("Unable to instantiate JDBC driver class");
      System.exit(DRIVERNOTFOUND);
    }


    // Every XA step and the cleanup after it share this try, so any XAException or SQLException
    // thrown along the way goes to the rollback handlers below.
    try {

      if (spyOn) { // Turn Spy On during tests
        lw.logMessage(3, 
          "Setting JDBCSpy attributes on DataSource");
        // Spy attributes are set on the bound DataSource before getXAConnection, so they are
        // already in place when connections are drawn from it.
        helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, 
          true);
      }

      lw.logMessage(3, "Obtaining XAConnection");
      // Looks up the DataSource bound earlier under the same dbname.
      xaCon = helper.getXAConnection(dbname);
      lw.logMessage(3, "Obtaining XAResource");
      xaRes = xaCon.getXAResource();
      lw.logMessage(3, "Obtaining Connection");
      con = xaCon.getConnection();
      lw.logMessage(3, "Setting AutoCommit");
      // Auto-commit is turned off so that statements do not each commit on their own; the local
      // commit and the XA branch set the transaction boundaries instead.
      con.setAutoCommit(false);
      lw.logMessage(3, 
        "Creating Statement and Prepared Statement");
      stmt = con.createStatement();
      // One prepared child query is reused for every parent. Each executeQuery runs with the new
      // parameter, and the previous child cursor is closed at the end of each parent row.
      pst2 = con.prepareStatement(
        "select * from child where f1=? order by f2");
      // Ends any local transaction before xaRes.start, so no local work is pending when the branch
      // is associated with this connection.
      con.commit();
      lw.logMessage("Got XAConnection, XAResource, Connection, Statement " +
          "and Prepared Statement");
      System.out.println("Got XAConnection, XAResource, Connection, " +
          "Statement and Prepared Statement");

      // Generate an Xid
      xid = helper.getXid(1, dbname);
      // The Xid comes from the helper with the arguments 1 and dbname.
      lw.logMessage(3, "Got Xid for test");

      // Start the XA transaction.
      xaRes.start(xid, XAResource.TMNOFLAGS);
      // Set right after start so the catch blocks know that end(TMFAIL) and rollback are needed.
      xactStarted = true;
      System.out.println("Started XA transaction");
      lw.logMessage(3, "Started XA transaction");

      // The parent cursor stays open for the whole loop, so every suspension happens while it is
      // open and while a child cursor is partway through its rows.
      rs1 = stmt.executeQuery("select * from parent order by f1");
      while (rs1.next()) {
        parentRecid = rs1.getInt(1);
        pst2.setInt(1, parentRecid);
        // Runs the child query for the current parent key.
        rs2 = pst2.executeQuery();
        childRecCount = 0;
        while (rs2.next()) {
          childRecCount++;
          // Example: for parent 3 the fifth child row (f2=4) makes childRecCount 5. end(TMSUSPEND)
          // detaches the branch and start(TMRESUME) reattaches it, and only then does rs2.next()
          // go on to rows f2=5 to 9 and rs1.next() to the next parent.
          if (childRecCount == SUSPENDCOUNT) {
            xaRes.end(xid, XAResource.TMSUSPEND);
            lw.logMessage("Suspended transaction at parent=" + parentRecid + 
              ", child=" + childRecCount);
            System.out.println("Suspended transaction at parent=" +
              parentRecid + ", child=" + childRecCount);
            // TMRESUME must name the same xid that was suspended, because the branch already
            // exists. Starting it with TMNOFLAGS instead would be refused by the resource as a
            // duplicate Xid.
            xaRes.start(xid, XAResource.TMRESUME);
            lw.logMessage("Resumed transaction");
            System.out.println("Resumed transaction");
          }
        }
        // The child cursor is closed before pst2 is executed again for the next parent.
        rs2.close();
      }
      rs1.close();


      // End the transaction branch, then prepare it and
      // commit or roll back the transaction.
      xaRes.end(xid,
                XAResource.TMSUCCESS); 
      // The end call above uses TMSUCCESS, which marks the branch's work as complete and detaches
      // it from the connection. Prepare is only allowed after that.
      System.out.println("Called XAResource.end()");
      lw.logMessage(3, "Called XAResource.end()");


      // Prepare returns XA_OK or XA_RDONLY as its vote. A vote to roll back is raised as an
      // XAException, which the handler below catches.
      ret = xaRes.prepare(xid);
      System.out.println("Called XAResource.prepare()");
      lw.logMessage(3, "Called XAResource.prepare()");

      // XA_RDONLY means prepare has already completed the branch. Any other result than XA_OK
      // takes the rollback path.
      if (ret == XAResource.XA_RDONLY) {
        lw.logMessage("XAResource.prepare() returned read-only, transaction completed");
        System.out.println("Transaction completed read-only");
        // A read-only branch is already finished, so neither commit nor rollback is called, and
        // the flag is cleared so no handler tries to roll it back.
        xactStarted = false;
      } else if (ret != XAResource.XA_OK) {
        // Rollback the XA transaction
        lw.logMessage("XAResource.prepare() failed with ret code " + ret);
        lw.logMessage("Transaction being rolled back");
        System.out.println("XAResource.prepare() failed with "+
          "ret code " + ret);
        System.out.println("Transaction being rolled back");
        // Rolls back the prepared branch using the same xid.
        xaRes.rollback(xid);
        System.out.println("Transaction rolled back");
        lw.logMessage(3, "Transaction rolled back");
      } else {
        // Commit the XA transaction
        lw.logMessage("XAResource.prepare() succeeded");
        // The false argument selects two-phase commit, which matches the prepare call made above.
        xaRes.commit(xid, false);
        System.out.println("Transaction committed");
        lw.logMessage("Transaction committed");
        // Cleared once the branch is committed, so a later failure during cleanup does not try to
        // roll it back.
        xactStarted = false;
      }


      // Statements are closed before the connection, and the logical connection before the
      // XAConnection that produced it.
      stmt.close();
      pst2.close();
      con.close();
      xaCon.close();
      lw.logMessage(3, 
        "Closed statement, prepared statement, connection and XAConnection");

      if (spyOn) { helper.spyOff(con); }
      // Removes the bindings made earlier for dbname before the database itself may be dropped.
      helper.unbindSources(dbname);


      // Drop the database for mssql runs.
      if ( (dbtype.equalsIgnoreCase("mssql") ) && dbCreated ) {
        try {
          lw.logMessage("Connecting to MSSql instance");
          // Connects without a database name because the test database is the one being dropped.
          con = helper.getConnection(
            dbtype,
            "",
            host,
            service,
            username,
            password );
          lw.logMessage(3, "Creating statement");
          stmt = con.createStatement();
          lw.logMessage(3, "Dropping database");
          // Runs only when this run created the database, so a database that existed before the
          // test is left in place.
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



      // Reached only when the branch completed and cleanup finished without an exception.
      lw.logMessage("Test completed");

    } catch (XAException xe) {

      // The stack trace is printed before any rollback attempt, so the original failure is
      // recorded even if the rollback fails too.
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      if (xaRes != null) {
        // A rollback is tried only when start has succeeded and no completion has cleared the
        // flag.
        if (xactStarted) {
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try { 
            // The branch is ended with TMFAIL before rollback, because rollback acts on an ended
            // branch. If either call fails, only a message is printed before the exit.
            xaRes.end(xid, XAResource.TMFAIL);
            xaRes.rollback(xid); 
          } catch (XAException xe2) { 
            lw.logMessage("Unable to complete transaction rollback"); 
            System.out.println("Unable to complete transaction rollback"); 
          }
        }
      }
      // Exits with XAEXCEPTION whether or not the rollback succeeded.
      System.exit(XAEXCEPTION);
    } catch (NamingException ne) {
      // Covers the JNDI work done through the helper inside this try.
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
      // Same rollback rule as the XA handler: the branch is ended with TMFAIL and rolled back only
      // if it started and was not completed.
      if (xaRes != null) {
        if (xactStarted) {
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
      }
      // Exits with SQLEXCEPTION after any rollback attempt.
      System.exit(SQLEXCEPTION);
    }

  } // end of main


}
