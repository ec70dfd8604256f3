/*
 * Inserts one row into pub.lobtable with userid 1, the name "Simth" and the bytes of test.bmp as
 * the pwd column. It uses one autocommit connection built from the shared settings list. execute
 * loads the driver, connects, calls doInsert and closes the connection. An IO, SQL or
 * driver-loading error is logged as its message only.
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

public class BlobInsert {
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
            
            //-----------------------
            // Load the driver
            //-----------------------
            Class.forName(driver);
            
            // Step 2.Create a connection to the database
            Connection connection = DriverManager.getConnection(url, username, password);
                       
            // Step 3.Setting the auto commit to true.
            connection.setAutoCommit(true);
            
            // Step 4.Insert
            doInsert(connection, FILENAME); 
            
            log("Done");
            connection.close();
            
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
    
    void doInsert( Connection connection, String fileName ) throws SQLException, IOException {
    	// Step 1.Create a insert statement
        String insertSQL = "insert into pub.lobtable(userid, name, pwd) values(?,?,?)";        
        log("execute : "+insertSQL);
        // Step 2.Prepare the statement
        PreparedStatement stmt = connection.prepareStatement(insertSQL);
        stmt.setInt(1, 1);
        stmt.setString(2, "Simth");
        // Step 3.setting the binary stream      
        File file = new File(fileName);      
        // The file is resolved against the working directory. If it is absent, FileInputStream
        // throws FileNotFoundException, which execute logs through its IOException handler.
        FileInputStream fis = new FileInputStream(file);
        // The file's length is passed as the byte count, so the driver reads that many bytes into
        // the third parameter; for a 1024-byte file, it reads 1024 bytes.
        stmt.setBinaryStream(3, fis, (int) file.length());        
        // Under autocommit the row is committed when executeUpdate returns.
        stmt.executeUpdate();        
        stmt.close();
        
        log("insert without a column finish...");
        log("**************************************\n");
    }
 
    public static void main(String[] args) {
        new BlobInsert().execute();
    }

}
