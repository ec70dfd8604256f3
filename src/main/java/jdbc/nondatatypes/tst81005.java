/*
 * Opens a connection with the driver, URL and credentials from Common.getList, runs one query over
 * jdbcbinall and checks that ResultSet.findColumn maps thirteen column labels to the 1-based
 * indexes the test expects for that table. Each lookup sits in its own try block, so a failing
 * lookup prints FAILED for that label and the run moves on to the next one. Failures while loading
 * the driver, connecting or querying fall to the outer handlers and end the run after a single
 * FAILED. Every result goes to standard output through Common's print helpers, one PASSED or
 * FAILED line per label.
 */
package jdbc.nondatatypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81005 {
  public static void main(String[] args) {

     // caseNo is incremented only once, at the first lookup, so all thirteen lookups are reported
     // under case 1 of test 81005.
     int   caseNo = 1, testNo = 81005;
     // The first four entries from Common.getList are taken, in order, as driver class name, JDBC
     // URL, user name and password; a shorter array throws ArrayIndexOutOfBoundsException here,
     // outside the try, so main ends without printing FAILED.
     String[] list = Common.getList ();
     String driver = list[0];
     String url = list[1];
     String username = list[2];
     String password = list[3];

     try {

      // Loading the driver class by name lets a JDBC driver register itself with DriverManager; a
      // missing class throws ClassNotFoundException, which the generic outer handler catches.
      Class.forName (driver);
      Connection con = DriverManager.getConnection (url, username, password);
      System.out.println ("connected to jdbcdb.");

      Statement stmt = con.createStatement ();
      // The cursor stays before the first row for the whole run, since findColumn only maps a
      // column label to its index among the result's columns.
      ResultSet rs = stmt.executeQuery ("select * from jdbcbinall");
      Common.printTest ("ResultSet methods");
      System.out.println ("The query : select * from jdbcbinall");

      // columnNumber is shared by every lookup and is assigned inside the printOut argument, so
      // the value printed is the one compared; when findColumn throws, the old value is left in
      // place but the comparison is skipped.
      int columnNumber ;

      try {
         Common.printTestNo(caseNo++, testNo);
         Common.printTest ("ResultSet", "findColumn(String columnName)");
         Common.printTest ("ResultSet", "findColumn(ovchar)");
         // The checks below trace this expected layout: ochar 1, ovchar 2, oint 3, osmlint 4,
         // ofloat 5, oreal 6, onumeric 7, omoney 8, odate 9, otime 10, otimestamp 11, odouble 12,
         // odecimal 13, the same thirteen columns whose count tst81006 prints.
         Common.printOut(columnNumber = rs.findColumn ("ovchar"));
         System.out.println ("Pass if result is 2");
         if ( columnNumber == 2 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          // An unknown label makes findColumn throw SQLException; its message, SQLState and vendor
          // error code are printed before FAILED, and control then falls through to the next
          // lookup.
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          // Any other exception from the lookup is printed with toString and marks only this label
          // FAILED, without stopping the remaining lookups.
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(ochar)");
         Common.printOut(columnNumber = rs.findColumn ("ochar"));
         System.out.println ("Pass if result is 1");
         if ( columnNumber == 1 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(oint)");
         Common.printOut(columnNumber = rs.findColumn ("oint"));
         System.out.println ("Pass if result is 3");
         if ( columnNumber == 3 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(odecimal)");
         // The labels are looked up out of column order; findColumn's result depends only on the
         // label, so reordering these blocks does not change any expected index.
         Common.printOut( columnNumber = rs.findColumn ("odecimal"));
         System.out.println ("Pass if result is 13");
         if ( columnNumber == 13 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(odouble)");
         Common.printOut( columnNumber = rs.findColumn ("odouble"));
         System.out.println ("Pass if result is 12");
         if ( columnNumber == 12 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(ofloat)");
         Common.printOut( columnNumber = rs.findColumn ("ofloat"));
         System.out.println ("Pass if result is 5");
         if ( columnNumber == 5 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(osmlint)");
         Common.printOut( columnNumber = rs.findColumn ("osmlint"));
         System.out.println ("Pass if result is 4");
         if ( columnNumber== 4 ) {
          // A second lookup of osmlint must return 4 again, so this case passes only when two
          // calls on the same ResultSet agree.
          if ( rs.findColumn ("osmlint") == 4 )
            Common.printStatus ("PASSED");
          else
            Common.printStatus ("FAILED");
          }
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(omoney)");
         Common.printOut( columnNumber = rs.findColumn ("omoney"));
         System.out.println ("Pass if result is 8");
         if ( columnNumber == 8 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(oreal)");
         Common.printOut( columnNumber = rs.findColumn ("oreal"));
         System.out.println ("Pass if result is 6");
         if ( columnNumber == 6 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(onumeric)");
         Common.printOut( columnNumber = rs.findColumn ("onumeric"));
         System.out.println ("Pass if result is 7");
         if ( columnNumber == 7 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(otime)");
         Common.printOut( columnNumber = rs.findColumn ("otime"));
         System.out.println ("Pass if result is 10");
         if ( columnNumber == 10 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(odate)");
         Common.printOut( columnNumber = rs.findColumn ("odate"));
         System.out.println ("Pass if result is 9");
         if ( columnNumber == 9 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }

      try {
         Common.printTest ("ResultSet", "findColumn(otimestamp)");
         Common.printOut( columnNumber = rs.findColumn ("otimestamp"));
         System.out.println ("Pass if result is 11");
         if ( columnNumber == 11 )
          Common.printStatus ("PASSED");
         else
          Common.printStatus ("FAILED");
      } catch (SQLException sql) {
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          System.out.println (e);
          Common.printStatus ("FAILED");
      }



     } catch (SQLException sql) {
          // Only setup failures reach this handler, because each lookup catches its own
          // SQLException; these come from getConnection, createStatement or executeQuery, and
          // nothing more runs after FAILED.
          System.out.println (sql.getMessage ());
          System.out.println (sql.getSQLState ());
          System.out.println (sql.getErrorCode ());
          Common.printStatus ("FAILED");
      } catch (Exception e) {
          // ClassNotFoundException from Class.forName lands here, as does any other non-SQL
          // failure during setup.
          System.out.println (e);
          Common.printStatus ("FAILED");
      }
  }
}
