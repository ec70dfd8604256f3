package jdbc.asa2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JMakeDropTab extends ThreadParent {

	static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

	public static final int SCHEMALOCKFAIL	= -210017;
	public static final int SCHLOCKCONN		= -210001;
	public static final int RECNOLOCK		= -210015;



	private static final Random randomGen = new Random(System.currentTimeMillis());

	public static final int BASETIME = 2500;

    public static Integer syncVar = new Integer(0);		// Used to ensure only one connection does schema
													// at a time
	public Rendezvous syncPoint = new Rendezvous();		// Used to ensure all connections do schema
													// at same time

	public static int globalPassCount = 0;

	public void sleepForAWhile() {
			// Sleeps a random 0 to 2499 milliseconds, so retrying threads spread out instead of
			// retrying in lockstep.
			int	sleepTime = (int) (BASETIME * randomGen.nextFloat());

			try	{
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException ie) {			}
	}

	public void run() {
		String			username		= null;
		String			password		= null;
		String			dbname			= null;
		String			hostname		= null;
		String			service			= null;
		String			tableName		= null;
		String			areaName		= null;
		String			passCountText	= null;
		Connection		con				= null;
		Statement		st				= null;
		String			URL				= "";
		String			phase			= null;
		String			parmTranslated	= null;
		String			createTableString = null;
		String			dropTableString = null;
		int				passCount		= 0;
		boolean			success			= false;

		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");

		tableName = (String) argList.get("table");
		areaName = (String) argList.get("areaname");
		passCountText = (String) argList.get("passcount");

		// Unlike the connection arguments, table, areaname and passcount must all be present; each
		// missing one is listed in the else branch.
		if ((tableName != null) && (areaName != null) && (passCountText != null)) {


			try {
				parmTranslated = "passcount";
				if (passCountText != null) {
					passCount = Integer.parseInt(passCountText);
				}
			}
			catch (NumberFormatException e) {		//	Parse int failed
				System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
				logMessage("Unable to translate " + parmTranslated + " value");
				return;
			}

			// Joining before connecting lets the rendezvous count this thread; every exit path
			// after this calls leave so the other threads are not held at a rendezvous.
			syncPoint.join();
			
			try {
				try {
					Integer.parseInt(service);
					URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
				}
				catch (NumberFormatException nfe) {
					URL = "jdbc:datadirect:openedge://" + hostname + ":-1;databaseName=" + dbname + ";serviceName=" + service;
				}
	
				phase = "creating connection";
				Class.forName(driver);
				success = false;
				// A connect refused with SCHLOCKCONN is retried indefinitely; any other connect
				// error ends the thread.
				while (!success) {		// Repeatedly attempt to connect, sleeping between attempts
					try {
						con = DriverManager.getConnection(URL, username, password);
						success = true;		// Successfully made connection
					}
					catch (SQLException se) {
						if (se.getErrorCode() == SCHLOCKCONN) {
							sleepForAWhile();		// No connect - sleep for a while
						}
						else {		// Connect exception not due to schema lock - rethrow
							throw se;
						}
					}
				}
	
				syncPoint.rendezvous();		// Wait for all connections to make it to this point before
										// proceeding

				con.setAutoCommit(true);

				logMessage("Connected to database");

				phase = "creating statement";
				st = con.createStatement();

				phase = "creating tables";
				createTableString = "create table " + tableName + " (" +
									"v1 integer, v2 char(10), v3 varchar(10), " +
									"v4 smallint, v5 tinyint, v6 float, " +
									"v7 lvarbinary(2000), v8 bit, v9 decimal(10,4)) " +
									"area \"" + areaName + "\"";
				dropTableString = "drop table " + tableName;

				do {

					// syncVar is static, so within this process only one thread issues DDL at a
					// time; SCHEMALOCKFAIL retries cover contention from elsewhere.
					synchronized (syncVar) {		// Ensure that only this connection can do DDL
						success = false;
						while (!success) {		// Retry until the schema lock is obtained
							try {
								st.executeUpdate(createTableString);
								con.commit();
								success = true;		// Got the schema lock - done with this pass through the loop
							}
							catch (SQLException ex) {
								// Rolls back the failed DDL before sleeping so that no partial
								// transaction is held while waiting to retry.
								con.rollback();
								if (ex.getErrorCode() == SCHEMALOCKFAIL) {	// If couldn't get schema lock,
									sleepForAWhile();						// sleep for a while
								}
								else {		// Schema lock failure not the cause of the problem - rethrow
									throw ex;
								}
							}
						}
					}

					// All threads finish creating before any thread drops, so the create and drop
					// phases do not overlap across threads.
					syncPoint.rendezvous();		// Wait for all connections to make it to this point before
											// proceeding

					synchronized (syncVar) {		// Ensure that only this connection can do DDL
						success = false;
						while (!success) {		// Retry until the schema lock is obtained
							try {
								st.executeUpdate(dropTableString);
								con.commit();
								logMessage ("Create/drop pass completed");
								success = true;		// Got the schema lock - done with this pass through the loop
								// globalPassCount is static and shared, so it counts completed
								// drops across all threads, not passes by this thread.
								globalPassCount++;
							}
							catch (SQLException ex) {
								con.rollback();
								if (ex.getErrorCode() == SCHEMALOCKFAIL) {	// If couldn't get schema lock,
									sleepForAWhile();						// sleep for a while
								}
								else {		// Schema lock failure not the cause of the problem - rethrow
									throw ex;
								}
							}
						}
					}

					syncPoint.rendezvous();		// Wait for all connections to make it to this point before
											// proceeding

				}
				while (globalPassCount < passCount);

				// After the passes, the connection stays open with a small periodic query until an
				// exception ends the thread.
				for (;;) {
					st.executeQuery("select * from pub.customer where custnum=0");
					con.commit();
					sleepForAWhile();
				}		
			}
			catch(ClassNotFoundException cnfe) {
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
				syncPoint.leave();
			    return;
			}
			catch(SQLException ex) {         
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState:   " + ex.getSQLState());
				logMessage("Message:    " + ex.getMessage());
				logMessage("Error code: " + ex.getErrorCode());

				if (con != null) {
					try {
						con.close();
					}
					catch(SQLException sex) { }
				}
				syncPoint.leave();
				return;                   
			} 
			catch(Exception e) {
				System.out.println("Unexpected exception received " + phase);
				logMessage("Unexpected exception received " + phase);
				e.printStackTrace();
				if (con != null) {
					try {
						con.close();
					}
					catch(SQLException sex) { }
					catch(Exception eex) { }
				}
				syncPoint.leave();
				return;
			}
		}
		else {
			String	errorString = "JMakeDropTab - missing parameters:";
			if (tableName == null) errorString = errorString + " table";
			if (areaName == null) errorString = errorString + " areaname";
			if (passCountText == null) errorString = errorString + " passcount";

			System.out.println(errorString);
			logMessage(errorString);
		}

	}
}
