/*
 * Runs one worker thread of a multi-thread database test. Each thread reads its settings from
 * argList and opens either a plain JDBC connection or an XA connection from a data source bound
 * through a shared JTAHelper. It then inserts rows into a table or drops it inside an open
 * transaction. Threads are staggered by sleeps proportional to their numeric thread ID and meet on
 * the static Rendezvous objects. While each transaction is still open, an external runutil script
 * writing a promon log is launched under the syncObj lock, and the transaction is then committed
 * or rolled back. Static flags shared by all threads keep data source binding and unbinding from
 * being repeated once they succeed.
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

/**
 * Each instance is one worker; its thread ID, argument map and log come from ThreadParent, and run
 * holds the whole test sequence.
 */
public class fairschemalock2 extends ThreadParent
{
   // Class variables
   static Rendezvous syncPoint =  new Rendezvous ();
   /**
    * Only threads whose task is insert join this point, and they meet on it again after their
    * inserts, so they wait for one another and not for drop-table threads.
    */
   static Rendezvous syncInsPoint1 =  new Rendezvous ();
   /**
    * Set to true by any thread given a lastuser argument once its staggered sleep ends; thread 1
    * polls it before moving on.
    */
   static boolean lastuserflag = false;
   static Integer lastuserflagSync = new Integer (0);
   /**
    * Shared across threads under syncObj: a non-droptab thread runs the utility only while this is
    * false and then sets it, while a droptab thread always runs it and clears it again.
    */
   static boolean skippromon = false;
   /**
    * Serializes datasource binding, the promon step and unbinding across all threads.
    */
   static final Integer syncObj = new Integer(0);
   /**
    * Set only after a bind succeeds, so a thread that fails binding leaves it false and the next
    * XA thread tries again.
    */
   static boolean bindingDone = false;
   static boolean unbindingDone = false;
   /**
    * Created by the first XA thread that binds and reused by every later XA thread for
    * connections, Xids and unbinding.
    */
   static JTAHelper helper = null;

   public fairschemalock2()
   {
      // Joins syncPoint on construction; every exit from run, including the early returns on bad
      // arguments, later calls syncPoint.leave to balance it.
      syncPoint.join();
   }

   // Run runutil.bat/sh to run promon to check for schema locks
   public void RunUtility (String logfile)
   {
      Process p = null;
      String subphase = "";
      String os = "";
      String pathname = "";

      try
      {
         // Any os.name containing "win" after lowercasing picks the .bat under user.dir; every
         // other system runs ./runutil.sh from the current working directory.
         os = System.getProperty("os.name").toLowerCase();
         if (os.indexOf("win") >= 0) // windows-based system
         {
            subphase = "Run the script runutil.bat";
            logMessage("launch command runutil.bat");
            pathname = System.getProperty("user.dir");
            // The log file name is appended after a space, so it reaches the script as its single
            // argument.
            p = Runtime.getRuntime().exec(pathname + File.separatorChar + "runutil.bat " + logfile);
            logMessage("done command runutil.bat");
         }
         else //unix-based system
         {
            subphase = "Run the script runutil.sh";
            logMessage("launch command runutil.sh");
            p = Runtime.getRuntime().exec("./runutil.sh " + logfile);
            logMessage("done command runutil.sh");
         }
     }
     catch(Exception e)
     {
        // A launch failure is only logged; the method still falls through to the fixed sleep
        // below.
        logMessage("RunUtility, Unexpected exception when" + subphase);
        System.out.println("RunUtility, Unexpected exception when" + subphase);
        e.printStackTrace();
     }
      logMessage("Done running promon");
      // The launched process is never waited on; instead the caller is held for 10 seconds, and
      // since callers hold syncObj this also keeps other threads out of the promon step meanwhile.
      try { Thread.sleep(10000); } catch (Exception sleepE) {}
   }

