/*
 * Runs as one worker thread that inserts, updates or deletes a range of rows in a table named by
 * its arguments, using one prepared statement. run reads and checks the settings from argList,
 * loads the named driver and connects with the requested isolation level and auto-commit off. It
 * then builds the SQL text for the task and hands the statement to doInsert, doUpdate or doDelete.
 * Cleanup commits when a commit argument was given and rolls back otherwise, then closes the
 * statement and connection. Failures inside the work and cleanup steps are logged, not rethrown.
 */
package jdbc.thread;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JModify extends ThreadParent
{
	static boolean selectflag=false;

	static Integer selectSync = new Integer(0);

	/**
	 * Per-instance generator, used only by makeRandomString.
	 */
	private Random randomGen=new Random();

	//constructor
	public JModify(){

	} //end jmodify zero args

    //method to generate a random alphanumeric string
    //length is passed as an argument
    private String makeRandomString(int len)
	{
		// The pool is the 62 letters and digits; nextInt(62) picks an index from 0 to 61.
		String randomChars =
			"abcdefghijklmnopqrstuvwxyz0123456789" +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		String returnVal = "";
		for(int i=0; i < len; i++)
		{
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}

		return returnVal;
	}
    //end makeRandomString

	//method insert
	void doInsert(PreparedStatement pst,int begin,int end ) throws SQLException{
		int i = 0;
		// Built from a double, so the base is the binary value nearest 1234.56789; for i = 3 both
		// decimal columns get that base plus 3, about 1237.56789.
		BigDecimal n = new BigDecimal(1234.56789);
		// One 25-byte array with every byte set to 121 is bound to column 9 for every row.
		byte[] setty = new byte[25];
		for (int j=0; j < 25; j++)
			setty[j] = 121;

		// begin and end are both included: 10 to 12 runs three executeUpdate calls, with ids 10,
		// 11 and 12.
		for(i=begin;i<=end;i++)
		{

			Integer iobject = new Integer(i);
			// The thirteen binds match the thirteen placeholders of the insert text; the last four
			// are strings that the SQL passes to TO_DATE, TO_TIME, TO_TIMESTAMP and
			// TO_TIMESTAMP_TZ.
			pst.setInt(1,i);
			// The name length is fixed at 20 here; the len argument parsed in run does not reach
			// this method.
			pst.setString(2,makeRandomString(20));
			pst.setBigDecimal(3,n.add(new BigDecimal((Integer.toString(i)))));
			pst.setBigDecimal(4,n.add(new BigDecimal((Integer.toString(i)))));
			pst.setBoolean(5,true);//bool
			// Columns 6 to 8 carry i itself, once as float and twice as double.
			pst.setFloat(6,iobject.floatValue());//float
			pst.setDouble(7,iobject.doubleValue());//double
			pst.setDouble(8,iobject.doubleValue());//double
			pst.setBytes(9,setty);
			pst.setString(10,"2005-09-12");
			pst.setString(11,"12:35:09");
			pst.setString(12,"2005-09-12 12:35:09");
			pst.setString(13,"2005-09-12 12:35:09-07:00");
			pst.executeUpdate();
		}
	}//end insert

	//method update
	void doUpdate(PreparedStatement pst,int begin,int end )
			throws SQLException{
		// A single executeUpdate changes every row whose field lies between begin and end
		// inclusive, and all of them get the same 15-character string.
		pst.setString(1,makeRandomString(15));
		pst.setInt(2,begin);
		pst.setInt(3,end);
		pst.executeUpdate();
	}//end update

	//method delete
	void doDelete(PreparedStatement pst,int begin,int end )
			throws SQLException{
		// Binds only the two BETWEEN bounds; if begin exceeds end, BETWEEN matches no rows.
		pst.setInt(1,begin);
		pst.setInt(2,end);
		pst.executeUpdate();
	}//end delete

	//main body of the thread
    public void run()
	{
		String username = null;
		String password = null;
		String hostname = null;
		String service  = null;
		String dbname   = null;
		String driverClass = null;
		String url      = null;
		String table    = null;
		String field    = null;
		String task     = null;
		String til      = null;
		String commitText = null;
		String lenText    = null;
		String beginText = null;
		String endText   = null;

		Connection con = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		PreparedStatement pst = null;
		PreparedStatement spst = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int begin = 0;
		int end = 0;
		int defaultLen = 20;
		boolean commitFlag = false;
		String stmtText = "";
		String selectText = "";
		String phase    = "";
		String parmTranslated = "";


		// Here driver and url come from the arguments and no rendezvous is used, so each thread
		// starts work as soon as its own setup is done.
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname   = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service  = (String)argList.get("$service");
		driverClass  = (String)argList.get("driver");
		url  = (String)argList.get("url");
		table    = (String)argList.get("table");
		field    = (String)argList.get("field");
		task     = (String)argList.get("task");
		lenText  = (String)argList.get("len");
		beginText = (String)argList.get("begin");
		endText = (String)argList.get("end");
		til      = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");

		try
		{
			// A value that is not given stays 0, but begin and end are still required by the check
			// below.
			parmTranslated = "len";
			if (lenText != null)
				len = (Integer.parseInt(lenText));
			parmTranslated = "begin";
			if (beginText != null)
				begin = (Integer.parseInt(beginText));
			parmTranslated = "end";
			if (endText != null)
				end = (Integer.parseInt(endText));
		}
		catch (NumberFormatException e)
		{
			System.out.println("Thread " + threadID +
				" unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Any commit value, even "false", turns the flag on, and the flag chooses commit over
		// rollback in cleanup.
		if (commitText != null)
		{
			commitFlag = true;
		}

		// A missing or empty til keeps READ UNCOMMITTED, any unknown code ends the thread.
		if (til == null)
		{
			til = "";
		}
		if (til.equalsIgnoreCase("RU"))
			isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
			isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
			isolationLevel = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S"))
			isolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
		else if (!(til.equals("")))
		{
			System.out.println("Thread " + threadID +
				"Invalid transaction isolation level " +
				"specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		}
		else
		{
			System.out.println("Transaction isolation level not specified - " +
				"using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - " +
				"using READ UNCOMMITTED");
		}

		// A missing begin or end is caught here even though parsing left it at 0 without error.
		if (username.equals("") || dbname.equals("") ||
			hostname.equals("") || service.equals("") ||
			driverClass == null || url == null ||
			table == null || field == null ||
			beginText == null || endText == null ||
			task == null )
		{
			String errorString = "JModify - missing parameters:";
			if (username.equals(""))
				errorString += " username";
			if (dbname.equals(""))
				errorString += " dbname";
			if (hostname.equals(""))
				errorString += " hostname";
			if (service.equals(""))
				errorString += " service";
			if (table == null)
				errorString += " table";
			if (field == null)
				errorString += " field";
			if (task == null)
				errorString += " task";
			if (beginText == null)
				errorString += " begin";
			if (endText == null)
				errorString += " end";
			if (driverClass == null)
				errorString += " driver";
			if (url == null)
				errorString += " url";
			System.out.println(errorString);
			logMessage(errorString);
			return;
		}

		// An explicit 0 also becomes 20; len is only logged, because the helpers use the fixed
		// lengths 20 and 15.
		if (len == 0)
		{
			logMessage("String length not specified - assuming 20 bytes");
			len = defaultLen;
		}

		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("Primary table: " + table);
		logMessage("Primary search field: " + field);
		logMessage("task: " + task);
		logMessage("begin: " + beginText);
		logMessage("end: " + endText);
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);


		try
		{
			// Loading driverClass by name lets it register with DriverManager before getConnection
			// uses url.
			Class.forName(driverClass);

			phase = "creating connection";
			con = DriverManager.getConnection(url, username, password);
			logMessage("IS CONNECTED");
			con.setTransactionIsolation(isolationLevel);
			// With auto-commit off, the whole task is one transaction that the cleanup commit or
			// rollback ends.
			con.setAutoCommit(false);
			// Logs the level the connection reports back; a value outside the four constants logs
			// "nothing".
			int currentTIL = con.getTransactionIsolation();
			switch (currentTIL)
			{
			case Connection.TRANSACTION_READ_UNCOMMITTED:
				logMessage("Transaction isolation set to " +
					"TRANSACTION_READ_UNCOMMITTED");
				break;
			case Connection.TRANSACTION_READ_COMMITTED:
				logMessage("Transaction isolation set to " +
					"TRANSACTION_READ_COMMITTED");
				break;
			case Connection.TRANSACTION_REPEATABLE_READ:
				logMessage("Transaction isolation set to " +
					"TRANSACTION_REPEATABLE_READ");
				break;
			case Connection.TRANSACTION_SERIALIZABLE:
				logMessage("Transaction isolation set to " +
					"TRANSACTION_SERIALIZABLE");
				break;
			default:
				logMessage("Transaction isolation set to nothing");
			}


			phase   = "creating prepare statement";

			if (task.equalsIgnoreCase("insert"))
			{
				// No column list is given, so values follow the table's own column order, and the
				// 13 placeholders must line up with the binds in doInsert.
				stmtText = "insert into "  + table + " values (" +
						"?,?,?,?,?,?,?,?,?," +
						"TO_DATE(?), "      +
						"TO_TIME(?), "      +
						"TO_TIMESTAMP(?), " +
						"TO_TIMESTAMP_TZ(?)" +

						")";
			}
			else if (task.equalsIgnoreCase("update"))
			{

				// CHARFIELD, TIMEFIELD and DATEFIELD are fixed names the table must have; only the
				// WHERE column comes from the field argument.
				stmtText = "update " + table +
					" set CHARFIELD = ? , TIMEFIELD = SYSTIME(), "
					+ "DATEFIELD = SYSDATE() " + "where " + field +
					" between ? and ?";
			}
			else if (task.equalsIgnoreCase("delete"))
			{
				stmtText = "delete from " + table + " where " + field +
					" between ? and ?";
			}
			else
				logMessage("INVALID task");
			// An unknown task leaves stmtText empty yet still reaches prepareStatement, and none
			// of the helpers runs after it.
			logMessage( stmtText + "\t"+begin + "\t"+end);
		    pst = con.prepareStatement(stmtText);
			logMessage("PREPARE STATEMENT DONE");
			// Dispatch repeats the same case-insensitive task test that chose the SQL text above.
			if (task.equalsIgnoreCase("insert"))
				doInsert(pst,begin,end);
			else if (task.equalsIgnoreCase("update"))
				doUpdate(pst,begin,end);
			else if (task.equalsIgnoreCase("delete"))
				doDelete(pst,begin,end);

		} //end try
		catch (SQLException ex)
		{
			// phase names the last step reached, so the message shows whether connecting or
			// preparing and running the statement failed.
			System.out.println("Thread " + threadID + " failed while " +
				phase + " - message: " + ex.getMessage());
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
		catch (Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
		try
		{
			// Runs after success and failure alike, so with commit set a commit is still attempted
			// after a failed task.
			if (commitFlag)
			{
             		con.commit();
			}
			else
			{
             		con.rollback();
			}
			phase = "Close the statement";
			// pst is still null when the failure came before prepareStatement, hence the check.
			if (pst != null)
				pst.close();
			phase = "Close the connection";
			con.close();
		}
		catch(SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " +
				phase + " - message: " + ex.getMessage());
 			logMessage("SQL Exception received while " + phase);
 			logMessage("SQLState: " + ex.getSQLState());
 			logMessage("Message:  " + ex.getMessage());
 			logMessage("Error Code:   " + ex.getErrorCode());
		}
		catch (Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

	} //end run...
} //end jmodify class
