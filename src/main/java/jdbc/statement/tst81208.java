/*
 * Checks that binary values in ext_jdbctbl can be written and read back at full length through
 * Statement.execute. execute creates the table and inserts a 16376-byte row of 0x22 with int_fld 1
 * and a 1-byte row of 0x34 with int_fld 2. It reads both rows back and compares their bytes, then
 * overwrites row 1 with 0x33 and checks it again. Each phase sits in its own try, so a failure is
 * printed and the next phase still runs.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81208
{
   private String url;
   private String username;
   private String password;
   private String driver ;
   private int caseNo = 1; //test case number
   private int testNo = 81208; //test number
   private Connection con;
   private Statement stmt;

   public tst81208()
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
         // With auto-commit off, the statements in execute are not committed one by one as they
         // run.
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
         int c;
         String ext_create = "create table ext_jdbctbl" +
            " (ext_fld VARBINARY(32752), int_fld int)";
         // Each byte is written as two hex digits, so 16376 bytes give a literal of 32752 digits,
         // the same number as the column's declared length.
         int maxbyte = 16376;
         int minbyte = 1;


         System.out.println();
         stmt.execute( ext_create);

         try 
         {
            /*******************************************/
            System.out.println();
            System.out.println("Testing insertion of extended records through execute() method");
            System.out.println("-----------------------------------------------------");
            System.out.println();
            System.out.println("insert into ext_jdbctbl values (x'2222...',1)");
            String str2 = new String();
            String str_ext = str2.concat("insert into ext_jdbctbl values(x'");
            // Appends "22" maxbyte times, so x'2222…' decodes to 16376 bytes of 0x22.
            for (int i=0; i<maxbyte;i++)
            {
               str_ext = str_ext.concat("22");
            }
            str_ext = str_ext.concat("',1)"); 
            boolean x = stmt.execute(str_ext);
            // For an INSERT, execute returns false and the row count comes from getUpdateCount; 1
            // is expected.
            c = stmt.getUpdateCount();
            System.out.println(c + "records inserted");
            System.out.println(" PASS if 1 record inserted");


            /*******************************************/

            System.out.println("inserting minimum byte value into ext_jdbctbl table");
            String ins_str = "";
            str_ext = ins_str.concat("insert into ext_jdbctbl values(x'");
            // With minbyte 1 this runs once, giving x'34', a single byte 0x34.
            for (int i=0; i<minbyte;i++)
            {
               str_ext = str_ext.concat("34");
            }
            str_ext = str_ext.concat("',2)");
            x = stmt.execute(str_ext);
            c = stmt.getUpdateCount();
            System.out.println(c + "records inserted");
            System.out.println(" PASS if 1 record inserted");


            /*******************************************/
            System.out.println();
            System.out.println("Testing selection of extended data and validating the \ninserted extended data");
            System.out.println("-----------------------------------------------------------");
            System.out.println();
          
            System.out.println("select * from ext_jdbctbl");
            // There is no ORDER BY, so the checks below assume rows come back in insertion order.
            stmt.execute("select * from ext_jdbctbl");
            ResultSet rs = stmt.getResultSet();
            System.out.println(" PASS if no error or exception is generated");
            boolean case1 = true ;
            boolean case2 = true;      
            int row_no = 1;
            // row_no picks the expected pattern: row 1 holds 0x22 over maxbyte bytes, row 2 holds
            // 0x34 over minbyte bytes, and later rows are not checked. A shorter value throws an
            // index exception, which the catch below reports as FAILED.
            while (rs.next())
            {
               System.out.println("Checking the selected exetended data"); 
               byte []result_ext_data = rs.getBytes(1);
               switch (row_no++)
               {
                  case 1 :
                     for (int i=0; i<maxbyte ;i++)
                     {
                        if (result_ext_data[i] != 0x22)
                        {
                           case1 = false;
                           break; 
                        }
                     } break;
                  
                  case 2 :
                     for (int i=0; i<minbyte ;i++)
                     {
                        if (result_ext_data[i] != 0x34)
                        {
                           case2 = false;
                           break; 
                        }
                     } break;
               }
               // case1 and case2 are never reset, so once a row fails, the message repeats for
               // that row and every row after it.
               if( !(case1 && case2) )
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
            System.out.println("Testing updation of extended records through execute() method");
            System.out.println("-----------------------------------------------------");
            System.out.println();
            System.out.println("update ext_jdbctbl set ext_fld=x'33...' where int_fld=1");
            String str2 = new String();
            String str_ext = str2.concat("update ext_jdbctbl set ext_fld=x'");
            // Same hex-building step as the insert, here 16376 bytes of 0x33 for the row with
            // int_fld 1.
            for (int i=0; i<maxbyte; i++)
            {
               str_ext = str_ext.concat("33");
            }
            str_ext = str_ext.concat("' where int_fld = 1"); 
            stmt.execute(str_ext);
            c = stmt.getUpdateCount();
            System.out.println(c + "records updated");
            System.out.println(" PASS if 1 record updated");
            System.out.println(); 
            stmt.execute("select * from ext_jdbctbl where int_fld=1");
            ResultSet rs = stmt.getResultSet();
            System.out.println(" PASS if no error or exception is generated");
            while (rs.next()) 
            {
               System.out.println("Checking the extended data"); 
               byte []result_ext_data = rs.getBytes(1);
               // The break leaves only this byte loop, so each row prints at most one error line.
               for (int i=0; i<maxbyte ;i++)
               {
                  if (result_ext_data[i] != 0x33)
                  {
                     System.out.print("Error in selecting the data"); 
                     System.out.println();
                     break; 
                  }
               }
            }


         }catch (Exception e)
         {
            e.printStackTrace();
            System.out.println(e.getMessage());
            System.out.println();
         }


         stmt.close();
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
      new tst81208().execute();
   }
}
