/*
 * Calls ext_proc6 with a 2000-byte argument and reads the rows it returns, first through
 * executeQuery, then through execute plus getResultSet. For every row it checks that column 1
 * holds exactly 2000 bytes, each equal to the value just sent. The constructor leaves auto-commit
 * on. execute turns auto-commit off before the calls and, at the end, rolls back before closing.
 * One CallableStatement is reused for both passes, with parameter 1 rebound between them: once
 * with setBytes and once with setObject.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * This tests CallableStatement methods executeQuery() and execute() to fetch
 * the resultset from a stored procedure.
**/

class tst80120
{
	private String url;
        private String username;
	private String password;	
	private String driver;     
        private int caseNo = 1;
	private int testNo = 80120;

	private Connection con;
	private Statement stmt;

	public tst80120() 
	{
	  // Entries 0 to 3 of the list hold the driver class, URL, user and password.
	  String[] list = Common.getList();
		  driver = list[0];
		  url = list[1];
		  username = list[2];
		  password = list[3];	
	  try 
	  {
	    Class.forName(driver);
	    con = DriverManager.getConnection(url, username, password);
	    System.out.println("connected to database.");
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
          // If the constructor failed, con is null here and the outer catch prints the resulting
          // NullPointerException.
          con.setAutoCommit(false);
          System.out.println();
          Common.printTestNo(caseNo++, testNo);
          byte result_ext_data[];
          CallableStatement call_for_rs;
          byte [] setty1;

          int maxbyte = 2000; //extended data length

          call_for_rs = con.prepareCall("CALL ext_proc6(?)");
          try
          {
              System.out.println("\n------------Test to get extended "+  
                     "data from a Stored Procedure through executeQuery() ----------------------");
             
              // Setting the input argument with extended data
              setty1 = new byte[maxbyte];
              for(int i=0; i<maxbyte;i++)
                   setty1[i] = '\u0011';

              call_for_rs.setBytes(1, setty1);
              // executeQuery expects the call to produce a result set; if it does not, the driver
              // throws and the catch below prints it.
              ResultSet rs = call_for_rs.executeQuery();
	
            // checking the basic functionality of the Result Set	
                
              rs.next();

              // The do-while handles the row reached by the rs.next() above before advancing. With
              // no rows, getBytes fails and the catch reports it.
              do 
	      {  
                    result_ext_data = rs.getBytes(1);
                    if( result_ext_data.length != maxbyte)
                    {    
			 System.out.print("Error in Fetching the data\n" );
                         // This break leaves the whole do-while, so rows after a wrong-length row
                         // are not checked.
                         break;
                    }
                    //verifying the value returned
                    for(int i=0;i< result_ext_data.length; i++)
                    {
                         // Each byte should echo the input value 0x11. The length check above
                         // guarantees this loop covers all 2000 bytes.
                         if(result_ext_data[i] !=  '\u0011')
                         {
        	                 System.out.print("Error in Fetching the data\n");
                                 // This break only leaves the byte loop; the do-while goes on to
                                 // check the next row.
                                 break;
                         }
                    }
             } while(rs.next());
           
          }//end try
          catch(Exception e)
          {  
              e.printStackTrace();
             System.out.println(e.getMessage());
             System.out.println();
          }//end catch
          
          System.out.println(" PASS if no error or exception is generated");
          
          try 
          {   
		System.out.println("\n------------Test execute() for getting extended "+ 
                                    "data from a Stored Procedure----------------------");
                 
             // Setting the input argument with extended data
                    setty1 = new byte[maxbyte];
                    for(int i=0; i<maxbyte;i++)
                           setty1[i] = '\u0012';

		// The byte[] is bound through setObject this time. Using 0x12 instead of 0x11 shows that
		// the rows checked below come from this call and not the earlier one.
		call_for_rs.setObject(1, setty1);
		// execute returns true only when the first result is a result set. False means an update
		// count or no result, which the else branch reports.
		if(call_for_rs.execute() == true)
                {    
                        ResultSet rs = call_for_rs.getResultSet() ;
	
            // checking the basic functionality of the Result Set	
                        
                        rs.next();
                        do
                        {    
                             result_ext_data = rs.getBytes(1);
                            if( result_ext_data.length != maxbyte)
    	                    {    
        			 System.out.print("Error in Fetching the data\n" );
                                 break;
		            }
         
                            // The length check above ensures result_ext_data has exactly maxbyte
                            // entries, so indexing up to maxbyte stays in range.
                            for(int i=0;i< maxbyte; i++)
                            {
             	        	 if(result_ext_data[i] !=  '\u0012')
                                 {
                                      System.out.print("Error in Fetching the data\n");
                                      break;
                                 }
                            }
                        } while(rs.next());
                }//if
                else
                {    
			System.out.println("\nError : error in getting the resultset");
                } //end else
          
          }//end try
          catch(Exception e)
          {
              e.printStackTrace();
              System.out.println(e.getMessage());
              System.out.println();
          }//end catch
          System.out.println(" PASS if no error or exception is generated");
 
          try
          {
              call_for_rs.close();
              // Rollback discards anything the two calls changed, since auto-commit was turned off
              // at the start of execute.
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
    	   new tst80120().execute();
    }//end main() 
}//end main class
