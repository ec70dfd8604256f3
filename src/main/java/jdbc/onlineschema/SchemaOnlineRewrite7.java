/*
 * Runs a scripted two-thread JDBC scenario in which one connection issues grants, creates tables
 * and indexes and inserts rows inside an open transaction and then rolls it back, while another
 * connection reads before, during and after those changes. Each instance joins a static Rendezvous
 * when constructed; run reads its settings from argList, checks them, opens a connection with
 * auto-commit off and the requested isolation level, then follows the script for thread ID 1 or 2.
 * The two scripts advance in lockstep through matched rendezvous calls. Every SQL text goes
 * through selectquery or createquery, which print results and log SQL errors instead of throwing.
 * Finally each thread leaves the rendezvous, commits and closes.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class SchemaOnlineRewrite7 extends ThreadParent {

  /**
   * Static, so every instance of this class, and so every thread in the scenario, shares the one
   * synchronisation point.
   */
  static Rendezvous syncPoint = new Rendezvous();

  // ****************************************************************************
  // Constructor
  // ****************************************************************************

  public SchemaOnlineRewrite7() {
    // Registers the instance while it is being constructed, before run executes; each exit from
    // run calls leave to balance this join.
    syncPoint.join();
  }

  // ****************************************************************************
  // commitTrans
  // ****************************************************************************
  public void commitTrans(Connection con) {
    // Holds the step in progress, so an exception message can name the step that failed.
    String phase = "";
    try {
      System.out.println("commit transaction");
      phase = "commit the work";
      con.commit();
    }

    catch (SQLException ex) {
      System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState " + ex.getSQLState());
      logMessage("Message  " + ex.getMessage());
      logMessage("Error Code   " + ex.getErrorCode());
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received in " + phase);
      logMessage("Outer loop Unexpected exception received in " + phase);
      e.printStackTrace();
    }
  }

  // ****************************************************************************
  // rollbackTrans
  // ****************************************************************************
  public void rollbackTrans(Connection con) {
    String phase = "";
    try {
      System.out.println("rollback transaction");
      phase = "rollback the work";
      con.rollback();
    }

    catch (SQLException ex) {
      System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState " + ex.getSQLState());
      logMessage("Message  " + ex.getMessage());
      logMessage("Error Code   " + ex.getErrorCode());
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received in " + phase);
      logMessage("Outer loop Unexpected exception received in " + phase);
      e.printStackTrace();
    }
  }

  // ****************************************************************************
  // selectquery
  // ****************************************************************************
  public void selectquery(Connection con, PreparedStatement pst, String stmtText) {
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int TotalCol = 0;
    String phase = "";

    try {
      System.out.println(stmtText);
      phase = "prepare " + stmtText;
      // The pst argument is only a local copy of the caller's reference, so reassigning it here
      // leaves the caller's variable unchanged; the statement is closed within this method.
      pst = con.prepareStatement(stmtText);
      phase = "execute " + stmtText;
      rs = pst.executeQuery();
      // Obtain the column count from the result metadata
      rsmd = rs.getMetaData();
      // The column count is read once from the metadata and reused for every row.
      TotalCol = rsmd.getColumnCount();
      phase = "fetch " + stmtText;
      while (rs.next()) {
        // JDBC columns are 1-based, so i runs from 1 to TotalCol inclusive; a SQL NULL prints as
        // the text "null" through string concatenation.
        for (int i = 1; i <= TotalCol; ++i) {
          System.out.print(rs.getString(i) + "\t");
        }
        System.out.println();
      }
      phase = "close resultset";
      rs.close();
      phase = "close prepare statement";
      pst.close();
    }

    catch (SQLException ex) {
      System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState " + ex.getSQLState());
      logMessage("Message  " + ex.getMessage());
      logMessage("Error Code   " + ex.getErrorCode());
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received in " + phase);
      logMessage("Unexpected exception received in " + phase);
      e.printStackTrace();
    }
  }

  // ****************************************************************************
  // createquery
  // ****************************************************************************
  public void createquery(Connection con, PreparedStatement pst, String stmtText) {
    String phase = "";
    try {
      System.out.println(stmtText);
      phase = "prepare " + stmtText;
      // Used for DDL, grants and inserts alike; the update count returned by executeUpdate is
      // ignored.
      pst = con.prepareStatement(stmtText);
      phase = "execute " + stmtText;
      pst.executeUpdate();
      phase = "close prepare statement";
      pst.close();
    }

    catch (SQLException ex) {
      System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState " + ex.getSQLState());
      logMessage("Message  " + ex.getMessage());
      logMessage("Error Code   " + ex.getErrorCode());
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received");
      logMessage("Outer loop Unexpected exception received");
      e.printStackTrace();
    }
  }

  // ****************************************************************************
  // run
  // ****************************************************************************

  public void run() {

    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;

    String driverClass = null;
    String url = null;
    String til = null;
    String commitText = null;

    Connection con = null;
    PreparedStatement pst = null;
    // Kept as the level when TIL is absent or empty, since the empty case below changes nothing.
    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    boolean commitFlag = false;

    String stmtText = "";
    String phase = "";
    String parmTranslated = "";
    BufferedReader in = null;
    StringBuffer theBuf = new StringBuffer();
    String str = "";
    String SQLFILE = "";

    // get command line parameters

    // user password are secure parameters and should go to the secure parameter
    // list so they don't show up in the parameter list dump

    password = (String) argList.get("$password");
    dbname = (String) argList.get("$dbname");
    hostname = (String) argList.get("$host");
    service = (String) argList.get("$service");
    // getOrDefault turns a missing user into "", so the check below reports it as missing.
    username = (String) argList.getOrDefault("user", "");
    driverClass = (String) argList.get("driver");
    url = (String) argList.get("url");
    til = (String) argList.get("TIL");
    commitText = (String) argList.get("commit");

    // Any value for commit, even an empty one, sets the flag; only its presence is tested. The
    // flag is logged below.
    if (commitText != null) {
      commitFlag = true;
    }

    // TIL is matched case-insensitively against RU, RC, RR and S. Any other non-empty value ends
    // the thread before connecting.
    if (til == null) til = "";
    if (til.equalsIgnoreCase("RU")) {
      isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    }
    else if (til.equalsIgnoreCase("RC")) {
      isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    }
    else if (til.equalsIgnoreCase("RR")) {
      isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    }
    else if (til.equalsIgnoreCase("S")) {
      isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    }
    else if (!til.equals("")) {
      System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
      logMessage("Invalid transaction isolation level specified: " + til);
      // Leaves the rendezvous before returning, to balance the join made in the constructor.
      syncPoint.leave();
      return;
    }
    else {
      // The empty case keeps the default already set in isolationLevel.
      System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
      logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
    }

    // if any required parameter is missing, don't run
    if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
        driverClass == null || url == null) {
      // Lists each missing item in turn; for example, with dbname and url missing the message
      // reads "SchemaOnlineRewrite7 - missing parameters: dbname url".
      String errorString = "SchemaOnlineRewrite7 - missing parameters:";
      if (username.equals("")) {
        errorString += " username";
      }
      if (dbname.equals("")) {
        errorString += " dbname";
      }
      if (hostname.equals("")) {
        errorString += " hostname";
      }
      if (service.equals("")) {
        errorString += " service";
      }
      if (driverClass == null) {
        errorString += " driver";
      }
      if (url == null) {
        errorString += " url";
      }
      System.out.println(errorString);
      logMessage(errorString);
      // Same balancing leave as the invalid-TIL exit above.
      syncPoint.leave();
      return;
    }

    logMessage("Username: " + username);
    logMessage("Database: " + dbname);
    logMessage("Host:     " + hostname);
    logMessage("Service:  " + service);
    logMessage("Driver class:  " + driverClass);
    logMessage("URL:  " + url);
    logMessage("Commit: " + commitFlag);

    // start a new transaction
    try {
      // Loads the driver class named by the driver parameter; if it cannot be found the
      // ClassNotFoundException handler below logs it.
      Class.forName(driverClass);

      phase = "creating connection!!!";
      con = DriverManager.getConnection(url, username, password);
      con.setTransactionIsolation(isolationLevel);
      // With auto-commit off, everything each thread runs stays in one open transaction until
      // commitTrans, rollbackTrans or the final commit.
      con.setAutoCommit(false);

            // Check and log the current transaction isolation level
            int currentTIL = con.getTransactionIsolation();
            // Logs the level the connection reports after the set call, which a driver may report
            // as different from the one requested; any value outside the four standard constants
            // falls to the default branch.
            switch (currentTIL)
            {
             case Connection.TRANSACTION_READ_UNCOMMITTED:
               logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
               break;
             case Connection.TRANSACTION_READ_COMMITTED:
               logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
               break;
             case Connection.TRANSACTION_REPEATABLE_READ:
               logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
               break;
            case Connection.TRANSACTION_SERIALIZABLE:
              logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
               break;
            default:
              logMessage("Transaction isolation set to nothing");
               break;
            }

    }// end try

    catch (SQLException ex) {
      System.out.println("outer try-catch");
      System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState " + ex.getSQLState());
      logMessage("Message  " + ex.getMessage());
      logMessage("Error Code   " + ex.getErrorCode());
    }
    catch (ClassNotFoundException fex) {
      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received");
      logMessage("Outer loop Unexpected exception received");
      e.printStackTrace();
    }

    // The ID is trimmed before comparison, so " 1" also selects this script. An ID other than 1 or
    // 2 runs neither script and goes straight to the final leave, commit and close.
    if ((threadID.trim()).equals("1")) {
      System.out.println("=== Thread 1 ===");
      stmtText = "select custnum, name from pub.customer where custnum = 5";
      selectquery(con, pst, stmtText);

      stmtText = "select PONum, DateEntered, SupplierIDNum from pub.purchaseorder where PONum = 8009";
      selectquery(con, pst, stmtText);

      // The four rendezvous calls here pair by position with the four in thread 2's script; adding
      // or removing one on either side shifts the pairing.
      syncPoint.rendezvous();

      // Second rendezvous, paired with thread 2's second one, which comes after thread 2 finishes
      // its grants, creates, inserts and selects.
      syncPoint.rendezvous();
      System.out.println("=== Thread 1 ===");
      stmtText = "select custnum, name from pub.customer where custnum = 5";
      // These reads run while thread 2's changes are still uncommitted, so what they see depends
      // on the isolation level chosen through TIL.
      selectquery(con, pst, stmtText);

      stmtText = "select custnum, name from pub.customer where custnum < 5";
      selectquery(con, pst, stmtText);

      stmtText = "select empnum, lastname, firstname from pub.employee where empnum = 5";
      selectquery(con, pst, stmtText);

      // Paired with thread 2's third rendezvous, which comes just before its rollback.
      syncPoint.rendezvous();

      syncPoint.rendezvous(); // wait for rollback
      System.out.println("=== Thread 1 ===");
      stmtText = "select PONum, DateEntered, SupplierIDNum from pub.purchaseorder where PONum = 8009";
      selectquery(con, pst, stmtText);

      // Read after thread 2 has rolled back and committed, so these selects show whether the
      // tables created in its rolled-back transaction still exist.
      stmtText = "select * from hum.junk_7b_1";
      selectquery(con, pst, stmtText);

      stmtText = "select * from hum.junk_7b_2";
      selectquery(con, pst, stmtText);

      commitTrans(con);
    } // thread 1

    else if ((threadID.trim()).equals("2")) {

      // Paired with thread 1's first rendezvous, which comes after thread 1's first two selects.
      syncPoint.rendezvous(); // wait for select from customer custnum = 5

      System.out.println("=== Thread 2 ===");
      stmtText = "select custnum, name from pub.customer where custnum = 5";
      selectquery(con, pst, stmtText);

      // The grants, creates and inserts below all run in this connection's open transaction, so
      // the rollback later decides whether any of them survive.
      stmtText = "grant select on pub.item to hum2";
      createquery(con, pst, stmtText);

      // Shows the privilege rows for the item table, so the grant above can be compared with the
      // same query after the rollback.
      stmtText = "select * from sysprogress.systabauth where tbl = 'item' order by grantor";
      selectquery(con, pst, stmtText);

      stmtText = "grant dba to jones_7b";
      createquery(con, pst, stmtText);

      stmtText = "create table junk_7b_1 (f1 integer)";
      createquery(con, pst, stmtText);

      stmtText = "create table junk_7b_2 (f1 integer)";
      createquery(con, pst, stmtText);

      stmtText = "create index x100_7b on junk_7b_1(f1)";
      createquery(con, pst, stmtText);

      stmtText = "create index x101_7b on junk_7b_2(f1)";
      createquery(con, pst, stmtText);

      stmtText = "grant all privileges on junk_7b_1 to hum2";
      createquery(con, pst, stmtText);

      stmtText = "grant all privileges on junk_7b_2 to public";
      createquery(con, pst, stmtText);

      stmtText = "insert into junk_7b_1 values (1)";
      createquery(con, pst, stmtText);

      stmtText = "insert into junk_7b_1 values (2)";
      createquery(con, pst, stmtText);

      stmtText = "insert into junk_7b_2 values (100)";
      createquery(con, pst, stmtText);

      stmtText = "insert into junk_7b_2 values (200)";
      createquery(con, pst, stmtText);

      stmtText = "select * from junk_7b_1";
      selectquery(con, pst, stmtText);

      stmtText = "select * from junk_7b_2";
      selectquery(con, pst, stmtText);

      // Paired with thread 1's second rendezvous, releasing thread 1 to read while these changes
      // are still uncommitted.
      syncPoint.rendezvous();

      syncPoint.rendezvous();
      System.out.println("=== Thread 2 ===");

      // Rolls back everything from the grants through the inserts; the selects that follow show
      // what remains afterwards.
      rollbackTrans(con);

      stmtText = "select * from sysprogress.systabauth where tbl = 'item' order by grantor";
      selectquery(con, pst, stmtText);

      stmtText = "select * from junk_7b_1";
      selectquery(con, pst, stmtText);

      stmtText = "select * from junk_7b_2";
      selectquery(con, pst, stmtText);

      // Commits the post-rollback transaction before the last rendezvous, paired with thread 1's
      // fourth, which lets thread 1 run its final reads.
      commitTrans(con);

      syncPoint.rendezvous();

    } // thread 2

    try {

      // leave the rendezvous point
      syncPoint.leave();

      phase = "last commit ";
      // For thread 1 and thread 2 this follows their own commitTrans call; for any other ID it is
      // the only commit.
      con.commit();
      phase = "Close the connection";
      con.close();
    }

    catch (SQLException ex) {
      System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState " + ex.getSQLState());
      logMessage("Message  " + ex.getMessage());
      logMessage("Error Code   " + ex.getErrorCode());
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");
      e.printStackTrace();
    }

  }
} // end of class
