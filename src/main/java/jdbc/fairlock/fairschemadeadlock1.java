/*
 * Runs as one of several concurrent worker threads that each connect to a database, insert three
 * rows into a named table, try to drop that same table inside the still-open transaction, and then
 * commit or roll back. Connections come either from DriverManager or from an XA data source that a
 * shared JTAHelper binds for the first XA thread that succeeds. A static Rendezvous makes the
 * threads meet after connecting, after inserting and before disconnecting. Between meets, each
 * thread sleeps 5000 ms times its numeric thread id, so the steps happen in staggered id order.
 * Static flags guarded by syncObj make later XA threads reuse the binding and skip unbinding once
 * it has succeeded.
 */
package jdbc.fairlock;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;

public class fairschemadeadlock1 extends ThreadParent
{

    /**
     * Shared by every instance: each constructor joins it, run meets at it three times, and every
     * exit path of run calls leave.
     */
    static Rendezvous syncPoint = new Rendezvous ();
    static boolean promonflag = false;
    /**
     * Lock object that keeps threads given "lastuser" from writing the signal file at the same
     * moment.
     */
    static Integer promonflagSync = new Integer(0);
    /**
     * Guards bindingDone, unbindingDone and the creation of helper, so XA threads set up and tear
     * down the data source under one lock.
     */
    final static Integer syncObj = new Integer(0);
    static boolean bindingDone = false;
    static boolean unbindingDone = false;
    /**
     * Created by the first XA thread inside the syncObj lock and then read by every later XA
     * thread to obtain connections and xids.
     */
    static JTAHelper helper = null;

    public fairschemadeadlock1()
    {
	// Registers with the rendezvous when constructed, before run starts, so the thread is counted
	// for the meets in run.
	syncPoint.join();
    }

    /**
     * Creates or overwrites a file named promonflag in the working directory holding one line; if
     * the file cannot be opened, the whole JVM exits with status 1.
     */
    public void RunSignal()
    {
	PrintWriter notifyHandle = null;
	FileOutputStream fnotify = null;

	try {
	    fnotify = new FileOutputStream("promonflag");
	    notifyHandle = new PrintWriter(fnotify); 
	    notifyHandle.println("SQL send signal");
	    notifyHandle.flush();
	    notifyHandle.close();
	} catch (FileNotFoundException fi) {
	    System.err.println("Unexpected out file create error: " + fi.getMessage());
	    System.exit(1);
	}
    }

    /**
     * Reuses one prepared statement to insert the rows (1,"xxx1"), (2,"xxx2") and (3,"xxx3"), so
     * the table must accept an int and a string in column order. SQL errors are logged with the
     * current subphase and not rethrown, so run goes on to the drop even after a failed insert.
     */
    public void doInsert(Connection con, String table)
    {
	String subphase = "";
	PreparedStatement pst = null;

	try {
	    logMessage("Prepare statement to insert");
	    subphase = "prepare statement to insert";

	    pst = con.prepareStatement("insert into " + table + " values(?,?)");

	    for (int i = 1; i <= 3; i++) {
		logMessage("Set values");
		subphase = "set values";

		pst.setInt(1, i);
		pst.setString(2,"xxx" + Integer.toString(i));

		logMessage("Execute statement to insert");
		subphase = "execute statement to insert";

		pst.executeUpdate();
	    }

	    logMessage("Close statement");
	    subphase = "close statement";

	    pst.close();

	} catch (SQLException ex) {
	    logMessage ("SQL Exception received while " + subphase);
	    logMessage ("SQLState: " + ex.getSQLState());
	    logMessage ("Message:  " + ex.getMessage());
	    logMessage ("Error Code:   " + ex.getErrorCode());
	} catch (Exception e) {
	    logMessage ("Unexpected exception when" + subphase);
	}
    }

