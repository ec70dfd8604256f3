package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/** 
 * 	This test optionally compares the current transaction and lock counts of 
 * the database with the counts stored in the stats table, then gets an 
 * XAResource object and commits the transaction with the given xid number 
 * and/or the transactions in the given xid number range. Finally it checks 
 * that no locks of the current user are left.
 * <BR> <B>Input:</B>
 * <UL>
 *   <LI>-Ddbname=dbname - name of the database<BR>
 *   <LI>-Dhost=host - host machine<BR>
 *   <LI>-Dservice=service - service<BR>
 *   <LI>-Dusername=username - username<BR>
 *   <LI>-Dpassword=password - password<BR>
 *   <LI>-Dxidroot=xidroot - optional xid root to use for the transaction<BR>
 *   <LI>-Dxidnum=xidnum - optional xid number to use for the transaction<BR>
 *   <LI>-Dminxid=minxid - optional minimum xid number to use for the transaction<BR>
 *   <LI>-Dmaxxid=maxxid - optional maximum xid number to use for the transaction<BR>
 *   <LI>-Dcheckstats=yes|no - should we count transactions and locks
 *   <LI>-Dspyon=yes|no - do we spy on our statement operations or not
 *   <LI>-Dspylogfile=spylogfile - name of the file to use as spy log file
 *   <LI>-Ddebuglevel=0|1|2|3|4|5 0 = off, 5 full trace
 * </UL>
 * <B>Sample invocation:</B><BR>
 *  java -Ddbname=testdb -Dhost=dbserver.example -Dservice=1450 -Dusername=dbuser 
 * -Dpassword=dbpass -Dxidnum=1 -Dcheckstats=yes -Ddebuglevel=5  
 *   jdbc.jta.XAGenericCommit
 * 
 */
class XAGenericCommit implements JTAParent
{		
	/**
	 * -1 is the sentinel for not supplied, so xid number -1 itself can never be committed through
	 * xidnum, minxid or maxxid.
	 */
	public static final String DEFXIDNUM = "-1";
	public static final String DEFMINXID = "-1";
	public static final String DEFMAXXID = "-1";
	public static final String DEFCHECKSTATS = "false";
	
