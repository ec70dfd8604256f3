/*
 * Fills a teller table with three rows through one prepared insert, then raises each balance with
 * a prepared update whose SET clause is balance + ?. It prints the table next to the expected
 * balances. All balance and increment values are bound with setString although the column is
 * float.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*-----------------------------------------------------------------------------------------
@(#)tst81426.java
Testing the execution of a statement having parameters in  expression col = col + ? using
preparedStatement.
------------------------------------------------------------------------*/



class tst81426{
	public static void main (String args[])
	{
		System.out.println( "-----------------------tst81426 BEGIN-----------------------" );
		System.out.println( "Aim: To test execution of statement having "+
		"parameters in  expression col = col + ? using preparedStatement." );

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
			// The drop throws when the table is absent and is ignored, so the CREATE always runs
			// on a clean name.
			try{stmt.executeUpdate(" DROP TABLE teller");}catch(SQLException ex){}
			stmt.executeUpdate(" CREATE TABLE teller "+
				" (  tellerid integer,"+
				"  balance float  ) ");

			// Both statements are prepared before any row exists; each later execution only
			// rebinds their parameters.
			PreparedStatement pstmt1 = con.prepareStatement("insert into teller  values ( ?, ? ) ");
			PreparedStatement pstmt2 = con.prepareStatement(" update teller  set balance = "+
				"balance + ?  where tellerid = ? ");
			pstmt1.setInt(1, 1);
			// The float column gets a string value, so conversion from "1000.50" is left to the
			// driver or server.
			pstmt1.setString(2, "1000.50");
			pstmt1.execute();
			pstmt1.setInt(1, 2);
			pstmt1.setString(2, "1110.50");
			pstmt1.execute();
			pstmt1.setInt(1, 3);
			pstmt1.setString(2, "1210.25");
			pstmt1.execute();

			// The increment is the parameter inside balance + ?, the case under test, and is bound
			// as a string too; parameter 2 picks the teller to change.
			pstmt2.setString(1,"20");
			pstmt2.setInt(2,1);
			// Teller 1 goes from 1000.50 to 1000.50 + 20 = 1020.5.
			pstmt2.execute();

			pstmt2.setString(1,"40");
			pstmt2.setInt(2,2);
			pstmt2.execute();

			// Teller 3 becomes 1210.25 + 60 = 1270.25; teller 2 became 1110.50 + 40 = 1150.5 in
			// the update just before.
			pstmt2.setString(1,"60");
			pstmt2.setInt(2,3);
			pstmt2.execute();


			ResultSet rs = stmt.executeQuery("select * from teller");
			while(rs.next())
				System.out.println(rs.getInt(1)+" "+rs.getString(2));
			System.out.println();
			// The expected balances print without trailing zeros, 1020.5 rather than 1020.50,
			// since the column is float rather than fixed-scale.
			System.out.println("Expected output is:\n------------------- \n1 1020.5\n2 1150.5\n3 1270.25");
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
		System.out.println( "-----------------------tst81426 END-----------------------" );
	}
}
