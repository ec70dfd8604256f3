/*
 * Deletes rows keyed by an integer from a parent table and two child tables, for keys from begin
 * to end inclusive, as one worker thread. run reads its settings from the inherited argList,
 * parses the numeric ones and maps the TIL code to a JDBC isolation level. It then opens an
 * autocommit connection, prepares three parameterized deletes that share the sfield column, and
 * walks the key range. Failures are printed and logged, and a second try block closes the
 * statements and then the connection.
 */
package jdbc.mdbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class DeleteCustAcct extends ThreadParent {
	
	private Random randomGen = new Random();
	
	/**
	 * Builds a string of len characters, each drawn by randomGen from the 62 letters and digits; a
	 * len of 0 or less gives an empty string.
	 */
	private String makeRandomString(int len) {
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		for (int i=0; i<len; i++) {
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal = returnVal + randomChars.charAt(stridx);
		}
		return returnVal;
	}

	@Override
	public void run() {		
		
		String username = null, password = null, hostname = null, service = null, dbname = null;		
		String driverClass = null, url = null;
		String table = null, ctable1 = null, ctable2 = null, sfield = null, til = null;	
		String commitText = null, lenText = null;
		String beginText = null, endText = null;
		Connection con = null;
		PreparedStatement pst=null, pst1=null, pst2=null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED, begin = 0, end = 0, len=0;
		int defaultLen = 20;
		boolean commitFlag = false;
		String stmtText = "", stmtText1="", stmtText2="", phase = "", parmTranslated="";

		//  Check to make sure required parameters are here

		username = (String)this.argList.get("$username");
		password = (String)this.argList.get("$password");
		dbname = (String)this.argList.get("$dbname");
		hostname = (String)this.argList.get("$host");
		service = (String)this.argList.get("$service");
		table = (String)this.argList.get("table");
		ctable1 = (String)this.argList.get("ctable1");
		ctable2 = (String)this.argList.get("ctable2");
		sfield = (String)this.argList.get("sfield");
		lenText = (String)this.argList.get("len");
		til = (String)this.argList.get("TIL");
		commitText = (String)this.argList.get("commit");
		beginText = (String)this.argList.get("begin");
		endText = (String)this.argList.get("end");

		// parmTranslated is set before each parse so the catch can name the value that failed; for
		// example, begin="x" logs "Unable to translate begin value" and the thread ends without
		// connecting.
		try {
			parmTranslated = "len";
			if (lenText != null) len = Integer.parseInt(lenText);
			parmTranslated = "begin";
			if (beginText != null) begin = Integer.parseInt(beginText);						
			parmTranslated = "end";
			if (endText != null) end = Integer.parseInt(endText);
		} catch (NumberFormatException e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			this.logMessage("Unable to translate " + parmTranslated + " value");
			return;			
		}
		
		// Only the presence of a commit value counts, so even an empty string sets commitFlag.
		if (commitText != null) commitFlag = true;

		// A null TIL becomes empty, so the READ UNCOMMITTED default stays in effect; the codes
		// match case-insensitively, and any other nonblank code ends the thread.
		if (til == null) til = "";
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		} else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		} else if (til.equalsIgnoreCase("S")) {
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		} else {		
			if (!til.equals("")) {		
				System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
				this.logMessage("Invalid transaction isolation level specified: " + til);
				return;
			} else {
				System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
				this.logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			}		
		}

		// The four connection settings must be nonempty, and the three table names and the key
		// column must be present; otherwise the else branch lists each one that is missing.
		if (!username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("") &&
			table != null && ctable1 !=null && ctable2 !=null && sfield != null) {

			// A len that is absent or given as 0 becomes defaultLen, 20; in this method len is
			// only logged.
			if (len == 0) {
				this.logMessage("String length not specified - assuming " + defaultLen + " bytes");
				len = defaultLen;
			}
	
			driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";  			
			// The service value is placed after the host as the port; for example, host db1,
			// service 5000 and dbname sales give "//db1:5000;databaseName=sales" after the scheme.
			url = "jdbc:datadirect:openedge://" + hostname + ":" + service +";databaseName=" + dbname;
				         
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
	
				// Loading the driver class lets DriverManager find it; if the class is absent,
				// control jumps to the ClassNotFoundException catch.
				Class.forName(driverClass);
	
				phase = "creating connection";
				con = DriverManager.getConnection(url, username, password);
				con.setTransactionIsolation(isolationLevel);
				// With autocommit on, each delete commits by itself, so a failure on a later
				// statement leaves the earlier deletes for that key in place.
				con.setAutoCommit(true);
				
				// The level is read back so the log shows what the driver actually applied, which
				// need not match the one requested.
				int currentTIL = con.getTransactionIsolation();
				
				switch (currentTIL) {
					case Connection.TRANSACTION_READ_UNCOMMITTED:
							this.logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
							break;				
					case Connection.TRANSACTION_READ_COMMITTED:
							this.logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
						    break;
					case Connection.TRANSACTION_REPEATABLE_READ:
							this.logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
				            break;
					case Connection.TRANSACTION_SERIALIZABLE:
							this.logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
				            break;
		            default:
							this.logMessage("Transaction isolation set to nothing");
		           
				            break;
				}
							
				// Table and column names are concatenated into the SQL because only values can be
				// bound; the key goes in the single placeholder.
				stmtText = "delete from " + table + " where " + sfield + "=?";
				stmtText1 = "delete from " + ctable1 + " where " + sfield + "=?";
				stmtText2 = "delete from " + ctable2 + " where " + sfield + "=?";
	
				phase = "creating prepared statement";
				pst = con.prepareStatement(stmtText);
				pst1 = con.prepareStatement(stmtText1);
				pst2 = con.prepareStatement(stmtText2);
							
				// Both ends are inclusive and nothing runs if begin exceeds end; with neither
				// given, both are 0 and only key 0 is deleted; with begin 1 and end 12, keys 5 and
				// 10 are deleted.
				for (int i=begin; i<=end; i++) {
					
					// only every fifth key is deleted, child tables first
					if (i%5 == 0) {
						pst1.setInt(1, i);
						pst1.executeUpdate();		
						
						pst2.setInt(1, i);
						pst2.executeUpdate();					
					
						pst.setInt(1, i);
						pst.executeUpdate();					
					
						// Pauses one minute after each deleted key, so keys 0 to 100 (21 multiples
						// of 5) take about 21 minutes; an interrupt only ends the pause early.
						try {
							Thread.sleep(60000);
						} catch (InterruptedException ex) {}
					}
				}
	
			} catch (SQLException ex) {
				// phase is not changed inside the loop, so a failed delete is reported as
				// "creating prepared statement".
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			} catch (ClassNotFoundException fex){
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
			} catch (Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
	
			// Runs after the main block whatever its outcome; the statements are closed before the
			// connection that created them.
			try {

				phase = "Close the prepared statement";
				pst.close();
				pst1.close();
				pst2.close();

				phase = "Close the connection";
				con.close();
	
			} catch (SQLException ex) {
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			} catch (Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
		
		} else {
			// Each missing item is appended after a space, e.g. a missing table and sfield give
			// "DeleteCustAcct - missing parameters: table sfield".
			String errorString = "DeleteCustAcct - missing parameters:";
			if (username.equals("")) errorString += " username";
			if (dbname.equals("")) errorString += " dbname";
			if (hostname.equals("")) errorString += " hostname";
			if (service.equals("")) errorString += " service";
			if (table == null) errorString += " table";
			if (ctable1 == null) errorString += " ctable1";
			if (ctable2 == null) errorString += " ctable2";
			if (sfield == null) errorString += " sfield";
			
			System.out.println(errorString);
			logMessage(errorString);
		}
	}
}
