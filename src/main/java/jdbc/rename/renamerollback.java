/*
 * Runs one numbered test case chosen by the command-line argument. execute opens a connection with
 * autocommit off and renames ccall.movie_titles to ccall.film_titles. It then runs some mix of
 * insert, update, delete, select and drop against the new name, rolls back, and selects from both
 * names. Each helper that runs SQL builds it from the table name it is given, logs it, runs it and
 * catches its own exceptions, so a failing step is printed and the case goes on. All steps share
 * the one connection and form a single transaction, which the rollback ends.
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
   PURPOSE
    test the ability to roll back after a table's been renamed,
    after data in the renamed table is changed, then selected.
    In each test, the table is renamed, then followed by a series
    of operations on the renamed table. For example, in test cases
    2 and 3, new data is inserted into the renamed table named
    film_titles; in test case 4 and 5, the same set of data is updated;
    in test case 6 and 7, the data is deleted; test case 8 also drops
    the renamed table.
    After the rollback, both the new and the old table name are selected.

    ALTER TABLE statements used
    ALTER TABLE ccall.movie_titles RENAME TO ccall.film_titles;
*/

public class renamerollback {
      /**
       * Integer.valueOf parses the action, so a non-numeric argument throws NumberFormatException,
       * which neither catch here handles. Numbers other than 1 to 8 reach the default branch and
       * only log Done. Failure to load the driver or to connect is logged, and the run ends before
       * any case starts.
       */
      void execute(String action) {
       try{

           String [] strArr = Common.getList();
           String driver = strArr[0];
           String url = strArr[1];
           String username = strArr[2];
           String password = strArr[3];

           /* Check that Driver is in CLASSPATH and that it can be loaded */

           Class.forName(driver);

           /* Get a connection to the database */

           Connection con = DriverManager.getConnection(url, username, password);
           // With autocommit off, the rename and the data changes after it stay uncommitted until
           // con.rollback() below, which is what each case checks.
           con.setAutoCommit(false);

           int task = Integer.valueOf(action).intValue();

           // Each case builds on the earlier ones: 2 adds an insert, 4 an update after it, 6 a
           // delete, and 8 a drop. Cases 1, 3, 5 and 7 also select from the new name before the
           // rollback.
           switch (task) {
               case  1:  /* TEST CASE 1: */
                  log("TEST CASE 1: rename - select - rollback");
                  log("===========");
                  renameTable(con, "ccall.movie_titles",
                              "ccall.film_titles");
                  doSelect (con, "ccall.film_titles");
                  log("rollback work");
                  con.rollback();
                  doSelect (con, "ccall.film_titles");
                  doSelect (con, "ccall.movie_titles");
                  break;

               case  2:  /* TEST CASE 2: */
                  log("TEST CASE 2: rename - insert - rollback");
                  log("===========");
                  renameTable(con, "ccall.movie_titles",
                              "ccall.film_titles");
                  doInsert (con, "ccall.film_titles");
                  log("rollback work");
                  con.rollback();
                  doSelect (con, "ccall.film_titles");
                  doSelect (con, "ccall.movie_titles");
                  break;

               case  3:  /* TEST CASE 3: */
                  log("TEST CASE 3: rename - insert - select - rollback");
                  log("===========");
                  renameTable(con, "ccall.movie_titles",
                              "ccall.film_titles");
                  doInsert (con, "ccall.film_titles");
                  doSelect (con, "ccall.film_titles");
                  log("rollback work");
                  con.rollback();
                  doSelect (con, "ccall.film_titles");
                  doSelect (con, "ccall.movie_titles");
                  break;

               case  4:  /* TEST CASE 4: */
                  log("TEST CASE 4: rename - insert - update - rollback");
                  log("===========");
                  renameTable(con, "ccall.movie_titles",
                              "ccall.film_titles");
                  doInsert (con, "ccall.film_titles");
                  doUpdate (con, "ccall.film_titles");
                  log("rollback work");
                  con.rollback();
                  doSelect (con, "ccall.film_titles");
                  doSelect (con, "ccall.movie_titles");
                  break;

               case  5:  /* TEST CASE 5: */
                  log("TEST CASE 5: rename - insert - update - select - rollback");
                  log("===========");
                  renameTable(con, "ccall.movie_titles",
                              "ccall.film_titles");
                  doInsert (con, "ccall.film_titles");
                  doUpdate (con, "ccall.film_titles");
                  doSelect (con, "ccall.film_titles");
                  log("rollback work");
                  con.rollback();
                  doSelect (con, "ccall.film_titles");
                  doSelect (con, "ccall.movie_titles");
                  break;

               case  6:  /* TEST CASE 6: */
                  log("TEST CASE 6: rename - insert - update - delete - rollback");
                  log("===========");
                  renameTable(con, "ccall.movie_titles",
                              "ccall.film_titles");
                  doInsert (con, "ccall.film_titles");
                  doUpdate (con, "ccall.film_titles");
                  doDelete (con, "ccall.film_titles");
                  log("rollback work");
                  con.rollback();
                  doSelect (con, "ccall.film_titles");
                  doSelect (con, "ccall.movie_titles");
                  break;

               case  7:  /* TEST CASE 7: */
                  log("TEST CASE 7: rename - insert - update -delete - select - rollback");
                  log("===========");
                  renameTable(con, "ccall.movie_titles",
                              "ccall.film_titles");
                  doInsert (con, "ccall.film_titles");
                  doUpdate (con, "ccall.film_titles");
                  doDelete (con, "ccall.film_titles");
                  doSelect (con, "ccall.film_titles");
                  log("rollback work");
                  con.rollback();
                  doSelect (con, "ccall.film_titles");
                  doSelect (con, "ccall.movie_titles");
                  break;

               case  8:  /* TEST CASE 8: */
                  log("TEST CASE 8: rename - insert - update - delete - select - drop - rollback");
                  log("===========");
                  renameTable(con, "ccall.movie_titles",
                              "ccall.film_titles");
                  doInsert (con, "ccall.film_titles");
                  doUpdate (con, "ccall.film_titles");
                  doDelete (con, "ccall.film_titles");
                  doSelect (con, "ccall.film_titles");
                  // The drop targets the renamed table, so the selects after the rollback show
                  // whether both the drop and the rename were undone.
                  dropTable(con, "ccall.film_titles");
                  log("rollback work");
                  con.rollback();
                  // Selecting both names shows which one still resolves; the name that does not
                  // exist gets its error logged by doSelect rather than stopping the case.
                  doSelect (con, "ccall.film_titles");
                  doSelect (con, "ccall.movie_titles");
                  break;

               default:
                  break;
            }


           log("Done");

           // No commit is issued before closing: every case has already rolled back, and the
           // default branch made no changes.
           con.close();
      }
      catch(SQLException SQLe){
        // Failures inside the helpers never reach these catches, since each helper handles its
        // own; only setup, rollback and close errors do.
        log(SQLe.getMessage());
      }
      catch( ClassNotFoundException e){
        log(e.getMessage());
      }
    }

