/*
 * Runs one worker thread of a multi-client JDBC insert test. Each thread reads its settings from
 * argList and connects, as user@tnname unless the tenant name is Default. It builds an INSERT with
 * one placeholder per field and fills records start..end through doInsert and doSetTypes. All
 * threads meet at the shared static Rendezvous after inserting, and the first one through writes
 * the "sqlflag" file. Each thread then pauses, commits or rolls back, and polls until
 * "endflagfile" exists. They meet again, and the first thread through the second synchronized
 * block queries the catalog for the index's active flag, the tenant id and the partition state.
 */
package jdbc.mttenant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;
import jdbc.largedbutils.RandomLob;

//--------------------------------------------------
// Class mtinsertsigactidx
//--------------------------------------------------
public class mtinsertsigactidx extends ThreadParent {
  
  /**
   * Shared by every instance in the process. The constructor joins it, run() calls rendezvous() on
   * it twice (after inserting and before verification), and each exit path in run() calls leave().
   */
  static Rendezvous syncPoint = new Rendezvous();
  /**
   * Set true by the first thread to enter the clientflagSync block, so launchsignal() runs once
   * per process and later threads skip it.
   */
  static boolean clientflag = false;
  /**
   * Lock object for clientflag; because it is one static instance, every thread synchronizes on
   * the same monitor.
   */
  static Integer clientflagSync = new Integer(0);
  /**
   * Set true by the thread that completes the index and partition queries, so the other threads
   * skip them; it stays false if those queries throw.
   */
  static boolean verifyflag = false;
  /**
   * Lock object for verifyflag, shared by all threads in the same way as clientflagSync.
   */
  static Integer verifyflagSync = new Integer(0);
  /**
   * Stream and writer for the "sqlflag" file; launchsignal() opens them, and it is only called
   * while holding clientflagSync.
   */
  static FileOutputStream f = null;
  static PrintWriter fHandle = null;

  public mtinsertsigactidx() {
    // Joining here registers this thread with the rendezvous before run() starts; run() calls
    // leave() before it returns.
    syncPoint.join();
  }
  
  /**
   * Builds a string of len characters, each picked uniformly from the 62 letters and digits by a
   * fresh unseeded Random, so the result does not follow the run's seed; len of zero or less
   * returns an empty string.
   */
  public String localRandomString(int len) {
    String randomChars="abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String returnVal="";
    Random randomGen=new Random();
    for (int i=0;i<len;i++)
    {
      int stridx=randomGen.nextInt(randomChars.length());
      returnVal+=randomChars.charAt(stridx);
    }
    return returnVal;
  }

// Writes the "sqlflag" file to signal that all SQL clients are running.
  private void launchsignal() {
 
    // If the file cannot be created, the thread leaves the rendezvous before the whole JVM exits
    // with status 1.
    try { 
       // Creates "sqlflag" in the working directory, or truncates it if it already exists.
       f = new FileOutputStream("sqlflag");
       fHandle = new PrintWriter(f);
    } catch (FileNotFoundException fi) { 
       System.err.println("Unexpected out file create error: " + fi.getMessage()); 
       syncPoint.leave();
       System.exit(1); 
    } 
    fHandle.println("All SQL clients are running");
    fHandle.flush(); 
    // Closing the PrintWriter also closes the underlying FileOutputStream f.
    fHandle.close(); 
  }

