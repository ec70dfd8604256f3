/*
 * Runs one side of a two-thread database scenario in which online grants, table and index
 * creation, inserts and rollbacks on one connection are interleaved with selects and grants on
 * another. run reads connection settings from argList and opens a connection with autocommit off
 * and the requested isolation level. It then branches on threadID: threads "1" and "2" each follow
 * a fixed script, and any other ID goes straight to the close-down. The two scripts are ordered
 * against each other through calls on the static syncPoint, which every instance joins when it is
 * constructed. selectquery and createquery each run a single statement, and every helper catches
 * its own errors and logs SQLState, message and error code through logMessage instead of
 * rethrowing, so a failed step does not stop the script.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Title:        SchemaOnlineRewrite6
 * Description:  Test for online schema changes
 * This program Tests:
 * Online Creation of grants 
 *
 * On all error's, signals Thread maintaining info event log
 */
public class SchemaOnlineRewrite6 extends ThreadParent
{

    /**
     * Static, so every instance in the JVM shares this one object. Each of the thread 1 and thread
     * 2 branches calls rendezvous() on it exactly five times.
     */
    static Rendezvous syncPoint = new Rendezvous() ;

    /**
     * Constructor
     */
    public SchemaOnlineRewrite6()
 {
       // Registers this instance with the shared syncPoint. Each of run's three return points
       // calls leave() to balance this, including the two early returns on bad parameters.
       syncPoint.join() ;
    }

    /**
     * Commit the current transaction
     *
     * Commits the transctions, and if it fails, issues
     * error messages
     *
     * @return None
     */
    public void commitTrans(Connection con)
    {
          // phase names the step in progress so the handlers can report where a failure happened.
          // It is updated just before each call that can throw.
          String phase = "" ;

         try
         {
                   System.out.println ("commit transaction") ;
                   phase = "commit the work" ;
                   con.commit() ;
         }
         catch (SQLException ex)
         {
                 System.out.println ("Thread " + threadID +
                          " failed while " + phase + " - message " +
                          ex.getMessage()) ;
                 // The error is logged and swallowed, so the caller continues with the connection
                 // in whatever state the failed commit left it.
                 logMessage ("SQL Exception received while " + phase) ;
                 logMessage ("SQLState " + ex.getSQLState()) ;
                 logMessage ("Message  "  + ex.getMessage()) ;
                 logMessage ("Error Code   "+ ex.getErrorCode()) ;
                }
         catch (Exception e)
         {
                System.out.println ("Unexpected exception received in " + phase) ;
                logMessage("Outer loop " + "Unexpected exception received in " + phase) ;
                e.printStackTrace() ;
         }
    }

    /**
     * Roll back the current transaction
     *
     * Rolls back the transaction, and if it fails, issues
     * error messages.
     *
     * @return None
     */
    public void rollbackTrans(Connection con)
     {

        String phase = "" ;

   try
           {
                   System.out.println ("rollback transaction") ;
                   phase = "rollback the work" ;
                   // run turns autocommit off, so this discards every statement issued on the
                   // connection since the last commit or rollback.
                   con.rollback() ;
           }
           catch (SQLException ex)
           {
                 System.out.println ("Thread " + threadID +
                                                         " failed while " + phase + " - message " +
						 ex.getMessage()) ;
                 logMessage ("SQL Exception received while " + phase) ;
                 logMessage ("SQLState " + ex.getSQLState()) ;
                 logMessage ("Message  "  + ex.getMessage()) ;
                 logMessage ("Error Code   "+ ex.getErrorCode()) ;
           }
           catch (Exception e)
           {
                System.out.println ("Unexpected exception received in " + phase) ;
                logMessage("Outer loop " + "Unexpected exception received in " + phase) ;
                e.printStackTrace() ;
           }
     }

