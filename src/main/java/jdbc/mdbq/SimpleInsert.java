/*
 * Inserts rows numbered begin to end into the table given in argList, each with a tag and a random
 * string, over a JDBC connection opened the same way as the other thread classes. After each row
 * whose number is a multiple of 1000 it runs an ALTER TABLE that adds the next numbered int column
 * and changes the tag to match. It pauses 100 ms after every row, so the inserts and schema
 * changes are spread out over time.
 */
package jdbc.mdbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class SimpleInsert extends ThreadParent
{
	/**
	 * Shared by every call of makeRandomString in this thread.
	 */
	private Random randomGen = new Random();
	/**
	 * Builds the result one character at a time, each picked at random from the 62 letters and
	 * digits; a len of zero or less gives an empty string.
	 */
	private String makeRandomString(int len) 
	{
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		for (int i = 0; i < len; i++) 
		{
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal = returnVal + randomChars.charAt(stridx);
		}
		return returnVal;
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
		String table = null;
		String til = null;
		String commitText = null;
		String lenText = null;
		String beginText = null;
		String endText = null;
		Connection con= null;
		Statement st = null;
		PreparedStatement pst = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

		// Both bounds default to 0, so with neither given the loop inserts just row 0, and because
		// 0 % 1000 is 0 it also adds newcol1.
		long begin = 0;
		long end = 0;
		int len = 0;
		// Used when len is missing or 0.
		int defaultLen = 20;
		boolean commitFlag = false;
		String stmtText = "";
		String addcolText = "";
		String phase = "";
		String parmTranslated = "";
		String tag = "";
		// Number of columns added so far; it names each new column and appears in the tag.
		int nadd = 0;
		// 1. Get the parameters
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		table = (String) argList.get("table");
		lenText = (String) argList.get("len");
		til = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");
		beginText = (String) argList.get("begin");
		endText = (String) argList.get("end");

		try
		{
			// Records which parameter is being parsed so a NumberFormatException can name it.
			parmTranslated = "len";
			if (lenText != null)
			{
				len = Integer.parseInt(lenText);
			}
			parmTranslated = "begin";
			if (beginText != null)
			{
				begin = Long.parseLong(beginText);
			}
			parmTranslated = "end";
			if (endText != null)
			{
				end = Long.parseLong(endText);
			}
		}
		catch (NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage ("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Any commit value, even an empty one, sets the flag; it is not used afterwards, and
		// autocommit is turned on below regardless.
		if (commitText != null)
		{
			commitFlag = true;
		}
		
		// A missing TIL is treated like an empty one and falls to the READ UNCOMMITTED default.
		if (til == null)
		{
			til = "";
		}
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
				(! service.equals("")) &&
				(table != null))
		{
			// An explicit len of "0" is also replaced by the default.
			if (len == 0)
			{
				logMessage ("String length not specified - assuming " + defaultLen + " bytes");
				len = defaultLen;
			}
			driverClass = "com.ddtek.jdbc.openedge.OpenEdgeDriver";	
			
			url = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname ;
					
			logMessage ("Username: " + username);
			logMessage ("Database: " + dbname);
			logMessage ("Host:     " + hostname);
			logMessage ("Service:  " + service);
			logMessage ("Driver class: " + driverClass);
			logMessage ("URL: " + url);
			logMessage ("table: " + table);
			logMessage ("String length: " + len);
			logMessage ("begin: " + beginText);
			logMessage ("end: " + endText);
		
			try 
			{	
				Class.forName(driverClass);	// load the driver
				phase = "creating connection";
				con = DriverManager.getConnection(url, username, password);
				
				// set Transaction Isolation Level
				con.setTransactionIsolation(isolationLevel);
				con.setAutoCommit(true);
				// The level is read back so the log shows what the driver actually applied.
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
				phase = "creating statement";
				st = con.createStatement();

				// The first tag ends with a space, e.g. "sports with new col 0 "; tags set after
				// each column is added do not.
				tag = dbname + " with new col " + Integer.toString(nadd) + " ";
				// fooid takes the row number and txtdesc the tag followed by the random string.
				stmtText = "insert into "+ table +" (fooid, txtdesc) values(?,?)";
				phase = "creating prepared statement";
				pst = con.prepareStatement(stmtText);

				// Both bounds are inclusive; when begin is greater than end no rows are inserted.
				for (long i=begin; i<=end; i++)
				{
					phase = "setLong";
					pst.setLong(1, i);
					phase = "setString";
					pst.setString(2, tag+makeRandomString(len));
					phase = "Execute the prepared statement";
					pst.executeUpdate();
					
					// every 1000 rows, add a new column to the table
					if (i%1000 == 0)
					{
						nadd++;
						addcolText = "alter table "+ table +" add column newcol" + Integer.toString(nadd) + " int";
						phase = "Execute the statement to add new column"; 
						st.executeUpdate(addcolText);
						// Later rows carry the new column count, so stored text shows which schema
						// change preceded them.
						tag = dbname + " with new col " + Integer.toString(nadd);
					}

					// An interrupt is ignored, so 1000 rows take at least 100 seconds.
					try {Thread.sleep(100);} catch (InterruptedException ie){}
				}
			} 
			catch (SQLException ex)
			{
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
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
				System.out.println("Unexpected exception received");
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}
			try
			{
				// Closes in reverse order of creation; the phase text names the step if one fails.
				phase = "Close the prepared statement";
				pst.close();
				phase = "Close the statename";
				st.close();
				phase = "Close the connection";
				con.close();
			}
			catch (SQLException ex)
			{
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage ("SQL Exception received while " + phase);
				logMessage ("SQLState: " + ex.getSQLState());
				logMessage ("Message:  " + ex.getMessage());
				logMessage ("Error Code:   " + ex.getErrorCode());
			}
			catch (Exception e)
			{
				System.out.println("Unexpected exception received");
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}
		}
		else
		{
			// Names every missing required parameter, including a null table.
			String errorString = "SimpleInsert - missing parameters:";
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
			if (table == null)
			{
				errorString = errorString + " table";
			}
			System.out.println(errorString);
			logMessage (errorString);
		}
	}
}
