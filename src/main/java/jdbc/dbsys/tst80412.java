/*
 * Prints five DatabaseMetaData answers for test 80412 about table access, table correlation names
 * and local file storage, each followed by the value a passing run should show. The constructor
 * opens the connection from the shared settings, and execute reads the metadata from that same
 * connection. So the constructor must succeed first: if it failed, con stays null and getMetaData
 * throws a NullPointerException, which the last handler prints without a FAILED line. Each check
 * has its own try, so a SQLException in one is reported and the rest still run.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
 * DatabaseMetaData methods tested:
 * allTablesAreSelectable()
 * supportsDifferentTableCorrelationNames()
 * supportsTableCorrelationNames()
 * usesLocalFilePerTable()
 * usesLocalFiles()
 */

public class tst80412
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Numbers the five cases 1 through 5, in the order they appear in execute.
   */
  private int caseNo=1;
  private int testNo=80412;
  private Connection con ;
  private Statement stmt;


  public tst80412()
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

      // This is the connection execute reads metadata from, so any session setting made here
      // applies to those calls.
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
        Common.printTest("DatabaseMetaData","allTablesAreSelectable()"); 
        Common.printOut(dbmd.allTablesAreSelectable());
        // Expected false: the driver should not claim that the current user can SELECT from every
        // table returned by getTables.
        System.out.println("PASS IF result is false ");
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
        Common.printTest("DatabaseMetaData","supportsDifferentTableCorrelationNames()");
        Common.printOut(dbmd.supportsDifferentTableCorrelationNames());
        // Expected false while the next case expects true. Correlation names are supported, and
        // they are not required to differ from the table names they stand for.
        System.out.println("PASS IF result is false ");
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
        Common.printTest("DatabaseMetaData","supportsTableCorrelationNames()");
        Common.printOut(dbmd.supportsTableCorrelationNames());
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
        Common.printTest("DatabaseMetaData","usesLocalFilePerTable()");
        Common.printOut(dbmd.usesLocalFilePerTable());
        // Both file checks expect false, meaning the database does not keep its tables in local
        // files, either one file per table or otherwise.
        System.out.println("PASS IF result is false ");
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
        Common.printTest("DatabaseMetaData","usesLocalFiles()");
        Common.printOut(dbmd.usesLocalFiles());
        System.out.println("PASS IF result is false ");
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
      // Non-SQL exceptions, including the NullPointerException from a failed constructor, are
      // printed here without a FAILED status line.
      System.out.println(ex);
    }

  } // execute

  public static void main(String arg[])
  {
    tst80412 tst80412 = new tst80412();
    tst80412.execute();
  }// main

} // class
