/*
 * Opens a connection from system properties and creates the view xplan_full, which idx_select
 * queries to print the plan of the latest statement. Failures print SQL state, vendor code and
 * reason. Non-SQL failures are first wrapped in a generic SQLException. The whole run happens in
 * the constructor called from main.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the xplan_full view showing the most recent query plan
 */

public class create_qplan {

    static String cust_name_param = "Sub Par Golf"; 
	static int    cust_num_param  = 0;
	static int    zip_param       = 0;

	public create_qplan(String[] args)  {

        String URL        = System.getProperty("URL");
		String password   = System.getProperty("PASSWD",  "");
		String driverName = System.getProperty("DRIVER",  "com.ddtek.jdbc.openedge.OpenEdgeDriver");
		String userName   = System.getProperty("USER",    System.getProperty("user.name"));
				
		try
		{	
			// The view keeps every _Sql_Qplan row whose _Pnumber equals the highest _Pnumber among
			// rows with _Ptype above 0. Selecting from it therefore returns all rows of one plan,
			// and the subquery is evaluated again at each query.
			String create_qp  =	"CREATE VIEW xplan_full AS SELECT * FROM pub.\"_Sql_Qplan\" " +
			"WHERE \"_Pnumber\" = (SELECT MAX( \"_Pnumber\" ) FROM pub.\"_Sql_Qplan\" WHERE \"_Ptype\" > 0 )";

			System.out.println("Creating query plan view");
			Class.forName(driverName);
			Connection con = DriverManager.getConnection(URL, userName , password);

			Statement crqp_stmt = con.createStatement();

			try {

				con.setAutoCommit(true);

				print_sub_hdr("Executing: " + create_qp);			
				// execute returns true only for a result-set result; CREATE VIEW yields an update
				// count, so errors arrive as SQLException rather than through this flag.
				boolean view_not_created = crqp_stmt.execute(create_qp);

				if (view_not_created)
					print_sub_hdr("Error - view creation failed");
				else
					print_sub_hdr("Success - view created");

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
    	new create_qplan(args);
    }    
}
