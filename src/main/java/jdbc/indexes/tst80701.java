/*
 * Runs a fixed database check that creates and then drops nine four-column composite indexes on
 * table jdbctest0002, each pairing the two char columns ochar and ochar1 with two columns of
 * another type, printing each statement and a PASSED or FAILED status. The constructor reads
 * driver, URL, user and password from Common.getList, loads the driver, opens a connection with
 * autocommit off and creates the one Statement that every case shares. execute must run after
 * construction; it runs the cases in a fixed order, each in its own try so one failure does not
 * stop the rest, and then closes the statement, rolls back and closes the connection. main simply
 * performs these two steps in order.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Holds a single connection and statement for its lifetime; execute closes both at the end, so an
 * instance can run its cases only once.
 */
public class tst80701 
{
    
	/**
	 * The four connection settings below are filled once in the constructor from the Common list
	 * and are not changed afterwards.
	 */
	private String		url;
	private String		username;
	private String		password;
	private String		driver;
	/**
	 * Case counter passed to Common.printTestNo; it starts at 1 and is post-incremented once per
	 * case, so the nine cases are numbered 1 to 9.
	 */
	private int		caseNo=1;
    /**
     * Fixed test number printed alongside every case number so output lines can be tied back to
     * this test.
     */
    private int		testNo=80701;
	/**
	 * Opened with autocommit switched off, so everything executed through stmt stays in one
	 * transaction until the rollback at the end of execute.
	 */
	private Connection	con;
	/**
	 * Reused for every CREATE and DROP statement; it stays null if the constructor's connection
	 * attempt fails.
	 */
	private Statement	stmt;


