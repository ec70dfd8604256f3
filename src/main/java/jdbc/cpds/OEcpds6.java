/*
 * Binds a data source and a pooled connection data source through JTAHelper, then checks that
 * requesting a connection through the pooled source fails. main parses the arguments and binds
 * both under dbname; tryConnection looks up only the pooled source, calls getConnection, and exits
 * with status 0 on the expected SQLException, or 1 when the connection opens or the lookup throws.
 */
package jdbc.cpds;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;
import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

public class OEcpds6 {

	private static final String DSBINDSUFFIX="db";
	private static final String CPDSBINDSUFFIX="cp";

	private static JTAHelper myJTAHelper = new JTAHelper();
	private static LogWriter  lw = new LogWriter("OEcpds6_log.txt",5);
	
    /**
     * Every handled outcome ends the process, so control does not come back to main after a lookup
     * or connection attempt.
     */
    public static void tryConnection(String dbname) {

		try {
			
			// Try getting the PooledConnectionDataSource from this host
			lw.logMessage("Looking up the DataSource");
			PooledConnectionDataSource cpds = myJTAHelper.lookupPooledDataSource(dbname);
			
			// Now try making a connection with the DS retrieved from JNDI
			lw.logMessage("Requesting a database connection");
			// The connection is requested through the pool rather than directly from the plain
			// data source bound in main.
			Connection con = cpds.getConnection();
			
			lw.logMessage("Closing the connection");
			con.close();
			
			lw.logMessage("Test failed - connection request succeeded");
			System.out.println("Test failed - connection request succeeded");
			// Exit status 1 here marks a successful connect, the outcome this check counts as
			// failure.
			System.exit(1);
		}
		catch(SQLException ex) {
			// A SQLException is the expected outcome here, so the process exits with status 0;
			// a successful connect is reported as a failure.
			lw.logMessage("Test passed - SQL Exception received - connection request failed");
			System.out.println ("Test passed - SQL Exception received - connection request failed");
			
			System.exit(0);
		}
		catch (NamingException e) {
			lw.logMessage("Operation failed: " + e);
			System.out.println("Operation failed: " + e);
			
			System.exit(1);
		}
		
    } // tryConnection

	public static void main(String[] args) {
		if(args.length >= 3) {
			
			// Parse the command-line parameters
	        String dbname = args[0];
	        String hostname = args[1];
	        String service = args[2];
	        int  iService = 0;
	        
	        String username;
	        if (args.length >= 4)
	        	username = args[3];
	        else
	        	username = System.getProperty("user.name");
	        	
	        String password;
	        if (args.length >= 5)
	            password = args[4];
	        else
	        	password = "";
	        
	        // Convert the service from a String to an int
			try {
				// A non-numeric service prints a message and leaves iService at 0; binding below
				// uses the service string instead.
				iService = Integer.parseInt(service);
			} catch (NumberFormatException nfe) {
				System.out.println("Service (port) must be numeric");
			}
	        
			// Create a DataSource
	    	OpenEdgeDataSource origds = new OpenEdgeDataSource();
	        origds.setDatabaseName(dbname + DSBINDSUFFIX);
	        origds.setUser(System.getProperty("user.name"));
	        origds.setPassword("");
	        origds.setServerName(hostname);
	        origds.setPortNumber(iService);
	        origds.setDescription("DataSource for " + dbname);
	        
			try {
				// The plain data source is bound before the pooled one, both keyed by the same
				// dbname.
				myJTAHelper.bindDataSource("progress",dbname,hostname,service,username,password);
				myJTAHelper.bindPooledConnectionDataSource(dbname);
				tryConnection(dbname);
			}
			catch(NamingException ne){
				System.out.println("Naming exception encountered");
				ne.printStackTrace();
			}
	        
		} 
		else 
		{
			System.out.println("Invalid number of arguments on command line\n");
	        System.out.println("Usage: java jdbc.cpds.OEcpds6 dbname hostname service username password");
		}
	} // main
}
