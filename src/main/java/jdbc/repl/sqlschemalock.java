/*
 * Creates table walt inside an uncommitted repeatable-read transaction, then reads every non-null
 * schema-lock value from the lock-request table. It prints each value and writes only the last one
 * to sqlschemalock.out. The transaction is then rolled back, not committed, and main calls run
 * directly on the current thread.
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
import java.sql.Statement;

import jdbc.Common.Common;

public class sqlschemalock extends Thread {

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
                driver = list[0];
                url = list[1];
                username = list[2];
                password = list[3];

		String lock = null;
		String tblname = null;
		try{
		    Class.forName(driver);
                    con = DriverManager.getConnection(url, username, password);
                    con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		    con.setAutoCommit(false);	
		    Statement st = con.createStatement();
		PreparedStatement st2 = con.prepareStatement("Select \"_lockreq-schlock\" from pub.\"_lockreq\" where \"_LockReq-SchLock\" is not null",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		PrintWriter outputStream = null;
		PrintWriter outputStream1 = null;
		
		try{
				// Auto-commit is off, so the create stays part of the open transaction while the
				// lock-request table is queried.
				st.executeUpdate("create table walt(x int)");
				System.out.println("");
				System.out.println("--- STARTING SQLSCHEMALOCK ---");
				System.out.println("Created table foo");
				rs2 = st2.executeQuery();
				// lock is overwritten on each row, so it ends as the last row's value. With no
				// rows it stays null, and println writes the text null.
				while(rs2.next()){
					lock = rs2.getString("_LockReq-SchLock");
					System.out.println(lock + " -  The last line printed from SQLSCHEMALOCK rs2 query should be a \"1\" in this print series");
				}
				outputStream1 = new PrintWriter(new FileOutputStream("sqlschemalock.out"));
				outputStream1.println(lock);
				

				System.out.println("--- FINISHED SQLSCHEMALOCK ---");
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
			// This cleanup sits after the inner try, so control reaches it after normal completion
			// and after the SQLException handler alike.
			outputStream1.close();
			st.close();
			rs2.close();
			// Rollback ends the transaction without committing the create.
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
    		sqlschemalock sqllockinfo = new sqlschemalock();
	        sqllockinfo.run();
  	}
}
