/*
 * Checks that the database accepts, and then removes, four-column indexes on jdbctest0002 made of
 * two date columns followed by two time or two timestamp columns. The constructor connects with
 * Common.getList() settings, disables auto-commit and creates the one Statement used by execute().
 * execute() runs two create-then-drop cases numbered 1 and 2, then closes the statement, rolls
 * back and closes the connection.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80709 
{
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented per case; the two cases print as 1 and 2.
	 */
	private int caseNo = 1;
	private int testNo = 80709;
	/**
	 * Null if connecting fails, and each case then prints a NullPointerException.
	 */
	private Connection con;
	private Statement  stmt;
 
	public tst80709()
	{
		// Entries 0 to 3 supply driver, URL, user name and password.
		String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];
		try{
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			// Leaves all work uncommitted for the final rollback.
			con.setAutoCommit(false);
			stmt = con.createStatement();
		}
		catch (SQLException sql)
		{
			// Prints SQL details and FAILED; construction still completes.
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
	 * Each case runs in its own try, so the second case runs even if the first fails.
	 */
	public void execute()
	{
		try
		{
			System.out.println("---------------------------------------------------------------");
			System.out.println("Testing multicomponent indexes on Date and other data types:");
			System.out.println("---------------------------------------------------------------");
			
			//Date and Time datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Date and Time datatypes");
				System.out.println("-----------------------------------------------------------------");
				// The date pair leads and the time pair follows; the drop uses the same index
				// name.
				String createSql = "Create index mu_date1 on jdbctest0002(odate,odate1,otime,otime1)";
				String dropSql = "Drop index mu_date1 on jdbctest0002";
				System.out.println(createSql);
				// A failed create skips the drop and both PASSED lines.
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Date and Time datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(dropSql);
				// A failed drop can leave mu_date1 behind; the next case uses mu_date2.
				stmt.execute(dropSql);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch (SQLException sqlex){
				// SQL details and FAILED, then the next case.
				System.out.println("Message : " + sqlex.getMessage( ));
				System.out.println("SQLState: " + sqlex.getSQLState( ));
				System.out.println("Vendor  : " + sqlex.getErrorCode( ));
				System.out.println("FAILED");
			}
			catch (Exception ex){
				// Other exceptions print without FAILED.
				System.out.println(ex);
			}//end catch general exception
			//end of Date and Time datatype MultiComponent Key test

			//Date and Timestamp datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Date and Timestamp datatypes");
				System.out.println("-----------------------------------------------------------------");
				String createSql = "Create index mu_date2 on jdbctest0002(odate,odate1,otimestamp,otimestamp1)";
				String dropSql = "Drop index mu_date2 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Date and Timestamp datatypes");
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
			//end of Date and Timestamp datatype MultiComponent Key test

			
			try
			{
				/* remove unwanted things created for this test case */
				stmt.close();
				// Runs after stmt.close() and before the connection closes; a SQLException from
				// stmt.close() skips it.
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
			// Receives what the cleanup catch does not, such as a NullPointerException from a null
			// stmt.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	public static void main(String arg[]) {
		new tst80709().execute();
	}
}