  /**
   * Binds parameter i+1 for each entry i of vtypes. Positions 0, 1, 2, 6 and 19 are bound by
   * position whatever their type code: setid, groupid, tnname, and a tenant prefix plus a fixed-
   * or variable-length random string. Every other position is chosen by its type code. Per row,
   * only the "i" and "c" codes depend on recid.
   */
  public void doSetTypes(PreparedStatement pst, Vector vtypes, RandomGenerator randGen, RandomLob randGenLob, int recid, int len, String task, long setid, long groupid, String tnname)
                         throws SQLException {
    // The loop runs over vtypes, so the type list must line up one-to-one with the placeholders
    // built in run(); an extra entry makes setX throw SQLException for a parameter index with no
    // marker.
    for (int i = 0; i < vtypes.size(); i++) {
      if (i==0) {           // In this sample, assume setid has type long
        pst.setLong(i+1, setid);
      }
      else if (i==1) {      // In this sample, assume groupid has type long
        pst.setLong(i+1, groupid);
      }
      else if (i==2) {      // In this sample, assume tnname has type String
        pst.setString(i+1, tnname);
      }
      else if (i==6) {      // In this sample, assume name has type String
        // The prefix is the decimal setid, then groupid, then tnname; setid 3, groupid 12 and
        // tnname "T1" give "312T1", followed here by a random string of len characters.
        String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname; 
        pst.setString(i+1,ptenant+randGen.getFixedString(len, false,5));
      }
      else if (i==19) {      // In this sample, assume lname has type String
        String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname; 
        pst.setString(i+1,ptenant+randGen.getVariableString(len, false,5));
      }
      else if (((String)vtypes.get(i)).equals("i")) {
        pst.setInt(i+1, recid);
      }
      else if (((String)vtypes.get(i)).equals("iv")) {
        pst.setInt(i+1, randGen.getInteger());
      }
      else if (((String)vtypes.get(i)).equals("l")) {
        pst.setLong(i+1, randGen.getBigint());
      }
      else if (((String)vtypes.get(i)).equals("c")) {
        // The text depends on task; recid 7 with task "insert" binds "Insert Rec 7", and any task
        // other than insert or update gets the "XXXXXXXXXX" form.
        if (task.equalsIgnoreCase("insert")){
          pst.setString(i+1,"Insert Rec " + Integer.toString(recid));
        }
        else if (task.equalsIgnoreCase("update")) {
          pst.setString(i+1,"Update Rec " + Integer.toString(recid));
        }
        else {
          pst.setString(i+1,"XXXXXXXXXX " + Integer.toString(recid));
        }
      }
      else if (((String)vtypes.get(i)).equals("cf")) {
        pst.setString(i+1, randGen.getFixedString(len, false,5));
      }
      else if (((String)vtypes.get(i)).equals("cfl")) {
        // "cfl" adds 10000 to the length, so len 20 gives a 10020-character string.
        pst.setString(i+1, randGen.getFixedString(len+10000, false,5));
      }
      else if (((String)vtypes.get(i)).equals("cv")) {
        pst.setString(i+1, randGen.getVariableString(len, false,5));
      }
      else if (((String)vtypes.get(i)).equals("d")) {
        pst.setBigDecimal(i+1, randGen.getBigDecimal(5));
      }
      else if (((String)vtypes.get(i)).equals("B")) {
        pst.setBoolean(i+1,randGen.getBoolean());
      }
      else if (((String)vtypes.get(i)).equals("D")) {
        pst.setDate(i+1,randGen.getDate());
      }
      else if (((String)vtypes.get(i)).equals("T")) {
        pst.setTime(i+1,randGen.getTime());
      }
      else if (((String)vtypes.get(i)).equals("DT")) {
        pst.setTimestamp(i+1,randGen.getTimestamp());
      }
      else if (((String)vtypes.get(i)).equals("DTTZ")) {
        pst.setString(i+1,randGen.getTimestampTZ());
      }
      else if (((String)vtypes.get(i)).equals("b")) {
        // "b" binds the 16 ASCII bytes of this hex-digit string, the same for every row.
        String paramBytes="0123456789ABCDEF";
        byte[] parambData=new byte[paramBytes.length()];
        parambData= paramBytes.getBytes();
        pst.setBytes(i+1,parambData);
      }
      else if (((String)vtypes.get(i)).equals("bl")) {
        // The blob is generated from the tenant prefix and declared to the driver as a 25000-byte
        // stream; the clob branch below does the same.
        String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname; 
// RandomLob object used to generate the Blob data that will be inserted into
// our sample's table.
        pst.setBinaryStream(i+1, randGenLob.getBlob(25000, ptenant), 25000);
      }
      else if (((String)vtypes.get(i)).equals("cl")) {
// RandomLob object used to generate the Clob data that will be inserted into
// our sample's table.
        String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname; 
        pst.setAsciiStream(i+1, randGenLob.getClob(25000, ptenant), 25000);
      }
// From here on: handling array types
      else if ((((String)vtypes.get(i))).substring(0,2).equals("Ac")) {
        // Each element of a character array is a fixed-length string of 18 characters, independent
        // of len.
        int alen = 18;
        int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
        String fixstr=randGen.getFixedString(alen, false, 0, nelem);
		pst.setString(i+1, fixstr);
      }
      else if ((((String)vtypes.get(i))).substring(0,2).equals("Ai")) {
        int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
		pst.setString(i+1, randGen.getInteger(nelem));
      }
      else if ((((String)vtypes.get(i))).substring(0,2).equals("Al")) {
        int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
		pst.setString(i+1, randGen.getBigint(nelem));
      }
      else if ((((String)vtypes.get(i))).substring(0,2).equals("AB")) {
        int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
		pst.setString(i+1, randGen.getBoolean(nelem));
      }
      else if ((((String)vtypes.get(i))).substring(0,2).equals("Ad")) {
        int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
		pst.setString(i+1, randGen.getBigDecimal(nelem,2));
      }
      else if ((((String)vtypes.get(i))).substring(0,2).equals("AD") && !((String)vtypes.get(i)).startsWith("ADT")) {
          int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
		  pst.setString(i+1, randGen.getDate(nelem));
      }
      else if ((((String)vtypes.get(i))).substring(0,2).equals("AT")) {
          int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(2));
		  pst.setString(i+1, randGen.getTime(nelem));
      }
      else if (((String)vtypes.get(i)).startsWith("ADT") && !((String)vtypes.get(i)).startsWith("ADTTZ")) {
          int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(3));
		  pst.setString(i+1, randGen.getTimestamp(nelem));
      }
      else if (((String)vtypes.get(i)).startsWith("ADTTZ")) {
          // The count follows the five-character prefix, so "ADTTZ2" gives nelem 2.
          int nelem = Integer.parseInt(((String)vtypes.get(i)).substring(5));
		  pst.setString(i+1, randGen.getTimestampTZ(nelem));
      }
      else {
        // An unknown code only logs, leaving that parameter unbound for this row.
        logMessage("Not implemented type!");
      }
    }
  }

  /**
   * Splits typesText into codes, then binds and executes one row per record from start to end
   * inclusive; start greater than end inserts nothing. The first exception stops the loop, and
   * nothing is rethrown. Rows already executed stay in the connection's open transaction, because
   * run() turned autocommit off, and run() later commits or rolls them back.
   */
  public void doInsert(Connection con, PreparedStatement pst, int start, int end,
                       boolean commitFlag, RandomGenerator randGen, RandomLob randGenLob, int len,
                       String typesText, String task, long setid, long groupid, String tnname, int pause) {
    String subphase="";
    int serrorcode=0;
    boolean stopflag = false;
    Vector vtypes = new Vector();
    String token="";
    
    // After the first nextToken(",") call the delimiter is a comma alone, so spaces around commas
    // stay inside tokens and such tokens match no code; "i,cv,d" gives three entries.
    StringTokenizer typeTokens=new StringTokenizer(typesText);
    while (typeTokens.hasMoreTokens()) {
      token=typeTokens.nextToken(",");
      vtypes.add(token);
    }

    logMessage("Start inserting...");

    int recid=start;
    while ((recid<=end) && (!stopflag)) {
      try {
        subphase="Set type at record " + Integer.toString(recid);
        doSetTypes(pst, vtypes, randGen, randGenLob, recid, len, task, setid, groupid, tnname);

        subphase="Execute Update at record " + Integer.toString(recid);
        pst.executeUpdate();

        // recid advances only after a successful executeUpdate; on failure stopflag ends the loop,
        // so the failing record is not retried.
        recid++;
      } catch (SQLException ex) {
        serrorcode=ex.getErrorCode();
        logMessage("SQL Exception received while "+ subphase);
        logMessage("SQLState: " + ex.getSQLState()); 
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + serrorcode);
        stopflag=true;
      } catch (Exception e) {
        logMessage("Unexpected exception when"+ subphase);
        stopflag=true;
      }
    }
    logMessage("Finish inserting...");
  }

  @Override
  public void run() {

    String username=null;
    String password=null;
    String hostname=null;
    String service=null;
    String dbname=null;
    String driverClass=null;
    String url=null;
    String table=null;
    String seedText=null;
    String task=null;
    String startText=null;
    String endText=null;
    String fields=null;
    String types=null;
    String sfield="nothing";
    String stype="notype";
    String idxname=null;
    String til=null;
    String commitText=null;
    String lenText=null;
    String setidText=null;
    String groupidText=null;
    String user=null;
    String tnname=null;
    String idxacttn=null;
    String alphabet=null;
    RandomGenerator randGen=null;
// var needed to generate random Lob (blob and clob) data.  A new object must
// be used for every connection.
    RandomLob randGenLob=null;

	// Refers to "endflagfile" in the working directory; run() polls for its existence before the
	// second rendezvous.
	File fexist = new File("endflagfile");

    Connection con=null;
    PreparedStatement pst = null;
    // READ UNCOMMITTED is kept when no TIL argument is given.
    int isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
    int len=0;
    int pause=0;
    int nuser=0;
    // Used in place of len when the len argument is missing or not positive.
    int defaultLen=20;
    int seed=0;
    int start=0; 
    int end=0;
    long setid=0L;
    long groupid=0L;
    boolean commitFlag=false;
    boolean cycle=false;

    String stmtText="";
    String phase="";
    String parmTranslated="";

    username= (String) argList.get("$username");
    password= (String)argList.get("$password");
    dbname= (String)argList.get("$dbname");
    hostname= (String)argList.get("$host");
    service= (String)argList.get("$service");
    driverClass= (String)argList.get("driver");
    url=(String) argList.get("url");
    user= (String)argList.get("user"); 
    table= (String)argList.get("table"); 
    seedText= (String)argList.get("seed"); 
    task= (String)argList.get("task");
    startText= (String)argList.get("start");
    endText= (String)argList.get("end"); 
    lenText= (String)argList.get("len"); 
    setidText= (String)argList.get("setid"); 
    groupidText= (String)argList.get("groupid");
    tnname=(String)argList.get("tnname");
    idxacttn=(String)argList.get("idxacttn");
    fields= (String)argList.get("fields");
    types= (String)argList.get("types");
    sfield= (String)argList.get("sfield");
    stype= (String)argList.get("stype");
    til= (String)argList.get("TIL");
    commitText= (String)argList.get("commit"); 
    alphabet= (String)argList.get("alphabet");
    idxname= (String)argList.get("idxname");

    // Any unparseable number ends the thread early, after it leaves the rendezvous.
    try { 
// Track which parameter is being translated so that a NumberFormatException
// can be reported with the parameter name.
      parmTranslated="user";
      // A "user" argument, when present, replaces the "$username" value.
      if (user != null)
        username=user;

      // parmTranslated is updated before each parse, so the catch below names the value that
      // failed.
      parmTranslated="len"; 
      if (lenText != null)
        len=Integer.parseInt(lenText);
      parmTranslated="seed"; 
      if (seedText != null)
        seed=Integer.parseInt(seedText);
      parmTranslated="start record"; 
      if (startText != null)
        start=Integer.parseInt(startText);
      parmTranslated="end record"; 
      if (endText != null)
        end=Integer.parseInt(endText);
      parmTranslated="set id"; 
      if (setidText != null)
        setid=Long.parseLong(setidText);
      parmTranslated="group id"; 
      if (groupidText != null)
        groupid=Long.parseLong(groupidText);
    } catch (NumberFormatException e) {
        System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
        logMessage("Unable to translate " + parmTranslated + " value");      
      syncPoint.leave();
      return;
    }

    // Any commit value at all, even "false", turns commitFlag on; only a missing argument leaves
    // it off.
    if (commitText != null)
      commitFlag=true;

// Check for the transaction isolation level.
    if (til == null) til = "";
    // The codes RU, RC, RR and S are matched case-insensitively.
    if (til.equalsIgnoreCase("RU")) {
      isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
    }
    else if (til.equalsIgnoreCase("RC")) {
      isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
    }
    else if (til.equalsIgnoreCase("RR")) {
      isolationLevel=Connection.TRANSACTION_REPEATABLE_READ;
    }
    else if (til.equalsIgnoreCase("S")) {
      isolationLevel=Connection.TRANSACTION_SERIALIZABLE;
    }
    else if (!til.equals("")) {
      System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
      logMessage("Invalid transaction isolation level specified: " + til);
      syncPoint.leave();
      return;
    }
    else {
      System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }

    // username, dbname, hostname and service must be present (null throws) and non-empty. On
    // failure the thread leaves the rendezvous and returns.
    if (username.equals("") || dbname.equals("") || hostname.equals("") ||
        service.equals("") || driverClass==null || url==null || table==null || task==null || idxname==null) {
      String errorString = "sqlencryptverify1 - missing parameters:";

      if (username.equals(""))
        errorString += " username";
      if (dbname.equals(""))
        errorString += " dbname";
      if (hostname.equals(""))
        errorString += " hostname";
      if (service.equals(""))
        errorString += " service";
      if (table==null)
        errorString += " table";
      if (task==null)
        errorString += " task";
      if (driverClass==null)
        errorString += " driver";
      if (url==null)
        errorString += " url";
      if (idxname==null)
        errorString += " idxname";
      System.out.println(errorString);
      logMessage(errorString);
      // Leaving here pairs with the constructor's join; the connecting branch below is skipped, so
      // run() returns.
      syncPoint.leave();

    }
    else {

      if (len<=0) {
        logMessage("String length not specified - assuming default bytes " +defaultLen);
        len = defaultLen;
      }
      // With a missing tenant name, "Default" makes the connection below use the plain username.
      if (tnname==null) {
        tnname="Default";
      }

    logMessage("Username: " + username);
    logMessage("Database: " + dbname);
    logMessage("Host:     " + hostname);
    logMessage("Service:  " + service);
    logMessage("Driver class: " + driverClass);
    logMessage("URL: " + url);
    logMessage("Total number of users run simultaneously: " +nuser);
    logMessage("Primary table: " + table);
    logMessage("task: " + task);
    logMessage("table: " + table);
    logMessage("fields: " + fields);
    logMessage("field types: " + types);
    logMessage("search field: " + sfield);
    logMessage("search type: " + stype);
    logMessage("seed: " + Integer.toString(seed));
    logMessage("start rec: " + Integer.toString(start));
    logMessage("end rec: " + Integer.toString(end));
    logMessage("String length: " + len);
    logMessage("Number of milliseconds after each transaction: " + pause);
    logMessage("Tenant name: " + tnname);
    logMessage("Idx Activate tenant name: " + idxacttn);
    logMessage("Group id: " + Long.toString(groupid));
    logMessage("Set id: " + Long.toString(setid));
    logMessage("Commit: " + commitFlag);
    logMessage("Cycle: " + cycle);

// Make sure the JDBC driver was loaded, then make the connection
      try {
        Class.forName(driverClass);
        phase="creating connection";
        // The comparison ignores case; user "u1" with tnname "T1" connects as "u1@T1".
        if (tnname.equalsIgnoreCase("Default"))
          con=DriverManager.getConnection(url,username,password);
        else   
          con=DriverManager.getConnection(url,username
             +"@"+tnname,password);
        logMessage("IS CONNECTED");
        con.setTransactionIsolation(isolationLevel);
        // With autocommit off, every inserted row stays in one transaction until the commit or
        // rollback after the pause.
        con.setAutoCommit(false);

// Displays the actual isolation level
        int currentTIL=con.getTransactionIsolation();
        switch (currentTIL) {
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

// Create a new RandomGenerator object that will be used to generate non-Lob data.
// This object must be used for each connection, otherwise, the same values will be
// inserted by all clients.
        randGen = new RandomGenerator(seed);
        if (alphabet != null)
        randGen.setAlphabet(alphabet);

// Create a new RandomLob object that will be used to generate Lob (blob and clob)
// data.  This object must be used for each connection, otherwise all clients will
// insert the same values.
        randGenLob = new RandomLob(seed);

// Construct an insert statement with the correct number of "?".
// Use a StringTokenizer to determine the number of fields.
        StringTokenizer fieldTokens=new StringTokenizer(fields);
        int fcount=0;

        stmtText="insert into " + table + " (" + fields + ") values (";
        while (fieldTokens.hasMoreTokens()) {
          fcount++;
          fieldTokens.nextToken(",");
          if (fcount==1)
            stmtText += "?";
          else
            stmtText += ",?";
        }
        stmtText += ")";
       logMessage(stmtText);
       phase="creating prepare statement";
       pst = con.prepareStatement(stmtText);

// Partition Activation samples - Client.
        if (task.equalsIgnoreCase("insert"))
          doInsert(con, pst, start, end, commitFlag, randGen, randGenLob, len, types, task, setid, groupid, tnname, pause);
        // For any task other than insert no rows are written, but the thread still takes part in
        // both rendezvous and the steps after them.
        logMessage("rendezvous here after inserting !!!");
        // A thread reaches this point only after its own doInsert has returned.
        syncPoint.rendezvous(); 

        synchronized (clientflagSync) {
           logMessage("enters synchronized");
           // clientflag is tested and set under the same lock, so only one thread in the process
           // writes the signal file.
           if (!clientflag) {
	      logMessage("signal that all clients finish inserting");
              clientflag = true;
              launchsignal();
           }
           logMessage("leave synchronized");
        }
        logMessage("Sleep for 30 seconds");
        try {
          // Fixed 30,000 ms pause before ending the transaction; an interruption is ignored.
          Thread.sleep(30000);
        } catch (Exception sleepE) {
        }
        logMessage("Commit here for utility can continue");
// Commit or rollback the work.
        if (commitFlag) {
          phase="Commit the work";
          con.commit();
        }
        else {
          phase="Rollback the work";
          con.rollback();
        }
// Wait until the utility finish 
        logMessage("Stay here until utility finish");
        // Polls every 20 seconds with no timeout, so the thread waits for as long as "endflagfile"
        // does not exist.
        while (!fexist.exists()) {
	  try {
	    Thread.sleep(20000);
   	  } catch (Exception sleepE) {
	  }
        }
        logMessage("Ready to disconnect");
	syncPoint.rendezvous();
	synchronized (verifyflagSync) {
           logMessage("enters synchronized");
           // Only the first thread to take the lock runs the verification queries, on its own
           // connection.
           if (!verifyflag) {

              phase="select from _Index";
              // The catalog table and column names are quoted identifiers, and the index name is
              // bound as a parameter.
              stmtText = "Select \"_Idx-num\", \"_Active\" from pub.\"_Index\" where \"_Index-name\" = ?";
              logMessage(stmtText); 
              PreparedStatement ist = con.prepareStatement(stmtText);
              ist.setString(1, idxname);
              ResultSet rs = ist.executeQuery();
              rs.next();
            // The index number and tenant id are read as strings and concatenated into the
            // storage-object query below.
            String idxnum = rs.getString(1);
            String activeflag = rs.getString(2);
              System.out.println("_Active of " + idxname + " is " + activeflag);
              logMessage(idxnum + " " + activeflag);
              rs.close();
            ist = null;

// Get tenant id
              phase="select from _Tenant";
              stmtText = "Select \"_TenantId\" from pub.\"_Tenant\" where \"_Tenant-name\" = ?";
              logMessage(stmtText); 
              ist = con.prepareStatement(stmtText);
              ist.setString(1, idxacttn);
              rs = ist.executeQuery();
              rs.next();
            String tnid = rs.getString(1);
              logMessage(tnid);
              rs.close();
            ist = null;

// Get partition state 
              phase="select from _StorageObject";
              // With idxnum "17" and tnid "3" the query ends in "_object-number" = 17 and
              // "_PartitionId" = 3.
              stmtText = "Select \"_Object-State\" from pub.\"_StorageObject\" where \"_object-number\" = " + idxnum + " and \"_PartitionId\" = " + tnid; 
              logMessage(stmtText); 
              Statement st = con.createStatement();
              rs = st.executeQuery(stmtText);
              // Every matching row's state is logged and printed, one line per row.
              while (rs.next()) {
                logMessage(rs.getString(1));
                System.out.println("Partition state is: " + rs.getString(1));
              }
              // The flag is set only after all three queries succeed. If one throws, the exception
              // leaves the block with the flag still false, and the next thread to enter runs the
              // queries again.
              verifyflag = true;
           }
           logMessage("leave synchronized");
        }

      } catch (SQLException ex) {
        System.out.println("Thread " + threadID + " failed while "+
                              phase + " - message: " + ex.getMessage());
        logMessage("SQL Exception received while "+ phase);
        logMessage("SQLState: " + ex.getSQLState()); 
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
      } catch (ClassNotFoundException fex) {
        System.out.println("Unable to instantiate JDBC driver");
        logMessage("Unable to instantiate JDBC driver");
      } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }

      // Closing sits in its own try so it runs after any Exception caught above.
      try {
        phase = "Close the statement";
        pst.close();
      
        phase = "Close the connection";
        con.close();
      } catch (SQLException ex) {
        System.out.println("Thread " + threadID + " failed while "+
                              phase + " - message: " + ex.getMessage());
        logMessage("SQL Exception received while "+ phase);
        logMessage("SQLState: " + ex.getSQLState()); 
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
      } catch (Exception e) {

        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
      }

logMessage("disconnect"); 
      // Pairs with the join in the constructor, and is reached after the connecting branch even
      // when an Exception was caught above.
      syncPoint.leave();
    } // end else statement
  } // end run
} // end class mtinsertsigactidx