   /**
    * Inserts rows (1,"xxx1"), (2,"xxx2"), (3,"xxx3") through one reused prepared statement;
    * nothing is committed here, so the rows stay in the caller's open transaction.
    */
   public void doInsert(Connection con, String table)
   {
      String subphase = "";
      PreparedStatement pst = null;

      try
      {
         logMessage("Prepare statement to insert");
         subphase = "prepare statement to insert";
         // The table name is concatenated into the SQL, so it must be a valid identifier; only the
         // two column values are bound.
         pst = con.prepareStatement("insert into "+table+" values(?,?)");

         for (int i=1; i <= 3; i++)
         {
            logMessage("Set values");
            subphase = "set values";
            pst.setInt(1, i);
            pst.setString(2, "xxx" + Integer.toString(i));

            logMessage("Execute statement to insert");
            subphase = "execute statement to insert";
            pst.executeUpdate();
         }

         logMessage("Close statement");
         subphase = "close statement";
         pst.close();
      }
      catch(SQLException ex)
      {
         // SQL errors are logged and swallowed, so run carries on to the rendezvous and
         // transaction end as if the inserts had succeeded.
         logMessage("SQL Exception received while " + subphase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch(Exception e)
      {
         logMessage("Unexpected exception when" + subphase);
      }
   }

   /**
    * Drops the table on the caller's connection with auto-commit off, so the statement runs inside
    * the transaction that run later ends.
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
      catch(SQLException ex)
      {
         logMessage("SQL Exception received while " + subphase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      }
      catch(Exception e)
      {
         logMessage("Unexpected exception when" + subphase);
      }
   }

   /**
    * Ends a non-XA transaction on the connection; commitFlag comes from whether a commit argument
    * was given at all.
    */
   public void endRegTran (Connection con, boolean commitFlag)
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
      catch(SQLException ex)
      {
         logMessage("SQL Exception received while " + subphase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      }
   }

   /**
    * Ends the XA branch started in run; the order end, prepare, then commit or rollback is
    * required by XAResource, and the false argument to commit requests two-phase commit after the
    * prepare.
    */
   public void endXaTran (XAResource xaRes, Xid xid, boolean commitFlag)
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
         // Any XAException stops the sequence at that step, so a failed prepare is never followed
         // by commit or rollback here.
         System.out.println("XAException received at " + subphase);
         logMessage("XAException received at " + subphase);
         xe.printStackTrace();
      }
   }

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
      String til = null;    // transaction isolation level
      String lastuserText = null;
      String commitText = null;
      String contype = null;

      XAConnection xaCon = null;
      XAResource xaRes = null;
      Xid xid = null;
      Connection con = null;
      // Used when TIL is absent; an unrecognized TIL ends the thread instead.
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      // Base delay in milliseconds, later multiplied by the thread number.
      int sleeptime = 50 * 1000;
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

      // Any value, even "false", turns commit on; only a missing commit argument leads to
      // rollback.
      if (commitText != null)
      {
         commitFlag = true;
      }

      // Determine transaction isolation level for connection(s)
      if (til == null)
      {
         // A missing TIL becomes empty so it falls through to the not-specified message and keeps
         // READ UNCOMMITTED.
         til = "";
      }
      // Codes are matched case-insensitively, so "rc" and "RC" both give READ_COMMITTED.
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
      else
      {
         if (!til.equals(""))
         {
            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            // Leaves syncPoint before returning to balance the constructor's join.
            syncPoint.leave();
            return;
         }
         else
         {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
         }
      }

