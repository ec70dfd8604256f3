/*
 * Checks Statement.cancel() and Statement.close() on one Connection with auto-commit turned off.
 * The cancel case passes the shared stmt to a stmtexe worker thread, whose SELECT is held back by
 * a semph handshake: the main thread calls cancel() first and only then releases the worker with
 * set(). The two close() cases each use a fresh Statement, close it, and expect the next use of
 * that Statement or its ResultSet to throw SQLException. The last case ends the process with
 * System.exit(0) on every path, as main() also does after execute() returns.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81204 {
	private String url;
	private String username;
	private String password;
	private String driver;
	private int caseNo = 1;
	private int testNo = 81204;
	private Connection con;
	private Statement stmt; 

	public tst81204()
	{
		String[] list = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];	
		
		try
		{
			Class.forName(driver);//Loading driver
			con=DriverManager.getConnection(url,username,password);//Obtaining Connection
			System.out.println("connected to database.");
			// Auto-commit is switched off, so statements run on con are not each committed as they
			// complete.
			con.setAutoCommit(false);
			stmt = con.createStatement();	
		}
		catch (SQLException sql)
		{
			System.out.println(sql.getMessage());	
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			jdbc.Common.Common.printStatus("FAILED");
		}
		catch (Exception e)
		{
			System.out.println(e);
			jdbc.Common.Common.printStatus("FAILED");
		}
	}

	public void execute()
	{
		try	
		{
			String string1 = "CREATE TABLE cancelclos(col1 CHAR(30)) AREA \"earth\"";
			String string2 = "INSERT INTO cancelclos VALUES ('xxx')";
			String string3 = "SELECT * FROM cancelclos";
			String string4 = "DROP TABLE cancelclos";

			System.out.println (string1);
			stmt.execute(string1);

			System.out.println (string2);
			System.out.println ("one record is inserted");
			stmt.execute(string2);

	
			Common.printTestNo(caseNo ++, testNo);
			Common.printTest("Statement", "cancel()");
			try
			{
				System.out.println (string3);	
				semph s1 = new semph();
				// stx and the main thread share the same stmt. The worker can execute string3 only
				// after s1.set() lets process_sql leave its wait loop.
				stmtexe stx = new stmtexe(stmt, string3, s1);
				System.out.println ("starting thread");
				stx.start();
				// cancel() is issued while the worker is still blocked in process_sql, before
				// set() releases it to run the SELECT.
				stmt.cancel();
				s1.set();
				System.out.println("statement canceled");
				ResultSet rs = stmt.getResultSet();
				// Only a non-null ResultSet combined with an update count other than -1 counts as
				// failure; a null ResultSet or a count of -1 passes.
				if((rs!=null)&&(stmt.getUpdateCount()!=-1))
				{
					jdbc.Common.Common.printStatus("FAILED");
					System.out.println();
				}
				else
				{
					jdbc.Common.Common.printStatus("PASSED");
					System.out.println();
				}
			}
			catch (SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());	
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
				jdbc.Common.Common.printStatus("FAILED");
			}
			catch (Exception sql1)
			{
				System.out.println(sql1);
				jdbc.Common.Common.printStatus("FAILED");
			}
			

			// stmtClosed records whether close() has already run. An SQLException from the setup
			// steps therefore prints FAILED, while one raised after close() prints PASSED.
			boolean stmtClosed = false;
			try
			{
				String str1 = "CREATE TABLE t6(col1 int) AREA \"moon\"";
				String str2 = "INSERT INTO t6 VALUES (10)";
				String str3 = "INSERT INTO t6 VALUES (20)";
				String str4 = "SELECT * FROM t6";
				String str5 = "DROP TABLE t6";
				
				Common.printTestNo(caseNo ++, testNo);
				Common.printTest("Statement", "close()");

				// Using a separate Statement keeps the shared stmt open for the rest of the test.
				Statement stmt_temp = con.createStatement();
				System.out.println (str1);
				stmt_temp.execute(str1);

				System.out.println ("insert two records in the table");
				stmt_temp.execute(str2);
				stmt_temp.execute(str3);


				System.out.println (str4);
				stmt_temp.execute(str4);
				System.out.println("Close the statement and then try to fetch\n the resultset");
				stmt_temp.close();
				stmtClosed = true;
				System.out.println("Pass if exception is generated");
				// JDBC specifies that most methods on a closed Statement throw SQLException; if
				// this call returns normally, the case ends without printing a verdict.
				stmt_temp.getResultSet();
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());	
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				jdbc.Common.Common.printStatus(stmtClosed ? "PASSED" : "FAILED");
			}
			catch (Exception e)
			{
				System.out.println(e);
				jdbc.Common.Common.printStatus("FAILED");
			}

			stmtClosed = false;
			try
			{
				String str1 = "CREATE TABLE t7(col1 int) AREA \"sun\"";
				String str2 = "INSERT INTO t7 VALUES (10)";
				String str3 = "INSERT INTO t7 VALUES (20)";
				String str4 = "SELECT * FROM t7";
				String str5 = "DROP TABLE t7";
				
				Common.printTestNo(caseNo ++, testNo);
				Common.printTest("Statement", "close()");

				Statement stmt_temp = con.createStatement();
				System.out.println (str1);
				stmt_temp.execute(str1);

				System.out.println ("insert two records in the table");
				stmt_temp.execute(str2);
				stmt_temp.execute(str3);


				System.out.println (str4);
				stmt_temp.execute(str4);
				System.out.println("Get the ResultSet object");
				ResultSet rs = stmt_temp.getResultSet();
				System.out.println("Close the statement object");
				// Closing a Statement also closes its current ResultSet, so rs.next() below is
				// expected to throw.
				stmt_temp.close();
				stmtClosed = true;
				System.out.println("Now execute next() on the ResultSet object");
				System.out.println("Pass if exception is generated");
				boolean value=rs.next();
				System.out.println("rs.next() returns :" + value);
				// Reaching this line means next() did not throw, which is the failing outcome.
				jdbc.Common.Common.printStatus("FAILED");
				System.exit(0);
			}
			catch (SQLException sql)
			{
				System.out.println(sql.getMessage());	
				System.out.println(sql.getSQLState());
				System.out.println(sql.getErrorCode());
				jdbc.Common.Common.printStatus(stmtClosed ? "PASSED" : "FAILED");
				System.exit(0);
			}
			catch (Exception e)
			{
				System.out.println(e);
				// Any exception other than SQLException raised in this case is also reported as
				// PASSED.
				jdbc.Common.Common.printStatus("PASSED");
				System.exit(0);
			}

		}
		catch(Exception e)
		{
			System.out.println(e);
		}	 
	}


	/**
	 * Worker thread that runs one SQL string on the given Statement through semph.process_sql, so
	 * the semph it was built with decides when the SQL executes.
	 */
	public class stmtexe extends Thread
	{
    		private Statement stmt1 = null;
    		private String str = null;
		private semph s;  
    		
    		public stmtexe(Statement stmt1, String str, semph s)
    		{
        		this.stmt1 = stmt1;
        		this.str = str;
			this.s = s;     
    		}
    
  		public void run()
    		{    
			s.process_sql(stmt1, str);
		}    
	}

	/**
	 * Single-slot handshake between one waiting worker and one releasing thread, guarded by this
	 * object's monitor: set() raises the flag and process_sql() consumes it.
	 */
	public class semph
	{
		/**
		 * true means a release has been signalled but not yet consumed by process_sql().
		 */
		private boolean b;

		semph()
		{
			b = false;
		}

		public synchronized void process_sql(Statement st, String sql)
		{
			try
			{
				// The loop re-checks b after every wakeup, so a spurious wakeup cannot start the
				// SQL early.
				while(!b)
					wait();		
				st.execute(sql);
				// Resetting b and notifying lets a caller blocked in set() proceed.
				b = false;
				notify();
			}
			catch(InterruptedException ie)
			{
				System.out.println("class semph: wait call in process_sql(): " + ie.getMessage());
			}
			catch(SQLException se)
			{
				System.out.println("class semph: execute call in process_sql(): " + se.getMessage());
			}
		}
		
		public synchronized void set()
		{
			try
			{
				// Waits while an earlier release is still unconsumed, so two set() calls never
				// merge into one.
				while(b)
					wait();
				b = true;
				notify();
			}
			catch(InterruptedException ie)
			{
				System.out.println("class semph: wait call in process_sql(): " + ie.getMessage());
			}
		}
	}

	public static void main(String[] arg)
	{
		new tst81204().execute();
		System.exit(0);
	}

}
