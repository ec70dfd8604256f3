/*
 * Runs one sequence operation per thread against a database reached over JDBC, choosing it from
 * the "action" argument: create, drop, grant, revoke, insert rows that take their key from
 * nextval, or select currval into a file. run() reads and checks its arguments, then opens a
 * connection with autocommit off and the requested isolation level. It builds the SQL text and
 * passes the prepared statement to one Action method, which executes it and logs any failure
 * instead of rethrowing. The work is then committed or rolled back and the statement and
 * connection are closed. Threads doing "create" share a static Rendezvous: they call join on
 * entry, rendezvous before issuing CREATE SEQUENCE and again before finishing, and leave before
 * each early return.
 */
package jdbc.schemachange;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JUseSequence extends ThreadParent
{
	/**
	 * Static, so one instance is shared by every JUseSequence thread in the process; only threads
	 * whose action is "create" call it.
	 */
	static Rendezvous syncPoint = new Rendezvous();

	/**
	 * Per-instance generator, so threads do not share random state; used only for the first insert
	 * column.
	 */
	private Random randomGen = new Random();

	/**
	 * Appends len characters, each picked uniformly from the 62 letters and digits below. For
	 * example, len 15 gives a 15-character string, and len 0 or less returns the empty string.
	 */
	private String makeRandomString(int len) {

		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		for (int i = 0; i < len; i++) {
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}
		return returnVal;
	}

	/**
	 * Executes the CREATE SEQUENCE statement once. A failure is printed and logged with SQLState
	 * and error code but not rethrown, so run() still goes on to commit or roll back and to close.
	 */
	private void ActionCreate(PreparedStatement pst)
	{
		String Iphase = "";

		logMessage("Enter ActionCreate");

		try{
			Iphase = "Execute the prepared statement";
			pst.executeUpdate();
		}catch (SQLException ex){
			System.out.println("Thread " + threadID + " failed while " + Iphase +
   			  " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + Iphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (java.lang.Exception e){
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		logMessage("Leave ActionCreate");
	};

	/**
	 * Same pattern as ActionCreate, for the DROP SEQUENCE statement built in run().
	 */
	private void ActionDrop(PreparedStatement pst)
	{
		String Iphase = "";

		logMessage("Enter ActionDrop");

		try{
			Iphase = "Execute the prepared statement";
			pst.executeUpdate();
		}catch (SQLException ex){
			System.out.println("Thread " + threadID + " failed while " + Iphase +
   			  " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + Iphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (java.lang.Exception e){
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		logMessage("Leave ActionDrop");
	};
	
	/**
	 * Same pattern as ActionCreate, for the GRANT statement built in run().
	 */
	private void ActionGrant(PreparedStatement pst)
	{
		String Iphase = "";

		logMessage("Enter ActionGrant");

		try{
			Iphase = "Execute the prepared statement";
			pst.executeUpdate();
		}catch (SQLException ex){
			System.out.println("Thread " + threadID + " failed while " + Iphase +
   			  " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + Iphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (java.lang.Exception e){
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		logMessage("Leave ActionGrant");
	};
	
	/**
	 * Same pattern as ActionCreate, for the REVOKE statement built in run().
	 */
	private void ActionRevoke(PreparedStatement pst)
	{
		String Iphase = "";

		logMessage("Enter ActionRevoke");

		try{
			Iphase = "Execute the prepared statement";
			pst.executeUpdate();
		}catch (SQLException ex){
			System.out.println("Thread " + threadID + " failed while " + Iphase +
   			  " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + Iphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (java.lang.Exception e){
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		logMessage("Leave ActionRevoke");
	};
	
	/**
	 * Runs the currval query and writes each row as one text line to a file named exactly as the
	 * sequence argument, relative to the working directory. Every column value is followed by a
	 * space, so a one-column row "5" becomes "5 ".
	 */
	private void ActionSelect(PreparedStatement pst, String sequence)
	{
		String Iphase = "";
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnTotal = 0;

		PrintWriter fHandle = null;

		logMessage("Enter ActionSelect");

		//Open a file to hold the results
		try{
			// Opening the stream creates the file or truncates an existing one, so each select
			// replaces the earlier output.
			FileOutputStream f = new FileOutputStream(sequence);
			fHandle = new PrintWriter(f);
		} catch (FileNotFoundException fi) {
			System.err.println("Unexpected out file create error: " + fi.getMessage());
			// Ends the whole JVM, not just this thread, so every other running thread stops as
			// well.
			System.exit(1);
		} catch (IOException e) {
			System.err.println("Unexpected I/O exception: " + e.getMessage());
			System.exit(1);
		}

		try{
			Iphase = "Execute the prepared statement";
			rs = pst.executeQuery();

			//Dump out the results from the SELECT
			rsmd = rs.getMetaData();
			columnTotal = rsmd.getColumnCount();

			while(rs.next()){
				// JDBC column indexes start at 1, hence the loop runs from 1 through the column
				// count inclusive.
				for (int i = 1; i <= columnTotal; i++) {
					fHandle.print(rs.getString(i) + " ");
				}
				fHandle.println();
			}
			
			// The PrintWriter buffers its output; this pushes the rows written so far into the
			// file.
			fHandle.flush();

		}catch (SQLException ex){
			System.out.println("Thread " + threadID + " failed while " + Iphase +
   			  " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + Iphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (java.lang.Exception e){
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		logMessage("Leave ActionSelect");
	};
	
	/**
	 * Executes the insert recnum times, binding a fresh 15-character random string, the row
	 * counter i and a flag that alternates by parity. For example, recnum 3 binds (…,1,"M"),
	 * (…,2,"F"), (…,3,"M"). The first failure ends the loop, and rows already executed stay in the
	 * open transaction for run() to commit or roll back.
	 */
	private void ActionInsert(PreparedStatement pst, int recnum)
	{
		String Iphase = "";
		int i=0;

		logMessage("Enter ActionInsert");

		try{
			for (i=1; i<=recnum; i++) {
				pst.setString(1, makeRandomString(15));
				pst.setInt(2, i);
				if ((i % 2) == 0) {
					pst.setString(3, "F");
				} else {
					pst.setString(3, "M");
				}
				Iphase = "Execute the prepared statement";
				pst.executeUpdate();
			}
		}catch (SQLException ex){
			System.out.println("Thread " + threadID + " failed while " + Iphase +
   			  " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + Iphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (java.lang.Exception e){
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		logMessage("Leave ActionInsert");
	};
	
	/**
	 * Reads arguments, validates them, performs the chosen action, and then ends the transaction
	 * and releases the statement and connection.
	 */
	public void run()
	{
		String username=null;
		String password=null;
		String hostname=null;
		String service=null;
		String dbname=null;
		String table=null;
		String sequence=null;
		String action=null;
		String grantee=null;
		String recnumText=null;
		String til=null;
		String commitText=null;
		Connection con=null;
		PreparedStatement pst=null;
		// Kept when TIL is absent or empty.
		int isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag=false;
		String stmtText = "";
		String phase = "";
		String parmTranslated = "";
		int recnum = 0;
		int i=0;

		// Arguments come from argList, which is inherited from ThreadParent; keys starting with
		// "$" are looked up exactly as written.
		username = (String) argList.get("myuser");
		password = (String) argList.get("mypassword");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		table = (String) argList.get("table");
		sequence = (String) argList.get("sequence");
		action = (String) argList.get("action");
		grantee = (String) argList.get("grantee");
		til = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");
		recnumText = (String) argList.get("recnum");

		// If we are doing create, then make sure all of
		// the other tasks arrive here
		if (action.equals("create")) {
			syncPoint.join();
		}

		// These parms will need to be translated from a string
		// to an integer value. If an error occurs - exit.
		try {

			parmTranslated = "recnum";
			if (recnumText != null) {
				// An absent recnum leaves 0, which the default step later turns into 10; a value
				// such as "abc" throws and ends the thread here.
				recnum = Integer.parseInt(recnumText);
			}
		} catch (java.lang.NumberFormatException e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			if (action.equals("create")) {
				// Create threads already joined syncPoint, so they leave it before returning.
				syncPoint.leave();
			}
			return;
		}
		
		if (commitText != null) {
			// Only the presence of the argument matters: any value, even "false" or an empty
			// string, turns commit on.
			commitFlag = true;
		}

		// A missing or empty TIL falls through to the READ UNCOMMITTED default.
		if (til == null) {
			til = "";
		}
		// Codes are matched case-insensitively, so "rc" gives READ COMMITTED; any other non-empty
		// text, such as "SR", ends the thread.
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		} else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		} else if (til.equalsIgnoreCase("S")) {
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		} else if (!til.equals("")){
			System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			if (action.equals("create")) {
				syncPoint.leave();
			}
			return;
		} else {
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// The connection fields are tested for empty strings, while table, sequence, action and
		// grantee are tested for null; every missing name is listed in one message.
		if (username.equals("") || dbname.equals("") || hostname.equals("") ||
		    service.equals("") || table==null || sequence==null || action==null ||
						grantee==null) {
			String errorString = "JUseSequence - missing parameters:";

			if (username.equals("")) {
				errorString += " username";
			}
			if (dbname.equals("")) {
				errorString += " dbname";
			}
			if (hostname.equals("")) {
				errorString += " hostname";
			}
			if (service.equals("")) {
				errorString += " service";
			}
			if (table==null) {
				errorString += " table";
			}
			if (sequence==null) {
				errorString += " sequence";
			}
			if (action==null) {
				errorString += " action";
			}
			if (grantee==null) {
				errorString += " grantee";
			}
			System.out.println(errorString);
			logMessage(errorString);
			if (action.equals("create")) {
				syncPoint.leave();
			}
			return;
		}
		
		// Set Defaults
		if (recnum == 0) {
			// An explicit "0" also becomes 10. A negative count is kept, and the insert loop then
			// runs zero times.
			logMessage("recnum is not specified - assuming 10 record inserted");
			recnum = 10;
		}

		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("table: " + table);
		logMessage("sequence: " + sequence);
		logMessage("action: " + action);
		logMessage("grantee: " + grantee);
		logMessage("Commit: " + commitFlag);

		try {
			String driver="com.progress.sql.jdbc.JdbcProgressDriver";
			// The URL takes the form jdbc:jdbcprogress:T:host:service:dbname.
			String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service +
				":" + dbname;
			// Loading the class by name makes the driver available to DriverManager; if it is
			// absent, the ClassNotFoundException handler below reports it.
			java.lang.Class.forName(driver);
			phase = "creating connection";
			con = DriverManager.getConnection(URL,username,password);

			con.setTransactionIsolation(isolationLevel);
			// With autocommit off, everything the action does belongs to one transaction that ends
			// in the commit or rollback further down.
			con.setAutoCommit(false);

			// Logs the level the connection reports after the set, rather than the level that was
			// requested.
			int currentTIL = con.getTransactionIsolation();

			switch(currentTIL) {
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

			if (action.equals("create")) {
				// Create threads meet here before any of them issues CREATE SEQUENCE.
				syncPoint.rendezvous();

				phase = "creating statement for create sequence";
				// The sequence starts at 0, steps by 1 and stops at 100000 without wrapping. Its
				// name is spliced directly into the SQL text.
				stmtText = 	"create sequence " + sequence + "\n"
								+ "start with 0, \n"
								+ "increment by 1, \n"
								+ "maxvalue 100000, \n"
								+ "nocycle";
	
				logMessage(stmtText);
				pst = con.prepareStatement(stmtText);
				ActionCreate(pst);
			} else if (action.equals("drop")) {
				phase = "create statement for drop sequence";
				stmtText = 	"drop sequence " + sequence;
	
				logMessage(stmtText);
				pst = con.prepareStatement(stmtText);
				ActionDrop(pst);
			} else if (action.equals("grant")) {
				phase = "create statement for grant sequence";
				stmtText = 	"grant SELECT, UPDATE on sequence " + sequence + " to " +
							 grantee;
	
				logMessage(stmtText);
				pst = con.prepareStatement(stmtText);
				ActionGrant(pst);
			} else if (action.equals("revoke")) {
				phase = "create statement for revoke sequence";
				stmtText = 	"revoke SELECT, UPDATE on sequence " + sequence + " from " +
							 grantee;
	
				logMessage(stmtText);
				pst = con.prepareStatement(stmtText);
				ActionRevoke(pst);
			} else if (action.equals("insert")) {
				phase = "creating prepare statement for insert";
				// The sequence's nextval fills the first column, and the three placeholders are
				// bound row by row in ActionInsert.
				stmtText = 	"insert into " + table + " values (" + sequence + ".nextval,?,?,?)";
	
				logMessage(stmtText);
				pst = con.prepareStatement(stmtText);
				ActionInsert(pst, recnum);
			} else if (action.equals("select")) {
				phase = "creating statement for create sequence";
				// Returns currval once for each row of the table, and ActionSelect writes the
				// result to a file named after the sequence.
				stmtText = 	"select " + sequence + ".currval from " + table;
	
				logMessage(stmtText);
				pst = con.prepareStatement(stmtText);
				ActionSelect(pst, sequence);
			}
		}
		catch(SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " + phase +
			  " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
			logMessage("Total number records inserted:   " + Integer.toString(i-1));
		}
		catch(java.lang.ClassNotFoundException fex)
		{
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
		}
		catch(Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		try {
			if (action.equals("create")) {
				// This second meeting point and the leave that follows are also reached after an
				// exception in the block above, because this block comes after those handlers.
				syncPoint.rendezvous();
				syncPoint.leave();
			}

			// Without the commit argument, every inserted row is rolled back.
			if (commitFlag) {
				phase = "Commit the work";
				con.commit();
			} else {
				phase = "Rollback the work";
				con.rollback();
			}

			phase = "Close the prepare statement";
			// Closed only after the transaction has ended, followed by the connection.
			pst.close();

			phase = "Close the connection";
			con.close();
		}
		catch(SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " + phase +
			  " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}
		catch(java.lang.Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
	
	}
}
