/*
 * Exercises INTEGER values through JDBC prepared statements against an existing table testint
 * whose column is fld, using connection details from jdbc.Common.Common.getList(). The constructor
 * opens a Connection, left in its default auto-commit mode, and a plain Statement. execute() then
 * inserts, selects, updates, selects by parameter and deletes rows, reusing one PreparedStatement
 * variable per phase and rebinding its parameters before every run. Each step sits in its own try,
 * so an SQLException is printed and the next step still runs. The expected outcome is printed as a
 * PASS line for comparison. A second case only prints a banner before the statement and connection
 * are closed.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

class tst80902
{
  /**
   * These connection settings are read by index from getList(): 0 is the driver class, 1 the URL,
   * 2 the user name and 3 the password.
   */
  private String  url;
  private String  username;
  private String  password;
  private String  driver;

  /**
   * Each printTestNo call post-increments this counter, so the two cases are numbered 1 and 2
   * under test number 80902.
   */
  private int caseNo = 1;
  private int testNo = 80902;
  /**
   * Every step shares this connection. If the constructor could not connect, it stays null and the
   * first prepareStatement call throws into the outer catch of execute().
   */
  private Connection con     ;
  /**
   * This plain Statement is used for the full-table selects after the update and delete phases,
   * and it is closed at the end.
   */
  private Statement stmt;


  public tst80902()
  {
      // A getList() array with fewer than four entries throws here, before the try below.
      String[] list = jdbc.Common.Common.getList();
      this.driver    = list[0];
      this.url      = list[1];
      this.username = list[2];
      this.password = list[3];

      try
      {
          Class.forName (driver);
          con = DriverManager.getConnection(url, username, password);
          System.out.println("connected to database.");
          // Auto-commit is left at its JDBC default, which is on, so each insert, update and
          // delete below is committed as soon as it runs.
          stmt     = con.createStatement();
      }
      catch (SQLException sql)
      {
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          // Setup failures are printed and reported but not rethrown, so execute() still runs
          // against the null field.
          jdbc.Common.Common.printStatus("FAILED");
      }
      catch (Exception e)
      {
          System.out.println(e);
          jdbc.Common.Common.printStatus("FAILED");
      }
  }

