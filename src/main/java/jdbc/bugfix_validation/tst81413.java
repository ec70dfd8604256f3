/*
 * Checks a positioned delete built from ResultSet.getCursorName. It inserts rows xxx and yyy with
 * autocommit off and names the cursor of a FOR UPDATE select on one Statement. While scanning, it
 * deletes the current xxx row through a second Statement whose SQL uses the name read back from
 * the result set. A count of the remaining xxx rows, expected to be 0, follows.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81413
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81413 BEGIN-----------------------");
		System.out.println ("Aim: To test getCursorName interface through positional delete operation.\n");

		String[] strArr = Common.getList();
	  	String  driver=strArr[0];
	  	String  url=strArr[1];
	  	String  user=strArr[2];
	  	String  passwd=strArr[3];
	  	try
		{
			// Registering the JDBC Driver
			Class.forName(driver);
	  		Connection con=DriverManager.getConnection(url,user,passwd);

	  		con.setAutoCommit(false);
	  		System.out.println ("\nThe generated output is:\n------------------------");
			
			//Create Statements
			Statement stmt  = con.createStatement();
			// stmt1 issues the delete so that stmt's open result set, which the cursor points at,
			// is not closed.
			Statement stmt1 = con.createStatement();
			
			//Drop table and create table
			try
			{
				stmt.executeUpdate ("drop table test");
			}
			catch (SQLException e) {}
			
			stmt.executeUpdate ("create table test (f1 int, f2 char(20))");
			
			//Insert two rows into table
			stmt.executeUpdate ("insert into test  values(1,'xxx')");
			stmt.executeUpdate ("insert into test  values(2,'yyy')");
			
			System.out.println ("\nSetting the cursor name to my_cursor through setCursorName interface\n");
			
			//Setting the cursor name to cursor1
			stmt.setCursorName("cursor1");
			
			//Create resultset and execute the query 
			ResultSet rs = stmt.executeQuery ("select * from test for update of f1");
			// The name printed here is the one the delete below will use, so whatever
			// getCursorName reports goes straight into that SQL.
			System.out.println ("Getting the cousor name through getCousorName interface\n"+ rs.getCursorName());
			
			System.out.println ("\nThe generated output is:\n------------------------");
			
			// Every row is checked, but only the row whose trimmed char(20) value is xxx is
			// deleted, so one positioned delete is expected.
			while (rs.next ())
			{
				//Check for Data
				if (rs.getString(2).trim().equals ("xxx"))
				{
					//Delete the row where column2=xxx using positioned Delete
					stmt1.executeUpdate ("delete from test where current of "+rs.getCursorName());
				}
			}
			// Closing rs releases the cursor before stmt is reused for the count query, which
			// returns a single row.
			rs.close();
			
			//Check how many rows have xxx in column 2
			rs = stmt.executeQuery ("select count(*) from  test where f2 = 'xxx' ");
			while (rs.next ())
			{
				int count=rs.getInt(1);
				System.out.println("count ="+count);
			}
		}
		catch(SQLException e)
		{
			SQLException ex = e;
			System.out.println("*** SQLException caught ***");
			while (ex != null)
			{
				System.out.println ("SQLState: " + ex.getSQLState ());
				System.out.println ("Message:  " + ex.getMessage());
				System.out.println ("Vendor:   " + ex.getErrorCode());
				ex = ex.getNextException ();
				System.out.println("");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
		System.out.println ("\nThe Expected output is:\n-----------------------\ncount=0");
		System.out.println ("-----------------------tst81413 END-----------------------");
	}
}
