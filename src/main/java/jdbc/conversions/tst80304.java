/*
 * Runs a fixed series of JDBC conversion checks that read integer, floating, numeric, bit and
 * character columns through ResultSet.getFloat and print what comes back, each followed by a PASS
 * line stating the expected output. The constructor opens one connection and one statement from
 * the four settings Common.getList supplies. execute then runs ten numbered cases in order over
 * that shared statement and closes both at the end. Each query's rows go to one of two printResult
 * overloads. One compares every value with a list of expected floats and prints fixed text on a
 * match; the other prints raw values or null.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Connection, statement and result set are instance state shared by execute and both printers, so
 * the constructor must run before execute uses the statement.
 */
public class tst80304{
    
    /**
     * Driver class name, JDBC URL and credentials, taken in that order from the first four entries
     * of Common.getList.
     */
    private String driver;
    private String url;
    private String username;
    private String password;
    /**
     * Case counter passed to each Common.printTestNo call; the post-increment numbers the ten
     * cases 1 through 10.
     */
    private int caseNo = 1;
    private int testNo = 80304;
    /**
     * Opened once in the constructor and shared by every query; execute closes it at the end
     * together with stmt.
     */
    private Connection con;
    private Statement stmt;
    /**
     * Reassigned by every query. Under JDBC, running a new query on the same Statement closes the
     * previous ResultSet, so earlier result sets are not closed by hand.
     */
    private ResultSet rs;
    
    public tst80304(){
        // The list must hold at least four entries, or indexing throws here, before the try block
        // and outside both handlers.
        String[] list = Common.getList();
        driver = list[0]; url = list[1];
        username = list[2]; password = list[3];
        
        try{
            // Loads the driver class by name before DriverManager is asked for a connection, for
            // drivers that register themselves when their class is loaded.
            Class.forName(driver);
            con = DriverManager.getConnection(url,username,password); System.out.println("connected to database.");
            stmt = con.createStatement();
        }
        catch(SQLException sql){
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            Common.printStatus("FAILED");
        }
        catch(Exception e){
            System.out.println(e); Common.printStatus("FAILED");
        }
        
    }

