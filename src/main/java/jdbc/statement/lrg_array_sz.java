/*
 * Creates table xyz, locks it exclusively, inserts 100,000 rows one at a time through a prepared
 * statement, then reads them all back with the fetch size set to the full row count and prints
 * both counts. The constructor opens the connection, and execute uses it, commits and closes it.
 * SQL errors in the main work are printed through showException, and the commit and closes still
 * run.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
** Creates a table then inserts a large number
** of records then reads back those records
** using a large fetch size
**
*/ 
public class lrg_array_sz {
    private String url;
    private String username;
    private String password;
    private String driver;

    private Connection con;
    private Statement stmt;

    public lrg_array_sz() {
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
  String create1 = "CREATE TABLE xyz (f1 int)";
  String insert1 = "INSERT INTO xyz values(?)";
  String select1 = "SELECT f1 FROM xyz";
  String lck_tbl = "LOCK TABLE xyz IN EXCLUSIVE MODE";

  System.out.println("lrg_array_sz entered");
  Statement stmt = null;
  PreparedStatement pstmt = null;
  ResultSet rs = null;
  int i        = 0;
  int row_count = 0;
  // Sets both the number of rows inserted and the fetch size used on read-back.
  int num_rows = 100000;

  try
  {
    // create the table and lock it
    con.setAutoCommit(false);
    stmt = con.createStatement();
    System.out.println("Executing: " + create1);
    stmt.execute(create1);
    System.out.println("Executing: " + lck_tbl);
    // The exclusive lock is taken right after creation and before any insert, in the same
    // transaction, because autocommit is off.
    stmt.execute(lck_tbl);

    pstmt = con.prepareStatement(insert1);
    System.out.println("Executing: " + insert1);

    //-------------------------------------
    // Insert num_rows records of
    // an integer value
    //-------------------------------------
    for (i=0; i<num_rows; i++)
    {
      // Row values run from 0 to 99,999; after the loop i equals num_rows, so a full insert prints
      // 100000.
      pstmt.setInt(1,i);
      row_count = pstmt.executeUpdate();
    } 
    System.out.println("Records Inserted: " + i);

    //-------------------------------------
    // Now read them back
    //-------------------------------------
    System.out.println("Executing: " + select1);
    // The fetch size is set on the statement before execution and again on the result set, both to
    // the full row count.
    stmt.setFetchSize(num_rows);
	rs = stmt.executeQuery(select1);
	rs.setFetchSize(num_rows);
	i = 0;
    while(rs.next())
    {
      i++;
    }
    System.out.println("Records Read: " + i);

  } catch (SQLException e) {
     // A failure in the create, lock, insert or read is reported here, and control still falls
     // through to the commit and closes below.
     System.out.println("Statement failed");
     showException(e);
  } 
  con.commit();
  stmt.close();
  pstmt.close();
  con.close();

    } catch (SQLException e) {
      showException(e);
    } catch (Exception e) {
      // A non-SQL exception is replaced by an SQLException with a fixed reason, so its own message
      // and type are not printed.
      String theReason = "OE_Test: exception thrown";
      SQLException error = new SQLException(theReason);
      showException(error);
    } finally {
      // Printed on every path, including after an exception.
      System.out.println("\nlrg_array_sz exits");
    }
  }

  /**
   * Prints the SQL state, vendor code and message to standard error without rethrowing.
   */
  private void showException(SQLException theError)
  {
    System.err.println("\n");
    System.err.println("SQLClient Error: ");
    System.err.println("SQL State:    " + theError.getSQLState());
    System.err.println("Vender Code:  " + theError.getErrorCode());
    System.err.println("Reason:       " + theError.getMessage());
  }

  public static void main(String args[]) {
    lrg_array_sz lr= new lrg_array_sz();
    lr.execute();
  }
}
