/*
 * Runs one worker of a multi-thread connection test. It reads its settings from the inherited
 * argList, checks them, waits at a shared rendezvous with the other workers, then connects over
 * JDBC. It holds the connection idle, sets the isolation level and writes the result of a row
 * count on one table to its own output file. The constructor joins the static rendezvous object,
 * and each path through run that gives up early, or that reaches the end of the connected branch,
 * calls leave on it. Progress and errors go to logMessage, and most failures are also echoed on
 * standard output.
 */
package jdbc.authenticate;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * JDBC Multi processor consumer.  Establishes a connection to an
 * OpenEdge database, takes the passed connection parameters and
 * performs a SELECT COUNT(*) on the specified table.
 * The result is saved to a file named T<threadID>.out in the
 * current directory.
 *
 *
 */

public class jdbcmcons extends ThreadParent
{
   /**
    * Static, so every worker created in this JVM coordinates through this one object.
    */
   static Rendezvous syncPoint = new Rendezvous();
   /**
    * Synchronization model
    * 1. Each thread joins the shared rendezvous point when created
    * 2. Each thread waits at the rendezvous point before connecting
    * 3. Each thread leaves the rendezvous point when done
    */
   public jdbcmcons()
    {
        // Joining happens once per construction, before run can start, so the leave calls in run
        // each match this join.
        syncPoint.join();
    }

