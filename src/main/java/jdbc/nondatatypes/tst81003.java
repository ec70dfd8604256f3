/*
 * Creates a scratch table and fills it with ten identical rows. It then queries the table and
 * prints the result set's warning chain before and after ResultSet.clearWarnings. Finally it drops
 * the table and closes the statement and connection.
 */
package jdbc.nondatatypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81003 {

		public static void main(String [] argv) {
		try {
			String createSql = "CREATE TABLE testwarn (field1 CHAR(30))";
			String insertSql = "INSERT INTO testwarn VALUES ('aaa')";
			String selectSql = "SELECT * FROM testwarn";
			String dropSql = "DROP TABLE testwarn";
			
			// Entries 0 to 3 are used as the driver class, URL, user and password.
			String strArr[] = Common.getList();

			String driver 	= strArr[0];
			String url		=	strArr[1];
			String user 	= strArr[2];
			String passwd = strArr[3];

			Class.forName(driver);
			Connection con = DriverManager.getConnection(url, user, passwd);
			Statement stmt = con.createStatement();
			
			int caseNo = 1;
			int testNo = 81003;
			
			System.out.println(createSql);
			stmt.execute(createSql);
			System.out.println(insertSql);
			System.out.println("TEN records are inserted");
		
			// Each execution adds one 'aaa' row, giving ten rows.
			for (int i=0; i<10; i++)
				stmt.execute(insertSql);
		
		//Testing: ResultSet.clearWarnings()
		Common.printTestNo(caseNo++,testNo);
		Common.printTest("ResultSet","clearWarnings()");
		try {
			ResultSet rs = stmt.executeQuery(selectSql);
		
			SQLWarning chain = rs.getWarnings();
			if(chain != null) {
				System.out.println("Warning(s):");
        		// getNextWarning walks the chain until it returns null.
        		while(chain != null) {
               		System.out.println("Message:" + chain.getMessage());
               		chain = chain.getNextWarning();
        		}
			}
			else {
				System.out.println("No Warnings");
			}
		
			System.out.println("Clear the warnings\n");
			rs.clearWarnings();
			// After clearWarnings the chain is read again; a null result prints one message that
			// covers both the no-warnings and cleared-warnings cases.
			chain = rs.getWarnings();
			if(chain != null) {
                    System.out.println("Warning(s):");
                while(chain != null) {
                        System.out.println("Message:" + chain.getMessage());
                        chain = chain.getNextWarning();
                }
        	}
			else {
				System.out.println("Either no warnings or warnings have been cleared");
			}
		} 
		catch(SQLException e1) {
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
	
		// The query's SQLException is caught above, so the table is still dropped; an exception
		// before this point skips the drop and both closes.
		stmt.execute(dropSql);
		
		// Close Database connection and statement objects.
			stmt.close();
			con.close();
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(e.getMessage());
		}

		} // End of main
  } // End of class
