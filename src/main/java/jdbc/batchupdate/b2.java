/*
 * Runs the same three batches as b1 on one connection with auto-commit off, but at READ COMMITTED
 * isolation, and its printed messages expect all three to succeed with the listed update counts.
 * The batches are six mixed statements on t1–t6, two parameterized inserts into t7 and two
 * insertdata procedure calls. For each batch it prints the counts or the BatchUpdateException
 * details, and the closing rollback discards the changes.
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

public class b2 {
	private String driver;
	private String url;
	private String username;
	private String password;
	private Connection con1;
	private Connection con2;

	int rowCount;
	
	public b2() {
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
			// Set transaction isolation to READ COMMITTED
			con1.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			// Auto-commit off keeps all three batches in one transaction, so the final rollback
			// leaves the tables as they were before the run.
			con1.setAutoCommit(false);
			Statement st1 = con1.createStatement();
			System.out.println("Established database connection...");
			System.out.println("");

			// Test Statement.executeBatch()
			System.out.println("*** Test Statement.executeBatch()");
			System.out
					.println("The batch update should succeed and return counts of 1, 1, 1, 1, 9 and 15.");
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
				// The counts line up with the commands in order: the inserts into t1 and t2 give 1
				// each, the deletes on t3 and t4 give 1 each, and the updates on t5 and t6 give 9
				// and 15. The printed expectation therefore assumes exactly those row counts in
				// the data.
				int[] uc = st1.executeBatch();
				System.out.println("Batch update succeeded.");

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
					.println("The batch update should succeed and return counts of 1, 1.");
			try {
				PreparedStatement pstmt = con1
						.prepareStatement("insert into t7 values(?,?)");
				pstmt.setInt(1, 1);
				pstmt.setInt(2, 100);
				pstmt.addBatch();
				pstmt.setInt(1, 2);
				pstmt.setInt(2, 200);
				pstmt.addBatch();
				// Returns one count per queued parameter set, expected to be 1 for each of (1,100)
				// and (2,200).
				int[] uc = pstmt.executeBatch();
				System.out.println("Batch update succeeded.");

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
					.println("The batch update should succeed and return counts of 1, 1.");
			
			try {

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
				// Each queued call binds "t7" and a pair of numbers, 3/300 and then 4/400, and is
				// expected to report one count of 1.
				int[] uc = cstmt.executeBatch();
				System.out.println("Batch update succeeded.");
				
				for (int n = 0; n < uc.length; n++)
					System.out.println("The update counts: " + uc[n] + " ");
			} catch (BatchUpdateException b) {
				System.out.println("----BatchUpdateException----");
				System.out.println("SQLState:  " + b.getSQLState());
				System.out.println("Message:  " + b.getMessage());
				System.out.println("Error Code:  " + b.getErrorCode());
				System.out.println("");
			}

			// Undoes all three batches before closing, so repeated runs meet the same data and the
			// same expected counts.
			con1.rollback();
			con1.close();
		} catch (SQLException e) {
			SQLException ex = e;
			System.out.println("SQL Exception caught:");
			// Follows getNextException so every chained error is printed, then exits with status
			// 1.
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
		b2 ex = new b2();
	}
}
