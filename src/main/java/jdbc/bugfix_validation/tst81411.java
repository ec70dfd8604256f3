/*
 * Checks a positioned delete through a cursor named by setCursorName. After inserting rows xxx and
 * yyy with autocommit off, it opens a FOR UPDATE select on one Statement named my_cursor and
 * confirms the name through getCursorName. While scanning, it deletes the current row holding xxx
 * from a second Statement. A final count of xxx rows should be 0.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81411
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81411 BEGIN-----------------------");
		System.out.println ("Aim: To test the setCursorName interface through positional delete operation.\n");

		String[] strArr = Common.getList();
	  	String  driver=strArr[0];
	  	String  url=strArr[1];
	  	String  user=strArr[2];
	  	String  passwd=strArr[3];
		try
	    {
			//Registering the JDBC Driver
			Class.forName(driver);
	      	Connection con=DriverManager.getConnection(url,user,passwd);

	      	con.setAutoCommit(false);

			//Create Statements
	      	Statement stmt  = con.createStatement();
	      	// A second Statement is needed because executing on stmt would close the result set
	      	// whose current row the delete targets.
	      	Statement stmt1 = con.createStatement();

	      	//Drop and Create table
	      	try
	     	{
				stmt.executeUpdate ("drop table test");
	     	}
			catch (SQLException e) {}

	      	stmt.executeUpdate ("create table test (f1 int, f2 char(20))");

			//Insert two rows in the table
	      	stmt.executeUpdate ("insert into test  values(1,'xxx')");
	      	stmt.executeUpdate ("insert into test  values(2,'yyy')");

	      	System.out.println ("\nSetting the cursor name to my_cursor through setCursorName interface\n");

			//Setting the current cursor name to my_cursor
	      	stmt.setCursorName("my_cursor");

			// get result set
			ResultSet rs = stmt.executeQuery ("select * from test for update of f1");
			System.out.println ("Getting the cousor name through getCousorName interface\n"+ rs.getCursorName());
	      	System.out.println ("\nThe generated output is:\n------------------------");
			// Only an exact, case-sensitive match with my_cursor passes.
			if (rs.getCursorName().equals("my_cursor") )
				System.out.println ("\nsetCursorName() method is working properly\nThe test has passed\n");
			else
				System.out.println ("\nsetCursorName() method is not working properly\nThe test has failed\n");

			//Check to delete record where f2 has value as xxx 
			//using the cursor my_cursor
	      	while (rs.next ())
	      	{
				// The char(20) column pads xxx with blanks, so trim is needed for the match, and
				// only the first inserted row qualifies.
				if (rs.getString(2).trim().equals ("xxx"))
				{
					// The cursor name is written into the SQL as a literal, so it must stay equal
					// to the name given to setCursorName above.
					String str1 = "delete from test where current of my_cursor";
					stmt1.executeUpdate (str1);
				}
	      	}
	      	rs.close();

			//Check how many rows have value as xxx in column f2
	      	rs = stmt.executeQuery ("select count(*) from  test where f2 = 'xxx' ");
	      	// The count query returns one row, so one count line is printed; the delete is visible
	      	// because it ran in the same open transaction.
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
		System.out.println ("-----------------------tst81411 END-----------------------");
	}
}
