/*
 * Connects to a database with the shared settings and prints three procedure-related
 * DatabaseMetaData answers for test 80410, each followed by the value a passing run should show.
 * The constructor loads the driver and opens a connection. main then calls execute, which opens a
 * second connection with the same settings and reads the metadata from that one. Each check has
 * its own try, so a SQLException prints its message, SQL state and error code and reports FAILED,
 * and the checks after it still run.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
 *
 * This program tests for DatabaseMetaData methods:
 *
 * allProceduresAreCallable()
 * getProcedureTerm()
 * supportsStoredProcedures()
 *
 */

public class tst80410
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Case counter shared by the checks in execute. It is post-incremented as each case label is
   * printed, so the three cases are labelled 1, 2 and 3 under test 80410.
   */
  private int caseNo=1;
  private int testNo=80410;
  private Connection con ;
  private Statement stmt;

  public tst80410()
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

      // Auto-commit is switched off only on this first connection. execute replaces con and does
      // not repeat the setting on the new connection.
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
      // Replaces con with a fresh connection, so the checks run whenever this call succeeds, even
      // if the constructor's attempt failed.
      con =  DriverManager.getConnection(url,username,password);
      DatabaseMetaData dbmd = con.getMetaData();

      Common.printTest("DataBaseMetaData methods");
      try
      {

        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","allProceduresAreCallable()");
        Common.printOut(dbmd.allProceduresAreCallable());
        System.out.println("PASS IF result is true ");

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
        Common.printTest("DatabaseMetaData","getProcedureTerm()");
        Common.printOut(dbmd.getProcedureTerm());
        // The check only prints. Nothing here compares the returned term with the word procedure,
        // so the verdict is read from the output.
        System.out.println("PASS IF result is procedure ");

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
        Common.printTest("DatabaseMetaData","supportsStoredProcedures()");
        Common.printOut(dbmd.supportsStoredProcedures());
        System.out.println("PASS IF result is true ");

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

    tst80410 tst80410 = new tst80410();
    tst80410.execute();

  }// main

} // class
