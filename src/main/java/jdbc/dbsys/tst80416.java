/*
 * Opens a connection from the shared settings in the constructor, then in execute prints whether
 * the driver supports getting multiple ResultSet objects from a single execute call, expecting
 * false. With one check there is no per-case try. A SQLException prints its message, state and
 * code and reports FAILED, and other exceptions are only printed.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/****************************************************************

Testcase : This program tests for DatabaseMetaData method 
           supportsMultipleResultSets().

****************************************************************/

public class tst80416
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * With a single check, the only label printed is case 1 of test 80416.
   */
  private int caseNo=1;
  private int testNo=80416;
  private Connection con ;
  private Statement stmt;

  public tst80416()
  {
    // The settings are read by position: index 0 is the driver class, 1 the URL, 2 the user name
    // and 3 the password.
    String s[]=Common.getList();

    driver = s[0];
    url = s[1];
    username = s[2];
    password = s[3];

    try
    {
      Class.forName(driver);
      con = DriverManager.getConnection(url,username,password);
      System.out.println("connected to database.");

      con.setAutoCommit(false);
      stmt = con.createStatement();
    }
    catch(SQLException sql)
    {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    }
    catch (Exception e)
    {
      System.out.println(e);
      Common.printStatus("FAILED");
    }

  } // Constructor

  public void execute()
  {
    try
    {
      // Uses the constructor's connection. A null con here throws a NullPointerException, which is
      // printed by the generic handler without a FAILED line.
      DatabaseMetaData dbmd = con.getMetaData();

      Common.printTest("DataBaseMetaData methods");

      Common.printTestNo(caseNo++,testNo);
      Common.printTest("DatabaseMetaData","supportsMultipleResultSets()");
      Common.printOut(dbmd.supportsMultipleResultSets());
      // The pass condition is false. The code only prints it next to the value the driver
      // returned.
      System.out.println("PASS IF result is false ");

    }
    catch(SQLException sql)
    {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    }
    catch(Exception ex)
    {
      System.out.println(ex);
    }

  } // execute

  public static void main(String arg[])
  {

    tst80416 tst80416 = new tst80416();
    tst80416.execute();
  }// main

} // class
