/*
 * Checks that SMALLINT values pass through CallableStatement IN, OUT and INOUT parameters. proc1a
 * is sent 5000 and must echo it in its result rows. proc1b must set its OUT parameter to 12000.
 * proc1c is sent 10000 and must return 10000 in its result set and 2000 in the parameter. Each
 * case runs in its own try block, so a failure is printed and the next case still runs, and the
 * connection is closed at the end.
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

public class tst80101 {

    private String url, username, password, driver;
    /**
     * Only the OUT and INOUT cases call printTestNo, so they are numbered 1 and 2 under test
     * 80101.
     */
    private int caseNo = 1, testNo = 80101;
    private Connection con;
    private Statement stmt;

    public tst80101() {
        String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];
        try {
            Class.forName(driver);
            // A failed connection leaves con null, so every prepareCall in execute then throws a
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
	            CallableStatement call = con.prepareCall("{CALL proc1a(?)}");
	            // One PASSED or FAILED is printed for each row returned; if the call returns no
	            // rows, nothing is printed for this case.
	            call.setShort(1, (short)5000);
	            ResultSet rs = call.executeQuery();
	            while (rs.next()) {
	                short j = rs.getShort(1);
	                System.out.println("Result is: " + j);
	                if(j == (short)5000){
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
	
	
	        // Prints case 1, then increments caseNo, so the INOUT case below prints 2.
	        Common.printTestNo(caseNo++, testNo);
	        Common.printTest("CallableStatement", "getShort");
	        Common.printTest("For OUT parameter");
	        try{
	            CallableStatement call = con.prepareCall("{CALL proc1b(?)}");
	            // Registration has to come before execute; getShort reads the value only
	            // afterwards.
	            call.registerOutParameter(1, Types.SMALLINT);
	            call.execute();                  
	            short x = call.getShort(1);
	            System.out.println("Result is: " + x);
	            if(x == (short)12000){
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
	        Common.printTest("CallableStatement", "setShort");
	        Common.printTest("CallableStatement", "getShort");
	        Common.printTest("For INOUT parameter");
	        try{
	            CallableStatement call = con.prepareCall("{CALL proc1c(?)}");
	            // Parameter 1 is both set and registered as SMALLINT output, which is what makes
	            // it INOUT.
	            call.setShort(1, (short)10000);
	            call.registerOutParameter(1, Types.SMALLINT);
	            ResultSet rs = call.executeQuery();
	            // The default of 0 makes the check fail when no result row arrives.
	            short k = 0;
	            while (rs.next()) {
	                k = rs.getShort(1);
	                System.out.println("Result for IN value: " + k);
	            }
	            short x = call.getShort(1);
	            System.out.println("Result for OUT value: " + x);
	            // Both the echoed IN value and the OUT value must match; either one alone gives
	            // FAILED.
	            if((k == (short)10000) && (x == (short)2000)){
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
	            // A failure to close is printed here and does not reach the outer handler.
	            con.close();
	        }catch(SQLException se){
	            se.printStackTrace();
	            System.out.println(se.getMessage());
	        }				
        
    	} catch (Exception e) {
    		// Catches what the inner blocks let through, such as a non-SQL exception from the
    		// INOUT case.
    		e.printStackTrace();
    		System.out.println(e.getMessage());	
    	}
    }
	
    public static void main(String[] arg) {
        new tst80101().execute();
    }
}
