/*
 * Connects and creates one Statement, then runs two numbered sub-cases on the query timeout. The
 * first reads the default and expects 0 seconds. The second sets a one-second timeout, where the
 * expected result is an exception saying the method is not implemented. Results are printed for a
 * reader to judge, and each case catches its own errors.
 */
package jdbc.statement;

import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/**
 * tst81202.java
 * This test case tests Statement.set/get QueryTimeOut methods
*/
public class tst81202 {
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * caseNo is incremented after each printTestNo call, so the sub-cases are numbered 1 and 2.
   */
  private int caseNo = 1;
  private int testNo = 81202;
  private java.sql.Connection con;
  private java.sql.Statement stmt;

  public tst81202() {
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
     // StartGetQueryTimeout()
       Common.printTestNo(caseNo++,testNo);
       Common.printTest("Statement", "getQueryTimeout()");
       try
       {
         int queryTimeout = stmt.getQueryTimeout();
         System.out.println("The Query timeout is : "+ queryTimeout+" Seconds");
         // In JDBC, a query timeout of 0 means no time limit.
         Common.printStatus("PASS if return value is 0");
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
      // END GetQueryTimeout()

      // START SetQueryTimeout()
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("Statement", "setQueryTimeout()");
        try
        {
          System.out.println("Trying to set Query timout to 1 second");
          System.out.println("Pass if exception is generated saying that method is not implemented");
          // If the call returns normally, nothing further is printed; the missing exception text
          // is what signals the outcome.
          stmt.setQueryTimeout(1);
        }
        catch (SQLException sql)
        {
          // An SQLException is the expected result here, so this branch prints its details but no
          // FAILED. Any other exception type goes to the next catch, which does print FAILED.
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
        }
        catch (Exception e)
        {
          System.out.println(e);
          Common.printStatus("FAILED");
        }
       //END SetQueryTimeout()
       con.close();
     }

     catch(Exception e)
     {
       // This catches failures outside the two sub-cases, such as a null connection left by a
       // failed constructor.
       e.printStackTrace();
       System.out.println(e.getMessage());
     }
  }

  public static void main(String[] arg) {
    new tst81202().execute();
  }

}
