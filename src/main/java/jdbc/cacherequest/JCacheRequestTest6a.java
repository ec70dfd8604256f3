/*
 * Connects, waits for a file named endflagfile1, runs one SELECT over pub.customer, then waits for
 * endflagfile2 before closing. Both waits poll every two seconds and ignore interruption. The
 * program creates neither file, so a step outside it decides when the query runs and when the
 * connection ends. JCacheRequestTest6b has the same structure but queries pub.state instead.
 */
package jdbc.cacherequest;

import java.sql.DriverManager;
import java.sql.SQLException;

// ----------------------------------------------------------
// This test connects to Data Server and tries to read from the PUB.customer table
// Enter your URL, username, and password from the command line.
// ----------------------------------------------------------
class JCacheRequestTest6a {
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
            java.sql.Statement statementSelect = null;
            int connectionCount = 60000;
            java.io.File fexist1 = new java.io.File("endflagfile1");
            java.io.File fexist2 = new java.io.File("endflagfile2");
            String statementText = "";

            // First make sure there is a JDBC driver present
            Class.forName (driver);

            System.out.println("Start connection");
            // Next make sure to get a Connection object
            java.sql.Connection con = DriverManager.getConnection (url, user, passwd);
            // The statement is created before the first wait, so the connection and statement are
            // already open while nothing has been queried.
            statementSelect = con.createStatement();

            System.out.println("connected to database.");
            //wait until file endflagfile1 exists
            while (fexist1.exists() == false)
			{
				// Catching and discarding InterruptedException keeps the loop going; the only way
				// out is for endflagfile1 to exist.
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException ex){}
			}
			// The rows are not iterated; the result set stays open on the statement while the
			// program waits for endflagfile2.
			statementSelect.executeQuery("select * from pub.customer");
            while (fexist2.exists() == false)
			{
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException ex){}
			}
			// Closing the connection also closes the statement and its open result set.
			con.close();
        }
        catch (java.sql.SQLException e) {

            // SQLException contains all SQL errors.
            // Here we display them.

            SQLException ex = e;
            // Each SQLException in the chain is printed with its state, message and vendor code,
            // then a blank line.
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
