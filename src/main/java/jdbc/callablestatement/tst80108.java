/*
 * Runs three numbered checks of CallableStatement string handling with CHAR parameters, each
 * against a stored procedure over one JDBC connection. The first binds an IN value and reads it
 * back from a result set, the second reads an OUT value after execute, and the third sends an
 * INOUT value and checks both the echoed row and the value returned. The constructor must succeed
 * first because execute uses the connection it stores in con. Every comparison trims the string it
 * reads, so trailing padding from fixed-width CHAR data does not cause a mismatch.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80108 {
	private String url;
	private String username;
	private String password;
	private String driver;	
	/**
	 * Post-incremented per check, giving case numbers 1, 2 and 3 under test 80108.
	 */
	private int caseNo=1;
	private int testNo=80108;
	private Connection con;
	private Statement stmt;
	
	public tst80108() {
           	// Only the first four entries are used, as driver, URL, user and password, in that
           	// order.
           	String list[]=Common.getList();
		driver=list[0];
		url=list[1];
		username=list[2];
		password=list[3];
		try {
			// A failure here or in getConnection is only printed, which leaves con null for
			// execute.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username,password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
		}  catch(SQLException sql) {
			sql.printStackTrace();
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println(e);
			Common.printStatus("FAILED");
		}		
	}
    
	public void execute() {
		try{
			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement", "setString");
			Common.printTest("For IN parameter");
			try{
				CallableStatement call = con.prepareCall("{CALL proc8a(?)}");
				// Each row compares its trimmed first column with the bound text, and a null
				// column value throws inside the loop and lands in the catch(Exception) below.
				call.setString(1,"dharma");
				ResultSet rs = call.executeQuery();
				while(rs.next()){
					String j = rs.getString(1);
					System.out.println("Result is: " + j);
					if(j.trim().equals("dharma"))
						Common.printStatus("PASSED");
					else
						Common.printStatus("FAILED");
				}
			}catch (SQLException sqlex){
				sqlex.printStackTrace();
				System.out.println("Message : " + sqlex.getMessage());
				System.out.println("SQLState: " + sqlex.getSQLState());
				System.out.println("Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch(Exception ex) {
				ex.printStackTrace();
				System.out.println(ex);
			}

			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement","getString");
			Common.printTest("For OUT parameter");
			try{
				CallableStatement call = con.prepareCall("{CALL proc8b(?)}");
				// Registered as CHAR before execute, and the trim before the comparison strips any
				// padding the fixed width adds.
				call.registerOutParameter(1,java.sql.Types.CHAR);
				call.execute();
				String x = call.getString(1);
				System.out.println("Result is: " + x);
				if(x.trim().equals("systems"))
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			} catch (SQLException sqlex){
			sqlex.printStackTrace();
			System.out.println("Message : " + sqlex.getMessage());
			System.out.println("SQLState: " + sqlex.getSQLState());
			System.out.println("Vendor  : " + sqlex.getErrorCode());
			System.out.println("FAILED");
			} catch(Exception ex) {
				ex.printStackTrace();
				System.out.println(ex);
			}

			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement","setString");
			Common.printTest("CallableStatement","getString");
			Common.printTest("For INOUT parameter");
			try{
				CallableStatement call = con.prepareCall("{CALL proc8c(?)}");
				call.setString(1,"koramangla");
				// Registering the bound index as OUT makes it INOUT, so the case needs the row to
				// echo the input and the OUT value to match a different expected string.
				call.registerOutParameter(1,java.sql.Types.CHAR);
				ResultSet rs = call.executeQuery();
				// Starts empty, so with no rows the trimmed comparison fails and the case reports
				// FAILED rather than throwing.
				String k = "";
				while(rs.next()){
					k = rs.getString(1);
					System.out.println("Result for IN value: " + k);
				}
				// Read only after the rows are consumed, and a null here throws at trim; the third
				// case catches only SQLException, so that reaches the outer catch.
				String b = call.getString(1);
				System.out.println("Result for OUT value: " + b);
				if(k.trim().equals("koramangla") && b.trim().equals("bangalore"))
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			} catch (SQLException sqlex){
			sqlex.printStackTrace();
			System.out.println("Message : " + sqlex.getMessage());
			System.out.println("SQLState: " + sqlex.getSQLState());
			System.out.println("Vendor  : " + sqlex.getErrorCode());
			System.out.println("FAILED");
			}
                        // Closing happens once after all three cases, and it is skipped if an
                        // exception escapes to the outer catch.
                        try{
                            con.close();
	    		}catch(SQLException se){
				se.printStackTrace();
				System.out.println(se.getMessage());
			}
		}catch(Exception e){
				e.printStackTrace();
				System.out.println(e.getMessage());
		}
	} 
	
	public static void main(String[] arg) {
		new tst80108().execute();
	}

}
