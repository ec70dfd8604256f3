/*
 * Runs one serializable transaction that sets customer 1's state to XX. Before committing, it
 * reads the first row's lock flags from the lock table and then the customer's state, and echoes
 * each to the console and to sqlexlock.out and state.out. Auto-commit is off, so the update stays
 * uncommitted, and its locks held, while the lock table is queried. main calls run directly rather
 * than start, so all of it runs on the calling thread.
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

public class sqlexlock extends Thread {

	private String driver; 
        private String url; 
        private String username; 
        private String password; 
        private Connection con;
	
	 public void run(){
		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		
		 // get DB connection info from "Common" and put it in list
                String list[] = Common.getList();
                // Common.getList is read by position: index 0 is the driver class, 1 the URL, 2
                // the user name and 3 the password.
                driver = list[0]; 
                url = list[1]; 
                username = list[2]; 
                password = list[3];

		String lock = null;
		String state = null;
		try{
                    Class.forName(driver);
                    con = DriverManager.getConnection(url, username, password);
                    con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                    // With auto-commit off, the update is not committed until the commit at the
                    // end of the inner try, after both queries.
                    con.setAutoCommit(false);
			
		PreparedStatement st = con.prepareStatement("Update pub.customer set state = 'XX' where \"cust-num\" = 1",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
		PreparedStatement st1 = con.prepareStatement("Select \"_lock-flags\" from pub.\"_lock\"",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		PreparedStatement st2 = con.prepareStatement("Select * from pub.customer where \"cust-num\" = 1",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		PrintWriter outputStream = null;
		PrintWriter outputStream1 = null;
		
		
		try{
				st.executeUpdate();
				System.out.println("");
				System.out.println("--- STARTING SQLEXLOCK ---");
				System.out.println("Finished update...Changed first customer state from NJ to XX");
				
				rs1 = st1.executeQuery();
				// The result of next is not checked. On an empty lock table the following
				// getString throws SQLException, which goes to the update.out handler below.
				rs1.next();
				lock = rs1.getString("_Lock-Flags");
				System.out.println(lock + "Output from SQLEXLOCK rs1 query should be an \"X\" for an exclusive lock");
				outputStream = new PrintWriter(new FileOutputStream("sqlexlock.out"));
				outputStream.println(lock);
				
				rs2 = st2.executeQuery();
				rs2.next();
				state = rs2.getString("State");
				System.out.println(state + " - Output from SQLEXLOCK rs query should be \"XX\"");
				// state.out is also written by sqlshrlock, and opening it here truncates whatever
				// that run left.
				outputStream1 = new PrintWriter(new FileOutputStream("state.out"));
				outputStream1.println(state);
				
                                System.out.println("--- FINISHED SQLEXLOCK ---");
                                System.out.println("");

				outputStream.close();
				outputStream1.close();
				rs1.close();
				rs2.close();
				con.commit();
				con.close();
			}
		catch(FileNotFoundException e){
			System.out.println("Error opening the fileout.txt.");
			System.exit(0);
			}
		catch (SQLException ex){
			// Opening update.out can itself throw FileNotFoundException, which the sibling catch
			// does not cover. It reaches the outer handler, which prints the stack trace and exits
			// with status 1.
			outputStream = new PrintWriter(new FileOutputStream("update.out"));
			outputStream.println("Insert failed");
			outputStream.println("SQLState:   " + ex.getSQLState());
			outputStream.println("Message:    " + ex.getMessage());
			outputStream.println("Error code: " + ex.getErrorCode());
			outputStream.close();		
			ex.getNextException();		
		     }				
		}
		catch(Exception excp)
		{
		  excp.printStackTrace();
		  System.exit(1);
		}
	}	
	 public static void main(String args[]) {
    		sqlexlock sqllockinfo = new sqlexlock();
	        sqllockinfo.run();
  	}
}
