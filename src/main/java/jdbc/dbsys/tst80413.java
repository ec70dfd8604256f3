/*
 * Prints the transaction support reported by DatabaseMetaData for test 80413: whether transactions
 * are supported, whether several can be open at once, the default isolation level, and support for
 * each of the five standard isolation levels. The checks use the connection opened in the
 * constructor, so a failed constructor leaves con null and execute ends in the generic handler.
 * The first three checks each have their own try. The five isolation-level checks share one try,
 * so an error there stops the rest of that group.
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
 * supportsTransactions()
 * supportsMultipleTransactions()
 * getDefaultTransactionIsolation()
 * supportsTransactionIsolationLevel(int level)
 *
 */

public class tst80413
{
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Numbers eight cases. Cases 1 to 3 are the single checks. Cases 4 to 8 are TRANSACTION_NONE,
   * READ_COMMITTED, READ_UNCOMMITTED, SERIALIZABLE and REPEATABLE_READ, in that order.
   */
  private int caseNo=1;
  private int testNo=80413;
  private Connection con ;
  private Statement stmt;


  public tst80413()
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
        Common.printTest("DatabaseMetaData","supportsTransactions()"); 
        Common.printOut(dbmd.supportsTransactions());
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
        Common.printTest("DatabaseMetaData","supportsMultipleTransactions()");
        Common.printOut(dbmd.supportsMultipleTransactions());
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
        Common.printTest("DatabaseMetaData","getDefaultTransactionIsolation()");
        Common.printOut(dbmd.getDefaultTransactionIsolation());
        // The expected 2 is the JDBC value of Connection.TRANSACTION_READ_COMMITTED. The other
        // level constants are NONE 0, READ_UNCOMMITTED 1, REPEATABLE_READ 4 and SERIALIZABLE 8.
        System.out.println("PASS IF result is 2 ");
      }
      catch(SQLException sql)
      {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }

      // If one level check throws, the checks after it in this block are skipped, but its case
      // number is already used. For example, an error at READ_UNCOMMITTED (case 6) leaves cases 7
      // and 8 unprinted.
      try
      {
        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","supportsTransactionIsolationLevel (Connection.TRANSACTION_NONE)");
        Common.printOut(dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE));
        // Expected false, which matches the earlier expectation that transactions are supported.
        System.out.println("PASS IF result is false ");

        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED)");
        Common.printOut(dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));
        System.out.println("PASS IF result is true ");

        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)");
        Common.printOut(dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED));
        System.out.println("PASS IF result is true ");

        Common.printTestNo(caseNo++,testNo);
        Common.printTest("DatabaseMetaData","supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE)");
        Common.printOut(dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
        System.out.println("PASS IF result is true ");
	      // REPEATABLE_READ is checked after SERIALIZABLE, so the output follows this code order
	      // rather than the order of the constant values.
	      Common.printTestNo(caseNo++,testNo);
	      Common.printTest("DatabaseMetaData","supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ)"); 
	      Common.printOut(dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ));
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
      // Non-SQL exceptions, such as the NullPointerException from a null con, are printed here
      // without a FAILED status line.
      System.out.println(ex);
    }

  } // execute

  public static void main(String arg[])
  {
    tst80413 tst80413 = new tst80413();
    tst80413.execute();
  }// main

} // class
