/*
 * Shared constants for the JTA test programs: exit codes passed to System.exit when a step fails,
 * vendor error codes and SQL states compared against SQLException values, and default settings
 * used when a system property is absent.
 */
package jdbc.jta;

public interface JTAParent {

  /**
   * Status codes; the test mains and LogWriter exit with the nonzero codes from NAMINGEXCEPTION
   * onward.
   */
  public static final int TESTSUCCESS = 0;
  public static final int TESTFAILURE = 1;
  public static final int NAMINGEXCEPTION = 2;
  public static final int INVALIDVALUE = 3;
  public static final int ILLEGALARGUMENT = 4;
  public static final int XAEXCEPTION = 5;
  public static final int SQLEXCEPTION = 6;
  public static final int DRIVERNOTFOUND = 7;
  public static final int INTERNALERROR = 8;

  /**
   * SimpleXA compares MSSQLDBEXISTS with getErrorCode() and treats that case as not fatal when
   * creating the database.
   */
  public static final int MSSQLUNAMEEXISTS = 15025;
  public static final int MSSQLDBEXISTS = 1801;
  public static final int MSSQLLOGINFAILURE = 4060;
  public static final String MSSQLOPRCANCEL = "HY008";
  public static final String MSSQLQRYTIMEOUT = "HYT00";

  /**
   * TestConnect reports PROSCHLOCK as a locked schema instead of failing.
   */
  public static final int PRORECLOCK = -210015;
  public static final int PROTABLOCK = -210005;
  public static final int PROREADONLY = -20105;
  public static final int PROSCHLOCK = -210065;
  public static final int PROTABNOTFOUND = -210083;
  public static final int PROTABLEEXISTS = -20041;

  /**
   * These fields have no modifiers but are still public static final because they are declared in
   * an interface.
   */
  final String DEFDBTYPE = "progress";
  final String DEFDBNAME = "testdb";
  final String DEFHOST = "dbserver.example";
  final String DEFSERVICE = "1433";
  final String DEFUSERNAME = "sa";
  final String DEFPASSWORD = "PASSWORD_PLACEHOLDER";
  final String DEFSECONDNAME = "seconduser";
  final String DEFLOGFILE = "spy.log";
  final String DEFSPYTXT = "false";
  final String DEFDEBUGLEVEL = "0";
  final String DEFSPYSWITCH = "false";
  final String DEFENCRYPT = "false";

}
