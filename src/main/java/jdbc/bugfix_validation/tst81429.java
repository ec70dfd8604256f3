/*
 * Asks the connection to switch to a catalog named mycatalog, then prints what getCatalog reports
 * above the expected result, a null catalog. A pass is a driver that accepts setCatalog without
 * error and still reports no catalog. If setCatalog throws, the SQLException branch prints its
 * state, message and vendor code in place of either line. Connection settings come from
 * Common.getList by array position.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

class tst81429 {
    public static void main(String[] args) {
        System.out.println("-----------------------tst81429 BEGIN-----------------------");
        System.out.println("Aim:To test setCatalog method.");
                
        String [] str=null;
        str=Common.getList();
        String driver = str[0];
        String url = str[1];
        String user = str[2];
        String passwd = str[3];
        
        try{
            
            System.out.println("\nThe generated output is:\n------------------------");

            Class.forName(driver);
            
            Connection con = DriverManager.getConnection(url,user,passwd);
            
            con.setAutoCommit(false);
            
            con.setCatalog("mycatalog");
            
            // getCatalog is called again to print the value, so the printed text comes from a
            // second call, not from the one that was tested against null.
            if(con.getCatalog()==null)
               System.out.println("catalog name= null");
            else
               System.out.println("catalog name= "+con.getCatalog());
           
            
            System.out.println("\nThe expected output is:\n------------------------");
            
	    System.out.println("catalog name= null");
        }
        catch(SQLException e)
        {
            SQLException ex=e;
            System.out.println("*** SQLException caught ***");
            
            // Walks the SQLException chain through getNextException until it reaches null,
            // printing one block for each exception followed by a blank line.
            while(ex!=null)
            {
                System.out.println("SQLState: "   + ex.getSQLState());
                System.out.println("Message:  "   + ex.getMessage());
                System.out.println("Vendor:   "   + ex.getErrorCode());
                ex = ex.getNextException();
                System.out.println("");
                    
            }
        }
	catch (java.lang.Exception ex)
	{
	    ex.printStackTrace ();	
	}
    	
        
        System.out.println("-----------------------tst81429 END-----------------------");   
    }
}
