/*
 * Drives a long-running update workload against one table over JDBC. `run` reads its settings from
 * `argList`, opens a connection with auto-commit off and the chosen isolation level, and builds
 * `update <table> set f1 = ?, ... where <sfield> =?`. It then hands the statement and a
 * comma-separated type list to `doUpdate`. `doUpdate` cycles through record ids `start..end`, and
 * for each row `doSetTypes` binds fresh values from the shared `RandomGenerator`. The string
 * length grows by 500 after every pass until it exceeds 31000, or until an error stops the loop.
 * The statement and the connection are closed afterwards, in that order.
 */
package jdbc.cleanshutdown;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

public class LongTranModify2 extends ThreadParent{


/* generate random character string*/
public String localRandomString(int len) {

         String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

         String returnVal = "";
         Random randomGen = new Random();

         for (int i = 0; i < len; i++){
             int stridx = randomGen.nextInt(randomChars.length());
             returnVal += randomChars.charAt(stridx);
         }
         return (returnVal);
      }

/**
 * The position of a code in `vtypes` is its parameter index: entry `i` binds placeholder `i+1`.
 * Code `i` binds `recid` itself, so putting it last makes the where clause select the current
 * record. An unknown code is only logged, and its placeholder is left unbound.
 */
public void doSetTypes(PreparedStatement pst,
						Vector vtypes,
						RandomGenerator randGen,
						int recid,
						int len,
						String task) throws SQLException {
int i;

	for (i = 0; i < vtypes.size(); i++)
		{
		if (((String)vtypes.get(i)).equals("i"))
			{
			pst.setInt(i+1, recid);
			}
		else if (((String)vtypes.get(i)).equals("iv"))
			{
			pst.setInt(i+1, randGen.getInteger());
			}
		else if (((String)vtypes.get(i)).equals("l"))
			{
			pst.setLong(i+1, randGen.getBigint());
			}
		else if (((String)vtypes.get(i)).equals("c"))
			{
			// `doUpdate` always passes `"update"`, so record 42 gets `"Update Rec 42"`.
			if (task.equalsIgnoreCase("insert"))
				{
				pst.setString(i+1, "Insert Rec " +  Integer.toString(recid));
				}
			else if (task.equalsIgnoreCase("update"))
				{
				pst.setString(i+1, "Update Rec " +  Integer.toString(recid));
				}
			else
				{
				pst.setString(i+1, "XXXXXXXXXX " +  Integer.toString(recid));
				}
			}
		else if (((String)vtypes.get(i)).equals("cf"))
			{
			pst.setString(i+1, randGen.getFixedString(len, false, 5));
			}
		else if (((String)vtypes.get(i)).equals("cv"))
			{
			pst.setString(i+1, randGen.getVariableString(len, false, 5));
			}
		else if (((String)vtypes.get(i)).equals("d"))
			{
			pst.setBigDecimal(i+1, randGen.getBigDecimal(5));
			}
		else if (((String)vtypes.get(i)).equals("B"))
			{
			pst.setBoolean(i+1, randGen.getBoolean());
			}
		else if (((String)vtypes.get(i)).equals("D"))
			{
			pst.setDate(i+1, randGen.getDate());
			}
		else if (((String)vtypes.get(i)).equals("T"))
			{
			pst.setTime(i+1, randGen.getTime());
			}
		else if (((String)vtypes.get(i)).equals("DT"))
			{
			pst.setTimestamp(i+1, randGen.getTimestamp());
			}
		else if (((String)vtypes.get(i)).equals("DTTZ"))
			{
			pst.setString(i+1, randGen.getTimestampTZ());
			}
		else if (((String)vtypes.get(i)).equals("b"))
			{
			String paramBytes = "0123456789ABCDEF";
			byte[] parambData = new byte[paramBytes.length()];
			parambData = paramBytes.getBytes();
			pst.setBytes(i+1, parambData);
			}
		else if (((String)vtypes.get(i)).equals("bl"))
			{
			// The generator name carries the thread id, so each thread asks for its own blob. The
			// same 25000 is given as the stream length.
			pst.setBinaryStream(i+1, randGen.getBlob("testblob" + threadID.trim(), 25000), 25000);
			}
		else if (((String)vtypes.get(i)).equals("cl"))
		   	{
		    pst.setAsciiStream(i+1, randGen.getClob("testclob" + threadID.trim(), 25000),25000);
		   	}
		else if (((String)vtypes.get(i)).substring(0,2).equals("Ac"))
			{
			// array of fixed length character string
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));

			String fixstr = randGen.getFixedString(len, true, 0, nelem);
			pst.setString(i+1, fixstr);
			}
		else if (((String)vtypes.get(i)).substring(0,2).equals("Ai"))
			{
			// array of integer
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getInteger(nelem));
			}
		else if (((String)vtypes.get(i)).substring(0,2).equals("Al"))
			{
			// array of bigint
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getBigint(nelem));
			}
		else if (((String)vtypes.get(i)).substring(0,2).equals("AB"))
			{
			// array of boolean
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getBoolean(nelem));
			}
		else if (((String)vtypes.get(i)).substring(0,2).equals("Ad"))
			{
			// array of bigdecimal
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getBigDecimal(nelem, 2));
			}
		else if (((String)vtypes.get(i)).substring(0,2).equals("AD") && !((String)vtypes.get(i)).startsWith("ADT"))
			{
			// array of date
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getDate(nelem));
			}
		else if (((String)vtypes.get(i)).substring(0,2).equals("AT"))
			{
			// array of time
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
			pst.setString(i+1, randGen.getTime(nelem));
			}
		else if (((String)vtypes.get(i)).startsWith("ADT") && !((String)vtypes.get(i)).startsWith("ADTTZ"))
			{
			// array of datetime
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(3));
			pst.setString(i+1, randGen.getTimestamp(nelem));
			}
		else if (((String)vtypes.get(i)).startsWith("ADTTZ"))
			{
			// array of datetimetz
			int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(5));
			pst.setString(i+1, randGen.getTimestampTZ(nelem));
			}
		else
			{
			logMessage("Not implemented type!");
			}
		}
}

