/*
 * Runs ten conversion cases in which columns of various SQL types are read back as Java ints
 * through JDBC, printing each converted value next to a line of expected output for someone to
 * compare by eye. The constructor opens one connection and one statement, which `execute` reuses
 * for every query before closing both at the end, so each instance can run the cases only once.
 * Each query goes through the shared `printResult`, which reads every column with `getInt` and
 * prints `null` where the database value was SQL NULL. Every query has its own try/catch, so an
 * error is printed and the next query still runs.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/* 
 *      testNo : testcase no : description
 *  
 *      80302 : 1 : Tinyint to Integer
 *  
 *      80302 : 2 : Smallint to Integer
 *  
 *      80302 : 3 : Integer to Integer
 *  
 *      80302 : 4 : Bigint to Integer
 *  
 *      80302 : 5 : Real to Integer
 *  
 *      80302 : 6 : Double to Integer
 *  
 *      80302 : 7 : Numeric to Integer
 *  
 *      80302 : 8 : Bit to Integer
 *  
 *      80302 : 9 : Char to Integer
 *  
 *      80302 : 10 : Varchar to Integer
 *  */

public class tst80302 {
    /**
     * Connection settings, filled from the first four entries of `Common.getList()` in the order
     * driver, url, username, password.
     */
    private String url;
    private String username;
    private String password;
    private String driver;

    /**
     * Case counter, post-incremented by each `Common.printTestNo` call, so the ten cases print as
     * 1 through 10 and it ends at 11.
     */
    private int caseNo = 1;
    private int testNo = 80302;

    /**
     * One connection and one statement are shared by all queries in `execute`; both stay null if
     * the constructor's setup fails.
     */
    private Connection con;
    private Statement stmt;

    /**
     * Holds the most recent result set; each query overwrites it without closing the earlier one.
     */
    private ResultSet rs;

    /* constructor initialises the variables */

    public tst80302() {
        // The array must hold at least four entries or the indexing below throws before any
        // connection is attempted.
        String [] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password =list[3];  
        try {
            // Loads the driver class by name before asking `DriverManager` for a connection.
            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            System.out.println("connected to database.");
            // A single statement is reused for every query, and executing a new query on it closes
            // the previous result set.
            stmt = con.createStatement();
        } catch (SQLException sql) {
            // Prints message, SQLState and vendor error code, then reports the whole test as
            // failed; the constructor still returns normally.
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            Common.printStatus("FAILED");           
        } catch (Exception e) {
            System.out.println(e);
            Common.printStatus("FAILED");
        }
    }

