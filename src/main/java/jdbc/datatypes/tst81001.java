/*
 * Runs test 81001, which selects a column, or every column, from a series of tables and prints
 * each value as ResultSet.getObject returns it, one case per SQL type from tinyint to timestamp,
 * each followed by the values the run should show. printResult does the reading: it sizes its
 * column loop from the result set metadata and turns byte arrays into text so binary values are
 * readable. A last case reads the same char column by name and by index so the two results can be
 * compared. The constructor opens a connection and one Statement that execute shares across all
 * cases and closes at the end. The expected lists are only printed; whether they match is judged
 * by reading the output.
 */
package jdbc.datatypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81001 {

	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented by each case, so the fourteen cases print as 1 to 14 in run order.
	 */
	private int caseNo = 1;
	private int testNo = 81001;
	private Connection con;
	private Statement stmt;

	public tst81001() {
		// Entries are read as driver class, URL, user name and password; an array shorter than
		// four throws before the try below.
		String list[] = Common.getList();

		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try {
			// Auto-commit keeps the driver default here, since every case only runs selects.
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

	public void execute() {
		// Each case's result set is stored here in turn; under the JDBC Statement contract,
		// running a new query on the same Statement closes the ResultSet it returned before.
		ResultSet rs = null;

		//************************************************************************
		//        Testing getObject() for tinyint
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Tinyint", "Object");
			// Each case echoes its query, runs it, prints what getObject returned, then prints
			// fixed expected text, which appears only when the query and printResult complete
			// without throwing.
			System.out.println("select a1 from min_max");
			rs = stmt.executeQuery("select a1 from min_max");
			printResult(rs);
			System.out.println("PASS if data selected is");
			// -128 and 127 are the smallest and largest tinyint values, so min_max must hold both
			// range ends for the output to match.
			System.out.println("-128");
			System.out.println("127");
			System.out.println("0");
			System.out.println("126");
			System.out.println("-126");
			System.out.println("1");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for smallint
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Smallint", "Object");
			System.out.println("select a2 from min_max");
			rs = stmt.executeQuery("select a2 from min_max");
			printResult(rs);
			System.out.println("PASS if data selected is");
			// -32768 and 32767 are the 16-bit smallint bounds.
			System.out.println("-32768");
			System.out.println("32767");
			System.out.println("0");
			System.out.println("126");
			System.out.println("-126");
			System.out.println("1");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for integer
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Integer", "Object");
			System.out.println("select a3 from min_max");
			// The trailing space in the SQL text does not change the query.
			rs = stmt.executeQuery("select a3 from min_max ");
			printResult(rs);
			System.out.println("PASS if data selected is");
			// These equal Integer.MIN_VALUE and Integer.MAX_VALUE, the 32-bit integer bounds.
			System.out.println("-2147483648");
			System.out.println("2147483647");
			System.out.println("0");
			System.out.println("126");
			System.out.println("-126");
			System.out.println("1");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for real
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Real", "Object");
			System.out.println("select a5 from min_max");
			rs = stmt.executeQuery("select a5 from min_max");
			printResult(rs);
			System.out.println("PASS if data selected is");
			// 3.4028234663852886E38 is Float.MAX_VALUE printed as a double, so this text matches
			// only if getObject returns the real as a Double; a Float would print as 3.4028235E38.
			System.out.println("-3.4028234663852886E38");
			System.out.println("3.4028234663852886E38");
			System.out.println("0.0");
			System.out.println("126.0");
			System.out.println("-126.0");
			System.out.println("1.0");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for numeric
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Numeric", "Object");
			System.out.println("select a5 from vsnum");
			// Column a5 of vsnum is read; -4322.34 is listed twice, so two rows must hold that
			// value.
			rs = stmt.executeQuery("select a5 from vsnum");
			printResult(rs);
			System.out.println("PASS if data selected is");
			System.out.println("4322.34");
			System.out.println("-4322.34");
			System.out.println("-4322.34");
			System.out.println("0");
			System.out.println("1");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for bit
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Bit", "Object");
			System.out.println("select * from jdbcbit");
			// select * makes printResult print every column of jdbcbit, and the expected null is a
			// SQL NULL value, which println shows as the text null.
			rs = stmt.executeQuery("select * from jdbcbit");
			printResult(rs);
			System.out.println("PASS if data selected is");
			System.out.println("true");
			System.out.println("false");
			System.out.println("null");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for varchar
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Varchar", "Object");
			System.out.println("select a4 from vsvrchar");
			// The varchar and char cases expect the same six strings from column a4; printResult
			// prints each String as returned, with no trimming.
			rs = stmt.executeQuery("select a4 from vsvrchar");
			printResult(rs);
			System.out.println("PASS if data selected is");
			System.out.println("12345678");
			System.out.println("abcdefgh");
			System.out.println("1234abcd");
			System.out.println("1234.567");
			System.out.println("alexgrey");
			System.out.println("3.4E+40");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for char
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("char", "Object");
			System.out.println("select a4 from vschar");
			rs = stmt.executeQuery("select a4 from vschar");
			printResult(rs);
			System.out.println("PASS if data selected is");
			System.out.println("12345678");
			System.out.println("abcdefgh");
			System.out.println("1234abcd");
			System.out.println("1234.567");
			System.out.println("alexgrey");
			System.out.println("3.4E+40");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for binary
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Binary", "Object");
			System.out.println("select fbin from testbin");
			// If getObject returns a byte[] here, printResult decodes it with the platform default
			// charset before printing, which is how the stored bytes can appear as hello.
			rs = stmt.executeQuery("select fbin from testbin");
			printResult(rs);
			System.out.println("PASS if data selected is");
			System.out.println("hello");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for varbinary
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Varbinary", "Object");
			System.out.println("select fvbin from testbin");
			rs = stmt.executeQuery("select fvbin from testbin");
			printResult(rs);
			System.out.println("PASS if data selected is");
			System.out.println("hello");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for date
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Date", "Object");
			System.out.println("select * from jdbcdate");
			// The leading null in the expected list is a row whose date is SQL NULL, printed by
			// println as null.
			rs = stmt.executeQuery("select * from jdbcdate");
			printResult(rs);
			System.out.println("PASS if data selected is");
			System.out.println("null");
			System.out.println("1-01-01");
			System.out.println("1567-11-12");
			System.out.println("1890-10-10");
			System.out.println("1990-12-25");
			System.out.println("1993-12-31");
			System.out.println("9999-12-31");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for time
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Time", "Object");
			System.out.println("select * from jdbctime");
			rs = stmt.executeQuery("select * from jdbctime");
			printResult(rs);
			System.out.println("PASS if data selected is");
			System.out.println("null");
			System.out.println("01:01:01");
			System.out.println("02:45:00");
			System.out.println("03:00:00");
			System.out.println("09:08:00");
			System.out.println("13:00:00");
			System.out.println("23:59:59");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() for timestamp
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Timestamp", "Object");
			System.out.println("select * from jdbctsmp");
			rs = stmt.executeQuery("select * from jdbctsmp");
			printResult(rs);
			System.out.println("PASS if data selected is");
			// Timestamp.toString always shows a fractional-seconds part, which is why each
			// expected value ends in .0.
			System.out.println("null");
			System.out.println("1567-11-12 10:10:10.0");
			System.out.println("1890-10-10 10:10:10.0");
			System.out.println("1990-12-25 10:10:10.0");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//        Testing getObject() by column name and by column index
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			// This case is labelled by the method under test instead of by a type conversion.
			Common.printTest("ResultSet", "getObject(int)");
			String nameValue = null;
			String columnValue = null;

			System.out.println("select a4 from vschar");
			rs = stmt.executeQuery("select a4 from vschar");
			// Only the first row is read, so the comparison below relies on both runs of the query
			// returning the same first row.
			rs.next();

			// The cast requires getObject to return a String for a4; only SQLException is caught
			// in this block.
			nameValue = (String) rs.getObject("a4");
			System.out.println("Value retrieved by name : " + nameValue);

			// Rerunning the query closes the previous result set; index 1 is a4 because it is the
			// only selected column.
			rs = stmt.executeQuery("select a4 from vschar");
			rs.next();
			columnValue = (String) rs.getObject(1);
			System.out.println("Value retrieved by column : " + columnValue);

			// Pass means both printed values are the same; nothing checks this in code.
			System.out.println("Pass if both values are " + nameValue);
			System.out.println("---------------------------------");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//                    Cleaning Up
		//************************************************************************
		try {
			// Closing the Statement also closes the last ResultSet held in rs under the JDBC
			// contract, and the connection is closed after it.
			stmt.close();
			con.close();
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
	}

	/**
	 * Prints every row and column of rs through getObject, taking the column count from the
	 * metadata and numbering columns from 1. A byte[] value becomes text with the platform default
	 * charset and is followed by a blank line; any other value, a null reference included, goes
	 * through println, so SQL NULL prints as null. SQLException goes to the caller, whose catch
	 * reports it with a FAILED status, and the cursor ends after the last row.
	 */
	public void printResult(ResultSet rs) throws SQLException {
		Object obj = new Object();
		ResultSetMetaData rmd = rs.getMetaData();
		int col = rmd.getColumnCount();

		System.out.println("The data selected after conversion is:");
		// An empty result prints only the heading line and one blank line.
		while (rs.next()) {
			for (int i = 1; i <= col; i++) {
				System.out.println("Col : " + i);
				obj = rs.getObject(i);

				if (obj instanceof byte[]) {
					String s = new String((byte[]) obj);
					System.out.println(s);
					System.out.println();
				} else
					System.out.println(obj);
			}
			System.out.println();
		}

		System.out.println();
	}

	/**
	 * Constructing the test opens the connection; execute then runs each case once in order.
	 */
	public static void main(String args[]) {
		tst81001 t = new tst81001();
		t.execute();
	}
}
