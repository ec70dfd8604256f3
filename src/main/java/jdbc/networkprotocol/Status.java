/*
 * Return codes shared by the tests and the harnesses; SUCCESS is 0 and each failure is a distinct
 * positive number that main passes to System.exit.
 */
package jdbc.networkprotocol;

public class Status
{
  /**
   * Tests also return driver vendor error codes directly, so a process exit code is not always one
   * of these values.
   */
  public static final int SUCCESS = 0;
  public static final int INVALID_PARAMETER = 1;
  public static final int NO_SRCDB_CONNECTION = 2;
  public static final int NO_DESTDB_CONNECTION = 3;
  public static final int PROPERTY_FILE_ERROR = 4;
  public static final int QUERY_ERROR = 5;
  public static final int INSERT_ERROR = 6;
  public static final int COMPARE_ERROR = 7;
  public static final int INVALID_TYPE = 8;
  public static final int PKEY_COMPARE_ERROR = 9;
  public static final int INTEGER_COMPARE_ERROR = 10;
  public static final int SMALLINT_COMPARE_ERROR = 11;
  public static final int TINYINT_COMPARE_ERROR = 12;
  public static final int DECIMAL_COMPARE_ERROR = 13;
  public static final int FLOAT_COMPARE_ERROR = 14;
  public static final int DOUBLE_COMPARE_ERROR = 15;
  public static final int DATE_COMPARE_ERROR = 16;
  public static final int TIME_COMPARE_ERROR = 17;
  public static final int TIMESTAMP_COMPARE_ERROR = 18;
  public static final int CHAR_COMPARE_ERROR = 19;
  public static final int VARCHAR_COMPARE_ERROR = 20;
  public static final int BIT_COMPARE_ERROR = 21;
  public static final int LOG_ERROR = 22;
  /**
   * ClobTest maps any failure in its update loop to this code.
   */
  public static final int UPDATE_ERROR = 23;
  public static final int SELECT_ERROR = 24;
  public static final int DELETE_ERROR = 25;
  public static final int NO_DB_METADATA = 26;
  public static final int SETUP_ERROR = 27;
}
