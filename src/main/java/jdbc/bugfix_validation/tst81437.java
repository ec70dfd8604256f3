/*
 * Stores two 18-digit decimal strings in a double precision column through a PreparedStatement and
 * prints them back with getString. The text has more significant digits than a double holds, so
 * the values read back are the nearest doubles, not the exact text. Any table named test is
 * dropped first, ignoring failure, and the statement and connection are closed after the read.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81437 {
	public static void main(String[] args) {

                System.out.println("-----------------------tst81437 BEGIN-----------------------");
 		System.out.println("Aim:To test selection of double precision values.");
                
                Connection con = null;
                Statement stmt = null;
                
                String [] str=null;
                str=Common.getList();
                String driver = str[0];
                String url = str[1];
                String user = str[2];
                String passwd = str[3];
                
 		try {
                    System.out.println("\nThe generated output is:\n------------------------");
 	          
 			Class.forName(driver);
 			
 			con = DriverManager.getConnection(url,user,passwd);
                        
                        con.setAutoCommit(false);			
                        
                    try
                    {
                        stmt = con.createStatement();
                        stmt.executeUpdate("drop table test");
                    }
                    catch(SQLException e){}
                         
                            
 			try{

                            stmt.executeUpdate("create table test  (f1 double precision)");
                            PreparedStatement pstmt = con.prepareStatement(" insert into  test values (?) ");
                            // setString passes the value as text, so converting it to double is
                            // left to the driver or the database.
                            pstmt.setString(1,"123213232312321322.54");
                            pstmt.executeUpdate();
                            pstmt.setString(1,"222332324343243243.86");
                            pstmt.executeUpdate();
                            // Worked value: doubles near 1.2E17 are 16 apart, so
                            // 123213232312321322.54 becomes 123213232312321328. Near 2.2E17 the
                            // spacing is 32, so 222332324343243243.86 becomes 222332324343243232,
                            // which matches the expected lines.
                            ResultSet rs = stmt.executeQuery("select f1  from test");

                            while (rs.next() ) {
                                System.out.println(rs.getString(1));
                            }
                            // These closes sit inside the try, so they run only when every
                            // statement above has succeeded.
                            stmt.close();
                            con.close();
                                }
 			catch(SQLException e){
                                System.out.println(e);
                                 }
                       
                    }
                       
                        catch(Exception e){
                       
                 	}
                
                System.out.println("Expected output is:\n------------------- \n"+
                "1.23213232312321328E17\n"+
                "2.22332324343243232E17\n");
		
 
                System.out.println("-----------------------tst81437 END-----------------------");
          
      }
}
