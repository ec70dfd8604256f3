/*
 * Probes whether each basic SQL operation succeeds on two tables: pub.mytab, which the messages
 * label locked, and pub.mytab2, labelled unlocked. Settings come from system properties; the spy
 * flag and debug level are validated before a LogWriter is built and handed to the JTAHelper.
 * After the data source is bound, a single non-autocommit connection runs select, update, insert
 * and delete on each table and reports each one as succeeded or failed. A SQLException with either
 * lock error code counts as that operation failing. Any other SQLException ends the run through
 * the outer handler.
 */
package jdbc.jta;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

class TryRecordOps implements JTAParent {

  /**
   * Used only as the default of the "object" property, whose value appears in messages; it does
   * not change which tables or statements are used.
   */
  public static final String DEFOBJTYPE = "record";

  /**
   * Command-line arguments are ignored; every input is read as a -D system property with a
   * default.
   */
  public static void main (String[] args) {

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
    String objectType = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    String debugLevelText = null;
    boolean spyOn = false;
    int debugLevel = 0;
    int recCount = 0;

    // Each value falls back to its default when the property is absent, so running with only
    // -Ddbname=other changes just the name passed to the helper and used for lookup and unbinding.
    dbname = System.getProperty("dbname","testdb");
    host = System.getProperty("host", "dbhost.example");
    service = System.getProperty("service","1433");
    username = System.getProperty("username","sa");
    password = System.getProperty("password","YOUR_PASSWORD");
    objectType = System.getProperty("object", DEFOBJTYPE);
    spyLogFile = System.getProperty("spylogfile", "spy.log");
    spyOnTxt = System.getProperty("spyon", "false");
    debugLevelText = System.getProperty("debuglevel", "0");

    // Only yes, no, true or false are accepted, in any letter case; any other value such as "on"
    // is reported and replaced by "false", so spying is turned off rather than the run stopping.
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
    // Both "yes" and "true" enable spying; "no" and "false" leave it off.
    spyOn = (spyOnTxt.equalsIgnoreCase("yes") ||
             spyOnTxt.equalsIgnoreCase("true"));

    try {
      // A non-numeric value such as "abc" or an empty string makes parseInt throw; that is
      // rethrown as IllegalArgumentException and, being uncaught, ends main before any logging.
      debugLevel = Integer.parseInt(debugLevelText);
      // The accepted range is 0 to 5 inclusive, so "6" or "-1" is rejected; this exception is not
      // a NumberFormatException, so it passes through the catch below unchanged.
      if ((debugLevel < 0) || (debugLevel > 5)) {
        throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be between 0 and 5");
      }
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("JTAINVDBGLVL - Debug level must be numeric");
    }

    // The writer is built only after validation, and it is given to the helper before any helper
    // call below.
    lw = new LogWriter(debugLevel);
    lw.logMessage("Starting TryRecordOps test");
    helper.setLogWriter(lw);

    try {
      // Bind datasource
      lw.logMessage("Binding datasource");
      // Each binding failure maps to its own exit code, and System.exit stops the run, so the
      // connection code below is reached only after a successful bind.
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
        // Spy attributes are applied to the data source bound under dbname, so this must come
        // after binding and before the connection is obtained.
        helper.setDataSourceSpyAttributes("progress", dbname, spyLogFile, true, true);
      }
      // Obtain Connection
      lw.logMessage(3,"Obtaining Connection");
      con = helper.getConnection(dbname);
      // Set autocommit to false
      lw.logMessage(3,"Setting AutoCommit");
      // With autocommit off, each update, insert and delete stays in an open transaction that the
      // following rollback() undoes; with autocommit on, those changes would be kept and would
      // alter the outcome of later steps.
      con.setAutoCommit(false);
      // Create statement
      lw.logMessage(3,"Creating Statement");
      stmt = con.createStatement();
      lw.logMessage("Got Connection and Statement");

      // MYTAB table processing
      // Try queries, updates, inserts and deletes on locked objects
      lw.logMessage("Testing record operations on locked " + objectType);
      System.out.println("Testing SQL record operations on locked " + objectType);

      try {
        // The result of rs.next() is not checked, so the select is reported as succeeded even when
        // no row has f1 = 0; only an exception marks it failed.
        rs = stmt.executeQuery("select * from pub.mytab where f1 = 0");
        rs.next();
        rs.close();
        lw.logMessage("Select on locked " + objectType + " succeeded");
        System.out.println("SQL - select on locked " + objectType + " succeeded");
      } catch (SQLException se) {
        // Only the two lock error codes are treated as an expected result. Any other SQLException
        // is rethrown to the outer handler, which skips the remaining operations and the cleanup.
        if ((se.getErrorCode() == PRORECLOCK) ||
            (se.getErrorCode() == PROTABLOCK)) {
          lw.logMessage("Select on locked " + objectType + " failed");
          System.out.println("SQL - select on locked " + objectType + " failed");
        } else {
          throw se;
        }
      }
      try {
        // Success means exactly one row changed. Zero rows (no f1 = 0 row) or two matching rows
        // print the same "failed" message as a lock error, so the output cannot tell these cases
        // apart.
        recCount = stmt.executeUpdate("update pub.mytab set f1 = 1000 where f1 = 0");
        if (recCount == 1) {
          lw.logMessage("Update on locked " + objectType + " succeeded");
          System.out.println("SQL - update on locked " + objectType + " succeeded");
        } else {
          lw.logMessage("Update on locked " + objectType + " failed");
          System.out.println("SQL - update on locked " + objectType + " failed");
        }
      } catch (SQLException se) {
        if ((se.getErrorCode() == PRORECLOCK) ||
            (se.getErrorCode() == PROTABLOCK)) {
          lw.logMessage("Update on locked " + objectType + " failed");
          System.out.println("SQL - update on locked " + objectType + " failed");
        } else {
          throw se;
        }
      }
      // Rolling back restores the row to f1 = 0, so the later delete still has a row to match; it
      // also ends the transaction before the next statement starts.
      con.rollback();
      try {
        // The single value reflects the one column the statement assumes pub.mytab has; pub.mytab2
        // is given two values below.
        recCount = stmt.executeUpdate("insert into pub.mytab values (1000)");
        if (recCount == 1) {
          lw.logMessage("Insert on locked " + objectType + " succeeded");
          System.out.println("SQL - insert on locked " + objectType + " succeeded");
        } else {
          lw.logMessage("Insert on locked " + objectType + " failed");
          System.out.println("SQL - insert on locked " + objectType + " failed");
        }
      } catch (SQLException se) {
        if ((se.getErrorCode() == PRORECLOCK) ||
            (se.getErrorCode() == PROTABLOCK)) {
          lw.logMessage("Insert on locked " + objectType + " failed");
          System.out.println("SQL - insert on locked " + objectType + " failed");
        } else {
          throw se;
        }
      }
      con.rollback();
      try {
        // As with the update, only a count of exactly 1 is reported as succeeded.
        recCount = stmt.executeUpdate("delete from pub.mytab where f1 = 0");
        if (recCount == 1) {
          lw.logMessage("Delete on locked " + objectType + " succeeded");
          System.out.println("SQL - delete on locked " + objectType + " succeeded");
        } else {
          lw.logMessage("Delete on locked " + objectType + " failed");
          System.out.println("SQL - delete on locked " + objectType + " failed");
        }
      } catch (SQLException se) {
        if ((se.getErrorCode() == PRORECLOCK) ||
            (se.getErrorCode() == PROTABLOCK)) {
          lw.logMessage("Delete on locked " + objectType + " failed");
          System.out.println("SQL - delete on locked " + objectType + " failed");
        } else {
          throw se;
        }
      }
      // Ends the first table's transaction before the second table is tested, so nothing from
      // pub.mytab carries over.
      con.rollback();
 
      // MYTAB2 table processing
      // Try queries, updates, inserts and deletes on unlocked objects
      lw.logMessage("Testing record operations on unlocked " + objectType);
      // pub.mytab2 goes through the same four operations with the same success rules and a
      // rollback after each write, so the "unlocked" messages can be compared line by line with
      // the "locked" ones.
      System.out.println("Testing SQL record operations on unlocked " + objectType);

      try {
        rs = stmt.executeQuery("select * from pub.mytab2 where f1 = 0");
        rs.next();
        rs.close();
        lw.logMessage("Select on unlocked " + objectType + " succeeded");
        System.out.println("SQL - select on unlocked " + objectType + " succeeded");
      } catch (SQLException se) {
        if ((se.getErrorCode() == PRORECLOCK) ||
            (se.getErrorCode() == PROTABLOCK)) {
          lw.logMessage("Select on unlocked " + objectType + " failed");
          System.out.println("SQL - select on unlocked " + objectType + " failed");
        } else {
          throw se;
        }
      }
      try {
        recCount = stmt.executeUpdate("update pub.mytab2 set f1 = 1000 where f1 = 0");
        if (recCount == 1) {
          lw.logMessage("Update on unlocked " + objectType + " succeeded");
          System.out.println("SQL - update on unlocked " + objectType + " succeeded");
        } else {
          lw.logMessage("Update on unlocked " + objectType + " failed");
          System.out.println("SQL - update on unlocked " + objectType + " failed");
        }
      } catch (SQLException se) {
        if ((se.getErrorCode() == PRORECLOCK) ||
            (se.getErrorCode() == PROTABLOCK)) {
          lw.logMessage("Update on unlocked " + objectType + " failed");
          System.out.println("SQL - update on unlocked " + objectType + " failed");
        } else {
          throw se;
        }
      }
      con.rollback();
      try {
        // Two values are supplied, matching the two columns this statement assumes pub.mytab2 has.
        recCount = stmt.executeUpdate("insert into pub.mytab2 values (1, 1000)");
        if (recCount == 1) {
          lw.logMessage("Insert on unlocked " + objectType + " succeeded");
          System.out.println("SQL - insert on unlocked " + objectType + " succeeded");
        } else {
          lw.logMessage("Insert on unlocked " + objectType + " failed");
          System.out.println("SQL - insert on unlocked " + objectType + " failed");
        }
      } catch (SQLException se) {
        if ((se.getErrorCode() == PRORECLOCK) ||
            (se.getErrorCode() == PROTABLOCK)) {
          lw.logMessage("Insert on unlocked " + objectType + " failed");
          System.out.println("SQL - insert on unlocked " + objectType + " failed");
        } else {
          throw se;
        }
      }
      con.rollback();
      try {
        recCount = stmt.executeUpdate("delete from pub.mytab2 where f1 = 0");
        if (recCount == 1) {
          lw.logMessage("Delete on unlocked " + objectType + " succeeded");
          System.out.println("SQL - delete on unlocked " + objectType + " succeeded");
        } else {
          lw.logMessage("Delete on unlocked " + objectType + " failed");
          System.out.println("SQL - delete on unlocked " + objectType + " failed");
        }
      } catch (SQLException se) {
        if ((se.getErrorCode() == PRORECLOCK) ||
            (se.getErrorCode() == PROTABLOCK)) {
          lw.logMessage("Delete on unlocked " + objectType + " failed");
          System.out.println("SQL - delete on unlocked " + objectType + " failed");
        } else {
          throw se;
        }
      }
      // This final rollback leaves pub.mytab2 as it was before the run.
      con.rollback();
 
      // Close statement and connection
      stmt.close();
      // Closing, spy shutdown and unbinding happen only on the normal path; any System.exit in a
      // catch below skips them.
      con.close();
      lw.logMessage("Closed statement and connection");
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
    } catch (SQLException ex) {
      // The console and the log each get the SQLState, message and vendor error code before the
      // run exits with SQLEXCEPTION.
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
