/*
 * Runs as a worker thread that loops until an exception stops it. Each pass attaches ten databases
 * as named catalogs on one connection, runs the queries in jt1.sql to jt10.sql and writes each
 * query's text and rows to a per-thread output file, then detaches the catalogs. run fills the cdb
 * and catalog fields from argList before the loop, and multi_connect_catalog and
 * multi_disconnect_catalog read them. Each pass keeps the same order: connect the catalogs,
 * recreate the output file, run select_catalog, disconnect. select_catalog handles its own errors,
 * so a failed query does not stop the loop; a failed connect or disconnect does.
 */
package jdbc.mdbq;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

/**
*************************************************************************
* Connects several databases as catalogs into one connection and runs
* the select statements read from the files jt1.sql to jt10.sql against
* them, writing the results to a per-thread output file.
*************************************************************************
*/

public class SelectJoin extends ThreadParent{
	
	/* Database paths and catalog names to connect into. */

	String cdb1 =	"";		
	/**
	 * cdb1 to cdb10 pair by number with catalog1 to catalog10, and each pair forms one connect
	 * statement.
	 */
	String cdb2 = 	"";
	String cdb3 =	"";		
	String cdb4 = 	"";
	String cdb5 =	"";		
	String cdb6 = 	"";
	String cdb7 =	"";		
	String cdb8 = 	"";
	String cdb9 =	"";		
	String cdb10 = 	"";
	/**
	 * The catalog names are used by both the connect and the disconnect statements, so they must
	 * stay unchanged between the two calls in one pass.
	 */
	String catalog1 = "";
	String catalog2 = "";
	String catalog3 = "";
	String catalog4 = "";
	String catalog5 = "";
	String catalog6 = "";
	String catalog7 = "";
	String catalog8 = "";
	String catalog9 = "";
	String catalog10 = "";

	/**
	 * **************************************************************************
	 * Connects each of the ten databases as a catalog, so that the following
	 * select statements can join across them
	 *
	 *****************************************************************************
	 */

	public void multi_connect_catalog(Statement st) throws SQLException, Exception {
		// Each path is put in single quotes and each catalog name is added as is. The ten
		// statements run in order, so if the nth one throws, the earlier catalogs stay connected
		// when the exception reaches run.
		logMessage("Prepare to connect into 1st catalog");
		st.executeUpdate("connect '"+cdb1+"' as catalog "+catalog1);
		logMessage("Prepare to connect into 2nd catalog");
		st.executeUpdate("connect '"+cdb2+"' as catalog "+catalog2);
		logMessage("Prepare to connect into 3rd catalog");
		st.executeUpdate("connect '"+cdb3+"' as catalog "+catalog3);
		logMessage("Prepare to connect into 4th catalog");
		st.executeUpdate("connect '"+cdb4+"' as catalog "+catalog4);
		logMessage("Prepare to connect into 5th catalog");
		st.executeUpdate("connect '"+cdb5+"' as catalog "+catalog5);
		logMessage("Prepare to connect into 6th catalog");
		st.executeUpdate("connect '"+cdb6+"' as catalog "+catalog6);
		logMessage("Prepare to connect into 7th catalog");
		st.executeUpdate("connect '"+cdb7+"' as catalog "+catalog7);
		logMessage("Prepare to connect into 8th catalog");
		st.executeUpdate("connect '"+cdb8+"' as catalog "+catalog8);
		logMessage("Prepare to connect into 9th catalog");
		st.executeUpdate("connect '"+cdb9+"' as catalog "+catalog9);
		logMessage("Prepare to connect into 10th catalog");
		st.executeUpdate("connect '"+cdb10+"' as catalog "+catalog10);
	}


	/**
	 * **************************************************************************
	 * Disconnects all ten catalogs
	 *
	 *****************************************************************************
	 */
	public void multi_disconnect_catalog(Statement st) throws SQLException, Exception {

		// Catalogs are detached in the same order they were attached, using the same names, so a
		// name that failed to connect makes its disconnect throw.
		logMessage("Prepare to disconnect from 1st catalog");
		st.executeUpdate("disconnect catalog "+catalog1);
		logMessage("Prepare to disconnect from 2nd catalog");
		st.executeUpdate("disconnect catalog "+catalog2);
		logMessage("Prepare to disconnect from 3rd catalog");
		st.executeUpdate("disconnect catalog "+catalog3);
		logMessage("Prepare to disconnect from 4th catalog");
		st.executeUpdate("disconnect catalog "+catalog4);
		logMessage("Prepare to disconnect from 5th catalog");
		st.executeUpdate("disconnect catalog "+catalog5);
		logMessage("Prepare to disconnect from 6th catalog");
		st.executeUpdate("disconnect catalog "+catalog6);
		logMessage("Prepare to disconnect from 7th catalog");
		st.executeUpdate("disconnect catalog "+catalog7);
		logMessage("Prepare to disconnect from 8th catalog");
		st.executeUpdate("disconnect catalog "+catalog8);
		logMessage("Prepare to disconnect from 9th catalog");
		st.executeUpdate("disconnect catalog "+catalog9);
		logMessage("Prepare to disconnect from 10th catalog");
		st.executeUpdate("disconnect catalog "+catalog10);

	}
	
