/*
 * Runs several insert sessions in parallel, one per thread, and writes a marker file named
 * cmdflagfile once during the run. Each thread reads its options from argList, opens a connection
 * with auto-commit off, and inserts rows with ids from start to end into table, using values from
 * RandomGenerator and ending the transaction after every row. At id 100 a thread calls
 * syncPoint.rendezvous(). The first thread to then get the lock on clientflagSync sets the static
 * clientflag and calls launchsignal, and every thread then sleeps for pause seconds. A thread
 * stops inserting early once a file named endflagfile exists in the working directory.
 */
package jdbc.mttenant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

public class mtpausesignal extends ThreadParent
{ 
   /**
    * Static, so all instances share one Rendezvous; each constructor joins it and run leaves it on
    * each of its exit paths.
    */
   static Rendezvous syncPoint = new Rendezvous();
   /**
    * Set by the first thread into the signalling block and never reset, so launchsignal runs at
    * most once while the class is loaded.
    */
   static boolean clientflag = false;
   /**
    * Lock object for checking and setting clientflag; every thread synchronizes on this same
    * static instance.
    */
   static Integer clientflagSync = new Integer(0);
   /**
    * Stream and writer for cmdflagfile, opened and closed inside launchsignal.
    */
   static FileOutputStream f = null;
   static PrintWriter fHandle = null;

  public mtpausesignal()
  {
    syncPoint.join();
  }

  /**
   * Builds a string of len characters, each picked by a new, unseeded Random from the 62 letters
   * and digits; a len of 0 or less returns the empty string.
   */
  public String localRandomString(int len) {
    String randomChars = "abcdefghijklmnopqrstuvwxyz" +
                         "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String returnVal = "";
    Random randomGen = new Random();
    int stridx = 0;

 
    // Pick a random character in the array len times.

    for (int i = 0; i < len; i++) {
       stridx =  randomGen.nextInt(randomChars.length());
       returnVal = returnVal + randomChars.charAt(stridx);
    }
    return returnVal;
 }

  /**
   * Creates or overwrites cmdflagfile in the current directory and writes one line to it. If the
   * file cannot be opened, the thread leaves syncPoint and System.exit(1) ends the whole JVM,
   * including the other threads.
   */
  private void launchsignal()
  {
  
     try {
        f = new FileOutputStream("cmdflagfile");
        fHandle = new PrintWriter(f);
     } catch (FileNotFoundException fi) {
        System.err.println("Unexpected out file create error: " + fi.getMessage());
        syncPoint.leave(); //You must leave the rendezvous
        System.exit(1);
     }

     fHandle.println("All SQL clients are running, let run command line utility");
     fHandle.flush();
     fHandle.close();
  }


  public void run()
  {
    String username = null;
    String password = null;
    String hostname = null;
    String service  = null;
    String dbname   = null;
    String driverClass = null;
    String url = null;
    String table  = null;
    String seedText  = null;
    String startText  = null;
    String endText  = null;
    String til = null;
    String commitText = null;
    String lenText = null;
    String pauseText = null;
    String user = null;
    String tntype  = null;
    String tnname  = null;
    String datatnname = null;
    String alphabet = null;
    RandomGenerator randGen = null;
    // Checked before each insert; once a file named endflagfile exists in the working directory,
    // the insert loop stops.
    File fexist = new File("endflagfile");

    Connection con = null;
    PreparedStatement pst = null;

    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    int len = 0;
    // Used when len is missing, zero or negative.
    int defaultLen = 20;
    int seed = 0;
    int start=0;
    int end=0;
    int pause=0;
    boolean commitFlag = false;  // default is rollback
    String stmtText = "";
    String phase = "";
    String parmTranslated = "";

    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname   = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service  = (String)argList.get("$service");
    driverClass = (String)argList.get("driver");
    url  = (String)argList.get("url");
    user  = (String)argList.get("user");
    table  = (String)argList.get("table");
    seedText  = (String)argList.get("seed");
    startText  = (String)argList.get("start");
    endText  = (String)argList.get("end");
    lenText  = (String)argList.get("len");
    tntype  = (String)argList.get("tntype");
    tnname  = (String)argList.get("tnname");
    datatnname  = (String)argList.get("datatnname");
    til   = (String)argList.get("TIL");
    commitText = (String)argList.get("commit");
    pauseText = (String)argList.get("pause");
    alphabet = (String)argList.get("alphabet");


// Each numeric option is parsed in turn while parmTranslated names it, so a bad value reports
// which one failed; len=abc, for example, logs 'Unable to translate len value'.
try {
  parmTranslated = "user";
  if (user != null)
    username = user;

  parmTranslated = "len";
  if (lenText != null)
    len = Integer.parseInt(lenText);

  parmTranslated = "seed";
  if (seedText != null)
    seed = Integer.parseInt(seedText);

  parmTranslated = "start record";
  if (startText != null)
    start = Integer.parseInt(startText);

  parmTranslated = "end record";
  if (endText != null)
    end = Integer.parseInt(endText);

  parmTranslated = "pause";
  if (pauseText != null)
    pause = Integer.parseInt(pauseText);

} catch (NumberFormatException e) {

  System.out.println("Thread "+threadID+" unable to translate "+
        parmTranslated+" value");
  logMessage("Unable to translate "+parmTranslated+" value");
  // This return and the others before the connection leave the barrier first, since this thread
  // joined in the constructor.
  syncPoint.leave(); //You must leave the rendezvous
  return;
}


    // Any value given for commit, even an empty one, selects commit; only a missing key keeps
    // rollback.
    if (commitText != null) {
      commitFlag = true;
    }

    // RU, RC, RR and S, in any case, pick the matching JDBC level; empty or missing keeps READ
    // UNCOMMITTED, and anything else ends the thread.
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
    service.equals("") || table == null || driverClass == null ||
    url == null) {

    // Only the options that failed the check are appended, in a fixed order; a missing table alone
    // adds ' table'.
    String errorString = "sqlencryptverify1 - missing parameters:";

    if (username.equals("")) errorString = errorString
      +" username";
    if (dbname.equals("")) errorString = errorString
      +" dbname";

    if (hostname.equals("")) errorString = errorString
      +" hostname";

    if (service.equals("")) errorString = errorString
      +" service";

    if (table == null) errorString = errorString
      +" table";

    if (driverClass == null) errorString = errorString
      +" driver";

    if (url == null) errorString = errorString
      +" url";

    System.out.println(errorString);
    logMessage(errorString);
    syncPoint.leave(); //You must leave the rendezvous
    return;
  }

