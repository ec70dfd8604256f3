/*
 * Connects to a database through JDBC and, for ten source column types, selects rows from fixture
 * tables and reads every returned column with ResultSet.getBoolean. It prints the converted values
 * beside a line stating the expected output, so a reader compares them by eye. The constructor
 * loads the driver and opens the one Connection and Statement that execute then reuses for every
 * query, so it must run first. Each case prints a header through Common, runs one to three
 * queries, each in its own try block, and hands each ResultSet to printResult. A failing query
 * prints its error and the remaining queries and cases still run; the Statement and Connection are
 * closed only after the last case.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
 * 
 * Test driver for converting all the Java basic types to JDBC SQL types
 * getBoolean method. Test all the proper combinations that are legal.
 * 
 * 
 */
public class tst70307 {
	/**
	 * Connection settings, filled from the first four entries of Common.getList in the constructor
	 * and used only there to open the connection.
	 */
	private String url;

	private String username;

	private String password;

	private String driver;

	/**
	 * Running case number; each printTestNo call uses the current value and then increments it, so
	 * the ten cases print as 1 through 10.
	 */
	private int caseNo = 1;

	/**
	 * Fixed identifier printed with every case number alongside caseNo.
	 */
	private int testNo = 70307;

	/**
	 * Opened once in the constructor and closed at the end of execute; stays null if connecting
	 * fails.
	 */
	private Connection con;

	/**
	 * Single Statement reused for every query. Under JDBC, executing a new query on a Statement
	 * closes the ResultSet from its previous query, so earlier results are released as the cases
	 * go on.
	 */
	private Statement stmt;

	/**
	 * Holds the result of the latest query; each assignment replaces the previous result, which
	 * the Statement has already closed.
	 */
	private ResultSet rs;

