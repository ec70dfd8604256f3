/*
 * Checks whether a database can be reached through a JDBC driver, building the connection URL from
 * the database and service names given on the command line. It exits with status 0 on success and
 * 1 on any failure. A SQL error whose vendor code equals NOMKSCHEMAERROR is reported as a missing
 * mkschema step. Any other SQL error prints its SQLState, message and code.
 */
package jdbc.conv89;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class CheckConv89 
{
    /**
     * Compared with SQLException.getErrorCode(). A match selects the short mkschema message
     * instead of the full error dump.
     */
    private static final int NOMKSCHEMAERROR = -211019;

    public static void main(String[] args)
    {
        String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
        // The service and database name are appended as "service:dbname"; for example,
        // dbname=sports and service=5000 give "...localhost:5000:sports".
        String URL = "jdbc:jdbcprogress:T:localhost:";
        // Connects as the operating-system user running the JVM, with an empty password.
        String username = System.getProperty("user.name");
        String password = "";
        String SQLState = "";
        String SQLMessage = "";
        int SQLErrorCode = 0;
        Connection con = null;
//
// Check command line arguments
//
        if (args.length < 2) {
            System.out.println("Insufficient number of arguments");
            System.out.println("Program: java CheckConv89 dbname service");
            System.exit(1);
        }
//
// Try to connect. Failure with NOMKSCHEMAERROR indicates no mkschema run
//
        try {
            // args[1] is the service and args[0] the database name, in the order the usage message
            // gives them.
            URL += args[1] + ":" + args[0];
            // Loading the class registers the driver with DriverManager; if the class is not on
            // the classpath, control goes to the ClassNotFoundException handler.
            Class.forName(driver);
            con = DriverManager.getConnection(URL,username,password);
            con.close();
            System.out.println("Successfully connected to database");
            System.exit(0);
        }
        catch (SQLException se) {
            SQLState = se.getSQLState(); 
            SQLMessage = se.getMessage();
            SQLErrorCode = se.getErrorCode(); 
            if (SQLErrorCode == NOMKSCHEMAERROR) {
                System.out.println("ERROR: mkschema did not run");
                System.exit(1);
            }
            else {
                System.out.println("SQLState:   " + SQLState); 
                System.out.println("Message:    " + SQLMessage); 
                System.out.println("Error code: " + SQLErrorCode);
                System.exit(1);
            }
        }
        catch (ClassNotFoundException cnfe) {
            System.out.println("Error - driver not found on CLASSPATH");
            System.exit(1);
        }
    }
}
