/*
 * Inserts 5000 rows of random four-letter stock names and prices into the stock table, connecting
 * on the port given as the only argument. The count rises only after a successful insert. An
 * insert rejected with the one tolerated error code is retried with a new random name, while any
 * other SQL error ends the run before the single commit.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

public class Stockgen
{
    public static void main (String args[])
    {
        String driver    = "com.progress.sql.jdbc.JdbcProgressDriver";
        String URL       = "jdbc:jdbcprogress:T:localhost:";
        String username  = System.getProperty("user.name");
        String password  = "";
        int    portNum   = 0;
        Random randGen   = new Random();

        Connection        con       = null;
        PreparedStatement pst       = null;

        float   stockVal  = (float)0;
        String  stockName = "";
        int     charIdx   = 0;
        String  randomChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int     stockCount= 0;

        if (args.length > 0)
        {
            try
            {
                portNum = Integer.parseInt(args[0]);
            }
            catch (NumberFormatException nex)
            {
                System.out.println("Invalid port specified: " + args[0]);
                System.exit(1);
            }

            try
            {
                Class.forName(driver);
                URL += portNum + ":hydra";
                con = DriverManager.getConnection(URL, username, password);
                // Autocommit off makes all 5000 inserts one transaction, committed after the loop.
                con.setAutoCommit(false);

                pst = con.prepareStatement("insert into pub.stockinfo values (?, ?)");
                while (stockCount < 5000)
                {
                    // Get a random value betwen 0 and 100
                    stockVal = (float)100 * randGen.nextFloat();
                    while (stockVal < 0.01)
                        stockVal = (float)100 * randGen.nextFloat();

                    // Generate a random stockname (4 characters)
                    // TODO: there is obviously potential for some duplicate stocknames
                    stockName = "";
                    for (int j = 0; j < 4; j++)
                    {
                        // Each index is 0 to 25, giving 26^4 = 456976 possible names.
                        charIdx = (int)(randGen.nextFloat() * randomChars.length());
                        stockName += randomChars.charAt(charIdx);
                    }

                    try
                    {
                        pst.setString(1, stockName);
                        pst.setFloat(2, stockVal);

                        // Execute insert
                        pst.execute();
                        // stockCount grows only here, so rejected inserts do not count toward the
                        // 5000.
                        stockCount++;
                        System.out.println ("Inserted " + stockCount + " stock names/prices");
                    }
                    catch (SQLException se)
                    {
                        // Error -10102 is skipped and another name is tried
                        if (se.getErrorCode() != -10102)
                            throw se;
                    }
                }
                con.commit();
            }
            catch (SQLException se)
            {
                System.out.println("SQLException");
                System.out.println("Exception: " + se.getMessage());
                System.out.println("Error code: " + se.getErrorCode());
            }
            catch (ClassNotFoundException cnfe)
            {
                System.out.println("ClassNotFoundException");
                System.out.println("Exception: " + cnfe.getMessage());
            }
        }
        else // print usage when no command line args are supplied
        {
            System.out.println ("Invalid number of arguments");
            System.out.println ("Program: java Stockgen <port>");
            System.exit(1);
        }
    } // -- end of main function
}
