/*
 * Runs a standalone check that one XA transaction branch can be carried across three XAConnections
 * by suspending it on one XAResource and resuming it on the next. Settings come from system
 * properties. When dbtype is mssql, the database is first created over a plain JDBC connection;
 * then a DataSource is bound through JTAHelper and three XAConnections are drawn from it. One Xid
 * is started on the first resource, suspended, resumed on the second, suspended again, resumed on
 * the third, ended with TMSUCCESS, prepared and then committed or rolled back according to the
 * finalanswer property. Afterwards a fresh JDBC connection counts the rows in mytab, and failures
 * end the process with exit codes inherited from JTAParent.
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
 * Class to test that XAResource start and end calls can be combined so that a
 * single transaction branch is carried across several XAConnections.
 *  
 * The transaction branch is started (TMNOFLAGS)... suspended (TMSUSPEND)...
 * resumed (TMRESUME) on a second connection... suspended (TMSUSPEND)...
 * resumed (TMRESUME) on a third connection... ended (TMSUCCESS), then
 * prepared and either committed or rolled back.
 */
class XAStartEndCombined implements JTAParent {

  /**
   * Default answer to be handled by test.
   */
  public static final String DEFFINALANSWER = "commit";

  /**
   * Ignores args and reads every setting from system properties. Most failures end the JVM through
   * System.exit with a code per exception type, while an invalid debug level escapes main as an
   * IllegalArgumentException.
   */
  public static void main(String args[]) {

    // One XAConnection per phase; each is closed once its phase has suspended the branch or, for
    // the third, once the branch is committed or rolled back.
    XAConnection xaCon1 = null;
    XAConnection xaCon2 = null;
    XAConnection xaCon3 = null;

    XAResource xaRes1 = null;
    XAResource xaRes2 = null;
    XAResource xaRes3 = null;

    // con is reused for the database create, the result check and the database drop; con1 to con3
    // are the logical connections of the three XAConnections.
    Connection con = null;
    Connection con1 = null;
    Connection con2 = null;
    Connection con3 = null;

    DatabaseMetaData dbmd = null;

    Statement stmt = null;
    Statement stmt1 = null;
    Statement stmt2 = null;
    Statement stmt3 = null;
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

    String[] tableTypes = {"TABLE"};

    boolean spyOn = false;
    // Set true after each start or resume and false after each suspend and after the commit or
    // rollback chosen by finalanswer; the catch handlers attempt end(TMFAIL) and rollback only
    // when it is true.
    boolean xactStarted = false;
    // Stays false when an existing database is reused, so the drop at the end only removes a
    // database this run created.
    boolean dbCreated = false;
    boolean tableFound = false;

    int debugLevel = 0;
    int ret = 0;
    // -1 marks that no count has been read yet; the check expects 3, one row inserted per phase.
    int recordCount = -1;

    // Used to handle exceptions. Indicates how much of the transaction was
    // completed.
    // 0 - Nothing done
    // 1-3 - Part of the phases were completed.
    int phase = 0;

    // Unset properties take the defaults shown, so a run with only -Ddbtype=mssql
    // -Dfinalanswer=rollback uses the default name, host, service and credentials for everything
    // else.
    dbtype = System.getProperty("dbtype", "progress");
    dbname = System.getProperty("dbname", "testdb");
    host = System.getProperty("host", "db-host.example");
    service = System.getProperty("service", "1433");
    username = System.getProperty("username", "sa");
    password = System.getProperty("password", "PASSWORD_PLACEHOLDER");
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");
    finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);

    // Only yes, no, true or false are accepted, in any case; anything else, such as maybe, is
    // reported and replaced by false.
    if (!(spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("no")
        || spyOnTxt.equalsIgnoreCase("true") || spyOnTxt
        .equalsIgnoreCase("false"))) {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }

    // Yes or TRUE gives spyOn true, while no and false give false.
    spyOn = spyOnTxt.equalsIgnoreCase("yes")
        || spyOnTxt.equalsIgnoreCase("true");

