/*
 * Measures how long each thread takes to open its own connection, then stores that time, and once
 * per run each server's memory use, in result tables. Threads join syncPoint when constructed,
 * increment runningThreadCount, validate arguments, time the connect and read every row of the
 * query table. After syncPoint.rendezvous they take mySem one at a time: each decrements the
 * count, reads server startup limits and its own user and server numbers, and inserts a timing
 * row. The thread that brings the count to zero also calls getServerMemory for each auto-started
 * server and inserts a memory row. The connection is closed before the semaphore is released.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

/*
  1.  On creation - each thread joins a synchronizing rendezvous point.
 
  2.  It requests its own connection to the database and times it.
 
  3.  It performs a select query on the given table and processes each
      record returned.
 
  4.  It then waits at the rendezvous point and, under a semaphore, records
      the connection time in the timing table.  The last thread also records
      the memory used by each server in the memory table.
 
  5.  At the end it closes the connection.
 
  6.  It then terminates.
 
 */

public class JCon1 extends ThreadParent
{
   /**
    * Serialises the recording phase, so each thread's decrement, zero test and inserts happen as
    * one step.
    */
   static Semaphore mySem = new Semaphore();

   static Rendezvous syncPoint = new Rendezvous();
   /**
    * Incremented under threadCountSync at the start of run and decremented under mySem; reaching 0
    * marks the last thread to record.
    */
   static int runningThreadCount = 0;
   /**
    * Serves as the lock object for the increment at the start of run.
    */
   static Integer threadCountSync = new Integer(0);

   public JCon1 ()
   {
     // Joining here rather than in run enrols each thread at creation, before its run begins.
     syncPoint.join();
   }
   
