/*
 * Connects with the parameters from Common.getList, requests SERIALIZABLE isolation and prints
 * pass only if getTransactionIsolation then reports SERIALIZABLE. A SQLException ends the test
 * after printing its chain, with no pass or fail line.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/*-------------------------------------------------------
@(#)tst81417.java
Testing the setTransactionIsolation interface with Connection.TRANSACTION_SERIALIZABLE name field value
--------------------------------------------------------- */ 
class tst81417{
  public static void main (String args[]){
    System.out.println( "-----------------------tst81417 BEGIN-----------------------" );
    System.out.println( "Aim:To test setTransactionIsolation interface for Connection.TRANSACTION_SERIALIZABLE isolation level.\n" );

    // Positions 0 to 3 hold driver, URL, user and password. They are read before the try, so a
    // shorter array is not handled by either catch.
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


      System.out.println( "Setting TRANSACTION_SERIALIZABLE" );

      // Auto-commit is already off when the level is set, so the change applies to the
      // connection's open transaction state.
      con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      System.out.println("getTransactionIsolation = "+con.getTransactionIsolation());
      // getTransactionIsolation is called again for the check, separately from the value printed
      // just above.
      if(Connection.TRANSACTION_SERIALIZABLE == con.getTransactionIsolation()) {
        System.out.println("The Test has passed");
      }
      else{
        System.out.println("The Test has failed");
      }
    }
    catch (SQLException e) {
      SQLException ex = e;
      System.out.println("*** SQLException caught ***");
      // Every exception linked by getNextException is printed, not just the first.
      while (ex != null) {
        System.out.println ("SQLState: " + ex.getSQLState ());
        System.out.println ("Message:  " + ex.getMessage ());
        System.out.println ("Vendor:   " + ex.getErrorCode ());
        ex = ex.getNextException ();
        System.out.println ("");
      }
    }
    catch (java.lang.Exception ex) {
      ex.printStackTrace();
    }
    System.out.println( "-----------------------tst81417 END-----------------------" );
  }
}
