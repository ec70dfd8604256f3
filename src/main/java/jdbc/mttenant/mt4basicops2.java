/*
 * Runs one worker thread of a multi-user database load test. The thread reads its settings from
 * argList and connects over plain JDBC or through an XA resource, optionally as user@tenant. It
 * builds one insert, update, delete or select statement from the table and field lists, then
 * drives it across a record range, committing or rolling back every transize records. Threads in
 * the same JVM coordinate through the static fields. They count arrivals, meet at syncPoint, write
 * the "sqlflag" file once and bind or unbind the XA datasource once. Each loop also stops early as
 * soon as a file named "endflagfile" exists in the working directory.
 */
package jdbc.mttenant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;
import jdbc.largedbutils.RandomGenerator;
import jdbc.largedbutils.RandomLob;

public class mt4basicops2 extends ThreadParent {

	// Shared class data
	static int nusercount = 0; // number of threads sync at syncpoint before start
	/**
	 * Lock object for nusercount; run() increments the counter under it after joining syncPoint
	 * and resets it to 0 under it after the first rendezvous.
	 */
	static Integer nusercountSync = new Integer(0); // synchronization object
												// for usercount
	static Rendezvous syncPoint = new Rendezvous();
	
	/**
	 * Becomes true the first time a thread passes the second rendezvous in run(), so that
	 * launchsignal runs once per JVM; guarded by clientflagSync.
	 */
	static boolean clientflag = false; // set to true if all client is ready	
	static Integer clientflagSync = new Integer(0);
	
	/**
	 * Stream and writer used only by launchsignal to create the "sqlflag" file.
	 */
	static FileOutputStream f = null;
	static PrintWriter fHandle = null;

	/**
	 * Guards bindingDone, unbindingDone and helper, so that the first XA thread binds the
	 * datasource and the first finishing XA thread unbinds it.
	 */
	static final Integer syncObj = new Integer(0);
	/**
	 * Set once the JTAHelper datasource is bound; later XA threads skip binding and reuse helper.
	 */
	static boolean bindingDone = false;
	static boolean unbindingDone = false;
	static JTAHelper helper = null;
	/**
	 * Serializes driver loading and DriverManager.getConnection for regular connections, so
	 * threads connect one at a time.
	 */
	static Integer connectSync = new Integer(0);
	
	// Utilities
	public String localRandomString(int len) {
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ";	

		String returnVal = "";
		// A new unseeded Random is created on each call, so results do not follow the seed
		// parameter used by RandomGenerator.
		Random randomGen = new Random();
		for (int i = 0; i < len; i++) {
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal += (randomChars.charAt(stridx));
		}
		return returnVal;
	    }
	
	/**
	 * Creates or truncates the file "sqlflag" in the working directory and writes one line,
	 * marking that all SQL clients have started.
	 */
	private void launchsignal () {
		try {
			f = new FileOutputStream ("sqlflag");
			fHandle = new PrintWriter(f);
		}
		catch (java.io.FileNotFoundException fi)
		{
			System.err.println("Unexpected out file create error: "+fi.getMessage());
			// The thread leaves syncPoint before the process exits if the flag file cannot be
			// created.
			syncPoint.leave();
			System.exit(1);
		}
		// write message to the file handle
		fHandle.println ("All SQL clients are running");
		fHandle.flush();
		fHandle.close();
	}

	/**
	 * Commits or rolls back the plain connection depending on commitFlag; recid is used only in
	 * the log line. SQL errors are logged and not rethrown, so the calling loop keeps running.
	 */
	public void endRegTran(Connection con, boolean commitFlag, int recid ) {
		String subphase = null;

		try {
	    	if (commitFlag) {
				 subphase = "Commit the work";
				 con.commit();
				 logMessage("Done commit at " +recid);
	    	} else {
				 subphase = "Rollback the work";
				 con.rollback();
				 logMessage("Done rollback at " +recid);
	    	}
		 }
	    	 // Handle any errors that might have occurred.
	    	 catch (SQLException ex) {
				 // subphase tells which of the two steps failed, because both share this handler.
				 logMessage("SQL Exception received while "+ subphase);
				 logMessage("SQLState: " + ex.getSQLState());
				 logMessage("Message:  " + ex.getMessage());
				 logMessage("Error Code:   " + ex.getErrorCode());
	    	 }
	}

	/**
	 * Completes one XA branch with a two-phase sequence: end with TMSUCCESS, prepare, then commit
	 * or roll back. Callers start the same xid again afterwards, so the branch must be fully
	 * completed here.
	 */
	public void endXaTran(XAResource xaRes, Xid xid, boolean commitFlag, int recid ) {
		String subphase = null;

		try {
	     	subphase = "End XA resource";
	     	logMessage ("End resource transaction");
		 // end must come before prepare; it detaches this thread's work from the branch.
		 xaRes.end(xid, XAResource.TMSUCCESS);
		
		 subphase = "Preapre XA resource";
		 logMessage ("Prepare resource");
		 xaRes.prepare(xid);
		
		 if (commitFlag) {
			 subphase = "Commit the work";
			 // The second argument false asks for a two-phase commit, matching the prepare call
			 // above.
			 xaRes.commit(xid, false);
			 logMessage("Done xa commit at " +recid);
		 } else {
			 subphase = "Rollback the work";
			 xaRes.rollback(xid);
			 logMessage("Done xa rollback at " +recid);
		 }
		}
	     catch (XAException xe) {
		 System.out.println ("XAException received at "+subphase);
		 logMessage ("XAException received at "+subphase);
		 xe.printStackTrace();
	    	 }
	}


