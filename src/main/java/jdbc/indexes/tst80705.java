/*
 * Runs six DDL checks against jdbctest0002 over one JDBC connection. Each check builds a
 * four-column index led by ofloat and ofloat1 and ending in a pair of another type, then drops it
 * by name. The constructor connects and creates the one Statement all cases share; main constructs
 * the object and calls execute. Each case has its own try block, so a failure is reported and the
 * run moves on. The end closes the statement, rolls back and closes the connection. The
 * float-and-smallint pairing is absent here because tst80704 covers it as mu_smlint1, with the
 * smallint columns leading.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80705
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Post-incremented once per case, so the six cases report 1 through 6 alongside testNo.
   */
  private int caseNo  = 1;
  /**
   * Identifier passed with every case number to Common.printTestNo.
   */
  private int testNo  = 80705;
  /**
   * Shared by every case; it stays null if connecting fails.
   */
  private Connection con;
  private Statement stmt;
  public tst80705()
  {
    // The first four array entries must be driver class, URL, user and password, in that order.
    // They are read outside the try, so a short array throws out of the constructor.
    String list[] = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];
    try
    {
      // Loads the driver class first so that DriverManager has a driver registered for url.
      Class.forName(driver);
      con = DriverManager.getConnection(url, username, password);
      System.out.println("connected to database.");
      // With auto-commit off, all work stays in one open transaction, which execute ends with a
      // rollback and never a commit.
      con.setAutoCommit(false);
      stmt = con.createStatement();
    }
    catch(SQLException sql)
    {
      // Printing the failure does not stop construction: con and stmt stay null, and every case in
      // execute then fails on stmt.execute and lands in its generic catch.
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    }
    catch(Exception e)
    {
      // Covers failures such as a ClassNotFoundException from Class.forName.
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }
  /**
   * Executes the six cases in order, each running whatever the others' outcome, then releases
   * resources; the connection is closed once it returns.
   */
  public void execute()
  {
    try 
    {
      System.out.println("---------------------------------------------------------------");
      System.out.println("Testing multicomponent indexes on Float and other data types:");
      System.out.println("---------------------------------------------------------------");

       try
         {
                // The header is printed before the SQL runs, so a failing case still shows its
                // number.
                Common.printTestNo(caseNo++,testNo);
                System.out.println("-----------------------------------------------------------------");
                System.out.println("Create multi component index on Float and Real datatypes");
                System.out.println("-----------------------------------------------------------------");
              // Each case has a distinct index name, so an index left behind by a failed drop
              // cannot block a later create by name.
              String string1 = "Create index mu_float1 on jdbctest0002(ofloat,ofloat1,oreal,oreal1)";
              String string2 = "Drop index mu_float1 on jdbctest0002";
               System.out.println(string1);
               // An exception here skips both the PASSED report and the drop.
               stmt.execute(string1);
               System.out.print("Create index :");
               Common.printStatus("PASSED");
		System.out.println("-----------------------------------------------------------------");
               System.out.println("Drop multi component index on Float and Real datatypes");
               System.out.println("-----------------------------------------------------------------");
               System.out.println(string2);
               // Dropping restores the table's index set before the next case. If the drop fails,
               // the create's PASSED line is already out and FAILED follows it.
               stmt.execute(string2);
              System.out.print("Drop index :");
              Common.printStatus("PASSED");
        }catch (SQLException sqlex)
         {
                // SQLException details are printed line by line, followed by a plain FAILED rather
                // than a call to Common.printStatus.
                System.out.println("Message : " + sqlex.getMessage() );
               System.out.println("SQLState: " + sqlex.getSQLState() );
               System.out.println("Vendor  : " + sqlex.getErrorCode() );
               System.out.println("FAILED");
        }
        catch(Exception ex)
       { 
               // Other exceptions print only the exception itself, with no FAILED marker.
               System.out.println(ex);
      }

      try
       {
               Common.printTestNo(caseNo++,testNo);
                System.out.println("-----------------------------------------------------------------");
               System.out.println("Create multi component index on Float and Numeric datatypes");
               System.out.println("-----------------------------------------------------------------");
               // Here the onumeric pair forms the trailing key columns.
               String string1 = "Create index mu_float2 on jdbctest0002(ofloat,ofloat1,onumeric,onumeric1)";
               String string2 = "Drop index mu_float2 on jdbctest0002";
               System.out.println(string1);
               stmt.execute(string1);
              System.out.print("Create index :");
               Common.printStatus("PASSED");
	       System.out.println("-----------------------------------------------------------------");
               System.out.println("Drop multi component index on Float and Numeric datatypes");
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
              System.out.println("Create multi component index on Float and Money datatypes");
                System.out.println("-----------------------------------------------------------------");
              // Here the omoney pair forms the trailing key columns.
              String string1 = "Create index mu_float3 on jdbctest0002(ofloat,ofloat1,omoney,omoney1)";
              String string2 = "Drop index mu_float3 on jdbctest0002";
                System.out.println(string1);
               stmt.execute(string1);
               System.out.print("Create index :");
                Common.printStatus("PASSED");
		   System.out.println("-----------------------------------------------------------------");
               System.out.println("Drop multi component index on Float and Money datatypes");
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
              System.out.println("Create multi component index on Float and Date datatypes");
              System.out.println("-----------------------------------------------------------------");
              // Here the odate pair forms the trailing key columns.
              String string1 = "Create index mu_float4 on jdbctest0002(ofloat,ofloat1,odate,odate1)";
              String string2 = "Drop index mu_float4 on jdbctest0002";
                System.out.println(string1);
                stmt.execute(string1);
                System.out.print("Create index :");
                Common.printStatus("PASSED");
		System.out.println("-----------------------------------------------------------------");
                System.out.println("Drop multi component index on Float and Date datatypes");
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
               System.out.println("Create multi component index on Float and Time datatypes");
              System.out.println("-----------------------------------------------------------------");
              // Here the otime pair forms the trailing key columns.
              String string1 = "Create index mu_float5 on jdbctest0002(ofloat,ofloat1,otime,otime1)";
               String string2 = "Drop index mu_float5 on jdbctest0002";
                System.out.println(string1);
               stmt.execute(string1);
               System.out.print("Create index :");
               Common.printStatus("PASSED");
		System.out.println("-----------------------------------------------------------------");
              System.out.println("Drop multi component index on Float and Time datatypes");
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
               System.out.println("Create multi component index on Float and Timestamp datatypes");
               System.out.println("-----------------------------------------------------------------");
               // Here the otimestamp pair forms the trailing key columns; this is the last of the
               // six cases.
               String string1 = "Create index mu_float6 on jdbctest0002(ofloat,ofloat1,otimestamp,otimestamp1)";
              String string2 = "Drop index mu_float6 on jdbctest0002";
                System.out.println(string1);
               stmt.execute(string1);
               System.out.print("Create index :");
              Common.printStatus("PASSED");
		System.out.println("-----------------------------------------------------------------");
               System.out.println("Drop multi component index on Float and Timestamp datatypes");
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
          // An SQLException at any step skips the steps after it. A failed stmt.close leaves this
          // code neither rolling back nor closing the connection.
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
          // Catches non-SQL failures that escape the cases, such as a NullPointerException from
          // stmt.close when no connection was made.
          e.printStackTrace();
          System.out.println(e.getMessage());
      }
  }
  public static void main(String arg[])
  {
     // The constructor does the connecting, so execute is the only call needed.
     new tst80705().execute(); 
  }
}
