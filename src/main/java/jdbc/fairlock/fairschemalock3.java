/*
 * Runs one thread of a multi-threaded lock test: each thread reads its settings from argList,
 * opens a regular JDBC connection or an XA connection, then waits at syncPoint until every thread
 * has connected. Threads then start work one after another in thread ID order, inserting three
 * rows or dropping a table inside an open transaction. While those transactions are still open, an
 * external utility script captures lock state, and thread 1 also runs a script that disconnects
 * users. Each thread then commits or rolls back, meets the others again and closes its connection.
 * Static fields are shared by all threads, with syncObj guarding the one-time DataSource binding,
 * the utility runs and the final unbinding.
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

// test fair locking when several users insert into or drop the same table,
// including getting the lock on the schema table
public class fairschemalock3 extends ThreadParent
    {
    /**
     * Every thread joins this in the constructor and later meets here three times: after
     * connecting, before closing, and after closing; every exit path out of run() calls leave().
     */
    static Rendezvous syncPoint = new Rendezvous(); 
    /**
     * Only insert threads whose ID is not 1 use this; they join after connecting, meet here after
     * inserting, and leave at the end.
     */
    static Rendezvous syncInsPoint1 = new Rendezvous(); 
    /**
     * Set to true by any thread given a "lastuser" argument once its staggered sleep ends; thread
     * 1 polls it before running the utility.
     */
    static boolean lastuserflag = false;
    static Integer lastuserflagSync = new Integer(0);
	/**
	 * Guarded by syncObj; when true, insert threads skip the utility run because another insert
	 * thread has already captured it.
	 */
	static boolean skippromon = false;
    /**
     * Monitor for bindingDone, unbindingDone, helper creation and skippromon, and it also makes
     * utility runs happen one thread at a time.
     */
    final static Integer syncObj = new Integer(0);
    static boolean bindingDone = false;
    static boolean unbindingDone = false;
    /**
     * Created by the first XA thread that enters the binding block; later XA threads reuse the
     * same instance to get connections and Xids.
     */
    static JTAHelper helper = null;

    /**
     * Joins syncPoint when the object is built, so each thread is already a member before its
     * run() reaches the first rendezvous.
     */
    public fairschemalock3()
        {     
        syncPoint.join();
        }
    /**
     * Launches the disconnect script with logfile as its argument: killuser.bat from the working
     * directory on Windows, otherwise ./killuser.sh relative to it. exec does not wait for the
     * script, so the fixed 10-second sleep gives it time to act. Launch failures are logged and
     * swallowed, and the sleep still happens.
     */
    public void DisConnectUser(String logfile)
        {
        Process p = null;
        String subphase = "";
        String os = "";
        String pathname = "";

        // Launch disconnect user
        try 
            {
            os = System.getProperty("os.name").toLowerCase();
            // Any OS name that contains "win" after lowercasing takes the batch-file branch.
            if (os.indexOf("win") >= 0)
                {
                subphase = "Run the script killuser.bat";
                logMessage("launch command killuser.bat");
                pathname = System.getProperty("user.dir");
                p = Runtime.getRuntime().exec(pathname + File.separatorChar + "killuser.bat " + logfile);
                logMessage("done command killuser.bat");
                }
            else
                {
                subphase = "Run the script killuser.sh";
                logMessage("launch command killuser.sh");
                p = Runtime.getRuntime().exec("./killuser.sh " + logfile);
                logMessage("done command killuser.sh");
                }
            }
        catch(Exception e )
            {
            logMessage("DisConnectUser, Unexpected exception when" + subphase);
            System.out.println("DisConnectUser, Unexpected exception when" + subphase);
            e.printStackTrace();
            }
        logMessage("Done running killuser");    
        // Let promon to finish up processing
        try
            {Thread.sleep(10000);}
        catch(Exception sleepE){}
        }
    /**
     * Same launch pattern as DisConnectUser, but runs the runutil script so that its output goes
     * to logfile. It is called while the caller's transaction is still open, so the capture shows
     * the locks that are held and waited on at that moment.
     */
    public void RunUtility(String logfile)
        {
        Process p = null;
        String subphase = "";
        String os = "";
        String pathname = "";

        // Launch promon utility and save the result to logfile
        try 
            {
            os = System.getProperty("os.name").toLowerCase();
            if (os.indexOf("win") >= 0)
                {
                subphase = "Run the script runutil.bat";
                logMessage("launch command runutil.bat");
                pathname = System.getProperty("user.dir");
                p = Runtime.getRuntime().exec(pathname + File.separatorChar + "runutil.bat " + logfile);
                logMessage("done command runutil.bat");
                }
            else
                {
                subphase = "Run the script runutil.sh";
                logMessage("launch command runutil.sh");
                p = Runtime.getRuntime().exec("./runutil.sh " + logfile);
                logMessage("done command runutil.sh");
                }
            }
        catch(Exception e )
            {
            logMessage("RunUtility, Unexpected exception when" + subphase);
            System.out.println("RunUtility, Unexpected exception when" + subphase);
            e.printStackTrace();
            }
        logMessage("Done running promon");    
        // Let promon to finish up processing
        try
            {Thread.sleep(10000);}
        catch(Exception sleepE){}
        }
        /**
         * Inserts the rows (1,"xxx1"), (2,"xxx2") and (3,"xxx3") through one prepared statement,
         * so the table must take an int and a string column. Autocommit is off, so the rows stay
         * in the caller's open transaction until endRegTran or endXaTran. SQL errors are logged
         * and not rethrown, so run() goes on to the utility and ends the transaction even when the
         * insert failed.
         */
        public void doInsert(Connection con, String table)
            {
        String subphase = "";
        PreparedStatement pst = null;  
    
        try
            {    
            logMessage("Prepare statement to insert");
            subphase = "prepare statement to insert";
            // The table name is joined directly into the SQL text; only the two values are bound
            // as parameters.
            pst = con.prepareStatement("insert into " + table + " values(?,?)");
            for (int i=1; i <= 3; i++)
                {
                logMessage("Set values");
                subphase = "set values";
                pst.setInt(1,i); 
                pst.setString(2,"xxx"+ Integer.toString(i));       
                
                logMessage("Execute statement to insert");
                subphase = "execute statement to insert";
                pst.executeUpdate();
                }    
            logMessage("Close statement");
            subphase = "close statement";
            pst.close();
            }     
        catch (SQLException ex)
            {
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: "     + ex.getSQLState());
            logMessage("Message:  "     + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            }
        catch(Exception e )        
            {
            logMessage("Unexpected exception when" + subphase);
	        }
        }
        /**
         * Drops the table inside the caller's open transaction, so the drop is held until the
         * transaction ends; errors are logged and swallowed, the same as in doInsert.
         */
        public void DropTable(Connection con, String table)
            {
        String subphase = "";
        PreparedStatement pst = null;  
    
        try
            {    
            logMessage("Prepare statement to drop table");
            subphase = "prepare statement to drop";
            pst = con.prepareStatement("drop table " + table);
                
            logMessage("Execute statement to drop table");
            subphase = "execute statement to drop";
            pst.executeUpdate();

            logMessage("Close statement");
            subphase = "close statement";
            pst.close();
            }     
        catch (SQLException ex)
            {
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: "     + ex.getSQLState());
            logMessage("Message:  "     + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            }
        catch(Exception e )        
            {
            logMessage("Unexpected exception when" + subphase);
	        }
            }
    /**
     * Commits when commitFlag is true, otherwise rolls back; subphase only labels which of the two
     * failed in the log.
     */
    public void endRegTran(Connection con, boolean commitFlag)
        {
        String subphase = null;

        try
            {
            if (commitFlag)
                {
                subphase = "Commit the work";
                con.commit();
            logMessage("Done commit");
                }
            else
                {
                subphase = "Rollback the work";
                con.rollback();
            logMessage("Done rollback");
                }
            } 
        catch (SQLException ex)
            {
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: "     + ex.getSQLState());
            logMessage("Message:  "     + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            }  
        }
/**
 * Finishes the XA branch in the order XA requires: end with TMSUCCESS, then prepare, then commit
 * or roll back. An XAException at any step is logged and the remaining steps are skipped.
 */
public void endXaTran(XAResource xaRes, Xid xid, boolean commitFlag)
    {
        String subphase = null;
    
        try
            {
            subphase = "End XA resource";
            logMessage("End resource transaction");
            xaRes.end(xid, XAResource.TMSUCCESS);
    
            subphase = "Preapre XA resource";
            logMessage("Prepare resource");
            xaRes.prepare(xid);
    
            if (commitFlag)
                {
                subphase = "Commit the work";
                // onePhase is false because the branch has already been prepared, so this is the
                // second phase of a two-phase commit.
                xaRes.commit(xid, false);
            logMessage("Done commit");
                }
            else
                {
                subphase = "Rollback the work";
                xaRes.rollback(xid);
            logMessage("Done rollback");
                }
            } 
        catch (XAException xe)
            {
            System.out.println("XAException received at " + subphase);
            logMessage("XAException received at " + subphase);
            xe.printStackTrace();
            }     
        }     
    /**
     * Reads parameters, connects, meets the other threads, does its task, captures lock state,
     * ends the transaction, meets again, closes and, for XA, unbinds. Failures inside the main try
     * still fall through to the later rendezvous calls, so the other threads are not left waiting.
     */
    public void run()
        {
        String username = null;
        String password = null;
        String hostname = null;
        String service  = null;
        String dbname   = null;
        String driverClass = null;
        String url = null;
        String table = null;
        String task = null;
        String til = null;
        String lastuserText = null;
        String commitText = null;
        String contype = null;
        
        XAConnection  xaCon = null;
        XAResource    xaRes = null;
        Xid            xid = null;

        Connection con = null;
        // Used when TIL is missing or empty.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        // Base unit for the staggered start; it is multiplied by the thread ID further down.
        int sleeptime = 5000;
        boolean commitFlag = false;
        String phase = "";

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
        
	// Any "commit" argument, whatever its value, selects commit; with no argument the work is
	// rolled back.
	if (commitText != null)
		commitFlag = true;
        // Unknown values make the thread leave syncPoint and return, so the remaining threads do
        // not wait for it. A missing or empty value keeps READ UNCOMMITTED.
        if (til == null)
            til = "";
        // Matching is case-insensitive, so "rc" and "RC" both give READ COMMITTED.
        if (til.equalsIgnoreCase("RU")) 
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        else
            if (til.equalsIgnoreCase("RC"))
                isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
            else
                if (til.equalsIgnoreCase("RR"))
                    isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
                else
                    if (til.equalsIgnoreCase("S"))
                        isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
                    else
                        if (!(til.equals("")))
                            {
                            System.out.println("Thread " + threadID + 
                                               "Invalid transaction isolation level " +
                                               "specified: " + til);
                            logMessage("Invalid transaction isolation level specified: " + til);
                            syncPoint.leave();
                            return;
                            }
                        else
			    {
                            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
                            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			    }

        // The four $-prefixed values are checked for being empty while the others are checked for
        // null; any hit logs every missing name, leaves syncPoint and returns.
        if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
            driverClass == null || url == null || table == null || task == null || contype == null)
            {
            String errorString = "sqlencryptverify1 - missing parameters:";        
            
            if (username.equals(""))
                errorString += " username";
            if (dbname.equals(""))
                errorString += " dbname";
            if (hostname.equals(""))
                errorString += " hostname";
            if (service.equals(""))
                errorString += " service";
            if (table == null)
                errorString += " table";
            if (task == null)
                errorString += " task";
            if (contype == null)
                errorString += " contype";
            if (driverClass == null)
                errorString += " driver";
            if (url == null)
                errorString += " url";

            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
            }
        // Only "xa" or "regular", in any case, is accepted; anything else leaves syncPoint and
        // returns before connecting.
        if (!(contype.equalsIgnoreCase("xa")) && !(contype.equalsIgnoreCase("regular"))) 
        	{
        	logMessage("Invalid connection type");
                syncPoint.leave();
        	return;
        	}
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);
        logMessage("Primary table: " + table);
        logMessage("task: " + task);
        logMessage("table: " + table);
        logMessage("Commit: " + commitFlag);
        logMessage("Connection type: " + contype);

        try
            {
	    if (contype.equalsIgnoreCase("regular"))
    		    {
      	            // Make sure the class for the driver is available
      	            Class.forName(driverClass);

      	            // create the  connection with proper isolation level
      	            phase = "creating connection";
       	            con = DriverManager.getConnection(url,username,password);
                    logMessage("IS CONNECTED using regular connection");
 
      	            phase = "set connection attributes";
      	            con.setTransactionIsolation (isolationLevel); 
      	            // Autocommit is off so that the insert or drop stays uncommitted, and its
      	            // locks stay held, until the utility has run.
      	            con.setAutoCommit(false); 
    		    }
	    else
                {
                // Only the first XA thread to get here binds the DataSource. bindingDone is set
                // only on success, so if binding fails that thread leaves and returns, and the
                // next XA thread tries again.
                synchronized (syncObj) 
                    {
                    if (bindingDone == false)
                        {
                        try
                            {
                            helper = new JTAHelper();
                            logMessage("Binding datasource");
                            helper.bindDataSource ("progress",dbname,hostname,service,username,password);
                            
                            // Turns on spy logging to xaspy.log for the bound DataSource.
                            helper.setDataSourceSpyAttributes ("progress", dbname,
                                                               "xaspy.log", true, 
                                                               true);
                            logMessage("Bound datasource");
                            bindingDone = true;
                            }
                        catch (NamingException ne)
                            {
                            logMessage("Naming exception binding DataSource");
                            System.out.println("Naming exception binding DataSource");
                            syncPoint.leave();
                            return;
                            }
                        catch(NumberFormatException nfe)
                            {
                            logMessage("Invalid numeric value supplied to DataSource");
                        System.out.println("Invalid numeric value supplied to DataSource");
                            syncPoint.leave();
                            return;
                            }
                        catch(IllegalArgumentException iae)
                            {
                            logMessage("Illegal argument supplied to DataSource");
                        System.out.println("Illegal argument supplied to DataSource");
                            syncPoint.leave();
                            return;
                            }
                        }
                    } 
    		// create the  xa connection with proper isolation level
                xaCon = helper.getXAConnection(dbname);
                	    
                phase = "creating  connection from xa connection";
                con = xaCon.getConnection();        
                logMessage("IS CONNECTED using xa connection"); 
                	
                phase = "set connection attributes";
      	        con.setTransactionIsolation (isolationLevel); 
      	        con.setAutoCommit(false); 
                	
	        phase = "creating xa resource";
	    	xaRes = xaCon.getXAResource();
    	    
        	phase = "get xid";            
            	// The Xid is built from the numeric thread ID and dbname; a thread ID that is not
            	// numeric throws NumberFormatException, which the generic handler catches.
            	xid = helper.getXid(Integer.parseInt(threadID.trim()), dbname);          	
	    }  
            
	    // Logs the isolation level the driver actually applied, which can differ from the one
	    // requested.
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
                     
            logMessage("All threads rendezvous after connecting");
            // No thread starts its task until every thread that joined syncPoint has connected or
            // left.
            syncPoint.rendezvous();
            // Insert threads other than 1 join syncInsPoint1 here, before any of them can reach
            // its post-insert rendezvous.
            if (task.equalsIgnoreCase("insert") && Integer.parseInt(threadID.trim()) != 1)
               {
                logMessage("join in syncInsPoint1");
                syncInsPoint1.join();
               }
            
            // sleep according to thread ID
            sleeptime = Integer.parseInt(threadID.trim())*sleeptime;
            logMessage("Sleep for " + sleeptime + " miliseconds");
            try
			{Thread.sleep(sleeptime);}
            catch(Exception sleepE){}  
            logMessage("Awake from sleep after " + sleeptime + " miliseconds");


        // The flag is set after the staggered sleep, so thread 1 learns that the thread carrying
        // "lastuser" has started.
        if (lastuserText != null) 
            synchronized(lastuserflagSync)
                 { 
                 logMessage("Set lasuserflag to true"); 
                 lastuserflag = true;
                 }          

	    phase = "start resource";            
            // The XA branch is started right before the work, so the insert or drop runs inside
            // the global transaction.
            if (contype.equalsIgnoreCase("xa"))
            	xaRes.start(xid, XAResource.TMNOFLAGS);

        if (task.equalsIgnoreCase("insert"))
           {
            doInsert(con, table);
            // Insert threads other than 1 wait here until every other member of syncInsPoint1 has
            // finished inserting; thread 1 does not wait.
            if (Integer.parseInt(threadID.trim()) != 1)
                {
                logMessage("rendezvous at syncInsPoint1 after inserting");
                syncInsPoint1.rendezvous();
                }
            }
       else
            if (task.equalsIgnoreCase("droptab")) 
                DropTable(con, table);
        // Make sure we get to promon 
        if (Integer.parseInt(threadID.trim()) == 1)
           {
           logMessage("Stay here til last thread start");
           while(lastuserflag == false)
              {
	          try
			      {Thread.sleep(10000);}
                  catch(Exception sleepE){}
              }
           logMessage("Last user has already started");
           }
          // sleep before calling promon 
            try
	         {Thread.sleep(10000);}
             catch(Exception sleepE){}  

        // Utility runs are serialized under syncObj. A droptab thread always runs it and resets
        // skippromon, while an insert thread runs it only if skippromon is false and then sets it.
        // For example, after one insert thread captures, a second insert thread skips, but a
        // droptab thread in between makes the next insert thread capture again.
        synchronized (syncObj)
          {
           if (task.equalsIgnoreCase("droptab")) 
              {
               logMessage("Check promon before ending transaction to release schema lock");
               RunUtility("promon" + threadID.trim()+ ".log");
               skippromon = false;
              }  
           else
		      {
               if (skippromon == false)
                  { 
                   logMessage("Check promon before ending transaction to release schema lock");
                   RunUtility("promon" + threadID.trim()+ ".log");
                   skippromon = true;
                  }
		      }
          }
           
	    // Thread 1 runs the disconnect script while its own transaction is still open, after its
	    // utility capture.
	    if (Integer.parseInt(threadID.trim()) == 1)
	        {
            logMessage("Call promon to disconnect threads 9, 15, 21");
   	        DisConnectUser("discon.log");
	        }	
        // The transaction ends only after the lock state has been captured, so the capture sees
        // the locks still held.
        if (contype.equalsIgnoreCase("xa"))
		    endXaTran(xaRes, xid, commitFlag);
	    else
	        endRegTran(con, commitFlag);
            }
        catch(SQLException ex)
            {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: "     + ex.getSQLState());
            logMessage("Message:  "     + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            }
        catch(ClassNotFoundException fex)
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
        catch(Exception e )
            {
            System.out.println("Unexpected exception received at " + phase);
            logMessage("Unexpected exception received at " + phase);
            e.printStackTrace();
            }            

        logMessage("Rundezvous before disconnecting");
        // No thread closes its connection until every thread has finished its transaction or
        // failed.
        syncPoint.rendezvous();         
        try 
            {
            phase = "Close the connection";
            // If connecting failed, con is still null; the resulting exception is caught by the
            // generic handler below.
            con.close();
            } 
        catch (SQLException ex)  
		    {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: "     + ex.getSQLState());
            logMessage("Message:  "     + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
		    }  
        catch(Exception e )
		    {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
		    }

        logMessage("disconnect");
        // Third meeting, after every thread has closed; each thread then leaves so later
        // rendezvous calls stop counting it.
        syncPoint.rendezvous();
        logMessage("leave syncPoint");
        syncPoint.leave();
        // Matches the join made after connecting: only insert threads whose ID is not 1 were
        // members of syncInsPoint1.
        if (task.equalsIgnoreCase("insert") && Integer.parseInt(threadID.trim()) != 1)
            {
            logMessage("leave syncInsPoint1");
            syncInsPoint1.leave();
            }
        // Only the first XA thread to get here unbinds the DataSource; unbindingDone is set only
        // on success, so after a failure the next XA thread tries again.
        if (contype.equalsIgnoreCase("xa"))
            {
            synchronized (syncObj)
                {
                if (unbindingDone == false)
                    {
                    try
                        {
                        logMessage("Unbind datasource");
                        helper.unbindSources(dbname);
                        unbindingDone = true;
                        }
                    catch (NamingException ne)
                        {
                        logMessage("Naming exception unbind DataSource");
                        }
                    }
                }
            }
        }
    }
