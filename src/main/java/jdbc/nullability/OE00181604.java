package jdbc.nullability;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * The OE00181604 test case is a functional test of the non-null
 * constraint.  The null constraint prevents users from adding, or
 * modifying, null data to columns which have not been marked as
 * nullable.  Additionally, before triggers may supply 
 * values for null.
 */
public class OE00181604
{
	// Insert a value that will cause not-null constraint violation.
	// Insert will succeed for table "one" as the before trigger
	// will provide a value and not-null constraint check occurs 
	// after trigger execution.
	String ins_stmt1 = "INSERT INTO tblone (C2) VALUES(4)";
	/**
	 * Unlike ins_stmt1, this names c1 and binds it to SQL NULL, so the before trigger on tblone
	 * must replace the null for the insert to pass the not-null check.
	 */
	String ins_stmt2 = "INSERT INTO tblone (c1, C2) VALUES(?,4)";
	/**
	 * Same null insert against tbltwo, whose trigger is expected not to supply a value, so the
	 * not-null check should reject it.
	 */
	String ins_stmt3 = "INSERT INTO tbltwo (c1, C2) VALUES(?,4)";
	/**
	 * Plain insert of a non-null row into tbltwo, so that upd_stmt2 has a row to update.
	 */
	String ins_stmt4 = "INSERT INTO tbltwo (c1, C2) VALUES(10,4)";
	/**
	 * No WHERE clause: every row in tblone is updated, and the bound null in c1 must be replaced
	 * by the before trigger.
	 */
	String upd_stmt1 = "UPDATE tblone SET c1 = ?, C2 = 4";
	String upd_stmt2 = "UPDATE tbltwo SET c1 = ?, C2 = 4";
    String driverName = null;
    String url = null;
    String userName = null;
    String password = null;
	// Vendor error code reported for a null constraint violation.
	int NULL_CONSTRAINT_VIOLATION = -20016;

	public OE00181604()
	{
		// Expects at least four entries, in the order driver class, URL, user name, password; a
		// shorter array throws before any test runs.
		String[] list = Common.getList();
		driverName = list[0];
		url = list[1];
		userName = list[2];
		password = list[3];

		try {
			System.out.println("\nThe following test cases test non-null constriants via a primary key:");
			System.out.println("a) validate that invalid null values are detected.");
			System.out.println("b) validate that non-null checking occurs after Before Triggers execute.");
			System.out.println("c) validate the non-value constraint when Before Trigger");
			System.out.println("   does not provide non-null value.");

			// Register the JDBC driver.
			Class.forName(driverName);

			// Create a connection to the database.
			Connection con = DriverManager.getConnection(url, userName, password);
			System.out.println("\nConnected to database.");
			// Autocommit is off and nothing is committed, so the rows written here are not
			// committed by this code before the connection closes.
			con.setAutoCommit(false);

			// Declare variables
			PreparedStatement pstmt1 = null;
			PreparedStatement pstmt2 = null;
			PreparedStatement pstmt3 = null;
			PreparedStatement pstmt4 = null;
			PreparedStatement pstmt5 = null;
			int rows_inserted = 0;

			System.out.println("\nInsert with no value specified for primary key value");
			try {
				pstmt1 = con.prepareStatement(ins_stmt1);
				rows_inserted = pstmt1.executeUpdate();
				System.out.println("Insert statement succeeded, not expected.");
			} catch (SQLException ex) {
				// Only error code -20016 counts as a pass here; any other SQL error means the
				// constraint was not what stopped the insert.
				if (ex.getErrorCode() == NULL_CONSTRAINT_VIOLATION) {
					System.out.println("Statement failed as expected:");
				} else {
					System.out.println("Statement failed incorrecly:");
				}
				System.out.println("Message: " + ex.getMessage());
			}

			System.out.println("\nInsert with null value specified for primary key value");
			System.out.println("\nBefore Trigger will provide non-null value for primary key value");
			try {
				pstmt2 = con.prepareStatement(ins_stmt2);
				// Binds SQL NULL typed as BIGINT, so the trigger, not the client, decides the
				// final value of c1.
				pstmt2.setNull(1, java.sql.Types.BIGINT);
				rows_inserted = pstmt2.executeUpdate();
				System.out.println("Insert statement succeeded.");
				pstmt2.close();
			} catch (SQLException e) {
				System.out.println("Statement failed");
				showException(e);
			}

			System.out.println("\nInsert with null value specified for primary key value");
			System.out.println("\nBefore Trigger will NOT provide non-null value for primary key value");
			try {
				pstmt3 = con.prepareStatement(ins_stmt3);
				pstmt3.setNull(1, java.sql.Types.BIGINT);
				rows_inserted = pstmt3.executeUpdate();
				System.out.println("FAIL: Insert statement succeeded, not expected.");
			} catch (SQLException ex) {
				if (ex.getErrorCode() == NULL_CONSTRAINT_VIOLATION) {
					System.out.println("Statement failed as expected:");
				} else {
					System.out.println("Statement failed incorrecly:");
				}
				System.out.println("Message: " + ex.getMessage());
			}

			System.out.println("\nUpdate with null value specified for primary key value");
			System.out.println("\nBefore Trigger will provide non-null value for primary key value");
			try {
				pstmt4 = con.prepareStatement(upd_stmt1);
				pstmt4.setNull(1, java.sql.Types.BIGINT);
				rows_inserted = pstmt4.executeUpdate();
				System.out.println("Update statement succeeded.");
				pstmt4.close();
			} catch (SQLException e) {
				System.out.println("Statement failed");
				showException(e);
			}

			System.out.println("\nUpdate with null value specified for primary key value");
			System.out.println("\nBefore Trigger will NOT provide non-null value for primary key value");
			try {
				// The insert runs first, so the null update that follows has a row in tbltwo to
				// act on.
				Statement stmt = con.createStatement();
				stmt.executeUpdate(ins_stmt4);
				stmt.close();
				pstmt5 = con.prepareStatement(upd_stmt2);
				pstmt5.setNull(1, java.sql.Types.BIGINT);
				rows_inserted = pstmt5.executeUpdate();
				System.out.println("FAIL: statement succeeded, not expected.");
			} catch (SQLException ex) {
				// A failure in the setup insert above is also caught here and judged by the same
				// error code.
				if (ex.getErrorCode() == NULL_CONSTRAINT_VIOLATION) {
					System.out.println("Statement failed as expected:");
				} else {
					System.out.println("Statement failed incorrecly:");
				}
				System.out.println("Message: " + ex.getMessage());
			}

			// Close connection.
			con.close();
		} catch (SQLException e) {
			showException(e);
		} catch (Exception e) {
			System.out.println("Unexpected exception received");
            System.out.println("Unexpected exception received");
		}
	} // end OE00181604 constructor
	
	// Common exception handler
	private void showException(SQLException ex)
	{
		System.out.println("Message: " + ex.getMessage());
		System.out.println("SQLState: " + ex.getSQLState());
		System.out.println("Vendor:   " + ex.getErrorCode());
	} // end of showException

	public static void main(String[] args)
	{
		new OE00181604();
	} // end of Main
} // end OE00181604 class
