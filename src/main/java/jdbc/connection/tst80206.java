/*
 * Checks transaction isolation handling on one connection in five numbered cases: printing the
 * current level, setting each of the four standard levels, setting the invalid value 10, changing
 * the level while a transaction holds uncommitted work, and setting TRANSACTION_NONE. For the
 * three negative cases the outcome is inverted, so an SQLException prints PASSED and a normal
 * return prints FAILED. The first two cases print no PASSED status on success and instead print
 * the values the output should contain. Calls between the per-case tries, such as the reset before
 * case four and the rollback after it, have no catch of their own, so an exception there jumps to
 * the outer catch and skips every remaining case.
 */
package jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80206 {
  private String url;
  private String username;
  private String password;
  private String driver;
  private int caseNo = 1;
  private int testNo = 80206;
  private Connection con;
  private Statement stmt;

  public tst80206()	{
	String[] param = Common.getList();
	driver = param[0];
	url = param[1];
	username = param[2];
	password = param[3];
	try {
	  Class.forName(driver);
	  con = DriverManager.getConnection(url, username, password);
	  System.out.println("connected to database.");
	  con.setAutoCommit(false);
	  stmt = con.createStatement();
	} catch (SQLException sql) {
	  System.out.println(sql.getMessage());
	  System.out.println(sql.getSQLState());
	  System.out.println(sql.getErrorCode());
	  Common.printStatus("FAILED");
	} catch (Exception e) {
	  System.out.println(e);
	  Common.printStatus("FAILED");
	}
  }


  public void execute()	{
	try	{
      // The AREA clause is passed to the server unchanged; the table is created after auto-commit
      // was turned off, so it belongs to the open transaction.
      String createStmt =
        "CREATE TABLE transaction_tbl (field1 char(30)) AREA \"violet\"";

      String insertStmt =
        "INSERT INTO transaction_tbl VALUES('database')";

      // getTransactionIsolation()
      Common.printTestNo(caseNo++, testNo);
      // The JDBC constants are 0 none, 1 read uncommitted, 2 read committed, 4 repeatable read and
      // 8 serializable, so the expected value printed below is 2.
      Common.printTest("Connection", "getTransactionIsolation()");
      try {
        System.out.println("Current Transaction isolation mode : " +
                           con.getTransactionIsolation());
        System.out.println("For Merant Driver: PASS if " +
                            con.TRANSACTION_READ_COMMITTED + " is printed");
      } catch(SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      // setTransactionIsolation() with valid values
      Common.printTestNo(caseNo++, testNo);
      Common.printTest("Connection", "setTransactionIsolation()");
      System.out.println("Set the (VALID) transaction isolation level");
      System.out.println("********************************************");
      try {
        // Each set is followed by a get, so a driver accepting all four prints 2, 1, 4, 8 in that
        // order, matching the expected list printed after them.
        con.setTransactionIsolation(con.TRANSACTION_READ_COMMITTED);
        System.out.println("Current Transaction isolation mode : " +
                           con.getTransactionIsolation());
        con.setTransactionIsolation(con.TRANSACTION_READ_UNCOMMITTED);
        System.out.println("Current Transaction isolation mode : " +
                           con.getTransactionIsolation());
        con.setTransactionIsolation(con.TRANSACTION_REPEATABLE_READ);
        System.out.println("Current Transaction isolation mode : " +
                           con.getTransactionIsolation());
        con.setTransactionIsolation(con.TRANSACTION_SERIALIZABLE);
        System.out.println("Current Transaction isolation mode : " +
                           con.getTransactionIsolation());
        System.out.println("PASS if " + con.TRANSACTION_READ_COMMITTED +
                           "," + con.TRANSACTION_READ_UNCOMMITTED +
                           "," + con.TRANSACTION_REPEATABLE_READ +
                           "," + con.TRANSACTION_SERIALIZABLE +
                           "  is printed");
      } catch(SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      // setTransactionIsolation() with invalid value
      Common.printTestNo(caseNo++, testNo);
      System.out.println("Set the (INVALID) transaction isolation level");
      System.out.println("**********************************************");

      try {
        // 10 matches none of the constants 0, 1, 2, 4 or 8, so the driver is expected to reject
        // it.
        con.setTransactionIsolation(10);
        // Reached only if the driver accepted the invalid value.
        Common.printStatus("FAILED");
      } catch(SQLException sql) {
        Common.printStatus("PASSED");
      }

      // setTransactionIsolation() in the middle of a transaction
      Common.printTestNo(caseNo++, testNo);
      System.out.println("Set the transaction isolation level in the middle of a transaction");
      System.out.println("*******************************************************************");
      // Resets to read committed and auto-commit off, so the case starts from a known state
      // instead of the serializable level left by case two.
      con.setTransactionIsolation(con.TRANSACTION_READ_COMMITTED);
      con.setAutoCommit(false);
      Statement st = con.createStatement();

      try {
        con.getTransactionIsolation();
        System.out.println(createStmt);
        st.execute(createStmt);
        System.out.println(insertStmt);
        // After the create and insert the transaction holds uncommitted work, which is the
        // condition under which the following level change is expected to be refused.
        st.executeUpdate(insertStmt);
        con.setTransactionIsolation(con.TRANSACTION_READ_UNCOMMITTED);
        System.out.println("Current Transaction isolation mode : " +
                           con.getTransactionIsolation());
        // The catch covers the whole block, so an SQLException from the create or insert is also
        // reported as PASSED.
        Common.printStatus("FAILED");
      } catch(SQLException sql) {
        Common.printStatus("PASSED");
      }
      // Rolling back discards the pending create and insert so the next case starts with no open
      // work.
      con.rollback();


      // setTransactionIsolation() with TRANSACTION_NONE
      Common.printTestNo(caseNo++, testNo);
      Common.printTest("Connection", "setTransactionIsolation()");
      System.out.println("Set the transaction isolation level to TRANSACTION_NONE which cannot be set through this method.");
      System.out.println("********************************************");
      try {
        // TRANSACTION_NONE (0) names no isolation and is expected to be refused by
        // setTransactionIsolation.
        con.setTransactionIsolation(con.TRANSACTION_NONE);
        Common.printStatus("FAILED");
      } catch(SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("PASSED");
      }


      //close all connection
      st.close();
      // The statement is closed before the connection; either close throwing goes to the outer
      // catch.
      con.close();
	}
	catch (Exception e) {
	  e.printStackTrace();
	  System.out.println(e.getMessage());
	}

  }

  public static void main(String[] arg) {
	new tst80206().execute();
  }
}
