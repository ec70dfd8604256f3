/*
 * Connects to a database using settings from a shared helper, then runs twelve checks in a fixed
 * order on one connection. Each check rebuilds small tables, runs one SELECT, and prints what
 * ResultSetMetaData.isNullable reports for each result column beside an expected value. The values
 * are the JDBC constants 0 (columnNoNulls), 1 (columnNullable) and 2 (columnNullableUnknown). All
 * cases reuse the table names L, R and T1, so each first drops what earlier cases may have left
 * and creates its own layout. Each case catches its own SQLException, so one failure does not stop
 * the rest, and nothing compares actual with expected values; the printed output must be read.
 */
package jdbc.nullability;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class OE00166071 {
	/**
	 * Set once by the constructor and closed at its end; each case method takes the connection as
	 * a parameter that shadows this field.
	 */
	Connection con = null;

	// Constant for the JDBC driver class
	private final static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

	/**
	 * MAIN.
	 */
	public static void main(String[] args) throws ClassNotFoundException {
		// Prints a banner, runs every case by constructing the object, and then prints a
		// completion line. The completion line appears even if construction fails.
		System.out.println("Test OE00166071 started.");
		System.out.println("");
		System.out.println("This repro shows a server bug with nullability.");
		System.out.println("The ResultSetMetaData comes directly from the server");
		System.out.println("via the describe message.  The driver does not change");
		System.out.println("the values that it receives from the server.  To confirm");
		System.out.println("this, check the message dumps that are generated from this");
		System.out.println("code.  Look at the describe reply in the send file.  The");
		System.out.println("nullibiilty fields are called flags in the dump.");
		System.out.println();

		try {
			// All work happens inside the constructor, so creating the instance is the whole run
			// and the object itself is discarded.
			new OE00166071();
		} catch (Throwable t) {
			// Any Throwable escaping the constructor, including ClassNotFoundException for a
			// missing driver, ends up here; a throwable with a null message is swallowed without
			// output.
			if (t.getMessage() != null) {
				System.err.println(t.getMessage());
			}
		}
		System.out.println();
		System.out.println("Test OE00166071 completed.");
	}

	/**
	 * Constructor.
	 * 
	 * @throws ClassNotFoundException
	 */
	public OE00166071() throws ClassNotFoundException {
		try {
			// The first four entries of the returned array are read by position as driver class,
			// URL, user name and password, so the array must hold at least four elements.
			String[] list = Common.getList();
			String driver = list[0];
			String url = list[1];
			String username = list[2];
			String password = list[3];
			// Loads the driver class named by the helper before DriverManager is asked for a
			// connection. If loading fails, ClassNotFoundException passes out to main rather than
			// to the SQLException handler below.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			// With auto-commit on, each CREATE and DROP takes effect at once, so a later case sees
			// the tables an earlier case left.
			con.setAutoCommit(true);
			// The order matters only for cleanup. Cases 01 and 02 leave L and R behind, and from
			// case 03 on each case drops L, R and T1 before creating T1, so later cases start
			// without those leftovers.
			case01(con);
			case02(con);
			case03(con);
			case04(con);
			case05(con);
			case06(con);
			case07(con);
			case08(con);
			case09(con);
			case10(con);
			case11(con);
			case12(con);
			// Reached only when no SQLException escapes; each case handles its own, so in practice
			// only a failed connect or setAutoCommit skips this close.
			con.close();
		} catch (SQLException ex) {
			// Reports the vendor error code and message of a failure outside the cases, such as a
			// refused connection.
			System.err.println("Unexpection exception number = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 01.
	 */
	private void case01(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// Left outer join: for an L row with no match, every R column comes back null, so R.C3 is
		// expected to be nullable even though its table column is NOT NULL, while L.C1 from the
		// preserved side stays 0.
		String sql = "SELECT L.C1, R.C2, R.C3 FROM L LEFT OUTER JOIN R ON L.C1 =R.C1";
		try {
			System.out.println();
			System.out.println("Case 01:  Setting up database ...");

			stmt = con.createStatement();
			// Each DROP sits in its own empty catch so that a table that does not exist yet, as on
			// a first run, does not abort setup; the next DROP still runs.
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			// The tables stay empty; only the column metadata matters, which the driver reports
			// without any row being fetched.
			stmt.executeUpdate("CREATE TABLE L (C1 INT NOT NULL)");
			stmt.executeUpdate("CREATE TABLE R (C1 INT NOT NULL, C2 INT, C3 INT NOT NULL)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			// Nullability is read from the metadata of the open result set; column indexes start
			// at 1 and follow the select-list order.
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 1.");
			rs.close();
			stmt.close();

			System.out.println("Case 01.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case01 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 02.
	 */
	private void case02(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// Same join shape as case 01 but with all four table columns NOT NULL: both L columns
		// should report 0, and R.C22 should report 1 only because of the outer join.
		String sql = "SELECT L.C11, L.C12, R.C22 FROM L LEFT OUTER JOIN R ON L.C11 =R.C21";
		try {
			System.out.println();
			System.out.println("Case 02:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			stmt.executeUpdate("CREATE TABLE L (C11 INTEGER NOT NULL, C12 INTEGER NOT NULL)");
			stmt.executeUpdate("CREATE TABLE R (C21 INTEGER NOT NULL, C22 INTEGER NOT NULL)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 0.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 1.");
			rs.close();
			stmt.close();

			System.out.println("Case 02.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case02 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 03.
	 */
	private void case03(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// Casts: CAST(NULL) is always null so expected 1; casting the literal 4 or the NOT NULL
		// column C1 cannot yield null, so both are expected 0.
		String sql = "SELECT T1.C1, CAST(NULL AS INTEGER) C2, CAST(4 AS INTEGER) C3, CAST(T1.C1 AS INTEGER) C4 FROM T1";
		try {
			System.out.println();
			System.out.println("Case 03:  Setting up database ...");

			stmt = con.createStatement();
			try {
				// L and R are dropped here too, though this case only uses T1, so the earlier join
				// tables do not persist past this point.
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			stmt.executeUpdate("CREATE TABLE T1 (C1 INTEGER NOT NULL, C2 INTEGER NOT NULL)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 0.");
			System.out.println("  ResultSet column4 nullibility = " + rsmd.isNullable(4) + ".  Should be 0.");
			rs.close();
			stmt.close();

			System.out.println("Case 03.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case03 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 04.
	 */
	private void case04(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// NULLIF returns null when its two arguments are equal: nullif(1,1) is always null
		// (expected 1), nullif(1,2) always yields 1 (expected 0), and nullif(T1.C1,T1.C2) is null
		// whenever the two columns match (expected 1).
		String sql = "SELECT T1.C1, nullif(1,1) C2, nullif(1,2) C3, nullif(T1.C1,T1.C2) C4 FROM T1";
		try {
			System.out.println();
			System.out.println("Case 04:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			stmt.executeUpdate("CREATE TABLE T1 (C1 INTEGER NOT NULL, C2 INTEGER NOT NULL)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 0.");
			System.out.println("  ResultSet column4 nullibility = " + rsmd.isNullable(4) + ".  Should be 1.");
			rs.close();
			stmt.close();

			System.out.println("Case 04.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case04 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 05.
	 */
	private void case05(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// C2 is created nullable in this case, so FLOOR(T1.C2) inherits nullability (expected 1),
		// while FLOOR(4.5) on a constant never yields null (expected 0).
		String sql = "SELECT T1.C1, T1.C2, FLOOR(T1.C2) C3,  FLOOR(4.5) C4 FROM T1";
		try {
			System.out.println();
			System.out.println("Case 05:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			// From here on T1.C2 has no NOT NULL, unlike cases 03 and 04; the expected value for
			// column 2 changes from 0 to 1 accordingly.
			stmt.executeUpdate("CREATE TABLE T1 (C1 INTEGER NOT NULL, C2 INTEGER)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 1.");
			System.out.println("  ResultSet column4 nullibility = " + rsmd.isNullable(4) + ".  Should be 0.");
			rs.close();
			stmt.close();

			System.out.println("Case 05.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case05 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 06.
	 */
	private void case06(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// EXP over the nullable C2; the third column has no alias, and its expected value 1
		// follows from its nullable argument.
		String sql = "SELECT T1.C1, T1.C2, EXP(T1.C2) FROM T1";
		try {
			System.out.println();
			System.out.println("Case 06:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			stmt.executeUpdate("CREATE TABLE T1 (C1 INTEGER NOT NULL, C2 INTEGER)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 1.");
			rs.close();
			stmt.close();

			System.out.println("Case 06.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case06 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 07.
	 */
	private void case07(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// Same check as case 06 using CEILING: a null C2 gives a null result, so the unaliased
		// third column is expected to be nullable.
		String sql = "SELECT T1.C1, T1.C2, CEILING(T1.C2) FROM T1";
		try {
			System.out.println();
			System.out.println("Case 07:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			stmt.executeUpdate("CREATE TABLE T1 (C1 INTEGER NOT NULL, C2 INTEGER)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 1.");
			rs.close();
			stmt.close();

			System.out.println("Case 07.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case07 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 08.
	 */
	private void case08(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// C1 is a NOT NULL VARCHAR(10) here. LEFT(C1, 4) is expected 0, while LEFT(C1, -2), with a
		// negative length, is expected to report 2, columnNullableUnknown.
		String sql = "SELECT T1.C1, T1.C2, LEFT(C1, 4) C3,  LEFT(C1, -2) C4 FROM T1";
		try {
			System.out.println();
			System.out.println("Case 08:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			// C1 changes type from INTEGER to VARCHAR so that the string functions in this case
			// and the next accept it.
			stmt.executeUpdate("CREATE TABLE T1 (C1 VARCHAR(10) NOT NULL, C2 INTEGER)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 0.");
			System.out.println("  ResultSet column4 nullibility = " + rsmd.isNullable(4) + ".  Should be 2.");
			rs.close();
			stmt.close();

			System.out.println("Case 08.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case08 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 09.
	 */
	private void case09(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// INSERT(source, start, length, text) on the NOT NULL C1: start 1 with length 3 is
		// expected 0, start 0 is expected 1, and a negative length of -3 is expected 2, unknown.
		String sql = "SELECT T1.C1, T1.C2, INSERT(C1, 1, 3, 'xx') C3,  INSERT(C1, 0, 3, 'xx') C4, INSERT(C1, 2, -3, 'xx') C5 FROM T1";
		try {
			System.out.println();
			System.out.println("Case 09:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			stmt.executeUpdate("CREATE TABLE T1 (C1 VARCHAR(10) NOT NULL, C2 INTEGER)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 0.");
			System.out.println("  ResultSet column4 nullibility = " + rsmd.isNullable(4) + ".  Should be 1.");
			// Five columns are checked here; isNullable(5) exists only because the select list has
			// five entries.
			System.out.println("  ResultSet column5 nullibility = " + rsmd.isNullable(5) + ".  Should be 2.");
			rs.close();
			stmt.close();

			System.out.println("Case 09.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case09 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 10.
	 */
	private void case10(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// COALESCE returns its first non-null argument; since C1 is NOT NULL the result can never
		// be null, so it is expected 0 even though C2 is nullable.
		String sql = "SELECT T1.C1, T1.C2, COALESCE(C1, C2) C3 FROM T1";
		try {
			System.out.println();
			System.out.println("Case 10:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			stmt.executeUpdate("CREATE TABLE T1 (C1 INTEGER NOT NULL, C2 INTEGER)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 0.");
			rs.close();
			stmt.close();

			System.out.println("Case 10.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case10 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 11.
	 */
	private void case11(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// The CASE can return either C1 or the nullable C2, so the combined column is expected to
		// be nullable (1).
		String sql = "SELECT T1.C1, T1.C2, CASE WHEN ( T1.C1 = T1.C2) THEN T1.C1 ELSE T1.C2 END C3 FROM T1";
		try {
			System.out.println();
			System.out.println("Case 11:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			stmt.executeUpdate("CREATE TABLE T1 (C1 INTEGER NOT NULL, C2 INTEGER)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 1.");
			rs.close();
			stmt.close();

			System.out.println("Case 11.  done.");

		} catch (SQLException ex) {
			System.err.println("Unexpection exception Case11 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * Case 12.
	 */
	private void case12(Connection con) {
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// RAND() takes no column input and always produces a value, so it is expected 0 no matter
		// how T1 is declared.
		String sql = "SELECT T1.C1, T1.C2, RAND() C3 FROM T1";
		try {
			System.out.println();
			System.out.println("Case 12:  Setting up database ...");

			stmt = con.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE L");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE R");
			} catch (SQLException ex) {
			}
			try {
				stmt.executeUpdate("DROP TABLE T1");
			} catch (SQLException ex) {
			}
			// Last case: it leaves T1 in place, while L and R stay dropped when the run ends.
			stmt.executeUpdate("CREATE TABLE T1 (C1 INTEGER NOT NULL, C2 INTEGER)");

			System.out.println("  SQL = " + sql);
			rs = stmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			System.out.println("  ResultSet column1 nullibility = " + rsmd.isNullable(1) + ".  Should be 0.");
			System.out.println("  ResultSet column2 nullibility = " + rsmd.isNullable(2) + ".  Should be 1.");
			System.out.println("  ResultSet column3 nullibility = " + rsmd.isNullable(3) + ".  Should be 0.");
			rs.close();
			stmt.close();

			System.out.println("Case 12.  done.");

		} catch (SQLException ex) {
			// Prints the error code of a failure in this case only; rs and stmt are not closed on
			// this path, and the constructor then goes on to close the connection.
			System.err.println("Unexpection exception Case12 = " + ex.getErrorCode());
			System.err.println(ex.getMessage());
		}
	}
}
