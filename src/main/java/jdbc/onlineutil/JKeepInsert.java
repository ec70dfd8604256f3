/*
 * Inserts rows into a table, or runs a full-table select when noactivity is set, over and over
 * until a file named endflagfile appears in the working directory or a non-tolerated error occurs.
 * Each pass commits or rolls back according to the commit parameter. After the loop, threads of
 * this class meet on a shared static flag, and only the first to reach it writes the rows with ids
 * from i-10 to i into a file. The thread then closes its statement and connection. Connection,
 * table and string-length settings come from argList, and a missing required one is reported
 * instead of connecting.
 */
package jdbc.onlineutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * JKeepInsert
 *    This class inserts rows of an id and a random string with the indicated length into the
 *    table specified until the file endflagfile appears
 */
public class JKeepInsert extends ThreadParent
{
   // Global variables (shared with threads)
   static boolean selectflag = false;
   /**
    * Lock object that guards selectflag. Both are static, so every JKeepInsert thread in the JVM
    * shares them, and once one thread sets the flag, the others skip the dump.
    */
   static Integer selectSync = new Integer(0);
   /**
    * Each instance has its own generator, used only by makeRandomString.
    */
   private Random randomGen = new Random();

   /**
    * Builds the string one character at a time, each picked from the 62-character alphabet, so len
    * 3 might give "a9Z". A len of zero or less gives an empty string.
    */
   private String makeRandomString(int len){
	   // this routine generates a random string, letters, and numbers,
	   // of a given length
	   String randomChars =
		   "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	   String returnVal = "";
	   for(int i= 0 ; i < len; i++){
		   // nextInt(62) returns 0 to 61, so the index always falls inside the alphabet.
		   int stridx = randomGen.nextInt(randomChars.length());
		   returnVal += randomChars.charAt(stridx);
	   }
	   return returnVal;
	}

