/*
 * Connects to a database with four settings from Common.getList and runs a fixed series of queries
 * that read integer, floating, numeric, bit and character columns through ResultSet.getLong. After
 * each group it prints the expected output so a person can compare it with what was printed. The
 * constructor opens the connection and one Statement, both held in fields. execute reuses that
 * Statement for every query, replaces rs each time, and closes the statement and the connection at
 * the end. Each query sits in its own try/catch, so a failed conversion prints its error and the
 * run goes on to the next query.
 */
package jdbc.conversions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80303
{
  /**
   * Filled from the Common.getList array in fixed order: index 0 is the driver class, 1 the url, 2
   * the user name and 3 the password.
   */
  private String url, username, password, driver;
  /**
   * caseNo starts at 1 and is post-incremented at each printTestNo call in execute, so the ten
   * conversion groups are numbered 1 to 10 under the constant testNo.
   */
  private int caseNo = 1, testNo = 80303;
  /**
   * Opened once in the constructor and shared by every query in execute; it stays null if the
   * connection attempt failed.
   */
  private Connection con;
  private Statement stmt;
  /**
   * Holds only the latest query result; under JDBC, running a new query on the same Statement
   * closes the previous ResultSet.
   */
  private ResultSet rs;

  public tst80303()
  {
    // These reads sit outside the try, so a list shorter than four entries throws
    // ArrayIndexOutOfBoundsException out of the constructor instead of printing FAILED.
    String [] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try
    {
      // Loading the driver class by name lets DriverManager find drivers that register themselves
      // when their class is initialised.
      Class.forName(driver);
      con = DriverManager.getConnection(url, username, password);
      System.out.println("connected to database.");
      stmt = con.createStatement();
    }
    catch(SQLException sql)
    {
      // On failure the object is still built with con and stmt null; execute then prints a
      // NullPointerException for each query, and the outer catch reports another at stmt.close.
      System.out.println(sql.getMessage());
      System.out.println(sql.getSQLState());
      System.out.println(sql.getErrorCode());
      Common.printStatus("FAILED");
    }
    catch(Exception e)
    {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  /**
   * Runs ten conversion groups in order, each printing a header, the SQL text, the values read by
   * printResult or the error, and then the expected result line.
   */
  public void execute()
  {
    try
    {
      // The post-increment reads caseNo first, so this group prints case 1 and later groups count
      // up from there.
      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Tinyint", "Bigint"); 
      try
      {
        System.out.println("select a1 from min_max");
        rs = stmt.executeQuery("select a1 from min_max");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      // The expected values are only printed, never compared with the output, so pass or fail is
      // judged by reading the log.
      System.out.println("PASS if data selected is\n-128\n127\n0\n126\n-126\n1");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Smallint", "Bigint"); 
      try
      {
        System.out.println("select a2 from min_max");
        rs = stmt.executeQuery("select a2 from min_max");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      System.out.println("PASS if data selected is\n-32768\n32767\n0\n126\n-126\n1");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Integer", "Bigint"); 
      try
      {
        System.out.println("select a3 from min_max");
        rs = stmt.executeQuery("select a3 from min_max");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      System.out.println("PASS if data selected is\n-2147483648\n2147483647\n0\n126\n-126\n1");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Bigint", "Bigint"); 
      try
      {
        System.out.println("select a4 from min_max");
        rs = stmt.executeQuery("select a4 from min_max");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      System.out.println("PASS if data selected is\n-9223372036854775808\n9223372036854775807\n0\n126\n-126\n1");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Real", "Bigint"); 
      try
      {
        System.out.println("select a5 from min_max where a1 = 0 or a1 = 126 or\na1 = -126");
        // The extra spaces in the SQL are ignored by the parser, so the query matches the text
        // printed above it; it picks the rows keyed 0, 126 and -126, whose values the expected
        // line lists as in range.
        rs = stmt.executeQuery("select a5 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a5 from min_max where a1 = -128");
        // The rows keyed -128 and 127 get their own queries so that the overflow the expected text
        // predicts for each one shows up in its own catch and does not stop the in-range rows
        // above from printing.
        rs = stmt.executeQuery("select a5 from min_max where                                                                    a1 = -128");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a5 from min_max where a1 = 127");
        rs = stmt.executeQuery("select a5 from min_max where                                                                    a1 = 127");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      System.out.println("PASS if data selected is\n0\n126\n-126\nOverflow error\nOverflow error");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Double", "Bigint"); 
      try
      {
        System.out.println("select a6 from min_max where a1 = 0 or a1 = 126 or\na1 = -126");
        // Same split as the Real group: in-range rows first, then each extreme row alone so each
        // of its two expected overflow errors is reported separately.
        rs = stmt.executeQuery("select a6 from min_max where                           a1 = 0 or a1 = 126 or a1 = -126");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a6 from min_max where a1 = -128");
        rs = stmt.executeQuery("select a6 from min_max where                                                                    a1 = -128");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a6 from min_max where a1 = 127");
        rs = stmt.executeQuery("select a6 from min_max where                                                                    a1 = 127");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      System.out.println("PASS if data selected is\n0\n126\n-126\nOverflow error\nOverflow error");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Numeric", "Bigint"); 
      try
      {
        System.out.println("select a4 from vsnum2 where a1 = 2147483647 or \na1 = -2147483648");
        // Rows whose key is the 32-bit minimum or maximum; the expected line gives the 64-bit
        // extremes for these a4 values, in the order the rows come back.
        rs = stmt.executeQuery("select a4 from vsnum2 where                                          a1 = 2147483647 or a1 = -2147483648");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a4 from vsnum2 where a1 = 2147483649");
        // 2147483649 lies just past the 32-bit maximum; the row it selects is the one the expected
        // text marks as an overflow.
        rs = stmt.executeQuery("select a4 from vsnum2 where                                                              a1 = 2147483649");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a4 from vsnum2 where a1 = -2147483649");
        rs = stmt.executeQuery("select a4 from vsnum2 where                                                             a1 = -2147483649");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      System.out.println("PASS if data selected is\n9223372036854775807\n-9223372036854775808\nOverflow error\nOverflow error");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Bit", "Bigint"); 
      try
      {
        System.out.println("select * from jdbcbit");
        // select * returns every column of jdbcbit; printResult loops over all of them, and a SQL
        // NULL bit prints as null, not 0, because of the wasNull check.
        rs = stmt.executeQuery("select * from jdbcbit");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      System.out.println("PASS if data selected is\n1\n0\nnull");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Char", "Bigint"); 
      try
      {
        System.out.println("select a5 from vschar where a1 = '9'");
        // The expected value 3333333333 is larger than the 32-bit maximum of 2147483647, so
        // reading it needs a 64-bit long.
        rs = stmt.executeQuery("select a5 from vschar where a1 = '9'");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a4 from vschar where a1 = '0'");
        rs = stmt.executeQuery("select a4 from vschar where                                                                           a1 = '0'");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a3 from vschar where a3 = 'mano'");
        // A non-numeric string such as 'mano' cannot become a long; whichever exception the driver
        // raises is printed by the matching catch below.
        rs = stmt.executeQuery("select a3 from vschar where                                                                         a3 = 'mano'");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a4 from vschar where a4 = 'testname'");
        rs = stmt.executeQuery("select a4 from vschar where                                                                      a4 = 'testname'");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      // Four queries, four expected lines: one value, one overflow and two NumberFormatExceptions,
      // matched in query order.
      System.out.println("PASS if data selected is\n3333333333\nOverflow error\nNumberFormatException\nNumberFormatException");

      Common.printTestNo(caseNo++, testNo);
      Common.printConv("Varchar", "Bigint"); 
      try
      {
        System.out.println("select a5 from vsvrchar where a1 = '9'");
        // Same four checks as the Char group, run against vsvrchar so that variable-length strings
        // are converted the same way as fixed-length ones.
        rs = stmt.executeQuery("select a5 from vsvrchar where                                                                          a1 = '9'");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a4 from vsvrchar where a1 = '0'");
        rs = stmt.executeQuery("select a4 from vsvrchar where                                                                        a1 = '0'");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a3 from vsvrchar where a3 = 'mano'");
        rs = stmt.executeQuery("select a3 from vsvrchar where                                                                     a3 = 'mano'");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      try
      {
        System.out.println("select a4 from vsvrchar where a4 = 'testname'");
        rs = stmt.executeQuery("select a4 from vsvrchar where                                                                a4 = 'testname'");
        printResult(rs);
      }
      catch(SQLException sqlex)
      {
        System.out.println(sqlex.getMessage());
        System.out.println(sqlex.getSQLState());
        System.out.println(sqlex.getErrorCode());
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
      System.out.println("PASS if data selected is\n3333333333\nOverflow error\nNumberFormatException\nNumberFormatException");

      // Reached only if nothing outside the inner try blocks threw; if stmt.close throws, the
      // connection is left open and the outer catch reports it.
      stmt.close();
      con.close();
    }//try
    catch(Exception e)
    {
      // Catches failures that no inner try covers, such as printTestNo or the closing calls, and
      // prints both the stack trace and the message.
      e.printStackTrace();
      System.out.println(e.getMessage());
    }
  }

  /**
   * Prints every row of rs, each column read as a long and separated by tabs; it throws
   * SQLException to the caller when a value cannot be read as a long.
   */
  public void printResult(ResultSet rs) throws SQLException
  {
    System.out.println("The data selected after conversion is:");
    ResultSetMetaData rmd = rs.getMetaData();
    // The column count comes from the metadata, so the same method serves single-column queries
    // and the select * over jdbcbit.
    int col = rmd.getColumnCount();

    while(rs.next())
    {
      for(int i=1; i<=col; i++)
      {
        // A value outside the long range makes getLong throw, which leaves this loop at once; rows
        // already printed stay in the output and later rows of the same result are skipped.
        long output = rs.getLong(i);
        // getLong returns 0 for SQL NULL, so without this check a NULL would print the same as a
        // real zero; for example, a NULL bit gives output 0 with wasNull true and prints null.
        if(rs.wasNull())
          System.out.print("null" + "\t");
        else
          System.out.print(output + "\t");
      }
      // Ends the row after its tab-separated columns; the println after the loop then leaves a
      // blank line between results.
      System.out.println();
    }
    System.out.println();
  }
  
  /**
   * Builds the tester, which connects at once, and runs all conversion groups in a single call.
   */
  public static void main(String arg[])
  {
    new tst80303().execute();
  }
}
