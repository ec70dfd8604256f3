/*
 * Runs a commit check against a database whose driver, URL, user and password come from
 * Common.getList. With auto-commit off, it recreates tbl_testcommit, inserts 10 and 20, commits,
 * then reads the rows back on the same connection. The expected output is printed after the actual
 * rows so the two can be compared by eye.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81460 {

    public static void main(String[] args){
        
        System.out.println("-----------------------tst81460 BEGIN-----------------------");
        
        System.out.println("Aim:To test the method commit() of Connection interface ");
          
        String driver,url,user,passwd;

        String[] Itemlist = null;
           
        try {
            Itemlist = Common.getList();           
           
        }catch(Exception e){  e.printStackTrace();}
 
        // Positions 0 to 3 of the list are read as driver class, URL, user and password, in that
        // order.
        driver = Itemlist[0]; url = Itemlist[1]; user = Itemlist[2]; passwd = Itemlist[3]; 
        
        Connection con = null;
        
        Statement stmt = null;
                   
        try {
        
            System.out.println("\nThe generated output is:\n------------------------");      
           
            Class.forName(driver);
            
            con = DriverManager.getConnection(url, user, passwd);
            
            // With auto-commit off, the DROP, CREATE and INSERTs below stay in one open
            // transaction until commit() or rollback() ends it.
            con.setAutoCommit(false);
            
        }catch(Exception e){
            System.out.println("the exception");
        } 
         
        try{
            stmt = con.createStatement();
            try{
               stmt.execute("DROP TABLE tbl_testcommit");
            }catch(SQLException se){
               // A failed DROP, for example when the table does not exist yet, is rolled back so
               // the CREATE starts in a fresh transaction.
               con.rollback();
            }
            stmt.execute("CREATE TABLE tbl_testcommit(fld int)");
            stmt.execute("INSERT INTO tbl_testcommit VALUES(10)");
            stmt.execute("INSERT INTO tbl_testcommit VALUES(20)");
            // Commits the table and both rows; tst81461 reads them from a separate connection, so
            // they must be committed here.
            con.commit();
            ResultSet rs = stmt.executeQuery("SELECT * FROM tbl_testcommit");
            while(rs.next()) {
               System.out.println(rs.getInt(1));
            }
        }catch(Exception e){
           System.out.println("error");
           e.printStackTrace();
        } 
        
         // Printed whatever the query returned and whether or not an error occurred.
         System.out.println("Expected output:\n----------------\n10\n20");
         
         System.out.println("-----------------------tst81460 END-----------------------");
    } 
}
