/*
 * Counts the lock rows held by the configured database user in the _Lock table and compares that
 * count with the number of transactions times the records per transaction, both read from
 * properties. When the transaction count is above zero, it then commits that many XA transactions
 * through the XAResource and checks that none of the user's locks remain. A single XAConnection
 * supplies both the XAResource used for committing and the Connection used for the lock queries.
 * Each Xid is rebuilt from its index, the database name and the username by helper.getXid. Results
 * are printed and logged. XAER_NOTA from a commit ends the run with TESTSUCCESS.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

class XACheckLockCount implements JTAParent {

  /**
   * Both defaults are strings because they are passed as getProperty defaults and parsed
   * afterwards, like any value given on the command line.
   */
  public static final String DEFNUMJTAXACTS = "10";
  public static final String DEFNUMRECSPERXACT = "100";

  public static void main (String[] args) {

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
    String numJTAXactsText = null;
    String numRecsPerXactText = null;
    boolean spyOn = false;
    String lockOwner = null;
    String realUser = System.getProperty("user.name");
    int debugLevel = 0;
    int numJTAXacts = 0;
    int numLocks = 0;
    int numRecsPerXact = 0;
    int userLockCount = 0;
    int lockCount = 0;
    int ret = 0;

    dbname = System.getProperty("dbname","testdb");
    host = System.getProperty("host", "dbhost.example");
    service = System.getProperty("service","1433");
    username = System.getProperty("username","sa");
    // This overwrites the operating-system user name read above, so lock owners are matched
    // against the database login, not the local account.
    realUser = username;
    password = System.getProperty("password","YOUR_PASSWORD");
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");
    numJTAXactsText = System.getProperty("numjtaxacts", DEFNUMJTAXACTS);
    numRecsPerXactText = System.getProperty("recsperxact", DEFNUMRECSPERXACT);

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

    // Only numeric format is checked here; unlike the debug level, neither count has a range
    // check.
    try {
      numJTAXacts = Integer.parseInt(numJTAXactsText);
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVNUMXACT - Number of JTA transactions must be numeric");
    }
    try {
      numRecsPerXact = Integer.parseInt(numRecsPerXactText);
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVNUMRECSXACT - Number of records per JTA transaction must be numeric");
    }
    try {
      debugLevel = Integer.parseInt(debugLevelText);
      if ((debugLevel < 0) || (debugLevel > 5)) {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }

    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting XACheckLockCount test");
    helper.setLogWriter(lw);

    try {
      // Bind datasource
      lw.logMessage("Binding datasource");
      helper.bindDataSource("progress", dbname, host, service, username, password);
      System.out.println("Bound DataSource");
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
      // Obtain XAConnection
      lw.logMessage("Obtaining XAConnection");
      // The XAResource and the Connection come from the same XAConnection, so the queries and the
      // commits below share one data-source session.
      xaCon = helper.getXAConnection(dbname);
      // Obtain XAResource
      lw.logMessage("Obtaining XAResource");
      xaRes = xaCon.getXAResource();
      // Obtain Connection from XAConnection
      lw.logMessage("Obtaining Connection");
      con = xaCon.getConnection();
      // Set transaction isolation level to read committed
      lw.logMessage("Setting Transaction Isolation");
      con.setTransactionIsolation(con.TRANSACTION_READ_COMMITTED);
      // Create statement
      lw.logMessage(3,"Creating Statement");
      stmt = con.createStatement();

      if (numJTAXacts > 0) {
        // Check _Lock table prior to commit of JTA xacts
        lw.logMessage("Checking lock count prior to commit");
        System.out.println("Checking lock count prior to commit");
      } else {
        // Check _Lock table
        lw.logMessage("Checking lock count");
        System.out.println("Checking lock count");
      }
      // The column and table names are quoted because they start with an underscore and contain a
      // hyphen. Each row adds to lockCount, but only rows whose name equals realUser, ignoring
      // case, add to userLockCount.
      rs = stmt.executeQuery("select \"_Lock-Name\" from pub.\"_Lock\"");
      while (rs.next()) {
        lockOwner = rs.getString(1);
        if (!rs.wasNull()) {
          // Lock rows are matched to the database username. A null owner is skipped so that
          // equalsIgnoreCase is never called on null.
          if (lockOwner.equalsIgnoreCase(realUser)) {
            // Lock owned by the current user
            userLockCount++;
          }
        }
        lockCount++;
      }
      rs.close();
      // With the defaults, 10 transactions times 100 records gives 1000 expected user locks; with
      // numjtaxacts set to 0, the expectation is 0. A mismatch is only reported, and the commits
      // below still run.
      if (userLockCount == (numJTAXacts * numRecsPerXact)) {
        if (numJTAXacts > 0) {
          lw.logMessage("Correct number of locks are in database prior to commit");
          System.out.println("Correct number of locks are in database prior to commit");
        } else {
          lw.logMessage("Correct number of locks are in database");
          System.out.println("Correct number of locks are in database");
        }
      } else {
        lw.logMessage("Test failed - lock count is not correct");
        lw.logMessage("User lock count: " + userLockCount + " JTA xact lock count: " + (numJTAXacts * numRecsPerXact));
        System.out.println("Test failed - lock count is not correct");
        System.out.println("User lock count: " + userLockCount + " JTA xact lock count: " + (numJTAXacts * numRecsPerXact));
      }

      if (numJTAXacts > 0) {
        // Commit the JTA transactions
        lw.logMessage("Committing JTA transactions created prior to DB crash");
        System.out.println("Committing JTA transactions created prior to DB crash");
        // Transactions 0 through numJTAXacts-1 are committed in index order. The false argument
        // asks for a two-phase commit, which XA accepts only for a branch that is already
        // prepared.
        for (int i = 0; i < numJTAXacts; i++) {
          xid = helper.getXid(i, dbname, username);
          xaRes.commit(xid, false);
          lw.logMessage("Committed transaction " + i);
        }

        // Check _Lock table again
        lw.logMessage("Checking lock count after commit");
        System.out.println("Checking lock count after commit");
        // Both counters must be reset, or the second scan would add to the totals from the first.
        userLockCount = 0;
        lockCount = 0;
        rs = stmt.executeQuery("select \"_Lock-Name\" from pub.\"_Lock\"");
        while (rs.next()) {
          lockOwner = rs.getString(1);
          if (!rs.wasNull()) {
            if (lockOwner.equalsIgnoreCase(realUser)) {
              // Lock owned by the current user
              userLockCount++;
            }
          }
          lockCount++;
        }
        rs.close();
        // After the commits, success means no rows owned by the user remain. The failure message
        // still prints the pre-commit product for reference.
        if (userLockCount == 0) {
          lw.logMessage("Test succeeded - no locks left after commit");
          System.out.println("Test succeeded - no locks left after commit");
        } else {
          lw.logMessage("Test failed - lock count is not correct");
          lw.logMessage("User lock count: " + userLockCount + " JTA xact lock count: " + (numJTAXacts * numRecsPerXact));
          System.out.println("Test failed - lock count is not correct");
          System.out.println("User lock count: " + userLockCount + " JTA xact lock count: " + (numJTAXacts * numRecsPerXact));
        }
      }

      // Close statement and connection
      stmt.close();
      // Closed in order from the statement to the connection to the XAConnection that produced
      // them.
      con.close();
      xaCon.close();
      lw.logMessage("Closed statement, connection and XAConnection");
      // Spy Off if required
      if (spyOn) {
        helper.spyOff(con);
      }
      // Unbind sources
      helper.unbindSources(dbname);
    } catch (NamingException ne) {
      lw.logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    } catch (XAException xe) {
      // XAER_NOTA means the resource manager does not recognise the Xid. This run treats that as
      // success and exits at once, skipping any remaining commits and the second lock scan.
      if (xe.errorCode == XAException.XAER_NOTA) {
        System.exit(TESTSUCCESS);
      } else {
        System.out.println("XAException received");
        lw.logMessage("XAException received");
        xe.printStackTrace();
        System.exit(XAEXCEPTION);
      }
    } catch (SQLException ex) {
      // A message containing "crash", "reset", "socket" or "Internal error" only suppresses the
      // console output. The details are still logged, and the exit code is still SQLEXCEPTION.
      if ((ex.getMessage().indexOf("crash") > -1) ||
          (ex.getMessage().indexOf("reset") > -1) ||
          (ex.getMessage().indexOf("socket") > -1) ||
          (ex.getMessage().indexOf("Internal error") > -1)) {
        // No need to report error - DB has crashed
      } else {
        System.out.println("SQL Exception received");
        System.out.println("SQLState:   " + ex.getSQLState());
        System.out.println("Message:    " + ex.getMessage());
        System.out.println("Error code: " + ex.getErrorCode());
      }
      lw.logMessage("SQL Exception received");
      lw.logMessage("SQLState:   " + ex.getSQLState());
      lw.logMessage("Message:    " + ex.getMessage());
      lw.logMessage("Error code: " + ex.getErrorCode());
      System.exit(SQLEXCEPTION);
    }
  }
}
