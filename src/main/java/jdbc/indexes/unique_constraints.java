/*
 * Exercises unique-key enforcement on UPDATE over one JDBC connection with auto-commit off.
 * execute() builds table t1 with a primary key and 201 rows, runs an update that only permutes the
 * key values and rolls it back, then runs an update that must collide, reports the error and drops
 * t1. detect_early_violation() then fills t2, which has a composite unique index, with rows whose
 * f1 repeats, and updates the key from f1 to force a duplicate. It compares the table's
 * records-read statistic before and after the update against an expected count. All helpers share
 * the field con, so the constructor must connect before execute() is called.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
	Summary: Checks that updates of the columns of a unique index or
		primary key detect the unique constraint violation.
	 */
public class unique_constraints{

	/**
	 * When true, helpers print trace lines; it does not change which statements run.
	 */
	private boolean	debug = false;

	//
	// SQL Statements:
	//
	private String		stmt_crt_tbl_t1	="CREATE TABLE t1 (c1 INT, c2 INT PRIMARY KEY)";

	private String		stmt_sel_t1		= 	"SELECT c1, c2 FROM t1 ORDER BY c2";
	/**
	 * Sets every key to c1; t1 holds c1 0..200 against c2 200..0, so the new keys are the same set
	 * of values and the end state holds no duplicate key.
	 */
	private String		stmt_upd_t1		=	"UPDATE t1 SET c2 = c1";
	/**
	 * Only rows with c1 below 50 change, but their new keys 0..49 are still held by rows c1
	 * 151..200 (c1 = 0 takes key 0, owned by c1 = 200), so this update must violate the primary
	 * key.
	 */
	private String		stmt_neg_upd_t1 =   "UPDATE t1 SET c2 = c1 WHERE C1 < 50";
	private String		stmt_ins_t1		=	"INSERT INTO t1 VALUES (?,?)";

	// Table used to test violations of indexes having the 'unique' property.
	String				m_table_name			= "t2";

	private String      table_create	= "CREATE TABLE " + m_table_name + " (f1 INT, f2 INT, f3 int )";
	private String		index_create	= "CREATE UNIQUE INDEX i1 ON " + m_table_name + " (f2, f3)";
	private String		row_insert		= "INSERT INTO " + m_table_name + " VALUES (?, ?, ?)";
	/**
	 * Assigns the row value (f1, f1) to the unique key columns (f2, f3) in one statement, so any
	 * two rows sharing f1 produce the same key.
	 */
	private String      row_update		= "UPDATE " + m_table_name + " SET " + "(f2,f3) " + " = (f1, f1)";
	
	Connection 		con;


	public unique_constraints() {
        String[] list = Common.getList();	
		String driverName = list[0];
		String url = list[1];
		String userName = list[2];
		String password = list[3];

		
			try {
				
				Class.forName(driverName);
				con = DriverManager.getConnection(url, userName, password);

			}
			catch (SQLException sql) { showException(sql);}
			catch (Exception e) { 
				System.out.println( e); 
				System.out.println("FAILED");
			}
	}


	public void execute() {
		try {
			
			if ( debug ) System.out.println("unique_constraints entered");

			int i = 0;
			// From here all work runs in explicit transactions; the commit after loading t1 keeps
			// the rows, so the later rollback undoes only the first update.
			con.setAutoCommit(false);


			//Table 1
			create_table(stmt_crt_tbl_t1, stmt_ins_t1);
			display_table();
			con.commit();



			 // Test for update of the primary key column. 
			update_table(stmt_upd_t1);
			display_table();
			// Restores the original 200..0 keys so the negative update starts from the loaded
			// data.
			con.rollback();


			 // Test for update of the primary key column with known violation. 
                neg_update_table();
                display_table();
                // update_table passes any statement to executeUpdate, so it also drops t1 here.
                update_table("DROP TABLE t1");
                con.commit();
			
			//Test the re-try list.
			detect_early_violation();
			
			con.close();
			
			System.out.println("\nunique_constraints exits");

		}
		catch (SQLException e) {

			showException(e);
		}
		catch (Exception e) {

			// Non-SQL exceptions go to the same printer, wrapped in a new SQLException that
			// carries only this message.
			String theReason ="OE_Test: exception thrown";
			SQLException error = new SQLException(theReason);

			showException(error);
		}
	}


