/*
 * Connects with the settings from Common.getList, then asks DatabaseMetaData four questions about
 * how data definition and data manipulation behave inside transactions. Each boolean is printed
 * next to the answer that counts as a pass. Each question sits in its own try, so an SQLException
 * marks that case FAILED and the next case still runs. The outer try covers getMetaData. Any other
 * exception, such as the NullPointerException raised when the constructor could not connect and
 * con is null, is printed without a status line.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * tests for...
 *
 * DataBaseMetaData methods
 *
 */
public class tst80400 {
   private String url;
   private String username;
   private String password;
   private String driver;
   /**
    * Post-incremented by each printTestNo call, numbering the four cases 1 to 4 under testNo.
    */
   private int caseNo=1;
   private int testNo=80400;

   private Connection con;
   private Statement stmt;

   /**
    * Constructor.
    *  connects to the database
    */
   public tst80400()
   {
      // Expected to hold driver, URL, user name and password at positions 0 to 3.
      String [] list = Common.getList();


      driver   = list[0];    // name of driver
      url      = list[1];    // database instance
      username = list[2];    // username
      password = list[3];    // password

      try
      {
         // Loading the driver class lets it register with DriverManager before getConnection needs
         // it.
         Class.forName(driver);
         con = DriverManager.getConnection(url,username,password);
         System.out.println("connected to database.");
         con.setAutoCommit(false);
         stmt = con.createStatement();
      }
      catch( SQLException sql )
      {
         // A connection failure is reported as FAILED, but the object is still built, with con
         // null.
         System.out.println(sql.getMessage());
         System.out.println(sql.getSQLState());
         System.out.println(sql.getErrorCode());
         Common.printStatus("FAILED");
      } 
      catch ( Exception e )
      {
         System.out.println(e);
		 Common.printStatus("FAILED");
      }
   }

   /**
    * execute all test cases.
    */
   public void execute()
   {
      try
      {
        DatabaseMetaData dbmd = con.getMetaData(); // create the DatabaseMetaData for subsequent testing
		boolean flag;

		Common.printTest("DataBaseMetaData methods");

		try
		{
				Common.printTestNo( caseNo++ , testNo );
				Common.printTest("DatabaseMetaData", "dataDefinitionCausesTransactionCommit()");
				// Expected false: data definition statements inside a transaction should not force
				// a commit.
				flag=dbmd.dataDefinitionCausesTransactionCommit();
				Common.printOut(flag);
				System.out.println("PASS IF result is false ");
        }
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }

		try
		{
				Common.printTestNo( caseNo++ , testNo );
				Common.printTest("DatabaseMetaData", "dataDefinitionsIgnoredInTransactions()");
				// Expected false: data definition statements inside a transaction should not be
				// ignored.
				flag=dbmd.dataDefinitionIgnoredInTransactions();
				Common.printOut(flag);
				System.out.println("PASS IF result is false ");
        }
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }
		try
		{
				Common.printTestNo( caseNo++ , testNo );
				Common.printTest("DatabaseMetaData", "supportsDataDefinitionAndDataManipulationTransactions()");
				// True is expected here; a driver reporting combined DDL and DML support answers
				// false from supportsDataManipulationTransactionsOnly, so false is expected there
				// for "DML only".
				flag=dbmd.supportsDataDefinitionAndDataManipulationTransactions();
				Common.printOut(flag);
				System.out.println("PASS IF result is true ");
        }
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }
		try
		{
				Common.printTestNo( caseNo++ , testNo );
				Common.printTest("DatabaseMetaData", "supportsDataManipulationTransactionsOnly()");
				flag=dbmd.supportsDataManipulationTransactionsOnly();
				Common.printOut(flag);
				System.out.println("PASS IF result is false ");
        }
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }

		}
        catch ( SQLException sql )
	    {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
	    }
	    catch (Exception ex)
	    {
			// Reached for anything other than SQLException. Only the exception itself is printed,
			// with no status.
			System.out.println(ex);
	    }
	}
   public static void main(String[] arg)
   {
      new tst80400().execute();
   }
}
