/*
 * Binds a plain OpenEdge data source through JTAHelper and checks that a connection request
 * through it fails. main parses the arguments and binds, then tryConnection looks the source up by
 * dbname and calls getConnection; exit status 0 means the expected SQLException arrived, and
 * status 1 means the connection opened or the lookup failed.
 */
package jdbc.cpds;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

public class OEcpds5 {
	
	private static JTAHelper myJTAHelper = new JTAHelper();
	private static LogWriter  lw = new LogWriter("OEcpds5_log.txt",5);
	
	/**
	 * Each handled outcome ends in System.exit, so main's own catch only sees a NamingException
	 * thrown by bindDataSource.
	 */
	public static void tryConnection(String dbname) {

		boolean sourcesAreEqual = false;
		
		try {
			
			// Try getting the DataSource
			lw.logMessage("Looking up the DataSource");
			OpenEdgeDataSource ds = myJTAHelper.lookupDataSource(dbname);
			
			// Now try making a connection with the DS retrieved from JNDI
			lw.logMessage("Requesting a database connection");
			Connection con = ds.getConnection();
			
			lw.logMessage("Closing the connection");
			con.close();
			
			lw.logMessage("Test failed - connection request succeeded");
			System.out.println("Test failed - connection request succeeded");
			// Reaching this line means the connection opened and closed without error, which this
			// check treats as failure.
			System.exit(1);
		}
		catch(SQLException ex) {
			// A SQLException counts as a pass, and the process exits with status 0. A
			// connection that opens and closes normally is reported as a failure.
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
				// On a non-numeric service a message is printed and execution continues; the
				// service string, not iService, is what bindDataSource receives.
				iService = Integer.parseInt(service);
			} catch (NumberFormatException nfe) {
				System.out.println("Service (port) must be numeric");
			}
	        
	        if(args.length >= 4) { 
	        	username = args[3];
	        } else {
	        	username = System.getProperty("user.name");
	        }
	        
	        if(args.length >= 5) {
	        	password = args[4];
	        } else {
	        	password = "";
	        }
	        
			try {
				// No pooled source is bound here, so tryConnection reaches the database through
				// the plain data source only.
				myJTAHelper.bindDataSource("progress",dbname,hostname,service,username,password);
				tryConnection(dbname);
			}
			catch(NamingException ne){
				System.out.println("Naming exception encountered");
				ne.printStackTrace();
			}
	        
		} 
		else {
			System.out.println("Invalid number of arguments on command line\n");
	        System.out.println("Usage: java jdbc.cpds.OEcpds5 dbname hostname service username password");
		}
		
	} // main

}
