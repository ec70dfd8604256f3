/*
 * Fills a parent table and its child table with generated rows for a range of integer keys over
 * one OpenEdge JDBC connection, as a thread body run through ThreadParent. run reads settings from
 * argList, applies defaults, builds the JDBC URL, then for every key from start to end inclusive
 * inserts one parent row and a fixed number of child rows carrying the same key, each with a
 * random string from makeRandomString. Progress is reported every 100 inserts and a final report
 * compares expected and executed inserts; with auto-commit off all inserts form one transaction.
 */
package jdbc.asa2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JInsertASA2 extends ThreadParent {

  /**
   * Driver error codes that run treats as loss of the server or network; any match exits the whole
   * process.
   */
  public static int NETDAEMONERROR = -20212;
  public static int UNKNOWNERROR = -219901;
  public static int NETPACKETMISMATCH = -30008;
  public static int SERVERNOTRESPOND = -30033; 
  public static int UNABLETOCONNECT = -30034;
  public static int NETWORKERROR = -20217;
  private Random randomGen = new Random();

  /**
   * Builds len characters, each picked uniformly from the 62 letters and digits through randomGen;
   * a len of 0 or less yields an empty string.
   */
  private String makeRandomString (int len) {
    String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String returnVal = "";
    for (int i = 0; i < len; i++) {
      int stridx = randomGen.nextInt(randomChars.length());
      returnVal = returnVal + randomChars.charAt(stridx);
    }
    return returnVal;
  }

  static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

  public void run () {

    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String table = null;
    String subtable = null;
    String startText = null;
    String endText = null;
    String lenText = null;
    String childText = null;
    String autoCommitText = null;
    Connection con = null;
    int subRecordCount = 0;
    int pauseTime = 0;
    int startNum = 0;
    int endNum = 0;
    int len = 0;
    int defaultLen = 20;
    int defaultChildren = 5;
    boolean autoCommitFlag = false;
    String URL = "";
    String phase = "";
    String parmTranslated = "";
    int totalInsertCount = 0;
    int parentInsertCount = 0;
    int childInsertCount = 0;
    long startTimeMillis = 0;
    long endTimeMillis = 0;

    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");
    table = (String)argList.get("table");
    subtable = (String)argList.get("subtable");

    startText = (String)argList.get("start");
    endText = (String)argList.get("end");
    lenText = (String)argList.get("len");
    childText = (String)argList.get("children");
    autoCommitText=(String)argList.get("autocommit");

    // parmTranslated names the value being parsed so the catch can report it; absent values stay
    // 0, and len and children are then replaced by defaults below.
    try {
      parmTranslated = "start";
      if (startText != null) {
        startNum = Integer.parseInt(startText);
      }
      parmTranslated = "end";
      if (endText != null) {
        endNum = Integer.parseInt(endText);
      }
      parmTranslated = "len";
      if (lenText != null) {
        len = Integer.parseInt(lenText);
      }
      parmTranslated = "children";
      if (childText != null) {
        subRecordCount = Integer.parseInt(childText);
      }
    }
    catch (NumberFormatException nfe) {
      System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
      logMessage("Unable to translate " + parmTranslated + " value");
      return;
    }

    // Connection settings are tested against the empty string and the table names against null;
    // all missing items go into one message.
    if (username.equals("") || dbname.equals("") || hostname.equals("") ||
        service.equals("") || table == null || subtable == null) {

      String errorString = "JInsertASA2 - missing parameters:";
      if (username.equals("")) { errorString = errorString + " username"; }
      if (dbname.equals("")) { errorString = errorString + " dbname"; }
      if (hostname.equals("")) { errorString = errorString + " hostname"; }
      if (service.equals("")) { errorString = errorString + " service"; }
      if (table == null) { errorString = errorString + " table"; }
      if (subtable == null) { errorString = errorString + " subtable"; }
      System.out.println(errorString);
      logMessage(errorString);
      return;
    }

    // Zero, whether absent or given, means 20 characters; negative values pass through and make
    // makeRandomString return empty strings.
    if (len == 0) {
      System.out.println("String length not specified - assuming 20 bytes");
      logMessage("String length not specified - assuming 20 bytes");
      len = defaultLen;
    }

    // Zero children, given or absent, becomes 5, so a run cannot ask for parent rows alone; a
    // negative count skips the child loop.
    if (subRecordCount == 0) {
      System.out.println("Number of child records not specified - assuming 5 records");
      logMessage("Number of child records not specified - assuming 5 records");
      subRecordCount = defaultChildren;
    }
    // Any autocommit value, whatever its text, turns auto-commit on.
    if (autoCommitText != null) {
      autoCommitFlag = true;
    }

    try {

      try {
        Integer.parseInt(service);
        URL =  "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
      }
      catch (NumberFormatException nfe) {
        URL =  "jdbc:datadirect:openedge://"+hostname+":-1;databaseName="+dbname+";serviceName="+service;
      }
      
    
      phase = "creating connection";
      Class.forName ("com.ddtek.jdbc.openedge.OpenEdgeDriver");
      con = DriverManager.getConnection (URL, username, password);
      con.setAutoCommit(autoCommitFlag);
      logMessage("Connected to database");
      phase = "preparing statements";
      // Both inserts list no columns, so each table must take exactly two values in column order:
      // the key, then the random string.
      PreparedStatement pst = con.prepareStatement ("insert into "+table+" values (?, ?)");
      PreparedStatement pst2 = con.prepareStatement ("insert into "+subtable+" values (?, ?)");

      // Timing covers the inserts and the commit, not connecting or preparing.
      startTimeMillis = System.currentTimeMillis();

      phase = "inserting records";
      // Each key adds 1 + subRecordCount executed inserts, so with start 1 and 5 children the
      // total reaches 100 on the third child of key 17 (16 keys give 96, then parent 97, children
      // 98 to 100).
      for (int i = startNum; i <= endNum; i++) {       	

	// First, insert the generated record 
	pst.setInt(1,i);
	pst.setString(2,makeRandomString(len));
	pst.executeUpdate();
        parentInsertCount++; totalInsertCount++;
	if (totalInsertCount % 100 == 0) {
          // The expected child total is keys times children, e.g. 100 keys with 5 children shows
          // 500.
          System.out.println("Thread " + threadID + " Performed " + parentInsertCount + "/" + childInsertCount + " inserts of "+(endNum-startNum+1) + "/" +(endNum-startNum+1)*subRecordCount + " from parent/child table");
          logMessage("Performed " + parentInsertCount + "/" + childInsertCount + " inserts of "+(endNum-startNum+1) + "/" +(endNum-startNum+1)*subRecordCount + " from parent/child table");
	}	
        
	// Now, generate some child records
	for (int j = 1; j <= subRecordCount; j++) {
	  // Every child row repeats parent key i as its first value, tying it to the parent row just
	  // inserted.
	  pst2.setInt(1,i);
	  pst2.setString(2, makeRandomString(len));
	  pst2.executeUpdate();
	  childInsertCount++; totalInsertCount++;
          if (totalInsertCount % 100 == 0) {
            System.out.println("Thread " + threadID + " Performed " + parentInsertCount + "/" + childInsertCount + " inserts of "+(endNum-startNum+1) + "/" +(endNum-startNum+1)*subRecordCount + " from parent/child table");
            logMessage("Performed " + parentInsertCount + "/" + childInsertCount + " inserts of "+(endNum-startNum+1) + "/" +(endNum-startNum+1)*subRecordCount + " from parent/child table");
          }
	}

      }
      phase = "committing";
      if (!autoCommitFlag) {
        con.commit();
      }
      endTimeMillis = System.currentTimeMillis();

      phase = "closing connection";
      con.close();
      // Expected inserts are keys times (1 + children), e.g. start 1, end 100 and 5 children gives
      // 600.
      System.out.println("Thread " + threadID + " Attempted to perform " + (endNum-startNum+1)*(1+subRecordCount) + " inserts, actually performed " + totalInsertCount);
      logMessage("Attempted to perform " + (endNum-startNum+1)*(1+subRecordCount) + " inserts, actually performed " + totalInsertCount);
      System.out.println("Thread " + threadID + " Elapsed time: " + (endTimeMillis - startTimeMillis));
      logMessage("Elapsed time: " + (endTimeMillis - startTimeMillis));
      return;
    }
    catch (SQLException ex) {
      System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      
      // A listed code exits the JVM immediately, ending all threads without closing this
      // connection; other SQL errors close it, ignoring close failures, and end only this run.
      if ((ex.getErrorCode() == NETDAEMONERROR) || (ex.getErrorCode() == UNKNOWNERROR) ||
          (ex.getErrorCode() == NETPACKETMISMATCH) || (ex.getErrorCode() == SERVERNOTRESPOND) ||
          (ex.getErrorCode() == UNABLETOCONNECT) || (ex.getErrorCode() == NETWORKERROR)) {
        System.exit(0);
      }
      if (con != null) {
        try { con.close(); } catch (SQLException se) { }
      }
      return;
    }
    catch (ClassNotFoundException fex) {
      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");
      return;
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");
      e.printStackTrace();
    }
  }
}
