package jdbc.widetable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class WideTable{

    public static void main(String[] args) throws ClassNotFoundException{
    	Connection con = null;
    	PreparedStatement pstmt = null;
    	Statement stmt = null;
    	int row = 1;
		int tmp = 0;
    	String [] list;
		list    = Common.getList();	
        String driver   = list[0];
        String url      = list[1];
        String username = list[2];
        String password = list[3];
		String maxcoltxt = "";
		int max_cols = 0;
		maxcoltxt = System.getProperty("COLUMN");
	    System.out.println("COLUMN: "+ maxcoltxt);	 							
		// The COLUMN system property must hold an integer; if it is missing or not numeric,
		// parseInt throws before any connection is made.
		max_cols = Integer.parseInt(maxcoltxt); 

      	try{
        	Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			stmt = con.createStatement();
    	 	DatabaseMetaData dbmd = con.getMetaData();
     		int maxCols = dbmd.getMaxColumnsInTable();
			int limit = maxCols;
			System.out.println("Max columns to create = " + max_cols);	 							
			System.out.println("Max columns from getMaxColumnsInTable = " + maxCols);	 							
			if(max_cols < maxCols)
			{
				// When fewer columns are requested than the driver maximum, the table is still
				// built in 500-column chunks. maxCols holds the chunk size and limit holds the
				// column offset per chunk from here on.
				maxCols = 500; // work in chunks of 500 columns
				limit = 500;
			}
    		stmt = con.createStatement();		
			try
			{
   				// Drop the table if it already exists
   				System.out.println("Dropping table testMaxCols...");	
   				stmt.executeUpdate("drop table testMaxCols");
   				System.out.println("Table testMaxCols dropped");
			} catch (SQLException e) {
   				System.out.println("Cannot drop table testMaxCols");
			}

			int num_alter_tables = 0;
			if (max_cols > maxCols) 
			{	// need to add multiple alter tables to achieve desired num of columns
				// Example: max_cols 1200 with a chunk of 500 gives (1199)/500 = 2 alter statements
				// after the 500-column create. max_cols 1000 gives 1.
				num_alter_tables = (max_cols - 1)/maxCols;	// if max_cols is in multiples of 500 (maxCols) need to exclude the last alter table
			}							// So, if max_cols is equal to 1000, num_alter_tables will be 1 instead of 2.
			else
			{
				// With no alter needed, the create statement builds exactly max_cols columns.
				maxCols = max_cols;
			}
			// create the table
			String createSql = "create table testMaxCols (";
			for (int i=0; i<maxCols; i++)
			{ 	
				createSql += "col" + i + " int";
				if (i != maxCols-1)
				{
					createSql += ",";
				}
				else
				{
					createSql += ")";
				}
			}
			stmt.executeUpdate(createSql);

			System.out.println("Create testMaxCols table with " + maxCols + " rows Succeeded.");	 							
			for (int j=0; j<num_alter_tables; j++)
			{
				if ( j == num_alter_tables-1)
				{
					// The last alter adds only the remainder. Example: max_cols 1200, j=1 gives
					// 1200 - 2*500 = 200 columns, col1000 to col1199. maxCols is overwritten here,
					// so this only holds because it is the final pass.
					maxCols = max_cols - ((j+1)*maxCols);
				}
				// alter the table so all the columns are created
				String alterSQL = "alter table testMaxCols add (";
				for (int i=0; i<maxCols; i++)
				{ 	
					// limit stays fixed at the chunk size, so chunk j+1 starts its names at
					// limit*(j+1).
					alterSQL += "col" + (limit*(j+1) + i) + " int"; // col0-col499, col500-col999, col1000-col1499
					if (i != maxCols-1)
					{
						alterSQL += ",";
					}
					else
					{
					 alterSQL += ")";
					}
				}
				stmt.executeUpdate(alterSQL);
				System.out.println("Alter succeeded. Added " + maxCols + " more columns");	 							
			}

    		// insert into  table with more columns than before	
			String insertSql = "insert into testMaxCols values (";
			// Each column colN gets the value N, so the check below expects the last column to
			// equal its own index.
			for (int i=0; i<max_cols; i++)
			{ 	
				insertSql += "" + i;	
				if (i != max_cols-1)
				{
					insertSql += ",";
				}
				else
				{
					insertSql += ")";
				}
			}
    		pstmt = con.prepareStatement(insertSql);
    		pstmt.executeUpdate();
			System.out.println("Insert Succeeded.");	 							

			// Select the data from testMaxCols table and verify all the data is still there
			String selectSQL = "Select * from testMaxCols"; 
			ResultSet rs = stmt.executeQuery(selectSQL);
			System.out.println("Select Succeeded.");
    		System.out.println("Expect last column to be 1 less than columns entered since first column is col0");
    		System.out.println("Expect last column to contain a value 1 less since first column contains 0");


			int rowCount = 0;
			while (rs.next()) {
    			System.out.println("Row number: " + ++rowCount);
    			for (int i=0; i<max_cols; i++)  
    			{
    		 	// Setting i to the last index makes this loop run once and read only the final
    		 	// column.
    		 	i = max_cols-1;		// just get last column
    			System.out.println("Getting last column from select.");
    			tmp = rs.getInt("col" + i);
    			System.out.println("column number = " + i +  " column data " + tmp);
    			if (tmp != i)
    			{
    				System.out.println("selected data is different from what has been inserted");
    				System.out.println("column number = " + i +  " column data " + tmp);
    				System.out.println("If you debug, you will see that there is no data sent in the fetch message for the last column.");
    			}
    			}  
			} // end while (rs.next())
  		} // end try
      	catch (SQLException ex) {
      		System.err.println(ex.getMessage());
      		ex.printStackTrace();
      
	  } // end catch
	  finally
		{
    	try {
        	// A failure before these are assigned leaves them null; the resulting exception is
        	// caught by the Throwable handler and only its message is printed.
        	stmt.close();
		}
    	catch(Throwable t) {
        	if (t.getMessage() != null)
            	System.err.println(t.getMessage());
    	}
    	try {
        	pstmt.close();
		}
    	catch(Throwable t) {
        	if (t.getMessage() != null)
            	System.err.println(t.getMessage());
    	}
    	try {
        	con.close();
		}
    	catch(Throwable t) {
        	if (t.getMessage() != null)
            	System.err.println(t.getMessage());
    	}
		} 
  } // end main()
} // end class
