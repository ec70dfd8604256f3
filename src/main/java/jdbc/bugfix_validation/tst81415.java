/*
 * Checks that read-committed isolation set on a connection is reported back unchanged. With
 * autocommit off, it calls setTransactionIsolation with Connection.TRANSACTION_READ_COMMITTED,
 * prints getTransactionIsolation and reports pass only when the result is 2. No expected block is
 * printed; the pass or fail line is the result.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

class tst81415
{
	public static void main (String[] args)
	{
		System.out.println ("-----------------------tst81415 BEGIN-----------------------");
		System.out.println ("Aim:To test setTransactionIsolation interface for Connection.TRANSACTION_COMITTED isolation level.\n");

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
		    // The isolation level is changed after autocommit is turned off and before any
		    // statement runs, so no work has been done in the transaction yet.
		    System.out.println ("Setting TRANSACTION_READ_COMMITTED");
		    
			//Set the transation isolation to TRANSACTION_READ_COMMITTED 
		    con.setTransactionIsolation (Connection.TRANSACTION_READ_COMMITTED);
			//Check the same using getTransactionIsolation
		    System.out.println ("getTransactionIsolation = "+con.getTransactionIsolation ());
		    // 2 is the numeric value of Connection.TRANSACTION_READ_COMMITTED, so comparing with
		    // the literal is the same as comparing with the constant.
		    if (2==(con.getTransactionIsolation()))
			System.out.println ("The Test has passed");
		    else
			 System.out.println ("The Test has failed");
		}
		catch(SQLException e)
		{
			SQLException ex = e;
			System.out.println("*** SQLException caught ***");
			// Prints each exception in the getNextException chain until the chain ends with null.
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
		System.out.println ("-----------------------tst81415 END-----------------------");
	}
}
