/*
 * Runs a fixed series of SELECT queries against a test database and reads every returned column as
 * a BigDecimal of scale 2. Each value is printed next to the text of the result that counts as a
 * pass. The constructor opens the connection and one Statement from the driver settings given by
 * Common.getList. execute then reuses that Statement for nine numbered cases, passes each
 * ResultSet to printResult, and closes both at the end. No result is compared in code: pass or
 * fail is judged by reading the printed output against the printed expectation.
 */
package jdbc.conversions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70306
{
   private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Case counter shown by Common.printTestNo; each case in execute post-increments it, so the
	 * cases print as 1 through 9.
	 */
	private int caseNo = 1; 
	/**
	 * Fixed test number printed alongside every case number.
	 */
	private int testNo = 70306;
	/**
	 * Shared by every query in execute; set only in the constructor and left null when connecting
	 * fails.
	 */
	private Connection con;
	private Statement stmt;
	/**
	 * Reassigned by each query; under JDBC rules, executing a new query on the same Statement
	 * closes the previous ResultSet, so an earlier result is never read again.
	 */
	private ResultSet rs;
	
	
	/**
	 * Reads the driver class, URL, user name and password from positions 0 to 3 of Common.getList,
	 * then connects; a failure is reported rather than thrown, so the object is always built.
	 */
	public tst70306(){
			String[] list = Common.getList();
			driver  = list[0];
			url = list[1];
			username = list[2];
			password = list[3];
		
		try {
			
			// Loads the driver class by name so it can register with DriverManager before
			// getConnection looks for a driver that accepts the URL.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
            System.out.println("connected to database.");
			stmt = con.createStatement();
			 
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			// After either failure con and stmt stay null; execute then hits a
			// NullPointerException at every query, which each case's own catch prints, and
			// stmt.close falls through to the outer catch.
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
            }
	}	
		
	/**
	 * Each case prints its number and the conversion under test, echoes the SQL, and runs it in
	 * its own try so a failing query does not stop later cases. It then prints the expected output
	 * whatever happened.
	 */
	public void execute() {
		try{
            ////////////////////
            // Select tinyint
            ////////////////////
			Common.printTestNo(caseNo++, testNo);
            Common.printConv("Tinyint", "Numeric");
            try{
                System.out.println("select a1 from min_max");
                // Column a1 of min_max is expected to hold six values including the tinyint
                // limits; printResult shows each with two decimal places, so 127 prints as 127.00.
                rs = stmt.executeQuery("select a1 from min_max");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			System.out.println("PASS if data selected is\n-128.00\n127.00\n"+
            "0.00\n126.00\n-126.00\n1.00");
           //////////////////////
           // Select smallint
           //////////////////////
           Common.printTestNo(caseNo++, testNo);
            Common.printConv("Smallint", "Numeric");
            try{
                System.out.println("select a2 from min_max");
                rs = stmt.executeQuery("select a2 from min_max");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			System.out.println("PASS if data selected is\n-32768.00\n32767.00\n"+
            "0.00\n126.00\n-126.00\n1.00");
            ///////////////////////
            // Select Integer
            ///////////////////////
			Common.printTestNo(caseNo++, testNo);
            Common.printConv("Integer", "Numeric");
            try{
                System.out.println("select a3 from min_max");
                rs = stmt.executeQuery("select a3 from min_max");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			System.out.println("PASS if data selected is\n-2147483648.00\n"+
            "2147483647.00\n0.00\n126.00\n-126.00\n1.00");
            ///////////////////////
            // Select Bigint
            ///////////////////////
			Common.printTestNo(caseNo++, testNo);
            Common.printConv("Bigint", "Numeric");
            try{
                System.out.println("select a4 from min_max");
                rs = stmt.executeQuery("select a4 from min_max");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			// The expected bigint limits have 19 digits, more than a double holds exactly, so
			// reading through BigDecimal keeps every digit: the maximum prints as
			// 9223372036854775807.00.
			System.out.println("PASS if data selected is\n" +
            "-9223372036854775808.00\n9223372036854775807.00\n"+
            "0.00\n126.00\n-126.00\n1.00");
            ////////////////////
            // Real
            ////////////////////
			Common.printTestNo(caseNo++, testNo);
            Common.printConv("Real", "Numeric");
            try{
                System.out.println("select a5 from min_max ");
                rs = stmt.executeQuery("select a5 from min_max ");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			// Unlike the other cases, the expected extremes here are written in exponent form; the
			// remaining rows still expect two decimal places.
			System.out.println("PASS if data selected is\n-3.4028235E38\n"+
            "3.4028235E38\n0.00\n126.00\n-126.00\n1.00");
            ////////////////////
            // Numeric
            ////////////////////
			Common.printTestNo(caseNo++, testNo);
            Common.printConv("Numeric", "Numeric");
            try{
                System.out.println("select onum1, onum2 from jdbcnumeric where\n"+
                "onum4 = 200.220");
                // The long runs of spaces inside the SQL text are ignored by the parser. The query
                // selects two columns, so printResult prints each row's two values separated by a
                // tab, matching the expected line.
                rs = stmt.executeQuery("select onum1, onum2 from                                           jdbcnumeric where onum4 = 200.220  "); 
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			System.out.println("PASS if data selected is\n" +
            "99999999999999999999999999999999.00\t"+
            "3434343.45");
            //////////////////////
            // Select bit
            //////////////////////
			Common.printTestNo(caseNo++, testNo);
            Common.printConv("Bit", "Numeric");
            try{
                System.out.println("select * from jdbcbit");
                // select * returns every column of jdbcbit. The expected null row is the text
                // null: getBigDecimal returns null for an SQL NULL, and string concatenation in
                // printResult turns it into null.
                rs = stmt.executeQuery("select * from jdbcbit");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			System.out.println("PASS if data selected is\n1.00\n0.00\n"+
            "null");
            /////////////////////
            // Char
            /////////////////////
			Common.printTestNo(caseNo++, testNo);
            Common.printConv("Char", "Numeric");
            try{
                System.out.println("select a4 from vschar where a1 = '9'");
                // The four char queries share one case number. Only the first is expected to print
                // a number; for the other three the expected text names errors, which reach the
                // output through the catch blocks when a value can't be converted.
                rs = stmt.executeQuery("select a4 from vschar where a1 = '9'");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            try{
                System.out.println("select a4 from vschar where a1 = '0'");
                rs = stmt.executeQuery("select a4 from vschar where                                                                           a1 = '0'");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            try{
                System.out.println("select a3 from vschar where a3 = 'anon'");
                rs = stmt.executeQuery("select a3 from vschar where                                                                         a3 = 'anon'");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            try{
                System.out.println("select a4 from vschar where a4 = 'jdoeuser'");
                rs = stmt.executeQuery("select a4 from vschar where                                                                      a4 = 'jdoeuser'");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			// Expected lines follow the order of the four queries above: one converted value, then
			// one overflow and two format failures.
			System.out.println("PASS if data selected is\n" +
            "1234.56\nOverflow error\nNumberFormatException\n"+
            "NumberFormatException");
            /////////////////////
            // Varchar
            /////////////////////
			Common.printTestNo(caseNo++, testNo);
            // Repeats the four char queries against vsvrchar with the same filters and the same
            // expected output, so the two string types can be compared line by line.
            Common.printConv("Varchar", "Numeric");
            try{
                System.out.println("select a4 from vsvrchar where a1 = '9'");
                rs = stmt.executeQuery("select a4 from vsvrchar where                                                                          a1 = '9'");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            try{
                System.out.println("select a4 from vsvrchar where a1 = '0'");
                rs = stmt.executeQuery("select a4 from vsvrchar where                                                                        a1 = '0'");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            try{
                System.out.println("select a3 from vsvrchar where a3 = 'anon'");
                rs = stmt.executeQuery("select a3 from vsvrchar where                                                                     a3 = 'anon'");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            try{
                System.out.println("select a4 from vsvrchar where a4 = 'jdoeuser'");
                rs = stmt.executeQuery("select a4 from vsvrchar where                                                                a4 = 'jdoeuser'");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
			System.out.println("PASS if data selected is\n" +
            "1234.56\nOverflow error\nNumberFormatException\n"+
            "NumberFormatException");
			// Closes the Statement before the Connection; reached after all nine cases, since each
			// query's failure is absorbed by its own catch.
			stmt.close();
			con.close();
		}catch(Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
            }
	}

    /**
     * Prints every row of rs as one line, with each column's value followed by a tab, then a blank
     * line; an empty result prints only the header and the blank line. An SQLException from
     * reading is left to the caller's catch.
     */
    public void printResult(ResultSet rs)throws SQLException{
        System.out.println("The data selected after conversion is:");
        ResultSetMetaData rmd = rs.getMetaData();
        // Column count is taken from the metadata once, before the rows are read, because every
        // row has the same columns.
        int col = rmd.getColumnCount();
		while (rs.next()) {
            for (int i = 1; i <= col; i++){
				String colName = rmd.getColumnName(i);
                // Looks the column up by name rather than by index, and the second argument sets
                // scale 2, so 1234.56 stays 1234.56 and 1 becomes 1.00; if two columns share a
                // name, the lookup returns the first match.
                BigDecimal output = rs.getBigDecimal(colName, 2);
                System.out.print(output+"\t");
            }
            System.out.println();
        }
        System.out.println();
    }

	/**
	 * Entry point: builds one test object, which connects, and runs all cases once; arguments are
	 * ignored.
	 */
	public static void main(String[] arg)
	{
		new tst70306().execute();
	}
}



/*
 Select columns of several datatypes from the tables
   and read them row by row as NUMERIC with scale 2
   check whether the strings set are properly converted to numeric
   check for REAL and BIT
*/
