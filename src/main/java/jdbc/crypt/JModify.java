/*
 * Runs as a worker thread that reads its settings from the argList map, opens a JDBC connection
 * with auto-commit off and a chosen isolation level, and prepares one insert, update or delete
 * statement on a table. It then runs that statement once for each record id from start to end.
 * doSetTypes binds the parameters from a comma-separated list of type codes, or for deletes only
 * the record id is bound. Work is ended by commit or rollback every transize records. Update and
 * delete retry a record that fails with error code -210015. The statement and connection are
 * closed when run finishes.
 */
package jdbc.crypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

/**
 * Each instance does one task over one range of record ids; all work happens in run(), which calls
 * exactly one of doInsert, doUpdate or doDelete.
 */
public class JModify extends ThreadParent {

	/**
	 * Builds a string of len characters, each picked uniformly from the 62 letters and digits; a
	 * len of zero or less gives an empty string. A new unseeded Random is made on every call, so
	 * the result cannot be reproduced from the thread's seed.
	 */
	public String localRandomString(int len) {
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
	    Random randomGen = new Random();

	    for (int i = 0; i < len; ++i) {
		    int stridx = randomGen.nextInt(randomChars.length());
		    returnVal += randomChars.charAt(stridx);
		}
		return returnVal;
	}
	/**
	 * Binds parameter i+1 from the code at position i of vtypes, so the codes must follow the
	 * order of the placeholders in the statement. Exact codes are tested first, then prefixed
	 * array codes. "AD" excludes "ADT" and "ADT" excludes "ADTTZ", so "ADT3" reaches the timestamp
	 * branch and "ADTTZ4" reaches the zoned one. Each array value is bound as a single string.
	 */
	public void doSetTypes(PreparedStatement pst, Vector vtypes, RandomGenerator randGen, int recid, 
				      int len, String task, int loblen) throws SQLException {

		logMessage("Enter doSetTypes");

		for (int i = 0; i < vtypes.size(); i++) {
			if (((String)vtypes.get(i)).equals("i")) {
				// Code "i" ties the column to the record number. For updates, run appends stype as
				// the last code, so with types "cv,iv" and stype "i" the codes become "cv,iv,i"
				// and parameter 3, the where key, gets recid.
				pst.setInt(i+1, recid);
			}
			else if (((String)vtypes.get(i)).equals("iv")) {
				pst.setInt(i+1, randGen.getInteger());
			}
			else if (((String)vtypes.get(i)).equals("l")) {
				pst.setLong(i+1, randGen.getBigint());
			}
				
			else if (((String)vtypes.get(i)).equals("c")) {
				// The text depends on the task; for example recid 7 with task "insert" binds
				// "Insert Rec 7", and any other task binds the X prefix.
				if (task.equalsIgnoreCase("insert")) {
					pst.setString(i+1, "Insert Rec " + Integer.toString(recid));
				}
				else if (task.equalsIgnoreCase("update")) {
					pst.setString(i+1, "Update Rec " + Integer.toString(recid));
				}
				else {
					pst.setString(i+1, "XXXXXXXXXX " + Integer.toString(recid));
				}
			}
			else if (((String)vtypes.get(i)).equals("cf")) {
				pst.setString(i+1, randGen.getFixedString(len, false, 5));
			}
			else if (((String)vtypes.get(i)).equals("cv")) {
				pst.setString(i+1, randGen.getVariableString(len, false, 5));
			}
			else if (((String)vtypes.get(i)).equals("d")) {
				pst.setBigDecimal(i+1, randGen.getBigDecimal(5));
			}
			else if (((String)vtypes.get(i)).equals("B")) {
				pst.setBoolean(i+1, randGen.getBoolean());
			}
			else if (((String)vtypes.get(i)).equals("D")) {
				pst.setDate(i+1, randGen.getDate());
			}
			else if (((String)vtypes.get(i)).equals("T")) {
				pst.setTime(i+1, randGen.getTime());
			}
			else if (((String)vtypes.get(i)).equals("DT")) {

				pst.setTimestamp(i+1, randGen.getTimestamp());

			}
			else if (((String)vtypes.get(i)).equals("DTTZ")) {
				pst.setString(i+1, randGen.getTimestampTZ());

			}

			else if (((String)vtypes.get(i)).equals("b")) {
				String paramBytes = "0123456789ABCDEF";
				// The 16-byte array allocated here is replaced by the result of getBytes, which
				// encodes the fixed text in the platform default charset.
				byte[] parambData = new byte[paramBytes.length()];
				parambData = paramBytes.getBytes();
				pst.setBytes(i+1,parambData);
				
			}
			else if (((String)vtypes.get(i)).equals("bl")) {

				// The stream name joins "testblob" with the trimmed threadID, and the declared
				// length passed to the driver equals loblen, as in the "cl" branch below.
				pst.setBinaryStream(i+1, randGen.getBlob("testblob" + 
								    threadID.trim(), loblen), loblen);
			}
			else if (((String)vtypes.get(i)).equals("cl")) {

				pst.setAsciiStream(i+1, randGen.getClob("testclob" + 
							   					threadID.trim(), loblen), loblen);
			}

			else if (((String)vtypes.get(i)).substring(0,2).equals("Ac")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(2));

				// Create the array
				String fixstr = 
				  randGen.getFixedString(len, true, 0, nelem); 
				// For array codes the digits after the prefix give the element count. For example
				// "Ac5" parses 5 from substring(2), while the "ADT" and "ADTTZ" branches skip
				// three and five characters instead.
				pst.setString(i+1, fixstr );	 
				
			 }
			 else if (((String)vtypes.get(i)).substring(0,2).equals("Ai")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(2));

				// Create the array
				pst.setString(i+1,
				  randGen.getInteger(nelem));
				
			 }
			 else if (((String)vtypes.get(i)).substring(0,2).equals("Al")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(2));

