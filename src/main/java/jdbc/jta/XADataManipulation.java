/*
 * Runs one command-line test that performs a single insert, update or delete inside an XA global
 * transaction, then checks whether commit or rollback left table mytab as expected. main reads its
 * settings from system properties and validates them. For the mssql type it creates a fresh
 * database, then binds a DataSource through JTAHelper and takes an XAConnection, its XAResource
 * and a JDBC Connection. Between XAResource.start and end it creates the table, seeds it,
 * optionally creates stored procedures and runs the chosen statement type; it then ends the
 * branch, prepares, commits or rolls back, queries the result and closes everything. Failures
 * print diagnostics, try to roll back a started branch and exit with status constants taken from
 * JTAParent.
 */
package jdbc.jta;

import java.sql.CallableStatement;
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
 * Performs DML operations in an XA global transaction.
 */

class XADataManipulation implements JTAParent
{
  /**
   * Default for the finalanswer property; "rollback" is the only other accepted value, and
   * anything else falls back to this one. Later branches compare against the literal "commit", so
   * this value and those literals must stay equal.
   */
  public static final String DEFFINALANSWER = "commit";
  /**
   * Default for the fail property; "yes" or "true" ends the branch with TMFAIL and skips prepare.
   */
  public static final String DEFFAILTXT = "false";
  /**
   * This default matches none of insert, update or delete, so main throws IllegalArgumentException
   * unless -Doperation is given.
   */
  public static final String DEFOPERATION = "";
  /**
   * Default statement type; "prepared" and "callable" are the other accepted values.
   */
  public static final String DEFSTMTTYPE = "statement";

  /**
   * Procedure bodies for every non-mssql type, created only for callable runs. Each builds its SQL
   * by concatenating the integer arguments into a statement object and executes it; insertdata
   * adds one row holding its argument.
   */
  public static final String PROINSERTSP =
    "CREATE PROCEDURE insertdata\n" +
    "    (IN arg1 INTEGER)\n" + 
    "BEGIN\n" + 
    "    SQLIStatement insert_data = new SQLIStatement(\n" +        
    "        \"insert into mytab values (\" + arg1 + \")\");\n" + 
    "    insert_data.execute();\n" +
    "END\n";
    
  /**
   * Sets f1 to arg1 where f1 equals arg2; it is called with (2, 1), turning the seeded 1 into 2.
   */
  public static final String PROUPDATESP =
    "CREATE PROCEDURE updatedata\n" + 
    "    (IN arg1 INTEGER, IN arg2 INTEGER)\n" + 
    "BEGIN\n" + 
    "    SQLIStatement update_data = new SQLIStatement(\n" +        
    "        \"update mytab set f1=\" + arg1 + \" where f1=\" + arg2);\n" + 
    "    update_data.execute();\n" +
    "END\n";
    
  /**
   * Removes rows whose f1 equals its one argument; it is called with 1.
   */
  public static final String PRODELETESP =
    "CREATE PROCEDURE deletedata\n" + 
    "    (IN arg1 INTEGER)\n" + 
    "BEGIN\n" + 
    "    SQLIStatement delete_data = new SQLIStatement(\n" +        
    "        \"delete from mytab where f1 = \" + arg1);\n" + 
    "    delete_data.execute();\n" +
    "END\n";
    
  /**
   * The same three procedures for the mssql type, using @-prefixed parameters; they are invoked
   * with exec rather than the JDBC call escape used for the other types.
   */
  public static final String MSINSERTSP =
    "CREATE PROCEDURE insertdata\n" +
    "    @arg1 integer\n" + 
    "AS\n" + 
    "    insert into mytab values (@arg1)";
    
  /**
   * The new value comes first and the old value second, the same order as the other updatedata
   * procedure, so one set of setInt calls serves both.
   */
  public static final String MSUPDATESP =
    "CREATE PROCEDURE updatedata\n" +
    "    @arg1 integer, @arg2 integer\n" + 
    "AS\n" + 
    "    update mytab set f1=@arg1 where f1=@arg2";

