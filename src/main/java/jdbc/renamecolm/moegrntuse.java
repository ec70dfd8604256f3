/*
 * Exercises what the connecting user can do on moetbl and chkstp, tables that the package's other
 * tests grant on and rename. It reads moetbl and inserts rows, then runs a series of statements
 * through tryExecuteSql. That helper prints the message, SQLState and error code of any rejected
 * statement and moves on, so each statement in the list is attempted. The chkstp statements use
 * the renamed column names lname, life, pater and mater.
 */
package jdbc.renamecolm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class moegrntuse {

static void executeSql(Statement stmt, String sql) throws Exception {
	System.out.println("QA: " + sql);
      	stmt.executeUpdate(sql);
}

static void tryExecuteSql(Statement stmt, String sql) throws Exception {
	try {
		executeSql(stmt, sql);
	} catch (SQLException e1) {
		System.out.println("QA: Exception: " + e1.getMessage());
		System.out.println("QA: State: " + e1.getSQLState());
		System.out.println("QA: ErrorCode: " + e1.getErrorCode());
	}
}

static void executeQuery(Statement stmt, String SQLstmt) throws Exception {
	ResultSet rs = stmt.executeQuery(SQLstmt);
	ResultSetMetaData rsmd = rs.getMetaData();
	int colnum = rsmd.getColumnCount();
	System.out.println("QA: " + SQLstmt);
	for (int j = 1; j<=colnum; j++) {
	  	System.out.print(rsmd.getColumnLabel(j) + "\t");
	}
	System.out.println();
	while (rs.next()) {
		for (int j = 1; j<=colnum; j++) {
			System.out.print(rs.getString(j) + "\t");
		}
		System.out.println();
	}
	System.out.println("---------------");
}

public static void main(String[] argv) {

    try {

		String[] strArr = Common.getList();

		String driver = strArr[0];
		String url = strArr[1];
		String user = strArr[2];
		String passwd = strArr[3];

		Class.forName(driver);

		Connection con = DriverManager.getConnection(url, user, passwd);
		Statement stmt = con.createStatement();

		con.setAutoCommit(false);

		System.out.println();
		Common.printTest("Rename Column moegrntuse Test", "execute()");

		try
		{

		executeSql (stmt, "set schema 'pub'");
		
		// Prints moetbl's contents before any insert, for comparison with the select after the
		// inserts.
		executeQuery (stmt, "Select * from moetbl");

		// Both inserts go through executeSql, so a rejection of either one skips everything after
		// it up to the close sequence.
		executeSql (stmt, "insert into moetbl (stuff, moeints) values ('Data', 84)");
		executeSql (stmt, "insert into moetbl (stuff, moeints) values ('Hi Fans', 32)");

		// Only this insert is wrapped in tryExecuteSql, so its rejection is logged and the second
		// select still runs.
		tryExecuteSql (stmt, "insert into moetbl (stuff, moeints) values ('Fails', 56)");

		executeQuery (stmt, "Select * from moetbl");

		// Commits the inserts that succeeded before the mixed statements below.
		con.commit();

		// Each statement below runs on its own, and a rejection never stops the next one. The
		// commit in the close sequence makes durable whichever of them succeeded.
		tryExecuteSql (stmt, "Select * from chkstp");
		tryExecuteSql (stmt, "update chkstp set lname = 'Thatcher' where lname = 'Jones'");
		tryExecuteSql (stmt, "update moetbl set moestuff = 'Barca' where moestuff = 'Stuff'");
		tryExecuteSql (stmt, "delete from chkstp where life = 44");
		tryExecuteSql (stmt, "delete from moetbl where moeints = 32");
		tryExecuteSql (stmt, "create index lastnms on chkstp (lname)");
		tryExecuteSql (stmt, "insert into chkstp (lname, life, pater, mater) values ('Butkus', 74, 'Andrew', 'Jennifer')");

		} catch(SQLException e1) {
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		} catch(Exception e2) {
			System.out.println(e2);
		}
	
		stmt.close();
		con.commit();
		con.close();

    } catch(Exception e) {
		e.printStackTrace();
		System.out.println(e.getMessage());
    }
  }
}
