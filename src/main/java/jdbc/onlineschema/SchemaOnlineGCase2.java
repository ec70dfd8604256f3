/*
 * Runs one side of a two-client online schema change test: the task argument picks the insert role
 * or the create role, and both roles share one connection recipe built from argList. Instances run
 * on separate threads and coordinate only through the three static flags below, each polled every
 * three seconds by the waiting side. The insert client keeps its inserted rows uncommitted while
 * the create client executes the schema change and dumps lock rows through check_VST. The insert
 * client then examines the new object through one check_ method in that same open transaction.
 * Each check_ method reports its own errors, so the hand-off signals are still raised when a check
 * fails.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ThreadParent;

/* -----------------------------------------------------
Online Schema Evolution
Acceptance Testcase 2
--------------------------------------------------------
*/

/* -----------------------------------------------------
Schedule:
The "insert" client inserts rows into the table; halfway through it lets the "create" client connect.
The "create" client runs <schemaobj>.sql, records locks for the tables listed in <schemaobj>.vst,
then commits or rolls back.
The "insert" client then examines the new-created object:
view, column, procedure, trigger, or the "_Active" field of an inactive index.
------------------------------------------------------
*/
public class SchemaOnlineGCase2 extends ThreadParent
{
	/**
	 * Set by the create client once its commit or rollback is done; the insert client spins on it
	 * before examining. Each flag is static, so it is shared by every instance in the JVM, and
	 * nothing in this class sets any flag back to false, so a flag stays raised for the rest of
	 * the JVM's life.
	 */
	static boolean commitflag = false;
	/**
	 * Lock object used only when writing commitflag; readers poll the flag without taking it.
	 */
	static Integer commitflagSync = new Integer(0);
	/**
	 * Raised by the insert client halfway through its loop; the create client waits on it before
	 * it even opens a connection.
	 */
	static boolean insertflag = false;
	static Integer insertflagSync = new Integer(0);
	/**
	 * Raised by the insert client after its check_ method returns; the create client waits on it
	 * before leaving its branch.
	 */
	static boolean examineflag = false;
	static Integer examineflagSync = new Integer(0);
	
