/*
 * Inserts three rows for 'Valentine' into ccall.film_stars, each supplying the two name columns
 * differently, and prints how each insert fares. Connection settings are the first four entries of
 * Common.getList(). Every insert has its own try, so a rejected one prints its message, SQLState
 * and error code and the next still runs. One commit after the loop keeps the rows that went in.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class notnull{

   public static void main(String argv[]) {
      try{
         // The first insert names only movie_title, so the other columns take their defaults. The
         // second sets them to null explicitly, and the third fills all three.
         String SQLstmt[] = new String[]{
         "insert into ccall.film_stars (movie_title) "+
         "values ('Valentine')",
         "insert into ccall.film_stars "+
         "values('Valentine', null, null)",
         "insert into ccall.film_stars "+
         "values ('Valentine', 'Boreanaz', 'David')"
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
