/*
 * Runs a standalone JDBC XA test. It reads connection and test settings from system properties,
 * optionally creates a SQL Server database, binds a DataSource through JTAHelper, and then drives
 * two independent XA branches on two separate XAConnections. Each branch inserts one row into its
 * own table. Both branches are ended before either is prepared, and each is then prepared and
 * committed or rolled back according to the firstanswer and secondanswer properties. A plain
 * connection then counts the rows in each table to check the outcome, and failures are logged and
 * end the process through exit codes reached via JTAParent.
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
 * All logic is in main. The class adds only the two default answers; the unqualified exit codes
 * and the SQL Server error code used below resolve through JTAParent.
 */
class XAResourceTwoTransactions implements JTAParent
{
  /**
   * Default outcome for the first branch, used when the firstanswer property is absent and as the
   * fallback when it is neither commit nor rollback.
   */
  final public static String DEFFIRSTANSWER = "commit";
  /**
   * Same role for the second branch and the secondanswer property.
   */
  final public static String DEFSECONDANSWER = "commit";
  
  /**
   * Runs the whole test in one pass. The process ends either by returning normally or through
   * System.exit in a catch block. An invalid debuglevel property escapes as an
   * IllegalArgumentException before any database work.
   */
  public static void main (String args[])
  {
    //
    // A JDBC XAResource object enables an external transaction manager to 
    // manage the contributions made by the data source to the distributed
    // transaction, in a transparent manner.
    //
    // The interface specifies work on only a single transaction branch.
    //
    // A distributed transaction, by its nature, can also have its scope
    // broken down (for optimization purposes) into several independent
    // transaction contexts. In such a scenario, the resource adapter 
    // may need to manage multiple XAResource objects simultaneously. 
    // Likewise, the application server similarly needs to manage and
    // coordinate several XAResource objects against each data source 
    // for the duration of the distributed transaction.
    //

    XAConnection                 xaCon1 = null; 
    XAResource                   xaRes1 = null; 
    Connection                   con1 = null; 
    Statement                    stmt1 = null;
 
    XAConnection                 xaCon2 = null; 
    XAResource                   xaRes2 = null; 
    Connection                   con2 = null; 
    Statement                    stmt2 = null;
    
    Connection                   con = null; 
    Statement                    stmt = null;
    
    DatabaseMetaData             dbmd = null;
    
    ResultSet                    rs = null;
    ResultSet                    rs2 = null;
 
    JTAHelper                 helper = new JTAHelper();

    XidImpl                       xid1 = null;
    XidImpl                       xid2 = null;
    
    LogWriter                       lw = null;

    String                      dbtype = null;
    String                      dbname = null;
    String                        host = null;
    String                     service = null;
    String                    username = null;
    String                    password = null;
    String                  spyLogFile = null;
    String                    spyOnTxt = null;
    String              debugLevelText = null;
    String                 secondAnswer = null;
    String                  firstAnswer = null;
    
    String[]                tableTypes = {"TABLE"};
    
    boolean                       spyOn = false;
    // Each flag is set right after start succeeds. It is cleared only in the commit and rollback
    // paths that follow an XA_OK prepare. The catch blocks read it to decide whether that branch
    // still needs end with TMFAIL and rollback.
    boolean               xact1Started = false;
    boolean               xact2Started = false;
    // Set only when this run created the SQL Server database, so a database that already existed
    // is not dropped at the end.
    boolean                  dbCreated = false;
    boolean                 tableFound = false;
    
    int                     debugLevel = 0;
    int                             ret = 0;

    // Reset to -1 before each table check, so -1 means no count has been read for the current
    // table.
    int                     recordCount = -1;

    // Get database type, db name and other info
    // Default is Progress
    // These can all be overwritten by the user
    dbtype = System.getProperty("dbtype", "progress");
    dbname = System.getProperty("dbname", "testdb");
    host = System.getProperty("host", "db1.example");
    service = System.getProperty("service", "1433");
    username = System.getProperty("username", "sa");
    password = System.getProperty("password", "changeme");
    
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    
    spyOnTxt = System.getProperty("spyon", "false");
    
    debugLevelText = System.getProperty("debuglevel", "0");

    firstAnswer = System.getProperty("firstanswer", DEFFIRSTANSWER);

    secondAnswer = System.getProperty("secondanswer", DEFSECONDANSWER);
    
    // Accepts yes, no, true or false in any letter case. Any other value is reported and replaced
    // by false, so "on" ends up with spying off.
    if (spyOnTxt.equalsIgnoreCase("yes") == true ||
        spyOnTxt.equalsIgnoreCase("no") == true ||
        spyOnTxt.equalsIgnoreCase("true") == true ||
        spyOnTxt.equalsIgnoreCase("false") == true 
       ) {
    }
    else {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }
    
    // Only yes and true turn spying on; for example "TRUE" gives true and "no" gives false.
    spyOn = ((spyOnTxt.equalsIgnoreCase("yes") == true) || (spyOnTxt.equalsIgnoreCase("true") == true));

    // The range check throws inside the try but is not caught by the NumberFormatException
    // handler. So both an out-of-range value such as 7 and a non-numeric value such as abc leave
    // main as IllegalArgumentException, each with its own message.
    try {
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel < 0 || debugLevel > 5) {
        throw new IllegalArgumentException("JTAINVDBGLVL" +
                    " - Debug level must be between 0 and 5");
      }
    }
    catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL" +
                    " - Debug level must be numeric");
    }

    // Each answer is matched in any letter case and kept as given, so later checks also use
    // equalsIgnoreCase. Anything else falls back to the default.
    if (firstAnswer.equalsIgnoreCase("commit") == true ||
        firstAnswer.equalsIgnoreCase("rollback") == true
       ) {
    }
    else {
      System.out.println("Invalid commit/rollback choice for first transaction" + firstAnswer);
      System.out.println("Assuming commit");
      firstAnswer = DEFFIRSTANSWER;
    }

    if (secondAnswer.equalsIgnoreCase("commit") == true ||
        secondAnswer.equalsIgnoreCase("rollback") == true
       ) {
    }
    else {
      System.out.println("Invalid commit/rollback choice for second transaction" + secondAnswer);
      System.out.println("Assuming commit");
      secondAnswer = DEFSECONDANSWER;
    }
    
    // Instantiate the LogWriter
    lw = new LogWriter(debugLevel);

    // From here on progress also goes to lw, and the helper receives the same LogWriter before its
    // first call.
    lw.logMessage("Starting XAResourceTwoTransactions test");
 
    // Tell the helper about the LogWriter  
    helper.setLogWriter(lw);
    
    // Only the mssql type creates its own database. Other types skip straight to binding the
    // DataSource.
    if (dbtype.equalsIgnoreCase("mssql") == true) {
      // Create the test database; error 1801 means it already exists
      try {
        lw.logMessage("Connecting to MSSql instance");
        // The database name is passed empty here because the database named by dbname is the one
        // this step creates.
        con = helper.getConnection(dbtype, "", host, service, username, password);
        lw.logMessage(3, "Creating statement");
        stmt = con.createStatement();
    
        lw.logMessage(3, "Creating database");
        stmt.executeUpdate("create database " + dbname);
    
        lw.logMessage("Database created");
        stmt.close();
        con.close();
        lw.logMessage("Closed statement and connection");
        // Reached only when create database succeeded.
        dbCreated = true;
      }
      catch (SQLException ex) {
        // Any other SQL error ends the process, including a failure to connect. The already-exists
        // code is swallowed, which leaves dbCreated false, and the test goes on with the existing
        // database.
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
      }
      catch (ClassNotFoundException cnfe) {
        lw.logMessage("Unable to instantiate JDBC driver class");
        System.out.println("Unable to instantiate JDBC driver class");
        System.exit(DRIVERNOTFOUND);
      }
    }
    
    // Bind the DataSource
    try {
      lw.logMessage("Binding datasource");
      // Binding must come before getXAConnection(dbname) in the main try block, which asks the
      // helper for a connection by the same database name. Each binding failure has its own exit
      // code and stops the process before any XA work.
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
      // 
      // This test runs two XA transactions on two separate XAConnections,
      // ends both, and then prepares and completes each one in turn.
      //

      if (spyOn == true) {
        // Spy attributes are applied before the first getXAConnection call, so they are set before
        // both XAConnections below are obtained.
        lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
      }

      // Obtain the first XAConnection
      // and create a table in the first connection for the transaction
      lw.logMessage(3, "Obtaining first XAConnection");
      // The XAResource that controls the branch and the Connection whose statements do its work
      // both come from this one XAConnection. That pairing is what ties the insert below to the
      // branch.
      xaCon1 = helper.getXAConnection(dbname);
      
      lw.logMessage(3, "Obtaining first XAResource");
      xaRes1 = xaCon1.getXAResource();
    
      lw.logMessage(3, "Obtaining first Connection");
      con1 = xaCon1.getConnection();
    
      lw.logMessage(3, "Setting AutoCommit to false on first connection");
      // With autocommit off, the create table below stays in a local transaction until the
      // explicit commit.
      con1.setAutoCommit(false);
    
      lw.logMessage(3, "Creating first Statement");
      stmt1 = con1.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      
      lw.logMessage("Got first XAConnection, XAResource, Connection and Statement");
      System.out.println("Got first XAConnection, XAResource, Connection and Statement");
    
      stmt1.executeUpdate("create table mytab1 (f1 integer)");
      // Committing locally before start makes the table independent of the XA outcome and leaves
      // no local transaction open when the branch begins. As a result, only the insert is governed
      // by the branch.
      con1.commit();
      
      System.out.println("Created first table");
      lw.logMessage(3, "Created first table");
      
      xid1 = helper.getXid(1, dbname);
      lw.logMessage(3, "Got first Xid for test");
    
      // TMNOFLAGS begins a new branch for xid1 rather than joining or resuming one. The flag is
      // set at once so the catch blocks roll the branch back from this point on.
      xaRes1.start(xid1, XAResource.TMNOFLAGS);
      xact1Started = true;
      System.out.println("Started first XA transaction");
      lw.logMessage(3, "Started first XA transaction");
    
      // This insert is the only work in the first branch. The later row count in mytab1 therefore
      // shows whether the branch committed (1) or rolled back (0).
      stmt1.executeUpdate("insert into mytab1 values (1)");
      System.out.println("Inserted record using XAConnection");
      lw.logMessage(3, "Inserted record using XAConnection");
    
      // TMSUCCESS marks the branch's work as complete and detaches it from con1. The branch stays
      // unprepared and uncompleted while the second branch runs.
      xaRes1.end(xid1, XAResource.TMSUCCESS);
      lw.logMessage("Ended first transaction");
      System.out.println("Ended first transaction");

      // Obtain the second XAConnection
      // and create a table in the second connection for the transaction
      lw.logMessage(3, "Obtaining second XAConnection");
      // The second branch uses its own XAConnection, resource and connection, so the two branches
      // live on separate resources at the same time.
      xaCon2 = helper.getXAConnection(dbname);
      
      lw.logMessage(3, "Obtaining second XAResource");
      xaRes2 = xaCon2.getXAResource();
    
      lw.logMessage(3, "Obtaining second Connection");
      con2 = xaCon2.getConnection();
    
      lw.logMessage(3, "Setting AutoCommit to false on second connection");
      con2.setAutoCommit(false);
    
      lw.logMessage(3, "Creating second Statement");
      stmt2 = con2.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      
      lw.logMessage("Got second XAConnection, XAResource, Connection and Statement");
      System.out.println("Got second XAConnection, XAResource, Connection and Statement");
    
      stmt2.executeUpdate("create table mytab2 (f1 integer)");
      con2.commit();
      
      System.out.println("Created second table");
      lw.logMessage(3, "Created second table");
      
      xid2 = helper.getXid(2, dbname);
      lw.logMessage(3, "Got second Xid for test");
    
      // Same start, flag and single-insert pattern as the first branch, now with xid2 on xaRes2
      // and table mytab2.
      xaRes2.start(xid2, XAResource.TMNOFLAGS);
      xact2Started = true;
      System.out.println("Started second XA transaction");
      lw.logMessage(3, "Started second XA transaction");
    
      stmt2.executeUpdate("insert into mytab2 values (1)");
      System.out.println("Inserted record using XAConnection");
      lw.logMessage(3, "Inserted record using XAConnection");
    
      // At this point both branches are ended and neither is prepared. The two-phase steps below
      // then finish one branch completely before touching the other.
      xaRes2.end(xid2, XAResource.TMSUCCESS);
      lw.logMessage("Ended second transaction");
      System.out.println("Ended second transaction");

      // Prepare the first transaction
      //
      // Note that prepare will:
      //  XA_OK        When the resource is willing to perform the commit.
      //  XA_RdOnly    If the resource is not willing to write any data to permanent storage.
      //  XAException  An error has occurred.
      //
      ret = xaRes1.prepare(xid1);
      System.out.println("Called XAResource.prepare() on first transaction");
      lw.logMessage(3, "Called XAResource.prepare() on first transaction");

      // Any result other than XA_OK, such as XA_RDONLY, leads to rollback. xact1Started is not
      // cleared in this path.
      if (ret != XAResource.XA_OK) {
        lw.logMessage("XAResource.prepare() failed with ret code " + ret);
        lw.logMessage("Transaction being rolled back");
        System.out.println("XAResource.prepare() failed with ret code " + ret);
        System.out.println("Transaction being rolled back");
	xaRes1.rollback(xid1);
	System.out.println("Transaction rolled back");
        lw.logMessage(3, "Transaction rolled back");
      }
      else {
        lw.logMessage("XAResource.prepare() succeeded");
        if (firstAnswer.equalsIgnoreCase("commit") == true) {
          // The false flag asks for the second phase of a two-phase commit, which matches the
          // prepare already done. A one-phase commit is meant for branches that were never
          // prepared.
          xaRes1.commit(xid1, false);
	  System.out.println("Transaction committed");

          lw.logMessage("Transaction committed");

          xact1Started = false;
	}
	else {
          // Choosing rollback after a successful prepare still discards the insert, so mytab1
          // keeps zero rows.
          xaRes1.rollback(xid1);
	  System.out.println("Transaction rolled back");

          lw.logMessage("Transaction rolled back");

          xact1Started = false;
	}
      }

      // The first XAConnection is closed before the second branch is prepared. The second branch
      // is therefore prepared and completed with the first connection already gone.
      stmt1.close();
      con1.close();
      xaCon1.close();
    
      lw.logMessage(3, "Closed first statement, connection and XAConnection");

      // Runs only when spy attributes were set earlier in this try block.
      if (spyOn == true) {
        helper.spyOff(con1);
      }

      // Prepare the second transaction
      //
      // Note that prepare will:
      //  XA_OK        When the resource is willing to perform the commit.
      //  XA_RdOnly    If the resource is not willing to write any data to permanent storage.
      //  XAException  An error has occurred.
      //
      ret = xaRes2.prepare(xid2);
      System.out.println("Called XAResource.prepare() on second transaction");
      lw.logMessage(3, "Called XAResource.prepare() on second transaction");

      // Same decision as for the first branch: anything but XA_OK rolls back; otherwise
      // secondAnswer picks commit or rollback.
      if (ret != XAResource.XA_OK) {
        lw.logMessage("XAResource.prepare() failed with ret code " + ret);
        lw.logMessage("Transaction being rolled back");
        System.out.println("XAResource.prepare() failed with ret code " + ret);
        System.out.println("Transaction being rolled back");
	xaRes2.rollback(xid2);
	System.out.println("Transaction rolled back");

        lw.logMessage(3, "Transaction rolled back");
      }
      else {
        lw.logMessage("XAResource.prepare() succeeded");

        if (secondAnswer.equalsIgnoreCase("commit") == true) {
          xaRes2.commit(xid2, false);
	  System.out.println("Transaction committed");
          lw.logMessage("Transaction committed");

          xact2Started = false;
	}
	else {
          xaRes2.rollback(xid2);
	  System.out.println("Transaction rolled back");
          lw.logMessage("Transaction rolled back");

          xact2Started = false;
	}
      }

      // Closed in the same order as the first set: statement, connection, then the XAConnection
      // that supplied them.
      stmt2.close();
      con2.close();
      xaCon2.close();
    
      lw.logMessage(3, "Closed second statement, connection and XAConnection");

      if (spyOn == true) {
        helper.spyOff(con2);
      }

      // Both XAConnections are closed by now. The check below connects through
      // helper.getConnection rather than through the DataSource.
      helper.unbindSources(dbname);

      System.out.println("Checking results in database");
      lw.logMessage("Checking results in database");

      try {
        // A fresh non-XA connection sees only what each branch committed, plus the two tables
        // committed locally before the branches started.
        con = helper.getConnection(dbtype, dbname, host, service, username, password);
        dbmd = con.getMetaData();
      
        stmt = con.createStatement();
      
        tableFound = false;
        recordCount = -1;

        if (dbtype.equalsIgnoreCase("mssql") == true) {
          // On MSSQL the lookup uses the test database as catalog and "dbo" as schema. Other types
          // search any catalog, with the schema named after the database user.
          rs = dbmd.getTables(dbname, "dbo", "mytab1", tableTypes);
        }
        else {
          // The schema is the database user name, under which the tables were created.
          rs = dbmd.getTables(null, username, "mytab1", tableTypes);
        }

        // A row in the metadata result means the table exists, and only then is its row count
        // read.
        if (rs.next() == true) {
          tableFound = true;
          // count(*) returns exactly one row, so next() is called once before getInt(1).
          rs2 = stmt.executeQuery("select count(*) from mytab1");
          rs2.next();
          recordCount = rs2.getInt(1);
          rs2.close();
          System.out.println("Table created in first transaction found");
          lw.logMessage("Table created in first transaction found");
          // The expected count follows the chosen answer: commit expects 1 and rollback expects 0.
          // For example, firstanswer=rollback with a count of 1 is reported as not correct, with
          // the count printed.
          if ((recordCount == 1 && firstAnswer.equalsIgnoreCase("commit") == true) ||
              (recordCount == 0 && firstAnswer.equalsIgnoreCase("rollback") == true)) {
            System.out.println("Record count is correct");
            lw.logMessage("Record count is correct");
          }
          else {
            System.out.println("Record count is not correct");
            lw.logMessage("Record count is not correct");
            System.out.println("Record count: " + recordCount);
            lw.logMessage("Record count: " + recordCount);
          }
        }
        else {
          System.out.println("Table created in first transaction was not found");
          lw.logMessage("Table created in first transaction was not found");
        }

        // The metadata result is closed before rs is reused for the second table.
        rs.close();

        // Reset before the second lookup so values from mytab1 cannot carry over.
        tableFound = false;
        recordCount = -1;

        if (dbtype.equalsIgnoreCase("mssql") == true) {
          // Same catalog and schema choice as the first lookup, now for mytab2.
          rs = dbmd.getTables(dbname, "dbo", "mytab2", tableTypes);
        }
        else {
          rs = dbmd.getTables(null, username, "mytab2", tableTypes);
        }

        if (rs.next() == true) {
          tableFound = true;
          rs2 = stmt.executeQuery("select count(*) from mytab2");
          rs2.next();
          recordCount = rs2.getInt(1);
          rs2.close();
          System.out.println("Table created in second transaction found");
          lw.logMessage("Table created in second transaction found");
          // Same expectation rule as for mytab1, checked against secondAnswer.
          if ((recordCount == 1 && secondAnswer.equalsIgnoreCase("commit") == true) ||
              (recordCount == 0 && secondAnswer.equalsIgnoreCase("rollback") == true)) {
            System.out.println("Record count is correct");
            lw.logMessage("Record count is correct");
          }
          else {
            System.out.println("Record count is not correct");
            lw.logMessage("Record count is not correct");
            System.out.println("Record count: " + recordCount);
            lw.logMessage("Record count: " + recordCount);
          }
        }
        else {
          System.out.println("Table created in second transaction was not found");
          lw.logMessage("Table created in second transaction was not found");
        }

        rs.close();

        stmt.close();
        con.close();
      }
      catch (SQLException se) {
        // Errors during the check are reported but not fatal, so the database drop below still
        // runs. A missing driver class, by contrast, ends the process.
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
  
      // Drops the database only when this run created it, leaving a pre-existing one in place.
      if (dbtype.equalsIgnoreCase("mssql") == true && dbCreated == true) {
        // Drop the database created at the start of the test
        try {
          lw.logMessage("Connecting to MSSql instance");

          // Connects again without a database name, as the creation step did, because the target
          // database is the one being dropped.
          con = helper.getConnection(dbtype, "", host, service, username, password);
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

          // A failed drop ends the process with the SQL exit code even though the checks have
          // finished. A missing driver class is ignored at this step.
          System.exit(SQLEXCEPTION);
        }
        catch (ClassNotFoundException cnfe) {
        }
      }

      // Reached only when no exception escaped the steps above.
      lw.logMessage("Test completed");
    }
    catch (XAException xe) {
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();

      // A branch is rolled back here only if it was started and not yet completed after a
      // successful prepare. Each branch has its own try, so a failure on the first still lets the
      // second be attempted.
      if (xaRes1 != null && xact1Started == true) {
        lw.logMessage("Rolling back first transaction");
        System.out.println("Rolling back first transaction");
        try {
          // end with TMFAIL comes first, so the branch is detached as failed before rollback is
          // asked for. An XAException from either call is caught and logged.
          xaRes1.end(xid1, XAResource.TMFAIL);
          xaRes1.rollback(xid1);
        }
        catch (XAException xe2) {
          lw.logMessage("Unable to complete first transaction rollback");
          System.out.println("Unable to complete first transaction rollback");
        }
      }

      if (xaRes2 != null && xact2Started == true) {
        lw.logMessage("Rolling back second transaction");
        System.out.println("Rolling back second transaction");
        try {
          xaRes2.end(xid2, XAResource.TMFAIL);
          xaRes2.rollback(xid2);
        }
        catch (XAException xe2) {
          lw.logMessage("Unable to complete second transaction rollback");
          System.out.println("Unable to complete second transaction rollback");
        }
      }

      // Exits with the XA code after the rollback attempts, whatever their outcome.
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne) {
      // A NamingException from any helper call in the main try block ends the process here,
      // without rolling back a started branch.
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (SQLException ex) {
      // Covers SQL errors raised outside the inner table-check handler, such as those while
      // creating the tables or inserting.
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
    
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
    
      // Same guarded end-and-rollback sequence as in the XAException handler, so a started branch
      // is not left open when a SQL statement fails.
      if (xaRes1 != null && xact1Started == true) {
        lw.logMessage("Rolling back first transaction");
        System.out.println("Rolling back first transaction");
        try {
          xaRes1.end(xid1, XAResource.TMFAIL);
          xaRes1.rollback(xid1);
        }
        catch (XAException xe2) {
          lw.logMessage("Unable to complete first transaction rollback");
          System.out.println("Unable to complete first transaction rollback");
        }
      }

      if (xaRes2 != null && xact2Started == true) {
        lw.logMessage("Rolling back second transaction");
        System.out.println("Rolling back second transaction");
        try {
          xaRes2.end(xid2, XAResource.TMFAIL);
          xaRes2.rollback(xid2);
        }
        catch (XAException xe2) {
          lw.logMessage("Unable to complete second transaction rollback");
          System.out.println("Unable to complete second transaction rollback");
        }
      }

      // Exits with the SQL code after both rollback attempts.
      System.exit(SQLEXCEPTION);
    }
  }
}
