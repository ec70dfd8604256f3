/*
 * Inserts a run of rows into the table named by rtable within one transaction, driven by string
 * parameters from argList. run() parses AID and BID, maps TIL to a JDBC isolation level and checks
 * the required parameters. It then connects, turns autocommit off and executes one prepared insert
 * per row. The whole batch is committed when a commit parameter is present and rolled back
 * otherwise; btable and dbtable are only checked and logged. The phase string tracks the current
 * step so each SQL error message names where it happened.
 */
package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class mworkset extends ThreadParent
{
	/**
	 * One generator per thread object; makeRandomString draws every character from it.
	 */
	private Random randomGen = new Random();
	
	/* Generate a random string of with desired length */
	private String makeRandomString(int len)
	{
		// The 62 allowed characters: lowercase letters, digits, then uppercase letters.
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		
		for(int i = 0; i< len; i++)
		{
			// nextInt(62) yields 0 to 61, so every index is valid and each character is equally
			// likely; a len of 0 or less skips the loop and returns an empty string.
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}
		
		return returnVal;
	}
	
	public void run()
	{
		String username  = null;
		String password  = null;
		String hostname  = null;
		String service   = null;
		String dbname    = null;
		String btable    = null;
		String dbtable	 = null;
		String rtable	 = null;
		String til = null;
		String commitText = null;
		String aidText = null;
		String bidText = null;
		String abidText = null;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement pst1 = null;
		// Used when TIL is absent or empty; the chain below replaces it for RU, RC, RR or S.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int aid = 0;
		int bid = 0;
		int abid = 0;
		int i = 0;
		boolean commitFlag = false;
		String stmtText1 = "";
		String phase = "";
		String parmTranslated = "";
		
		/* Retrieve general parameter values */
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname   = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service  = (String)argList.get("$service");

		btable	  	 = (String)argList.get("btable");
		aidText	  	 = (String)argList.get("AID");
		dbtable 	 = (String)argList.get("dbtable");
		bidText	 	 = (String)argList.get("BID");
		rtable	  	 = (String)argList.get("rtable");
		til 	  	 = (String)argList.get("TIL");
		commitText   = (String)argList.get("commit");
		
		try
		{
			// parmTranslated is set before each parse so the catch block can name the value that
			// failed, e.g. AID=abc logs Unable to translate AID value.
			parmTranslated = "AID";
			if(aidText != null)
				aid = Integer.parseInt(aidText);			
			parmTranslated = "BID";
			if(bidText != null)
				bid = Integer.parseInt(bidText);
		}
		catch(NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}
		
		// Any commit value, whatever its text, turns commit on; only leaving the parameter out
		// gives a rollback.
		if(commitText != null)
			commitFlag = true;
		
		// Mapping null to empty makes the equalsIgnoreCase calls safe and sends a missing TIL to
		// the default branch rather than the invalid-value branch.
		if(til == null)
			til = "";
		// Codes match without regard to case, so rc and RC both give READ COMMITTED; any other
		// non-empty text ends the thread before it connects.
		if(til.equalsIgnoreCase("RU"))
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if(til.equalsIgnoreCase("RC"))
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else if(til.equalsIgnoreCase("RR"))
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else if(til.equalsIgnoreCase("S"))
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else if(!til.equals("")) // Did the user explicitly provide a TIL definition?
		{ // Invalid TIL value specified
			System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		}
		else // Assume that the user just forgot to provide a TIL value
		{ // Defaulting to read uncommitted
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		/* Check to see if all required parameters have been provided */
		if((!username.equals("")) && (!dbname.equals("")) && (!hostname.equals("")) && (!service.equals("")) && (btable != null) && (dbtable != null) && (rtable != null))
		{
			/* Handle default value for bid and aid */
			if(aid == 0)
			{
				// An explicit AID of 0 cannot be told apart from a missing one and also becomes 1.
				logMessage("aid is not specified - assuming  1");
				aid = 1;
			}

			if(bid == 0)
			{
				// BID is the number of rows inserted, so 0 or absent gives five rows.
				logMessage("bid is not specified - assuming 5");
				bid = 5;
			}
			
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);

			logMessage("Base table: " + btable);
			logMessage("Dependent base table: " + dbtable);
			logMessage("relation table: " + rtable);
			
			logMessage("Commit: " + commitFlag);
			
			try
			{
				/* Instantiate the Progress JDBC driver */
				String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
				String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;
				// Loading the class lets the driver register with DriverManager; if the class is
				// absent, ClassNotFoundException goes to its own handler below.
				Class.forName(driver);

				// Isolation is set right after connecting and before any statement runs, so it
				// governs the whole insert batch.
				phase = "creating connection";
				con = DriverManager.getConnection(URL, username, password);
				
				/* Set the transaction isolation level */
				con.setTransactionIsolation(isolationLevel);
				
				/* Turn off autocommit */
				con.setAutoCommit(false);
				
				/* Print out the TIL level provided by the driver */
				int currentTIL = con.getTransactionIsolation();
				// Reads back the level the connection reports, which can differ from the one
				// requested, so the log shows the level in force.
				switch (currentTIL) 
				{
				case Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					break;
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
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

				/* Constructing the query string */
				stmtText1 = "insert into " + rtable + " values" + " (" + aid + ",?,?)";

				phase = "creating prepare statement";
				// aid is written into the SQL text, so only the second and third columns are bound
				// per row; the statement is prepared once and reused by the loop.
				pst1=con.prepareStatement(stmtText1);
				
				/* running the query as many times as the number of tuples 
				   that we would like to insert */
				for(i=1; i <= bid ;i++)
				{
					// abid joins the decimal digits of aid and i: aid 1 and i 5 give 15, aid 12
					// and i 3 give 123. Digits beyond the int range make parseInt throw
					// NumberFormatException, which reaches the generic Exception handler.
					abidText = Integer.toString(aid) + Integer.toString(i);
					abid = Integer.parseInt(abidText);
					
					phase = "Set the parameter for rtable";
					pst1.setInt(1, i);
					pst1.setInt(2, abid);
					
					phase = "Execute the preparestatement";
					pst1.executeUpdate();
				}
				
				/* Commit the work as per need */
				if(commitFlag)
				{
					// With autocommit off every row is still pending here; the rollback discards
					// all of them, e.g. the five default rows.
					phase = "Commit the work";
					con.commit();
				}
				else
				{
					phase = "Rollback the work";
					con.rollback();
				}
			}
			catch (SQLException ex)
			{
				/* Print the error message on screen */
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());

				/* Print error information to log file */
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
				// i is the row whose insert was under way, so with five rows a failure on the
				// third logs 2.
				logMessage("Total number records inserted:   " + Integer.toString(i-1));
			}
			catch(ClassNotFoundException fex)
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
			
			// Runs after success or any handled failure; the statement is closed before its
			// connection, and either may still be null if an earlier step failed.
			try
			{
				/* Close prepar statement and Connection */
				phase = "Close the prepare statement";
				if(pst1 != null)
					pst1.close();
				
				phase = "Close the connection";
				if(con != null)
					con.close();
			}
			catch (SQLException ex)
			{
				/* Print the error message on screen */
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());

				/* Print error information to log file */
				logMessage("SQL Exception received while " + phase);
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
		else
		{
			// Each missing item is appended in turn, e.g. an empty host and no rtable give
			// mworkset - missing parameters: hostname rtable.
			String errorString = "mworkset - missing parameters:";
			if(username.equals(""))
				errorString = errorString + " username";
			if(dbname.equals(""))
				errorString = errorString + " dbname";
			if(hostname.equals(""))
				errorString = errorString + " hostname";
			if(service.equals(""))
				errorString = errorString + " service";
			if(btable == null)
				errorString = errorString + " btable";
			if(dbtable == null)
				errorString = errorString + " dbtable";
			if(rtable == null)
				errorString = errorString + " rtable";
			System.out.println(errorString);
			logMessage(errorString);
		}
	}
}
