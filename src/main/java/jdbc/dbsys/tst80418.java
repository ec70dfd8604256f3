/*
 * Opens one database connection from four settings supplied by Common.getList, then runs fourteen
 * numbered cases that print the driver's answers to DatabaseMetaData questions through Common. The
 * constructor must run before execute, because execute takes the metadata from the connection the
 * constructor stores, and every case then reads the single dbmd field set at the start of execute.
 * Nine cases call one per-type method once for each of the same 27 java.sql.Types constants,
 * printing a label line before each call. Each case that calls the driver has its own SQLException
 * handler, so a failure skips only the rest of that case and the next case still runs under the
 * next number.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Use the  DatabaseMetaData methods to check various property
 *
 */
public class tst80418 {

  /**
   * Connection URL passed to DriverManager.getConnection; it comes from element 1 of the settings
   * array, while the user name and password below come from elements 2 and 3.
   */
  private String url;
  private String username;
  private String password;
  /**
   * Driver class name from element 0 of the settings array; it is loaded with Class.forName before
   * any connection attempt.
   */
  private String driver;
  /**
   * Case counter; it starts at 1 and is post-incremented at each case header. The first header
   * therefore prints 1, and after the fourteenth header the field holds 15.
   */
  private int caseNo = 1;
  /**
   * Fixed number passed with every case number to Common.printTestNo, so all fourteen headers
   * carry the same test number.
   */
  private int testNo = 80418;
  /**
   * Set by the constructor with auto-commit turned off. It stays null if loading the driver or
   * connecting throws, and execute then reaches getMetaData with a null reference.
   */
  private Connection con;
  private Statement stmt;
  /**
   * Obtained once at the start of execute and shared by every case, so all printed answers come
   * from this one object and therefore from the connection in con.
   */
  private DatabaseMetaData dbmd;

  /**
   * Does all setup: reads the settings, loads the driver, connects and prepares a statement.
   * Exceptions raised inside the try block are printed and marked FAILED instead of being thrown,
   * so the caller still gets an object whose con may be null.
   */
  public tst80418() {
// Read driver and connection settings
        String[] list = Common.getList();
        // Settings sit at fixed positions: 0 is the driver class, 1 the URL, 2 the user name and 3
        // the password. These reads run before the try block, so a list shorter than four elements
        // throws ArrayIndexOutOfBoundsException out of the constructor instead of being reported.
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];
    try {
      // Loading the class lets the driver register with DriverManager, so the getConnection call
      // that follows can find a driver for the URL. A missing class raises ClassNotFoundException,
      // which falls to the general Exception handler below.
      Class.forName(driver);
      // creates a connection with the database using the specified URL
      con = DriverManager.getConnection(url, username,password);
      // Printed only after getConnection returns, so if this line is absent from the output, the
      // failure happened while loading the driver or connecting.
      System.out.println("connected to database.");
      //Turn off auto-commit mode
      con.setAutoCommit(false);
      stmt = con.createStatement();
    }
    /*-catch block for catching the SQL exceptions-*/
    catch (SQLException sql) {
      // Reports the driver's message, SQLState and vendor error code on separate lines, then marks
      // the run FAILED. The same four-step report is repeated in each case handler in execute.
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    }
    catch (Exception e) {
      // This handler must come after the SQLException one, because Java rejects a catch for a
      // subclass placed after its superclass. It covers ClassNotFoundException and unchecked
      // failures, such as the NullPointerException Class.forName throws for a null driver name.
      System.out.println(e);
      Common.printStatus("FAILED");
    }

  }

/**
 * Runs the cases strictly in source order, and each case's number is the value of caseNo when its
 * header is printed. Moving, adding or removing a case renumbers every case after it: inserting
 * one before the getConnection check would turn that check from case 2 into case 3.
 */
