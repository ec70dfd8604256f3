/*
 * Checks, across six tables, that a scroll-insensitive result set keeps the value it first
 * fetched, even when connection 2 could see uncommitted data. The second read runs no new query;
 * it reuses the same ResultSet and moves its cursor back to the first row, so only the cursor's
 * own rows are tested. Steps are timestamped into lkt7log.txt, and outcomes are printed to
 * standard output. Connection 1's updates accumulate in one uncommitted transaction that the final
 * rollback discards, and any SQL error ends the process with status 1.
 */
package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import jdbc.Common.Common;

/*
Connection 2 (read uncommitted, scroll-insensitive cursor) reads a row,
connection 1 (read committed) updates that row without committing, then
connection 2 reads it again. The test succeeds for a table when the second
read sees the same value.
*/

public class lkt7 {

  private String driver;
  private String url;
  private String username;
  private String password;

  private Connection con1;
  private Connection con2;

  /**
   * Each name goes straight into the SQL text and must have a row with seq_field = 314159.
   */
  private String[] tableNames = { "T1", "T2", "T3", "T4", "T5", "T6" };

  public lkt7() {

  }

  public void execute() {

    // Index 0 is the driver, 1 the URL, 2 the user and 3 the password; this runs outside the try,
    // so failures here are not logged.
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    // Opening the log truncates any previous lkt7log.txt.
    logWriter lw = new logWriter("lkt7log.txt");

    try {
      lw.logMessage("Instantiating the driver");
      Class.forName(driver);

      lw.logMessage("Creating database connection 1");
      con1 = DriverManager.getConnection(url, username, password);

      lw.logMessage("Setting TIL and AutoCommit for connection 1");
      con1.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      // With autocommit off, the update stays pending in connection 1's transaction for the rest
      // of the run.
      con1.setAutoCommit(false);

      lw.logMessage("Connected to database");

      lw.logMessage("Creating statement");
      Statement st1 = con1.createStatement(ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_UPDATABLE);

      lw.logMessage("Creating database connection 2");
      con2 = DriverManager.getConnection(url, username, password);

      lw.logMessage("Setting TIL and AutoCommit for connection 2");
      con2.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      con2.setAutoCommit(false);

      lw.logMessage("Connected to database");

      lw.logMessage("Creating statement");
      // An insensitive cursor does not reflect changes made after it was opened, yet it still
      // supports the beforeFirst() and first() calls used for the reread.
      Statement st2 = con2.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);

      String origVal;
      String updateVal;

      ResultSet rs;

      for ( int i = 0 ; i < tableNames.length ; i++ ) {
        lw.logMessage("Executing select query from connection 2 on table " + tableNames[i]);

        rs = st2.executeQuery("Select id_company, seq_field from " + tableNames[i] +
            " where seq_field = 314159");

        lw.logMessage("Reading first row from first select query");

        // With no matching row, first() returns false and getString throws SQLException, which
        // goes to the outer handler.
        rs.first();

        origVal = rs.getString("id_company");

        lw.logMessage("Read first row - id_company = " + origVal);

        lw.logMessage("Executing update query from connection 1 on table " + tableNames[i]);
        // Each table's update joins the same open transaction on connection 1.
        st1.executeUpdate("Update " + tableNames[i] +
            " set id_company = 'zzzzzz' where seq_field = 314159");

        lw.logMessage("Executing second select query from connection 2 on table " + tableNames[i]);

        // No query runs here, because the cursor moves only within rows fetched before the update,
        // which is why an unchanged value counts as success.
        rs.beforeFirst();

        lw.logMessage("Reading first row from second select query");

        rs.first();

        updateVal = rs.getString("id_company");

        lw.logMessage("Read first row - id_company = " + updateVal);

        System.out.println("Queries completed - original: " + origVal + " new: " + updateVal);

        // Example: origVal 'abc' reread as 'abc' succeeds; if the rows were refreshed and showed
        // 'zzzzzz', the table fails, and two nulls count as equal.
        if ( Objects.equals(origVal, updateVal) ) {
          System.out.println("Test succeeded for table " + tableNames[i]);
        }
        else {
          System.out.println("Test failed for table " + tableNames[i]);
        }

        lw.logMessage("Closing result sets");
        // The result set is closed before st2 runs the next table's query.
        rs.close();
        lw.logMessage("Results sets closed");

      } // end loop

      lw.logMessage();
      lw.logMessage("Rolling back transactions");

      // The rollback discards every pending update from the loop; connection 2 made no changes.
      con1.rollback();
      con2.rollback();

      lw.logMessage("Closing connections");

      con1.close();
      con2.close();

      lw.logMessage("Connections closed");

      lw.close();

    }
    catch (SQLException e) {
      SQLException ex;

      lw.logMessage("SQL Exception caught:");
      // Logs each exception in the chain, not only the first.
      for ( ex = e ; ex != null ; ex = ex.getNextException() ) {
        lw.logMessage("SQLState:   " + ex.getSQLState());
        lw.logMessage("Message:    " + ex.getMessage());
        lw.logMessage("Error code: " + ex.getErrorCode());
        System.out.println("SQL Error code: " + ex.getErrorCode());
      }
      // Closing flushes the buffered log lines before the exit.
      lw.close();
      System.exit(1);
    }
    catch (Exception excp) {
       excp.printStackTrace();
       lw.close();
       System.exit(1);
    }

  }

  public static void main(String[] args) {
    lkt7 lk = new lkt7();
    lk.execute();
  }

}
