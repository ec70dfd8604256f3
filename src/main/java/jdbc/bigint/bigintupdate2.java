/*
 * Rebuilds table T1 with two rows, col1 values 1 and 2, and then runs a parameterized UPDATE whose
 * integer comparison is bound with setLong, printing the number of rows changed. Any SQLException
 * along the way is reported as the reproduced failure and exits with status 2. A missing driver
 * class exits with status 3, and any other throwable exits with status 4. The connection keeps its
 * default auto-commit, so each statement takes effect as it runs.
 */
package jdbc.bigint;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * bigintupdate2.java - reproduces a driver bug with a bigint parameter in an UPDATE.
 *
 **/
class bigintupdate2 {

    public static void main(String[] args) {

        java.lang.String[] strArr = jdbc.Common.Common.getList();
        java.lang.String driver = strArr[0];
        java.lang.String url = strArr[1];
        java.lang.String user = strArr[2];
        java.lang.String passwd = strArr[3];

        Connection con1 = null;

        try {
            // Get a connection
            Class.forName(driver);
            con1 = DriverManager.getConnection(url, user, passwd);


            Statement stmt = con1.createStatement();

            // The drop fails when T1 does not yet exist, and that exception is ignored so the
            // first run can still create the table.
            try { stmt.executeUpdate("DROP Table T1"); } 
            catch (SQLException e) {}

            // col2 is bigint while col1 is integer, so the parameter compared with col1 is a long
            // bound against an integer column.
            stmt.executeUpdate("CREATE Table T1 (col1 integer, col2 bigint)");
            stmt.executeUpdate("INSERT into T1 (col1, col2) values (1, 100)");
            stmt.executeUpdate("INSERT into T1 (col1, col2) values (2, 1200)");
            stmt.close();

            System.out.println("Table created, data inserted.");
            System.out.println();


            PreparedStatement pstmt = con1.prepareStatement(
                    "UPDATE T1 set col2=col2 + 0 where col1 > ?");

            // Binding 3 matches neither row, since col1 holds 1 and 2, and col2 + 0 leaves values
            // unchanged. A correct run therefore prints "Rows update: 0" and modifies nothing.
            pstmt.setLong(1, 3);

            int row_count = pstmt.executeUpdate();
            System.out.println("Rows update: " + row_count);
            System.out.println();

            pstmt.close();
            con1.close();
        } catch (SQLException ex) {
            System.out.println("SQLException caught. This is the bug.");
            System.out.println ("SQLState:   " + ex.getSQLState ());
            System.out.println ("Message:    " + ex.getMessage ());
            System.out.println ("Error code: " + ex.getErrorCode ());
            ex.printStackTrace();
            System.exit(2);
        } catch ( ClassNotFoundException cnfe ) {
            System.out.println ("Unable to instantiate JDBC driver");
            System.exit(3);
        } catch (Throwable excp) {
            excp.printStackTrace();
            System.exit(4);
        }

    } // main
}
