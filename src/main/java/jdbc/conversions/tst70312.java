/*
 * Runs six cases that read Char, Varchar, Date, Timestamp, Tinyint and Binary columns through
 * getDate. The constructor opens one connection and Statement, and execute() runs the queries in
 * order on that Statement, passing each ResultSet to printResult. printResult prints each value as
 * java.sql.Date text, or null. Each query has its own try, so the cases expected to fail only
 * print their exception and the run continues. After the last case, execute closes the Statement
 * and connection, so execute can run once per object.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70312{
    private  String url;	
    private  String username ;
    private  String password;
    private  String driver;	

    private int caseNo = 1;
    /**
     * Passed with the post-incremented caseNo to each case header, so the headers read case 1 to 6
     * of this test number.
     */
    private int testNo = 70312;

    private Connection con ;	
    private Statement stmt ;		
    private ResultSet rs;
    public tst70312(){
	// The array is read by index as driver, URL, user name and password, before the try, so a
	// short array throws from the constructor.
	String[] list = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];
	try	{

            // Initialising the driver class lets it register with DriverManager before
            // getConnection needs it.
            Class.forName(driver);
            con = DriverManager.getConnection (url, username, password);
            System.out.println("connected to database.");
            stmt = con.createStatement (); 
	}			

	catch(SQLException sql)
            {
                System.out.println(sql.getMessage());
                System.out.println(sql.getSQLState());
                System.out.println(sql.getErrorCode());
                Common.printStatus( "FAILED" );

            }
	catch(Exception e)
            {  
                System.out.println(e);
                Common.printStatus( "FAILED" );
            }
    }
    public void execute()
    { 
	try{
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Char","Date");
	    try {
		System.out.println("select odate from jdbcchar_mer where odate = '1982-10-10'");
		
		// The whitespace run in the executed SQL acts as one separator, matching the echoed query.
		// Each executeQuery on this Statement closes the ResultSet that rs held before.
		rs = stmt.executeQuery("select odate from jdbcchar_mer where                                                         odate = '1982-10-10'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    try {
		System.out.println("select oint from jdbcchar where oint = '14300'");
		
		
		// Reads an integer-valued column as a date. The printed expectation is an exception, which
		// the catch(Exception) below prints through its toString.
		rs = stmt.executeQuery("select oint from jdbcchar                                                         where oint = '14300'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "1982-10-10\n" +
	    "IllegalArgumentException"); 
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Varchar","Date");
	    try {
		System.out.println("select odate from jdbcvchar_mer where odate = '1982-10-10'");
		
		rs = stmt.executeQuery("select odate from jdbcvchar_mer where                                                          odate = '1982-10-10'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    try {
		System.out.println("select oint from jdbcvchar where oint = '14300'");
		
		
		rs = stmt.executeQuery("select oint from jdbcvchar                                                         where oint = '14300'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "1982-10-10\n" +
	    "IllegalArgumentException"); 
	    Common.printTestNo(caseNo++,testNo);
	    Common.printConv("Date","Date");
	    try {
		System.out.println("select * from jdbcdate");
		
		// select * sends every column of each row through getDate. If two columns shared a label,
		// lookup by name would return the first one both times.
		rs = stmt.executeQuery("select * from jdbcdate");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }	    
	    System.out.println("PASS if data selected is\n" +
	    "1-01-01\n" +
	    "1567-11-12\n" +
	    "1890-10-10\n" +
	    "1990-12-25\n" +
	    "1993-12-31\n" +
	    "9999-12-31\n" +
	    "null");
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Timestamp","Date");
	    try {
		System.out.println("select * from jdbctsmp");
		
		rs = stmt.executeQuery("select * from jdbctsmp");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }	    
	    System.out.println("PASS if data selected is\n" +
	    "1567-11-12 \n" +
	    "1890-10-10 \n" +
	    "1990-12-25 \n" +
	    "null");
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Tinyint","Date");
	    try {
		System.out.println("select a1 from min_max where a1=-126");
		
		// A Tinyint read through getDate; a passing run shows the driver's conversion error
		// printed by the SQLException catch instead of a row.
		rs = stmt.executeQuery("select a1 from min_max where a1                                          = -126");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if 'Invalid conversion error' exception is thrown");
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Binary","Date");
	    try {
		System.out.println("select obin from jdbcbin where obin = '01'");
		
		rs = stmt.executeQuery("select obin from jdbcbin where obin                                          = '01'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if 'Invalid conversion error' exception is thrown");
	    // Reached even when some queries failed, since their inner catches absorb the error. An
	    // exception that reaches the outer catch skips both closes.
	    stmt.close();
	    con.close();
	}catch(Exception e){
	    e.printStackTrace();
	    System.out.println(e.getMessage());
	}

    }	    
    /**
     * Prints a heading, one line per row with a tab after each column, then a blank line; a query
     * with no rows gives only the heading and blank line.
     */
    public void printResult(ResultSet rs) throws SQLException{
	System.out.println("The data selected after conversion is:");
	ResultSetMetaData rmd = rs.getMetaData();
	int col = rmd.getColumnCount();
	while(rs.next()){ 
	    for(int i=1; i<=col; i++){ 
		String colName = rmd.getColumnName(i);
		// String concatenation turns a SQL NULL, returned as a null Date, into "null". Any other
		// value prints as yyyy-mm-dd, for example 1990-12-25.
		System.out.print(rs.getDate(colName) + "\t");
	    }
	    System.out.println();
	}
	System.out.println();
    }
    public static void main(String arg[]){ 
	tst70312 t = new tst70312(); 
	t.execute();
    }

}
