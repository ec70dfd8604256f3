/*
 * Checks that a binary value can serve as a query parameter. One row filled with byte 17 is
 * inserted into ext_vbinjdbc2. A SELECT prepared with ext_binfld=? is then run three ways: with
 * that same array through executeQuery(), with no parameter after clearParameters(), and with the
 * array rebound through execute() and getResultSet(). Matching rows are checked for length and
 * content, and results go to standard output. Auto-commit is off, so the inserted row is visible
 * to these selects on the same connection and is rolled back at the end.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst80915
{
	private String url;
	private String username;
	private String password;
	private String driver;   
	private int caseNo		= 1;							//test case number	
	private int testNo		= 80915;						//test number
    private Connection con;
	private Statement stmt;

	public tst80915()
	{
		String list[]=Common.getList();
		driver=list[0];
		url=list[1];
		username=list[2];
		password=list[3];

		try
		{
			Class.forName(driver);
			con = DriverManager.getConnection(url,username,password);
			System.out.println("connected to database.");
			con.setAutoCommit(false);
			stmt=con.createStatement();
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
		try	
		{
			System.out.println();
			Common.printTestNo(caseNo++,testNo);
			
			
			PreparedStatement prepare = con.prepareStatement("insert into ext_vbinjdbc2 (ext_binfld, int_fld) values (?,?)");				
			System.out.println("\nInserting extended data ");
			
			int maxbyte=32752;
			// The same array is inserted and later bound as the search key, so a match needs the
			// stored bytes to compare equal to it.
			byte setty1[] = new byte[maxbyte];
			for(int i = 0 ; i < maxbyte; i++)
				setty1[i] = 17;			
			System.out.println();								
			prepare.setObject(1, setty1);
			prepare.setObject(2, new Integer(1));				
			int x = prepare.executeUpdate();			
			
			// The WHERE clause compares the whole binary column with the bound array, so a
			// returned row shows that equality matching works on the full value.
			PreparedStatement select_pre = con.prepareStatement("select ext_binfld, int_fld from ext_vbinjdbc2 where ext_binfld=?");
			try
			{								
				System.out.println("\n------------Testing executeQuery method for extended data----------------------");											
				select_pre.setObject(1, setty1);													
				
				ResultSet rs = select_pre.executeQuery();
				while (rs.next())
				{
					System.out.println("\nchecking the data");
					byte [] result_ext_data = rs.getBytes(1);
						
					if ( result_ext_data.length != maxbyte){
							System.out.print ("Error in selecting the data\n");
						break;
					}
					
					for(int i = 0 ; i < result_ext_data.length ; i++)
						if(result_ext_data[i] != 17) {
							System.out.print ("Error in selecting the data\n");
							break;
						}
				}
			}	
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println ( e.getMessage());
				System.out.println();
			}
			System.out.println ( " PASS if no error or exception is generated");
			
			try
			{								
				System.out.println("\n------------Testing clearParameter() method for extended data----------------------");											
				// After clearParameters() the placeholder has no value, so executing is expected
				// to fail; the PASS line below asks for an exception, and a printed result set
				// means the driver ran the query anyway.
				select_pre.clearParameters();												
				
				ResultSet rs = select_pre.executeQuery();
				boolean records = rs.next();
				System.out.println("\n"+rs+records);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println ( e.getMessage());
				System.out.println();
			}
			System.out.println ( " PASS if EXCEPTION is generated");
			
			try
			{								
				System.out.println("\n------------Testing execute() method for extended data----------------------");											
						
				// Rebound because the previous case cleared the parameter.
				select_pre.setObject(1, setty1);
				// execute() only returns whether a result set was produced; the rows are then
				// fetched separately through getResultSet().
				boolean results = select_pre.execute();	
				ResultSet rs = select_pre.getResultSet();				
				while (rs.next())
				{
					System.out.println("\nchecking the data");
					byte [] result_ext_data = rs.getBytes(1);
						
					if ( result_ext_data.length != maxbyte){
							System.out.print ("Error in selecting the data\n");
						break;
					}
					
					for(int i = 0 ; i < maxbyte ; i++)
						if(result_ext_data[i] != 17) {
							System.out.print ("Error in selecting the data\n");
							break;
						}
				}
			}	
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println ( e.getMessage());
				System.out.println();
			}
			System.out.println ( " PASS if no error or exception is generated");
				
			try 
			{
				stmt.close();
				// The rollback removes the inserted row so it is not left in the table.
				con.rollback();
				con.close();
			}
			catch(SQLException se)
			{
				System.out.println(se.getMessage());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println ( e.getMessage());
		}
	}

 	public static void main(String[] arg)     
	{
		new tst80915().execute();
	}
}
