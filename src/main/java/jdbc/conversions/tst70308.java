/*
 * Checks how the database driver renders columns of many SQL types as Java strings, printing each
 * result beside the expected values so a reader can compare them. The constructor opens one
 * connection and one statement from the four settings that Common.getList supplies. execute then
 * runs a fixed sequence of cases over that shared statement and closes it at the end. Each case
 * announces its number and type pair through Common, echoes and runs a plain select, and passes
 * the result set to printResult, which reads every value with ResultSet.getString. The queries
 * contain no cast, so the conversion exercised is the one getString performs.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst70308 {
    /**
     * Connection settings copied from Common.getList; they are read only by the connect call in
     * the constructor.
     */
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Case counter passed to Common.printTestNo and post-incremented, so the first case reports 1
     * and the second 2; nothing resets it.
     */
    private int caseNo=1;
    /**
     * Fixed test number printed with every case next to caseNo.
     */
    private int testNo=70308;

    //Connection variables
    private Connection con;
    /**
     * One statement serves every query in execute; under JDBC, running a new query on a statement
     * closes the result set its previous query returned, so each case's rows are released when the
     * next case starts.
     */
    private Statement stmt;
    /**
     * Holds the most recent result set and is overwritten by each case.
     */
    private ResultSet rs;

    //CONSTRUCTOR
    public tst70308() {
        // The array must hold at least four entries in the order driver class, URL, user name,
        // password; this indexing sits outside the try, so a shorter array throws
        // ArrayIndexOutOfBoundsException out of the constructor.
        String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];

        try{
            // Loading the class by name lets a driver that registers itself in a static
            // initializer become visible to DriverManager; a missing class raises
            // ClassNotFoundException, handled by the general catch below.
            Class.forName(driver);  //Register the driver
            // If getConnection throws, the confirmation is not printed and stmt is never created.
            con = DriverManager.getConnection(url,username,password); System.out.println("connected to database.");
            stmt = con.createStatement();    //Create statement object
        }
        catch(SQLException sql) {
            // Prints message, SQLState and vendor code, then reports FAILED through Common;
            // nothing is rethrown, so the object is still built with con or stmt left null.
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            Common.printStatus("FAILED");
        } 
        catch(Exception e) {
            // Any other failure, such as a missing driver class, is printed whole and also
            // reported as FAILED.
            System.out.println(e);
            Common.printStatus("FAILED");
        }
    }

    //FUNCTIONS
    public void execute(){
        // This outer try only sees what the per-case handlers let through, such as failures from
        // the Common calls or from closing the statement and connection at the end.
        try{
            //TINYINT TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Tinyint","Char");
            // Each case has its own try, so a failing query or read is printed and the run moves
            // on to the next case instead of abandoning the rest.
            try{
                // The SQL text is echoed first so the output shows which query produced the rows
                // or the error that follow.
                System.out.println("select a1 from min_max");
                rs = stmt.executeQuery("select a1 from min_max");
                // Example: if min_max holds six rows, printResult prints six lines, each one a1
                // value followed by a tab.
                printResult(rs);
            }
            catch(SQLException sqlex){
                // SQLState and the vendor error code are printed with the message to classify the
                // failure.
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                // Non-SQL failures land here, including a NullPointerException on stmt when the
                // constructor could not connect.
                System.out.println(ex);
            }
            // The expected rows are printed after every case whether or not the query succeeded;
            // the program itself never compares them with the actual output.
            System.out.println("PASS if data selected is\n-128\n127\n0\n126\n-126\n1");

            //SMALLINT TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Smallint","Char");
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

            //INTEGER TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Integer","Char");
            try{
                System.out.println("select a3 from min_max");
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

            //BIGINT TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Bigint","Char");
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
            System.out.println("PASS if data selected is\n-9223372036854775808\n9223372036854775807\n0\n126\n-126\n1");

            //REAL TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Real","Char");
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

            //NUMERIC TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Numeric","Char");
            try{
                System.out.println("select a5 from vsnum");
                // This case reads column a5 of vsnum, while the earlier cases read columns of
                // min_max.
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

            //BIT TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Bit","Char");
            try{
                System.out.println("select * from jdbcbit");
                // With select *, printResult prints every column of jdbcbit on each line in
                // metadata order.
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
            // The expected null row is what printResult prints when getString returns null for an
            // SQL NULL, because string concatenation renders a null reference as the text null.
            System.out.println("PASS if data selected is\n1\n0\nnull");

            //CHAR TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Char","Char");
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

            //VARCHAR TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Varchar","Char");
            try{
                System.out.println("select a4 from vsvrchar");
                rs = stmt.executeQuery("select a4 from vsvrchar");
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

            //BINARY TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Binary","Char");
            try{
                System.out.println("select fbin from testbin");
                rs = stmt.executeQuery("select fbin from testbin");
                // Binary columns also go through getString; the expected value is written as a
                // string of hex digits.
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

            //VARBINARY TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Varbinary","Char");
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

            //DATE TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Date","Char");
            try{
                System.out.println("select * from jdbcdate");
                rs = stmt.executeQuery("select * from jdbcdate");
                // Date, time and timestamp cases also rely on getString, so the expected text
                // reflects the driver's formatting, for example year-month-day for dates.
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

            //TIME TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Time","Char");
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

            //TIMESTAMP TO CHAR
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Timestamp","Char");
            try{
                System.out.println("select ftsmp from test_dt");
                rs = stmt.executeQuery("select ftsmp from test_dt");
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
            // Expected timestamps carry three fractional-second digits, so a driver printing a
            // different number of digits would not match.
            System.out.println("PASS if data selected is\n1999-12-12 12:12:12.000\n1972-05-09 23:20:12.333\n9999-12-31 10:10:10.000");

            // Reached after the last case; the statement is closed before the connection that
            // created it.
            stmt.close();
            con.close();
        }
        catch(Exception e){
            // A failure here, for example closing through a null statement, is printed and execute
            // returns normally.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Prints each row of rs as one line of tab-terminated column values, then a blank line. The
     * column count is read once from the metadata, and each row fetches columns 1 to count by
     * name. For a single column with rows 1, 0 and NULL it prints "1\t", "0\t" and "null\t" on
     * three lines. SQLExceptions propagate to the caller's per-case handler, and rs is not closed
     * here.
     */
    public void printResult(ResultSet rs) throws SQLException {
        System.out.println("The data selected after conversion is:");
        //Getting total number of columns
        ResultSetMetaData rmd = rs.getMetaData();
        int col = rmd.getColumnCount();
        while (rs.next()) {
            //Getting column names
            for (int i=1;i<=col;i++) {
                // When two columns share a name, getString by name returns the first match, so a
                // duplicated name would print that first column's value twice.
                String colName = rmd.getColumnName(i);
                System.out.print(rs.getString(colName)+"\t");
            } 
            // Ends the current row's line.
            System.out.println();
        }
        // The blank line separates this case's rows from the expected-value text that follows.
        System.out.println();
    }

    /**
     * Construction connects and execute runs every case in order; the arguments are not used.
     */
    public static void main(String[] arg){
        tst70308 obj = new tst70308();
        obj.execute();
    }
}
