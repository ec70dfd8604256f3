/*
 * Connects to a fixed OpenEdge host and database as the current OS user with an empty password. It
 * runs one query for customers whose balance exceeds 50000 through a scrollable cursor. The cursor
 * is then used to report the row count, the first and last names, and every name forwards and then
 * backwards. The exit status gives the outcome: 0 on success, 1 for an SQL error, 2 if the driver
 * class is missing, 3 for anything else.
 */
package jdbc.autoinstall;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * jdbc/autoinstall/Scroll.java
 *
 */

public class Scroll {

  public static void main(String args[]) {

    String  host     = "dbhost.example" ;
    String  port     = "6803" ;
    String  dbName   = "test" ;
    String  driver   = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    String  URL      = "jdbc:datadirect:openedge://" + host  +
                             ":" + port               +
                       ";databaseName=" + dbName ;
    String  username = System.getProperty("user.name");
    String  password = "";

    Connection        con = null;
    PreparedStatement pst = null;
    ResultSet         rs  = null;

    try
    {
      Class.forName(driver) ;
      con = DriverManager.getConnection(URL, username, password) ;
                                                
      // A scroll-insensitive result type is required for the last, first, beforeFirst, afterLast
      // and previous calls below.
      pst = con.prepareStatement("Select name from pub.customer " + 
                                 "where balance > 50000 order by name",     
                                 ResultSet.TYPE_SCROLL_INSENSITIVE,   
                                 ResultSet.CONCUR_UPDATABLE);
       System.out.println("Connected to " + URL);
       rs = pst.executeQuery();
       // Moving to the last row and reading its number counts the matches without a second query;
       // for example, 12 matches leave the cursor on row 12.
       rs.last();
       int rowCount = rs.getRow();
       System.out.println("There are " + rowCount + " rows in the query");
       rs.first();
       String firstName = rs.getString("name");
       System.out.println("The first customer is: " + firstName);
       rs.last();
       String lastName = rs.getString("name");
       System.out.println("The last customer is: " + lastName);

      System.out.println("\nCustomer names in ascending order");
      System.out.println("=================================");
      // Rewinding to before the first row lets next visit every row; afterLast does the same for
      // previous walking backwards.
      rs.beforeFirst() ;
      while(rs.next())
      {
        String s = rs.getString("name");
        System.out.println( s );
      }

      System.out.println("\nCustomer names in descending order");
      System.out.println("==================================");
      rs.afterLast() ;
      while(rs.previous())
      {
        String s = rs.getString(1);
        System.out.println( s );
      }

      rs.close();
      pst.close();
      con.close() ;
      System.exit(0);
    }

    catch (SQLException ex)
    {
      System.out.println("SQL Exception caught");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());
      System.exit(1);
    }

    catch (ClassNotFoundException cnfe)
    {
      System.out.println("Unable to instantiate driver");
      System.exit(2);
    }

    catch (Throwable excp)
    {
      excp.printStackTrace();
      System.exit(3);
    }
  }
}
