/*
 * Replaces the binary column of rows picked by consecutive integer keys with a file's contents,
 * within one transaction. run reads its settings from argList, checks the required ones, and
 * builds the connection URL. It checks that the file can be opened, then prepares an update whose
 * table, blob column and key column come from arguments. The update runs once per key with a fresh
 * stream over the file. After every row matches exactly once, it commits or rolls back per
 * finalanswer; otherwise it closes the connection without either and stops.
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
 * Class BlobUpdate
 *
 * Update the BLOB of some number of rows.
 *
 */
public class BlobUpdate extends ThreadParent {

 /**
  * Class loaded by Class.forName before connecting; public static and non-final, so one change
  * affects all later runs.
  */
 public static  String  driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

 public void run() {

  String username     = null;
  String password     = null;
  String hostname     = null;
  String service      = null;
  String dbname       = null;
  String updateCountText = null;
  String initBlobNumText = null;
  String tableName    = null;
  String blobNumFieldName    = null;
  String blobFieldName    = null;
  String blobFileName = null;
  String finalAnswer  = null;
  String nwText       = null;
  String spyOnText    = null;
  int    updateCount  = 0;
  int    upCnt        = 0;
  int    initBlobNum  = 0;
  int    currentBlobNum  = 0;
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
    updateCountText = (String) argList.get("updcount");
    initBlobNumText = (String) argList.get("initblobnum");
    tableName    = (String) argList.get("tablename");
    blobNumFieldName    = (String) argList.get("blobnumfieldname");
    blobFieldName    = (String) argList.get("blobfieldname");
    blobFileName =  (String) argList.get("blobfilename");
    finalAnswer  = (String) argList.get("finalanswer");
    nwText       = (String) argList.get("nw");
    spyOnText    = (String) argList.get("spyon");

    // check for arguments
    if ((updateCountText != null) && (tableName != null) &&
             ! username.equals("") && ! dbname.equals("") &&
             ! hostname.equals("") && ! service.equals("")) {

      // check updcount
      try {
        updateCount = Integer.parseInt(updateCountText);
      } catch (NumberFormatException e) {
        System.out.println("Thread " + threadID + " unable to translate updcount value");
        logMessage("Unable to translate deletecount value");
        return;
      }
      // A count of zero or less ends the run before any connection is opened.
      if (updateCount <= 0) {
        System.out.println("Thread " + threadID + " invalid value for updcount: " + updateCount);
        logMessage("Invalid value for updcount: " + updateCount);
        return;
      }

      // check spyon
      if (spyOnText != null) {
        spyOn = spyOnText.equalsIgnoreCase("true");
      }

      // check initblobnum
      initBlobNum = 1;
      try {
        // A null or non-numeric initblobnum makes parseInt throw, so the first key stays 1; "7"
        // starts at key 7.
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
          // A numeric service is the port, e.g. "5000"; other text yields port -1 and serviceName.
          URL = "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
        } catch (NumberFormatException nfe) {
          URL = "jdbc:datadirect:openedge://"+hostname+":-1"+
                ";databaseName="+dbname+";serviceName="+service;
        }

        // see how soon we crash the network
        try {
             // Appends ";W=<n>" only for a positive integer nw.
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
          // spyon "true" appends the SpyAttributes clause last.
          URL = URL + ";SpyAttributes=(log=(file)loader.log"+
                      ";logTName=yes" +
                      ";timestamp=yes" + ")";
        }

        // get the file to use
        try {
          // When blobfilename is absent, new File(null) throws NullPointerException, which reaches
          // the general Exception handler; a path that cannot be opened stops the run here
          // instead.
          inFile = new File(blobFileName);
          fileSize = (int) inFile.length();
          inFileStream = new FileInputStream(inFile);
          inFileStream.close();
        } catch (FileNotFoundException fnfe) {
          System.out.println("Thread " + threadID + " file "+blobFileName+" not found");
          logMessage("File "+blobFileName+" not found");
          return;
        }

        logMessage("Updating blobs in table " + tableName);

        // load the driver
        Class.forName(driver);

        // create the connection
        phase = "creating connection";
        con = DriverManager.getConnection(URL, username, password);
        con.setAutoCommit(false);
        logMessage("Connected to " + URL);

        // create the statement
        phase = "creating statement";
        // The blob column is the first placeholder and the key the second, so the setter indexes
        // below must follow that order.
        pst = con.prepareStatement("update "+tableName+" set "+blobFieldName+" = ? where "+blobNumFieldName+" = ?");

          for (int i = 0; i < updateCount; i++) {
            upCnt = 0;
            currentBlobNum = initBlobNum+i;
            // A new stream for each row, because executeUpdate consumes the previous one to its
            // end.
            inFileStream = new FileInputStream(inFile);
            // fileSize, measured once, is the byte count the driver reads from each stream.
            pst.setBinaryStream(1,inFileStream,fileSize);
            pst.setInt(2,currentBlobNum);
            upCnt = pst.executeUpdate();
            // wrap up the input stream
            inFileStream.close();
            // upCnt counts the rows matched by one key: zero when the key is absent, more than one
            // when it is repeated; both end the run with no commit.
            if (upCnt !=1) {
              System.out.println("Thread " + threadID + " record " + i + " update failed");
              logMessage("Record " + i + " update failed");
              pst.close();
              con.close();
              return;
            }
            logMessage("Updated blob " + currentBlobNum);
          }

        // finish transaction
        if (finalAnswer.equalsIgnoreCase("rollback")) {
          // Only "rollback", case-insensitive, discards the batch; anything else commits.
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
         // The logged phase is "creating statement" for any failure from the prepare onward,
         // including failures inside the loop.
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

      // Lists each missing required item after the prefix, e.g. "Missing arguments: updcount".
      errorMessage = "Missing arguments:";
      if (updateCountText == null) {
        errorMessage += " updcount";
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