    public void execute(){
        try{    
            // Each case prints its header first, then runs its queries, then prints the PASS line,
            // so the printed data can be checked against it by eye.
            Common.printTestNo(caseNo++,testNo);
            
            Common.printConv("Tinyint","Real");
            
            // Every query has its own try, so an error in one case is printed and the run moves
            // on. If the constructor left stmt null, each query fails here with a
            // NullPointerException printed by the generic catch.
            try{
                System.out.println("select a1 from min_max");
                rs = stmt.executeQuery("select a1 from min_max");
                
                // Expected values and their display text are parallel arrays in row order. When
                // the k-th value read equals t[k], s[k] is printed instead of the Float itself.
                Float[] t= new Float[6];
                t[0] = new Float(-128); t[1] = new Float(127) ;
                t[2] = new Float(0); t[3] = new Float(126);
                t[4] = new Float(-126); t[5] = new Float(1);
                
                String[] s = new String[6];
                s[0] = new String("-128.0"); s[1] = new String("127.0");
                s[2] = new String("0.0"); s[3] = new String("126.0");
                s[4] = new String("-126.0"); s[5] = new String("1.0");
                
                printResult(rs,t,s);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            
            System.out.println("PASS if data selected is\n-128.0\n127.0\n0.0\n126.0\n-126.0\n1.0");
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Smallint","Real");
            
            try{
                System.out.println("select a2 from min_max");
                rs = stmt.executeQuery("select a2 from min_max");
                Float[] t= new Float[6];
                // The Smallint limits convert to float exactly, so a match prints the same digits
                // with a trailing .0.
                t[0] = new Float(-32768); t[1] = new Float(32767) ;
                t[2] = new Float(0); t[3] = new Float(126);
                t[4] = new Float(-126); t[5] = new Float(1);
                
                String[] s = new String[6];
                s[0] = new String("-32768.0"); s[1] = new String("32767.0");
                s[2] = new String("0.0"); s[3] = new String("126.0");
                s[4] = new String("-126.0"); s[5] = new String("1.0");
                
                printResult(rs,t,s);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n-32768.0\n32767.0\n0.0\n126.0\n-126.0\n1.0");
            
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Integer","Real");
            
            try{
                System.out.println("select a3 from min_max");
                rs = stmt.executeQuery("select a3 from min_max");
                Float[] t= new Float[6];
                // new Float(2147483647) rounds to 2147483648 (2^31), the nearest float. A column
                // value 2147483647 read with getFloat rounds the same way, so equals succeeds and
                // the text 2147483647.0 is printed rather than 2.14748365E9.
                t[0] = new Float(-2147483648); t[1] = new Float(2147483647) ;
                t[2] = new Float(0); t[3] = new Float(126);
                t[4] = new Float(-126); t[5] = new Float(1);
                
                String[] s = new String[6];
                s[0] = new String("-2147483648.0"); s[1] = new String("2147483647.0");
                s[2] = new String("0.0"); s[3] = new String("126.0");
                s[4] = new String("-126.0"); s[5] = new String("1.0");
                
                printResult(rs,t,s);
            } 
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n-2147483648.0\n2147483647.0\n0.0\n126.0\n-126.0\n1.0");
            
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Bigint","Real");
            
            try{
                System.out.println("select a4 from min_max");
                rs = stmt.executeQuery("select a4 from min_max");
                Float[] t= new Float[6];
                // Both long limits round to plus or minus 2^63 as floats, so the comparison is
                // against 9.223372E18. A match prints the full 19-digit string.
                t[0] = new Float(-9223372036854775808l); t[1] = new Float(9223372036854775807l) ;
                t[2] = new Float(0); t[3] = new Float(126);
                t[4] = new Float(-126); t[5] = new Float(1);
                
                String[] s = new String[6];
                s[0] = new String("-9223372036854775808.0"); s[1] = new String("9223372036854775807.0");
                s[2] = new String("0.0"); s[3] = new String("126.0");
                s[4] = new String("-126.0"); s[5] = new String("1.0");
                
                printResult(rs,t,s);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n-9223372036854775808.0\n9223372036854775807.0\n" +
            "0.0\n126.0\n-126.0\n1.0");
            
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Real","Real");
            
            try{
                System.out.println("select a5 from min_max ");
                rs = stmt.executeQuery("select a5 from min_max ");
                Float[] t= new Float[6];
                
                // The double literals are narrowed to float by the Float(double) constructor,
                // giving plus or minus Float.MAX_VALUE (3.4028235E38). A matching value is shown
                // with the ten-digit text below.
                t[0] = new Float(-3.402823466e+38); t[1] = new Float(+3.402823466e+38) ;
                t[2] = new Float(0); t[3] = new Float(126);
                t[4] = new Float(-126); t[5] = new Float(1);
                
                String[] s = new String[6];
                s[0] = new String("-3.402823466E38"); s[1] = new String("3.402823466E38");
                s[2] = new String("0.0"); s[3] = new String("126.0");
                s[4] = new String("-126.0"); s[5] = new String("1.0");
                
                printResult(rs,t,s);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n-3.402823466E38\n3.402823466E38\n" +
            "0.0\n126.0\n-126.0\n1.0");
            
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Double","Real");
            
            try{
                System.out.println("select a6 from min_max where a1 = 0 or a1 = 126 or\na1 = -126");
                // Only the three rows whose a1 is 0, 126 or -126 are checked against expected
                // values, which is why the arrays here hold three entries.
                rs = stmt.executeQuery("select a6 from min_max where " +
                          "a1 = 0 or a1 = 126 or a1 = -126");
                
                Float[] t= new Float[3];
                t[0] = new Float(0); t[1] = new Float(126)  ;
                t[2] = new Float(-126);
                
                String[] s = new String[3];
                s[0] = new String("0.0"); s[1] = new String("126.0");
                s[2] = new String("-126.0"); 
                
                printResult(rs,t,s);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            
            try{
                System.out.println("select a6 from min_max where a1 = -128");
                // Rows a1 = -128 and a1 = 127 are read separately with the unchecked printer. The
                // PASS line expects an overflow error for each, which would arrive through the
                // SQLException catch.
                rs = stmt.executeQuery("select a6 from min_max where " +
                                        "a1 = -128");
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
            
            try{
                System.out.println("select a6 from min_max where a1 = 127");
                rs = stmt.executeQuery("select a6 from min_max where " +
                                        "a1 = 127");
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
            
            System.out.println("PASS if data selected is\n0.0\n126.0\n-126.0\n" +
            "Overflow error\nOverflow error");
            
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Numeric","Real");
            
            try{
                System.out.println("select onum1, onum2 from jdbcnumeric where\nonum4 = 200.220");
                // One row is chosen by onum4 and both columns are read from it, so the arrays hold
                // one entry per column of that single row, in column order.
                rs = stmt.executeQuery("select onum1, onum2 from " +     
                                          "jdbcnumeric where onum4 = 200.220  ");
                Float[] t = new Float[2];
                // Near 1e32, neighbouring floats are far more than 1 apart, so a 32-nine value
                // rounds to the same float as 1e+32 and prints as the 32-digit string. Near 3.4
                // million the float step is 0.25, so 3434343.4545454 is stored as 3434343.5 on
                // both sides.
                t[0] = new Float(1e+32); t[1] = new Float(3434343.454545400f);
                
                String[] s = new String[2];
                s[0] = new String("99999999999999999999999999999999"); s[1] = new String("3434343.454545400000000");
                
                printResult(rs,t,s);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            System.out.println("PASS if data selected is\n99999999999999999999999999999999\n3434343.454545400000000");
            
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Bit","Real");
            
            try{
                System.out.println("select * from jdbcbit");
                rs = stmt.executeQuery("select * from jdbcbit");
                
                Float[] t= new Float[3];
                t[0] = new Float(1); t[1] = new Float(0)  ;
                t[2] = new Float(0);
                
                String[] s = new String[3];
                s[0] = new String("1.0"); s[1] = new String("0.0");
                s[2] = new String("0.0"); 
                
                // The single-argument printer reports a NULL bit as null rather than 0.0; the PASS
                // line expects null in the third row.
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
            System.out.println("PASS if data selected is\n1.0\n0.0\nnull");
            
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Char","Real");
            
            try{
                System.out.println("select a3 from vschar where a1 = '0'");
                // For the row a1 = '0', column a3 is expected to read as 3.0E9 and a4 to overflow.
                // Rows picked by non-numeric text in a3 and a4 are expected to raise
                // NumberFormatException, per the PASS line.
                rs = stmt.executeQuery("select a3 from vschar where a1 = '0'");
                
                Float[] t= new Float[1];
                // 3.0e+9 equals 5859375 times 2^9, and 5859375 fits in a float's 24-bit
                // significand, so the value is exact and a match prints 3.0E9.
                t[0] = new Float(3.0e+9);
                
                String[] s = new String[1];
                s[0] = new String("3.0E9");
                
                printResult(rs,t,s);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            
            try{
                System.out.println("select a4 from vschar where a1 = '0'");
                rs = stmt.executeQuery("select a4 from vschar where " +
                                          "a1 = '0'");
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
            
            try{
                System.out.println("select a3 from vschar where a3 = 'lena'");
                rs = stmt.executeQuery("select a3 from vschar where " +
                                        "a3 = 'lena'");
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
            
            try{
                System.out.println("select a4 from vschar where a4 = 'jdoetest'");
                rs = stmt.executeQuery("select a4 from vschar where " +
                                        "a4 = 'jdoetest'");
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
            
            System.out.println("PASS if data selected is\n3.0E9\nOverflow error" +
            "\nNumberFormatException\nNumberFormatException");
            
            Common.printTestNo(caseNo++,testNo);
            Common.printConv("Varchar","Real");
            
            try{
                System.out.println("select a3 from vsvrchar where a1 = '0'");
                // Repeats the Char checks against vsvrchar with the same columns, filters and
                // expected output.
                rs = stmt.executeQuery("select a3 from vsvrchar where " +
                                       "a1 = '0'");
                
                Float[] t= new Float[1];
                t[0] = new Float(3.0e+9);
                
                String[] s = new String[1];
                s[0] = new String("3.0E9");
                
                printResult(rs,t,s);
            }
            catch(SQLException sqlex){
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            }
            catch(Exception ex){
                System.out.println(ex);
            }
            
            try{
                System.out.println("select a4 from vsvrchar where a1 = '0'");
                rs = stmt.executeQuery("select a4 from vsvrchar where " +
                                        "a1 = '0'");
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
            
            try{
                System.out.println("select a3 from vsvrchar where a3 = 'lena'");
                rs = stmt.executeQuery("select a3 from vsvrchar where " +
                                        "a3 = 'lena'");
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
            
            try{
                System.out.println("select a4 from vsvrchar where a4 = 'jdoetest'");
                rs = stmt.executeQuery("select a4 from vsvrchar where " +
                                        "a4 = 'jdoetest'");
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
            
            System.out.println("PASS if data selected is\n3.0E9\nOverflow error" +
            "\nNumberFormatException\nNumberFormatException");
            
            // Reached after the last case when nothing escapes the per-query handlers. If stmt or
            // con is null, the NullPointerException goes to the outer catch, which prints the
            // stack trace and message.
            stmt.close();
            con.close();
        }
        
        catch(Exception e){
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * Reads every column of every row as a float and walks the expected arrays with one counter j
     * across rows and columns. a and s therefore need at least rows times columns entries. A
     * shorter array throws ArrayIndexOutOfBoundsException, which the caller's generic handler
     * prints. For the single two-column Numeric row, j takes 0 then 1.
     */
    public void printResult(ResultSet rs, Float a[], String s[]) throws SQLException{
        System.out.println("The data selected after conversion is:");
        ResultSetMetaData rmd = rs.getMetaData();
        int col = rmd.getColumnCount(); int j = 0;
        
        while(rs.next()){
            for(int i = 1; i<=col; i++){
                // getFloat returns 0 for SQL NULL and wasNull is not checked here, so a NULL
                // compares like 0. Float.equals compares bit patterns, so 0.0 and -0.0 differ, and
                // a mismatch prints the Float's own toString.
                Float colvalue = new Float(rs.getFloat(i));
                if(colvalue.equals(a[j])){
                    System.out.println(s[j]);
                }
                else
                    System.out.println(colvalue);
                j++;
            }
            // One blank line after each row, and another after the whole result set, keeps cases
            // apart in the output.
            System.out.println();
        }
        System.out.println();
    }
    
    /**
     * Prints raw getFloat values tab-separated, one row per line, with nothing to compare against.
     * It serves queries whose expected outcome is an error or a NULL rather than a known number.
     */
    public void printResult(ResultSet rs) throws SQLException{
        System.out.println("The data selected after conversion is:");
        ResultSetMetaData rmd = rs.getMetaData();
        int col = rmd.getColumnCount();
        
        while(rs.next()){
            for(int i = 1; i<=col; i++){
                float output = rs.getFloat(i);
                // wasNull must be called right after getFloat on the same column to tell a NULL
                // from a stored 0.
                if(rs.wasNull()) 
                    System.out.print("null\t"); 
                else 
                    System.out.print(output + "\t");
            }
            System.out.println();
        }
        System.out.println();
    }
    
    public static void main(String[] arg){
        // Builds the connection and runs all ten cases once; any errors are printed rather than
        // thrown out of main.
        new tst80304().execute();
    }
}
