/*
 * Runs one worker thread of a lock test: it connects either through DriverManager or through an XA
 * connection from a datasource bound once by JTAHelper, then inserts rows into or drops a table
 * inside an open transaction. It holds that transaction while an external runutil script records
 * lock status, and only then commits or rolls back. Threads coordinate through the shared
 * Rendezvous objects syncPoint and syncInsPoint1, a staggered start based on the numeric threadID,
 * and a lastuserflag that thread 1 polls. Static state shared between threads is written inside
 * blocks synchronized on syncObj or lastuserflagSync.
 */
package jdbc.fairlock;

import java.io.File;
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

// Test FAIR schema lock for regular or XA connections: each thread inserts into or drops the given table,
// and promon is run while the schema lock is held
public class fairschemalock4 extends ThreadParent {
	/**
	 * Joined by every instance in the constructor; threads meet here after connecting, before
	 * closing and after closing, and the early-return paths leave it before returning.
	 */
	static Rendezvous syncPoint = new Rendezvous();
	/**
	 * Used only by insert threads whose id is not 1: they join before their stagger sleep and meet
	 * again after inserting.
	 */
	static Rendezvous syncInsPoint1 = new Rendezvous();
	/**
	 * Set by the thread that was given a lastuser argument; thread 1 will not end its transaction
	 * until it sees true.
	 */
	static boolean lastuserflag = false;
	static Integer lastuserflagSync = new Integer(0);
	/**
	 * For insert tasks, lets only the first thread into the synchronized block run the script; a
	 * droptab thread resets it to false.
	 */
	static boolean skippromon = false;
	/**
	 * Lock object for the one-time datasource bind, the script-running block and the one-time
	 * unbind.
	 */
	final static Integer syncObj = new Integer(0);
	static boolean bindingDone = false; 
	static boolean unbindingDone = false;
	/**
	 * Created by the first XA thread that binds; later XA threads use it after that synchronized
	 * block.
	 */
	static JTAHelper helper = null;

