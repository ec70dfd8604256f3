package jdbc.thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
JTimeoutPD - This class will:: 
-- either update or select based on the task
	* update, will 
		* update the primary table
		* wait here for select threads finish
		* Close the statement
		* Commit
		* Close the connection
	* select, will 
		* select from the PDC table
		* turn runflag to true
		* close rs
		* Close the statement
		* standard commit & close
*/
public class JTimeoutPD extends ThreadParent
{	

    // A Random number generator to make random strings
    private Random randomGen = new Random();							  
			    
    // Generate a random alphanumeric string of length len.
    private String makeRandomString(int len)
    {
	// Each character is drawn uniformly from these 62, so a len of 20 gives 20 independent picks;
	// nothing here escapes a quote because none can appear.
	String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	String returnVal = "";
	int stridx = 0;
	// A len of zero or less skips the loop and returns the empty string.
	for (int i=0; i<len; i++)
	{
            stridx = randomGen.nextInt(randomChars.length());
            returnVal = returnVal + randomChars.charAt(stridx);
	}
	
	return returnVal;
    } // end makeRandomString
				      
	
    // This controls for all threads
    static boolean runflag = false;
    /**
     * Lock object shared by every instance; the waiting loop below reads runflag without taking
     * it.
     */
    static Integer runflagSync = new Integer(0);

	/**
	 * Runs once per thread; the "task" argument picks the update or select path, and both paths
	 * end by committing and closing their own connection.
	 */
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

        // The second table to manipulate
        String PDCtable = null;		// PDCtable  name of PDC table, specifiable essentially for the future

        // The field for update task
        String upfield = null;			// upfield  name of field, specifiable essentially for the future
        // The field for search task
        String selfield = null;			// selfield  name of field, specifiable essentially for the future
        
        // The task is either update or select
        String task = null;			// update or select
		
		// The id for update statement 
		String id = null;
		
		//To set to a starting transaction isolation level
		String til = null;			// Mnemonics: RU=READ UNCOMMITTED
									//            RC=READ COMMITTED
							        //            RR=REPEATABLE READ
							        //            S=SERIALIZABLE
		// Control the use of commit or rollback		        
		String commitText = null;	// commit
		
        String lenText = null;	// len

        // The Connection and Statement handles for the database connection
        Connection con = null;
        ResultSet rs = null;
        Statement st = null;
				        
        // Stays READ UNCOMMITTED when TIL is given as an empty string.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        
        // The length of the string to use as the field for updates
        int len = 0;
        // Used when len is absent or parses to zero.
        int defaultLen = 20;
        
        // Set when a commit directive is given
        boolean commitFlag = false;

        // the SQL statement text
        String stmtText = "";
        
        // Track the phase of the program, so that we know where errors occur
        String phase = "";
        
        // Name of the parameter being translated, for error reports
        String parmTranslated ="";
        
        // Used for the total number of records inserted
		int total_insert = 0;
		
		////////////////////////////////////////////////////////////
		username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
		table = (String)argList.get("table");
		PDCtable = (String)argList.get("PDCtable");
		upfield = (String)argList.get("upfield");
		selfield = (String)argList.get("selfield");
		task = (String)argList.get("task");
		lenText = (String)argList.get("len");
		
		id = (String)argList.get("id");
		
		til = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");
		////////////////////////////////////////////////////////////

		// Get the optional parms
        try
        {
            parmTranslated = "len";
            // A missing len leaves len at zero, which the default check below replaces with
            // defaultLen.
            if (lenText != null)
            len = Integer.parseInt(lenText);
        }
        catch (NumberFormatException e)
        {
            // If we can't get a length, stop here
            System.out.println("Thread " + threadID + " unable to translate " +
		parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
						
            // A bad len ends the thread before any connection is opened.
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
		    // An unknown level ends the thread before connecting.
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
			(PDCtable != null) &&
			(upfield != null) &&
			(selfield != null) &&
			(task != null) ) 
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
		logMessage("PDC table: " + PDCtable);
		logMessage("update field: " + upfield);
		logMessage("select field: " + selfield);
		logMessage("task: " + task);
		logMessage("Primary update id: " + id);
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
		    
		    // The isolation level is set before autocommit is turned off, and the level the driver
		    // reports back is logged, since it may differ from the one asked for.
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
		    
			// Execute statement
			if (task.equals("update"))
			{
			logMessage ("Update threads start running");
			
		// Make the statement
		phase = "creating statement";
		// The update stays uncommitted here; the commit waits until a select thread has set
		// runflag, so selects run against the held row.
		st = con.createStatement();
		    
		// Create the update statement
		stmtText = "update " + table + " set " +
			upfield + "=" + "\'" + makeRandomString(len) + "\' " +
			"where " + selfield + "=" + id;
		
			// Update the record in the database
		phase = "Execute the update statement";
		st.executeUpdate (stmtText);
		
				logMessage ("Finish updating");

			}
			// Select
			else
			{
			logMessage ("select thread starts running");
			
		// Make the statement
		phase = "creating statement";
		st = con.createStatement();

			// Create the select statement
			stmtText = "select * from " + PDCtable;
			// Read the PDC table
			phase = "Execute the statement";
			rs = st.executeQuery (stmtText);
			
			// Logs column 2 of each row, so the PDC table needs at least two columns.
			while(rs.next())
		    logMessage(rs.getString(2));
			}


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
		// Runs even after a failure above; if st or rs were never made, the close below throws and
		// is caught by the generic handler, and the commit and close are skipped.
		try
		{
			if (task.equals("update"))
			{
			logMessage ("Wait here for select threads finish");
			// Update threads spin in 50 ms steps until any select thread sets runflag; runflag is
			// static and never reset, so later runs in the same JVM do not wait.
			while(runflag==false)
			{
				try
				{ 
				    // Sleep for 50 msec & check global run flag.
				    Thread.sleep(50);
				}
				catch (InterruptedException ex)
				{}
			}
			logMessage ("select threads finish, disconnect thread !!!");
			// update
			}
			else if (task.equals("select"))
			{
			// Change this Boolean value.
			logMessage ("Turn runflag to true");
			synchronized (runflagSync)
			{
			    // Every waiting update thread is released once this first select thread gets here.
			    runflag = true;
			}
			rs.close();
			// select
			}
			// Close the statement and its connection
		phase = "Close the statement";
		st.close();
		// Commits whether or not a commit directive was given; commitFlag is only logged.
		con.commit();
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
		String errorString = "JTimeoutPD - missing parameters:";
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

		if (PDCtable == null)
		    errorString = errorString + " PDCtable";

		if (upfield == null)
		    errorString = errorString + " upfield";

		if (selfield == null)
		    errorString = errorString + " selfield";

		if (task == null)
		    errorString = errorString + " task";

		System.out.println (errorString);
		logMessage (errorString);
	    } // end else
	} // end function run

} // end class JTimeoutPD
