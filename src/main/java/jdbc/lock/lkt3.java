/*
 * Checks that two connections reading the same tables at READ UNCOMMITTED get the same row counts.
 * For each table, both connections open a full select before either is read. Each result set is
 * then read through and counted, and the two counts are compared and reported as pass or fail.
 * Nothing is written, so the final rollbacks only end the open transactions.
 */
package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class lkt3
{
	private String driver;
	private String url;
	private String username;
	private String password;
    private Connection con1, con2;	
	private String[] tableNames= {"T1", "T2", "T3", "T4", "T5", "T6"};
	
	public void execute()
	{
		// Declared outside the loop and reassigned for each table; each pair is closed before the
		// next query.
		ResultSet rs1= null;
		ResultSet rs2= null;

		String[] list= jdbc.Common.Common.getList();
		driver= list[0];
		url= list[1];
		username= list[2];
		password= list[3];
		
		logWriter lw= new logWriter("lkt3log.txt");
		
    	try 
		{
			lw.logMessage("Instantiating the driver");
			Class.forName(driver);

			lw.logMessage("Creating database connection 1");
			con1= DriverManager.getConnection(url, username, password);
			lw.logMessage("Setting TIL and AutoCommit for connection 1");
			con1.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			con1.setAutoCommit(false);
			
			lw.logMessage("Connected to database");
			lw.logMessage("Creating statement");
			Statement st1= con1.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			lw.logMessage();
			
			lw.logMessage("Creating database connection 2");
			con2= DriverManager.getConnection(url, username, password);
			lw.logMessage("Setting TIL and AutoCommit for connection 2");
			con2.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			con2.setAutoCommit(false);
			
			lw.logMessage("Connected to database");
			lw.logMessage("Creating statement");
			Statement st2= con2.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			lw.logMessage();

			for(int i= 0; i < tableNames.length; i++)
			{
				lw.logMessage("Executing query from connection 1 on table " + tableNames[i] + "...");
				// Both queries are issued before either is read, so the two cursors on the same
				// table are open at once.
				rs1= st1.executeQuery("Select * from " + tableNames[i]);
				lw.logMessage("Executing query from connection 2 on table " + tableNames[i] + "...");
				rs2= st2.executeQuery("Select * from " + tableNames[i]);
				
				lw.logMessage("Counting rows from connection 1...");
				int rowCount1= 0;
				// Counts by stepping to the end. An empty table gives 0 on both sides and counts
				// as a pass.
				while(rs1.next())
				{
					rowCount1++;
				}

				lw.logMessage("Counting rows from connection 2...");
				int rowCount2= 0;
				while(rs2.next())
				{
					rowCount2++;
				}
				
				lw.logMessage("Closing result set #1 (conn 1)");
				rs1.close();
				lw.logMessage("Closing result set #2 (conn 2)");
				rs2.close();
				
				// For example, 10 rows from each connection prints a pass with 10, while 10
				// against 9 prints a fail with both numbers.
				if(rowCount1 == rowCount2)
				{
					System.out.println("Test passed on table " + tableNames[i] + " - both connections read the same number of rows: " + rowCount1);
					lw.logMessage("Test passed on table " + tableNames[i] + " - both connections read the same number of rows: " + rowCount1);
				}
				else
				{
					System.out.println("Test failed on table " + tableNames[i] + " - different number of rows in each result set");
					System.out.println("Result 1: " + rowCount1 + " - result set 2: " + rowCount2);
					lw.logMessage("Test failed on table " + tableNames[i] + " - different number of rows in each result set");
					lw.logMessage("Result 1: " + rowCount1 + " - result set 2: " + rowCount2);
				}
			}

			lw.logMessage();

			lw.logMessage("Rolling back transactions");
			con1.rollback();
			con2.rollback();
			
			lw.logMessage("Closing connections");
			con1.close();
			con2.close();
			lw.logMessage("Connections closed");
			
			lw.close();
    	}
    	catch (SQLException e) 
		{
    		// Any SQLException from either connection ends the whole run here, skipping the
    		// remaining tables.
    		lw.logMessage("SQL Exception caught:");
      		while (e != null) 
       		{
       			lw.logMessage("SQLState:   " + e.getSQLState());
       			lw.logMessage("Message:    " + e.getMessage());
       			lw.logMessage("Error code: " + e.getErrorCode());
       			System.out.println("SQL Error code: " + e.getErrorCode());
       			e = e.getNextException ();
     		}

			lw.close();
			System.exit(1);
    	}
    	catch (Exception excp)
		{
			// Also catches a driver class that cannot be loaded by Class.forName.
			excp.printStackTrace();
			lw.close();
			System.exit(1);
    	}
	
	}

	public static void main(String[] args)
	{
		lkt3 l_lkt3= new lkt3();
		l_lkt3.execute();
	}

}
