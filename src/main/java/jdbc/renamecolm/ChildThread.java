/*
 * Worker thread that waits one second, runs one SQL statement on a connection it is given, commits
 * that connection and then notifies whoever waits on the thread object. The caller uses the notify
 * to stop waiting early.
 */
package jdbc.renamecolm;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

class ChildThread extends Thread {
	Connection m_con  = null;
	Thread     m_thread = null;
	String     m_sql = null;
	
	public ChildThread(Connection con, String sql) { 
		m_con = con; 
		m_sql = sql;
	}
	
	/**
	 * Swallows SQLException after printing it, so the commit in run goes ahead even when the
	 * statement fails.
	 */
	static void executeSql(Statement stmt, String sql){
		try {
			System.out.println("QA(child): " + sql);
			stmt.executeUpdate(sql);
			System.out.println("QA(child): execute success");
		} catch(SQLException e1){
			System.out.println("QA(child): Exception: " + e1.getMessage() + 
					           "\nState: " + e1.getSQLState() +
					           "\nErrorCode: " + e1.getErrorCode());
		}
	}
	
	@Override
	public void run() {
		try {
			// The one-second pause runs before any SQL, so the statement starts at least a second
			// after the thread starts.
			sleep(1000);
			Statement stmt = m_con.createStatement();
			//execute sql				
			executeSql(stmt, m_sql);
			//commit
			m_con.commit();
			System.out.println("QA(child): exit");

			// The caller holds this thread's monitor from start() until wait() releases it, so
			// this notify cannot arrive before the caller is waiting. If createStatement or commit
			// throws, this is skipped and the caller resumes only on its timeout.
			synchronized (this) { 
				notify(); 
			}
			stmt.close();
		} catch (SQLException e1) {
			System.out.println("QA(child): Exception: " + e1.getMessage() + 
					           "\nState: " + e1.getSQLState() +
					           "\nErrorCode: " + e1.getErrorCode());
		} catch (InterruptedException ie) {
			//Should not happen
			System.out.println("QA(child): Exception: " + ie.getMessage());
		}
	}
}
