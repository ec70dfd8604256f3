/*
 * Provokes a database error by dropping a table named xxx and prints each SQLException in the
 * chain. It then prints the expected SQLState, message and vendor code for comparison. Connection
 * details come from Common.getList as driver, URL, user and password.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Test for SQLExceptions.
 */


class tst81401 {	
	public static void main(String[] args)	{
		
		System.out.println("-----------------------tst81401 BEGIN-----------------------");
		System.out.println("Aim:Test for SQL Exceptions\n");
		String[] connInfo = Common.getList();
        String driver = connInfo[0];
        String url = connInfo[1];
        String user = connInfo[2];
        String passwd = connInfo[3];
		try	{
			Class.forName(driver);
			Connection con = DriverManager.getConnection(url,user,passwd);
			con.setAutoCommit(false);
			System.out.println("\nThe generated output is:\n" + "------------------------"); 

			// Dropping a table that does not exist should raise an SQLException.
			String query = new String(  "drop table xxx" );
			Statement stmt = con.createStatement();
			stmt.executeUpdate(query);	    
			// Printed only when the drop succeeds, which means the expected error did not occur.
			System.out.println("query :" + query) ;
			stmt.close();
			con.close();
		}
		catch(SQLException e) {
		    SQLException ex = e;
		    System.out.println("*** SQLException caught ***");
		    // Walks the getNextException chain, so a driver that reports several errors gets one
		    // block per error.
		    while (ex != null) {
		        System.out.println("SQLState: "
		                + ex.getSQLState ());
		        System.out.println("Message:  " + ex.getMessage ());
			        System.out.println("Vendor:   " + ex.getErrorCode ());
		        ex = ex.getNextException ();
		        System.out.println("");
				}
			}
		catch(Exception ex) {
			ex.printStackTrace();
			}
		
		// Printed in every case, so the expected text appears even when the actual run differs.
		System.out.println("\nExpected Output is:\n-------------------");
		System.out.println(
				"*** SQLException caught ***\n" +
				"SQLState: 22506\n" +
				"Message:  Table/View/Synonym not found\n" +
				"Vendor:   -20005\n"
				);
		System.out.println("-----------------------tst81401 END-----------------------");
	}	
}
