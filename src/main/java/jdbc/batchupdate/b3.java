/*
 * Runs three JDBC batch-update checks one after another on a single connection: a plain Statement
 * batch of six insert, delete and update commands, a PreparedStatement batch with two parameter
 * sets, and a CallableStatement batch with two stored-procedure calls. Connection settings come
 * from Common.getList. The connection runs at repeatable-read isolation with auto-commit off, so
 * every batch joins one transaction that is rolled back at the end. Each check prints its expected
 * counts, then either the actual counts or the BatchUpdateException details, and then goes on to
 * the next check.
 */
package jdbc.batchupdate;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
*Objective:  Tests basic batch updates
*/

public class b3 {
      /**
       * These four settings are filled from the first four entries of Common.getList before any
       * database work starts.
       */
      private String driver;
      private String url;
      private String username;
      private String password;
      /**
       * This is the only connection used. All three statements are created from it, so they share
       * its isolation level and its single open transaction.
       */
      private Connection con1;
      private Connection con2;
      int rowCount;

      public b3()
      {
          // The list is read outside the try. A list with fewer than four entries throws
          // ArrayIndexOutOfBoundsException, and the handlers below never see it.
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
             // The isolation level must be set before any statement runs, because it then governs
             // the whole transaction the three batches share.
             con1.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
             // With auto-commit off, none of the batched changes is committed here. The rollback
             // before close discards them all.
             con1.setAutoCommit(false);
             // The six plain SQL commands below are queued on this one Statement.
             Statement st1 = con1.createStatement();
             System.out.println("Established database connection...");
             System.out.println("");

            //Various SQL statement
             int[] uc;

             System.out.println("*** Test Statement.executeBatch()");
             // The expectation is only printed and is never checked. Read in order, it says each
             // insert and each delete affects one row and the two updates change 9 and 15 rows.
             System.out.println("The batch update should succeed and return counts of 1, 1, 1, 1, 9 and 15.");
             try {
             // The insert gives no column list, so its sixteen values must follow t1's column
             // order exactly. t2 gets the same row.
             st1.addBatch("insert into t1 values('Boston', 'RedSox', 'QA', 2001, " +
                          "'databaseTesting', 'SQLandRocket', 'dbqagroup2001', 99, 1111.11, " +
                          "2222.22, 3333.33, 4444.44, 'Thisisaverylongfield', 5.5, 6.6, 'Haveaniceday')");

             st1.addBatch("insert into t2 values('Boston', 'RedSox', 'QA', 2001, " +
                          "'databaseTesting', 'SQLandRocket', 'dbqagroup2001', 99, 1111.11, " +
                          "2222.22, 3333.33, 4444.44, 'Thisisaverylongfield', 5.5, 6.6, 'Haveaniceday')");

             // The counts these deletes and updates report depend on how many rows match their
             // WHERE clauses. They may be zero.
             st1.addBatch("delete from t3 where id_criteria = 'WEB_CX'");
             st1.addBatch("delete from t4 where id_criteria = 'WEB_RAMPE'");
             st1.addBatch("update t5 set default_value = 'PSCLabs' where id_class = 'WEB080_'");
             st1.addBatch("update t6 set default_value = 'Progress' where id_class = 'WEBPICT'");

            // This returns one entry per queued command, in the order they were added. So a full
            // success here gives an array of length six. Per JDBC, a driver may report
            // Statement.SUCCESS_NO_INFO (-2) instead of a real count, and the statement's batch is
            // left empty afterwards.
            uc = st1.executeBatch();
            System.out.println("Batch update succeeded");
             
            // Each count goes on its own line, in command order, so the output can be matched
            // against the expectation printed above.
            for(int n = 0; n < uc.length; n++)
                System.out.println("The update counts: " + uc[n] + " ");
            System.out.println("");
            }
            catch (BatchUpdateException b)
            //catch errors
            { System.out.println("----BatchUpdateException----");
              // BatchUpdateException is a subclass of SQLException. Catching it here keeps a
              // failed batch from reaching the outer handler, which would exit, so the later
              // checks still run.
              System.out.println("SQLState:   " + b.getSQLState());
              System.out.println("Message:    " + b.getMessage());
              System.out.println("Error code: " + b.getErrorCode());
              System.out.println("");
            } 

            System.out.println("*** Test preparedStatement.executeBatch()");
            System.out.println("The batch update should succeed and return counts of 1, 1.");
            try {
            // Each of the two ? placeholders is bound by position. Like the plain insert, it
            // relies on t7's column order.
            PreparedStatement pstmt = con1.prepareStatement(
                                  "insert into t7 values(?,?)");
            // addBatch records the values bound at that moment. Rebinding (1, 100) to (2, 200)
            // then builds a second, separate entry, so executeBatch returns two counts.
            pstmt.setInt(1, 1);
            pstmt.setInt(2, 100);
            pstmt.addBatch(); 
             
            pstmt.setInt(1, 2);
            pstmt.setInt(2, 200);
            pstmt.addBatch(); 

            // This reuses the uc array variable. It now refers to a fresh array of length two on
            // success.
            uc = pstmt.executeBatch();
            System.out.println("Batch update succeeded");

            for(int n = 0; n < uc.length; n++)
                System.out.println("The update counts: " + uc[n] + " ");
            System.out.println("");

            }
            catch (BatchUpdateException bu)
            //catch errors
            { System.out.println("----BatchUpdateException----");
              System.out.println("SQLState:  " + bu.getSQLState());
              System.out.println("Message:  " + bu.getMessage());
              System.out.println("Error Code:  " + bu.getErrorCode());
              System.out.println("");
            }

    	    System.out.println("*** Test CallableStatement.executeBatch()");
            System.out.println("The batch update should succeed and return counts of 1, 1.");
            try {
            // The {call ...} form is JDBC escape syntax for a stored procedure. Its three
            // parameters are bound as a string and two ints.
            CallableStatement cstmt = con1.prepareCall(
                                  "{call insertdata(?, ?, ?)}");
            cstmt.setString(1, "t7");
            cstmt.setInt(2, 3);
            cstmt.setInt(3, 300);   
            // This queues the call with ("t7", 3, 300). The next group rebinds all three
            // parameters to ("t7", 4, 400) and queues a second call.
            cstmt.addBatch();
 
            cstmt.setString(1, "t7");
            cstmt.setInt(2, 4);
            cstmt.setInt(3, 400);
            cstmt.addBatch();  

            // On success this returns one count per queued call, so two entries here.
            uc = cstmt.executeBatch(); 
            
            System.out.println("Batch update succeeded");
             
            for(int n = 0; n < uc.length; n++)
                System.out.println("The update counts: " + uc[n] + " ");
            
            }
            catch (BatchUpdateException b)
            //catch errors
            { System.out.println("----BatchUpdateException----");
              System.out.println("SQLState:  " + b.getSQLState());
              System.out.println("Message:  " + b.getMessage());
              System.out.println("Error Code:  " + b.getErrorCode());
              System.out.println("");
            }
            // This is reached only when no SQLException other than BatchUpdateException has
            // escaped. The rollback undoes every row the three batches wrote, then close releases
            // the connection.
            con1.rollback();
            con1.close();
      }
      //catch errors
      catch( SQLException e ) {
                    // This handles SQLExceptions thrown outside the inner catches, such as a
                    // failed connection, a failed isolation change or a prepare that fails.
                    System.out.println("SQL Exception caught:");
                    SQLException ex = e;
                    // This walks the chain linked by getNextException and prints each exception's
                    // state, message and code until the chain ends in null.
                    while (ex != null) {
                        System.out.println ("SQLState:   "
                             + ex.getSQLState ());
                        System.out.println ("Message:    "
                                           + ex.getMessage());
                        System.out.println ("Error code: "
                               + ex.getErrorCode());
                        ex = ex.getNextException();
                    }
                    // Exit status 1 tells a calling script the run failed.
                    System.exit(1);
           }
      catch( Exception excp ) {
                    // This catches anything else, such as ClassNotFoundException when the driver
                    // class named in the list cannot be loaded.
                    excp.printStackTrace();
                    System.exit(1);
           }
    }    
    /**
     * All work happens in the constructor. The created object is never used again.
     */
    public static void main(String[ ] args)
    {
        b3 b = new b3();
    }
}
