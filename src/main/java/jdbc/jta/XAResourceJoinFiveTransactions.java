/*
 * Checks that several XAResources can share one global transaction and that its outcome reaches
 * the database. For mssql a database is created first. A datasource is then bound, and
 * NUMTRANSACTIONS XA connections are opened; the first starts xids[0] with TMNOFLAGS, each later
 * one joins it with TMJOIN, and each creates and fills its own table before ending its
 * association. Prepare, then commit or rollback as chosen by the finalanswer property, all go
 * through xaRes[0]. A plain JDBC connection then counts rows in every mytab table, and an mssql
 * database created by this run is dropped. While xactStarted is set, XA or SQL failures try to end
 * and roll back the shared transaction before exiting.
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
 * The XAResourceJoinFiveTransactions class is a simple XAResource test that
 * does the following:<br>
 * - Obtains 5 XAResources<br>
 * - Enlists all 5 XAResources in one global transaction<br>
 * - Creates 5 tables using all 5 XAResources<br>
 * - Inserts a record in each table<br>
 * - Prepares global transaction<br>
 * - Commits or rolls back global transaction<br>
 * - Verifies success of commit or rollback
 */ 
class XAResourceJoinFiveTransactions implements JTAParent
{
   
  
  /**
   * Sizes every per-connection array and bounds both loops; it also yields table names mytab1
   * through mytab5.
   */
  public static final int NUMTRANSACTIONS = 5; // Number of XAResources joined into the global transaction
  /**
   * Default for the finalanswer property, also used when the value is neither commit nor rollback.
   */
  public static final String DEFFINALANSWER = "commit"; // Default answer
  
  public static void main(String args[])
  {
  
    XAConnection xaCons[] = new XAConnection[NUMTRANSACTIONS];
    XAResource xaRes[] = new XAResource[NUMTRANSACTIONS];
    Connection cons[] = new Connection[NUMTRANSACTIONS];
    Statement stmts[] = new Statement[NUMTRANSACTIONS];
    XidImpl xids[] = new XidImpl[NUMTRANSACTIONS];
    Connection con = null;
    Statement stmt = null; 
    DatabaseMetaData dbmd = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    JTAHelper helper = new JTAHelper();
    LogWriter lw = null;

    // Parameters passed in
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
    // Type filter for getTables, so only ordinary tables named mytab% are verified.
    String tableTypes[] = {"TABLE"};
    String tableName = null; 
    boolean spyOn = false;
    // Set after the first start and cleared after the commit or rollback that follows a successful
    // prepare; the error handlers use it to decide whether to end and roll back xids[0].
    boolean xactStarted = false;
    // Set only when create database succeeds, so a database that already existed is not dropped at
    // the end.
    boolean dbCreated = false;
    boolean tableFound = false;

    int debugLevel = 0;
    int ret = 0;
    // -1 marks a count not yet read.
    int recordCount = -1;
    
    // ok, let's get started
    // obtain all parameters
    
    dbtype = System.getProperty("dbtype","progress"); 
    dbname = System.getProperty("dbname","testdb");
    host = System.getProperty("host","dbhost.example");
    service = System.getProperty("service","1433");
    username = System.getProperty("username","sa");
    password = System.getProperty("password","changeme");
    spyLogFile = System.getProperty("spylogfile","spy.log");
    spyOnTxt = System.getProperty("spyon","false");
    debugLevelText = System.getProperty("debuglevel","0");
    finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER );

    if (!(spyOnTxt.equalsIgnoreCase("yes") ||
          spyOnTxt.equalsIgnoreCase("no") ||
          spyOnTxt.equalsIgnoreCase("true") ||
          spyOnTxt.equalsIgnoreCase("false"))) {
        
    System.out.println("Invalid spy setting " + spyOnTxt);
    System.out.println("Assuming false");
    spyOnTxt = "false";
    }
  
    spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"));

  try
  {
    debugLevel = Integer.parseInt(debugLevelText); 
    if (debugLevel < 0 || debugLevel > 5)
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
  } 
  catch (NumberFormatException nfe)
  {
    throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
  }

  // Any other value is replaced by the default with a message, e.g. "abort" becomes commit.
  if (!finalAnswer.equalsIgnoreCase("commit") &&
      !finalAnswer.equalsIgnoreCase("rollback"))
  {
    System.out.println("Invalid commit/rollback choice for transaction" + finalAnswer);
    System.out.println("Assuming " + DEFFINALANSWER);
    finalAnswer = DEFFINALANSWER;
  }

  lw = new LogWriter(debugLevel);
  lw.logMessage("Starting XAResourceJoinFiveTransactions test");
  helper.setLogWriter(lw);

