/*
 * Runs a single XA transaction branch that creates or drops table mytab, then checks through
 * DatabaseMetaData whether the table exists, with every setting taken from system properties.
 * Settings are read and validated first: bad spy, commit/rollback, fail and operation values are
 * replaced by defaults, and a bad debug level is thrown out of main. For MS SQL a plain connection
 * creates the database beforehand and, only if this run created it, drops it at the end. The JDBC
 * objects come from a DataSource bound through JTAHelper under dbname. Most failures end the
 * process through System.exit with an exit code named in JTAParent, but a failed table query is
 * only reported.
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

class XADatabaseMetadata implements JTAParent { 
  /**
   * Defaults for the finalanswer, fail and operation properties; they are also the values put in
   * place when a supplied property fails validation.
   */
  public final static String DEFFINALANSWER = "commit";
  public final static String DEFFAILTXT = "false";
  public final static String DEFOPERATION = "create";

  public static void main(String args[])
  {  
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    DatabaseMetaData dbmd = null;
    Statement stmt = null;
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
    String operationText = null;
    String finalAnswer = null;
    String failText = null;
    // Filter for getTables, so only objects of type TABLE are matched when looking for mytab.
    String[] tableTypes = new String[1];
    boolean spyOn = false;
    // Set once xaRes.start succeeds and cleared after commit or rollback in the success path; the
    // XAException and SQLException handlers end and roll back the branch only while it is true.
    boolean xactStarted = false;
    // Becomes true only when this run's create database statement succeeds, so a database that
    // already existed is never dropped at the end.
    boolean dbCreated = false;
    boolean tableFound = false;
    int debugLevel = 0;
    int ret = 0;

    tableTypes[0] = "TABLE";
    // Each setting comes from a -D system property with a fallback; for example running with only
    // -Doperation=drop gives dbtype progress, debug level 0, and a branch that creates and then
    // drops mytab and is committed.
    dbtype = System.getProperty("dbtype", "progress");
    dbname = System.getProperty("dbname", "testdb");
    host = System.getProperty("host", "dbhost.example");
    service = System.getProperty("service", "1433");
    username = System.getProperty("username", "sa");
    password = System.getProperty("password", "<password>");
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");
    operationText = System.getProperty("operation", DEFOPERATION);
    finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
    failText = System.getProperty("fail", DEFFAILTXT);

    // Accepted spy values, in any case, are yes, no, true and false; anything else, say "on", is
    // reported and replaced by false before spyOn is derived.
    if (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("no") ||
          spyOnTxt.equalsIgnoreCase("true") || spyOnTxt.equalsIgnoreCase("false"))
      ;
    else
    { 
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    } 
    if (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"))
      spyOn = true;
    else
      spyOn = false;

    // Note that this will throw an IllegalArgumentException if value is not
    // numeric or not in correct range.
    try
    { 
      // A number outside 0..5, for example 7, throws the IllegalArgumentException below, which the
      // NumberFormatException handler does not catch, so either error escapes main before the
      // LogWriter exists.
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel < 0 || debugLevel > 5)
      {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }

    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    } 
    
    // Only commit or rollback, in any case, are kept; anything else becomes DEFFINALANSWER.
    if (finalAnswer.equalsIgnoreCase("commit") ||
          finalAnswer.equalsIgnoreCase("rollback"))
      ;

    else
    { 
      System.out.println("Invalid commit/rollback choice " + finalAnswer);
      System.out.println("Assuming " + DEFFINALANSWER);
      finalAnswer = DEFFINALANSWER;
    } 



    // Uses the same yes/no/true/false vocabulary as spyon; a true value later makes end use TMFAIL
    // and forces a rollback.
    if (failText.equalsIgnoreCase("yes") || failText.equalsIgnoreCase("no") ||
          failText.equalsIgnoreCase("true") || failText.equalsIgnoreCase("false"))
      ;
    else
    { 
      System.out.println("Invalid fail setting " + failText);
      System.out.println("Assuming " + DEFFAILTXT);
      failText = DEFFAILTXT;
    } 

    // With create only the create statement runs; with drop the table is created and then dropped
    // inside the same branch.
    if (operationText.equalsIgnoreCase("create") ||
          operationText.equalsIgnoreCase("drop"))
      ;

    else
    { 
      System.out.println("Invalid operation setting " + operationText);
      System.out.println("Assuming " + DEFOPERATION);
      operationText = DEFOPERATION;
    } 

    // The LogWriter is built from the validated debug level and handed to the helper, so both log
    // through one writer.
    lw = new LogWriter(debugLevel);

    lw.logMessage("Starting XADatabaseMetadata test");

    helper.setLogWriter(lw);


    // For MS SQL the database itself has to exist before the DataSource for dbname is bound, so it
    // is created over a connection opened with an empty database name.
    if (dbtype.equalsIgnoreCase("mssql"))
    {
      try
      {
        lw.logMessage("Connecting to MSSql instance");

        con = helper.getConnection(dbtype, "", host, service, username, password);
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
      catch(SQLException ex)
      {
        // An error code equal to MSSQLDBEXISTS means the database is already there; it is ignored
        // and dbCreated stays false.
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

          // Any other SQL failure while creating the database ends the run before the DataSource
          // is bound.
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
      lw.logMessage("Binding datasource");

      // getXAConnection below is passed the same dbname, so binding has to happen first.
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
      // If spying requested, register for driver before getting XAConnection
      if (spyOn)
      {
        lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
      }


      lw.logMessage(3, "Obtaining XAConnection");
      xaCon = helper.getXAConnection(dbname);
      lw.logMessage(3, "Obtaining XAResource");
      xaRes = xaCon.getXAResource();
      lw.logMessage(3, "Obtaining Connection");
      con = xaCon.getConnection();
      lw.logMessage(3, "Creating Statement");
      stmt = con.createStatement();

      lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
      System.out.println("Got XAConnection, XAResource, Connection and Statement");

      // Branch 1 for dbname; this one xid is used for start, end, prepare, commit or rollback, and
      // by the error handlers.
      xid = helper.getXid(1, dbname);
      lw.logMessage(3, "Got Xid for test");

      // TMNOFLAGS starts a new branch, and the DDL below runs inside it on con.
      xaRes.start(xid, XAResource.TMNOFLAGS);
      xactStarted = true;
      lw.logMessage(3, "Started XA transaction");
      System.out.println("Start XA transaction");

      // If operation is drop, create the table first
      if (operationText.equalsIgnoreCase("drop"))
      {
        stmt = con.createStatement();
        stmt.executeUpdate("create table mytab(f1 integer)");
        System.out.println("Created table");
        lw.logMessage(3, "Created table");
      }

      if (operationText.equalsIgnoreCase("create"))
      {
        stmt.executeUpdate("create table mytab(f1 integer)");
        System.out.println("Created table");
        lw.logMessage(3, "Created table");
      }
      else
      {
        stmt.executeUpdate("drop table mytab");
        System.out.println("Dropped table");
        lw.logMessage(3, "Dropped table");
      }

      if (failText.equalsIgnoreCase("yes") ||
            failText.equalsIgnoreCase("true"))
      {
        // With TMFAIL the branch is rollback-only, so prepare is skipped and ret is forced to 0.
        // Since 0 equals XA_OK, the else branch below rolls it back without a prepare.
        xaRes.end(xid, XAResource.TMFAIL);
        System.out.println("Called XAResource.end(xid, XAResource.TMFAIL)");
        lw.logMessage("Called XAResource.end(xid, XAResource.TMFAIL)");

        // No prepare after TMFAIL
        ret = 0;

      }
      else
      {
        xaRes.end(xid, XAResource.TMSUCCESS);
        System.out.println("Called XAResource.end()");
        lw.logMessage(3, "Called XAResource.end()");

        // prepare returns XA_OK or XA_RDONLY, or throws an XAException that goes to the handler
        // below.
        ret = xaRes.prepare(xid);
        System.out.println("Called XAResource.prepare()");
        lw.logMessage(3, "Called XAResource.prepare()");

      }

      // Any result other than XA_OK, such as XA_RDONLY, rolls the branch back without consulting
      // finalAnswer.
      if (ret != XAResource.XA_OK)
      {
        lw.logMessage("XAResource.prepare() failed with ret code " + ret);
        lw.logMessage("Transaction being rolled back");
        System.out.println("XAResource.prepare() failed with ret code " + ret);
        System.out.println("Transaction being rolled back");

        xaRes.rollback(xid);
        System.out.println("Transaction rolled back");
        lw.logMessage(3, "Transaction rolled back");

      }
      else
      {
        lw.logMessage("XAResource.prepare() succeeded");
        // Commit needs both finalanswer=commit and no fail request; for example finalanswer=commit
        // with fail=yes arrives here with ret 0 and is still rolled back.
        if (finalAnswer.equalsIgnoreCase("commit") &&
              !(failText.equalsIgnoreCase("yes") || failText.equalsIgnoreCase("true")))
        {
          xaRes.commit(xid, false);
          System.out.println("Transaction committed");
          lw.logMessage("Transaction committed");
          xactStarted = false;
        }
        else
        {
          xaRes.rollback(xid);
          System.out.println("Transaction rolled back");
          lw.logMessage("Transaction rolled back");
          xactStarted = false;
        } 
      } 

      // Now get meta data for the current connection and see if table mytab
      // is present in the database.

      System.out.println("Checking for table in database");
      lw.logMessage("Checking for table in database");

      try
      {
        // Metadata is read on the same connection after the branch has been committed or rolled
        // back, so the lookup sees the finished outcome of the DDL.
        dbmd = con.getMetaData();

        // MS SQL tables are looked up under catalog dbname and schema dbo. Other databases use the
        // database user name as schema and no catalog filter.
        if (dbtype.equalsIgnoreCase("mssql"))
          rs = dbmd.getTables(dbname, "dbo", "mytab", tableTypes);
        else
          rs = dbmd.getTables(null, username, "mytab", tableTypes);

        // Each matching row sets tableFound; one row is enough to count the table as present.
        while (rs.next())
        {
          System.out.println("Table is present in database");
          lw.logMessage("Table is present in database");
          tableFound = true;
        } 
        rs.close();

        if (!tableFound)
        {
          System.out.println("Table is not present in database");
          lw.logMessage("Table is not present in database");
        }
      }
      catch(SQLException se)
      {
        // A failed table query is reported but does not end the test
        System.out.println("SQLException occurred in table query");
        System.out.println("SQLState:   " + se.getSQLState());
        System.out.println("Message:    " + se.getMessage());
        System.out.println("Error code: " + se.getErrorCode());

        lw.logMessage("SQLException occurred in table query");
        lw.logMessage("SQLState:   " + se.getSQLState());
        lw.logMessage("Message:    " + se.getMessage());
        lw.logMessage("Error code: " + se.getErrorCode());
      }

      // Closed in reverse order of creation once the XA work and the table query are done.
      stmt.close();
      con.close();
      xaCon.close();
      lw.logMessage(3, "Closed statement, connection and XAConnection");

      if (spyOn)
        helper.spyOff(con);

      helper.unbindSources(dbname);


      // If MS SQL, and database was created by test, drop it
      if (dbtype.equalsIgnoreCase("mssql") && dbCreated)
      { 

        try
        {
          lw.logMessage("Connecting to MSSql instance");

          con = helper.getConnection(dbtype, "", host, service, username, password);
          lw.logMessage(3, "Creating statement");
          stmt = con.createStatement();
          lw.logMessage(3, "Dropping database");
          stmt.executeUpdate("drop database " + dbname);
          stmt.close();
          con.close();
          lw.logMessage("Closed statement and connection");

        }

        catch(SQLException ex)
        {
          System.out.println("SQL Exception received");
          System.out.println("SQLState:   " + ex.getSQLState());
          System.out.println("Message:    " + ex.getMessage());
          System.out.println("Error code: " + ex.getErrorCode());

          lw.logMessage("SQL Exception received");
          // Details here are logged at level 5, unlike the creation path, which logs them through
          // the single-argument logMessage.
          lw.logMessage(5, "SQLState:   " + ex.getSQLState());
          lw.logMessage(5, "Message:    " + ex.getMessage());
          lw.logMessage(5, "Error code: " + ex.getErrorCode());

          System.exit(SQLEXCEPTION);
        } 
        catch (ClassNotFoundException cnfe)
        {
          // Ignored
        } 


      } 
      lw.logMessage("Test completed");
    } 

    catch(XAException xe)
    {
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();

      // Ends the branch with TMFAIL and rolls it back only when start succeeded and no commit or
      // rollback has completed; a second XAException is reported and the process still exits.
      if (xaRes != null)
        if (xactStarted)
        { 
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try
          { 
            xaRes.end(xid, XAResource.TMFAIL);
            xaRes.rollback(xid);
          }
          catch(XAException xe2)
          {
            lw.logMessage("Unable to complete transaction rollback");
            System.out.println("Unable to complete transaction rollback");
          } 
        } 
      System.exit(XAEXCEPTION);

    }
    catch(NamingException ne)
    {
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch(SQLException ex)
    {
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());

      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());

      // Same rollback cleanup as the XAException handler, reached when a DDL, statement or
      // connection call fails.
      if (xaRes != null)
        if (xactStarted)
        { 
          lw.logMessage("Rolling back transaction");
          System.out.println("Rolling back transaction");
          try
          { 
            xaRes.end(xid, XAResource.TMFAIL);
            xaRes.rollback(xid);
          }
          catch(XAException xe2)
          {
            System.out.println("Unable to complete transaction rollback");
            lw.logMessage("Unable to complete transaction rollback");
          } 

        } 
      System.exit(SQLEXCEPTION);
    } 
  } 
}
