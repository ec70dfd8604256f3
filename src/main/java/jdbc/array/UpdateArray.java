/*
 * Opens a scrollable, updatable result set over PUB.Salesrep and applies updateObject twice: first
 * a plain Region value on the first row, then a whole MonthQuota array value on a later row.
 * Connection settings come from Common.getList, and each step prints a progress line so the output
 * shows how far the run got.
 */
package jdbc.array;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
  This class provides an indication of the support of UpdateObject   
  on an array. The update of an array via updateObject has to be done on an
  updatable ResultSet. 
  SELECT * is used to retrieve the columns of the resultset in order to 
  update objects.

 */
public class UpdateArray
{
	private static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    public static void main(String[] args)
    throws ClassNotFoundException
    {

        Connection                con = null;
        Statement                 stmt = null;
        ResultSet                 rs = null;
        String                    sql = null;


        try
        {

            // The four entries are read by position: driver class, URL, username and password at
            // indexes 0 to 3.
            String[] list = Common.getList();
            String driver = list[0];
            String url = list[1];
            String username = list[2];
            String password = list[3];
  
            System.out.println("instantiating driver");
            Class.forName(driver);

            System.out.println("creating connection");
            con = DriverManager.getConnection(url, username, password);
            con.setAutoCommit(true); // now changes are committed immediately

            System.out.println("creating statement");
            // Scrolling is needed for first() and relative(), and CONCUR_UPDATABLE is needed for
            // updateObject and updateRow.
            stmt = con.createStatement(       ResultSet.TYPE_SCROLL_SENSITIVE, 
                                              ResultSet.CONCUR_UPDATABLE);

            System.out.println("executing SELECT statement");
			sql="SELECT * FROM PUB.Salesrep";
            rs = stmt.executeQuery(sql);

            // The driver can return a result set of lower concurrency than requested, so the
            // mismatch is turned into an SQLException and reported by the catch below.
            if(rs.getConcurrency() != ResultSet.CONCUR_UPDATABLE)
                throw new SQLException("The result set is not updatable");

            System.out.println("Updating records");

            rs.first();

            Object value;
            String property;

			value = new String("Central");
			property = "Region";
            rs.updateObject(property, value);
			rs.updateRow();


			System.out.println("Success 1 ");


			// update array field 
            rs.relative(3);
			// The whole array is supplied as a single semicolon-separated string rather than
			// element by element.
			value = new String("1234;1234;2121;1323;1465;2326;1234;6721;1436;1323;3542;2531");
			property = "MonthQuota";
			rs.updateObject(property, value);
			rs.updateRow();


			System.out.println("Success 2"); 

        } catch (SQLException ex)
        { System.err.println("Error Message = " + ex.getMessage());
          System.err.println("Error Code = " + ex.getErrorCode());
          ex.printStackTrace();
        } finally
        { try 
          { stmt.close();
            rs.close();
            con.close();
          } catch (Throwable t)
          { if (t.getMessage() != null) { System.err.println(t.getMessage()); }
           }
        }

    }
}
