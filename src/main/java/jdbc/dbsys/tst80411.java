/*
 * Prints six schema-related DatabaseMetaData answers for test 80411, next to the result a passing
 * run should show. They are the word the database uses for a schema, and whether schema-qualified
 * names are accepted in several kinds of statements. The constructor loads the driver and opens an
 * auto-commit-off connection from the shared settings. execute repeats the driver load, opens its
 * own connection and takes the metadata from it. The checks run in a fixed order, each in its own
 * try, so a SQLException in one is printed and marked FAILED while the later checks still run.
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
 * getSchemaTerm()
 * supportsSchemasInDataManipulation()
 * supportsSchemasInIndexDefinitions()
 * supportsSchemasInPrivilegeDefinitions()
 * supportsSchemasInProcedureCalls()
 * supportsSchemasInTableDefinitions()
 *
 */

public class tst80411
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Numbers the cases 1 through 6. The increment happens before the metadata call, so a case that
   * throws still uses up its number and every later case keeps its own label.
   */
  private int caseNo=1;
  private int testNo=80411;
  private Connection con ;
  private Statement stmt;

  public tst80411()
  {
	// The settings are read by position: index 0 is the driver class, 1 the URL, 2 the user name
	// and 3 the password.
	String s[]= Common.getList();
    driver = s[0];
    url = s[1];
    username = s[2];
    password = s[3];

    try
    {
      Class.forName(driver);
      con = DriverManager.getConnection(url,username,password);
      System.out.println("connected to database.");

      // Auto-commit is turned off only on the constructor's connection. execute reassigns con and
      // does not repeat this setting.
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
      // execute loads the driver and connects again, so it does not depend on the constructor
      // having connected. Only this second connection is used for the checks.
      Class.forName(driver);
      con =  DriverManager.getConnection(url,username,password);
      DatabaseMetaData dbmd = con.getMetaData();

      Common.printTest("DataBaseMetaData methods");
      try
      {

        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","getSchemaTerm()");
        Common.printOut(dbmd.getSchemaTerm());
        // The expected term is the literal word owner. The code prints the returned string and
        // does not compare it, so the verdict is read from the output.
        System.out.println("PASS IF result is owner ");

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
        Common.printTest("DatabaseMetaData","supportsSchemasInDataManipulation()");
        Common.printOut(dbmd.supportsSchemasInDataManipulation());
        // The remaining five checks all expect true. Each one asks whether a schema name may
        // qualify objects in one kind of statement: data manipulation, index definitions,
        // privilege definitions, procedure calls and table definitions.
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
        Common.printTest("DatabaseMetaData","supportsSchemasInIndexDefinitions()");
        Common.printOut(dbmd.supportsSchemasInIndexDefinitions());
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
        Common.printTest("DatabaseMetaData","supportsSchemasInPrivilegeDefinitions()");
        Common.printOut(dbmd.supportsSchemasInPrivilegeDefinitions());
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
        Common.printTest("DatabaseMetaData","supportsSchemasInProcedureCalls()");
        Common.printOut(dbmd.supportsSchemasInProcedureCalls());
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
        Common.printTest("DatabaseMetaData","supportsSchemasInTableDefinitions()");
        Common.printOut(dbmd.supportsSchemasInTableDefinitions());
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
      // Non-SQL exceptions, such as the ClassNotFoundException Class.forName throws for an unknown
      // driver class, are printed here without a FAILED status line.
      System.out.println(ex);
    }

  } // execute

  public static void main(String arg[])
  {

    tst80411 tst80411 = new tst80411();
    tst80411.execute();

  }// main

} // class
