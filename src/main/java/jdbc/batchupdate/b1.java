/*
 * Runs three batches on one connection with auto-commit off at READ UNCOMMITTED isolation: six
 * mixed inserts, deletes and updates on tables t1–t6, two parameterized inserts into t7, and two
 * calls to the insertdata procedure. Its printed messages expect every batch to fail. For each
 * batch it prints either the update counts or the BatchUpdateException details. b2 runs the same
 * batches at READ COMMITTED and expects them to succeed.
 */
package jdbc.batchupdate;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class b1 {
	private String driver;
	private String url;
	private String username;
	private String password;
	private Connection con1;
	private Connection con2;

	int rowCount;
	
	public b1() {
		String[] list = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {

			// Load the driver
			Class.forName(driver);

			// connect to database on connection1
			con1 = DriverManager.getConnection(url, username, password);
			// Set transaction isolation to READ UNCOMMITTED
			con1.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			// With auto-commit off, all three batches belong to one transaction that the closing
			// rollback undoes; with it on, each successful statement would commit and change the
			// tables on every run.
			con1.setAutoCommit(false);
			Statement st1 = con1.createStatement();
			System.out.println("Established database connection...");
			System.out.println("");

			// Test Statement.executeBatch()
			System.out.println("*** Test Statement.executeBatch()");
			System.out
					.println("The batch update should fail and throw an exception.");
			// Each test catches only BatchUpdateException, so a failed batch is reported and the
			// next test still runs; any other SQLException goes to the outer handler, which exits
			// the process.
			try {
				st1
						.addBatch("insert into t1 values('Boston', 'RedSox', 'QA', 2001, 'databaseTesting', 'SQLandRocket', 'dbqagroup2001', 99, 1111.11, 2222.22, 3333.33, 4444.44, 'Thisisaverylongfield', 5.5, 6.6, 'Haveaniceday')");
				st1
						.addBatch("insert into t2 values('Boston', 'RedSox', 'QA', 2001, 'databaseTesting', 'SQLandRocket', 'dbqagroup2001', 99, 1111.11, 2222.22, 3333.33, 4444.44, 'Thisisaverylongfield', 5.5, 6.6, 'Haveaniceday')");
				st1.addBatch("delete from t3 where id_criteria = 'WEB_CX'");
				st1.addBatch("delete from t4 where id_criteria = 'WEB_RAMPE'");
				st1
						.addBatch("update t5 set default_value = 'PSCLabs' where id_class = 'WEB080_'");
				st1
						.addBatch("update t6 set default_value = 'Progress' where id_class = 'WEBPICT'");
				// On failure a BatchUpdateException is thrown instead, so the success message and
				// the counts are skipped.
				int[] uc = st1.executeBatch();
				System.out.println("Batch update succeeded");

				for (int n = 0; n < uc.length; n++)
					System.out.println("The update counts: " + uc[n] + " ");
				System.out.println("");
			} catch (BatchUpdateException b) {
				System.out.println("----BatchUpdateException----");
				System.out.println("SQLState:   " + b.getSQLState());
				System.out.println("Message:    " + b.getMessage());
				System.out.println("Error code: " + b.getErrorCode());
				System.out.println("");
			}

			// Test PreparedStatement.executeBatch()
			System.out.println("*** Test preparedStatement.executeBatch()");
			System.out
					.println("The batch update should fail and throw an exception.");
			try {
				// The two addBatch calls queue the rows (1,100) and (2,200), using the values
				// bound at each call.
				PreparedStatement pstmt = con1
						.prepareStatement("insert into t7 values(?,?)");
				pstmt.setInt(1, 1);
				pstmt.setInt(2, 100);
				pstmt.addBatch();
				pstmt.setInt(1, 2);
				pstmt.setInt(2, 200);
				pstmt.addBatch();
				int[] uc = pstmt.executeBatch();

				for (int n = 0; n < uc.length; n++)
					System.out.println("The update counts: " + uc[n] + " ");
				System.out.println("");
			} catch (BatchUpdateException bu) {
				System.out.println("----BatchUpdateException----");
				System.out.println("SQLState:  " + bu.getSQLState());
				System.out.println("Message:  " + bu.getMessage());
				System.out.println("Error Code:  " + bu.getErrorCode());
				System.out.println("");
			} 

			// Test CallableStatement.executeBatch()
			System.out.println("*** Test CallableStatement.executeBatch()");
			System.out
					.println("The batch update should fail and throw an exception.");
			
			try {
				// Uses the JDBC call escape syntax; each call binds three arguments, "t7" and then
				// 3/300 and 4/400.
				CallableStatement cstmt = con1
						.prepareCall("{call insertdata(?, ?, ?)}");
				cstmt.setString(1, "t7");
				cstmt.setInt(2, 3);
				cstmt.setInt(3, 300);
				cstmt.addBatch();
				cstmt.setString(1, "t7");
				cstmt.setInt(2, 4);
				cstmt.setInt(3, 400);
				cstmt.addBatch();
				int[] uc = cstmt.executeBatch();
				
				for (int n = 0; n < uc.length; n++)
					System.out.println("The update counts: " + uc[n] + " ");
			} catch (BatchUpdateException b) {
				System.out.println("----BatchUpdateException----");
				System.out.println("SQLState:  " + b.getSQLState());
				System.out.println("Message:  " + b.getMessage());
				System.out.println("Error Code:  " + b.getErrorCode());
				System.out.println("");
			}

			// Discards everything the batches changed in the open transaction before the
			// connection is closed.
			con1.rollback();
			con1.close();
		} catch (SQLException e) {
			SQLException ex = e;
			System.out.println("SQL Exception caught:");
	
			// Walks the getNextException chain so every chained error is shown, then exits with
			// status 1.
			while (ex != null) {
				System.out.println("SQLState:   " + ex.getSQLState());
				System.out.println("Message:    " + ex.getMessage());
				System.out.println("Error code: " + ex.getErrorCode());
				ex = ex.getNextException();
			}
			System.exit(1);
		} catch (Exception excp) {
			excp.printStackTrace();
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		b1 ex = new b1();
	}
}
