/*
 * Checks setObject with a scale argument. The constructor opens a non-autocommit connection from
 * the Common.getList settings. execute creates a table with a numeric(15,5) and a decimal(15,5)
 * column, binds the same BigDecimal to both with scale 5, inserts the row, and prints the table
 * beside the expected values. It then rolls back and closes.
 */
package jdbc.preparedstatement;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import jdbc.Common.Common;

//     KeyWords: stmt, JDBC, PreparedStatement::setObject()

//     JDBC PreparedStatement::setObject() method.
//     Test setObject() with a scale for NUMERIC and DECIMAL columns.

class tst80912
{
    private String url ;
    private String username ;
    private String password ;
    private String driver ;
    /**
     * Post-incremented by Common.printTestNo, so the single case is numbered 1.
     */
    private int caseNo = 1;
    private int testNo = 80912;
    /**
     * Null if the constructor's connection failed; execute then throws at its first stmt.execute
     * and only its outer catch runs.
     */
    private Connection con;
    private Statement stmt;

    public tst80912(){
	// The reads of elements 0 to 3 happen before the try, so an array shorter than four throws out
	// of the constructor uncaught.
	String[] list = Common.getList();
    this.driver   = list[0];
    this.url      = list[1];
    this.username = list[2];
    this.password = list[3];
    try{
        // Connect to the database
        Class.forName(driver);
        con = DriverManager.getConnection (url, username, password);
        System.out.println( "connected to database." );
        // With autocommit off, the insert stays uncommitted until the rollback at the end of
        // execute discards it.
        con.setAutoCommit(false);
        stmt = con.createStatement();
    }catch(SQLException sql){
        System.out.println( sql.getMessage() );
        System.out.println( sql.getSQLState() );
        System.out.println( sql.getErrorCode() );

        Common.printStatus( "FAILED" );
    }catch(Exception e){
        System.out.println(e);

        Common.printStatus( "FAILED" );
    }
    }

    public void execute(){
    try{
        System.out.println();
        System.out.println("CREATE TABLE JDBC_OBJ_TEST (NUMERICCOL numeric(15,5) , DECIMALCOL decimal(15,5))");
        // If JDBC_OBJ_TEST already exists, the CREATE throws to the outer catch and the case never
        // runs.
        stmt.execute("CREATE TABLE JDBC_OBJ_TEST (NUMERICCOL numeric(15,5) , DECIMALCOL decimal(15,5))");

        Common.printTestNo(caseNo++,testNo);
        Common.printTest( "PreparedStatement", "setObject()" );
        System.out.println("Testing setObject with scale(No of digits after decimal point)");
        System.out.println("**************************************************************");
        System.out.println();
        try{
            System.out.println("INSERT INTO JDBC_OBJ_TEST ( NUMERICCOL, DECIMALCOL) VALUES(?,?)");
            PreparedStatement prepare = con.prepareStatement("INSERT INTO JDBC_OBJ_TEST ( NUMERICCOL,"
                                                    + "DECIMALCOL) VALUES(?,?)");

            System.out.println("Set the scale to 5");
            System.out.println();

            System.out.println("Set the value for NUMERICCOL ");
            // 12345.67891 has five integer digits and exactly five fraction digits, within
            // numeric(15,5)'s limit of ten integer digits. Scale 5 therefore needs no rounding,
            // and both columns should read back as 12345.67891.
            BigDecimal setty1 = new BigDecimal("12345.67891");
            System.out.println(setty1);
            System.out.println();
            // The fourth argument is the scale, the count of digits kept after the decimal point
            // when the driver converts to NUMERIC or DECIMAL.
            prepare.setObject(1, setty1, Types.NUMERIC, 5);

            System.out.println("Set the value for DECIMALCOL ");
            BigDecimal setty2 = new BigDecimal("12345.67891");
            System.out.println(setty2);
            System.out.println();
            prepare.setObject(2, setty2, Types.DECIMAL, 5);

            // Returns 1 when the row is inserted; the message is printed only for a positive
            // count.
            int x = prepare.executeUpdate();

            if (x > 0) {
            System.out.println( x+" record inserted");
            System.out.println();
            }

        }
        catch(SQLException e1){
            System.out.println( "Message : "+e1.getMessage());
            System.out.println( "SQLState: "+e1.getSQLState());
            System.out.println( "Vendor  : "+e1.getErrorCode());
        }
        catch(Exception e2){
            System.out.println(e2);
        }
        System.out.println();

        System.out.println("Print out the result for comparison");
        System.out.println( "***********************************");
        System.out.println( "Select * from JDBC_OBJ_TEST");
        // Runs even when the insert failed, so a missing row shows up against the expected line
        // below.
        Common.printResult( stmt.executeQuery("Select * from JDBC_OBJ_TEST") );
        System.out.println("PASS if data selected is" );
        System.out.println( "************************");
        System.out.println( "12345.67891, 12345.67891");

        try {
            // No commit ran, so the rollback discards the uncommitted insert before the connection
            // closes.
            stmt.close();
            con.rollback();
            con.close();
        } catch ( SQLException se ) {
            System.out.println(se.getMessage());
        }
        }catch(Exception e){
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }


    public static void main(String[] arg){
	    tst80912 sample = new tst80912();
        sample.execute();
    }
}
