/*
 * Runs one of several concurrent JDBC worker threads that insert, update or delete a numbered
 * range of rows for one tenant, generating each bound value from a comma-separated list of type
 * codes. run reads its settings from argList, waits until nuser threads have joined the shared
 * syncPoint, and opens a connection, adding "@tenant" to the user unless the tenant is Default. It
 * then builds one SQL statement from the table, field list and search field, and passes the
 * prepared statement to doInsert, doUpdate or doDelete, which bind values through doSetTypes.
 * Workers coordinate through static fields and files in the working directory: endflagfile stops
 * the row loops early, the first thread to finish writes disflagfile, and each thread that gets
 * that far waits for sqlflagfile before closing its statement and connection and leaving
 * syncPoint.
 */
package jdbc.mttenant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;
import jdbc.largedbutils.RandomLob;

/**
 * argList, threadID and logMessage are not declared here, so they come from ThreadParent; run is
 * the thread body and the other public methods are helpers it calls.
 */
public class pausetrans extends ThreadParent{

	/**
	 * Static, so one count is shared by every worker in the JVM; run increments it under
	 * nusercountSync and later resets it to zero.
	 */
	static int nusercount = 0;
 	/**
 	 * Separate lock object for nusercount, because a primitive int cannot be used as a monitor.
 	 */
 	static Integer nusercountSync = new Integer(0);
 	static Rendezvous syncPoint = new Rendezvous();
 	/**
 	 * Static and never reset, so only the first worker to reach the end of run writes disflagfile,
 	 * once per JVM.
 	 */
 	static boolean clientflag = false;
 	/**
 	 * Monitor that makes the test-and-set of clientflag atomic across workers.
 	 */
 	static Integer clientflagSync = new Integer(0);
 	
 	/**
 	 * Used only by the single worker that writes disflagfile.
 	 */
 	PrintWriter fHandle = null;
  	FileOutputStream f = null;
 	/**
 	 * Relative path, so the file is looked up in the process working directory; run blocks until
 	 * this file exists before disconnecting.
 	 */
 	File fsignal = new File("sqlflagfile");

	/**
	 * Builds a string of len characters, each picked from a 62-character alphabet; len 0 or less
	 * gives an empty string.
	 */
	public String localRandomString(int len)
	{
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
        String returnVal = "";
        // Unseeded Random, so this output does not follow the run's configured seed, unlike
        // RandomGenerator.
        Random randomGen = new Random();
        
        for (int i = 0; i < len; i++)
        {
            int stridx = randomGen.nextInt(randomChars.length());
            // Appends to a String, so each step copies the whole string built so far.
            returnVal += randomChars.charAt(stridx);
	}
		
 	return returnVal;
	}

