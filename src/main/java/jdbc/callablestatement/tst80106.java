/*
 * Exercises CallableStatement's BigDecimal binding and retrieval with stored procedures through an
 * IN parameter, an OUT parameter registered as NUMERIC, and an INOUT placeholder. The constructor
 * reads the driver and connection settings from Common.getList and opens one Connection. execute
 * uses it for the three cases in turn and closes it at the end. Unlike the other numeric checks,
 * these cases report no PASSED or FAILED status; each prints the retrieved values next to a line
 * naming the expected text, for a reader to compare.
 */
package jdbc.callablestatement;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
* Positive test cases of CallableStatement's setBigDecimal(), 
* getBigDecimal() and a combination of the two.
**/
public class tst80106
{
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Each printTestNo call uses the current value and then advances it, numbering the cases 1 to
     * 3 under 80106.
     */
    private int caseNo = 1;
    private int testNo = 80106;
    private Connection con;
    private Statement stmt;

    public tst80106() {
	String list[] = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];

	// A failure while loading the driver or connecting prints the message and reports FAILED. con
	// then stays null, so each case in execute throws when it first uses it.
	try { Class.forName(driver);
	    con = DriverManager.getConnection(url,username,password);
	    System.out.println("connected to database.");
	    stmt = con.createStatement();
	}
	catch(SQLException sql)
	{
	    System.out.println (sql.getMessage());
	    System.out.println (sql.getSQLState());
	    System.out.println (sql.getErrorCode());
	    Common.printStatus("FAILED");
	}
	catch(Exception e) { System.out.println(e); Common.printStatus("FAILED"); }
    }

    public void execute()
    {
        try
        {
            Common.printTestNo(caseNo++,testNo);

            Common.printTest("CallableStatement","setBigDecimal");
            Common.printTest("For IN parameter");
            try
                {
                    CallableStatement call =
                     con.prepareCall("CALL proc6a(?)");
                    // The double constructor keeps the exact binary value of the double, which is
                    // not exactly 34.567. The procedure therefore receives the closest double's
                    // full expansion.
                    BigDecimal y = new BigDecimal(34.567);

                    call.setBigDecimal(1,y);
                    ResultSet rs = call.executeQuery();
                    while (rs.next())
                    {  BigDecimal  j =  rs.getBigDecimal(1, 2);
                      System.out.println ("Result is: "+ j) ;
                    }
                // Printed whenever no exception occurs, whatever value came back; only the
                // reader's comparison with the rows above decides the result.
                System.out.println("PASS if 34.56 is printed");
                }catch(SQLException sqlex)
                {
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                   
                }catch(Exception ex)
                    {System.out.println(ex); }

            Common.printTestNo(caseNo++,testNo);

            Common.printTest("CallableStatement","getBigDecimal");
            Common.printTest("For OUT parameter");
            try
                {
                    CallableStatement call =
                    con.prepareCall("CALL proc6b(?)");
                    // NUMERIC is registered before execute so the OUT value can be fetched as a
                    // BigDecimal.
                    call.registerOutParameter(1, java.sql.Types.NUMERIC);
                    call.execute();
                    // Retrieved at scale 2; the expected printout is 2.22.
                    BigDecimal x = call.getBigDecimal(1,2);
                    System.out.println ("Result is: "+ x) ;
		    System.out.println("PASS if 2.22 is printed");
                }catch(SQLException sqlex)
                {
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                  
                }catch(Exception ex)
                    { System.out.println(ex); }

            Common.printTestNo(caseNo++,testNo);
            Common.printTest("CallableStatement","setBigDecimal");
            Common.printTest("CallableStatement","getBigDecimal");
            Common.printTest("For INOUT parameter");
            try
                {
                    CallableStatement call =
                      con.prepareCall("CALL proc6c(?)");
		    // Built from a double, so it carries that double's exact binary expansion of 1.2345
		    // rather than the decimal value itself.
		    BigDecimal z = new BigDecimal(1.2345);

                    call.setBigDecimal(1,z);
                    // Registering the already-bound index as NUMERIC turns it into an INOUT
                    // parameter.
                    call.registerOutParameter(1, java.sql.Types.NUMERIC);
                    ResultSet rs = call.executeQuery();
		    // Replaced by each row's value at scale 3; with no rows the zero value remains.
		    BigDecimal k = new BigDecimal(0.0);
                    while (rs.next())
                    { k = rs.getBigDecimal(1,3);
                      System.out.println ("Result for IN value: "+ k) ;
                    }
                    // Read after the rows are consumed, again at scale 3, so three fractional
                    // digits are compared with the expected 4.444.
                    BigDecimal x = call.getBigDecimal(1,3);
                    System.out.println ("Result for OUT value: "+ x) ;
		    
			System.out.println("PASS if 1.234 and 4.444 is printed");
                }catch(SQLException sqlex)
                {
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                  
                }
            // Closes the connection for all cases, unless a non-SQL exception in the INOUT case
            // has already jumped to the outer handler.
            try
            {
                con.close();
            }catch(SQLException se)
                    { System.out.println(se.getMessage()); }

        }catch(Exception e)
            { System.out.println(e.getMessage()); }
    }

    /**
     * Connecting happens in the constructor; execute then runs the cases once and closes the
     * connection.
     */
    public static void main(String arg[])
    { new tst80106().execute(); }

}
