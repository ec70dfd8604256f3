/*
 * Checks whether an uncommitted update on one connection blocks reads from another. For each
 * table, connection 1 adds one to seq_field in every row without committing. Connection 2, at READ
 * COMMITTED, then selects the whole table, and the row count or the SQLException is printed and
 * logged. Connection 1's updates stay pending across all six tables until the final rollback,
 * which undoes every increment.
 */
package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class lkt4
{
	private String driver;
	private String url;
	private String username;
	private String password;
    private Connection con1, con2;	
	private String[] tableNames= {"T1", "T2", "T3", "T4", "T5", "T6"};
	
	public void execute()
	{
		String[] list= jdbc.Common.Common.getList();
		driver= list[0];
		url= list[1];
		username= list[2];
		password= list[3];
		
		logWriter lw= new logWriter("lkt4log.txt");
		
    	try 
		{
			lw.logMessage("Instantiating the driver");
			Class.forName(driver);

			lw.logMessage("Creating database connection 1");
			con1= DriverManager.getConnection(url, username, password);
			lw.logMessage("Setting TIL and AutoCommit for connection 1");
			con1.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			con1.setAutoCommit(false);
			
			lw.logMessage("Connected to database");
			lw.logMessage("Creating statement");
			// Connection 1's statement is updatable because it runs the updates; connection 2's is
			// read-only because it only selects.
			Statement st1= con1.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			lw.logMessage();
			
			lw.logMessage("Creating database connection 2");
			con2= DriverManager.getConnection(url, username, password);
			lw.logMessage("Setting TIL and AutoCommit for connection 2");
			con2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			con2.setAutoCommit(false);
			
			lw.logMessage("Connected to database");
			lw.logMessage("Creating statement");
			Statement st2= con2.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			lw.logMessage();

			for(int i= 0; i < tableNames.length; i++)
			{
				lw.logMessage("Executing update query from connection 1 on table " + tableNames[i] + "...");
				// No commit follows, so from here on every row of this table holds connection 1's
				// pending change.
				st1.executeUpdate("Update " + tableNames[i] + " set seq_field=seq_field+1");
				
				lw.logMessage("Executing select query from connection 2 on table " + tableNames[i] + "...");
				System.out.println("Table " + tableNames[i] + " locked - select query should fail...");
				// The failure is caught for each table, so one refused select does not stop the
				// rest of the tables.
				try
				{
					ResultSet rs2= st2.executeQuery("Select * from " + tableNames[i]);
					
					int rowCount= 0;
					while(rs2.next())
					{
						rowCount++;
						// Prints each row number as it is read, which shows how far a read got
						// before any stall or error.
						System.out.println("Row " + rowCount + "...");
					}
					System.out.println("Select query succeeded - rowcount: " + rowCount);
					lw.logMessage("Select query succeeded - rowcount: " + rowCount);
					rs2.close();
				}
				catch(SQLException ex)
				{
					System.out.println("Select query failed");
					System.out.println("SQL Error code: " + ex.getErrorCode());
					lw.logMessage("Select query failed");
					lw.logMessage("SQLState:   " + ex.getSQLState());
					lw.logMessage("Message:    " + ex.getMessage());
					lw.logMessage("Error code: " + ex.getErrorCode());
				}
			}

			lw.logMessage();

			lw.logMessage("Rolling back transactions");
			// Rolling back connection 1 restores every seq_field that was incremented above.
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
			excp.printStackTrace();
			lw.close();
			System.exit(1);
    	}
	
	}

	public static void main(String[] args)
	{
		lkt4 l_lkt4= new lkt4();
		l_lkt4.execute();
	}

}
