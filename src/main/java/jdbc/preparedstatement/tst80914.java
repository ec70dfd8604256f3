/*
 * Exercises a JDBC driver's PreparedStatement parameter setters against a binary column. Each case
 * binds a value with a different setter, inserts it into ext_vbinjdbc2 under a distinct int_fld
 * key, and reads it back through a plain Statement on the same connection to compare length and
 * bytes. The constructor opens the connection with auto-commit off and creates that Statement, and
 * execute() relies on both. Every insert stays inside one open transaction, so each readback sees
 * its uncommitted row and the final rollback discards them all. Each case has its own catch, so a
 * failure is printed and later cases still run.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst80914
{
	private String url;
	private String username;
	private String password;
	private String driver;   
	private int caseNo		= 1;							//test case number	
	private int testNo		= 80914;						//test number
        /**
         * Shared by the constructor and execute(); it stays null if loading the driver or
         * connecting fails, and then only a FAILED status is printed.
         */
        private Connection con;
	private Statement stmt;

	public tst80914()
	{
		// Common.getList() is read by position: driver class, URL, user name, password.
		String list[]=Common.getList();
		driver=list[0];
		url=list[1];
		username=list[2];
		password=list[3];

		try
		{
			// Loads the driver class by name before DriverManager is asked for a connection.
			Class.forName(driver);
			con = DriverManager.getConnection(url,username,password);
			System.out.println("connected to database.");
			// With auto-commit off, every row that execute() inserts stays in one transaction,
			// which is rolled back at the end.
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
			// caseNo is post-incremented once, so the whole run is reported as case 1 of this test
			// number.
			Common.printTestNo(caseNo++,testNo);
			
			// maxbyte sizes the full-length cases and minbyte the one-byte lower-boundary case;
			// each is also the length the readback must match.
			int maxbyte=32752;
			int minbyte=1;
			
			try
			{
				System.out.println("Preparing SQL statement - \n            insert into ext_vbinjdbc2 ( ext_binfld, int_fld)values(?,?)"); 			
				// Prepared once and reused by every case; each case rebinds both parameters before
				// executing, so no value carries over from the case before.
				PreparedStatement prepare = con.prepareStatement("insert into ext_vbinjdbc2 (ext_binfld, int_fld) values (?,?)");
			
				try
				{
					System.out.println("\n----Testing setObject() method for extended data--------");
				
					byte setty1[] = new byte[maxbyte];
					// Every byte gets the same value (35 here, 36 and 37 in later cases), so one
					// compare per byte detects a change, and each row's fill differs from the
					// others'.
					for(int i = 0 ; i < maxbyte; i++)
						setty1[i] = 35;
			
					System.out.println();
				
					prepare.setObject(1, setty1);
					prepare.setObject(2, new Integer(1));
				
					System.out.println ("Inserting extended data through executeUpdate() method, the data is \nset by setObject() method");	
					int x = prepare.executeUpdate();
					System.out.println ( x + " record inserted");
				
					System.out.println("\nValidatng the inserted extended data");	
				
					// The row is selected by its int_fld key; the Statement shares the connection,
					// so it sees the insert that has not been committed.
					stmt.execute("select ext_binfld from ext_vbinjdbc2 where int_fld=1");

					ResultSet rs = stmt.getResultSet();
					while (rs.next())
					{
						System.out.println("\nchecking the data");
						byte [] result_ext_data = rs.getBytes(1);
						
						// A length mismatch ends the check for this row before the byte loop,
						// which indexes up to maxbyte.
						if ( result_ext_data.length != maxbyte){
							System.out.print ("Error in selecting the data\n");
							break;
						}
					
						for(int i = 0 ; i < maxbyte ; i++)
						{
							// break leaves only the byte loop, so at most one error line is
							// printed per row.
							if(result_ext_data[i] != 35) {
								System.out.print ("Error in selecting the data\n");
								break;
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println ( e.getMessage());
				}
				// Printed whether or not the case failed; the verdict is read from the output,
				// from any error line or stack trace above it.
				System.out.println ( " PASS if no error/exception is generated");
			
				try
				{
				    System.out.println("\n----Testing setObject() method for lower boundary of extended data--------");				
					// Lower boundary: a single byte of value 17, stored under int_fld 0 to keep it
					// apart from the full-length rows.
					byte setty1[] = new byte[minbyte];
					for(int i = 0 ; i < minbyte; i++)
						setty1[i] = 17;
			
					System.out.println();				

					prepare.setObject(1, setty1);
					prepare.setObject(2, new Integer(0));
						
					System.out.println ("Inserting extended data through executeUpdate() method, the data is \nset by setObject() method");	
					int x = prepare.executeUpdate();
					System.out.println ( x + " record inserted");
				
					System.out.println("\nValidatng the inserted extended data");	
					stmt.execute("select ext_binfld from ext_vbinjdbc2 where int_fld=0");
					
					ResultSet rs = stmt.getResultSet();
					while (rs.next())
					{
						System.out.println("\nchecking the data");
						byte [] result_ext_data = rs.getBytes(1);
						
						if ( result_ext_data.length != minbyte){
							System.out.print ("Error in selecting the data\n");
							break;
						}
					
						for(int i = 0 ; i < minbyte ; i++)
						{
							if(result_ext_data[i] != 17) {
								System.out.print ("Error in selecting the data\n");
								break;
							}
						}					
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println ( e.getMessage());
				}
				System.out.println ( " PASS if no error or exception is generated");
			
				try
				{
					System.out.println("\n----Testing setObject(int, Object, int, int) method for extended data--------");
				
					byte setty1[] = new byte[maxbyte];
					for(int i = 0 ; i < maxbyte; i++)
						setty1[i] = 36;
			
					System.out.println();
				
					// The four-argument form names BINARY as the target SQL type instead of
					// leaving the driver to map the byte array itself.
					prepare.setObject(1, setty1,  java.sql.Types.BINARY, 0);
					prepare.setObject(2, new Integer(2));
				
					System.out.println ("Inserting extended data through execut() method, the data is \nset by setObject() method");	
					// Uses execute() rather than executeUpdate(), so no row count is printed for
					// this case.
					prepare.execute();
				
					System.out.println("\nValidating the inserted extended data");	
				
					stmt.execute("select ext_binfld from ext_vbinjdbc2 where int_fld=2");

					ResultSet rs = stmt.getResultSet();
					while (rs.next())
					{
						System.out.println("\nchecking the data");
						byte [] result_ext_data = rs.getBytes(1);
						
						if ( result_ext_data.length != maxbyte){
							System.out.print ("Error in selecting the data\n");
							break;
						}
					
						for(int i = 0 ; i < maxbyte ; i++)
						{
							if(result_ext_data[i] != 36) {
								System.out.print ("Error in selecting the data\n");
								break;
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println ( e.getMessage());
				}
				System.out.println ( " PASS if no error or exception is generated");
			
				try
				{
					System.out.println("\n----Testing setBytes() method for extended data--------");
				
					byte setty1[] = new byte[maxbyte];
					for(int i = 0 ; i < maxbyte; i++)
						setty1[i] = 37;
			
					System.out.println();
				
					// setBytes binds the array directly instead of going through setObject's type
					// mapping.
					prepare.setBytes(1, setty1);
					prepare.setObject(2, new Integer(3));
				
					System.out.println ("Inserting extended data through executeUpdate() method, the data is \nset by setBytes() method");	
					int x = prepare.executeUpdate();
					System.out.println ( x + " record inserted");
				
					System.out.println("\nValidatng the inserted extended data");	
				
					stmt.execute("select ext_binfld from ext_vbinjdbc2 where int_fld=3");

					ResultSet rs = stmt.getResultSet();
					while (rs.next())
					{
						System.out.println("\nchecking the data");
						byte [] result_ext_data = rs.getBytes(1);
						
						if ( result_ext_data.length != maxbyte){
							System.out.print ("Error in selecting the data\n");
							break;
						}
					
						for(int i = 0 ; i < maxbyte ; i++)
						{
							if(result_ext_data[i] != 37) {
								System.out.print ("Error in selecting the data\n");
								break;
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println ( e.getMessage());
				}
				System.out.println ( " PASS if no error or exception is generated");
			
				try
				{
					System.out.println("\n----Testing setString() method for extended data--------");
				
					// hex string "2626..." whose bytes are expected to read back as 0x26 (38)
					char tmpchar_array[] = new char[maxbyte*2];
					// count_str moves two places per pass, so maxbyte passes fill all maxbyte*2
					// characters; for example, 32752 passes write 65504.
					int count_str = 0;
					for(int i = 0 ; i < maxbyte; i++) {
						tmpchar_array[count_str++] = '2';
						tmpchar_array[count_str++] = '6';
					}
					String setty1 = new String(tmpchar_array);

					prepare.setString(1, setty1);
					prepare.setObject(2, new Integer(4));
									
					System.out.println ("Inserting extended data through executeUpdate() method, the data is \nset by setString() method");	
					int x = prepare.executeUpdate();
					System.out.println ( x + " record inserted");
				
					System.out.println("\nValidatng the inserted extended data");	
				
					stmt.execute("select ext_binfld from ext_vbinjdbc2 where int_fld=4");

					ResultSet rs = stmt.getResultSet();
					while (rs.next())
					{
						System.out.println("\nchecking the data");
						byte [] result_ext_data = rs.getBytes(1);
						
						// Only a SQL NULL is flagged here; the byte loop then reads maxbyte
						// entries, and any exception from a shorter or null array is reported by
						// this case's catch.
						if (rs.wasNull()){	
							System.out.print ("Error in selecting the data\n");
						}
						for(int i = 0 ; i < maxbyte ; i++)
						{
							if(result_ext_data[i] != (byte)38) {
								System.out.print ("Error in selecting the data\n");
								break;
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println ( e.getMessage());
				}
				System.out.println ( " PASS if no error or exception is generated");
				
				try
				{
					System.out.println("\n----Testing setNull() method for Null value in extended column--------");				
										
					// Type code 0 is java.sql.Types.NULL, so the row under int_fld 5 should hold
					// SQL NULL in the binary column.
					prepare.setNull(1, 0);
					prepare.setObject(2, new Integer(5));
				
					System.out.println ("Inserting Null value through executeUpdate() method, the extended data is \nset by setNull() method");	
					int x = prepare.executeUpdate();
					System.out.println ( x + " record inserted");
				
					System.out.println("\nValidatng the inserted extended data");	
				
					stmt.execute("select ext_binfld from ext_vbinjdbc2 where int_fld=5");

					ResultSet rs = stmt.getResultSet();
					while (rs.next())
					{
						System.out.println("\nchecking the data");
						byte [] result_ext_data = rs.getBytes(1); // returns null
						
						// wasNull() reports on the last column read, so it must follow getBytes;
						// here a value that is not NULL is the error.
						if (rs.wasNull() == false)
							System.out.print ("Error in selecting the data\n");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println ( e.getMessage());
				}
				System.out.println ( " PASS if no error or exception is generated");
			
			}	
			catch (Exception e)
			{
				// Catches failures outside the per-case blocks, such as prepareStatement itself
				// failing, so the cleanup below still runs.
				e.printStackTrace();
				System.out.println ( e.getMessage());
			}	
			
			try 
			{
				stmt.close();
				// The rollback discards every row the cases inserted before the connection is
				// closed.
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
			// Also reached when con or stmt is null because the constructor could not connect.
			e.printStackTrace();
			System.out.println ( e.getMessage());
		}
	}

 	/**
 	 * Construction connects at once; execute() then runs all cases a single time.
 	 */
 	public static void main(String[] arg)     
	{
		new tst80914().execute();
	}
}
