/*
 * Checks that the name reported by ResultSet.getCursorName works in a positioned update. It
 * inserts rows xxx and yyy with autocommit off and names the cursor of a FOR UPDATE select
 * my_cursor. While scanning, it updates the current xxx row to zzz using the name read back from
 * the result set. A count of zzz rows then confirms the single change.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81412
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81412 BEGIN-----------------------");
		System.out.println ("Aim: Test getCursorName interface through positional update operation\n");

		String[] strArr = Common.getList();
	  	String  driver=strArr[0];
	  	String  url=strArr[1];
	  	String  user=strArr[2];
	  	String  passwd=strArr[3];

	  	try
	  	{
			// Registering Driver
			Class.forName(driver);
		    Connection con=DriverManager.getConnection(url,user,passwd);

		    con.setAutoCommit(false);

			//Create Statements
		    Statement stmt  = con.createStatement();
			Statement stmt1 = con.createStatement();

			//Drop and Create table
			try
			{
				stmt.executeUpdate ("drop table test");
			}
			catch (SQLException e) {}

			stmt.executeUpdate ("create table test (f1 int, f2 char(20))");
			stmt.executeUpdate ("insert into test  values(1,'xxx')");
			stmt.executeUpdate ("insert into test  values(2,'yyy')");
			System.out.println ("\nSetting the cursor name to my_cursor through setCursorName interface\n");
			// The name is set before executeQuery so that the cursor opened by the select takes
			// it.
			stmt.setCursorName("my_cursor");
			ResultSet rs = stmt.executeQuery ("select * from test for update of f1");
			// Printing the name here shows what will be placed into the update statement below.
			System.out.println ("Getting the cousor name through getCousorName interface\n"+ rs.getCursorName());
			System.out.println ("\nThe generated output is:\n------------------------");

			while (rs.next ())
			{
				// Trimming removes the char(20) blank padding, so only the row inserted with xxx
				// gets the update.
				if (rs.getString(2).trim().equals ("xxx"))
				{
					// Positioned update goes through a second statement so the cursor stays open
					stmt1.executeUpdate ("update test set f2 = 'zzz' where current of "+rs.getCursorName());
				}
			}
			// rs must be closed before stmt runs the count query; the count, expected to be 1,
			// reflects the update because the transaction is still open on the same connection.
			rs.close();
			rs = stmt.executeQuery ("select count(*) from  test where f2 = 'zzz' ");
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
		  System.out.println ("\nThe Expected output is:\n-----------------------\ncount=1");
		  System.out.println ("-----------------------tst81412 END-----------------------");
	}
}
