/*
 * Drives one side of a concurrent test: insert threads add rows and keep their transaction open
 * while a revoke thread revokes privileges and then reports lock rows. Each instance joins the
 * class-wide syncPoint when it is built. run reads its settings from argList, connects with
 * auto-commit off and follows the task argument. An insert thread loads rows begin..end and makes
 * two rendezvous calls before its transaction ends. The revoke thread makes one call, runs each
 * REVOKE listed in revoke.txt, writes lock rows through check_VST, commits or rolls back, then
 * makes its second call. The early returns and the closing block each call syncPoint.leave().
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.StringTokenizer;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class RevokeAuditOnline extends ThreadParent {
	/**
	 * Unseeded, so makeRandomString produces different text on each run; it is shared by all calls
	 * on this instance.
	 */
	private Random randomGen = new Random();
	 /**
	  * Static, so every RevokeAuditOnline instance in the JVM meets at the same point;
	  * RevokeDbaOnline declares a separate one of its own.
	  */
	 static Rendezvous syncPoint = new Rendezvous();

	public RevokeAuditOnline()
	{
		// Registers each new thread object with the shared syncPoint before run starts; run
		// balances this with leave() on its early returns and in its closing block.
		syncPoint.join();
	}
	
	/**
	 * For each table number listed in revokepriv.vst, reports that table's name and its rows in
	 * PUB."_lock", both to standard output and to the file debugout. The st and rs arguments are
	 * replaced by new objects inside the loop. SQL errors are logged and not rethrown, so the
	 * caller goes on to commit or roll back however this ends. The method is synchronized on this
	 * instance.
	 */
	private synchronized void check_VST(Connection con, Statement st, ResultSet rs)
	{
	     try 
	      {
	          String selectText1 = "", selectText2 = "", vststr = "";
	          // Read relative to the working directory. Each line must be a table number, because
	          // it is appended directly into both WHERE clauses.
	          String SQLVST = "revokepriv.vst";
	          PrintWriter f_handle = null;	  

	          try
	          {
	        	   // FileOutputStream truncates debugout on each call, so the file holds only the
	        	   // latest report.
	        	   FileOutputStream f =
	                      new FileOutputStream("debugout"); 	

	                  f_handle = new PrintWriter(f);
	             
	           }
	          catch (FileNotFoundException fi)
	          {
	          System.err.println("Unexpected out file create error: " + fi.getMessage());
	          // If the file cannot be created, the whole JVM ends, not just this thread.
	          System.exit(1); 	
	          }
	          catch (IOException e)
	          {
	             System.err.println("Unexpected I/O exception: " + e.getMessage());
	             System.exit(1);
	          }            
	     BufferedReader invst =
	                 new BufferedReader(new FileReader(SQLVST));
		// Each line runs two queries, each on a fresh Statement that is closed before the next
		// one; an empty file writes nothing.
		while ( (vststr = invst.readLine()) != null)
		{

	           // Returns the name of the table whose number is vststr, or zero rows if none
	           // matches.
	           selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + vststr;
	           st = con.createStatement();
		   rs = st.executeQuery(selectText1);

	           while ( rs.next())
	           {
	               System.out.println(rs.getString(1));
	               f_handle.println(rs.getString(1));
	               f_handle.flush();
	           }
		   rs.close();
	           st.close();

	          // Lists the locks held on that table; the query text is echoed to the console first.
	          selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" FROM PUB.\"_lock\" where \"_lock-table\" = " + vststr;
	          System.out.println(selectText2);
	          st = con.createStatement();
	          rs = st.executeQuery(selectText2);

	          while ( rs.next())
	          {
	              // The console shows only type and flags; the debug file also gets the lock user
	              // from column 1.
	              System.out.println(rs.getString(2) + "\t" + rs.getString(3));   
	              f_handle.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
	              f_handle.flush();
	          }
	           rs.close();
	           st.close();
		}
	       f_handle.close();
	       invst.close();
	       vststr="";
	      }
	     catch (SQLException ex)
	      {
	          logMessage("SQLState: " + ex.getSQLState());
	          logMessage("Message:  " + ex.getMessage());
	          logMessage("Error Code:   " + ex.getErrorCode());
	       }
	    catch (Exception e)
	     {
	          System.out.println("Unexpected exception received");
	          logMessage("Unexpected exception received");
	         e.printStackTrace();
	     }	
     }

	/**
	 * Builds a string of len characters, each picked uniformly from the 62 letters and digits. For
	 * example, len 20 gives 20 mixed-case letters and digits, and len 0 or less gives an empty
	 * string.
	 */
	private String makeRandomString(int len)
	{
		String randomChars =
			"abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "" ;

		for (int i = 0; i < len; i++)
		{
	    	int stridx = randomGen.nextInt (randomChars.length());
	    	returnVal += randomChars.charAt (stridx);
		}
		return returnVal;
	}

	/**
	 * Inserts one row per key from begin to end inclusive through pst, which must hold 13
	 * placeholders in the order bound here. For example, begin 5 and end 7 make three
	 * executeUpdate calls with keys 5, 6 and 7, and begin greater than end inserts nothing.
	 * Nothing is committed here, so the rows stay in the caller's open transaction.
	 */
	void doInsert(PreparedStatement pst, int begin, int end)
		throws SQLException
	{
		int i=0;
		// Built from a double, n holds that double's exact binary value near 1234.56789; for i =
		// 3, columns 3 and 4 get about 1237.56789 followed by a long tail of digits.
		BigDecimal n = new BigDecimal(1234.56789);
		// The same 25 bytes of 'y' are bound as column 9 for every row.
		byte[] setty = new byte[25];
		for (int j = 0; j < 25; j++)
		{
			setty[j] = (byte)'y';
		}		
		for (i=begin;i<=end;i++)
		{
			Integer iobject = new Integer(i);
			pst.setInt(1, i);
			pst.setString(2, makeRandomString(20));
			pst.setBigDecimal(3, n.add(new BigDecimal(Integer.toString(i))));
			pst.setBigDecimal(4, n.add(new BigDecimal(Integer.toString(i))));
			pst.setBoolean(5, true);
			pst.setFloat(6, iobject.floatValue());
			pst.setDouble(7, iobject.doubleValue());
			pst.setDouble(8, iobject.doubleValue());
			pst.setBytes(9, setty);
			// Dates and times are bound as text; the insert SQL wraps placeholders 10 to 13 in
			// TO_DATE, TO_TIME, TO_TIMESTAMP and TO_TIMESTAMP_TZ.
			pst.setString(10,"2005-09-12");
			pst.setString(11,"12:35:09");
			pst.setString(12,"2005-09-12 12:35:09");
			pst.setString(13,"2005-09-12 12:35:09-07:00");
			pst.executeUpdate();
		}
	}
	
	/**
	 * Runs ps once, with a fresh 15-character random string as parameter 1 and begin and end as
	 * parameters 2 and 3, so a single call covers the whole range however many rows it matches.
	 */
	void doUpdate(PreparedStatement ps, int begin, int end) 
			throws SQLException
	{
		ps.setString(1, makeRandomString(15));
		ps.setInt(2, begin);
		ps.setInt(3, end);
		ps.executeUpdate();
	}
	
	/**
	 * Runs ps once, with begin and end bound to its two placeholders in that order.
	 */
	void doDelete(PreparedStatement ps, int begin, int end)
			throws SQLException
	{
		ps.setInt(1, begin);
		ps.setInt(2, end);
		ps.executeUpdate();
	}
	

	/**
	 * Validates the arguments, connects, then runs the insert or revoke side of the test. A task
	 * other than insert or revoke connects and then goes straight to the closing block.
	 */
	public void run()
	{
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		String table = null;
		String task = null;
		String til = null;
		String commitText = null;
		String privilege = null;
		String fromuser = null;
		String lenText = null;
		String beginText = null;
		String endText = null;
		Connection con = null;
		ResultSet rs = null;
		Statement st = null;
		PreparedStatement pst = null;
		// The default level, kept when TIL is absent or empty.
		int isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int begin = 0;
		int end = 0;
		int defaultLen = 20;
		boolean commitFlag = false;
		String stmtText = "";
		String selectText = "";
		String phase = "";
		String parmTranslated = "";
		// Each line holds a privilege and a user name separated by whitespace; only the revoke
		// task reads it.
		String SQL_FILE = ("revoke.txt");
		StringTokenizer tokenstr=null;
		String str= "";
		
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		driverClass = (String)argList.get("driver");
		url = (String)argList.get("url");
		username = (String)argList.getOrDefault("username", "");
		password = (String)argList.get("password");
		table = (String)argList.get("table");
		task = (String)argList.get("task");
		lenText = (String)argList.get("len");
		beginText = (String)argList.get("begin");
		endText = (String)argList.get("end");
		til = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");

		try 
		{
			// parmTranslated is set before each parse so the catch can name the value that failed;
			// for example, begin=abc reports begin.
			parmTranslated = "len";
			if (lenText != null)
				len = Integer.parseInt(lenText);
	
			parmTranslated = "begin"; 
			if (beginText != null)
				begin = Integer.parseInt(beginText);
	
			parmTranslated = "end";
			if (endText != null)
				end = Integer.parseInt(endText);
		}
		catch (NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " +
				parmTranslated + " value");

			logMessage("Unable to translate " + parmTranslated + " value");
			syncPoint.leave();
			return;
		}
		// Any commit value, even "no", turns commit on; only an absent commit argument means
		// rollback.
		if (commitText != null)
			commitFlag = true;

		// A missing til is treated as empty, which keeps READ UNCOMMITTED.
		if (til == null)
			til = "";
		if (til.equalsIgnoreCase("RU"))
			isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
			isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
			isolationLevel = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S"))
			isolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
		else if (til.equals(""))
		{
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}	
		else 
		{
			// an unknown isolation level stops the thread
			System.out.println(
				"Thread " + threadID +
				"Invalid transaction isolation level " +
				"specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			syncPoint.leave();
			return;
		}

		// username, dbname, hostname and service are tested against "" (an absent username was
		// read as ""). The others are checked for null.
		if (username.equals("") || dbname.equals("") ||
			hostname.equals("") || service.equals("") || 
			(driverClass == null) || (url == null) || (table == null)
			|| (beginText == null) || (endText == null) || (task == null) )
		{
			String errorString = "RevokeAuditOnline - missing parameters:";

			if (username.equals(""))
				errorString += " username";
			if (dbname.equals(""))
				errorString += " dbname";
			if (hostname.equals(""))
				errorString += " hostname";
			if (service.equals(""))
				errorString += " service";
			if (table == null)
				errorString += " table";
			if (task == null)
				errorString += " task";
			if (beginText == null)
				errorString += " begin";
			if (endText == null)
				errorString += " end";
			if (driverClass == null)
				errorString += " driver";
			if (url == null)
				errorString += " url";
			
			System.out.println(errorString);
			logMessage(errorString);
			syncPoint.leave();
			return;
		}
		
		// len is 0 when it is absent or given as 0, and both cases become 20.
		if (len == 0)
		{
			logMessage("String length not specified - assuming " +
				defaultLen+ " bytes");
			len = defaultLen;
		}
				
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("username: " + username);
		logMessage("password: ********");
		logMessage("Primary table: " + table);
		logMessage("task: " + task);
		logMessage("begin: " + beginText);
		logMessage("end: " + endText);
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);
	
		try
		{
			Class.forName(driverClass);
					
			phase = "creating connection";
			con = DriverManager.getConnection(url, username, password);

                     logMessage("IS CONNECTED");
                     // The level is set before auto-commit is turned off, so all later work stays
                     // in one transaction until an explicit commit or rollback.
                     con.setTransactionIsolation(isolationLevel);
                     con.setAutoCommit(false);
         // Reads back the level the driver actually applied, which may differ from the one
         // requested; a value outside the four cases, such as TRANSACTION_NONE, is logged as
         // nothing.
         int       currentTIL = con.getTransactionIsolation();
                     switch(currentTIL)
                     {
                           default:
                           logMessage("Transaction isolation set to nothing");
                           break;
                          case Connection.TRANSACTION_READ_COMMITTED:
                          logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                          break;
                          case Connection.TRANSACTION_READ_UNCOMMITTED:
                          logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                          break;
                          case Connection.TRANSACTION_REPEATABLE_READ:
                          logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                          break;
                          case Connection.TRANSACTION_SERIALIZABLE:
                          logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                          break;
                   }

	        if (task.equalsIgnoreCase("insert"))
	        {
			// Nine plain placeholders plus four inside conversion functions give the 13 that
			// doInsert binds.
			stmtText = "insert into " + table + " values (?,?,?,?,?,?,?,?,?," + 
					"TO_DATE(?), TO_TIME(?), TO_TIMESTAMP(?), " +
					"TO_TIMESTAMP_TZ(?))";

					phase = "creating prepare statement";
					logMessage(stmtText + "\t" + begin +"\t" + end);
					pst = con.prepareStatement(stmtText);
					// The rows are inserted but not committed, so their locks are held while the
					// revoke thread runs.
					doInsert(pst,begin, end);
					logMessage("Transaction not end yet, let revoke happen");
				
					// The first meeting signals that the inserts are in place. The second waits
					// until the revoke thread has ended its transaction; only then does the
					// closing block commit or roll back.
					syncPoint.rendezvous();
					logMessage("Wait here till revoke ends transaction");

					syncPoint.rendezvous();
					logMessage("Now go and end transaction");
					
	        }
	        else if (task.equalsIgnoreCase("revoke"))
	        {
					logMessage("Wait here until other clients insert but not end");
					syncPoint.rendezvous();
					logMessage("Revoke the privilege now");
					BufferedReader in = new BufferedReader(new FileReader(
						SQL_FILE));
	
					while((str = in.readLine()) != null )
					{
						tokenstr = new StringTokenizer(str);
						// A line with fewer than two tokens throws NoSuchElementException, which
						// jumps to the generic catch and skips the rest of this branch, including
						// the second rendezvous.
						privilege = tokenstr.nextToken();
                          fromuser = tokenstr.nextToken(); 
                          stmtText = "revoke "+privilege +" from " +fromuser;
					
						logMessage(stmtText);
						// Each REVOKE is prepared and run in turn, inside the same open
						// transaction.
						pst = con.prepareStatement(stmtText);
						pst.executeUpdate();
					}
					str = "";
					in.close();
					// Reports the locks while the revokes and the inserts are both still
					// uncommitted.
					check_VST(con, st, rs);

					// The revoke thread ends its own transaction here, which is why the closing
					// block skips commit and rollback for this task.
					if (commitFlag)
					{
						phase = "Commit the work";
						con.commit();
					}
					else
					{
						phase = "Rollback the work";
						con.rollback();
					}

					logMessage("Revoke ends");
					// The second meeting lets the insert threads go on to end their transactions.
					syncPoint.rendezvous();
					logMessage("Continue to exit");

	        }
		}
		catch (SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}
		catch (ClassNotFoundException fex)
		{
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
		}
		catch (Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
		try
		{
		    // Insert threads end their transaction here, after their second rendezvous; the revoke
		    // thread has already done so.
		    if (con != null && ! task.equalsIgnoreCase("revoke"))
			{
				if (commitFlag)
					con.commit();
				else
					con.rollback();
			}
			phase = "Close the statement";
			// If setup failed, pst or con is null, and only what was created is closed.
			if (pst != null)
				pst.close();
			
			phase = "Close the connection";
			if (con != null)
				con.close();
			// Runs after both closes; an SQLException from either close goes to the catch below
			// instead.
			syncPoint.leave();
		}
		catch (SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}
        catch (Exception e)
        {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
	}
}
