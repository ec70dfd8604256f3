/*
 * Produces a paged customer net-worth report for a range of customer IDs by reading customer,
 * account and holding rows over JDBC and pricing each holding. run reads its parameters from
 * argList and checks them. It then opens either a direct driver connection or a pooled one,
 * depending on threadPoolFlag, and joins the shared syncPoint. For each customer ID in the range
 * it sums, over that customer's accounts, each holding's quantity times the price read from the
 * matching price table, and writes one fixed-width line to the report file, with a page header
 * before the first line of each page. Failures are written to stdout and the thread log, tagged
 * with the phase that was running.
 */
package jdbc.hydra;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.naming.NamingException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class JCustNetWorthReportLS extends ThreadParent {
    
    /**
     * Start value for every running total; BigDecimal is immutable, so each add returns a new
     * value and this shared constant itself is never changed.
     */
    public static final java.math.BigDecimal ZERO = new java.math.BigDecimal(0.0);
    /**
     * Static, so every running instance of this class uses the same point: each thread joins it
     * once after connecting and calls rendezvous once per customer line.
     */
    public static Rendezvous syncPoint = new Rendezvous();
    /**
     * Page length counted from the two heading lines onward; with linesPrinted reset to 2 at each
     * header, 58 customer lines fit on a page before the next header is due.
     */
    public static final int LINESPERPAGE = 60;
    /**
     * Appended to the customer ID, which is then cut to 10 characters, so the ID is left-justified
     * in a 10-character column.
     */
    public static final String TENSPACES = "          ";
    /**
     * Prepended to the formatted net worth so that taking the last 20 characters right-aligns the
     * amount.
     */
    public static final String TWENTYSPACES = "                    ";
    /**
     * Appended to the customer name, which is then cut to 30 characters.
     */
    public static final String THIRTYSPACES = "                              ";
    /**
     * Currency format for the default locale; not static, so each instance has its own formatter,
     * since NumberFormat instances are not synchronized.
     */
    public final java.text.NumberFormat decFormat = java.text.NumberFormat.getCurrencyInstance();
    public static final int SMALLGCSLEEPTIME = 5000;
    
    /**
     * Runs the whole report in one pass; it returns early, before opening a connection or file,
     * when a number can't be parsed, a mandatory parameter is empty, or the range is reversed.
     */
    public void run () {
        
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String startRangeText = null;
        String endRangeText = null;
        String rptFileName = null;
        PrintWriter rptFile = null;
        java.io.FileOutputStream fileOut = null;
        // Starts true so that the first customer line is preceded by a page header.
        boolean headerNeeded = true;
        String outStr = null;
        // Counts heading and detail lines on the current page and is compared against
        // LINESPERPAGE.
        int linesPrinted = 0;
        int pageCounter = 0;
        java.sql.Connection con = null;
        java.sql.ResultSet custRs = null;
        java.sql.ResultSet acctRs = null;
        java.sql.ResultSet acctAssetRs = null;
        java.sql.ResultSet equityRs = null;
        java.sql.PreparedStatement selectCustStmt = null;
        java.sql.PreparedStatement selectAcctStmt = null;
        java.sql.PreparedStatement selectAcctAssetStmt = null;
        
        // used for price lookup by the various asset symbols
        java.sql.PreparedStatement stockPricePst = null;
        java.sql.PreparedStatement bondPricePst = null;
        java.sql.PreparedStatement fundPricePst = null;
        java.sql.PreparedStatement currencyPricePst = null;
        java.sql.PreparedStatement commodityPricePst = null;
        java.sql.PreparedStatement metalPricePst = null;
        
        // other local variables
        Common myCommon = new Common();
        // Used only to log heap in use after each customer when debug logging is on.
        Runtime rt = Runtime.getRuntime();
        AlarmClock alarmClock = new AlarmClock();
        String parmTranslated = null;
        int startRange = 0;
        int endRange = 0;
        int custNum = 0;
        int custCount = 0;
        int acctNum = 0;
        int acctCount = 0;
        int acctAssetCount = 0;
        String custName = null;
        String custNumText = null;
        String custNetWorthText = null;
        String phase = null;
        
        // used during asset lookup
        String stockSym = null;
        String bondSym = null;
        String fundSym = null;
        String currencySym = null;
        String commoditySym = null;
        String metalSym = null;
        // The totals start at ZERO and are reassigned from add results, since BigDecimal values
        // are never changed in place.
        java.math.BigDecimal custNetWorth = ZERO;
        java.math.BigDecimal acctNetWorth = ZERO;
        java.math.BigDecimal equityPrice = ZERO;
        java.math.BigDecimal equityCount = ZERO;
        
        // retrieve our arguments and convert the numeric ones to int
        username = (String)argList.get("$username");
        password = (String)argList.get("$password");
        dbname = (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service = (String)argList.get("$service");
        // A missing startrange or endrange key leaves that bound at 0, and the later check rejects
        // the range only when both bounds are 0.
        startRangeText = (String)argList.get("startrange");
        endRangeText = (String)argList.get("endrange");
        rptFileName = (String)argList.get("reportfile");
        try {
        // parmTranslated is set before each parse so that the catch can name the failing
        // parameter; for example, endrange=abc logs "Unable to translate endrange value".
        parmTranslated = "startrange";
        if (startRangeText != null) {
            startRange = Integer.parseInt(startRangeText);
        }
        parmTranslated = "endrange";
        if (endRangeText != null) {
            endRange = Integer.parseInt(endRangeText);
        }
        } catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }
        
        // validate mandatory parameters
        if (threadPoolFlag == false) {
            if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
                (startRange == 0 && endRange == 0)) {
                // Each missing item is appended, so one message lists all of them, for example "
                // dbname startrange endrange".
                String errorString = "JCustNetWorthReportLS - missing parameters:";
                if (username.equals("")) errorString = errorString + " username";
                if (dbname.equals("")) errorString = errorString + " dbname";
                if (hostname.equals("")) errorString = errorString + " hostname";
                if (service.equals("")) errorString = errorString + " service";
                if (startRange == 0 && endRange == 0) errorString = errorString + " startrange endrange";
                System.out.println(errorString);
                logMessage(errorString);
                return;
            }
        } else {
            if (dbname.equals("") || (startRange == 0 && endRange == 0)) {
                String errorString = "JCustNetWorthReportLS - missing parameters:";
                if (dbname.equals("")) errorString = errorString + " dbname";
                if (startRange == 0 && endRange == 0) errorString = errorString + " startrange endrange";
                System.out.println(errorString);
                logMessage(errorString);
                return;
            }
        }
        
        // verify that existing range is valid
        if (startRange > endRange) {
            System.out.println("JCustNetWorthReportLS - startrange '" + startRange + "' is less than endrange '" + endRange + "'");
            return;
        }
        
        try {
            // open a connection based upon the parameters setup by the invoker
            // Get a Connection object and set the autocommit feature
            if (threadPoolFlag == false) {
                String driver = "com.isocra.livestore.api.factories.Driver";
                String URL = "jdbc:livestore:file:/usr2/91d07/fcs/wrk/hydra/hydra.xml";
                // get a connection to the server using standard jdbc connect string
                Class.forName (driver);
                // phase names the current step and is printed by the catch blocks below when a
                // failure occurs.
                phase = " connection";
                con = java.sql.DriverManager.getConnection(URL, username, password);
            } else {
                try {
                    // A failed pool lookup ends the thread here, before it joins syncPoint.
                    con = myCommon.getPooledConnection(dbname);
                } catch (NamingException e) {
                    System.out.println("ConnectionPoolDataSource lookup failed");
                    logMessage("ConnectionPoolDataSource lookup failed");
                    return;
                }
            }
            
            // Joined once per run, after a connection exists and before any statement is prepared
            // or query run.
            syncPoint.join();
            
            // With autocommit on, each query runs in its own transaction, and read-uncommitted
            // isolation lets it see rows that other sessions have not yet committed, so totals can
            // include changes still in progress.
            con.setAutoCommit(true);
            con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
            // prepare the various statements for later use
            phase = "preparing statements";
            // select all of the accounts for a customer
            selectAcctStmt = con.prepareStatement("select acctid from pub.acct where custid = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // select the assets for the account
            selectAcctAssetStmt = con.prepareStatement(
                "select stocksym, sharesheld, currencysym, currencyheld, commoditysym, commodityheld," +
                " metalsym, metalsheld, bondsym, bondsheld, fundsym, fundsheld" +
                " from pub.acctassets where acctid = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // prepare a statement for each of the six possible asset tables (stock,bond,fund,currency,commodity, and metal)
            stockPricePst = con.prepareStatement("select stockPrice from pub.stockinfo where stocksym = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // Each price statement takes one symbol and returns one price column; all of them are
            // prepared once here and rebound for every holding in the loops below.
            bondPricePst = con.prepareStatement("select bondprice from pub.bondinfo where bondsym = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            fundPricePst = con.prepareStatement("select fundprice from pub.mutualfundinfo where fundsym = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            currencyPricePst = con.prepareStatement("select currencyvaluedollars from pub.currencyinfo where currencysym = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            commodityPricePst = con.prepareStatement("select commodityprice from pub.commodityinfo where commoditysym = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            metalPricePst = con.prepareStatement("select metalprice from pub.metalinfo where metalsym = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // select the customer name for the report
            selectCustStmt = con.prepareStatement("select custid, name from pub.custinfo where custid = ?", java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            
            // open the report file for output
            fileOut = new java.io.FileOutputStream(rptFileName);
            rptFile = new PrintWriter(fileOut);
            
            phase = "processing customers";
            // Both bounds are inclusive: startrange 3 with endrange 5 processes IDs 3, 4 and 5.
            for (int i = startRange; i <= endRange; i++) {
                // get the customer name
                selectCustStmt.clearParameters();
                selectCustStmt.setInt(1, i);
                custRs = selectCustStmt.executeQuery();
                // assume customer exists
                custRs.next();
                // custNum is taken from the row rather than the loop index, and it is the key
                // bound into the account query.
                custNum = myCommon.getInt(custRs, 1);
                custName = myCommon.getString(custRs, 2);
                
                // initialize the customer fields for a new pass
                custNetWorth = ZERO;
                
                if (threadDebugFlag) {
                    logMessage("Processing customer " + custNum);
                }
                
                // retrieve the list of accounts owned by this customer
                phase = "creating account result set";
                selectAcctStmt.clearParameters();
                selectAcctStmt.setInt(1, custNum);
                acctRs = myCommon.tryExecuteQuery(selectAcctStmt);
                
                // Exactly five account rows are read per customer without testing next(), so the
                // loop relies on every customer in the range having at least five accounts.
                acctCount = 5;
                for (int j = 0; j < acctCount; j++) {
                    // initialize the account fields for a new pass
                    acctRs.next();
                    acctNum = acctRs.getInt(1);
                    // Reset for each account so that its holdings are summed on their own before
                    // being added to the customer total.
                    acctNetWorth = ZERO;
                
                    // retrieve the list of equities available to the account
                    if (threadDebugFlag) {
                        logMessage("Processing account " + acctNum);
                    }
                    selectAcctAssetStmt.clearParameters();
                    selectAcctAssetStmt.setInt(1, acctNum);
                    acctAssetRs = myCommon.tryExecuteQuery(selectAcctAssetStmt);
                    
                    // Likewise, exactly ten holding rows are read per account, with no test of
                    // next().
                    acctAssetCount = 10;
                    for (int k = 0; k < acctAssetCount; k++) {
                        acctAssetRs.next();
                        // does this account contain stock assets?
                        stockSym = acctAssetRs.getString(1);
                        // Each holding row is valued by its first non-null symbol, in the order
                        // stock, currency, commodity, metal, bond, fund; once one matches, the
                        // later columns of that row are not read. wasNull reports on the getString
                        // call just before it, so the two must stay paired.
                        if (!acctAssetRs.wasNull()) {
                            // find the price for the stock
                            equityCount = myCommon.getBigDecimal(acctAssetRs, 2);
                            stockPricePst.clearParameters();
                            stockPricePst.setString(1, stockSym);
                            equityRs = myCommon.tryExecuteQuery(stockPricePst);
                            equityRs.next();
                            equityPrice = myCommon.getBigDecimal(equityRs, 1);
                            // Closed before the statement is executed again for the next holding.
                            equityRs.close();
                            // A holding adds quantity times price; for example, 100 shares priced
                            // at 12.50 add 1250.00 to the account total.
                            acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
                        } else {
                            // no stock
                            currencySym = acctAssetRs.getString(3);
                            if (!acctAssetRs.wasNull()) {
                                // find the price for the currency
                                equityCount = myCommon.getBigDecimal(acctAssetRs, 4);
                                currencyPricePst.clearParameters();
                                currencyPricePst.setString(1, currencySym);
                                equityRs = myCommon.tryExecuteQuery(currencyPricePst);
                                equityRs.next();
                                equityPrice = myCommon.getBigDecimal(equityRs, 1);
                                equityRs.close();
                                acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
                            } else {
                                // no currency
                                commoditySym = acctAssetRs.getString(5);
                                if (!acctAssetRs.wasNull()) {
                                    // find the price for the commodity
                                    equityCount = myCommon.getBigDecimal(acctAssetRs, 6);
                                    commodityPricePst.clearParameters();
                                    commodityPricePst.setString(1, commoditySym);
                                    equityRs = myCommon.tryExecuteQuery(commodityPricePst);
                                    equityRs.next();
                                    equityPrice = myCommon.getBigDecimal(equityRs, 1);
                                    equityRs.close();
                                    acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
                                } else {
                                    // no commodity
                                    metalSym = acctAssetRs.getString(7);
                                    if (!acctAssetRs.wasNull()) {
                                        // find the price for the metal
                                        equityCount = myCommon.getBigDecimal(acctAssetRs, 8);
                                        metalPricePst.clearParameters();
                                        metalPricePst.setString(1, metalSym);
                                        equityRs = myCommon.tryExecuteQuery(metalPricePst);
                                        equityRs.next();
                                        equityPrice = myCommon.getBigDecimal(equityRs, 1);
                                        equityRs.close();
                                        acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
                                    } else {
                                        // no metal
                                        bondSym = acctAssetRs.getString(9);
                                        if (!acctAssetRs.wasNull()) {
                                            // find the price for the bond
                                            equityCount = myCommon.getBigDecimal(acctAssetRs, 10);
                                            bondPricePst.clearParameters();
                                            bondPricePst.setString(1, bondSym);
                                            equityRs = myCommon.tryExecuteQuery(bondPricePst);
                                            equityRs.next();
                                            equityPrice = myCommon.getBigDecimal(equityRs, 1);
                                            equityRs.close();
                                            acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
                                        } else {
                                            // no bond
                                            fundSym = acctAssetRs.getString(11);
                                            if (!acctAssetRs.wasNull()) {
                                                // find the price for the mutual fund
                                                equityCount = myCommon.getBigDecimal(acctAssetRs, 12);
                                                fundPricePst.clearParameters();
                                                fundPricePst.setString(1, fundSym);
                                                equityRs = myCommon.tryExecuteQuery(fundPricePst);
                                                equityRs.next();
                                                equityPrice = myCommon.getBigDecimal(equityRs, 1);
                                                equityRs.close();
                                                acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } // end of for (acctAssetCount)
                    
                    // free the asset result set for later reuse
                    acctAssetRs.close();
                    
                    // after scanning all assets for an account, add the account worth to the customer worth
                    custNetWorth = custNetWorth.add(acctNetWorth);
                } // end of for (acctCount)
                
                // free the account list for a later reuse
                acctRs.close();
                
                // format and output the report entry for this customer
                custNumText = "" + custNum + TENSPACES;
                // Left-justifies the ID in 10 characters: custNum 42 becomes "42" plus ten spaces,
                // then is cut to "42" plus eight spaces.
                custNumText = custNumText.substring(0, 10);
                custName = custName + THIRTYSPACES;
                // Longer names are cut at 30 characters and shorter ones are padded with spaces to
                // 30.
                custName = custName.substring(0, 30);
                // The value goes through double before formatting, and the formatter rounds to the
                // currency's fraction digits.
                custNetWorthText = decFormat.format(custNetWorth.doubleValue());
                custNetWorthText = TWENTYSPACES + custNetWorthText;
                // Keeps the last 20 characters: in a US locale, 1234.5 formats as "$1,234.50" (9
                // characters), giving 11 spaces before it; a formatted value longer than 20
                // characters loses its leftmost characters.
                custNetWorthText = custNetWorthText.substring(custNetWorthText.length() - 20, custNetWorthText.length());
                if (headerNeeded == true) {
                    pageCounter++;
                    // The page number and the blank line after it are not counted in linesPrinted.
                    rptFile.println("Page " + pageCounter);
                    rptFile.println();
                    rptFile.println("Cust ID     Name                                       Net worth");
                    rptFile.println("----------  ------------------------------  --------------------");
                    // Counts the column heading and dash lines, so the first customer line on a
                    // page brings the count to 3.
                    linesPrinted = 2;  // default to two lines for heading (other than top of form)
                    headerNeeded = false;
                }
                rptFile.println(custNumText + "  " + custName + "  " + custNetWorthText);
                linesPrinted++;
                // An equality test is enough because linesPrinted rises by one from 2 and is reset
                // at every header, so it reaches 60 exactly. The next header is printed only when
                // another customer follows, so the report never ends with a header alone.
                if (linesPrinted == LINESPERPAGE) {
                    headerNeeded = true;
                }
                // Meets the shared syncPoint once per customer, after that customer's line is
                // written and before the next ID is processed.
                syncPoint.rendezvous();
                if (threadDebugFlag) {
                    logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
                }
            } // end of for (customer range)
            
            // Statements are closed before the connection, and the report file is closed last;
            // PrintWriter.close flushes any buffered lines to the file.
            custRs.close();
            selectCustStmt.close();
            selectAcctStmt.close();
            selectAcctAssetStmt.close();
            stockPricePst.close();
            bondPricePst.close();
            fundPricePst.close();
            currencyPricePst.close();
            commodityPricePst.close();
            metalPricePst.close();
            con.close();
            
            rptFile.close();
        } catch (java.io.IOException ioe) {
            System.out.println("Thread " + threadID + " failed " + phase);
            System.err.println("Unexpected I/O exception: " + ioe.getMessage());
            logMessage("Failed " + phase);
            logMessage("Unexpected I/O exception: " + ioe.getMessage());
            if (threadDebugFlag) {
                ioe.printStackTrace();
            }
            if (con != null) {
                try {
                    con.close();
                } catch (java.sql.SQLException ez) {
                }
            }
        } catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed " + phase);
            System.out.println("Message:  " + ex.getMessage());
            logMessage("Failed " + phase);
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());
            if (threadDebugFlag) {
                ex.printStackTrace();
            }
            if (con != null) {
                try {
                    con.close();
                } catch (java.sql.SQLException ez) {
                }
            }
        } catch (ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
            if (threadDebugFlag) {
                fex.printStackTrace();
            }
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            if (threadDebugFlag) {
                e.printStackTrace();
            }
            if (con != null) {
                try {
                    con.close();
                } catch (java.sql.SQLException ez) {
                }
            }
        }
        
    } // end of run()

    
} // end of class JCustNetWorthReportLS
