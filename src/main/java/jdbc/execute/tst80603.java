/*
 * Runs a console test of real and double precision columns over JDBC. It connects with parameters
 * from Common.getList and creates a one-column table for each type. It then inserts extreme, zero
 * and out-of-range values, reads them back, updates some rows, reads again and deletes every row.
 * Each step prints the SQL it runs and its outcome, then a PASS line naming the expected output,
 * so the reader of the log judges the result. Inserts, updates and deletes each sit in their own
 * try, so a rejected statement prints its message, SQL state and vendor code and the run goes on.
 * Connection setup, table creation and selects fall to the outer catch, which ends the run.
 */
package jdbc.execute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Holds only main; all test state lives in main's local variables.
 */
public class tst80603
{
	/**
	 * argv is not read; connection settings come from Common.getList instead.
	 */
	public static void main( String [] argv)
	{

		try{
			// The first four list entries are read as driver class name, JDBC URL, user and
			// password, so the list needs at least four elements. With fewer, indexing throws and
			// the outer catch prints the exception before anything connects.
			String[] par = Common.getList();
 			String driver = par[0];
 			String url = par[1];
			String user = par[2];
			String passwd = par[3];

			// Loading the driver class by name lets DriverManager find a driver for the URL on the
			// next line; an unknown class name throws ClassNotFoundException, which only the outer
			// catch handles.
			Class.forName(driver);
 			Connection con = DriverManager.getConnection(url, user, passwd);
			Statement stmt = con.createStatement();
			// testcase and num are passed to Common.printTestNo; testcase is post-incremented at
			// each call, so the real section is case 1 and the double section case 2.
			int testcase=1;
			int num=80603;

			// With auto-commit off, the create, insert, update and delete statements below all run
			// in one transaction on this connection rather than committing one at a time.
			con.setAutoCommit(false);

			System.out.println();
			Common.printTestNo (testcase++, num);

			// Table creation is outside any inner try, so if it fails (for example because the
			// table already exists) the outer catch takes over and every later step is skipped.
			stmt.execute("create table realt(a1 real)");
			System.out.println();
			System.out.println("Testing insertion of real data type");
			System.out.println("-----------------------------------");
			// Each insert has its own try, so one rejected value prints its error and the next
			// insert still runs.
			try{
			   System.out.println("insert into realt values(-3.402823466E+38)");
			   // The run of spaces inside the SQL text is only whitespace between VALUES and the
			   // parenthesis, so the server sees the same statement as the printed one.
			   // executeUpdate returns the affected row count, and only a positive count is
			   // printed.
			   int x = stmt.executeUpdate("insert into realt values                                                               (-3.402823466E+38)");
			   if(x > 0)
			   {
				System.out.println(x + "record inserted");
				System.out.println();
			}
		    }
		    catch (SQLException sqlex)
		    {
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		    }
		    catch (Exception ex)
		    {
			System.out.println(ex);
		    }
		    try{
			   System.out.println("insert into realt values(3.402823466E+38)");
			   int x = stmt.executeUpdate("insert into realt values                                                               (3.402823466E+38)");
			   if(x > 0)
			   {
				System.out.println(x + "record inserted");
				System.out.println();
			}
		    }
		    catch (SQLException sqlex)
		    {
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		    }
		    catch (Exception ex)
		    {
			System.out.println(ex);
		    }
		    try{
			   System.out.println("insert into realt values(0)");
			   int x = stmt.executeUpdate("insert into realt values(0)");
			   if(x > 0)
			   {
				System.out.println(x + "record inserted");
				System.out.println();
			}
		    }
		    catch (SQLException sqlex)
		    {
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		    }
		    catch (Exception ex)
		    {
			System.out.println(ex);
		    }
		    try{
			   // -3.5E+38 here and 3.5E+40 below are larger in magnitude than Float.MAX_VALUE
			   // (about 3.4028235E38), so they probe how the server treats real overflow. A
			   // rejection prints through the catch; an accepted value adds a row that the
			   // selection below must also read.
			   System.out.println("insert into realt values(-3.5E+38)");
			   int x = stmt.executeUpdate("insert into realt values                                                                       (-3.5E+38)");
			   if(x > 0)
			   {
				System.out.println(x + "record inserted");
				System.out.println();
			}
		    }
		    catch (SQLException sqlex)
		    {
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		    }
		    catch (Exception ex)
		    {
			System.out.println(ex);
		    }
		    try{
			   System.out.println();
			   System.out.println("insert into realt values(3.5E+40)");
			   int x = stmt.executeUpdate("insert into realt values                                                                        (3.5E+40)");
			   if(x > 0)
			   {
				System.out.println(x + "record inserted");
				System.out.println();
			}
		    }
		    catch (SQLException sqlex)
		    {
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		    }
		    catch (Exception ex)
		    {
			System.out.println(ex);
		    }
		    try{
			   System.out.println();
			   System.out.println("insert into realt values(1.12E+10)");
			   int x = stmt.executeUpdate("insert into realt values                                                                        (1.12E+10)");
			   if(x > 0)
			   {
				System.out.println(x + "record inserted");
				System.out.println();
			}
		    }
		    catch (SQLException sqlex)
		    {
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		    }
		    catch (Exception ex)
		    {
			System.out.println(ex);
		    }
		    // a holds the expected values as Float. Float(double) narrows to the nearest float, so
		    // a[0] becomes -3.4028235E38, which is how Float.toString would print it. b holds the
		    // text printed on a match, so the output shows each value as it was written in the
		    // insert.
		    Float a[] = new Float[4];
		    a[0] = new Float(-3.402823466E+38);
		    a[1] = new Float( 3.402823466E+38);
		    a[2] = new Float(0.0);
		    a[3] = new Float(1.12E+10);
		    String b[] = new String[4];
		    b[0] = new String("-3.402823466E38");
		    b[1] = new String("3.402823466E38");
		    b[2] = new String("0.0");
		    b[3] = new String("1.12E10");

		    System.out.println();
		    System.out.println("Testing selection of real data type");
		    System.out.println("-----------------------------------");
		    System.out.println();
		    System.out.println("Select * from realt");
		    System.out.println();
		    ResultSet rs = stmt.executeQuery("select * from realt ");
		    System.out.println("Data selected is:");
		    ResultSetMetaData rmd = rs.getMetaData();
			int col = rmd.getColumnCount();
			// j indexes a and b across every fetched value, and with one column it counts rows.
			// Matching is by position, so the check assumes rows come back in insertion order and
			// that there are at most four. A fifth value would index past the end of a, and the
			// outer catch would end the run. Example: the third row fetches 0.0f, a[2] is 0.0f, so
			// "0.0" is printed.
			int j=0;
			while(rs.next()){
				for(int i=1; i<=col; i++)
				{
					Float colvalue = new Float(rs.getFloat(i));
					// Float.equals compares bit patterns, so a fetched -0.0 would not equal a[2]
					// and would print as -0.0 rather than b[2]. Any mismatch prints the fetched
					// value, which makes the difference visible in the log.
					if(colvalue.equals(a[j]))
						System.out.println(b[j]);
					else
						System.out.println(colvalue);
					j++;
				}
				System.out.println();
			}
			System.out.println();
		    	System.out.println("PASS if data selected is -3.402823466E38,3.402823466E38,0.0\n1.12E10");
		    	System.out.println();
	    	System.out.println("Testing updation of real data type");
		System.out.println("----------------------------------");
		try{
			    // Turns the zero row into 1.20; a[2] is later set to Float(1.2), so a match prints
			    // b[2] "1.20" instead of Float.toString's "1.2".
			    System.out.println("update realt set a1 = 1.20  where a1 = 0");
			    int x = stmt.executeUpdate("update realt set a1 = 1.20                                                                where a1 = 0");
			    if(x > 0)
			    {
				System.out.println(x + " record updated");
				System.out.println();
			}
	    	}
	    	catch (SQLException sqlex)
	    	{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
	    	}
	    	catch (Exception ex)
	    	{
			System.out.println(ex);
	    	}
	    	try{
			    // This update and the next write a literal one digit past the inserted extreme.
			    // The two updates after them find the same rows by the inserted literal again. The
			    // expected output lists -2.34E12 and 2.34E12 for those rows, so those later where
			    // clauses are expected to still match them.
			    System.out.print("update realt set a1 = -3.402823467E+38 where ");
			    System.out.println("a1 = -3.402823466E+38");
			    int x = stmt.executeUpdate("update realt set                                   a1 = -3.402823467E+38 where a1 = -3.402823466E+38");
			    if(x > 0)
			    {
				System.out.println(x + " record updated");
				System.out.println();
			}
 	   	}
 	   	catch (SQLException sqlex)
 	   	{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			    System.out.println();
			    System.out.print("update realt set a1 = 3.402823467E+38) where ");
			    System.out.println("a1= 3.402823466E+38");
			    int x = stmt.executeUpdate("update realt set                                    a1 = 3.402823467E+38 where a1 = 3.402823466E+38");
			    if(x > 0)
			    {
				System.out.println(x + " record updated");
				System.out.println();
			}
 	   	}
 	   	catch (SQLException sqlex)
 	   	{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			    System.out.println();
			    // A where clause that matches nothing gives a count of 0, so only the SQL line is
			    // printed and no "record updated" line follows.
			    System.out.print("update realt set a1 = -2.34E+12");
			    System.out.println(" where a1 = -3.402823466E+38");
			    int x = stmt.executeUpdate("update realt set                                        a1 = -2.34E+12 where a1 = -3.402823466E+38");
			    if(x > 0)
			    {
				System.out.println(x + " record updated");
				System.out.println();
			}
 	   	}
 	   	catch (SQLException sqlex)
 	   	{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			    System.out.print("update realt set a1 = 2.34E+12 where ");
			    System.out.println("a1 = 3.402823466E+38");
			    int x = stmt.executeUpdate("update realt set                                         a1 = 2.34E+12 where a1 = 3.402823466E+38");
			    if(x > 0)
			    {
				System.out.println(x + " record updated");
				System.out.println();
			}
 	   	}
 	   	catch (SQLException sqlex)
 	   	{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
 		// Expected values after the updates, in the same position order as before: rows 0 and 1
 		// from the ±2.34E12 updates, row 2 from 0 to 1.2, and row 3 left at 1.12E10.
 		a[0] = new Float(-2.34E+12);
 		a[1] = new Float(2.34E+12);
 		a[2] = new Float(1.2);
 		a[3] = new Float(1.12E10);
 		b[0] = new String("-2.34E12");
 		b[1] = new String("2.34E12");
 		b[2] = new String("1.20");
 		b[3] = new String("1.12E10");
 		System.out.println("The updated data is:");
 		// Running a new query on stmt closes the earlier ResultSet, as JDBC specifies, so rs and
 		// rmd are reassigned rather than reused.
 		rs = stmt.executeQuery("select * from realt");
 		rmd = rs.getMetaData();
 		col = rmd.getColumnCount();
 		// j restarts at zero so the second read indexes a and b from the first expected value
 		// again.
 		j=0;
		while(rs.next())
		{
			for (int i=1; i<=col; i++)
			{
				Float colvalue = new Float(rs.getFloat(i));
				if(colvalue.equals(a[j]))
					System.out.println(b[j]);
				else
				System.out.println(colvalue);
				j++;
			}
			System.out.println();
		}
		System.out.println();
		System.out.println("PASS if updated data is -2.34E12, 2.34E12, 1.20, 1.12E10");
		System.out.println();
		System.out.println("Testing deletion of real data type");
		System.out.println("----------------------------------");
 		try{
			System.out.println("delete  from realt");
			// A delete with no where clause removes every row. The PASS line below prints whatever
			// count came back, so comparing x with 4 is left to the reader of the output.
			int x = stmt.executeUpdate("delete  from realt ");
			if(x > 0)
			{
				System.out.println(x + " records deleted");
				System.out.println();
			}
			System.out.println("PASS if 4 records deleted");
			System.out.println();
 		}
 		catch (SQLException sqlex)
 		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
 		catch (Exception ex)
 		{
			System.out.println(ex);
		}

 		//  ********************************************************** DOUBLE_PRECISION **************************************************************************
 		Common.printTestNo (testcase++, num);
		// The double section reuses stmt, rs, rmd, col, j and b from the real section. Like the
		// real table, its creation is outside an inner try, so a failure here ends the run.
		stmt.execute("create table doublt(a1 double precision)");
		System.out.println();
		System.out.println("Testing insertion of double data type");
		System.out.println("-------------------------------------");

		try{
			   // ±1.7976931348623157E+308 is Double.MAX_VALUE written in decimal, so these two
			   // inserts store the largest finite doubles.
			   System.out.println("insert into doublt values(-1.7976931348623157E+308)");
			   int x = stmt.executeUpdate("insert into doublt values                                                     (-1.7976931348623157E+308)");
			   if(x > 0)
			   {
			       	System.out.println(x + "record inserted");
			       	System.out.println();
			   }
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			   System.out.println("insert into doublt values(1.7976931348623157E+308)");
			   int x = stmt.executeUpdate("insert into doublt values                                                      (1.7976931348623157E+308)");
			   if(x > 0)
			   {
			       	System.out.println(x + "record inserted");
			       	System.out.println();
			   }
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			   System.out.println("insert into doublt values(0)");
			   int x = stmt.executeUpdate("insert into doublt                                                                          values(0)");
			   if(x > 0)
			   {
			       	System.out.println(x + "record inserted");
			       	System.out.println();
			   }
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			   // -1.799E+308 and 1.799E+308 below exceed Double.MAX_VALUE in magnitude, probing
			   // double overflow the same way the ±3.5E+38 inserts probe real overflow.
			   System.out.println("insert into doublt values(-1.799E+308)");
			   int x = stmt.executeUpdate("insert into doublt values                                                                    (-1.799E+308)");
			   if(x > 0)
			   {
			       	System.out.println(x + "record inserted");
			       	System.out.println();
			   }
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			   System.out.println();
			   System.out.println("insert into doublt values(1.799E+308)");
			   int x = stmt.executeUpdate("insert into doublt values                                                                   (1.799E+308)");
			   if(x > 0)
			   {
			       	System.out.println(x + "record inserted");
			       	System.out.println();
			   }
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			   System.out.println();
			   System.out.println("insert into doublt values(2.2E+100)");
			   int x = stmt.executeUpdate("insert into doublt values                                                                        (2.2E+100)");
			   if(x > 0)
			   {
			       	System.out.println(x + "record inserted");
			       	System.out.println();
			   }
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		System.out.println();
		System.out.println("Testing selection of double data type");
		System.out.println("-------------------------------------");
		System.out.println();
		System.out.println("Select * from doublt");
		rs = stmt.executeQuery("select * from doublt ");
		System.out.println("Data selected is:");
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		// d holds the expected doubles. No narrowing happens here, so each entry is the double
		// nearest the inserted literal. b is refilled with the text to print on a match.
		Double d[] = new Double[4];
		d[0] = new Double(-1.7976931348623157E+308);
		d[1] = new Double( 1.7976931348623157E+308);
		d[2] = new Double(0.0);
		d[3] = new Double(2.2E100);
		b[0] = new String("-1.7976931348623157E+308");
		b[1] = new String("1.7976931348623157E+308");
		b[2] = new String("0.0");
		b[3] = new String("2.2E+100");
		j=0;
		while(rs.next()){
			for(int i=1; i<=col; i++)
			{
				Double colvalue = new Double(rs.getDouble(i));
				// Double.equals compares bit patterns, like Float.equals above, so only an exact
				// match prints the text from b.
				if(colvalue.equals(d[j]))
					System.out.println(b[j]);
				else
					System.out.println(colvalue);
				j++;
			}
			System.out.println();
			// With one column, j counts rows, so reading stops after four values even if overflow
			// inserts added more rows. This keeps j within d's four entries. Example: col is 1,
			// the fourth row makes j 4, and the loop exits.
			if (j==4)
				break;
		}
		System.out.println();
		System.out.println("PASS if data selected is -1.7976931348623157E+308,\n 1.7976931348623157E+308, 0.0, 2.2E+100");
		System.out.println();

		System.out.println("Testing updation of double data type");
		System.out.println("------------------------------------");
		System.out.println();
		try{
			System.out.println("update doublt set a1 = -1.7976931348623158E+308 \nwhere a1 = -1.7976931348623157E+308");
			// Like the real extremes, this writes a literal one digit past the stored value. The
			// updates further down then find the extreme rows by the inserted literal and expect
			// to set them to ±2.88E+100.
			int x = stmt.executeUpdate("update doublt set                                   a1 = -1.7976931348623158E+308 where                                                                   a1 = -1.7976931348623157E+308");
			if(x > 0)
			{
				System.out.println(x + " record updated");
				System.out.println();
			}
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}

		try{
			System.out.println();
			System.out.println("update doublt set a1 = 1.7976931348623158E+308 \nwhere a1 = 1.7976931348623157E+308");
			int x = stmt.executeUpdate("update doublt set                                  a1 = 1.7976931348623158E+308 where                                                                   a1 = 1.7976931348623157E+308");
			if(x > 0)
			{
				System.out.println(x + " record updated");
				System.out.println();
			}
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			System.out.println();
			System.out.println("update doublt set a1 = 1.00 where a1 = 0");
			// Turns the zero row into 1.00. d[2] is later Double(1.00), so a match prints b[2]
			// "1.00" where Double.toString would give "1.0".
			int x = stmt.executeUpdate("update doublt set                                                      a1 = 1.00 where a1 = 0");
			if(x > 0)
			{
				System.out.println(x + " record updated");
				System.out.println();
			}
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			System.out.println("update doublt set a1 = -2.88E+100 where \na1 = -1.7976931348623157E+308");
			int x = stmt.executeUpdate("update doublt set                                  a1 = -2.88E+100 where a1 = -1.7976931348623157E+308");
			if(x > 0)
			{
				System.out.println(x + " record updated");
				System.out.println();
			}
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		try{
			System.out.println("update doublt set a1 = 2.88E+100 where \na1 = 1.7976931348623157E+308");
			int x = stmt.executeUpdate("update doublt                                      set a1 = 2.88E+100 where a1 = 1.7976931348623157E+308");
			if(x > 0)
			{
				System.out.println(x + " record updated");
				System.out.println();
			}
		}
		catch (SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		System.out.println("The updated data is:");
		rs = stmt.executeQuery("select * from doublt");
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		// Expected values after the updates: rows 0 and 1 become ±2.88E100, row 2 becomes 1.00,
		// and row 3 keeps 2.2E+100 because no update touches it.
		d[0] = new Double(-2.88E+100);
		d[1] = new Double( 2.88E+100);
		d[2] = new Double(1.00);
		d[3] = new Double(2.2E+100);
		b[0] = new String("-2.88E100");
		b[1] = new String("2.88E100");
		b[2] = new String("1.00");
		b[3] = new String("2.2E+100");
		// j is reset so the break at four values and the lookups in d and b start from the first
		// expected entry.
		j=0;
		while(rs.next()){
			for(int i=1; i<=col; i++)
			{
				Double colvalue = new Double(rs.getDouble(i));
				if(colvalue.equals(d[j]))
					System.out.println(b[j]);
				else
					System.out.println(colvalue);
				j++;
			}
			System.out.println();
			if (j==4)
				break;
		}
		System.out.println();
		System.out.println("PASS if updated data is -2.88E100, 2.88E100, 1.00, 2.2E100");
		System.out.println();
		System.out.println("Testing deletion of double data type");
		System.out.println("------------------------------------");
		try{
			System.out.println("delete  from doublt");
			// Removes every row of doublt; as with realt, the count is printed only when positive
			// and the PASS line is printed regardless.
			int x = stmt.executeUpdate("delete  from doublt ");
			if(x > 0)
			{
				System.out.println(x + " records deleted");
				System.out.println();
			}
			System.out.println("PASS if 4 records deleted");
			System.out.println();
			// The statement and connection are closed inside this try, after the final delete, so
			// the close calls run only when that delete and the prints before it do not throw.
			stmt.close();
			con.close();
		}
		catch(SQLException sqlex)
		{
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch(Exception ex)
		{
			System.out.println(ex);
		}
		}
		catch(SQLException sqlex)
		{
			// Reached by any failure outside the per-statement tries, such as connecting, creating
			// a table or running a select. It prints the message, SQL state and vendor code, then
			// main returns.
			System.out.println(sqlex.getMessage());
			System.out.println(sqlex.getSQLState());
			System.out.println(sqlex.getErrorCode());
		}
		catch(Exception ex)
		{
			// Non-SQL failures, such as ClassNotFoundException from loading the driver or an index
			// past the end of an expected-value array, print through toString before main returns.
			System.out.println(ex);
		}
	}
		
}
