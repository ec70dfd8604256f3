/*
 * Runs a fixed series of checks that the database accepts a four-column index on table
 * jdbctest0002, built from two varchar columns followed by two columns of one other type, and then
 * accepts dropping that index. The constructor reads driver, URL, user name and password from
 * Common.getList, loads the driver and opens one connection with auto-commit off, plus one shared
 * Statement. execute must be called after construction, because every case runs its create and
 * drop through that statement. Each case has its own try, so a failure prints the error and the
 * run moves on to the next case. At the end execute closes the statement, rolls back and closes
 * the connection, and no commit is ever issued.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80702 {

	/**
	 * Connection settings copied from the array that Common.getList returns; they are used only
	 * inside the constructor to load the driver and open the connection.
	 */
	private String url;
	private String username;
	private String password;
	private String driver;

	/**
	 * Number of the next case to report. Each case passes it to Common.printTestNo and then
	 * increments it, so the nine cases report as 1 through 9 under testNo 80702.
	 */
	private int caseNo = 1;
	private int testNo = 80702;
	/**
	 * Set only when getConnection succeeds. If Class.forName or getConnection throws, con and stmt
	 * both stay null for the life of the object.
	 */
	private Connection con;
	/**
	 * A single Statement shared by all nine cases, reused for every create and drop, and closed
	 * once in the cleanup block at the end of execute.
	 */
	private Statement stmt;

	public tst80702() {
		// The array must hold at least four entries, in the order driver, URL, user name,
		// password. With fewer entries the assignments below throw ArrayIndexOutOfBoundsException,
		// and because they sit outside the try, that exception leaves the constructor.
		String[] list = Common.getList();

		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {
			// Loading the class by name runs its static initializer, which lets a driver that
			// registers itself become visible to DriverManager before getConnection is called.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);

			System.out.println("connected to database.");
			// With auto-commit off, work done through this connection stays uncommitted until the
			// rollback at the end of execute.
			con.setAutoCommit(false);
			stmt = con.createStatement();

		} catch (SQLException sql) {
			// A connection failure prints the SQL message, SQLState and vendor code, then a FAILED
			// status. The object is still built, with con and stmt left null.
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());

			Common.printStatus("FAILED");
		} catch (Exception e) {
			// Catches failures other than SQLException, such as ClassNotFoundException when the
			// driver class cannot be found.
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	/**
	 * Runs the nine cases in a fixed order against jdbctest0002 and then releases the connection.
	 * Results go only to standard output; the method returns nothing and lets no exception escape.
	 */
	public void execute() {
		try {
			System.out
					.println("---------------------------------------------------------------");
			System.out
					.println("Testing multicomponent indexes on Varchar and other data types:");
			System.out
					.println("---------------------------------------------------------------");

			{
				// Each case has its own block and try, so its local index strings do not clash
				// with those of the next case, and a failure in one case does not stop the cases
				// after it.
				try {
					// caseNo is read before it is incremented, so this first case prints as case 1
					// and leaves caseNo at 2.
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and Integer datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The two varchar columns come first, which makes them the leading keys of the
					// index. The drop must name the same index, mu_varchar1, so that it removes
					// exactly what the create made.
					String index1 = "Create index mu_varchar1 on jdbctest0002(ovchar,ovchar1,oint,oint1)";
					String index2 = "Drop index mu_varchar1 on jdbctest0002";
					System.out.println(index1);

					// If this create throws, control jumps to the catch and the drop is skipped.
					// PASSED for the create is printed only after the database has accepted the
					// statement.
					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and Integer datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					// If this drop throws, the create's PASSED line has already been printed, so
					// the case's output shows a passed create followed by the error details.
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					// An SQL error prints the message, SQLState and vendor code, then a plain
					// FAILED line written directly to standard output instead of through
					// Common.printStatus.
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					// If the constructor left stmt null, stmt.execute throws NullPointerException
					// and lands here, so the case prints only the exception and no status line.
					System.out.println(ex);
				}
			}

			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and SmallInt datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// Same create-then-drop shape as the first case, with osmlint and osmlint1 as
					// the trailing pair. The index name has its own suffix, so it does not clash
					// with mu_varchar1.
					String index1 = "Create index mu_varchar2 on jdbctest0002(ovchar,ovchar1,osmlint,osmlint1)";
					String index2 = "Drop index mu_varchar2 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and SmallInt datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}

			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and Float datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is ofloat and ofloat1; this is the third case, so it
					// prints as case 3.
					String index1 = "Create index mu_varchar3 on jdbctest0002(ovchar,ovchar1,ofloat,ofloat1)";
					String index2 = "Drop index mu_varchar3 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and Float datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and Real datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is oreal and oreal1, under the distinct name mu_varchar4.
					String index1 = "Create index mu_varchar4 on jdbctest0002(ovchar,ovchar1,oreal,oreal1)";
					String index2 = "Drop index mu_varchar4 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and Real datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}

			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and Numeric datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is onumeric and onumeric1, and the drop below names
					// mu_varchar5 to match.
					String index1 = "Create index mu_varchar5 on jdbctest0002(ovchar,ovchar1,onumeric,onumeric1)";
					String index2 = "Drop index mu_varchar5 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and Numeric datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}

			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and Money datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is omoney and omoney1, under the distinct name
					// mu_varchar6.
					String index1 = "Create index mu_varchar6 on jdbctest0002(ovchar,ovchar1,omoney,omoney1)";
					String index2 = "Drop index mu_varchar6 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and Money datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}

			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and Date datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is odate and odate1, under the distinct name mu_varchar7.
					String index1 = "Create index mu_varchar7 on jdbctest0002(ovchar,ovchar1,odate,odate1)";
					String index2 = "Drop index mu_varchar7 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and Date datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}

			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and Time datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is otime and otime1, under the distinct name mu_varchar8.
					String index1 = "Create index mu_varchar8 on jdbctest0002(ovchar,ovchar1,otime,otime1)";
					String index2 = "Drop index mu_varchar8 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and Time datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}

			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Varchar and Timestamp datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The last case, with otimestamp and otimestamp1 trailing. After it runs,
					// caseNo stands at 10.
					String index1 = "Create index mu_varchar9 on jdbctest0002(ovchar,ovchar1,otimestamp,otimestamp1)";
					String index2 = "Drop index mu_varchar9 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Varchar and Timestamp datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}

			// Cleanup runs only after every case, in the order statement close, rollback,
			// connection close, so the connection is released without committing anything done
			// here.
			try {
				stmt.close();
				// Because auto-commit is off and no commit is issued, this rollback discards
				// whatever uncommitted work the cases left behind.
				con.rollback();
				con.close();

			} catch (SQLException se) {
				// Only SQLException is caught here. A null stmt throws NullPointerException at
				// stmt.close, which skips the rollback and close and falls through to the outer
				// catch.
				System.out.println(se.getMessage());
			}

		} catch (Exception e) {
			// Prints the stack trace and message of anything that neither a case nor the cleanup
			// block handled.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Connects in the constructor and then runs every case; the command-line arguments are not
	 * read.
	 */
	public static void main(String[] arg) {
		new tst80702().execute();
	}

}
