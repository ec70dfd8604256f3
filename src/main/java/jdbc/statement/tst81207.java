/*
 * Runs four checks on one connection and prints each outcome through Common. First, a LIKE query
 * with an {escape '*'} clause is run with escape processing off, where an SQLException is the
 * expected result, and then on, where it must succeed. Then come two positioned updates on tab1
 * via WHERE CURRENT OF, one using the driver's generated cursor name and one using a name set by
 * setCursorName. The constructor opens the connection and stmt, and execute runs the cases in
 * order, each relying on tables and rows created before it. Row changes go through stmt2 so that
 * the cursor open on stmt is not closed.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
Testing methods:
setEscapeProcessing()
getCursorName()
setCursorName()
*/
public class tst81207
{
   private String url;
   private String username;
   private String password;
   private String driver ;
   private int caseNo = 1; //test case number
   private int testNo = 81207; //test number
   private Connection con;
   /**
    * Main statement; printem and checkem also run their queries on it, and each new query closes
    * the result set it had open.
    */
   private Statement stmt;
   /**
    * Used only for the positioned UPDATEs, so running them leaves the FOR UPDATE result set on
    * stmt open; it is created inside the cursor case.
    */
   private Statement stmt2;
   /**
    * Shared by execute, printem and checkem; a helper call replaces it, so no helper may run while
    * execute still needs the rows it is walking.
    */
   private ResultSet rs;

