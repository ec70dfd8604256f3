/*
 * Checks how RENAME COLUMN interacts with another transaction's pending DDL, using two connections
 * to the same database. Connection 1 creates test_tbl and commits. A ChildThread on connection 2
 * then renames a column while connection 1 has nothing pending, and again while connection 1 holds
 * an uncommitted CREATE TABLE. The main thread waits on each child's monitor for at most
 * DEF_TIMEOUT.
 */
package jdbc.renamecolm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class SchemaLock {

	/**
	 * 60000 ms, so the main thread waits at most 60 s per child and then carries on whether or not
	 * the child has finished.
	 */
	static int DEF_TIMEOUT = 60000; //ms's

	/**
	 * Prints SQL errors instead of throwing, so a failed CREATE does not stop the test.
	 */
	static void executeSql(Statement stmt, String sql) {
		try {
			System.out.println("QA: " + sql);
			stmt.executeUpdate(sql);
		} catch (SQLException e1) {
			System.out.println("QA: Exception: " + e1.getMessage());
			System.out.println("QA: State: " + e1.getSQLState());
			System.out.println("QA: ErrorCode: " + e1.getErrorCode());
		}
	}

	public static void main(String argv[]) {
		try {
			// Load the driver
			String[] strArr = Common.getList();
			String driver = strArr[0];
			String url = strArr[1];
			String user = strArr[2];
			String passwd = strArr[3];
			Class.forName(driver);
			// Connect to the database

			Connection con1 = DriverManager.getConnection(url, user, passwd);
			// A second connection gives the child its own transaction, separate from the main
			// thread's work on con1.
			Connection con2 = DriverManager.getConnection(url, user, passwd);

			SchemaLock thisTest = new SchemaLock();
			thisTest.mainThread(con1, con2);
		} catch (SQLException e1) {
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	void mainThread(Connection con1, Connection con2)
			throws SQLException, InterruptedException {
		Common.printTest("rename column Thread Test", "test()");
		// With auto-commit off, DDL on con1 stays pending until an explicit commit, and each child
		// commits con2 itself.
		con1.setAutoCommit(false);
		con2.setAutoCommit(false);
		Statement stmt = con1.createStatement();
		//table for test
		executeSql(stmt, "CREATE TABLE test_tbl(c1 char(20), c2 int, c3 varchar(10))");
		con1.commit();

		//rename column should succeed
		ChildThread child = new ChildThread(con2, "ALTER TABLE test_tbl RENAME COLUMN c2 to c2a");
		System.out.println("QA: main wait for child rename column, should succeed");
		// The main thread takes the child's monitor before start() and releases it only inside
		// wait(), so the child's notify cannot be lost. wait returns on that notify or after
		// DEF_TIMEOUT.
		synchronized (child) {
			child.start();
			child.wait(DEF_TIMEOUT);
		}

		//rename column should fail while main has uncommitted DDL
		executeSql(stmt, "CREATE TABLE anyDDM(c1 char(20))");
		// A fresh ChildThread is needed because a Thread object cannot be started twice.
		child = new ChildThread(con2, "ALTER TABLE test_tbl RENAME COLUMN c3 to c3a");
		System.out.println("QA: main wait for child rename column c3, should fail");
		synchronized (child) {
			child.start();
			child.wait(DEF_TIMEOUT);
		}
		
		stmt.close();
		// The rollback discards the still-uncommitted anyDDM table; the children's renames were
		// already committed on con2.
		con1.rollback();
		con1.close();
		con2.rollback();
		con2.close();

	}
}
