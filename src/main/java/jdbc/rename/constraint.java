/*
 * Runs a fixed script of three inserts and two updates against ccall.film_titles and prints the
 * outcome of each. The first four entries of Common.getList() supply the driver class, URL, user
 * name and password. Each statement runs inside its own try, so a rejected statement only prints
 * its message, SQLState and error code before the loop moves on. The single commit at the end
 * keeps whatever succeeded.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class constraint{

   public static void main(String argv[]) {
      try{
         String SQLstmt[] = new String[]{
            "insert into ccall.film_titles "+
               "values ('Miss Congeniality', 2000, 'Comedy')",
            "insert into ccall.film_titles "+
               "values ('Valentine', 2001, 'Romance')",
            "insert into ccall.film_titles "+
               "values ('Donnie Darko', 2001, 'Commedy')",
            "update ccall.film_titles set movie_type='Horror' "+
               "where title='Valentine'",
            "update ccall.film_titles set movie_type='Horor' "+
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
         // With autocommit off, all five statements form one transaction, which the commit after
         // the loop ends.
         con.setAutoCommit(false);

         String st;
         System.out.println();
         for (int i=0; i<SQLstmt.length; i++) {
         try {
              System.out.println(SQLstmt[i]);
              st = SQLstmt[i];
              // The count is 1 for each insert that succeeds, and 0 for an update whose WHERE
              // matches no row.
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
