/*
 * Recreates a one-column money table, inserts two BigDecimal values through one prepared statement
 * and prints them back with getString beside the values that count as a pass. There is no
 * automatic comparison; the printed values are checked by eye.
 */
package jdbc.bugfix_validation;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*-------------------------------------------------------

@(#)tst81421
Testing retrieval of money fieds.

----------------------------------------------------------*/
class tst81421{
    public static void main (String args[])
    {

	    System.out.println( "-----------------------tst81421 BEGIN-----------------------" );
	    System.out.println( "Aim:To test retrieval of money fieds" );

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
		    // The drop fails when the table does not exist yet; the empty catch swallows that so a
		    // first run still goes on to create it.
		    try{
			    stmt.executeUpdate("drop table test");
		    }catch(SQLException e){}

		    stmt.executeUpdate("create table test (f1 money)");

		    // The statement is prepared once and executed twice, rebinding parameter 1 between
		    // runs, so two rows go in: 12.54 then 22.86.
		    PreparedStatement pstmt = con.prepareStatement ("insert into test values (?)");

		    // Values are built from strings, so BigDecimal holds exactly two decimal places,
		    // 12.54, with no binary floating-point rounding.
		    pstmt.setBigDecimal(1,new BigDecimal("12.54"));
		    pstmt.executeUpdate();
		    pstmt.setBigDecimal(1,new BigDecimal("22.86"));
		    pstmt.executeUpdate();

		    // getString shows how the driver formats money values as text, which is what the PASS
		    // lines below are compared against.
		    ResultSet rs = stmt.executeQuery("select f1  from test");
		    while (rs.next()) {
			    System.out.println(rs.getString(1) );
		    }
		    System.out.println("PASS IF result is :");
		    System.out.println("12.54");
		    System.out.println("22.86");
		    stmt.close();
		    con.close();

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
	    System.out.println( "-----------------------tst81421 END-----------------------" );
    }
}
