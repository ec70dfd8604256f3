/*
 * Runs one worker thread of a concurrent database test in which some threads change the schema
 * while others hold an open insert transaction on the same table. run reads its settings from
 * argList and opens a connection with autocommit off and the requested isolation level. It then
 * branches on task: "create" threads build a table, sequence or columns between calls on the
 * shared Rendezvous syncPoint, while "insert" threads load 5000 rows through a prepared statement.
 * The static runflag links the two groups: create threads set it after their last rendezvous, and
 * insert threads poll it before committing and closing. Each helper logs SQL failures and returns
 * without rethrowing, so run goes on to its cleanup.
 */
package jdbc.schemachange;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JOnlineSchemaChange extends ThreadParent
{
   //object to create a rendezvous point
   static Rendezvous syncPoint = new Rendezvous();

   /**
    * Per-instance generator read only by makeRandomString.
    */
   private Random randomGen = new Random();

   /**
    * Shared by all threads of this class: create threads set it true once past their second
    * rendezvous, and insert threads wait on it before committing. Nothing here sets it back to
    * false.
    */
   static boolean runflag = false;
   /**
    * Serves only as the monitor held while runflag is written.
    */
   static Integer runflagSync = new Integer(0);

   /**
    * Appends len characters, each drawn uniformly from the 62 letters and digits in randomChars; a
    * len of 0 or less returns with no characters added.
    */
   private String makeRandomString(int len) {
      String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String returnVal = "";
      int stridx;
      for (int i = 0; i < len; i ++) {
         stridx = randomGen.nextInt(randomChars.length());
         returnVal = returnVal + randomChars.charAt(stridx);
      }
      return(returnVal);
   }
   /**
    * Ends the connection's current transaction, committing when commitFlag is true and rolling
    * back otherwise; Iphase names the step for the log, and a failure is logged and swallowed so
    * the caller goes on to close its statement and connection.
    */
   private void ActionCommit(Connection con, boolean commitFlag)
   {
      String Iphase = "";
	   try {
         if (commitFlag) {
            Iphase = "Commit the work";
            con.commit();
         }
		   else {
            Iphase = "Rollback the work";
            con.rollback();
         }
      }
      catch (SQLException ex) {
         System.out.println("Thread " + threadID + " failed while " + Iphase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + Iphase);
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

   /**
    * Executes one insert per id from 1 to 5000, binding the four placeholders as id, name "xxx",
    * age 20 and gender "f"; nothing is committed here because run turns autocommit off and commits
    * in its cleanup. The first failure ends the loop.
    */
   private void InsertTab(PreparedStatement pt)
   {
      int i = 0;
      String Iphase = "";
      logMessage("Enter InsertTab");
      try {
         for (i = 1; i <= 5000; i++)
         {
            pt.setInt(1, i);
            pt.setString(2, "xxx");
            pt.setInt(3, 20);
            pt.setString(4, "f");
            
            Iphase = "run executeUpdate ";
            pt.executeUpdate();
         }
      }
      catch(SQLException ex) {
         System.out.println("Thread " + threadID +
            " failed while " + Iphase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + Iphase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
         // i still holds the id that failed, so one less is the count of rows executed: a failure
         // at id 301 logs 300, and a failure on the very first row logs 0.
         logMessage("Total number records inserted:   " + Integer.toString(--i));
      }
	   catch (Exception e) {
	      System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
	      e.printStackTrace();
	   }
      logMessage("Leave InsertTab");
   }

   /**
    * Picks the DDL by table name, with only NT1 and NT2 defined; NT1 is keyed on id, while NT2
    * gives each column a named check or not-null constraint. The text is logged before it runs,
    * and a failure is only logged.
    */
   private void CreateTab(Statement st, String table)
   {
      String stText = "";
      String Iphase = "";
      logMessage("Enter CreateTab");
      if (table.equals("NT1"))
         stText = "create table NT1 (id int, name varchar(25), age int, gender varchar(2), primary key (id))";
      else if (table.equals("NT2"))
      {
         stText = "create table NT2 ( \n" +  
            "tid int primary key constraint tidgtzero check (tid > 0), \n" +
            "tdate date constraint tdatenotnull not null, \n" +
            "texec decimal(10,3) constraint texecgezero check(texec >= 0), \n" +
            "tobit varchar(30) constraint tobitnotnull not null, \n" +
            "progversion varchar(30) constraint progvernotnull not null)";
      }
      try {
         logMessage(stText);
         Iphase = "Run executeUpdate on creating table";
         st.executeUpdate(stText);
      }
      catch(SQLException ex) {
         System.out.println("Thread " + threadID +
            " failed while " + Iphase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + Iphase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      }
	   catch (Exception e) {
	      System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
	      e.printStackTrace();
	   }
      logMessage("Leave CreateTab");
   }
   /**
    * Builds a sequence in schema pub that starts at 0, steps by 1 and stops at 100000 without
    * wrapping.
    */
   private void CreateSeq(Statement st, String sequence)
   {
      String stText = "";
      String Iphase = "";
      logMessage("Enter CreateSeq");
      stText = "create sequence " + "pub." + sequence + "\nstart with 0, \nincrement by 1, \nmaxvalue 100000, \n" +
             "nocycle";
         
      try {
         logMessage(stText);
         Iphase = "Run executeUpdate on creating sequence";
         st.executeUpdate(stText);
      }
      catch(SQLException ex) {
         System.out.println("Thread " + threadID +
            " failed while " + Iphase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + Iphase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      }
	   catch (Exception e) {
	      System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
	      e.printStackTrace();
	   }
      logMessage("Leave CreateSequence");
   }
   /**
    * Adds four columns to the given table in one alter statement, with addname declared not null
    * and addid checked to be greater than zero.
    */
   private void CreateCol(Statement st, String table)
   {
      String stText = "";
      String Iphase = "";
      logMessage("Enter CreateCol");
      
      stText = "alter table " + table + " add column ( \n" +
                  "addid int check (addid > 0),\n" +
                  "addname varchar(30) not null,\n" +
                  "adddate date,\n" +
                  "adddec decimal(12,2))";
      try {
         logMessage(stText);
         Iphase = "Run executeUpdate on creating column";
         st.executeUpdate(stText);
      }
      catch(SQLException ex) {
         System.out.println("Thread " + threadID +
            " failed while " + Iphase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + Iphase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      }
	   catch (Exception e) {
	      System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
	      e.printStackTrace();
	   }
      logMessage("Leave CreateCol");
   }

   /**
    * Drives one thread's life: read and validate parameters, connect, do the create or insert
    * work, then meet the other threads, commit and close. Create threads join syncPoint before any
    * validation, which is why the early returns and the missing-parameter branch call leave for
    * them.
    */
   public void run()
	{

		//connection parameters
		String username = null, password = null;
		String hostname = null, service = null, dbname = null;
      String table = null, sequence = null, task = null, til = null, object = null;
      String commitText = null, lenText = null;
		Connection con = null;
      ResultSet rs = null;
      Statement st = null;
      PreparedStatement pt = null;

      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0, defaultLen = 20;
      boolean commitFlag = false;
		String stmtText = "", phase = "";
		String parmTranslated = "";

      int total_insert = 0;
		//grab the parameters from the global command line arguments
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
      dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
      table = (String)argList.get("table");
      task = (String)argList.get("task");
      sequence = (String)argList.get("sequence");
      object = (String)argList.get("object");
      lenText = (String)argList.get("len");
      til = (String)argList.get("TIL");
      commitText = (String)argList.get("commit");

      //tell the primary thread we're ready to run
      if (task.equals("create")) syncPoint.join();
      
      try {
         parmTranslated = "len";
         // A missing len leaves 0, which is replaced by the 20-character default once parameters
         // are validated.
         if (lenText != null) len = Integer.parseInt(lenText);  //convert string to int if present
      }
      catch (NumberFormatException e) {
         System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
         logMessage("Unable to translate " + parmTranslated + " value");
		   // This create thread has already joined syncPoint, so it leaves before returning.
		   if (task.equals("create")) syncPoint.leave();
		   return;
      }
      // Any non-null commit argument sets the flag, whatever its text.
      if (commitText != null)  commitFlag = true;


		// A missing or empty til keeps the READ UNCOMMITTED default, and any unknown value ends the
		// thread.
		if (til == null) til = "";
		if (til.equalsIgnoreCase("RU")) isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC")) isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR")) isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S")) isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else if (til.equals("")) {
         System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
         logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}
		else {
      System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
         logMessage("Invalid transaction isolation level specified: " + til);
		   if (task.equals("create")) syncPoint.leave();
		   return;
		}
      //test that all required parameters are present
      		if ((!username.equals("")) && (!dbname.equals("")) && (!hostname.equals("")) &&
            (!service.equals("")) && (table != null) && (sequence != null) &&
            (object != null) && (task != null))
      {
			// Zero stands for "not given", so an explicit len of 0 also falls back to the default.
			if (len == 0) {
				logMessage("String length not specified - assuming " + defaultLen + " bytes");
				len = defaultLen;
			}
			logMessage("Username: " + username);
         logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
         logMessage("Service:  " + service);
         logMessage("Primary table: " + table);
         logMessage("table: " + table);
         logMessage("sequence: " + sequence);
         logMessage("object: " + object);
         logMessage("task: " + task);
			logMessage("String length: " + len);
			logMessage("Commit: " + commitFlag);

         try
         {
            String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
	         // The URL appends host, service and database, separated by colons, to the driver's
	         // fixed prefix.
	         String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;

            //load and register the JDBC driver
            Class.forName(driver);
            phase = "creating connection";
				con = DriverManager.getConnection(URL, username, password);
				// The isolation level is set, then autocommit is turned off, so each thread's work
				// stays in one open transaction until ActionCommit runs in the cleanup.
				con.setTransactionIsolation(isolationLevel);
            con.setAutoCommit(false);

            // Reads back the level the driver actually applied, which can differ from the one
            // requested, and logs it by name.
            int currentTIL = con.getTransactionIsolation();
            switch (currentTIL) {
               case Connection.TRANSACTION_READ_UNCOMMITTED: logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED"); break;
               case Connection.TRANSACTION_READ_COMMITTED:   logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED"); break;
               case Connection.TRANSACTION_REPEATABLE_READ:  logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ"); break;
               case Connection.TRANSACTION_SERIALIZABLE:     logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE"); break;
               default:      logMessage("Transaction isolation set to nothing"); break;
            }

            if (task.equals("create"))
            {
               // Create threads reach this rendezvous after connecting and before issuing any DDL.
               syncPoint.rendezvous();
               logMessage("Create threads start running");
               phase = "creating statement";
   				st = con.createStatement();
               // object selects the kind of schema change: TAB and COL act on table, SEQ on
               // sequence, and any other value creates nothing.
               if (object.equals("TAB")) CreateTab(st, table);
               else if (object.equals("SEQ")) CreateSeq(st, sequence);
               else if (object.equals("COL")) CreateCol(st, table);
               logMessage("Finish creating");
            }
            else if (task.equals("insert"))
            {
               logMessage("insert thread starts running");
               phase = "creating prepare statement";
				   // The insert names no columns, so it supplies values for id, name, age and
				   // gender in that order, matching the four columns NT1 is created with.
				   stmtText = "insert into " + table +
               " values(?,?,?,?)";

               pt = con.prepareStatement(stmtText);
               InsertTab(pt);
               logMessage("Finish inserting");
            }
         }
		   catch(SQLException ex)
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

			//close the connection		
			try {
            // Cleanup order depends on task: create threads rendezvous again, raise runflag and
            // leave before committing their DDL, while insert threads keep their rows uncommitted
            // until they see runflag set.
            if (task.equals("create"))
            {
               logMessage("Turn runflag to true");
               // Second rendezvous on syncPoint, reached after this thread's schema change.
               syncPoint.rendezvous();
               synchronized(runflagSync)
               {
                 runflag= true;
               }
		         syncPoint.leave();
               ActionCommit(con, true);
               phase = "Close the statement";
               st.close();
            }
            else if (task.equals("insert")) 
            {
               logMessage("Wait here for create threads finish");
					// Polls every 50 ms; an interrupt is ignored and the loop keeps waiting, so an
					// insert thread goes on only after a create thread has set runflag.
					while (runflag == false)
  					{
   					try
   					{
    						Thread.sleep(50);
   					}
   					catch (InterruptedException ex)
   					{
   					}
  					}
               logMessage("create threads finish, disconnect thread !!!");
               // Commits the rows InsertTab executed, up to 5000.
               ActionCommit(con, true);
               phase = "Close the prepare statement";
               pt.close();
            }
				phase = "Close the connection";
				// Both tasks close the connection here; a task other than create or insert skips
				// the commit and goes straight to this close.
				con.close();
			}
         catch(SQLException ex)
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

		}
		else
      {
			//write out a message stating what's missing then leave
			String errorString = "JOnlineSchemaChange - missing parameters:";
			// Each empty or null field is named in the order checked, so a missing table and
			// object give "JOnlineSchemaChange - missing parameters: table object".
			if (username.equals("")) errorString = errorString + " username";
			if (dbname.equals("")) errorString = errorString + " dbname";
			if (hostname.equals("")) errorString = errorString + " hostname";
			if (service.equals("")) errorString = errorString + " service";
			if (table == null) errorString = errorString + " table";
			if (sequence == null) errorString = errorString + " sequence";
			if (object == null) errorString = errorString + " object";
			if (task == null) errorString = errorString + " task";
         System.out.println(errorString);
			logMessage(errorString);
			// Matches the earlier join for a create thread that stops on missing parameters.
			if (task.equals("create")) syncPoint.leave();

		}

	}
}
