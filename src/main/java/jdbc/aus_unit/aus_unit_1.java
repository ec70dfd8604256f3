/*
 * Inserts customer numbers 100 through 1199 into pub.customer in one transaction. The constructor
 * takes the driver, URL, user and password from indexes 0 to 3 of the array Common.getList
 * returns, loads the driver and opens the connection. main then calls execute, which inserts,
 * commits once and closes that connection. Errors are printed, not rethrown.
 */
package jdbc.aus_unit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.Common.Common;

public class aus_unit_1 {


    private String url;
    private String username;
    private String password;
    private String driver;
    private boolean debug = true;
    /**
     * Stays null when the constructor's connect fails, and execute uses it without a further
     * check.
     */
    private Connection con;

   
    public aus_unit_1 () {
		String [] list = Common.getList();
			         
		driver 	  = list[0];
		url		  = list[1];
        username  = list[2];
        password  = list[3];
        	
        if (debug) {
        	System.out.println("URL = "+url);
        	System.out.println( "USER = "+username);
        	System.out.println( "PWD = ********");
        }

        /* make the connection  */
        
        try {
        	Class.forName(driver);//Instantiate database driver class
        	if (debug) System.out.println("Make Connection");
        	con= DriverManager.getConnection(url,username,password); 
        }  
        catch (SQLException sql) {
           	System.out.println(sql.getMessage());
           	System.out.println(sql.getSQLState());
           	System.out.println(sql.getErrorCode());
           	Common.printStatus("FAILED");
           
           }
        catch (Exception e) {
		   	System.out.println(e);
		   	Common.printStatus("FAILED");
		}
 
    }
	
   public void execute() {
        try {
          
             String conn_query = " SELECT \"_Connect-Type\", \"_Connect-Name\", \"_Connect-ClientType\" FROM pub.\"_connect\"";
			  					
		     String insert_stmt = "INSERT INTO pub.customer (\"cust-num\") values(?)";
        	
			 int custnum = 0;
           int new_rows = 0;
    
            

                  
        try {
           // With auto-commit off, the 1100 inserts are committed together below; if one fails,
           // the loop stops and no commit is issued.
           con.setAutoCommit(false);
             if (debug) System.out.println ("Prepare Statement");
            con.createStatement();
            PreparedStatement pstmt = con.prepareStatement(insert_stmt);

           // One executeUpdate runs for each value from 100 to 1199, reusing the same prepared
           // statement and rebinding only parameter 1.
           for (custnum=100;custnum< 1200;custnum++) {
        	
          	   if (debug) System.out.println ("Set Parameter");
          	
                pstmt.setInt(1,custnum);

				  if (debug) System.out.println("Execute Statement");
                 new_rows =  pstmt.executeUpdate();
												 
            }

            if (debug) System.out.println("Commit Transaction");
             con.commit();
            
           } 
            catch (SQLException e  ){
	         showException(e);
           }
            // Reached after the commit or after the inner catch, so the connection is closed in
            // both cases; an error from close itself goes to the outer catch.
            con.close();
        }
    /* catch exceptions */
       catch (SQLException e) {
        showException(e);
        }

        catch (Exception e) {
            // Other exceptions, for instance from con never having been set, are wrapped in a new
            // SQLException with this fixed reason, so its SQL state prints as null and its vendor
            // code as 0.
            String theReason = "OE_Test: exception thrown";
            SQLException error = new SQLException (theReason);
            showException (error);
        }
    }


    /* Report the error */
   private void showException(SQLException theError) {
        System.err.println("\n");
        System.err.println("SQLClient Error: ");
        System.err.println("SQL State:    " + theError.getSQLState()); // standard values
        System.err.println("Vender Code:  " + theError.getErrorCode()); // vendor specific values
        System.err.println("Reason:       " + theError.getMessage());  // text (description) from driver
       
       
   }
 
    public static void main (String [] args) {
        aus_unit_1 cons = new aus_unit_1();
        
        
        cons.execute();
        
        
      }
}
