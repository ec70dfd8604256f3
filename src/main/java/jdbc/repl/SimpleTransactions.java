/*
 * Command-line loader that connects through JDBC using system properties, falling back to the
 * constants below as defaults. It creates a base table in pub and then numtabs tables, each filled
 * with recspertab rows of random 20-character strings. Autocommit is on, so each statement commits
 * by itself. The process exits with 0 on success and with 1 on a driver or SQL failure.
 */
package jdbc.repl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

/*
	Creates a base table, then numtabs tables named <tableprefix>mytabN with schema
	v1 int, v2 varchar(20), each in its own data area and filled with
	recspertab rows of random strings.
*/

public class SimpleTransactions {
	public static final String DRIVER     = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	public static final String DEFDBNAME  = "testdb";
	public static final String DEFHOST    = "localhost";
	public static final String DEFSERVICE = "";
	/**
	 * The default user name is read from the JVM's user.name property when the class loads.
	 */
	public static final String DEFUSERNAME = System.getProperty("user.name");
	public static final String DEFPASSWORD = "zzz";
	public static final String DEFNUMTABS = "10";
	public static final String DEFRECSPERTAB = "100";
	public static final String DEFTABLEPREFIX = "";
	public static final String BASETABNAME = "mytab";

	/**
	 * The alphabet is a space, the ten digits and the 26 uppercase letters, 37 characters in all.
	 */
	private static final String randomChars = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static Random randomGen = new java.util.Random();// Random Generator.
	/**
	 * Each of the len characters is picked uniformly from randomChars, so len 20 gives a
	 * 20-character string and len 0 gives an empty one.
	 */
	private static String makeRandomString(int len) {
		String returnVal = "";
		
		for(int i = 0; i < len; i++) {
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}
		
		return returnVal;
  }

	public static void main(String[] args)
	{
		String dbname = null;
		String host = null;
		String service = null;
		String username = null;
		String password = null;
		String numTabsText = null;
		String recsPerTabText = null;
		String tablePrefix = null;
		
		Connection con = null;
		Statement stmt = null;
		PreparedStatement pst = null;
		
		int numTables = 0;
		int recsPerTable = 0;
		String tableName = null;
    
		// Each setting can be overridden on the command line, for example -Dnumtabs=3
		// -Drecspertab=50.
		dbname = System.getProperty("dbname", DEFDBNAME);
		host = System.getProperty("host", DEFHOST);
		service = System.getProperty("service", DEFSERVICE);
		username = System.getProperty("username", DEFUSERNAME);
		password = System.getProperty("password", DEFPASSWORD);
		numTabsText = System.getProperty("numtabs", DEFNUMTABS);
		recsPerTabText = System.getProperty("recspertab", DEFRECSPERTAB);
		tablePrefix = System.getProperty("tableprefix", DEFTABLEPREFIX);
		
		try {
			// A non-numeric value falls back to the default. A negative number parses and makes
			// the table loop run zero times.
			numTables = Integer.parseInt(numTabsText);
		} catch (NumberFormatException nfe) {
			System.out.println("Invalid value '" + numTabsText + "' for numtabs");
			System.out.println("Assuming " + DEFNUMTABS);
			numTables = Integer.parseInt(DEFNUMTABS);
		}
		
		try {
			recsPerTable = Integer.parseInt(recsPerTabText);
		} catch (NumberFormatException nfe) {
			System.out.println("Invalid value '" + recsPerTabText + "' for recspertab");
			System.out.println("Assuming " + DEFRECSPERTAB);
			recsPerTable = Integer.parseInt(DEFRECSPERTAB);
		}

		try {
			Class.forName(DRIVER);

			try {
				// determine if the service is a port number
				// or service name
				Integer.parseInt(service);
				con = DriverManager.getConnection(
							"jdbc:datadirect:openedge://" + host + ":" + 
							service + ";databaseName=" + dbname, username, 
							password);
			} catch (NumberFormatException nfe) {
				con = DriverManager.getConnection(
							"jdbc:datadirect:openedge://" + host + 
							":-1;databaseName=" + dbname + 
							";serviceName=" + service,
							username, password);
			}
	    con.setAutoCommit(true);

	    stmt = con.createStatement();
	   
	   // Set up initial table
	    try {
			// The base table is qualified with pub and carries the prefix. An error here, such as
			// the table already existing, is swallowed.
			stmt.executeUpdate("create table pub." + tablePrefix + BASETABNAME + " (v1 varchar(100))");
	    } catch (SQLException se) {
	    	// failure is ignored here; a real problem will surface below 
	    	// in the loop that creates tables/records
	    }
	    	
	    for (int i = 0; i < numTables; i++) {
	    	// Suffixes start at 7: with no prefix, i=0 gives mytab7 in "Data Area 7" and i=2 gives
	    	// mytab9 in "Data Area 9". These names carry no schema qualifier, unlike the base
	    	// table.
	    	tableName = tablePrefix + BASETABNAME + (i + 7);
			stmt.executeUpdate("create table " + tableName + " (v1 int, v2 varchar(20)) area \"Data Area " + (i + 7) + "\"");
			
			// A new statement is prepared for each table because the table name is part of the SQL
			// text, and each one is closed once its rows are written.
			pst = con.prepareStatement("insert into " + tableName + " values (?, ?)");
			
			for (int j = 0; j < recsPerTable; j++) {
				// Column v1 holds the table index i, so every row in one table has the same v1
				// value.
				pst.setInt(1, i);
				pst.setString(2, makeRandomString(20));
				pst.executeUpdate();
			}
			pst.close();
	    }
	    
     stmt.close();
	    con.close();
	    System.out.println("Tables created and records written");
      System.exit(0);
		} catch (ClassNotFoundException cnfe) {
			System.out.println( "Unable to instantiate JDBC driver" );
			System.exit(1);
		} catch (SQLException ex) {
			System.out.println("SQL Exception received");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
	    System.exit(1);
		}
	}
}
