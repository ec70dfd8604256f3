/*
 * Checks that TIME values pass correctly through IN, OUT and INOUT stored-procedure parameters
 * (proc13a, proc13b, proc13c). Each expected Time is built as a millisecond offset from 1 January
 * 1970 in the local zone, and a case passes when the driver returns exactly that value. Before the
 * cases run, execute works out once whether Eastern time is in daylight saving, and stores a
 * one-hour correction in dstOffset. That correction is applied only to the values that get
 * printed, never to the ones being compared. Each case has its own try block, and the connection
 * is closed at the end.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jdbc.Common.Common;

public class tst80113 {

    private String url;
    private String username;
    private String password;
    private String driver;
    private int caseNo = 1;
    private int testNo = 80113;
    private Connection con;
    private Statement stmt;
    private boolean isDst;
    /**
     * Subtracted from displayed times only; it stays 0 unless isDst is set in execute.
     */
    private int dstOffset = 0;

    public tst80113() {
        String[] list = Common.getList();

        this.driver = list[0];
        this.url = list[1];
        this.username = list[2];
        this.password = list[3];
        try {
            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            System.out.println("connected to database.");

            stmt = con.createStatement();
        } catch (SQLException sql) {
            sql.printStackTrace();
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
            Common.printStatus("FAILED");
        }
    }

    public void execute() {

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
            TimeZone tz = TimeZone.getTimeZone("EST");
            sdf.setTimeZone(tz);
            // The check uses the current instant, so dstOffset depends on the day the test runs,
            // not on the 1970 dates being tested.
            isDst = tz.inDaylightTime(new Date(System.currentTimeMillis()));
            if (isDst) {
                // One hour: 1000 * 60 * 60 = 3,600,000 ms.
                dstOffset = 1000 * 60 * 60;
            }

            ////////// setTime///////
            Common.printTestNo(caseNo++, testNo);
            Common.printTest("CallableStatement", "setTime");
            Common.printTest("For IN parameter");

            try {
                // The braces are JDBC call escape syntax, which the driver turns into its own
                // procedure-call form.
                CallableStatement call = con.prepareCall("{CALL proc13a(?)}");
                // Built in the default zone, so ZONE_OFFSET and DST_OFFSET below are the local
                // offsets on 1 January 1970.
                Calendar cal = new GregorianCalendar(1970, Calendar.JANUARY, 1);
                // Each Time is built from a wall-clock offset in ms, minus the local zone and DST
                // offsets of 1 January 1970, the date a Time carries. Here 12:30:30 is 45,030,000
                // ms; at UTC+5:30 with no DST that gives 45,030,000 - 19,800,000 = 25,230,000.
                Time d = new Time(12 * 60 * 60 * 1000 + 30 * 60 * 1000 + 30 * 1000 - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
                call.setTime(1, d);

                ResultSet rs = call.executeQuery();

                while (rs.next()) {
                    Time j = rs.getTime(1);
                    // The adjusted copy is only printed. With dstOffset 3,600,000, a returned
                    // 13:30:30 prints as 12:30:30, but the check below still uses the unadjusted
                    // j.
                    Time newj = new Time(j.getTime() - dstOffset);
                    System.out.println("Result is: " + newj);
                    // Time.equals compares the full millisecond value, so the returned time must
                    // also fall on the 1970 date that d carries.
                    if (j.equals(d)) {
                        Common.printStatus("PASSED");
                    } else {
                        Common.printStatus("FAILED");
                    }
                }
            } catch (SQLException sqlex) {
                sqlex.printStackTrace();
                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println(ex);
            }

            ////////// getTime///////
            Common.printTestNo(caseNo++, testNo);
            Common.printTest("CallableStatement", "getTime");
            Common.printTest("For OUT parameter");

            try {
                CallableStatement call = con.prepareCall("{CALL proc13b(?)}");
                // The parameter must be registered as TIME before execute so that getTime(1) can
                // read it.
                call.registerOutParameter(1, Types.TIME);
                call.execute();
                Time x = call.getTime(1);
                Time newx = new Time(x.getTime() - dstOffset);

                System.out.println("Result is: " + newx);

                Calendar cal = new GregorianCalendar(1970, Calendar.JANUARY, 1);

                // 06:06:06 is 21,600,000 + 360,000 + 6,000 = 21,966,000 ms, before the local
                // offsets are removed.
                Time o = new Time(6 * 60 * 60 * 1000 + 6 * 60 * 1000 + 6 * 1000 - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
                if (x.equals(o)) {
                    Common.printStatus("PASSED");
                } else {
                    Common.printStatus("FAILED");
                }
            } catch (SQLException sqlex) {
                sqlex.printStackTrace();
                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println(ex);
            }

            /////////// setTime, getTime /////////
            Common.printTestNo(caseNo++, testNo);
            Common.printTest("CallableStatement", "setTime");
            Common.printTest("CallableStatement", "getTime");
            Common.printTest("For INOUT parameter");

            try {
                CallableStatement call = con.prepareCall("{CALL proc13c(?)}");
                Calendar cal = new GregorianCalendar(1970, Calendar.JANUARY, 1);

                // (9 * 3600 + 30 * 60) * 1000 = 34,200,000 ms, that is 09:30:00 local time.
                Time a = new Time((9 * 60 * 60 + 30 * 60) * 1000 - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
                call.setTime(1, a);

                // Registering after setTime makes index 1 both the IN and the OUT parameter.
                call.registerOutParameter(1, Types.TIME);
                ResultSet rs = call.executeQuery();

                // k starts at 0 ms. If no rows come back, the IN check passes only when a is also
                // 0, which happens when the local offset on that date is exactly +9:30.
                Time k = new Time(0);



                // When there are several rows, k keeps the value from the last one.
                while (rs.next()) {
                    k = rs.getTime(1);
                    Time newk = new Time(k.getTime() - dstOffset);

                    System.out.println("Result for IN value: " + newk);

                }

                Time b = call.getTime(1);
                Time newb = new Time(b.getTime() - dstOffset);
                System.out.println("Result for OUT value: " + newb);




                // 12:12:12 is 43,932,000 ms before the offsets are removed; this is the value the
                // OUT side must return.
                Time m = new Time((12 * 60 * 60 + 12 * 60 + 12) * 1000 - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));

                // Both the echoed IN value and the OUT value are compared unadjusted.
                if (k.equals(a) && b.equals(m)) {
                    Common.printStatus("PASSED");
                } else {
                    Common.printStatus("FAILED");
                }

            } catch (SQLException sqlex) {
                sqlex.printStackTrace();
                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println(ex);
            }

            try {
                // Closed only after all three cases have run.
                con.close();
            } catch (SQLException se) {
                se.printStackTrace();
                System.out.println(se.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Entry point: connects, then runs all three cases.
     */
    public static void main(String[] arg) {
        new tst80113().execute();
    }
}
