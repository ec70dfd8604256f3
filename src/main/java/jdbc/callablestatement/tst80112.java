/*
 * Checks that DATE values pass correctly through IN, OUT and INOUT stored-procedure parameters.
 * The constructor opens the connection, and execute then runs three cases in order against
 * proc12a, proc12b and proc12c. Each case compares what comes back with a java.sql.Date it builds
 * from a Calendar and reports PASSED or FAILED through Common. Every case has its own try block,
 * so an exception in one case does not stop the cases after it. The connection is closed once all
 * three cases have run.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;

import jdbc.Common.Common;

public class tst80112 {

    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Incremented after each case header is printed, so the three cases are numbered 1, 2 and 3
     * under testNo.
     */
    private int caseNo = 1;
    private int testNo = 80112;
    private Connection con;
    private Statement stmt;

    public tst80112() {
        // Driver class, URL, user name and password are read from indexes 0 to 3 of the shared
        // list, in that order.
        String[] list = Common.getList();

        this.driver = list[0];
        this.url = list[1];
        this.username = list[2];
        this.password = list[3];
        try {
            // Loading the driver class lets it register itself with DriverManager before
            // getConnection looks up a driver for the URL.
            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            System.out.println("connected to database.");

            stmt = con.createStatement();
        } catch (SQLException sql) {
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            // Failure is reported but not thrown, so the object is still built; con then stays
            // null, and each case later reports the exception raised when it is used.
            Common.printStatus("FAILED");
        } catch (Exception e) {
            System.out.println(e);
            Common.printStatus("FAILED");
        }
    }

    public void execute() {

        try {

            ////////// setDate///////
            Common.printTestNo(caseNo++, testNo);
            Common.printTest("CallableStatement", "setDate");
            Common.printTest("For IN parameter");

            try {
                // The IN value is read back from a result set, not from an OUT parameter.
                CallableStatement call = con.prepareCall("CALL proc12a(?)");

                Calendar c = Calendar.getInstance();
                // Year 96 is taken literally, not as 1996, and month index 3 is April because
                // months count from 0. Hour, minute, second and millisecond are cleared, so d
                // holds midnight like a DATE value.
                c.set(96, 3, 4, 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                java.sql.Date d = new java.sql.Date(c.getTimeInMillis());
                call.setDate(1, d);

                ResultSet rs = call.executeQuery();

                // Each returned row gets its own status line; if the procedure returns no rows, no
                // status is printed for this case.
                while (rs.next()) {
                    java.sql.Date j = rs.getDate(1);
                    System.out.println("Result is: " + j);
                    // Date.equals compares the full millisecond value, so d is kept at midnight to
                    // match the returned DATE.
                    if (j.equals(d)) {
                        Common.printStatus("PASSED");
                    } else {
                        Common.printStatus("FAILED");
                    }
                }
            } catch (SQLException sqlex) {
                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");
            } catch (Exception ex) {
                System.out.println(ex);
            }

            ////////// getDate///////
            Common.printTestNo(caseNo++, testNo);
            Common.printTest("CallableStatement", "getDate");
            Common.printTest("For OUT parameter");

            try {
                CallableStatement call = con.prepareCall("CALL proc12b(?)");
                // The OUT parameter must be registered as DATE before execute, or getDate(1) has
                // nothing to read.
                call.registerOutParameter(1, Types.DATE);
                call.execute();

                // If the OUT value is SQL NULL, x is null and the equals call below throws; the
                // generic catch then prints only the exception.
                Date x = call.getDate(1);
                System.out.println("Result is: " + x);

                Calendar c2 = Calendar.getInstance();
                // Same scheme as the IN case: year 98, April 4, at midnight.
                c2.set(98, 3, 4, 0, 0, 0);
                c2.set(Calendar.MILLISECOND, 0);
                Date o = new Date(c2.getTimeInMillis());
                if (x.equals(o)) {
                    Common.printStatus("PASSED");
                } else {
                    Common.printStatus("FAILED");
                }
            } catch (SQLException sqlex) {
                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");
            } catch (Exception ex) {
                System.out.println(ex);
            }

            /////////// setDate, getDate /////////
            Common.printTestNo(caseNo++, testNo);
            Common.printTest("CallableStatement", "setDate");
            Common.printTest("CallableStatement", "getDate");
            Common.printTest("For INOUT parameter");

            try {
                CallableStatement call = con.prepareCall("CALL proc12c(?)");
                
                Calendar c = Calendar.getInstance();
                // Input date: year 47, month index 7 (August), day 15, at midnight.
                c.set(47, 7, 15, 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                Date a = new Date(c.getTimeInMillis());
                call.setDate(1, a);
 
                // Index 1 is both the IN and the OUT parameter, so it is registered after setDate
                // on the same index.
                call.registerOutParameter(1, Types.DATE);
                ResultSet rs = call.executeQuery();

                // Only year, month and day change here, so the cleared time fields stay at
                // midnight. 01 and 00 are octal literals equal to 1 and 0, so k starts as year 1,
                // January 1, a value that differs from a; if the procedure returns no rows, the IN
                // check fails.
                c.set(01, 00, 01);
                Date k = new Date(c.getTimeInMillis());

                // When there are several rows, k keeps the value from the last one.
                while (rs.next()) {    
                    k = rs.getDate(1);
                    System.out.println("Result for IN value: " + k);
                  
                }
                
                  // The OUT value is read from the statement after the result set has been
                  // consumed.
                  Date b = call.getDate(1);
                        System.out.println("Result for OUT value: " + b);
                  
                  // Month index 0 is January, so the expected OUT value is year 48, January 30, at
                  // midnight, as the time fields were cleared above.
                  c.set(48, 00, 30);
                  Date m = new Date(c.getTimeInMillis());
                  
                   // Both the IN echo and the OUT value must match for the case to pass.
                   if ((k.equals(a)) && (b.equals(m)))
                    Common.printStatus("PASSED");
                  else
                    Common.printStatus("FAILED");       

            } catch (SQLException sqlex) {
                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");
            } catch (Exception ex) {
                System.out.println(ex);
            }

            try {
                // Closed only after all three cases have run; a failed close prints its message
                // and nothing else.
                con.close();
            } catch (SQLException se) {
                System.out.println(se.getMessage());
            }

        } catch (Exception e) {
            // Reached only by exceptions thrown outside the per-case try blocks, such as from the
            // Common print calls.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    public static void main(String[] arg) {
        new tst80112().execute();
    }
}
