/*
 * Loads benchmark results from a text file into a performance database. Each result takes three
 * lines (step description, a comment line, operations per second), and the results are collected
 * in a Hashtable keyed by description. It then connects with autocommit off, adds any unknown
 * description to pub.perfsteps, looks up each step's testidx, and inserts one pub.perfresults row
 * per step with today's date, the truncated rate and the two label arguments. Lock errors are
 * retried in place, any other SQL error rolls back everything, and one final commit publishes the
 * steps and results together.
 */
package jdbc.perf;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

public class JDiffTime {

	final static String driver = "com.progress.sql.jdbc.JdbcProgressDriver";

	final static String username = "perfmgr";
	final static String password = "PASSWORD_PLACEHOLDER";

	/**
	 * Default for maxPercent when no sixth argument is given.
	 */
	final static float DEFAULTPERCENT = 5.0f; //default percentage

	/**
	 * This code and RECLOCKFAIL are the two SQL error codes treated as retryable; every retry loop
	 * below repeats its statement when either one is seen.
	 */
	final static int TABLOCKFAIL = -210005;

	final static int RECLOCKFAIL = -210015;

	/**
	 * Number of decimal digits trimDigits keeps.
	 */
	final static int PRECISION = 3;

	/**
	 * Truncates rather than rounds, cutting the toString text to at most PRECISION decimals. For
	 * example, "12.34567" has its point at index 2 and length 8; 8-2=6 exceeds 4, so it returns
	 * new BigDecimal("12.345"). A value with no point, or with three or fewer decimals, is
	 * returned unchanged.
	 */
	public static BigDecimal trimDigits(BigDecimal value) {
		String decString = value.toString();

		// keep at most PRECISION digits after the decimal point
		if (decString.indexOf(".") >= 0 && (decString.length() - decString.indexOf(".")) > (PRECISION+1))
			return new BigDecimal(decString.substring(0, decString.indexOf(".") + (PRECISION+1)));

		return value;
	}

