/*
 * Rebuilds tables testone and pactable, seeds pactable with ten rows, then turns off autocommit to
 * mix an uncommitted insert into testone, an open four-way self-join cursor and a rollback. It
 * then looks for the inserted row and reruns the join on fresh statements in autocommit mode.
 * Connection settings come from the DRIVER, URL, USER and PASSWD system properties, and a finally
 * block closes stmt1, stmt2 and con.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class STSRollback {

    private  static final String DRIVER = System.getProperty("DRIVER");
    private  static final String DB_URL = System.getProperty("URL");
    private  static final String DB_USER = System.getProperty("USER");
    private  static final String DB_PASS = System.getProperty("PASSWD");

	public static void main(String args[]) 
	throws ClassNotFoundException {

		Connection con = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
		int row = 1;

		try {
			Class.forName(DRIVER);
			con = DriverManager.getConnection(DB_URL, DB_USER, DB_PASS);

			System.out.println("Connected to DB, starting test");

			stmt1 = con.createStatement();

            System.out.println("Dropping tables...");
			// A missing table makes its drop fail; both drops share one try, so a failure on
			// testone also skips dropping pactable.
			try
			{
			stmt1.executeUpdate("DROP TABLE testone");
			stmt1.executeUpdate("DROP TABLE pactable");
			}
			catch(SQLException ex)
			{}
			
            System.out.println("Creating tables...");
			stmt1.executeUpdate("CREATE TABLE testone " +
			"(bindata varchar(254), longdata INTEGER, chardata CHAR(30), " +
			"floatdata FLOAT, bcddata DECIMAL(10,4))");
			stmt1.executeUpdate("CREATE TABLE pactable " +
			"(col1 INTEGER, col2 CHAR(10), col3 VARCHAR(10))"); 

            System.out.println("Inserting rows...");
			// col1 runs from 0 to 9, so each later join keeps 4 rows of t4 (col1 below 4) and all
			// 10 of the other three aliases: 10*10*10*4 = 4000 rows.
			stmt1.executeUpdate("INSERT INTO pactable VALUES (0, '0123456789', '1')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (1, '1234567890', '12')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (2, '2345678901', '123')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (3, '3456789012', '1234')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (4, '4567890123', '12345')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (5, '5678901234', '123456')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (6, '6789012345', '1234567')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (7, '7890123456', '12345678')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (8, '8901234567', '123456789')");
			stmt1.executeUpdate("INSERT INTO pactable VALUES (9, '9012345678', '1234567890')");

            // Autocommit has committed these rows before it is switched off on the next line, so
            // the later rollback cannot remove them.
            stmt1.close();
			con.setAutoCommit(false);

			stmt1 = con.createStatement();

            System.out.println("Deleting rows...");
			// Removes any leftover test row and commits it, so the next transaction holds only the
			// insert.
			stmt1.executeUpdate("DELETE from testone where chardata = 'COMMIT test'");

			con.commit();

            System.out.println("Inserting row...");
			stmt1.executeUpdate("INSERT INTO testone " +
			"(longdata, chardata, floatdata) " +
			"VALUES (123456, 'COMMIT test', -3.1459265359)");

			stmt2 = con.createStatement();

            System.out.println("Selecting...");
			// Opened on a second statement while the insert is pending; only the first of its 4000
			// rows is fetched, so the cursor stays open across the rollback.
			ResultSet rs1 = stmt2.executeQuery("SELECT t1.col1 FROM pactable t1, " +
	        "pactable t2, pactable t3, pactable t4 WHERE t4.col1 < 4");
			
			rs1.next();

             System.out.println("Rolling back...");
             con.rollback();

			// should be getting empty result set
             System.out.println("Selecting again...");
			rs1 = stmt1.executeQuery("Select * from testone where chardata = 'COMMIT test'");
			
			// A found row means the insert outlived the rollback; this branch then commits and
			// restores autocommit, as the next steps also do.
			if (rs1.next()) {
				con.commit();
				con.setAutoCommit(true);
			}
			stmt1.close();
			stmt2.close();

			con.commit();
			con.setAutoCommit(true);

			stmt1 = con.createStatement();

             System.out.println("Selecting again...");
			ResultSet rs2 = stmt1.executeQuery("SELECT t1.col1 FROM pactable t1, " +
			"pactable t2, pactable t3, pactable t4 WHERE t4.col1 < 4");
			
			rs2.next();

			stmt2 = con.createStatement();

             System.out.println("Selecting again...");
			ResultSet rs3 = stmt2.executeQuery("SELECT t1.col1, t2.col2 FROM pactable t1, " +
	        "pactable t2, pactable t3, pactable t4 WHERE t4.col1 < 4");
			
			rs3.next();

             System.out.println("Finished");

		}
		catch(SQLException ex) {

			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
		finally {
			// Any Throwable from closing is caught and its message, if any, printed; because both
			// closes share one try, a failure on stmt1 leaves stmt2 unclosed.
			try {

				stmt1.close();
				stmt2.close();
			}
			catch(Throwable t) {
				if (t.getMessage() != null){
					System.err.println(t.getMessage());
				}
			}

			try {
			        
				con.close();
			}
			catch(Throwable t) {
				if (t.getMessage() != null){
					System.err.println(t.getMessage());
				}
			}
		}

	} // end main
} // end STSRollback
