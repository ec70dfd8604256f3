/*
 * Checks that getTimestamp keeps milliseconds when a timestamp arrives in a procedure's result set
 * rather than through an OUT parameter. It recreates a procedure that declares a one-column
 * TIMESTAMP result and calls it with executeQuery. Every returned row is printed next to the
 * expected text.
 */
package jdbc.bugfix_validation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81405
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81405 BEGIN-----------------------");
		System.out.println ("Aim:To test getTimestamp method for milliseconds.\n");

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
			Statement stmt=con.createStatement();

			try
			{
				// Dropping first lets the CREATE below run again on later runs; the error from a
				// missing procedure is ignored.
				stmt.executeUpdate ("drop procedure tproc");
			}
			catch (SQLException e) {}
			// In the body, SQLResultSet.set fills column 1 and SQLResultSet.insert adds the row,
			// so one row is expected; the year literal 99 is read as year 0099, which is why the
			// expected line starts with 0099.
			stmt.executeUpdate (" CREATE PROCEDURE tproc()\n" +
            					"RESULT(a1 TIMESTAMP)\n" +
            					"BEGIN\n" +
            					"SQLResultSet.set(1, java.sql.Timestamp.valueOf (\"99-02-28 12:05:45.986\"));\n" +
            					"SQLResultSet.insert();\n" +
            					"\n" +
            					"END\n");
			CallableStatement callstmt=con.prepareCall ("call tproc()");
   			// executeQuery fits this call because the RESULT clause makes the procedure return a
   			// result set.
   			ResultSet rs = callstmt.executeQuery ();
			System.out.println ("\nThe generated output is:\n------------------------");
			// Each row prints through Timestamp.toString, so the .986 fraction shows whether the
			// milliseconds survived the round trip.
			while (rs.next ())
   				System.out.println(rs.getTimestamp (1));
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
		System.out.println ("\nExpected Output is:\n-------------------");
		System.out.println ("0099-02-28 12:05:45.986\n");
		System.out.println ("-----------------------tst81405 END-----------------------");
	}
}