    /**
     * Prepares stmtText, runs it as a query and prints each row to standard output as one
     * tab-separated line. The column count is taken once from the result metadata.
     */
    public void selectquery(Connection con, PreparedStatement pst, String stmtText) 
         {

           ResultSet rs = null ;
           ResultSetMetaData rsmd = null ;
           int TotalCol = 0;

         String phase = "" ;
           try
           { 
               System.out.println (stmtText) ;
               phase = "prepare " + stmtText ;
               // A fresh statement is prepared on every call, whatever pst holds. The new
               // reference lives only in this parameter, so run's own pst variable stays null
               // throughout.
               pst = con.prepareStatement(stmtText) ;
               phase = "execute " + stmtText ;
               rs = pst.executeQuery() ;
		        
               rsmd = rs.getMetaData() ;
               TotalCol = rsmd.getColumnCount() ;

               phase = "fetch " + stmtText ;
        
               // An empty result prints nothing, not even a blank line. A query returning two rows
               // of two columns prints two lines, each ending in a tab.
               while (rs.next()) 
               {
                        for (int i=1; i <= TotalCol; i++)
                               {
                                  // getString returns null for SQL NULL, and string concatenation
                                  // prints that as the text null.
                                  System.out.print(rs.getString(i)+"\t") ;
                               }
                               System.out.println() ;
               }
        
               // phase is advanced before each close, so a close failure is reported as such
               // rather than as a fetch error.
               phase = "close resultset" ;
               rs.close() ;

               phase = "close prepare statement" ;
               pst.close() ;
           }
           catch (SQLException ex)
           {
                 System.out.println ("Thread " + threadID +
                                                         " failed while " + phase + " - message " +
						 ex.getMessage()) ;
                 logMessage ("SQL Exception received while " + phase) ;
                 logMessage ("SQLState " + ex.getSQLState()) ;
                 logMessage ("Message  "  + ex.getMessage()) ;
                 logMessage ("Error Code   "+ ex.getErrorCode()) ;
           }
           catch (Exception e)
           {
                System.out.println ("Unexpected exception received in " + phase) ;
                logMessage("Unexpected exception received in " + phase) ;
                e.printStackTrace() ;
           }
  }

    /**
     * Runs stmtText through executeUpdate and discards the returned count. This method issues no
     * commit, so with autocommit off the work waits on a later commit or rollback.
     */
    public void createquery(Connection con, PreparedStatement pst, String stmtText) 
    {

         String phase = "" ;
           try
           {
               System.out.println (stmtText) ;
               phase = "prepare " + stmtText ;
               pst = con.prepareStatement(stmtText) ;

               phase = "execute " + stmtText ;
               pst.executeUpdate() ;

               phase = "close prepare statement" ;
               pst.close() ;
           }
           catch (SQLException ex)
           {
                 System.out.println ("Thread " + threadID +
                                                         " failed while " + phase + " - message " +
						 ex.getMessage()) ;
                 logMessage ("SQL Exception received while " + phase) ;
                 logMessage ("SQLState " + ex.getSQLState()) ;
                 logMessage ("Message  "  + ex.getMessage()) ;
                 logMessage ("Error Code   "+ ex.getErrorCode()) ;
           }
           catch (Exception e)
           {
                // Unlike the other handlers, this one does not report the phase, so a non-SQL
                // failure here, such as one from a null connection, prints no step name.
                System.out.println ("Unexpected exception received") ;
                logMessage("Outer loop " + "Unexpected exception received") ;
                e.printStackTrace() ;
           }
    }

    /**
        * Run method
        *
        *
        * @return None
        */
    @Override
    public void run()
    {
       String username = null ;
       String password = null ;
       String hostname = null ;
       String service = null ;
       String dbname = null ;
       String driverClass = null ;
       String url = null ;
       String til = null ;
       String commitText = null ;

       Connection con = null ;
       PreparedStatement pst = null ;

       // Starts at READ UNCOMMITTED so that an absent TIL argument leaves this default in place.
       int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED ;
       boolean commitFlag = false ;

	   String stmtText = "" ;
	   String phase = "" ;
       String parmTranslated = "" ;
       BufferedReader in = null ;

       StringBuffer message = new StringBuffer() ;
       String text = "" ;
       String SQLFILE = "" ;

       // All settings come from argList as strings keyed by name. Keys beginning with $ hold the
       // connection identity, while driver, url, TIL and commit are plain keys.
       username  = (String) argList.get("$username") ;
       password = (String) argList.get("$password") ;
       dbname = (String) argList.get("$dbname") ;
       hostname  = (String) argList.get("$host") ;
       service = (String) argList.get("$service") ;
       driverClass = (String) argList.get("driver");
       url = (String) argList.get("url");
       til = (String) argList.get("TIL");
       commitText = (String) argList.get("commit");

       // Any value sets the flag, so commit=no still gives true; only an absent key leaves it
       // false.
       if (commitText != null)
           commitFlag = true ;

       //  Convert transaction isolation level code's values
              if (til == null)
                  til = "";
              // Codes are matched without regard to case, so rc and RC both select READ_COMMITTED.
              // A null TIL was turned into an empty string above, so these calls cannot throw.
              if (til.equalsIgnoreCase("RU"))
                      isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED ;
              else  if (til.equalsIgnoreCase("RC"))
                      isolationLevel = Connection.TRANSACTION_READ_COMMITTED ;
              else  if  (til.equalsIgnoreCase("RR"))
                      isolationLevel = Connection.TRANSACTION_REPEATABLE_READ ;
              else if  (til.equalsIgnoreCase("S"))
                      isolationLevel = Connection.TRANSACTION_SERIALIZABLE ;
              else
                    if (!til.equals(""))
                     {
                        // An unrecognised non-empty code such as X ends the thread before any
                        // connection is opened.
                        System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
                            "specified: " + til) ;
                        logMessage("Invalid transaction isolation level " +
                            "specified: " + til) ;
                        // Leaving before returning balances the join done in the constructor.
                        syncPoint.leave() ;
                        return ;
                     }
                     else  // Til not specified, use default
                     {
                         System.out.println("Transaction isolation level not " +
                              "specified - using READ UNCOMMITTED") ;
                         logMessage("Transaction isolation level not " +
                             "specified - using READ UNCOMMITTED") ;
                      }

