/*
 * Runs four statements that touch both ccall.film_stars and ccall.film_titles and prints each
 * outcome. Connection settings come from the first four entries of Common.getList(). A failing
 * statement prints its message, SQLState and error code from its own catch, and the loop
 * continues. Autocommit is off, so one commit after the loop keeps what succeeded.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class foreignkey{

   public static void main(String argv[]) {
      try{
         // Order matters here: the update moves the star row inserted first from 'Miss
         // Congeniality' to 'Donnie Darko' before the last statement deletes 'Miss Congeniality'
         // from film_titles.
         String SQLstmt[] = new String[]{
         "insert into ccall.film_stars "+
         "values('Miss Congeniality', 'Bullock', 'Sandra')",
         "insert into ccall.film_stars "+
         "values('Donnie Darko', 'Malone', 'Jena')",
         "update ccall.film_stars "+
         "set movie_title='Donnie Darko' "+
         "where movie_title='Miss Congeniality'",
         "delete from ccall.film_titles "+
         "where title='Miss Congeniality'"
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
