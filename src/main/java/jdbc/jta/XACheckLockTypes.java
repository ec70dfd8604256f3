/*
 * Reads the flags of every row in the _Lock table over a read-uncommitted connection and counts
 * how many equal each of five lock-flag strings. The run exits with TESTFAILURE if any IS, IX, S
 * or SIX lock is found, and with TESTSUCCESS otherwise; X locks are counted but never reported.
 * Setup follows the same property, spy and debug-level handling as the other JTA tests.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

class XACheckLockTypes implements JTAParent {

  /**
   * Position matters: lockCount[i] counts LOCKFLAGS[i], and the check loop treats only the last
   * entry as allowed by stopping before it.
   */
  public static String[] LOCKFLAGS = {"IS","IX","S","SIX","X"};

  public static void main (String[] args) {

    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    JTAHelper helper = new JTAHelper();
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
    boolean wrongLocksFound = false;
    int debugLevel = 0;
    // One counter per LOCKFLAGS entry, so the two arrays must keep the same length and order.
    int[] lockCount = {0,0,0,0,0};
    String lockFlags = null;

    dbname = System.getProperty("dbname","testdb");
    host = System.getProperty("host", "dbhost.example");
    service = System.getProperty("service","1433");
    username = System.getProperty("username","sa");
    password = System.getProperty("password","YOUR_PASSWORD");
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");

    if (spyOnTxt.equalsIgnoreCase("yes") ||
        spyOnTxt.equalsIgnoreCase("no") ||
        spyOnTxt.equalsIgnoreCase("true") ||
        spyOnTxt.equalsIgnoreCase("false")) {
      // Valid
    } else {
      // Invalid
      System.out.println("Invalid spy setting " + spyOnTxt);
      System.out.println("Assuming false");
      spyOnTxt = "false";
    }
    spyOn = (spyOnTxt.equalsIgnoreCase("yes") ||
             spyOnTxt.equalsIgnoreCase("true"));

    try {
      debugLevel = Integer.parseInt(debugLevelText);
      if ((debugLevel < 0) || (debugLevel > 5)) {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }

    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting XACheckLockTypes test");
    helper.setLogWriter(lw);

    try {
      // Bind datasource
      lw.logMessage("Binding datasource");
      helper.bindDataSource("progress", dbname, host, service, username, password);
      lw.logMessage("Bound datasource");
    } catch (NamingException ne) {
      lw.logMessage("Naming exception binding DataSource");
      System.out.println("Naming exception binding DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (NumberFormatException nfe) {
      lw.logMessage("Invalid numeric value supplied to DataSource");
      System.out.println("Invalid numeric value supplied to DataSource");
      System.exit(INVALIDVALUE);
    } catch (IllegalArgumentException iae) {
      lw.logMessage("Illegal argument supplied to DataSource");
      System.out.println("Illegal argument supplied to DataSource");
      System.exit(ILLEGALARGUMENT);
    }

    try {
      // Set spy attributes if required
      if (spyOn) {
        lw.logMessage(3,"Setting JDBCSpy attributes on DataSource");
        helper.setDataSourceSpyAttributes("progress", dbname, spyLogFile, true, true);
      }
      // Obtain Connection
      con = helper.getConnection(dbname);
      // Set transaction isolation level to read uncommitted
      con.setTransactionIsolation(con.TRANSACTION_READ_UNCOMMITTED);
 
      // Create statement
      stmt = con.createStatement();
      // Check _Lock table
      rs = stmt.executeQuery("select \"_Lock-Flags\" from pub.\"_Lock\"");
      while (rs.next()) {
        lockFlags = rs.getString(1);
        if (!rs.wasNull()) {
          // The entries are distinct, so a row adds to at most one counter.
          for (int i = 0; i < LOCKFLAGS.length; i++) {
            if (lockFlags.equalsIgnoreCase(LOCKFLAGS[i])) {
              lockCount[i]++;
            }
          }
        }
      }
      rs.close();
      // Close statement and connection
      stmt.close();
      con.close();
      // Every lock type except the last (X) counts as an error
      for (int i = 0; i < LOCKFLAGS.length - 1; i++) {
        if (lockCount[i] > 0) {
          System.out.println("Error - " + lockCount[i] + " " + LOCKFLAGS[i] + " locks found");
          lw.logMessage("Error - " + lockCount[i] + " " + LOCKFLAGS[i] + " locks found");
          wrongLocksFound = true;
        } else {
          lw.logMessage("No " + LOCKFLAGS[i] + " locks found");
        }
      }
      // Spy Off if required
      if (spyOn) {
        helper.spyOff(con);
      }
      // Unbind sources
      helper.unbindSources(dbname);
      // The exit status carries the result. Spy shutdown and unbinding run before it because
      // System.exit does not return.
      if (wrongLocksFound) {
        System.exit(TESTFAILURE);
      } else {
        System.exit(TESTSUCCESS);
      }
    } catch (NamingException ne) {
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (SQLException ex) {
      // Any SQLException from the lock query or from closing ends the run with SQLEXCEPTION,
      // skipping the lock-type report.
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
