/*
 * Runs one thread of an online privilege test in which some threads repeatedly select from a table
 * while one thread revokes a privilege on that table partway through. Each instance joins the
 * shared static syncPoint when constructed. run reads and validates settings from argList, opens a
 * non-autocommit connection, and takes the select path for task "select" and the revoke path for
 * any other task. Select threads call syncPoint.rendezvous twice at their midpoint, and the revoke
 * thread calls it once before REVOKE and once during cleanup, so these counts must stay matched.
 * The revoke thread records lock rows through check_VST before it commits or rolls back.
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

public class RevokeSelectOnline extends ThreadParent 
{
    /**
     * Shared by every instance of this class. Each constructor joins it, and run leaves it either
     * on an early return or in its finally block.
     */
    static Rendezvous syncPoint = new Rendezvous(); 
    public RevokeSelectOnline() { syncPoint.join(); }


    /**
     * Reads privilege plus ".vst" line by line, using each line as a file number. For each one it
     * prints the _file name and the user, type and flags of every _lock row on that table whose
     * flags are not 'S', echoing the results to stdout and "debugout". Failures are logged and
     * swallowed, so run goes on to commit or roll back either way. The statement passed in is
     * closed at the end of a normal pass.
     */
    private synchronized void check_VST(Statement st, ResultSet rs, String str, String privilege, BufferedReader in) 
	{

        try 
	{            
            String selectText1 = "";
            String selectText2 = "";
            String SQLVST = privilege + ".vst";
            PrintWriter fHandle = null;

            try 
	    {
                // Opened without append, so each call overwrites the previous listing. If the file
                // cannot be opened, the JVM exits.
                FileOutputStream f = new FileOutputStream("debugout");
                // Connect PrintWriter to the file output stream
                fHandle = new PrintWriter(f);
            }
            catch (FileNotFoundException fi) 
	    {
                System.err.println("Unexpected out file create error: " + fi.getMessage());
                System.exit(1); 
            }
            catch (IOException e) 
	    {
                System.err.println("Unexpected I/O exception: " + e.getMessage());
                System.exit(1); 
            }

            in = new BufferedReader(new FileReader(SQLVST));

            System.out.println("Checking lock for online REVOKE " + privilege);

            // A line that is not a bare number breaks the concatenated query, and the resulting
            // SQLException ends the listing at that line.
            while((str = in.readLine()) != null) 
	    {
		selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + str;
	        rs = st.executeQuery(selectText1);
 
		while(rs.next()) 
		{
	            System.out.println(rs.getString(1));
	            fHandle.println(rs.getString(1));
	            fHandle.flush();
        	}
 
		rs.close();

		selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" " +
                      	  	"FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " + str;
		 rs = st.executeQuery(selectText2);

		while(rs.next()) 
		 {
		     System.out.println(rs.getString(2) + "\t" + rs.getString(3));
		     fHandle.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
		     fHandle.flush();
		 }
		rs.close();
	     }

            fHandle.close();
            in.close();
            str = "";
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
    * Validation failures leave syncPoint and return before any rendezvous call. Past that point,
    * the finally block at the end leaves syncPoint after cleanup, even when a SQL step has failed.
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
    String task = "";
    String table = "";
    String privilege = "";
    String sfield = "";
    String victim = "auser";
    String option = null;

    int begin = 0;
    int end = 0;
    int count = 1;
    int mid = 1;

    Connection con = null;
    ResultSet rs = null;
    ResultSet srs = null;
    Statement st = null;
    PreparedStatement pst = null;

    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

    boolean commitFlag = false;

    String stmtText = "";
    String phase = "";
    String parmTranslated = "";
    BufferedReader in = null;
    String str = "";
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
    // sfield names the column compared with each loop value. It is not among the settings the
    // missing-parameter check requires.
    sfield = (String)argList.get("sfield");
    victim = (String)argList.get("victim");
    option = (String)argList.get("option");

    try 
    {
        parmTranslated = "begin";
        if (beginText != null) begin = Integer.parseInt(beginText);

        parmTranslated = "end";
        if (endText != null) end = Integer.parseInt(endText);
    }
    catch (NumberFormatException e) 
    {
        System.out.println("Thread "+threadID+" unable to translate "+parmTranslated+" value");
        logMessage("Unable to translate " + parmTranslated + " value");
        syncPoint.leave();
        return;
    }

    // Any value for commit turns commit on. Without it, both the select transaction and the revoke
    // transaction are rolled back.
    if (commitText != null) commitFlag = true;

    // A missing or empty TIL means read uncommitted and any unknown value ends the thread.
    if (til == null) til = "";
    // Matching ignores case, so "s" selects SERIALIZABLE.
    if (til.equalsIgnoreCase("RU"))
    	isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else if (til.equalsIgnoreCase("RC"))
	isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    else if (til.equalsIgnoreCase("RR"))
	isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    else if (til.equalsIgnoreCase("S"))
	isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    else 
    { 
	if (!(til.equals(""))) 
	{
	  System.out.println("Thread "+ threadID+ "Invalid transaction isolation level specified: " + til);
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

    // check for parms 
    if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") 
	|| task.equals("") || table.equals("") || privilege.equals("") || (driverClass == null)
        || (url == null))
    {
	// All missing names are collected into this one message before the thread leaves syncPoint and
	// returns.
	String errorString = "RevokeSelectOnline - missing parameters:";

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
    logMessage("table: " + table);
    logMessage("privilege: " + privilege);

    // connect and run the select or revoke task
    try 
    {
      // Loads the driver class by name before DriverManager is asked for a connection. A wrong
      // name goes to the ClassNotFoundException handler.
      Class.forName(driverClass); 

      phase = "creating connection!!!";
      con = DriverManager.getConnection(url, username, password);
      System.out.println("Getting connection!!!");
      con.setTransactionIsolation(isolationLevel);
      // With autocommit off, the select transaction stays open across the whole loop, and the
      // revoke stays uncommitted while check_VST runs.
      con.setAutoCommit(false);

      // Logs the level the driver actually reports. Anything outside the four cases is logged as
      // nothing.
      int currentTIL = con.getTransactionIsolation();

      switch(currentTIL) 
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
      }

      if(task.equalsIgnoreCase("select")) 
      {     
	 // With table T and sfield id, this prepares "SELECT * FROM T WHERE id=?", which is bound to
	 // each loop value in turn.
	 stmtText = "SELECT * FROM " + table + " WHERE " + sfield + "=?";
	 logMessage(stmtText);

         phase = "Prepare Statement for Select"; 
	 pst = con.prepareStatement(stmtText);
         // begin 0 and end 9 give 9/2+1 = 5, so the pause comes after the fifth select, the one
         // for value 4.
         mid = (end - begin)/2 + 1;
 
         for (int i = begin; i <= end; i++)
 	 {
            phase = "Set value for prepare parameter";
	    pst.setInt(1, i);

	    phase = "Execute the select";
            srs = pst.executeQuery();

	    // Every row is fetched and discarded, so the whole result is read before the cursor
	    // closes.
	    phase = "Fetch the cursor";
            while(srs.next()) ;
            srs.close();

	   // When tested, count equals the number of selects done so far, since it starts at 1 and
	   // rises after each one.
	   if (count == mid) 
	   {
              logMessage("Mid value: "  + Integer.toString(mid));
              logMessage("Let revoke online occur"); 
              // These two calls pair with the revoke thread's call before REVOKE and its call in
              // cleanup, which comes after its commit or rollback and its 30-second sleep.
              syncPoint.rendezvous();
              logMessage("Wait here until revoke commit");
              syncPoint.rendezvous();
    	      logMessage("Continue to select");
           }

	count++;
      }
   }
   else 
   {
   	// With privilege SELECT, table T and victim auser, this gives "REVOKE SELECT ON T FROM auser".
   	// A non-null option follows after a space.
   	if (option == null) 
	    stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim;
	else
      	    stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim + " " + option;
	 
	logMessage("Wait till other clients have some select"); 
	// The REVOKE is prepared only after this call returns. The call pairs with each select
	// thread's first midpoint call.
	syncPoint.rendezvous();
	logMessage("Other clients are in the middle of select");
    	logMessage("Revoke privilege from one of them");

	logMessage(stmtText);
	
	phase = "Prepare statement for revoke";
	pst = con.prepareStatement(stmtText);
	  
	phase = "Execute the revoke"; 
        pst.executeUpdate();

 	st = con.createStatement();
	// Called after the REVOKE executes but before the commit or rollback. st is closed inside, and
	// rs, str and in are only reassigned there.
	check_VST(st, rs, str, privilege, in);
	  
	if (commitFlag)
	{
	  phase = "Commit the work";
	  con.commit();
	  System.out.println("Revoke select commit");
	}
	else
	{
	  phase = "Rollback the work";
	  con.rollback();
	  System.out.println("Revoke select rollback");
    	}

        // The sleep delays this thread's closing rendezvous by 30 seconds after it commits or
        // rolls back. An interrupt just cuts the wait short.
        logMessage("Sleep after end revoking");
        try 
	{
          Thread.sleep(30000);
        }
        catch (InterruptedException ex) { }

      }
  }
  catch (SQLException ex) 
  {
       System.out.println("user "+username+" failed while "+phase+" - message "+ex.getMessage());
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

    // After a full select loop, count is one past the number of selects, so begin 0 to end 9 logs
    // 10. The revoke thread logs 0.
    logMessage("Total select "+Integer.toString(--count));

    try 
    {
      	// Select threads end their single transaction here, after all their selects, so their
      	// reads span the revoke. Any other task instead makes the closing rendezvous that pairs
      	// with each select thread's second midpoint call.
      	if(task.equalsIgnoreCase("select")) 
	{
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
	}
	else 
	{ 
  	    logMessage("Revoke ends");
     	    syncPoint.rendezvous();
	    logMessage("Continue to exit");
	}
   
     	phase = "Close the prepare statement";
     	// When connecting or preparing failed, pst or con is null and is not closed.
     	if (pst != null) pst.close();

	phase = "Close the connection";
      	if (con != null) con.close();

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
    finally
    {
        // In finally, so the thread leaves syncPoint even when a commit, rollback or close fails.
        syncPoint.leave();
    }
  }
}
