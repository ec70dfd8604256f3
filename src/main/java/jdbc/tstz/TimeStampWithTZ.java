/*
 * Runs an ordered series of 27 JDBC checks of a database's timestamp with time zone type. setup
 * reads the timezone system property to pick the offset suffix that some expected results carry,
 * and seeds a date table and a plain timestamp table; run then calls each case in a fixed order,
 * and main drives setup, run and cleanup. The cases share tables across calls: tstztbl1, tstztbl2
 * and tstztbl3 are created by earlier cases and read, updated or deleted by later ones, so the
 * call order matters. Each case reports through start, pass or fail, and finish, and catches
 * exceptions from its own database calls so one failing case does not stop the rest.
 */
package jdbc.tstz;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;
import jdbc.Common.JdbcTest;

/**
 * Test the timestamp_with_time_zone datatype.
 * 
 * @exclude
 */
public class TimeStampWithTZ extends JdbcTest
{
  /**
   * Constant for EST time zone.
   */
  public static final String EST = "EST";
  
  /**
   * Constant for EDT time zone.
   */
  public static final String EDT = "EDT";

  /**
   * The time zone time difference.
   */
  private String timeZone = null;

  /**
   * @exclude
   * Cleanup database from test.
   * 
   * @exception Exception
   */
  public void cleanup() throws Exception
  {
    // Nothing to do here
  }

  /**
   * @exclude
   * Setup the database for tests.
   * 
   * @exception Exception
   */
  public void setup() throws Exception
  {
    // The base-class setup runs first, before con is used below to create and seed the source
    // tables.
    super.setup();

    //////////////
    // Set up dependent on which time zone we're in
    //////////////////////////////////////////////
    String tz = System.getProperty("timezone");
    // The property is mandatory; without it setup throws, which main turns into exit status 1.
    if (tz == null) {
       String errMsg = "You must specify a timezone property";
       System.out.println(errMsg);
       throw new Exception(errMsg);
    }

    // Only EST and EDT are accepted, and the suffix is written in the spaced form the expected
    // strings use: EST gives " - 05:00", so case 10 then looks for "2002-05-20 20:02:03:004 -
    // 05:00".
    if (tz.equals(EST)) {
      timeZone = " - 05:00";
    }
    else if (tz.equals(EDT)) {
      timeZone = " - 04:00";
    }
    else {
      // Any other zone aborts setup, since the expected results of cases 10 and 19 need a known
      // offset suffix.
      String errMsg = "Unsupported timezone " + tz;
      System.out.println(errMsg);
      throw new Exception(errMsg);
    }


    //////////////
    // SETUP TABLES
    ///////////////
    try {
      String sql = null;
      // These two tables and their single seeded rows are what cases 9, 10, 12 and 13 copy
      // between; the dates use mm/dd/yyyy and the timestamp uses a colon before the milliseconds.
      Statement stmt = con.createStatement();
      
      sql = new String("create table datetbl (fld1 date)");
      stmt.execute(sql);
      
      sql = new String("create table tstbl (fld1 timestamp)");
      stmt.execute(sql);
      
      sql = new String("insert into datetbl (fld1) values('01/01/2003')");
      stmt.execute(sql);
      
      sql = new String("insert into tstbl (fld1) values('05/20/2002 20:02:03:004')");
      stmt.execute(sql);
    }
    catch (SQLException sqle) {
      // Either failure is logged and replaced by a generic exception naming testName, so a failed
      // setup stops the whole run instead of letting cases run against missing tables.
      dumpSQLEx(sqle);
      throw new Exception("Can't setup " + testName);
    }
    catch (Exception e) {
      dumpEx(e);
      throw new Exception("Can't setup " + testName);
    }

  }

