/*
 * Reads tbl_testcommit on a fresh connection with auto-commit off and prints the first column of
 * each row, writing nothing itself. Its expected values 10 and 20 hold only after tst81460 has
 * created and committed those rows.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81461{

    public static void main(String[] args){
        
        System.out.println("-----------------------tst81461 BEGIN-----------------------");
        
        System.out.println("Aim:To test the method commit() of Connection interface ");
          
        String driver,url,user,passwd;

        String[] Itemlist = null;
           
        try {
            
            Itemlist = Common.getList();
           
           
        }catch(Exception e){  e.printStackTrace();}
 
        // Same list layout as in tst81460: driver, URL, user, password at positions 0 to 3.
        driver = Itemlist[0]; url = Itemlist[1]; user = Itemlist[2]; passwd = Itemlist[3]; 
        
        Connection con = null;
        
        Statement stmt = null;
                   
        try {
        
            System.out.println("\nThe generated output is:\n------------------------");      
           
            Class.forName(driver);
            
            con = DriverManager.getConnection(url, user, passwd);
            
            con.setAutoCommit(false);
            
        }catch(Exception e){
        
            System.out.println("the exception");
        } 
        
        try{
        
            stmt = con.createStatement();
            // If tbl_testcommit does not exist, this throws into the catch below, which prints
            // error and a stack trace instead of rows.
            ResultSet rs = stmt.executeQuery("SELECT * FROM tbl_testcommit");
            while(rs.next()) {
               System.out.println(rs.getInt(1));
            }
        }catch(Exception e){
           System.out.println("error");
           e.printStackTrace();
        } 
        
         // Printed whether or not the SELECT succeeded.
         System.out.println("Expected output:\n----------------\n10\n20");
         
         System.out.println("-----------------------tst81461 END-----------------------");
    } 
}
