/*
 * Runs SQL statements from a file on several JDBC threads so that thread 1's work stays in an open
 * transaction while the other threads run theirs. All instances share the static syncPoint: each
 * joins it in the constructor and leaves it when run ends. run reads its settings from argList,
 * sets the isolation level and turns AutoCommit off. Thread 1 calls doChange before two rendezvous
 * calls and then commits or rolls back; the other threads call doChange between their two
 * rendezvous calls. doChange splits the file into statements at trailing semicolons, prints the
 * rows of queries and runs every other statement as an update.
 */
package jdbc.thread;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class tablescan1 extends ThreadParent {

  /**
   * Static, so one Rendezvous object is shared by every tablescan1 thread in the JVM, and the
   * join, rendezvous and leave calls from all instances act on it.
   */
  static Rendezvous syncPoint = new Rendezvous();

  public tablescan1() {
     // Each instance joins when it is constructed, before run starts; the matching leave calls are
     // made in run.
     syncPoint.join();
  }


  public void doChange(Connection con, String object) {
    PreparedStatement pst = null;
    String subphase = "";
    String SQLStmt = "";
    // The sqlfile argument is given without an extension, so the value scan reads the file
    // scan.sql.
    String SQLFILE = object + ".sql";
    String line = "";
    String subSQL = "";
    BufferedReader in = null;
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int columnTotal = 0;
    PrintWriter fHandle = null;
    FileOutputStream f = null;
    System.out.println("Client " + threadID.trim() + ":");

    try {
      in = new BufferedReader(new FileReader(SQLFILE));
      while ((line=in.readLine()) != null) {
         
         try {
	   subSQL = line.trim();
	   // A statement may span lines. A line that does not end in ';' is trimmed and appended with
	   // a trailing space, so "select *" followed by "from t;" becomes "select * from t".
	   if ( subSQL.endsWith(";") == false)  {
              SQLStmt = SQLStmt + subSQL + " ";
	   }
           else {
	     // The line ends in ';', so lastIndexOf finds the final character and only that one
	     // semicolon is removed: "drop table t;" becomes "drop table t".
	     subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
             SQLStmt = SQLStmt + subSQL;
	     logMessage(SQLStmt);

             System.out.println(SQLStmt);


             subphase = "prepare statement";
             pst = con.prepareStatement(SQLStmt);
             // Only these three spellings count as queries. A blank line inside a pending
             // statement appends a lone space, so that text no longer starts with select and is
             // sent to executeUpdate instead.
             if ( SQLStmt.startsWith("select") || SQLStmt.startsWith("SELECT") ||
				SQLStmt.startsWith("Select") ) {
               subphase = "executeQuery";
               rs = pst.executeQuery();
               rsmd = rs.getMetaData();
               columnTotal = rsmd.getColumnCount();
               while(rs.next()) {
                  System.out.println("=== Display a row ===");
                  // JDBC numbers columns from 1, so j runs from 1 through columnTotal.
                  for(int j=1; j <=columnTotal; j++) {
                    String colname = rsmd.getColumnName(j);
                    System.out.print(colname + "   ");
                    System.out.println(rs.getString(j));
                  }
                  System.out.println();
                }
               rs.close();
             }
             else {
               subphase = "executeUpdate";
               pst.executeUpdate(); 
             }

           }
         }

	 catch (SQLException ex) {
	     // A failing statement is only reported and reading goes on with the next line; subphase
	     // tells whether the prepare step or the execute step failed.
	     logMessage("Got SQLException in doSchemaChange");
	     System.out.println("Got SQLException in doSchemaChange");

	     logMessage("SQL Exception received while " + subphase);
	     System.out.println("SQL Exception received while " + subphase);

	     logMessage("SQLState: " + ex.getSQLState());
	     System.out.println("SQLState: " + ex.getSQLState());

	     logMessage("Message:  " + ex.getMessage());
	     System.out.println("Message:  " + ex.getMessage());

	     logMessage("Error Code:   " + ex.getErrorCode());
	     System.out.println("Error Code:   " + ex.getErrorCode());
	 }
	 // Only reset once a full statement (ending in ';') has been read
	 if (line.trim().endsWith(";")) {
	   // The statement text and pst are cleared only after a line ending in ';', whether or not
	   // that statement succeeded, so the next statement starts from empty text.
	   if (pst != null) {
	     pst.close();
	     pst = null;
	   }
	   SQLStmt = "";
	 }
      }
      in.close();
    }
    catch (Exception e) {
	// Any other exception, such as a missing or unreadable SQL file, stops reading the rest of the
	// file.
	logMessage("doSchemaChange, Unexpected exception when" + subphase);
	System.out.println("doSchemaChange, Unexpected exception when" + subphase);
	e.printStackTrace();
    }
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
    String object = null;
    String til = null;
    String commitText = null;
    Connection con = null;
    // READ UNCOMMITTED stays in effect when TIL is absent or empty.
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    boolean commitFlag = false;
    String phase = "";
    String parmTranslated = "";

    username = (String) argList.get("$username");
    password = (String) argList.get("$password");
    dbname = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service = (String) argList.get("$service");
    driverClass = (String) argList.get("driver");
    url = (String) argList.get("url");
    til = (String) argList.get("TIL");
    commitText = (String) argList.get("commit");
    object = (String) argList.get("sqlfile");

    try {
      // Each thread waits 10 seconds before it checks its settings and connects.
      Thread.sleep(10000,0);
    } catch (InterruptedException x) {
      logMessage(" Error: interrupted while sleeping");
    }


    // Any value for commit, even an empty one, makes thread 1 commit; thread 1 rolls back only
    // when commit is absent.
    if (commitText != null)
      commitFlag = true;
    //
    // Map the command-line text to an integer value.
    //
    if (til == null)
      til = "";
    // Matching ignores case, so "rc" and "RC" both choose READ COMMITTED. An unknown value makes
    // the thread leave syncPoint and return without connecting.
    if (til.equalsIgnoreCase("RU"))
      isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else if (til.equalsIgnoreCase("RC"))
      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    else if (til.equalsIgnoreCase("RR"))
      isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    else if (til.equalsIgnoreCase("S"))
      isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    else if (!til.equals("")) {
      System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
			"specified: " + til);
      logMessage("Invalid transaction isolation level specified: " + til);
      syncPoint.leave();
      return;
    }
    else {
      System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }

    //
    // Check to see if the required properties were specified.
    //
    if (!username.equals("") &&  !dbname.equals("") &&
	!hostname.equals("") && !service.equals("") &&
	//
	// The following three properties are the "general" ones - those
	// that must always be specified.
	//
	driverClass != null && url != null && object != null) {

      logMessage("Username: "  + username);
      logMessage("Database: "  + dbname);
      logMessage("Host:     "  + hostname);
      logMessage("Service:  "  + service);
      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("Commit: " + commitFlag);

      try {

        Class.forName(driverClass);
            phase = "creating connection";
            con = DriverManager.getConnection(url, username, password);
            logMessage("IS CONNECTED");

	//
	// Set the transaction isolation level and AutoCommit.
	//
	  con.setTransactionIsolation(isolationLevel);
	  // With AutoCommit off, the statements run by doChange stay in one transaction until commit
	  // or rollback is called or the connection closes.
	  con.setAutoCommit(false);

	//
	// Show the current transaction isolation level:
	//
          int currentTIL = con.getTransactionIsolation();
	   
	   // Logs the level the driver reports after the request, not the level that was asked for.
	   switch(currentTIL) {

            case Connection.TRANSACTION_READ_UNCOMMITTED:
	    logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
	    break;

            case Connection.TRANSACTION_READ_COMMITTED:
	    logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
	    break;

            case Connection.TRANSACTION_REPEATABLE_READ: 
	    logMessage("Transaction isolation set to TRANSACTION_REPEAobject_READ");
	    break;

            case Connection.TRANSACTION_SERIALIZABLE:
	    logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
	    break;
            
	    default:
	    logMessage("Transaction isolation set to nothing");

         }

	// The thread whose trimmed threadID is 1 takes the first role. A non-numeric threadID throws
	// NumberFormatException, which the generic handler catches, so that thread does no SQL work.
	if (Integer.parseInt(threadID.trim()) == 1 ) {
              doChange(con, object);
              System.out.println("Client " + threadID.trim() + " not commit/rollbak");
              logMessage("Client " + threadID.trim() + " not commit/rollbak");
              // Thread 1 finishes its statements before its first rendezvous and ends its
              // transaction only after its second. The other threads run doChange between their
              // two calls, so these calls must stay paired across all threads.
              syncPoint.rendezvous();
              syncPoint.rendezvous();
              if (commitFlag) {
                 logMessage("Commit the schema change");
                 con.commit();
              }
              else {
                 logMessage("Rollback the schema change");
                 con.rollback();
              }
	}
	else {
	   // The other threads never call commit or rollback themselves; their work stays open until
	   // the connection is closed.
	   logMessage("Wait here until the other thread keep the lock");
              syncPoint.rendezvous();
              doChange(con, object);
              syncPoint.rendezvous();
           
        }
      }

      catch (SQLException ex) {
	System.out.println("Thread " + threadID + " failed while " +
			phase + " - message: " + ex.getMessage());

	logMessage("SQL Exception received while " + phase);
	logMessage("SQLState: " + ex.getSQLState());
	logMessage("Message:  " + ex.getMessage());
	logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch (java.lang.ClassNotFoundException fex) {
	System.out.println("Unable to instantiate JDBC driver");
	logMessage("Unable to instantiate JDBC driver");
      }


      catch (Exception e) {
	System.out.println("Unexpected exception received");
	logMessage("Unexpected exception received");
	e.printStackTrace();
      }


      try {
        phase = "Close the connection";
        logMessage("Disconnect");
        // If loading the driver or connecting failed, con is still null, so this call throws and
        // the generic handler below reports it.
        con.close();
      }
      catch (SQLException ex) {
	System.out.println("Thread " + threadID + " failed while " +
			phase + " - message: " + ex.getMessage());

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
      // Pairs with the join in the constructor on this path.
      syncPoint.leave();
      logMessage("leave syncPoint and disconnect");
    }

    //
    // One or more parameters were not specified - tell the user.
    //
    else {
      // Builds one message naming each missing setting. An empty username, dbname, hostname or
      // service counts as missing, as does a null driver, url or sqlfile.
      String errorString = "sqlencryptverify1 - missing parameters:";

      if (username.equals(""))
        errorString = errorString + " username";
      if (dbname.equals(""))
        errorString = errorString + " dbname";
      if (hostname.equals(""))
        errorString = errorString + " hostname";
      if (service.equals(""))
        errorString = errorString + " service";
      if (driverClass == null)
        errorString = errorString + " driver";
      if (url == null)
        errorString = errorString + " url";
      if ( object == null)
	errorString = errorString + " object";

      System.out.println(errorString);
      logMessage(errorString);
      syncPoint.leave();
    }
  }
}
