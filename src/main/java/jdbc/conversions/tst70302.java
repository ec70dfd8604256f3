/*
 * Runs a fixed series of JDBC checks that read columns of several SQL types, from tinyint through
 * varchar, and fetch each value with ResultSet.getInt, printing every outcome to standard output.
 * The constructor loads the driver and opens one Connection and one Statement. execute reuses them
 * for every query and closes both at its end, so an instance serves a single execute call. Each
 * query's rows go through printResult, and each case ends by printing the values it expects so a
 * reader can compare them by eye; nothing is asserted.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70302
{
	/**
	 * Filled from Common.getList: url from index 1, username from 2, password from 3, and driver
	 * from 0.
	 */
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented once per case in execute, so the ten cases are printed as 1 through 10
	 * under testNo.
	 */
	private int caseNo = 1;
	private int testNo =70302;
	/**
	 * Shared by every query in execute; if the constructor fails, con and stmt stay null.
	 */
	private Connection con;
	private Statement stmt;
	/**
	 * Holds only the latest result. JDBC closes a Statement's open ResultSet when the same
	 * Statement runs another query, so earlier results are never closed explicitly.
	 */
	private ResultSet rs;

	public tst70302()
	{
		// The array needs at least four entries, read in the order driver class, URL, user,
		// password. Fewer would throw ArrayIndexOutOfBoundsException here, outside the try, and
		// out of the constructor.
		String list[] = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try
		{
			// Loads the driver class so DriverManager can find it; a missing class ends up in the
			// Exception handler as ClassNotFoundException.
			Class.forName(driver);
			con = DriverManager.getConnection(url,username,password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
		}
		catch(SQLException sql)
		{
			// On failure the constructor prints the details and still returns normally, leaving
			// con and stmt null. In execute each query then throws NullPointerException, which the
			// inner handlers print, and the final close lands in the outer handler.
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

	public void execute()
	{
		try
		{ 
			// Post-increment prints the current case number and readies the next one.
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Tinyint","Integer");
			// Each query has its own try, so an error in one, including an expected conversion
			// failure, is printed and the later queries still run.
			try
			{
				// The query text is echoed before it runs, so any error message appears under the
				// query that caused it.
				System.out.println("select a1 from min_max");
				rs = stmt.executeQuery("select a1 from min_max");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			// The query has no ORDER BY, so this comparison also relies on the rows coming back in
			// the listed order.
			System.out.println("PASS if data selected is\n-128\n127\n0"+
				"\n126\n-126\n1");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Smallint","Integer");
			try
			{
				System.out.println("select a2 from min_max");
				rs = stmt.executeQuery("select a2 from min_max");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n-32768"+
				"\n32767\n0\n126\n-126\n1");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Integer","Integer");
			try
			{
				System.out.println("select a3 from min_max");
				rs = stmt.executeQuery("select a3 from min_max");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n-2147483648"+
						"\n2147483647\n0\n126\n-126\n1");

			// Bigint rows are read in three queries: first the a1 = 0, 126 and -126 rows, then a1
			// = -128 and a1 = 127 each on its own. An error on one of the last two rows is
			// reported by itself instead of cutting the first query short.
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Bigint","Integer");
			try
			{
				System.out.println("select a4 from min_max where"+
					" a1 = 0 or a1 = 126 or\na1 = -126");
				// Differs from the echoed text only in whitespace, which does not change the SQL.
				rs = stmt.executeQuery("select a4 from min_max where"+
					"                           a1 = 0 or a1 = 126 or a1 = -126");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a4 from min_max where"+
					" a1 = -128");
				rs = stmt.executeQuery("select a4 from min_max where"+
					"                                                                    a1 = -128");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a4 from min_max where"+
					" a1 = 127");
				rs = stmt.executeQuery("select a4 from min_max where"+
					"                                                                    a1 = 127");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			// Expects three values and then one Overflow error line for each of the two single-row
			// queries.
			System.out.println("PASS if data selected is\n0\n126\n-126"+
					"\nOverflow error\nOverflow error");
			Common.printTestNo(caseNo++, testNo);
			// Real uses the same three-query pattern as Bigint, against column a5.
			Common.printConv("Real","Integer");
			try
			{
				System.out.println("select a5 from min_max where"+
					" a1 = 0 or a1 = 126 or\na1 = -126");
				rs = stmt.executeQuery("select a5 from min_max where"+
					"                           a1 = 0 or a1 = 126 or a1 = -126");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a5 from min_max where"+
					" a1 = -128");
				rs = stmt.executeQuery("select a5 from min_max where"+
					"                                                                    a1 = -128");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a5 from min_max where"+
					" a1 = 127");
				rs = stmt.executeQuery("select a5 from min_max where"+
					"                                                                    a1 = 127");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n0\n126\n-126"+
						"\nOverflow error\nOverflow error");
			Common.printTestNo(caseNo++, testNo);
			// Double repeats the pattern against column a6.
			Common.printConv("Double","Integer");
			try
			{
				System.out.println("select a6 from min_max where"+
					" a1 = 0 or a1 = 126 or\na1 = -126");
				rs = stmt.executeQuery("select a6 from min_max where"+
					"                           a1 = 0 or a1 = 126 or a1 = -126");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a6 from min_max where"+
					" a1 = -128");
				rs = stmt.executeQuery("select a6 from min_max where"+
					"                                                                    a1 = -128");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a6 from min_max where"+
					" a1 = 127");
				rs = stmt.executeQuery("select a6 from min_max where"+
					"                                                                    a1 = 127");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n0\n126\n-126"+
					"\nOverflow error\nOverflow error");
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Numeric","Integer");
			// For vsnum2 the first query picks the rows where a1 is exactly at the int bounds,
			// 2147483647 and -2147483648. The next two pick a1 values outside that range, and the
			// expected text lists Overflow error for those rows.
			try
			{
				System.out.println("select a3 from vsnum2 where"+
					" a1 = 2147483647 or \na1 = -2147483648");
				rs = stmt.executeQuery("select a3 from vsnum2 where"+
					"                                          a1 = 2147483647 or a1 = -2147483648");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a3 from vsnum2 where"+
					" a1 = 2147483649");
				rs = stmt.executeQuery("select a3 from vsnum2 where"+
					"                                                              a1 = 2147483649");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a3 from vsnum2 where"+
					" a1 = -2147483649");
				rs = stmt.executeQuery("select a3 from vsnum2 where"+
					"                                                             a1 = -2147483649");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n2147483646"+
					"\n-2147483647\nOverflow error\nOverflow error");
			Common.printTestNo(caseNo++, testNo);
			// The expected null for the third row relies on the wasNull check in printResult;
			// without it, the value from getInt would be printed instead.
			Common.printConv("Bit","Integer");
			try
			{
				System.out.println("select * from jdbcbit");
				rs = stmt.executeQuery("select * from jdbcbit");
				printResult(rs);
			}
			catch(SQLException sqlex)
	 		{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	 		}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n1\n0\nnull");

			Common.printTestNo(caseNo++, testNo);
			// Column a5 of the row keyed '1' is expected to give 1234567890, which fits below
			// 2147483647, and the row keyed '9' an overflow. The a3 and a4 queries are expected to
			// fail with NumberFormatException.
			Common.printConv("Char","Integer");
			try
			{
				System.out.println("select a5 from vschar where a1 = '1'");
				rs = stmt.executeQuery("select a5 from vschar "+
					"where a1 = '1'");
				printResult(rs);
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a5 from vschar where a1 = '9'");
				rs = stmt.executeQuery("select a5 from vschar where"+
					"                                                                           a1 = '9'");
				printResult(rs);
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a3 from vschar where a3 = 'jdoe'");
				rs = stmt.executeQuery("select a3 from vschar where"+
						"                                                                         a3 = 'jdoe'");
				printResult(rs);
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a4 from vschar where a4 = 'jsmith01'");
				rs = stmt.executeQuery("select a4 from vschar where"+
					"                                                                      a4 = 'jsmith01'");
				printResult(rs);
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n1234567890\nOverflow error"+
				"\nNumberFormatException\nNumberFormatException");

			Common.printTestNo(caseNo++, testNo);
			// Varchar repeats the Char case's four queries against vsvrchar.
			Common.printConv("Varchar","Integer");
			try
			{
				System.out.println("select a5 from vsvrchar where a1 = '1'");
				rs = stmt.executeQuery("select a5 from vsvrchar where"+
					"                                                                          a1 = '1'");
				printResult(rs);
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a5 from vsvrchar where a1 = '9'");
				rs = stmt.executeQuery("select a5 from vsvrchar where"+
					"                                                                        a1 = '9'");
				printResult(rs);
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a3 from vsvrchar where a3 = 'jdoe'");
				rs = stmt.executeQuery("select a3 from vsvrchar where"+
					"                                                                     a3 = 'jdoe'");
				printResult(rs);
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println("select a4 from vsvrchar where a4 = 'jsmith01'");
				rs = stmt.executeQuery("select a4 from vsvrchar where"+
					"                                                                a4 = 'jsmith01'");
				printResult(rs);
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n1234567890\nOverflow error"+
				"\nNumberFormatException\nNumberFormatException");
			// The Statement is closed before its Connection. This is reached even when queries
			// failed, since their errors are caught inside.
			stmt.close();
			con.close();
		}
		catch(Exception e)
		{
			// Catches anything thrown outside the per-query handlers, such as a failing close.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}	
	}

	/**
	 * Prints every remaining row of rs, one line per row, with each column read through getInt and
	 * separated by tabs. The parameter shadows the rs field. SQLException and any runtime
	 * exception from the driver propagate to the caller's per-query handlers.
	 */
	public void printResult(ResultSet rs) throws SQLException
	{
		System.out.println("The data selected after conversion is:");
		// The column count is read once from the metadata, and columns are numbered from 1 as JDBC
		// requires.
		ResultSetMetaData rmd = rs.getMetaData();
		int col = rmd.getColumnCount();
		while(rs.next())
		{
			for(int i=1;i<=col;i++)
			{
				String colName = rmd.getColumnName(i);
				// Reads by column label. For SQL NULL, getInt returns 0, so wasNull must be
				// checked right after this call to tell NULL from a real zero. For example, a NULL
				// bit reads as 0 with wasNull true and prints "null". A conversion error thrown
				// here leaves the earlier columns and rows already printed.
				int output =rs.getInt(colName);
				if(rs.wasNull())
					System.out.print("null\t");
				else
					System.out.print(output+"\t");
			}
			// Ends the row; the blank line after the loop separates this result from the
			// expected-values text that follows.
			System.out.println();
		}
		System.out.println();
	}

	/**
	 * Constructing the object opens the connection, and execute then runs all ten cases; the
	 * arguments are ignored.
	 */
	public static void main(String arg[])
	{
		new tst70302().execute();
	}
}
