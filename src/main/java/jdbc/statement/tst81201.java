/*
 * Connects and creates one shared Statement, then runs two numbered sub-cases on its maximum field
 * size. The first reads the default and expects 0. The second sets 1212 and reads it back,
 * expecting the same value. Neither case checks the value in code: it prints the value and a "PASS
 * if" line for a reader to compare. Only the first case prints FAILED on an exception.
 */
package jdbc.statement;

import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/**
 * tst81201.java
 * This test case test the Statement.setMaxFieldSize & Statement.getMaxFieldSize methods
*/
public class tst81201 {

  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * caseNo is incremented after each printTestNo call, numbering the sub-cases 1 and 2 under
   * testNo 81201.
   */
  private int caseNo = 1;
  private int testNo = 81201;
  private java.sql.Connection con;
  private java.sql.Statement stmt;

  
  public tst81201()  {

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
        stmt = con.createStatement();
      }

      catch (SQLException sql)
      {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      catch(Exception e){
         System.out.println(e);
         Common.printStatus("FAILED");
      }
    }

  /*
   * Executes predefined instruction
  */
  public void execute() {
    try
    {
      // GetMaxFieldSize() - Returns max limit on the size of any column value (character)
      Common.printTestNo(caseNo++,testNo);
      Common.printTest("Statement", "getMaxFieldSize()"); 
      try
      {
         int maxFieldSize = stmt.getMaxFieldSize();
         System.out.println("The field size for a column : "+ maxFieldSize+" Bytes");
         // In JDBC, a max field size of 0 means no limit on column value length.
         Common.printStatus("PASS if 0 is returned");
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

      // SetMaxFieldSize() - Sets max limit on the size of any column value (character)
      Common.printTestNo(caseNo++,testNo);
      Common.printTest("Statement", "setMaxFieldSize()");
      try
      {
        System.out.println("Set max field size to 1212");
        // The new limit covers later result sets from this statement. No query follows, so it is
        // only read back, not observed on data.
        stmt.setMaxFieldSize(1212);
        int maxFieldSize = stmt.getMaxFieldSize();
        System.out.println("Got back: "+ maxFieldSize);
        Common.printStatus("PASS if 1212 is returned");
      }
      catch (SQLException sql)
      {
        // Unlike the first case, an exception here prints its details but no FAILED status.
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
      }
      catch(Exception e)
      {
        System.out.println(e);
      }
    
      // If the constructor failed, stmt is null and the earlier calls already ended in their
      // catches; this close then throws into the outer catch.
      stmt.close();
      con.close();
     }
     catch(Exception e)
     {
       e.printStackTrace();
       System.out.println(e.getMessage());
     }
  }

  public static void main(String[] arg) {
    new tst81201().execute();

  }

}
