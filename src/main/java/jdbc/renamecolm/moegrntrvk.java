/*
 * Changes privileges for user moe in schema pub and prints the resulting catalog authorization
 * rows, using the same print-then-execute helpers as the other tests in this package. main
 * connects with the settings from Common.getList(), runs one revoke and two grants, commits, and
 * then queries the authorization catalogs. An SQLException in that block is printed, and the close
 * sequence still commits and closes.
 */
package jdbc.renamecolm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class moegrntrvk {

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
		Common.printTest("Rename Column moegrntrvk Test", "execute()");

		try
		{

		executeSql (stmt, "set schema 'pub'");

		// The revoke runs before the grants and goes through executeSql, so if it is rejected both
		// grants are skipped.
		executeSql (stmt, "revoke DBA from moe");

		// This grant covers only the column refints. moerefrnmc renames that column to numbs and
		// reads the same column-level catalog for reftbl.
		executeSql (stmt, "grant references ( refints ) on reftbl to moe");
		executeSql (stmt, "grant insert, select on moetbl to moe");

		// The three catalog queries run after this commit, so they read the committed grants.
		con.commit();

		executeQuery (stmt, "select * from sysprogress.systabauth where TBL = 'reftbl'");
		executeQuery (stmt, "select * from sysprogress.syscolauth where TBL = 'reftbl'");
		executeQuery (stmt, "select * from sysprogress.systabauth where TBL = 'moetbl'");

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
