/*
 * Drives a repeated load of XA and plain JDBC inserts into a single-column test table. main reads
 * and validates system properties, sizes the per-branch arrays by maxxids and the per-client
 * arrays by numclient, binds a data source through JTAHelper, then runs numiter passes. In each
 * pass the XA phase opens maxxids connections and starts, inserts, ends and prepares every branch
 * before committing them all, while the plain phase inserts on numclient connections and then
 * commits each one. The xactStarted flags are shared with rollbackStarted, which the XA and SQL
 * exception handlers call to roll back any branch still open before exiting with a code constant
 * from JTAParent.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/** 
 * 	This test gets XAConnections(s), gets an XA Transaction for each of them, 
 * opens a statement (spying on it if requested), inserts a record, and ends, 
 * prepares and commits each transaction. It can also insert records through 
 * plain non XA connections. It repeats this process as many times as was 
 * specified in the numiter command line argument.
 * <BR> <B>Input:</B>
 * <UL> 
 *   <LI>-Ddbname=dbname - name of the database
 *   <LI>-Dhost=host - host machine name
 *   <LI>-Dservice=service - service name
 *   <LI>-Dusername=username - username to use for connection
 *   <LI>-Dpassword=password - user's password
 *   <LI>-Dspyon=yes|no - do we spy on our statement operations or not
 *   <LI>-Dmaxxids=nxids - max number of xids we test against. They will be opened and process in turn then closed
 *   <LI>-Dnclient=nclient  - total number of clients to run
 *   <LI>-Dnumiter=niter - number of times the clients should run
 *   <LI>-Dspylogfile=spylogfile - name of the file to use as spy log file
 *   <LI>-Drunjta=yes|no - should we run JTA test 
 *   <LI>-Drunsql=yes|no - should we run non XA client 
 *   <LI>-Ddebuglevel=0|1|2|3|4|5 0 = off, 5 full trace
 * </UL>
 * <B>Sample invocation:</B><BR>
 *  java -Ddbname=testdb -Dhost=dbserver.example -Dservice=1450 -Dusername=dbuser 
 * -Dpassword=dbpass -Dspyon=yes -Dnumiter=5 -Dnclient=2 -Dspylogfile=xafillsz.log 
 * -Ddebuglevel=5 -Dmaxxids=50 
 *   jdbc.jta.XAFillEmptyXactTable
 * 
 */
