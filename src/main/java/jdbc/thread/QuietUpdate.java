package jdbc.thread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Updates a row range, then holds the transaction open until a quiet point signalled through a
 * file named flagfile, then commits or rolls back.
 */
public class QuietUpdate extends ThreadParent {

   /**
    * The rendezvous point and the flag are static, so they are shared by every QuietUpdate thread
    * in the JVM.
    */
   static Rendezvous syncPoint = new Rendezvous();
   static boolean quietonflag = false;
   static Integer quietSync = new Integer(0);
   private Random randomGen = new Random();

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

   /* Update the requested range of rows, then hold the transaction open until the quiet point */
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
      String ufield = "";
      String uvalue = "";
      String sfield = "";
      int begin = 0;
      int end = 0;
      Connection con = null;                 // the connection
      PreparedStatement pst1 = null;
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      boolean commitFlag = false;
      String stmtText1 = "";
      String phase = "";
      String parmTranslated = "";
      PrintWriter fHandle = null;
      // This only holds a path. It is polled later to see when the external side has removed the
      // flag file.
      File fexist = new File("flagfile");
      
      // Every thread joins before its arguments are checked, so each early return below must call
      // leave(), or the other threads would block at rendezvous().
      syncPoint.join();
      
      username = (String)argList.get("$username");
      password = (String)argList.get("$password");
      dbname = (String)argList.get("$dbname");
      driverClass = (String)argList.get("driver");
      url = (String)argList.get("url");
      hostname = (String)argList.get("$host");
      service = (String)argList.get("$service");
      til = (String)argList.get("TIL");
      commitText = (String)argList.get("commit");
      beginText = (String)argList.get("begin");
      endText = (String)argList.get("end");
      table = (String)argList.get("table");
      ufield = (String)argList.get("ufield");
      uvalue = (String)argList.get("uvalue");
      sfield = (String)argList.get("sfield");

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
         syncPoint.leave();
         return;
      }
                 
      if (commitText != null)
         commitFlag = true;
      
      // set the transaction isolation level
      if (til == null) til = "";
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
            // not specified - let the user know
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
         }
         else
         {
            // value was specified but it is not a recognized value - notify user and end
            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            syncPoint.leave();
            return;
         }
                         
      // did the user pass all the needed command line parms?
      if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("")
          || table.equals("") || ufield.equals("") || uvalue.equals("") || sfield.equals("")
          || driverClass == null || url == null) {
         String errorString = "QuietUpdate - missing parameters:";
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
         if (ufield.equals(""))
            errorString = errorString + " ufield";
         if (uvalue.equals(""))
            errorString = errorString + " uvalue";
         if (sfield.equals(""))
            errorString = errorString + " sfield";
         if (driverClass == null)
            errorString = errorString + " driver";
         if (url == null)
            errorString = errorString + " url";
         System.out.println(errorString);
         logMessage(errorString);
         syncPoint.leave();
         return;
      }
      
      /* dump the parms to the log file */
      logMessage("Username: " + username);
      logMessage("Database: " + dbname);
      logMessage("Driver class: " + driverClass);
      logMessage("URL: " + url);
      logMessage("Host:     " + hostname);
      logMessage("Service:  " + service);
      logMessage("Commit: " + commitFlag);
      logMessage("begin: " + beginText);
      logMessage("end: " + endText);
      logMessage("table: " + table);
      logMessage("ufield: " + ufield);
      logMessage("uvalue: " + uvalue);
      logMessage("sfield: " + sfield);

      try {
                 
         /* call the method to instantiate the driver */
         Class.forName(driverClass);

         /* Get the connection */
         phase = "creating connection";
         con = DriverManager.getConnection(url, username, password);
         /* set the transcation isolation level and turn off auto-commit */
         con.setTransactionIsolation(isolationLevel);
         con.setAutoCommit(false);

         /* make sure we really set the right TIL*/
         int currentTIL = con.getTransactionIsolation();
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

         /* put together the prepared statement to be executed */
         stmtText1 = "update " + table + " set " + ufield + "=?" + " where " +
            sfield + "=?";
         logMessage(stmtText1);

         /* prepare the statement */
         phase = "creating prepare statement";
         pst1 = con.prepareStatement(stmtText1);
         phase = "setString";
         // Parameter 1 stays bound across executions, so only parameter 2 changes inside the loop.
         pst1.setString(1, uvalue);
         
         /* update each row in the requested range */
         for (int i=begin; i <= end; i++) {
            phase = "setInt";
            pst1.setInt(2, i);
            phase = "executeUpdate the prepare statement";
            pst1.executeUpdate();
         }
        
      }
      catch (SQLException ex) {

         /* Finish off any SQL exception and notify the user of what happened   */
         System.out.println("Thread " + threadID + " failed while " +
                             phase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + phase );
         logMessage("SQLState: " + ex.getSQLState() );
         logMessage("Message:  " + ex.getMessage() );
         logMessage ("Error Code:   " + ex.getErrorCode() );
         // The rows updated before the failure are rolled back at the end, not committed.
         commitFlag = false;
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

      // Wait at rendezvous point
      syncPoint.rendezvous();

      // Am I the first thread in??, file should only be created once
      synchronized (quietSync) {
         logMessage("Thread " + threadID + " enters synchronized");
         if (quietonflag == false)
         {
            quietonflag = true;
            logMessage("Thread " + threadID + " Flag a file for quiet enable");
            try {
               FileOutputStream f = new FileOutputStream("flagfile");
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
            // Write something to the file, it is just a flag for the quiet point to start
            fHandle.println("All finish");
            fHandle.flush();
            fHandle.close();

            // Loop until the flag file has been removed
            while (true)
               if (fexist.exists() == false)
                  break;

            logMessage("Thread " + threadID + " Quiet Point is enable, let other threads continue end transaction");
         }
      }
      try {
         logMessage("Thread " + threadID + " sleep for 60 seconds");
         // This pause keeps every transaction open for another 60 seconds after the quiet point,
         // while the concurrent selects are still running.
         Thread.sleep(60000, 0);
      }
      catch (InterruptedException x) {
         logMessage("Thread " + threadID + " Error: interrupted while sleeping");
      }
      // end of the transaction
      try {
         // Any non-null "commit" argument commits, even "no". A missing one, or a failed update,
         // rolls back.
         if (commitFlag) {
            phase = "Commit the work";
            con.commit();
         }
         else {
            phase = "Rollback the work";
            con.rollback();
         }
         // leave() is called in the finally block below, so this thread always leaves the
         // rendezvous.

         /* close the statement */
         phase = "Close the prepare statement";
         // pst1 is null when the prepare failed; the connection is still closed below. con is null
         // when the connection failed: the commit or rollback above then throws NullPointerException
         // into the generic handler, and leave() still runs in the finally block.
         if (pst1 != null)
            pst1.close();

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
      finally {
         syncPoint.leave();
      }
   }
}
