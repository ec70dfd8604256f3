/*
 * Inserts a numbered range of rows into a twelve-column table over JDBC as a thread job extending
 * ThreadParent, with one transaction per row. run reads its settings from the inherited argList
 * map, parses the numeric ones and maps the TIL code to a JDBC isolation constant. It connects
 * only once the required connection values are present. Every value in a row is derived from the
 * loop index, and each insert is committed or rolled back depending on whether a commit argument
 * was given. Failures are printed and logged with the current phase, and the statement and
 * connection are closed at the end.
 */
package jdbc.bigint;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class JInsertForBigInt extends ThreadParent{
   /**
    * Shared by every makeRandomString call on this instance.
    */
   private Random randomGen = new Random();

   /**
    * Builds a string of len characters, each picked independently and uniformly from the 62
    * letters and digits in randomChars; a len of zero or less gives an empty string.
    */
   private String makeRandomString (int len) {
      String
         randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      int
         stridx;   //  Index of randomChars to use for output
      String
         returnVal = "";

      for (int i = 0; i < len; i++) {
         // The bound is randomChars.length(), 62, so stridx is always 0 to 61 and always a valid
         // index.
         stridx = randomGen.nextInt (randomChars.length ());
         returnVal += randomChars.charAt (stridx);
      }
      return returnVal;
   }  //  makeRandomString()

   /**
    * Parses the arguments, validates them, connects, inserts rows begin through end inclusive,
    * then closes. Argument errors end the run with a logged message and a return, before any
    * connection is attempted.
    */
   public void run ()
   {
      String
        username = null,
        password = null,
        hostname = null,
        service = null,
        dbname = null,
        driverClass = null,
        url = null,
        table = null,
        beginText = null,
        endText = null,
        til = null,
        commitText = null,
        lenText = null;
      Connection con = null;
      PreparedStatement pst = null;
      // Isolation level of READ_UNCOMMITTED
      int
         isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED,
         len = 0,
         begin = 0,
         end = 0,
         defaultLen = 20,
         i = 0;
      // Set only by the presence of a commit argument, whatever its value.
      boolean
         commitFlag = false;
      /*
         The following variables help in identify the location of any
         exceptions that occur.
       */
      String
         stmtText = "",
         phase = "",
         parmTranslated = "";
      // pbaseval and nbaseval lie outside the int range of about plus or minus 2.1 billion, so the
      // sums bound to columns 2 to 7 need 64-bit columns. varienttime is a millisecond offset
      // added to the date and timestamp bases, and it grows with each row.
      long
         pbaseval = 5000000000L,
         nbaseval = -5000000000L,
         varienttime = 0L;

      // Retrieve command line inputs
      username = (String)argList.get("$username");
      password = (String)argList.get("$password");
      dbname =  (String)argList.get("$dbname");
      hostname =  (String)argList.get("$host");
      service =  (String)argList.get("$service");
      // driver, url and table have no default and are checked below; len, begin, end, TIL and
      // commit are optional.
      driverClass = (String)argList.get("driver");
      url = (String)argList.get("url");
      table = (String) argList.get("table");
      beginText = (String) argList.get("begin");
      endText = (String) argList.get("end");
      lenText = (String) argList.get("len");
      til = (String)argList.get("TIL");
      commitText = (String)argList.get("commit");

      // Translate string inputs into integer values
      try
      {
         // parmTranslated is set before each parse so the catch can name the value that failed;
         // for example begin "1x" leaves it at "begin", and the run returns before connecting.
         parmTranslated = "len";
         // Absent values stay 0, so with neither begin nor end given the loop inserts exactly one
         // row, with i = 0.
         if (lenText != null) len = Integer.parseInt(lenText);
         parmTranslated = "begin";
         if (beginText != null) begin = Integer.parseInt(beginText);
         parmTranslated = "end";
         if (endText != null) end = Integer.parseInt(endText);
       }
      catch (NumberFormatException e)
      {
         System.out.println("Thread "+ threadID+ " unable to translate " + 
                parmTranslated + " value");
         logMessage("Unable to translate " + parmTranslated + " value");
         return;
       }
      // Only null is checked, so commit "false" still turns committing on.
      if (commitText != null) commitFlag = true;

      // Translate TIL requested into a Connection constant
      if (til == null) til = "";
      // Codes match case-insensitively, so "rc" selects READ_COMMITTED. An empty or missing TIL
      // keeps the READ_UNCOMMITTED default, and any other code ends the run.
      if (til.equalsIgnoreCase("RU"))
         isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      else if (til.equalsIgnoreCase("RC"))
              isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
           else if (til.equalsIgnoreCase("RR"))
                   isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
                else if (til.equalsIgnoreCase("S"))
                        isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
                     else if (til.equals (""))
                             {
                                System.out.println (
                                    "Transaction isolation level not specified - using READ UNCOMMITTED");
                                logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
                             }
                          else
                             {
                                System.out.println ("Thread "+ threadID+
                                       "Invalid transaction isolation level "+
                                       "specified: " + til);
                                logMessage ("Invalid transaction isolation level specified: " + til);
                                return;
                             }

      // Verify all the input parameters are set correctly
      if ((!username.equals("")) && (!dbname.equals(""))
          && (!hostname.equals("")) && (!service.equals(""))
          && (driverClass != null) && (url != null) && (table != null))
      {
         // Zero, whether absent or given as 0, falls back to defaultLen, 20.
         if (len == 0) {
            logMessage ("String length not specified - assuming " + defaultLen + " bytes");
            len = defaultLen;
         }

         // Display the parameters assigned
         logMessage ("Username: " + username);
         logMessage ("Database: " + dbname);
         logMessage ("Host:     " + hostname);
         logMessage ("Service:  " + service);
         logMessage ("Driver class: " + driverClass);
         logMessage ("URL: " + url);
         logMessage ("Primary table: " + table);
         logMessage ("String length: " + len);
         logMessage ("Commit: " + commitFlag);

         try
         {
            // Loads the driver class by name so DriverManager can find it for the url; a missing
            // class goes to the ClassNotFoundException handler below.
            Class.forName(driverClass);

            /*
             * Attempt to connect to the database
             */
            phase = "creating connection";
            // phase names the step in progress, so whichever handler runs can report where the
            // failure happened.
            con = DriverManager.getConnection(url, username, password);

            // Set the Connection's TIL Value
            con.setTransactionIsolation(isolationLevel);

            // Disable auto-commit
            con.setAutoCommit(false);

            // Validate the Connection is set to the requested TIL value
            int currentTIL = con.getTransactionIsolation();
            // Logs the level the connection reports back rather than the one requested, so the log
            // shows what the driver applied; an unlisted constant is logged as nothing.
            switch (currentTIL)
            {
               case Connection.TRANSACTION_READ_UNCOMMITTED:
                  logMessage("Transaction isolation set to " +
                               "TRANSACTION_READ_UNCOMMITTED");
                  break;
               case Connection.TRANSACTION_READ_COMMITTED:
                  logMessage("Transaction isolation set to " +
                               "TRANSACTION_READ_COMMITTED");
                  break;
               case Connection.TRANSACTION_REPEATABLE_READ:
                  logMessage("Transaction isolation set to " +
                               "TRANSACTION_REPEATABLE_READ");
                  break;
               case Connection.TRANSACTION_SERIALIZABLE:
                  logMessage("Transaction isolation set to " +
                               "TRANSACTION_SERIALIZABLE");
                  break;
               default:
                  logMessage("Transaction isolation set to nothing");
                  break;
            }

            phase = "creating prepare statement";
            // No column list is given, so the twelve values fill the table's columns in declared
            // order: int id, six longs, text, decimal, date, timestamp and boolean.
            stmtText = "INSERT INTO " + table + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            pst = con.prepareStatement (stmtText);

            try
            {
               /*
                * Insert specified number of values into the target underlying
                * database.
                */
               for (i = begin; i <= end; i++)
               {
                  //generate each datatype
                  Integer varientval = new Integer(i);
                  // For i = 3, decval is 7894.25. Passing it through Double.toString gives the
                  // BigDecimal the printed decimal 7894.25 rather than the exact binary expansion
                  // of the double.
                  double decval = 7891.25 + i;
                  java.math.BigDecimal decimal_setty = new java.math.BigDecimal(java.lang.Double.toString(decval));
                  // java.sql.Date and Timestamp take milliseconds since the epoch, so each row
                  // gets its fixed base plus varienttime, which is 0 for the first row.
                  java.sql.Date date_setty = new java.sql.Date(varienttime + 980366400000L);
                  java.sql.Timestamp timestamp_setty = new java.sql.Timestamp(varienttime + 1143522000000L);
                  //set parameters in this preparedstatement
                  pst.setInt(1, i);
                  // Even columns add pbaseval and odd ones add nbaseval, so for i = 3 columns 2, 4
                  // and 6 get 5000000003 and columns 3, 5 and 7 get -4999999997.
                  pst.setLong(2, varientval.longValue() + pbaseval);
                  pst.setLong(3, varientval.longValue() + nbaseval);
                  pst.setLong(4, varientval.longValue() + pbaseval);
                  pst.setLong(5, varientval.longValue() + nbaseval);
                  pst.setLong(6, varientval.longValue() + pbaseval);
                  pst.setLong(7, varientval.longValue() + nbaseval);
                  pst.setString(8, "Row " + Integer.toString(i));
                  pst.setBigDecimal(9, decimal_setty);
                  pst.setDate(10, date_setty);
                  pst.setTimestamp(11, timestamp_setty);
                  // Even indexes get true, so with begin at 0 the rows alternate starting with
                  // true.
                  if (i%2 == 0) pst.setBoolean(12, true);
                  else pst.setBoolean(12, false);
                  phase = "Execute the statement";
                  // Auto-commit is off, so each row is its own transaction, ended right after
                  // execution. Without the commit argument every insert is rolled back and the
                  // table ends unchanged.
                  pst.executeUpdate();

                  //commit or rollback the transaction
                  if (commitFlag)
                  {
                     phase = "Commit the work";
                     con.commit();
                  }
                  else
                  {
                     phase = "Rollback the work";
                     con.rollback();
                  }
                  // 90,000,000 ms is 25 hours, so both the date and the timestamp advance by a day
                  // and an hour per row.
                  varienttime = varienttime + 90000000l;
               } // [for (i = begin; i <= end; i++)]
            } // [try]

            catch (SQLException ex)
            {
               // A failing row ends the loop here and the remaining rows are skipped. Rows already
               // committed stay, and the statement and connection are still closed below.
               System.out.println("Thread " + threadID +
                                  " failed while " + phase + " - message: " +
                                  ex.getMessage());
               logMessage("SQL Exception received while " + phase);
               logMessage("SQLState: " + ex.getSQLState());
               logMessage("Message:  " + ex.getMessage());
               logMessage("Error Code:   " + ex.getErrorCode());
               logMessage("Total insert: " + Integer.toString(i--));
            } //[catch (SQLException ex)]
            catch (Exception e)
            {
               System.out.println("Unexpected exception received");
               logMessage("Unexpected exception received");
               e.printStackTrace();
               logMessage("Exception, Total insert: " + Integer.toString(i--));
            } //[catch (Exception e)]
         } //[ try]

         catch (SQLException ex)
         {
            // Reached when loading, connecting, setting isolation or preparing fails, because the
            // inner try handles errors from the loop itself.
            System.out.println("Thread " + threadID +
                               " failed while " + phase + " - message: " +
                               ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            logMessage("Total number records inserted: " + Integer.toString(--i));
         } //[catch (SQLException ex)]
         catch (ClassNotFoundException fex)
         {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
         } //[catch (ClassNotFoundException fex)]
         catch (Exception e)
         {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
         } //[catch (Exception e)]

         // Reports the loop index where the run stopped; after an uninterrupted loop it is end +
         // 1.
         logMessage("Total insert: " + Integer.toString(i));

         try
         {
            // Close the prepare statement and Connection objects
            phase = "Close the statement";
            // The statement is closed before the connection that owns it.
            pst.close();
            phase = "Close the connection";
            con.close();
         } //[try]
         catch (SQLException ex)
         {
            System.out.println("Thread " + threadID +
                                  " failed while " + phase + " - message: " +
                                  ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
         } //[catch (SQLException ex)]
         catch (Exception e)
         {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
         } //[catch (Exception e)]
         }
      else                   // Missing input parameters
        {
          // Appends the name of each empty or absent value; for example a missing table and url
          // give "JInsertForBigInt - missing parameters: table url".
          String errorString = "JInsertForBigInt - missing parameters:";
          if (username.equals("")) errorString += " username";
          if (dbname.equals("")) errorString += " dbname";
          if (hostname.equals("")) errorString += " hostname";
          if (service.equals("")) errorString += " service";
          if (table == null) errorString += " table";
          if (driverClass == null) errorString += " driver";
          if (url == null) errorString += " url";
          System.out.println (errorString);
          logMessage (errorString);
       } //[else(missing parameters)]

         return;
      } //[public void run]

}  //[public class JInsertForBigInt extends ThreadParent]
