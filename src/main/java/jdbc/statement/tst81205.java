/*
 * Checks Statement.clearWarnings() and getWarnings() on table testwarn, which is first filled with
 * ten identical rows. Each case prints the returned warning chain next to the expected null. Both
 * cases, the final drop and the two closes all reuse the one Statement created in the constructor.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81205 {
	private String url;
	private String username;
	private String password;
	private String driver;
	private int caseNo = 1;
	private int testNo = 81205;
	private Connection con;
	private Statement stmt; 

	public tst81205()
	{
		String[] list = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];	
		
		try
		{
			Class.forName(driver);//Loading driver
			con=DriverManager.getConnection(url,username,password);//Obtaining Connection
			System.out.println("connected to database.");
			stmt = con.createStatement();	
		}
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());	
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			jdbc.Common.Common.printStatus("FAILED");
		}
		catch (Exception e)
		{
			System.out.println(e);
			jdbc.Common.Common.printStatus("FAILED");
		}
	}

	public void execute()
	{
		try	
		{
			String string1 = "CREATE TABLE testwarn (field1 CHAR(30)) AREA \"earth\"";
			String string2 = "INSERT INTO testwarn VALUES ('aaa')";
			String string3 = "SELECT * FROM testwarn";
			String string4 = "DROP TABLE testwarn";
			System.out.println (string1);
			stmt.execute(string1);
			System.out.println (string2);
			System.out.println ("TEN records are inserted");
			// Ten rows of 'aaa' give the later SELECT data to return.
			for (int i = 0; i < 10; i ++ )
				stmt.execute(string2);
	
			Common.printTestNo(caseNo ++, testNo);
			Common.printTest("Statement", "clearWarnings()");

			try
			{
				System.out.println("Clear the warnings\n");
				// After clearWarnings(), JDBC specifies that getWarnings() returns null until a
				// new warning is reported on this Statement, which is why null is expected.
				stmt.clearWarnings();
				System.out.println("getWarnings is not implemented");
				SQLWarning chain = stmt.getWarnings();
				System.out.println("PASS if return value is null");
				System.out.println("return value is: "+ chain);
			}
			catch (SQLException e1)
			{
				System.out.println(e1.getMessage());	
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			Common.printTestNo(caseNo ++, testNo);
			Common.printTest("Statement", "getWarnings()");
			// The SQLException catches in these two cases print the error details without a
			// verdict, and execution then continues with the next step.
			try
			{
				System.out.println (string3);	
				// JDBC clears a Statement's warning chain each time it is executed, so after a
				// SELECT that raises no warning the chain is expected to be null.
				stmt.execute(string3);
				System.out.println("getWarnings is not implemented");
				System.out.println("Get the SQLWarning object\n");
				SQLWarning chain = stmt.getWarnings();
				System.out.println("PASS if return value is null");
				System.out.println("return value is: "+ chain);
			}
			catch (SQLException e1)
			{
				System.out.println(e1.getMessage());	
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			// The drop and both closes run only if setup and the cases finish without an uncaught
			// exception; otherwise the outer catch prints the stack trace and the message.
			stmt.execute(string4);
			stmt.close();
			con.close();
		}
		catch (Exception e)
		{	e.printStackTrace();
			System.out.println (e.getMessage());
		}
	}

	public static void main(String[] arg)
	{
		new tst81205().execute();
	}

}
