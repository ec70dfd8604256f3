/*
 * Connects with the driver, URL, user and password returned by Common.getList, asks for
 * REPEATABLE_READ isolation and prints pass or fail depending on whether getTransactionIsolation
 * reports that same level back. Any SQLException is printed with its whole chain and gives no
 * verdict.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/*-------------------------------------------------------
@(#)tst81416.java
Testing the setTransactionIsolation interface with Connection.TRANSACTION_REPETABLE_READ name field value
--------------------------------------------------------- */ 

class tst81416{
  public static void main (String args[]) {

    System.out.println( "-----------------------tst81416 BEGIN-----------------------" ); 
    System.out.println( "Aim:To test setTransactionIsolation interface for Connection.TRANSACTION_REPETABLE_READ isolation level.\n" );

    // The array is read by position: 0 driver class, 1 URL, 2 user, 3 password. These reads sit
    // outside the try, so an array shorter than four entries throws ArrayIndexOutOfBoundsException
    // uncaught.
    String[] params = Common.getList();
    String driver = params[0];
    String url = params[1];
    String user = params[2];
    String passwd = params[3];
    try {

      // Loading the driver class lets it register with DriverManager before getConnection looks
      // for a driver that accepts the URL.
      Class.forName(driver);
      Connection con = DriverManager.getConnection (url, user, passwd);
      con.setAutoCommit(false);

      System.out.println( "\nThe generated output is:\n------------------------" );


      System.out.println( "Setting TRANSACTION_REPEATABLE_READ" );
      con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
      System.out.println("getTransactionIsolation = "+con.getTransactionIsolation());
      // Pass needs the reported level to equal the constant exactly; any other level the driver
      // reports prints fail.
      if(Connection. TRANSACTION_REPEATABLE_READ == con.getTransactionIsolation()) {
        System.out.println("The Test has passed");
      }
      else{
        System.out.println("The Test has failed");
      }
    }
    catch (SQLException e) {
      SQLException ex = e;
      System.out.println("*** SQLException caught ***");
      // getNextException walks the chain until null, so every chained error is printed, each
      // followed by a blank line.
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
    System.out.println( "-----------------------tst81416 END-----------------------" );
  }
}
