/*
 * Prints rows of PUB.Tbigint ordered by id, filtered by one or two long values from the command
 * line or not at all. main builds the WHERE clause from the argument count, connects with the
 * settings from Common.getList, binds the values and runs the query. Each row is printed as
 * tab-separated column strings, and errors are printed rather than thrown.
 */
package jdbc.bigint;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Random;

import jdbc.Common.Common;

class bigintselect
{ 
   /**
    * Shared by every makeRandomString call.
    */
   public static Random randomGen = new Random();

   /**
    * Returns len characters drawn uniformly from the 62 letters and digits; a len of zero or less
    * gives an empty string.
    */
   public static String makeRandomString (int len) 
   {
      String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      int stridx;   //  Index of randomChars to use for output 

      String returnVal = "";
      for (int i = 0; i < len; i++) {
         stridx = randomGen.nextInt (randomChars.length ());
         returnVal += randomChars.charAt (stridx);
      }
      return returnVal;
   }  //  makeRandomString()

   public static void main (String [] argv) 
   {
       String bigintstr1 = "";
       String bigintstr2 = "";
       String whereclause = "";
       long bigintval1 = 0L;
       long bigintval2 = 0L;

       int numargv = argv.length;

       // Two arguments match either column, and one matches bigintcol1 only. With any other count
       // there is no filter and every row is listed; for example 5000000000 7 selects rows with
       // bigintcol1 = 5000000000 OR bigintcol2 = 7.
       if (numargv == 2) {
          bigintstr1 = argv[0];
          bigintstr2 = argv[1];
          whereclause = " WHERE bigintcol1 = ? OR bigintcol2 = ? ";
          bigintval1 = java.lang.Long.parseLong(bigintstr1);
          bigintval2 = java.lang.Long.parseLong(bigintstr2);
       } else if (numargv == 1) {
                 bigintstr1 = argv[0];
                 whereclause = " WHERE bigintcol1 = ? ";
                 bigintval1 = java.lang.Long.parseLong(bigintstr1);
              }

       try {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            ResultSetMetaData rsmd = null;
            int columnTotal = 0;

            // Positions 0 to 3 hold the driver, url, user and password.
            String[] strArr = Common.getList();
            String driver = strArr[0];
            String url = strArr[1];
            String user = strArr[2];
            String passwd = strArr[3];

            // The filter goes before "order by id", so the output is sorted by id whether or not
            // it is filtered.
            String SQLStmt = "SELECT * from PUB.Tbigint" + whereclause + " order by id";
     
            Class.forName (driver);
            Connection con =  
            DriverManager.getConnection(url, user, passwd);

            con.setAutoCommit(false);
            System.out.println(SQLStmt);
            pstmt = con.prepareStatement(SQLStmt);
            try {
                 if (numargv == 2) { 
                     pstmt.setLong(1,bigintval1);
                     pstmt.setLong(2,bigintval2);
                 } else if (numargv == 1) {
                           pstmt.setLong(1,bigintval1);
                        }

                 rs = pstmt.executeQuery();
                 rsmd = rs.getMetaData();
                 // The column count comes from the result metadata, so the loop prints every
                 // column the table has without naming any.
                 columnTotal = rsmd.getColumnCount();
                 while (rs.next()) { 
                       for (int j = 1; j <= columnTotal; j++) {
                            // JDBC getString returns null for SQL NULL, which the concatenation
                            // prints as "null".
                            System.out.print(rs.getString(j) + "\t");
                       }
                       System.out.println();
                 }

                 rs.close();
            } catch (SQLException sql) {
                     System.out.println(sql.getMessage());
                     System.out.println(sql.getSQLState());
                     System.out.println(sql.getErrorCode());
                } catch(Exception e) {
                     System.out.println(e);
                }

            pstmt.close();
            // Auto-commit is off, so the read transaction is always committed here, whatever FLAG
            // holds, before the connection closes.
            con.commit();
            con.close();
       }
       catch(SQLException sql) {
             System.out.println(sql.getMessage());
             System.out.println(sql.getSQLState());
             System.out.println(sql.getErrorCode());
       } catch(Exception e) {
                System.out.println(e);
         }
   }
}
