/*
 * Runs several queries against pub.customer and, after each, prints rows of the xplan_full view
 * (created by create_qplan) to show the plan the server chose. The first connection runs two
 * prepared scans and measures records read for the second through the _actrecord counter. It then
 * runs name, zip and customer lookups as plain statements with literal values. Three fresh
 * connections repeat those lookups as prepared statements with bound parameters. The static
 * parameters are shared by all three lookup methods.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs customer queries with plain and prepared statements
 * and prints their query plans from the xplan_full view
 */

public class idx_select {

    /**
     * With cust_num_param and zip_param at 0, the "> 0" filters keep rows with positive values,
     * and name must equal "Sub Par Golf" exactly.
     */
    static String cust_name_param = "Sub Par Golf"; 
	static int    cust_num_param  = 0;
	static int    zip_param       = 0;

	public idx_select(String[] args)  {

        String URL        = System.getProperty("URL");
		String password   = System.getProperty("PASSWD",  "");
		String driverName = System.getProperty("DRIVER",  "com.ddtek.jdbc.openedge.OpenEdgeDriver");
		String userName   = System.getProperty("USER",    System.getProperty("user.name"));
				
		String s_select2  = "SELECT zip, name FROM pub.customer";		
		String s_select3  = "SELECT zip, \"cust-num\" FROM pub.customer";		

		try
		{	
			boolean is_prepared = false;
			
			String create_qp  =	"CREATE INDEX zipper ON pub.customer(\"cust-num\", zip)";

			System.out.println("Creating query plan view");
			Class.forName(driverName);
			Connection con = DriverManager.getConnection(URL, userName , password);

			try {

				con.setAutoCommit(true);

				print_sub_hdr("Executing: " + s_select2);			
				
                PreparedStatement query_stmt1 = con.prepareStatement(s_select2);
                ResultSet rs = query_stmt1.executeQuery();
				
				//get query, print data
				print_sub_hdr("Data for Result Set: ");
				// Column 1 is read with getInt, so each zip value must convert to an integer or
				// the loop throws.
				while (rs.next()) {System.out.println(rs.getInt(1) + " " + rs.getString(2));}
				rs.close();
				
				//print query plan
				print_sub_hdr("Query plan for : " + s_select2);
				// Shows the plan recorded for s_select2, since xplan_full resolves to the highest
				// plan number at the moment it is queried.
				show_query_plan(con);				

				// The record-read counter is sampled here and again after rs2 is drained. The
				// difference printed below counts records read in between, mainly by s_select3, as
				// long as nothing else reads records meanwhile.
				int rec_read_before = get_records_read(con);

				print_sub_hdr("Executing: " + s_select3);			
                PreparedStatement query_stmt2 = con.prepareStatement(s_select3);
				
				//print query plan
				print_sub_hdr("Query plan for : " + s_select3);
				// The plan is read after query_stmt2 is prepared but before it is executed.
				show_query_plan(con);				

				//get query, print data
  				ResultSet rs2 = query_stmt2.executeQuery();
				print_sub_hdr("Data for Result Set: ");
				while (rs2.next()) {System.out.println(rs2.getInt(1) + " " + rs2.getInt(2));}
				
				int rec_read_after = get_records_read(con);
				System.out.println("Records Read = " + (rec_read_after - rec_read_before));

				rs2.close();
				
				//run query with a regular statement, get and print data
				query_zip(con, is_prepared);
				
				//print query plan
				show_query_plan(con);				

				query_name(con, is_prepared);
				//print query plan
				show_query_plan(con);				

				query_customer(con, is_prepared);
				//print query plan
				show_query_plan(con);				

				con.clearWarnings();
				
					////////////////////// NEW Connection  //////////////////////
					
					Connection con2 = DriverManager.getConnection(URL, userName , password);
					// From here each lookup runs on its own new connection with is_prepared true,
					// so values are bound to "?" markers instead of being written into the SQL
					// text.
					is_prepared = true;
					
					//run query with a prepared statement, get and print data
					query_name(con2, is_prepared);
				
					//print query plan
					show_query_plan(con2);
					con2.close();
					////////////////////// NEW Connection  //////////////////////
					Connection con3 = DriverManager.getConnection(URL, userName , password);
					query_zip(con3, is_prepared);
				
					//print query plan
					show_query_plan(con3);
					con3.close();
					////////////////////// NEW Connection  //////////////////////
					Connection con4 = DriverManager.getConnection(URL, userName , password);

					//run query with a prepared statement, get and print data
					query_customer(con4, is_prepared);
				
					//print query plan
					show_query_plan(con4);	
				

				query_stmt1.close();
				query_stmt2.close();
				con.close();
				con2.close();
				con3.close();
				con4.close();
			}

			catch(SQLException e) {
				// An SQLException anywhere in the sequence skips the remaining queries and close
				// calls.
				showException(e);
			} 

		
		}
		catch (SQLException e) {showException(e);} 
			catch (Exception e) {
			String theReason= "OE_Test: exception thrown";
			SQLException error= new SQLException(theReason);
			showException(error);
		}
		finally {
			System.out.println("\nidx_select exits");
		}
	           
    }

