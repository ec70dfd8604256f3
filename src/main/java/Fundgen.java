/*
 * Fills a fund holdings table with random data. It connects on the port given as the only argument
 * and loads every stock symbol and price into two parallel arrays. For each fund symbol it then
 * inserts 100 holdings of distinct, randomly picked stocks, each with a random share count. Each
 * candidate pair is looked up first and skipped if already present. All inserts share one
 * transaction committed at the end, so an SQL error anywhere stops the run before that commit.
 */
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

public class Fundgen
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
        Statement         st        = null;
        Statement         fundSt    = null;
        PreparedStatement insPst    = null;
        PreparedStatement selPst    = null;
        ResultSet         rs        = null;
        ResultSet         fundRs    = null;

        BigDecimal        stockVal  = new BigDecimal(0.0);
        BigDecimal        sharesHeld= new BigDecimal(0.0);
        String            stockName = "";
        String            fundSym   = "";
        // The arrays hold 5000 entries, the number of rows Stockgen inserts into the same table,
        // so that table must have at most 5000 rows.
        String[]          stockSyms = new String [5000];
        BigDecimal[]      stockPrices=new BigDecimal [5000];
        int               stockIdx  = 0;
        int               stockCount= 0;
        int               insertCount = 0;
        boolean           stockAlreadyOwned = false;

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
                // Port 5000, for example, turns the base URL into one ending in :localhost:5000
                // followed by the database name.
                URL += portNum + ":hydra";
                con = DriverManager.getConnection(URL, username, password);
                // Autocommit off keeps every insert in one transaction until the commit after the
                // fund loop.
                con.setAutoCommit(false);

                // Load up all the stock symbols with the prices
                st = con.createStatement();
                rs = st.executeQuery ("select stocksym, stockprice from pub.stockinfo " +
                                      "order by stocksym asc");
                stockIdx = 0;
                System.out.println("Loading stock information...");
                while (rs.next())
                {
                    stockSyms[stockIdx]   = rs.getString(1);
                    stockPrices[stockIdx] = rs.getBigDecimal(2);
                    stockIdx++;
                }
                rs.close();
                // stockCount is the number of rows read and the exclusive upper bound for the
                // random picks below.
                stockCount = stockIdx;

                // Get the fund-holdings information in a loop
                fundSt  = con.createStatement();
                insPst  = con.prepareStatement("insert into pub.mutualfundassets " +
                                               "values (?, ?, ?)");
                selPst  = con.prepareStatement("select * from pub.mutualfundassets " +
                                               "where fundsym = ? and stocksym = ?");

                fundRs  = fundSt.executeQuery("select fundsym from " +
                                              "pub.mutualfundinfo order by fundsym " +
                                              "asc");
                while (fundRs.next())
                {
                    fundSym     = fundRs.getString(1);

                    System.out.println ("Adding funds for fund " + fundSym);
                    insertCount = 0;
                    // Only successful inserts are counted, so the loop ends after 100 new stocks
                    // per fund and needs at least 100 loaded stocks the fund does not yet hold.
                    while (insertCount < 100)
                    {
                        // Take a random stock of those loaded
                        stockIdx = (int)(randGen.nextFloat() * stockCount);
                        stockName = stockSyms[stockIdx];
                        stockVal  = stockPrices[stockIdx];

                        // Check if the stock was already selected
                        selPst.setString(1, fundSym);
                        selPst.setString(2, stockName);
                        stockAlreadyOwned = false;
                        // The lookup runs on the same connection, so it also sees rows inserted
                        // earlier in this uncommitted transaction, which keeps a fund's picks
                        // distinct.
                        rs = selPst.executeQuery();
                        if (rs.next())
                            stockAlreadyOwned = true;
                        rs.close();

                        if (!stockAlreadyOwned)
                        {
                            // Insert a new row in mutualfundassets for the fund & stock
                            // combination
                            sharesHeld = new BigDecimal((double)100000 * randGen.nextDouble());
                            insPst.setString(1, fundSym);
                            insPst.setString(2, stockName);
                            insPst.setBigDecimal(3, sharesHeld);

                            // Execute insert
                            insPst.executeUpdate();
                            insertCount++;
                        }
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
            System.out.println ("Program: java Fundgen <port>");
            System.exit(1);
        }
    } // -- end of main function
}
