/*
 * Drives a connect/disconnect load loop: for runtime minutes each thread opens a connection,
 * optionally reads every row of a table, and closes it again. Arguments are read and converted
 * first, runtime to milliseconds and runquery to a boolean, then checked according to the
 * connection mode. The loop tests elapsed time only at its top, with the end time taken after each
 * completed cycle. Any exception ends the thread at once.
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

import jdbc.jdriver.ThreadParent;

/*
  Until 'runtime' minutes have passed, each thread repeatedly creates a
  connection to the database, optionally (per 'runquery') performs a query
  on 'table' and reads each row, closes the result set, and closes the
  connection.
 
 */
public class JCon2 extends ThreadParent
{

   public JCon2 ()
   {
   }
   
   public void run()
   {
      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      String queryTable = null;
      Connection con = null;
      ResultSet queryResults = null;
      PreparedStatement pst = null;
      long runTime = 0; /* Time to run for the performance run */
      boolean runQuery = false; /* whether a simple query will be performed during the run */
      String driverClass = null;
      String url = null;
      String phase = "";
      String parmTranslated = "";
      boolean madeStaticConnection = false;
      boolean missingParms = false;
      String runTimeText = null;
      String runQueryText = null;
      String s = null;
      long startTimeMillis = 0;
      long endTimeMillis = 0;
      long deltaTime = 0;
      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      dbname = (String) argList.get("$dbname");
      hostname = (String) argList.get("$host");
      service = (String) argList.get("$service");
      queryTable = (String) argList.get("table");
      runTimeText = (String) argList.get("runtime");
      runQueryText = (String) argList.get("runquery");
      driverClass = (String) argList.get("driver");
      url = (String) argList.get("url");
     
      try {

         parmTranslated = "runtime";
        
         if(runTimeText != null) {

            runTime = Integer.parseInt(runTimeText);
            // Minutes to milliseconds: "5" becomes 300000; a missing runtime leaves 0.
            runTime *= 60000; /* runtime text value in minutes */

         }

      } catch (NumberFormatException e) {

         System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
         logMessage("Unable to translate " + parmTranslated + " value");
         // A non-numeric runtime ends the thread before any connection is made.
         return;

      }

      if(runQueryText != null) {

         // Only "yes" or "true", in any letter case, enable the query; any other value, or none,
         // leaves it off.
         runQuery = runQueryText.equalsIgnoreCase("yes") || runQueryText.equalsIgnoreCase("true");

      }

      if(threadPoolFlag != true) {
        if (username.equals("") || dbname.equals("") || hostname.equals("") ||
            service.equals("") || runTime == 0 || (queryTable == null && runQuery) ||
            url == null || ((driverClass == null) || driverClass.equals("")) || ((url != null) && url.equals("")))
        {
          String errorString = "JCon2 - missing parameters:";
          if (username.equals(""))
            errorString = errorString + " username";
          if (dbname.equals(""))
            errorString = errorString + " dbname";
          if (hostname.equals(""))
            errorString = errorString + " hostname";
          if (service.equals(""))
            errorString = errorString + " service";
          if (runTime == 0)
            errorString = errorString + " runtime";
          if (queryTable == null && runQuery)
            errorString = errorString + " table";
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
            return;
          }
        }
      } else {
        String errorString = "JCon2 - missing parameters:";
        if (dbname.equals(""))
            errorString = errorString + " dbname";
        if (runTime == 0)
            errorString = errorString + " runtime";
        if (queryTable == null && runQuery) {
            errorString = errorString + " table";
        }
        if (missingParms) {
          System.out.println(errorString);
          logMessage(errorString);
          return;
        }
      }
      // Both stamps start equal, so the first test is 0 < runTime; with a runTime of 0 or below,
      // no cycle runs.
      startTimeMillis = System.currentTimeMillis();
      endTimeMillis = System.currentTimeMillis();

      while((endTimeMillis - startTimeMillis) < runTime) {

         try
         {
            if(threadPoolFlag != true) {
              // The driver class is loaded and a new connection opened on every cycle, not once
              // before the loop.
              Class.forName(driverClass);
              phase = "creating connection";
              con = DriverManager.getConnection (url, username, password);
            }
 
            else {
              
			  // Pool mode builds a fresh JNDI context each cycle and takes a connection from the
			  // data source bound as dbname plus "cp".
			  Hashtable env = new Hashtable(11);
              env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
              env.put(Context.PROVIDER_URL, "file:.");

              try {
                DirContext ctx = new InitialDirContext(env);                                    
                PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup(dbname + "cp");

                phase = "creating connection";
                con = cpds.getConnection();
                ctx.close();
              } catch (NamingException e) {
                System.out.println("ConnectionPoolDataSource lookup failed");
                logMessage("ConnectionPoolDataSource lookup failed");
                return;
              }
            }

            if(runQuery) {
              phase = "preparing statement";
              // The statement is prepared and closed within each cycle, with the table name
              // concatenated into the SQL.
              pst = con.prepareStatement ("select * from " + queryTable,
                                          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
   
              phase = "creating result set";
              queryResults = pst.executeQuery ();

              // Only column 1 is read; pause runs after each row.
              while (queryResults.next()) {

                 s =  queryResults.getString(1);
                 pause();

              }

              phase = "closing result set";
              queryResults.close ();

              phase = "closing prepared statement";
              pst.close();

            }

            phase = "closing connection";
            con.close();

            // Taken only after a full cycle, so a cycle that starts just before the limit still
            // runs to completion; e.g. with runTime 60000 and 59990 ms elapsed, one more cycle
            // runs.
            endTimeMillis = System.currentTimeMillis();

         }
         catch (SQLException ex)
         {
             System.out.println("Thread " + threadID + " failed " + phase);
             System.out.println("Message:  " + ex.getMessage ());
             logMessage("SQL Exception received while " + phase);
             logMessage("SQLState:   " + ex.getSQLState ());
             logMessage("Message:    " + ex.getMessage ());
             logMessage("Error code: " + ex.getErrorCode ());
             // Any failure ends the whole loop rather than just the current cycle.
             return;
         }
         catch (ClassNotFoundException fex)
         {
             System.out.println("Unable to instantiate JDBC driver");
             logMessage("Unable to instantiate JDBC driver");
             return;
         }
         catch (Exception e)
         {
             System.out.println("Unexpected exception received");
             logMessage("Unexpected exception received");
             e.printStackTrace ();
             return;
         }

      }

   }

}
