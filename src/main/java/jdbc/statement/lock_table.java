/*
 * Takes a share-mode lock and then an exclusive-mode lock on table ext_vbinjdbc in one
 * repeatable-read transaction, printing the user-table locks held before, between and after. It
 * then rolls back and prints the locks once more. findTableLocks reads the shared stmt field, so
 * it works only after execute has created that statement.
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
 * File:	lock_table.java<br>
 * Purpose:	To verify that the correct lock type and lock strength 
 *          (index lock, or table lock) is set when using the SQL LOCK TABLE statement.<br>
 */

public class lock_table {
    private String url;
    private String username;
    private String password;
    private String driver;

    private Connection con;
    private Statement stmt;

    /**
     * Reads driver, URL, user name and password from indexes 0 to 3 of Common.getList; on failure
     * the error is printed, FAILED is reported and con stays unset.
     */
    public lock_table() {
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

    /**
     * Joins the _lock rows whose lock type is '1' and whose table number is positive with
     * sysprogress.systables, printing table name and lock flags; distinct collapses repeated table
     * and flag pairs. SQL errors propagate to execute.
     */
    public void findTableLocks() throws SQLException {
      
      int i=0;
      							 
      String lockquery =   "select distinct t.tbl, l.\"_Lock-Flags\" "
         	+ "from pub.\"_lock\" as l, sysprogress.systables as t "
          	+ "where l.\"_Lock-Type\" = '1'   "
          	+ "and l.\"_Lock-Table\" > 0   "
          	+ "and l.\"_Lock-Table\" = t.id"; 
           	                  
      ResultSet rs = stmt.executeQuery(lockquery);
      System.out.println("Table locks on user tables:");
      while (rs.next()) {
      	System.out.println("  " + rs.getString(1) + " Flags=" + rs.getString(2));
      }
      System.out.println(".");
      rs.close();
   }

    public void execute() {
		
		try {
			// Repeatable read with autocommit off keeps both LOCK TABLE statements in one
			// transaction until the rollback.
			con.setTransactionIsolation(con.TRANSACTION_REPEATABLE_READ);
			con.setAutoCommit(false);
			stmt = con.createStatement();
			String tbl     = "";
			String lockStr = "";
		    String locktable = "";
		    
		    tbl = "ext_vbinjdbc";
						
	      System.out.println();
	      findTableLocks();
	      
	      System.out.println();
	      
		  lockStr = "lock table " + tbl + " " + "in share mode";
		  System.out.println(lockStr);
          stmt.executeUpdate(lockStr);
		
		  System.out.println();
	      findTableLocks();
	      
	      System.out.println();
	      
		  // The stronger mode is requested on the same table within the same transaction, and the
		  // listing after it shows the locks held once it returns.
		  lockStr = "lock table " + tbl + " " + "in exclusive mode";
		  System.out.println(lockStr);
          stmt.executeUpdate(lockStr);
          
		  System.out.println();
	      findTableLocks();
	      
		  System.out.println();
		  System.out.println("con.rollback();");
		  // The rollback ends the transaction; the last listing shows which table locks remain
		  // afterward.
		  con.rollback();
		  
		  System.out.println();
	      findTableLocks();
	      System.out.println();
		
		  stmt.close();
		  con.close();
		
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
        lock_table lt = new lock_table();
        lt.execute();
    }
}
