/*
 * Runs the same create, insert, update and delete sequence on table foo under three isolation
 * levels and, after each statement, prints the server lock rows that refer to foo. execute drives
 * five passes: read committed and repeatable read each run once plainly and once with a LOCK TABLE
 * IN SHARE MODE issued before the insert, update and delete, and serializable runs once plainly.
 * Each pass creates foo and commits, runs the three data statements in one transaction, then drops
 * the table and commits so the next pass starts with no table. verifyLockStrength does the
 * per-statement work on the shared connection.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * <p/>
 * File:	lock_strength.java<br>
 * Purpose:	To verify that the correct lock type and lock strength 
 * (index lock, or table lock) is set.<br>
 */

public class lock_strength {
    private String url;
    private String username;
    private String password;
    private String driver;

    private Connection con;
    private Statement stmt;
    /**
     * Shared by execute and verifyLockStrength; every statement and the file-number lookup use
     * this name.
     */
    private String table_name      = "foo";

    /**
     * Reads driver, URL, user name and password from indexes 0 to 3 of Common.getList; on failure
     * the error is printed, FAILED is reported and con stays unset.
     */
    public lock_strength() {
        String list[]   = Common.getList();
        this.driver = list [0];
        this.url = list [1];
        this.username = list [2];
        this.password = list [3];

        try {
            Class.forName(driver);
            con = DriverManager.getConnection (url, username, password);
            System.out.println ("connected to database.");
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

    public void execute() {
			try {

			String create_statement    = "CREATE TABLE " + table_name + " (f1 INT)";
			String insert_statement    = "INSERT INTO " + table_name + " VALUES(1)";
			String update_statement    = "UPDATE " + table_name + " SET f1 = 2";
			String delete_statement    = "DELETE FROM " + table_name + " WHERE f1 = 2";
			String drop_statement      = "DROP TABLE " + table_name;
			boolean lock_table_status  = false;

			// With autocommit off, the insert, update and delete of a pass share one transaction
			// that lasts until the next commit, so their locks are still open when
			// verifyLockStrength lists them.
			con.setAutoCommit(false);

			String head1 = "Execute create table, insert, update, and delete";
			String head2 = "statements and output the lock type and the lock";
			String head3 = "strength.";
			String head4 = "  Output Examples: ";
			String head5 = "  REC X    means an exclusive record lock";
			String head6 = "  1   SIX  means intent exclusive table lock";

			Statement tbl_stmt = con.createStatement();

			System.out.println(" "); 
			System.out.println(head1);
			System.out.println(head2);
			System.out.println(head3);
			System.out.println(" ");
			System.out.println(head4);
			System.out.println("-------------------------------");
			System.out.println(head5);
			System.out.println(head6);

			System.out.println(" "); 
			System.out.println("Isolation Level: Read Committed ");
			System.out.println("-------------------------------");

			verifyLockStrength(create_statement, 
				con.TRANSACTION_READ_COMMITTED, lock_table_status);

			// Committing the CREATE TABLE ends that transaction, so the data statements that
			// follow start a fresh one.
			con.commit();

			verifyLockStrength(insert_statement, 
				con.TRANSACTION_READ_COMMITTED, lock_table_status);

			verifyLockStrength(update_statement, 
				con.TRANSACTION_READ_COMMITTED, lock_table_status);

			verifyLockStrength(delete_statement, 
				con.TRANSACTION_READ_COMMITTED, lock_table_status);

			// Dropping foo and committing leaves the database without the table, so the next
			// pass's CREATE TABLE can succeed.
			int n_rows = tbl_stmt.executeUpdate(drop_statement);
			con.commit();

			System.out.println(" "); 
			System.out.println("Isolation Level: Read Committed with table lock request");
			System.out.println("-------------------------------");

			// The create call passes false directly, so no lock is requested on a table that does
			// not yet exist; the flag is set to true just after.
			verifyLockStrength(create_statement, 
				con.TRANSACTION_READ_COMMITTED, false);

			con.commit();

			lock_table_status = true;

			verifyLockStrength(insert_statement, 
				con.TRANSACTION_READ_COMMITTED, lock_table_status);

			verifyLockStrength(update_statement, 
				con.TRANSACTION_READ_COMMITTED, lock_table_status);

			verifyLockStrength(delete_statement, 
				con.TRANSACTION_READ_COMMITTED, lock_table_status);

			n_rows = tbl_stmt.executeUpdate(drop_statement);
			con.commit();

			// Reset so the plain repeatable read pass requests no table lock.
			lock_table_status = false;

			System.out.println(" "); 
			System.out.println("Isolation Level: Repeatable Read");
			System.out.println("-------------------------------");

			verifyLockStrength(create_statement, 
				con.TRANSACTION_REPEATABLE_READ, lock_table_status);

			con.commit();

			verifyLockStrength(insert_statement, 
				con.TRANSACTION_REPEATABLE_READ, lock_table_status);

			verifyLockStrength(update_statement, 
				con.TRANSACTION_REPEATABLE_READ, lock_table_status);

			verifyLockStrength(delete_statement, 
				con.TRANSACTION_REPEATABLE_READ, lock_table_status);

			n_rows = tbl_stmt.executeUpdate(drop_statement);
			con.commit();

			System.out.println(" "); 
			System.out.println("Isolation Level: Repeatable Read with table lock request");
			System.out.println("-------------------------------");

			// lock_table_status is still false here, so the create is not preceded by a table
			// lock.
			verifyLockStrength(create_statement, 
				con.TRANSACTION_REPEATABLE_READ, lock_table_status);

			con.commit();

			lock_table_status = true;

			verifyLockStrength(insert_statement, 
				con.TRANSACTION_REPEATABLE_READ, lock_table_status);

			verifyLockStrength(update_statement, 
				con.TRANSACTION_REPEATABLE_READ, lock_table_status);

			verifyLockStrength(delete_statement, 
				con.TRANSACTION_REPEATABLE_READ, lock_table_status);

			n_rows = tbl_stmt.executeUpdate(drop_statement);
			con.commit();

			// Serializable runs only once, without a table lock request.
			lock_table_status = false;

			System.out.println(" "); 
			System.out.println("Isolation Level: Serializable");
			System.out.println("-------------------------------");

			verifyLockStrength(create_statement, 
				con.TRANSACTION_SERIALIZABLE, lock_table_status);

			con.commit();

			verifyLockStrength(insert_statement, 
				con.TRANSACTION_SERIALIZABLE, lock_table_status);

			verifyLockStrength(update_statement, 
				con.TRANSACTION_SERIALIZABLE, lock_table_status);

			verifyLockStrength(delete_statement, 
				con.TRANSACTION_SERIALIZABLE, lock_table_status);

			n_rows = tbl_stmt.executeUpdate(drop_statement);
			con.commit();

			tbl_stmt.close();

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

    public static void main(String arg[]) {
        lock_strength ls = new lock_strength();
        ls.execute();
    }
  
    /**
     * Sets the isolation level, optionally takes a share-mode table lock, runs the given
     * statement, then looks up foo's file number in the _file catalog and prints every _lock row
     * for that number. The stmt parameter hides the field of the same name. Any exception,
     * including a bad file number, is printed with FAILED and the method returns, after which
     * execute continues with its next call.
     */
    public void verifyLockStrength( 
        String stmt, int isolation_level, boolean need_to_lock_tbl)
    {
		String lock_statement = "LOCK TABLE " + table_name + " IN SHARE MODE";
        try {
			//-------------------------------------------------------------------------------------------
			// Set Isolation level
			//-------------------------------------------------------------------------------------------
			if (isolation_level != con.getTransactionIsolation())
			{ 
				// The isolation level is changed only when it differs from the current one; every
				// call in a pass passes the same level, so at most the first call of a pass
				// changes it.
				con.setTransactionIsolation(isolation_level); 
			}
			//-------------------------------------------------------------------------------------------
			// Lock the table
			//-------------------------------------------------------------------------------------------
			Statement lck_tbl_stmt = con.createStatement();
			if (need_to_lock_tbl == true)
			{
			   // The share-mode lock is taken before the statement runs, so it appears in the
			   // listing alongside the statement's own locks.
			   lck_tbl_stmt.executeUpdate(lock_statement);
			}

			String get_file_number = "SELECT \"_file-number\" " +
			"FROM pub.\"_file\" "                               +
			"WHERE \"_file-name\"  = "                          +  
			"'" + table_name + "'"; 

			Statement file_num_stmt = con.createStatement();

			String get_locking_data = "SELECT \"_lock-type\", " +
			"\"_lock-flags\"  "                                 + 
			"FROM pub.\"_lock\""                                +
			" WHERE \"_lock-table\" = ? ";

			PreparedStatement lock_stmt = con.prepareStatement(get_locking_data);

			System.out.println(" ");
			System.out.println(stmt);
			// The statement text is run as a prepared statement with no parameters.
			PreparedStatement pstmt = con.prepareStatement(stmt);
			pstmt.executeUpdate();

			int file_number = 0;

			// Each row whose name matches foo is handled in turn.
			ResultSet rs_fn = file_num_stmt.executeQuery(get_file_number);

			while (rs_fn.next())
			{
			  file_number = rs_fn.getInt(1);
			  // A file number of zero or less is treated as an error and thrown, which ends this
			  // call through the catch below.
			  if (file_number <= 0) 
              {
                 RuntimeException badFileEx = 
                 new RuntimeException("Bad File Number Detected");
                 throw badFileEx;
              }
			  // Lock rows are filtered by file number, so only locks on foo are printed, each as
			  // lock type followed by lock flags.
			  lock_stmt.setInt(1,file_number);
			  ResultSet rs_lk = lock_stmt.executeQuery();
			  System.out.println(get_locking_data);
			  while (rs_lk.next())
			  {
			     System.out.println(rs_lk.getString(1) + " " + rs_lk.getString(2));
	          }
		    }
		    pstmt.close();
		    file_num_stmt.close();
			lock_stmt.close();
        } catch (Exception e) {
            System.out.println (e);
            Common.printStatus("FAILED");
       }
   }
}
