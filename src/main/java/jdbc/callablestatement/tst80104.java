/*
 * Checks that CallableStatement passes float values to and from stored procedures, covering an IN
 * parameter returned in a result set, an OUT parameter of SQL type REAL, and an INOUT placeholder.
 * The constructor loads the driver named by Common.getList and opens one Connection. execute runs
 * the three cases in order on that connection and then closes it. Each case converts the returned
 * float to a Float and compares it with an expected Float before reporting PASSED or FAILED
 * through Common.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
* Positive test cases of CallableStatement's setFloat(), 
* getFloat() and a combination of the two.
**/
public class tst80104
{
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Increments once per printTestNo call, giving the cases numbers 1, 2 and 3 under test 80104.
     */
    private int caseNo = 1;
    private int testNo = 80104;
    private Connection con;
    private Statement stmt;

    public tst80104() {
	String list[] = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];

	// If loading the driver or connecting throws, only the message is printed and FAILED is
	// reported. con stays null, so each case in execute then throws on its first use of it.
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

            Common.printTest("CallableStatement","setFloat");
            Common.printTest("For IN parameter");
            try
                {
                    CallableStatement call =
                     con.prepareCall("CALL proc4a(?)");
                    // The cast narrows the double literal 3.4e30 to float, which is within float
                    // range.
                    call.setFloat(1,(float)3.4e30);
                    ResultSet rs = call.executeQuery();
                    // A status line is printed for each row; an empty result set leaves this case
                    // with no status.
                    while (rs.next())
                    { Float  j = new Float(rs.getFloat(1));
                      System.out.println ("Result is: "+ j) ;
                      // new Float(3.4e30) goes through the double constructor, which narrows in
                      // the same way as the cast above. Float.equals then compares exact bit
                      // patterns, so only an unchanged round trip passes.
                      if(j.equals(new Float(3.4e30) )) {
                      Common.printStatus("PASSED");
                      } else Common.printStatus("FAILED");
                    }
                }catch(SQLException sqlex)
                {
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                   
                }catch(Exception ex)
                    { System.out.println(ex); }

            Common.printTestNo(caseNo++,testNo);

            Common.printTest("CallableStatement","getFloat");
            Common.printTest("For OUT parameter");
            try
                {
                    CallableStatement call =
                    con.prepareCall("CALL proc4b(?)");
                    // REAL is the SQL type matching a Java float. It is registered before execute
                    // so getFloat can read the OUT value.
                    call.registerOutParameter(1, java.sql.Types.REAL);
                    call.execute();
                    Float x = new Float(call.getFloat(1));
                    System.out.println ("Result is: "+ x) ;

		    // The expected value 2.2e22 is narrowed to float by the Float constructor, matching
		    // what getFloat returns.
		    if(x.equals(new Float(2.2e22))) {Common.printStatus("PASSED");} else {Common.printStatus("FAILED");}
                }catch(SQLException sqlex)
                {
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                  
                }catch(Exception ex)
                    {System.out.println(ex); }

            Common.printTestNo(caseNo++,testNo);
            Common.printTest("CallableStatement","setFloat");
            Common.printTest("CallableStatement","getFloat");
            Common.printTest("For INOUT parameter");
            try
                {
                    CallableStatement call =
                      con.prepareCall("CALL proc4c(?)");
                    // Setting 3.33e33 (narrowed to float) and registering the same index as REAL
                    // turns the placeholder into an INOUT parameter.
                    call.setFloat(1,(float)3.33e33);
                    call.registerOutParameter(1, java.sql.Types.REAL);
                    ResultSet rs = call.executeQuery();
		    // Replaced by each row's first column, so without rows it keeps 0 and the IN check
		    // fails.
		    Float k = new Float(0);
                    while (rs.next())
                    { k = new Float(rs.getFloat(1));
                      System.out.println ("Result for IN value: "+ k) ;
                    }
                    // Read after the result set is exhausted, the order drivers need before output
                    // parameters are available.
                    Float x = new Float(call.getFloat(1));
                    System.out.println ("Result for OUT value: "+ x) ;

		    // Requires both the echoed 3.33e33 and an OUT value of 44400.0, which a float holds
		    // exactly.
		    if(k.equals(new Float(3.33e33)) && x.equals(new Float(44400.0))) {Common.printStatus("PASSED");} else {Common.printStatus("FAILED");}
                }catch(SQLException sqlex)
                {
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                  
                }
            // The shared connection is closed here unless a non-SQL exception in the INOUT case
            // has already sent control to the outer handler.
            try
            {
                con.close();
            }catch(SQLException se)
                    { System.out.println(se.getMessage()); }

        }catch(Exception e)
            { System.out.println(e.getMessage()); }
    }

    /**
     * The constructor connects and execute runs every case before closing the connection.
     */
    public static void main(String arg[])
    { new tst80104().execute(); }

}
