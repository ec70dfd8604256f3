/*
 * Runs as one of several worker threads that share the static syncPoint. Each thread joins it
 * first, then reads settings from argList and connects using a fixed driver class and a URL built
 * from host, service and dbname. It then inserts rows numbered start to end into one table,
 * calling syncPoint.rendezvous before every insert. Each early return calls syncPoint.leave to
 * balance the join, and the normal path calls it before cleanup. The inserts share one transaction
 * with auto-commit off, committed once after the statement is closed.
 */
package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JInsertPDA extends ThreadParent
{
    /**
     * Static, so every JInsertPDA instance in the process shares this one object; the join,
     * rendezvous and leave calls in run all go through it.
     */
    static Rendezvous syncPoint = new Rendezvous();
    /**
     * Per-thread generator for the random string column.
     */
    private Random randomGen;


    public JInsertPDA()
    {
	randomGen = new Random();
    }

    /**
     * Returns len characters, each chosen by nextInt(62) from the letters and digits in
     * randomChars. For len 20 the result has 20 characters, and len 0 or less gives an empty
     * string.
     */
    private String makeRandomString (int len)
    {
    	String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	String returnVal = "";
	for (int i=0;i<len;i++)
	{
            int stridx = randomGen.nextInt(randomChars.length());
	    returnVal = returnVal + randomChars.charAt(stridx);	
	}
	return (returnVal);
    }

    public void run() 
    {
	//***********************
	// Connection information
	//***********************

	String username = null;
	String password = null;
	String hostname = null;
	String service = null;
	String dbname = null;

	String table = null;
	String til = null;
	String commitText = null;
	String lenText = null;
	String startText = null;
	String endText = null;


	Connection con = null;
	ResultSet rs = null;
	Statement st = null;

	int isolationLevel = 
		Connection.TRANSACTION_READ_UNCOMMITTED;
	// startNum and endNum default to 0, so with neither given exactly one row, id 0, is inserted.
	// A len of 0 is replaced by 20 later.
	int startNum = 0, endNum = 0, len = 0;
	int defaultLen = 20;

	boolean commitFlag = false;
	String stmtText = "";
	String phase = "";

	String parmTranslated = ""; // Track which parameter we're doing

	// Holds one past the last inserted id, and stays 0 until an insert succeeds.
	int total_insert = 0;



	// let's synchronize here
        syncPoint.join();

	//*****************
	// Read parameters
	//*****************

	username = (String)argList.get("$username");
	password = (String)argList.get("$password");
	dbname   = (String)argList.get("$dbname");
	hostname = (String)argList.get("$host");
	service  = (String)argList.get("$service");

	table  = (String)argList.get("table");
	lenText  = (String)argList.get("len");
	til      = (String)argList.get("TIL");
	commitText = (String)argList.get("commit");
	startText = (String)argList.get("start");
	endText = (String)argList.get("end");

	try
	{
            parmTranslated = "len";
	    if (lenText != null)
	    	len = Integer.parseInt(lenText);
            // parmTranslated moves along before each parse so the catch names the failing value. A
            // start of 1x reports start, and end is left at 0.
            parmTranslated = "start";
	    if (startText != null)
	    	startNum = Integer.parseInt(startText);
            parmTranslated = "end";
	    if (endText != null)
	    	endNum = Integer.parseInt(endText);

	}
	catch (NumberFormatException e)
	{
	    System.out.println("Thread "+threadID+" unable to translate "+
		parmTranslated+" value");
	    logMessage("Unable to translate "+parmTranslated+" value");
            // Leave the barrier for the sake of coordination with others
            syncPoint.leave();
	    return;
	}




	// Only the presence of a commit entry counts; its text, even empty, is ignored.
	if (commitText != null)
		commitFlag = true;

	// A missing TIL entry is treated as empty: READ UNCOMMITTED.
	if (til == null)
		til = "";
	// The case-insensitive codes RU, RC, RR and S choose the level. Any other non-empty text
	// leaves the barrier and returns before connecting.
	if (til.equalsIgnoreCase("RU"))
        	isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	else if (til.equalsIgnoreCase("RC"))
        	isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	else if (til.equalsIgnoreCase("RR"))
        	isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
	else if (til.equalsIgnoreCase("S"))
        	isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
	else if (!til.equals(""))
	{
	    System.out.println("Thread "+threadID+
		"Invalid transaction isolation level "+"specified: "+til);
	    logMessage("Invalid transaction isolation level specified: "+til);
            // Leave the barrier for the sake of coordination with others
	    syncPoint.leave();
	    return;
	}
	else
	{
	    System.out.println(
	    "Transaction isolation level not specified - using READ UNCOMMITTED");
	    logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
	}


	//**********************
	// Validate connectivity
	//**********************

	if ((!username.equals("")) &&
	    (!dbname.equals("")) &&
	    (!hostname.equals("")) &&
	    (!service.equals("")) && 
	    (table != null))
	{
	    // Reached only when the four connection strings are non-empty and table is present. A len
	    // of 0 means not given and becomes 20.
	    if (len == 0)
	    {
		logMessage("String length not specified - assuming 20 bytes");
		len = defaultLen;
	    }

	    logMessage("Username: "+username);
	    logMessage("Database: "+dbname);
	    logMessage("Host:     "+hostname);
	    logMessage("Service:  "+service);
	    logMessage("Primary table: "+table);
	    logMessage("String length: "+len);
	    logMessage("Commit: "+commitFlag);
	    logMessage("start: "+startText);
	    logMessage("end: "+endText);

	    try
	    {
                //**********************************
                // Get a Class object for the driver
                //**********************************

                	String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
                	// Joins hostname, service and dbname with colons after a fixed prefix. For
                	// example, host db1, service 5000 and dbname sales end the URL with
                	// db1:5000:sales.
                	String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;

		Class.forName(driver);

		//*********************
                // Get a connection
		//*********************

		phase = "creating connection";
		con = DriverManager.getConnection(URL,username,password);
		con.setTransactionIsolation(isolationLevel);
		// With auto-commit off, every insert stays in one transaction until the commit at cleanup.
		con.setAutoCommit(false);

                // Logs the level the driver reports after the set call. The default branch covers
                // a value that matches none of the four levels.
                int currentTIL = con.getTransactionIsolation();
		switch (currentTIL)
		{
		    case Connection.TRANSACTION_READ_UNCOMMITTED:
			logMessage(
			"Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
			break;
		    case Connection.TRANSACTION_READ_COMMITTED:
			logMessage(
			"Transaction isolation set to TRANSACTION_READ_COMMITTED");
			break;
		    case Connection.TRANSACTION_REPEATABLE_READ:
			logMessage(
			"Transaction isolation set to TRANSACTION_REPEATABLE_READ");
			break;
		    case Connection.TRANSACTION_SERIALIZABLE:
			logMessage(
			"Transaction isolation set to TRANSACTION_SERIALIZABLE");
			break;
		    default:
			logMessage("Transaction isolation set to nothing");
			break;
		}

		phase = "creating statement";
                st = con.createStatement();

		//loop from start val to end val
		for (int i = startNum; i <= endNum; i++) {
                        
                        // With no column list, the table's columns must be an integer followed by
                        // a string.
                        stmtText = "insert into  "+table + " values (" +i+
                                                        ",'" +
				   			makeRandomString(len)+"')";   
		    
		    phase = "Execute the statement";
		    
                    // wait for the other threads before each insert
                    syncPoint.rendezvous();
		    
		    // A failed insert jumps to the SQL catch and skips the rest of the range. total_insert
		    // still reflects the previous successful row.
		    st.executeUpdate(stmtText);

		    // With start 100 and end 109, the last pass sets total_insert to 110, so the final log
		    // shows 110 - 100 = 10.
		    total_insert = i+1;       

		}
	    }

	    //**********************
	    // Trap SQL Exceptions
	    //**********************

	    catch(SQLException ex)
	    {
		System.out.println("Thread "+threadID+
		    " failed while "+phase+" - message: "+ex.getMessage());

		logMessage("SQL Exception received while "+phase);
		logMessage("SQLState: "+ex.getSQLState());
		logMessage("Message:  "+ex.getMessage());
		logMessage("Error Code:   "+ex.getErrorCode());
	    }

	    //**********************
	    // Trap missing driver class
	    //**********************

	    catch (ClassNotFoundException fex)
	    {
		System.out.println(
		    "Unable to instantiate JDBC driver");
		logMessage("Unable to instantiate JDBC driver");
	    }

	    //**********************
	    // Trap General Exceptions
	    //**********************

	    catch (Exception e)
	    {
		System.out.println(
		    "Unexpected exception received");
		logMessage("Unexpected exception received");
		e.printStackTrace();
	    }

	    //********************
	    // Final Processing
	    //********************

	    try
	    {
   	        // The count and the leave call come before any close, so this thread releases the
   	        // barrier even when connecting failed and st and con are still null.
   	        logMessage("Total number records inserted:   " + Integer.toString(total_insert - startNum));
                // Leave the barrier for the sake of coordination with others
                syncPoint.leave();

		phase = "Close the statement";
		st.close();

                // Commits every insert made from the range on this connection, after the statement
                // close.
                con.commit();

		phase = "Close the connection";
		con.close();
	    }

	    //***************************
	    // Trap SQL Exceptions during
	    // clean up
	    //***************************

	    catch(SQLException ex)
	    {
		System.out.println("Thread "+threadID+
		    " failed while "+phase+" - message: "+ex.getMessage());

		logMessage("SQL Exception received while "+phase);
		logMessage("SQLState: "+ex.getSQLState());
		logMessage("Message:  "+ex.getMessage());
		logMessage("Error Code:   "+ex.getErrorCode());
	    }

	    //*********************************
	    // Trap General Exceptions during
	    // clean up
	    //*********************************

	    catch (Exception e)
	    {
		System.out.println(
		    "Unexpected exception received");
		logMessage("Unexpected exception received");
		e.printStackTrace();
	    }
	}
	else
	{
	    // Names each missing or empty setting, for example JInsertPDA - missing parameters:
	    // hostname table. It then leaves the barrier, since no insert will run.
	    String errorString = "JInsertPDA - missing parameters:";
	    if (username.equals(""))
		errorString = errorString+" username";
	    if (dbname.equals(""))
		errorString = errorString+" dbname";
	    if (hostname.equals(""))
		errorString = errorString+" hostname";
	    if (service.equals(""))
		errorString = errorString+" service";
  	    if (table == null)
		errorString = errorString+" table";
	    System.out.println(errorString);
	    logMessage(errorString);
	    // Leave the barrier for the sake of coordination with others
	    syncPoint.leave();
	}
    }
}
