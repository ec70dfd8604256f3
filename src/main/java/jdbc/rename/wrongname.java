/*
 * Sends a list of CREATE and ALTER TABLE ... RENAME statements, most of them expected to be
 * rejected, and prints each statement with its row count or its error details. All statements
 * share one transaction with auto-commit off and are committed once at the end. Each statement is
 * caught on its own, so a rejected rename never stops the rest.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class wrongname {
	public static void main(String argv[]) {
		try {

			// T is created first so the later renames of T act on an existing table. The last
			// create reuses the name Giraffe after it was renamed to Elephant, so its outcome
			// shows whether the old name is still taken.
			String SQLstmt[] = { 
				"create table T (f1 int, f2 varchar(10), primary key(f1))",
				
				//invalid tablename
				"alter table sysprogress.systables rename to sysprogress.systabs",
				"alter table NotExitTable rename to ATable",
				"alter table T rename to 123T",
				//invalid new name
				"alter table T rename to select",
				"alter table T rename to column",
				//procedure name
				"alter table sp_select rename to ATable",
				//new name exists
				"alter table T rename to film_titles",

				//success
				"create table Giraffe (f1 integer)",
				"alter table Giraffe rename to Elephant",
				//name used
				"create table Giraffe (f1 integer)"
			};

			// Load the driver
			String[] strArr = Common.getList();
			// Indices 0 to 3 give driver class, URL, user and password; an array with fewer
			// entries throws into the outer catch.
			String driver = strArr[0];
			String url = strArr[1];
			String user = strArr[2];
			String passwd = strArr[3];
			Class.forName(driver);
			// Connect to the database
			Connection con = DriverManager.getConnection(url, user, passwd);
			// Create a Statement class to execute the SQL statement
			Statement stmt = con.createStatement();

			// With auto-commit off, the created tables and the successful rename stay pending
			// until the single commit after the loop.
			con.setAutoCommit(false);
			System.out.println();
			
			// For each statement, a SQLException is printed with its state and code, and the loop
			// moves on.
			for (int i = 0; i < SQLstmt.length; i++)
				try {
					System.out.println(SQLstmt[i]);
					int st = stmt.executeUpdate(SQLstmt[i]);
					System.out.println("affected count: " + st);

				} catch (SQLException e1) {
					System.out.println(e1.getMessage());
					System.out.println("SQLState=" + e1.getSQLState());
					System.out.println("ErrorCode=" + e1.getErrorCode());
				} catch (Exception e2) {
					System.out.println(e2);
				}

			stmt.close();
	 		// Commits whatever DDL succeeded, regardless of how many statements failed.
	 		con.commit();
			con.close();

		} catch (Exception e) {
			// Catch any Java standard exception
			e.printStackTrace();
			// Display problem
			System.out.println(e.getMessage());
		} 
	}
}
