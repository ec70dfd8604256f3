/*
 * Checks getMoreResults() after a single SELECT on table morerslt, using one Statement on a
 * connection with auto-commit off. A plain SELECT yields exactly one result. Once that result is
 * read and closed, each later call should report that no further results exist. The verdict is
 * printed directly, and the table is then dropped and both handles closed.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81206 
{
	private String url;
	private String username;
	private String password;
	private String driver;
	private int caseNo = 1;
	private int testNo = 81206;
	private Connection con;
	private Statement stmt; 

	public tst81206()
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

			// Auto-commit is off, so the setup inserts are not each committed as they complete.
			con.setAutoCommit(false);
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
			String string1 = "CREATE TABLE morerslt(col1 CHAR(30)) AREA \"earth\"";
			String string2 = "INSERT INTO morerslt VALUES ('xxx')";
			String string3 = "SELECT * FROM morerslt";
			String string4 = "DROP TABLE morerslt";
			System.out.println (string1);
			stmt.execute(string1);
			System.out.println (string2);
			System.out.println ("TEN records are inserted");
			// Ten identical 'xxx' rows give the SELECT a non-empty ResultSet.
			for (int i = 0; i < 10; i ++ )
				stmt.execute(string2);
	
			Common.printTestNo(caseNo ++, testNo);
			Common.printTest("Statement", "getMoreResults()");
			String string;
			try
			{
				string = string3;
			
				// execute() returns true when the first result is a ResultSet, which a SELECT
				// produces.
				boolean flag1 = stmt.execute(string);
				System.out.println("This is a resultset(true/false) : " + flag1);
				System.out.println("PASS if true is printed");
				ResultSet rs = stmt.getResultSet();
				// The ResultSet is closed explicitly here; getMoreResults() would otherwise close
				// it when moving past it.
				rs.close();
		
				System.out.println("Note:getMoreResults is not implemented");
				System.out.println("Get the next resultset");
				System.out.println("return value should be false");
				flag1 = stmt.getMoreResults();
				System.out.println("return value: "+ flag1);
				// JDBC signals that no results remain when getMoreResults() returns false and
				// getUpdateCount() returns -1; false alone could mean the next result is an update
				// count. This second call also checks that asking again past the end stays false.
				if(stmt.getMoreResults() == false)
				{
					if(stmt.getUpdateCount()== -1)
						System.out.println("PASSED");
					else
						System.out.println("FAILED");
				}
				else 
					System.out.println("FAILED");
			}
			catch (SQLException e1)
			{
				System.out.println(e1.getMessage());	
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
				jdbc.Common.Common.printStatus("FAILED");
			}
			catch (Exception e2)
			{
				System.out.println(e2);
				jdbc.Common.Common.printStatus("FAILED");
			}
			// Cleanup runs only when the steps above end without an uncaught exception; otherwise
			// the outer catch prints the stack trace and the message.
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
		new tst81206().execute();
	}

}
