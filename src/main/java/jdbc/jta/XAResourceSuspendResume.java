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

/****************************************************************************

Program Name:       XAResourceSuspendResume.java

Description:        Illustrates suspending and resuming an XA transaction

Command Line:       java XAResourceSuspendResume <various>

Input Parameters:
dbtype              the database type (either progress or mssql) to pass to PDA
dbname              the name of the database to connect to, passed to PDA
host                the host for the database connection, passed to PDA
service             the service name for the database connection, passed to PDA
username            the username to use for the database connection, passed to PDA
password            the password to use for the database connection, passed to PDA
spylogfile          the log file name to use for JDBCSpy to log to (only used
                    if spyon is set to yes)
spyon               set this to yes if you want JDBCSpy to log JDBC calls
debuglevel          set this if you want the example to use LogWriter to write
                    debug information to log file
localanswer         use rollback if you want the local transaction inside the
                    XA transaction to be rolled back, or use commit if you want
                    that transaction to be committed
finalanswer         use rollback if you want the XA transaction to be rolled
                    back, or commit if you want it committed

Output Files:       Depends on parameters supplied

Tables:             mytab, mytab2

Description:

This test illustrates how to suspend an XA transaction, perform a local
transaction on the associated connection and then resume and complete the
XA transaction.  A table, mytab, is created using an XAConnection and a
record is inserted.  The XA transaction is then suspended and a table, mytab2,
is created using an ordinary JDBC Connection and a record is inserted into it 
and this transaction is either committed or rolled back according to the value
of the localanswer parameter  The XA transaction is then resumed and ended and
the XA transaction is either committed or rolled back according to the finalanswer
parameter
                                                                          
****************************************************************************/


class XAResourceSuspendResume implements JTAParent {

   
   public static final String DEFFINALANSWER = "commit";
   public static final String DEFLOCALANSWER = "commit";
   