	/**
	*************************************************************************
	 * Reads each SQL file, writes the statement to fHandle, executes it
	 * (up to its last ';') and writes every result row tab-separated to
	 * fHandle.
	 *
	 *************************************************************************
	 */
	public void select_catalog(Connection con,PrintWriter fHandle)
	{	
		// iphase names the current step so this method's own handlers can report where it failed.
		String iphase = "";

		PreparedStatement pst = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;

		int TotCol = 0;
	
		// These relative names are resolved against the working directory of the process.
		String [] sqlfilenames = {"jt1.sql", "jt2.sql", "jt3.sql", "jt4.sql", "jt5.sql", 
					"jt6.sql", "jt7.sql", "jt8.sql", "jt9.sql", "jt10.sql"};
		String str="";
		String SQLStmt="";
		StringBuffer sb = null; 


	    logMessage("Start select catalog");
		try 
		{

			for (int i = 0; i < sqlfilenames.length; i++) 
			{

				try
				{
					// A new buffer per file keeps one file's text from carrying into the next; if
					// a file cannot be read, the IOException is ignored and the buffer keeps
					// whatever was read, or stays empty.
					sb = new StringBuffer();
					BufferedReader in = new BufferedReader(new FileReader(sqlfilenames[i]));
					while ((str = in.readLine()) != null) 
					{
						// A newline is added after each line, so the statement keeps its line
						// breaks.
						sb.append(str);
						sb.append("\n");
					}
					in.close();
				}
				catch (IOException e) 
				{ }
				SQLStmt=sb.toString();
				// The full text, semicolon included, goes to the output before it runs, so the
				// file shows the statement even when it fails.
				fHandle.println(SQLStmt);
				fHandle.flush();
				// The text is cut at its last ';', which drops that semicolon and all text after
				// it: "select a from t;\n" becomes "select a from t". If there is no ';' at all,
				// as with an empty buffer, substring(0, -1) throws; the outer catch reports it and
				// the remaining files are skipped.
				SQLStmt = SQLStmt.substring(0, SQLStmt.lastIndexOf(";"));
				
				iphase = "Prepare Statement for select";
				pst = con.prepareStatement(SQLStmt); 
				
				iphase = "Execute select statement";
				rs = pst.executeQuery();

				iphase = "Fetch select statement, and insert";
				rsmd = rs.getMetaData();	
						
				// Column indexes start at 1, so j runs from 1 to TotCol. Every value, the last one
				// too, is followed by a tab, and a null value prints as "null".
				TotCol = rsmd.getColumnCount();
				while(rs.next()) { 
					for(int j=1;j <= TotCol;j++) { 
						fHandle.print(rs.getString(j)+"\t");
						}
					fHandle.println();
					// Flushing after each row keeps the file up to date if the thread stops
					// partway.
					fHandle.flush();
				}
				
				iphase = "Close result set";
				rs.close();

				iphase = "Close select statement";
				pst.close();
				
				SQLStmt="";
				sb = null;
			}
			// This is reached only when all ten files ran without an exception.
			logMessage("Finish select catalog");
		}
		catch (SQLException ex) 
		{
			// An exception ends the whole file loop, but it is not rethrown, so run still goes on
			// to disconnect the catalogs.
			System.out.println("Failed while " + iphase + " - message " + ex.getMessage());
			logMessage("SQL Exception received while "+iphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());	
	    }
		catch(Exception e) { 
			System.out.println("Unexpected exception received in " + iphase);
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}	
				
	}
 

	/**
	 * **************************************************************************
	  This class implements our perpetual joining select statement - in other
	  words, it will just keep connecting the catalogs, running the queries and
	  disconnecting until an exception breaks the loop.

	 *****************************************************************************
	 */
	
