/*
 * Connects to the database and checks the boolean and nullability properties of every column
 * returned by a query on jdbcbinall: auto-increment, case sensitivity, currency, definite
 * writability, nullability, read-only, searchability, signedness and writability. A second
 * nullability check runs on jdbcnull. Each test loops over the 1-based column indices, prints what
 * the driver reports and then prints the expected listing under a PASS IF line; nothing is
 * compared in code. The tests share one ResultSetMetaData and one caseNo counter, and each sits in
 * its own try, so a failing call reports FAILED without stopping the later tests.
 */
package jdbc.rsmetadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81102 {

	private String url;
	private String username;
	private String password;
	private String driver;

	/**
	 * Post-incremented by each numbered test, giving cases 1 through 9. The extra jdbcnull check
	 * does not advance it.
	 */
	private int caseNo = 1;
	private int testNo = 81102;

	private Connection con;
	private Statement stmt;

	public tst81102() {

		// Entries 0 to 3 are taken as the driver class, URL, user name and password, so the array
		// must hold at least four entries.
		String list[] = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {
			// If loading the driver or connecting fails, the catches only print and return,
			// leaving con and stmt null. execute then throws on its first stmt call and reaches
			// its final catch, which prints just the exception.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	public void execute()
	{
		try {

			// Only metadata is used and no rows are fetched. rsmd and columnTotal serve Tests #1
			// to #9.
			ResultSet rs = stmt.executeQuery("select * from jdbcbinall");
			System.out.println("The query : select * from jdbcbinall");
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnTotal = rsmd.getColumnCount();

			// Printed once as a heading for all the cases below.
			Common.printTest("ResultSetMetaData methods");

			try {
				// Test #1: test isAutoIncrement(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isAutoIncrement(int)");
				// Unlike the other tests, values print without a col prefix, so the 13 expected
				// lines are bare false values matched by order alone.
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut(rsmd.isAutoIncrement(i));
				System.out.println("PASS IF result is as following");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");
				System.out.println("  false");

			} catch (SQLException sqlex) {
				// An SQLException from any column call stops this test's loop partway. The
				// message, SQLState and vendor error code are printed before FAILED, and then the
				// next test runs.
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			try {
				// Test #2: test isCaseSensitive	(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isCaseSensitive(int)");
				// Each loop builds its line as "col i: value", while the expected lines read "col
				// i : value" with a space before the colon. Matching must therefore ignore that
				// spacing.
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut("col " + i + ": " + rsmd.isCaseSensitive(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1 : true");
				System.out.println(" col 2 : true");
				System.out.println(" col 3 : false");
				System.out.println(" col 4 : false");
				System.out.println(" col 5 : false");
				System.out.println(" col 6 : false");
				System.out.println(" col 7 : false");
				System.out.println(" col 8 : false");
				System.out.println(" col 9 : false");
				System.out.println(" col 10 : false");
				System.out.println(" col 11 : false");
				System.out.println(" col 12 : false");
				System.out.println(" col 13 : false");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			try {
				// Test #3: test isCurrency	(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isCurrency(int)");
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut("col " + i + ": " + rsmd.isCurrency(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1 : false");
				System.out.println(" col 2 : false");
				System.out.println(" col 3 : false");
				System.out.println(" col 4 : false");
				System.out.println(" col 5 : false");
				System.out.println(" col 6 : false");
				System.out.println(" col 7 : false");
				System.out.println(" col 8 : true");
				System.out.println(" col 9 : false");
				System.out.println(" col 10 : false");
				System.out.println(" col 11 : false");
				System.out.println(" col 12 : false");
				System.out.println(" col 13 : false");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			try {
				// Test #4: test isDefinitelyWritable(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isDefinitelyWritable(int)");
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut("col " + i + ": " + rsmd.isDefinitelyWritable(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1 : true");
				System.out.println(" col 2 : true");
				System.out.println(" col 3 : true");
				System.out.println(" col 4 : true");
				System.out.println(" col 5 : true");
				System.out.println(" col 6 : true");
				System.out.println(" col 7 : true");
				System.out.println(" col 8 : true");
				System.out.println(" col 9 : true");
				System.out.println(" col 10 : true");
				System.out.println(" col 11 : true");
				System.out.println(" col 12 : true");
				System.out.println(" col 13 : true");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			try {
				// Test #5: test isNullable(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isNullable(int)");
				// isNullable returns an int, which is mapped to text: columnNoNulls (0) gives null
				// not allowed, columnNullable (1) gives null allowed and columnNullableUnknown (2)
				// gives nullability unknown. A value that matches none of the three prints nothing
				// for that column, so the output can have fewer than columnTotal lines.
				for (int i = 1; i <= columnTotal; i++) {
					int result = rsmd.isNullable(i);
					if(result==ResultSetMetaData.columnNoNulls)
						Common.printOut("col "+ i + ": "+"null not allowed");
					else if(result==ResultSetMetaData.columnNullable)
						Common.printOut("col "+ i + ": "+"null allowed");
					else if(result==ResultSetMetaData.columnNullableUnknown)
						Common.printOut("col "+ i + ": "+"nullability unknown");
				}
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1 : null allowed");
				System.out.println(" col 2 : null allowed");
				System.out.println(" col 3 : null allowed");
				System.out.println(" col 4 : null allowed");
				System.out.println(" col 5 : null allowed");
				System.out.println(" col 6 : null allowed");
				System.out.println(" col 7 : null allowed");
				System.out.println(" col 8 : null allowed");
				System.out.println(" col 9 : null allowed");
				System.out.println(" col 10 : null allowed");
				System.out.println(" col 11 : null allowed");
				System.out.println(" col 12 : null allowed");
				System.out.println(" col 13 : null allowed");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}


			// There is no printTestNo call here, so caseNo stays at 6 through this block, and Test
			// #6 below is printed as case 6.
			try {
				// Test 5a: test isNullable(int)
				System.out.println();
				// A second Statement is used because re-executing on stmt would close its current
				// result set under JDBC rules. The jdbcbinall result set that Tests #6 to #9 read
				// through rsmd stays open this way.
				Statement stmt1 = con.createStatement();
				ResultSet rs1 = stmt1.executeQuery("select * from jdbcnull");
				System.out.println("The query : select * from jdbcnull");
				ResultSetMetaData rsmd1 = rs1.getMetaData();
				int columnTotal1 = rsmd1.getColumnCount();
				// Uses the same mapping as Test #5, over however many columns jdbcnull returns.
				// The expected listing names only col 1, as not nullable.
				for (int i = 1; i <= columnTotal1; i++) {
					int result1 = rsmd1.isNullable(i);
					if(result1==ResultSetMetaData.columnNoNulls)
						Common.printOut("col "+ i + ": "+"null not allowed");
					else if(result1==ResultSetMetaData.columnNullable)
						Common.printOut("col "+ i + ": "+"null allowed");
					else if(result1==ResultSetMetaData.columnNullableUnknown)
						Common.printOut("col "+ i + ": "+"nullability unknown");
				}
				System.out.println("PASS IF result is as following:");
				System.out.println(" col 1 : null not allowed");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			try {
				// Test #6: test isReadOnly(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isReadOnly(int)");
				// The expected listing is false for all 13 columns, which agrees with Tests #4 and
				// #9 expecting every column to be writable.
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut("col " + i + ": " + rsmd.isReadOnly(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1 : false");
				System.out.println(" col 2 : false");
				System.out.println(" col 3 : false");
				System.out.println(" col 4 : false");
				System.out.println(" col 5 : false");
				System.out.println(" col 6 : false");
				System.out.println(" col 7 : false");
				System.out.println(" col 8 : false");
				System.out.println(" col 9 : false");
				System.out.println(" col 10 : false");
				System.out.println(" col 11 : false");
				System.out.println(" col 12 : false");
				System.out.println(" col 13 : false");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			try {
				// Test #7: test isSearchable(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isSearchable(int)");
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut("col " + i + ": " + rsmd.isSearchable(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1 : true");
				System.out.println(" col 2 : true");
				System.out.println(" col 3 : true");
				System.out.println(" col 4 : true");
				System.out.println(" col 5 : true");
				System.out.println(" col 6 : true");
				System.out.println(" col 7 : true");
				System.out.println(" col 8 : true");
				System.out.println(" col 9 : true");
				System.out.println(" col 10 : true");
				System.out.println(" col 11 : true");
				System.out.println(" col 12 : true");
				System.out.println(" col 13 : true");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			try {
				// Test #8: test isSigned(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isSigned(int)");
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut("col " + i + ": " + rsmd.isSigned(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1 : false");
				System.out.println(" col 2 : false");
				System.out.println(" col 3 : true");
				System.out.println(" col 4 : true");
				System.out.println(" col 5 : true");
				System.out.println(" col 6 : true");
				System.out.println(" col 7 : true");
				System.out.println(" col 8 : true");
				System.out.println(" col 9 : false");
				System.out.println(" col 10 : false");
				System.out.println(" col 11 : false");
				System.out.println(" col 12 : true");
				System.out.println(" col 13 : true");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			try {
				// Test #9: test isWritable(int)
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "isWritable(int)");
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut("col " + i + ": " + rsmd.isWritable(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1 : true");
				System.out.println(" col 2 : true");
				System.out.println(" col 3 : true");
				System.out.println(" col 4 : true");
				System.out.println(" col 5 : true");
				System.out.println(" col 6 : true");
				System.out.println(" col 7 : true");
				System.out.println(" col 8 : true");
				System.out.println(" col 9 : true");
				System.out.println(" col 10 : true");
				System.out.println(" col 11 : true");
				System.out.println(" col 12 : true");
				System.out.println(" col 13 : true"); } catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}
		} catch (SQLException sqlex) {
			// Reached when the jdbcbinall query or its metadata call fails before any test runs.
			// It prints the same three SQLException details as the per-test catches, then FAILED.
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
			System.out.println("FAILED");
		} catch (Exception ex) {
			// Only the exception is printed here, with no FAILED line. A NullPointerException from
			// a null stmt ends up here.
			System.out.println(ex);
		}
	}

	public static void main(String[] arg) {
		// execute depends on the fields that the constructor sets, so the object is built first
		// and the tests run in one call.
		new tst81102().execute();
	}

}
