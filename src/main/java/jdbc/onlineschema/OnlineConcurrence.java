/*
 * Runs one of several threads that each execute one SQL statement read from <task>.sql and hold
 * its effects across a shared rendezvous point. Each instance joins the static syncPoint when it
 * is constructed. run() reads its settings from argList, connects with autocommit off and reads
 * the file. It then calls rendezvous() before preparing the statement, and again after executing
 * it but before committing or rolling back according to commit. The error handlers each make one
 * more rendezvous call, and the exit paths of run() call leave().
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class OnlineConcurrence extends ThreadParent
{

    /**
     * Joining at construction registers the thread with syncPoint before run() begins.
     */
    public OnlineConcurrence()
    {
        OnlineConcurrence.syncPoint.join();
    }

  @Override
  public void run()
  {
        String  username    = null;
        String  password    = null;
        String  hostname    = null;
        String  service     = null;
        String  dbname      = null;
        String  driverClass = null;
        String  url         = null;
        String  til         = null;
        String  commitText  = null;
        String  task        = "";
        Connection con               = null;
        ResultSet  rs                = null;
        ResultSet  rs1               = null;
        ResultSetMetaData rsmd       = null;
        int               TotalCol   = 0;
        Statement st                 = null;
        PreparedStatement pst        = null;
        int     isolationLevel       = Connection.TRANSACTION_READ_UNCOMMITTED;
        boolean commitFlag           = false;

        String  stmtText             = "";
        String phase                 = "";
        String parmTranslated        = "";
        
        BufferedReader in          = null;
        StringBuffer   sb          = new StringBuffer();
        String         line        = "";
        String         SQLFILE     = "";
        
        dbname      = (String) argList.get("$dbname");
        hostname    = (String) argList.get("$host");
        service     = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url         = (String) argList.get("url");
        // Unlike the $-prefixed connection keys, username and password use plain keys; username
        // defaults to empty so the check below can reject it.
        username    = (String) argList.getOrDefault("username", "");
        password    = (String) argList.get("password");
        til         = (String) argList.get("TIL");
        commitText  = (String) argList.get("commit");
        task        = (String) argList.getOrDefault("task", "");

        // Presence alone turns commit on, so any value, even "false", commits.
        if (commitText != null)
        {
            commitFlag = true;
        }

        // Null becomes empty so the equalsIgnoreCase chain can run; an empty value then takes the
        // READ UNCOMMITTED default.
        if (til == null) til = "";
        if(til.equalsIgnoreCase("RU"))
        {
            isolationLevel  = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if(til.equalsIgnoreCase("RC"))
        {
            isolationLevel  = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if(til.equalsIgnoreCase("RR"))
        {
            isolationLevel  = Connection.TRANSACTION_REPEATABLE_READ;
        }
        else if(til.equalsIgnoreCase("S"))
        {
            isolationLevel  = Connection.TRANSACTION_SERIALIZABLE;
        }
        else if(!til.equals(""))
        {
            // An unknown code ends the thread before connecting, after it leaves syncPoint.
            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            
            OnlineConcurrence.syncPoint.leave();
            return;
        }
        else
        {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        }

        /* Check the command line parameters */
        if(!username.equals("") && !dbname.equals("") && !hostname.equals("") && !service.equals("") && !task.equals("") && driverClass != null && url != null)
        { 
            logMessage("Username: "     + username);
            logMessage("Database: "     + dbname);
            logMessage("Host:     "     + hostname);
            logMessage("Service:  "     + service);
            logMessage("Driver class:  "+ driverClass);
            logMessage("URL:  "         + url);
            logMessage("Commit: "       + commitFlag);
            logMessage("task: "         + task);
            
            try 
            {
                Class.forName(driverClass);
                phase = "creating connection!!!";
                con = DriverManager.getConnection(url, username, password);
                
                System.out.println("Getting connection!!!");
                //Set Transaction Isolation level
                con.setTransactionIsolation(isolationLevel);

                //Set AutoCommit mode to FALSE commit and rollback are done explicitly
                con.setAutoCommit(false);

                // Logs the level the connection reports rather than assuming the requested one
                // took effect.
                int currentTIL  = con.getTransactionIsolation();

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


                try
                {
                    // The statement text is the whole of <task>.sql with a newline after each
                    // line, e.g. task upd reads upd.sql; the text is prepared as one statement.
                    SQLFILE = task + ".sql";
                    in = new BufferedReader( new FileReader( SQLFILE ) );

                    while (( line = in.readLine() )!= null)
                    {
                        sb.append(line);
                        sb.append("\n");
                    }

                    in.close();
                }
                catch(IOException e)
                {
                    logMessage("Unable to read SQL file " + SQLFILE + ": " + e.getMessage());
                    // The IOException is rethrown to the catch(Exception) handler; phase has not
                    // changed since connecting, so that handler reports 'creating connection!!!'.
                    throw e;
                }
                stmtText    = sb.toString();
                logMessage(stmtText);

                phase       = "Prepare statement";

                // This call comes after the file is read and before the prepare, so each thread
                // has finished its setup by the time it makes this call.
                OnlineConcurrence.syncPoint.rendezvous();

                pst         = con.prepareStatement(stmtText); //Prepare a simple SQL statement

                phase       = "Execute statement";
                // The statement runs inside the open transaction, so whatever it locks stays held
                // across the next rendezvous until the commit or rollback.
                pst.executeUpdate();

                logMessage("Thread " + threadID + " obtains the lock");

                // The second call comes after execution but before the commit or rollback.
                OnlineConcurrence.syncPoint.rendezvous();

                if(commitFlag)
                {
                    phase       = "Commit the work";
                    con.commit();
                    logMessage("Thread " + threadID + " commit");
                }
                else
                {
                    phase       = "Rollback the work";
                    con.rollback();
                    logMessage("Thread " + threadID + " rollback");
                }
            }
            catch(SQLException ex)
            {
                // Each handler makes one more rendezvous call, so a thread that fails after its
                // first call still makes a second; a failure before the first call makes only one.
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());

                OnlineConcurrence.syncPoint.rendezvous();
            }
            catch(ClassNotFoundException fex)
            {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
                OnlineConcurrence.syncPoint.rendezvous();
                
            }
            catch(Exception e)
            {
                System.out.println("Unexpected exception received in " + phase);
                logMessage("Unexpected exception received in " + phase);
                e.printStackTrace();
                
                OnlineConcurrence.syncPoint.rendezvous();
            }

            //closing Prepared Statements and Connection
            try
            {
                // leave() comes first so the thread is deregistered even when a close that
                // follows throws. pst and con are null if they were never made, and not closed.
                OnlineConcurrence.syncPoint.leave();
                phase       = "Close the prepare statement";
                if (pst != null) pst.close();
                phase       = "Close the connection";
                if (con != null) con.close();
            }
            catch(SQLException ex)
            {
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());   
            }
            catch(Exception e)
            {
                logMessage("Unexpected exception received in " + phase);
                e.printStackTrace();         
            }

        }else {
            // Every empty or absent required setting is named in one message, e.g. missing
            // username and url give 'OnlineConcurrence - missing parameters: username url'.
            String errorString = "OnlineConcurrence - missing parameters:";

            if(username.equals(""))
            {
                errorString += " username";
            }
            
            if(dbname.equals(""))
            {
                 errorString += " dbname";
            }
             if(hostname.equals(""))
            {
                 errorString += " hostname";
            }
             if(service.equals(""))
            {
                 errorString += " service";
            }
             if(task.equals(""))
            {
                 errorString += " task";
            }
             if(driverClass == null)
            {
                errorString += " driver";
            }
             if(url == null)
            {
                 errorString += " url";
            }
            System.out.println(errorString);
            logMessage(errorString);
            // This thread leaves syncPoint because it will make no rendezvous calls.
            OnlineConcurrence.syncPoint.leave();
        }

        return;
    }//End of Run()

    /**
     * Being static, syncPoint is shared by every instance, and each constructor joins it.
     */
    static Rendezvous syncPoint = new Rendezvous();
}