    static void log(String s)  {
        System.out.println(s);
    }

    /* other helper methods follow */

  /* create the movie titles table */
  void createTable(Connection con, String tbl) {
      try {
          Statement stmt = con.createStatement();

          // TITLE is a not-null primary key, and CHECK_MOVIE_TYPE allows only the eight listed
          // types and years after 1900. For example, 1990 with 'Western' passes, while 1899 fails.
          String createSQL = "CREATE TABLE "+tbl+
              " (TITLE character(30) not null,"+
              " YEAR_RELEASED integer,"+
              " MOVIE_TYPE  character (10),"+
              " primary key (TITLE),"+
              " constraint CHECK_MOVIE_TYPE check "+
              "((CCALL.MOVIE_TITLES.MOVIE_TYPE IN ("+
              " 'Horror' , 'Children' , 'Comedy' , 'Musical' , "+
              "'Romance' , 'Western' , 'Adventure',"+
              " 'Other')) AND (YEAR_RELEASED > 1900)) ) "+
              "area \"Schema Area\"";
          log(createSQL);
          stmt.executeUpdate(createSQL);

          log("table created..");

          stmt.close();

      } catch (SQLException e) {
           log(e.getMessage());
           log("SQLState=" + e.getSQLState());
           log("ErrorCode=" + e.getErrorCode());
      } catch (Exception e) {
           System.out.println(e);
      }
  }

  /* drop the specified table */
  void dropTable(Connection con, String tbl) {
      try {
          Statement stmt = con.createStatement();

          String dropSQL = "DROP TABLE "+tbl;
          log(dropSQL);
          stmt.executeUpdate(dropSQL);

          log("table dropped..");

          stmt.close();

      } catch (SQLException e) {
           log(e.getMessage());
           log("SQLState=" + e.getSQLState());
           log("ErrorCode=" + e.getErrorCode());
      } catch (Exception e) {
           System.out.println(e);
      }
  }

