/*
 * Runs three prepared queries on pub.test1 in which the single parameter marker sits in an
 * arithmetic expression or a constant comparison. Each query prints every row, tab-separated,
 * followed by the row count a reader should expect; nothing compares the two. The constructor does
 * all the work: it connects with the settings from Common.getList, runs case01, case02 and case03
 * in that order on one auto-commit connection, and closes it. Each case catches its own
 * SQLException, so a failing query does not stop the cases after it.
 */
package jdbc.describenumparam;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.Common.Common;

/**
* <br>This application manages test cases described in OE00195318
*
*/
public class OE00195318 {
	
	/** 
	* <br>Holds the connection
	*/
	Connection con = null;
	
    /**
	* <br> Default JDBC driver class name.
	*/
	private final static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	
	/**
	* <br>Runs the test
	* @param args a string array with the arguments of the execution.
	*/
	public static void main( String[] args ) throws ClassNotFoundException {
		
		System.out.println("Test OE00195318 started.");
		System.out.println("");
		
		try {
			// The instance is built only for its side effects. A ClassNotFoundException from
			// loading the driver, or any other Throwable, ends up in this catch.
			new OE00195318();
		} catch (Throwable t) {
                    // A Throwable with no message prints nothing here, and the completion line is
                    // still printed.
                    if (t.getMessage()!=null)
                            System.err.println(t.getMessage());
		}
		
		System.out.println();
		System.out.println("Test OE00195318 completed.");
		
	}
	
	/** 
	* <br>Initializes a new instance of the class to perform the connection
	* to the database and does all the test
	*/
	public OE00195318() throws ClassNotFoundException {
	
		try {
                    String[] list = Common.getList();
                    String driver = list[0];
                    String url = list[1];
                    String username = list[2];
                    String password = list[3];
                  			
                    Class.forName (driver);			
                    con = DriverManager.getConnection (url, username, password);			
                    // With auto-commit on, each query completes its own transaction, and no commit
                    // call is needed before close.
                    con.setAutoCommit(true);
                    
                    case01(con);
                    case02(con);
                    case03(con);
	
                    // Reached only if connecting and all three cases return normally; the cases
                    // swallow their SQLExceptions, so only a failure in connecting skips it.
                    con.close();
                    
				
		}
		catch (SQLException ex) {
                    System.err.println("Unexpection exception number = " + ex.getErrorCode());
                    System.err.println(ex.getMessage());
		}
                
	}
	
	private void case01(Connection con) {
	
		PreparedStatement pst = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// The marker is added to 99.0, and the sum is compared with dt_dec, so the driver must
		// infer a numeric parameter type from the addition.
		String stmtText = "SELECT * FROM pub.test1 c WHERE c.dt_dec = (99.0 + ?)";
		try {
                    System.out.println();
                    System.out.println("Case 01: " + stmtText);
                    System.out.println(); 
			
                    pst = con.prepareStatement(stmtText);
                    
                    // BigDecimal(double) carries the exact binary value of the double, which is
                    // not exactly 0.95, so the bound sum is 99.95 only to within that difference.
                    pst.setBigDecimal(1, new BigDecimal(0.95));
                    System.out.println("Case 01: " + "setBigDecimal(1, new BigDecimal(0.95))");
			
                    System.out.println();
                    
 		    // Every column is fetched with getString, so the output does not depend on the column
 		    // types.
 		    rs = pst.executeQuery();
                    rsmd = rs.getMetaData();
                    int columnTotal = rsmd.getColumnCount();
                    while (rs.next()) {
                        // JDBC column indexes start at 1, so j runs from 1 through columnTotal
                        // inclusive.
                        for (int j = 1; j <= columnTotal; j++)
                            System.out.print(rs.getString(j) + "\t");
                        System.out.println();
                    }
                    System.out.println("  ResultSet Should return 1 record.");
			
                    rs.close();
                    pst.close();
			
                    System.out.println("Case 01.  done.");
		}catch (SQLException ex) {
                    System.err.println("Unexpection exception Case01 = " + ex.getErrorCode());
                    System.err.println(ex.getMessage());
		}
                
	}	
    
	private void case02(Connection con) {
	
		PreparedStatement pst = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// The marker is compared with the constant expression 1 + 1, so a bound 2 makes the
		// condition true for every row; ORDER BY dt_vchar fixes the print order.
		String stmtText = "SELECT * FROM pub.test1 c WHERE (1 + 1) = ? ORDER BY dt_vchar";
		try {
                    System.out.println();
                    System.out.println("Case 02: " + stmtText);
			
                    pst = con.prepareStatement(stmtText);	
                    // Binding 2 makes (1 + 1) = 2 true, so the whole table comes back, hence the
                    // expectation of 4 rows printed below.
                    pst.setInt(1, 2);
			
                    System.out.println("Case 02: " + "setInt(1, 2)");	
                    System.out.println();
                    
 		    rs = pst.executeQuery();
                    rsmd = rs.getMetaData();
                    int columnTotal = rsmd.getColumnCount();
                    while (rs.next()) {
                        for (int j = 1; j <= columnTotal; j++)
                            System.out.print(rs.getString(j) + "\t");
                        System.out.println();
                    }
                    System.out.println("  ResultSet Should return 4 record.");
			
                    rs.close();
                    pst.close();
			
                    System.out.println("Case 02.  done.");
		} catch (SQLException ex) {
                    System.err.println("Unexpection exception Case02 = " + ex.getErrorCode());
                    System.err.println(ex.getMessage());
		}
                
	}	
    
	private void case03(Connection con) {
	
		PreparedStatement pst = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// Here the marker is compared with the literal 99.0 alone, so a bound value other than
		// 99.0 makes the condition false for every row.
		String stmtText = "SELECT * FROM pub.test1 c WHERE 99.0 = ? ORDER BY dt_vchar";
		try {
                    System.out.println();
                    System.out.println("Case 03: " + stmtText);
			
                    pst = con.prepareStatement(stmtText);
                    
                    // 99.25 is 397/4, which a double holds exactly, so the bound value is exactly
                    // 99.25; 99.0 = 99.25 is false and 0 rows are expected.
                    pst.setBigDecimal(1, new BigDecimal(99.25));
                    System.out.println("Case 03: " + "setBigDecimal(1, new BigDecimal(99.25))");
			
                    System.out.println();
                    
 		    rs = pst.executeQuery();
                    rsmd = rs.getMetaData();
                    int columnTotal = rsmd.getColumnCount();
                    while (rs.next()) {
                        for (int j = 1; j <= columnTotal; j++)
                            System.out.print(rs.getString(j) + "\t");
                        System.out.println();
                    }
                    System.out.println("  ResultSet Should return 0 record.");
			
                    rs.close();
                    pst.close();
			
                    System.out.println("Case 03.  done.");
		} catch (SQLException ex) {
                    System.err.println("Unexpection exception Case03 = " + ex.getErrorCode());
                    System.err.println(ex.getMessage());
		}
                
	}	
}
