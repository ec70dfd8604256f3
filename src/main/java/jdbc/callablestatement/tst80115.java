/*
 * Checks how NULL is handled in stored-procedure calls. The first case checks that wasNull reports
 * an SQL NULL that comes back in an INTEGER OUT parameter from proc15a. The second creates
 * sample_proc, passes it a NULL TINYINT with setNull, and prints whether the row it returns holds
 * NULL; an operator reads that output rather than a PASSED or FAILED status. Auto-commit is turned
 * off in the constructor, and the code never commits; execute rolls back before it closes the
 * connection.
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

public class tst80115 {

    private String url;
    private String username;
    private String password;
    private String driver;
    private int caseNo = 1;
    private int testNo = 80115;
    private Connection con;
    private Statement stmt;

    public tst80115() {
        String[] list = Common.getList();

        this.driver = list[0];
        this.url = list[1];
        this.username = list[2];
        this.password = list[3];
        try {
            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            System.out.println("connected to database.");

        
    // From here on, statements stay in an open transaction until the rollback before the
    // connection is closed.
    con.setAutoCommit(false);
            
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

            //wasNull
             Common.printTestNo(caseNo++,testNo);
             Common.printTest("CallableStatement","wasNull()");
             Common.printTest("For OUT parameter");

        try
        {
            CallableStatement call = con.prepareCall("CALL proc15a(?)");
            call.registerOutParameter(1, Types.INTEGER);
            call.execute();

            // getInt returns 0 for SQL NULL, so the value is discarded; wasNull tells whether that
            // last read was NULL and must come straight after it.
            call.getInt(1);       
            boolean x = call.wasNull();
       
            if(x)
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
        
     // set null,
     
       Common.printTestNo(caseNo++,testNo);
        Common.printTest("CallableStatement","setNull()");

        // Procedure source in the database's own dialect. It declares a one-column TINYINT result,
        // and its body sets column 1 to the input and inserts that row.
        String proc = "CREATE PROCEDURE sample_proc(IN a1 TINYINT)\n"+
        	" \n" +
        	"RESULT(a2 TINYINT) \n" +
        	"BEGIN\n"+
        	"  SQLResultSet.set(1,a1);\n"+
        	"  SQLResultSet.insert();\n"+
        	"  \n" +
        	"END\n";
    
           try{
           		try
            		{
                		
    						java.sql.Statement statement=con.createStatement();
                            // A failed CREATE is only printed, so the call below still runs
                            // against any sample_proc that already exists.
                            statement.execute(proc);
            		}

            		catch(SQLException ex)
            		{
                            System.out.println(ex);
            		}
            		CallableStatement cstmt = con.prepareCall("call sample_proc(?)");
            		// Sends SQL NULL with the parameter's declared TINYINT type instead of a
            		// value.
            		cstmt.setNull(1,Types.TINYINT);
            		ResultSet rs = cstmt.executeQuery();
            		
            		if(rs!=null)
            		{
            		// Replaced for each row, so it is printed once per row; with no rows nothing
            		// is printed but the closing hint.
            		boolean val = true;
            			while(rs.next())
            			{
            				rs.getString(1);
            				// getString returns null for SQL NULL; wasNull confirms whether the
            				// column read just before was NULL.
            				val = rs.wasNull();
            				System.out.println("Whether the Value retreived from procedure is NULL :" + val);
            			}
            			System.out.println("PASS if true is printed");
            		}

           }
          catch(SQLException sqlex)
        {
            System.out.println("Message : " + sqlex.getMessage()); 
            System.out.println("SQLState: " + sqlex.getSQLState()); 
            System.out.println("Vendor  : " + sqlex.getErrorCode()); 
            System.out.println("FAILED");      
        }   

         



            
            try {
                    // Rolling back discards the uncommitted work of this transaction before the
                    // connection closes.
                    con.rollback();
                    con.close();

            } catch (SQLException se) {
                System.out.println(se.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    public static void main(String[] arg) {
        new tst80115().execute();
    }
}
