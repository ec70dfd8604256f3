/*
 * Checks the SQLState returned when a statement that is not a query is sent through executeQuery.
 * After recreating an int table with autocommit off, it runs an INSERT with executeQuery, which
 * JDBC makes fail because no result set is produced. It then prints the chained error details
 * beside the expected text.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81403
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81403 BEGIN-----------------------");
		System.out.println ("Aim:SQLState not returned correctly.\n");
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
			System.out.println ("\nThe generated output is:\n------------------------");

			try
			{
				// The failure is ignored so the first run works when the table is absent.
				stmt.executeUpdate ("drop table test");
			}
			catch (SQLException e) {}
			stmt.executeUpdate ("create table test (f1 int)");
			// executeQuery is used here for an INSERT, and the resulting SQLException is the
			// output this test checks; when it throws, the close calls after it are skipped.
			stmt.executeQuery ("insert into test values (12)");
			stmt.close();
			con.close();
		} 
		catch(SQLException e) 
		{
			SQLException ex = e;
			System.out.println("*** SQLException caught ***");
			
			// Each linked exception from getNextException is printed in turn until the chain ends
			// with null.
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
		System.out.println ("*** SQLException caught ***\nSQLState: 24540\nMessage:  Open for non select statement\nVendor:   26033\n");
		System.out.println ("-----------------------tst81403 END-----------------------");
	}
}
