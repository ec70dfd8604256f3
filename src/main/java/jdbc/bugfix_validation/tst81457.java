/*
 * Opens a connection in autocommit mode and runs an INSERT into UPDATE_1, a table this code never
 * creates. If that insert raises a SQLException, it prints the exception's SQLState, message and
 * vendor error code so the reported SQLState can be checked.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

class tst81457
{
	public static void main(String[] args)
	{
	Connection con = null;
        Statement  stmt = null;
        System.out.println("-----------------------tst81457 BEGIN-----------------------");
        System.out.println("Aim: To test  the returning of SQLState when autocommit is set on.");
        String [] strArr = jdbc.Common.Common.getList();
        String driver = strArr[0];
        String url = strArr[1];
        String user = strArr[2];
        String passwd = strArr[3];
	try
	{
         Class.forName(driver);
         con = DriverManager.getConnection(url, user, passwd);
	 con.setAutoCommit(true);
	}
	catch(Exception e)
	{
	// A failed connection ends the run here, before any statement is executed.
	System.out.println("Connection failed: " + e);
	return;
	}
	try
	{
	Statement stmt2=con.createStatement();
		stmt2.execute("INSERT INTO UPDATE_1(fld) VALUES(100)");
	 }
	catch(SQLException e)
	{
	System.out.println("SQLState: " + e.getSQLState());
	System.out.println("Message:  " + e.getMessage());
	System.out.println("Vendor:   " + e.getErrorCode());
	e.getNextException();
	System.out.println("");
	}


     }
}
