/*
 * Runs a fixed script of inserts, an update and a delete against ccall.s1_movie_titles over one
 * JDBC connection and prints each statement with its affected-row count. Auto-commit is off, so
 * the whole script is one transaction that is committed after the loop. Each statement's failure
 * is caught on its own, so the script always runs to the end.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class synonym {
	public static void main(String argv[]) {
		try {
			// The update and delete both match 'Spy Kids', the row added by the third insert, so
			// their affected counts depend on whether that insert took effect.
			String SQLstmt[] = { 
				"insert into ccall.s1_movie_titles values ('Star Wars', 1999, 'Other')",
				"insert into ccall.s1_movie_titles values ('K-Pax', 2001, 'Sci-Fi')",
				"insert into ccall.s1_movie_titles values ('Spy Kids', 2000, 'Comedy')",
				"insert into ccall.s1_movie_titles values ('The Prince of Egypt', 1998, 'Children')",
				"update ccall.s1_movie_titles set YEAR_RELEASED=2001, MOVIE_TYPE='Adventure' where TITLE='Spy Kids'",
				"delete from ccall.s1_movie_titles where title='Spy Kids'"
			};

			// Load the driver
			String[] strArr = Common.getList();
			// Entries 0 to 3 are read as driver class, URL, user and password; a shorter array
			// throws and ends in the outer catch.
			String driver = strArr[0];
			String url = strArr[1];
			String user = strArr[2];
			String passwd = strArr[3];
			Class.forName(driver);
			// Connect to the database
			Connection con = DriverManager.getConnection(url, user, passwd);
			// Create a Statement class to execute the SQL statement
			Statement stmt = con.createStatement();

			// Every statement below stays uncommitted until the commit that follows the loop.
			con.setAutoCommit(false);
			System.out.println();

			// The try sits inside the loop, so a failing statement only prints its message,
			// SQLState and vendor error code, and the next one still runs.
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
			// Whatever succeeded is committed even if other statements failed.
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
