/*
 * Runs three numbered checks of how CallableStatement handles booleans, each against a stored
 * procedure over one JDBC connection. The first binds an IN parameter and reads it back through a
 * result set, the second reads an OUT parameter after execute, and the third reads an INOUT
 * parameter both ways. The constructor opens the connection from the settings Common.getList
 * supplies, and execute must run after it because every check uses con. Each check has its own try
 * block, so a failure in one still lets the next run, and con is closed once at the end of
 * execute.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80107 {
	private String url;
	private String username;
	private String password;
	private String driver;	
	/**
	 * Incremented after each use, so the three checks are reported as cases 1, 2 and 3 of test
	 * 80107.
	 */
	private int caseNo=1;
	private int testNo=80107;
	private Connection con;
	private Statement stmt;
	
	public tst80107() {
           	// Entries 0 to 3 are read as driver class, URL, user name and password, so the array
           	// must hold at least four elements.
           	String list[]=Common.getList();
		driver=list[0];
		url=list[1];
		username=list[2];
		password=list[3];
		try {
			// If loading the driver or connecting throws, con stays null, and each check in
			// execute then throws on con instead of reaching the database.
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
		try {
			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement", "setBoolean");
			Common.printTest("For IN parameter");
			try {
				// Each row returned is checked on its first column and reports its own status, so
				// a result set with no rows reports neither PASSED nor FAILED.
				CallableStatement call = con.prepareCall("{CALL proc7a(?)}");
				boolean a = true;
				call.setBoolean(1,a);
				ResultSet rs = call.executeQuery();
				while(rs.next()){
					boolean j = rs.getBoolean(1);
					System.out.println("Result is: " + j);
					if(j == true)
						Common.printStatus("PASSED");
					else
						Common.printStatus("FAILED");
				}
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
			Common.printTest("CallableStatement","getBoolean");
			Common.printTest("For OUT parameter");
			try {
				CallableStatement call = con.prepareCall("{CALL proc7b(?)}");
				// The OUT parameter must be registered as BIT before execute, and this case passes
				// only when the value read back is false.
				call.registerOutParameter(1,java.sql.Types.BIT);
				call.execute();
				boolean x = call.getBoolean(1);
				System.out.println("Result is: " + x);
				if(x == false)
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
			Common.printTest("CallableStatement","setBoolean");
			Common.printTest("CallableStatement","getBoolean");
			Common.printTest("For INOUT parameter");
			try {
				CallableStatement call = con.prepareCall("{CALL proc7c(?)}");
				boolean a = false;
				call.setBoolean(1,a);
				// Registering index 1 as OUT after setBoolean makes it INOUT, so false goes in and
				// the check expects the rows to echo false and the OUT value to come back true.
				call.registerOutParameter(1,java.sql.Types.BIT);
				ResultSet rs = call.executeQuery();
				// Starts true, so if the result set has no rows, k!=true is false and the case
				// reports FAILED.
				boolean k = true;
				while(rs.next()){ 
					k = rs.getBoolean(1);
					System.out.println("Result for IN value: " + k);
				}
				// The OUT value is read only after the result set loop has consumed every row.
				boolean b = call.getBoolean(1);
				System.out.println("Result for OUT value: " + b);
				if(k!=true && b==true)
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
			// This close sits inside the outer try, so an exception other than SQLException from
			// the third case skips it and goes straight to the outer catch.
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
		new tst80107().execute();
	}
}
