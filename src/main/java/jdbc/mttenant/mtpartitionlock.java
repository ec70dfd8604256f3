/*
 * Runs several database sessions, one per thread, in a fixed order of rendezvous calls on a shared
 * syncPoint. Each thread reads connection and test options from argList and opens a connection
 * with auto-commit off at the requested isolation level. The thread whose threadID is 1 runs
 * queryfile and then lockvst, ends its transaction, and runs lockvst again. Every other thread
 * runs queryfile twice between its rendezvous calls and only then ends its own transaction.
 * RunQuery executes a script file one statement at a time and prints the result rows. Every
 * instance joins syncPoint when it is constructed and leaves it at the end of run.
 */
package jdbc.mttenant;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class mtpartitionlock extends ThreadParent
{ 
   /**
    * Static, so every instance of this class uses the same Rendezvous object; each constructor
    * joins it, and each exit path from run after that point is marked with a leave call.
    */
   static Rendezvous syncPoint = new Rendezvous();

  public mtpartitionlock()
  {
    // Joining happens at construction, before run starts, so even a thread that returns early from
    // run is already part of the rendezvous.
    syncPoint.join();
  }

  /**
   * Executes a script of semicolon-terminated statements on con, one at a time, and prints each
   * query's rows to standard output. Lines are trimmed and gathered until one ends with ';'. The
   * last ';' is cut off and the gathered text is prepared and run, so the lines 'select a' and
   * 'from t;' become 'select a from t'. Any exception is printed and logged with the current
   * subphase and stops the rest of the script. It is not passed to the caller, so run goes on with
   * its next step.
   */
  public void RunQuery(Connection con, String sqlfile)
  {
    PreparedStatement pst = null;
    String str="";
    String subSQL="";
    String SQLStmt="";
    BufferedReader in = null;
    // subphase names the step in progress so the catch blocks can report where the script stopped.
    String subphase = "";

    try {
      // open file and read SQL statements
      subphase = "Open input file " + sqlfile;
      in =  new BufferedReader(new FileReader(sqlfile));

      while (((str = in.readLine()) != null)) { 
        /* When end of line is reached, check end chars for semi colon.*/
        subSQL =str.trim();

        // Blank lines and lines without a final ';' are added with one trailing space; any text
        // after the file's last ';' is never executed.
        if ((subSQL.endsWith(";")) == false ) 
          /* if line does not end with delimiter,
            add line to current statement text*/
          SQLStmt = SQLStmt + subSQL + " ";
        else {
          // statement ends with a delimiter
          subSQL = subSQL.substring(0,(subSQL.lastIndexOf(";")));
          // SQLStmt now holds the whole statement without its delimiter, ready to prepare.
          SQLStmt = SQLStmt + subSQL;
          System.out.println(SQLStmt);

          subphase = "Prepare Statement";
          pst = con.prepareStatement(SQLStmt);
  
          // Only text starting with select, Select or SELECT is run as a query; every other
          // statement, including other spellings of select, goes to executeUpdate.
          if ((SQLStmt.trim().startsWith("select")) || 
              (SQLStmt.trim().startsWith("Select")) || 
              (SQLStmt.trim().startsWith("SELECT"))){ 
            // it is select statement, display the result set
            subphase = "Execute select statement";
            ResultSet rs = pst.executeQuery();

            subphase = "Get MetaData";
            ResultSetMetaData rsmd = rs.getMetaData();

            subphase = "Get column count";
            int columnTotal = rsmd.getColumnCount();

            subphase = "Get result set";
            // Each row is printed as its columns joined by tabs, read with getString for every
            // column type; an SQL NULL prints as the text null.
            while(rs.next()) {
              // display all the column of the current result
              for(int j=1; j<=columnTotal; j++) {
                System.out.print(rs.getString(j)+"\t");
              }
              System.out.println(); // print \n with no message characters
            }
            subphase = "Close result set";
            rs.close();
          } else // not a query statement, execute it
          {
            subphase = "Execute Update statement";
            pst.executeUpdate();
          }

          // Reset so the next statement starts empty; without this the next statement would be
          // appended to the one just run.
          SQLStmt = "";

          subphase = "Close prepared statement";
          pst.close();
        }
      } // end of while loop of processing script file

      subphase = "Close input file" + sqlfile;
      in.close();
    } catch (SQLException sqlex) {
      System.out.println("Failed at " + subphase);
      System.out.println(sqlex.getMessage());
      System.out.println(sqlex.getSQLState());
      System.out.println(sqlex.getErrorCode());
      logMessage("Failed at " + subphase);
      logMessage(sqlex.getMessage());
      logMessage(sqlex.getSQLState());
  } catch (Exception ex) {
      System.out.println("Failed at " + subphase);
      System.out.println(ex);
      logMessage("Failed at " + subphase);
  }
  
  }

  /**
   * Reads the options, connects, and follows the rendezvous order set by the thread number; the
   * connection is closed and syncPoint left after the operations, whether they succeeded or
   * failed.
   */
  public void run()
  {
    String username = null;
    String password = null;
    String hostname = null;
    String service  = null;
    String dbname   = null;
    String driverClass = null;
    String url = null;
    String til = null;
    String commitText = null;
    String user = null;
    String tnname = null;
    String queryfile = null;
    String lockvst = null;
    Connection con = null;
    // READ UNCOMMITTED is used when TIL is missing or empty.
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    boolean commitFlag = false;  // default is rollback
    String phase = "";
    String parmTranslated = "";

    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname   = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service  = (String)argList.get("$service");
    driverClass = (String)argList.get("driver");
    url  = (String)argList.get("url");
    tnname  = (String)argList.get("tnname");
    til   = (String)argList.get("TIL");
    commitText = (String)argList.get("commit");
    user  = (String)argList.get("user");
    queryfile  = (String)argList.get("queryfile");
    lockvst  = (String)argList.get("lockvst");

    try {
      parmTranslated = "user";
      if (user != null)
        username = user;

    } catch (NumberFormatException e) {
      System.out.println("Thread "+threadID+" unable to translate "+
          parmTranslated+" value");
      logMessage("Unable to translate "+parmTranslated+" value");
      return;
    }


    // Any value given for commit, even an empty one, selects commit; only a missing key keeps the
    // default rollback.
    if (commitText != null) {
      commitFlag = true;
    }

    // TIL is matched without regard to case: RU, RC, RR and S map to the four JDBC levels, an
    // empty or missing value keeps READ UNCOMMITTED, and any other value ends the thread before a
    // connection is made.
    if (til == null) til = "";
    if (til.equalsIgnoreCase("RU"))
      isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else if (til.equalsIgnoreCase("RC"))
      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    else if (til.equalsIgnoreCase("RR"))
      isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    else if (til.equalsIgnoreCase("S"))
      isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    else if (til.equals("")) {
      System.out.println("Transaction isolation level not specified - " +
          "using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - "
          +"using READ UNCOMMITTED");
    } else {
      System.out.println("Thread "+threadID +
          "Invalid transaction isolation level "
          +"specified: "+til);
      logMessage("Invalid transaction isolation level "
          +"specified: "+til);
      syncPoint.leave(); //You must leave the rendezvous
      return;
    }

    // Test for the presence of all required positional arguments.
    if (username.equals("") || dbname.equals("") || hostname.equals("") ||
        service.equals("") || driverClass == null ||
        url == null || queryfile == null || lockvst == null) {

      // The message lists only the options that failed the check, in a fixed order; an empty
      // dbname and a missing url, for example, add ' dbname url' after the prefix.
      String errorString = "sqlencryptverify1 - missing parameters:";

      if (username.equals("")) errorString = errorString
        +" username";
      if (dbname.equals("")) errorString = errorString
        +" dbname";

      if (hostname.equals("")) errorString = errorString
        +" hostname";

      if (service.equals("")) errorString = errorString
        +" service";

      if (driverClass == null) errorString = errorString
        +" driver";

      if (url == null) errorString = errorString
        +" url";

      if (queryfile == null) errorString = errorString
        +" queryfile";

      if (lockvst == null) errorString = errorString
        +" lockvst";

      System.out.println(errorString);
      logMessage(errorString);
      syncPoint.leave(); //You must leave the rendezvous
      return;
    }

    // test all the other parameters, if they don't exist, give them default values

    if ( tnname == null )
      tnname = "Default";

    //log all the options
    logMessage("Username: " + username);
    logMessage("Database: " + dbname);
    logMessage("Host:     " + hostname);
    logMessage("Service:  " + service);
    logMessage("Driver class: " + driverClass);
    logMessage("URL: " + url);
    logMessage("Tenant name: " + tnname);
    logMessage("Commit: " + commitFlag);
    logMessage("Query file: " + queryfile);
    logMessage("Lock vst: " + lockvst);

    try {
      // Create the JDBC driver using Class.forName()
      Class.forName(driverClass);

      // A tenant name of Default, in any case, logs in with the plain username; any other name is
      // appended after '@', so user u1 with tenant t2 connects as 'u1@t2'.
      phase = "creating connection";
      // Make a connection to the database
      if ( tnname.equalsIgnoreCase("Default")) 
         con = DriverManager.getConnection(url,username,password);
      else
         con = DriverManager.getConnection(url,username+"@"+tnname,password);

      logMessage("IS CONNECTED");

      // set transaction isolation level
      con.setTransactionIsolation(isolationLevel);

      // With auto-commit off, every statement RunQuery runs stays in one open transaction until
      // the explicit commit or rollback below, so work stays uncommitted across the rendezvous
      // points.
      con.setAutoCommit(false);

      // The level is read back from the driver rather than taken from isolationLevel, so the log
      // shows the level the connection reports.
      int currentTIL = con.getTransactionIsolation();

      switch (currentTIL) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
          logMessage("Transaction isolation set to "
              +"TRANSACTION_READ_UNCOMMITTED");
          break;
        case Connection.TRANSACTION_READ_COMMITTED:
          logMessage("Transaction isolation set to "
              +"TRANSACTION_READ_COMMITTED");
          break;
        case Connection.TRANSACTION_REPEATABLE_READ:
          logMessage("Transaction isolation set to "
              +"TRANSACTION_REPEATABLE_READ");
          break;
        case Connection.TRANSACTION_SERIALIZABLE:
          logMessage("Transaction isolation set to "
              +"TRANSACTION_SERIALIZABLE");
          break;
        default:
          logMessage("Transaction isolation set to nothing");
          break;
      }

     // First rendezvous call, made by every thread once its connection is ready; the calls after
     // this differ by branch.
     syncPoint.rendezvous();

     // threadID is trimmed and parsed as an integer; thread 1 takes the first branch and every
     // other number takes the second.
     if (Integer.parseInt(threadID.trim()) == 1)
     {
	// run the queries, and check vst view
            System.out.println("User "+threadID.trim()+ " executes queries");
            logMessage("User "+threadID.trim()+ " executes queries");
            // Thread 1 runs queryfile and then lockvst before its next rendezvous call, so both
            // run inside the same still-open transaction.
            RunQuery(con, queryfile);
            System.out.println("User "+threadID.trim()+ " verifies locks");
            logMessage("User "+threadID.trim()+ " verifies locks");
            RunQuery(con, lockvst);
            // Both branches make four more rendezvous calls after the first, so each thread calls
            // it five times in all; thread 1 has already run its scripts here, while the other
            // branch runs queryfile only after the first of these four.
            syncPoint.rendezvous();
            syncPoint.rendezvous();
            System.out.println("User "+threadID.trim()+ " ends transaction");
            logMessage("User "+threadID.trim()+ " ends transaction");
            // Thread 1 ends its transaction after the second of the four calls and then runs
            // lockvst again on the same connection, after the work from queryfile has been
            // committed or rolled back.
            if (commitFlag) 
	      con.commit();
      	    else 
	      con.rollback();
            System.out.println("User "+threadID.trim()+ " re-verifies locks");
            logMessage("User "+threadID.trim()+ " re-verifies locks");
            RunQuery(con, lockvst);
            syncPoint.rendezvous();
            syncPoint.rendezvous();
     } else {
	// run the queries and run again
            syncPoint.rendezvous();
            System.out.println("User "+threadID.trim()+ " executes queries");
            logMessage("User "+threadID.trim()+ " executes queries");
            RunQuery(con, queryfile);
            syncPoint.rendezvous();
            syncPoint.rendezvous();
            System.out.println("User "+threadID.trim()+ " re-executes queries");
            logMessage("User "+threadID.trim()+ " re-executes queries");
            RunQuery(con, queryfile);
      	    syncPoint.rendezvous();
            // These threads end their transaction only after their last rendezvous call, so both
            // runs of queryfile belong to a single transaction.
            if (commitFlag) 
	      con.commit();
      	    else 
	      con.rollback();
     }

    } //end try loop for operations

    catch( SQLException ex ) {
      // After a failure is reported with its phase, execution continues to the disconnect block
      // and the final leave; any rendezvous calls not yet reached are skipped.
      System.out.println("Thread "+threadID+ " failed while "+phase+
          " - message: "+ex.getMessage());
      logMessage("SQL Exception received while "+phase);
      logMessage("SQLState: " + ex.getSQLState());
      logMessage("Message:  " + ex.getMessage());
      logMessage("Error Code:   " + ex.getErrorCode());
    }

    catch (ClassNotFoundException fex) {  
      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");
  }
  catch (java.lang.Exception e) {
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");
      e.printStackTrace();
  }

  // Disconnect from the database
  try {
    phase = "Close the statement";

    phase = "Close the connection";
    // The close comes after the catch blocks, so it is attempted on both the success and the
    // failure path; an exception from it is only reported.
    con.close();
  }

  catch( SQLException ex ) {
    System.out.println("Thread "+threadID+ " failed while "+phase+
        " - message: "+ex.getMessage());
    logMessage("SQL Exception received while "+phase);
    logMessage("SQLState: " + ex.getSQLState());
    logMessage("Message:  " + ex.getMessage());
    logMessage("Error Code:   " + ex.getErrorCode());
}
catch (java.lang.Exception e) {
    System.out.println("Unexpected exception received");
    logMessage("Unexpected exception received");
    e.printStackTrace();
}

// Leaving comes after the disconnect attempt, as the last step of every path that got past the
// option checks.
syncPoint.leave(); //You must leave the rendezvous
logMessage("disconnect");
  }
}
