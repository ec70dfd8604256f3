/*
 * Opens one database connection with auto-commit off, holds it open for ten seconds, then counts
 * the entries of the directory named on the command line and optionally prints their names before
 * committing and closing. Connection details come from Common.getList() as driver, URL, user and
 * password, in that order.
 */
package jdbc.crypt;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tempdblink {
   public static void main(String argv[])
   {
      String tempdb_dir_name = "";
      boolean list_files = false;

      if (argv.length == 2)
      {
         tempdb_dir_name = argv[0];

         // Only a case-insensitive "true" turns listing on: "TRUE" prints each name, while "yes"
         // or "false" prints only the count.
         if (argv[1].compareToIgnoreCase("true") == 0)
            list_files = true;
      }
      else
      {
         System.out.println("Usage: tempdblink <tempdb dir> <list files (true or false)>");
         System.exit(1);
      }

      try
      {
         ResultSet rs = null;
         Statement stmt = null;

         String[] connInfo = Common.getList();

         String driver = connInfo[0];
         String url = connInfo[1];
         String user = connInfo[2];
         String passwd = connInfo[3];
         File tempdb_dir = new File(tempdb_dir_name);

         Class.forName(driver);
	 System.out.println("Start connection...");
         Connection con = DriverManager.getConnection(url, user, passwd);
         System.out.println("Connected to database.");

         con.setAutoCommit(false);

         System.out.print("Sleeping... ");

         // The directory is read only after this ten-second pause, while the connection opened
         // above is still open.
         Thread.sleep(10000);

         System.out.println("done.");

         String[] tempdb_files = tempdb_dir.list();
         System.out.println("Found " + tempdb_files.length + " file(s) in " +
                            tempdb_dir_name + ".");

         if (list_files)
            for (int i = 0; i < tempdb_files.length; i++)
               System.out.println("--> " + tempdb_files[i]);

         con.commit();
	 con.close();

         System.out.println("Connection closed.");
      }
      catch (SQLException sql)
      {
         // SQL errors print message, SQL state and vendor code on separate lines; any other
         // exception is printed through its toString.
         System.out.println(sql.getMessage());
         System.out.println(sql.getSQLState());
         System.out.println(sql.getErrorCode());
      }
      catch (Exception e)
      {
         System.out.println(e);
      }
   }
}
