/*
 * Runs as one worker thread that inserts rows of a sequence number plus a random string into one
 * table. It reads connection and insert settings from argList, then opens a JDBC connection with
 * auto-commit off and a chosen isolation level. With numrec at zero it inserts until an exception
 * stops it; otherwise it inserts rows 1 to numrec and commits only when a commit entry was given.
 * The local phase string is updated before each database step so the SQL catch blocks can report
 * where a failure happened. At the end it logs the inserted count and closes the statement and
 * then the connection.
 */
package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JInsertForever extends ThreadParent
{

    /**
     * One generator per thread object, reused for every random string this thread builds.
     */
    private Random randomGen;


    public JInsertForever()
    {
	randomGen = new Random();
    }

    /**
     * Builds a string of len characters, each picked by nextInt(62) from the 62 letters and digits
     * in randomChars. For len 3 the loop appends three picked characters. A len of 0 or below
     * returns an empty string.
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
	String driverClass = null;
	String url = null;


	String table = null;
	String field = null;
	String til = null;
	String commitText = null;
	String lenText = null;
	String numrecText = null;


	Connection con = null;
	ResultSet rs = null;
	Statement st = null;

	// Default level, kept when TIL is missing or empty.
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	// Zero for len and numrec means the value was not given: len then becomes defaultLen, and a
	// numrec of 0 selects the endless loop.
	int len = 0, numrec = 0;
	int defaultLen = 20;

	boolean commitFlag = false;
	String stmtText = "";
	String phase = "";

	String parmTranslated = ""; // Track which parameter we're doing

	// Row counter used by both insert loops and by the final count, so it lives outside them.
	int i = 0;

	//*****************
	// Read parameters
	//*****************

	username = (String)argList.get("$username");
	password = (String)argList.get("$password");
	dbname   = (String)argList.get("$dbname");
	hostname = (String)argList.get("$host");
	service  = (String)argList.get("$service");
	driverClass = (String)argList.get("driver");
	url = (String)argList.get("url");

	table  = (String)argList.get("table");
	field  = (String)argList.get("field");
	lenText  = (String)argList.get("len");
	numrecText = (String)argList.get("numrec");
	til      = (String)argList.get("TIL");
	commitText = (String)argList.get("commit");

	try
	{
            // parmTranslated is set before each parse so the catch can name which value failed.
            // For len "abc" the message names len, and numrec is never parsed.
            parmTranslated = "len";
	    if (lenText != null)
	    	len = Integer.parseInt(lenText);
            parmTranslated = "numrec";
	    if (numrecText != null)
	    	numrec = Integer.parseInt(numrecText);
	}
	catch (NumberFormatException e)
	{
	    System.out.println("Thread "+threadID+" unable to translate "+
		parmTranslated+" value");
	    logMessage("Unable to translate "+parmTranslated+" value");
	    // A bad number ends the thread before any connection is opened.
	    return;
	}



	// Any commit value at all, even an empty one, sets commitFlag, which commits a numrec run.
	if (commitText != null)
		commitFlag = true;

	// A missing TIL entry falls back to the default, as an empty one does.
	if (til == null)
		til = "";
	// Codes are matched ignoring case, so rc and RC both pick READ COMMITTED; any other non-empty
	// text ends the thread.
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
	    (driverClass != null) &&
	    (url != null) &&
	    (table != null) &&
  	    (field != null))
	{
	    // All eight settings passed the check. An explicit len of 0 is treated like a missing one
	    // and becomes 20.
	    if (len == 0)
	    {
		logMessage("String length not specified - assuming 20 bytes");
		len = defaultLen;
	    }

	    logMessage("Username: "+username);
	    logMessage("Database: "+dbname);
	    logMessage("Host:     "+hostname);
	    logMessage("Service:  "+service);
	    logMessage("Driver class: "+driverClass);
	    logMessage("URL: "+url);
	    logMessage("Primary table: "+table);
	    logMessage("Primary search field: "+field);
	    logMessage("String length: "+len);
	    logMessage("Commit: "+commitFlag);
	    logMessage("numrec: "+numrec);

	    try
	    {
                //**********************************
                // Get a Class object for the driver
                //**********************************

		Class.forName(driverClass);

		//*********************
                // Get a connection
		//*********************

		phase = "creating connection";
		con = DriverManager.getConnection(url,username,password);
		con.setTransactionIsolation(isolationLevel);
		// With auto-commit off, every insert joins one open transaction that only con.commit ends.
		con.setAutoCommit(false);

                // Reads the level back from the driver, so the log shows what was applied rather
                // than what was requested. A value outside the four known levels falls to the
                // default branch.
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

		//if numrec is not specified then forever is assumed
		if (numrec == 0) {
                	// Only an exception leaves this loop, so this path reaches the final count
                	// through a catch block and never calls commit.
                	while (true) {
		    			i++;
			
                        	// The values clause lists no columns, so the table must take an
                        	// integer then a string in that order; ids run 1, 2, 3 and so on.
                        	stmtText = "insert into  "+table + " values (" +i+
                                           ",'" +
				   makeRandomString(len)+"')";

		    			phase = "Execute the statement";
		    			st.executeUpdate(stmtText);
		       		}

		} else {

			// Inserts ids 1 to numrec inclusive; for numrec 5 the loop runs five times and exits
			// with i at 6.
			for (i=1; i<= numrec; i++) {

                        	stmtText = "insert into  "+table + " values ("+i+",'"+
				   makeRandomString(len)+"')";

		    		phase = "Execute the statement";
		    		st.executeUpdate(stmtText);
		       }

		    	// Commits once after the whole batch, not once per row.
		    	if (commitFlag) {
		    	    phase = "Commit the transaction";
		    	    con.commit();
		    	}

		}

	    }

	    //**********************
	    // Trap SQL Exceptions
	    //**********************

	    catch(SQLException ex)
	    {
		// phase names the last step started, for example Execute the statement when an insert is
		// rejected.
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
		// Raised by Class.forName when driverClass names no class that can be loaded. This catch
		// sits before the general Exception catch, as Java requires for a more specific type.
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

	    i = i -1;

	    // i is one past the last good row on both paths. numrec 5 leaves i at 6, which logs 5. In
	    // the endless loop, a failure on row 8 leaves i at 8, which logs 7.
	    logMessage("Total number records inserted: "+Integer.toString(i));

	    try
	    {
		phase = "Close the statement";
		// The statement closes before the connection that created it. A failure here skips the
		// connection close and is reported with its phase.
		st.close();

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
	    // Names each failed check. For example, with table and url absent the message is
	    // JInsertForever - missing parameters: table url.
	    String errorString = "JInsertForever - missing parameters:";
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
  	    if (field == null)
		errorString = errorString+" field";
	    if (driverClass == null)
		errorString = errorString+" driver";
	    if (url == null)
		errorString = errorString+" url";
	    System.out.println(errorString);
	    logMessage(errorString);
	}
    }
}
