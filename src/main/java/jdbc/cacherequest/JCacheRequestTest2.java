/*
 * Opens one connection with the hard-coded driver and repeatedly inserts rows into PUB.T1 whose
 * second column is a run of 'a' characters. Passes alternate between lengths 1 to 200 and 200 down
 * to 1. Passes continue until a file named endflagfile appears in the working directory; the
 * program never creates it, so it must appear from outside. SQL errors are printed link by link
 * from the exception chain.
 */
package jdbc.cacherequest;

import java.sql.DriverManager;
import java.sql.SQLException;

// ----------------------------------------------------------
// This test connects to Data Server and inserts records
// Enter your URL, username, and password from the command line.
// ----------------------------------------------------------
class JCacheRequestTest2 {
    public static void main (String args[]) {
        try {
            // With fewer than three arguments the program exits; System.exit does not return, so
            // the finally marker is not printed in that case.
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
			int len = 1;
			int count = 0;
			int i = 0;

            // First make sure there is a JDBC driver present
            Class.forName (driver);

            System.out.println("Start connection");
            // Next make sure to get a Connection object
            java.sql.Connection con = DriverManager.getConnection (url, user, passwd);
            // The connection keeps JDBC's default auto-commit mode, so each executeUpdate below
            // commits its own row.
            statementInsert = con.createStatement();

            System.out.println("connected to database.");
            // The flag file is checked only between passes, so once a pass starts all 200 inserts
            // are attempted before the file is checked again.
            while (fexist.exists() == false)
			{
				count++;
				// count is 1 on the first pass, which is odd, so the first pass uses ascending
				// lengths and every even pass descends.
				if (count % 2 == 0)
				{
					for (int j = 200; j > 0; j--) {
						len = j;
						// ++i gives the id before the row is built; starting from i = 0, the first
						// pass writes ids 1 to 200.
						statementText = "insert into " + table + " values (" + ++i + ",'" + makeString(len) + "')";
						statementInsert.executeUpdate(statementText);
						System.out.println("\n\nThe strings length: " + len);
					}
				}
				else
				{
					for (int j = 1; j <= 200; j++) {
						len = j;
						statementText = "insert into " + table + " values (" + ++i + ",'" + makeString(len) + "')";
						statementInsert.executeUpdate(statementText);
						System.out.println("\n\nThe strings length: " + len);
					}
				}
				// This extra increment skips one id between passes: after the first pass i becomes
				// 201, so the second pass writes ids 202 to 401.
				i++;
			}
			con.close();
        }
        catch (java.sql.SQLException e) {

            // SQLException contains all SQL errors.
            // Here we display them.

            SQLException ex = e;
            // Follows getNextException so every chained SQL error is printed, each followed by a
            // blank line.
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
		finally{
		// Runs after a normal finish or after either catch block.
		System.out.println("@ProgressTest:finally");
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
     * Builds a string of len 'a' characters by repeated concatenation; makeString(3) returns
     * "aaa", and a len of 0 or less yields an empty string.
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
