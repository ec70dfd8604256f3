/*
 * Runs a series of ResultSet cases against three tables that must already exist, printing a
 * numbered header and a PASSED or FAILED status through Common. Each case has its own try, so one
 * failing case does not stop the rest. Cases that probe illegal calls count an SQLException as
 * PASSED and a returned value as FAILED. The cases share cursor state and must run in order: rs is
 * traversed to its end before the after-end read, the two null checks read the same row of rs1,
 * and rs2 is closed once and then probed twice.
 */
package jdbc.nondatatypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81004 {

	public static void main(String[] args) {

		// caseNo goes up once per case and gives the number printed in each header.
		int caseNo = 1;
		int testNo = 81004;

		// Entries 0 to 3 are used as the driver class, URL, user and password.
		String[] list = Common.getList();

		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;

		String driver = list[0];
		String url = list[1];
		String username = list[2];
		String password = list[3];

		try {

			// load a driver class

			Class.forName(driver);

			// get a connection object

			Connection con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");

			// create statement objects
			Statement stmt = con.createStatement();
			// One statement per result set, since running another query on the same Statement
			// would close the result set it returned earlier.
			Statement stmt1 = con.createStatement();
			Statement stmt2 = con.createStatement();

			// create a resultset object by executing the statement

			rs = stmt.executeQuery("select * from jdbcnum");
			rs1 = stmt1.executeQuery("select * from jdbcnull1");
			rs2 = stmt2.executeQuery("select a1 from min_max");

			Common.printTest("ResultSet methods");
			System.out.println("The query : select * from jdbcnum");
			System.out.println("The query : select * from jdbcnull1");
			System.out.println("The query : select * from min_max");

			// cursorName

			try {
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("ResultSet","getCursorName()");
				// On success the cursor name is only printed; no status line follows.
				Common.printOut(rs.getCursorName());
			} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("FAILED");
			} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}

			// getString before next

			try {
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("ResultSet","next() - apply getXXX before next()");
				// The cursor is still before the first row, so this read must throw; getting a
				// value falls through to FAILED.
				Common.printOut(rs.getString(1));
				Common.printStatus("FAILED");
			} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("PASSED");
			} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}

			// next() resultset traversal

			try {
				int i  = 0;
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("ResultSet","next() - resultSet traversal");
				// Counts rows until next returns false, which leaves the cursor after the last row
				// for the following case; jdbcnum is expected to hold exactly 8 rows.
				while (rs.next()) {
					System.out.println("Row : " + ++i);
				}
				Common.printPassIf(8);
				if (i == 8) {
					Common.printStatus("PASSED");
				}
				else {
					Common.printStatus("FAILED");
					System.out.println("No. of rows traversed : " + i);
				}
			} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("FAILED");
			} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}

			// getString() after next() has returned false


			try {
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("ResultSet","next() - apply getX method after the next() method returns false - this should raise an SQLException");
				// rs is past its last row here, so this read must throw.
				Common.printOut(rs.getString(1));
				Common.printStatus("FAILED");
			} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("PASSED");
			} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}

//			wasNull() - when using rs.getString() method after initialisation

			try {
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("ResultSet","wasNull()");
				System.out.println("Performing rs1.next()..");
				// The result of next is not checked; if jdbcnull1 has no rows, the read below
				// throws and the case is FAILED. Column 1 of the first row is expected to be
				// non-null.
				rs1.next();
				System.out.println("Using rs.getString(1)..");
				Common.printOut(rs1.getString(1));
				boolean chknull = rs1.wasNull();
				System.out.println("rs.wasNull() :" + chknull);
				if(chknull) {
					Common.printStatus("FAILED");
				}
				else {
					Common.printStatus("PASSED");
				}
			} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("FAILED");
			} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}

//			wasNull() - when using rs.getString() method on the second column

			try {
				// Reads the same rs1 row that the previous case moved to, so it depends on that
				// case running first. Column 2 is expected to be NULL, so wasNull returning true
				// means PASSED. No printTest header is printed for this case.
				Common.printTestNo(caseNo++,testNo);
				System.out.println("Using rs.getString(2)..");
				Common.printOut(rs1.getString(2));
				boolean chknull = rs1.wasNull();
				System.out.println("rs.wasNull() :" + chknull);
				if(chknull) {
					Common.printStatus("PASSED");
				}
				else {
					Common.printStatus("FAILED");
				}
			} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("FAILED");
			} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}

//			close() - next() after close

			try {
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("ResultSet","close() - trying next() after close()");
				// rs2 is closed without ever being read; this case and the two after it rely on it
				// staying closed.
				rs2.close();
				rs2.next();
				Common.printStatus("FAILED");
				} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("PASSED");
				} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}

//			close() - getX() after close

			try {
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("ResultSet","close() - trying getString() after close()");
				Common.printOut(rs2.getString(1));
				Common.printStatus("FAILED");
				} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("PASSED");
				} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}

//			close() - getMetaData() after close

			try {
				Common.printTestNo(caseNo++,testNo);
				Common.printTest("ResultSet","close() - trying getMetaData() after close()");
				// Metadata from a closed result set is expected to throw; any returned object
				// counts as FAILED.
				System.out.println("The metadata : " + rs2.getMetaData());
				Common.printStatus("FAILED");
				} catch (SQLException sql) {
				System.out.println(sql.getMessage());
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				Common.printStatus("PASSED");
				} catch (Exception e) {
				System.out.println(e);
				Common.printStatus("FAILED");
			}


		} catch (SQLException sql) {
			// Reached when loading the driver, connecting, creating a statement or running one of
			// the three queries fails; every case after the failing point is skipped.
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

	} // end of main

} // end of class