         // username, dbname, hostname and service are compared with equals(""), so a null in any
         // of them throws instead of being listed as missing. Only driver and url are checked for
         // null.
         if (username.equals("") ||
                dbname.equals("") ||
                hostname.equals("") ||
                service.equals("") ||
                driverClass == null ||
                url  == null)
        {
           // Every missing item is appended, so a run lacking both driver and url logs
           // "SchemaOnlineRewrite6 - missing parameters: driver url" as one message.
           String errorString = "SchemaOnlineRewrite6 - missing parameters:" ;
           if (  username.equals(""))
                 errorString = errorString + " username" ;
           if (dbname.equals(""))
                errorString = errorString + " dbname" ;
           if (hostname.equals(""))
                errorString = errorString + " hostname" ;
           if (service.equals(""))
                errorString = errorString + " service" ;
           if  (driverClass == null)
                errorString = errorString + " driver" ;
           if  (url  == null)
               errorString = errorString + " url" ;
           System.out.println (errorString)  ;
           logMessage(errorString) ;
           syncPoint.leave() ;
           return ;
         }

        //  Log connection parameters

         logMessage ("Username: " + username) ;
         logMessage ("Database: " + dbname) ;
         logMessage ("Host:     " + hostname) ;
         logMessage ("Service:  " + service) ;
         logMessage ("Driver class:  " + driverClass) ;
         logMessage ("URL:  " + url) ;
         logMessage ("Commit: " + commitFlag) ;