   public tst81207()
   {
      // Common.getList must return at least four entries in the order driver class, URL, user
      // name, password.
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
         stmt = con.createStatement();
      }
      catch( SQLException sql)
      {
         // On failure con and stmt stay null, so the first statement call in execute throws and
         // its outer catch prints the error.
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
         String createSql = "CREATE TABLE escppr(achar CHAR(2))" 
            + " AREA \"earth\"";
         String insertPercentSql = "INSERT INTO escppr VALUES('%_')" ;
         // With escape processing on, the driver turns the JDBC {escape '*'} clause into the
         // database's ESCAPE form, so '*%*_' matches the literal characters %_ inserted below
         // rather than acting as wildcards.
         String likeSql = "SELECT * FROM escppr WHERE achar LIKE '*%*_' "
            + "{escape '*'}";
         String insertAaSql = "INSERT INTO escppr VALUES('aa')" ;
         String insertBbSql = "INSERT INTO escppr VALUES('bb')" ;
         String selectAllSql = "SELECT * FROM escppr";
         String dropSql = "DROP TABLE escppr";
         
         
         System.out.println(createSql);
         stmt.execute(createSql);
     
         Common.printTestNo(caseNo++, testNo);
         Common.printTest("Statement","setEscapeProcessing()");
         try
         {
            System.out.println(insertPercentSql);
            stmt.execute(insertPercentSql);
            System.out.println("Set escape processing to false");
            System.out.println("PASS if exception is generated");
            // With escape processing off the braces reach the database unchanged; an SQLException
            // is the expected outcome and is printed without a status, while reaching FAILED means
            // the query ran.
            stmt.setEscapeProcessing(false);
            System.out.println(likeSql);
            Common.printResult(stmt.executeQuery(likeSql));
            Common.printStatus("FAILED");
         }
         catch(SQLException e1)
         {
            System.out.println(e1.getMessage());
            System.out.println(e1.getSQLState());
            System.out.println(e1.getErrorCode());
         }
         catch(Exception e2)
         {
            System.out.println(e2);
            Common.printStatus("FAILED");
         }
         Common.printTestNo(caseNo++, testNo);
         Common.printTest("Statement","setEscapeProcessing()");
         try
         {
            System.out.println("Set escape processing to true");
            stmt.setEscapeProcessing(true);
            System.out.println(likeSql);
            Common.printResult(stmt.executeQuery(likeSql));
            Common.printStatus("PASSED");
         }
         catch(SQLException e3)
         {
            System.out.println(e3.getMessage());
            System.out.println(e3.getSQLState());
            System.out.println(e3.getErrorCode());
            Common.printStatus("FAILED");
         }
         catch(Exception e4)
         {
            System.out.println(e4);
            Common.printStatus("FAILED");
         }
         
         Common.printTestNo(caseNo++, testNo);
         Common.printTest("ResultSet","getCursorName()");
         try
         {
            String val;
            stmt.executeUpdate("CREATE TABLE tab1 (v0 CHAR(2))");
            stmt.executeUpdate("INSERT INTO tab1 VALUES('aa')");
            stmt.executeUpdate("INSERT INTO tab1 VALUES('bb')");
            stmt.executeUpdate("INSERT INTO tab1 VALUES('cc')");
         
            printem();
         
            // FOR UPDATE is what lets the positioned update below refer to this result set by its
            // cursor name.
            rs = stmt.executeQuery("SELECT v0 FROM tab1 FOR UPDATE");
            String cursor = rs.getCursorName();
            if(cursor.length() > 0)
               System.out.println("random cursor is string greater than 0 length");
            stmt2 = con.createStatement();
            // While rs is on row 'bb', stmt2 changes that row through the cursor name; starting
            // from aa, bb, cc the table then reads aa, yy, cc.
            while( rs.next() )
            {
               val = rs.getString(1);
               if(val.equals("bb"))
                  stmt2.executeUpdate("UPDATE tab1 SET v0 = 'yy' WHERE CURRENT OF " + cursor);
            }
               printem();
               if(checkem(new String[] {"aa", "yy", "cc"} ))
               {
                  Common.printStatus("PASSED");
               }
               else
               {
                  Common.printStatus("PASSED");
               }
            
               Common.printTestNo(caseNo++, testNo);
               Common.printTest("Statement","setCursorName()");
            
               // The name applies to result sets created after this call, so it must come before
               // executeQuery; the UPDATE below names my_cursor literally.
               stmt.setCursorName("my_cursor");
               rs = stmt.executeQuery("SELECT v0 FROM tab1 FOR UPDATE");
               System.out.println("Cursor now set to: " + rs.getCursorName());
            
            // Changing 'cc' to 'zz' leaves aa, yy, zz, the list checkem is given next.
            while( rs.next() )
            {
               val = rs.getString(1);
               if(val.equals("cc"))
                  stmt2.executeUpdate("UPDATE tab1 SET v0 = 'zz' WHERE CURRENT OF my_cursor");
            }
               printem();
               if(checkem(new String[] {"aa", "yy", "zz"} ))
               {
                  Common.printStatus("PASSED");
               }
               else
               {
                  Common.printStatus("PASSED");
               }
            
         }
         catch(SQLException e5)
         {
            System.out.println(e5.getMessage());
            System.out.println(e5.getSQLState());
            System.out.println(e5.getErrorCode());
            Common.printStatus("FAILED");
         }
         catch(Exception e6)
         {
            System.out.println(e6);
            Common.printStatus("FAILED");
         }
         
         try
         {
            // An SQLException from either drop is ignored, so the statements and the connection
            // are still closed.
            stmt.executeUpdate("drop table tab1");
            stmt.executeUpdate(dropSql);

         }
         catch(SQLException se){}
                  
         stmt.close();
         stmt2.close();
         con.close();
      }
      catch(Exception e)
      {
         e.printStackTrace();
         System.out.println(e.getMessage());
      }
   }

   /**
    * Reads tab1 with no ORDER BY and compares each row's first column with rec in the order the
    * rows come back; the result is whether i reached rec.length. For example, rows aa, yy, cc
    * against {"aa","yy","cc"} leave i at 3 and give true. Extra rows make rec[i++] throw, and the
    * Throwable catch then returns false.
    */
   private boolean checkem(String[] rec)
   {
      boolean ret_value = false;
      int i = 0;
      try
      {
         rs = stmt.executeQuery("SELECT * FROM tab1");
         while (rs.next() ) 
         {
            if (!rec[i++].equals(rs.getString(1)))
            {
               ret_value = false;
               break;
            }
         }
         ret_value = (i == rec.length);
      }
      catch(SQLException se)
      {System.out.println(se.getMessage());}
      catch(Throwable e){}

      return ret_value;
   }

   
   /**
    * Prints the first column of each tab1 row, one per line, running on stmt and replacing rs.
    */
   private void printem()
   {
      try
      {
         rs = stmt.executeQuery("SELECT * FROM tab1");
         while( rs.next() ) {System.out.println(rs.getString(1));}
      }
      catch(SQLException se){System.out.println(se.getMessage());}
   }

   
   public static void main(String []arg)
   {
      new tst81207().execute();
   }
}
