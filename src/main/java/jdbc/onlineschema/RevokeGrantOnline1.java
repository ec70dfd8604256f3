/*
 * Runs one thread of a test in which some threads insert numbered rows while one thread revokes a
 * privilege on the same table and grants it back partway through. Each instance joins the
 * class-wide Rendezvous when it is built. run reads argList and opens a JDBC connection with
 * auto-commit off, then branches on task. Insert threads pause at the middle of their range for
 * two rendezvous calls. The other thread issues REVOKE then GRANT after the first call, lists
 * locks through check_VST, commits or rolls back, and then makes the matching second call.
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

public class RevokeGrantOnline1 extends ThreadParent {
   /**
    * Because the field is static, every RevokeGrantOnline1 instance shares this barrier. It is
    * separate from the one in RevokeDeleteOnline.
    */
   static Rendezvous syncPoint = new Rendezvous();

   public RevokeGrantOnline1() {
      super();
      // Registers this instance on the barrier when it is created. run calls syncPoint.leave() on
      // its error returns and after closing its statement and connection.
      syncPoint.join();
   }

   /**
    * Reads one table number per line from privilege + ".vst" (privilege INSERT reads INSERT.vst).
    * For each number it prints the table name from PUB."_file" and the non-'S' locks from
    * PUB."_lock". The rs, str and in arguments are only reused as locals, because Java passes
    * references by value, so the caller's copies stay as they were. synchronized locks only this
    * instance.
    */
   private synchronized void check_VST(Statement st, ResultSet rs, String str, String privilege, BufferedReader in) {
		try {
			 String selectText1 = "";
			 String selectText2 = "";
			 String SQLVST = privilege + ".vst";
			 PrintWriter fHandle = null;
			 try {
			 	// Recreating debugout on every call keeps only the latest listing. If it can't be
			 	// opened, System.exit stops the entire JVM.
			 	FileOutputStream f = new FileOutputStream("debugout");
			 	fHandle = new PrintWriter(f);
			 } catch (FileNotFoundException fi) {
			 	System.err.println("Unexpected out file create error: " + fi.getMessage());
		 	  System.exit(1);
			 } catch (IOException e) {
			 	System.err.println("Unexpected I/O exception: " + e.getMessage());
				System.exit(1);
	 		}
			in = new BufferedReader(new FileReader(SQLVST));
			System.out.println("Checking lock for online REVOKE_GRANT " + privilege);
			while ((str = in.readLine()) != null)	{
				// Each line is inserted into the SQL text as is, so it has to hold a plain number.
				// Anything else raises SQLException and stops the rest of the file.
				selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + str;
				rs = st.executeQuery(selectText1);
	    	while (rs.next())
	      {
	         System.out.println(rs.getString(1));         
	         fHandle.println(rs.getString(1));         
	         fHandle.flush();
	      }
	    rs.close();
			// The lock user goes only to debugout. Stdout shows just the type and flags.
			selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " + str;
			rs = st.executeQuery(selectText2);
			while (rs.next())
      {
      	System.out.println(rs.getString(2) + "\t"  + rs.getString(3));
				fHandle.println(rs.getString(1) + "\t" + rs.getString(2) + "\t"  + rs.getString(3));
				fHandle.flush();
      }        
      rs.close();
    }
    fHandle.close();
    in.close();
    str = "";
		// st was created by the caller only for this call.
		st.close();
		} catch (SQLException ex) {
	    logMessage("SQLState: "     +  ex.getSQLState());
	    logMessage("Message:  "     +  ex.getMessage ());
	    logMessage("Error Code:   " + ex.getErrorCode ());
		} catch ( Exception e ) {
	   	System.out.println("Unexpected exception received");
	   	logMessage("Unexpected exception received");
	   	e.printStackTrace();
		}
   }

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
      // Overwritten by the "victim" entry read below, so this initial value never reaches the SQL.
      String victim = "auser";
      String option = null;

      int begin = 0;
      int end = 0;
      /* count and mid mark the row where the inserting threads pause for the revoke and grant */
      int count = 1;
      int mid = 1;

      Connection con = null;
      ResultSet rs = null;
      Statement st = null;
      PreparedStatement pst = null;

      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      String stmtText = "", stmtText2 = "";
      String phase = "";
      String parmTranslated = "";
			BufferedReader in = null;
			String str = "";
	    String SQLFILE = "";
			      
      // Retrieve
      dbname = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service = (String) argList.get("$service");
      driverClass = (String) argList.get("driver");
      url = (String) argList.get("url");
      // Missing username, task, table or privilege entries become "", while missing driver, url
      // and the rest stay null.
      username = (String) argList.getOrDefault("username", "");
      password = (String) argList.get("password");
      til = (String) argList.get("TIL");
      commitText = (String) argList.get("commit");
      beginText = (String) argList.get("begin");
      endText = (String) argList.get("end");
      task = (String) argList.getOrDefault("task", "");
      table = (String) argList.getOrDefault("table", "");
      privilege = (String) argList.getOrDefault("privilege", "");
      victim = (String) argList.get("victim");
      option = (String) argList.get("option");

      try {
         // The message names whichever value failed: begin "5" with end "ten" reports end. A
         // missing begin or end stays 0.
         parmTranslated = "begin";
         if (beginText != null)
            begin = Integer.parseInt(beginText);

         parmTranslated = "end";
         if (endText != null)
            end = Integer.parseInt(endText);
      } catch (NumberFormatException e) {
         System.out.println("Thread " + threadID +
         " unable to translate " + parmTranslated + " value");
         logMessage("Unable to translate " + parmTranslated + " value");
         syncPoint.leave();
         return;
      }

      // The mere presence of "commit", whatever its text, selects commit. Without it the work is
      // rolled back.
      if (commitText != null)
         commitFlag = true;

      // A missing TIL is treated as empty. Any unrecognized non-empty value ends the thread after
      // it leaves the barrier.
      if (til == null)
         til = "";
      if (til.equalsIgnoreCase("RU")) {
         isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      } else if (til.equalsIgnoreCase("RC")) {
         isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      } else if (til.equalsIgnoreCase("RR")) {
         isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      } else if (til.equalsIgnoreCase("S")) {
         isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      } else if (!til.equals("")) {
         System.out.println("Thread " + threadID +
         "Invalid transaction isolation level specified: " + til);
         logMessage("Invalid transaction isolation level specified: " + til);
         syncPoint.leave();
         return;
      } else {
         System.out.println("Transaction isolation level not specified - " +
         "using READ UNCOMMITTED");
         logMessage("Transaction isolation level not specified - " +
         "using READ UNCOMMITTED");
      }

      // A missing username, task, table or privilege was read as "", so it produces the
      // missing-parameters message.
      if (!username.equals("") && !dbname.equals("") && !hostname.equals("") &&
         !service.equals("") && !task.equals("") && !table.equals("") && !privilege.equals("") &&
         driverClass != null && url != null) {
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
            // Register the JDBC driver
            Class.forName(driverClass);
					  phase = "creating connection!!!";
            // Connect to the database
            con = DriverManager.getConnection(url, username, password);
            System.out.println("Getting connection!!!");
            con.setTransactionIsolation(isolationLevel);
            // With auto-commit off, the inserts, or the revoke and grant together, make up one
            // transaction.
            con.setAutoCommit(false);

            // Logs the level the driver reports after the request. Values outside the four cases,
            // such as TRANSACTION_NONE, log "nothing".
            int currentTIL = con.getTransactionIsolation();
            switch (currentTIL) {
               case Connection.TRANSACTION_READ_UNCOMMITTED:
                  logMessage("Transaction isolation set to "
                  + "TRANSACTION_READ_UNCOMMITTED");
                  break;
               case Connection.TRANSACTION_READ_COMMITTED:
                  logMessage("Transaction isolation set to "
                  + "TRANSACTION_READ_COMMITTED");
                  break;
               case Connection.TRANSACTION_REPEATABLE_READ:
                  logMessage("Transaction isolation set to "
                  + "TRANSACTION_REPEATABLE_READ");
                  break;
               case Connection.TRANSACTION_SERIALIZABLE:
                  logMessage("Transaction isolation set to "
                  + "TRANSACTION_SERIALIZABLE");
                  break;
               default:
                  logMessage("Transaction isolation set to nothing");
            }
            // Any task other than "insert" (in any case) runs the revoke-and-grant branch.
            if (task.equalsIgnoreCase("insert")) {
	            // Without a column list, the five values bind to the table's columns in their
	            // declared order.
	            stmtText = "INSERT into " + table + " values" + " (?,?,?,?,?)";
	            logMessage (stmtText);
	            phase = "Prepare Statement for Insert";
	            pst = con.prepareStatement(stmtText);
	            // With begin 1 and end 10, mid = 9/2+1 = 5, so the pause comes after the fifth
	            // insert. Begin equal to end gives 1. An empty range makes no rendezvous calls.
	            mid = (end - begin) / 2 + 1;
	            
		      	 		for (int i = begin; i <= end; i++) {
		      	 			// Row i binds i to the three integer columns and "Test"+i to both text
		      	 			// columns: i = 7 inserts 7, 7, 7, "Test7", "Test7".
		      	 			pst.setInt(1, i);
		      	 			pst.setInt(2, i);
		      	 			pst.setInt(3, i);
		      	 			pst.setString(4, "Test" + Integer.toString(i));
		      	 			pst.setString(5, "Test" + Integer.toString(i));
		      	 			phase = "Execute the insertion";
		      	 			pst.executeUpdate();
		      	 			if (count == mid) {
		      	 					logMessage ("Mid value: " + Integer.toString(mid));
		      	 					logMessage ("Let revoke_grant online occur");
	         					// The first call lets the revoke thread start its work with these
	         					// inserts still uncommitted. The second waits for that thread's
	         					// call after its commit or rollback.
	         					syncPoint.rendezvous();
		      	 					logMessage ("Wait here until revoke_grant commit");
	         					syncPoint.rendezvous();
		      	 					logMessage ("Continue to insert");
		      	 			}
		      	 			count ++;
		      	 		}
	 	      } else {
	 	      		  // With an option, REVOKE appends it verbatim, but GRANT adds WITH GRANT
	 	      		  // OPTION whatever the option text is.
	 	      		  if (option == null) { 
	 	      		  	stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim;
	 	      		  	stmtText2 = "GRANT " + privilege + " ON " + table + " TO " + victim;
	 	      		  }
	 	      		  else 
	 	      		  		{ 
	 	      		  			stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim + " " + option;
	 	      		  		    stmtText2 = "GRANT " + privilege + " ON " + table + " TO " + victim + " WITH GRANT OPTION";
	 	      		  		}
	 	      		  logMessage("Wait till other clients have some insert");
	            	// Waits until the insert threads reach their midpoint.
	            	syncPoint.rendezvous();
	            	logMessage("Other clients are in the middle of insertion");
	            	logMessage("Revoke privilege from one of them");
							logMessage(stmtText);
	            	phase = "Prepare statement for revoke";
	            	pst = con.prepareStatement(stmtText);
	            	phase = "Execute the revoke";
	            	pst.executeUpdate();
	            	// Closing here before pst is reused means only the grant's statement is left
	            	// for the close below.
	            	pst.close();
							logMessage(stmtText2);
							phase = "Prepare statement for grant";
	            	pst = con.prepareStatement(stmtText2);
	            	phase = "Execute the grant";
	            	// Revoke and grant share one transaction, so the commit or rollback below
	            	// applies to both at once.
	            	pst.executeUpdate();
	            	
							st = con.createStatement();
						  // Lists locks before the transaction ends, while both statements are
						  // still uncommitted. check_VST closes st.
						  check_VST(st, rs, str, privilege, in);
	            	if(commitFlag) {
    	            phase = "Commit the work";
    	            con.commit();
	                System.out.println("Revoke_Grant insert commit");
	            	} else {
  	          		  phase = "Rollback the work";
    	            con.rollback();
        	        System.out.println("Revoke_Grant insert rollback");
            	}
	      }
         } catch (SQLException ex) {
            System.out.println("user " + username + " failed while " 
						+ phase 
            + " - message " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
	          logMessage("SQLState: "     +  ex.getSQLState());
	          logMessage("Message:  "     +  ex.getMessage ());
	          logMessage("Error Code:   " + ex.getErrorCode ());
         } catch (ClassNotFoundException ex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
         } catch ( Exception e ) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
         }
				 // count ends one past the rows inserted, so the predecrement logs them: ten rows
				 // give 11 and log 10. A failure on the third row logs 2, and the revoke thread
				 // logs 0.
				 logMessage ("Total insert " + Integer.toString(--count));         
         try {
         	  if (task.equalsIgnoreCase("insert")) {
 	            // The null check skips commit and rollback when the connection was never opened.
 	            if (con != null && commitFlag) {
       	    				phase = "Commit the work";
       	    				con.commit();
	        			} else if (con != null) {
       	    				phase = "Rollback the work";
            				con.rollback();
        			}
        		} else {
	            	logMessage("Revoke ends");
	            	// Comes right after this thread's commit or rollback, with no sleep, so the
	            	// insert threads resume as soon as it ends.
	            	syncPoint.rendezvous();
	            	logMessage("Continue to exit");
        		}
						phase = "Close the prepare statement";
         		// A null pst or con from an earlier failure is skipped, so leave() is still
         		// reached.
         		if (pst != null) pst.close();
         		phase = "Close the connection";
            if (con != null) con.close();
            syncPoint.leave();
         } catch (SQLException ex) {
            System.out.println("Thread " + threadID +
               " failed while " + phase +
               " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
        	  logMessage("SQLState: "     +  ex.getSQLState());
        	  logMessage("Message:  "     +  ex.getMessage ());
        	  logMessage("Error Code:   " + ex.getErrorCode ());
         } catch ( Exception e ) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
         }
      } else {
		     // Lists every missing field in one message, for example " table privilege" when both
		     // are absent.
		     String errorString = "RevokeGrantOnline1 - missing parameters:";
         if (username.equals("")) errorString += " username";
         if (dbname.equals("")) errorString += " dbname";
         if (hostname.equals("")) errorString += " hostname";
         if (service.equals("")) errorString += " service";
         if (task.equals("")) errorString += " task";
         if (table.equals("")) errorString += " table";
         if (privilege.equals("")) errorString += " privilege";
         if (driverClass == null) errorString +=" driver";
         if (url == null) errorString += " url";

         System.out.println(errorString);
         logMessage(errorString);
         syncPoint.leave();
      }      
   }
}
