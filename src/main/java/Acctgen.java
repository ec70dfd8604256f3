/*
 * Fills pub.acct with generated accounts over a Progress JDBC connection whose port comes from the
 * only command-line argument. It reads ordered customer ids and broker ids through two separate
 * statements, then walks the broker rows and, inside that loop, the customer rows, inserting ten
 * accounts per customer row through one prepared insert. Each account gets a running id, the
 * current customer and broker ids, the type "Personal", a tax payer id built from those three
 * numbers and a random net worth.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

public class Acctgen {

    public static void main(String args[]) {

        String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
        String URL = "jdbc:jdbcprogress:T:localhost:";
        String username = "pub";
        String password = "pub";
        int portNum = 0;
        Random randGen = new Random();
        double netWorth = 0.0;

        Connection con = null;
        Statement st = null;
        Statement st1 = null;
        Statement st2 = null;
        ResultSet rs = null;
        ResultSet custrs = null;
        ResultSet brokrs = null;
        PreparedStatement acctIns = null;

        int officeCount = 0;
        int brokid = 0;
        int custid = 0;
        // Running account number shared by every insert; it is incremented before use, so the
        // first account is 1 and the tenth account of the first customer is 10.
        int acctid = 0;

        if (args.length > 0) {        
            try {
                // Only args[0] is read; a value such as "abc" prints the error and exits with
                // status 1.
                portNum = Integer.parseInt(args[0]);
            }
            catch (NumberFormatException nex) {
                System.out.println("Invalid port specified: " + args[0]);
                System.exit(1);
            }

            try {
                //Register the JDBC driver
                Class.forName(driver);        
                // The port is spliced between the fixed prefix and the database name, so port 5000
                // gives a URL ending in 5000:hydra.
                URL = URL + portNum + ":hydra";        
                con = DriverManager.getConnection(URL, username, password);

                // Create accounts for every customer

                System.out.println("Preparing account insertion statement...");
                acctIns = con.prepareStatement("insert into pub.acct " +
                    "(acctid, custid, brokerid, accttype, taxpayerid, acctnetworth) " +
                    "values (?, ?, ?, ?, ?, ?)");

                System.out.println("Retrieving customer numbers...");
                st1 = con.createStatement();
                custrs = st1.executeQuery("select custid from pub.custinfo order by custid");
                System.out.println("Retrieving broker numbers...");
                st2 = con.createStatement();
                brokrs = st2.executeQuery("select brokerid from pub.brokerinfo order by brokerid");

                while (brokrs.next()) {
                    brokid = brokrs.getInt(1);
                    // Each customer row read here is paired with whichever broker id the outer
                    // loop currently holds in brokid.
                    while (custrs.next()) {
                        custid = custrs.getInt(1);
                        // Create 10 accounts per customer
                        for (int k = 0; k < 10; k++) {
                            acctid ++;
                            // Progress appears on every thousandth account: 1000, 2000 and so on.
                            if (acctid % 1000 == 0) {
                                System.out.println("Created " + acctid + " accounts");
                            }
                            acctIns.setInt(1, acctid);
                            acctIns.setInt(2, custid);
                            acctIns.setInt(3, brokid);
                            acctIns.setString(4, "Personal");
                            acctIns.setInt(5, acctid * custid * brokid);
                            // nextGaussian can be negative, so the absolute value keeps the worth
                            // non-negative: a draw of -0.25 gives 250000.0.
                            netWorth = 1000000 * Math.abs(randGen.nextGaussian());
                            acctIns.setDouble(6, netWorth);
                            acctIns.executeUpdate();
                            con.commit();
                        }
                    }
                }
            }
            catch (SQLException se) {
                // SQL failures are printed but, unlike bad arguments, don't call System.exit, so
                // main simply returns.
                System.out.println("SQLException");
                System.out.println("Exception: " + se.getMessage());
                System.out.println("Error code: " + se.getErrorCode());
            }
            catch(ClassNotFoundException cnfe) {
                System.out.println("ClassNotFoundException");
                System.out.println("Exception: " + cnfe.getMessage());
            }
        }    
        else {
            System.out.println("Invalid number of arguments");
            System.out.println("Program: java Acctgen <port>");
            System.exit(1);
        }
    }    
}
