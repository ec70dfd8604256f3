/*
 * Overwrites the binary value of the ext_vbinjdbc row with int_fld 1 through executeUpdate, then
 * selects that row and checks that it is exactly 16000 bytes of 0x44. Because auto-commit is off,
 * the rollback before closing undoes the update and keeps the table's earlier contents.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81210
{
   private String url;
   private String username;
   private String password;
   private String driver ;
   private int caseNo = 1; //test case number
   private int testNo = 81210; //test number
   private Connection con;
   private Statement stmt;


   public tst81210()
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

         try 
         {
            int maxbyte = 16000;
            /*******************************************/
            System.out.println();
            System.out.println("Testing updation of extended records \nthrough executeUpdate() method");
            System.out.println("-----------------------------------------------------");
            System.out.println();
            System.out.println("update ext_vbinjdbc set ext_binfld=x'44...' where int_fld=1");
            String str2 = new String();
            String str_ext = str2.concat("update ext_vbinjdbc set ext_binfld=x'");
            // Appends "44" 16000 times, giving 32000 hex digits that decode to 16000 bytes of
            // 0x44.
            for (int i=0; i<maxbyte; i++)
            {
               str_ext = str_ext.concat("44");
            }
            str_ext = str_ext.concat("' where int_fld = 1");
            // executeUpdate returns the row count directly; 1 is expected.
            int c = stmt.executeUpdate(str_ext);
            System.out.println(c + "records updated");
            System.out.println(" PASS if 1 record updated");
            System.out.println();
            stmt.execute("select * from ext_vbinjdbc where int_fld=1");
            System.out.println(" PASS if no error or exception is generated");
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) 
            {
               System.out.println("Checking the extended data");
               // getBytes(1) relies on the binary column being the first one returned by SELECT *.
               byte []result_ext_data = rs.getBytes(1);
               // Checking the length first keeps the byte loop from running past a shorter array,
               // and it also catches a value longer than the one written.
               if(maxbyte != result_ext_data.length)
               {
                  System.out.print("Error in selecting the data");
                  System.out.println();
                  break;
               }
               for (int i=0; i<maxbyte ;i++)
               {
                  if (result_ext_data[i] != 0x44)
                  {
                     System.out.print("Error in selecting the data");
                     System.out.println();
                     break;
                  }
               }
            }
         } 
         catch (Exception e)
         {
            e.printStackTrace();
            System.out.println(e.getMessage());
            System.out.println();
         }

         stmt.close();
         // Undoes the update so that the next reader of ext_vbinjdbc sees the contents from before
         // this run.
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
      new tst81210().execute();
   }
}
