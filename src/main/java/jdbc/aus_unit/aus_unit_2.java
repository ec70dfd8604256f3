/*
 * Loads item numbers 100 through 99999 into pub.item, each with the description racket followed by
 * the number, committing every 5000 items. The constructor takes the driver, URL, user and
 * password from Common.getList, loads the driver and connects. main then calls execute, which
 * inserts, commits and closes the connection, printing errors instead of rethrowing them.
 */
package jdbc.aus_unit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.Common.Common;

public class aus_unit_2 {


    private String url;
    private String username;
    private String password;
    private String driver;
    private boolean debug = true;
    private Connection con;

   
    public aus_unit_2 () {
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
          
					  				
		     String insert_stmt = "INSERT INTO pub.item (\"item-num\",idesc ) values(?,?)";
        	
			 int itemnum = 0;
	  		 int new_rows = 0;

                  
             try {
                           con.setAutoCommit(false);
                           PreparedStatement pstmt = con.prepareStatement(insert_stmt);

                           // Writes 99,900 rows in all, each bound into the one prepared
                           // statement; for example, item 250 gets the description racket250.
                           for (itemnum=100;itemnum< 100000;itemnum++) {
        	
                                        pstmt.setInt(1,itemnum);
				                         pstmt.setString(2,"racket"+itemnum);


				                        new_rows =  pstmt.executeUpdate();
						 				        
                                // The first commit, at 5000, covers items 100 to 5000, and one
                                // more follows each further 5000 up to 95000; if an insert fails,
                                // the rows up to the last such commit stay in the table.
                                if (itemnum % 5000 == 0) {  
									con.commit();
									System.out.println("Committed "+itemnum +" rows");
								}
                             									 
            }

            if (debug) System.out.println("Commit Transaction");
             // Commits the rows after the last multiple of 5000, which are items 95001 to 99999.
             con.commit();
            
           } 
            catch (SQLException e  ){
	         showException(e);
           }
            // Runs after the final commit or after the inner catch, so the connection is closed
            // either way.
            con.close();
        }
    /* catch exceptions */
       catch (SQLException e) {
        showException(e);
        }

        catch (Exception e) {
            // Non-SQL exceptions, such as one from a connection that was never opened, go through
            // the same report with a fixed reason, a null SQL state and vendor code 0.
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
        aus_unit_2 cons = new aus_unit_2();
        
        
        cons.execute();
        
        
      }
}
