/*
 * Runs a standalone XA test that changes a row through an updatable ResultSet inside an XA
 * transaction branch, completes the branch with commit or rollback, and then checks the stored
 * value. main reads system properties and replaces invalid spy, final-answer and fail settings
 * with defaults. A bad debug level is rejected with an exception instead. On mssql it first
 * creates the database over a plain connection. It then binds the data sources through JTAHelper,
 * obtains the XAConnection, XAResource, Connection and Statement, and calls start, end, prepare
 * and commit or rollback in that order. Each failure ends the process through System.exit with a
 * JTAParent code, rolling back a still-open branch first.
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
 * Implementing JTAParent lets the exit codes and error codes used below, such as SQLEXCEPTION and
 * PROTABNOTFOUND, be written without qualification.
 */
class XARSUpdateRow implements JTAParent
{
    /**
     * These defaults apply both when the property is absent and when its value fails validation.
     */
    public static final String DEFFINALANSWER = "commit";
    public static final String DEFFAILTXT     = "false";

    /**
     * Ignores args; every setting is read from system properties, for example
     * -Dfinalanswer=rollback.
     */
    public static void main(String[] args)
    {
	// These are initialized to null so the catch blocks at the end can test xaRes and pass xid
	// even when the failure came before they were assigned.
	XAConnection xaCon       = null;
	XAResource   xaRes       = null;
	Connection   con         = null;
	DatabaseMetaData dbmd = null;
	Statement    stmt        = null;
	ResultSet    rs          = null;
	JTAHelper    helper      = new JTAHelper();
	XidImpl      xid         = null;
	LogWriter    lw          = null;
	
	String dbtype        = null;
	String dbname        = null;
	String host          = null;
	String service       = null;
	String username      = null;
	String password      = null;
	String spyLogFile    = null;
	String spyOnTxt      = null;
	String debugLevelText= null;
	String finalAnswer   = null;
	String failText      = null;

	boolean spyOn        = false;
	// Becomes true right after start and false after commit or rollback in the normal path; the XA
	// and SQL handlers end the branch with TMFAIL and roll it back only while it is true.
	boolean xactStarted  = false;
	// Stays false when the create fails because the database already exists, so the final drop
	// removes only a database this run created.
	boolean dbCreated    = false;

	int debugLevel       = 0;
	int ret              = 0;
	// Keeps 0 when the verification query finds no table, which the rollback check then counts as
	// success.
	int fieldValue 	     = 0;

	//Get property values passed in

	dbtype       = System.getProperty("dbtype", "progress");
	dbname       = System.getProperty("dbname", "testdb");
	host         = System.getProperty("host", "dbserver.example");
	service      = System.getProperty("service", "1433");
	username     = System.getProperty("username", "sa");
	password     = System.getProperty("password", "<password>");
	spyLogFile   = System.getProperty("spylogfile", "spy.log");     
	spyOnTxt     = System.getProperty("spyon", "false");
	debugLevelText = System.getProperty("debuglevel", "0");
	finalAnswer  = System.getProperty("finalanswer", XARSUpdateRow.DEFFINALANSWER);
	failText     = System.getProperty("fail", XARSUpdateRow.DEFFAILTXT);
	
	// Only yes, no, true and false are accepted, in any case; for example "on" becomes "false"
	// after a warning.
	if ( ! (spyOnTxt.equalsIgnoreCase("yes") ||
		spyOnTxt.equalsIgnoreCase("no")  ||
		spyOnTxt.equalsIgnoreCase("true")||
		spyOnTxt.equalsIgnoreCase("false"))
	)
	{
	    System.out.println("Invalid spy setting " + spyOnTxt);
	    System.out.println("Assuming false");
	    spyOnTxt = "false";
	}
	spyOn = spyOnTxt.equalsIgnoreCase("yes") || 
	    spyOnTxt.equalsIgnoreCase("true");

	//Convert debug level to numeric value
	try
	{
	    // An invalid level escapes main as IllegalArgumentException before the LogWriter exists,
	    // so nothing is logged; "7" fails the range check and "x" is converted from
	    // NumberFormatException.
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

	//Check commit/rollback setting
	if ( ! (finalAnswer.equalsIgnoreCase("commit") ||
		finalAnswer.equalsIgnoreCase("rollback"))
	)
	{
	    System.out.println("Invalid commit/rollback choice " + finalAnswer);
	    System.out.println("Assuming " + XARSUpdateRow.DEFFINALANSWER);
	    finalAnswer = XARSUpdateRow.DEFFINALANSWER;
	}

	//Check failure setting
	if ( ! (failText.equalsIgnoreCase("yes") ||
		failText.equalsIgnoreCase("no") ||
		failText.equalsIgnoreCase("true") ||
		failText.equalsIgnoreCase("false"))
	)
	{
	    System.out.println("Invalid fail setting " + failText);
	    System.out.println("Assuming " + XARSUpdateRow.DEFFAILTXT);
	    failText = XARSUpdateRow.DEFFAILTXT;
	}

	// The writer is built only after validation because debugLevel must be final by then, and the
	// helper is given it before any helper call logs.
	lw = new LogWriter(debugLevel);
	lw.logMessage("Starting XARSUpdateRow test");

	helper.setLogWriter(lw);

	//Create database if we are running on MSSQL Server	    
	if (dbtype.equalsIgnoreCase("mssql"))
	{
	    try 
	    {
		lw.logMessage("Connecting to MSSql instance");
		// An empty database name is passed because dbname is the database this step is about to
		// create.
		con = helper.getConnection(dbtype,
			"",
			host,
			service,
			username,
			password);
		lw.logMessage(3,
			"Creating statement"); 
		stmt = con.createStatement(); 
		lw.logMessage(3,"Creating database");
		// dbname is concatenated into the SQL text as given.
		stmt.executeUpdate("create database " + dbname);
		lw.logMessage("Database created");
		stmt.close();
		con.close();
		lw.logMessage("Closed statement and connection");
		dbCreated = true;
	    }
	    catch (SQLException ex)
	    {
		//If error code is 1801, database already exists. This is not
		//an error.

		if (ex.getErrorCode() != MSSQLDBEXISTS) 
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
	    catch (ClassNotFoundException cnfe)
	    {
		lw.logMessage("Unable to instantiate JDBC driver class");
		System.out.println("Unable to instantiate JDBC driver class");
		System.exit(DRIVERNOTFOUND);
	    }
	}

	try
	{
	    lw.logMessage("Binding datasource");
	    //Bind the DataSource and XADataSource objects
	    helper.bindDataSource(dbtype, dbname, host, service, username,
			      password); 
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
	    System.out.println(
		"Invalid numeric value supplied to DataSource");
	    System.exit(INVALIDVALUE);
	}
	catch (IllegalArgumentException iae)
	{
	    lw.logMessage("Illegal argument supplied to DataSource");
	    System.out.println(
		"Illegal argument supplied to DataSource");
	    System.exit(ILLEGALARGUMENT);
	}

	try
	{
	    //Enable JDBCSpy, if requested
	    if (spyOn)
	    {
		lw.logMessage(3,
		    "Setting JDBCSpy attributes on DataSource");
		// Spy attributes are set on the bound data source before the XAConnection is taken from
		// it.
		helper.setDataSourceSpyAttributes(
		    dbtype,
		    dbname,
		    spyLogFile,
		    true,
		    true);
	    }
		
	    lw.logMessage(3, "Obtaining XAConnection");
	    //Create the xaConnection, xaResource, connection and statement
	    //objects required for the test
	    xaCon = helper.getXAConnection(dbname);
	    lw.logMessage(3, "Obtaining XAResource");
	    xaRes = xaCon.getXAResource(); 
	    lw.logMessage(3, "Obtaining Connection");
	    con   = xaCon.getConnection();
	    lw.logMessage(3, "Creating Statement");
	    // updateInt and updateRow require CONCUR_UPDATABLE; a default read-only result set would
	    // reject them.
	    stmt  = con.createStatement(
		    ResultSet.TYPE_SCROLL_INSENSITIVE,
		    ResultSet.CONCUR_UPDATABLE);
	    lw.logMessage("Got XAConnection, XAResource, Connection and Statement");
	    System.out.println("Got XAConnection, XAResource, Connection and Statement");

	    xid = helper.getXid(1, dbname);

	    lw.logMessage(3, "Got Xid for test");
	    //Start the XA transaction
	    xaRes.start(xid, XAResource.TMNOFLAGS);
	    xactStarted = true;
	    lw.logMessage(3, "Started XA transaction");
	    System.out.println("Start XA transaction");

	    // Perform some work. Create a table and insert some data. Get
	    // a ResultSet pointing at the data, move to the first record,
	    // change the value of the data in the record, update the record
	    // in the database, and then close the ResultSet

	    stmt.executeUpdate("create table mytab(f1 integer)");
	    stmt.executeUpdate("insert into mytab values (1)");
	    rs = stmt.executeQuery("select * from mytab");
	    lw.logMessage("Created result set");
	    System.out.println("Created result set");
	    // next moves to the single inserted row; updateInt changes column 1 from 1 to 2 in the row
	    // buffer, and updateRow writes that change inside the branch.
	    rs.next();
	    rs.updateInt(1 , 2);
	    lw.logMessage("Moved to first record and changed value");
	    System.out.println("Moved to first record and changed value");
	    rs.updateRow();
	    rs.close();
	    lw.logMessage("Updated row in database");
	    
	    //If failure requested, complete the TX with a fail
	    if (failText.equalsIgnoreCase("yes") ||
		failText.equalsIgnoreCase("true"))
	    {
		// TMFAIL marks the branch rollback-only, so prepare is skipped and the final answer
		// becomes rollback. ret is set to 0, which sends the flow into the rollback branch below
		// and not the prepare-failure path.
		xaRes.end(xid,XAResource.TMFAIL);
		System.out.println("Called XAResource.end(xid, XAResource.TMFAIL)");
		lw.logMessage("Called XAResource.end(xid, XAResource.TMFAIL)");
		ret = 0;
		finalAnswer = "rollback";
	    }
	    else
	    {
		// The fail setting skips this path; here a successful end is followed by prepare, and any
		// nonzero vote, including XA_RDONLY, takes the rollback path below.
		xaRes.end(xid,XAResource.TMSUCCESS);
		System.out.println("Called XAResource.end()");
		lw.logMessage(3, "Called XAResource.end()");
		ret = xaRes.prepare(xid);
		System.out.println("Called XAResource.prepare()");
		lw.logMessage(3, "Called XAResource.prepare()");
	    }
	    
	    if (ret != 0)
	    {
		lw.logMessage("XAResource.prepare() failed with ret code " + ret);
		lw.logMessage("Transaction being rolled back");
		System.out.println("XAResource.prepare() failed with ret code " + ret);
		System.out.println("Transaction being rolled back");
		xaRes.rollback(xid);
		System.out.println("Transaction rolled back");
		lw.logMessage(3, "Transaction rolled back");
	    }
	    else
	    {
		lw.logMessage("XAResource.prepare() succeeded");
		if (finalAnswer.equalsIgnoreCase("commit"))
		{
		    // false requests two-phase completion, matching the prepare already done.
		    xaRes.commit(xid,false);
		    System.out.println("Transaction committed");
		    lw.logMessage("Transaction committed");
		    xactStarted = false;
		}
		else
		{
		    xaRes.rollback(xid);
		    System.out.println("Transaction rolled back");
		    lw.logMessage("Transaction rolled back");
		    xactStarted = false;
		}
	    }

	    //Check whether the table was created as part of the test and
	    //whether the update worked
	    System.out.println("Checking update in database");
	    lw.logMessage("Checking update in database");
	    try
	    {
		try 
		{
		    // This query runs after the branch is complete, outside it. After commit f1 should
		    // read 2. After rollback the create table may also be undone, in which case the query
		    // fails with PROTABNOTFOUND and fieldValue stays 0.
		    rs = stmt.executeQuery("select * from mytab");
		    rs.next();
		    fieldValue = rs.getInt(1);
		    rs.close();
		}
		catch (SQLException ise)
		{
		    //Table does not exist
		    
		    if (ise.getErrorCode() == PROTABNOTFOUND)
		    {
			System.out.println("Table does not exist");
			lw.logMessage("Table does not exist");
		    } 
		    else 
		    {
			// Other error codes reach the outer catch, which logs them without exiting.
			throw ise;
		    }			
		}

		// The checks compare the value with the final answer: commit expects 2 and rollback
		// expects 0. For example, commit with a value of 1 prints "Record update failed" and the
		// value.
		if (fieldValue == 2 && finalAnswer.equalsIgnoreCase("commit"))
		{ 
		    System.out.println("Record updated successfully");
		    lw.logMessage("Record updated successfully");
		}
		if (fieldValue == 0 && finalAnswer.equalsIgnoreCase("rollback"))
		{
		    System.out.println("Record updated and rolled back successfully");
		    lw.logMessage("Record updated and rolled back successfully");
		}
		if ((fieldValue != 2 && finalAnswer.equalsIgnoreCase("commit")) ||
		    (fieldValue != 0 && finalAnswer.equalsIgnoreCase("rollback")))
		{ 
		    System.out.println("Record update failed");
		    lw.logMessage("Record update failed");
		    System.out.println("Field value: " + fieldValue); 
		    lw.logMessage("Field value: " + fieldValue); 
		}
	    }
	    catch (SQLException se)
	    {
		System.out.println("SQLException occurred in table query");
		System.out.println("SQLState:   " + se.getSQLState());
		System.out.println("Message:    " + se.getMessage());
		System.out.println("Error code: " + se.getErrorCode());
		lw.logMessage("SQLException occurred in table query");
		lw.logMessage("SQLState:   " + se.getSQLState());
		lw.logMessage("Message:    " + se.getMessage());
		lw.logMessage("Error code: " + se.getErrorCode());
	    }

	    //Clean up connections
	    stmt.close();
	    con.close();
	    xaCon.close();
	    lw.logMessage(3,
		"Closed statement, connection and XAConnection");

	    //Close JDBCSpy if on
	    if (spyOn) helper.spyOff(con);

	    //Unbind the DataSource and XADataSource objects.
	    helper.unbindSources(dbname);

	    //Drop database if we are running on MSSQL Server	    
	    if (dbtype.equalsIgnoreCase("mssql") && dbCreated)
	    {
		try 
		{
		    lw.logMessage("Connecting to MSSql instance");
		    con = helper.getConnection(dbtype,
			    "",
			    host,
			    service,
			    username,
			    password);
		    lw.logMessage(3,
			    "Creating statement"); 
		    stmt = con.createStatement(); 
		    lw.logMessage(3,
			    "Dropping database");
		    stmt.executeUpdate("drop database " + dbname);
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
		catch (ClassNotFoundException cnfe)
		{
		}
	    }
	    lw.logMessage("Test completed");
	}
	catch (XAException xe)
	{
	    System.out.println("XAException received");
	    lw.logMessage("XAException received");
	    xe.printStackTrace();
	    // If an XA exception has occurred and the test has an
	    // open transaction, then roll it back.
	    if (xaRes != null && xactStarted)
	    {
		lw.logMessage("Rolling back transaction");
		System.out.println("Rolling back transaction");
		try
		{
		    xaRes.end(xid,XAResource.TMFAIL);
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
	    System.out.println("SQL Exception received");
	    System.out.println("SQLState:   " + ex.getSQLState());
	    System.out.println("Message:    " + ex.getMessage());
	    System.out.println("Error code: " + ex.getErrorCode());
	    lw.logMessage("SQL Exception received");
	    lw.logMessage("SQLState:   " + ex.getSQLState());
	    lw.logMessage("Message:    " + ex.getMessage());
	    lw.logMessage("Error code: " + ex.getErrorCode());

	    // If an SQL exception has occurred and the test has an
	    // open transaction, then roll it back.
	    if (xaRes != null && xactStarted)
	    {
		lw.logMessage("Rolling back transaction");
		System.out.println("Rolling back transaction");
		try
		{
		    xaRes.end(xid,XAResource.TMFAIL);
		    xaRes.rollback(xid);
		}
		catch (XAException xe2)
		{
		    System.out.println("Unable to complete transaction rollback");
		    lw.logMessage("Unable to complete transaction rollback");
		}
	    }

	    System.exit(SQLEXCEPTION);
	}
    }

}
