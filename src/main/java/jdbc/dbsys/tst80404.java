/*
 * Connects to the database in the same way as the other tests in this package and prints ten
 * DatabaseMetaData answers about identifier case and quoting, numbered under test 80404. For each
 * query it prints the value the driver returns and then the expected value. The expectations
 * describe one consistent case model: unquoted names are folded to upper case, and quoted names
 * keep their case and are case-sensitive. Each query is guarded on its own, so one SQLException
 * fails only that case. Pass or fail is judged by reading the printed pairs.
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

public class tst80404 {

  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Taken before each increment, so the ten cases print as 1 to 10.
   */
  private int caseNo = 1;
  private int testNo = 80404;

  private Connection con;
  private Statement stmt;

  /* CTOR */
  public tst80404() {
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try {
      // Must succeed before getConnection; a ClassNotFoundException lands in the second catch and
      // leaves con null.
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

  public void execute() {
    try {
      DatabaseMetaData dbmd = con.getMetaData();
      Common.printTest("DataBaseMetaData methods");

      /* storesLowerCaseIdentifiers */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","storesLowerCaseIdentifiers()");
        boolean flag = dbmd.storesLowerCaseIdentifiers();
        Common.printOut(flag);
        // Expects false, since only storesUpperCaseIdentifiers below is expected true; JDBC drivers
        // usually report only one of these as true, so a value here differing from the expectation
        // may be the driver's rather than the database's.
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }


      /* storesLowerCaseQuotedIdentifiers */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","storesLowerCaseQuotedIdentifiers()");
        // Expected false, like every stores... query for quoted names here, because quoted names
        // are expected to keep their case rather than be folded.
        boolean flag = dbmd.storesLowerCaseQuotedIdentifiers();
        Common.printOut(flag);
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }


      /* storesMixedCaseIdentifiers */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","storesMixedCaseIdentifiers()");
        // Expected false because unquoted names are expected to be folded to upper case, as
        // storesUpperCaseIdentifiers below expects.
        boolean flag = dbmd.storesMixedCaseIdentifiers();
        Common.printOut(flag);
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* storesMixedCaseQuotedIdentifiers */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","storesMixedCaseQuotedIdentifiers()");
        // Expected false even though supportsMixedCaseQuotedIdentifiers below is expected true.
        // The JDBC stores... methods describe case-insensitive storage, while supports... being
        // true means quoted names are case-sensitive and kept as written.
        boolean flag = dbmd.storesMixedCaseQuotedIdentifiers();
        Common.printOut(flag);
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
 

      /* storesUpperCaseIdentifiers */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","storesUpperCaseIdentifiers()");
        boolean flag = dbmd.storesUpperCaseIdentifiers();
        Common.printOut(flag);
        System.out.println("PASS IF result is true ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
 
      /* storesUpperCaseQuotedIdentifiers */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","storesUpperCaseQuotedIdentifiers()");
        boolean flag = dbmd.storesUpperCaseQuotedIdentifiers();
        Common.printOut(flag);
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }


      /* supportsMixedCaseIdentifiers */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","supportsMixedCaseIdentifiers()");
        // Expected false: unquoted names are not treated case-sensitively, which matches the
        // upper-case folding expected above.
        boolean flag = dbmd.supportsMixedCaseIdentifiers();
        Common.printOut(flag);
        System.out.println("PASS IF result is false ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
 

      /* supportsMixedCaseQuotedIdentifiers */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","supportsMixedCaseQuotedIdentifiers()");
        // Expected true: a name such as "MyTable" in quotes stays distinct from MYTABLE.
        boolean flag = dbmd.supportsMixedCaseQuotedIdentifiers();
        Common.printOut(flag);
        System.out.println("PASS IF result is true ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
 

     /* getExtraNameCharacters */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getExtraNameCharacters()");
        // The string goes to printOut exactly as returned, with no null check here, so the printed
        // text for a null result depends on Common.printOut.
        String s = dbmd.getExtraNameCharacters();
        Common.printOut(s);
        System.out.println("PASS IF result is null ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      /* getIdentifierQuoteString */
      try {
        Common.printTestNo(caseNo++, testNo);
        Common.printTest("DatabaseMetaData","getIdentifierQuoteString()");
        String s = dbmd.getIdentifierQuoteString();
        Common.printOut(s);
        // The escaped quote makes this line print PASS IF result is ". A double quote is expected
        // as the identifier quote. Under JDBC, a driver returns a single space when identifier
        // quoting is not supported.
        System.out.println("PASS IF result is \" ");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
 


    } catch (SQLException sql) {
      // Reached only when getMetaData itself fails, because each case handles its own
      // SQLException.
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    } catch (Exception ex) {
      // Also receives the NullPointerException from a null con, printing it without a status line.
      System.out.println(ex);
    }

  } /* end execute() */

  /**
   * Construction opens the connection, so it has to come before execute.
   */
  public static void main(String[] arg) {
    tst80404 test = new tst80404();
    test.execute();
  }

}
