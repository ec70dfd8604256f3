/*
 * Opens one JDBC connection to an OpenEdge database using the URL, user and password given on the
 * command line, then runs a select over pub.customer on it. It then holds that session by checking
 * every two seconds for a file named endflagfile1 in the working directory, and closes the
 * connection only once the file exists, so another process decides how long the session lasts. An
 * SQL failure prints the state, message and vendor code of every chained exception, and any other
 * exception prints its stack trace.
 */
package jdbc.cacherequest;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

class JCacheRequestTest8a {

    public static void main(String args[]) {
        try {
            String driver="com.ddtek.jdbc.openedge.OpenEdgeDriver";

            // With fewer than three arguments the usage line is printed and the JVM exits with
            // status 1 before any driver is loaded.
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

            // Loading the driver class by name registers it with DriverManager, so the
            // getConnection call below can match the URL to it.
            Class.forName(driver);

            System.out.println("Start connection");

            con = DriverManager.getConnection(url, user, passwd);

            statementSelect = con.createStatement();

            System.out.println("connected to database.");

            // The returned result set is not kept or read; it stays tied to the open statement
            // until the connection is closed.
            statementSelect.executeQuery("select * from pub.customer");

            // Keep the connection open until the end flag file appears.
            while (!fexist1.exists()) {
                try {
                    // An interrupt is swallowed, so the loop goes back to waiting until the flag
                    // file exists.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
            }
            con.close();
        } catch (SQLException e) {
            // Follows getNextException until it returns null, so each error the driver chained
            // onto one failure gets printed.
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
     * Builds len characters, each picked uniformly from a 62-character pool (26 lowercase, 10
     * digits, 26 uppercase); for example, nextInt returning 0 appends 'a'. A len of zero or less
     * gives an empty string, and each concatenation copies the whole string built so far.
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
     * Returns len copies of "a", so 3 gives "aaa"; a len of zero or less returns the empty string.
     */
    private static String makeString(int len) {

        String returnVal = "";

        for (int i = 0; i < len; i++) {
            returnVal = returnVal + "a";
        }

        return returnVal;

    }
}
