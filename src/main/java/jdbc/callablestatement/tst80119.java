/*
 * Checks binary OUT and INOUT parameters of the procedures ext_proc2 to ext_proc5 over one
 * connection, opened in the constructor with auto-commit off. execute runs a sequence of blocks.
 * Each block prepares or reuses a CallableStatement, binds inputs or registers Types.BINARY
 * outputs, and executes. It then compares the returned data, byte by byte or as hex text, against
 * the pattern that block expects. Each block has its own catch that prints the exception, followed
 * by an unconditional PASS hint. Each statement is closed before the next procedure's statement is
 * prepared. An exception outside those blocks, such as a failing prepareCall, ends execute through
 * the outer catch.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import jdbc.Common.Common;

/**
 * This tests CallableStatement methods 
 * 1. byte[] getBytes(int index);
 * 2. String getString(int index);
 * 3. void setBytes(int index, byte[]x);
 * 4. void setString(int index, String x); 
 * for OUT and INOUT parameters of stored procedures, including a NULL OUT value.
**/

class tst80119 
{
	private String url;
        private String username;
	private String password;	
	private String driver;
     
        private int caseNo = 1;
	private int testNo = 80119;

	private Connection con;
	private Statement stmt;

	public tst80119() 
	{

	  // Positions 0 to 3 of the list hold the driver class, URL, user and password.
	  String[] list = Common.getList();
		
		  driver = list[0];
		  url = list[1];
		  username = list[2];
		  password = list[3];		
	  try 
	  {
	    // If this or the connect fails, con stays null, and execute fails at its first use of con;
	    // the outer catch prints that failure.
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
          Common.printTestNo(caseNo++, testNo);
          int maxbyte = 2000; //extended data length

          byte b[];
          byte vb[];
          byte out_vb[];
          CallableStatement call, call_inout, call_inout_as_out, call_for_null;
          String setty2, out_bstr;
          char[] tmpchar_array;
          
          call = con.prepareCall("CALL ext_proc2(?,?)");
          
          // The OUT slot must be registered before execute. This one registration serves both the
          // getBytes and the getString blocks below, which reuse the statement.
          call.registerOutParameter(2, Types.BINARY); 

          System.out.println("\n--------Testing OUT argument through getBytes() method--------");
          try 
          {
             vb = new byte[maxbyte];
             for (int i = 0; i < maxbyte ; i++)
                   vb[i] = '#';
             call.setBytes(1, vb);
             call.execute(); 
             // The loop reads out_vb[0] to out_vb[1999]. A shorter or null result throws, and the
             // catch below prints that instead of the error line.
             out_vb = call.getBytes(2);
             // Verifying the returned value
             for (int i = 0; i < maxbyte ; i++)
             {
                 // The break stops at the first mismatch, so at most one error line is printed per
                 // block.
                 if(out_vb[i] !=  '#')
                  {
                      System.out.println("\n Error in getting the extended value");
                      break;
                  }
             }
          }
          catch(Exception e)
          {  
             System.out.println(e.getMessage());
             e.printStackTrace();
           }
          System.out.println("\n PASS if no error or exception is generated");
          System.out.println("\n--------Testing OUT argument through getString() method--------");
          try 
          {
             vb = new byte[maxbyte];
             for (int i = 0; i < maxbyte ; i++)
                   vb[i] = '$';
             call.setBytes(1, vb);
             call.execute(); 
             // getString on this BINARY OUT value is expected to give two hex digits per byte. '$'
             // is 0x24, so 2000 bytes should read as 4000 chars of "2424...".
             out_bstr = call.getString(2);
            
             // Verifying the output as hex digits of each byte
             for (int i = 0; i < maxbyte ; i++)
             {
                 // Byte i maps to chars j = 2i and 2i+1; for i = 3 the check reads chars 6 and 7.
                 int j = i*2 ;
                 if(out_bstr.charAt(j) != '2' ||
                    out_bstr.charAt(j+1) !=  '4')
                  {
                      System.out.println("\n Error in getting the extended value");
                      break;
                  }
             }
          }
          catch(Exception e)
          {  
             System.out.println(e.getMessage());
             e.printStackTrace();
           }
          System.out.println("\n PASS if no error or exception is generated");

          call.close();
    
           
           //Testing an OUT argument that returns NULL
           System.out.println("\n--------Testing OUT argument for NULL value-------");
           call_for_null = con.prepareCall("CALL ext_proc3(?)");
           call_for_null.registerOutParameter(1, Types.BINARY); 

           try 
           { 
                // wasNull refers to the last value read, so it must come after getBytes(1) and
                // before any other getter on this statement.
                call_for_null.execute();
	        out_vb = call_for_null.getBytes(1);
                if( call_for_null.wasNull() == false ) // the value is expected to be null
	               System.out.println("\n Error in getting the extended value");
           }
           catch(Exception e)
           {  
             System.out.println(e.getMessage());
             e.printStackTrace();
           }
           System.out.println("\n PASS if no error or exception is generated");

           
           
           call_for_null.close();

           //Testing the INOUT argument set from the client 
           call_inout = con.prepareCall("CALL ext_proc4(?)");
                                                                                
           // ext_proc4's single parameter is only bound as input here; no OUT registration is
           // made, so nothing is read back from either call.
           System.out.println("\n----Setting INOUT argument through setBytes() method.-----");
           try
           {
             b = new byte[maxbyte];
             for (int i = 0; i < maxbyte ; i++)
                   b[i] = '#';

             call_inout.setBytes(1, b);
             call_inout.execute();

           }//end try
           catch(Exception e)
           {
             System.out.println(e.getMessage());
             e.printStackTrace();
           }//end catch

           System.out.println("\n PASS if no error or exception is generated");

           System.out.println("\n----Setting INOUT argument through setString() method.-----");
           try
           {
                // 2000 passes of two chars give 4000 chars of "23" repeated, filling the array
                // exactly.
                tmpchar_array = new char[maxbyte*2];
                int count_str=0;
                for (int i=0; i< maxbyte;i++)
                {
                        tmpchar_array[count_str++] = '2';
                        tmpchar_array[count_str++] = '3';
                }
                setty2 = new String(tmpchar_array);
                                                                
                                                                                
                call_inout.setString(1,  setty2);
                call_inout.execute();

           }//end try
           catch(Exception e)
           {
             System.out.println(e.getMessage());
             e.printStackTrace();
           }//end catch

           System.out.println("\n PASS if no error or exception is generated");
           
           call_inout.close();

          //Testing the INOUT argument returned by the procedure
           call_inout_as_out = con.prepareCall("CALL ext_proc5(?)");
           
           // ext_proc5 is run without binding any input; only the OUT side of its one parameter is
           // registered and read.
           call_inout_as_out.registerOutParameter(1, Types.BINARY); 
           
           System.out.println("\n--------Testing INOUT argument through getBytes() method--------");
          
           try
           {
             call_inout_as_out.execute();
             out_vb = call_inout_as_out.getBytes(1);
             // Verifying the returned value
             for (int i = 0; i < maxbyte ; i++)
             {
                 if(out_vb[i] !=  (byte) '\u00ea')
                  {
                      System.out.println("\n Error in getting the extended value");
                      break;
                  }
             }
           }
           catch(Exception e)
           {
             System.out.println(e.getMessage());
             e.printStackTrace();
           }
           System.out.println("\n PASS if no error or exception is generated");
          System.out.println("\n--------Testing INOUT argument through getString() method--------");
          try 
          {
             // The procedure is run again rather than reusing the previous result, so the
             // getString check reads the output of its own execute.
             call_inout_as_out.execute();
             out_bstr = call_inout_as_out.getString(1);
            
             // Verifying the output as hex digits of each byte
             for (int i = 0; i < maxbyte ; i++)
             {
                 int j = i*2 ;
                 // As hex text, the byte 0xEA is expected as the lowercase pair 'e','a'; uppercase
                 // digits would make this check print the error line.
                 if(out_bstr.charAt(j) != 'e'   ||
                    out_bstr.charAt(j+1) !=  'a')
                  {
                      System.out.println("\n Error in getting the extended value");
                      break; 
                  }
             }
          }
          catch(Exception e)
          {  
             System.out.println(e.getMessage());
             e.printStackTrace();
           }
          System.out.println("\n PASS if no error or exception is generated");

        

         try 
         {
		call_inout_as_out.close();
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
	   new tst80119().execute();
    }//end main() 
	
}//end main class
