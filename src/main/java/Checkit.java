/*
 * Checks generated holdings by counting pub.acctassets rows for each account id from 1 to
 * 2,500,000 with one prepared count query, printing every account whose count isn't 25 and a
 * progress line every thousand accounts. Only the port argument is read; the range is fixed in the
 * loop.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Checkit {

    public static void main(String[] args) {

        String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
        String URL = "jdbc:jdbcprogress:T:localhost:";
        String username = "pub";
        String password = "pub";

        int portNum = 0;
        int assetCount = 0;

        Connection con = null;
        ResultSet rs = null;
        PreparedStatement assetCheckPst = null;

        if (args.length > 0) {        
            try {
                portNum = Integer.parseInt(args[0]);
            }
            catch (NumberFormatException nex) {
                System.out.println("Invalid port specified: " + args[0]);
                System.exit(1);
            }

            try {
                //Register the JDBC driver
                Class.forName(driver);        
                URL = URL + portNum + ":hydra";        
                con = DriverManager.getConnection(URL, username, password);

                assetCheckPst = con.prepareStatement("select count(*) from pub.acctassets where acctid = ?");

                // The bound is exclusive, so ids 1 through 2500000 are checked whether or not
                // pub.acct holds them; an absent account reports 0.
                for (int i = 1; i < 2500001; i ++) {
                    assetCheckPst.setInt(1, i);
                    rs = assetCheckPst.executeQuery();
                    // count(*) always yields exactly one row, so next() is called without checking
                    // its result.
                    rs.next();
                    assetCount = rs.getInt(1);
                    rs.close();

                    // Any other count is printed, including ones above 25 such as 26, under the
                    // same wording.
                    if (assetCount != 25) {
                        System.out.println("Account " + i + " only has " + assetCount + " assets");
                    }
                    if (i % 1000 == 0) {
                        System.out.println("Processed " + i + " accounts");
                    }
                }
                con.commit();
                con.close();
                System.exit(0);
            }
            catch (SQLException ex) {
                System.out.println("SQL Exception caught");
                System.out.println("SQLState:   " + ex.getSQLState());
                System.out.println("Message:    " + ex.getMessage());
                System.out.println("Error code: " + ex.getErrorCode());
                // The first SQL failure ends the check with status 1, leaving later accounts
                // unchecked.
                System.exit(1);
            }
            catch (ClassNotFoundException cnfe) {
                // No exit call here, so main returns normally.
                System.out.println("ClassNotFoundException");
            }
        }
        else {
            System.out.println("Invalid number of arguments");
            System.out.println("Program: java Checkit <port> <start> <end>");
            System.exit(1);
        }
    }
}
