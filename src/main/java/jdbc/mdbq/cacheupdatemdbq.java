/*
 * Runs one client in a test that uses OpenEdge SQL over JDBC, where every instance shares one
 * static Rendezvous. A thread whose task is "select" queries a table in its own database and in
 * two cached-database catalogs, writing the results to thread<ID>.out. A thread with any other
 * task adds columns to that table and prints file names and locks for the numbers read from
 * <task>.vst. Both branches call rendezvous twice, so the selects run once before the schema
 * change, again after its commit or rollback, and a third time after the catalogs are reconnected.
 * Each instance joins the rendezvous in its constructor and calls leave on each of run's exit
 * paths.
 */
package jdbc.mdbq;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * One instance per client thread, with its arguments and logging taken from ThreadParent; which
 * branch of run it follows depends only on the task argument.
 */
public class cacheupdatemdbq extends ThreadParent {
	/**
	 * Static, so every instance of this class, in both the select role and the add-column role,
	 * meets at this same synchronisation point.
	 */
	static Rendezvous	syncPoint = new Rendezvous();
	
	/**
	 * Joining at construction registers the thread with the rendezvous before run starts; run
	 * balances this with exactly one leave on the invalid-level return, the missing-parameter
	 * branch and the shared cleanup block.
	 */
	public cacheupdatemdbq() {		
		syncPoint.join();
	}
		
	/**
	 * Prepares and runs selectStr on con and writes it to fHandle; the pst argument is only a
	 * slot, reassigned here, so the caller's variable keeps its own value.
	 */
	private void doSelect(PreparedStatement pst, 
						  Connection con, 
						  String selectStr,
						  PrintWriter fHandle) throws SQLException, Exception {
		
		ResultSet srs				= null;
		ResultSetMetaData rsmd 		= null;
		int TotCol					= 0;		
		
    	// The statement text is written and flushed before it runs, so when a query fails the
    	// output file still shows which one was attempted.
    	fHandle.println(selectStr);
    	fHandle.flush();
   		pst = con.prepareStatement(selectStr);
   		srs = pst.executeQuery();
   		rsmd = srs.getMetaData();
   		TotCol = rsmd.getColumnCount();
   		
   		while (srs.next()) {
   			// JDBC column indexes are 1-based, so the loop runs from 1 to the column count
   			// inclusive; each row becomes one line of tab-separated values, with a trailing tab
   			// and a printed "null" for SQL NULL.
   			for (int j = 1; j <= TotCol; j++) {
   				fHandle.print(srs.getString(j) + "\t");
   			}
   			fHandle.println();
   			// Flushing per row keeps the file current even if a later row or statement throws.
   			fHandle.flush();
   		}
   		srs.close();
   		pst.close();
	}
	
