/*
 * Runs one of two cooperating database tasks per thread, chosen by the "task" argument: an update
 * task that changes a range of rows by key, and a revoke task that revokes column privileges from
 * a user while those updates are still uncommitted. All instances share one static sync point and
 * each registers with it when constructed. The update task pauses at the middle of its range with
 * two rendezvous calls, which line up with the revoke task's call before it runs the REVOKE and
 * its call after "Revoke ends". Between revoking and ending its transaction, the revoke task lists
 * locks for the tables named in a "<privilege>.vst" file. Both tasks commit only when a commit
 * argument is present and roll back otherwise.
 */
package jdbc.onlineschema;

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
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class RevokeUpdateOnline extends ThreadParent {
   /**
    * Static, so every instance in the JVM meets at this same object; the update and revoke threads
    * only coordinate because they share it.
    */
   static Rendezvous syncPoint = new Rendezvous(); // synchronization object used by all instances

   public RevokeUpdateOnline() {syncPoint.join();} // register thread with the sync point

   /**
    * Reads "<privilege>.vst" one line at a time, taking each line as a table number. For each
    * number it prints the matching file name and the lock rows on that table, and writes the same
    * rows to "debugout". Reassigning the parameters here does not change the caller's variables.
    * An SQL error is logged and swallowed, so the caller still goes on to commit or roll back.
    */
   private synchronized void
   		check_VST(Statement st, ResultSet rs, String fileNumber, String privilege, BufferedReader in)
   {
   	String selectText1 = "";
   	String selectText2 = "";
   	String SQLVST;
   	PrintWriter fHandle = null;

   	try {
   	SQLVST = privilege + ".vst";
	try{
		   	// FileOutputStream truncates any existing "debugout", so each call keeps only this
		   	// run's output.
		   	FileOutputStream f = new FileOutputStream("debugout");
	    	fHandle = new PrintWriter(f);

		} catch (FileNotFoundException fi) {
			System.err.println("Unexpected out file create error: " +
								fi.getMessage());
			System.exit(1);
		}  catch (IOException e) {
			System.err.println("Unexpected I/O exception: " +
								e.getMessage());
			System.exit(1);
		}

	in = new BufferedReader (new FileReader(SQLVST));

   	// each line of the .vst file holds a table number
   	System.out.println("Checking lock for online REVOKE " + privilege);

   	// Each line is appended unquoted into both queries, so it must be a bare number such as 42.
   	while ((fileNumber = in.readLine()) != null) { 
   	selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = "+fileNumber;
   	rs = st.executeQuery(selectText1);
   	while (rs.next()) {
   	System.out.println(rs.getString(1));
   	fHandle.println(rs.getString(1));
   	fHandle.flush();
   	}
   	rs.close();

   	// Lock rows whose flags equal 'S' are left out, and only rows for the current table are kept.
   	selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" " +
   			"FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S'"+
   			" AND \"_lock-table\" = " +fileNumber;
   	rs = st.executeQuery(selectText2);
   	while (rs.next()) {
   	System.out.println(rs.getString(2) + "\t" + rs.getString(3));
   	// The file line also carries the lock user, which the console line omits.
   	fHandle.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
   	fHandle.flush();
   	}
   	rs.close();
   	}

   	fHandle.close();
   	in.close();
   	fileNumber = "";
   	// This closes the statement the caller created just before the call, so the caller must not
   	// reuse it.
   	st.close();
   	
	} catch (SQLException ex) {
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
	} catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
	} // end catch
   }
   
   @Override
   public void run() {
      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      String driverClass = null;
      String url = null;
      String til = null;
      String commitText = null;
      String beginText = null;
      String endText = null;
      String task = "";
      String table = "";
      String privilege = "";
      String sfield = "";
      String field1 = "";
      String field2 = "";
      String victim = "auser";
      String option = null;
      int begin = 0;
      int end = 0;
      int count = 1;
      int mid = 1;

      Connection con = null;
      ResultSet rs = null;
      Statement st = null;
      PreparedStatement pst = null;
      // Stays READ UNCOMMITTED when TIL is absent or empty; the branch below replaces it for RU,
      // RC, RR or S.
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      String stmtText = "";
      String phase = "";
      String parmTranslated = "";
      BufferedReader in = null;
      String fileNumber = "";
      String SQLFILE = "";
      dbname = (String)argList.get("$dbname");
      hostname = (String)argList.get("$host");
      service = (String)argList.get("$service");
      driverClass = (String)argList.get("driver");
      url = (String)argList.get("url");
      username = (String)argList.getOrDefault("username", "");
      password = (String)argList.get("password");
	  til = (String)argList.get("TIL");
	  commitText = (String)argList.get("commit");
      beginText = (String)argList.get("begin");
      endText = (String)argList.get("end");
      task = (String)argList.getOrDefault("task", "");
      table = (String)argList.getOrDefault("table", "");
      privilege = (String)argList.getOrDefault("privilege", "");
      sfield = (String)argList.get("sfield");
      field1 = (String)argList.get("field1");
      field2 = (String)argList.get("field2");
      victim = (String)argList.get("victim");
      option = (String)argList.get("option");

      // translate encoded numeric parameters to numbers and
      // print error message if any translation fails
      try {
         parmTranslated = "begin";
         if (beginText != null) {
            begin = Integer.parseInt(beginText);
         }
         parmTranslated = "end";
         if (endText != null) {
            end = Integer.parseInt(endText);
         } // end if
      } catch (NumberFormatException e) {
         System.out.println("Thread " + threadID + " unable to translate "+
                            parmTranslated + " value");
         logMessage("Unable to translate " + parmTranslated +
                            " value");
         syncPoint.leave();
         return; // can't run without all the parameters
      } // end catch
      // Only the presence of "commit" matters: any value, even "false", turns commits on.
      if (commitText != null) {commitFlag = true;}
      // matrix the session isolation level
      if (til == null) til = "";
	  if (til.equalsIgnoreCase("RU")) {
          isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      } else if (til.equalsIgnoreCase("RC")) {
          isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      } else if (til.equalsIgnoreCase("RR")) {
          isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      } else if (til.equalsIgnoreCase("S")) {
          isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      } else if (! til.equals("")) { // bad parameter
          System.out.println("Thread " + threadID +
		  					 "Invalid transaction isolation level specified: " +
                             til);
          logMessage("Invalid transaction isolation level specified: " +
                             til);
          syncPoint.leave();
          return; // can't run with bad parms
      } else {
          System.out.println("Transaction isolation level not specified - "+
		  					 "using READ UNCOMMITTED");
          logMessage("Transaction isolation level not specified - "+
		  					 "using READ UNCOMMITTED");
      } // end if

      // username, dbname, hostname, service, task, table and privilege must be non-empty; a
      // missing one was read as "" and is reported as missing.
      if (username.equals("") || dbname.equals("") ||
         hostname.equals("") || service.equals("") || task.equals("") ||
		 table.equals("") || privilege.equals("") ||
         driverClass == null || url == null ) {
            String errorString = "RevokeUpdateOnline - "+
                                 "missing parameters:";
            if (username.equals("")) errorString += " username";
            if (dbname.equals("")) errorString += " dbname";
            if (hostname.equals("")) errorString += " hostname";
            if (service.equals("")) errorString += " service";
			if (task.equals("")) errorString += " task";
			if (table.equals("")) errorString += " table";
			if (privilege.equals("")) errorString += " privilege";
            if (driverClass == null) errorString += " driver";
            if (url == null) errorString += " url";
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
      } else {
         logMessage("Database: " + dbname);
         logMessage("Host:     " + hostname);
         logMessage("Service:  " + service);
         logMessage("Driver class: " + driverClass);
         logMessage("URL: " + url);
         logMessage("username: " + username);
         logMessage("password: ********");
         logMessage("Commit: " + commitFlag);
         logMessage("begin: " + beginText);
		 logMessage("end: " + endText);
		 logMessage("task: " + task);
		 logMessage("table: " + table);
		 logMessage("privilege: " + privilege);

         try {
            Class.forName(driverClass); // make sure driver is available
            phase = "creating connection!!!";
            // create the connection and set options
            con = DriverManager.getConnection(url, username, password);
            System.out.println("Getting connection!!!");
            con.setTransactionIsolation(isolationLevel);
            con.setAutoCommit(false);
            // The level is read back rather than assumed, because the driver may report a level
            // other than the one requested; an unrecognised value falls to the default case.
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
            } // end switch (currentTIL)
			// task update

            if (task.equalsIgnoreCase("update")) {

			// Every row whose sfield equals the bound key gets field1 = -1 and field2 =
			// 'anything'. With autocommit off, these changes stay uncommitted until after the
			// loop.
			stmtText = "UPDATE " + table + " SET " + 
			   field1 + "=-1 ,"+ field2 + "='anything'"+
			   " WHERE " + sfield + "=?";

            logMessage(stmtText);
			phase = "Prepare Statement for Insert";
	        pst = con.prepareStatement(stmtText);
            // fill and execute the prepared statement

            mid = ((end - begin)/2 + 1);
            for (int i = begin; i <= end; i++) {
     		  	pst.setInt(1, i);
     		  	phase = "Execute the update";
     		   	pst.executeUpdate();
     		  	 // count is compared before it is incremented, so the pause happens right after
     		  	 // row number mid has been updated, while its row locks are still held.
     		  	 if (count == mid) {
     		    	 logMessage("Mid value: " + Integer.toString(mid));
     		    	 logMessage("Let revoke online occur");
     		    	 // tell revoke thread to start
     		    	 syncPoint.rendezvous();
     		    	 //wait for revoke online to start
     		    	 logMessage("Wait here until revoke commit");
     		    	 // wait for revoke online to finish
     		    	 syncPoint.rendezvous();
     		    	 logMessage("Continue to update");
     		     }
     		   	count += 1;
			    } 
			} else // Task revoke
			  {	   
    		    
				// For example, privilege UPDATE, fields a and b, table t and victim auser give
				// "REVOKE UPDATE ( a, b) ON t FROM auser", with option appended after a space when
				// present.
				if (option == null) {
				    stmtText = "REVOKE " + privilege + " ( "+ field1 + ", "+ field2 +") ON " + table+
				    " FROM " + victim;
				} else {
				    stmtText = "REVOKE " + privilege + " ( "+ field1 + ", "+ field2 +") ON " + table+
				    " FROM " + victim + " " + option;			
				}
			    logMessage("Wait till other clients have some update");
			    // wait for other clients to start update
			    syncPoint.rendezvous();
			    logMessage("Other clients are in the middle of update");
			    logMessage("Revoke privilege from one of them");
			    logMessage(stmtText);
			    phase = "Prepare statement for revoke";
			    pst = con.prepareStatement(stmtText);
			    phase = "Execute the revoke";
			    pst.executeUpdate();
			    // select the content of online revoke lock
			    st = con.createStatement();
			    // The lock listing runs after the REVOKE but before commit or rollback, so it
			    // shows the locks still held by the revoke transaction.
			    check_VST(st, rs, fileNumber, privilege, in);
				if (commitFlag) {
			    phase = "Commit the work";
			    con.commit();
			    System.out.println("Revoke update commit");
				} else {
					phase = "Rollback the work";
					con.rollback();
					System.out.println("Revoke update rollback");
				}
			    logMessage("Sleep after end revoking");
			    try {
			    	// After its transaction ends, the revoke thread holds off for 30 seconds
			    	// before signalling "Revoke ends", so the paused update thread stays blocked
			    	// that long. An interrupt only cuts the wait short.
			    	Thread.sleep(30000);
			    } catch (InterruptedException ex) {
			    }
			 } 
	
        } catch (SQLException ex) {
           	System.out.println("user " + username + " failed while " +
		   			           phase + " - message " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
    		logMessage("SQLState: " + ex.getSQLState());
   			logMessage("Message:  " + ex.getMessage());
   			logMessage("Error Code:   " + ex.getErrorCode());
        } catch (ClassNotFoundException fex) {
           	System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        } catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
        } // end catch

		// For the update task, count-1 is the number of updates executed; the revoke task never
		// increments count and logs 0.
		logMessage("Total update " + Integer.toString(count-1));
        try {
        
     	  	// The update task ends its transaction only here, after the revoke has finished. The
     	  	// revoke task already ended its own inside the branch above and now only signals the
     	  	// paused update thread.
     	  	if (task.equalsIgnoreCase("update")) {
		    phase = "Commit the work";
            if (con != null && commitFlag) {con.commit();} else if (con != null) {
                        phase = "Rollback the work";
                        con.rollback();
            } // end if (commit)
     	  	} else { 
     	  	    logMessage("Revoke ends");
     	  	    // tell other clients revoke ends
     	  	    syncPoint.rendezvous();
     	  	    logMessage("Continue to exit");
			} 

            phase = "Close the prepare statement";
            // If an exception occurred before a statement was prepared, pst (and con, if the
            // connection failed) is null here and is not closed, so syncPoint.leave() still runs.
            if (pst != null) pst.close();
            phase = "Close the connection";
            if (con != null) con.close();
			// Reached only if nothing above threw in this block; an exception here skips leave().
			syncPoint.leave(); // tell sync point we're exiting
		} catch (SQLException ex) {
    		System.out.println("Thread " + threadID + " failed while " +
		   			           phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
    		logMessage("SQLState: " + ex.getSQLState());
   			logMessage("Message:  " + ex.getMessage());
   			logMessage("Error Code:   " + ex.getErrorCode());
        } catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
        } // end catch
      } // end if else
   } // end run method
} // end class RevokeUpdateOnline