   /**
    * Returns a process's memory in bytes, read from the second line of ps -l output, or 0 when the
    * OS is not listed, the token cannot be parsed or ps fails. tokenNumber is the 1-based column
    * of the size field in that line.
    */
   public int getServerMemory (int serverPID) {

     String osname = System.getProperty("os.name");
     String responseLine = null;
     int tokenNumber = -1;
     String memoryUsage = null;
     float floatMem = 0;
     int memoryInBytes = 0;
     int memoryFactor = 1024;

     Runtime rt = Runtime.getRuntime(); 
     BufferedReader myMessageReader = null;
     Process process = null;

     try {

        // Column 10 on these Unix names; the two OSF names below use the same column.
        if(osname.equals("Solaris") || osname.equals("SunOS") ||
           osname.equals("HP-UX") || osname.equals("AIX") ||
           osname.equals("Linux"))
        {

           tokenNumber = 10;

        }

        if(osname.equals("Compaq's Digital UNIX") || osname.equals("OSF1"))
        {

           tokenNumber = 10;

        }

        if(osname.equals("Windows 2000") || osname.equals("Windows NT")) 
        {

           // Column 6 for the two listed Windows names.
           tokenNumber = 6;

        }

        if(tokenNumber == -1) {

           System.out.println("Memory usage unavailable on " + osname);
           logMessage("Memory usage unavailable on " + osname);
           return 0;

        }

        // Needs a ps command on the path; the PID is appended as given.
        process = rt.exec("ps -l -p " + serverPID);

        try {

           myMessageReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

           // Discards the ps header line so the next read gets the process's own row.
           myMessageReader.readLine();
           responseLine = myMessageReader.readLine();
           process.destroy();

           if(responseLine != null) {

              StringTokenizer st = new StringTokenizer(responseLine);

              // Skips tokenNumber - 1 tokens so the next one read is the size column; with
              // tokenNumber 10, nine are skipped and the tenth is taken.
              for(int i = 1; i < tokenNumber; i++) {

                 if(st.hasMoreTokens()) {

                    st.nextToken();

                 }

              }

              if(st.hasMoreTokens()) {

                 memoryUsage = st.nextToken();

              }

              // A trailing M switches the factor to 1048576; a trailing K or no suffix keeps the
              // kilobyte factor 1024.
              if(memoryUsage.endsWith("M")) {

                 memoryUsage = memoryUsage.substring(0,memoryUsage.length() - 1);
                 memoryFactor = 1048576;

              }
 
              if(memoryUsage.endsWith("K")) {

                 memoryUsage = memoryUsage.substring(0,memoryUsage.length() - 1);

              }

              try {

                 floatMem = Float.parseFloat(memoryUsage);
                 // Truncated to int before scaling: "3.7M" gives 3 * 1048576 = 3145728, and
                 // "2048K" gives 2048 * 1024 = 2097152.
                 memoryInBytes = ((int) floatMem) * memoryFactor;

              } catch (NumberFormatException e) {

                 /* On these systems retry with the next token */

                 if(osname.equals("Compaq's Digital UNIX") || osname.equals("OSF1")) {

                    // Tried once with the same suffix rules; a second parse failure is only
                    // logged, and the method returns 0.
                    memoryUsage = st.nextToken();

                    if(memoryUsage.endsWith("M")) {
   
                       memoryUsage = memoryUsage.substring(0,memoryUsage.length() - 1);
                       memoryFactor = 1048576;
   
                    }

                    if(memoryUsage.endsWith("K")) {

                       memoryUsage = memoryUsage.substring(0,memoryUsage.length() - 1);

                    }

                    try {

                       floatMem = Float.parseFloat(memoryUsage);
                       memoryInBytes = ((int) floatMem) * memoryFactor;

                    } catch (NumberFormatException c) {

                       System.out.println("Memory usage data untranslatable - check the ps -l format");
                       System.out.println("Token: " + memoryUsage);
                       logMessage("Memory usage data untranslatable - check the ps -l format");
                       logMessage("Token: " + memoryUsage);
                       logMessage("Response: " + responseLine);

                    }

                 } else {

                    System.out.println("Memory usage data untranslatable - check the ps -l format");
                    System.out.println("Token: " + memoryUsage);
                    logMessage("Memory usage data untranslatable - check the ps -l format");
                    logMessage("Token: " + memoryUsage);
                    logMessage("Response: " + responseLine);

                 }

              }

           }

        } catch (IOException e) {

           System.out.println("Thread " + threadID + " Process status (ps) command failed due to an I/O" +
                         " exception while reading error output");
           System.out.println("Thread " + threadID + " Message: " + e.getMessage());
           logMessage("Process status (ps) command failed due to an I/O exception while reading error output");
           logMessage("Message: " + e.getMessage());
           process.destroy();

        }

     } catch (IOException e) {

        System.out.println("Thread " + threadID + " Process status (ps) command failed due to an I/O" +
                      " exception when spawning subprocess");
        System.out.println("Thread " + threadID + " Message: " + e.getMessage());
        logMessage("Process status (ps) command failed due to an I/O exception when spawning subprocess");
        logMessage("Message: " + e.getMessage());

     }

     // Still 0 on each path that failed to parse or run ps.
     return(memoryInBytes);

   }

