/*
 * A crash-recovery lock test runs two XA transaction branches on one database, with a third
 * ordinary connection alongside them. Branch one reads a table to take a shared schema lock.
 * Branch two then tries to drop another table three times: while branch one is active, after it is
 * ended and after it is prepared. Each failed drop is printed and logged, and the run carries on.
 * A long insert loop on the ordinary connection then waits for the database to be crashed from
 * outside; every outcome ends in System.exit with one of the class's status codes.
 */
package jdbc.jta;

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

/**
 * All state lives in local variables of main, so the class holds only constants and one linear
 * test script.
 */
class XACrashLockMgt1
{
  // Constants
  public static final int TESTSUCCESS = 0;
  /**
   * Process exit statuses passed to System.exit, one per outcome. TESTFAILURE is used when the
   * script reaches its end, because finishing means the database never crashed.
   */
  public static final int TESTFAILURE = 1;
  public static final int NAMINGEXCEPTION = 2;
  public static final int INVALIDVALUE = 3;
  public static final int ILLEGALARGUMENT = 4;
  public static final int XAEXCEPTION = 5;
  public static final int SQLEXCEPTION = 6;
  public static final int DRIVERNOTFOUND = 7;
  public static final int INTERNALERROR = 8;
 
  public static final int PRORECLOCK    = -210015; // Record locked
  public static final int PROTABLOCK    = -210005; // Table locked
  public static final int PROREADONLY   = -20105;  // Table is READ-ONLY
  public static final int PROSCHLOCK    = -210065; // Table has open transaction
  public static final int PROTABNOTFOUND= -20005;  // Table not found
  public static final int PROTABLEEXISTS= -20041;  // Table already exists



  /**
   * Fallbacks for the System.getProperty lookups below, so any setting not given with -D on the
   * command line takes these values.
   */
  public static final String DEFDBTYPE    = "progress";
  public static final String DEFDBNAME    = "testdb";
  public static final String DEFUSERNAME  = "ccall";
  public static final String DEFHOST      =  "localhost";
  public static final String DEFSERVICE   = "9999";
  public static final String DEFPASSWORD = "xxx";
  public static final String DEFLOGFILE     = "spy.log";
  public static final String DEFSPYTXT      = "false";
  public static final String DEFDEBUGLEVEL  = "0";
  public static final String DEFSPYSWITCH   = "false";
 
