/*
 * Connects with settings from Common.getList, then calls ext_proc1 twice with two IN arguments
 * each: first as byte arrays through setBytes, then as strings through setString. The constructor
 * opens the connection, turns off auto-commit and creates a statement. execute reuses that
 * connection and prepares one CallableStatement for both calls. At the end it closes the
 * statement, rolls back and closes the connection. Each call has its own catch that prints the
 * exception, so a failure in the first call does not stop the second.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * This program tests the following CallableStatement methods by passing IN argument in the db side extproc().
 * 1. void setBytes(int index, byte[]x); 2. void setString(int index, String x);
 **/

class tst80118 
{
	private String url;
        private String username;
	private String password;	
	private String driver;     
        private int caseNo = 1;
	private int testNo = 80118;

	private Connection con;
	private Statement stmt;

	public tst80118() 
	{
	  // Common.getList supplies the driver class, URL, user and password in positions 0 to 3, in
	  // that order.
	  String[] list = Common.getList();
		  driver = list[0];
		  url = list[1];
		  username = list[2];
		  password = list[3];		
	  try 
	  {
	    // Loading the driver class by name lets DriverManager find it for the URL. If this or the
	    // connect fails, con stays null, and execute's first use of it throws a
	    // NullPointerException that its outer catch prints.
	    Class.forName(driver);
	    con = DriverManager.getConnection(url, username, password);
	    System.out.println("connected to database.");
	    con.setAutoCommit(false);
	    stmt = con.createStatement();
          } //end try
          catch (SQLException sql) 
          {
	     System.out.println(sql.getMessage());
	     System.out.println(sql.getSQLState());
	     System.out.println(sql.getErrorCode());
	     Common.printStatus("FAILED");
          } //end catch
          catch (Exception e) 
	  {
	     System.out.println(e);
	     Common.printStatus("FAILED");
          } //end catch
    } // end constructor


    public void execute() 
    {
	
	try 
	{
          con.setAutoCommit(false);
          Common.printTestNo(caseNo++, testNo);
          // Parameter 2 gets maxbyte (2000) bytes and parameter 1 gets nor_byte (200), so the
          // second argument carries the longer value.
          int maxbyte = 2000; //extended data length
          int nor_byte = 200; //normal byte size 

          CallableStatement call;
          call = con.prepareCall("CALL ext_proc1(?,?)");
        
          System.out.println("\n----Seting the IN argument of a stored procedure through setBytes() method.-----");
          try
          {  
             byte[] b = new byte[nor_byte];
             for (int i = 0; i < nor_byte ; i++)
                   b[i] = '#';
             
             call.setBytes(1, b);
             
             byte[] vb = new byte[maxbyte];
             for (int i = 0; i < maxbyte ; i++)
                   vb[i] = '\u0011';
             // Both parameters must be bound before execute; the statement keeps these values
             // until they are set again below.
             call.setBytes(2, vb);

             call.execute(); 
          }
          catch(Exception e)
          {  
             System.out.println(e.getMessage());
             e.printStackTrace();
           }

           // Printed whether or not the call failed; the verdict comes from whether an exception
           // was printed above it.
           System.out.println("\n PASS if no error or exception is generated");

           System.out.println("\n----Seting the IN argument of a stored procedure through setString() method.-----");
           try
           {
               
                // Each loop pass writes two chars, so the array holds nor_byte*2 = 400 chars of
                // alternating '2' and '3'.
                char[] tmpchar_array = new char[nor_byte*2];
                int count_str=0;
                for (int i=0; i< nor_byte;i++)
                {
                        tmpchar_array[count_str++] = '2';
                        tmpchar_array[count_str++] = '3';
                }
                String setty1 = new String(tmpchar_array);
                                                                
                                                                                
                call.setString(1,  setty1);

             //Seting the extended value through setString

                                                                                
                char[] tmpchar_array1 = new char[maxbyte*2];
                int count_str1=0;
                // Same pattern as above: 2000 passes of two '1' chars fill all maxbyte*2 = 4000
                // slots exactly.
                for (int i=0; i< maxbyte;i++)
                {
                    tmpchar_array1[count_str1++] = '1';
                    tmpchar_array1[count_str1++] = '1';
                }
                String setty2 = new String(tmpchar_array1);
                call.setString(2,  setty2);                             
                call.execute();
           
          }//end try
          catch(Exception e)
          {  
             System.out.println(e.getMessage());
             e.printStackTrace();
          }//end catch
          
          System.out.println("\n PASS if no error or exception is generated");
        

         try 
         {
		call.close();
                // Rolling back before close discards whatever the two calls changed, since
                // auto-commit is off.
                con.rollback();
                con.close();
         }catch (SQLException se) 
         {
		 System.out.println(se.getMessage());
         }//end catch 

        }//end try
	catch(Exception e) 
	{
	    e.printStackTrace();
	    System.out.println(e.getMessage());
	}//end catch
    }//end execute() 
    
    public static void main(String[] arg) 
    {
	   new tst80118().execute();
    }//end main() 
	
}//end main class
