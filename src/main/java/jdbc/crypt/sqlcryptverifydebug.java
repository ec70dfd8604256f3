/*
 * Runs as one worker thread that reads its settings from argList, opens a JDBC connection and
 * builds one prepared insert, update or delete statement from a table name and a comma-separated
 * field list. It then executes that statement once for each record id from start to end inclusive,
 * committing or rolling back after each row. doSetTypes binds the parameters from a comma list of
 * type codes, using a seeded RandomGenerator. doUpdate and doDelete retry a record while the error
 * code -210015 comes back, and after 1000 tries checkVST dumps the lock rows for table T to a
 * file. Static lock objects shared by all instances serialize connection setup and keep that dump
 * to at most once per task.
 */
package jdbc.crypt;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

/**
 * argList, threadID and logMessage are not declared here and come from ThreadParent.
 */
public class sqlcryptverifydebug extends  ThreadParent 
{

	/**
	 * Shared by every instance and held only around driver loading and getConnection in run, so
	 * threads connect one at a time.
	 */
	static Integer connectSync = new Integer(0);

	/**
	 * Picks each of len characters uniformly from 62 letters and digits. It uses a fresh unseeded
	 * Random on each call, so the result does not depend on the seed argument; a len of zero or
	 * less returns "".
	 */
	public String localRandomString(int len) {
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		Random randomGen = new Random();

		for (int i = 0; i < len; i++) {
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt (stridx);
		}

		return returnVal;

	}

	/**
	 * Becomes true once the first update thread that gives up has dumped locks. It is read and
	 * written only while holding vstSync_u, so later threads skip the dump.
	 */
	static boolean vstflag_u = false;
	static Integer vstSync_u = new Integer(0);

	/**
	 * Same role as vstflag_u for delete threads, guarded by vstSync_d.
	 */
	static boolean vstflag_d = false;
	static Integer vstSync_d = new Integer(0);



	/**
	 * Looks up the file number of table T in the _file system table, then writes the lock query
	 * and every _lock row for that table, tab-separated, to checkvst_<fortask>.out. SQL errors are
	 * logged and swallowed, so the caller always continues.
	 */
	public  void checkVST(Connection con, String fortask) {

		try {
		
			Statement st;
			String selectText1 = "";
			String selectText2 = "";
			String tabname = "T";
			String tabid = "";

			ResultSet rs = null;
			PrintWriter getVST = null;
			FileOutputStream vf = null;
			
			try {
				// The output file name depends only on the task, so the update and delete dumps
				// land in separate files, and each run overwrites the previous one.
				vf = new FileOutputStream("checkvst_" + fortask + ".out");
				getVST = new PrintWriter(vf);
			} catch (FileNotFoundException fi) {
				System.err.println("Unexpected out file create error: " + fi.getMessage());
				// A file creation failure ends the whole JVM with System.exit, not just this
				// thread.
				System.exit(1);
			}

		
				st = con.createStatement();

				selectText1 = "SELECT \"_file-number\" FROM PUB.\"_file\" WHERE \"_file-name\" = '" + tabname + "'";
				logMessage(selectText1);
				rs = st.executeQuery(selectText1);

			
				// If several rows match, the last id read wins; if none match, tabid keeps its
				// initial value.
				while (rs.next()) {
				
					tabid = rs.getString (1);
					logMessage("id of table " + tabname  + " is "  + tabid );
				}

				rs.close();
				selectText2 = "SELECT * FROM PUB.\"_lock\" where \"_lock-table\" = " + tabid;
				logMessage(selectText2);
				// The query text goes into the file first, so the dump records which table id its
				// rows belong to.
				getVST.println(selectText2);
				getVST.flush();
		
				rs = st.executeQuery(selectText2);

				ResultSetMetaData rsmd = rs.getMetaData();
				// The column count is read once from the metadata. Each row is printed as that
				// many tab-separated values followed by a newline, and an SQL NULL prints as the
				// text null through string concatenation.
				int tolcol = rsmd.getColumnCount();

			
				while (rs.next()) {
					for (int nc=1; nc <= tolcol; nc++) {
						getVST.print(rs.getString(nc) + "\t");
						getVST.flush();
					}
					
					getVST.println();
					getVST.flush();
				}

				rs.close();	
			
				st.close();

				getVST.close();
				

			} catch (SQLException ex){

				logMessage ("Got SQLException in checkVST");
				logMessage ("SQLState: " + ex.getSQLState());
				logMessage ("Message:  " + ex.getMessage());
				logMessage ("Error Code:   " + ex.getErrorCode());
				System.out.println("Got SQLException in checkVST: " + ex.getMessage());
				System.out.println( ex.getErrorCode());

			} catch (Exception e) {
				logMessage ("checkVST, Unexpected exception received");
				System.out.println ("checkVST, Unexpected exception received");
				e.printStackTrace();
		}

	}