  // Only mssql creates the database; it connects to the server with an empty database name,
  // because dbname does not exist yet.
  if ((dbtype.equalsIgnoreCase("mssql")))
  {
    try
    {
              
       lw.logMessage("Connecting to MSSql instance");
       con = helper.getConnection(dbtype,"",host,service,username,password);
       lw.logMessage(3,"Creating statement");
       stmt = con.createStatement();
       lw.logMessage(3,"Creating database");
       stmt.executeUpdate("create database " + dbname);
       lw.logMessage("Database created");
       stmt.close();
       con.close();
       lw.logMessage("Closed statement and connection");
       dbCreated = true;
    }
     catch (SQLException ex)
     {
       // error code 1801 is tolerated, any other error is fatal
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
           
  // As with the datasource binding elsewhere, the NumberFormatException catch must precede
  // IllegalArgumentException, its superclass.
  try
  {
    lw.logMessage("Binding datasource");
    helper.bindDataSource(dbtype,dbname,host,service,username,password);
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

    if (spyOn)
    {
        lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes(dbtype,dbname, spyLogFile, true, true); 
    }

    // Each pass opens one XAConnection, resource, connection and statement, joins the shared Xid,
    // does its table work and ends its association before the next pass.
    for (int i = 0 ; i < NUMTRANSACTIONS; ++i) 
    {
    lw.logMessage(3,"Obtaining XAConnection " + ( i + 1));
    xaCons[i] = helper.getXAConnection(dbname);

    lw.logMessage(3,"Obtaining  XAResource " + (i +1));
    xaRes[i] = xaCons[i].getXAResource();

    lw.logMessage(3,"Obtaining Connection " + (i+1));
    cons[i] = xaCons[i].getConnection(); 
    lw.logMessage(3,"Setting AutoCommit to false on connection " + (i+1));
    cons[i].setAutoCommit(false);
    lw.logMessage(3,"Creating Statement " + ( i + 1));
    // Statements are scroll-insensitive and updatable, though they are only used here with
    // executeUpdate.
    stmts[i] = cons[i].createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);

    lw.logMessage("Got XAConnection, XAResource, Connection and Statement " + ( i+1));
    System.out.println("Got XAConnection, XAResource, Connection and Statement " + (i+1));
    // Each pass builds its own xids[i], but only xids[0] is passed to start, end, prepare, commit
    // and rollback, so all resources work on one global transaction id.
    xids[i] = helper.getXid((i+1),dbname); 
    lw.logMessage(3,"Got Xid " + (i+1) + " for test");

    // The first resource must start the Xid with TMNOFLAGS before any later one can join it with
    // TMJOIN, so this order cannot be swapped.
    if (i==0)
    {
      xaRes[i].start(xids[0], XAResource.TMNOFLAGS);
      xactStarted = true;
    }
    else
      xaRes[i].start(xids[0], XAResource.TMJOIN);

    System.out.println("Started XA transaction " + (i+1)); 
    lw.logMessage(3,"Started XA transaction " + (i+1));
   
    // If mytabN already exists, this create fails and control goes to the SQLException handler,
    // which rolls back the shared transaction.
    stmts[i].executeUpdate("create table mytab" + (i+1) + " (f1 integer)");
    System.out.println ("Created table " + (i+1));
    lw.logMessage(3,"Created table " + (i+1));
    
    stmts[i].executeUpdate("insert into mytab" + (i+1) + " values (1)");
    System.out.println("Inserted record into table " + (i+1) + " using XAConnection");
    lw.logMessage(3,"Inserted record into table " + (i+1) + " using XAConnection");

    // TMSUCCESS ends this connection's association with the Xid; all associations must be ended
    // before prepare is called.
    xaRes[i].end(xids[0], XAResource.TMSUCCESS);
    lw.logMessage("Ended transaction " + (i+1));
    System.out.println("Ended transaction " + (i+1));
    }

   
    // Because every resource joined xids[0], a single prepare on the first resource covers the
    // work of all five connections.
    ret = xaRes[0].prepare(xids[0]);
    System.out.println("Called XAResource.prepare() on primary XAResource");
    lw.logMessage(3,"Called XAResource.prepare() on primary XAResource");

    // Any result other than XA_OK, including XA_RDONLY, takes the rollback path.
    if (ret!=XAResource.XA_OK)
    {
      lw.logMessage("XAResource.prepare() failed with ret code " + ret);
      lw.logMessage("Transaction being rolled back");
      System.out.println("XAResource.prepare() failed with ret code " + ret );
      System.out.println("Transaction being rolled back");
      xaRes[0].rollback(xids[0]);
      System.out.println("Transaction rolled back");
      lw.logMessage(3,"Transaction rolled back");
      
    }
    else
    {
     lw.logMessage("XAResource.prepare() succeeded");
     if (finalAnswer.equalsIgnoreCase("commit"))
     {
       // onePhase is false because prepare has already run, so this is the second phase of a
       // two-phase commit.
       xaRes[0].commit(xids[0],false);
       System.out.println("Transaction group committed");
       lw.logMessage("Transaction group committed");
       xactStarted = false;
     }
     else
     {
       xaRes[0].rollback(xids[0]);
       System.out.println("Transaction group rolled back");
       lw.logMessage("Transaction group rolled back");
       xactStarted = false;
     }
    }

    // Each statement, connection and XAConnection is closed only after the transaction has been
    // completed.
    for (int i = 0 ; i < NUMTRANSACTIONS ; ++ i)
    {
      stmts[i].close();
      cons[i].close();
      xaCons[i].close(); 
    }
    lw.logMessage(3,"Closed all statements, connections and XAConnections");


      // Verification below opens an ordinary connection through getConnection, so the datasource
      // is unbound first.
      helper.unbindSources(dbname);
      
      // Now we try and retrieve the records that were inserted
      // into the tables
      
      System.out.println("Checking results in database");
      lw.logMessage("Checking results in database");

      try
      {
        con = helper.getConnection(dbtype,dbname,host,service,username,password);
        dbmd = con.getMetaData();
        stmt = con.createStatement();
        recordCount = -1;
        // mssql tables are found by catalog and "dbo" schema; other types by the database user
        // name as schema.
        if (dbtype.equalsIgnoreCase("mssql")) 
          rs = dbmd.getTables(dbname, "dbo","mytab%",tableTypes);
        else
          rs = dbmd.getTables(null, username,"mytab%",tableTypes);
        while (rs.next())
        {
          tableFound = true;
          tableName = rs.getString("TABLE_NAME");
          System.out.println("Table " + tableName + " found");
          lw.logMessage("Table " + tableName + "found");
          // Reads count(*) for each table found; since a single row was inserted, commit should
          // leave 1 and rollback 0.
          rs2 = stmt.executeQuery("select count(*) from " + tableName);
          rs2.next();
          recordCount = rs2.getInt(1);
          rs2.close();
          
          // With finalanswer rollback, a table holding 0 rows prints "correct", while a table
          // holding 1 row prints "not correct".
          if (  (recordCount == 1 && finalAnswer.equalsIgnoreCase("commit"))
            ||  (recordCount == 0 && finalAnswer.equalsIgnoreCase("rollback"))) 
          {
            System.out.println("Record count is correct");
            lw.logMessage("Record count is correct");
          }
          else 
          {
            System.out.println("Record count is not correct");
            lw.logMessage("Record count is not correct");
          }
        }

        // If the metadata query returns no mytab table, tableFound stays false and only this
        // message is given.
        if (!tableFound)
        {
            System.out.println("No tables found");
            lw.logMessage("No tables found");
        }
       
         rs.close();
         stmt.close();
         con.close();


        
      }      
     catch (SQLException se) 
     { 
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

    catch (ClassNotFoundException cnfe)
     {
       lw.logMessage("Unable to instantiate JDBC driver class");
       System.out.println("Unable to instantiate JDBC driver class");
       System.exit(DRIVERNOTFOUND);
     }


     // The database is dropped only if this run created it, using a server-level connection, since
     // the target database cannot be used to drop itself.
     if ((dbtype.equalsIgnoreCase("mssql")) && dbCreated)
     {
       try
       {
         lw.logMessage("Connecting to MSSql instance");
         con = helper.getConnection(dbtype,"",host,service,username,password);
         lw.logMessage(3,"Creating statement");
         stmt = con.createStatement();
         lw.logMessage(3,"Dropping database");
         stmt.executeUpdate("drop database " + dbname);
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
         lw.logMessage(5,"SQLState:   " + ex.getSQLState());
         lw.logMessage(5,"Message:    " + ex.getMessage());
         lw.logMessage(5,"Error code: " + ex.getErrorCode());
         System.exit(SQLEXCEPTION);
       }
       catch (ClassNotFoundException cnfe) { }
     }


    lw.logMessage("Test completed");
 }
  catch (XAException xe) 
  { 
    System.out.println("XAException received");
    lw.logMessage("XAException received");
    xe.printStackTrace();
    // Ending with TMFAIL first ensures the branch is no longer associated before rollback; a
    // failed end is ignored, as the association may already be ended, and a failed rollback is
    // only reported.
    if (xactStarted)
    {
      lw.logMessage("Rolling back combined transaction");
      System.out.println("Rolling back combined transaction");
        try {
		try { xaRes[0].end(xids[0], XAResource.TMFAIL); } catch (XAException xe3) { }
              	xaRes[0].rollback(xids[0]);
                	} catch (XAException xe2) 
                	{
                  	lw.logMessage("Unable to complete combined transaction rollback");
                  	System.out.println("Unable to complete combined transaction rollback");
			}	
    }
    // Exits with XAEXCEPTION whether or not the rollback succeeded.
    System.exit(XAEXCEPTION);
  } 
  catch (NamingException ne) 
  { 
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
        // Same end-then-rollback sequence as in the XA handler, followed by exit with
        // SQLEXCEPTION.
        if (xactStarted)
        {
      lw.logMessage("Rolling back combined transaction");
      System.out.println("Rolling back combined transaction");
        try {
		try { xaRes[0].end(xids[0], XAResource.TMFAIL); } catch (XAException xe3) { }
              	xaRes[0].rollback(xids[0]);
                	} catch (XAException xe2) 
                	{
                  	lw.logMessage("Unable to complete combined transaction rollback");
                  	System.out.println("Unable to complete combined transaction rollback");
                	}
         }
        System.exit(SQLEXCEPTION);
  }

 }
}
