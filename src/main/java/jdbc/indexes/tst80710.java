/*
 * Connects to a database using JDBC settings from Common.getList() and runs two cases. Each case
 * creates a composite index and drops it straight away: the first over time and timestamp columns
 * of jdbctest0002, the second over nine char columns of jdbctest0003. The constructor opens the
 * connection with auto-commit off and builds one Statement. execute() reuses that Statement for
 * every DDL call, then rolls back and closes everything. Each case has its own try block, so a
 * failure in the first still lets the second run.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
Purpose: Creates and drops multi component indexes on Time, Timestamp
		 and Character columns.
*/
public class tst80710{
	
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Case counter passed to Common.printTestNo and post-incremented, so the two cases are
	 * numbered 1 and 2 under testNo.
	 */
	private int caseNo=1;
	private int testNo=80710;
	private Connection con ;
	private Statement stmt; 
	
	public tst80710()
	{
		// The list is read by position: driver class, URL, user name, password.
		String[] list = Common.getList();	
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			// With auto-commit off, the index DDL runs inside a transaction that execute() ends
			// with a rollback, not a commit.
			con.setAutoCommit(false);
			stmt = con.createStatement();
		}
		catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
		catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}
	public void execute() {
			try
			{
			System.out.println("---------------------------------------------------------------");
			System.out.println("Testing multicomponent indexes on Time and other data types:");
			System.out.println("---------------------------------------------------------------");
			try
			{
				/********************************************
				   Case: Multicomponent indexes on Time DT
				 ********************************************/
				Common.printTestNo(caseNo++, testNo);  
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Time and Timestamp datatypes");
				System.out.println("-----------------------------------------------------------------");
				String string1 = "Create index mu_time1 on jdbctest0002(otime,otime1,otimestamp,otimestamp1)";
				// The drop only runs if the create above succeeded; a create failure jumps to the
				// catch and skips it, so one FAILED line covers the whole case.
				String string2 = "Drop index mu_time1 on jdbctest0002";

				System.out.println(string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Time and Timestamp datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");			
			}
			catch(SQLException sqlex)
			{
				System.out.println("Message : "+sqlex.getMessage());
				System.out.println("SQLState: "+sqlex.getSQLState());
				System.out.println("Vendor  : "+sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch (Exception ex) 
			{
				System.out.println(ex);
			} 
			
			System.out.println("-----------------------------------------------------------------------");
			System.out.println("Testing multicomponent indexes with maximum number of components on char data type");
			System.out.println("-----------------------------------------------------------------------");
			try
			{
				// Second case number; reached even when the first case failed, because that case's
				// exceptions are caught above.
				Common.printTestNo(caseNo++, testNo);  
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Create multi component index on Character datatypes");
				System.out.println("-----------------------------------------------------------------");
				String string1 = "Create index mu_char on jdbctest0003(ochar, ochar1,ochar2,ochar3,ochar4,ochar5,ochar6, ochar7,ochar8)";
				String string2 = "Drop index mu_char on jdbctest0003";
				
				System.out.println(string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				
				System.out.println("-----------------------------------------------------------------");
				System.out.println("Drop multi component index on Character datatypes");
				System.out.println("-----------------------------------------------------------------");
				System.out.println(string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			}
			catch(SQLException sqlex)
			{
				System.out.println("Message : "+sqlex.getMessage());
				System.out.println("SQLState: "+sqlex.getSQLState());
				System.out.println("Vendor  : "+sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch (Exception ex) 
			{
				System.out.println(ex);
			} 
			
			// Cleanup order is close the statement, roll back open work, then close the
			// connection; an error here is printed without any FAILED status.
			try
			{
				stmt.close();
				con.rollback();
				con.close();
			}catch(SQLException se)
			{
				System.out.println(se.getMessage());
			}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
			}

		}
	
		/**
		 * The constructor connects, then execute() runs both cases on that connection.
		 */
		public static void main (String[] arg) {
		tst80710 alt = new tst80710();
		alt.execute();
		}

 }
