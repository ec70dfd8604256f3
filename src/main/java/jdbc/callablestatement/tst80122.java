/*
 * Runs three JDBC checks that pass TIMESTAMP WITH TIME ZONE values to stored procedures as plain
 * strings and compare the text that comes back. The constructor opens the connection and statement
 * from the settings that Common.getList supplies. execute then runs the IN, OUT and INOUT cases in
 * that order, printing a case number, a label and a PASSED or FAILED status for each. execute
 * closes the connection after the last case, so each instance can run it only once.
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

public class tst80122 {

	 private String url; 
	 private String username; 
	 private String password; 
	 private String driver; 
	 /**
	  * Incremented after each use, so the three cases print as numbers 1, 2 and 3 under test
	  * number 80122.
	  */
	 private int caseNo = 1;
	 private int testNo = 80122;
	 private Connection con;
	 private Statement stmt;
	 
	 public tst80122(){
		 
		 // The array is read by position: index 0 is the driver class, 1 the URL, 2 the user name
		 // and 3 the password, so it needs at least four entries.
		 String[] list = Common.getList();
		 
		 driver = list[0];
		 url = list[1];
		 username = list[2]; 
		 password = list[3];

		 try {
 			// Loads the driver class by name so that DriverManager can find a driver for the URL
 			// on the next line.
 			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);	
			System.out.println("connected to database.");
			stmt = con.createStatement();
		
	} catch (SQLException sql){
		sql.printStackTrace();
		System.out.println(sql.getMessage());
		System.out.println(sql.getSQLState());
		System.out.println(sql.getErrorCode());
		Common.printStatus("FAILED");
	}catch (Exception e) {
		e.printStackTrace();
		System.out.println(e);
		Common.printStatus("FAILED");
	}
		 
	 }
	 
	 public void execute(){
		 
		 try {
				//===================================================================
			    // 													Test TIMESTAMP WITH TIME ZONE
		 		Common.printTestNo(caseNo++, testNo);
			    Common.printTest("CallableStatement", "setString");
			    Common.printTest("For IN TIMESTAMP WITH TIME ZONE parameter");
			    try {
			    	 	CallableStatement call = con.prepareCall("{CALL proc22a(?)}");
			    	 	// The time is sent as a string in day/month/year form, and the database
			    	 	// does the conversion, not the driver.
			    	 	call.setString(1, "01/01/2000 12:20:30:100 + 14:00");
			    	 	
			    	 	ResultSet rs = call.executeQuery();
			    	 	
			    	 	while(rs.next()){
			    	 		String j = rs.getString(1);
			    	 		System.out.println("Result is: "+j);
			    	 		// A pass needs the exact string with the date reordered as
			    	 		// year-month-day, so the check shows that the server normalised the
			    	 		// input. One status prints per row, and an empty result prints none.
			    	 		if(j.compareTo("2000-01-01 12:20:30:100 + 14:00") == 0){
			    	 			Common.printStatus("PASSED");
			    	 		}else {
			    	 			Common.printStatus("FAILED");
			    	 		}
			    	 	
			    	 	}
			    } catch (SQLException sqlex) {
		    	 		sqlex.printStackTrace();
		        	System.out.println("Message : " + sqlex.getMessage());
		        	System.out.println("SQLState: " + sqlex.getSQLState());
		        	System.out.println("Vendor  : " + sqlex.getErrorCode());
		        	// SQL errors print FAILED with a plain println instead of Common.printStatus.
		        	System.out.println("FAILED");
		    } catch (Exception ex) {
		        	ex.printStackTrace();
			   		System.out.println(ex);
		    }
			   
			    
				//===================================================================
				//													Test OUT TIMESTAMP WITH TIME ZONE
		 		Common.printTestNo(caseNo++, testNo);
			    Common.printTest("CallableStatement", "getString");
			    Common.printTest("For OUT TIMESTAMP WITH TIME ZONE parameter");
			    try {
			    	 	CallableStatement call = con.prepareCall("{CALL proc22b(?)}");
			    	 	// The OUT parameter must be registered before execute; registering it as
			    	 	// VARCHAR lets the timestamp be read back as text.
			    	 	call.registerOutParameter(1, Types.VARCHAR);
			    	 	call.execute();
			    	 	String x = call.getString(1);
			    	 	System.out.println("Result is: "+x);
			    	 	if(x.compareTo("2006-08-16 12:54:59:123 + 14:00") == 0){
			    	 			Common.printStatus("PASSED");
		    	 		}else {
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
			   
			    
				//===================================================================
				//												Test INOUT TIMESTAMP WITH TIME ZONE
		 		Common.printTestNo(caseNo++, testNo);
			    Common.printTest("CallableStatement", "setString");
			    Common.printTest("CallableStatement", "getString");
			    Common.printTest("For INOUT TIMESTAMP WITH TIME ZONE parameter");
			    try {
			    	 	CallableStatement call = con.prepareCall("{CALL proc22c(?)}");
			    	 	// Index 1 is both set as input and registered as output, which makes it an
			    	 	// INOUT parameter.
			    	 	call.setString(1, "2006-01-11 08:25:10:110 + 14:00");
			    	 	call.registerOutParameter(1, Types.VARCHAR);
			    	 	ResultSet rs = call.executeQuery();
			    	 	
			    	 	String k = null;
			    	 	
			    	 	// If there are several rows, k keeps the value from the last one.
			    	 	while(rs.next()){
			    	 		k = rs.getString(1);
			    	 			System.out.println("Result for IN value: " +k);
			    	 	}
			    	 	// The OUT value is read after the result set has been drained. The pass
			    	 	// condition needs both the echoed input and this different output string.
			    	 	String x = call.getString(1);
			    	 	System.out.println("Result for OUT value: " +x);
			    	 	if(k.compareTo("2006-01-11 08:25:10:110 + 14:00")== 0 && 
			    	 			x.compareTo("2005-12-25 11:30:55:120 + 14:00")==0){
	    	 				Common.printStatus("PASSED");
	    	 			}else {
	    	 				Common.printStatus("FAILED");
	    	 			}
			        	
			    } catch (SQLException sqlex) {
			    	 		sqlex.printStackTrace();
			        	System.out.println("Message : " + sqlex.getMessage());
			        	System.out.println("SQLState: " + sqlex.getSQLState());
			        	System.out.println("Vendor  : " + sqlex.getErrorCode());
			        	System.out.println("FAILED");
			    } 
			   
			    
			    
			    
			    
			    // The connection is closed here inside execute, after all three cases, whether
			    // they passed or not.
			    try { //close the connection
			    	 con.close();
				} catch (SQLException se){
					 se.printStackTrace();
					 System.out.println(se.getMessage());
				}
			    
				
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		
	 }
	  public static void main(String[] arg){
		  new tst80122().execute();
	  }
}
