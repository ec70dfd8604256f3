/*
 * Connects to the database in the constructor using the driver, URL, user and password from
 * Common.getList(), then execute() reads a joined row set through a scrollable, updatable cursor
 * with auto-commit off. For each outer row it runs a second query on a fresh Statement and reads
 * all of its rows. At the 50th outer row it commits while the outer cursor is still open. From the
 * 100th row on it jumps the cursor to the end, which stops the loop. If the constructor fails, con
 * stays null and execute() ends in its generic catch, which prints FAILED.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/*
	Open a cursor inside a try loop without having
	a matching close, and commit while it is still open.
*/

public class open_cursor
{
  private String url;
  private String username;
  private String password;
  private String driver;
  private java.sql.Connection con;
  private java.sql.Statement stmt;

  public open_cursor()
  {

    // The array is read by position: index 0 is the driver class, 1 the URL, 2 the user name and 3
    // the password.
    String [] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try
    {
      // Loading the driver class by name lets DriverManager find the driver in getConnection.
      Class.forName(driver);
      con = DriverManager.getConnection(url, username, password);
      System.out.println("connected to database.");
    }
    catch (SQLException sql)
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
      con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
      // With auto-commit off, every query runs in one open transaction until the explicit commit
      // at row 50, so that commit happens while rs is still positioned mid-result.
      con.setAutoCommit(false);
      // A scrollable type is required for the rs.last() call in the loop; a forward-only cursor
      // would reject it.
      stmt = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_SENSITIVE,java.sql.ResultSet.CONCUR_UPDATABLE);
      String query="";
      int zaehler=0;
      int writed=0;
      query="SELECT xkonto.* FROM pub.xkontoz, pub.xkonto WHERE xkontoz.xfirmaref = 'xfirma^1' and xkontoz.kontozstat < 91 and xkontoz.kontozvera = 'K' and xkonto.xkontoref = xkontoz.xkontoref ORDER BY xkonto.xkontoref ";
      System.out.println(query);
      java.sql.ResultSet rs=stmt.executeQuery(query);
      java.sql.ResultSetMetaData rsmd=rs.getMetaData();
      while ( rs.next())
      {
        zaehler++;
        java.sql.Statement stmt2=con.createStatement();
        query="SELECT xkontosref from pub.xkontos where xkontos.xkontoref = '"+rs.getString("xkontoref")+"' and xkontos.kontosstat < 90";
        java.sql.ResultSet rs2=stmt2.executeQuery(query);
        while (rs2.next())
        {
          String xkontosref = rs2.getString("xkontosref");
        }
        // Trace: rows 1 to 49 print their key, row 50 commits and prints nothing, and rows 51 to
        // 99 print. At row 100, last() moves to the final row, so the next rs.next() returns false
        // and the loop ends after 100 rows.
        if ( zaehler == 50 )
          con.commit();
        else
          if ( zaehler < 100 )
            System.out.println("xkontoref #="+rs.getString("xkontoref"));
          else rs.last();
        // The inner result set and statement are created and closed once per outer row, so each
        // iteration opens a fresh pair.
        rs2.close();
        stmt2.close();
      }
      // rs is not closed by name; closing its Statement closes it as well.
      stmt.close();
      con.close();
    }

    catch (SQLException sql)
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


  public static void main(String[] arg)
  {
    new open_cursor().execute();
  }
}
