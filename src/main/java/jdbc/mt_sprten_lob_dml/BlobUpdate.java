/*
 * Overwrites the name and pwd BLOB of every pub.sprlobtable row belonging to the TENANT tenant,
 * taking the new BLOB from the file named by INFILE. execute reads connection settings from the
 * first four entries of Common.getList and opens an auto-commit connection. It then calls doUpdate
 * and prints any I/O, SQL or class-loading error instead of throwing it.
 */
package jdbc.mt_sprten_lob_dml;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import jdbc.Common.Common;

//The purpose of this test is make sure that the driver behaviour for BLOB
// with respect the multi tenancy through update operation.
public class BlobUpdate {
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
            strFileName =  System.getProperty("INFILE");

            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            con.setAutoCommit(true);

            doUpdate(con, strTenantName, strFileName);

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

    void doUpdate(Connection con, String tenant, String fileName) throws java.sql.SQLException, java.io.IOException {
        // Parameter 1 is pwd and parameter 2 is name, matching the SET order; the tenant filter is
        // a literal spliced into the text, so every row whose tenantName_tbl equals it is updated,
        // not just one.
        String updateSQL = "UPDATE pub.sprlobtable SET pwd = ?, name = ?  WHERE tenantName_tbl(pub.sprlobtable) = '" + tenant
                + "'";

        log("execute : " + updateSQL);

        PreparedStatement stmt;
        stmt = con.prepareStatement(updateSQL);

        java.io.File file = new java.io.File(fileName);
        java.io.FileInputStream fis = new java.io.FileInputStream(file);

        // The file is streamed in as the new pwd value, with its byte count given as the stream
        // length; if several rows match, all get the same bytes.
        stmt.setBinaryStream(1, fis, (int) file.length());
        stmt.setString(2, "James");

        stmt.executeUpdate();
        stmt.close();
    }

    public static void main(String args[]) {
        BlobUpdate lt = new BlobUpdate();
        lt.execute();
    }
}
