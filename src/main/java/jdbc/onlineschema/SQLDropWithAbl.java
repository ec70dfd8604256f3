package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.ErrorDrainer;

/**
*
* Basic JDBC example:  drop a table, run ABL code
* in subprocess,  commit table drop.
*
*/

public class SQLDropWithAbl{

    public static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    public static String spyDriver = "com.merant.jdbcspy.SpyDriver";

    public static void main(String args[]) {

    // JDBC objects
    Connection dropTableConn = null;
    Statement dropSt = null;

    // connection parameter variables
    String hostname = "localhost";
    String dbname = System.getProperty("dbname", "testdb");
    String service = System.getProperty("service");
    String username = System.getProperty("user", System.getProperty("user.name"));
    String password = System.getProperty("pass", "zzz");
    String dropTable = System.getProperty("dropTable", "notpub.customer");
    String ablTable = System.getProperty("ablTable", "notpub.department");
    String proexe = System.getProperty("proexe");
    String ablProg = System.getProperty("ablProg");
    String URL = null;

    String phase = null;
    String errorString = null;
    String ablCommandLine = null;
    boolean jdbcSpyOn = true;

    Runtime rt = Runtime.getRuntime();

    BufferedReader myMessageReader = null;
    BufferedReader myErrorReader = null;

    String responseLine = "";

    phase = "verifying parameters";
    errorString = "Missing parameters:";
    if (dbname == null || service == null ||
        username == null || password == null ||
        dropTable == null || ablTable == null ||
        proexe == null || ablProg == null) {	    
        if (dbname == null) errorString += " dbname";
        if (service == null) errorString += " service";
        if (username == null) errorString += " user";
        if (password == null) errorString += " pass";
        if (dropTable == null) errorString += " dropTable";
        if (ablTable == null) errorString += " ablTable";
        if (proexe == null) errorString += " proexe";
        if (ablProg == null) errorString += " ablProg";
        System.out.println(errorString);
        System.exit(1);
    }

    phase = "getting connection";
    System.out.println("Getting connection");

    try { // main application execution block - catch JDBC exceptions

        Class.forName(driver); // instantiate the JDBC driver
        
        // build the URL based on whether service is an integer or name
        try {
            // Used only as a test: a numeric service becomes the URL port, while anything else is
            // passed as serviceName with port -1.
            Integer.parseInt(service);
	    
            // if we got here, we have a service number
            URL="jdbc:datadirect:openedge://" + hostname + ":" + service +
	             ";databaseName=" + dbname;	    
        } catch (NumberFormatException nfe) {
            // we assume that we have a service name and build a URL with it
            URL = "jdbc:datadirect:openedge://"+hostname+":-1" + ";databaseName=" + dbname +
	        ";serviceName=" + service;
        }
	// Always on, so every run logs driver activity to spy.log.
	if (jdbcSpyOn)
	    URL += ";SpyAttributes=(log=(file)spy.log" + ";logTName=yes;timestamp=yes)";
        // get the OpenEdge or jdbcspy connection
        dropTableConn = DriverManager.getConnection(URL,username,password);
	// Autocommit is turned off before this commit, so the drop below starts a new transaction
	// that stays open while the ABL process runs.
	dropTableConn.setAutoCommit(false);
	dropTableConn.commit();
	dropSt = dropTableConn.createStatement();

	// drop the table
	phase = "dropping table";

	System.out.println("Dropping table and pausing");
        dropSt.executeUpdate("drop table " + dropTable);
	  
	// call ABL program
	ablCommandLine = proexe + " " + dbname + " -b -p " + ablProg +
	  " -lkwtmo 60";
	System.out.println("Executing ABL process");
	System.out.println("%%% " + ablCommandLine);
	// The command line is split on whitespace, so none of its parts may contain spaces.
	Process process = rt.exec(ablCommandLine);
	try {
	    myMessageReader = new BufferedReader(new InputStreamReader(
		    process.getInputStream()));
	    // stderr is drained on a separate thread while stdout is read; its lines are printed
	    // after the output.
	    myErrorReader = new BufferedReader(new InputStreamReader(
	        process.getErrorStream()));
	    ErrorDrainer errorDrainer = new ErrorDrainer(myErrorReader);
	    errorDrainer.start();
	    while ((responseLine = myMessageReader.readLine()) != null) {
		System.out.println (responseLine);
	    } // end loop reading the response

	    try {
		errorDrainer.join();
	    } catch (InterruptedException e) {
		Thread.currentThread().interrupt();
	    }
	    for (int i = 0; i < errorDrainer.lines.size(); i++) {
	       	responseLine = "Error: " + errorDrainer.lines.elementAt(i);
		System.out.println (responseLine);
	    } //end loop emptying error stream
	    if (errorDrainer.failure != null) {
		throw errorDrainer.failure;
	    }

	    process.destroy();

	} catch (IOException e) {
	    System.out.println("Command \"" + ablCommandLine + "\" failed " +
		"due to an I/O exception when spawning subprocess");
	    System.out.println("Error: " + e.getMessage());
	} // end catch block

	phase = "committing drop table";
	System.out.println("Committing table drop");
	// The commit runs even if the subprocess I/O failed, since that failure is only printed.
	dropTableConn.commit();
    } catch (SQLException ex) {
	// we got an unexpected SQL exception while in major block.
	// display the exception and do an abbreviated cleanup
       	System.out.println("Program failed while " + phase);
	System.out.println("SQLState:   " + ex.getSQLState());
	System.out.println("Message:    " + ex.getMessage());
	System.out.println("Error code: " + ex.getErrorCode());
	if (dropTableConn != null) try {dropTableConn.close();} catch (SQLException se) {} 
	System.exit(2);
    } catch (ClassNotFoundException fex) {
       	System.out.println("Unable to instantiate JDBC driver");
       	System.exit(3);
    } catch (Exception e) {
	// other possible exceptions
	System.out.println("Unexpected exception received");
	e.printStackTrace();
	System.exit(4);
    } // end catch block
    } // end main       
} // end class definition
