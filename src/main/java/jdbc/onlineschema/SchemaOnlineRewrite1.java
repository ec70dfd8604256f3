/*
 * Runs a two-thread JDBC scenario in which schema changes (table and index creation) and reads are
 * interleaved across two connections, each holding an open transaction. Each instance joins the
 * shared static syncPoint in its constructor. run reads connection settings from argList,
 * validates them and opens one connection with autocommit off. It then branches on threadID, so
 * thread 1 and thread 2 run different statement batches separated by rendezvous calls.
 * selectquery, createquery and commitTrans each catch and log their own failures, and both early
 * returns and the normal end of run call syncPoint.leave().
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

public class SchemaOnlineRewrite1 extends ThreadParent {

   /**
    * Static, so every SchemaOnlineRewrite1 instance, whatever its threadID, coordinates through
    * this one object; SchemaOnlineRewrite2 declares its own, so the two classes never share it.
    */
   static Rendezvous syncPoint = new Rendezvous();

   /**
    * Joins at construction, before run starts; run pairs this with syncPoint.leave() on its early
    * returns and at its end.
    */
   public SchemaOnlineRewrite1() {
      // join rendezvous
      syncPoint.join();
   }

    /**
     * Commits the connection's current transaction; because run turns autocommit off, this is
     * where the DDL and inserts made so far on this connection become committed together. A
     * failure is printed and logged, not rethrown, so the caller carries on to its next
     * rendezvous.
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
     * Prepares and runs a query, printing each row as tab-separated column values, one line per
     * row. The pst argument is only a local slot, so reassigning it here leaves the caller's
     * variable unchanged. Any exception is logged with the phase reached and swallowed, so callers
     * get no signal of failure.
     */
    public void selectquery(Connection con, PreparedStatement pst, String stmtText ) {
            ResultSet rs = null;
            ResultSetMetaData rsmd = null;
            int TotalCol = 0;
            String phase ="";

            try {
            		System.out.println(stmtText);
                    // phase is updated before each step so the catch blocks can report which one
                    // failed, e.g. "execute select * from junk_1b".
                    phase = "prepare " + stmtText;
                    pst = con.prepareStatement(stmtText);

                    phase = "execute " + stmtText;
                    rs = pst.executeQuery();

                    rsmd = rs.getMetaData();
                    // The column count is read once from metadata, so the same loop prints any
                    // select list, from two named columns to select *.
                    TotalCol = rsmd.getColumnCount();

                    phase = "fetch " + stmtText;
                    while (rs.next ()) {
                         // JDBC columns are 1-based, hence i runs from 1 to TotalCol inclusive; a
                         // SQL null prints as "null" through string concatenation.
                         for (int i = 1; i <= TotalCol; i++){
                               System.out.print(rs.getString(i) + "\t");
                         }
                         System.out.println();
                    }
                    // Closing happens only on the success path, with the result set closed before
                    // its statement.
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
     * Runs a statement that returns no rows (create table, create index, insert) through
     * executeUpdate and ignores the update count. Like selectquery it logs and swallows failures,
     * so in run a statement that errors does not stop the thread's sequence.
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
    * Runs once per thread: parse and check arguments, connect, run this thread's batch, then leave
    * the rendezvous, commit and close.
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
		
			// Only presence matters: any value under commit sets the flag, and run only logs it.
			if (commitText != null) {
			  commitFlag = true;
			}

		   // validate the TIL argument
		   if (til == null) til = "";
		   // Codes match case-insensitively, e.g. "rc" gives TRANSACTION_READ_COMMITTED and "s"
		   // gives TRANSACTION_SERIALIZABLE.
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
		    // Any other non-empty code, e.g. "XX", ends the thread before connecting, after
		    // leaving the rendezvous.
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
         // Builds one message naming every missing item; driver and url are checked for null, the
         // other four for empty strings.
         String errorString = "SchemaOnlineRewrite1 - missing parameters:";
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

		// The password is left out of the logged settings.
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class:  " + driverClass );
		logMessage("URL:  " + url );
		logMessage("Commit: " + commitFlag);

  // The loop body runs at most once: the final break and each catch end it, so break works as a
  // jump past the rest of the connection setup.
  do {
        try {
		   // load the driver
		   Class.forName(driverClass);
                    // get a connection
		   phase = "creating connection!!!";
		   // Isolation is set before any statement runs, and with autocommit off every later
		   // statement joins one transaction until commitTrans or the final commit.
		   con =
		      DriverManager.getConnection(url, username, password);
                    // set the parameters
		   con.setTransactionIsolation(isolationLevel);

		   // set autocommit to false
		   con.setAutoCommit(false);
		   // log the set isolation statement
		   int		currentTIL = con.getTransactionIsolation();
		   // Logs the level the driver reports back, which can differ from the one requested; a
		   // value other than the four constants logs as "nothing".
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
            // Thread 1 reads customer 5 and then makes two rendezvous calls, while thread 2 makes
            // one before its first batch, so their calls are offset by one. Each thread makes six
            // calls in total.
            System.out.println("=== Thread 1 ===");
            stmtText = "select custnum, name from pub.customer where custnum = 5";
            selectquery(con, pst, stmtText);
            syncPoint.rendezvous();
            syncPoint.rendezvous();
            System.out.println("=== Thread 1 ===");
            // Creates junk_1a inside the still-open transaction, then rereads customer and order
            // rows.
            stmtText = "create table junk_1a (f1 int)";
            createquery(con, pst, stmtText);
            stmtText = "select custnum, name from pub.customer where custnum = 5";
            selectquery(con, pst, stmtText);
            stmtText = "select custnum, name from pub.customer where custnum < 5";
            selectquery(con, pst, stmtText);
            stmtText = "select ordernum, orderdate from pub.order where custnum = 5";
			selectquery(con, pst, stmtText);
			
			syncPoint.rendezvous();
			syncPoint.rendezvous();
            System.out.println("=== Thread 1 ===");
            stmtText = "select ordernum, orderdate from pub.order where custnum = 5";
			selectquery(con, pst, stmtText);
            // Repeats the create of junk_1a in the same uncommitted transaction; any error it
            // raises is logged by createquery, and thread 1 still goes on to commit.
            stmtText = "create table junk_1a (f1 int)";
            createquery(con, pst, stmtText);
			
			// Commits thread 1's transaction, including the junk_1a creation.
			commitTrans(con);
			
			syncPoint.rendezvous();
			syncPoint.rendezvous();
            System.out.println("=== Thread 1 ===");
            stmtText = "select ordernum, orderdate from pub.order where custnum in (5)";
			selectquery(con, pst, stmtText);
            // Reads junk_1b, the table thread 2 created, indexed and filled with two rows.
            stmtText = "select * from junk_1b";
            selectquery(con, pst, stmtText);
	} //end of Thread 1
	   
   if ( threadID.trim().equals("2") )
   {
		   syncPoint.rendezvous();
			System.out.println("=== Thread 2 ===");
			stmtText = "select custnum, name from pub.customer where custnum = 5";
			selectquery(con, pst, stmtText);
			// Table, index and both rows stay uncommitted until thread 2's commitTrans in its next
			// stage.
			stmtText = "create table junk_1b (f1 int)";
			createquery(con, pst, stmtText);
			stmtText = "create index x1 on junk_1b(f1)";
			createquery(con, pst, stmtText);
			stmtText = "insert into junk_1b values(1)";
			createquery(con, pst, stmtText);
			stmtText = "insert into junk_1b values(2)";
			createquery(con, pst, stmtText);
			stmtText = "select * from junk_1b";
			selectquery(con, pst, stmtText);
			
			syncPoint.rendezvous();	
			syncPoint.rendezvous();
			System.out.println("=== Thread 2 ===");
		    // Commits thread 2's table, index and rows.
		    commitTrans(con);                  

			syncPoint.rendezvous();	
			syncPoint.rendezvous();
			
			System.out.println("=== Thread 2 ===");
			stmtText = "select * from junk_1b";
			selectquery(con, pst, stmtText);
			stmtText = "select ordernum, orderdate from pub.order where custnum = 5";
			selectquery(con, pst, stmtText);

                        // This last call brings thread 2's count to six, matching thread 1's.
                        syncPoint.rendezvous();
           
   } // end of thread 2
   
            // Threads whose threadID is neither 1 nor 2 skip both branches and come straight here.
            try {
                    // all threads leave rendezvous
                    syncPoint.leave();
                    // commit before disconnection
                    phase = "last commit ";
                    // Commit comes before close, so work done after a thread's last commitTrans,
                    // such as thread 1's final selects, ends in a committed transaction.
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
