/*
 * Uses two connections to the same database, both with autocommit off. One issues "drop table
 * notpub.customer" and keeps it uncommitted, while the other inserts into or reads
 * notpub.department both before and after the drop. The drop is then committed or rolled back
 * according to the "final" property. Any of four listed driver error codes is reported as a
 * failure to get the schema lock. Exit codes: 1 for missing properties, 2 for SQL errors, 3 for a
 * missing driver class, 4 for anything else.
 */
package jdbc.onlineschema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
*
* Basic JDBC example:  drop the Customer table, insert or read records
* in another transaction, then commit or roll back the table drop
*
*/

public class SQLDropWithCRUD {

    public static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    public static String spyDriver = "com.merant.jdbcspy.SpyDriver";

    public static void main(String args[]) {

    // JDBC objects
    Connection dropTableConn = null;
    Connection crudConnection = null;
    Statement dropSt = null;
    PreparedStatement insPst = null;
    PreparedStatement selPst = null;
    ResultSet insRst = null;
    ResultSet selRst = null;

    // connection parameter variables
    String hostname = "localhost";
    // dbname, pass, crudop and final have defaults and user falls back to the OS user name, so in
    // practice only service can be missing.
    String dbname = System.getProperty("dbname", "testdb");
    String service = System.getProperty("service");
    String username = System.getProperty("user", System.getProperty("user.name"));
    String password = System.getProperty("pass", "zzz");
    String crudOp = System.getProperty("crudop", "select");
    String finalAnswer = System.getProperty("final", "rollback");
    String URL = null;

    String phase = null;
    String errorString = null;
    boolean jdbcSpyOn = true;
    int recCount = 0;

    phase = "verifying parameters";
    errorString = "Missing parameters:";
    if (dbname == null || service == null ||
        username == null || password == null ||
        crudOp == null) {	    
        if (dbname == null) errorString += " dbname";
        if (service == null) errorString += " service";
        if (username == null) errorString += " user";
        if (password == null) errorString += " pass";
        if (crudOp == null) errorString += " crudop";
        System.out.println(errorString);
        System.exit(1);
    }

    phase = "getting connections";
    System.out.println("Getting connections");

    try { // main application execution block - catch JDBC exceptions

        Class.forName(driver); // instantiate the JDBC driver
        
        // build the URL based on whether service is an integer or name
        try {
            // The parse result is discarded and only decides the URL form. A value such as 5000
            // becomes the port; a name fails to parse and is sent as serviceName with port -1.
            Integer.parseInt(service);
	    
            // if we got here, we have a service number
            URL="jdbc:datadirect:openedge://" + hostname + ":" + service +
	             ";databaseName=" + dbname;	    
        } catch (NumberFormatException nfe) {
            // we assume that we have a service name and build a URL with it
            URL = "jdbc:datadirect:openedge://"+hostname+":-1" + ";databaseName=" + dbname +
	        ";serviceName=" + service;
        }
	// jdbcSpyOn is a local constant set to true, so the spy logging attributes (file spy.log) are
	// always appended.
	if (jdbcSpyOn)
	    URL += ";SpyAttributes=(log=(file)spy.log" + ";logTName=yes;timestamp=yes)";
        // get the OpenEdge or jdbcspy connection
        dropTableConn = DriverManager.getConnection(URL,username,password);
	// With autocommit off, the drop stays part of an open transaction until the final commit or
	// rollback.
	dropTableConn.setAutoCommit(false);
	dropSt = dropTableConn.createStatement(
	  ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
	dropTableConn.commit();

	// create a connection for the CRUD transaction

	crudConnection = DriverManager.getConnection(URL,username,password);
	crudConnection.setAutoCommit(false);
	crudConnection.commit();
	// Only "insert" (any case) selects the insert path; any other crudop value reads instead.
	if (crudOp.equalsIgnoreCase("insert")) {
	    phase = "preparing insert statement";
	    insPst = crudConnection.prepareStatement(
	    "insert into notpub.department values (?, ?)",
	    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
	    phase = "inserting first record";
	    // Key 900 is written before the drop so the CRUD transaction already holds work on
	    // notpub.department. A count other than 1 throws a RuntimeException, which ends in exit 4.
	    insPst.setInt(1,900);
	    insPst.setString(2, "Dept of Redundancy Dept");
	    recCount = insPst.executeUpdate();
	    if (recCount != 1) throw new RuntimeException(
	      "Invalid number of records inserted: " + recCount);
	} else {
	    phase = "preparing select statement";
	    selPst = crudConnection.prepareStatement(
	    "select * from notpub.department where deptcode = ? with (nolock)",
	    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    phase = "reading first record";
	    recCount = 0;
	    selPst.setInt(1,100);
	    selRst = selPst.executeQuery();
	    while (selRst.next()) {
		    recCount++;
	    }
	    selRst.close();
	}

	// drop the table
	phase = "dropping table";

        System.out.println("Dropping table");
	// Runs while the CRUD connection's transaction is still open, which is where a schema-lock
	// error can arise.
	dropSt.executeUpdate("drop table notpub.customer");
	if (crudOp.equalsIgnoreCase("insert")) {
	    phase = "inserting records after table drop";
	    // Inserts ten keys: 1000, 1100, up to 1900.
	    for (int j=1000; j<2000; j+=100) {
		insPst.setInt(1,j);
		insPst.setString(2, "Dept of Redundancy Dept " + j);
		recCount = insPst.executeUpdate();
		if (recCount != 1) throw new RuntimeException(
		  "Invalid number of records inserted: " + recCount);
	    }
	} else {
	    phase = "reading records after table drop";
	    // Reads keys 100 to 600 in steps of 100, six queries, resetting recCount for each one.
	    for (int j=100; j<700; j+=100) {
		selPst.setInt(1,j);
	    	selRst = selPst.executeQuery();
	    	recCount = 0;
	    	while (selRst.next()) {
		    recCount++;
	    	}
	    	selRst.close();
	    }
	}
	// The default "rollback" keeps the table. Only "commit" (any case) makes the drop permanent.
	if (finalAnswer.equalsIgnoreCase("commit")) {
	    phase = "committing table drop";
	    System.out.println("Committing table drop");
	    dropTableConn.commit();
	} else {
	    phase = "rolling back table drop";
	    System.out.println("Rolling back table drop");
	    dropTableConn.rollback();
        }
    } catch (SQLException ex) {
	// These four error codes get the schema-lock message with "%%%" prefixes; any other SQL error
	// gets the plain failure report.
	if (ex.getErrorCode() == -210065 ||
	     ex.getErrorCode() == -210001 ||
	     ex.getErrorCode() == -210005 ||
	    ex.getErrorCode() == -210017) {
		System.out.println("Unable to obtain schema lock");
		System.out.println("%%% Program failed while " + phase);
		System.out.println("%%% SQLState:   " + ex.getSQLState());
		System.out.println("%%% Message:    " + ex.getMessage());
		System.out.println("%%% Error code: " + ex.getErrorCode());
	} else {
	// we got an unexpected SQL exception while in major block.
	// display the exception and do an abbreviated cleanup
	    System.out.println("Program failed while " + phase);
	    System.out.println("SQLState:   " + ex.getSQLState());
	    System.out.println("Message:    " + ex.getMessage());
	    System.out.println("Error code: " + ex.getErrorCode());
	}  
	// Both connections are closed and errors from closing are ignored before exiting with code 2.
	if (dropTableConn != null) try {dropTableConn.close();} catch (SQLException se) {} 
	if (crudConnection != null) try {crudConnection.close();} catch (SQLException se) {} 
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
