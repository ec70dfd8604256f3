/*
 * Runs a console test of JDBC PreparedStatement.execute() and getMoreResults() against a database
 * whose driver and login come from jdbc.Common.Common.getList(). The constructor opens one
 * Connection with auto-commit off and one plain Statement. execute() then runs seven numbered
 * cases in order over that shared connection. Each case sits in its own try block, so a failing
 * case prints its SQLException details and the next case still runs. Most cases create their own
 * tables and drop them at the end, and outcomes are judged by printed PASS hints or by printStatus
 * calls. The method ends by closing the statement, rolling back and closing the connection.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class tst80900
{
  /**
   * These connection settings are copied from the getList() array by index: 0 is the driver class,
   * 1 the URL, 2 the user name and 3 the password.
   */
  private String  url;
  private String  username;
  private String  password;
  private String  driver;
  /**
   * Each case post-increments this counter when it calls printTestNo, so the seven cases are
   * numbered 1 to 7 under test number 80900.
   */
  private int caseNo = 1;
  private int testNo = 80900;
  /**
   * Every case shares this connection. It stays null if the constructor could not connect; the
   * first three cases then print the resulting exception, and case 4's exception goes to the outer
   * catch, which ends execute().
   */
  private Connection con     ;
  /**
   * This plain Statement is used only for the CREATE TABLE steps of cases 4 to 6, and it is closed
   * at the end of execute().
   */
  private Statement stmt;

  public tst80900()
  {
      // getList() must return at least four entries, because a shorter array throws
      // ArrayIndexOutOfBoundsException here, outside the try below.
      String[] list = jdbc.Common.Common.getList();
      this.driver    = list[0];
      this.url      = list[1];
      this.username = list[2];
      this.password = list[3];

      try
      {
          // Loading the driver class by name lets drivers that register themselves in a static
          // block reach DriverManager before getConnection runs.
          Class.forName (driver);
          con = DriverManager.getConnection(url, username, password);
          System.out.println("connected to database.");
          // With auto-commit off, all cases run inside one open transaction, which execute() rolls
          // back before closing the connection.
          con.setAutoCommit(false);
          stmt = con.createStatement();
      }
      catch (SQLException sql)
      {
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          // A failed setup is reported but not rethrown, so the object is still built and its
          // connection or statement may be null.
          jdbc.Common.Common.printStatus("FAILED");
      }
      catch (Exception e)
      {
         System.out.println(e);
          jdbc.Common.Common.printStatus("FAILED");
      }
  }

