/*
 * Runs two stored procedures through CallableStatement and drains every result each one produces,
 * using the usual cycle of execute, then getResultSet or getUpdateCount, then getMoreResults.
 * proc0a gets a byte input of 25 and is expected to return it in a result set. proc0b has a
 * TINYINT output parameter that is expected to read 12 once its results are used up. Each
 * procedure has its own try, so an SQLException in the first still lets the second run, and
 * connection failures go to the outer catch.
 */
package jdbc.bugfix_validation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81433 {
 	public static void main(String[] args) {
                
                System.out.println("-----------------------tst81433 BEGIN-----------------------");
                
 		System.out.println("Aim: To test getMoreResult method for statement returning an update count.");

                String [] str=null;
                str=Common.getList();
                String driver = str[0];
                String url = str[1];
                String user = str[2];
                String passwd = str[3];
               
                Connection con = null;
                Statement stmt = null;
                
		try{
                    System.out.println("\nThe generated output is:\n------------------------");
                    
		    Class.forName (driver);
                    
		    con=DriverManager.getConnection (url,user,passwd);
                    
                    con.setAutoCommit(false);
                   
                    // proc0a is given its one parameter as an input value below, while proc0b has
                    // its parameter registered as an output.
                    String str1 = "call proc0a(?)";
                    String str2 = "call proc0b(?)";
                    
                  
                   System.out.println("Testing for procedure with resultset");
                   System.out.println("------------------------------------");
                   
                    try{
                        
		    // This call is scoped to the inner try, which is why the second block can declare its
		    // own call variable with the same name.
		    CallableStatement call = con.prepareCall(str1);                  
                    
                    call.setByte(1, (byte)25);
                    
                    // execute returns true when the first result is a ResultSet, and false when it
                    // is an update count or there are no results.
                    boolean moreResults = call.execute();
                    
                    ResultSet rs  = null;
                    // res starts at 0, not -1, so the loop cannot stop before getUpdateCount has
                    // been called at least once.
                    int res = 0;
                    
                    while(true)
                    {
                        if(moreResults)
                        {
                            rs = call.getResultSet();
                            if(rs !=null)
                            {
                                while(rs.next())
                                    System.out.println(rs.getByte(1));
                            }
                        }
                        else
                        {
                            res = call.getUpdateCount();
                            if(res !=-1)
                               System.out.println("Printing update count: "+res);
                        }
                        // JDBC marks the end of results only when getMoreResults returns false and
                        // getUpdateCount also returns -1, because false alone may mean an update
                        // count comes next. Example: the first result is a result set and
                        // getMoreResults then returns false, so on the second pass getUpdateCount
                        // gives -1 and the loop breaks.
                        if((moreResults==false) && (res==-1)) 
                            break;
                        // getMoreResults also closes the ResultSet obtained above, so its rows
                        // must be read before this call.
                        moreResults = call.getMoreResults();
                            
                    }
                    // Printed whenever the loop finishes without an exception; whether the test
                    // passed is judged by whether 25 appeared above.
                    System.out.println("\n Test Passed if 25 is printed");
                   }
                   catch(SQLException e)
                   {
                       SQLException ex = e;
                        
		        System.out.println("*** SQLException caught ***");

		        while(ex!=null)
		        {
		            System.out.println("SQLState: "   + ex.getSQLState());
		            System.out.println("Message:  "   + ex.getMessage());
		            System.out.println("Vendor:   "   + ex.getErrorCode());
		            ex = ex.getNextException();
		            System.out.println("");
                    
		        }
                   }
                    
		 System.out.println("Testing for procedure with no resultset");
                 System.out.println("---------------------------------------");
                    
                // The inner loop below ends when the results are used up or when a call throws. The
                // output parameter is read in either case.
                CallableStatement call = con.prepareCall(str2);
                   
                   try{
                      // The OUT parameter has to be registered before execute, and TINYINT matches
                      // the getByte used to read it.
                      call.registerOutParameter(1,java.sql.Types.TINYINT);
                      boolean moreResults = call.execute();
                      ResultSet rs =  null;
                      int res = 0;
                      while(true)
                      {
                         if(moreResults)
                         {
                             rs = call.getResultSet();
                             if (rs != null) 
                             {
                                 while(rs.next()) 
                                     System.out.println(rs.getByte(1));
                             }
                         }
		               else 
                         {
		                    res = call.getUpdateCount ();
		                    // The output parameter is read only at this point, once no update
		                    // count remains and every result has been consumed.
		                    if (res == -1)
                            {
                                System.out.println("No update count"); 
                                byte x = call.getByte(1);
                                System.out.println("Result is: "+x);
                                System.out.println("\n Test Passed if 12 is printed");
                                break;
                            }
                            else
                            {
		                        System.out.println ("Printing update count: " + res);
                                
                        }
                    }
                         // Reached after a result set or a real update count, to move on to the
                         // next result.
                         moreResults = call.getMoreResults();
                      }
                   }
                   catch (SQLException ex ){
                    // This catch handles a call that throws inside the loop. It reads the OUT byte and
                    // checks that no results remain; 12 is the value the test expects.
                    byte x = call.getByte(1);
                    System.out.println("Result is: "+x);
                    boolean moreResults = call.getMoreResults();
                    int  res = call.getUpdateCount ();
                    // If either check shows that a result remains, this block ends without a pass
                    // line and the END banner follows.
                    if ((moreResults == false) && (res == -1)) {	
                         System.out.println("\n Test Passed if 12 is printed");}
                   
                   }
		   // This banner sits inside the outer try, so an exception that escapes to the outer
		   // catch skips it.
		   System.out.println("-----------------------tst81433 END-----------------------");
                   }
            	   catch(Exception ex) { ex.printStackTrace(); }
 	}
}
