/*
 * Runs a file of SQL statements, named by the first argument, over one JDBC connection whose
 * driver, URL, user and password come from Common.getList, then commits or rolls back all of them
 * together. Lines are trimmed and collected until one ends in a semicolon, which triggers
 * executeUpdate; a failing statement is reported and skipped while the rest still run.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class execsql
{

public static void main (String[] argv)
{
	/* sql file to be executed */
	String SQL_FILE = "";

	/* Default transaction status is to commit */
	String commitFlag = "true";

	// A second argument other than true (any case) ends the run in rollback, for example execsql
	// a.sql false.
	if (argv.length == 1)
		SQL_FILE = argv[0];
	else if (argv.length == 2) {
		SQL_FILE = argv[0];
		commitFlag = argv[1];
	}
	else {
		System.out.println("Usage: execsql <procedure sqlfile>");
		System.exit(1);
	}
		
	try {

		ResultSet rs = null;
		Statement stmt = null;

		// Relies on at least four entries, ordered driver, URL, user, password.
		String [] strArr = Common.getList();
		String driver = strArr[0];
		String url = strArr[1];
		String user = strArr[2];
		String passwd = strArr[3];

		String SQLStmt = "";
		String subSQL = "";

		String str = "";

		String localString = "";
		int localType = 0;

		Class.forName(driver);
		System.out.println("Start connection");

		Connection con = DriverManager.getConnection(url, user, passwd);
		System.out.println("connected to database.");
		con.setAutoCommit(false);
		
		stmt = con.createStatement();

		BufferedReader in = new BufferedReader (new FileReader (SQL_FILE));

		/* Collect lines until a ';' terminates a statement, then execute it */
		while ((str=in.readLine())!= null) {
		    try {
			subSQL = str.trim();

			// A line starting with -- is dropped only when it lacks a trailing semicolon. Each
			// kept line gets a trailing space, so "select *" followed by "from t;" yields "select
			// * from t".
			if (!(subSQL.endsWith(";"))){
				if (!subSQL.startsWith("--"))
					SQLStmt += subSQL + " ";
			}
			else {
				// Only the final semicolon is stripped, so "a; b;" is sent as the single string
				// "a; b".
				subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));
 				SQLStmt += subSQL;
				System.out.println(SQLStmt);
                                stmt.executeUpdate(SQLStmt);
                                SQLStmt = ""; 
			}
				
		    }
		    catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			// Clearing the buffer keeps a failed statement's text from prefixing the next one.
			SQLStmt = "";
		    }
        	    catch (Exception e) {
			System.out.println(e);
			SQLStmt = "";
		    }
		}//while((str ...
		in.close();

		stmt.close();

		if (commitFlag.equalsIgnoreCase("true")) {
			System.out.println ("Commit the change(s)");
			con.commit();
		}
		else {
			System.out.println ("Rollback the change(s)");
			con.rollback();
		}

		con.close();
	}
	catch (SQLException sql) {
		System.out.println(sql.getMessage());
		System.out.println(sql.getSQLState());
		System.out.println(sql.getErrorCode());
	}
	catch (Exception e) {
		System.out.println(e);
	}

} // end main
} // end class
