package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
JUpdateForRepl -- This program will:
* update or delete a table. 
-- either delete all records, or expand or shrink the descr field          
*/
public class JUpdateForRepl extends ThreadParent
{
    
    // A Random number generator to make random strings
    private Random randomGen = new Random();
    
    
    // Generate a random alphanumeric string of length len.
    private String makeRandomString(int len)
    {
	// Each character is drawn uniformly from these 62, so a len of 20 gives 20 independent picks.
	String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	String returnVal = "";
	int stridx = 0;
	for (int i=0; i<len; i++)
	{
            stridx = randomGen.nextInt(randomChars.length());
            returnVal = returnVal + randomChars.charAt(stridx);
	}
	
	return returnVal;
    } // end makeRandomString
    
    /*****************************************************************************/
	public void run() 
    {
        // Data used for the connection
        // The argList key of each value is shown beside it
        String username  = null;	// $username
        String password  = null;	// $password
        String hostname  = null;	// $host    DNS name
        String service   = null;	// $service
        String dbname    = null;	// $dbname  Progress logical name

        // The table to manipulate
        String table = null;		// table  name of table, specifiable essentially for the future

        // The field to manipulate
        String field = null;		// field  name of field, specifiable essentially for the future

		//To set to a starting transaction isolation level
		String til = null;			// Mnemonics: RU=READ UNCOMMITTED
									//            RC=READ COMMITTED
							        //            RR=REPEATABLE READ
							        //            S=SERIALIZABLE
		// Control the use of commit or rollback		        
		String commitText = null;	// commit
		
		// Whether to expand, shrink, or delete the table rows
		String updateText = null;	// update
		
        String lenText = null;	// len

        // The Connection and Statement handles for the database connection
        Connection con = null;
        ResultSet rs = null;
        Statement st = null;
				        
        // Stays READ UNCOMMITTED when TIL is given as an empty string.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        
        // The length of the string to use as the field for updates
        int len = 0;
        // Used when len is absent or parses to zero; len is logged but not used in any statement.
        int defaultLen = 20;
        
        // Default is rollback
        boolean commitFlag = false;

        // the SQL statement text
        String stmtText = "";
        
        // Track the phase of the program, so that we know where errors occur
        String phase = "";
        
        // Name of the parameter being translated, for error reports
        String parmTranslated ="";
        
        // Used for the total number of records inserted
        int i = 0;
		
        ////////////////////////////////////////////////////////////////
		username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
		table = (String)argList.get("table");
		field = (String)argList.get("field");
		lenText = (String)argList.get("len");
		til = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");
		updateText = (String)argList.get("update");
        ////////////////////////////////////////////////////////////////

		// Get the optional parms
        try
        {
          parmTranslated = "len";

          // A missing len leaves len at zero, which the default check below replaces.
          if (lenText != null)
          len = Integer.parseInt(lenText);
        }
        catch (NumberFormatException e)
        {
            // If we can't get a length, stop here
            System.out.println("Thread " + threadID + " unable to translate " +
		parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");

            return;
        } // end catch

		// Check for commit directive
		if (commitText != null)
		    commitFlag=true;
		    
		//To set to a starting transaction isolation level
		if (til == null)
		    til = "";
		if (til.equalsIgnoreCase("RU"))
		    isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
		    isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
		    isolationLevel=Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S"))
		    isolationLevel=Connection.TRANSACTION_SERIALIZABLE;
		else if (!til.equals(""))
		{
		    System.out.println ("Thread " + threadID + 
				"Invalid transaction isolation level specified: " + til);
		    logMessage ("Invalid transaction isolation level specified: " + til);
		    return;
		}
		else
		{
		    System.out.println ("Transaction isolation level not specified - using READ UNCOMMITTED");
		    logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

	// Verify that all the parameters are there
	if ((!username.equals("")) && 
			(!dbname.equals(""))   &&
			(!hostname.equals("")) &&
			(!service.equals(""))  &&
			(table != null) &&
			(field != null) &&
			(updateText != null) ) 
		    {
		// Take defaults for any values not specified
			if (len == 0)
			{
			    logMessage ("String length not specified - assuming " + defaultLen 
				+ " bytes");
			    len=defaultLen;
			}
			
		// Tell the user what's going on
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Primary table: " + table);
		logMessage("Primary search field: " + field);
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);
		
		// Connect to the database
		try
		{
			
		    // Connect to the database
		    String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
		    String URL = "jdbc:jdbcprogress:T:"+hostname+":"+service+":"+dbname;
		    Class.forName(driver);
		    phase = "creating connection";
		    con = DriverManager.getConnection (URL, username, password);
		    
		    // The isolation level is set before autocommit is turned off so that commit or
		    // rollback below covers the whole statement.
		    con.setTransactionIsolation(isolationLevel);
		    
		    // Force manual commits
		    con.setAutoCommit (false);
		    
		    // Tell the user the TIL we got
		    int currentTIL = con.getTransactionIsolation();
		    switch (currentTIL)
		    {
			case Connection.TRANSACTION_READ_UNCOMMITTED:
			logMessage ("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
			break;

			case Connection.TRANSACTION_READ_COMMITTED:
			logMessage ("Transaction isolation set to TRANSACTION_READ_COMMITTED");
			break;

			case Connection.TRANSACTION_REPEATABLE_READ:
			logMessage ("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
			break;

			case Connection.TRANSACTION_SERIALIZABLE:
			logMessage ("Transaction isolation set to TRANSACTION_SERIALIZABLE");
			break;

			default:
			logMessage ("Transaction isolation set to nothing");
		    }
		    
		    // Make the statement
		    phase = "creating statement";
		    st = con.createStatement();
		    
		    // Create the expand, shrink or delete statement
		    if (updateText.equals("expand"))
		        stmtText = "update " + table + " set id=length(descr)*2" + ", " +
		            "descr=concat(descr,descr)";
		    else if (updateText.equals("shrink"))
		        stmtText = "update " + table + " set id=length(descr)/2" + ", " +
		            "descr=substring(descr,1, length(descr)/2)";
		    else
		        stmtText = "delete from " + table;
		    
		    // Run the statement against the database
		    phase = "Execute the statement";
		    st.executeUpdate (stmtText);
			// A commit directive of any value commits; without one, the change is rolled back.
			if(commitFlag)
		    con.commit();
			else
		    con.rollback();
		    

		} // end try
		catch (SQLException ex)
		{
		    System.out.println ("Thread " + threadID + " failed while " + phase +
			    " - message: " + ex.getMessage());
		    logMessage("SQL Exception received while " + phase);
		    logMessage("SQLState: " + ex.getSQLState());
		    logMessage("Message:  " + ex.getMessage());
		    logMessage("Error Code:   " + ex.getErrorCode());
		    // i is never incremented, so this count is always -1.
		    logMessage("Total number records inserted:   " + Integer.toString(--i));
		}
		catch (ClassNotFoundException fex)
		{
		    // We couldn't instantiate the JDBC driver
		    System.out.println ("Unable to instantiate JDBC driver");
		    logMessage("Unable to instantiate JDBC driver");
		} // end catch
		
		catch (Exception e)
		{
		    System.out.println ("Unexpected exception received");
		    logMessage ("Unexpected exception received");
		    e.printStackTrace();
		}
		// Runs even after a failure above; if st was never made, the close throws, the generic
		// handler catches it, and the connection stays open.
		try
		{
		// Close the statement and its connection
		phase = "Close the statement";
		st.close();
		phase = "Close the connection";
		con.close(); 
		} // end try
		catch (SQLException ex)
		{
		    System.out.println ("Thread " + threadID + " failed while " + phase +
			    " - message: " + ex.getMessage());
		    logMessage("SQL Exception received while " + phase);
		    logMessage("SQLState: " + ex.getSQLState());
		    logMessage("Message:  " + ex.getMessage());
		    logMessage("Error Code:   " + ex.getErrorCode());
		}
		catch (Exception e)
		{
		    System.out.println ("Unexpected exception received");
		    logMessage ("Unexpected exception received");
		    e.printStackTrace();
		}

	    } // end if
	    else
	    {
		// Report the error(s) found
		String errorString = "JUpdateForRepl - missing parameters:";
		if (username.equals(""))
		    errorString = errorString + " username";
		
		if (dbname.equals(""))
		    errorString = errorString + " dbname";
		    
		if (hostname.equals(""))
		    errorString = errorString + " hostname";
		
		if (service.equals(""))
		    errorString = errorString + " service";
		
		if (table == null)
		    errorString = errorString + " table";

		if (field == null)
		    errorString = errorString + " field";

		if (updateText == null)
		    errorString = errorString + " updateText";

		System.out.println (errorString);
		logMessage (errorString);
	    } // end else
	} // end function run

} // end class JUpdateForRepl
