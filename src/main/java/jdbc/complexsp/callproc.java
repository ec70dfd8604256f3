/*
 * Runs one stored procedure call given as the only argument. The call is wrapped in the JDBC
 * escape "{call ... }", and every row of the returned result set is printed tab-separated. Driver,
 * url, user and password come from Common.getList at positions 0 to 3. Auto-commit is off and the
 * work is rolled back at the end, so changes made by the procedure are not kept.
 */
package jdbc.complexsp;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.Common.Common;

/*
 * callproc.java
 *
 * Connect to database and call the specified
 * complex stored procedure.  Print data values
 * returned by the procedure by iterating through
 * the result set.
 */

class callproc
{
    public static void main(String[] argv)
    {

        String PROC = "" ;

        // Name and arguments must arrive as one argument; for example, "myproc(1, 'x')" becomes
        // {call myproc(1, 'x') }.
        if (argv.length == 1)
        {
            PROC = argv [0] ;
        }
        else
        {
            System.out.println("Usage: callproc <procedure name and args>");
            System.exit(1) ;
        }

        try
        {
                 ResultSet rs = null;
                 CallableStatement call = null;

                 String[] strArr = Common.getList() ;

                 String  driver = strArr [0];
                 String  url    = strArr [1];
                 String  user   = strArr [2];
                 String  passwd = strArr [3];

                 Class.forName(driver);
                 System.out.println ("Start connection");

                 Connection con = DriverManager.getConnection(url, user, passwd);

                 System.out.println ("connected to database.");

                 // With auto-commit off, the rollback further down can discard whatever the
                 // procedure changed.
                 con.setAutoCommit(false);

              try
                  {
                     call = con.prepareCall("{call " + PROC + " }");

                     // executeQuery expects the call to return a result set; a call that returns
                     // none ends up in a catch below.
                     rs = call.executeQuery();

                     ResultSetMetaData rsmd = rs.getMetaData();

                     // The column count is read once from the metadata and reused for every row.
                     int columnTotal = rsmd.getColumnCount();

                     while (rs.next())
                     {
                        // JDBC columns are 1-based, so the loop runs from 1 to columnTotal
                        // inclusive.
                        for (int j = 1; j <= columnTotal; j++)
                            System.out.print(rs.getString(j) + "\t");

                        System.out.println();
                     }
                     // end of outer while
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
                  if (rs != null)
                      rs.close();
                  // Runs after both success and a caught error, so nothing the call changed is
                  // committed.
                  con.rollback();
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
