/*
 * Runs a two-branch XA lock scenario against a DataSource that JTAHelper binds under dbname. The
 * first branch runs each statement from the SQL file named by the c1operation property. The second
 * branch then starts and runs the c2operation file while the first branch's work is still open.
 * After the first branch ends, the second re-runs its last statement and is ended, prepared and
 * rolled back. The first branch is only prepared, and the lock-table rows for the configured login
 * are printed and counted; settings come from system properties, and failures exit with one of the
 * class's status codes.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;
import jdbc.jta.XidImpl;

class XALockMgtEnca {

	/**
	 * Exit status values. main passes NAMINGEXCEPTION, INVALIDVALUE, ILLEGALARGUMENT, XAEXCEPTION
	 * or SQLEXCEPTION to System.exit on the matching failure path.
	 */
	public static final int TESTSUCCESS = 0;
	public static final int TESTFAILURE = 1;
	public static final int NAMINGEXCEPTION = 2;
	public static final int INVALIDVALUE = 3;
	public static final int ILLEGALARGUMENT = 4;
	public static final int XAEXCEPTION = 5;
	public static final int SQLEXCEPTION = 6;
	public static final int DRIVERNOTFOUND = 7;
	public static final int INTERNALERROR = 8;

	public static final int PRORECLOCK = -210015;
	public static final int PROTABLOCK = -210005;
	public static final int PROREADONLY = -20105;
	public static final int PROSCHLOCK = -210065;
	public static final int PROTABNOTFOUND = -20005;
	public static final int PROTABLEEXISTS = -20041;

	/**
	 * Defaults used when the matching system property (dbtype, dbname, host, service, username,
	 * password) is not set.
	 */
	public static final String DEFDBTYPE = "progress";
	public static final String DEFDBNAME = "testdb";
	public static final String DEFUSERNAME = "dbuser";
	public static final String DEFHOST = "localhost";
	public static final String DEFSERVICE = "9999";
	public static final String DEFPASSWORD = "xxx";

	/**
	 * Defaults for the spylogfile, spyon and debuglevel properties; DEFSPYSWITCH replaces a spyon
	 * value that is not recognised.
	 */
	public static final String DEFLOGFILE = "spy.log";
	public static final String DEFSPYTXT = "false";
	public static final String DEFDEBUGLEVEL = "0";
	public static final String DEFSPYSWITCH = "false";

	/**
	 * Takes no command-line arguments: all input comes from system properties and the two SQL
	 * files, and results go to standard output and the LogWriter.
	 */
	public static void main(String args[])
	{
		XAConnection xaCon1 = null;
		XAResource xaRes1 = null;
		Connection con1 = null;
		Statement stmt1 = null;
		String stmtStr1 = "";
		// savestmtStr1 keeps a copy of the last complete statement run by the first branch after
		// stmtStr1 is cleared for the next one.
		String savestmtStr1="";
		
		XAConnection xaCon2 = null;
		XAResource xaRes2 = null;
		Connection con2 = null;
		Statement stmt2 = null;
		String stmtStr2 = "";
		// savestmtStr2 is what the second branch re-executes once the first branch has ended, so
		// it holds the last complete statement read from the second file; it stays empty if that
		// file yields none.
		String savestmtStr2="";
		ResultSet rs=null;
		ResultSet rs1=null;
		ResultSet rs2=null;
		ResultSetMetaData rsmd=null;
		ResultSetMetaData rsmd1=null;
		ResultSetMetaData rsmd2=null;
		
		JTAHelper helper = new JTAHelper();
		XidImpl xid1 = null;
		XidImpl xid2 = null;
		LogWriter lw = null;
		BufferedReader in1=null;
		BufferedReader in2=null;
		String str="";
		String subSQL="";
		
		String dbtype = null;
		String dbname = null;
		String host = null;
		String service = null;
		String username = null;
		String password = null;

		String spyLogFile = null;
		String spyOnTxt = null;
		String debugLevelText = null;
		String c1operation = null;
		String c2operation = null;
		
		String SQL_FILE1="";
		String SQL_FILE2="";
		
		String realUser=System.getProperty("user.name");
		int userLockCount=0;
		
		String lockOwner=null;
		String phase=null;
		boolean spyOn = false;
		boolean xact1Started = false;
		boolean xact2Started = false;
		int lockCount = 0;
		int ncols = 0;
		int debugLevel = 0;
		int ret = 0;
		int recordCount=-1;

		dbtype = System.getProperty("dbtype", DEFDBTYPE);
		dbname = System.getProperty("dbname", DEFDBNAME);
		host = System.getProperty("host", DEFHOST);
		service = System.getProperty("service", DEFSERVICE);
		username = System.getProperty("username", DEFUSERNAME);
		password = System.getProperty("password", DEFPASSWORD);
		spyLogFile = System.getProperty("spylogfile", DEFLOGFILE);
		spyOnTxt = System.getProperty("spyon", DEFSPYTXT);
		debugLevelText = System.getProperty("debuglevel", DEFDEBUGLEVEL);
		c1operation = System.getProperty("c1operation", "c1createencidx");
		c2operation = System.getProperty("c2operation", "c2select");		

		// The file names are the operation property plus ".sql", opened relative to the working
		// directory. With the defaults they are c1createencidx.sql and c2select.sql.
		SQL_FILE1=c1operation + ".sql";
		SQL_FILE2=c2operation + ".sql";

		// Only yes, no, true or false in any case is accepted. Anything else, for example "on", is
		// reported and replaced with "false", so spyOn ends up false.
		if(!spyOnTxt.equalsIgnoreCase("yes") &&
		   !spyOnTxt.equalsIgnoreCase("no") &&
		   !spyOnTxt.equalsIgnoreCase("true") &&
		   !spyOnTxt.equalsIgnoreCase("false"))
		{
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = DEFSPYSWITCH;
		}

		spyOn = spyOnTxt.equalsIgnoreCase("yes")||
			spyOnTxt.equalsIgnoreCase("true");

		try
		{
			// A non-numeric or out-of-range level aborts before any logging exists. For example,
			// "7" fails the 0..5 check, and "x" is turned from NumberFormatException into
			// IllegalArgumentException.
			debugLevel = Integer.parseInt(debugLevelText);
			if(debugLevel < 0 || debugLevel > 5)
				throw new IllegalArgumentException("JTAINVDBGLVL - " + 
					"Debug level must be between 0 and 5");
		}
		catch(NumberFormatException nfe)
		{
			throw new IllegalArgumentException("JTAINVDBGLVL - " +
				"Debug level must be numeric");
		}

		// The writer is created before the first logMessage call and handed to the helper, so the
		// test and the helper write to the same log.
		lw = new LogWriter(debugLevel);

		lw.logMessage("Starting XALockMgt5a test");
                helper.setLogWriter(lw);

		try
		{
			// First, unbind from the name server
			try
			{
				lw.logMessage("Unbind datasource");
				System.out.println("Unbind datasource");
				// Unbinding first clears any binding left under dbname, so the bind below starts
				// fresh; a NamingException here exits at once with NAMINGEXCEPTION.
				helper.unbindSources(dbname);
			}
			catch(NamingException ne)
			{
				lw.logMessage("Naming exception " +
					"unbind DataSource");
				System.out.println("Naming exception " +
					"unbind DataSource");
				System.exit(NAMINGEXCEPTION);
			}

			lw.logMessage("Binding datasource");
			helper.bindDataSource( dbtype, dbname, host, service, 
				username, password );
			System.out.println("Bound DataSource");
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
			// This catch must stay ahead of the IllegalArgumentException one.
			// NumberFormatException is its subclass, so the reverse order would not compile.
			lw.logMessage("Invalid numeric value supplied " +
				"to DataSource");
			System.out.println("Invalid numeric value supplied " +
				"to DataSource");
			System.exit(INVALIDVALUE);
		}
		catch(IllegalArgumentException iae)
		{
			lw.logMessage("Illegal argument supplied to DataSource");
			System.out.println("Illegal argument supplied to " +
				"DataSource");
			System.exit(ILLEGALARGUMENT);
		}
		try
		{
         
			// Spy attributes are set on the bound DataSource before either XAConnection is taken
			// from it, so both connections are created with the spy settings.
			if(spyOn)
			{
				lw.logMessage(3, "Setting JDBCSpy attributes " +
					"on DataSource");
				helper.setDataSourceSpyAttributes(dbtype, dbname,
					spyLogFile, true, true);
			}

			lw.logMessage(3, "Obtaining first XAConnection");
			xaCon1 = helper.getXAConnection(dbname);
			lw.logMessage(3, "Obtaining first XAResource");
			xaRes1 = xaCon1.getXAResource();
			lw.logMessage(3, "Obtaining first Connection");
			con1 = xaCon1.getConnection();
			lw.logMessage(3, "Setting AutoCommit to false on " +
				"first connection");
			// Autocommit is turned off because work on this connection is to be governed by the XA
			// branch started below.
			con1.setAutoCommit(false);
			lw.logMessage(3, "Creating first Statement");
			stmt1 = con1.createStatement();
			xid1 = helper.getXid(1, dbname);
			lw.logMessage(3, "Got first Xid for test");
			// TMNOFLAGS starts a new branch rather than joining or resuming one. Setting
			// xact1Started tells the outer catch blocks that this branch must be ended with TMFAIL
			// and rolled back.
			xaRes1.start(xid1, XAResource.TMNOFLAGS);
			xact1Started = true;
			System.out.println("Started first XA transaction");
			lw.logMessage(3, "Started first XA transaction");


			lw.logMessage(3, "Obtaining second XAConnection");
			xaCon2 = helper.getXAConnection(dbname);
			lw.logMessage(3, "Obtaining second XAResource");
			xaRes2 = xaCon2.getXAResource();
			lw.logMessage(3, "Obtaining second Connection");
			con2 = xaCon2.getConnection();
			lw.logMessage(3, "Setting AutoCommit to false on " +
				"second connection");
			con2.setAutoCommit(false);
			lw.logMessage(3, "Creating second Statement");
			stmt2 = con2.createStatement();
			// The second Xid is fetched now, but its branch is not started until the first file
			// has been run. The first branch's statements therefore execute while con2 has no
			// active branch.
			xid2 = helper.getXid(2, dbname);
			lw.logMessage(3, "Got second Xid for test");

			try
			{
				phase="Read sql file to execute queries";
                 		in1 = new BufferedReader(new FileReader(SQL_FILE1));
				// Lines are trimmed and joined with a space until one ends in ";", whose final
				// semicolon is cut before execution. For example, "create index i1" and "on t1
				// (c1);" become "create index i1 on t1 (c1)". Text after a last line without ";"
				// is never executed.
				while ( (str = in1.readLine()) != null) 
				{				
					subSQL = str.trim();
					if( !subSQL.endsWith(";"))
					{
						stmtStr1 = stmtStr1 + subSQL + " ";
						continue;
					}
					subSQL=subSQL.substring(0, subSQL.lastIndexOf(";"));                         
					stmtStr1 = stmtStr1 + subSQL;

					System.out.println("XT1 executes " +stmtStr1);
					savestmtStr1=stmtStr1;
					// Only statements starting with select, SELECT or Select go to executeQuery,
					// and their rows are printed tab-separated. Any other text, such as "sElect"
					// or a leading comment, goes to executeUpdate.
					if(stmtStr1.startsWith("select") ||
					   stmtStr1.startsWith("SELECT") ||
					   stmtStr1.startsWith("Select") )
					{
						phase="executeQuery "+stmtStr1;
						rs1=stmt1.executeQuery(stmtStr1); 
						rsmd1=rs1.getMetaData();
						ncols=rsmd1.getColumnCount();
					
						phase="Get result for client 1";
						while (rs1.next())
						{
							for (int i = 1; i <= ncols; i++)
							{	
								System.out.print(rs1.getString(i)+"\t");			
							}
							System.out.println();
						}
						rs1.close();
					}
					else
					{
						phase="executeUpdate "+stmtStr1;
						stmt1.executeUpdate(stmtStr1);
                 			}
					// Clearing the buffer makes the next line begin a new statement; savestmtStr1
					// still holds the finished one.
					stmtStr1="";	
					str="";
				}
				in1.close();
			} 
			catch (SQLException ex)
			{
     				// An SQL error stops reading the first file but not the test. The first branch
     				// stays active and control moves on to the second branch.
     				System.out.println("SQL Exception received");
				System.out.println("SQLState:   " +
					ex.getSQLState());
				System.out.println("Message:    " +
					ex.getMessage());
				System.out.println("Error code: " +
					ex.getErrorCode());

				lw.logMessage("SQL Exception received");
				lw.logMessage("SQLState:   " +
					 ex.getSQLState());
				lw.logMessage("Message:    " +
					ex.getMessage());
				lw.logMessage("Error code: " +
					 ex.getErrorCode());
			}
			catch (IOException e)
			{ 
				System.out.println(e); 
			}

			try
			{
				// second transaction
				phase="Start 2nd transaction";
				// The second branch starts only after every first-file statement has run, so its
				// statements meet whatever locks the first branch holds. An SQL error here, such
				// as a lock conflict, is reported with the current phase and the test carries on.
				xaRes2.start(xid2, XAResource.TMNOFLAGS);
				xact2Started = true;
				System.out.println("Started second XA transaction");
				lw.logMessage(3, "Started second XA transaction");


				phase="Open sql file to exeute queries";
				in2 = new BufferedReader(new FileReader(SQL_FILE2));
				while ( (str = in2.readLine()) != null) 
				{
					subSQL = str.trim();
					if( !subSQL.endsWith(";"))
					{
						stmtStr2 = stmtStr2 + subSQL + " ";
						continue;
					}
					subSQL=subSQL.substring(0, subSQL.lastIndexOf(";"));
					stmtStr2 = stmtStr2 + subSQL;
					System.out.println("XT2 executes " +stmtStr2);
					savestmtStr2 = stmtStr2;

					if(stmtStr2.startsWith("select") ||
					   stmtStr2.startsWith("SELECT") ||
					   stmtStr2.startsWith("Select"))
					{
						phase="executeQuery "+stmtStr2;
						rs2=stmt2.executeQuery(stmtStr2);
						rsmd2=rs2.getMetaData();
						ncols=rsmd2.getColumnCount();
						
						phase="Get result for client 2";
						while (rs2.next())
						{
							for (int i = 1; i <= ncols; i++)
							{	
								System.out.print(rs2.getString(i)+"\t");			
							}
						System.out.println();
						}
						rs2.close();	
					}
					else
					{
						phase="executeUpdate "+stmtStr2;
						stmt2.executeUpdate(stmtStr2);
					}
					stmtStr2="";
					str="";
				}
				in2.close();
			} 
			catch (SQLException ex)
			{
				System.out.println("SQL Exception received");
				// phase names the step that failed, for example "executeQuery select ..." or
				// "Start 2nd transaction".
				System.out.println(phase +" failed!!!");
				System.out.println("SQLState:   " +
					ex.getSQLState());
				System.out.println("Message:    " +
					ex.getMessage());
				System.out.println("Error code: " +
					ex.getErrorCode());

				lw.logMessage("SQL Exception received");
				lw.logMessage("SQLState:   " +
					 ex.getSQLState());
				lw.logMessage("Message:    " +
					ex.getMessage());
				lw.logMessage("Error code: " +
					 ex.getErrorCode());
			}
			catch (IOException e)
			{ 
				System.out.println(e); 
			}
			catch(XAException xe) 
			{
				System.out.println("XAException received");
				System.out.println(phase +" failed!!!");
				lw.logMessage("XAException received");
				xe.printStackTrace();
			}
 
			System.out.println("XT1 ends transaction");
			lw.logMessage("XT1 ends transaction");
			// Ending with TMSUCCESS detaches the first branch from con1 but neither prepares nor
			// commits it, so its locks are still held when XT2 retries.
			xaRes1.end(xid1, XAResource.TMSUCCESS);

			try
			{
				System.out.println("XT2 re-executes "+savestmtStr2);
				lw.logMessage("XT2 re-executes "+savestmtStr2);
				// The saved statement is re-sent through executeUpdate whatever its kind. Any
				// error is reported here and the test continues.
				stmt2.executeUpdate(savestmtStr2);
			} 
			catch (SQLException ex)
			{
				System.out.println("SQL Exception received");
				// phase is not updated for the retry, so this shows the last phase set in the
				// second block.
				System.out.println(phase +" failed!!!");
				System.out.println("SQLState:   " +
					ex.getSQLState());
				System.out.println("Message:    " +
					ex.getMessage());
				System.out.println("Error code: " +
					ex.getErrorCode());

				lw.logMessage("SQL Exception received");
				lw.logMessage("SQLState:   " +
					 ex.getSQLState());
				lw.logMessage("Message:    " +
					ex.getMessage());
				lw.logMessage("Error code: " +
					 ex.getErrorCode());
 
			}

			try
			{
				System.out.println(
				"XT2 ends,prepares,and rollbacks transaction");
				lw.logMessage(
				"XT2 ends,prepares,and rollbacks transaction");
				phase="end 2nd transaction";
				// The second branch is ended, prepared and then rolled back, so none of its work
				// is kept; ret receives the prepare result without being checked. xact2Started is
				// cleared only if all three steps succeed.
				xaRes2.end(xid2, XAResource.TMSUCCESS);
				phase="prepare 2nd transaction";
				ret=xaRes2.prepare(xid2);	
				phase="rollback 2nd transaction";
				xaRes2.rollback(xid2);
				xact2Started = false;
			}
			catch(XAException xe) 
			{
				System.out.println("XAException received");
				System.out.println(phase+" failed!!!");
				lw.logMessage("XAException received");
				xe.printStackTrace();
			}

			System.out.println("XT1 prepares transaction");
			lw.logMessage("XT1 prepares transaction");
			// The first branch is prepared here and is never committed or rolled back in this
			// method. An XAException from this call goes to the outer handler instead.
			ret=xaRes1.prepare(xid1);

			System.out.println("XT1 checks the lock counts");
			lw.logMessage("XT1 checks lock counts");
			// The lock query runs on con1 after its branch has been prepared. Rows are ordered by
			// lock id, table and type, and each printed row adds one to userLockCount.
			PreparedStatement lockStmt = con1.prepareStatement(
				"select * from pub.\"_Lock\" where " +
				"\"_Lock-Name\"=? order by " +
				"\"_Lock-Id\",\"_Lock-Table\",\"_Lock-Type\"");
			// Filters on the database login, which the lock table records as the lock owner.
			lockStmt.setString(1, username);
			rs=lockStmt.executeQuery();
			rsmd=rs.getMetaData();
			ncols = rsmd.getColumnCount();		
			while(rs.next())
			{	
				for (int i = 1; i <= ncols; i++)
				{
					System.out.print(rs.getString(i)+"\t");
				}
				System.out.println();
				userLockCount=userLockCount+1;
			}
			rs.close();
			lockStmt.close();
   
			System.out.println("userLockCount is "+Integer.toString(userLockCount));

			System.out.println("Everyone disconnect!!!");
			System.out.println("Please notice XT1 did not commit/rollback");
			System.out.println("So the locks are kept by XT1 still remain");
			// All six handles are closed while the first branch is still prepared, which is why
			// the messages above say its locks remain.
			stmt1.close();
			con1.close();
			xaCon1.close();
			stmt2.close();
			con2.close();
			xaCon2.close();
		   
			if(spyOn)
			{
				helper.spyOff(con1);
				helper.spyOff(con2);
			}

			// Removes the binding made at startup. "Test completed" is logged only if nothing in
			// this block threw past its inner handlers.
			helper.unbindSources(dbname);
			lw.logMessage("Test completed");

		} 
		catch(XAException xe)
		{
			System.out.println("XAException received");
			lw.logMessage("XAException received");
			xe.printStackTrace();
			// Reached when starting, ending or preparing the first branch throws. Each branch
			// marked as started is ended with TMFAIL and rolled back, and a failed rollback is
			// reported without being rethrown before exiting with XAEXCEPTION.
			if(xaRes1 != null && xact1Started)
			{
				lw.logMessage("Rolling back first transaction");
				System.out.println("Rolling back first " +
					"transaction");
				try
				{
					xaRes1.end(xid1, XAResource.TMFAIL);
					xaRes1.rollback(xid1);
				}
				catch(XAException xe2)
				{
					lw.logMessage("Unable to complete first " + "transaction rollback");
					System.out.println("Unable to complete " + "first transaction rollback");
				}
			}
			if(xaRes2 != null && xact2Started)
			{
				lw.logMessage("Rolling back second transaction");
				System.out.println("Rolling back second " +
					"transaction");
				try
				{
					xaRes2.end(xid2, XAResource.TMFAIL);
					xaRes2.rollback(xid2);
				}
				catch(XAException xe2)
				{
					lw.logMessage("Unable to complete second " +
						"transaction rollback");
					System.out.println("Unable to complete " +
						"second transaction rollback");
				}
			}
			System.exit(XAEXCEPTION);
		}
		catch(NamingException ne)
		{
			// Covers NamingException from the helper's spy setup, connection lookups and the final
			// unbind.
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up " +
				"DataSource");
			System.exit(NAMINGEXCEPTION);
		}


		catch(SQLException ex)
		{
			// SQL errors reach here from connection setup, the lock-table query or closing. The
			// file-driven blocks and the retry catch their own errors. Open branches are rolled
			// back as in the XA handler, then the process exits with SQLEXCEPTION.
			System.out.println("SQL Exception received");
			System.out.println("SQLState:   " +
				ex.getSQLState());
			System.out.println("Message:    " +
				ex.getMessage());
			System.out.println("Error code: " +
				ex.getErrorCode());

			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState:   " +
				 ex.getSQLState());
			lw.logMessage("Message:    " +
				ex.getMessage());
			lw.logMessage("Error code: " +
				 ex.getErrorCode());
			if(xaRes1 != null && xact1Started)
			{
				lw.logMessage("Rolling back first transaction");
				System.out.println("Rolling back first " +
					"transaction");
				try
				{
					xaRes1.end(xid1, XAResource.TMFAIL);
					xaRes1.rollback(xid1);
				}
				catch(XAException xe2)
				{
					lw.logMessage("Unable to complete first " +
						"transaction rollback");
					System.out.println("Unable to complete " +
						"first transaction rollback");
				}
			}
			if(xaRes2 != null && xact2Started)
			{
				lw.logMessage("Rolling back second transaction");
				System.out.println("Rolling back second " +
					"transaction");
				try
				{
					xaRes2.end(xid2, XAResource.TMFAIL);
					xaRes2.rollback(xid2);
				}
				catch(XAException xe2)
				{
					lw.logMessage("Unable to complete second " +
						"transaction rollback");
					System.out.println("Unable to complete " +
						"second transaction rollback");
				}
			}
			System.exit(SQLEXCEPTION);
		}
	}


}
