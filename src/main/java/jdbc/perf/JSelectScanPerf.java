package jdbc.perf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs one single-parameter select numIter times on one connection and, when a task description is
 * given, prints the elapsed time and the select rate.
 */
public class JSelectScanPerf {
    private final static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

	public static void main(String[] args) {

		String username = System.getProperty("user.name");
		String password = "";
		String hostname = "localhost";
		String service = null;
		String dbname = null;
		String table = null;
		String field = null;
        String searchVal = null;
        String iterText = null;
        String taskDescr = null;
		String URL = null;
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String phase = "";				// must be set whenever JDBC operation is about to be tried so that
										// SQLException catch block can display it
		String parmTranslated = "";		// must be set whenever a parm is about to be translated so that
										// NumberFormatException catch block can display it
		String errorString = "";		// used when evaluating command line parms
		int numIter = 0;
		int count = 0;
		long startTimeMillis = 0;
		long endTimeMillis = 0;
		long elapsedTimeMillis = 0;

		// Get user-provided values from properties or command line
		if ((args.length != 6) && (args.length != 7)) {
			// Any argument count other than 6 or 7 reads every value from system properties
			// instead. The two sources are never mixed.
			dbname =		System.getProperty("dbname");
			service =		System.getProperty("service");
	        table =			System.getProperty("table");
	        field =			System.getProperty("field");
	        searchVal =		System.getProperty("search");
	        iterText =		System.getProperty("iterations");
	        taskDescr =		System.getProperty("taskdescr");
		} else {
	        // The positional order is dbname, service, table, field, search value, iterations,
	        // then an optional task description.
	        dbname =		args[0];
			service =		args[1];
	        table =			args[2];
	        field =			args[3];
	        searchVal =		args[4];
	        iterText =		args[5];
	        if( args.length == 7) {
				taskDescr =		args[6];
	        }
		}

		errorString = "Missing parameters:";
		// Only taskdescr may be absent. Every missing name is listed in one message before the
		// program exits with status 1.
		if( dbname == null || service == null ||
			table == null || field == null ||
			searchVal == null || iterText == null ) {
				if( dbname == null)
					errorString += " dbname";
				if( service == null)
					errorString += " service";
				if( table == null)
					errorString += " table";
				if( field == null)
					errorString += " field";
				if( searchVal == null)
					errorString += " search";
				if( iterText == null)
					errorString += " iterations";

				System.out.println( errorString);
				System.exit(1);
		}
		try {
			// A non-numeric count exits with status 2. A zero or negative count runs no queries.
			parmTranslated = "number-of-iterations";
			if( iterText != null)
				numIter =   Integer.parseInt( iterText);
		} catch (NumberFormatException e) {
			System.err.println("Unable to translate " + parmTranslated + " value");
			System.exit(2);
		}
		// now the action!
		try {
			// Construct URL
			URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;

	        // step 1: instantiate driver
			phase = "instantiating driver";
	    	Class.forName(driver);

			// step 2: obtain a connection
			phase = "creating connection";
			con = DriverManager.getConnection(URL, username, password);

			// set to manual commit mode
			con.setAutoCommit(false);

			// step 3: create statement and execute query
			phase = "creating prepared statement";
            pst = con.prepareStatement( "select * from " + table + " where " + field + "=?");
            // The clock starts after prepareStatement, so only binding, execution, the first-row
            // fetch and closing the result set are timed.
            startTimeMillis = System.currentTimeMillis();

            for( int i = 0; i < numIter; i++) {
            	// step 4a: create result set by executing query against prepared statement
            	phase = "executing query";
            	pst.clearParameters();
            	pst.setString( 1, searchVal);
            	rs = pst.executeQuery();

            	// step 4b: iterate thru result set
             	if( rs.next()) {
            	   // At most one row is fetched per execution, and count records how many
            	   // executions matched at least one row.
            	   count++;
              	}

            	// step 5: close resources
             	phase = "closing result set";
              	rs.close();
            }
            endTimeMillis = System.currentTimeMillis();
            elapsedTimeMillis = (endTimeMillis - startTimeMillis);

 			// step 6: close remaining resources
			phase = "closing statement";
			pst.close();

			phase = "closing connection";
			con.close();
			if( taskDescr != null) {
				System.out.println( taskDescr);
				System.out.println( "Elapsed time in seconds: " + (elapsedTimeMillis/1000.));
				// For example, 5000 iterations in 2500 ms prints 2.5 seconds and 2000 selects per
				// second. A run under 1 ms divides by zero and prints Infinity, or NaN when
				// numIter is 0.
				System.out.println( "Selects per second: " + (numIter/(double)elapsedTimeMillis * 1000.));
			}
			System.exit(0);
        } catch ( SQLException ex) {
        	System.err.println("Program failed while " + phase);
        	System.err.println("SQLState:   " + ex.getSQLState());
        	System.err.println("Message:    " + ex.getMessage());
        	System.err.println("Error code: " + ex.getErrorCode());
        	// con is non-null only if getConnection succeeded. A failure while closing is ignored
        	// so that exit status 3 still reports the original error.
        	if (con != null) {
	        	try {
	        		con.close();
        		} catch (SQLException se) {
        		}
        	}
        	System.exit(3);
	    } catch( ClassNotFoundException fex) {
		    System.err.println("Unable to instantiate JDBC driver");
	        System.exit(4);
        } catch( Exception e) {
        	System.err.println("Unexpected exception received");
        	e.printStackTrace();
        	System.exit(5);
        }
	}

}
