/*
 * Runs a setObject check against a database reached through connection settings from
 * Common.getList. The constructor opens a non-autocommit connection and a Statement. execute then
 * creates JDBC_OBJ_TEST, inserts one row that binds all twelve columns with setObject and an
 * explicit java.sql.Types code, and prints the table beside the expected values. Next it binds
 * values under mismatched type codes (an Integer as CHAR and as DATE, a Timestamp as INTEGER) into
 * testint and jdbctsmp, printing each table after the attempt. Each case catches its own errors so
 * the later ones still run, and execute ends by rolling back and closing, so an instance runs its
 * cases once.
 */
package jdbc.preparedstatement;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import jdbc.Common.Common;

//     KeyWords: stmt, JDBC, PreparedStatement::setObject()

//     JDBC PreparedStatement::setObject() method.
//     Verify that the right data type is inserted using setObject.

class tst80911
{
    private String url ;
    private String username ;
    private String password ;
    private String driver ;
    /**
     * Post-incremented by each Common.printTestNo call, so the first case is numbered 1 and the
     * second 2.
     */
    private int caseNo = 1;
    private int testNo = 80911;
    /**
     * Shared by every case in execute. It stays null if the constructor's connection attempt
     * failed; execute's first stmt.execute then throws and only its outer catch runs.
     */
    private Connection con;
    private Statement stmt;

