/*
 * Runs three numbered CallableStatement checks that send and read strings as VARCHAR, each against
 * a stored procedure on one JDBC connection opened by the constructor. The first reads a bound IN
 * value back from a result set, and the second reads an OUT value after execute. The third sends
 * an INOUT value, reading it back from the rows first and then from the OUT parameter. Each case
 * catches its own failures so later cases still run, and execute closes the connection after the
 * last one.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80109 {
	private String url;
	private String username;
	private String password;
	private String driver;	
	/**
	 * Advances after each printTestNo call, so the cases print as 1, 2 and 3 of test 80109.
	 */
	private int caseNo=1;
	private int testNo=80109;
	private Connection con;
	private Statement stmt;
	
	public tst80109() {
           	// Indexes 0 to 3 supply driver class, URL, user name and password, in that order.
           	String list[]=Common.getList();
		driver=list[0];
		url=list[1];
		username=list[2];
		password=list[3];
		try {
			// Errors while loading the driver or connecting are printed and reported as FAILED,
			// leaving con null for any later call.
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
				CallableStatement call = con.prepareCall("{CALL proc9a(?)}");
				// Every row returned reports its own status, comparing its trimmed first column
				// with the bound text, so zero rows report nothing.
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
				CallableStatement call = con.prepareCall("{CALL proc9b(?)}");
				// VARCHAR must be registered before execute; the value is trimmed before the
				// comparison all the same.
				call.registerOutParameter(1,java.sql.Types.VARCHAR);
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
				CallableStatement call = con.prepareCall("{CALL proc9c(?)}");
				call.setString(1,"koramangla");
				// The same index is bound and registered as OUT, which is what makes parameter 1
				// INOUT for this call.
				call.registerOutParameter(1,java.sql.Types.VARCHAR);
				ResultSet rs = call.executeQuery();
				// An empty start value means that if no rows arrive, the comparison on k fails and
				// the case reports FAILED.
				String k = "";
				while(rs.next()){
					k = rs.getString(1);
					System.out.println("Result for IN value: " + k);
				}
				// Taken after the loop ends, and both strings must match their expected values for
				// PASSED.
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
			// This close is the only cleanup and runs once after the third case, unless an
			// exception has already jumped to the outer catch.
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
		new tst80109().execute();
	}
}
