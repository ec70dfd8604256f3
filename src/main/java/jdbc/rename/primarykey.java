/*
 * Inserts two ccall.film_stars rows and one ccall.film_titles row for 'Valentine', then deletes
 * them, printing each statement's affected count or error. The first four entries of
 * Common.getList() give driver, URL, user name and password. Each statement runs in its own try,
 * so failures are printed and the loop continues. Autocommit is off, and one commit at the end
 * keeps what succeeded.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class primarykey{

   public static void main(String argv[]) {
      try{
         // The film_stars rows are deleted before the film_titles row of the same title. If both
         // star inserts succeed, the first delete reports an affected count of 2.
         String SQLstmt[] = new String[]{
         "insert into ccall.film_stars "+
         "values ('Valentine', 'Boreanaz', 'David')",
         "insert into ccall.film_stars "+
         "values ('Valentine', 'Shelton', 'Marley')",
         "insert into ccall.film_titles "+
         "values ('Valentine', 1990, 'Horror')",
         "delete from ccall.film_stars "+
         "where movie_title='Valentine'",
         "delete from ccall.film_titles "+
         "where title='Valentine'"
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
