/*
 * Checks that rows read through a read-only, forward-only result set cannot be deleted or updated.
 * One connection at READ UNCOMMITTED with autocommit off queries each table in turn. It then tries
 * to delete the first row through the result set, and separately to update it. Each attempt is
 * expected to fail, and its error is printed and logged. A final rollback undoes anything that did
 * go through.
 */
package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class lkt2
{
	private String driver;
	private String url;
	private String username;
	private String password;
    private Connection con;	
	/**
	 * Each table must have an Id_Company column for the update attempt.
	 */
	private String[] tableNames= {"T1", "T2", "T3", "T4", "T5", "T6"};
	

	public void execute()
	{
		ResultSet rs= null;

		String[] list= jdbc.Common.Common.getList();
		driver= list[0];
		url= list[1];
		username= list[2];
		password= list[3];
		
		//
		// Setup logger
		//
		logWriter lw= new logWriter("lkt2log.txt");
		
    	try 
		{
			//
			// Instantiate driver & connect to database
			//
			lw.logMessage("Instantiating the driver");
			Class.forName(driver);

			lw.logMessage("Connecting to database");
			con= DriverManager.getConnection(url, username, password);
			
			lw.logMessage("Setting TIL and AutoCommit");
			con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			con.setAutoCommit(false);
			
			lw.logMessage("Connected to database");

			lw.logMessage("Creating statement");
			// The result set is read-only and forward-only. JDBC lets first(), deleteRow() and
			// updateRow() throw SQLException on such a result set, which is the failure this test
			// looks for.
			Statement st= con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			lw.logMessage();

			for(int i= 0; i < tableNames.length; i++)
			{
				lw.logMessage("Issuing query for table " + tableNames[i]);
				rs= st.executeQuery("Select * from " + tableNames[i]);

				// Each attempt has its own catch, so a failed delete still leads to the update
				// attempt and the loop goes on to the next table.
				try
				{
					System.out.println("\nTrying to delete first row of table " + tableNames[i] + " - should fail");
					lw.logMessage("Trying to delete first row of table " + tableNames[i]);
					rs.first();
					rs.deleteRow();
				}
				catch(SQLException ex)
				{
					System.out.println("Row delete failed");
					System.out.println("SQL Error code: " + ex.getErrorCode());
					lw.logMessage("Row delete failed");
					lw.logMessage("SQLState:   " + ex.getSQLState());
					lw.logMessage("Message:    " + ex.getMessage());
					lw.logMessage("Error code: " + ex.getErrorCode());
				}

				try
				{
					System.out.println("Trying to update first row of table " + tableNames[i] + " - should fail");
					lw.logMessage("Trying to update first row of table " + tableNames[i]);
					// Positions on the first row again, since the delete attempt may have moved or
					// removed the current row.
					rs.first();
					rs.updateString("Id_Company", "abcdefghi");
					rs.updateRow();
				}
				catch(SQLException ex)
				{
					System.out.println("Row update failed");
					System.out.println("SQL Error code: " + ex.getErrorCode());
					lw.logMessage("Row update failed");
					lw.logMessage("SQLState:   " + ex.getSQLState());
					lw.logMessage("Message:    " + ex.getMessage());
					lw.logMessage("Error code: " + ex.getErrorCode());
				}
				
				lw.logMessage("Closing result set");
				// Closed for each table, since the same statement runs the next query.
				rs.close();
			}

			lw.logMessage();

			lw.logMessage("Rolling back transactions");
			// Undoes any delete or update that the driver did accept.
			con.rollback();

			lw.logMessage("Closing connection");
			con.close();

			lw.logMessage("Connection closed");
			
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
		lkt2 l_lkt2= new lkt2();
		l_lkt2.execute();
	}

}