/**
 * Tests PreparedStatement.execute() with DDL, DML and invalid SQL,
 * and getMoreResults() when there are no more result sets.
 */
 public void execute()
  {
    try
    {


      jdbc.Common.Common.printTest( "PreparedStatement","execute()");

      // Case 1 tries to create jdbcbit. Only the printed outcome shows the result, either "Table
      // created" or the SQLException details, and no status is printed for this case.
      jdbc.Common.Common.printTestNo(caseNo++, testNo);
      try
      {
          System.out.println();
          System.out.println("Testing duplication of tables");
          System.out.println("-----------------------------");
          System.out.println();

          System.out.println("create table jdbcbit (obit bit)");
          PreparedStatement prepare = con.prepareStatement(
                         "create table jdbcbit (obit bit)");
          // execute() returns false when the first result is an update count or there is no
          // result, which is what a DDL statement gives, so false is read as success.
          boolean x = prepare.execute();
          if (!x)
          {
              System.out.println("Table created");
          }
      }
      catch (SQLException e1)
      {
          System.out.println(e1.getMessage());
          System.out.println(e1.getSQLState());
          System.out.println(e1.getErrorCode());
      }
      catch (Exception e2)
      {
          System.out.println(e2);
      }
      // Case 2 creates tst02 and then drops its column a2. Both steps share one try, so if the
      // create throws, the alter is skipped.
      jdbc.Common.Common.printTestNo(caseNo++, testNo);

      try {
          System.out.println();
          System.out.println("Testing create table");
          System.out.println("--------------------");
          System.out.println();
          System.out.println("create table tst02(a1 integer, a2 float) AREA \"tokyo\"");
          PreparedStatement prepare = con.prepareStatement("create table tst02(a1 integer, a2 float) AREA \"tokyo\"");
          boolean x = prepare.execute();
          if (!x )
          {
              System.out.println("Table created");
          }

          System.out.println();
          System.out.println("Testing alter table");
          System.out.println("-------------------");
          System.out.println();

          System.out.println("alter table tst02 drop a2");
          prepare = con.prepareStatement( "alter table tst02 drop a2");
          x = prepare.execute();
          if (!x)
          {
              System.out.println("Table altered");
          }
      }
      catch (SQLException e1)
      {
          System.out.println(e1.getMessage());
          System.out.println(e1.getSQLState());
          System.out.println(e1.getErrorCode());

      }
      catch (Exception e2)
      {
          System.out.println(e2);
      }

      // Case 3 depends on an existing table jdbctest0001 that has columns ochar and oint. If
      // creating the view throws, the drop is skipped.
      jdbc.Common.Common.printTestNo(caseNo++, testNo);
      try
      {
          System.out.println();
          System.out.println("Testing create view");
          System.out.println("--------------------");
          System.out.println();
          System.out.println("create view tstxxx03 as select ochar, oint from");
          System.out.println("jdbctest0001");

          // The long run of spaces inside the SQL text is part of the statement and is sent to the
          // database unchanged.
          PreparedStatement prepare = con.prepareStatement(
          "create view tstxxx03 as select " +
          "                                              ochar, oint from jdbctest0001");

          boolean x = prepare.execute();
          if (!x)
          {
              System.out.println(" View created ");

          }
          System.out.println();
          System.out.println("Testing drop view");
          System.out.println("-----------------");
          System.out.println();

          System.out.println("drop view tstxxx03");
          prepare = con.prepareStatement( "drop view tstxxx03");
          x = prepare.execute();
          if (!x)
          {
              System.out.println("View dropped");
          }
      }
      catch (SQLException e1)
      {
          System.out.println(e1.getMessage());
          System.out.println(e1.getSQLState());
          System.out.println(e1.getErrorCode());
      }
      catch (Exception e2)
      {
          System.out.println(e2);
      }

    try
    {  jdbc.Common.Common.printTestNo(caseNo++, testNo);
       jdbc.Common.Common.printTest( "PreparedStatement","execute()");

        String string1 =  "CREATE table t1 (f1 int) AREA \"paris\"";
        String string2 =  "INSERT INTO t1 VALUES (10)";
        String string3 =  "SELECT * FROM t1";
        String string4 =  "DELETE FROM t1 WHERE f1=10";
        String string5 =  "DROP TABLE t1";

        stmt.execute(string1);
        System.out.println("inserting one record");
        PreparedStatement stmt2 = con.prepareStatement(string2);
        stmt2.execute();
        // After execute() returns false for an INSERT, getUpdateCount() gives the number of
        // affected rows, so one inserted row gives 1.
        int insertUpdate=stmt2.getUpdateCount();
        System.out.println("PASS IF update count is 1");
        System.out.println("insert update count ="+insertUpdate);

        System.out.println("selecting record");
        PreparedStatement stmt3 = con.prepareStatement(string3);
        stmt3.execute();
        // For a SELECT, execute() returns true and the rows are fetched with getResultSet().
        ResultSet rs = stmt3.getResultSet();
        System.out.println("PASS IF one record with value 10 is selected ");
        jdbc.Common.Common.printResult(rs);

        System.out.println("deleting one record");
        PreparedStatement stmt4 = con.prepareStatement(string4);
        stmt4.execute();
        int deleteUpdate=stmt4.getUpdateCount();
        System.out.println("PASS IF update count is 1");
        System.out.println("delete update count = " +deleteUpdate);

        System.out.println("PASS IF insertion , selection and deletion are all successful");


        // Only a wrong count is reported, and success prints no status. For example, one row
        // inserted and one deleted gives counts of 1 and 1, so nothing is printed here.
        if ( insertUpdate != 1 || deleteUpdate != 1)
        {
            jdbc.Common.Common.printStatus("FAILED");
        }


        // The drop runs only if every earlier step succeeded. An exception skips it and leaves t1
        // created inside the open transaction.
        PreparedStatement stmt5 = con.prepareStatement(string5);
        stmt5.execute();
    }
    catch(SQLException sql1)
    {
        System.out.println(sql1.getMessage());
        System.out.println(sql1.getSQLState());
        System.out.println(sql1.getErrorCode());
        jdbc.Common.Common.printStatus("FAILED");
    }




    /**
     * COUNT(*) when there are more than one records
     */
    try
    {  jdbc.Common.Common.printTestNo(caseNo++, testNo);
       jdbc.Common.Common.printTest( "PreparedStatement","execute()");

       /**
        * Creating 3 records
        */

        String string1 =  "CREATE table t2 (f1 int) AREA \"washington\"";
        String string2 =  "INSERT INTO t2 VALUES (10)";
        String string3 =  "INSERT INTO t2 VALUES (20)";
        String string4 =  "INSERT INTO t2 VALUES (30)";
        String string5 =  "SELECT COUNT(*) FROM t2";
        String string6 =  "DROP TABLE t2";

        stmt.execute(string1);
        System.out.println("inserting three records");
        PreparedStatement stmt2 = con.prepareStatement(string2);
        stmt2.execute();
        PreparedStatement stmt3 = con.prepareStatement(string3);
        stmt3.execute();
        PreparedStatement stmt4 = con.prepareStatement(string4);
        stmt4.execute();

        System.out.println("selecting record");
        PreparedStatement stmt5 = con.prepareStatement(string5);
        stmt5.execute();
        ResultSet rs = stmt5.getResultSet();
        System.out.println("Actual output");
        jdbc.Common.Common.printResult(rs);
        System.out.println("PASS IF output is as following : ");
        System.out.println("Row : 1");
        System.out.println("3");

        PreparedStatement stmt6 = con.prepareStatement(string6);
        stmt6.execute();
    }
    catch(SQLException sql1)
    {
        System.out.println(sql1.getMessage());
        System.out.println(sql1.getSQLState());
        System.out.println(sql1.getErrorCode());
        jdbc.Common.Common.printStatus("FAILED");
    }

    /**
     * getMoreResult() when there are no more result sets
     *
     */

    try
    {  jdbc.Common.Common.printTestNo(caseNo++, testNo);
       jdbc.Common.Common.printTest( "PreparedStatement","getMoreResults()");

        String string1 =  "CREATE table t3 (f1 int) AREA \"canberra\"";
        String string2 =  "INSERT INTO t3 VALUES (10)";
        String string3 =  "INSERT INTO t3 VALUES (20)";
        String string4 =  "INSERT INTO t3 VALUES (30)";
        String string5 =  "SELECT * FROM t3";
        String string6 =  "DROP TABLE t3";

        stmt.execute(string1);

        PreparedStatement stmt2 = con.prepareStatement(string2);
        stmt2.execute();

        PreparedStatement stmt3 = con.prepareStatement(string3);
        stmt3.execute();

        PreparedStatement stmt4 = con.prepareStatement(string4);
        stmt4.execute();

        //Using SELECT - return true if statement is resultset and
        //false if statement is updatecount
        PreparedStatement psmt = con.prepareStatement(string5);
        boolean flag1 = psmt.execute();

        System.out.println("This is a resultset(true/false) : " + flag1);
        ResultSet resultSet = psmt.getResultSet();
        // The result set is closed explicitly before moving on, although getMoreResults() with no
        // argument would also close the current one.
        resultSet.close();

        System.out.println("Get the next resultset or update count");

        // With only one SELECT there is no next result, so getMoreResults() should return false.
        flag1=psmt.getMoreResults();

        System.out.println("This is a resultset(true/false) : " + flag1);
        System.out.println("The false indicates the result might be update count");

        // getUpdateCount() returns -1 when the current result is not an update count or no results
        // remain. Together with false from getMoreResults(), this means the results are exhausted.
        int i = psmt.getUpdateCount();
        System.out.println("The update count is :" +i);
        if( flag1 == false && i == -1)
            System.out.println(" No more resultsets");
        System.out.println(" PASS if no more resultsets is printed ");

        PreparedStatement stmt6 = con.prepareStatement(string6);
        stmt6.execute();
    }
    catch(SQLException sql1)
    {
        System.out.println(sql1.getMessage());
        System.out.println(sql1.getSQLState());
        System.out.println(sql1.getErrorCode());
        jdbc.Common.Common.printStatus("FAILED");
    }

    /*
    * Given invalid SQL statements to execute()
    *
    */

    try
    {  jdbc.Common.Common.printTestNo(caseNo++, testNo);
       jdbc.Common.Common.printTest( "PreparedStatement","execute()");

      String string1= "SELECT + FROM systables";
      System.out.println("Passing invalid SQL statements to execute() method");

      PreparedStatement stmt1 = con.prepareStatement(string1);
      stmt1.execute();

      jdbc.Common.Common.printStatus("FAILED");

    }
    catch(SQLException sql1)
    {
        System.out.println(sql1.getMessage());
        System.out.println(sql1.getSQLState());
        System.out.println(sql1.getErrorCode());
        jdbc.Common.Common.printStatus("PASSED");
    }

        try
        {
            // Cleanup runs after all cases: the statement is closed, the transaction rolled back
            // and the connection closed. An SQLException stops the rest of this sequence, and only
            // its message is printed.
            stmt.close();
            con.rollback();
            con.close();
        }
        catch(SQLException se)
        {
            System.out.println(se.getMessage());
        }

    }
      catch (Exception e)
      {
        // This catch is reached by exceptions that no per-case catch handles, such as a non-SQL
        // exception in cases 4 to 7. The cleanup block is then skipped.
        System.out.println (e.getMessage());
      }
  }



  /**
   * The entry point builds the test object, which connects to the database, and then runs all
   * seven cases.
   */
  public static void main(String[] arg)
  {
      (new tst80900()).execute();
  }


}
