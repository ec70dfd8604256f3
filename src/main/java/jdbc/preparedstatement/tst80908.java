/*
 * Runs a scripted check of timestamp parameters in prepared statements against one table, printing
 * each statement, its outcome and the expected "PASS" output for a reader to compare. The
 * constructor opens a single connection with auto-commit off and a shared Statement. execute then
 * inserts three timestamps, selects them, updates one, looks rows up by parameter and deletes by
 * parameter, in that order, because each step relies on the rows the earlier ones left. It ends by
 * rolling back and closing the connection.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import jdbc.Common.Common;

/*Test for PreparedStatement
 */

				
class tst80908 {

	/**
	 * Filled from Common.getList() in the constructor, where positions 0 to 3 of the returned
	 * array supply the driver class, URL, user and password in that order.
	 */
	private String url;
	private String username;
	private String password;
	private String driver;

	/**
	 * Passed to Common.printTestNo with post-increment, so the first case is reported as 1 and the
	 * field then holds 2.
	 */
	private int caseNo = 1;
	private int testNo = 80908;

	/**
	 * Shared by the constructor and execute. If setup fails, both stay null, and the first use of
	 * stmt in execute throws an exception that the outer catch reports.
	 */
	private Connection con;
	private Statement stmt;


	/**
	 * The setup order matters: the driver class is loaded before DriverManager is asked for a
	 * connection, and the statement is created only after auto-commit is switched off. A failure
	 * prints diagnostics, but the object is still constructed.
	 */
	public tst80908(){

		String [] list = Common.getList();

		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {
			
			// loads driver
			Class.forName(driver);

			// establishes the connection to the database
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");

			// With auto-commit off, every change made in execute stays in one open transaction
			// until the final rollback discards it.
			con.setAutoCommit(false);

			// creates a statement for use throughout this class
			stmt = con.createStatement();

		} catch (SQLException sql) {
			// Prints the message, SQLState and vendor error code before marking the run FAILED.
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}


	/**
	 * This method is used to indicate which sets of test need to be run
	 */
	public void execute(){

		try {
			//	Test the functionality of preparedstatement for timestamp data type
			Common.printTestNo(caseNo++, testNo);
			System.out.println("Create table timestampt(a1 timestamp) AREA \"canberra\"");
			// The AREA clause is passed to the DBMS unchanged as part of the statement text.
			stmt.execute("create table timestampt(a1 timestamp) AREA \"canberra\"");

			System.out.println();
			System.out.println("Testing insertion of timestamp data type");
			System.out.println("--------------------------------------");

			// A single insert statement is reused for all three rows, and only parameter 1 changes
			// between executions.
			PreparedStatement prepare=con.prepareStatement("insert into timestampt values (?)");


				// Each insert has its own try block, so a rejected value is reported and the next
				// insert still runs.
				try{
							System.out.println("insert into timestampt values('12-31-9999 23:59:59:999')");//Timestamp(int
																						//year,int month
																						//,int day,int hour,int minute,int second,int fraction)

							Timestamp setty = new Timestamp(8099,11,31,23,59,59,999000000);
							prepare.setTimestamp(1, setty);
							int x=prepare.executeUpdate();

							// executeUpdate returns the number of affected rows. Only a positive
							// count is printed, so a zero count prints nothing.
							if (x> 0) {
									System.out.println(x + " record inserted");
									System.out.println();
							}
				}

				catch (SQLException e1){
					System.out.println(e1.getMessage());
					System.out.println(e1.getSQLState());
					System.out.println(e1.getErrorCode());
				}

				catch (Exception e2){
					System.out.println(e2);
				}

				try{
							System.out.println("insert into timestampt values('01-01-0001 00:00:00:000')");//Timestamp(int
																						//year,int month
																						//,int day,int hour,int minute,int second,int fraction)

							Timestamp setty = new Timestamp(-1899,0,1,0,0,0,0);
							prepare.setTimestamp(1, setty);
							int x=prepare.executeUpdate();
							if (x> 0) {
									System.out.println(x + " record inserted");
									System.out.println();
							}
				}

				catch (SQLException e1){
					System.out.println(e1.getMessage());
					System.out.println(e1.getSQLState());
					System.out.println(e1.getErrorCode());
				}

				catch (Exception e2){
					System.out.println(e2);
				}

				try{
							System.out.println("insert into timestampt values('1998-03-11 14:01:50:001')");//Timestamp(int
																						//year,int month
																						//,int day,int hour,int minute,int second,int fraction)

							Timestamp setty = new Timestamp(98,2,11,14,1,50,1000000);
							prepare.setTimestamp(1, setty);
							int x=prepare.executeUpdate();
							if (x> 0) {
									System.out.println(x + " record inserted");
									System.out.println();
							}
				}

				catch (SQLException e1){
					System.out.println(e1.getMessage());
					System.out.println(e1.getSQLState());
					System.out.println(e1.getErrorCode());
				}

				catch (Exception e2){
					System.out.println(e2);
				}


//displaying the inserted data
		System.out.println();
		System.out.println("Testing selection of timestamp data type");
		System.out.println("--------------------------------------");
		System.out.println();
		System.out.println("Select * from timestampt");
		System.out.println();
		// This query sits outside any inner try. If it fails, control jumps to the outer catch,
		// which skips every later step, including the rollback and close.
		PreparedStatement prepare1=con.prepareStatement("select * from timestampt ");
		ResultSet rs=prepare1.executeQuery();

		System.out.println("Data selected is:");
	    // The column count from the metadata bounds the inner loop, so each row prints all of its
	    // columns. This table has one.
	    ResultSetMetaData rmd = rs.getMetaData();
	    int col=rmd.getColumnCount();
	    while (rs.next()) {
			for (int i = 1; i <= col; i++) {
				System.out.print(rs.getTimestamp(i) + "\t");

			}

			System.out.println();

		}//end of while
		System.out.println();

		System.out.println("PASS if data selected is\n9999-12-31 23:59:59:999\n0001-01-01 00:00:00:000\n1998-03-11 14:01:50:001");

//updating the column

		System.out.println();
		System.out.println("Testing updation of timestamp data type");
		System.out.println("-------------------------------------");

	    // Parameter 1 is the new value and parameter 2 selects the row to change.
	    prepare=con.prepareStatement("update timestampt set a1 = ? where a1 = ?");
	    try{
					System.out.println("update timestampt set a1 = '02-10-1869 10:05:12:677' where a1 = '01-01-0001 00:00:00:000'");//Timestamp(int
					//year,int month
					//,int day,int hour,int minute,int second,int fraction)

					Timestamp setty = new Timestamp(-31,9,2,10,5,12,677000000);
					prepare.setTimestamp(1, setty);

					// This is the same value the second insert wrote, so the WHERE clause targets
					// that row.
					Timestamp setty1 = new Timestamp(-1899,0,1,0,0,0,0);
					prepare.setTimestamp(2, setty1);


					int x=prepare.executeUpdate();
					if (x> 0) {
							System.out.println(x + " record updated");
							System.out.println();
					}
		}

		catch (SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}

		catch (Exception e2){
			System.out.println(e2);
		}


			System.out.println("The updated data is:");

			// The rows are read again through the plain Statement, reusing rs and rmd from the
			// first select.
			rs=stmt.executeQuery("select * from timestampt");
			rmd = rs.getMetaData();
			col=rmd.getColumnCount();
				  while (rs.next()) {
						for (int i = 1; i <= col; i++) {
							System.out.print(rs.getTimestamp(i) + "\t");
						}
						System.out.println();
					} //end of while

			System.out.println();
			System.out.println("PASS if data selected is\n9999-12-31 23:59:59:999\n1869-10-02 10:05:12:677\n1998-03-11 14:01:50:001");



//using select through prepared statement 

	System.out.println();
	System.out.println("Testing SELECT through prepared statement");
	System.out.println("-----------------------------------------");

	
	// A single parameterized select is run with two values, matching rows by exact equality on a1.
	prepare=con.prepareStatement("Select a1 from timestampt where a1=?");
	try{
				Timestamp setty = new Timestamp(8099,11,31,23,59,59,999000000);
				prepare.setTimestamp(1, setty);

					rs=prepare.executeQuery();

					System.out.println("Data selected is:");
				    rmd = rs.getMetaData();
				    col=rmd.getColumnCount();
				    
				  // If no row matches, only the "Data selected is:" header appears.
				  while (rs.next()) {
				       for (int i = 1; i <= col; i++) {
				          System.out.print(rs.getTimestamp(i) + "\t");
				         
				       }
				       System.out.println();
				 
				   } //end of while
	}

	catch (SQLException e1){
		System.out.println(e1.getMessage());
		System.out.println(e1.getSQLState());
		System.out.println(e1.getErrorCode());
	}

	catch (Exception e2){
		System.out.println(e2);
	}
	System.out.println("PASS if 9999-12-31 23:59:59:999 is selected");
	System.out.println();

	try{
				// This is the value the update wrote, so it finds a row only if the update changed
				// one.
				Timestamp setty = new Timestamp(-31,9,2,10,5,12,677000000);
				prepare.setTimestamp(1, setty);

					rs=prepare.executeQuery();

					System.out.println("Data selected is:");
				    rmd = rs.getMetaData();
				    col=rmd.getColumnCount();
				  while (rs.next()) {
				       for (int i = 1; i <= col; i++) {
				          System.out.print(rs.getTimestamp(i) + "\t");
				         
				       }
				       System.out.println();
				 
				   } //end of while
	}

	catch (SQLException e1){
		System.out.println(e1.getMessage());
		System.out.println(e1.getSQLState());
		System.out.println(e1.getErrorCode());
	}

	catch (Exception e2){
		System.out.println(e2);
	}
	System.out.println("PASS if 1869-02-10 10:05:12:677 is selected");
	System.out.println();
	
		System.out.println();
		System.out.println("Testing deletion of timestamp data type");
		System.out.println("-------------------------------------");

	    // A single delete statement is reused for four values, and each execution reports its own
	    // count.
	    prepare=con.prepareStatement("delete from timestampt where a1 = ?");
	    try{
					System.out.println("delete  from timestampt where a1='9999-12-31 23:59:59:999'");//Timestamp(int
					//year,int month
					//,int day,int hour,int minute,int second,int fraction)

					Timestamp setty = new Timestamp(8099,11,31,23,59,59,999000000);
					prepare.setTimestamp(1, setty);
					int x=prepare.executeUpdate();
					if (x> 0) {
							System.out.println(x + " record deleted");
							System.out.println();
					}
					// The PASS line prints whatever x is, so the reader judges success from the
					// count line above it, which is absent when no row was deleted.
					System.out.println("PASS if 1 record deleted");
					System.out.println();
		}

		catch (SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}

		catch (Exception e2){
			System.out.println(e2);
		}
	    try{
						System.out.println("delete  from timestampt where a1='1869-02-10 10:05:12:677'");//Timestamp(int
						//year,int month
						//,int day,int hour,int minute,int second,int fraction)

						Timestamp setty = new Timestamp(-31,9,2,10,5,12,677000000);
						prepare.setTimestamp(1, setty);
						int x=prepare.executeUpdate();
						if (x> 0) {
								System.out.println(x + " record deleted");
								System.out.println();
						}
						System.out.println("PASS if 1 record deleted");
						System.out.println();
			}

			catch (SQLException e1){
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}

			catch (Exception e2){
				System.out.println(e2);
			}

			try{
							System.out.println("delete  from timestampt where a1='1998-03-11 14:01:50:001'");//Timestamp(int
							//year,int month
							//,int day,int hour,int minute,int second,int fraction)

							Timestamp setty = new Timestamp(98,2,11,14,1,50,1000000);
							prepare.setTimestamp(1, setty);
							int x=prepare.executeUpdate();
							if (x> 0) {
									System.out.println(x + " record deleted");
									System.out.println();
							}
							System.out.println("PASS if 1 record deleted");
							System.out.println();
				}

				catch (SQLException e1){
					System.out.println(e1.getMessage());
					System.out.println(e1.getSQLState());
					System.out.println(e1.getErrorCode());
				}

				catch (Exception e2){
					System.out.println(e2);
				}

				try{
								System.out.println("delete  from timestampt where a1='1998-03-12 02:05:10:000'");//Timestamp(int
								//year,int month
								//,int day,int hour,int minute,int second,int fraction)

								Timestamp setty = new Timestamp(98,2,12,2,5,10,0);
								prepare.setTimestamp(1, setty);
								int x=prepare.executeUpdate();
								if (x> 0) {
										System.out.println(x + " record deleted");
										System.out.println();
								}
								System.out.println("PASS if 1 record deleted");
								System.out.println();
				}

				catch (SQLException e1){
					System.out.println(e1.getMessage());
					System.out.println(e1.getSQLState());
					System.out.println(e1.getErrorCode());
				}

				catch (Exception e2){
					System.out.println(e2);
				}

               System.out.println("The resultant data is:");

				// Whatever rows remain after the deletes are handed to Common.printResult. After
				// the three matching deletes, none should be left.
				Common.printResult(stmt.executeQuery("select * from timestampt"));
				System.out.println();
				System.out.println("PASS if resultset is empty");
				
				// Cleanup is reached only when no step outside the inner try blocks failed. The
				// rollback comes before the close so that nothing done here is committed.
				stmt.close();
				con.rollback();
				con.close();

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	public static void main(String [] arg){
		// Building the object opens the connection, and execute then runs every step once.
		new tst80908().execute();
	}
}
