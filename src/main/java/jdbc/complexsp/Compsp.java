/*
 * Reads each SQL file named in procedures, joins its lines and executes the whole text as one
 * statement over a single JDBC connection built from the host, port and database arguments. Driver
 * logging is appended to a trace file. A missing file or a failing statement is reported, and the
 * loop moves on to the next file, so one bad file does not stop the rest. A failure before the
 * loop, such as loading the driver or connecting, ends the run through the outer catch.
 */
package jdbc.complexsp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Compsp class connects to the database and compiles the test
 * complex stored procedure(s) provided in the procedure files
 */

public class Compsp
{
   /**
    * Relative paths, resolved against the working directory and run in array order, each as its
    * own statement.
    */
   public static String [] procedures = {"p1.sql","p2.sql","p3.sql","p4.sql"};
   public static String user = "dbuser";
   public static String passwd = "";

   public static void main (String[] argv)
   {
      // Exactly three arguments are needed; for example, host, 2500 and sales give the url
      // jdbc:JdbcProgress:T:host:2500:sales.
      if (argv.length != 3)
      {
        System.out.println ("\nUsage: java Compsp <host> <port> <db>\n");
        System.exit(-1);
      }

      try
      {
        String  driver = "com.progress.sql.jdbc.JdbcProgressDriver";
        String  url    = "jdbc:JdbcProgress:T:" + argv[0] + ":" + argv[1] + ":" + argv[2];

        Connection  con;
        Statement   stmt;

        // Loading the driver class lets it register with DriverManager before getConnection is
        // called.
        Class.forName(driver);

        // The FileWriter opens in append mode, so the trace file grows across runs, and the
        // PrintWriter flushes on each println.
        DriverManager.setLogWriter(new PrintWriter(new FileWriter("jdbc.trace",true),true));

        System.out.print("Connecting to database......");

        con = DriverManager.getConnection(url, user, passwd);

        System.out.println("Done!");

        // With auto-commit on, each file that executes successfully is committed on its own,
        // without an explicit commit.
        con.setAutoCommit(true);

        for (int i=0; i<procedures.length; i++)
        {
           System.out.println("Executing file "+procedures[i]);

           File file = new File(procedures[i]);

           // A missing file is reported and skipped, and the remaining files still run.
           if (!file.exists())
           {
               System.out.println("Error: procedure file["+procedures[i]+"] doesn't exist!!!");
               continue;
           }

           try
           {
               BufferedReader reader = new BufferedReader(new FileReader(file));

               StringBuffer procedure = new StringBuffer();

               String line = reader.readLine();
               while (line != null)
               {
                  // readLine strips line terminators, so a newline is appended to keep the file's
                  // line structure in the statement text.
                  procedure.append(line).append("\n");
                  line = reader.readLine();
               }

               stmt = con.createStatement();
               // The whole file is sent as one statement in a single execute call.
               stmt.execute(procedure.toString());

               System.out.println("SUCCEEDED");
           }
           catch (SQLException sqlex)
           {
              // compilation failure
              System.out.println("FAILED");
              System.out.println("SQLException occured executing "+procedures[i]);
              System.out.println ("Message : " + sqlex.getMessage());
              System.out.println ("SQLState: " + sqlex.getSQLState());
              System.out.println ("Vendor  : " + sqlex.getErrorCode());
              sqlex.printStackTrace();
           }
           catch (Exception e)
           {
              // This covers failures other than SQL errors, such as an IOException while reading
              // the file.
              System.out.println("FAILED");
              System.out.println("Exception occured executing "+procedures[i]);
              e.printStackTrace();
           }
        }
    }
    catch (Exception ex)
    {
      System.out.println("Exception occured");
      ex.printStackTrace();
    }
  }
}
