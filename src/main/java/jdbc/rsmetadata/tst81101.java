/*
 * Connects to the database with four settings taken from Common.getList, runs one query on
 * jdbcbinall and prints column metadata from its ResultSetMetaData: the column count, then the
 * display size, precision and scale of each column. No value is compared in code. Each test prints
 * what the driver reports, followed by a fixed PASS IF listing that a reader or an outside tool
 * must match. execute reads the stmt field that the constructor sets, so main builds the object
 * first and then calls execute.
 */
package jdbc.rsmetadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

// test case for ResultSetMetaData

public class tst81101 {

	private String url;
	private String username;
	private String password;
	private String driver;

	/**
	 * Post-incremented once per test, so the four tests print cases 1 to 4. testNo is passed
	 * alongside it unchanged.
	 */
	private int caseNo = 1;
	private int testNo = 81101;

	private Connection con;
	private Statement stmt;

	public tst81101() {

		// The array is read by position: index 0 is the driver class, 1 the URL, 2 the user name
		// and 3 the password, so it must hold at least four entries.
		String list[] = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {
			// Loads the driver class by name before the connection is requested. If this or the
			// connection fails, both catches only print, and stmt stays null. execute's first call
			// then throws and ends in its generic catch, which prints Error.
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

			// Only metadata is read and no rows are fetched. rsmd and columnTotal are shared by
			// all four tests below.
			ResultSet rs = stmt.executeQuery("select * from jdbcbinall");
			System.out.println("The query : select * from jdbcbinall");
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnTotal = rsmd.getColumnCount();

			// Test #1: test getColumCount
			try {
				Common.printTest("ResultSetMetaData methods");
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", "getColumnCount()");
				Common.printOut(columnTotal);
				// The expected count of 13 matches the 13 expected lines that each later test
				// prints. A table with a different column count makes the loops print that many
				// lines instead.
				System.out.println("PASS IF result set is 13");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			// Test #2: test getColumnDisplaySize(int columnIndex)
			try {
				// Each test has its own try, so an exception from one column call prints FAILED
				// for that test only, and the remaining tests still run on the same rsmd.
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", 
					"getColumnDisplaySize(int columnIndex)");
				// JDBC column indices start at 1, so the loop runs from 1 to columnTotal
				// inclusive. With 13 columns it prints col 1 through col 13. The loop body is only
				// the printOut call, so the PASS IF lines print once afterward.
				for (int i = 1; i <= columnTotal; i++)
				Common.printOut("col " + i + ": " + rsmd.getColumnDisplaySize(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1: 11");
				System.out.println(" col 2: 101");
				System.out.println(" col 3: 11");
				System.out.println(" col 4: 6");
				System.out.println(" col 5: 22");
				System.out.println(" col 6: 13");
				System.out.println(" col 7: 22");
				System.out.println(" col 8: 22");
				System.out.println(" col 9: 10");
				System.out.println(" col 10: 8");
				System.out.println(" col 11: 30");
				System.out.println(" col 12: 22");
				System.out.println(" col 13: 22");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			// Test #3: test getPrecision(int columnIndex)
			try {
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", 
					"getPrecision(int columnIndex)");
				for (int i = 1; i <= columnTotal; i++)
				Common.printOut("col " + i + ": " + rsmd.getPrecision(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1: 10");
				System.out.println(" col 2: 100");
				System.out.println(" col 3: 10");
				System.out.println(" col 4: 5");
				System.out.println(" col 5: 15");
				System.out.println(" col 6: 7");
				System.out.println(" col 7: 32");
				System.out.println(" col 8: 32");
				System.out.println(" col 9: 10");
				System.out.println(" col 10: 8");
				System.out.println(" col 11: 23");
				System.out.println(" col 12: 15");
				System.out.println(" col 13: 32");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}

			// Test #4: test getScale(int columnIndex)
			try {
				Common.printTestNo(caseNo++, testNo);
				Common.printTest("ResultSetMetaData", 
					"getScale(int columnIndex)");
				for (int i = 1; i <= columnTotal; i++)
					Common.printOut("col " + i + ": " + rsmd.getScale(i));
				System.out.println("PASS IF result is as following");
				System.out.println(" col 1: 0");
				System.out.println(" col 2: 0");
				System.out.println(" col 3: 0");
				System.out.println(" col 4: 0");
				System.out.println(" col 5: 0");
				System.out.println(" col 6: 0");
				System.out.println(" col 7: 0");
				System.out.println(" col 8: 2");
				System.out.println(" col 9: 0");
				System.out.println(" col 10: 0");
				System.out.println(" col 11: 3");
				System.out.println(" col 12: 0");
				System.out.println(" col 13: 0");
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex) {
				System.out.println(ex);
				System.out.println("FAILED");
			}
		} catch (SQLException sqlex) {
			// Reached only when the query or the metadata call fails before any test starts,
			// because each test catches its own exceptions.
			Common.printStatus("FAILED");
			System.out.println(sqlex.getMessage());
		} catch (Exception ex) {
			// A NullPointerException from a null stmt, left by a failed constructor, lands here
			// and prints only Error.
			System.out.println("Error");
		}
	}

	public static void main(String[] arg) {
		new tst81101().execute();
	}

}
