/*
 * Runs as one worker thread on ThreadParent that reads its settings from argList, validates them
 * and runs a fixed query whose form depends on the URL. If officesdb appears in the URL, it
 * connects to that database, attaches salesrepsdb on the same connection as catalog sreps and
 * joins across both catalogs. Otherwise it connects straight to the URL and queries only pub.reps.
 * Result rows go to a per-thread output file. The static syncPoint is joined by the constructor,
 * met twice inside run, and left on early returns and at the end.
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

public class authmdbqordir extends ThreadParent {

    /**
     * Being static, this one Rendezvous object is shared by every authmdbqordir instance in the
     * JVM.
     */
    static Rendezvous syncPoint = new Rendezvous();

    public authmdbqordir() {
	super();
	syncPoint.join();
	return;
    }

    public void run() {
	    String username = null;
	    String password = null;
	    String hostname = null;
	    String driverClass = null;
	    String url = null;
	    String til = null;
	    String commitText = null;
	    String lenText = null;

	    // The only connection made; on the officesdb path it also carries the attached sreps
	    // catalog.
	    Connection con1 = null;	  
	    PreparedStatement pst1 = null;
	    ResultSet rs1 = null;
	    PreparedStatement pst2 = null;
		ResultSetMetaData rsmd = null;

	    int i = 0; 
	    // Kept when TIL is absent or empty, and replaced only by RU, RC, RR or S, matched
	    // case-insensitively.
	    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	    int len = 0;
	    int defaultLen = 50;
		int columnTotal = 0;
	    boolean commitFlag = false;
	    String stmtText = "";
	    String phase = "";
	    String parmTranslated = "";
		PrintWriter fHandle = null;

		hostname = (String) argList.get("$host");
		driverClass = (String) argList.get("driver");
	    url = (String) argList.get("url");
		lenText = (String) argList.get("len");
		til = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");
		username = (String) argList.get("username");
		password = (String) argList.get("password");

		try {
			parmTranslated="len";
			// A non-numeric len leaves the rendezvous and ends the thread, while a missing len
			// keeps 0 and later becomes 50.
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
		// Any commit value sets commitFlag; only its absence leaves it false.
		if (commitText != null) commitFlag = true;

		// An absent or empty TIL keeps READ UNCOMMITTED.
		if (til == null) til = "";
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
	
		// Here username and hostname must be non-empty, while driver and url only need to be
		// present; no table or database name is read, because both queries are fixed in the code.
		if (username == null || username.equals("") || hostname.equals("") ||
		    		driverClass==null ||
				url == null) {
		    		String errorString = new String ("authmdbqordir - missing parameters:");
		    		if (username == null || username.equals("")) { errorString = errorString +
				    		" username"; }
		    		if (hostname.equals("")) { errorString = errorString +
				    		" hostname"; }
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
				// Only exactly 0 is replaced; a negative parsed value is kept as given.
				logMessage("String length not specified - assuming 50 bytes");
	    			len = defaultLen;
			}

	    	/* otherwise, just use what the user specified */
		logMessage("Username: " + username);
		logMessage("Host:     " + hostname);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);

		try {
			
			Class.forName(driverClass);

			// indexOf(...) > 0 needs officesdb somewhere after the first character, so a URL
			// ending in /officesdb qualifies, while one that begins with officesdb takes the other
			// branches. The same test is repeated at each branch on an unchanged url, so the three
			// choices agree.
			if (url.indexOf("officesdb")>0) {
				phase="About to make connection to officesdb database";
				logMessage("READY TO CONNECT OFFICESDB DATABASE");
					con1 = DriverManager.getConnection(url, username, password);
					logMessage("WAS CONNECTED");

					con1.setTransactionIsolation(isolationLevel);
					con1.setAutoCommit(false);
			}

			/* open the out file */
				try {
					// The name is T plus the trimmed threadID plus .out; a create failure calls
					// System.exit(1), which ends the whole JVM and skips leave.
					FileOutputStream f = new FileOutputStream("T"+threadID.trim()+".out");
					fHandle = new PrintWriter(f);
			
				}
							
				catch(FileNotFoundException fi) {
					System.err.println("Unexpected out file creation error: "+fi.getMessage());
					System.exit(1);
				}
			
			/* wait for the other threads before connecting the second database */
			syncPoint.rendezvous();

			// On this path the second database gets no new Connection. The connect statement runs
			// on con1, which lets the later query name sreps.pub.reps and officesdb.pub.offices in
			// one statement.
			if (url.indexOf("officesdb")>0) {
				phase="About to prepare salesreps database catalog connection";
				logMessage("READY TO CONNECT SALESREPSDB DATABASE AS CATALOG");
					stmtText = "connect './salesrepsdb' as catalog sreps";
				logMessage(stmtText);

				// pst1 is created only on this path, so it stays null otherwise, which is why the
				// close step tests it.
				pst1 = con1.prepareStatement(stmtText,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);

				phase="About to execute salesrepdb catalog connection";
				pst1.executeUpdate();
					logMessage("WAS CONNECTED");
		     }
			else {
				// Without officesdb in the URL, the only connection is made here, after the first
				// rendezvous, and gets the same isolation and auto-commit settings.
				phase="About to make connection to salesrepsdb database";
				logMessage("READY TO CONNECT SALESREPSDB DATABASE");
					con1 = DriverManager.getConnection(url, username, password);
					logMessage("WAS CONNECTED");

					con1.setTransactionIsolation(isolationLevel);
					con1.setAutoCommit(false);
			}
		
				phase="About to prepare connection query";
						
				if (url.indexOf("officesdb")>0) {
					// Joins reps to offices on office = name, keeps the Boston rows and sorts by
					// rep name descending, giving two columns: rep name and office name.
					stmtText = "select sreps.pub.reps.repname, officesdb.pub.offices.name from sreps.pub.reps, officesdb.pub.offices where sreps.pub.reps.office = officesdb.pub.offices.name and sreps.pub.reps.office = 'Boston' order by sreps.pub.reps.repname desc";
				}
				else {
					// Uses the same filter and order on pub.reps alone. Its second column is
					// reps.office, which the join makes equal to the office name, so both paths
					// write rows of the same shape.
					stmtText = "select pub.reps.repname, pub.reps.office from pub.reps where pub.reps.office = 'Boston' order by pub.reps.repname desc";
				}
				// The second sync point is reached once the connection and any catalog attach are
				// done, and before the query is prepared.
				syncPoint.rendezvous();
					logMessage(stmtText);

					pst2 = con1.prepareStatement(stmtText);
			
					// A failure in executeQuery or in the row loop is reported under this phase.
					phase="About to execute the connection query";
					rs1 = pst2.executeQuery();
					rsmd = rs1.getMetaData();
					columnTotal = rsmd.getColumnCount();

					// Each row becomes one line of tab-terminated column values, flushed before
					// the next fetch.
					while (rs1.next()) {
						for (int j=1;j<=columnTotal;j++) {
							fHandle.print(rs1.getString(j) + "\t");	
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

		// pst1 is closed only if it was created, while pst2, rs1 and con1 are closed without a
		// check; the first exception skips the remaining closes.
		try {
			phase="About to close statements, result sets and connections";
			if (pst1 != null) { pst1.close(); }
				pst2.close();
			
			rs1.close();
			con1.close();
		} catch(SQLException ex) {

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
		logMessage ("disconnected");
			// This final leave pairs with the join made in the constructor.
			syncPoint.leave();
			return;
	    }
    }
