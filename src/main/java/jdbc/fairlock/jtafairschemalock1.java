/*
 * Runs one worker thread of a multi-threaded JDBC transaction test. Each thread reads its settings
 * from argList and opens either a plain DriverManager connection or an XA connection from a data
 * source bound once through JTAHelper, then waits at the shared Rendezvous until all threads have
 * connected. After a delay of its thread number times five seconds, it inserts rows or drops a
 * table inside an open transaction. Threads 1 and 3 keep that transaction open until a thread
 * given the lastuser argument sets the shared flag. Each thread then runs an external script,
 * commits or rolls back, and meets the others before and after closing; bindingDone, unbindingDone
 * and helper are shared statics guarded by syncObj.
 */
package jdbc.fairlock;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;

public class jtafairschemalock1 extends ThreadParent
{
   // Synchronization point for logon
   static Rendezvous syncPoint = new Rendezvous();
   
   // last user flag
   static boolean lastuserflag = false;
   /**
    * Lock object taken only when a thread sets lastuserflag to true; the polling loop in run()
    * reads the flag without taking it.
    */
   static Integer lastuserflagSync = new Integer(0);
   
  // Object for entering synchronized block 
  static final Integer syncObj = new Integer(0);
   
   // flag to indicate if binding is done, so that it is 
   // done only once
   static boolean bindingDone = false;
   
   // flag to indicate if unbinding is done, so that it is 
   // done only once
   static boolean unbindingDone = false;
   
   // helper class object
   static JTAHelper helper = null; 

   /**
    * Joining here in the constructor is balanced by syncPoint.leave() at each early return and at
    * the normal end of run().
    */
   public jtafairschemalock1()
   {
       // register this thread with the synchronization point
       syncPoint.join();
   }
   
   /**
    * Starts runutil.bat on Windows or ./runutil.sh elsewhere, passing logfile as the script's
    * single argument, then sleeps ten seconds before returning.
    */
   public void RunUtility(String logfile)
   {
     Process p = null;
     // subphase records which script was being launched so the catch message can name it.
     String subphase = "";
     String os = "";
     String pathname = "";
     
     try
     {
       // find out the os
       os = System.getProperty("os.name").toLowerCase();
       // The lowercased os.name is tested for "win", so a name such as "Windows Server" takes the
       // .bat branch.
       if (os.indexOf("win") >= 0)
       {
         subphase = "Run the script runutil.bat";
         logMessage("launch command runutil.bat");
         // runutil.bat is expected in the current working directory
         pathname = System.getProperty("user.dir");
         // Runtime.exec(String) splits the command on whitespace, so the log file name reaches the
         // script as its first argument; the .bat path is absolute, built from the working
         // directory.
         p = Runtime.getRuntime().exec(pathname+File.separatorChar+"runutil.bat "+logfile);
         logMessage("done command runutil.bat");
       }
       else
       {
         subphase = "Run the script runutil.sh";
         logMessage("launch command runutil.sh");
         // The shell script is resolved relative to the process's current directory.
         p = Runtime.getRuntime().exec("./runutil.sh "+logfile);
         logMessage("done command runutil.sh");
       }
     }
     catch (Exception e)
     {
       // log output stream
       logMessage("RunUtility, Unexpected exception when" + subphase);
       System.out.println("RunUtility, Unexpected exception when" + subphase);
       e.printStackTrace();
     }
     // Logged whether or not the launch succeeded, because the catch above does not return.
     logMessage("Done running promon");
     // wait for some time
     try
     {
       // exec() does not wait for the script to finish, so this fixed pause gives it time to write
       // its log before the caller continues.
       Thread.sleep( 10000 );
     }
     catch ( Exception sleepE )
     {
     }
   }
   
