/*
 * Checks the default query timeout of a new Statement, then sets it to 20 seconds, printing pass
 * or fail text for each step. A default of 0 counts as working for getQueryTimeout. For
 * setQueryTimeout, the expected text at the end shows the call throwing an SQLException with state
 * IM001. The failure lines after that call are therefore reached only when the driver accepts the
 * timeout.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81431 {
    public static void main(String[] args) {
        
        System.out.println("-----------------------tst81431 BEGIN-----------------------");

        System.out.println("Aim:To test set/get QueryTimeOut methods.");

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
        
        Statement stmt = con.createStatement();
        
        System.out.println("Testing getQueryTimeout method\n");
        
        // No timeout has been set on this fresh Statement, so 0 here means no limit is in effect.
        int i = stmt.getQueryTimeout();
        
        if(i==0)
        {
            System.out.println("getQueryTimeout is working");
            System.out.println("passed");
        }
        else
        {
            System.out.println("getQueryTimeout is not working\n");
            System.out.println("failed");
        }
        
        System.out.println("Testing setQueryTimeout method\n");
        
        // An exception here jumps straight to the SQLException handler, so the two lines below are
        // skipped.
        stmt.setQueryTimeout(20);
        System.out.println("setQueryTimeout is not working\n");
        System.out.println("failed");
        
        }
        
        
	catch(SQLException e)
        {
            SQLException ex=e;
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
	catch (java.lang.Exception ex)
	{
	    ex.printStackTrace ();	
	}
        // Printed after both handlers, so it follows the generated output whether the run ended
        // normally or with an exception.
        System.out.println("Expected output is:\n------------------- \ngetQueryTimeout is working\npassed\n\nTesting setQueryTimeout method\n\n*** SQLException caught ***\nSQLState: IM001\nMessage:  Driver does not support this function\nVendor:   26065\n");
        
        System.out.println("-----------------------tst81431 END-----------------------");   
    }
}
