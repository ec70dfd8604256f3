/*
 * Inserts a single row into PUB.T1 with id 1 and a 300-character run of 'a'. It then keeps the
 * connection open, polling every two seconds for a file named endflagfile before closing. The
 * program never creates that file, so the run lasts until something outside it does. SQL errors
 * are printed link by link from the exception chain.
 */
package jdbc.cacherequest;

import java.sql.DriverManager;
import java.sql.SQLException;

// ----------------------------------------------------------
// This test connects to Data Server and inserts one record
// Enter your URL, username, and password from the command line.
// ----------------------------------------------------------
class JCacheRequestTest4 {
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
            java.sql.Statement statementInsert = null;
            int connectionCount = 60000;
            java.io.File fexist = new java.io.File("endflagfile");
            String statementText = "";
			String table = "PUB.T1";
			int len = 300;
			int i = 1;

            // First make sure there is a JDBC driver present
            Class.forName (driver);

            System.out.println("Start connection");
            // Next make sure to get a Connection object
            java.sql.Connection con = DriverManager.getConnection (url, user, passwd);
            // Auto-commit stays at JDBC's default of on, so the insert below is committed when
            // executeUpdate returns, before the wait starts.
            statementInsert = con.createStatement();

            System.out.println("connected to database.");

			// With i = 1 and len = 300, the statement becomes insert into PUB.T1 values (1,'aaa…')
			// with 300 a's between the quotes.
			statementText = "insert into " + table + " values (" + i + ",'" + makeString(len) + "')";
			statementInsert.executeUpdate(statementText);
			//wait until file endflagfile exists
            while (fexist.exists() == false)
			{
				// Interruptions are ignored, so the wait ends only once endflagfile exists.
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException ex){}
			}
			// Reached only after the flag file has appeared, or skipped if the insert threw.
			con.close();
        }
        catch (java.sql.SQLException e) {

            // SQLException contains all SQL errors.
            // Here we display them.

            SQLException ex = e;
            // Walks the chain of SQL errors, printing state, message and vendor code for each,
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

    /**
     * Returns len copies of 'a'; for len 300 that is the value inserted above, and a len of 0 or
     * less yields an empty string.
     */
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
