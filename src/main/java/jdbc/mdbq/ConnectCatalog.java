/*
 * Runs as one thread of a multi-threaded JDBC test that attaches two extra databases to a
 * connection as catalogs, then queries the same table in the connection's own database and in each
 * catalog, writing the rows to a per-thread output file. All instances share the static syncPoint,
 * promonflag and promonSync, so their progress is coordinated: thread 2 calls rendezvous() before
 * it connects, matching the rendezvous() thread 1 makes after its first pass of queries. After
 * that pass every thread meets at a second rendezvous, and one thread writes "flagfile" and spins
 * until the file disappears, before all threads query again. Each exit path calls
 * syncPoint.leave() to balance the join() made in the constructor, and the run ends with a commit
 * or rollback and closing the JDBC objects.
 */
package jdbc.mdbq;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class ConnectCatalog extends ThreadParent {
	/**
	 * Static, so every ConnectCatalog built in this JVM joins the same point from its constructor,
	 * and every run() must end by calling leave() on it.
	 */
	static Rendezvous syncPoint = new Rendezvous();
	/**
	 * Set only inside the promonSync block and never reset, so only the first thread to reach that
	 * block writes the flag file and waits; later threads find it true and skip straight to the
	 * second pass.
	 */
	static boolean	  promonflag = false;
	/**
	 * Static lock object shared by all instances; it guards promonflag and is held for the whole
	 * flag-file wait.
	 */
	static Integer	  promonSync = new Integer(0);
	
	/**
	 * Each instance has its own generator; it is read only by makeRandomString.
	 */
	private Random randomGen = new Random(); 

	/**
	 * ConnectCatalog Constructor
	 */
	public ConnectCatalog () {
		/**
		 * The first thread will connect aCatalog1 to database1,
		 * The second thread is blocked until first thread's work is done.
		 * Then the second thread connect aCatalog2 to database2.
		 * The two threads will do the same work, select some data from db1,db2, and sampledb.
		 * Now, since they are same table and same field. 3 db names are prefixed to the statement.
		 */
		syncPoint.join();
	}

	/**
	 * Builds a string of len characters, each picked by nextInt over the 62-character alphabet
	 * below; for example len 3 gives three such characters, and len 0 or less skips the loop and
	 * returns "".
	 */
	private String makeRandomString(int len) {
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";	
		String returnVal = "";
		int stridx;

		for (int i = 0; i < len; i++) {
			stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}
		return returnVal;
	}

	/**
	 * ConnectCatalog ThreadParent override
	 *
	 */
	@Override
	public void run() {
		String	username = null;
		String	password = null;
		String	hostname = null;
		String	service  = null;
		String	dbname	 = null;
		String	driverClass = null;
		String	url  	 = null;

		String	til	 = null;
		String	commitText = null;
		String	shuta1c1Text = null;
		String	table	 = "";
		String	sfield	 = "";
		String	db1 	 = "";
		String	db2 	 = "";
		String	client 	 = "";

		String	catalog1 = "";
		String	catalog2 = "";

		Connection con  = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		Statement st = null;
		PreparedStatement pst = null;

		// Default level, kept when TIL is missing or empty.
		int	isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag = false;
		boolean shuta1c1Flag = false;

		String stText1 = "";
		String stText2 = "";

		String pstText1 = "";
		String pstText2 = "";
		String pstText3 = "";
		ArrayList pstText = new ArrayList();

		String phase = "";

		String parmTranslated = "";
		PrintWriter fHandle = null;
		PrintWriter foutHandle = null;
		File fexist = new File("flagfile");
		int     columnTotal = 0;
		
		// All settings come from argList under these exact keys; a key that is absent gives null.
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname 	 = (String)argList.get("$dbname");
		driverClass=(String)argList.get("driver");
		url	 = (String)argList.get("url");
		hostname = (String)argList.get("$host");
		service  = (String)argList.get("$service");
		til 	 = (String)argList.get("TIL");
        commitText = (String)argList.get("commit");
        shuta1c1Text = (String)argList.get("shuta1c1");
        table  = (String)argList.get("table");
        sfield = (String)argList.get("sfield");
        db1    = (String)argList.get("db1");
        db2    = (String)argList.get("db2");
        client = (String)argList.get("client");

		// Any non-null "commit" value turns on commit, whatever its text, so only leaving the key
		// out makes the run roll back at the end.
		if (commitText != null)
			commitFlag = true;

		// Any non-null "shuta1c1" value sets the flag; it matters only for clients other than
		// "c1", which then skip catalog1.
		if (shuta1c1Text != null)
			shuta1c1Flag = true;

		// A missing or empty TIL keeps READ UNCOMMITTED.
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
			// An unrecognised level leaves the rendezvous and returns, like the other early
			// exits below.
			System.out.println ("Thread "+threadID+"Invalid transaction isolation level specified: "+til);
			logMessage ("Invalid transaction isolation level specified: "+til);
			syncPoint.leave();
			return;
		} else {
			System.out.println ("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// The string settings count as missing only when they equal "", while driver and url count
		// as missing only when null; every missing name is listed in one message before the thread
		// leaves the rendezvous and returns.
		if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") || table.equals("") ||
            sfield.equals("") || db1.equals("") || db2.equals("") || client.equals("") ||
            driverClass == null || url == null) {

			String errorString = "ConnectCatalog - missing parameters:";

			if (username.equals(""))
				errorString += " username";
			if (dbname.equals(""))
				errorString += " dbname";
			if (hostname.equals(""))
				errorString += " hostname";
			if (service.equals(""))
				errorString += " service";
			if (table.equals(""))
				errorString += " table";
			if (sfield.equals(""))
				errorString += " sfield";
			if (db1.equals(""))
				errorString += " db1";
			if (db2.equals(""))
				errorString += " db2";
			if (client.equals(""))
				errorString += " client";
			if (driverClass == null)
				errorString += " driver";
			if (url == null)
				errorString += " url";

			System.out.println (errorString);
			logMessage (errorString);
			
			syncPoint.leave(); 
			return;
		}

		// Catalog names come from the client name, e.g. client "c1" gives catalogs "c1a1" and
		// "c1a2".
		catalog1 = client + "a1";
		catalog2 = client + "a2";
		logMessage ("Username: " + username);
		logMessage ("Database: " + dbname);
		logMessage ("Driver class: "+driverClass);
		logMessage ("URL: "+url);
		logMessage ("Host:     " + hostname);
		logMessage ("Service:  " + service);
		logMessage ("Commit: " + commitFlag);
        logMessage ("Shuta1c1: " + shuta1c1Flag);
        logMessage ("table: " + table);
        logMessage ("sfield: " + sfield);
        logMessage ("auxiliary db1: " + db1);
        logMessage ("auxiliary db2: " + db2);
        logMessage ("client name: " + client);
        logMessage ("catalog name for db1: " + catalog1);
        logMessage ("catalog name for db2: " + catalog2);

	   // threadID is trimmed before the test, so " 2" also matches; only thread 2 makes this call
	   // before connecting.
	   if (threadID.trim().equals("2")) {
		  logMessage ("Must wait here for thread 1 connect first");
		  syncPoint.rendezvous();
	   }

		/* Main JDBC processing section */
		try {
 
   
			/* Load the JDBC driver class */
			Class.forName(driverClass);
			phase = "creating connection";
		    // The connection is opened only after thread 2 has passed its rendezvous, so thread
		    // 1's connect and catalog attaches come first.
		    con = DriverManager.getConnection (url, username, password);

            con.setTransactionIsolation(isolationLevel);
            // With auto-commit off, the catalog connects and all selects belong to one transaction
            // that the final block commits or rolls back.
            con.setAutoCommit( false );

            // The level is read back from the connection and logged, so the log shows what the
            // driver applied rather than what was asked for.
            int currentTIL = con.getTransactionIsolation();
            switch (currentTIL) {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    logMessage ("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;

                case Connection.TRANSACTION_READ_COMMITTED:
                    logMessage ("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                    break;

                case Connection.TRANSACTION_REPEATABLE_READ:
                    logMessage ("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                    break;

                case Connection.TRANSACTION_SERIALIZABLE:
                    logMessage ("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                    break;

                default:
                    logMessage ("Transaction isolation set to nothing");
                    break;
            }

        	// Connect statements for the two catalogs, e.g. db1 "x" and client "c1" give: connect
        	// 'x' as catalog c1a1.
        	stText1 = "connect '"+db1+"' as catalog "+catalog1; 
        	stText2 = "connect '"+db2+"' as catalog "+catalog2; 
            
        	phase = "creating statement";
        	st = con.createStatement();
        	
           	// catalog1 is attached only for client "c1" or when shuta1c1 is absent; for example
           	// client "c2" with shuta1c1 set attaches only c2a2.
           	if (client.equals("c1") || (!shuta1c1Flag)) {
				logMessage (stText1);
            	phase = "execute " + stText1; 
				st.executeUpdate(stText1);
			}

			logMessage (stText2);
			phase = "executeUpdate " + stText2; 
			st.executeUpdate(stText2);

			try {
				// One output file per thread, named from the trimmed id, e.g. "thread1.out"; an
				// existing file of that name is overwritten.
				FileOutputStream fout = new FileOutputStream("thread" + threadID.trim() + ".out");
    			foutHandle = new PrintWriter(fout);
			} catch (FileNotFoundException fi) {
				System.err.println("Unexpected out file create error: "+fi.getMessage()); 
				// A failure to open the output file ends the whole JVM, not just this thread.
				System.exit(1); 
			} catch (IOException e) {
				System.err.println("Unexpected I/O exception: "+e.getMessage());
				System.exit(1);
			}

            // The first query has no catalog prefix, so it reads the connection's own database;
            // the other two name the table through catalog1 and catalog2.
            pstText1 = "select * from " + table + " where " + sfield + " = ?";
            pstText2 = "select * from " + catalog1 + "." + table + " where " + sfield + " = ?";
            pstText3 = "select * from " + catalog2 + "." + table + " where " + sfield + " = ?";
            pstText.add(pstText1);
            
            // The catalog1 query is added under the same condition as its connect, so the list
            // holds three queries, or two when catalog1 was not attached.
            if (client.equals("c1") || (!shuta1c1Flag))
            	pstText.add(pstText2);
            
            pstText.add(pstText3);
            
            logMessage ("Start selection from 3 dbs");
            System.out.println ("Start selection from 3 dbs"); 

			/* First loop before promon disconnect, then one after */
			for (int nloop = 1; nloop <= 2; nloop++) {

            for (int i=0; i<pstText.size(); i++) {
                try {
                    String str = (String)pstText.get(i);
                    logMessage (str);
                    foutHandle.println(str);
                    foutHandle.flush(); 
                    phase = "creating prepare statement for " + str; 
                    pst = con.prepareStatement (str);
    		        phase = "setInt " + str; 
					// Each query selects the rows whose sfield equals 1.
					pst.setInt (1, 1);

    		        phase = "executeQuery " + str; 
					rs = pst.executeQuery ();
					rsmd = rs.getMetaData();
					columnTotal = rsmd.getColumnCount();

					while (rs.next ()) {
						for (int j=1; j<=columnTotal;j++) {
							// Columns go out tab-separated, one line per row, flushed after every
							// row so the file is current if the run stops.
							foutHandle.print(rs.getString(j)+"\t");
						}
						foutHandle.println();
						foutHandle.flush();
					}
					
					rs.close();
    				pst.close();
                } catch (SQLException ex) {
				    System.out.println ("Thread "+threadID+" failed while " + phase + " - message - " + ex.getMessage ());
				    logMessage ("SQL Exception received while " + phase);
				    logMessage ("SQLState: " + ex.getSQLState ());
				    logMessage ("Message:  " + ex.getMessage ());
				    logMessage ("Error Code:   " + ex.getErrorCode ());
			    } catch (Exception e) {
				System.out.println ("Unexpected exception received");
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}
			}
			
			// The synchronization below runs only between the two passes.
			if (nloop == 1) {
					
					// Thread 1's call here pairs with the one thread 2 makes before connecting, so
					// thread 2 connects only after thread 1 has finished its first pass.
					if (threadID.trim().equals("1")) {
						logMessage ("Now thread 2 can connect catalog");
						syncPoint.rendezvous();
					}
					
					logMessage ("All threads need to wait here before promon disconnect");
					// Every thread calls rendezvous() here before any of them can reach the
					// flag-file block.
					syncPoint.rendezvous();
					// The lock is held during the whole wait below, so other threads block here
					// until the flag file is gone and only then see promonflag as true.
					synchronized(promonSync) {
					    logMessage ("Thread "+threadID+" enters synchronized");
					    if (promonflag == false) {
                    
                    		promonflag = true;
                    		logMessage (" Flag a file for promon run"); 
                        
							try {
								// Creates "flagfile", or overwrites it if present; this is the
								// same path that fexist checks.
								FileOutputStream f = new FileOutputStream("flagfile");
				    			fHandle = new PrintWriter(f);
							} catch (FileNotFoundException fi) {
								System.err.println("Unexpected out file create error: "+fi.getMessage()); 
								System.exit(1); 
							} catch (IOException e) {
								System.err.println("Unexpected I/O exception: "+e.getMessage());
								System.exit(1);
							}
                         
                            fHandle.println("All finish");
                            fHandle.flush();
                            // After closing, the thread spins in a loop with no pause or timeout
                            // until "flagfile" no longer exists, which only something outside this
                            // class does.
                            fHandle.close();
                            while (fexist.exists()); // wait for promon done
                            logMessage ("Thread "+threadID+" Promon done, let other threads continue to reselect");
                        } 
                    } 
			}
					
			// The marker is written after each pass, including the second, so it appears twice in
			// the output file.
			logMessage ("Reselect after promon disconnect/shutdown");
			foutHandle.println("Reselect after promon disconnect/shutdown");
			foutHandle.flush(); 
			} // end of loop
                
			} catch (SQLException ex) {
				System.out.println ("Thread "+threadID+" failed while " + phase + " - message: " + ex.getMessage ());
				logMessage ("SQL Exception received while " + phase);
				logMessage ("SQLState: " + ex.getSQLState ());
				logMessage ("Message:  " + ex.getMessage ());
				logMessage ("Error Code:   " + ex.getErrorCode ());
			} catch (ClassNotFoundException fex) {
				System.out.println ("Unable to instantiate JDBC driver");
				logMessage ("Unable to instantiate JDBC driver");
				
			} catch (Exception e) {
				System.out.println ("Unexpected exception received");
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}

	    // Reached after errors too, so con, pst, st or foutHandle may still be null here; a
	    // NullPointerException is caught by the generic handler, and leave() comes first so that
	    // it runs even when commit or rollback fails.
	    try {
				syncPoint.leave(); // Leave second rendezvous

				// Ends the single transaction opened with auto-commit off: commit when the
				// "commit" key was given, otherwise rollback.
				if( commitFlag ) {
					phase = "Commit the work";
					con.commit();
				} else {
					phase = "Rollback the work";
					con.rollback();
				}				
				
				phase = "Close the prepare statement";
				// Closes only the statement from the last query prepared; earlier ones were closed
				// inside the loop.
				pst.close();
				phase = "Close the statement";
				st.close();
				phase = "Close the connection";
				con.close();
				foutHandle.close();
			} catch (SQLException ex) {
				System.out.println ("Thread "+threadID+" failed while " + phase + " - message: " + ex.getMessage ());
				logMessage ("SQL Exception received while " + phase);
				logMessage ("SQLState: " + ex.getSQLState ());
				logMessage ("Message:  " + ex.getMessage ());
				logMessage ("Error Code:   " + ex.getErrorCode ());
			} catch (Exception e) {
				System.out.println ("Unexpected exception received");
				logMessage ("Unexpected exception received");
				e.printStackTrace();
			}
		return;
	}

}
