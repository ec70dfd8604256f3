/*
 * Exercises clearParameters and an out-of-range parameter index on PreparedStatement. The
 * constructor opens a non-autocommit connection from the Common.getList settings, and execute runs
 * two cases on it. The first inserts 12345 into smlit, clears the parameters, and executes again
 * with no value bound. The second inserts 12345 into nonexist as a literal, then binds parameter 2
 * of a statement with one placeholder. Only nonexist is printed for comparison, and each case
 * reports its own SQLException so the next still runs before the final rollback and close.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

//     KeyWords: stmt, JDBC, PreparedStatement::clearParameters()

//     JDBC PreparedStatement::clearParameters() method.


class tst80913
{
    private String url ;
    private String username ;
    private String password ;
    private String driver ;
    private int caseNo = 1;
    private int testNo = 80913;
    /**
     * Null if the constructor's connection failed; execute then throws at its first stmt.execute
     * and only its outer catch runs.
     */
    private Connection con;
    private Statement stmt;

    public tst80913(){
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
        // With autocommit off, both cases' inserts stay uncommitted until the rollback at the end
        // of execute.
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
        System.out.println("Create table smlit (fld smallint) AREA \"canberra\"");
        stmt.execute("Create table smlit (fld smallint) AREA \"canberra\"");

        Common.printTestNo(caseNo++,testNo);
        Common.printTest( "PreparedStatement", "clearParameters()" );
        try{
            System.out.println("insert into smlit values(?)");
            // The run of spaces before (?) is only whitespace in the SQL text; the statement has
            // one placeholder.
            PreparedStatement prepare = con.prepareStatement("insert into smlit values                                                                            (?)");

            System.out.println("Set the value to 12345");
            short setty = 12345;
            prepare.setShort(1, setty);
            System.out.println("Execute the prepared statement");
            // x keeps the count from this first insert; the count from the second executeUpdate is
            // discarded.
            int x = prepare.executeUpdate();
            System.out.println();
            System.out.println("Clear the parameters using clearParameters");
            System.out.println("******************************************\n");
            // Unbinds the value set above, so the next executeUpdate runs with the placeholder
            // holding no value.
            prepare.clearParameters();
            System.out.println("Execute the prepared statement");
            // If this throws, the catch below reports it and the record-inserted line for the
            // first insert is never printed, even though that insert already succeeded.
            prepare.executeUpdate();
            if (x > 0) {
            System.out.println( x+" record inserted");
            System.out.println();
            }

        }
        catch(SQLException e1){
            //Execute failed.. print error msg
            System.out.println( "Message : "+e1.getMessage());
            System.out.println( "SQLState: "+e1.getSQLState());
            System.out.println( "Vendor  : "+e1.getErrorCode());
        }
        catch(Exception e2){
            System.out.println(e2);
        }
        // Second case number; this case prints no Common.printTest header.
        Common.printTestNo(caseNo++,testNo);
        System.out.println("Trying to use nonexistent parameter index in setXXX method");
        System.out.println("**********************************************************");
        try{

            System.out.println("create table nonexist (a1 smallint) AREA \"washington\"");
            stmt.execute("create table nonexist (a1 smallint) AREA \"washington\"");
            System.out.println("insert into nonexist values(12345)");
            // The literal insert gives nonexist the single row 12345 that the expected output
            // names.
            stmt.execute("insert into nonexist values(12345)");

            System.out.println("insert into nonexist values(?)");
            PreparedStatement prepare = con.prepareStatement("insert into nonexist values                                                                            (?)");

            System.out.println("Use nonexistent paramIndex to set the value to 1234");
            short setty = 1234;
            // Index 2 is beyond the single placeholder. The expected listing holds only the
            // literal 12345, so this bind or the execute after it is expected to fail and add no
            // row.
            prepare.setShort(2, setty);
            System.out.println("Execute the prepared statement");
            int x = prepare.executeUpdate();
            if (x > 0) {
            System.out.println( x+" record inserted");
            System.out.println();
            }

        }
        catch(SQLException e1){
            //Execute failed.. print error msg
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
        System.out.println( "Select * from nonexist");
        // Only nonexist is listed; the rows from the first case in smlit are never queried.
        Common.printResult( stmt.executeQuery("Select * from nonexist") );
        System.out.println("PASS if data selected is" );
        System.out.println( "************************");
        System.out.println( "12345\n");

        try {
            // No commit ran, so the rollback discards the uncommitted inserts from both cases
            // before closing.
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
	    tst80913 sample = new tst80913();
        sample.execute();
    }
}