   /**
    * Reads and checks the parameters, connects, loops until the end file or a fatal error, lets
    * one thread dump recent rows, then closes the statement and connection.
    */
   @Override
   public void run()
   {
       // Local variables
       String username       = null;
       String password       = null;
       String hostname       = null;
       String service        = null;
       String dbname         = null;
       String driverClass    = null;
       String url            = null;
       String table          = null;
       String field          = null;
       String til            = null;
       String commitText     = null;
       String noactivityText = null;
       String lenText        = null;
       Connection con        = null;
       ResultSet rs=null;
       ResultSetMetaData rsmd=null;
       PreparedStatement pst = null;
       PreparedStatement spst = null;
       int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
       // 0 means no length was given; it is replaced by defaultLen after the parameter check.
       int len = 0;
       int defaultLen = 20;
       // Set inside the loop by an error that must end the work; tolerated SQL errors leave it
       // false.
       boolean stopflag = false;
       boolean commitFlag = false;
       boolean noactivityFlag = false;
       String stmtText = "";
       String selectText = "";
       String phase    = "";
       String parmTranslated = "";
       // Also used as the id of each inserted row, so after the loop it holds the last id tried,
       // and the dump query is centred on it.
       int  i = 0; // Insert counter
       int  columnTotal = 0;
       int  errorcode = 0;

       // Checked before every loop pass. The loop ends only when something outside this method
       // creates the file.
       File fexist = new File("endflagfile");
       PrintWriter fHandle = null;

       // Get JDBC data from argList
       username    = (String) argList.get("$username");
       password    = (String) argList.get("$password");
       dbname      = (String) argList.get("$dbname");
       hostname    = (String) argList.get("$host");
       service     = (String) argList.get("$service");
       driverClass = (String) argList.get("driver");
       url         = (String) argList.get("url");

       // Get transaction data
       table       = (String) argList.get("table");
       field       = (String) argList.get("field");
       lenText     = (String) argList.get("len");
       til         = (String) argList.get("TIL");
       commitText  = (String) argList.get("commit");
       noactivityText = (String) argList.get("noactivity");
       // Process the data. If data missing minimum requirements, send message and return

       // Get number of characters for fields
       try
       {
           // Names the parameter being parsed, so a failure message can say which value was bad.
           parmTranslated = "len";
           // A non-numeric value such as "abc" throws NumberFormatException, and the thread
           // returns before any connection is made.
           if (lenText != null)
              len = Integer.parseInt(lenText);
        } catch (NumberFormatException e)
        {  // Unable to translate?
           // Send message and return
           System.out.println("Thread "+threadID+ " unable to translate "+parmTranslated+" value");
           logMessage("Unable to translate "+parmTranslated+ " value");
           return;
        }

       // Commit and noactivity?
       if (commitText != null)
          commitFlag = true;

       // Only presence matters: any non-null value, even "false", turns the flag on. The same
       // holds for commit.
       if (noactivityText != null)
             noactivityFlag = true;

       // What transaction isolation level?

       if (til == null)
          til = "";
       // Matching ignores case, so "rc" selects READ COMMITTED. An unknown non-empty code stops
       // the thread.
       if (til.equalsIgnoreCase("RU"))
           isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
       else if (til.equalsIgnoreCase("RC"))
           isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
       else if (til.equalsIgnoreCase("RR"))
           isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
       else if (til.equalsIgnoreCase("S"))
           isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
       else
       {  // No TIL specified or invalid TIL specified?
          // Specified but invalid? This execution fails
          if (!til.equals(""))
          {
             System.out.println("Thread "+threadID+"Invalid transaction isolation level "+
                     "specified: "+til);
             logMessage("Invalid transaction isolation level specified: "+til);
             return;
          }
          // Not specified? Use READ UNCOMMITTED
          else
          {
              System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
              logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
          }
       }

       // Check minimum requirements of parameters
       if(!username.equals("") && !dbname.equals("") &&
          !hostname.equals("") && !service.equals("") &&  driverClass != null
          && url != null && table != null && field != null)
       {
          // Also reached when "0" is passed explicitly. A negative len is kept and gives empty
          // strings.
          if (len == 0)
          {
              logMessage("String length not specified - assuming "+defaultLen+" bytes");
              len = defaultLen;
          }
          // Write the status of data read processing
          logMessage("Username: "+username);
          logMessage("Database: "+dbname);
          logMessage("Host:     "+hostname);
          logMessage("Service:  "+service);
          logMessage("Driver class: "+driverClass);
          logMessage("URL: "+url);
          logMessage("Primary table: "+table);
          logMessage("Primary search field: "+field);
          logMessage("String length: "+len);

          logMessage("Commit: "+commitFlag);
          logMessage("Noactivity: "+noactivityFlag);

          try
          {
              //Instantiate driver
              Class.forName(driverClass);

              // Set transaction isolation level and autocommit to false
              phase = "creating connection";
              con = DriverManager.getConnection(url,username, password);
              logMessage("IS CONNECTED");
              // Autocommit is turned off right after, so nothing is saved until the explicit
              // commit at the end of each loop pass.
              con.setTransactionIsolation(isolationLevel);
              con.setAutoCommit(false);

              // Reads back the level the driver actually applied, which is logged and may differ
              // from the one requested.
              int currentTIL = con.getTransactionIsolation();
              switch (currentTIL)
              {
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
                    break;
              }

              phase = "creating prepare statement";

              // In noactivity mode each pass reads the whole table and writes nothing, and i stays
              // 0.
              if (noactivityFlag)
                 stmtText = "select * from "+table;
              else
                 stmtText="insert into "+table+" values (?,?)";

              pst = con.prepareStatement(stmtText);
              logMessage("PREPARE STATEMENT DONE");
              // Logged only; the loop condition checks the file again itself.
              if (fexist.exists())
              {
                  logMessage("endflagfile exists");
              }
              else
              {
                  logMessage("endflagfile NOT exists");
              }

              // Execute the statement
              while (!fexist.exists() && !stopflag)
              {
                  // The try is inside the loop, so a tolerated SQL error ends only the current
                  // pass and the loop goes on.
                  try
                  {
                  if (noactivityFlag)
                  {
                     logMessage("Start execute select");
                     rs = pst.executeQuery();
                     rs.close();
                  }
                  else
                  {
                     // Incremented before binding, so the first id is 1. A failed insert still
                     // uses up its id, and the next pass tries i+1.
                     i++;

                    logMessage("Start Setting");
                    // Perform substitution of variables in the statement
                    pst.setInt (1,i);
                    pst.setString(2,makeRandomString(len));

                    // Execute the statement
                    phase = "Execute the statement";
                    logMessage("Execute");
                    pst.executeUpdate();
                    logMessage("Done execute");
                  }// end if
		         // Every pass ends its transaction. With commit off, each insert is rolled back
		         // and the table is left unchanged.
		         if (commitFlag)
                 {

                    phase = "Commit the work";
                    con.commit();
                 } // End if
              else
              {
                    phase = "Rollback the work";
                    con.rollback();
              } // End else for rollback
              logMessage("End transaction");
            }
            catch (SQLException ex)
            {

                // Get the SQL exception information
                logMessage("SQL Exception received while "+phase);
                logMessage("SQLState: "+ex.getSQLState());
                logMessage("Message:  "+ex.getMessage());
                errorcode = ex.getErrorCode();

                // Error codes -210065 and -210015 keep the loop running. Any other SQL error code
                // sets stopflag and ends it after this pass.
                logMessage("Error Code:   "+errorcode);
                // if SQL exception other than -210015, -210065 then it's fatal
                if (errorcode == -210065 || errorcode == -210015) {
                    stopflag = false;
                } else
                {
                stopflag = true;
                }
            } // End if it is SQLException
            catch(Exception e)
            {
            	// Any non-SQL exception ends the loop.
            	logMessage("Unexpected exception when"+phase);
            	stopflag = true;

            }
         } // loop until flag
         // Reached when the end file exists or stopflag is set; the message does not tell which.
         logMessage("Found endflagfile or maybe exception");

            // The first thread writes the last inserted rows to a file
            synchronized(selectSync){
               logMessage("Thread "+threadID+" enters synchronized");
               // The check and the set happen together under the lock, so only one thread writes
               // the file. The others skip straight to leaving the block.
               if (selectflag == false) {
                selectflag = true;
                try {
                    // For table T1 the file is T1select.out, and it is replaced if it exists. A
                    // failure to open it ends the whole JVM.
                    FileOutputStream f = new FileOutputStream(table+"select.out");

                    // Create output stream
                    fHandle = new PrintWriter(f);
                    } catch (FileNotFoundException fi) {
                          System.err.println("Unexpected out file create error: "+fi.getMessage());
                          System.exit(1);

                    } catch (IOException e) {
                      System.err.println("Unexpected I/O exception: "+e.getMessage());
                      System.exit(1);
                    }
                logMessage("Thread "+threadID+"retrieve some data");
                // The table name is joined into the SQL text, and the table must have a column
                // named id.
                selectText = "select * from "+table+" where id between "+
                             "? and ?";
                spst = con.prepareStatement(selectText);
                // The range is inclusive, so up to 11 rows appear: with i at 250 the ids are 240
                // to 250. In noactivity mode the range is -10 to 0.
                spst.setInt (1,i-10);
                spst.setInt (2,i);
                rs = spst.executeQuery();
                //MetaData and columnTotal
                rsmd = rs.getMetaData();
                columnTotal = rsmd.getColumnCount();
                while (rs.next())
                {
                    // JDBC column indexes start at 1, so the loop runs from 1 to columnTotal.
                    for (int j = 1; j<= columnTotal; j++)
                    {
                        // Get column value and print it
                        fHandle.print(rs.getString(j)+" ");
                    } // End for loop printing the rowset
                    fHandle.println();
                    fHandle.flush();
                } // End loop printing out each row
               rs.close();

               fHandle.close();
               }
            } // end synchronized
            logMessage("Thread "+threadID+" leaves synchronized");
         } // End try processing statement
        catch (SQLException ex)
        {
            System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+
                    ex.getMessage());
            logMessage("SQL Exception received while "+phase);
            logMessage("SQLState: "+ex.getSQLState());
            logMessage("Message:  "+ex.getMessage());
            logMessage("Error Code:   "+ex.getErrorCode());
            // The pre-decrement lowers i itself, so the total logged after this catch also shows
            // the lowered value.
            logMessage("Total number records inserted: "+Integer.toString(--i));

         } // End catch
         catch (ClassNotFoundException fex)
         {
           System.out.println("Unable to instantiate JDBC driver");
           logMessage("Unable to instantiate JDBC driver");
         } // End of catch
        catch (Exception e)
         {
             System.out.println("Unexpected exception received");
             logMessage("Unexpected exception received");
             e.printStackTrace();
         } // End of catch
         // Close statement and free connection - whether or not exception is received
         // before calling this

         logMessage("Total insert: "+Integer.toString(i));

        // Runs whether or not the work above failed. phase is updated before each close, so a
        // failure message names the step that failed.
        try
        {
             // Close the statement
             phase = "Close the statement";
             pst.close();
             // Close the connection
             phase = "Close the connection";
             con.close();
        } catch (SQLException ex)
        {
            System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+
                    ex.getMessage());
            logMessage("SQL Exception received while "+phase);
            logMessage("SQLState: "+ex.getSQLState());
            logMessage("Message:  "+ex.getMessage());
            logMessage("Error Code:   "+ex.getErrorCode());

         } // End catch
        catch (Exception e)
         {
             System.out.println("Unexpected exception received");
             logMessage("Unexpected exception received");
             e.printStackTrace();
         } // End of catch
         } // End executing option
        else
       {
          // Return with message
          // Indicate which parameters are missing
          String errorString = "JKeepInsert - missing parameters:";
          // Every missing parameter is added in order. An empty username and a null url give
          // "JKeepInsert - missing parameters: username url".
          if (username.equals("")) errorString = errorString + " username";
          if (dbname.equals(""))  errorString = errorString + " dbname";
          if (hostname.equals(""))  errorString = errorString + " hostname";
          if (service.equals(""))   errorString = errorString + " service";
          if (table == null)        errorString = errorString + " table";
          if (field == null)        errorString = errorString +" field";

          if (driverClass == null)  errorString = errorString + " driver";
          if (url == null)          errorString = errorString + " url";

          System.out.println(errorString);
          logMessage(errorString);
       } // End else for missing parameters

   } // end run
}//end class
