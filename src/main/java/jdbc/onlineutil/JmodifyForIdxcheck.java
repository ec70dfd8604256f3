/*
 * Runs one worker thread of a concurrent insert, update or delete load against a JDBC table and,
 * part way through, writes a flag file so that a separate idxcheck step can start while the load
 * goes on. run reads its settings from the inherited argList, sleeps, checks them, opens a
 * connection with the chosen isolation level and auto-commit off, prepares one statement and hands
 * it to doInsert, doUpdate or doDelete. Those loops walk record ids from start to end, end a
 * transaction at each endtran multiple, and retry lock failures. All instances share the static
 * syncPoint, idxflag and idxSync, so only the first thread to reach its signal record writes the
 * flag file.
 */
package jdbc.onlineutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

public class JmodifyForIdxcheck extends ThreadParent {
 /**
  * Shared by every instance: each constructor calls join on it, run calls leave on it before
  * returning, and each worker calls rendezvous on it at its signal record before it tries to write
  * the flag file.
  */
 static Rendezvous syncPoint = new Rendezvous();
 /**
  * Set to true once, under idxSync, by whichever thread first reaches its signal record; later
  * threads find it true and skip the file. Nothing here resets it, so at most one flag file is
  * written per JVM.
  */
 static boolean idxflag = false;
 /**
  * Used only as the monitor that guards the check and set of idxflag; being static, it is the same
  * object for every thread.
  */
 static Integer idxSync = new Integer (0);
 /**
  * Stream and writer for the flag file, opened and closed inside signalidxcheck; both are static,
  * but only the thread that holds idxSync writes them.
  */
 static FileOutputStream   f = null;
 static PrintWriter        fHandle = null;

  public JmodifyForIdxcheck () {
    // Each new worker calls join on the shared Rendezvous when it is constructed; run pairs this
    // with a leave call when its work ends or is abandoned.
    syncPoint.join ();
  }

 /**
  * Called only while idxSync is held and right after idxflag is set, so it runs at most once per
  * JVM. It creates or truncates flagidx in the working directory and writes one line to it; if the
  * file cannot be created it calls leave on syncPoint and then ends the whole JVM, not just this
  * thread.
  */
 private void signalidxcheck (){
   
    try {
         // Create the flag file that tells idxcheck to start.
         f = new FileOutputStream("flagidx");
         fHandle = new PrintWriter (f);
    }
    catch (FileNotFoundException fi) {
         System.err.println("Unexpected out file create error: "+ fi.getMessage());
         syncPoint.leave();
         System.exit(1);
    }
    catch (IOException e) {
         System.err.println("Unexpected I/O exception: "+ e.getMessage());
         syncPoint.leave();
         System.exit(1);
    }
     fHandle.println("Ready for idxcheck online");
     fHandle.flush();
     fHandle.close();
 }

