/*
 * Connects with the settings from Common.getList, queries jdbcbinall and prints the column count
 * reported by ResultSet.getMetaData next to the expected value 13. PASSED is printed whenever
 * getMetaData and getColumnCount return without throwing; the count itself is not compared in
 * code, so the reader checks the printed number.
 */
package jdbc.nondatatypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81006 {
  public static void main(String[] args) {

     int   caseNo = 1, testNo = 81006;
     String[] list = Common.getList ();
     String driver = list[0];
     String url = list[1];
     String username = list[2];
     String password = list[3];

     try {

      Class.forName (driver);
      Connection con = DriverManager.getConnection (url, username, password);
      System.out.println ("connected to jdbcdb.");

      Statement stmt = con.createStatement ();
      ResultSet rs = stmt.executeQuery ("select * from jdbcbinall");
      Common.printTest ("ResultSet methods");
      System.out.println ("The query : select * from jdbcbinall");

      try {
         Common.printTestNo(caseNo++, testNo);
         Common.printTest ("ResultSet", "getMetaData()");
         // getColumnCount counts the columns of the select * result, so 13 means jdbcbinall has
         // exactly thirteen columns; next() is never called before the metadata is read.
         System.out.println ("The column count obtained from resultSetMetaData is : " +
                              rs.getMetaData ().getColumnCount ());
         System.out.println ("Pass if result is 13");
         Common.printStatus ("PASSED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

     } catch (Exception e) {
          // Driver loading, connection and query failures, SQLException included, all fall to this
          // one handler, which prints only toString and FAILED, with no SQLState or error code.
          System.out.println (e);
          Common.printStatus ("FAILED");
      }
  }
}
