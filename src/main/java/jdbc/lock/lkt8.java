/*
 * Probes serializable isolation on six tables: connection 1 scans a whole table and updates rows
 * in it without committing, then connection 2, also serializable, tries to scan the same table.
 * The second scan is expected to fail; its exception is caught inside the loop, logged with SQL
 * state and error code, and does not stop the run. Connection 1 is rolled back after every table,
 * so its transaction ends before the next table starts. Progress goes both to standard output and
 * to lkt8log.txt, and an SQL error outside the inner handler ends the process with status 1.
 */
package jdbc.lock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class lkt8 {

  private String driver;
  private String url;
  private String username;
  private String password;

  private Connection con1;
  private Connection con2;

  /**
   * Table names are concatenated into SQL; each table needs a seq_field column for the update.
   */
  private String[] tableNames = { "T1", "T2", "T3", "T4", "T5", "T6" };

  public lkt8() {

  }

  public void execute() {

    // Read before the try block, so a missing entry here escapes execute() unlogged.
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    // Opening the log truncates any previous lkt8log.txt.
    logWriter lw = new logWriter("lkt8log.txt");

    try {
      lw.logMessage("Instantiating the driver");
      Class.forName(driver);

      lw.logMessage("Creating database connection 1");
      con1 = DriverManager.getConnection(url, username, password);

      lw.logMessage("Setting TIL and AutoCommit for connection 1");
      // Both connections use SERIALIZABLE, the strictest JDBC level, so connection 1's read and
      // update are set up to conflict with connection 2's full scan.
      con1.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      con1.setAutoCommit(false);

      lw.logMessage("Connected to database");

      lw.logMessage("Creating statement");
      Statement st1 = con1.createStatement(ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_UPDATABLE);

      lw.logMessage("Creating database connection 2");
      con2 = DriverManager.getConnection(url, username, password);

      lw.logMessage("Setting TIL and AutoCommit for connection 2");
      con2.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      con2.setAutoCommit(false);

      lw.logMessage("Connected to database");

      lw.logMessage("Creating statement");
      // Forward-only is enough, since rows are only counted by calling next().
      Statement st2 = con2.createStatement(ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);

      int rowCount;

      ResultSet rs1;
      ResultSet rs2;

      for ( int i = 0 ; i < tableNames.length ; i++ ) {
        lw.logMessage("Executing select query from connection 1 on table " + tableNames[i]);
        System.out.println("Executing select query from connection 1 on table " + tableNames[i]);

        rs1 = st1.executeQuery("Select * from " + tableNames[i]);

        lw.logMessage("Reading result set");

        // Rows are counted by stepping next() to the end; three rows give rowCount 3, and an empty
        // table gives 0.
        rowCount = 0;
        while (rs1.next()) {
          rowCount++;
        }

        System.out.println("Number of rows: " + rowCount);
        lw.logMessage("Number of rows: " + rowCount);

        lw.logMessage("Executing update from connection 1 on table " + tableNames[i]);
        System.out.println("Executing update from connection 1 on table " + tableNames[i]);

        // Only rows with seq_field = 314159 change; when none match, the update affects zero rows
        // and raises no error.
        st1.executeUpdate("Update " + tableNames[i] + " set seq_field = 271828 where seq_field = 314159");

        lw.logMessage("Executing select query from connection 2 on table " + tableNames[i] + "...");
        System.out.println("Executing select query from connection 2 on table " + tableNames[i] + "...");
        System.out.println("This statement should fail...");

        // This inner try lets a failed scan on connection 2 be reported while the loop moves on;
        // if the scan succeeds instead, its row count is printed.
        try {

          rs2 = st2.executeQuery("Select * from " + tableNames[i]);

          rowCount = 0;
          while (rs2.next()) {
            rowCount++;
          }

          lw.logMessage("Query succeeded - rowcount: " + rowCount);
          System.out.println("Query succeeded - rowcount: " + rowCount);

          lw.logMessage("Closing result set from second query");
          rs2.close();

        }
        catch (SQLException ex) {
          // Only the first exception is logged here, not the chain the outer handler walks.
          lw.logMessage("Select query on connection 2 failed");
          System.out.println("Select query on connection 2 failed");
          lw.logMessage("SQLState:   " + ex.getSQLState());
          lw.logMessage("Message:    " + ex.getMessage());
          lw.logMessage("Error code: " + ex.getErrorCode());
          System.out.println("Error code: " + ex.getErrorCode());
        }

        lw.logMessage("Rolling back transactions on connection 1");
        // Ending connection 1's transaction after each table discards that table's update;
        // connection 2's transaction stays open until the end.
        con1.rollback();

      } // next table

      lw.logMessage();
      lw.logMessage("Rolling back transactions");

      // Final rollbacks end both transactions before the connections close.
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
      // Logs every exception in the chain.
      for ( ex = e ; ex != null ; ex = ex.getNextException() ) {
        lw.logMessage("SQLState:   " + ex.getSQLState());
        lw.logMessage("Message:    " + ex.getMessage());
        lw.logMessage("Error code: " + ex.getErrorCode());
        System.out.println("SQL Error code: " + ex.getErrorCode());
      }
      // Closing flushes the log before exit status 1.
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
    lkt8 lk = new lkt8();
    lk.execute();
  }

}
