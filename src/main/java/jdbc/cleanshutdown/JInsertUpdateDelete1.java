/*
 * A worker thread that reads its settings from argList and opens one JDBC connection with
 * auto-commit off and a chosen isolation level. It builds a single prepared insert, update or
 * delete statement for one table and runs it once for each record id from start to end inclusive.
 * For insert and update, doSetTypes fills the placeholders from a comma-separated list of type
 * codes, one code per placeholder in order; delete binds only the key. Each record is committed or
 * rolled back on its own, depending on whether a commit argument was given. Update and delete
 * retry a record on error code -210015 before moving on, and run closes the statement and then the
 * connection at the end.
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

public class JInsertUpdateDelete1 extends ThreadParent {

	/**
	 * Builds the string one character at a time, each picked uniformly from the 62 letters and
	 * digits by a freshly created, unseeded Random, so results are not reproducible; a len of zero
	 * or less returns an empty string.
	 */
	public String localRandomString(int len) {
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";

        Random randomGen = new Random();
        for (int i = 0; i < len; i++)
        {

	        int stridx = randomGen.nextInt(randomChars.length());
	        returnVal += randomChars.charAt(stridx);
        }

        return returnVal;
	}

	/**
	 * Binds one parameter per entry of vtypes, with position i mapping to JDBC index i+1, so the
	 * codes must match the statement's placeholders in number and order. Codes are exact matches
	 * first, then the "A" array forms whose trailing digits give an element count. An unknown code
	 * is only logged, leaving that parameter unbound so the later executeUpdate fails.
	 */
	public void doSetTypes(PreparedStatement pst, Vector vtypes,
						   RandomGenerator randGen, int recid,
						   int len, String task) throws SQLException {
		for (int i=0; i<vtypes.size(); i++) { //for each field

			// Only "i" carries the record id; for update, run appends the search-field type last,
			// so a stype of "i" makes the where clause target record recid.
			if (((String)vtypes.get(i)).equals("i")) { //record key
				pst.setInt(i+1, recid);
			}
			else if (((String)vtypes.get(i)).equals("iv")) {
				pst.setInt(i+1, randGen.getInteger());
			}

			else if (((String)vtypes.get(i)).equals("l")) {
				pst.setLong(i+1, randGen.getBigint());
			}

			else if (((String)vtypes.get(i)).equals("c")) {
				// The text depends on task, so an inserted row reads e.g. "Insert Rec 42" and
				// after an update "Update Rec 42"; any other task value gets the X prefix.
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
				// len is the length argument passed through from run, which defaults to 20 when
				// not given.
				pst.setString(i+1, (randGen.getFixedString(len, false, 5)));
			}

			else if (((String)vtypes.get(i)).equals("cv")) {
				pst.setString(i+1, (randGen.getVariableString(len, false, 5)));
			}

			else if (((String)vtypes.get(i)).equals("d")) {
				pst.setBigDecimal(i+1, (randGen.getBigDecimal(5)));
			}


			else if (((String)vtypes.get(i)).equals("B")) {
				pst.setBoolean(i+1, (randGen.getBoolean()));
			}

			else if (((String)vtypes.get(i)).equals("D")) {
				pst.setDate(i+1, (randGen.getDate()));
			}

			else if (((String)vtypes.get(i)).equals("T")) {
				pst.setTime(i+1, (randGen.getTime()));
			}

			else if (((String)vtypes.get(i)).equals("DT")) {
				pst.setTimestamp(i+1, (randGen.getTimestamp()));
			}

			else if (((String)vtypes.get(i)).equals("DTTZ")) {
				pst.setString(i+1, (randGen.getTimestampTZ()));
			}

			else if (((String)vtypes.get(i)).equals("b")) {
				// The bound value is the same 16 bytes for every record: the platform-default
				// encoding of this fixed hex-digit string. The array allocated on the next line is
				// replaced by the one getBytes returns.
				String paramBytes = "0123456789ABCDEF";
				byte[] parambData = new byte[paramBytes.length()];
				parambData = paramBytes.getBytes();
				pst.setBytes(i+1, parambData);
			}

			else if (((String)vtypes.get(i)).equals("bl")) {

				// The generator name includes the trimmed threadID, giving each thread its own
				// name, and the declared stream length of 25000 matches the size requested from
				// getBlob.
				pst.setBinaryStream(
                     i+1,
                     randGen.getBlob("testblob"+threadID.trim(), 25000),
                     25000);
			}

			else if (((String)vtypes.get(i)).equals("cl")) {

				// Same scheme as the blob case, with an ASCII stream of 25000 characters from
				// getClob.
				pst.setAsciiStream(
                     i+1,
                     randGen.getClob("testclob"+threadID.trim(), 25000),
                     25000);
			}

			else if (((String)vtypes.get(i)).substring(0, 2).equals("Ac")) {
				// Everything after the two-letter prefix is the element count, e.g. "Ac4" gives
				// nelem 4. A non-numeric suffix throws NumberFormatException, which the callers
				// catch and use to stop the run.
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				String fixstr = randGen.getFixedString(len, true, 0, nelem);
				pst.setString(i+1, fixstr);
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("Ai")) {
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getInteger(nelem));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("Al")) {
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBigint(nelem));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("AB")) {
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBoolean(nelem));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("Ad")) {
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBigDecimal(nelem, 2));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("AD") && !((String)vtypes.get(i)).startsWith("ADT")) {
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getDate(nelem));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("AT")) {
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getTime(nelem));
			}
			else if (((String)vtypes.get(i)).startsWith("ADT") && !((String)vtypes.get(i)).startsWith("ADTTZ")) {
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(3));
				pst.setString(i+1, randGen.getTimestamp(nelem));
			}
			else if (((String)vtypes.get(i)).startsWith("ADTTZ")) {
				// The prefix is five characters long, so "ADTTZ3" gives nelem 3.
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(5));
				pst.setString(i+1, randGen.getTimestampTZ(nelem));
			}
			else {
				// A code of one character that matches none of the exact codes reaches
				// substring(0, 2) in the branches above and throws
				// StringIndexOutOfBoundsException, so only codes of two or more characters land
				// here.
				logMessage("Not implemented type!");
			}
		}  //end for each field
	}

	/**
	 * Inserts records start through end, one transaction each. The first SQLException, or any
	 * other exception, ends the loop without advancing recid, so no further records are tried;
	 * inserts are never retried. A null typesText makes the StringTokenizer constructor throw
	 * outside the try, and the exception propagates to run.
	 */
	public void doInsert(Connection con, PreparedStatement pst,
						 int start, int end, boolean commitFlag,
						 RandomGenerator randGen, int len,
						 String typesText, String task) {
		String subphase = "";
		int serrorcode = 0;
		boolean stopflag = false;
		Vector vtypes = new Vector();
		String token = "";
		// The first hasMoreTokens uses the default whitespace delimiters, but nextToken(",")
		// switches the tokenizer to commas for good. Spaces around commas therefore stay in the
		// codes, e.g. "i, cf" yields " cf", which matches no type.
		StringTokenizer typeTokens = new StringTokenizer(typesText);

		logMessage ("Enter doInsert");

		//build a vector containing the field types
		while (typeTokens.hasMoreTokens()) {
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}  //end while

		// If start is greater than end the loop body never runs; with the defaults start and end
		// of 0, exactly one record, id 0, is processed.
		int recid = start;
		while (recid <= end && !stopflag) {
			try {
				//set field types
				subphase = "Set type";

				doSetTypes(pst, vtypes, randGen, recid, len, task);

				//insert data
				subphase = "Execute Update";
				// With auto-commit off, the insert stays pending until the commit or rollback just
				// below ends the transaction.
				pst.executeUpdate();
				//finish insert
				if (commitFlag) {
					// subphase is set before each step so that the catch blocks can report which
					// step failed.
					subphase = "Commit the work";
					con.commit();
					logMessage("done inserting record: " + Integer.toString(recid));
				}
				else {
					subphase = "Rollback the work";
					con.rollback();
					logMessage("rollback inserting record: " + Integer.toString(recid));
				}
				// The progress line is written only for ids that are multiples of 100, in addition
				// to the per-record message above.
				if (recid%100 == 0) {
					logMessage("Record " + Integer.toString(recid) + " was inserted OK...");
				}
				// recid advances only after the record's transaction has ended successfully; a
				// failure leaves it unchanged and sets stopflag instead.
				recid++;
			}  //end try
			catch (SQLException ex) {
				// The error is logged in full and the thread gives up on the whole range.
				serrorcode = ex.getErrorCode();
				logMessage("SQL Exception received while " + subphase) ;
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + serrorcode);
				//terminate this thread
				stopflag = true;
			}  //end catch

			catch (Exception e) {
				// A non-SQL failure, such as a bad type code raising a runtime exception in
				// doSetTypes, ends the loop the same way.
				logMessage("Unexpected exception when" + subphase);
				stopflag = true;
			}

		} //end while
	}

	/**
	 * Works like doInsert, except that a lock failure, seen as error code -210015, re-runs the
	 * same record instead of stopping. typesText must hold one code per set field followed by one
	 * for the where field; run appends that last code.
	 */
	public void doUpdate(Connection con, PreparedStatement pst,
						 int start, int end, boolean commitFlag,
						 RandomGenerator randGen, int len,
						 String typesText, String task) {
		String subphase = "";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;
		Vector vtypes = new Vector();
		String token = "";
		StringTokenizer typeTokens = new StringTokenizer(typesText);

		//build a vector containing the field types
		while (typeTokens.hasMoreTokens()) {
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}  //end while

		int recid = start;
		while (recid <= end && !stopflag) {
			try {
				// On a retry the parameters from the failed attempt are still bound to pst, so
				// skipping the rebind resends identical values, including the random ones, rather
				// than drawing new data.
				if (retry == 0) {
					//set field types
					subphase = "Set type";
					doSetTypes(pst, vtypes, randGen, recid, len, task);
				}

				//update data
				subphase = "Execute Update";
				pst.executeUpdate();
				//finish update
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

				//Set record key and retry count for next go around
				retry = 0;
				// The retry count is reset before moving on, so the next record starts with a
				// fresh bind.
				if (recid%100 == 0) {
					logMessage("Record " + Integer.toString(recid) + " was updated OK...");
				}
				recid++;
			}  //end try
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
				// Any other error code falls to the else branch and stops the thread, as in
				// doInsert.
				if (serrorcode == -210015) {
					//The lock could not be obtained.
					//Retry the update for this record with the same
					//parameters on the next pass of the loop
					retry++;
					logMessage("can't get lock, try: " + Integer.toString(retry) + " at recid " + Integer.toString(recid));
					// The check runs after the increment, so the record is abandoned on its 1000th
					// consecutive lock failure, e.g. retry going 999 to 1000. It is then skipped,
					// not deleted or updated, and processing continues with the next id.
					if (retry >= 1000) {
						//give up, try next record
						logMessage("SQL Exception received while " + subphase) ;
						logMessage("SQLState: " + ex.getSQLState());
						logMessage("Message:  " + ex.getMessage());
						logMessage("Error Code:   " + serrorcode);
						// Skipping the record and resetting retry makes the next pass rebind from
						// scratch for the new id.
						recid++;
						retry = 0;
						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
				else {
					logMessage("SQL Exception received while " + subphase) ;
					logMessage("SQLState: " + ex.getSQLState());
					logMessage("Message:  " + ex.getMessage());
					logMessage("Error Code:   " + serrorcode);
					//terminate this thread
					stopflag = true;
				}
			}  //end catch
			catch (Exception e) {
				logMessage("Unexpected exception when" + subphase);
				stopflag = true;
			}

		}
	}

	/**
	 * Same loop and lock-retry rules as doUpdate, but the statement has a single placeholder, the
	 * search field, which is bound to the record id.
	 */
	public void doDelete(Connection con, PreparedStatement pst,
						 int start, int end, boolean commitFlag,
						 RandomGenerator randGen ) {
		String subphase = "";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;

		int recid = start;
		while (recid <= end && !stopflag) {
			try {
				if (retry == 0) {
					//set record key
					subphase = "Set type";
					// Binding only on the first attempt is enough here, because the one parameter
					// is the same recid on every retry.
					pst.setInt(1, recid);
				}

				//delete data
				subphase = "Execute Update";
				pst.executeUpdate();
				//finish delete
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

				//Set record key and retry count for next go around
				retry = 0;
				if (recid%100 == 0) {
					logMessage("Record " + Integer.toString(recid) + " was deleted OK...");
				}
				recid++;
			}  //end try
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
				// Lock failures are retried up to 1000 times, then the record is skipped; every
				// other SQL error ends the whole loop.
				if (serrorcode == -210015) {
					//The lock could not be obtained.
					//Retry the delete for this record on the next pass of the loop
					retry++;
					logMessage("can't get lock, try: " + Integer.toString(retry) + " at recid " + Integer.toString(recid));
					if (retry >= 1000) {
						//give up, try next record
						logMessage("SQL Exception received while " + subphase) ;
						logMessage("SQLState: " + ex.getSQLState());
						logMessage("Message:  " + ex.getMessage());
						logMessage("Error Code:   " + serrorcode);
						recid++;
						retry = 0;
						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
				else {
					logMessage("SQL Exception received while " + subphase) ;
					logMessage("SQLState: " + ex.getSQLState());
					logMessage("Message:  " + ex.getMessage());
					logMessage("Error Code:   " + serrorcode);
					//terminate this thread
					stopflag = true;
				}
			}  //end catch
			catch (Exception e) {
				logMessage("Unexpected exception when" + subphase);
				stopflag = true;
			}

		}
	}

	/**
	 * Reads and checks the arguments, connects, builds the SQL text for the task, hands the
	 * prepared statement to the matching do method, and closes everything at the end. An argument
	 * problem returns early, before any connection is opened.
	 */
	public void run() {
		String username = null;
		String password = null;	  //optional
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		String table = null;
		String seedText = null;
		String alphabet = null;
		String task = null;
		String startText = null;
		String endText = null;

		String fields = null;
		String types = null;
		String sfield = "nothing";
		String stype = "notype";

		String til = null; //optional
		String commitText = null;
		String lenText = null;

		RandomGenerator randGen = null;

		Connection con = null;
		PreparedStatement pst = null;
        // Kept unless TIL names another level; an invalid TIL returns before this value is used.
        int  isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

		int len = 0;
		// Applied when len is absent, and also when it is given as 0, since both leave len at 0.
		int defaultLen = 20;

		int seed = 0;
		int start = 0;
		int end = 0;
		boolean commitFlag = false;

		String stmtText = "";
		String phase = "";
		String parmTranslated = "";

		//get connection parms
		username = (String)argList.get("$username");
		// password may be absent and is passed to getConnection as null.
		password = (String)argList.get("$password");
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		driverClass = (String)argList.get("driver");
		url = (String)argList.get("url");
        table = (String)argList.get("table");
        seedText = (String)argList.get("seed");
        alphabet = (String)argList.get("alphabet");

		//get statement parms
        task = (String)argList.get("task");
        startText = (String)argList.get("start");
        endText = (String)argList.get("end");
        lenText = (String)argList.get("len");

		fields = (String)argList.get("fields");
		types = (String)argList.get("types");
		sfield = (String)argList.get("sfield");
		stype = (String)argList.get("stype");

		//Translate parms
		til = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");

		// parmTranslated names the value being parsed, so the catch can say which one failed, e.g.
		// "start record" for start=abc. Absent values keep their default of 0.
		try {
			parmTranslated = "len";
			if (lenText != null) {
				len = Integer.parseInt(lenText);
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

		} catch (NumberFormatException  e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Only presence counts: any value, even "false", turns on per-record commits; without it
		// every record is rolled back after it executes.
		if (commitText != null) {
			commitFlag = true;
		}
		// An absent or empty TIL selects READ UNCOMMITTED.
		if (til == null) {
			til = "";
		}
		// Matching ignores case, so "rc" and "RC" both select READ COMMITTED.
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
		else if (!til.equals("")) {
			// Any other non-empty TIL ends the thread before connecting.
			System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		}
		else {
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		//check mandatory parms
		if (username.equals("") ||
			dbname.equals("") ||
			hostname.equals("") ||
			service.equals("") ||
			driverClass == null ||
			url == null ||
			table == null ||
			task == null
			) {

			// Lists every missing item at once. username, dbname, hostname and service are
			// compared with equals, so they must be present in argList; only an empty value for
			// them is reported here, while driver, url, table and task are reported when absent.
			String errorString;
			errorString = "sqlencryptverify1 - missing parameters:";
			if (username.equals("")) {
				errorString = errorString + " username";
			}
			if (dbname.equals("")) {
				errorString = errorString + " dbname";
			}
			if (hostname.equals("")) {
				errorString = errorString + " hostname";
			}
			if (service.equals("")) {
				errorString = errorString + " service";
			}
			if (table == null) {
				errorString = errorString + " table";
			}
			if (task == null) {
				errorString = errorString + " task";
			}
			if (driverClass == null) {
				errorString = errorString + " driver";
			}
			if (url == null) {
				errorString = errorString + " url";
			}
			System.out.println(errorString);
			logMessage(errorString);
			return;
		}

		//default for optional parms
		if (len == 0) {
			// Logged only when the default is applied.
			logMessage("String length not specified - assuming default bytes " + defaultLen);
			len = defaultLen;
		}

		//log parms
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
		logMessage("alphabet: " + alphabet);
		logMessage("start rec: " + Integer.toString(start));
		logMessage("end rec: " + Integer.toString(end));
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);

		try {

			//jdbc way to load a driver
			Class.forName(driverClass);

			//jdbc way to get a connection
			phase = "creating connection";
			// Class.forName on the line above loads the named driver class so DriverManager can
			// find it; a wrong name is reported by the ClassNotFoundException handler.
			con = DriverManager.getConnection(url, username, password);
			logMessage("IS CONNECTED");
			//Set transaction isolation level
			con.setTransactionIsolation(isolationLevel);
			// Manual commit is what lets each do method end every record's transaction itself with
			// commit or rollback.
			con.setAutoCommit(false);
			// The level is read back from the connection rather than echoing the requested one; a
			// value outside the four standard constants is logged as "nothing".
			int currentTIL = con.getTransactionIsolation();
			switch (currentTIL) {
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
			}

			//Initialize random generator seed and alphabet
			randGen = new RandomGenerator(seed);
			// The default alphabet is replaced only by a non-empty value.
			if (alphabet != null && !alphabet.equals("")) {
				randGen.setAlphabet(alphabet);
			}

			//create statement
			StringTokenizer fieldTokens = new StringTokenizer(fields == null ? "" : fields);

			// Any task other than insert or update, compared ignoring case, is treated as delete,
			// both here and when choosing the do method below.
			if (task.equalsIgnoreCase("insert")) {
				int fcount = 0; //field count
				// One "?" is added per comma-separated field name; e.g. fields "id,name,val" gives
				// "insert into T (id,name,val) values (?,?,?)".
				stmtText = "insert into " + table + " (" + fields + ") values (" ;
				while (fieldTokens.hasMoreTokens()) {
					fcount++;
					fieldTokens.nextToken(",");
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
				int fcount = 0; //field count
				// E.g. fields "name,val" and sfield "id" give "update T set name = ?, val = ?
				// where id =?", so the where placeholder is always last.
				stmtText = "update " + table + " set " ;
				while (fieldTokens.hasMoreTokens()) {
					fcount++;
					String t = fieldTokens.nextToken(",");
					if (fcount == 1) {
						stmtText += t + " = ?";
					}
					else {
						stmtText += ", " + t + " = ?";
					}
				}
				stmtText += " where " + sfield + " =?";
			}
			else { //delete
				// Delete ignores fields and types; sfield alone decides which column matches the
				// record id.
				stmtText = "delete from " + table + " where " + sfield + " = ?";
			}

			logMessage(stmtText);
			phase = "creating prepare statement";
			// The single prepared statement is reused for every record in the range.
			pst = con.prepareStatement(stmtText);

			//Run the task
			if (task.equalsIgnoreCase("insert")) {
				doInsert(con, pst, start, end, commitFlag, randGen, len, types, task);
			}
			else if (task.equalsIgnoreCase("update")) {
				// The search field's code becomes the last type, matching the where placeholder,
				// which is placed last in the update text.
				types += "," + stype; //Add type for the search field
				doUpdate(con, pst, start, end, commitFlag, randGen, len, types, task);
			}
			else {
				// Delete gets no length or type list because it binds only the key.
				doDelete(con, pst, start, end, commitFlag, randGen);
			}

		}  //end try

		catch (SQLException ex) {
			// These handlers cover setup and statement preparation; errors inside the do methods
			// are caught and logged there and do not reach this point.
			System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase) ;
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}  //end catch

		catch (java.lang.ClassNotFoundException fex) {
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
		}

		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		try {
			// Cleanup runs after both normal completion and the handled failures above, and the
			// statement is closed before its connection.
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
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}

		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		// Written in every case that reaches the end of run, even when the connection was never
		// opened.
		logMessage("disconnect");
	}  //end run
}  //End of class
