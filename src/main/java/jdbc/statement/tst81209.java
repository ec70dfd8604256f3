/*
 * Reads binary values back through Statement.executeQuery from ext_vbinjdbc and ext_vbinjdbc1,
 * tables it expects to exist already, and prints an error line on any byte that differs from a
 * fixed pattern. The first phase checks the first three rows of ext_vbinjdbc, and the second
 * checks both binary columns of the first row of ext_vbinjdbc1. Each phase has its own try, so a
 * failure is printed and the other phase still runs. The transaction opened by turning auto-commit
 * off is rolled back before the connection closes.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81209
{
   private String url;
   private String username;
   private String password;
   private String driver ;
   private int caseNo = 1; //test case number
   private int testNo = 81209; //test number
   private Connection con;
   private Statement stmt;
   

   public tst81209()
   {
      String []list = Common.getList();
      driver = list[0];
      url = list[1];
      username = list[2];
      password = list[3];
      try
      {
         Class.forName(driver);
         con = DriverManager.getConnection(url,username,password);
         System.out.println("connected to database.");
         con.setAutoCommit(false);
         stmt = con.createStatement();
      }
      catch( SQLException sql)
      {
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

   public void execute()
   {

      try
      {
         // 5000 bytes is the length checked for the long values (midbyte for ext_vbinjdbc1), and 1
         // byte for the third row of ext_vbinjdbc.
         int maxbyte = 5000;
         int midbyte = 5000;
         int minbyte = 1;

         try
         {

            /*******************************************/
            System.out.println();
            System.out.println("Testing executeQuery() for getting the extended data");
            System.out.println("--------------------------------------------------");
            System.out.println();
            System.out.println("select ext_binfld, int_fld from ext_vbinjdbc");
            // The returned result set is discarded; getResultSet then returns the statement's
            // current result, which holds the same rows.
            stmt.executeQuery("select ext_binfld, int_fld from ext_vbinjdbc");
            ResultSet rs = stmt.getResultSet();
            System.out.println(" PASS if no error or exception is generated");
            boolean case1 = true ;
            boolean case2 = true;
            boolean case3 = true;
            int row_no = 1;
            // With no ORDER BY, the expected contents go by arrival order: 5000 bytes of 0x11,
            // then 5000 bytes of 0x22, then one byte of 0x33, and later rows go unchecked. A
            // shorter value throws an index exception, which the catch reports as FAILED.
            while (rs.next())
            {
               byte []result_ext_data = rs.getBytes(1);
               switch (row_no++)
               {
                  // result set for 1st record
                  case 1 :
                     for (int i=0; i<maxbyte ;i++)
                     {
                        if (result_ext_data[i] != 0x11)
                        {
                           case1 = false;
                           break;
                        }
                     } break;
                     // result set for 2nd record
                  case 2 :
                     for (int i=0; i<maxbyte ;i++)
                     {
                        if (result_ext_data[i] != 0x22)
                        {
                           case2 = false;
                           break;
                        }
                     } break;
                     // result set for 3rd  record
                  case 3 :
                     for (int i=0; i<minbyte ;i++)
                     {
                        if (result_ext_data[i] != 0x33)
                        {
                           case3 = false;
                           break;
                        }
                     } break;
               }
               // The flags are never reset, so one bad row makes this message repeat for every
               // later row.
               if( !(case1 && case2 && case3) )
               {
                  System.out.print("Error in selecting the data");
                  System.out.println();
               }
            }

         } catch (Exception e)
         {
            e.printStackTrace();
            System.out.println(e.getMessage());
            System.out.println("FAILED");
         }
         /*******************************************/

         try
         {
            System.out.println();
            System.out.println("Testing executeQuery() for getting the extended data \n from a table which have more than one extended column");
            System.out.println("--------------------------------------------------");
            System.out.println();
            System.out.println("select ext_binfld, int_fld, ext_binfld1 from ext_vbinjdbc1");
            stmt.executeQuery("select ext_binfld, int_fld, ext_binfld1 from ext_vbinjdbc1");
            ResultSet rs = stmt.getResultSet();
            System.out.println(" PASS if no error or exception is generated");
            boolean case1 = true;
            boolean case2 = true;
            boolean case3 = true;
            // Only the first row is checked; if there is none, the getBytes call below throws and
            // the catch prints FAILED.
            rs.next();
            loop1:
            {   
               // column_no is increased both by the switch and by the loop, so it takes only 1 and
               // 3: from 1 it goes to 3, then to 5, which ends the loop. Column 2, int_fld, is
               // never read.
               for (int column_no = 1; column_no<=3; column_no++)
               {

                  switch (column_no++)
                  {
                     case 1 :
                        // Column 1 must hold 0x11 and column 3 must hold 0x22, each over midbyte
                        // (5000) bytes.
                        byte []result_ext_data1 = rs.getBytes(1);
                        for (int i=0; i<midbyte ;i++)
                        {
                           if (result_ext_data1[i] != 0x11)
                           {
                              case1 = false;
                              break ; 
                           }
                        } break;
                     case 3 :
                        byte []result_ext_data2 = rs.getBytes(3);
                        for (int i=0; i<midbyte ;i++)
                        {
                           if (result_ext_data2[i] != 0x22)
                           {
                              case3 = false;
                              break ;
                           }
                        } break;
                  }
                  if( !(case1 && case2 && case3) )
                  {
                     System.out.print("Error in selecting the data");
                     System.out.println();
                  }
               }
            }
         } catch (Exception e)
         {
            e.printStackTrace();
            System.out.println(e.getMessage());
            System.out.println("FAILED");
         }
         
         stmt.close();
         // Ends the transaction begun by turning auto-commit off before the connection is closed.
         con.rollback();
         con.close();
      }
      catch(Exception e)
      {
         e.printStackTrace();
         System.out.println(e.getMessage());
      }
   }

   public static void main(String[] arg)
   {
      new tst81209().execute();
   }
}
