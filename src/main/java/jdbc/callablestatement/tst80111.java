/*
 * Runs three numbered CallableStatement checks of byte arrays registered as VARBINARY against
 * stored procedures, all over one JDBC connection. The constructor stores that connection in con,
 * and execute uses it for an IN case read back through a result set and an OUT case read after
 * execute. It then runs an INOUT case that checks both the echoed row and the returned value. Each
 * case judges only the first byte, cast to a char. A failing case prints its error and lets the
 * next one run, and con is closed at the end.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80111 {
	private String url;
	private String username;
	private String password;
	private String driver;	
	/**
	 * Each printTestNo call advances this, so the cases are numbered 1, 2 and 3 under test 80111.
	 */
	private int caseNo=1;
	private int testNo=80111;
	private Connection con;
	private Statement stmt;
	
	public tst80111() {
           	// Elements 0 to 3 are used as driver class, URL, user name and password, so fewer than
           	// four elements would throw here before the try.
           	String list[]=Common.getList();
		driver=list[0];
		url=list[1];
		username=list[2];
		password=list[3];
		try {
			// Loading the driver and connecting share one try, and if either fails con remains
			// null for execute.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username,password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
		}  catch(SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch(Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}		
	}
    
	public void execute() {
		try{
			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement", "setBytes");
			Common.printTest("For IN parameter");
			try{
				CallableStatement call = con.prepareCall("CALL proc11a(?)");
				// The array holds five bytes, with 'a' at index 0 and zeros after it because Java
				// zero-fills new arrays, and the whole array is bound.
				byte[] b = new byte[5];
				b[0] = 'a';
				call.setBytes(1,b);
				ResultSet rs = call.executeQuery();
				while(rs.next()){
					byte[] j = rs.getBytes(1);
					// Only the first byte decides the result, and a null or empty array throws
					// here and is printed by the catch(Exception).
					char c = (char)j[0];
					System.out.println("Result is: " + c);
					if(c=='a')
						Common.printStatus("PASSED");
					else
						Common.printStatus("FAILED");
				}
			}catch (SQLException sqlex){
				System.out.println("Message : " + sqlex.getMessage());
				System.out.println("SQLState: " + sqlex.getSQLState());
				System.out.println("Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch (Exception ex){
                                System.out.println(ex);
                        }

			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement","getBytes");
			Common.printTest("For OUT parameter");
			try{
				CallableStatement call = con.prepareCall("CALL proc11b(?)");
				// VARBINARY is registered before execute, and the check expects the first returned
				// byte to be 'o'.
				call.registerOutParameter(1,java.sql.Types.VARBINARY);
				call.execute();
				byte[] x = call.getBytes(1);
				char c = (char)x[0];
				System.out.println("Result is: " + c);

				if(c=='o')
					Common.printStatus("PASSED");
				else
					Common.printStatus("FAILED");
			} catch (SQLException sqlex){
				System.out.println("Message : " + sqlex.getMessage());
				System.out.println("SQLState: " + sqlex.getSQLState());
				System.out.println("Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			} catch(Exception ex)   {
                                System.out.println(ex);
                        }

			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement","setBytes");
			Common.printTest("CallableStatement","getBytes");
			Common.printTest("For INOUT parameter");
                        try{
				CallableStatement call = con.prepareCall("CALL proc11c(?)");
				byte[] a = new byte[5];
				// The cast to byte keeps 'z' as its ASCII code, 122, in index 0, and the rest of
				// the array stays zero.
				a[0] =(byte) 'z';
				call.setBytes(1,a);
				// Registering index 1 as OUT after binding it turns the parameter into INOUT for
				// this call.
				call.registerOutParameter(1,java.sql.Types.VARBINARY);
                                ResultSet rs = call.executeQuery();
                                // Starts as '0', so an empty result set leaves k unequal to 'z'
                                // and the case reports FAILED.
                                char k = '0';
				while(rs.next()){
                    byte[] j = rs.getBytes(1);
                    k = (char)j[0];
                   				    System.out.println("Result for IN value: " + k);
                }
				byte[] b = call.getBytes(1);
				// Read after the rows are consumed, and this throws if the OUT array is null or
				// empty, escaping to the outer catch because only SQLException is caught here.
				char d = (char)b[0];
				System.out.println("Result for OUT value: " + d);

                                if(k=='z'&&d=='v')
                                   Common.printStatus("PASSED");
                                else
                                   Common.printStatus("FAILED");
			} catch(SQLException sqlex){
				System.out.println("Message : " + sqlex.getMessage());
				System.out.println("SQLState: " + sqlex.getSQLState());
				System.out.println("Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
                        // This single close follows the third case and is skipped when an
                        // exception has reached the outer catch.
                        try{
                                    con.close();
		        }catch(SQLException se){
				System.out.println(se.getMessage());
			}
		}catch(Exception ex){
				System.out.println(ex);
		}	
	}
	public static void main(String[] arg) {
		new tst80111().execute();
	}
}
