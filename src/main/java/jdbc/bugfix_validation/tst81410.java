/*
 * Checks a positioned update through a cursor named with setCursorName. Two rows are inserted with
 * autocommit off, and a FOR UPDATE select runs on one Statement under the name my_cursor. While
 * that result set is scanned, a second Statement updates the current row whose f2 is xxx using
 * WHERE CURRENT OF. A count of rows holding zzz then shows whether exactly one row changed.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81410
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81410 BEGIN-----------------------");
		System.out.println ("Aim: To test setCursorName interface through positional update operation");
		String[] strArr = Common.getList();
		String  driver=strArr[0];
		String  url=strArr[1];
		String  user=strArr[2];
		String  passwd=strArr[3];

		try {
			//Register the JDBC Driver
			Class.forName(driver);
			Connection con=DriverManager.getConnection(url,user,passwd);

			con.setAutoCommit(false);
			Statement stmt  = con.createStatement();
			Statement stmt1 = con.createStatement();
			try
			{
				stmt.executeUpdate ("drop table test");
			}
			catch (SQLException e) {}

			stmt.executeUpdate ("create table test (f1 int, f2 char(20))");
			stmt.executeUpdate ("insert into test  values(1,'xxx')");
			stmt.executeUpdate ("insert into test  values(2,'yyy')");
			System.out.println ("\nSetting the cursor name to my_cursor through setCursorName interface\n");
			// The name must be set before executeQuery so that the cursor opened for the select
			// carries it.
			stmt.setCursorName("my_cursor");
			ResultSet rs = stmt.executeQuery ("select * from test for update of f2");
			System.out.println ("Getting the cousor name through getCousorName interface\n"+ rs.getCursorName());
			// Passes only when getCursorName returns exactly the name given to setCursorName.
			if (rs.getCursorName().equals("my_cursor") )
				System.out.println ("\nsetCursorName() method is working properly\nThe test has passed\n");
			else
				System.out.println ("\nsetCursorName() method is not working properly\nThe test has failed\n");
			System.out.println ("\nThe generated output is:\n------------------------");
			while (rs.next ())
			{
				// f2 is char(20), so stored values are blank-padded and must be trimmed before
				// comparing; only the first row matches.
				if (rs.getString(2).trim().equals ("xxx"))
				{
					String str2 ="my_cursor";
					String str1 = "update test  set f2 = 'zzz' where current of "+str2;
					// The update goes through stmt1 because running another statement on stmt
					// would close rs, the cursor that WHERE CURRENT OF refers to.
					stmt1.executeUpdate (str1);
				}
			}
			rs.close();
			// stmt is reused only after rs is closed; the count query returns one row, and count
			// keeps its value.
			rs = stmt.executeQuery ("select count(*) from  test where f2 = 'zzz' ");
			int count=0;
			while (rs.next ())
				count=rs.getInt(1);
			System.out.println("count ="+count);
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
		System.out.println ("-----------------------tst81410 END-----------------------");
	}
}
