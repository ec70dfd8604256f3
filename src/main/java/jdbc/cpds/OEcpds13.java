/*
 * Checks from the command line that a pooled DataSource registered in JNDI can supply a connection
 * and write a log. main binds first the plain DataSource and then the PooledConnectionDataSource,
 * both keyed by the database name, and then calls makeConnection. makeConnection looks both up,
 * points the pool's log writer at a fresh cpds_log.txt, opens and closes one connection and
 * recreates the log file. Failures go to standard output, or to standard error for log file
 * creation before the test, and to lw, and they end the process with status 1.
 */
package jdbc.cpds;

import com.ddtek.pool.PooledConnectionDataSource;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

/**
 * Binds an OpenEdgeDataSource and a PooledConnectionDataSource in JNDI, sets a file log writer
 * on the pooled DataSource and opens and closes a connection through it.
 *
 */
public class OEcpds13
{

private static JTAHelper myJTAHelper = new JTAHelper();
public static final String logFileName = "cpds_log.txt";
private static LogWriter lw = new LogWriter("OEcpds13_log.txt", 5);

public static void makeConnection(String dbname)
{
Connection con = null;

    try
    {
      lw.logMessage("Looking up the DataSource");

      // The result is discarded; only the pooled DataSource below is used for the connection.
      myJTAHelper.lookupDataSource(dbname);

      PooledConnectionDataSource cpds = myJTAHelper.lookupPooledDataSource(dbname);

      // Both start as null because the compiler cannot see that System.exit in the catch blocks
      // never returns; without the initializers, setLogWriter(pw) would not compile.
      FileOutputStream fileOut = null;
      PrintWriter pw = null;
      try
      {
      fileOut = new FileOutputStream(logFileName);
      pw = new PrintWriter(fileOut);
      }
      catch(FileNotFoundException f)
      {
      // These early failures go to standard error and exit without closing lw.
      System.err.println("Unexpected log file creation error: " + f.getMessage());
      System.exit(1);
      }
      catch(IOException e)
      {
      System.err.println("Unexpected IO exception: " + e.getMessage());
      System.exit(1);
      }

      // Set before getConnection so the pool's output for this connection goes to cpds_log.txt.
      cpds.setLogWriter(pw);

      lw.logMessage("Requesting a database connection");
      con = cpds.getConnection();

      lw.logMessage("Closing the connection");
      con.close();

      // Reopening the same name without append empties the file, and the earlier stream and writer
      // are no longer referenced by these variables.
      try
      {
// Recreate the pool log file after the connection test
      fileOut = new FileOutputStream(logFileName);
      pw = new PrintWriter(fileOut);
      System.out.println("Program ran successfully");
      }
      catch(FileNotFoundException f)
      {
      System.out.println("Unexpected log file creation error: " + f.getMessage());
      lw.logMessage("Unexpected log file creation error: " + f.getMessage());
      lw.close();
      System.exit(1);
      }
      catch(IOException e)
      {
      System.out.println("Unexpected I/O exception: " + e.getMessage());
      lw.logMessage("Unexpected I/O exception: " + e.getMessage());
      lw.close();
      System.exit(1);
      }
      lw.close();
    }
    catch (SQLException ex)
    {
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState: " + ex.getSQLState());
      lw.logMessage("Message:  " + ex.getMessage());
      lw.logMessage("Vendor:   " + ex.getErrorCode());
      System.out.println("SQL Exception received");
      System.out.println("SQLState: " + ex.getSQLState());
      System.out.println("Message:  " + ex.getMessage());
      System.out.println("Vendor:   " + ex.getErrorCode());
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

      // A missing fourth or fifth argument defaults to the user.name property or to an empty
      // password.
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
      System.out.println("Usage: java jdbc.cpds.OEcpds13 dbname hostname service username password");
      return;
    }

      try
      {
// Add the OpenEdgeDataSource to JNDI
        myJTAHelper.bindDataSource("progress", dbname, hostname, service, username, password);

// Add the PooledConnectionDataSource to JNDI
        myJTAHelper.bindPooledConnectionDataSource(dbname);

        // The pooled binding must be in place before makeConnection, which looks up both names.
        makeConnection(dbname);
      }
      catch (NamingException ne)
      {
        System.out.println("Naming exception encountered");
        ne.printStackTrace();
      }
}

} // OEcpds13
