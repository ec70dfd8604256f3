/*
 * Drives a concurrent test: grant threads give the dba privilege to a numbered series of users
 * while a revoke thread revokes a privilege partway through and then reports lock rows. Each
 * instance joins the class-wide syncPoint when it is built. run reads its settings from argList,
 * connects with auto-commit off and branches on task. A grant thread commits or rolls back after
 * each GRANT and makes two rendezvous calls at its midpoint. Any other task revokes after one
 * rendezvous call, reports locks through check_VST, ends its transaction and makes its second call
 * in the closing block.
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

public class RevokeDbaOnline extends ThreadParent {
	 /**
	  * Static and shared by every RevokeDbaOnline instance; it is separate from the one in
	  * RevokeAuditOnline.
	  */
	 static Rendezvous syncPoint = new Rendezvous();

	public RevokeDbaOnline()
	{
		// Registers the thread with syncPoint; run balances this with leave() on its early returns
		// and in its closing block.
		syncPoint.join();
	}
	
	 /**
	  * For each table number in the file named privilege plus ".vst", reports the table name and
	  * its lock rows whose flags are not 'S', to the console and to debugout. The str and in
	  * arguments are overwritten before use. st runs every query and is closed at the end, so the
	  * caller cannot reuse it. SQL errors are logged and not rethrown.
	  */
	 private synchronized void check_VST(Statement st, ResultSet rs, String str, String privilege, BufferedReader in) 
	    {
	         try 
	          {
	              String selectText1 = "", selectText2 = "";
	              // For example, privilege resource reads resource.vst from the working directory.
	              String SQLVST = privilege + ".vst";
	              PrintWriter f_handle = null;
	     
	              try
	              {
	                   // Truncates debugout on each call; RevokeAuditOnline writes to the same
	                   // file name.
	                   FileOutputStream f =
	                          new FileOutputStream("debugout");   
	 
	                      f_handle = new PrintWriter(f);
	                 
	               }
	              catch (FileNotFoundException fi)
	              {
	              System.err.println("Unexpected out file create error: " + fi.getMessage());
	              // If the file cannot be created, the whole JVM stops, not just this thread.
	              System.exit(1);     
	              }
	              catch (IOException e)
	              {
	                 System.err.println("Unexpected I/O exception: " + e.getMessage());
	                 System.exit(1);
	              }            
	         in =
	                 new BufferedReader(new FileReader(SQLVST));
	          System.out.println("Checking lock for online REVOKE " + privilege);
	          while ( (str = in.readLine()) != null)
	          {
	              selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + str;
	              // Each line is appended to the WHERE clause as it stands, so it must be a table
	              // number.
	              rs = st.executeQuery(selectText1);
	  
	              while ( rs.next())
	              {
	                   System.out.println(rs.getString(1));
	                   f_handle.println(rs.getString(1));
	                   f_handle.flush();
	              }
	              rs.close();

	              // Unlike the query in RevokeAuditOnline, this one leaves out lock rows whose
	              // flags equal 'S'.
	              selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " + str;
	              rs = st.executeQuery(selectText2);
	 
	              while (rs.next())
	              {
	                   // The console shows type and flags; the debug file also records the lock
	                   // user.
	                   System.out.println(rs.getString(2) + "\t" + rs.getString(3));      
	                   f_handle.println(rs.getString(1) +'\t' + rs.getString(2) + "\t" + rs.getString(3));
	                   f_handle.flush();
	              }
	               rs.close();
	          }
	           f_handle.close();
	           in.close();
	           str ="";
	           // Closes the caller's Statement, so run does not use st after this call.
	           st.close();
	   
	          }
	         catch (SQLException ex)
	          {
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
	 
	     } 
	
	/**
	 * Parses the arguments, connects, then runs either the grant loop or the revoke path; every
	 * task other than grant takes the revoke path. The revoke thread's second rendezvous sits in
	 * the closing block, so it runs even after a caught exception.
	 */
	public void run()
	{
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
	      String task = "", privilege = "";
	      String victim = "auser";
	      String option = null;
		int begin = 0;
		int end = 0;
         // count numbers the grants from 1; mid picks the grant after which the grant thread
         // pauses.
         int    count = 1;
         int    mid = 1;     
		Connection con = null;
		ResultSet rs = null;
		Statement st = null;
		PreparedStatement pst = null;
		int isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		boolean commitFlag = false;
		String stmtText = "";
		String phase = "";
		String parmTranslated = "";
		BufferedReader in= null;
		String str="";
		String SQLFILE="";
		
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
	      task =(String)argList.getOrDefault("task", "");
	      privilege =(String)argList.getOrDefault("privilege", "");
         victim = (String)argList.get("victim");
         option = (String)argList.get("option");

		try 
		{
			// parmTranslated names the value being parsed so the catch can report it; for example,
			// end=x reports end.
			parmTranslated = "begin"; 
			if (beginText != null)
				begin = Integer.parseInt(beginText);
	
			parmTranslated = "end";
			if (endText != null)
				end = Integer.parseInt(endText);
		}
		catch (NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " +
				parmTranslated + " value");

			logMessage("Unable to translate " + parmTranslated + " value");
			syncPoint.leave();
			return;
		}
		// Any commit value turns commit on; only an absent commit argument means rollback.
		if (commitText != null)
			commitFlag = true;

		// A missing or empty til falls through to the default READ UNCOMMITTED level.
		if (til == null)
			til = "";
		if (til.equalsIgnoreCase("RU"))
			isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
			isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
			isolationLevel = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S"))
			isolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
		else if (! til.equals("") )
		{
			// an unknown isolation level stops the thread
			System.out.println(
				"Thread " + threadID +
				"Invalid transaction isolation level " +
				"specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			syncPoint.leave();
			return;
		}
		else
		{
		    System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
		    logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

	      // An absent username, task or privilege was read as "" and is reported here. begin and
	      // end are optional and default to 0.
	      if (username.equals("") || dbname.equals("") || hostname.equals("") ||
				service.equals("") || task.equals("") || privilege.equals("") || (driverClass == null) || (url == null) )
	      {
			String errorString = "RevokeDbaOnline - missing parameters:";

			if (username.equals(""))
				errorString += " username";
			if (dbname.equals(""))
				errorString += " dbname";
			if (hostname.equals(""))
				errorString += " hostname";
			if (service.equals(""))
				errorString += " service";
			if (task.equals(""))
				errorString += " task";
			if (privilege.equals(""))
				errorString += " privilege";
			if (driverClass == null)
				errorString += " driver";
			if (url == null)
				errorString += " url";

			System.out.println(errorString);
			logMessage(errorString);
			syncPoint.leave();
			return;
	       }
		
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
		logMessage("privilege: " + privilege);
	
		try
		{
			Class.forName(driverClass);		
			
			phase = "creating connection!!!";
			con = DriverManager.getConnection(url, username, password);
                System.out.println("Getting connection!!!");
			// The level is set before auto-commit is turned off, so each GRANT, or the REVOKE,
			// waits for an explicit commit or rollback.
			con.setTransactionIsolation(isolationLevel);
			con.setAutoCommit(false);
         // Logs the level the driver reports back; a value outside the four cases is logged as
         // nothing.
         int       currentTIL = con.getTransactionIsolation();
                     switch(currentTIL)
                     {
                           default:
                           logMessage("Transaction isolation set to nothing");
                           break;
                          case Connection.TRANSACTION_READ_COMMITTED:
                          logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                          break;
                          case Connection.TRANSACTION_READ_UNCOMMITTED:
                          logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                          break;
                          case Connection.TRANSACTION_REPEATABLE_READ:
                          logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                          break;
                          case Connection.TRANSACTION_SERIALIZABLE:
                          logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                          break;
                   }

	      if (task.equalsIgnoreCase("grant"))
	      {
               // With begin 0 and end 9, mid is 9/2+1 = 5, so the thread pauses after its fifth
               // grant, to user5.
               mid = (end-begin)/2+1;
               // Grants to user(begin+1) through user(end+1), so begin 0 and end 9 grant user1 to
               // user10. If begin is greater than end, nothing is granted and the rendezvous is
               // never reached.
               for (int i = begin; i <= end; i++)
               {
                    int j = i+1 ;
                    String usern = "user"+Integer.toString(j);
                    stmtText = "GRANT dba to " + usern;
                    logMessage(stmtText);

			  	// phase names the connecting user, not the grantee.
			  	phase = "Prepare Statement for grant  " + username;
                    pst = con.prepareStatement(stmtText);

                    phase = "Execute the creation";
                    pst.executeUpdate();
                    pst.close();

                    // Each grant ends its own transaction, so at the pause the earlier grants are
                    // already committed or rolled back.
                    if (commitFlag)
                    {
                        phase = "Commit the work";
                        con.commit();
                    }
                    else
                    {
                        phase = "Rollback the work";
                        con.rollback();
                    }
                   // The first meeting lets the revoke thread start; the second waits until the
                   // revoke thread has ended its transaction.
                   if (count == mid) 
                   {
                        syncPoint.rendezvous();
                        logMessage("Wait here until revoke ends");
                        syncPoint.rendezvous();
                        logMessage("Continue to grant");
                   }
                    // After the loop, count is one more than the number of grants; the log line
                    // after the catch blocks corrects this with --count.
                    count++;
              }
	  	  }
        else
        {
         // option, when given, is appended after the grantee, separated by a space.
         if (option == null)
         stmtText = "REVOKE "+ privilege + " FROM "+ victim;
         else
         stmtText = "REVOKE "+ privilege + " FROM "+ victim + " " + option;
         logMessage("Wait till other clients have some grant"); 
         // Waits until a grant thread reaches its midpoint.
         syncPoint.rendezvous();
         logMessage("Other clients are in the middle of creation");
         logMessage("Revoke privilege from one of them");
            
              logMessage(stmtText);
              phase = "Prepare statement for revoke";
              pst = con.prepareStatement(stmtText);
              phase = "Execute the revoke";
              // The REVOKE stays uncommitted while check_VST reads the lock rows.
              pst.executeUpdate();
              // A fresh Statement for check_VST, which closes it before returning.
              st = con.createStatement();
              check_VST(st, rs, str, privilege, in);

               if (commitFlag)
               {
                   phase = "Commit the work";
                   con.commit();
                   System.out.println("Revoke resource commit");
               }
               else
               {
                   phase = "Rollback the work";
                   con.rollback();
                   System.out.println("Revoke resource rollback");
               }
            }
		}
		catch (SQLException ex)
		{
			System.out.println("user " + username + " failed while " + phase + " - message " + ex.getMessage());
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

          // A grant thread that ran begin 0 to end 9 has count 11 here and logs 10; a revoke
          // thread never increments count and logs 0.
          logMessage("Total grant " + Integer.toString(--count));
		try
		{
         // Placed after the catch blocks so that a revoke thread whose revoke or lock report
         // failed still makes its second rendezvous call, matching the grant threads' second call.
         if (task.equalsIgnoreCase("revoke"))
	      {
 		    logMessage("Revoke ends");
 		    syncPoint.rendezvous();
 		    logMessage("Continue to exit");
         }
			phase = "Close the prepare statement";
			// pst and con are null if setup failed, so they are closed only when present.
			if (pst != null)
				pst.close();
			
			phase = "Close the connection";
			if (con != null)
				con.close();
			// Runs after both closes; an SQLException from either close goes to the catch below
			// instead.
			syncPoint.leave();
		}
		catch (SQLException ex)
		{
			System.out.println("Thread " + threadID + " failed while " + 
				phase + " - message: " + ex.getMessage());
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
	}
}