	// Statement execution
	public void doSetTypes (PreparedStatement pst, Vector vtypes, RandomGenerator randGen, 
					RandomLob randGenLob,int recid, int len, String task, long setid, long groupid, String tnname) throws SQLException {
	    
	    	// Binds one parameter per entry in vtypes, with parameter index i+1. Positions 0, 1,
	    	// 2, 6 and 19 are fixed whatever their type code. They take setid, groupid and tnname,
	    	// and then that tenant prefix plus a fixed or variable random string. Every other
	    	// position is bound according to its type code.
	    	for (int i = 0; i < vtypes.size(); i++) {
			if (i == 0) {
		    	pst.setLong(i+1, setid);
			} else if (i == 1) {
			pst.setLong(i+1, groupid);
			} else if (i == 2) {
			pst.setString(i+1, tnname);
			} else if (i == 6) {
			// The tenant prefix is the decimal setid, decimal groupid and tnname joined; setid 3,
			// groupid 7, tnname "T1" give "37T1".
			String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
			pst.setString(i+1, ptenant + randGen.getFixedString(len, false, 5));
			} else if (i == 19) {
			String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
			pst.setString(i+1, ptenant + randGen.getVariableString(len, false, 5));
			} else if (((String)vtypes.get(i)).equals("i")) {
		    	pst.setInt(i+1, recid);
			} else if (((String)vtypes.get(i)).equals("iv")) {
		    	pst.setInt(i+1, randGen.getInteger());
			} else if (((String)vtypes.get(i)).equals("l")) {
		    	pst.setLong(i+1, randGen.getBigint());
			} else if (((String)vtypes.get(i)).equals("c")) {
		    		// Code "c" writes a readable marker, for example "Insert Rec 12" when task is
		    		// insert and recid is 12.
		    		if (task.equalsIgnoreCase("insert"))
			    		pst.setString (i+1,"Insert Rec " + Integer.toString(recid));
		    		else if (task.equalsIgnoreCase("update"))
			    		pst.setString (i+1,"Update Rec " + Integer.toString(recid));
		    		else 
			    		pst.setString (i+1,"XXXXXXXXXX " + Integer.toString(recid));
			} else if (((String)vtypes.get(i)).equals("cf")) {
		    	pst.setString(i+1, randGen.getFixedString(len, false, 5));
			} else if (((String)vtypes.get(i)).equals("cfl")) {
		    	// Code "cfl" asks for a fixed string 10000 characters longer than len.
		    	pst.setString(i+1, randGen.getFixedString(len+10000, false, 5));
			} else if (((String)vtypes.get(i)).equals("cv")) {
		   	pst.setString(i+1, randGen.getVariableString(len, false, 5));
			} else if (((String)vtypes.get(i)).equals("d")) {
		    	pst.setBigDecimal(i+1, randGen.getBigDecimal(5));
			} else if (((String)vtypes.get(i)).equals("B")) {
		    		pst.setBoolean(i+1, randGen.getBoolean());
			} else if (((String)vtypes.get(i)).equals("D")) {
		    		pst.setDate(i+1, randGen.getDate());
			} else if (((String)vtypes.get(i)).equals("T")) {
		    		pst.setTime(i+1, randGen.getTime());
			} else if (((String)vtypes.get(i)).equals("DT")) {
		    		pst.setTimestamp(i+1, randGen.getTimestamp());
			} else if (((String)vtypes.get(i)).equals("DTTZ")) {
		    		pst.setString(i+1, randGen.getTimestampTZ());
			} else if (((String)vtypes.get(i)).equals("b")) {
		    	// Code "b" always binds the same 16 bytes, the ASCII characters of this string.
		    	String paramBytes    = "0123456789ABCDEF";
		    	byte[] parambData = new byte[paramBytes.length()];
		    	parambData  = paramBytes.getBytes();
		    	pst.setBytes(i+1, parambData);
			} else if (((String)vtypes.get(i)).startsWith("bl")) {
				// Codes "bl<n>" and "cl<n>" carry the LOB size after two letters; "bl5000" streams
				// 5000 bytes from randGenLob keyed by the tenant prefix.
				String blkey = (String) vtypes.get(i);
				String blsize = blkey.substring(2);
				String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
		    		pst.setBinaryStream (i+1, randGenLob.getBlob(Integer.parseInt(blsize), ptenant), Integer.parseInt(blsize));
			} else if (((String)vtypes.get(i)).startsWith("cl")) {
				String clkey = (String) vtypes.get(i);
				String clsize = clkey.substring(2);
				String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
		    		pst.setAsciiStream (i+1, randGenLob.getClob(Integer.parseInt(clsize), ptenant), Integer.parseInt(clsize));
			} else if (((String)vtypes.get(i)).substring(0,2).equals("Ac")) {
		    		int alen = 18;
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(2));
		    		String fixstr = randGen.getFixedString(alen, false, 0, nelem);
				pst.setString(i+1, fixstr);
			} else if (((String)vtypes.get(i)).substring(0,2).equals("Ai")) {
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getInteger (nelem));
			} else if (((String)vtypes.get(i)).substring(0,2).equals("Al")) {
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBigint (nelem));
			} else if (((String)vtypes.get(i)).substring(0,2).equals("AB")) {
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBoolean (nelem));
			} else if (((String)vtypes.get(i)).substring(0,2).equals("Ad")) {
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getBigDecimal (nelem,2));
			} else if (((String)vtypes.get(i)).substring(0,2).equals("AD") && !((String)vtypes.get(i)).startsWith("ADT")) {
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getDate (nelem));
			} else if (((String)vtypes.get(i)).substring(0,2).equals("AT")) {
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(2));
				pst.setString(i+1, randGen.getTime (nelem));
			} else if (((String)vtypes.get(i)).startsWith("ADT") && !((String)vtypes.get(i)).startsWith("ADTTZ")) {
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(3));
				pst.setString(i+1, randGen.getTimestamp (nelem));
			} else if (((String)vtypes.get(i)).startsWith("ADTTZ")) {
		    		// The count follows the five letters ADTTZ, so "ADTTZ4" gives 4.
		    		int nelem = Integer.parseInt (((String)vtypes.get(i)).substring(5));
				pst.setString(i+1, randGen.getTimestampTZ (nelem));
		    	} else {
		    	// Unknown codes leave the parameter unbound; the miss is only logged.
		    	logMessage("Not implemented type!");
		    	}
	    	}
	}

	/**
	 * Inserts records start..end, with recid as the record number. The work is ended (committed or
	 * rolled back) whenever recid is a multiple of transize. For example start 1, end 25 and
	 * transize 10 end the work after 10 and 20, and run ends the work for records 21 to 25.
	 */
	public void doInsert (Connection con, String contype, PreparedStatement pst, int start, int end, int transize,
					boolean commitFlag, RandomGenerator randGen, RandomLob randGenLob,int len, String typesText, String task,
					long setid, long groupid, String tnname, int pause, XAResource xaRes, Xid xid){
		// Each record is bound and executed in turn. At every multiple of transize the work is
		// ended and, for XA, the branch is started again so later inserts have one to join. Any
		// SQLException or other exception stops the loop with no retry.
		String subphase="";
		int serrorcode = 0;
		boolean stopflag = false;
		// Checked before each record; creating this file from outside stops the loop at the next
		// iteration.
		File fexist = new File("endflagfile");
		Vector vtypes = new Vector();
		String token = "";
		StringTokenizer typeTokens = new StringTokenizer(typesText);
		while (typeTokens.hasMoreTokens()) {
		    	// nextToken(",") makes the comma the delimiter for this and later calls, so
		    	// "i,cf,cv" yields the three codes i, cf and cv.
		    	token = typeTokens.nextToken(",");
		    	vtypes.add(token);
		}

		logMessage("Start inserting...");
		
		// executing statements
		for (int recid = start; recid <= end && !stopflag && !fexist.exists(); recid++) {
			try {
				subphase = "Set type at record "+ Integer.toString(recid);
				doSetTypes (pst, vtypes, randGen, randGenLob, recid, len, task, setid, groupid, tnname);

				subphase = "Execute Update at record " + Integer.toString(recid);
				pst.executeUpdate();

				// With transize 4 and start 1, the work ends after records 4, 8, 12 and so on.
				// run() ends whatever is left after the last boundary.
				if (recid % transize == 0) {
					if (contype.equalsIgnoreCase("xa")) {
						endXaTran (xaRes, xid, commitFlag, recid);

						subphase = "Restart xa resource";
						// Restarting the branch right away keeps one active XA branch, which the
						// next inserts and run()'s final endXaTran rely on.
						xaRes.start(xid, XAResource.TMNOFLAGS);
					} else {
						endRegTran (con, commitFlag, recid);
					}
					
					// The optional pause is taken only at transaction boundaries, not after every
					// record.
					if (pause > 0) {
						logMessage ("pause for " + pause + " milliseconds");
						try  {
							Thread.sleep(pause);
				    			} catch (Exception sleepE) { 
						}
					}
				}

			}
	
			// Handle any errors that might have occurred.
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
		    		logMessage("SQL Exception received while " + subphase);
		    		logMessage("SQLState: " + ex.getSQLState());
				logMessage("Message:  " + ex.getMessage());
		    		logMessage("Error Code:   " +serrorcode);
				// Any SQL error ends the insert run; the records after it are not attempted.
				stopflag = true;
			}
		 	catch (Exception e) {
				logMessage("Unexpected exception when" +subphase);
				stopflag = true;
			}
		}
		logMessage("Finish inserting...");
	}

	/**
	 * Same loop shape as doInsert, but a lock failure retries the same record instead of stopping.
	 * types arrives with stype appended, so the last parameter fills the where clause.
	 */
	public void doUpdate (Connection con, String contype, PreparedStatement pst, int start,
				int end, int transize, boolean commitFlag, RandomGenerator randGen,
				RandomLob randGenLob, int len, String typesText, String task,long setid,
				long groupid, String tnname, int pause, XAResource xaRes, Xid xid) {
		String subphase = "";
		int serrorcode = 0;
		// Counts consecutive lock failures on the current record; it is reset to 0 after a success
		// or after giving up.
		int retry = 0;
		boolean stopflag = false;
		File fexist = new File("endflagfile");
		Vector vtypes = new Vector();
		String token = "";
		StringTokenizer typeTokens = new StringTokenizer(typesText);
		while (typeTokens.hasMoreTokens()) {
		    	token = typeTokens.nextToken(",");
		    	vtypes.add(token);
		}
		
		logMessage("Start updating...");
		
		// executing statements
		int recid = start; 
		while (recid <= end && !stopflag && !fexist.exists()){
			try {
				// On a retry the parameters are not rebound, so the statement runs again with the
				// values already bound; a new bind would also draw new random values.
				if (retry == 0) {
					subphase = "Set type at record "+ Integer.toString(recid);
					doSetTypes (pst, vtypes, randGen, randGenLob, recid, len, task, setid, groupid, tnname);
				}

				subphase = "Execute Update";
				pst.executeUpdate();

				if (recid % transize == 0) {
					if (contype.equalsIgnoreCase("xa")) {
						endXaTran (xaRes, xid, commitFlag, recid);

						subphase = "Restart xa resource";
						xaRes.start(xid, XAResource.TMNOFLAGS);
					} else {
						endRegTran (con, commitFlag, recid);
					}
					
					if (pause > 0) {
						logMessage ("pause for " + pause + " milliseconds");
						try  {
							Thread.sleep(pause);
				    			} catch (Exception sleepE) { 
						}
					}
				}
				// recid advances only here or after 1000 failed tries, so a lock failure repeats
				// the same record at once, with no delay.
				retry = 0;
				recid++;

			}
	
			// Handle any errors that might have occurred.
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
		    		// Only this error code, which the log reports as a lock failure, is retried;
		    		// any other SQL error stops the loop.
		    		if (serrorcode == -210015) {
					retry += 1;
					logMessage("can't get lock, try: "+Integer.toString(retry) + " at recid " + Integer.toString(recid));						
					// After 1000 lock failures in a row the record is skipped and the loop moves
					// on.
					if (retry >= 1000) {
			    				logMessage("SQL Exception received while " + subphase);
			    				logMessage("SQLState: " + ex.getSQLState());
				    			logMessage("Message:  " + ex.getMessage());
		    					logMessage("Error Code:   " +serrorcode);
						recid++;
						retry = 0;
						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
				else {
					logMessage("SQL Exception received while " + subphase);
			   		logMessage("SQLState: " + ex.getSQLState());
					logMessage("Message:  " + ex.getMessage());
					logMessage("Error Code:   " +serrorcode);
					stopflag = true;
				}
			}
		 	catch (Exception e) {
				logMessage("Unexpected exception when" +subphase);
				stopflag = true;
			}
		}
		logMessage("Finish updating...");
	}	
	
	/**
	 * Deletes each recid in start..end through "delete ... where sfield = ?". It ends the work
	 * every transize records and uses the same lock retry and skip rule as doUpdate.
	 */
	public void doDelete (Connection con, String contype, PreparedStatement pst, int start,
				int end, int transize, boolean commitFlag, int pause, XAResource xaRes, Xid xid) {
		String subphase = "";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;
		File fexist = new File("endflagfile");
		
		logMessage("Start deleting...");
		
		// executing statements
		int recid = start; 
		while (recid <= end && !stopflag && !fexist.exists()){
			try {
				if (retry == 0) {
					subphase = "Set type at record "+ Integer.toString(recid);
			    		// Parameter 1 is the only placeholder in the delete statement and receives
			    		// the record number.
			    		pst.setInt(1,recid);
				}

				subphase = "Execute Update";
				pst.executeUpdate();

				if (recid % transize == 0) {
					if (contype.equalsIgnoreCase("xa")) {
						endXaTran (xaRes, xid, commitFlag, recid);

						subphase = "Restart xa resource";
						xaRes.start(xid, XAResource.TMNOFLAGS);
					} else {
						endRegTran (con, commitFlag, recid);
					}
					
					if (pause > 0) {
						logMessage ("pause for " + pause + " milliseconds");
						try  {
							Thread.sleep(pause);
				    			} catch (Exception sleepE) { 
						}
					}
				}
				retry = 0;
				recid++;

			}
	
			// Handle any errors that might have occurred.
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
		    		if (serrorcode == -210015) {
					retry += 1;
					logMessage("can't get lock, try: "+Integer.toString(retry) + " at recid " + Integer.toString(recid));						
					if (retry >= 1000) {
				    			logMessage("SQL Exception received while " + subphase);
			    				logMessage("SQLState: " + ex.getSQLState());
				    			logMessage("Message:  " + ex.getMessage());
		    					logMessage("Error Code:   " +serrorcode);
						recid++;
						retry = 0;
						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
				else {
					logMessage("SQL Exception received while " + subphase);
			   		logMessage("SQLState: " + ex.getSQLState());
					logMessage("Message:  " + ex.getMessage());
					logMessage("Error Code:   " +serrorcode);
					stopflag = true;
				} 
			}
		 	catch (Exception e) {
				logMessage("Unexpected exception when" +subphase);
				stopflag = true;
			}
		}
		logMessage("Finish deleting...");
	}

	/**
	 * Runs the single-row select for each recid and writes every returned row to a per-thread text
	 * file. BLOB and CLOB data also go in full to separate files. The work ends every transize
	 * records, and with cycle set the loop keeps wrapping around the range.
	 */
	public void doSelectEach (Connection con, String contype, PreparedStatement pst, int start,
				int end, int transize, boolean commitFlag, String tnname, String table, boolean cycle, 
				int pause, XAResource xaRes, Xid xid) {
		String subphase = "";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;
		File fexist = new File("endflagfile");
		int recid = start; 
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int nCols = 0;
		int localType = 0;
		FileOutputStream fout = null;
		PrintWriter fHandle = null;
		FileOutputStream cfos = null;
		FileOutputStream bfos = null;
		boolean ClobFileFlag = false;
		boolean BlobFileFlag = false;

		// open file
		try  {
			// The file name combines tenant, table and trimmed thread id, for example
			// T1_orders_Thr3.out. If opening fails, the loop still runs.
			fout= new FileOutputStream(tnname+"_"+table+"_Thr" + threadID.trim() + ".out");
			fHandle = new PrintWriter(fout);
		} catch (Exception FileException) {
			logMessage ("Can't open file!!!");
		}

		logMessage ("Start selecting...");
		// With cycle true, recid never passes end, so only the end flag file or an error stops
		// this loop.
		while (recid <= end && !stopflag && !fexist.exists()){
			try {
				if (retry == 0) {
					subphase = "Set type at record "+ Integer.toString(recid);
			    		pst.setInt(1,recid);
				}
				subphase = "Execute Query at " + Integer.toString(recid);
				rs = pst.executeQuery();
				rsmd = rs.getMetaData();
				nCols = rsmd.getColumnCount();
				// Columns are separated by tabs and each row ends with a newline; LOB columns show
				// their first 20 characters inline.
				while (rs.next()) {
					for (int i = 1; i <= nCols; i++) {
						localType = rsmd.getColumnType(i);
						if ( localType == java.sql.Types.BLOB ) {
							// The BLOB file is opened the first time a BLOB column appears; the
							// flag keeps it open for all later rows.
							if (!BlobFileFlag) {
								bfos = new FileOutputStream(tnname+"_"+table+"_Thr" + threadID.trim() + ".bmp");
								BlobFileFlag = true;
							}
							subphase = "getBlob at " + Integer.toString(recid);
							Blob bl = rs.getBlob(i);

							// The whole BLOB is read into memory, and its length is cast to int
							// for getBytes.
							byte[] data = bl.getBytes(1l, (int) bl.length());

							// print the first 20 bytes out
							String value = new String (data);
							// The bytes are decoded with the platform default charset just to
							// print the first 20 characters.
							fHandle.print (value.substring(0,20)+"\t");			
							fHandle.flush();

							// write to the output file
							bfos.write(data);
							bfos.flush();
							bl = null;
							data = null;
						} else if ( localType == java.sql.Types.CLOB ) {
							if (!ClobFileFlag) {
								cfos = new FileOutputStream(tnname+"_"+table+"_Thr" + threadID.trim() + ".txt");
								ClobFileFlag = true;
							}
							subphase = "getClob at " + Integer.toString(recid);
							Clob cl = rs.getClob(i);

							// print the first 20 bytes out
							fHandle.print (cl.getSubString(1l, 20) + "\t");			
							fHandle.flush();
		
							// convert to String
							String scl = cl.getSubString(1l, (int) cl.length());

							// write to the output file
							subphase = "write to the output file";
							// The full CLOB text is appended to the shared .txt file, encoded with
							// the default charset.
							cfos.write(scl.getBytes());
							cfos.flush();
							cl = null;
						} else {
							// Other column types are printed as their getString value; SQL NULL
							// prints as "null".
							fHandle.print(rs.getString(i)+ "\t");
							fHandle.flush();
						}
					} // end for loop
						fHandle.println();
						fHandle.flush();
				}

				if (recid % transize == 0) {
					if (contype.equalsIgnoreCase("xa")) {
						endXaTran (xaRes, xid, commitFlag, recid);

						subphase = "Restart xa resource";
						xaRes.start(xid, XAResource.TMNOFLAGS);
					} else {
						endRegTran (con, commitFlag, recid);
					}
					if (pause > 0) {
						logMessage ("pause for " + pause + " milliseconds");
						try  {
							Thread.sleep(pause);
				    			} catch (Exception sleepE) { 
						}
					}
				}

				retry = 0;
				// With start 1, end 3 and cycle set, the records go 1, 2, 3, 1, 2, 3 and so on.
				// Without cycle, recid becomes 4 and the loop ends.
				if (++recid > end && cycle == true) {
					recid = start;
					logMessage ("end of range, re-cycle to select from start");
					fHandle.println ("end of range, re-cyle to select from start");
				}
				// The result set is closed only after a successful pass; a failed query leaves it
				// to the retry or stop path.
				rs.close();
			}
			// Handle any errors that might have occurred.
			catch (SQLException ex) {
				serrorcode = ex.getErrorCode();
		    		// The lock retry rule from doUpdate applies here, so a select blocked 1000
		    		// times skips to the next record.
		    		if (serrorcode == -210015) {
					retry += 1;
					logMessage("can't get lock, try: "+Integer.toString(retry) + " at recid " + Integer.toString(recid));						
					if (retry >= 1000) {
				    			logMessage("SQL Exception received while " + subphase);
			    				logMessage("SQLState: " + ex.getSQLState());
				    			logMessage("Message:  " + ex.getMessage());
			    				logMessage("Error Code:   " +serrorcode);
						recid++;
						retry = 0;
						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
				else {
					logMessage("SQL Exception received while " + subphase);
					logMessage("SQLState: " + ex.getSQLState());
					logMessage("Message:  " + ex.getMessage());
					logMessage("Error Code:   " +serrorcode);
					stopflag = true;
				} 
			}
		 	catch (Exception e) {
				logMessage("Unexpected exception when" +subphase);
				stopflag = true;
			}
		}
		// The text file, and the LOB files if any were opened, are closed once after the loop
		// ends.
		fHandle.close();
		if (BlobFileFlag) {
			try {bfos.close(); } catch (Exception be) { 
				logMessage("can't close blob file");
			}
		}

		if (ClobFileFlag) {
			try {cfos.close(); } catch (Exception fe) { 
				logMessage("can't close clob file");
			}
		}
		logMessage("Finish selecting...");
	}

	/**
	 * Runs the statement once and dumps every row to the same per-thread files as doSelectEach. It
	 * then ends the work once, with 0 as the record number in the log, and restarts the XA branch.
	 */
	public void doSelectAll (Connection con, String contype, PreparedStatement pst,
				boolean commitFlag, String tnname, String table, XAResource xaRes, Xid xid) {
		String subphase = "";
		boolean stopflag = false;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int nCols = 0;
		int localType = 0;
		FileOutputStream fout = null;
		PrintWriter fHandle = null;
		FileOutputStream cfos = null;
		FileOutputStream bfos = null;
		boolean ClobFileFlag = false;
		boolean BlobFileFlag = false;
		
		logMessage ("Starting selecting ...");
		// open file
		try {
			// Opening the files is inside the try, so a failure here is handled by the Exception
			// handler below and nothing is queried.
			fout= new FileOutputStream(tnname+"_"+table+"_Thr" + threadID.trim() + ".out");
			fHandle = new PrintWriter(fout);
			
			// executing statement
			subphase = "Execute Query";
			// The statement has no parameters; run() built either an ordered full select or a
			// between start and end range select.
			rs = pst.executeQuery();
			rsmd = rs.getMetaData();
			nCols = rsmd.getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= nCols; i++) {
					localType = rsmd.getColumnType(i);
					if ( localType == java.sql.Types.BLOB ) {
						if (!BlobFileFlag) {
								bfos = new FileOutputStream(tnname+"_"+table+"_Thr" + threadID.trim() + ".bmp");
								BlobFileFlag = true;
							}
						subphase = "getBlob";
						Blob bl = rs.getBlob(i);

						byte[] data = bl.getBytes(1l, (int) bl.length());

						// print the first 20 bytes out
						String value = new String (data);
						fHandle.print (value.substring(0,20)+"\t");			
						fHandle.flush();

						// write to the output file
						bfos.write(data);
						bfos.flush();
						bl = null;
						data = null;
					} else if ( localType == java.sql.Types.CLOB ) {
						if (!ClobFileFlag) {
								cfos = new FileOutputStream(tnname+"_"+table+"_Thr" + threadID.trim() + ".txt");
								ClobFileFlag = true;
							}
						subphase = "getClob";
						Clob cl = rs.getClob(i);

						// print the first 20 bytes out
						fHandle.print (cl.getSubString(1l, 20) + "\t");			
						fHandle.flush();
	
						// convert to String
						String scl = cl.getSubString(1l, (int) cl.length());

						// write to the output file
						subphase = "write to the output file";
						cfos.write(scl.getBytes());
						cfos.flush();
						cl = null;
					} else {
						fHandle.print(rs.getString(i)+ "\t");
						fHandle.flush();
					}
				}
				fHandle.println() ;
				fHandle.flush();
			}

			// The XA branch is restarted after ending so that run()'s final endXaTran has an
			// active branch to end.
			if (contype.equalsIgnoreCase("xa")) {
				endXaTran (xaRes, xid, commitFlag, 0);

				subphase = "Restart xa resource";
				xaRes.start(xid, XAResource.TMNOFLAGS);
			} else {
				endRegTran (con, commitFlag, 0);
			}

			// close result set
			rs.close();
			// These closes are skipped if any earlier step throws.
			fHandle.close();
			if (BlobFileFlag)
				bfos.close();
			if (ClobFileFlag)
				cfos.close();
		}
	
		// Handle any errors that might have occurred.
		catch (SQLException ex) {
		    // Any failure stops the whole dump after logging; no retry is made.
		    logMessage("SQL Exception received while " + subphase);
		    logMessage("SQLState: " + ex.getSQLState());
		    logMessage("Message:  " + ex.getMessage());
		    stopflag = true;
		}
		 catch (Exception e) {
			logMessage("Unexpected exception when" +subphase);
			stopflag = true;
		}
		logMessage ("Finish selecting...");
	}
	
	/**
	 * Runs the whole thread: parse and check parameters, join syncPoint, connect, and wait for all
	 * users. It then builds the statement, meets the other threads again, signals readiness, runs
	 * the chosen task, ends the remaining work, closes, leaves syncPoint and unbinds for XA.
	 */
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
		String task = null;
		String startText = null;
		String endText = null;
		String fields = null;
		String types = null;
		String sfield = "nothing";
		String stype = "notype";
		String til = null;
		String transizeText = null;
		String commitText = null;
		String cycleText = null;
		String pauseText = null;
		String lenText = null;
		String setidText = null;
		String groupidText = null;
		String nuserText = null;
		String user = null;
		String tnname = null;
		String alphabet = null;

		RandomGenerator randGen = null;
		RandomLob randGenLob = null;
		String contype = null;
	 	XAConnection xaCon = null;
		XAResource xaRes = null;
		Xid xid = null;

		Connection con = null;
		PreparedStatement pst = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int pause = 0;
		int nuser = 0;
		int defaultLen = 20;
		int transize = 0;
		int seed = 0;
		int start = 0;
		int end = 0;
		long setid = 0;
		long groupid = 0;
		boolean commitFlag = false;
		boolean cycle = false;
		String stmtText = "";

		String phase = "";
		String parmTranslated = "";
	   
		// Grab the parameters
		username = (String) argList.get("$username");
	      	// Missing keys give null; numeric texts are parsed below and keep 0 when absent.
	      	password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		driverClass = (String) argList.get("driver");
		url = (String) argList.get("url");
		nuserText = (String) argList.get("nuser");
	
		table = (String) argList.get("table");
		seedText = (String) argList.get("seed");
		task = (String) argList.get("task");
		startText = (String) argList.get("start");
		endText = (String) argList.get("end");	
		lenText = (String) argList.get("len");
	
		pauseText = (String) argList.get("pause");
		setidText = (String) argList.get("setid");
		groupidText = (String) argList.get("groupid");
		tnname = (String) argList.get("tnname");
		fields = (String) argList.get("fields");
		types = (String) argList.get("types");
		sfield = (String) argList.get("sfield");
		stype = (String) argList.get("stype");
		til = (String) argList.get("TIL");
		transizeText = (String) argList.get("transize");
		commitText = (String) argList.get("commit");
		cycleText = (String) argList.get("cycle");
		user = (String) argList.get("user");
		alphabet = (String) argList.get("alphabet");
		contype = (String) argList.get("contype");
	
		try {
			parmTranslated = "user";
			// The "user" key, when present, replaces $username for the connection.
			if (user != null)
		    		username = user;

			parmTranslated = "len";
			if (lenText != null)
		    		len = Integer.parseInt(lenText);

			parmTranslated = "pause";
			if (pauseText != null)
		    		pause = Integer.parseInt(pauseText);
	
			parmTranslated = "seed";
			if (seedText != null)
		    		seed = Integer.parseInt(seedText);

			parmTranslated = "transaction size";
			if (transizeText != null)
		    		transize = Integer.parseInt (transizeText);

			parmTranslated = "start record";
			if (startText != null)
		    		start= Integer.parseInt(startText);

			parmTranslated = "end record";
			if (endText != null)
		    		end = Integer.parseInt (endText);

			parmTranslated = "set id";
			if (setidText != null)
		    		setid = Long.parseLong (setidText);

			parmTranslated = "group id";
			if (groupidText != null)
		    		groupid = Long.parseLong (groupidText);

			parmTranslated = "set nuser";
			if (nuserText != null)
		    		nuser = Integer.parseInt (nuserText);
		} // try

		catch (NumberFormatException e) {
			// parmTranslated names the field whose text failed to parse; the thread returns before
			// joining syncPoint, so no leave is needed.
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}

		// Only the presence of these keys matters; any value, even "false", turns the flag on.
		if (commitText != null) commitFlag = true;
		if (cycleText != null) cycle = true;

		if (til == null) til = "";
		// RU, RC, RR and S pick the matching JDBC level, case-insensitively. An empty or missing
		// TIL keeps READ UNCOMMITTED, and any other text makes the thread return.
		if (til.equalsIgnoreCase ("RU")) isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase ("RC")) isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase ("RR")) isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase ("S")) isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		 else if (!til.equals ("")) {
			System.out.println ("Thread " + threadID+ "Invalid transaction isolation level " +
							    "specified: " + til);
			logMessage ("Invalid transaction isolation level specified: " +til);
			return;
		}	
		 else {
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// All these checks run before syncPoint.join, so a thread that returns here is never
		// counted in nusercount.
		if (username.equals("") || dbname.equals("") || 
				hostname.equals("") || service.equals("") || 
				driverClass == null || url == null || nuserText == null || 
				table == null || task == null || pause < 0) {
		    	String errorString = "sqlencryptverify1 - missing parameters:";
		    	if (username.equals(""))
				errorString = errorString + " username";
		    	if (dbname.equals(""))
				errorString = errorString + " dbname";
		    	if (hostname.equals(""))
				errorString = errorString + " hostname";
		    	if (service.equals(""))
				errorString = errorString + " service";
		    	if (nuserText == null || nuserText.equals(""))
				errorString = errorString + " nuser";
		    	if (table == null )
				errorString = errorString + " table";
		    	if (task == null )
				errorString = errorString + " task";
		    	if (driverClass == null )
				errorString = errorString + " driver";
		    	if (url == null )
				errorString = errorString + " url";
		    	if (pause < 0 )
				errorString = errorString + " pause";
		    	System.out.println(errorString);
		    	logMessage(errorString);
		    	return;
		}

		// A len of 0 or less falls back to 20 characters for the generated strings.
		if (len <= 0) {
		    	logMessage ("String length not specified - assuming default bytes " + defaultLen);
		    	len = defaultLen;
		}

		// transize of at least 1 keeps "recid % transize" in the loops from dividing by zero; 1
		// ends the work after every record.
		if (transize <= 0) {
		    	logMessage ("Invalid or Unspecified transaction size - assuming 1");
		    	transize = 1;
		}

		if (tnname == null) {
		    	tnname = "Default";
		}

		// Only "regular" and "xa" are accepted, case-insensitively, and a missing value means
		// regular.
		if (contype == null) {
		    	contype = "regular";
		} else if (contype.equalsIgnoreCase ("xa") || contype.equalsIgnoreCase ("regular")) {
		} else {
		    	logMessage ("Invalid connection type, please choose regular or xa");
		    	return;
		}

		// printout the value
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
		logMessage("Commit: " + commitFlag);
		logMessage("Cycle: " + cycle);
		logMessage("Transaction size: " + transize);
		logMessage("Connection type: " +contype);

		// Joining and counting happen under one lock, so every thread that joins is counted
		// exactly once.
		synchronized (nusercountSync) {
			syncPoint.join();
			nusercount++;
			logMessage ("Join syncPoint and increase nusercount to " +nusercount);
		}

		try {
		   	// Setup and instantiate the JDBC driver,
			// either as a regular or an xa connection
			if (contype.equalsIgnoreCase("regular")) {
				// Only one thread at a time loads the driver and opens a connection.
				synchronized (connectSync) {
					logMessage("Enter synchronized block");
					try {
						Class.forName(driverClass);
	
				    		// Create the connection.
						phase = "creating connection";
						// A non-default tenant logs in as username@tnname, for example scott@T1.
						if (tnname.equalsIgnoreCase("Default")) 
							con = DriverManager.getConnection(url, username, password);
						else 
							con = DriverManager.getConnection(url, username + "@" + tnname, password);
						logMessage("IS CONNECTED using regular connection");
					} // try
					// Handle any errors that might have occurred.
					catch (SQLException subex) {
				    		System.out.println  ("Thread " + threadID+ " failed while " + phase + 
							 " - message: " + subex.getMessage());
				    		logMessage("SQL Exception received while " + phase);
				    		logMessage("SQLState: " + subex.getSQLState());
				    		logMessage("Message:  " + subex.getMessage());
				    		logMessage("Error Code:   " +subex.getErrorCode());
					} // catch

					// Handle any errors that might have occurred.
				 	catch (ClassNotFoundException subfex){
				    		System.out.println("Unable to instantiate JDBC driver");
				    		logMessage("Unable to instantiate JDBC driver");
					}

					// Debugging
					catch (Exception sube) {
				    		System.out.println("Unexpected exception received");
						logMessage("Unexpected exception received");
						sube.printStackTrace();
					}
					logMessage("Leave synchronized block");
				}

				// Set Transaction isolation level
				phase = "set connection attributes";
				// If connecting failed above, con is still null here and the call throws, which
				// the outer handlers catch. Autocommit is turned off because the loops end the
				// work themselves.
				con.setTransactionIsolation(isolationLevel);
				con.setAutoCommit(false);
			} else {
				// create or get connection			
				synchronized (syncObj) {
					logMessage("Enter synchronized block");
					// Only the first XA thread creates the JTAHelper and binds the datasource.
					// Later threads reuse the static helper.
					if (bindingDone == false) {
						try
						{
							helper = new JTAHelper ();
							logMessage("Binding datasource");
							if (tnname.equalsIgnoreCase("Default")) 
								helper.bindDataSource ("progress", dbname, hostname, service, username, password);
							else 
								helper.bindDataSource ("progress", dbname, hostname, service, username + "@" + tnname, password);;
							// The spy settings send driver tracing for this datasource to
							// xaspy.log.
							helper.setDataSourceSpyAttributes ("progress", dbname, "xaspy.log", true, true);
							logMessage("Bound datasource");
							bindingDone = true;
						}
						catch (NamingException ne){
							logMessage ("Naming exception binding DataSource");
							System.out.println("Naming exception binding DataSource");
							// These bind failures return after leaving syncPoint, because this
							// thread has already joined and been counted.
							syncPoint.leave ();
							return;
						}
						catch (NumberFormatException nfe) {
							logMessage ("Invalid numeric value supplied to DataSource");
							System.out.println ("Invalid numeric value supplied to DataSource");
							syncPoint.leave ();
							return;
						}
						catch (IllegalArgumentException iae) {
							logMessage ("Illegal argument supplied to DataSource");
							System.out.println ("Illegal argument supplied to DataSource");
							syncPoint.leave ();
							return;
						}

		  			}
  
                                        // Get xa connection
                                        if (tnname.equalsIgnoreCase("Default"))
                                            xaCon = helper.getXAConnection (dbname, username, password);
                                        else
                                            xaCon = helper.getXAConnection (dbname, username + "@" + tnname, password);
                                        // Get connection
					phase = "creating  connection from xa connection";
					// Each XA thread gets its own XAConnection from the shared helper and a
					// Connection from it, still inside the syncObj lock.
					con = xaCon.getConnection();
					logMessage("IS CONNECTED using xa connection");
					logMessage("Leave synchronized block");
				}	

				// Set Transaction isolation level
				phase = "set connection attributes";
				con.setTransactionIsolation(isolationLevel);
				con.setAutoCommit(false);

				// Get resource 
				phase = "creating xa resource";
				// The XAResource comes from this thread's own XAConnection and controls the branch
				// for its connection.
				xaRes = xaCon.getXAResource();

				// Get xid 
				phase = "get xid";
				// threadID must parse as an integer after trimming; together with dbname it builds
				// this thread's branch id.
				xid = helper.getXid (Integer.parseInt(threadID.trim()), dbname);
			}
	
	     		// The level is read back from the driver and logged, since the driver may use a
	     		// different level than the one requested.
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
	    		} // end of switch

			// wait until all users have joined the syncPoint
			while (nusercount < nuser) {
				// The loop above polls every 2 ms until the count reaches nuser. With nuser 0 or
				// less it does not wait at all.
				try {
		    			Thread.sleep (2);
				} catch (Exception sleepE) {
				}
			}
			logMessage (nusercount + " users all join syncPoint");

			// The count is reset only after this rendezvous, so a thread still polling above does
			// not see 0 and wait again.
			syncPoint.rendezvous(); // wait for all users
			// reset nusercount to 0
			synchronized(nusercountSync) {
				nusercount = 0;
			}

			// Both generators use the same seed, so threads given the same seed produce the same
			// data sequence.
			randGen = new RandomGenerator (seed);
			if (alphabet != null)
		    		randGen.setAlphabet(alphabet);
			randGenLob = new RandomLob (seed);

			StringTokenizer fieldTokens = new StringTokenizer(fields);
			if (contype.equalsIgnoreCase("xa")) {
				phase = "Start xa resource";
				// The XA branch is started once here before any statement runs; the task loops
				// restart it after each boundary.
				xaRes.start(xid, XAResource.TMNOFLAGS);
			}

			// creating statement
			if (task.equalsIgnoreCase ("insert")) {
				int fcount = 0;
				// With fields "a,b,c" this builds "insert into T (a,b,c) values (?,?,?)", one
				// placeholder per comma-separated field.
				stmtText = "insert into " + table + " ("+ fields + ") values (";
				while (fieldTokens.hasMoreTokens()) {
					fcount++;
					fieldTokens.nextToken(",");
					if (fcount == 1)
						stmtText = stmtText + "?";
					else
						stmtText = stmtText + ",?";
				}
				stmtText = stmtText + ")";

			} else if (task.equalsIgnoreCase ("update")) {
				int fcount = 0;
				// With fields "a,b" and sfield "id" this becomes "update T set a = ?, b = ? where
				// id =?".
				stmtText = "update " + table + " set ";
				while (fieldTokens.hasMoreTokens()) {
					fcount++;
					String t = fieldTokens.nextToken(",");
					if (fcount == 1)
						stmtText = stmtText + t +" = ?";
					else
						stmtText = stmtText + ", " + t+" = ?";			
				}
			
				stmtText = stmtText + " where " + sfield + " =?"; 

			} else if (task.equalsIgnoreCase ("delete")) {
				// Delete and selecteach have one placeholder, filled with recid by the task
				// method.
				stmtText = "delete from " + table + " where " + sfield + " = ?"; 

			} else if (task.equalsIgnoreCase("selecteach")) {
				stmtText = "select " + fields + " from " + table + " where " +
						  sfield + " = ?"; 
			} else if (task.equalsIgnoreCase("selectall")){
				// Any task name not matched above falls into the range select below and is run
				// through doSelectAll.
				stmtText = "select " + fields + " from " + table +
					    " order by " + sfield; 
			} else {
				// default = select w/range
				stmtText = "select " + fields + " from " + table + 
						    " where " + sfield + " between " + 
						    Integer.toString(start) + " and " + 
						    Integer.toString(end) +
						    " order by " + sfield;
			}
			logMessage (stmtText);
	
			logMessage ("rendezvous here !!!");
			// Second rendezvous: statements are built before it, and the flag file is written just
			// after it.
			syncPoint.rendezvous();

			synchronized(clientflagSync) {
				logMessage("enters synchronized");
				// Only the first thread through this block calls launchsignal; the others see
				// clientflag already true.
				if (clientflag == false) {
					logMessage("signal that all clients are ready to run");
					clientflag = true;
					launchsignal ();
				}
				logMessage("leave synchronized");
			}		

			// create prepare statement
			phase = "creating prepare statement";
			pst = con.prepareStatement(stmtText);
	
			// executing statement with parameters
			if (task.equalsIgnoreCase("insert")) {
				// must add tenant column in stream for the *lob data type
				doInsert (con, contype, pst, start, end, transize, commitFlag, randGen, randGenLob, 
					len, types, task, setid, groupid, tnname, pause, xaRes, xid);
			} else if (task.equalsIgnoreCase("update")) {
				// Appending stype gives one more type code than there are set fields, and it binds
				// the where clause parameter.
				types = types + "," + stype;
				doUpdate (con, contype, pst, start, end, transize, commitFlag, randGen, randGenLob, len, types, 
						    task, setid, groupid, tnname, pause, xaRes, xid);
			} else if (task.equalsIgnoreCase("delete")){
				// Delete needs no data generators, only the record number for its placeholder.
				doDelete (con, contype, pst, start, end, transize, commitFlag, pause, xaRes, xid);
			} else if (task.equalsIgnoreCase("selecteach")) {
				doSelectEach(con, contype, pst, start, end, transize, commitFlag, tnname, table, 
							    cycle, pause, xaRes, xid);
			} else {
				// Both selectall and the range select run here, since neither has a parameter to
				// bind.
				doSelectAll(con, contype, pst, commitFlag, tnname, table, xaRes, xid);
			}

			// The work after the last transize boundary is ended here, as at each boundary.
			if (contype.equalsIgnoreCase("xa")) {
				// end is used only as the record number in the log; this ends the branch or
				// transaction still open after the task method returns.
				endXaTran (xaRes, xid, commitFlag, end);
			} else {
				endRegTran (con, commitFlag, end);
			}
		}

		// Handle any errors that might have occurred.
		catch (SQLException ex) {
		    	System.out.println  ("Thread " + threadID+ " failed while " + phase + 
						     " - message: " + ex.getMessage());
		    	logMessage("SQL Exception received while " + phase);
		    	logMessage("SQLState: " + ex.getSQLState());
		    	logMessage("Message:  " + ex.getMessage());
		    	logMessage("Error Code:   " +ex.getErrorCode());
		} // catch

		catch (Exception e) {
		    	System.out.println("Unexpected exception received");
		    	logMessage("Unexpected exception received");
		    	e.printStackTrace();
		}

			// Close all db handles.
		try {
		    	phase = "Close the statement";
		    	// Close runs whether or not the task succeeded. If pst or con was never set, the
		    	// call throws and the handlers below catch it.
		    	pst.close ();
	
		    	phase = "Close the connection";
		    	con.close ();
		}

		catch (SQLException ex) {
		    	System.out.println  ("Thread " + threadID+ " failed while " + phase + 
						     " - message: " + ex.getMessage());
		    	logMessage("SQL Exception received while " + phase);
		    	logMessage("SQLState: " + ex.getSQLState());
		    	logMessage("Message:  " + ex.getMessage());
		    	logMessage("Error Code:   " +ex.getErrorCode());
		} // catch

		catch (Exception e) {
		    	System.out.println("Unexpected exception received");
		    	logMessage("Unexpected exception received");
		    	e.printStackTrace();
		}

		logMessage("disconnect");
		// The thread leaves syncPoint after closing, matching the join made before connecting.
		syncPoint.leave();

		if (contype.equalsIgnoreCase ("xa")) {
			synchronized (syncObj) {
				// Only the first XA thread to finish unbinds the datasource; later threads see
				// unbindingDone and skip it.
				if (unbindingDone == false) {
					try {
		        			logMessage("Unbind datasource");
				        	helper.unbindSources (dbname);
				        	unbindingDone = true;
					} catch (NamingException ne) {
						logMessage ("Naming exception unbind DataSource");
						return;
					}
				}
			}
        	}
	}
}
