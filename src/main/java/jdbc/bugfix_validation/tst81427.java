/*
 * Fills a numeric(5,2) table with 12.22 and 17.44, then defines a procedure that copies each row
 * into its declared result set. It calls the procedure with executeQuery on a CallableStatement
 * and prints every returned value through getBigDecimal at scale 2. The printed values are meant
 * to match the expected list.
 */
package jdbc.bugfix_validation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*----------------------------------------------------------------------
@(#)tst81427.java
Testing the getBigDecimal of Callable Statement for Numeric values from resultset.
----------------------------------------------------------------------- */



class tst81427{
	public static void main (String args[])
	{
		System.out.println( "-----------------------tst81427 BEGIN-----------------------" );
		System.out.println("Aim: To test getBigDecimal of Callable Statement for \n"+
				"Numeric values from resultset.");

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
			// Both drops ignore errors, so stale objects from an earlier run are cleared and
			// missing ones do not stop the test.
			try{
				stmt.executeUpdate("drop procedure testxxx");
			}catch(SQLException e){}
			
			try{
				stmt.executeUpdate("drop table test");
			}catch(SQLException e){}
			stmt.executeUpdate("create table test (f1 numeric(5,2)) ");
			stmt.executeUpdate("insert into test  values(12.22)");
			stmt.executeUpdate("insert into test  values(17.44)");
			// RESULT declares a one-column numeric(5,2) result set. The body fetches each row of
			// test and calls SQLResultSet.set then insert once per row, so two rows come back.
			stmt.executeUpdate(""+
				" CREATE PROCEDURE testxxx()\n\n"+
				"RESULT(f1 numeric(5,2))\n"+
				"IMPORT\n"+
				" import java.math.*;\n"+
				"\n"+
				"BEGIN\n"+
				" BigDecimal val;\n"+
				" SQLCursor cur = new SQLCursor(\"select * from test \");\n"+
				" cur.open();\n"+
				" cur.fetch();\n"+
				" while( cur.found() ) {\n"+
				" val = (BigDecimal) cur.getValue(1, NUMERIC);\n"+
				" SQLResultSet.set(1, val);\n"+
				" SQLResultSet.insert();\n"+
				" cur.fetch();\n"+
				" }\n"+
				" cur.close();\n"+
				"\n"+
				"END");

			// The call text has no placeholders because the procedure takes no parameters.
			CallableStatement callstmt = con.prepareCall("call testxxx()");
			// executeQuery returns the rows the procedure builds through its RESULT clause, not an
			// update count.
			ResultSet rs = callstmt.executeQuery();
			while(rs.next()){
				// Scale 2 matches the column's declared scale, so 12.22 and 17.44 print unchanged.
				System.out.println(rs.getBigDecimal(1,2));
			}
			System.out.println();
			System.out.println("Expected output is:\n------------------- \n12.22\n17.44\n");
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
		System.out.println( "-----------------------tst81427 END-----------------------" );
	}
}