   // do a simple insert statement
   public  void doInsert(Connection con,String table)
   {
     // subphase tracks the current step so a failure message can say where it happened.
     String subphase = "";
     PreparedStatement pst = null;
     try
     {
       // prepare for insert execution 
       logMessage("Prepare statement to insert");
       subphase="prepare statement to insert";
       // The table name is concatenated into the SQL text, so it must be a valid identifier for a
       // table with an integer first column and a string second column.
       pst= con.prepareStatement("insert into "+table+" values(?,?)");
       // execute insert
       for(int i=1;i<=3;i++)
       {
         logMessage("Set values");
         subphase="set values";
         // The loop inserts (1,"xxx1"), (2,"xxx2") and (3,"xxx3").
         pst.setInt(1,i);
         pst.setString(2,"xxx" + Integer.toString(i));
         logMessage("Execute statement to insert");
         subphase = "execute statement to insert";
         // Autocommit is off, so the rows remain in the open transaction until endRegTran or
         // endXaTran ends it.
         pst.executeUpdate();
       } 
       // close statement
       logMessage("Close statement");
       subphase = "close statement";
       pst.close();
     }
     catch (SQLException ex)
     {
       // SQL errors are logged and swallowed, so run() goes on to its waits and still ends the
       // transaction.
       logMessage("SQL Exception received while " + subphase);
       logMessage("SQLState: "   + ex.getSQLState());
       logMessage("Message:  "   + ex.getMessage());
       logMessage("Error Code:   "   + ex.getErrorCode());  
     }
     catch (Exception e)
     {
       logMessage("Unexpected exception when" + subphase);
     }    
   }
   
   // drop a table
   public  void DropTable(Connection con,String table)
   {
     // subphase names the failing step in the catch messages below.
     String subphase = "";
     PreparedStatement pst = null;
     try
     {
       // prepare for drop execution 
       logMessage("Prepare statement to drop table");
       subphase="prepare statement to drop";
       // The drop statement runs inside the same uncommitted transaction as any other work on this
       // connection.
       pst= con.prepareStatement("drop table "+table);
       // execute drop
       logMessage("Execute statement to drop table");
       subphase = "execute statement to drop";
       pst.executeUpdate();
       // close statement
       logMessage("Close statement");
       subphase = "close statement";
       pst.close();
     }
     catch (SQLException ex)
     {
       logMessage("SQL Exception received while " + subphase);
       logMessage("SQLState: "   + ex.getSQLState());
       logMessage("Message:  "   + ex.getMessage());
       logMessage("Error Code:   "   + ex.getErrorCode());  
     }
     catch (Exception e)
     {
       logMessage("Unexpected exception when" + subphase);
     }    
   }    

  // end regualar transaction
  // set commitFlag to commit the work and rollback otherwise
  public void endRegTran(Connection con, boolean commitFlag)
   {
     // subphase stays null if the failure happens before a branch is chosen.
     String subphase =null;
     try
     {
		 // commit   
		 if(commitFlag)
		 {
		    // commit the work
           subphase = "Commit the work";
           // Makes permanent all work done since autocommit was switched off in run().
           con.commit();
           logMessage("Done commit");
         }
         // rollback
         else
         {
		   // rollback the work
           subphase = "Rollback the work";
           // Discards the inserts or drop performed in this transaction.
           con.rollback();
           logMessage("Done rollback");
         }
     }
     catch (SQLException ex)
     {
       // Errors are logged only; the caller always continues to the disconnect rendezvous.
       logMessage("SQL Exception received while " + subphase);
       logMessage("SQLState: "   + ex.getSQLState());
       logMessage("Message:  "   + ex.getMessage());
       logMessage("Error Code:   "   + ex.getErrorCode());     
     }  
   }
    