  public static final String MSDELETESP =
    "CREATE PROCEDURE deletedata\n" +
    "    @arg1 integer\n" + 
    "AS\n" + 
    "    delete from mytab where f1=@arg1";

  /**
   * Takes no command-line arguments; every setting comes from -D system properties. The steps must
   * run in the order shown: the DataSource is bound before the XAConnection is requested, start
   * precedes any DML, and end precedes prepare, commit or rollback.
   */
  public static void main(String[] args)
  {
    // Declared before the try blocks so the catch handlers at the end can test xaRes and reuse xid
    // to roll back.
    XAConnection     xaCon = null;
    XAResource       xaRes = null;
    Connection       con = null;
    Statement        stmt = null;
    PreparedStatement pst = null;
    CallableStatement cst = null;
    ResultSet        rs = null;
    JTAHelper        helper = new JTAHelper();
    XidImpl          xid = null;
    LogWriter        lw = null;

    String           dbtype = null;
    String           dbname = null;
    String           host = null;
    String           service = null;
    String           username = null;
    String           password = null;
    String           spyLogFile = null;
    String           spyOnTxt = null;
    String           debugLevelText = null;
    String           operationText = null;
    String           statementType = null;
    String           finalAnswer = null;
    String           failText = null;

    boolean          spyOn = false;
    // True from XAResource.start until commit or an explicit rollback finishes; the catch handlers
    // attempt end and rollback only while it is set.
    boolean          xactStarted = false;
    // Set only when this run created the database, so a database that already existed is never
    // dropped at the end.
    boolean          dbCreated = false;

    int              debugLevel = 0;
    int              ret = 0;
    // -1 means not yet read; both values are first set by the initial queries and are kept when
    // the final query finds no table.
    int              recordCount = -1;
    int              fieldValue = -1;
    
    // Absent properties take these defaults; for example, running with only -Doperation=insert
    // uses type progress, database testdb, a plain statement and commit.
    dbtype = System.getProperty("dbtype", "progress");
    dbname = System.getProperty("dbname", "testdb");
    host = System.getProperty("host", "dbhost.example");
    service = System.getProperty("service", "1433");
    username = System.getProperty("username", "sa");
    password = System.getProperty("password", "changeme");
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");
    operationText = System.getProperty("operation", DEFOPERATION);
    statementType = System.getProperty("statement", DEFSTMTTYPE);
    finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
    failText = System.getProperty("fail", DEFFAILTXT);

    // Check parameters. These can optionally be set using
    // property Xxxxx which can be overriden in the command
    // line using -DXxxxx=ZZZZ
    if (!spyOnTxt.equalsIgnoreCase("yes") &&
        !spyOnTxt.equalsIgnoreCase("no") &&
        !spyOnTxt.equalsIgnoreCase("true") &&
        !spyOnTxt.equalsIgnoreCase("false"))
    {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }
    // After the check above spyOnTxt holds one of four values, so only yes or true, in any case,
    // enable spying.
    spyOn = spyOnTxt.equalsIgnoreCase("yes") ||
            spyOnTxt.equalsIgnoreCase("true");

    try
    {
      // The range error is an IllegalArgumentException thrown inside this try, and only
      // NumberFormatException is caught, so it passes straight out. Example: "7" parses but fails
      // the range with the between 0 and 5 message; "abc" fails parsing and is rethrown with the
      // must be numeric message.
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel < 0 ||
          debugLevel > 5)
      {
        throw new IllegalArgumentException(
          "JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException(
                  "JTAINVDBGLVL - Debug level must be numeric");
    }

    // An unknown value such as "abort" is replaced by commit with a warning instead of stopping
    // the run.
    if (!finalAnswer.equalsIgnoreCase(DEFFINALANSWER) &&
        !finalAnswer.equalsIgnoreCase("rollback"))
    {
      System.out.println("Invalid commit/rollback choice " + finalAnswer);
      System.out.println("Assuming " + DEFFINALANSWER);
      finalAnswer = DEFFINALANSWER;
    }

    if (!failText.equalsIgnoreCase("yes") &&
        !failText.equalsIgnoreCase("no") &&
        !failText.equalsIgnoreCase("true") &&
        !failText.equalsIgnoreCase("false"))
    {
      System.out.println("Invalid fail setting " + failText);
      System.out.println("Assuming false");
      failText = "false";
    }

    // Unlike the spy, fail and finalanswer settings, a bad operation or statement type stops the
    // test, since no fallback operation exists.
    if (!operationText.equalsIgnoreCase("insert") &&
        !operationText.equalsIgnoreCase("update") &&
        !operationText.equalsIgnoreCase("delete"))
    {
      throw new IllegalArgumentException(
                  "JTAINVOPS - Operation must be insert, update or delete");
    }

    if (!statementType.equalsIgnoreCase("statement") &&
        !statementType.equalsIgnoreCase("prepared") &&
        !statementType.equalsIgnoreCase("callable"))
    {
      throw new IllegalArgumentException(
                  "JTAINVSTMT - Statement type must be " +
                  "statement, prepared or callable");
    }

    // The LogWriter is built only after validation because it needs the parsed debug level; every
    // later step and handler logs through lw.
    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting XADataManipulation test");

    helper.setLogWriter(lw);
    
    // Only the mssql type creates a database; other types expect dbname to exist already.
    if (dbtype.equalsIgnoreCase("mssql"))
    {
      // For MSSql tests we create a database from scratch
      try
      {
        // Get connection using master database
        lw.logMessage("Connecting to MSSql instance");
        // An empty database name connects to the instance without selecting dbname, since that
        // database may not exist yet.
        con = helper.getConnection(dbtype, "", host, service, username, password);

        // Create statement
        lw.logMessage(3, "Creating statement");
        stmt = con.createStatement();
       
        // Now create database
        lw.logMessage(3, "Creating database");
        // dbname is concatenated into the DDL text, so it must be a valid database identifier for
        // the server.
        stmt.executeUpdate("create database " + dbname);
        lw.logMessage("Database created");
        
        // Close statement and connection
        stmt.close();
        con.close();
        lw.logMessage("Closed statement and connection");

        // Reached only when the create succeeded; the already-exists case in the handler below
        // leaves it false.
        dbCreated = true;
      }
      catch (SQLException ex)
      {
        // If error code indicates database already exists, carry on
        // Otherwise bomb out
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
      // Use helper routines to bind DataSource
      // Register name for lookup
      lw.logMessage("Binding datasource");
      // Later lookups through setDataSourceSpyAttributes, getXAConnection and unbindSources are
      // all keyed by the same dbname, so binding must succeed before any of them.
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

    try
    {
      // Spy attributes are applied to the bound DataSource before the XAConnection is taken from
      // it.
      if (spyOn)
      {
        // Use JDBCSpy on datasources that support it
        lw.logMessage(3,
                      "Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile,
                                          true, true);
      }

      lw.logMessage(3, "Obtaining XAConnection");
      // Get XA connection from DataSource
      xaCon = helper.getXAConnection(dbname);

      // Get XA resource
      lw.logMessage(3, "Obtaining XAResource");
      // The XAResource drives the transaction branch while the Connection from the same
      // XAConnection carries the SQL, so both must come from xaCon.
      xaRes = xaCon.getXAResource();

      // Get JDBC connection
      lw.logMessage(3, "Obtaining Connection");
      con = xaCon.getConnection();

      // Create statement
      lw.logMessage(3, "Creating Statement");
      stmt = con.createStatement();

      lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
      System.out.println("Got XAConnection, XAResource, Connection and Statement");
      
      // Get XID for transaction
      xid = helper.getXid(1, dbname);
      lw.logMessage(3, "Got Xid for test");

      // Start the XA transaction; just use JDBC calls from here on
      xaRes.start(xid, XAResource.TMNOFLAGS);
      // Set straight after start so that any failure from here on makes the catch handlers end and
      // roll back the branch.
      xactStarted = true;
      lw.logMessage(3, "Started XA transaction");
      System.out.println("Start XA transaction");

      // Create table
      stmt.executeUpdate("create table mytab(f1 integer)");
      // The table is created inside the global branch, so a rollback may undo its creation as
      // well; that is why the final checks tolerate a missing table.
      System.out.println("Created table");
      lw.logMessage(3, "Created table");

      // Update and delete need a row with f1=1 to act on; insert starts from the empty new table.
      if (operationText.equalsIgnoreCase("update") ||
          operationText.equalsIgnoreCase("delete"))
      {
        stmt.executeUpdate("insert into mytab values (1)");
        System.out.println("Inserted record");
        lw.logMessage(3, "Inserted record");
      }

      // Procedures are created inside the same branch as the DML, and only when they will be
      // called.
      if (statementType.equalsIgnoreCase("callable"))
      {
        // Create required stored procedures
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

      // Make sure we have an initial record count for insert and delete
      if (operationText.equalsIgnoreCase("insert") ||
          operationText.equalsIgnoreCase("delete"))
      {
        // count(*) returns exactly one row, so the result of next() is not checked. Example: the
        // initial count is 0 for insert and 1 for delete after the seed row.
        rs = stmt.executeQuery("select count(*) from mytab");
        rs.next();
        recordCount = rs.getInt(1);
        rs.close();

        lw.logMessage("Initial record count: " + recordCount);
        System.out.println("Initial record count: " + recordCount);
      }

      // Make sure we have an initial field value for update
      if (operationText.equalsIgnoreCase("update"))
      {
        // Keeps the value of the last row read; with only the seeded row present this is 1.
        rs = stmt.executeQuery("select * from mytab");
        while (rs.next())
        {
          fieldValue = rs.getInt(1);

          lw.logMessage("Field value: " + fieldValue);
          System.out.println("Field value: " + fieldValue);
        }

        rs.close();
      }

      //
      // Now actually do operations in the global transaction
      //

      if (operationText.equalsIgnoreCase("insert"))
      {
        // Insert record
        if (statementType.equalsIgnoreCase("statement"))
        {
          // Each statement-type path inserts the value 1, so a committed insert raises the count
          // from 0 to 1 whichever path runs.
          stmt.executeUpdate("insert into mytab values (1)");
        }

        if (statementType.equalsIgnoreCase("prepared"))
        {
          pst = con.prepareStatement("insert into mytab values (?)");
          pst.setInt(1, 1);
          pst.executeUpdate();

          pst.close();
        }

        if (statementType.equalsIgnoreCase("callable"))
        {
          // Stored procedure syntax is not, sadly, standard
          if (dbtype.equalsIgnoreCase("mssql"))
          {
            // The mssql type takes exec syntax, other types the standard JDBC {call ...} escape;
            // both bind the single value 1.
            cst = con.prepareCall("exec insertdata ?");
          }
          else
          {
            cst = con.prepareCall("{call insertdata (?)}");
          }

          cst.setInt(1, 1);
          cst.executeUpdate();

          cst.close();
        }
        System.out.println("Inserted record");
        lw.logMessage(3, "Inserted record");
      }

      if (operationText.equalsIgnoreCase("update"))
      {
        // Update record
        if (statementType.equalsIgnoreCase("statement"))
        {
          // Turns the seeded 1 into 2; the final check expects 2 after commit and 1 after
          // rollback.
          stmt.executeUpdate("update mytab set f1=2 where f1=1");
        }

        if (statementType.equalsIgnoreCase("prepared"))
        {
          // Parameter 1 is the new value and parameter 2 the old one, the same order the
          // updatedata procedures use.
          pst = con.prepareStatement("update mytab set f1=? where f1=?");
          pst.setInt(1, 2);
          pst.setInt(2, 1);
          pst.executeUpdate();

          pst.close();
        }

        if (statementType.equalsIgnoreCase("callable"))
        {
          // Stored procedure syntax is not, sadly, standard
          if (dbtype.equalsIgnoreCase("mssql"))
          {
            cst = con.prepareCall("exec updatedata ?, ?");
          }
          else
          {
            cst = con.prepareCall("{call updatedata (?, ?)}");
          }

          cst.setInt(1, 2);
          cst.setInt(2, 1);
          cst.executeUpdate();

          cst.close();
        }
        System.out.println("Updated record");
        lw.logMessage(3, "Updated record");
      }

      if (operationText.equalsIgnoreCase("delete"))
      {
        // Delete record using statement first, whatever the
        // statement type chosen
        stmt.executeUpdate("delete from mytab where f1=1");
        
        // The plain delete above has already removed the f1=1 row, so the prepared and callable
        // deletes match no rows; the count after commit is 0 in every case.
        if (statementType.equalsIgnoreCase("prepared"))
        {
          pst = con.prepareStatement("delete from mytab where f1=?");
          pst.setInt(1, 1);
          pst.executeUpdate();

          pst.close();
        }

        if (statementType.equalsIgnoreCase("callable"))
        {
          // Stored procedure syntax is not, sadly, standard
          if (dbtype.equalsIgnoreCase("mssql"))
          {
            cst = con.prepareCall("exec deletedata ?");
          }
          else
          {
            cst = con.prepareCall("{call deletedata (?)}");
          }

          cst.setInt(1, 1);
          cst.executeUpdate();

          cst.close();
        }
        System.out.println("Deleted record");
        lw.logMessage(3, "Deleted record");
      }

      //
      // The following block is the heart of JTA two phase commit
      // We call end() to disassociate the JDBC connections from
      // the XA connection, then prepare() to ask all the resource
      // managers to commit to the transaction and finally
      // actually commit or rollback
      //
      if (failText.equalsIgnoreCase("yes") ||
          failText.equalsIgnoreCase("true"))
      {
        // Mark the transaction as failed
        xaRes.end(xid, XAResource.TMFAIL);
        System.out.println("Called XAResource.end(xid, XAResource.TMFAIL)");
        lw.logMessage("Called XAResource.end(xid, XAResource.TMFAIL)");
        
        // No prepare is done; a failed branch can only be rolled back
        ret = 0;
        // A branch ended with TMFAIL can only be rolled back, so forcing rollback here and setting
        // ret to 0 sends the run to the final rollback branch rather than the prepare-failure
        // message.
        finalAnswer = "rollback";
      }
      else
      {
        // Commit transaction as normal
        xaRes.end(xid, XAResource.TMSUCCESS);
        System.out.println("Called XAResource.end()");
        lw.logMessage(3, "Called XAResource.end()");

        // First phase of two-phase commit; it is valid only after end with TMSUCCESS. XA_OK is
        // zero, and ret carries any other vote to the check below.
        ret = xaRes.prepare(xid);
        System.out.println("Called XAResource.prepare()");
        lw.logMessage(3, "Called XAResource.prepare()");
        
        if (ret == XAResource.XA_OK)
        {
          System.out.println("XAResource.prepare() succeeded");
          lw.logMessage("XAResource.prepare() succeeded");
        }
      }

      // Three outcomes: a non-zero prepare result rolls back; otherwise commit is called with
      // onePhase false, the second phase after prepare; otherwise, including every TMFAIL run, the
      // branch is rolled back.
      if (ret != 0)
      {
        // If prepare() failed, rollback
        lw.logMessage("XAResource.prepare() failed with ret code " + ret);
        lw.logMessage("Transaction being rolled back");
        System.out.println("XAResource.prepare() failed with ret code " + ret);
        System.out.println("Transaction being rolled back");

        xaRes.rollback(xid);
        System.out.println("Transaction rolled back");
        lw.logMessage(3, "Transaction rolled back");
      }
      else if (finalAnswer.equalsIgnoreCase("commit"))
      {
        // All OK, commit
        xaRes.commit(xid, false);
        System.out.println("Transaction committed");
        lw.logMessage("Transaction committed");
        // Cleared so the catch handlers do not try to end and roll back a branch that has already
        // completed.
        xactStarted = false;
      }
      else
      {
        // All OK, rollback
        xaRes.rollback(xid);
        System.out.println("Transaction rolled back");
        lw.logMessage("Transaction rolled back");
        xactStarted = false;
      }

      //
      // Now check the status of the table and the record in it
      //
      System.out.println("Checking database");
      // These queries run after the branch has completed, so they see the outcome of commit or
      // rollback, not the work in progress.
      lw.logMessage("Checking database");
      
      // A SQLException raised in these checks is reported by the handler at the end of this block,
      // and the test still goes on to close resources, unbind and drop the database.
      try
      {
        if (operationText.equalsIgnoreCase("insert"))
        {
          try
          {
            rs = stmt.executeQuery("select count(*) from mytab");
            rs.next();
            recordCount = rs.getInt(1);
            rs.close();
          }
          catch (SQLException ise)
          {
            // Example for insert with rollback: if the rollback also removed the table, this query
            // fails with PROTABNOTFOUND, recordCount keeps its initial 0, and the check below
            // reports that insert and rollback succeeded.
            if (ise.getErrorCode() != PROTABNOTFOUND)
            {
              throw ise;
            }
            // Error code -210083 tells us the table does not exist.
            // Any other SQLException is thrown and caught by the
            // outer code containing this
            //
            // Record count keeps its previous value
            System.out.println("Table does not exist");
            lw.logMessage("Table does not exist");
          }

          // Expected outcomes are a count of 1 after commit and 0 after rollback; the reverse
          // pairs are reported as failures, and any other count prints neither message.
          if ((recordCount == 0 && finalAnswer.equalsIgnoreCase("commit")) ||
              (recordCount == 1 && finalAnswer.equalsIgnoreCase("rollback")))
          {
            System.out.println("Record insert and rollback failed");
            System.out.println("Record count: " + recordCount);
            lw.logMessage("Record insert and rollback failed");
            lw.logMessage("Record count: " + recordCount);
          }
        
          if (recordCount == 1 && finalAnswer.equalsIgnoreCase("commit"))
          {
            System.out.println("Record inserted successfully");
            lw.logMessage("Record inserted successfully");
          }
        
          if (recordCount == 0 && finalAnswer.equalsIgnoreCase("rollback"))
          {
            System.out.println("Record insert and rollback succeeded");
            lw.logMessage("Record insert and rollback succeeded");
          }
        }

        if (operationText.equalsIgnoreCase("update"))
        {
          try
          {
            rs = stmt.executeQuery("select * from mytab");
            rs.next();
            fieldValue = rs.getInt(1);
            rs.close();
          }
          catch (SQLException ise)
          {
            // Example for update with rollback: with the table gone, fieldValue keeps the initial
            // 1 read before the update, which is the value the rollback check expects.
            if (ise.getErrorCode() != PROTABNOTFOUND)
            {
              throw ise;
            }
            // Error code -210083 tells us the table does not exist.
            // Any other SQLException is thrown and caught by the
            // outer code containing this
            //
            // Field value keeps its previous value
            System.out.println("Table does not exist");
            lw.logMessage("Table does not exist");
          }

          // Expected outcomes are 2 after commit and 1 after rollback; the reverse pairs are
          // reported as failures.
          if ((fieldValue == 1 && finalAnswer.equalsIgnoreCase("commit")) ||
              (fieldValue == 2 && finalAnswer.equalsIgnoreCase("rollback")))
          {
            System.out.println("Record update and rollback failed");
            System.out.println("Record count: " + recordCount);
            lw.logMessage("Record update and rollback failed");
            lw.logMessage("Record count: " + recordCount);
          }
        
          if (fieldValue == 2 && finalAnswer.equalsIgnoreCase("commit"))
          {
            System.out.println("Record updated successfully");
            lw.logMessage("Record updated successfully");
          }
        
          if (fieldValue == 1 && finalAnswer.equalsIgnoreCase("rollback"))
          {
            System.out.println("Record update and rollback succeeded");
            lw.logMessage("Record update and rollback succeeded");
          }
        }
        
        if (operationText.equalsIgnoreCase("delete"))
        {
          try
          {
            rs = stmt.executeQuery("select count(*) from mytab");
            rs.next();
            recordCount = rs.getInt(1);
            rs.close();
          }
          catch (SQLException ise)
          {
            // Example for delete with rollback: with the table gone, recordCount keeps the initial
            // 1 counted after the seed insert, which the rollback check treats as success.
            if (ise.getErrorCode() != PROTABNOTFOUND)
            {
              throw ise;
            }
            // Error code -210083 tells us the table does not exist.
            // Any other SQLException is thrown and caught by the
            // outer code containing this
            //
            // Record count keeps its previous value
            System.out.println("Table does not exist");
            lw.logMessage("Table does not exist");
          }

          // Expected outcomes are a count of 0 after commit and 1 after rollback; the reverse
          // pairs are reported as failures.
          if ((recordCount == 1 && finalAnswer.equalsIgnoreCase("commit")) ||
              (recordCount == 0 && finalAnswer.equalsIgnoreCase("rollback")))
          {
            System.out.println("Record delete and rollback failed");
            System.out.println("Record count: " + recordCount);
            lw.logMessage("Record delete and rollback failed");
            lw.logMessage("Record count: " + recordCount);
          }
        
          if (recordCount == 0 && finalAnswer.equalsIgnoreCase("commit"))
          {
            System.out.println("Record deleted successfully");
            lw.logMessage("Record deleted successfully");
          }
        
          if (recordCount == 1 && finalAnswer.equalsIgnoreCase("rollback"))
          {
            System.out.println("Record delete and rollback succeeded");
            lw.logMessage("Record delete and rollback succeeded");
          }
        }
      }
      catch (SQLException se)
      {
        // Report the failed table query and carry on
        System.out.println("SQLException occurred in table query");
        System.out.println("SQLState:   " + se.getSQLState());
        System.out.println("Message:    " + se.getMessage());
        System.out.println("Error code: " + se.getErrorCode());
        lw.logMessage("SQLException occurred in table query");
        lw.logMessage("SQLState:   " + se.getSQLState());
        lw.logMessage("Message:    " + se.getMessage());
        lw.logMessage("Error code: " + se.getErrorCode());
      }

      // Close statement and connection
      stmt.close();
      // The Statement and Connection are closed before the XAConnection that produced them.
      con.close();
      // Close XAConnection
      xaCon.close();

      lw.logMessage(3, "Closed statement, connection and XAConnection");

      // Close JDBCSpy process if running
      if (spyOn)
      {
        // Runs only when spying was enabled by the spyon property at the start.
        helper.spyOff(con);
      }

      // Unbind the DataSource
      helper.unbindSources(dbname);
      
      // For MSSql drop the database we created
      if (dbtype.equalsIgnoreCase("mssql") && dbCreated)
      {
        // Reconnects without selecting dbname, as at the start, to drop the database this run
        // created; if the drop fails the process exits with SQLEXCEPTION.
        try
        {
          // Get connection using master database
          lw.logMessage("Connecting to MSSql instance");
          con = helper.getConnection(dbtype, "", host,
                                     service, username, password);

          // Create statement
          lw.logMessage(3, "Creating statement");
          stmt = con.createStatement();
     
          // Now drop database
          lw.logMessage(3, "Dropping database");
          stmt.executeUpdate("drop database " + dbname);

          // Close statement and connection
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
          // Class has already been found, otherwise the database
          // would not have been created
        }
      }

      // Reached only if no step above threw an exception that left this outer try.
      lw.logMessage("Test completed");
    }
    catch (XAException xe)
    {
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      
      // Rollback is tried only for a branch that was started and not yet completed. end with
      // TMFAIL comes first to dissociate the branch, and since both calls share one try, a failing
      // end also skips the rollback.
      if (xaRes != null && xactStarted)
      {
        // Attempt to rollback the transaction and leave in a clean state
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

      // Each exception kind exits with its own JTAParent constant, so callers can tell the kind of
      // failure from the exit status.
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne)
    {
      // Binding has its own handler earlier, so a NamingException here comes from looking up the
      // bound DataSource by name.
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
      
      // Same cleanup as for XAException; a SQLException from any DDL or DML inside the branch
      // lands here with xactStarted still true.
      if (xaRes != null && xactStarted)
      {
        // Attempt to rollback the transaction and leave in a clean state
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
