/*
 * Builds a two-row table, defines a stored procedure whose body selects numericcol for integercol
 * 2 into its NUMERIC OUT parameter, then calls it through a CallableStatement and prints the OUT
 * value at scale 2. The output passes if it reads 33.45. SQL errors print their chain and give no
 * verdict.
 */
package jdbc.bugfix_validation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/* -----------------------------------------------------------------
	
@(#)tst81422.java
Testing the retrival of the out parameter of type numeric of JSP specified in the Bug DC_19980918_214.

----------------------------------------------------------------*/



class tst81422{
	public static void main (String args[])
	{
		System.out.println( "-----------------------tst81422 BEGIN-----------------------" );
		System.out.println( "Aim: To test the retrival of the out parameter of type numeric of JSP specified in the Bug DC_19980918_214." );

		String[] params = Common.getList();
		    String driver = params[0];
		    String url = params[1];
		    String user = params[2];
		    String passwd = params[3];
		try {
			
			Class.forName(driver);
			System.out.println( "\nThe generated output is:\n------------------------" );
                 	Connection con = DriverManager.getConnection (url, user, passwd);
                 	con.setAutoCommit(false);
			Statement stmt = con.createStatement();
			// Both drops ignore failure, so a first run with neither object present still proceeds
			// to creation.
			try{
				stmt.executeUpdate("drop procedure tdecimal");
			}catch(SQLException e){}
			
			try{
				stmt.executeUpdate("drop table jdbctest");
			}catch(SQLException e){}

			// numeric(5,2) holds up to three integer digits and two decimals, enough for 13.45 and
			// 33.45.
			stmt.executeUpdate("create table jdbctest (integercol int, numericcol numeric(5,2))");
			stmt.executeUpdate(" insert into jdbctest values (1, 13.45)");
			stmt.executeUpdate(" insert into jdbctest  values (2, 33.45)");
			// The procedure body loops over its cursor and reassigns outval on each fetched row,
			// so the last matching row wins. With the WHERE clause selecting only integercol 2,
			// the value is 33.45.
			stmt.executeUpdate(""+
				" CREATE PROCEDURE  tdecimal (  OUT outval NUMERIC)\n"+
				"\n"+
				"BEGIN\n"+
				"SQLCursor sql_stmt=new SQLCursor(\"SELECT NUMERICCOL FROM JDBCTEST WHERE INTEGERCOL = 2\");\n"+
				"sql_stmt.open();\n"+
				"sql_stmt.fetch();\n"+
				"while(sql_stmt.found())\n"+
				"{\n"+
				"outval=(java.math.BigDecimal) sql_stmt.getValue(1,NUMERIC);\n"+
				"sql_stmt.fetch();\n"+
				"}\n"+
				"sql_stmt.close();\n"+
				"END\n");
			// The single placeholder in the escape syntax maps to the procedure's OUT parameter.
			CallableStatement callstmt = con.prepareCall("{call tdecimal(?)}");
			// registerOutParameter has to come before execute so the driver knows to return
			// parameter 1 as NUMERIC.
			callstmt.registerOutParameter(1, java.sql.Types.NUMERIC);
			callstmt.execute();
			// second argument is the scale
			System.out.println(callstmt.getBigDecimal(1, 2));
			System.out.println("PASS IF result is 33.45");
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
		System.out.println( "-----------------------tst81422 END-----------------------" );
	}
}