	/**
	 * Errors are printed rather than thrown, so construction always completes. If connecting
	 * fails, con and stmt stay null, and every query in execute then fails inside its own try
	 * block, which prints the exception.
	 */
	public tst70307() {
		// Get driver, url and authentication information.
		String[] list = Common.getList();
		// The list is read by position: driver class, URL, user name, password.
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {
			// Loading the driver class by name lets a driver that registers itself with
			// DriverManager when loaded be found by getConnection below.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			// Created only after the connection succeeds, so a failed getConnection leaves stmt
			// null as well.
			stmt = con.createStatement();
		} catch (SQLException sql) {
			// SQLException details are printed as message, SQLState and vendor error code, the
			// same three lines used in every query catch below.
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			// Reports the run as failed through Common; the constructor still returns normally, so
			// main goes on to call execute.
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	/**
	 * Runs the ten conversion cases in a fixed order against the Statement from the constructor.
	 * Each query has its own try, so a conversion error, such as the one the Char and Varchar
	 * cases expect, is printed and the remaining queries still run. The outer try only sees what
	 * escapes those blocks, such as a failure while closing.
	 */
	public void execute() {
		try {
			// Prints the current case number with testNo, then increments caseNo for the next
			// case.
			Common.printTestNo(caseNo++, testNo);
			// Names the source SQL type and the target Bit type this case reads through
			// getBoolean.
			Common.printConv("Tinyint", "Bit");

			try {
				// The echoed query matches the executed one except for the extra spaces before the
				// where condition in the executed string, which SQL ignores.
				System.out.println("select a1 from min_max where "
						+ "a1 = 0 or a1 = 1");
				// Matches two rows, a1 = 0 and a1 = 1, so printResult prints two lines here; the
				// two queries after it add one line each.
				rs = stmt.executeQuery("select a1 from min_max where                                                              a1 = 0 or a1 = 1");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a1 from min_max where "
						+ "a1 = 126");
				rs = stmt.executeQuery("select a1 from min_max where                                                              a1 = 126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a1 from min_max where "
						+ "a1 = -126");
				rs = stmt.executeQuery("select a1 from min_max where                                                              a1 = -126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			// Four expected values for four printed rows: the text expects false for 0, true for
			// 1, and true for both 126 and -126. Nothing checks them automatically; the printed
			// data is compared against this text.
			System.out.println("PASS if data selected is\n" + "false\n" + "true\n"
					+ "true\n" + "true");

			// The next cases repeat the same three filters on a1 against other columns of min_max
			// and print the same four expected values as the Tinyint case.
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Smallint", "Bit");

			try {
				System.out.println("select a2 from min_max where "
						+ "a1 = 0 or a1 = 1");
				rs = stmt.executeQuery("select a2 from min_max where                                                              a1 = 0 or a1 = 1");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a2 from min_max where "
						+ "a1 = 126");
				rs = stmt.executeQuery("select a2 from min_max where                                                              a1 = 126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a2 from min_max where "
						+ "a1 = -126");
				rs = stmt.executeQuery("select a2 from min_max where                                                              a1 = -126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n" + "false\n" + "true\n"
					+ "true\n" + "true");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Integer", "Bit");

			try {
				System.out.println("select a3 from min_max where "
						+ "a1 = 0 or a1 = 1");
				rs = stmt.executeQuery("select a3 from min_max where                                                              a1 = 0 or a1 = 1");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from min_max where "
						+ "a1 = 126");
				rs = stmt.executeQuery("select a3 from min_max where                                                              a1 = 126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from min_max where "
						+ "a1 = -126");
				rs = stmt.executeQuery("select a3 from min_max where                                                              a1 = -126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n" + "false\n" + "true\n"
					+ "true\n" + "true");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Bigint", "Bit");

			try {
				System.out.println("select a4 from min_max where "
						+ "a1 = 0 or a1 = 1");
				rs = stmt.executeQuery("select a4 from min_max where                                                              a1 = 0 or a1 = 1");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a1 from min_max where "
						+ "a1 = 126");
				rs = stmt.executeQuery("select a1 from min_max where                                                              a1 = 126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a1 from min_max where "
						+ "a1 = -126");
				rs = stmt.executeQuery("select a1 from min_max where                                                              a1 = -126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n" + "false\n" + "true\n"
					+ "true\n" + "true");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Real", "Bit");

			try {
				System.out.println("select a5 from min_max where "
						+ "a1 = 0 or a1 = 1");
				rs = stmt.executeQuery("select a5 from min_max where                                                              a1 = 0 or a1 = 1");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from min_max where "
						+ "a1 = 126");
				rs = stmt.executeQuery("select a5 from min_max where                                                              a1 = 126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from min_max where "
						+ "a1 = -126");
				rs = stmt.executeQuery("select a5 from min_max where                                                              a1 = -126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n" + "false\n" + "true\n"
					+ "true\n" + "true");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Double", "Bit");

			try {
				System.out.println("select a6 from min_max where "
						+ "a1 = 0 or a1 = 1");
				rs = stmt.executeQuery("select a6 from min_max where                                                              a1 = 0 or a1 = 1");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a6 from min_max where "
						+ "a1 = 126");
				rs = stmt.executeQuery("select a6 from min_max where                                                              a1 = 126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a6 from min_max where "
						+ "a1 = -126");
				rs = stmt.executeQuery("select a6 from min_max where                                                              a1 = -126");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n" + "false\n" + "true\n"
					+ "true\n" + "true");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Numeric", "Bit");

			// The Numeric case uses table vsnum and filters on 127 and -127 instead of 126 and
			// -126, yet prints the same four expected values.
			try {
				System.out.println("select a5 from vsnum where "
						+ "a1 = 0 or a1 = 1");
				rs = stmt.executeQuery("select a5 from vsnum where                                                              a1 = 0 or a1 = 1");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from vsnum where "
						+ "a1 = 127");
				rs = stmt.executeQuery("select a5 from vsnum where                                                                     a1 = 127");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from vsnum where "
						+ "a1 = -127");
				rs = stmt.executeQuery("select a5 from vsnum where                                                                    a1 = -127");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n" + "false\n" + "true\n"
					+ "true\n" + "true");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Bit", "Bit");

			try {
				// Selects every column of jdbcbit; printResult prints each row's columns separated
				// by tabs. Of the three expected entries, the null comes from the wasNull check,
				// not from the getBoolean value.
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

			System.out.println("PASS if data selected is\n" + "true\n" + "false\n"
					+ "null");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Char", "Bit");

			// Character columns are filtered by string literals. The '1' or '0' query yields two
			// rows, and the text expects true then false.
			try {
				System.out.println("select a1 from vschar where "
						+ "a1 = '1' or a1 = '0'");
				rs = stmt.executeQuery("select a1 from vschar where                                                           a1 = '1' or a1 = '0'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a1 from vschar where "
						+ "a1 = '9'");
				rs = stmt.executeQuery("select a1 from vschar where                                                                        a1 = '9'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			// Filters on and reads a3, matched against a non-numeric string. The expected result
			// is an exception from getBoolean instead of a value. A NumberFormatException reaches
			// the generic catch and prints through its toString; a SQLException would print
			// through the first catch.
			try {
				System.out.println("select a3 from vschar where "
						+ "a3 = 'mano'");
				rs = stmt.executeQuery("select a3 from vschar where                                                                         a3 = 'mano'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			// Four expected outcomes for three queries, since the first query returns two rows;
			// the last entry is the exception name, not a row value.
			System.out.println("PASS if data selected is\n" + "true\n" + "false\n"
					+ "true\n" + "NumberFormatException");

			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Varchar", "Bit");

			// Same three queries and expectations as the Char case, run against vsvrchar.
			try {
				System.out.println("select a1 from vsvrchar where "
						+ "a1 = '1' or a1 = '0'");
				rs = stmt.executeQuery("select a1 from vsvrchar where                                                            a1 = '1' or a1 = '0'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a1 from vsvrchar where "
						+ "a1 = '9'");
				rs = stmt.executeQuery("select a1 from vsvrchar where                                                                        a1 = '9'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from vsvrchar where "
						+ "a3 = 'mano'");
				rs = stmt.executeQuery("select a3 from vsvrchar where                                                                     a3 = 'mano'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) {
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n" + "true\n" + "false\n"
					+ "true\n" + "NumberFormatException");
			// Closing only after the last case is what lets every case share stmt. If the
			// constructor left stmt null, this line throws and the outer catch prints the stack
			// trace.
			stmt.close();
			con.close();
		} catch (Exception e) {
			// Reached only by exceptions outside the per-query blocks; prints both the stack trace
			// and the message.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	// Access all the columns in the result set one row at a time.
	public void printResult(ResultSet rs) throws SQLException {

		// Prints a header, then one line per row with each column read through getBoolean and
		// separated by tabs, then a blank line. An empty result prints just the header and the
		// blank line. A SQLException from any getter propagates to the caller's catch for that
		// query, so the remaining queries still run.
		System.out.println("The data selected after conversion is:");

		ResultSetMetaData rmd = rs.getMetaData();
		// Taking the column count from the metadata lets the same method serve single-column
		// queries and the select * over jdbcbit.
		int col = rmd.getColumnCount();

		while (rs.next()) {
			for (int i = 1; i <= col; i++) {
				String colName = rmd.getColumnName(i);
				// Columns are looked up by the name from the metadata rather than by index i.
				// Under JDBC, when several columns share a name, a lookup by name returns the
				// first matching column.
				boolean output = rs.getBoolean(colName);
				// getBoolean returns false for SQL NULL. wasNull, called right after the getter
				// for this column, is what tells a stored false apart from null.
				if (rs.wasNull()) {
					System.out.print("null" + "\t");
				} else {
					System.out.print(output + "\t");
				}
			}
			System.out.println();
		}
		// The blank line separates this result from the next printed query.
		System.out.println();
	}

	// Main routine.
	public static void main(String[] arg) {
		// The constructor connects, and execute runs all cases and then closes the connection, so
		// each instance can run its cases only once.
		tst70307 test = new tst70307();
		test.execute();
	}
}
