/*
 * Checks that a data source and a pooled connection data source bound into JNDI by JTAHelper come
 * back with the properties the program expects, then uses the pooled source to read customer
 * names. main parses the arguments, builds an expected OpenEdgeDataSource and
 * PooledConnectionDataSource locally, binds the real pair through the shared myJTAHelper, and
 * hands both expected objects to checkDSAndCPDSAndConnect. That method looks the pair up by
 * dbname, compares them field by field with compareDSAndCPDS, and connects only when every field
 * matches. Progress and mismatches go to the shared LogWriter lw.
 */
package jdbc.cpds;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;
import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

public class OEcpds4 {

	/**
	 * Appended to dbname to form the data source name expected on the pooled source, so a dbname
	 * of "sports" expects "sportsdb".
	 */
	private static final String DSBINDSUFFIX="db";
	private static final String CPDSBINDSUFFIX="cp";

	/**
	 * One helper and one log writer serve every static method here, so the binds in main and the
	 * lookups in checkDSAndCPDSAndConnect go through the same JTAHelper instance.
	 */
	private static JTAHelper myJTAHelper = new JTAHelper();
	private static LogWriter  lw = new LogWriter("OEcpds4_log.txt",5);
	
	/**
     * Compares two OpenEdgeDataSource objects and returns true if they're identical and false otherwise.
     *
     * @param ds1 The first OpenEdgeDataSource object
     * @param ds2 The second OpenEdgeDataSource object
     * @param cpds1 The first PooledConnectionDataSource object
     * @param cpds2 The second PooledConnectionDataSource object
     * @return     True if they're equal
     */
    public static boolean compareDSAndCPDS(
    		OpenEdgeDataSource ds1,
    		OpenEdgeDataSource ds2,
    		PooledConnectionDataSource cpds1,
    		PooledConnectionDataSource cpds2) {
    	
        
    	boolean sourcesAreEqual = false;
        
        // Every String getter on ds1 and cpds1 must return non-null, because equals is called on
        // those values; a null from ds2 or cpds2 simply compares unequal.
        String dbnm1 = ds1.getDatabaseName();
        String desc1 = ds1.getDescription();
        String user1 = ds1.getUser();
        String pass1 = ds1.getPassword();
        String serv1 = ds1.getServerName();
        int port1  = ds1.getPortNumber();
        
        String dbnm2 = ds2.getDatabaseName();
        String desc2 = ds2.getDescription();
        String user2 = ds2.getUser();
        String pass2 = ds2.getPassword();
        String serv2 = ds2.getServerName();
        int port2  = ds2.getPortNumber();

        String dsnm1 = cpds1.getDataSourceName();
        String cpdsc1 = cpds1.getDescription();
        String dsnm2 = cpds2.getDataSourceName();
        String cpdsc2 = cpds2.getDescription();
        
        
        // One flag covers both objects, so a mismatch only in the pool's data source name or
        // description still marks the DataSources as unequal, and the DataSource block below then
        // logs no specific reason.
        sourcesAreEqual = (dbnm1.equals(dbnm2)  &&
                           desc1.equals(desc2)  &&
                           pass1.equals(pass2)  &&
                           port1 == port2   &&
                           serv1.equals(serv2)  &&
                           user1.equals(user2) &&
                           dsnm1.equals(dsnm2) &&
                           cpdsc1.equals(cpdsc2));
        
        lw.logMessage("Comparing DataSources");
        if(!sourcesAreEqual) {
        	if(!dbnm1.equals(dbnm2)) {
        		lw.logMessage("Database names are not equal");
        	}
        	if(!desc1.equals(desc2)) {
        		lw.logMessage("Database descriptions are not equal");
        	}
        	if(!user1.equals(user2)) {
        		lw.logMessage("User names are not equal");
        	}
        	if(!pass1.equals(pass2)) {
        		lw.logMessage("Passwords are not equal");
        	}
        	if(!serv1.equals(serv2)) {
        		lw.logMessage("Server names are not equal");
        	}
        	if(port1 != port2) {
        		lw.logMessage("Services are not equal");
        	}
        } else {
        	lw.logMessage("DataSources are equal");
        	System.out.println("DataSources are equal");
        }
        
        lw.logMessage("Comparing ConnectionPoolDataSources");
    	// Reuses the combined flag, so both sections report equal together or unequal together.
    	if(!sourcesAreEqual) {
    		if(!dsnm1.equals(dsnm2)) {
    			lw.logMessage("Datasource names are not equal");
    		}
    		if(!cpdsc1.equals(cpdsc2)) {
    			lw.logMessage("Pool descriptions are not equal");
    		}
    	} else {
    		lw.logMessage("ConnectionPoolDataSources are equal");
    		System.out.println("ConnectionPoolDataSources are equal");
    	}
        
        
        // Callers get the same combined result that both logged sections used.
        return sourcesAreEqual;
        
    } // compareDSAndCPDS    
    
    
    /**
     * Looks up the bound pair by dbname, checks it against origds and origcpds, and on a match
     * connects through the pooled source, runs a read-only scrollable query and logs every
     * customer name. Both exception handlers end the process with exit status 1; a mismatch ends
     * the method quietly with only the log messages from the comparison.
     */
    public static void checkDSAndCPDSAndConnect(OpenEdgeDataSource origds, PooledConnectionDataSource origcpds, String dbname) {

		boolean sourcesAreEqual = false;
		
		try {
			
			// Try getting the DataSource
			lw.logMessage("Looking up the DataSource");
			OpenEdgeDataSource ds = myJTAHelper.lookupDataSource(dbname);
			PooledConnectionDataSource cpds = myJTAHelper.lookupPooledDataSource(dbname);
			// The looked-up objects go in the first and third positions, so their getters are the
			// ones that must not return null.
			sourcesAreEqual = compareDSAndCPDS(ds, origds, cpds, origcpds);
			
			if(sourcesAreEqual) {
				// Now try making a connection with the DS retrieved from JNDI
				lw.logMessage("Requesting a database connection");
				
				// The connection comes from the pooled source, not from ds, so this exercises the
				// pool's path to the database.
				Connection con = cpds.getConnection();
				
				lw.logMessage("Preparing SQL statement");
	            PreparedStatement pst = con.prepareStatement(
	            		"select name from pub.customer",
	            		ResultSet.TYPE_SCROLL_INSENSITIVE,
	            		ResultSet.CONCUR_READ_ONLY);
	
	            lw.logMessage("Executing the query");
	            ResultSet rs = pst.executeQuery();
	            
	            // Rows are read forward only even though the cursor is scrollable; an empty table
	            // just logs no names.
	            while(rs.next()) {
	            	String s = rs.getString(1);
	            	lw.logMessage("Name: " + s);
	            }
	             
	            lw.logMessage("Closing the result set");
	            rs.close();
	            
				lw.logMessage("Closing the connection");
				con.close();
			
				System.out.println("Program ran successfully");
			}
		}
		catch(SQLException ex) {
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState: " +  ex.getSQLState());
			lw.logMessage("Message:  " +  ex.getMessage());
			lw.logMessage("Vendor:   " +  ex.getErrorCode());
			
			System.out.println ("SQL Exception received");
			System.out.println ("SQLState: " +  ex.getSQLState());
			System.out.println ("Message:  " +  ex.getMessage());
			System.out.println ("Vendor:   " +  ex.getErrorCode());
			
			System.exit(1);
		}
		catch (NamingException e) {
			lw.logMessage("Operation failed: " + e);
			System.out.println("Operation failed: " + e);
			
			lw.close();
			System.exit(1);
		}
		
    } // checkDSAndCPDSandConnect
    
