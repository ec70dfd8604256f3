/*
 * Checks that a connection accepts and reports the read-uncommitted isolation level. With
 * autocommit off, it sets level 1 through setTransactionIsolation, prints what
 * getTransactionIsolation returns and reports pass when that value is 1. No expected block is
 * printed; the pass or fail line serves as the result.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

class tst81414
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81414 BEGIN-----------------------");
		System.out.println ("Aim:To test setTransactionIsolation interface for Connection.TRANSACTION_UNCOMITTED isolation level.\n");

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
			System.out.println ("\nThe generated output is:\n------------------------");
			// The literal 1 passed below is the value of Connection.TRANSACTION_READ_UNCOMMITTED
			// in the JDBC API, so 1 is also what a correct read-back returns.
			System.out.println ("Setting TRANSACTION_READ_UNCOMMITTED");
			//Set TRANSACTION_READ_UNCOMMITTED level
			con.setTransactionIsolation (1);
			//Check the same using getTransactionIsolation
			System.out.println ("getTransactionIsolation = "+con.getTransactionIsolation ());
			// If the driver reports any other level after the set, this comparison fails and the
			// test prints failed.
			if (1 == con.getTransactionIsolation())
				System.out.println (  "The Test has passed");
			else
			    System.out.println (  "The Test has failed");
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
		System.out.println ("-----------------------tst81414 END-----------------------");
	}
}
