/*
 * Passes an isolation value outside the JDBC constants to setTransactionIsolation and counts a
 * thrown SQLException as success. Normal return prints "failed"; any other exception prints only a
 * stack trace.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/*--------------------------------------------------------------
@(#)tst81419
Testing the setTransactionIsolation interface to set the transaction isolation level to an invalid value.
----------------------------------------------------------------- */ 
class tst81419{
  public static void main (String args[]){
    System.out.println( "-----------------------tst81419 BEGIN-----------------------" );
    System.out.println( "Aim:To test setTransactionIsolation interface "+
	                    " to set the transaction isolation level to an invalid value");

    String[] params = Common.getList();
    String driver = params[0];
    String url = params[1];
    String user = params[2];
    String passwd = params[3];
    try {

      Class.forName(driver);
      Connection con = DriverManager.getConnection (url, user, passwd);
      con.setAutoCommit(false);
      // 11 is none of the JDBC isolation constants (0, 1, 2, 4, 8), so the driver is expected to
      // throw SQLException here.
      con.setTransactionIsolation(11);
      // Reached only if the out-of-range level was accepted.
      System.out.println("failed");
    }
    catch (SQLException e) {
      SQLException ex = e;
      System.out.println("*** SQLException caught ***");
      while (ex != null) {
        System.out.println ("SQLState: " + ex.getSQLState ());
        System.out.println ("Message:  " + ex.getMessage ());
        System.out.println ("Vendor:   " + ex.getErrorCode ());
        ex = ex.getNextException ();
        System.out.println ("");
      }
      // Printed after the whole chain, and only on the SQLException path.
      System.out.println("test passed");
    }
    catch (java.lang.Exception ex) {
      ex.printStackTrace();
    }
    System.out.println( "-----------------------tst81419 END-----------------------" );
  }
}
