/*
 * Runs as one worker thread that sets a single column to one value in every row of a table through
 * a prepared statement, then keeps that change uncommitted for a pause before committing. A file
 * named flagfile in the working directory decides whether the pause happens. run parses and
 * validates parameters, connects with autocommit off at the requested isolation level, executes
 * the update, sleeps npause milliseconds and creates flagfile only when the file is absent, and
 * then commits. Statement and connection are closed afterwards in a separate step that follows the
 * main step whether it succeeded or ended in one of its handlers. argList, threadID and logMessage
 * come through ThreadParent.
 */
package jdbc.thread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

public class lwtupdate extends ThreadParent
{
    /**
     * One generator per instance, used by makeRandomString below.
     */
    private Random randomGen = new Random();

    /**
     * Returns len characters, each picked by nextInt from the 62 letters and digits; zero or
     * negative len gives the empty string.
     */
    private String makeRandomString(int len)
    {

        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";
        int stridx;

        for (int i = 0;i < len;i ++)
        {
            stridx = randomGen.nextInt(randomChars.length());
            returnVal = returnVal + randomChars.charAt(stridx);
        }
        return returnVal;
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
        String btable = null;
        // field names the column to set and fvalue is the text bound to it.
        String field = null;
        String fvalue = null;
        String til = null;
        String commitText = null;
        String npauseText = null;
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pst1 = null;
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int i = 0;
        // Pause length in milliseconds; 0 here stands for not given and is replaced by 120000 once
        // the parameters pass validation.
        int npause = 0;

        boolean commitFlag = false;

        String stmtText1 = "";
        String phase = "";
        String parmTranslated = "";
        PrintWriter fHandle = null;

        // Only a path handle: nothing is created or tested until exists() is called after the
        // update has run.
        File fexist = new File("flagfile");

        //
        // Now retrieve the parameters.
        //
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
        driverClass = (String)argList.get("driver");
        url = (String)argList.get("url");
        btable = (String)argList.get("btable");
        field = (String)argList.get("field");
        fvalue = (String)argList.get("fvalue");
        npauseText = (String)argList.get("npause");
        til = (String)argList.get("TIL");
        commitText = (String)argList.get("commit");

        try
        {
            // parmTranslated records which parameter is being parsed so the error message can name
            // it; a non-numeric value such as 2m ends the thread before connecting, while a
            // missing npause leaves 0.
            parmTranslated = "npause";
            if (npauseText != null)
            {
                npause = Integer.parseInt(npauseText);
            }
        }
        catch (NumberFormatException e)
        {
            System.out.println("Thread " + threadID + " unable to translate " +
                               parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }

        // Any non-null commit value sets the flag, which is then written to the log.
        if (commitText != null)
        {
            commitFlag = true;
        }

        // A missing TIL becomes the empty string so the chain below can compare it without a null
        // check and route it to the default branch.
        if (til == null)
        {
            til = "";
        }
        // Codes match ignoring case, so s and S both select SERIALIZABLE.
        if (til.equalsIgnoreCase("RU"))
        {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if (til.equalsIgnoreCase("RC"))
        {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if (til.equalsIgnoreCase("RR"))
        {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        }
        else if (til.equalsIgnoreCase("S"))
        {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }
        else if (!til.equals(""))
        {
             // Any other non-empty code, such as XX, ends the thread before connecting.
             System.out.println("Thread " + threadID + "Invalid transaction " +
                                "isolation level specified: " + til);
             logMessage("Invalid transaction isolation level specified: " + til);
             return;
        }
        else
        {
            // Reached only for the empty string, that is, when no TIL was given.
            System.out.println("Transaction isolation level not specified - " +
                               "using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - " +
                       "using READ UNCOMMITTED");
        }

        // username, dbname, hostname and service must be non-empty; btable, field, fvalue, driver
        // and url must be present; the password is not checked. Only url, username and password
        // are used to connect.
        if ((! username.equals("")) &&
            (! dbname.equals("")) &&
            (! hostname.equals("")) &&
            (! service.equals("")) &&
            (btable != null) &&
            (field != null) &&
            (fvalue != null) &&
            (driverClass != null) &&
            (url != null))
        {
            // default pause of two minutes
            if ( npause == 0 ) {
               // An explicit npause of 0 is treated the same as a missing one, so the pause is
               // never zero on this path.
               logMessage("npause is not specified - assuming 120000");
               npause = 120000;
            }

            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);
            logMessage("Base table: " + btable);
            logMessage("field: " + field);
            logMessage("fvalue: " + fvalue);
            logMessage("Commit: " + commitFlag);

            // Loading the driver class by name first lets it register with DriverManager; an
            // unknown class name goes to the ClassNotFoundException handler.
            try
            {
            // set the JDBC driver
               Class.forName (driverClass);

               phase = "creating connection";
               con = DriverManager.getConnection(url, username, password);

               logMessage("IS CONNECTED");//print an output to show the connection is successful

               // With autocommit off the update stays part of an open transaction until the commit
               // below, which is what keeps it uncommitted during the pause.
               con.setTransactionIsolation(isolationLevel);
               con.setAutoCommit(false);

               // The level is read back so the log shows what the driver reports, which can differ
               // from the one requested.
               int currentTIL = con.getTransactionIsolation();

               switch (currentTIL)
               {
                   case Connection.TRANSACTION_READ_UNCOMMITTED:
                                            logMessage("Transaction isolation " +
                                                       "set to TRANSACTION_READ_UNCOMMITTED");
                                            break;
                   case Connection.TRANSACTION_READ_COMMITTED:
                                            logMessage("Transaction isolation " +
                                                       "set to TRANSACTION_READ_COMMITTED");
                                            break;
                   case Connection.TRANSACTION_REPEATABLE_READ:
                                            logMessage("Transaction isolation " +
                                                       "set to TRANSACTION_REPEATABLE_READ");
                                            break;
                   case Connection.TRANSACTION_SERIALIZABLE:
                                            logMessage("Transaction isolation " +
                                                       "set to TRANSACTION_SERIALIZABLE");
                                            break;
                   default:
                                            // Any other reported value, such as TRANSACTION_NONE,
                                            // is logged as nothing.
                                            logMessage("Transaction isolation " +
                                                       "set to nothing");
                                            break;

               }


               // There is no WHERE clause, so every row of btable is changed; btable and field go
               // into the SQL text as written, e.g. field v1 on table T gives update T set v1 = ?.
               stmtText1 = "update " + btable +
                           " set " + field + " = ?";

                   logMessage("Thread " + threadID + " " + stmtText1); 

                   phase = "creating prepare statement";
                   pst1 = con.prepareStatement(stmtText1);

                   // fvalue is bound as a string to the single placeholder, so it is never part of
                   // the SQL text.
                   pst1.setString(1, fvalue);
                   phase = "Execute the preparestatement";
                   pst1.executeUpdate();

                   // The flag file is tested after the update has run: when it is absent the
                   // thread sleeps with the update uncommitted and then creates the file. Threads
                   // that test before the file exists all take the pause, while those that find it
                   // commit at once.
                   if ( ! fexist.exists())
                   {
                       logMessage("Thread " + threadID + " is sleeping");
                       try 
                       {
                           // A plain millisecond sleep, e.g. 120000 pauses two minutes; a negative
                           // npause makes sleep throw IllegalArgumentException, which the generic
                           // handler below catches, so the commit is skipped.
                           Thread.sleep(npause, 0);
                       }
                       catch(InterruptedException x) 
                       {
                           // An interrupt only cuts the pause short; the file is still created and
                           // the transaction still committed.
                           logMessage("Thread " + threadID + " Error: interrupted while sleeping");
                       }
                       //
                       // Create the file
                       //
                       try
                       {
                           // Creates flagfile, or truncates it if another thread created it in the
                           // meantime.
                           FileOutputStream f = new FileOutputStream("flagfile");
                           fHandle = new PrintWriter(f);
                       }
                       catch (FileNotFoundException fi)
                       {
                           System.err.println("Unexpected out file create error: " +
                                              fi.getMessage());
                           // System.exit ends the whole process, not only this worker thread.
                           System.exit(1);
                       }
                       catch (IOException e)
                       {
                           System.err.println("Unexpected I/O exception: " +
                                              e.getMessage());
                           System.exit(1);
                       }

                       // The content names the updated column; the test above looks only at
                       // whether the file exists.
                       fHandle.println("This is " + field); 
                       fHandle.flush();
                       fHandle.close();
                   }

                   // Committing only after the pause and the file creation keeps the change
                   // uncommitted for the whole npause interval.
                   con.commit();
            }
            catch (SQLException ex)
            {
    	        // Reports the phase set before the failing call, then the driver's SQLState,
    	        // message and vendor error code.
    	        System.out.println ("Thread " + threadID + " failed while " +
                                phase + " - message: " + ex.getMessage());
    	        logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
                logMessage("Total number records inserted:   " + Integer.toString(i - 1));
    	    }
            catch (ClassNotFoundException fex)
            {
    	        System.out.println ("Unable to instantiate JDBC driver");
    	        logMessage("Unable to instantiate JDBC driver");
            }
            catch (Exception e)
            {
               // Also catches runtime failures, such as the IllegalArgumentException from a
               // negative pause, so cleanup still runs.
               System.out.println("Unexpected exception received");
               logMessage("Unexpected exception received");
               e.printStackTrace();
            }

            try
            {
                // Cleanup closes the prepared statement before the connection, each only if it was
                // created, and phase names the step for the handler.
                phase = "Close the prepare statement";
                if (pst1 != null)
                {
                    pst1.close();
                }

            // close the connection
                phase = "Close the connection";
                if (con != null)
                {
                    con.close();
                }
            }
            catch (SQLException ex)
            {
    	        System.out.println ("Thread " + threadID + " failed while " +
                                phase + " - message: " + ex.getMessage());
    	        logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
    	    }
            catch (Exception e)
            {
               System.out.println("Unexpected exception received");
               logMessage("Unexpected exception received");
               e.printStackTrace();
            }

        }
        else
        {
            // Builds one message naming each missing parameter in a fixed order, e.g. a null field
            // and fvalue give lwtupdate - missing parameters: field fvalue.
            String errorString = "lwtupdate - missing parameters:";
            if (username.equals(""))
            {
                errorString = errorString + " username";
            }
            if (dbname.equals(""))
            {
                errorString = errorString + " dbname";
            }
            if (hostname.equals(""))
            {
                errorString = errorString + " hostname";
            }
            if (service.equals(""))
            {
                errorString = errorString + " service";
            }
            if (btable == null)
            {
                errorString = errorString + " btable";
            }
            if (field == null)
            {
                errorString = errorString + " field";
            }
            if (fvalue == null)
            {
                errorString = errorString + " fvalue";
            }
            if (driverClass == null)
            {
                errorString = errorString + " driver";
            }
            if (url == null)
            {
                errorString = errorString + " url";
            }
            System.out.println(errorString);
            logMessage(errorString);

        }

    }



}
