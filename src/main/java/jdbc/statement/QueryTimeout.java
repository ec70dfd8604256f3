/*
 * Runs one SQL statement against a table named tabledata plus a numeric suffix, optionally under a
 * query timeout, and reports whether it returned within the timeout plus a two-second grace
 * window. Command-line arguments choose the database, the service port, the table suffix, which
 * JDBC call issues the statement and whether a timeout is set. The finally block times the run,
 * compares it with the timeout and closes the statement and connection.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*
test executed to validate QUERY_TIMEOUT property

QueryTimeout.java execution examples:

to test execute:
java queryTimeout databaseName 10123 1 execute true 20
java queryTimeout databaseName 10123 1 execute false 20

java queryTimeout databaseName 10123 1 batch true 4
java queryTimeout databaseName 10123 1 batch false 4

java queryTimeout databaseName 10123 1 update true 2
java queryTimeout databaseName 10123 1 update false 2

java queryTimeout databaseName 10123 1 query true 2
java queryTimeout databaseName 10123 1 query false 2

*/

public class QueryTimeout {
	public static void main(String[] args) throws ClassNotFoundException{
		// The host is fixed; no argument changes it.
		String hostname = "localhost"; //default host
		String service = null;
		String dbname = null;
		String tableID = null;
		boolean setTimeout = false;
		boolean doUpdate = false;
		boolean doQuery = false;
		boolean doBatch = false;
		boolean doExecute = false;
		int timeout = 2; // default timeout 2 secs
		Connection con = null;
        Statement  stmt = null;
        long startTime = 0;
        long endTime = 0;
        long elapsedTime = 0;
        
        final String UNDEFINED = "UNDEFINED";
        String command = UNDEFINED;
        String updateCommand = "UPDATE pub.";
        String updateCommandPart2 =" SET recordid = 8888";
        String queryCommand = "SELECT * from pub.";
        String queryCommandPart2 = " ORDER BY ascfield";
		// With five arguments the default two-second timeout is used; a sixth argument supplies
		// the timeout in seconds but is read only when setTimeout is true.
		if(args.length != 5 && args.length != 6) {//check for invalid input.
			System.err.println("Invalid number of arguments - syntax:");
			System.err.println("java queryTimeout <dbName> <service> TableID commandType setTimeout-boolean [timeoutValue(secs)] \nwhere commandType = [execute|batch|query|update]");
			System.exit(1);
		}
		dbname = args[0];
		service = args[1];
		// Only the numeric suffix is passed, so argument 1 selects table tabledata1.
		tableID = "tabledata" + args[2];
		String commandType = args[3];
		// Boolean parsing yields true only for the text true, in any case; any other value leaves
		// the timeout off.
		Boolean bTimeout = new Boolean(args[4]);
		setTimeout = bTimeout.booleanValue();
		if(setTimeout && args.length == 6) {
			timeout = Integer.parseInt(args[5]);
		}
			
		// The update, execute and batch types build the same UPDATE text and differ only in which
		// JDBC call runs it; for example, query with suffix 1 builds SELECT * from pub.tabledata1
		// ORDER BY ascfield.
		if(commandType.equalsIgnoreCase("query")){
			doQuery = true;
			command = queryCommand + tableID + queryCommandPart2;
		} else if(commandType.equalsIgnoreCase("update")){
			doUpdate = true;
			command = updateCommand + tableID + updateCommandPart2;
		} else if(commandType.equalsIgnoreCase("execute")){
			doExecute = true;
			command = updateCommand + tableID + updateCommandPart2;
		} else if(commandType.equalsIgnoreCase("batch")){
			doBatch = true;
			command = updateCommand + tableID + updateCommandPart2;
		} else {
			System.out.println("Invalid test input for commandType: " + commandType);
			System.exit(1);
		}
		try {
			String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
			String url = "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
			String username = System.getProperty("user.name");
			String password = "";	
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			// Timing starts after the connection is open, so connect time is not counted against
			// the timeout.
			startTime = System.currentTimeMillis();
			stmt = con.createStatement();
			// The timeout is applied through the JDBC statement and also as a server session
			// setting, both before the measured command runs.
			if(setTimeout){
				System.out.println("Setting timeout to " + timeout + " seconds");
				stmt.setQueryTimeout(timeout); 
				String setCommand = "SET PRO_CONNECT QUERY_TIMEOUT " + timeout;
				stmt.execute(setCommand);
			}
			
			if (doUpdate) {
				System.out.println("About to Execute Update:\n" + command);
				stmt.executeUpdate(command);
				System.out.println("back from Execute Update");
			} else if(doQuery){
				System.out.println("About to Execute Query:\n" + command);
				ResultSet rs = stmt.executeQuery(command);
				System.out.println("Back from execute query");
				System.out.println("About to fetch");
				int i=0;
				// Every row is fetched, so fetch time also falls inside the measured window, not
				// just the initial execute.
				while (rs.next()) {
					i++;
				}
				System.out.println("returned " + i + " objects");
			} else if(doExecute){
				System.out.println("About to Execute:\n" + command);
				stmt.execute(command);
			} else if(doBatch){
				System.out.println("About to Execute Batch:\n" + command);
				stmt.addBatch(command);
				stmt.executeBatch();
			} 
		} 
		catch (SQLException ex) {
			// A timeout surfaces here as an SQLException; its message and vendor code are printed,
			// and timing still runs in finally.
			System.out.println("Error Message = " + ex.getMessage()); 	  
			System.out.println("Error Code = " + ex.getErrorCode()); 	  
		} 
		finally{
			
			endTime = System.currentTimeMillis();
			elapsedTime = endTime - startTime;
			
			// Seconds are truncated, so 22,900 ms counts as 22; with a timeout of 20, only 23
			// seconds or more is reported as exceeding the window.
			int seconds = ((int)endTime - (int)startTime)/1000;
			if(setTimeout && (seconds > (timeout + 2))){
				System.out.println("Unexpected result, the timeout window was exceeded."
						 + " Timeout set to " + timeout + " seconds, total"
						 + " elapsed time for operation was " + seconds + " seconds.");
			} else {
				System.out.println("Operation completed in " + seconds + " seconds");
			}
	
	
			// Any Throwable from closing is caught, and its message is printed only when it has
			// one.
			try{
					stmt.close();
					System.out.println("Completed");
					con.close();
			} catch(Throwable t){
				if(t.getMessage() != null){
					System.out.println(t.getMessage());
				}
			}
		}
	}
}
