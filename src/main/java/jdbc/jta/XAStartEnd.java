/*
 * Runs one step of a single XA transaction that spans three separate runs of the program, with the
 * step chosen by the phase system property. Phase 1 starts the branch, creates mytab, inserts one
 * row and suspends. Phase 2 resumes, inserts a row and suspends again. Phase 3 resumes, inserts,
 * ends with success, prepares, and then commits or rolls back as finalanswer says; after that it
 * counts the rows in mytab against the expected count. Each run binds the data source, asks for
 * its Xid with the same arguments, and unbinds before finishing; for SQL Server, phase 1 creates
 * the database and phase 3 drops it.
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

/*
 * Outer transactional context is maintained over
 * several invocations of the program.
 * System properties require input
 * phase: 1,2 or 3
 * phase of the execution of the application
 * to determine which XAResource.end flag to be 
 * used, and whether to perform a 2 Phase Commit.
 * Count: the expected number of records that
 * should have been inserted by the transaction
 * comitted or rolled back at the very end
 * of the application execution.
 */
class XAStartEnd implements JTAParent
{
	
	/**
	 * Default for the finalanswer property; any other value apart from rollback is reported and
	 * replaced by commit.
	 */
	public static final String DEFFINALANSWER = "commit";
	/**
	 * Default phase, within the accepted range of 1 to 3.
	 */
	public static final String DEFPHASE = "2";
	/**
	 * Default expected row count, matching the three inserts made when phases 1, 2 and 3 each run
	 * once against the same transaction.
	 */
	public static final String DEFCOUNT = "3";

