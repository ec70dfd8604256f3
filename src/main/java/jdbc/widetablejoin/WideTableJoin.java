/*
 * Creates two wide tables whose column count comes from the COLUMN system property, fills each
 * with one row of predictable integers, reads the last column of the first table back, and then
 * joins the two tables to print every data column. Connection settings come from Common.getList as
 * driver, URL, user and password, in that order. Everything runs in main over one connection: drop
 * the old tables, build and run the CREATE and INSERT text, then query. A SQLException ends the
 * run, and the finally block closes the statement, prepared statement and connection in turn.
 */
package jdbc.widetablejoin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class WideTableJoin {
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
	    	// This runs before the try, so a missing or non-numeric COLUMN throws
	    	// NumberFormatException and the program exits before connecting.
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

		      // Each drop has its own try, so a table that is absent on the first run only prints
		      // a message, and the rest of the setup still runs.
		      try {
		        System.out.println("Dropping table testMaxCols...");
		          stmt.executeUpdate("drop table testMaxCols");
		          System.out.println("Table testMaxCols dropped");
		        System.out.println("Dropping table testMaxCols2...");
		         
		      } catch (SQLException e) {
		        System.out.println("Cannot drop table testMaxCols");
		      }
		      try {
		          stmt.executeUpdate("drop table testMaxCols2");
			      System.out.println("Table testMaxCols2 dropped");
			 } catch (SQLException e) {
			        System.out.println("Cannot drop table testMaxCols2page");
			 }

		      
		     // Under JDBC, getMaxColumnsInTable returns 0 when there is no limit or the limit is
		     // unknown, and then any positive COLUMN enters this branch.
		     if (max_cols > maxCols) {
		         System.out.println("\nWarning: number of columns entered is greater than max number allowed by JDBC!");
		         System.out.println("Using max number defined by JDBC...\n");
		         maxCols = max_cols;
		     }

// create table with columns = max
		     System.out.println("Creating table1 testMaxCols.");
		     // The column list is built by concatenation: for COLUMN = 3 the text is create table
		     // testMaxCols (id int, col1 int,col2 int,col3 int). The closing parenthesis is added
		     // only on the last pass, so COLUMN = 0 leaves the text unclosed and the create
		     // throws.
		     String createSql_1 = "create table testMaxCols (id int, ";
		     for (int i = 1 ; i <= max_cols; i++) {
		    	 createSql_1 = createSql_1 + "col"+ i + " int";
		    	 if (i != max_cols) { 
		    	 createSql_1 = createSql_1 + ",";
		    	 } else { 
			    	 createSql_1 = createSql_1 + ")"; 
			     }
		     }

		     System.out.println("Creating table2 testMaxCols2.");
		     // The second table names its columns col_201, col_202 up to col_20N, so its data
		     // column labels differ from the first table's colN in the join's combined result set.
		     String createSql_2 = "create table testMaxCols2 (id int, ";
		     for (int i = 1 ; i <= max_cols; i++) {
		    	 createSql_2 = createSql_2 + "col_20"+ i + " int";
		    	 if (i != max_cols) { 
		    	 createSql_2 = createSql_2 + ",";
		    	 } else { 
			    	 createSql_2 = createSql_2 + ")"; 
			     }
		     }		     
		     
				    stmt.executeUpdate(createSql_1);
				    System.out.println("Create table1 testMaxCols Succeeded.");

				    stmt.executeUpdate(createSql_2);
				    System.out.println("Create table2 testMaxCols2 Succeeded.");

				  // Each value equals its column number (id 1, col1 = 1 up to colN = N), which is
				  // what the read-back check compares against.
				  String insertSql_1 = "insert into testMaxCols values (1, ";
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
				    System.out.println("Insert table1 testMaxCols Succeeded.");

				    String insertSql_2 = "insert into testMaxCols2 values (1, ";
				     for (int i = 1 ; i <= max_cols; i++) {
				    	 // Putting "20" in front of i stores 201 in col_201 and 2020 in col_2020,
				    	 // which matches the join's filter value.
				    	 insertSql_2 = insertSql_2 + "20" + i ;
				    	 if (i != max_cols) { 
				    	 insertSql_2 = insertSql_2 + ",";
				    	 } else { 
					    	 insertSql_2 = insertSql_2 + ")"; 
					     }
				     }

					    pstmt = con.prepareStatement(insertSql_2);
					    pstmt.executeUpdate();
					    System.out.println("Insert table2 testMaxCols2 Succeeded.");

				    
				   String selectSQL = "Select * from testMaxCols";
				   
					    ResultSet rs = stmt.executeQuery(selectSQL); 
			        System.out.println("Select from testMaxCols Succeeded.");
			        int rowCount=0;
				   while (rs.next()) {  
					   System.out.println("Row number: " + rowCount++);

					    	// only the last column is checked
					    	for (int i = 1 ; i <= max_cols; i++) {
			    		     i = max_cols;
					    	     tmp = rs.getInt("col"+i);
		     		              System.out.println("column number = " + i +  " column data "+ tmp);
		     		              if (tmp != i) { 
		     		            	 System.out.println("selected data is different from what has been inserted");
		     		            	 System.out.println("column number = " + i +" column data "+ tmp);
		     		            	 System.out.println("If you debug, you will see that there is no data sent in the fetch message for the last column.");
		     		              }
						     }
					    	System.out.println("Row number: " + rowCount++);

				   }
				   
				   System.out.println("\nTesting inner join...");
						// The filter names col20 and col_2020, which exist only when COLUMN is at
						// least 20, otherwise the query throws. Each table holds one row and both
						// filters match it, so one combined row is expected.
						String selectSQL2 = "Select * from testMaxCols t1, testMaxCols2 t2 where t1.col20 = 20 and t2.col_2020 =2020";
						   
						    rs = stmt.executeQuery(selectSQL2);
					        System.out.println("Select Succeeded.");
					   
					     rowCount=0;
						   while (rs.next()) {  
							   System.out.println("Row number: " + rowCount++);

							   
							   // Indexes 1 to N read colI from the first table, and N+1 to 2N read
							   // col_20(I−N) from the second. For N = 20, i = 21 reads col_201,
							   // which holds 201. Neither id column is read.
							   for (int i = 1 ; i <= 2*max_cols; i++) {

								   if ( i > max_cols) {
							    	     tmp = rs.getInt("col_20"+(i-max_cols));
								   } else {
							    	     tmp = rs.getInt("col"+i);
								   }
				     		              System.out.println("column number = " + i +  " column data "+ tmp);
				     		              
								     }
							    	System.out.println("Row number: " + rowCount++);

						   }					   
		      }
		    catch (SQLException ex)
		    {
		      System.err.println(ex.getMessage());
		      ex.printStackTrace();
		    } finally {
		    	
		    	// Each close has its own try catching Throwable, so a close that fails, including
		    	// one on a reference still null because setup stopped early, prints only a
		    	// non-null message and the later closes still run.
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
