/*
 * Connects to a database and checks how values of several SQL column types (tinyint, smallint,
 * integer, bigint, real, double, numeric, bit, char and varchar) come back when read with
 * ResultSet.getDouble. The constructor must run first, because it opens the connection and
 * statement that execute then reuses for every query. Each case prints its number and type pair,
 * the values read, and a "PASS if" line that a person compares by eye against the output. If the
 * connection fails, con and stmt stay null, so each query throws NullPointerException, which its
 * own catch prints, and the final close is caught by the outer handler.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80305 {
	/**
	 * Filled from Common.getList in the order driver, url, user name and password, at indices 0 to
	 * 3.
	 */
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented once per case, so the ten cases are numbered 1 through 10.
	 */
	private int caseNo = 1;
	/**
	 * The fixed test id passed with every case number.
	 */
	private int testNo = 80305;
	private Connection con;
	/**
	 * Shared by every query in execute; running a new query on the same Statement implicitly
	 * closes the previous ResultSet under JDBC.
	 */
	private Statement stmt;
	/**
	 * Reassigned by each query and read immediately by printResult.
	 */
	private ResultSet rs;

	/**
	 * A failure here is printed and reported as FAILED but not rethrown, so the object is still
	 * built with null con and stmt.
	 */
	public  tst80305()
	{
		String [] list;
	    list = Common.getList();		
		driver = list[0];
		url = list[1];
		username = list[2];
		password  =list[3];
		try
		{
			// Loads the driver class so that it can register with DriverManager before
			// getConnection looks up the url.
			Class.forName(driver);
			con = DriverManager.getConnection(url,username,password);				
			System.out.println("connected to database.");
			stmt = con.createStatement();
		}		
		catch(SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			// Status is printed only on failure; a successful connection is reported by the
			// earlier println.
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

			/* CONVERSION FROM TINYINT TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			// The label names the source SQL type; every case in this method converts to Double.
			Common.printConv("Tinyint","Double");

			try
			{
				System.out.println("select a1 from min_max");
				rs = stmt.executeQuery("select a1 from min_max");
				// printResult walks t and s with one index that advances per column per row, so
				// the arrays need one entry for each value returned, in row order; here 6 rows of
				// one column use indices 0 to 5. A shorter array throws
				// ArrayIndexOutOfBoundsException, which the catch below prints.
				Double [] t = new Double[6];
				t[0] = new Double(-128);
				t[1] = new Double(127);
				t[2] = new Double(0);
				t[3] = new Double(126);
				t[4] = new Double(-126);
				t[5] = new Double(1);
				// Each string is the label printed when the read value equals the matching entry
				// of t; on a mismatch the read and expected doubles are printed instead.
				String [] s = new String[6];
				s[0] = new String("-128.0");
				s[1] = new String("127.0");
				s[2] = new String("0.0");
				s[3] = new String("126.0");
				s[4] = new String("-126.0");
				s[5] = new String("1.0");
				printResult(rs,t,s);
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

			// Printed whether or not the query succeeded, so the reader has to compare it with
			// what came before.
			System.out.println("PASS if data selected is\n-128.0" +
							   "\n127.0\n0.0\n126.0\n-126.0\n1.0");
	

			/* CONVERSION FROM SMALLINT TO DOUBLE */


			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Smallint","Double");

			try	
			{
				System.out.println("select a2 from min_max");
				rs = stmt.executeQuery("select a2 from min_max");
				Double [] t = new Double[6];
				t[0] = new Double(-32768);
				t[1] = new Double(32767);
				t[2] = new Double(0.0);
				t[3] = new Double(126);
				t[4] = new Double(-126);
				t[5] = new Double(1);
				String [] s = new String[6];
				s[0] = new String("-32768.0");
				s[1] = new String("32767.0");
				s[2] = new String("0.0");
				s[3] = new String("126.0");
				s[4] = new String("-126.0");
				s[5] = new String("1.0");
				printResult(rs,t,s);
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

			System.out.println("PASS if data selected is" +
							   "\n-32768.0\n32767.0\n0.0\n126.0\n-126.0\n1.0");
			

			/* CONVERSION FROM INTEGER TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Integer","Double");

			try
			{
				System.out.println("select a3 from min_max");
				rs = stmt.executeQuery("select a3 from min_max");
				Double [] t = new Double[6];
				// The int literal widens to double exactly, because every int fits in a double's
				// 53-bit mantissa.
				t[0] = new Double(-2147483648);
				t[1] = new Double(2147483647);
				t[2] = new Double(0.0);
				t[3] = new Double(126);
				t[4] = new Double(-126);
				t[5] = new Double(1);
				String [] s = new String[6];
				s[0] = new String("-2147483648.0");
				s[1] = new String("2147483647.0");
				s[2] = new String("0.0");
				s[3] = new String("126.0");
				s[4] = new String("-126.0");
				s[5] = new String("1.0");
				printResult(rs,t,s);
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
	
	
			System.out.println("PASS if data selected is" +
							   "\n-2147483648.0\n2147483647.0" +
							   "\n0.0\n126.0\n-126.0\n1.0");
			

			/* CONVERSION FROM BIGINT TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Bigint","Double");

			try
			{
				System.out.println("select a4 from min_max");
				rs = stmt.executeQuery("select a4 from min_max");
				Double [] t = new Double[6];
				// The max long has no exact double: 9223372036854775807d rounds to
				// 9223372036854775808.0, which is 2^63. Widening the long in Java gives the same
				// double, so equals can hold even though the label shows the long digits.
				t[0] = new Double(-9223372036854775808d);
				t[1] = new Double(9223372036854775807d);
				t[2] = new Double(0.0);
				t[3] = new Double(126);
				t[4] = new Double(-126);
				t[5] = new Double(1);
				String [] s = new String[6];
				s[0] = new String("-9223372036854775808.0");
				s[1] = new String("9223372036854775807.0");
				s[2] = new String("0.0");
				s[3] = new String("126.0");
				s[4] = new String("-126.0");
				s[5] = new String("1.0");
				printResult(rs,t,s);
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

			System.out.println("PASS if data selected is" +
							   "\n-9223372036854775808.0\n"+ 
							   "9223372036854775807.0\n0.0\n126.0\n" +
							   "-126.0\n1.0");
		

			/* CONVERSION FROM REAL TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Real","Double");
	
			try
			{
				System.out.println("select a5 from min_max ");
				rs = stmt.executeQuery("select a5 from min_max " );
				Double [] t = new Double[6];
				// This is Float.MAX_VALUE widened to double, so a real column holding the float
				// extremes compares equal here.
				t[0] = new Double(-3.4028234663852886e+38);
				t[1] = new Double(3.4028234663852886e+38);
				t[2] = new Double(0.0);
				t[3] = new Double(126);
				t[4] = new Double(-126);
				t[5] = new Double(1);
				String [] s = new String[6];
				s[0] = new String("-3.4028234663852886E38");
				s[1] = new String("3.4028234663852886E38");
				s[2] = new String("0.0");
				s[3] = new String("126.0");
				s[4] = new String("-126.0");
				s[5] = new String("1.0");
				printResult(rs,t,s);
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

			System.out.println("PASS if data selected is\n"+
							   "-3.4028234663852886E38" +
							   "\n3.4028234663852886E38" +
							   "\n0.0\n126.0\n-126.0\n1.0");
	
			

			/* CONVERSION FROM DOUBLE TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Double","Double");

			try
			{
				System.out.println("select * from doubleval");
				rs = stmt.executeQuery("select * from doubleval");
				Double [] t = new Double[2];
				// On a match the label from s is printed, not Double.toString of the value, so the
				// printed digits come from the string and not from the conversion.
				t[0] = new Double(1.23e+100);
				t[1] = new Double(-1.23e+100);
				String [] s = new String[2];
				s[0] = new String("1.2300000000000001E100");
				s[1] = new String("-1.2300000000000001E100");
				printResult(rs,t,s);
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

			System.out.println("PASS if data selected is\n"+
							   "1.2300000000000001E100"+
							   "\n-1.2300000000000001E100");
		

			/* CONVERSION FROM NUMERIC TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Numeric","Double");

			try
			{
				System.out.println("select onum1, onum2 from jdbcnumeric where\n"+ 
								   "onum4 = 200.220");
				rs = stmt.executeQuery("select onum1, onum2 from "+
									   " jdbcnumeric where onum4 = 200.220  ");
				Double [] t = new Double[2];
				// The 32-digit label is 10^32 minus 1. Rounded to a double's roughly 16
				// significant digits it becomes 1.0e32, so a driver that returns the nearest
				// double matches this entry.
				t[0] = new Double(1.0e+32);
				t[1] = new Double(3434343.4545454);
				String [] s = new String[2];
				s[0] = new String("99999999999999999999999999999999");
				s[1] = new String("3434343.454545400000000");
				printResult(rs,t,s);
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

			System.out.println("PASS if data selected is"+
							   "\n99999999999999999999999999999999"+
							   "\n3434343.454545400000000");

		
			/* CONVERSION FROM BIT TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Bit","Double");

			try
			{
				System.out.println("select * from jdbcbit");
				rs = stmt.executeQuery("select * from jdbcbit");
				Double [] t = new Double[3];
				t[0] = new Double(1);
				t[1] = new Double(0.0);
				t[2] = new Double(0);
				String [] s = new String[3];
				s[0] = new String("1.0");
				s[1] = new String("0.0");
				s[2] = new String("0.0");
				// The one-argument form prints the raw doubles and prints "null" for an SQL NULL.
				// That is how the expected third row, null, can appear, since getDouble alone
				// would return 0.0.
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

			System.out.println("PASS if data selected is\n"+
							   "1.0\n0.0\nnull");
		

			/* CONVERSION FROM CHAR TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Char","Double");

			try
			{
				System.out.println("select a4 from vschar where a1 = '0'");
				rs = stmt.executeQuery("select a4 from vschar where a1 = '0'");
				Double [] t = new Double[1];
				// 3.4e+40 is beyond the float range but well inside the double range, so the char
				// value should convert without loss.
				t[0] = new Double(3.4e+40);
				String [] s = new String[1];
				s[0] = new String("3.4E40");
				printResult(rs,t,s);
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
				System.out.println("select a5 from vschar where a1 = '0'" );
				// This and the next two queries are expected to fail during conversion. The
				// exception text printed by the catch blocks is what the "Overflow error" and
				// "NumberFormatException" lines of the expected output refer to.
				rs = stmt.executeQuery("select a5 from vschar where " +
									   "a1 = '0'" );
				// getDouble is called inside the row loop, so a conversion error is thrown from
				// here after the first rows have already been printed.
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
				System.out.println("select a3 from vschar where a3 = 'tester'");
				rs = stmt.executeQuery("select a3 from vschar where " +
									   "a3 = 'tester'");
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
				System.out.println("select a4 from vschar where a4 = 'sampleuser'");
				rs = stmt.executeQuery("select a4 from vschar where " +
									   "a4 = 'sampleuser'");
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
				
			System.out.println("PASS if data selected is\n" +
							   "3.4E40\nOverflow error" +
							   "\nNumberFormatException\nNumberFormatException");
		

			/* CONVERSION FROM VARCHAR TO DOUBLE */

			Common.printTestNo(this.caseNo++,this.testNo);
			Common.printConv("Varchar","Double");

		
			try
			{
				System.out.println("select a4 from vsvrchar where a1 = '0'");
				// The varchar cases mirror the char cases step for step, with the same expected
				// results, so the two column types can be compared line for line.
				rs = stmt.executeQuery("select a4 from vsvrchar where " +
									   "a1 = '0'");
				Double [] t = new Double[1];
				t[0] = new Double(3.4e+40);
				String [] s = new String[1];
				s[0] = new String("3.4E40");
				printResult(rs,t,s);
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
				System.out.println("select a5 from vsvrchar where a1 = '0'" );
				rs = stmt.executeQuery("select a5 from vsvrchar where " +
									   "a1 = '0'" );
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
				System.out.println("select a3 from vsvrchar where a3 = 'tester'");
				rs = stmt.executeQuery("select a3 from vsvrchar where " +
									   "a3 = 'tester'");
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
				System.out.println("select a4 from vsvrchar where a4 = 'sampleuser'");
				rs = stmt.executeQuery("select a4 from vsvrchar where " +
									   "a4 = 'sampleuser'");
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
				
			System.out.println("PASS if data selected is\n" +
							   "3.4E40\nOverflow error" +
							   "\nNumberFormatException\nNumberFormatException");
		
			// The inner catches keep any query failure from escaping, so this close is normally
			// reached. With a null stmt it throws NullPointerException, which the outer catch
			// prints.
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
	 * The index j counts values across all rows and columns, not rows alone, so a two-column
	 * result with one row uses j = 0 and 1. Double.equals compares bit patterns, so 0.0 and -0.0
	 * differ, while NaN equals NaN. An SQL NULL reads as 0.0 and is compared as that value.
	 */
	public void printResult(ResultSet rs, Double values[], String text[]) 
		throws SQLException
	{
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd = rs.getMetaData();
		int col = rmd.getColumnCount();
		int j =0;
		while (rs.next())
		{
			for (int i =1; i<=col; i++)
			{
				// The double is boxed so that equals can be called on it.
				Double colvalue = new Double(rs.getDouble(i));
				if(colvalue.equals(values[j]))
					System.out.println(text[j]);
				else
					System.out.println(colvalue+"\t"+values[j]);
				j++;
			}
			// The blank line marks the end of each row in the output.
			System.out.println();
		}
		System.out.println();
	}

	/**
	 * Used where there is no expected value to compare, or where conversion is expected to throw.
	 * It prints each row tab-separated on its own line.
	 */
	public void printResult(ResultSet rs) 
		throws SQLException
	{
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd = rs.getMetaData();
		int col = rmd.getColumnCount();
		while (rs.next())
		{
			for (int i =1; i<=col; i++)
			{
				double output = rs.getDouble(i);
				// wasNull refers to the last column read, so it must follow getDouble for the same
				// column. Without it an SQL NULL would print as 0.0.
				if(rs.wasNull())
					System.out.print("null\t"); 
				else
					System.out.print(output+"\t");
			}
			System.out.println();
		}
		System.out.println();
	}

	public static void main (String arg[])
	{
		// Construction opens the connection, and execute then runs every case and closes the
		// statement and connection.
		new tst80305().execute();
	}
}
