/*
 * Runs one worker of a concurrency test in which every thread shares a single static connection
 * and reads the same parent/child join. Each thread joins syncPoint, checks its arguments, and
 * under mySem creates the shared connection only if no earlier thread has done so. It then runs
 * the join over four id ranges and logs each record. The static threadRunning holds the ID of the
 * thread that last read a record, so a thread that finds another ID there closes its result set
 * and the shared connection and exits. Early exits call syncPoint.leave, and finally releases
 * mySem whenever semHeld shows it is still held.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

/*
  1.  On start - each thread joins a synchronizing rendezvous point.
 
  2.  It requests (through a semaphore) the connection to the database.
      All clients immediately try to access the SAME TABLES in the database.
 
  3.  It performs a select query modifying one of the parameters for each
      iteration, and processes each record.
 
  4.  After each block of records it closes the ResultSet.
 
  5.  At the end, it closes the connection.
 
  6.  It then terminates.
 
 */
public class JBlock extends ThreadParent
{
   /**
    * Brackets both creation and closing of the static connection with down and up; semHeld records
    * whether this thread currently holds it.
    */
   static Semaphore mySem = new Semaphore();

   /**
    * Set by the first thread to pass the null check below and reused by every later thread, so
    * closing it closes it for all of them.
    */
   private static Connection con = null;  // We use a single connection for all the threads.
   /**
    * Empty until some thread reads its first record, then the ID of the last thread to read one;
    * each row compares it with this thread's ID.
    */
   private static String threadRunning = "";

   static Rendezvous syncPoint = new Rendezvous();

   public JBlock ()
   {
   }
   
   public void run()
   {
      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      String phase = "";
      boolean semHeld = false;
   
      syncPoint.join();
      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      dbname = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service = (String) argList.get("$service");

      // Pool mode needs only dbname to name the data source; direct mode also needs user, host and
      // service to build the URL. Empty strings count as missing.
      if(threadPoolFlag != true) {
        if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals(""))
        {
          String errorString = "JBlock - missing parameters:";
          if (username.equals(""))
            errorString = errorString + " username";
          if (dbname.equals(""))
            errorString = errorString + " dbname";
          if (hostname.equals(""))
            errorString = errorString + " hostname";
          if (service.equals(""))
            errorString = errorString + " service";
          System.out.println(errorString);
          logMessage(errorString);
          syncPoint.leave();
          return;
        }
      } else {
        if (dbname.equals("")) {
          System.out.println("JBlock - missing parameters: dbname");
          logMessage("JBlock - missing parameters: dbname");
          syncPoint.leave();
          return;
        }
      }

      try
      {
         mySem.down();
         semHeld = true;
   
         // Tested while the semaphore is held, so only one thread creates the connection and
         // threads arriving later skip creation.
         if (con == null)
         {
            if(threadPoolFlag != true) {
              String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
              // Host, service and database are joined with colons, e.g. host h1, service 5000 and
              // dbname d give a URL ending in ":h1:5000:d".
              String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;
              Class.forName(driver);
              phase = "creating connection";
              con = DriverManager.getConnection(URL, username, password);
              System.out.println("Thread " + threadID + " created a connection");
              logMessage("Thread " + threadID + " created a connection");
            } 

            else {
      		  Hashtable env = new Hashtable(11);
      		  // Pool mode reads the data source from a file-system JNDI context rooted at the
      		  // working directory, bound as dbname plus "cp", e.g. "salescp" for dbname "sales".
      		  env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
      		  env.put(Context.PROVIDER_URL, "file:.");

              try {
                DirContext ctx = new InitialDirContext(env);
                PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup(dbname + "cp");

                phase = "creating connection";
                con = cpds.getConnection();
                System.out.println("Thread " + threadID + " created a connection");
                logMessage("Thread " + threadID + " created a connection");
              ctx.close();
              } catch (NamingException e) {
                System.out.println("PooledConnectionDataSource lookup failed");
                logMessage("PooledConnectionDataSource lookup failed");
                syncPoint.leave();
                return;
              }
			}
         }
   
         // Released before querying, so threads run their reads on the shared connection at the
         // same time.
         mySem.up();
         semHeld = false;

         int t;

         phase = "preparing statement";
         PreparedStatement pst = con.prepareStatement ("select * from parent, child where parent.v1 = child.f1 and parent.v1 >= ? and parent.v1 <= ?",
                                                       ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

         // Passes i = 1 to 4 bind the ranges 1–100, 101–200, 201–300 and 301–400 on parent.v1;
         // e.g. i = 3 binds 201 and 300.
         for (int i = 1; i < 5; i++)
         {
            phase = "creating result set";
            pst.setInt(1,((i-1)*100) + 1);
            pst.setInt(2,i * 100);
            ResultSet rs = pst.executeQuery ();
   
            while (rs.next())
            {
               phase = "reading result set";
   
               t = rs.getInt(1);
               logMessage("Record: " + t);
               // Triggers when another thread recorded a row since this thread's last one; the
               // very first row of the run finds the field empty and passes.
               if (!threadRunning.equals(threadID) && (!threadRunning.equals("")))
               {
                  System.out.println("Multiple threads accessing the same code - thread exiting!!!");
                  logMessage("Multiple threads accessing the same code - thread exiting!!!");
                  phase = "closing result set";
                  rs.close();
                  phase = "closing connection";
                  con.close();
                  syncPoint.leave();
                  return;
               }
               pause();
               // Set after pause, so another thread that checks during this pause sees this
               // thread's ID and exits.
               threadRunning = threadID;
            }
            phase = "closing result set";
            rs.close ();
         }
         
         phase = "closing connection";
         // Closed under the semaphore and only if still open, since another thread may already
         // have closed the shared connection.
         mySem.down();
         semHeld = true;
         if (!con.isClosed())
            con.close();
         mySem.up();
         semHeld = false;
      }
      catch (SQLException ex) 
      {
         System.out.println("Thread " + threadID + " failed " + phase);
         System.out.println("Message:  " + ex.getMessage ());
         logMessage("Failed " + phase);
         logMessage("SQLState:   " + ex.getSQLState ());
         logMessage("Message:    " + ex.getMessage ());
         logMessage("Error code: " + ex.getErrorCode ());
         syncPoint.leave();
         return;
      }
      catch (ClassNotFoundException fex)
      {
         System.out.println("Unable to instantiate JDBC driver");
         logMessage("Unable to instantiate JDBC driver");
         syncPoint.leave();
         return;
      }
      catch (Exception e)
      {
         System.out.println("Unexpected exception received");
         logMessage("Unexpected exception received");
         e.printStackTrace ();
         syncPoint.leave();
         return;
      }
      finally
      {
         // Releases the semaphore only when an exception left it held; each normal up clears
         // semHeld right after, so it is not released twice.
         if (semHeld)
            mySem.up();
      }
   }
}
