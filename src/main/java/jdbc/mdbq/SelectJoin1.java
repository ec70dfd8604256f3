/*
 * Reads connection settings and ten database/catalog name pairs from argList, opens an OpenEdge
 * JDBC connection with the requested isolation level and autocommit on, then attaches the ten
 * databases as named catalogs through one Statement. It next runs the queries stored in jt1.sql to
 * jt10.sql through select_catalog, writing each query text and its tab-separated rows to a
 * per-thread output file. Finally it detaches the catalogs and closes the statement and
 * connection. The cdb and catalog fields are filled by run before either catalog method is called,
 * so connect, select and disconnect must run in that order on the same connection.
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

public class SelectJoin1 extends ThreadParent
{
	/**
	 * Database names for the ten catalogs, filled from the argList keys cdb1 to cdb10 in run; each
	 * is put inside single quotes in a connect statement.
	 */
	String cdb1 = ""; 
	String cdb2 = ""; 
	String cdb3 = ""; 
	String cdb4 = ""; 
	String cdb5 = ""; 
	String cdb6 = ""; 
	String cdb7 = ""; 
	String cdb8 = ""; 
	String cdb9 = ""; 
	String cdb10 = ""; 

	/**
	 * Catalog aliases paired by number with the cdb fields; the same alias is used to connect and
	 * later to disconnect.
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
        * Attaches each database as its catalog alias, from 1 to 10 in order; with cdb1 "sales" and
        * catalog1 "s1" the first statement is connect 'sales' as catalog s1. A failing connect
        * throws straight out, so later catalogs are not attached and run's catch skips both the
        * selects and the disconnects.
        */
       public void multi_connect_catalog(Statement st) throws SQLException, Exception
        {
		logMessage("Prepare to connect into 1st catalog");
		st.executeUpdate("connect '" + cdb1 + "' as catalog " + catalog1);
		logMessage("Prepare to connect into 2nd catalog");
		st.executeUpdate("connect '" + cdb2 + "' as catalog " + catalog2);
		logMessage("Prepare to connect into 3rd catalog");
		st.executeUpdate("connect '" + cdb3 + "' as catalog " + catalog3);
		logMessage("Prepare to connect into 4th catalog");
		st.executeUpdate("connect '" + cdb4 + "' as catalog " + catalog4);
		logMessage("Prepare to connect into 5th catalog");
		st.executeUpdate("connect '" + cdb5 + "' as catalog " + catalog5);
		logMessage("Prepare to connect into 6th catalog");
		st.executeUpdate("connect '" + cdb6 + "' as catalog " + catalog6);
		logMessage("Prepare to connect into 7th catalog");
		st.executeUpdate("connect '" + cdb7 + "' as catalog " + catalog7);
		logMessage("Prepare to connect into 8th catalog");
		st.executeUpdate("connect '" + cdb8 + "' as catalog " + catalog8);
		logMessage("Prepare to connect into 9th catalog");
		st.executeUpdate("connect '" + cdb9 + "' as catalog " + catalog9);
		logMessage("Prepare to connect into 10th catalog");
		st.executeUpdate("connect '" + cdb10 + "' as catalog " + catalog10);

        }
    	
	/**
	 * Detaches the catalogs by alias in the same 1 to 10 order; an exception stops at that catalog
	 * and leaves the rest attached.
	 */
	public void multi_disconnect_catalog(Statement st) throws SQLException, Exception
        {
                logMessage("Prepare to disconnect from 1st catalog");
                st.executeUpdate("disconnect catalog " + catalog1);
                logMessage("Prepare to disconnect from 2nd catalog");
                st.executeUpdate("disconnect catalog " + catalog2);
                logMessage("Prepare to disconnect from 3rd catalog");
                st.executeUpdate("disconnect catalog " + catalog3);
                logMessage("Prepare to disconnect from 4th catalog");
                st.executeUpdate("disconnect catalog " + catalog4);
                logMessage("Prepare to disconnect from 5th catalog");
                st.executeUpdate("disconnect catalog " + catalog5);
                logMessage("Prepare to disconnect from 6th catalog");
                st.executeUpdate("disconnect catalog " + catalog6);
                logMessage("Prepare to disconnect from 7th catalog");
                st.executeUpdate("disconnect catalog " + catalog7);
                logMessage("Prepare to disconnect from 8th catalog");
                st.executeUpdate("disconnect catalog " + catalog8);
                logMessage("Prepare to disconnect from 9th catalog");
                st.executeUpdate("disconnect catalog " + catalog9);
                logMessage("Prepare to disconnect from 10th catalog");
                st.executeUpdate("disconnect catalog " + catalog10);
        }
	
	/**
	 * Runs ten stored queries against the catalogs attached by multi_connect_catalog and writes
	 * each query text followed by its rows to fHandle. It handles its own SQL and other
	 * exceptions, so run always goes on to disconnect afterwards.
	 */
	public void select_catalog(Connection con, PrintWriter fHandle)
	{
		String iphase = "";
		PreparedStatement pst = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int TotCol = 0;
		String SQLStmt ;
		// Fixed file names, opened relative to the working directory and run in this order.
		String []sqlfilenames = {"jt1.sql", "jt2.sql", "jt3.sql", "jt4.sql", "jt5.sql", "jt6.sql", "jt7.sql","jt8.sql", "jt9.sql", "jt10.sql"};
		String str = "";
		StringBuffer sb = null;
		SQLStmt = "";
		logMessage("Start select catalog");
		try
		{
			for (int i=0; i<sqlfilenames.length; i++)
			{
				// A new buffer is made per file; a read error is swallowed, so the query is built
				// from whatever lines were read before it.
				try
				{
					sb = new StringBuffer();
					BufferedReader in = new BufferedReader(new FileReader(sqlfilenames[i]));
					
					while ((str = in.readLine()) != null)
					{ sb.append(str); sb.append("\n");}
					in.close();
				} catch (IOException ie){}
				
				// Each line was appended with a trailing newline, so the text keeps the file's
				// line layout.
				SQLStmt=sb.toString();
				// The query text is echoed before its rows so the output shows which query
				// produced them.
				fHandle.println(SQLStmt);
				fHandle.flush();
				//get rid of the last ;
				SQLStmt = SQLStmt.substring(0, SQLStmt.lastIndexOf(";"));
				// The text was cut just before its last semicolon, e.g. "select a from t;\n"
				// becomes "select a from t"; a file with no semicolon makes that cut throw, which
				// the generic handler reports and which ends the loop. iphase records the current
				// step for the error messages below.
				iphase = "Prepare Statement for select";
				pst = con.prepareStatement(SQLStmt);
				iphase = "Execute select statement";
				rs = pst.executeQuery();
				
				iphase = "Fetch select statement, and insert";
				rsmd = rs.getMetaData();
				// The column count from the metadata bounds the 1-based column loop below.
				TotCol = rsmd.getColumnCount();

				while (rs.next())
				{
					for (int j=1; j<=TotCol; j++)
					{
						// A tab follows every column, including the last; a SQL NULL comes back
						// from getString as null and prints as "null".
						fHandle.print(rs.getString(j) + "\t");
					}
					fHandle.println();
					// Flushing after each row keeps the file current even if a later query fails.
					fHandle.flush();
				}
				
				iphase = "Close result set";
				rs.close();
				iphase = "Close select statement";
				pst.close();
				// Resets the per-file state before the next file is read.
				SQLStmt="";
				sb = null;
			}
			logMessage("Finish select catalog");
		}
		catch (SQLException ex)
		{
			// Any exception ends the whole loop, so the remaining files are not run.
			System.out.println("Failed while " + iphase + " - message " + ex.getMessage());
			logMessage ("SQL Exception received while " + iphase);
			logMessage ("SQLState: " + ex.getSQLState());
			logMessage ("Message:  " + ex.getMessage());
			logMessage ("Error Code:   " + ex.getErrorCode());
		}
		catch (Exception e)
		{
			System.out.println("Unexpected exception received in " + iphase);
			logMessage ("Unexpected exception received");
			e.printStackTrace();
		}
	}

	// Thread begins
	public void run()
	{
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		String til = null;
		String commitText = null;
		
		Connection con= null;
		Statement st = null;
		// Default level, kept when TIL is missing or empty.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

		// Set when any commit value is given, but it is only logged; autocommit is turned on
		// regardless.
		boolean commitFlag = false;
		int columnTotal = 0;
	
		String phase = "";
		PrintWriter fHandle = null;

		// 1. Get the parameters
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		til = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");
		// Keys that are absent leave the matching field null.
		cdb1 = (String) argList.get("cdb1");
		cdb2 = (String) argList.get("cdb2");
		cdb3 = (String) argList.get("cdb3");
		cdb4 = (String) argList.get("cdb4");
		cdb5 = (String) argList.get("cdb5");
		cdb6 = (String) argList.get("cdb6");
		cdb7 = (String) argList.get("cdb7");
		cdb8 = (String) argList.get("cdb8");
		cdb9 = (String) argList.get("cdb9");
		cdb10 = (String) argList.get("cdb10");
		catalog1 = (String) argList.get("catalog1");
		catalog2 = (String) argList.get("catalog2");
		catalog3 = (String) argList.get("catalog3");
		catalog4 = (String) argList.get("catalog4");
		catalog5 = (String) argList.get("catalog5");
		catalog6 = (String) argList.get("catalog6");
		catalog7 = (String) argList.get("catalog7");
		catalog8 = (String) argList.get("catalog8");
		catalog9 = (String) argList.get("catalog9");
		catalog10 = (String) argList.get("catalog10");

		// Any commit value, even an empty one, sets the flag.
		if (commitText != null)
		{
			commitFlag = true;
		}
		
		// A missing or empty value falls through to the default, READ UNCOMMITTED.
		if (til == null)
		{
			til = "";
		}
		// Codes are matched ignoring case, so "rc" and "RC" both give READ COMMITTED.
		if (til.equalsIgnoreCase("RU"))
		{
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		}
		else if (til.equalsIgnoreCase("RC"))
		{
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		}
		else if (til.equalsIgnoreCase("RR"))
		{
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		}
		else if (til.equalsIgnoreCase("S"))
		{
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		}
		else if (!til.equals(""))
		{
			// An unrecognised code ends the thread before any connection is made.
			System.out.println("Thread "+threadID+"Invalid transaction isolation level specified: " + til);
			logMessage ("Invalid transaction isolation level specified: " + til);
			return;
		}
		else
		{
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// See if the required parameters are set
		if (	(! username.equals("")) &&
				(! dbname.equals("")) &&
				(! hostname.equals("")) &&
				(! service.equals("")))
		{
			driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";	
			url = "jdbc:datadirect:openedge://" + hostname + ":" + service 
				+ ";databaseName=" + dbname ;
	
			logMessage ("Database: " + dbname);
			logMessage ("Host:     " + hostname);
			logMessage ("Service:  " + service);
			logMessage ("Driver class: " + driverClass);
			logMessage ("URL: " + url);

			logMessage ("username: " + username);
			// The password itself is kept out of the log.
			logMessage ("password: ********");
			logMessage ("Commit: " + commitFlag);
		

			// load the driver
			try 
			{
				// Loads the driver class so DriverManager can find it for the URL.
				Class.forName(driverClass);

				phase = "creating connection!!!";
				con = DriverManager.getConnection(url, username, password);

				// set Transaction Isolation Level
				con.setTransactionIsolation(isolationLevel);
				con.setAutoCommit(true);
				// The level is read back from the connection so the log shows what the driver
				// actually applied; a value outside the four standard levels logs "nothing".
				int currentTIL = con.getTransactionIsolation();
				switch (currentTIL)
				{
				case Connection.TRANSACTION_SERIALIZABLE:
					logMessage ("Transaction isolation set to " + "TRANSACTION_SERIALIZABLE");
					break;
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage ("Transaction isolation set to " + "TRANSACTION_READ_UNCOMMITTED");
					break;
				case Connection.TRANSACTION_READ_COMMITTED:
					logMessage ("Transaction isolation set to " + "TRANSACTION_READ_COMMITTED");
					break;
				case Connection.TRANSACTION_REPEATABLE_READ:
					logMessage ("Transaction isolation set to " + "TRANSACTION_REPEATABLE_READ");
					break;
				default:
					logMessage ("Transaction isolation set to nothing");
					break;
				}
				phase = "create statement";
				// This one statement serves both the connect and the disconnect commands.
				st = con.createStatement();
			
				logMessage("Connect Catalog");
				phase = "connect into catalogs";
				multi_connect_catalog(st);
				// write to  a output file
				try
				{
                                	// The output name is built from the trimmed thread ID, e.g. ID
                                	// " 3 " gives thread3.out; the file is opened only after all
                                	// catalogs are attached, and a failure here exits the whole
                                	// JVM.
                                	FileOutputStream fout = new FileOutputStream("thread" + threadID.trim() + ".out");
					fHandle = new PrintWriter(fout);
				}
				catch (FileNotFoundException fi)
				{
					System.err.println("Unexpected out file create error: " + fi.getMessage());
					System.exit(1);
				}
				catch (IOException e)
				{
					System.err.println("Unexpected I/O exception: " + e.getMessage());
					System.exit(1);
				}

				// Must follow multi_connect_catalog, because the queries read from the attached
				// catalogs.
				select_catalog(con,fHandle);

				logMessage("Disconnect Catalog");
				phase = "disconnect catalogs";
				multi_disconnect_catalog(st);
			} 
			catch (SQLException ex)
			{
				System.out.println("Failed while " + phase + " - message " + ex.getMessage());
				logMessage ("SQL Exception received while " + phase);
				logMessage ("SQLState: " + ex.getSQLState());
				logMessage ("Message:  " + ex.getMessage());
				logMessage ("Error Code:   " + ex.getErrorCode());
			}
			catch (ClassNotFoundException fex)
			{
				System.out.println("Unable to instantiate JDBC driver");
				logMessage ("Unable to instantiate JDBC driver");
			}
			catch (Exception e)
			{
				System.out.println("Unexpected exception received in " + phase);
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}
			// Runs after success or any caught failure; if the connection was never made, st is
			// null and the resulting exception is reported by the generic handler below.
			try
			{
				phase = "close the statement";
				st.close();
				phase = "close the connection";
				con.close();
			}
			catch (SQLException ex)
			{
				System.out.println("Failed while " + phase + " - message: " + ex.getMessage());
				logMessage ("SQL Exception received in " + phase);
				logMessage ("SQLState: " + ex.getSQLState());
				logMessage ("Message:  " + ex.getMessage());
				logMessage ("Error Code:   " + ex.getErrorCode());
			}
			catch (Exception e)
			{
				System.out.println("Unexpected exception received in " + phase);
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}
		}
		else
		{
			// Names every required parameter that is empty, not just the first one.
			String errorString = "SelectJoin1 - missing parameters:";
			if (username.equals(""))
			{
				errorString = errorString +  " username";
			}
			if (dbname.equals(""))
			{
				errorString = errorString + " dbname";
			}
			if (hostname.equals(""))
			{
				errorString = errorString + " hostname";
			}
			if (service.equals(""))
			{
				errorString = errorString + " service";
			}
			System.out.println(errorString);
			logMessage (errorString);
		}
	}
}
