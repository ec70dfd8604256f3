/*
 * Connects with the driver, URL and credentials from Common.getList, and turns autocommit off. It
 * then calls 25 stored procedures by name; after each call it reads this connection's transaction
 * state from pub._Trans using the user number from pub._MyConnection, and compares it with the
 * expected string at the same index. Next it creates and drops a procedure and a trigger directly
 * through a plain statement, checking each against the ACTIVE expectation. A commit follows every
 * check so the next statement starts its own transaction. A mismatch is only printed, and the run
 * carries on.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * 
 * This program executes various DDL and DML statement combinations 
 * and upon commits, verifies the transaction state of each 
 * statement against expected transaction state.
 * 
 * 
 */

public class trx_state {

    /**
     * Index 0 to 3 of the list are taken as driver, URL, user and password; field initializers run
     * before the constructor body, so these are set when it loads the driver.
     */
    String[] list = Common.getList();
    String driverName = list[0]; 
    String url = list[1];
    String userName = list[2]; 
    String password = list[3];
    
    Integer DDL = new Integer(1);
    Integer QRY = new Integer(2);
    Integer DML = new Integer(3);
    /**
     * Bounds the main loop, so it must not exceed the length of stmt_txt or stmt_type_trx_state,
     * which both hold 25 entries.
     */
    Integer NUM_STMTS = new Integer(25);

    String my_conn_num_query =
    "SELECT * FROM pub.\"_MyConnection\"";

    /**
     * The single parameter is the connection's user number, bound once in execute and reused for
     * every state check.
     */
    String trx_state_qry =
    "SELECT \"_Trans-State\" FROM pub.\"_Trans\"" + 
    "WHERE \"_Trans-Usrnum\" = ?";

    String create_stored_proc =
    "CREATE PROCEDURE fooproc()\n" +
    " BEGIN \n" +
    " END";

    String create_trigger =
    "CREATE TRIGGER bar_update_trig AFTER UPDATE OF \"_file-name\" ON pub.\"_file\" \n" +
    "REFERENCING OLDROW, NEWROW \n" +
    "FOR EACH ROW \n" +
    "BEGIN \n" +
        " END";
    
    String drop_proc = "DROP PROCEDURE fooproc";
    
    String drop_trig = "DROP TRIGGER bar_update_trig";
    
    /**
     * Each name becomes the call text "call name()" and pairs by index with stmt_type_trx_state;
     * for example, index 0 create_tbl expects ACTIVE and index 3 query_tbl expects ALLOCATED.
     */
    String[] stmt_txt = {"create_tbl","insert_tbl","update_tbl","query_tbl","delete_tbl",
    "alter_tbl","create_idx","drop_idx","create_view","drop_view","create_seq","drop_seq",
    "updt_stats","audt_insert","audt_set","create_user","grant_dba","grant_user","revoke_user",
    "revoke_dba","drop_user","drop_tbl","set_ctlg","show_ctlgs","set_schema"};
    
    /**
     * ALLOCATED is expected at indexes 3, 22, 23 and 24 and ACTIVE everywhere else; index 1 is
     * also reused as the ACTIVE expectation for the procedure and trigger checks.
     */
    String[] stmt_type_trx_state =
    {"ACTIVE","ACTIVE","ACTIVE","ALLOCATED","ACTIVE","ACTIVE","ACTIVE","ACTIVE","ACTIVE",
    "ACTIVE","ACTIVE","ACTIVE","ACTIVE","ACTIVE","ACTIVE","ACTIVE","ACTIVE","ACTIVE",
    "ACTIVE","ACTIVE","ACTIVE","ACTIVE","ALLOCATED","ALLOCATED","ALLOCATED"};
    
    int  stmt_num;
    int  user_num;
    int  proc_status;

    Connection con;
    Statement usr_num_qry;
    ResultSet rs1;
    PreparedStatement qry_trx_state;
    ResultSet rs2 = null;
    CallableStatement proc;

    /**
     * If loading the driver or connecting fails, con stays null and FAILED is printed; execute
     * then throws a NullPointerException, which its general handler reports.
     */
    public trx_state() {
        try {
            Class.forName(driverName);
            
            con = DriverManager.getConnection(url, userName, password);
            System.out.println("connected to database.");
        } catch (SQLException sql) {
            sql.printStackTrace();
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
            Common.printStatus("FAILED");
        }
    }

    // Runs each statement procedure and checks the resulting transaction state.

