/*
 * Opens a database connection from the shared settings in Common.getList and prints 21
 * DatabaseMetaData limit queries. For each query it prints a numbered heading, the value the
 * driver reports and the value the test expects. The constructor opens the connection and must run
 * before execute, which reads the connection's metadata; main calls them in that order. Each query
 * has its own try block, so a SQLException from one query is printed and marked FAILED while the
 * later queries still run. No code compares a result with its expectation: the verdict is read
 * from the output, where each actual value is followed by its "PASS IF" line.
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

public class tst80402 {

  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Printed with each case. Each case passes the current value and then increments it, so the 21
   * cases print as 1 to 21. The field is never reset, so a second call to execute on the same
   * object would number its cases from 22.
   */
  private int caseNo = 1;
  /**
   * Passed with every case number to Common.printTestNo, so each printed case carries this test's
   * identifier.
   */
  private int testNo = 80402;

  /**
   * Stays null if the constructor fails to connect. In that case con.getMetaData in execute throws
   * a NullPointerException, which falls to the last catch of execute.
   */
  private Connection con;
  private Statement stmt;

  /* CTOR */
  public tst80402() {
    // The array must hold at least four entries, read in this order: driver class, URL, user name,
    // password. A shorter array throws ArrayIndexOutOfBoundsException here, outside the try, so
    // construction itself fails and nothing is printed as FAILED.
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try {
      // Loads the driver class by name so it can register with DriverManager before getConnection
      // looks for a driver that accepts the URL. A missing class throws ClassNotFoundException,
      // which the second catch handles.
      Class.forName(driver);
      con = DriverManager.getConnection(url, username, password);
      System.out.println("connected to database.");
      // With auto-commit off, any statement run on this connection stays in an open transaction
      // until an explicit commit or rollback.
      con.setAutoCommit(false);
      stmt = con.createStatement();
    } catch (SQLException sql) {
      // Every SQLException in this class is reported the same way: the message, the SQLState and
      // the vendor error code on separate lines, then a FAILED status.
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
      // Fetched once and shared by every case. If this call fails, all cases are skipped and
      // control goes to the outer catch.
      DatabaseMetaData dbmd = con.getMetaData();
      Common.printTest("DataBaseMetaData methods");

      /* maxBinaryLiteralLength */
      try {
        // printTestNo gets the value from before the increment, so this first case prints as 1 and
        // caseNo becomes 2.
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxBinaryLiteralLength()");
        // The int result is passed unchanged to Common.printOut, so the printed number is exactly
        // what the driver reports.
        Common.printOut(dbmd.getMaxBinaryLiteralLength());
        System.out.println("PASS IF result is 32000 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxCatalogNameLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxCatalogNameLength()");
        Common.printOut(dbmd.getMaxCatalogNameLength());
        // Expected 0. Under JDBC, zero from a getMax method means there is no limit or the limit
        // is not known, so this line and the other zero expectations pass in either situation.
        System.out.println("PASS IF result is 0 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxCharLiteralLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxCharLiteralLength()");
        Common.printOut(dbmd.getMaxCharLiteralLength());
        System.out.println("PASS IF result is 2000 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxColumnsInGroupBy */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxColumnsInGroupBy()");
        Common.printOut(dbmd.getMaxColumnsInGroupBy());
        System.out.println("PASS IF result is 0 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxColumnsInIndex */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxColumnsInIndex()");
        // Expected 100, a limit on the columns one index may cover. This is separate from
        // getMaxIndexLength below, whose expected 0 means the index size in bytes is unlimited or
        // unknown.
        Common.printOut(dbmd.getMaxColumnsInIndex());
        System.out.println("PASS IF result is 100 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxColumnsInOrderBy */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxColumnsInOrderBy()");
        Common.printOut(dbmd.getMaxColumnsInOrderBy());
        System.out.println("PASS IF result is 0 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxColumnsInSelect */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxColumnsInSelect()");
        Common.printOut(dbmd.getMaxColumnsInSelect());
        System.out.println("PASS IF result is 0 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxColumnsInTable */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxColumnsInTable()");
        Common.printOut(dbmd.getMaxColumnsInTable());
        // Expected 500 columns per table, while the select-list limit just above is expected to be
        // 0.
        System.out.println("PASS IF result is 500 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxColumnNameLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxColumnNameLength()");
        Common.printOut(dbmd.getMaxColumnNameLength());
        // The value 32 is expected for column names here and also for the cursor, procedure,
        // schema, table and user name lengths below. Changing one expected name length does not
        // change the others.
        System.out.println("PASS IF result is 32 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxConnections */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxConnections()");
        Common.printOut(dbmd.getMaxConnections());
        System.out.println("PASS IF result is 0 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxCursorNameLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxCursorNameLength()");
        Common.printOut(dbmd.getMaxCursorNameLength());
        System.out.println("PASS IF result is 32 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxIndexLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxIndexLength()");
        Common.printOut(dbmd.getMaxIndexLength());
        System.out.println("PASS IF result is 0 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxProcedureNameLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxProcedureNameLength()");
        Common.printOut(dbmd.getMaxProcedureNameLength());
        System.out.println("PASS IF result is 32 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxRowSize */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxRowSize()");
        Common.printOut(dbmd.getMaxRowSize());
        // Expected 0, meaning no row size limit or an unknown one.
        System.out.println("PASS IF result is 0 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }



      /* doesMaxRowSizeIncludeBlobs */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","doesMaxRowSizeIncludeBlobs()");
        // Prints a boolean rather than an int. The expected false states that the getMaxRowSize
        // value does not count binary large objects.
        Common.printOut(dbmd.doesMaxRowSizeIncludeBlobs());
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxSchemaNameLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxSchemaNameLength()");
        Common.printOut(dbmd.getMaxSchemaNameLength());
        System.out.println("PASS IF result is 32 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxStatementLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxStatementLength()");
        Common.printOut(dbmd.getMaxStatementLength());
        // Expected 35000, the longest SQL statement text the database accepts. This is the largest
        // expectation in the test, above the 32000 for binary literals.
        System.out.println("PASS IF result is 35000 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxStatements */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxStatements()");
        Common.printOut(dbmd.getMaxStatements());
        System.out.println("PASS IF result is 0 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxTableNameLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxTableNameLength()");
        Common.printOut(dbmd.getMaxTableNameLength());
        System.out.println("PASS IF result is 32 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxTablesInSelect */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxTablesInSelect()");
        Common.printOut(dbmd.getMaxTablesInSelect());
        // Expected 250 tables in the FROM clause of one SELECT.
        System.out.println("PASS IF result is 250 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* maxUserNameLength */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getMaxUserNameLength()");
        Common.printOut(dbmd.getMaxUserNameLength());
        System.out.println("PASS IF result is 32 ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }



    } catch (SQLException sql) {
      // Reached only when getMetaData fails, because every case catches its own SQLException.
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    } catch (Exception ex) {
      System.out.println(ex);
    }

  } /* end execute() */

  /**
   * The constructor runs first so that the connection exists before execute reads its metadata.
   * The arguments are not read.
   */
  public static void main(String[] arg) {
    tst80402 test = new tst80402();
    test.execute();
  }

}
