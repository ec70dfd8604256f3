/*
 * Gives each account in a half-open id range 25 distinct holdings in pub.acctassets. It first
 * loads every stock, commodity, currency, metal, fund and bond symbol into fixed-size arrays, then
 * walks the matching pub.acct rows in id order. For each account it keeps drawing a random
 * category and symbol, checks with a select whether the account already holds that symbol, and
 * inserts only new ones until 25 rows were added. Auto-commit is off, and each account's rows are
 * committed together once its loop ends. A SQL failure rolls back the current account, prints the
 * process id and range, and exits with status 1.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

public class Assetgen {

    public static void main(String args[]) {

        String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
        String URL = "jdbc:jdbcprogress:T:localhost:";
        String username = "pub";
        String password = "pub";
        int portNum = 0;
        // startAcctNum is inclusive and endAcctNum exclusive in the account query; procID is used
        // only to tag printed lines.
        int startAcctNum = 0;
        int endAcctNum = 0;
        int procID = 0;
        Random randGen = new Random();
        int insertCount = 0;
        int acctID = 0;
        double equitySelected = 0.0;

        Connection con = null;
        Statement st = null;
        Statement acctSt = null;
        ResultSet rs = null;
        ResultSet acctRs = null;
        PreparedStatement stockInsPst = null;
        PreparedStatement stockSelPst = null;
        PreparedStatement commodityInsPst = null;
        PreparedStatement commoditySelPst = null;
        PreparedStatement currencyInsPst = null;
        PreparedStatement currencySelPst = null;
        PreparedStatement metalInsPst = null;
        PreparedStatement metalSelPst = null;
        PreparedStatement fundInsPst = null;
        PreparedStatement fundSelPst = null;
        PreparedStatement bondInsPst = null;
        PreparedStatement bondSelPst = null;

        // Capacities are fixed: the info tables must hold at most 5000 stocks, 500 commodities, 50
        // currencies, 50 metals, 500 funds and 500 bonds, or a loading loop runs past its array.
        String stockSyms[] = new String[5000];
        String commoditySyms[] = new String[500];
        String currencySyms[] = new String[50];
        String metalSyms[] = new String[50];
        String fundSyms[] = new String[500];
        String bondSyms[] = new String[500];

        int equityIdx = 0;
        int stockCount = 0;
        int currencyCount = 0;
        int commodityCount = 0;
        int metalCount = 0;
        int fundCount = 0;
        int bondCount = 0;
        String equitySym = "";
        float equitiesOwned = 0;
        // Each flag is reset to false just before its select, so a result from an earlier draw
        // can't carry into the next decision.
        boolean stockAlreadyOwned = false;
        boolean commodityAlreadyOwned = false;
        boolean currencyAlreadyOwned = false;
        boolean metalAlreadyOwned = false;
        boolean fundAlreadyOwned = false;
        boolean bondAlreadyOwned = false;

        // Four arguments are needed in order: port, process id, first account id and end account
        // id; a non-numeric value in any position exits with status 1.
        if (args.length > 3) {        
            try {
                portNum = Integer.parseInt(args[0]);
                procID = Integer.parseInt(args[1]);
                startAcctNum = Integer.parseInt(args[2]);
                endAcctNum = Integer.parseInt(args[3]);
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
                // With auto-commit off, rows stay pending until the commit after each account, so
                // a failure can roll back a partly filled account.
                con.setAutoCommit(false);

                // Load all stock symbols
                st = con.createStatement();
                // Symbols are read once up front so the per-asset loop draws from memory instead
                // of querying the info tables for each pick.
                rs = st.executeQuery("select stocksym from pub.stockinfo order by stocksym asc");
                equityIdx = 0;
                while (rs.next()) {

                    // equityIdx serves as the fill position and, after the loop, as the number of
                    // rows read.
                    stockSyms[equityIdx ++] = rs.getString(1);
                }
                // The row count, not the array length, bounds the random index, so the unfilled
                // null slots past it are never chosen; 3000 loaded stocks give indices 0 to 2999.
                stockCount = equityIdx;
                rs.close();

                // Load all commodity symbols
                rs = st.executeQuery("select commoditysym from pub.commodityinfo order by commoditysym asc");
                equityIdx = 0;
                while (rs.next()) {

                    commoditySyms[equityIdx ++] = rs.getString(1);
                }
                commodityCount = equityIdx;
                rs.close();

                // Load all currency symbols
                rs = st.executeQuery("select currencysym from pub.currencyinfo order by currencysym asc");
                equityIdx = 0;
                while (rs.next()) {

                    currencySyms[equityIdx ++] = rs.getString(1);
                }
                currencyCount = equityIdx;
                rs.close();

                // Load all metal symbols
                rs = st.executeQuery("select metalsym from pub.metalinfo order by metalsym asc");
                equityIdx = 0;
                while (rs.next()) {

                    metalSyms[equityIdx ++] = rs.getString(1);
                }
                metalCount = equityIdx;
                rs.close();

                // Load all fund symbols
                rs = st.executeQuery("select fundsym from pub.mutualfundinfo order by fundsym asc");
                equityIdx = 0;
                while (rs.next()) {

                    fundSyms[equityIdx ++] = rs.getString(1);
                }
                fundCount = equityIdx;
                rs.close();

                // Load all bond symbols
                rs = st.executeQuery("select bondsym from pub.bondinfo order by bondsym asc");
                equityIdx = 0;
                while (rs.next()) {

                    bondSyms[equityIdx ++] = rs.getString(1);
                }
                bondCount = equityIdx;
                rs.close();

                // The account cursor gets its own statement, so it stays open while rs is
                // reassigned to the per-asset selects below.
                acctSt = con.createStatement();

                // Prepare the select and insert statements
                stockInsPst = con.prepareStatement("insert into pub.acctassets " +
                    "(acctid, stocksym, sharesheld) " +
                    "values (?, ?, ?)");

                // Each select tests whether the account already has a row for one symbol in that
                // category's own symbol column; any returned row means the symbol is held.
                stockSelPst = con.prepareStatement("select stocksym from pub.acctassets " +
                    "where acctid = ? and stocksym = ?");

                // Every category inserts into the same pub.acctassets table but fills only acctid
                // plus its own symbol and quantity columns.
                commodityInsPst = con.prepareStatement("insert into pub.acctassets " +
                    "(acctid, commoditysym, commodityheld) " +
                    "values (?, ?, ?)");

                commoditySelPst = con.prepareStatement("select commoditysym from pub.acctassets " +
                    "where acctid = ? and commoditysym = ?");

                currencyInsPst = con.prepareStatement("insert into pub.acctassets " +
                    "(acctid, currencysym, currencyheld) " +
                    "values (?, ?, ?)");

                currencySelPst = con.prepareStatement("select currencysym from pub.acctassets " +
                    "where acctid = ? and currencysym = ?");

                metalInsPst = con.prepareStatement("insert into pub.acctassets " +
                    "(acctid, metalsym, metalsheld) " +
                    "values (?, ?, ?)");

                metalSelPst = con.prepareStatement("select metalsym from pub.acctassets " +
                    "where acctid = ? and metalsym = ?");

                fundInsPst = con.prepareStatement("insert into pub.acctassets " +
                    "(acctid, fundsym, fundsheld) " +
                    "values (?, ?, ?)");

                fundSelPst = con.prepareStatement("select fundsym from pub.acctassets " +
                    "where acctid = ? and fundsym = ?");

                bondInsPst = con.prepareStatement("insert into pub.acctassets " +
                    "(acctid, bondsym, bondsheld) " +
                    "values (?, ?, ?)");

                bondSelPst = con.prepareStatement("select bondsym from pub.acctassets " +
                    "where acctid = ? and bondsym = ?");

                // Load the account ids from the ACCT table
                acctRs = acctSt.executeQuery("select acctid from pub.acct " +
                    "where acctid >= " + startAcctNum + " and acctid < " + endAcctNum + " order by acctid asc");

                // Accounts are processed one at a time in id order, and this cursor stays open
                // across all of their inserts.
                while (acctRs.next()) {
                    acctID = acctRs.getInt(1);
                    System.out.println("Process " + procID + " Adding assets for account " + acctID);
                    // The insert counter restarts for every account; only rows this run inserts
                    // count toward 25.
                    insertCount = 0;

                    // Duplicate picks and picks from an empty category add nothing, so the loop
                    // keeps drawing; it ends only if at least 25 symbols the account doesn't yet
                    // hold are available. Rows left by an earlier run count as held but not as
                    // inserts, so rerunning a range adds 25 more per account.
                    while (insertCount < 25) {   //This is the number of assets for each account

                        // One uniform draw picks the category: below .75 is stock (75%), then
                        // currency 3%, commodity 8%, metal 3%, bond 8% and fund 3%; a draw of .80
                        // lands in commodity.
                        equitySelected = randGen.nextFloat();
                        if (equitySelected < .75 && stockCount > 0) {
                    
                            // nextFloat is below 1, so the index stays below the number of loaded symbols.
                            equityIdx = (int)(randGen.nextFloat() * stockCount);
                            // equitySym and equitiesOwned are shared across all branches; each
                            // branch sets both before using them.
                            equitySym = stockSyms[equityIdx];
                            // Quantity is uniform in [0, 1000) and clamped to at least 10: a draw
                            // of 0.004 gives 4.0, raised to 10.0.
                            equitiesOwned = 1000.0f * randGen.nextFloat();
                            if (equitiesOwned < 10.0f) {
                                equitiesOwned = 10.0f;
                            }
                            stockSelPst.setInt(1, acctID);
                            stockSelPst.setString(2, equitySym);
                            stockAlreadyOwned = false;
                            // The select runs in the same transaction as this account's pending
                            // inserts, so a symbol inserted earlier in this loop is already seen
                            // as held.
                            rs = stockSelPst.executeQuery();
                            if (rs.next()) {
                                stockAlreadyOwned = true;
                            }
                            rs.close();
                            if (!stockAlreadyOwned) {
                                stockInsPst.setInt(1, acctID);
                                stockInsPst.setString(2, equitySym);
                                stockInsPst.setFloat(3, equitiesOwned);
                                stockInsPst.executeUpdate();
                                // The counter grows only after a real insert, so a symbol already
                                // held costs a draw without counting.
                                insertCount ++;
                            }
                    
                        }
                        // The ranges do not overlap, so at most one branch runs for each draw.
                        if (equitySelected >= .75 && equitySelected < .78 && currencyCount > 0) {
                    
                            // Index range covers only the loaded currency slots.
                            equityIdx = (int)(randGen.nextFloat() * currencyCount);
                            // Currency has 3% of draws; with 50 loaded currencies, a second draw
                            // of 0.1 gives index 5.
                            equitySym = currencySyms[equityIdx];
                            equitiesOwned = 1000.0f * randGen.nextFloat();
                            if (equitiesOwned < 10.0f) {
                                equitiesOwned = 10.0f;
                            }
                            currencySelPst.setInt(1, acctID);
                            currencySelPst.setString(2, equitySym);
                            currencyAlreadyOwned = false;
                            rs = currencySelPst.executeQuery();
                            if (rs.next()) {
                                currencyAlreadyOwned = true;
                            }
                            rs.close();
                            // Currency rows set only currencysym and currencyheld besides acctid,
                            // leaving the other categories' columns out of the insert.
                            if (!currencyAlreadyOwned) {
                                currencyInsPst.setInt(1, acctID);
                                currencyInsPst.setString(2, equitySym);
                                currencyInsPst.setFloat(3, equitiesOwned);
                                currencyInsPst.executeUpdate();
                                insertCount ++;
                            }
                    
                        }
                        if (equitySelected >= .78 && equitySelected < .86 && commodityCount > 0) {
                    
                            // Any of the loaded commodity symbols can be chosen.
                            equityIdx = (int)(randGen.nextFloat() * commodityCount);
                            // Commodities take the 8% band from .78 up to .86; with 500 loaded, a
                            // second draw of 0.5 picks index 250.
                            equitySym = commoditySyms[equityIdx];
                            equitiesOwned = 1000.0f * randGen.nextFloat();
                            if (equitiesOwned < 10.0f) {
                                equitiesOwned = 10.0f;
                            }
                            commoditySelPst.setInt(1, acctID);
                            commoditySelPst.setString(2, equitySym);
                            commodityAlreadyOwned = false;
                            rs = commoditySelPst.executeQuery();
                            if (rs.next()) {
                                commodityAlreadyOwned = true;
                            }
                            rs.close();
                            if (!commodityAlreadyOwned) {
                                commodityInsPst.setInt(1, acctID);
                                commodityInsPst.setString(2, equitySym);
                                commodityInsPst.setFloat(3, equitiesOwned);
                                commodityInsPst.executeUpdate();
                                insertCount ++;
                            }
                    
                        }
                        if (equitySelected >= .86 && equitySelected < .89 && metalCount > 0) {
                    
                            // With metalCount 50, a second draw of 0.999 gives (int)49.95 = 49,
                            // the last loaded metal.
                            equityIdx = (int)(randGen.nextFloat() * metalCount);
                            equitySym = metalSyms[equityIdx];
                            equitiesOwned = 1000.0f * randGen.nextFloat();
                            if (equitiesOwned < 10.0f) {
                                equitiesOwned = 10.0f;
                            }
                            metalSelPst.setInt(1, acctID);
                            metalSelPst.setString(2, equitySym);
                            metalAlreadyOwned = false;
                            rs = metalSelPst.executeQuery();
                            if (rs.next()) {
                                metalAlreadyOwned = true;
                            }
                            rs.close();
                            if (!metalAlreadyOwned) {
                                metalInsPst.setInt(1, acctID);
                                metalInsPst.setString(2, equitySym);
                                metalInsPst.setFloat(3, equitiesOwned);
                                metalInsPst.executeUpdate();
                                insertCount ++;
                            }
                    
                        }
                        // Bonds take the 8% band from .89 up to .97.
                        if (equitySelected >= .89 && equitySelected < .97 && bondCount > 0) {
                    
                            // Any of the loaded bond symbols can be chosen.
                            equityIdx = (int)(randGen.nextFloat() * bondCount);
                            equitySym = bondSyms[equityIdx];
                            equitiesOwned = 1000.0f * randGen.nextFloat();
                            if (equitiesOwned < 10.0f) {
                                equitiesOwned = 10.0f;
                            }
                            bondSelPst.setInt(1, acctID);
                            bondSelPst.setString(2, equitySym);
                            bondAlreadyOwned = false;
                            rs = bondSelPst.executeQuery();
                            if (rs.next()) {
                                bondAlreadyOwned = true;
                            }
                            rs.close();
                            if (!bondAlreadyOwned) {
                                bondInsPst.setInt(1, acctID);
                                bondInsPst.setString(2, equitySym);
                                bondInsPst.setFloat(3, equitiesOwned);
                                bondInsPst.executeUpdate();
                                insertCount ++;
                            }
                    
                        }
                        // The < 1.0 test always holds because nextFloat stays below 1, so funds
                        // get every draw from .97 on, 3% of them.
                        if (equitySelected >= .97 && equitySelected < 1.0 && fundCount > 0) {
                    
                            // Any of the loaded fund symbols can be chosen.
                            equityIdx = (int)(randGen.nextFloat() * fundCount);
                            equitySym = fundSyms[equityIdx];
                            equitiesOwned = 1000.0f * randGen.nextFloat();
                            if (equitiesOwned < 10.0f) {
                                equitiesOwned = 10.0f;
                            }
                            fundSelPst.setInt(1, acctID);
                            fundSelPst.setString(2, equitySym);
                            fundAlreadyOwned = false;
                            rs = fundSelPst.executeQuery();
                            if (rs.next()) {
                                fundAlreadyOwned = true;
                            }
                            rs.close();
                            if (!fundAlreadyOwned) {
                                fundInsPst.setInt(1, acctID);
                                fundInsPst.setString(2, equitySym);
                                fundInsPst.setFloat(3, equitiesOwned);
                                fundInsPst.executeUpdate();
                                insertCount ++;
                            }
                    
                        }
                    }
                    // Committing here makes each account's 25 rows durable together, before the
                    // next account starts.
                    con.commit();
                }
                con.commit();
                System.out.println("Process " + procID + " Completed asset creation for accounts " + 
                    startAcctNum + " to " + endAcctNum);
                // Status 0 marks a completed range.
                System.exit(0);
            }
            catch (SQLException se) {
                // On failure the process id and range are printed so the range can be rerun; the
                // exit status is 1.
                System.out.println("Process " + procID + " Failed asset creation for accounts " + 
                    startAcctNum + " to " + endAcctNum);
                System.out.println("Process " + procID + " Exception: " + se.getMessage());
                System.out.println("Process " + procID + " Error code: " + se.getErrorCode());
                se.printStackTrace();
                // Rollback discards only the account being filled; accounts committed earlier in
                // the range stay, and rerunning the range adds 25 more rows to each of them.
                try {
                    if (con != null) {
                        con.rollback();
                    }
                }
                catch (SQLException re) {
                }
                // Status 1 is returned even when the rollback itself fails, since that failure is
                // silently dropped.
                System.exit(1);
            }
            catch(ClassNotFoundException cnfe) {
                // Without a System.exit call here, main returns normally after printing.
                System.out.println("ClassNotFoundException");
            }
        }    
        else {
            System.out.println("Invalid number of arguments");
            System.out.println("Program: java Assetgen <port> <start> <end>");
            System.exit(1);
        }
    }    
}