  // end xa transaction
  // set commitFlag to commit the work and rollback otherwise
  public void endXaTran(XAResource xaRes, Xid xid, boolean commitFlag)
   {
     // subphase names the XA step that threw, for the log message.
     String subphase =null;
     try
     {
        // end resource
        subphase="End XA resource";
        logMessage("End resource transaction");
        // TMSUCCESS ends this resource's association with the branch identified by xid after
        // successful work, which is required before prepare.
        xaRes.end(xid,XAResource.TMSUCCESS);
        // prepare resource
        subphase="Preapre XA resource";
        logMessage("Prepare resource");
        // Phase one of the two-phase protocol; both commit and rollback below run after prepare.
        xaRes.prepare(xid);
        // commit   
		 if(commitFlag)
		 {
		    // commit the work
			subphase = "Commit the work";
			// false selects a normal second-phase commit rather than a one-phase optimisation.
			xaRes.commit(xid, false);
			logMessage("Done commit");
          }
          // rollback
          else
          {
		   // rollback the work
           subphase = "Rollback the work";
           // Rolling back a prepared branch is valid, so rollback is also issued after prepare.
           xaRes.rollback(xid);
           logMessage("Done rollback");
          }
     }
     catch (XAException xe)
     {
       // An XAException at end or prepare skips the remaining steps, so the branch is neither
       // committed nor rolled back here.
       System.out.println("XAException received at " + subphase);
       logMessage("XAException received at " + subphase);
       xe.printStackTrace();
     }   
  
  }
    
  // thread main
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
     String task = null;
     String til = null;
     String lastuserText = null;
     String commitText = null;
     String contype = null;
     
     XAConnection xaCon = null;
     XAResource xaRes=null;     
     Xid xid=null;
     Connection con = null;
     // Default isolation, used when no TIL argument is given.
     int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
     // Base delay in milliseconds, later multiplied by the thread number.
     int sleeptime = 5000;
     boolean commitFlag = false;
     
     // keeps track of the current phase
     String phase = "";

     // retrieve all parameters
     username = (String)argList.get("$username");
     password = (String)argList.get("$password");       
     dbname = (String)argList.get("$dbname");
     hostname = (String)argList.get("$host");
     service = (String)argList.get("$service");    
     driverClass = (String)argList.get("driver");
     url = (String)argList.get("url");
     table = (String)argList.get("table");
     task = (String)argList.get("task");
     til = (String)argList.get("TIL");
     lastuserText = (String)argList.get("lastuser");
     commitText = (String)argList.get("commit");
     contype = (String)argList.get("contype");
	 
	 // Only the presence of the "commit" key matters; any value, including "no", makes the thread
	 // commit.
	 if(commitText != null)
        commitFlag = true;
	 
     // Transaction isolation level
     // handle valid cases here - code must run with invalid case too.
     if ( til == null )
       til = "";
     // TIL codes are matched ignoring case: RU, RC, RR and S map to the four JDBC levels.
     if ( til.equalsIgnoreCase("RU"))
       isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
     else if ( til.equalsIgnoreCase("RC"))
       isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
     else if ( til.equalsIgnoreCase("RR"))
       isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
     else if ( til.equalsIgnoreCase("S"))
       isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
     else if ( !til.equals("") )
     {
       // An unknown TIL code ends this thread without connecting.
       System.out.println ("Thread " + threadID + 
                           "Invalid transaction isolation level " +
                           "specified: " + til);
       logMessage ("Invalid transaction isolation level " +
                   "specified: " + til);
       /* let others rendezvous and exit before we exit */
       syncPoint.leave();
       // Leaving the rendezvous before returning keeps the remaining threads from waiting on this
       // one.
       return;
     }
     else
     {
       /* default is already set to READ_UNCOMMITED - let user know */
       System.out.println ("Transaction isolation level not specified - " +
                           "using READ UNCOMMITTED");
       logMessage ("Transaction isolation level not specified - " +
                   "using READ UNCOMMITTED");
     } 
	 	 
