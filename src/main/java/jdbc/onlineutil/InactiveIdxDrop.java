package jdbc.onlineutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.jdriver.ThreadParent;

/**
 * SQL Script executor
 *    This class reads an sql script from a file and executes it as one statement.
 */
public class InactiveIdxDrop extends ThreadParent
{
   // Global variables (shared with threads)
   static boolean idxactivateflag = false;
   /**
    * Lock object and once-only flag shared by every thread of this class; the flag lets exactly
    * one thread write flagfile and wait.
    */
   static Integer idxactivateSync = new Integer(0);


   /**
    * Reads object+".sql" as one statement, runs it on a connection with autocommit off, lets the
    * first thread to finish block until flagfile is deleted, then commits or rolls back.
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
       String til            = null;
       String commitText     = null;
       String object         = "";
       BufferedReader in = null;
       StringBuffer sb = new StringBuffer();  
       String str = "";
       String SQLFILE = "";
       Connection con        = null;
       PreparedStatement pst = null;
       int    isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
       boolean commitFlag    = false;
       String stmtText       = "";
       String phase          = "";
       String parmTranslated = "";
       PrintWriter fHandle = null;

       // The file the first finishing thread creates and then polls; it keeps waiting until
       // something else deletes it.
       File fexist = new File("flagfile");
      
       // Get JDBC data from argList
       username    = (String) argList.get("$username");
       password    = (String) argList.get("$password");
       dbname      = (String) argList.get("$dbname");
       driverClass = (String) argList.get("driver");
       url         = (String) argList.get("url");
       hostname    = (String) argList.get("$host");
       service     = (String) argList.get("$service");
            
       // Get transaction data

       til         = (String) argList.get("TIL");
       commitText  = (String) argList.get("commit");
       // object is the script name without extension, so "idx1" reads idx1.sql from the working
       // directory.
       object      = (String) argList.get("object");
       

       // Process the data. If data missing minimum requirements, send message and return

       // Commit?
       if (commitText != null)
          commitFlag = true;

       // What transaction isolation level?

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
       {  // No TIL specified or invalid TIL specified?
          // Specified but invalid? This execution fails
          if (!til.equals(""))
          {
             // Only a non-empty, unrecognized TIL stops the thread; an empty one falls back to
             // READ UNCOMMITTED.
             System.out.println("Thread "+threadID+"Invalid transaction isolation level specified: "+til);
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
       if (object == null)
          object = "";
       if(!username.equals("") && !dbname.equals("") &&
          !hostname.equals("") && !service.equals("") && !object.equals("") &&
           driverClass != null && url != null)
       {
          // Write the status of data read processing
          logMessage("Username: "+username);
          logMessage("Database: "+dbname);
          logMessage("Driver class: "+driverClass);
          logMessage("URL: "+url);
          logMessage("Host:     "+hostname);
          logMessage("Service:  "+service);
          logMessage("Commit: "+commitFlag);
          logMessage("reading file: "+object+".sql");

	      try
          {
              //Instantiate driver
              Class.forName(driverClass);

			  // Set transaction isolation level and autocommit to false
			  phase = "creating connection";
			  con = DriverManager.getConnection(url,username, password);
			  // Set transaction isolation

			  con.setTransactionIsolation(isolationLevel);
			  con.setAutoCommit(false);

			  // The level is read back and logged because a driver may keep a different level than
			  // the one requested.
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
               
              // Prepare statement
              // SQLFILE object parameter has to be specified without extension
              // The script has to have the extension .sql
              try
              {
                 SQLFILE = object+".sql";
                 in = new BufferedReader(new FileReader(SQLFILE));
                 // Lines are joined with "\n", so the whole file goes to the server as one
                 // statement, not split at semicolons.
                 while((str = in.readLine()) != null )
                 {
                      sb.append(str);
                      sb.append("\n");
                 }
                 // A read error is logged and ends the work of this thread.
                 in.close();
                 str="";
              } catch (IOException ex) {
                 logMessage("Unable to read SQL file " + SQLFILE + ": " + ex.getMessage());
                 throw ex;
              }

             
              stmtText = sb.toString();
              logMessage(stmtText);
              
              phase = "creating prepare statement";
              // With no exception by now, the statement was prepared and run and its work is still
              // open, since autocommit is off.
              pst = con.prepareStatement(stmtText);
              phase = "executeUpdate the prepare statement";
              pst.executeUpdate();
			  
          } // End try
		  catch (SQLException ex)
          {
              System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+ex.getMessage());
              logMessage("SQL Exception received while "+phase);
              logMessage("SQLState: "+ex.getSQLState());
              logMessage("Message:  "+ex.getMessage());
              logMessage("Error Code:   "+ex.getErrorCode());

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
          // The first thread writes flagfile and waits until it is removed
              synchronized(idxactivateSync){
                 // This block runs even when the statement above failed, so later threads get past
                 // the flag and end their own transactions without waiting.
                 logMessage("Thread "+threadID+" enters synchronized");
                 // Only the first thread through sets the flag; the flag is never reset, so for
                 // the life of the JVM just one thread ever waits.
                 if (idxactivateflag == false) {
                     idxactivateflag = true;
                     logMessage("Thread "+threadID+" Flag a file for idx activate enable");
                     try {
                         FileOutputStream f = new FileOutputStream("flagfile");

                         // Create output stream
                         fHandle = new PrintWriter(f);
                     } catch (FileNotFoundException fi) {
                           System.err.println("Unexpected out file create error: "+fi.getMessage());
                           System.exit(1);

                     } catch (IOException e) {
                       System.err.println("Unexpected I/O exception: "+e.getMessage());
                       System.exit(1);
                     }

                     // The file is flushed and closed before the wait, so it exists on disk while
                     // this thread holds its transaction open.
                     fHandle.println("All finish");
                     fHandle.flush();
                     fHandle.close();
                     // Busy wait on flagfile while idxactivateSync stays locked, so other threads
                     // stall at the synchronized block until the file is removed.
                     while (fexist.exists()) {
                     }
                     logMessage("Thread "+threadID+"let continue end transaction");
                     }

                   }
          
          // Commit/rollback work and free connection - whether or not exception is received before calling this
         try
         {
           // Runs whether or not the statement succeeded; with a null con or pst the exception
           // lands in the catch below.
           if (commitFlag)
           {
             logMessage("Commit the work");
             phase = "Commit the work";
             con.commit();
           } // End if
           else
           {
             logMessage("Rollback the work");
             phase = "Rollback the work";
             con.rollback();
           } // End else for rollback
           // Close the prepared statement
           phase = "Close the prepare statement";
           // The statement is closed before the connection; if commit or rollback throws, both
           // closes are skipped.
           pst.close();
           // Close the connection
           phase = "Close the connection";
           con.close();
         }
         catch (SQLException ex)
         {
            System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+ex.getMessage());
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
          String errorString = "InactiveIdxDrop - missing parameters:";
          // Lists every empty or absent parameter so one run shows all that must be supplied.
          if (username.equals("")) errorString = errorString + " username";
          if (dbname.equals(""))  errorString = errorString + " dbname";
          if (hostname.equals(""))  errorString = errorString + " hostname";
          if (service.equals(""))   errorString = errorString + " service";
          if (object.equals(""))   errorString = errorString + " object";
          if (driverClass == null)  errorString = errorString + " driver";
          if (url == null)          errorString = errorString + " url";

          System.out.println(errorString);
          logMessage(errorString);
       } // End else for missing parameters

   } // End run
   

}//End class
