/*
 * Connects with auto-commit turned off, queries ext_vbinjdbc and prints two metadata values for
 * each returned column: display size and precision. Each test is followed by the expected figures
 * for columns 1 and 2. Both tests share one try block, so an exception in the first skips the
 * second.
 */
package jdbc.rsmetadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
 * Test case for ResultSetMetaData on extended types.
 */

public class tst81103 {

	private String url;
	private String username;
	private String password;
	private String driver;

	private int caseNo = 1;
	private int testNo = 81103;

	private Connection con;
	private Statement stmt;

	public tst81103() {

		String list[] = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			// Auto-commit is off for every statement made later on this connection, including the
			// query in execute.
			con.setAutoCommit(false);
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
			ResultSet rs = stmt.executeQuery("select * from ext_vbinjdbc");
			System.out.println("The query : select * from ext_vbinjdbc");
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnTotal = rsmd.getColumnCount();

			Common.printTest("ResultSetMetaData methods");

			// Test #1: test getColumnDisplaySize(int columnIndex)
			Common.printTestNo(caseNo++, testNo);
			System.out.println("\n---Testing getColumnDisplaySize for extended type -------");
			// Loops over the 1-based column indices and prints every column. The expected text
			// covers only columns 1 and 2, so any further columns have no stated expectation.
			for (int i = 1; i <= columnTotal; i++)
				Common.printOut("\nDisplay width col no " + i + ": " + rsmd.getColumnDisplaySize(i));
			System.out.println("\n Pass if col 1 = 65504 and col 2 = 10");

			// Test #2: test getPrecision(int columnIndex)
			Common.printTestNo(caseNo++, testNo);
			System.out.println("\n---Testing getPrecision for extended type -------");
			for (int i = 1; i <= columnTotal; i++)
				Common.printOut("\nPrecision col "+ i + ": " +rsmd.getPrecision(i));
			System.out.println("\n Pass if precision for col 1 = 32752 and col 2 = 10 ");

		}catch (SQLException sqlex) {
			// Reached by a failing query or metadata call, or by a failure in either test, since
			// they share this try. A null stmt from a failed constructor instead reaches the
			// generic catch, which prints Error.
			Common.printStatus("FAILED");
			System.out.println(sqlex.getMessage());
		} catch (Exception ex) {
			System.out.println("Error");
		}

	}

	public static void main(String[] arg) {
		new tst81103().execute();
	}

}
