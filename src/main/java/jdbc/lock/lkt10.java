/*
 * Checks whether a serializable read on one connection holds off an insert from a second
 * connection into the range that was read. For each table, connection 1 selects the rows with
 * seq_field = 13 and keeps that result set open while connection 2 tries to insert a matching row.
 * The outcome of each insert is printed and logged. Both transactions stay open over the whole
 * loop and are rolled back at the end, so no inserted row is kept.
 */
package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class lkt10
{
	private String driver;
	private String url;
	private String username;
	private String password;
    private Connection con1, con2;
	/**
	 * Each name is spliced straight into the SQL text, so every table must have id_company and
	 * seq_field columns.
	 */
	private String[] tableNames= {"T1", "T2", "T3", "T4", "T5", "T6"};
	
	public void execute()
	{
		// The list is read by position: 0 is the driver class, 1 the URL, 2 the user and 3 the
		// password.
		String[] list= jdbc.Common.Common.getList();
		driver= list[0];
		url= list[1];
		username= list[2];
		password= list[3];
		
		logWriter lw= new logWriter("lkt10log.txt");
		
    	try 
		{
			lw.logMessage("Instantiating the driver");
			Class.forName(driver);

			lw.logMessage("Creating database connection 1");
			con1= DriverManager.getConnection(url, username, password);
			lw.logMessage("Setting TIL and AutoCommit for connection 1");
			// Both connections use SERIALIZABLE with autocommit off, so connection 1's read stays
			// part of an open transaction while connection 2 writes.
			con1.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			con1.setAutoCommit(false);
			
			lw.logMessage("Connected to database");
			lw.logMessage("Creating statement");
			Statement st1= con1.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			lw.logMessage("Creating database connection 2");
			con2= DriverManager.getConnection(url, username, password);
			lw.logMessage("Setting TIL and AutoCommit for connection 2");
			con2.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			con2.setAutoCommit(false);
			
			lw.logMessage("Connected to database");
			lw.logMessage("Creating statement");
			Statement st2= con2.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			for(int i= 0; i < tableNames.length; i++)
			{
				lw.logMessage("Executing select query from connection 1 on table " + tableNames[i] + "...");
				System.out.println("Executing select query from connection 1 on table " + tableNames[i] + "...");
				ResultSet rs1= st1.executeQuery("Select * from " + tableNames[i] + " where seq_field = 13");
				
				lw.logMessage("Reading result set");
				int rowCount= 0;
				// The rows are counted only to read the result set through; the count is just
				// reported.
				while(rs1.next())
				{
					rowCount++;
				}
				
				lw.logMessage("Number of rows: " + rowCount);
				System.out.println("Number of rows: " + rowCount);
				
				lw.logMessage("Executing insert from connection 2 on table " + tableNames[i] + "...");
				System.out.println("Executing insert from connection 2 on table " + tableNames[i] + "...");
				System.out.println("This statement should fail...");
				// The catch is local, so a refused insert is logged and the loop moves on to the
				// next table instead of reaching the outer handler.
				try
				{
					st2.executeUpdate("Insert into " + tableNames[i] + "(id_company, seq_field) values ('qqqqqqqq', 13)");
					lw.logMessage("Insert on connection 2 succeeded");
					System.out.println("Insert on connection 2 succeeded");
				}
				catch(SQLException ex)
				{
					lw.logMessage("Insert on connection 2 failed");
					System.out.println("Insert on connection 2 failed");
					lw.logMessage("SQLState:   " + ex.getSQLState());
					lw.logMessage("Message:    " + ex.getMessage());
					lw.logMessage("Error code: " + ex.getErrorCode());
					System.out.println("Error code: " + ex.getErrorCode());
				}
 				
				lw.logMessage("Closing result set from select query");
				// The result set is closed only after the insert attempt, so the read is still
				// open while connection 2 writes.
				rs1.close();

			}

			lw.logMessage();
			lw.logMessage("Rolling back transactions");
			// Rolling back connection 2 discards any insert that did succeed, so every run starts
			// from the same data.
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
      		// Walks the chain of SQLExceptions the driver may link through getNextException and
      		// logs each one.
      		while (e != null) 
       		{
       			lw.logMessage("SQLState:   " + e.getSQLState());
       			lw.logMessage("Message:    " + e.getMessage());
       			lw.logMessage("Error code: " + e.getErrorCode());
       			System.out.println("SQL Error code: " + e.getErrorCode());
       			e = e.getNextException ();
     		}

			lw.close();
			// The log is closed first, since System.exit ends the JVM without returning here.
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
		lkt10 l_lkt10= new lkt10();
		l_lkt10.execute();
	}

}
