/*
 * Reads the SQL file named by the only argument, copies it line by line to nproc.sql in the
 * working directory, and executes the full text as one update. Connection settings come from
 * Common.getList at positions 0 to 3. Auto-commit is off, and the commit runs after the execution
 * attempt whether or not it threw, because the inner catches only print the error.
 */
package jdbc.complexsp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/*
 * createproc.java
 *
 * Connect to database and add the specified complex stored
 * procedure
 */

class createproc
{
    public static void main(String[] argv)
    {

        String PROC_FILE = "" ;

        if (argv.length == 1)
        {
            PROC_FILE = argv [0] ;
        }
        else
        {
            System.out.println("Usage: createproc <procedure sqlfile>");
            System.exit(1) ;
        }

        try
        {
          Statement stmt = null;

          String[] strArr = Common.getList() ;

          String  driver = strArr [0];
          String  url    = strArr [1];
          String  user   = strArr [2];
          String  passwd = strArr [3];

          String line = "";
          StringBuffer sb = new StringBuffer();

          Class.forName(driver);
          System.out.println ("Start connection");

          Connection con = DriverManager.getConnection(url, user, passwd);

          System.out.println ("connected to database.");

          con.setAutoCommit(false);

          try
          {
              BufferedReader in = new BufferedReader(new FileReader(PROC_FILE));
              // Created fresh on each run, replacing any earlier nproc.sql.
              BufferedWriter out = new BufferedWriter(new FileWriter("nproc.sql"));

              while ( (line = in.readLine()) != null)
              {
                 // readLine drops line terminators, so a newline is re-added both to the statement
                 // text and to the copy.
                 sb.append(line);
                 sb.append("\n");
                 out.write(line);
                 out.write("\n");
              }
              in.close();
              out.close();
          }
          catch (IOException e)
          {
              // A read or write failure closes the connection and exits with status 1 before
              // anything is executed.
              System.out.println (e);
              con.close();
              System.exit(1);
          }

          try
          {
             stmt = con.createStatement();
             // The whole file is sent as a single statement.
             stmt.executeUpdate(sb.toString());
          }
          // end of try
          catch (SQLException sql)
          {
             System.out.println (sql.getMessage());
             System.out.println (sql.getSQLState());
             System.out.println (sql.getErrorCode());
          }
          catch (Exception e)
          {
             System.out.println (e);
          }
          // end of catch

          stmt.close();
          // The commit is needed because auto-commit is off; without it, the created procedure
          // would not be kept when the connection closes.
          con.commit();
          con.close();
        }
        // end of try
        catch (SQLException sql)
        {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
        }
        // end of catch
        catch (Exception e)
        {
            System.out.println (e);
        }
        // end of catch
    }
}
