/*
 * Creates a one-column integer table, inserts 100, updates it to 10 and prints the value before
 * and after. It then runs an update with 10000000000, which is past the largest 32-bit integer,
 * 2147483647, and is expected to raise an SQLException. The handler prints the first exception's
 * state, message and vendor code under a pass notice. Connection setup has its own try that prints
 * the failure and returns, so the table steps run only when a connection was made.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81434 {
	
    public static void main(String[] args) {
       
        System.out.println("-----------------------tst81434 BEGIN-----------------------");
		
      System.out.println("Aim: To test whether exception is generated while executing"
                                +"a statement updating an overflow value using executeUpdate interface .");		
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
        { System.out.println("Connection failed: " + e); return; }
	try
	{  
                
        Statement stmt1 = con.createStatement();
        
        // Any UPDATE_1 left by an earlier run on the same database is dropped before this CREATE.
        try { stmt1.execute("DROP TABLE UPDATE_1"); } catch (SQLException e) { con.rollback(); }
        // After a failed DROP, the rollback above ends the open transaction, so this CREATE starts
        // a new one; auto-commit is off, so every statement here runs inside that transaction.
        stmt1.execute("CREATE TABLE UPDATE_1(fld integer)");
        
        Statement stmt2 = con.createStatement();
        
        stmt2.execute("INSERT INTO UPDATE_1 VALUES(100)");
        
        Statement stm1 = con.createStatement();
        
        ResultSet rs  = stm1.executeQuery("SELECT * FROM UPDATE_1");
       
        System.out.println("Field value before updation");
            
        while(rs.next())
        System.out.println(rs.getInt(1)); 
            
        Statement stmt3 = con.createStatement();
        
        // executeUpdate returns the number of rows changed; with the single inserted row it is 1,
        // printed as "1 record updated".
        int i = stmt3.executeUpdate("UPDATE UPDATE_1 set fld=10");
        
        System.out.println(i + " record updated");

        System.out.println("Field value after updating with a 10");
          
        Statement stm2 = con.createStatement();
        
        ResultSet rs1  = stm2.executeQuery("SELECT * FROM UPDATE_1");
        
        while(rs1.next())
        System.out.println(rs1.getInt(1));
    
        System.out.println("Now trying to update the int field with\n an over flow value(10000000000) should result in an exception");
            
        Statement stmt4 = con.createStatement();
            
        // If this update succeeds, no message follows and the END banner is printed next.
        stmt4.executeUpdate("UPDATE UPDATE_1 set fld=10000000000");
        

	}
	catch(SQLException ex){
	    System.out.println("\nPass if Exception is generated\n");
	    System.out.println("SQLState: "   + ex.getSQLState());
	    System.out.println("Message:  "   + ex.getMessage());
	    System.out.println("Vendor:   "   + ex.getErrorCode());
	    ex=ex.getNextException();
	  
	}
	System.out.println("-----------------------tst81434 END-----------------------");
  
    }
}
