/*
 * Runs eleven statements in order: inserts, an update and a delete on ccall.film_titles, then a
 * similar series on ccall.film_stars, then CREATE INDEX and a CREATE TABLE whose title column
 * references film_titles(title). Connection settings are the first four entries of
 * Common.getList(). Each statement has its own try, so one failure prints its message, SQLState
 * and error code without stopping the rest. With autocommit off, one commit at the end keeps what
 * succeeded.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class nasgrant{

   public static void main(String argv[]) {
      try{
         // The film_titles update has no WHERE, so it targets every row. If it succeeds, its
         // affected count equals the number of rows then in the table, for example 2 after the two
         // inserts into an empty table.
         String SQLstmt[] = new String[]{
         "insert into ccall.film_titles "+
         "values ('The Wedding Planner', 2001, 'Romance')",
         "insert into ccall.film_titles "+
         "values ('The Last Waltz', 1988, 'Musical')",
         "update ccall.film_titles set "+
         "title='Comedy'",
         "delete from ccall.film_titles "+
         "where title='The Wedding Planner'",
         "insert into ccall.film_stars "+
         "values ('The Wedding Planner', 'Lopez', 'Jennifere')",
         "update ccall.film_stars "+
         "set ACTOR_FIRST_NAME='Jennifer' "+
         "where movie_title='The Wedding Planner'",
         "delete from ccall.film_stars "+
         "where movie_title='The Wedding Planner'",
         "insert into ccall.film_stars "+
         "values ('Wedding Planner', 'Lopez', 'Jennifer')",
         "insert into ccall.film_stars "+
         "values ('The Wedding Planner', 'Lopez', 'Jennifer')",
         "create index nas_stars_index on "+
         "ccall.film_stars(ACTOR_LAST_NAME)",
         "create table Tref (ID int, "+
         "title character(30), "+
         "constraint Trefforeign foreign key (title) "+
         "references ccall.film_titles(title))"
                             };
                             
         String [] strArr = Common.getList();
         String driver = strArr[0];
         String URL = strArr[1];
         String username = strArr[2];
         String password = strArr[3];

         Class.forName(driver);
         Connection con = DriverManager.getConnection(URL, username, password);
         Statement stmt = con.createStatement();
         con.setAutoCommit(false);

         String st;
         System.out.println();
         for (int i=0; i<SQLstmt.length; i++) {
         try {
              System.out.println(SQLstmt[i]);
              st = SQLstmt[i];
              // The two DDL statements at the end report a count of 0.
              int cnt = stmt.executeUpdate(st);
              System.out.println("affected count: "+cnt);
            } catch (SQLException e) {
                 System.out.println(e.getMessage());
                 System.out.println("SQLState=" + e.getSQLState());
                 System.out.println("ErrorCode=" + e.getErrorCode());
            }catch( Exception e) {
                System.out.println(e);
            }
         }//for

         stmt.close();
         con.commit();
         con.close();
      } catch (Exception e) {
           e.printStackTrace();
           System.out.println(e.getMessage());
      }
   }
}
