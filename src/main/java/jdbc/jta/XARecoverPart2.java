/*
 * Finishes the XA recovery test. It reads the same settings as XARecoverPart1 plus finalanswer and
 * binds the data source. It then opens one XAConnection and gets the prepared Xids from its
 * XAResource in a single scan, committing or rolling back each as finalanswer says. A plain
 * connection then counts the rows in every mytab table and reports whether each holds exactly one.
 * On SQL Server the test database is dropped at the end. It expects XARecoverPart1 to have left
 * its branches prepared.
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
import javax.transaction.xa.Xid;

class XARecoverPart2 implements JTAParent
{
   /**
    * Used both when finalanswer is absent and when its value is not recognised.
    */
   public static final String DEFFINALANSWER = "commit";

   public static void main(String[] args)
   {
      XAConnection xaCon = null;
      XAResource xaRes = null;
      Connection con = null;
      Statement stmt = null;
      DatabaseMetaData dbmd = null;
      ResultSet rs = null;
      ResultSet rs2 = null;
      XidImpl xid = null;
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
      String finalAnswer = null;
      // Limits the metadata lookup to ordinary tables, leaving out views and system tables.
      String[] tableTypes = {"TABLE"};
      String tableName = null;
      boolean spyOn = false;
      boolean tableFound = false;
      int debugLevel = 0;
      int ret = 0;
      // A value of -1 means no count has been read; it is set again before the table checks.
      int recordCount = -1;

      dbtype = System.getProperty("dbtype","progress");
      dbname = System.getProperty("dbname","testdb");
      host = System.getProperty("host","xadbhost.example");
      service = System.getProperty("service","1433");
      username = System.getProperty("username","sa");
      password = System.getProperty("password","changeme");
      spyLogFile = System.getProperty("spylogfile","spy.log");
      spyOnTxt = System.getProperty("spyon","false");
      debugLevelText = System.getProperty("debuglevel","0");
      finalAnswer = System.getProperty("finalanswer",DEFFINALANSWER);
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
      // Any value other than commit or rollback (case-insensitive) falls back to commit, so
      // "abort" ends up committing every recovered branch.
      if(!(finalAnswer.equalsIgnoreCase("commit") || finalAnswer.equalsIgnoreCase("rollback")))
      {
         System.out.println("Invalid commit/rollback choice for transaction" + finalAnswer);
         System.out.println("Assuming commit");
         finalAnswer = DEFFINALANSWER;
      }
      lw = new LogWriter(debugLevel);
      lw.logMessage("Starting XARecoverPart2 test");
      helper.setLogWriter(lw);

           // Bind an instance of the JDBC data source

      try
      {
         // Unlike XARecoverPart1, binding failures here are only printed, not logged, before the
         // process exits.
         helper.bindDataSource(dbtype,dbname,host,service,username,password);
         System.out.println("Bound DataSource");
      }
      catch(NamingException ne)
      {
         System.out.println("Naming exception binding DataSource");
         System.exit(NAMINGEXCEPTION);
      }
      catch(NumberFormatException nfe)
      {
         System.out.println("Invalid numeric value supplied to DataSource");
         System.exit(INVALIDVALUE);
      }
      catch(IllegalArgumentException iae)
      {
         System.out.println("Illegal argument supplied to DataSource");
         System.exit(ILLEGALARGUMENT);
      }

      try
      {
         if(spyOn)
            helper.setDataSourceSpyAttributes(dbtype,dbname,spyLogFile,true,true);
               // Obtain XAConnection and get the XAResource, then recover the prepared transactions
         xaCon = helper.getXAConnection(dbname);
         lw.logMessage("Opened XAConnection");
         xaRes = xaCon.getXAResource();
         lw.logMessage("Got XAResource object");
         // Passing TMSTARTRSCAN and TMENDRSCAN together opens and closes the scan in one call, so
         // the whole list arrives at once. It holds every prepared branch the resource manager
         // reports, with no filter by Xid. An empty array skips the loop.
         Xid[] xids = xaRes.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
         for(int i=0;i<xids.length;i++)
         {
            if(finalAnswer.equalsIgnoreCase("commit"))
            {
               // The false flag asks for the second phase of two-phase commit, which fits branches
               // that are already prepared.
               xaRes.commit(xids[i],false);
               System.out.println("Transaction " + (i+1) + " committed");
               lw.logMessage("Transaction " + (i+1) + " committed");
            }
            else
            {
               xaRes.rollback(xids[i]);
               System.out.println("Transaction " + (i+1) + " rolled back");
               lw.logMessage("Transaction " + (i+1) + " rolled back");
            }
         }
         xaCon.close();
         lw.logMessage("Closed XAConnection");
         // The data source is unbound once the XA work is done; the checks below use a plain
         // connection made from the raw settings.
         helper.unbindSources(dbname);
         System.out.println("Checking results in database");
         lw.logMessage("Checking results in database");
         try
         {
            con = helper.getConnection(dbtype,dbname,host,service,username,password);
            dbmd = con.getMetaData();
            stmt = con.createStatement();
            recordCount = -1;
            // SQL Server keeps these tables under the dbo schema of the named catalog; other
            // database types are looked up under the schema named after the database user.
            if(dbtype.equalsIgnoreCase("mssql"))
               rs = dbmd.getTables(dbname,"dbo","mytab%",tableTypes);
            else
               rs = dbmd.getTables(null,username,"mytab%",tableTypes);
            // One pass per table whose name matches the mytab% pattern in the chosen schema.
            while(rs.next())
            {
               tableFound = true;
               tableName = rs.getString("TABLE_NAME");
               System.out.println("Table " + tableName + " found");
               lw.logMessage("Table " + tableName + "found");
               // count(*) always returns one row. After commit each table should hold the single
               // row XARecoverPart1 inserted, giving 1. With finalanswer=rollback each count is 0,
               // so "Record count is not correct" is printed even though that outcome is expected.
               rs2 = stmt.executeQuery("select count(*) from " + tableName);
               rs2.next();
               recordCount = rs2.getInt(1);
               rs2.close();
               if(recordCount == 1)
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
            // Reached with tableFound still false when the lookup matched nothing, for example
            // when the schema name differs from username.
            if(!tableFound)
            {
               System.out.println("No tables found");
               lw.logMessage("No tables found");
            }
            rs.close();
            stmt.close();
            con.close();
            
                 // If using MSSQL, drop database

            if(dbtype.equalsIgnoreCase("mssql"))
            {
               try
               {
                  lw.logMessage("Connecting to MSSql instance");
                  // The connection to the named database was closed above, and this one goes to
                  // the server with an empty database name so the DROP does not run from inside
                  // the database being dropped.
                  con = helper.getConnection(dbtype,"",host,service,username,password);
                  lw.logMessage(3,"Creating statement");
                  stmt = con.createStatement();
                  lw.logMessage(3,"Dropping database");
                  stmt.executeUpdate("drop database " + dbname);
                  stmt.close();
                  con.close ();
                  lw.logMessage("Closed statement and connection");
               }
               catch(SQLException ex)
               {
                  System.out.println ("SQL Exception received");
                  System.out.println ("SQLState:   " + ex.getSQLState());
                  System.out.println ("Message:    " + ex.getMessage());
                  System.out.println ("Error code: " + ex.getErrorCode());
                  lw.logMessage ("SQL Exception received");
                  // Only the summary line is logged at the default level; the details are logged
                  // at level 5.
                  lw.logMessage (5, "SQLState:   " + ex.getSQLState());
                  lw.logMessage (5, "Message:    " + ex.getMessage());
                  lw.logMessage (5, "Error code: " + ex.getErrorCode());
                  System.exit(SQLEXCEPTION);
               }
               catch(ClassNotFoundException cnfe) {;}
            } // end if(dbtype.equalsIgnoreCase("mssql"))
            lw.logMessage("Test completed");
         }
         catch(SQLException se)
         {
            System.out.println("SQLException occurred in table query");
            System.out.println ("SQLState:   " + se.getSQLState());
            System.out.println ("Message:    " + se.getMessage());
            System.out.println ("Error code: " + se.getErrorCode());
            lw.logMessage("SQLException occurred in table query");
            lw.logMessage ("SQLState:   " + se.getSQLState());
            lw.logMessage ("Message:    " + se.getMessage());
            lw.logMessage ("Error code: " + se.getErrorCode());
            se.printStackTrace();
         }
         catch(ClassNotFoundException cnfe)
         {
            lw.logMessage("Unable to instantiate JDBC driver class");
            System.out.println("Unable to instantiate JDBC driver class");
            System.exit(DRIVERNOTFOUND);
         }
      }
         
      catch(XAException xe)
      {
         System.out.println("XAException received");
         System.out.println("Error code: " + xe.errorCode);
         xe.printStackTrace();
         System.exit(XAEXCEPTION);
      }
      catch(NamingException ne)
      {
         System.out.println("Naming exception looking up DataSource");
         System.exit(NAMINGEXCEPTION);
      }
      catch(SQLException ex)
      {
            // Error code 4060 is reported as a login failure to the database
         if(ex.getErrorCode() == MSSQLLOGINFAILURE)
            System.out.println("Login failure to database " + dbname);
         else
         {
            // Every SQL error other than a login failure exits with SQLEXCEPTION; a login failure
            // is only printed, and main then returns normally.
            System.out.println ("SQL Exception received");
            System.out.println ("SQLState:   " + ex.getSQLState());
            System.out.println ("Message:    " + ex.getMessage());
            System.out.println ("Error code: " + ex.getErrorCode());
            ex.printStackTrace();
            System.exit(SQLEXCEPTION);
         }
      }
   }
}
