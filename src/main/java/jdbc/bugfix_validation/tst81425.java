/*
 * Defines a stored procedure with no RESULT clause whose body creates table calljsp and inserts
 * 13. It calls the procedure through a CallableStatement, then reads the table with a plain
 * Statement to show the procedure's work took effect. The test passes if a single 13 is printed.
 */
package jdbc.bugfix_validation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*----------------------------------------------------------------

@(#)tst81425.java
Testing the calling of a JSP without returning any result set.

---------------------------------------------------------------------*/



class tst81425{
	public static void main (String args[])
	{
		System.out.println( "-----------------------tst81425 BEGIN-----------------------" );
		System.out.println( "Aim:To test Calling of JSP without returning any result set." );

		String[] params = Common.getList();
        String driver = params[0];
        String url = params[1];
        String user = params[2];
        String passwd = params[3];

		try {
			System.out.println( "\nThe generated output is:\n------------------------" );
			Class.forName(driver);
                 	Connection con = DriverManager.getConnection (url, user, passwd);
                 	con.setAutoCommit(false);
			Statement stmt = con.createStatement();
			// Both drops ignore failure so a first run, where neither object exists, can continue.
			try{
				stmt.executeUpdate("drop procedure testxxx");
			}catch(SQLException e){}
			
			try{
				// calljsp is removed here because the procedure body itself creates it, so the
				// CREATE inside the call starts from no table.
				stmt.executeUpdate("drop table calljsp");
			}catch(SQLException e){}


			// The procedure body runs its two SQL statements in order: the table has to exist
			// before the insert into it.
			stmt.executeUpdate(""+
				" CREATE PROCEDURE testxxx()\n\n"+
				"BEGIN\n"+
				" SQLIStatement stmt2 = new SQLIStatement ( \"create table calljsp(f1 int)\" ); \n"+
				" stmt2.execute(); \n"+
				" SQLIStatement stmt3 = new SQLIStatement ( \"insert into calljsp values(13)\" ); \n"+
				" stmt3.execute(); \n"+
				"\n"+
				"END\n");

			// execute is used instead of executeQuery because the procedure declares no result set
			// and returns no rows.
			CallableStatement callstmt = con.prepareCall("call testxxx()");
			callstmt.execute();
			// Same connection with auto-commit off, so the row the procedure inserted is read in
			// the same transaction without any commit.
			ResultSet rs = stmt.executeQuery("select * from calljsp");
			while(rs.next()){
				System.out.println(rs.getString(1));
			}
			System.out.println("PASS if result is :");
			System.out.println("13");
		}catch (SQLException e) {
			SQLException ex = e;
			System.out.println("*** SQLException caught ***");
			while (ex != null) {
				System.out.println ("SQLState: " + ex.getSQLState ());
				System.out.println ("Message:  " + ex.getMessage ());
				System.out.println ("Vendor:   " + ex.getErrorCode ());
				ex = ex.getNextException ();
				System.out.println ("");
			}
		}
		catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		System.out.println( "-----------------------tst81425 END-----------------------" );
	}
}
