/*
 * Runs the Char, Varchar, Binary and Varbinary to Binary conversion cases. The constructor loads
 * the JDBC driver and opens one connection and one Statement. execute() sends every query through
 * that shared Statement and hands each ResultSet to printResult, which reads each column with
 * getBytes and prints the bytes as characters. Each query has its own try, so a failure prints the
 * SQLException message, SQLState and vendor code and the next case still runs. The expected rows
 * are printed for comparison by eye; the code checks nothing itself.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70310{
    private  String url;	
    private  String username ;
    private  String password;
    private  String driver;	

    /**
     * Post-incremented at each Common.printTestNo call, so the four cases are numbered 1 to 4 in
     * the order execute runs them.
     */
    private int caseNo = 1;
    private int testNo = 70310;

    private Connection con ;	
    /**
     * Shared by every query in execute. If the constructor catches a failure, this stays null and
     * each executeQuery throws NullPointerException, which the per-query catch(Exception) prints.
     */
    private Statement stmt ;		
    private ResultSet rs;
    public tst70310(){
	// Entries are taken by position: driver class name, JDBC URL, user name, password. This runs
	// outside the try, so a shorter array throws ArrayIndexOutOfBoundsException out of the
	// constructor.
	String[] list = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];
	try	{

            // Loading the class lets a driver that registers itself in a static block join
            // DriverManager before getConnection looks for one that accepts url.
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
	    Common.printConv("Char","Binary");

	    try {
		System.out.println("select a4 from vschar where a1 = '1' or a2 = 'a1'");
		
		// The executed text has a run of spaces where the echoed text has one; SQL reads the run
		// as a single separator, so both are the same query. Re-executing the Statement closes the
		// result set that rs held before.
		rs = stmt.executeQuery("select a4 from vschar where                                                          a1 = '1' or a2 = 'a1'");
		printResult(rs);
	    }catch(SQLException sqlex) {
	    System.out.println(sqlex.getMessage());
	    System.out.println(sqlex.getSQLState());
	    System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    try {
		System.out.println("select a4 from vschar where a1 = '4'");
		rs = stmt.executeQuery("select a4 from vschar where                                                               a1 = '4'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    // Printed even when a query above threw, so the reader matches this list against whatever
	    // rows were printed.
	    System.out.println("PASS if data selected is\n" +
	    "12345678\n" +
	    "1234abcd\n" +
	    "testuser"); 
	    Common.printTestNo(caseNo++,testNo);
	    Common.printConv("Varchar","Binary");
	    try {
		System.out.println("select a4 from vsvrchar where a1 = '1' or a2 = 'a1'");
		rs = stmt.executeQuery("select a4 from vsvrchar where                                                          a1 = '1' or a2 = 'a1'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    try {
		System.out.println("select a4 from vsvrchar where a1 = '4'");
		rs = stmt.executeQuery("select a4 from vsvrchar where                                                               a1 = '4'");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "12345678\n" +
	    "1234abcd\n" +
	    "testuser");
	    Common.printTestNo(caseNo++,testNo);
	    Common.printConv("Binary","Binary");
	    try {
		System.out.println("select fbin from testbin");
		
		rs = stmt.executeQuery("select fbin from testbin");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "hello");
	    Common.printTestNo(caseNo++,testNo); 
	    Common.printConv("Varbinary","Binary");
	    try {
		System.out.println("select fvbin from testbin");
		
		rs = stmt.executeQuery("select fvbin from testbin");
		printResult(rs);
	    }catch(SQLException sqlex) {
		System.out.println(sqlex.getMessage());
		System.out.println(sqlex.getSQLState());
		System.out.println(sqlex.getErrorCode());
	    }catch(Exception ex) {
		System.out.println(ex);
	    }
	    System.out.println("PASS if data selected is\n" +
	    "hello");
	}catch(Exception e){
	    // Reached only by exceptions thrown outside the per-query try blocks, such as from the
	    // Common calls, and it skips every case still to come.
	    e.printStackTrace();
	    System.out.println(e.getMessage());
	}
    }
    /**
     * Prints one line per row with a tab after each column, then a blank line. An empty result
     * prints only the heading and the blank line.
     */
    public void printResult(ResultSet rs) throws SQLException{
	System.out.println("The data selected after conversion is:");
	ResultSetMetaData rmd = rs.getMetaData();
	int col = rmd.getColumnCount();
	while(rs.next()){
	    for(int i=1; i<=col; i++){ 
		String colName = rmd.getColumnName(i);
		// Lookup by name returns the first column with that label, so two same-named columns would
		// both print the first one's bytes.
		byte[] out = rs.getBytes(colName);
		// wasNull reports on the last value read, so it must come right after getBytes. A SQL NULL
		// prints "null" and a tab, and the tab below adds a second one.
		if(rs.wasNull()){ 
		    System.out.print("null\t"); 
		}else{

		    // Each byte is cast to char on its own, so the ASCII bytes 0x68 0x65 0x6C 0x6C 0x6F
		    // print as hello. A byte above 0x7F is sign-extended and comes out in the U+FF80 to
		    // U+FFFF range instead of as a decoded character.
		    for(int j=0; j<out.length;j++)
			System.out.print((char)out[j] );
		}
		System.out.print("\t");
	    }
	    System.out.println();
	}
	System.out.println();
    }
    public static void main(String arg[]){ 
	tst70310 t = new tst70310(); 
	t.execute();
    }

}
