/*
 * Reads SQL queries from a script file, runs each one and prints every row as tab-separated
 * values, leaving out the fifth column. Statements are split on trailing semicolons as lines are
 * read; a failing query is printed and skipped, and the run ends with a commit.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class showenc {
   public static void main (String [] argv) {

      String SQL_FILE = "";

      if (argv.length ==1 )
         SQL_FILE = argv[0];
      else {
         System.out.println("Usage: showenc <sqlfile>");
         System.exit(1);
      }

      try {
        ResultSet rs = null;
	Statement stmt = null;

        String[] settings = Common.getList();
        String driver = settings[0];
        String url = settings[1];
        String user = settings[2];
        String passwd = settings[3];

	String SQLStmt = "";
  	String subSQL = "";
	String str = "";

        Class.forName (driver);

        System.out.println("Start connection");
        Connection con = DriverManager.getConnection (url, user, passwd);
        System.out.println("connected to database.");
        con.setAutoCommit(false);
	stmt = con.createStatement();
	BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
        // A line without a semicolon is trimmed and appended with a space unless it starts with
        // '--'; a line ending in ';' completes the statement, loses its last semicolon and is run
        // as a query.
        while ((str = in.readLine()) != null) {
		try {
               	subSQL = str.trim();
               	if (!subSQL.endsWith(";")) {
                       if (!subSQL.startsWith("--"))
                               SQLStmt = SQLStmt + subSQL + ' ';
               	}
               	else if (subSQL.endsWith(";"))  {
                       subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
                       SQLStmt = SQLStmt + subSQL;
		       System.out.println(SQLStmt);
		       rs = stmt.executeQuery(SQLStmt);

                       ResultSetMetaData rsmd = rs.getMetaData();
	               int columnTotal = rsmd.getColumnCount();

		       // For a result with six columns, columns 1, 2, 3, 4 and 6 are printed, each
		       // followed by a tab, and a SQL NULL prints as the word null.
		       while (rs.next()) {
                             for (int j=1;j<=columnTotal;j++) {
			                // the fifth column is not printed
			                if (j==5);
                                        else
					System.out.print(rs.getString(j)+"\t");
                             }
                         System.out.println();
		       }
	               rs.close();
                       // Resetting the buffer starts the next statement from an empty string; the
                       // catch blocks do the same, so a failed query does not carry into the next
                       // one.
                       SQLStmt = "";
                }
		}catch (SQLException sql) {
               		System.out.println(sql.getMessage());
               		System.out.println(sql.getSQLState());
               		System.out.println(sql.getErrorCode());
               		SQLStmt = "";
              	}catch (Exception e) {
               		System.out.println(e);
                	SQLStmt = "";
  		}
	}
		in.close();
		stmt.close();
		con.commit();
                con.close();
        } catch (SQLException sql) {
                System.out.println(sql.getMessage());
                System.out.println(sql.getSQLState());
                System.out.println(sql.getErrorCode());
        } catch (Exception e) {
                System.out.println(e);
        }
   }
}
