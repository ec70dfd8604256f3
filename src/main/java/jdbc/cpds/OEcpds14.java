/*
 * Checks from the command line that closing pooled connections lowers the number of sessions the
 * database server reports. main binds the plain and pooled DataSources under the database name and
 * calls makeConnection. makeConnection opens CONNCOUNT connections from the pool, closes all
 * except the first and sleeps 360 seconds. It then uses the remaining connection to sum the
 * current users the server lists, and the test passes only when that sum is exactly 1. Progress is
 * mirrored to standard output and lw, and SQL or naming errors close lw and exit with status 1.
 */
package jdbc.cpds;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

/**
 * Test the functionality of the Connection Pool Manager: opens several pooled connections, closes
 * all but one, waits, and then checks the number of users the server reports.
 *
 */

public class OEcpds14
{

/**
 * With 10, connections 1 to 10 are opened and 2 to 10 are closed, leaving one in use.
 */
static final int    CONNCOUNT   = 10;
static final int    CHECKEVERY  = 5;
static final int    UNUSEDAFTER = 5;

private static JTAHelper myJTAHelper = new JTAHelper();
private static LogWriter lw = new LogWriter("OEcpds14_log.txt", 5);

public static void makeConnection(String dbname)
{
Connection       con[] = new Connection[CONNCOUNT];
Statement        st = null;
ResultSet	     rs = null;
// Sums the current-user column over server rows whose type is 'Auto'. An aggregate without GROUP
// BY yields exactly one row, so the single rs.next() below needs no check.
String           serverQuery = "select sum(\"_Server-CurrUsers\") from pub.\"_Servers\" " +
                               "where \"_Server-Type\" = \'Auto\'";
int              totalUsers = 0;

    try
    {
      lw.logMessage("Looking up the DataSource");

      myJTAHelper.lookupDataSource(dbname);
      PooledConnectionDataSource cpds = myJTAHelper.lookupPooledDataSource(dbname);

      lw.logMessage("Requesting database connections");
      for (int i = 0; i < CONNCOUNT; i++)
      {
        lw.logMessage("Requesting connection " + (i + 1) + "...");
        System.out.println("Requesting connection " + (i + 1) + "...");
        con[i] = cpds.getConnection();
      }
      // Starts at 1 so that con[0] stays open and can run the check; it is the one user the query
      // is expected to count.
      for (int i = 1; i < CONNCOUNT; i++) // leave one connection open
      {
        lw.logMessage("Closing connection " + (i + 1) + "...");
        System.out.println("Closing connection " + (i + 1) + "...");
        con[i].close();
      }

      System.out.println("Sleeping for 360 seconds...");
      lw.logMessage("Sleeping for 360 seconds...");
      try
      {
        // 360000 ms equals the 360 seconds announced above.
        Thread.sleep(360000);
      }
      catch (InterruptedException e)
      {
        // An interrupted sleep is only logged, and the user count is then checked early.
        lw.logMessage("Sleep interrupted");
      }

      System.out.println("Checking user counts");
      lw.logMessage("Creating statement...");
      st = con[0].createStatement();
      lw.logMessage("Executing query...");
      rs = st.executeQuery(serverQuery);
      lw.logMessage("Moving to first row...");
      rs.next();
      lw.logMessage("Fetching data...");
      // getInt returns 0 when the sum is SQL NULL, for example when no row matches, and that is
      // reported as a failure with 0 users.
      totalUsers = rs.getInt(1);
      // Example: if two of the closed connections still count as users, the sum is 3 and the
      // failure message is printed. The method returns normally in either case.
      if (totalUsers != 1)
      {
         System.out.println("Test failed - VSTs show " + totalUsers + " users logged in");
         lw.logMessage("Test failed - VSTs show " + totalUsers + " users logged in");
      }
      else
      {
        System.out.println("Test succeeded - VSTs show 1 user logged in");
        lw.logMessage("Test succeeded - VSTs show 1 user logged in");
      }
      lw.logMessage("Closing result set...");
      rs.close();
      lw.logMessage("Closing remaining connection...");
      // Closed last because this connection ran the query.
      con[0].close();
      lw.close();
    }
    catch (SQLException e)
    {
      System.out.println("SQL Exception received");
      System.out.println("SQLState: " + e.getSQLState());
      System.out.println("Message:  " + e.getMessage());
      System.out.println("Vendor:   " + e.getErrorCode());
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState: " + e.getSQLState());
      lw.logMessage("Message:  " + e.getMessage());
      lw.logMessage("Vendor:   " + e.getErrorCode());
      lw.close();
      System.exit(1);
    }
    catch (NamingException e)
    {
      lw.logMessage("Operation failed: " + e);
      System.out.println("Operation failed: " + e);
      lw.close();
      System.exit(1);
    }

} // makeConnection

public static void main(String[] args)
{

    String  dbname = "";
    String  hostname = "";
    String  service = "";
    int     iService = 0;
    String  username = "";
    String  password = "";

    if (args.length >= 3)
    {
      dbname = args[0];
      hostname = args[1];
      service = args[2];

      if (args.length >= 4)
      {
        username = args[3];
      }
      else
      {
        username = System.getProperty("user.name");
      }

      if (args.length >= 5)
      {
        password = args[4];
      }
      else
      {
        password = "";
      }

      try
      {
        iService = Integer.parseInt(service);
      }
      catch (NumberFormatException nfe)
      {
        // A non-numeric port is only reported; the service string goes to bindDataSource
        // unchanged.
        System.out.println("Service (port) must be numeric");
      }
    }
    else
    {
      System.out.println("Invalid number of arguments on command line\n");
      System.out.println("Usage: java jdbc.cpds.OEcpds14 dbname hostname service username password");
      return;
    }

      try
      {
// Add the OpenEdgeDataSource to JNDI
        myJTAHelper.bindDataSource("progress", dbname, hostname, service, username, password);

// Add the PooledConnectionDataSource to JNDI
        myJTAHelper.bindPooledConnectionDataSource(dbname);
        makeConnection(dbname);
      }
      catch (NamingException ne)
      {
        System.out.println("Naming exception encountered");
        ne.printStackTrace();
      }
}

} // OEcpds14
