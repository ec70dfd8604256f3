/*
 * Deletes a run of table rows, one per consecutive integer key, as a single transaction on one
 * JDBC connection. run reads its settings from argList, builds a connection URL from host, service
 * and database, then prepares one parameterized delete and executes it once per key starting at
 * initblobnum. Only when every delete removes exactly one row does it commit, or roll back when
 * finalanswer is "rollback". Failures are printed with threadID and sent to logMessage, and run
 * then returns.
 */
package jdbc.blobhandles;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;

/**
 * Class BlobDelete
 *
 * Delete some number of rows.
 *
 */
public class BlobDelete extends ThreadParent {

 /**
  * Loaded by Class.forName just before connecting; being public, static and non-final, a change
  * made from elsewhere applies to every later run in the process.
  */
 public static  String  driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

 public void run() {

  String username     = null;
  String password     = null;
  String hostname     = null;
  String service      = null;
  String dbname       = null;
  String deleteCountText = null;
  String initBlobNumText = null;
  String tableName    = null;
  String fieldName    = null;
  String finalAnswer  = null;
  String nwText       = null;
  String spyOnText    = null;
  int    deleteCount  = 0;
  int    initBlobNum  = 0;
  int    currentBlobNum  = 0;
  int    updateCount  = 0;
  int    crashPoint   = 0;
  boolean spyOn       = false;
  String errorMessage = null;
  String URL          = null;
  String phase        = null;
  Connection con      = null;
  PreparedStatement pst = null;

    // get the argument values
    username     = (String) argList.get("$username");
    password     = (String) argList.get("$password");
    dbname       = (String) argList.get("$dbname");
    hostname     = (String) argList.get("$host");
    service      = (String) argList.get("$service");
    deleteCountText = (String) argList.get("delcount");
    initBlobNumText = (String) argList.get("initblobnum");
    tableName    = (String) argList.get("tablename");
    fieldName    = (String) argList.get("fieldname");
    finalAnswer  = (String) argList.get("finalanswer");
    nwText       = (String) argList.get("nw");
    spyOnText    = (String) argList.get("spyon");

    // check for arguments
    if ((deleteCountText != null) && (tableName != null) &&
             ! username.equals("") && ! dbname.equals("") &&
             ! hostname.equals("") && ! service.equals("")) {

      // check deletecount
      try {
        deleteCount = Integer.parseInt(deleteCountText);
      } catch (NumberFormatException e) {
        System.out.println("Thread " + threadID + " unable to translate delcount value");
        logMessage("Unable to translate deletecount value");
        return;
      }
      // Rejecting zero and negative counts means the delete loop always runs at least once.
      if (deleteCount <= 0) {
        System.out.println("Thread " + threadID + " invalid value for delcount: " + deleteCount);
        logMessage("Invalid value for delcount: " + deleteCount);
        return;
      }

      // check spyon
      if (spyOnText != null) {
        spyOn = spyOnText.equalsIgnoreCase("true");
      }

      // check initblobnum
      initBlobNum = 1;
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
          // A numeric service becomes the port, e.g. host db1, service 5000, dbname sales gives
          // ...//db1:5000;databaseName=sales; any other text sets port -1 and is passed as
          // serviceName.
          URL = "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
        } catch (NumberFormatException nfe) {
          URL = "jdbc:datadirect:openedge://"+hostname+":-1"+
                ";databaseName="+dbname+";serviceName="+service;
        }

        // see how soon we crash the network
        try {
             // Only a positive integer nw adds a W attribute, e.g. "30" appends ";W=30"; zero,
             // negatives and non-numbers leave the URL as it is.
             if (nwText != null) {
               crashPoint = Integer.parseInt(nwText);
               if (crashPoint > 0) {
                 URL = URL + ";W=" + crashPoint;
               }
             }
        } catch (NumberFormatException nfe) {
          // not a number: leave the network alone
        }

        logMessage("Deleting blobs from table "+tableName);

        // load the driver
        Class.forName(driver);

        // check for spy attributes
        if (spyOn) {
          URL = URL + ";SpyAttributes=(log=(file)loader.log"+
                      ";logTName=yes" +
                      ";timestamp=yes" + ")";
        }

        // create the connection
        phase = "creating connection";
        con = DriverManager.getConnection(URL, username, password);
        // With autocommit off, all deletes form one transaction, so the finalanswer choice covers
        // the whole batch.
        con.setAutoCommit(false);
        logMessage("Connected to " + URL);

        // create the statement
        phase = "preparing statement";
        // Table and column names are placed into the SQL text and only the key is bound; phase is
        // not changed again, so a failure inside the loop is reported as "preparing statement".
        pst = con.prepareStatement("delete from "+tableName+" where "+fieldName+" = ?");

          for (int i = 0; i < deleteCount; i++) {
            updateCount = 0;
            // Keys run from initBlobNum to initBlobNum + deleteCount - 1, e.g. initblobnum 10 and
            // delcount 3 delete keys 10, 11 and 12.
            currentBlobNum = initBlobNum+i;
            pst.setInt(1,currentBlobNum);
            updateCount = pst.executeUpdate();
            // Zero rows means the key was absent, and more than one means it was duplicated;
            // either way the connection is closed with no commit or rollback issued, which leaves
            // earlier deletes to the driver's close behaviour.
            if (updateCount !=1) {
              System.out.println("Thread " + threadID + " record " + i + " delete failed");
              logMessage("Record " + i + " delete failed");
              pst.close();
              con.close();
              return;
            }
            logMessage("Deleted blob " + currentBlobNum);
          }

        // finish transaction
        if (finalAnswer.equalsIgnoreCase("rollback")) {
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

      // Appends each missing name in turn, e.g. "Missing arguments: delcount hostname".
      errorMessage = "Missing arguments:";
      if (deleteCountText == null) {
        errorMessage += " delcount";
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