	/**
	 * Prints every row of viewfoo in id order, one tab-separated line per row, reading each column
	 * as a string. The column count comes from the result metadata, so the output follows whatever
	 * columns the view exposes. SQL errors are printed as message, state and code rather than
	 * thrown, so the caller always goes on to raise examineflag.
	 */
	private synchronized void check_view(Connection con, ResultSet rs)
	{
		PreparedStatement lpst = null;
		ResultSetMetaData rsmd = null;
		int columnTotal = 0;
		String lsttext1 = "SELECT * FROM viewfoo ORDER BY id";
				
		try
		{
			lpst = con.prepareStatement(lsttext1);
			rs = lpst.executeQuery();
			
			rsmd = rs.getMetaData();
			columnTotal = rsmd.getColumnCount();
			
			while(rs.next())
			{
				for (int j = 1; j <= columnTotal; j++)			
					System.out.print(rs.getString(j) + "\t"); 
				System.out.println(); 	
			} 
			rs.close();
			lpst.close();
		} // try
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
		}
		catch(Exception e)
		{	System.out.println(e); }
	}

	/**
	 * Inserts ids 1001 to 1003 through all five columns, including addname. It then updates ids
	 * 1002 and 102 and deletes ids 1003 and 103, and prints the whole of pub.foo in id order. If
	 * every step succeeds, the dump holds 1001 as inserted, 1002 with name and addname set to
	 * 'modify' and balance 789.10, and no 1003. Row 102 or 103 changes only if it already exists
	 * in the table.
	 */
	private synchronized void check_column(Connection con, ResultSet rs)
	{
		PreparedStatement lpst = null;
		ResultSetMetaData rsmd = null;
		int columnTotal = 0;
		
		String lsttext1 = "INSERT into pub.foo (id,name,balance,schedule,addname) values (?,?,?,?,?)";
		String lsttext2 = "UPDATE pub.foo SET name='modify', addname='modify', balance=789.10 where id = 1002 or id = 102";
		String lsttext3 = "DELETE FROM pub.foo where id = 1003 or id = 103";
		String lsttext4 = "SELECT * FROM pub.foo ORDER BY id";
				
		try
		{
			lpst = con.prepareStatement(lsttext1);
			// Three passes, c = 1001, 1002, 1003, each sending one row with the same name,
			// balance, date and addname.
			for(int c=1001; c <=1003; c++)  
			{
				lpst.setInt(1,c);
				lpst.setString(2,"xyz");
				BigDecimal decimal_setty = new BigDecimal("99.99");
				lpst.setBigDecimal(3, decimal_setty);
				Date date_setty = new Date(980366400000L); 
				date_setty = java.sql.Date.valueOf("2005-07-12");
				lpst.setDate(4, date_setty);
				lpst.setString(5,"newxyz");
				lpst.executeUpdate();	
			}
			lpst.close();
			
			lpst = con.prepareStatement(lsttext2);
			lpst.executeUpdate();
			lpst.close();
				
			lpst = con.prepareStatement(lsttext3);
			lpst.executeUpdate();
			lpst.close();
				
			lpst = con.prepareStatement(lsttext4);
			rs = lpst.executeQuery();
			
			rsmd = rs.getMetaData();
			columnTotal = rsmd.getColumnCount();
			
			while(rs.next())
			{
				for (int j = 1; j <= columnTotal; j++)			
					System.out.print(rs.getString(j) + "\t"); 
				System.out.println(); 	
			} 
			rs.close();
			lpst.close();
		} // try
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
		}
		catch(Exception e)
		{	System.out.println(e); }
	}

	/**
	 * Calls procedure TP with no arguments through JDBC call escape syntax and prints the result
	 * set it returns, row by row. If TP returns no result set, the driver's error is printed like
	 * any other SQL failure.
	 */
	private synchronized void check_proc(Connection con, ResultSet rs)
	{
		CallableStatement lcall = null;
		ResultSetMetaData rsmd = null;
		int columnTotal = 0;
		String lsttext1 = "{call TP ()}";
		
		try
		{
			lcall = con.prepareCall(lsttext1);
			rs = lcall.executeQuery();
			
			rsmd = rs.getMetaData();
			columnTotal = rsmd.getColumnCount();
			
			while(rs.next())
			{
				for (int j = 1; j <= columnTotal; j++)			
					System.out.print(rs.getString(j) + "\t"); 
				System.out.println(); 	
			} 
			rs.close();
			lcall.close();
		} // try
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
		}
		catch(Exception e)
		{	System.out.println(e); }
	}
	
	/**
	 * Inserts ids 1001 to 1003 into pub.foo through four columns only, leaving addname out. It
	 * then dumps every row of pub.ffoo, in no set order, so the output shows that table's contents
	 * after the inserts.
	 */
	private synchronized void check_trigger(Connection con, ResultSet rs)
	{
		PreparedStatement lpst = null;
		ResultSetMetaData rsmd = null;
		int columnTotal = 0;
		String lsttext1 = "INSERT into pub.foo (id,name,balance,schedule) values (?,?,?,?)";
		String lsttext2 = "SELECT * FROM pub.ffoo";
		
		try
		{
			lpst = con.prepareStatement(lsttext1);
			for(int c=1001; c <=1003; c++)  
			{
				lpst.setInt(1,c);
				lpst.setString(2,"xyz");
				BigDecimal decimal_setty = new BigDecimal("99.99");
				lpst.setBigDecimal(3, decimal_setty);
				Date date_setty = new Date(980366400000L); 
				date_setty = java.sql.Date.valueOf("2005-07-12");
				lpst.setDate(4, date_setty);
				lpst.executeUpdate();	
			}
			lpst.close();
			
			lpst = con.prepareStatement(lsttext2);
			rs = lpst.executeQuery();
			
			rsmd = rs.getMetaData();
			columnTotal = rsmd.getColumnCount();
			
			while(rs.next())
			{
				for (int j = 1; j <= columnTotal; j++)			
					System.out.print(rs.getString(j) + "\t"); 
				System.out.println(); 	
			} 
			rs.close();
			lpst.close();
		} // try
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
		}
		catch(Exception e)
		{	System.out.println(e); }
	}
	
	// Prints the "_Active" field of index "fooidx" on table foo (1 means active, 0 means inactive)
	private synchronized void check_idx(Connection con, ResultSet rs)
	{
		PreparedStatement lpst = null;
		ResultSetMetaData rsmd = null;
		int columnTotal = 0;
		int filerecid = 0;
		boolean active = false;
		// Finds the row of the _File catalog table for table foo owned by PUB; its ROWID is
		// matched against _File-recid in the next query.
		String lsttext1 = "SELECT ROWID FROM pub.\"_File\" WHERE \"_File-name\" = 'foo' AND \"_Owner\" = 'PUB'";
 		String lsttext2 = "SELECT \"_Active\" FROM pub.\"_Index\" WHERE \"_Index-name\" = 'fooidx' AND \"_File-recid\" = ?";
				
		try
		{
			lpst = con.prepareStatement(lsttext1);
			rs = lpst.executeQuery();
			
			// If no such row exists, filerecid stays 0 and the index query still runs with 0,
			// printing whatever it matches or nothing.
			if(rs.next())
				filerecid = rs.getInt(1);
			rs.close();
			lpst.close();
			
			lpst = con.prepareStatement(lsttext2);
			lpst.setInt(1,filerecid);
			rs = lpst.executeQuery();
			
			rsmd = rs.getMetaData();
			columnTotal = rsmd.getColumnCount();
			
			while(rs.next())
			{
				for (int j = 1; j <= columnTotal; j++)			
				{
					// getBoolean is mapped to the digits 0 and 1, so the output line does not
					// depend on how the driver spells a boolean.
					active = rs.getBoolean(j);
					if(active == false)
						System.out.print("0" + "\t");
					else
						System.out.print("1" + "\t");
				}
				System.out.println(); 	
			} 
			rs.close();
			lpst.close();
		} // try
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
		}
		catch(Exception e)
		{	System.out.println(e); }
	}
	
	/**
	 * Writes a lock report for each table number listed, one per line, in <schemaobj>.vst. For
	 * each number it prints the table's name from _file, then every _lock row on that table whose
	 * flags are not 'S'. Stdout gets the type and flags, and the file debugout gets the user as
	 * well. The line and in parameters are reassigned here, so the caller's variables are
	 * unchanged. The statement passed in is closed on success.
	 */
	private synchronized void check_VST(Statement st, ResultSet rs, String line, String schemaobj, BufferedReader in)
	{
		try
		{	
			String selectText1 = "";
			String selectText2 = "";
			String SQLVST = schemaobj + ".vst";
			
			PrintWriter fHandle = null;
			try 
			{
				// Creates or truncates debugout in the working directory on each call. If it
				// cannot be opened, System.exit ends the whole JVM, including the other client's
				// thread.
				FileOutputStream f = new FileOutputStream("debugout");
				fHandle = new PrintWriter(f);
			}
			catch (FileNotFoundException fi)
			{
				System.err.println("Unexpected out file create error: " + fi.getMessage());
				System.exit(1);
			}
			catch(IOException e)
			{
				System.err.println("Unexpected I/O exception: " + e.getMessage());
				System.exit(1);	
			}
			
			in = new BufferedReader(new FileReader(SQLVST));
			// Each line is spliced into both queries as is, so it must be a bare numeric literal.
			// A blank or non-numeric line yields invalid SQL, and the resulting SQLException ends
			// the loop in the handler below.
			while ((line = in.readLine()) != null) 
			{
				selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + line;
				rs = st.executeQuery(selectText1);
				while (rs.next())
				{
					System.out.println(rs.getString(1)); 
					fHandle.println(rs.getString(1)); 
					fHandle.flush();
				}
				rs.close();
				// Rows whose _lock-flags equal 'S' are excluded; everything else locked on that
				// table is listed.
				selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " + line;
				rs = st.executeQuery(selectText2);
				while (rs.next())
				{
					System.out.println(rs.getString(2) + "\t" + rs.getString(3)); 
					fHandle.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3)); 
					fHandle.flush();
				}
				rs.close();
			}
			fHandle.close();
			in.close();
			line = "";
			st.close();      
		}
		catch(SQLException ex)
		{
			logMessage("SQLState: " + ex.getSQLState()); 
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}
		catch(Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}	
	}

	/**
	 * Reads its parameters, validates them, waits for its turn if it is the create client, then
	 * runs its role's branch. The final commit or rollback, close and flag raising run whether or
	 * not that branch succeeded.
	 */
	public void run()
	{
		String		username = null;
		String           	password = null;
		String		hostname = null;
		String		service = null;
		String		dbname = null;
		String		driverClass = null;
		String		url = null;	
		String		til = null;
		String		commitText = null; 
		String		beginText = null;
		String		endText = null;	
		String		task = "";		
		String		table = "";		
		String		schemaobj = "";
		int 		begin = 0;
        	int 		end = 0;
        	int 		count = 0;	
        	Connection      con = null;
		ResultSet           rs = null;
        	Statement 	st = null;
        	PreparedStatement  pst = null;
		// READ UNCOMMITTED is also the fallback when TIL is missing or an empty string.
		int		isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean		commitFlag = false;

		String	stmtText = "";
		String	phase = "";
		String	parmTranslated = "";
		BufferedReader in = null;
		StringBuffer sb = new StringBuffer();
		String line = "";
		String SQLFILE = "";

		// Obtain relevant attributes from parent's list
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		driverClass = (String)argList.get("driver");
		url = (String)argList.get("url");
		til = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");
		beginText = (String)argList.get("begin");
		endText = (String)argList.get("end");
		// task, table and schemaobj default to "" so the missing-parameter check below can report
		// them by name instead of failing on null.
		task = (String)argList.getOrDefault("task", "");
		table = (String)argList.getOrDefault("table", "");
		schemaobj = (String)argList.getOrDefault("schemaobj", "");
	
		// Translate the begin and end values
		try
		{
			// parmTranslated is set before each parse so the error message names the value that
			// failed. An absent begin or end stays 0, so with neither given the insert loop runs
			// once for i = 0.
			parmTranslated = "begin"; 
			if (beginText != null) begin = Integer.parseInt(beginText);  
			parmTranslated = "end";
			if (endText != null) end = Integer.parseInt(endText);
		}
		catch(NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Set commit flag		
		if (commitText != null) commitFlag = true;		

		// Translate the transaction isolation level 
		if (til == null) til = "";
		// Matching ignores case, so "rr" and "RR" both give REPEATABLE_READ.
		if (til.equalsIgnoreCase("RU"))			
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; 
		else if (til.equalsIgnoreCase("RC"))		
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;	
		else if (til.equalsIgnoreCase("RR"))		
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ; 
		else if (til.equalsIgnoreCase("S"))		
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else if (!(til.equals("")))
		{
			System.out.println("Thread " + threadID + 
                           	"Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		}	
		else
		{
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// username, dbname, host, service, task, table and schemaobj must be non-empty; a missing
		// task, table or schemaobj was read as "" and is reported. password may be null.
		if (username.equals("") ||
       	 	dbname.equals("") ||
       	 	hostname.equals("") || 
       	 	service.equals("") ||
       	 	task.equals("") || 
       	 	table.equals("") ||
       	 	schemaobj.equals("") ||
       	 	driverClass == null ||
       	 	url == null)
		{
			String errorString = "SchemaOnlineGCase2 - missing parameters:";
			if (username.equals("")) errorString = errorString + " username";
			if (dbname.equals("")) errorString = errorString + " dbname";
			if (hostname.equals("")) errorString = errorString + " hostname";
			if (service.equals("")) errorString = errorString + " service";
			if (task.equals("")) errorString = errorString + " task";
			if (table.equals("")) errorString = errorString + " table";
			if (schemaobj.equals("")) errorString = errorString + " schemaobj";
			if (driverClass == null) errorString = errorString + " driver";
			if (url == null) errorString = errorString + " url";
			System.out.println(errorString);
			logMessage(errorString);
			return;
		}

		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("Commit: " + commitFlag);
		logMessage("begin: " + beginText);
		logMessage("end: " + endText);
		logMessage("task: " + task);
		logMessage("table: " + table);
		logMessage("schemaobj: " + schemaobj);
		
		// The create client does not connect until the insert client is halfway through.
		// Interrupts are swallowed, so only the flag ends the wait.
		if(task.equalsIgnoreCase("create"))
		{
			logMessage("Wait here for insert prepared");
			while(insertflag == false)
			{
        	                try 
               	                { Thread.sleep(3000); }
                        	catch (InterruptedException ex)
                        	{ }
       			}
			logMessage("Other client is in the middle of insert, now connect");
		}
		
		try
		{
			// Loads the driver class so DriverManager can find it; failure lands in the
			// ClassNotFoundException handler below.
			Class.forName(driverClass);

			phase = "creating connection!!!";
			con	= DriverManager.getConnection(url, username, password);
			System.out.println("Getting connection!!!");
	
			// Set the appropriate transaction isolation level
			con.setTransactionIsolation(isolationLevel); 
			// With autocommit off, every insert and the schema change stay in one open transaction
			// until an explicit commit or rollback. This is what leaves the insert client's rows
			// uncommitted while the schema change runs.
			con.setAutoCommit(false);
			
			// verify transaction isolation level set correctly
			int currentTIL = con.getTransactionIsolation();			
			// The level is read back rather than assumed, because a driver may substitute a level
			// it supports for the one requested.
			switch(currentTIL)
			{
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

			
			if(task.equalsIgnoreCase("insert"))
			{
				// No column list is given, so the three values bind to the table's columns by
				// position: an int, a string and a decimal.
				stmtText = "INSERT into " + table +" values (?,?,?)";
				phase = "Prepare Statement for Insert";		
				pst = con.prepareStatement(stmtText);
			
				for(int i=begin; i<= end; i++)
				{
					// With begin = 1 and end = 100, (end - begin) / 2 is 49, so the flag is raised
					// when count is 49, just before the row for i = 50. With begin equal to end it
					// is raised before the first insert. With begin above end the loop never runs,
					// and the create client waits until this thread reaches the end of run.
					if(count == ( (end - begin) / 2 ) )
					{// sync access to reference semaphore variable	
						synchronized(insertflagSync)
						{
							insertflag = true;
						}
					}
				
					pst.setInt(1,i);
					pst.setString(2,"T1insert");
					BigDecimal decimal_setty = new BigDecimal("123.45");
					pst.setBigDecimal(3, decimal_setty);
					pst.executeUpdate();
					count++;
				}
				
				// The inserted rows stay uncommitted during this wait, and the later check runs on
				// the same connection and in the same transaction.
				while(commitflag == false)
				{
        	                        try 
                	               	         { Thread.sleep(3000); }
                                	catch (InterruptedException ex)
                       	        	        { }
       				}
				
				logMessage("schema object is already created and committed");
				logMessage("Now examine the new-created object");

				// A schemaobj that matches none of these names examines nothing, but examineflag
				// is still raised below.
				if(schemaobj.equalsIgnoreCase("view"))
					check_view(con, rs);
				else if(schemaobj.equalsIgnoreCase("column"))
					check_column(con, rs);
				else if(schemaobj.equalsIgnoreCase("procedure"))
					check_proc(con, rs);   
				else if(schemaobj.equalsIgnoreCase("trigger"))
					check_trigger(con, rs);  
				else if(schemaobj.equalsIgnoreCase("inactiveidx"))
					{
                check_idx(con, rs);  
            }
				
				// Releases the create client, which is waiting for this before it finishes.
				synchronized(examineflagSync)
				{
					examineflag = true;
				}				
			}
			else
			{// for create case: run the schema change read from <schemaobj>.sql
				// The whole file is sent as a single statement, with lines joined by newlines, so
				// <schemaobj>.sql must hold exactly one SQL statement. A read error is logged and
				// ends the work of this thread.
				try
                	{
                		SQLFILE = schemaobj + ".sql";
            		    in = new BufferedReader(new FileReader(SQLFILE));
                		while ((line = in.readLine()) != null) 
                		{
                			sb.append(line);
                			sb.append("\n"); 
                		}
                		in.close();
                		line = "";
                	}
                	catch(IOException e){
                		logMessage("Unable to read SQL file " + SQLFILE);
                		// The rethrown IOException reaches the generic Exception handler below,
                		// and the final commit or rollback and flag raising still run.
                		throw e;
                	}
                	stmtText = sb.toString();
				pst = con.prepareStatement(stmtText);
				// The schema change runs inside the transaction left open by setAutoCommit(false).
				pst.executeUpdate();
				
				// record the locks on the tables listed in <schemaobj>.vst
				st = con.createStatement();
				check_VST(st, rs, line, schemaobj, in);  
					
				// Finish executing statements - commit or roll back work 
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

				// Released only after the transaction has ended, so the insert client examines a
				// committed or rolled-back change, never one in flight.
				synchronized(commitflagSync)
				{
					commitflag = true;
				}
					
				logMessage("Wait here for other clients examine the new obj");
				// Keeps this thread, and its open connection, alive until the insert client has
				// finished examining.
				while(examineflag == false)
				{
        	                        try 
                	               	         { Thread.sleep(3000); }
                                	catch (InterruptedException ex)
                       	        	        { }
       				}
				logMessage("Examine is done, continue to end");
			}
   		} // try

		catch (SQLException ex)
		{
			// Errors are logged and not rethrown, so control always continues to the final commit
			// or rollback and the flag raising below.
			System.out.println("outer try-catch");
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
		catch(Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

                // Runs after both branches. In the "create" branch this is a second commit or
                // rollback on a transaction already ended, and in the "insert" branch it ends the
                // insert transaction. If the connection was never created, the null dereference
                // lands in the generic Exception handler; a statement never created is not closed.
                try 
                {
                    	// Commit or roll back work 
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
                    	// close prepared statement and connection
                    	phase = "Close the prepare statement";
                    	if (pst != null)
                    		pst.close();

                    	phase = "Close the connection";
                    	con.close();
		} 
		catch (SQLException ex) 
		{
                    	System.out.println("Thread " + threadID + " failed while " + phase 
			+ " - message: " + ex.getMessage());
                    	logMessage("SQL Exception received while " + phase);
                    	logMessage("SQLState: " + ex.getSQLState()); 
                    	logMessage("Message:  " + ex.getMessage());
                    	logMessage("Error Code:   " + ex.getErrorCode());
		} catch (Exception e) {
                    System.out.println("Unexpected exception received");
                    logMessage("Unexpected exception received");
                    e.printStackTrace();

		}
			
			
		// All three flags are raised on every exit path of the main work, so a client that failed
		// early never leaves the other polling forever.
		synchronized(commitflagSync)
		{
				commitflag = true;	
		}				
		
		synchronized(insertflagSync)
		{
				insertflag = true;	
		}				
			
		synchronized(examineflagSync)
		{
				examineflag = true;	
		}				
	
		return;
	}

}
