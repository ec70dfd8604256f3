package jdbc.cpds;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

/**
 * Load test: NUMTHREADS threads each run REPEATCOUNT iterations against the same pool, sharing one
 * log writer and one helper.
 */
public class OEcpds8 {

	final static int NUMTHREADS = 10;
	final static int REPEATCOUNT = 100;
	
	private static final String DSBINDSUFFIX="db";
	private static final String CPDSBINDSUFFIX="cp";
	
	private static JTAHelper myJTAHelper = new JTAHelper();
	private static LogWriter  lw = new LogWriter("OEcpds8_log.txt",5);
	
   public static void spawnThreads(String dbname) {
	    
	    Vector threadVector = new Vector();
		
		// Create NUMTHREADS threads, passing in the database name
		for(int i = 0; i<NUMTHREADS; i++) {
			// All threads share lw and myJTAHelper, so those objects must tolerate concurrent use.
			OECPThread newThread = new OECPThread(dbname, REPEATCOUNT, lw, myJTAHelper);
			threadVector.addElement(newThread);
		}
		
		// Now start all the threads
	    // creating this list of Enumeration objects, enumerating through them, and calling start() on each one.
		Enumeration threadEnum = threadVector.elements();
		while(threadEnum.hasMoreElements()) {
			((OECPThread) threadEnum.nextElement()).start();
		}
		
		// Check whether any of the threads are still running.
		// When none of the threads are running, complete the test.
		// Between checks, go to sleep for 100 ms...
		boolean threadsRunning = true;
		// The loop polls instead of calling join: it repeats until one pass finds no live thread,
		// sleeping 100 ms after each pass, including the last one.
		while(threadsRunning) {
		    threadsRunning = false;
		    Enumeration threadCheck = threadVector.elements();
		    while(threadCheck.hasMoreElements()) {
		    	// The |= accumulates across all threads, so a single live thread keeps the loop
		    	// going.
		    	threadsRunning |= ((Thread) threadCheck.nextElement()).isAlive();
		    }
				
			try{
		    	// An interrupt during the sleep is swallowed and polling continues.
		    	Thread.sleep(100);
		    }
		    catch(Exception e){}
		}
		
		System.out.println("All threads done!");
		
    } // spawnThreads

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
	        
			try {
				myJTAHelper.bindDataSource("progress",dbname,hostname,service,username,password);
				myJTAHelper.bindPooledConnectionDataSource(dbname);
				spawnThreads(dbname);
			}
			catch(NamingException ne){
				System.out.println("Naming exception encountered");
				ne.printStackTrace();
			}
	        
		} else {
			System.out.println("Invalid number of arguments on command line\n");
	        System.out.println("Usage: java jdbc.cpds.OEcpds8 dbname hostname service username password");
		}
    }

}
