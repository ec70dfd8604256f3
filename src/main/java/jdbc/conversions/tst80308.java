/*
 * Runs a numbered series of JDBC checks that read columns of many SQL types through
 * ResultSet.getString and print each result next to the rows a person should see, labelling every
 * case as a conversion to Char. The constructor loads the driver and opens one Connection and one
 * Statement from the four settings that Common.getList returns. execute reuses that Statement for
 * every query, passes each ResultSet to printResult, and closes the Statement and Connection at
 * the end. The caseNo counter and the shared rs field carry state from case to case, so the cases
 * run in the order written. Nothing is compared automatically; pass or fail is judged by reading
 * the printed output.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80308 {

   	private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Advanced by post-increment in each printTestNo call, so the first case prints as 1 and the
     * counter then holds 2.
     */
    private int caseNo = 1;
	private int testNo = 80308;
    /**
     * con and stmt are set only when the constructor connects; otherwise they stay null and each
     * query in execute lands in its inner catch for Exception.
     */
    private Connection con;
    private Statement stmt;
    /**
     * Overwritten by every query without an explicit close; under JDBC, running the Statement
     * again closes its open ResultSet, so only the last one stays open until stmt.close.
     */
    private ResultSet rs;

    public tst80308() {

    // The list is read by position: 0 driver class, 1 URL, 2 user name, 3 password. A list with
    // fewer than four entries throws ArrayIndexOutOfBoundsException here, outside the try.
    String[] list = Common.getList();
   	
   	driver	 =	list[0];
   	url 	 =	list[1];
   	username =  list[2];
   	password = 	list[3]; 
        
        try {
            // Loading the driver class lets it register with DriverManager before getConnection
            // looks for a driver that accepts the URL.
            Class.forName(driver);
            con = DriverManager.getConnection(url, username,password);
            System.out.println("connected to database.");
            stmt = con.createStatement();
        } catch(SQLException sql) {
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            // The failure is printed but not rethrown, so the object is still built, with whatever
            // of con and stmt was not set left null.
            Common.printStatus("FAILED");
        } catch(Exception e) {
            System.out.println(e);
            Common.printStatus("FAILED");
        }
    }

    //Reads each column type with getString and prints the expected values
    public void execute() {
		
	    // Each case follows one pattern: print the case number and conversion label, echo the SQL,
	    // run it, print the rows, then print the expected rows. An error in one case is printed
	    // and the next case still runs.
	    try {
	    	Common.printTestNo(caseNo++,testNo);//1
	    	Common.printConv("Tinyint","Char");
	    						
	    	try {
	    		System.out.println("select a1 from min_max");	    		
	    		rs = stmt.executeQuery("select a1 from min_max");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				// Prints the message, SQL state and vendor error code, in that order, for a failed
				// query.
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}
	    	
	    	// The expected rows start with the TINYINT range ends -128 and 127, followed by 0,
	    	// 126, -126 and 1; each printed row is matched against this list line by line.
	    	System.out.println("PASS if data selected is\n-128\n127\n0\n126\n-126\n1");
	    	
	    	Common.printTestNo(caseNo++,testNo);//2
	    	Common.printConv("Smallint","Char"); 	
	    			    				
	    	try {
	    		System.out.println("select a2 from min_max");	    		
	    		rs = stmt.executeQuery("select a2 from min_max");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}
	    	
	    	System.out.println("PASS if data selected is\n-32768\n32767\n0\n126\n-126\n1");
	    	
	    	Common.printTestNo(caseNo++,testNo);//3
	    	Common.printConv("Integer","Char");  	
	    				
	    	try {
	    		System.out.println("select a3 from min_max");	    		
	    		// The trailing space after the table name does not change the query; the echoed
	    		// text above omits it.
	    		rs = stmt.executeQuery("select a3 from min_max ");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	    
	    	
	    	System.out.println("PASS if data selected is\n-2147483648\n2147483647\n0\n126\n-126\n1");
	    	
	    	Common.printTestNo(caseNo++,testNo);//4
	    	Common.printConv("Bigint","Char");  	
	    	
	    	try {
	    		System.out.println("select a4 from min_max");	    		
	    		rs = stmt.executeQuery("select a4 from min_max");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	    			    				
	    	
	    	// The first two expected values equal Long.MIN_VALUE and Long.MAX_VALUE, the BIGINT
	    	// range ends.
	    	System.out.println("PASS if data selected is\n-9223372036854775808\n9223372036854775807\n0\n126\n-126\n1");
	    	
	    	Common.printTestNo(caseNo++,testNo);//5	    	
	    	Common.printConv("Real","Char");
	    				
	    	try {
	    		System.out.println("select a5 from min_max");	    		
	    		rs = stmt.executeQuery("select a5 from min_max");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	
	    	
	    	// The range ends are written as Java prints the largest float, 3.4028235E38, with a
	    	// sign for the minimum.
	    	System.out.println("PASS if data selected is\n-3.4028235E38\n3.4028235E38\n0\n126\n-126\n1");
	    	
	    	// Case 6 prints only its number and runs no query, so the Numeric case below is
	    	// numbered 7.
	    	Common.printTestNo(caseNo++,testNo);//6
	    	
	    	Common.printTestNo(caseNo++,testNo);//7
	    	Common.printConv("Numeric","Char");

		        try {
		    		System.out.println("select a5 from vsnum");	    		
		    		rs = stmt.executeQuery("select a5 from vsnum");
		    		printResult(rs);
		    	} catch(SQLException sqlex) {
					System.out.println(sqlex.getMessage());
					System.out.println(sqlex.getSQLState());
					System.out.println(sqlex.getErrorCode());
		    	} catch(Exception ex) {
					System.out.println(ex);
		    	}	    	
		        
		    	System.out.println("PASS if data selected is\n4322.34\n-4322.34\n-4322.34\n0.00\n1.00");	        			    						       
	    	
	    	Common.printTestNo(caseNo++,testNo);//8
	    	Common.printConv("Bit","Char"); 
	    	
	    	try {
	    		System.out.println("select * from jdbcbit");	    		
	    		// Selects every column, so printResult prints all columns of each row separated by
	    		// tabs.
	    		rs = stmt.executeQuery("select * from jdbcbit");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}				        	
	    	
	    	// The expected null comes from printResult: getString returns null for an SQL NULL,
	    	// and string concatenation prints it as the text null.
	    	System.out.println("PASS if data selected is\n1\n0\nnull");
	    	
	    	Common.printTestNo(caseNo++,testNo);//9
	    	Common.printConv("Char","Char");
	    	
	    	try {
	    		System.out.println("select a4 from vschar");	    		
	    		rs = stmt.executeQuery("select a4 from vschar");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	 
	    	
	    	// No ORDER BY is given, so the database decides the row order; the expected order here
	    	// puts testuser before 1234.567.
	    	System.out.println("PASS if data selected is\n12345678\nabcdefgh\n1234abcd\ntestuser\n1234.567\n3.4E+40");
	    	
	    	Common.printTestNo(caseNo++,testNo);//10
	    	Common.printConv("Varchar","Char");
	    	
	    	try {
	    		System.out.println("select a4 from vsvrchar");	    		
	    		rs = stmt.executeQuery("select a4 from vsvrchar");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	
	    	
	    	System.out.println("PASS if data selected is\n12345678\nabcdefgh\n1234abcd\n1234.567\ntestuser\n3.4E+40");
	     	
	    	Common.printTestNo(caseNo++,testNo);//11
	    	Common.printConv("Binary","Char");
	    	
	    	try {
	    		System.out.println("select fbin from testbin");	    		
	    		rs = stmt.executeQuery("select fbin from testbin");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	
	    	
	    	// The same text is expected from the varbinary column of testbin in the next case.
	    	System.out.println("PASS if data selected is\n68656C6C6F");
	    	
	    	Common.printTestNo(caseNo++,testNo);//12
	    	Common.printConv("Varbinary","Char");
	    	
	    	try {
	    		System.out.println("select fvbin from testbin");	    		
	    		rs = stmt.executeQuery("select fvbin from testbin");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	
	    	
	    	System.out.println("PASS if data selected is\n68656C6C6F");
	    	
	    	Common.printTestNo(caseNo++,testNo);//13
	    	Common.printConv("Date","Char"); 	
	    	
	    	try {
	    		System.out.println("select * from jdbcdate");	    		
	    		rs = stmt.executeQuery("select * from jdbcdate");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	
	    	
	    	// The expected dates cover the four-digit year range from 0001-01-01 to 9999-12-31 in
	    	// yyyy-mm-dd form, then a NULL row.
	    	System.out.println("PASS if data selected is\n0001-01-01\n1567-11-12\n1890-10-10\n1990-12-25\n1993-12-31\n9999-12-31\nnull");
	    	
	    	Common.printTestNo(caseNo++,testNo);//14
	    	Common.printConv("Time","Char"); 
	    	
	    	try {
	    		System.out.println("select * from jdbctime");	    		
	    		rs = stmt.executeQuery("select * from jdbctime");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}	
	    	
	    	System.out.println("PASS if data selected is\n01:01:01\n02:45:00\n03:00:00\n09:08:00\n13:00:00\n23:59:59\nnull");
	    	
	    	Common.printTestNo(caseNo++,testNo);//15	    	
	    	Common.printConv("Timestamp","Char"); 
	    	
	    	try {
	    		System.out.println("select ftsmp from test_dt");	    		
	    		rs = stmt.executeQuery("select ftsmp from test_dt");
	    		printResult(rs);
	    	} catch(SQLException sqlex) {
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
	    	} catch(Exception ex) {
				System.out.println(ex);
	    	}
	    	
	    	// The timestamps are expected with three fractional digits, as in .333 for the second
	    	// row.
	    	System.out.println("PASS if data selected is\n1999-12-12 12:12:12.000\n1972-05-09 23:20:12.333\n9999-12-31 10:10:10.000");
	    	
	        // Reached after the last case. When the constructor failed, stmt is null, so this call
	        // throws NullPointerException and the outer catch prints it.
	        stmt.close();
	        con.close();
	     } catch(Exception e) {
	     	e.printStackTrace();
	        System.out.println(e.getMessage());		    
	     }
	}
	    	        
	/**
	 * Reads the column count from the metadata once, then prints every column of each row by
	 * getString, each followed by a tab, with a newline per row and one blank line at the end. An
	 * empty result prints only the heading and the blank line. A SQLException goes back to the
	 * calling case's catch.
	 */
	public void printResult(ResultSet rs) throws SQLException{
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd = rs.getMetaData();
		int col = rmd.getColumnCount();
		while(rs.next()){
			// JDBC column indexes start at 1, so i runs from 1 to col inclusive; for two columns a
			// row prints as v1, tab, v2, tab.
			for(int i = 1; i<=col; i++) {
				System.out.print(rs.getString(i)+"\t");
			}
			System.out.println();
		}		
		System.out.println();
	}

    public static void main(String[] arg)
    {
        // Builds the object, which connects, then runs every case; the arguments are not used.
        new tst80308().execute();
    }

}