	public static void main(String[] args) {
		
		// Fewer than three arguments prints usage and does nothing else; a fourth and fifth
		// argument are optional.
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
				// A non-numeric service only prints a message; iService stays 0 and that 0 becomes
				// the expected port below, while bindDataSource still receives the original
				// service string.
				iService = Integer.parseInt(service);
			} catch (NumberFormatException nfe) {
				System.out.println("Service (port) must be numeric");
			}
	        
			// Create a DataSource
	    	OpenEdgeDataSource origds = new OpenEdgeDataSource();
	        origds.setDatabaseName(dbname);
	        // The expected user is always the user.name property and the expected password is
	        // always empty, whatever username and password were passed on the command line.
	        origds.setUser(System.getProperty("user.name"));
	        origds.setPassword("");
	        origds.setServerName(hostname);
	        origds.setPortNumber(iService);
	        origds.setDescription("DataSource for " + dbname);
	        
	        // Create a PooledConnectionDataSource
	        PooledConnectionDataSource origcpds = new PooledConnectionDataSource();
	        origcpds.setDataSourceName(dbname + DSBINDSUFFIX);
	        origcpds.setDescription("PooledConnectionDataSource for " + dbname);
	        
			try {
				// Binding happens before the lookup in checkDSAndCPDSAndConnect; the pooled source
				// is bound second under the same dbname.
				myJTAHelper.bindDataSource("progress",dbname,hostname,service,username,password);
				myJTAHelper.bindPooledConnectionDataSource(dbname);
				checkDSAndCPDSAndConnect(origds, origcpds, dbname);
			}
			catch(NamingException ne){
				System.out.println("Naming exception encountered");
				ne.printStackTrace();
			}
	        
		} else {
			System.out.println("Invalid number of arguments on command line\n");
	        System.out.println("Usage: java jdbc.cpds.OEcpds4 dbname hostname service username password");
		}
    }

}
