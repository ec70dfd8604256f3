/*
 * Runs a fixed series of JDBC conversion checks. Each check reads columns of different SQL types
 * through ResultSet.getFloat and prints what came back, followed by the text a person should see.
 * The constructor loads the driver and opens one Connection and one Statement from the settings
 * Common.getList supplies. execute then runs every case in order, sharing that statement and the
 * rs field, and closes both at the end. Each case prints a header through Common, runs one or more
 * queries, hands each ResultSet to one of the two printResult overloads, and then prints the PASS
 * text for comparison. A failing query is printed and skipped, so later cases still run.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70304
 {
   /**
    * Filled from positions 0 to 3 of Common.getList in the constructor: driver class, URL, user
    * and password, in that order.
    */
   private String   url,username,password,driver;
   /**
    * caseNo is post-incremented at every header, so cases are numbered 1, 2, 3 in the order
    * execute runs them, while testNo stays the same for all of them.
    */
   private int      caseNo = 1;
   private int      testNo  = 70304;
   /**
    * One connection and one statement serve every query. rs is overwritten by each executeQuery,
    * which drops the reference to the previous result.
    */
   private Connection con;
   private Statement stmt;
   private ResultSet rs;
   
    
 
    /**
     * If loading the driver or connecting fails, the error and status FAILED are printed but
     * construction still completes, with con and stmt left null.
     */
    public tst70304() {
       String list[] = Common.getList();
       driver   = list[0];
       url      = list[1];
       username = list[2];
       password = list[3];
       try {
           // Loading the driver class by name lets older drivers register with DriverManager
           // before getConnection looks for one that accepts the URL.
           Class.forName(driver);
           con = DriverManager.getConnection(url, username, password);
           System.out.println("connected to database.");
           stmt  = con.createStatement();
        } catch(SQLException sql) {
                   System.out.println(sql.getMessage());
                   System.out.println(sql.getSQLState());
                   System.out.println(sql.getErrorCode());
                   Common.printStatus("FAILED");
                 } catch(Exception e) {
                           System.out.println(e);
                           Common.printStatus("FAILED");
                           }
}

    /**
     * Cases run strictly in sequence on the shared statement. Each query sits in its own try, so
     * an error only skips the printing for that query.
     */
    public void execute() {
        try
        {
        //Conversion to Real Starts here
        Common.printTestNo(caseNo++,testNo);
        Common.printConv("Tinyint","Real");
	        try {
			System.out.println("select a1 from min_max");	
			rs=stmt.executeQuery("select a1 from min_max");
			// The two arrays are paired by index. printResult compares the j-th value read with
			// expectedFloats[j] and, on a match, prints expectedStrings[j]; for example, -128 read
			// back equals new Float(-128), so "-128.0" is printed.
			Float expectedFloats[] = {new Float(-128),new Float(127),
					new Float(0),new Float(126),new Float(-126),
					new Float(1)};
                        String expectedStrings[] = {new String("-128.0"),
                                        new String("127.0"),
                                        new String("0.0"),
                                        new String("126.0"),
                                        new String("-126.0"),
                                        new String("1.0")};
	                printResult(rs,expectedFloats,expectedStrings);	
	        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } 
	        catch (Exception ex) { System.out.println(ex); }
		// The PASS line is printed even when the query above failed; pass or fail is decided by
		// comparing the printed values with this text.
		System.out.println("PASS if data selected is\n-128.0\n127.0\n0.0\n"
				   +"126.0\n-126.0\n1.0");

         Common.printTestNo(caseNo++,testNo);
         Common.printConv("Smallint","Real");
	        try {
			System.out.println("select a2 from min_max");	
			rs=stmt.executeQuery("select a2 from min_max");
			Float expectedFloats[] = {new Float(-32768),new Float(32767),
					new Float(0),new Float(126),new Float(-126),
					new Float(1)};
                        String expectedStrings[] = {new String("-32768.0"),
                                        new String("32767.0"),
                                        new String("0.0"),
                                        new String("126.0"),
                                        new String("-126.0"),
                                        new String("1.0")};
	                printResult(rs,expectedFloats,expectedStrings);	
	        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } 
	        catch (Exception ex) { System.out.println(ex); }
		System.out.println("PASS if data selected is\n-32768.0\n32767.0\n0.0\n"
				   +"126.0\n-126.0\n1.0");

       Common.printTestNo(caseNo++,testNo);
       Common.printConv("Integer","Real");
        try {
			System.out.println("select a3 from min_max");	
			rs=stmt.executeQuery("select a3 from min_max");
			// An int widened to float rounds, so 2147483647 becomes the same float as 2147483648.
			// If the value matches, the exact text "2147483647.0" is printed instead of the
			// float's own form, 2.14748365E9.
			Float expectedFloats[] = {new Float(-2147483648),
					new Float(2147483647),new Float(0),
					new Float(126),new Float(-126),new Float(1)};
                        String expectedStrings[] = {
					new String("-2147483648.0"),
                                        new String("2147483647.0"),
                                        new String("0.0"),
                                        new String("126.0"),
                                        new String("-126.0"),
					new String("1.0")};
                        printResult(rs,expectedFloats,expectedStrings);	
        } catch (SQLException sqlex) {
           	System.out.println(sqlex.getMessage()); 
	       	System.out.println(sqlex.getSQLState()); 
        	System.out.println(sqlex.getErrorCode()); 
        } 
        catch (Exception ex) { System.out.println(ex); }
	System.out.println("PASS if data selected is\n-2147483648.0\n"+
			   "2147483647.0\n0.0\n126.0\n-126.0\n1.0");

        Common.printTestNo(caseNo++,testNo);
        Common.printConv("Bigint","Real");
        try {
			System.out.println("select a4 from min_max");	
			rs=stmt.executeQuery("select a4 from min_max");
			// Long literals also round when converted to float. The extreme bigint values are
			// matched as floats, and the expected strings give the full decimal text.
			Float expectedFloats[] = {
					new Float(-9223372036854775808L),
					new Float(9223372036854775807L),
					new Float(0),new Float(126),
					new Float(-126),new Float(1)};
                String expectedStrings[] = {
			 new String("-9223372036854775808.0"),
			 new String("9223372036854775807.0"),
			 new String("0.0"),new String("126.0"),
			 new String("-126.0"),new String("1.0")};
	        printResult(rs,expectedFloats,expectedStrings);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
		       	System.out.println(sqlex.getSQLState()); 
        		System.out.println(sqlex.getErrorCode()); 
		} catch (Exception ex) { System.out.println(ex); }
	System.out.println("PASS if data selected is\n-9223372036854775808.0\n"
			   +"9223372036854775807.0\n0.0\n126.0\n-126.0\n1.0");

       Common.printTestNo(caseNo++,testNo);
       Common.printConv("Real","Real");
       try {
                        System.out.println("select a5 from min_max ");
                        rs=stmt.executeQuery("select a5 from min_max ");
                        // The double literal is narrowed by the Float constructor to the nearest
                        // float, which is the largest finite float. The expected strings show its
                        // ten-digit decimal form instead of Float.toString's shorter output.
                        Float expectedFloats[] = {new Float(-3.402823466e+38),
                                        new Float(3.402823466e+38),
                                        new Float(0),new Float(126),
                                        new Float(-126), new Float(1)};
                        String expectedStrings[] = {
				new String("-3.402823466E38"),
				new String("3.402823466E38"),
				new String("0.0"),new String("126.0"),
				new String("-126.0"),new String("1.0")};
                        printResult(rs,expectedFloats,expectedStrings);
			} catch (SQLException sqlex) {
				System.out.println(sqlex.getMessage());
					System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			} catch (Exception ex) { System.out.println(ex); }
		System.out.println("PASS if data selected is\n-3.402823466E38\n"
				   +"3.402823466E38\n0.0\n126.0\n-126.0\n1.0");

        Common.printTestNo(caseNo++,testNo);
        Common.printConv("Double","Real");
        // The Double case is split into three queries. Rows where a1 is 0, 126 or -126 hold values
        // that fit in a float and are checked against expectations. The rows where a1 is -128 or
        // 127 are read without expectations, and the PASS text expects an overflow error for them.
        try {
			System.out.println("select a6 from min_max where a1 = 0 or a1 = 126 or\n"
				   +"a1 = -126");	
			// The extra spaces inside the SQL only add whitespace, so the executed query matches
			// the echoed text apart from spacing.
			rs=stmt.executeQuery("select a6 from min_max where "+
				   "                        a1 = 0 or a1 = 126 or a1 = -126");
			Float expectedFloats[] = {new Float(0),new Float(126),
				   new Float(-126)};
			String expectedStrings[] = {
					new String("0.0"),
					new String("126.0"),
					new String("-126.0")};
                        printResult(rs,expectedFloats,expectedStrings);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }
        try {
			System.out.println("select a6 from min_max where a1 = -128");	
			rs=stmt.executeQuery("select a6 from min_max where "+
				   "                                                                   a1 = -128");
                        // The single-argument overload prints whatever getFloat returns, or null.
                        // An exception from getFloat reaches the catches below, which print it.
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }
        try {
			System.out.println("select a6 from min_max where a1 = 127");	
			rs=stmt.executeQuery("select a6 from min_max where "+
				   "                                                                   a1 = 127");
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }
	System.out.println("PASS if data selected is\n0.0\n"
			   +"126.0\n-126.0\nOverflow error\nOverflow error");

       Common.printTestNo(caseNo++,testNo);
       Common.printConv("Numeric","Real");
				  
        try {
			System.out.println("select onum1, onum2 from jdbcnumeric where\n"+
			"onum4 = 200.220");	
			rs=stmt.executeQuery("select onum1, onum2 from "+
				   "                                          jdbcnumeric where onum4 = 200.220  ");
			// One row with two columns. The column loop in printResult advances j once per value,
			// so onum1 uses index 0 and onum2 uses index 1.
			Float expectedFloats[] = {
					new Float(1E32),
					new Float(3434343.454545400000000)};
			String expectedStrings[] = {
				new String("99999999999999999999999999999999"),
				new String("3434343.454545400000000")};
                        printResult(rs,expectedFloats,expectedStrings);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }

     	System.out.println("PASS if data selected is\n99999999999999999999999999999999"+
             "\n3434343.454545400000000");
        // Conversion from Bit to Real
       Common.printTestNo(caseNo++,testNo);
       Common.printConv("Bit","Real");
      
	  try {
			System.out.println("select * from jdbcbit");	
			rs=stmt.executeQuery("select * from jdbcbit");
			Float expectedFloats[] = {
					new Float(1), new Float(0), new Float(0)};
			String expectedStrings[] = {
					new String("1.0"),
					new String("0.0"),
					new String("0.0")};
                        // Rows are printed through the overload that checks wasNull, so a NULL bit
                        // value appears as "null", as the PASS text expects, instead of 0.0.
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }  
     	System.out.println("PASS if data selected is\n1.0\n0.0\nnull");

       Common.printTestNo(caseNo++,testNo);
       Common.printConv("Char","Real");
      
        try {
			System.out.println("select a3 from vschar where a1 = '0'");	
			// Character data holding a number is parsed into a float. 3000000000 prints as 3.0E9,
			// because Float.toString switches to exponent form for magnitudes of 10^7 and above.
			rs=stmt.executeQuery("select a3 from vschar where a1 = '0'");
			Float expectedFloats[] = {new Float(3000000000L) };
			String expectedStrings[] = { new String("3.0E9") };
                        printResult(rs,expectedFloats,expectedStrings);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }  
        // The remaining Char queries have no expectations. For the text values 'demo' and
        // 'testuser', the PASS text expects a NumberFormatException, which the catch(Exception)
        // branch would print through its toString.
        try {
			System.out.println("select a4 from vschar where a1 = '0'");	
			rs=stmt.executeQuery("select a4 from vschar where "+
				   "                                                                          a1 = '0'");
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }  
        try {
			System.out.println("select a3 from vschar where a3 = 'demo'");	
			rs=stmt.executeQuery("select a3 from vschar where "+
				   "                                                                        a3 = 'demo'");
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }  
        try {
			System.out.println("select a4 from vschar where a4 = 'testuser'");	
			rs=stmt.executeQuery("select a4 from vschar where "+
				   "                                                                     a4 = 'testuser'");
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }  
     	System.out.println("PASS if data selected is\n3.0E9"+
        "\nOverflow error"+
        "\nNumberFormatException"+
        "\nNumberFormatException");

       Common.printTestNo(caseNo++,testNo);
       Common.printConv("Varchar","Real");
      
        // Repeats the four Char queries against vsvrchar, with the same expected output.
        try {
			System.out.println("select a3 from vsvrchar where a1 = '0'");	
			rs=stmt.executeQuery("select a3 from vsvrchar where "+
				   "                                                                         a1 = '0'");
			Float expectedFloats[] = {
				new Float(3000000000L) };
			String expectedStrings[] = {
				new String("3.0E9") };
                        printResult(rs,expectedFloats,expectedStrings);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }   
        try {
			System.out.println("select a4 from vsvrchar where a1 = '0'");	
			rs=stmt.executeQuery("select a4 from vsvrchar where "+
				   "                                                                       a1 = '0'");
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }  
        try {
			System.out.println("select a3 from vsvrchar where a3 = 'demo'");	
			rs=stmt.executeQuery("select a3 from vsvrchar where "+
				   "                                                                    a3 = 'demo'");
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }  
        try {
			System.out.println("select a4 from vsvrchar where a4 = 'testuser'");	
			rs=stmt.executeQuery("select a4 from vsvrchar where "+
				   "                                                               a4 = 'testuser'");
                        printResult(rs);	
        } catch (SQLException sqlex) {
	           	System.out.println(sqlex.getMessage()); 
	           	System.out.println(sqlex.getSQLState()); 
	           	System.out.println(sqlex.getErrorCode()); 
	        } catch (Exception ex) { System.out.println(ex); }  
     	System.out.println("PASS if data selected is\n3.0E9"+
        "\nOverflow error"+
        "\nNumberFormatException"+
        "\nNumberFormatException");


        // The statement is closed before its connection. The inner catches absorb query errors, so
        // this point is normally reached. Anything that escapes goes to the outer catch, which
        // prints a stack trace.
        stmt.close();
        con.close();
            
        } catch(Exception e)  {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }  
    }
   
       /**
        * j counts values across all rows and columns, not per row, so the arrays need one entry
        * per value in reading order. If more values are read than there are entries, the index
        * goes out of bounds and the caller's catch prints the exception.
        */
       public void printResult(ResultSet rs,Float[] expectedFloats,String[] expectedStrings)
             throws SQLException {
               System.out.println("The data selected after conversion is:");
               ResultSetMetaData rmd = rs.getMetaData();
               int col = rmd.getColumnCount();
	       int j=0;
               while(rs.next()) {
		       for(int i=1;i<=col;i++) {
				       // getFloat returns 0 for SQL NULL, so a null here prints as 0.0 or matches
				       // an expected 0. Float.equals compares bit patterns, so 0.0 and -0.0
				       // differ.
				       Float colvalue = new Float(rs.getFloat(i));
				       // On a match, the expected text replaces Float.toString. For example, a
				       // value equal to new Float(2147483647) prints as "2147483647.0" instead of
				       // 2.14748365E9.
				       if(colvalue.equals(expectedFloats[j]))
				       		System.out.println(expectedStrings[j]); 
				       else
					       	System.out.println(colvalue);

				       j++;
		       }
		       // Ends each row with a blank line. The extra println after the loop separates this
		       // result from the PASS text that follows.
		       System.out.println();
               }
               System.out.println();
   	 }

       /**
        * Prints each row as tab-separated floats, with no expected values. This is used where the
        * outcome is an exception, a NULL, or output the PASS text alone describes.
        */
       public void printResult(ResultSet rs)
             throws SQLException {
               System.out.println("The data selected after conversion is:");
               ResultSetMetaData rmd = rs.getMetaData();
               int col = rmd.getColumnCount();
               while(rs.next()) {
		       for(int i=1;i<=col;i++) {
				       String colName = rmd.getColumnName(i);
				       // Columns are read by name. With duplicate names, JDBC returns the first
				       // matching column. wasNull must follow getFloat directly, because it
				       // reports on the most recent read.
				       float output = rs.getFloat(colName);
				       if(rs.wasNull())
					       System.out.print("null"+"\t");
				       else
					       System.out.print(output+"\t");
		       }
		       System.out.println();
               }
               System.out.println();
   	 }

        /**
         * Constructs the test, which connects, and then runs every case once in order.
         */
        public static void main(String[] arg) {
            new tst70304().execute();
        }
    }
