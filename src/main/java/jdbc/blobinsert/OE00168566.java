/*
 * Recreates a table holding an integer and an LVARBINARY value and fills four rows with identical
 * bytes. It then reads each row's Blob through a plain query and writes it into a new row through
 * an updatable result set. The connection is kept in a field because execute opens it and both
 * theTestCase and insert4Blobs use it, so those two must run after it is set. The run passes when
 * no exception is printed. SQL errors inside the scenario go to standard error and do not stop
 * execute from logging "Done".
 */
package jdbc.blobinsert;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class OE00168566 {
    /**
     * Null until execute assigns it; the helper methods assume it is already open.
     */
    private Connection connection;
    
    void execute(){
        try{
            String[] list = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];
            System.out.println("\nStarting test case: OE00168566");
            System.out.println("\nTest case passes if no exception is raised.");
            System.out.println("\n");
            Class.forName(driver);
            connection = DriverManager.getConnection(url,username,password);
            connection.setAutoCommit(true);
            theTestCase();
            log("Done");
            connection.close();
        }catch(SQLException e){
            log(e.getMessage());
        }catch (ClassNotFoundException e) {
            log(e.getMessage());
            return;
        }
    }

    private void theTestCase() {
        PreparedStatement         pstmt     = null;
        String                    createString = null;
        String                    secondSelect = null;
        Statement                 stmt = null;
        Statement                 ursStmt = null;
        ResultSet rs = null;
        ResultSet urs = null;
        Blob                      theBlob = null;

        int                       inc = 5;
        System.out.println("Connection made, setting up the DB.");
        try {
            //Create a table.
            stmt = connection.createStatement() ;
            try {
                stmt.executeUpdate("DROP TABLE BLOBTEST");
            } catch (SQLException ex) {
                //This exception does not matter -- the table
                //may not exist yet.
            };
            createString =
                "CREATE TABLE BLOBTEST (intcol int, blobcol lvarbinary)";
            // The preceding drop clears rows from an earlier run, so the seeded keys 1 to 4 start
            // from an empty table.
            stmt.executeUpdate(createString);
            stmt.close();

            System.out.println("Blob table Created successfully.");
            insert4Blobs(); //Will make four rows of data in the table.
            stmt = connection.createStatement();
            //Retrieve a blob on a read-only rs, then insert a new row
            //with the retrieved blob.
            rs = stmt.executeQuery("SELECT blobcol from BLOBTEST order by intcol");
            // Each pass inserts a row while this read-only result set is still open, so the Blob
            // fetched here is used by a second statement. inc starts at 5 so new keys do not clash
            // with the seeded 1 to 4; reading four rows gives keys 5, 6, 7 and 8.
            while (rs.next()) { //grab four blobs.
                System.out.println("Retrieving blob.");
                theBlob = rs.getBlob(1);
                //Get an updateable rs and insert a new row with the Blob.
                ursStmt = connection.createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                secondSelect = "SELECT intcol, blobcol from BLOBTEST where intcol = 1";
                urs = ursStmt.executeQuery(secondSelect);
                // Moves onto the intcol = 1 row before switching to the insert row; the query
                // mainly supplies the two-column layout the new row is built on.
                urs.next();
                urs.moveToInsertRow();
                urs.updateInt(1, inc);
                // The Blob from the outer cursor is written as-is into the new row's blobcol.
                urs.updateBlob(2, theBlob);
                urs.insertRow();
                // A new statement and result set are made and closed on every pass, so neither
                // stays open into the next iteration.
                urs.close();
                ursStmt.close();
                inc++; //for next time through.
            }
            System.out.println("Test cases complete successfully.");
        }
        catch (SQLException ex) {
            System.err.println("UNEXPECTED SQL EXCEPTION ");
            System.err.println("  Errorcode:  " + ex.getErrorCode());
            System.err.println("  SQLState:  " + ex.getSQLState());
            System.err.println("  Message:  " + ex.getMessage());
        }
    }
    private void insert4Blobs () {
        //Will populate four rows into the BLOBTEST table, each containing
        //the same data inserted as a blob.
        String          blobData = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ`1234567890";
        try {
            PreparedStatement         pstmt = null;
            byte[] byteval = blobData.getBytes();
            pstmt = connection.prepareStatement
                ("INSERT INTO BLOBTEST (intcol, blobcol) VALUES (?,?)");
            for (int i = 1; i <= 4; i++) {
                pstmt.setInt(1, i);
                // A fresh stream is made for each row because the earlier one has already been
                // read by the previous insert.
                pstmt.setBinaryStream(2, new ByteArrayInputStream(byteval), byteval.length);
                System.out.println("Adding blob " + i + " to DB.");
                pstmt.executeUpdate();
                pstmt.clearParameters();
            }
            pstmt.close();
        }
        catch (SQLException ex) {
            System.err.println("UNEXPECTED SQL EXCEPTION WHEN INSERTING BLOB");
            System.err.println("  Errorcode:  " + ex.getErrorCode());
            System.err.println("  SQLState:  " + ex.getSQLState());
            System.err.println("  Message:  " + ex.getMessage());
        }
    }

    static void log(String s) {
        System.out.println(s);
    }
    
    public static void main(String[] args){
        new OE00168566().execute();
    }
}