    // A number outside 0 to 5, such as 7, throws IllegalArgumentException straight out of main,
    // because the catch below only handles NumberFormatException. Text such as abc is rethrown as
    // the same exception type with a message about being numeric.
    try {
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel < 0 || debugLevel > 5) {
        throw new IllegalArgumentException("JTAINVDBGLVL - "
            + "Debug level must be between 0 and 5");
      }
    }
    catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL - "
          + "Debug level must be numeric");
    }

    // Case is ignored, so ROLLBACK selects rollback; any other value falls back to commit.
    if (!(finalAnswer.equalsIgnoreCase("commit") || finalAnswer
        .equalsIgnoreCase("rollback"))) {
      System.out.println("Invalid commit/rollback choice " + finalAnswer);
      System.out.println("Assuming " + DEFFINALANSWER);
      finalAnswer = DEFFINALANSWER;
    }

    // First connect to MSSQL database server and create database if
    // running MSSQL. This can be done as a straight JDBC connection.

    lw = new LogWriter(debugLevel);

    lw.logMessage("Starting XAStartEndCombined test");

    helper.setLogWriter(lw);

    // Only mssql creates the database, connecting with an empty database name; other types go
    // straight to binding the DataSource.
    if (dbtype.equalsIgnoreCase("mssql")) {
      try {
        lw.logMessage("Connecting to MSSql instance");
        con = helper.getConnection(dbtype, "", host, service, username,
          password);
        lw.logMessage(3, "Creating statement");
        stmt = con.createStatement();
        lw.logMessage(3, "Creating database");
        stmt.executeUpdate("create database " + dbname);
        lw.logMessage("Database created");
        stmt.close();
        con.close();
        lw.logMessage("Closed statement and connection");
        dbCreated = true;
      }
      catch (SQLException ex) {
        // An error code equal to MSSQLDBEXISTS means the database already exists. It is reused and
        // dbCreated stays false, so it is not dropped at the end; any other SQL error exits with
        // SQLEXCEPTION.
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
        // else continue and use existing database
      }
      catch (ClassNotFoundException cnfe) {
        lw.logMessage("Unable to instantiate JDBC driver class");
        System.out.println("Unable to instantiate JDBC driver class");
        System.exit(DRIVERNOTFOUND);
      }
    }

    try {

      lw.logMessage("Binding datasource");
      // The DataSource must be bound before the XAConnections are requested by dbname below; each
      // failure type maps to its own exit code.
      helper.bindDataSource(dbtype, dbname, host, service, username, password);
      System.out.println("Bound DataSource");

      lw.logMessage("Bound datasource");

    }
    catch (NamingException ne) {
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (NumberFormatException nfe) {
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);
    }
    catch (IllegalArgumentException iae) {
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);
    }

    try {

      // optionally enable JDBCSpy logging on the DataSource

      if (spyOn) {
        // Spy attributes are applied before any XAConnection is drawn, so all three connections
        // are obtained after they are set.
        lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true,
          true);
      }

      lw.logMessage(3, "Obtaining XAConnections");
      // Three separate XAConnections from the same DataSource name; the test relies on their
      // XAResources sharing one branch through the same Xid.
      xaCon1 = helper.getXAConnection(dbname);
      xaCon2 = helper.getXAConnection(dbname);
      xaCon3 = helper.getXAConnection(dbname);

      lw.logMessage(3, "Obtaining XAResources");
      xaRes1 = xaCon1.getXAResource();
      xaRes2 = xaCon2.getXAResource();
      xaRes3 = xaCon3.getXAResource();

      lw.logMessage(3, "Obtaining Connections");
      con1 = xaCon1.getConnection();
      con2 = xaCon2.getConnection();
      con3 = xaCon3.getConnection();

      // disable local auto-commit on all connections
      lw.logMessage(3, "Setting AutoCommit to false");
      // Auto-commit is turned off so that each statement's work belongs to the global branch
      // instead of being committed locally on its own connection.
      con1.setAutoCommit(false);
      con2.setAutoCommit(false);
      con3.setAutoCommit(false);

      lw.logMessage(3, "Creating Statements");
      stmt1 = con1.createStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      stmt2 = con2.createStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      stmt3 = con3.createStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

      lw.logMessage("Got XAConnections, XAResources, "
          + "Connections and Statements");
      System.out.println("Got XAConnections, XAResources, "
          + "Connections and Statements");

      // Get the transaction id

      xid = helper.getXid(1, dbname);
      // The Xid just obtained serves all three phases; resuming on another resource works only
      // because the same Xid is passed to every start call.
      lw.logMessage(3, "Got Xid for test");

      // start the transaction

      phase = 1;
      // phase is set to 1 before start, so a failure inside start itself is routed to the phase 1
      // handling, where xactStarted is still false and no rollback is attempted.
      System.out.println("Starting phase 1 of test");
      lw.logMessage("Starting phase 1 of test");

      // TMNOFLAGS begins a new branch for xid on the first resource.
      xaRes1.start(xid, XAResource.TMNOFLAGS);
      xactStarted = true;
      System.out.println("Started XA transaction");
      lw.logMessage(3, "Started XA transaction");

      stmt1.executeUpdate("create table mytab(f1 integer)");
      System.out.println("Created table");
      lw.logMessage(3, "Created table");

      stmt1.executeUpdate("insert into mytab values (1)");
      System.out.println("Inserted record");
      lw.logMessage(3, "Inserted record");

      // TMSUSPEND detaches the branch from this resource without completing it, which is what
      // allows TMRESUME on a different resource. Ending with TMSUCCESS here would leave no
      // suspended branch for the later TMRESUME.
      xaRes1.end(xid, XAResource.TMSUSPEND);
      xactStarted = false;
      System.out.println("Ended phase 1 of transaction");
      lw.logMessage("Ended phase 1 of transaction");

      // The first connection is closed while the branch is only suspended, so the table and row
      // created so far must outlive the connection that made them.
      stmt1.close();
      con1.close();
      xaCon1.close();

      phase = 2;
      // TMRESUME on the second resource re-associates the suspended branch, and the insert adds a
      // second row to the table created in phase 1.
      xaRes2.start(xid, XAResource.TMRESUME);
      xactStarted = true;
      System.out.println("Resumed XA transaction");
      lw.logMessage(3, "Resumed XA transaction");

      stmt2.executeUpdate("insert into mytab values (1)");
      System.out.println("Inserted record using XAConnection");
      lw.logMessage(3, "Inserted record using XAConnection");

      // Suspended again rather than ended, so the third resource can resume the same branch.
      xaRes2.end(xid, XAResource.TMSUSPEND);
      xactStarted = false;
      lw.logMessage("Ended phase 2 of transaction");
      System.out.println("Ended phase 2 of transaction");

      stmt2.close();
      con2.close();
      xaCon2.close();

      phase = 3;
      // Third resumption of the branch; after this insert the branch holds three rows.
      xaRes3.start(xid, XAResource.TMRESUME);
      xactStarted = true;
      System.out.println("Resumed XA transaction");
      lw.logMessage(3, "Resumed XA transaction");

      stmt3.executeUpdate("insert into mytab values (1)");
      System.out.println("Inserted record using XAConnection");
      lw.logMessage(3, "Inserted record using XAConnection");

      // TMSUCCESS ends the association for good. The branch can then only be prepared, committed
      // or rolled back, and those calls go through xaRes3, the only XAConnection still open.
      xaRes3.end(xid, XAResource.TMSUCCESS);
      lw.logMessage("Ended phase 3 of transaction");
      System.out.println("Ended phase 3 of transaction");

      // First phase of two-phase commit; any result other than XA_OK, including XA_RDONLY, is sent
      // down the rollback path.
      ret = xaRes3.prepare(xid);
      System.out.println("Called XAResource.prepare()");
      lw.logMessage(3, "Called XAResource.prepare()");

      if (ret != XAResource.XA_OK) {
        lw.logMessage("XAResource.prepare() failed with ret code " + ret);
        lw.logMessage("Transaction being rolled back");
        System.out.println("XAResource.prepare() failed with ret code " + ret);
        System.out.println("Transaction being rolled back");
        xaRes3.rollback(xid);
        System.out.println("Transaction rolled back");
        lw.logMessage(3, "Transaction rolled back");
      }
      else {
        lw.logMessage("XAResource.prepare() succeeded");
        if (finalAnswer.equalsIgnoreCase("commit")) {
          // false requests a two-phase commit, matching the prepare already done; true would ask
          // for a one-phase commit without prepare.
          xaRes3.commit(xid, false);
          System.out.println("Transaction committed");
          lw.logMessage("Transaction committed");
          xactStarted = false;
        }
        else {
          xaRes3.rollback(xid);
          System.out.println("Transaction rolled back");
          lw.logMessage("Transaction rolled back");
          xactStarted = false;
        }
      }

      // The last connection is closed only after the branch is completed, so no XAConnection is
      // left open for the check below.
      stmt3.close();
      con3.close();
      xaCon3.close();

      lw.logMessage(3, "Closed statements, connections and XAConnections");

      // Unbind the DataSource before checking the results.

      helper.unbindSources(dbname);

      // The DataSource was unbound just above, so the check uses a direct JDBC connection to
      // dbname rather than the DataSource.
      System.out.println("Checking results in database");
      lw.logMessage("Checking results in database");

      // do a simple check on the data that was committed

      try {
        con = helper.getConnection(dbtype, dbname, host, service, username,
          password);
        dbmd = con.getMetaData();
        stmt = con.createStatement();
        tableFound = false;
        recordCount = -1;

        // Use database metadata information to check for existence of target
        // tables

        if (dbtype.equalsIgnoreCase("mssql")) {
          // For mssql the table is looked up in catalog dbname under schema dbo; for other types
          // the catalog is not restricted and the user name is used as the schema.
          rs = dbmd.getTables(dbname, "dbo", "mytab", tableTypes);
        }
        else {
          rs = dbmd
              .getTables(null, username, "mytab",
                tableTypes);
        }

        // A row from getTables means the table exists, and only then is it queried, so a missing
        // table does not raise an SQL error.
        if (rs.next()) {
          tableFound = true;

          // check number of records in mytab

          rs = stmt.executeQuery("select count(*) from mytab");
          // count(*) returns exactly one row, so next() is called without checking its result.
          rs.next();
          recordCount = rs.getInt(1);
          rs.close();

          System.out.println("Table found");
          lw.logMessage("Table found");

          // 3 means one row from each phase, as after a commit; with finalanswer rollback, a table
          // that still exists would show a different count and be reported as not correct.
          if (recordCount == 3) {
            System.out.println("Record count is correct");
            lw.logMessage("Record count is correct");
          }
          else {
            System.out.println("Record count is not correct");
            lw.logMessage("Record count is not correct");
          }

        }
        else {
          System.out.println("Table was not found");
          lw.logMessage("Table was not found");
        }

        rs.close();
        stmt.close();
        con.close();

      } // end of try block for checking results in database
      catch (SQLException se) {

        // A failed check is reported but not fatal, so the mssql drop below still runs.
        System.out.println("SQLException occurred in table query");
        System.out.println("SQLState:   " + se.getSQLState());
        System.out.println("Message:    " + se.getMessage());
        System.out.println("Error code: " + se.getErrorCode());
        lw.logMessage("SQLException occurred in table query");
        lw.logMessage("SQLState:   " + se.getSQLState());
        lw.logMessage("Message:    " + se.getMessage());
        lw.logMessage("Error code: " + se.getErrorCode());
        se.printStackTrace();

      }
      catch (ClassNotFoundException cnfe) {
        lw.logMessage("Unable to instantiate JDBC driver class");
        System.out.println("Unable to instantiate JDBC driver class");
        System.exit(DRIVERNOTFOUND);
      }

      // The drop runs only if this run created the database, connecting again with an empty
      // database name as the create did.
      if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
        // try to drop database when running against MSSQL	

        try {
          lw.logMessage("Connecting to MSSql instance");
          con = helper.getConnection(dbtype, "", host, service, username,
            password);
          lw.logMessage(3, "Creating statement");
          stmt = con.createStatement();
          lw.logMessage(3, "Dropping database");
          stmt.executeUpdate("drop database " + dbname);
          stmt.close();
          con.close();
          lw.logMessage("Closed statement and connection");
        }
        catch (SQLException ex) {
          System.out.println("SQL Exception received");
          System.out.println("SQLState:   " + ex.getSQLState());
          System.out.println("Message:    " + ex.getMessage());
          System.out.println("Error code: " + ex.getErrorCode());
          lw.logMessage("SQL Exception received");
          lw.logMessage(5, "SQLState:   " + ex.getSQLState());
          lw.logMessage(5, "Message:    " + ex.getMessage());
          lw.logMessage(5, "Error code: " + ex.getErrorCode());
          // A failed drop exits with SQLEXCEPTION even though the transaction itself has already
          // completed.
          System.exit(SQLEXCEPTION);
        }
        catch (ClassNotFoundException cnfe) {
          // shouldn't happen, ignore
        }
      }

    } // end of try block for main JTA operations
    catch (XAException xe) {
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      // phase tells which resource last started or resumed the branch, so only that resource is
      // asked to end and roll back. When xactStarted is false, as after a suspend, no rollback is
      // attempted.
      if (phase == 1) {
        if (xaRes1 != null && xactStarted) {
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try {
            // Ending with TMFAIL marks the branch as failed before rollback is requested on the
            // same resource.
            xaRes1.end(xid, XAResource.TMFAIL);
            xaRes1.rollback(xid);
          }
          catch (XAException xe2) {
            lw.logMessage("Unable to complete transaction rollback");
            System.out.println("Unable to complete transaction rollback");
          }
        }
      }
      if (phase == 2) {
        if (xaRes2 != null && xactStarted) {
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try {
            xaRes2.end(xid, XAResource.TMFAIL);
            xaRes2.rollback(xid);
          }
          catch (XAException xe2) {
            lw.logMessage("Unable to complete transaction rollback");
            System.out.println("Unable to complete transaction rollback");
          }
        }
      }
      if (phase == 3) {
        if (xaRes3 != null && xactStarted) {
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try {
            xaRes3.end(xid, XAResource.TMFAIL);
            xaRes3.rollback(xid);
          }
          catch (XAException xe2) {
            lw.logMessage("Unable to complete transaction rollback");
            System.out.println("Unable to complete transaction rollback");
          }
        }
      }
      // The process exits with XAEXCEPTION whether or not the rollback succeeded.
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne) {
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      // phase is not consulted here, so a naming failure after binding exits without attempting
      // any rollback.
      System.exit(NAMINGEXCEPTION);

    }
    catch (SQLException ex) {
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
      // Same rollback rules as the XAException handler: only the resource for the current phase,
      // and only while xactStarted is true.
      if (phase == 1) {
        if (xaRes1 != null && xactStarted) {
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try {
            xaRes1.end(xid, XAResource.TMFAIL);
            xaRes1.rollback(xid);
          }
          catch (XAException xe2) {
            System.out.println("Unable to complete transaction rollback");
            lw.logMessage("Unable to complete transaction rollback");
          }
        }
      }
      if (phase == 2) {
        if (xaRes2 != null && xactStarted) {
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try {
            xaRes2.end(xid, XAResource.TMFAIL);
            xaRes2.rollback(xid);
          }
          catch (XAException xe2) {
            System.out.println("Unable to complete transaction rollback");
            lw.logMessage("Unable to complete transaction rollback");
          }
        }
      }
      if (phase == 3) {
        if (xaRes3 != null && xactStarted) {
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try {
            xaRes3.end(xid, XAResource.TMFAIL);
            xaRes3.rollback(xid);
          }
          catch (XAException xe2) {
            System.out.println("Unable to complete transaction rollback");
            lw.logMessage("Unable to complete transaction rollback");
          }
        }
      }
      // Exits with SQLEXCEPTION after any rollback attempt, successful or not.
      System.exit(SQLEXCEPTION);
    }
    // All done. Exit normally.

  }

}
