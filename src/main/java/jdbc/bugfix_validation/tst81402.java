/*
 * Checks that an out-of-range insert fails with a readable SQLException while autocommit is off.
 * It connects with the four settings from Common.getList, recreates a one-column smallint table
 * and inserts a value too large for it. It then prints each chained exception's state, message and
 * vendor code, followed by the fixed text the run is compared with.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81402
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81402 BEGIN-----------------------");
		System.out.println ("Aim:Test for returning of SQLCODE, SQLSTATE and message in AUTOCOMMIT OFF mode\n");

		// The array's first four entries are read as driver class, JDBC URL, user and password, so
		// it must hold at least four elements.
		String[] strArr = Common.getList();
		String  driver=strArr[0];
		String  url=strArr[1];
		String  user=strArr[2];
		String  passwd=strArr[3];
		
		try {
			//Register the JDBC Driver
			Class.forName(driver);
			Connection con=DriverManager.getConnection(url,user,passwd);

			// With autocommit off, the failing insert happens inside an open transaction rather
			// than as its own committed statement.
			con.setAutoCommit(false);
			//Create Statement object
			Statement stmt=con.createStatement();
			System.out.println ("\nThe generated output is:\n------------------------");

			try
			{
				// Dropping first lets the test be rerun; the empty catch ignores the error raised
				// when the table does not exist yet.
				stmt.executeUpdate ("drop table test");
			}
			catch (SQLException e) {}
			stmt.executeUpdate ("create table test (f1 smallint)");
			  // 1234567890 lies far outside the smallint range of -32768 to 32767, so this insert
			  // is expected to throw and jump to the catch, leaving the two close calls unreached.
			  stmt.executeUpdate ("insert into test values (1234567890)");
			stmt.close();
			con.close();
		} 
		catch(SQLException e) 
		{
			SQLException ex = e;
			System.out.println("*** SQLException caught ***");
			
			// Walks the getNextException chain so every linked error is printed, not only the
			// first one.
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
		System.out.println ("*** SQLException caught ***\nSQLState: 22553\nMessage:  Overflow/Underflow error\nVendor:   -20052\n");
		System.out.println ("-----------------------tst81402 END-----------------------");
	}
}