	/**
	 * Binds one parameter per code in vtypes, at position i+1, so the code list must be in
	 * placeholder order. For example, [i, cv, Ai3] binds recid, then a variable string built from
	 * len, then the string from getInteger(3). An unknown code only logs and leaves that parameter
	 * unset. A one-character code that matches no earlier branch throws
	 * StringIndexOutOfBoundsException at substring(0,2).
	 */
	public void doSetTypes(PreparedStatement pst, Vector vtypes, RandomGenerator randGen, int recid, int len, String task)
		throws SQLException
	{
		logMessage("Enter doSetTypes");
		for (int i=0; i<vtypes.size(); i++) {
			// Code i binds the record number itself, which ties the key column, or the update and
			// delete search value, to the loop counter.
			if (( (String) vtypes.get(i)).equals("i")) {
				pst.setInt(i+1, recid);
			} else if (((String) vtypes.get(i)).equals("iv")) {
				pst.setInt(i+1, randGen.getInteger());
			} else if (((String) vtypes.get(i)).equals("l")) {
				pst.setLong(i+1, randGen.getBigint());
			} else if (((String) vtypes.get(i)).equals("c")) {
				// The text depends only on task and recid. An insert of record 7 writes "Insert
				// Rec 7", so rows show which operation last wrote them.
				if (task.equalsIgnoreCase("insert")) {
					pst.setString(i+1, "Insert Rec " + Integer.toString(recid));
				} else if (task.equalsIgnoreCase("update")) {
					pst.setString(i+1, "Update Rec " + Integer.toString(recid));
				} else {
					pst.setString(i+1, "XXXXXXXXXX " + Integer.toString(recid));
				}	
			} else if (((String) vtypes.get(i)).equals("cf")) {
				pst.setString(i+1, randGen.getFixedString(len, false,5));
			} else if (((String) vtypes.get(i)).equals("cv")) {
				pst.setString(i+1, randGen.getVariableString(len, false,5));
			} else if (((String) vtypes.get(i)).equals("d")) {
				pst.setBigDecimal(i+1, randGen.getBigDecimal(5));
			} else if (((String) vtypes.get(i)).equals("B")) {
				pst.setBoolean(i+1, randGen.getBoolean());
			} else if (((String) vtypes.get(i)).equals("D")) {
				pst.setDate(i+1, randGen.getDate());
			} else if (((String) vtypes.get(i)).equals("T")) {
				pst.setTime(i+1, randGen.getTime());
			} else if (((String) vtypes.get(i)).equals("DT")) {
				pst.setTimestamp(i+1, randGen.getTimestamp());
			} else if (((String) vtypes.get(i)).equals("DTTZ")) {
				pst.setString(i+1, randGen.getTimestampTZ());
			} else if (((String) vtypes.get(i)).equals("b")) {
				// Always binds the same 16 bytes, which come from the default-charset encoding of
				// this string.
				String paramBytes = "0123456789ABCDEF";
				byte[] parambData = new byte[paramBytes.length()];
				parambData = paramBytes.getBytes();
				pst.setBytes(i+1, parambData);				
			} else if (((String) vtypes.get(i)).equals("bl")) {
				// The trimmed threadID goes into the generator name so each thread asks for its
				// own blob. The value 25000 is passed both to the generator and as the declared
				// stream length.
				pst.setBinaryStream(i+1, randGen.getBlob("testblob" + threadID.trim(), 25000), 25000);
			} else if (((String) vtypes.get(i)).equals("cl")) {
				pst.setAsciiStream(i+1, randGen.getClob("testclob" + threadID.trim(), 25000), 25000);
			} else if (((String) vtypes.get(i)).substring(0,2).equals("Ac")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				String fixstr = randGen.getFixedString(len, true, 0, nelem);
				pst.setString(i+1, fixstr);
			} else if (((String) vtypes.get(i)).substring(0,2).equals("Ai")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getInteger(nelem));
			} else if (((String) vtypes.get(i)).substring(0,2).equals("Al")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBigint(nelem));
			} else if (((String) vtypes.get(i)).substring(0,2).equals("AB")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBoolean(nelem));
			} else if (((String) vtypes.get(i)).substring(0,2).equals("Ad")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBigDecimal(nelem, 2));
			} else if (((String) vtypes.get(i)).substring(0,2).equals("AD") && !((String) vtypes.get(i)).startsWith("ADT")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getDate(nelem));
			} else if (((String) vtypes.get(i)).substring(0,2).equals("AT")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getTime(nelem));
			} else if (((String) vtypes.get(i)).startsWith("ADT") && !((String) vtypes.get(i)).startsWith("ADTTZ")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(3));
				pst.setString(i+1, randGen.getTimestamp(nelem));
			} else if (((String) vtypes.get(i)).startsWith("ADTTZ")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(5));
				pst.setString(i+1, randGen.getTimestampTZ(nelem));
			} else {
				logMessage("Not implemented type!");
			}
			
		}
		logMessage("Leave doSetTypes");
	}

	/**
	 * Splits typesText into codes once, then for each recid from start to end inclusive it binds,
	 * executes, and commits or rolls back. recid advances only after a row succeeds. Any exception
	 * stops this thread's loop with no retry, so with start 1 and end 3 at most three rows are
	 * processed.
	 */
	public void doInsert(Connection con, PreparedStatement pst, int start, int end, boolean commitFlag,
	RandomGenerator randGen, int len, String typesText, String task)
	{
		String subphase="";
		int serrorcode = 0;
		boolean stopflag = false;
		Vector vtypes = new Vector();
		String token="";

		// A null typesText makes this constructor throw NullPointerException, which run's generic
		// catch logs.
		StringTokenizer typeTokens = new StringTokenizer(typesText);
		logMessage("Enter doInsert");
	

		while (typeTokens.hasMoreTokens()) {
			// nextToken(",") switches the delimiters to comma only. Spaces around a code therefore
			// stay in the token, and that code then matches no branch in doSetTypes.
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}

		// There is no update clause: recid moves on inside the try only after a successful commit
		// or rollback.
		for (int recid=start; recid <= end && !stopflag; ) 
			try {
				subphase = "Set type";
				doSetTypes(pst, vtypes, randGen, recid, len, task);
				subphase = "Execute Update";
				logMessage ("Execute Update");
				pst.executeUpdate();	
				// The caller turns autocommit off, so each row is its own transaction. With
				// commitFlag false every row is rolled back, which exercises the statement while
				// leaving the table unchanged.
				if (commitFlag) {
					subphase = "Commit the work";
					con.commit(); 
					logMessage("done inserting record: " + Integer.toString(recid));
				} else {
					subphase = "Rollback the work";
					con.rollback();
					logMessage("rollback inserting record: " + Integer.toString(recid));
				}	
				// This message is logged after a rollback as well, so "inserted OK" means the
				// statement ran, not that the row was kept.
				logMessage("Record " + Integer.toString(recid) + " was inserted OK...");
				recid = recid + 1;
			
			} catch (SQLException ex){

				serrorcode = ex.getErrorCode();
					logMessage ("SQL Exception received while " + subphase);				
					logMessage ("SQLState: " + ex.getSQLState());
					logMessage ("Message:  " + ex.getMessage());
					logMessage ("Error Code:   " + serrorcode);
				
					stopflag = true;
			} catch (Exception e) {
					logMessage ("Unexpected exception when" + subphase);
					stopflag = true;
			}
	}



	/**
	 * Works like doInsert, but retries a record that fails with the lock error instead of
	 * stopping. The type list arrives with stype appended by run, so its last code binds the WHERE
	 * value; with stype i, the row whose search field equals recid is updated.
	 */
	public void doUpdate(Connection con, PreparedStatement pst, int start, int end, boolean commitFlag,
	RandomGenerator randGen, int len, String typesText, String task)
	{
		String subphase="";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;
		Vector vtypes = new Vector();
		String token = "";
		StringTokenizer typeTokens = new StringTokenizer(typesText);
			
		while (typeTokens.hasMoreTokens()) {
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}


		for (int recid=start; recid <= end && !stopflag;) 
			try {
				// Parameters are bound only on the first try of a record. Retries re-execute the
				// statement with the same bound values, including the same random ones.
				if (retry == 0) {
					subphase = "Set type";
					doSetTypes(pst, vtypes, randGen, recid, len, task);
				}

				subphase = "Execute Update";
				pst.executeUpdate();
				if (commitFlag) {
					subphase = "Commit the work";
					con.commit(); 
					logMessage("done updating record: " + Integer.toString(recid));
				} else {
					subphase = "Rollback the work";
					con.rollback();
					logMessage("rollback updating record: " + Integer.toString(recid));
				}
				// Resetting retry after success gives the next record a fresh count of 1000 tries,
				// and makes sure its parameters are bound before the first execute.
				retry = 0;	
				logMessage("Record " + Integer.toString(recid) + " was updated OK...");
				recid++;
			
			} catch (SQLException ex){
				serrorcode = ex.getErrorCode();
			
				// -210015: the lock could not be obtained, so retry the same record
				if (serrorcode == -210015) {
					retry++;
					logMessage("can't get lock, try: " +  Integer.toString(retry) + " at recid " + Integer.toString(recid));
					// After 1000 consecutive lock errors on one record the thread stops. Earlier
					// failures only log one line each and loop straight back to execute again,
					// with no pause between tries.
					if (retry >= 1000) {
						logMessage ("SQL Exception received while " + subphase);
						logMessage ("SQLState: " + ex.getSQLState());
						logMessage ("Message:  " + ex.getMessage());
						logMessage ("Error Code:   " + serrorcode);
					
						stopflag = true;
						logMessage("give up after try 1000 times to get the locks");
						// The check and the set happen under one lock, so if several threads give
						// up together exactly one calls checkVST. The others wait until that dump
						// finishes, then skip it.
						synchronized(vstSync_u) {
							if (vstflag_u == false) {
								checkVST(con, "update");
								vstflag_u = true;
							} 
						}
					}
				} else {
					logMessage ("SQL Exception received while " + subphase);
					logMessage ("SQLState: " + ex.getSQLState());
					logMessage ("Message:  " + ex.getMessage());
					logMessage ("Error Code:   " + serrorcode);
					
					stopflag = true;
				}
			} catch (Exception e) {
				logMessage ("Unexpected exception when" + subphase);
				stopflag = true;
			}
	}

	/**
	 * Binds only recid, to the single placeholder in "where sfield = ?", and retries lock errors
	 * the same way doUpdate does. A record with no matching row still counts as done, because the
	 * update count is not checked.
	 */
	public void doDelete(Connection con, PreparedStatement pst, int start, int end, boolean commitFlag,
	RandomGenerator randGen)
	{
		String subphase="";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;


		for (int recid=start; recid <= end && !stopflag;) 
			try {
				if (retry == 0) {
					subphase = "Set type";
					pst.setInt(1, recid);
				}

				subphase = "Execute Update";
				pst.executeUpdate();	
				if (commitFlag) {
					subphase = "Commit the work";
					con.commit(); 
					logMessage("done deleting record: " + Integer.toString(recid));
				} else {
					subphase = "Rollback the work";
					con.rollback();
					logMessage("rollback deleting record: " + Integer.toString(recid));
				}
				retry = 0;
				logMessage("Record " + Integer.toString(recid) + " was deleted OK...");
				recid++;
			
			} catch (SQLException ex){

				serrorcode = ex.getErrorCode();
				// -210015: the lock could not be obtained, so retry the same record
				if (serrorcode == -210015) {
					// retry counts failures on the current record only. It is reset to 0 after
					// each success, so 1000 means 1000 consecutive failures on one record.
					retry++;
					logMessage("can't get lock, try: " +  Integer.toString(retry) + " at recid " + Integer.toString(recid));
					
					if (retry >= 1000) {
						logMessage ("SQL Exception received while " + subphase);
						logMessage ("SQLState: " + ex.getSQLState());
						logMessage ("Message:  " + ex.getMessage());
						logMessage ("Error Code:   " + serrorcode);

						stopflag = true;
						logMessage("give up after try 1000 times to get the locks");
						// Delete threads use their own flag and lock, so one update dump and one
						// delete dump can both be written.
						synchronized(vstSync_d) {
							if (vstflag_d == false) {
								checkVST(con, "delete");
								vstflag_d = true;
							}
						}
					}
				} else {
					logMessage ("SQL Exception received while " + subphase);
					logMessage ("SQLState: " + ex.getSQLState());
					logMessage ("Message:  " + ex.getMessage());
					logMessage ("Error Code:   " + serrorcode);
					
					stopflag = true;
				}
			} catch (Exception e) {
				logMessage ("Unexpected exception when" + subphase);
				stopflag = true;
			}
	}


	/**
	 * Reads and validates the arguments, connects under connectSync, sets the isolation level and
	 * turns autocommit off. It then builds and prepares the statement for the task, hands it to
	 * doInsert, doUpdate or doDelete, and finally closes the statement and the connection.
	 */
	public void run()
	{
		String username=null;
		String password=null;
		String hostname=null;
		String service=null;
		String dbname=null;
		String driverClass=null;
		String url=null;
		String table=null;
		String seedText=null;
		String task=null;
		String startText=null;
		String endText=null;
		String fields=null;
		String types=null;
		String sfield="nothing";
		String stype="notype";
		String til=null;
		String commitText=null;
		String lenText=null;

		RandomGenerator randGen=null;

		Connection	con=null;
		PreparedStatement pst = null;
		int isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;

		int len=0;
		int defaultLen=20;
		int seed=0;
		int start=0;
		int end=0;
		boolean commitFlag=false;
		String stmtText="";
		String phase="";
		String parmTranslated="";

		// Every value arrives as a String, and a key missing from argList yields null.
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		driverClass = (String) argList.get("driver");
		url = (String) argList.get("url");
		table = (String) argList.get("table");
		seedText = (String) argList.get("seed");
		task = (String) argList.get("task");
		startText = (String) argList.get("start");
		endText = (String) argList.get("end");
		lenText = (String) argList.get("len");
		fields = (String) argList.get("fields");
		types = (String) argList.get("types");
		sfield = (String) argList.get("sfield");
		stype = (String) argList.get("stype");
		til = (String) argList.get("TIL");
		commitText = (String) argList.get("commit");


		try {
			// parmTranslated records which value is being parsed so the error can name it. A start
			// of "abc" logs "Unable to translate start record value" and the thread returns before
			// connecting.
			parmTranslated="len";
			if (lenText != null) {
				len = Integer.parseInt(lenText);
			}

			parmTranslated="seed";
			if (seedText != null) {
				seed = Integer.parseInt(seedText);
			}

			parmTranslated="start record";
			if (startText != null) {
				start = Integer.parseInt(startText);
			}

			parmTranslated="end record";
			if (endText != null) {
				end = Integer.parseInt(endText);
			}
		} catch (NumberFormatException e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Any commit value, even "false", turns commit on; only a missing value means each row is
		// rolled back.
		if (commitText != null) {
			commitFlag = true;
		}

		// A missing or empty TIL argument falls through to the READ UNCOMMITTED default.
		if (til == null) {
			til = "";
		}
		if (til.equalsIgnoreCase("RU")) {
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		} else if (til.equalsIgnoreCase("RC")) { 
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		} else if (til.equalsIgnoreCase("RR")) {
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		} else if (til.equalsIgnoreCase("S")) { 
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		} else if (!til.equals("")) {
			// An empty TIL means the default above is used; only
			// unrecognized values are rejected.
			System.out.println ("Thread " + threadID + 
								"Invalid transaction isolation level " + 
								"specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return;
		} else {
			// No TIL given: the default (READ UNCOMMITTED) is used.
			System.out.println (
			"Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

			// username, dbname, hostname and service must be present in argList, because they are
			// compared with equals. An empty string for any of them is reported as missing, and
			// the thread returns without connecting.
			if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") || 
				driverClass == null || url == null || table == null || task == null) {
				String errorString = "sqlencryptverify1 - missing parameters:";
				if (username.equals(""))
					errorString += " username";
				if (dbname.equals(""))
					errorString += " dbname";
				if (hostname.equals(""))
					errorString += " hostname";
				if (service.equals(""))
					errorString += " service";
				if (table == null)
					errorString += " table";
				if (task == null)
					errorString += " task";
				if (driverClass == null)
					errorString += " driver";
				if (url == null)
					errorString += " url";

				System.out.println (errorString);
				logMessage(errorString);
				
				return;
			} else if (len == 0) {
				logMessage("String length not specified - assuming default bytes " + len);
				len = defaultLen;
			}
			

					
		try {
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
			logMessage("Commit: " + commitFlag);

			// If connecting fails, the error is only logged and con stays null. The next call on
			// con then throws NullPointerException, which the outer generic catch reports.
			synchronized (connectSync) {
				logMessage("Enter synchronized block");
				try {

					Class.forName ( driverClass ); 
					phase = "creating connection";
					con = DriverManager.getConnection ( url, username, password );
					logMessage ("IS CONNECTED");

				} catch (SQLException subex){
						System.out.println ("Thread " + threadID + 
						" failed while " + phase + " - message: " + subex.getMessage());

						logMessage ("SQL Exception received while " + phase);
						logMessage ("SQLState: " + subex.getSQLState());
						logMessage ("Message:  " + subex.getMessage());
						logMessage ("Error Code:   " + subex.getErrorCode());
					
				} catch (ClassNotFoundException subfex) {
					System.out.println("Unable to instantiate JDBC driver");
					logMessage("Unable to instantiate JDBC driver");

				} catch (Exception sube) {
					System.out.println ("Unexpected exception received");
					logMessage ("Unexpected exception received");
					sube.printStackTrace();
				}
				logMessage("Leave synchronized block");
			}

			
			con.setTransactionIsolation(isolationLevel);
			// Autocommit must be off for the per-row commit and rollback in the do methods to mean
			// anything.
			con.setAutoCommit(false);

			// The level is read back so the log shows what the driver actually accepted; an
			// unlisted value logs "nothing".
			int currentTIL = con.getTransactionIsolation();
			switch (currentTIL) {

			case Connection.TRANSACTION_READ_UNCOMMITTED:
				logMessage ( "Transaction isolation set to TRANSACTION_READ_UNCOMMITTED" );
				break;

			case Connection.TRANSACTION_READ_COMMITTED:
				logMessage ( "Transaction isolation set to TRANSACTION_READ_COMMITTED" );
				break;

			case Connection.TRANSACTION_REPEATABLE_READ:
				logMessage ( "Transaction isolation set to TRANSACTION_REPEATABLE_READ" );
				break;

			case Connection.TRANSACTION_SERIALIZABLE:
				logMessage ( "Transaction isolation set to TRANSACTION_SERIALIZABLE" );
				break;

			default:
				logMessage ( "Transaction isolation set to nothing" );
				break;
			}
	

			// The seed comes from argList and is 0 when absent.
			randGen = new RandomGenerator(seed);


			StringTokenizer fieldTokens = new StringTokenizer(fields == null ? "" : fields);
			String t;

			if (task.equalsIgnoreCase("insert")) {
				int fcount = 0;
				// Fields "a,b,c" give "insert into tab (a,b,c) values (?,?,?)", one placeholder
				// per comma-separated field.
				stmtText = "insert into " + table + " (" + fields + ") values (";
				while (fieldTokens.hasMoreTokens()) {
					fcount = fcount + 1;
					t = fieldTokens.nextToken(",");
					if (fcount == 1) {
						stmtText = stmtText + "?";
					} else {
						stmtText = stmtText + ",?";
					}
				}
				stmtText = stmtText + ")";
			} else if (task.equalsIgnoreCase("update")) {
				int fcount = 0;

				// Fields "a,b" with sfield k give "update tab set a = ?, b = ? where k =?", so the
				// WHERE value is the last parameter.
				stmtText = "update " + table + " set ";
				while (fieldTokens.hasMoreTokens()) {
					fcount = fcount + 1;
					t = fieldTokens.nextToken(",");
					if (fcount == 1) {
						stmtText = stmtText + t + " = ?";
					} else {
						stmtText = stmtText + ", " + t + " = ?";
					}
				}
				stmtText = stmtText + " where " + sfield + " =?";
			} else {
				
				// Any task other than insert or update, in any case, becomes a delete by sfield.
				stmtText = "delete from " + table + " where " + sfield + " = ?";
			}

			logMessage (stmtText);
			phase = "creating prepare statement";
			pst = con.prepareStatement(stmtText);

			if (task.equalsIgnoreCase("insert")) {
				doInsert(con, pst, start, end, commitFlag, randGen, len, types, task);
			} else if (task.equalsIgnoreCase("update")) {
				// Appending stype makes the type list one longer than the field list, so the codes
				// line up with the SET placeholders plus the WHERE placeholder.
				types = types + "," + stype;
				doUpdate(con, pst, start, end, commitFlag, randGen, len, types, task);
			} else {

				doDelete(con, pst, start, end, commitFlag, randGen);
			}

		} catch (SQLException ex) {

			System.out.println ("Thread " + threadID + 
				" failed while " + phase + " - message: " + ex.getMessage());
			logMessage ("SQL Exception received while " + phase);
			logMessage ("SQLState: " + ex.getSQLState());
			logMessage ("Message:  " + ex.getMessage());
			logMessage ("Error Code:   " + ex.getErrorCode());
				
		} catch (Exception e) {
			System.out.println ("Unexpected exception received");
			logMessage ("Unexpected exception received");
			e.printStackTrace();
		}


		// Runs after the work whether it succeeded or not. The statement is closed before its
		// connection.
		try {
			phase = "Close the statement";
			pst.close();
		
			phase = "Close the connection";
			con.close();
		} catch (SQLException ex) {

			System.out.println ("Thread " + threadID + 
				" failed while " + phase + " - message: " + ex.getMessage());
			logMessage ("SQL Exception received while " + phase);
			logMessage ("SQLState: " + ex.getSQLState());
			logMessage ("Message:  " + ex.getMessage());
			logMessage ("Error Code:   " + ex.getErrorCode());
				
		} catch (Exception e) {
			System.out.println ("Unexpected exception received");
			logMessage ("Unexpected exception received");
			e.printStackTrace();
		}

		logMessage("disconnect");
			
	}
}
