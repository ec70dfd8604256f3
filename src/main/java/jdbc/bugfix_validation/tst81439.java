/*
 * Builds the same tables and synonyms as tst81438, then calls getTables with the plain name syn
 * and the type SYNONYM and prints the rows through Common.printResult. As there, the objects are
 * created without a drop first. A failed connection leaves con null, so the first createStatement
 * lands in the handler that prints "error".
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81439 {
	
    public static void main(String[] args) {
       
        System.out.println("-----------------------tst81439 BEGIN-----------------------");
		
	System.out.println("Aim:To test getTables interface for  a given synonymn.");		
	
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
	
        }
        catch(Exception e)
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
        
        stmt3.execute("CREATE SYNONYM syn FOR systpe.tab");
        
        Statement stmt4 = con.createStatement();
        
        stmt4.execute("CREATE SYNONYM syn1 FOR systpe.tab1");
        
       
        DatabaseMetaData dmd = con.getMetaData();
        
        String [] str1 = new String[1];
        
        str1[0]  = "SYNONYM";
        
        // With no % or _ wildcard, the name matches only syn and not syn1; null catalog and schema
        // put no limit on those.
        ResultSet rs = dmd.getTables(null,null,"syn",str1); 
        Common.printResult(rs);

	}
        catch(Exception e)
        {
            System.out.println("error");
            e.printStackTrace();
        }
        
        System.out.println("Pass if details of only SYNONYM syn are printed\n");
        System.out.println("-----------------------tst81439 END-----------------------");
  
    }
}
