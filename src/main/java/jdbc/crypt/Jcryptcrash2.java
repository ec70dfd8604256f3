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

public class Jcryptcrash2 extends ThreadParent {
	   
	/**
	 * Static so every client thread in the process shares one rendezvous point; the calls to
	 * rendezvous() across clients only line up because they all use this same object.
	 */
	static Rendezvous syncPoint = new Rendezvous();  // used to synchronize between threads

	public Jcryptcrash2() {		
		// Each instance joins the shared rendezvous when built, so every exit path of run() has to
		// reach syncPoint.leave(), or the other clients may wait on this one.
		syncPoint.join();
	}

	////////////////////////////////////////////////
	// localRandomString
	//
	// Produce a string of random characters
	////////////////////////////////////////////////
	public String localRandomString(int len) {

		// The alphabet has 62 characters. Random is created per call and unseeded, so results are
		// independent of the seed parameter.
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 

		String returnVal = "";
		Random randomGen = new Random();

		for (int i = 0; i < len; i++) {
			int stridx = randomGen.nextInt(randomChars.length());

			returnVal += randomChars.charAt(stridx);
		}

		return returnVal;
	}

	public void doSetTypes(PreparedStatement pst, Vector vtypes, RandomGenerator randGen, int recid, int len, String task) throws SQLException {
		
		String paramBytes;
		byte[] parambData;
		int nelem;
		String fixstr;

		for (int i = 0; i < vtypes.size(); i++) {
			// JDBC parameters are 1-based, so type i binds to placeholder i+1. The order of types
			// must match the order of fields.
			if (((String) vtypes.get(i)).equals("i"))
				pst.setInt(i + 1, recid);
			else if (((String) vtypes.get(i)).equals("iv"))
				pst.setInt(i + 1, randGen.getInteger());
			else if (((String) vtypes.get(i)).equals("l"))
				pst.setLong(i + 1, randGen.getBigint());
			else if (((String) vtypes.get(i)).equals("c"))
				if (task.equalsIgnoreCase("insert")) 
					pst.setString(i + 1, "Insert Rec " + Integer.toString(recid));
				else if (task.equalsIgnoreCase("update")) 
					pst.setString(i + 1, "Update Rec " + Integer.toString(recid));
				else 
					pst.setString(i + 1, "XXXXXXXXXX " + Integer.toString(recid));

			else if (((String) vtypes.get(i)).equals("cf"))
				pst.setString(i + 1, randGen.getFixedString(len, false, 5));
			else if (((String) vtypes.get(i)).equals("cv"))
				pst.setString(i + 1, randGen.getVariableString(len, false, 5));
			else if (((String) vtypes.get(i)).equals("d"))
				pst.setBigDecimal(i + 1, randGen.getBigDecimal(5));
			else if (((String) vtypes.get(i)).equals("B"))
				pst.setBoolean(i + 1, randGen.getBoolean());
			else if (((String) vtypes.get(i)).equals("D"))
				pst.setDate(i + 1, randGen.getDate());
			else if (((String) vtypes.get(i)).equals("T"))
				pst.setTime(i + 1, randGen.getTime());
			else if (((String) vtypes.get(i)).equals("DT"))
				pst.setTimestamp(i + 1, randGen.getTimestamp());
			else if (((String) vtypes.get(i)).equals("DTTZ"))
				pst.setString(i + 1, randGen.getTimestampTZ());
			else if (((String) vtypes.get(i)).equals("b")) {
				// Type "b" always binds the same six bytes and does not vary per record.
				paramBytes = "ABCDEF";
				parambData = new byte[paramBytes.length()];

				parambData = paramBytes.getBytes();
				pst.setBytes(i + 1, parambData);
			} else if (((String) vtypes.get(i)).equals("bl")) {
				// The stream length passed to JDBC matches the 25000 requested from the generator.
				// The name is suffixed with the thread id so concurrent clients get separate
				// names.
				pst.setBinaryStream(i + 1, randGen.getBlob("testblob"
						+ threadID.trim(), 25000), 25000);
			} else if (((String) vtypes.get(i)).equals("cl")) {
				pst.setAsciiStream(i + 1, randGen.getClob("testclob"
						+ threadID.trim(), 25000), 25000);
			} else if (((String) vtypes.get(i)).substring(0, 2).equals("Ac")) {
				// For array codes the digits after the two-letter prefix give the element count;
				// for example, "Ac3" gives nelem 3. A non-numeric suffix throws
				// NumberFormatException.
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				fixstr = randGen.getFixedString(len, true, 0, nelem);
				pst.setString(i + 1, fixstr);
			} else if (((String) vtypes.get(i)).substring(0, 2).equals("Ai")) {
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getInteger(nelem));
			} else if (((String) vtypes.get(i)).substring(0, 2).equals("Al")) {
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getBigint(nelem));
			} else if (((String) vtypes.get(i)).substring(0, 2).equals("AB")) {
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getBoolean(nelem));
			} else if (((String) vtypes.get(i)).substring(0, 2).equals("Ad")) {
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getBigDecimal(nelem, 2));
			} else if (((String) vtypes.get(i)).substring(0, 2).equals("AD") && !((String) vtypes.get(i)).startsWith("ADT")) {
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getDate(nelem));
			} else if (((String) vtypes.get(i)).substring(0, 2).equals("AT")) {
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getTime(nelem));
			} else if (((String) vtypes.get(i)).startsWith("ADT") && !((String) vtypes.get(i)).startsWith("ADTTZ")) {
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(3));
				pst.setString(i + 1, randGen.getTimestamp(nelem));
			} else if (((String) vtypes.get(i)).startsWith("ADTTZ")) {
				nelem = Integer.parseInt(((String) vtypes.get(i)).substring(5));
				pst.setString(i + 1, randGen.getTimestampTZ(nelem));
			} else 
				logMessage("Not implemented type!");
		}
	}

	public void RunUtility() {
		Process p = null;
		String subphase="";
		String os = "";
		String pathname = "";

		try {
			os = System.getProperty("os.name").toLowerCase();
			if (os.indexOf("win") >= 0) {
				subphase="Run the script runutil.bat";
				logMessage("launch command runutil.bat");

				pathname =  System.getProperty("user.dir");

				// On Windows the batch file is found by absolute path under user.dir. Elsewhere
				// "./runutil.sh" is resolved against the process working directory, so the script
				// must sit there.
				p = Runtime.getRuntime().exec(pathname + File.separatorChar + "runutil.bat");
				logMessage("done command runutil.bat");
			}
			else {
				subphase="Run the script runutil.sh";
				logMessage("launch command runutil.sh");

				p = Runtime.getRuntime().exec("./runutil.sh");
				logMessage("done command runutil.sh");
			}
			
		}
		catch (Exception e) { 
		    logMessage("RunUtility, Unexpected exception when"  +  subphase);
		    System.out.println("RunUtility, Unexpected exception when"  +  subphase);
		    e.printStackTrace();		 			
		}

	}
	
	public void doSchemaChange(Connection con) {
		
		PreparedStatement subpst=null;
		String subphase="";
		String SQLStmt = "";
		// Each client reads its own script. Thread "3" reads change3.sql from the working
		// directory.
		String SQLFILE  = "change"+threadID.trim()+".sql";
		String line = "";
		String subSQL="";
		
		BufferedReader in = null;
		
		try {
			// read from the change<threadID>.sql file
			
			in = new BufferedReader(new FileReader(SQLFILE));
			while ((line = in.readLine()) != null) {
				
				subSQL=line.trim();
				// if a SQL statement is not finished yet
				if ( ! subSQL.endsWith(";")) {
					// Lines are joined with one space until a line ends in ";". For example,
					// "ALTER TABLE t" followed by "ENCRYPT;" runs as "ALTER TABLE t ENCRYPT". Text
					// left over at end of file without a ";" is never executed.
					SQLStmt = SQLStmt + subSQL + " ";
				}
				else {  // assume this will always terminated by ; at the end
					// Only the final ";" is removed, because the statement is sent without its
					// terminator.
					subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));
					
					SQLStmt = SQLStmt + subSQL;
					logMessage(SQLStmt);
					subpst = con.prepareStatement(SQLStmt);
					subphase = "executeUpdate";
					subpst.executeUpdate();
					// Each statement is closed before the next one is prepared. An SQLException
					// skips the rest of the file.
					subpst.close();
					
					SQLStmt="";
				}
			}
			in.close();
			
		} catch (SQLException ex) {
			logMessage("Got SQLException in doSchemaChange");
			logMessage("SQL Exception received while " + subphase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
			System.out.println("Got SQLException in doSchemaChange: "+ex.getMessage());
			System.out.println(ex.getErrorCode());		
		}
		catch (Exception e) { 
			logMessage("doSchemaChange, Unexpected exception when"  +  subphase);
			System.out.println("doSchemaChange, Unexpected exception when"  +  subphase);
			e.printStackTrace();		 			
		}
	}
	
	public void doInsert(Connection con, PreparedStatement pst, boolean commitFlag,
			             int transize, RandomGenerator randGen,
			             int len, String typesText, String twoclientinst) {
		String subphase= "";
		int    serrorcode = 0;
		boolean stopflag=false;
		Vector vtypes = new Vector();
		String token = "";
		StringTokenizer typeTokens = new StringTokenizer(typesText);

		File fexist = new File("endflagfile");
				
		// Log messages are always done using the logMessage method.
		// In general we wrap executable code in a try-catch block.
		// If a SQLException error is thrown we catch it, if it's
		// some other kind of error we catch that as well.  This
		// gives best control over logging errors within the program
		// and also to manage how serious errors are handled.

		while (typeTokens.hasMoreTokens()) {
			// Passing "," switches the tokenizer delimiter to comma, so "i,cf,d" gives i, cf, d.
			// Tokens are not trimmed, so the types list must have no spaces around the commas.
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}

		int recid = 1;
		
		// Inserting continues until a file named endflagfile appears in the working directory, or
		// until the first exception sets stopflag.
		while ( (! fexist.exists()) && ! stopflag) {
			try { 
				 // client 3 is set to just rendezvous, so just do it then leave
			
				if (!threadID.trim().equals("3")) {
					subphase = "Set type";
					doSetTypes(pst, vtypes, randGen, recid, len, "insert");
					subphase = "insert record " + Integer.toString(recid);
					pst.executeUpdate();
					
					// if client is 1
					if ((threadID.trim().equals("1")) && (recid == 1)) {
						//1 got here, so signal to client 2
						logMessage("Client 1 done inserting 1 record, now client 2,3 proceeds ");
						
						// The two rendezvous calls here pair with client 2's call after running
						// the utility and client 3's call before its schema change. Adding or
						// removing a call in one client shifts the pairing in all of them.
						syncPoint.rendezvous();                      //Signal for client 2
						logMessage("Client 1 waits here till client 2 signals to continue");
						
						syncPoint.rendezvous();                      //Wait for client 2 to signal
						logMessage("Client 1 continues to insert");
					}
					
					// if client 2
					if ((threadID.trim().equals("2")) && (recid == 1)) {
						logMessage("Client 2 done inserting 1 record (but not commit), now run the utility");
						RunUtility();
						logMessage("Sleep for 10 seconds to make sure the utility is launched");
						try { 
							// exec() returns without waiting for the script to finish, so this
							// pause gives the utility time to start while client 2's insert stays
							// uncommitted.
							Thread.sleep(10000, 0);
					    } 
					    catch(InterruptedException x) {
					    	logMessage(" Error: interrupted while sleeping");
					    }
						
						//2 is done with utility, so signal to client 1 and 3
						logMessage("Client 2 done run the utility (but not commit), signal for client 1, 3 to continue");
						// Releases client 1 and client 3 once the utility has been launched while
						// this transaction is still open.
						syncPoint.rendezvous();
						
						if (twoclientinst.equalsIgnoreCase("no")) {
							// client 2 pause here, just to proceed client 1 and 3
							logMessage("Client 2 pauses here, just let client 1, 3 continue");							
							// With twoclientinst "no", client 2 holds here until another
							// rendezvous releases it, for example client 1's call after it
							// disconnects.
							syncPoint.rendezvous();
						}
						
						logMessage("Client 2 continues to insert but never commit or rollback");
					}
					
					// end the transaction every transize records
					if (recid % transize == 0) {
						if (commitFlag) {
							subphase = "Commit the work";
							con.commit();
							logMessage("commit inserting record at: "+Integer.toString(recid));							
							
						} else {
							subphase = "Rollback the work";
							con.rollback();
							logMessage("rollback inserting record at: "+Integer.toString(recid));							
						}
					}
					
					if (threadID.trim().equals("2") && (recid % 10)  == 0 ) {
						logMessage("inserting (but not commit) record "+ Integer.toString(recid));
					}
					
					recid++;
				}
				else {
					// this must be client 3, just issue schema change command
					syncPoint.rendezvous();
					logMessage("Client 3 try to change schema like encrypting a table while client 2 does not commit - expect error");
					doSchemaChange(con);				 
					logMessage("Client 3 pauses here");
					// Client 3 breaks out after one schema change and never inserts, so its loop
					// makes only this one pass.
					syncPoint.rendezvous();
					break;
				}
			} catch (SQLException ex) {	
					serrorcode = ex.getErrorCode();
					
					logMessage("SQL Exception received while " + subphase);
				    logMessage("SQLState: " + ex.getSQLState());
				    logMessage("Message:  " + ex.getMessage());
				    logMessage("Error Code:   " + serrorcode);
				    // Any failure ends the loop with no retry. The record in progress is neither
				    // committed nor rolled back here.
				    stopflag=true;
				    continue;
			} catch (Exception e) { 
				    logMessage("Unexpected exception when"  +  subphase);
				    stopflag=true;
				    continue;
			}
		}

		logMessage("Found end signal");
	}

	
	//////////////////////////////////////////
	// run
	//
	// Thread run method.  This logic is executed
	// as a separate thread by each client.
	//////////////////////////////////////////
	public void run() {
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
		// READ UNCOMMITTED is used when TIL is empty. Any other unrecognised TIL makes the thread
		// leave without connecting.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int defaultLen = 20;   // length if not specified
		int seed = 0;
		int transize = 0;
		boolean commitFlag = false;

		String stmtText = "";
		String phase = "";
		String parmTranslated = "";
		
		// Get the command line parameters from the common control class.
		// These values are parsed by the common control when the Client
		// class is instantiated.  Parameter names that begin with "$" 
		// are common to all of the tests.
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		// Parameters that are specific to this class like the following
		// do not begin with "$"
		driverClass = (String) argList.get("driver");
		url = (String) argList.get("url");
		table = (String) argList.get("table");
		seedText = (String) argList.get("seed");
		lenText = (String) argList.get("len");
		fields = (String) argList.get("fields");
		types = (String) argList.get("types");
		til = (String) argList.get("TIL");
		trantype = (String) argList.get("trantype");
		transizeText = (String) argList.get("transize");
		twoclientinst = (String) argList.get("twoclientinst");

		// Convert the numeric values.  Log if we hit a problem.
		try {
			parmTranslated = "len";
			if (lenText != null)
				len = Integer.parseInt(lenText);

			parmTranslated = "seed";
			if (seedText != null)
				seed = Integer.parseInt(seedText);

			parmTranslated = "transize";
			if (transizeText != null)
				transize = Integer.parseInt(transizeText);
		} catch (NumberFormatException e) {
			System.out.println("Thread " + threadID
					+ " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			// Leave before returning early so the remaining clients do not wait at a rendezvous
			// this thread will never reach.
			syncPoint.leave();
			return;
		}

		// The specified transaction type string is translated
		// into a boolean value.
		if ("commit".equalsIgnoreCase(trantype))
			commitFlag = true;
		else if ("rollback".equalsIgnoreCase(trantype))
			commitFlag = false;
		else {
			// Any trantype other than commit or rollback is treated as commit.
			logMessage("No tran type specified, assume commit");
			commitFlag = true;
		}

		// The specified transaction isolation level is translated to the
		// numeric transaction isolation level.  A value is defaulted in
		// if the spec didn't include TIL.
		if (til == null)
			til = "";
		if (til.equalsIgnoreCase("RU"))
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S"))
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else if (!til.equals("")) {
			System.out.println("Thread " + threadID + 
			                   "Invalid transaction isolation level " +
				               "specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + 
			            		til);
			syncPoint.leave();
			return;
		} else {
			System.out
					.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// Check for required parameters.  Log entries are written out
		// for parameters that are missing.
		if (username.equals("") || dbname.equals("") || hostname.equals("")
				|| service.equals("") || driverClass == null || url == null
				|| table == null) {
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
			if (driverClass == null)
				errorString += " driver";
			if (url == null)
				errorString += " url";
			System.out.println(errorString);
			logMessage(errorString);
			syncPoint.leave();
			return;
		}

		// If the parameter has a default built in, apply it
		// and log that information
		if (len == 0) {
			logMessage("String length not specified - assuming default bytes "
					+ len);
			len = defaultLen;
		}

		if (transize == 0) {
			logMessage("Transaction size not specified - assuming default 1");
			transize = 1;
		}

		if (twoclientinst == null) {
			// A missing twoclientinst is treated as "yes", which affects both client 2's extra
			// pause and its final rendezvous.
			logMessage("twoclientinsert not set - assuming yes");
			twoclientinst = "yes";
		}
		

		// Log all of the parameter values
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

		////////////////////////////////
		//	Try block
		// Make the database connection.

		try {
			// Instantiate the JDBC driver.
			// Wrap the instantiation in a "try" block and
			// catch exceptions.
			Class.forName(driverClass);
			phase = "creating connection";
			con = DriverManager.getConnection(url, username, password);
			
			logMessage ("IS CONNECTED");
		
			// Set the transaction isolation level for the connection.
			con.setTransactionIsolation(isolationLevel);
			// Autocommit is off, so rows persist only through the explicit commit in doInsert.
			// Client 2 keeps its transaction open on purpose.
			con.setAutoCommit(false);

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
				break;
			}
			
			
			// if we are client 2 or 3, pause in the middle
			if (threadID.trim().equals("2") || threadID.trim().equals("3")) {  				
				logMessage("Client 2 or 3 connected, but wait here");				
				// Clients 2 and 3 block here until client 1 has inserted its first record and
				// reached its first rendezvous in doInsert.
				syncPoint.rendezvous(); //wait for client 1 to signal
			}
			
			logMessage("Proceeds to do the insert");
			if (threadID.trim().equals("2")) {
				logMessage("and run epolicy utility");				
			}
				
			
			// The same seed gives each client the same generated value sequence.
			randGen = new RandomGenerator(seed);

			// Extract each field name in the fields parameter by counting the number of tokens.
			// Construct the insert statement.
			StringTokenizer fieldTokens = new StringTokenizer(fields);

			int fcount = 0;
			// With fields "a,b,c" this builds "insert into T (a,b,c) values (?,?,?)". One
			// placeholder is added per comma-separated field.
			stmtText = "insert into " + table + " (" + fields + ") values (";
			
			while (fieldTokens.hasMoreTokens()) {
				fcount++;
				fieldTokens.nextToken(",");

				if (fcount == 1)
					stmtText += "?";
				else
					stmtText += ",?";
			}
			stmtText += ")";

			// prepare and execute the insert statement
			logMessage(stmtText);
			phase = "creating prepare statement";
			pst = con.prepareStatement(stmtText);

			doInsert(con, pst, commitFlag, transize, randGen, len, types, twoclientinst);  
			
			logMessage("Stop inserting");
		} catch (SQLException ex) {
			// Send a string message
			// Also print out to console for immediate visibility to application issuers.
			System.out.println("Thread " + threadID + " failed while " + phase
					+ " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (java.lang.ClassNotFoundException fex) {
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
		} catch (Exception e) { // all other errors
			// Catch any other errors that may occur.
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		///////////////////////////////////////////////
		// try block
		// release resources.
		try {
			phase = "Close the statement";
			
			logMessage(phase);
			if (pst != null)
				pst.close();

			phase = "Close the connection";
			logMessage(phase);
			if (con != null)
				con.close();
		} catch (SQLException ex) {
			// Send a string message
			// Also print out to console for immediate visibility to application issuers.
			System.out.println("Thread " + threadID + " failed while " + phase
					+ " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
		} catch (Exception e) { // all other errors
			// Catch any other errors that may occur.
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
		}

		logMessage("disconnect");
			
		
		// If this test runs with other scripts
		// and this script is started first, it waits
		// on the other scripts to reach this rendezvous.
				
		// 1 finish, first rendezvous here to release 2
		if (threadID.trim().equals("1"))		
			syncPoint.rendezvous();
				
		// if this test is running by itself,
		// this script waits on another copy of itself to reach
		// this rendezvous.
		if (twoclientinst.equalsIgnoreCase("yes" ) && threadID.trim().equals("2"))   // now it time to wrap up
			syncPoint.rendezvous();

		// Leave the rendezvous.  There is no further interaction
		// with other threads executing this test.
		syncPoint.leave();
	}
}
