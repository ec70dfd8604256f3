/*
 * Runs one prepared COUNT(*) query against mertextdata with four LIKE patterns in turn and prints
 * the count for each as a separate numbered case. The statement is prepared once, and only its
 * single parameter is rebound between executions.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.Common.Common;

class tst80917
{
	private String url;
	private String username;
	private String password;
	private String driver;   
	private int caseNo		= 1;							//test case number	
	private int testNo		= 80917;						//test number
        private Connection con;

	public tst80917()
	{
		String list[]=Common.getList();
		driver=list[0];
		url=list[1];
		username=list[2];
		password=list[3];

		try
		{
			Class.forName(driver);
			con=DriverManager.getConnection(url,username,password);
			System.out.println("connected to database.");
			con.setAutoCommit(false);
		}
		catch(SQLException sql) 
		{
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
		catch(Exception e)
		{ 
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	public void execute()
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		int numRows = 0;
		try	
		{
			System.out.println();
			// Prepared before the first case number is printed, so a failure here is reported with
			// no case header.
			pst = con.prepareStatement("select count(*) from mertextdata where textfield like ?");
			Common.printTestNo(caseNo++,testNo);
			System.out.println();
			
			System.out.println("Executing query for strings like 'A%'");
			pst.setString(1, "A%");
			rs = pst.executeQuery();		
			// COUNT(*) without GROUP BY returns exactly one row, so the result of next() is not
			// checked.
			rs.next();
			numRows = rs.getInt(1);		
			rs.close();
			System.out.println("Number of rows returned: "+numRows);
			
			Common.printTestNo(caseNo++,testNo);
			System.out.println();			
			System.out.println("Executing query for strings like 'L%'");
			pst.setString(1, "L%");
			rs = pst.executeQuery();		
			rs.next();
			numRows = rs.getInt(1);		
			rs.close();
			System.out.println("Number of rows returned: "+numRows);

			Common.printTestNo(caseNo++,testNo);
			System.out.println();			
			System.out.println("Executing query for strings like 'L_________'");
			// Each underscore matches exactly one character, so this counts values of that exact
			// length that start with L, while 'L%' allows any length.
			pst.setString(1, "L_________");
			rs = pst.executeQuery();
			rs.next();
			numRows = rs.getInt(1);
			rs.close();
			System.out.println("Number of rows returned: "+numRows);

			Common.printTestNo(caseNo++,testNo);
			System.out.println();
			System.out.println("Executing query for strings like '%'");
			// '%' alone matches every textfield value that is not NULL.
			pst.setString(1, "%");
			rs = pst.executeQuery();
			rs.next();
			numRows = rs.getInt(1);
			rs.close();
			System.out.println("Number of rows returned: "+numRows);
		}	
		catch (SQLException x)
		{
		 	x.printStackTrace();
		 	System.out.println(x.getMessage());
		}	
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println ( e.getMessage());
		}
	}

 	public static void main(String[] arg)     
	{
		new tst80917().execute();
	}
}
