/*
 * Runs a fixed series of checks that the database accepts a four-column index on jdbctest0002,
 * built from the integer columns oint and oint1 followed by two columns of one other type, and
 * then accepts dropping that index. The constructor takes the connection settings from
 * Common.getList, loads the driver and opens a connection with auto-commit off, plus one Statement
 * that all eight cases share. Each case creates and then drops its own index inside its own try,
 * so one failure does not stop the rest. Once all cases are done, execute closes the statement,
 * rolls back and closes the connection without committing.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80703 {

	/**
	 * Connection settings taken from the first four entries of Common.getList; nothing outside the
	 * constructor reads them.
	 */
	private String url;
	private String username;
	private String password;
	private String driver;

	/**
	 * Next case number to print. It is incremented after each use, so the eight cases show as 1
	 * through 8 under testNo 80703.
	 */
	private int caseNo = 1;
	private int testNo = 80703;
	/**
	 * Left null if loading the driver or connecting fails, in which case every later use of con or
	 * stmt throws NullPointerException.
	 */
	private Connection con;
	/**
	 * The one Statement used by every create and drop; it is closed only in the cleanup block of
	 * execute.
	 */
	private Statement stmt;

	public tst80703() {
		// Needs at least four array entries, read by position as driver, URL, user name and
		// password. A shorter array throws before the try is reached.
		String[] list = Common.getList();

		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {
			// Loads the driver class so that a driver which registers itself with DriverManager is
			// known before the connection is requested.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);

			System.out.println("connected to database.");
			// Auto-commit off keeps everything done through this connection uncommitted, leaving
			// the final rollback to decide its fate.
			con.setAutoCommit(false);
			stmt = con.createStatement();

		} catch (SQLException sql) {
			// On failure the message, SQLState and vendor code are printed along with a FAILED
			// status, and construction still completes with con and stmt null.
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());

			Common.printStatus("FAILED");
		} catch (Exception e) {
			// Catches anything other than SQLException, for example a driver class that cannot be
			// loaded.
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	/**
	 * Runs the eight cases in order on jdbctest0002 through the shared statement, then releases
	 * the connection. All results are printed; nothing is returned or thrown.
	 */
	public void execute() {
		try {
			System.out
					.println("---------------------------------------------------------------");
			System.out
					.println("Testing multicomponent indexes on Integer and other data types:");
			System.out
					.println("---------------------------------------------------------------");

			{
				// The case is wrapped in its own try so that an error reports for this case alone
				// and the next case still runs.
				try {
					// Prints as case 1 and leaves caseNo at 2; each later case adds one in the
					// same way.
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Integer and SmallInt datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// oint and oint1 lead the key, followed by osmlint and osmlint1. The drop must
					// name mu_int2 to remove exactly this index.
					String index1 = "Create index mu_int2 on jdbctest0002(oint,oint1,osmlint,osmlint1)";
					String index2 = "Drop index mu_int2 on jdbctest0002";
					System.out.println(index1);

					// A failed create goes straight to the catch, skipping both the PASSED print
					// and the drop for this case.
					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Integer and SmallInt datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					System.out.println(index2);
					// A failure here is reported after the create's PASSED line, so the output
					// shows which of the two steps failed.
					stmt.execute(index2);

					System.out.print("Drop index :");
					Common.printStatus("PASSED");
				} catch (SQLException sqlex) {
					// An SQL error prints the message, SQLState and vendor code, then a bare
					// FAILED line sent straight to standard output.
					System.out.println("Message : " + sqlex.getMessage());
					System.out.println("SQLState: " + sqlex.getSQLState());
					System.out.println("Vendor  : " + sqlex.getErrorCode());
					System.out
							.println("FAILED");
				} catch (Exception ex) {
					// Reached by non-SQL errors, such as the NullPointerException thrown when the
					// constructor could not set stmt.
					System.out.println(ex);
				}
			}

			{
				try {
					Common.printTestNo(caseNo++, testNo);

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Create multi component index on Integer and Float datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is ofloat and ofloat1; as the second case it prints as
					// case 2.
					String index1 = "Create index mu_int3 on jdbctest0002(oint,oint1,ofloat,ofloat1)";
					String index2 = "Drop index mu_int3 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Integer and Float datatypes");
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
							.println("Create multi component index on Integer and Real datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is oreal and oreal1, under its own name, mu_int4.
					String index1 = "Create index mu_int4 on jdbctest0002(oint,oint1,oreal,oreal1)";
					String index2 = "Drop index mu_int4 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Integer and Real datatypes");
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
							.println("Create multi component index on Integer and Numeric datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is onumeric and onumeric1, and the matching drop names
					// mu_int5.
					String index1 = "Create index mu_int5 on jdbctest0002(oint,oint1,onumeric,onumeric1)";
					String index2 = "Drop index mu_int5 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Integer and Numeric datatypes");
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
							.println("Create multi component index on Integer and Money datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is omoney and omoney1, under its own name, mu_int6.
					String index1 = "Create index mu_int6 on jdbctest0002(oint,oint1,omoney,omoney1)";
					String index2 = "Drop index mu_int6 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Integer and Money datatypes");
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
							.println("Create multi component index on Integer and Date datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is odate and odate1, under its own name, mu_int7.
					String index1 = "Create index mu_int7 on jdbctest0002(oint,oint1,odate,odate1)";
					String index2 = "Drop index mu_int7 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Integer and Date datatypes");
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
							.println("Create multi component index on Integer and Time datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The trailing pair is otime and otime1, under its own name, mu_int8.
					String index1 = "Create index mu_int8 on jdbctest0002(oint,oint1,otime,otime1)";
					String index2 = "Drop index mu_int8 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Integer and Time datatypes");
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
							.println("Create multi component index on Integer and Timestamp datatypes");
					System.out
							.println("-----------------------------------------------------------------");

					// The final case, with otimestamp and otimestamp1 trailing. It prints as case
					// 8 and leaves caseNo at 9.
					String index1 = "Create index mu_int9 on jdbctest0002(oint,oint1,otimestamp,otimestamp1)";
					String index2 = "Drop index mu_int9 on jdbctest0002";
					System.out.println(index1);

					stmt.execute(index1);
					System.out.print("Create index :");
					Common.printStatus("PASSED");

					System.out
							.println("-----------------------------------------------------------------");
					System.out
							.println("Drop multi component index on Integer and Timestamp datatypes");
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

			// Runs once, after all cases: the statement is closed first, then the transaction is
			// rolled back, then the connection is closed.
			try {
				stmt.close();
				// No commit is ever issued, so this rollback discards all uncommitted work from
				// the run.
				con.rollback();
				con.close();

			} catch (SQLException se) {
				// Only SQLException is handled here. A NullPointerException from a null stmt skips
				// the rollback and close and goes to the outer catch.
				System.out.println(se.getMessage());
			}

		} catch (Exception e) {
			// Last-resort handler that prints the stack trace and message for any exception not
			// caught earlier in execute.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Builds the test, which opens the connection, and runs all eight cases; the arguments are
	 * ignored.
	 */
	public static void main(String[] arg) {
		new tst80703().execute();
	}

}
