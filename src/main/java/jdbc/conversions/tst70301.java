/*
 * Runs a fixed list of conversion cases that read columns of several SQL types, from tinyint
 * through binary, and fetch each value as a Java short. It prints what came back next to the
 * expected output, for a person to compare. The constructor opens one connection and one Statement
 * from the settings Common supplies. execute reuses that Statement for every query, and
 * printResult does the per-column getShort conversion. Each query sits in its own try block, so a
 * conversion error is printed and the next query still runs.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70301 {
  
	/**
	 * Filled from Common.getList() in the order driver, url, username, password (indices 0 to 3).
	 */
	private String url, username, password, driver;
	/**
	 * caseNo is post-incremented as each case starts, so the twelve cases print as numbers 1 to 12
	 * under test number 70301.
	 */
	private int caseNo = 1, testNo = 70301;
	private Connection con;
	private Statement stmt;
	/**
	 * con and stmt are opened once and shared by every query in execute. rs holds only the latest
	 * result; under JDBC, re-executing a Statement closes its previous ResultSet.
	 */
	private ResultSet rs;
  
	/**
	 * Loads the driver class and then connects. On failure it only prints the error and a FAILED
	 * status, so the object is still built with con and stmt left null. Every query in execute
	 * then fails with a NullPointerException that its own catch prints.
	 */
	public tst70301() {
		String list[] = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
		}
		catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
		catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}
  
	/**
	 * Runs the cases in a fixed order. Each case prints its header through printTestNo and
	 * printConv, runs one or more queries through printResult, then prints its PASS text. The PASS
	 * text is printed whatever happened, because nothing here compares results; a reader judges
	 * pass or fail from the output.
	 */
	public void execute() {		
		try {
			//Tinyint to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Tinyint", "Smallint");
			try {
				System.out.println("select a1 from min_max");
				// The tinyint values are converted only when printResult calls getShort on them.
				rs = stmt.executeQuery("select a1 from min_max");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}

			// Expected values come one per line in row order; for example, the tinyint extremes
			// -128 and 127 should come back unchanged as shorts.
			System.out.println("PASS if data selected is\n-128\n127\n0\n126\n-126\n1");

			//Smallint to Smallint
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Smallint", "Smallint");
			try {
				System.out.println("select a2 from min_max");
				rs = stmt.executeQuery("select a2 from min_max");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}

			System.out.println("PASS if data selected is\n-32768\n32767\n0\n126\n-126\n1");

			//Integer to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Integer", "Smallint");
			try {
				// The echoed text splits the WHERE clause with a newline, while the executed
				// string has a long run of spaces instead. Both are plain whitespace to SQL, so
				// they are the same query.
				System.out.println("select a3 from min_max where a1 = 0 " + 
					"or a1 = 126 or\na1 = -126");
				rs = stmt.executeQuery("select a3 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			// The a1 = -128 and a1 = 127 rows are queried one at a time. Each expected overflow is
			// then reported on its own and cannot stop the in-range rows fetched above from
			// printing.
			try {
				System.out.println("select a3 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a3 from min_max where                                                                    a1 = -128");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a3 from min_max where                                                                    a1 = 127");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}

			// The five expected lines map onto the three queries: three values from the first
			// query, then one "Overflow error" for each single-row query.
			System.out.println("PASS if data selected is\n0\n126\n-126\n" + 
				"Overflow error\nOverflow error");  

			//Bigint to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Bigint", "Smallint");
			try {
				System.out.println("select a4 from min_max where a1 = 0 " + 
					"or a1 = 126 or\na1 = -126");
				rs = stmt.executeQuery("select a4 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a4 from min_max where                                                                    a1 = -128");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a4 from min_max where                                                                    a1 = 127");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println("PASS if data selected is\n0\n126\n-126\n" + 
				"Overflow error\nOverflow error");  
	    
			//Real to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Real", "Smallint");
			try {
				System.out.println("select a5 from min_max where a1 = 0 " + 
					"or a1 = 126 or\na1 = -126");
				rs = stmt.executeQuery("select a5 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a5 from min_max where                                                                    a1 = -128");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a5 from min_max where                                                                    a1 = 127");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println("PASS if data selected is\n0\n126\n-126\n" + 
				"Overflow error\nOverflow error");  
	    
			//Double to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Double", "Smallint");
			try {
				System.out.println("select a6 from min_max where a1 = 0 " + 
					"or a1 = 126 or\na1 = -126");
				rs = stmt.executeQuery("select a6 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a6 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a6 from min_max where                                                                    a1 = -128");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a6 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a6 from min_max where                                                                    a1 = 127");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println("PASS if data selected is\n0\n126\n-126\n" + 
				"Overflow error\nOverflow error");  
	    
			//Numeric to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			// Four queries map onto five expected lines. The first query gives 32766 and -32766,
			// the a1 = 0 and a1 = -128 rows each give an overflow, and the last query gives 0.
			Common.printConv("Numeric", "Smallint");
			try {
				System.out.println("select a7 from vsnum where a1 = 127 " + 
					"or a1 = -127");
				rs = stmt.executeQuery("select a7 from vsnum where                                                          a1 = 127 or a1 = -127");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a7 from vsnum where a1 = 0");
				rs = stmt.executeQuery("select a7 from vsnum where                                                                      a1 = 0");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a7 from vsnum where a1 = -128");
				rs = stmt.executeQuery("select a7 from vsnum where                                                                      a1 = -128");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			// Unlike the other three queries in this case, this one reads column a5 rather than
			// a7; its expected result is the trailing 0.
			try {
				System.out.println("select a5 from vsnum where a1 = 0");
				rs = stmt.executeQuery("select a5 from vsnum where                                                                      a1 = 0");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println("PASS if data selected is\n32766\n-32766\n" + 
				"Overflow error\nOverflow error\n0");  

			//Bit to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Bit", "Smallint");
			try {
				System.out.println("select * from jdbcbit");
				// select * sends every jdbcbit column through getShort. A SQL NULL shows as "null"
				// because printResult checks wasNull.
				rs = stmt.executeQuery("select * from jdbcbit");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println("PASS if data selected is\n1\n0\nnull");  

			//Char to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			// Rows matched on a1 = '1' should give 1234 from a3 and an overflow from a4. Rows
			// matched on a text value in a3 or a4 should fail the numeric parse, which is expected
			// as NumberFormatException.
			Common.printConv("Char", "Smallint");
			try {
				System.out.println("select a3 from vschar where a1 = '1'");
				rs = stmt.executeQuery("select a3 from vschar where " +
					"a1 = '1'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vschar where a1 = '1'");
				rs = stmt.executeQuery("select a4 from vschar where " +
					"a1 = '1'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from vschar where a3 = 'lena'");
				rs = stmt.executeQuery("select a3 from vschar where                                                                          a3 = 'lena'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vschar where a4 = 'quentinr'");
				rs = stmt.executeQuery("select a4 from vschar where                                                                        a4 = 'quentinr'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println("PASS if data selected is\n" + 
				"1234\nOverflow error\nNumberFormatException\n" +
				"NumberFormatException");  
	    
			//Varchar to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			// Mirrors the Char case on table vsvrchar, with the same columns, filters and expected
			// output.
			Common.printConv("Varchar", "Smallint");
			try {
				System.out.println("select a3 from vsvrchar where a1 = '1'");
				rs = stmt.executeQuery("select a3 from vsvrchar where                                                                          a1 = '1'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vsvrchar where a1 = '1'");
				rs = stmt.executeQuery("select a4 from vsvrchar where                                                                        a1 = '1'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from vsvrchar where a3 = 'lena'");
				rs = stmt.executeQuery("select a3 from vsvrchar where                                                                     a3 = 'lena'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vsvrchar where a4 = 'quentinr'");
				rs = stmt.executeQuery("select a4 from vsvrchar where                                                                a4 = 'quentinr'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println("PASS if data selected is\n" + 
				"1234\nOverflow error\nNumberFormatException\n" +
				"NumberFormatException");  

			//Date to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			// The Date and Binary cases pass when getShort refuses the value. The message printed
			// by the catch block is the expected outcome, not a failure of the run.
			Common.printConv("Date", "Smallint");
			try {
				System.out.println("select odate from jdbcdate where " +
								   "odate = '01/01/0001'");
				rs = stmt.executeQuery("select odate from jdbcdate where odate                                          = '01/01/0001'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			  
			System.out.println("PASS if 'Invalid conversion error' " + 
				"exception is thrown");
		
			//Binary to Smallint conversion
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Binary", "Smallint");
			try {
				System.out.println("select obin from jdbcbin where " +
								   "obin = '01'");
				rs = stmt.executeQuery("select obin from jdbcbin where obin                                          = '01'");
				printResult(rs);
			}
			catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex){
				System.out.println(ex);
			}
			  
			System.out.println("PASS if 'Invalid conversion error' " + 
				"exception is thrown");
	    		// The Statement is closed before its connection. Every query catches its own
	    		// errors, so this is reached after all twelve cases. If the constructor failed,
	    		// stmt is null here and the outer catch prints the stack trace.
	    		stmt.close();
			con.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());             
		}
	}

	/**
	 * Prints every row of rs, reading each column by its metadata name with getShort so that the
	 * driver performs the conversion under test. A conversion error thrown mid-row leaves the
	 * method at once. Part of a row may already be printed when the caller reports the error.
	 */
	public void printResult(ResultSet rs) throws SQLException  {
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd = rs.getMetaData();
		int col = rmd.getColumnCount(); 
            
		while (rs.next())  {
			for(int i = 1;i <= col;i++)  {
				String colName = rmd.getColumnName(i);
				short output = rs.getShort(colName);
				// getShort returns 0 for SQL NULL, so wasNull is what tells a real 0 from NULL, as
				// in the Bit case's expected "null".
				if (rs.wasNull())  {
					System.out.print("null\t"); 			
				}
				else  {
					System.out.print(output + "\t");
				}
			}
			System.out.println();
		}
		// A blank line after the last row separates the data from the PASS text that follows.
		System.out.println();
	}

	/**
	 * Runs the whole set of cases once, using the connection settings from Common.
	 */
	public static void main(String arg[]) {
		new tst70301().execute();
	}
}