  public static void main(String[] args)
  {
    // Declare our JDBC objects
    Connection 		    con  = null;
    Statement           stmt = null;
    PreparedStatement   pst  = null;
    XAConnection 	    xaCon1 = null;
    XAResource 		    xaRes1 = null;
    Connection          con1   = null;
    Statement           stmt1  = null;
    XAConnection 	    xaCon2 = null;
    XAResource 		    xaRes2 = null;
    Connection          con2   = null;
    Statement           stmt2  = null;
    ResultSet           rs1 = null;
	ResultSet           rs2 = null;
    ResultSetMetaData   rsmd  = null;
  
    // Create a helper object
    JTAHelper     helper = new JTAHelper();
    XidImpl       xid1     = null;
    XidImpl       xid2     = null;

    // Debugger
    LogWriter     lw = null;
 	
    // Declare our test oriented variables
    String dbtype    = null;
    String dbname    = null;
    String host      = null;
	String service   = null;
    String username  = null;
    String password  = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    String debugLevelText = null;
    // result is not used
    System.getProperty("user.name");
    boolean spyOn = false;
	// Record whether start succeeded on each branch, so the XAException handler only ends and
	// rolls back branches that are open; they are cleared once a branch has been rolled back or
	// committed.
	boolean xact1Started = false;
	boolean xact2Started = false;
	
    int     ncols      = 0;
    int     debugLevel = 0;
    int     ret      = 0;
    int     recCount = 0;
	 
    // Get values for our test, by first looking for properties
    dbtype    = System.getProperty("dbtype",DEFDBTYPE);
    dbname    = System.getProperty("dbname", DEFDBNAME);
    host      = System.getProperty("host", DEFHOST);
    service   = System.getProperty("service", DEFSERVICE);
    username  = System.getProperty("username", DEFUSERNAME);
    password  = System.getProperty("password", DEFPASSWORD);	
    
    spyLogFile = System.getProperty("spylogfile", DEFLOGFILE);
    spyOnTxt  = System.getProperty("spyon", DEFSPYTXT);
    debugLevelText = System.getProperty("debuglevel","0");

    // Only yes, no, true and false are accepted, ignoring case; anything else, e.g. "on", is
    // reported and replaced by DEFSPYTXT, which turns spying off.
    if (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("no") ||
        spyOnTxt.equalsIgnoreCase("true") || spyOnTxt.equalsIgnoreCase("false") )
    {

    }
    else
    {
        System.out.println("Invalid spy setting " + spyOnTxt);
        System.out.println("Assuming " + DEFSPYTXT);
        spyOnTxt = DEFSPYTXT;
    }

    // Both "yes" and "true" turn spying on; "no" and "false" leave spyOn false.
    if (spyOnTxt.equalsIgnoreCase("yes") || spyOnTxt.equalsIgnoreCase("true"))
    {
        spyOn = true;
    }

    try
    {
        // Runs before the LogWriter exists and outside any handler that calls System.exit, so a
        // bad level escapes main as an IllegalArgumentException. For example "7" fails the 0 to 5
        // range check, and "abc" fails parsing and is rethrown as the "must be numeric" error.
        debugLevel = Integer.parseInt(debugLevelText);
        if (debugLevel < 0 || debugLevel > 5)
		{
	    throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
		}
    }
    catch (NumberFormatException nfe)
    {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }

    lw=new LogWriter(debugLevel);
    lw.logMessage("Starting XACrashLockMgt1 test"); 

    // The helper logs through the same writer, so its messages follow the debug level chosen
    // above.
    helper.setLogWriter(lw);

    try
    {
       lw.logMessage("Binding datasource");
       // The bind must succeed before any getXAConnection or getConnection call below, which look
       // up the DataSource by dbname; each failure here ends the process with its own code.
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
        // NumberFormatException extends IllegalArgumentException, so this handler must come before
        // the more general one or it could never be reached.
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
        if (spyOn)
	    {
            lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
	        helper.setDataSourceSpyAttributes(dbtype, dbname, spyLogFile, true, true);
	    }

        // Obtain our database interfaces.
		
        lw.logMessage(3,"Obtaining first XAConnection");
        // Two separate XA connections give two independent branches, so the drop on the second can
        // contend with the lock held by the first.
        xaCon1 = helper.getXAConnection(dbname);
        
        lw.logMessage(3,"Obtaining second XAConnection");
        xaCon2 = helper.getXAConnection(dbname);
        
        lw.logMessage(3,"Obtaining first XAResource");
        xaRes1 = xaCon1.getXAResource();
        
        lw.logMessage(3,"Obtaining second XAResource");
        xaRes2 = xaCon2.getXAResource();
        
        lw.logMessage(3,"Obtaining first Connection");
        con1 = xaCon1.getConnection();

        lw.logMessage(3,"Obtaining second Connection");
        con2 = xaCon2.getConnection();
		
        lw.logMessage(3,"Setting AutoCommit to false on first connection");
        // With auto-commit off, work on these connections stays inside the XA branches instead of
        // being committed statement by statement.
        con1.setAutoCommit(false);

        lw.logMessage(3,"Setting AutoCommit to false on second connection");
        con2.setAutoCommit(false);
 
        lw.logMessage(3,"Creating first Statement");
        stmt1 = con1.createStatement();

        lw.logMessage(3,"Creating second Statement");
        stmt2 = con2.createStatement();

        // 
        // Now use a normal connection for verifying things
        //
        lw.logMessage("Connecting to database using ordinary connection");
        // This plain connection stays in auto-commit mode, so each insert in the crash loop
        // commits on its own and does not belong to either XA branch.
        con  = helper.getConnection("progress", dbname, host, service,
		                            username, password, ";W=200");
        
        con.setAutoCommit(true);

        lw.logMessage("Creating Statement");
        stmt = con.createStatement();
 
        // 
		// Create the table
		//
        lw.logMessage("Creating Tables");
		// Throws SQLException if mytab already exists; that goes to the outer handler and exits
		// with SQLEXCEPTION before any XA branch has started.
		stmt.executeUpdate("create table mytab (v1 int, v2 int)");
		
        lw.logMessage(3,"Creating Prepared Statement");
        // PROGRESS sql
        pst = con.prepareStatement("insert into mytab values (?, ?)");

        lw.logMessage("Got 2 XAConnection, XAResource, Connection and Statement");
        System.out.println("Got 2 XAConnection, XAResource, Connection and Statement");

        // Separate calls with 1 and 2 obtain the ids for the two branches started below.
        xid1 = helper.getXid(1, dbname);
        lw.logMessage(3, "Got first Xid for test");
        xid2 = helper.getXid(2, dbname);
        lw.logMessage(3, "Got second Xid for test");
 
        // TMNOFLAGS starts a fresh branch; the started flag is set only after start returns, so a
        // failed start is never ended or rolled back by the handler.
        xaRes1.start(xid1, XAResource.TMNOFLAGS);
    	xact1Started = true;
        System.out.println("Started first XA transaction");
        lw.logMessage(3,"Started first XA transaction");
 
        xaRes2.start(xid2, XAResource.TMNOFLAGS); 
		xact2Started = true;
        System.out.println("Started second XA transaction");
        lw.logMessage(3,"Started second XA transaction");

		
        System.out.println("XT1 select table - acquire shared schema lock");	     
        lw.logMessage("XT1 select table - acquire shared schema lock");	     
		// select all records from the test table
		rs1 = stmt1.executeQuery("select * from pub.Tselect order by id");
		
		// The column count from the metadata drives the inner loop, so every column of each row is
		// printed tab separated, whatever the table holds.
		rsmd = rs1.getMetaData();
		ncols = rsmd.getColumnCount();		
	
		// print the result set table, tab delimited
    	while(rs1.next())  
    	{
      	for(int i = 1; i <= ncols; i++) 
		{
			System.out.print(rs1.getString(i) + "\t");
		}
      	System.out.println();
    	}
		// Closing the result set does not end branch one, so its schema lock is still held for the
		// first drop attempt.
		rs1.close();
	
		System.out.println();
 		try{
    		System.out.println("XT1 is not end");  
    		// The drop is expected to fail on the lock; the SQLException is caught locally so the
    		// run goes on to the next stage.
    		System.out.println("XT2 drop table, expect error");  
                lw.logMessage("XT1 is not end");
                lw.logMessage("XT2 drop table, expect error");

    		// Now try the DROP TABLE
            stmt2.executeUpdate("drop table pub.Tdrop");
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
        }
	
		//now end XT1
		xaRes1.end(xid1, XAResource.TMSUCCESS);
		
 		// Second stage: branch one has been ended with TMSUCCESS but neither prepared nor
 		// completed, so its lock is still expected to block the drop.
 		try{
 			System.out.println();
    		System.out.println("XT1 was ended, but not commit/rollback");  
    		System.out.println("XT2 drop table, expect error");  
                lw.logMessage("XT1 was ended, but not commit/rollback");
                lw.logMessage("XT2 drop table, expect error");

    		// Now try the DROP TABLE
            stmt2.executeUpdate("drop table pub.Tdrop");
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
        }
		
		//prepare XT1
	
        System.out.println("XT1 prepare");  
        lw.logMessage("XT1 prepare");  
		// After prepare, branch one is in doubt, which is the state whose locks must survive the
		// crash; ret is overwritten later by branch two's vote.
		ret = xaRes1.prepare(xid1);   	
	
		
 		// Third stage: same drop against the prepared branch, again expected to fail and be caught
 		// locally.
 		try{
			System.out.println();
			System.out.println("XT1 was prepared, but not commit/rollback");  
			System.out.println("XT2 drop table, expect error");
				lw.logMessage("XT1 was prepared, but not commit/rollback");
				lw.logMessage("XT2 drop table, expect error");

			// Now try the DROP TABLE
			stmt2.executeUpdate("drop table pub.Tdrop");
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
		}
					
        // The database is crashed from outside while this loop runs; the failing executeUpdate
        // then throws SQLException, which the outer handler turns into exit code SQLEXCEPTION.
        lw.logMessage("Crashing database");
        System.out.println("Crashing database");

		 // This will be a garbage insert at the same time as crashing the db
		for (int i = 0; i < 1000000; i++)
        {
			// Both columns take the loop index, so row i is (i, i) for i from 0 to 999999.
			pst.setInt(1, i);
			pst.setInt(2, i);
			pst.executeUpdate();
			recCount += 1;
			// Logs every thousandth row, e.g. at 1000, 2000 and so on, which gives 1000 progress
			// lines if the loop completes.
			if ((recCount % 1000) == 0)
                    {
      		     lw.logMessage("Wrote " + recCount + " records");
                    } // if			
        } // for

		stmt.close();	  
	  
        pst.close();

        con.close();	  

		// Reaching this line means all the inserts succeeded, so the crash did not happen and the
		// run is reported as a failure.
		lw.logMessage("Test failed - database did not crash");
		System.out.println("Test failed - database did not crash");

		//roll back the first, end and finish the second
		xaRes1.rollback(xid1);
		xact1Started = false;
				
		xaRes2.end(xid2, XAResource.TMSUCCESS);
			
        // Branch two must be ended before it can be prepared; its vote decides between rollback
        // and commit below.
        ret = xaRes2.prepare(xid2);

        // Any vote other than XA_OK, such as XA_RDONLY, takes the rollback path; the one-phase
        // flag on commit is false because prepare was already done.
        if(ret != XAResource.XA_OK)
        {
            System.out.println("Sth wrong !!!, rollback");
            lw.logMessage("Sth wrong !!!, rollback");
        	xaRes2.rollback(xid2);		  
        }
        else
        {
            System.out.println("commit, table is permanent dropped");
            lw.logMessage("commit, table is permanent dropped");
        	xaRes2.commit(xid2, false);
        }
        xact2Started = false;
		
		// The statements and connections of both branches are closed before their XA connections,
		// and only after both branches are complete.
		stmt1.close();	  
        con1.close();	  
        xaCon1.close();

        stmt2.close();
        con2.close();
        xaCon2.close();

        if (spyOn)
	    {
	        helper.spyOff(con1);
    	    helper.spyOff(con2);
	    }

	    // Releases the DataSource binding made at the start; the process still exits with
	    // TESTFAILURE, since this path means no crash.
	    helper.unbindSources(dbname);	  

        lw.logMessage("Test completed");
        System.exit(TESTFAILURE);

    }
    catch (java.lang.ClassNotFoundException cnfe)
    {
        lw.logMessage("Unable to instantiate JDBC driver class");
        System.out.println("Unable to instantiate JDBC driver class");
        System.exit(DRIVERNOTFOUND);
    }
    catch (XAException xe)
    {
        System.out.println("XAException received");
        lw.logMessage("XAException received");
        xe.printStackTrace();
	    // Only branches whose start succeeded and that have not yet been completed are cleaned up;
	    // each rollback has its own try so a failure on one does not skip the other.
	    if (xaRes1 != null && xact1Started == true)
		{
        lw.logMessage("Rolling back first transaction");
        System.out.println("Rolling back first transaction");
    		try
            {
                // TMFAIL marks the branch as failed before rollback; if end throws, for example
                // because the branch was already ended, the rollback on the next line is skipped
                // and the local handler reports it.
                xaRes1.end(xid1, XAResource.TMFAIL);
	    		xaRes1.rollback(xid1);
            }
            catch (XAException xe2)
            { 
                lw.logMessage("Unable to complete first transaction rollback");
                System.out.println("Unable to complete first transaction rollback");
            }
		}
	    if (xaRes2 != null && xact2Started == true)
		{
        lw.logMessage("Rolling back second transaction");
        System.out.println("Rolling back second transaction");
    		try
        {
                xaRes2.end(xid2, XAResource.TMFAIL);
		    	xaRes2.rollback(xid2);
            }
            catch (XAException xe2)
            {
                lw.logMessage("Unable to complete second transaction rollback");
                System.out.println("Unable to complete second transaction rollback");
            }
		}
    	// Exits after cleanup, whether or not each rollback succeeded.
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
        // Handles any SQLException outside the three locally caught drops, including a crash
        // during the insert loop; it prints the details and exits without touching the XA
        // branches.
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