    public tst80911(){
	// The element order from Common.getList is driver class, URL, user, password. These reads sit
	// outside the try, so an array shorter than four throws out of the constructor uncaught.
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
        // With autocommit off, nothing in execute is committed; the rollback at its end discards
        // the uncommitted inserts.
        con.setAutoCommit(false);
        stmt = con.createStatement();
    }catch(SQLException sql){
        // Failures are only printed, not rethrown, so the object is still built with con and stmt
        // possibly null.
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
        // The printed CREATE text differs from the executed one only in spacing and line breaks;
        // both define the same twelve columns in the same order.
        System.out.println("CREATE TABLE JDBC_OBJ_TEST (CHARCOL char(10) , VCHARCOL varchar(10) ,  NUMERICCOL numeric(15,5) , SMALLCOL smallint , INTEGERCOL int ,  FLOATCOL float,  BITCOL bit "
                           + ",  BINCOL binary(10) , VARBINCOL varbinary(10) "
                           + ",DATECOL date , TIMECOL time, TSCOL timestamp) AREA \"canberra\"");
        // If the table already exists this throws straight to the outer catch, which skips every
        // case, the rollback and the close.
        stmt.execute("CREATE TABLE JDBC_OBJ_TEST (CHARCOL char(10) , VCHARCOL varchar(10) ,  NUMERICCOL numeric(15,5) , SMALLCOL smallint , INTEGERCOL int ,  FLOATCOL float "
                     + ",  BITCOL bit , BINCOL binary(10) , VARBINCOL varbinary(10) "
                     + ",DATECOL date , TIMECOL time, TSCOL timestamp) AREA \"canberra\"");

        Common.printTestNo(caseNo++,testNo);
        Common.printTest( "PreparedStatement", "setObject()" );
        try{
            System.out.println("INSERT INTO JDBC_OBJ_TEST ( CHARCOL, VCHARCOL,  NUMERICCOL, SMALLCOL, INTEGERCOL,  FLOATCOL,  BITCOL, BINCOL, "
                               + "VARBINCOL, DATECOL, TIMECOL, TSCOL) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
            // Placeholder positions 1 to 12 follow the column list order, and each setObject below
            // uses the matching index.
            java.sql.PreparedStatement prepare = con.prepareStatement("INSERT INTO JDBC_OBJ_TEST ( CHARCOL, VCHARCOL,  NUMERICCOL, SMALLCOL, INTEGERCOL,  FLOATCOL,  BITCOL, BINCOL, "
                                                                + "VARBINCOL, DATECOL, TIMECOL, TSCOL) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

            System.out.println("Set the value for CHARCOL ");
            String setty1 = new String("abcde");
            System.out.println(setty1);
            System.out.println();
            // The third argument tells the driver which SQL type to convert the value to before
            // sending it; in this first case each Java value matches its column's type.
            prepare.setObject(1, setty1, Types.CHAR);

            System.out.println("Set the value for VCHARCOL ");
            String setty2 = new String("fghij");
            System.out.println(setty2);
            System.out.println();
            prepare.setObject(2, setty2, Types.VARCHAR);

            System.out.println("Set the value for NUMERICCOL ");
            BigDecimal setty3 = new BigDecimal("12345.67890");
            System.out.println(setty3);
            System.out.println();
            prepare.setObject(3, setty3, Types.NUMERIC);

            System.out.println("Set the value for SMALLCOL ");
            // 12345 lies within the smallint range of -32768 to 32767, so the conversion to
            // SMALLINT needs no truncation.
            Integer setty4 = new Integer(12345);
            System.out.println(setty4);
            System.out.println();
            prepare.setObject(4, setty4, Types.SMALLINT);

            System.out.println("Set the value for INTEGERCOL ");
            Integer setty5 = new Integer(678900);
            System.out.println(setty5);
            System.out.println();
            prepare.setObject(5, setty5, Types.INTEGER);

            System.out.println("Set the value for FLOATCOL ");
            Float setty6 = new Float(12.0);
            System.out.println(setty6);
            System.out.println();
            prepare.setObject(6, setty6, Types.FLOAT);

            System.out.println("Set the value for BITCOL ");
            Boolean setty7 = new Boolean(true);
            System.out.println(setty7);
            System.out.println();
            prepare.setObject(7, setty7, Types.BIT);

            System.out.println("Set the value for BINCOL ");
            // Each byte set to -1 is 0xFF, so ten of them print as the twenty F hex digits shown
            // next and in the expected line.
            byte [] setty8 = new byte[10];
            for (int i=0; i<10; i++)
                setty8[i] = -1;
            System.out.println("FFFFFFFFFFFFFFFFFFFF");
            System.out.println();
            prepare.setObject(8, setty8, Types.BINARY);

            System.out.println("Set the value for VARBINCOL ");
            // Ten zero bytes correspond to the twenty 0 hex digits printed next and in the
            // expected line.
            byte [] setty9 = new byte[10];
            for (int i=0; i<10; i++)
                setty9[i] = 0;
            System.out.println("00000000000000000000");
            System.out.println();
            prepare.setObject(9, setty9, Types.VARBINARY);

            System.out.println("Set the value for DATECOL ");
            Date setty10 = Date.valueOf("1901-01-01");
            System.out.println(setty10);
            System.out.println();
            prepare.setObject(10, setty10, Types.DATE);

            System.out.println("Set the value for TIMECOL ");
            Time setty11 = Time.valueOf("12:30:30");
            System.out.println(setty11);
            System.out.println();
            prepare.setObject(11, setty11, Types.TIME);

            System.out.println("Set the value for TSCOL ");
            Timestamp setty12 = Timestamp.valueOf("1901-01-01 12:30:30");
            System.out.println(setty12);
            System.out.println();
            prepare.setObject(12, setty12, Types.TIMESTAMP);

            // Returns the count of inserted rows, 1 on success; the message is printed only when
            // that count is positive.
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
        System.out.println( "Select * from JDBC_OBJ_TEST");
        // Queried even when the insert failed, so a missing row shows up against the expected line
        // below.
        Common.printResult( stmt.executeQuery("Select * from JDBC_OBJ_TEST") );
        System.out.println("PASS if data selected is" );
        System.out.println( "************************");
        // The expected values follow the column order, with the two binary columns written as hex.
        System.out.println( "abcde, fghij, 12345.6789, 12345, 678900, 12.0, true, FFFFFFFFFFFFFFFFFFFF, "
                                             + "00000000000000000000, 1901-01-01, 12:30:30, 1901-01-01 12:30:30");


        // Second case number; the three insert attempts that follow all share it.
        Common.printTestNo(caseNo++,testNo);
        Common.printTest( "PreparedStatement", "setObject()" );
        try{
        // No CREATE for testint runs in this method, so the insert needs the table to exist
        // beforehand; otherwise the SQLException branch prints the error.
        PreparedStatement prepare = con.prepareStatement("insert into testint values(?)");

            System.out.println("Set the value for INTEGERCOLUMN the value is passed as Types.CHAR type");
            Integer setty = new Integer(5000);
            System.out.println(setty);
            System.out.println();
            // An Integer bound with the CHAR type code tests conversion across type families. The
            // expected listing below is 5000, so the driver is expected to convert the value and
            // the integer column to accept it.
            prepare.setObject(1, setty, Types.CHAR);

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


        System.out.println("Select * from testint");
        Common.printResult( stmt.executeQuery("Select * from testint") );
        System.out.println("PASS if data selected is" );
        System.out.println( "************************");
        System.out.println( "5000");
        System.out.println();

        try{
        PreparedStatement prepare = con.prepareStatement( "insert into testint values(?)");

            System.out.println("Set the value for INTEGERCOLUMN the value is passed as Types.DATE type");
            Integer setty = new Integer(6000);
            System.out.println(setty);
            System.out.println();
            // The expected listing after this attempt is still only 5000, so binding an Integer as
            // DATE is expected to add no row, with the error printed by a catch block.
            prepare.setObject(1, setty, Types.DATE);

            int x = prepare.executeUpdate();

            if (x > 0) {
            System.out.println( x+" record inserted");
            System.out.println();}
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

        System.out.println("Select * from testint");
        Common.printResult( stmt.executeQuery("Select * from testint") );
        System.out.println(" PASS if data selected is" );
        System.out.println("************************");
        System.out.println("5000");
        System.out.println("");

        try{
        PreparedStatement prepare = con.prepareStatement("insert into jdbctsmp values(?)");

            System.out.println("Set the value for TIMESTAMP COLUMN the value is passed as Types.INTEGER type");
            // The deprecated constructor takes the year minus 1900 and a zero-based month, so 96,
            // 3, 3 means 3 April 1996, at 12:30:30 with 123456789 nanoseconds.
            Timestamp setty = new Timestamp(96, 3, 3, 12, 30, 30, 123456789);
            System.out.println(setty.toString());
            System.out.println();
            // A Timestamp bound under the INTEGER type code; the expected listing below holds no
            // 1996 value, so this insert is expected to fail.
            prepare.setObject(1, setty, Types.INTEGER);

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
        System.out.println("Select * from jdbctsmp");
        Common.printResult( stmt.executeQuery("Select * from jdbctsmp") );
        System.out.println(" PASS if data selected is" );
        System.out.println("************************");
        // The expected listing names a null and three timestamps that this method never inserts,
        // so jdbctsmp must already hold those rows.
        System.out.println("null                 \n1567-11-12 10:10:10.0\n1890-10-10 10:10:10.0\n1990-12-25 10:10:10.0\n");

        // No commit ran on this connection, so the rollback discards this run's uncommitted
        // changes before closing.
        try {
            stmt.close();
            con.rollback();
            con.close();
        } catch ( SQLException se ) {
            System.out.println(se.getMessage());
        }
        }catch(Exception e){
            // Reached for anything the cases did not catch, such as a failed CREATE or a null
            // stmt; the rollback and close above are then skipped.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }


    public static void main(String[] arg){
	    // The constructor's connection must exist before execute runs its cases.
	    tst80911 sample = new tst80911();
        sample.execute();
    }
}