	/**
	 * Binds one value per entry of vtypes to pst; entry i goes to JDBC parameter i + 1 because
	 * JDBC parameter indexes start at 1. Positions 0, 1, 2, 6 and 19 are chosen by position before
	 * the type code is looked at, so their codes are ignored. Every other position is chosen by
	 * its code, checked in the order written.
	 */
	public void doSetTypes(PreparedStatement pst, Vector vtypes, RandomGenerator randGen, RandomLob randGenLob, int recid, int len, String task, long setid, long groupid, String tnname) throws SQLException
	{
		for (int i = 0; i < vtypes.size(); i++)
        	{
        		// the first three columns carry the tenant set id, group id and name
                	if(i == 0)
                	{
                   		pst.setLong(i + 1, setid);
                	}
                	else if (i == 1)
                	{
				 pst.setLong(i + 1, groupid);
                	}
			else if (i == 2)
       			{
             			pst.setString(i + 1, tnname);
       			}
			else if(i == 6)
         		{
 				// Tenant prefix built by joining the digits and name with no separator, e.g. setid
 				// 3, groupid 7, tnname "T1" gives "37T1"; the same prefix is used for positions 6
 				// and 19 and for LOB content.
 				String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
				// Column 7 gets the tenant prefix followed by a fixed-length random string of len
				// characters.
				pst.setString(i + 1, ptenant+randGen.getFixedString(len,false,5));
        		}
			else if(i == 19)
                        {
                                String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
                                // Column 20 works like column 7 but uses a variable-length string.
                                pst.setString(i + 1, ptenant+randGen.getVariableString(len,false,5));
                        }
                	else if (((String)vtypes.get(i)).equals("i"))
                	{
                   		// Code "i" binds the record number itself, so with a key column of this
                   		// code, row numbers from start to end become the key values.
                   		pst.setInt(i + 1, recid);
                	}
                	else if (((String)vtypes.get(i)).equals("iv"))
                	{
                   		pst.setInt(i + 1, randGen.getInteger());
                	}
			else if (((String)vtypes.get(i)).equals("l"))
                	{
                   		pst.setLong(i + 1, randGen.getBigint());
                	}
                	else if (((String)vtypes.get(i)).equals("c"))
                	{
				// Code "c" writes a label that shows which task produced the row, e.g. task
				// "update" and recid 5 give "Update Rec 5".
				if (task.equalsIgnoreCase("insert"))
			 		pst.setString(i + 1, "Insert Rec " + Integer.toString(recid));
				else if (task.equalsIgnoreCase("update"))
					pst.setString(i + 1, "Update Rec " + Integer.toString(recid));
				else
					pst.setString(i + 1, "XXXXXXXXXX " + Integer.toString(recid));
                	}
                	else if (((String)vtypes.get(i)).equals("cf"))
                	{
                        	pst.setString(i + 1, randGen.getFixedString(len,false,5));
                	}
                	else if (((String)vtypes.get(i)).equals("cfl"))
                	{
				// Long fixed string, e.g. len 20 gives 16420 characters.
				pst.setString(i + 1, randGen.getFixedString(len + 16400,false,5));
                	}
                	else if (((String)vtypes.get(i)).equals("cv"))
                	{
                        	pst.setString(i + 1, randGen.getVariableString(len,false,5));
                	}
                	else if (((String)vtypes.get(i)).equals("d"))
                	{
                        	pst.setBigDecimal(i + 1, randGen.getBigDecimal(5));
        		}
        		else if (((String)vtypes.get(i)).equals("B"))
                	{
				 pst.setBoolean(i + 1, randGen.getBoolean());
                	}
                	else if (((String)vtypes.get(i)).equals("D"))
                	{
                        	pst.setDate(i + 1, randGen.getDate());
                	}
                	else if (((String)vtypes.get(i)).equals("T"))
                	{
                        	pst.setTime(i + 1, randGen.getTime());
                	}
                	else if (((String)vtypes.get(i)).equals("DT"))
                	{
                        	pst.setTimestamp(i + 1, randGen.getTimestamp());
                	}
                	else if (((String)vtypes.get(i)).equals("DTTZ"))
                	{
				pst.setString(i + 1, randGen.getTimestampTZ());
                	}
                	else if (((String)vtypes.get(i)).equals("b"))
                	{
                        	// Code "b" binds the same 16 bytes, the ASCII codes of this literal,
                        	// for every row.
                        	String paramBytes = "0123456789ABCDEF";
                    		byte[] parambData = new byte[paramBytes.length()];
                            	parambData = paramBytes.getBytes();
				pst.setBytes(i + 1, parambData);
			}	
                	else if (((String)vtypes.get(i)).equals("bl"))
                	{
				String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
				// BLOB of 25000 bytes from RandomLob, seeded with the tenant prefix; the length
				// passed to setBinaryStream must match what the stream yields.
				pst.setBinaryStream(i + 1, randGenLob.getBlob(25000, ptenant), 25000);
                	}
                	else if (((String)vtypes.get(i)).equals("cl"))
                	{
				String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
				// Same as "bl" but as an ASCII character stream for a CLOB column.
				pst.setAsciiStream(i + 1, randGenLob.getClob(25000, ptenant), 25000);
                	}
			else if(((String)vtypes.get(i)).substring(0, 2).equals("Ac"))
			{
				// Array codes carry their element count after a two-letter prefix, e.g. "Ac10"
				// means 10 strings of 18 characters each, returned by RandomGenerator as one
				// string value.
				int alen = 18;
				int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(2)));
				String fixstr = randGen.getFixedString(alen,false,0, nelem);
				pst.setString(i+1, fixstr);
			}
			else if(((String)vtypes.get(i)).substring(0, 2).equals("Ai"))
                        {
				// "Ai" plus a count binds a string holding that many random integers, e.g. "Ai4"
				// gives 4 elements.
				int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(2)));
                        	pst.setString(i+1, randGen.getInteger(nelem));
                	}
			else if(((String)vtypes.get(i)).substring(0, 2).equals("Al"))
                        {
				int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(2)));
                   		pst.setString(i+1, randGen.getBigint(nelem));
                	}
			else if(((String)vtypes.get(i)).substring(0, 2).equals("AB"))
                        {
				int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(2)));
				pst.setString(i+1, randGen.getBoolean(nelem));
                	}
			else if(((String)vtypes.get(i)).substring(0, 2).equals("Ad"))
                        {
				int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(2)));
				// Decimal arrays pass 2 as the second argument, unlike the scalar "d" code, which
				// passes 5.
				pst.setString(i+1, randGen.getBigDecimal(nelem, 2));
                	}
			else if(((String)vtypes.get(i)).substring(0, 2).equals("AD") && !((String)vtypes.get(i)).startsWith("ADT"))
                        {
				// "AD" is tested only after ruling out "ADT", because "ADT5" also starts with "AD"
				// and its substring(2) would be "T5", which parseInt rejects.
				int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(2)));
				pst.setString(i+1, randGen.getDate(nelem));
                	}
			else if(((String)vtypes.get(i)).substring(0, 2).equals("AT"))
                        {
				int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(2)));
				pst.setString(i+1, randGen.getTime(nelem));
                	}
			else if(((String)vtypes.get(i)).startsWith("ADT") && !((String)vtypes.get(i)).startsWith("ADTTZ"))
                        {
				// Three-letter prefix, so the count starts at index 3, e.g. "ADT5" gives 5;
				// "ADTTZ" is excluded here for the same prefix reason.
				int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(3)));
				pst.setString(i+1, randGen.getTimestamp(nelem));
                	}

			else if(((String)vtypes.get(i)).startsWith("ADTTZ"))
                        {
                        	// Five-letter prefix, e.g. "ADTTZ4" gives 4 elements.
                        	int nelem = (Integer.parseInt(((String) vtypes.get(i)).substring(5)));
                        	pst.setString(i+1, randGen.getTimestampTZ(nelem));
                	}

			else{
				// An unknown code only logs a message and binds nothing, so that parameter keeps
				// whatever value it held before, or stays unset on the first row.
				logMessage("Not implemented type!");
				}
		}
	}

	/**
	 * Executes pst once for each record number from start to end inclusive, rebinding every
	 * parameter before each execution. For example, start 1 and end 100 give up to 100 rows. The
	 * first SQL or other exception ends the loop, and so does the appearance of endflagfile.
	 */
	public void doInsert(Connection con, PreparedStatement pst, int start, int end, RandomGenerator randGen, RandomLob randGenLob, int len, String typesText, String task, long setid, long groupid, String tnname, int pause)
	{
		int recid;
		String subphase = "";
		int serrorcode = 0;
		boolean stopflag = false;
		// Checked before every row, so creating this file in the working directory stops all
		// workers after their current statement.
		File fexist = new File("endflagfile");

		// parse the types name into the Vector
		Vector vtypes = new Vector();
		StringTokenizer typeTokens;
		String token = "";

		// nextToken(",") switches the delimiter to commas only, so spaces around a code stay part
		// of the token and the codes in typesText must be written without them.
		typeTokens = new StringTokenizer(typesText);
		while (typeTokens.hasMoreTokens())
		{
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}

		logMessage("Start inserting...");
		recid = start;
		while ((recid <= end) && !stopflag)
		{                  
			// Once the stop file exists, the loop ends without running another statement for the
			// remaining records.
			if(!fexist.exists())
			{
        		// set types of the fields
				subphase = "Set type at record " + Integer.toString(recid);
				try
                                {
					doSetTypes(pst, vtypes, randGen, randGenLob, recid, len, task, setid, groupid, tnname);
					subphase = "Execute Update at record " + Integer.toString(recid);
					pst.executeUpdate();
					// recid moves on only after a successful execution; a failure sets stopflag
					// instead.
					recid++;
                                }
				catch(SQLException ex)
                                {
					serrorcode = ex.getErrorCode();
					logMessage("SQL Exception received while " + subphase);
                                        logMessage("SQLState: " + ex.getSQLState());
                                        logMessage("Message:  " + ex.getMessage());
                                        logMessage("Error Code:   "+serrorcode);
					stopflag = true;
				}
				catch (Exception e)
				{
					logMessage("Unexpected exception when" + subphase);
					stopflag = true;
				}
			}
			else {
				stopflag = true;
			}
		}
		logMessage("Finish inserting...");
	}

	/**
	 * Same row loop as doInsert, except that typesText is expected to end with the search-field
	 * code, binding the WHERE key after the SET values. Statements that fail with error code
	 * -210015 are retried on the same record. After 1000 such failures in a row the record is
	 * logged and skipped. Any other exception stops the loop.
	 */
	public void doUpdate(Connection con, PreparedStatement pst, int start, int end, RandomGenerator randGen, RandomLob randGenLob, int len, String typesText, String task, long setid, long groupid, String tnname, int pause)
        {
                int recid;
                String subphase = "";
                int serrorcode = 0;
                int retry = 0;
                boolean stopflag = false;
                File fexist = new File("endflagfile");

    		// parse the types name into the Vector
		Vector vtypes = new Vector();
                StringTokenizer typeTokens;
                String token = "";

                typeTokens = new StringTokenizer(typesText);
                while (typeTokens.hasMoreTokens())
                {
                        token = typeTokens.nextToken(",");
                        vtypes.add(token);
                }

                logMessage("Start updating...");
                recid = start;
                while ((recid <= end) && !stopflag)
                {
			if(!fexist.exists())
			{
                     		// set types of the fields
				try
                                {
					// On a retry the parameters bound for this record are still set, so they are
					// not regenerated; otherwise new random values would replace them.
					if (retry == 0)
					{
                                        	subphase = "Set type at record " + Integer.toString(recid);
						doSetTypes(pst, vtypes, randGen, randGenLob, recid, len, task, setid, groupid, tnname);
					}
					subphase = "Execute Update";
	                               	pst.executeUpdate();
					// A success resets retry, so the 1000-attempt limit counts consecutive
					// failures on one record only.
					retry = 0;
					recid++;
                                }
				catch(SQLException ex)
                                {
					serrorcode = ex.getErrorCode();
					// Retries happen at once, with no sleep, on the next pass of the while loop.
					if (serrorcode == -210015) // cannot get lock
					{
						retry++;
						logMessage("can't get lock, try: "+Integer.toString(retry) + " at recid " + Integer.toString(recid));
						// For example, the 1000th consecutive failure on record 42 logs the error,
						// moves to 43 and resets the counter.
						if (retry >= 1000)
						{
                                                	logMessage("SQL Exception received while " + subphase);
                                        		logMessage("SQLState: " + ex.getSQLState());
                                        		logMessage("Message:  " + ex.getMessage());
                                        		logMessage("Error Code:   "+serrorcode);
							recid++;
							retry = 0;
							logMessage("give up after try 1000 times to get the locks, move to the next record.");
						}
					}
					else {
				
                                        	logMessage("SQL Exception received while " + subphase);
                                        	logMessage("SQLState: " + ex.getSQLState());
                                        	logMessage("Message:  " + ex.getMessage());
                                        	logMessage("Error Code:   "+serrorcode);
						// Any other SQL error ends the whole range, leaving later records
						// untouched.
						stopflag = true;
					}
                                }
                                catch (Exception e)
                                {
                                        logMessage("Unexpected exception when" + subphase);
                                        stopflag = true;
                                }
			}
			else {
				stopflag = true;
			}
               	}
                logMessage("Finish updating...");
	}

	/**
	 * Deletes one row per record number from start to end, with the same stop file and retry rules
	 * as doUpdate; only parameter 1, the search-field value, is bound.
	 */
	public void doDelete(Connection con, PreparedStatement pst, int start, int end, int pause)
        {
                int recid;
                String subphase = "";
                int serrorcode = 0;
		int retry = 0;
                boolean stopflag = false;
                File fexist = new File("endflagfile");

                logMessage("Start deleting...");
                recid = start;
                while ((recid <= end) && !stopflag)
                {
                        if(!fexist.exists())
                        {
                                // set the key of the record to delete
				try
                                {
					if (retry == 0)
					{
                                        	subphase = "Set type at record " + Integer.toString(recid);
                                        	// The key is the record number itself, so this matches
                                        	// rows whose key column was bound with code "i".
                                        	pst.setInt(1, recid);
					}
                                        subphase = "Execute Update";
                                        pst.executeUpdate();
					retry = 0;
					recid++;
                                }
                                catch(SQLException ex)
                                {
					serrorcode = ex.getErrorCode();
                                	// Same retry rule as doUpdate: repeat on error code -210015,
                                	// skip the record after 1000 attempts.
                                	if (serrorcode == -210015)
					{
						retry++;
                                        	logMessage("can't get lock, try: "+Integer.toString(retry) + " at recid " + Integer.toString(recid));
                                        	if (retry >= 1000)
						{
                                                	logMessage("SQL Exception received while " + subphase);
                                                	logMessage("SQLState: " + ex.getSQLState());
                                                	logMessage("Message:  " + ex.getMessage());
                                                	logMessage("Error Code:   "+serrorcode);
                                                	recid++;
                                                	retry = 0;
                                                	logMessage("give up after try 1000 times to get the locks, move to the next record.");
                                        	}
                                	}
					else 
					{
                                        	logMessage("SQL Exception received while " + subphase);
                                        	logMessage("SQLState: " + ex.getSQLState());
                                        	logMessage("Message:  " + ex.getMessage());
                                        	logMessage("Error Code:   "+serrorcode);
                                        	stopflag = true;
					}
                                }
                                catch (Exception e)
                                {
                                        logMessage("Unexpected exception when" + subphase);
                                        stopflag = true;
                                }
                        }
                        else {
                                stopflag = true;
                        }
                }
                logMessage("Finish deleting...");
        }


	/**
	 * Runs in order: parse and check arguments, count in at syncPoint, wait for nuser workers,
	 * connect and build the statement, run the task, wait at syncPoint again, signal through
	 * disflagfile, wait for sqlflagfile, close, and leave syncPoint. A parsing or validation
	 * failure returns before joining syncPoint.
	 */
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
		String seedText = null;
		String task = null;
		String startText = null;
		String endText = null;
		String fields = null;
                String types = null;
                String sfield = "nothing";
		String stype = "notype";
		String til = null;
		String lenText = null;
		String setidText = null;
                String groupidText = null; 
		String nuserText = null;
		String user = null;
		String tnname = null;
		String alphabet = null;

		RandomGenerator randGen = null;
		RandomLob randGenLob = null;

		Connection con = null;
		PreparedStatement pst = null;
		// Default used when TIL is absent or empty.
		int	isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

		int len = 0;
		int pause = 0;
		int nuser = 0;
		int defaultLen = 20;
		int seed = 0;
		int start = 0;
		int end = 0;
		long setid = 0;
		long groupid = 0;
		String stmtText = "";
		String phase = "";
		String parmTranslated = "";

		// argList maps argument names to values; keys starting with "$" hold the connection
		// settings.
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		driverClass = (String)argList.get("driver");
		url = (String)argList.get("url");
		nuserText = (String)argList.get("nuser");
		table = (String)argList.get("table");
		seedText = (String)argList.get("seed");
		task = (String)argList.get("task");
		startText = (String)argList.get("start");
		endText = (String)argList.get("end");
		lenText = (String)argList.get("len");
	
		setidText = (String)argList.get("setid");	
		groupidText = (String)argList.get("groupid");      
		tnname = (String)argList.get("tnname");

		fields = (String)argList.get("fields");
                types = (String)argList.get("types");
                sfield = (String)argList.get("sfield");
                stype = (String)argList.get("stype");
		til = (String)argList.get("TIL");
		user = (String)argList.get("user");
		alphabet = (String)argList.get("alphabet");
		try
		{
			// parmTranslated names the value being parsed, so the NumberFormatException handler
			// can report which argument failed.
			parmTranslated = "user";
			// A "user" argument, when given, overrides "$username".
			if (user != null)
				username = user;
        		parmTranslated = "len";
			if (lenText != null)
				len = Integer.parseInt(lenText);
	        	parmTranslated = "seed";
			if (seedText != null)
				seed = Integer.parseInt(seedText);
        		parmTranslated = "start record";
			if (startText != null)
				start = Integer.parseInt(startText);
        		parmTranslated = "end record";
			if (endText != null)
				end = Integer.parseInt(endText);	
			parmTranslated = "set id";
			if (setidText != null)
				 setid = Long.parseLong(setidText);
			parmTranslated = "group id";
			if (groupidText != null)
                        	groupid = Long.parseLong(groupidText);
        		parmTranslated = "set nuser";
			if (nuserText != null)
        			nuser = Integer.parseInt(nuserText);
		}
		catch(NumberFormatException e)
		{
			// A bad number ends this thread before it joins syncPoint, so it never adds to
			// nusercount.
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Null and empty both mean READ UNCOMMITTED; any other unknown value ends the thread.
		if (til == null) til = "";
		if (!til.equals(""))
                {
                        if (til.equalsIgnoreCase("RU"))
                                isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
                        else if (til.equalsIgnoreCase("RC"))
                                isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
                        else if (til.equalsIgnoreCase("RR"))
                                isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
                        else if (til.equalsIgnoreCase("S"))
                                isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
                        else
                        {
                                System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
                                              "specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
                                return;
                        }
                }
                else
		{
                        System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// Connection settings are rejected when empty, the other required arguments when absent;
		// every missing one is added to the message before the thread returns.
		if ((username.equals("")) || (dbname.equals("")) || (hostname.equals("")) || (service.equals("")) ||
		    (driverClass == null) || (url == null) || (nuserText == null) || (table == null) || (task == null) || (pause < 0))
		{
			String errorString = "sqlencryptverify1 - missing parameters:";
		
			if (username.equals(""))
				errorString += " username";
			if (dbname.equals(""))
				errorString += " dbname";
			if (hostname.equals(""))
				errorString += " hostname";
			if (service.equals(""))
				errorString += " service";
			if (nuserText == null || nuserText.equals(""))
				errorString += " nuser";
			if (table == null)
				errorString += " table";
			if (task == null)
				errorString += " task";
			if (driverClass == null)
				errorString += " driver";
			if (url == null)
				errorString += " url";
			if (pause < 0)
				errorString += " pause";
			System.out.println(errorString);
			logMessage(errorString);
			return;
		}

		// A missing, zero or negative len falls back to 20 characters.
		if (len <= 0)
		{
			logMessage("String length not specified - assuming default bytes " + defaultLen);
			len = defaultLen;
		}

		// "Default" means connect as the plain user; any other name is added to the user for the
		// connection.
		if (tnname == null) {
			tnname = "Default";
		}

		logMessage("Username: " + username);
        	logMessage("Database: " + dbname);
        	logMessage("Host:     " + hostname);
        	logMessage("Service:  " + service);
        	logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("Total number of users run simultaneously: " + nuser);
		logMessage("Primary table: " + table);
		logMessage("task: " + task);
       		logMessage("table: " + table);
       		logMessage("fields: " + fields);
       		logMessage("field types: " + types);
       		logMessage("search field: " + sfield);
       		logMessage("search type: " + stype);
		logMessage("seed: " + Integer.toString(seed));
		logMessage("start rec: " + Integer.toString(start));
		logMessage("end rec: " + Integer.toString(end));
		logMessage("String length: " + len);
		logMessage("Number of milliseconds after each transaction: " + pause);
		logMessage("Tenant name: " + tnname);
		logMessage("Group id: " + Long.toString(groupid));
		logMessage("Set id: " + Long.toString(setid));

		// Joining syncPoint and counting happen under one lock, so each worker is counted once.
		synchronized (nusercountSync)
       		{
			syncPoint.join();
         		nusercount += 1;
         		logMessage("Join syncPoint and increase nusercount to "+nusercount);
       		}

		// wait until all users have joined
		while (nusercount < nuser)
                {
			try
			{
				// Polls every 2 ms until the count reaches nuser; if fewer than nuser workers ever
				// join, this loop never ends.
				Thread.sleep(2);
			} catch (Exception sleepE) {}
		}
		
		logMessage(nusercount + " users all join syncPoint");

		// First rendezvous on the shared syncPoint, reached only after all nuser workers were
		// counted.
		syncPoint.rendezvous();

		synchronized (nusercountSync)
                {
                        // Reset after the rendezvous so the counter starts from zero the next time
                        // workers join.
                        nusercount = 0;
                }
   
		try
		{
			// Loads the driver class by name so DriverManager can find it.
			Class.forName(driverClass);	
			phase = "creating connection";

			// Tenant login is user@tenant, e.g. user "u1" and tenant "t1" connect as "u1@t1"; the
			// comparison ignores case.
			if (tnname.equalsIgnoreCase("Default"))
                         	   con = DriverManager.getConnection(url, username, password);
                        else
                                   con = DriverManager.getConnection(url, username + "@" + tnname, password);
			logMessage("IS CONNECTED");
                        con.setTransactionIsolation(isolationLevel);
        		// Autocommit is turned off, so the row loops run inside this connection's
        		// transaction.
        		con.setAutoCommit(false);

			// Reads the level back and logs it, because the driver may use a level other than the
			// one requested.
			int currentTIL=con.getTransactionIsolation();
        		switch (currentTIL)
        		{
        			case Connection.TRANSACTION_READ_UNCOMMITTED:
        				logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
        				break;
        			case Connection.TRANSACTION_READ_COMMITTED:
        				logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
        				break;
        			case Connection.TRANSACTION_REPEATABLE_READ:
        				logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
        				break;
        			case Connection.TRANSACTION_SERIALIZABLE:
        				logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
        				break;
        			default:
        				logMessage("Transaction isolation set to nothing");
        				break;
        		}

			// Both generators take the same seed, so workers with equal settings produce the same
			// value sequences.
			randGen = new RandomGenerator(seed);
			if (alphabet != null) {
				randGen.setAlphabet(alphabet);
			}
        		randGenLob = new RandomLob(seed);

			StringTokenizer fieldTokens = new StringTokenizer(fields);
			if (task.equalsIgnoreCase("insert"))
			{
				int fcount = 0;
				// One placeholder per comma-separated field, e.g. fields "a,b,c" on table t gives
				// "insert into t (a,b,c) values (?,?,?)".
				stmtText = "insert into " + table + " (" + fields + ") values (";
				while (fieldTokens.hasMoreTokens())
				{
					fcount++;
					fieldTokens.nextToken(",");

                	                if (fcount == 1)
                        	        {
                                		stmtText += "?";
                        	        }
                                	else {
                                   		stmtText += ",?";
                                	}
                       		}
		
				stmtText += ")";
			}
			else if (task.equalsIgnoreCase("update"))
                        {
                                int fcount = 0;
                                // Fields "a,b" with sfield k give "update t set a = ?, b = ? where
                                // k =?", so the key is the last parameter.
                                stmtText = "update " + table + " set ";
				while (fieldTokens.hasMoreTokens())
                                {
					fcount++;
                                	String t = fieldTokens.nextToken(",");

					if (fcount == 1)
                                        {
                                        	stmtText += t + " = ?";
                                        }
                                        else {
                                        	stmtText += ", " + t + " = ?";
                                        }
                                }
        			stmtText += " where " + sfield + " =?";
			}
			else if (task.equalsIgnoreCase("delete")) {
				// One placeholder, bound per record by doDelete.
				stmtText = "delete from " + table + " where " + sfield + " = ?";
			}
			else if (task.equalsIgnoreCase("selecteach")) {                                                                             
                                stmtText = "select * from " + table + " where " + sfield + " = ?";                          
                        }  
			else if (task.equalsIgnoreCase("selectall")){
				stmtText = "select " + fields + " from " + table + " order by " + sfield;
			}
			else {
				// Any other task selects the range with start and end written into the SQL text,
				// e.g. "... where k between 1 and 100 order by k".
				stmtText = "select " + fields + " from " + table + " where " + sfield + " between " + Integer.toString(start) + " and " + Integer.toString(end) + " order by " + sfield;
			}
			logMessage(stmtText);
			logMessage("rendezvous here !!!");
			// Second rendezvous, placed after every worker has connected and built its SQL text
			// and before statements are prepared and run.
			syncPoint.rendezvous();
			phase = "creating prepare statement";
			// Select tasks stop after preparing; only insert, update and delete run statements
			// below.
			pst = con.prepareStatement(stmtText);

			// do insert if task is insert
			if (task.equalsIgnoreCase("insert"))
				doInsert(con, pst, start, end, randGen, randGenLob, len, types, task, setid, groupid, tnname, pause);	
			else if (task.equalsIgnoreCase("update"))
			{
				// Adds the search-field code so doSetTypes binds the WHERE parameter after the SET
				// values.
				types = types + "," + stype;
				doUpdate(con, pst, start, end, randGen, randGenLob, len, types, task, setid, groupid, tnname, pause);	
			}
			else if (task.equalsIgnoreCase("delete"))
                        {
                                doDelete(con, pst, start, end, pause);
                        }
            	}
            	catch (SQLException ex)
            	{
            		System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            		logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
 			logMessage("Message:  " + ex.getMessage());
 			logMessage("Error Code:   "+ ex.getErrorCode());
            	}
            	catch (ClassNotFoundException fex)
            	{
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
		}
		catch (Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
		
		try{
			// Third rendezvous: reached after the task finishes or fails, so the signal below
			// follows the workers' work.
			syncPoint.rendezvous();

			synchronized (clientflagSync)
                        {
				logMessage("enters synchronized");
				// Only the first worker inside the lock sees false and creates disflagfile; later
				// workers just log and go on.
				if(!clientflag)
				{
                                	logMessage("Done executing, now signal to disconnect");
					clientflag = true;

					try{
                        			// Creates or truncates disflagfile in the working directory.
                        			f = new FileOutputStream("disflagfile");
                        			fHandle = new PrintWriter(f);
                			}
                			catch(FileNotFoundException fi) {
                        			System.err.println("Unexpected out file create error: " +fi.getMessage());
                        			// Failing to create the file ends the whole JVM, not just this
                        			// thread.
                        			System.exit(1);
                			}
			
					fHandle.println("now run promon");
                			fHandle.flush();
			
                			fHandle.close();
					
				}
				logMessage("leave synchronized");
			}

			// wait for the signal file before disconnecting
			while (!fsignal.exists())
			{}
		
		// Reached once sqlflagfile exists; the empty loop above spins without sleeping until then.
		phase = "Close the statement";
               	pst.close();
               	phase = "Close the connection";
		// No commit is issued in this method before the connection closes.
		con.close();
	
		}catch (SQLException ex)
        	{
        		System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
        		logMessage("SQL Exception received while " + phase);
        		logMessage("SQLState: " + ex.getSQLState());
        		logMessage("Message:  " + ex.getMessage());
        		logMessage("Error Code:   "+ ex.getErrorCode());
        	}
        	catch (Exception e)
        	{
        		System.out.println("Unexpected exception received");
        		logMessage("Unexpected exception received");
        		e.printStackTrace();
        	}

		logMessage("disconnect");
		// Leaves syncPoint last, after disconnecting or after an error in the closing steps.
		syncPoint.leave();
	}
}