	private void create_table(String c_stmt, String i_stmt)
		throws SQLException
	{
		int		num_updates = 0;
		try
		{

			if (debug) System.out.println("create_table: create");

			Statement create_stmt = con.createStatement();
			num_updates = create_stmt.executeUpdate(c_stmt);


			PreparedStatement insert_pstmt =  con.prepareStatement(i_stmt);
			
			// The loop runs while c1 <= num_rows, so it inserts 201 rows, (0,200), (1,199) …
			// (200,0), each with a distinct key.
			int num_rows = 200;
			int c1 = 0;
			int c2 = num_rows;
			
			while(c1 <= num_rows)
			{
				insert_pstmt.setInt(1, c1);
				insert_pstmt.setInt(2, c2);
				num_updates = insert_pstmt.executeUpdate();
				++c1;
				--c2;
			}
						

			create_stmt.close();
			insert_pstmt.close();

			if (debug) System.out.println("Executing: create_table complete");
		}
		catch ( SQLException sql_ex )
		{

			throw sql_ex;
		}
		
	}


	private void update_table(String in_stmt)
		throws SQLException
	{
		int		num_updates = 0;
		
		try
		{
			if ( debug ) System.out.println("Executing: update_table");

			Statement upd_stmt = con.createStatement();
			if (debug)	System.out.println("Executing: update statement");

			// The row count is printed only in debug mode; callers see failure only through the
			// rethrown SQLException.
			num_updates = upd_stmt.executeUpdate(in_stmt);
			if (debug) System.out.println("Executing: rows updated: " + num_updates);

			upd_stmt.close();

			if (debug) System.out.println("Executing: update_table complete");
		}
		catch ( SQLException sql_ex )
		{
			
			throw sql_ex;
		}
		catch( Exception e) {

			// Non-SQL exceptions are printed and swallowed here, so the caller carries on as if
			// the statement ran.
			String theReason ="OE_Test: exception thrown";
			SQLException error = new SQLException(theReason);

			showException(error);
		}
	}