    /**
     * Issues the drop inside the transaction that run left open, with this thread's inserts still
     * uncommitted; any failure is only logged.
     */
    public void DropTable(Connection con, String table)
    {
	String subphase = "";
	PreparedStatement pst = null;

	try {
	    logMessage("Prepare statement to drop table");
	    subphase = "prepare statement to drop";

	    pst = con.prepareStatement("drop table " + table);

	    logMessage("Execute statement to drop table");
	    subphase = "execute statement to drop";

	    pst.executeUpdate();

	    logMessage("Close statement");
	    subphase = "close statement";

	    pst.close();

	} catch (SQLException ex) {
	    logMessage ("SQL Exception received while " + subphase);
	    logMessage ("SQLState: " + ex.getSQLState());
	    logMessage ("Message:  " + ex.getMessage());
	    logMessage ("Error Code:   " + ex.getErrorCode());
	} catch (Exception e) {
	    logMessage ("Unexpected exception when" + subphase);
	}
    }

    /**
     * Auto-commit was turned off in run, so this single commit or rollback decides the fate of
     * both the inserts and the drop.
     */
    public void endRegTran(Connection con, boolean commitFlag)
    {
	String subphase = null;

	try {
	    if (commitFlag) {
		subphase = "Commit the work";

		con.commit();

		logMessage ("Done commit");
	    } else {
		subphase = "Rollback the work";

		con.rollback();

		logMessage ("Done rollback");
	    }
	} catch (SQLException ex) {
	    logMessage ("SQL Exception received while " + subphase);
	    logMessage ("SQLState: " + ex.getSQLState());
	    logMessage ("Message:  " + ex.getMessage());
	    logMessage ("Error Code:   " + ex.getErrorCode());
	}
    }

    /**
     * Ends the branch with TMSUCCESS, prepares it, and then either commits with onePhase false,
     * because prepare already ran, or rolls back. An XAException at any step skips the remaining
     * steps and is reported with the subphase reached.
     */
    public void endXaTran(XAResource xaRes, Xid xid, boolean commitFlag)
    {
	String subphase = null;

	try {
	    subphase = "End XA resource";

	    logMessage ("End resource transaction");

	    xaRes.end(xid, XAResource.TMSUCCESS); // Successfully done

	    subphase = "Preapre XA resource";

	    logMessage ("Prepare resource");

	    xaRes.prepare(xid);

	    if (commitFlag) {
		subphase = "Commit the work";

		xaRes.commit(xid, false);

		logMessage ("Done commit");
	    } else {
		subphase = "Rollback the work";

		xaRes.rollback(xid);

		logMessage ("Done rollback");
	    }
	} catch (XAException xe) {
	    System.out.println("XAException received at " + subphase);
	    logMessage("XAException received at " + subphase);

	    xe.printStackTrace();
	}
    }

