/*
 * Connects to one database, attaches two more with connect statements, and runs a single SELECT
 * that joins a table from each of the three. It then keeps the connection open until a file named
 * endflagfile exists, checking every two seconds. The program never creates that file, so the wait
 * ends only when something outside does. SQL errors are printed link by link from the exception
 * chain.
 */
package jdbc.cacherequest;

import java.sql.DriverManager;
import java.sql.SQLException;

// ----------------------------------------------------------
// This test connects to Data Server and runs a cross database query over 3 databases
// Enter your URL, username, and password from the command line.
// ----------------------------------------------------------
class JCacheRequestTest5 {
    public static void main (String args[]) {
        try {
            if (args.length < 3) {
               System.out.println("java ConnectTest <url> <user> <password>");
               System.exit(1);
            }

            String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
            String url = args[0];
            String user = args[1];
            String passwd = args[2];
            String query = null;
            java.sql.Statement statement = null;
            java.io.File fexist = new java.io.File("endflagfile");
            String statementText = "";
			String connectText1 = "";
			String connectText2 = "";
			int len = 300;
			int i = 1;

            // First make sure there is a JDBC driver present
            Class.forName (driver);

            System.out.println("Start connection");
            // Next make sure to get a Connection object
            java.sql.Connection con = DriverManager.getConnection (url, user, passwd);
            statement = con.createStatement();

            System.out.println("connected to database.");

			// The connect statements attach ./db2 as catalog aux1 and ./db3 as catalog aux2; the
			// SELECT below refers to tables through these names, so both must run before it.
			connectText1 = "connect './db2' as catalog aux1";
			connectText2 = "connect './db3' as catalog aux2";
			// foo1 joins foo2 on name and foo2 joins foo3 on balance, so each result row needs a
			// foo2 row that matches on both sides.
			statementText = "select * from db1.pub.foo1, aux1.pub.foo2, aux2.pub.foo3 where db1.pub.foo1.name = aux1.pub.foo2.name and aux1.pub.foo2.balance = aux2.pub.foo3.balance";
			// The connect statements return no rows, so they are sent through executeUpdate rather
			// than executeQuery.
			statement.executeUpdate(connectText1);
			statement.executeUpdate(connectText2);
			// The query runs but its rows are not iterated; the result set stays open on the
			// statement until the connection closes.
			statement.executeQuery(statementText);
			//wait until file endflagfile exists
            while (fexist.exists() == false)
			{
				// Interruptions are swallowed, so only the appearance of endflagfile ends the
				// wait.
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException ex){}
			}
			con.close();
        }
        catch (java.sql.SQLException e) {

            // SQLException contains all SQL errors.
            // Here we display them.

            SQLException ex = e;
            // Prints each chained error's SQLState, message and vendor code, separated by blank
            // lines.
            while (ex != null) {
                System.out.println("SQLState: " + ex.getSQLState());
                System.out.println("Message:  " + ex.getMessage());
                System.out.println("VendorCode:   " + ex.getErrorCode());
                ex = ex.getNextException();
                System.out.println("");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
		}
    }

    private static String makeRandomString(int len)
    {
        java.util.Random randomGen = new java.util.Random();
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";

        for (int i = 0; i<len; i++)
        {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }

        return returnVal;
    }

    private static String makeString(int len)
    {
        String returnVal = "";

        for (int i = 0; i<len; i++)
        {
            returnVal += "a";
        }

        return returnVal;
    }
}
