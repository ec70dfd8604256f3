/*
 * Runs a set of JDBC conversion checks that read columns of several SQL types and print each
 * fetched value as a BigDecimal with two decimal places, each followed by the expected output so a
 * person can compare them on the console. The constructor loads the driver and opens one
 * connection and one statement from the four settings supplied by Common.getList. execute then
 * runs every case through that shared statement, passes each result set to printResult, and closes
 * the statement and connection at the end. Each query has its own try block, so a failure in one
 * case is printed and the following cases still run.
 */
package jdbc.conversions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst80306{

   /**
    * Connection settings copied from Common.getList in the constructor: index 0 is the driver
    * class, 1 the URL, 2 the user and 3 the password.
    */
   private String url;
   private String username;
   private String password;
   private String driver;
   /**
    * Post-incremented once per case, so the ten cases in execute are reported as numbers 1 through
    * 10 in the order they run.
    */
   private int caseNo = 1;
   /**
    * Passed unchanged with every case number so all output lines carry the same test identifier.
    */
   private int testNo = 80306;

   
   /**
    * con and stmt are opened once in the constructor and reused by every query in execute. By JDBC
    * rules, each new executeQuery on the same Statement closes the ResultSet that rs held from the
    * previous query.
    */
   private Connection con;
   private Statement stmt;
   private ResultSet rs;

   /**
    * If driver loading or connecting fails, the error is printed with a FAILED status but the
    * object is still built, with con and stmt left null. Each case in execute then fails inside
    * its own try and has its exception printed.
    */
   public tst80306(){
	   String[] list = Common.getList();
	   driver = list[0];
       url = list[1];
       username = list[2];
       password = list[3];

	   
	   try{
          // Loads the driver class by name before DriverManager is asked for a connection, so the
          // driver is registered for the URL that follows.
          Class.forName(driver);
          con = DriverManager.getConnection(url, username, password);
          System.out.println("connected to database.");
          stmt = con.createStatement();
       }catch (SQLException sql){
          System.out.println(sql.getMessage());
          System.out.println(sql.getSQLState());
          System.out.println(sql.getErrorCode());
		      Common.printStatus("FAILED");
       }catch (Exception e){
          System.out.println(e);
		      Common.printStatus("FAILED");
       }
   }

   /**
    * Each case prints its number and the source-to-target type pair, echoes the SQL, prints the
    * converted rows through printResult, then prints the expected lines. The ordering of those
    * output lines is the contract a reader compares against.
    */
   public void execute(){
      try{

         //*****************Testing Tinyint(-128, 127) data  ******

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Tinyint", "Numeric");
         try{
            System.out.println("select a1 from min_max");
            rs = stmt.executeQuery("select a1 from min_max");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         // Six expected lines, one per min_max row: the tinyint minimum, the maximum, then 0, 126,
         // -126 and 1, each shown at scale 2 by printResult.
         System.out.println("PASS if data selected is\n-128.00\n127.00\n0.00\n126.00\n-126.00\n1.00");

         //*****************Testing smallint data  (-32768, +32767)*******************

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Smallint", "Numeric");
         try{
            System.out.println("select a2 from min_max");
            rs = stmt.executeQuery("select a2 from min_max");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         // Same six-row pattern as the tinyint case, with the smallint bounds as the first two
         // rows.
         System.out.println("PASS if data selected is\n-32768.00\n32767.00\n0.00\n126.00\n-126.00\n1.00");

         //*****************Testing integer data  (-2147483648,+2147483647)*************

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Integer", "Numeric");
         try{
            System.out.println("select a3 from min_max");
            rs = stmt.executeQuery("select a3 from min_max");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         // Same six-row pattern, with the 32-bit integer bounds first.
         System.out.println("PASS if data selected is\n-2147483648.00\n2147483647.00\n0.00\n126.00\n-126.00\n1.00");

         //*******************Testing bigint data (-9223372036854775808, +9223372036854775807)

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Bigint", "Numeric");
         try{
            System.out.println("select a4 from min_max");
            rs = stmt.executeQuery("select a4 from min_max");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         // Same six-row pattern, with the 64-bit bounds first; BigDecimal holds these without
         // losing digits.
         System.out.println("PASS if data selected is\n-9223372036854775808.00\n9223372036854775807.00\n0.00\n126.00\n-126.00\n1.00");

         //*******************Testing real data

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Real", "Numeric");
         try{
            System.out.println("select a5 from min_max ");
            rs = stmt.executeQuery("select a5 from min_max ");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         System.out.println("PASS if data selected is\n-3.4028235E38\n3.4028235E38\n0.00\n126.00\n-126.00\n1.00");

         //********************Testing double data***********

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Double", "Numeric");
         try{
            System.out.println("select a6 from min_max");
            rs = stmt.executeQuery("select a6 from min_max");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         System.out.println("PASS if data selected is\n-1.7976931348623157E123\n1.7976931348623157E123\n0.00\n126.00\n-126.00\n1.00");

         //********************Testing Numeric data

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Numeric", "Numeric");
         try{
            System.out.println("select onum1, onum2 from jdbcnumeric where\nonum4 = 200.220");
            // Differs from the echoed text at 162 only in whitespace, which SQL ignores, so the
            // statement run matches the one shown.
            rs = stmt.executeQuery("select onum1, onum2 from                                           jdbcnumeric where onum4 = 200.220  ");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         // One row with two columns; printResult separates columns with a tab, which matches the
         // tab in this expected line.
         System.out.println("PASS if data selected is\n99999999999999999999999999999999.00\t3434343.45");

         //************************Testing  Bit **************

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Bit", "Numeric");

         try{
            System.out.println("select * from jdbcbit");
            // Uses select *, so printResult takes the column count from the metadata rather than
            // assuming one column.
            rs = stmt.executeQuery("select * from jdbcbit");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         // The third expected row is null: getBigDecimal returns null for an SQL NULL, and string
         // concatenation in printResult prints it as the word null.
         System.out.println("PASS if data selected is\n1.00\n0.00\nnull");

          //********************Testing Char final******

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Char", "Numeric");
         try{
            System.out.println("select a4 from vschar where a1 = '9'");
            // First of four character-source queries. The expected output lists one successful
            // conversion, then an overflow error, then two NumberFormatExceptions. The errors
            // appear through the catch blocks, not through printResult.
            rs = stmt.executeQuery("select a4 from vschar where a1 = '9'");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         try{
            System.out.println("select a4 from vschar where a1 = '0'");
            rs = stmt.executeQuery("select a4 from vschar where                                                                           a1 = '0'");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            // Exceptions that are not SQLExceptions, such as a NumberFormatException raised while
            // converting text to BigDecimal, print through their toString form.
            System.out.println( ex);
         }
         try{
            System.out.println("select a3 from vschar where a3 = 'ann'");
            rs = stmt.executeQuery("select a3 from vschar where                                                                         a3 = 'ann'");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         try{
            System.out.println("select a4 from vschar where a4 = 'jsmith'");
            rs = stmt.executeQuery("select a4 from vschar where                                                                      a4 = 'jsmith'");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         // Four expected results in query order; the same list is reused unchanged for the varchar
         // case below.
         System.out.println("PASS if data selected is\n1234.56\nOverflow error\nNumberFormatException\nNumberFormatException");

         //********************Testing VarChar final******

         Common.printTestNo(caseNo++, testNo);
         Common.printConv("Varchar", "Numeric");
         try{
            System.out.println("select a4 from vsvrchar where a1 = '9'");
            // Mirrors the char case query by query against the varchar table, so both string types
            // are checked for the same conversions.
            rs = stmt.executeQuery("select a4 from vsvrchar where                                                                          a1 = '9'");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         try{
            System.out.println("select a4 from vsvrchar where a1 = '0'");
            rs = stmt.executeQuery("select a4 from vsvrchar where                                                                        a1 = '0'");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         try{
            System.out.println("select a3 from vsvrchar where a3 = 'ann'");
            rs = stmt.executeQuery("select a3 from vsvrchar where                                                                     a3 = 'ann'");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         try{
            System.out.println("select a4 from vsvrchar where a4 = 'jsmith'");
            rs = stmt.executeQuery("select a4 from vsvrchar where                                                                a4 = 'jsmith'");
            printResult(rs);
         }catch (SQLException sqlex){
            System.out.println(sqlex.getMessage());
            System.out.println(sqlex.getSQLState());
            System.out.println(sqlex.getErrorCode());
         }catch(Exception ex){
            System.out.println( ex);
         }
         System.out.println("PASS if data selected is\n1234.56\nOverflow error\nNumberFormatException\nNumberFormatException");


         // Runs only after all ten cases, because every case catches its own exceptions. The outer
         // catch is reached only by failures outside those blocks, such as the Common calls or
         // these close calls.
         stmt.close();
         con.close();
    
      }catch (Exception e){
         e.printStackTrace();
         System.out.println(e.getMessage());
         }
   }

   /**
    * Prints every row of rs: each column is fetched with getBigDecimal(i, 2), which sets the scale
    * to two places, so 127 prints as 127.00. A blank line follows the last row, and an empty
    * result prints only the header and that blank line.
    */
   public void printResult(ResultSet rs) throws SQLException{
      System.out.println("The data selected after conversion is:");
      ResultSetMetaData rmd = rs.getMetaData();
      // The column count comes from metadata so the same loop serves one-column selects and the
      // two-column numeric query.
      int col = rmd.getColumnCount();
      while (rs.next()){
         
         for (int i = 1; i<=col; i++){
            // Columns are 1-based in JDBC, hence i runs from 1 to col inclusive.
            BigDecimal output = rs.getBigDecimal(i,2);  
             System.out.print(output+"\t");
         }
         System.out.println();
        }
       System.out.println();
   }

   /**
    * Builds the connection and runs all cases once; nothing is returned, and results are only
    * printed.
    */
   public static void main(String[] arg){
      new tst80306().execute();
   }
}