   @Override
   public void run()
   {

     String username = null;
     String password = null;     
     String hostname = null;
     String service = null;
     String dbname = null;
     String driverClass = null;
     String url = null;
     String table = null;
     String til = null;
     String commitText = null;
     String lenText = null;

     Connection con = null;
     PreparedStatement pst = null;
     ResultSet rs = null;
     ResultSetMetaData rsmd = null;
     // Default isolation level, kept when TIL is absent or empty.
     int isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
     int len=0;
     // Replaces len when len is absent or parses to 0; for example, "0" also ends up as 50.
     int defaultLen = 50;
     int columnTotal=0;
     boolean commitFlag=false;
     String stmtText="";
     String phase="";
     String parmTranslated="";

     PrintWriter fHandle=null;

     // Each setting is looked up in argList by key and cast to String; the keys with a leading
     // dollar sign are read exactly as written.
     dbname = (String) argList.get("$dbname");
     hostname = (String) argList.get("$host");
     service = (String) argList.get("$service");
     driverClass = (String) argList.get("driver");
     url = (String) argList.get("url");
     table = (String) argList.get("table");
     lenText = (String) argList.get("len");
     til = (String) argList.get("TIL");
     commitText = (String) argList.get("commit");

     username = (String) argList.get("username");
     password = (String) argList.get("password");

     try
      {
           // A fixed ten-second pause before any parsing; an interrupt is only logged and
           // processing continues.
           logMessage("Sleep 10 seconds");
           Thread.sleep(10000L,0);
      }
     catch(InterruptedException x)
      {
           logMessage(" Error: interrupted while sleeping");
      }
 



     // translate the len parameter
     try {
         // Set the parameter in process to aid in identifying in the event
         // of an invalid parameter.
         parmTranslated = "len";

         // Note: the len may be null if it is not needed for the 
         // current execution script
         if (lenText != null)
            len = Integer.parseInt(lenText);
         }
     catch (NumberFormatException e)
         {
          // A bad len such as "abc" or "" ends here: the thread reports it, calls leave and
          // returns without connecting.
          System.out.println("Thread " + threadID + " unable to translate " + 
            parmTranslated + " value");
           logMessage("Unable to translate " + parmTranslated + " value");
           syncPoint.leave();
           return;
         }
     
     // Any value for commit, even "no" or an empty string, turns commitFlag on; only an absent key
     // leaves it false.
     if (commitText != null)
        commitFlag=true;

      // An absent or empty TIL selects READ UNCOMMITTED.
      if( til == null )
          til = "";
      // Matching ignores case, so "rc" and "RC" both select READ_COMMITTED, and "S" selects
      // SERIALIZABLE.
      if( til.equalsIgnoreCase("RU"))
        {
            isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
        }
      else if( til.equalsIgnoreCase("RC"))
        {
            isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
        }
      else if( til.equalsIgnoreCase("RR"))
        {
            isolationLevel=Connection.TRANSACTION_REPEATABLE_READ;
        }
      else if( til.equalsIgnoreCase("S"))
        {
            isolationLevel=Connection.TRANSACTION_SERIALIZABLE;
        }
       else if( !(til.equals("")))
            {
             // Any other non-empty code, such as "XX", is rejected; the thread leaves the
             // rendezvous and returns without connecting.
             System.out.println("Thread " + threadID +
                "Invalid transaction isolation level " + "specified: " + til );
             logMessage("Invalid transaction isolation level specified: " + til);
             syncPoint.leave();
             return;
            }
       else
            {
             // Reached only when TIL was absent or empty, so the READ UNCOMMITTED default stands.
             System.out.println("Transaction isolation level not specified - " +
               "using READ UNCOMMITTED");
             logMessage("Transaction isolation level not specified - " +
               "using READ UNCOMMITTED");
            }


     // username may be missing or empty, dbname, hostname and service empty; driver, url and table
     // are tested for null.
     if (username == null || username.equals("") || dbname.equals("") ||
         hostname.equals("") || service.equals("") ||
         driverClass == null || url == null || 
         table == null)
       {
        // Builds one message naming each missing field. For example, an empty host and no url give
        // "missing parameters: hostname url".
        String errorString="missing parameters:";

        if( username == null || username.equals("") )
             errorString +=  " username";
        if( dbname.equals(""))
             errorString +=  " dbname";
        if( hostname.equals("") )
             errorString +=  " hostname";
        if( service.equals("") )
             errorString +=  " service";
        if( table == null )
             errorString +=  " table";
        if( driverClass == null )
             errorString +=  " driver";
        if( url == null )
             errorString +=  " url";

        // On this branch no connection is attempted; leave() is called so threads
        // waiting at the rendezvous are not held by this one.
        System.out.println(errorString);
        logMessage(errorString);
        syncPoint.leave();

       } 
     else
       {
        // Log the parameter values in use.

        if (len == 0)
           {
            // A len of 0, whether from an absent len or an explicit "0", becomes 50 before it is
            // logged.
            logMessage("String length not specified - assuming 50 bytes");
            len=defaultLen;
           }
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);
        logMessage("Primary table: " + table);
        logMessage("String length: " + len);
        logMessage("Commit: " + commitFlag);

        try
          {
           // Loading the class by name registers the driver with DriverManager for the URL used
           // below; a wrong name goes to the ClassNotFoundException handler.
           Class.forName(driverClass);
           // phase records the current step so the SQLException handlers can report where the
           // failure happened.
           phase= "creating connection";
           logMessage("READY TO CONNECT");
           /* 
            * make connection
            */
           syncPoint.rendezvous();
    
           // The connection is opened only after the rendezvous call returns, so workers that
           // reach it together log in at about the same time. The connection then sits idle for 45
           // seconds before it is used.
           con = DriverManager.getConnection(url, username, password);
           logMessage("WAS CONNECTED");
           /*
            * major sleep
            */
    
          Thread.sleep(45000L,0);
    
          // Isolation and auto-commit are applied after the idle wait. With auto-commit off, the
          // count runs inside a transaction, and this method issues no commit call.
          con.setTransactionIsolation(isolationLevel);
          con.setAutoCommit(false);

          // For information purposes, let's check what the setting actually
          // become.
          int currentTIL = con.getTransactionIsolation();
          // Reads back the level the driver actually accepted, which can differ from the one
          // requested, and logs its name; an unrecognised value falls to the default branch.
          switch (currentTIL) {
              case Connection.TRANSACTION_READ_UNCOMMITTED :
                  logMessage("Transaction isolation set to " +
                             "TRANSACTION_READ_UNCOMMITTED");
                  break;
              case Connection.TRANSACTION_READ_COMMITTED :
                  logMessage("Transaction isolation set to " +
                             "TRANSACTION_READ_COMMITTED");
                  break;
              case Connection.TRANSACTION_REPEATABLE_READ :
                  logMessage("Transaction isolation set to " +
                             "TRANSACTION_REPEATABLE_READ");
                  break;
              case Connection.TRANSACTION_SERIALIZABLE :
                  logMessage("Transaction isolation set to " +
                             "TRANSACTION_SERIALIZABLE");
                  break;
              default :
                  logMessage("Transaction isolation set to nothing");
                  break;
            }

           try 
              {
                  // Creates one file per thread in the working directory, named from the trimmed
                  // thread ID; for example, ID " 7" gives T7.out. Failing to create it ends the
                  // whole process with exit code 1, not just this thread.
                  FileOutputStream f = new FileOutputStream(
                      "T" + threadID.trim() + ".out");
                  fHandle = new PrintWriter(f);
              }
            catch (FileNotFoundException fi)
              {
                  System.err.println("Unexpected out file create error: " +
                      fi.getMessage());
                  System.exit(1);
              }
           // The table name is concatenated into the SQL text, because a table identifier cannot
           // be supplied through a bind marker.
           stmtText="SELECT COUNT(*) from " + table ;
           logMessage(stmtText) ;
            
           phase= "creating prepare statement";
           pst = con.prepareStatement(stmtText);
     
           rs = pst.executeQuery();
           rsmd = rs.getMetaData();
           columnTotal=rsmd.getColumnCount();
           // COUNT(*) returns one row with one column, so the file receives a single line such as
           // "1234" followed by a tab; each row is flushed as soon as it is written.
           while (rs.next()) 
             {
	      for(int j=1 ; j<=columnTotal ; j++)
	         fHandle.print( rs.getString(j)  + "\t");
	           fHandle.println();
                   fHandle.flush();
             }
    
          }

      catch (SQLException ex)
            {
             // Reports the step held in phase together with the SQLState, message and vendor error
             // code.
             System.out.println("Thread failed while " + 
               phase + " - message: " +ex.getMessage());
             logMessage("SQL Exception received while " +
                phase);
             logMessage("SQLState: " + ex.getSQLState());
             logMessage("Message:  " + ex.getMessage());
             logMessage("Error Code:   " + ex.getErrorCode());
            }
      catch (ClassNotFoundException fex)
            {
             System.out.println("Unable to instantiate JDBC driver");
             logMessage("Unable to instantiate JDBC driver");
            }
      catch(Exception e)
            {
             // Catches anything else, including an interrupt during the 45-second sleep, and only
             // logs it.
             logMessage("Unexpected exception received");
            } 
       // Closing runs after the query and after any failure caught above; phase is updated before
       // each close so an error names which close failed.
       try {
             phase= "Close the statement";
             pst.close();
             phase= "Close the connection";
             con.close();
            }
      catch (SQLException ex)
            { 
             System.out.println("Thread failed while " + 
               phase + " - message: " +ex.getMessage());
             logMessage("SQL Exception received while " +
                phase);
             logMessage("SQLState: " + ex.getSQLState());
             logMessage("Message:  " + ex.getMessage());
             logMessage("Error Code:   " + ex.getErrorCode());
            }
      catch(Exception e)
            {
             logMessage("Unexpected exception received");
            } 
     logMessage("disconnect");
     // The worker's exit from the rendezvous on the branch where connection parameters were
     // present.
     syncPoint.leave();
     return;
    }// end of parameters present clause

  }  // end of run
}
