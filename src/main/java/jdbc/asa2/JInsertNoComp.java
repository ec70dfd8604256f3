/*
 * Fills one table with rows of an integer key and a random string, as one thread task whose
 * settings come from argList. run parses start, end and len, checks the connection arguments and
 * builds the connection URL. It then prepares a single parameterised insert and runs it for each
 * key from start through end. Each row's text comes from makeRandomString. Every failure is
 * printed, passed to logMessage, and ends the thread by returning.
 */
package jdbc.asa2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JInsertNoComp extends ThreadParent {

	static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	
	/**
	 * Length used when len is absent or given as 0.
	 */
	private static final int DEFAULTLEN	= 100;
	/**
	 * Shortest accepted length, which leaves room for the five time digits that start every
	 * string.
	 */
	private static final int MINLEN		= 10;
	private Random randomGen = new Random();

	/**
	 * Reverses the decimal digits of the current milliseconds and keeps the first five, which are
	 * the fastest-changing low-order digits. It then appends len-5 characters drawn from the
	 * 62-character alphabet. Example: millis 1700000012345 reverses to "5432100000071", giving the
	 * prefix "54321"; with len 10, five random characters follow.
	 */
	private String makeRandomString(int len) {
		String	randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String	returnVal = "";
		String	tempStr = "";
		String	timeStr = "";
		int		stridx = 0;
		long	sysTime = 0;

		sysTime = System.currentTimeMillis();
		tempStr = tempStr + sysTime;
		for(int i=tempStr.length();i>0;i--)
			timeStr = timeStr + tempStr.substring(i-1,i);

		returnVal = timeStr.substring(0,5);

		for(int i=0;i<len-5;i++) {
			stridx = randomGen.nextInt(randomChars.length());
			returnVal = returnVal + randomChars.charAt(stridx);
		}

		return returnVal;
	}
	
	public void run() {
		String			username		= null;
		String			password		= null;
		String			hostname		= null;
		String			service			= null;
		String			dbname			= null;
		String			table			= null;
		String			startText		= null;
		String			endText			= null;
		String			lenText			= null;
		String			autoCommitText	= null;
		Connection		con				= null;
		PreparedStatement	pst			= null;
		int				startNum		= 0;
		int				endNum			= 0;
		int				len				= 0;
		boolean			autoCommitFlag	= false;

		String			URL				="";
		String			phase			="";
		String			parmTranslated	="";

		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		table = (String)argList.get("table");
		startText = (String)argList.get("start");
		endText = (String)argList.get("end");
		lenText = (String)argList.get("len");
		autoCommitText = (String)argList.get("autocommit");
		
		try {
			parmTranslated = "start";
			if (startText != null) {
				startNum = Integer.parseInt(startText);
			}
			parmTranslated = "end";
			if (endText != null) {
				endNum = Integer.parseInt(endText);
			}
			parmTranslated = "len";
			if (lenText != null) {
				len = Integer.parseInt(lenText);
			}
		}
		catch (NumberFormatException e) {		//	Parse int failed
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Proceeds only when no connection argument is empty and table is given; otherwise the
		// else branch names each missing one.
		if (!(
			(username.equals("")) ||
			(dbname.equals("")) ||
			(hostname.equals("")) ||
			(service.equals("")) ||
			(table == null)
		)) {
			// A len of 0 falls back to DEFAULTLEN; any other value below MINLEN, including
			// negatives such as 5 or -3, stops the thread.
			if (len < MINLEN) {
				if (len != 0) {
					System.out.println("String length insufficient - must be at least " + MINLEN + " bytes");
					logMessage("String length insufficient - must be at least " + MINLEN + " bytes");
					return;
				}
				else {
					System.out.println("String length not specified - assuming " + DEFAULTLEN + " bytes");
					logMessage("String length not specified - assuming " + DEFAULTLEN + " bytes");
					len = DEFAULTLEN;
				}
			}
			
			// Only the presence of the autocommit argument is checked, so any value turns
			// autocommit on.
			if (autoCommitText != null) {
				autoCommitFlag = true;
			}

			try {
				// A numeric service is used as the port, for example "host:5000". Any other
				// service gives port -1 plus serviceName, for example ":-1;...;serviceName=svc".
				try {
					Integer.parseInt(service);
					URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
				}
				catch (NumberFormatException nfe) {
					URL = "jdbc:datadirect:openedge://" + hostname + ":-1;databaseName=" + dbname + ";serviceName=" + service;
				}
	
				phase = "creating connection";
				Class.forName(driver);
				con = DriverManager.getConnection(URL, username, password);

				con.setAutoCommit(autoCommitFlag);

				logMessage("Connected to database");

				phase = "preparing statements";
				pst = con.prepareStatement("insert into " + table + " values (?, ?)");

				// The range is inclusive, so start 1 and end 1000 inserts 1000 rows. If end is
				// below start, no rows are inserted, but the commit and close still run.
				for (int i=startNum; i<=endNum; i++) {
					pst.clearParameters();
					pst.setInt(1,i);
					pst.setString(2,makeRandomString(len));

					pst.executeUpdate();
					// Reports at every key divisible by 500, including 0 when it is in range.
					if ((i % 500) == 0) {
						System.out.println ("Entered " + i + " records");
						logMessage ("Entered " + i + " records");
					}

				}
				phase = "committing";
				// With autocommit off, all rows form one transaction, so an exception in the loop
				// skips this commit and jumps to the SQLException handler.
				if (!autoCommitFlag) {
					con.commit();
				}

				phase = "closing connection";
				con.close();
			}
			catch(SQLException ex) {         
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState:   " + ex.getSQLState());
				logMessage("Message:    " + ex.getMessage());
				logMessage("Error code: " + ex.getErrorCode());

				// con is still null when getConnection itself failed.
				if (con != null) {
					try {
						con.close();
					}
					catch (SQLException se) {	}
				}
				return;         
			} 
			catch(ClassNotFoundException fex) {
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
				return;
			}
			catch(Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
				return;
			}
		}
		else {
			String	errorString = "JInsertNoComp - missing parameters:";
			if (username.equals("")) errorString = errorString + " username";
			if (dbname.equals("")) errorString = errorString + " dbname";
			if (hostname.equals("")) errorString = errorString + " hostname";
			if (service.equals("")) errorString = errorString + " service";
			if (table == null) errorString = errorString + " table";

			System.out.println(errorString);
			logMessage(errorString);
		}


	}
}
