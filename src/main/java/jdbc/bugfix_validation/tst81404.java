/*
 * Checks that a TIMESTAMP OUT parameter comes back through CallableStatement.getTimestamp. It
 * recreates a stored procedure whose body assigns a fixed Timestamp to its OUT argument, then
 * calls it with one registered output slot. The value is printed for comparison with the expected
 * line; on error the SQLException chain is printed instead.
 */
package jdbc.bugfix_validation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import jdbc.Common.Common;

class tst81404
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81404 BEGIN-----------------------");
		System.out.println ("Aim:.  To test returning of timestamp values using getTimestamp method of CallableStatement.\n");

		String[] strArr = Common.getList();
		String  driver=strArr[0];
		String  url=strArr[1];
		String  user=strArr[2];
		String  passwd=strArr[3];
		
		try 
		{
			//Register the JDBC Driver
			Class.forName(driver);
			Connection con=DriverManager.getConnection(url,user,passwd);

			con.setAutoCommit(false);
			Statement stmt=con.createStatement();
			System.out.println ("\nThe generated output is:\n------------------------");
			try
			{
				// Dropping the procedure first lets the CREATE below succeed on reruns; a missing
				// procedure is ignored.
				stmt.executeUpdate ("drop procedure tproc");
			}
			catch (SQLException e) {}
			// The IMPORT block brings java.sql into scope so Timestamp can be named in the body,
			// and the two-digit year literal is parsed as year 98, not 1998.
			stmt.executeUpdate (  "CREATE PROCEDURE tproc(OUT a1 TIMESTAMP)\n"+
					   				"IMPORT\n"+
			           				"import java.sql.*;\n"+
			           				"BEGIN\n"+
			           				"a1=java.sql.Timestamp.valueOf(\"98-06-27 10:30:15.567\");\n"+
			           				"\n" +
			           				"END\n");
     	 	CallableStatement callstmt=con.prepareCall ("call tproc(?)");
			// The OUT parameter must be registered with its SQL type before execute, so that
			// getTimestamp has a typed value to read at index 1.
			callstmt.registerOutParameter (1, Types.TIMESTAMP);
			callstmt.execute ();
			// Printing goes through Timestamp.toString, which gives the yyyy-mm-dd hh:mm:ss.fff
			// form that the expected line is matched against.
			System.out.println (callstmt.getTimestamp(1));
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
		// The expected text uses the year and milliseconds of the literal passed to
		// Timestamp.valueOf in the procedure, with the year padded to four digits as toString prints it.
		System.out.println ("0098-06-27 10:30:15.567\n");
		System.out.println ("-----------------------tst81404 END-----------------------");
	}
}
