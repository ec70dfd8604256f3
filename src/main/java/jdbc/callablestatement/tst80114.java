/*
 * Checks that TIMESTAMP values, including milliseconds, pass correctly through IN, OUT and INOUT
 * stored-procedure parameters (proc14a, proc14b, proc14c). Expected values come from
 * Calendar.getInstance with the date and time fields set explicitly. Any field that is not set
 * keeps the value it had at the current moment. A case prints PASSED only when Timestamp.equals
 * matches the returned value exactly. The connection is opened in the constructor and closed after
 * the third case.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import jdbc.Common.Common;

public class tst80114 {

    private String url;
    private String username;
    private String password;
    private String driver;
    private int caseNo = 1;
    private int testNo = 80114;
    private Connection con;
    private Statement stmt;

    public tst80114() {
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
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception e) {
            System.out.println(e);
            Common.printStatus("FAILED");
        }
    }

    public void execute() {

        try {
           
        //setTimeStamp

             Common.printTestNo(caseNo++,testNo);
             Common.printTest("CallableStatement","setTimestamp");
             Common.printTest("For IN parameter");

        try
        {
            CallableStatement call = con.prepareCall("CALL proc14a(?)");
            
            Calendar c = Calendar.getInstance();
            // Year 98 taken literally, month index 3 (April), day 3, 12:30:30; the milliseconds
            // are fixed to 555 on the next line.
            c.set(98,3,3,12,30,30);
            c.set(Calendar.MILLISECOND, 555);
            // c is not changed after this point, so the comparison below rebuilds exactly the same
            // instant.
            call.setTimestamp(1, new Timestamp(c.getTimeInMillis()));
            
            ResultSet rs = call.executeQuery();

            while (rs.next())
            {
              Timestamp j = rs.getTimestamp(1);       
              System.out.println("Result is: "+ j);
             
              // Timestamp.equals checks both the milliseconds and the nanos. The 555 ms fraction
              // becomes 555,000,000 nanos, so the returned value must keep its fraction to pass.
              if(j.equals(new Timestamp(c.getTimeInMillis())))
                   
                  Common.printStatus("PASSED");
              else
                  Common.printStatus("FAILED");
            }
        }
        catch(SQLException sqlex)
        {
            System.out.println("Message : " + sqlex.getMessage()); 
            System.out.println("SQLState: " + sqlex.getSQLState()); 
            System.out.println("Vendor  : " + sqlex.getErrorCode()); 
            System.out.println("FAILED");      
        }
        catch(Exception ex)
        {
            System.out.println(ex);
            }
        
        //getTimestamp
            Common.printTestNo(caseNo++,testNo);
            Common.printTest("CallableStatement","getTimestamp");
            Common.printTest("For OUT parameter");

        try
        {
            CallableStatement call = con.prepareCall("CALL proc14b(?)");
            // The parameter must be registered as TIMESTAMP before execute so that getTimestamp(1)
            // can read it.
            call.registerOutParameter(1, Types.TIMESTAMP);
            call.execute();

            Timestamp x = call.getTimestamp(1);       
            System.out.println("Result is: "+ x);

            Calendar c2 = Calendar.getInstance();
            // The leading-zero literals are octal, but each is equal to 6: year 6, month index 6
            // (July), day 6, 06:06:06, with 666 ms set next.
            c2.set(06,06,06,06,06,06);
            c2.set(Calendar.MILLISECOND, 666);
            if(x.equals(new Timestamp(c2.getTimeInMillis())))
                 Common.printStatus("PASSED");
            else
                 Common.printStatus("FAILED");
        }         
         
        catch(SQLException sqlex)
        {
            System.out.println("Message : " + sqlex.getMessage()); 
            System.out.println("SQLState: " + sqlex.getSQLState()); 
            System.out.println("Vendor  : " + sqlex.getErrorCode()); 
            System.out.println("FAILED");      
        }
        catch(Exception ex)
        {
            System.out.println(ex);
        }
        
         //setTimestamp, getTimestamp /////////
            Common.printTestNo(caseNo++,testNo);
            Common.printTest("CallableStatement","setTimestamp");
            Common.printTest("CallableStatement","getTimestamp");
            Common.printTest("For INOUT parameter");

        try
        {
            CallableStatement call = con.prepareCall("CALL proc14c(?)");
        
           Calendar c = Calendar.getInstance();
           // Year 67, month index 3 (April), day 16, 09:30:00. MILLISECOND is not set here, so it
           // keeps the milliseconds of the moment getInstance ran; a and the value sent carry the
           // same fraction.
           c.set(67,03,16,9,30,00);
           Timestamp a = new Timestamp(c.getTimeInMillis());
           call.setTimestamp(1, new Timestamp(c.getTimeInMillis()));


           // Registering after setTimestamp makes index 1 both the IN and the OUT parameter.
           call.registerOutParameter(1, Types.TIMESTAMP);
           ResultSet rs = call.executeQuery();
           c.set(01, 00, 01, 00, 00, 00);
           Timestamp k = new Timestamp(c.getTimeInMillis());
                // When there are several rows, k keeps the value from the last one.
                while (rs.next()) {
                    k = rs.getTimestamp(1);
                    System.out.println("Result for IN value: " + k);
                  
                }
            Timestamp b = call.getTimestamp(1);      
            System.out.println("Result for OUT value: "+b); 
            
            // Year 12, month index 11 (December), day 12, 12:12:12, with the milliseconds set to
            // 222 just below.
            c.set(12, 11,12,12,12,12);
            c.set(Calendar.MILLISECOND, 222);
            Timestamp m = new Timestamp(c.getTimeInMillis());
                  
            // Both the echoed IN value and the OUT value must match exactly.
            if((k.equals(a))&&(b.equals(m)))
                    Common.printStatus("PASSED");
            else
                    Common.printStatus("FAILED");
     
        }                
          catch(SQLException sqlex)
        {
            // This case catches only SQLException; any other exception goes to the outer catch,
            // which skips the close below.
            System.out.println("Message : " + sqlex.getMessage()); 
            System.out.println("SQLState: " + sqlex.getSQLState()); 
            System.out.println("Vendor  : " + sqlex.getErrorCode()); 
            System.out.println("FAILED");      
        }       
            
            try {
                con.close();
            } catch (SQLException se) {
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
        new tst80114().execute();
    }
}
