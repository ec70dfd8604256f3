/*
 * Runs one numbered client of a multi-client JDBC test. Clients insert generated rows into one
 * table, and some also execute SQL from a per-client file inside the same uncommitted transaction.
 * run reads parameters from argList and opens a connection with auto-commit off. It then builds an
 * insert statement with one placeholder per field and passes it to doInsert, which fills
 * parameters through doSetTypes and commits or rolls back every transize rows. Client IDs 1, 2 and
 * 3 take different paths and meet at calls to the shared syncPoint. Inserting stops when a file
 * named endflagfile exists or an error occurs.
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

/**
 * Each instance is one client thread whose steps depend on the trimmed threadID. IDs "1", "2" and
 * "3" get special steps; any other ID inserts like client 1 but never pauses at syncPoint before
 * its final leave.
 */
public class Jcryptcrash extends ThreadParent
{
	// use a rendezvous object to synchronize with the other clients
	static Rendezvous syncPoint = new Rendezvous();
	public Jcryptcrash()
	{
		// Joining happens at construction, before run executes; each handled exit of run later
		// calls leave to balance it.
		syncPoint.join();
	}
	/**
	 * Builds a string of len characters, each drawn uniformly from the 62 letters and digits in
	 * randomChars, so len 0 or less gives an empty string. A fresh unseeded Random is made per
	 * call, so the result does not follow the seed given to RandomGenerator.
	 */
	public String localRandomString(int len)
	{
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		Random randomGen = new Random();
		for (int i = 0; i < len; i++)
		{
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal = returnVal + randomChars.charAt(stridx);
		}
		return returnVal;
	}
	// set the random input value based on the column type
	public void doSetTypes(PreparedStatement pst, Vector vtypes, RandomGenerator randGen, int recid, int len, String task) throws SQLException
	{
		// Parameter i + 1 gets code i because JDBC parameters are numbered from 1. vtypes must
		// therefore list codes in the same order as the fields in the insert statement built by
		// run.
		for (int i = 0; i < vtypes.size(); i++)
		{
			if (((String)vtypes.get(i)).equals("i"))
			{
				// Binds the current record number, so with recid 7 the column gets 7 and rows stay
				// distinct within one client run.
				pst.setInt(i + 1,recid);
			}
			else if (((String)vtypes.get(i)).equals("iv"))
			{
				pst.setInt(i + 1,randGen.getInteger());
			}
			else if (((String)vtypes.get(i)).equals("l"))
			{
				pst.setLong(i + 1,randGen.getBigint());
			}
			else if (((String)vtypes.get(i)).equals("c"))
			{
				if (task.equalsIgnoreCase("insert"))
				{
					// With recid 7 this gives "Insert Rec 7"; the calls in this class always pass
					// "insert", so the other two texts are not produced from here.
					pst.setString(i + 1,"Insert Rec " + Integer.toString(recid));
				}
				else if (task.equalsIgnoreCase("update"))
				{
					pst.setString(i + 1,"Update Rec " + Integer.toString(recid));
				}
				else
				{
					pst.setString(i + 1,"XXXXXXXXXX " + Integer.toString(recid));
				}
			}
			else if (((String)vtypes.get(i)).equals("cf"))
			{
				pst.setString(i + 1, randGen.getFixedString(len, false, 5));
			}
			else if (((String)vtypes.get(i)).equals("cv"))
			{
				pst.setString(i + 1, randGen.getVariableString(len,false, 5));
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
				// now treat as a string
			{
				pst.setString(i + 1, randGen.getTimestampTZ());
			}
			else if (((String)vtypes.get(i)).equals("b"))
			{
				// Always binds the same six bytes, the characters ABCDEF encoded in the platform
				// default charset.
				String paramBytes = "ABCDEF";
				byte[] parambData = new byte[paramBytes.length()];
				parambData = paramBytes.getBytes();
				pst.setBytes(i + 1, parambData);
			}
			else if (((String)vtypes.get(i)).equals("bl"))
			{
				// The name includes the trimmed thread ID, so client 2 asks for testblob2. 25000
				// is both the size passed to getBlob and the stream length given to JDBC.
				pst.setBinaryStream(i + 1, randGen.getBlob("testblob" + threadID.trim(), 25000), 25000);
			}
			else if (((String)vtypes.get(i)).equals("cl"))
			{
				pst.setAsciiStream(i + 1, randGen.getClob("testclob" + threadID.trim(), 25000), 25000);
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("Ac"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				String fixstr = randGen.getFixedString(len, true, 0, nelem);
				pst.setString(i + 1, fixstr);
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("Ai"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getInteger(nelem));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("Al"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getBigint(nelem));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("AB"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getBoolean(nelem));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("Ad"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getBigDecimal(nelem, 2));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("AD") && !((String)vtypes.get(i)).startsWith("ADT"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getDate(nelem));
			}
			else if (((String)vtypes.get(i)).substring(0, 2).equals("AT"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
				pst.setString(i + 1, randGen.getTime(nelem));
			}
			else if (((String)vtypes.get(i)).startsWith("ADT") && !((String)vtypes.get(i)).startsWith("ADTTZ"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(3));
				pst.setString(i + 1, randGen.getTimestamp(nelem));
			}
			else if (((String)vtypes.get(i)).startsWith("ADTTZ"))
			{
				int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(5));
				pst.setString(i + 1, randGen.getTimestampTZ(nelem));
			}
			else
			{
				// An unknown code of two or more characters leaves its parameter unbound and is
				// only logged.
				logMessage("Not implemented type!");
			}
		}
	}
	public void doSchemaChange(Connection con)
	{
		// read from file and submit to server
		PreparedStatement subpst        = null;
		String subphase      = "";
		String SQLStmt = "";
		// Each client reads its own file from the working directory, e.g. change2.sql for thread
		// 2.
		String SQLFILE = "change" + threadID.trim() + ".sql";
		String str = "";
		String subSQL = "";
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(SQLFILE));
			// Lines are joined with a space until one ends with a semicolon. That line's last
			// semicolon is dropped and the joined text runs as one statement, so "update t" then
			// "set x = 1;" gives "update t set x = 1". Text after the file's last semicolon is
			// never executed.
			while ((str = in.readLine()) != null)
			{
				subSQL = str.trim();
				if (!subSQL.endsWith(";"))
				{
					SQLStmt = SQLStmt + subSQL + " ";
				}
				else
				{
					subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
					SQLStmt = SQLStmt + subSQL;
					logMessage(SQLStmt);
					// Runs on the caller's connection, so with auto-commit off the change joins
					// that connection's open transaction and is not committed here.
					subpst = con.prepareStatement(SQLStmt);
					subphase = "executeUpdate";
					subpst.executeUpdate();
					subpst.close();
					SQLStmt = "";
				}
			}
			in.close();
		}
		catch (SQLException ex)
		{
			// A failure skips the remaining statements in the file. The error is only logged, so
			// the caller carries on exactly as after a successful change.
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
	// do inserts
	public void doInsert(Connection con, PreparedStatement pst, boolean commitFlag, int transize, RandomGenerator randGen, int len, String typesText, String twoclientinst)
	{
		String subphase        = "";
		int serrorcode = 0;
		boolean stopflag = false;
		// Types stored separately
		Vector vtypes = new Vector();
		String token = "";
		// for breaking up the list of types
		StringTokenizer typeTokens = new StringTokenizer(typesText);
		// keep going until the end flag file shows up
		File fexist = new File("endflagfile");
		// put the types in the vector
		while (typeTokens.hasMoreTokens())
		{
			// Passing "," makes the comma the only delimiter, so spaces stay inside tokens. The
			// list "i, c" therefore yields " c", which matches no code.
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}
		// recid starts at 1 and advances only after a row and its commit step succeed. It feeds
		// the i and c codes and the transize test.
		int recid = 1;
		// The flag file is checked in the working directory before each row, so creating
		// endflagfile stops each inserting client after its current row.
		while (!fexist.exists() && !stopflag) 
		{
			try
			{
				// Client 3 inserts nothing. It meets syncPoint, runs change3.sql while client 2's
				// transaction is still open, meets syncPoint again and leaves the loop with break.
				if (threadID.trim().equals("3"))
				{
					// sync up with client 2
					syncPoint.rendezvous();
					logMessage("Client 3 try to change schema like encrypting a table while client 2 does not commit - expect error");
                    doSchemaChange(con);
					logMessage("Client 3 pauses here");
					// signal client 1
					syncPoint.rendezvous();
					break;
				}
				else
				{
					subphase = "Set type";
					doSetTypes(pst, vtypes, randGen, recid, len, "insert");
					subphase = "insert record " + Integer.toString(recid);
					pst.executeUpdate();
					// This check runs after the first row executes but before the commit step.
					// Even with transize 1, client 1's first row is still uncommitted while it
					// waits twice at syncPoint.
					if (threadID.trim().equals("1") && recid == 1)
					{
						// inserting only 1 record and then wait for client 2 to
						// start or finish
						logMessage("Client 1 done inserting 1 record, now client 2,3 proceeds ");
						syncPoint.rendezvous();
						logMessage("Client 1 waits here till client 2 signals to continue");
						syncPoint.rendezvous();
						logMessage("Client 1 continues to insert");
					}

					// Client 2 runs its change file on the same uncommitted transaction right
					// after its first row, then meets the others. With twoclientinst "no", its
					// third and last syncPoint meeting happens here instead of at the end of run.
					if (threadID.trim().equals("2") && recid == 1)
					{
						// inserting only 1 record and then encrypt the table
						// test uncommitted reads
						logMessage("Client 2 done inserting 1 record (but not commit), now encrypt the table");
						doSchemaChange(con);
						logMessage("Client 2 done encrypting the table (but not commit), signal for client 1, 2 to continue");
						syncPoint.rendezvous();
						if (twoclientinst.equalsIgnoreCase("no"))
						{
							logMessage("Client 2 pauses here, just let client 1, 3 continue");
							// pause
							syncPoint.rendezvous();
						}
						logMessage("Client 2 continues to insert but never commit or rollback");
					}
					// A missing or 0 transize was made 1 in run; with transize 5, the work is
					// committed or rolled back after records 5, 10, 15 and so on.
					if (recid % transize == 0)
					{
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
					// Logs progress on every tenth row of client 2, e.g. 10, 20 and 30.
					if (threadID.trim().equals("2") && recid % 10 == 0)
					{
						logMessage("inserting (but not commit) record " + Integer.toString(recid));
					}
					recid++;
				}
			}
			catch (SQLException ex)
			{
				// Failures in doSetTypes, executeUpdate, commit or rollback are logged with the
				// step held in subphase and end the loop. Nothing is rolled back here.
				serrorcode = ex.getErrorCode();
					logMessage("SQL Exception received while " + subphase);
					logMessage("SQLState: " + ex.getSQLState());
					logMessage("Message:  " + ex.getMessage());
					logMessage("Error Code:   " + serrorcode);
					stopflag = true;
			}
			catch (Exception e)
			{
				logMessage("Unexpected exception when" + subphase);
				stopflag = true;
			}
		}
		// Logged on every way out of the loop, including client 3's break and a stop after an
		// error.
		logMessage("Found end signal");
	}
	@Override
	public void run()
	{
		// get the parameters
		String username        = null;
		String password        = null;
		String hostname        = null;
		String service         = null;
		String dbname          = null;
		String driverClass     = null;
		String url             = null;
		String table           = null;
		String seedText        = null;
		String fields          = null;
		String types           = null;
		String til             = null;
		String trantype        = null;
		String transizeText    = null;
		String lenText         = null;
		String twoclientinst   = null;
		RandomGenerator randGen = null;
		Connection con        = null;
		PreparedStatement pst = null;
		// Default level, kept when TIL is missing or empty.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int defaultLen = 20;
		int seed = 0;
		int transize  = 0;
		boolean commitFlag = false;
		String stmtText = "";
		String phase           = "";
		String parmTranslated = "";
		// The four $ values are later compared only with an empty string, never with null. A
		// missing one makes that comparison throw NullPointerException.
		username        = (String)argList.get("$username");
		password        = (String)argList.get("$password");
		dbname          = (String)argList.get("$dbname");
		hostname        = (String)argList.get("$host");
		service         = (String)argList.get("$service");
		driverClass     = (String)argList.get("driver");
		url             = (String)argList.get("url");
		table           = (String)argList.get("table");
		seedText        = (String)argList.get("seed");
		lenText         = (String)argList.get("len");
		fields          = (String)argList.get("fields");
		types           = (String)argList.get("types");
		til             = (String)argList.get("TIL");
		trantype        = (String)argList.get("trantype");
		transizeText    = (String)argList.get("transize");
		twoclientinst    = (String)argList.get("twoclientinst");
		try
		{
			// let's get the len, seed and transize
			parmTranslated = "len";
			// Missing numbers keep 0 and get defaults further down. A non-numeric value ends the
			// client after leaving syncPoint, and parmTranslated names the value that failed.
			if (lenText != null)
			{
				len = Integer.parseInt(lenText);
			}
			parmTranslated = "seed";
			if (seedText != null)
			{
				seed = Integer.parseInt(seedText);
			}
			parmTranslated = "transize";
			if (transizeText != null)
			{
				transize = Integer.parseInt(transizeText);
			}
		}
		catch (NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			syncPoint.leave();
			return;
		}
		// Missing values become empty so the checks below fall through to their defaults: commit
		// for trantype and READ UNCOMMITTED for TIL.
		if (trantype == null)
		{
			trantype = "";
		}
		if (til == null)
		{
			til = "";
		}
		// get the transaction type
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
			// default to commit
			logMessage("No tran type specified, assume commit");
			commitFlag = true;
		}
		// Let's get the transaction isolation level
		if (til.equalsIgnoreCase("RU"))
		{
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		}
		else if (til.equalsIgnoreCase("RC"))
		{
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		}
		else if (til.equalsIgnoreCase("RR"))
		{
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		}
		else if (til.equalsIgnoreCase("S"))
		{
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		}
		else
		{
			// A non-empty unknown TIL, such as RS, ends the client; an empty one falls back to
			// READ UNCOMMITTED.
			if (!til.equals(""))
			{
				System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
				logMessage("Invalid transaction isolation level specified: " + til);
				syncPoint.leave();
				return;
			}
			else
			{
				System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
				logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			}
		}
		if (!((username.equals("")) || (dbname.equals("")) || (hostname.equals("")) || (service.equals("")) || (driverClass == null) || (url == null) || (table == null)))
		{
			// Defaults apply only once connection parameters are present: len 0 becomes 20,
			// transize 0 becomes 1 and a missing twoclientinst becomes yes.
			if (len == 0)
			{
				logMessage("String length not specified - assuming default bytes " + defaultLen);
				len = defaultLen;
			}
			if (transize == 0)
			{
				logMessage("Transaction size not specified - assuming default 1");
				transize = 1;
			}
			if (twoclientinst == null)
			{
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
			try
			{
				// Lets initialize the JDBC driver
				Class.forName(driverClass);
				phase = "creating connection";
				con = DriverManager.getConnection(url, username, password);
				logMessage("IS CONNECTED");
				con.setTransactionIsolation(isolationLevel);
				// With auto-commit off, every inserted row stays in one transaction until doInsert
				// commits or rolls back.
				con.setAutoCommit(false);
				// Reads back the level the connection reports, since a JDBC driver may apply a
				// level other than the one requested; the switch only logs it.
				int currentTIL = con.getTransactionIsolation();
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
				// Clients 2 and 3 make their first syncPoint call here. The inline comment ties
				// this call to client 1 finishing its first row.
				if (threadID.trim().equals("2") || threadID.trim().equals("3"))
				{
					logMessage("Client 2 or 3 connected, but wait here");
					// wait for client 1 to insert
					syncPoint.rendezvous();
				}
				// continue with inserting or encrypt the table
				// either way for client 2
				// insert for client 1
				logMessage("Proceeds to do the insert");
				if (threadID.trim().equals("2"))
				{
				logMessage("and encrypt the table");
				}
				randGen = new RandomGenerator(seed);
				// One placeholder is added per comma-separated token, so table T with fields a,b,c
				// gives "insert into T (a,b,c) values (?,?,?)". types must name the same number of
				// codes.
				StringTokenizer fieldTokens = new StringTokenizer(fields);
				int fcount = 0;
				stmtText = "insert into " + table + " (" + fields + ") values (";
				while (fieldTokens.hasMoreTokens())
				{
					fcount++;
					fieldTokens.nextToken(",");
					if (fcount == 1)
					{
						stmtText = stmtText + "?";
					}
					else
					{
						stmtText = stmtText + ",?";
					}
				}
				stmtText = stmtText + ")";
				logMessage(stmtText);
				phase = "creating prepare statement";
				pst = con.prepareStatement(stmtText);
				// Client 3 also gets this statement, but doInsert leaves the loop without
				// executing it.
				doInsert(con, pst, commitFlag, transize, randGen, len, types, twoclientinst);
				logMessage("Stop inserting");
			}
			catch (SQLException ex)
			{
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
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
			// close the statement, connection
			try
			{
				phase = "Close the statement";
				logMessage("Close the statement");
				pst.close();
				phase = "Close the connection";
				logMessage("Close the connection");
				con.close();
			}
			catch (SQLException ex)
			{
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
				logMessage("Error Code:   " + ex.getErrorCode());
			}
			catch (Exception e)
			{
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
			}
			logMessage("disconnect");
			// release client
			if (threadID.trim().equals("1"))
			{
				syncPoint.rendezvous();
			}
				if (twoclientinst.equalsIgnoreCase("yes") && threadID.trim().equals("2"))
				{
					// release client 3 to start encrypting the table
					syncPoint.rendezvous();
				}
			// Balances the join made in the constructor.
			syncPoint.leave();
		}
		else
		{
			// Lists each missing parameter. The four $ values count as missing only when empty;
			// table, driver and url count only when null.
			String errorString = "sqlencryptverify1 - missing parameters:";
			if (username.equals(""))
			{
				errorString += " username";
			}
			if (dbname.equals(""))
			{
				errorString += " dbname";
			}
			if (hostname.equals(""))
			{
				errorString += " hostname";
			}
			if (service.equals(""))
			{
				errorString += " service";
			}
			if (table == null)
			{
				errorString += " table";
			}
			if (driverClass == null)
			{
					errorString += " driver";
			}
			if (url == null)
			{
				errorString += " url";
			}
			System.out.println(errorString);
			logMessage(errorString);
			syncPoint.leave();
		}
	}
}
