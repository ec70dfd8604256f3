/*
 * Runs five JDBC conversion checks that read character, varchar, time, date and timestamp columns
 * through ResultSet.getTimestamp and print what comes back beside the expected output, for a
 * person to compare. The constructor opens one connection and statement from the four settings
 * Common.getList supplies. execute then walks the cases in order, and printResult dumps every
 * column of each result as a timestamp. Each query sits in its own try block, so a failed
 * conversion prints its message, SQL state and error code and the next case still runs.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import jdbc.Common.Common;

public class tst80314
{
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * caseNo is post-incremented at the start of each case, so the five cases print as 1 through 5
	 * under testNo.
	 */
	private int caseNo = 1;
	private int testNo = 80314;
	private Connection con;
	private Statement stmt;
	private ResultSet rs;

	public tst80314()
	{
		// The list is read by position: index 0 is the driver class, 1 the URL, 2 the user and 3
		// the password.
		String[] list = Common.getList();

		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
	
		try
		{
			// Loading the driver class by name registers it with DriverManager before
			// getConnection looks for a driver that accepts the URL.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database." );

			stmt = con.createStatement();
		}
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			// A failed connect only prints FAILED; the object is still built with con and stmt
			// left null, and the catches in execute then print the exceptions that follow.
			Common.printStatus("FAILED");
		}
		catch (Exception e)
		{
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	public void execute()
	{
		try
		{
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Char", "Timestamp");

			try
			{
				System.out.println("select otimestamp from jdbcchar_mer where \nodate = '1982-10-10'");
				rs = stmt.executeQuery("select otimestamp from jdbcchar_mer                                                where odate = '1982-10-10'");
				printResult(rs);
			}
			catch (SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			try
			{
				// An integer column is read through getTimestamp here; the expected output lists
				// an IllegalArgumentException for this query rather than a value.
				System.out.println("select oint from jdbcchar where oint = '14300'");
				rs = stmt.executeQuery("select oint from jdbcchar                                                         where oint = '14300'");
				printResult(rs);
			}
			catch (SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			// Expected output is printed, not checked; the reader compares it with the lines
			// printed above.
			System.out.println("PASS if data selected is\n1992-12-12 10:10:10.0\nIllegalArgumentException");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Varchar", "Timestamp");

			try
			{
				System.out.println("select otimestamp from jdbcvchar_mer where \nodate = '1982_10-10'");
				rs = stmt.executeQuery("select otimestamp from                                            jdbcvchar_mer where odate = '1982-10-10'");
				printResult(rs);
			}
			catch (SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			try
			{
				System.out.println("select oint from jdbcvchar where oint = '14300'");
				rs = stmt.executeQuery("select oint from jdbcvchar                                                         where oint = '14300'");
				printResult(rs);
			}
			catch (SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n1992-12-12 10:10:10.0\nIllegalArgumentException");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Time", "Timestamp");

			try
			{
				System.out.println("select * from jdbctime");
				rs = stmt.executeQuery("select * from jdbctime");
				// Only the length of today's date string is used below; the pattern yyyy-MM-dd
				// gives 10 characters for four-digit years.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
				Date current = new Date();
				String today = formatter.format (current);
				while (rs.next())
				{
					java.sql.Timestamp ts = rs.getTimestamp(1);
					// A SQL NULL prints null and skips the substring, which would otherwise fail
					// on the null timestamp.
					if (ts == null)
					{
						System.out.println("null");
						continue;
					}
					String str = ts.toString();
					// Skips the date and the space after it: with a 10-character date, idx is 10 +
					// 1 = 11, so a value printed as yyyy-mm-dd 01:01:01.0 leaves 01:01:01.0.
					int idx = 0 + today.length() + 1;
					String sstr = str.substring(idx);
					System.out.println(sstr);
				}
			}
			catch (SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n01:01:01.0\n02:45:00.0\n03:00:00.0\n" +
				  "09:08:00.0\n13:00:00.0\n23:59:59.0\nnull");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Date", "Timestamp");

			try
			{
				System.out.println("select * from jdbcdate");
				rs = stmt.executeQuery("select * from jdbcdate");
				printResult(rs);
			}
			catch (SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n1-01-01 00:00:00.0\n1567-11-12 00:00:00.0\n" +
				  "1890-10-10 00:00:00.0\n1990-12-25 00:00:00.0\n1993-12-31 00:00:00.0\n" + 
				  "9999-12-31 00:00:00.0\nnull");

	// java.sql.Timestamp, conversion could work
			Common.printTestNo(caseNo++, testNo);
			// A timestamp column read as a timestamp should come back as stored, including
			// fractional seconds such as .333.
			Common.printConv("Timestamp", "Timestamp");

			try
			{
				System.out.println("select ftsmp from test_dt");
				rs = stmt.executeQuery("select ftsmp from test_dt");
				printResult(rs);
			}
			catch (SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n1999-12-12 12:12:12.0\n1972-05-09 23:20:12.333\n9999-12-31 10:10:10.0");

			// Reached even when cases fail, because each query's exceptions are caught inside; an
			// exception here, such as from a null stmt after a failed connect, goes to the outer
			// catch.
			stmt.close();
			con.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Prints every remaining row, each column fetched with getTimestamp and followed by a tab, so
	 * a SQL NULL shows as null; the column count comes from the metadata, and the result set is
	 * read to its end but not closed here.
	 */
	public void printResult(ResultSet rs) throws SQLException
	{
		System.out.println( "The data selected after conversion is:");
		ResultSetMetaData rmd = rs.getMetaData();
		int col = rmd.getColumnCount();

		while(rs.next())
		{
			for(int i = 1; i <= col; i++)
			{
				System.out.print(rs.getTimestamp(i) + "\t");
			}
			System.out.println();
		}
		System.out.println();
	}

	public static void main(String[] arg)
	{
		new tst80314().execute();
	}
}
