/*
 * Runs as one worker thread that inserts a numbered range of employee rows through plain JDBC
 * statements. run reads its settings from argList and checks them. It then opens a connection with
 * the requested isolation level and auto-commit off, and waits at the shared syncPoint so the
 * inserts of all threads start together. Each row gets an id and an hourly rate equal to the loop
 * counter, plus two names from makeRandomString. Cleanup logs the row count, leaves syncPoint,
 * closes the statement and commits.
 */
package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JInsertPDC extends ThreadParent
{
	/**
	 * Static, so every JInsertPDC thread shares one Rendezvous: run calls join on entry,
	 * rendezvous once its statement exists, and leave in the parameter-error returns and in the
	 * cleanup step.
	 */
	static Rendezvous syncPoint = new Rendezvous();
    /**
     * Per-instance generator, used only by makeRandomString.
     */
    private Random randomGen=new Random();

	//constructor
	public JInsertPDC()
    {

	}

    //method to generate a random alphanumeric string
    //length is passed as an argument
    private String makeRandomString(int len)
	{
		// The 62 letters and digits hold no quote character, so the result can sit inside a
		// single-quoted SQL literal without escaping.
		String randomChars =
			"abcdefghijklmnopqrstuvwxyz0123456789" +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		String returnVal = "";
		for(int i=0; i < len; i++)
		{
			// nextInt(62) yields 0 to 61, always a valid index; a len of 0 or below skips the loop
			// and returns an empty string.
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}

		return returnVal;
	}
    //end makeRandomString

	//main body of the thread
	public void run()
	{
		String username = null;
		String password = null;
		String hostname = null;
		String service  = null;
        String dbname   = null;
        String table    = null;
        String til      = null;
        String commitText = null;
		String lenText    = null;
		String startText = null;
		String endText   = null;

		Connection con = null;
		ResultSet rs = null;
		Statement st = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int startNum = 0;
		int endNum = 0;
		int len = 0;
		int defaultLen = 20;
		boolean commitFlag = false;
		String stmtText = "";
		String phase    = "";
		String parmTranslated = "";
        int total_insert = 0;

		// Joins the shared rendezvous before any parsing, which is why the early returns below
		// call leave.
		syncPoint.join();

		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname   = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service  = (String)argList.get("$service");
		table    = (String)argList.get("table");
		lenText  = (String)argList.get("len");
		til      = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");
		startText = (String)argList.get("start");
		endText = (String)argList.get("end");

		try
		{
			// parmTranslated tracks which value is being parsed so the catch can name it; a value
			// that is not given keeps its default of 0.
			parmTranslated = "len";
			if (lenText != null)
				len = (Integer.parseInt(lenText));
			parmTranslated = "start";
			if (startText != null)
				startNum = (Integer.parseInt(startText));
			parmTranslated = "end";
			if (endText != null)
				endNum = (Integer.parseInt(endText));
		}
		catch (NumberFormatException e)
		{
			System.out.println("Thread " + threadID +
				" unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			syncPoint.leave();
			return;
		}

		// Any commit value, even "false", sets the flag; here it is only logged, since cleanup
		// commits either way.
		if (commitText != null)
		{
			commitFlag = true;
		}

		// A missing or empty til falls back to READ UNCOMMITTED, any unknown code ends the thread.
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
				"Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			syncPoint.leave();
			return;
		}
		else
		{
			System.out.println("Transaction isolation level not specified - " +
				"using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - " +
				"using READ UNCOMMITTED");
		}

		// username, dbname, hostname and service are compared with the empty string, but table
		// only with null, so an empty table name passes.
		if (username.equals("") || dbname.equals("") ||
			hostname.equals("") || service.equals("") ||
			table == null)
		{
			String errorString = "JInsertPDC - missing parameters:";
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
			System.out.println(errorString);
			logMessage(errorString);

			syncPoint.leave();
			return;
		}

		// An explicit len of 0 is treated like a missing one and becomes 20.
		if (len == 0)
		{
			logMessage("String length not specified - assuming 20 bytes");
			len = defaultLen;
		}

		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Primary table: " + table);
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);
		logMessage("start: " + startText);
		logMessage("end: " + endText);


		try
		{
			String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
			String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service +
					":" + dbname;

			// Loading the class by name lets it register with DriverManager before getConnection
			// uses the URL built above.
			Class.forName(driver);

			phase = "creating connection";
			con = DriverManager.getConnection(URL, username, password);
			con.setTransactionIsolation(isolationLevel);
			// With auto-commit off, every insert of this thread stays in one transaction that the
			// cleanup commit ends.
			con.setAutoCommit(false);
			// Logs the level the connection reports back rather than the requested one; a value
			// outside the four constants logs "nothing".
			int currentTIL = con.getTransactionIsolation();
			switch (currentTIL)
			{
			case Connection.TRANSACTION_READ_UNCOMMITTED:
				logMessage("Transaction isolation set to "+
					"TRANSACTION_READ_UNCOMMITTED");
				break;
			case Connection.TRANSACTION_READ_COMMITTED:
				logMessage("Transaction isolation set to "+
					"TRANSACTION_READ_COMMITTED");
				break;
			case Connection.TRANSACTION_REPEATABLE_READ:
				logMessage("Transaction isolation set to "+
					"TRANSACTION_REPEATABLE_READ");
				break;
			case Connection.TRANSACTION_SERIALIZABLE:
				logMessage("Transaction isolation set to "+
					"TRANSACTION_SERIALIZABLE");
				break;
			default:
				logMessage("Transaction isolation set to nothing");
			}


			phase   = "creating statement";

			st = con.createStatement();

			logMessage("Thread " + threadID + " wait here for other threads");
//        	wait until all threads are built
			syncPoint.rendezvous();

			// Both bounds are inclusive: start 5 and end 7 insert ids 5, 6 and 7, and with neither
			// given both are 0, so one row with id 0 goes in.
			for(int i=startNum;i<=endNum;i++)
			{
		       // Only table is spliced in unquoted; both names are random alphanumerics and the
		       // start date is a fixed literal.
		       stmtText = "insert into  " + table +
							 " (Emp_id, Emp_last_name, Emp_first_name,"   +
							 " Emp_start_date, Emp_hourly_rate) " +
			                 "values (" + i + "," +
			                 "'"  + makeRandomString(len) + "'" +  "," +
			                 "'"  + makeRandomString(len) + "'" +  ", " +
			                 "'2002-12-12'" +  "," + i +")";

 			   phase   = "Execute the statement";

	   		   st.executeUpdate(stmtText);

   		       // Set only after executeUpdate returns, so after a failure at i = 7 with start 5 it
   		       // holds 7 and the logged count is 2.
   		       total_insert = i + 1;

	   		}//end for

		} //end try
		catch (SQLException ex)
		{
			// phase names the last step reached, so the message shows whether connecting, creating
			// the statement or inserting failed.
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
			// The count is total_insert minus startNum: start 5 with the last success at 7 gives 8
			// - 5 = 3.
			logMessage("Total number records inserted:   " +
				Integer.toString(total_insert - startNum)
				);

			// Called before the closes, so it still runs if closing the statement or connection
			// throws.
			syncPoint.leave();

    			 phase = "Close the statement";
    			 st.close();
    			 // Commits only after the statement is closed, whether or not a commit argument
    			 // was given; the connection is closed last.
    			 con.commit();
    			 phase = "Close the connection";
    			 con.close();
		}
		catch(SQLException ex){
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

		return;

	}  //end run...
} //end JInsertPDC class
