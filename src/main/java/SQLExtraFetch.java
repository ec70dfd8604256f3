/*
 * Tests fetching from a result set after an SQL error. It takes the driver, URL, user and password
 * from the first four entries of Common.getList, prepares an ordered select and prints the first
 * icol value. If an SQLException occurs, the handler calls next on the same result set again. If
 * that also fails it calls next a third time, and if the third call fails it re-executes the
 * prepared statement. Each later step runs only when the step before it threw.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.Common.Common;

public class SQLExtraFetch
{
    public static void main(String argv[]) {

      ResultSet           rs = null;
      String              my_sql = null;
	  PreparedStatement   myStmt=null;

     try {
      System.out.println(" SQLExtraFetch - Begin ");

	  String []strArr = Common.getList();

	  String driver = strArr[0];
	  String url = strArr[1];
	  String user = strArr[2];
	  String passwd = strArr[3];

      my_sql = " select * from pub.test1 order by icol ";

      try {
           // A missing driver class is only printed; getConnection is still attempted and can then
           // throw.
           Class.forName(driver);
      } 
      catch (java.lang.ClassNotFoundException e) {
	    System.out.print("ClassNotFoundException: ");
	    System.out.println(e.getMessage());
      }

      Connection con = DriverManager.getConnection(url, user,passwd);
	  System.out.println(" Preparing statement: " + my_sql);
      myStmt=con.prepareStatement(my_sql);

	  System.out.println(" Executing query: " + my_sql);
      rs = myStmt.executeQuery();

	  System.out.println(" Fetching the resultset ");
	  // Only the first row is read, and its first column is read as an int.
	  if(rs.next()){
  	      int col1=rs.getInt(1);
	      System.out.println("First value "+ col1);
	  }

	  // The statement and connection are closed only when nothing above threw; the error paths go
	  // on using myStmt and rs.
	  myStmt.close();
	  con.close();
	}
	catch (SQLException ex) {
	    System.out.println(" Got the first sql exception ");
		System.out.println("\n");
	    System.out.println ("SQLClient Error: ");
		System.out.println ("SQL State:    " + ex.getSQLState());
		System.out.println ("Vender Code:  " + ex.getErrorCode());
		System.out.println ("Reason:       " + ex.getMessage());
		System.out.println("\n");
		System.out.println("\n");

		System.out.println("Calling the fetch agian ... ");
	    System.out.println("Sql engine should not execute the statement. ");
	    System.out.println("Instead should return directly.");
	    System.out.println("This will be verfied through sql trace file");

		try {
		    // Reuses the result set from the failed attempt instead of running the query again.
		    if(rs.next()){
  	        int col1=rs.getInt(1);
	        System.out.println("First value "+ col1);
			}
		} catch (SQLException ex1) {

		    System.out.println("\n");
	        System.out.println(" Got the sql exception second time");
			System.out.println("\n");
		    System.out.println ("SQLClient Error: ");
			System.out.println ("SQL State:    " + ex1.getSQLState());
			System.out.println ("Vender Code:  " + ex1.getErrorCode());
			System.out.println ("Reason:       " + ex1.getMessage());
			System.out.println("\n");

		System.out.println("Calling the fetch one more time ... ");
		try {
	    if(rs.next()){
  	        int col1=rs.getInt(1);
	        System.out.println("First value "+ col1);
	    }
		}
		catch (SQLException ex2) {

		    System.out.println("\n");
	        System.out.println(" Got the sql exception third time");
			System.out.println("\n");
		    System.out.println ("SQLClient Error: ");
			System.out.println ("SQL State:    " + ex2.getSQLState());
			System.out.println ("Vender Code:  " + ex2.getErrorCode());
			System.out.println ("Reason:       " + ex2.getMessage());
			System.out.println("\n");
			System.out.println("\n");
		try { 
		  System.out.println(" Executing query once again: " + my_sql);
		  System.out.println(" This is a fresh execution.");
		  System.out.println(" So sql engien won't return last fetch status");
		  System.out.println(" This will be verified through sql trace file");
		System.out.println("\n");

	      // Runs the prepared statement again, giving a new result set and a fresh fetch.
	      rs = myStmt.executeQuery();

	      System.out.println(" Fetching the resultset ");
	      if(rs.next()) {
  	        int col1=rs.getInt(1);
	        System.out.println("First value "+ col1);
		  }
	  	}
		catch (SQLException ex3) {

		    System.out.println("\n");
	        System.out.println(" Got the sql exception third time");
			System.out.println("\n");
		    System.out.println ("SQLClient Error: ");
			System.out.println ("SQL State:    " + ex3.getSQLState());
			System.out.println ("Vender Code:  " + ex3.getErrorCode());
			System.out.println ("Reason:       " + ex3.getMessage());
			System.out.println("\n");
		
		}

	}
		// Reached only on the path where the second fetch threw, after the nested attempts finish.
		System.out.println(" SQLExtraFetch - End ");
	}
	}
  } // end of main method
} // end of class definition