    private void showException (SQLException theError) {
		System.err.println("\n");
		System.err.println("SQLClient Error: ");
		System.err.println("SQL State:    " + theError.getSQLState());
		System.err.println("Vender Code:  " + theError.getErrorCode());
		System.err.println("Reason:       " + theError.getMessage());
    }

    /**
     * Runs the name lookup either as a plain statement whose text carries the current parameter
     * values, or as a prepared statement with the same values bound. Both branches print column 1
     * of each row and close their statement, which also closes its result set.
     */
    private void query_name(Connection con, boolean prepared) throws SQLException {
    	
    	// With both parameters at 0 this becomes ... WHERE "cust-num" > 0 AND zip > 0.
    	String s_sel_name = "SELECT name FROM pub.customer WHERE \"cust-num\" > "+
				    		cust_num_param +
				    		" AND zip > " + zip_param;
    	String p_sel_name = "SELECT name FROM pub.customer WHERE \"cust-num\" > ? AND zip > ?"; 

        if (prepared) {
        	print_sub_hdr("Executing: " + p_sel_name);			 
			PreparedStatement p_sel = con.prepareStatement(p_sel_name);
			p_sel.setInt   (1, cust_num_param);
			p_sel.setInt   (2, zip_param);
			ResultSet rs_sel = p_sel.executeQuery();
			print_sub_hdr("Data for Result Set: ");
			while (rs_sel.next()) {System.out.println(rs_sel.getString(1));}	
			p_sel.close();
		} else {
			print_sub_hdr("Executing: " + s_sel_name);			 
			Statement s_sel = con.createStatement();
			ResultSet rs_sel = s_sel.executeQuery(s_sel_name);
			print_sub_hdr("Data for Result Set: ");
			while (rs_sel.next()) {System.out.println(rs_sel.getString(1));}	
			s_sel.close();
		}
        return;
    }	         		
    
    /**
     * Same two-branch pattern as query_name, filtering on cust-num and an exact name match and
     * printing zip as an int.
     */
    private void query_zip(Connection con, boolean prepared) throws SQLException {
    	
    	// The name is pasted between single quotes, giving name = 'Sub Par Golf'; in the prepared
    	// branch setString supplies the same value with no quotes in the SQL text.
    	String s_sel_zip =  "SELECT zip FROM pub.customer WHERE \"cust-num\" > "+
						    cust_num_param +
						    " AND name = '" + cust_name_param + "'" ;

    	String p_sel_zip = "SELECT zip FROM pub.customer " +
    	           "WHERE \"cust-num\" > ? AND name = ?";

        if (prepared) {
        	print_sub_hdr("Executing: " + p_sel_zip);			 
			PreparedStatement p_sel = con.prepareStatement(p_sel_zip);
			p_sel.setInt   (1, cust_num_param);
			p_sel.setString(2, cust_name_param);
			ResultSet rs_zip = p_sel.executeQuery();
			print_sub_hdr("Data for Result Set: ");
			while (rs_zip.next()) {System.out.println(rs_zip.getInt(1));}	
			p_sel.close();
		} else {
			print_sub_hdr("Executing: " + s_sel_zip);			 
			Statement s_sel = con.createStatement();
			ResultSet rs_zip = s_sel.executeQuery(s_sel_zip);
			print_sub_hdr("Data for Result Set: ");
			while (rs_zip.next()) {System.out.println(rs_zip.getInt(1));}	
			s_sel.close();
		}
        return;
    }	         