  /**
   * @exclude
   * Run the tests.
   */
  public void run()
  {
    // The order is required, because later cases depend on tables, columns and rows left by
    // earlier ones: case 11 copies the row inserted by case 8, and case 27 counts the four rows
    // inserted by case 14. Reordering or dropping a case changes what every later case sees.
    testCase1();
    testCase2();
    testCase3();
    testCase4();
    testCase5();
    testCase6();
    testCase7();
    testCase8();
    testCase9();
    testCase10();
    testCase11();
    testCase12();
    testCase13();
    testCase14();
    testCase15();
    testCase16();
    testCase17();
    testCase18();
    testCase19();
    testCase20();
    testCase21();
    testCase22();
    testCase23();
    testCase24();
    testCase25();
    testCase26();
    testCase27();
  }
  

  /**
   * Verify that we can create tables with timestamp with time zone
   * Created the table tstztbl1
   */
  private void testCase1()
  {
    int caseNum = 1;
    boolean found = false;

    start(caseNum);
    String sql = "create table tstztbl1 (fld1 timestamp with time zone)";
    Statement stmt = null;

    try {
      stmt = con.createStatement();
      stmt.execute(sql);
      // The case passes only if the table is found afterwards; an exception leaves found false.
      found = findTable("tstztbl1");
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Add column fld2 (timestamp with time zone).
   */
  private void testCase2()
  {
    int caseNum = 2;
    boolean found = false;

    start(caseNum);
    // The column is added to tstztbl1 only; tstztbl2, created later in case 11, has just fld1,
    // which case 24 relies on.
    String sql = "alter table tstztbl1 add column fld2 timestamp with time zone";
    Statement stmt = null;

    try {
      stmt = con.createStatement();
      stmt.execute(sql);
      found = findColumn("tstztbl1", "fld2");
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify that an invalid timezone fails (+14:30).
   */
  private void testCase3()
  {
    int caseNum = 3;
    boolean exception = false;
    Statement stmt = null;

    start(caseNum);

    // Cases 3 to 7 invert the usual check and pass only when the insert throws. Together with case
    // 8, which expects +14:00 to be accepted, cases 3 and 4 place the accepted limit between
    // +14:00 and +14:30.
    String sql = "insert into tstztbl1 (fld1) values('08/01/2003 11:02:02+14:30')";
    
    try {
      stmt = con.createStatement();
      stmt.execute(sql);
    }
    catch (SQLException sqle) {
      exception = true;
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      exception = true;
      dumpEx(e);
    }

    if (exception)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify that an invalid timezone fails (+15:00).
   */
  private void testCase4()
  {
    int caseNum = 4;
    boolean exception = false;
    Statement stmt = null;

    start(caseNum);

    String sql = "insert into tstztbl1 (fld1) values('08/01/2003 11:02:02+15:00')";
    try {
      stmt = con.createStatement();
      stmt.execute(sql);
    }
    catch (SQLException sqle) {
      exception = true;
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      exception = true;
      dumpEx(e);
    }

    if (exception)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify that an invalid format fails (dd/mm/yyyy).
   */
  private void testCase5()
  {
    int caseNum = 5;
    boolean exception = false;
    Statement stmt = null;

    start(caseNum);

    // 13 cannot be a month in mm/dd/yyyy, so this value must be rejected.
    String sql = "insert into tstztbl1 (fld1) values('13/02/2003')";

    try {
      stmt = con.createStatement();
      stmt.execute(sql);
    }
    catch (SQLException sqle) {
      exception = true;
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      exception = true;
      dumpEx(e);
    }

    if (exception)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify that a missing year fails (mm/dd/).
   */
  private void testCase6()
  {
    int caseNum = 6;
    boolean exception = false;
    Statement stmt = null;

    start(caseNum);

    // The year is left empty after the second slash, which must be rejected.
    String sql = "insert into tstztbl1 (fld1) values('10/02/')";

    try {
      stmt = con.createStatement();
      stmt.execute(sql);
    }
    catch (SQLException sqle) {
      exception = true;
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      exception = true;
      dumpEx(e);
    }

    if (exception)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify that time without date fails (23:50:59:123).
   */
  private void testCase7()
  {
    int caseNum = 7;
    boolean exception = false;
    Statement stmt = null;

    start(caseNum);

    // A time alone, with no date part, must be rejected for this column.
    String sql = "insert into tstztbl1 (fld1) values('23:50:59:123')";
    
    try {
      stmt = con.createStatement();
      stmt.execute(sql);
    }
    catch (SQLException sqle) {
      exception = true;
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      exception = true;
      dumpEx(e);
    }

    if (exception)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Test inserting a timestamp in another timezone.
   */
  private void testCase8()
  {
    int caseNum = 8;
    boolean found = false;
    Statement stmt = null;

    start(caseNum);

    // The value goes in as mm/dd/yyyy but is expected back as yyyy-mm-dd with spaces around the
    // offset sign, and the +14:00 offset must come back unchanged rather than shifted to another
    // zone.
    String insertSql = "insert into tstztbl1 (fld1) values('01/01/2008 12:54:59:123 + 14:00')";
    String selectSql = "select fld1 from tstztbl1 where fld1 = '01/01/2008 12:54:59:123 + 14:00'";

    try {
      stmt = con.createStatement();
      stmt.execute(insertSql);

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, "2008-01-01 12:54:59:123 + 14:00");
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }


  /**
   * Insert a date into a timestamp-with-time-zone field.
   */
  private void testCase9()
  {
    int caseNum = 9;
    boolean found = false;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    // Copies the date row seeded by setup into tstztbl1.
    String insertSql = "insert into tstztbl1 (fld1) (select fld1 from datetbl)";
    String selectSql = "select fld1 from tstztbl1 where fld1 = ?";
    // The expected value is midnight of the seeded date, with no offset suffix; the same string is
    // bound as the select parameter and then looked for in the result.
    String expectedResult = "2003-01-01 00:00:00:000";

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(insertSql);

      pstmt = con.prepareStatement(selectSql);
      pstmt.setString(1, expectedResult);
      ResultSet rs = pstmt.executeQuery();
      
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Insert a timestamp into a timestamp with time zone.
   */
  private void testCase10()
  {
    int caseNum = 10;
    boolean found = false;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    // Copies the plain timestamp seeded by setup into tstztbl1.
    String insertSql = "insert into tstztbl1 (fld1) (select fld1 from tstbl)";
    String selectSql = "select fld1 from tstztbl1 where fld1 = ?";
    // The session offset from setup is appended, so a run with EDT looks for "2002-05-20
    // 20:02:03:004 - 04:00".
    String expectedResult = "2002-05-20 20:02:03:004" + timeZone;

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(insertSql);

      pstmt = con.prepareStatement(selectSql);
      pstmt.setString(1, expectedResult);
      ResultSet rs = pstmt.executeQuery();
      
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Insert a timestamp with time zone into another timestamp with time zone
   * table.
   */
  private void testCase11()
  {
    int caseNum = 11;
    boolean found = false;
    Statement stmt = null;
    String createSql = "create table tstztbl2 (fld1 timestamp with time zone)";
    // Selects the +14:00 row inserted by case 8, written here without spaces around the sign, and
    // copies it into the new tstztbl2; if case 8 inserted nothing, there is no row to copy and
    // nothing for this case to find. Cases 19 to 26 all work on tstztbl2.
    String insertSql = "insert into tstztbl2 (fld1) " +
                       "(select fld1 from tstztbl1 where fld1 = '01/01/2008 12:54:59:123+14:00')";
    String selectSql = "select fld1 from tstztbl2 where fld1 = '01/01/2008 12:54:59:123+14:00'";
    String expectedResult = "2008-01-01 12:54:59:123 + 14:00";

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(createSql);
      stmt.execute(insertSql);

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Insert a timestamp with time zone into a date table. 
   */
  private void testCase12()
  {
    int caseNum = 12;
    boolean found = false;
    Statement stmt = null;
    // The -01:00 row added here is also the source for case 13. Copying it into datetbl leaves
    // that table with two rows, the seeded 01/01/2003 and this one, so the select filters on the
    // date.
    String insertSql1 = "insert into tstztbl1 (fld1) values('02/01/2008 00:00:01:123-01:00')";
    String insertSql2 = "insert into datetbl (fld1) (select fld1 from tstztbl1 where fld1 = '02/01/2008 00:00:01:123-01:00')";
    String selectSql = "select fld1 from datetbl where fld1 = '02/01/2008'";
    // 00:00:01 at -01:00 is 01:00:01 UTC, still February 1, so the date is the same whether or not
    // the offset is applied.
    String expectedResult = "2008-02-01";

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(insertSql1);
      stmt.execute(insertSql2);

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Insert a timestamp with time zone into a timestamp table.
   */
  private void testCase13()
  {
    int caseNum = 13;
    boolean found = false;
    Statement stmt = null;
    // Reads the row inserted by case 12, written here with spaces around the offset sign, and
    // stores it in the plain timestamp table next to the seeded 2002 row.
    String insertSql = "insert into tstbl (fld1) " +
                       "(select fld1 from tstztbl1 " +
                       "where fld1 = '02/01/2008 00:00:01:123 - 01:00')";
    String selectSql = "select fld1 from tstbl where fld1 = '02/01/2008 00:00:01:123'";
    // The expected wall time stays at 00:00:01.123 rather than shifting by the hour of offset, and
    // this plain timestamp is expected with a dot before the milliseconds, unlike the colon in
    // timestamp with time zone values.
    String expectedResult = "2008-02-01 00:00:01.123";

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(insertSql);

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Test relational operator: <
   */
  private void testCase14()
  {
    int caseNum = 14;
    boolean found = false;
    Statement stmt = null;
    String createSql = "create table tstztbl3 (fld1 timestamp with time zone)";
    // The four rows are, in UTC, Feb 1 02:49:01, Feb 2 02:49:01, Feb 2 02:50:01 and Feb 2
    // 03:50:01, so they sort in insert order; cases 15 to 18 and 27 all read this table.
    String insertSql1 = "insert into tstztbl3 (fld1) values('02/01/2008 01:49:01:123-01:00')";
    String insertSql2 = "insert into tstztbl3 (fld1) values('02/02/2008 01:49:01:123-01:00')";
    String insertSql3 = "insert into tstztbl3 (fld1) values('02/02/2008 01:50:01:123-01:00')";
    String insertSql4 = "insert into tstztbl3 (fld1) values('02/02/2008 03:50:01:123+00:00')";
    // Only the first row is earlier than the second row's value, so it alone should match.
    String selectSql = "select (fld1) from tstztbl3 " +
                       "where fld1 < '02/02/2008 01:49:01:123-01:00'";
    String expectedResult = "2008-02-01 01:49:01:123 - 01:00";

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(createSql);
      stmt.execute(insertSql1);
      stmt.execute(insertSql2);
      stmt.execute(insertSql3);
      stmt.execute(insertSql4);

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Test relational operator: >
   */
  private void testCase15()
  {
    int caseNum = 15;
    boolean found = false;
    Statement stmt = null;
    // Only the fourth row, at 03:50:01 UTC, is later than the third row's 02:50:01 UTC, so it is
    // the expected match.
    String selectSql = "select fld1 from tstztbl3 " +
                       "where fld1 > '02/02/2008 01:50:01:123-01:00'";
    String expectedResult = "2008-02-02 03:50:01:123 + 00:00";

    start(caseNum);

    try {
      stmt = con.createStatement();

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Test relational operator: >=
   */
  private void testCase16()
  {
    int caseNum = 16;
    boolean found = false;
    Statement stmt = null;
    // The half-open range from the second row's value up to the third row's value holds just the
    // second row, which the >= keeps.
    String selectSql = "select fld1 from tstztbl3 " +
                       "where fld1 >= '02/02/2008 01:49:01:123-01:00' " +
                       "and fld1 < '02/02/2008 01:50:01:123-01:00'";
    String expectedResult = "2008-02-02 01:49:01:123 - 01:00";

    start(caseNum);

    try {
      stmt = con.createStatement();

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Test relational operator: <=
   */
  private void testCase17()
  {
    int caseNum = 17;
    boolean found = false;
    Statement stmt = null;
    // The range after the second row up to and including the third holds just the third row, which
    // the <= keeps.
    String selectSql = "select fld1 from tstztbl3 " +
                       "where fld1 <= '02/02/2008 01:50:01:123-01:00' " +
                       "and fld1 > '02/02/2008 01:49:01:123-01:00'";
    String expectedResult = "2008-02-02 01:50:01:123 - 01:00";

    start(caseNum);

    try {
      stmt = con.createStatement();

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Test relational operator: !=
   */
  private void testCase18()
  {
    int caseNum = 18;
    boolean found = false;
    Statement stmt = null;
    // Rows after the second are the third and fourth; excluding the fourth by its +00:00 value
    // leaves the third.
    String selectSql = "select fld1 from tstztbl3 " +
                       "where fld1 > '02/02/2008 01:49:01:123-01:00' " +
                       "and fld1 <> '02/02/2008 03:50:01:123+00:00'";
    String expectedResult = "2008-02-02 01:50:01:123 - 01:00";

    start(caseNum);

    try {
      stmt = con.createStatement();

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Test TO_TIMESTAMP function.
   */
  private void testCase19()
  {
    int caseNum = 19;
    boolean found = false;
    Statement stmt = null;
    // The update has no where clause, so it sets every row in tstztbl2, that is, the row copied
    // there in case 11. to_timestamp is given no offset, and the expected value carries the
    // session offset chosen in setup.
    String updateSql = "update tstztbl2 set fld1 = to_timestamp('12/30/2006 23:59:59:000')";
    String selectSql = "select fld1 from tstztbl2";
    String expectedResult = "2006-12-30 23:59:59:000" + timeZone;

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(updateSql);

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Test TO_TIMESTAMP_TZ function.
   */
  private void testCase20()
  {
    int caseNum = 20;
    boolean found = false;
    Statement stmt = null;
    // The +11:37 offset is not a whole hour and is expected back unchanged; cases 21 and 26 match
    // rows by this exact value.
    String updateSql = "update tstztbl2 set fld1 = to_timestamp_tz('10/15/2000 00:00:00:123 + 11:37')";
    String selectSql = "select fld1 from tstztbl2";
    String expectedResult = "2000-10-15 00:00:00:123 + 11:37";

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(updateSql);

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Set timestamp with time zone with a different time zone and select it out
   * verifying that it is set to current time zone convention.
   */
  private void testCase21()
  {
    int caseNum = 21;
    boolean found = false;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    // The where clause matches only the value set by case 20, so this update depends on case 20
    // having run; the day-month-year mask then gives 30-11-85 for November 30, 1985.
    String updateSql = "update tstztbl2 set fld1 = '11/30/1985 01:03:04:123 + 05:30' "+
                       "where fld1 = '10/15/2000 00:00:00:123 + 11:37'";
    String selectSql = "select to_char(fld1, 'DD-MM-YY') from tstztbl2";
    String expectedResult = "30-11-85";

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(updateSql);

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify that DYNAMIC format masks work.
   */
  private void testCase22()
  {
    int caseNum = 22;
    boolean found = false;
    Statement stmt = null;
    // Reads the value set in case 21: HH:MI gives 01:03 and TZH:TZM gives the stored +05:30
    // offset, expected with spaces around the sign.
    String selectSql = "select to_char(fld1, 'YYYY/MM/DD HH:MI TZH:TZM') from tstztbl2";
    String expectedResult = "1985/11/30 01:03 + 05:30";

    start(caseNum);

    try {
      stmt = con.createStatement();

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify that specific format masks for minute:second:millisecond work.
   */
  private void testCase23()
  {
    int caseNum = 23;
    boolean found = false;
    Statement stmt = null;
    // From 01:03:04:123 the mask picks minutes 03, seconds 04 and milliseconds 123.
    String selectSql = "select to_char(fld1, 'MI:SS:MLS') from tstztbl2";
    String expectedResult = "03:04:123";

    start(caseNum);

    try {
      stmt = con.createStatement();

      ResultSet rs = stmt.executeQuery(selectSql);
      found = Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      dumpEx(e);
    }

    if (found)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify error message if you specify a column that doesn't exist.
   */
  private void testCase24()
  {
    int caseNum = 24;
    boolean err = false;
    Statement stmt = null;
    // fld2 exists only on tstztbl1, from case 2, so querying it on tstztbl2 must throw for the
    // case to pass.
    String selectSql = "select to_char(fld2, 'MI:SS:MLS') from tstztbl2";
    String expectedResult = "03:04:123";

    start(caseNum);

    try {
      stmt = con.createStatement();

      ResultSet rs = stmt.executeQuery(selectSql);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
      err = true;
    }
    catch (Exception e) {
      dumpEx(e);
      err = true;
    }

    if (err)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Verify error message if you use a mask that doesn't exist.
   */
  private void testCase25()
  {
    int caseNum = 25;
    boolean err = false;
    Statement stmt = null;
    String selectSql = "select to_char(fld1, 'MI:XX:MLS') from tstztbl2";
    String expectedResult = "03:04:123";

    start(caseNum);

    try {
      stmt = con.createStatement();

      // XX is not a mask; the case passes if either the query or reading its rows throws, and the
      // containment result is ignored.
      ResultSet rs = stmt.executeQuery(selectSql);
      Common.resultSetContains(rs, expectedResult);
    }
    catch (SQLException sqle) {
      dumpSQLEx(sqle);
      err = true;
    }
    catch (Exception e) {
      dumpEx(e);
      err = true;
    }

    if (err)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Set the field with systimestamp_tz()
   */
  private void testCase26()
  {
    int caseNum = 26;
    boolean error = false;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    // The pass rule here is only that the update does not throw; neither the number of rows
    // matched nor the value written is checked.
    String updateSql = "update tstztbl2 set fld1 = systimestamp_tz() where fld1 = '10/15/2000 00:00:00:123 + 11:37'";
    String selectSql = "select fld1 from tstztbl2";

    start(caseNum);

    try {
      stmt = con.createStatement();
      stmt.execute(updateSql);
    }
    catch (SQLException sqle) {
      error = true;
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      error = true;
      dumpEx(e);
    }

    if (!error)
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }

  /**
   * Delete all rows from the table.
   */
  private void testCase27()
  {
    int caseNum = 27;
    int rowCount = 0;
    boolean error = false;
    Statement stmt = null;
    String deleteSql = "delete from tstztbl3";

    start(caseNum);

    try {
      stmt = con.createStatement();
      // executeUpdate returns the number of rows deleted, which is the only thing checked besides
      // the absence of an exception.
      rowCount = stmt.executeUpdate(deleteSql);
    }
    catch (SQLException sqle) {
      error = true;
      dumpSQLEx(sqle);
    }
    catch (Exception e) {
      error = true;
      dumpEx(e);
    }

    // Exactly four rows are expected, the ones inserted by case 14 into the table it created;
    // cases 15 to 18 only read tstztbl3, so any other count means those inserts did not all land.
    if (!error && (rowCount == 4))
      pass(caseNum);
    else
      fail(caseNum);

    finish(caseNum);
  }


  /**
   * @exclude
   * The main routine to execute the test.
   */
  public static void main( String[] args )
  { 
    System.out.println("Got to main");
    TimeStampWithTZ test = new TimeStampWithTZ();
    System.out.println("Made TimeStampWithTZ");
    try {
      // setup must come before run because it sets the offset suffix and seeds the source tables;
      // cleanup does nothing, so every table created during the run remains afterwards.
      test.setup();
      test.run();
      test.cleanup();
    }
    catch ( Exception e) {
      // Exit status 1 comes from setup or cleanup throwing, since each case catches exceptions
      // from its own database calls and decides pass or fail itself.
      System.out.println("Exception in main(): " + e.toString());
      System.exit(1);
    }
  }
}
