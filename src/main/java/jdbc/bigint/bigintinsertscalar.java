/*
 * Loads pairs of values from a whitespace-separated text file into PUB.Tbigint, where either value
 * may be the word null, all in one transaction that the FLAG system property decides to commit or
 * roll back. Each line becomes a row made of a running id starting at 1, the two bigint values and
 * a "row number N" label. Connection settings come from Common.getList, and errors are printed
 * rather than thrown.
 */
package jdbc.bigint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Random;
import java.util.StringTokenizer;

import jdbc.Common.Common;

class bigintinsertscalar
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
       String SQL_FILE = "";
       // Only "commit", in any case, commits at the end; any other non-null value rolls back.
       String com_or_roll = System.getProperty("FLAG");

       // Exactly one argument, the file path, is accepted; anything else prints usage and exits
       // with status 1.
       if (argv.length == 1) {
           SQL_FILE = argv[0];
       }
       else {
              System.out.println ("Usage: bigintinsertscalar < file>");
              System.exit(1);
            }

       try {
            PreparedStatement pstmt = null;
            // Positions 0 to 3 hold the driver, url, user and password.
            String[] strArr = Common.getList();
            String driver = strArr[0];
            String url = strArr[1]; 
            String user = strArr[2];
            String passwd = strArr[3];

            String SQLStmt = "INSERT into PUB.Tbigint values (?,?,?,?)";
            String str = "";
            String bigintstr1 = "";
            String bigintstr2 = "";
            long bigintval1 = 0L;
            long bigintval2 = 0L;
            StringTokenizer biginttoks = null;
            int id = 1;
     
            Class.forName (driver);
            Connection con =  
            DriverManager.getConnection(url, user, passwd);
            System.out.println("   connected to database to do insert."); 

            con.setAutoCommit(false);

            pstmt = con.prepareStatement(SQLStmt);
            try { 
                 BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
                 // Each line needs at least two tokens, and any later ones are ignored. A blank or
                 // one-token line makes nextToken throw, which ends the read at that line and
                 // skips the rest of the file.
                 while ((str = in.readLine()) != null) {
                       biginttoks= new StringTokenizer(str);
                    
                       bigintstr1 = biginttoks.nextToken();
                       bigintstr2 = biginttoks.nextToken();
                       pstmt.setInt(1,id); 

                       // The token null, in any case, binds SQL NULL typed as BIGINT instead of
                       // being parsed. For the line "NULL 42", column 2 is NULL and column 3 is
                       // 42; any other non-numeric token makes parseLong throw.
                       if (! (bigintstr1.equalsIgnoreCase("null"))) {
                          bigintval1 = java.lang.Long.parseLong(bigintstr1);
                          // bigintval1 keeps the previous row's number when the token is null, but
                          // only the value parsed for this row is ever bound.
                          pstmt.setLong(2,bigintval1);
                       } else {
                                  pstmt.setNull(2,Types.BIGINT);
                              }

                       if (!(bigintstr2.equalsIgnoreCase("null"))) {
                            bigintval2 = java.lang.Long.parseLong(bigintstr2);
                            pstmt.setLong(3,bigintval2); 
                       } else {
                                  pstmt.setNull(3,Types.BIGINT);
                              }

                       pstmt.setString(4,"row number "+ Integer.toString(id)); 
                       pstmt.executeUpdate(); 
                       // id grows only after a successful insert, so the ids of inserted rows are
                       // consecutive.
                       id++;
                 }

                 in.close(); 
            } catch (SQLException sql) {
                     System.out.println("SQL Exception");
                     System.out.println(sql.getMessage());
                     System.out.println(sql.getSQLState());
                     System.out.println(sql.getErrorCode());
                } catch (Exception e) {
                       System.out.println("Got exception");
                       System.out.println(e);
                  }

            // Rows inserted before any failure are still committed or rolled back together here.
            pstmt.close();
            if (com_or_roll.equalsIgnoreCase("commit")) { 
                con.commit(); 
                System.out.println ("   commit all the actions");
            } else {
                      con.rollback();
                      System.out.println ("   roll back all the actions");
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
