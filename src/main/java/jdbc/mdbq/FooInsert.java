/*
 * Inserts one row per second into a table for keys from begin to end, and adds a new integer
 * column to the table after each key divisible by 1000. run takes its settings from the inherited
 * argList, parses len, begin and end, and maps TIL to an isolation level. It then opens an
 * autocommit connection with a plain Statement for ALTER TABLE and a PreparedStatement for the
 * inserts. Each row's txtdesc is a tag holding the database name and the count of added columns,
 * followed by len random characters. Errors are printed and logged, and the statements and
 * connection are closed afterward.
 */
package jdbc.mdbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class FooInsert extends ThreadParent {
	
	private Random randomGen = new Random();
	
	/**
	 * Builds len characters, each drawn by randomGen from 62 letters and digits; a len of 0 or
	 * less returns an empty string.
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
		String table = null, til = null;	
		String commitText = null, lenText = null;
		String beginText = null, endText = null;
		Connection con = null;
		Statement st = null;
		PreparedStatement pst = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		// Keys are long and parsed with Long.parseLong, so ranges past the int limit are accepted.
		long begin = 0, end = 0;
		int len=0;
		int defaultLen = 20;
		boolean commitFlag = false;
		String stmtText = "", addcolText = "", phase = "", parmTranslated="";
		String tag = "";
		// nadd counts the columns added so far; it numbers both the next column name and the tag.
		int nadd=0;

		//  Check to make sure required parameters are here

		username = (String)this.argList.get("$username");
		password = (String)this.argList.get("$password");
		dbname = (String)this.argList.get("$dbname");
		hostname = (String)this.argList.get("$host");
		service = (String)this.argList.get("$service");
		table = (String)this.argList.get("table");
		lenText = (String)this.argList.get("len");
		til = (String)this.argList.get("TIL");
		commitText = (String)this.argList.get("commit");
		beginText = (String)this.argList.get("begin");
		endText = (String)this.argList.get("end");

		// parmTranslated names the value being parsed, so a bad end logs "Unable to translate end
		// value" and the thread stops before connecting.
		try {
			parmTranslated = "len";
			if (lenText != null) len = Integer.parseInt(lenText);
			parmTranslated = "begin";
			if (beginText != null) begin = Long.parseLong(beginText);						
			parmTranslated = "end";
			if (endText != null) end = Long.parseLong(endText);			
		} catch (NumberFormatException e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			this.logMessage("Unable to translate " + parmTranslated + " value");
			return;			
		}
		
		// Only the presence of commit matters; any value, even an empty one, sets commitFlag.
		if (commitText != null) commitFlag = true;

		// A missing or empty til means the READ UNCOMMITTED default and any unknown value stops the
		// thread.
		if (til == null) til = "";
		// The codes compare case-insensitively, so "rc" and "RC" both select READ COMMITTED.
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

		// The connection settings must be nonempty and table must be present; otherwise the else
		// branch names each one that is missing.
		if (!username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("") &&
			table != null) {

			// Here len sets how many random characters follow the tag in txtdesc; absent or 0
			// becomes 20.
			if (len == 0) {
				this.logMessage("String length not specified - assuming " + defaultLen + " bytes");
				len = defaultLen;
			}

			driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";  			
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

				Class.forName(driverClass);

				phase = "creating connection";
				con = DriverManager.getConnection(url, username, password);
				con.setTransactionIsolation(isolationLevel);
				// With autocommit, each insert and each ALTER TABLE commits on its own.
				con.setAutoCommit(true);
				
				// Reads the level back so the log reports what the driver applied, not just what
				// was requested.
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
				
				phase = "creating statement";
				// The plain Statement serves only the ALTER TABLE, whose text changes with nadd
				// and so cannot be prepared once.
				st = con.createStatement();
				
				// The first tag ends with a space, e.g. dbname sales gives "sales with new col 0 "
				// and the random text follows it.
				tag = dbname + " with new col " + Integer.toString(nadd) + " ";

				stmtText = "insert into " + table + " (fooid, txtdesc) values(?,?)";

				phase = "creating prepared statement";
				pst = con.prepareStatement(stmtText);

				// The range is inclusive; each key is inserted before the column check, so with
				// begin 0, key 0 is stored and then newcol1 is added before key 1.
				for (long i=begin; i<=end; i++) {

					// phase is updated before each call so an error names the exact step that
					// failed.
					phase = "setLong";
					pst.setLong(1, i);

					phase = "setString";
					pst.setString(2, tag + makeRandomString(len));

					phase = "Execute the prepared statement";
					pst.executeUpdate();
					
					// every 1000 rows, alter the table by adding a new column
					if (i%1000 == 0) {
						nadd++;
						// Numbering restarts at newcol1 on every run, so a table that already has
						// that column sends the ALTER into the SQLException catch and ends the
						// loop.
						addcolText = "alter table " + table + " add column newcol" + Integer.toString(nadd) + " int";
						phase = "Execute the statement to add new column";
						st.executeUpdate(addcolText);
						
						// The rebuilt tag has no trailing space, e.g. after the third column the
						// value is "sales with new col 3" followed directly by the random
						// characters.
						tag = dbname + " with new col " + Integer.toString(nadd);
					}
					
					try {
						// One row per second, so keys 1 to 1000 take about 1000 seconds plus the
						// insert time.
						Thread.sleep(1000);
					} catch (InterruptedException ex) {}
				}

			} catch (SQLException ex) {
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

			try {

				// Closes the prepared statement, then the plain statement, then the connection
				// that created both.
				phase = "Close the prepared statement";
				pst.close();

				phase = "Close the statename";
				st.close();
				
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
			// Names each missing item after a space, e.g. "FooInsert - missing parameters: table".
			String errorString = "FooInsert - missing parameters:";
			if (username.equals("")) errorString += " username";
			if (dbname.equals("")) errorString += " dbname";
			if (hostname.equals("")) errorString += " hostname";
			if (service.equals("")) errorString += " service";
			if (table == null) errorString += " table";
			
			System.out.println(errorString);
			logMessage(errorString);
		}
	}
}
