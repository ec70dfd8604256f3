/*
 * Runs one thread of an online privilege test in which some threads create numbered tables while
 * one thread revokes a privilege partway through. Each instance joins the shared static syncPoint
 * when it is constructed. run reads its settings from argList, validates them, opens a
 * non-autocommit connection and then takes the create or revoke path according to task. Create
 * threads call syncPoint.rendezvous twice at their midpoint, and the revoke thread calls it once
 * before issuing REVOKE and once after finishing, so the number of these calls must stay matched
 * across the threads. Before committing or rolling back, the revoke thread records lock rows for
 * the tables listed in a file through check_VST.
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

/**
 *
 *----------------------------------------------------------------------
 *
 * This class is second part of online privilege test
 * Job of this class:
 * 1) Wait until create resource thread(s) doing some create work
 * 2) Online revoke resource
 * 3) Complete create work
 */
public class RevokeResourceOnline extends ThreadParent {

  /**
   * Static, so every instance of this class shares one rendezvous point. Each constructor call
   * joins it, and run calls leave on its early-return paths and after closing its connection.
   */
  static Rendezvous syncPoint = new Rendezvous(); 

  //constructor method
  public RevokeResourceOnline() { 
    // Joining in the constructor registers the thread with syncPoint before run is ever called on
    // it.
    syncPoint.join(); 
  }

//******************************************************************************
  //check vst 
  private synchronized void check_VST(Statement st, ResultSet rs, String str, 
				      String privilege, BufferedReader in) {

    // Reads the file named privilege plus ".vst" line by line and treats each line as a file
    // number. For each one it prints and records the matching _file name, then the type and flags
    // of every _lock row on that table whose flags are not 'S'. Rows go to stdout and, with the
    // lock user added, to "debugout". The st, rs, str and in arguments are only reassigned or
    // closed here. Any failure is logged and swallowed, so run carries on to its commit or
    // rollback.
    try {            
      String selectText1 = "";
      String selectText2 = "";
      // For privilege RESOURCE this reads RESOURCE.vst from the working directory.
      String SQLVST = privilege + ".vst";
      PrintWriter fHandle = null;

      // Opening "debugout" without append truncates it, so each call keeps only the latest
      // listing. Failing to open it ends the whole JVM, not just this thread.
      try {
	// Create a new file output stream for output file
	FileOutputStream f = new FileOutputStream("debugout");

	// Connect PrintWriter to the file output stream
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

      in = new BufferedReader(new FileReader(SQLVST));

      System.out.println("Checking lock for online REVOKE " + privilege);
      // Each line is spliced verbatim into both queries. A line that is not a bare number makes
      // the query fail, and the SQLException handler below then ends the listing at that line.
      while((str = in.readLine()) != null) {
	selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + str;
            rs = st.executeQuery(selectText1);

	 while(rs.next()) {
	    System.out.println(rs.getString(1));
            fHandle.println(rs.getString(1));
            fHandle.flush();
         }
 	 rs.close();

	 // Rows flagged 'S' are excluded. stdout gets only type and flags, while debugout also gets
	 // the lock user in the first column.
	 selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" " +
                       "FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " +
	  	       str;
         rs = st.executeQuery(selectText2);
         while(rs.next()) {
             System.out.println(rs.getString(2) + "\t" + rs.getString(3));
             fHandle.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
             fHandle.flush();
         }
	rs.close();
      }

    fHandle.close();
    in.close();
    str = "";
    // Closing st here means run cannot reuse the statement it passed in once this returns
    // normally.
    st.close();

    } catch (SQLException ex) {
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
    }
    catch (Exception e) {
	System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
	e.printStackTrace();
      }
  }

//******************************************************************************
  // thread routine
  public void run() {

    // run returns early, after leaving syncPoint, on a bad begin or end number, an unknown TIL or
    // missing required settings. These returns all come before any rendezvous call, so a thread
    // that fails validation never takes part in the midpoint handshake.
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
    String victim = "auser";
    String option=null;

    int begin = 0;
    int end = 0;
    int count = 1;
    int mid = 1;

    Connection con = null;
    ResultSet rs = null;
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
    // username, task, table and privilege default to an empty string so the missing-parameter
    // check can test them with equals. driver and url are tested for null instead.
    username = (String)argList.getOrDefault("username", "");
    password = (String)argList.get("password");
    til = (String)argList.get("TIL");
    commitText = (String)argList.get("commit");
    beginText = (String)argList.get("begin");
    endText = (String)argList.get("end");
    task = (String)argList.getOrDefault("task", "");
    table = (String)argList.getOrDefault("table", "");
    privilege = (String)argList.getOrDefault("privilege", "");
    victim = (String)argList.get("victim");
    option = (String)argList.get("option");

    // parmTranslated records which value was being parsed, so the message names it. With begin "1"
    // and end "x", the message reports end.
    try {
        parmTranslated = "begin";
        if (beginText != null) begin = Integer.parseInt(beginText);

        parmTranslated = "end";
        if (endText != null) end = Integer.parseInt(endText);
    }
    catch (NumberFormatException e) {
        System.out.println("Thread "+threadID+" unable to translate "+parmTranslated+" value");
        logMessage("Unable to translate " + parmTranslated + " value");
        syncPoint.leave();
        return;
    }

    // Any value for commit, even "false", turns commit on. Only its absence means roll back.
    if (commitText != null) commitFlag = true;

    // A missing or empty TIL means read uncommitted.
    if (til == null) til = "";
    // Matching ignores case, so "rc" selects READ COMMITTED.
    if (til.equalsIgnoreCase("RU"))
	isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else if (til.equalsIgnoreCase("RC"))
	isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    else if (til.equalsIgnoreCase("RR"))
	isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    else if (til.equalsIgnoreCase("S"))
	isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    else { 
	if (!(til.equals(""))) {
	  System.out.println("Thread "+threadID+"Invalid transaction isolation level specified: " + til);
          logMessage("Invalid transaction isolation level specified: " + til);
          syncPoint.leave();
          return;
	}
	else {
          System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
          logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
	}
    }

    // check for parms 
    if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") 
	|| task.equals("") || table.equals("") || privilege.equals("") || (driverClass == null)
        || (url == null)) {
        // Every missing setting is appended to one message, so a single run reports all of them.
        // For example, no task and no url gives "... missing parameters: task url".
        String errorString = "RevokeResourceOnline - missing parameters:";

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

        if (table.equals(""))
            errorString += " table";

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
    logMessage("table: " + table);
    logMessage("privilege: " + privilege);

    // connect and run the create or revoke task
    try {

      // Loads the driver class by name so that DriverManager can find it. A wrong name lands in
      // the ClassNotFoundException handler.
      Class.forName(driverClass); 

      phase = "creating connection!!!";
      con = DriverManager.getConnection(url, username, password);
      System.out.println("Getting connection!!!");
      con.setTransactionIsolation(isolationLevel);
      // With autocommit off, each CREATE and the REVOKE stay open until the explicit commit or
      // rollback. As a result, the REVOKE is still uncommitted when check_VST queries the lock
      // table.
      con.setAutoCommit(false);

      // Reads the level back from the driver rather than echoing the requested one. Any value
      // outside the four cases, such as TRANSACTION_NONE, is logged as nothing.
      int currentTIL = con.getTransactionIsolation();
      switch(currentTIL) {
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

     if(task.equalsIgnoreCase("create")) {
      // mid is the 1-based position of the pause. With begin 1 and end 10, it is 9/2+1 = 5, so the
      // thread pauses after creating the fifth table. If end is below begin, the loop never runs
      // and no rendezvous happens.
      mid = (end - begin)/2 + 1;

      for (int i = begin; i <= end; i++){
 
	String tablen = table + Integer.toString(i);

	// The table name is the base name plus the loop number, so table T and i 3 give T3.
	stmtText = "CREATE table "+ tablen + "(id int)";
	logMessage(stmtText);

        phase = "Prepare Statement for create table "+tablen;
        pst = con.prepareStatement(stmtText);

        phase="Execute the creation";
        pst.executeUpdate();
        pst.close();
        // Each table is its own transaction. Without commit, every CREATE is rolled back right
        // after it runs.
        if (commitFlag) { 
	  phase = "Commit the work";  
          con.commit();
        }
	else {
	  phase = "Rollback the work";
	  con.rollback();
	}
	
	// count starts at 1 and rises after each table, so when it is compared with mid it equals the
	// number of tables created so far.
	if (count == mid) {
          // These two calls pair with the revoke thread's call before REVOKE and its call after
          // "Revoke ends", which comes after its commit or rollback.
          syncPoint.rendezvous(); 
          logMessage("Wait here until revoke ends");
          syncPoint.rendezvous();
	  logMessage("Continue to create");
        }

	count++;
      }
    }
    else 
    {
     	 // With privilege RESOURCE and victim auser, this builds "REVOKE RESOURCE FROM auser". A
     	 // non-null option is appended after a space.
     	 if (option == null) 
	    stmtText = "REVOKE " + privilege + " FROM " + victim;
	 else
      	    stmtText = "REVOKE " + privilege + " FROM " + victim + " " + option;

	logMessage("Wait till other clients have some create"); 
	// The REVOKE is prepared only after this call returns. The call pairs with each create
	// thread's first midpoint rendezvous.
	syncPoint.rendezvous();
	logMessage("Other clients are in the middle of creation");
    	logMessage("Revoke privilege from one of them");
	
	logMessage(stmtText);
	
	phase = "Prepare statement for revoke";
	pst = con.prepareStatement(stmtText);
	
	phase = "Execute the revoke"; 
        pst.executeUpdate();

        st = con.createStatement();
	// Runs after the REVOKE executes but before the commit or rollback. st is closed inside, and
	// rs, str and in are only reassigned there.
	check_VST(st, rs, str, privilege, in);
	
	if (commitFlag) {
	  phase = "Commit the work";
	  con.commit();
	  System.out.println("Revoke resource commit");
	}
	else {
	  phase = "Rollback the work";
	  con.rollback();
	  System.out.println("Revoke resource rollback");
	}

    }
  }
 catch (SQLException ex) {
         System.out.println("user "+username+" failed while "+phase+" - message "+ex.getMessage());
         logMessage("SQL Exception received while " + phase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
     }
     catch (ClassNotFoundException fex) {
         System.out.println("Unable to instantiate JDBC driver");
         logMessage("Unable to instantiate JDBC driver");
     }
     catch (Exception e) {
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
         e.printStackTrace();
     }

     // After a full create loop, count is one past the number of tables, so the pre-decrement logs
     // the table count: 10 for begin 1 to end 10. A revoke thread never increments count, so it
     // logs 0.
     logMessage("Total create "+Integer.toString(--count));

     try {
      	// Only task "revoke" makes this closing rendezvous, which pairs with each create thread's
      	// second midpoint call. Other non-create tasks skip it.
      	if(task.equalsIgnoreCase("revoke")) {
  	  logMessage("Revoke ends");
     	  syncPoint.rendezvous();
	  logMessage("Continue to exit");
        } 

     	phase = "Close the prepare statement";
     	// If the connection failed earlier, pst and con are still null and are not closed.
     	if (pst != null) pst.close();

	phase = "Close the connection";
      	if (con != null) con.close();

       syncPoint.leave();
     }
     catch (SQLException ex) {
        System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
          logMessage("SQL Exception received while " + phase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + ex.getErrorCode());
     }
     catch (Exception e) {
	System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
	e.printStackTrace();
     }
  }

}
