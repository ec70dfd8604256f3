/*
 * Drives a multi-phase XA transaction test in which schema changes on `mytab` all run inside one
 * global transaction branch: create table, create two indexes, grant access, drop one index, and
 * drop the table. Settings come from system properties, and a phase runs only when its property is
 * exactly 1. `main` checks the settings. On mssql it may first create the database and a login
 * over a plain connection, then it binds a DataSource through `JTAHelper`. Each enabled phase then
 * opens a fresh XAConnection and resumes the branch left suspended by the previous phase. Phase 5
 * ends, prepares and commits or rolls back that branch. `disconnect` closes each phase's
 * resources, decides when the DataSource is unbound, and after the last phase on mssql removes the
 * database and login; it reads the connection settings from the static fields that `main` fills.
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
 * The exit codes and the mssql error codes used below are not declared here; they are inherited
 * through `JTAParent`.
 */
class XASchemaChange implements JTAParent {
  /**
   * Defaults for the `finalanswer`, `task`, `phase1`..`phase5` and `count` system properties read
   * at the start of `main`.
   */
  public static final String DEFFINALANSWER = "commit";
  public static final String DEFTASK = "single";
  /**
   * A phase default of "0" means no phase runs unless its property is set to 1.
   */
  public static final String DEFPHASE1 = "0";
  public static final String DEFPHASE2 = "0";
  public static final String DEFPHASE3 = "0";
  public static final String DEFPHASE4 = "0";
  public static final String DEFPHASE5 = "0";
  /**
   * Parsed into `countExpected` and checked to be a non-negative integer.
   */
  public static final String DEFCOUNT = "3";
  /**
   * Static rather than local so that `disconnect` can reconnect to the mssql instance after the
   * last phase without taking them as parameters; `main` assigns them before any phase runs.
   */
  public static String host=null;
  public static String service=null;
  public static String username=null;
  public static String password=null;

