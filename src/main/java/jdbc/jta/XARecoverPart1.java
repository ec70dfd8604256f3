/*
 * Sets up the first half of an XA recovery test. It reads connection and logging settings from
 * system properties, creates the SQL Server database when dbtype is mssql, binds a data source
 * through JTAHelper, and creates tables mytab1 to mytab5. For each of the five slots it then opens
 * an XAConnection, starts a branch under its own Xid, inserts one row, and ends and prepares the
 * branch. It closes everything without committing, so the prepared branches stay for
 * XARecoverPart2 to recover. Each failure ends the process with a separate exit code taken from
 * JTAParent.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

class XARecoverPart1 implements JTAParent
{
   /**
    * Sets the size of every per-slot array, the number of mytab tables and every loop bound, so
    * slots run 0 to 4 with tables and Xid numbers 1 to 5.
    */
   public static final int NUMTRANSACTIONS = 5;

   public static void main(String[] args)
   {
      // Parallel arrays indexed by slot i, where slot i uses table mytab(i+1) and the Xid built
      // from i+1; the error handlers read them and treat null entries as slots never reached.
      XAConnection[] xaCons = new XAConnection[NUMTRANSACTIONS];
      XAResource[] xaRes = new XAResource[NUMTRANSACTIONS];
      Connection[] cons = new Connection[NUMTRANSACTIONS];
      Statement[] stmts = new Statement[NUMTRANSACTIONS];
      XidImpl[] xids = new XidImpl[NUMTRANSACTIONS];
      Connection con = null;
      Statement stmt = null;
      JTAHelper helper = new JTAHelper();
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
      // Becomes true once the first branch has started and is never reset; the handlers use it to
      // decide whether any rollback is worth trying.
      boolean xactStarted = false;
      int debugLevel = 0;
      int ret = 0;

      // Each setting can be overridden with a -D system property; the second argument is the value
      // used when it is absent.
      dbtype = System.getProperty("dbtype","progress");
      dbname = System.getProperty("dbname","testdb");
      host = System.getProperty("host","xadbhost.example");
      service = System.getProperty("service","1433");
      username = System.getProperty("username","sa");
      password = System.getProperty("password","changeme");
      spyLogFile = System.getProperty("spylogfile","spy.log");
      spyOnTxt = System.getProperty("spyon","false");
      debugLevelText = System.getProperty("debuglevel","0");
      // Any spyon value other than yes, no, true or false (case-insensitive) is reported and
      // treated as false, so for example "on" leaves spyOn false.
      if(!(spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("no")
           || spyOnTxt.equalsIgnoreCase("true") || spyOnTxt.equalsIgnoreCase("false")))
      {
         System.out.println("Invalid spy setting " + spyOnTxt);
         System.out.println("Assuming false");
         spyOnTxt = "false";
      }
      if(spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"))
         spyOn = true;
      else
         spyOn = false;
      // The debug level must parse as an int from 0 to 5; "7" fails the range check and "abc" is
      // rethrown with the numeric message, and both escape main as uncaught exceptions because the
      // LogWriter does not exist yet.
      try
      {
         debugLevel = Integer.parseInt(debugLevelText);
         if(debugLevel< 0 || debugLevel > 5)
            throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
      catch(NumberFormatException nfe)
      {
         throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
      }
      // The helper gets the same LogWriter, so its messages go to the same log as this test's.
      lw = new LogWriter(debugLevel);
      lw.logMessage("Starting XARecoverPart1 test");
      helper.setLogWriter(lw);

           // If using MSSQL, create the database before continuing (error 1801: already exists)

      if(dbtype.equalsIgnoreCase("mssql"))
      {
         try
         {
            lw.logMessage("Connecting to MSSql instance");
            // Passing an empty database name connects to the server itself, since the named
            // database may not exist until the statement below creates it.
            con = helper.getConnection(dbtype,"",host,service,username,password);
            lw.logMessage(3,"Creating statement");
            stmt = con.createStatement();
            lw.logMessage(3,"Creating database");
            stmt.executeUpdate("create database " + dbname);
            lw.logMessage("Database created");
            stmt.close();
            con.close();
            lw.logMessage("Closed statement and connection");
         }
         catch(SQLException ex)
         {
            // An existing database is not an error: the exception is swallowed and the run goes on
            // to use it, while any other SQL error exits.
            if (ex.getErrorCode() != MSSQLDBEXISTS)
            {
               System.out.println ("SQL Exception received");
               System.out.println ("SQLState:   " + ex.getSQLState());
               System.out.println ("Message:    " + ex.getMessage());
               System.out.println ("Error code: " + ex.getErrorCode());
               lw.logMessage ("SQL Exception received");
               lw.logMessage ("SQLState:   " + ex.getSQLState());
               lw.logMessage ("Message:    " + ex.getMessage());
               lw.logMessage ("Error code: " + ex.getErrorCode());
               System.exit(SQLEXCEPTION);
            }
         }
         catch(ClassNotFoundException cnfe)
         {
            lw.logMessage("Unable to instantiate JDBC driver class");
            System.out.println("Unable to instantiate JDBC driver class");
            System.exit(DRIVERNOTFOUND);
         }
      }

           // Bind an instance of the JDBC data source

      try
      {
         lw.logMessage("Binding datasource");
         // Binding happens before any connection below, and all of those connections are requested
         // from the helper by dbname.
         helper.bindDataSource(dbtype,dbname,host,service,username,password);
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
         if(spyOn)
         {
            lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
            // Spy attributes are applied to the data source already bound for dbtype and dbname,
            // so this has to follow the binding step.
            helper.setDataSourceSpyAttributes(dbtype,dbname,spyLogFile,true,true);
         }
               // Open a connection and create the test tables
         lw.logMessage(3,"Creating tables");
         // A plain, non-XA connection creates the tables and commits them, so they exist before
         // any XA branch inserts into them.
         con = helper.getConnection(dbtype,dbname,host,service,username,password);
         stmt = con.createStatement();
         for(int i=0;i<NUMTRANSACTIONS;i++)
         {
            // A mytabN left over from an earlier run makes CREATE TABLE fail, which reaches the
            // SQLException handler and exits.
            stmt.executeUpdate("create table mytab" + (i+1) + " (f1 integer)");
            lw.logMessage(3,"Created table " + (i+1));
         }
               // commit and close connection
         con.commit();
         con.close();

               // Obtain and set up XAConnections, XAResources, Connections and Statements
         for(int i=0;i<NUMTRANSACTIONS;i++)
         {
            lw.logMessage(3,"Obtaining XAConnection " + (i+1));
            // Each slot gets its own XAConnection, so every branch is tied to a separate
            // XAResource and Connection.
            xaCons[i] = helper.getXAConnection(dbname);
            lw.logMessage(3,"Obtaining  XAResource "  + (i+1));
            xaRes[i] = xaCons[i].getXAResource();
            lw.logMessage(3,"Obtaining Connection "  + (i+1));
            cons[i] = xaCons[i].getConnection();
            lw.logMessage(3,"Setting AutoCommit to false on connection " + (i+1));
            // Auto-commit is off so the insert is not committed on its own and stays part of the
            // XA branch.
            cons[i].setAutoCommit(false);
            lw.logMessage(3,"Creating Statement " + (i+1));
            stmts[i] = cons[i].createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                               ResultSet.CONCUR_UPDATABLE);
            lw.logMessage("Got XAConnection, XAResource, Connection and Statement " + (i+1));
            System.out.println("Got XAConnection, XAResource, Connection and Statement " + (i+1));
            // The helper builds a distinct Xid from the slot number (1 to 5) and dbname;
            // XARecoverPart2 later finds these through recover().
            xids[i] = helper.getXid(i+1,dbname);
            lw.logMessage(3,"Got Xid " + (i+1) + " for test");
            // TMNOFLAGS starts a new branch, and any work on cons[i] from here until end() belongs
            // to xids[i].
            xaRes[i].start(xids[i],XAResource.TMNOFLAGS);
            xactStarted = true;
            System.out.println("Started XA transaction " + (i+1));
            lw.logMessage(3,"Started XA transaction " + (i+1));
            stmts[i].executeUpdate("insert into mytab" + (i+1) + " values (1)");
            System.out.println("Inserted record into table " + (i+1) + " using XAConnection");
            lw.logMessage(3,"Inserted record into table " + (i+1) + " using XAConnection");
            // end() with TMSUCCESS detaches the branch from the connection, which is required
            // before it can be prepared.
            xaRes[i].end(xids[i],XAResource.TMSUCCESS);
            // prepare() returns a code, while real failures arrive as XAException; any code other
            // than XA_OK (XA_RDONLY, for example) takes the rollback path.
            ret = xaRes[i].prepare(xids[i]);
            System.out.println("Called XAResource.prepare() on XAResource" + (i+1));
            lw.logMessage(3,"Called XAResource.prepare() on XAResource" + (i+1));
            if(ret != XAResource.XA_OK)
            {
               lw.logMessage("XAResource.prepare() failed with ret code " + ret);
               lw.logMessage("Transaction being rolled back");
               System.out.println("XAResource.prepare() failed with ret code " + ret);
               System.out.println("Transaction being rolled back");
               xaRes[i].rollback(xids[i]);
               System.out.println("Transaction rolled back");
               lw.logMessage(3,"Transaction rolled back");
            }
            else
            {
               System.out.println("XAResource.prepare() " + (i+1) + " succeeded");
               lw.logMessage("XAResource.prepare() " + (i+1) + " succeeded");
            }
         }
         
               // Closing statements, connections and XAConnections
         for(int i=0;i<NUMTRANSACTIONS;i++)
         {
            // Closing without commit or rollback leaves each prepared branch pending in the
            // database, which is the state the second phase recovers.
            stmts[i].close();
            cons[i].close();
            xaCons[i].close();
         }
         lw.logMessage(3,"Closed all statements, connections and XAConnections");
         helper.unbindSources(dbname);
         lw.logMessage("Phase 1 of test completed");
      }
      catch(XAException xe)
      {
         System.out.println("XAException received");
         lw.logMessage("XAException received");
         xe.printStackTrace();
         // The handler walks every slot that has both a resource and an Xid, ends it with TMFAIL
         // and rolls it back; a failure on one slot is logged and the loop moves on to the next.
         if(xactStarted)
         {
            lw.logMessage("Rolling back transactions");
            System.out.println("Rolling back transactions");
            for(int i=0;i<NUMTRANSACTIONS;i++)
            {
               if(xaRes[i] != null && xids[i] != null)
               {
                  try
                  {
                     xaRes[i].end(xids[i],XAResource.TMFAIL);
                     xaRes[i].rollback(xids[i]);
                  }
                  catch(XAException xe2)
                  {
                     lw.logMessage("Unable to complete transaction rollback");
                     System.out.println("Unable to complete transaction rollback");
                  }
               }
            }
         }
         // Exits with XAEXCEPTION whether or not the rollbacks succeeded.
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
         System.out.println ("SQL Exception received");
         System.out.println ("SQLState:   " + ex.getSQLState());
         System.out.println ("Message:    " + ex.getMessage());
         System.out.println ("Error code: " + ex.getErrorCode());
         lw.logMessage ("SQL Exception received");
         lw.logMessage ("SQLState:   " + ex.getSQLState());
         lw.logMessage ("Message:    " + ex.getMessage());
         lw.logMessage ("Error code: " + ex.getErrorCode());
         // Only slot 0 is ended and rolled back here; other slots are left as they are before the
         // process exits.
         if(xactStarted)
         {
            lw.logMessage("Rolling back combined transaction");
            System.out.println("Rolling back combined transaction");
            try
            {
               xaRes[0].end(xids[0],XAResource.TMFAIL);
               xaRes[0].rollback(xids[0]);
            }
            catch(XAException xe2)
            {
               lw.logMessage("Unable to complete combined transaction rollback");
               System.out.println("Unable to complete combined transaction rollback");
            }
         }
         System.exit(SQLEXCEPTION);
      }
      catch(ClassNotFoundException cnfe)
      {
         // The driver class is loaded when a connection is requested, so this handler covers the
         // table-creation step.
         lw.logMessage("Unable to instantiate JDBC driver class");
         System.out.println("Unable to instantiate JDBC driver class");
         System.exit(DRIVERNOTFOUND);
      }
   }
}
