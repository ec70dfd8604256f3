/*
 * Reads back one tenant's rows from pub.sprlobtable and writes each row's pwd bytes to the file
 * named by the OUTFILE property. The constructor reads OUTFILE and TENANT, then opens the
 * auto-commit connection kept in conn, printing FAILED through Common.printStatus if that fails.
 * execute then runs getBytesBlobs and closes conn in its finally block whenever conn is set. Each
 * row is printed as userid, name and byte count.
 */
package jdbc.mt_sprten_lob_dml;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

//The purpose of this test is make sure that the driver behaviour for BLOB
// with respect the multi tenancy through select operation.
public class BlobSelect {

    /**
     * Opened by the constructor and used by getBytesBlobs; stays null if connecting fails, and
     * execute closes it only when set.
     */
    private Connection conn;
    private boolean isError = false;
    private String newlobfile = new String("");
    private String strTenantName = new String("");

    public BlobSelect() {
        String[] list = Common.getList();
        String driver = list[0];
        String url = list[1];
        String username = list[2];
        String password = list[3];

        newlobfile = System.getProperty("OUTFILE");
        strTenantName = System.getProperty("TENANT");

        try {
            Class.forName(driver);
            conn = DriverManager.getConnection(url, username, password);
            conn.setAutoCommit(true);

        } catch (SQLException sqlEx) {
            System.out.println(sqlEx.getMessage());
            System.out.println(sqlEx.getSQLState());
            System.out.println(sqlEx.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception ex) {
            System.out.println(ex);
            Common.printStatus("FAILED");
        }

    }

    public void getBytesBlobs()
            throws SQLException {
        int i = 1;
        Statement stmt = null;
        ResultSet rs = null;
        byte[] data = null;
        try {
            stmt = conn.createStatement();
            // Rows are filtered by comparing tenantName_tbl of the aliased table with the TENANT
            // value, spliced in as a quoted literal.
            rs = stmt.executeQuery("Select * from pub.sprlobtable as slbt where tenantName_tbl(slbt) = '" +
                    strTenantName + "'");
            System.out.println("Using getBytes for pwd column");
            while (rs.next()) {
                System.out.println("userid = " + rs.getInt(1));
                System.out.println("name = " + rs.getString(2));
                // getBytes loads the whole third column into memory; its length is the size
                // printed below.
                data = rs.getBytes(3);
                int streamsize = data.length;
                System.out.println("Total LVARBINARY size = " + Integer.toString(streamsize));
                // The output file is reopened and overwritten for each row, so after three
                // matching rows it holds only the third row's bytes.
                File outfile = new File(newlobfile);
                FileOutputStream fos = new FileOutputStream(outfile);
                fos.write(data);
                fos.close();
                i++;
            }
        } catch (java.io.IOException ioEx) {
            System.out.println(ioEx.getMessage());
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
        rs.close();
        stmt.close();
    }

    public void execute() {

        try {
            // Perform the test.
            getBytesBlobs();
        } catch (SQLException sqlEx) {
            System.out.println(sqlEx.getMessage());
            System.out.println(sqlEx.getSQLState());
            System.out.println(sqlEx.getErrorCode());
            Common.printStatus("FAILED");
            isError = true;
        } catch (Exception ex) {
            System.out.println(ex);
            Common.printStatus("FAILED");
            isError = true;
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException sqlEx) {
            }
        }
    }


    public static void main(String argv[]) {
        BlobSelect sltt = new BlobSelect();
        sltt.execute();
    }
}