/**
 * Updates one row per loop iteration, starting at `start` and wrapping back to `start` after
 * `end`. `truelen` is the length passed to the string generators. `commitFlag` is accepted but not
 * read here.
 */
public void doUpdate(Connection con,
					 PreparedStatement pst,
					 int start,
					 int end,
					 boolean commitFlag,
					 RandomGenerator randGen,
					 int len,
					 String typesText)
	{
	String subphase = "";
	int serrorcode = 0;
	int retry = 0;
	boolean stopflag = false;
	Vector vtypes = new Vector();

	String token = "";

	// Make the type string into a list of types
		{
		// The first `nextToken(",")` switches the delimiter from whitespace to comma, so
		// `"i,cv,Ai3"` yields `i`, `cv` and `Ai3`.
		StringTokenizer types = new StringTokenizer(typesText);
		while (types.hasMoreTokens())
   			{
       			token = types.nextToken(",");
			vtypes.add(token);
			}
		}

	int recid = start;
	int truelen = len;
    logMessage("Update records with record len: "  + Integer.toString(truelen));

	while (!stopflag)
		{
		try
      		{
		// Parameters are bound only on a first attempt, so a retry re-executes the same values for
		// the same record.
		if (retry == 0)
			{
			subphase = "Set type";
			doSetTypes(pst, vtypes, randGen, recid, truelen, "update");
			}

		subphase = "Execute Update";
    		pst.executeUpdate();

		// Reset retry
		retry = 0;
		if ((recid % 100) == 0)
			{logMessage("Record " +  Integer.toString(recid) + " was updated OK...");}

		recid++;

		// After each pass over the records, grow the string length until it exceeds 31000
		if (recid > end) {
		  recid = start;
		  truelen = truelen + 500;
		  logMessage("Update records with record len: "  + Integer.toString(truelen));
		  if (truelen > 31000) {
		      stopflag = true;
		  }
		 }
	 }
		catch (SQLException ex)
      		{
		serrorcode = ex.getErrorCode();
		// Only the error code -210015 is retried, as the log text describes. Any other SQL error
		// ends the loop.
		if (serrorcode != -210015)
			{
  			logMessage("SQL Exception received while " + subphase);
      			logMessage("SQLState: " + ex.getSQLState());
      			logMessage("Message:  " + ex.getMessage());
      			logMessage("Error Code:   " + serrorcode);

  			// At unexpected exception - stop the thread
			stopflag = true;
			}
		else
			{
			retry++;
  			logMessage( "can't get lock, "
                              + "try: " + Integer.toString(retry) + " at recid " +  Integer.toString(recid));

			// Give up on this record and move to the next one
			if (retry >= 1000)
				{
    	  			logMessage("SQL Exception received while " + subphase);
      				logMessage("SQLState: " + ex.getSQLState());
      				logMessage("Message:  " + ex.getMessage());
      				logMessage("Error Code:   " + serrorcode);
				recid++;
				retry = 0;
				logMessage("give up after try 1000 times to get the locks, move to the next record.");
				}
			}
		}

		catch(Exception e)
      		{
        	logMessage("Unexpected exception when" + subphase);
		stopflag = true;
      		}
		}

	}