	/**
	 * All input comes from system properties, and args is ignored. Invalid debuglevel, count or
	 * phase values throw IllegalArgumentException out of main, while failures after logging starts
	 * end the process through System.exit with a code for each kind of failure.
	 */
	public static void main(String[] args)
	{
		XAConnection xaCon = null;
		XAResource xaRes = null;
		Connection con = null;
		DatabaseMetaData dbmd = null;
		Statement stmt = null;
		ResultSet rs = null;
		JTAHelper helper = new JTAHelper();
		XidImpl xid = null;
		LogWriter lw = null;
		
		String dbtype=null;
		String dbname=null;
		String host=null;
		String service=null;
		String username=null;
		String password=null;
		String spyLogFile=null;
		String spyOnTxt=null;
		String debugLevelText=null;
		String phaseText=null;
		String countText=null;
		String finalAnswer=null;
		String[] tableTypes={"TABLE"};
				
		boolean spyOn=false;
		// Set by a successful start or resume and cleared only after the phase 3 commit or
		// rollback; the failure handlers use it to decide whether to end the branch with TMFAIL
		// and roll it back.
		boolean xactStarted=false;
		// Becomes true only when phase 1 on SQL Server actually creates the database.
		boolean dbCreated=false;
		boolean tableFound=false;
		
		int debugLevel=0;
		int ret=0;
		// -1 marks that no count has been read yet, since a real count is never negative.
		int recordCount=-1;
		int phase=0;
		int countExpected=0;
		
		// Every setting has a default, so a run with no properties uses phase 2 and expects 3 rows
		// with a commit.
		dbtype			= System.getProperty ("dbtype", "progress");
		dbname			= System.getProperty ("dbname", "testdb"); 
		host			= System.getProperty ("host", "dbhost.example");
		service			= System.getProperty ("service", "1433");
		username		= System.getProperty ("username", "sa"); 
		password		= System.getProperty ("password", "<password>"); 
		spyLogFile		= System.getProperty ("spylogfile", "spy.log"); 
		spyOnTxt		= System.getProperty ("spyon", "false"); 
		debugLevelText	= System.getProperty ("debuglevel", "0");
		phaseText		= System.getProperty ("phase", DEFPHASE);
		countText		= System.getProperty ("count", DEFCOUNT);
		finalAnswer		= System.getProperty ("finalanswer", DEFFINALANSWER);

		// Check the spyon parameter
		if (!spyOnTxt.equalsIgnoreCase("yes") &&
			 !spyOnTxt.equalsIgnoreCase("no") &&
			 !spyOnTxt.equalsIgnoreCase("true") &&
			 !spyOnTxt.equalsIgnoreCase("false"))
		{
			// Any value other than yes, no, true or false is treated as false, and spyOn keeps its
			// initial false.
			System.out.println("Invalid spy setting " + spyOnTxt);
			System.out.println("Assuming false");
			spyOnTxt="false";
		}
		else
		{
			// The comparison ignores case, so YES and True both switch spying on.
			spyOn=spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true");		 
        }
		// Check the debuglevel string passed, is valid, and an integer
		try
		{
			// Accepts 0 to 5 only; for example "7" fails the range check and "x" fails parsing,
			// and both end main before any connection is made.
			debugLevel=Integer.parseInt(debugLevelText);
            if (debugLevel < 0 || debugLevel > 5) 
            {
				throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
            }
        }
        catch (NumberFormatException nfe)
        {
			throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
        }
	// Check the count passed, is valid and an integer
		try
		{
			// Zero is allowed, and a negative or non-numeric count stops the program.
			countExpected=Integer.parseInt(countText);
            if (countExpected < 0) 
            {
				throw new IllegalArgumentException("JTAINVDBGLVL - Expected count can't be less than 0");
            }
        }
        catch (NumberFormatException nfe)
        {
			throw new IllegalArgumentException("JTAINVCOUNT - Expected count must be numeric");
        }
	// Check the phase passed, is valid and an integer
		try
		{
			// Phase values outside 1 to 3, such as 0 or 4, stop the program here.
			phase=Integer.parseInt(phaseText);
            if (phase < 1 || phase > 3) 
            {
				throw new IllegalArgumentException("JTAINVPHASE - Program phase must be between 1 and 3");
            }
        }
        catch (NumberFormatException nfe)
        {
			throw new IllegalArgumentException("JTAINVPHASE - Program phase must be numeric");
        }
	// Check the final answer is valid
		if (!finalAnswer.equalsIgnoreCase("commit")&&
		    !finalAnswer.equalsIgnoreCase("rollback"))
		{
			// An unknown answer falls back to commit rather than stopping the program.
			System.out.println("Invalid commit/rollback choice " + finalAnswer);
			System.out.println("Assuming commit");
			finalAnswer="commit";
		}
		// Setup logging
		lw = new LogWriter(debugLevel);
		// Logging starts only after validation, so validation failures appear on the console
		// alone.
		lw.logMessage("Starting XAStartEnd test");
		helper.setLogWriter(lw);
				
		// For MS Sql, create the database if we are in phase 1
		if (dbtype.equalsIgnoreCase("mssql") &&
		    phase == 1)
		{
            // The database is created only in phase 1, so later phases reuse it through the bound
            // data source.
            try
			{
              lw.logMessage("Connecting to MSSql instance");
              con = helper.getConnection(dbtype,
              							 "",	// MSSql requires master db for admin ops
              						     host,
              						     service,
              						     username,
              						     password
              						     );
			  lw.logMessage(3, "Creating statement");
			  stmt=con.createStatement();
			  lw.logMessage(3, "Creating database");
			  stmt.executeUpdate("create database " + dbname);
			  lw.logMessage("Database created");
			  stmt.close();
			  con.close();  // cleanup
			  lw.logMessage("Closed statement and connection");
			  // Reached only when create database succeeded, because any exception skips this
			  // line.
			  dbCreated=true;
            }
            catch (SQLException ex)
            {
				// It exists, so carry on
				if (ex.getErrorCode() != MSSQLDBEXISTS)
				{
              	  // An error code equal to MSSQLDBEXISTS is ignored so that phase 1 can run
              	  // against an existing database, with dbCreated left false; any other SQL error
              	  // ends the process.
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
            catch (ClassNotFoundException cnfe)
            {
			  lw.logMessage("Unable to instantiate JDBC driver class");
			  System.out.println("Unable to instantiate JDBC driver class");
			  System.exit(DRIVERNOTFOUND);
            }
		}
		// Bind the DataSource
		try
		{
			lw.logMessage("Binding datasource");
			// Binding must succeed before getXAConnection can look up the logical name; each kind
			// of binding failure exits with its own code.
			helper.bindDataSource(dbtype, dbname, host, service, username, password);	
			System.out.println("Bound DataSource");
			lw.logMessage("Bound datasource");
		}
		catch (NamingException ne)
		{
			lw.logMessage("Naming exception binding DataSource");
			System.out.println("Naming exception binding DataSource");
			System.exit(NAMINGEXCEPTION);
		}
		catch (NumberFormatException nfe)
		{
			lw.logMessage("Invalid numeric value supplied to DataSource");
			System.out.println("Invalid numeric value supplied to DataSource");
			System.exit(INVALIDVALUE);
		}
		catch (IllegalArgumentException iae)
		{
			lw.logMessage("Illegal argument supplied to DataSource");
			System.out.println("Illegal argument supplied to DataSource");
			System.exit(ILLEGALARGUMENT);
		}					
		try
		{
			// If required, attach the JDBCSpy mechanism to the Connections
			// from this XADataSource from now on
			if (spyOn)
			{
				lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
			  	// Spy attributes are set before the XAConnection is obtained so that the
			  	// connections taken from it are covered.
			  	helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
			}
			// Get the XAConnection, XAResource, Connection and Statement objects
		    lw.logMessage(3, "Obtaining XAConnection");
		    // A lookup failure here is caught by the NamingException handler at the end of main.
		    xaCon = helper.getXAConnection(dbname);  //use logical name to find it
		    lw.logMessage(3, "Obtaining XAResource");
		    xaRes = xaCon.getXAResource();
		    lw.logMessage(3, "Obtaining Connection");
		    con = xaCon.getConnection();
		    lw.logMessage(3, "Setting AutoCommit to false");
		    // Autocommit is turned off so the inserts are not committed locally and are finished
		    // only through the XAResource.
		    con.setAutoCommit(false);
		    lw.logMessage(3, "Creating Statement");
		    stmt = con.createStatement(
		    				ResultSet.TYPE_SCROLL_INSENSITIVE,
		    				ResultSet.CONCUR_UPDATABLE);
		    lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
		    System.out.println("Got XAConnection, XAResource, Connection and Statement");
			  
            // Get an XID
		    xid = helper.getXid(1, dbname);	
		    lw.logMessage(3, "Got Xid for test");

		    System.out.println("Starting phase " + phase + " of test");
		    lw.logMessage("Starting phase " + phase + " of test");
		    if (phase == 1)
		    {
				// TMNOFLAGS begins a new branch, so phase 1 has to run before phases 2 and 3,
				// which resume it.
				xaRes.start(xid, XAResource.TMNOFLAGS);	// begin the work
		     	xactStarted=true;
				System.out.println("Started XA transaction");
				lw.logMessage(3, "Started XA transaction");
				
				stmt.executeUpdate("create table mytab(f1 integer)");				
				System.out.println("Created table");
				lw.logMessage(3, "Created table");
				
				stmt.executeUpdate("insert into mytab values (1)");
				System.out.println("Inserted record");
				lw.logMessage(3, "Inserted record");
				
				// TMSUSPEND ends the association without finishing the branch, which leaves the
				// work open for phase 2 to resume; no prepare happens in this phase.
				xaRes.end(xid, XAResource.TMSUSPEND);
				lw.logMessage("Ended phase 1 of transaction");
				System.out.println("Ended phase 1 of transaction");
			}
		    if (phase == 2)
		    {
				// TMRESUME continues the branch suspended by the earlier run rather than starting
				// a new one.
				xaRes.start(xid, XAResource.TMRESUME); // resume suspended work on the Xid
				xactStarted=true;
				System.out.println("Resumed XA transaction");
				lw.logMessage(3, "Resumed XA transaction");
				
				stmt.executeUpdate("insert into mytab values (1)");
				System.out.println("Inserted record using XAConnection");
				lw.logMessage(3, "Inserted record using XAConnection");
				
				xaRes.end(xid, XAResource.TMSUSPEND);
				lw.logMessage("Ended phase 2 of transaction");				
				System.out.println("Ended phase 2 of transaction");
            }
		    if (phase == 3)
		    {
				xaRes.start(xid, XAResource.TMRESUME); // resume suspended work on the Xid
				xactStarted=true;
				System.out.println("Resumed XA transaction");
                lw.logMessage(3, "Resumed XA transaction");
                
				stmt.executeUpdate("insert into mytab values (1)");				
				System.out.println("Inserted record using XAConnection");
				lw.logMessage(3, "Inserted record using XAConnection");
				
				// TMSUCCESS ends the association for good, which prepare requires before it runs.
				xaRes.end(xid, XAResource.TMSUCCESS);
				lw.logMessage("Ended phase 3 of transaction");
				System.out.println("Ended phase 3 of transaction");
				// Prepare the Xid as we have done some work
				// and we want to commit all the work done so far
				ret=xaRes.prepare(xid);
				System.out.println("Called XAResource.prepare()");
				lw.logMessage(3, "Called XAResource.prepare()");

				// Check the return code
				if (ret != XAResource.XA_OK)	// something is wrong
				{
					lw.logMessage("XAResource.prepare() failed with ret code " + ret);
					lw.logMessage("Transaction being rolled back");
					System.out.println("XAResource.prepare() failed with ret code " + ret);
					System.out.println("Transaction being rolled back");
					// Rollback the transaction
					xaRes.rollback(xid);
					System.out.println("Transaction rolled back");
					lw.logMessage(3, "Transaction rolled back");
				}
				else
				{
					lw.logMessage("XAResource.prepare() succeeded");
					// Now do the final answer
					if (finalAnswer.equalsIgnoreCase("commit"))
					{
						// Passing false requests the second phase of a two-phase commit on the
						// branch prepared above.
						xaRes.commit(xid, false); // Force 2 Phase Commit
						System.out.println("Transaction committed");
						lw.logMessage("Transaction committed");
						// Cleared so that a later SQLException does not try to end and roll back a
						// transaction that has already finished.
						xactStarted=false;
					}
					else
					{
						xaRes.rollback(xid);
						System.out.println("Transaction rolled back");
						lw.logMessage("Transaction rolled back");
						xactStarted=false;
					}
				}
		    }				

		    // Resources are closed from the innermost outward: the statement, then the connection,
		    // then the XAConnection.
		    stmt.close();
		    con.close();
		    xaCon.close();
		    lw.logMessage(3, "Closed statement, connection and XAConnection");
     	    if (spyOn)
		    {
		 	 	helper.spyOff(con);
		    }
	        // Unbinding lets the next run bind the data source afresh.
	        helper.unbindSources(dbname); // put them away for the next phase
		    System.out.println("Completed phase " + phase + " of test");
		    lw.logMessage("Completed phase " + phase + " of test");
		    // Only phase 3 checks results, because only that phase finishes the transaction.
		    if (phase == 3)
		    {
				System.out.println("Checking results in database");
				lw.logMessage("Checking results in database");
				// Check the correct results were written to the database
				try
				{
				  // A plain connection outside the XA branch reads the state after the commit or
				  // rollback.
				  con = helper.getConnection(dbtype, dbname, host, service, username, password);
				  dbmd = con.getMetaData();
				  stmt = con.createStatement();
				  recordCount=-1;
				  tableFound=false;
				  
				  // On SQL Server the table is searched in catalog dbname under schema dbo; on
				  // other databases the search uses the user name as the schema.
				  if (dbtype.equalsIgnoreCase("mssql"))
				  {
				  	  rs = dbmd.getTables(dbname, "dbo", "mytab", tableTypes);
				  }
				  else
				  {
					  // schema assumed to be the user name
					  rs = dbmd.getTables(null, username, "mytab", tableTypes);
				  }
				  // A first row means the table exists; only then is it counted.
				  if (rs.next())
				  {
					tableFound=true;
					rs=stmt.executeQuery("select count(*) from mytab");
					rs.next();
					recordCount=rs.getInt(1);
					rs.close();
					System.out.println("Table found");
					lw.logMessage("Table found");
					// Have we got the right number of records?
					if ((recordCount == countExpected && finalAnswer.equalsIgnoreCase("commit")) ||
					     (recordCount == 0 && finalAnswer.equalsIgnoreCase("rollback")))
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
				  else	// table not found
				  {
					System.out.println("Table was not found");
					lw.logMessage("Table was not found");
			  	  }					  
				  rs.close();
				  stmt.close();
				  con.close();
				}
				catch (SQLException se)
				{
				  // A failure while checking results is reported but does not stop the program, so
				  // the SQL Server drop below still runs.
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
				catch (ClassNotFoundException cnfe)
				{
				  lw.logMessage("Unable to instantiate JDBC driver class");
				  System.out.println("Unable to instantiate JDBC driver class");
				  System.exit(DRIVERNOTFOUND);
				}
				// For MS Sql, drop the database
				if (dbtype.equalsIgnoreCase("mssql") &&
				   (dbCreated || phase == 3))
				{
              	  // Inside phase 3 the phase test alone makes this condition true for SQL Server,
              	  // whatever dbCreated holds.
              	  try
					{
            	    lw.logMessage("Connecting to MSSql instance");
            	    con = helper.getConnection(dbtype,
              							 "", // MSSql requires master db for admin ops
              						     host,
              						     service,
              						     username,
              						     password
              						     );
				    lw.logMessage(3, "Creating statement");
				    stmt=con.createStatement();
					lw.logMessage(3, "Dropping database");
				    stmt.executeUpdate("drop database " + dbname);
					stmt.close();
			    	con.close();  // cleanup
			    	lw.logMessage("Closed statement and connection");
                  }
                  catch (SQLException ex)
                  {
              	    System.out.println("SQL Exception received");
                  	System.out.println("SQLState:   " + ex.getSQLState());
		          	System.out.println("Message:    " + ex.getMessage());
		          	System.out.println("Error code: " + ex.getErrorCode());
		  	      	lw.logMessage("SQL Exception received");
		  	      	// The details of a failed drop are logged only at debug level 5, although they
		  	      	// are always printed.
		  	      	lw.logMessage(5, "SQLState:   " + ex.getSQLState());
		  	      	lw.logMessage(5, "Message:    " + ex.getMessage());
		  	      	lw.logMessage(5, "Error code: " + ex.getErrorCode());
		  	      	System.exit(SQLEXCEPTION);
	  	    	  }
	  	    	  catch (ClassNotFoundException cnfe)
	  	    	  {
				  }
				}
		    }
            // Reached only when no exception left the try block.
            lw.logMessage("Phase " + phase + " of test completed");
		}
		catch (XAException xe)
		{
			// Covers XA failures from start, end, prepare, commit or rollback in any phase.
			System.out.println("XAException received");
			lw.logMessage("XAException received");
			xe.printStackTrace();

			// We will try to rollback transaction if still active
			if (xaRes != null && xactStarted)
			{
				// Ending with TMFAIL before rollback closes the association as failed; if either
				// call fails, this is only reported and the exit code is still XAEXCEPTION.
				lw.logMessage("Rolling back transaction");
				System.out.println("Rolling back transaction");
				try
				{
				 	xaRes.end(xid, XAResource.TMFAIL);
				  	xaRes.rollback(xid);
				}
				catch (XAException xe2)
				{
					lw.logMessage("Unable to complete transaction rollback");
				  	System.out.println("Unable to complete transaction rollback");
				}
			}
			System.exit(XAEXCEPTION);
		}
		catch (NamingException ne)
		{
			lw.logMessage("Naming exception looking up DataSource");
			System.out.println("Naming exception looking up DataSource");
			System.exit(NAMINGEXCEPTION);				
		}
		catch (SQLException ex)
		{
	        // Covers SQL failures from the statements and connection in any phase.
	        System.out.println("SQL Exception received");
	        System.out.println("SQLState:   " + ex.getSQLState());
	        System.out.println("Message:    " + ex.getMessage());
	        System.out.println("Error code: " + ex.getErrorCode());
	        lw.logMessage("SQL Exception received");
	        lw.logMessage("SQLState:   " + ex.getSQLState());
	        lw.logMessage("Message:    " + ex.getMessage());
	        lw.logMessage("Error code: " + ex.getErrorCode());

	        // We will try to rollback transaction if still active
	        if (xaRes != null && xactStarted)
	        {
			   // Rollback is tried only while xactStarted is true, which means after a successful
			   // start or resume and before the phase 3 commit or rollback.
			   lw.logMessage("Rolling back transaction");
			   System.out.println("Rolling back transaction");
			   try
			   {
				   xaRes.end(xid, XAResource.TMFAIL);
				   xaRes.rollback(xid);
			   }
			   catch (XAException xe)
			   {
				  System.out.println("Unable to complete transaction rollback");
				  lw.logMessage("Unable to complete transaction rollback");
			   }
			}
			// The exit comes after the rollback attempt, whether or not that attempt succeeded.
			System.exit(SQLEXCEPTION);
		}
	}  // End of main
}   // End of class file
