/*
 * Checks how the database driver renders columns of many SQL types as Java strings, printing each
 * result followed by the text it should match for comparison by eye. One connection and one
 * statement are opened in the constructor from the four settings Common.getList returns, and that
 * single statement is shared by every case in execute. Each case reports its number and type pair
 * through Common, echoes and runs a plain select, and lets printResult read every column through
 * ResultSet.getString. Because the SQL has no cast, the conversion exercised is getString's. The
 * statement and connection are closed only after the final case.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70309 {
    /**
     * Settings from Common.getList; used only when connecting in the constructor.
     */
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Post-incremented at each Common.printTestNo call, so the value printed is the count before
     * the increment, starting at 1.
     */
    private int caseNo=1;
    /**
     * Constant test number sent with every case.
     */
    private int testNo=70309;

    //Connection variables
    private Connection con;
    /**
     * Shared by all queries; under JDBC each new executeQuery on it closes the result set from the
     * previous query.
     */
    private Statement stmt;
    /**
     * Replaced by each case's query result.
     */
    private ResultSet rs;

    //CONSTRUCTOR
    public tst70309() {
        // Expects at least four entries ordered driver class, URL, user name, password; the
        // indexing is outside the try, so a shorter array makes the constructor throw.
        String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];

        try{
            // Class.forName loads the driver class so that a self-registering driver is known to
            // DriverManager before getConnection is called.
            Class.forName(driver);  //Register the driver
            // A failed getConnection skips the confirmation and createStatement, leaving stmt
            // null.
            con = DriverManager.getConnection(url,username,password); System.out.println("connected to database.");
            stmt = con.createStatement();    //Create statement object
        }
        catch(SQLException sql) {
            // The SQL error is printed with its SQLState and vendor code and FAILED is reported,
            // but the constructor still returns normally.
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            Common.printStatus("FAILED");
        } 
        catch(Exception e) {
            // Covers non-SQL failures such as ClassNotFoundException for the driver name.
            System.out.println(e);
            Common.printStatus("FAILED");
        }
    }

    //FUNCTIONS
    public void execute(){
        // The outer handler only receives failures the per-case catches do not handle, such as
        // those from Common or from the final close calls.
        try{
            //TINYINT TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Tinyint","Varchar");
            // A private try per case keeps one failed query from stopping the remaining cases.
            try{
                // Echoing the query first ties the following output, rows or error, to the
                // statement that produced it.
                System.out.println("select a1 from min_max");
                rs = stmt.executeQuery("select a1 from min_max");
                // Each row of a1 is printed on its own line with a trailing tab.
                printResult(rs);
            }
            catch(SQLException sqlex){
                // The message, SQLState and vendor code are all printed so the failure can be
                // classified.
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                // A NullPointerException from stmt, when the constructor failed to connect, is
                // printed here and the next case still runs.
                System.out.println(ex);
            }
            // Printed unconditionally after the case; matching the actual rows against it is left
            // to whoever reads the output.
            System.out.println("PASS if data selected is\n-128\n127\n0\n126\n-126\n1");

            //SMALLINT TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Smallint","Varchar");
            try{
                System.out.println("select a2 from min_max");
                rs = stmt.executeQuery("select a2 from min_max");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n-32768\n32767\n0\n126\n-126\n1");

            //INTEGER TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Integer","Varchar");
            try{
                System.out.println("select a3 from min_max");
                // The executed text carries a trailing space that the echoed text lacks; the
                // database ignores it.
                rs = stmt.executeQuery("select a3 from min_max ");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n-2147483648\n2147483647\n0\n126\n-126\n1");

            //BIGINT TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Bigint","Varchar");
            try{
                System.out.println("select a4 from min_max");
                rs = stmt.executeQuery("select a4 from min_max");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            // Expected bigint values are the signed 64-bit extremes followed by small values.
            System.out.println("PASS if data selected is\n-9223372036854775808\n9223372036854775807\n0\n126\n-126\n1");

            //REAL TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Real","Varchar");
            try{
                System.out.println("select a5 from min_max");
                rs = stmt.executeQuery("select a5 from min_max");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n-3.4028235E38\n3.4028235E38\n0\n126\n-126\n1");

            //NUMERIC TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Numeric","Varchar");
            try{
                // Reads a5 from vsnum, a different table from the min_max cases before it.
                System.out.println("select a5 from vsnum");
                rs = stmt.executeQuery("select a5 from vsnum");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n4322.34\n-4322.34\n-4322.34\n0.00\n1.00");

            //BIT TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Bit","Varchar");
            try{
                System.out.println("select * from jdbcbit");
                // select * returns every column of jdbcbit, and printResult prints them all on one
                // line per row.
                rs = stmt.executeQuery("select * from jdbcbit");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            // A NULL bit prints as the text null because getString yields a null reference that
            // string concatenation renders as null.
            System.out.println("PASS if data selected is\n1\n0\nnull");

            //CHAR TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Char","Varchar");
            try{
                System.out.println("select a4 from vschar");
                rs = stmt.executeQuery("select a4 from vschar");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n12345678\nabcdefgh\n1234abcd\njdoeuser\n1234.567\n3.4E+40");

            //VARCHAR TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Varchar","Varchar");
            try{
                System.out.println("select a4 from vsvrchar");
                rs = stmt.executeQuery("select a4 from vsvrchar");
                // Character columns pass through getString, so the expected text is the stored
                // strings themselves.
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n12345678\nabcdefgh\n1234abcd\n1234.567\njdoeuser\n3.4E+40");

            //BINARY TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Binary","Varchar");
            try{
                System.out.println("select fbin from testbin");
                rs = stmt.executeQuery("select fbin from testbin");
                // The binary column is read as a string too; the expected result is written as hex
                // digits.
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n68656C6C6F");

            //VARBINARY TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Varbinary","Varchar");
            try{
                System.out.println("select fvbin from testbin");
                rs = stmt.executeQuery("select fvbin from testbin");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n68656C6C6F");

            //DATE TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Date","Varchar");
            try{
                System.out.println("select * from jdbcdate");
                rs = stmt.executeQuery("select * from jdbcdate");
                // Dates are printed in whatever text form getString gives; the expected form is
                // year-month-day, with a NULL row printed as null.
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }            
            System.out.println("PASS if data selected is\n0001-01-01\n1567-11-12\n1890-10-10\n1990-12-25\n1993-12-31\n9999-12-31\nnull");

            //TIME TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Time","Varchar");
            try{
                System.out.println("select * from jdbctime");
                rs = stmt.executeQuery("select * from jdbctime");
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }            
            System.out.println("PASS if data selected is\n01:01:01\n02:45:00\n03:00:00\n09:08:00\n13:00:00\n23:59:59\nnull");

            //TIMESTAMP TO VARCHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Timestamp","Varchar");
            try{
                System.out.println("select ftsmp from test_dt");
                rs = stmt.executeQuery("select ftsmp from test_dt");
                // Timestamps are expected with exactly three fractional-second digits.
                printResult(rs);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }            
            System.out.println("PASS if data selected is\n1999-12-12 12:12:12.000\n1972-05-09 23:20:12.333\n9999-12-31 10:10:10.000");

            // Runs once after the last case; the statement is closed ahead of the connection that
            // created it.
            stmt.close();
            con.close();
        }
        catch(Exception e){
            // The stack trace and message are printed, and execute returns without rethrowing.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Prints all rows of rs, each as its column values separated and ended by tabs, then a blank
     * line. The metadata's column count fixes how many columns are read for every row, and each
     * value is fetched by column name with getString. For example, a single-column result with
     * values 0001-01-01 and NULL prints "0001-01-01\t" and "null\t". SQLExceptions go back to the
     * calling case's handler, and rs is left open.
     */
    public void printResult(ResultSet rs) throws SQLException {
        System.out.println("The data selected after conversion is:");
        //Getting total number of columns
        ResultSetMetaData rmd = rs.getMetaData();
        int col = rmd.getColumnCount();
        while (rs.next()) {
            //Getting column names
            for (int i=1;i<=col;i++) {
                // Lookup is by name, and JDBC returns the first matching column, so two columns
                // with the same name would both show the first one's value.
                String colName = rmd.getColumnName(i);
                System.out.print(rs.getString(colName)+"\t");
            } 
            // Terminates the row's line.
            System.out.println();
        }
        // The empty line separates these rows from the expected-value text printed next.
        System.out.println();
    }

    /**
     * Creating the object connects; execute then runs the cases in order. The arguments are not
     * used.
     */
    public static void main(String[] arg){
        tst70309 obj = new tst70309();
        obj.execute();
    }
}
