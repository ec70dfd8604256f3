/*
 * Measures how many before-image log writes one CREATE TABLE produces by reading a log-activity
 * counter before and after the statement in the same transaction. The constructor opens the
 * connection from the shared settings list. verify_savepoint must run afterward, because it uses
 * that connection and closes it when done.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * <p/>
 * File:	crt_tbl_sv_pt.java<br>
 * Purpose:	To determine how many notes are written.<br>
 */

public class crt_tbl_sv_pt {
    private String url;
    private String username;
    private String password;
    private String driver;

    private Connection con;
    private Statement stmt;
    private ResultSet rs;

    /**
     * Common.getList supplies the driver, URL, user name and password at indexes 0 to 3; on
     * failure the error is printed, FAILED is reported and con stays unset.
     */
    public crt_tbl_sv_pt() {
        String list[]   = Common.getList();
        this.driver = list [0];
        this.url = list [1];
        this.username = list [2];
        this.password = list [3];

        try {
            Class.forName(driver);
            con = DriverManager.getConnection (url, username, password);
            System.out.println ("connected to database");
        } catch (SQLException sql) {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception e) {
            System.out.println (e);
            Common.printStatus("FAILED");
        }
    }

    public void verify_savepoint() {
        String qry_biact = "SELECT \"_bilog-recwriten\", " +
        "\"_bilog-totalwrts\" " +
        "FROM pub.\"_actBiLog\"";

        String crt_tbl   = "CREATE TABLE foo (bar int)";
        int    i           = 0;
        int    notes_before = 0;
        int    notes_after  = 0;

        try {
            stmt = con.createStatement();
            // Autocommit is turned off so the CREATE TABLE runs inside an open transaction between
            // the two counter reads.
            con.setAutoCommit(false);

            // Only the first row's first column, the records-written counter, is used.
            rs = stmt.executeQuery(qry_biact);
            rs.next();
            notes_before = rs.getInt(1);

            System.out.println("\nExecuting: " + crt_tbl);
            stmt.executeUpdate(crt_tbl);

            rs = stmt.executeQuery(qry_biact);
            rs.next();
            notes_after = rs.getInt(1);

            // For example, a counter of 500 before and 512 after prints 12. No commit is issued
            // before the connection is closed.
            System.out.println("Total notes for CREATE TABLE: " + (notes_after - notes_before));
            rs.close();
            stmt.close();
            con.close();
            System.out.println("\ncrt_tbl_sv_pt exits");
        } catch (SQLException sql) {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception e) {
            System.out.println (e);
            Common.printStatus("FAILED");
        }
    }

    public static void main(String args[]) {
       crt_tbl_sv_pt  cts= new crt_tbl_sv_pt();
       cts.verify_savepoint();
    }
}
