/*
 * Deletes rows from PUB.Tbigint whose bigintcol1 or bigintcol2 match long values from the command
 * line, inside one transaction that the FLAG system property decides to commit or roll back. main
 * chooses the WHERE clause from the argument count and reads the connection settings from
 * Common.getList. It then binds the values and executes the delete. SQL errors are printed rather
 * than thrown.
 */
package jdbc.bigint;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import jdbc.Common.Common;

class bigintdelete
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

       // Only "commit", in any case, commits; any other non-null value rolls back.
       String com_or_roll = System.getProperty("FLAG");
       int numargv = argv.length;
 
       // Two arguments match either column: 5000000000 7 binds bigintcol1 = 5000000000 OR
       // bigintcol2 = 7. One argument matches bigintcol1 only. With any other count the clause
       // stays empty and the DELETE covers the whole table.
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
            // Positions 0 to 3 of the array hold the driver, url, user and password.
            String[] strArr = Common.getList();
            String driver = strArr[0];
            String url = strArr[1];
            String user = strArr[2];
            String passwd = strArr[3];

            String SQLStmt = "DELETE from PUB.Tbigint" + whereclause;
     
            Class.forName (driver);
            Connection con =  
            DriverManager.getConnection(url, user, passwd);
            System.out.println("   connected to database.");

            con.setAutoCommit(false);
            System.out.println(SQLStmt);
            pstmt = con.prepareStatement(SQLStmt);
            try {
                 // Binding follows the same argument count that built the clause, so the number of
                 // parameters set always matches the placeholders.
                 if (numargv == 2) {  
                    pstmt.setLong(1, bigintval1);
                    pstmt.setLong(2, bigintval2);
                 } else if (numargv == 1) {
                           pstmt.setLong(1, bigintval1);
                        }
                 // A failed delete is printed, and the method goes on to close the statement and
                 // still commit or roll back.
                 pstmt.executeUpdate();
            } catch (SQLException sql) {
                     System.out.println(sql.getMessage());
                     System.out.println(sql.getSQLState());
                     System.out.println(sql.getErrorCode());
                } catch(Exception e) {
                     System.out.println(e);
                }

            pstmt.close();
            // Auto-commit is off, so nothing is permanent until this branch commits.
            if (com_or_roll.equalsIgnoreCase("commit")) { 
               con.commit(); 
               System.out.println ("   commit all the actions");
            } else {
                    con.rollback();  
                    System.out.println ("   rollback all the actions");
                }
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
