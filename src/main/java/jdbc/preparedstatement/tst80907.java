/*
 * Runs a JDBC round trip over DATE and TIME columns, printing each SQL step and the output to
 * expect, so a person compares the two by eye. The constructor opens one connection with
 * auto-commit off and one shared Statement, and execute then uses them in a fixed sequence. For
 * dates and then for times, it creates a table, inserts boundary values through a
 * PreparedStatement, selects them, updates, selects by parameter, deletes, and lists what is left.
 * Each inner step catches and prints its own failure so later steps still run, and the run ends by
 * closing the Statement, rolling back and closing the connection.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;

import jdbc.Common.Common;

//tst80907.java - tests date, time data types
//date: 01-01-0001 to 12-31-9999
//time: 00:00:00 to 23:59:59

class tst80907 
{
  /**
   * Connection settings are filled from Common.getList by position: index 0 is the driver class, 1
   * the URL, 2 the user name and 3 the password.
   */
  private String url;
  private String username;
  private String password;
  private String driver;

  /**
   * Case number shown by Common.printTestNo; it is post-incremented at each use, so the date block
   * reports 1 and the time block reports 2.
   */
  private int caseNo = 1;
  /**
   * Fixed identifier printed beside every case number.
   */
  private int testNo = 80907;
  /**
   * Shared by every step of execute; stays null if the constructor fails to connect.
   */
  private Connection con;
  private Statement stmt;
  
	public tst80907()
	{
		// The array must hold at least four entries or the indexing below throws before any
		// connection is attempted.
		String[] list = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try
		{
			// Loading the driver class by name lets DriverManager find it for the URL.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username,password);
			System.out.println("connected to database.");
			// With auto-commit off, every change made in execute stays in one open transaction
			// until the rollback at the end.
			con.setAutoCommit(false);
		    stmt = con.createStatement();

		}
		catch(SQLException sql)
		{
			// On failure con and stmt stay null, so execute throws a NullPointerException at its
			// first use of stmt and lands in its outer catch.
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
		catch(Exception e)
		{
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}


 //execute method..to execute the test case
 public void execute()
 {
 	try
	{
		// Prints the case header, then advances caseNo for the time block.
		Common.printTestNo(caseNo++,testNo);

		System.out.println("Create table datet(a1 date) AREA \"washington\"");
		// The AREA clause is passed to the database exactly as written.
		stmt.execute("create table datet(a1 date) AREA \"washington\"");
		System.out.println();

		//testing date data type
		System.out.println("Testing insertion of date data type");
		System.out.println("--------------------------------------");
		
		// One prepared insert serves all three rows; only parameter 1 is rebound before each
		// executeUpdate.
		PreparedStatement prepare = con.prepareStatement("insert into datet values (?)");
		
		try
		{
			System.out.println("insert into datet values('12-31-9999')");
			// The deprecated java.sql.Date(year, month, day) constructor takes the year minus 1900
			// and a zero-based month: 8099 + 1900 = 9999 and month 11 is December, giving
			// 9999-12-31, the top of the stated range.
			Date setty = new Date(8099,11,31);
			prepare.setDate(1,setty);
			int x = prepare.executeUpdate();
			// executeUpdate returns the affected row count; when it is zero nothing is printed, so
			// a silent step means no row changed.
			if(x > 0 )
			{
				System.out.println(x+" record inserted");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			// The message, SQLState and vendor error code are printed and the run continues with
			// the next step.
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("insert into datet values('01-01-0001')");
			// -1899 + 1900 = 1 and month 0 is January, giving 0001-01-01, the bottom of the stated
			// range.
			Date setty = new Date(-1899,0,1);
			prepare.setDate(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record inserted");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("insert into datet values('1998-03-11')");
			// 98 + 1900 = 1998 and month 2 is March, giving 1998-03-11.
			Date setty = new Date(98,2,11);
			prepare.setDate(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record inserted");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}

		System.out.println();		
		System.out.println("Testing selection of date data type");
		System.out.println("--------------------------------------");
		
		System.out.println();
		System.out.println("Select * from datet");
		System.out.println();
		
		// Row order comes from the database; the PASS line lists the rows in insertion order.
		PreparedStatement prepare1 = con.prepareStatement("select * from datet ");
		ResultSet rs = prepare1.executeQuery();
		System.out.println("Data selected is:");
		ResultSetMetaData rmd = rs.getMetaData();
		// The table has one column, so col is 1, but the loop prints any column count
		// tab-separated.
		int i,col= rmd.getColumnCount();
		while (rs.next()) 
		{
		 for (i=1;i<=col;i++) 
		 {
		  // Date.toString prints yyyy-mm-dd, the format the PASS lines use.
		  System.out.print(rs.getDate(i)+"\t");
		 }
		 System.out.println();
		}
		System.out.println();
		System.out.println("PASS if data selected is\n9999-12-31\n0001-01-01\n1998-03-11");

		System.out.println();
		System.out.println("Testing updation of date data type");
		System.out.println("-------------------------------------");
		
        prepare = con.prepareStatement("update datet set a1 = ? where a1 = ?");
		
		try
		{
			System.out.println("update datet set a1 = '02-10-1869' where a1 = '01-01-0001'");
			// -31 + 1900 = 1869 and month 9 is October, so the new value is 1869-10-02; parameter
			// 2 is 0001-01-01, selecting the row inserted earlier.
			Date setty = new Date(-31,9,2);
			prepare.setDate(1,setty);
			Date setty1 = new Date(-1899,0,1);
			prepare.setDate(2,setty1);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record updated");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("update datet set a1 = '13/32/9999' where a1 = '1999-12-31'");
			//out-of-range month and day
			Date s1 = new Date(8099,12,32);
			// The Date constructor normalizes out-of-range fields before the driver sees them:
			// month 12 of 9999 rolls into January 10000, and day 32 of January rolls to February
			// 1, so the bound value is 10000-02-01 rather than a Java error.
			prepare.setDate(1,s1);
			// 99 + 1900 = 1999 and month 11 is December, giving 1999-12-31, which none of the
			// three rows holds, so the listing below expects no change from this step.
			Date setty = new Date(99,11,31);
			prepare.setDate(2,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record updated");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		System.out.println("The updated data is:");		
		// Re-reads through the plain Statement, reusing rs, rmd and col.
		rs = stmt.executeQuery("select * from datet");
		rmd = rs.getMetaData();
		col= rmd.getColumnCount();
		while (rs.next()) 
		{
		 for (i=1;i<=col;i++) 
		 {
		  System.out.print(rs.getDate(i)+"\t");
		 }
		 System.out.println();
		}
		System.out.println();
		System.out.println("PASS if data selected is\n9999-12-31\n1869-10-02\n1998-03-11");

		System.out.println();
		System.out.println("Testing SELECT through prepared statement");
		System.out.println("-----------------------------------------");
		
		// The parameterized select is prepared once and run twice with different bindings.
		prepare = con.prepareStatement("Select a1 from datet where a1=?");

		try
		{
			// Matches the row that the updates left untouched.
			Date setty = new Date(98,2,11);//1998-03-11
			prepare.setDate(1,setty);
			rs = prepare.executeQuery();
			System.out.println("Data selected is:");
			rmd = rs.getMetaData();
			col= rmd.getColumnCount();
			while (rs.next()) 
			{
			 for (i=1;i<=col;i++) 
			 {
			  System.out.print(rs.getDate(i)+"\t");
			 }
			 System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		System.out.println("PASS if 1998-03-11 is selected");
		System.out.println();
		
		try
		{
			// 1999-03-12 is not in the table, so an empty result is expected.
			Date setty = new Date(99,2,12);//1999-03-12
			prepare.setDate(1,setty);
			rs = prepare.executeQuery();
			System.out.println("Data selected is:");
			rmd = rs.getMetaData();
			col= rmd.getColumnCount();
			while (rs.next()) 
			{
			 for (i=1;i<=col;i++) 
			 {
			  System.out.print(rs.getDate(i)+"\t");
			 }
			 System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		System.out.println("PASS if nothing is selected");
		System.out.println();
		
		System.out.println();
		System.out.println("Testing deletion of date data type");
		System.out.println("-------------------------------------");
		
		// One prepared delete serves four bindings.
		prepare = con.prepareStatement("delete from datet where a1=?");
		
		try
		{
			System.out.println("delete from datet where a1='9999-12-31'");
			// Same value as the first insert, so it removes the 9999-12-31 row.
			Date setty = new Date(8099,11,31);
			prepare.setDate(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record deleted");
				System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println();
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("delete from datet where a1='1869-02-10'");
			// The bound value is 1869-10-02, the one the earlier update wrote.
			Date setty = new Date(-31,9,2);
			prepare.setDate(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record deleted");
				System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println();
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("delete from datet where a1='1998-03-11'");
			// Removes the last remaining inserted row.
			Date setty = new Date(98,2,11);
			prepare.setDate(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record deleted");
				System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println();
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("delete from datet where a1='1998-03-12'");
			// 98,2,12 is 1998-03-12, which no remaining row holds, so the count is zero and only
			// the PASS line prints.
			Date setty = new Date(98,2,12);
			prepare.setDate(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record deleted");
				System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println();
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		System.out.println("The resultant data is:");
		// Common.printResult lists whatever rows are left after the four deletes.
		Common.printResult(stmt.executeQuery("select * from datet"));
		System.out.println();
		System.out.println("PASS if resultset is empty");
		
		Common.printTestNo(caseNo++,testNo);
		System.out.println("Create table timet (a1 time) AREA \"paris\"");
		// The time block repeats the date sequence on a new table.
		stmt.execute("create table timet(a1 time) AREA \"paris\"");
		System.out.println();		
		
		//testing time data type
		System.out.println("Testing insertion of time data type");
		System.out.println("--------------------------------------");
		
		// The earlier prepared statements are replaced, not reused, for the new table.
		prepare = con.prepareStatement("insert into timet values (?)");
		
		try
		{
			System.out.println("insert into timet values('23:59:59')");
			// The deprecated java.sql.Time(hour, minute, second) constructor takes the values as
			// written, with no 1900 offset or zero-based field, and fixes the date part at
			// 1970-01-01.
			Time setty = new Time(23,59,59);
			prepare.setTime(1,setty);
			int x = prepare.executeUpdate();
			if (x > 0)
			{
				System.out.println(x+" record inserted");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("insert into timet values('00:00:00')");
			// Midnight is the bottom of the stated time range.
			Time setty = new Time(0,0,0);
			prepare.setTime(1,setty);
			int x = prepare.executeUpdate();
			if (x > 0)
			{
				System.out.println(x+" record inserted");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("insert into timet values('07:15:24')");
			Time setty = new Time(7,15,24);
			prepare.setTime(1,setty);
			int x = prepare.executeUpdate();
			if (x > 0)
			{
				System.out.println(x+" record inserted");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}

		System.out.println();
		System.out.println("Testing selection of time data type");
		System.out.println("--------------------------------------");
		
		System.out.println();
		System.out.println("Select * from timet");
		System.out.println();
		
		// prepare1 is re-prepared for the time table before the plain select of all rows.
		prepare1 = con.prepareStatement("select * from timet ");
		rs = prepare1.executeQuery();
		System.out.println("Data selected is:");
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		while (rs.next()) 
		{
		 for (i=1;i<=col;i++) 
		 {
		  // getTime prints hh:mm:ss.
		  System.out.print(rs.getTime(i)+"\t");
		 }
		 System.out.println();
		}
		System.out.println();
		System.out.println("PASS if data selected is\n23:59:59\n00:00:00\n07:15:24");

		System.out.println();
		System.out.println("Testing updation of time data type");
		System.out.println("-------------------------------------");
		
        prepare = con.prepareStatement("update timet set a1 = ? where a1 = ?");
		
		try
		{
			System.out.println("update timet set a1 = '12:12:12' where a1 = '23:59:59'");
			// Replaces the upper boundary value 23:59:59, bound as parameter 2, with 12:12:12.
			Time setty = new Time(12,12,12);
			prepare.setTime(1,setty);
			Time setty1 = new Time(23,59,59);
			prepare.setTime(2,setty1);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record updated");
				System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		System.out.println("The updated data is:");		
		// Re-reads through the plain Statement to show the table after the update.
		rs = stmt.executeQuery("select * from timet");
		rmd = rs.getMetaData();
		col= rmd.getColumnCount();
		while (rs.next()) 
		{
		 for (i=1;i<=col;i++) 
		 {
		  System.out.print(rs.getTime(i)+"\t");
		 }
		 System.out.println();
		}
		System.out.println();
		System.out.println("PASS if updated data is\n12:12:12\n00:00:00\n07:15:24");

		System.out.println();
		System.out.println("Testing SELECT through prepared statement");
		System.out.println("-----------------------------------------");
		
		// Prepared once and run twice, each run expecting exactly one match.
		prepare = con.prepareStatement("Select a1 from timet where a1=?");

		try
		{
			Time setty = new Time(12,12,12);//12:12:12
			prepare.setTime(1,setty);
			rs = prepare.executeQuery();
			System.out.println("Data selected is:");
			rmd = rs.getMetaData();
			col= rmd.getColumnCount();
			while (rs.next()) 
			{
			 for (i=1;i<=col;i++) 
			 {
			  System.out.print(rs.getTime(i)+"\t");
			 }
			 System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		System.out.println("PASS if 12:12:12 is selected");
		System.out.println();
		
		try
		{
			// 07:15:24 was not touched by the update, so one row should match.
			Time setty = new Time(7,15,24);//07:15:24
			prepare.setTime(1,setty);
			rs = prepare.executeQuery();
			System.out.println("Data selected is:");
			rmd = rs.getMetaData();
			col= rmd.getColumnCount();
			while (rs.next()) 
			{
			 for (i=1;i<=col;i++) 
			 {
			  System.out.print(rs.getTime(i)+"\t");
			 }
			 System.out.println();
			}
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		System.out.println("PASS if 07:15:24 is selected");
		System.out.println();

		System.out.println();
		System.out.println("Testing deletion of time data type");
		System.out.println("-------------------------------------");
		
		prepare = con.prepareStatement("delete from timet where a1=?");
		
		try
		{
			System.out.println("delete  from timet where a1='12:12:12'");
			// Removes the row written by the update.
			Time setty = new Time(12,12,12);
			prepare.setTime(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record deleted");
				System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println();
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("delete  from timet where a1='00:00:00'");
			Time setty = new Time(0,0,0);
			prepare.setTime(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record deleted");
				System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println();
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		try
		{
			System.out.println("delete  from timet where a1='07:15:24'");
			Time setty = new Time(7,15,24);
			prepare.setTime(1,setty);
			int x = prepare.executeUpdate();
			if(x > 0 )
			{
				System.out.println(x+" record deleted");
				System.out.println();
			}
			System.out.println("PASS if 1 record deleted");
			System.out.println();
		}
		catch(SQLException e1)
		{
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}
		catch(Exception e2)
		{
			System.out.println(e2);
		}
		
		System.out.println("The resultant data is:");
		// Every inserted time has been deleted by now, so an empty listing is expected.
		Common.printResult(stmt.executeQuery("select * from timet"));
		System.out.println();
		System.out.println("PASS if resultset is empty");

		// These three calls run only if no exception escaped an inner try block; the rollback
		// discards this transaction's inserts, updates and deletes rather than committing them.
		stmt.close();
		con.rollback();
		con.close();
	}
	catch(Exception e)
	{
		// Any exception outside the inner try blocks ends the run here, skipping the remaining
		// steps, the rollback and the close.
		e.printStackTrace();
		System.out.println(e.getMessage());
	}
  }//execute ends


  //main method
  public static void main(String[] arg)
  {
	// Each run connects, executes the whole sequence once, and exits.
	new tst80907().execute();
  }
}//class ends