  // test all the other parameters, if they don't exist, give them default values

  if (len <= 0) {
    // A missing, zero or negative len falls back to 20 characters for each string column.
    logMessage("String length not specified - assuming default bytes " + defaultLen);
    len = defaultLen;
  }
  
  if ( tnname == null )
    tnname = "Default";

  // Any tntype other than regular, in any case, makes the insert name a tenant through datatnname.
  if ( tntype == null )
    tntype = "regular";

 //log all the options
 logMessage("Username: " + username);
 logMessage("Database: " + dbname);
 logMessage("Host:     " + hostname);
 logMessage("Service:  " + service);
 logMessage("Driver class: " + driverClass);
 logMessage("URL: " + url);
 logMessage("Primary table: " + table);
 logMessage("table: " + table);
 logMessage("seed: " + Integer.toString(seed));
 logMessage("start rec: " + Integer.toString(start));
 logMessage("end rec: " + Integer.toString(end));
 logMessage("String length: " + len);
 logMessage("Tenant name: " + tnname);
 logMessage("Tenant type: " + tntype);
 logMessage("Only for super tenant, access tenant: " + datatnname);
 logMessage("Number of second to pause for command line run: " + pause);
 logMessage("Commit: " + commitFlag);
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

  // With auto-commit off, each row is committed or rolled back explicitly inside the loop.
  con.setAutoCommit(false);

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

  // randGen is built from seed, which is 0 when not given, and uses alphabet only when one is
  // supplied.
  randGen = new RandomGenerator(seed);
  if (alphabet != null) randGen.setAlphabet(alphabet);

  // With table T and tntype regular the statement is 'insert into T values (?,?,?,?,?)'; with
  // datatnname D it becomes 'insert into T tenant D values (?,?,?,?,?)'. The five markers match
  // the five setters in the loop.
  if ( tntype.equalsIgnoreCase("regular")) {
    stmtText = "insert into " + table 
                + " values (?,?,?,?,?)";
  } else {
     stmtText = "insert into " + table 
                +" tenant "+datatnname+ " values (?,?,?,?,?)";
  }

  logMessage(stmtText);

  // Generate a prepared statement.
  phase = "creating prepare statement";
  pst = con.prepareStatement(stmtText);

  logMessage("Start inserting...");

  int recid;

  // Ids run from start to end inclusive, so a start greater than end inserts nothing; endflagfile
  // is checked only before each row, so a row already begun is still inserted.
  for(recid=start; (recid<=end) && !fexist.exists(); recid++) {
      // Prepared statement setter method for each variable.
      phase = "set values for prepare statement";
      pst.setInt(1,recid);
      pst.setInt(2,randGen.getInteger());
      // Columns 3 and 4 each get a generated string of len characters.
      pst.setString(3,randGen.getFixedString(len,false,5));
      pst.setString(4,randGen.getFixedString(len,false,5));
      pst.setLong(5,randGen.getBigint());

      //Execute the prepared statement
      phase = "execute prepare statement";
      pst.executeUpdate();


      // Only the row with id 100 leads to the rendezvous and pause, so a thread whose range leaves
      // out 100, or that stopped earlier on endflagfile, never makes this call.
      if (recid==100) {
          logMessage("Rendezvous, Signal and Pause after inserting 100 records");
          syncPoint.rendezvous();

          // clientflag is checked and set under one lock, so only the first thread through calls
          // launchsignal; later threads find the flag set and skip it.
          synchronized(clientflagSync) {
            logMessage("enters synchronized");
            if (!clientflag) {
              logMessage("signal that all clients finish inserting");
              clientflag = true;
              launchsignal();
            }
            logMessage("leave synchronized");
          }

          // Every thread pauses, not only the one that wrote the file; pause is in seconds, so
          // pause 5 sleeps 5000 ms and 0 does not wait, and an interrupted sleep is ignored.
          logMessage("pause for "+pause+ " seconds");
          try{Thread.sleep(pause*1000);}catch(Exception sleepE){}
      } 

      // The transaction ends after every row, and for row 100 only after the pause, so that row
      // stays uncommitted while the thread sleeps; with the default rollback no inserted row is
      // kept.
      if (commitFlag)
      {
        phase = "Commit the work";
        con.commit();
      }
      else {
        phase = "Rollback the work";
        con.rollback();
      }
  } // end of inserting for loop

  // recid here is one past the last id inserted: end+1 after a full run, or the id at which
  // endflagfile stopped the loop.
  logMessage("End of loop after inserting "+recid+" records.");

 } //end try loop for operations
 catch( SQLException ex ) {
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
     // The statement and then the connection are closed after the catch blocks, so this is
     // attempted on both the success and the failure path.
     phase = "Close the statement";
     pst.close();

     phase = "Close the connection";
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

  logMessage("disconnect");
  // Leaving is the last step, after the disconnect attempt.
  syncPoint.leave(); //You must leave the rendezvous
  }
}
