/*
 * Checks that the database accepts, and then removes, four-column indexes on jdbctest0002 that
 * lead with two decimal columns followed by two money, date, time or timestamp columns. The
 * constructor opens one connection with auto-commit off and one Statement from the settings
 * returned by Common.getList(), and keeps both in fields for execute(). execute() runs four
 * independent create-then-drop cases, numbered 1 to 4 through caseNo. It then closes the
 * statement, rolls back and closes the connection. main runs a single instance.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80707 
{
	/**
	 * Settings from Common.getList(), used only by the constructor to load the driver and connect.
	 */
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented at the start of each case, so the four cases print as 1 to 4.
	 */
	private int caseNo = 1;
	private int testNo = 80707;

	/**
	 * Stays null if connecting fails; every later use then raises a NullPointerException, which
	 * the surrounding general catch prints.
	 */
	private Connection con;
	private Statement stmt;
 
	public tst80707()
	{
		// Positions 0 to 3 hold the driver, URL, user name and password. A shorter array throws
		// outside the try and aborts construction.
		String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];
		try{
			// Registers the driver with DriverManager. ClassNotFoundException falls to the general
			// catch below.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			// Nothing is committed by this class. The final rollback in execute() discards
			// whatever the open transaction still holds.
			con.setAutoCommit(false);
			stmt = con.createStatement();
		}
		catch (SQLException sql)
		{
			// Reports the failure with the SQL details and FAILED, but construction still
			// completes with the fields that were not reached left null.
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
	 * Each case is isolated in its own try, so one failing create or drop does not stop the cases
	 * after it.
	 */
	public void execute()
	{
		try
		{
			System.out.println("---------------------------------------------------------------");
			System.out.println("Testing multicomponent indexes on Decimal and other data types:");
			System.out.println("---------------------------------------------------------------");
			
			//Decimal and Money datatype MultiComponent Key test
			try
			{
				// The first case prints number 1, and caseNo moves to 2 for the next case.
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Decimal and Money datatypes");
				System.out.println("-----------------------------------------------------------------");
				// The decimal pair leads the key and the money pair follows. The drop targets the
				// same name on the same table.
				String createSql = "Create index mu_dec1 on jdbctest0002(odecimal,odecimal1,omoney,omoney1)";
				String dropSql = "Drop index mu_dec1 on jdbctest0002";
				System.out.println(createSql);
				// A failed create jumps straight to the catch, skipping the drop and both PASSED
				// lines.
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Decimal and Money datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(dropSql);
				// If only the drop fails, the index can stay in the open transaction. The
				// following cases use the separate names mu_dec2 to mu_dec4, so they do not
				// collide with it.
				stmt.execute(dropSql);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch (SQLException sqlex)
			{
				// Message, SQLState and vendor code, then FAILED. Execution continues with the
				// next case.
				System.out.println("Message : " + sqlex.getMessage( ));
				System.out.println("SQLState: " + sqlex.getSQLState( ));
				System.out.println("Vendor  : " + sqlex.getErrorCode( ));
				System.out.println("FAILED");
			}
			catch (Exception ex)
			{
				// Non-SQL errors are printed with no FAILED line.
				System.out.println(ex);
			}//end catch general exception
			//end of Decimal and Money datatype MultiComponent Key test

			//Decimal and Date datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Decimal and Date datatypes");
				System.out.println("-----------------------------------------------------------------");
				// Date pair after the decimal pair; printed as case 2.
				String createSql = "Create index mu_dec2 on jdbctest0002(odecimal,odecimal1,odate,odate1)";
				String dropSql = "Drop index mu_dec2 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Decimal and Date datatypes");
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
			//end of Decimal and Date datatype MultiComponent Key test

			//Decimal and Time datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Decimal and Time datatypes");
				System.out.println("-----------------------------------------------------------------");
				String createSql = "Create index mu_dec3 on jdbctest0002(odecimal,odecimal1,otime,otime1)";
				String dropSql = "Drop index mu_dec3 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Decimal and Time datatypes");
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
			//end of Decimal and Time datatype MultiComponent Key test

			//Decimal and Timestamp datatype MultiComponent Key test
			try
			{
				Common.printTestNo(caseNo++, testNo);
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Decimal and Timestamp datatypes");
				System.out.println("-----------------------------------------------------------------");
				// Final case, printed as number 4.
				String createSql = "Create index mu_dec4 on jdbctest0002(odecimal,odecimal1,otimestamp,otimestamp1)";
				String dropSql = "Drop index mu_dec4 on jdbctest0002";
				System.out.println(createSql);
				stmt.execute(createSql);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Decimal and Timestamp datatypes");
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
			//end of Decimal and Timestamp datatype MultiComponent Key test

			try
			{
				/* remove unwanted things created for this test case */
				stmt.close();
				// The statement is closed first, then the transaction is rolled back before the
				// connection closes, since JDBC leaves a pending transaction at close to the
				// driver. A SQLException from stmt.close() skips both.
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
			// Receives anything the cleanup catch does not, such as a NullPointerException when
			// stmt is null.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	public static void main(String arg[])
	{
		// Construction connects, and execute() runs the four cases once.
		new tst80707().execute();
	}
}
