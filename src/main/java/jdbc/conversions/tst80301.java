/*
 * Checks how the JDBC driver reads columns of twelve source types as short values through
 * getShort. The constructor opens one Connection and Statement from Common.getList. execute then
 * runs numbered cases for Tinyint, Smallint, Integer, Bigint, Real, Double, Numeric, Bit, Char,
 * Varchar, Date and Binary sources, each printing its query, the values printResult reads and the
 * expected lines for a person to compare. Rows expected to overflow or fail are fetched by
 * separate queries in separate try blocks, so one failing row does not hide the rows of another
 * query. All queries share the one Statement and the rs field.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80301{
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented at each case, so the twelve cases print as 1 to 12 together with testNo.
	 */
	private int caseNo=1;
	private int testNo=80301;
	private Connection con;
	private Statement stmt;
	/**
	 * Holds the latest result set. Each query replaces it, and printResult receives it as a
	 * parameter instead of reading the field.
	 */
	private  ResultSet rs;
	
	/**
	 * Takes the driver, URL, user and password from entries 0 to 3 of Common.getList and connects.
	 * Errors print their message, SQL state and code plus a FAILED status but are not rethrown, so
	 * con and stmt may stay null; each later query then reports its own exception.
	 */
	public tst80301() {
		String[] list = Common.getList();
		driver = list[0];               
		url = list[1];
		username = list[2];
		password = list[3];
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url,username,password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
		
	}
		
	/**
	 * Runs the cases in a fixed order on the shared statement. Every query catches both
	 * SQLException and any other Exception, so a failing query does not stop the ones after it;
	 * the outer catch handles exceptions from the Common calls or from closing.
	 */
	public void execute() {
		try {
			// Tinyint source, every row of a1. The expected values span -128 to 127, all inside
			// the short range, so no overflow is expected.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Tinyint","Smallint");
			try {
				System.out.println("select a1 from min_max");
				rs = stmt.executeQuery("select a1 from min_max");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n-128" +
	    			"\n127" +
					"\n0" +
					"\n126" +
					"\n-126" +
					"\n1");
			
			// Smallint to Smallint is a direct read. The expected rows include the short limits
			// -32768 and 32767.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Smallint","Smallint");
			try {
				System.out.println("select a2 from min_max");
				rs = stmt.executeQuery("select a2 from min_max");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n-32768" +
	    			"\n32767" +
					"\n0" +
					"\n126" +
					"\n-126" +
					"\n1");
			
			// The Integer source is split in three queries. Rows with a1 of 0, 126 or -126 are
			// expected in range. The rows with a1 = -128 and a1 = 127 each get their own query,
			// because the expected text marks both as overflowing and printResult stops at the
			// first exception.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Integer","Smallint");
			try {
				System.out.println("select a3 from min_max where a1 = 0 or a1 = 126 or" +
						"\na1 = -126");
				// The padding spaces inside the literal make the SQL one long line; the extra
				// whitespace does not change the query.
				rs = stmt.executeQuery("select a3 from min_max where" +
 			  				"                           a1 = 0 or a1 = 126 or a1 = -126");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a3 from min_max where" +
			     		"                                                                    a1 = -128");
					
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a3 from min_max where" +
		     			"                                                                    a1 = 127");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			
			// The expected lines follow query order: three in-range values, then one overflow
			// message for each of the two single-row queries.
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n0" +
	    			"\n126" +
					"\n-126" +
					"\nOverflow error" +
					"\nOverflow error");
			
			// The Bigint source repeats the Integer pattern on column a4, with the same row split
			// and the same expected output.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Bigint","Smallint");
			try {
				System.out.println("select a4 from min_max where a1 = 0 or a1 = 126 or" +
						"\na1 = -126");
				rs = stmt.executeQuery("select a4 from min_max where" +
 			  				"                           a1 = 0 or a1 = 126 or a1 = -126");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a4 from min_max where" +
		     			"                                                                    a1 = -128");
					
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a4 from min_max where" +
		     			"                                                                    a1 = 127");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n0" +
	    			"\n126" +
					"\n-126" +
					"\nOverflow error" +
					"\nOverflow error");
			
			// The Real source uses column a5 with the same split. The in-range rows are expected
			// to read as 0, 126 and -126.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Real","Smallint");
			try {
				System.out.println("select a5 from min_max where a1 = 0 or a1 = 126 or" +
						"\na1 = -126");
				rs = stmt.executeQuery("select a5 from min_max where" +
 			  				"                           a1 = 0 or a1 = 126 or a1 = -126");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a5 from min_max where" +
		     			"                                                                    a1 = -128");
					
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a5 from min_max where" +
		     			"                                                                    a1 = 127");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n0" +
	    			"\n126" +
					"\n-126" +
					"\nOverflow error" +
					"\nOverflow error");
			
			// The Double source repeats the pattern on column a6.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Double","Smallint");
			try {
				System.out.println("select a6 from min_max where a1 = 0 or a1 = 126 or" +
						"\na1 = -126");
				rs = stmt.executeQuery("select a6 from min_max where" +
 			  				"                           a1 = 0 or a1 = 126 or a1 = -126");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a6 from min_max where a1 = -128");
				rs = stmt.executeQuery("select a6 from min_max where" +
		     			"                                                                    a1 = -128");
					
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a6 from min_max where a1 = 127");
				rs = stmt.executeQuery("select a6 from min_max where" +
		     			"                                                                    a1 = 127");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n0" +
	    			"\n126" +
					"\n-126" +
					"\nOverflow error" +
					"\nOverflow error");
			
			// Numeric cases read table vsnum, keyed by a1. The first query matches two conditions
			// and is expected to give 32766 and -32766. The a7 queries for a1 = 0 and a1 = -128
			// are expected to overflow. The last query reads a5 of the a1 = 0 row, expected as 0.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Numeric","Smallint");
			try {
				System.out.println("select a7 from vsnum where a1 = 127 or a1 = -127");
				rs = stmt.executeQuery("select a7 from vsnum where" +
 			  				"                                                          a1 = 127 or a1 = -127");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a7 from vsnum where a1 = 0");
				rs = stmt.executeQuery("select a7 from vsnum where" +
		     			"                                                                      a1 = 0");
					
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a7 from vsnum where a1 = -128");
				rs = stmt.executeQuery("select a7 from vsnum where" +
		     			"                                                                      a1 = -128");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a5 from vsnum where a1 = 0");
				rs = stmt.executeQuery("select a5 from vsnum where" +
		     			"                                                                      a1 = 0");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n32766" +
	    			"\n-32766" +
					"\nOverflow error" +
					"\nOverflow error" +
					"\n0");
			
			// Bit source, expected as 1, 0 and null. The null line comes from the wasNull branch
			// in printResult, since getShort alone would print 0 for that row.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Bit","Smallint");
			try {
				
				System.out.println("select * from jdbcbit");
				rs = stmt.executeQuery("select * from jdbcbit");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n1" +
	    			"\n0" +
					"\nnull");
			
			// Char source. For the a1 = '1' row, a3 and a4 are expected as 1234 and an overflow.
			// The rows matched by the text values 'demo' and 'testuser' are expected to throw
			// NumberFormatException, since that text cannot be parsed as a number.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Char","Smallint");
			try {
				System.out.println("select a3 from vschar where a1 = '1'");
				rs = stmt.executeQuery("select a3 from vschar where a1 = '1'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vschar where a1 = '1'");
				rs = stmt.executeQuery("select a4 from vschar where a1 = '1'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from vschar where a3 = 'demo'");
				rs = stmt.executeQuery("select a3 from vschar where" +
			     			"                                                                          a3 = 'demo'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vschar where a4 = 'testuser'");
				rs = stmt.executeQuery("select a4 from vschar where" +
		     			"                                                                        a4 = 'testuser'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n1234" +
	    			"\nOverflow error" +
					"\nNumberFormatException" +
					"\nNumberFormatException");
			
			// The Varchar source repeats the Char checks against table vsvrchar, with the same
			// expected output.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Varchar","Smallint");
			try {
				System.out.println("select a3 from vsvrchar where a1 = '1'");
				rs = stmt.executeQuery("select a3 from vsvrchar where" +
			     			"                                                                          a1 = '1'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vsvrchar where a1 = '1'");
				rs = stmt.executeQuery("select a4 from vsvrchar where" +
			     			"                                                                        a1 = '1'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a3 from vsvrchar where a3 = 'demo'");
				rs = stmt.executeQuery("select a3 from vsvrchar where" +
			     			"                                                                     a3 = 'demo'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select a4 from vsvrchar where a4 = 'testuser'");
				rs = stmt.executeQuery("select a4 from vsvrchar where" +
		     			"                                                                a4 = 'testuser'");
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n1234" +
	    			"\nOverflow error" +
					"\nNumberFormatException" +
					"\nNumberFormatException");
			
			// A Date source is expected to be rejected: the query runs, then getShort on the
			// matching row is expected to raise an invalid-conversion exception, which this
			// block's handler prints.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Date","Smallint");
			try {
				System.out.println("select odate from jdbcdate where odate = '01/01/0001'");
		     	rs = stmt.executeQuery("select odate from jdbcdate where odate" +
		     								"                                          = '01/01/0001'");
		     	printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
		     System.out.println("PASS if 'Invalid conversion error' exception is thrown");
		     
			// The Binary source follows the same pattern as Date and expects the same kind of
			// exception.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Binary","Smallint");
			try {
				System.out.println("select obin from jdbcbin where obin = '01'");
		     	rs = stmt.executeQuery("select obin from jdbcbin where obin" +
								"                                          = '01'");
		     	printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
		     System.out.println("PASS if 'Invalid conversion error' exception is thrown");
   			
			// Reached only when nothing escaped to the outer catch. An exception from close is
			// printed there with its stack trace.
			stmt.close();
			con.close();
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Prints every row of rs, one line per row, reading each column by index through getShort and
	 * separating values with tabs; a blank line ends the block. The loop consumes the result set.
	 * An exception from next or getShort leaves the method at once, so later rows of the same
	 * query are not printed.
	 */
	public void printResult(ResultSet rs) throws SQLException{
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd=rs.getMetaData();
		int col=rmd.getColumnCount();
		while(rs.next()){
			for(int i=1;i<=col;i++){
				// getShort returns 0 for SQL NULL, so wasNull must be checked right after it,
				// before any other read from the row. Without that check, the null jdbcbit row
				// would print as 0 and look the same as the second row.
				short output = rs.getShort(i);
				if(rs.wasNull()){
					System.out.print("null\t");
				}else{
					System.out.print(output+"\t");
				}
			}
			System.out.println();
		}
		System.out.println();
	}
	
	/**
	 * Builds the object, which connects, then runs all twelve cases once.
	 */
	public static void main(String[] arg){
		new tst80301().execute();
	}
	
}
