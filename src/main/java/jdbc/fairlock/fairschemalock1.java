/*
 * Runs as one of several worker threads that each open a JDBC connection with autocommit off, meet
 * the others at the shared syncPoint, then wait a delay scaled by thread id before inserting into
 * or dropping one table inside an open transaction. Threads 1 and 3 then keep that transaction
 * open until some thread started with a lastuser argument has set the shared lastuserflag. Each
 * thread then runs an external monitoring script, commits or rolls back, meets the others again
 * and closes its connection. The constructor's join() is matched by leave() on run's early returns
 * and at its end.
 */
package jdbc.fairlock;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * The static fields are shared by every instance, so all worker threads use one rendezvous group
 * and one lastuserflag.
 */
public class fairschemalock1 extends ThreadParent {

  /* Utility class to synchronize the workers */
  static Rendezvous syncPoint = new Rendezvous();

  /* flag to indicate the last user thread has started */
  static boolean lastuserflag = false;

  /* used to synchronize access to lastuserflag */
  static Integer lastuserflagSync = new Integer(0);

  
  /**
   * Joining here, before run starts, registers this thread with the group that the rendezvous()
   * calls in run coordinate.
   */
  public fairschemalock1 () {
    /* Tell rendezvous this thread is joining the group */
    syncPoint.join();
  }

  /**
   * The script is chosen by whether os.name contains "win". The Windows path is absolute under
   * user.dir, while the other path is relative, so the working directory must hold runutil.sh.
   * Launch errors are logged and not rethrown.
   */
  public void RunUtility (String logfile )
  { 
     Process p = null;
     String subphase = "";
     String os = "";
     String pathname = "";

     try {
       os = System.getProperty("os.name").toLowerCase();
       if (os.indexOf("win") >= 0) {
          subphase = "Run the script runutil.bat";
           logMessage("launch command runutil.bat");
          pathname = System.getProperty("user.dir");
          // The command is one string that exec splits at whitespace, so logfile is passed as the
          // script's argument.
          p = Runtime.getRuntime().exec(pathname + File.separatorChar + "runutil.bat " + logfile  );    
          logMessage("done command runutil.bat");
       } else {
          subphase = "Run the script runutil.sh";
           logMessage("launch command runutil.sh");
          p = Runtime.getRuntime().exec("./runutil.sh " + logfile );     
          logMessage("done command runutil.sh");
       }
    } catch ( Exception e ) {
          logMessage ("RunUtility, Unexpected exception when" + subphase );
          System.out.println ("RunUtility, Unexpected exception when" + subphase );
          e.printStackTrace () ;
     }
     // This is logged whether or not the launch succeeded.
     logMessage("Done running promon");

     try {
        // The started process is never waited on; this fixed 10-second pause is the only delay
        // before the caller goes on.
        Thread.sleep (10000);
     } catch (Exception sleepE) {}
  }  /*  end of RunUtility() */

    /*
     *  This routine does a simple insert into the table
     */
    public void doInsert(Connection con, String table) {
       String subphase="";
       PreparedStatement pst = null;

       /* prepare the insert statement */
       try {
           logMessage("Prepare statement to insert");
           subphase = "prepare statement to insert";
           // Only the two column values are bound; the table name is joined into the SQL text.
           pst = con.prepareStatement ("insert into " + table + " values(?,?)");

           /* insert 3 rows into the table right away */
           for (int i = 1; i <= 3; i++) {
              logMessage("Set values");
              subphase = "set values";
              // For i from 1 to 3 this writes the rows (1,"xxx1"), (2,"xxx2") and (3,"xxx3").
              // Nothing is committed here, so the rows stay in the caller's transaction.
              pst.setInt(1,i);
              pst.setString(2,"xxx" + Integer.toString(i));
              logMessage("Execute statement to insert");
              subphase = "execute statement to insert";
              pst.executeUpdate();
           }
           logMessage("Close statement");
           subphase = "close statement";
           pst.close();
       } catch (SQLException ex) {
           // SQL errors are logged and swallowed, so run still goes on to its commit or rollback.
           logMessage("SQL Exception received while " + subphase);
           logMessage("SQLState: " + ex.getSQLState());
           logMessage("Message:  " + ex.getMessage());
           logMessage("Error Code:   " + ex.getErrorCode());
       }
       catch (Exception e) {
           logMessage ("Unexpected exception when" + subphase );
       }

    } /* end of doInsert */

