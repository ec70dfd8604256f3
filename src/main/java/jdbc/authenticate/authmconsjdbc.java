/*
 * Runs as one worker thread built on ThreadParent. After a 60-second pause it reads its settings
 * from argList and checks them, then connects through JDBC at the chosen isolation level. It
 * writes the rows of SELECT * on one table to a per-thread file and disconnects. All instances
 * share the static syncPoint: the constructor joins it, and run meets it just before and just
 * after getConnection, then calls leave on its early returns and at its end. Progress and failures
 * go to logMessage and partly to standard output.
 */
package jdbc.authenticate;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class authmconsjdbc extends ThreadParent {

    /**
     * Being static, this one Rendezvous object is shared by every authmconsjdbc instance in the
     * JVM.
     */
    static Rendezvous syncPoint = new Rendezvous();

    public authmconsjdbc() {
		super();
		syncPoint.join();  /* set up for rendezvous */
		return;
	    }

    public void run() {
	    String username = null;
	    String password = null;
	    String hostname = null;
	    String service = null;
	    String dbname = null;
	    String driverClass = null;
	    String url = null;
	    String table = null;
	    String til = null;
	    String commitText = null;
	    String lenText = null;

	    Connection con = null;
	    PreparedStatement pst = null;
	    ResultSet rs = null;
		ResultSetMetaData rsmd = null;

	    // Kept when TIL is absent or empty, and replaced only by one of the recognised codes
	    // below.
	    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	    int len = 0;
	    // Substituted for len when len is absent or parsed as 0.
	    int defaultLen = 50;
		int columnTotal = 0;
	    boolean commitFlag = false;
	    String stmtText = "";
	    // Names the current stage so the SQLException handlers can report where the failure
	    // happened.
	    String phase = "";
	    String parmTranslated = "";
		PrintWriter fHandle = null;

		// Every setting comes from the inherited argList under these exact keys, cast to String.
		dbname   = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		driverClass = (String) argList.get("driver");
	    url = (String) argList.get("url");
		table = (String) argList.get("table");
		lenText = (String) argList.get("len");
		til = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");
		username = (String) argList.get("username");
		password = (String) argList.get("password");

		try { 
			logMessage("Sleep 60 seconds");
			// A fixed 60000 ms pause comes before any parsing or connecting; an interrupt is only
			// logged and the thread carries on.
			Thread.sleep(60000, 0); 
		}
		catch (InterruptedException x) {
			logMessage(" Error: interrupted while sleeping");
		}

		try {
			parmTranslated="len";
			// A non-numeric len such as abc leaves the rendezvous and ends the thread, while a
			// missing len keeps 0 and later becomes 50.
			if (lenText != null) 
					len = Integer.parseInt(lenText); 
		} catch (NumberFormatException e) {
			System.out.println ("Thread " + threadID +
					" unable to translate " +
					parmTranslated + " value");
			logMessage ("Unable to translate " +
					parmTranslated + " value");
			syncPoint.leave();
			return;
		} 
		// Any commit value, even false, sets commitFlag; only its absence leaves the flag false.
		if (commitText != null) commitFlag = true;

		// An absent or empty TIL keeps READ UNCOMMITTED.
		if (til == null) til = "";
		// Codes match case-insensitively, so rc selects READ COMMITTED; any other non-empty text
		// such as X is logged as invalid, leaves the rendezvous and returns.
		if (til.equalsIgnoreCase("RU"))
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S"))
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else if (til.equals(""))
		{
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
	    	    	logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
		}
		else {
			System.out.println ("Thread " + threadID +
				"Invalid transaction isolation level " +
		    		"specified: " + til);
	    		logMessage("Invalid transaction isolation level specified: " + til);
					syncPoint.leave();
					return;
		}
	
		// username, dbname, host and service must be non-empty (a missing username is listed too),
		// while driver, url and table only need to be present.
		if (username == null || username.equals("") || dbname.equals("") ||
		    		hostname.equals("")  || service.equals("") ||
		    		driverClass==null ||
				url == null || table == null) {
		    		String errorString = new String ("authmcons - missing parameters:");
		    		if (username == null || username.equals("")) { errorString = errorString +
				    		" username"; }
		    		if (dbname.equals("")) { errorString = errorString +
				    		" dbname"; }
		    		if (hostname.equals("")) { errorString = errorString +
				    		" hostname"; }
		    		if (service.equals("")) { errorString = errorString +
				    		" service"; }
		    		if (table == null) { errorString = errorString +
				    		" table"; }
		    		if (driverClass == null) { errorString = errorString +
				    		" driver"; }
		    		if (url == null) { errorString = errorString +
				    		" url"; }
				System.out.println (errorString);
					logMessage(errorString);
					// Leaves the rendezvous, like the other early exits.
					syncPoint.leave();
					return;
		}

		/* need to adjust len - it is used to set the minimum bytes of
	    	   storage to be requested for each column - but better to
	    	   assume a length if they haven't provided one. */
	    		if (len == 0) {
				// Only exactly 0 is replaced; a negative parsed value is kept and logged as given.
				logMessage("String length not specified - assuming 50 bytes");
	    			len = defaultLen;
			}

	    	/* otherwise, just use what the user specified */
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("Primary table: " + table);
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);

		try {
			
			// A missing driver class jumps to the ClassNotFoundException handler before either
			// rendezvous call is reached.
			Class.forName(driverClass);
			phase="creating connection";
			logMessage("READY TO CONNECT");
					// The two rendezvous calls bracket getConnection, so the connect happens
					// between two sync points shared by all threads of this class.
					syncPoint.rendezvous();
			con = DriverManager.getConnection(url, username, password);
			logMessage("WAS CONNECTED");
				syncPoint.rendezvous();

			// Isolation is set before auto-commit is switched off, and the switch below logs the
			// level the connection reports back rather than the requested isolationLevel.
			con.setTransactionIsolation(isolationLevel);
			con.setAutoCommit(false);

			/* log the isolation level the connection reports */
		
			int currentTIL = con.getTransactionIsolation();

			switch (currentTIL) {
			case Connection.TRANSACTION_READ_UNCOMMITTED:
				logMessage ("Transaction isolation set " +
					"to TRANSACTION_READ_UNCOMMITTED");
				break;
			case Connection.TRANSACTION_READ_COMMITTED:
				logMessage ("Transaction isolation set " +
					"to TRANSACTION_READ_COMMITTED");
				break;
			case Connection.TRANSACTION_REPEATABLE_READ:
				logMessage ("Transaction isolation set " +
					"to TRANSACTION_REPEATABLE_READ");
				break;
			case Connection.TRANSACTION_SERIALIZABLE:
				logMessage ("Transaction isolation set " +
					"to TRANSACTION_SERIALIZABLE");
				break;
			// Reached for TRANSACTION_NONE or any value outside the four standard levels.
			default:
				logMessage ("Transaction isolation set " +
					"to nothing");
				break;
			}


			/* open the out file */
				try {
					// The name is T plus the trimmed threadID plus .out, so a threadID of " 7"
					// gives T7.out. A create failure calls System.exit(1), which ends the whole
					// JVM and skips leave.
					FileOutputStream f = new FileOutputStream("T"+threadID.trim()+".out");
					fHandle = new PrintWriter(f);
			
				}
							
				catch(FileNotFoundException fi) {
					System.err.println("Unexpected out file create error: "+fi.getMessage());
					System.exit(1);
				}


		
			// The table text is concatenated directly into the statement.
			stmtText = "SELECT * from " + table;

				logMessage(stmtText);
			// phase keeps this value through executeQuery and the row loop, so failures there are
			// reported as happening while creating the prepared statement.
			phase="creating prepare statement";	

					pst = con.prepareStatement(stmtText);

					rs = pst.executeQuery();
					rsmd = rs.getMetaData();

					columnTotal = rsmd.getColumnCount();

				// Each row becomes one line of tab-terminated column values in column order, and a
				// null column prints as null. The flush after each line writes it out before the
				// next fetch.
				while (rs.next()) {
					for (int j=1;j<=columnTotal;j++) {
						fHandle.print(rs.getString(j) + "\t");	
					}
					fHandle.println();	
					fHandle.flush(); /* flush to I/O stream */	
				}
					
		} /* end try */
		catch(SQLException ex) {
			System.out.println("Thread failed while " + phase +
				" - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} 
		catch (ClassNotFoundException fex) {
			System.out.println("Unable to instantiate JDBC driver");
			logMessage ("Unable to instantiate JDBC driver");
		}

		catch(Exception e) {
			logMessage("Unexpected exception received");
		} 

		// Runs whether or not the main block failed; the statement is closed before the
		// connection, and an exception from either skips the rest of this block.
		try {
			phase="Close the statement";
			pst.close();
				phase="Close the connection";
			con.close();
		}catch(SQLException ex) {
			System.out.println("Thread failed while " + phase +
				" - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} 
		catch(Exception e) {
			logMessage("Unexpected exception received");
		} 
		// This final leave pairs with the join made in the constructor.
		logMessage ("disconnect");
			syncPoint.leave();
			return;
		} /* end run */

    }
