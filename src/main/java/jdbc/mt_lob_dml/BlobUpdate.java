/*
 * Replaces the pwd bytes and the name of the row with userid 1 in pub.lobtable, taking the bytes
 * from test.bmp and the name "James". execute connects with autocommit on using the shared
 * settings list, runs doUpdate and then closes the connection. IO, SQL and driver-loading errors
 * are printed as their message.
 */
package jdbc.mt_lob_dml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.Common.Common;

public class BlobUpdate {
	 private static final String FILENAME = "test.bmp";
	    
	    void execute() {
	        
	        try {
	        	// Get the list items
	            String[] list = Common.getList();
	            String driver = list[0];
	            String url = list[1];
	            String username = list[2];
	            String password = list[3];
	            
	            // Load the driver
	            Class.forName(driver);
	            
	            // Step 2.Create a connection to the database
	            Connection con = DriverManager.getConnection(url, username, password);
	                       
	            // Step 3.Setting the auto commit to true.
	            con.setAutoCommit(true);
	            
	            // Step 4.Update
	            doUpdate(con, FILENAME); 
	            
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
	    
	    void doUpdate( Connection con, String fileName ) throws SQLException, IOException {
	    	// Step 1.Create an update statement
	         String updateSQL ="UPDATE pub.lobtable SET pwd = ?, name = ?  WHERE userid = ?"; 
	         log("execute : "+updateSQL);
	         // Step 2.Prepare the statement
	         PreparedStatement stmt = con.prepareStatement(updateSQL);
	         // Step 3.setting the binary stream      
	        File file = new File(fileName);
	        // A missing test.bmp raises FileNotFoundException here, before the statement runs, and
	        // execute logs it.
	        FileInputStream fis = new FileInputStream(file);
	        // Parameter order follows the SQL text: pwd is placeholder 1, name is 2 and userid is
	        // 3. This differs from BlobInsert, where userid comes first.
	        stmt.setBinaryStream(1, fis, (int) file.length());
	        stmt.setString(2, "James");
	        stmt.setInt(3, 1);
	        // If no row has userid 1, nothing changes and no error is raised. Otherwise autocommit
	        // makes the change permanent when this call returns.
	        stmt.executeUpdate();
	         stmt.close();
	    }
	 
	    public static void main(String[] args) {
	        new BlobUpdate().execute();
	    }

}