   public static void main (String[] args) {
      
      XAConnection xaCon = null;
      XAResource xaRes = null;
      Connection con = null;
      DatabaseMetaData dbmd = null;
      Statement stmt = null;
      ResultSet rs = null;
      ResultSet rs2 = null;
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
      String localAnswer = null;
      String[] tableTypes = {"TABLE"};
      boolean spyOn = false;
      boolean xactStarted = false;
      boolean dbCreated = false;
      boolean tableFound = false;
      int debugLevel = 0;
      int ret = 0;
      int recordCount = -1;
      
      //Obtain input parameters
      dbtype = System.getProperty("dbtype", "progress");
      dbname = System.getProperty("dbname", "testdb");
      host = System.getProperty("host", "dbhost.example");
      service = System.getProperty("service", "1433");
      username = System.getProperty("username", "sa");
      password = System.getProperty("password", "password");
      spyLogFile = System.getProperty("spylogfile", "spy.log");
      spyOnTxt = System.getProperty("spyon", "false");
      debugLevelText = System.getProperty("debuglevel", "0");
      localAnswer = System.getProperty("localanswer", DEFLOCALANSWER);
      finalAnswer = System.getProperty("finalanswer", DEFFINALANSWER);
      
      //Validate input parameters
      if(!spyOnTxt.equalsIgnoreCase("yes") 
                   && !spyOnTxt.equalsIgnoreCase("no")
                   && !spyOnTxt.equalsIgnoreCase("true")
                   && !spyOnTxt.equalsIgnoreCase("false")) {
         
         System.out.println("Invalid spy setting " + spyOnTxt);
         System.out.println("Assuming false");
         spyOnTxt = "false";
      }
      spyOn = ((spyOnTxt.equalsIgnoreCase("yes"))
                        || (spyOnTxt.equalsIgnoreCase("true")));
      try {
         
         debugLevel = Integer.parseInt(debugLevelText);
         // The debug level is limited to 0 through 5, the range LogWriter is given. Values outside
         // it are fatal, unlike a bad spyon or answer setting, which falls back to a default.
         if(debugLevel < 0 || debugLevel > 5) {
            
            throw new IllegalArgumentException("JTAINVDBGLVL - " + 
                  "Debug level must be between 0 and 5");
         }
      } catch(NumberFormatException nfe) {
         
         throw new IllegalArgumentException("JTAINVDBGLVL - Debug " + 
                                          "level must be numeric");
      } 
      // A bad commit or rollback answer falls back to commit. The later checks therefore only ever
      // see one of these two words.
      if(!localAnswer.equalsIgnoreCase("commit") 
               && !localAnswer.equalsIgnoreCase("rollback")) {
            
         System.out.println("Invalid local commit/rollback choice " + 
                                                         localAnswer);
         System.out.println("Assuming commit");
         localAnswer = DEFLOCALANSWER;
      }
      if(!finalAnswer.equalsIgnoreCase("commit") 
                  && !finalAnswer.equalsIgnoreCase("rollback")) {
         
         System.out.println("Invalid commit/rollback choice " + finalAnswer);
         System.out.println("Assuming commit");
         finalAnswer = DEFFINALANSWER;
      }
      
      //Instantiate the LogWriter
      lw = new LogWriter(debugLevel);
      lw.logMessage("Starting XAResourceSuspendResume test");
      helper.setLogWriter(lw);
      
      //If the database type is MSSql then create the database
      if(dbtype.equalsIgnoreCase("mssql")) {
         
         try {
            lw.logMessage("Connecting to MSSql instance");
            
            //For MSSQl, always connect to the master database
            con = helper.getConnection(dbtype, "", host, service,
                                    username, password);
            lw.logMessage(3, "Creating statement");
            stmt = con.createStatement();
            lw.logMessage(3, "Creating database");
            stmt.executeUpdate("create database " + dbname);
            lw.logMessage("Database created");
            stmt.close();
            con.close();
            lw.logMessage("Closed statement and connection");
            // Set only after the CREATE succeeds. It controls the DROP DATABASE at the end of the
            // run.
            dbCreated = true;
         } catch(SQLException ex) {
            
            //Ignore error 1801 (database already exists)
            if (ex.getErrorCode() != MSSQLDBEXISTS) {
         
               System.out.println("SQL Exception received");
               System.out.println("SQLState:   " + ex.getSQLState());
               System.out.println("Message:    " + ex.getMessage());
               System.out.println("Error code: " + ex.getErrorCode());
               lw.logMessage("SQL Exception received");
               lw.logMessage("SQLState:   " + ex.getSQLState());
               lw.logMessage("Message:    " + ex.getMessage());
               lw.logMessage("Error code: " + ex.getErrorCode());
         
               //Any SQL problems are fatal, so exit the program
               System.exit(SQLEXCEPTION);
            }
         } catch(ClassNotFoundException cnfe) {
            
            lw.logMessage("Unable to instantiate JDBC driver class");
            System.out.println("Unable to instantiate JDBC driver class");
            System.exit(DRIVERNOTFOUND);
         } 
      }
      
      // The data source has to be bound before helper.getXAConnection(dbname) can look it up by
      // that name. Exit codes 2 to 4 separate naming, numeric and argument failures.
      try {
         
         //Bind the datasource to JNDI
         lw.logMessage("Binding datasource");
         helper.bindDataSource(dbtype, dbname, host, service, 
                                 username, password);
         System.out.println("Bound DataSource");
         lw.logMessage("Bound datasource");
      } catch(NamingException ne) {
                  
         //Fatal -- give up
         lw.logMessage("Naming exception binding DataSource");
         System.out.println("Naming exception binding DataSource");
         System.exit(NAMINGEXCEPTION);
      } catch(NumberFormatException nfe) {
         
         //Fatal -- give up
         lw.logMessage("Invalid numeric value supplied to DataSource");
         System.out.println("Invalid numeric value supplied to DataSource");
         System.exit(INVALIDVALUE);
      } catch(IllegalArgumentException iae) {
         
         //Fatal -- give up
         lw.logMessage("Illegal argument supplied to DataSource");
         System.out.println("Illegal argument supplied to DataSource");
         System.exit(ILLEGALARGUMENT);
      }
      
      try {
         if(spyOn) {
            
            //Enable JDBCSpy
            lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
            helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile,
                                             true, true);
         }
         
         //Get an XAConnection
         lw.logMessage(3, "Obtaining XAConnection");
         xaCon = helper.getXAConnection(dbname);
         lw.logMessage(3, "Obtaining XAResource");
         
         //Get an XAResource
         xaRes = xaCon.getXAResource();
         lw.logMessage(3, "Obtaining Connection");
      
         //Get a connection
         con = xaCon.getConnection();
         lw.logMessage(3, "Setting AutoCommit to false");
         // Autocommit must be off. Otherwise the suspended-period inserts would commit on their
         // own, and the localanswer choice would have no effect.
         con.setAutoCommit(false);
         lw.logMessage(3, "Creating Statement");
         // A scrollable, updatable statement is requested, but this example only uses it for
         // executeUpdate.
         stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                    ResultSet.CONCUR_UPDATABLE);
         lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
         System.out.println("Got XAConnection, XAResource, Connection and Statement");
         
