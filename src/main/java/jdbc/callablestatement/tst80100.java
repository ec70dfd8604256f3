/*
 * Checks that TINYINT values pass through CallableStatement IN, OUT and INOUT parameters. Four
 * calls to proc0a send 5, Byte.MIN_VALUE, Byte.MAX_VALUE and SQL NULL, and each expects the result
 * rows to echo the value sent. proc0b must set its OUT parameter to 12. proc0c is sent 100 and
 * must return 100 in its result set and 120 in the parameter. Each case has its own try block, so
 * one failure is printed and the later cases still run; the shared connection is closed at the
 * end.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import jdbc.Common.Common;

public class tst80100 {

    private String url, username, password, driver;
    /**
     * caseNo is increased only by the two printTestNo calls, so the OUT and INOUT cases are
     * numbered 1 and 2 under test 80100.
     */
    private int caseNo = 1, testNo = 80100;
    private Connection con;
    private Statement stmt;

    public tst80100() {
        // Index 0 to 3 of the list are driver, URL, user and password; the constructor reads them
        // before it connects.
        String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];
        try {
            Class.forName(driver);
            // If this throws, con stays null, and each prepareCall in execute then fails with a
            // NullPointerException.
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
	        try{
	            CallableStatement call = con.prepareCall("{CALL proc0a(?)}");
	            // Sends 5 as the IN value; the status is printed once for each row returned, so a
	            // call that returns no rows prints no status.
	            call.setByte(1, (byte)5);
	            ResultSet rs = call.executeQuery();
	            while (rs.next()) {
	                byte j = rs.getByte(1);
	                System.out.println("Result is: " + j);
	                if(j == (byte)5){
	                    Common.printStatus("PASSED");
	                }else{
	                    Common.printStatus("FAILED");
	                }
	            } 
	        } catch (SQLException sqlex){
	            sqlex.printStackTrace();
	            System.out.println("Message : " + sqlex.getMessage());
	            System.out.println("SQLState: " + sqlex.getSQLState());
	            System.out.println("Vendor  : " + sqlex.getErrorCode());
	            System.out.println("FAILED");
	        }catch (Exception ex) {
	                ex.printStackTrace();
	                System.out.println(ex);
	        }
	
	        try{
	            CallableStatement call = con.prepareCall("{CALL proc0a(?)}");
	            // Byte.MIN_VALUE, -128, tests the lower end of the TINYINT range.
	            call.setByte(1, Byte.MIN_VALUE);
	            ResultSet rs = call.executeQuery();
	            while (rs.next()) {
	                byte j = rs.getByte(1);
	                System.out.println("Result is: " + j);
	                if(j == Byte.MIN_VALUE){
	                    Common.printStatus("PASSED");
	                }else{
	                    Common.printStatus("FAILED");
	                }
	            } 
	        } catch (SQLException sqlex){
	            sqlex.printStackTrace();
	            System.out.println("Message : " + sqlex.getMessage());
	            System.out.println("SQLState: " + sqlex.getSQLState());
	            System.out.println("Vendor  : " + sqlex.getErrorCode());
	            System.out.println("FAILED");
	        }catch (Exception ex) {
	                ex.printStackTrace();
	                System.out.println(ex);
	        }
	
	        try{
	            CallableStatement call = con.prepareCall("{CALL proc0a(?)}");
	            // Byte.MAX_VALUE, 127, tests the upper end.
	            call.setByte(1, Byte.MAX_VALUE);
	            ResultSet rs = call.executeQuery();
	            while (rs.next()) {
	                byte j = rs.getByte(1);
	                System.out.println("Result is: " + j);
	                if(j == Byte.MAX_VALUE){
	                    Common.printStatus("PASSED");
	                }else{
	                    Common.printStatus("FAILED");
	                }
	            } 
	        } catch (SQLException sqlex){
	            sqlex.printStackTrace();
	            System.out.println("Message : " + sqlex.getMessage());
	            System.out.println("SQLState: " + sqlex.getSQLState());
	            System.out.println("Vendor  : " + sqlex.getErrorCode());
	            System.out.println("FAILED");
	        }catch (Exception ex) {
	                ex.printStackTrace();
	                System.out.println(ex);
	        }
	
	
	        try{
	            CallableStatement call = con.prepareCall("{CALL proc0a(?)}");
	            // The SQL type is passed so the driver knows the type of the NULL it sends.
	            call.setNull(1, java.sql.Types.TINYINT);
	            ResultSet rs = call.executeQuery();
	            while (rs.next()) {
	                byte j = rs.getByte(1);
	                // getByte returns 0 for SQL NULL, so wasNull is the only way to tell a NULL
	                // echo from a real 0.
	                if (rs.wasNull()) {
	                    System.out.println("Result is: NULL");
	                    Common.printStatus("PASSED");
	                }else{
	                    System.out.println("Result is: " + j);
	                    Common.printStatus("FAILED");
	                }
	            } 
	        } catch (SQLException sqlex){
	            sqlex.printStackTrace();
	            System.out.println("Message : " + sqlex.getMessage());
	            System.out.println("SQLState: " + sqlex.getSQLState());
	            System.out.println("Vendor  : " + sqlex.getErrorCode());
	            System.out.println("FAILED");
	        }catch (Exception ex) {
	                ex.printStackTrace();
	                System.out.println(ex);
	        }
	
	        // The post-increment passes the current value and then raises it: this case prints 1
	        // and the INOUT case prints 2.
	        Common.printTestNo(caseNo++, testNo);
	        Common.printTest("CallableStatement", "getByte");
	        Common.printTest("For OUT parameter");
	        try{
	            CallableStatement call = con.prepareCall("{CALL proc0b(?)}");
	            // The OUT parameter has to be registered before execute, and getByte can read it
	            // only after execute.
	            call.registerOutParameter(1, Types.TINYINT);
	            call.execute();                  
	            byte x = call.getByte(1);
	            System.out.println("Result is: " + x);
	            if(x == (byte)12){
	                Common.printStatus("PASSED");
	            }else{
	                Common.printStatus("FAILED");
	            }
	        } catch (SQLException sqlex){
	            sqlex.printStackTrace();
	            System.out.println("Message : " + sqlex.getMessage());
	            System.out.println("SQLState: " + sqlex.getSQLState());
	            System.out.println("Vendor  : " + sqlex.getErrorCode());
	            System.out.println("FAILED");
	        }catch (Exception ex) {
	                ex.printStackTrace();
	                System.out.println(ex);
	        }
		
				
	        Common.printTestNo(caseNo++, testNo);
	        Common.printTest("CallableStatement", "setByte");
	        Common.printTest("CallableStatement", "getByte");
	        Common.printTest("For INOUT parameter");
	        try{
	            CallableStatement call = con.prepareCall("{CALL proc0c(?)}");
	            // The same index is set as an input and registered as an output, which makes
	            // parameter 1 INOUT.
	            call.setByte(1, (byte)100);
	            call.registerOutParameter(1, Types.TINYINT);
	            ResultSet rs = call.executeQuery();
	            // Starts at 0, so if no row comes back the check fails, because 0 is not 100.
	            byte k = 0;
	            while (rs.next()) {
	                k = rs.getByte(1);
	                System.out.println("Result for IN value: " + k);
	            }
	            // The OUT value is read after the result set has been consumed, and both values
	            // must match for PASSED.
	            byte x = call.getByte(1);
	            System.out.println("Result for OUT value: " + x);
	            if((k == (byte)100) && (x == (byte)120)){
	                Common.printStatus("PASSED");
	            }else{
	                Common.printStatus("FAILED");
	            }
	        } catch (SQLException sqlex){
	            sqlex.printStackTrace();
	            System.out.println("Message : " + sqlex.getMessage());
	            System.out.println("SQLState: " + sqlex.getSQLState());
	            System.out.println("Vendor  : " + sqlex.getErrorCode());
	            System.out.println("FAILED");
	        }		
			
	        try{
	            // The close has its own try, so a failure here is printed without reaching the
	            // outer handler.
	            con.close();
	        }catch(SQLException se){
	            se.printStackTrace();
	            System.out.println(se.getMessage());
	        }			
        
    	} catch (Exception e) {
    		// Reports whatever the inner catch blocks let through, such as a non-SQL exception
    		// from the INOUT case.
    		e.printStackTrace();
    		System.out.println(e.getMessage());	
    	}

    }
	
    public static void main(String[] arg) {
        new tst80100().execute();
    }
}
