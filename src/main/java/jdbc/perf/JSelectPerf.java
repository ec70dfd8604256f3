/*
 * Measures lookup throughput by running the same parameterized select a given number of times.
 * After reading settings from arguments or system properties, it opens one short connection only
 * to count the table's rows, then opens a fresh connection with autocommit off for the timed loop.
 * Each iteration binds the search value as a string, runs the query, and counts the iteration only
 * when at least one row comes back. The reported rate is those hits per second, and failures map
 * to exit codes 1 to 5 as in the other tools.
 */
package jdbc.perf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*
 * Runs selects based on the database name, service name, table name, field
 * name, search value, number of iterations, and optional task description
 */

public class JSelectPerf {

    private final static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

	public static void main (String args[]) {
		String username = System.getProperty ("user.name");
		String password = "";

		String hostname = "localhost";    // where database server runs
        String service = null;					// service name or port
		String dbname = null;                  // database name
		String table = null;
		String field = null;
		String searchVal = null;
		String iterText = null;
		String taskDescr = null;
		String URL = null; // URL to access

		Connection con = null;
		Statement st = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		String phase = "";
		String parmTranslated = "";
		String errorString = "";
		int count = 0;
		int numIter = 0;
		int iNoRowsInTable = 0;
		long startTimeMillis = 0L;
		long endTimeMillis = 0L;
		long elapsedTimeMillis = 0L;;


		// Six or seven arguments select positional mode; any other count reads the properties
		// dbname, service, table, field, search, iterations and taskdescr.
		if ( args.length == 6 || args.length == 7 ) {

			dbname = args [0];
			service = args [1];
			table = args [2];
			field = args [3];
			searchVal = args [4];
			iterText = args [5];

			if ( args.length == 7 )
				taskDescr = args [6];
		}
		else { // get all arguments from system properties

			dbname = System.getProperty ( "dbname" );
			service = System.getProperty ( "service" );
			table = System.getProperty ( "table" );
			field = System.getProperty ( "field" );
			searchVal = System.getProperty ( "search" );
			iterText = System.getProperty ( "iterations" );
			taskDescr = System.getProperty ( "taskdescr" );
		}

		// check for missing required property values

		errorString = "Missing parameters:";

		if ( dbname == null || service == null || table == null || field == null ||
			searchVal == null || iterText == null ) {

			if ( dbname == null )
				errorString += " dbname";
			if ( service == null )
				errorString += " service";
			if ( table == null )
				errorString += " table";
			if ( field == null )
				errorString += " field";
			if ( searchVal == null )
				errorString += " search";
			if ( iterText == null )
				errorString += " iterations";

			System.out.println ( errorString );
			System.exit(1);
		}

		try {

			// convert strings to numbers

			parmTranslated = "number-of-iterations";

			// Only the iteration count needs parsing; the search value stays text.
			if ( iterText != null )
				numIter = Integer.parseInt ( iterText );
		}
		catch ( NumberFormatException e ) {

			System.err.println ( "Unable to translate " + parmTranslated +
				" value" );
			System.exit ( 2 );
		}

		try {

			URL = "jdbc:datadirect:openedge://" + hostname + ":" + service +
				";databaseName=" + dbname;

			phase = "instantiating driver";

		        // instantiate JDBC driver class

		        Class.forName( driver );

			phase = "creating first connection";

		     	// Connect to the database
			con = DriverManager.getConnection( URL, username, password);

			con.setAutoCommit( false );

			st = con.createStatement();

			// count(*) with no grouping returns exactly one row, so a single next() reaches it.
			// This whole exchange happens before the timer starts.
			rs = st.executeQuery ("select count(*) from " + table );

			rs.next();

			iNoRowsInTable = rs.getInt(1);

			rs.close();

			st.close();

			con.close();

			// A second, separate connection is opened for the timed loop after the counting
			// connection is closed.
			phase = "creating connection";

		     	// Connect to the database
			con = DriverManager.getConnection( URL, username, password);

			con.setAutoCommit( false );

			// The table and field names are pasted into the SQL text, while the search value is
			// bound per execution.
			phase = "creating prepared statement";

			// prepare statement

			pst = con.prepareStatement ( "select * from " + table + " where " +
				field + " = ?" );

			// The timer starts after connecting and preparing, so only query execution and
			// result-set closing are timed.
			startTimeMillis = System.currentTimeMillis();

			// A zero or negative iteration count runs no queries.
			for ( int i = 0; i < numIter; i++ ) {

				// lookup 

	phase = "executing query";

				pst.clearParameters();

				// Always bound as a string, whatever the field's type; any conversion is left to
				// the driver and database.
				pst.setString( 1, searchVal );

				rs = pst.executeQuery();

			       	// Only the first row is checked, so extra matching rows add nothing and an
			       	// iteration with no match is not counted.
			       	if ( rs.next() )
					count += 1;

	phase = "closing result set";

				rs.close();
			}

			endTimeMillis = System.currentTimeMillis();; // end the timer

			elapsedTimeMillis = endTimeMillis - startTimeMillis;

			phase = "closing statement";

				pst.close ();

			phase = "closing connection";

		    	con.close();

			if ( taskDescr != null ) {

				System.out.println ( taskDescr );
				System.out.println ( "Elapsed time in seconds: " +
					(double) elapsedTimeMillis / 1000.0 );
				// The rate is hits over elapsed milliseconds, times 1000. For example, 800 hits in
				// 400 ms gives 2000.0; zero hits over 0 ms gives NaN.
				System.out.println ( "Selects per second: " +
					(double) count / (double) elapsedTimeMillis * 1000.0 );
			}

			System.exit(0);
		}
		catch ( SQLException ex ) {

			System.err.println ( "Program failed while " + phase );
			System.err.println("SQLState:   " + ex.getSQLState());
			System.err.println("Message:    " + ex.getMessage());
			System.err.println("Error code: " + ex.getErrorCode());

			// Errors from close are ignored so the program still reaches exit code 3.
			if ( con != null )
				try {

					con.close();
				}
				catch( SQLException se ) {
				}

			System.exit ( 3 );	      	
		}

		catch ( ClassNotFoundException fex ) {
			System.err.println ( "Unable to instantiate JDBC driver" );
			System.exit ( 4 );
		}

		catch ( Exception e ) {
			// Catches any other exception, for example from a malformed result, prints its stack
			// trace and exits 5.
			System.err.println ( "Unexpected exception received" );
			e.printStackTrace();
			System.exit ( 5 );
		}
	}
}
