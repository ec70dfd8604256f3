/*
 * Tests whether changes made on one connection through a predicate on idtkey lock rows outside
 * that predicate. Connection 1 runs at the isolation level passed in and deletes or updates every
 * row except idtkey 5. Connection 2, at READ COMMITTED, then reads, deletes or updates row 5, with
 * rollbacks between steps so each pair starts from the committed data. main runs the sequence
 * twice on one instance: first at READ COMMITTED while creating and filling the table, then at
 * REPEATABLE READ on the table left from the first run.
 */
package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class lkt11
{
	private String driver;
	private String url;
	private String username;
	private String password;
    private Connection con1, con2;
	/**
	 * The table has no drop step, so create_table must be true only when locktest does not exist
	 * yet.
	 */
	private String c_table= "create table locktest (idtkey smallint, txtdesc character(40), datloaded timestamp, primary key (idtkey))";
	private String ins1= "insert into locktest values (1, 'Desc record 1', systimestamp())";
	private String ins2= "insert into locktest values (2, 'Desc record 2', systimestamp())";
	private String ins3= "insert into locktest values (3, 'Desc record 3', systimestamp())";
	private String ins4= "insert into locktest values (4, 'Desc record 4', systimestamp())";
	private String ins5= "insert into locktest values (5, 'Desc record 5', systimestamp())";
	
	/**
	 * With the five rows from ins1 to ins5, the NE statements touch idtkey 1 to 4 and the EQ
	 * statements touch only idtkey 5.
	 */
	private String delete_ne= "delete from locktest where idtkey != 5";
	private String delete_eq= "delete from locktest where idtkey = 5";
	private String update_eq= "update locktest set datloaded = systimestamp() where idtkey = 5";
	private String update_ne= "update locktest set datloaded = systimestamp() where idtkey != 5";
	private String select_eq= "select * from locktest where idtkey = 5";
	/**
	 * One logWriter per instance, used by both execute calls that main makes.
	 */
	private logWriter lw= new logWriter("lkt11log.txt");
	
	public void execute(boolean create_table, int iso_level)
	{
		String[] list= jdbc.Common.Common.getList();
		driver= list[0];
		url= list[1];
		username= list[2];
		password= list[3];
		
    	try 
		{
			lw.logMessage("Instantiating the driver");
			Class.forName(driver);

			lw.logMessage("Creating database connection 1");
			con1= DriverManager.getConnection(url, username, password);
			lw.logMessage("Setting TIL and AutoCommit for connection 1");
			// Only connection 1 takes the level under test; connection 2 stays at READ COMMITTED
			// in every run.
			con1.setTransactionIsolation(iso_level);
			con1.setAutoCommit(false);
			
			lw.logMessage("Connected to database");
			lw.logMessage("Creating statement");
			Statement con1_stmt= con1.createStatement();

			lw.logMessage("Creating database connection 2");
			con2= DriverManager.getConnection(url, username, password);
			lw.logMessage("Setting TIL and AutoCommit for connection 2");
			con2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			con2.setAutoCommit(false);
			
			lw.logMessage("Connected to database");
			lw.logMessage("Creating statement");
			Statement con2_stmt= con2.createStatement();

			try
			{
				if(create_table)
				{
					System.out.println("Creating table");
					con1_stmt.executeUpdate(c_table);
					
					System.out.println("Inserting data into table");
					con1_stmt.executeUpdate(ins1);
					con1_stmt.executeUpdate(ins2);
					con1_stmt.executeUpdate(ins3);
					con1_stmt.executeUpdate(ins4);
					con1_stmt.executeUpdate(ins5);
					// Committed so the five rows are visible to connection 2 and survive the
					// rollbacks below.
					con1.commit();
				}
				
				System.out.println("Deleting using NE predicate");
				con1_stmt.executeUpdate(delete_ne);
				
				System.out.println("Query record not satisfying delete predicate");
				// The result set is not kept; only whether the query goes through matters.
				con2_stmt.executeQuery(select_eq);
				con2.rollback();
				
				System.out.println("Delete record not satisfying delete predicate");
				con2_stmt.executeUpdate(delete_eq);
				// Rolling back both sides drops connection 1's pending delete and any change on
				// connection 2 before the next pair.
				con1.rollback();
				con2.rollback();
				
				System.out.println("Update using NE predicate");
				con1_stmt.executeUpdate(update_ne);
				
				System.out.println("Query record not satisfying update predicate");
				con2_stmt.executeQuery(select_eq);
				con1.rollback();
				con2.rollback();
				
				System.out.println("Update using NE predicate");
				// Here connection 1's update stays pending through two connection 2 steps: the
				// delete and then the update of row 5.
				con1_stmt.executeUpdate(update_ne);
				
				System.out.println("Delete record not satisfying update predicate");
				con2_stmt.executeUpdate(delete_eq);
				con2.rollback();
				
				System.out.println("Update record not satisfying update predicate");
				con2_stmt.executeUpdate(update_eq);
				con1.rollback();
				con2.rollback();
				
				System.out.println("Deleting using NE predicate");
				con1_stmt.executeUpdate(delete_ne);
				
				System.out.println("Update record not satisfying delete predicate");
				// This last pair has no rollback of its own; the rollbacks after the try block
				// undo it.
				con2_stmt.executeUpdate(update_eq);
			}
			catch(SQLException ex)
			{
				// Any statement in the block, from either connection, lands here and skips the
				// steps after it; the rollback and close below still run.
				lw.logMessage("Locking issue exists");
				lw.logMessage("SQLState:   " + ex.getSQLState());
				lw.logMessage("Message:    " + ex.getMessage());
				lw.logMessage("Error code: " + ex.getErrorCode());
				System.out.println("Row access on connection 2 failed");
				System.out.println("SQL Error code: " + ex.getErrorCode());
			}

			lw.logMessage();
			lw.logMessage("Rolling back transactions");
			con1.rollback();
			con2.rollback();
			
			lw.logMessage("Closing connections");
			con1.close();
			con2.close();
			lw.logMessage("Connections closed");
			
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
		boolean create_table= true;
		lkt11 l_lkt11= new lkt11();
		
		l_lkt11.execute(create_table, Connection.TRANSACTION_READ_COMMITTED);
		
		create_table= false;
		// Runs with create_table false, so it depends on the table and rows committed by the first
		// call.
		l_lkt11.execute(create_table, Connection.TRANSACTION_REPEATABLE_READ);
		
	}

}
