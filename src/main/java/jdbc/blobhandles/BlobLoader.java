/*
 * Inserts a number of rows into a table, each pairing a consecutive integer key with the whole
 * contents of one file as binary data, all within one transaction. run takes its settings from
 * argList, checks them, and builds the connection URL. Before connecting, it measures the file and
 * opens it once to confirm that it exists. One two-placeholder insert is prepared and executed
 * once per key, with a fresh stream over the file each time, then committed or rolled back as
 * finalanswer says. An insert reporting any row count other than one closes the connection without
 * a commit and ends the run.
 */
package jdbc.blobhandles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;

/**
 * Class BlobLoader
 *
 * Load some number of rows into a BLOB-holding table.
 *
 */
public class BlobLoader extends ThreadParent {

 /**
  * Class name passed to Class.forName before connecting; public and static, so a change made
  * elsewhere affects all later runs.
  */
 public static  String  driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

 public void run() {

  String username     = null;
  String password     = null;
  String hostname     = null;
  String service      = null;
  String dbname       = null;
  String blobFileName = null;
  String insertCountText = null;
  String initBlobNumText = null;
  String tableName    = null;
  String finalAnswer  = null;
  String nwText       = null;
  String spyOnText    = null;
  int    insertCount  = 0;
  int    initBlobNum  = 0;
  int    currentBlobNum  = 0;
  int    updateCount  = 0;
  int    fileSize     = 0;
  int    crashPoint   = 0;
  boolean spyOn       = false;
  String errorMessage = null;
  String URL          = null;
  String phase        = null;
  Connection con      = null;
  PreparedStatement pst = null;
  File    inFile = null;
  FileInputStream inFileStream = null;

    // get the argument values
    username     = (String) argList.get("$username");
    password     = (String) argList.get("$password");
    dbname       = (String) argList.get("$dbname");
    hostname     = (String) argList.get("$host");
    service      = (String) argList.get("$service");
    blobFileName = (String) argList.get("blobfile");
    insertCountText = (String) argList.get("inscount");
    initBlobNumText = (String) argList.get("initblobnum");
    tableName    = (String) argList.get("tablename");
    finalAnswer  = (String) argList.get("finalanswer");
    nwText       = (String) argList.get("nw");
    spyOnText    = (String) argList.get("spyon");

    // check for arguments
    if ((blobFileName != null) && (insertCountText != null) && (tableName != null) &&
             ! username.equals("") && ! dbname.equals("") &&
             ! hostname.equals("") && ! service.equals("")) {

      // check insertcount
      try {
        insertCount = Integer.parseInt(insertCountText);
      } catch (NumberFormatException e) {
        System.out.println("Thread " + threadID + " unable to translate inscount value");
        logMessage("Unable to translate insertcount value");
        return;
      }
      // Zero or negative counts stop the run, so at least one insert is attempted.
      if (insertCount <= 0) {
        System.out.println("Thread " + threadID + " invalid value for inscount: " + insertCount);
        logMessage("Invalid value for inscount: " + insertCount);
        return;
      }

      // check spyon
      if (spyOnText != null) {
        spyOn = spyOnText.equalsIgnoreCase("true");
      }

      // check initblobnum
      initBlobNum = 1;
      // parseInt throws NumberFormatException on null too, so a missing or non-numeric initblobnum
      // leaves the first key at 1.
      try {
        initBlobNum = Integer.parseInt(initBlobNumText);
      } catch (NumberFormatException nfe) {
        initBlobNum = 1;
      }

      // set default finish action
      if (finalAnswer == null) {
        finalAnswer = "commit";
      }

      try {
        // create the connection url
        try {
          // see if the service name is actually a port #
          Integer.parseInt(service);
          // A numeric service is used as the port; any other text gives port -1 plus
          // serviceName=<service>.
          URL = "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
        } catch (NumberFormatException nfe) {
          URL = "jdbc:datadirect:openedge://"+hostname+":-1"+
                ";databaseName="+dbname+";serviceName="+service;
        }

        // see how soon we crash the network
        try {
             // A positive integer nw appends ";W=<n>"; other values are ignored.
             if (nwText != null) {
               crashPoint = Integer.parseInt(nwText);
               if (crashPoint > 0) {
                 URL = URL + ";W=" + crashPoint;
               }
             }
        } catch (NumberFormatException nfe) {
          // not a number: leave the network alone
        }

        // check for spy attributes
        if (spyOn) {
          // Added after any W attribute; spyon enables logging to loader.log with the logTName and
          // timestamp options set.
          URL = URL + ";SpyAttributes=(log=(file)loader.log"+
                      ";logTName=yes" +
                      ";timestamp=yes" + ")";
        }

        // get the file info
        try {
          // File.length returns 0 for a missing file, so opening the stream is what actually
          // detects absence; the stream is closed at once and the run stops before any connection
          // is made.
          inFile = new File(blobFileName);
          fileSize = (int) inFile.length();
          inFileStream = new FileInputStream(inFile);
          inFileStream.close();
        } catch (FileNotFoundException fnfe) {
          System.out.println("Thread " + threadID + " file "+blobFileName+" not found");
          logMessage("File "+blobFileName+" not found");
          return;
        }

        logMessage("Inserting blobs of "+fileSize+" bytes into table " + tableName);

        // load the driver
        Class.forName(driver);

        // create the connection
        phase = "creating connection";
        con = DriverManager.getConnection(URL, username, password);
        con.setAutoCommit(false);
        logMessage("Connected to " + URL);

        // create the statement
        phase = "preparing statement";
        // No column list is given, so the table's first column must take the integer key and its
        // second the file bytes.
        pst = con.prepareStatement("insert into " + tableName + " values (?, ?)");
        for (int i = 0; i < insertCount; i++) {
          updateCount = 0;
          // Each executeUpdate reads the stream through to its end, so every row needs a new
          // stream that starts at the beginning of the file.
          inFileStream = new FileInputStream(inFile);
          currentBlobNum = initBlobNum+i;
          pst.setInt(1,currentBlobNum);
          // fileSize, taken once above, tells the driver how many bytes to read for each row.
          pst.setBinaryStream(2,inFileStream,fileSize);
          updateCount = pst.executeUpdate();
          // wrap up the input stream
          inFileStream.close();
          if (updateCount !=1) {
            System.out.println("Thread " + threadID + " record " + i + " insert failed");
            logMessage("Record " + i + " insert failed");
            pst.close();
            con.close();
            return;
          }
          logMessage("Inserted blob " + currentBlobNum);
        }

        // finish transaction
        if (finalAnswer.equalsIgnoreCase("rollback")) {
          // Only "rollback", in any letter case, undoes the batch; anything else commits.
          con.rollback();
        } else {
          con.commit();
        }
        pst.close();
        con.close();
        return;

      } catch (SQLException ex) {

         System.out.println("Thread " + threadID + " failed " + phase);
         System.out.println("Message:  " + ex.getMessage());
         // Logs the step held in phase together with SQLState, message and vendor error code.
         logMessage("Failed " + phase);
         logMessage("SQLState:   " + ex.getSQLState());
         logMessage("Message:    " + ex.getMessage());
         logMessage("Error code: " + ex.getErrorCode());
         ex.printStackTrace();
         return;
      } catch (ClassNotFoundException fex) {
        System.out.println("Unable to instantiate JDBC driver");
        logMessage("Unable to instantiate JDBC driver");
        return;
      } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
        return;
      }

    } else {

      // Builds one line naming every absent item, e.g. "Missing arguments: blobfile tablename".
      errorMessage = "Missing arguments:";
      if (blobFileName == null) {
        errorMessage += " blobfile";
      }
      if (insertCountText == null) {
        errorMessage += " inscount";
      }
      if (tableName == null) {
        errorMessage += " tablename";
      }
      if (username.equals("")) {
        errorMessage += " username";
      }
      if (dbname.equals("")) {
        errorMessage += " dbname";
      }
      if (hostname.equals("")) {
        errorMessage += " hostname";
      }
      if (service.equals("")) {
        errorMessage += " service";
      }
      System.out.println("Thread " + threadID + " "+errorMessage);
      logMessage(errorMessage);

   }

 } // end run
} //end class
