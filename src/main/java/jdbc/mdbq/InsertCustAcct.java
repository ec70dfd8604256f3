/*
 * Runs as a worker thread that inserts a numbered range of rows into a named table over one JDBC
 * connection. run first reads its settings from argList. It turns len, begin and end into numbers
 * and maps the TIL code to a JDBC isolation constant, and any missing required value ends the
 * thread before it connects. It then connects with auto-commit on and inserts one row per number
 * from begin to end, each with a random string from makeRandomString, pausing a minute after every
 * insert. Failures are printed and logged through logMessage, and a second try block then closes
 * whatever was opened.
 */
package jdbc.mdbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
*******************************************************************************
  This class will insert some data into a table via a PreparedStatement.
  If you want to test locking issues, comment out the setAutoCommit statement
  and see what happens.

*******************************************************************************
*/

public class InsertCustAcct extends ThreadParent{
	
	//Random to generate strings
	private Random randomGen = new Random();
	
	/**
	*************************************************************************
		Small routine to make a random string - len is the length of the 
		string to be generated.
		
	*************************************************************************
	*/
	private String makeRandomString(int len) {
		//Get some random characters for this string, then build one
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// There are 62 characters (26 lower case, 10 digits, 26 upper case), so nextInt(charlen)
		// gives an index from 0 to 61 and every draw is a valid position.
		int charlen = randomChars.length();
		int stridx = 0;
		
		// The result grows one character per pass, so len 3 gives something like "aZ7", while len
		// 0 or a negative len skips the loop and returns the empty string.
		String returnVal = "";
		for(int i = 0; i < len; i++) {
			stridx = randomGen.nextInt(charlen);
			returnVal += randomChars.charAt(stridx);
		}
		
		return returnVal;
		
	}

	
	/**
	 *******************************************************************************
	  Thread entry point: reads the parameters, connects to the database and
	  inserts the rows numbered begin through end into the given table.
	
	 ******************************************************************************
	 */

