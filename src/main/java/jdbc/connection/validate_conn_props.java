/*
 * Checks how the driver handles connection properties appended to the base URL, in two methods
 * that main calls on two separate instances. execute tries one property expected to be rejected
 * and then one that sets the default schema to the user name, reading jdbcnum through the second
 * connection. validateLockWaitTimeOut opens four connections with auto-commit off: one updates a
 * row without committing, and three others read that row with lockWaitTimeout set to 60, set to 3,
 * or left unset, printing either the row or the error. Driver name, URL, user and password are
 * elements 0 to 3 of Common.getList.
 */
package jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class validate_conn_props {

  String driverName;
  String url;
  String userName;
  String password;

  public validate_conn_props()	{
    String param[]			= Common.getList();
    driverName              = param[0];
    url                     = param[1];
    userName                = param[2];
    password                = param[3];
    try {
      // A failure to load the driver class is printed with FAILED, but the object is still built
      // and its methods still run.
      Class.forName(driverName);
    }
    catch(Exception e) {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  public void execute() {
    Connection con = null;
    Connection con2 = null;
    Statement stmt  = null;
    ResultSet rs1 = null;

    // Only an SQLException is reported for this property; if the driver accepts it the connection
    // opens and nothing is printed.
    String bad_conn_prop = ";isolationLevel=readCommitted";
    // The schema is set to the login name, so the unqualified jdbcnum in select1 is read from that
    // schema.
    String good_conn_prop = ";defaultSchema=" + userName ;

    String select1 = "SELECT oint FROM jdbcnum ORDER BY oint";


    try {
      try {
        System.out.println("Test an invalid connection property");
        con = DriverManager.getConnection(url+bad_conn_prop,
                                          userName, password);
      }  catch(SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
      }

      try {
        System.out.println("Test a valid connection property");
        con2 =  DriverManager.getConnection(url+good_conn_prop,
                                            userName, password);
        stmt = con2.createStatement();
        rs1 = stmt.executeQuery(select1);
        // Rows come back in ascending oint order because of the ORDER BY.
        while (rs1.next()) {
          System.out.println("Name: " + rs1.getInt(1));
        }
        rs1.close();
        stmt.close();
        // Resources are closed only when every step succeeds; any SQLException prints FAILED and
        // skips the remaining closes.
        con2.close();
      } catch(SQLException sql) {
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
        Common.printStatus("FAILED");
      }
    } catch (Exception e) {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  //Test for LockWaitTimeOut connection property

  public void validateLockWaitTimeOut() {

    // The same select runs on three connections that differ only in this property, 60, 3, or none,
    // so any difference in their printed results comes from the lock wait setting.
    String conn_prop_lockwait_timeout_good = ";lockWaitTimeout=60";
    String conn_prop_lockwait_timeout_bad = ";lockWaitTimeout=3";
    String update = "UPDATE jdbcnum SET osmlint = 200 WHERE oint = 100";
    String select = "SELECT oint,osmlint FROM jdbcnum WHERE oint = 100";

    Connection conForUpdate = null;
    Connection conForSelect1 = null;
    Connection conForSelect2 = null;
    Connection conForSelect3 = null;

    Statement stmtUpdate = null;
    Statement stmtSelect1 = null;
    Statement stmtSelect2 = null;
    Statement stmtSelect3 = null;

    ResultSet rs1 = null;
    ResultSet rs2 = null;
    ResultSet rs3 = null;

    try {
      // Auto-commit is turned off on each connection, so the update below stays uncommitted and
      // its transaction is still open while the other connections read the same row.
      conForUpdate =  DriverManager.getConnection(url, userName, password);
      conForUpdate.setAutoCommit(false);
      stmtUpdate = conForUpdate.createStatement();

      conForSelect1 =  DriverManager.getConnection(url + conn_prop_lockwait_timeout_good, userName, password);
      conForSelect1.setAutoCommit(false);
      stmtSelect1 = conForSelect1.createStatement();

      conForSelect2 =  DriverManager.getConnection(url + conn_prop_lockwait_timeout_bad, userName, password);
      conForSelect2.setAutoCommit(false);
      stmtSelect2 = conForSelect2.createStatement();

      conForSelect3 =  DriverManager.getConnection(url, userName, password);
      conForSelect3.setAutoCommit(false);
      stmtSelect3 = conForSelect3.createStatement();

    } catch(SQLException sql) {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
    }

    try {
      // The update is neither committed nor rolled back here, and closing the statement does not
      // end the transaction, so its change on row oint = 100 is still pending during all three
      // selects.
      stmtUpdate.executeUpdate(update);
      stmtUpdate.close();
    } catch (SQLException sql) {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
    }

    try {
      // Each select has its own catch, so an error on one connection still lets the next select
      // run and report.
      rs1 = stmtSelect1.executeQuery(select);
      while (rs1.next()) {
	System.out.println("oInt: " + rs1.getInt(1) + "osmlint: " +
                           rs1.getShort(2));
      }
      stmtSelect1.close();
      rs1.close();
    } catch (SQLException sql) {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
   }

    try {
      // This connection carries the value 3 instead of 60, so only the wait setting differs from
      // the previous select.
      rs2 = stmtSelect2.executeQuery(select);
      while (rs2.next()) {
	System.out.println("oInt: " + rs2.getInt(1) + "osmlint: " +
                           rs2.getShort(2));
      }
      stmtSelect2.close();
      rs2.close();
    } catch (SQLException sql) {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
   }

    try {
      // No lockWaitTimeout in the URL, so the driver's default behaviour applies.
      rs3 = stmtSelect3.executeQuery(select);
      while (rs3.next()) {
	System.out.println("oInt: " + rs3.getInt(1) + "osmlint: " +
                           rs3.getShort(2));
      }
      stmtSelect3.close();
      rs3.close();
    } catch (SQLException sql) {
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
    }


  }
  public static void main(String[] args) {
    // Each call uses a fresh instance, so the driver is loaded again, and the property test
    // finishes before the lock-wait test begins.
    new validate_conn_props().execute();
    new validate_conn_props().validateLockWaitTimeOut();
  }


 }
