/*
 * Runs a console test of reading columns of many SQL types through JDBC getBoolean, one numbered
 * case per source type, from Tinyint through Varchar. The constructor loads the driver named in
 * Common.getList() and opens a single connection and statement, which are kept in fields. execute
 * then runs each case in order: it prints the case header and the SQL text, runs the query, passes
 * the result set to printResult, and prints the output a passing run should show. Each query sits
 * in its own try block, so a failing query prints its error and the next one still runs.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80307
{
    /* 
     * connection settings and test state
     */
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Case counter: execute passes it to Common.printTestNo with a post-increment at the start of
     * each of the ten cases, so the cases get the numbers 1 through 10 and the field ends at 11.
     */
    private int caseNo = 1;
    /**
     * Fixed test number, passed with every case number so that each printed header carries both
     * numbers.
     */
    private int testNo = 80307;
    /**
     * Opened once in the constructor and closed at the end of execute, so each instance can run
     * execute only once.
     */
    private Connection con;
    /**
     * One statement serves every query; re-executing a JDBC Statement closes the ResultSet it
     * returned before, so the earlier rs is released without an explicit close.
     */
    private Statement stmt;
    /**
     * Holds the current query's result and is overwritten by each executeQuery before being handed
     * to printResult.
     */
    private ResultSet rs;
    /**
     * constructor for the class tst80307
     */
    public tst80307()
    {
	/* 
	 * get the parameters for connecting to server
	 */
	String[] list = Common.getList();
	// Common.getList() is read by position: element 0 is the driver class name and elements 1 to 3
	// are the URL, user name and password passed to DriverManager.getConnection.
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];
	// Failures are printed but not rethrown, so the object is still built with con and stmt left
	// null if the driver class or the connection cannot be obtained.
	try
	{ 
	    //Load the JDBC driver.
	    Class.forName(driver);
	    /*Establish connection to the named database using
	    the named driver. Access is gained by logging in
	    with the given username and password.*/ 
	    con = DriverManager.getConnection
		(url, username, password);
	    System.out.println("connected to database.");
	    // Created only after the connection succeeds; if getConnection throws, stmt stays null and
	    // every query in execute then fails with a NullPointerException caught by its own catch
	    // (Exception) block.
	    stmt = con.createStatement();
	}
	// catches exceptions if encountered at any stage
	catch(SQLException sql)
	{
            // Message, SQLState and vendor error code are printed on separate lines, the same
            // three lines every query's SQLException handler in execute prints.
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

    /**
     * Execute the program
     *
     */	
    public void execute()
    {
	// Outer guard: only the final stmt.close and con.close can reach it, because every query has
	// its own handlers; with a null statement, close throws and the stack trace is printed here.
	try
	{
	    /*
	     * conversions to Bit
	     */
	    Common.printTestNo(caseNo++, testNo);
	    // Case 1 reads the Tinyint column a1 as a boolean; later cases repeat the same three-query
	    // pattern on other columns or tables.
	    Common.printConv("Tinyint", "Bit"); 
	    try
	    {
		// The SQL text is echoed before it runs, so the log shows which query each printed result
		// or error belongs to.
		System.out.println("select a1 from min_max where "+
				   "a1 = 0 or a1 = 1");
		// The long run of spaces inside the literal only separates tokens, and SQL ignores it, so
		// the executed query matches the one echoed above.
		rs = stmt.executeQuery("select a1 from min_max where                                                              a1 = 0 or a1 = 1"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    {
		// SQLException is caught before Exception because it is a subclass; in the reverse order
		// the second catch could never be reached and the code would not compile.
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		// Any other failure, such as a conversion error thrown by getBoolean, is printed with its
		// toString, which starts with the exception class name.
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a1 from min_max where "+
				   "a1 = 126");
		// Selects the row holding a non-zero value other than 1, to show how a larger number maps
		// to a boolean.
		rs = stmt.executeQuery("select a1 from min_max where                                                              a1 = 126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a1 from min_max where "+
				   "a1 = -126");
		// Same check with a negative value, so the expected output covers the sign as well as the
		// size.
		rs = stmt.executeQuery("select a1 from min_max where                                                              a1 = -126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    // Four values are expected from three queries: the first query selects the two rows with
	    // a1 0 and 1, giving false then true, and each of the other two selects one row. The query
	    // has no ORDER BY, so the database supplies the row order.
	    System.out.println("PASS if data selected is\n"+
			       "false\ntrue\ntrue\ntrue");
	    
	    // The post-increment passes the current number and then moves the counter on, so the next
	    // case gets the next number.
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Smallint", "Bit"); 
	    try
	    {
		System.out.println("select a2 from min_max where "+
				   "a1 = 0 or a1 = 1");
		// The a2 column is selected, but rows are still filtered on a1, so the same rows as case 1
		// are read and only the source column type changes.
		rs = stmt.executeQuery("select a2 from min_max where                                                              a1 = 0 or a1 = 1"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a2 from min_max where "+
				   "a1 = 126");
		rs = stmt.executeQuery("select a2 from min_max where                                                              a1 = 126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    { 
		System.out.println("select a2 from min_max where "+
				   "a1 = -126");
		rs = stmt.executeQuery("select a2 from min_max where                                                              a1 = -126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    System.out.println("PASS if data selected is\n"+
			       "false\ntrue\ntrue\ntrue");
	    
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Integer", "Bit"); 
	    try
	    { 
		System.out.println("select a3 from min_max where "+
				   "a1 = 0 or a1 = 1");
		// Integer column a3, read from the rows chosen by the same a1 filter.
		rs = stmt.executeQuery("select a3 from min_max where                                                              a1 = 0 or a1 = 1"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a3 from min_max where "+
				   "a1 = 126");
		rs = stmt.executeQuery("select a3 from min_max where                                                              a1 = 126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a3 from min_max where "+
				   "a1 = -126");
		rs = stmt.executeQuery("select a3 from min_max where                                                              a1 = -126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    System.out.println("PASS if data selected is\n"+
			       "false\ntrue\ntrue\ntrue");
	    
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Bigint", "Bit"); 
	    try
	    {
		System.out.println("select a4 from min_max where "+
				   "a1 = 0 or a1 = 1");
		// Bigint column a4, again from the rows with a1 equal to 0 or 1.
		rs = stmt.executeQuery("select a4 from min_max where                                                              a1 = 0 or a1 = 1"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a4 from min_max where "+
				   "a1 = 126");
		rs = stmt.executeQuery("select a4 from min_max where                                                              a1 = 126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a4 from min_max where "+
				   "a1 = -126");
		rs = stmt.executeQuery("select a4 from min_max where                                                              a1 = -126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    System.out.println("PASS if data selected is\n"+
			       "false\ntrue\ntrue\ntrue");
	    
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Real", "Bit"); 
	    try
	    {
		System.out.println("select a5 from min_max where "+
				   "a1 = 0 or a1 = 1");
		// Real column a5 from min_max, a different column from the a5 that the Numeric case reads
		// from vsnum.
		rs = stmt.executeQuery("select a5 from min_max where                                                              a1 = 0 or a1 = 1"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a5 from min_max where "+
				   "a1 = 126");
		rs = stmt.executeQuery("select a5 from min_max where                                                              a1 = 126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a5 from min_max where "+
				   "a1 = -126");
		rs = stmt.executeQuery("select a5 from min_max where                                                              a1 = -126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    System.out.println("PASS if data selected is\n"+
			       "false\ntrue\ntrue\ntrue");
	    
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Double", "Bit"); 
	    try
	    {
		System.out.println("select a6 from min_max where "+
				   "a1 = 0 or a1 = 1");
		// Double column a6; floating point zero is expected to read as false, like the integer
		// columns.
		rs = stmt.executeQuery("select a6 from min_max where                                                              a1 = 0 or a1 = 1"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a6 from min_max where "+
				   "a1 = 126");
		rs = stmt.executeQuery("select a6 from min_max where                                                              a1 = 126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a6 from min_max where "+
				   "a1 = -126");
		rs = stmt.executeQuery("select a6 from min_max where                                                              a1 = -126"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    System.out.println("PASS if data selected is\n"+
			       "false\ntrue\ntrue\ntrue");
	    
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Numeric", "Bit"); 
	    try
	    { 
		System.out.println("select a5 from vsnum where "+
				   "a1 = 0 or a1 = 1");
		// The Numeric case reads column a5 of vsnum, whose rows are filtered on that table's own
		// a1 column.
		rs = stmt.executeQuery("select a5 from vsnum where                                                              a1 = 0 or a1 = 1"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a5 from vsnum where "+
				   "a1 = 127");
		// This table is probed with 127 and -127 rather than the 126 and -126 used for min_max.
		rs = stmt.executeQuery("select a5 from vsnum where                                                                     a1 = 127"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a5 from vsnum where "+
				   "a1 = -127");
		rs = stmt.executeQuery("select a5 from vsnum where                                                                    a1 = -127"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    System.out.println("PASS if data selected is\n"+
			       "false\ntrue\ntrue\ntrue");
	    
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Bit", "Bit"); 
	    try
	    {
		System.out.println("select * from jdbcbit");
		// Selects every column, so printResult prints one tab-separated boolean per column for
		// each row.
		rs = stmt.executeQuery("select * from jdbcbit"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    // Three values are expected, and the last is null: printResult checks wasNull after
	    // getBoolean, so an SQL NULL prints null rather than the false that getBoolean returns for
	    // it.
	    System.out.println("PASS if data selected is\n"+
			       "true\nfalse\nnull");
	    
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Char", "Bit"); 
	    try
	    {
		System.out.println("select a1 from vschar where "+
				   "a1 = '1' or a1 = '0'");
		// Character case: the strings '1' and '0' are expected to read as true and false.
		rs = stmt.executeQuery("select a1 from vschar where                                                           a1 = '1' or a1 = '0'"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a1 from vschar where "+
				   "a1 = '9'");
		// A numeric string other than 0 or 1; the expected output lists true for it.
		rs = stmt.executeQuery("select a1 from vschar where                                                                        a1 = '9'"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    { 
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a3 from vschar where "+
				   "a3 = 'mano'");
		// Column a3 holds non-numeric text, and the expected result is a NumberFormatException,
		// which the catch (Exception) below prints.
		rs = stmt.executeQuery("select a3 from vschar where                                                                         a3 = 'mano'"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    // A passing run shows true, false and true from the first two queries, then the printed
	    // NumberFormatException from the third.
	    System.out.println("PASS if data selected is\n"+
			       "true\nfalse\ntrue\n"+
			       "NumberFormatException");
	    
	    Common.printTestNo(caseNo++, testNo);
	    Common.printConv("Varchar", "Bit"); 
	    try
	    {
		System.out.println("select a1 from vsvrchar where "+
				   "a1 = '1' or a1 = '0'");
		// Varchar repeats the Char case on vsvrchar with the same filters, so both string types
		// are checked against one expectation.
		rs = stmt.executeQuery("select a1 from vsvrchar where                                                            a1 = '1' or a1 = '0'"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a1 from vsvrchar where "+
				   "a1 = '9'");
		rs = stmt.executeQuery("select a1 from vsvrchar where                                                                        a1 = '9'"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    try
	    {
		System.out.println("select a3 from vsvrchar where "+
				   "a3 = 'mano'");
		rs = stmt.executeQuery("select a3 from vsvrchar where                                                                     a3 = 'mano'"); 
		printResult(rs);
	    }
	    catch(java.sql.SQLException sqlex)
	    { 
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }
	    catch (Exception ex)
	    {
		System.out.println(ex); 
	    }
	    
	    // The expectation matches the Char case because the same values are queried.
	    System.out.println("PASS if data selected is\n"+
			       "true\nfalse\ntrue\n"+
			       "NumberFormatException");
	    
	    //Close the statement and connection
	    stmt.close();
	    // The statement is closed before the connection that created it; both calls are skipped if
	    // an exception reaches the outer catch first.
	    con.close();
	}
	catch (Exception e)
	{
            // Prints the stack trace and then the message; nothing is rethrown, so main returns
            // normally.
            e.printStackTrace();
	    System.out.println(e.getMessage());
	}
    }

    
    /**
     * Prints every row of rs with each column read through getBoolean, and lets SQLException
     * propagate to the caller's handlers. Runtime exceptions raised by a conversion propagate the
     * same way and are caught by the caller's catch (Exception).
     */
    public void printResult(ResultSet rs)
	throws SQLException
    {
	// Printed before any row is read, so when a conversion fails the header still appears,
	// followed by the caller's error output.
	System.out.println("The data selected after conversion is:");
	/*This will give you the total number of columns */
        ResultSetMetaData rmd = rs.getMetaData();
	// The column count from the metadata bounds the inner loop, which lets the method serve
	// single-column queries and select * alike.
	int col = rmd.getColumnCount(); 
	// An empty result prints only the header and a blank line.
	while(rs.next()) 
	{
	    for(int i = 1;i <= col;i++)
	    {	
		// Columns are numbered from 1 in JDBC, hence the loop range 1 to col inclusive.
		boolean output = rs.getBoolean(i);
		// wasNull must be called right after getBoolean on the same column; it reports whether
		// that column's value was SQL NULL, which getBoolean alone returns as false.
		if(rs.wasNull())
                   System.out.print("null\t");
		else
                   System.out.print(output+"\t");
	    }
	    // Ends the row after its tab-separated values, so each row of the result appears on its
	    // own line.
	    System.out.println();
	}
	// A blank line after the last row separates this query's output from whatever is printed next.
	System.out.println();
    }

    
    /**
     * Execute the program
     *
     */
    public static void main(String[] arg)
    {
	//Create an object of the test class
	new tst80307().execute();
    }
}
