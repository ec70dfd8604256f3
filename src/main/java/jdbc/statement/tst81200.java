/*
 * Connects once and creates a single Statement that every later call in execute() shares.
 * execute() creates a one-column table, inserts ten identical rows and then runs two numbered
 * sub-cases. The first reads the default row limit and expects 0. The second sets the limit to 5,
 * selects all rows and counts them, expecting 5. Each sub-case catches its own errors, so the
 * second runs even if the first fails. Finally the table is dropped and the connection closed.
 */
package jdbc.statement;

import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/**
 * This test case tests Statement.getMaxRows & Statement.setMaxRows methods
*/

public class tst81200
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Each Common.printTestNo call uses caseNo and then increments it, so the two sub-cases are
   * numbered 1 and 2 under testNo.
   */
  private int caseNo = 1;
  private int testNo = 81200;
  private java.sql.Connection con;
  private java.sql.Statement stmt;

 
  public tst81200()
  {

      String [] list = Common.getList();
      driver = list[0];
      url = list[1];
      username = list[2];
      password = list[3];
      try
      {
        Class.forName (driver);
        con = DriverManager.getConnection (url, username, password);
        System.out.println ("connected to database.");
        // This one Statement carries settings across calls: the setMaxRows(5) below stays in
        // effect for every later statement run on it.
        stmt = con.createStatement();
      }
      catch (SQLException sql)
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
    }

    /*
     * Executes predefined instruction
    */  
    public void execute ()
    {
       try
       {
         String string1 = "CREATE TABLE maxrows(col1 CHAR(30)) AREA \"earth\"";
         String string2 = "INSERT INTO maxrows VALUES ('xxx')";
         String string3 = "SELECT * FROM maxrows";
        
         String string4 = "DROP TABLE maxrows";
         System.out.println(string1);
         stmt.execute(string1); 
         System.out.println(string2);
         int i=0; 
         System.out.println("TEN records are inserted");
         // The table needs more rows than the limit set below. With 10 rows and a limit of 5, the
         // select should yield 5 rather than all 10.
         for(i=0;i<10;i++)
            stmt.execute(string2);

        //START getMaxRows()
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("Statement", "getMaxRows()");
        try
        {
          int maxRows = stmt.getMaxRows();
          System.out.println("The no of rows a resultset can contain: "+ maxRows);
          // In JDBC, a max-rows value of 0 means no limit.
          System.out.println("PASS if 0 is printed");          
        }
        catch (SQLException sql)
        {
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          Common.printStatus("FAILED");
        }
        catch(Exception e)
        {
          System.out.println(e);
          Common.printStatus("FAILED");
        }
       //END getMaxRows()

       //START setMaxRows()
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("Statement", "setMaxRows()"); 
        try
        {
          System.out.println("Set maximum no of rows in a resultset to 5");
          // The limit applies to result sets this statement produces from now on; rows beyond it
          // are dropped without an error.
          stmt.setMaxRows(5);
          int maxRows = stmt.getMaxRows();
          System.out.println("The no of rows a resultset can contain: "+ maxRows);
          System.out.println(string3);
          java.sql.ResultSet rs = stmt.executeQuery(string3);
          int j=0;
          // The expected count is printed before the loop. The actual count is printed after it,
          // and a reader compares the two.
          Common.printPassIf(5);
          while(rs.next())
          ++j;
          System.out.println(" "+j+" records selected");
        }
        catch (SQLException sql)
        {
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
          Common.printStatus("FAILED");
        }
        catch(Exception e)
        {
          System.out.println(e);
          Common.printStatus("FAILED");
        }
       //END setMaxRows()
       stmt.execute(string4);
       stmt.close();
       con.close();
     }
     catch(Exception e)
     {
       e.printStackTrace();
       System.out.println(e.getMessage());
     }
  }

  public static void main(String[] arg)
  {
    new tst81200().execute();
  }

}
