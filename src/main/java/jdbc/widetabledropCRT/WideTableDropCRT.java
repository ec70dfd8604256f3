/*
 * Builds a table named testMaxCols with an id column plus COLUMN integer columns and fills four
 * rows. It then updates one row, drops a column, deletes a row and finally drops the table,
 * printing what each step returns. All SQL is assembled by string concatenation and run on one
 * Statement, with PreparedStatement used for the inserts and the update. Several steps name
 * col998, col1000 and col1001 directly, so the sequence needs COLUMN of at least 1001. Any
 * SQLException ends the sequence in the single outer catch, and the finally block closes what was
 * opened.
 */
package jdbc.widetabledropCRT;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class WideTableDropCRT{

    public static void main(String[] args) throws ClassNotFoundException{
    	Connection con = null;
    	PreparedStatement pstmt = null;
    	Statement stmt = null;
    	int row = 1;
		int tmp = 0;
    	String [] list;
		// Common.getList supplies the driver class, URL, user name and password at indexes 0 to 3.
		list    = Common.getList();	
        String driver   = list[0];
        String url      = list[1];
        String username = list[2];
        String password = list[3];
		String maxcoltxt = "";
		int max_cols = 0;
		// The column count comes from the COLUMN system property (for example -DCOLUMN=1001); if
		// it is missing, Integer.parseInt(null) throws NumberFormatException here, before any
		// connection is opened.
		maxcoltxt = System.getProperty("COLUMN");
	    System.out.println("COLUMN: "+ maxcoltxt);	 							
		max_cols = Integer.parseInt(maxcoltxt); 

      	try{
        	Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			stmt = con.createStatement();
    	 	DatabaseMetaData dbmd = con.getMetaData();
     		int maxCols = dbmd.getMaxColumnsInTable();

			System.out.println("Max columns = " + maxCols);	 							
    		stmt = con.createStatement();		
			// The drop is in its own try so a missing table from an earlier run only prints a
			// message instead of ending the test.
			try
			{
   				// Drop the table if it already exists
   				System.out.println("\n---------- Dropping table testMaxCols...");	
   				stmt.executeUpdate("drop table testMaxCols");
   				System.out.println("Table testMaxCols dropped");

   				System.out.println("Dropping table testMaxCols ...");	
			} catch (SQLException e) {
   				System.out.println("Cannot drop table testMaxCols");
			}

			if (max_cols > maxCols) 
			{	
				System.out.println("\nWarning: number of columns entered is greater than max number allowed by JDBC!");
				System.out.println("Using max number defined by JDBC...\n");
				maxCols = max_cols;
			}							
			// create testMaxCols with id + max_cols columns
			System.out.println("\n---------- Creating table testMaxCols.");	

			// Columns are numbered from 1, so with COLUMN = 3 this yields create table testMaxCols
			// (id int, col1 int,col2 int,col3 int); the closing parenthesis is appended only on
			// the last iteration.
			String createSql_1 = "create table testMaxCols (id int, ";
			for (int i=1; i<=max_cols; i++)
			{ 	
				createSql_1 += "col" + i + " int";
				if (i != max_cols)
				{
					createSql_1 += ",";
				}
				else
				{
					createSql_1 += ")";
				}
			}

			stmt.executeUpdate(createSql_1);

			System.out.println("Create table1 testMaxCols Succeeded.");	 							

    		// insert into  table with more columns than before	
			System.out.println("\n---------- inserting 4 rows into testMaxCols.");	

			// Row 1 stores each column's own number, so col1 = 1 and col1001 = 1001, with id 1.
			String insertSql_1 = "insert into testMaxCols values (1, ";
			for (int i=1; i<=max_cols;i++)
			{ 	
				insertSql_1 += "" + i;	
				if (i != max_cols)
				{
					insertSql_1 += ",";
				}
				else
				{
					insertSql_1 += ")";
				}
			}
    		pstmt = con.prepareStatement(insertSql_1);
    		pstmt.executeUpdate();
			System.out.println("Insert row 1 testMaxCols Succeeded.");	 							

			String insertSql_2 = "insert into testMaxCols values (2, ";
			for (int i=1; i<=max_cols;i++)
			{ 	
				// String concatenation, not addition: "2" + 998 gives the literal 2998, so row 2
				// holds 2 followed by the column number, and rows 3 and 4 use prefixes 3 and 4 the
				// same way. These prefixes make every row's values distinct, which the later
				// delete by col998 depends on.
				insertSql_2 += "2" + i;	
				if (i != max_cols)
				{
					insertSql_2 += ",";
				}
				else
				{
					insertSql_2 += ")";
				}
			}
    		pstmt = con.prepareStatement(insertSql_2);
    		pstmt.executeUpdate();
			System.out.println("Insert row 2 testMaxCols Succeeded.");	 							

			String insertSql_3 = "insert into testMaxCols values (3, ";
			for (int i=1; i<=max_cols;i++)
			{ 	
				insertSql_3 += "3" + i;	
				if (i != max_cols)
				{
					insertSql_3 += ",";
				}
				else
				{
					insertSql_3 += ")";
				}
			}
    		pstmt = con.prepareStatement(insertSql_3);
    		pstmt.executeUpdate();
			System.out.println("Insert row 3 testMaxCols Succeeded.");	 							

			String insertSql_4 = "insert into testMaxCols values (4, ";
			for (int i=1; i<=max_cols;i++)
			{ 	
				insertSql_4 += "4" + i;	
				if (i != max_cols)
				{
					insertSql_4 += ",";
				}
				else
				{
					insertSql_4 += ")";
				}
			}
    		pstmt = con.prepareStatement(insertSql_4);
    		pstmt.executeUpdate();
			System.out.println("Insert row 4 testMaxCols Succeeded.");	 							

			// Select the data from testMaxCols table and verify all the data is still there
			System.out.println("\n---------- Select * from testMaxCols where ID =2  to verify inserts");
			String selectSQL2 = "Select * from testMaxCols where ID =2"; 
			ResultSet rs = stmt.executeQuery(selectSQL2);
			System.out.println("Select from testMaxCols  Succeeded.");
			int rowCount = 0;
			while (rs.next()) {
    		System.out.println("Rows returned: " + ++rowCount);
    		for (int i=1; i<=max_cols; i++)  
    		{
    			tmp = rs.getInt("col" + i);
    			System.out.println("column = col" + i +  " column data " + tmp);
    		}  
			}

			// Testing updating row 2 col1001 from 21001 to 22222 and col1000 from 21000 to 11111
			System.out.println("\n---------- Testing updating row 2 col1001 from 21001 to 22222 and col1000 from 21000 to 11111");
			// Names col1001 and col1000 directly, so the table needs at least 1001 data columns;
			// only the row with id 2 changes, from 21001 and 21000 to 22222 and 11111.
			String UpdateSQL2 = "update testMaxCols set col1001 = 22222 ,col1000 = 11111 where ID =2"; 	
    		pstmt = con.prepareStatement(UpdateSQL2);
    		pstmt.executeUpdate();
			System.out.println("Update Succeeded.");	 							

			// Verify update
			System.out.println("\n---------- Verify update: Select col1001,col1000 from testMaxCols");
			System.out.println("---------- Expect row 2 col1001 = 11111 and col1001 = 22222");
			String selectSQL = "Select col1001,col1000 from testMaxCols order by col1000 asc"; 
			rs = stmt.executeQuery(selectSQL);
			System.out.println("Select from testMaxCols Succeeded.");

			rowCount = 0;
			while (rs.next()) {
    		System.out.println("Rows returned: " + ++rowCount);
    		// Reads col(COLUMN-1) and col(COLUMN) by name from a result that holds only col1001
    		// and col1000, so those names match only when COLUMN is 1001. Rows come back ordered
    		// by col1000: 1000, 11111, 31000, 41000.
    		for (int i=max_cols-1; i<=max_cols; i++)  
    		{
    			tmp = rs.getInt("col" + i);
    			System.out.println("column = col" + i +  " column data " + tmp);
    		}  
			}

			// Alter table testMaxCols drop definition of column col1000 created 
			System.out.println("\n---------- Alter table testMaxCols drop column col1000");	
			String alterSQL = "alter table testMaxCols drop column col1000";
			stmt.executeUpdate(alterSQL);
			System.out.println("Alter complete on  testMaxCols ");

			// Verify drop of column: Select * from testMaxCols where ID =2"; 	
			System.out.println("\n---------- Verify drop column by:  Select * from testMaxCols where ID =2");	
			String selectSQL4 = "Select * from testMaxCols where ID = 2"; 	
			rs = stmt.executeQuery(selectSQL4);
			System.out.println("Select from testMaxCols expect no col1000 column.");

			rowCount = 0;
			while (rs.next()) {
    		System.out.println("Rows returned: " + ++rowCount);
    		// Checks the last six columns; asking for col1000 after the drop raises SQLException,
    		// which is caught so the loop goes on, and tmp set to 0 keeps that column from being
    		// printed. Row 2 values here are never 0, so 0 works as the marker.
    		for (int i=max_cols-5; i<=max_cols; i++) // just verify the last columns  
    		{
			try {	
    				tmp = rs.getInt("col" + i);
				}
			catch (SQLException ex) {
				System.out.println("\n---requested deleted col col1000");
				tmp = 0;
      			System.out.println("Message:   " + ex.getMessage());
			}
				if (tmp != 0) {
    					System.out.println("column = col" + i +  " column data " + tmp);
				}
    		}  
			}

			// Delete row 2, identified by its col998 value
			System.out.println("\n---------- Delete row with col998 equal to 2998 in  table testMaxCols ");	
			// Only row 2 matches: col998 holds 998, 2998, 3998 and 4998 in rows 1 to 4.
			String deleteSQL = "delete from testMaxCols where col998 = 2998";
			stmt.executeUpdate(deleteSQL);
			System.out.println("Delete of row 2  complete on  testMaxCols ");
	
			// Verify delete
			System.out.println("\n---------- Verify deleted row by:  Select * from testMaxCols");
			String selectSQL5 = "Select * from testMaxCols"; 
			rs = stmt.executeQuery(selectSQL5);
			System.out.println("Select from testMaxCols expect Row 2 with col1001 = to 21001 to be deleted. ");

			rowCount = 0;
			while (rs.next()) 
			{
    			System.out.println("Rows returned: " + ++rowCount);
    			for (int i=1; i<=max_cols; i++)  
    			{
    		 	// Setting i to COLUMN makes the loop body run once per row, reading only the last
    		 	// column; with COLUMN = 1001 that prints 1001, 31001 and 41001 for the three
    		 	// remaining rows.
    		 	i = max_cols;		// just get last column now with delete and prev update
			try {	
    				tmp = rs.getInt("col" + i);
				}
			catch (SQLException ex) {
				System.out.println("\n---requested deleted col col1000");
				tmp = 0;
      			System.out.println("Message:   " + ex.getMessage());
			}
				if (tmp != 0) {
    					System.out.println("column = col" + i +  " column data " + tmp);
				}
    			}
			}

			try
			{
   				// Drop the table
   				System.out.println("\n---------- Dropping table testMaxCols...");	
   				stmt.executeUpdate("drop table testMaxCols");
   				System.out.println("Table testMaxCols dropped");

			} catch (SQLException e) {
   				System.out.println("Cannot drop table testMaxCols");
			}

			// Verify drop by:
			System.out.println("\nVerify table drop by doing:  Select * from testMaxCols");
			String selectSQL6 = "Select * from testMaxCols"; 
			// Once the drop above has succeeded, this query on the missing table raises
			// SQLException, which leaves the try and reaches the outer catch; the loop below runs
			// only if the drop failed.
			rs = stmt.executeQuery(selectSQL6);
			System.out.println("Select from testMaxCols expect Row 2 with col1001 = to 21001 to be deleted. ");

			rowCount = 0;
			while (rs.next()) 
			{
    			System.out.println("Rows returned: " + ++rowCount);
    			for (int i=1; i<=max_cols; i++)  
    			{
    		 	i = max_cols;		// just get last column now with delete and prev update
			try {	
    				tmp = rs.getInt("col" + i);
				}
			catch (SQLException ex) {
				System.out.println("\n---requested deleted col col1000");
				tmp = 0;
      			System.out.println("Message:   " + ex.getMessage());
			}
				if (tmp != 0) {
    					System.out.println("column = col" + i +  " column data " + tmp);
				}
    			}
			}

  		} // end try

      	catch (SQLException ex) {
		System.out.println("\ncatching SQLException ex");	
      		System.out.println(ex.getMessage());
      		System.err.println(ex.getMessage());
      		ex.printStackTrace();
      
  		} // end catch
  		finally
		{
			// Each close has its own try catching Throwable so that one failure, including a
			// NullPointerException for a handle that was never assigned, does not skip the
			// remaining closes.
			try {
				System.out.println("\nClosing stmt");	
        			stmt.close();
			}
		    	catch(Throwable t) {
        			if (t.getMessage() != null)
            			System.err.println(t.getMessage());
    			}
			try {
				System.out.println("\nClosing pstmt");	
        			pstmt.close();
			}
		    	catch(Throwable t) {
        			if (t.getMessage() != null)
            			System.err.println(t.getMessage());
    			}

    			try {
				System.out.println("\nClosing con");	
	        		con.close();
			}
		    	catch(Throwable t) {
    		    		if (t.getMessage() != null)
    		        		System.err.println(t.getMessage());
			}
		}
    } // end main()
} // end class
