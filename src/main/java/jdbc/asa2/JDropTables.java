/*
 * Drops every base table whose name starts with tab, as a thread body run through ThreadParent.
 * run connects with the same URL rules as the insert and delete threads, reads matching names from
 * sysprogress.systables, then drops each as pub.<name> and logs it. SQL failures are logged with
 * the phase reached and end the run.
 */
package jdbc.asa2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import jdbc.jdriver.ThreadParent;

public class JDropTables extends ThreadParent {

  static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

  public void run () {

    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    Connection con = null;
    Statement st = null;
    ResultSet queryResults = null;
    String tableName = null;
    Vector tableList = new Vector();
    String phase = "";
    String URL = "";

    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");

    // Only the four connection settings are required, each checked against the empty string.
    if (username.equals("") || dbname.equals("") || hostname.equals("") 
        || service.equals("")) {

      String errorString = "JDropTables - missing parameters:";
      if (username.equals("")) { errorString = errorString + " username"; }
      if (dbname.equals("")) { errorString = errorString + " dbname"; }
      if (hostname.equals("")) { errorString = errorString + " hostname"; }
      if (service.equals("")) { errorString = errorString + " service"; }
      System.out.println(errorString);
      logMessage(errorString);
      return;
    }

    try {
      // A numeric service means a port; other text is sent as serviceName with port -1.
      try {
        Integer.parseInt(service);
        URL =  "jdbc:datadirect:openedge://"+hostname+":"+service+";databaseName="+dbname;
      }
      catch (NumberFormatException nfe) {
        URL =  "jdbc:datadirect:openedge://"+hostname+":-1;databaseName="+dbname+";serviceName="+service;
      }


      Class.forName ("com.ddtek.jdbc.openedge.OpenEdgeDriver");
      phase = "creating connection";
      con = DriverManager.getConnection (URL, username, password);

      phase = "creating result set";
      st = con.createStatement();

      phase = "executing table name retrieval";
      // tbltype 't' with the pattern tab% keeps only tables whose names begin with tab; names are
      // gathered into tableList first because the same Statement is reused for the drops, and
      // executing it again would close this open result set.
      queryResults = st.executeQuery("select tbl from sysprogress.systables where tbltype='t' and tbl like 'tab%'");
      while (queryResults.next()) {
        tableName = queryResults.getString(1);
        tableList.add(tableName);
      }

      phase = "closing result set";
      queryResults.close();

      phase = "dropping tables";
      // No auto-commit setting is made, so the JDBC default of auto-commit on applies and each
      // drop stands alone; a failure part way leaves earlier tables dropped and later ones in
      // place.
      for (int i = 0; i < tableList.size(); i++) {
        st.executeUpdate("drop table pub."+(String)tableList.elementAt(i));
        logMessage("Deleted table " + (String)tableList.elementAt(i));
      }

      phase = "closing statement";
      st.close();

      phase = "closing connection";
      con.close();
    }
    catch (SQLException ex) {
      System.out.println("Thread " + threadID + " failed " + phase);
      System.out.println("Message:  " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      return;
    }
    catch (ClassNotFoundException fex) {
      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");
      return;
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");
      e.printStackTrace();
    }
  }
}
