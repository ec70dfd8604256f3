/*
 * Checks from the command line that a PooledConnectionDataSource bound in JNDI has the expected
 * name and description. main builds a local instance from the database name, binds the JNDI one
 * through JTAHelper and calls checkCPDS. checkCPDS looks the bound one up and compares the two
 * with compareCPDS. Results go to lw, and equality is also printed on standard output.
 */
package jdbc.cpds;

import com.ddtek.pool.PooledConnectionDataSource;

import javax.naming.NamingException;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;

/**
 * Binds a PooledConnectionDataSource in JNDI, looks it up again and compares it with a locally
 * built one.
 *
 */

public class OEcpds3
{

/**
 * Appended to the database name to form the data source name the local copy expects; for example,
 * "mydb" gives "mydbdb".
 */
private static final String DSBINDSUFFIX = "db";
private static final String CPDSBINDSUFFIX = "cp";
private static JTAHelper myJTAHelper = new JTAHelper();
private static LogWriter lw = new LogWriter("OEcpds3_log.txt", 5);

/**
 * Only the data source name and description are compared. On a mismatch each differing field gets
 * its own log line, and only a match prints to standard output.
 */
public static boolean compareCPDS(PooledConnectionDataSource cpds1, PooledConnectionDataSource cpds2)
{

boolean sourcesAreEqual = false;

    String dsnm1 = cpds1.getDataSourceName();
    String desc1 = cpds1.getDescription();

    String dsnm2 = cpds2.getDataSourceName();
    String desc2 = cpds2.getDescription();

    sourcesAreEqual = 
                    (
                    (dsnm1.equals(dsnm2)) &&
                    (desc1.equals(desc2))
                    );

  lw.logMessage("Comparing ConnectionPoolDataSources");
  if (!sourcesAreEqual)
  {
    if (!dsnm1.equals(dsnm2))
      lw.logMessage("ConnectionPoolDataSource names are not equal");
    if (!desc1.equals(desc2))
      lw.logMessage("Pool descriptions are not equal");
  }
  else
  {
    lw.logMessage("ConnectionPoolDataSources are equal");
    System.out.println("ConnectionPoolDataSources are equal");
  }

  return sourcesAreEqual;

} // compareCPDS

public static void checkCPDS(PooledConnectionDataSource origcpds, String dbname)
{

boolean          sourcesAreEqual = false;

    try
    {
      lw.logMessage("Looking up the DataSource");
      PooledConnectionDataSource cpds = myJTAHelper.lookupPooledDataSource(dbname);

      // The outcome shows only in compareCPDS's messages; a naming failure here exits with status
      // 1.
      sourcesAreEqual = compareCPDS(origcpds, cpds);
    }
    catch (NamingException e)
    {
      lw.logMessage("Operation failed: " + e);
      System.out.println("Operation failed: " + e);
      System.exit(1);
    }

} // checkCPDS

public static void main(String[] args)
{

    String  dbname = "";

    if (args.length >= 1)
    {
      dbname = args[0];
    }
    else
    {
      System.out.println("Invalid number of arguments on command line\n");
      System.out.println("Usage: java jdbc.cpds.OEcpds3 dbname");
      return;
    }


    PooledConnectionDataSource origcpds = new PooledConnectionDataSource();
    origcpds.setDataSourceName(dbname + DSBINDSUFFIX);
    origcpds.setDescription("PooledConnectionDataSource for " + dbname);


      try
      {
// Add the PooledConnectionDataSource to JNDI
        myJTAHelper.bindPooledConnectionDataSource(dbname);
        // Only binding errors reach the catch below.
        checkCPDS(origcpds, dbname);
      }
      catch (NamingException ne)
      {
        System.out.println("Naming exception encountered");
        ne.printStackTrace();
      }

}

} // OEcpds3
