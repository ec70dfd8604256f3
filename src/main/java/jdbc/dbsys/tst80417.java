/*
 * Connects to a database with the four settings from Common.getList and auto-commit off, then
 * prints DatabaseMetaData checks: the getCatalogs result, and whether getSchemas lists SYSPROGRESS
 * and PUB. The constructor must run before execute, because execute reads the connection it opens.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80417
{
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented once per case and printed with testNo, so the cases are numbered 1 and 2 in
	 * run order.
	 */
	private int caseNo = 1;
	private int testNo = 80417;

	private Connection con;
	private Statement stmt;
	
	public tst80417()
	{
		// The array is read by position: 0 driver class, 1 URL, 2 user name, 3 password.
		String vals[] = Common.getList();
		driver = vals[0];
		url = vals[1];
		username = vals[2];
		password = vals[3];
		
		try
		{
			// Loading the driver class before getConnection lets DriverManager find a driver for
			// the URL.
			Class.forName(driver);

			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			con.setAutoCommit(false);

			stmt = con.createStatement();
		}
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println( sql.getSQLState() );
			System.out.println( sql.getErrorCode() );
			Common.printStatus("FAILED");
		}
		catch( Exception e)
		{
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	} //end of constructor

	public void execute()
	{
		try
		{
			// If the constructor failed, con is null; the NullPointerException lands in the last
			// catch, which prints it without a FAILED status.
			DatabaseMetaData dbmd = con.getMetaData();
			Common.printTest("DataBaseMetaData methods");
			try
			{
				Common.printTestNo(caseNo++,testNo );
				Common.printTest("DatabaseMetaData", "getCatalogs()");
				ResultSet rs = dbmd.getCatalogs();
				Common.printResult(rs);
			}
			catch (SQLException sqlEx1)
			{
				System.out.println(sqlEx1.getMessage());
				System.out.println( sqlEx1.getSQLState() );
				System.out.println( sqlEx1.getErrorCode() );
			}
			// Printed whether or not getCatalogs threw, so the reader judges the outcome from the
			// output above it.
			System.out.println("PASS if exception is given with the message :\nDriver does not support this function");

			try
			{
				Common.printTestNo(caseNo++,testNo );
				Common.printTest("DatabaseMetaData", "getSchemas()");
				ResultSet rs1 = dbmd.getSchemas();
				if(Common.resultSetContains(rs1, "SYSPROGRESS") )
					System.out.println("Schema SYSPROGRESS exists");
				else
					System.out.println("Schema  SYSPROGRESS doesn't exist");
				// fresh result set, the previous one has been read through
				if(Common.resultSetContains(dbmd.getSchemas(), "PUB") )
					System.out.println("Schema PUB exists");
				else
					System.out.println("Schema PUB doesn't exists");

			}
			catch (SQLException sql2)
			{
				System.out.println(sql2.getMessage());
				System.out.println( sql2.getSQLState() );
				System.out.println( sql2.getErrorCode() );
				// A failure of either schema lookup is marked FAILED, while a getCatalogs failure
				// is only printed.
				Common.printStatus("FAILED");
			}
		}
		catch (SQLException sql3)
		{
			System.out.println(sql3.getMessage());
			System.out.println( sql3.getSQLState() );
			System.out.println( sql3.getErrorCode() );
			Common.printStatus("FAILED");
		}
		catch(Exception ex)
		{
			System.out.println(ex);
		}
	}

	
	public static void main(String arg[])
	{
		tst80417 demo = new tst80417();
		demo.execute();
	}
}
