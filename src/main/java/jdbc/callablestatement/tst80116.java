/*
 * Checks setObject and getObject with a Short and a String through IN, OUT and INOUT
 * stored-procedure parameters (proc16a, proc16b, proc16c). None of the cases compares values
 * itself. Each prints what came back, followed by the values it expects, and an operator judges
 * the result. The connection is opened in the constructor and closed after the third case.
 */
package jdbc.callablestatement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80116 {

    private String url;
    private String username;
    private String password;
    private String driver;
    private int caseNo = 1;
    private int testNo = 80116;
    private Connection con;
    private Statement stmt;

    public tst80116() {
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

           //setObject
             Common.printTestNo(caseNo++,testNo);
             Common.printTest("CallableStatement","setObject");
             Common.printTest("For IN parameter");

        try
        {
            CallableStatement call = con.prepareCall("CALL proc16a(?, ?)");
        
            // Under the standard JDBC mapping, setObject sends a Short as SMALLINT and a String as
            // VARCHAR.
            Short a = new Short((short)5000);
            String s = new String("hello");
            call.setObject(1, a);
            call.setObject(2, s);

            ResultSet rs = call.executeQuery();

            ResultSetMetaData rmd = rs.getMetaData();
            // The column count from the metadata sets how many columns are printed for each row.
            int col = rmd.getColumnCount();
    
            System.out.println("Result is: ");

            // Columns are printed tab-separated with no newline between rows, so all rows appear
            // on one line.
            while (rs.next())
            {
                 for(int i=1;i<=col;i++)               
                           System.out.print(rs.getObject(i)+"\t");         
            }
            System.out.println();
            System.out.println("PASS if data selected is :\n5000"+"   "+"hello");   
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
        
             // getObject        
            Common.printTestNo(caseNo++,testNo);
            Common.printTest("CallableStatement","getObject");
            Common.printTest("For OUT parameter");

        try
        {
            CallableStatement call = con.prepareCall("CALL proc16b(?, ?)");
            // Types.OTHER registers each OUT parameter with a database-specific type; the Java
            // class that getObject returns is chosen by the driver.
            call.registerOutParameter(1,java.sql.Types.OTHER);
            call.registerOutParameter(2,java.sql.Types.OTHER);
            call.execute();
        
            Object x = call.getObject(1);       
            Object y = call.getObject(2);   
            System.out.println("Result is: "+x+"\t"+y);
            System.out.println("PASS if data selected is :\n2222"+"   "+"bye");
  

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
        
           //setObject, getObject
            Common.printTestNo(caseNo++,testNo);
            Common.printTest("CallableStatement","setObject");
            Common.printTest("CallableStatement","getObject");
            Common.printTest("For INOUT parameter");

        try
        {
            CallableStatement call = con.prepareCall("CALL proc16c(?, ?)");
        
           
           // 10000 fits in a short, whose maximum is 32767; the OUT value 32000 expected below
           // also fits.
           Short c = new Short((short)10000);
           call.setObject(1, c);
           
           String s = new String("hai");
           call.setObject(2, s);
                    
           // Registered after setObject on the same indexes, so both parameters act as IN and OUT.
           call.registerOutParameter(1,java.sql.Types.OTHER);
           call.registerOutParameter(2,java.sql.Types.OTHER);             
          
           ResultSet rs = call.executeQuery();
           ResultSetMetaData rmd = rs.getMetaData();
           
           int col = rmd.getColumnCount();
    
           System.out.println("Result for IN values: ");
    
           while (rs.next())
           
           {
              for(int i=1;i<=col;i++)
                 System.out.print(rs.getObject(i)+"\t");
           }
                  
           System.out.println(); 
      
           // OUT values are read from the statement after the result set has been consumed.
           Object x = call.getObject(1);       
           Object y = call.getObject(2);   
           System.out.println("Result for OUT values: ");
           System.out.println(x+"\t"+y);
                    
           System.out.println("PASS if data selected is :\n10000"+"   "+"hai \n32000"+"   "+"wow  ");
     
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
            
            try {
                // Closed only after all three cases have run.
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
        new tst80116().execute();
    }
}