  /**
   * Inserts one row per record id from start to end inclusive, binding recid as the key in
   * parameters 1 and 12 and random values everywhere else; biglen sets the length of the fixed
   * strings in parameters 5, 10 and 11. The loop stops early when endflagfile appears, after a
   * non-lock SQL error, after five failed lock attempts on one record, or on any other exception.
   */
  public void doInsert( Connection con, PreparedStatement pst, int start, int end,
                      boolean commitFlag, int endtran, int signalnrec, RandomGenerator randGen, int biglen) {

    // Checked before each record, so creating endflagfile in the working directory stops every
    // worker at its next record.
    File fexist = new File ("endflagfile");                             
    String subphase = "";
    int serrorcode = 0;
    int retry = 0;
    boolean stopflag = false;
    // recid advances only after a record succeeds, so a lock failure makes the loop try the same
    // id again.
    int recid = start;

    while (recid <= end && !stopflag && !fexist.exists()) {
      try {
        subphase = "Set type";
        // Values are drawn again on every pass, so a retried record keeps its key but gets new
        // random data.
        pst.setInt(1, recid );
        pst.setLong( 2, randGen.getBigint() ); 
        pst.setString(3, randGen.getVariableString(50, true, 0) );
        pst.setString(4, randGen.getFixedString(40, true, 5) );
        pst.setString(5, randGen.getFixedString(biglen, true, 0) ); 
        pst.setBigDecimal( 6, randGen.getBigDecimal(2) ); 
        pst.setDate( 7, randGen.getDate() );
        pst.setTimestamp( 8, randGen.getTimestamp() );
        pst.setBoolean( 9, randGen.getBoolean() );
        pst.setString(10, randGen.getFixedString(biglen, true, 0) );
        pst.setString(11, randGen.getFixedString(biglen, true, 0) );
        pst.setInt(12, recid );
        pst.setLong ( 13, randGen.getBigint() ); 
        pst.setString(14, randGen.getFixedString(50, true, 0) ); 

        subphase = "Execute Update";
        // If this throws, the commit and signal checks are skipped and the catch reports the step
        // named in subphase.
        pst.executeUpdate();
        // Boundaries use the absolute record id, not the count since start: with start 51 and
        // endtran 100 the first commit or rollback comes at recid 100, after 50 rows, and then
        // after every further 100 rows.
        if( (recid%endtran) == 0 ) {
          if (commitFlag) {
            // Commit
            subphase = "Commit the work";
            con.commit();
          } else {
            // Rollback
            logMessage("Begin rollback");
            subphase = "Rollback the work";
            con.rollback();
            logMessage("End rollback");
          }
        }
        // Only a fully processed record clears the count, so the limit of 5 applies to each
        // record, not to the whole run.
        retry = 0; //reset the retry
        // Progress is also logged by absolute id: with start 51 the first line appears at recid
        // 100.
        if ( (recid%100) == 0 ){
           logMessage("done inserting at recid: " + Integer.toString(recid));
        }
        // Matches the signalnrec-th record of this range: start 1 with signalnrec 100 gives recid
        // 100. Lock retries happen before this check, so once it is reached recid moves on and the
        // block runs only once per worker.
        if ( recid == (signalnrec + start -1/*adjust*/) ) {
           logMessage("Rendezvous after executing " +  
                       Integer.toString(signalnrec) + " records to signal idxcheck");
           // Each worker returns from this call before it looks at the shared flag, so the flag
           // file is written only after the writing thread has passed rendezvous.
           syncPoint.rendezvous();
           synchronized (idxSync){
              logMessage("enters synchronized");
              // The check and the set happen together under idxSync, so when several workers
              // arrive at once only one of them writes the file.
              if (! idxflag){
                 logMessage("signal idxcheck to run");
               idxflag = true;
               signalidxcheck();
           }
           logMessage("leave synchronized");
          }
        }
        recid++;
     }
     catch (SQLException ex) {
         serrorcode = ex.getErrorCode();
    // Error codes -210015 and -210005 mean the lock could not be obtained;
    // retry the same record up to 5 times and then give up.
         if ((serrorcode == -210015) || (serrorcode == -210005)) {
            retry++;
            logMessage("can't get lock, try: " + Integer.toString(retry) + " at recid " + Integer.toString(recid));
              // The fifth consecutive lock failure on the same record ends this worker; that
              // record is neither retried again nor skipped.
              if ( retry >= 5 ) {
              logMessage("SQL Exception received while " + subphase);
              logMessage("SQLState: "    + ex.getSQLState());
              logMessage("Message:  " + ex.getMessage());
              logMessage("Error Code:   " + serrorcode);
              stopflag = true;
              logMessage("give up after try 5 times to get the locks, should investigate " +
                         "if you set the sql time out big, this mean the client wait so long to get the lock, " +
                         "why the lock never release???");
              }
         } 
         else {  // Some other error, display and stop the loop.
         logMessage("SQL Exception received while " + subphase);
         logMessage("SQLState: "    + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + serrorcode);
         stopflag = true;
         }
      }     // End catch SQLexception
      catch (Exception e) {
         // Any exception other than SQLException stops the loop at once, with no retry path.
         logMessage("Unexpected exception when" + subphase);
         stopflag = true;
      }        
    }       //end of while loop
  }

