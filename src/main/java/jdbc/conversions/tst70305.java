/*
 * Runs a series of JDBC conversion checks that read integer, floating, numeric, bit and character
 * columns from prepared tables through ResultSet.getDouble and print what came back, so a person
 * can compare it with the expected listing printed after each case. The constructor opens one
 * connection and one Statement from the settings returned by Common.getList, and execute then uses
 * them for every query. Each case stores its cursor in the shared rs field and hands it to one of
 * the two printResult overloads. The connection must be opened before execute runs, and execute
 * closes the Statement and connection when it finishes normally.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70305
{
	/**
	 * Connection settings are filled from positions 0 to 3 of the Common.getList array in the
	 * constructor and are not changed afterwards.
	 */
	private String url;
	private String username;
	private String password;
	private String driver;
    /**
     * Incremented once per conversion case, so the ten cases print as numbers 1 to 10 under
     * testNo.
     */
    private int caseNo=1;
    private int testNo=70305;
	private Connection con;
	private Statement stmt;
	/**
	 * Reassigned by every query in execute. Running a new query on the same Statement closes the
	 * previous ResultSet under JDBC rules, so the old cursor needs no explicit close.
	 */
	private ResultSet rs;
	
    /**
     * Loads the driver class, opens the connection and creates the Statement shared by all cases.
     * A failure is printed along with a FAILED status and is not rethrown, so con and stmt stay
     * null in that case.
     */
    public tst70305()
    {
        // The array must hold at least four entries, in the order driver, URL, user, password.
        String list[]= Common.getList();
    	driver = list[0];
    	url = list[1];
    	username = list[2];
    	password = list[3];
    	try
    	{
			// Loading the driver class by name lets it register with DriverManager before
			// getConnection asks for a matching driver.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
        }
        catch(SQLException sql)
        {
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
   
    public void execute()
    {
        // Each case has its own try/catch, so a failed query or comparison prints its error and
        // the remaining cases still run. Only failures outside those blocks, including the final
        // close calls, reach the outer catch.
        try
    	{
			// TINYINT to DOUBLE
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Tinyint","Double");
			try
			{
				System.out.println( "select a1 from min_max");
				rs = stmt.executeQuery("select a1 from min_max");					
				// Expected values are read in row-major order, one entry per column of each row.
				// Each display string in s is printed in place of the fetched value when that
				// value equals the matching t entry.
				Double[] t=new Double[6];
	 			t[0]=new Double(-128);
					t[1]=new Double(127);
					t[2]=new Double(0);
					t[3]=new Double(126);
					t[4]=new Double(-126);
					t[5]=new Double(1);
										
				String[] s=new String[6];
	 			s[0]=new String("-128.0");
					s[1]=new String("127.0");
					s[2]=new String("0.0");
					s[3]=new String("126.0");
					s[4]=new String("-126.0");
					s[5]=new String("1.0");
					printResult( rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		// The listing is printed whether or not the case succeeded, and the comparison is left to
		// the reader.
		System.out.println("PASS if data selected is\n-128.0\n127.0\n0.0\n126.0\n-126.0\n1.0");
			// SMALLINT to DOUBLE
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Smallint","Double");
			try
			{
			    System.out.println( "select a2 from min_max");
		        rs = stmt.executeQuery("select a2 from min_max");					

			Double[] t=new Double[6];
                	t[0]=new Double(-32768);
					t[1]=new Double(32767);
					t[2]=new Double(0);
					t[3]=new Double(126);
					t[4]=new Double(-126);
					t[5]=new Double(1);
					
   				String[] s=new String[6];
                	s[0]=new String("-32768.0");
					s[1]=new String("32767.0");
					s[2]=new String("0.0");
					s[3]=new String("126.0");
					s[4]=new String("-126.0");
					s[5]=new String("1.0");															
					printResult( rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n-32768.0\n32767.0\n0.0\n126.0\n-126.0\n1.0");
			// INT to DOUBLE.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Integer","Double");
			try
			{
				System.out.println( "select a3 from min_max");
	    	    	rs = stmt.executeQuery("select a3 from min_max");					

    				Double[] t=new Double[6];
                	// The int literal -2147483648 widens to a double exactly, so an INT minimum
                	// fetched with getDouble compares equal.
                	t[0]=new Double(-2147483648);
					t[1]=new Double(2147483647);
					t[2]=new Double(0);
					t[3]=new Double(126);
					t[4]=new Double(-126);
					t[5]=new Double(1);										
   				
				String[] s=new String[6];
                	s[0]=new String("-2147483648.0");
					s[1]=new String("2147483647.0");
					s[2]=new String("0.0");
					s[3]=new String("126.0");
					s[4]=new String("-126.0");
					s[5]=new String("1.0");
					printResult( rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n-2147483648.0\n2147483647.0\n0.0\n126.0\n-126.0\n1.0");
			// BIGINT to DOUBLE.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Bigint","Double");
			try
			{
				System.out.println( "select a4 from min_max");
	    	    rs = stmt.executeQuery("select a4 from min_max");					

				Double[] t=new Double[6];
                	// -2^63 is exactly representable. 9223372036854775807.0 has no exact double
                	// and rounds to 2^63, the same double that getDouble gives for the BIGINT
                	// maximum, so both rows match and print their display strings.
                	t[0]=new Double(-9223372036854775808.0);
					t[1]=new Double(9223372036854775807.0);
					t[2]=new Double(0);
					t[3]=new Double(126);
					t[4]=new Double(-126);
					t[5]=new Double(1);																		
				String[] s=new String[6];
                	s[0]=new String("-9223372036854775808.0");
					s[1]=new String("9223372036854775807.0");
					s[2]=new String("0.0");
					s[3]=new String("126.0");
					s[4]=new String("-126.0");
					s[5]=new String("1.0");
					printResult( rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n-9223372036854775808.0\n9223372036854775807.0\n0.0\n126.0\n-126.0\n1.0");
			// REAL to DOUBLE.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Real","Double");
			try
			{
				System.out.println( "select a5 from min_max ");
            	rs = stmt.executeQuery("select a5 from min_max ");		

				Double[] t=new Double[6];
                	// 3.4028234663852886e+38 is Float.MAX_VALUE widened to double, so a REAL
                	// maximum fetched as a double matches exactly.
                	t[0]=new Double(-3.4028234663852886e+38);
					t[1]=new Double(3.4028234663852886e+38);
					t[2]=new Double(0);
					t[3]=new Double(126);
					t[4]=new Double(-126);
					t[5]=new Double(1);																		
				String[] s=new String[6];
                	s[0]=new String("-3.4028234663852886E38");
					s[1]=new String("3.4028234663852886E38");
					s[2]=new String("0.0");
					s[3]=new String("126.0");
					s[4]=new String("-126.0");
					s[5]=new String("1.0");																			
					printResult( rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n-3.4028234663852886E38\n3.4028234663852886E38\n0.0\n126.0\n-126.0\n1.0");
			// DOUBLE to DOUBLE.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Double","Double");
			try
			{
				System.out.println( "select * from doubleval");
				rs = stmt.executeQuery("select * from doubleval");					

				Double[] t=new Double[2];
                	// The comparison uses the double nearest 1.23e100, and on a match the fixed
                	// string in s is printed rather than the value's own formatting.
                	t[0]=new Double(1.23e100);
					t[1]=new Double(-1.23e100);
								
				String[] s=new String[2];
                	s[0]=new String("1.2300000000000001E100");
					s[1]=new String("-1.2300000000000001E100");																			
					printResult( rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n1.2300000000000001E100\n-1.2300000000000001E100");
			// NUMERIC TO DOUBLE
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Numeric","Double");
			try
			{
				System.out.println( "select onum1, onum2 from jdbcnumeric where\nonum4 = 200.220");
				// The SQL differs from the echoed text only in whitespace, which does not change
				// the query.
				rs = stmt.executeQuery("select onum1, onum2 from                                           jdbcnumeric where onum4 = 200.220  ");					

				Double[] t=new Double[2];
                	// 1e32 is expected for a stored value of 32 nines. Doubles near 1e32 are about
                	// 1.8e16 apart, so 10^32 - 1 rounds to the same double as 1e32 and the match
                	// prints the all-nines string.
                	t[0]=new Double(1e32);
					t[1]=new Double(3434343.454545400000000);			
				String[] s=new String[2];
                	s[0]=new String("99999999999999999999999999999999");
					s[1]=new String("3434343.454545400000000");
					printResult( rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n99999999999999999999999999999999\n3434343.454545400000000");
			// BIT TO DOUBLE
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Bit","Double");
			try
			{
				System.out.println( "select * from jdbcbit");
				rs = stmt.executeQuery("select * from jdbcbit");					
				Double[] t=new Double[3];
                	t[0]=new Double(1);
					t[1]=new Double(0);
					t[2]=new Double(0);															
				String[] s=new String[3];
                	s[0]=new String("1.0");
					s[1]=new String("0.0");
					s[2]=new String("0.0");
					// This overload prints the raw doubles and reports SQL NULL as "null", which
					// the third expected row relies on. The other overload would show a NULL as
					// 0.0 because getDouble returns 0 for it.
					printResult(rs);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n1.0\n0.0\nnull");
			// CHAR to DOUBLE.
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Char","Double");
			try
			{
				System.out.println( "select a4 from vschar where a1 = '0'");
				rs = stmt.executeQuery("select a4 from vschar where a1 = '0'");					
				Double[] t=new Double[1];
                	t[0]=new Double(3.4e40);
				
				String[] s=new String[1];
                	s[0]=new String("3.4E40");
					printResult(rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			// Each character query sits in its own try block because the later ones are expected
			// to fail: an overflow for a5 and NumberFormatException for the non-numeric 'alex' and
			// 'jordanb'. A failure in one must not skip the rest.
			try
			{
				System.out.println( "select a5 from vschar where a1 = '0'");
				rs = stmt.executeQuery("select a5 from vschar where                                                                           a1 = '0'");					
				printResult(rs);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println( "select a3 from vschar where a3 = 'alex'");
				rs = stmt.executeQuery("select a3 from vschar where                                                                         a3 = 'alex'");					
				printResult(rs);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println( "select a4 from vschar where a4 = 'jordanb'");
				rs = stmt.executeQuery("select a4 from vschar where                                                                      a4 = 'jordanb'");					
				printResult(rs);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n3.4E40\nOverflow error\nNumberFormatException\nNumberFormatException");
			// VARCHAR to DOUBLE
			Common.printTestNo(caseNo++,testNo);
			Common.printConv("Varchar","Double");
			try
			{
				System.out.println( "select a4 from vsvrchar where a1 = '0'");
				rs = stmt.executeQuery("select a4 from vsvrchar where                                                                          a1 = '0'");					

				Double[] t=new Double[1];
                	t[0]=new Double(3.4e40);
				
				String[] s=new String[1];
                	s[0]=new String("3.4E40");
				printResult(rs,t,s);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println( "select a5 from vsvrchar where a1 = '0'");
				rs = stmt.executeQuery("select a5 from vsvrchar where                                                                        a1 = '0'");					
				printResult(rs);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println( "select a3 from vsvrchar where a3 = 'alex'");
				rs = stmt.executeQuery("select a3 from vsvrchar where                                                                     a3 = 'alex'");					
				printResult(rs);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
			try
			{
				System.out.println( "select a4 from vsvrchar where a4 = 'jordanb'");
				rs = stmt.executeQuery("select a4 from vsvrchar where                                                                a4 = 'jordanb'");					
				printResult(rs);				
			}
			catch(SQLException sqlex)
			{
				System.out.println(sqlex.getMessage());
				System.out.println(sqlex.getSQLState());
				System.out.println(sqlex.getErrorCode());
			}
			catch(Exception ex)
			{
				System.out.println(ex);
			}
		System.out.println("PASS if data selected is\n3.4E40\nOverflow error\nNumberFormatException\nNumberFormatException");
			// Reached only if no exception escaped the individual cases. Otherwise the outer catch
			// prints the stack trace and the resources are left open.
			stmt.close();
			con.close();
    	}
    	catch(Exception e)
    	{
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
    }// end of execute()

    /**
     * Walks every row and column with one flat index j across d and stringvalue, so both arrays
     * need at least rows × columns entries. A shorter array throws ArrayIndexOutOfBoundsException,
     * which the calling case's catch prints. For example, the TINYINT query has 6 rows of 1
     * column, which uses j from 0 to 5.
     */
    public void printResult(ResultSet rs, Double[] d, String[] stringvalue) throws SQLException
	{
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd = rs.getMetaData();
        final int col = rmd.getColumnCount();
		int i;
		int j=0;
		
		while (rs.next())
        {
			for(i= 1; i <= col; i++)
			{
				// getDouble returns 0 for SQL NULL, so a NULL cell is compared as 0.0 here.
				Double colvalue = new Double(rs.getDouble(i));				
				// Double.equals compares bit patterns, so 0.0 and -0.0 count as different, while
				// NaN equals NaN. On a mismatch the actual and expected values are printed
				// separated by a tab.
				if (colvalue.equals(d[j]))
					System.out.println(stringvalue[j]);
				else 
					System.out.println(colvalue + "\t" +                                                                  d[j]);
				// j is advanced inside the column loop, which is what makes the indexing row-major
				// across rows.
				j++;
			}
			System.out.println();
		}
		System.out.println();
	}// end of printResult

	/**
	 * Prints each row's columns on one line, tab-separated, with no expected values. Any
	 * conversion exception from getDouble propagates to the caller, whose catch prints it as the
	 * case's result.
	 */
	public void printResult(ResultSet rs) throws SQLException
	{
		System.out.println("The data selected after conversion is:");
		ResultSetMetaData rmd = rs.getMetaData();
        final int col = rmd.getColumnCount();
		int i;
		while (rs.next())
        {
			for(i= 1; i <= col; i++)
			{
				String  colName= rmd.getColumnName(i);
                // The value is fetched by column name, so when two columns share a name the
                // driver's rule for picking one decides which is read.
                double output = rs.getDouble(colName);
                // wasNull must be checked right after the getDouble call, because it reports on
                // the most recently read column.
                if(rs.wasNull()) System.out.print("null\t");
				else System.out.print(output + "\t");

			}
			System.out.println();
		}
		System.out.println();
	}// end of printResult()

    /**
     * The constructor must run first, because execute uses the connection and Statement it opens.
     */
    public static void main(String[] arg)
    {
		tst70305 obj=new tst70305();
    	obj.execute();
    }
}
