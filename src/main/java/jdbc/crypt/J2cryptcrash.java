/*
 * Runs one client of a three-client JDBC test. Clients with thread IDs 1 and 2 repeatedly insert
 * generated rows through a prepared INSERT, while client 2 also runs the schema statements in
 * change1.sql and change2.sql inside its open transaction, and client 3 runs the statements of its
 * own change file once. run reads the arguments, opens a non-autocommit connection at the chosen
 * isolation level, builds the INSERT from the field list and hands it to doInsert. doInsert binds
 * each parameter through doSetTypes and loops until a file named endflagfile appears or an error
 * occurs. All instances share the static syncPoint, and the position of each rendezvous call in
 * the three client branches fixes which step of one client lines up with which step of the others.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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

public class J2cryptcrash extends ThreadParent
{
	// Rendezvous for coordinating work between threads
	static Rendezvous syncPoint = new Rendezvous();

	/**
	 * Joins at construction, before run starts; the early returns and the normal end of run each
	 * call leave to balance this join.
	 */
	public J2cryptcrash()
	{
		// Join the rendezvous
		syncPoint.join();
	}

	// Routine returning a random string
	public String localRandomString(int len)
	{
		// Each of the len positions is drawn independently from these 62 characters with a fresh
		// Random per call; a len of zero or less returns without drawing.
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		Random randomGen = new Random();
		int i, stridx;

		for (i = 0; i < len; i++) {
			stridx = randomGen.nextInt(randomChars.length());
			returnVal = returnVal + randomChars.charAt(stridx);
		}

		return (returnVal);
	}

	// Set the types in the prepared statement fields
	public void doSetTypes(PreparedStatement pst,
						   Vector vtypes,
						   RandomGenerator randGen,
						   int recid,
						   int len,
						   String task)
			throws SQLException
	{
		// Binds parameter i+1 from the i-th type code, so the codes must follow the same order as
		// the INSERT's column list; for example the codes i,cv,D bind recid to parameter 1, a
		// getVariableString result to parameter 2 and a random date to parameter 3.
		int i;

		// Loop through the type token array
		for (i = 0; i < vtypes.size(); i++) {

			if (((String) vtypes.get(i)).equals("i")) {
				// The code i binds the running record id, so that column gets 1, 2, 3 and so on
				// across doInsert's loop; iv instead draws a random integer.
				pst.setInt ((i + 1), recid);
			}
			else if (((String) vtypes.get(i)).equals("iv")) {
				pst.setInt ((i + 1),
						randGen.getInteger());
			}
			else if (((String) vtypes.get(i)).equals("l")) {
				pst.setLong ((i + 1),
						randGen.getBigint());
			}
			else if (((String) vtypes.get(i)).equals("c")) {
				// The text depends on task: inserting record 7 gives "Insert Rec 7", and any task
				// other than insert or update gets the X-prefixed form.
				if (task.equalsIgnoreCase("insert")) {
					pst.setString((i + 1), "Insert Rec " + Integer.toString(recid));
				}
				else if (task.equalsIgnoreCase("update")) {
					pst.setString((i + 1), "Update Rec " + Integer.toString(recid));
				}
				else {
					pst.setString((i + 1), "XXXXXXXXXX " + Integer.toString(recid));
				}
			}
			else if (((String) vtypes.get(i)).equals("cf")) {
				pst.setString((i + 1),
						randGen.getFixedString(len, false, 5));
			}
			else if (((String) vtypes.get(i)).equals("cv")) {
				pst.setString((i + 1),
						randGen.getVariableString(len, false, 5));
			}
			else if (((String) vtypes.get(i)).equals("d")) {
				pst.setBigDecimal((i + 1),
						randGen.getBigDecimal(5));
			}
			else if (((String) vtypes.get(i)).equals("B")) {
				pst.setBoolean((i + 1),
						randGen.getBoolean());
			}
			else if (((String) vtypes.get(i)).equals("D")) {
				pst.setDate((i + 1),
						randGen.getDate());
			}
			else if (((String) vtypes.get(i)).equals("T")) {
				pst.setTime((i + 1),
						randGen.getTime());
			}
			else if (((String) vtypes.get(i)).equals("DT")) {
				pst.setTimestamp((i + 1),
						randGen.getTimestamp());
			}
			else if (((String) vtypes.get(i)).equals("DTTZ")) {
				pst.setString((i + 1),
						randGen.getTimestampTZ());
			}
			else if (((String) vtypes.get(i)).equals("b")) {
				// These are always the same six bytes in the platform default charset, whatever
				// recid or len is.
				String paramBytes = new String("ABCDEF");
				byte[] parambData = new byte[paramBytes.length()];
				parambData = paramBytes.getBytes();
				pst.setBytes((i + 1), parambData);
			}
			else if (((String) vtypes.get(i)).equals("bl")) {
                        
				// The stream length is declared as 25000, and the name passed to getBlob carries
				// the thread ID, for example testblob2 for thread 2.
				pst.setBinaryStream((i + 1),
						randGen.getBlob("testblob"+threadID.trim(),25000), 25000);
			}
			else if (((String) vtypes.get(i)).equals("cl")) {

				pst.setAsciiStream((i + 1),
						randGen.getClob("testclob"+threadID.trim(),25000), 25000);
			}

			// Array types
			else if (((String) vtypes.get(i)).substring(0,2).equals("Ac")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				String fixstr = randGen.getFixedString(len, true, 0, nelem);
				pst.setString((i + 1), fixstr);
			}
			else if (((String) vtypes.get(i)).substring(0,2).equals("Ai")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString((i + 1), randGen.getInteger(nelem));
			}
			else if (((String) vtypes.get(i)).substring(0,2).equals("Al")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString((i + 1), randGen.getBigint(nelem));
			}
			else if (((String) vtypes.get(i)).substring(0,2).equals("AB")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString((i + 1), randGen.getBoolean(nelem));
			}
			else if (((String) vtypes.get(i)).substring(0,2).equals("Ad")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString((i + 1), randGen.getBigDecimal(nelem, 2));
			}
			else if (((String) vtypes.get(i)).substring(0,2).equals("AD") && !((String) vtypes.get(i)).startsWith("ADT")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString((i + 1), randGen.getDate(nelem));
			}
			else if (((String) vtypes.get(i)).substring(0,2).equals("AT")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString((i + 1), randGen.getTime(nelem));
			}
			else if (((String) vtypes.get(i)).startsWith("ADT") && !((String) vtypes.get(i)).startsWith("ADTTZ")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(3));
				pst.setString((i + 1), randGen.getTimestamp(nelem));
			}
			else if (((String) vtypes.get(i)).startsWith("ADTTZ")) {
				int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(5));
				pst.setString((i + 1), randGen.getTimestampTZ(nelem));
			}
			else {
				// An unknown code leaves its parameter unbound and only logs.
				logMessage("Not implemented type!");
			}
		}
	}

	/**
	 * Executes each semicolon-terminated statement of a script on con, inside the caller's open
	 * transaction, since it never commits. The argument nodefine selects change<threadID>.sql, for
	 * example change3.sql for thread 3; any other value is used as the path. Errors are logged and
	 * not rethrown, so the caller carries on, and the statements after a failing one are not run.
	 */
	public void doSchemaChange(Connection con, String EXECFILE)
	{
		// Create the statement
		PreparedStatement subpst = null;
		String subphase = "";
		String SQLStmt = "";
		String SQLFILE = "change"+threadID.trim()+".sql";
		String str = "";
		String subSQL = "";
		// Create buffered reader to read sql file
		BufferedReader in = null;


		try
		{
			if (EXECFILE.equalsIgnoreCase("nodefine")) {
			in = new BufferedReader(new FileReader(SQLFILE));}
			else { in = new BufferedReader(new FileReader(EXECFILE)); }
			// Read through file line by line
			while ((str = in.readLine()) != null)
			{
				// Remove extra whitespace from file
				subSQL = str.trim();

				// Skip to the next line if entire statement not found
				if (!subSQL.endsWith(";"))
				{
					// Lines are joined with a space until one ends in ';', so "alter table t"
					// followed by "add c int;" becomes "alter table t add c int"; any text after
					// the file's last semicolon is never executed.
					SQLStmt=SQLStmt + subSQL + " ";
					continue;
				}
				// Remove last character from statement
				subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
				SQLStmt = SQLStmt+subSQL;
				logMessage(SQLStmt);
				subpst=con.prepareStatement(SQLStmt);
				subphase="executeUpdate";
				subpst.executeUpdate();
				subpst.close();
				// Reset so that the next statement starts empty.
				SQLStmt="";
			}
			// All done, close buffer
			in.close();
		}
		catch (SQLException ex)
		{
			logMessage("Got SQLException in doSchemaChange");
			logMessage("SQL Exception received while " + subphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
			System.out.println("Got SQLException in doSchemaChange: " + ex.getMessage());
			System.out.println(ex.getErrorCode());

		}
		catch (Exception e)
		{
			logMessage("doSchemaChange, Unexpected exception when" + subphase);
			System.out.println("doSchemaChange, Unexpected exception when" + subphase);
			e.printStackTrace();


		}
	}

	// Do inserts
	public void doInsert(Connection con,
						 PreparedStatement pst,
						 boolean commitFlag,
						 int transize,
                         RandomGenerator randGen,
						 int len,
						 String typesText,
						 String twoclientinst)
	{
		String subphase = "";
		int serrorcode = 0;
		boolean stopflag = false;
		Vector vtypes = new Vector();
		int recid;
		String token = "";
		// Type codes are split on commas only, so spaces stay inside a token: "i, cv" yields "
		// cv", which matches no code in doSetTypes.
		StringTokenizer typeTokens = new StringTokenizer(typesText);
		File fexist;
		// The loop checks for this file, relative to the working directory, before every record;
		// creating it stops the inserting clients.
		fexist=new File("endflagfile");




		// Loop through the type tokens
		while (typeTokens.hasMoreTokens()) {
			// Translate the string into a token
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}

		// Record ids start at 1, and the client-specific blocks below run only when recid is 1,
		// that is, right after the first insert.
		recid = 1;
		// Loop until the end signal file is found or an error occurs
		while ((!fexist.exists()) && (!stopflag)) {
			try {
				// Clients other than 3 insert rows; client 3 takes the else branch and leaves the
				// loop after one pass.
				if (!threadID.trim().equals("3") ) {
					subphase = "Set type";
					// Set the types
					doSetTypes(pst, vtypes, randGen, recid, len, "insert");

					// Execute the update
					subphase = "insert record " + Integer.toString(recid);
					pst.executeUpdate();

					// Thread 1 makes its first rendezvous call here, while threads 2 and 3 make
					// theirs right after connecting in run. Thread 1's second call matches thread
					// 2's call after change1.sql and thread 3's first call in doInsert.
					if ((threadID.trim().equals("1")) && (recid ==1) ) {
						logMessage("Client 1 done inserting 1 record, now client 2,3 proceeds ");
						// Client 1 waits here to let client 2,3 proceed
						syncPoint.rendezvous(); 
						logMessage("Client 1 waits here till client 2 finishes create policies");
						// Client 1 waits here to let client 2 finish create policies
						syncPoint.rendezvous(); 
						// Client 1 now to commit/rollback
						logMessage("Clien 1 ends transaction");

						// Thread 1 ends its first-record transaction between its second and third
						// calls, while thread 2's change1.sql work is still uncommitted.
						if (commitFlag)
						{
							subphase = "Commit the work";
							con.commit();
 							logMessage("commit inserting record at: " + Integer.toString(recid));
						}
						else
						{
							subphase = "Rollback the work";
							con.rollback();
							logMessage("rollback inserting record at: " + Integer.toString(recid));
						}

						// The third call matches thread 2's wait before change2.sql, and the
						// fourth matches the call thread 2 makes after change2.sql; thread 1 then
						// keeps inserting and makes its fifth and last call at the end of run.
						logMessage("Client 1 already commit, let client 2 create more policies");
						// Client 1 waits here to let client 2 create more policies
						syncPoint.rendezvous(); 
						logMessage("Client 1 waits here till client 2 finishes create policies 2nd round");
						syncPoint.rendezvous(); 

						logMessage("Client 1 continues to insert but not commit/rollback until crash to test physical undo");


					}


					// Thread 2 runs change1.sql on the same connection while its first inserted
					// row is still pending, so both are in one transaction.
					if ((threadID.trim().equals("2")) && (recid ==1) ) {
						logMessage("Client 2 done inserting 1 record (but not commit), now create many policies");

						// Client 2 now create policy, first round
						doSchemaChange(con,"change1.sql");

						logMessage("Client 2 done create many policies (but not commit), signal for other client(s) to continue");
						// Client 1 to commit
						syncPoint.rendezvous(); 
						logMessage("Client 2 waits here until client 1 commit/rollback");
						syncPoint.rendezvous(); 
						logMessage("Client 2 create more policies");
						// now create more policies
						doSchemaChange(con,"change2.sql");
						logMessage("client 2 done create more policies round 2 (but not commit), signal for other client(s) to continue");
						syncPoint.rendezvous(); 

					    // Option to let client 2 pause here if no inserting from client 2 is desired
                        if (twoclientinst.equalsIgnoreCase("no")) {
                                // With no, thread 2 makes its fifth call here and then keeps
                                // inserting; with yes it makes the fifth at the end of run
                                // instead; any other value makes neither call, so thread 2 makes
                                // four calls to the others' five.
                                logMessage("Client 2 pauses here, just let client 1, 3 continue");
                                syncPoint.rendezvous(); 
						}

						
						logMessage("Client 2 continues to insert but never commit or rollback");



					}


					// Progress is logged every 10 records.
					if (recid % 10 == 0) {
						logMessage("inserting (but not commit) record " + Integer.toString(recid));
					}

                    // Determine if a commit or rollback should be performed
					if ((recid % transize) == 0)
					{
						// With transize 5, records 5, 10, 15 and so on end a transaction by commit
						// or rollback according to commitFlag; with the default of 1 every record
						// does, and this check also runs for record 1 of threads 1 and 2 after
						// their special blocks.
						if (commitFlag)
						{
							subphase = "Commit the work";
							con.commit();
 							logMessage("commit inserting record at: " + Integer.toString(recid));
						}
						else
						{
							subphase = "Rollback the work";
							con.rollback();
							logMessage("rollback inserting record at: " + Integer.toString(recid));
						}
					}
					// The id advances only on the insert path.
					recid++;

				}
				else{ // threadID 3 block
					// Client 3 waits here to let client 2 proceed
					syncPoint.rendezvous();
						// These calls are thread 3's second through fifth. The schema change
						// between its second and third calls runs while thread 2's change1.sql
						// work is uncommitted, and doSchemaChange logs any error rather than
						// rethrowing it.
						logMessage("Client 3 try to change schema like encrypting a table while client 2 does not commit - expect error");
						doSchemaChange(con,"nodefine");
						logMessage("Client 3 pauses here");

						// These three calls do no work; they keep thread 3 in step with the third
						// to fifth calls of threads 1 and 2.
						syncPoint.rendezvous(); 
						syncPoint.rendezvous(); 
						syncPoint.rendezvous(); 

						// Client 3 runs this block only once
						break;
				}; // end else of threadID = 3 block
			}
			catch (SQLException ex) {
				// Any exception stops the loop after logging, leaving the transaction as it is and
				// skipping any rendezvous calls not yet reached.
				serrorcode = ex.getErrorCode();
				logMessage("SQL Exception received while " + subphase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + serrorcode);
				stopflag = true;
			}

			catch (Exception e) {
				logMessage("Unexpected exception when" + subphase);
				stopflag = true;
			}
		}
		// Logged on every exit from the loop, including an error stop and thread 3's break.
		logMessage("Found end signal");
	}

	// Entry point
	public void run()
	{
		// Arguments come as strings from the inherited argList; optional values that are missing
		// stay null here and get defaults further down.
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		String table = null;
		String seedText = null;
		String fields = null;
		String types = null;
		String til = null;
		String trantype = null;
		String transizeText = null;
		String lenText = null;
		String twoclientinst = null;

		RandomGenerator randGen = null;

		Connection con = null;
		PreparedStatement pst = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int defaultLen = 20;

		int seed = 0;
		int transize = 0;
		boolean commitFlag = false;
		String stmtText = "";
		String phase = "";
		String parmTranslated = "";


		// Get the required arguments
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		driverClass = (String)argList.get("driver");
		url = (String)argList.get("url");
		table = ((String)argList.get("table"));
		seedText = ((String)argList.get("seed"));
		lenText = ((String)argList.get("len"));
		fields = ((String)argList.get("fields"));
		types = ((String)argList.get("types"));
		til = ((String)argList.get("TIL"));
		trantype = ((String)argList.get("trantype"));
		transizeText = ((String)argList.get("transize"));
		twoclientinst = ((String)argList.get("twoclientinst"));

		try
		{
			// parmTranslated names the argument being parsed so the catch can report which one
			// failed; for example, len=abc reports len.
			parmTranslated = "len";
			if (lenText != null) {
				len = Integer.parseInt(lenText);
			}

			parmTranslated = "seed";
			if (seedText != null) {
				seed = Integer.parseInt(seedText);
			}

			parmTranslated = "transize";
			if (transizeText != null) {
				transize = Integer.parseInt(transizeText);
			}
		}
		catch (NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " +
							   parmTranslated + " value");
			logMessage("Unable to translate " +
							   parmTranslated + " value");
			// Each early return calls leave to balance the join made in the constructor.
			syncPoint.leave();

			return;
		}

		if (trantype == null)
		{
			trantype = "";
		}
		if (til == null)
		{
			til = "";
		}
		// Anything other than commit or rollback, including a missing value, means commit.
		if (trantype.equalsIgnoreCase("commit"))
		{
			commitFlag = true;
		}
		else if (trantype.equalsIgnoreCase("rollback"))
		{
			commitFlag = false;
		}
		else
		{
			logMessage("No tran type specified, assume commit");
			commitFlag = true;
		}

		// A missing TIL keeps READ_UNCOMMITTED, while an unrecognised value ends this thread.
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
			System.out.println("Thread " + threadID +
							   "Invalid transaction isolation level " +
							   "specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);

			// Leave the rendezvous
			syncPoint.leave();


			return;
		}
		else {
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}


		if ((username.equals("")) ||
				(dbname.equals("")) ||
				(hostname.equals("")) ||
				(service.equals("")) ||
				(driverClass == null) ||
				(url == null) ||
				(table == null)) {
			// All missing items are listed in one message; for example, a missing table and url
			// give " table url".
			String errorString = "sqlencryptverify1 - missing parameters:";

			if (username.equals("")) {
				errorString += " username";
			}

			if (dbname.equals("")) {
				errorString += " dbname";
			}

			if (hostname.equals("")) {
				errorString += " hostname";
			}

			if (service.equals("")) {
				errorString += " service";
			}

			if (table == null) {
				errorString += " table";
			}

			if (driverClass == null) {
				errorString += " driver";
			}

			if (url == null) {
				errorString += " url";
			}

			System.out.println(errorString);
			logMessage(errorString);
			syncPoint.leave();

			return;
		}
	// A len or transize of 0, whether absent or given as 0, falls back to 20 and 1 respectively.
	if (len == 0) {
		logMessage("String length not specified - assuming default bytes " +len);
		len = defaultLen;
}
	if (transize == 0) {
		logMessage("Transaction size not specified - assuming default 1");
		transize = 1;
	}
		// A missing twoclientinst is treated as yes, which decides where thread 2 makes its fifth
		// rendezvous call.
		if (twoclientinst == null) {

		logMessage("twoclientinsert not set - assuming yes");
				twoclientinst = "yes";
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
		logMessage("seed: " + Integer.toString(seed));
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);
		logMessage("twoclientinst: " + twoclientinst);
	

		try {
			// Load the class
			Class.forName(driverClass);

			// Create the connection
			phase = "creating connection";
			con = DriverManager.getConnection(url, username, password);

            logMessage("IS CONNECTED");
			// Set up the connection options
			con.setTransactionIsolation(isolationLevel);
			// With autocommit off, inserts and schema statements stay pending until doInsert
			// commits or rolls back.
			con.setAutoCommit(false);
			// Reads back the level the driver reports instead of assuming the requested one was
			// applied.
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

                	// Threads 2 and 3 make their first rendezvous call here, before inserting;
                	// thread 1 makes its first after its first insert.
                	if ((threadID.trim().equals("2")) || (threadID.trim().equals("3"))) {
						logMessage("Client 2 or 3 connected, but wait here");
                    	// Client 2/3 waits here to let client 1 proceed
                    	syncPoint.rendezvous();
					}

                logMessage("Proceeds to do the insert");	
			if (threadID.trim().equals("2") ) {
        	        logMessage("and encrypt the table");
	        }

			// Generate statement
			randGen = new RandomGenerator(seed);
			StringTokenizer fieldTokens = new StringTokenizer(fields);
			int fcount=0;

			// One placeholder is added per comma-separated field, so the fields id,name give
			// "insert into T (id,name) values (?,?)"; the types argument must list one code per
			// field in the same order.
			stmtText = "insert into " + table + " (" + fields + ") values (";

			while (fieldTokens.hasMoreTokens()) {
				fcount++;
				// Translate the string into a token
				fieldTokens.nextToken(",");
				if (fcount == 1) {
					stmtText += "?";
				}
				else {
					stmtText += (",?");
				}
			}
			stmtText += ")";
			logMessage(stmtText);
			// Create the prepare statement
			phase = "creating prepare statement";
			pst = con.prepareStatement(stmtText);

			doInsert(con,
					 pst,
					 commitFlag,
					 transize,
					 randGen,
					 len,
					 types,
					 twoclientinst);
                     logMessage("Stop inserting");

		}
		catch (SQLException ex) {
			System.out.println("Thread " + threadID + " failed while " + phase +
							   " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		}
		catch (java.lang.ClassNotFoundException fex) {
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
		}

		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		// This cleanup runs whatever the outcome of the block above.
		try
		{
			// Close the statement and the connection
			phase = "Close the statement";
			logMessage("Close the statement");
			pst.close();

			phase = "Close the connection";
			logMessage("Close the connection");
			con.close();
		}
		catch (SQLException ex) {
			System.out.println("Thread " + threadID + " failed while " + phase +
							   " - message: " + ex.getMessage());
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

		logMessage("disconnect");

            // Thread 1's fifth call comes after it has closed its connection; thread 2 makes its
            // fifth call here only when twoclientinst is yes.
            if (threadID.trim().equals("1")) syncPoint.rendezvous(); 
                        if (twoclientinst.equalsIgnoreCase("yes")) {
			if (threadID.trim().equals("2")) syncPoint.rendezvous(); 
                        }

		// Leave the rendezvous
		syncPoint.leave();
		}

}
