/*
 * Runs seven DDL checks against table jdbctest0002 over one JDBC connection. Each check creates a
 * four-column index whose first two columns are always osmlint and osmlint1 and whose last two are
 * a pair of another type, then drops it by name. The constructor opens the connection and the
 * single Statement that every case in execute reuses, and main builds the object and calls
 * execute. Each case sits in its own try block, so a failing case is reported and the next still
 * runs. At the end the statement is closed, uncommitted work is rolled back and the connection is
 * closed.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80704
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Case counter starting at 1. Each case post-increments it when calling Common.printTestNo, so
   * the seven cases pass 1 through 7, and a case that later fails still uses up its number.
   */
  private int caseNo  = 1;
  /**
   * Fixed identifier passed with every case number to Common.printTestNo.
   */
  private int testNo  = 80704;
  /**
   * Opened once in the constructor and shared by all cases; it stays null if the constructor's
   * connect step throws.
   */
  private Connection con;
  /**
   * The one Statement every case runs its CREATE and DROP on; it is closed in execute before the
   * rollback.
   */
  private Statement stmt;
  public tst80704()
  {
    // The first four entries of Common.getList must be driver class name, JDBC URL, user name and
    // password, in that order. These reads sit outside the try, so a shorter array throws out of
    // the constructor uncaught.
    String list[] = Common.getList();
    driver   = list[0];
    url      = list[1];
    username = list[2];
    password = list[3];
    try
    {
      // Loads the driver class by name so it can register with DriverManager before getConnection
      // looks for a driver matching url.
      Class.forName(driver);
      con = DriverManager.getConnection(url, username, password);
      System.out.println("connected to database.");
      // With auto-commit off, this class never commits anything run through stmt. The rollback in
      // execute's cleanup discards whatever work the database still holds uncommitted.
      con.setAutoCommit(false);
      stmt = con.createStatement();
    }
    catch(SQLException sql)
    {
      // Printing the failure does not stop construction: con and stmt are left null. In execute,
      // each case's stmt.execute then throws and is caught by that case's generic catch.
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    }
    catch(Exception e)
    {
      // Catches other failures, such as a ClassNotFoundException from Class.forName, and prints
      // them without SQL details.
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }
  /**
   * Runs the cases in a fixed order on the shared statement, then releases the connection. A
   * second call would find stmt already closed, and every case would land in its catch.
   */
  public void execute()
  {
    try 
    {
      System.out.println("---------------------------------------------------------------");
      System.out.println("Testing multicomponent indexes on SmallInt and other data types:");
      System.out.println("---------------------------------------------------------------");

      try
      {
        // The case number is printed before any SQL runs, so the header appears even when the
        // create fails.
        Common.printTestNo(caseNo++,testNo);
        System.out.println("-----------------------------------------------------------------");
        System.out.println("Create multi component index on SmallInt and Float datatypes");
        System.out.println("-----------------------------------------------------------------");
        // Each case uses its own index name, so if a drop fails and its index survives, later
        // cases' creates cannot collide with it by name.
        String string1 = "Create index mu_smlint1 on jdbctest0002(osmlint,osmlint1,ofloat,ofloat1)";
        String string2 = "Drop index mu_smlint1 on jdbctest0002";
        System.out.println(string1);
        // If the create throws, control jumps straight to the catch, skipping both the PASSED
        // report and the drop, so one exception stands for the whole case.
        stmt.execute(string1);
        System.out.print("Create index :");
        // PASSED is reported as soon as the create returns. If the drop then fails, FAILED is
        // printed for the same case, so a case can show both.
        Common.printStatus("PASSED");
      System.out.println("-----------------------------------------------------------------");
        System.out.println("Drop multi component index on SmallInt and Float datatypes");
       System.out.println("-----------------------------------------------------------------");
        System.out.println(string2);
        // Drops the index just created, by the same name, so the table's index set is back to its
        // earlier state before the next case.
        stmt.execute(string2);
        System.out.print("Drop index :");
        Common.printStatus("PASSED");
     }catch (SQLException sqlex)
        {
                // SQL failures print the message, SQLState and vendor error code, then a plain
                // FAILED through println rather than Common.printStatus.
                System.out.println("Message : " + sqlex.getMessage() );
                System.out.println("SQLState: " + sqlex.getSQLState() );
                System.out.println("Vendor  : " + sqlex.getErrorCode() );
                System.out.println("FAILED");
        }
        catch(Exception ex)
        { 
                // Non-SQL exceptions, such as the NullPointerException from a null stmt, print
                // only the exception, with no FAILED line.
                System.out.println(ex);
       }
       try
        {

			Common.printTestNo(caseNo++,testNo);
                System.out.println("-----------------------------------------------------------------");
                System.out.println("Create multi component index on SmallInt and Real datatypes");
                System.out.println("-----------------------------------------------------------------");
               // Same create-then-drop pattern as the first case, with the oreal pair as the last
               // two key columns.
               String string1 = "Create index mu_smlint2 on jdbctest0002(osmlint,osmlint1,oreal,oreal1)";
               String string2 = "Drop index mu_smlint2 on jdbctest0002";
               System.out.println(string1);
               stmt.execute(string1);
               System.out.print("Create index :");
               Common.printStatus("PASSED");
		 System.out.println("-----------------------------------------------------------------");
               System.out.println("Drop multi component index on SmallInt and Real datatypes");
               System.out.println("-----------------------------------------------------------------");
               System.out.println(string2);
               stmt.execute(string2);
               System.out.print("Drop index :");
               Common.printStatus("PASSED");
         }catch (SQLException sqlex)
         {
                System.out.println("Message : " + sqlex.getMessage() );
                System.out.println("SQLState: " + sqlex.getSQLState() );
                System.out.println("Vendor  : " + sqlex.getErrorCode() );
                System.out.println("FAILED");
         }
          catch(Exception ex)
          {
                System.out.println(ex);
           }
     try
      {
		Common.printTestNo(caseNo++,testNo);
		System.out.println("-----------------------------------------------------------------");
		System.out.println("Create multi component index on SmallInt and Numeric datatypes");
               System.out.println("-----------------------------------------------------------------");
              // Here the onumeric pair forms the trailing key columns, under its own name
              // mu_smlint3.
              String string1 = "Create index mu_smlint3 on jdbctest0002(osmlint,osmlint1,onumeric,onumeric1)";
              String string2 = "Drop index mu_smlint3 on jdbctest0002";
              System.out.println(string1);
              stmt.execute(string1);
              System.out.print("Create index :");
              Common.printStatus("PASSED");
		System.out.println("-----------------------------------------------------------------");
              System.out.println("Drop multi component index on SmallInt and Numeric datatypes");
              System.out.println("-----------------------------------------------------------------");
              System.out.println(string2);
              stmt.execute(string2);
              System.out.print("Drop index :");
              Common.printStatus("PASSED");
      }catch (SQLException sqlex)
      {
               System.out.println("Message : " + sqlex.getMessage() );
               System.out.println("SQLState: " + sqlex.getSQLState() );
               System.out.println("Vendor  : " + sqlex.getErrorCode() );
               System.out.println("FAILED");
      }
      catch(Exception ex)
      { 
               System.out.println(ex);
        } 
       try
        {
		Common.printTestNo(caseNo++,testNo);
                System.out.println("-----------------------------------------------------------------");
                System.out.println("Create multi component index on SmallInt and Money datatypes");
                System.out.println("-----------------------------------------------------------------");
               // Here the omoney pair forms the trailing key columns.
               String string1 = "Create index mu_smlint4 on jdbctest0002(osmlint,osmlint1,omoney,omoney1)";
               String string2 = "Drop index mu_smlint4 on jdbctest0002";
               System.out.println(string1);
               stmt.execute(string1);
               System.out.print("Create index :");
               Common.printStatus("PASSED");
		 System.out.println("-----------------------------------------------------------------");
               System.out.println("Drop multi component index on SmallInt and Money datatypes");
               System.out.println("-----------------------------------------------------------------");
               System.out.println(string2);
               stmt.execute(string2);
               System.out.print("Drop index :");
               Common.printStatus("PASSED");
          }catch (SQLException sqlex)
          {
                 System.out.println("Message : " + sqlex.getMessage() );
                 System.out.println("SQLState: " + sqlex.getSQLState() );
                 System.out.println("Vendor  : " + sqlex.getErrorCode() );
                 System.out.println("FAILED");
          }
          catch(Exception ex) 
         { 
                 System.out.println(ex);
          } 
        try
         {
		Common.printTestNo(caseNo++,testNo);
		System.out.println("-----------------------------------------------------------------");
               System.out.println("Create multi component index on SmallInt and Date datatypes");
              System.out.println("-----------------------------------------------------------------");
               // Here the odate pair forms the trailing key columns.
               String string1 = "Create index mu_smlint5 on jdbctest0002(osmlint,osmlint1,odate,odate1)";
               String string2 = "Drop index mu_smlint5 on jdbctest0002";
               System.out.println(string1);
               stmt.execute(string1);
               System.out.print("Create index :");
               Common.printStatus("PASSED");
               System.out.println("-----------------------------------------------------------------");
               System.out.println("Drop multi component index on SmallInt and Date datatypes");
               System.out.println("-----------------------------------------------------------------");
               System.out.println(string2);
               stmt.execute(string2);
               System.out.print("Drop index :");
               Common.printStatus("PASSED");
         }catch (SQLException sqlex)
         {
                System.out.println("Message : " + sqlex.getMessage() );
                System.out.println("SQLState: " + sqlex.getSQLState() );
                System.out.println("Vendor  : " + sqlex.getErrorCode() );
                System.out.println("FAILED");
          }
          catch(Exception ex) 
          { 
                System.out.println(ex);
          }
      
        try
         {
              Common.printTestNo(caseNo++,testNo);
              System.out.println("-----------------------------------------------------------------");
              System.out.println("Create multi component index on SmallInt and Time datatypes");
             System.out.println("-----------------------------------------------------------------");
              // Here the otime pair forms the trailing key columns.
              String string1 = "Create index mu_smlint6 on jdbctest0002(osmlint,osmlint1,otime,otime1)";
             String string2 = "Drop index mu_smlint6 on jdbctest0002";
              System.out.println(string1);
              stmt.execute(string1);
              System.out.print("Create index :");
              Common.printStatus("PASSED");
              System.out.println("-----------------------------------------------------------------");
              System.out.println("Drop multi component index on SmallInt and Time datatypes");
              System.out.println("-----------------------------------------------------------------");
              System.out.println(string2);
              stmt.execute(string2);
              System.out.print("Drop index :");
              Common.printStatus("PASSED");
         }catch (SQLException sqlex)
         {
                System.out.println("Message : " + sqlex.getMessage() );
               System.out.println("SQLState: " + sqlex.getSQLState() );
                System.out.println("Vendor  : " + sqlex.getErrorCode() );
                System.out.println("FAILED");
          }
          catch(Exception ex) 
         { 
                System.out.println(ex);
        } 
      
      
        try
         {
                Common.printTestNo(caseNo++,testNo);
                System.out.println("-----------------------------------------------------------------");
                System.out.println("Create multi component index on SmallInt and Timestamp datatypes");
                System.out.println("-----------------------------------------------------------------");
              // Here the otimestamp pair forms the trailing key columns; this is the last of the
              // seven cases.
              String string1 = "Create index mu_smlint7 on jdbctest0002(osmlint,osmlint1,otimestamp,otimestamp1)";
               String string2 = "Drop index mu_smlint7 on jdbctest0002";
               System.out.println(string1);
               stmt.execute(string1);
               System.out.print("Create index :");
               Common.printStatus("PASSED");
                 System.out.println("-----------------------------------------------------------------");
               System.out.println("Drop multi component index on SmallInt and Timestamp datatypes");
               System.out.println("-----------------------------------------------------------------");
               System.out.println(string2);
               stmt.execute(string2);
               System.out.print("Drop index :");
               Common.printStatus("PASSED");
         }catch (SQLException sqlex)
         {
                 System.out.println("Message : " + sqlex.getMessage() );
                System.out.println("SQLState: " + sqlex.getSQLState() );
                 System.out.println("Vendor  : " + sqlex.getErrorCode() );
                System.out.println("FAILED");
          }
         catch(Exception ex)
          { 
                System.out.println(ex);
         }    

      try
      {
          // The statement is closed first, then the transaction is rolled back, then the
          // connection is closed. If stmt.close or rollback throws an SQLException, the later
          // steps are skipped and only the message is printed.
          stmt.close();
          con.rollback();
          con.close();
      }
      catch(SQLException se)
      {
          System.out.println(se.getMessage());
      }
      }
      catch(Exception e)
      {
          // Catches anything thrown by the cleanup or the banner lines that is not an
          // SQLException, for example a NullPointerException from stmt.close when the constructor
          // could not connect.
          e.printStackTrace();
          System.out.println(e.getMessage());
      }
  }
  public static void main(String arg[])
  {
     // The constructor connects before execute runs, so no separate setup call is needed.
     new tst80704().execute(); 
  }
}
