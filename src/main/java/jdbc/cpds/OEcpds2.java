/*
 * Checks from the command line that the DataSource bound in JNDI carries the expected settings
 * before it is used. main builds a local OpenEdgeDataSource, binds the JNDI one through JTAHelper
 * and hands the local copy to checkDS. checkDS looks the bound one up and compares the two field
 * by field with compareDS. Only when all fields match does it read every customer name through a
 * connection, logging each one to lw. Mismatches are logged per field and end quietly, while SQL
 * or naming errors exit with status 1.
 */
package jdbc.cpds;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

/**
 * Compares a DataSource looked up from JNDI with a locally built one and, if they are equal,
 * runs a query through it.
 *
 */

public class OEcpds2
{

private static JTAHelper myJTAHelper = new JTAHelper();
private static LogWriter lw = new LogWriter("OEcpds2_log.txt", 5);

/**
 * Equal means database name, description, user, password, server name and port all match; strings
 * are compared with equals and the port with ==. On a mismatch every differing field is logged.
 * For example, ports 5000 and 5001 with everything else equal give one "Services are not equal"
 * line and a result of false.
 */
public static boolean compareDS(OpenEdgeDataSource ds1, OpenEdgeDataSource ds2)
{

    boolean sourcesAreEqual = false;

    String dbnm1 = ds1.getDatabaseName();
    String desc1 = ds1.getDescription();
    String user1 = ds1.getUser();
    String pass1 = ds1.getPassword();
    String serv1 = ds1.getServerName();
    int port1 = ds1.getPortNumber();

    String dbnm2 = ds2.getDatabaseName();
    String desc2 = ds2.getDescription();
    String user2 = ds2.getUser();
    String pass2 = ds2.getPassword();
    String serv2 = ds2.getServerName();
    int port2 = ds2.getPortNumber();

    sourcesAreEqual = 
                    (
                    (dbnm1.equals(dbnm2)) &&
                    (desc1.equals(desc2)) &&
                    (pass1.equals(pass2)) &&
                    (port1 == port2) &&
                    (serv1.equals(serv2)) &&
                    (user1.equals(user2))
                    );

    lw.logMessage("Comparing DataSources");
    if (!sourcesAreEqual)
    {
      if (!dbnm1.equals(dbnm2))
        lw.logMessage("Database names are not equal");
      if (!desc1.equals(desc2))
        lw.logMessage("Database descriptions are not equal");
      if (!user1.equals(user2))
        lw.logMessage("User names are not equal");
      if (!pass1.equals(pass2))
        lw.logMessage("Passwords are not equal");
      if (!serv1.equals(serv2))
        lw.logMessage("Server names are not equal");
      if (port1 != port2)
        lw.logMessage("Services are not equal");
    }
    else
      lw.logMessage("DataSources are equal");

    return sourcesAreEqual;

} // compareDS

public static void checkDS(OpenEdgeDataSource origds, String dbname)
{

Connection		 con = null;
PreparedStatement pst = null;
ResultSet		 rs = null;
boolean          sourcesAreEqual = false;

    try
    {
      lw.logMessage("Looking up the DataSource");
      // The looked-up DataSource is passed to compareDS first and the local one second, so equals
      // is called on the looked-up side's values.
      OpenEdgeDataSource ds = myJTAHelper.lookupDataSource(dbname);

      sourcesAreEqual = compareDS(ds, origds);

      // When the sources differ nothing else happens: no connection is opened, nothing is printed,
      // and the method returns normally.
      if (sourcesAreEqual)
      {
      lw.logMessage("Requesting a database connection");
      con = ds.getConnection();

      lw.logMessage("Preparing SQL statement");
      // Scroll-insensitive and read-only, though the rows are read forward once.
      pst = con.prepareStatement(
		  "select name from pub.customer",
		  ResultSet.TYPE_SCROLL_INSENSITIVE,
		  ResultSet.CONCUR_READ_ONLY);

      lw.logMessage("Executing the query");
      rs = pst.executeQuery();

      // Each customer name is logged on its own line; an empty table logs none and still reaches
      // the success message.
      while (rs.next())
      {
        String s = rs.getString(1);
        lw.logMessage("Name: " + s);
      }

      lw.logMessage("Closing the result set");
      rs.close();

      lw.logMessage("Closing the connection");
      con.close();
      System.out.println("Program ran successfully");
      }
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
      System.exit(1);
    }
    catch (NamingException e)
    {
      lw.logMessage("Operation failed: " + e);
      System.out.println("Operation failed: " + e);
      System.exit(1);
    }

} // checkDS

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
        System.out.println("Service (port) must be numeric");
      }
    }
    else
    {
      System.out.println("Invalid number of arguments on command line\n");
      System.out.println("Usage: java jdbc.cpds.OEcpds2 dbname hostname service username password");
      return;
    }


    // The local copy takes the user from the user.name property and an empty password, not from
    // the username and password arguments. compareDS therefore reports equal only if the bound
    // DataSource holds those values.
    OpenEdgeDataSource origds = new OpenEdgeDataSource();
    origds.setDatabaseName(dbname);
    origds.setUser(System.getProperty("user.name"));
    origds.setPassword("");
    origds.setServerName(hostname);
    // iService stays 0 if the port string was not numeric.
    origds.setPortNumber(iService);
    origds.setDescription("DataSource for " + dbname);

      try
      {
// Add the OpenEdgeDataSource to JNDI
        myJTAHelper.bindDataSource("progress", dbname, hostname, service, username, password);
        // checkDS catches its own naming and SQL errors, so this catch covers only the bind call.
        checkDS(origds, dbname);
      }
      catch (NamingException ne)
      {
        System.out.println("Naming exception encountered");
        ne.printStackTrace();
      }

}

} // OEcpds2
