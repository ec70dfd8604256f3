/*
 * Runs as one of several threads that read a table while another transaction rolls back inserts
 * into it. With task select, a thread connects two catalogs on one connection, waits at the shared
 * rendezvous, then reads the table through each catalog into thread<ID>.out. With task insertro, a
 * thread inserts rows in one uncommitted transaction, calls rendezvous and rolls back, so the
 * readers run against the rollback. Threads join the static syncPoint only after their parameters
 * validate, and leave it before closing their statement and connection.
 */
package jdbc.mdbq;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class rollbackconflictmdbq extends ThreadParent
{
	
	/**
	 * Static, so every rollbackconflictmdbq thread shares this Rendezvous; it is separate from the
	 * one in resourcemdbq.
	 */
	static Rendezvous syncPoint = new Rendezvous();

	/**
	 * Writes the query text, then one line per row with each column followed by a tab. Unlike run,
	 * this method catches its own exceptions, so a failed query is logged and the caller goes on
	 * to the next one. Assigning pst here does not change the caller's variable.
	 */
	private void doSelect(PreparedStatement pst,
                   Connection con,
                   String selectStr,
                   PrintWriter fHandle)
    {
		ResultSet srs = null;
		ResultSetMetaData rsmd = null;
		int TotCol = 0;
        // sphase tracks the step inside this method, separately from run's phase, for the handler
        // messages below.
        String sphase = "";
		try {
                        fHandle.println(selectStr);
                        fHandle.flush();
						logMessage(selectStr);

						sphase = "prepare statement in doSelect";
                        pst = con.prepareStatement(selectStr);
						sphase = "execute statement in doSelect";
                        srs = pst.executeQuery();
                        rsmd = srs.getMetaData();
                        // Columns are numbered from 1, so a two-column row prints two
                        // tab-terminated values before the line break.
                        TotCol = rsmd.getColumnCount();
                        while (srs.next())
                       {
                           for (int j=1; j<=TotCol; j++)
                           {
                               fHandle.print(srs.getString(j) + "\t");
                           }
                               fHandle.println();
                               fHandle.flush();
                       }
		       srs.close();
		       pst.close();
		} catch (SQLException ex) {
                                  System.out.println("Failed while " + sphase + " - message " + ex.getMessage());
                                  logMessage("SQL Exception received while " + sphase);
                                  logMessage("SQLState: " + ex.getSQLState());
                                  logMessage("Message:  " + ex.getMessage());
                                  logMessage("Error Code:   " + ex.getErrorCode());
		} catch (Exception e)	{
                System.out.println("Unexpected exception received in " + sphase);
                logMessage("Unexpected exception received");
                e.printStackTrace();
        }
    }
	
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
		String task = "";
		String table = "";
		String cdb1 = "";
		String cdb2 = "";
		String catalog1 = "";
		String catalog2 = "";
		Connection con = null;
		ResultSet rs = null;
		Statement st = null;
		PreparedStatement pst = null;
		// Default used when no TIL is given.
		int	isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag = false;
		String phase = "";
		String parmTranslated = "";
		BufferedReader in = null;
		PrintWriter fHandle = null;

		// Get value from property
		username = (String)argList.get("username");
		password = (String)argList.get("password");
		dbname   = (String)argList.get("dbname");
		hostname = (String)argList.get("host");
		service  = (String)argList.get("service");
		driverClass = (String)argList.get("driver");
		til = (String)argList.get("TIL");
		commitText  = (String)argList.get("commit");
		task  = (String)argList.get("task");
		table  = (String)argList.get("table");
		cdb1	= (String)argList.get("cdb1");
		cdb2	= (String)argList.get("cdb2");
		catalog1 = (String)argList.get("catalog1");
		catalog2 = (String)argList.get("catalog2");

		// Validate parameter

		if (commitText != null)
		{
			// Any value for commit sets the flag, which is only written to the log.
			commitFlag = true;
		}
		
		// An absent TIL becomes empty so the equalsIgnoreCase checks can run.
		if (til == null)
		{
			til = "";
		}
		// Codes match ignoring case: RU, RC, RR and S map to the four JDBC levels, so s gives
		// TRANSACTION_SERIALIZABLE.
		if (til.equalsIgnoreCase("RU"))	{
			isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
		} else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
		} else if (til.equalsIgnoreCase("S")) {
			isolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
		} else {
			// An unknown non-empty code returns without calling leave; none is needed, since this
			// class joins syncPoint only after validation passes.
			if (! til.equals(""))	{
				System.out.println("Thread " + threadID+ "Invalid transaction isolation level specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
				return;
			}
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// Every listed value must be non-empty and a driver must be given; otherwise the else
		// branch names each empty one.
		if (! username .equals("") &&
			! dbname .equals("") &&
			! hostname .equals("") &&
			! service .equals("") &&
			! task .equals("") &&
			! table .equals("") &&
			! cdb1.equals("") &&
			! cdb2.equals("") &&
			! catalog1 .equals("") &&
			! catalog2 .equals("") &&
			driverClass != null) {
			// Joining here, after validation, means a thread with bad parameters never enters the
			// group and never has to leave it.
			syncPoint.join();
			url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("username: " + username);
			logMessage("password: ********");
			logMessage("Commit: " + commitFlag);
			logMessage("task: " + task);
			logMessage("table: " + table);
		
	try
	{
			Class.forName(driverClass);
				   
			//Use the DriverManager class to connect to your database
			phase = "creating connection!!!";
			con = DriverManager.getConnection(url, username, password);
			con.setTransactionIsolation(isolationLevel) ;
			// With auto-commit off, all insertro inserts form one transaction that the later
			// rollback undoes as a whole.
			con.setAutoCommit(false);
					  
			// Reads back the level the driver actually applied and logs it.
			int currentTIL = con.getTransactionIsolation() ;
			
			switch (currentTIL){
				case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");											break;
				case java.sql.Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					break;
				case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
					logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
					break;
				case java.sql.Connection.TRANSACTION_SERIALIZABLE:
					logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
					break;
				default:
					logMessage("Transaction isolation set to nothing");
			}
			// select matches ignoring case, while insertro below and the closing block compare
			// exactly.
			if (task.equalsIgnoreCase("select")) {
				try {
					// Only select threads create an output file, named from the trimmed threadID;
					// a failure to create it ends the whole JVM.
					java.io.FileOutputStream f = new java.io.FileOutputStream("thread"+ threadID.trim() + ".out");
					fHandle = new PrintWriter(f); 
				}
				catch (java.io.FileNotFoundException fi) {
					System.err.println("Unexpected out file create error: " + fi.getMessage());
					System.exit(1);
				}
				catch (java.io.IOException e)
				{
					System.err.println("Unexpected I/O exception: " + e.getMessage());
					System.exit(1);
				}	
			
				// With cdb1 a.db, catalog1 c1 and table t this gives connect 'a.db' as catalog c1
				// and select * from c1.t order by c1.t.id; the second pair is built the same way
				// from cdb2 and catalog2.
				String conStr1    = "connect '" + cdb1 + "' as catalog " + catalog1 ;
				String conStr2    = "connect '" + cdb2 + "' as catalog " + catalog2 ;
				String stmtText1 = "select * from " + catalog1 + "." + table + " order by " + catalog1 + "." + table + ".id";
				String stmtText2 = "select * from " + catalog2 + "." + table + " order by " + catalog2 + "." + table + ".id";
				String[] STexts = new String[] {stmtText1,stmtText2}; 
				phase = "creating statement";
				st = con.createStatement();
				logMessage(conStr1);
				fHandle.println(conStr1);
				phase = "executeUpdate " + conStr1;
				st.executeUpdate(conStr1);
				logMessage(conStr2);
				fHandle.println(conStr2);
				phase = "executeUpdate " + conStr2;
				// Both catalogs are connected on the same connection before the wait, so the reads
				// after the rendezvous need no connect step.
				st.executeUpdate(conStr2);
				fHandle.flush();
				logMessage("Wait here until the tables are rollback");
				fHandle.println("Wait here until the table are rollback");
				// Pairs with the insert thread's rendezvous, which it makes just before its
				// rollback, so per the log text the selects below run while the table is being
				// rolled back.
				syncPoint.rendezvous();
				// Both queries run in turn; since doSelect logs its own errors, a failure on the
				// first still lets the second run.
				for (int i = 0; i<STexts.length; i++) {
					phase = "Execute prepare statement " + STexts[i];
					doSelect(pst,con ,STexts[i], fHandle);
				}
				phase = "close the file handle";
				fHandle.close();
				} 
			else if (task.equals("insertro")) {
				// Two placeholders: an int id and a text value.
				String stmtText = "insert into " + table + " values(?,?)";
				logMessage(stmtText);
				phase = "Prepare statement for direct insert";
				pst = con.prepareStatement(stmtText);
				// i runs from 101 to 200000 inclusive, so 199,900 rows are inserted; row 101 gets
				// (101, Auxiliary Record 101). Nothing is committed, because auto-commit is off.
				for (int i=101; i<= 200000 ; i++) {
					phase = "Set values";
					pst.setInt(1,i);
					pst.setString(2,"Auxiliary Record " + Integer.toString(i));
					phase = "Execute direct insert";
					pst.executeUpdate();
				}
					logMessage("direct insert done, now rollback the transaction");
					logMessage("Let other clients try to select the same table while  rolling back");
					// The rendezvous comes after every insert has run and before the rollback, so
					// the select threads read the table as the rollback starts.
					syncPoint.rendezvous();
					phase = "roll back transaction";
					con.rollback();
			}
	}
				   

					  
	catch (SQLException ex) {
			System.out.println("Failed while " + phase + " - message " + ex.getMessage());
                                  logMessage("SQL Exception received while " + phase);
                                  logMessage("SQLState: " + ex.getSQLState());
                                  logMessage("Message:  " + ex.getMessage());
                                  logMessage("Error Code:   " + ex.getErrorCode());
	} catch (ClassNotFoundException fex) {
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
	} catch (Exception e) {
			System.out.println("Unexpected exception received in " + phase);
			logMessage("Unexpected exception received");
					   e.printStackTrace();
	   }

 /* Close database connection */
	 try {
					// Here leave comes first, before the statement and connection are closed.
					phase= "Leave synchronize ...";
					syncPoint.leave();
					// The statement to close follows the task: select threads created st, and
					// insertro threads prepared pst.
					if (task.equals("select")) {
						phase = "close the statement";
						st.close();
					} else {
						phase = "close the prepare statement";
						pst.close();
					}
					phase = "close the connection";
					logMessage("Close connection and exit program!");
					con.close();

	  	  
	     } catch (SQLException ex) {
			System.out.println("Failed while " + phase + " - message: " + ex.getMessage());
                                  logMessage("SQL Exception received while " + phase);
                                  logMessage("SQLState: " + ex.getSQLState());
                                  logMessage("Message:  " + ex.getMessage());
                                  logMessage("Error Code:   " + ex.getErrorCode());
		  } catch (Exception e) {
				System.out.println("Unexpected exception received in " + phase);
                                  logMessage("Unexpected exception received");
                                  e.printStackTrace();
        }
			return;
    }
	else {
		// Appends each empty parameter, so an empty cdb2 and catalog2 give rollbackconflictmdbq -
		// missing parameters: cdb2 catalog2.
		String errorString = "rollbackconflictmdbq - missing parameters:";
		if (username.equals(""))	{
				errorString += " username";
		}
		if (dbname.equals("")) {
			errorString += " dbname";
		}
		if (hostname.equals(""))	{
			errorString += " hostname";
		}
		if (service.equals(""))	{
			errorString += " service";
		}
		if (task.equals(""))	{
			errorString += " task";
		}
		if (table.equals(""))	{
			errorString += " table";
		}
		if (cdb1.equals(""))	{
			errorString += " cdb1";
		}
		if (cdb2.equals(""))	{
			errorString += " cdb2";
		}
		if (catalog1.equals(""))	{
			errorString += " catalog1";
		}
		if (catalog2.equals(""))	{
			errorString += " catalog2";
		}
		if (driverClass == null)	{
			errorString += " driver";
		}
		// No leave here, since this thread never joined.
		System.out.println(errorString);
		logMessage(errorString);
		}
	}
	
}
