/*
 * Connects with the driver and login from Common.getList, reads the connection's current catalog
 * with getCatalog, and prints it above the expected line, which is a null catalog. The getList
 * array is read by position: driver class, URL, user, password. An SQLException is printed with
 * every exception chained to it, other exceptions print a stack trace, and the END banner prints
 * in all cases.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

class tst81428 {
    
    public static void main(String[] args) {
        
        System.out.println("-----------------------tst81428 BEGIN-----------------------");
        System.out.println("Aim: To test getCatalog method.");
        
        String [] str=null;
        str=Common.getList();
        String driver = str[0];
        String url = str[1];
        String user = str[2];
        String passwd = str[3];
        
        
        try{
            
            System.out.println("\nThe generated output is:\n------------------------");

            // Loading the driver class by name lets it register with DriverManager before
            // getConnection looks for a driver that accepts the URL.
            Class.forName(driver);
        
            Connection con = DriverManager.getConnection(url,user,passwd);
            
            con.setAutoCommit(false);
        
            String cat1 = con.getCatalog();
            
            // A null catalog is printed as the literal word null so the line can match the
            // expected output text exactly.
            if(cat1==null)
               System.out.println("Catalog name = null");
            else
               System.out.println("Catalog name = " + cat1);
        
            
             System.out.println("\nThe expected output is:\n------------------------");
            
	        System.out.println("Catalog name = null");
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
	
        System.out.println("-----------------------tst81428 END-----------------------");   
    }
}
