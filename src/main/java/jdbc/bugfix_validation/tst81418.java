/*
 * Checks that the driver refuses TRANSACTION_NONE, with the verdict inverted: pass is printed only
 * in the SQLException handler after the error chain, and fail only if setTransactionIsolation
 * returns normally.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/*-------------------------------------------------------
@(#)tst81418.java
Testing the setTransactionIsolation interface with Connection.TRANSACTION_NONE name field value
--------------------------------------------------------- */ 
class tst81418{
  public static void main (String args[]){
    System.out.println( "-----------------------tst81418 BEGIN-----------------------" );
    System.out.println( "Aim:To test setTransactionIsolation interface for Connection.TRANSACTION_NONE isolation level.\n" );

    // Index 0 is the driver class, 1 the URL, 2 the user and 3 the password.
    String[] params = Common.getList();
    String driver = params[0];
    String url = params[1];
    String user = params[2];
    String passwd = params[3];
    try {

      Class.forName(driver);
      Connection con = DriverManager.getConnection (url, user, passwd);
      con.setAutoCommit(false);

      System.out.println( "\nThe generated output is:\n------------------------" );

      System.out.println( "Setting TRANSACTION_NONE" );

      // If this call returns without throwing, the level was accepted, which this test counts as
      // failure.
      con.setTransactionIsolation(Connection.TRANSACTION_NONE);
      System.out.println("The Test has failed");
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
      // Printed after the chain loop, so the driver's error text comes before the verdict. A
      // non-SQL exception skips both verdicts and only prints a stack trace.
      System.out.println("The Test has passed");
    }
    catch (java.lang.Exception ex) {
      ex.printStackTrace();
    }
    System.out.println( "-----------------------tst81418 END-----------------------" );
  }
}
