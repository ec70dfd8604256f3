package jdbc.asa2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JMakeTables extends ThreadParent {

	static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	
	/**
	 * 300000 ms is five minutes between creation rounds.
	 */
	public static final int WAITTIME = 300000; 	// Pause in milliseconds between table creation
												// rounds

	public static final int SCHEMALOCKFAIL	= -210017;
	public static final int TABLELOCKFAIL	= -210005;
	public static final int SCHLOCKCONN		= -210001;

	public static int [] areaTableCount;								// Array to keep track of number
														// of tables added to each area

	private static final Random randomGen = new Random(System.currentTimeMillis());

	public static final int BASETIME = 2500;

    public static Integer syncVar = new Integer(0);		// Used to ensure only one connection initialises
													// the area table counts
    public static Integer syncVar2 = new Integer(0);		// Used to ensure only one connection does schema
													// at a time

	public static boolean	initDone = false;

	public Rendezvous syncPoint = new Rendezvous();		// Used to ensure all connections do schema
													// at same time

	public void sleepForAWhile() {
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
		String			tableRoot		= null;
		String			areaName		= null;
		String			numAreasText	= null;
		String			myAreaText		= null;
		String			tableLimitText	= null;
		Connection		con				= null;
		Statement		st				= null;
		String			URL				= "";
		String			phase			= null;
		String			newTableName	= null;
		String			createTableString = null;
		String			parmTranslated	= null;
		int				tableCount		= 0;
		int				numAreas		= 0;
		int				myArea			= 0;
		int				tableLimit		= 0;
		boolean			success			= false;

		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");

		tableRoot = (String) argList.get("tableroot");
		areaName = (String) argList.get("areaname");
		numAreasText = (String) argList.get("numareas");
		myAreaText = (String) argList.get("myarea");
		tableLimitText = (String) argList.get("tablelimit");

		if ((tableRoot != null) && (areaName != null) && (numAreasText != null)
			&& (myAreaText != null)) {


			try {
				parmTranslated = "numareas";
				if (numAreasText != null) {
					numAreas = Integer.parseInt(numAreasText);
				}
				parmTranslated = "myarea";
				if (myAreaText != null) {
					myArea = Integer.parseInt(myAreaText);
					// myarea is given from 1 and used as a 0-based index into areaTableCount, so
					// it must be between 1 and numareas.
					myArea--;		// Decrement this to start counting at zero as usual
				}
				parmTranslated = "tablelimit";
				// tablelimit is not required by the check above; when it is absent the limit is 0,
				// so no tables are created.
				if (tableLimitText != null) {
					tableLimit = Integer.parseInt(tableLimitText);
				}
			}
			catch (NumberFormatException e) {		//	Parse int failed
				System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
				logMessage("Unable to translate " + parmTranslated + " value");
				return;
			}

			// initDone is checked outside the lock, so two threads can both allocate the array;
			// both fill it with zeros, and this happens before any thread joins the rendezvous.
			if (!initDone) {
				synchronized (syncVar) {
					areaTableCount = new int[numAreas];
					for (int i=0; i<numAreas; i++) {
						areaTableCount[i]=0;
					}
					initDone = true;
				}
			}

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

				// The count is per area and shared by every thread given the same myarea, so those
				// threads together create up to tableLimit tables there.
				while (areaTableCount[myArea]<tableLimit) {

					synchronized (syncVar2) {
					// tableCount is local, so threads using the same tableroot produce the same
					// names; the create then fails with an error other than the two lock codes,
					// and the thread ends.
					tableCount++;
					newTableName = tableRoot + tableCount;
					createTableString = "create table " + newTableName + " (" +
										"v1 integer, v2 char(10), v3 varchar(10), " +
										"v4 smallint, v5 tinyint, v6 float, " +
										"v7 lvarbinary(2000), v8 bit, v9 decimal(10,4)) " +
										"area \"" + areaName + "\"";

					success = false;
					while (!success) {		// Repeatedly attempt to create tables
						try {
							st.executeUpdate(createTableString);
							con.commit();
							logMessage ("Created table " + newTableName);
							success = true;		// Got the schema lock - done with this pass through the loop
							// The count goes up only after a successful commit, so retried
							// attempts are not counted.
							areaTableCount[myArea]++;
						}
						catch (SQLException ex) {
							con.rollback();
							// Both a schema lock and a table lock failure are treated as temporary
							// and retried after a random sleep.
							if ((ex.getErrorCode() == SCHEMALOCKFAIL) ||		// If failed due to schema locked
								(ex.getErrorCode() == TABLELOCKFAIL)) {			// or table locked,
								sleepForAWhile();						// sleep for a while
							}
							else {		// Lock failure not the cause of the problem - rethrow
								throw ex;
							}
						}
					}
					}

					// Each round waits for all threads, then sleeps WAITTIME, so rounds run about
					// five minutes apart plus the time spent creating.
					syncPoint.rendezvous();		// Wait for all connections to make it to this point before
											// proceeding

					// Sleep for a while before proceeding with the next iteration of the loop

					try {
						Thread.sleep(WAITTIME);
					}
					catch (InterruptedException ie) {		}
				}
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
			String	errorString = "JMakeTables - missing parameters:";
			if (tableRoot == null) errorString = errorString + " tableroot";
			if (areaName == null) errorString = errorString + " areaname";
			if (numAreasText == null) errorString = errorString + " numareas";
			if (myAreaText == null) errorString = errorString + " myarea";
			if (tableLimitText == null) errorString = errorString + " tablelimit";

			System.out.println(errorString);
			logMessage(errorString);
		}

	}
}
