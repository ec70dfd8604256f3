/*
 * Checks that CallableStatement passes int values to and from stored procedures in three cases: an
 * IN parameter echoed back in a result set, an OUT parameter read with getInt, and one placeholder
 * used as both IN and OUT. The constructor reads driver and connection settings from Common and
 * opens the shared Connection. execute then runs every case in order on that connection and closes
 * it at the end, so execute can run only once per instance. Each case announces itself through
 * Common, compares what came back with a fixed expected value and reports PASSED or FAILED.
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
* Positive test cases of CallableStatement's setInt(), 
* getInt() and a combination of the two.
**/
public class tst80102
{
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Post-incremented by each printTestNo call in execute, so the three cases are reported as 1,
     * 2 and 3 under test number 80102.
     */
    private int caseNo = 1;
    private int testNo = 80102;
    private Connection con;
    private Statement stmt;

    public tst80102() {
	// Common.getList supplies the settings by position: index 0 is the driver class, 1 the URL, 2
	// the user name and 3 the password.
	String list[] = Common.getList();
	driver = list[0];
	url = list[1];
	username = list[2];
	password = list[3];

	// The driver class is loaded before getConnection so DriverManager can find it. If either step
	// throws, con stays null, FAILED is reported here, and each case in execute then fails on its
	// first use of con.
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
    { try
        {
            Common.printTestNo(caseNo++,testNo);

            Common.printTest("CallableStatement","setInt");
            Common.printTest("For IN parameter");
            // Each case has its own try block, so an error in one case is reported and the next
            // case still runs.
            try
                {
                    CallableStatement call =
                     con.prepareCall("{CALL proc2a(?)}");
                    // Binds 50000 as an IN parameter. executeQuery then expects the procedure to
                    // return a result set, and the check below passes only if its first column
                    // equals that same 50000.
                    call.setInt(1,50000);
                    ResultSet rs = call.executeQuery();
                    // A status is reported once per returned row; if the procedure returns no
                    // rows, this case prints no PASSED or FAILED at all.
                    while (rs.next())
                    { int  j = rs.getInt(1);
                      System.out.println ("Result is: "+ j) ;
                      if(j == 50000) {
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

            Common.printTest("CallableStatement","getInt");
            Common.printTest("For OUT parameter");
            try
                {
                    CallableStatement call =
                    con.prepareCall("{CALL proc2b(?)}");
                    // The OUT parameter is registered with its SQL type before execute so getInt
                    // can read it afterwards. execute is used instead of executeQuery because no
                    // result set is needed here.
                    call.registerOutParameter(1, java.sql.Types.INTEGER);
                    call.execute();
                    int x = call.getInt(1);
                    System.out.println ("Result is: "+ x) ;

		    if(x == 222222) {Common.printStatus("PASSED");} else {Common.printStatus("FAILED");}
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
            Common.printTest("CallableStatement","setInt");
            Common.printTest("CallableStatement","getInt");
            Common.printTest("For INOUT parameter");
            try
                {
                    CallableStatement call =
                      con.prepareCall("{CALL proc2c(?)}");
                    // Setting a value and also registering index 1 as OUT makes the same
                    // placeholder an INOUT parameter: 333333 goes in and the procedure's written
                    // value comes back.
                    call.setInt(1,333333);
                    call.registerOutParameter(1, java.sql.Types.INTEGER);
                    ResultSet rs = call.executeQuery();
		    // k ends as the first column of the last row read; with no rows it stays 0 and the
		    // check below fails.
		    int k = 0;
                    while (rs.next())
                    { k = rs.getInt(1);
                      System.out.println ("Result for IN value: "+ k) ;
                    }
                    // The OUT value is read only after the result set has been fully consumed, the
                    // order drivers need for portable access to output parameters.
                    int x = call.getInt(1);
                    System.out.println ("Result for OUT value: "+ x) ;

		    // Both values must match: 333333 echoed through the result set and 444444 from the OUT
		    // parameter.
		    if(k == 333333 && x == 444444) {Common.printStatus("PASSED");} else {Common.printStatus("FAILED");}
                }catch(SQLException sqlex)
                {
                    sqlex.printStackTrace();                    
                    System.out.println ("Message : "+sqlex.getMessage());   
                    System.out.println ("SQLState: "+sqlex.getSQLState());   
                    System.out.println ("Vendor  : "+sqlex.getErrorCode());
		    System.out.println("FAILED");                  
                }
            // Reached only when the third case ends normally or with an SQLException; any other
            // exception there goes to the outer handler and skips this close.
            try
            {
                con.close();
            }catch(SQLException se)
                    { se.printStackTrace(); System.out.println(se.getMessage()); }

        }catch(Exception e)
            { e.printStackTrace(); System.out.println(e.getMessage()); }
    }

    /**
     * The constructor opens the connection, and execute runs the three cases and then closes it.
     */
    public static void main(String arg[])
    { new tst80102().execute(); }

}