   public void run()
   {
      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      Connection con = null;
      String queryTable = null;
      String logDBName = null;
      String logService = null;
      String memTable = null;
      String timeTable = null;
      String driverClass = null;
      String url = null;
      String phase = "";
      String insertQuery = "";
      long startTimeMillis = 0;
      long endTimeMillis = 0;
      long deltaTime = 0;
      boolean madeStaticConnection = false;
      boolean missingParms = false;
      boolean semHeld = false;
      Statement serverQuery = null;
      Statement serverInsert = null;
      ResultSet userData = null;
      ResultSet startupData = null;
      ResultSet serverData = null;
      int mn = 0;
      int ma = 0;
      int userNum = 0;
      int serverNum = 0;
   
      // Increment under threadCountSync so concurrent starts do not lose counts.
      synchronized(threadCountSync) {

         runningThreadCount += 1;

      }

      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      dbname = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service = (String) argList.get("$service");
      queryTable = (String) argList.get("table");
      memTable = (String) argList.get("memtbl");
      timeTable = (String) argList.get("timetbl");
      driverClass = (String) argList.get("driver");
      url = (String) argList.get("url");

      // In pool mode only dbname and the three table names are required, since the pooled data
      // source is asked for a connection with no user or password.
      if(threadPoolFlag != true) {
        // Direct mode needs every connection parameter, driver, url and the three table names.
        if (username.equals("") || dbname.equals("") || hostname.equals("") ||
            service.equals("") || queryTable == null || memTable == null ||
            timeTable == null || url == null || ((driverClass == null) ||
            driverClass.equals("")) || ((url != null) && url.equals("")))
        {
          // Each missing item is appended to the message and sets missingParms; only missingParms
          // decides the early return.
          String errorString = "JCon1 - missing parameters:";
          if (username.equals(""))
          {
            errorString = errorString + " username";
            missingParms = true;
          }
          if (dbname.equals(""))
          {
            errorString = errorString + " dbname";
            missingParms = true;
          }
          if (hostname.equals(""))
          {
            errorString = errorString + " hostname";
            missingParms = true;
          }
          if (service.equals(""))
          {
            errorString = errorString + " service";
            missingParms = true;
          }
          if (queryTable == null)
          {
            errorString = errorString + " table";
            missingParms = true;
          }
          if (memTable == null)
          {
            errorString = errorString + " memtbl";
            missingParms = true;
          }
          if (timeTable == null)
          {
            errorString = errorString + " timetbl";
            missingParms = true;
          }
          if (url == null)
          {
            errorString = errorString + " url";
            missingParms = true;
          }
          if ((driverClass == null) || driverClass.equals(""))
          {
            errorString = errorString + " driver";
            missingParms = true;
          }
          if ((url != null) && url.equals(""))
          {
            errorString = errorString + " url";
            missingParms = true;
          }
          if (missingParms)
          {
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
          }
        }
      } else {
          String errorString = "JCon1 - missing parameters:";
          if (dbname.equals("")) { 
            errorString = errorString + " dbname";
            missingParms = true;
          }
          if (queryTable == null) {
            errorString = errorString + " table";
            missingParms = true;
          }
          if (memTable == null) {
            errorString = errorString + " memtbl";
            missingParms = true;
          }
          if (timeTable == null) {
            errorString = errorString + " timetbl";
            missingParms = true;
          }
          if (missingParms)  {
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
          }
      }
   
      try
      {
         // The timer brackets only the getConnection call, so deltaTime excludes driver loading
         // and the JNDI lookup.
         if(threadPoolFlag != true) {
           Class.forName(driverClass);
           startTimeMillis = System.currentTimeMillis();
           phase = "creating connection";
           con = DriverManager.getConnection (url, username, password);
           endTimeMillis = System.currentTimeMillis();
         } 

         else {
		   Hashtable env = new Hashtable(11);
		   env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
           env.put(Context.PROVIDER_URL, "file:.");

           try {
             DirContext ctx = new InitialDirContext(env);                                    
             // The data source is bound as dbname plus "cp", e.g. "salescp" for dbname "sales".
             PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup(dbname + "cp");

             phase = "creating connection";
             startTimeMillis = System.currentTimeMillis();
             con = cpds.getConnection();
             endTimeMillis = System.currentTimeMillis();
             ctx.close();
           } catch (NamingException e) {
             System.out.println("ConnectionPoolDataSource lookup failed");
             logMessage("ConnectionPoolDataSource lookup failed");
             syncPoint.leave();
             return;
           }   
		 }
   
         phase = "preparing statement";
         // The table name is concatenated into the SQL text, so it must be a valid table
         // reference.
         PreparedStatement pst = con.prepareStatement ("select * from " + queryTable,
                                                                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
   
         phase = "creating result set";
         ResultSet rs = pst.executeQuery ();

   
         String s = "";
         String s1 = "";

         // Reads two columns per row, so the query table needs at least two; pause runs after each
         // row.
         while (rs.next())
         {
             s =  rs.getString(1);
             s1 =  rs.getString(2);
             pause();
         }
         phase = "closing result set";
         rs.close ();

         // Called before taking mySem, so the recording phase starts only after the rendezvous
         // that the constructor enrolled this thread in.
         syncPoint.rendezvous();

         mySem.down();
         semHeld = true;

         // Decremented while the semaphore is held, so the zero test below sees the value this
         // thread left; the thread that brings it to 0 records memory.
         runningThreadCount -= 1;

         serverQuery = con.createStatement();
         serverInsert = con.createStatement();

         phase = "retrieving server startup parameters";
         // Column 1, MaxClients, goes into ma and column 2, MaxServers, into mn; only the first
         // row is read.
         startupData = serverQuery.executeQuery("select \"_Startup-MaxClients\", \"_Startup-MaxServers\" from pub.\"_Startup\"");
         startupData.next();
         ma = startupData.getInt(1);
         mn = startupData.getInt(2);
         startupData.close();

         phase = "retrieving client user ID";
         userData = serverQuery.executeQuery("select \"_MyConn-UserId\" from pub.\"_MyConnection\"");
         userData.next();
         userNum = userData.getInt(1);
         userData.close();

         phase = "retrieving client/server relationships";
         // Joins the connection table to this session's PID to find the number of the server
         // serving this connection.
         serverData = serverQuery.executeQuery("select \"_Connect-Server\" from pub.\"_Connect\", pub.\"_MyConnection\" "
                                             + "where \"_Connect-Pid\" = \"_MyConn-Pid\"");
         serverData.next();
         serverNum = serverData.getInt(1);
         serverData.close();

         // Connection time in milliseconds, e.g. start 1000 and end 1250 give 250.
         deltaTime = endTimeMillis - startTimeMillis;

         phase = "inserting client information into results table";
         // Values are concatenated as literals; the timing table needs the columns mn, ma,
         // conuser, conserver and contime.
         insertQuery = "insert into " + timeTable + "(mn, ma, conuser, "
                     + "conserver, contime) values (" + mn + ", " + ma + ", "
                     + userNum + ", " + serverNum + ", " + deltaTime + ")";

         serverInsert.executeUpdate(insertQuery);

         // Only the last thread to record reaches this block; earlier threads skip it.
         if(runningThreadCount == 0) {

             phase = "retrieving total server/user count";
             // Each server with a non-zero PID and type Auto gets one memory row, with memory 0
             // where ps could not report it.
             serverData = serverQuery.executeQuery("select \"_Server-Pid\", \"_Server-MaxUsers\" from pub.\"_Servers\" "
                                                 + "where \"_Server-Pid\" != 0 and \"_Server-Type\" = 'Auto'");

             while(serverData.next())
             {

                int pid = serverData.getInt(1);
                int maxUsers = serverData.getInt(2);
                int memUsed = getServerMemory(pid);
                logMessage("Server PID: " + pid + " memory: " + memUsed);

                insertQuery = "insert into " + memTable + "(mn, ma, pid, "
                            + "memory, maxclients) values (" + mn + ", " + ma
                            + ", " + pid + ", " + memUsed + ", " + maxUsers
                            + ")";

                serverInsert.executeUpdate(insertQuery);

             }

	     serverData.close();

         }

         phase = "closing connection";
         // semHeld is cleared before up, so the finally block does not release the semaphore a
         // second time.
         con.close();
         semHeld = false;
         mySem.up();
      }
      catch (SQLException ex) 
      {
         System.out.println("Thread " + threadID + " failed " + phase);
         System.out.println("Message:  " + ex.getMessage ());
         logMessage("SQL Exception received while " + phase);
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
         // Releases mySem when an exception struck while the recording phase held it.
         if (semHeld) {
            mySem.up();
         }
      }
   }
}
