/*
 * Runs an end-to-end XA test: settings come from system properties with JTAParent defaults, and
 * one LogWriter is shared with a JTAHelper that binds the data sources in JNDI. The program
 * creates a table, then runs an insert and a table drop, each in its own XA branch driven through
 * start, end, prepare and then commit or rollback. It then opens five pooled connections together,
 * closes them, and unbinds the sources. For mssql, the database is created first and dropped at
 * the end only if this run created it. Failures print and log details and exit with a JTAParent
 * code, and xactStarted tells the handlers whether a branch still needs rolling back.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

class SimpleXA implements JTAParent {
  /**
   * Takes no arguments; every input is a system property such as -Ddbtype=mssql or -Ddebuglevel=3.
   */
  public static void main(String args[]) {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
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
    boolean spyOn = false;
    int debugLevel = 0;
    // Holds the five connections from the pooling test so that all of them are open at the same
    // time.
    Connection[] conList = new Connection[5];
    int ret = 0;
    // True from xaRes.start until the commit or rollback. The XAException and SQLException
    // handlers end and roll back the branch only when it is set.
    boolean xactStarted = false;
    // Set only when this run's create database succeeded, so the final drop never removes a
    // database that already existed.
    boolean dbCreated = false;

    // Each property falls back to a JTAParent default; with no -Ddbtype, the type is progress and
    // the MS SQL create and drop steps are skipped.
    dbtype = System.getProperty("dbtype", DEFDBTYPE);
    dbname = System.getProperty("dbname", DEFDBNAME);
    host = System.getProperty("host", DEFHOST);
    service = System.getProperty("service", DEFSERVICE);
    username = System.getProperty("username", DEFUSERNAME);
    password = System.getProperty("password", DEFPASSWORD);
    spyLogFile = System.getProperty("spylogfile", DEFLOGFILE);
    spyOnTxt = System.getProperty("spyon", DEFSPYSWITCH);
    debugLevelText = System.getProperty("debuglevel", DEFDEBUGLEVEL);

    // Any value other than yes, no, true or false (ignoring case) is reported and replaced by
    // false rather than ending the run.
    if ((!spyOnTxt.equalsIgnoreCase("yes"))
        && (!spyOnTxt.equalsIgnoreCase("no"))
        && (!spyOnTxt.equalsIgnoreCase("true"))
        && (!spyOnTxt.equalsIgnoreCase("false"))) {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }

    // yes and true turn spying on; no and false leave it off.
    spyOn = (spyOnTxt.equalsIgnoreCase("yes")||spyOnTxt.equalsIgnoreCase("true"));
    
    try {
      // The level must parse and lie in 0 to 5. A bad value ends the run with an uncaught
      // IllegalArgumentException before any log file exists: 7 fails the range check, and abc
      // fails parsing.
      debugLevel = Integer.parseInt(debugLevelText);
      if ((debugLevel < 0) || (debugLevel > 5)) {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }
    
    // Start log file.
    lw = new LogWriter(debugLevel);
    // The writer uses debug.log. Level-3 messages below appear only with debuglevel 3 or higher,
    // while messages without a level always appear.
    lw.logMessage("Starting SimpleXA test");
    // The helper gets the same writer, so its messages go into the same file.
    helper.setLogWriter(lw);

    // If this is MS SQL, create the database.
    if (dbtype.equalsIgnoreCase("mssql")) {
      try {
        lw.logMessage("Connecting to MSSql instance");
        // Connects with an empty database name, because dbname is the database this step is about
        // to create.
        con = helper.getConnection(dbtype, "", host, service, username, password);
        lw.logMessage(3, "Creating statement");
        stmt = con.createStatement();
        lw.logMessage(3, "Creating database");
        // dbname is placed into the SQL text as it is.
        stmt.executeUpdate("create database " + dbname);
        System.out.println("Created database " + dbname);
        lw.logMessage("Database created");
        stmt.close();
        con.close();
        lw.logMessage("Closed statement and connection");
        // Reached only when the create succeeded.
        dbCreated = true;
      } catch (SQLException ex) {
        // MSSQLDBEXISTS means the database is already there, so the run goes on with dbCreated
        // false. Any other error exits with SQLEXCEPTION.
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
      } catch (ClassNotFoundException cnfe) {
        // A ClassNotFoundException from the helper ends the run with DRIVERNOTFOUND.
        lw.logMessage("Unable to instantiate JDBC driver class");
        System.out.println("Unable to instantiate JDBC driver class");
        System.exit(DRIVERNOTFOUND);
      }
    }

    try {
      lw.logMessage("Binding datasource and pooled connection");
      // Binds the plain source from the full connection settings, then a pooled one given only
      // dbname. Every later lookup, such as getXAConnection and getConnection(dbname, true), also
      // passes only dbname.
      helper.bindDataSource(dbtype, dbname, host, service, username, password);
      helper.bindPooledConnectionDataSource(dbname);
      System.out.println("Bound DataSource and PooledConnectionDataSource");
      lw.logMessage("Bound datasource and pooled connection");
    } catch (NamingException ne) {
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (NumberFormatException nfe) {
      // NumberFormatException is a subclass of IllegalArgumentException, so its catch must come
      // first; in the other order the code does not compile.
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);
    } catch (IllegalArgumentException iae) {
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);
    }

    try {
      // Spy attributes are set before any connection is taken from the data source.
      if (spyOn) {
        lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
      }
      lw.logMessage(3, "Obtaining XAConnection");
      xaCon = helper.getXAConnection(dbname);
      lw.logMessage(3, "Obtaining XAResource");
      xaRes = xaCon.getXAResource();
      lw.logMessage(3, "Obtaining Connection");
      con = xaCon.getConnection();
      lw.logMessage(3, "Setting AutoCommit");
      // With autocommit off, the create table below is finished by the explicit con.commit(),
      // outside any XA branch.
      con.setAutoCommit(false);
      lw.logMessage(3, "Creating Statement");
      stmt = con.createStatement();
      lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
      System.out.println("Got XAConnection, XAResource, Connection and Statement");

      // Create a table outside of an XA transaction.
      stmt.executeUpdate("create table mytab(f1 integer)");
      // Commit the table creation.
      con.commit();
      System.out.println("Created table");
      lw.logMessage(3, "Created table");

      // Create an XAID.
      xid = helper.getXid(2, dbname);
      // The same xid serves both branches below; the first is committed or rolled back before the
      // second start.
      lw.logMessage(3, "Got Xid for test");

      // Start an XA transaction.
      xaRes.start(xid, XAResource.TMNOFLAGS);
      // Set straight after start, so a failure in the insert, end or prepare leads the handlers to
      // end the branch with TMFAIL and roll it back.
      xactStarted = true;
      lw.logMessage(3, "Started XA transaction");
      System.out.println("Start XA transaction");

      // Perform a simple insert.
      stmt.executeUpdate("insert into mytab values (1)");
      System.out.println("Inserted record");
      lw.logMessage(3, "Inserted record");

      // End the transaction.
      xaRes.end(xid, XAResource.TMSUCCESS);
      System.out.println("Called XAResource.end()");
      // end with TMSUCCESS detaches the branch from this connection; it must come before prepare.
      lw.logMessage(3, "Called XAResource.end()");

      // Prepare to commit the transaction.
      ret = xaRes.prepare(xid);
      System.out.println("Called XAResource.prepare()");
      lw.logMessage(3, "Called XAResource.prepare()");

      // Commit if prepare returned XA_OK, otherwise roll back.
      if (ret == XAResource.XA_OK) {
        // onePhase false completes the two-phase protocol that prepare began. Any prepare result
        // other than XA_OK takes the rollback path instead.
        xaRes.commit(xid, false);
        System.out.println("XAResource.prepare() succeeded and transaction committed");
        lw.logMessage(3, "XAResource.prepare() succeeded and transaction committed");
        // Transaction complete, clear flag.
        xactStarted = false;
      } else {
        xaRes.rollback(xid);
        System.out.println("XAResource.prepare() failed - return code: " + ret);
        System.out.println("Transaction rolled back");
        lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
        lw.logMessage(3, "Transaction rolled back");
        // Transaction complete, clear flag.
        xactStarted = false;
      }

      // Start an XA transaction.
      xaRes.start(xid, XAResource.TMNOFLAGS);
      // The second branch follows the same start, end, prepare, commit order as the first.
      System.out.println("Start XA transaction");
      lw.logMessage(3, "Start XA transaction");
      // Set flag saying transaction started.
      xactStarted = true;

      // Perform a simple drop table.
      stmt.executeUpdate("drop table mytab");
      System.out.println("Dropped table");
      lw.logMessage(3, "Dropped table");

      // End the transaction.
      xaRes.end(xid, XAResource.TMSUCCESS);
      System.out.println("Called XAResource.end()");
      lw.logMessage(3, "Called XAResource.end()");

      // Prepare to commit the transaction.
      ret = xaRes.prepare(xid);
      System.out.println("Called XAResource.prepare()");
      lw.logMessage(3, "Called XAResource.prepare()");

      // Commit if prepare returned XA_OK, otherwise roll back.
      if (ret == XAResource.XA_OK) {
        xaRes.commit(xid, false);
        System.out.println("XAResource.prepare() succeeded and transaction committed");
        lw.logMessage(3, "XAResource.prepare() succeeded and transaction committed");
        // Transaction complete, clear flag.
        xactStarted = false;
      } else {
        xaRes.rollback(xid);
        System.out.println("XAResource.prepare() failed - return code: " + ret);
        System.out.println("Transaction rolled back");
        lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
        lw.logMessage(3, "Transaction rolled back");
        // Transaction complete, clear flag.
        xactStarted = false;
      }

      // Now test connection pooling by taking several connections.
      System.out.println("Testing connection pooling");
      lw.logMessage(3, "Testing connection pooling");
      // getConnection(dbname, true) is called five times with none closed in between, so five
      // connections are open at once before any is closed.
      for (int i=0; i < 5; i++) {
        conList[i] = helper.getConnection(dbname, true);
        System.out.println("Got connection " + (i+1));
        lw.logMessage(3, "Got connection " + (i+1));
      }
      // Close connections to return them to the pool.
      for (int i=0; i < 5; i++) {
        conList[i].close();
        System.out.println("Closed connection " + (i+1));
        lw.logMessage(3, "Closed connection " + (i+1));
      }

      // Close the connection pool.
      helper.closeConnectionPool(dbname);

      // Closes in reverse order of creation: the statement, then its connection, then the
      // XAConnection that produced it.
      stmt.close();
      con.close();
      xaCon.close();
      lw.logMessage(3, "Closed statement, connection and XAConnection");

      // If spying enabled, stop it.
      if (spyOn) {
        helper.spyOff(con);
      }

      // Remove DataSource from JNDI directory.
      helper.unbindSources(dbname);

      // MSSQL - drop database if created.
      if (dbtype.equalsIgnoreCase("mssql") && dbCreated) {
        // Runs only for mssql when this run created the database. It reconnects with an empty
        // database name because the earlier connection is already closed.
        try {
          lw.logMessage("Connecting to MSSql instance");
          con = helper.getConnection(dbtype, "", host, service, username, password);
          lw.logMessage(3, "Creating statement");
          stmt = con.createStatement();
          lw.logMessage(3, "Dropping database");
          stmt.executeUpdate("drop database " + dbname);
          System.out.println("Dropped database " + dbname);
          stmt.close();
          con.close();
          lw.logMessage("Closed statement and connection");
        } catch (SQLException ex) {
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            // Here the SQLState, message and code are logged only at level 5, while the create
            // step logs them at every level.
            lw.logMessage(5, "SQLState:   " + ex.getSQLState());
            lw.logMessage(5, "Message:    " + ex.getMessage());
            lw.logMessage(5, "Error code: " + ex.getErrorCode());
            System.exit(SQLEXCEPTION);
        } catch (ClassNotFoundException cnfe) {
        }
      }
      
      // All done.
      lw.logMessage("Test completed");

    } catch (XAException xe) {
      // Any XAException from start, end, prepare, commit or rollback in the main sequence ends up
      // here.
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      if (xaRes != null) {
        // xid is set whenever this flag is true. The branch is ended with TMFAIL before the
        // rollback; if either call fails, that is only reported, and the run still exits with
        // XAEXCEPTION.
        if (xactStarted) {
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try {
            xaRes.end(xid, XAResource.TMFAIL);
            xaRes.rollback(xid);
          } catch (XAException xe2) {
            lw.logMessage("Unable to complete transaction rollback");
            System.out.println("Unable to complete transaction rollback");
          }
        }
      }
      System.exit(XAEXCEPTION);
    } catch (NamingException ne) {
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (SQLException ex) {
      // SQL errors from any step arrive here, including the table creation before any branch and
      // the pooling test; a rollback is tried only while xactStarted is true.
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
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
      // Exits with SQLEXCEPTION whether or not the rollback succeeded.
      System.exit(SQLEXCEPTION);
    }
  }
}
