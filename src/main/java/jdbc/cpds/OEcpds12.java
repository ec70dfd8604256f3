/*
 * Checks from the command line that a DataSource registered in JNDI can hand out a working
 * connection. main validates the arguments, binds the DataSource through JTAHelper under the
 * database name and then calls makeConnection. makeConnection looks it up again, attaches the
 * class-level pw writer, opens and closes one connection and finally recreates ds_log.txt.
 * Progress goes to the lw log file. Every failure inside makeConnection is reported on standard
 * output and in lw, closes lw and ends the process with exit status 1.
 */
package jdbc.cpds;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;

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
 * Binds an OpenEdgeDataSource in JNDI, looks it up again, sets its log writer and opens and
 * closes a connection through it.
 *
 */
public class OEcpds12
{

private static FileOutputStream fileOut = null;
private static PrintWriter pw = null;
/**
 * Opening this name with a FileOutputStream creates the file or empties an existing one.
 */
public static final String logFileName = "ds_log.txt";
private static JTAHelper myJTAHelper = new JTAHelper();

/**
 * Every path out of makeConnection closes it, either at the end of the success path or just before
 * System.exit(1).
 */
private static LogWriter lw = new LogWriter("OEcpds12_log.txt", 5);

public static void makeConnection(String dbname)
{
Connection con = null;

    try
    {
      lw.logMessage("Looking up the DataSource");
      OpenEdgeDataSource ds = myJTAHelper.lookupDataSource(dbname);
      ds.setLogWriter(pw);

      lw.logMessage("Requesting a database connection");
      // Close follows at once and no statement runs. Any SQLException from opening or closing goes
      // to the handler below, which reports SQLState, message and vendor code.
      con = ds.getConnection();

      lw.logMessage("Closing the connection");
      con.close();

      try
      {
// Recreate the DataSource log file after the connection test
      FileOutputStream fileOut = new FileOutputStream(logFileName);
      PrintWriter pw = new PrintWriter(fileOut);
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
      // This catch must come after the FileNotFoundException one, because that type is a subclass
      // of IOException; in the other order the compiler rejects the narrower catch as unreachable.
      System.out.println("Unexpected I/O exception: " + e.getMessage());
      lw.logMessage("Unexpected I/O exception: " + e.getMessage());
      lw.close();
      System.exit(1);
      }
      // Reached only on the success path, after the success message has been printed.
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

      // With exactly three arguments, username falls back to the user.name system property; with
      // fewer than five, the password is an empty string.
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
        // A non-numeric port only prints this message. Execution continues, and the original
        // service string is still passed to bindDataSource.
        System.out.println("Service (port) must be numeric");
      }
    }
    else
    {
      System.out.println("Invalid number of arguments on command line\n");
      System.out.println("Usage: java jdbc.cpds.OEcpds12 dbname hostname service username password");
      return;
    }

      try
      {
// Add the OpenEdgeDataSource to JNDI
        myJTAHelper.bindDataSource("progress", dbname, hostname, service, username, password);
        makeConnection(dbname);
      }
      catch (NamingException ne)
      {
        // Only the bind call can raise this here, since makeConnection handles its own
        // NamingException and exits.
        System.out.println("Naming exception encountered");
        ne.printStackTrace();
      }
}

} // OEcpds12