	/* Reads file numbers from <task>.vst and prints the file names and non-shared locks */
	private synchronized void check_VST(Statement st,
						   				ResultSet rs, 
						   				String task,
						   				BufferedReader in) {

		// SQL and other errors are logged and swallowed here, so run goes on to the commit or
		// rollback whether or not this listing succeeded.
		try {
			String 	selectText1 	= "";
			String 	selectText2 	= "";
			String 	SQLVST 			= task + ".vst";
			String 	str 			= "";
			
			in = new BufferedReader(new FileReader(SQLVST));
    		// Each line of the file is pasted into both queries unchanged as a file number; a file
    		// with three lines therefore gives three name lookups and three lock lookups.
    		while ((str = in.readLine()) != null) {
    			
				selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + str;
				rs = st.executeQuery(selectText1);
				while(rs.next()){
					System.out.println(rs.getString(1));                         
				}
				rs.close();
				
				// Only locks whose flags differ from 'S' are listed, filtered by the same number
				// used as the _lock-table value.
				selectText2 = "SELECT \"_lock-type\", \"_lock-flags\" FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " + str;
				rs = st.executeQuery(selectText2);
				while(rs.next()){
					System.out.println(rs.getString(1) + "\t" + rs.getString(2));                         
				}
				rs.close();
    		}
    		in.close();
    		str = "";
	    	// The statement passed in by run is closed here once the whole file has been
	    	// processed.
	    	st.close();
	    }
		catch (SQLException ex){
		// handle any errors
		    logMessage("SQLState: " + ex.getSQLState());
		    logMessage("Message:  " + ex.getMessage());
		    logMessage("Error Code:   " + ex.getErrorCode());
		} catch (Exception e) {
		    System.out.println("Unexpected exception received");
		    logMessage("Unexpected exception received");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads every setting from argList, maps TIL to a JDBC level, checks that the required
	 * arguments are non-empty, then connects and runs either the select branch or the add-column
	 * branch.
	 */
	@Override
	public void run() {		
		String username  				= null;
        String password  				= null;
        String hostname  				= null;
        String service   				= null;
		String dbname    				= null;
		String driverClass				= null;
		String url						= null;						/* full connectString  */
		String til						= null;						/* Transaction Isolation level */
		String commitText				= null;
		String task						= "";
		String table					= "";
		String cdb1						= "";
		String cdb2						= "";
		String catalog1					= "";
		String catalog2					= "";
		Connection con 					= null;
		ResultSet rs 					= null;
		Statement st					= null;						/* general statement			*/
		PreparedStatement pst 			= null;
		int isolationLevel				= Connection.TRANSACTION_READ_UNCOMMITTED;	/* default isolation level */
		boolean commitFlag				= false;
		String 	phase					= "";						/* phase of connection etc. */
		String	parmTranslated			= "";
		BufferedReader 	in 				= null;
		PrintWriter 	fHandle 		= null;			/* use filehandle 		*/	
				 
        /*
         * Load JDBC parameter from main process
         */
		username  = (String) argList.get("username");
		// The password is not among the required checks below and may be null; it is passed
		// through to getConnection and masked in the log.
		password  = (String) argList.get("password");
		dbname    = (String) argList.get("dbname");
		hostname  = (String) argList.get("host");
		service   = (String) argList.get("service");
		driverClass = (String) argList.get("driver");
		
		til			  = (String) argList.get("TIL"); 			/* Transaction isolation	*/
		commitText	  = (String) argList.get("commit"); 		/* Commit statement text	*/
		task		  = (String) argList.get("task");			/* Do the select or add column	*/
		
		table		  = (String) argList.get("table"); 			/* Table name	*/
		cdb1		  = (String) argList.get("cdb1"); 			/* CachedDB1	*/
		cdb2		  = (String) argList.get("cdb2"); 			/* CachedDB2	*/
		catalog1	  = (String) argList.get("catalog1"); 		/* Catalog1		*/
		catalog2	  = (String) argList.get("catalog2"); 		/* Catalog2		*/
		
        /*
         * The transaction isolation level can have many mixed case formats.
         * If it is wrong, report an error and exit.
         */
        if (commitText != null) {
        	// Commit mode is switched on by the mere presence of a commit argument; its text is
        	// never read, and without one the add-column work is rolled back.
        	commitFlag		= true;
        }
        // A missing TIL argument or an empty string falls through to the READ UNCOMMITTED default.
        if (til == null) {
            til = "";
        }
        // Codes match without regard to case, so "rc" or "Rc" both give READ COMMITTED; anything
        // other than RU, RC, RR, S or empty is rejected.
        if (til.equalsIgnoreCase("RU")) {
        	isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else {
        	if (til.equalsIgnoreCase("RC")) {
        		isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        	}
        	else {
        		if (til.equalsIgnoreCase("RR")) {
        			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        		}
        		else {
        			if (til.equalsIgnoreCase("S")) {
        				isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        			}
        			else {
   		    			if (til.equals(""))
        				{
   		    			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
    					logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        				}
        				else
        				{
   		    			System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
    					logMessage("Invalid transaction isolation level specified: " + til);
    					// An invalid level returns before the rendezvous, so it leaves the one the
    					// constructor joined.
    					syncPoint.leave();
    					return;
        				}
        			}
        		}	
        	}
        }
		                        
		// Every string here except driverClass must be non-empty; password is not checked.
		if ( !username.equals("") &&
			  !dbname.equals("") &&
			  !hostname.equals("") &&
			  !service.equals("")  &&
			  !task.equals("") &&
			  !table.equals("") &&
			  !cdb1.equals("") &&
			  !cdb2.equals("") &&
			  !catalog1.equals("") &&
			  !catalog2.equals("") &&
			  driverClass != null
			) 
        {
        	url = 	"jdbc:datadirect:openedge://" + 
	                hostname + ":" +
	                service + ";" +
	                "databaseName=" + dbname;
        	
	        logMessage("Database: " + dbname);
	        logMessage("Host:     " + hostname);
	        logMessage("Service:  " + service);
	        logMessage("Driver class: " + driverClass);
	        logMessage("URL: " + url);
	        logMessage("username: " + username);
	        logMessage("password: " + (password == null ? null : "********"));
	        logMessage("Commit: " + commitFlag);
	        logMessage("task: " + task);
	        logMessage("table: " + table);
	        
		    try            
	        {   
		        /*
		         * Load driver for a particular DBMS vendor
		         */
		        Class.forName(driverClass);
		
		        /* 
		         * Establish the connection that will be used in all transactions                             
		         */
		        phase = "creating connection!!!";
		
		        con = DriverManager.getConnection(url, username, password);
		
		        /* Set the TIL for the connection */
		        con.setTransactionIsolation(isolationLevel);
		        // Auto-commit is off, so the alter table stays in an open transaction until the
		        // explicit commit or rollback chosen by commitFlag.
		        con.setAutoCommit(false);
		
		        // The level is read back rather than the requested one being logged, because a
		        // JDBC driver may substitute a different level than the one asked for.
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
		        
		        /*
		         * if task = select create an output file to hold the result sets
		         * create statement text execute together with prepared statement and
		         * write the result sets to the output file.
		        */
		        
		        if (task.equalsIgnoreCase("select")) {
		        	
			        try {  
			        	// The threadID is trimmed, so an ID of " 3" writes thread3.out; an open
			        	// failure ends the whole JVM through System.exit, not just this thread.
			        	FileOutputStream f = new FileOutputStream("thread" + threadID.trim() + ".out");
			        	fHandle = new PrintWriter(f);
			        }
					catch (FileNotFoundException fi) {
						System.err.println("Unexpected out file create error: " + fi.getMessage());
						System.exit(1);
					}
					catch (IOException e) {
						System.err.println("Unexpected I/O exception: " + e.getMessage());
						System.exit(1);
					}
			        
			        String conStr1 	= null;
			        String conStr2 	= null;
			        String stmtText1 = null;
			        String stmtText2 = null;
			        String stmtText3 = null;
			        String stmtText4 = null;
			        
			        // With cdb1 "db1" and catalog1 "cat1" this is connect 'db1' as catalog cat1;
			        // after it, the table can be addressed as cat1.<table>.
			        conStr1 = "connect " + "'" + cdb1 + "' as catalog " + catalog1;
			        conStr2 = "connect " + "'" + cdb2 + "' as catalog " + catalog2;
			        // Queries 2 and 3 qualify the table with a catalog, while query 1 uses the
			        // unqualified name in the connected database; every query orders by ID so that
			        // the passes can be compared line by line.
			        stmtText1 = "select * from " + table + " order by ID";
			        stmtText2 = "select * from " + catalog1 + "." + table + " order by " + catalog1 + "." + table + ".ID";
			        stmtText3 = "select * from " + catalog2 + "." + table + " order by " + catalog2 + "." + table + ".ID";
			        // Joins the three copies of the table on ID and keeps rows whose NAME also
			        // appears in the catalog1 copy, ordered by the catalog1 ID.
			        stmtText4 = "select * from " + catalog1 + "." + table + " APF1, " + 
			        							   catalog2 + "." + table + " APF2, " +
			        							   table + " PF where " +
			        							   " APF1.ID = APF2.ID AND " +
			        							   " APF2.ID = PF.ID AND " +
			        							   " (PF.NAME IN (select " + catalog1 + "." + table + ".NAME from " + catalog1 + "." + table + ")) order by APF1.ID"; 
			        
			        // The array order fixes the order in which results appear in the output file
			        // on each of the three passes.
			        String[] STexts = {stmtText1, stmtText2, stmtText3, stmtText4};
			        
					/* create statement */
					phase = "creating statement";
					// This plain statement carries only the connect and disconnect commands; every
					// query goes through doSelect's own prepared statement.
					st = con.createStatement();
					
					/* Execute connection statements */
					logMessage(conStr1);
			    	fHandle.println(conStr1);
					phase = "executeUpdate " + conStr1;				
					st.executeUpdate(conStr1);
					
					logMessage(conStr2);
			    	fHandle.println(conStr2);
					phase = "executeUpdate " + conStr2;				
					st.executeUpdate(conStr2);
					fHandle.flush();
					
					/* Execute prepared statements */
					for (int i = 0; i < STexts.length; i++) {
						phase = "1st Execute prepare statement " + STexts[i];
						doSelect(pst, con, STexts[i], fHandle);
						
					}
		        	// The first call lines up with the add-column thread's first rendezvous, after
		        	// this thread's first pass; the second call matches that thread's rendezvous
		        	// after its commit or rollback.
		        	syncPoint.rendezvous();
		        	logMessage("Wait here until add column done");
			    	fHandle.println("Wait here until add column done");
		        	syncPoint.rendezvous();
		        	
		        	logMessage("re-select");
			    	fHandle.println("re-select");
			    	fHandle.flush();
					for (int i = 0; i < STexts.length; i++) {
						phase = "2nd execute prepare statement " + STexts[i];
						doSelect(pst, con, STexts[i], fHandle);
						
					}
			    	
			    	logMessage("disconnect catalog " + catalog1);
			    	fHandle.println("disconnect catalog " + catalog1);
					phase = "Disconnect catalog1";		
					// Both catalogs are dropped and connected again with the same commands, so the
					// third pass reads the table through fresh catalog connections.
					st.executeUpdate("disconnect catalog " + catalog1);
			    	
			    	logMessage("disconnect catalog " + catalog2);
			    	fHandle.println("disconnect catalog " + catalog2);
					phase = "Disconnect catalog2";		
					st.executeUpdate("disconnect catalog " + catalog2);
					
					logMessage(conStr1);
			    	fHandle.println(conStr1);
					phase = "Re-executeUpdate " + conStr1;				
					st.executeUpdate(conStr1);
					
					logMessage(conStr2);
			    	fHandle.println(conStr2);
					phase = "Re-executeUpdate " + conStr2;				
					st.executeUpdate(conStr2);
					fHandle.flush();
					
					for (int i = 0; i < STexts.length; i++) {
						phase = "3rd Execute prepare statement " + STexts[i];
						doSelect(pst, con, STexts[i], fHandle);
					}
					
					phase = "close the file handle";
					// The select branch issues no commit or rollback; its work on the connection
					// ends when the cleanup block closes it.
					fHandle.close();	
		        }
		        else {	/* For other tasks other than select i.e. use for add column */
		        		
			        // For table customer this runs alter table customer add column (intcol int,
			        // bitcol bit, numcol numeric(20,2)).
			        String stmtText = "alter table " + table + " add column (intcol int, bitcol bit, numcol numeric(20,2))";

		        	logMessage("Wait till other clients have some operation");
		        	System.out.println("Change schema process must wait till other clients have some operation");
		        	// This matches the first rendezvous of the select threads, which call it only
		        	// after their first pass of queries.
		        	syncPoint.rendezvous();
		        	logMessage("Other clients are in the middle of select");
		        	System.out.println("Other clients are in the middle of select");
		        	logMessage("Add new column into " + dbname + "." + table);
		        	logMessage(stmtText);
		        	System.out.println(stmtText);        	
		        	
			        phase = "Prepare statement for add columns";
			        pst = con.prepareStatement(stmtText);
			        
			        phase = "Execute add column";
			        pst.executeUpdate();
			        
			        /* create statement */
				    st = con.createStatement();
				    // Called after the alter table but before the commit or rollback, so the file
				    // and lock listing reflects the schema change while it is still uncommitted;
				    // task also names the .vst file read here.
				    check_VST (st, rs, task, in);
					
					if (commitFlag)
					{
						logMessage("Add new columns commit");
						System.out.println("Add new columns commit");
						phase = "Commit the work";
						con.commit();
					}
					else
					{
						logMessage("Add new columns rollback");
						System.out.println("Add new columns rollback");
						phase = "Rollback the work";
						con.rollback();
					}
					// This matches the select threads' second rendezvous, so their re-select
					// starts only after the transaction has been committed or rolled back here.
					syncPoint.rendezvous();
					logMessage("Continue to exit");
					System.out.println("Let other clients reselect the queries twice:");
					System.out.println("right after the add column");
					System.out.println("and after disconnect - reconnect catalog");
					System.out.println("Results of each client are in thread*.out");
		        }
	        } 
		    catch (SQLException ex) {
	
				System.out.println("Failed while " + phase + " - message " + ex.getMessage());
	            // handle any errors
	            logMessage("SQL Exception received while " + phase);
	            logMessage("SQLState: " + ex.getSQLState());
	            logMessage("Message:  " + ex.getMessage());
	            logMessage("Error Code:   " + ex.getErrorCode());
	        } catch(ClassNotFoundException fex) {
	            
	            System.out.println("Unable to instantiate JDBC driver");
	            logMessage("Unable to instantiate JDBC driver");
	    		
	        } catch (Exception e) {
	            System.out.println("Unexpected exception received in " + phase);
	        	logMessage("Unexpected exception received");
				e.printStackTrace();
	    	}
	
        	try {
	            // Leave the syncPoint
				phase = "Leave synchronize ...";
				// Leave comes before the closes, so a failure closing the statement or connection
				// cannot stop this thread from leaving the rendezvous; this block runs after
				// either branch and after any exception caught above.
				syncPoint.leave();
			
				phase = "close the statement";
				st.close();
				
				phase = "close the connection";
				con.close();
            } catch (SQLException ex) {
            	System.out.println("Failed while " + phase + " - message: " + ex.getMessage());
            // handle any errors
	            logMessage("SQL Exception received while " + phase);
	            logMessage("SQLState: " + ex.getSQLState());
	            logMessage("Message:  " + ex.getMessage());
	            logMessage("Error Code:   " + ex.getErrorCode());
	        } catch (Exception e) {
	            System.out.println("Unexpected exception received in " + phase);
	            logMessage("Unexpected exception received");
	    		e.printStackTrace();
	    	}
    	} // end if
    	else {
    		// Lists every empty parameter in one message, not only the first. This thread joined
    		// the rendezvous, so it leaves it.
    		String errorString = "cacheupdatemdbq - missing parameters:";
			// Each empty argument adds its name, so an empty task and an empty table give
			// "cacheupdatemdbq - missing parameters: task table".
			if ( username.equals("")) 	errorString = errorString + " username";
			if ( dbname.equals(""))		errorString = errorString + " dbname";
			if ( hostname.equals(""))	errorString = errorString + " hostname";
			if ( service.equals(""))	errorString = errorString + " service";
			if ( task.equals("")) 	errorString = errorString + " task";
			if ( table.equals("")) 		errorString = errorString + " table";
			if ( cdb1.equals("")) 		errorString = errorString + " cdb1";
			if ( cdb2.equals(""))		errorString = errorString + " cdb2";
			if ( catalog1.equals(""))	errorString = errorString + " catalog1";
			if ( catalog2.equals("")) 	errorString = errorString + " catalog2";
			if ( driverClass == null)	errorString = errorString + " driver";
					
    		System.out.println(errorString);
    		logMessage(errorString);
    		syncPoint.leave();
    	}
	}
}
