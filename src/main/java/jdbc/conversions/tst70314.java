/*
 * Checks how the JDBC driver returns columns of several source types through getTimestamp,
 * printing the results to the console. The constructor opens one Connection and one Statement from
 * the four settings that Common.getList supplies. execute then runs five numbered cases (Char,
 * Varchar, Time, Date and Timestamp sources) on that shared Statement. Each case prints its query,
 * the values read and the expected lines, which a person compares by eye. Each query has its own
 * try block, so a failing conversion is printed and the next query still runs.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import jdbc.Common.Common;

public class tst70314{
	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Post-incremented at each Common.printTestNo call, so the five cases print as 1 through 5
	 * under testNo.
	 */
	private int caseNo=1;
	private int testNo=70314;
	private Connection con;
	private Statement stmt;
	private  ResultSet rs;
	
	/**
	 * Takes the driver, URL, user and password from entries 0 to 3 of Common.getList, loads the
	 * driver class and connects. Errors are printed with a FAILED status but not rethrown, so con
	 * and stmt can stay null; each later query then reports its own exception.
	 */
	public tst70314() {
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
		
	public void execute() {
		try {
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Char","Timestamp");
			try {
				System.out.println("select otimestamp from jdbcchar_mer where " +
									"\nodate = '1982-10-10'");
				// The executed SQL is one line with a run of spaces where the printed text shows a
				// newline. SQL ignores the extra whitespace, so both forms describe the same
				// query.
				rs = stmt.executeQuery("select otimestamp from jdbcchar_mer" +
	 									"                                                where odate = '1982-10-10'");
	 			printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			try {
				System.out.println("select oint from jdbcchar where oint = '14300'");
				rs = stmt.executeQuery("select oint from jdbcchar" +
			     		"                                                         where oint = '14300'");
					
				printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
			// The expected lines follow query order: the otimestamp value first, then the
			// exception printed by the oint query's handler.
			System.out.println(
	  				"PASS if data selected is" +
	    			"\n1992-12-12 10:10:10.0" +
	    			"\nIllegalArgumentException");
			
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Varchar","Timestamp");
		     try {
		     	System.out.println("select otimestamp from jdbcvchar_mer where " +
									"\nodate = '1982_10-10'");
				rs = stmt.executeQuery("select otimestamp from" +
								         	"                                            jdbcvchar_mer where odate = '1982-10-10'");
		     	printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
         	try {
			  	System.out.println("select oint from jdbcvchar where oint = '14300'");
		     	rs = stmt.executeQuery("select oint from jdbcvchar" +
		     			"                                                         where oint = '14300'");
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
		    			"\n1992-12-12 10:10:10.0" +
		    			"\nIllegalArgumentException");
		  	
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Time","Timestamp");
			try {
				System.out.println("select * from jdbctime");
		     	rs = stmt.executeQuery("select * from jdbctime");
		     	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        		Date current = new Date();
        		String today = formatter.format(current);
        		String str;
        		String sstr;
				int idx ;
		     	while(rs.next())
				{
				  Timestamp ts = rs.getTimestamp(1);
				  // getTimestamp gives null for SQL NULL, and toString on it would throw, so such
				  // a row prints null; this matches the last expected line.
				  if (ts == null) {
				    System.out.println("null");
				    continue;
				  }
				  str = ts.toString();
				  // skip the date part and the separating space, keeping only the time
				  idx = 0 + today.length() + 1;
				  sstr = str.substring(idx);
				  System.out.println(sstr);
				}
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
		     System.out.println("PASS if data selected is" +
		    			"\n01:01:01.0" +
						"\n02:45:00.0" +
						"\n03:00:00.0" +
						"\n09:08:00.0" +
						"\n13:00:00.0" +
						"\n23:59:59.0" +
						"\nnull");
			
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Date","Timestamp");
			try {
				System.out.println("select * from jdbcdate");
		     	rs = stmt.executeQuery("select * from jdbcdate");
		     	printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			}
		     System.out.println("PASS if data selected is" +
		    			"\n1-01-01 00:00:00.0" +
		    			"\n1567-11-12 00:00:00.0" +
						"\n1890-10-10 00:00:00.0" +
						"\n1990-12-25 00:00:00.0" +
						"\n1993-12-31 00:00:00.0" +
						"\n9999-12-31 00:00:00.0" +
						"\nnull");
			
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Timestamp","Timestamp");
			try {
				System.out.println("select ftsmp from test_dt");
		     	rs = stmt.executeQuery("select ftsmp from test_dt");
		  		printResult(rs);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}catch(Exception ex){
				System.out.println(ex);
			 	}
		     System.out.println("PASS if data selected is" +
		    			"\n1999-12-12 12:12:12.0" +
		    			"\n1972-05-09 23:20:12.333" +
						"\n9999-12-31 10:10:10.0");
				
			stmt.close();
			con.close();
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Prints one tab-separated line per row, reading each column by its metadata name through
	 * getTimestamp; a null value prints as null through string concatenation. The loop consumes
	 * rs, and an exception leaves at once to the caller's handler.
	 */
	public void printResult(ResultSet rs) throws SQLException{
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd=rs.getMetaData();
		int col=rmd.getColumnCount();
		while(rs.next()){
			for(int i=1;i<=col;i++){
				String colName=rmd.getColumnName(i);
				System.out.print(rs.getTimestamp(colName)+"\t");
			}
			System.out.println();
		}
		System.out.println();
	}
	
	/**
	 * Builds the object, which connects, then runs every case once.
	 */
	public static void main(String[] arg){
		new tst70314().execute();
	}
}
