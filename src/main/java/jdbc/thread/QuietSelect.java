package jdbc.thread;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Runs one delayed range select on its own connection and writes the rows to a per-thread out file
 * named from threadID.
 */
public class QuietSelect extends ThreadParent {

   /**
    * These static counters and lock objects are shared by every QuietSelect instance, but run
    * never touches them.
    */
   static int namecount = 0;
   static int salesrcount = 0;
   static Integer syncCustomer = new Integer(0);
   static Integer syncSalesR = new Integer(0);
   private Random randomGen = new Random();

  // print all rows in the resultset.
   private synchronized void printResult(ResultSet rs, PrintWriter fHandle) throws Exception {
      int columnTotal;          // total columns in a row

      try {

         // Does the resultset contain any rows?
         if (!rs.next() ) {
            fHandle.println("The resultSet is empty");
         }
         else {
            // get the column total from the ResultSet metadata
            ResultSetMetaData rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();

            fHandle.println("The resultset : ");

            // print each row, one line per row
            do {
               // Columns are numbered from 1 in JDBC, so the loop runs from 1 through columnTotal
               // inclusive. A null column prints as the text "null".
               for (int i=1; i <= columnTotal; i++)
                  fHandle.print(rs.getString(i) + " ");
                  // This runs once per row, after all of its columns, not once per column.
                  // Flushing here lets a partial result show up in the file if the thread stops
                  // partway.
                  fHandle.println();
                  fHandle.flush();
            } while (rs.next() );
           
         } // else

         // close the result set
         rs.close();

        // Finish off any SQL exception and notify the user of what happened
      }
      catch (SQLException ex) {
            // On an SQL error the result set is not closed here, because rs.close() sits inside
            // the try block.
            logMessage("SQLState: " + ex.getSQLState() );
            logMessage("Message:  " + ex.getMessage() );
            logMessage ("Error Code:   " + ex.getErrorCode() );
      }
      // Catch any other exception and print the stack trace
      catch (Exception e) {
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
         e.printStackTrace();
      }
   } // printResult

   /*************************************************************
    * this routine creates a random string of alphanum characters
    *************************************************************/
   private String makeRandomString(int len) {
      final String randomChars =
                 "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String returnVal = "";
      for ( int i=0; i<len; i++ ) {
          int stridx = randomGen.nextInt(randomChars.length() );
          returnVal = returnVal + randomChars.charAt(stridx);
      }
      return returnVal;
   }

   /* Select the requested range of rows after a delay and write them to the thread's out file */
   @Override
   public void run() {
      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      String driverClass = null;
      String url = null;
      String til = null;
      String commitText = null;
      String beginText = null;
      String endText = null;
      String table = "";
      String sfield = "";
      int begin = 0;
      int end = 0;
      Connection con = null;                 // the connection
      ResultSet rs = null;
      Statement st = null;
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      String stmtText1 = "";
      String phase = "";
      String parmTranslated = "";
      PrintWriter fHandle = null;

      username = (String)argList.get("$username");
      password = (String)argList.get("$password");
      dbname = (String)argList.get("$dbname");
      hostname = (String)argList.get("$host");
      service = (String)argList.get("$service");
      driverClass = (String)argList.get("driver");
      url = (String)argList.get("url");
      til = (String)argList.get("TIL");
      commitText = (String)argList.get("commit");
      beginText = (String)argList.get("begin");
      endText = (String)argList.get("end");
      table = (String)argList.get("table");
      sfield = (String)argList.get("sfield");
      //create the out file using thread number
      try {
         // Each thread writes to its own file, for example threadID " 3 " gives thread3.out. A
         // failure to create the file ends the whole JVM, not just this thread.
         FileOutputStream f = new FileOutputStream("thread" + threadID.trim() + ".out");
         fHandle = new PrintWriter(f);
      }
      catch (FileNotFoundException fi) {
         System.err.println("Unexpected out file create error: " + fi.getMessage());
         System.exit(1);
      }
      catch (IOException e) {
         System.err.println("Unexpected I/O exception: " + e.getMessage());
         System.exit(1);
      }
      
      // If begin fails to parse, end is never read and both stay 0. Unlike in QuietUpdate, the
      // thread still goes on afterwards.
      try {
         parmTranslated = "begin";
         if (beginText != null)
            begin = Integer.parseInt(beginText);
         parmTranslated = "end";
         if (endText != null)
            end = Integer.parseInt(endText);
      } catch (NumberFormatException e) {
         System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
         logMessage("Unable to translate " + parmTranslated + " value");
      }
                 
      if (commitText != null)
         commitFlag = true;
      
      // set the transaction isolation level
      if (til == null)
         til = "";
      if (til.equalsIgnoreCase("RU"))
         isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      else if (til.equalsIgnoreCase("RC"))
         isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      else if (til.equalsIgnoreCase("RR"))
         isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      else if (til.equalsIgnoreCase("S"))
         isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      else 
         if (til.equals(""))
         {
            // default is TRANSACTION_READ_UNCOMMITTED - just let the user know
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
         }
         else
         {
            // value was specified but it is not a recognized value - notify user and end
            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            return;
         }
                         
      // did the user pass all the needed command line parms?
      if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("")
          || table.equals("") || sfield.equals("") || driverClass == null || url == null) {
         String errorString = "QuietSelect - missing parameters:";
         if (username.equals(""))
            errorString = errorString + " username";
         if (dbname.equals(""))
            errorString = errorString + " dbname";
         if (hostname.equals(""))
            errorString = errorString + " hostname";
         if (service.equals(""))
            errorString = errorString + " service";
         if (table.equals(""))
            errorString = errorString + " table";
         if (sfield.equals(""))
            errorString = errorString + " sfield";
         if (driverClass == null)
            errorString = errorString + " driver";
         if (url == null)
            errorString = errorString + " url";
         System.out.println(errorString);
         logMessage(errorString);
         return;
      }
      
