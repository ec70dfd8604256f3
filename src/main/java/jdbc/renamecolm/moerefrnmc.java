/*
 * Renames the primary-key column refints of reftbl to numbs, inserts rows under the new name, and
 * commits. It then prints reftbl's authorization catalog rows, so the column grant that moegrntrvk
 * made on refints can be seen after the rename. As in the other tests in this package, an
 * SQLException in main's inner block is printed and the close sequence still commits and closes.
 */
package jdbc.renamecolm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class moerefrnmc {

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
		Common.printTest("Rename Column moerefrnmc Test", "execute()");

		try
		{

		executeSql (stmt, "set schema 'pub'");

		// The rename runs first because the inserts below name numbs. It goes through executeSql,
		// so a rejected rename skips the inserts.
		executeSql (stmt, "alter table reftbl rename column refints to numbs");

		// The keys 23, 33 and 97 differ from 84, 32 and 79 inserted by ValidateColm2, so the
		// primary key does not reject them even if those rows are present.
		executeSql (stmt, "insert into reftbl (refstuff, numbs) values ('T Name', 23)");
		executeSql (stmt, "insert into reftbl (refstuff, numbs) values ('l Name', 33)");
		executeSql (stmt, "insert into reftbl (refstuff, numbs) values ('G Name', 97)");

		// Commits the rename and inserts before the catalog queries read reftbl's privilege rows.
		con.commit();

		executeQuery (stmt, "select * from sysprogress.systabauth where TBL = 'reftbl'");
		executeQuery (stmt, "select * from sysprogress.syscolauth where TBL = 'reftbl'");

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
