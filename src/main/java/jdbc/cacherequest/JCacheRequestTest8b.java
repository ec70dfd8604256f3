/*
 * Connects to an OpenEdge database through JDBC with the URL, user and password from the command
 * line, and runs a select over pub.state. It then keeps the connection open, polling every two
 * seconds for endflagfile1 in the working directory, and closes the connection when that file
 * appears, so the session's lifetime is set from outside the program. SQL errors are reported one
 * per chained exception with state, message and vendor code; any other exception prints its stack
 * trace.
 */
package jdbc.cacherequest;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

class JCacheRequestTest8b {

    public static void main(String args[]) {
        try {
            String driver="com.ddtek.jdbc.openedge.OpenEdgeDriver";

            // Fewer than three arguments prints the usage line and exits with status 1 before the
            // driver class is touched.
            if (args.length < 3) {
                System.out.println("java ConnectTest <url> <user> <password>");
                System.exit(1);
            }

            String url = args[0];
            String user = args[1];
            String passwd = args[2];

            Connection con;
            String query = null;
            Statement statementSelect = null;
            int connectionCount = 60000;

            File fexist1 = new File("endflagfile1");
            File fexist2 = new File("endflagfile2");

            String statementText = "";

            // Loading the class registers the driver with DriverManager, which the connection call
            // depends on.
            Class.forName(driver);

            System.out.println("Start connection");

            con = DriverManager.getConnection(url, user, passwd);

            statementSelect = con.createStatement();

            System.out.println("connected to database.");

            // The result set is discarded without being read; the query has run, and its statement
            // stays open with the connection.
            statementSelect.executeQuery("select * from pub.state");

            // Keep the connection open until the end flag file appears.
            while (!fexist1.exists()) {
                try {
                    // Swallowing an interrupt keeps the wait going; only the flag file ends it.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
            }
            con.close();
        } catch (SQLException e) {
            // Prints each exception in the driver's chain in turn, stopping when getNextException
            // returns null.
            for (SQLException ex = e; ex != null; ex = ex
                    .getNextException()) {
                System.out.println("SQLState: "
                        + ex.getSQLState());
                System.out.println("Message:  "
                        + ex.getMessage());
                System.out.println("VendorCode:   "
                        + ex.getErrorCode());
                System.out.println("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends len characters, each chosen by nextInt(62) from the lowercase, digit and uppercase
     * pool; index 36, for instance, yields 'A'. Zero or negative len returns the empty string.
     */
    private static String makeRandomString(int len) {

        Random randomGen = new Random();

        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789"
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";

        for (int i = 0; i < len; i++) {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal = returnVal + randomChars.charAt(stridx);
        }

        return returnVal;
    }

    /**
     * Produces len repeated "a" characters, for example "aa" for 2, and the empty string when len
     * is not positive.
     */
    private static String makeString(int len) {

        String returnVal = "";

        for (int i = 0; i < len; i++) {
            returnVal = returnVal + "a";
        }

        return returnVal;

    }
}