	public void run(){
		// Any key absent from argList leaves its variable null, and the checks further down depend
		// on that.
		String username = null;
		String password = null;
		String hostname = null;
		String service  = null;
		String dbname   = null;
		String driverClass = null;
		String url = null;
		String table = null;
		String til = null;
		String commitText = null;
		String lenText = null;
		String beginText = null;
		String endText = null;

		Connection con = null;
		Statement  st = null;
		PreparedStatement pst = null;

		// READ UNCOMMITTED stays in force when TIL is absent or empty.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int begin = 0;
		int end = 0;
		int len = 0;
		// Replaces len when it is absent or parses to 0.
		int defaultLen = 20;
		boolean commitFlag = false;
		String stmtText = "";
		String phase = "";
		String parmTranslated = "";
		
		/* Recover all of the parms passed here into the thread */
		
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		
		dbname   = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service  = (String) argList.get("$service");
		table    = (String) argList.get("table");
		lenText  = (String) argList.get("len");
		til      = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");
		beginText = (String) argList.get("begin");
		endText = (String) argList.get("end");
		
		try {
		    
		    // parmTranslated is set before each parse so the catch can name the value that failed,
		    // e.g. begin "1x" logs "Unable to translate begin value"; an absent value leaves its
		    // number at 0.
		    parmTranslated = "len";
		    if(lenText != null) {
			len = Integer.parseInt(lenText);
		    }
		    parmTranslated = "begin";
		    if(beginText != null) {
			begin = Integer.parseInt(beginText);
		    }
		    parmTranslated = "end";
		    if(endText != null) {
			end = Integer.parseInt(endText);
		    }
		}
		catch (NumberFormatException e) {
		    System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
		    logMessage("Unable to translate " + parmTranslated + " value");
		    return;
		}
		
		/* now, process the parms */
		
		if(commitText != null) {
			// Any non-null commit value sets the flag, whatever its text.
			commitFlag = true;
		}
		
		if(til == null) {
			// Turning null into "" lets the comparisons below run and sends an absent TIL to the
			// default branch.
			til = "";
		}
		// The match ignores case, so "rc" and "RC" both select READ COMMITTED.
		if(til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		}
		else if(til.equalsIgnoreCase("RC")) {
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;	
		}
		else if(til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;	
		}	   
		else if(til.equalsIgnoreCase("S")) {
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;	
		}	   
		else {
			// A value such as "XY" that matches no code ends the thread before any connection is
			// made.
			if(!til.equals("")) {
				System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
				return;
			}
			else {
				System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
				logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			}
		}

	    /************************************************************************
	         If not all parms are provided, this will cause this thread to display
	         an error message and return - controlling execution to the calling
	         thread.
	     ************************************************************************
	     */

		if(	(  username.equals("") ) ||
		    (    dbname.equals("") ) ||
		    (  hostname.equals("") ) ||
		    (   service.equals("") ) ||
		    (     table == null )	   ) {
		    // Every empty or null value is named in one message, e.g. an empty dbname and no table
		    // give "InsertCustAcct - missing parameters: dbname table".
		    String errorString = "InsertCustAcct - missing parameters:";
			if(username.equals("")) {
			    errorString = errorString + " username";
			}
			if(dbname.equals("")) {
			    errorString = errorString + " dbname";
			}
			if (hostname.equals("")) {
			    errorString = errorString + " hostname";
			}
			if(service.equals("")) {
			    errorString = errorString + " service";
			}
			if(table == null) {
			    errorString = errorString + " table";
			}

			System.out.println(errorString);
			logMessage(errorString);
 
			return;
		}
		
		// Only 0 is replaced, which covers both an absent len and an explicit "0"; a negative len
		// is kept as it is.
		if(len == 0) {
		    logMessage("String length not specified - assuming 20 bytes");
		    len =defaultLen;
		}
		
		driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
		// The URL targets hostname on port service.
		url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
		
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("table: " + table);
		logMessage("String length: " + len);
		logMessage("begin: " + beginText);
		logMessage("end: " + endText);

		try {
		    /*
		     * Load the JDBC driver class
		     */

		    Class.forName(driverClass);
		    // phase records the current step so the SQLException handler can report where it
		    // failed.
		    phase = "creating connection";
		    con = DriverManager.getConnection(url, username, password);
		    con.setTransactionIsolation(isolationLevel);
	    
	    	    // With auto-commit on, each executeUpdate commits by itself, so rows inserted
	    	    // before a failure stay in the table.
	    	    con.setAutoCommit(true);
	    	    
	    	    // The level is read back so the log shows the level the driver reports, not the
	    	    // one requested; the default case covers any value outside the four constants.
	    	    int currentTIL = con.getTransactionIsolation();
	    	    
	    	    switch (currentTIL) {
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
	    		    
	    		default: 
	    		    logMessage("Transaction isolation set to nothing");  
	    		    break;
	    	    }
	    	    
	    	    st = con.createStatement();
	    	    
	    	    /* create a branch value if we're on Thread 1 */
	    	    
	    	    if(threadID.trim().equals("1")) {
			// Only the thread whose trimmed ID is "1" adds one random two-character value, once
			// per run, before its rows are inserted.
			st.executeUpdate("insert into pub.branchcode values('" + makeRandomString(2) + "')");
		
	    	    }
	    	    
	    	    // The three markers take the row number, random string and text, and the fourth
	    	    // column always gets 0; with no column list the values fill the table's columns by
	    	    // position.
	    	    stmtText = "insert into " + table + " values(?,?,?,0)";
	
		    phase = "creating prepared statement";
		    pst = con.prepareStatement(stmtText);
		    
		    
	/*************************************************************************
	 * Loop through, inserting into the table, sleeping for one minute
	 * between inserts.
	 */
		    for(int i=begin; i <= end; i++) {
	    
			// The range includes both ends: begin 5 and end 7 insert rows 5, 6 and 7, end below
			// begin inserts nothing, and both absent insert a single row 0.
			pst.setInt(1,i);
			pst.setString(2,makeRandomString(len));
			// The third value starts with the row number, e.g. row 5 gives "5" followed by the
			// fixed text.
			pst.setString(3,Integer.toString(i) + " xxx St. Lowell MA 01851");
			
			phase = "Execute the statement";
			
			pst.executeUpdate();
		
			try {
			    // The 60-second pause also follows the last insert, so a run takes about (end -
			    // begin + 1) minutes; an interrupt only cuts the current pause short and the loop
			    // goes on.
			    Thread.sleep(60000);
			}				
			catch(InterruptedException ex) {}
		    }

		}
		catch(SQLException ex) {
		    // Any SQL failure leaves the loop at once; the remaining numbers in the range are not
		    // inserted.
		    System.out.println("Thread " + threadID + " failed while " + phase +
			    " - message: " + ex.getMessage());
		    logMessage("SQL Exception received while " + phase);
		    logMessage("SQLState: " + ex.getSQLState());
		    logMessage("Message:  " + ex.getMessage());
		    logMessage("Error Code:   " + ex.getErrorCode());
	        }
		catch(ClassNotFoundException fex) {
		    System.out.println("Unable to instantiate JDBC driver");
		    logMessage("Unable to instantiate JDBC driver"); 
	        }
		catch(Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
		
		try {
		    // Objects are closed in the reverse of their creation order, and the null checks skip
		    // any that were never created; if one close throws, the closes after it are skipped.
		    phase = "Close the prepared statement";
		    if(pst != null) {
			pst.close();
		    }
			
		    phase = "Close the statename";
		    if(st != null) {
			st.close();
		    }
		    
		    phase = "Close the connection";
		    if(con != null) {
			con.close();
		    }

		}
		catch(SQLException ex) {
		    System.out.println("Thread " + threadID + " failed while " + phase +
			    " - message: " + ex.getMessage());
		    logMessage("SQL Exception received while " + phase);
		    logMessage("SQLState: " + ex.getSQLState());
		    logMessage("Message:  " + ex.getMessage());
		    logMessage("Error Code:   " + ex.getErrorCode());
	        }
		catch(Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
		
		return;

	}
}