        // A failure anywhere in this block is logged but does not end run. Execution still falls
        // through to the thread scripts with con possibly null, and each later call on a null con
        // ends in a helper's generic Exception handler.
        try
        {
            //Register the JDBC driver.
            Class.forName(driverClass);


	    // phase is set once for the whole block, so an error from setTransactionIsolation or
	    // setAutoCommit is also reported as occurring while creating the connection.
	    phase = "creating connection!!!";

            //make the connection
            con = DriverManager.getConnection(url, username, password);

            con.setTransactionIsolation(isolationLevel) ;
            // Turn autoCommit off
            con.setAutoCommit (false) ;
 	    
            // Check to ensureTransaction isolation level set correctly
            int currentTIL = con.getTransactionIsolation() ;

            // Logs the level the connection reports back rather than the one requested.
            switch (currentTIL)
            {
             case Connection.TRANSACTION_READ_UNCOMMITTED:
            	logMessage ("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
            	break ;
             case Connection.TRANSACTION_READ_COMMITTED:
            	logMessage ("Transaction isolation set to TRANSACTION_READ_COMMITTED");
            	break ;
             case Connection.TRANSACTION_REPEATABLE_READ:
            	logMessage ("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
            	break ;
             case Connection.TRANSACTION_SERIALIZABLE:
            	logMessage ("Transaction isolation set to TRANSACTION_SERIALIZABLE") ;
            	break ;
             // Reached for Connection.TRANSACTION_NONE or any value outside the four standard
             // levels.
             default:
            	 logMessage ("Transaction isolation set to nothing");
            	 break ;
            }
         }
         catch (SQLException ex)
         {
		  System.out.println("outer try-catch") ;
	 		  System.out.println ("Thread " + threadID +
					      " failed while " + phase + " - message " +
					      ex.getMessage()) ;
		  logMessage ("SQL Exception received while " + phase) ;
		  logMessage ("SQLState " + ex.getSQLState()) ;
		  logMessage ("Message  "  + ex.getMessage()) ;
		  logMessage ("Error Code   "+ ex.getErrorCode()) ;
          }
         catch (ClassNotFoundException fex)
         {
             // Reached when Class.forName cannot load driverClass; con stays null in that case.
             System.out.println("Unable to instantiate JDBC driver") ;
             logMessage("Unable to instantiate JDBC driver") ;
         }
         catch (Exception e)
          {
                System.out.println ("Unexpected exception received") ;
                logMessage("Outer loop " + "Unexpected exception received") ;
                e.printStackTrace() ;
          }

	    // threadID is trimmed, so an ID like " 1 " still selects the first script. IDs other than
	    // 1 and 2 run no statements and go straight to the final commit and close.
	    if (threadID.trim().equals("1"))
            {
               System.out.println ("=== Thread 1 ===") ;
	    
	       //10
               stmtText = "select custnum, name from pub.customer where custnum = 5" ;
               // This read comes before thread 1's first rendezvous call, while thread 2 issues no
               // statement before its own first call.
               selectquery(con, pst, stmtText) ;

	       //20
               // signaling Thread
               syncPoint.rendezvous() ;
               // waiting for  Thread to issue grant on pub.customer
               syncPoint.rendezvous() ;

        
	   //30
               System.out.println ("=== Thread 1 ===") ;
               // Online grant on pub.customer table to user smith_6a
               stmtText ="grant select on pub.customer to smith_6a" ;
               // Follows thread 1's second rendezvous call. That call is matched by count with
               // thread 2's second call, which thread 2 makes after running steps 30 to 160 with
               // no commit.
               createquery(con, pst, stmtText) ;

	       //40
               stmtText = "select custnum, name from pub.customer where custnum = 5" ;
               selectquery(con, pst, stmtText) ;

	       //50
               stmtText = "select custnum, name from pub.customer where custnum < 5" ;
               selectquery(con, pst, stmtText) ;

	       //60
               stmtText = "select  ordernum,  linenum from pub.orderline where ordernum = 5" ;
               selectquery(con, pst, stmtText) ;

	       //60.1
	       // signaling Thread
               syncPoint.rendezvous() ;
               // waiting for  Thread to roll back and re-read its tables
               syncPoint.rendezvous() ;

	   //60.2
               System.out.println ("=== Thread 1 ===") ;
               // Follows the fourth rendezvous call. That call is matched with thread 2's fourth,
               // which thread 2 makes after rolling back and re-reading junk_6b_1 and junk_6b_2.
               stmtText ="select  ordernum,  linenum from pub.orderline where ordernum = 5" ;
               selectquery(con, pst, stmtText) ;

	       //60.3
               // Online grant on pub.customer table to user smith2_6a
               stmtText ="grant select on pub.customer to smith2_6a" ;
               // This grant is issued inside the transaction that rollbackTrans ends next, with no
               // commit between them.
               createquery(con, pst, stmtText) ;

	       //60.4
               // Roll back its transaction
               rollbackTrans(con) ;

	       //60.5
	       stmtText = "select * from junk_6b_1" ;
               // Reads the tables thread 2 created on its own connection. The rows shown depend on
               // what thread 2's earlier rollback left and on this connection's isolation level.
               selectquery(con, pst, stmtText) ;

	       //60.6
	       stmtText = "select * from junk_6b_2" ;
               selectquery(con, pst, stmtText) ;
               
	       //60.7
	       stmtText = "select  ordernum,  linenum from pub.orderline where ordernum = 5" ;
               // Repeats the orderline read of step 60.2 after the rollback, so the two outputs
               // can be compared.
               selectquery(con, pst, stmtText) ;

	       //60.8
               // Roll back its transaction
               rollbackTrans(con) ;

	    //70
               syncPoint.rendezvous() ;
            }
            else
            if (threadID.trim().equals("2"))
            {   
               
	       //20
               // waiting for Thread 1 to finish its first select
               syncPoint.rendezvous() ;

               // Thread 2 runs its first statement only after its first rendezvous call, which is
               // matched with the call thread 1 makes after its first select.
               System.out.println ("=== Thread 2 ===") ;
	       stmtText = "select custnum, name from pub.customer where custnum = 5" ;
               selectquery(con, pst, stmtText) ;

	       //30
               // Execute an online grant
               stmtText ="grant select on pub.customer to smith_6b" ;
               createquery(con, pst, stmtText) ;

	       //40
               // Online grant dba to user jones_6b
               stmtText ="grant dba to jones_6b" ;
               createquery(con, pst, stmtText) ;

	       //50
               // Online creation of table junk_6b_1
               stmtText ="create table junk_6b_1(f1 int, f2 int, f3 int)" ;
               // Steps 50 to 130 depend on each other in order: each index needs its table, and
               // the inserts rely on the three-column and one-column shapes declared here.
               createquery(con, pst, stmtText) ;
               
	       // Online creation of table junk_6b_2
               stmtText = "create table junk_6b_2(f1 int)" ;
               createquery(con, pst, stmtText) ;

	       //60 
               // Online creation of index x100_6b
               stmtText ="create index x100_6b on junk_6b_1(f1,f2,f3)" ;
               createquery(con, pst, stmtText) ;

	       //70 
               // Online creation of index x101_6b
               stmtText = "create index x101_6b on junk_6b_2(f1)" ;
               createquery(con, pst, stmtText) ;

	       //80
	       stmtText = "grant all privileges on junk_6b_1 to public" ;
               createquery(con, pst, stmtText) ;

	       //90
	       stmtText = "grant all privileges on junk_6b_2 to public" ;
               createquery(con, pst, stmtText) ;

	       //100 
	       // Insert into table junk_6b_1
               stmtText = "insert into junk_6b_1 values(1,10,100)" ; 
               createquery(con, pst, stmtText) ;

	       //110 
	       stmtText = "insert into junk_6b_1 values(2,20,200)" ;
               createquery(con, pst, stmtText) ;

	       //120 
	       // Insert into table junk_6b_2
               stmtText = "insert into junk_6b_2 values(100)" ;
               createquery(con, pst, stmtText) ;

	       //130
	       stmtText = "insert into junk_6b_2 values(200)" ;
               createquery(con, pst, stmtText) ;

	 	       
	       //140 
	       stmtText = "select * from junk_6b_1" ;
               // If every earlier step succeeded, this shows rows 1,10,100 and 2,20,200, because a
               // connection sees its own uncommitted inserts.
               selectquery(con, pst, stmtText) ;

	       //150
	       stmtText = "select * from junk_6b_2" ;
               selectquery(con, pst, stmtText) ;

	       //160 
	       stmtText = "create table junk_6b_z (f1 int)" ;
               createquery(con, pst, stmtText) ;

               // signaling Thread
               syncPoint.rendezvous() ;
 
	       //170
               // Wait for Thread to complete
               syncPoint.rendezvous() ;

	       
	       //180
               System.out.println ("=== Thread 2 ===") ;
               // Roll back its transaction
               rollbackTrans(con) ;

	       //190
               //Online select from table junk_6b_1
               stmtText = "select * from junk_6b_1" ;
               // These reads come after the rollback of all thread 2's work since the connection
               // opened, so they show what the database kept of the created tables and rows.
               selectquery(con, pst, stmtText) ;

	       //200
	       stmtText = "select * from junk_6b_2" ;
               selectquery(con, pst, stmtText) ;

	       //210
               stmtText = "select ordernum, linenum from pub.orderline where ordernum = 5" ;

               // signaling Thread
               syncPoint.rendezvous() ;

	       //220
               // Wait for Thread to complete
               syncPoint.rendezvous();

	       //230
               System.out.println ("=== Thread 2 ===") ;
               // Roll back its transaction
               rollbackTrans(con) ;
          }

          try
       {
            // leave() runs first, so the syncPoint is released even if the commit or close below
            // throws.
            syncPoint.leave() ;

            phase = "last commit " ;
            // Each script ends with a rollback and other IDs run no statements, so this commit has
            // no script statements left to persist.
            con.commit() ;

            phase =  "Close the connection" ;
            con.close() ;
       }
       catch (SQLException ex)
       {
             System.out.println ("Thread " + threadID +
                                                         " failed while " + phase + " - message " +
						 ex.getMessage()) ;
                 logMessage ("SQL Exception received while " + phase) ;
                 logMessage ("SQLState " + ex.getSQLState()) ;
                 logMessage ("Message  "  + ex.getMessage()) ;
                 logMessage ("Error Code   "+ ex.getErrorCode()) ;
       }
       catch (Exception e)
       {
            System.out.println ("Unexpected exception received") ;
            logMessage("Unexpected exception received") ;
            e.printStackTrace() ;
       }
 }
}
