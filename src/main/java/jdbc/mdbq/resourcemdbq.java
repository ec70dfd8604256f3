/*
 * Runs as one of several threads that read the same table, either directly or through a catalog
 * connection, and writes the rows to a per-thread output file. run reads its settings from
 * argList, maps TIL to a JDBC isolation level, builds the connection URL and then branches on
 * connectas. A direct client selects first and then calls rendezvous. A catalog client calls
 * rendezvous first, and only then issues a connect-as-catalog statement and selects through that
 * catalog. All threads share the static syncPoint: each joins in the constructor, calls rendezvous
 * again before closing its connection, and calls leave after closing.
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

public class resourcemdbq extends ThreadParent
{
	
	/**
	 * Static, so every resourcemdbq thread shares this one Rendezvous, and all join, rendezvous
	 * and leave calls in this class go to it.
	 */
	static Rendezvous syncPoint = new Rendezvous();

     /**
      * Joining in the constructor counts the thread in the group before it runs, so run leaves it
      * also when it returns early on bad parameters.
      */
     public resourcemdbq() {
          // join the synchronization group
           syncPoint.join();
     }

	/**
	 * Echoes selectStr to fHandle, runs it as a prepared query and prints each row on its own
	 * line, with every column followed by a tab and a flush after each row. The pst argument is
	 * only a local slot: assigning it here leaves the caller's variable unchanged. Exceptions are
	 * not caught here and propagate to run's handlers.
	 */
	private void doSelect(PreparedStatement pst,
                   Connection con,
                   String selectStr,
                   PrintWriter fHandle)
                 throws SQLException, Exception
    {
		ResultSet srs = null;
		ResultSetMetaData rsmd = null;
		int TotCol = 0;
                        // Writing the query text first puts a header before its rows, so the
                        // output file shows which query produced them.
                        fHandle.println(selectStr);
                        fHandle.flush();
                        pst = con.prepareStatement(selectStr);
                        srs = pst.executeQuery();
                        rsmd = srs.getMetaData();
                        // The column count is read once, and JDBC numbers columns from 1, so the
                        // loop runs 1..TotCol. A row (7, abc) prints 7 and abc, each followed by a
                        // tab; a SQL NULL prints as null because getString returns null.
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
    }        
	


	/**
	 * The invalid-TIL return, the missing-parameter branch and the normal end each call
	 * syncPoint.leave, matching the join made in the constructor.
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
		String connectas = "";
		String table = "";
		String cdb = "";
		String catalog = "";
		Connection con = null;
		ResultSet rs = null;
		Statement st = null;
		PreparedStatement pst = null;
		// Default used when no TIL is given.
		int	isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag = false;
		String phase = "";
		String parmTranslated = "";
		String stmtText = "";
		String conStr = "";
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
		connectas  = (String)argList.get("connectas");
		table  = (String)argList.get("table");
		cdb		= (String)argList.get("cdb");
		catalog = (String)argList.get("catalog");

		// Validate parameters

		if (commitText != null)
		{
			// Any value for commit, even an empty one, sets the flag; in this class the flag is
			// only written to the log.
			commitFlag = true;
		}

		// An absent TIL becomes empty, so the equalsIgnoreCase checks below can run and the empty
		// case reaches the default message.
		if (til == null)
		{
			til = "";
		}
		// Codes are matched ignoring case: RU, RC, RR and S select the four JDBC levels, so rc
		// gives TRANSACTION_READ_COMMITTED.
		if (til.equalsIgnoreCase("RU"))	{
			isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
		} else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
		} else if (til.equalsIgnoreCase("S")) {
			isolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
		} else {
			// A non-empty unknown code such as X stops the thread before any connection is made;
			// leave is called first because the constructor has already joined syncPoint.
			if (! til.equals(""))	{
				System.out.println("Thread " + threadID+ "Invalid transaction isolation level specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
				syncPoint.leave();
				return;
			}
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// Every listed value must be non-empty and a driver class must be given; otherwise the
		// else branch reports each one that is missing.
		if (! username.equals("") &&
			! dbname.equals("") &&
			! hostname.equals("") &&
			! service.equals("") &&
			! connectas.equals("") &&
			! table.equals("") &&
			! cdb .equals("") &&
			! catalog .equals("") &&
			driverClass != null) {
			url = "jdbc:datadirect:openedge://" + hostname + ":" + service
					+ ";databaseName=" + dbname;
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("username: " + username);
			logMessage("password: ********");
			logMessage("Commit: " + commitFlag);
			logMessage("connectas: " + connectas);
			logMessage("table: " + table);
		
	try
	{
		// A catalog client calls rendezvous before loading the driver or connecting, while a
		// direct client calls it only after its select. This call is therefore paired with that
		// one, and catalog reads begin after the direct reads have run.
		if (connectas.equalsIgnoreCase("catalog")) {
						// if I am the catalog client find someone else as connect client 
			logMessage("Wait here for other clients directly connect into the auxiliary db");
			syncPoint.rendezvous();
		}
			// Loads the driver class by name; if it is missing, ClassNotFoundException goes to its
			// own handler below.
			Class.forName (driverClass);
				   
			//Use the DriverManager class to connect to your database
			phase = "creating connection!!!";
			// phase names the current step so the handlers can report where a failure happened.
			con = DriverManager.getConnection(url, username, password);
			con.setTransactionIsolation(isolationLevel) ;
			// Auto-commit is off, so the statements below run inside one transaction on this
			// connection.
			con.setAutoCommit(false);
					  
			// Reads back the level the driver actually applied, which can differ from the one
			// requested, and logs it.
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
			try {
				// Output goes to thread<ID>.out in the working directory, with threadID trimmed,
				// so an ID of " 3" writes thread3.out. Failing to create the file exits the whole
				// JVM, ending the other threads too.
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

			if (connectas.equalsIgnoreCase("catalog")) {
			// With cdb aux.db, catalog c1 and table t this builds connect 'aux.db' as catalog c1
			// and select * from c1.t order by c1.t.ID.
			conStr    = "connect '" + cdb + "' as catalog " + catalog ;
			stmtText = "select * from " + catalog + "." + table + " order by " + catalog + "." + table + ".ID";
			phase = "creating statement";
			st = con.createStatement();
			logMessage(conStr);
			fHandle.println(conStr);
			phase = "executeUpdate " + conStr;
			// The connect statement runs as an update on st before the select, whose table names
			// carry the catalog prefix.
			st.executeUpdate(conStr);
			fHandle.flush();
			doSelect(pst, con , stmtText, fHandle);
			phase = "close statement st";
			st.close() ;
			} else {
				// A direct client reads the unqualified table, ordered by ID like the catalog
				// read, so the output files line up row by row.
				stmtText = "select * from " + table + " order by ID";
				doSelect(pst, con, stmtText, fHandle);
				logMessage("Flag to let catalog clients connect");
				// Reached only after the select succeeds; an exception above skips this call and
				// goes to the handlers.
				syncPoint.rendezvous();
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
	  				// Direct and catalog threads all call rendezvous here; per the log text, each
	  				// keeps its connection open until all clients have finished.
	  				logMessage("Remain connect here till all clients finish task");
					syncPoint.rendezvous();	
					phase = "close the connection";
					con.close();
					phase= "Leave synchronize ...";
					// leave comes after the connection is closed and balances the join made in the
					// constructor.
					syncPoint.leave();
	  	  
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
		// Appends the name of each empty parameter, so an empty table and cdb give resourcemdbq -
		// missing parameters: table cdb.
		String errorString = "resourcemdbq - missing parameters:";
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
		if (connectas.equals(""))	{
			errorString += " connectas";
		}
		if (table.equals(""))	{
			errorString += " table";
		}
		if (cdb.equals(""))	{
			errorString += " cdb";
		}
		if (catalog.equals(""))	{
			errorString += " catalog";
		}
		if (driverClass == null)	{
			errorString += " driver";
		}
		System.out.println(errorString);
		logMessage(errorString);
		// Leaves so the group no longer counts a thread that will not reach any rendezvous.
		syncPoint.leave();
		}
	}
	
}