         //Create the first, local, table
         stmt.executeUpdate("create table mytab(f1 integer)");
         con.commit();
         System.out.println("Created first table");
         lw.logMessage(3, "Created first table");
         
         //Set up an Xid
         
         //Use the database name as the JNDI name for the source 
         xid = helper.getXid(1, dbname);
         lw.logMessage(3, "Got Xid for test");
         
         //Start the transaction
         xaRes.start(xid, XAResource.TMNOFLAGS);
         // xactStarted tells the exception handlers whether they need to end and roll back the
         // branch. It is cleared only after commit or rollback, so a failure between start and
         // completion triggers a TMFAIL rollback.
         xactStarted = true;
         System.out.println("Started XA transaction");
         lw.logMessage(3, "Started XA transaction");
         
         //Insert a record into mytab
         stmt.executeUpdate("insert into mytab values (1)");
         System.out.println("Inserted record using XAConnection");
         lw.logMessage(3, "Inserted record using XAConnection");
         
         //Suspend the XA transaction
         xaRes.end(xid, XAResource.TMSUSPEND);
         lw.logMessage("Suspended transaction");
         System.out.println("Suspended transaction");
         
         //Now create and insert into another table (mytab2) using an ordinary
         //JDBC connection
         stmt.executeUpdate("create table mytab2 (f1 integer)");
         stmt.executeUpdate("insert into mytab2 values (1)");
         System.out.println("Created second table and inserted record using Connection");
         lw.logMessage(3, "Created second table and inserted record using Connection");
         
         //Now commit or rollback the ordinary transaction
         if(localAnswer.equalsIgnoreCase("commit")) {
            
            con.commit();
            System.out.println("Ordinary transaction committed");
            lw.logMessage("Ordinary transaction committed");
         } else {
            
            con.rollback();
            System.out.println("Ordinary transaction rolled back");
            lw.logMessage("Ordinary transaction rolled back");
         }
         
         //Now resume the XA transaction
         System.out.println("Attempting to resume XATransaction");
         lw.logMessage("Attempting to resume XATransaction");
         // TMRESUME only works for the same Xid that was ended with TMSUSPEND. The local
         // transaction must already be committed or rolled back here, or the statements run on the
         // shared Connection would be mixed into the resumed XA branch.
         xaRes.start(xid, XAResource.TMRESUME);
         lw.logMessage("Resumed transaction");
         System.out.println("Resumed transaction");
         
         //Now end and prepare the transaction
         xaRes.end(xid, XAResource.TMSUCCESS);
         System.out.println("Ended transaction");
         lw.logMessage(3, "Ended transaction");
         // ret is kept so that a non-OK result is logged with its code before the rollback.
         ret = xaRes.prepare(xid);
         System.out.println("Prepared transaction");
         lw.logMessage(3, "Prepared transaction");
      
