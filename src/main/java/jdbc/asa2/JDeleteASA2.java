/*
 * Deletes a range of integer keys from a parent table and its child table over one OpenEdge JDBC
 * connection, as a thread body run through ThreadParent. run reads connection settings and table
 * and column names from argList, builds the JDBC URL, then for every key from start to end
 * inclusive deletes the matching subtable rows before the table rows. Progress is printed and
 * logged every 100 statements, and a final report compares the expected statement count with the
 * number executed. With auto-commit off, the whole range is one transaction committed after the
 * loop.
 */
package jdbc.asa2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;

public class JDeleteASA2 extends ThreadParent {
      
  static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
  /**
   * Driver error codes that run treats as loss of the server or network; any of them ends the
   * whole process through System.exit(0) rather than just this thread.
   */
  public static int NETDAEMONERROR = -20212;
  public static int UNKNOWNERROR = -219901;
  public static int NETPACKETMISMATCH = -30008;  
  public static int SERVERNOTRESPOND = -30033; 
  public static int UNABLETOCONNECT = -30034;  
  public static int NETWORKERROR = -20217;
    
  public void run () {

    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    String table = null;
    String field = null; 
    String subtable = null;
    String subfield = null;
    String startText = null;
    String endText = null;
    String autoCommitText = null;
    Connection con = null;
    int startNum = 0;
    int endNum = 0;
    long startTimeMillis = 0;
    long endTimeMillis = 0;
    boolean autoCommitFlag = false;
    String URL = "";
    String phase = "";
    String parmTranslated = "";
    int totalDeleteCount = 0;
    int parentDeleteCount = 0;
    int childDeleteCount = 0;

    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");
    table = (String)argList.get("table");
    field = (String)argList.get("field");
    subtable = (String)argList.get("subtable");
    subfield = (String)argList.get("subfield");
    
    startText = (String)argList.get("start");
    endText = (String)argList.get("end");
    autoCommitText = (String)argList.get("autocommit");

    try {
      // parmTranslated is set before each parse so the catch can name the value that failed; an
      // absent start or end stays 0, so with neither given only key 0 is processed.
      parmTranslated = "start";
      if (startText != null) {
        startNum = Integer.parseInt(startText);
      }
      parmTranslated = "end";
      if (endText != null) {
        endNum = Integer.parseInt(endText);
      }
    }
    catch (NumberFormatException e) {   
      System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
      logMessage("Unable to translate " + parmTranslated + " value");
      return;
    }

    // Connection settings are compared with the empty string while table and column names are
    // checked for null, and every missing item is gathered into one message before returning.
    if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
        table == null || field == null || subtable == null || subfield == null) {

      String errorString = "JDeleteASA2 - missing parameters:";
      if (username.equals("")) { errorString = errorString + " username"; }
      if (dbname.equals("")) { errorString = errorString + " dbname"; }
      if (hostname.equals("")) { errorString = errorString + " hostname"; }
      if (service.equals("")) { errorString = errorString + " service"; }
      if (table == null) { errorString = errorString + " table"; }
      if (field == null) { errorString = errorString + " field"; }
      if (subtable == null) { errorString = errorString + " subtable"; }
      if (subfield == null) { errorString = errorString + " subfield"; }
      System.out.println(errorString);
      logMessage(errorString);
      return;
    }
    
    // Auto-commit is turned on by the mere presence of an autocommit value, whatever its text;
    // without it every delete waits for the single commit after the loop.
    if (autoCommitText != null) {
      autoCommitFlag = true;
    }
    
    try {

      // A numeric service is used as the port; other text is passed as serviceName with port -1,
      // so service 5000 gives host:5000 and service dbsvc gives host:-1 plus serviceName=dbsvc.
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
      PreparedStatement pst = con.prepareStatement ("delete from "+subtable+" where " + subfield +"=?");
      PreparedStatement pst2 = con.prepareStatement ("delete from "+table+" where " + field +"=?");

      // Timing starts here, so the elapsed time covers the deletes and the commit but not
      // connecting or preparing statements.
      startTimeMillis = System.currentTimeMillis();
      phase = "deleting records";
      // The range is inclusive and runs zero times if start exceeds end; both counters rise once
      // per executed statement whatever row count executeUpdate returns, so keys with no rows
      // still count.
      for (int i = startNum; i <= endNum; i++) {        

        // First, delete the child record from the subtable
        pst.setInt(1,i);
        pst.executeUpdate();
        childDeleteCount++; totalDeleteCount++;
        if (totalDeleteCount % 100 == 0) {
          System.out.println("Thread " + threadID + " Performed " + parentDeleteCount + "/" + childDeleteCount + " deletes of "+(endNum-startNum+1) + "/" +(endNum-startNum+1) + " from parent/child table");
          logMessage("Performed " + parentDeleteCount + "/" + childDeleteCount + " deletes of "+(endNum-startNum+1) + "/" +(endNum-startNum+1) + " from parent/child table");
        }
        // Now, delete the parent record
        pst2.setInt(1,i);
        pst2.executeUpdate();
        parentDeleteCount++; totalDeleteCount++;
        // Each key adds two to the total, so reports land after parent deletes; with start 1 the
        // report at total 100 reads 50/50, after key 50.
        if (totalDeleteCount % 100 == 0) {
          System.out.println("Thread " + threadID + " Performed " + parentDeleteCount + "/" + childDeleteCount + " deletes of "+(endNum-startNum+1) + "/" +(endNum-startNum+1) + " from parent/child table");
          logMessage("Performed " + parentDeleteCount + "/" + childDeleteCount + " deletes of "+(endNum-startNum+1) + "/" +(endNum-startNum+1) + " from parent/child table");
        }	
        
      }
      phase = "committing";
      if (!autoCommitFlag) {
        con.commit();
      }
      endTimeMillis = System.currentTimeMillis();
      
      phase = "closing connection";
      con.close();
      // Two statements are expected per key, e.g. start 1 and end 75 gives 150.
      System.out.println("Thread " + threadID + " Attempted to perform " + (endNum-startNum+1)*2 + " deletes, actually performed " + totalDeleteCount);
      logMessage("Attempted to perform " + (endNum-startNum+1)*2 + " deletes, actually performed " + totalDeleteCount);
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
      // A listed code exits the JVM at once, ending every thread without closing this connection;
      // any other SQL error closes the connection, ignoring close failures, and ends only this
      // run.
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
