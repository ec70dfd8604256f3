/*
 * Uses the same connection setup and outer/inner cursor loop as open_cursor, without a commit, and
 * stops after 100 outer rows. While the outer cursor is still open, it counts rows in the
 * database's lock table for the connecting user and prints the count. It then closes the cursor,
 * runs the count again and prints it, so the two numbers can be compared. The count uses its own
 * Statement so that it does not disturb the cursor being examined.
 */
package jdbc.statement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

/*
	Open a cursor and check the corresponding lock records.
	Then close the cursor and check again.
*/

public class open_cursor2
{
  private String url;
  private String username;
  private String password;
  private String driver;
  private java.sql.Connection con;
  private java.sql.Statement stmt;

  public open_cursor2()
  {
    String [] list = Common.getList();
    driver = list[0];
    url = list[1];
    username = list[2];
    password = list[3];

    try
    {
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
      con.setAutoCommit(false);
      stmt = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_SENSITIVE,java.sql.ResultSet.CONCUR_UPDATABLE);
      String query="";
      String lckquery="";
      int zaehler=0;
      int writed=0;
      query="SELECT xkonto.* FROM pub.xkontoz, pub.xkonto WHERE xkontoz.xfirmaref = 'xfirma^1' and xkontoz.kontozstat < 91 and xkontoz.kontozvera = 'K' and xkonto.xkontoref = xkontoz.xkontoref ORDER BY xkonto.xkontoref ";
      // Counts lock entries whose name equals the login user from list[2] and whose table number
      // is positive. The same text is run twice below.
      lckquery = "SELECT COUNT(*) FROM pub.\"_lock\" WHERE \"_lock-name\" = '"+username+"' and \"_lock-table\" > 0";
      System.out.println(query);
      java.sql.ResultSet rs=stmt.executeQuery(query);
      java.sql.ResultSetMetaData rsmd=rs.getMetaData();
      // A separate Statement is needed because running another query on stmt would close rs, and
      // rs must still be open for the first lock count.
      java.sql.Statement lckstmt=con.createStatement();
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
        // Rows 1 to 99 print their key. At row 100, last() moves to the final row, so the next
        // rs.next() returns false and the loop ends.
        if ( zaehler < 100 )
            System.out.println("xkontoref #="+rs.getString("xkontoref"));
          else rs.last();
        rs2.close();
        stmt2.close();
      }
      // This first count runs while rs is still open, before any commit.
      java.sql.ResultSet rsLock=lckstmt.executeQuery(lckquery);
      if (rsLock != null)
      {
        while(rsLock.next())
        {
          System.out.println("NumLocks ="+rsLock.getInt(1));
        }
      }
      // Closing rs here, between the two counts, is the only change between them.
      rs.close();
      rsLock.close();
      // Running the count again on lckstmt gives the figure after the cursor is closed, for
      // comparison with the first.
      rsLock=lckstmt.executeQuery(lckquery);
      if (rsLock != null)
      {
        while(rsLock.next())
        {
          System.out.println("NumLocks ="+rsLock.getInt(1));
        }
      }
      // The transaction is never committed before the connection is closed.
      lckstmt.close();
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
    catch (Exception e)
    {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  public static void main(String[] arg)
  {
    new open_cursor2().execute();
  }
}