  static public void main(String[] argv)
	{
		XAConnection		xaCon = null;
		XAResource 			xaRes = null;
		Connection 			con = null;
		Statement				stmt = null;
		ResultSet				rs = null;
		Connection 			con2 = null;
		Statement				stmt2 = null;
		JTAHelper				helper = new JTAHelper();
		XidImpl					xid = null;
		LogWriter 			lw = null;
		String					dbname = null;
		String					host = null;
		String					service = null;
		String					username = null;
		String					password = null;
		String					xidRootName = null;
		String					xidNumText = null;
		String					minXidNumText = null;
		String					maxXidNumText = null;
		String					checkStatsText = null;
		String					spyLogFile = null; 
		String					spyOnTxt = null; 
	  String					debugLevelText = null;

		boolean					spyOn = false;
		boolean					checkStats = false;
		
		int							debugLevel = 0;
		int							ret = 0;
		int							xidNum = -1;
		int							minXidNum = -1; 
		int							maxXidNum = -1;
		int							prepTransCount = 0;
		int							unprepTransCount = 0;
		int							userLockCount = 0;
		int							preCrashPTCount = 0;
		int							preCrashUNPTCount = 0;
		int							preCrashLockCount = 0;
		String					lockOwner = null;
		// Locks are matched against the database username property, assigned to this below.
		String					realUser = System.getProperty("user.name");
		String					xactState = null;
		
		dbname = System.getProperty("dbname", "testdb");
		host = System.getProperty("host", "xahost.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		realUser = username;
		password = System.getProperty("password", "PASSWORD_PLACEHOLDER");
		// The xid root defaults to the database name; this matches getXid(i+1, dbname) in
		// XAFillEmptyXactTable only if getXid builds the same xids from those arguments.
		xidRootName = System.getProperty("xidroot", dbname);
		xidNumText = System.getProperty("xidnum", DEFXIDNUM);
		minXidNumText = System.getProperty("minxid", DEFMINXID);
		maxXidNumText = System.getProperty("maxxid", DEFMAXXID);
		checkStatsText = System.getProperty("checkstats", DEFCHECKSTATS);
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0");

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
		
				// Any value other than yes or true, including a misspelling, silently disables the
				// stats check; no warning is printed as it is for spyon.
				if (checkStatsText.equalsIgnoreCase("yes") || 
						checkStatsText.equalsIgnoreCase("true"))
					checkStats = true;		
				else
					checkStats = false;

				try
				{
					debugLevel = Integer.parseInt(debugLevelText);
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
			// Unlike the counts in XAFillEmptyXactTable, negative values are not rejected, since
			// -1 is the not-supplied sentinel.
			xidNum = Integer.parseInt(xidNumText);
		}
		catch(NumberFormatException nfe)
		{
			throw new IllegalArgumentException(
					"JTAINVXIDNUM - Xid number must be numeric");
		}

		try
		{
			minXidNum = Integer.parseInt(minXidNumText);
		}
		catch(NumberFormatException nfe)
		{
			throw new IllegalArgumentException(
					"JTAINVXIDNUM - Xid number must be numeric");
		}

		try
		{
			maxXidNum = Integer.parseInt(maxXidNumText);
		}
		catch(NumberFormatException nfe)
		{
			throw new IllegalArgumentException(
					"JTAINVXIDNUM - Xid number must be numeric");
		}

		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XAGenericCommit test");
		helper.setLogWriter(lw);
		
		try
		{
			// First bind the datasource
			lw.logMessage("Binding datasource");
			helper.bindDataSource("progress", dbname, host, service, 
															username, password);
			lw.logMessage("Bound datasource");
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
			
			// Do we want to check the stats on the database
			if (checkStats)
			{
				con2 = helper.getConnection(dbname);
				// Read uncommitted so the system tables can be read without waiting on locks held
				// by the in-doubt transactions being counted.
				con2.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			
				stmt2 = con2.createStatement();

				rs = stmt2.executeQuery("select \"_Trans-State\" from pub.\"_Trans\"");
				while (rs.next())
				{
					xactState = rs.getString(1);
					// Rows with a null state are counted neither as prepared nor as unprepared.
					if (!rs.wasNull())
					{
						if (xactState.equalsIgnoreCase("prepared"))
							++prepTransCount;
						else
							++unprepTransCount;
					}
				}
				rs.close();
												
				rs = stmt2.executeQuery("select \"_Lock-Name\" from pub.\"_Lock\"");
				while (rs.next())
				{
					lockOwner = rs.getString(1);
					if (!rs.wasNull())
					{
						// Every non-null lock row is counted here regardless of owner, unlike the
						// post-commit check, which counts only locks named after realUser.
						++userLockCount;
					}
				}
				rs.close();

				// Only the first row of stats is compared; a missing row is reported rather than
				// treated as an error.
				rs = stmt2.executeQuery("select preptranscnt,unpreptranscnt,lockcount from stats");
				if (rs.next())
				{
					preCrashPTCount = rs.getInt(1);
					preCrashUNPTCount = rs.getInt(2);
					preCrashLockCount = rs.getInt(3);
					
					if (prepTransCount == preCrashPTCount)
	  			{
						System.out.println(
								"Prepared xact count prior to DB crash matches current prepared xact count");
						lw.logMessage(
								"Prepared xact count prior to DB crash matches current prepared xact count");
	  			}
					else
					{
						System.out.println(
							"Prepared xact count prior to DB crash does NOT match current prepared xact count");
						System.out.println("Prior to crash: " + preCrashPTCount + " after crash: " 
								+ prepTransCount);
						lw.logMessage(
								"Prepared xact count prior to DB crash does NOT match current prepared xact count");
						lw.logMessage("Prior to crash: " + preCrashPTCount + " after crash: " + prepTransCount);
					}
					
					if (unprepTransCount == preCrashUNPTCount)
					{
						System.out.println(
							"Unprepared xact count prior to DB crash matches current unprepared xact count");
						lw.logMessage(
							"Unprepared xact count prior to DB crash matches current unprepared xact count");
					}
					else
					{
						System.out.println(
							"Unprepared xact count prior to DB crash does NOT match current unprepared xact count");
						System.out.println("Prior to crash: " + preCrashUNPTCount + " after crash: " 
								+ unprepTransCount);
						lw.logMessage(
							"Unprepared xact count prior to DB crash does NOT match current unprepared xact count");
						lw.logMessage("Prior to crash: " + preCrashUNPTCount + " after crash: " + unprepTransCount);
					}

					if (userLockCount == preCrashLockCount)
					{
						System.out.println("Lock count prior to DB crash matches current lock count");
						lw.logMessage("Lock count prior to DB crash matches current lock count");
					}
					else
					{
						System.out.println("Lock count prior to DB crash does NOT match current lock count");
						System.out.println("Prior to crash: " + preCrashLockCount + " after crash: " 
								+ userLockCount);
						lw.logMessage("Lock count prior to DB crash does NOT match current lock count");
						lw.logMessage("Prior to crash: " + preCrashLockCount + " after crash: " + userLockCount);
					}				
				}
				else
				{
					System.out.println("Transaction and lock counts prior to database crash unavailable");
					lw.logMessage("Transaction and lock counts prior to database crash unavailable");
				}
				
				// The result set is closed here a second time when the stats row was read; the
				// first set of system-table results was already closed above.
				rs.close();
				stmt2.close();
				con2.close();
			}

			// Get XAConnection, statement, and XA resource objects
			lw.logMessage(3, "Obtaining XAConnection");
		
			xaCon = helper.getXAConnection(dbname);
			
			lw.logMessage(3, "Obtaining XAResource");
			xaRes = xaCon.getXAResource();

			lw.logMessage(3, "Obtaining Connection");
			con = xaCon.getConnection();

			lw.logMessage(3, "Creating Statement");
			stmt = con.createStatement();

			// Default XID is -1 so we will not process if default
			if (xidNum != -1)
			{
				xid = helper.getXid(xidNum, xidRootName, username);
				lw.logMessage(3, "Got Xid for test");
			
				// Commit the transaction
				xaRes.commit(xid, false);
				System.out.println("Transaction committed");
				lw.logMessage("Transaction committed");
			}

			// Default values are -1 so we will not process if default values
			if ((minXidNum != -1) &&
					(maxXidNum != -1))
			{
				// The range is inclusive: minxid 1 and maxxid 50 commit xids 1 through 50. If
				// minxid is greater than maxxid the loop does nothing.
				for (int i = minXidNum; i < maxXidNum + 1; i++)
				{
					xid = helper.getXid(i, xidRootName, username);
					lw.logMessage(3, "Got Xid " + i +" for test");
				
					// Commit the transaction, skipping unknown xids
					try
					{
						xaRes.commit(xid, false);
						lw.logMessage("Transaction " + i + " committed");
					}
					catch(XAException xae)
					{
						// Xids unknown to the resource manager are skipped so a sparse range still
						// completes; every other XA error ends the run with exit code 5.
						if (xae.errorCode == XAException.XAER_NOTA)
						{
							lw.logMessage("Transaction " + i + " not found");
						}
						else
						{
							throw xae;
						}
					}
				}
				System.out.println("Transactions committed");
			}

			// Now check to see if our locks are gone
			lw.logMessage("Checking lock count after commit");
			System.out.println("Checking lock count after commit");
			userLockCount = 0;
			// The same statement is reused after the commits, so this query reflects locks
			// remaining once the in-doubt branches have been resolved.
			rs = stmt.executeQuery("select \"_Lock-Name\" from pub.\"_Lock\"");
			while (rs.next())
			{
				lockOwner = rs.getString(1);
				if (!rs.wasNull())
				{
					// A lock counts as left over only when its name equals the database user name,
					// ignoring case.
					if (lockOwner.equalsIgnoreCase(realUser))
						++userLockCount;
				}
			}
			rs.close();
				
			if (userLockCount == 0)
			{
				lw.logMessage("Test succeeded - no locks left after commit");
				System.out.println("Test succeeded - no locks left after commit");
			}
			else
			{
				lw.logMessage("Test failed - lock count is not correct");
				lw.logMessage("Lock count: " + userLockCount);
				System.out.println("Test failed - lock count is not correct");
				System.out.println("User lock count: " + userLockCount);
			}


			con.close();
			
			xaCon.close();
			
			lw.logMessage(3, "Closed statement, connection and XAConnection");

			if (spyOn)
			{
				// spyOff is called after con has already been closed.
				helper.spyOff(con);
			}
			
			helper.unbindSources(dbname);

			lw.logMessage("Test completed");
			
		} // try
		catch(XAException xe)
		{
			System.out.println("XAException received");
			lw.logMessage("XAException received");
			xe.printStackTrace();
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
						
			System.exit(SQLEXCEPTION);					
		}
		
	}	
}
