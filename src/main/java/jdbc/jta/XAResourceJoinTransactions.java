/*
 * Runs a standalone check that two XA connections from one DataSource can do work under the same
 * global transaction branch and have it committed or rolled back as one unit. System properties
 * select the database, credentials, JDBCSpy tracing, debug level and whether the shared
 * transaction ends in commit or rollback. For MSSQL a database is created first and, if this run
 * created it, dropped at the end. The first resource starts the branch, the second joins it with
 * TMJOIN, and the first then runs prepare and commit or rollback. A plain JDBC connection then
 * checks that each table holds the row count expected for that outcome.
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

/** Test that a second XAResource can join an XA transaction started by a first one.
  *
  */
class XAResourceJoinTransactions implements JTAParent
{

  /**
   * Used when the finalanswer property is absent, and also put in place of any value other than
   * commit or rollback.
   */
  public static final String DEFFINALANSWER = "commit";

  /** Main method of program.
    *
    * @param args Command line arguments
    */
  public static void main (String[] args)
  {
    // All handles are declared before the try blocks so the catch handlers can reach xaRes1, xid1
    // and xactStarted when rolling back.
    XAConnection xaCon1 = null;
    XAResource xaRes1 = null;
    Connection con1 = null;
    Statement stmt1 = null;
    XAConnection xaCon2 = null;
    XAResource xaRes2 = null;
    Connection con2 = null;
    Statement stmt2 = null;
    Connection con = null;
    Statement stmt = null;
    DatabaseMetaData dbmd = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    JTAHelper helper = new JTAHelper();
    XidImpl xid1 = null;
    XidImpl xid2 = null;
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
    String[] tableTypes = new String[] { "TABLE" };
    boolean spyOn = false;
    // True from the first start call until commit or rollback succeeds. The XA and SQL handlers
    // only roll back xid1 while it is set.
    boolean xactStarted = false;
    // Set only when this run's create database succeeds. A database that already existed is left
    // in place at the end.
    boolean dbCreated = false;
    boolean tableFound = false;
    int debugLevel = 0;
    int ret = 0;
    int recordCount = -1;

    // Each setting comes from a -D system property, and the second argument is the value used when
    // that property is not set.
    dbtype = System.getProperty ("dbtype", "progress");
    dbname = System.getProperty ("dbname", "testdb");
    host = System.getProperty ("host", "dbhost.example");
    service = System.getProperty ("service", "1433");
    username = System.getProperty ("username", "sa");
    password = System.getProperty ("password", "changeme");
    spyLogFile = System.getProperty ("spylogfile", "spy.log");
    spyOnTxt = System.getProperty ("spyon", "false");
    debugLevelText = System.getProperty ("debuglevel", "0");
    finalAnswer = System.getProperty ("finalanswer", DEFFINALANSWER);

    // Only yes, no, true and false are accepted, in any case. For example, spyon=on prints a
    // warning and is treated as false.
    if (!spyOnTxt.equalsIgnoreCase("yes")
      && !spyOnTxt.equalsIgnoreCase("no")
      && !spyOnTxt.equalsIgnoreCase("true")
      && !spyOnTxt.equalsIgnoreCase("false"))
    {
      System.out.println ("Invalid spy setting " + spyOnTxt);
      System.out.println ("Assuming false");
      spyOnTxt = "false";
    }

    // Both yes and true turn spying on, so spyon=YES gives spyOn = true.
    spyOn = spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true");

    try
    {
      // Examples: debuglevel=3 is accepted, 7 fails the range check and abc fails parsing. Either
      // error is thrown out of main as IllegalArgumentException before any logging starts.
      debugLevel = Integer.parseInt (debugLevelText);
      if ((debugLevel < 0) || (debugLevel > 5))
        throw new IllegalArgumentException ("JTAINVDBGLVL - Debug level must be between 0 and 5");
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException ("JTAINVDBGLVL - Debug level must be numeric");
    }

    // The check ignores case, so Rollback is accepted, while abort prints a warning and falls back
    // to commit.
    if (!finalAnswer.equalsIgnoreCase("commit")
      && !finalAnswer.equalsIgnoreCase("rollback"))
    {
      System.out.println ("Invalid commit/rollback choice for first transaction" + finalAnswer);
      System.out.println ("Assuming " + DEFFINALANSWER);
      finalAnswer = DEFFINALANSWER;
    }

    // The logger is built only after the debug level is validated, then handed to the helper.
    lw = new LogWriter (debugLevel);

    lw.logMessage ("Starting XAResourceJoinTransactions test");

    helper.setLogWriter (lw);

    // If it is microsft, we need to create the database
    if (dbtype.equalsIgnoreCase("mssql"))
    {
      // The connection passes an empty database name because the database does not exist yet. If
      // it already exists, the error code matches MSSQLDBEXISTS, the exception is ignored and
      // dbCreated stays false, so the later drop is skipped.
      try
      {
        // Get the connection
        lw.logMessage ("Connecting to MSSql instance");
        con = helper.getConnection (dbtype, "", host, service, username, password);

        lw.logMessage (3, "Creating statement");
        stmt = con.createStatement();

        // Create the database
        lw.logMessage (3, "Creating database");
        stmt.executeUpdate ("create database " + dbname);

        lw.logMessage ("Database created");

        stmt.close();
        con.close();

        lw.logMessage ("Closed statement and connection");

        dbCreated = true;
      }
      catch (SQLException ex)
      {
        // Catch 1801 error indicating the database exists
        if (ex.getErrorCode() != MSSQLDBEXISTS)
        {
          // Any other SQL error ends the program before any DataSource is bound.
          System.out.println ("SQL Exception received");
          System.out.println ("SQLState:   " + ex.getSQLState());
          System.out.println ("Message:    " + ex.getMessage());
          System.out.println ("Error code: " + ex.getErrorCode());

          lw.logMessage ("SQL Exception received");
          lw.logMessage ("SQLState:   " + ex.getSQLState());
          lw.logMessage ("Message:    " + ex.getMessage());
          lw.logMessage ("Error code: " + ex.getErrorCode());
  
          System.exit (SQLEXCEPTION);
        }
      }
      catch (ClassNotFoundException cnfe)
      {
        lw.logMessage ("Unable to instantiate JDBC driver class");

        System.out.println ("Unable to instantiate JDBC driver class");
        System.exit (DRIVERNOTFOUND);
      }
    }

    // The DataSource is bound under dbname before any XAConnection is requested, since every later
    // getXAConnection and getXid call is keyed by the same name.
    try
    {
      lw.logMessage ("Binding datasource");
      // Bind the datasource
      helper.bindDataSource (dbtype, dbname, host, service, username, password);

      System.out.println ("Bound DataSource");

      lw.logMessage ("Bound datasource");
    }
    catch (NamingException ne)
    {
      lw.logMessage ("Naming exception binding DataSource");
      System.out.println ("Naming exception binding DataSource");
      System.exit (NAMINGEXCEPTION);
    }
    catch (NumberFormatException nfe)
    {
      lw.logMessage ("Invalid numeric value supplied to DataSource");
      System.out.println ("Invalid numeric value supplied to DataSource");
      System.exit (INVALIDVALUE);
    }
    catch (IllegalArgumentException iae)
    {
      lw.logMessage ("Illegal argument supplied to DataSource");
      System.out.println ("Illegal argument supplied to DataSource");
      System.exit (ILLEGALARGUMENT);
    }

    try
    {
      // Turn on JDBCSpy, if requested
      if (spyOn)
        {
        // Spy attributes are set on the bound DataSource before the first XAConnection is taken
        // from it.
        lw.logMessage (3, "Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes (dbtype, dbname, spyLogFile, true, true);
      }

      lw.logMessage (3, "Obtaining first XAConnection");
      // Obtain the XAConnection
      xaCon1 = helper.getXAConnection (dbname);

      lw.logMessage (3, "Obtaining first XAResource");
      xaRes1 = xaCon1.getXAResource();

      lw.logMessage (3, "Obtaining first Connection");
      con1 = xaCon1.getConnection();

      // Set AutoCommit to false
      lw.logMessage (3, "Setting AutoCommit to false on first connection");
      // With autocommit off, the statements run through this connection are not committed one by
      // one. Their fate is left to the XA commit or rollback.
      con1.setAutoCommit (false);

      lw.logMessage (3, "Creating first Statement");
      // Create a statement with scrollable, updatable result sets
      stmt1 = con1.createStatement (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

      lw.logMessage ("Got first XAConnection, XAResource, Connection and Statement");

      System.out.println ("Got first XAConnection, XAResource, Connection and Statement");

      xid1 = helper.getXid (1, dbname);

      lw.logMessage (3, "Got first Xid for test");

      //Start the transaction
      xaRes1.start (xid1, XAResource.TMNOFLAGS);
      xactStarted = true;

      System.out.println ("Started first XA transaction");

      lw.logMessage (3, "Started first XA transaction");

      // Create a table and insert one row
      stmt1.executeUpdate ("create table mytab1 (f1 integer)");

      System.out.println ("Created first table");

      lw.logMessage (3, "Created first table");

      stmt1.executeUpdate ("insert into mytab1 values (1)");

      System.out.println ("Inserted record using XAConnection");

      lw.logMessage (3, "Inserted record using XAConnection");

      // End the work of the first XAResource
      xaRes1.end (xid1, XAResource.TMSUCCESS);

      lw.logMessage ("Ended first transaction");

      System.out.println ("Ended first transaction");

      lw.logMessage (3, "Obtaining second XAConnection");
      // Obtain the second XAConnection
      xaCon2 = helper.getXAConnection (dbname);

      lw.logMessage (3, "Obtaining second XAResource");
      xaRes2 = xaCon2.getXAResource();

      lw.logMessage (3, "Obtaining second Connection");
      con2 = xaCon2.getConnection();

      // Set AutoCommit to false
      lw.logMessage (3, "Setting AutoCommit to false on second connection");
      con2.setAutoCommit (false);

      lw.logMessage (3, "Creating second Statement");
      stmt2 = con2.createStatement (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

      lw.logMessage ("Got second XAConnection, XAResource, Connection and Statement");

      System.out.println ("Got second XAConnection, XAResource, Connection and Statement");

      xid2 = helper.getXid (2, dbname);

      lw.logMessage (3, "Got second Xid for test");

      // Join the second XAResource to the first transaction
      xaRes2.start (xid1, XAResource.TMJOIN);

      System.out.println ("Second transaction joined first XA transaction");

      lw.logMessage (3, "Second transaction joined first XA transaction");

      // Create a table and insert one row
      stmt2.executeUpdate ("create table mytab2 (f1 integer)");

      System.out.println ("Created second table");

      lw.logMessage (3, "Created second table");

      stmt2.executeUpdate ("insert into mytab2 values (1)");

      System.out.println ("Inserted record using XAConnection");

      lw.logMessage (3, "Inserted record using XAConnection");

      // End the work of the second XAResource
      xaRes2.end (xid1, XAResource.TMSUCCESS);

      lw.logMessage ("Ended second transaction");

      System.out.println ("Ended second transaction");

      // Prepare the first XAResource
      ret = xaRes1.prepare (xid1);

      System.out.println ("Called XAResource.prepare()");

      lw.logMessage (3, "Called XAResource.prepare()");

      if (ret != XAResource.XA_OK)
      {
        lw.logMessage ("XAResource.prepare() failed with ret code " + ret);
        lw.logMessage ("Transaction being rolled back");
  
        System.out.println ("XAResource.prepare() failed with ret code " + ret);
        System.out.println ("Transaction being rolled back");
        xaRes1.rollback (xid1);

 
        System.out.println ("Transaction rolled back");
        lw.logMessage (3, "Transaction rolled back");
      }
      else
      {
        lw.logMessage ("XAResource.prepare() succeeded");

        if (finalAnswer.equalsIgnoreCase("commit"))
        {
          // Commit the transaction
          xaRes1.commit (xid1, false);
  
          System.out.println ("Transaction pair committed");

          lw.logMessage ("Transaction pair committed");
          xactStarted = false;
        }
        else
        {
          // Rollback the transaction
          xaRes1.rollback (xid1);
  
          System.out.println ("Transaction pair rolled back");
  
          lw.logMessage ("Transaction pair rolled back");
          xactStarted = false;
  
        }
      }

      // Each statement, connection and XAConnection is closed only after the transaction outcome
      // is settled.
      stmt1.close();
      con1.close();
      xaCon1.close();
      lw.logMessage (3, "Closed first statement, connection and XAConnection");
      stmt2.close();
      con2.close();
      xaCon2.close();
      lw.logMessage (3, "Closed second statement, connection and XAConnection");

      if (spyOn)
        helper.spyOff(con1);
      if (spyOn)
        helper.spyOff(con2);

      // Unbind the data source
      helper.unbindSources (dbname);

      System.out.println ("Checking results in database");

      lw.logMessage ("Checking results in database");


      // The check resets tableFound and recordCount before each table. recordCount stays -1 unless
      // a table is found and counted.
      try
      {
        // Connect to the database, and query for the tables we created
        con = helper.getConnection (dbtype, dbname, host, service, username, password);
        dbmd = con.getMetaData();
        stmt = con.createStatement();
        tableFound = false;
        recordCount = -1;


        // Get the tables for the database
        if (dbtype.equalsIgnoreCase("mssql"))
          rs = dbmd.getTables (dbname, "dbo", "mytab1", tableTypes);
        else
          rs = dbmd.getTables (null, username, "mytab1", tableTypes);

        // If the table exists, check its row count
        if (rs.next())
        {
          tableFound = true;

          // Get the row count, close the ResultSet and report
          rs2 = stmt.executeQuery ("select count(*) from mytab1");
          rs2.next();
          recordCount = rs2.getInt (1);
          rs2.close();

          System.out.println ("Table created in first transaction found");

          lw.logMessage ("Table created in first transaction found");

          // The expected count depends on the outcome. With commit, one row in the table is
          // correct. With rollback, zero rows are correct. For example, a rollback run that still
          // finds 1 row reports the count as not correct.
          if (((recordCount == 1) && finalAnswer.equalsIgnoreCase("commit")) ||
          ((recordCount == 0) && finalAnswer.equalsIgnoreCase("rollback")))
          {
            System.out.println ("Record count is correct");

            lw.logMessage ("Record count is correct");
          }
          else
          {
            System.out.println ("Record count is not correct");

            lw.logMessage ("Record count is not correct");
          }
        }
        else
        {
          System.out.println ("Table created in first transaction was not found");

          lw.logMessage ("Table created in first transaction was not found");
        }

        rs.close();

        // Reset so the second table's result cannot reuse the first table's values.
        tableFound = false;
        recordCount = -1;

        // Get the tables for the database
        if (dbtype.equalsIgnoreCase("mssql"))
          rs = dbmd.getTables (dbname, "dbo", "mytab2", tableTypes);
        else
          rs = dbmd.getTables (null, username, "mytab2", tableTypes);

        // If the table exists, check its row count
        if (rs.next())
        {
          tableFound = true;

          // Get the row count, close the ResultSet and report
          rs2 = stmt.executeQuery ("select count(*) from mytab2");
          rs2.next();
          recordCount = rs2.getInt (1);
          rs2.close();

          System.out.println ("Table created in second transaction found");

          lw.logMessage ("Table created in second transaction found");

          // The same rule as for mytab1 applies, so both tables must agree with finalAnswer for
          // the pair to pass.
          if (((recordCount == 1) && finalAnswer.equalsIgnoreCase("commit")) ||
          ((recordCount == 0) && finalAnswer.equalsIgnoreCase("rollback")))
          {
            System.out.println ("Record count is correct");

            lw.logMessage ("Record count is correct");
          }
          else
          {
            System.out.println ("Record count is not correct");

            lw.logMessage ("Record count is not correct");
          }
        }
        else
        {
          System.out.println ("Table created in second transaction was not found");

          lw.logMessage ("Table created in second transaction was not found");
        }

        rs.close();

        stmt.close();
        con.close();
      }
      catch (SQLException se)
      {
        System.out.println ("SQLException occurred in table query");
        System.out.println ("SQLState:   " + se.getSQLState());
        System.out.println ("Message:    " + se.getMessage());
        System.out.println ("Error code: " + se.getErrorCode());

        lw.logMessage ("SQLException occurred in table query");
        lw.logMessage ("SQLState:   " + se.getSQLState());
        lw.logMessage ("Message:    " + se.getMessage());
        lw.logMessage ("Error code: " + se.getErrorCode());

        se.printStackTrace();
      }
      catch (ClassNotFoundException cnfe)
      {
        lw.logMessage ("Unable to instantiate JDBC driver class");

        System.out.println ("Unable to instantiate JDBC driver class");
        System.exit (DRIVERNOTFOUND);
      }

      // If it was microsft, we want to clean up afterwards
      if (dbtype.equalsIgnoreCase("mssql") && dbCreated)
      {
        try
        {
          // Connect to the instance
          lw.logMessage ("Connecting to MSSql instance");
          con = helper.getConnection (dbtype, "", host, service, username, password);

          lw.logMessage (3, "Creating statement");
          stmt = con.createStatement();

          // Drop the database
          lw.logMessage (3, "Dropping database");
          stmt.executeUpdate ("drop database " + dbname);

          stmt.close();
          con.close();

          lw.logMessage ("Closed statement and connection");
        }
        catch (SQLException ex)
        {
          System.out.println ("SQL Exception received");
          System.out.println ("SQLState:   " + ex.getSQLState());
          System.out.println ("Message:    " + ex.getMessage());
          System.out.println ("Error code: " + ex.getErrorCode());
              
          lw.logMessage ("SQL Exception received");
          lw.logMessage (5, "SQLState:   " + ex.getSQLState());
          lw.logMessage (5, "Message:    " + ex.getMessage());
          lw.logMessage (5, "Error code: " + ex.getErrorCode());
              
          // A failed drop exits with the SQL error status, after the check results have already
          // been printed.
          System.exit (SQLEXCEPTION);
        }
        catch (ClassNotFoundException cnfe)
        {
        }
      }

      lw.logMessage ("Test completed");
    }
    catch (XAException xe)
    {
      System.out.println ("XAException received");
      
      lw.logMessage ("XAException received");
      
      xe.printStackTrace();

      // Rollback the transaction if it is active
      if ((xaRes1 != null) && xactStarted)
      {
        lw.logMessage ("Rolling back combined transaction");
        System.out.println ("Rolling back combined transaction");

        try
        {
          // Ends any remaining association with TMFAIL before the rollback. A failed end is
          // ignored, as the association may already be ended; a failed rollback is only reported.
          try
          {
            xaRes1.end (xid1, XAResource.TMFAIL);
          }
          catch (XAException xe3)
          {
          }
          xaRes1.rollback (xid1);
        }
        catch (XAException xe2)
        {
          lw.logMessage ("Unable to complete combined transaction rollback");

          System.out.println ("Unable to complete combined transaction rollback");
        }
      }

      // The XA error status is returned even when the rollback above succeeds.
      System.exit (XAEXCEPTION);
    }
    catch (NamingException ne)
    {
      lw.logMessage ("Naming exception looking up DataSource");

      System.out.println ("Naming exception looking up DataSource");
      System.exit (NAMINGEXCEPTION);
    }
    catch (SQLException ex)
    {
      System.out.println ("SQL Exception received");
      System.out.println ("SQLState:   " + ex.getSQLState());
      System.out.println ("Message:    " + ex.getMessage());
      System.out.println ("Error code: " + ex.getErrorCode());
          
      lw.logMessage ("SQL Exception received");
      lw.logMessage ("SQLState:   " + ex.getSQLState());
      lw.logMessage ("Message:    " + ex.getMessage());
      lw.logMessage ("Error code: " + ex.getErrorCode());

      // Rollback the transaction if it is active
      if ((xaRes1 != null) && xactStarted)
      {
        lw.logMessage ("Rolling back combined transaction");
        System.out.println ("Rolling back combined transaction");

        try
        {
          try
          {
            xaRes1.end (xid1, XAResource.TMFAIL);
          }
          catch (XAException xe3)
          {
          }
          xaRes1.rollback (xid1);
        }
        catch (XAException xe2)
        {
          lw.logMessage ("Unable to complete combined transaction rollback");

          System.out.println ("Unable to complete combined transaction rollback");
        }
      }

      // Every SQL failure in the transactional part exits with the SQL error status, whether or
      // not a rollback was attempted.
      System.exit (SQLEXCEPTION);
    }
  }
}
