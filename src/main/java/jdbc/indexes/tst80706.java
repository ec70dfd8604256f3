/*
 * Checks that the database accepts, and then removes, four-column indexes on table jdbctest0002
 * that pair two real columns with two columns of another type: numeric, money, date, time and
 * timestamp. The constructor reads the driver, URL and login from Common.getList(). It opens one
 * connection with auto-commit off and one Statement, and keeps both in fields that execute() uses
 * for every case. execute() runs five independent create-then-drop cases, each numbered through
 * caseNo and reported through Common. It then closes the statement, rolls back and closes the
 * connection. main builds one instance and calls execute() once.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80706 
{
	/**
	 * Connection settings filled from Common.getList() in the constructor and read only there.
	 */
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Case counter, post-incremented once per case, so the five cases in execute() print as 1 to 5
	 * under the fixed testNo.
	 */
	private int caseNo = 1;
	private int testNo = 80706;

	/**
	 * Shared by every case. If the constructor's connect step fails, stmt stays null, and each
	 * case's stmt.execute call then throws a NullPointerException that the case's general catch
	 * prints.
	 */
	private Connection con;
	private Statement  stmt;
 
	public tst80706()
	{
		// Index 0 is the driver class, 1 the URL, 2 the user name and 3 the password. The array
		// needs at least four entries, or this throws before the try below is reached.
		String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];
		try{
			// Loads the driver class so it can register with DriverManager. A missing class lands
			// in the general catch below as a ClassNotFoundException.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			// With auto-commit off, this class never commits anything. The rollback at the end of
			// execute() discards whatever the database keeps in the open transaction.
			con.setAutoCommit(false);
			stmt = con.createStatement();
		}
		catch (SQLException sql)
		{
			// A connect failure prints the message, SQLState and vendor code, then reports FAILED.
			// The object is still constructed, with any field not yet assigned left null.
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
	}
	/**
	 * Each case has its own try, so a failure in one case is printed and the next case still runs.
	 * The cleanup block runs after the last case, whatever the cases' outcomes.
	 */
	public void execute()
	{
		try
		{
			System.out.println("---------------------------------------------------------------");
			System.out.println("Testing multicomponent indexes on Real and other data types:");
			System.out.println("---------------------------------------------------------------");
			
			//Real and Numeric datatype MultiComponent Key test
			try
			{
				// caseNo++ passes the current value and then increments, so the first case prints
				// number 1 and leaves caseNo at 2.
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Real and Numeric datatypes");
				System.out.println("-----------------------------------------------------------------");
				// A four-column key with the two real columns leading. The drop names the same
				// index and table, so the case leaves no index behind when both steps succeed.
				String createSql = "Create index mu_real1 on jdbctest0002(oreal,oreal1,onumeric,onumeric1)";
				String dropSql = "Drop index mu_real1 on jdbctest0002";
				System.out.println(createSql);
				// If creation fails, control jumps to the SQLException catch, so the drop and both
				// PASSED lines are skipped.
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Real and Numeric datatypes");
				System.out.println("-----------------------------------------------------------------");

				System.out.println(dropSql);
				// If the drop fails after a successful create, the index can remain inside the
				// open transaction. The later cases use the distinct names mu_real2 to mu_real5,
				// so a leftover index does not clash with them by name.
				stmt.execute(dropSql);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch (SQLException sqlex)
			{
				// Prints the driver's message, SQLState and vendor error code, then a FAILED line,
				// and moves on to the next case.
				System.out.println("Message : " + sqlex.getMessage( ));
				System.out.println("SQLState: " + sqlex.getSQLState( ));
				System.out.println("Vendor  : " + sqlex.getErrorCode( ));
				System.out.println("FAILED");
			}
			catch (Exception ex)
			{
				// Non-SQL errors, such as a NullPointerException from a null stmt, are printed
				// without a FAILED line.
				System.out.println(ex);
			}//end catch general exception
			//end of Real and Numeric datatype MultiComponent Key test

			//Real and Money datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Real and Money datatypes");
				System.out.println("-----------------------------------------------------------------");
				// Same create-then-drop shape as the first case, with the two money columns as the
				// trailing pair.
				String createSql = "Create index mu_real2 on jdbctest0002(oreal,oreal1,omoney,omoney1)";
				String dropSql = "Drop index mu_real2 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Real and Money datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(dropSql);
				stmt.execute(dropSql);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch (SQLException sqlex){
				System.out.println("Message : " + sqlex.getMessage( ));
				System.out.println("SQLState: " + sqlex.getSQLState( ));
				System.out.println("Vendor  : " + sqlex.getErrorCode( ));
				System.out.println("FAILED");
			}
			catch (Exception ex){
				System.out.println(ex);
			}//end catch general exception
			//end of Real and Money datatype MultiComponent Key test
			
			//Real and Date datatype MultiComponent Key test
			try{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Real and Date datatypes");
				System.out.println("-----------------------------------------------------------------");
				// Date columns as the trailing pair; this is the third case, so it prints as case
				// 3.
				String createSql = "Create index mu_real3 on jdbctest0002(oreal,oreal1,odate,odate1)";
				String dropSql = "Drop index mu_real3 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Real and Date datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(dropSql);
				stmt.execute(dropSql);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch (SQLException sqlex)
			{
				System.out.println("Message : " + sqlex.getMessage( ));
				System.out.println("SQLState: " + sqlex.getSQLState( ));
				System.out.println("Vendor  : " + sqlex.getErrorCode( ));
				System.out.println("FAILED");
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}//end catch general exception
			//end of Real and Date datatype MultiComponent Key test
			
			//Real and Time datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Real and Time datatypes");
				System.out.println("-----------------------------------------------------------------");
				String createSql = "Create index mu_real4 on jdbctest0002(oreal,oreal1,otime,otime1)";
				String dropSql = "Drop index mu_real4 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Real and Time datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(dropSql);
				stmt.execute(dropSql);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch (SQLException sqlex)
			{
				System.out.println("Message : " + sqlex.getMessage( ));
				System.out.println("SQLState: " + sqlex.getSQLState( ));
				System.out.println("Vendor  : " + sqlex.getErrorCode( ));
				System.out.println("FAILED");
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}//end catch general exception
			//end of Real and Time datatype MultiComponent Key test
			
			//Real and Timestamp datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Real and Timestamp datatypes");
				System.out.println("-----------------------------------------------------------------");
				// Last case, printed as number 5; caseNo ends at 6 and is not read again.
				String createSql = "Create index mu_real5 on jdbctest0002(oreal,oreal1,otimestamp,otimestamp1)";
				String dropSql = "Drop index mu_real5 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Real and Timestamp datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(dropSql);
				stmt.execute(dropSql);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch (SQLException sqlex) {
				System.out.println("Message : " + sqlex.getMessage( ));
				System.out.println("SQLState: " + sqlex.getSQLState( ));
				System.out.println("Vendor  : " + sqlex.getErrorCode( ));
				System.out.println("FAILED");
			}
			catch (Exception ex) {
				System.out.println(ex);
			}//end catch general exception
			//end of Real and Timestamp datatype MultiComponent Key test
			
			try
			{
				/* remove unwanted things created for this test case */
				stmt.close();
				// The rollback runs after the statement is closed and before the connection is
				// closed, because JDBC leaves the outcome of a pending transaction at close to the
				// driver. If stmt.close() above throws a SQLException, the rollback and the close
				// are both skipped.
				con.rollback();
				con.close();
			}
			catch (SQLException se)
			{
				System.out.println(se.getMessage());
			}
		} //end try
		catch (Exception e)
		{
			// Catches whatever escapes the cleanup block, such as a NullPointerException from
			// stmt.close() when the constructor never created stmt.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	public static void main(String arg[]) {
		// One run per process: construction connects, then execute() runs all five cases.
		new tst80706().execute();
	}
}
