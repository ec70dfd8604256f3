/*
 * Opens two connections to the same database, both SERIALIZABLE with auto-commit off. For each of
 * the tables T1–T6 it reads rows on the first connection and then tries a two-statement batch
 * update of one of those rows on the second. The printed messages expect every batch to fail,
 * because the first connection's transaction, never committed inside the loop, still covers the
 * rows it read. Both transactions are rolled back at the end.
 */
package jdbc.batchupdate;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class b10 {
	private String driver;
	private String url;
	private String username;
	private String password;
	private Connection con1;
	private Connection con2;
	ResultSet rs1;
	int rowCount;
	private String[] tableNames = {"T1", "T2", "T3", "T4", "T5", "T6"};

	public b10() {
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
			// Set transaction isolation to SERIALIZABLE
			con1
					.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			con1.setAutoCommit(false);

			Statement st1 = con1.createStatement();
			System.out.println("Established first database connection...");

			// connect to database on connection2
			con2 = DriverManager.getConnection(url, username, password);
			// Set transaction isolation to SERIALIZABLE
			con2
					.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			con2.setAutoCommit(false);
			Statement st2 = con2.createStatement();

			System.out.println("Established second database connection...");
			System.out.println("");

			for (int i = 0; i < tableNames.length; i++) {
				System.out
						.println("Executing Select query from connection 1 on table "
								+ tableNames[i] + "...");
				System.out
						.println("This query should return WEB_PICTO13, WEB_PICTO14, WEB_PICTO15.");

				// The read must come before the batch, so that connection 1's open transaction has
				// selected WEB_PICTO13 when connection 2 tries to update it.
				rs1 = st1
						.executeQuery("Select id_criteria from "
								+ tableNames[i]
								+ " where id_class = 'WEBPICT' and "
								+ "seq_field > 12 order by id_criteria");
				while (rs1.next()) {
					String s = rs1.getString("id_criteria");
					System.out.println(s);
				}

				System.out.println("");
				System.out
						.println("Executing batch update from connection 2 on table "
								+ tableNames[i] + "...");
				System.out
						.println("The batch update should fail and throw an exception.");
				try {
					// Both updates target the same row, WEB_PICTO13. If the batch does succeed,
					// the second update leaves default_value as 'NuSphere' in connection 2's
					// uncommitted transaction.
					st2.addBatch("Update " + tableNames[i]
							+ " set default_value = 'ProgressSoftware' "
							+ "where id_criteria = 'WEB_PICTO13'");
					st2.addBatch("Update " + tableNames[i]
							+ " set default_value = 'NuSphere' where "
							+ "id_criteria = 'WEB_PICTO13'");
					st2.executeBatch();
					System.out.println("Batch update on connection 2 succeeded");
				} catch (BatchUpdateException b) {
					System.out.println("Batch update on connection 2 failed.");
					System.out.println("SQLState:   " + b.getSQLState());
					System.out.println("Message:    " + b.getMessage());
					System.out.println("Error code: " + b.getErrorCode());
					System.out.println("");
				} 

				// Only the result set is closed each iteration; connection 1's transaction stays
				// open across all six tables.
				rs1.close();
			}

			// Rolling back both connections undoes any change that a successful batch made.
			con1.rollback();
			con2.rollback();
			con1.close();
			con2.close();
		} catch (SQLException e) {
			SQLException ex = e;
			System.out.println("SQL Exception caught:");
	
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
		b10 ex = new b10();
	}
}
