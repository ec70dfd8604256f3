/*
 * Connects to the database in the same way as the other tests in this package and prints six
 * DatabaseMetaData answers about how nulls are handled. Each answer is numbered under test 80402's
 * sibling number 80403 and is followed by the expected value. Each query has its own try block, so
 * a SQLException marks only that case FAILED and the rest still run. The expectations are checked
 * by reading the output, not in code.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 *  The test case is description is ...
 *    DatabaseMetaData methods <P>
 */

public class tst80403 {

  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Taken before its increment, so the six cases print as 1 to 6.
   */
  private int caseNo = 1;
  private int testNo = 80403;

  private Connection con;
  private Statement stmt;

  /* CTOR */
  public tst80403() {
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try {
      Class.forName(driver);
      // If this throws, con stays null and execute fails at getMetaData with a
      // NullPointerException.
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

  public void execute() {
    try {
      DatabaseMetaData dbmd = con.getMetaData();
      Common.printTest("DataBaseMetaData methods");

      /* nullPlusNonNullIsNull */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","nullPlusNonNullIsNull()");
        // Expected true: in SQL, concatenating a NULL with a non-NULL value yields NULL.
        boolean flag = dbmd.nullPlusNonNullIsNull();
        Common.printOut(flag);
        System.out.println("PASS IF result is true ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* nullsAreSortedAtEnd */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","nullsAreSortedAtEnd()");
        // The four sort expectations fit together. Nulls sorted high (true) means they come last
        // in ascending order and first in descending order. So sorted low, always at start and
        // always at end are all expected false.
        boolean flag = dbmd.nullsAreSortedAtEnd();
        Common.printOut(flag);
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* nullsAreSortedAtStart */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","nullsAreSortedAtStart()");
        boolean flag = dbmd.nullsAreSortedAtStart();
        Common.printOut(flag);
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }


      /* nullsAreSortedHigh */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","nullsAreSortedHigh()");
        boolean flag = dbmd.nullsAreSortedHigh();
        Common.printOut(flag);
        System.out.println("PASS IF result is true ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }


      /* nullsAreSortedLow */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","nullsAreSortedLow()");
        boolean flag = dbmd.nullsAreSortedLow();
        Common.printOut(flag);
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }


      /* supportsNonNullableColumns */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","supportsNonNullableColumns()");
        // Expected true: columns can be declared NOT NULL.
        boolean flag = dbmd.supportsNonNullableColumns();
        Common.printOut(flag);
        System.out.println("PASS IF result is true ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

    } catch (SQLException sql) {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    } catch (Exception ex) {
      System.out.println(ex);
    }

  } /* end execute() */

  /**
   * The constructor must run before execute, which needs the open connection.
   */
  public static void main(String[] arg) {
    tst80403 test = new tst80403();
    test.execute();
  }

}
