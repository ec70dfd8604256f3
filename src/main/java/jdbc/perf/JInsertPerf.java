/*
 * Measures insert throughput for an inclusive range of record numbers. Settings come from six or
 * seven positional arguments or from system properties. Random field values for every record are
 * generated into arrays before the database is touched, so generation cost stays out of the
 * timing. A single connection with autocommit off then runs one six-parameter insert per record,
 * commits every COMMITINTERVAL rows and once at the end, and reports a rate based on the number of
 * executed inserts.
 */
package jdbc.perf;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.largedbutils.RandomGenerator;

/*
 * Runs inserts based on the database name, service name, table name,
 * start-record-number, end-record-number, field length, and optional
 * task description
 */

public class JInsertPerf {

    private final static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    /**
     * Rows per transaction. For example, a range of 45 records commits after rows 20 and 40, and
     * the final commit covers the last 5.
     */
    private final static int COMMITINTERVAL = 20;

    /**
     * The 36 characters makeRandomString picks from.
     */
    private final static String randomChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static Random randomGen = new Random ();

    /**
     * Appends len characters, each drawn uniformly from randomChars through the shared randomGen,
     * so len 3 might yield "7QA". A length of zero or less returns an empty string.
     */
    private static String makeRandomString(int len)
    {
        String returnVal = "";

        for (int i=0; i < len; i++) {

            int stridx = randomGen.nextInt (randomChars.length() );
            returnVal += randomChars.charAt(stridx);
        }

        return returnVal;
    }