	public fairschemalock4() {
		syncPoint.join();
	}
	/**
	 * Chooses runutil.bat in the working directory when os.name contains "win", else ./runutil.sh,
	 * and passes logfile as its argument. exec only launches the script, so the fixed 10 second
	 * sleep is all the time it gets before the caller goes on. Failures to launch are logged, not
	 * thrown.
	 */
	public void RunUtility(String logfile) {
		Process p = null;
		String subphase = "";
		String os = "";
		String pathname = "";
		try {
			os = System.getProperty ("os.name").toLowerCase();
			if (os.indexOf("win") >= 0) {
				subphase = "Run the script runutil.bat";
				logMessage("launch command runutil.bat");
				pathname = System.getProperty("user.dir");
				p = Runtime.getRuntime().exec(pathname+File.separatorChar+"runutil.bat " + logfile);
				logMessage("done command runutil.bat");
			} else {
				subphase = "Run the script runutil.sh";
				logMessage("launch command runutil.sh");				
				p = Runtime.getRuntime().exec("./runutil.sh " + logfile);
				logMessage("done command runutil.sh");
			}
		} catch (Exception e) {
			logMessage("RunUtility, Unexpected exception when" + subphase);
			System.out.println("RunUtility, Unexpected exception when" + subphase);
			e.printStackTrace();
		}
		logMessage("Done running promon");
		try {Thread.sleep(10000); } catch (Exception sleepE) { }	
		
	}	
	/**
	 * Runs the prepared insert for i = 1 to 3, giving rows (1,"xxx1"), (2,"xxx2") and (3,"xxx3").
	 * Autocommit is off, so the rows stay uncommitted until endRegTran or endXaTran. SQL errors,
	 * such as a lock wait timeout, are only logged, so the caller goes on to hold and end the
	 * transaction.
	 */
	public void doInsert(Connection con, String table)
	{
		String subphase = "";
		PreparedStatement pst = null;
		
		try {
			logMessage("Prepare statement to insert");
			subphase = "prepare statement to insert";
			pst = con.prepareStatement(
					"insert into " + table + " values(?,?)");
			for (int i = 1; i <= 3; i++) {
				logMessage("Set values");
				subphase = "set values";			
				pst.setInt(1, i);
				pst.setString(2, "xxx"+Integer.toString(i));
				logMessage("Execute statement to insert");
				subphase = "execute statement to insert";
				pst.executeUpdate();
		    }	
			logMessage("Close statement");
			subphase = "close statement";
			pst.close();
			
		} catch (SQLException ex) {
			logMessage("SQL Exception received while " + subphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());

		}		
		catch (Exception e) {
			logMessage("Unexpected exception when" + subphase);
		}		
	}
	/**
	 * Executes "drop table" on the open transaction without committing it, so the drop stays
	 * pending until the transaction ends. Errors are logged, not thrown.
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
			logMessage("SQL Exception received while " + subphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());

		}		
		
		catch (Exception e) {
			logMessage("Unexpected exception when" + subphase);
		}		
	}
	/**
	 * Ends a regular transaction by commit or rollback as commitFlag says; a failure is only
	 * logged.
	 */
	public void endRegTran(Connection con, boolean commitFlag)
	{
		String subphase = null;

		try {
			if (commitFlag) {
				subphase = "Commit the work";
				con.commit();
				logMessage("Done commit");
			} else {
				subphase = "Rollback the work";
				con.rollback();
				logMessage("Done rollback");
			}
		} catch (SQLException ex) {
			logMessage("SQL Exception received while " + subphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}		
	}
	/**
	 * Follows the two-phase order end(TMSUCCESS), prepare, then commit with onePhase false or
	 * rollback. end must come before prepare for the branch started in run. An XAException at any
	 * step skips the steps after it and is logged with the step reached.
	 */
	public void endXaTran(XAResource xaRes, Xid xid, boolean commitFlag)
	{
		String subphase = null;
		
		try {
			subphase = "End XA resource";
			logMessage("End resource transaction");
			xaRes.end(xid,XAResource.TMSUCCESS);
			subphase = "Preapre XA resource";
			logMessage("Prepare resource");
			xaRes.prepare(xid);
			if (commitFlag) {
				subphase = "Commit the work";
				xaRes.commit(xid,false);
				logMessage("Done commit");
			} else {
				subphase = "Rollback the work";
				xaRes.rollback(xid);
				logMessage("Done rollback");
			}
		} catch (XAException xe) {
			System.out.println("XAException received at " + subphase);
			logMessage("XAException received at " + subphase);
			xe.printStackTrace();
		}					

	}
	
	/**
	 * Reads its settings from argList, connects, and does the task in a fixed sequence of
	 * rendezvous and sleeps so lock conflicts happen while the script runs.
	 */
	public void run() {
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		String table = null;
		String task = null;
		String til = null;
		String lastuserText = null;
		String commitText = null;
		String contype = null;
		String lwtimeout = null;
		XAConnection xaCon = null;
		XAResource xaRes = null;
		Xid xid = null;
		Connection con = null;				// connection for both XA and regular
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int sleeptime = 5000;  // wait at least 5 seconds
		boolean commitFlag = false;
		String phase = "";
		
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		driverClass = (String) argList.get("driver");
		url = (String) argList.get("url");
		table = (String) argList.get("table");
		task= (String) argList.get("task");
		til = (String) argList.get("TIL");
		lastuserText = (String) argList.get("lastuser");
		commitText = (String) argList.get("commit");
		contype = (String) argList.get("contype");
		lwtimeout = (String) argList.get("lwtimeout");

		// Any value given for commit, even "false", turns on commit; only its absence gives
		// rollback.
		if ( commitText != null) commitFlag = true;
		
		if ( lwtimeout != null) {
			// Only the DriverManager path uses url. The XA path builds its datasource from dbname,
			// host and service, so lwtimeout has no effect there.
			url = url + ";lockwaittimeout=" + lwtimeout;
		} 
		
		//determine the transaction isolation level
		if (til == null) til = "";
		// A null TIL counts as empty and keeps READ UNCOMMITTED. An unknown code such as "X" makes
		// the thread leave syncPoint and return before connecting.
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
			logMessage("Invalid transaction isolation level specified: " + til);
			syncPoint.leave();
			return;
		} else {
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}
		
		/*
		 * Make sure we have all our parameters
		 */
		if ((!username.equals("")) && 
			(!dbname.equals("")) && 
			(!hostname.equals("")) &&
			(!service.equals("")) &&
			(driverClass != null) &&
			(url != null) &&
			(table != null) &&
			(task != null) &&
			(contype != null)) {
		
			/*
			 * Make sure the connection type is legal
			 */
			if ((!contype.equalsIgnoreCase("xa")) &&
				(!contype.equalsIgnoreCase("regular"))) {
					
				// contype must be xa or regular, in any case; anything else ends the thread before
				// connecting.
				logMessage("Invalid connection type");
				syncPoint.leave();
				return;			
			}
			
			//log connection info
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("Primary table: " + table);
			logMessage("task: " + task);
			logMessage("table: " + table);
			logMessage("Commit: " + commitFlag);
			logMessage("Connection type: " + contype);
		
			try {
				if (contype.equalsIgnoreCase("regular")) {
					// Loads the driver class by name, so a wrong driver value lands in the
					// ClassNotFoundException handler.
					Class.forName(driverClass);
					phase = "creating connection";
					con = DriverManager.getConnection(url, username, password);
					logMessage("IS CONNECTED using regular connection");
					phase = "set connection attributes";
					con.setTransactionIsolation(isolationLevel);
					// Autocommit off keeps the insert or drop in one transaction whose locks last
					// until endRegTran.
					con.setAutoCommit(false);
				} else {
					// the data source is bound only once for all threads
					synchronized (syncObj) {
						// bindingDone is set only after a successful bind. If binding throws, this
						// thread leaves and returns, and the next XA thread to get the lock tries
						// again.
						if (!bindingDone) { 
							try {
								helper = new JTAHelper();
								logMessage("Binding datasource");
								helper.bindDataSource("progress",dbname, hostname, service, username, password);
								helper.setDataSourceSpyAttributes("progress", dbname,"xaspy.log",true,true);
								logMessage("Bound datasource");
								bindingDone = true;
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
					}
					// Runs outside the lock and relies on helper having been set by whichever
					// thread bound the datasource.
					xaCon = helper.getXAConnection(dbname);
					phase = "creating  connection from xa connection";
					con = xaCon.getConnection();
					logMessage("IS CONNECTED using xa connection");
					phase = "set connection attributes";
					con.setTransactionIsolation(isolationLevel);
					con.setAutoCommit(false);
					phase = "creating xa resource";
					xaRes = xaCon.getXAResource();
					phase = "get xid";
					// threadID must be numeric text; surrounding whitespace is trimmed before
					// parsing.
					xid = helper.getXid(Integer.parseInt(threadID.trim()),dbname);
				}
				
				// Reads back the isolation level the connection now reports, which is what gets
				// logged.
				int currentTIL = con.getTransactionIsolation();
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
				}
				
				logMessage("All threads rendezvous after connecting");
				// No thread starts its work until all joined threads have connected.
				syncPoint.rendezvous();	
						  
				// all user except user 1 join in syncInsPoint1, all will rendezvous again syncInsPoint1
				if (task.equalsIgnoreCase("insert") && (Integer.parseInt(threadID.trim()) != 1)) {
					logMessage("join in syncInsPoint1");
					syncInsPoint1.join();
				}
				
				// Stagger the threads by their id
				sleeptime = Integer.parseInt(threadID.trim()) * sleeptime; // user1 will sleep 5 second, user2 will sleep 10 second...
				logMessage("Sleep for " +sleeptime+ " miliseconds");
				try {Thread.sleep(sleeptime); } catch (Exception sleepE) { }
				logMessage("Awake from sleep after " +sleeptime+ " miliseconds");
				/*
				 *  Set the lastuserflag if we are the last user
				 */
				
				if (lastuserText!=null) {
					// Set after this thread's stagger sleep and before its own work, so thread 1
					// knows the last thread has at least reached this point.
					synchronized (lastuserflagSync) {
						logMessage("Set lasuserflag to true");
						lastuserflag = true;
					}
				}
				 
				//Start the work
				phase = "start resource";
				if (contype.equalsIgnoreCase("xa")) {	
				    // The XA branch is started before any SQL so the insert or drop is done under
				    // this xid.
				    xaRes.start(xid, XAResource.TMNOFLAGS);
				}
				if (task.equalsIgnoreCase("insert")) {	  
					doInsert(con, table);
					// all user except user 1 join in syncInsPoint1, all will rendezvous again syncInsPoint1
					if (Integer.parseInt(threadID.trim()) != 1) {
						logMessage("rendezvous at syncInsPoint1 after inserting");
						syncInsPoint1.rendezvous();
					}
				} else if  (task.equalsIgnoreCase("droptab")) {
					DropTable(con, table);				
				}
				
				// User1 stays here until the last user has started
				if (Integer.parseInt(threadID.trim()) == 1) {
					logMessage("Stay here til last thread start");	
					while(lastuserflag==false) {
						// 10 secondes in miliseconds
						try {Thread.sleep(10000); } catch (Exception sleepE) { }
					}
					logMessage("Last user has already started");
					
				} 
				// Let all thread stay here for 10 seconds
				// 10 secondes in miliseconds
					try {Thread.sleep(10000); } catch (Exception sleepE) { }
					
				/*
				 * Run promon while the schema lock is still held; for insert only the first thread gets here runs it
				 */
				synchronized (syncObj) {
					// Runs while this thread's transaction is still open, one thread at a time
					// under syncObj. Each droptab thread writes its own log, e.g. thread 2 writes
					// promon2.log. For insert, only the first thread to arrive runs it.
					if (task.equalsIgnoreCase("droptab")) {
				        logMessage("Check promon before ending transaction to release schema lock");
						RunUtility("promon" + threadID.trim() + ".log");
						skippromon = false;
					} else if (skippromon==false) {
						logMessage("Check promon before ending transaction to release schema lock");
						RunUtility("promon" + threadID.trim() + ".log");
						skippromon = true;
					}
				}
		        // Let user 1 stay here to make sure time out client did timeout
				if (Integer.parseInt(threadID.trim()) == 1) {
					// Keeps thread 1's transaction open for 120000 ms more, so that a client
					// started with lwtimeout and waiting on thread 1's locks reaches its timeout
					// before they are released.
					logMessage("Sleep 3 minutes to make sure 2-minute lock wait timeout client did time out");	
					try {Thread.sleep(120000); } catch (Exception sleepE) { }
				}
						
				// The transaction is ended the same way it was begun: through the XA resource for
				// xa, on the connection for regular.
				if (contype.equalsIgnoreCase("xa")) {
					endXaTran(xaRes, xid, commitFlag);
				} else {
					endRegTran(con, commitFlag);
				}
								
		  
			//Handle exceptions here	
			} catch (SQLException ex) {
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());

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
			
			// Reached after success or after any caught exception, so a thread that failed still
			// meets the others before disconnecting.
			logMessage("Rundezvous before disconnecting");
			syncPoint.rendezvous();
			
			try {
				phase = "Close the connection";
				con.close();

			//Handle any exceptions here	
			} catch (SQLException ex) {
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());

			} catch (Exception e) {
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();			
			}
			
			logMessage("disconnect");
			// Threads meet once more after closing, then drop out of syncPoint.
			syncPoint.rendezvous();
			logMessage("leave syncPoint");
			syncPoint.leave();
			
			// leave syncInsPoint1
			if ((task.equalsIgnoreCase("insert")) && (Integer.parseInt(threadID.trim()) != 1)) {
				logMessage("leave syncInsPoint1");
				syncInsPoint1.leave();
			}
			
			// The first XA thread here unbinds the datasource for dbname, and unbindingDone stops
			// the others from repeating it. By now all threads have passed the rendezvous after
			// closing their connections.
			if (contype.equalsIgnoreCase("xa")) {
				synchronized (syncObj) {
				if (!unbindingDone) {
					try {
						logMessage("Unbind datasource");
						helper.unbindSources(dbname);
						unbindingDone = true;
					} catch (NamingException ne) {
						logMessage("Naming exception unbind DataSource");
						return;
					}
				}
				}
			}

		} else {
			// Reached when username, dbname, hostname or service is empty, or when driver, url,
			// table, task or contype is absent. Each missing name is appended to the message.
			// Password may be absent.
			String errorString = "sqlencryptverify1 - missing parameters:";
			if (username.equals("")) errorString = errorString + " username";
			if (dbname.equals("")) errorString = errorString + " dbname";
			if (hostname.equals("")) errorString = errorString + " hostname";
			if (service.equals("")) errorString = errorString + " service";
			if (table == null) errorString = errorString + " table";
			if (task == null) errorString = errorString + " task";
			if (contype == null) errorString = errorString + " contype";
			if (driverClass == null) errorString = errorString + " driver";
			if (url == null) errorString = errorString + " url";
			
			System.out.println(errorString);
			logMessage(errorString);
			syncPoint.leave();
			return;		
		}
	}
}
