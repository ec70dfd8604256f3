/*
 * Checks Connection.isClosed before and after close, and checks that a closed connection refuses
 * further work. The constructor opens the shared connection with auto-commit off. execute prints
 * isClosed expecting false, closes the connection, calls rollback expecting an SQLException, then
 * prints isClosed again expecting true. Every call after the close depends on the connection
 * already being closed, so the order of these steps cannot change.
 */
package jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80202 {
  private String url;
  private String username;
  private String password;
  private String driver;

  private int caseNo      = 1;
  private int testNo      = 80202;

  private Connection con;
  private Statement stmt;

  public tst80202() {
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];
    try {
      Class.forName(driver);
      con = DriverManager.getConnection(url, username, password);
      System.out.println("connected to database.");
      con.setAutoCommit(false);
      stmt = con.createStatement();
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
  }

  public void execute() {
    try {
      try {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("Connection", "isClosed");
        // This case prints the value for visual checking and reports no status of its own.
        System.out.println("Is Connection closed (true/false): "+con.isClosed());
        System.out.println("PASS if false is printed");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      } catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

      Common.printTestNo(caseNo++,testNo);
      Common.printTest("Connection", "close");
      System.out.println("Close the connection");
      // Closed outside any inner try, so a failure here goes to the outer handler and skips the
      // remaining two cases.
      con.close();
      try {
        // The rollback must fail on a closed connection: completing normally reports FAILED, and
        // an SQLException reports PASSED.
        con.rollback();
        Common.printStatus("FAILED");
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("PASSED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

      try {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("Connection", "isClosed");
        // JDBC allows isClosed on a closed connection, so this call should return true instead of
        // throwing.
        System.out.println("Is Connection closed (true/false): "+con.isClosed());
        System.out.println("PASS if true is printed");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      } catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
    }
  }

  public static void main(String[] arg) {
    tst80202 t = new tst80202();
    t.execute();
  }
}
