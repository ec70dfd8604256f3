/*
 * Checks whether the database schema is locked by querying sysprogress.systables through a
 * connection from an XAConnection on a JNDI-bound data source. Settings come from system
 * properties with JTAParent defaults. The database type is fixed to progress, and one LogWriter is
 * shared with the JTAHelper. An error code of PROSCHLOCK is reported as a locked schema. Any other
 * SQLException, and any naming failure, prints details and exits with a JTAParent code.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

class TestConnect implements JTAParent {
  /**
   * Takes no arguments; inputs are system properties, for example -Ddebuglevel=3 to include
   * level-3 log lines.
   */
  public static void main(String args[]) {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    JTAHelper helper = new JTAHelper();
    XidImpl xid = null;
    LogWriter lw = null;
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String password = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    String debugLevelText = null;
    boolean spyOn = false;
    int debugLevel = 0;
    boolean xactStarted = false;

    // Get system properties.
    dbname = System.getProperty("dbname", DEFDBNAME);
    host = System.getProperty("host", DEFHOST);
    service = System.getProperty("service", DEFSERVICE);
    username = System.getProperty("username", DEFUSERNAME);
    password = System.getProperty("password", DEFPASSWORD);
    spyLogFile = System.getProperty("spylogfile", DEFLOGFILE);
    spyOnTxt = System.getProperty("spyon", DEFSPYSWITCH);
    debugLevelText = System.getProperty("debuglevel", DEFDEBUGLEVEL);

    // Check these.
    if ((!spyOnTxt.equalsIgnoreCase("yes"))
        && (!spyOnTxt.equalsIgnoreCase("no"))
        && (!spyOnTxt.equalsIgnoreCase("true"))
        && (!spyOnTxt.equalsIgnoreCase("false"))) {
      // An unknown spy value is reported and replaced by false, so the run continues.
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }

    // Determine the spy flag.
    spyOn = (spyOnTxt.equalsIgnoreCase("yes")||spyOnTxt.equalsIgnoreCase("true"));

    try {
      // Parsing and the range check happen before the LogWriter exists, so a bad level such as -1
      // ends the run with an uncaught IllegalArgumentException and no log file.
      debugLevel = Integer.parseInt(debugLevelText);
      if ((debugLevel < 0) || (debugLevel > 5)) {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }

    // Start log file.
    lw = new LogWriter(debugLevel);
    // The writer uses debug.log in the working directory; unleveled messages always appear there.
    lw.logMessage("Starting TestConnect test");
    helper.setLogWriter(lw);

    try {
      lw.logMessage("Binding datasource");
      // The type is fixed to progress, so no dbtype property is read.
      helper.bindDataSource("progress", dbname, host, service, username, password);
      lw.logMessage("Bound datasource");
    } catch (NamingException ne) {
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (NumberFormatException nfe) {
      // This catch must precede the IllegalArgumentException one, because NumberFormatException is
      // its subclass.
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);
    } catch (IllegalArgumentException iae) {
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);
    }

    try {
      if (spyOn) {
        lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
        // Spy attributes go onto the data source before the XAConnection is taken from it.
        helper.setDataSourceSpyAttributes("progress", dbname, spyLogFile, true, true);
      }
      lw.logMessage(3, "Obtaining XAConnection");
      xaCon = helper.getXAConnection(dbname);
      lw.logMessage(3, "Obtaining XAResource");
      xaRes = xaCon.getXAResource();
      lw.logMessage(3, "Obtaining Connection");
      // The connection keeps its default autocommit setting, because only a query runs.
      con = xaCon.getConnection();
      lw.logMessage(3, "Creating Statement");
      stmt = con.createStatement();
      lw.logMessage("Got XAConnection, XAResource, Connection and Statement");

      // Now perform a simple select on sysprogress.systables to determine if
      // the schema is locked.
      lw.logMessage("Executing query on sysprogress.systables");
      try {
        // The result set is closed without reading any rows; all that matters is whether the query
        // runs.
        rs = stmt.executeQuery("select * from sysprogress.systables");
        rs.close();
        lw.logMessage("Query succeeded - schema is not locked");
        System.out.println("SQL query succeeded - schema is not locked");
      } catch (SQLException se) {
        // On PROSCHLOCK the run reports a locked schema and goes on to close resources. Any other
        // error is rethrown to the outer handler, which exits with SQLEXCEPTION.
        if (se.getErrorCode() == PROSCHLOCK) {
          lw.logMessage("Query failed - schema is locked");
          System.out.println("SQL query failed - schema is locked");
        } else {
          // Throw exception.
          throw se;
        }
      }

      // Reached in both the locked and unlocked cases, before spying is turned off and the source
      // is unbound.
      stmt.close();
      con.close();
      xaCon.close();
      lw.logMessage(3, "Closed statement, connection and XAConnection");

      // If spying enabled, stop it.
      if (spyOn) {
        helper.spyOff(con);
      }

      // Remove DataSource from JNDI directory.
      helper.unbindSources(dbname);

    } catch (NamingException ne) {
      // Naming failures from the XAConnection lookup or from unbinding exit with NAMINGEXCEPTION.
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (SQLException ex) {
      // Also handles SQL errors from getting the connection or statement, and from closing them.
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
      System.exit(SQLEXCEPTION);
    }
  }
}
