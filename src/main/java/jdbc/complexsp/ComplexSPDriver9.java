/*
 * Calls four stored procedures that signal errors, and prints what each returns. The URL is built
 * the same way as in the other driver: a numeric service is a port, otherwise a service name. The
 * three parameterless procedures are executed as queries, and for each row the code prints column
 * 1 as an integer code and column 2 as text. The fourth receives a code and a message as INOUT
 * parameters and its result rows are printed the same way. An SQLException from any call goes to
 * the single handler, which reports SQLState, message and vendor code and exits with status 1.
 */
package jdbc.complexsp;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * Example user-defined exception
 *
 * This class calls the exception-throwing procedures and prints out any
 * vendor error information it receives back.
 *
 */

public class ComplexSPDriver9 {
    /**
     * Loaded by name before connecting; if it is missing, the process exits with status 2.
     */
    public static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    public static String username = System.getProperty("user.name");
    public static String password = "";

    public static void main(String[] args) {
	String dbname = null;
        String service = null;
	String URL = null;
	Connection con = null;
	ResultSet rs = null;
	CallableStatement fieldSizeCst = null;
	CallableStatement invalidDateCst = null;
	CallableStatement badDataCst = null;
	CallableStatement synthExceptionCst = null;

	try {
	    // Get database name and service from system properties
	    dbname = System.getProperty("dbname", "");
	    service = System.getProperty("service","");
	    // Both settings are needed to build the connection URL.
	    if (dbname.equals("") || service.equals("")) {
		System.out.println("Database name and/or service not specified");
		System.exit(1);
	    }

	    try {
		// If this succeeds the input is a port #
		Integer.parseInt(service);
		URL = "jdbc:datadirect:openedge://localhost:"+service+
			";databaseName="+dbname;
	    } catch (NumberFormatException nfe) {
		// Input is not a port #: treat as a service name
		URL = "jdbc:datadirect:openedge://localhost:-1"+
			";databaseName="+dbname+
			";serviceName="+service;
	    }

	    // Set up connection to database
	    Class.forName(driver);
            con = DriverManager.getConnection(URL, username, password);
            // Autocommit is off, so the commit near the end runs only if all four calls succeed.
            con.setAutoCommit(false);

	    // Prepare the call statement with question marks for the parameters
            fieldSizeCst = con.prepareCall("{call throwfieldsizeexception()}");
  	    invalidDateCst = con.prepareCall("{call throwinvaliddateformat()}");
	    badDataCst = con.prepareCall("{call throwbaddataexception()}");
 	    // Takes two placeholders, bound below as INOUT integer and character parameters.
 	    synthExceptionCst = con.prepareCall("{call throwsynthexception(?, ?)}");
	    

	    System.out.println("Calling field size exception procedure");

	    // executeQuery expects a result set back; each row is read as an integer code followed by
	    // a text message.
	    rs = fieldSizeCst.executeQuery();
            while (rs.next()) {
	    	System.out.println("Error code: "+rs.getInt(1));
	    	System.out.println("Error text: "+rs.getString(2));
	    }

	    rs.close();

	    System.out.println();
	    System.out.println("Calling invalid date exception procedure");	


	    rs = invalidDateCst.executeQuery();
            while (rs.next()) {
	    	System.out.println("Error code: "+rs.getInt(1));
	    	System.out.println("Error text: "+rs.getString(2));
	    }

	    rs.close();

	    System.out.println();
	    System.out.println("Calling bad data exception procedure");	

	    rs = badDataCst.executeQuery();
            while (rs.next()) {
	    	System.out.println("Error code: "+rs.getInt(1));
	    	System.out.println("Error text: "+rs.getString(2));
	    }

	    rs.close();

	    System.out.println();
	    System.out.println("Calling synthetic exception procedure");	

	    // The code 10101 and the text "Test exception" are sent in, and the same indexes are
	    // registered as outputs. Only the result set is read afterwards.
	    synthExceptionCst.setInt(1, 10101);
	    synthExceptionCst.registerOutParameter(1, java.sql.Types.INTEGER);
	    synthExceptionCst.setString(2, "Test exception");
	    synthExceptionCst.registerOutParameter(2, java.sql.Types.CHAR);
	    System.out.println("Set int and string and registered them.");

	    rs = synthExceptionCst.executeQuery();
	    System.out.println("Executed Query");

            while (rs.next()) {
	    	System.out.println("Error code: "+rs.getInt(1));
	    	System.out.println("Error text: "+rs.getString(2));
	    }

	    rs.close();
	    System.out.println(" rs closed");

            // Statements are closed before the commit; an exception earlier skips both the close
            // and the commit.
            fieldSizeCst.close();
            invalidDateCst.close();
	    badDataCst.close();
	    synthExceptionCst.close();
	    con.commit();
            con.close();

	} catch (SQLException ex) {
	    // Prints the vendor error details carried by the exception, then the stack trace.
	    System.out.println("SQL Exception caught");
	    System.out.println("SQLState:   " + ex.getSQLState());
	    System.out.println("Message:    " + ex.getMessage());
	    System.out.println("Error code: " + ex.getErrorCode());
	    // Print stack trace
            ex.printStackTrace();
	    System.exit(1);
	} catch (ClassNotFoundException cnfe) {
	    System.out.println("Unable to instantiate driver");
	    System.exit(2);
	}
    }
}
