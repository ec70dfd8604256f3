/*
 * Connects with the driver, URL and credentials taken from Common.getList, then creates a
 * six-column table whose USERPASSWORD column is LVARBINARY. It then inserts the bytes of the same
 * file twice through prepared statements. The first insert leaves USERNAME out of its column list.
 * The second names all six columns in an order unlike the table's, so parameter indexes follow the
 * statement's list rather than the table. Both inserts rely on createTable having run first on the
 * same connection, and every caught failure is only printed.
 */
package jdbc.blobinsert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class BlobInsert {
    /**
     * Read relative to the working directory; its length is cast to int when it is passed as the
     * stream length.
     */
    private static final String FILENAME = "test.bmp";
    void execute(){
        try{
            String[] list = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];
            Class.forName(driver);
            Connection connection = DriverManager.getConnection(url,username,password);
            // With auto-commit on, each statement commits as it runs, so the commit branch in
            // createTable is skipped.
            connection.setAutoCommit(true);
            createTable(connection);
            doInsertWithoutAColumn(connection,FILENAME);
            doInsertWithDifferentOrder(connection,FILENAME);
            log("Done");
            connection.close();
        }catch(IOException e){
            log(e.getMessage());
        }catch(SQLException e){
            log(e.getMessage());
        }catch (ClassNotFoundException e) {
            log(e.getMessage());
            return;
        }
    }
    static void log(String s){
        System.out.println(s);
    }
    void createTable(Connection connection)throws SQLException{
        Statement stmt = connection.createStatement();
        // No drop runs before this CREATE; USERPASSWORD is the only binary column and is the one
        // that receives the file's bytes.
        String createSQL="CREATE TABLE BlobInsertTable(" +
        		" CLIENTID VARCHAR(24), URL VARCHAR(256), NODE VARCHAR(512), BROKER VARCHAR(64), USERNAME VARCHAR(256), USERPASSWORD LVARBINARY(100000000))";
        stmt.executeUpdate(createSQL);
        log("table created..");
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }
    void doInsertWithoutAColumn(Connection connection, String fileName)throws SQLException,IOException{
        // USERNAME is absent from the column list, so the new row takes that column's default,
        // which the CREATE does not declare.
        String insertSQL = "insert into BlobInsertTable(CLIENTID, URL,NODE,BROKER,USERPASSWORD)"+
            " values(?,?,?,?,?)";
        log("execute : "+insertSQL );
        PreparedStatement stmt = connection.prepareStatement(insertSQL);
        stmt.setString(1, "sample_user");
        stmt.setString(2,"Node");
        stmt.setString(3,"Any char");
        stmt.setString(4,"Any char");
        File file = new File(fileName);
        FileInputStream fis = new FileInputStream(file);
        // The length tells the driver how many bytes to take from the stream; for a 1,000-byte
        // file it reads 1,000.
        stmt.setBinaryStream(5, fis, (int)file.length());
        stmt.executeUpdate();
        stmt.close();
        log("insert without a column finish...");
        log("**************************************\n");
    }
    void doInsertWithDifferentOrder(Connection connection, String fileName)throws SQLException,IOException{
        // Parameter indexes follow this column list: 1 USERPASSWORD, 2 USERNAME, 3 CLIENTID, 4
        // URL, 5 NODE, 6 BROKER. So setString(2, "Node") fills USERNAME and setString(3, ...)
        // fills CLIENTID.
        String insertSQL = "insert into BlobInsertTable(USERPASSWORD,USERNAME,CLIENTID, URL,NODE,BROKER)"+
                " values(?,?,?,?,?,?)";
            log("execute : "+insertSQL );
            PreparedStatement stmt = connection.prepareStatement(insertSQL);
            stmt.setString(3, "sample_user");
            stmt.setString(2,"Node");
            stmt.setString(4,"Any char");
            stmt.setString(5,"Any char");
            stmt.setString(6,"Any char");
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            stmt.setBinaryStream(1, fis, (int)file.length());
            stmt.executeUpdate();
            stmt.close();
            log("insert with different order finish...");
    }
    public static void main(String[] args){
        new BlobInsert().execute();
    }
}
