/*
 * Deletes every pub.sprlobtable row whose tenantName_tbl value equals the TENANT system property.
 * execute takes the first four entries of Common.getList as driver class, URL, user and password,
 * opens an auto-commit connection and hands it to doDelete. I/O, SQL and class-loading errors are
 * printed rather than rethrown.
 */
package jdbc.mt_sprten_lob_dml;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import jdbc.Common.Common;

//The purpose of this test is make sure that the driver behaviour for BLOB
// with respect the multi tenancy through delete operation.
public class BlobDelete {
    private String strTenantName = new String("");

    void execute() {
        Connection con;

        try {

            String[] list = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];

            strTenantName = System.getProperty("TENANT");

            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            con.setAutoCommit(true);

            // With auto-commit on, the delete is committed as soon as executeUpdate returns, so no
            // commit call follows.
            doDelete(con, strTenantName);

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

    void doDelete(Connection con, String tenant) throws java.sql.SQLException, java.io.IOException {
        // The tenant is spliced into the SQL text as a quoted literal, so the statement has no
        // parameters; TENANT t1 gives ... = 't1'.
        String deleteSQL = "delete from pub.sprlobtable WHERE tenantName_tbl(pub.sprlobtable) = '" + tenant + "'";

        log("execute : " + deleteSQL);

        PreparedStatement stmt;

        stmt = con.prepareStatement(deleteSQL);

        stmt.executeUpdate();
        stmt.close();
    }

    public static void main(String args[]) {
        BlobDelete lt = new BlobDelete();
        lt.execute();
    }
}