	public tst80701()
	{
		// Expects at least four entries in the order driver, URL, user, password; a shorter array
		// throws ArrayIndexOutOfBoundsException here, outside the try, so construction itself
		// fails.
		String list[] = Common.getList();
		
		driver		=	list[0];
		url			=	list[1];
		username	=	list[2];
		password	=	list[3];

		try
		{
			// Loading the driver class by name lets its static initializer register it with
			// DriverManager before getConnection looks for a matching driver.
			Class.forName(driver);
			con	= DriverManager.getConnection( url, username, password );
			System.out.println( "connected to database." );
			// Autocommit is switched off before the statement is created, so all index changes
			// made by execute belong to a single transaction.
			con.setAutoCommit(false);
			stmt = con.createStatement();
		}
		catch(SQLException sql)
		{
			// On a connection failure the message, SQLState and vendor code are printed and con
			// and stmt remain null; execute then hits a NullPointerException in every case, each
			// reported by that case's general catch.
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
		catch(Exception e)
		{
			// Covers a driver class that cannot be found as well as any other non-SQL failure
			// during setup.
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	/**
	 * Runs the nine create-and-drop cases in sequence, then releases the connection; any exception
	 * escaping the per-case handlers reaches the outer catch.
	 */
	public void execute() 
	{
		try
		{
			System.out.println( "---------------------------------------------------------------------------");
			System.out.println( "Testing multicomponent indexes on combination of char and other data types:");
			System.out.println( "---------------------------------------------------------------------------");
			// Each case follows the same steps: print its number and heading, echo the SQL, create
			// the index, report, then drop it and report. If the create throws, the drop is
			// skipped, so a failed case never tries to drop an index it did not make.
			try 
			{
				String	string1;
				String	string2;
                                // The current caseNo is passed and then incremented, so this first
                                // case prints as case 1 together with testNo 80701.
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Varchar datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Each case uses a distinct index name, mu_char through mu_char9, so an index left
				// behind by a failed drop cannot collide with a later create.
				string1 = "Create index mu_char on jdbctest0002(ochar,ochar1,ovchar,ovchar1)";
				string2 = "Drop index mu_char on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				// Printed without a newline so the status written by Common.printStatus can follow
				// on the same line.
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Varchar datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				// If only this drop fails, the create has already been reported PASSED and the
				// FAILED line from the catch follows it.
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				// SQL errors from either the create or the drop land here; the message, SQLState
				// and vendor error code are shown so the failing step can be identified.
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				// The failure marker is printed directly here rather than through
				// Common.printStatus as the constructor does.
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				// Non-SQL exceptions, such as a NullPointerException when stmt was never created,
				// are printed without any FAILED marker.
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Integer datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Second case pairs the char columns with the integer columns oint and oint1,
				// following the same create-then-drop steps.
				string1 = "Create index mu_char1 on jdbctest0002(ochar,ochar1,oint,oint1)";
				string2 = "Drop index mu_char1 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Integer datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and SmallInt datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Third case uses the smallint columns; from here on each case only changes the
				// index name suffix, the paired columns and the heading text.
				string1 = "Create index mu_char2 on jdbctest0002(ochar,ochar1,osmlint,osmlint1)";
				string2 = "Drop index mu_char2 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and SmallInt datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Float datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Fourth case pairs the char columns with the float columns.
				string1 = "Create index mu_char3 on jdbctest0002(ochar,ochar1,ofloat,ofloat1)";
				string2 = "Drop index mu_char3 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Float datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Real datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Fifth case pairs the char columns with the real columns.
				string1 = "Create index mu_char4 on jdbctest0002(ochar,ochar1,oreal,oreal1)";
				string2 = "Drop index mu_char4 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Real datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
                
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Numeric datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Sixth case pairs the char columns with the numeric columns.
				string1 = "Create index mu_char5 on jdbctest0002(ochar,ochar1,onumeric,onumeric1)";
				string2 = "Drop index mu_char5 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Numeric datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
                
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Money datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Seventh case pairs the char columns with the money columns.
				string1 = "Create index mu_char6 on jdbctest0002(ochar,ochar1,omoney,omoney1)";
				string2 = "Drop index mu_char6 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
                
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Money datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Date datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Eighth case pairs the char columns with the date columns.
				string1 = "Create index mu_char7 on jdbctest0002(ochar,ochar1,odate,odate1)";
				string2 = "Drop index mu_char7 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Date datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                  		Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Time datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Ninth case pairs the char columns with the time columns.
				string1 = "Create index mu_char8 on jdbctest0002(ochar,ochar1,otime,otime1)";
				string2 = "Drop index mu_char8 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Time datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				String	string1;
				String	string2;
                                Common.printTestNo(caseNo++,testNo);
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Create multi component index on Character and Timestamp datatypes");
				System.out.println( "-----------------------------------------------------------------");
				// Tenth block pairs the char columns with the timestamp columns; caseNo reaches
				// ten here because the first block also counted.
				string1 = "Create index mu_char9 on jdbctest0002(ochar,ochar1,otimestamp,otimestamp1)";
				string2 = "Drop index mu_char9 on jdbctest0002";
				System.out.println( string1);
				stmt.execute(string1);
				System.out.print("Create index :");
				Common.printStatus("PASSED");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( "Drop multi component index on Character and Timestamp datatypes");
				System.out.println( "-----------------------------------------------------------------");
				System.out.println( string2);
				stmt.execute(string2);
				System.out.print("Drop index :");
				Common.printStatus("PASSED");
			} 
			catch(SQLException sqlex)
			{
				System.out.println( "Message : " + sqlex.getMessage());
				System.out.println( "SQLState: " + sqlex.getSQLState());
				System.out.println( "Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try 
			{
				// The statement is closed first, then the open transaction is rolled back because
				// autocommit is off, and only then is the connection closed.
				stmt.close();
				con.rollback();
				con.close();
			} 
			catch(SQLException se)
			{
				// Only the message is printed; a failure in close or rollback stops the remaining
				// cleanup calls in this block.
				System.out.println(se.getMessage());
			}
		}
		catch(Exception e)
		{
			// Reached by exceptions that no inner handler catches, for example a
			// NullPointerException from stmt.close when the constructor could not connect.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Command-line arguments are ignored; the connection settings come only from Common.getList.
	 */
	public static void main(String arg[])
	{
		// Construction opens the connection, so it must come before execute, which relies on con
		// and stmt being set.
		tst80701 test = new tst80701();
		test.execute();
	}
}
