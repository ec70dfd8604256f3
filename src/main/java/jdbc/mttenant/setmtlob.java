/*
 * Inserts nine rows into table pub.T over a JDBC connection and commits them as one transaction.
 * Each row holds an integer key, a 25000-byte binary stream and a 25000-byte ASCII stream, both
 * taken from RandomLob. Before each step, the code stores a label for that step in phase, so
 * either catch block can print the step that failed.
 */
package jdbc.mttenant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jdbc.largedbutils.RandomLob;

public class setmtlob {

	public static void main(String[] argv) {
		RandomLob randGen = null;
		String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";  
    		String url = "jdbc:datadirect:openedge://localhost:2829;databaseName=x";  
    		Connection con = null;
    		String SQLStmt = "insert into pub.T values (?,?,?)";
    		PreparedStatement pst = null;
    		// Holds the label of the step now running; both catch blocks print it, so every step
    		// sets it before it acts.
    		String phase = "";
		int i = 0;

		try {
			System.out.println("Create random lob instance");
			phase="creating random lob instance";
			randGen = new RandomLob(1);

			System.out.println("Register the driver");
			phase="register the driver";
			Class.forName(driver); 
			
			System.out.println("Connect into the database");
			phase="connecting into the database";
			con = DriverManager.getConnection(url, "testuser", "xxx");

			System.out.println("Set autocommit off");
			phase="setting autocommit off";
			// With autocommit off, the nine inserts become visible together only at the commit
			// below, and an exception before that point skips the commit.
			con.setAutoCommit(false);

			System.out.println("Prepare statement");
			phase="preparing the statement";
			pst=con.prepareStatement(SQLStmt);

			// i runs from 1 to 9, so the rows get keys 1 through 9.
			for (i=1;i<10;i++) {
				phase="setInt loop " + i;
				pst.setInt(1, i);
				phase="setBinaryStream loop " + i;
				// The length passed, 25000, is the same size requested from getBlob;
				// setAsciiStream below pairs its length with getClob the same way.
				pst.setBinaryStream(2, randGen.getBlob(25000, "OpenEdge"), 25000);
				phase="setAsciiStream loop " + i;
				pst.setAsciiStream(3, randGen.getClob(25000, "OpenEdge"), 25000);
				phase="executeUpdate";
				pst.executeUpdate();
			}

			System.out.println("Commit the change");
			phase="commit the change";
			con.commit();

			System.out.println("Close statement");
			phase="close statement";
			pst.close();

			System.out.println("Close connection");
			phase="close connection";
			con.close();
		}

		catch (SQLException sqlex) {
			System.out.println("Fail at " + phase);
			System.out.println(sqlex.getMessage());
			System.out.println("SQLState=" + sqlex.getSQLState());
			System.out.println("ErrorCode=" + sqlex.getErrorCode());
		}

		catch (Exception e) {
			System.out.println("Fail at " + phase);
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
}