    public void execute() {

        try {
            // With autocommit off, each procedure's transaction stays open, so the state query can
            // see it before the commit ends it.
            con.setAutoCommit(false); 
            usr_num_qry = con.createStatement();
            
            // Create prepared statement for evaluating transaction state.
            
            rs1 = usr_num_qry.executeQuery(my_conn_num_query);
            // Takes column 2 of the first row as the user number; the commit that follows ends the
            // transaction opened by this lookup, so the first procedure starts fresh.
            rs1.next();
            user_num = rs1.getInt(2);
            rs1.close();
            con.commit();
            qry_trx_state = con.prepareStatement(trx_state_qry);
            qry_trx_state.setInt(1, user_num);

            // Execute each DDL and DML statement.

            for (stmt_num = 0; stmt_num < NUM_STMTS.intValue();  stmt_num++) {
                System.out.println("call " + stmt_txt[stmt_num] + "()");
                System.out.println("Executing stored procedure call." );
                // A new CallableStatement is prepared on each pass from the name at stmt_num.
                proc = con.prepareCall("call " + stmt_txt[stmt_num] + "()");
                proc.executeUpdate();
        
            // Evaluate results of transaction state.
        
                System.out.println("Evaluate stored procedure call." );
                rs2 = qry_trx_state.executeQuery();
                rs2.next();
                // Requires an exact string match, since compareTo returns 0 only for identical
                // character sequences; case and padding count.
                if (stmt_type_trx_state[stmt_num].compareTo(rs2.getString(1)) == 0) {
                    System.out.println("Transaction state is correct.");
                } else {
                    System.out.println("Incorrect transaction state: " + rs2.getString(1));
                }
                rs2.close();
                // Committing resets the transaction, so the state read after the next call
                // reflects only that call.
                con.commit();
            }
            
            //Special case for stored procedure, trigger tests.
            
            System.out.println("Evaluate stored procedures and triggers." );
            Statement crt_jprocs = con.createStatement();
            // Committing before the DDL makes sure the state read after create_stored_proc comes
            // from a transaction that the DDL itself started.
            con.commit();
            crt_jprocs.executeUpdate(create_stored_proc);
            System.out.println("Evaluate create stored procedure." );
            rs2 = qry_trx_state.executeQuery();
            rs2.next();
            // The expectation is stmt_type_trx_state[1], which is ACTIVE; the trigger and drop
            // checks below reuse it.
            if (stmt_type_trx_state[1].compareTo(rs2.getString(1)) == 0) {
                System.out.println("Transaction state is correct.");
            } else {
                System.out.println("Incorrect transaction state: " + rs2.getString(1));
            }
            rs2.close();
            con.commit();
            
            crt_jprocs.executeUpdate(create_trigger);
            System.out.println("Evaluate create trigger." );
            rs2 = qry_trx_state.executeQuery();
            rs2.next();
            if (stmt_type_trx_state[1].compareTo(rs2.getString(1)) == 0) {
                System.out.println("Transaction state is correct.");
            } else {
                System.out.println("Incorrect transaction state: " + rs2.getString(1));
            }
            rs2.close();
            con.commit();
            
            crt_jprocs.executeUpdate(drop_proc);
            System.out.println("Evaluate drop stored procedure." );
            rs2 = qry_trx_state.executeQuery();
            rs2.next();
            if (stmt_type_trx_state[1].compareTo(rs2.getString(1)) == 0) {
                System.out.println("Transaction state is correct.");
            } else {
                System.out.println("Incorrect transaction state: " + rs2.getString(1));
            }
            rs2.close();
            con.commit();
            
            crt_jprocs.executeUpdate(drop_trig);
            System.out.println("Evaluate drop trigger." );
            rs2 = qry_trx_state.executeQuery();
            rs2.next();
            if (stmt_type_trx_state[1].compareTo(rs2.getString(1)) == 0) {
                System.out.println("Transaction state is correct.");
            } else {
                System.out.println("Incorrect transaction state: " + rs2.getString(1));
            }
            rs2.close();
            // The drop trigger is committed before the connection is closed, so the next run
            // starts without the trigger.
            con.commit();
            con.close(); // Close connection and disconnect from database.   

        } catch (SQLException e) {
            // Every check in the try block is skipped after the first exception, and so are the
            // commits and the close.
            showException(e);
        } catch (Exception e) {
            String theReason = "OE_Test: exception thrown";
            // Wraps a non-SQL exception in an SQLException with a fixed message so that one
            // printer serves both cases; its SQL state is then null and its vendor code 0.
            SQLException error = new SQLException(theReason);
            showException(error);
        } finally {
            // Prints on both the success and the failure path; the connection is closed only on
            // the success path above.
            System.out.println("\ntrx_state exits");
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
        new trx_state().execute();
    }
}
