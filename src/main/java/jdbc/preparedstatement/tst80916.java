/*
 * Checks that a PreparedStatement accepts a long binary literal written into its SQL text. It
 * builds an UPDATE of ext_vbinjdbc whose x'...' literal holds 2000 bytes of 0x44, binds only the
 * int_fld key as a parameter, and reads the row back through a plain Statement to compare every
 * byte. Auto-commit is off and the connection is rolled back at the end, so the update is not
 * kept.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst80916
{
	private String url;
	private String username;
	private String password;
	private String driver;   
	private int caseNo		= 1;							//test case number	
	private int testNo		= 80916;						//test number
        private Connection con;
	private Statement stmt;

	public tst80916()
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

			System.out.println();

			try
			{
				
				// maxbyte counts bytes, and each byte appends two hex digits, so 2000 yields a
				// literal of 4000 digits.
				int maxbyte= 2000;		
		
				System.out.println();						
				System.out.println("\n----Testing PreparedStatement interface for extended data as string literal-----");										

				System.out.println("\nupdate ext_vbinjdbc set ext_binfld=x'44...' where int_fld=?");								
				String insert_stmt = new String();					
				// The literal is built into the SQL text itself, leaving int_fld as the only bound
				// parameter.
				String final_stmt = insert_stmt.concat("update ext_vbinjdbc set ext_binfld=x'");									
				
				for(int i = 0; i < maxbyte; i++) 
					final_stmt = final_stmt.concat("44");				

				final_stmt = final_stmt.concat("' where int_fld = ?");												
				PreparedStatement update_pre = con.prepareStatement(final_stmt);												
				update_pre.setObject(1, new Integer(1));
												
				// Only rows that already have int_fld 1 are updated; with no such row the count is
				// 0 and the readback loop finds nothing to check.
				int c = update_pre.executeUpdate();								
				System.out.println(c+"records updated");
				System.out.println ( " PASS if 1 record updated");												
												
				//--validate updated data												
				System.out.println("\n Validating the updated extended data");												
												
				stmt.execute("select * from ext_vbinjdbc where int_fld=1");												
				ResultSet rs = stmt.getResultSet();																								
				while (rs.next())
				{
					System.out.println("\nchecking the data");
					// Column 1 of select * is read as the binary field, so this relies on
					// ext_binfld being the table's first column.
					byte [] result_ext_data = rs.getBytes(1);

					for(int i = 0 ; i < maxbyte ; i++)
					{
						// Each "44" pair in the literal is the hex byte 0x44, which is 68 in
						// decimal.
						if(result_ext_data[i] != 68) {
							System.out.print ("Error in selecting the data");
							System.out.println();
							break;
						}
					}
				}		
				System.out.println ( " PASS if no error or exception is generated");				
				    				                						                	
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println ( e.getMessage());
				System.out.println();
			}
			
			try 
			{
				stmt.close();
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
		new tst80916().execute();
	}
}
