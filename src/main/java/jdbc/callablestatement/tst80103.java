/*
 * Checks that CallableStatement carries long values into and out of stored procedures through an
 * IN parameter, an OUT parameter and one INOUT placeholder. The constructor takes driver, URL and
 * credentials from Common.getList and opens one Connection. execute uses that connection for all
 * three cases in sequence and closes it afterwards, so a second call on the same instance would
 * find it closed. Each case reports PASSED or FAILED through Common after comparing the returned
 * long with a fixed expected number.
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
* Positive test cases of CallableStatement's setLong(), 
* getLong() and a combination of the two.
**/
public class tst80103
{
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Each printTestNo call in execute takes the current value and then increments it, numbering
     * the cases 1 to 3 under 80103.
     */
    private int caseNo = 1;
    private int testNo = 80103;
    private Connection con;
    private Statement stmt;

    public tst80103() {
	String list[] = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];

	// Loading the driver class first lets DriverManager resolve the URL. On failure con is left
	// null and FAILED is reported, and the cases in execute then fail when they first touch con.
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

            Common.printTest("CallableStatement","setLong");
            Common.printTest("For IN parameter");
            // Every case is wrapped separately, so an exception in one is printed and the
            // following case still runs.
            try
                {
                    CallableStatement call =
                     con.prepareCall("{CALL proc3a(?)}");
                    // The int literal 123456789 widens to long for setLong. The comparison below
                    // widens it the same way, so the check is exact.
                    call.setLong(1,123456789);
                    ResultSet rs = call.executeQuery();
                    // PASSED or FAILED is printed once per row, and nothing is printed for this
                    // case if the procedure returns an empty result set.
                    while (rs.next())
                    { long  j = rs.getLong(1);
                      System.out.println ("Result is: "+ j) ;
                      if(j == 123456789) {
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

            Common.printTest("CallableStatement","getLong");
            Common.printTest("For OUT parameter");
            try
                {
                    CallableStatement call =
                    con.prepareCall("{CALL proc3b(?)}");

                    // BIGINT is the SQL type that maps to a Java long. It has to be registered
                    // before execute, which is used here because only the OUT value is read.
                    call.registerOutParameter(1, java.sql.Types.BIGINT);
                    call.execute();
                    long x = call.getLong(1);
                    System.out.println ("Result is: "+ x) ;

		    if(x == 222222222) {Common.printStatus("PASSED");} else {Common.printStatus("FAILED");}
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
            Common.printTest("CallableStatement","setLong");
            Common.printTest("CallableStatement","getLong");
            Common.printTest("For INOUT parameter");
            try
                {
                    // The escape braces let the driver translate the call into the database's
                    // native syntax.
                    CallableStatement call =
                      con.prepareCall("{CALL proc3c(?)}");
                    // Binding 333333333 and then registering the same index as OUT makes it an
                    // INOUT parameter.
                    call.setLong(1,333333333);
                    call.registerOutParameter(1, java.sql.Types.BIGINT);
                    ResultSet rs = call.executeQuery();
		    // Holds the first column of the last row seen; if no row arrives it remains 0, so the
		    // IN check cannot pass.
		    long k = 0;
                    while (rs.next())
                    { k = rs.getLong(1);
                      System.out.println ("Result for IN value: "+ k) ;
                    }
                    // The result set is drained before the OUT parameter is read, since drivers
                    // may not expose output values until results are processed.
                    long x = call.getLong(1);
                    System.out.println ("Result for OUT value: "+ x) ;

		    // Passes only when the echoed IN value is 333333333 and the OUT value is 444444444.
		    if(k == 333333333 && x == 444444444) {Common.printStatus("PASSED");} else {Common.printStatus("FAILED");}
                }catch(SQLException sqlex)
                {
                    sqlex.printStackTrace();                    
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                  
                }
            // Closes the connection shared by all three cases. An exception other than
            // SQLException in the INOUT case is caught only by the outer handler, which skips this
            // step.
            try
            {
                con.close();
            }catch(SQLException se)
                    { se.printStackTrace(); System.out.println(se.getMessage()); }

        }catch(Exception e)
            { e.printStackTrace(); System.out.println(e.getMessage()); }
    }

    /**
     * Builds the test, which connects in its constructor, then runs all cases once.
     */
    public static void main(String arg[])
    { new tst80103().execute(); }

}
