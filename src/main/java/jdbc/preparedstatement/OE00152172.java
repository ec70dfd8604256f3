/*
 * Connects with the driver, URL and credentials from Common.getList, prepares a SELECT comparing
 * the first element of array column acol and abs(2) with two parameters, binds "abc" and 2, and
 * prints each returned row tab-separated. The phase string names the step that was running, so a
 * failure prints that step with the SQL message, state and error code. The transaction is then
 * rolled back and the connection closed.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.Common.Common;

/* Runs a prepared SELECT statement whose WHERE clause uses an array
*  element and a function.
*  OE00152172.java
*/

 
class OE00152172 {

    private int caseNo;
    private int testNo;
    
    public static void main(String argv[])
    {
	String[] list = jdbc.Common.Common.getList();
	
	String driver = list[0];
	String url = list[1];
	String username = list[2];
	String password = list[3];

	try
	{
        Class.forName(driver);
	Connection con = null;
	PreparedStatement pst = null;
	ResultSet rs = null;
	String stmtText = "select id, acol from OE00152172 where acol[1] = ? and abs(2) = ?";
	// Updated before each step so the catch blocks can report where a failure happened.
	String phase = "default";
	
	System.out.println("Start connection");
        con = DriverManager.getConnection(url, username, password);
        System.out.println("connected to database.");
	con.setAutoCommit(false);
	pst = con.prepareStatement(stmtText);

            try 
	    { 
    		phase = "set Object";
		pst.setString(1, "abc");
		pst.setInt(2, 2);
		phase = "execute Query";
		rs = pst.executeQuery();
	
		phase = "set metadata";
         	ResultSetMetaData rsmd = rs.getMetaData();

        	int columnTotal = rsmd.getColumnCount();

		phase = "get next";
		 while(rs.next())
		{
			for(int j=1;j<=columnTotal;j++)
				System.out.print(rs.getString(j) + "\t");
			System.out.println();
		}
		

		// Reached only when binding, executing and reading all finished without an exception.
		Common.printStatus("PASSED");
	    } 
	    catch (SQLException sql) {
		System.out.println(phase);
		System.out.println ( sql.getMessage());
		System.out.println ( sql.getSQLState () );
		System.out.println ( sql.getErrorCode () );
	    }
	    catch (Exception e) {
		System.out.println(phase);
		System.out.println(e);
	    }

	//end try(s)
	if (rs != null)
	    rs.close();
	// Auto-commit is off, so this rollback ends the read-only transaction; it runs whether the
	// inner try succeeded or printed an error.
	con.rollback();
	con.close();
	}
	catch ( SQLException sql ) {
		System.out.println ( sql.getMessage());
		System.out.println ( sql.getSQLState () );
		System.out.println ( sql.getErrorCode () );
	}
	catch ( Exception e ) {
		System.out.println (e);
       	}

    }//end main

}//end OE00152172