         //If the prepare failed then roll back the transaction
         if (ret != XAResource.XA_OK) {
         
               lw.logMessage("XAResource.prepare() failed with ret code " + ret);
               lw.logMessage("Transaction being rolled back");
               System.out.println("XAResource.prepare() failed with ret code " + ret);
               System.out.println("Transaction being rolled back");
               xaRes.rollback(xid);
               System.out.println("Transaction rolled back");
               lw.logMessage(3, "Transaction rolled back");
         } else { 
         
            //Prepare succeeded. Now either commit or rollback the transaction,
            //depending on the answer value
            lw.logMessage("XAResource.prepare() succeeded");
            if (finalAnswer.equalsIgnoreCase("commit")) {
   
               // false means a two-phase commit, which is correct because prepare has already
               // succeeded. Passing true here would ask for a one-phase commit of a prepared
               // branch.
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
            
         //Close the statement, connection and XAConnection
         stmt.close();
         con.close();
         xaCon.close();
         lw.logMessage(3, "Closed statement, connection and XAConnection");
         // con has already been closed by this point, so helper.spyOff is given a closed
         // Connection.
         if(spyOn) helper.spyOff(con);
         
         //Unbind the data source
         helper.unbindSources(dbname);
         
         //Now check that the transactions were completed appropriately
         System.out.println("Checking results in database");
         lw.logMessage("Checking results in database");
         
         try {
            
            //Get a new connection to the database
            con = helper.getConnection(dbtype, dbname, host, service,
                                       username, password);
         
            //Get the database meta-data so we can determine whether or not the
            //table exists
            dbmd = con.getMetaData();
            stmt = con.createStatement();
            tableFound = false;
            recordCount = -1;
            if(dbtype.equalsIgnoreCase("mssql")) {
               
               // On mssql the lookup uses catalog dbname and schema "dbo". Otherwise it uses a
               // null catalog and the database user name as the schema.
               rs = dbmd.getTables(dbname, "dbo", "mytab2", tableTypes);
            } else 
                     rs = dbmd.getTables(null, username, 
                                 "mytab2", tableTypes);
           
            // If mytab2 is missing the count is skipped and recordCount stays at -1. For mytab2
            // that can happen, because its CREATE TABLE runs inside the local transaction and is
            // undone by the rollback on engines that roll back DDL.
            if(rs.next()) {
               
               tableFound = true;
               
               //Found the table in the database. Check that we have the
               //correct number of records
               rs2 = stmt.executeQuery("select count(*) from mytab2");
               rs2.next();
               recordCount = rs2.getInt(1);
               rs2.close();
               System.out.println("Table created in inner transaction found");
               lw.logMessage("Table created in inner transaction found");
               // Expected counts for mytab2 are 1 row after a commit and 0 rows after a rollback.
               // Exactly one of this check and the next fires, unless the third check reports a
               // mismatch.
               if(recordCount == 1 && localAnswer.equalsIgnoreCase
                           ("commit")) {
         
                  System.out.println("Record count is correct");
                  lw.logMessage("Record count is correct");
               }
               if(recordCount == 0 && localAnswer.equalsIgnoreCase
                           ("rollback")) {
         
                  System.out.println("Record count is correct");
                  lw.logMessage("Record count is correct");
               }
               if( (recordCount != 1 && localAnswer.equalsIgnoreCase
                                   ("commit")) || 
                        (recordCount != 0 && localAnswer.equalsIgnoreCase
                              ("rollback"))) {
               
                  System.out.println("Record count is not correct");
                  lw.logMessage("Record count is not correct");
               }
            } else { //Table not found in the database
               
               System.out.println("Table created in inner transaction was not found"); 
               lw.logMessage("Table created in inner transaction was not found"); 
            }
            
            //Close the result set 
            rs.close();
            
            // The flags are reset so the mytab check does not inherit the results of the mytab2
            // check.
            tableFound = false;
            recordCount = -1;
            if(dbtype.equalsIgnoreCase("mssql")) {
               
               rs = dbmd.getTables(dbname, "dbo", "mytab", tableTypes);
            } else 
                     rs = dbmd.getTables(null, username, 
                                 "mytab", tableTypes);
           
            if(rs.next()) {
               
               tableFound = true;
               
               //Found the table in the database. Check that we have the
               //correct number of records
               rs2 = stmt.executeQuery("select count(*) from mytab");
               rs2.next();
               recordCount = rs2.getInt(1);
               rs2.close();
               System.out.println("Table created in XATransaction found");
               lw.logMessage("Table created in XATransaction found");
               // Expected counts for mytab are 1 row after the XA commit and 0 rows after the XA
               // rollback. A failed prepare also leaves 0 rows, which shows as correct only when
               // finalAnswer is rollback.
               if(recordCount == 1 && finalAnswer.equalsIgnoreCase
                           ("commit")) {
         
                  System.out.println("Record count is correct");
                  lw.logMessage("Record count is correct");
               }
               if(recordCount == 0 && finalAnswer.equalsIgnoreCase
                           ("rollback")) {
         
                  System.out.println("Record count is correct");
                  lw.logMessage("Record count is correct");
               }
               if( (recordCount != 1 && finalAnswer.equalsIgnoreCase
                                   ("commit")) || 
                        (recordCount != 0 && finalAnswer.equalsIgnoreCase
                              ("rollback"))) {
               
                  System.out.println("Record count is not correct");
                  lw.logMessage("Record count is not correct");
               }
            } else { //Table not found in the database
               
               System.out.println("Table created in XATransaction was not found"); 
               lw.logMessage("Table created in XATransaction was not found"); 
            }
            
            //Close the result set 
            rs.close();
            
            //Close the statement and connection
            stmt.close();
            con.close();
         } catch(SQLException se) {
            
            System.out.println("SQLException occurred in table query");
            System.out.println("SQLState:   " + se.getSQLState());
            System.out.println("Message:    " + se.getMessage());
            System.out.println("Error code: " + se.getErrorCode());
            lw.logMessage("SQLException occurred in table query");
            lw.logMessage("SQLState:   " + se.getSQLState());
            lw.logMessage("Message:    " + se.getMessage());
            lw.logMessage("Error code: " + se.getErrorCode());
            se.printStackTrace();
         } catch(ClassNotFoundException cnfe) {
            
            lw.logMessage("Unable to instantiate JDBC driver class");
            System.out.println("Unable to instantiate JDBC driver class");
            System.exit(DRIVERNOTFOUND);
         }
            
         //If the database type is MSSql then drop the database we created
         if(dbtype.equalsIgnoreCase("mssql") && dbCreated) {
         
            try {
            	
               lw.logMessage("Connecting to MSSql instance");
            
               //For MSSQl, always connect to the master database
               con = helper.getConnection(dbtype, "", host, service,
                                       username, password);
               lw.logMessage(3, "Creating statement");
               stmt = con.createStatement();
               lw.logMessage(3, "Dropping database");
               stmt.executeUpdate("drop database " + dbname);
               stmt.close();
               con.close();
               lw.logMessage("Closed statement and connection");
            } catch(SQLException ex) {
                  
               System.out.println("SQL Exception received");
               System.out.println("SQLState:   " + ex.getSQLState());
               System.out.println("Message:    " + ex.getMessage());
               System.out.println("Error code: " + ex.getErrorCode());
               lw.logMessage("SQL Exception received");
               lw.logMessage(5, "SQLState:   " + ex.getSQLState());
               lw.logMessage(5, "Message:    " + ex.getMessage());
               lw.logMessage(5, "Error code: " + ex.getErrorCode());
         
               //Any SQL problems are fatal, so exit the program
               System.exit(SQLEXCEPTION);
            } catch(ClassNotFoundException cnfe) {
               
                  //Ignore -- if we couldn't find the driver class here
                  //then it won't have been found above, so we will have
                  //finished and exited by now
            }
         }
         
         lw.logMessage("Test completed");
      } catch (XAException xe) {
         
         System.out.println("XAException received");
         lw.logMessage("XAException received");
         xe.printStackTrace();
         
         //Attempt to rollback the transaction
         if(xaRes != null && xactStarted) {
         
            lw.logMessage("Rolling back transaction");
            System.out.println("Rolling back transaction");
            try {
               
               xaRes.end(xid, XAResource.TMFAIL);
               xaRes.rollback(xid);
            } catch(XAException xe2) {
               
               lw.logMessage("Unable to complete transaction rollback");
               System.out.println("Unable to complete transaction rollback");
            }
         }
         
         //Exit the program
         System.exit(XAEXCEPTION);
      } catch(NamingException ne) {
         
         lw.logMessage("Naming exception looking up DataSource");
         System.out.println("Naming exception looking up DataSource");
         System.exit(NAMINGEXCEPTION);
      } catch(SQLException ex) {
                           
            System.out.println("SQL Exception received");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            lw.logMessage("SQL Exception received");
            lw.logMessage("SQLState:   " + ex.getSQLState());
            lw.logMessage("Message:    " + ex.getMessage());
            lw.logMessage("Error code: " + ex.getErrorCode());
         
            //Attempt to rollback the transaction
            if(xaRes != null && xactStarted) {
         
            lw.logMessage("Rolling back transaction");
            System.out.println("Rolling back transaction");
            try {
               
               xaRes.end(xid, XAResource.TMFAIL);
               xaRes.rollback(xid);
            } catch(XAException xe2) {
               
               System.out.println("Unable to complete transaction rollback");
               lw.logMessage("Unable to complete transaction rollback");
            }
         }
         //Exit the program
         System.exit(SQLEXCEPTION);
      }
   }
}
