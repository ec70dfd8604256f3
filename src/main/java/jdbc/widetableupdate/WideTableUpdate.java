/*
 * Builds one wide table sized by the COLUMN system property and inserts four rows whose values
 * encode the row number. It then runs an UPDATE, ORDER BY, equality and BETWEEN queries against
 * high-numbered columns and prints the results. Connection settings come from Common.getList as
 * driver, URL, user and password. All work happens in main on one connection, in the order drop,
 * create, insert, select, update, select. The SQL names col501, col1000 and col1001 literally, and
 * the loops that read the last columns assume COLUMN is exactly 1001.
 */
package jdbc.widetableupdate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class WideTableUpdate {
	  public static void main(String[] args) throws ClassNotFoundException {
		    Connection con = null;
		    PreparedStatement pstmt = null;
		    Statement stmt = null;
		    int row=1;
		    int tmp=0;
			// get the jdbc driver class, jdbc URL, username and password
		    String [] list = Common.getList();
		    String driver = list[0];
			String url = list[1];
			String username = list[2];
			String password = list[3];
	    	String maxcoltxt ="";
	    	int max_cols=0;
	    	//get Column number passed via java property
	    	maxcoltxt= System.getProperty("COLUMN");
	    	System.out.println("COLUMN: " + maxcoltxt);
	    	// A missing or non-numeric COLUMN throws NumberFormatException here, outside the try,
	    	// so no connection is opened.
	    	max_cols = Integer.parseInt(maxcoltxt);

		    try {
		    	
			// load JDBC driver
		      Class.forName(driver);
		      
		      // get a connection to database
		      con = DriverManager.getConnection(url, username, password);
			// create a statement object
		     stmt = con.createStatement();

		    DatabaseMetaData dbmd = con.getMetaData();

// get max allowed columns... this is testing beyond the limit to see what happens.
		    int maxCols = dbmd.getMaxColumnsInTable();
		    System.out.println("Max columns = " + maxCols);
		    

		    stmt = con.createStatement();

		      // The drop failing, as it does when the table does not exist yet, only prints a
		      // message, and creation continues.
		      try {
		        System.out.println("Dropping table testMaxCols...");
		          stmt.executeUpdate("drop table testMaxCols");
		          System.out.println("Table testMaxCols dropped");
		        System.out.println("Dropping table testMaxCols2...");
		         
		      } catch (SQLException e) {
		        System.out.println("Cannot drop table testMaxCols");
		      }

		     if (max_cols > maxCols) {
		         System.out.println("\nWarning: number of columns entered is greater than max number allowed by JDBC!");
		         System.out.println("Using max number defined by JDBC...\n");
		         maxCols = max_cols;
		     }

// create table with columns = max
		     System.out.println("Creating table1 testMaxCols.");
		     // For COLUMN = 2 this yields create table testMaxCols (id int, col1 int,col2 int).
		     // The closing parenthesis comes only from the last pass, so COLUMN = 0 produces text
		     // the create rejects.
		     String createSql_1 = "create table testMaxCols (id int, ";
		     for (int i = 1 ; i <= max_cols; i++) {
		    	 createSql_1 = createSql_1 + "col"+ i + " int";
		    	 if (i != max_cols) { 
		    	 createSql_1 = createSql_1 + ",";
		    	 } else { 
			    	 createSql_1 = createSql_1 + ")"; 
			     }
		     }

		     
				    stmt.executeUpdate(createSql_1);
				    System.out.println("Create table1 testMaxCols Succeeded.");

//Add data into row 1
				  String insertSql_1 = "insert into testMaxCols values (1, ";
			     // Row 1 stores plain column numbers: col501 = 501, col1000 = 1000, col1001 =
			     // 1001.
			     for (int i = 1 ; i <= max_cols; i++) {
			    	 insertSql_1 = insertSql_1 + "" + i ;
			    	 if (i != max_cols) { 
			    	 insertSql_1 = insertSql_1 + ",";
			    	 } else { 
				    	 insertSql_1 = insertSql_1 + ")"; 
				     }
			     }

				    pstmt = con.prepareStatement(insertSql_1);
				    pstmt.executeUpdate();
				    System.out.println("Insert row 1 testMaxCols Succeeded.");

				    //Add data into row 2
					  String insertSql_2 = "insert into testMaxCols values (2, ";
				     for (int i = 1 ; i <= max_cols; i++) {
				    	 // Putting "2" in front gives row 2 col501 = 2501, col1000 = 21000 and
				    	 // col1001 = 21001. Rows 3 and 4 repeat the pattern with 3 and 4, so row 3
				    	 // has col501 = 3501 and row 4 has 4501.
				    	 insertSql_2 = insertSql_2 + "2" + i ;
				    	 if (i != max_cols) { 
				    	 insertSql_2 = insertSql_2 + ",";
				    	 } else { 
					    	 insertSql_2 = insertSql_2 + ")"; 
					     }
				     }

					    pstmt = con.prepareStatement(insertSql_2);
					    pstmt.executeUpdate();
					    System.out.println("Insert row 2 testMaxCols Succeeded.");

					    //Add data into row 3
						  String insertSql_3 = "insert into testMaxCols values (3, ";
					     for (int i = 1 ; i <= max_cols; i++) {
					    	 insertSql_3 = insertSql_3 + "3" + i ;
					    	 if (i != max_cols) { 
					    	 insertSql_3 = insertSql_3 + ",";
					    	 } else { 
						    	 insertSql_3 = insertSql_3 + ")"; 
						     }
					     }

						    pstmt = con.prepareStatement(insertSql_3);
						    pstmt.executeUpdate();
						    System.out.println("Insert row 3 testMaxCols Succeeded.");

						    //Add data into row 4
							  String insertSql_4 = "insert into testMaxCols values (4, ";
						     for (int i = 1 ; i <= max_cols; i++) {
						    	 insertSql_4 = insertSql_4 + "4" + i ;
						    	 if (i != max_cols) { 
						    	 insertSql_4 = insertSql_4 + ",";
						    	 } else { 
							    	 insertSql_4 = insertSql_4 + ")"; 
							     }
						     }

							    pstmt = con.prepareStatement(insertSql_4);
							    pstmt.executeUpdate();
							    System.out.println("Insert row 4 testMaxCols Succeeded.");

				   // Only row 2 has ID 2, so one row is printed, with col1 to colN reading 21, 22
				   // up to 2N.
				   String selectSQL2 = "Select * from testMaxCols where ID =2";
						   
						    ResultSet rs = stmt.executeQuery(selectSQL2);
					        System.out.println("Select from testMaxCols Update Succeeded.");
					   
					   
					   int rowCount=0;
					   while (rs.next()) {  
						   System.out.println("Rows returned: " + ++rowCount);
						   for (int i = 1 ; i <= max_cols; i++) {

 							     tmp = rs.getInt("col"+i);
							     
	     		              System.out.println("column = col" + i +  " column data "+ tmp);
	     		              
						     }
					     }

					   System.out.println("\nTesting updating row 2 col1001 from 21001 to 22222 and col1000 from 21000 to 11111");
							// This changes only row 2. With col1000 now 11111, sorting on col1000
							// gives 1000, 11111, 31000, 41000, which is rows 1, 2, 3, 4.
							String UpdateSQL2 = "update testMaxCols set col1001 = 22222 ,col1000 = 11111 where ID =2";
						    pstmt = con.prepareStatement(UpdateSQL2);
						    pstmt.executeUpdate();
								    System.out.println("Update Succeeded.");
								    System.out.println("\nSelect col1001,col1000 from testMaxCols");
								    String selectSQL = "Select col1001,col1000 from testMaxCols order by col1000";
								    
								    rs = stmt.executeQuery(selectSQL);
							        System.out.println("Select from testMaxCols Succeeded.");
							         rowCount=0;
								   while (rs.next()) {  
									   System.out.println("Rows returned: " + ++rowCount);

									    // This reads col(N−1) and colN. They are the two selected
									    // columns only when COLUMN is 1001; otherwise getInt names
									    // a column absent from the result and throws SQLException.
									    for (int i = max_cols-1 ; i <= max_cols; i++) {

				     		                tmp = rs.getInt("col"+ i);
										     
				     		                System.out.println("column = col" + i +  " column data "+ tmp);
				     		              
										     }
									    	
								   }
								   
								   System.out.println("\nSelect col1001, col1000 from testMaxCols where col501 = 2501");
									  // col501 = 2501 holds only for row 2, so one row comes back
									  // with col1001 = 22222 and col1000 = 11111 after the update.
									  String selectSQL3 = "Select col1001, col1000 from testMaxCols where col501 = 2501";
									  
									    rs = stmt.executeQuery(selectSQL3);
								        System.out.println("Select from testMaxCols Succeeded.");
								         rowCount=0;
									   while (rs.next()) {  
										   System.out.println("Rows returned: " + ++rowCount);
   
							               for (int i = max_cols-1 ; i <= max_cols; i++) {
							    	         tmp = rs.getInt("col"+i);
					     		             System.out.println("column = col" + i +  " column data "+ tmp);
									     }
									    	
										     }
									   System.out.println("\nSelect col1001 from testMaxCols  order by col1001 desc");
									   
									   // Descending on col1001 yields 41001, 31001, 22222, 1001,
									   // which is rows 4, 3, 2, 1 once the update has run.
									   String selectSQL4 = "Select col1001 from testMaxCols order by col1001 desc";
									   
									    rs = stmt.executeQuery(selectSQL4);
								        System.out.println("Select from testMaxCols Succeeded.");
								         rowCount=0;
									   while (rs.next()) {  
										   System.out.println("Rows returned: " + ++rowCount);
     							    	
										  // only the last column is read
										  for (int i = 1 ; i <= max_cols; i++) {
		    		                        // Assigning max_cols to i makes the body run once per
		    		                        // row. It reads colN, the only selected column, and
		    		                        // that read works only when N is 1001.
		    		                        i = max_cols;
  							    	        tmp = rs.getInt("col"+i);
		     		                        System.out.println("column = col" + i +  " column data "+ tmp);
									     }
									    	
										     }
									   System.out.println("\nSelect col1001 from testMaxCols where col501 between 2501 and 3501");
										   // Across the rows col501 is 501, 2501, 3501 and 4501,
										   // so the inclusive BETWEEN matches rows 2 and 3. Their
										   // col1001 values, 22222 and 31001, come back in an
										   // order the query leaves unspecified.
										   String selectSQL5 = "Select col1001 from testMaxCols where col501 between 2501 and 3501";

										    rs = stmt.executeQuery(selectSQL5);
									        System.out.println("Select from testMaxCols Succeeded.");
									         rowCount=0;
										   while (rs.next()) {  
											   System.out.println("Rows returned: " + ++rowCount);
     							    	
											  for (int i = 1 ; i <= max_cols; i++) {
			    		                        i = max_cols;
	  							    	        tmp = rs.getInt("col"+i);
			     		                        System.out.println("column = col" + i +  " column data "+ tmp);
										     }
										    	
											     }
		      }
		    catch (SQLException ex)
		    {
		      System.err.println(ex.getMessage());
		      ex.printStackTrace();
		    } finally {
		    	
		    	// The closes are attempted independently, each catching Throwable, so a failed or
		    	// null close prints any message and the remaining closes still run.
		    	try {
		            stmt.close();
		        } catch (Throwable t) {
		          if (t.getMessage() != null) {
		            System.err.println(t.getMessage());
		          }
		        }

		    	try {
		            pstmt.close();
		        } catch (Throwable t) {
		          if (t.getMessage() != null) {
		            System.err.println(t.getMessage());
		          }
		        }

		        try {
		            con.close();
		        } catch (Throwable t) {
		          if (t.getMessage() != null) {
		            System.err.println(t.getMessage());
		          }
		        }
		    }
		  }

		}