    /**
     * Reads its settings from argList and connects. It then runs insert, drop and end of
     * transaction between rendezvous points and sleeps, and finally closes the connection, leaves
     * the rendezvous and, for XA, unbinds the data source once.
     */
    @Override
    public void run()
    {

	String username = null;
	String password = null;
	String hostname = null;
	String service = null;
	String dbname = null;
	String driverClass = null;
	String url = null;
	String table = null;
	String til = null;
	String lastuserText = null;
	String commitText = null;
	String contype = null;
	String lwtimeout = null;
	XAConnection xaCon = null;
	XAResource xaRes = null;
	Xid xid = null;
	Connection con = null;
	
	// Default used when no TIL argument is given.
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	// Base delay, multiplied by the thread id before use.
	int sleeptime = 5000;
	boolean commitFlag = false;
	String phase = "";

	// Every setting arrives as a string; username, dbname, host and service are later checked for
	// being empty, and the others for being null.
	username = (String)argList.get("$username");
	password = (String)argList.get("$password");
	dbname = (String)argList.get("$dbname");
	hostname = (String)argList.get("$host");
	service = (String)argList.get("$service");
	driverClass = (String)argList.get("driver");
	url = (String)argList.get("url");
	table = (String)argList.get("table");
	til = (String)argList.get("TIL");
	lastuserText = (String)argList.get("lastuser");
	commitText = (String)argList.get("commit");
	contype = (String)argList.get("contype");
	lwtimeout = (String)argList.get("lwtimeout");

	/*
	 * Process commit flag 
	 */

	if (commitText != null) {
	    // The mere presence of "commit" selects commit, so even a value of "no" commits; absence
	    // means rollback.
	    commitFlag = true;
	}

	if (lwtimeout != null) {
	    // For example, url U with lwtimeout 30 becomes "U;lockwaittimeout=30".
	    url += ";lockwaittimeout=" + lwtimeout;
	}

	/*
	 * Process transaction isolation level
	 */

	if (til == null) {
	    // Maps a missing level to empty, so the comparisons below run and the final else reports
	    // the default.
	    til = "";
	}
	// Matched ignoring case, so "rr" selects REPEATABLE_READ.
	if (til.equalsIgnoreCase("RU")) {
	    isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	} else if (til.equalsIgnoreCase("RC")) {
	    isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	} else if (til.equalsIgnoreCase("RR")) {
	    isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
	} else if (til.equalsIgnoreCase("S")) {
	    isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
	} else if (!til.equals("")) {
	    System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
			       "specified: " + til);
	    logMessage("Invalid transaction isolation level specified: "+ til);
	    // Each early return calls leave first to balance the join made in the constructor.
	    syncPoint.leave();
	    return;
	} else {
	    System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
	    logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");   
	}

	/*
	 * Verify minimum parameters 
	 */

	if (username.equals("") || 
	    dbname.equals("") || 
	    hostname.equals("") || 
	    service.equals("") ||
	    driverClass == null ||
	    url == null ||
	    table == null ||
	    contype == null) {
	    // Print error message to stdout
	    String errorString = "sqlencryptverify1 - missing parameters:";
	    // Appends each missing item in turn; an empty host and a null url give a message ending "
	    // hostname url".
	    if (username.equals("")) {
		errorString += " username";
	    }
		
	    if (dbname.equals("")) {
		errorString += " dbname";
	    }
		
	    if (hostname.equals("")) {
		errorString += " hostname";
	    }

	    if (service.equals("")) {
		errorString += " service";
	    }

	    if (table == null) {
		errorString += " table";
	    }

	    if (contype == null) {
		errorString += " contype";
	    }

	    if (driverClass == null) {
		errorString += " driver";
	    }

	    if (url == null) {
		errorString += " url";
	    }
	    System.out.println(errorString);
	    logMessage(errorString);
	    syncPoint.leave();
	    return;
	} else if (!contype.equalsIgnoreCase("xa") &&
		   !contype.equalsIgnoreCase("regular")) {
	    // Only "xa" or "regular", in any case, is accepted.
	    logMessage("Invalid connection type");
	    syncPoint.leave();
            return;
	}

	// Log parameters
	logMessage("Username: " + username);
	logMessage("Database: " + dbname);
	logMessage("Host:     " + hostname);
	logMessage("Service:  " + service);
	logMessage("Driver class: " + driverClass);
	logMessage("URL: " + url);
	logMessage("Primary table: " + table);
	logMessage("table: " + table);
	logMessage("Commit: " + commitFlag);
	logMessage("Connection type: " + contype);