   /**
    * Same loop as doInsert, but rewrites the row whose field1 equals recid (parameter 13) with new
    * random values in every listed column; field12, which doInsert fills with the record id, is
    * not in the SET list and keeps its value. An id with no matching row updates nothing and still
    * counts as done.
    */
   public void doUpdate( Connection con, PreparedStatement pst, int start, int end,
                       boolean commitFlag, int endtran, int signalnrec, RandomGenerator randGen, int biglen) {

    File fexist = new File ("endflagfile");                             
    String subphase = "";
    int serrorcode = 0;
    int retry = 0;
    boolean stopflag = false;
    int recid = start;

    while (recid <= end && !stopflag && !fexist.exists()) {
      try {
        subphase = "Set type";
        // Parameters 1 to 12 follow the SET list order and use the same generators that doInsert
        // uses for the matching insert positions.
        pst.setLong(1,  randGen.getBigint() ); 
        pst.setString(2, randGen.getVariableString(50, true, 0) );
        pst.setString(3, randGen.getFixedString(40, true, 5) );
        pst.setString(4, randGen.getFixedString(biglen, true, 0) ); 
        pst.setBigDecimal( 5, randGen.getBigDecimal(2) ); 
        pst.setDate( 6, randGen.getDate() );
        pst.setTimestamp( 7, randGen.getTimestamp() );
        pst.setBoolean( 8, randGen.getBoolean() );
        pst.setString(9, randGen.getFixedString(biglen, true, 0) );
        pst.setString(10, randGen.getFixedString(biglen, true, 0) );
        pst.setLong ( 11, randGen.getBigint() ); 
        pst.setString(12, randGen.getFixedString(50, true, 0) ); 
        pst.setInt(13, recid );
        
        subphase = "Execute Update";
        pst.executeUpdate();
        if( (recid%endtran) == 0 ) {
          if (commitFlag) {
            // Commit
            subphase = "Commit the work";
            con.commit();
          } else {
            // Rollback
            subphase = "Rollback the work";
            con.rollback();
          }
        }
        retry = 0; //reset the retry
        if ( (recid%100) == 0 ){
           logMessage("done updating at recid: " + Integer.toString(recid));
	 }
        // The same single signal point as in doInsert; a worker stopped by endflagfile before its
        // signal record never signals.
        if ( recid == (signalnrec + start -1/*adjust*/) ) {
           logMessage("Rendezvous after executing " +  
                       Integer.toString(signalnrec) + " records to signal idxcheck");
           syncPoint.rendezvous();
           synchronized (idxSync){
              logMessage("enters synchronized");
              if (! idxflag){
                 logMessage("signal idxcheck to run");
               idxflag = true;
               signalidxcheck();
           }
           logMessage("leave synchronized");
          }
        }
        recid++;
       
      } 
             catch (SQLException ex) {
         serrorcode = ex.getErrorCode();
    // Error codes -210015 and -210005 mean the lock could not be obtained;
    // retry the same record up to 5 times and then give up.
         if ((serrorcode == -210015) || (serrorcode == -210005)) {
            retry++;
            logMessage("can't get lock, try: " + Integer.toString(retry) + " at recid " + Integer.toString(recid));
              if ( retry >= 5 ) {
              logMessage("SQL Exception received while " + subphase);
              logMessage("SQLState: "    + ex.getSQLState());
              logMessage("Message:  " + ex.getMessage());
              logMessage("Error Code:   " + serrorcode);
              stopflag = true;
              logMessage("give up after try 5 times to get the locks, should investigate " +
                         "if you set the sql time out big, this mean the client wait so long to get the lock, " +
                         "why the lock never release???");
              }
         } 
         else {  // some other error
          logMessage("SQL Exception received while " + subphase);
          logMessage("SQLState: "    + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + serrorcode);
          stopflag = true; // exit the loop
         }
      }     // End catch SQLexception
      catch (Exception e) {
         logMessage("Unexpected exception when" + subphase);
         stopflag = true;
      }        
    }       //end of while loop
  }

