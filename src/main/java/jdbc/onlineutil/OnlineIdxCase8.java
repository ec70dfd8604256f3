/*
 * Runs one worker thread that inserts rows with ids begin..end into a three-column table. After
 * every single row it commits or rolls back, depending on whether a commit argument was given.
 * Arguments from argList are parsed and validated first. A single connection with auto commit off
 * and a single prepared insert then serve the whole range and are closed at the end. No static
 * state is shared with other threads.
 */
package jdbc.onlineutil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class OnlineIdxCase8 extends ThreadParent
{
    
    /**
     * Per-instance generator feeding makeRandomString.
     */
    private Random randomGen = new Random();

    /**
     * Builds a string of len characters, each picked uniformly from the 62 letters and digits; a
     * len of 0 or less yields an empty string.
     */
    private String makeRandomString(int len)
    {
        String randomChars =
            "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        String returnVal = "";

        for (int i=0; i<len; ++i)
        {
            int stridx = randomGen.nextInt ( randomChars.length() );
            returnVal = returnVal + randomChars.charAt( stridx );
        }

        return returnVal;
    } // end of makeRandomString

    @Override
    public void run()
    {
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
	String beginText = null;
	String endText = null;

	Connection con = null;

        ResultSet rs = null;
	ResultSetMetaData rsmd = null;
        
	PreparedStatement pst = null;
	PreparedStatement spst = null;

        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

	// A len of 0 means not supplied and is replaced by defaultLen once the parameters pass
	// validation.
	int len = 0;
        int defaultLen = 20;

	boolean commitFlag = false;
	String stmtText = "";
	String phase = "";
	String parmTranslated = "";

	int i = 0;
	int begin = 0;
	int end = 0;

	// Get properties
	username = (String) argList.get("$username");
	password = (String) argList.get("$password");
	dbname = (String) argList.get("$dbname");
	hostname = (String) argList.get("$host");
	service = (String) argList.get("$service");
	driverClass = (String) argList.get("driver");
	url = (String) argList.get("url");

	table = (String) argList.get("table");
	lenText = (String) argList.get("len");
	til = (String) argList.get("TIL");
	commitText = (String) argList.get("commit");
	beginText = (String) argList.get("begin");
	endText = (String) argList.get("end");

        // Parse some of the parameters
        try
        {
	    parmTranslated = "len";
	    if (lenText != null)
		len = Integer.parseInt(lenText);
	    parmTranslated = "begin";
	    if (beginText != null) begin = Integer.parseInt(beginText);
	    parmTranslated = "end";
	    if (endText != null) end = Integer.parseInt(endText);
        } // endtry
        catch (NumberFormatException e)
        {
            System.out.println("Thread "+threadID+
                " unable to translate "+parmTranslated+" value");
            logMessage("Unable to translate "+parmTranslated+" value");
	    // Nothing has been opened yet, so returning here needs no cleanup.
	    return;
        } // endcatch

	// Any commit value, even an empty one, selects commit; only a missing key means each row is
	// rolled back.
	if (commitText != null) commitFlag = true;

	// Check the command line parms for the transaction isolation level
	if (til == null) til = "";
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
	    System.out.println(
                "Thread "+threadID+"Invalid transaction isolation level "+
                "specified: "+til);
            logMessage(
                "Invalid transaction isolation level "+
                "specified: "+til);
	    return;
	}
	else
	{
	    System.out.println(
		"Transaction isolation level not specified - "+
		"using READ UNCOMMITTED");
	    logMessage(
		"Transaction isolation level not specified - "+
		"using READ UNCOMMITTED");
	}

        // Make sure all required parameters were found
	if ( ((!username.equals("")) &&
                 (!dbname.equals("")) &&
                 (!hostname.equals("")) &&
                 (!service.equals("")) &&
		 (driverClass != null) &&
		 (url != null) &&
		 (table != null) &&
		 (beginText != null) &&
		 (endText != null)  )
	   )
	{
	    if (len == 0)
	    {
		logMessage("String length not specified - assuming 20 bytes");
		len = defaultLen;
	    } // endif

	    	// Print out parameters
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("Primary table: " + table);
		logMessage("String length: " + len);
		logMessage("Insert begin: " + begin);
		logMessage("Insert end: " + end);
		logMessage("Commit: " + commitFlag);

		try 
		{
		Class.forName (driverClass);
		phase = "creating connection";
		con = DriverManager.getConnection (url, username, password);

		logMessage("IS CONNECTED");

		// Set the transaction isolation level
		con.setTransactionIsolation(isolationLevel);

		// Auto commit is off so each row is ended explicitly by the commit or rollback inside the
		// loop.
		con.setAutoCommit(false);
	
		// Make sure the transaction isolation level was set correctly
		int currentTIL;
		currentTIL = con.getTransactionIsolation();
		
		switch (currentTIL)
		{
		    case Connection.TRANSACTION_READ_UNCOMMITTED:
			logMessage("Transaction isolation set to " +
			    "TRANSACTION_READ_UNCOMMITTED");
			break;
		    case Connection.TRANSACTION_READ_COMMITTED:
			logMessage("Transaction isolation set to " +
			    "TRANSACTION_READ_COMMITTED");
			break;
		    case Connection.TRANSACTION_REPEATABLE_READ:
			logMessage("Transaction isolation set to " +
			    "TRANSACTION_REPEATABLE_READ");
			break;
		    case Connection.TRANSACTION_SERIALIZABLE:
			logMessage("Transaction isolation set to " +
			    "TRANSACTION_SERIALIZABLE");
			break;
		    default:
			logMessage("Transaction isolation set to nothing");
			break;
		} // endswitch

		phase = "creating prepare statement";
		// Three columns: the id twice, then a random string of len characters. table is
		// concatenated into the SQL text.
		stmtText = "insert into "+table+" values (?,?,?)";
		pst = con.prepareStatement(stmtText);

		logMessage("PREPARE STATEMENT DONE - DO INSERT");
                for(i=begin ; i<=end; i++)
                {
		    pst.setInt(1, i);
		    pst.setInt(2, i);
		    pst.setString(3, makeRandomString(len));

		    phase = "Execute the statement";
		    pst.executeUpdate();

		    // With rollback, each row is undone right after its insert, so the table ends
		    // unchanged even though every insert still runs.
		    if (commitFlag)
		    {
				phase = "Commit the work";
                	    	con.commit();
		    }
		    else
		    {
				phase = "Rollback the work";
                	    	con.rollback();
		    }

		} // endfor
	    } // endtry
	    catch(SQLException ex)
	    {
                System.out.println( "Thread "+threadID+" failed while "+
		    phase+" - message: " + ex.getMessage() );
                logMessage("SQL Exception received while "+phase);
                logMessage("SQLState: " + ex.getSQLState() );
                logMessage("Message:  " + ex.getMessage() );
                logMessage("Error Code:   " + ex.getErrorCode() );
                // i is the id whose insert or commit failed, so decrementing it gives the last id
                // before it; with begin=1 and a failure at i=51 the log shows 50.
                i--;
                logMessage("Total number records inserted: " +
                        Integer.toString(i) );
	    } // endcatch
            catch (ClassNotFoundException fex)
            {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            } // end catch
            catch( Exception e )
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            } // endcatch
      	// After a full run i is end+1, so begin=1 and end=100 logs 101. After an SQL error it
      	// holds the value set in the catch, and if setup failed before the loop it is still 0.
      	logMessage("Total insert: " + Integer.toString(i));

	// If pst or con was never assigned because setup failed, the resulting exception is caught by
	// the generic handler below.
	try
	{
	    phase = "Close the statement";
	    pst.close();
	    phase = "Close the connection";
	    con.close();
	} // endtry
	catch (SQLException ex)
	{
		System.out.println( "Thread "+threadID+" failed while "+
                	phase+" - message: " + ex.getMessage() );
                logMessage("SQL Exception received while "+phase);
                logMessage("SQLState: " + ex.getSQLState() );
                logMessage("Message:  " + ex.getMessage() );
                logMessage("Error Code:   " + ex.getErrorCode() );
        } // endcatch
        catch( Exception e )
        {
        	System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
        } // endcatch

	} // endif  - all parameters are there
	else
	{
	    // Lists every missing item on one line; for example, no table and no end gives
	    // "OnlineIdxCase8 - missing parameters: table end".
	    String errorString = "OnlineIdxCase8 - missing parameters:";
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
	    if (driverClass == null)
		errorString = errorString + " driver";
	    if (url == null)
		errorString = errorString + " url";
	    if (beginText == null)
		errorString = errorString + " begin";
	    if (endText == null)
		errorString = errorString + " end";

	    System.out.println(errorString);
	    logMessage(errorString);
	} // else
    } // end of run()

} // end of class