  /**
   * Ends one phase: closes the phase's statement, connection and XAConnection, unbinds the
   * DataSource when the task allows it, and on mssql after the last phase drops the test database
   * and the login named by `secondName`. An SQLException from the first block is only logged, so
   * the mssql cleanup is still attempted; a NamingException ends the process.
   */
  static public void disconnect(Statement stmt,Connection con,XAConnection xaCon,LogWriter lw ,boolean spyOn,String dbname,String secondName,boolean IsLastPhase,
                                                                                                       String dbtype,JTAHelper helper,String task) {

    try {
      // Closed in reverse order of creation: statement, then connection, then the XAConnection
      // that produced the connection.
      stmt.close();
      con.close();
      xaCon.close();
      lw.logMessage(3,"Closed statement, connection and XAConnection");
      System.out.println("Closed statement, connection and XAConnection");
      if (spyOn) {
        helper.spyOff(con);
      }
      // With task "single" every call unbinds; with "whole" only the phase 5 call does, because
      // only it passes `IsLastPhase` true. Example: task=whole with phases 1 to 5 keeps the
      // binding through phases 1 to 4, so each later phase's `getXAConnection(dbname)` can still
      // look it up. Any other task value never unbinds.
      if((task.equalsIgnoreCase("single")) || (task.equalsIgnoreCase("whole") && IsLastPhase == true)){
        helper.unbindSources(dbname);
      }
    } catch (NamingException ne) {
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
    }
    // Runs only for mssql and only after the last phase, so the database and login created at the
    // start of `main` outlive every earlier phase.
    if (dbtype.equalsIgnoreCase("mssql") && IsLastPhase) {
      try {
        lw.logMessage("Connecting to MSSql instance");
        System.out.println("Connecting to MSSql instance");
        // An empty database name is passed, the same way `main` connects when it creates the
        // database, so this session works at instance level rather than inside `dbname`.
        con=helper.getConnection(dbtype,"",host,service,username,password);
        lw.logMessage(3,"Creating statement");
        System.out.println("Creating statement");
        stmt=con.createStatement();
        lw.logMessage(3,"Dropping database "+dbname);
        System.out.println("Dropping database");
        // The database is dropped before the login. `secondName` is the name actually created,
        // which may carry the numeric suffix added in `main`.
        stmt.executeUpdate("drop database "+dbname);
        lw.logMessage(3,"Dropping username "+secondName);
        System.out.println("Dropping username");
        stmt.executeUpdate("sp_droplogin @loginame='"+secondName+"'");
        stmt.close();
        con.close();
        lw.logMessage("Closed statement and connection");
        System.out.println("Closed statement and connection");
      } catch (SQLException ex) {
        System.out.println("SQL Exception received");
        System.out.println("SQLState:   " + ex.getSQLState());
        System.out.println("Message:    " + ex.getMessage());
        System.out.println("Error code: " + ex.getErrorCode());
        lw.logMessage("SQL Exception received");
        lw.logMessage(5,"SQLState:   " + ex.getSQLState());
        lw.logMessage(5,"Message:    " + ex.getMessage());
        lw.logMessage(5,"Error code: " + ex.getErrorCode());
      
        // A failure here ends the process, while a ClassNotFoundException in this block is ignored
        // and the method simply returns.
        System.exit(SQLEXCEPTION);
      } catch (ClassNotFoundException cnfe) {
      }
    }
  }
  /**
   * Reads and validates settings, prepares mssql objects if needed, binds the DataSource and runs
   * phases 1 to 5 in order. The branch is driven only by the enabled phases, so resuming in a
   * later phase depends on an earlier phase having left it suspended. XA, naming and SQL failures
   * in the phases end the process with distinct exit codes after trying to fail and roll back the
   * branch.
   */
  public static void main(String args []) {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    Connection con1 = null;
    Connection con2 = null;
    Connection con3 = null;
    Connection con4 = null;
    DatabaseMetaData dbmd = null;
    DatabaseMetaData dbmd1 = null;
    DatabaseMetaData dbmd2 = null;
    DatabaseMetaData dbmd3 = null;
    DatabaseMetaData dbmd4 = null;
    Statement stmt = null;
    ResultSet rs = null;
    JTAHelper helper = new JTAHelper();
    XidImpl xid = null;
    LogWriter lw = null;
    String dbtype = null;
    String dbname = null;
    // The login name starts as the OS user name. `secondNameBase` keeps the unmodified name so
    // retries append a single counter to it.
    String secondName = System.getProperty("user.name");
    String  secondNameBase=System.getProperty("user.name");
    String spyLogFile = null;
    // Fixed password given to the login created with `sp_addlogin` in the mssql setup.
    String secondPwd="zzz";
    String spyOnTxt = null;
    String debugLevelText = null;
    String phase1Text = null;
    String phase2Text = null;
    String phase3Text = null;
    String phase4Text = null;
    String phase5Text = null;
    String countText = null;
    String finalAnswer = null;
    String task=null;
    // Restricts the `getTables` metadata lookups to plain tables named `mytab`.
    String[] tableTypes = new String[1];
    tableTypes[0] = "TABLE";
    boolean spyOn = false;
    // Tells the catch blocks at the end whether a branch may be open and needs ending with TMFAIL
    // and rolling back. It stays true from the first start until a commit or rollback in phase 5.
    boolean xactStarted = false;
    boolean secondNameCreated = false;
    // Set to true only just before the phase 5 call to `disconnect`, which is what triggers the
    // final unbind for task "whole" and the mssql drop.
    boolean IsLastPhase = false;
    int debugLevel = 0;
    int ret = 0;
    int unameInc=0;
    int phase1 = 0;
    int phase2 = 0;
    int phase3 = 0;
    int phase4 = 0;
    int phase5 = 0;
    int countExpected = 0;

    // Each setting falls back to the default shown when its system property is absent.
    dbtype = System.getProperty("dbtype", "progress");
    dbname = System.getProperty("dbname","testdb");
    host = System.getProperty("host","dbhost.example");
    service= System.getProperty("service","1433");
    username = System.getProperty("username","sa");
    password = System.getProperty("password","PASSWORD");
    spyLogFile = System.getProperty("spylogfile","spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");
    phase1Text = System.getProperty("phase1", DEFPHASE1);
    phase2Text = System.getProperty("phase2", DEFPHASE2);
    phase3Text = System.getProperty("phase3", DEFPHASE3);
    phase4Text = System.getProperty("phase4", DEFPHASE4);
    phase5Text = System.getProperty("phase5", DEFPHASE5);
    countText = System.getProperty("count", DEFCOUNT);
    finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
    task = System.getProperty("task", DEFTASK);

    // Only yes, no, true and false are accepted, in any case; anything else is reported and
    // treated as false.
    if (!spyOnTxt.equalsIgnoreCase("yes") &&
        !spyOnTxt.equalsIgnoreCase("no") &&
        !spyOnTxt.equalsIgnoreCase("true") &&
        !spyOnTxt.equalsIgnoreCase("false")) {
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }
    spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

//Get debuglevel setting
    try {
      // The debug level must be an integer from 0 to 5. These checks throw out of `main` before
      // the LogWriter exists, so they are not logged.
      debugLevel = Integer.parseInt(debugLevelText);
      if (debugLevel < 0 || debugLevel > 5) {
        throw new IllegalArgumentException(
          "JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException(
        "JTAINVDBGLVL - Debug level must be numeric");
    }
    try {
      // Must parse as an integer of 0 or more; a negative or non-numeric value stops the program
      // with an IllegalArgumentException.
      countExpected = Integer.parseInt(countText);
      if (countExpected < 0) {
        throw new IllegalArgumentException(
          "JTAINVDBGLVL - Expected count can't be less than 0");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException(
        "JTAINVCOUNT - Expected count must be numeric");
    }
//Get phase settings
    try {
      // Only values above 1 are rejected, so 0 and negative numbers both pass and leave the phase
      // off. Example: phase1=-1 is accepted but skips phase 1 because every test below is `== 1`.
      phase1 = Integer.parseInt(phase1Text);
      if (phase1 > 1) {
        throw new IllegalArgumentException(
          "JTAINVPHASE - Program phase must be 0 or 1");
      }
      phase2 = Integer.parseInt(phase2Text);
      if (phase2 > 1) {
        throw new IllegalArgumentException(
          "JTAINVPHASE - Program phase must be 0 or 1");
      }
      phase3 = Integer.parseInt(phase3Text);
      if (phase3 > 1) {
        throw new IllegalArgumentException(
          "JTAINVPHASE - Program phase must be 0 or 1");
      }
      phase4 = Integer.parseInt(phase4Text);
      if (phase4 > 1) {
        throw new IllegalArgumentException(
          "JTAINVPHASE - Program phase must be 0 or 1");
      }
      phase5 = Integer.parseInt(phase5Text);
      if (phase5 > 1) {
        throw new IllegalArgumentException(
          "JTAINVPHASE - Program phase must be 0 or 1");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException(
        "JTAINVPHASE - Program phase must be numeric");
    }
    // Any answer other than commit or rollback, compared without case, falls back to commit.
    if (!finalAnswer.equalsIgnoreCase("commit") && !finalAnswer.equalsIgnoreCase("rollback")) {
      System.out.println("Invalid commit/rollback choice " + finalAnswer);
      System.out.println("Assuming commit");
      finalAnswer = "commit";
    }

//Initialize logging based upon debuglevel
    lw = new LogWriter(debugLevel);
    // The LogWriter is created only after all settings are validated, so messages from here on go
    // to both the log and stdout.
    lw.logMessage("Starting XASchemaChange test");
    System.out.println("Starting XASchemaChange test");
    // The helper writes its own messages through the same LogWriter.
    helper.setLogWriter(lw);
    // Setup on mssql happens only if phase 1 or phase 3 will run. Phase 1 needs the database and
    // phase 3 needs the login; other phase sets assume both already exist.
    if (dbtype.equalsIgnoreCase("mssql") &&
          (phase1==1 || phase3==1)
       )
    {
      try {
        lw.logMessage("Connecting to MSSql instance");
        System.out.println("Connecting to MSSql instance");
        // Connects with an empty database name because `dbname` may not exist yet.
        con=helper.getConnection(dbtype,"",host,service,username,password);
        lw.logMessage(3,"Creating statement");
        System.out.println("Creating statement");
        stmt=con.createStatement();
        // When the create fails with error code 1801, the error is swallowed and the run
        // continues. Any other failure exits with code 6.
        if(phase1 ==1){
          lw.logMessage(3,"Creating database");
          System.out.println("Creating database");
          try {
            stmt.executeUpdate("create database "+dbname);
            lw.logMessage("Database created");
            System.out.println("Database created");
          } catch (SQLException ex) {
            if (ex.getErrorCode() != MSSQLDBEXISTS) {
              throw ex;
            }
          }
        }
        if (phase3 ==1){
          // Retries `sp_addlogin` until a name is free. Example: with base "tester", a first
          // existing-login error tries "tester1", a second tries "tester2"; any other error exits
          // at once.
          while(secondNameCreated == false){
           try{
            lw.logMessage(3,"Creating username "+secondName);
            System.out.println("Creating username");
            stmt.executeUpdate("sp_addlogin @loginame='"+secondName+"', @passwd='"+secondPwd+"'");
            secondNameCreated = true;
           }catch (SQLException ex) {
            if (ex.getErrorCode() != MSSQLUNAMEEXISTS) {
               System.out.println("SQL Exception received");
               System.out.println("SQLState:   " + ex.getSQLState());
               System.out.println("Message:    " + ex.getMessage());
               System.out.println("Error code: " + ex.getErrorCode());
               lw.logMessage("SQL Exception received");
               lw.logMessage("SQLState:   " + ex.getSQLState());
               lw.logMessage("Message:    " + ex.getMessage());
               lw.logMessage("Error code: " + ex.getErrorCode());
               System.exit(SQLEXCEPTION);
            }else{
              unameInc++;
              secondName = secondNameBase+unameInc;
            }
           }
          }
       }
       // The setup connection is closed before the DataSource is bound. Every phase then works
       // through its own XAConnection.
       stmt.close();
       con.close();
       lw.logMessage("Closed statement and connection");
       System.out.println("Closed statement and connection");
      } catch (SQLException ex) {
        // A failure that reaches here carrying the database-exists code is not reported, and
        // execution goes straight on to binding; the close calls above are then skipped.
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
           lw.logMessage("Unable to instantiate JDBC driver class");
           System.out.println("Unable to instantiate JDBC driver class");
           System.exit(DRIVERNOTFOUND);
      }
    }
    try {
      lw.logMessage("Binding datasource");
      System.out.println("Binding datasource");
      // Binds a DataSource under `dbname`. Every phase later looks it up by that same name to get
      // its XAConnection, so this must succeed before any phase.
      helper.bindDataSource(dbtype,dbname,host,service, username, password);
      System.out.println("Bound DataSource");
      lw.logMessage("Bound datasource");
    } catch (NamingException ne) {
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
      if (spyOn) {
        lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
        System.out.println("Setting JDBCSpy attributes on DataSource");
        // Spy attributes are applied to the bound DataSource before any XAConnection is taken from
        // it, so every phase connection is created with them.
        helper.setDataSourceSpyAttributes(dbtype,dbname,spyLogFile,true, true);
      }
      // Phase 1 opens the global branch with TMNOFLAGS and creates `mytab` inside it. It is the
      // only phase that starts a new branch; all later phases resume it.
      if(phase1 == 1){
        lw.logMessage(3,"Obtaining XAConnection");
        System.out.println("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        lw.logMessage(3,"Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        lw.logMessage(3,"Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();
        lw.logMessage(3,"Setting AutoCommit to false");
        System.out.println("Setting AutoCommit to false");
        // Auto-commit is switched off before the branch starts, so the DDL is not committed
        // locally on its own.
        con.setAutoCommit(false);
        System.out.println("Creating Statement");
        stmt = con.createStatement();
        lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
        System.out.println("Got XAConnection, XAResource, Connection and Statement");
        // Every phase requests the Xid with the same arguments. The TMRESUME calls in later phases
        // rely on getting the same branch identifier back each time.
        xid = helper.getXid(1,dbname);
        lw.logMessage(3,"Got Xid for test");
        System.out.println("Got Xid for test");
        System.out.println("Starting phase1 of test");
        lw.logMessage("Starting phase1 of test");
        xaRes.start(xid, XAResource.TMNOFLAGS);
        xactStarted = true;
        System.out.println("Started XA transaction");
        lw.logMessage(3,"Started XA transaction");
        stmt.executeUpdate("create table mytab(f1 int, f2 varchar(20))");
        System.out.println("Created table");
        lw.logMessage(3,"Created table");
        // TMSUSPEND leaves the branch open instead of finishing it, so a later phase can resume
        // it. `xactStarted` therefore stays true after this call.
        xaRes.end(xid, XAResource.TMSUSPEND);
        lw.logMessage("Ended phase 1 of transaction");
        System.out.println("Ended phase 1 of transaction");
        // `IsLastPhase` is still false here, so with task "whole" the DataSource stays bound for
        // the next phase.
        disconnect(stmt,con,xaCon,lw,spyOn,dbname,secondName,IsLastPhase,dbtype,helper,task);
      }
      if(phase2 == 1){
        // On progress only, a separate plain connection looks up `mytab` through metadata before
        // the branch is resumed. The rows found are just printed and logged. `con1` stays open
        // until this phase's XA work is suspended.
        if (dbtype.equalsIgnoreCase("progress")) {
          try {
            con1=helper.getConnection(dbtype,dbname,host,service,username,password);
            dbmd1=con1.getMetaData();
            if (dbtype.equalsIgnoreCase("mssql")){
              rs = dbmd1.getTables(dbname, "dbo", "mytab", tableTypes);
            }else{
              // For databases other than mssql, the schema searched is the database user name.
              rs = dbmd1.getTables(null, username, "mytab", tableTypes);
            }
            while (rs.next()) {
              // Column 3 of a `getTables` row is the table name.
              System.out.println("Table found " +rs.getString(3));
              lw.logMessage("Table found");
              System.out.println("Table found");
             }
            rs.close();
            } catch (SQLException ex) {
               System.out.println("SQL Exception received");
               System.out.println("SQLState:   " + ex.getSQLState());
               System.out.println("Message:    " + ex.getMessage());
               System.out.println("Error code: " + ex.getErrorCode());
               lw.logMessage("SQL Exception received");
               lw.logMessage(5,"SQLState:   " + ex.getSQLState());
               lw.logMessage(5,"Message:    " + ex.getMessage());
               lw.logMessage(5,"Error code: " + ex.getErrorCode());
               System.exit(SQLEXCEPTION);
            } catch (ClassNotFoundException cnfe) {
            }
        }
        lw.logMessage(3,"Obtaining XAConnection");
        System.out.println("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        lw.logMessage(3,"Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        lw.logMessage(3,"Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();
        lw.logMessage(3,"Setting AutoCommit to false");
        System.out.println("Setting AutoCommit to false");
        con.setAutoCommit(false);
        lw.logMessage(3,"Creating Statement");
        System.out.println("Creating Statement");
        stmt = con.createStatement();
        lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
        System.out.println("Got XAConnection, XAResource, Connection and Statement");
        xid = helper.getXid(1,dbname);
        lw.logMessage(3,"Got Xid for test");
        System.out.println("Got Xid for test");
        System.out.println("Starting phase 2 of test");
        lw.logMessage("Starting phase 2 of test");
        // Resumes the branch suspended by the previous phase rather than starting a new one, so
        // both indexes join the same global transaction as the table creation.
        xaRes.start(xid, XAResource.TMRESUME);
        xactStarted = true;
        System.out.println("Resumed XA transaction");
        lw.logMessage(3,"Resumed XA transaction");
        // Two indexes are created; `mytabf2` is the one phase 4 later drops, and `mytabf1` remains
        // until the table itself is dropped.
        stmt.executeUpdate("create index mytabf1 on mytab (f1)");
        stmt.executeUpdate("create index mytabf2 on mytab (f2)");
        System.out.println("create index using XAConnection");
        lw.logMessage(3,"create index using XAConnection");
        xaRes.end(xid, XAResource.TMSUSPEND);
        lw.logMessage("Ended phase 2 of transaction");
        System.out.println("Ended phase 2 of transaction");
       // `con1` is opened only on progress, so it is closed only on progress.
       if (dbtype.equalsIgnoreCase("progress")){
         con1.close();
       }
       disconnect(stmt,con,xaCon,lw,spyOn,dbname,secondName,IsLastPhase,dbtype,helper,task);
      }    
      if(phase3 == 1){
        if (dbtype.equalsIgnoreCase("progress")) {
          try {
            con1=helper.getConnection(dbtype,dbname,host,service,username,password);
            System.out.println("Get con2 ");
            lw.logMessage(3,"Get con2 ");
            // A second plain connection is used for the index lookup, while `con1` is used for the
            // table lookup.
            con2=helper.getConnection(dbtype,dbname,host,service,username,password);
            dbmd1=con1.getMetaData();
            dbmd2=con2.getMetaData();
            if (dbtype.equalsIgnoreCase("mssql")){
              rs = dbmd1.getTables(dbname, "dbo", "mytab", tableTypes);
            }else{
              rs = dbmd1.getTables(null, username, "mytab", tableTypes);
            }
            while (rs.next()) {
              System.out.println("Table found " +rs.getString(3));
              lw.logMessage("Table found");
            }
            rs.close();
            if (dbtype.equalsIgnoreCase("mssql")){
              System.out.println("Look for Index");
              // `getIndexInfo` with unique=false returns non-unique indexes as well as unique
              // ones, so both `mytabf1` and `mytabf2` can appear.
              rs = dbmd2.getIndexInfo(dbname,"dbo","mytab",false,false);
            }else{
              rs = dbmd2.getIndexInfo(null,username,"mytab",false,false);
            }
            while(rs.next()){
              // Column 6 of a `getIndexInfo` row is the index name.
              System.out.println("Index found "+rs.getString(6));
              lw.logMessage("Index found");
            }
            rs.close(); 
          } catch (SQLException ex) {
               System.out.println("SQL Exception received");
               System.out.println("SQLState:   " + ex.getSQLState());
               System.out.println("Message:    " + ex.getMessage());
               System.out.println("Error code: " + ex.getErrorCode());
               lw.logMessage("SQL Exception received");
               lw.logMessage(5,"SQLState:   " + ex.getSQLState());
               lw.logMessage(5,"Message:    " + ex.getMessage());
               lw.logMessage(5,"Error code: " + ex.getErrorCode());
               System.exit(SQLEXCEPTION);
          } catch (ClassNotFoundException cnfe) {
          }
        }
        lw.logMessage(3,"Obtaining XAConnection");
        System.out.println("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        lw.logMessage(3,"Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        lw.logMessage(3,"Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();
        lw.logMessage(3,"Setting AutoCommit to false");
        System.out.println("Setting AutoCommit to false");
        con.setAutoCommit(false);
        lw.logMessage(3,"Creating Statement");
        System.out.println("Creating Statement");
        stmt = con.createStatement();
        lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
        System.out.println("Got XAConnection, XAResource, Connection and Statement");
        // On mssql the database access grant runs before the branch is resumed, while the
        // connection is not tied to the branch. Its `commit` therefore commits only this local
        // work, not the global transaction.
        if (dbtype.equalsIgnoreCase("mssql")) {
          //time to create a user
          //it's an extra transaction
           stmt.executeUpdate("sp_grantdbaccess @loginame='"+secondName+"'");
           con.commit();
        }
        xid = helper.getXid(1,dbname);
        lw.logMessage(3,"Got Xid for test");
        System.out.println("Got Xid for test");
        System.out.println("Starting phase 3 of test");
        lw.logMessage("Starting phase 3 of test");
        // Resumes the same branch; on mssql nothing else is executed inside it during this phase.
        xaRes.start(xid, XAResource.TMRESUME);
        xactStarted = true;
        System.out.println("Resumed XA transaction");
        lw.logMessage(3,"Resumed XA transaction");
        if (dbtype.equalsIgnoreCase("progress")){
         // On progress the grant goes to `secondName` with the `_prg` suffix appended, and it runs
         // inside the resumed branch.
         stmt.executeUpdate("grant dba, resource to "+secondName+"_prg");
        }
        System.out.println("grant DB access using XAConnection");
        lw.logMessage(3,"grant DB access using XAConnection");
        xaRes.end(xid, XAResource.TMSUSPEND);
        lw.logMessage("Ended phase 3 of transaction");
        System.out.println("Ended phase 3 of transaction");
       if (dbtype.equalsIgnoreCase("progress")){
         con1.close();
         con2.close();
       }
       disconnect(stmt,con,xaCon,lw,spyOn,dbname,secondName,IsLastPhase,dbtype,helper,task);
      }
      if(phase4 == 1){
        if (dbtype.equalsIgnoreCase("progress")) {
          try {
            // Three plain connections are opened on progress; only the first two are used for the
            // table and index lookups, and all three are closed after the branch is suspended.
            con1=helper.getConnection(dbtype,dbname,host,service,username,password);
            System.out.println("Get con2 ");
            con2=helper.getConnection(dbtype,dbname,host,service,username,password);
            System.out.println("Get con3 ");
            con3=helper.getConnection(dbtype,dbname,host,service,username,password);
            dbmd1=con1.getMetaData();
            dbmd2=con2.getMetaData();
            if (dbtype.equalsIgnoreCase("mssql")){
              rs = dbmd1.getTables(dbname, "dbo", "mytab", tableTypes);
            }else{
              rs = dbmd1.getTables(null, username, "mytab", tableTypes);
            }
            while (rs.next()) {
              System.out.println("Table found " +rs.getString(3));
              lw.logMessage("Table found");
            }
            rs.close();
            if (dbtype.equalsIgnoreCase("mssql")){
              System.out.println("Look for Index");
              rs = dbmd2.getIndexInfo(dbname,"dbo","mytab",false,false);
            }else{
              rs = dbmd2.getIndexInfo(null,username,"mytab",false,false);
            }
            while(rs.next()){
              System.out.println("Index found "+rs.getString(6));
              lw.logMessage("Index found");
            }
            rs.close(); 
          } catch (SQLException ex) {
               System.out.println("SQL Exception received");
               System.out.println("SQLState:   " + ex.getSQLState());
               System.out.println("Message:    " + ex.getMessage());
               System.out.println("Error code: " + ex.getErrorCode());
               lw.logMessage("SQL Exception received");
               lw.logMessage(5,"SQLState:   " + ex.getSQLState());
               lw.logMessage(5,"Message:    " + ex.getMessage());
               lw.logMessage(5,"Error code: " + ex.getErrorCode());
               System.exit(SQLEXCEPTION);
          } catch (ClassNotFoundException cnfe) {
          }
        }
        lw.logMessage(3,"Obtaining XAConnection");
        System.out.println("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        lw.logMessage(3,"Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        lw.logMessage(3,"Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();
        lw.logMessage(3,"Setting AutoCommit to false");
        System.out.println("Setting AutoCommit to false");
        con.setAutoCommit(false);
        lw.logMessage(3,"Creating Statement");
        System.out.println("Creating Statement");
        stmt = con.createStatement();
        lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
        System.out.println("Got XAConnection, XAResource, Connection and Statement");
        xid = helper.getXid(1,dbname);
        lw.logMessage(3,"Got Xid for test");
        System.out.println("Starting phase 4 of test");
        lw.logMessage("Starting phase 4 of test");
        xaRes.start(xid, XAResource.TMRESUME);
        xactStarted = true;
        System.out.println("Resumed XA transaction");
        lw.logMessage(3,"Resumed XA transaction");
        // The drop-index syntax differs by database: progress names the table with ON, while the
        // other form qualifies the index with the table name.
        if (dbtype.equalsIgnoreCase("progress")) {
         stmt.executeUpdate("drop index mytabf2 on mytab");
        }else{
         stmt.executeUpdate("drop index mytab.mytabf2 ");
        }
        System.out.println("drop index using XAConnection");
        lw.logMessage(3,"drop index using XAConnection");
        xaRes.end(xid, XAResource.TMSUSPEND);
        lw.logMessage("Ended phase 4 of transaction");
        System.out.println("Ended phase 4 of transaction");
       if (dbtype.equalsIgnoreCase("progress")){
         con1.close();
         con2.close();
         con3.close();
       }
       disconnect(stmt,con,xaCon,lw,spyOn,dbname,secondName,IsLastPhase,dbtype,helper,task);
      }
      if(phase5 == 1){
       if (dbtype.equalsIgnoreCase("progress")) {
          try {
           System.out.println("Get con1 ");
            con1=helper.getConnection(dbtype,dbname,host,service,username,password);
            System.out.println("Get con2 ");
            con2=helper.getConnection(dbtype,dbname,host,service,username,password);
            System.out.println("Get con3 ");
            con3=helper.getConnection(dbtype,dbname,host,service,username,password);
            System.out.println("Get con4 ");
            con4=helper.getConnection(dbtype,dbname,host,service,username,password);
            dbmd1=con1.getMetaData();
            dbmd2=con2.getMetaData();
            if (dbtype.equalsIgnoreCase("mssql")){
              System.out.println("Look for table");
              rs = dbmd1.getTables(dbname, "dbo", "mytab", tableTypes);
            }else{
              rs = dbmd1.getTables(null, username, "mytab", tableTypes);
            }
            System.out.println("Table found?");
            while (rs.next()) {
              System.out.println("Table found " +rs.getString(3));
              lw.logMessage("Table found");
            }
            rs.close();
            if (dbtype.equalsIgnoreCase("mssql")){
              System.out.println("Look for Index");
              rs = dbmd2.getIndexInfo(dbname,"dbo","mytab",false,false);
            }else{
              rs = dbmd2.getIndexInfo(null,username,"mytab",false,false);
            }
            while(rs.next()){
              System.out.println("Index found "+rs.getString(6));
              lw.logMessage("Index found");
            }
            rs.close(); 
          } catch (SQLException ex) {
               System.out.println("SQL Exception received");
               System.out.println("SQLState:   " + ex.getSQLState());
               System.out.println("Message:    " + ex.getMessage());
               System.out.println("Error code: " + ex.getErrorCode());
               lw.logMessage("SQL Exception received");
               lw.logMessage(5,"SQLState:   " + ex.getSQLState());
               lw.logMessage(5,"Message:    " + ex.getMessage());
               lw.logMessage(5,"Error code: " + ex.getErrorCode());
               System.exit(SQLEXCEPTION);
          } catch (ClassNotFoundException cnfe) {
          }
        }
        lw.logMessage(3,"Obtaining XAConnection");
        System.out.println("Obtaining XAConnection");
        // Phase 5 is the only phase that finishes the branch. It resumes the branch, drops the
        // table, ends the branch with TMSUCCESS, then prepares it and commits or rolls it back.
        xaCon = helper.getXAConnection(dbname);
        lw.logMessage(3,"Obtaining XAResource");
        System.out.println("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        lw.logMessage(3,"Obtaining Connection");
        System.out.println("Obtaining Connection");
        con = xaCon.getConnection();
        lw.logMessage(3,"Setting AutoCommit to false");
        System.out.println("Setting AutoCommit to false");
        con.setAutoCommit(false);
        lw.logMessage(3,"Creating Statement");
        System.out.println("Creating Statement");
        stmt = con.createStatement();
        lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
        System.out.println("Got XAConnection, XAResource, Connection and Statement");
        xid = helper.getXid(1,dbname);
        lw.logMessage(3,"Got Xid for test");
        System.out.println("Got Xid for test");
        System.out.println("Starting phase 5 of test");
        lw.logMessage("Starting phase 5 of test");
        xaRes.start(xid, XAResource.TMRESUME);
        xactStarted = true;
        System.out.println("Resumed XA transaction");
        lw.logMessage(3,"Resumed XA transaction");
          stmt.executeUpdate("drop table mytab");
          System.out.println("drop table using XAConnection");
          lw.logMessage(3,"drop table record using XAConnection");
        // TMSUCCESS ends the branch instead of suspending it; a branch must be ended this way
        // before `prepare` can be called.
        xaRes.end(xid, XAResource.TMSUCCESS);
        lw.logMessage("Ended phase 5 of transaction");
        System.out.println("Ended phase 5 of transaction");
        // Any return code other than XA_OK leads to a rollback. With XA_OK, `finalAnswer` decides
        // between commit and rollback.
        ret = xaRes.prepare(xid);
        System.out.println("Called XAResource.prepare()");
        lw.logMessage(3,"Called XAResource.prepare()");
        System.out.println("Called XAResource.prepare()");
        if (ret != XAResource.XA_OK) {
          lw.logMessage("XAResource.prepare() failed with ret code " + ret);
          lw.logMessage("Transaction being rolled back");
          System.out.println("XAResource.prepare() failed with ret code " + ret);
          System.out.println("Transaction being rolled back");
          xaRes.rollback(xid);
          System.out.println("Transaction rolled back");
          lw.logMessage(3, "Transaction rolled back");
        } else {
          lw.logMessage("XAResource.prepare() succeeded");
          System.out.println("XAResource.prepare() succeeded");
          if (finalAnswer.equalsIgnoreCase("commit")) {
            // `onePhase` is false because `prepare` has already run; this is the second phase of a
            // two-phase commit.
            xaRes.commit(xid, false);
            System.out.println("Transaction committed");
            lw.logMessage("Transaction committed");
            xactStarted = false;
          } else {
            xaRes.rollback(xid);
            System.out.println("Transaction rolled back");
            lw.logMessage("Transaction rolled back");
            xactStarted = false;
          }
        }
        // Closes the four progress-only lookup connections before the final disconnect.
        if (dbtype.equalsIgnoreCase("progress")){
         con1.close();
         con2.close();
         con3.close();
         con4.close();
         }
         // Marks this as the last phase, so `disconnect` unbinds the DataSource for task "whole"
         // and, on mssql, drops the database and login.
         IsLastPhase = true;
         disconnect(stmt,con,xaCon,lw,spyOn,dbname,secondName,IsLastPhase,dbtype,helper,task);
      }
      // Reached after all enabled phases finish without an exception, including when no phase was
      // enabled.
      lw.logMessage("all phase of test completed");
      System.out.println("all phase of test completed");
    } catch (XAException xe) {
      System.out.println("XAException received");
      lw.logMessage("XAException received");
      xe.printStackTrace();
      if (xaRes != null && xactStarted == true) {
        lw.logMessage("Rolling back transaction");
        System.out.println("Rolling back transaction");
        try {
          xaRes.end(xid,XAResource.TMFAIL);
          xaRes.rollback(xid);
        } catch (XAException xe2) {
          lw.logMessage("Unable to complete transaction rollback");
          System.out.println("Unable to complete transaction rollback");
        }
      }
      System.exit(XAEXCEPTION);
    } catch (NamingException ne) {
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
      if (xaRes != null && xactStarted == true) {
        lw.logMessage("Rolling back transaction");
        System.out.println("Rolling back transaction");
        try {
           xaRes.end(xid,XAResource.TMFAIL);
           xaRes.rollback(xid);
        } catch (XAException xe2) {
          System.out.println("Unable to complete transaction rollback");
          lw.logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(SQLEXCEPTION);
     }
    }

}//end class