  /**
   * Deletes the row keyed by each record id in the range, with the same transaction boundaries,
   * signal point and lock retry as doInsert. It first waits 15 seconds on top of the 60 seconds in
   * run, so its deletes begin later than inserts or updates started at the same time.
   */
  public void doDelete( Connection con, PreparedStatement pst, int start, int end,
                        boolean commitFlag, int endtran, int signalnrec, RandomGenerator randGen) {

    File fexist = new File ("endflagfile");                             
    String subphase = "";
    int serrorcode = 0;
    int retry = 0;
    boolean stopflag = false;
    int recid = start;
   
    //delay the delete
    try {
      logMessage("Sleep " + "15" + " seconds");
      // An interrupt only cuts the delay short; the deletes still run.
      Thread.sleep(15000, 0);
               }
    catch (InterruptedException x) {
         logMessage(" Error: interrupted while sleeping");
               }

    while (recid <= end && !stopflag && !fexist.exists() ) {
      try {
        subphase = "Set type";
        pst.setInt(1, recid );
        subphase = "Execute Update";
        // Deleting an id that has no row removes nothing and still counts as done, so signalling
        // and commit boundaries move by id, not by rows removed.
        pst.executeUpdate();
        if( (recid%endtran) == 0 ) {
          if (commitFlag) {
            // Commit
            subphase = "Commit the work";
            con.commit();
          } else {
            // Rollback
            subphase = "Rollback the work";
            con.rollback();
          }
        }
        retry = 0; //reset the retry
        if ( (recid%100) == 0 ){
           logMessage("done deleting at recid: " + Integer.toString(recid));
	 }
        if ( recid == (signalnrec + start -1/*adjust*/) ) {
           logMessage("Rendezvous after executing " +  
                       Integer.toString(signalnrec) + " records to signal idxcheck");
           syncPoint.rendezvous();
           synchronized (idxSync){
              logMessage("enters synchronized");
              if (! idxflag){
                 logMessage("signal idxcheck to run");
               idxflag = true;
               signalidxcheck();
           }
           logMessage("leave synchronized");
          }
        }
        recid++;
       
      } 
             catch (SQLException ex) {
         serrorcode = ex.getErrorCode();
    // Error codes -210015 and -210005 mean the lock could not be obtained;
    // retry the same record up to 5 times and then give up.
         if ((serrorcode == -210015) || (serrorcode == -210005)) {
            retry++;
            logMessage("can't get lock, try: " + Integer.toString(retry) + " at recid " + Integer.toString(recid));
              if ( retry >= 5 ) {
              logMessage("SQL Exception received while " + subphase);
              logMessage("SQLState: "    + ex.getSQLState());
              logMessage("Message:  " + ex.getMessage());
              logMessage("Error Code:   " + serrorcode);
              stopflag = true;
              logMessage("give up after try 5 times to get the locks, should investigate " +
                         "if you set the sql time out big, this mean the client wait so long to get the lock, " +
                         "why the lock never release???");
              }
         } 
         else {  // some other error
          logMessage("SQL Exception received while " + subphase);
          logMessage("SQLState: "    + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + serrorcode);
          stopflag = true; // exit the loop
         }
      }     // End catch SQLexception
      catch (Exception e) {
         logMessage("Unexpected exception when" + subphase);
         stopflag = true;
      }        
    }       //end of while loop
  }
    
 
   // This is the overriding run method actually called.
   @Override
   public void run() {
    // Every setting arrives as a string in argList; the numeric ones stay 0 unless given, and
    // several of those zeros are replaced by defaults further down.
    String username         = null;
    String password         = null;
    String hostname         = null;
    String service          = null;
    String dbname           = null;
    String driverClass      = null;
    String url              = null;
    String table            = null;
    String seedText         = null;
    String task             = null;
    String startText        = null;
    String endText          = null;
    String signalnText      = null;
    String endtranText      = null;
    String til              = null;
    String commitText       = null;
    String lenText          = null;
    RandomGenerator randGen = null;
    Connection con          = null;
    ResultSet rs            = null;
    ResultSetMetaData rsmd  = null;
    PreparedStatement pst   = null;
    Statement st            = null;
    //this is for isolation level setting to the connection
    int isolationLevel      = Connection.TRANSACTION_READ_UNCOMMITTED; // RU

    int len                 = 0;
    int defaultLen          = 50;
    int seed                = 0;
    int start               = 0;
    int end                 = 0;
    int signalnrec          = 0;
    int endtran             = 0;
    boolean commitFlag      = false;

    String stmtText         = "";
    String phase            = "";
    String parmTranslated   = "";

    int i                   = 0;
    int cTotal              = 0;
    int totalRec            = 0;
    int columnTotal         = 0;
    int errorcode           = 0;

   //get parms for the jthread
    username     = (String) argList.get("$username");
    password     = (String) argList.get("$password"); 
    dbname       = (String) argList.get("$dbname"); 
    hostname     = (String) argList.get("$host");
    service      = (String) argList.get("$service");
    driverClass  = (String) argList.get("driver");
    url          = (String) argList.get("url");
    table        = (String) argList.get("table");
    seedText     = (String) argList.get("seed");
    task         = (String) argList.get("task");
    startText    = (String) argList.get("start");
    endText      = (String) argList.get("end");
    signalnText  = (String) argList.get("signalnrec");
    endtranText  = (String) argList.get("endtran");
    lenText      = (String) argList.get("len");
    til          = (String) argList.get("TIL");
    // Only whether commit is present matters; see where commitFlag is set.
    commitText   = (String) argList.get("commit");
   
   //delay before starting
    try {
          logMessage("Sleep " + "60" + " seconds");
          // Every worker waits 60 seconds before anything else; an interrupt ends the wait early
          // and the work goes on.
          Thread.sleep(60000, 0);
              }
     catch (InterruptedException x) {
          logMessage(" Error: interrupted while sleeping");
              }

    try {
          // parmTranslated names the value being parsed so the error message can say which one
          // failed; a bad number ends the thread after leave on syncPoint, before any connection
          // is opened.
          parmTranslated = "len";
          if (lenText != null ) {
               len        = Integer.parseInt(lenText);
          } 
           parmTranslated = "seed";
          if (seedText != null ) {
               seed        = Integer.parseInt(seedText);
          } 
           parmTranslated = "start record";
           if (startText != null ) {
               start        = Integer.parseInt(startText);
          } 
           parmTranslated = "end record";
           if (endText != null ) {
               end        = Integer.parseInt(endText);
          } 
           parmTranslated = "signal record";
           if (signalnText != null ) {
               signalnrec        = Integer.parseInt(signalnText);
          } 
           parmTranslated = "end transaction at";
           if (endtranText != null ) {
               endtran        = Integer.parseInt(endtranText);
          } 
        
       }
       catch (NumberFormatException e) {
           System.out.println("Thread " + threadID + " unable to translate " +
                               parmTranslated + " value");
           logMessage("Unable to translate " +
                               parmTranslated + " value");
           syncPoint.leave ();
           return;
           }

       // Any value for commit, whatever its text, turns commits on; without it every endtran
       // boundary rolls back and nothing is committed at the end.
       if (commitText != null ) {
         commitFlag     = true;
       }
      
        //set the transaction isolation level
       if (til == null) {
         // A missing TIL is treated as empty so the comparisons below can run: empty keeps READ
         // UNCOMMITTED, RU, RC, RR and S pick a level regardless of case, and anything else ends
         // the thread.
         til = "";
       }
       if (til.equalsIgnoreCase("RU")){
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
       } //end of if
       else if ( til.equalsIgnoreCase("RC")){
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
       }//end of else if
       else if ( til.equalsIgnoreCase("RR")){
	    isolationLevel = Connection.TRANSACTION_REPEATABLE_READ; 
        }//end of else if
       else if ( til.equalsIgnoreCase("S")){
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
       }//end of else if
       else if (! (til.equals("") )){
            System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
                     	       "specified: " +  til);
	    logMessage("Invalid transaction isolation level specified: " +  til);
		syncPoint.leave ();
                 return;
      }//end of else if
      else {
           System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
           logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
           }

