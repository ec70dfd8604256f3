/*
 * Runs one of two scripted JDBC sessions, chosen by threadID, that together exercise schema and
 * privilege changes made while another transaction is still open. Thread "1" reads customer,
 * department and later the junk tables in three stages, while thread "2" grants privileges,
 * creates two tables with indexes, inserts rows and then commits; the static syncPoint orders
 * these stages between the threads. Parameters come from argList, TIL codes map to a JDBC
 * isolation level, and autocommit is turned off, so each thread's statements stay in one
 * transaction until a commit. The helper methods run a statement and turn any failure into printed
 * and logged lines instead of throwing, so the script carries on past a failed statement. Every
 * instance joins syncPoint when constructed, and each exit path of run leaves it.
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

public class SchemaOnlineRewrite8 extends ThreadParent {
	
	/**
	 * Static, so every instance of this class shares the same Rendezvous; the constructor joins it
	 * and each exit path of run leaves it.
	 */
	static Rendezvous syncPoint = new Rendezvous();
	
	public SchemaOnlineRewrite8() {
		syncPoint.join();
	}
	
	/**
	 * Commits the connection's open transaction; a failure is printed and logged with SQLState and
	 * error code but not rethrown, so the caller continues as if it had succeeded.
	 */
	public void commitTrans(Connection con) {
		String phase = "";
		try {
			System.out.println("commit transaction");
			phase = "commit the work";
			con.commit();
		} catch (SQLException ex) {
			System.out.println("Thread "
					+ threadID
					+ " failed while "
					+ phase
					+ " - message "
					+ ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState " + ex.getSQLState());
			logMessage("Message  " + ex.getMessage());
			logMessage("Error Code   " + ex.getErrorCode());
		} catch (Exception e) {
			System.out
					.println("Unexpected exception received in " + phase);
			logMessage("Outer loop Unexpected exception received in " + phase);
			e.printStackTrace();
		}
		return ;
	}	
	
	/**
	 * Same error handling as commitTrans, wrapped around con.rollback().
	 */
	public void rollbackTrans(Connection con) {
		String phase = "";
		try {
			System.out.println("rollback transaction");
			phase = "rollback the work";
			con.rollback();
		} catch (SQLException ex) {
			System.out.println("Thread "
					+ threadID
					+ " failed while "
					+ phase
					+ " - message "
					+ ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState " + ex.getSQLState());
			logMessage("Message  " + ex.getMessage());
			logMessage("Error Code   " + ex.getErrorCode());
		} catch (Exception e) {
			System.out
					.println("Unexpected exception received in " + phase);
			logMessage("Outer loop Unexpected exception received in " + phase);
			e.printStackTrace();
		}
		return ;
	}
	
	/**
	 * Prepares and runs stmtText as a query and prints each row as tab-separated values, one line
	 * per row. Assigning the new statement to the pst parameter leaves the caller's variable
	 * untouched, so every call prepares its own statement. Phase names the current step, so an
	 * error message tells whether prepare, execute, fetch or close failed.
	 */
	public void selectquery(Connection con, PreparedStatement pst, String stmtText) {
		ResultSet rs =  null;
		ResultSetMetaData rsmd = null;
		int TotalCol = 0;
		String phase = "";
		
		try {
			System.out.println(stmtText);
			phase = "prepare " + stmtText;
			pst = con.prepareStatement(stmtText);
			phase = "execute " + stmtText;
			rs = pst.executeQuery();
			rsmd = rs.getMetaData();
			// The column count bounds the 1-based column loop, e.g. "select custnum, name" gives
			// 2, so two values are printed per row.
			TotalCol = rsmd.getColumnCount();
			
			phase = "fetch " + stmtText;
			while (rs.next()) {
				for (int i = 1; i <= TotalCol; i++) {
					// getString returns null for SQL NULL, which the concatenation prints as
					// "null".
					System.out.print(rs.getString(i) + "\t");
				}
				System.out.println();
			}
			phase = "close resultset";
			rs.close();
			phase = "close prepare statement";
			pst.close();
		} catch (SQLException ex) {
			System.out.println("Thread "
					+ threadID
					+ " failed while "
					+ phase
					+ " - message "
					+ ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState " + ex.getSQLState());
			logMessage("Message  " + ex.getMessage());
			logMessage("Error Code   " + ex.getErrorCode());
		} catch (Exception e) {
			System.out
					.println("Unexpected exception received in " + phase);
			logMessage("Unexpected exception received in " + phase);
			e.printStackTrace();
		}
		return ;
	}	
	
	/**
	 * Runs stmtText with executeUpdate and discards the update count; it serves grants, create
	 * table, create index and inserts alike. With autocommit off, each change stays inside the
	 * connection's transaction until a commit.
	 */
	public void createquery(Connection con, PreparedStatement pst, String stmtText) {
		String phase = "";
		
		try {
			System.out.println(stmtText);
			phase = "prepare " + stmtText;
			pst = con.prepareStatement(stmtText);
			phase = "execute " + stmtText;
			pst.executeUpdate();
			phase = "close prepare statement";
			pst.close();
		} catch (SQLException ex) {
			System.out.println("Thread "
					+ threadID
					+ " failed while "
					+ phase
					+ " - message "
					+ ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState " + ex.getSQLState());
			logMessage("Message  " + ex.getMessage());
			logMessage("Error Code   " + ex.getErrorCode());
		} catch (Exception e) {
			System.out
					.println("Unexpected exception received");
			logMessage("Outer loop Unexpected exception received");
			e.printStackTrace();
		}
		return ;
	}
	
	/**
	 * Reads parameters, maps the isolation level, opens one connection and runs the script for
	 * thread 1 or 2; any other ID goes straight to the final commit, close and leave.
	 */
	public void run() {
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		String til = null;
		String commitText = null;
		
		Connection con = null;
		PreparedStatement pst =  null;
		int isolationLevel	= Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag	= false;
		
		String stmtText = "";
		String phase = "";
		String parmTranslated = "";
		
		BufferedReader 	in = null;
		StringBuffer sb = new StringBuffer();
		String strLine = "";
		String SQLFILE = "";
		
		// get appropriate parameters
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		// Only the user falls back to "" when absent; the other keys stay null when missing.
		username = (String) argList.getOrDefault("user", "");
		driverClass = (String) argList.get("driver");
		url = (String) argList.get("url");
		til = (String) argList.get("TIL");
		// Only the presence of a commit entry matters; its value is ignored, and the resulting
		// flag is only logged.
		commitText = (String) argList.get("commit");
		if (commitText != null) {
			commitFlag = true;
		}
		
		// A missing TIL becomes "", which reaches the final else and keeps the READ UNCOMMITTED
		// default set at declaration.
		if (til == null) til = "";
		// Codes are compared case-insensitively, so "rc" and "RC" both select READ COMMITTED.
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		} else
        if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        } else
        if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        } else
        if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        } else {
        	if (!til.equals("")) {
	        	System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
	   			logMessage("Invalid transaction isolation level specified: " + til);
	   			// Leaving before the return undoes the constructor's join on this early exit,
	   			// which never opens a connection.
	   			syncPoint.leave();
	   			return;
        	} else {
        		System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
   			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        	}
        }
		
		// username, dbname, hostname and service must be non-empty (a missing user was read as
		// ""); driver and url are only tested for null.
		if (!username.equals("") && !dbname.equals("") && !hostname.equals("") &&
			!service.equals("") && driverClass != null && url != null) 			  
		{
			// log parameters for the thread
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class:  " + driverClass);
			logMessage("URL:  " + url);
			logMessage("Commit: " + commitFlag);
			
			try 
			{	
				Class.forName(driverClass);
			    
			    phase = "creating connection!!!";
			    con = DriverManager.getConnection(url, username, password);
			    // Isolation is set before autocommit is disabled and before any statement runs, so
			    // every statement the thread issues falls under this level.
			    con.setTransactionIsolation(isolationLevel);
			    con.setAutoCommit(false);
			    // The switch logs the level the connection reports back, not the one requested;
			    // any value outside the four standard constants logs "nothing".
			    int currentTIL = con.getTransactionIsolation();
			    
			    switch(currentTIL){
			    	case Connection.TRANSACTION_READ_UNCOMMITTED: 
			    		logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
			    		break;
			    	case Connection.TRANSACTION_READ_COMMITTED:
			    		logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
			    		break;
			    	case Connection.TRANSACTION_REPEATABLE_READ:
			    		logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
			    		break;
			    	case Connection.TRANSACTION_SERIALIZABLE:
			    		logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
			    		break;
			    	default: logMessage("Transaction isolation set to nothing");
				    	break;
			    }//switch
			} catch (SQLException ex) {
				System.out.println("outer try-catch");
				System.out.println("Thread "
						+ threadID
						+ " failed while "
						+ phase
						+ " - message "
						+ ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState " + ex.getSQLState());
				logMessage("Message  " + ex.getMessage());
				logMessage("Error Code   " + ex.getErrorCode());
			} catch (ClassNotFoundException fex) {
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
			} catch (Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Outer loop Unexpected exception received");
				e.printStackTrace();
			} 
			
			// thread 1 reads while thread 2 grants privileges and creates tables;
			// the rendezvous calls keep both threads in step
			if (threadID.trim().equals("1")) {

				/* 8a */
				System.out.println("=== Thread 1 ===");
				stmtText = "select custnum, name from pub.customer where custnum = 5";
				selectquery(con, pst, stmtText);
				stmtText = "select * from pub.department where deptcode = '500'";
				selectquery(con, pst, stmtText);
				// The first of thread 1's four rendezvous calls meets thread 2's opening call;
				// thread 1 then waits in the second while thread 2 grants, creates and inserts
				// without committing.
				syncPoint.rendezvous();
				syncPoint.rendezvous();
				
				System.out.println("=== Thread 1 ===");
				stmtText = "select custnum, name from pub.customer where custnum = 5";
				// This second stage re-reads after thread 2's changes but before its commit, so
				// what it returns depends on the TIL level and the server's handling of the other
				// open transaction.
				selectquery(con, pst, stmtText);
				stmtText = "select custnum, name from pub.customer where custnum < 5";
				selectquery(con, pst, stmtText);
				stmtText = "select * from pub.department where deptcode = '500'";
				selectquery(con, pst, stmtText);
				// Thread 1 waits here while thread 2 commits and re-reads between its third and
				// fourth calls.
				syncPoint.rendezvous();
				syncPoint.rendezvous();
				
				System.out.println("=== Thread 1 ===");
				stmtText = "select * from pub.department where deptcode = '500'";
				selectquery(con, pst, stmtText);
				// The third stage runs after thread 2's commits and reads the tables thread 2
				// created, by schema-qualified names.
				stmtText = "select * from hum.junk_8b_1";
				selectquery(con, pst, stmtText);
				stmtText = "select * from hum.junk_8b_2";
				selectquery(con, pst, stmtText);

				commitTrans(con);

			} else
			if (threadID.trim().equals("2")) {
				
				// Thread 2's work starts only after it meets thread 1's first call, that is, after
				// thread 1's first two selects.
				syncPoint.rendezvous();
				/* 8b */

				System.out.println("=== Thread 2 ===");
				stmtText = "select custnum, name from pub.customer where custnum = 5";
				selectquery(con, pst, stmtText);
				stmtText = "grant select on pub.department to hum2";
				createquery(con, pst, stmtText);
				// Querying systabauth right after the grant shows the department privilege rows as
				// this uncommitted transaction sees them.
				stmtText = "select * from sysprogress.systabauth where tbl = 'department' order by grantor";
				selectquery(con, pst, stmtText);
				stmtText = "create table junk_8b_1 (f1 integer)";
				createquery(con, pst, stmtText);
				stmtText = "create table junk_8b_2 (f1 integer)";
				createquery(con, pst, stmtText);
				stmtText = "create index x100_8b on junk_8b_1(f1)";
				createquery(con, pst, stmtText);
				stmtText = "create index x101_8b on junk_8b_2(f1)";
				createquery(con, pst, stmtText);
				stmtText = "grant all privileges on junk_8b_1 to hum2";
				createquery(con, pst, stmtText);
				stmtText = "grant all privileges on junk_8b_2 to public";
				createquery(con, pst, stmtText);

				stmtText = "insert into junk_8b_1 values (1)";
				createquery(con, pst, stmtText);
				stmtText = "insert into junk_8b_1 values (2)";
				createquery(con, pst, stmtText);
				stmtText = "insert into junk_8b_2 values (100)";
				createquery(con, pst, stmtText);
				stmtText = "insert into junk_8b_2 values (200)";
				createquery(con, pst, stmtText);
				stmtText = "select * from junk_8b_1";
				selectquery(con, pst, stmtText);
				stmtText = "select * from junk_8b_2";
				selectquery(con, pst, stmtText);

				// Back-to-back calls: the first releases thread 1 into its second read stage, the
				// second holds thread 2 until that stage ends.
				syncPoint.rendezvous();
				syncPoint.rendezvous();
				System.out.println("=== Thread 2 ===");
				// The first commit makes the grant, tables, indexes and rows permanent before they
				// are re-read; the second commits the reads that follow.
				commitTrans(con);
				stmtText = "select * from sysprogress.systabauth where tbl = 'department' order by grantor";
				selectquery(con, pst, stmtText);
				stmtText = "select * from junk_8b_1";
				selectquery(con, pst, stmtText);
				stmtText = "select * from junk_8b_2";
				selectquery(con, pst, stmtText);

				commitTrans(con);

				// The fourth call meets thread 1's last one, letting thread 1 start its third
				// stage after both commits.
				syncPoint.rendezvous();
			}
		
			try {
				// Leave runs first, so the thread leaves syncPoint even if the commit or close
				// below throws.
				syncPoint.leave();
				phase = "last commit ";
				// For an ID other than 1 or 2, this is the only commit the thread makes.
				con.commit();	
				phase = "Close the connection";
				con.close();
				
			} catch (SQLException ex) {
				System.out.println("Thread "
						+ threadID
						+ " failed while "
						+ phase
						+ " - message "
						+ ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState " + ex.getSQLState());
				logMessage("Message  " + ex.getMessage());
				logMessage("Error Code   " + ex.getErrorCode());
			} catch (Exception e) {
				System.out
						.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
		
		} else {
			// print reason
			String errorString = "SchemaOnlineRewrite8 - missing parameters:";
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
			// This path never reaches the shared tail above, so it leaves syncPoint itself to
			// match the constructor's join.
			syncPoint.leave();
		}
	}

}
