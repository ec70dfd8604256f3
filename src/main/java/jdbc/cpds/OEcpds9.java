/*
 * Looks for memory growth in a pooled connection data source by opening and closing many
 * connections and comparing heap use before and after. tryConnection looks up the pair bound by
 * main and records used heap (totalMemory minus freeMemory) after a garbage collection request. It
 * then runs REPEATCOUNT rounds of CONNCOUNT open-close cycles, logging the change per round. A
 * final measurement is compared against the starting one, with MEM_THRESHOLD deciding the verdict.
 */
package jdbc.cpds;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;
import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

public class OEcpds9 {

	private static final String DSBINDSUFFIX="db";
	private static final String CPDSBINDSUFFIX="cp";
	
	/**
	 * With 10 rounds of 1000 connections each, 10,000 getConnection and close pairs run in total.
	 */
	final static int REPEATCOUNT = 10;
	final static int CONNCOUNT = 1000;
	/**
	 * Threshold in bytes, since freeMemory and totalMemory report bytes; an overall change of
	 * 1,000,000 or more is reported as a leak.
	 */
	final static int MEM_THRESHOLD = 1000000;
	
	private static OpenEdgeDataSource origds = new OpenEdgeDataSource();
	private static PooledConnectionDataSource origcpds = new PooledConnectionDataSource();
		
	private static JTAHelper myJTAHelper = new JTAHelper();
	private static LogWriter  lw = new LogWriter("OEcpds9_log.txt",5);
	
	
    public static void tryConnection(String dbname) {

    	Connection con = null;
	    
		try {
			
			// Try getting the DataSource
			lw.logMessage("Looking up the DataSource");
			// The looked-up data source is not kept; this call matters only through the
			// NamingException it may throw.
			myJTAHelper.lookupDataSource(dbname);
			PooledConnectionDataSource cpds = myJTAHelper.lookupPooledDataSource(dbname);
			
			// Get a runtime object
			Runtime rt = Runtime.getRuntime();
			
			// Garbage collection and then compute initial amount of memory used.
			System.gc();
			// System.gc is only a request to the JVM, so each reading can include garbage not yet
			// collected and deltas can vary between runs.
			long initialFreeMemoryBefore = rt.freeMemory();
			long initialTotalMemoryBefore = rt.totalMemory();
			long initialMemoryUsedBefore = initialTotalMemoryBefore - initialFreeMemoryBefore;
			
			// Request CONNCOUNT connections and check the memory growth.
			for(int j = 0; j<REPEATCOUNT; j++) {
				
				System.gc();
				long freeMemoryBefore = rt.freeMemory();
				long totalMemoryBefore = rt.totalMemory();
				long memoryUsedBefore = totalMemoryBefore - freeMemoryBefore;
				
				// Request CONNCOUNT connections and then close
				lw.logMessage("Requesting database connections");
				for(int i = 0; i<CONNCOUNT; i++) {
					con = cpds.getConnection();
					// Each connection is closed before the next request, so this loop never holds
					// more than one at a time.
					con.close();
				}
				
				// Garbage collection and again compute memory used (after)...
				System.gc();
				long freeMemoryAfter = rt.freeMemory();
				long totalMemoryAfter = rt.totalMemory();
				long memoryUsedAfter = totalMemoryAfter - freeMemoryAfter;
				
				// Log the memory-used information and calculate the delta for these connections
				lw.logMessage("Memory usage before creating " + CONNCOUNT + " connections: " + memoryUsedBefore);
				lw.logMessage("Memory usage after creating " + CONNCOUNT + " connections: " + memoryUsedAfter);
				// A negative delta is possible when collection frees more than the round
				// allocated.
				lw.logMessage("Memory delta: " + (memoryUsedAfter - memoryUsedBefore));
			}
			
			System.gc();
			long finalFreeMemoryAfter = rt.freeMemory();
			long finalTotalMemoryAfter = rt.totalMemory();
			long finalMemoryUsedAfter = finalTotalMemoryAfter - finalFreeMemoryAfter;
			
			// Get the memory delta for the entire test and output some results.
			long memoryDelta = Math.abs(initialMemoryUsedBefore - finalMemoryUsedAfter);
			lw.logMessage("Overall memory delta: " + memoryDelta);
			
			if(memoryDelta < MEM_THRESHOLD) {
				System.out.println("No apparent memory leaks found");
				lw.logMessage("No apparent memory leaks found");
			}
			else {
				System.out.println("Memory leak detected");
				lw.logMessage("Memory leak detected");
			}
		
			// The writer is closed on every handled exit: here on success, and in each catch block
			// before System.exit(1).
			lw.close();
		
		} // try
		
		catch(SQLException ex) {
			lw.logMessage("SQL Exception received - connection request failed");
			System.out.println ("SQL Exception received - connection request failed");
			
			lw.close();
			System.exit(1);
		}
		
		catch (NamingException e) {
			lw.logMessage("Operation failed: " + e);
			System.out.println("Operation failed: " + e);
			
			lw.close();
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
				// A non-numeric service prints a message and leaves iService at 0, while
				// bindDataSource below still receives the service string.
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
	        
	        // Create a PooledConnectionDataSource
	        PooledConnectionDataSource origcpds = new PooledConnectionDataSource();
	        origcpds.setDataSourceName(dbname + CPDSBINDSUFFIX);
	        origcpds.setDescription("Pooled connection test");
	        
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
	        System.out.println("Usage: java jdbc.cpds.OEcpds9 dbname hostname service username password");
		}
	} // main

}
