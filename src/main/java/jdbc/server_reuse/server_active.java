/*
 * Connects through JDBC using the DRIVER, URL and USER system properties with an empty password,
 * counts the rows of the _Servers table whose type is Auto, and prints that count.
 */
package jdbc.server_reuse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class server_active {
  public static void main(String[] argv) {
  // Initialize the JDBC connection variables
  Connection     con    = null;
  Statement      stmt   = null;
  ResultSet      rs     = null;
  // Statement to count the auto servers
  String string1 = "select count(*) from pub.\"_Servers\" where \"_Server-Type\"='Auto'";
  String url        = null;
  String driver     = null;
  String user     = null;
  String passwd     = null;
  url = System.getProperty("URL");
  driver = System.getProperty("DRIVER");
  user = System.getProperty("USER");
  passwd = "";
  // Connect, run the count query and print the result
  try {
    Class.forName(driver);
    System.out.println("Start connection");

    con = DriverManager.getConnection(url, user, passwd);
    System.out.println("connected to database.");
    // Autocommit is off, so the rollback after the read-only query ends the transaction that the
    // query opened before the connection closes.
    con.setAutoCommit(false);
    stmt = con.createStatement();
    rs = stmt.executeQuery(string1);
    while (rs.next()) {
	System.out.println(rs.getInt(1));
    }
    stmt.close();
    con.rollback();
    con.close();
  } catch (SQLException sql) {
       // Print out error information to the screen
       System.out.println(sql.getMessage());
       System.out.println(sql.getSQLState());
       System.out.println(sql.getErrorCode());
  } catch (ClassNotFoundException cnfe) {
       System.out.println("Unable to instantiate JDBC driver");
  } catch (Exception e) {
       // Any other failure, such as a null DRIVER property reaching Class.forName, is printed and
       // not rethrown, so the program still ends normally.
       System.out.println(e);
  }
 }
}
