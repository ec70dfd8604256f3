/*
 * Runs a fixed script on ccall.film_titles: an insert of one title, then an update and a delete of
 * another. It then creates table Tref, whose title column is a foreign key to film_titles(title).
 * Driver, URL, user name and password come from the first four entries of Common.getList(). Each
 * statement has its own try, so a failure is printed with its SQLState and error code and the rest
 * still run. Autocommit is off, and one commit after the loop keeps what succeeded.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class dbqagrant{

   public static void main(String argv[]) {
      try{
         String SQLstmt[] = new String[]{
            "insert into ccall.film_titles "+
               "values ('She is All That', 1999, 'Comedy')",
            "update ccall.film_titles set "+
               "year_released=2000 where title='The Wedding Planner'",
            "delete from ccall.film_titles "+
               "where title='The Wedding Planner'",
            "create table Tref (ID int primary key, "+
               "title character(30), "+
               "constraint Trefforeign2 foreign key (title) "+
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
              // For the CREATE TABLE statement JDBC returns 0, since DDL affects no rows.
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