	try {

	    /*
	     * Connect to data source; handle regular and XA connection types 
	     * differently
	     */

	    if (contype.equalsIgnoreCase("regular")) {

		/*
		 * Use driver manager
		 */

		Class.forName(driverClass);
		
		// phase names the current step so the catch blocks can say where a failure happened.
		phase = "creating connection";
		
		con = DriverManager.getConnection (url, username, password);
		
		logMessage("IS CONNECTED using regular connection");
		
		/*
		 * Set connection attributes
		 */
		
		phase = "set connection attributes";
		
		con.setTransactionIsolation(isolationLevel);
		// With auto-commit off, the inserts and the drop form one unit ended by endRegTran.
		con.setAutoCommit(false);
	    } else {

		/*
		 * Use XA datasource
		 */
		
		synchronized(syncObj) {
		    // The first XA thread creates the helper and binds the data source. On any listed
		    // failure it returns before bindingDone is set, so the next XA thread tries the
		    // binding again.
		    if (!bindingDone) {
			try {
			    helper = new JTAHelper();

			    logMessage("Binding datasource");
			    helper.bindDataSource("progress", dbname, hostname, service, username, password);

			    helper.setDataSourceSpyAttributes("progress", dbname, 
							      "xaspy.log", true, true);

			    logMessage("Bound datasource");
			} catch (NamingException ne) {
			    logMessage("Naming exception binding DataSource");
			    System.out.println("Naming exception binding DataSource");
			    syncPoint.leave();	
			    return;
			} catch (NumberFormatException nfe) {
			    logMessage("Invalid numeric value supplied to DataSource");
			    System.out.println("Invalid numeric value supplied to DataSource");
			    syncPoint.leave();	
			    return;
			} catch (IllegalArgumentException iae) {
			    logMessage("Illegal argument supplied to DataSource");
			    System.out.println("Illegal argument supplied to DataSource");
			    syncPoint.leave();	
			    return;
			}
		    }

		    // Reached both after a successful bind and when the source was already bound.
		    bindingDone = true;
		}

		/*
		 * Get XA connection
		 */

		xaCon = helper.getXAConnection(dbname);

		/*
		 * Get connection from XA connection
		 */
		
		phase = "creating  connection from xa connection";
		
		// The XA connection must come from the helper bound above, so this branch relies on the
		// lock block having succeeded at least once.
		con = xaCon.getConnection();
		
		logMessage("IS CONNECTED using xa connection");
		
		/*
		 * Set connection attributes
		 */
		
		phase = "set connection attributes";
		
		con.setTransactionIsolation(isolationLevel);
		con.setAutoCommit(false);
		
		/*
		 * Get XA resource
		 */
		
		phase = "creating xa resource";
		
		xaRes = xaCon.getXAResource();

		phase = "get xid";

		// threadID must be numeric text after trimming; otherwise parseInt throws, and the generic
		// handler reports the "get xid" phase.
		xid = helper.getXid(Integer.parseInt(threadID.trim()), dbname);
	    } 

	    /*
	     * Log transation isolation level that was set 
	     */

	    int currentTIL = con.getTransactionIsolation();

	    // Reads the level back from the connection, so the log shows what the connection reports
	    // rather than what was requested.
	    switch (currentTIL) {
	    case Connection.TRANSACTION_READ_UNCOMMITTED:
		logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
		break;
	    case Connection.TRANSACTION_READ_COMMITTED:	
		logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
		break;
	    case Connection.TRANSACTION_REPEATABLE_READ:
		logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
		break;
	    case Connection.TRANSACTION_SERIALIZABLE:
		logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
		break;
	    default:
		logMessage("Transaction isolation set to nothing");
		break;
	    }
					
	    /*
	     * Establish synchronization point for all threads
	     */
					
	    logMessage("All threads rendezvous after connecting");
	    syncPoint.rendezvous();

	    // Thread "2" sleeps 10000 ms and thread "3" 15000 ms, so after the meet the threads start
	    // their work in id order.
	    sleeptime = sleeptime * Integer.parseInt(threadID.trim());

	    logMessage("Sleep for " + sleeptime + " miliseconds");		
	    try {
		Thread.sleep(sleeptime);
	    } catch (Exception sleepE) {}
	    logMessage("Awake from sleep after " + sleeptime + " miliseconds");		
		
	    /*
	     * Start XA resource
	     */
		
	    phase = "start resource";
		
	    if (contype.equalsIgnoreCase("xa")) {
		// The branch must start before doInsert so the inserts are done under this xid.
		xaRes.start(xid, XAResource.TMNOFLAGS);
	    }
		
	    /*
	     * Populate table
	     */
	    
	    doInsert(con,table);

	    logMessage("rendezvous after inserting");
	    // Second meet, after every thread has finished or failed its inserts, before any of them
	    // starts the drop.
	    syncPoint.rendezvous();

	    try {
		// Repeats the same per-thread delay, so the drops are also staggered by id.
		Thread.sleep(sleeptime);
	    } catch (Exception sleepE) {}
	    logMessage("Awake from sleep after " + sleeptime + " miliseconds");		

	    if (lastuserText != null) {
		// Checked under promonflagSync, so at most one thread at a time writes the signal file.
		synchronized(promonflagSync) {
		    if (!promonflag) {
			logMessage("Signal promon to run");
			RunSignal();
		    }
		}
	    }

	    // Attempts the drop while this thread's rows and possibly other threads' rows are still
	    // uncommitted.
	    DropTable(con, table);

	    /*
	     * Commit or rollback unit of work depending on the commitFlag;
	     * handle regular and XA transactions separately
	     */


	    if (contype.equalsIgnoreCase("xa"))  {
		// Both paths log their own errors instead of throwing, so control always reaches the final
		// meet.
		endXaTran(xaRes, xid, commitFlag);
	    } else {
		endRegTran(con, commitFlag);
	    }
		
	} catch (SQLException ex) {
	    // A failure at any step still falls through to the final rendezvous and the close below.
	    System.out.println("Thread " + threadID + " failed while " + phase + " - message: "
			       + ex.getMessage());
	    logMessage ("SQL Exception received while " + phase);
	    logMessage ("SQLState: " + ex.getSQLState());
	    logMessage ("Message:  " + ex.getMessage());
	    logMessage ("Error Code:   " + ex.getErrorCode());
	} catch (ClassNotFoundException fex) {
	    System.out.println("Unable to instantiate JDBC driver");
	    logMessage("Unable to instantiate JDBC driver");
	} catch (XAException xe) {
	    System.out.println("XAException received at " + phase);
	    logMessage("XAException received at " + phase);
	    xe.printStackTrace();
	} catch (Exception e) {
	    System.out.println("Unexpected exception received at " + phase);
	    logMessage("Unexpected exception received at " + phase);
	    e.printStackTrace();
	}
	