    /*
     *  This routine does a simple drop table 
     */
    public void DropTable(Connection con, String table) {
       String subphase="";
       PreparedStatement pst = null;

       /* prepare the drop table statement */
       try {
           logMessage("Prepare statement to drop table");
           subphase = "prepare statement to drop";
           // The drop runs on the caller's connection, so it is part of the transaction that run
           // later commits or rolls back.
           pst = con.prepareStatement ("drop table " + table );

           logMessage("Execute statement to drop table");
           subphase = "execute statement to drop";
           pst.executeUpdate();
           logMessage("Close statement");
           subphase = "close statement";
           pst.close();
       } catch (SQLException ex) {
           logMessage("SQL Exception received while " + subphase);
           logMessage("SQLState: " + ex.getSQLState());
           logMessage("Message:  " + ex.getMessage());
           logMessage("Error Code:   " + ex.getErrorCode());
       }
       catch (Exception e) {
           logMessage ("Unexpected exception when" + subphase );
       }

    } /* end of DropTable */

    @Override
    public void run ( ) {
       String username = null;
       String password = null;
       String hostname = null;
       String service = null;
       String dbname = null;
       String driverClass = null;
       String url = null;
       String table = null;
       String task = null;
       String til = null;
       String lastuserText = null;
       String commitText = null;

       Connection con = null;

       // This level applies when TIL is absent or empty.
       int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
       // This is a per-thread unit: it is multiplied by the thread id later, so thread 3 sleeps
       // 15000 ms.
       int sleeptime = 5000;
       boolean commitFlag = false;

       String phase = "";

       username = (String) argList.get("$username");
       password = (String) argList.get("$password");
       dbname   = (String) argList.get("$dbname");
       hostname = (String) argList.get("$host");
       service  = (String) argList.get("$service");

       // Get the JDBC driver and URL from the arguments
       driverClass = (String) argList.get("driver");
       url = (String) argList.get("url");
       table = (String) argList.get("table");
       task = (String) argList.get("task");
       til = (String) argList.get("TIL");
       lastuserText = (String) argList.get("lastuser");
       commitText = (String) argList.get("commit");

       // Any commit argument, whatever its value, selects commit; without one the work is rolled
       // back.
       if ( commitText != null) {
         commitFlag = true;
       }

       // A missing or empty til falls through to the READ UNCOMMITTED default.
       if ( til == null ) {
         til = "";
       }
       if ( til.equalsIgnoreCase("RU") ) {
          isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
       } else if ( til.equalsIgnoreCase("RC") ) {
          isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
       } else if ( til.equalsIgnoreCase("RR") ) {
          isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
       } else if ( til.equalsIgnoreCase("S") ) {
          isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
       } else if (! til.equals("") ) {
          System.out.println("Thread " + threadID +
                             "Invalid transaction isolation level " +
                             "specified: " + til);
          logMessage("Invalid transaction isolation level specified: " + til);
          syncPoint.leave();
          return;
       } else {
         System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
         logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
       }

       // The four connection fields are compared with "" and so must be non-null; the other four
       // are checked only for null.
       if (username.equals("") || dbname.equals("") || hostname.equals("") ||
           service.equals("") || driverClass == null || url == null || table == null || task == null) {
           String errorString = "sqlencryptverify1 - missing parameters:";
           if (username.equals(""))
              errorString += " username";
           if (dbname.equals(""))
              errorString += " dbname"; 
           if (hostname.equals(""))
              errorString += " hostname";
           if (service.equals(""))
              errorString += " service";
           if ( table == null)
              errorString += " table";
           if ( task == null)
              errorString += " task";

          if ( driverClass == null) {
              errorString += " driver";
          }

          if ( url == null ) {
              errorString += " url";
          }

           System.out.println(errorString);
           logMessage(errorString);
           // Leave the rendezvous group before returning
           syncPoint.leave();
           return;
       }
       /* end of parsing input parameters */

       logMessage("Username: " + username);
       logMessage("Database: " + dbname);
       logMessage("Host:     " + hostname);
       logMessage("Service:  " + service);
       logMessage("Driver class: " + driverClass);
       logMessage("URL: " + url);
       logMessage("Primary table: " + table);
       logMessage("task: " + task);
       logMessage("table: " + table);
       logMessage("Commit: " + commitFlag);

       try {
           // Load the JDBC driver
           Class.forName(driverClass);

           phase = "creating connection";
           con = DriverManager.getConnection (url, username, password);
           logMessage("IS CONNECTED");
           // The isolation level is set before autocommit is turned off, so the first transaction
           // starts with the requested level.
           con.setTransactionIsolation(isolationLevel);

           //explicit commit
           con.setAutoCommit(false);

           // Log the isolation level actually in effect
           int currentTIL = con.getTransactionIsolation();
           // This logs the level the driver reports, which may differ from the one requested.
           switch (currentTIL) {
          case Connection.TRANSACTION_READ_UNCOMMITTED:
              logMessage("Transaction isolation set to " +
                                 "TRANSACTION_READ_UNCOMMITTED");
              break;
          case Connection.TRANSACTION_READ_COMMITTED:
              logMessage("Transaction isolation set to " +
                                 "TRANSACTION_READ_COMMITTED");
              break;
          case Connection.TRANSACTION_REPEATABLE_READ:
              logMessage("Transaction isolation set to " +
                                 "TRANSACTION_REPEATABLE_READ");
              break;
          case Connection.TRANSACTION_SERIALIZABLE:
              logMessage("Transaction isolation set to " +
                                 "TRANSACTION_SERIALIZABLE");
              break;
          default: logMessage("Transaction isolation set to nothing");
           }

           logMessage("All threads rendezvous after connecting");
           // Every thread connects before any begins its staggered sleep, so the delays are
           // measured from a common point.
           syncPoint.rendezvous();


           /*
            *  sleep based on thread id then do the SQL operation
            */

           sleeptime = Integer.parseInt(threadID.trim()) * sleeptime;
           logMessage("Sleep for " + sleeptime + " miliseconds");
           try {
             Thread.sleep (sleeptime);
           } catch (Exception sleepE) {}
           logMessage("Awake from sleep after " + sleeptime + " miliseconds");

           /*  Mark that the last user thread has started */
           if (lastuserText != null) {
              synchronized (lastuserflagSync) {
                logMessage("Set lasuserflag to true");
                lastuserflag = true;
              }
           }

           // Any other task value does no SQL, but the thread still follows the rest of the
           // sequence.
           if  (task.equalsIgnoreCase("insert")) {
               doInsert(con, table);
           } else if (task.equalsIgnoreCase("droptab") ) {
               DropTable(con, table);
           }

           // threads 1 and 3 wait until the last user thread has started
           if ( (Integer.parseInt(threadID.trim()) == 1) || (Integer.parseInt(threadID.trim()) == 3 ) ) {
              logMessage("Stay here til last thread start");
              while (!lastuserflag) {
                 try {
                   Thread.sleep (10000);
                 } catch (Exception sleepE) {}
              }
              logMessage("Last user has already started");
           }

           try {
             Thread.sleep (10000);
           } catch (Exception sleepE) {}

           logMessage("Check promon before ending transaction to release schema lock");
           // The log name carries the trimmed thread id, for example promon3.log for thread "3".
           RunUtility("promon" + threadID.trim()+".log");

           // Ending the transaction here is what releases the locks taken by the insert or drop.
           if (commitFlag) {
              phase = "Commit the work";
              con.commit();
              logMessage("Done commit");
           } else {
              phase = "Rollback the work";
              con.rollback();  // roll back the work
              logMessage("Done rollback");
           }
       }
       catch (SQLException ex) {
           System.out.println("Thread "+threadID+" failed while " +
                               phase + " - message: " + ex.getMessage());
           logMessage("SQL Exception received while " + phase);
           logMessage("SQLState: " + ex.getSQLState());
           logMessage("Message:  " + ex.getMessage());
           logMessage("Error Code:   " + ex.getErrorCode());
       }
       catch(ClassNotFoundException fex) {
           System.out.println("Unable to instantiate JDBC driver");
           logMessage("Unable to instantiate JDBC driver");
       }
       catch (Exception e) {
           System.out.println("Unexpected exception received");
           logMessage("Unexpected exception received");
           e.printStackTrace();
       }
       // Exceptions in the block above are caught and not rethrown, so a failed thread still
       // reaches this second rendezvous with the others.
       logMessage("Rundezvous before disconnecting");
       // Rendezvous with other threads before ending
       syncPoint.rendezvous();

       // Disconnect from the database
       try {
          phase = "Close the connection";
          // If the connection was never created, con is null and close throws
          // NullPointerException, which the generic catch below logs.
          con.close();
       }
       catch (SQLException ex) {
           System.out.println("Thread "+ threadID +
                               " failed while " + phase + 
                               " - message: " + ex.getMessage());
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
       logMessage("disconnect");
       // This matches the join in the constructor.
       syncPoint.leave();
    } // End of run()
}