      // check parameters supplied
      if (username.equals("") || dbname.equals("") || hostname.equals("") ||
          service.equals("") || driverClass == null || url == null ||
          table == null || task == null || contype == null)
      {
         // Builds one message naming every missing parameter; username, dbname, host and service
         // count as missing when empty, the rest when null.
         String errorString = "sqlencryptverify1 - missing parameters:";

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
         if (table == null)
         {
            errorString = errorString + " table";
         }
         if (task == null)
         {
            errorString = errorString + " task";
         }
         if (contype == null)
         {
            errorString = errorString + " contype";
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
         syncPoint.leave();
         return ;
      }

      // Only "xa" or "regular" (any case) is accepted; anything else leaves syncPoint and stops
      // the thread.
      if (contype.equalsIgnoreCase("xa") || contype.equalsIgnoreCase("regular"))
      {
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
      }
      else
      {
         logMessage("Invalid connection type");
         syncPoint.leave();
         return;
      }

      try
      {
         // Instantiate the JDBC driver
         if (contype.equalsIgnoreCase("regular"))
         {
            Class.forName(driverClass);

            // Create the connection object
            phase = "creating connection";
            con = DriverManager.getConnection(url, username, password);
            logMessage("IS CONNECTED using regular connection");

            // Set connection attributes
            phase = "set connection attributes";
            con.setTransactionIsolation (isolationLevel);
            // Auto-commit off keeps the inserts or the drop open until endRegTran or endXaTran
            // ends the transaction.
            con.setAutoCommit(false);
         }
         else   // use JTA helper class
         {
            // Holding syncObj means only one thread binds the data source; later XA threads see
            // bindingDone and skip straight to getting a connection.
            synchronized (syncObj)
            {
               if (bindingDone == false)
               {
                  try
                  {
                     helper = new JTAHelper();
                     logMessage("Binding datasource");
                     helper.bindDataSource("progress", dbname, hostname, service, username, password);
                     helper.setDataSourceSpyAttributes ("progress", dbname, "xaspy.log", true, true);
                     logMessage("Bound datasource");
                     bindingDone = true;
                  }
                  catch (NamingException ne)
                  {
                     logMessage("Naming exception binding DataSource");
                     System.out.println("Naming exception binding DataSource");
                     syncPoint.leave();
                     return ;
                  }
                  catch (NumberFormatException nfe)
                  {
                     logMessage("Invalid numeric value supplied to DataSource");
                     System.out.println("Invalid numeric value supplied to DataSource");
                     syncPoint.leave();
                     return ;
                  }
                  catch (IllegalArgumentException iae)
                  {
                     logMessage("Illegal argument supplied to DataSource");
                     System.out.println("Illegal argument supplied to DataSource");
                     syncPoint.leave();
                     return ;
                  }
               }
            }

            // Get xa connection
            xaCon = helper.getXAConnection (dbname);

            // Get connection from xa connection
            phase = "creating  connection from xa connection";
            // The logical connection comes from the pooled XA connection, while the XAResource
            // below from the same XAConnection controls its transaction.
            con = xaCon.getConnection();
            logMessage("IS CONNECTED using xa connection");

            // Set connection attributes
            phase = "set connection attributes";
            con.setTransactionIsolation (isolationLevel);
            con.setAutoCommit(false);

            // Get XA resource
            phase = "creating xa resource";
            xaRes = xaCon.getXAResource();

            // Get JTA Xid object
            phase = "get xid";
            // The Xid is built from the thread number, so threadID must parse as an integer after
            // trimming, giving each thread its own transaction branch.
            xid = helper.getXid (Integer.parseInt(threadID.trim()), dbname);
         }

         // Check the transaction isolation level
         int currentTIL = con.getTransactionIsolation ();
         // Logs the isolation level the connection actually reports, which may differ from the one
         // requested.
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
         }

         logMessage("All threads rendezvous after connecting");
         // Every thread, whatever its task or connection type, meets here after connecting.
         syncPoint.rendezvous();

         if (task.equalsIgnoreCase("insert"))
         {
            logMessage("join in syncInsPoint1");
            syncInsPoint1.join();
         }

         // Sleep before proceeding
         sleeptime = Integer.parseInt(threadID.trim()) * sleeptime;
         // The delay scales with the thread number: thread "2" sleeps 2 * 50000 = 100000 ms,
         // thread "3" sleeps 150000 ms, so threads start their work one after another.
         logMessage("Sleep for " + sleeptime + " miliseconds");
         try { Thread.sleep(sleeptime); } catch (Exception sleepE) {}
         logMessage("Awake from sleep after " + sleeptime + " miliseconds");

         if (lastuserText != null)
         {
            synchronized (lastuserflagSync)
            {
               logMessage("Set lasuserflag to true");
               // Written under lastuserflagSync, while thread 1 reads it in its polling loop
               // below.
               lastuserflag = true;
            }
         }

         phase = "start resource";
         // The XA branch starts only after the staggered sleep, so every statement this thread
         // runs falls inside that branch.
         if (contype.equalsIgnoreCase("xa"))
         {
            logMessage("Start resource");
            xaRes.start(xid, XAResource.TMNOFLAGS);
            logMessage("Done resource");
         }

         if (task.equalsIgnoreCase("insert"))
         {
            logMessage("Start entering doInsert");
            doInsert(con, table);
            logMessage("rendezvous after inserting");
            // Insert threads wait here for each other's inserts before going on.
            syncInsPoint1.rendezvous();
         }
         else if (task.equalsIgnoreCase("droptab"))
         {
            // The drop waits an extra 5 seconds after the staggered sleep before running.
            try { Thread.sleep(5000); } catch (Exception sleepE) {}
            DropTable(con, table);
         }

         // Thread 1 alone blocks here, checking every 10 seconds until a lastuser thread has
         // woken, so its transaction stays open that long.
         if (Integer.parseInt(threadID.trim()) == 1)
         {
            logMessage("Stay here til last thread start");
            while (!lastuserflag)
            {
               try { Thread.sleep(10000); } catch (Exception sleepE) {}
            }
            logMessage("Last user has already started");
         }

         // A further 10-second pause keeps each transaction open before the promon step.
         try { Thread.sleep(10000); } catch (Exception sleepE) {}

         synchronized(syncObj)
         {
         	if (task.equalsIgnoreCase("droptab"))
         	{
            	logMessage("Check promon before ending transaction to release schema lock");
                    // Each thread writes its own log file, for example thread 3 writes
                    // promon3.log.
                    RunUtility("promon" + threadID.trim() + ".log");
         	   skippromon = false;
         	}
         	else
         	{
                  // Only the first non-droptab thread to arrive runs the utility; later ones skip
                  // it until a droptab thread clears skippromon.
                  if (!skippromon)
                  {
            	         logMessage("Check promon before ending transaction to release schema lock");
                        RunUtility ("promon" + threadID.trim() + ".log");
         	         skippromon = true;
         	} 
		} 
         }

         // The transaction is ended only after the promon step has run for this thread or been
         // skipped.
         if (contype.equalsIgnoreCase("xa"))
         {
            endXaTran (xaRes, xid, commitFlag);
         }
         else
         {
            endRegTran (con, commitFlag);
         }
      }
      catch (SQLException ex)
      {
         System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
         logMessage("SQL Exception received while " + phase);
         logMessage("SQLState: " + ex.getSQLState());
         logMessage("Message:  " + ex.getMessage());
         logMessage("Error Code:   " + ex.getErrorCode());
      }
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
      catch (Exception e)
      {
         System.out.println("Unexpected exception received at " + phase);
         logMessage("Unexpected exception received at " + phase);
         e.printStackTrace();
      }

      logMessage("Rundezvous before disconnecting");
      // All threads meet before any closes its connection.
      syncPoint.rendezvous();

      try
      {
         phase = "Close the connection";
         // For XA this closes the logical connection; its branch was already ended by endXaTran.
         con.close();
      }
      catch (SQLException ex)
      {
         System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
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

      // Synchronize before cleaning up
      logMessage("disconnect");
      // A final meeting after every thread has closed, before each leaves syncPoint.
      syncPoint.rendezvous();
      logMessage("leave syncPoint");
      syncPoint.leave();
      // Insert threads also leave syncInsPoint1, which they joined after connecting.
      if (task.equalsIgnoreCase("insert"))
         {
         logMessage("leave syncInsPoint1");
         syncInsPoint1.leave();
      }

      // Under syncObj the first XA thread to arrive unbinds the data source; unbindingDone stays
      // false on failure, so a later thread will try again.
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
                  return ;
               }
            }
         }
      }
   }
}
