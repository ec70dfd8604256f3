/*
 * Inserts one row into pub.sprlobtable for the tenant named by the TENANT property, filling the
 * pwd BLOB column from the file named by INFILE. execute takes driver, URL, user and password from
 * the first four entries of Common.getList and opens an auto-commit connection. It then passes the
 * tenant and file name to doInsert, which builds, binds and runs the statement. Failures are
 * printed, not rethrown.
 */
package jdbc.mt_sprten_lob_dml;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import jdbc.Common.Common;

//The purpose of this test is make sure that the driver behaviour for BLOB
// with respect the multi tenancy through insert operation.
public class BlobInsert {
    private String strTenantName = new String("");
    private String strFileName = new String("");

    void execute() {
        Connection con;

        try {

            String[] list = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];

            strTenantName = System.getProperty("TENANT");
            strFileName = System.getProperty("INFILE");

            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            con.setAutoCommit(true);

            doInsert(con, strTenantName, strFileName);

            log("Done");
            con.close();
        } catch (java.io.IOException e) {
            log(e.getMessage());
        } catch (java.sql.SQLException e) {
            log(e.getMessage());
        } catch (ClassNotFoundException e) {
            log(e.getMessage());
        }
    }

    static void log(String s) {
        System.out.println(s);
    }

    void doInsert(Connection con, String tenant, String fileName) throws java.sql.SQLException, java.io.IOException {
        // The tenant goes into the statement's tenant clause after the table name rather than into
        // a WHERE test; TENANT t1 gives insert into pub.sprlobtable tenant t1 (userid, name, pwd).
        String insertSQL = "insert into pub.sprlobtable tenant " + tenant + " (userid, name, pwd) values(?,?,?)";

        log("execute : " + insertSQL);

        PreparedStatement stmt;

        stmt = con.prepareStatement(insertSQL);
        // Parameters 1 and 2 are fixed: userid 1 and a constant name, so each run inserts the same
        // key values.
        stmt.setInt(1, 1);
        stmt.setString(2, "Simth");

        java.io.File file = new java.io.File(fileName);
        java.io.FileInputStream fis = new java.io.FileInputStream(file);

        // The pwd BLOB is streamed from the file, with the file's byte count passed as the stream
        // length the driver is told to read.
        stmt.setBinaryStream(3, fis, (int) file.length());

        stmt.executeUpdate();
        stmt.close();
        log("insert without a column finish...");
        log("**************************************\n");
    }

    public static void main(String args[]) {
        BlobInsert lt = new BlobInsert();
        lt.execute();
    }
}
