/*
 * Runs a standalone test that does work on two databases under one XA transaction id and then
 * checks that both databases ended up in the expected state. Settings come from system properties
 * with defaults; on mssql the two databases are created first if they are absent. The first
 * resource starts the Xid, creates and fills a table, and ends. The second resource then starts
 * with TMJOIN on that same Xid and does the same in the other database. The first resource
 * prepares and either commits or rolls back, and plain connections count the rows in each table.
 * JTAHelper binds the data sources and supplies XAConnections, Xids and plain Connections, while
 * LogWriter records progress by debug level; failures exit with codes taken from JTAParent.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Implementing JTAParent supplies the unqualified constants used below, such as MSSQLDBEXISTS and
 * the exit codes passed to System.exit.
 */
class XAResourceJoinTransactionsTwoDBs implements JTAParent
{
	/**
	 * Used when finalanswer is neither commit nor rollback.
	 */
	public static final String DEFFINALANSWER = "commit";
	/**
	 * Ignores args; each setting is read from a system property with a default, for example
	 * -Ddbtype=mssql -Dfinalanswer=rollback.
	 */
	public static void main(String args[])
	{
		XAConnection xaCon1 = null;
		XAResource xaRes1 = null;
		Connection con1 = null;
		Statement stmt1 = null;
		XAConnection xaCon2 = null;
		XAResource xaRes2 = null;
		Connection con2 = null;
		Statement stmt2 = null;
		Connection con = null;
		Statement stmt = null;
		DatabaseMetaData dbmd = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		
		JTAHelper helper = new JTAHelper();
		XidImpl xid1 = null;
		XidImpl xid2 = null;
		
		LogWriter lw = null;

		String dbtype = null;
		String dbname = null;
		String secondDBName = null;
		String host = null;
		String service = null;
		String username = null;
		String password = null;
		String spyLogFile = null;
		String spyOnTxt = null;
		String debugLevelText = null;
		String finalAnswer = null;
		// Limits the getTables lookups to ordinary tables, so a view with the same name does not
		// count as a match.
		String[] tableTypes = {"TABLE"};
		
		boolean spyOn = false;
		// Set right after xaRes1.start succeeds and cleared after a commit or rollback following a
		// successful prepare; the catch blocks at the end use it to decide whether xid1 still
		// needs to be ended and rolled back.
		boolean xactStarted = false;
		// Becomes true only when both create statements either ran or hit MSSQLDBEXISTS; it gates
		// the drop step at the end.
		boolean dbCreated = false;
		boolean tableFound = false;

		int debugLevel = 0;
		int ret = 0;
		// A value of -1 means no count was read, and it is reset before each database check.
		int recordCount = -1;

		// In this code dbtype is only compared against mssql, which switches on database creation,
		// dropping and the catalog form of getTables; it is also passed to each helper call.
		dbtype = System.getProperty("dbtype", "progress");
		dbname = System.getProperty("dbname", "testdb");
		
		host = System.getProperty("host", "testhost.example");
		service = System.getProperty("service", "1433");
		username = System.getProperty("username", "sa");
		password = System.getProperty("password", "changeme");
		
		spyLogFile = System.getProperty("spylogfile", "spy.log");
		spyOnTxt = System.getProperty("spyon", "false");
		debugLevelText = System.getProperty("debuglevel", "0");
		finalAnswer = System.getProperty("finalanswer", "commit");
		
		// The second database is read from dbname2, as in the other two-database tests; its
		// default differs from the default dbname, so the join spans two databases.
		secondDBName = System.getProperty("dbname2", "testdb2");
		
		//Validate spyOn
		if(!(spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("no") || spyOnTxt.equalsIgnoreCase("true") || spyOnTxt.equalsIgnoreCase("false")))
		{
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt = "false";
		}
		// Only yes or true (in any case) turn spying on; a value such as "on" was already reported
		// and replaced with false above.
		spyOn = (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true")) ? true : false;

		//Validate debug level
		try
		{
			// A non-numeric value such as "abc" becomes an IllegalArgumentException; an
			// out-of-range value such as 7 throws an IllegalArgumentException that the catch below
			// does not handle, so main ends. Both happen before the LogWriter exists, so nothing
			// is logged.
			debugLevel = Integer.parseInt(debugLevelText);
			if(debugLevel < 0 || debugLevel > 5)
			{
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
			}
		}
		catch(NumberFormatException nfe)
		{
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
		}

		//Validate commit or rollback
		if(!(finalAnswer.equalsIgnoreCase("commit") || finalAnswer.equalsIgnoreCase("rollback")))
		{
			// The comparison ignores case, so "Rollback" is accepted as is; any other value falls
			// back to commit.
			System.out.println("Invalid commit/rollback choice for first transaction" + finalAnswer);
			System.out.println("Assuming commit");
			finalAnswer = DEFFINALANSWER;
		}
		
		// Created only after validation so it gets a checked level; the helper shares the same
		// writer.
		lw = new LogWriter(debugLevel);
		lw.logMessage("Starting XAResourceJoinTransactionsTwoDBs test");

		helper.setLogWriter(lw);
	
		//If MSSQL create the test databases unless they already exist
		if(dbtype.equalsIgnoreCase("mssql"))
		{
			try
			{
				lw.logMessage("Connecting to MSSql instance");
				// Passes an empty database name because the test databases may not exist yet.
				con = helper.getConnection(dbtype, "", host, service, username, password);
				lw.logMessage(3, "Creating statement");
				stmt = con.createStatement();
				lw.logMessage(3, "Creating database");
				try
				{
					lw.logMessage(3, "Creating first database");
					stmt.executeUpdate("create database " + dbname);
					lw.logMessage("Created first database");
				}
				catch (SQLException ex)
				{
					// An already existing database is accepted so that a rerun reuses it; any
					// other error goes to the outer catch and exits.
					if(ex.getErrorCode() != MSSQLDBEXISTS)
					{
						throw ex;
					}
				}
				try
				{
					lw.logMessage(3, "Creating second database");
					stmt.executeUpdate("create database " + secondDBName);
					lw.logMessage("Created second database");
				}
				catch (SQLException ex)
				{
					if(ex.getErrorCode() != MSSQLDBEXISTS)
					{
						throw ex;
					}
				}
				stmt.close();
				con.close();
				lw.logMessage("Closed statement and connection");
				dbCreated = true;
			}
			catch (SQLException ex)
			{
				// Any SQL error other than MSSQLDBEXISTS exits before any XA work is done.
				if(ex.getErrorCode() != MSSQLDBEXISTS)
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
			catch(ClassNotFoundException cnfe)
			{
				lw.logMessage("Unable to instantiate JDBC driver class");
				System.out.println("Unable to instantiate JDBC driver class");
				System.exit(DRIVERNOTFOUND);
			}
		}

		try
		{
			lw.logMessage("Binding datasources");
			
			// Both data sources must be bound before getXAConnection looks them up by database
			// name.
			helper.bindDataSource(dbtype, dbname, host, service, username, password);
			helper.bindDataSource(dbtype, secondDBName, host, service, username, password);
			System.out.println("Bound DataSources");
			lw.logMessage("Bound datasources");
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
			if(spyOn)
			{
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSources");
				// The spy attributes are set on both data sources before any XAConnection is taken
				// from them.
				helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
				helper.setDataSourceSpyAttributes(dbtype, secondDBName, spyLogFile, true, true);
			}

			//Get the first XAConnection and XAResource
			lw.logMessage(3, "Obtaining first XAConnection");
			xaCon1 = helper.getXAConnection(dbname);
			lw.logMessage(3, "Obtaining first XAResource");
			xaRes1 = xaCon1.getXAResource();

			//Get a Connection and Statement for the first database
			lw.logMessage(3, "Obtaining first Connection");
			con1 = xaCon1.getConnection();
			lw.logMessage(3, "Setting AutoCommit to false on first connection");
			// With autocommit off, the statements below are not committed on their own and stay
			// part of the XA branch.
			con1.setAutoCommit(false);
			lw.logMessage(3, "Creating first Statement");
			stmt1 = con1.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);

			lw.logMessage("Got first XAConnection, XAResource, Connection and Statement");
			System.out.println("Got first XAConnection, XAResource, Connection and Statement");
			
				
			xid1 = helper.getXid(1, dbname);
			lw.logMessage(3, "Got first Xid for test");

			// TMNOFLAGS begins a new association for xid1 on the first resource; xactStarted is
			// set straight after so the later catch blocks know to roll back.
			xaRes1.start(xid1, XAResource.TMNOFLAGS);
			xactStarted = true;
			System.out.println("Started first XA transaction");
			lw.logMessage(3, "Started first XA transaction");

			stmt1.executeUpdate("create table mytab1 (f1 integer)");
			System.out.println("Created first table");
			lw.logMessage(3, "Created first table");
			stmt1.executeUpdate("insert into mytab1 values (1)");
			System.out.println("Inserted record using XAConnection");
			lw.logMessage(3, "Inserted record using XAConnection");

			// Ending with TMSUCCESS detaches the first connection from xid1 while its insert stays
			// pending until prepare and commit.
			xaRes1.end(xid1, XAResource.TMSUCCESS);
			lw.logMessage("Ended first transaction");
			System.out.println("Ended first transaction");

			//Get the second XAConnection and XAResource
			lw.logMessage(3, "Obtaining second XAConnection");
			xaCon2 = helper.getXAConnection(secondDBName);
			lw.logMessage(3, "Obtaining second XAResource");
			xaRes2 = xaCon2.getXAResource();

			//Get a Connection and Statement for the second database
			lw.logMessage(3, "Obtaining second Connection");
			con2 = xaCon2.getConnection();
			lw.logMessage(3, "Setting AutoCommit to false on second connection");
			con2.setAutoCommit(false);
			lw.logMessage(3, "Creating second Statement");
			stmt2 = con2.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);

			lw.logMessage("Got second XAConnection, XAResource, Connection and Statement");
			System.out.println("Got second XAConnection, XAResource, Connection and Statement");

			xid2 = helper.getXid(2, dbname);
			lw.logMessage(3, "Got second Xid for test");

			//Join the second resource to the first transaction's Xid
			try
			{
				// TMJOIN asks the second resource to join the existing xid1 instead of starting
				// its own branch. An XAException here is only logged, and execution goes on to the
				// second table's statements either way.
				xaRes2.start(xid1, XAResource.TMJOIN);
				System.out.println("Second transaction joined first XA transaction");
				lw.logMessage(3, "Second transaction joined first XA transaction");
			}
			catch(XAException xe)
			{
				System.out.println("XAException received");
				lw.logMessage("XAException received");
			}

			stmt2.executeUpdate("create table mytab2 (f1 integer)");
			System.out.println("Created second table");
			lw.logMessage(3, "Created second table");
			stmt2.executeUpdate("insert into mytab2 values (1)");
			System.out.println("Inserted record using XAConnection");
			lw.logMessage(3, "Inserted record using XAConnection");

			// Ends the second resource's association with the same xid1 that it joined.
			xaRes2.end(xid1, XAResource.TMSUCCESS);
			lw.logMessage("Ended second transaction");
			System.out.println("Ended second transaction");

			//Ask the first resource to prepare the joined transaction
			ret = xaRes1.prepare(xid1);
			System.out.println("Called XAResource.prepare()");
			lw.logMessage(3, "Called XAResource.prepare()");

			// Any result other than XA_OK, including XA_RDONLY, takes the rollback path.
			if(ret != XAResource.XA_OK)
			{
				lw.logMessage("XAResource.prepare() failed with ret code " + ret);
				lw.logMessage("Transaction being rolled back");
				System.out.println("XAResource.prepare() failed with ret code " + ret);
				System.out.println("Transaction being rolled back");
				xaRes1.rollback(xid1);
				System.out.println("Transaction rolled back");
				lw.logMessage(3, "Transaction rolled back");
			}
			else
			{
				lw.logMessage("XAResource.prepare() succeeded");
				if(finalAnswer.equalsIgnoreCase("commit"))
				{
					// onePhase is false because prepare has already run, so this is the second
					// phase of a two-phase commit.
					xaRes1.commit(xid1, false);
					System.out.println("Transaction pair committed");
					lw.logMessage("Transaction pair committed");
					xactStarted = false;
				}
				else
				{
					xaRes1.rollback(xid1);
					System.out.println("Transaction pair rolled back");
					lw.logMessage("Transaction pair rolled back");
					xactStarted = false;
				}
			}
			// Each resource is closed in order: statement, then connection, then XAConnection.
			stmt1.close();
			con1.close();
			xaCon1.close();
			lw.logMessage(3, "Closed first statement, connection and XAConnection");
			stmt2.close();
			con2.close();
			xaCon2.close();
			lw.logMessage(3, "Closed second statement, connection and XAConnection");
			
			if(spyOn)
			{
				helper.spyOff(con1);
			}
			
			if(spyOn)
			{
				helper.spyOff(con2);
			}
			
			// Removes the data source binding before the plain-connection checks below.
			helper.unbindSources(dbname);



			//Test success or failure by checking tables and record counts
			System.out.println("Checking results in database");
			
			lw.logMessage("Checking results in database");
			
			
			//Check the first database
			try
			{
				//Get a standard Connection to check the results
				con = helper.getConnection(dbtype, dbname, host, service, username, password);
				dbmd = con.getMetaData();
				stmt = con.createStatement();

				//See if the table we created is there, if it is run the query
				tableFound = false;
				// Resetting these values means a missing table leaves recordCount at -1 from this
				// check rather than from an earlier one.
				recordCount = -1;
				// On mssql the table is searched by catalog dbname and schema dbo. Other types
				// search with no catalog, in the schema named after the database user.
				if(dbtype.equalsIgnoreCase("mssql"))
				{
					rs = dbmd.getTables(dbname, "dbo", "mytab1", tableTypes);
				}
				else
				{
					rs = dbmd.getTables(null, username, "mytab1", tableTypes);
				}
				if(rs.next())
				{
					tableFound = true;
					rs2 = stmt.executeQuery("select count(*) from mytab1");
				
					// count(*) always returns exactly one row, so the result of next() is not
					// checked.
					rs2.next();
					recordCount = rs2.getInt(1);

					rs2.close();

					System.out.println("Table created in first transaction found");
					lw.logMessage("Table created in first transaction found");
					// Commit expects the single inserted row and rollback expects none. For
					// example, with finalanswer=rollback a count of 1 prints "not correct".
					if((recordCount == 1 && finalAnswer.equalsIgnoreCase("commit")) || (recordCount == 0 && finalAnswer.equalsIgnoreCase("rollback")))
					{
						System.out.println("Record count is correct");
						lw.logMessage("Record count is correct");
					}
					else
					{
						System.out.println("Record count is not correct");
						lw.logMessage("Record count is not correct");
					}
				}
				else
				{
					System.out.println("Table created in first transaction was not found");
					lw.logMessage("Table created in first transaction was not found");
				}

				rs.close();
				stmt.close();
				con.close();

				//Now check the second database
				//Get a standard Connection to check the results
				con = helper.getConnection(dbtype, secondDBName, host, service, username, password);
				dbmd = con.getMetaData();
				stmt = con.createStatement();

				//See if the table we created is there, if it is run the query
				tableFound = false;
				recordCount = -1;
				// This uses the same catalog and schema rule as the first check, but looks for
				// mytab2 in the second database.
				if(dbtype.equalsIgnoreCase("mssql"))
				{
					rs = dbmd.getTables(secondDBName, "dbo", "mytab2", tableTypes);
				}
				else
				{
					rs = dbmd.getTables(null, username, "mytab2", tableTypes);
				}
				if(rs.next())
				{
					tableFound = true;
					rs2 = stmt.executeQuery("select count(*) from mytab2");
					rs2.next();
					recordCount = rs2.getInt(1);
					
					rs2.close();

					System.out.println("Table created in second transaction found");
					lw.logMessage("Table created in second transaction found");
					// This applies the same expectation as the first database: 1 row after commit
					// and 0 after rollback.
					if((recordCount == 1 && finalAnswer.equalsIgnoreCase("commit")) || (recordCount == 0 && finalAnswer.equalsIgnoreCase("rollback")))
					{
						System.out.println("Record count is correct");
						lw.logMessage("Record count is correct");
					}
					else
					{
						System.out.println("Record count is not correct");
						lw.logMessage("Record count is not correct");
					}
				}
				else
				{
					System.out.println("Table created in second transaction was not found");
					lw.logMessage("Table created in second transaction was not found");
				}

				rs.close();
				stmt.close();
				con.close();

				
			}
			catch (SQLException se)
			{
				// An SQL error during the checks is reported but does not end the run, so the drop
				// step below still runs.
				System.out.println("SQLException occurred in table query");
				System.out.println("SQLState:   " + se.getSQLState());
				System.out.println("Message:    " + se.getMessage());
				System.out.println("Error code: " + se.getErrorCode());
				lw.logMessage("SQLException occurred in table query");
				lw.logMessage("SQLState:   " + se.getSQLState());
				lw.logMessage("Message:    " + se.getMessage());
				lw.logMessage("Error code: " + se.getErrorCode());
				se.printStackTrace();
			}
			catch(ClassNotFoundException cnfe)
			{
				lw.logMessage("Unable to instantiate JDBC driver class");
				System.out.println("Unable to instantiate JDBC driver class");
				System.exit(DRIVERNOTFOUND);
			}
			
			//If MSSQL and we created the databases drop them
			if(dbtype.equalsIgnoreCase("mssql"))
			{
				// Drops the databases only when the creation step finished, even if it found them
				// already there.
				if(dbCreated)
				{
					try
					{
						lw.logMessage("Connecting to MSSql instance");
						con = helper.getConnection(dbtype, "", host, service, username, password);
						lw.logMessage(3, "Creating statement");
						stmt = con.createStatement();
						lw.logMessage(3, "Dropping databases");
						// Both drops share one statement; if the first drop fails, the second is
						// skipped and the catch exits.
						stmt.executeUpdate("drop database " + dbname);
						stmt.executeUpdate("drop database " + secondDBName);
						stmt.close();
						con.close();
						lw.logMessage("Closed statement and connection");
					}
					catch (SQLException ex)
					{
						System.out.println("SQL Exception received");
						System.out.println("SQLState:   " + ex.getSQLState());
						System.out.println("Message:    " + ex.getMessage());
						System.out.println("Error code: " + ex.getErrorCode());
						lw.logMessage("SQL Exception received");
						lw.logMessage(5, "SQLState:   " + ex.getSQLState());
						lw.logMessage(5, "Message:    " + ex.getMessage());
						lw.logMessage(5, "Error code: " + ex.getErrorCode());
						System.exit(SQLEXCEPTION);
					}
					catch(ClassNotFoundException cnfe){}
				}
			}

		

			lw.logMessage("Test completed");
		}
		catch(XAException xe)
		{
			// Catches XAExceptions from start, end, prepare, commit or rollback in the main block;
			// the join at the TMJOIN call has its own catch and never reaches here.
			System.out.println("XAException received");
			lw.logMessage("XAException received");
			xe.printStackTrace();
			
			// The rollback runs only when the first resource exists and xid1 was started but not
			// yet completed.
			if(xaRes1 != null && xactStarted)
			{
				lw.logMessage("Rolling back combined transaction");
				System.out.println("Rolling back combined transaction");
				try
				{
					// The association may already be ended, so a failed end is ignored.
					try
					{
						xaRes1.end(xid1, XAResource.TMFAIL);
					}
					catch (XAException xe3)
					{
					}
					// Runs even if end failed, so the pending work under xid1 is discarded.
					xaRes1.rollback(xid1);
				}
				catch (XAException xe2)
				{
					lw.logMessage("Unable to complete combined transaction rollback");
					System.out.println("Unable to complete combined transaction rollback");
				}
			}
			System.exit(XAEXCEPTION);
		}
		catch(NamingException ne)
		{
			// Reached when looking up an XAConnection by database name fails.
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (SQLException ex)
		{
			System.out.println("SQL Exception received");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
			lw.logMessage("SQL Exception received");
			lw.logMessage("SQLState:   " + ex.getSQLState());
			lw.logMessage("Message:    " + ex.getMessage());
			lw.logMessage("Error code: " + ex.getErrorCode());
			// This uses the same cleanup as the XA catch: end xid1 with TMFAIL, then roll it back
			// when it was started and not yet completed.
			if(xaRes1 != null && xactStarted)
			{
				lw.logMessage("Rolling back combined transaction");
				System.out.println("Rolling back combined transaction");
				try
				{
					// The association may already be ended, so a failed end is ignored.
					try
					{
						xaRes1.end(xid1, XAResource.TMFAIL);
					}
					catch (XAException xe3)
					{
					}
					xaRes1.rollback(xid1);
				}
				catch (XAException xe2)
				{
					lw.logMessage("Unable to complete combined transaction rollback");
					System.out.println("Unable to complete combined transaction rollback");
				}
			}
			System.exit(SQLEXCEPTION);
		}
	}
}