	public void run(){
		String username = null;
		String password = null;
		String hostname = null;
		String service  = null;
		String dbname   = null;
		String driverClass = null;
		String url = null;
		String til = null;
		String commitText = null;
	
		Connection con = null;
		Statement  st = null;	

		// READ UNCOMMITTED stays in force unless TIL names another level.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag = false;
		int columnTotal = 0;

		String phase = "";
		PrintWriter fHandle = null;

		
		/* Recover all of the parms passed here into the thread */
		
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		
		dbname   = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service  = (String) argList.get("$service");
		til      = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");

		// A missing cdb or catalog key leaves its field null, and string concatenation then writes
		// "null" into the connect statement.
		cdb1	 = (String) argList.get("cdb1"); 		
		cdb2	 = (String) argList.get("cdb2"); 
		cdb3	 = (String) argList.get("cdb3"); 		
		cdb4	 = (String) argList.get("cdb4"); 
		cdb5	 = (String) argList.get("cdb5"); 
		cdb6	 = (String) argList.get("cdb6"); 
		cdb7	 = (String) argList.get("cdb7"); 
		cdb8	 = (String) argList.get("cdb8"); 
		cdb9	 = (String) argList.get("cdb9"); 
		cdb10	 = (String) argList.get("cdb10"); 

		catalog1	 = (String) argList.get("catalog1"); 
		catalog2	 = (String) argList.get("catalog2"); 
		catalog3	 = (String) argList.get("catalog3"); 
		catalog4	 = (String) argList.get("catalog4"); 
		catalog5	 = (String) argList.get("catalog5"); 
		catalog6	 = (String) argList.get("catalog6"); 
		catalog7	 = (String) argList.get("catalog7"); 
		catalog8	 = (String) argList.get("catalog8"); 
		catalog9	 = (String) argList.get("catalog9"); 
		catalog10	 = (String) argList.get("catalog10"); 

		/* now, process the parms */
		
		if(commitText != null) {
			// Any non-null commit value sets the flag, and it is written to the log below.
			commitFlag = true;
		}
		
		if(til == null) {
			til = "";
		}
		// The codes match without regard to case, e.g. "s" selects SERIALIZABLE.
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
			if(!til.equals("")) {
				System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
				return;
			}
			else {
				System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
				logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
				// An empty TIL keeps the READ UNCOMMITTED default and the thread carries on.
			}
		}

		// These arguments must be non-null. The cdb and catalog arguments are not checked at all.
		if((	(  username.equals("") ) ||
		    (    dbname.equals("") ) ||
		    (  hostname.equals("") ) ||
		    (   service.equals("") )	   ) )
		{
			// Every empty value is named in one message, e.g. an empty host and service give
			// "SelectJoin - missing parameters: hostname service".
			String errorString = "SelectJoin - missing parameters:";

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

			System.out.println(errorString);
			logMessage(errorString); 

			return;
		}
		else {
			/*
			 * Load the JDBC driver class
			 */

			driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
			// The connection goes to the host given in hostname.
			url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;

			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("username: " + username);
			// Only a fixed mask is logged, never the password itself.
			logMessage("password: ********");
			logMessage("Commit: " + commitFlag);

			try {

				Class.forName(driverClass);

				// phase records the current step so the handlers after the loop can report where
				// it failed.
				phase = "creating connection!!!";

				con = DriverManager.getConnection(url, username, password);
				// Isolation is set before auto-commit is turned on; with auto-commit on, each
				// statement commits by itself.
				con.setTransactionIsolation(isolationLevel);

				con.setAutoCommit(true);

				// The level is read back so the log shows what the driver reports; the default
				// case covers any value outside the four constants.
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

				phase = "create statement";
				// This one statement carries every connect and disconnect command in every pass.
				st = con.createStatement();
				/**
				  Loop forever, keep multi_connecting into the designated catalogs and getting 
				  their data - until the loop is broken.

				 */

				while (true)
				{
					/* connect into the various catalogs */
					
					logMessage("Connect Catalog");
					// Catalogs are connected before the queries run so the queries can refer to
					// them by their catalog names.
					phase = "connect into catalogs";
					multi_connect_catalog(st);
					try
					{
						// The per-thread output file is recreated and truncated on every pass, so
						// it holds only the latest pass. The previous writer is closed first.
						if (fHandle != null) {
							fHandle.close();
						}
						// The name comes from the trimmed thread ID, so ID " 3" writes
						// "thread3.out" in the working directory.
						FileOutputStream fout = new FileOutputStream ("thread"+threadID.trim()+".out");
						fHandle = new PrintWriter(fout);
					}
					catch (FileNotFoundException fi) 
					{
						System.err.println ("Unexpected out file create error: " + fi.getMessage());
						// System.exit ends the whole process, not just this thread.
						System.exit(1);
					}
					catch (IOException e) 
					{
						System.err.println ("Unexpected I/O exception: " + e.getMessage());
						System.exit(1);
					}
					// select_catalog catches its own exceptions, so the disconnect below runs even
					// when a query fails.
					select_catalog(con, fHandle);
				
					logMessage("Disconnect Catalog");
					phase = "disconnect catalogs";
					// Detaching every pass frees the catalog names for the next pass's connect; a
					// failure here throws out of the loop to the handlers below.
					multi_disconnect_catalog(st);
				}
			}
			catch(SQLException ex) {
				// Leaving the endless loop is possible only through an exception caught here or
				// through System.exit.
				System.out.println("Failed while " + phase + " - message " + ex.getMessage());
				logMessage("SQL Exception received while "+phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());	
			}
			catch(ClassNotFoundException fex) {
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver"); 
			}
			catch(Exception e) {
				System.out.println("Unexpected exception received in " + phase);
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}

			try {
				phase = "close the statement";
				// The statement is closed before the connection; if that close throws, the
				// connection close is skipped.
				st.close();
				phase = "close the connection";
				con.close();
			}
			catch(SQLException ex) 
			{
				System.out.println("Failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received in "+phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());	
			}
			catch(Exception e) { 
				System.out.println("Unexpected exception received in " + phase);
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}

			return;
		}
	}
}
