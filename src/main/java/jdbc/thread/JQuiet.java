/*
 * Runs a thread that repeatedly opens a quiet point on a database by spawning the _mprshut
 * command, holds it for a number of seconds, lifts it, and then waits a skip interval before the
 * next cycle. run reads its settings from argList, converts and checks them, and opens a JDBC
 * connection either directly through DriverManager or from a pooled data source found by a
 * file-system naming lookup. It then calls runQuiet quietcount times. The connection stays open
 * across every cycle and is closed after the loop, and the phase string names the step under way
 * so an SQLException can be reported against it.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.ThreadParent;

public class JQuiet extends ThreadParent {
    /**
     * Spawns the three commands in order, waits for each to exit, and echoes its standard error
     * lines to the log and console with an "Error: " prefix. A failed spawn or read is logged and
     * the loop moves on, so the disable command is still attempted after a failed enable.
     * sleepTime is in seconds, e.g. 45 produces the command "sleep 45".
     */
    private void runQuiet(int sleepTime, String dbname) {
	
	Runtime rt = Runtime.getRuntime();
	String responseLine = null;
	
	// Since we can't piggyback commands, we'll drop the sequence into
	// a String array.
	
	String[] commands = { "_mprshut " + dbname + " -C quiet enable",
			      "sleep " + sleepTime,
			      "_mprshut " + dbname + " -C quiet disable" };
	
	logMessage("Initiating quiet point for " + sleepTime + " seconds");
	System.out.println("Thread " + threadID + " Initiating quiet point "
			   + "for " + sleepTime + " seconds");

	for (int i = 0; i < commands.length; i++) {
	    try {
		Process process = rt.exec(commands[i]);
	    
		try {
		    // waitFor blocks until the command exits, so the sleep step holds the quiet point open
		    // for its full length before the disable command is spawned.
		    process.waitFor();
		} catch (InterruptedException ie) {
		    // right now, ignore..
		}
	    
		try {
		    BufferedReader myErrorReader =
			new BufferedReader(
			    new InputStreamReader(process.getErrorStream()));
		    
		    // Standard error is read only after the process has exited; each line is both logged
		    // and printed.
		    while ((responseLine = myErrorReader.readLine()) != null) {
			responseLine = "Error: " + responseLine;
			logMessage(responseLine);
			System.out.println(responseLine);
		    }
		
		    process.destroy();
	    
		} catch (IOException ie) {
		    System.out.println("Thread " + threadID + " Command " +
				       commands[i] + " " +
				       "failed due to an I/O exception while " +
				       "reading error output");
		    System.out.println("Thread " + threadID +
				       " Message: " + ie.getMessage());
		    logMessage("Command " + commands[i] + " failed due to an " +
			       "I/O exception while reading " +
			       "error output");
		    logMessage("Message: " + ie.getMessage());
		    process.destroy();
		}
		
	    } catch (IOException ie) {
		// Reached when exec itself fails, so there is no process to destroy here.
		System.out.println("Command " + commands[i] + " failed due to " +
				   "an I/O exception when spawning subprocess");
		System.out.println("Thread " + threadID +
				   " Message: " + ie.getMessage());
		logMessage("Command " + commands[i] + " failed due to an " +
			   "I/O exception when spawning subprocess");
		logMessage("Message: " + ie.getMessage());
	    }
	}
	logMessage("Quiet point complete");
	System.out.println("Thread " + threadID + " Quiet point complete");
    }
    
    @Override
    public void run() {

	String username = null;
	String password = null;
	String hostname = null;
	String service = null;
	String dbname = null;

	// quiet interval items
	String quietSkipText = null;
	String quietTimeText = null;
	String quietCountText = null;

	// other stuff,
	Connection con = null;
	int quietSkip = 0;
	int quietTime = 0;
	int quietCount = 0;
	String driver = null;
	String URL = null;
	String phase = "";
	String parmTranslated = "";
	long startTimeMillis = 0, endTimeMillis = 0; // initialized for javac

	// A numeric setting that is absent stays 0 and is later reported as missing.
	username = (String)argList.get("$username");
	password = (String)argList.get("$password");
	dbname = (String)argList.get("$dbname");
	hostname = (String)argList.get("$host");
	service = (String)argList.get("$service");
	quietSkipText = (String)argList.get("quietskip");
	quietTimeText = (String)argList.get("quiettime");
	quietCountText = (String)argList.get("quietcount");
	
	// translate values to integers
	try {
	    // parmTranslated names the setting being parsed so the catch can report which one failed,
	    // e.g. quiettime "ten" gives "Unable to translate quiettime value".
	    parmTranslated = "quietskip";
	    if (quietSkipText != null) {
		quietSkip = (Integer.parseInt(quietSkipText));
		// quietskip is given in seconds and converted for sleep, e.g. 30 becomes 30000 ms;
		// quiettime stays in seconds because it is handed to the sleep command.
		quietSkip = quietSkip * 1000;  // milliseconds
	    }
	    
	    parmTranslated = "quiettime";
	    if (quietTimeText != null) {
		quietTime = (Integer.parseInt(quietTimeText));
	    }

	    parmTranslated = "quietcount";
	    if (quietCountText != null) {
		quietCount = (Integer.parseInt(quietCountText));
	    }

	} catch (NumberFormatException e) {
	    System.out.println("Thread " + threadID + " unable to translate " +
			       parmTranslated + " value");
	    logMessage("Unable to translate " + parmTranslated + " value");
	    return;
	}


	// Direct connections need credentials, host and service, while the pooled path needs only
	// dbname besides the three counts. Each missing item is appended to one message, e.g.
	// quietskip and quietcount both 0 give "JQuiet - missing parameters: quietskip quietcount".
	if (threadPoolFlag == false) {
	    if (username.equals("") ||
		dbname.equals("") ||
		hostname.equals("") ||
		service.equals("") ||
		(quietSkip == 0) ||
		(quietTime == 0) ||
		(quietCount == 0))
		{
		    
		    String errorString = "JQuiet - missing parameters:";
		    if (username.equals("")) 
			errorString = errorString + " username";
		    if (dbname.equals(""))
			errorString = errorString + " dbname";
		    if (hostname.equals(""))
			errorString = errorString + " hostname";
		    if (service.equals(""))
			errorString = errorString + " service";
		    if (quietSkip == 0)
			errorString = errorString + " quietskip";
		    if (quietTime == 0)
			errorString = errorString + " quiettime";
		    if (quietCount == 0)
			errorString = errorString + " quietcount";
		    System.out.println(errorString);
		    logMessage(errorString);
		    return;
		}
	} else {  // thread pool flag
	    if ( dbname.equals("") ||
		 (quietSkip == 0) ||
		 (quietTime == 0) ||
		 (quietCount == 0))
		{
		    
		    String errorString = "JQuiet - missing parameters:";
		    if (dbname.equals(""))
			errorString = errorString + " dbname";
		    if (quietSkip == 0)
			errorString = errorString + " quietskip";
		    if (quietTime == 0)
			errorString = errorString + " quiettime";
		    if (quietCount == 0)
			errorString = errorString + " quietcount";
		    System.out.println(errorString);
		    logMessage(errorString);
		    return;
		}
	} // thread pool flag
	
	
	try {

	    if (threadPoolFlag == false) {
		
		// Direct path: the driver class is loaded by name so DriverManager can find it, and the
		// URL is built from host, service and dbname.
		driver = "com.progress.sql.jdbc.JdbcProgressDriver";
		URL = ("jdbc:jdbcprogress:T:" + hostname + ":" + service +
		   ":" + dbname);
		
		Class.forName(driver);
		phase = "creating connection";
		con = DriverManager.getConnection(URL, username, password);
	    } else { // thread pool

		//
		// Look up the pooled data source in the file system
		// naming context of the current directory.
		//
		Hashtable env = new Hashtable(11);
		// The naming context is the file system, rooted at the process's current directory.
		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.fscontext.RefFSContextFactory");
		env.put(Context.PROVIDER_URL,"file:."); // this tells it where to find the reference
		
		// connect to the factory space
		try {
		    // setup connection
		    DirContext ctx= new InitialDirContext(env);
		    // The bound name is dbname plus "cp", e.g. dbname sports looks up "sportscp".
		    PooledConnectionDataSource cpds = (PooledConnectionDataSource)ctx.lookup(dbname + "cp");
		    
		    phase = "creating connection";
		    con = cpds.getConnection();
		    
		    // finished!
		    ctx.close();
		} catch (NamingException e) {
		    System.out.println("PooledConnectionDataSource lookup failed");
		    logMessage("PooledConnectionDataSource lookup failed");
		    // A failed lookup ends the thread before any quiet point runs.
		    return;
		}
		

	    } // end con block for thread pool 
	    
	    // Each cycle runs one quiet point and then sleeps quietSkip ms. With quietcount 3,
	    // quiettime 10 and quietskip 60, this gives three 10-second quiet points, each followed by
	    // a 60-second gap, the last one included.
	    for (int i=0; i < quietCount; i++) {
		runQuiet(quietTime, dbname);
		try {
		    startTimeMillis = System.currentTimeMillis();
		    sleep(quietSkip);
		} catch (InterruptedException ie) {
		    // sleep out the rest of the skip interval
		    endTimeMillis = System.currentTimeMillis();
		    
		    // An interrupt does not shorten the gap. The time left is recomputed and slept again
		    // until quietSkip ms have passed since the sleep began, e.g. an interrupt 12000 ms
		    // into a 30000 ms gap leads to a further 18000 ms sleep.
		    while (endTimeMillis - startTimeMillis < quietSkip) {
			try {
			    if ((quietSkip -
				 (endTimeMillis - startTimeMillis)) > 0) 
				sleep(quietSkip - (endTimeMillis - startTimeMillis));
			} catch (InterruptedException intEx) { }
			endTimeMillis = System.currentTimeMillis();
		    }
		}
	    }
	    
	    phase = "closing connection";	    
	    // The connection is only held across the cycles and is closed once they all finish.
	    con.close();
	    
	} catch (SQLException ex) {
	    System.out.println ("Thread " + threadID + " failed while " + phase + 
				" - message: " + ex.getMessage());	
	    logMessage("SQL Exception received while "+ phase);	
	    logMessage("SQLState:   " + ex.getSQLState());
	    logMessage("Message:    " + ex.getMessage());
	    logMessage("Error code: " + ex.getErrorCode());
	} catch (ClassNotFoundException fex) {
	    System.out.println("Unable to instantiate JDBC driver");
	    logMessage("Unable to instantiate JDBC driver");
	} catch (Exception e) {
	    System.out.println("Unexpected exception received");
	    logMessage("Unexpected exception received");
	    e.printStackTrace();
	}
    }
}
