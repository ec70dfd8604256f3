/*
 * Checks that the database accepts, and then removes, four-column indexes on jdbctest0002 made of
 * two money columns followed by two date, time or timestamp columns. The constructor connects with
 * settings from Common.getList(), turns auto-commit off and creates the single Statement that
 * execute() reuses. execute() runs three independent create-then-drop cases numbered 1 to 3, then
 * closes the statement, rolls back and closes the connection.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80708 
{
	/**
	 * Read only in the constructor, from Common.getList().
	 */
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented per case; the three cases print as 1, 2 and 3.
	 */
	private int caseNo = 1;
	private int testNo = 80708;
	/**
	 * Null when connecting fails, which turns each case into a NullPointerException printed by its
	 * general catch.
	 */
	private Connection con;
	private Statement  stmt;
 
	public tst80708()
	{
		// Entries 0 to 3 are driver, URL, user name and password, and all four must be present.
		String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];
		try{
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			// Keeps all work uncommitted so the rollback in execute() can discard it.
			con.setAutoCommit(false);
			stmt = con.createStatement();
		}
		catch (SQLException sql)
		{
			// Prints SQL details and FAILED, and leaves any unassigned field null.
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
	 * Separate try blocks keep one case's failure from stopping the rest.
	 */
	public void execute()
	{
		try
		{
			System.out.println("---------------------------------------------------------------");
			System.out.println("Testing multicomponent indexes on Money and other data types:");
			System.out.println("---------------------------------------------------------------");
			
			//Money and Date datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Money and Date datatypes");
				System.out.println("-----------------------------------------------------------------");
				// The money pair leads, the date pair follows, and the drop names the same index.
				String createSql = "Create index mu_mon1 on jdbctest0002(omoney,omoney1,odate,odate1)";
				String dropSql = "Drop index mu_mon1 on jdbctest0002";
				System.out.println(createSql);
				// A failed create skips the drop and both PASSED lines.
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Money and Date datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(dropSql);
				// A failed drop can leave mu_mon1 in the transaction; the later cases use mu_mon2
				// and mu_mon3, so names do not clash.
				stmt.execute(dropSql);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch (SQLException sqlex)
			{
				// SQL details, then FAILED, then the next case.
				System.out.println("Message : " + sqlex.getMessage( ));
				System.out.println("SQLState: " + sqlex.getSQLState( ));
				System.out.println("Vendor  : " + sqlex.getErrorCode( ));
				System.out.println("FAILED");
			}
			catch (Exception ex)
			{
				// Other exceptions print without FAILED.
				System.out.println(ex);
			}//end catch general exception
			//end of Money and Date datatype MultiComponent Key test

			//Money and Time datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Money and Time datatypes");
				System.out.println("-----------------------------------------------------------------");
				String createSql = "Create index mu_mon2 on jdbctest0002(omoney,omoney1,otime,otime1)";
				String dropSql = "Drop index mu_mon2 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Money and Time datatypes");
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
			//end of Money and Time datatype MultiComponent Key test

			//Money and Timestamp datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Money and Timestamp datatypes");
				System.out.println("-----------------------------------------------------------------");
				String createSql = "Create index mu_mon3 on jdbctest0002(omoney,omoney1,otimestamp,otimestamp1)";
				String dropSql = "Drop index mu_mon3 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Money and Timestamp datatypes");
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
			//end of Money and Timestamp datatype MultiComponent Key test

			try
			{
				/* remove unwanted things created for this test case */
				stmt.close();
				// Rollback sits between closing the statement and closing the connection, so
				// nothing pending is left to the driver's close. If stmt.close() throws a
				// SQLException, this line and the close are skipped.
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
			// Catches what the cleanup catch misses, such as a NullPointerException from a null
			// stmt.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	public static void main(String arg[]) {
		// Connects on construction and runs the three cases once.
		new tst80708().execute();
	}
}
