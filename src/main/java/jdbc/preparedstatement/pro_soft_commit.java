/*
 * Opens one connection in the constructor and keeps it, with a statement, in fields that execute
 * then uses, so main must build the object before calling execute. execute inserts ten integer
 * rows into testint2 with keys 0 to 9 and reads them back. It then turns off auto-commit and
 * reruns statements prepared earlier across commits and switches between Repeatable Read and Read
 * Committed, sometimes committing and changing the level while a cursor is still open. Results are
 * only printed, each block followed by the values a correct run shows, for comparison by eye.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
 * Tests prepared statements that are reused across commits and
 * changes of the transaction isolation level
 */

class pro_soft_commit 
{
    private String url; // database url
    private String username;
    private String password;
    private String driver; // JDBC driver class

    /**
     * caseNo is advanced by each printTestNo call; testNo is passed unchanged.
     */
    private int caseNo = 1;
    private int testNo = 99999;

     /**
      * Both are set only by the constructor; if connecting fails they stay null, and execute's
      * calls on con then throw and end up in its outer catch.
      */
     private Connection con; // To create connection object
     private Statement stmt; // To create a statement object

    public pro_soft_commit()
    {
        // Get the driver, url and credentials from Common
	String list[] =  jdbc.Common.Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];
		
	try
	{
	    // Load the driver
	    Class.forName(driver);

	    // Connect to the database
	    con = DriverManager.getConnection(url, username, password);
	    System.out.println("connected to database.");

	    // Create a statement object
	    stmt = con.createStatement();
	}
	catch ( ClassNotFoundException fex ) {
	    System.out.println("Unable to instantiate JDBC driver");
	    Common.printStatus ("FAILED - Unable to instantiate JDBC driver");
	    // A missing driver ends the process with status 99; the SQLException and other branches
	    // only print FAILED and return, leaving the object half built.
	    System.exit(99);
	}
	catch ( SQLException sql ) {
	    System.out.println(sql.getMessage());
	    System.out.println(sql.getSQLState());
	    System.out.println(sql.getErrorCode());
	    sql.printStackTrace();
	    Common.printStatus("FAILED");
	}
	catch (Exception e){
	    System.out.println(e);  // catch exceptions
	    e.printStackTrace();
	    Common.printStatus("FAILED");	
        }
    }
    

    public void execute()
    {
	 try
	{
		Common.printTestNo(caseNo++, testNo);
	    
	    // Testing insert into table for various integer data types
	    System.out.println();
	    System.out.println("Testing insertion of integer data type");
	    System.out.println("--------------------------------------");      
	    // Column 1 takes the loop index as key and column 2 the mapped value, so key 2 holds -1,
	    // key 3 holds 0, key 4 holds 1 and key 5 holds 2.
	    PreparedStatement prepare = con.prepareStatement("insert into testint2 values (?, ?)");
	    int n;
	    try {
		for (int i = 0; i < 10; ++i) {
		    switch (i) {
			case 0: n = -1234567; break;
			case 1: n = -4567; break;
			case 2: n = -1; break;
			case 3: n = 0; break;
			case 4: n = 1; break;
			case 5: n = 2; break;
			case 6: n = 3; break;
			case 7: n = 99; break;
			case 8: n = 4567; break;
			case 9: n = 1234567; break;
			default: n = -666777;
		    }
		    prepare.setInt(1, i);
		    prepare.setInt(2, n);
		    // Auto-commit is still at the connection default here, since it is only turned off
		    // before the isolation tests; any count other than one is reported and the loop goes
		    // on.
		    int nrows = prepare.executeUpdate();
		    if (nrows != 1)
		    {
			System.out.println("Value " + n + " NOT inserted!");
			System.out.println();
		    }
		}
	    } catch ( SQLException e1 ) {
		// Insert errors are handled here so the reading tests still run on whatever rows the table
		// holds.
		System.out.println(e1.getMessage());
		System.out.println(e1.getSQLState());
		System.out.println(e1.getErrorCode());
		e1.printStackTrace();
	    } catch ( Exception e2) {
		System.out.println(e2);
		e2.printStackTrace();
	    }
	    
	    // Testing select from table for various integer data types
	    System.out.println();
	    System.out.println("Testing selection of integer data type");
	    System.out.println("--------------------------------------");
		
	    System.out.println();
	    System.out.println("Select * from testint2");
	    System.out.println();
	    PreparedStatement prepare1 = con.prepareStatement("select * from testint2 ");
	    // Its range covers keys 2 to 9, eight of the ten rows inserted above.
	    PreparedStatement prepare_bkt = con.prepareStatement("select * from testint2 where tkey between 2 and 9");
	    // A fetch size of one asks the driver for a row per round trip, so reading keeps depending
	    // on the open cursor rather than a buffered batch.
	    prepare1.setFetchSize(1);
	    prepare_bkt.setFetchSize(1);
	    
	    ResultSet rs = prepare1.executeQuery();
	    System.out.println("Data selected is:");
	    ResultSetMetaData rmd = rs.getMetaData();
	    int col = rmd.getColumnCount();
	    while (rs.next()) {
		for (int i = 1; i <= col; ++i) {
		    System.out.print(rs.getInt(i) + "\t");
		}
		System.out.println();
	    }
	    System.out.println();
	    System.out.println("PASS if data selected is -1234567, -4567, -1, 0, 1, 2, 3, 99, 4567, 1234567");
	    
	    System.out.println();
	    System.out.println("Testing soft commit and isolation levels");
	    System.out.println("----------------------------------------");      
	    System.out.println();
	    try {
		// Turning auto-commit off and committing starts the first explicit transaction; both
		// statements were prepared before it, and every block below reuses them.
		con.setAutoCommit(false);
		con.commit();
		System.out.println("All tests use statements prepared in prior transaction");
		System.out.println();
		System.out.println("Commit, execute, read, close with current, default isolation level.");
		System.out.println();
		rs = prepare1.executeQuery();
		rs.setFetchSize(1);
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		while (rs.next()) {
		    for (int i = 1; i <= col; ++i) {
			System.out.print(rs.getInt(i) + "\t");
		    }
		    System.out.println();
		}
		System.out.println();
		rs.close();
		
		System.out.println("Commit, execute, read, close with Repeatable Read isolation level.");
		System.out.println();
		// Each block commits first, so the isolation level is changed between transactions rather
		// than inside one.
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		rs = prepare1.executeQuery();
		rs.setFetchSize(1);
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		while (rs.next()) {
		    for (int i = 1; i <= col; ++i) {
			System.out.print(rs.getInt(i) + "\t");
		    }
		    System.out.println();
		}
		System.out.println();
		rs.close();

		System.out.println("Commit, execute, read, close with Read Committed isolation level.");
		System.out.println();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		rs = prepare1.executeQuery();
		rs.setFetchSize(1);
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		while (rs.next()) {
		    for (int i = 1; i <= col; ++i) {
			System.out.print(rs.getInt(i) + "\t");
		    }
		    System.out.println();
		}
		System.out.println();
		rs.close();

		System.out.println("Commit, execute, open with Repeatable Read isolation level.");
		System.out.println("Commit, read, close  with Read Committed  isolation level.");
		System.out.println();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		rs = prepare1.executeQuery();
		rs.setFetchSize(1);
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		// Here the commit and level change come after executeQuery but before any row is read, so
		// the rows come from a cursor opened in the earlier transaction under the other level.
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		while (rs.next()) {
		    for (int i = 1; i <= col; ++i) {
			System.out.print(rs.getInt(i) + "\t");
		    }
		    System.out.println();
		}
		System.out.println();
		rs.close();

		System.out.println("Commit, execute, open with Read Committed  isolation level.");
		System.out.println("Commit, read, close  with Repeatable Read isolation level.");
		System.out.println();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		rs = prepare1.executeQuery();
		rs.setFetchSize(1);
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		while (rs.next()) {
		    for (int i = 1; i <= col; ++i) {
			System.out.print(rs.getInt(i) + "\t");
		    }
		    System.out.println();
		}
		System.out.println();
		rs.close();

		System.out.println("Commit, execute, open with Read Committed  isolation level.");
		System.out.println("Commit, read  with Repeatable Read isolation level.");
		System.out.println("Commit, close  with Repeatable Read isolation level.");
		System.out.println();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		rs = prepare1.executeQuery();
		rs.setFetchSize(1);
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		while (rs.next()) {
		    for (int i = 1; i <= col; ++i) {
			System.out.print(rs.getInt(i) + "\t");
		    }
		    System.out.println();
		}
		System.out.println();
		// This block also commits once more before closing, so the result set is closed in a later
		// transaction than the one that read it.
		con.commit();
		rs.close();
		System.out.println("PASS if data selected for 6 tests above is: ");
		System.out.println("     -1234567, -4567, -1, 0, 1, 2, 3, 99, 4567, 1234567");
		System.out.println();
		
		System.out.println("Commit, execute, open bracket cursorwith Read Committed  isolation level.");
		System.out.println("Commit, read  with Repeatable Read isolation level.");
		System.out.println("Commit, close  with Repeatable Read isolation level.");
		System.out.println();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		rs = prepare_bkt.executeQuery();
		rs.setFetchSize(1);
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		// Exactly four next calls are made without checking their result; the expected -1, 0, 1, 2
		// are the values stored for keys 2 to 5, the lowest four keys of the range.
		for (int i = 0; i < 4; ++i) {
		    rs.next();
		    for (int j = 1; j <= col; ++j) {
			System.out.print(rs.getInt(j) + "\t");
		    }
		    System.out.println();
		}
		System.out.println();
		con.commit();
		rs.close();

		System.out.println("Commit, execute, open bracket cursorwith Repeatable Read isolation level.");
		System.out.println("Commit, read  with Read Committed isolation level.");
		System.out.println("Commit, close  with Read Committed isolation level.");
		System.out.println();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		rs = prepare_bkt.executeQuery();
		rs.setFetchSize(1);
		rmd = rs.getMetaData();
		col = rmd.getColumnCount();
		con.commit();
		con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		for (int i = 0; i < 4; ++i) {
		    rs.next();
		    for (int j = 1; j <= col; ++j) {
			System.out.print(rs.getInt(j) + "\t");
		    }
		    System.out.println();
		}
		System.out.println();
		con.commit();
		rs.close();

		System.out.println("PASS if data selected for 2 tests above is: ");
		System.out.println("     -1, 0, 1, 2");
		System.out.println();
		} catch ( SQLException se ) {
		    // An SQL failure skips the remaining blocks but not the cleanup below.
		    System.out.println(se.getMessage());
		    System.out.println(se.getSQLState());
		    System.out.println(se.getErrorCode());
		    se.printStackTrace();}
		 
		  try 
		  {
		      // Runs even after a failure above; the commit ends the transaction left open since
		      // auto-commit was turned off, before the connection is closed.
		      stmt.close();
		      con.commit();
		      con.close();
		  }catch ( SQLException se ) {
		      System.out.println ( se.getMessage());
		      System.out.println ( se.getSQLState() );
		      System.out.println ( se.getErrorCode() );
		      se.printStackTrace();
		  }
		  
		  // catch all other exceptions from execute
	}
	catch(Exception e)
	{
	    // Reached by errors outside the inner handlers, such as a failing prepareStatement or the
	    // first select.
	    e.printStackTrace();
	    System.out.println(e.getMessage());
	}
    }

    public static void  main (String arg[])
    {
		// The constructor must run first, since it creates the connection that execute uses and
		// closes.
		pro_soft_commit beg = new pro_soft_commit();
        beg.execute();
        
    }
}