  /* rename the specified table */
  void renameTable(Connection con, String tbl1, String tbl2) {
      try {
          Statement stmt = con.createStatement();

          String renameSQL = "ALTER TABLE "+tbl1+
              " RENAME TO "+tbl2;
          // The SQL is logged before it runs, so any error is printed right after the statement
          // that caused it.
          log(renameSQL);
          stmt.executeUpdate(renameSQL);
          stmt.close();

      } catch (SQLException e) {
           log(e.getMessage());
           log("SQLState=" + e.getSQLState());
           log("ErrorCode=" + e.getErrorCode());
      } catch (Exception e) {
           System.out.println(e);
      }
  }

  /* delete all rows from a table */
  void doDelete(Connection con, String tbl) {
      try {
          Statement stmt = con.createStatement();

          // There is no WHERE clause, so if this succeeds every row goes, including the one
          // doInsert added, and a later select on this name prints no rows.
          String deleteSQL = "DELETE FROM "+tbl;
          log(deleteSQL);
          stmt.executeUpdate(deleteSQL);
          stmt.close();
      } catch (SQLException e) {
           log(e.getMessage());
           log("SQLState=" + e.getSQLState());
           log("ErrorCode=" + e.getErrorCode());
      } catch (Exception e) {
           System.out.println(e);
      }
  }

  void doSelect(Connection con, String tbl) {
      String selectSQL = "select * from "+ tbl;
      log(selectSQL);

      try {
          Statement stmt = con.createStatement();
          ResultSet rs = stmt.executeQuery(selectSQL);
          ResultSetMetaData rsmd = rs.getMetaData();
          // The column count comes from the result metadata, so the same loop prints any table.
          // Columns are read from index 1, one row per line and tab-separated, and an SQL NULL
          // prints as the text null.
          int colnum = rsmd.getColumnCount();
          while (rs.next()) {
              for(int j=1; j<=colnum; j++){
                 System.out.print(rs.getString(j)+"\t");
              }
            System.out.println();
          }

          stmt.close();
      } catch (SQLException e) {
           log(e.getMessage());
           log("SQLState=" + e.getSQLState());
           log("ErrorCode=" + e.getErrorCode());
      } catch (Exception e) {
           System.out.println(e);
      }
  }

  /* insert data into a table */
  void doInsert(Connection con, String tbl) {
      // The three placeholders fill columns by position, so the table must have three columns that
      // accept a string, an integer and a string, in that order.
      String insertSQL = "insert into " + tbl + " values (?,?,?)";
      log(insertSQL);

      try {
          PreparedStatement stmt = con.prepareStatement(insertSQL);

          // The row is ('Dances With Wolves', 1990, 'Western'); doUpdate and doDelete later change
          // and remove it.
          stmt.setString(1, "Dances With Wolves");
          stmt.setInt(2, 1990);
          stmt.setString(3, "Western");
          stmt.executeUpdate();

      stmt.close();
      } catch (SQLException e) {
           log(e.getMessage());
           log("SQLState=" + e.getSQLState());
           log("ErrorCode=" + e.getErrorCode());
      } catch (Exception e) {
           System.out.println(e);
      }
  }

  /* update data in a table */
  void doUpdate(Connection con, String tbl) {
      // The WHERE matches the title doInsert adds, so after a successful insert that row's year
      // goes from 1990 to 1995. With no matching row, the update changes nothing and raises no
      // error.
      String updateSQL = "UPDATE "+tbl+" SET year_released = ? "+
                         "WHERE title = ?";
      log(updateSQL);
      try {
          PreparedStatement stmt = con.prepareStatement(updateSQL);

          stmt.setInt(1, 1995);
          stmt.setString(2, "Dances With Wolves");
          stmt.executeUpdate();

      stmt.close();
      } catch (SQLException e) {
           log(e.getMessage());
           log("SQLState=" + e.getSQLState());
           log("ErrorCode=" + e.getErrorCode());
      } catch (Exception e) {
           System.out.println(e);
      }
  }

  /**
   * Requires one argument, the test case number. With none, args[0] throws
   * ArrayIndexOutOfBoundsException before execute runs.
   */
  public static void main(String[] args){
           String action = args[0];
           new renamerollback().execute(action);
  }
}