	 private void neg_update_table()
                throws SQLException
        {

                try {
                        // The violation is expected; the SQLException is printed and not rethrown,
                        // so execute() goes on to display and drop t1.
                        update_table( stmt_neg_upd_t1 );
                }
                catch ( SQLException sql_ex) {
                         System.out.println("SQL Exception should be constraint violation");
                         showException(sql_ex);
                }

        }

		
	//
	// * Create table with a unique index
	// * Insert rows into table, repeating values
	// * Update w/ violation
	// * Check the number of rows read.
	//
	private void detect_early_violation()
		throws SQLException
	{
		int    num_read_before;
		int    num_read_after;
		int    num_read; 
		int    rows_updated;
		// Expected change in the records-read statistic across the failing update; a different
		// value is printed as an error, not thrown.
		int    num_read_expected = 45;
		// Create table
		Statement stmt = con.createStatement(); 
		
		
		if (debug) System.out.println("Executing: " + table_create);
		rows_updated = stmt.executeUpdate(table_create);
		if (debug) System.out.println("Executing: " + index_create);
		// Only (f2, f3) is unique; f1 has no constraint, so repeated f1 values insert without
		// error.
		rows_updated = stmt.executeUpdate(index_create);
				
		PreparedStatement insert_row =  con.prepareStatement(row_insert);
		PreparedStatement update_rows = con.prepareStatement(row_update);	
		
		int c2 = 0;
		int c1 = 1;
		
		System.out.println("\nData for table: " + m_table_name);
		System.out.println("Note the repeat in data to induce a key value duplicate in the " + 
						   "interal key insert retry list."); 

		while ( c2 < 20 ) {
			// Resets c1 to 3 at c2 = 8, 12 and 16. Trace: c2 0..7 gives f1 1..8, then each block
			// of four restarts at 3. So f1 = 3 appears at c2 = 2, 8, 12 and 16, while (f2, f3) =
			// (c2, c2) stays unique.
			if ( (c2 > 4) && (c2 % 4 == 0) ) {
					c1 = 3;
			}

			insert_row.setInt(1, c1);
			insert_row.setInt(2, c2);
			insert_row.setInt(3, c2);
			rows_updated = insert_row.executeUpdate();
			
			System.out.println("F1: " + c1 + " F2: " + c2  + " F3: " + c2);
			++c2;
			++c1;
		}

		// The test case, update mults rows, induce violation error.
		num_read_before = get_records_read(m_table_name);
		try { 
			System.out.println("\nUnique constriant violation expected.");
			rows_updated = update_rows.executeUpdate();
		}
		catch( SQLException e) {
			
			// Only this vendor code is treated as the expected violation; any other SQL error
			// propagates to execute(). If the update succeeds, nothing is printed.
			if ( e.getErrorCode() != -10102 ) {
					throw e;
			}
			
			num_read_after = get_records_read(m_table_name);
			num_read = num_read_after - num_read_before;	
			if ( (num_read_after - num_read_before) == num_read_expected ) {
						System.out.println(" ");
						System.out.println("Vender Code:  " + e.getErrorCode());
						System.out.println( e.getMessage() );
			}
			else {
						System.out.println("Vender Code:  " + e.getErrorCode());
						System.out.println("Incorrect rows read count.");
						System.out.println("Expected: " + num_read_expected + 
										   "Actual: " + num_read);
			} 
		}
		return;
	}
	
		
	//
	// Get the number of records of a table read by this connection
	//
	private int get_records_read( String table_name)
		throws SQLException
	{
		
		// Three catalog queries: this connection's user id, the table's file number looked up by
		// name, and the read count for that number and connection.
		final String	my_connect_query	= "SELECT \"_MyConn-Userid\" FROM pub.\"_MyConnection\"";
		final String	tbl_num_query		= "SELECT \"_file-number\" from pub.\"_file\" " +
											  "where \"_file-name\" = ?";

		final String	tbl_read_query		= "SELECT \"_UserTableStat-read\" " + 
											  "FROM pub.\"_UserTableStat\" " + 
											  "WHERE \"_UserTableStat-Num\" = ? " + 
											  "and \"_UserTableStat-Conn\" = ?";
		int    rec_read;
		

		Statement query_my_conn = con.createStatement();
		PreparedStatement query_tbl_num = con.prepareStatement(tbl_num_query);
		PreparedStatement query_tbl_act = con.prepareStatement(tbl_read_query);

		// Get my connect id.
		// Get the table number from PUB._FILE.
		// Get the table count info from PUB._USERTABLESTAT 

		// get my userid
		ResultSet my_conn_rows = query_my_conn.executeQuery(my_connect_query);

		// get the table number
		query_tbl_num.setString(1, table_name);
		ResultSet tbl_num_rows = query_tbl_num.executeQuery();
		// Each result set is advanced once and only its first row is read.
		tbl_num_rows.next();
	
		// get the activity for the table and connection.
		query_tbl_act.setInt(1, tbl_num_rows.getInt(1));

		my_conn_rows.next();
	
		query_tbl_act.setInt(2, my_conn_rows.getInt(1));
		ResultSet tbl_act_rows = query_tbl_act.executeQuery();
		tbl_act_rows.next();
		rec_read = tbl_act_rows.getInt(1);

		query_my_conn.close();
		query_tbl_num.close();
		query_tbl_act.close();

		return(rec_read);

	}
	
	

	private void display_table()
		throws SQLException
	{
		try
		{
			if ( debug )
			System.out.println("Executing: display_table");

			Statement table1 = con.createStatement();
			
			// Ordered by c2, so after the permuting update the rows also appear in c1 order.
			ResultSet rs = table1.executeQuery(stmt_sel_t1);

			System.out.println("Column A\tColumn B");

			while ( rs.next() )
			{
				System.out.println( rs.getInt(1) + "\t\t" + rs.getInt(2) );
			}

			table1.close();
			
			if ( debug ) System.out.println("Executing: display_table complete");
		}
		catch ( SQLException sql_ex )
		{
			
			throw sql_ex;
		}
	}


	/**
	 * Prints SQL state, vendor code and message and never rethrows, so each caller decides whether
	 * to continue.
	 */
	private void showException(SQLException theError)
	{
		System.out.println( "\n" );
		System.out.println( "SQLClient Error: " );
		System.out.println( "SQL State:    " + theError.getSQLState() );
		System.out.println( "Vender Code:  " + theError.getErrorCode() );
		System.out.println( "Reason:       " + theError.getMessage() );

	}


	public static void main(String[] args) {
	
		unique_constraints  obj = new unique_constraints();
		obj.execute();
	}

}
