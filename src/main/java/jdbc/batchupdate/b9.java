/*
 * Tries a batch update against rows that another open transaction has just read, with both
 * connections at REPEATABLE_READ and auto-commit off. For each of six tables, the first connection
 * selects rows and keeps its cursor and transaction open while the second connection batches two
 * updates to one of those rows. A BatchUpdateException is printed and the loop moves on to the
 * next table. Both transactions are then rolled back and closed. Any other SQLException prints its
 * chain and exits with status 1.
 */
package jdbc.batchupdate;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/* 
	NAME
		b9

	ASSERTIONSTESTED
		The first connection opens a transaction that locks data. The second connection
		attempts to execute a batch update on the same data.  The batch update on the
		second connection should fail.
	
	SQLSTATEASSERIONSTESTED
		None

	INPUTFILESNEEDED
		None

*/

public class b9 {

 private String driver;
 private String url;
 private String username;
 private String password;
 private Connection con1;
 private Connection con2;
 ResultSet rs1;
 int rowCount;
 private String [] tableNames = {"T1", "T2", "T3", "T4", "T5", "T6"};

 public b9() {

    String [] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try {
    
        Class.forName(driver);
        con1 =  DriverManager.getConnection(url, username, password);
        // Auto-commit is off on both connections, so the rows read by the first connection stay
        // within its open transaction until the rollback below.
        con1.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		con1.setAutoCommit(false);
        Statement st1 = con1.createStatement();
        System.out.println("Established first database connection...");
		con2 = DriverManager.getConnection(url, username, password);
        con2.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        con2.setAutoCommit(false);
        Statement st2 = con2.createStatement();
        System.out.println("Established second database connection...");
        System.out.println("");
		
		for (int i = 0; i < tableNames.length; i++) {

			System.out.println("Executing Select query from connection 1 on table " + tableNames[i] + "...");
			System.out.println("This query should return WEB_PICTO13, WEB_PICTO14, WEB_PICTO15.");
			
			// Use a select on the first connection to lock some data.
			
			rs1 = st1.executeQuery("Select id_criteria from " + tableNames[i] + " where id_class = 'WEBPICT' " +
								  "and seq_field > 12 order by id_criteria");

        	// The result set is read through but closed only after the batch attempt, so the first
        	// transaction is still open when the second connection writes.
        	while (rs1.next()) {
            	String s = rs1.getString("id_criteria");
            	System.out.println(s);
				
			}
				
			System.out.println("");
			System.out.println("Executing batch update from connection 2 on table " + tableNames[i] + "...");
			System.out.println("The batch update should fail and throw an exception.");

			try {

				// Execute batch update through second connection, see if it succeeds

				st2.addBatch("Update " + tableNames[i] + " set default_value = 'ProgressSoftware' " + "where id_criteria = 'WEB_PICTO13'");
				// Both commands target WEB_PICTO13, a row the select above is expected to return.
				// If the batch runs, the second value overwrites the first.
				st2.addBatch("Update " + tableNames[i] + " set default_value = 'NuSphere' where " + "id_criteria = 'WEB_PICTO13'");
			
				// The returned counts are discarded. Only BatchUpdateException is caught here, so
				// any other SQLException from this call goes to the outer handler and ends the
				// program.
				st2.executeBatch();

		
				System.out.println("Batch update on connection 2 succeeded");
			}
			catch (BatchUpdateException b) {
				System.out.println("Batch update on connection 2 failed.");
    			System.out.println("SQLState:   " + b.getSQLState());
    			System.out.println("Message:    " + b.getMessage());
    			System.out.println("Error code: " + b.getErrorCode());
				System.out.println();
			}

			// Close the cursor.

			rs1.close();

		}

        // Rollback both transactions.

        con1.rollback();
        con2.rollback();

        con1.close();
        con2.close();
        } 

	catch (SQLException e) {
            System.out.println("SQL Exception caught:");
            // Follows the exception chain until getNextException returns null.
            while (e != null) {
                System.out.println("SQLState:   " + e.getSQLState());
                System.out.println("Message:    " + e.getMessage());
                System.out.println("Error code: " + e.getErrorCode());
                e = e.getNextException();
        }
        System.exit(1);
     } catch (Exception excp) {
        excp.printStackTrace();
        System.exit(1);
    }


 }

 /**
  * Constructing the object runs the whole test.
  */
 public static void main (String args[]) {

   new b9();
 }

}
