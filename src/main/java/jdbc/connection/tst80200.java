/*
 * Runs a numbered series of console-checked cases against Connection transaction methods:
 * auto-commit on and off, commit, rollback, getAutoCommit and nativeSQL. Each case opens its own
 * connection, changes data and closes it, then opens a fresh connection to query. That way only
 * committed work is visible when the expected row count is printed next to the actual rows. Most
 * cases create a table, print it through Common.printResult and drop it at the end. A case that
 * fails reports FAILED through its own handler, and the next case still runs.
 */
package jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80200 {
  private String url;
  private String username;
  private String password;
  private String driver;

  /**
   * Shared counter for every case in execute; the post-increment at each Common.printTestNo call
   * means the first case prints 1.
   */
  private int caseNo      = 1;
  private int testNo      = 80200;

  public tst80200() {
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];
    try {
      Class.forName(driver);
    } catch (Exception e) {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }


  public void execute() {
    try {
      // These four statements serve every autotest case below, so each of those cases creates and
      // drops the same table and relies on the previous one having reached its DROP.
      String string1 = "CREATE TABLE autotest ( field1 char(30)) AREA \"tulip\"";
      String string2 = "INSERT INTO autotest VALUES ('abc')";
      String string3 = "SELECT * FROM autotest";
      String string4  = "DROP TABLE autotest";

      try {
        String query1 = new String("create table t1(f1 int) AREA \"violet\"");
        String query2 = new String("insert into t1 values (12)");
        String query3 = new String("select * from t1");
        String query4 = new String("drop table t1");

        Connection con = DriverManager.getConnection(url, username, password);
        // The case number is printed after connecting, so a connection failure here is reported
        // without a case header.
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("connection", "setautocommit()");

        Statement stmt = con.createStatement();
        // No setAutoCommit call precedes these updates, so the connection runs in the JDBC default
        // auto-commit mode and each statement commits as it runs; that is why the row survives the
        // close without a commit.
        stmt.executeUpdate(query1);
        stmt.executeUpdate(query2);

        stmt.close();
        con.close();

        // A second connection sees only committed data, so finding the row here shows that the
        // earlier insert was committed.
        Connection con1 = DriverManager.getConnection(url, username, password);
        Statement stmt1 = con1.createStatement();
        Common.printResult(stmt1.executeQuery(query3));

        System.out.println("PASS IF one record is selected with following values");
        System.out.println("Row : 1");
        System.out.println("12");

        // Dropping t1 here frees the name for the later commit case, which creates t1 again.
        stmt1.executeUpdate(query4);
        stmt1.close();
        con1.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- autoCommit is set to true in the beginning
      try {
        // Here the case number is printed before connecting, unlike the first case, so a
        // connection failure appears under this case's header.
        Common.printTestNo(caseNo++,testNo);
        Connection con = DriverManager.getConnection(url, username, password);
        Statement stmt = con.createStatement();

        // Turned on before the CREATE, so both the create and the insert commit at once and the
        // reopened connection must find exactly one row.
        con.setAutoCommit(true);
        stmt.execute(string1);

        Common.printTest("Connection", "setAutoCommit");
        System.out.println("Setting autocommit to true in the beginning of a transaction");
        System.out.println("************************************************************");
        System.out.println(string2);

        stmt.executeUpdate(string2);
        stmt.close();
        con.close();

        con = DriverManager.getConnection(url, username, password);
        stmt = con.createStatement();

        System.out.println(string3);
        Common.printPassIf(1);
        Common.printResult(stmt.executeQuery(string3));
        stmt.execute(string4);
        con.commit();
        stmt.close();
        con.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- autoCommit is set to false in the beginning
      try {
        Common.printTestNo(caseNo++,testNo);
        Connection con = DriverManager.getConnection(url,username,password);
        Statement stmt = con.createStatement();
        // The CREATE runs before auto-commit is turned off, so under the default mode the table
        // itself is committed and survives the rollback below.
        stmt.execute(string1);
        con.setAutoCommit(false);

        Common.printTest("Connection", "setAutoCommit");
        System.out.println("Setting autocommit to false in the beginning of a transaction");
        System.out.println("************************************************************");
        System.out.println(string2);

        stmt.executeUpdate(string2);
        stmt.close();
        // Discards only the insert, so the reopened connection should find the table empty, which
        // is why printPassIf is given 0.
        con.rollback();
        con.close();

        con = DriverManager.getConnection(url,username,password);
        stmt = con.createStatement();

        System.out.println(string3);
        Common.printPassIf(0);
        // The SELECT runs in a fresh session, so pending work from the rolled-back connection
        // cannot appear in the result.
        Common.printResult(stmt.executeQuery(string3));
        stmt.execute(string4);
        con.commit();
        stmt.close();
        con.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- autoCommit is set to false in the beginning and then set to true in the
// middle of a transaction
      Common.printTestNo(caseNo++,testNo);
      System.out.println("Temporarily close this test");
      System.out.println("until bug 19991222-022 is fixed");
      Common.printTest("Connection", "setAutoCommit");
      System.out.println("first: autocommit is false");
      System.out.println("Insert a record into the table.");
      System.out.println("setAutoCommit to true in the middle of a transaction.");
      System.out.println("Then insert a record into the table.");
      System.out.println("The statements before setAutoCommit() call as well as after are committed.");
      try {
        // A second printTestNo call, so this case uses two case numbers and every later case
        // number moves up by one.
        Common.printTestNo(caseNo++,testNo);
        Connection con = DriverManager.getConnection(url, username, password);
        Statement stmt = con.createStatement();

        // Auto-commit is on for the CREATE and the first insert, then off for the second insert,
        // so the rollback removes only the second row and one row is expected.
        con.setAutoCommit(true);
        stmt.execute(string1);
        System.out.println(string2);
        stmt.executeUpdate(string2);

        System.out.println("Setting autocommit to false in the middle of a transaction");
        System.out.println("************************************************************");

        con.setAutoCommit(false);
        System.out.println(string2);
        stmt.executeUpdate(string2);
        stmt.close();
        con.rollback();
        con.close();

        con = DriverManager.getConnection(url,username,password);
        stmt = con.createStatement();

        System.out.println(string3);
        Common.printPassIf(1);
        Common.printResult(stmt.executeQuery(string3));
        stmt.execute(string4);
        con.commit();
        stmt.close();
        con.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- getAutoCommit
      try {
        // Both getAutoCommit checks share one try, so an exception in the first skips the second
        // and its case number.
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("Connection", "getAutoCommit");
        Connection con = DriverManager.getConnection(url,username,password);
        con.setAutoCommit(true);
        System.out.println("Set auto commit to true");
        // The value just set is printed and PASSED is reported without comparing the two.
        boolean autoCommit = con.getAutoCommit();
        System.out.println("Get Autocommmit: "+autoCommit);
        Common.printStatus("PASSED");

        // Reuses the same connection, so the false setting is read back from the one opened above,
        // which is closed only after both checks.
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("Connection", "getAutoCommit");
        con.setAutoCommit(false);
        System.out.println("Set auto commit to false");
        autoCommit = con.getAutoCommit();
        System.out.println("Get Autocommmit: "+autoCommit);
        Common.printStatus("PASSED");
        con.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- commit can be carried out
      try {
        Common.printTestNo(caseNo++,testNo);
        Connection con = DriverManager.getConnection(url,username,password);
        Statement stmt = con.createStatement();

        Common.printTest("Connection", "commit");
        // With auto-commit off from the start, the CREATE and the INSERT both stay pending until
        // the explicit commit two steps later.
        con.setAutoCommit(false);

        stmt.executeUpdate(string1);
        System.out.println(string2);
        stmt.executeUpdate(string2);
        System.out.println("Commit the work");
        con.commit();
        stmt.close();
        con.close();

        // A new connection reads back only what the commit made durable.
        con = DriverManager.getConnection(url,username,password);
        stmt = con.createStatement();

        System.out.println(string3);
        Common.printPassIf(1);
        Common.printResult(stmt.executeQuery(string3));
        stmt.execute(string4);
        stmt.close();
        con.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- rollback can be carried out
      try {
        Common.printTestNo(caseNo++,testNo);
        Connection con = DriverManager.getConnection(url,username,password);
        Statement stmt = con.createStatement();

        Common.printTest("Connection", "rollback");
        // Created while the connection is still in default auto-commit mode, so the table persists
        // and only the following insert falls inside the transaction that is rolled back.
        stmt.executeUpdate(string1);
        con.setAutoCommit(false);
        System.out.println(string2);
        stmt.executeUpdate(string2);
        System.out.println("rollback the work");
        con.rollback();
        stmt.close();
        con.close();

        con = DriverManager.getConnection(url,username,password);
        stmt = con.createStatement();

        System.out.println(string3);
        Common.printPassIf(0);
        Common.printResult(stmt.executeQuery(string3));
        stmt.executeUpdate(string4);
        stmt.close();
        con.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- Connection.setAutocommit(false) and then connection.commit()
      try {
        // This case uses table t1 with no AREA clause; the first case has already dropped its own
        // t1.
        String query1 = new String("create table t1(f1 int)");
        String query2 = new String("insert into t1 values (12)");
        String query3 = new String("insert into t1 values (1333)");
        String query4 = new String("select * from t1");
        String query5 = new String("drop table t1");

        Connection con = DriverManager.getConnection(url, username, password);
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("connection", "commit()");
        con.setAutoCommit(false);

        Statement stmt = con.createStatement();
        stmt.executeUpdate(query1);
        stmt.executeUpdate(query2);
        con.commit();
        // Each insert is committed in its own transaction, so two rows, 12 then 1333, are expected
        // after reopening.
        stmt.executeUpdate(query3);
        con.commit();
        stmt.close();
        con.close();

        Connection con1 = DriverManager.getConnection(url, username, password);
        Statement stmt1 = con1.createStatement();
        // printResult receives the result set from the new connection, and the text printed after
        // it states the expected rows for visual comparison.
        Common.printResult(stmt1.executeQuery(query4));
        System.out.println("PASS IF two records are selected with following values");
        System.out.println("Row : 1");
        System.out.println("12");
        System.out.println("Row : 2");
        System.out.println("1333");
        stmt1.executeUpdate(query5);
        stmt1.close();
        con1.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- Connection.setAutoCommit(false) and then connection.commit() and connection.rollback()
      try {
        String query1 = new String("create table t2(f1 int) AREA \"rose\"");
        String query2 = new String("insert into t2 values (12)");
        String query3 = new String("insert into t2 values (1333)");
        String query4 = new String("select * from t2");
        String query5 = new String("drop table t2");

        Connection con = DriverManager.getConnection(url, username, password);
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("connection", "commit()");
        con.setAutoCommit(false);

        Statement stmt = con.createStatement();
        stmt.executeUpdate(query1);
        // Committing the CREATE first lets the rollback that follows undo only the insert of 12
        // while keeping table t2.
        con.commit();
        stmt.executeUpdate(query2);
        con.rollback();
        // This insert starts a new transaction after the rollback, and its commit makes 1333 the
        // only row.
        stmt.executeUpdate(query3);
        con.commit();
        stmt.close();
        con.close();

        Connection con1 = DriverManager.getConnection(url, username, password);
        Statement stmt1 = con1.createStatement();
        Common.printResult(stmt1.executeQuery(query4));
        System.out.println("PASS IF one record is selected with following values");
        System.out.println("Row : 1");
        System.out.println("1333");
        stmt1.executeUpdate(query5);
        stmt1.close();
        con1.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- Connection.setAutoCommit(true) and then connection.commit()
      try {
        String query1 = new String("create table t3(f1 int) AREA \"tulip\"");
        String query2 = new String("insert into t3 values (12)");
        String query3 = new String("select * from t3");
        String query4 = new String("drop table t3");

        Connection con = DriverManager.getConnection(url, username, password);
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("connection", "commit()");
        con.setAutoCommit(true);

        Statement stmt = con.createStatement();
        stmt.executeUpdate(query1);
        stmt.executeUpdate(query2);
        // Auto-commit is on, so the insert is already committed and this commit has no pending
        // work; if the driver throws here, the handler reports FAILED and t3 is not dropped.
        con.commit();
        stmt.close();
        con.close();

        Connection con1 = DriverManager.getConnection(url, username, password);
        Statement stmt1 = con1.createStatement();
        Common.printResult(stmt1.executeQuery(query3));
        System.out.println("PASS IF one record is selected with following values");
        System.out.println("Row : 1");
        System.out.println(" 12");
        stmt1.executeUpdate(query4);
        stmt1.close();
        con1.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- Connection.setAutoCommit(true) and then connection.rollback()
      try {
        String query1 = new String("create table t4(f1 int) AREA \"rose\"");
        String query2 = new String("insert into t4 values (12)");
        String query3 = new String("select * from t4");
        String query4 = new String("drop table t4");

        Connection con = DriverManager.getConnection(url, username, password);
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("connection", "rollback()");
        con.setAutoCommit(true);

        Statement stmt = con.createStatement();
        stmt.executeUpdate(query1);
        stmt.executeUpdate(query2);
        // With auto-commit on, the insert of 12 committed when it ran, so this rollback cannot
        // remove it and one row is still expected; an exception from the rollback would skip the
        // drop of t4.
        con.rollback();
        stmt.close();
        con.close();

        Connection con1 = DriverManager.getConnection(url, username, password);
        Statement stmt1 = con1.createStatement();
        Common.printResult(stmt1.executeQuery(query3));
        System.out.println("PASS IF one record is selected with following values");
        System.out.println("Row : 1");
        System.out.println(" 12");
        stmt1.executeUpdate(query4);
        stmt1.close();
        con1.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

// TESTCASE -- nativeSQL can be carried out
      try {
        Connection con = DriverManager.getConnection(url, username, password);
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("connection", "nativeSQL()");
        // nativeSQL only translates text and runs nothing, so no table t1 is created and none
        // needs dropping; the expected native forms equal the input.
        String output = con.nativeSQL("create table t1 (f1 int)");
        System.out.println("Statement : create table t1 (f1 int)");
        System.out.println("native form :");
        System.out.println(output);

        // The ? placeholder passes through nativeSQL as plain text, and no parameter is bound.
        output = con.nativeSQL("insert into t1 values (?)");
        System.out.println("Statement : insert into t1 values (?)");
        System.out.println("native form :");
        System.out.println(output);
        System.out.println("PASS IF native form of the two statements is as follows :");
        System.out.println("create table t1 (f1 int)");
        System.out.println("insert into t1 values (?)");
        con.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
    }
  }

  public static void main(String[] arg) {
    tst80200 t1 = new tst80200();
    t1.execute();
  }
}