public void execute () {

  /**
   * Set up DatabaseMetaData object
   */
   try {
     // If the constructor could not connect, con is null and this call throws
     // NullPointerException, which the general handler below prints. dbmd then stays null, and the
     // first metadata call in case 1 throws a NullPointerException that the SQLException handlers
     // do not catch, so execute ends there.
     dbmd = con.getMetaData();
     Common.printTest("DataBaseMetaData methods");
   }
   catch (SQLException se) {
   	// Prints only the message, without SQLState, error code or status, and execution carries on
   	// into the numbered cases.
   	System.out.println(se.getMessage());
   }
   catch (Exception e) {
   	System.out.println(e.getMessage());
   }

  // Case 1. Every per-type case follows this pattern: print the case header, then for each of the
  // 27 constants print a label and pass the driver's boolean to Common.printOut.
  try {

    // Post-increment passes the current value and then advances the counter: here printTestNo
    // receives 1 and caseNo becomes 2 for the next case.
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "deletesAreDetected()");

    /**
     * All methods return boolean
     */

	System.out.println ("Testing type ARRAY");
    // The label is printed before the call. If a call throws, the last label in the output names
    // the constant that was being queried when the SQLException was raised.
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    // java.sql.Types.NULL is passed like any other constant, and whatever the driver returns or
    // throws for it is printed or reported in the same way.
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    // Last of the 27 calls. Reaching the end of this block means every answer for this method was
    // printed.
    Common.printOut(dbmd.deletesAreDetected(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	// An SQLException from any of the 27 calls skips only the remaining constants of this
    	// case. For example, a failure on the fifth call leaves the ARRAY, BIGINT, BINARY and BIT
    	// answers printed, then the BLOB label, then these three error lines and FAILED, and
    	// execution moves on to case 2.
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	// The status is reported through Common and nothing is rethrown, so later cases can still
    	// print results after a FAILED line.
    	Common.printStatus("FAILED");
  }


    // Case 2. The header is printed outside the try, so the case number is used up even if the
    // block below fails.
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "getConnection()");
  // The check looks only at whether the connection reported by the metadata object is open; it
  // does not compare it with con.
  try {
    Connection tmpcon;

   /**
     * fetch the connection that produced the metadata object
     */
    tmpcon = dbmd.getConnection();

    // isClosed can itself throw SQLException, which the handler below reports in the same way as a
    // failure of getConnection.
    if(! tmpcon.isClosed()) {
       System.out.println("Connection is still open, must be a valid connection object");
    }
    else {
       // This branch prints its own failure text but does not call Common.printStatus, so for this
       // case only the SQLException path produces a FAILED status.
       System.out.println("Connection is closed, must be a in-valid connection object");
       System.out.println("Test failed");
    }
  } catch (SQLException se) {
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }


    // Case 3 makes no metadata call, but it still advances caseNo, so the cases after it are
    // numbered from 4.
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("getUDTs", "getUDTs()");
	System.out.println("this test is not yet supported and will be when otherUDT tests come online");

try {
    // Case 4. The header sits inside the try, unlike cases 2 and 3. Because the header calls come
    // before any driver call, the number is consumed and printed either way.
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "insertsAreDetected()");

    /**
     * All methods return boolean
     */
	System.out.println ("Testing type ARRAY");
    // Same 27 constants in the same order as case 1, so the output of the two cases lines up label
    // for label.
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    Common.printOut(dbmd.insertsAreDetected(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	// Same report as in case 1. Because the handler swallows the exception, case 5 still runs.
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }

// Cases 5 to 10 differ only in the method called: others' deletes, inserts and updates, then own
// deletes, inserts and updates. Each uses the same 27-constant list.
try {
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "othersDeletesAreVisible()");

    /**
     * All methods return boolean
     */
	System.out.println ("Testing type ARRAY");
    // Starts the per-constant queries for case 5. As in the earlier blocks, an exception here
    // stops the remaining 26 calls of this case only.
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    Common.printOut(dbmd.othersDeletesAreVisible(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	// No later case reads anything computed in this block, so a failure here does not change
    	// what the following cases print.
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }
// Case 6. Its header runs before any driver call, so the number 6 is printed even if the first
// query fails.
try {
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "othersInsertsAreVisible()");

    /**
     * All methods return boolean
     */
	System.out.println ("Testing type ARRAY");
    // First of 27 calls for case 6, following the same label-then-answer order as every per-type
    // case.
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    Common.printOut(dbmd.othersInsertsAreVisible(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	// The report mirrors the earlier handlers: message, SQLState, vendor code, then FAILED
    	// status.
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }

// Case 7, the last of the three checks about others' changes.
try {
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "othersUpdatesAreVisible()");

    /**
     * All methods return boolean
     */
	System.out.println ("Testing type ARRAY");
    // If the driver raises SQLException here, the ARRAY label is the last line printed before the
    // error report, and no answers from this case appear.
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    Common.printOut(dbmd.othersUpdatesAreVisible(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }
// Case 8 starts the three checks about the result set's own changes, which mirror cases 5 to 7
// with the same constant list.
try {
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "ownDeletesAreVisible()");

    /**
     * All methods return boolean
     */

	System.out.println ("Testing type ARRAY");
    // Answers are printed in list order, so the 27 values can be compared line by line with those
    // of case 5.
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    Common.printOut(dbmd.ownDeletesAreVisible(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	// A failure here does not affect cases 9 to 14, which still run with their own numbers.
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }
// Case 9, the inserts counterpart of case 8.
try {
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "ownInsertsAreVisible()");

    /**
     * All methods return boolean
     */

	System.out.println ("Testing type ARRAY");
    // Each label line is followed by exactly one printed value unless the call throws, which ends
    // the case at that label.
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    Common.printOut(dbmd.ownInsertsAreVisible(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }
// Case 10, the last of the six visibility checks.
try {
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "ownUpdatesAreVisible()");

    /**
     * All methods return boolean
     */
	System.out.println ("Testing type ARRAY");
    // Same 27-constant sequence as cases 1 and 4 to 9, so a failing constant can be located by its
    // label alone.
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    Common.printOut(dbmd.ownUpdatesAreVisible(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	// After this report, control passes to the cases that take no per-type argument.
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }

    // Case 11 makes a single call with no argument, so a failure here leaves nothing else in the
    // case to skip.
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "supportsBatchUpdates()");

  // The header lines sit outside this try, so the number 11 is printed before the query runs.
  try {
    /**
     * All methods return boolean
     */
	Common.printOut(dbmd.supportsBatchUpdates());
  } catch (SQLException se) {
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }

    // Case 12 tries every pairing of the three result-set types with the two concurrency modes, 3
    // × 2 = 6 calls, ordered by type and then read-only before updatable.
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "supportsResultSetConcurrency()");

  try {
    /**
     * All methods return boolean
     */
	System.out.println ("Testing TYPE_FORWARD_ONLY, CONCUR_READ_ONLY");
    // Each pair's label is printed before its call. A failure shows which type and concurrency
    // combination raised it, and the later pairs are skipped.
    Common.printOut(dbmd.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
	System.out.println ("Testing TYPE_FORWARD_ONLY, CONCUR_UPDATABLE");
    Common.printOut(dbmd.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
	System.out.println ("Testing TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY");
    Common.printOut(dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
	System.out.println ("Testing TYPE_SCROLL_INSENSITIVE, CONCUR_UPDATABLE");
    Common.printOut(dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE));
	System.out.println ("Testing TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY");
    Common.printOut(dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY));
	System.out.println ("Testing TYPE_SCROLL_SENSITIVE, CONCUR_UPDATABLE");
    Common.printOut(dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE));
  } catch (SQLException se) {
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }

    // Case 13 checks the same three result-set types on their own, in the reverse order of case
    // 12: scroll-sensitive first, forward-only last.
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "supportsResultSetType()");

  try {
    /**
     * All methods return boolean
     */
	System.out.println ("Testing TYPE_SCROLL_SENSITIVE");
    // Three calls in all. A failure on the first skips both the insensitive and the forward-only
    // queries.
    Common.printOut(dbmd.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
	System.out.println ("Testing TYPE_SCROLL_INSENSITIVE");
    Common.printOut(dbmd.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
	System.out.println ("Testing TYPE_FORWARD_ONLY");
    Common.printOut(dbmd.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY));
  } catch (SQLException se) {
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }

    // Case 14, the final case. After its header, caseNo holds 15.
    Common.printTestNo(caseNo++,testNo);
    Common.printTest("DatabaseMetaData", "updatesAreDetected()");

  try {
    /**
     * All methods return boolean
     */
	System.out.println ("Testing type ARRAY");
    // Same constant list as case 1. A failure partway stops the remaining calls and, since this is
    // the last case, execute returns normally after the report.
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.ARRAY));
	System.out.println ("Testing type BIGINT");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.BIGINT));
	System.out.println ("Testing type BINARY");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.BINARY));
	System.out.println ("Testing type BIT");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.BIT));
	System.out.println ("Testing type BLOB");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.BLOB));
	System.out.println ("Testing type CHAR");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.CHAR));
	System.out.println ("Testing type CLOB");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.CLOB));
	System.out.println ("Testing type DATE");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.DATE));
	System.out.println ("Testing type DECIMAL");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.DECIMAL));
	System.out.println ("Testing type DISTINCT");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.DISTINCT));
	System.out.println ("Testing type DOUBLE");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.DOUBLE));
	System.out.println ("Testing type FLOAT");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.FLOAT));
	System.out.println ("Testing type INTEGER");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.INTEGER));
	System.out.println ("Testing type JAVA_OBJECT");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.JAVA_OBJECT));
	System.out.println ("Testing type LONGVARBINARY");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.LONGVARBINARY));
	System.out.println ("Testing type NULL");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.NULL));
	System.out.println ("Testing type NUMERIC");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.NUMERIC));
	System.out.println ("Testing type OTHER");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.OTHER));
	System.out.println ("Testing type REAL");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.REAL));
	System.out.println ("Testing type REF");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.REF));
	System.out.println ("Testing type SMALLINT");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.SMALLINT));
	System.out.println ("Testing type STRUCT");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.STRUCT));
	System.out.println ("Testing type TIME");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.TIME));
	System.out.println ("Testing type TIMESTAMP");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.TIMESTAMP));
	System.out.println ("Testing type TINYINT");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.TINYINT));
	System.out.println ("Testing type VARBINARY");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.VARBINARY));
	System.out.println ("Testing type VARCHAR");
    Common.printOut(dbmd.updatesAreDetected(java.sql.Types.VARCHAR));
  } catch (SQLException se) {
    	// After this report execute returns, and the last case number printed is 14.
    	System.out.println(se.getMessage());
        System.out.println(se.getSQLState());
        System.out.println(se.getErrorCode());
    	Common.printStatus("FAILED");
  }


}

/**
 * Entry point. Construction must come first because it opens the connection that execute reads.
 * Any exception that escapes execute, such as the NullPointerException left by a failed
 * connection, ends the program through the default uncaught-exception handling.
 */
public static void main(String[] arg){
     tst80418 rss = new tst80418();
     rss.execute ();
}

}