  // The four connection values are rejected when empty and the rest when null; in either case the
  // thread logs the missing names, skips all database work and still reaches syncPoint.leave.
  if (username.equals("") || dbname.equals("") || hostname.equals("") ||
       service.equals("") || driverClass == null || url == null ||
       table == null || task == null) {
      String errorString = "JmodifyForIdxcheck - missing parameters:";
      if (username.equals("") ) {
         errorString = errorString + " username";
      }
      if (dbname.equals("") ) {
         errorString = errorString + " dbname";
      }
      if (hostname.equals("") ) {
         errorString = errorString + " hostname";
      }
      if (service.equals("") ) {
         errorString = errorString + " service";
      }
      if (table == null ) {
         errorString = errorString + " table";
      }
      if (task == null ) {
         errorString = errorString + " task";
      }
      if (driverClass == null ) {
         errorString = errorString + " driver";
      }
      if (url == null ) {
         errorString = errorString + " url";
      }
      System.out.println(errorString);
      logMessage(errorString);
   }
    else {
      // Zero means len was either absent or given as 0; in both cases the fixed strings use
      // defaultLen, 50.
      if (len == 0) {
        logMessage("String length not specified - assuming 50 bytes");
        len = defaultLen;
      }
      // A signal point outside 1 to the range size becomes a third of the range: start 1 and end
      // 300 give 100, so idxcheck is signalled after recid 100.
      if ((signalnrec <= 0) || (signalnrec > (end - start +1)) ) {
        logMessage("Signal for idxcheck not specified - assume 1/3 of execute");
	 signalnrec = (end - start + 1) /3;
      }
      // Zero would make recid % endtran throw, so zero or a negative value becomes 100.
      if (endtran <= 0) {
        logMessage("end transaction not specified - assuming 100 executes");
	 endtran = 100;
      }
          
      logMessage("Username: " + username);
      logMessage("Database: " + dbname);
      logMessage("Host:     " + hostname);
      logMessage("Service:  " + service);
      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("Primary table: " + table);
      logMessage("task: " + task);
      logMessage("seed: " + Integer.toString(seed));
      logMessage("start rec: " + Integer.toString(start));
      logMessage("end rec: " + Integer.toString(end));
      logMessage("signal rec: " + Integer.toString(signalnrec));
      logMessage("end tran at every: " + Integer.toString(endtran));
      logMessage("String length: " + len);
      logMessage("Commit: " + commitFlag );

      try {
            // Loading the driver class by name lets DriverManager find the driver for the url.
            Class.forName(driverClass);
                      
        phase = "creating connection";
        con = DriverManager.getConnection(url, username, password);
                  logMessage("IS CONNECTED");
	     // set current transaction isolation level
                  con.setTransactionIsolation(isolationLevel);
                  // With auto-commit off, work ends at the endtran boundaries inside the do
                  // methods, and any remaining work is committed after them when commit is on.
                  con.setAutoCommit(false);
	    // get current transaction isolation
                  int currentTIL = con.getTransactionIsolation();
                  // Reads the level back and logs what the driver reports, which shows whether the
                  // requested level was accepted.
                  switch(currentTIL){
                    case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
                        logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                        break;
                    case java.sql.Connection.TRANSACTION_READ_COMMITTED:
                        logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                        break;
                    case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
                        logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                        break;
                    case java.sql.Connection.TRANSACTION_SERIALIZABLE:
                        logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                        break;
                    default:
                        logMessage("Transaction isolation set to nothing");
                        break;

        }  //end switch

		 // Seeded from the seed argument, which is 0 when none is given.
		 randGen = new RandomGenerator( seed );
                                      
            //check which task to perform
         if(task.equalsIgnoreCase("insert")) {  
            // Fourteen placeholders with no column list, matching the fourteen parameters doInsert
            // binds, so the table's columns must line up with that order.
            stmtText = "insert into " + table + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";  
          }       
          else if(task.equalsIgnoreCase("update"))   {//update
                stmtText = "update " + table + " set " +
                           "field2 = ?, field3 = ?, field4 = ?, " +
                           "field5 = ?, field6 = ?, field7 = ?, " +
                           "field8 = ?, field9 = ?, field10 = ?, " +
                           "field11 = ?, field13 = ?, field14 = ? " + 
                           "where field1 = ?"; 
    
          } //end if
          else {     //delete
               // Any task other than insert or update, regardless of case, is treated as delete.
               stmtText = "delete from " + table + " where field1 = ?"; 
          }
    
           logMessage(stmtText);
           phase = "creating prepare statement";
	   pst = con.prepareStatement(stmtText);
           // The same task test picks the loop, so the statement text and the binding loop always
           // agree.
           if(task.equalsIgnoreCase("insert")) {                   
                  doInsert(con, pst, start, end, commitFlag, endtran, signalnrec, randGen, len);
          }
          else if(task.equalsIgnoreCase("update"))  { //update
	       doUpdate(con, pst, start, end, commitFlag, endtran, signalnrec, randGen, len);
	     }
          else {     //delete
           doDelete(con, pst, start, end, commitFlag, endtran, signalnrec, randGen);
          }  

           // Commits the rows done since the last endtran multiple; with commit off, that tail is
           // not committed here.
           if (commitFlag) {
             phase = "committing the remaining work";
             con.commit();
           }

         } catch(SQLException ex) {
        System.out.println("Thread " + threadID +
                           " failed while " + phase +
                           " - message: " + ex.getMessage());
        // SQL errors inside the per-record loops are caught there, so this reports failures around
        // them, labelled by the last phase that was set.
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: "    + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
      } catch(ClassNotFoundException fex) {
        System.out.println("Unable to instantiate JDBC driver");
        logMessage("Unable to instantiate JDBC driver");
      } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }

      try {
        // Runs after success or failure; pst and con stay null if they were never created, so the
        // null checks skip them.
        phase = "Close the statement";
        if (pst != null) {
          pst.close();
        }
        phase = "Close the connection";
        if (con != null) {
          con.close();
        }
         } catch (SQLException ex) {
        System.out.println("Thread " + threadID +
                           " failed while " + phase +
                           " - message: " + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState: "    + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
      } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }
      // End of if
    }
    // Reached after normal work, after a failure inside the try, or after missing parameters, and
    // pairs with the join in the constructor.
    syncPoint.leave ();
  }
}