	public static void main (String args[]) {
		String username = System.getProperty ("user.name");
		String password = "";

		String hostname = "localhost";    // where database server runs
        String service = null;				// service name or port
		String dbname = null;                  // database name
		String table = null;
		String startText = null;
		String endText = null;
		String lenText = null;
		String taskDescr = null;
		String URL = null; // URL to access

		Connection con = null;
		PreparedStatement pst = null;
		int startNum = 0;
		int endNum = 0;
		int len = 0;
		int count = 0;

		String phase = "";
		String parmTranslated = "";
		String errorString = "";
		long startTimeMillis = 0L;
		long endTimeMillis = 0L;
		long elapsedTimeMillis = 0L;

		RandomGenerator randGen = new RandomGenerator();

		// Six or seven arguments select positional mode; any other count reads the properties
		// dbname, service, table, start, end, length and taskdescr.
		if ( args.length == 6 || args.length == 7 ) {

			dbname = args [0];
			service = args [1];
			table = args [2];
			startText = args [3];
			endText = args [4];
			lenText = args [5];

			if ( args.length == 7 )
				taskDescr = args [6];
		}
		else { // get all arguments from system properties

			dbname = System.getProperty ( "dbname" );
			service = System.getProperty ( "service" );
			table = System.getProperty ( "table" );
			startText = System.getProperty ( "start" );
			endText = System.getProperty ( "end" );
			lenText = System.getProperty ( "length" );
			taskDescr = System.getProperty ( "taskdescr" );
		}

		// check for missing required property values

		errorString = "Missing parameters:";

		// The task description is optional and the other six values are required. Each missing one
		// is listed by name and the program exits 1.
		if ( dbname == null || service == null || table == null || startText == null ||
			endText == null || lenText == null ) {

			if ( dbname == null )
				errorString += " dbname";
			if ( service == null )
				errorString += " service";
			if ( table == null )
				errorString += " table";
			if ( startText == null )
				errorString += " start";
			if ( endText == null )
				errorString += " end";
			if ( lenText == null )
				errorString += " length";

			System.out.println ( errorString );
			System.exit(1);
		}

		// parmTranslated names the value being parsed, so a bad length reports "field-length" and
		// exits 2.
		try {

			// convert strings to numbers

			parmTranslated = "start-record-number";

			if ( startText != null )
				startNum = Integer.parseInt ( startText );

			parmTranslated = "end-record-number";

			if ( endText != null )
				endNum = Integer.parseInt ( endText );

			parmTranslated = "field-length";

			if ( lenText != null )
				len = Integer.parseInt ( lenText );
		}
		catch ( NumberFormatException e ) {

			System.err.println ( "Unable to translate " + parmTranslated +
				" value" );
			System.exit ( 2 );
		}

		try {

			// The arrays are sized endNum+1 and indexed directly by record number, so start 100
			// and end 149 allocate 150 slots and fill only 100..149. An endNum below -1 throws
			// NegativeArraySizeException, and a negative startNum throws an index error; both
			// reach the generic catch and exit 5.
			String[] gfname = new String[endNum+1];
			String[] glname = new String[endNum+1];
			Integer[] gpid = new Integer[endNum+1];
			BigDecimal[] gamt = new BigDecimal[endNum+1];
			Date[] gddate = new Date[endNum+1];

			for ( int i = startNum; i <= endNum; i++ ) {

				gfname[i] = makeRandomString(len);

				glname[i] = makeRandomString(len);

				gpid[i] = randGen.getInteger();
				gamt[i] = randGen.getBigDecimal(3);
				gddate[i] = randGen.getDate();
			}

			URL = "jdbc:datadirect:openedge://" + hostname + ":" + service +
				";databaseName=" + dbname;

			phase = "instantiating driver";

			// instantiate JDBC driver class

			Class.forName( driver );

			phase = "creating connection";

			// Connect to the database
			con = DriverManager.getConnection( URL, username, password);

			// With autocommit off, rows are grouped into the explicit commits instead of one
			// transaction per insert.
			con.setAutoCommit( false );

			// The six positional markers mean the table's columns must match in order: integer
			// key, two strings, integer, decimal and date. The table name is pasted into the SQL
			// text.
			phase = "preparing statement";

			// prepare statement

			pst = con.prepareStatement ( "insert into " + table + " values (?, ?, ?, ?, ?, ?)" );

			// The timer starts after data generation, connecting and preparing, so only inserts
			// and commits are measured.
			startTimeMillis = System.currentTimeMillis();

			count = 0;

			phase = "inserting records";

			for ( int i = startNum; i <= endNum; i++ ) {

				// insert rows

				pst.setInt( 1, i );
				pst.setString ( 2, gfname[i] );
				pst.setString ( 3, glname[i] );
				// The Integer from the array is unboxed to an int here.
				pst.setInt (4, gpid[i]);
				pst.setBigDecimal (5, gamt[i]);
				pst.setDate (6, gddate[i]);

				pst.executeUpdate();

				count++;

				// count starts at zero just before the loop, so commits fall exactly on every
				// twentieth inserted row.
				if ( (count % COMMITINTERVAL) == 0 ) {
					phase = "committing";
					con.commit();
					phase = "inserting records";
				}
			}

			phase = "committing";
			con.commit();

			endTimeMillis = System.currentTimeMillis();; // end the timer

			// Elapsed time covers the inserts and all commits but not closing.
			elapsedTimeMillis = endTimeMillis - startTimeMillis;

			phase = "closing prepared statement";

			pst.close ();

			phase = "closing connection";
			con.close();

			if ( taskDescr != null ) {

				System.out.println ( taskDescr );
				System.out.println ( "Elapsed time in seconds: " +
					(double) elapsedTimeMillis / (double) 1000 );
							// The rate is computed from count in double arithmetic. For example,
							// 500 inserts in 250 ms gives 2000.0. An elapsed time of 0 ms gives
							// Infinity, or NaN when count is also 0.
							System.out.println ( "Inserts per second: " + (double) count * 1000 / (double) elapsedTimeMillis );
			}

			System.exit(0);
		}

		catch ( SQLException ex ) {
			System.out.println ( "Program failed while " + phase );
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());

			// Batches committed before the failure remain, and the open batch is not committed
			// here. Close errors are ignored so the program still exits 3.
			if ( con != null )
				try {

					con.close();
				}
				catch( SQLException se ) {
				}

			System.exit ( 3 );	      	
		}

		catch ( ClassNotFoundException fex ) {
			System.out.println ( "Unable to instantiate JDBC driver" );
			System.exit ( 4 );
		}

		catch ( Exception e ) {
			// Also reached by array-size and index errors from a bad record range, and by any
			// runtime error from the driver or RandomGenerator.
			System.out.println ( "Unexpected exception received" );
			e.printStackTrace();
			System.exit ( 5 );
		}
	}
}
