package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Checks that Statement.setMaxFieldSize truncates character and binary column values when they are
 * read back. It recreates a table with char, binary, varchar and varbinary columns and inserts one
 * row through a PreparedStatement. It then sets a limit of 13 on a separate Statement, selects the
 * row and prints each column. The expected output is printed only when the whole sequence
 * succeeds, because it sits inside the try.
 */
public class tst81406 {

    public static void main(String args[]) {
        System.out.println (
                "-----------------------tst81406 BEGIN-----------------------");
        System.out.println("Aim:Test setMaxFieldSize method.\n");
        
		String[] strArr = Common.getList();
		String  driver=strArr[0];
		String  url=strArr[1];
		String  user=strArr[2];
		String  passwd=strArr[3];
        
        try {
            //Register the JDBC Driver
            Class.forName(driver);
            Connection con=DriverManager.getConnection(url,user,passwd);

            //Disable AutoCommit 
            con.setAutoCommit(false);

            //Create Statement and PreparedStatement
            Statement stmt=con.createStatement();
            PreparedStatement pstmt=null;
            //Drop tables. Donot throw any exception here.
            try
            {
                // The commit after the drop ends that transaction before the table is recreated;
                // if the drop fails, the catch skips both.
                stmt.executeUpdate ("drop table setMaxFieldSize");
                con.commit();
            }
            catch (SQLException e) {}
            
            //Create table
            stmt.execute ("create table setMaxFieldSize (charcol char(100), bincol binary(101), varcharcol varchar(50), varbincol varbinary(51))");

            //Create PreparedStatement
            pstmt = con.prepareStatement ("insert into setMaxFieldSize values(?, ?, ?, ?)");
            
            //Set String values
            pstmt.setString(1, new String("Dharma SQL JDBC Driver"));
            // The binary and varbinary parameters are supplied as strings, leaving the conversion
            // to the driver.
            pstmt.setString(2, new String("123456ABCDEF78901234567890"));
            pstmt.setString(3, new String("Java Database Connectivity"));
            pstmt.setString(4, new String("ABCDEF1234567890123456ABCDEF1234"));
            
            //Execute PreparedStatement
            pstmt.executeUpdate();
            
            //Set MaxFieldSize to 13
            stmt.setMaxFieldSize(13);
            
            //Execute Statement
            ResultSet rs = stmt.executeQuery("select * from setMaxFieldSize");
            
            // The limit was set before the select, so it applies to this result set; the insert
            // ran earlier and stored the full-length values.
            System.out.println ("\nThe generated output is:\n------------------------");
            
            //Print the retrieved column values
            while(rs.next()) {
                // Each getString result is expected to be cut to 13 characters; for example column
                // 3, "Java Database Connectivity", keeps its first 13 characters, "Java Database",
                // and the char(100) padding beyond that point is dropped as well.
                String resultStr = rs.getString(1);
                System.out.println(resultStr);
                resultStr = rs.getString(2);
                System.out.println(resultStr);
                resultStr = rs.getString(3);
                System.out.println(resultStr);
                resultStr = rs.getString(4);
                System.out.println(resultStr);
            }
            System.out.println("\nExpected Output is:\n-------------------\nDharma SQL JD\n123456ABCDEF1\nJava Database\nABCDEF1234567\n");
        }
        catch(SQLException e) {
            SQLException ex = e;
            System.out.println("*** SQLException caught ***");
            // The stack trace is printed once before the chain loop, which then lists state,
            // message and vendor code for each linked exception.
            ex.printStackTrace();
            while (ex != null) {
                System.out.println ("SQLState: " + ex.getSQLState ());
                System.out.println ("Message:  " + ex.getMessage());
                System.out.println ("Vendor:   " + ex.getErrorCode());
                ex = ex.getNextException ();
                System.out.println("");
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        
    }
}
