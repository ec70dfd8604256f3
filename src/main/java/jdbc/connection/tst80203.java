/*
 * Opens a JDBC connection with auto-commit off in the constructor and then runs two numbered cases
 * on it in execute: reading the connection's warning chain, then clearing it and reading it again.
 * The driver class, URL, user and password are elements 0 to 3 of Common.getList, and the
 * constructor must run first because execute uses the connection it stores. Each case catches its
 * own SQLException and prints its message, SQL state and vendor code, so the second case still
 * runs when the first fails.
 */
package jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80203 {
  private String url;
  private String username;
  private String password;
  private String driver;
  /**
   * Post-incremented by each case, so the two cases are reported as 1 and 2 under testNo.
   */
  private int caseNo = 1;
  private int testNo = 80203;
  private Connection con;
  private Statement stmt;

  public tst80203()	{
	String[] param = Common.getList();
	driver = param[0];
	url = param[1];
	username = param[2];
	password = param[3];
	try {
	  // Loading the driver class by name registers it with DriverManager; a missing class lands in
	  // the generic catch below and leaves con null.
	  Class.forName(driver);
	  con = DriverManager.getConnection(url, username, password);
	  System.out.println("connected to database.");
	  con.setAutoCommit(false);
	  stmt = con.createStatement();
	} catch (SQLException sql) {
	  System.out.println(sql.getMessage());
	  System.out.println(sql.getSQLState());
	  System.out.println(sql.getErrorCode());
	  Common.printStatus("FAILED");
	} catch (Exception e) {
	  System.out.println(e);
	  Common.printStatus("FAILED");
	}
  }


  public void execute()	{
	try	{
	  // getWarnings()
	  try {
		Common.printTestNo(caseNo++, testNo);
		Common.printTest("Connection", "getWarnings()");
		// getWarnings returns only the head of a chain; the loop follows getNextWarning until
		// null, so every chained warning is printed.
		SQLWarning warning = con.getWarnings();
		if (warning != null) {
		  System.out.println("Warning(s):");
		  while (warning != null)	{
			System.out.println("Message:" + warning.getMessage());
			warning = warning.getNextWarning();
		  }
		} else {
		  System.out.println("NO warnings");
		}
	  } catch(SQLException sql) {
		System.out.println(sql.getMessage());
		System.out.println(sql.getSQLState());
		System.out.println(sql.getErrorCode());
	  }

	  // clearWarnings()
	  try {
		Common.printTestNo(caseNo++, testNo);
		Common.printTest("Connection", "clearWarnings()");
		System.out.println("Clear the warnings\n");
		// After clearWarnings a null result is expected, and the printed text covers both outcomes
		// because output alone cannot show whether a warning existed before clearing.
		con.clearWarnings();
		SQLWarning warning = con.getWarnings();
		if (warning != null) {
		  System.out.println("Warning(s):");
		  while (warning != null)	{
			System.out.println("Message:" + warning.getMessage());
			warning = warning.getNextWarning();
		  }
		} else {
		  System.out.println("Either no warning or warnings have been cleared");
		}
	  } catch(SQLException sql) {
		System.out.println(sql.getMessage());
		System.out.println(sql.getSQLState());
		System.out.println(sql.getErrorCode());
	  }


	  //close all connection
	  con.close();
	}
	catch (Exception e) {
	  // This catch also receives an SQLException from closing the connection, since close sits
	  // outside the two per-case tries.
	  e.printStackTrace();
	  System.out.println(e.getMessage());
	}

  }

  public static void main(String[] arg) {
	new tst80203().execute();
  }
}
