/*
 * Opens a connection with auto-commit off and then checks four Connection factory methods in fixed
 * order: createStatement, getMetaData, prepareStatement for a one-parameter INSERT, and
 * prepareCall for a procedure call escape. Each case has its own try, so a failure prints FAILED
 * with the error details and the next case still runs. A case reports PASSED as soon as the call
 * returns without throwing; the returned objects are not exercised further. The transaction is
 * rolled back before the connection is closed.
 */
package jdbc.connection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80204 {
  private String url;
  private String username;
  private String password;
  private String driver;
  private int caseNo = 1;
  private int testNo = 80204;
  private Connection con;
  private Statement stmt;

  public tst80204()	{
	// Elements 0 to 3 of the list are taken as driver class, URL, user name and password.
	String[] param = Common.getList();
	driver = param[0];
	url = param[1];
	username = param[2];
	password = param[3];
	try {
	  // Loading the class registers the driver with DriverManager so getConnection can find it for
	  // the URL.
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
      // The single ? is never bound and the statement is only prepared, never executed, so jdbcnum
      // is not changed by this method.
      String insertStmt =
        "INSERT INTO jdbcnum (oint) values(?)";
      // JDBC call escape syntax, which the driver translates into its own procedure call;
      // prepareCall only prepares it, so proc0a is not run here.
      String procStmt = "{call proc0a(?)}";

      try {
        // Case numbers are passed as literals 1 to 4 instead of through caseNo.
        Common.printTestNo(1, testNo);
        Common.printTest("Connection", "createStatement()");
        Statement st = con.createStatement();
        System.out.println("Statement object created");
        // PASSED here means only that createStatement returned without an exception.
        Common.printStatus("PASSED");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      } catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

      try {
        Common.printTestNo(2, testNo);
        Common.printTest("Connection", "getMetaData()");
        DatabaseMetaData dbmd = con.getMetaData();
        System.out.println("DatabaseMetaData object created");
        Common.printStatus("PASSED");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      } catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

      try {
        Common.printTestNo(3, testNo);
        Common.printTest("Connection", "prepareStatement()");
        // Preparing may already make the driver parse the INSERT, so a missing jdbcnum table can
        // surface here as an SQLException.
        PreparedStatement pstmt = con.prepareStatement(insertStmt);
        System.out.println("PreparedStatement object created");
        Common.printStatus("PASSED");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

      try {
        Common.printTestNo(4, testNo);
        Common.printTest("Connection", "prepareCall()");
        CallableStatement cstmt = con.prepareCall(procStmt);
        System.out.println("CallableStatement object created");
        Common.printStatus("PASSED");
      } catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      } catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
      }

      // With auto-commit off a transaction may be open; rolling it back before closing leaves
      // nothing pending on the connection.
      con.rollback();

      //close all connection
      con.close();
	}
	catch (Exception e) {
	  // Reached when rollback or close throws, since those two calls are outside the per-case
	  // tries.
	  e.printStackTrace();
	  System.out.println(e.getMessage());
	}

  }

  public static void main(String[] arg) {
	new tst80204().execute();
  }
}