     // check for valid inputs here
    if (username.equals("") == false &&
       dbname.equals("")  == false &&
       hostname.equals("") == false &&
       service.equals("") == false
	   && driverClass != null
	   && url != null
	   && table != null
       && task != null
       && contype != null)
    {
     // check connection type
     if ( !contype.equalsIgnoreCase("xa") &&
          !contype.equalsIgnoreCase("regular"))
     {
       // Only "xa" and "regular" are accepted, ignoring case.
       logMessage("Invalid connection type");
       // Leaving before return so the other threads' rendezvous do not wait for this thread.
       syncPoint.leave();
       return;
     }
	 
	 // log relevant information
     logMessage("Username: " + username);
     logMessage("Database: " + dbname);
     logMessage("Host:     " + hostname);
     logMessage("Service:  " + service);
	 logMessage("Driver class: "+driverClass);
	 logMessage("URL: "+url);
     logMessage("Primary table: " + table);
     logMessage("task: " + task);
     logMessage("table: " + table);
     logMessage("Commit: " + commitFlag);
     logMessage("Connection type: " + contype);
	 // Every failure inside this try is logged by the catches below, after which the thread still
	 // reaches the disconnect rendezvous.
	 try
     {
      // connect
      if(contype.equalsIgnoreCase("regular"))
      {
        // load jdbc driver
        Class.forName(driverClass);
        // get connection object
        phase = "creating connection";
        // Plain JDBC path: the driver class is loaded first so DriverManager can resolve the url.
        con = DriverManager.getConnection (url,username,password);
        logMessage("IS CONNECTED using regular connection");
        // confgure connection 
        phase = "set connection attributes";
		// Isolation is set before autocommit is switched off, so the later work runs at the chosen
		// level in one transaction.
		con.setTransactionIsolation(isolationLevel);
        con.setAutoCommit(false);
      }
      // connect using xaconnection
      else
      {
        // The bind runs under syncObj, so only the first XA thread to get here binds; the others
        // find bindingDone true and reuse the static helper.
        synchronized ( syncObj )
        {
          /* do only once from one thread - bind database to jndi */
          if ( bindingDone == false )
          {
            try
            {
              // helper is static, so the later getXAConnection, getXid and unbind calls in every
              // thread use this one instance.
              helper = new JTAHelper();
              logMessage("Binding datasource");
              /* bind */
              helper.bindDataSource("progress",
                                    dbname,
                                    hostname,
                                    service,
                                    username,
                                    password);
			  
              /* set dataSpy attributes -DataSpy logs will be sent to xaspy.log
                 and all DataSpy options are set to true */
              helper.setDataSourceSpyAttributes("progress",
                                                dbname, "xaspy.log",
                                                true, true);

              logMessage("Bound datasource");
              /* set flag to prevent repeated bind op */
              bindingDone = true;
            }
            catch (NamingException ne)
            {
              logMessage("Naming exception binding DataSource");
              System.out.println("Naming exception binding DataSource");
              // A bind failure leaves bindingDone false, so the next XA thread to take the lock
              // tries the bind again.
              syncPoint.leave();
              return;
            }
            catch (NumberFormatException nfe)
            {
              logMessage("Invalid numeric value supplied to DataSource");
              System.out.println("Invalid numeric value supplied to " +
                                 "DataSource");
              syncPoint.leave();
              return;
            }
            catch (IllegalArgumentException iae)
            {
              logMessage("Illegal argument supplied to DataSource");
              System.out.println("Illegal argument supplied to " +
                                 "DataSource");
              syncPoint.leave();
              return;
            }
          }
        }
		// The XA connection is looked up by dbname from the data source bound above.
		xaCon = helper.getXAConnection(dbname);
        phase = "creating  connection from xa connection";
        con = xaCon.getConnection();
        logMessage("IS CONNECTED using xa connection");
        // confgure connection 
        phase = "set connection attributes";
        con.setTransactionIsolation(isolationLevel);
        // With autocommit off, the work is controlled by the XA start, end, prepare and commit
        // calls.
        con.setAutoCommit(false);
        //get  resource
        phase = "creating xa resource";
        // The XAResource from the same XAConnection controls the transaction branch for con.
        xaRes = xaCon.getXAResource();
        phase = "get xid";
        // The transaction id is derived from this thread's numeric id and dbname, so threadID must
        // parse as an integer after trimming.
        xid = helper.getXid(Integer.parseInt(threadID.trim()),dbname);
      }
       
      // The level is read back from the driver so the log shows what the connection actually uses.
      int currentTIL = con.getTransactionIsolation();
      switch (currentTIL)
      {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
        {
         logMessage("Transaction isolation set to " +
                    "TRANSACTION_READ_UNCOMMITTED");
         break;
        }
        case Connection.TRANSACTION_READ_COMMITTED:
        {
         logMessage("Transaction isolation set to " +
                    "TRANSACTION_READ_COMMITTED");
         break;
        }
        case Connection.TRANSACTION_REPEATABLE_READ:
        {
         logMessage("Transaction isolation set to " +
                    "TRANSACTION_REPEATABLE_READ");
         break;
        }
        case Connection.TRANSACTION_SERIALIZABLE:
        {
         logMessage("Transaction isolation set to " +
                    "TRANSACTION_SERIALIZABLE");
         break;
        }
        // should never happen
        default:
        {
         logMessage("Transaction isolation set to nothing");
         break;
        }
      }
    
	 // rendezvous for all clients to connect
	 logMessage("All threads rendezvous after connecting");
	 // No thread begins its work until every joined thread has connected or left.
	 syncPoint.rendezvous()  ; 
	 
	 // start of test specific code

	 // generate sleep time for child threads
	 sleeptime = Integer.parseInt(threadID.trim()) * sleeptime;
	 logMessage("Sleep for "+sleeptime+" miliseconds");
     try
     {
       Thread.sleep( sleeptime );
     }
     catch ( Exception sleepE )
     {
     }
	 logMessage("Awake from sleep after "+sleeptime+" miliseconds");  
	 
	 // Synchronize the last user flag setting action
     if (  lastuserText != null)
     {
      synchronized (lastuserflagSync)
      {
       logMessage("Set lasuserflag to true");
       // Set under lastuserflagSync by any thread given the lastuser argument; it is never reset
       // to false.
       lastuserflag = true;
      }
     }

	 // start resource
         phase = "start resource";
         // Only XA connections need an explicit start; a regular connection is already in a
         // transaction because autocommit is off.
         if( contype.equalsIgnoreCase("xa") )
           xaRes.start(xid, XAResource.TMNOFLAGS);     

     // do the task
      if( task.equalsIgnoreCase("insert"))
      {
        doInsert(con,table);
      }
      else
      if( task.equalsIgnoreCase("droptab"))
      {
        DropTable(con,table);
      }
	 
	// threads 1 and 3 hold their transaction open until the last user has started
	if(Integer.parseInt(threadID.trim())==1  ||
	   Integer.parseInt(threadID.trim())==3 )
	{
	  logMessage("Stay here til last thread start");
	  // sleep here til last thread starts
	  while(!lastuserflag)
	   {
	     try
	     {
	 	  Thread.sleep(10000);
	     }
	     catch(Exception sleepE)
	     {
	     }
	   }
	  logMessage("Last user has already started");
	}

     // wait for some time
     try
     {
       // Gives concurrent threads time to run into any locks held here before the state is
       // captured.
       Thread.sleep( 10000 );
     }
     catch ( Exception sleepE )
     {
     }
     
     // check promon before calling end
     logMessage("Check promon before ending transaction to release schema lock");
     // Runs while this thread's transaction is still open; thread "2" writes promon2.log.
     RunUtility("promon"+threadID.trim()+".log");
     
     // end the transaction
     if(contype.equalsIgnoreCase("xa"))
     {
       // Ends the XA branch through end, prepare and then commit or rollback.
       endXaTran(xaRes,xid,commitFlag);
     }
     else
     {
       endRegTran(con,commitFlag);	
     }
      
	 // end of test specific code
     } // try block
     

     // Handle all sql errors here
     catch (SQLException ex)
     {
        // Reporting only; execution continues to the rendezvous so the other threads are not held
        // up.
        System.out.println("Thread " + threadID + 
                           " failed while " + phase +
                           " - message: " + ex.getMessage());

        logMessage("SQL Exception received while "+ phase);
        logMessage("SQLState: "   + ex.getSQLState());
        logMessage("Message:  "   + ex.getMessage());
        logMessage("Error Code:   "   + ex.getErrorCode());
     }     
  
     // catch exceptions related to class 
     catch (ClassNotFoundException fex)
     {
       System.out.println("Unable to instantiate JDBC driver");
       logMessage("Unable to instantiate JDBC driver");
     }
	 catch (XAException xe)
     {
       System.out.println("XAException received at " + phase);
       logMessage("XAException received at " + phase);
       xe.printStackTrace();
     }
      
    // catch any other exception  
     catch (Exception e)
     {
       System.out.println("Unexpected exception received at " + phase);
       logMessage("Unexpected exception received at " + phase);
       e.printStackTrace();
     }
	 

     // wait for all threads to come here before closing the connections
     logMessage("Rundezvous before disconnecting");
     // No thread closes its connection until all threads have ended their transactions or failed.
     syncPoint.rendezvous();

     try
     {
	    phase = "Close the connection";
        // If connecting failed, con is null and the resulting exception is caught by the generic
        // handler below.
        con.close();
     }
     // handle all sql errors here
     catch (SQLException ex)
     {
       System.out.println("Thread " + threadID + 
                          " failed while " + phase +
                          " - message: " + ex.getMessage());

       logMessage("SQL Exception received while "+ phase);
       logMessage("SQLState: "   + ex.getSQLState());
       logMessage("Message:  "   + ex.getMessage());
       logMessage("Error Code:   "   + ex.getErrorCode());
      }   
     /* catch other exceptions here */
     catch (Exception e)
     {
       System.out.println("Unexpected exception received");
       logMessage("Unexpected exception received");
       e.printStackTrace();
     }

     // done with test
     logMessage("disconnect");
     
     // A final rendezvous after disconnecting, then this thread leaves the synchronization point.
     syncPoint.rendezvous();   
     syncPoint.leave();  
     
       synchronized ( syncObj )
       {
         /* do only once from one thread; only needed if a datasource was bound */
         if ( unbindingDone == false && helper != null )
         {
           try
           {
             logMessage("Unbind datasource");
             // Removes the data source bound under dbname; unbindingDone then stops later threads
             // from repeating it.
             helper.unbindSources(dbname);
             
             unbindingDone = true;
           }
           catch (NamingException ne)
           {
             logMessage("Naming exception unbind DataSource");
             // unbindingDone remains false, so the next thread through this lock tries the unbind
             // again.
             return;
           }
         }
       }
    } // valid inputs section

    // invalid inputs
    else
    {
     // Each check below appends the name of one missing parameter, so the message lists all that
     // were absent.
     String errorString = "sqlencryptverify1 - missing parameters:";
     
     if (username.equals("") ==  true)
        errorString += " username";

     if (dbname.equals("")  ==  true)
        errorString += " dbname";

     if (hostname.equals("") ==  true)
        errorString += " hostname";

     if (service.equals("") ==  true)
        errorString += " service";

     if (table  ==  null)
        errorString += " table";

     if (task  ==  null)
        errorString += " task";

     if (contype  ==  null)
        errorString += " contype";

	 if (driverClass  ==  null)
        errorString += " driver";

	 if (url  ==  null)
        errorString += " url";

     System.out.println(errorString);
     logMessage(errorString);
     // Leaves without connecting so the other threads' rendezvous do not wait for this one.
     syncPoint.leave();
      
    }
  }
}