      /* dump the parms to the log file */
      logMessage("Username: " + username);
      logMessage("Database: " + dbname);
      logMessage("Host:     " + hostname);
      logMessage("Service:  " + service);
      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("Commit: " + commitFlag);
      logMessage("begin: " + beginText);
      logMessage("end: " + endText);
      logMessage("table: " + table);
      logMessage("sfield: " + sfield);

      try {
                 
         /* call the method to instantiate the driver */
         Class.forName(driverClass);

         /* Get the connection */
         phase = "creating connection";
         // The password is passed straight to the driver and is left out of the parameter dump
         // above.
         con = DriverManager.getConnection(url, username, password);
         logMessage("Got connection");

         /* set the transcation isolation level and turn off auto-commit */
         con.setTransactionIsolation(isolationLevel);
         // With auto-commit off, the select runs inside an open transaction, so its locks follow
         // the chosen isolation level.
         con.setAutoCommit(false);

         /* make sure we really set the right TIL*/
         int currentTIL = con.getTransactionIsolation();
         // The default branch is listed first but is only taken when no case matches, for example
         // TRANSACTION_NONE.
         switch (currentTIL) {
            default: {
               logMessage("Transaction isolation set to nothing");
               break;
            }
            case Connection.TRANSACTION_READ_UNCOMMITTED: {
               logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
               break;
            }
            case Connection.TRANSACTION_READ_COMMITTED: {
               logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
               break;
            }
            case Connection.TRANSACTION_REPEATABLE_READ: {
               logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
               break;
            }
            case Connection.TRANSACTION_SERIALIZABLE: {
               logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
               break;
            }
         }

         /* put together the statement to be executed */
         stmtText1 = "select * from " + table + " where " + sfield +
            " between " + beginText + " and " + endText + " order by " + sfield;
         logMessage(stmtText1);

         /* create the statement */
         phase = "creating statement";
         st = con.createStatement();
         
         /* wait, then run the query and write out the result */
         phase = "executeQuery statement";
         // This marker is flushed before the wait, so the out file shows the thread reached the
         // query even while it is still sleeping.
         fHandle.println("Start executeQuery");
         fHandle.flush();
         try {
             logMessage("Thread " + threadID + " sleep for 90 seconds");
             // The 90-second pause puts the select inside the window in which the QuietUpdate
             // threads hold their uncommitted updates. An interrupt only cuts the wait short, and
             // the query still runs.
             Thread.sleep(90000, 0);
         }
         catch (InterruptedException x) {
            logMessage("Thread " + threadID + " Error: interrupted while sleeping");
         }
         rs = st.executeQuery(stmtText1);
         printResult(rs, fHandle);
         fHandle.println("Done!!!");
         // The file is only closed on the success path. After an exception the writer is left
         // open.
         fHandle.close();
         
      }
      catch (SQLException ex) {

         /* Finish off any SQL exception and notify the user of what happened   */
         System.out.println("Thread " + threadID + " failed while " +
                             phase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + phase );
         logMessage("SQLState: " + ex.getSQLState() );
         logMessage("Message:  " + ex.getMessage() );
         logMessage ("Error Code:   " + ex.getErrorCode() );
      }
      catch (java.lang.ClassNotFoundException fex) {
         System.out.println("Unable to instantiate JDBC driver");
         logMessage("Unable to instantiate JDBC driver");
      }
      // Catch any other exception and print the stack trace
      catch (Exception e) {
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
         e.printStackTrace();
      }

      // st and con are null if the driver load or the connection failed. The resulting
      // NullPointerException is caught by the generic handler below.
      try {
         /* close the statement */
         phase = "Close the prepare statement";
         st.close();

         /* close the connection */
         phase = "Close the connection";
         con.close();
      }
      catch (SQLException ex) {

         /* Finish off any SQL exception and notify the user of what happened */
         System.out.println("Thread " + threadID + " failed while " +
                             phase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + phase );
         logMessage("SQLState: " + ex.getSQLState() );
         logMessage("Message:  " + ex.getMessage() );
         logMessage ("Error Code:   " + ex.getErrorCode() );
      }
      // Catch any other exception and print the stack trace
      catch (Exception e) {
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
         e.printStackTrace();
      }
   }
}
