/*
 * Deletes the row whose userid is 1 from pub.lobtable over one autocommit connection and logs each
 * step. execute loads the driver named in the shared settings list, connects, calls doDelete and
 * closes the connection. Any IO, SQL or driver-loading error is printed as its message and ends
 * the run.
 */
package jdbc.mt_lob_dml;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.Common.Common;

public class BlobDelete {
    private static final String FILENAME = "test.bmp";
     
    void execute() {
         
        try {
        	//-----------------------
            // Get the list items
            //-----------------------
            String[] list = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];
              
            //----------------------
            // Load the driver
            //----------------------
            Class.forName(driver);
             
            // Step 2.Create a connection to the database
            Connection con = DriverManager.getConnection(url, username, password);
             
            // Step 3.Setting the auto commit to true.
            con.setAutoCommit(true);
             
            
             
            // Step 4.Delete
            doDelete(con, FILENAME); 
             
            // Printed only when every earlier step succeeded, since any exception jumps straight
            // to a catch.
            log("Done");
            con.close();
             
        } catch (IOException e) {
           log(e.getMessage());
        } catch (SQLException e) {
        	log(e.getMessage());
        } catch (ClassNotFoundException e) {
        	log(e.getMessage());
        }
    }
     
    static void log(String s) {
    	System.out.println(s);
    }
     
    void doDelete( Connection con, String fileName ) throws SQLException, IOException {
    	// Step 1.Create a delete statement
         String deleteSQL = "delete from pub.lobtable WHERE userid = ?";         
         log("execute : "+deleteSQL);
         // Step 2.Prepare the statement
         PreparedStatement stmt = con.prepareStatement(deleteSQL);
         // The key is fixed at 1, the userid that BlobInsert writes and BlobUpdate changes. If no
         // such row exists, executeUpdate deletes nothing and raises no error.
         stmt.setInt(1, 1);
         stmt.executeUpdate();
         stmt.close();
    }
 
    public static void main(String[] args) {
        new BlobDelete().execute();
    }
 
}
