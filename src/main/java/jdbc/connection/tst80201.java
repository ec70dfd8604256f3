/*
 * Checks Connection.isReadOnly and setReadOnly on one connection, which the constructor opens with
 * auto-commit off and shares with execute through the con and stmt fields. The first case expects
 * a new connection not to be read-only. The second marks the connection read-only and counts an
 * SQLException from a CREATE TABLE as the pass. execute then closes the statement, rolls back and
 * closes the connection, so anything the CREATE managed to do is discarded.
 */
package jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80201 {
  private String url;
  private String username;
  private String password;
  private String driver;

  private int caseNo = 1;
  private int testNo = 80201;

  /**
   * Opened once in the constructor and used by both cases; if opening fails these stay null and
   * the calls in execute throw into its handlers.
   */
  private Connection con;
  private Statement stmt;

  public tst80201() {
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
    catch (Exception e) {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  public void execute() {
    try {
      String string1 = "CREATE TABLE readonly(field1 char(30)) AREA \"violet\"";

      Common.printTestNo(caseNo++,testNo);
      Common.printTest("Connection", "isReadOnly");
      try {
        boolean flag = con.isReadOnly();
        System.out.println("Connection read only(true/false): "+flag);
        // A fresh connection is expected to allow writes, so false is the passing value.
        if (flag == false)
          Common.printStatus("PASSED");
        else
          Common.printStatus("FAILED");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      } catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

      // caseNo is not advanced here, so this case prints number 2 and leaves the counter at 2.
      Common.printTestNo(caseNo,testNo);
      Common.printTest("Connection", "setReadOnly");
      try {
// set con to read only
        con.setReadOnly(true);

        boolean flag = con.isReadOnly();
        System.out.println("Connection read only(true/false): "+flag);
        try {
          System.out.println(string1);
          // Reaching the next line means the driver executed the CREATE on a read-only connection,
          // which this case counts as FAILED.
          stmt.execute(string1);
          System.out.println("\nIf the execution reaches here it means that the");
          System.out.println("creation of table was successful eventhough the");
          System.out.println("Connection was set to read only. Therefore print");
          System.out.println("status as FAILED.");
          System.out.println("This should give an SQL Exception");
          System.out.println("and table can not be created");
          System.out.println("Wait until bug 19990813-038 is fixed");
          Common.printStatus("FAILED");
        }
        catch (SQLException sql) {
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          System.out.println("\nConnection is read only");
          Common.printStatus("PASSED");
        }
        catch (Exception e) {
          System.out.println(e);
          Common.printStatus("FAILED");
        }
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      } catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }
      stmt.close();
      // Auto-commit is off, so this rollback undoes any table the CREATE may have made before the
      // connection closes.
      con.rollback();
      con.close();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
    }
  }

  public static void main(String[] arg) {
    tst80201 t = new tst80201();
    t.execute();
  }
}
