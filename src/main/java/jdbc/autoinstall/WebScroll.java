/*
 * Connects to an OpenEdge database described by the system properties username, hostname, database
 * and db_port, using an empty password. It walks one scrollable result of customers whose balance
 * is over 50000, reporting the row count, the first and last names, and then all names in
 * ascending and descending order. The exit status is 0 on success, 1 for an SQL error, 2 when the
 * driver class cannot be loaded and 3 for any other throwable.
 */
package jdbc.autoinstall;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * jdbc/autoinstall/WebScroll.java
 *
 */

public class WebScroll {

  public static void main(String args[]) {

    String  username      = System.getProperty("username");
    String  password      = "";
    String  hostname      = System.getProperty("hostname");
    String  database      = System.getProperty("database");
    String  port          = System.getProperty("db_port");
    Connection        con = null;
    PreparedStatement pst = null;
    ResultSet         rs  = null;

    String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    // An unset property is concatenated as the text "null"; for example, a missing db_port gives
    // "...://host:null;...". The URL still builds, so the problem only shows up when connecting.
    String URL =    "jdbc:datadirect:openedge://"+hostname+":"+port+";databaseName="+database;

    try
    {
      Class.forName(driver) ;
      con = DriverManager.getConnection(URL, username, password) ;
                                                
      // The scroll-insensitive type is what permits the absolute and backward cursor moves below.
      pst = con.prepareStatement("Select name from pub.customer " + 
                                 "where balance > 50000 order by name",     
                                 ResultSet.TYPE_SCROLL_INSENSITIVE,   
                                 ResultSet.CONCUR_UPDATABLE);
       rs = pst.executeQuery();
       // Calling last and then getRow counts the matches in one pass; for example, 12 rows give
       // 12, and with no rows getRow returns 0.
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
      rs.beforeFirst() ;
      while(rs.next())
      {
        String s = rs.getString("name");
        System.out.println( s );
      }

      System.out.println("\nCustomer names in descending order");
      System.out.println("==================================");
      // afterLast positions the cursor past the final row, so each previous call steps back one
      // row until the start is passed.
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
