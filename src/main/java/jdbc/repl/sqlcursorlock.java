/*
 * Thread that opens an updatable, scroll-insensitive cursor on the customer rows with cust-num
 * between 2 and 4, exclusive. It does so under read-committed isolation with autocommit off. While
 * that cursor is open, it reads the lock-request table and keeps the last share-find value it
 * sees. It prints the customer number and that lock value, writes them to custnum.out and
 * sqlcursorlock.out, and then rolls back. A SQL error is written to update.out, and other failures
 * exit with 1.
 */
package jdbc.repl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.Common.Common;

/****************************************************************
 * Tests cursor locking with ResultSet.
 */
public class sqlcursorlock extends Thread
{
  /**
   * These connection settings are filled in run from the first four entries of Common.getList().
   */
  private String driver;
  private String url;
  private String username;
  private String password;
  private Connection con;

  @Override
  public void run () 
  {
    ResultSet rs = null;
    ResultSet rs1 = null;
    String[] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];
    String lock = null;
    String custnum = null;

    try
    {
      Class.forName (driver);

      con = DriverManager.getConnection (url, username, password);
      con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

      con.setAutoCommit (false);
      // For integer keys, the range above 2 and below 4 selects only cust-num 3, which the printed
      // text expects.
      PreparedStatement st = con.prepareStatement( "select * from pub.customer where \"cust-num\" > 2 and \"cust-num\" < 4", 
						   ResultSet.TYPE_SCROLL_INSENSITIVE,
						   ResultSet.CONCUR_UPDATABLE);
      PreparedStatement st1 = con.prepareStatement("Select \"_lockreq-shrfind\" from pub.\"_lockreq\" where \"_LockReq-ShrFind\" is not null",
				 ResultSet.TYPE_SCROLL_INSENSITIVE,
				 ResultSet.CONCUR_READ_ONLY);
      PrintWriter outputStream = null;
      PrintWriter outputStream1 = null;

      try
      {
	rs = st.executeQuery();
	// Only the first row is read, and the result of next() is not checked before getString.
	rs.next ();
	custnum = rs.getString("Cust-Num");

	System.out.println("");
	System.out.println("-- STARTING SQLCURSORLOCK --"); 
         System.out.println(custnum + " - Output from rs query should be \"3\"");
         
	System.out.println("-----");
	outputStream = new PrintWriter(new FileOutputStream("custnum.out")); 
	outputStream.println (custnum);

	rs1 = st1.executeQuery ();
	// Each row overwrites lock, so only the last row's value is written out. With no rows, lock
	// stays null and "null" is written.
	while (rs1.next()) 
	{
	 lock = rs1.getString("_LockReq-ShrFind");
         System.out.println(lock + " - Output from rs1 query should be last line of \"1\"  in this print series");
	}

	outputStream1 = new PrintWriter(new FileOutputStream("sqlcursorlock.out")); 
	outputStream1.println (lock);

	System.out.println("-- FINISHED SQLCURSORLOCK --");
	outputStream.close();
	outputStream1.close();
	rs.close();
	rs1.close();
	// The transaction ends with a rollback because nothing was changed, and the connection is then
	// closed.
	con.rollback();
	con.close();
      } catch(FileNotFoundException ex) {
            System.out.println("Error opening the fileout.txt.");
	    System.exit(0);
      } 
       catch (SQLException ex) 
      {
         // Opening this file can itself throw FileNotFoundException, which is caught by the outer
         // handler and exits with 1.
         outputStream = new PrintWriter(new FileOutputStream("update.out")); 
         outputStream.println ("Insert failed");
         outputStream.println ("SQLState:   " + ex.getSQLState ());
         outputStream.println ("Message:    " + ex.getMessage ());
         outputStream.println ("Error code: " + ex.getErrorCode ());
         outputStream.close();
	 ex.getNextException ();
      }
    }
    catch (Exception excp)
    {
      excp.printStackTrace ();
      System.exit(1);
    }
  }
  public static void main (String args[]) 
  {
    // run() is called directly rather than start(), so the body executes on the main thread.
    new sqlcursorlock ().run ();
  }
}
