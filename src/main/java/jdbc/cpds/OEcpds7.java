/*
 * Exercises connection reuse in a pooled data source and then checks the server's count of current
 * users. tryConnection looks up the pooled source bound by main, opens and closes REPEATCOUNT
 * connections one after another, then takes one more and sums _Server-CurrUsers over Auto servers
 * from the _Servers virtual system table. The check passes only when that sum is exactly 5; SQL
 * and naming errors end the process with status 1.
 */
package jdbc.cpds;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

public class OEcpds7 {
	
	/**
	 * Number of open-then-close cycles before the final connection; with 10, eleven getConnection
	 * calls are made in total.
	 */
	final static int REPEATCOUNT = 10;
	
	private static final String DSBINDSUFFIX="db";
	private static final String CPDSBINDSUFFIX="cp";
	
	private static JTAHelper myJTAHelper = new JTAHelper();
	private static LogWriter  lw = new LogWriter("OEcpds7_log.txt",5);
	
   public static void tryConnection(String dbname) {

	    Connection con = null;
	    Statement st = null;
	    ResultSet rs = null;
	    // Summing over every Auto server gives one total across all servers rather than a
	    // per-server figure.
	    final String serverQuery = 
	    	"select sum(\"_Server-CurrUsers\") from pub.\"_Servers\" where \"_Server-Type\" = 'Auto'";
	    int totalUsers = 0;
	    
		try {
			
			// Try getting the PooledConnectionDataSource from this host
			lw.logMessage("Looking up the DataSource");
			PooledConnectionDataSource cpds = myJTAHelper.lookupPooledDataSource(dbname);
			
			// Get several connections and then an extra.
			lw.logMessage("Requesting database connections");
			// Each connection is closed before the next is requested, so this loop holds at most
			// one at a time.
			for(int i = 0; i<REPEATCOUNT; i++) {
				lw.logMessage("Requesting connection " + (i+1) + "...");
				con = cpds.getConnection();
				lw.logMessage("Closing connection " + (i+1) + "...");
				con.close();
			}
			
			// Get last connection and then query the VST
			lw.logMessage("Requesting final connection...");
			con = cpds.getConnection();

            lw.logMessage("Creating statement...");
            st = con.createStatement();
            lw.logMessage("Executing query...");
            rs = st.executeQuery(serverQuery);
            
            // Fetch the one row with the current number of logged-in users
            lw.logMessage("Moving to first row...");
            // SUM without GROUP BY yields exactly one row; when no Auto server matches, its value
            // is SQL NULL and getInt returns 0, so the check reports 0 users.
            rs.next();
            lw.logMessage("Fetching data...");
            
            totalUsers = rs.getInt(1);
            // The mismatch branch only prints and logs; it does not call System.exit, so the
            // method then closes the result set and connection and returns normally.
            if(totalUsers != 5) {
            	System.out.println("Test failed - VSTs show " + totalUsers + " users logged in");
            	lw.logMessage("Test failed - VSTs show " + totalUsers + " users logged in");
            }
            else {
            	System.out.println("Test succeeded - VSTs show 5 user logged in");
            	lw.logMessage("Test succeeded - VSTs show 5 user logged in");
            }
            
            lw.logMessage("Closing result set...");
            rs.close();
            
			lw.logMessage("Closing connection...");
			con.close();
		}
		catch (SQLException e) {
			
			System.out.println ("SQL Exception received");
			System.out.println ("SQLState: " +  e.getSQLState());
			System.out.println ("Message:  " +  e.getMessage());
			System.out.println ("Vendor:   " +  e.getErrorCode());
			
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState: " +  e.getSQLState());
			lw.logMessage("Message:  " +  e.getMessage());
			lw.logMessage("Vendor:   " +  e.getErrorCode());
			
			System.exit(1);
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
				iService = Integer.parseInt(service);
			} catch (NumberFormatException nfe) {
				System.out.println("Service (port) must be numeric");
			}
	        
			// The data source is bound before the pooled source that tryConnection looks up by the
			// same dbname.
			try {
				myJTAHelper.bindDataSource("progress",dbname,hostname,service,username,password);
				myJTAHelper.bindPooledConnectionDataSource(dbname);
				tryConnection(dbname);
			}
			catch(NamingException ne){
				System.out.println("Naming exception encountered");
				ne.printStackTrace();
			}
	        
		} else {
			System.out.println("Invalid number of arguments on command line\n");
	        System.out.println("Usage: java jdbc.cpds.OEcpds7 dbname hostname service username password");
		}
    }
}
