/*
 * Runs ten fixed statements against ccall tables with auto-commit off: updates and deletes, grants
 * to dbqa, and a table with a foreign key to film_titles. Each statement's failure is printed and
 * the loop moves on, and a single commit follows the loop.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

// Runs a set of DML, grant and DDL statements in one transaction,
// reporting each statement's result or error
class bedfgrant {
	public static void main (String [] argv) {
		try {
			String [] SQLstmt =  
		 { 
			"insert into ccall.film_titles values ('She is All That', 1999, 'Comedy')",
			"update ccall.film_titles set year_released=1978 where title='The Last Waltz'",
			"delete from ccall.film_titles where title='The Last Waltz'",
			"delete from ccall.film_titles where title='The Wedding Planner'",
			"update ccall.film_stars set ACTOR_LAST_NAME='Lopez' where movie_title='The Wedding Planner'",
			"update ccall.film_stars set ACTOR_FIRST_NAME='Jenifer' where movie_title='The Wedding Planner'",
			"delete from ccall.film_stars where movie_title='The Wedding Planner'",

			"grant INSERT ON ccall.film_titles TO dbqa",
			"grant SELECT, DELETE, UPDATE, REFERENCES ON ccall.film_titles TO dbqa",
			"create table Tref (ID int primary key, title character(30), constraint Trefforeign foreign key (title) references ccall.film_titles(title))"
			
		};
      	    String [] strArr = Common.getList();
    	    
      	    String driver = strArr[0];
		    String url=strArr[1];
			String user=strArr[2];
			String passwd=strArr[3];
    

			Class.forName(driver);
			Connection con =  DriverManager.getConnection (url, user, passwd);
			Statement stmt = con.createStatement();
			// Turned off after the statement is created, so everything before commit stays in one
			// transaction.
			con.setAutoCommit(false);

			System.out.println();
			for (int i = 0; i < SQLstmt.length; i++)  {
				try {  
					System.out.println(SQLstmt[i]);
					// For the GRANT and CREATE statements, executeUpdate returns 0.
					int st = stmt.executeUpdate (SQLstmt[i]); 
					System.out.println("affected count: "+st);

				}
		
				catch (SQLException e1)  {
					System.out.println(e1.getMessage());
					System.out.println("SQLState="+e1.getSQLState());
					System.out.println("ErrorCode="+e1.getErrorCode());
				}
				catch (Exception e2) {System.out.println (e2);}
			}
		  stmt.close();		  
		  // Reached even if some statements failed, since the loop catches each failure.
		  con.commit();
		  con.close();
		} 
		catch (Exception e)
		{ 
			// Only failures outside the loop, such as connecting, end up here.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
}
