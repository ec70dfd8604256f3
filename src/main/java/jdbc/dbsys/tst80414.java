/*
 * Prints the four function lists that DatabaseMetaData reports for test 80414: numeric, string,
 * system and time/date functions. The checks use the connection opened in the constructor from the
 * shared settings, so a failed constructor leaves con null and only the generic handler's output
 * appears. Each list is fetched in its own try, so a SQLException for one list is reported as
 * FAILED while the other lists are still printed.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
 *DatabaseMetaData methods tested:
 *
 *getNumericFunctions()
 *getStringFunctions()
 *getSystemFunctions()
 *getTimeDateFunctions()
 *
 */

public class tst80414
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Numbers the four cases 1 through 4 in the order the lists are fetched.
   */
  private int caseNo=1;
  private int testNo=80414;
  private Connection con ;
  private Statement stmt;

  public tst80414()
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

  } //Constructor

  public void execute()
  {
    try
    {
      // Relies on con from the constructor. No new connection is opened here.
      DatabaseMetaData dbmd = con.getMetaData();

      Common.printTest("DataBaseMetaData methods");
      try
      {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","getNumericFunctions()");
        // No expected value is printed for any of the four lists. JDBC returns each one as a
        // comma-separated string of function names, and the reader of the output judges it.
        Common.printOut(dbmd.getNumericFunctions());
      }
      catch(SQLException sql)
      {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      try
      {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","getStringFunctions()");
        Common.printOut(dbmd.getStringFunctions());
      }
      catch(SQLException sql)
      {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      try
      {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","getSystemFunctions()");
        Common.printOut(dbmd.getSystemFunctions());
      }
      catch(SQLException sql)
      {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      try
      {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","getTimeDateFunctions()");
        Common.printOut(dbmd.getTimeDateFunctions());
      }
      catch(SQLException sql)
      {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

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
      // Non-SQL exceptions are printed here without a FAILED status line.
      System.out.println(ex);
    }

  } // execute

  public static void main(String arg[])
  {
    tst80414 tst80414 = new tst80414();
    tst80414.execute();
  }// main

} // class
