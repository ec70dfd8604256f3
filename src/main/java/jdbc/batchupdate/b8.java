/*
 * Runs a two-connection batch check over six tables. The first connection uses READ_COMMITTED with
 * auto-commit off; for each table it batches an UPDATE and an INSERT, prints the update counts and
 * reads both changes back. The second connection uses SERIALIZABLE and then queries the updated
 * rows; any SQLException from that query is printed and the loop goes on. Both transactions are
 * rolled back at the end, so the batched changes are undone. Any other SQLException prints its
 * chain and exits with status 1.
 */
package jdbc.batchupdate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
    NAME
        b8

    ASSERTIONSTESTED
        The first connection executes a batch update containing an UPDATE
        and an INSERT.

    SQLSTATEASSERTIONSTESTED
        None

    INPUTFILESNEEDED
        None
*/

public class b8 {

 private String driver;
 private String url;
 private String username;
 private String password;
 private Connection con1;
 private Connection con2;
 ResultSet rs2;
 ResultSet rs1;
 ResultSet rs1a;
 int rowCount;
 private String [] tableNames = {"T1", "T2", "T3", "T4", "T5", "T6"};

 
 public b8() {

    // Entries are read by position: driver class, URL, user name, password.
    String [] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try {
    
        // Loading the driver class lets DriverManager resolve the URL on the next lines.
        Class.forName(driver);
        con1 =  DriverManager.getConnection(url, username, password);
        con1.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        // With auto-commit off, the batched changes stay in one open transaction until the
        // rollback below.
        con1.setAutoCommit(false);
        Statement st1 = con1.createStatement();
        System.out.println("Established first database connection...");
        con2 = DriverManager.getConnection(url, username, password);
		// The second connection asks for the strictest isolation level while it reads rows the
		// first connection has changed but not committed.
		con2.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        con2.setAutoCommit(false);
        Statement st2 = con2.createStatement();
		System.out.println("Established second database connection...");
        System.out.println("");
		
		for (int i = 0; i < tableNames.length; i++) {
			System.out.println("Executing Batch Update from connection 1 on table " + 
							   tableNames[i] + "...");
			// The batch runs in the order added, so the first update count belongs to this UPDATE
			// and the second to the INSERT. JDBC empties the batch after executeBatch, so each
			// table runs only its own two commands.
			st1.addBatch("Update " + tableNames[i] + " set default_value = 'ProgressSoftware' where " +
						 "id_criteria = 'WEB_CX'");
			st1.addBatch("insert into " + tableNames[i] + " values('Boston', 'RedSox', 'QA', 2001, " +
						 "'databaseTesting', 'SQLandRocket', " +
						 "'dbqagroup2001', 99, 1111.11, 2222.22, " + 
						 "3333.33, 4444.44, 'Thisisaverylongfield', " +
						 "5.5, 6.6, 'Haveaniceday')");

			System.out.println("Batch Update should return update counts of 1, 1.");

            // Execute batch through first connection, see if it succeeds
			
			int [] uc = st1.executeBatch();

			for (int n = 0; n < uc.length; n++) {
				System.out.println("The update counts: " + uc[n] + " " );
			}
        
			System.out.println("");
			System.out.println("Executing select query from connection 1 on table " +
							   tableNames[i] + " to verify batch update succeeded."); 
			System.out.println("This query should return ProgressSoftware.");
			// This read uses the same connection, so it sees that connection's own uncommitted
			// changes.
			rs1 = st1.executeQuery("Select default_value from " + 
				 tableNames[i] + " where id_criteria = 'WEB_CX'");

			while (rs1.next()) {
 				String s = rs1.getString("default_value");	
				System.out.println(s);
                System.out.println("");
            }

 		    rs1.close();

			System.out.println("Executing select query from connection 1 on table " +
							   tableNames[i] + " to verify batch update succeeded.");
			System.out.println("This query should return Boston RedSox.");		
			
			rs1a = st1.executeQuery("Select id_company, id_class from " +
				 tableNames[i] + " where type_class = 'QA'");

            while (rs1a.next()) {
                String a = rs1a.getString("id_company");
				String b = rs1a.getString("id_class");
				System.out.println(a + " " + b);
				System.out.println("");
			}

			rs1a.close();
			System.out.println("Executing select query from connection 2 on table " +
								tableNames[i] + "...");
			System.out.println("This statement should fail and throw an exception.");			
		
			// Execute query through second connection, see if it succeeds.
			
			try {
				// This try sits inside the loop, so a failure here is reported and the next table
				// is still processed.
				rs2 = st2.executeQuery("Select default_value from " + tableNames[i] + " where " +
																	  "id_criteria = 'WEB_CX'");

				while (rs2.next()) {
					String c1 = rs2.getString("default_value");
					System.out.println(c1);
				}

				System.out.println("Query succeeded");
				rs2.close();
			}

			catch (SQLException ex) {
				System.out.println("Select query on connection 2 failed");
				System.out.println("SQLState:   " + ex.getSQLState());
				System.out.println("Message:    " + ex.getMessage());
				System.out.println("Error code: " + ex.getErrorCode());
				System.out.println("");
			}
			
         }


		// Rollback both transactions.

		con1.rollback();
		con2.rollback();

		con1.close();
		con2.close();

     } catch (SQLException e) {
        System.out.println("SQL Exception caught:");
        // Walks the chained exceptions until getNextException returns null.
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
  * All the work happens in the constructor.
  */
 public static void main (String args[]) {
   new b8();
 }
   
}