/**
 * Reads parameters, validates them, opens the connection, builds the update statement, runs
 * `doUpdate`, and always attempts cleanup afterwards. Each early `return` happens before any
 * connection is opened.
 */
@Override
public void run() {
    // Parameters
    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String driverClass = null;
    String url = null;
    String table = null;
    String seedText = null;
    String alphabet = null;
    String startText = null;
    String endText = null;
    String fields = null;
    String types = null;
    String sfield = "nothing";
    String stype = "notype";
    String til = null;
    String commitText = null;
    String lenText = null;

    // Local variables
    RandomGenerator randGen = null;
    Connection con = null;
    PreparedStatement pst = null;
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    int len = 0;
    int defaultLen = 20;
    int seed = 0;
    int start = 0;
    int end = 0;
    boolean commitFlag = false;

    String stmtText = "";
    String phase = "";
    String parmTranslated = "";

   // Retrieve the arguments
    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service = (String) argList.get("$service");
    driverClass = (String) argList.get("driver");
    url = (String) argList.get("url");
    table = (String) argList.get("table");
    seedText = (String) argList.get("seed");
    alphabet = (String) argList.get("alphabet");
    startText = (String) argList.get("start");
    endText = (String) argList.get("end");
    lenText = (String) argList.get("len");
    fields = (String) argList.get("fields");
    types = (String) argList.get("types");
    sfield = (String) argList.get("sfield");
    stype = (String) argList.get("stype");
    til = (String) argList.get("TIL");
    commitText = (String) argList.get("commit");
    try
    {
    	// `parmTranslated` records which value was being parsed, so the error message names the
    	// one that failed. Absent values keep 0.
    	parmTranslated = "len";
       	if (lenText != null) len = Integer.parseInt(lenText);
       	parmTranslated = "seed";
       	if (seedText != null) seed = Integer.parseInt(seedText);
       	parmTranslated = "start record";
       	if (startText != null) start = Integer.parseInt(startText);
       	parmTranslated = "end record";
       	if (endText != null) end = Integer.parseInt(endText);
    }
    catch (NumberFormatException e)
    {
	System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
	logMessage("Unable to translate " + parmTranslated + " value");
	return;
    }

    // The presence of `commit` with any value, even `"false"`, sets the flag.
    if (commitText != null)
	commitFlag = true;

    // A missing `TIL` is treated as empty, which keeps the READ UNCOMMITTED default. An
    // unrecognised value ends the thread.
    if (til == null)
	til = "";
    if (til.equalsIgnoreCase( "RU" ))
	{ isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; }
    else if (til.equalsIgnoreCase( "RC" ))
	{ isolationLevel = Connection.TRANSACTION_READ_COMMITTED; }
    else if (til.equalsIgnoreCase( "RR" ))
	{ isolationLevel = Connection.TRANSACTION_REPEATABLE_READ; }
    else if (til.equalsIgnoreCase( "S" ))
	{ isolationLevel = Connection.TRANSACTION_SERIALIZABLE; }
    else if (til.equals(""))
    {
    	System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
	logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }
    else	
    {
	System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
				"specified: " + til);
	logMessage("Invalid transaction isolation level specified: " + til);
	return;
    }

    // Check args
    if ((username.equals("")) ||
	(dbname.equals("")) ||
   	(hostname.equals("")) ||
   	(service.equals("")) ||
   	(driverClass == null) ||
   	(url == null) ||
   	(table == null))
    {
        String errorString = "LongTranModify2 - missing parameters:";

        if (username.equals(""))	errorString = errorString + " username";
        if (dbname.equals(""))		errorString = errorString + " dbname";
        if (hostname.equals(""))	errorString = errorString + " hostname";
        if (service.equals(""))		errorString = errorString + " service";
        if (table == null)		errorString = errorString + " table";
        if (driverClass == null)	errorString = errorString + " driver";
        if (url == null)		errorString = errorString + " url";

	System.out.println(errorString);
	logMessage(errorString);
	return;
    }

    // A `len` of 0, whether absent or given explicitly, becomes 20.
    if (len == 0)
    {
	logMessage("String length not specified - assuming default bytes " + defaultLen);
    	len = defaultLen;
    }

    logMessage("Username: " + username);
    logMessage("Database: " + dbname);
    logMessage("Host:     " + hostname);
    logMessage("Service:  " + service);
    logMessage("Driver class: " + driverClass);
    logMessage("URL: " + url);
    logMessage("Primary table: " + table);
	logMessage("table: " + table);
    logMessage("fields: " + fields);
    logMessage("field types: " + types);
    logMessage("search field: " + sfield);
    logMessage("search type: " + stype);
    logMessage("seed: " + Integer.toString(seed));
    logMessage("alphabet: " + alphabet);
    logMessage("start rec: " + Integer.toString(start));
    logMessage("end rec: " + Integer.toString(end));
    logMessage("String length: " + len);
    logMessage("Commit: " + commitFlag);

    try {
	// Instantiate the JDBC database driver
 	Class.forName(driverClass);

	// Open the database connection
	phase = "creating connection";
	con = DriverManager.getConnection(url, username, password);
	logMessage("IS CONNECTED");
	con.setTransactionIsolation(isolationLevel);
	con.setAutoCommit(false);

	// Log isolation level
        int currentTIL = con.getTransactionIsolation();
        // The case values 1, 2, 4 and 8 are the JDBC isolation constants, so this logs what the
        // driver actually accepted.
        switch(currentTIL)
        {
        case 1: logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                break;
        case 2: logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                break;
        case 4: logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                break;
        case 8: logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                break;
        default:
                logMessage("Transaction isolation set to nothing");
                break;
        }

	// Initialize the RandomGenerator
	randGen = new RandomGenerator(seed);

   	if ((alphabet != null) && (!alphabet.equals("")))
	{
		randGen.setAlphabet(alphabet);
    	}

        // With `fields="c1,c2"`, `table` T and `sfield` id, this produces `update T set c1 = ?, c2
        // = ? where id =?`.
        StringTokenizer fieldTokens = new StringTokenizer(fields);
	int fcount = 0;

	// Create prepared statement
	stmtText = ("update " + table + " set ");

        while (fieldTokens.hasMoreTokens())
        {
                fcount++;
                String t = fieldTokens.nextToken(",");
		if (fcount == 1)
		{
                stmtText = stmtText + t + " = ?";
		}
		else
		{
                stmtText = stmtText + ", " + t + " = ?";
		}
        }

	// Add the search parameter
		
	stmtText = stmtText + " where " + sfield + " =?";
	  
	
	logMessage(stmtText);
	phase = "creating prepare statement";
        pst = con.prepareStatement(stmtText);
	// Appending `stype` gives the type list one more entry than the field list. That last entry
	// binds the where parameter.
	types = types + "," + stype;

	doUpdate(con, pst, start, end, commitFlag, randGen, len, types);

	} // try
	catch (SQLException ex)
      	{
    	System.out.println("Thread " + threadID + " failed while "+ phase + " - message: " + ex.getMessage());
  	logMessage("SQL Exception received while " + phase);
      	logMessage("SQLState: " + ex.getSQLState());
      	logMessage("Message:  " + ex.getMessage());
      	logMessage("Error Code:   " + ex.getErrorCode());
      } catch(ClassNotFoundException fex)
      {
        System.out.println("Unable to instantiate JDBC driver");
        logMessage("Unable to instantiate JDBC driver");
      }
      catch(Exception e)
      {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }

	// Close the statement and connection
	try
	{
        // The statement is closed before its connection. `phase` names whichever close step
        // failed.
        phase = "Close the statement";
        if (pst != null) pst.close();

	phase = "Close the connection";
 	if (con != null) con.close();
	}
      	catch (SQLException ex)
      	{
    	System.out.println("Thread " + threadID + " failed while "+ phase + " - message: " + ex.getMessage());
  	logMessage("SQL Exception received while " + phase);
      	logMessage("SQLState: " + ex.getSQLState());
      	logMessage("Message:  " + ex.getMessage());
      	logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch(Exception e)
      {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }

logMessage("disconnect");
}
}