	logMessage("Rundezvous before disconnecting");
	// Third meet, so no thread closes its connection while others are still working.
	syncPoint.rendezvous();
	    
	/*
	 * Disconnect from database
	 */
	try {
	    phase = "Close the connection";
	    // If connecting failed, con is null, and the resulting NullPointerException lands in the
	    // generic handler.
	    con.close();
	} catch (SQLException ex) {
	    System.out.println("Thread " + threadID + " failed while " + phase + " - message: "
			       + ex.getMessage());
	    logMessage ("SQL Exception received while " + phase);
	    logMessage ("SQLState: " + ex.getSQLState());
	    logMessage ("Message:  " + ex.getMessage());
	    logMessage ("Error Code:   " + ex.getErrorCode());
	} catch (Exception e) {
	    System.out.println("Unexpected exception received");
	    logMessage("Unexpected exception received");
	    e.printStackTrace();
	}

	logMessage("leave syncPoint");
	// Balances the join from the constructor on the normal path.
	syncPoint.leave();

	if (contype.equalsIgnoreCase("xa")) {
	    synchronized(syncObj) {
		// The first XA thread to get here unbinds the sources. On a NamingException it returns
		// before unbindingDone is set, so the next XA thread tries again.
		if (!unbindingDone) {
		    try {
			logMessage("Unbind datasource");
			helper.unbindSources(dbname);
		    } catch (NamingException ne) {
			logMessage("Naming exception unbind DataSource");
			return;
		    }
		}

		unbindingDone = true;
	    }        
	}
    }
}
