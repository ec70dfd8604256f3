/*
 * Runs four cases that read Char, Varchar, Time and Timestamp columns through getTime. The
 * constructor opens one connection and one Statement. execute() runs each query on that Statement
 * and passes the ResultSet to printResult, which prints each value as hh:mm:ss or null. Every
 * query is in its own try, so a failure only prints its details and the next case runs. Expected
 * rows follow each case for manual comparison, and the Statement and connection are closed at the
 * end.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70313{



    private  String url;	
    private String username ;
    private  String password;
    private  String driver;	


    private int caseNo = 1;
    /**
     * Shown with caseNo in each header; caseNo++ yields 1, 2, 3, 4 across the four cases.
     */
    private int testNo = 70313;

    private Connection con ;	
    private Statement stmt ;		
    private ResultSet rs;

    public tst70313(){
	// Index 0 is the driver class, 1 the URL, 2 the user name and 3 the password. A short array
	// throws here, outside the try.
	String[] list = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];
	try	{

            // Ensures the driver class has run its initialisation, so DriverManager can find a
            // driver for url.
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
	    Common.printConv("char","Time");
	    try {
		System.out.println("select otime from jdbcchar where otime = '10:10:10'");
		
		// The run of spaces is one separator to SQL, so this is the echoed query. Executing again
		// on stmt closes the result set rs previously held.
		rs = stmt.executeQuery("select otime from jdbcchar                                                          where otime = '10:10:10'");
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
		
		
		// Reads an integer-valued column as a time. The expectation printed below is an exception,
		// which the catch(Exception) prints.
		rs = stmt.executeQuery("select oint from jdbcchar                                                          where oint = '14300'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "10:10:10\n" +
	    "IllegalArgumentException"); 
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Varchar","Time");
	    try {
		System.out.println("select otime from jdbcvchar where otime = '10:10:10'");
		
		rs = stmt.executeQuery("select otime from jdbcvchar                                                         where otime = '10:10:10'");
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
		
		
		rs = stmt.executeQuery("select oint from jdbcvchar                                                          where oint = '14300'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "10:10:10\n" +
	    "IllegalArgumentException"); 
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Time","Time");
	    try {
		System.out.println("select * from jdbctime");
		
		rs = stmt.executeQuery("select * from jdbctime");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "01:01:01\n" +
	    "02:45:00\n" +
	    "03:00:00\n" +
	    "09:08:00\n" +
	    "13:00:00\n" +
	    "23:59:59\n" +
            "null");
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Timestamp","Time");
	    try {
		System.out.println("select * from jdbctsmp");
		
		rs = stmt.executeQuery("select * from jdbctsmp");
		// Every column of jdbctsmp goes through getTime, which keeps only the time of day. The
		// expectation is that each row shows 10:10:10 and a NULL row shows null.
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }	    
	    System.out.println("PASS if data selected is\n" +
	    "10:10:10\n" +
	    "10:10:10\n" +
	    "10:10:10\n" +
	    "null");
	    // Runs whether or not the queries above threw, since their inner catches absorb errors. An
	    // exception reaching the outer catch skips both closes.
	    stmt.close();
	    con.close();
	}catch(Exception e){
	    e.printStackTrace();
	    System.out.println(e.getMessage());
	}
    }
    /**
     * Prints a heading, one line per row with a tab after each column, and a closing blank line. A
     * result with no rows prints only the heading and the blank line.
     */
    public void printResult(ResultSet rs) throws SQLException{
	System.out.println("The data selected after conversion is:");
	ResultSetMetaData rmd = rs.getMetaData();
	int col = rmd.getColumnCount();
	while(rs.next()){ 
	    for(int i=1; i<=col; i++){ 
		String colName = rmd.getColumnName(i);
		// read the column first so wasNull() refers to it
		rs.getTime(colName);
		// A NULL column prints "null" instead of calling getTime again. Otherwise the value is
		// fetched a second time and printed as hh:mm:ss, for example 23:59:59.
		if(rs.wasNull())
		    System.out.print("null\t"); 
		else
		    System.out.print(rs.getTime(colName) + "\t");
	    }
	    System.out.println();
	}
	System.out.println();
    }
    public static void main(String arg[]){ 
	tst70313 t = new tst70313(); 
	t.execute();
    }

}
