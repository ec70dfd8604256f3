/*
 * Tests how a database's integer, floating, numeric, bit and character columns convert when read
 * through ResultSet.getLong, printing each value read next to the output expected, and leaves the
 * comparison to whoever reads the console. The constructor opens one connection and one statement
 * from four settings returned by Common.getList, and execute runs every query through that shared
 * statement. execute hands each result set to printResult, then closes the statement and
 * connection after the last case. Each query sits in its own try block, so an error is printed and
 * the next query still runs. main builds the object and calls execute once.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70303 {
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented by each printTestNo call, so the nine conversion cases are numbered 1
	 * through 9 under test number 70303.
	 */
	private int caseNo = 1;
	private int testNo = 70303;
	/**
	 * Stays null if the constructor fails. Every executeQuery in execute then throws
	 * NullPointerException, which each query's generic catch prints before moving on.
	 */
	private Connection con;
	private Statement stmt;
	/**
	 * Overwritten by every query just before it is passed to printResult.
	 */
	private ResultSet rs;

	public tst70303() {
		// The array is read by position: index 0 is the driver class, 1 the URL, 2 the user name
		// and 3 the password.
		String arr[] = Common.getList();
		driver = arr[0];
		url = arr[1];
		username = arr[2];
		password = arr[3];
		try {
			// Loads the driver class by name before DriverManager is asked for a connection. If
			// the name can't be loaded, the generic catch below reports the failure.
			java.lang.Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			stmt = con.createStatement();

		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}

		catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	public void execute() {
		try {
			// Passes the current case number and then increments it for the next case.
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Tinyint", "Bigint");
			try {
				// The SQL text is echoed before it runs, so the console shows which query produced
				// the rows that follow.
				System.out.println("select a1 from min_max");
				rs = stmt.executeQuery("select a1 from min_max");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			// The expected values are printed after the actual ones. Six rows are expected, from
			// the tinyint minimum of -128 and maximum of 127 down to 1.
			System.out.println("PASS if data selected is\n-128\n127\n0\n126\n-126\n1");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Smallint", "Bigint");
			try {
				System.out.println("select a2 from min_max");
				rs = stmt.executeQuery("select a2 from min_max");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n-32768\n32767\n0\n126\n-126\n1");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Integer", "Bigint");
			try {
				System.out.println("select a3 from min_max");
				rs = stmt.executeQuery("select a3 from min_max");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n-2147483648\n2147483647\n0\n126\n-126\n1");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Bigint", "Bigint");
			try {
				System.out.println("select a4 from min_max");
				rs = stmt.executeQuery("select a4 from min_max");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			System.out.println(
					"PASS if data selected is\n-9223372036854775808\n9223372036854775807\n0\n126\n-126\n1");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Real", "Bigint");
			try {
				System.out.println("select a5 from min_max where a1 = 0 or a1 = 126 or\na1 = -126");
				// The padding spaces in the executed SQL don't change its meaning. The echoed text
				// above shows the same condition with a line break.
				rs = stmt.executeQuery("select a5 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a5 from min_max where                                                                    a1 = -128");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a5 from min_max where                                                                    a1 = 127");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n0\n126\n-126\nOverflow error\nOverflow error");

			// The rows with a1 at the int limits, 2147483647 and -2147483648, are expected to hold
			// the long limits. The rows with a1 one past those limits, 2147483649 and -2147483649,
			// are each expected to overflow.
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Numeric", "Bigint");
			try {
				System.out.println("select a4 from vsnum2 where a1 = 2147483647 or " + "\na1 = -2147483648");
				rs = stmt.executeQuery("select a4 from vsnum2 where                                          a1 = 2147483647 or a1 = -2147483648");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vsnum2 where a1 = 2147483649");
				rs = stmt.executeQuery("select a4 from vsnum2 where                                                              a1 = 2147483649");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vsnum2 where a1 = -2147483649");
				rs = stmt.executeQuery("select a4 from vsnum2 where                                                             a1 = -2147483649");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n9223372036854775807\n-9223372036854775808\nOverflow error\nOverflow error");

			Common.printTestNo(caseNo++, testNo);
			// Selecting every column sends each jdbcbit value through getLong. The expected null
			// is printed because printResult checks wasNull.
			Common.printConv("Bit", "Bigint");
			try {
				System.out.println("select * from jdbcbit");
				rs = stmt.executeQuery("select * from jdbcbit");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n1\n0\nnull");

			Common.printTestNo(caseNo++, testNo);
			// The first query's expected 3333333333 is above the int maximum of 2147483647, so it
			// only fits because the column is read as a long. The two queries on the text values
			// 'wxyz' and 'samplusr' are expected to fail with NumberFormatException.
			Common.printConv("Char", "Bigint");
			try {
				System.out.println("select a5 from vschar where a1 = '9'");
				rs = stmt.executeQuery("select a5 from vschar where a1 = '9'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vschar where a1 = '0'");
				rs = stmt.executeQuery("select a4 from vschar where                                                                           a1 = '0'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from vschar where a3 = 'wxyz'");
				rs = stmt.executeQuery("select a3 from vschar where                                                                         a3 = 'wxyz'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vschar where a4 = 'samplusr'");
				rs = stmt.executeQuery("select a4 from vschar where                                                                      a4 = 'samplusr'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n3333333333\nOverflow error\nNumberFormatException\nNumberFormatException");

			Common.printTestNo(caseNo++, testNo);
			// Repeats the four char queries against the vsvrchar table, with the same expected
			// outcomes.
			Common.printConv("Varchar", "Bigint");
			try {
				System.out.println("select a5 from vsvrchar where a1 = '9'");
				rs = stmt.executeQuery("select a5 from vsvrchar where                                                                          a1 = '9'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vsvrchar where a1 = '0'");
				rs = stmt.executeQuery("select a4 from vsvrchar where                                                                        a1 = '0'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from vsvrchar where a3 = 'wxyz'");
				rs = stmt.executeQuery("select a3 from vsvrchar where                                                                     a3 = 'wxyz'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vsvrchar where a4 = 'samplusr'");
				rs = stmt.executeQuery("select a4 from vsvrchar where                                                                a4 = 'samplusr'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			System.out.println("PASS if data selected is\n3333333333\nOverflow error\nNumberFormatException\nNumberFormatException");

			// Reached after all nine cases, because each query's own catch blocks absorb its
			// errors. If con or stmt is null, this throws and the outer catch prints the stack
			// trace instead.
			stmt.close();
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	/**
	 * Prints every row of the result set, reading each column by name with getLong and separating
	 * values with tabs. A failed conversion is thrown to the caller's catch, so rows printed
	 * before the failing row stay in the output.
	 */
	public void printResult(ResultSet rs) throws SQLException {
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd = rs.getMetaData();
		long output;
		// The column count is taken once from the metadata and reused for every row.
		int col = rmd.getColumnCount();
		while (rs.next()) {
			for (int i = 1; i <= col; i++) {
				String colName = rmd.getColumnName(i);
				// With a column name, JDBC returns the first column that matches. Columns that
				// share a name in a select * would all print that first column's value.
				output = rs.getLong(colName);
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a NULL bit
				// from a stored 0. For example, a NULL row prints "null" rather than 0.
				if (rs.wasNull()) {
					System.out.print("null\t");
				} else {
					System.out.print(output + "\t");
				}
			}
			System.out.println();
		}
		// The blank line separates the result block from the PASS line that execute prints next.
		System.out.println();
	}
	/**
	 * Runs the whole test from the command line. Arguments are ignored, and the connection
	 * settings come from Common.getList instead.
	 */
	public static void main(String[] arg) {
		tst70303 r1 = new tst70303();
		r1.execute();
	}
}