    /**
     * Combines all three filters and prints column 1 as an int and column 2 as a string, so the
     * output depends on pub.customer's column order.
     */
    private void query_customer(Connection con, boolean prepared) throws SQLException {
    	
    	String s_sel_all = "SELECT * FROM pub.customer WHERE \"cust-num\" > "+
				    		cust_num_param +
				    		" AND zip > " + zip_param + 
				    		" AND name = '"   + cust_name_param + "'" ;

        String p_sel_all = "SELECT * FROM pub.customer WHERE \"cust-num\" > ? AND zip > ? AND name = ?";

        if (prepared) {
        	print_sub_hdr("Executing: " + p_sel_all);			 
			PreparedStatement p_sel = con.prepareStatement(p_sel_all);
			p_sel.setInt   (1, cust_num_param);
			p_sel.setInt   (2, zip_param);
			p_sel.setString(3, cust_name_param);
			ResultSet rs_all = p_sel.executeQuery();
			print_sub_hdr("Data for Result Set: ");
			while (rs_all.next()) {System.out.println(rs_all.getInt(1) + " " + rs_all.getString(2));}	
			p_sel.close();
		} else {
			print_sub_hdr("Executing: " + s_sel_all);			 
			Statement s_sel = con.createStatement();
			ResultSet rs_all = s_sel.executeQuery(s_sel_all);
			print_sub_hdr("Data for Result Set: ");
			while (rs_all.next()) {System.out.println(rs_all.getInt(1) + " " + rs_all.getString(2));}	
			s_sel.close();
		}
        return;
    }	         
    
	/**
	 * Returns the current "_Record-RecRead" value from the first row of pub."_actrecord"; the
	 * caller compares two readings to get a delta.
	 */
	private int get_records_read(Connection con) throws SQLException {
		String rec_act_query = "SELECT \"_Record-RecRead\" FROM pub.\"_actrecord\"";
		Statement rec_act_stmt = con.createStatement();
		ResultSet rec_act_rs = rec_act_stmt.executeQuery(rec_act_query);
		System.out.println(" ");
		rec_act_rs.next();
		int rec_read = rec_act_rs.getInt(1);
		rec_act_stmt.close();
		return(rec_read);
	}
	
	/**
	 * Prints the first four columns of every xplan_full row, each read with getString.
	 */
	private void show_query_plan(Connection con) throws SQLException {
		String s_query_plan = "SELECT * FROM xplan_full";
		Statement qp = con.createStatement();
		ResultSet rs1 = qp.executeQuery(s_query_plan);
		System.out.println(" ");
		System.out.println("Query Plan:");
                while (rs1.next()) {
			System.out.println(rs1.getString(1) + " " + rs1.getString(2) + " " + rs1.getString(3) + " " + rs1.getString(4));
		}
        rs1.close();
		qp.close();
		return;
	}
	
	private void print_sub_hdr(String msg_txt) {
	    System.out.println(" ");
		System.out.println(msg_txt);
		System.out.println(" ");
	}
	
    public static void main (String arg[]) {
    	// The constructor does the whole run; the created object is not kept.
    	new idx_select(arg);
    }    
}
