/*
 * Runs a two-thread JDBC scenario that mixes privilege grants, table and index creation, inserts
 * and reads across two connections, each inside an open transaction. Every instance joins the
 * class's static syncPoint when constructed. run validates the arguments from argList, connects
 * with the requested isolation and autocommit off, then sends thread 1 and thread 2 down separate
 * statement batches separated by rendezvous calls. The helper methods selectquery, createquery and
 * commitTrans log and swallow their own errors, so a failing statement leaves the sequence
 * running. The early returns and the normal end all call syncPoint.leave().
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

public class SchemaOnlineRewrite2 extends ThreadParent {

   /**
    * One Rendezvous shared by all SchemaOnlineRewrite2 instances because it is static; it is a
    * different object from SchemaOnlineRewrite1's.
    */
   static Rendezvous syncPoint = new Rendezvous();

   /**
    * Joining happens before run, so the thread is registered before it reaches any rendezvous or
    * leave call.
    */
   public SchemaOnlineRewrite2() {
      // join rendezvous
      syncPoint.join();
   }

    /**
     * Ends the current transaction on this connection; with autocommit off, the grants, DDL and
     * inserts issued so far stay uncommitted until this call. Errors are printed and logged only,
     * so the calling thread continues to its next rendezvous.
     */
    public void commitTrans(Connection con) {
	String phase ="";

      try {
	       System.out.println("commit transaction");
	       phase = "commit the work";
	       // commit
	       con.commit();
	} 
	catch (SQLException ex) {
	    System.out.println("Thread "  + threadID + " failed while " + phase + " - message " + ex.getMessage());
	    logMessage("SQL Exception received while " + phase);
	    logMessage("SQLState " + ex.getSQLState());
	    logMessage("Message  " + ex.getMessage());
	    logMessage("Error Code   " + ex.getErrorCode());
	} 
	catch (Exception e) {
	    System.out.println("Unexpected exception received in " + phase);
	    logMessage("Outer loop Unexpected exception received in " + phase);
	    e.printStackTrace();
	}
    }

    /**
     * Prepares stmtText, runs it and prints every row with columns separated by tabs. Assigning to
     * pst only changes this method's copy of the parameter. On error the phase reached is logged
     * and the exception is dropped.
     */
    public void selectquery(Connection con, PreparedStatement pst, String stmtText ) {
            ResultSet rs = null;
            ResultSetMetaData rsmd = null;
            int TotalCol = 0;
            String phase ="";

            try {
            		System.out.println(stmtText);
                    // Each step records its name in phase before running, so a failure at prepare,
                    // execute or fetch is reported with the statement text.
                    phase = "prepare " + stmtText;
                    pst = con.prepareStatement(stmtText);

                    phase = "execute " + stmtText;
                    rs = pst.executeQuery();

                    rsmd = rs.getMetaData();
                    // Reading the count from metadata lets one loop print any result shape without
                    // knowing the select list.
                    TotalCol = rsmd.getColumnCount();

                    phase = "fetch " + stmtText;
                    while (rs.next ()) {
                         // Column indexes start at 1 in JDBC; for two columns i takes 1 and 2, and
                         // a null value prints as "null".
                         for (int i = 1; i <= TotalCol; i++){
                               System.out.print(rs.getString(i) + "\t");
                         }
                         System.out.println();
                    }
                    // Reached only when every row was fetched; the result set is closed before the
                    // statement that produced it.
                    phase = "close resultset";
                    rs.close();
                    phase = "close prepare statement";
                    pst.close();
            }
            catch (SQLException ex) {
                System.out.println("Thread "  + threadID + " failed while " + phase + " - message " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState " + ex.getSQLState());
                logMessage("Message  " + ex.getMessage());
                logMessage("Error Code   " + ex.getErrorCode());
            }
            catch (Exception e) {
                System.out.println("Unexpected exception received in " + phase);
                logMessage("Unexpected exception received in " + phase);
                e.printStackTrace();
            }
    }

    /**
     * Used here for grants as well as create and insert statements, all through executeUpdate with
     * the row count discarded. Failures are logged and swallowed, so one rejected grant or create
     * does not stop later statements.
     */
    public void createquery(Connection con, PreparedStatement pst, String stmtText ) {
            String phase ="";

            try {
                    System.out.println(stmtText);
                    phase = "prepare " + stmtText;
                    pst = con.prepareStatement(stmtText);

                    phase = "execute " + stmtText;
                    pst.executeUpdate();
                    phase = "close prepare statement";
                    pst.close();
            }
            catch (SQLException ex) {
                System.out.println("Thread "  + threadID + " failed while " + phase + " - message " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState " + ex.getSQLState());
                logMessage("Message  " + ex.getMessage());
                logMessage("Error Code   " + ex.getErrorCode());
            }
            catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Outer loop Unexpected exception received");
                e.printStackTrace();
            }
    }

   /**
    * Sequence per thread: read and check arguments, open the connection, run this thread's branch,
    * then leave, commit and close.
    */
   @Override
   public void run() {

      // local variables
		String		username = null;
		String		password = null;
		String		hostname = null;
		String		service  = null;
		String		dbname   = null;
		String		driverClass = null;
      	String 		url = null;
		String 		til = null;
		String 		commitText = null;
		Connection 	con = null;
		PreparedStatement pst = null;
		int			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean		commitFlag = false;
		String		stmtText = "";
		String		phase = "";
		String      parmTranslated = "";
		BufferedReader	in = null;
		StringBuffer		sb = new StringBuffer();
		String		str = "";
		String		SQLFILE = "";

		
      // get parameters
			username  = (String) argList.get("$username");
			password  = (String) argList.get("$password");
			dbname	   = (String) argList.get("$dbname");
			hostname  = (String) argList.get("$host");
			service   = (String) argList.get("$service");
			driverClass = (String) argList.get("driver");
            url = (String) argList.get("url");		 
			til = (String) argList.get("TIL");
			commitText = (String) argList.get("commit");
		
			// Any value under the commit key, even an empty one, sets the flag; here it is only
			// written to the log.
			if (commitText != null) {
			  commitFlag = true;
			}

		   // validate the TIL argument
		   if (til == null) til = "";
		   // Matching ignores case, so "RR" and "rr" both choose TRANSACTION_REPEATABLE_READ.
		   if (til.equalsIgnoreCase("RU")) // Read Uncommitted
		   {
		     isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		   }
		   else if (til.equalsIgnoreCase("RC"))
		     isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		   else if (til.equalsIgnoreCase("RR"))
		     isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		   else if (til.equalsIgnoreCase("S"))
		     isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		   else if (!til.equals("")) {
		    // An unknown non-empty code leaves the rendezvous and returns without opening a
		    // connection.
		    System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
		    logMessage("Invalid transaction isolation level specified: " + til);
		    // leave rendezvous
            syncPoint.leave();
            return;
		   }
		   else { 
		    System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		   }
	
	// if we don't have the minimum required information, return
	if (username.equals("") 
			|| dbname.equals("")
			|| hostname.equals("")
			|| service.equals("")
			|| driverClass == null
			|| url == null)
		{
         // Each missing item appends its name, e.g. a null url and empty host give "... missing
         // parameters: hostname url".
         String errorString = "SchemaOnlineRewrite2 - missing parameters:";
			if (username.equals(""))
			   errorString += " username";
			if (dbname.equals("")) 
			   errorString += " dbname";
			if (hostname.equals(""))
			   errorString += " hostname";
			if (service.equals(""))
			   errorString += " service";
			if (driverClass == null)
			   errorString += " driver";
			if (url == null)
			   errorString += " url";
         System.out.println(errorString);
         logMessage(errorString);
			// leave rendezvous
			syncPoint.leave();
		return;
	}

		// All settings except the password are logged before connecting.
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class:  " + driverClass );
		logMessage("URL:  " + url );
		logMessage("Commit: " + commitFlag);

  // At most one pass: every catch and the trailing statement break out, and break is the way to
  // skip the remaining setup.
  do {
        try {
		   // load the driver
		   Class.forName(driverClass);
                    // get a connection
		   phase = "creating connection!!!";
		   // Setting isolation and turning autocommit off before any statement means the whole
		   // batch below runs in one transaction per connection.
		   con =
		      DriverManager.getConnection(url, username, password);
                    // set the parameters
		   con.setTransactionIsolation(isolationLevel);

		   // set autocommit to false
		   con.setAutoCommit(false);
		   // log the set isolation statement
		   int		currentTIL = con.getTransactionIsolation();
		   // Reports the isolation the driver actually holds after the set call; anything outside
		   // the four listed constants logs as "nothing".
		   switch (currentTIL) {
		   case    Connection.TRANSACTION_SERIALIZABLE:
						logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
					 	break;
		   case    Connection.TRANSACTION_REPEATABLE_READ:
						logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
					 	break;
		   case    Connection.TRANSACTION_READ_COMMITTED:
						logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					 	break;
		   case    Connection.TRANSACTION_READ_UNCOMMITTED:
						logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
					 	break;
		   default:
		    				logMessage("Transaction isolation set to nothing");
					 		break;
		   }
		
		}
		catch (SQLException ex) {
		    System.out.println("outer try-catch");
		    System.out.println("Thread "  + threadID + " failed while " + phase + " - message " + ex.getMessage());
		    logMessage("SQL Exception received while " + phase);
		    logMessage("SQLState " + ex.getSQLState());
		    logMessage("Message  " + ex.getMessage());
		    logMessage("Error Code   " + ex.getErrorCode());
		    break;
		} 
		catch (ClassNotFoundException fex) {
		    System.out.println("Unable to instantiate JDBC driver");
		    logMessage("Unable to instantiate JDBC driver");
		    break;
		} 
		catch (Exception e) {
		    System.out.println("Unexpected exception received");
		    logMessage("Outer loop Unexpected exception received");
		    e.printStackTrace();
		    break;
		} 
		break;

  } while (true);//do while loop to use "break" to exit
// for thread 1
   if ( threadID.trim().equals("1") )
   {
            // Thread 1 reads before its first two rendezvous calls, while thread 2 calls once
            // before starting, so the threads' calls are offset by one; each makes four calls in
            // total.
            System.out.println("=== Thread 1 ===");
            stmtText = "select custnum, name from pub.customer where custnum = 5";
            selectquery(con, pst, stmtText);

			syncPoint.rendezvous();
            syncPoint.rendezvous();
			
            System.out.println("=== Thread 1 ===");
            // Grants select on pub.customer from thread 1's open transaction, then reads customer
            // and orderline rows.
            stmtText = "grant select on pub.customer to smith_2a";
            createquery(con, pst, stmtText);		
            stmtText = "select custnum, name from pub.customer where custnum = 5";
            selectquery(con, pst, stmtText);
            stmtText = "select custnum, name from pub.customer where custnum < 5";
            selectquery(con, pst, stmtText);
			stmtText = "select  ordernum,  linenum from pub.orderline where ordernum = 5";
            selectquery(con, pst, stmtText);

			syncPoint.rendezvous();
            syncPoint.rendezvous();
						
			System.out.println("=== Thread 1 ===");
			stmtText = "select  ordernum,  linenum from pub.orderline where ordernum = 5";
            selectquery(con, pst, stmtText);
            // A second grant to another grantee, committed together with the first by commitTrans
            // right after.
            stmtText = "grant select on pub.customer to smith2_2a";
            createquery(con, pst, stmtText);
            commitTrans(con);
         }
   if ( threadID.trim().equals("2") )
   {

        // Thread 2's single opening call precedes its whole first batch.
        syncPoint.rendezvous();

			System.out.println("=== Thread 2 ===");
			stmtText = "select custnum, name from pub.customer where custnum = 5";
			selectquery(con, pst, stmtText);
			stmtText = "grant select on pub.customer to smith_2b";
			createquery(con, pst, stmtText);
			// Grants dba in the same uncommitted transaction as the table creation that follows.
			stmtText = "grant dba to jones_2b";
			createquery(con, pst, stmtText);
			stmtText = "create table junk_2b_1(f1 int)";
			createquery(con, pst, stmtText);
			
			stmtText = "create table junk_2b_2(f1 int)";
			createquery(con, pst, stmtText);			
			stmtText = "create index x100 on junk_2b_1(f1)";
			createquery(con, pst, stmtText);   		

			stmtText = "create index x101 on junk_2b_2(f1)";
			createquery(con, pst, stmtText);   						
			
			// Each table gets all privileges granted to public before any rows are inserted.
			stmtText = "grant all privileges on junk_2b_1 to public";
			createquery(con, pst, stmtText);   		

			stmtText = "grant all privileges on junk_2b_2 to public";
			createquery(con, pst, stmtText);   		
			
			// Two rows go into each table, and the selects below read them back within the same
			// transaction.
			stmtText = "insert into junk_2b_1 values(1)";
			createquery(con, pst, stmtText);
			stmtText = "insert into junk_2b_1 values(2)";
			createquery(con, pst, stmtText);
			
			stmtText = "insert into junk_2b_2 values(100)";
			createquery(con, pst, stmtText);

			stmtText = "insert into junk_2b_2 values(200)";
			createquery(con, pst, stmtText);
			
			stmtText = "select * from junk_2b_1";
			selectquery(con, pst, stmtText);

			stmtText = "select * from junk_2b_2";
			selectquery(con, pst, stmtText);
			
			syncPoint.rendezvous();
            syncPoint.rendezvous();						  
			
			System.out.println("=== Thread 2 ===");
			// Commits every grant, table, index and row issued in thread 2's first batch.
			commitTrans(con);
			
			// The closing call brings thread 2 to four calls, the same as thread 1.
			syncPoint.rendezvous();
   } // end of thread 2
   
            // Threads with any other threadID bypass both branches and arrive here directly.
            try {
                    // all threads leave rendezvous
                    syncPoint.leave();
                    // commit before disconnection
                    phase = "last commit ";
                    // Committing before close settles anything still open, such as thread 1's
                    // reads after its last commitTrans.
                    con.commit();
		    // close the connection
                    phase = "Close the connection";
                    con.close();
            } 
            catch (SQLException ex) {
                System.out.println("Thread "  + threadID + " failed while " + phase + " - message " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState " + ex.getSQLState());
                logMessage("Message  " + ex.getMessage());
                logMessage("Error Code   " + ex.getErrorCode());
            }
            catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }
   return;
   }
}
