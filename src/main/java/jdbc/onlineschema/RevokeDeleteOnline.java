/*
 * Runs one thread of a test in which some threads delete a range of numbered rows while one thread
 * revokes a privilege on the same table partway through. Each instance joins the class-wide
 * Rendezvous when it is built. run reads its settings from argList and opens a JDBC connection
 * with auto-commit off, then branches on task. Delete threads pause at the middle of their range
 * for two rendezvous calls. The other thread waits at the first call, issues the REVOKE, lists
 * locks through check_VST, commits or rolls back, sleeps, and makes the matching second call.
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

public class RevokeDeleteOnline extends ThreadParent {
   /**
    * Because the field is static, every RevokeDeleteOnline instance shares this one barrier.
    * RevokeGrantOnline1 has its own static barrier, so threads of the two classes never meet on
    * it.
    */
   static Rendezvous syncPoint = new Rendezvous();

   public RevokeDeleteOnline() {
      super();
      // Registers this instance on the shared barrier as soon as it is created. run balances this
      // with syncPoint.leave() on its error returns and at its normal end.
      syncPoint.join();
   }

   /**
    * Reads table numbers, one per line, from the file named privilege + ".vst" (privilege DELETE
    * reads DELETE.vst). For each number it prints the table's name from PUB."_file" and the rows
    * of PUB."_lock" on that table whose flags are not 'S'. Java passes references by value, so rs,
    * str and in act only as locals here and the caller's variables stay unchanged. synchronized
    * locks this instance only, not other instances.
    */
   private synchronized void check_VST(Statement st, ResultSet rs, String str, String privilege, BufferedReader in) {
		try {
			 String selectText1 = "";
			 String selectText2 = "";
			 String SQLVST = privilege + ".vst";
			 PrintWriter fHandle = null;
			 try {
			 	// A new FileOutputStream truncates debugout, so only the latest call's output
			 	// remains. If the file can't be created, the whole JVM exits with status 1, not
			 	// just this thread.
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
			System.out.println("Checking lock for online REVOKE " + privilege);
			while ((str = in.readLine()) != null)	{
				// Each line is spliced into the SQL unchanged, so it has to be a bare number such
				// as 42. A blank line leaves "= " with nothing after it, and the resulting
				// SQLException ends the whole loop.
				selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + str;
				rs = st.executeQuery(selectText1);
	    	while (rs.next())
	      {
	         System.out.println(rs.getString(1));         
	         fHandle.println(rs.getString(1));         
	         fHandle.flush();
	      }
	    rs.close();
			// Stdout gets only the lock type and flags, while debugout also records the lock user
			// in the first column.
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
		// The caller creates st only for this call and does not use it afterwards.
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
      String sfield = "";
      // This initial value is replaced by the argList read below, so the REVOKE target is whatever
      // the "victim" entry holds.
      String victim = "auser";
      String option = null;

      int begin = 0;
      int end = 0;
      /* count and mid mark the row where the deleting threads pause for the revoke */
      int count = 1;
      int mid = 1;

      Connection con = null;
      ResultSet rs = null;
      Statement st = null;
      PreparedStatement pst = null;

      // A missing or empty TIL keeps READ UNCOMMITTED.
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      String stmtText = "";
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
      // getOrDefault turns a missing username, task, table or privilege into "", while the other
      // entries stay null when absent.
      username = (String) argList.getOrDefault("username", "");
      password = (String) argList.get("password");
      til = (String) argList.get("TIL");
      commitText = (String) argList.get("commit");
      beginText = (String) argList.get("begin");
      endText = (String) argList.get("end");
      task = (String) argList.getOrDefault("task", "");
      table = (String) argList.getOrDefault("table", "");
      privilege = (String) argList.getOrDefault("privilege", "");
      // sfield names the column compared with each row number in the DELETE's WHERE clause.
      sfield = (String) argList.get("sfield");
      victim = (String) argList.get("victim");
      option = (String) argList.get("option");

      try {
         // parmTranslated records which value is being parsed, so the message names it: begin "1"
         // with end "x" reports the end value. An absent begin or end stays 0.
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

      // Any "commit" entry that is present, even "false" or "", selects commit. Only its absence
      // selects rollback.
      if (commitText != null)
         commitFlag = true;

      // Only RU, RC, RR and S (in any case) are accepted. Any other non-empty value ends the
      // thread after it leaves the barrier.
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

      // These fields are compared with equals; a missing "username", "task", "table" or
      // "privilege" entry was read as "" and so is reported. Only the driver and url are checked
      // for null.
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
            // With auto-commit off, the deletes, or the revoke, form one transaction that the
            // later commit or rollback ends.
            con.setTransactionIsolation(isolationLevel);
            con.setAutoCommit(false);

            // The level is read back from the driver, so the log shows what the driver reports
            // rather than what was requested. Any unmatched value, such as TRANSACTION_NONE, logs
            // "nothing".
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
            // The match ignores case, so "DELETE" works too. Every other task value runs the
            // revoke branch.
            if (task.equalsIgnoreCase("delete")) {
	            stmtText = "DELETE from " + table + " WHERE " + sfield + "=" + "?";
	            logMessage (stmtText);
	            phase = "Prepare Statement for Delete";
	            pst = con.prepareStatement(stmtText);
	            // mid is the 1-based position of the pause row. With begin 1 and end 10, 9/2+1 =
	            // 5, so the pause follows the fifth delete (i = 5); begin 3 with end 3 gives 1. If
	            // end is below begin the loop never runs and this thread makes no rendezvous
	            // calls.
	            mid = (end - begin) / 2 + 1;
	            
		      	 		for (int i = begin; i <= end; i++) {
		      	 			pst.setInt(1, i);
		      	 			phase = "Execute the delete";
		      	 			pst.executeUpdate();
		      	 			// count is compared instead of i because count starts at 1 on the
		      	 			// first row whatever begin is.
		      	 			if (count == mid) {
		      	 					logMessage ("Mid value: " + Integer.toString(mid));
		      	 					logMessage ("Let revoke online occur");
	         					// The first call meets the revoke thread's first rendezvous,
	         					// letting it revoke while these deletes are still uncommitted. The
	         					// second meets that thread's call made after its commit or
	         					// rollback and 30-second sleep.
	         					syncPoint.rendezvous();
		      	 					logMessage ("Wait here until revoke commit");
	         					syncPoint.rendezvous();
		      	 					logMessage ("Continue to delete");
		      	 			}
		      	 			count ++;
		      	 		}
	 	      } else {
	 	      		  // The option text is appended verbatim after the grantee.
	 	      		  if (option == null) 
	 	      		  	stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim;
	 	      		  else 
	 	      		  	stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim + " " + option;
	 	      		  logMessage("Wait till other clients have some delete");
	            	// Holds the revoke until the delete threads reach their midpoint.
	            	syncPoint.rendezvous();
	            	logMessage("Other clients are in the middle of delete");
	            	logMessage("Revoke privilege from one of them");
							logMessage(stmtText);
	            	phase = "Prepare statement for revoke";
	            	pst = con.prepareStatement(stmtText);
	            	phase = "Execute the revoke";
	            	pst.executeUpdate();
	            	
							st = con.createStatement();
						  // Runs while the revoke's transaction is still open, so the lock listing
						  // comes before the commit or rollback. check_VST closes st itself.
						  check_VST(st, rs, str, privilege, in);
	            	if(commitFlag) {
    	            phase = "Commit the work";
    	            con.commit();
	                System.out.println("Revoke delete commit");
	            	} else {
  	          		  phase = "Rollback the work";
    	            con.rollback();
        	        System.out.println("Revoke delete rollback");
            	}
	            logMessage("Sleep after end revoking"); 
 	            try {
							   // The sleep keeps the delete threads waiting at their second
							   // rendezvous for another 30 seconds after this transaction ends.
							   Thread.sleep(30 * 1000);
						  } catch (InterruptedException ex) {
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
				 // count ends one past the rows processed, so the predecrement logs the successful
				 // deletes. Ten rows leave count at 11 and log 10, a failure on the fourth row
				 // logs 3, and the revoke thread logs 0.
				 logMessage ("Total delete " + Integer.toString(--count));         
         try {
         	  // Delete threads end their transaction only here, so their deletes stay uncommitted
         	  // throughout the revoke.
         	  if (task.equalsIgnoreCase("delete")) {
 	            if (commitFlag) {
       	    				phase = "Commit the work";
       	    				con.commit();
	        			} else {
       	    				phase = "Rollback the work";
            				con.rollback();
        			}
        		} else {
	            	logMessage("Revoke ends");
	            	// Pairs with the delete threads' second pause, letting them continue.
	            	syncPoint.rendezvous();
	            	logMessage("Continue to exit");
        		}
						phase = "Close the prepare statement";
         		// If the connection or the prepare failed earlier, pst or con is null here and is
         		// not closed; leave() still runs.
         		if (pst != null) pst.close();
         		phase = "Close the connection";
            if (con != null) con.close();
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
         } finally {
            // Because this is in finally, leave runs whether or not the commit or close steps
            // throw.
            syncPoint.leave();
         }
      } else {
		     // Lists every missing field in one message, for example " task table" when both are
		     // absent.
		     String errorString = "RevokeDeleteOnline - missing parameters:";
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