				// Create the array
				pst.setString(i+1,
				  randGen.getBigint(nelem));
				
			 }
			 else if (((String)vtypes.get(i)).substring(0,2).equals("AB")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(2));

				// Create the array
				pst.setString(i+1,
				  randGen.getBoolean(nelem));
				
			 }
			 else if (((String)vtypes.get(i)).substring(0,2).equals("Ad")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(2));

				// Create the array
  	    			pst.setString(i+1,
				  randGen.getBigDecimal(nelem, 2));
				
			 }
			 else if (((String)vtypes.get(i)).substring(0,2).equals("AD")
					 && !((String)vtypes.get(i)).startsWith("ADT")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(2));

				// Create the array
				pst.setString(i+1,
				  randGen.getDate(nelem));
				
			 }
			 else if (((String)vtypes.get(i)).substring(0,2).equals("AT")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(2));

				// Create the array
				pst.setString(i+1,
				  randGen.getTime(nelem));
				
			 }
			 else if (((String)vtypes.get(i)).startsWith("ADT")
					 && !((String)vtypes.get(i)).startsWith("ADTTZ")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(3));

				// Create the array
				pst.setString(i+1,
				  randGen.getTimestamp(nelem));
				
			 }
			 else if (((String)vtypes.get(i)).startsWith("ADTTZ")) {

				//Get the number of elements
				int nelem =Integer.parseInt(((String)vtypes.get(i)).substring(5));

				// Create the array
				pst.setString(i+1,
				  randGen.getTimestampTZ(nelem));
				
			 }
			else {
				// An unknown code only logs; its parameter is left unbound and binding goes on
				// with the next code.
				logMessage("Not implemented type!");
			}
		}
		logMessage("Leave doSetTypes");
	}
			
	/**
	 * Splits typesText into codes once, then inserts one row per recid from start to end
	 * inclusive. It stops at the first exception of any kind, so rows committed in earlier batches
	 * stay and later recids are never attempted.
	 */
	public void doInsert(Connection con, PreparedStatement pst, int start, int end, boolean commitFlag, 
			     RandomGenerator randGen, int len, String typesText, String task, int transize, int loblen) {
		String subphase = "";
		int serrorcode = 0;
		boolean stopflag = false;
		Vector vtypes = new Vector();
		String token = "";
		StringTokenizer typeTokens = new StringTokenizer (typesText);

		logMessage("Enter doInsert");

 		while (typeTokens.hasMoreTokens() ) {
 			// nextToken(",") makes the comma the only delimiter, so spaces stay inside the codes
 			// and "i, cv" yields " cv", which matches no type.
 			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}
		for (int recid = start; recid<=end && !stopflag; recid++) {
			try {
				subphase = "Set type";
				doSetTypes(pst, vtypes, randGen, recid, len, task, loblen);
			
				subphase = "Execute Update";
				logMessage("Execute Update");
				// Batch ends fall on recid values, not on counts, so start 3 with transize 4 ends
				// the first transaction at recid 4 after only two rows.
				pst.executeUpdate();
				// Work is committed or rolled back when recid is a multiple of transize or the last
				// record. For example, start 1, end 10 and transize 4 end transactions at recids 4, 8 and 10.
				if (recid % transize == 0 || recid == end) {		
					// With commitFlag false every batch is rolled back, so the run exercises the
					// statements but leaves the table as it was.
					if (commitFlag) {
						subphase = "Commit the work";
						con.commit();
						logMessage("done inserting record: " + Integer.toString(recid));
					}
					else {
						subphase = "Rollback the work";
						con.rollback();
						logMessage("rollback inserting record: " + Integer.toString(recid));
					}
				}
			}
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
				logMessage("SQL Exception received while " + subphase );
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " +  serrorcode);
				// Leaving the loop here means statements executed since the last batch end are
				// neither committed nor rolled back by this method.
				stopflag = true;
			}
			catch (Exception e) {
				// Catches non-SQL failures such as a NumberFormatException from a bad array count
				// in doSetTypes.
				logMessage("Unexpected exception when" + subphase );
				stopflag = true;
			}
		}
	}

	/**
	 * Works like doInsert but retries a record whose statement or commit fails with error code
	 * -210015, and advances recid by hand instead of in the for header.
	 */
	public void doUpdate(Connection con, PreparedStatement pst, int start, int end, boolean commitFlag, 
			     RandomGenerator randGen, int len, String typesText, String task, int transize, int loblen) {
		String subphase = "";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;
		Vector vtypes = new Vector();
		String token = "";
		StringTokenizer typeTokens = new StringTokenizer (typesText);

		while (typeTokens.hasMoreTokens() ) {
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}
		for (int recid = start; recid<=end && !stopflag; ) {
			try {
				// On a retry the parameters are not bound again; JDBC keeps the values already
				// set, so the same values are executed again.
				if (retry == 0) {
					subphase = "Set type";
					doSetTypes(pst, vtypes, randGen, recid, len, task, loblen);
				}
			
				subphase = "Execute Update";
				// A retry always starts again here, so if the lock error came from the commit, the
				// update is executed again before the next commit.
				pst.executeUpdate();
				if (recid % transize == 0 || recid == end) {
					if (commitFlag) {
						subphase = "Commit the work"; 
						con.commit();
						logMessage("done updating record: " + Integer.toString(recid));
					}
					else {
						subphase = "Rollback the work";
						con.rollback();
						logMessage("rollback updating record: " + Integer.toString(recid));
					}
				}
				// Reaching this point means the record succeeded; clearing retry makes the next
				// record bind fresh values.
				retry = 0;
				recid++;
			}
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
				// Only this error code is retried; any other SQLException stops the loop, like in
				// doInsert.
				if (serrorcode == -210015) {
					retry++;
					logMessage("can't get lock, try: " + Integer.toString(retry) 
															+ " at recid " + Integer.toString(recid));
					// After 1000 failures in a row the record is skipped and the retry count
					// restarts for the next recid.
					if (retry >= 1000 ) {
						logMessage("SQL Exception received while " + subphase );
						logMessage("SQLState: " + ex.getSQLState());
						logMessage("Message:  " + ex.getMessage());
						logMessage("Error Code:   " +  serrorcode);
						recid++;
						retry = 0;
						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
				else {
					logMessage("SQL Exception received while " + subphase );
					logMessage("SQLState: " + ex.getSQLState());
					logMessage("Message:  " + ex.getMessage());
					logMessage("Error Code:   " +  serrorcode);
					stopflag = true;
				}
			}
			catch (Exception e) {
				logMessage("Unexpected exception when" + subphase );
				stopflag = true;
			}
		}
	}
	/**
	 * Deletes the row keyed by each recid from start to end, binding only parameter 1. Batching
	 * and retry on error code -210015 follow the same rules as doUpdate.
	 */
	public void doDelete(Connection con, PreparedStatement pst, int start, int end, boolean commitFlag, 
			     RandomGenerator randGen, int transize) {
		String subphase = "";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;

		for (int recid = start; recid<=end && !stopflag; ) {
			try {
				if (retry == 0) {
					subphase = "Set type";
					// The delete statement built in run has one placeholder, the sfield
					// comparison, so recid is the whole key.
					pst.setInt(1, recid);
				}

				subphase = "Execute Update";
				pst.executeUpdate();
				if (recid % transize == 0 || recid == end) {
					if (commitFlag) {
						subphase = "Commit the work";
						con.commit();
						logMessage("done deleting record: " + Integer.toString(recid));
					}
					else {
						subphase = "Rollback the work";
						con.rollback();
						logMessage("rollback deleting record: " + Integer.toString(recid));
					}
				}
				retry = 0;
				recid++;
			}
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
				if (serrorcode == -210015) {
					retry++;
					logMessage("can't get lock, try: " + Integer.toString(retry) + " at recid " + Integer.toString(recid));
					// As in doUpdate, 1000 failed attempts on one recid skip it without stopping
					// the loop.
					if (retry >= 1000 ) {
						logMessage("SQL Exception received while " + subphase );
						logMessage("SQLState: " + ex.getSQLState());
						logMessage("Message:  " + ex.getMessage());
						logMessage("Error Code:   " +  serrorcode);
						recid++;
						retry = 0;
						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
				else {
					logMessage("SQL Exception received while " + subphase );
					logMessage("SQLState: " + ex.getSQLState());
					logMessage("Message:  " + ex.getMessage());
					logMessage("Error Code:   " +  serrorcode);
					stopflag = true;
				}
			}
			catch (Exception e) {
				logMessage("Unexpected exception when" + subphase );
				stopflag = true;
			}
		}
	}

	/**
	 * Parses and checks parameters, then connects, builds the statement text from the task, and
	 * hands the prepared statement to the matching do method. Statement and connection are closed
	 * afterwards whatever the outcome. Failures before connecting end the thread with a log
	 * message only.
	 */
	@Override
	public void run()  {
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
		String trantype = null;
		String transizeText = null;	
		String lenText = null;	
		String loblenText = null;	
		RandomGenerator randGen =  null;

		Connection con = null;
		PreparedStatement pst = null;

		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		// default length of string is 20 characters
		int len = 0;
		int loblen = 0;
		int defaultLen = 20;
		int seed = 0; 
		int start = 0; 
		int end = 0; 
		int transize = 0;
		boolean commitFlag = false;
		String stmtText = "";
		String phase = "";
		String parmTranslated = "";

		// Every setting comes from the argList map as a string; missing numeric ones stay 0 and
		// are given defaults further down.
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		driverClass = (String)argList.get("driver");
		url = (String)argList.get("url");
		table = (String)argList.get("table");
		seedText = (String)argList.get("seed");
		task = (String)argList.get("task");
		startText= (String)argList.get("start");
		endText= (String)argList.get("end");
		lenText= (String)argList.get("len");
		loblenText= (String)argList.get("loblen");
		fields = (String)argList.get("fields");
		types = (String)argList.get("types");
		sfield = (String)argList.get("sfield");
		stype= (String)argList.get("stype");
		til = (String)argList.get("TIL");
		trantype= (String)argList.get("trantype");
		transizeText = (String)argList.get("transize");

		try {
			// parmTranslated is set before each parse, so a bad value such as "abc" for end
			// produces "unable to translate end record value".
			parmTranslated = "len";
			if (lenText != null) {
				len = Integer.parseInt(lenText);
			}

			parmTranslated = "loblen";
			if (loblenText != null) {
				loblen = Integer.parseInt(loblenText);
			}

			parmTranslated = "seed";
			if (seedText != null) {
				seed = Integer.parseInt(seedText);
			}

			parmTranslated = "start record";
			if (startText != null) {
				start = Integer.parseInt(startText);
			}

			parmTranslated = "end record";
			if (endText != null) {
				end = Integer.parseInt(endText);
			}

			parmTranslated = "transize";
			if (transizeText != null) {
				transize = Integer.parseInt(transizeText);
			}
		}
		catch (NumberFormatException e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Anything other than "commit" or "rollback", or no trantype, falls back to commit.
		if (trantype == null) {
			trantype = "";
		}
		if (til == null) {
			til = "";
		}
		if (trantype.equalsIgnoreCase("commit")) {
			commitFlag = true;
		}
		else if (trantype.equalsIgnoreCase("rollback")) {
			commitFlag = false;
		}
		else {
			logMessage("No tran type specified, assume commit");
			commitFlag = true;
		}

		// An empty TIL keeps the READ UNCOMMITTED default set above, while an unrecognised value
		// ends the thread before any connection is made.
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		}
		else if (til.equalsIgnoreCase("RC")) {
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		}
		else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		}
		else if (til.equalsIgnoreCase("S")) {
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		}
		else if (til.equals("")) {
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}
		else {
			System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		}

		// username, dbname, hostname and service are tested for empty strings, while driver, url,
		// table and task are tested for null; the message lists each missing name.
		if ( username.equals("") || dbname.equals("") || hostname.equals("")
			   	|| service.equals("") || driverClass == null 
				|| url == null || table == null || task == null ) {
			String errorString = "sqlencryptverify1 - missing parameters:";
			if (username.equals("")) errorString += " username";
			if (dbname.equals("")) errorString += " dbname";
			if (hostname.equals("")) errorString += " hostname";
			if (service.equals("")) errorString += " service";
			if (table == null) errorString += " table";
			if (task == null) errorString += " task";
			if (driverClass == null) errorString += " driver";
			if (url == null) errorString += " url";
			System.out.println(errorString);
			logMessage(errorString);
			return;
		}
		
		// Zero means not specified; negative values pass through unchanged.
		if (len == 0) {
			logMessage("String length not specified - assuming default bytes " + len);
			len = defaultLen;
		}

		if (loblen == 0) {
			logMessage("Lob length not specified - assuming default bytes " + len);
			loblen = 2000;
		}

		// The default matters because the do methods compute recid % transize, which would throw
		// ArithmeticException for zero. A size of 1 commits or rolls back after every record.
		if (transize == 0) {
			logMessage("Transaction size not specified -assuming default " + transize);
			transize = 1;
		}

		// write the parameter to the thread log
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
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
		logMessage("Lob length: " + loblen);
		logMessage("Transaction size: " + Integer.toString(transize));
		logMessage("Commit: " + commitFlag);

		try {

			Class.forName(driverClass);
			phase = "creating connection";
			con = DriverManager.getConnection(url, username, password);
			logMessage("IS CONNECTED");
			con.setTransactionIsolation(isolationLevel);
			// Auto-commit must be off because the do methods end transactions themselves in
			// batches of transize.
			con.setAutoCommit(false);
			// The level is read back and logged because the driver may not apply the requested
			// one.
			int currentTIL = con.getTransactionIsolation();
			switch(currentTIL) {
				case Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
					break;
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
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
			// random data generator seeded from the seed parameter
			randGen = new RandomGenerator(seed);
			

			// A null fields list gives no tokens, so no placeholders are added for it.
			StringTokenizer fieldTokens = new StringTokenizer (fields == null ? "" : fields);
			String t = "";
			if (task.equalsIgnoreCase("insert")) {
				int fcount = 0;
				// For fields "a,b,c" this yields "insert into T (a,b,c) values (?,?,?)", one
				// placeholder per field.
				stmtText = "insert into " + table + " (" + fields + ") values ("; 
				while (fieldTokens.hasMoreTokens() ) {
					fcount++;
					t = fieldTokens.nextToken(",");
					if (fcount == 1) {
						stmtText += "?";
					}
					else {
						stmtText += ",?";
					}
				}
				stmtText += ")";
			}
			else if (task.equalsIgnoreCase("update")) {
				int fcount = 0;
				// For fields "a,b" and sfield "id" this yields "update T set a = ?, b = ? where id
				// =?"; the key placeholder comes last.
				stmtText = "update " + table + " set "; 
				while (fieldTokens.hasMoreTokens() ) {
					fcount++;
					t = fieldTokens.nextToken(",");
					if (fcount == 1) {
						stmtText += t + " = ?";
					}
					else {
						stmtText +=  ", " + t + " = ?";
					}
				}
				stmtText = stmtText + " where " + sfield + " =?";
			}
			else {
				// Any task other than insert or update deletes.
				stmtText = "delete from " + table + " where " + sfield + " = ?";
			}

			logMessage(stmtText);
			phase = "creating prepare statement";

			pst = con.prepareStatement(stmtText);
			if (task.equalsIgnoreCase("insert")) {
				doInsert(con, pst, start, end, commitFlag, randGen, len, types, task, transize, loblen);
			}
			else if (task.equalsIgnoreCase("update")) {
				// stype is appended so the code list covers the final where placeholder as well as
				// the set columns.
				types = types + "," + stype;
				doUpdate(con, pst, start, end, commitFlag, randGen, len, types, task, transize, loblen);
			}
			else {
				// Deletes ignore types and bind only the record id.
				doDelete(con, pst, start, end, commitFlag, randGen, transize);
			}

		}
		// If any SQL exception occurs, we will just print the error
		catch (SQLException ex) {
			System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase );
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " +  ex.getErrorCode());
		}
		catch (ClassNotFoundException fex) {
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
		}
		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		// Runs after every outcome of the work above. The statement is closed before the
		// connection, and if closing the statement throws, the connection close is skipped.
		try {
			phase = "Close the statement";
			if (pst != null) {
				pst.close();
			}
			phase = "Close the connection";
			if (con != null) {
				con.close();
			}
		}
		catch (SQLException ex) {
			System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase );
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " +  ex.getErrorCode());
		}
		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}
		logMessage("disconnect");
		return;
	}
}
