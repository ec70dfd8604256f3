/*
 * Runs a numbered series of Statement checks against a database reached through the driver, URL
 * and credentials from Common.getList(), printing each SQL text, the expected value and the
 * observed value. The constructor loads the driver and opens one Connection and one Statement.
 * execute() then reuses them for every case, so each case reads the update count or result set
 * left by the most recent call on that shared Statement. execute() first builds testresult with
 * ten identical rows, runs the getUpdateCount() and getResultSet() cases in order, and finally
 * drops testresult and closes both handles.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81203 {
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * caseNo is incremented after each printTestNo call, so cases are numbered 1, 2, 3 and so on
	 * in the order execute() reaches them.
	 */
	private int caseNo = 1;
	private int testNo = 81203;
	/**
	 * If the constructor's setup fails, both con and stmt stay null. execute() then throws
	 * NullPointerException at its first stmt call, and only the outer catch in execute() handles
	 * it.
	 */
	private Connection con;
	private Statement stmt; 

	public tst81203()
	{
		// The array is read by position: driver class name, JDBC URL, user name, password.
		String[] list = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];	
		
		try
		{
			// Loading the class lets a driver register itself with DriverManager before
			// getConnection looks for one that accepts the URL.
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
			// All five strings work on testresult. string2 and string4 are reused by later cases,
			// so the table's contents change as the cases run.
			String string1 = "CREATE TABLE testresult(col1 CHAR(30)) AREA \"earth\"";
			String string2 = "INSERT INTO testresult VALUES ('xxx')";
			String string3 = "UPDATE testresult SET col1 = 'yyy' WHERE col1 = 'xxx'";
			String string4 = "SELECT * FROM testresult";
			String string5 = "DROP TABLE testresult";
			System.out.println (string1);
			stmt.execute(string1);
			System.out.println (string2);
			System.out.println ("TEN records are inserted");
			// This inserts ten identical rows with col1 = 'xxx'; the first case relies on exactly
			// this count.
			for (int i = 0; i < 10; i ++ )
				stmt.execute(string2);
	
			Common.printTestNo(caseNo ++, testNo);
			Common.printTest("Statement", "getUpdateCount()");
			try
			{
				System.out.println (string3);	
				stmt.executeUpdate(string3);
				System.out.println("Pass if update count is 10");
				// getUpdateCount() reports the count of the most recent execution on stmt. All ten
				// 'xxx' rows match string3's WHERE clause, so 10 is expected, and any other value
				// prints FAILED.
				int updateCount = stmt.getUpdateCount();
				System.out.println("The update count is : " + updateCount );
		
				if(updateCount == 10)
					jdbc.Common.Common.printStatus("PASSED");
				else
					jdbc.Common.Common.printStatus("FAILED");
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

			Common.printTestNo(caseNo ++, testNo);
			Common.printTest("Statement", "getUpdateCount()");
			try
			{
				System.out.println (string4);	
				// A SELECT leaves a ResultSet as the current result, and JDBC defines
				// getUpdateCount() as -1 in that case; this case prints the value without a PASSED
				// or FAILED verdict.
				stmt.execute(string4);
				System.out.println("Pass if update count is -1");
				int updateCount = stmt.getUpdateCount();
				System.out.println("The update count is : " + updateCount);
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

			try
			{
				String str1 = "CREATE TABLE t1(col1 int) AREA \"moon\"";
				String str2 = "INSERT INTO t1 VALUES (10)";
				String str3 = "INSERT INTO t1 VALUES (20)";
				String str4 = "DROP TABLE t1";
				Common.printTestNo(caseNo ++, testNo);
				Common.printTest("Statement", "getUpdateCount()");
				// t1 is created and dropped inside this case, independent of testresult.
				stmt.execute(str1);
				stmt.execute(str2);
				stmt.execute(str3);
				System.out.println("PASS IF update count is 1");
				// The count belongs only to the last execution, the second single-row INSERT, so 1
				// is expected rather than the running total of 2.
				int updateCount = stmt.getUpdateCount();
				System.out.println("The update count is : " + updateCount);
				stmt.execute(str4);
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
			
			try
			{
				String str1 = "CREATE TABLE t2 (col1 int) AREA \"sun\"";
				String str2 = "INSERT INTO t2 VALUES (10)";
				String str3 = "INSERT INTO t2 VALUES (20)";
				String str4 = "INSERT INTO t2 VALUES (20)";
				String str5 = "INSERT INTO t2 VALUES (30)";
				String str6 = "INSERT INTO t2 VALUES (20)";
				// The rows 10, 20, 20, 30, 20 hold three 20s, so the DELETE removes 3 rows and
				// leaves 10 and 30.
				String str7 = "DELETE FROM t2 WHERE col1=20";
				String str8 = "DROP TABLE t2";
				Common.printTestNo(caseNo ++, testNo);
				Common.printTest("Statement", "getUpdateCount()");
				stmt.execute(str1);
				stmt.execute(str2);
				stmt.execute(str3);
				stmt.execute(str4);
				stmt.execute(str5);
				stmt.execute(str6);
				stmt.execute(str7);
				System.out.println("PASS IF update count is 3");
				int updateCount = stmt.getUpdateCount();
				System.out.println("The update count is : " + updateCount);
				stmt.execute(str8);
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

			try
			{
				String str1 = "CREATE TABLE t3 (col1 int) AREA \"earth\"";
				String str2 = "INSERT INTO t3 VALUES (10)";
				String str3 = "INSERT INTO t3 VALUES (20)";
				String str4 = "INSERT INTO t3 VALUES (20)";
				String str5 = "INSERT INTO t3 VALUES (30)";
				String str6 = "INSERT INTO t3 VALUES (20)";
				String str7 = "DROP TABLE t3";
				Common.printTestNo(caseNo ++, testNo);
				Common.printTest("Statement", "getUpdateCount()");
				stmt.execute(str1);
				stmt.execute(str2);
				stmt.execute(str3);
				stmt.execute(str4);
				stmt.execute(str5);
				stmt.execute(str6);
				// Here the DROP runs before getUpdateCount(), so the count read belongs to DROP
				// TABLE. JDBC reports 0 for statements that return nothing, which is the expected
				// value.
				stmt.execute(str7);
				System.out.println("PASS IF update count is 0");
				int updateCount = stmt.getUpdateCount();
				System.out.println("The update count is : " + updateCount);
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
			
			try
			{
				String str1 = "CREATE TABLE t4 (col1 int) AREA \"moon\"";
				String str2 = "INSERT INTO t4 VALUES (10)";
				String str3 = "INSERT INTO t4 VALUES (20)";
				String str4 = "INSERT INTO t4 VALUES (20)";
				String str5 = "INSERT INTO t4 VALUES (30)";
				String str6 = "INSERT INTO t4 VALUES (20)";
				// No inserted row has col1 = 0, so the UPDATE matches nothing and its count is 0.
				// That differs from -1, which means there is no count at all.
				String str7 = "UPDATE t4 SET col1=100 WHERE col1=0";
				String str8 = "DROP TABLE t4";
				Common.printTestNo(caseNo ++, testNo);
				Common.printTest("Statement", "getUpdateCount()");
				stmt.execute(str1);
				stmt.execute(str2);
				stmt.execute(str3);
				stmt.execute(str4);
				stmt.execute(str5);
				stmt.execute(str6);
				stmt.execute(str7);
				System.out.println("PASS IF update count is 0");
				int updateCount = stmt.getUpdateCount();
				System.out.println("The update count is : " + updateCount);
				stmt.execute(str8);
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
			
			try
			{
				String str1 = "CREATE TABLE t5(col1 int) AREA \"sun\"";
				String str2 = "INSERT INTO t5 VALUES (10)";
				String str3 = "INSERT INTO t5 VALUES (20)";
				String str4 = "DROP TABLE t5";

				Common.printTestNo(caseNo ++, testNo);
				Common.printTest("Statement", "getResultSet()");
				stmt.execute(str1);
				stmt.execute(str2);
				stmt.execute(str3);
				System.out.println("PASS IF getResultSet() returns null ");
				// The current result is the update count of the last INSERT, so there is no
				// ResultSet to return and null is expected.
				ResultSet rs = stmt.getResultSet();
				if(rs == null)
					System.out.println("Retuned result set is null");
				else
					System.out.println("Returned result set is not null");
				stmt.execute(str4);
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
			
			Common.printTestNo(caseNo ++, testNo);
			Common.printTest("Statement", "getResultSet()");
			try
			{
				System.out.println (string4);	
				System.out.println("PASS if no of records selected is 10");
				stmt.execute(string4);
				// The ten setup rows are still present (string3 only changed their value from
				// 'xxx' to 'yyy'), so the SELECT should return 10 rows.
				jdbc.Common.Common.printPassIf(10);
				ResultSet rs = stmt.getResultSet();

				int noOfRecords=0;
				// Counting with next() walks the whole result set, so noOfRecords ends equal to
				// the number of rows returned.
				while (rs.next())
					noOfRecords ++;
				System.out.println("No of records selected : " + noOfRecords);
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
			
			Common.printTestNo(caseNo ++, testNo);
			Common.printTest("Statement", "getResultSet()");
			try
			{
				System.out.println("Test to get ResultSet after executing some other SQL statement");
				System.out.println (string4);	
				stmt.execute(string4);
				// Executing the INSERT replaces the SELECT's result with an update count, so
				// getResultSet() is expected to return null. This INSERT also adds an eleventh row
				// to testresult just before the table is dropped.
				stmt.execute(string2);
				ResultSet rs = stmt.getResultSet();
				System.out.println("PASS if resultset is NULL");
				System.out.println("resultset:"+rs);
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
			// Cleanup runs only if execution reaches this point. An exception that escapes the
			// per-case catches, or one thrown here, goes to the outer catch, which prints the
			// stack trace and the message.
			stmt.execute(string5);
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
		new tst81203().execute();
	}

}