	public static void main( String[] args ) {
		String resultsFile = null;
		String osbits = null;
		String hostname = null;
		String service = null;
		String progressVersion = null;
		// Created once, so every result row inserted in this run carries the same date.
		Date today = new Date ( System.currentTimeMillis() );

		float maxPercent = DEFAULTPERCENT;
		int insertCount = 0;
		int testIndex = 0;
		int SQLErrorCode = 0;

		BufferedReader ris = null;

		String resultString = null;
		String subtestComment = null;
		String resultOPSStr = null;
		Float resultOpsPerSec = null;

		Hashtable results = new Hashtable();

		Enumeration keyList = null;
		Enumeration valueList = null;

		String phase = null;
		boolean success = false;

		String URL = null;

		Connection con = null;
		Statement stepSt = null;
		PreparedStatement resultPst = null;
		PreparedStatement finderPst = null;
		ResultSet rs = null;

		// At least five arguments are required; extras beyond the sixth are ignored.
		if ( args.length < 5 ) {

			System.out.println ( "Invalid number of arguments supplied\n");

			System.out.println ( "Execution: java jdbc.thread.JDiffTime <results-file> <os+bits> <hostname-of-perfdb> <perfdb-service> <progress-version> [percentage]" );
			System.exit ( 1 );
		}

		resultsFile = args [0];
		osbits = args [1];
		hostname = args [2];
		service = args [3];
		progressVersion = args [4];

		if ( args.length >= 6 ) {

			try {

				// Parsed as an integer and then widened, so "7" gives 7.0 but "7.5" fails and
				// exits 1.
				maxPercent = (float) Integer.parseInt ( args [5] );
			}
			catch ( NumberFormatException ne ) {

				System.out.println ( "Invalid percentage specified (" + args [5] + ") - exiting" );
				System.exit ( 1 );
			}
		}

		try {

			phase = "processing test results file";

			ris = new BufferedReader ( new FileReader ( resultsFile) );

			// Each pass reads one three-line record. The loop ends cleanly only when the file ends
			// at a record boundary.
			while ( ( resultString = ris.readLine() ) != null ) {

				subtestComment = ris.readLine();

				resultOPSStr = ris.readLine();

				// A record cut off after its first or second line leaves this null, and the
				// program exits 1 before connecting.
				if ( resultOPSStr == null ) {

					System.out.println ("Ops per second missing for step: " +
						resultString);
					System.out.println ("Program exiting");
					System.exit(1);
				}

				try {

					resultOpsPerSec = new Float(Float.parseFloat(resultOPSStr));

				}
				catch (NumberFormatException ne) {

					System.out.println ("Error parsing operations per second step: " +
						resultString + "\n" + "in results file");
					System.out.println ("Ops per second read from file: " +
						resultOPSStr);
					System.out.println ("Program exiting");
					System.exit(1);
				}

				// A repeated description overwrites the earlier value, so only the last rate for
				// each description is stored.
				results.put(resultString, resultOpsPerSec);
			}

			ris.close();

			try {

				phase = "connecting to database";

				// An unknown driver class is caught below and exits 1 with its own message.
				Class.forName(driver);

				URL = "jdbc:datadirect:openedge://" + hostname + ":" + service +
						";databaseName=perf";

				con = DriverManager.getConnection( URL, username, password);

				// Autocommit is off so that new steps and results share one transaction, and any
				// failure can roll back all of them.
				con.setAutoCommit (false);

				phase = "preparing statements";

				stepSt = con.createStatement();

				finderPst = con.prepareStatement(
					"select testidx from pub.perfsteps where testdescr = ?");

				resultPst = con.prepareStatement(
					"insert into pub.perfresults values (?, ?, ?, ?, ?)");

				phase = "entering steps into perfsteps table";

				keyList = results.keys();

				while ( keyList.hasMoreElements() ) {

					resultString = (String) keyList.nextElement();

					finderPst.setString(1, resultString);

					rs = finderPst.executeQuery();

					// Only descriptions with no existing perfsteps row get inserted, so rerunning
					// with the same steps adds no duplicate steps.
					if (!rs.next()) { //need to add step to table

						success = false;

						// There is no retry limit: the insert repeats until it succeeds or a
						// non-lock error is rethrown to the outer SQLException handler.
						while (!success) {

							try {

								// Inserts one row per sysviews row named perftrans, each pairing
								// the description literal with pub.perfstepseq.nextval. Single
								// quotes are doubled so a description such as it's fast stays one
								// SQL string literal.
								stepSt.executeUpdate ( "insert into pub.perfsteps " +
									"select '" + resultString.replace("'", "''") + "', pub.perfstepseq.nextval " +
									"from sysprogress.sysviews where " +
									"viewname = 'perftrans'");

								System.out.println ("Entered new test step: " +
									resultString);
								success = true;
							}
							catch (SQLException se) {

								SQLErrorCode = se.getErrorCode();

								if(SQLErrorCode == TABLOCKFAIL || SQLErrorCode == RECLOCKFAIL)
									; //ignore lock failures and retry
								else
									throw se; //something is amiss - why can't we insert?
							}
						}
					}

					// Closed whether or not a row was found, before the next key reuses finderPst.
					rs.close();
				}

				phase = "entering test results into perfresults table";

				// Keys and values are paired by position, which depends on both enumerations of
				// the unchanged Hashtable walking the entries in the same order.
				keyList = results.keys();
				valueList = results.elements();

				while ( keyList.hasMoreElements() ) {

					resultString = (String) keyList.nextElement();

					resultOpsPerSec = (Float) valueList.nextElement();

					finderPst.setString(1, resultString);

					success = false;

					// The lookup is retried on lock errors. It runs on the same connection and
					// transaction, so steps inserted in the previous phase are visible here before
					// any commit.
					while (!success) {      

						try {

							rs = finderPst.executeQuery();

							if ( rs.next() ) {

								testIndex = rs.getInt(1);

								rs.close();
								success = true;
							}
							else {

								rs.close();

								System.out.println (
									"Unable to find test description index for test " +
									resultString );

								stepSt.close();
								finderPst.close();
								resultPst.close();

								// Nothing has been committed yet, so this rollback also removes
								// the perfsteps rows added earlier in this run.
								con.rollback();

								con.close();

								System.exit ( 1 );
							}
						}
						catch (SQLException se) {

							SQLErrorCode = se.getErrorCode();

							if(SQLErrorCode == TABLOCKFAIL || SQLErrorCode == RECLOCKFAIL)
								; //ignore this error and loop around again
							else
								throw se;
						}
					}

					success = false;

					while (!success) {

						try {

							resultPst.setDate(1, today);
							resultPst.setInt(2, testIndex);
							// new BigDecimal(float) uses the float's exact binary value. For
							// example, 0.1f becomes 0.100000001490116119384765625, which
							// trimDigits cuts to 0.100.
							resultPst.setBigDecimal(3,
								trimDigits(new BigDecimal(resultOpsPerSec.floatValue())));
							resultPst.setString(4, osbits);
							resultPst.setString(5, progressVersion);

							insertCount = resultPst.executeUpdate();
							success = true;

							// A result insert that reports zero rows aborts the whole run, rolling
							// back every step and result already entered.
							if ( insertCount == 0 ) {

								System.out.println ( "Zero rows created when inserting " +
									"step " + resultString + " with time " +
									resultOpsPerSec.floatValue() + "" );

								stepSt.close();
								finderPst.close();
								resultPst.close();

								con.rollback();

								con.close();

								System.exit ( 1 );
							}
						}
						catch (SQLException se) {
							SQLErrorCode = se.getErrorCode();

							if(SQLErrorCode == TABLOCKFAIL || SQLErrorCode == RECLOCKFAIL)
								; //ignore this error and loop around again
							else
								throw se;
						}
					}
				}

				stepSt.close();
				finderPst.close();
				resultPst.close();

				// This single commit makes all new steps and results visible at once.
				con.commit();
				con.close();
			}
			catch (ClassNotFoundException cnfe) {

				System.out.println ( "JDBC driver class not found - exiting" );
				System.exit ( 1 );
			}
			catch ( SQLException se ) {

				System.out.println ( "Failure " + phase + " - exiting" );
				System.out.println ( "Error: " + se.getMessage() );
				se.printStackTrace();

				// Each close gets its own try so that one failure does not skip the rest. The
				// rollback discards every change from this run before the connection closes.
				try { if ( stepSt != null ) stepSt.close(); }
				catch (SQLException se2){ ; }
				try { if ( finderPst != null ) finderPst.close(); }
				catch (SQLException se2){ ; }
				try { if ( resultPst != null ) resultPst.close(); }
				catch (SQLException se2){ ; }
				try { if ( con != null ) { con.rollback(); con.close(); } }
				catch (SQLException se2){ ; }

				System.exit ( 1 );
			}
		}
		catch (IOException ioe) {
			// Raised while opening or reading the results file, before any database connection
			// exists.
			System.out.println ("I/O Exception: " + ioe.getMessage());
			System.exit(1);
		}
	}
}
