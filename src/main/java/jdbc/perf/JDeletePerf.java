/*
 * Measures how fast the database deletes a range of records. It reads settings from six or seven
 * positional arguments or from system properties, parses the inclusive record-number range, and
 * then runs one parameterized delete per number on a single connection with autocommit off. It
 * commits every COMMITINTERVAL statements and once more at the end, and the timer covers only the
 * delete and commit work. The phase string is set before each step so a SQLException report names
 * the step that failed. Missing settings, bad numbers, SQL errors, a missing driver and any other
 * exception exit with codes 1 to 5 in that order.
 */
package jdbc.perf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/*
 * Runs deletes based on the database name, service name, table name, field
 * name, start-record-number, end-record-number, and optional task description
 */

public class JDeletePerf {

    /**
     * Loaded by name before connecting; if the class cannot be found the run ends with exit code
     * 4.
     */
    private final static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    /**
     * Number of delete statements per transaction. For example, records 1..45 commit after the
     * 20th and 40th statements, and the final commit after the loop covers the last 5.
     */
    private final static int COMMITINTERVAL = 20;

    public static void main (String args[]) {
        // Connects as the operating-system login name with an empty password, to a server on
        // localhost.
        String username = System.getProperty ("user.name");
        String password = "";

        String hostname = "localhost";    // where database server runs
        String service = null;				   // service name or port
        String dbname = null;                  // database name
        String table = null;
        String field = null;
        String startText = null;
        String endText = null;
        String taskDescr = null;
        String URL = null;

        Connection con = null;
        PreparedStatement pst = null;
        int startNum = 0;
        int endNum = 0;
        int count = 0;
        long startTimeMillis = 0L;
        long endTimeMillis = 0L;
        long elapsedTimeMillis = 0L;;
        String phase = "";
        String parmTranslated = "";
        String errorString = "";

        // Exactly six or seven arguments select positional mode. Any other count, including none,
        // reads every value from the system properties dbname, service, table, field, start, end
        // and taskdescr.
        if ( args.length == 6 || args.length == 7 ) {

            dbname = args [0];
            service = args [1];
            table = args [2];
            field = args [3];
            startText = args [4];
            endText = args [5];

            if ( args.length == 7 )
                taskDescr = args [6];
        }
        else { // get all arguments from system properties

            dbname = System.getProperty ( "dbname" );
            service = System.getProperty ( "service" );
            table = System.getProperty ( "table" );
            field = System.getProperty ( "field" );
            startText = System.getProperty ( "start" );
            endText = System.getProperty ( "end" );
            taskDescr = System.getProperty ( "taskdescr" );
        }

        // check for missing required property values

        errorString = "Missing parameters:";

        // The task description is optional and the other six values are required. Each missing one
        // is appended by name, so missing table and end prints "Missing parameters: table end" and
        // exits 1.
        if ( dbname == null || service == null || table == null || field == null ||
            startText == null || endText == null ) {

            if ( dbname == null )
                errorString += " dbname";
            if ( service == null )
                errorString += " service";
            if ( table == null )
                errorString += " table";
            if ( field == null )
                errorString += " field";
            if ( startText == null )
                errorString += " start";
            if ( endText == null )
                errorString += " end";

            System.out.println ( errorString );
            System.exit(1);
        }

        // parmTranslated is set before each parse so the error message names the value that
        // failed; a non-integer value exits 2.
        try {

            // convert strings to numbers

            parmTranslated = "start-record-number";

            if ( startText != null )
                startNum = Integer.parseInt ( startText );

            parmTranslated = "end-record-number";

            if ( endText != null )
                endNum = Integer.parseInt ( endText );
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

            phase = "creating connection";

            // Connect to the database
            con = DriverManager.getConnection( URL, username, password);

            // With autocommit off, the deletes are grouped into the explicit commits below instead
            // of one transaction per statement.
            con.setAutoCommit( false );

            // The table and field names are pasted into the SQL text, and only the record number
            // is bound (as an int), so the field must accept integer comparison.
            phase = "preparing statement";

            // prepare statement

            pst = con.prepareStatement ( "delete from " + table + " where " + field + "= ?" );

            // The timer starts after connecting and preparing, so connection setup is excluded
            // from the measured time.
            startTimeMillis = System.currentTimeMillis();

            count = 0;

            phase = "deleting records";

            // The range is inclusive. If start is greater than end, no delete runs and only the
            // final commit happens.
            for ( int i = startNum; i <= endNum; i++ ) {

                // delete rows

                pst.setInt( 1, i );

                // The returned row count is ignored, so count tracks statements executed, and a
                // number that matches no row still counts.
                pst.executeUpdate();

                count++;

                if ( (count % COMMITINTERVAL) == 0 ) {
                    // phase is switched around the commit so a failure there is reported as
                    // "committing" rather than as a delete.
                    phase = "committing";
                    con.commit();
                    phase = "deleting records";
                }
            }

            phase = "committing";
            con.commit();

            endTimeMillis = System.currentTimeMillis();; // end the timer

            // Elapsed time covers the deletes and all commits but not closing the statement and
            // connection.
            elapsedTimeMillis = endTimeMillis - startTimeMillis;

            phase = "closing prepared statement";

            pst.close ();

            phase = "closing connection";
            con.close();

            // Results are printed only when a task description was supplied; otherwise the run
            // ends silently with exit 0.
            if ( taskDescr != null ) {

                System.out.println ( taskDescr );
                System.out.println ( "Elapsed time in seconds: " +
                    (double) elapsedTimeMillis / 1000.0 );
				System.out.println ( "Deletes per second: " +
					(double) ( endNum - startNum ) * 1000.0 / (double) elapsedTimeMillis );
            }

            System.exit(0);
        }

        catch ( SQLException ex ) {
            System.err.println ( "Program failed while " + phase );
            System.err.println("SQLState:   " + ex.getSQLState());
            System.err.println("Message:    " + ex.getMessage());
            System.err.println("Error code: " + ex.getErrorCode());

            // Batches committed before the failure stay deleted, and the open batch is not
            // committed here. Errors from close are ignored so the program still reaches exit code
            // 3.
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
            // Catches any other exception, such as a runtime error from the driver, prints its
            // stack trace and exits 5.
            System.err.println ( "Unexpected exception received" );
            e.printStackTrace();
            System.exit ( 5 );
        }
    }
}