class XAFillEmptyXactTable implements JTAParent
{		
	/**
	 * Defaults for the matching system properties, kept as text so they go through the same
	 * parsing as supplied values.
	 */
	public static final String DEFMAXXIDS = "100";
	public static final String DEFNUMITER = "1";
	public static final String DEFNCLIENT = "100";
	public static final String DEFRUNSQL = "true";
	public static final String DEFRUNJTA = "true";
  static public void main(String[] argv)
	{
		String						dbname = null;
		String						host = null;
		String						service = null;
		String						username = null;
		String						password = null;
		String						spyLogFile = null; 
		String						spyOnTxt = null; 
	  String						debugLevelText = null;
		String						maxxidsText = null;
		String						numiterText = null;
		String						numclientText = null;
		String						runJTAText = null;
		String						runSQLText = null;

		XAConnection			xaCon[];
		XAResource 				xaRes[] = null;
		Connection 				con[] = null;
		Statement					stmt[] = null;

		java.sql.Connection				basicCon[] = null;
		java.sql.Statement				basicStmt[] = null; 

		JTAHelper					helper = new JTAHelper();
		boolean						spyOn = false;
		boolean						dbCreated = false;
		boolean						tableCreated = false;
		boolean						runJTA = false;
		boolean						runSQL = false;
		LogWriter 				lw = null;
		int								numiter = 0;
		int								maxxids = 0;
		int               numclient = 0;
		int               ret = 0;
		int               debugLevel = 0;
		Xid 							xids[] = null;
		boolean 					xactStarted[] = null;
		
		dbname = System.getProperty("dbname", "testdb");
		host = System.getProperty("host", "xahost.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "PASSWORD_PLACEHOLDER");
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0");
		maxxidsText = System.getProperty("maxxids", DEFMAXXIDS);
		numiterText = System.getProperty("numiter", DEFNUMITER);
		numclientText = System.getProperty("nclient", DEFNCLIENT);
		runJTAText = System.getProperty("runjta", DEFRUNJTA);
		runSQLText = System.getProperty("runsql", DEFRUNSQL);


		// Only yes, no, true and false are accepted, ignoring case; anything else prints a warning
		// and falls back to true, so runjta=Y still runs the XA phase.
		if (!runJTAText.equalsIgnoreCase("yes") &&
				!runJTAText.equalsIgnoreCase("no") &&
				!runJTAText.equalsIgnoreCase("true") &&
				!runJTAText.equalsIgnoreCase("false"))
		{
			System.out.println("Invalid runjta setting " + runJTAText);
			System.out.println("Assuming true");
			runJTAText = "true";
		}

		if (runJTAText.equalsIgnoreCase("yes") || 
				runJTAText.equalsIgnoreCase("true"))
			runJTA = true;		
		else
			runJTA = false;
		
		if (!runSQLText.equalsIgnoreCase("yes") &&
				!runSQLText.equalsIgnoreCase("no") &&
				!runSQLText.equalsIgnoreCase("true") &&
				!runSQLText.equalsIgnoreCase("false"))
		{
			System.out.println("Invalid runsql setting " + runSQLText);
			System.out.println("Assuming true");
			runSQLText = "true";
		}

		if (runSQLText.equalsIgnoreCase("yes") || 
				runSQLText.equalsIgnoreCase("true"))
			runSQL = true;		
		else
			runSQL = false;
		
		// Unlike runjta and runsql, an unrecognised spy setting falls back to false, so spying is
		// never switched on by a typo.
		if (!spyOnTxt.equalsIgnoreCase("yes") &&
				!spyOnTxt.equalsIgnoreCase("no") &&
				!spyOnTxt.equalsIgnoreCase("true") &&
				!spyOnTxt.equalsIgnoreCase("false"))
		{
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}

		if (spyOnTxt.equalsIgnoreCase("yes") || 
				spyOnTxt.equalsIgnoreCase("true"))
			spyOn = true;		
		else
			spyOn = false;
		
		try
		{
			debugLevel = Integer.parseInt(debugLevelText);
			// The range check throws from inside the try, but only NumberFormatException is
			// caught, so a level such as 7 propagates with the range message while abc is rethrown
			// with the numeric message.
			if ((debugLevel < 0) || (debugLevel > 5))
				throw new IllegalArgumentException(
						"JTAINVDBGLVL - Debug level must be between 0 and 5");

		}		
		catch(NumberFormatException nfe)
		{
			throw new IllegalArgumentException(
					"JTAINVDBGLVL - Debug level must be numeric");
		}

		try
		{
			maxxids = Integer.parseInt(maxxidsText);
			// Zero passes this check: maxxids=0 gives empty arrays and every XA loop below does
			// nothing.
			if (maxxids < 0)
				throw new IllegalArgumentException(
						"JTAINVDBGLVL - Maxxids must be greater than 0");
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException(
					"JTAINVDBGLVL - Maxxids must be numeric");
		}
		
		try
		{
			// numiter=0 skips the pass loop entirely, so the run only binds and unbinds the data
			// source.
			numiter = Integer.parseInt(numiterText);
			if (numiter < 0)
				throw new IllegalArgumentException(
						"JTAINVDBGLVL - Numiter must be greater than 0");
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException(
					"JTAINVDBGLVL - Numiter must be numeric");
		}

		try
		{
			numclient = Integer.parseInt(numclientText);
			if (numclient < 0)
				throw new IllegalArgumentException(
						"JTAINVDBGLVL - Numclient must be greater than 0");
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException(
					"JTAINVDBGLVL - Numclient must be numeric");
		}

		// Get memory for our arrays
		xaCon = new XAConnection[maxxids];
		// Slot i of each of these arrays belongs to XA branch i; the arrays are reused by every
		// pass rather than reallocated.
		xaRes = new XAResource[maxxids];
		con = new Connection[maxxids];
		stmt = new Statement[maxxids];
		xids = new Xid[maxxids];
		xactStarted = new boolean[maxxids];

		// Plain clients get their own arrays sized by numclient, independent of maxxids.
		basicCon = new java.sql.Connection[numclient];
		basicStmt = new java.sql.Statement[numclient];

		// The log writer has to exist before any helper call, since the binding error handlers
		// below log through it.
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XAFillEmptyXactTable test");
		helper.setLogWriter(lw);
		
		try
		{
			// First bind the datasource
			lw.logMessage("Binding DataSource");
			helper.bindDataSource("progress", dbname, host, service, 
															username, password);
			System.out.println("Bound DataSource");
			lw.logMessage("Bound DataSource");
		}
		catch(NamingException ne)
		{
			lw.logMessage("Naming exception binding DataSource");
			System.out.println("Naming exception binding DataSource");
			System.exit(NAMINGEXCEPTION); 
		}
		catch(NumberFormatException nfe)
		{
			lw.logMessage("Invalid numeric value supplied to DataSource");
			System.out.println("Invalid numeric value supplied to DataSource");
			System.exit(INVALIDVALUE); 
		}
		catch(IllegalArgumentException iae)
		{
			lw.logMessage("Illegal argument supplied to DataSource");
			System.out.println("Illegal argument supplied to DataSource");
			System.exit(ILLEGALARGUMENT); 
		}
		
		try
		{
			// Set JDBCSpy attributes on DataSource if we are gonna spy
			if (spyOn)
			{
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
				helper.setDataSourceSpyAttributes("progress", dbname, 
																					spyLogFile, 
																					true, 
																					true);
			}
			
			// Both phases write to the same table, so rows accumulate across passes: maxxids=3,
			// numclient=2 and numiter=2 leave 10 rows.
			for (int pass = 0; pass < numiter; pass++)
			{
				if (runJTA)
				{
					lw.logMessage("Opening XAConnections and obtaining XA objects - pass "
							+ pass);
				
					// Flags are cleared at the start of every pass so that xaRes entries left from
					// an earlier pass are not rolled back by rollbackStarted.
					for (int i = 0; i < maxxids; i++)
						xactStarted[i] = false;

					for (int i = 0; i < maxxids; i++)
					{
						// Get XAConnection, statement, and XA resource objects
						// and transaction Id
						lw.logMessage("Opening XAConnection " + i);
						xaCon[i] = helper.getXAConnection(dbname);
						lw.logMessage("Opened XAConnection " + i);
					
						lw.logMessage("Obtaining Connection " + i + " from XAConnection");
						con[i] = xaCon[i].getConnection();
						lw.logMessage("Obtained Connection " + i);

						lw.logMessage("Obtaining XAResource " + i + " from XAConnection");
						xaRes[i] = xaCon[i].getXAResource();
						lw.logMessage("Obtained XAResource " + i);
				
						lw.logMessage("Creating Statement " + i + " from Connection");
						stmt[i] = con[i].createStatement();
						lw.logMessage("Created Statement");
				
						// If first time through create a test table
						if (i == 0 && pass == 0)
						{
							// The table is created and committed locally on con[0] before that
							// connection's XA branch starts, so the create is not part of any XA
							// transaction; tableCreated stops the plain phase from creating it
							// again.
							stmt[0].executeUpdate("create table mytab(v1 int)");
							con[0].commit();
							tableCreated = true;
						}

						lw.logMessage("Obtaining Xid " + i);
						// Xid numbers run from 1 to maxxids, one above the branch index, and the
						// same numbers are reused in every pass, which works because each pass
						// commits all of its branches first.
						xids[i] = helper.getXid(i+1, dbname);
						lw.logMessage("Obtained Xid");
			
						lw.logMessage("Starting XA transaction " + i);
						xaRes[i].start(xids[i], XAResource.TMNOFLAGS);
						// Set right after start so that a failure from here until commit leaves
						// this branch marked for rollbackStarted; the flag stays true through end
						// and prepare.
						xactStarted[i] = true;
						lw.logMessage("Started XA transaction");
			
						lw.logMessage("Inserting record " + i);
						// Branch i inserts the value i, so maxxids=3 inserts 0, 1 and 2.
						stmt[i].executeUpdate("insert into mytab values (" + i + ")");
						lw.logMessage("Inserted record");

						lw.logMessage("Ending XA transaction " + i);
						xaRes[i].end(xids[i], XAResource.TMSUCCESS);
						lw.logMessage("Ended XA transaction");
			
						lw.logMessage("Preparing XA transaction " + i);
						// Every branch is prepared before any is committed, so all maxxids
						// prepared transactions are outstanding at once when this loop ends.
						xaRes[i].prepare(xids[i]);
						lw.logMessage("Prepared XA transaction");
					}

					for (int i = 0; i < maxxids; i++)
					{
						lw.logMessage("Committing XA transaction " + i);
						// false requests a two-phase commit, which relies on the prepare done in
						// the loop above.
						xaRes[i].commit(xids[i], false);
						// Cleared after commit so that a later failure does not try to roll back
						// an already committed branch.
						xactStarted[i] = false;
						lw.logMessage("Committed XA transaction");
					}
				
					lw.logMessage("XA transactions prepared and committed");
	
					lw.logMessage("Closing XAConnections");
					for (int i = 0; i < maxxids; i++)
					{
						stmt[i].close();
						// Closing the XAConnection closes its physical connection; con[i] is not
						// closed on its own.
						xaCon[i].close();
					}
					lw.logMessage("Closed XAConnections");
				}

				if (runSQL)
				{
					lw.logMessage("Opening Connections - pass "
							+ pass);
				
					for (int i = 0; i < numclient; i++)
					{
						// Get Connection, and statement objects
						lw.logMessage("Opening Connection " + i);
						// Plain connections are obtained with the full connection details rather
						// than through the XAConnection path used above.
						basicCon[i] = helper.getConnection("progress", dbname, host, service, 
								username, password);
						lw.logMessage("Opened Connection " + i);
					
						lw.logMessage("Creating Statement " + i + " from Connection");
						basicStmt[i] = basicCon[i].createStatement();
						lw.logMessage("Created Statement");

						// If first time through create a test table if we haven't already
						if (i == 0 && pass == 0 && !tableCreated)
						{
							// Reached only when the XA phase did not run on pass 0, since
							// otherwise tableCreated is already true.
							basicStmt[0].executeUpdate("create table mytab (v1 int)");
							basicCon[0].commit();
							tableCreated = true;
						}
				
						lw.logMessage("Inserting record " + i);
						basicStmt[i].executeUpdate("insert into mytab values (" + i + ")");
						lw.logMessage("Inserted record");
					}

					// All numclient inserts finish before any commit, mirroring the XA phase's
					// order.
					for (int i = 0; i < numclient; i++)
					{
						lw.logMessage("Committing transaction " + i);
						basicCon[i].commit();
						lw.logMessage("Committed transaction");
					}
				
					lw.logMessage("XA transactions prepared and committed");
	
					lw.logMessage("Closing XAConnections");
					for (int i = 0; i < numclient; i++)
					{
						basicStmt[i].close();
						basicCon[i].close();
					}
					lw.logMessage("Closed Connections");
				}

			} // pass loop

			// Runs only after every pass succeeds; the error exits below leave the sources bound.
			helper.unbindSources(dbname);
			
			System.out.println("Test complete");

		} // try
		catch(ClassNotFoundException cnfe)
		{
			lw.logMessage("Driver class not found");
			System.out.println("Driver class not found");
			// Exits with the literal code 2 rather than a JTAParent constant.
			System.exit(2); 		
		}		
		catch(XAException xe)
		{
			System.out.println("XAException received");
			lw.logMessage("XAException received");
			xe.printStackTrace();

			// Rolls back every branch whose flag is still set, that is, started or prepared but
			// not yet committed, before exiting.
			rollbackStarted(xaRes, xids, xactStarted, maxxids, lw);

			System.exit(XAEXCEPTION);					
		}
		catch(NamingException ne)
		{
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION); 
		}
		catch(SQLException ex)
		{
			System.out.println("SQL Exception received");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
						
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState:   " + ex.getSQLState());
			lw.logMessage("Message:    " + ex.getMessage());
			lw.logMessage("Error code: " + ex.getErrorCode());

			// After the XA commits all flags are false, so this acts only when the failure came
			// during the XA phase.
			rollbackStarted(xaRes, xids, xactStarted, maxxids, lw);
						
			System.exit(SQLEXCEPTION);					
		}
		
	}

	// Rolls back the started branches, as described in main's XAException handler.
	static void rollbackStarted(XAResource xaRes[], Xid xids[], boolean xactStarted[], int maxxids,
		LogWriter lw)
	{
		// Walks all maxxids slots but touches only those holding a resource with the flag set, so
		// branches never reached in this pass are skipped.
		for (int i = 0; i < maxxids; i++)
		{
			if (xaRes[i] != null && xactStarted[i])
			{			
				lw.logMessage("Rolling back transaction " + i);
				System.out.println("Rolling back transaction " + i);
				try
				{			
					// End as failed, then roll back
					try
					{
						// TMFAIL marks a still-active branch as failed before it is rolled back.
						xaRes[i].end(xids[i], XAResource.TMFAIL);
					}
					catch(XAException xe3)
					{
						// Branch already ended and prepared; roll it back regardless
					}
					// A failure here is reported for this branch only, and the loop goes on to the
					// next one.
					xaRes[i].rollback(xids[i]);
				}
				catch(XAException xe2)
				{
					lw.logMessage("Unable to complete transaction " + i + " rollback");
					System.out.println("Unable to complete transaction " + i + " rollback");
				}
			}
		}
	}
}