/**
 * This method tests insertion, selection, update and deletion
 * of the integer data type through prepared statements
 */
 public void execute()
  {
    try
    {
      jdbc.Common.Common.printTestNo(caseNo++, testNo);


      System.out.println();
      System.out.println("Testing insertion of integer data type");
      System.out.println("--------------------------------------");

      // One parameterised INSERT is prepared once and reused for all six inserts. Each setInt or
      // setLong call replaces the value bound at index 1 before executeUpdate() runs.
      PreparedStatement prepare = con.prepareStatement("insert into testint values " +
          "(?)");
     try
     {
         System.out.println("insert into testint values(-2147483648)");
         // Integer.MIN_VALUE is -2147483648, the lower edge of the int range that setInt can bind.
         int setty = Integer.MIN_VALUE;
         prepare.setInt(1, setty);

         // executeUpdate() returns the number of affected rows. A count of 0 prints nothing, so
         // only a missing "record inserted" line shows that an insert did not take effect.
         int x = prepare.executeUpdate();
         if ( x>0)
         {
             System.out.println(x + " record inserted");
             System.out.println();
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
     {
        System.out.println("insert into testint values(2147483647)");
        int setty = Integer.MAX_VALUE;
        prepare.setInt(1, setty);
        int x = prepare.executeUpdate();
        if ( x>0)
        {
         System.out.println(x + " record inserted");
         System.out.println();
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
       {

         System.out.println("insert into testint values(0)");
         int setty = 0;
         prepare.setInt(1, setty);
         int x = prepare.executeUpdate();
         if ( x>0)
         {
             System.out.println(x + " record inserted");
             System.out.println();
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
       {
           System.out.println("insert into testint values(-2247583679)");
          // -2247583679 is below Integer.MIN_VALUE (-2147483648), so it needs setLong. The PASS
          // line after the select lists neither this value nor 2247583679, so these two inserts
          // are expected not to be stored.
          long setty = -2247583679L;
          prepare.setLong(1, setty);
          int x = prepare.executeUpdate();
          if ( x>0)
          {
              System.out.println(x + " record inserted");
              System.out.println();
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
       {
         System.out.println();
         System.out.println("insert into testint values(2247583679)");
         // 2247583679 exceeds Integer.MAX_VALUE (2147483647) by 100100032, so it is bound with
         // setLong like the negative case above.
         long setty = 2247583679L;
         prepare.setLong(1, setty);
         int x = prepare.executeUpdate();
         if ( x>0)
         {
             System.out.println(x + " record inserted");
             System.out.println();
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

       /**
        * FLD column is of type INTEGER
        * Hence the set method used is setInt
        * This inserts records whose value is the integer passed as parameter
        */

       try
       {
           System.out.println();
           System.out.println("insert into testint values(50000)");
           int setty = 50000;
           prepare.setInt(1, setty);
           int x = prepare.executeUpdate();
           if ( x>0)
           {
               System.out.println(x + " record inserted");
               System.out.println();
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
       System.out.println();


      System.out.println("Testing selection of integer data type");
      System.out.println("--------------------------------------");
      System.out.println();
      System.out.println("Select * from testint");
      System.out.println();

      // The select reads every column of testint. getColumnCount() drives the inner loop and each
      // value is read with getInt, so the output is one tab-separated line per row.
      PreparedStatement prepare1 = con.prepareStatement("select * from testint ");

      ResultSet rs = prepare1.executeQuery();
      System.out.println("Data selected is:");
      ResultSetMetaData rmd = rs.getMetaData();
      int col = rmd.getColumnCount();
      while (rs.next())
      {
          for (int i = 1; i<=col; i++)
              System.out.print( rs.getInt(i)+"\t");
          System.out.println();
      }
      // The expected rows assume testint held no rows before this test, because any earlier rows
      // would also appear in the output and in the final emptiness check.
      System.out.println("PASS if data selected is -2147483648, 2147483647, 0,                            50000 ");
      System.out.println();

      System.out.println("Testing updation of integer data type");
      System.out.println("-------------------------------------");

      // The UPDATE binds the new value at index 1 and the value of the row to match at index 2.
      prepare = con.prepareStatement("update testint set fld = ? where fld = ?");
      try
      {
      System.out.println("update testint set fld = -2147483649 where fld = -2147483648");
      // -2147483649 is Integer.MIN_VALUE minus one, so it is bound with setLong. The later PASS
      // line shows the MIN_VALUE row becoming -2127483646 instead, so this update is expected to
      // leave that row unchanged.
      long setty = -2147483649L;
      prepare.setLong(1, setty);
      int setty1 = Integer.MIN_VALUE;
      prepare.setInt(2,setty1);

      int x = prepare.executeUpdate();
      if (x>0)
      {
        System.out.println(x + " record updated");
        System.out.println();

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
      {
          System.out.println("update testint set fld = 2147483648 where fld = 2147483647");
          // 2147483648 is Integer.MAX_VALUE plus one. As with the lower bound, the MAX_VALUE row
          // is expected to survive this update and to be changed to 2127483646 by a later step.
          long setty = 2147483648L;
          prepare.setLong(1,setty);
          int setty1 = Integer.MAX_VALUE;
          prepare.setInt(2,setty1);
          int x = prepare.executeUpdate();
          if (x>0)
          {
              System.out.println(x + " record updated");
              System.out.println();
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
      {
          System.out.println();
          // This step turns the 0 row into 10, which is the value the parameterised select below
          // looks for first.
          System.out.println("update testint set fld = 10 where fld = 0");
          int setty = 10;
          prepare.setInt(1,setty);
          int setty1 = 0;
          prepare.setInt(2,setty1);
          int x = prepare.executeUpdate();
          if (x>0)
          {
              System.out.println(x + " record updated");
              System.out.println();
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
      {
          System.out.println();
          System.out.println("update testint set fld = -2127483646 where fld = -2147483648");
          // -2127483646 is 20000002 above Integer.MIN_VALUE, so it fits in an int and setInt is
          // enough here.
          int setty = -2127483646;
          prepare.setInt(1,setty);
          int setty1 = Integer.MIN_VALUE;
          prepare.setInt(2,setty1);
          int x = prepare.executeUpdate();
          if (x>0)
          {
              System.out.println(x + " record updated");
              System.out.println();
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
      {
          System.out.println("update testint set fld = 2127483646 where fld = 2147483647");
          int setty = 2127483646;
          prepare.setInt(1,setty);
          int setty1 = Integer.MAX_VALUE;
          prepare.setInt(2,setty1);
          int x = prepare.executeUpdate();
          if (x>0)
          {
              System.out.println(x + " record updated");
              System.out.println();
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

      System.out.println("The updated data is:");
      // This check uses the plain Statement. rs is reassigned, and rmd and col are refreshed from
      // the new result set before the rows are read.
      rs = stmt.executeQuery("select * from testint");
      rmd = rs.getMetaData();
      col = rmd.getColumnCount();
      while (rs.next())
      {
          for (int i = 1; i<=col; i++)
              System.out.print( rs.getInt(i)+"\t");
          System.out.println();
      }
      System.out.println();
      System.out.println("PASS if updated data is -2127483646, 2127483646, 10,                            50000");
      System.out.println();

      System.out.println("Testing SELECT through prepared statement");
      System.out.println("-----------------------------------------");
      // The same parameterised SELECT runs twice, first with 10 and then with 50000, and each
      // value is rebound at index 1 before executeQuery().
      prepare = con.prepareStatement("Select fld from testint where fld=?");
      try
      {
        int stty = 10;
        prepare.setInt(1, stty);
        rs = prepare.executeQuery();
        System.out.println("Data selected is:");
        rmd = rs.getMetaData();
        col = rmd.getColumnCount();
        while (rs.next())
        {
            for (int i = 1; i<=col; i++)
                System.out.print( rs.getInt(i) + "\t");
            System.out.println();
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
      // The PASS hint is printed even if the query threw, so the printed rows show the result, not
      // the hint.
      System.out.println("PASS if 10 is selected");
      System.out.println();
      try
      {
          int stty = 50000;
          prepare.setInt(1, stty);
          rs = prepare.executeQuery();
          System.out.println("Data selected is:");
          rmd = rs.getMetaData();
          col = rmd.getColumnCount();
          while (rs.next())
          {
              for (int i = 1; i<=col; i++)
                  System.out.print( rs.getInt(i) + "\t");
              System.out.println();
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
      System.out.println("PASS if 50000 is selected");
      System.out.println();
      System.out.println();

      System.out.println("Testing deletion of integer data type");
      System.out.println("-------------------------------------");
      // The four deletes target the values expected after the update phase, one per run. If an
      // earlier step left a different value, its delete matches nothing and prints only the PASS
      // hint.
      prepare = con.prepareStatement("delete from testint where fld = ?");

      try
      {
          System.out.println("delete  from testint where fld = -2127483646");
          int setty = -2127483646;
          prepare.setInt(1, setty);
          int x = prepare.executeUpdate();
          if (x>0)
          {
              System.out.println(x + " record deleted");
              System.out.println();
          }
          // This hint is printed whatever the count, so a delete that matched no row is
          // recognisable only by its missing "record deleted" line.
          System.out.println("PASS if 1 record deleted");
          System.out.println();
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
      {
        System.out.println("delete  from testint where fld = 2127483646");
        int setty = 2127483646;
        prepare.setInt(1, setty);
        int x = prepare.executeUpdate();
        if (x>0)
        {
            System.out.println(x + " record deleted");
            System.out.println();
        }
        System.out.println("PASS if 1 record deleted");
        System.out.println();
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
      {
          System.out.println("delete  from testint where fld = 10");
          int setty = 10;
          prepare.setInt(1, setty);
          int x = prepare.executeUpdate();
          if (x>0)
          {
              System.out.println(x + " record deleted");
              System.out.println();
          }
          System.out.println("PASS if 1 record deleted");
          System.out.println();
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
      {
          System.out.println( "delete  from testint where fld = 50000");
          int setty = 50000;
          prepare.setInt(1, setty);
          int x = prepare.executeUpdate();
          if (x>0)
          {
              System.out.println(x + " record deleted");
              System.out.println();
          }
          System.out.println("PASS if 1 record deleted");
          System.out.println();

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


      System.out.println("The resultant data is:");
      rs = stmt.executeQuery("select * from testint");
      // Every row should be gone after the four deletes, so the result set passed to printResult
      // is expected to hold no rows.
      jdbc.Common.Common.printResult(rs);



      System.out.println();
      System.out.println("PASS if resultset is empty");
// Case 2 runs no SQL and only prints a banner.
jdbc.Common.Common.printTestNo(caseNo++, testNo);
System.out.println("========================================");
System.out.println(" BIGINT NOT SUPPORT NOW.");
System.out.println(" CODE COMMENT UNTIL IT IS READY TO TEST");
System.out.println("========================================");


      try
      {
          // The close calls sit inside the outer try, so an exception that reached the outer catch
          // skips them. Any SQLException here is printed, and the calls after it in this block do
          // not run.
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
        // This catch takes anything the per-step catches let through, such as an exception from an
        // unguarded prepareStatement or full-table query. It prints the stack trace and message,
        // and the remaining steps and the close block are skipped.
        e.printStackTrace();
        System.out.println (e.getMessage());

      }
  }

  /**
   * The entry point constructs the object, which connects to the database, and then execute() runs
   * both cases.
   */
  public static void main(String[] arg)
  {
      (new tst80902()).execute();
  }
}
