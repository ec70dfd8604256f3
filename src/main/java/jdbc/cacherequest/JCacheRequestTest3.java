/*
 * Opens a result set over pub.customer right after connecting, then waits for a file named
 * endflagfile1 before reading it one row at a time with a two-second pause per row. Reading stops
 * at the last row, or as soon as endflagfile2 exists after a row. Since neither file is created
 * here, something outside the program controls both when reading starts and how early it ends.
 * Each row read prints a running count.
 */
package jdbc.cacherequest;

import java.sql.DriverManager;
import java.sql.SQLException;

// ----------------------------------------------------------
// This test connects to Data Server and tries to read from the PUB.customer table
// Enter your URL, username, and password from the command line.
// ----------------------------------------------------------
class JCacheRequestTest3 {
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
			java.sql.ResultSet rs = null;
            int connectionCount = 60000;
            java.io.File fexist1 = new java.io.File("endflagfile1");
            java.io.File fexist2 = new java.io.File("endflagfile2");
            String statementText = "";
			String table = "PUB.customer";
			int count = 0;
			int i = 1;

            // First make sure there is a JDBC driver present
            Class.forName (driver);

            System.out.println("Start connection");
            // Next make sure to get a Connection object
            java.sql.Connection con = DriverManager.getConnection (url, user, passwd);
            statementSelect = con.createStatement();
			// The fetch size asks the driver to bring rows over in batches of 60; it is a hint the
			// driver may apply or ignore.
			statementSelect.setFetchSize(60);
			// The query runs before the wait below, so the result set is already open while the
			// program sleeps.
			rs = statementSelect.executeQuery("select * from pub.customer");

            System.out.println("connected to database.");
			//wait until file endflagfile1 exists
            while (fexist1.exists() == false)
			{
				// InterruptedException is swallowed, so only the appearance of endflagfile1 ends
				// this wait; the file is polled every two seconds.
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException ex){}
			}
			while (rs.next())
			{
				// Pre-increment makes the first row print as Rows: 1, the second as Rows: 2, and
				// so on.
				System.out.println("Rows: " + ++count);
				// endflagfile2 is checked only after this pause, so up to about two seconds can
				// pass between its creation and the break.
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException ex){}
				//if file endflagfile2 exists then break
				if (fexist2.exists() == true)
					break;
			}
			// Closes the result set before the connection, whether the loop ended at the last row
			// or by the break.
			rs.close();
			con.close();
        }
        catch (java.sql.SQLException e) {

            // SQLException contains all SQL errors.
            // Here we display them.

            SQLException ex = e;
            // Prints each chained SQL error's state, message and vendor code, then a blank line.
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