    /**
     * Runs the cases in a fixed order. Each case prints its number and the source and target type,
     * then runs its queries, then prints the expected values. Queries that should overflow are run
     * on their own, so an exception from one of them cannot hide the values printed for rows that
     * are in range.
     */
    public void execute() {

        try {

            // Case 1 reads the tinyint column; the expected text lists six values, from the
            // tinyint minimum and maximum down to 1.
            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Tinyint", "Integer");

            try 
            {
                String query = "select a1 from min_max";
                System.out.println(query);
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                // Errors are printed and swallowed here so later cases still run; the printed
                // SQLState and code become part of the output being compared.
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            // Only prints the expected values; nothing checks them against what `printResult`
            // printed.
            System.out.println("PASS if data selected is\n-128\n127\n0\n126\n-126\n1"); 

            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Smallint", "Integer");

            try 
            {

                String query = "select a2 from min_max";
                System.out.println(query);
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            System.out.println("PASS if data selected is\n-32768\n32767\n0\n126\n-126\n1"); 

            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Integer", "Integer");

            try 
            {
                String query = "select a3 from min_max";
                System.out.println(query);
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            System.out.println("PASS if data selected is\n-2147483648\n2147483647\n0\n126\n-126\n1"); 

            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Bigint", "Integer");

            // Bigint case: the rows with a1 of 0, 126 or -126 are read together because their
            // values are expected to fit in an int.
            try 
            {
                // Runs of spaces inside the SQL string change nothing for the database; the echoed
                // text shows the same query with a line break instead.
                String query = "select a4 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126";
                System.out.println("select a4 from min_max where a1 = 0 or a1 = 126 or\na1 = -126");  
                rs = stmt.executeQuery(query);
                printResult(rs);                
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            // Rows a1 = -128 and a1 = 127 are queried one at a time, because the expected output
            // for each is an overflow error rather than a value.
            try 
            {
                String query = "select a4 from min_max where                                                                    a1 = -128";
                System.out.println("select a4 from min_max where a1 = -128");
                rs = stmt.executeQuery(query);
                printResult(rs);                
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                String query = "select a4 from min_max where                                                                    a1 = 127";
                System.out.println("select a4 from min_max where a1 = 127");
                rs = stmt.executeQuery(query);
                printResult(rs);                
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            // Expected sequence is the three in-range values followed by one overflow error for
            // each of the two separate extreme-row queries.
            System.out.println("PASS if data selected is\n0\n126\n-126\n" 
            + "Overflow error\nOverflow error"); 

            Common.printTestNo(caseNo++, testNo);
            // Real and Double cases below repeat the Bigint pattern: the in-range rows together,
            // then the two extreme rows separately, with the same expected output.
            Common.printConv("Real", "Integer");

            try 
            {
                String query = "select a5 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126";
                System.out.println("select a5 from min_max where a1 = 0 or a1 = 126 or\na1 = -126");  
                rs = stmt.executeQuery(query);
                printResult(rs);                
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                String query = "select a5 from min_max where                                                                    a1 = -128";
                System.out.println("select a5 from min_max where a1 = -128");
                rs = stmt.executeQuery(query);
                printResult(rs);                
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                String query = "select a5 from min_max where                                                                    a1 = 127";
                System.out.println("select a5 from min_max where a1 = 127");
                rs = stmt.executeQuery(query);
                printResult(rs);                
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            System.out.println("PASS if data selected is\n0\n126\n-126\n" 
            + "Overflow error\nOverflow error"); 

            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Double", "Integer");

            try 
            {
                String query = "select a6 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126";
                System.out.println("select a6 from min_max where a1 = 0 or a1 = 126 or\na1 = -126");  
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }  

            try 
            {
                String query = "select a6 from min_max where                                                                    a1 = -128";
                System.out.println("select a6 from min_max where a1 = -128");
                rs = stmt.executeQuery(query);
                printResult(rs);                
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                String query = "select a6 from min_max where                                                                    a1 = 127";
                System.out.println("select a6 from min_max where a1 = 127");
                rs = stmt.executeQuery(query);
                printResult(rs);                
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            System.out.println("PASS if data selected is\n0\n126\n-126\n" 
            + "Overflow error\nOverflow error"); 

            // Numeric case selects rows of `vsnum2` by the value of its a1 column, unlike the
            // earlier cases, which select by a1 of `min_max`.
            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Numeric", "Integer");

            try 
            {
                // The two rows whose a1 equals the int minimum and maximum are expected to give
                // 2147483646 and -2147483647 in a3, as the expected text below states.
                String query = "select a3 from vsnum2 where                                          a1 = 2147483647 or a1 = -2147483648";
                System.out.println("select a3 from vsnum2 where a1 = 2147483647 or \na1 = -2147483648");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            // a1 values just outside the int range pick rows whose a3 is expected to fail with an
            // overflow error.
            try 
            {
                String query = "select a3 from vsnum2 where                                                              a1 = 2147483649";
                System.out.println("select a3 from vsnum2 where a1 = 2147483649");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }    

            try 
            {
                String query = "select a3 from vsnum2 where                                                             a1 = -2147483649";
                System.out.println("select a3 from vsnum2 where a1 = -2147483649");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }    

            System.out.println("PASS if data selected is\n2147483646\n-2147483647\n" 
            + "Overflow error\nOverflow error"); 

            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Bit", "Integer");

            try 
            {
                // Selects every column of `jdbcbit`; `printResult` prints all columns of each row,
                // tab-separated.
                String query = "select * from jdbcbit";
                System.out.println(query);
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }
            // The last expected value is `null`, which `printResult` prints only when `wasNull`
            // reports SQL NULL, since `getInt` itself returns 0 for it.
            System.out.println("PASS if data selected is\n1\n0\nnull"); 

            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Char", "Integer");

            try 
            {

                // Char case: the first query is expected to give 1234567890, the second an
                // overflow error.
                String query = "select a5 from vschar where a1 = '1'";
                System.out.println(query);
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                String query = "select a5 from vschar where                                                                           a1 = '9'";
                System.out.println("select a5 from vschar where a1 = '9'");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                // Selecting a text column by a non-numeric value means `getInt` has to parse
                // non-numeric text; the expected output for this query and the next is
                // NumberFormatException.
                String query = "select a3 from vschar where                                                                         a3 = 'rika'";
                System.out.println("select a3 from vschar where a3 = 'rika'");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                String query = "select a4 from vschar where                                                                      a4 = 'pedrolau'";
                System.out.println("select a4 from vschar where a4 = 'pedrolau'");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            // Four expected outcomes, one for each of the four separate queries above, in the same
            // order.
            System.out.println("PASS if data selected is\n1234567890\n" 
            + "Overflow error\nNumberFormatException\nNumberFormatException");

            Common.printTestNo(caseNo++, testNo);
            Common.printConv("Varchar", "Integer");

            try {

                // The Varchar case repeats the Char queries and expected output against
                // `vsvrchar`.
                String query = "select a5 from vsvrchar where                                                                          a1 = '1'";
                System.out.println("select a5 from vsvrchar where a1 = '1'");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try {
                String query = "select a5 from vsvrchar where                                                                        a1 = '9'";
                System.out.println("select a5 from vsvrchar where a1 = '9'");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                String query = "select a3 from vsvrchar where                                                                     a3 = 'rika'";
                System.out.println("select a3 from vsvrchar where a3 = 'rika'");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            try 
            {
                String query = "select a4 from vsvrchar where                                                                a4 = 'pedrolau'";
                System.out.println("select a4 from vsvrchar where a4 = 'pedrolau'");
                rs = stmt.executeQuery(query);
                printResult(rs);
            } 
            catch (SQLException sqlex) 
            {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } 
            catch (Exception ex) 
            {
                System.out.println(ex);
            }

            System.out.println("PASS if data selected is\n1234567890\n" 
            + "Overflow error\nNumberFormatException\nNumberFormatException");

            // Closing the statement and connection here ends the instance's usefulness; calling
            // `execute` again would fail on the first query and only print errors.
            stmt.close();
            con.close();

        } catch (Exception e) {
            // Catches anything thrown outside the per-query handlers, such as from the close
            // calls, and prints both the stack trace and the message.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Prints every row of `rs` as tab-separated ints, one line per row, and a blank line after the
     * last row. Any exception from `getInt`, such as a failed conversion, propagates to the
     * caller's catch block; the header and any rows already printed remain in the output.
     */
    public void printResult(ResultSet rs) throws SQLException {

        System.out.println("The data selected after conversion is:");
        ResultSetMetaData rmd = rs.getMetaData();
        // The column count is read once from the metadata and used as the inclusive upper bound
        // for the 1-based column indexes in the loop.
        int col = rmd.getColumnCount();

        while (rs.next()) {

            for (int i = 1; i <= col; i++) {
                // `getInt` returns 0 for SQL NULL, so the value alone cannot tell a real zero from
                // a missing one.
                int output = rs.getInt(i);
                // `wasNull` must be called right after `getInt` for the same column, because it
                // refers only to the most recent read.
                if(rs.wasNull())
                {
                    System.out.print("null\t");
                }
                else
                    System.out.print(output + "\t");
            }
            // Ends the row's line after the last tab-separated value.
            System.out.println();
        }
        // A blank line separates this query's output from the next; with no rows, only the header
        // and this blank line are printed.
        System.out.println();

    }

    /**
     * Connects in the constructor and then runs all ten cases once.
     */
    public static void main(String[] arg) {
        tst80302 cn = new tst80302();
        cn.execute();
    }
}
