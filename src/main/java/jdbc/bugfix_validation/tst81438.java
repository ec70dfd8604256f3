/*
 * Creates tables tab and tab1, inserts one row into tab, and creates synonyms syn and syn1 for
 * them under systpe. It then asks DatabaseMetaData.getTables for objects of type SYNONYM whose
 * names match syn%, and Common.printResult prints the matching rows. The objects are created
 * without a drop first, so if they already exist the first CREATE throws and the handler prints
 * "error" with a stack trace. A failed connection only prints a message and leaves con null, so
 * the first createStatement throws into that same handler.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81438 {
	
    public static void main(String[] args) {
       
        System.out.println("-----------------------tst81438 BEGIN-----------------------");
		
		System.out.println("Aim:To test getTables interface for synonymns using % pattern for synonym names");
		
		
		String [] str=null;
		try{
		str=Common.getList();
		}
		catch(Exception e)
		{
		e.printStackTrace();
		}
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
	
            }catch(Exception e)
            { 
                System.out.println("the exception");
            }
	try
	{  
            
        Statement stmt1 = con.createStatement();
        
        stmt1.execute("CREATE TABLE tab(fld integer)");
        
        Statement stmt6 = con.createStatement();
        
        stmt6.execute("CREATE TABLE tab1(fld integer)");
        
        Statement stmt2 = con.createStatement();
        
        stmt2.execute("INSERT INTO tab VALUES(100)");
           
        Statement stmt3 = con.createStatement();
        
        stmt3.execute("CREATE SYNONYM syn  FOR systpe.tab");
        
        Statement stmt4 = con.createStatement();
        
        stmt4.execute("CREATE SYNONYM syn1 FOR systpe.tab1");
        
        String [] str1 = new String[1];
        
        str1[0]  = "SYNONYM";
                    
        DatabaseMetaData dmd = con.getMetaData();

        // % matches any run of characters, so both syn and syn1 match. The one-element type array
        // limits rows to the SYNONYM type, which keeps tab and tab1 out.
        ResultSet rs = dmd.getTables(null,null,"syn%",str1); 

        // Use the common method to print the result.
        Common.printResult(rs);
               
        
	}
        catch(Exception e)
        {
            System.out.println("error");
            e.printStackTrace();
        }
        System.out.println("Pass if details of only Synonym syn and syn1 are printed\n");
		
        
	System.out.println("-----------------------tst81438 END-----------------------");
  
    }
}
