/*
 * Checks that CallableStatement carries double values to and from stored procedures through an IN
 * parameter read back from a result set, an OUT parameter registered as DOUBLE, and a single INOUT
 * placeholder. The constructor builds the connection from the settings Common.getList returns.
 * execute runs all three cases on that connection in a fixed order and then closes it, so the
 * instance serves one run. Each case boxes the returned double into a Double, compares it with an
 * expected Double and reports PASSED or FAILED via Common.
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
* Positive test cases of CallableStatement's setDouble(), 
* getDouble() and a combination of the two.
**/
public class tst80105
{
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Used and then incremented by each printTestNo call, so the cases appear as 1, 2 and 3 under
     * test 80105.
     */
    private int caseNo = 1;
    private int testNo = 80105;
    private Connection con;
    private Statement stmt;

    public tst80105() {
	String list[] = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];

	// The driver class is loaded before connecting so DriverManager recognises the URL. An
	// exception here leaves con null after FAILED is reported, and the cases in execute then fail
	// on con.
	try { Class.forName(driver);
	    con = DriverManager.getConnection(url,username,password);
	    System.out.println("connected to database.");
	    stmt = con.createStatement();
	}
	catch(SQLException sql)
	{
	    sql.printStackTrace();
	    System.out.println (sql.getMessage());
	    System.out.println (sql.getSQLState());
	    System.out.println (sql.getErrorCode());
	    Common.printStatus("FAILED");
	}
	catch(Exception e) { e.printStackTrace(); System.out.println(e); Common.printStatus("FAILED");}
    }

    public void execute()
    {
        try
        {
            Common.printTestNo(caseNo++,testNo);

            Common.printTest("CallableStatement","setDouble");
            Common.printTest("For IN parameter");
            // Wrapping each case in its own try lets a failing case print its error without
            // stopping the next one.
            try
                {
                    CallableStatement call =
                     con.prepareCall("{CALL proc5a(?)}");
                    // This value is beyond float range, so a DOUBLE column is needed.
                    call.setDouble(1,3.4e80);
                    ResultSet rs = call.executeQuery();
                    // A status line is printed per returned row, and none at all when the
                    // procedure returns no rows.
                    while (rs.next())
                    { Double  j = new Double(rs.getDouble(1));
                      System.out.println ("Result is: "+ j) ;
                      // Double.equals compares the exact bit patterns, so the check passes only if
                      // 3.4e80 comes back unchanged.
                      if(j.equals(new Double(3.4e80) )) {
                      Common.printStatus("PASSED");
                      } else Common.printStatus("FAILED");
                    }
                }catch(SQLException sqlex)
                {
                    sqlex.printStackTrace();
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                   
                }catch(Exception ex)
                    { ex.printStackTrace();
                      System.out.println(ex); }

            Common.printTestNo(caseNo++,testNo);

            Common.printTest("CallableStatement","getDouble");
            Common.printTest("For OUT parameter");
            try
                {
                    CallableStatement call =
                    con.prepareCall("{CALL proc5b(?)}");

                    // DOUBLE matches Java double. The OUT parameter must be registered before
                    // execute, which is used because no result set is expected.
                    call.registerOutParameter(1, java.sql.Types.DOUBLE);
                    call.execute();
                    Double x = new Double(call.getDouble(1));
                    System.out.println ("Result is: "+ x) ;

		    // 2.2e22 is the value this case expects in the OUT parameter.
		    if(x.equals(new Double(2.2e22))) {Common.printStatus("PASSED");} else {Common.printStatus("FAILED");}
                }catch(SQLException sqlex)
                {
                    sqlex.printStackTrace();                
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                  
                }catch(Exception ex)
                    {ex.printStackTrace(); System.out.println(ex);}

            Common.printTestNo(caseNo++,testNo);
            Common.printTest("CallableStatement","setDouble");
            Common.printTest("CallableStatement","getDouble");
            Common.printTest("For INOUT parameter");
            try
                {
                    CallableStatement call =
                      con.prepareCall("{CALL proc5c(?)}");
                    // 3.33e93 lies far outside float range as well; binding it and then
                    // registering index 1 as DOUBLE makes the placeholder INOUT.
                    call.setDouble(1,3.33e93);
                    call.registerOutParameter(1, java.sql.Types.DOUBLE);
                    ResultSet rs = call.executeQuery();
		    // Overwritten by each row's first column; if the result set is empty it stays 0.0 and
		    // the IN check fails.
		    Double k = new Double(0.0);
                    while (rs.next())
                    { k = new Double(rs.getDouble(1));
                      System.out.println ("Result for IN value: "+ k) ;
                    }
                    // The OUT value is taken only after every row has been read, because drivers
                    // may hold output parameters until results are processed.
                    Double x = new Double(call.getDouble(1));
                    System.out.println ("Result for OUT value: "+ x) ;

		    // Both must hold: 3.33e93 echoed through the result set and 4.44e44 returned in the
		    // OUT parameter.
		    if(k.equals(new Double(3.33e93)) && x.equals(new Double(4.44e44))) {Common.printStatus("PASSED");} else {Common.printStatus("FAILED");}
                }catch(SQLException sqlex)
                {
                    sqlex.printStackTrace();                    
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                  
                }
            // Closes the connection used by all three cases. It is skipped if the INOUT case
            // throws anything other than SQLException, because that case has no general catch.
            try
            {
                con.close();
            }catch(SQLException se)
                    { se.printStackTrace(); System.out.println(se.getMessage()); }

        }catch(Exception e)
            { e.printStackTrace(); System.out.println(e.getMessage()); }
    }

    /**
     * Runs the test once: the constructor connects and execute performs the cases and closes the
     * connection.
     */
    public static void main(String arg[])
    { new tst80105().execute(); }

}
