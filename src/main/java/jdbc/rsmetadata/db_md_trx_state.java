/*
 * Checks the state the database reports for this connection's own transaction under two isolation
 * levels. execute first reads the connection's user number, then runs the same pass twice, first
 * under read uncommitted and then under read committed. Each pass does a primary-key metadata
 * lookup on pub.customer, then queries the transaction table for that user number and prints
 * whether each state equals ALLOCATED, ignoring case. The constructor must have opened con before
 * execute runs, and showException formats every error that execute catches.
 */
package jdbc.rsmetadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class db_md_trx_state{

    private String url; 
    private String username; 
    private String password; 
    private String driver; 
    private Connection con; 

     public db_md_trx_state() {
        /* get DB connection info from "Common" and put it in list */
        String list[] = jdbc.Common.Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];

        try {
        Class.forName(driver);
        con = DriverManager.getConnection(url, username, password);
        }

        catch (SQLException sql) {
        // If connecting fails, the error is printed and FAILED reported, but con stays null. A
        // later execute then throws NullPointerException, which its generic handler reports.
        System.out.println(sql.getMessage());;
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
        }

        catch (Exception e) {
        System.out.println(e);
        Common.printStatus("FAILED");
        }
    }

     public void execute() {

        try {
            String my_conn_num_query = "SELECT * FROM pub.\"_MyConnection\"";
            String trx_state_qry = "SELECT \"_Trans-State\" FROM pub.\"_Trans\"" +
                "WHERE \"_Trans-Usrnum\" = ?";
            

            String allocated = new String("ALLOCATED");
            int i = 0, usr_num = 0;
            try {

                con.setAutoCommit(false);

                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(my_conn_num_query);

                rs.next();
            
                // Column 2 of the first connection row is taken as the user number that the
                // transaction query binds to its single parameter.
                usr_num = rs.getInt(2);
                rs.close();
                stmt.close();
                // Committing ends the transaction the first query opened, so the new isolation
                // level applies to the transaction that follows.
                con.commit();
                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);


		PreparedStatement pstmt = con.prepareStatement(trx_state_qry);
                DatabaseMetaData dbmd = con.getMetaData();
                rs = dbmd.getPrimaryKeys(null, "pub", "customer");

                while(rs.next()) i++;

                rs.close();
                pstmt.setInt(1, usr_num);
                ResultSet rs2 = pstmt.executeQuery();

                // Every row for the user number is checked. If none come back, nothing is printed
                // for this isolation level.
                while (rs2.next()){
                if (allocated.equalsIgnoreCase(rs2.getString(1))){
                   System.out.println("Read Uncommitted transaction state is correct.");
                }
                else{
                   System.out.println("Read Uncommitted incorrect transaction state: " + rs2.getString(1));
                }
                }
              
                rs2.close();
                con.commit();
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                rs = dbmd.getPrimaryKeys(null, "pub", "customer");

                while(rs.next()) i++;

                rs.close();
                pstmt.setInt(1, usr_num);
                rs2 = pstmt.executeQuery();

                while (rs2.next()){
                if (allocated.equalsIgnoreCase(rs2.getString(1))){
                   System.out.println("Read committed transaction state is correct.");
                }
                else{
                   System.out.println("Read committed incorrect transaction state: " + rs2.getString(1));
                }
                }
                
            } catch (SQLException e) {
                showException(e);
            }

            // Also reached after an inner SQLException, because that handler reports the error
            // without rethrowing.
            con.close();

        } catch (SQLException e) {
            showException(e);
        } catch (Exception e) {
            // Any other exception is replaced by an SQLException built from a message alone, so
            // showException prints a null SQL state and vendor code 0 for it.
            String theReason = "OE_Test: exception thrown";
	    SQLException error = new SQLException(theReason);
            showException(error);
        } 

    }

    private void showException(SQLException theError) {
        System.err.println("\n");
        System.err.println("SQLClient Error: ");
        System.err.println("SQL State:    " + theError.getSQLState());
        System.err.println("Vender Code:  " + theError.getErrorCode());
        System.err.println("Reason:       " + theError.getMessage());
    }

     public static void main(String[] args) {
        db_md_trx_state app = new db_md_trx_state();
        app.execute();

    }

}
