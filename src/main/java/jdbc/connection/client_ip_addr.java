package jdbc.connection;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class client_ip_addr {
  private String url;
  private String driverName;
  private String user_name;
  private String user_password;

  public client_ip_addr() {
    // Settings arrive by position: entry 0 is the driver class, 1 the URL, 2 the user name and 3
    // the password.
    String[] list = Common.getList();
    driverName = list[0];
    url = list[1];
    user_name = list[2];
    user_password = list[3];
    try {
      Class.forName(driverName);
    } catch (Exception e) {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  public void execute() {
    try {
      String my_host         = null;
      String host_name       = null;
      // Stays null when no _connect row is read, and the report then prints null.
      String search_state    = null;
      ResultSet     rs_conn  = null;
      ResultSet     rs_myconn= null;
      String query_conn      = "SELECT \"_connect-ipaddress\" FROM pub.\"_connect\" WHERE \"_connect-usr\" = ?";
      String query_myconn    = "SELECT \"_myconn-userid\" FROM pub.\"_myconnection\"";
      String local_host      = "127.0.0.1";
      // If the local host cannot be resolved, this throws before any connection is opened, and the
      // generic Exception handler at the end of the method catches it.
      InetAddress this_host = InetAddress.getLocalHost();

      System.out.println("client_ip_addr entered");

      Class.forName(driverName);
      Connection con = DriverManager.getConnection(url, user_name, user_password);
      int i = 0;
      Statement myconnect_query = con.createStatement();
      PreparedStatement connect_query = con.prepareStatement(query_conn);
      con.setAutoCommit(false);
      try {
        host_name = this_host.getHostAddress();
        rs_myconn = myconnect_query.executeQuery(query_myconn);

        while (rs_myconn.next()) {
          // Each id from _myconnection rebinds the single parameter, so the prepared query runs
          // once per id and rs_conn is replaced by the newest result set.
          connect_query.setInt(1, rs_myconn.getInt(1));
          rs_conn = connect_query.executeQuery();
          while (rs_conn.next()) {
            my_host = rs_conn.getString(1);
            // Once any row matches, search_state stays FOUND and later rows do not change it.
            // A null address in a row throws here
            // and is reported through the outer handler.
            if (my_host.equalsIgnoreCase(host_name) || my_host.equalsIgnoreCase(local_host))
              search_state = "FOUND";
            else if (!"FOUND".equals(search_state))
              search_state = "NOT FOUND";
          }
        }

        System.out.println("Client's IP Address: " + search_state);

        rs_conn.close();
        rs_myconn.close();
      }
      catch (SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
      connect_query.close();
      myconnect_query.close();
      con.close();
    }
    catch (SQLException sql) {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    }
    catch (Exception e) {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  public static void main(String[] args) {
    client_ip_addr t = new client_ip_addr();
    t.execute();
  }
}
