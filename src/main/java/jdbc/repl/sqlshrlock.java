/*
 * Reads customer 1 inside a repeatable-read transaction with auto-commit off, so any lock that
 * read takes is still held when it next reads the first row's lock flags from the lock table. The
 * state is expected to be MA and the flag S for a share lock. Each value is printed and written to
 * state.out and sqlshrlock.out respectively. The transaction is then rolled back, and main calls
 * run directly on the current thread.
 */
package jdbc.repl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.Common.Common;

public class sqlshrlock extends Thread {

         private String driver;
        private String url;
        private String username;
        private String password;
        private Connection con;

         public void run(){
                ResultSet rs = null;
                ResultSet rs1 = null;

		// get DB connection info from "Common" and put it in list
                String list[] = Common.getList();
                driver = list[0];
                url = list[1];
                username = list[2];
                password = list[3];

		String state = null;
		String lock = null;
                try{
                    Class.forName(driver);
                    con = DriverManager.getConnection(url, username, password);
                    con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                    con.setAutoCommit(false);
                PreparedStatement st = con.prepareStatement("Select * from pub.customer where \"cust-num\" = 1",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		PreparedStatement st1 = con.prepareStatement("Select \"_lock-flags\" from pub.\"_lock\"",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		PrintWriter outputStream = null;
		PrintWriter outputStream1 = null;
                try{

                                rs = st.executeQuery();
				// The result of next is not checked. If customer 1 does not exist, getString
				// throws SQLException and the lock query is skipped.
				rs.next();
				state = rs.getString("State");
				System.out.println("");
				System.out.println("--- STARTING SQLSHRLOCK ---");
				System.out.println(state + " - Output from SQLSHRLOCK rs query should be \"MA\"");
				// sqlexlock writes state.out too. Opening it here truncates any earlier content,
				// so the file holds only this run's state.
				outputStream = new PrintWriter(new FileOutputStream("state.out"));
				outputStream.println(state);
				
				rs1 = st1.executeQuery();
				// Only the first lock row is read, so the check depends on this transaction's lock
				// being the first row returned.
				rs1.next();
				lock = rs1.getString("_Lock-Flags");
				System.out.println(lock + "Output from SQLSHRLOCK rs1 query should be an \"S\" for a share lock");
				outputStream1 = new PrintWriter(new FileOutputStream("sqlshrlock.out"));
				outputStream1.println(lock);


				System.out.println("--- FINISHED SQLSHRLOCK ---");
				System.out.println("");

                }
                catch(FileNotFoundException e){
                        System.out.println("Error opening the fileout.txt.");
                        System.exit(0);
                        }
                catch (SQLException ex){
				System.out.println("Select query failed");
                        System.out.println("SQLState:   " + ex.getSQLState());
                        System.out.println("Message:    " + ex.getMessage());
                        System.out.println("Error code: " + ex.getErrorCode());
                        ex.getNextException();
                     }
                	// Cleanup follows the inner try, so it runs after both the success path and
                	// the SQLException handler.
                	outputStream.close();
			outputStream1.close();	
                	rs.close();
			rs1.close();
               	 	// Rollback rather than commit: this transaction only read data, so ending it
               	 	// just releases what it holds.
               	 	con.rollback();
               	 	con.close();

                }
                catch(Exception excp)
                {
                  excp.printStackTrace();
                  System.exit(1);
                }
        }

         public static void main(String args[]) {
                sqlshrlock sqllockinfo = new sqlshrlock();
                sqllockinfo.run();
        }
}
