/*
 * Exercises boolean binding for a bit column through PreparedStatement. The constructor opens a
 * connection and one shared Statement from the settings Common supplies, and execute then runs
 * insert, select, update, filtered select and delete against table bitt, printing each result
 * beside the output expected for a pass. Each step works on the rows the previous steps left, so
 * their order matters. A second case creates a numeric table but inserts nothing, and the run ends
 * by closing the statement, rolling back and closing the connection.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst80904
{
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented at each printTestNo call, so the bit case prints as case 1 and the numeric
	 * case as case 2.
	 */
	private int caseNo = 1;
	private int testNo = 80904;
	private Connection con;
	private Statement stmt;

	public tst80904()
	{
		// Entries are used by position: 0 is the driver class, 1 the URL, 2 the user name and 3
		// the password.
		String[] list = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try
		{
			// The driver class is loaded before DriverManager is asked for a connection.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
		}
		catch(SQLException sql)
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			// Neither catch rethrows, so on failure the constructor returns normally and con and
			// stmt are left null.
			Common.printStatus("FAILED");
		}
		catch(Exception e)
		{
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	} 

	public void execute()
	{
		try
		{

		//TestNo=80904, Test the setboolean 
			Common.printTestNo(caseNo++, testNo);

		//Test the bit data type ....

		// to drop bitt table in case it exists
			try
			{
				// The drop has its own try with an empty catch, so a missing table does not stop
				// the run before the create.
				stmt.execute("drop table bitt");
			}
			catch(SQLException se){}

			System.out.println("Create table bitt(a1 bit) AREA \"washington\"");
			stmt.execute("create table bitt(a1 bit) AREA \"washington\"");
			System.out.println();
			

			System.out.println("Testing insertion of bit data type");
			System.out.println("--------------------------------------");
// start test with prepared statement
			PreparedStatement prepare = con.prepareStatement("insert into bitt values (?)");
//Inserting data with prepared statement	


			try
			{
				System.out.println("insert into bitt values(0)");
				
				boolean setty=false;

				// The same prepare object serves both inserts, and each setBoolean call replaces
				// the value held for parameter 1.
				prepare.setBoolean(1, setty);


				// executeUpdate returns the affected row count, and the message is printed only
				// when that count is positive.
				int i = prepare.executeUpdate();
				if (i > 0)
				{
					System.out.println(i + " record inserted");
					System.out.println();
				}
			}
			catch(SQLException e1)
			{
				// These per-step catches print the message, SQLState and vendor code and then
				// carry on, so one failed insert does not skip the steps after it.
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2)
			{
				System.out.println(e2);
			}


			try
			{
				System.out.println("insert into bitt values(1)");
				
				boolean setty=true;
				prepare.setBoolean(1, setty);
				
				int i = prepare.executeUpdate();
				if (i > 0)
				{
					System.out.println(i + " record inserted"); 
					System.out.println();
				}
			}
			catch(SQLException e1)
			{
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2)
			{
				System.out.println(e2);
			}



//Selecting data with prepared statement	


			System.out.println();
			System.out.println("Testing selection of bit data type");
			System.out.println("--------------------------------------");
			System.out.println();
			System.out.println("Select * from bitt");
			System.out.println();
			PreparedStatement prepare1 = con.prepareStatement("select * from bitt ");
		

			ResultSet rs = prepare1.executeQuery();
			
				
			System.out.println ("Data selected is:");
			ResultSetMetaData rmd = rs.getMetaData ();
			
			int col=rmd.getColumnCount();
			// Each row prints every column through getBoolean, separated by tabs; with no ORDER BY
			// the row order is whatever the database returns.
			while (rs.next ())
			{
				for (int i = 1; i <= col; i++)
				{
			    	System.out.print (rs.getBoolean(i) + "\t");
				}
				System.out.println ();
			}	

			
			System.out.println();
			System.out.println ("PASS if data selected is false and true");
			System.out.println();

//Updating data with prepared statement	

			System.out.println("Testing updation of bit data type");
			System.out.println("-------------------------------------");
			// The first parameter is the new value and the second selects the rows to change.
			prepare = con.prepareStatement("update bitt set a1 = ? where a1 = ?");
			try
			{
				System.out.println("update bitt set a1 = 1 where a1 = 0");
				
				boolean setty=true;
				prepare.setBoolean(1, setty);


				boolean setty1=false;
				prepare.setBoolean(2, setty1);
				
				// Starting from rows false and true, only the false row matches, so 1 row is
				// updated and the table holds true and true.
				int i = prepare.executeUpdate();
			
				if (i > 0)
				{
					System.out.println(i + " record updated");
					System.out.println();
				}
			}
			catch(SQLException e1)
			{
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2)
			{
				System.out.println(e2);
			}


			try
			{
				System.out.println("update bitt set a1 = 0 where a1 = 1");
				
				boolean setty=false;
				prepare.setBoolean(1, setty);


				boolean setty1=true;
				prepare.setBoolean(2, setty1);
				
				// Now both rows are true and both match, so 2 rows are updated and the table holds
				// false and false.
				int i = prepare.executeUpdate();
				if (i > 0)
				{
					System.out.println(i + " record updated");
					System.out.println();
				}
			}
			catch(SQLException e1)
			{
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2)
			{
				System.out.println(e2);
			}	
		

			System.out.println("The updated data is:");
			// This select runs on the shared Statement rather than a prepared one, and it
			// reassigns rs and rmd.
			rs = stmt.executeQuery ("select * from bitt");
			rmd = rs.getMetaData ();
			col=rmd.getColumnCount();
			while (rs.next ())
			{
				for (int i = 1; i <= col; i++) 
				{
					System.out.print (rs.getBoolean(i) + "\t");
				}
				System.out.println ();
			}	
			System.out.println();
			System.out.println ("PASS if updated data is false and false");
			System.out.println();
           		
//Selecting data with a condition for bit datatype with prepared statement
                
			System.out.println("Testing SELECT through prepared statement");
			System.out.println("-----------------------------------------");
		
			prepare = con.prepareStatement("Select a1 from bitt where a1=?");
			try
			{
			
				boolean stty=false;
				// After the two updates both rows are false, so binding false should return both
				// of them.
				prepare.setBoolean(1,stty);
                                rs = prepare.executeQuery();
			       
				System.out.println ("Data selected is:");
				rmd = rs.getMetaData ();
			
				col=rmd.getColumnCount();
				while (rs.next ())
				{
					for (int i = 1; i <= col; i++)
					{
						System.out.print (rs.getBoolean(i) + "\t");
					}
					System.out.println ();
				}	
			}	
			catch(SQLException e1)
			{
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2)
			{
				System.out.println(e2);
			}


			System.out.println();
			System.out.println ("PASS if false and false is selected");
			System.out.println();

//Delete data with prepared statement

			System.out.println();
			System.out.println("Testing deletion of bit data type");
			System.out.println("-------------------------------------");
			prepare =  con.prepareStatement("delete from bitt where a1=?");
			try
			{
				System.out.println("delete  from bitt where a1=0");
				
				boolean setty=false;
				prepare.setBoolean(1, setty);
				
				// Both remaining rows hold false, so the expected count here is 2.
				int i = prepare.executeUpdate();
				if (i > 0)
				{
					System.out.println(i + " records deleted");
					System.out.println();
				}

				
				// This line is printed whatever the count, even when no row was deleted.
				System.out.println("PASS if 2 records deleted");
				System.out.println();
			}
			catch(SQLException e1)
			{
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2)
			{
				System.out.println(e2);
			}	
			
			System.out.println("The resultant data is:");
			// Common.printResult receives the result set directly, and after the delete it should
			// be empty.
			Common.printResult(stmt.executeQuery ("select * from bitt"));


		
			System.out.println();
			System.out.println ("PASS if resultset is empty");

// testing for numeric datatype with prepared statement


		
			Common.printTestNo(caseNo++, testNo);
	//Test the numeric data type ....

	// to drop numt table in case it exists
			try
			{
				stmt.execute("drop table numt");
			}
			catch(SQLException se){}

			

			System.out.println("Create table numt (a1 numeric(3,0), a2 numeric(5,3)) AREA \"canberra\"");
			// The numeric table is created, but no rows are inserted; only the notice lines that
			// follow are printed.
			stmt.execute("create table numt(a1 numeric(3,0), a2 numeric(5,3)) AREA \"canberra\"");
			System.out.println();
			System.out.println("Testing insertion of numeric data type");
			System.out.println("--------------------------------------");
			System.out.println("COMMENT NUMERIC TEST NOW TO PREVENT");
			System.out.println("THE CORE DUMP UNTIL BUG 20000208-016");
			System.out.println("and BUG 20000222-017 are fixed");
			System.out.println("----------------------------------------");

			try
                        {
                                // An SQLException from any of these three calls prints its message
                                // and skips the calls after it in this block.
                                stmt.close();
				con.rollback();
                                con.close();
                        }
                        catch(SQLException se)
                        {
                                System.out.println( se.getMessage());
                        }

		
		}
		catch(Exception e)
		{
			// Exceptions from steps outside the inner try blocks, such as the create,
			// prepareStatement or the unguarded selects, end execute here with only the message
			// printed, and the cleanup above is skipped.
			System.out.println(e.getMessage());
		}
	}
	public static void main(String[] arg)
	{
		// The constructor connects, and execute then runs both cases once.
		tst80904 tc=new tst80904();
		tc.execute();
	}

	


}
