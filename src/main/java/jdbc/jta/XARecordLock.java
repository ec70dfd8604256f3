/*
 * Sets up two tables on a progress database, then leaves a prepared XA branch holding an updated
 * row while a second, ordinary connection inserts up to a million rows, expecting the database to
 * crash first. The order is: bind, get the XA objects with autocommit off, drop old tables
 * (ignoring not-found), create the tables, optionally with an encrypt clause, commit locally, open
 * the second connection, then start, update, end and prepare the branch. The XA objects are then
 * closed with neither commit nor rollback before the insert loop. If the loop finishes, the run
 * exits with TESTFAILURE. Errors map to JTAParent exit codes, and an XA error rolls back an open
 * branch.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Uses JTAParent constants unqualified through the implemented interface.
 */
class XARecordLock implements JTAParent
{

    public static void main(String[] args)
    {
	XAConnection xaCon         = null;
	XAResource   xaRes         = null;
	Connection   con           = null;
	Statement    stmt          = null;
	Connection   con2          = null;
	PreparedStatement pst2     = null;
	JTAHelper    helper        = new JTAHelper();
	XidImpl      xid           = null;
	LogWriter    lw            = null;
	
	String dbname        = null;
	String host          = null;
	String service       = null;
	String username      = null;
	String password      = null;
	String spyLogFile    = null;
	String spyOnTxt      = null;
	String debugLevelText= null;
	String encr          = null;
	String createTableText = null;

	boolean spyOn        = false;
	// Set once the branch starts; the XAException handler checks it before ending with TMFAIL and
	// rolling back.
	boolean xactStarted  = false;

	int debugLevel       = 0;
	int ret              = 0;
	// Counts completed inserts so progress is logged every thousand rows.
	int recCount         = 0;

	//Get property values passed in

	dbname       = System.getProperty("dbname", "testdb");
	host         = System.getProperty("host", "dbserver.example");
	service      = System.getProperty("service", "1433");
	username     = System.getProperty("username", "sa");
	password     = System.getProperty("password", "<password>");
	spyLogFile   = System.getProperty("spylogfile", "spy.log");     
	spyOnTxt     = System.getProperty("spyon", "false");
	debugLevelText = System.getProperty("debuglevel", "0");
	// Only "yes", in any case, adds the encrypt clause; any other value, including "true", leaves
	// it off.
	encr         = System.getProperty("encr", "false");
	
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

	lw = new LogWriter(debugLevel);
	lw.logMessage("Starting XARecordLock test");
	lw.logMessage("Is encryption on - " + encr);

	helper.setLogWriter(lw);

	try
	{
	    lw.logMessage("Binding datasource");
	    //Bind the DataSource and XADataSource objects
	    helper.bindDataSource("progress", dbname, host, service, username,
			      password); 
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
		helper.setDataSourceSpyAttributes(
		    "progress",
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
	    lw.logMessage(3, "Setting AutoCommit");
	    // With autocommit off, the setup work stays in a local transaction until con.commit, which
	    // is called before xaRes.start.
	    con.setAutoCommit(false);
	    lw.logMessage(3, "Creating Statement");
	    stmt  = con.createStatement();
	    //Clean up tables, if they exist
	    try
	    {
		// Only a table-not-found error is ignored; any other SQLException is rethrown to the outer
		// handler, which logs and exits.
		stmt.executeUpdate("drop table pub.mytab");
	    }	
	    catch (SQLException e)
	    {
		if (e.getErrorCode() != PROTABNOTFOUND)
		{
		    throw e;
		}
	    }
	    try  
	    {
		stmt.executeUpdate("drop table pub.mytab2");
	    }	
	    catch (SQLException e)
	    {
		if (e.getErrorCode() != PROTABNOTFOUND)
		{
		    throw e;
		}
	    }

	    //Create tables and insert some data
	    createTableText = "create table pub.mytab (f1 integer) "+
			"area \"DataArea1\"";
	    lw.logMessage(createTableText);
	    if (encr.equalsIgnoreCase("yes"))
	    {
		createTableText = createTableText +
			" encrypt with 'AES_CBC_192'";
		lw.logMessage(createTableText);
	    }
	    stmt.executeUpdate(createTableText);	    
	    // Rows 0 and 1 are inserted; the XA update later changes the 0 row to 2.
	    stmt.executeUpdate("insert into pub.mytab values (0)");
	    stmt.executeUpdate("insert into pub.mytab values (1)");
	    createTableText = "create table pub.mytab2(f1 integer, f2 integer) "+
			"area \"DataArea1\"";
	    lw.logMessage(createTableText);
	    if (encr.equalsIgnoreCase("yes"))
	    {
		createTableText = createTableText +
			" encrypt with 'AES_CBC_192'";
		lw.logMessage(createTableText);
	    }
	    stmt.executeUpdate(createTableText);	    
	    //Commit changes to this point
	    con.commit();
	    lw.logMessage(3, "Created tables");

	    lw.logMessage("Got XAConnection, XAResource, Connection and Statement");

	    lw.logMessage("Connecting to database using ordinary connection"); 
	    //Connect to database using ordinary connection
	    con2 = helper.getConnection("progress",
				    dbname,
				    host,
				    service,
				    username,
				    password,
				    ";W=200");
	    // Autocommit is on, so each insert in the loop commits on its own, independent of the XA
	    // branch.
	    con2.setAutoCommit(true); 

	    lw.logMessage(3, "Creating Prepared Statement");
	    //Create a statement used to write records on the ordinary connection
	    pst2 = con2.prepareStatement( 
						    "insert into pub.mytab2 values (?, ?)"); 

	    xid = helper.getXid(1, dbname);

	    lw.logMessage(3, "Got Xid for test");
	    //Start the XA transaction
	    xaRes.start(xid, XAResource.TMNOFLAGS);
	    xactStarted = true;
	    lw.logMessage(3, "Started XA transaction");

	    //Now update a record in the database
	    stmt.executeUpdate("update pub.mytab set f1 = 2 where f1 = 0");
	    lw.logMessage(3, "Inserted record");
	    
	    xaRes.end(xid,XAResource.TMSUCCESS);
	    lw.logMessage(3, "Called XAResource.end()");
	    ret = xaRes.prepare(xid);
	    lw.logMessage(3, "Called XAResource.prepare()");
	    System.out.println("Prepared XA transaction to lock record");
	    //Clean up connections
	    stmt.close();
	    con.close();
	    xaCon.close();
	    lw.logMessage(3,
			"Closed statement, connection and XAConnection");
	    lw.logMessage("Crashing database");
	    /* Write lots of records on con2 while the prepared XA
	     * transaction still holds its lock; the database is
	     * expected to crash before the loop completes. */ 
	    System.out.println("Crashing database");
	    // Each pass writes i into both columns; for example i = 999 brings recCount to 1000 and
	    // logs a progress line.
	    for (int i = 0; i < 1000000; i++)
	    {
		pst2.setInt(1,i);
		pst2.setInt(2,i);
		pst2.executeUpdate();
		recCount++;
		if (recCount % 1000 == 0)
		{
		    lw.logMessage("Wrote " + recCount + " records");
		}
	    }
	    pst2.close(); 
	    con2.close(); 
	    // Reached only if every insert succeeded without the database going down.
	    lw.logMessage("Test failed - database did not crash");
	    System.out.println("Test failed - database did not crash");
	    //Close JDBCSpy if on
	    if (spyOn) helper.spyOff(con);

	    //Unbind the DataSource and XADataSource objects.
	    helper.unbindSources(dbname);
	    System.exit(TESTFAILURE);

	}
	catch (ClassNotFoundException cnfe) 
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
	    lw.logMessage("SQL Exception received");
	    lw.logMessage("SQLState:   " + ex.getSQLState());
	    lw.logMessage("Message:    " + ex.getMessage());
	    lw.logMessage("Error code: " + ex.getErrorCode());

	    System.exit(SQLEXCEPTION);
	}
    }

}
