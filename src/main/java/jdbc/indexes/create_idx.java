/*
 * Opens one connection from system properties and runs a single CREATE INDEX named zipper on
 * pub.customer over "cust-num" and zip, printing the outcome. SQL errors are printed with state,
 * vendor code and message. Other failures, such as a missing driver class, are reported through a
 * generic SQLException. All the work runs in the constructor, which main invokes.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the zipper index on pub.customer
 */

public class create_idx {

	public create_idx(String[] args) {

		String URL        = System.getProperty("URL");
		String password   = System.getProperty("PASSWD",  "");
		String driverName = System.getProperty("DRIVER",  "com.ddtek.jdbc.openedge.OpenEdgeDriver");
		String userName   = System.getProperty("USER",    System.getProperty("user.name"));

		try
		{	
			String create_index = "CREATE INDEX zipper ON pub.customer(\"cust-num\",zip)";

			System.out.println("Creating query plan view");
			Class.forName(driverName);
			Connection con = DriverManager.getConnection(URL, userName , password);

			Statement crqp_stmt = con.createStatement();

			try {

				con.setAutoCommit(true);


				print_sub_hdr("Executing: " + create_index);			
				// execute returns true only when the first result is a result set; a DDL statement
				// gives an update count, so the success message follows, while a rejected
				// statement throws instead.
				boolean index_not_created = crqp_stmt.execute(create_index);

				if (index_not_created)
					print_sub_hdr("Error - index creation failed");
				else
					print_sub_hdr("Success - index created");

				crqp_stmt.close();

			}

			catch(SQLException e) {
				showException(e);
			} 

			con.close();

		}
		catch (SQLException e) {showException(e);} 
		catch (Exception e) {
			String theReason= "OE_Test: exception thrown";
			SQLException error= new SQLException(theReason);
			showException(error);
		}
		finally {
			System.out.println("\nCreate Qplan Exits");
		}       

	}

	private void showException (SQLException theError) {
		System.err.println("\n");
		System.err.println("SQLClient Error: ");
		System.err.println("SQL State:    " + theError.getSQLState());
		System.err.println("Vender Code:  " + theError.getErrorCode());
		System.err.println("Reason:       " + theError.getMessage());
	}

	private void print_sub_hdr(String msg_txt) {
		System.out.println(" ");
		System.out.println(msg_txt);
		System.out.println(" ");
	}

	public static void main (String args[]) {
		new create_idx(args);
	}    
}
