/*
 * For each of six tables in turn, runs a two-command batch (an update, then an insert) on a first
 * connection at read-committed isolation. It then reads the affected rows back, first from that
 * same connection and then from a second connection at read-uncommitted isolation. Both
 * connections have auto-commit off, so the first connection's writes stay uncommitted for the
 * whole loop and are rolled back at the end. The first connection's queries see those writes
 * because they share its transaction. The second connection's query shows what it sees of them,
 * and a failure there is printed without stopping the loop.
 */
package jdbc.batchupdate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
*Objective:  Tests basic batch updates
*/

public class b5 {
      /**
       * These settings come from the first four entries of Common.getList and are used to open
       * both connections.
       */
      private String driver;
      private String url;
      private String username;
      private String password;
      /**
       * Both connections point at the same database with the same credentials. They differ only in
       * isolation level.
       */
      private Connection con1;
      private Connection con2;
      /**
       * Each of these result-set fields is reassigned on every loop pass and closed before the
       * next pass.
       */
      ResultSet rs2;
      ResultSet rs1;
      ResultSet rs1a;
      int rowCount;
      /**
       * The loop visits these tables in this order. Each name is concatenated straight into the
       * SQL text.
       */
      private String[] tableNames = {"T1", "T2", "T3", "T4", "T5", "T6"};

      public b5()
      {
          // The list is read outside the try, so a list with fewer than four entries throws an
          // exception that none of the handlers below catch.
          String[] list = Common.getList();
          driver = list[0];
          url = list[1];
          username = list[2];
          password = list[3];

          try {
             // Load the driver
             Class.forName(driver);

             //Create a database connection
             con1 = DriverManager.getConnection(url, username, password);
             // The writer uses read-committed isolation. Its own uncommitted changes stay visible
             // to its own queries.
             con1.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
             con1.setAutoCommit(false);
             Statement st1 = con1.createStatement();
             System.out.println("Established first database connection...");

             con2 = DriverManager.getConnection(url, username, password);
             // Read-uncommitted allows dirty reads. So this connection may see the first
             // connection's pending changes before they are committed.
             con2.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
             con2.setAutoCommit(false);
             Statement st2 = con2.createStatement();
             System.out.println("Established second database connection...");
             System.out.println("");

            //Various SQL statements
            for (int i = 0; i < tableNames.length; i++) {
               System.out.println("Executing Batch Update from connection 1 on table " + tableNames[i] + "...");
               // Per JDBC, executeBatch leaves the statement's batch empty. So each pass runs only
               // its own two commands and never re-runs those queued for earlier tables.
               st1.addBatch( "Update " + tableNames[i] + " set " +
                             "default_value = 'ProgressSoftware' where " +
                             "id_criteria = 'WEB_CX'");
               // The insert gives no column list, so every table in the list must take these
               // sixteen values in this column order.
               st1.addBatch("insert into " + tableNames[i] + " values('Boston', 'RedSox', 'QA', 2001, " +
                            "'databaseTesting', 'SQLandRocket', " +
                            "'dbqagroup2001', 99, 1111.11, 2222.22, " +
                            "3333.33, 4444.44, 'Thisisaverylongfield', " +
                            "5.5, 6.6, 'Haveaniceday')");

               System.out.println("Batch Update should return update counts of 1, 1."); 
               // The update reports however many rows have id_criteria 'WEB_CX'. The printed
               // expectation of 1, 1 assumes exactly one such row per table.
               int[] uc = st1.executeBatch();
               for(int n = 0; n < uc.length; n++)
                  System.out.println("The update counts: " + uc[n] + " ");   
               System.out.println("");

               System.out.println("Executing select query from connection 1 on table "
			+ tableNames[i] + " to verify batch update succeeded.");

               //Executing and conditioning the query
               System.out.println("This query should return ProgressSoftware."); 
               // This runs on the same Statement inside the same open transaction, so it sees the
               // value the batch just set.
               rs1 = st1.executeQuery("Select default_value from " + tableNames[i] + " where id_criteria = 'WEB_CX'");

               while (rs1.next()) {String s = rs1.getString("default_value");
                                   System.out.println(s);
                                   System.out.println("");                  
                                  }
               rs1.close();

               System.out.println("Executing select query from connection 1 on table "
					+ tableNames[i] + " to verify batch update succeeded.");
               System.out.println("This query should return Boston RedSox.");
               // The printed expectation ties the 'QA' rows to the row just inserted. Any older
               // matching rows are printed as well.
               rs1a = st1.executeQuery("Select id_company, id_class from " + tableNames[i] + " where type_class = 'QA'");

               while(rs1a.next()) { String a = rs1a.getString("id_company");
                                    String b = rs1a.getString("id_class");
                                    System.out.println(a + " " + b);
                                    System.out.println("");
                                   }
               rs1a.close();

               System.out.println("Executing select query from connection 2 on table " + tableNames[i] + "...");
               System.out.println("This query should return ProgressSoftware."); 
               // Wrapping only this query means an error or timeout on the second connection is
               // printed and the loop moves on to the next table.
               try {
                   // This shows whether the read-uncommitted connection picks up the first
                   // connection's pending update.
                   rs2 = st2.executeQuery("Select default_value from " + tableNames[i] + " where id_criteria = 'WEB_CX'");
                   while (rs2.next()) {String c1 = rs2.getString("default_value");
                                       System.out.println(c1); 
                                       System.out.println("");      
                                      }
                   rs2.close();
               }
               catch (SQLException ex) {
                   System.out.println("Select query on connection 2 failed");
                   System.out.println ("SQLState:   " + ex.getSQLState ());
                     System.out.println ("Message:    " + ex.getMessage());
                        System.out.println ("Error code: " + ex.getErrorCode());
               }
             }
            // Only the first connection wrote anything, so its rollback discards the updates and
            // inserts for all six tables. The second connection's rollback just ends its read
            // transaction.
            con1.rollback();
            con2.rollback();
            con1.close();
            con2.close();
      }
      //catch errors
      catch( SQLException e ) {
                    // This handles SQLExceptions from connecting, from the batch or from the first
                    // connection's queries. Those abort the whole loop.
                    System.out.println("SQL Exception caught:");
                    SQLException ex = e;
                    // This prints each exception in the getNextException chain until the chain
                    // ends in null.
                    while (ex != null) {
                        System.out.println ("SQLState:   "
                             + ex.getSQLState ());
                        System.out.println ("Message:    "
                                           + ex.getMessage());
                        System.out.println ("Error code: "
                               + ex.getErrorCode());
                        ex = ex.getNextException();
                    }
                    // Status 1 reports the failure to the calling process.
                    System.exit(1);
           }
      catch( Exception excp ) {
                    // This also covers ClassNotFoundException when the configured driver class
                    // cannot be loaded.
                    excp.printStackTrace();
                    System.exit(1);
           }
    }    
    /**
     * Creating the object runs the whole test. Nothing else is done with it.
     */
    public static void main(String[ ] args)
    {
        b5 b = new b5();
    }
}
