/*
 * Runs one simulated trading client against a relational database over JDBC, looping forever in
 * passes that start on five-minute wall-clock boundaries. Each pass reserves a random customer in
 * the custinuse table and walks that customer's accounts. For about half of them it sells each
 * held asset that passes the price-trend test in buyOrSell, then tries one purchase in a randomly
 * weighted asset class for the last account read. The helper methods bind parameters on a prepared
 * statement the caller supplies and rerun any step that fails with the deadlock-victim error code,
 * rethrowing every other error. Auto-commit is off, so each batch of sales or purchases is
 * committed three times in four and rolled back otherwise; any SQL failure logs the phase in
 * progress, tries to release the reserved customer and ends the thread.
 */
package jdbc.hydra;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.ThreadParent;

/**
 * Thread body for one trader; it relies on the inherited argList, threadID, threadPoolFlag,
 * threadDebugFlag and logMessage from ThreadParent, and all work happens in run, which only
 * returns on a setup error or after an exception.
 */
public class JTraderS extends ThreadParent {
    /**
     * Error code that enterXactHistoryRecords treats as a collision on the transaction ID,
     * answered by trying the next ID instead of failing.
     */
    final static int CONSTRFAIL = -10102;
    /**
     * Error code that every retry loop in this class treats as retryable; any other code is
     * rethrown to the caller.
     */
    final static int DEADVICTIM = 1205;
    /**
     * The 26 uppercase letters; a purchase picks one at random as the lower bound for the symbol
     * scan.
     */
    private final static String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * A net worth that falls below this after a trade is replaced by ACCTREFRESHAMT in
     * updateAcctNetWorth.
     */
    final static double MINACCTBAL = 5000.00;
    /**
     * Replacement net worth written when a balance drops under MINACCTBAL, so the account can keep
     * trading.
     */
    final static double ACCTREFRESHAMT = 1000000.00;
    /**
     * The next pass starts at the next multiple of this interval in epoch milliseconds, not this
     * long after the last pass.
     */
    final static int TIMEINTERVAL = 5 * 60 * 1000;  //300000 milliseconds, equivalent to 5 minutes

    /**
     * Returns the result set of the first run that does not end in a deadlock-victim error; the
     * caller binds parameters beforehand and must close the result set.
     */
    public ResultSet tryExecuteQuery(PreparedStatement myPst) throws SQLException {
        // This procedure takes a prepared statement, and tries to run it.  It keeps retrying while the
        // statement is chosen as a deadlock victim

        boolean opSucceeded = false;
        int errorCode = 0;
        String errorText = "";
        ResultSet myRs = null;

        // No retry limit: the query repeats as long as each attempt fails with the deadlock-victim
        // code.
        while (! opSucceeded) {
            try {
                myRs = myPst.executeQuery();
                opSucceeded = true;
            }
            catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                // Any other error, such as a syntax or constraint error, leaves at once, so only
                // deadlocks are retried here.
                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
            }
        }
        return myRs;
    }

    /**
     * Same retry rule as tryExecuteQuery, but for insert, update and delete statements; returns
     * the affected row count of the successful run.
     */
    public int tryExecuteUpdate(PreparedStatement myPst) throws SQLException {
        // This procedure takes a prepared statement, and tries to run it.  It keeps retrying while the
        // statement is chosen as a deadlock victim

        boolean opSucceeded = false;
        int errorCode = 0;
        String errorText = "";
        int resultCount = 0;

        while (! opSucceeded) {
            try {
                // The row count matters to enterAcctAssets, which inserts a new row when an update
                // touched none.
                resultCount = myPst.executeUpdate();
                opSucceeded = true;
            }
            catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
            }
        }
        return resultCount;
    }


    /**
     * Returns true when the price trend of the symbol clears the threshold for the given caution
     * level; run uses the same answer both to sell a held asset and to buy a new one. The
     * statement must select one price column for a symbol, newest row first, and the method reads
     * up to caution * 100 price changes after the first row.
     */
    public boolean buyOrSell(PreparedStatement pst, String assetSymbol, int caution) throws SQLException {
        // this method takes as input the symbol of some asset, and uses the caution to decide whether
        // the recent price trend passes some threshold, in which case the asset is bought or sold.
        // We use historical prices to decide whether a price increase is likely
        int positiveDeltas = 0, negativeDeltas = 0, numRecordsRead = 0, recordsToRead = caution * 100,
                recordsRead = 0;
        double lastValue = 0, currentValue = 0, position = 0.0;
        ResultSet histRs = null;
        boolean moreRows = false;
        int errorCode = 0;

        // Clearing first keeps a parameter from the previous symbol from leaking into this call,
        // since the statement is shared across calls.
        pst.clearParameters();
        pst.setString(1, assetSymbol);
        histRs = tryExecuteQuery(pst);
        // Only the first next() is retried on a deadlock; any other error is rethrown and the
        // result set is left open.
        while (true) {
            try {
                moreRows = histRs.next();
                break;
            }
            catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
            }
        }
        // The first row is only a baseline: with no rows or a single row, recordsRead stays 0 and
        // position stays 0.
        if (moreRows) {
            lastValue = histRs.getFloat(1);
            // Stops after caution * 100 comparisons or at the end of the data; a caution of 0 or
            // less reads no comparisons at all.
            while (moreRows && recordsToRead > 0) {
                try {
                    moreRows = histRs.next();
                    if (moreRows) {
                        currentValue = histRs.getFloat(1);
                        // recordsToRead and recordsRead move together, so recordsRead ends as the
                        // number of comparisons made.
                        recordsToRead--;
                        recordsRead++;
                        // Rows arrive newest first, so lastValue is the newer price and
                        // currentValue the next older one; equal prices add to neither counter.
                        if (lastValue < currentValue) positiveDeltas++;
                        if (lastValue > currentValue) negativeDeltas++;
                        lastValue = currentValue;
                    }
                }
                catch (SQLException ex) {
                    errorCode = ex.getErrorCode();
                    if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                }
            }
        }
        // Closed here on every normal path so the shared statement can be run again for the next
        // symbol.
        histRs.close();
        // heuristic to predict performance -- the higher this value is, the more likely
        // we are to buy or sell the asset
        if (recordsRead > 0) {
            // Position is (up - down) / compared and always lies between -1 and 1. Example: 300
            // comparisons with 180 counted positive, 90 negative and 30 equal give 0.6 - 0.3 =
            // 0.3.
            position = (positiveDeltas > 0 ? (float)positiveDeltas / (float) recordsRead : 0) -
                    (negativeDeltas > 0 ? (float)negativeDeltas / (float) recordsRead : 0);
        }
        // Higher caution needs a larger position. With position 0.3, caution 1, 2 and 3 return
        // true and caution 4 and 5 return false; with no history (position 0), only caution 1 and
        // 2 return true.
        switch (caution) {
            case 1:
                return(position > -0.80);
            case 2:
                return(position > -0.40);
            case 3:
                return(position > 0);
            case 4:
                return(position > 0.40);
            case 5:
                return(position > 0.80);
            default:
                // Any caution outside 1 to 5 makes every asset fail the test, so such a thread
                // neither sells nor buys.
                return false;
        }
    }



    /**
     * Returns the quantity of a symbol held by an account, read from a query bound as (account ID,
     * symbol) whose first column is the amount.
     */
    public double getEquityCount(PreparedStatement queryStmt, int acctID, String equitySymbol) throws SQLException {
        ResultSet equityRs = null;
        double acctEquitiesHeld = 0;
        int errorCode = 0;
        boolean dataFound = false, emptyResults = false;

        // The query is rerun until it yields a row, with no limit; the run statements use sum(...)
        // without group by, which returns one row even when no asset row matches.
        while (! dataFound) {
            try {
                queryStmt.clearParameters();
                queryStmt.setInt(1, acctID);
                queryStmt.setString(2, equitySymbol);
                equityRs = tryExecuteQuery(queryStmt);
                // A deadlock from the query or from next() is caught below and the whole
                // bind-and-query step starts over.
                dataFound = equityRs.next();
                if (! dataFound) {
                    equityRs.close();
                    // emptyResults makes the miss get logged once per call rather than on every
                    // retry.
                    if (! emptyResults) {
                        logMessage("Results (equity count) not found for equity " + equitySymbol);
                        emptyResults = true;
                    }
                }
                else {
                    // JDBC getFloat returns 0 for SQL NULL, so a sum over no matching rows comes
                    // back as 0 held.
                    acctEquitiesHeld = equityRs.getFloat(1);
                    equityRs.close();
                    // A later success is logged only when a miss was logged before, pairing the
                    // two messages.
                    if (emptyResults) logMessage("Results (equity count) found for equity " + equitySymbol);
                    return(acctEquitiesHeld);
                }
            }

            catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
            }
        }
        // Only reached if the loop ends without the early return, which the loop condition
        // otherwise prevents.
        return acctEquitiesHeld;
    }

    /**
     * Returns the current price of a symbol from a query bound with the symbol alone; like
     * getEquityCount, it reruns the query until a row appears, so a symbol with no price row keeps
     * this call looping.
     */
    public double getEquityPrice(PreparedStatement queryStmt, String equitySymbol) throws SQLException {
        ResultSet equityRs = null;
        double equityPrice = 0;
        int errorCode = 0;
        boolean dataFound = false, emptyResults = false;

        while (! dataFound) {
            try {
                queryStmt.clearParameters();
                queryStmt.setString(1, equitySymbol);
                equityRs = tryExecuteQuery(queryStmt);
                dataFound = equityRs.next();
                if (! dataFound) {
                    equityRs.close();
                    if (! emptyResults) {
                        logMessage("Results (equity price) not found for equity " + equitySymbol);
                        emptyResults = true;
                    }
                }
                else {
                    // Read as float and widened to double; the caller uses it both for the
                    // net-worth update and for the history records.
                    equityPrice = equityRs.getFloat(1);
                    equityRs.close();
                    if (emptyResults) logMessage("Results (equity price) found for equity " + equitySymbol);
                    return(equityPrice);
                }
            }
            catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
            }
        }
        return equityPrice;
    }

    /**
     * Binds the starting letter and returns the open result set of symbols from it onward in
     * ascending order; the caller walks and closes it.
     */
    public ResultSet getEquityList(PreparedStatement equityQueryStmt, String startSymbol) throws SQLException {
        equityQueryStmt.clearParameters();
        equityQueryStmt.setString(1, startSymbol);
        return(tryExecuteQuery(equityQueryStmt));
    }

    /**
     * Removes the account's holding rows for one symbol; with the sum queries, this sells the
     * whole position at once.
     */
    public void deleteAssetRecord(PreparedStatement deleteStmt, int acctID, String equitySymbol) throws SQLException {
        deleteStmt.clearParameters();
        deleteStmt.setInt(1, acctID);
        deleteStmt.setString(2, equitySymbol);
        tryExecuteUpdate(deleteStmt);
    }

    /**
     * Adds equityCount * equityPrice to the account's net worth and writes it back; purchases pass
     * a negative price so the same code subtracts the cost.
     */
    public void updateAcctNetWorth(PreparedStatement selectPst, PreparedStatement updatePst, int acctID,
                                   double equityCount, double equityPrice) throws SQLException {
        ResultSet acctRs = null;
        double currentAccountBalance = 0;
        int errorCode = 0;

        selectPst.clearParameters();
        selectPst.setInt(1, acctID);
        // The select must return the net worth as its first column; the update takes the new value
        // first and the account ID second.
        acctRs = tryExecuteQuery(selectPst);

        boolean accounthitretry = false;
            // Only reading the row is retried on a deadlock; the query itself already went through
            // tryExecuteQuery.
            while (accounthitretry == false) {
            try {
                acctRs.next();
                currentAccountBalance = acctRs.getFloat(1);
                accounthitretry = true;
            }
            catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
            }
            }

        acctRs.close();
        // Example: a balance of 12,000 after buying 20 units at 400 becomes 12,000 - 8,000 =
        // 4,000.
        currentAccountBalance += equityCount * equityPrice;
        // Continuing the example, 4,000 is under 5,000, so 1,000,000 is written instead; a sale
        // that leaves the balance under the floor is refilled the same way.
        if (currentAccountBalance < JTraderS.MINACCTBAL) currentAccountBalance = JTraderS.ACCTREFRESHAMT;
        updatePst.clearParameters();
        updatePst.setDouble(1, currentAccountBalance);
        updatePst.setInt(2, acctID);
        // The write joins the open transaction and is kept or undone with the rest of the batch by
        // run's commit or rollback.
        tryExecuteUpdate(updatePst);

        }

    /**
     * Adds equitiesBought to the account's holding of a symbol, updating the existing row when
     * there is one and inserting a new one otherwise.
     */
    public void enterAcctAssets(PreparedStatement insertStmt, PreparedStatement updateStmt, int acctID, String equitySym,
                                double equitiesBought) throws SQLException {
        // first we try to update the records, then if no row was updated we insert a new record
        int updateRowCount=0;

        updateStmt.clearParameters();
        updateStmt.setDouble(1, equitiesBought);
        updateStmt.setInt(2, acctID);
        updateStmt.setString(3, equitySym);
        try {
            // The update statement adds to the held amount, so repeated buys of one symbol
            // accumulate in one row.
            updateRowCount = tryExecuteUpdate(updateStmt);
        }
        catch (SQLException ex) {
            // Details go to standard output before the original exception is rethrown unchanged to
            // run.
            System.out.println("Error updating account asset record");
            System.out.println("Account id: " + acctID);
            System.out.println("Equity: " + equitySym);
            System.out.println("Equities bought: " + equitiesBought);
            throw(ex);
        }
        // A zero row count means the account held none of this symbol yet, so a fresh row with the
        // bought amount is inserted.
        if (updateRowCount == 0) {
            insertStmt.clearParameters();
            insertStmt.setInt(1, acctID);
            insertStmt.setString(2, equitySym);
            insertStmt.setDouble(3, equitiesBought);
            try {
                tryExecuteUpdate(insertStmt);
            }
            catch (SQLException ex) {
                System.out.println("Error inserting account asset record");
                System.out.println("Account id: " + acctID);
                System.out.println("Equity: " + equitySym);
                System.out.println("Equities bought: " + equitiesBought);
                throw(ex);
            }
        }
    }

    /**
     * Derives a starting transaction ID from the three IDs; enterXactHistoryRecords moves on from
     * it when it is taken.
     */
    public int getXactID(int custID, int brokerID, int acctID) {
        // The product is computed in int arithmetic and then boxed; for a non-negative result the
        // Long hash equals the value, so customer 2, broker 3 and account 5 give 30.
        Long combined = new Long(custID * brokerID * acctID);
        return(combined.hashCode());
    }

    /**
     * Writes the customer trade-history row first, choosing a free transaction ID, then the broker
     * trade-history row with the same ID, both at today's date; xactIDQuery is accepted but not
     * used in the body.
     */
    public void enterXactHistoryRecords(PreparedStatement custHistPst, PreparedStatement brokerHistPst,
                                        Statement xactIDQuery, int custID, int brokerID, int acctID,
                                        double equityPrice, String equitySymbol, double equityCount, boolean bought) throws SQLException {
        int myXactID = 0, origXactID = 0;
        int errorCode = 0;
        String SQLState="";
        boolean opSucceeded = false;

        // Customer, broker and account IDs that repeat give the same starting ID, so repeat trades
        // rely on the collision loop below.
        myXactID = getXactID(custID, brokerID, acctID);
        // One date value is shared by both history rows so they always record the same day.
        Date today = new java.sql.Date(System.currentTimeMillis());
        custHistPst.clearParameters();
        custHistPst.setInt(1, myXactID);
        custHistPst.setInt(2, custID);
        custHistPst.setBoolean(3, bought);
        custHistPst.setDate(4, today);
        custHistPst.setDouble(5, equityPrice);
        custHistPst.setInt(6, brokerID);
        custHistPst.setString(7, equitySymbol);
        custHistPst.setDouble(8, equityCount);
        // The starting ID is kept so the loop can tell when it has tried every ID and come back to
        // it.
        origXactID = myXactID;

        // Runs the insert directly rather than through tryExecuteUpdate, because a collision must
        // change the ID and rebind before the next try.
        while (! opSucceeded) {
            try {
                custHistPst.executeUpdate();
                opSucceeded = true;
            }
            catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                // Deadlock and collision are the only errors kept inside the loop; anything else
                // dumps the row values and rethrows.
                if (errorCode != JTraderS.DEADVICTIM && errorCode != JTraderS.CONSTRFAIL) {
                    System.out.println("Xact ID: " + myXactID);
                    System.out.println("Cust ID: " + custID);
                    System.out.println("Bought: " + bought);
                    System.out.println("Date: " + today.toString());
                    System.out.println("Price: " + equityPrice);
                    System.out.println("Broker: " + brokerID);
                    System.out.println("Symbol: " + equitySymbol);
                    System.out.println("Count: " + equityCount);
                    throw(ex);
                }
                // On a collision the ID moves up by one, and Integer.MAX_VALUE - 1 wraps to 1, so
                // the search stays in positive int range. Example: start 30 taken, then 31 is
                // tried next.
                if (errorCode == JTraderS.CONSTRFAIL) {
                    // the transaction id is already in use, we'll try incrementing by one
                    if (myXactID == Integer.MAX_VALUE - 1) myXactID = 1;
                    else myXactID++;

                    // All eight parameters are bound again after clearParameters, not only the ID,
                    // because clearing removes every binding.
                    custHistPst.clearParameters();
                    custHistPst.setInt(1, myXactID);
                    custHistPst.setInt(2, custID);
                    custHistPst.setBoolean(3, bought);
                    custHistPst.setDate(4, today);
                    custHistPst.setDouble(5, equityPrice);
                    custHistPst.setInt(6, brokerID);
                    custHistPst.setString(7, equitySymbol);
                    custHistPst.setDouble(8, equityCount);
                    // Returning to the starting ID means every ID in the cycle was tried; the
                    // error keeps the last SQL state and error code.
                    if (myXactID == origXactID) {
                        //  we have cycled through all of the transaction IDs without finding one that was free
                        SQLState = ex.getSQLState();
                        logMessage("Unable to insert transaction record");
                        throw(new SQLException("Unable to insert transaction record", SQLState, errorCode));
                    }
                }
            }
        }

        // Binding happens once, before the loop, since a deadlock retry reuses the same values.
        brokerHistPst.clearParameters();
        brokerHistPst.setInt(1, brokerID);
        brokerHistPst.setBoolean(2, bought);
        brokerHistPst.setDate(3, today);
        // The transaction ID found above links the broker row to the customer row.
        brokerHistPst.setInt(4, myXactID);
        brokerHistPst.setString(5, equitySymbol);
        brokerHistPst.setDouble(6, equityCount);

        // Reset because the flag still holds true from the customer insert loop.
        opSucceeded = false;
        while (! opSucceeded) {
            try {
                brokerHistPst.executeUpdate();
                opSucceeded = true;
            }
            catch (SQLException ex) {
                // since we will have found a unique transactID when inserting record into customer record
                // we should never have a constraint failure here.  Thus, a constraint failure exception
                // is caught and will cause a failure
                errorCode = ex.getErrorCode();
                // Unlike the customer insert, a collision here is not handled; only a deadlock is
                // retried.
                if (errorCode != JTraderS.DEADVICTIM){
                    System.out.println("Broker xact record failure");
                    System.out.println("Broker ID: " + brokerID);
                    System.out.println("Bought: " + bought);
                    System.out.println("Date: " + today.toString());
                    System.out.println("Xact ID: " + myXactID);
                    System.out.println("Symbol: " + equitySymbol);
                    System.out.println("Count: " + equityCount);
                    System.out.println("Error: " + ex.getMessage());
                    throw(ex);
                }
            }
        }
    }

    /**
     * Reads the connection and caution parameters, prepares every statement once, then repeats the
     * trading pass until an exception ends the thread. A pass releases the last customer, reserves
     * a new one, sells qualifying assets account by account with a commit-or-rollback decision per
     * account, then tries one weighted-random purchase with its own decision, and finally waits
     * for the next interval boundary.
     */
    @Override
    public void run() {
        // All inputs come from argList, filled by the parent class; caution arrives as text and is
        // parsed below.
        String username=null, password=null, hostname=null, service=null, dbname=null, cautionText=null;
        Random randGen = new Random();
        Runtime rt = Runtime.getRuntime();
        // Used only at the end of each pass to wait until the computed start time of the next one.
        AlarmClock myAlarm = new AlarmClock();
        Connection con=null ;
        Statement maxCustNumSt=null, maxXactIDSt=null;
        ResultSet custRs=null, acctRs=null, acctAssetRs=null, equityRs = null, tempRs = null, equityList = null;
        Date today = null;
        PreparedStatement custSelectPst=null, acctSelectPst=null,
                acctAssetSelectPst=null, stockHistPst=null, currencyHistPst=null, commodityHistPst=null,
                metalHistPst=null, bondHistPst=null, fundHistPst=null,
                officeIDPst=null, stockAssetDelPst=null, currencyAssetDelPst=null, commodityAssetDelPst=null,
                metalAssetDelPst=null, bondAssetDelPst=null, fundAssetDelPst=null, brokeragePoolInsPst=null,
                csttrdhistStockInsPst=null, brktrdhistStockInsPst=null, csttrdhistCurrInsPst=null,
                brktrdhistCurrInsPst=null,
                csttrdhistCommInsPst=null, brktrdhistCommInsPst=null, csttrdhistMetalInsPst=null,
                brktrdhistMetalInsPst=null, csttrdhistBondInsPst=null, brktrdhistBondInsPst=null,
                csttrdhistFundInsPst=null, brktrdhistFundInsPst=null, acctbalanceSelectPst=null,
                acctbalanceUpdatePst=null, stockValPst=null, sharesHeldPst=null, currencyValPst=null,
                currencyHeldPst=null, commodityValPst=null,
                commodityHeldPst=null, metalValPst=null, metalHeldPst=null, bondValPst=null,
                bondHeldPst=null, fundValPst=null, fundHeldPst=null, stockSelectPst=null,
                currencySelectPst=null, commoditySelectPst=null, metalSelectPst=null, bondSelectPst=null,
                fundSelectPst=null, stockAsstEntryPst=null, currencyAsstEntryPst=null,
                commodityAsstEntryPst=null, metalAsstEntryPst=null, bondAsstEntryPst=null, fundAsstEntryPst=null,
                stockAsstUpdatePst=null, currencyAsstUpdatePst=null, commodityAsstUpdatePst=null,
                metalAsstUpdatePst=null, bondAsstUpdatePst=null, fundAsstUpdatePst=null,
                custInUseSelectPst=null, custInUseInsertPst=null, custInUseDeletePst=null;
        boolean foundCustomer=false;
        boolean opSucceeded = false, assetShouldBeSold = false, saleHappened = false,
                purchaseHappened = false, goodEquity = false, moreRows = false, acctBalanceFound = false,
                emptyResults = false;
        int custID=0, maxCustNum = 0, acctID = 0, equityCount = 0, rowCount = 0, brokerID = 0, officeID = 0,
                caution=0, symIndex = 0;
        int stCount = 0, errorCode=0;
        double acctEquitiesHeld = 0, acctEquitiesBought = 0, myXactID = 0.0, officeSharesSold = 0,
                equityPrice=0.0, equitySelected = 0, currentAccountBalance = 0;
        long passStartTime = 0, passEndTime = 0;
        String stockSym=null, currencySym=null, commoditySym=null, metalSym=null, bondSym=null, fundSym=null,
                searchStr = null, equitySym = null;
        String phase = "", parmTranslated = "";

        // Keys with a leading $ hold the connection settings; caution is read without one.
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        cautionText = (String)argList.get("caution");

        // parmTranslated names the value being parsed so the error message says which one failed;
        // a bad caution number ends the thread before any connection is opened.
        try {
            parmTranslated = "caution";
            if (cautionText != null) caution = Integer.parseInt(cautionText);
        }
        catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }

        // Without a connection pool every connection setting is required; with one, only the
        // database name and caution are checked.
        if (! threadPoolFlag) {
            if (username.equals("") || dbname.equals("") || hostname.equals("") ||
                    service.equals("") || cautionText == null) {
                String errorString =  "JTraderS - missing parameters:";
                if (username.equals("")) errorString = errorString + " username";
                if (dbname.equals("")) errorString = errorString + " dbname";
                if (hostname.equals("")) errorString = errorString + " hostname";
                if (service.equals("")) errorString = errorString + " service";
                if (cautionText == null) errorString = errorString + " caution";
                System.out.println(errorString);
                logMessage(errorString);
                return;
            }
        }
        else {
            // Even when these checks pass, the pooled path below only logs that pooling cannot be
            // used and returns.
            if (dbname.equals("") || cautionText == null) {
                String errorString =  "JTraderS - missing parameters:";
                if (dbname.equals("")) errorString = errorString + " dbname";
                if (cautionText == null) errorString = errorString + " caution";
                System.out.println(errorString);
                logMessage(errorString);
                return;
            }
        }

        // One try covers setup and the whole trading loop, so any failure in any pass ends the
        // thread through the catch blocks at the end.
        try {
            if (! threadPoolFlag) {
                String URL, driver=null;

                // The JDBC driver is loaded by class name; if it is missing, Class.forName throws
                // and the ClassNotFoundException handler reports it.
                driver = "com.newatlanta.jturbo.driver.Driver";
                // The URL is assembled as host:service/dbname followed by a fixed driver option.
                URL = "jdbc:JTurbo://" + hostname + ":" + service + "/" + dbname + "/sql70=true";

                // Loading the class is what registers the driver with DriverManager before
                // getConnection.
                Class.forName(driver);
                // phase is updated before each step so the SQLException handler can log what the
                // thread was doing.
                phase = "creating connection";
                con = DriverManager.getConnection(URL, username, password);
                // With auto-commit off, all writes of a pass, including the custinuse reservation,
                // stay in one open transaction until run calls commit or rollback.
                con.setAutoCommit(false);

                logMessage("Preparing statements");
                // Plain statement for the maximum customer ID query; the second plain statement is
                // passed to enterXactHistoryRecords.
                maxCustNumSt = con.createStatement();
                maxXactIDSt = con.createStatement();
                // Every statement is prepared once here and reused in each pass; helper methods
                // rebind parameters after clearParameters on each use.
                custSelectPst = con.prepareStatement("select custid from custinfo where custid = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                acctSelectPst = con.prepareStatement("select * from acct where custid = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                acctAssetSelectPst = con.prepareStatement("select * from acctassets where acctid = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // The history queries return prices newest first, the order buyOrSell expects.
                stockHistPst = con.prepareStatement("select stockprice from stockhist where stocksym = ? " +
                        "order by infotimestamp desc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                currencyHistPst = con.prepareStatement("select currencyvaluedollars from currencyhist where currencysym = ? " +
                        "order by infotimestamp desc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                commodityHistPst = con.prepareStatement("select commodityprice from commodityhist where commoditysym = ? " +
                        "order by infotimestamp desc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                metalHistPst = con.prepareStatement("select metalprice from metalhist where metalsym = ? " +
                        "order by infotimestamp desc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                bondHistPst = con.prepareStatement("select bondprice from bondhist where bondsym = ? " +
                        "order by infotimestamp desc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                fundHistPst = con.prepareStatement("select fundprice from mutualfundhist where fundsym = ? " +
                        "order by infotimestamp desc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Returns the office of a broker; read during a stock sale.
                officeIDPst = con.prepareStatement("select officeid from brokerinfo where brokerid = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // This select and the update after it are the pair that updateAcctNetWorth needs.
                acctbalanceSelectPst = con.prepareStatement("select acctnetworth from acct where acctid = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                acctbalanceUpdatePst = con.prepareStatement("update acct set acctnetworth = ? where acctid = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stockValPst = con.prepareStatement("select stockprice from stockinfo where stocksym = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // The holdings queries sum across rows so getEquityCount gets one number even when
                // an account holds a symbol in several rows.
                sharesHeldPst = con.prepareStatement("select sum(sharesheld) from acctassets where acctid = ? " +
                        "and stocksym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stockAssetDelPst = con.prepareStatement("delete from acctassets where acctid = ? " +
                        "and stocksym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Receives symbol, quantity and price of sold stock; only the stock sale path
                // writes here.
                brokeragePoolInsPst = con.prepareStatement("insert into brokeragepool " +
                        "values (?, ?, ?)", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Customer history insert with eight parameters in the order
                // enterXactHistoryRecords binds them; each asset class has its own symbol and
                // quantity columns.
                csttrdhistStockInsPst = con.prepareStatement("insert into custtradehist " +
                                "(transactid, custid, bought, saledate, saleprice, brokerid, stocksym, stockstraded) " +
                                "values (?, ?, ?, ?, ?, ?, ?, ?)" , ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Broker history insert with six parameters, again in the order
                // enterXactHistoryRecords binds them.
                brktrdhistStockInsPst = con.prepareStatement("insert into brokertradehist" +
                                "(brokerid, bought, saledate, transactid, stocksym, stockstraded) values (?, ?, ?, ?, ?, ?)",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                currencyValPst = con.prepareStatement("select currencyvaluedollars from currencyinfo where currencysym = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                currencyHeldPst = con.prepareStatement("select sum(currencyheld) from acctassets where acctid = ? " +
                        "and currencysym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                currencyAssetDelPst = con.prepareStatement("delete from acctassets where acctid = ? " +
                        "and currencysym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                csttrdhistCurrInsPst = con.prepareStatement("insert into custtradehist " +
                                "(transactid, custid, bought, saledate, saleprice, brokerid, currencysym, currencytraded) " +
                                "values (?, ?, ?, ?, ?, ?, ?, ?)" , ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                brktrdhistCurrInsPst = con.prepareStatement("insert into brokertradehist" +
                                "(brokerid, bought, saledate, transactid, currencysym, currencytraded) values (?, ?, ?, ?, ?, ?)",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                commodityValPst = con.prepareStatement("select commodityprice from commodityinfo where commoditysym = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                commodityHeldPst = con.prepareStatement("select sum(commodityheld) from acctassets " +
                        "where acctid = ? and commoditysym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                commodityAssetDelPst = con.prepareStatement("delete from acctassets where acctid = ? " +
                        "and commoditysym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                csttrdhistCommInsPst = con.prepareStatement("insert into custtradehist " +
                                "(transactid, custid, bought, saledate, saleprice, brokerid, commoditysym, commoditytraded) " +
                                "values (?, ?, ?, ?, ?, ?, ?, ?)" , ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                brktrdhistCommInsPst = con.prepareStatement("insert into brokertradehist" +
                                "(brokerid, bought, saledate, transactid, commoditysym, commoditytraded) values (?, ?, ?, ?, ?, ?)",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                metalValPst = con.prepareStatement("select metalprice from metalinfo where metalsym = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                metalHeldPst = con.prepareStatement("select sum(metalsheld) from acctassets where acctid = ? " +
                        "and metalsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                metalAssetDelPst = con.prepareStatement("delete from acctassets where acctid = ? " +
                        "and metalsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                csttrdhistMetalInsPst = con.prepareStatement("insert into custtradehist " +
                                "(transactid, custid, bought, saledate, saleprice, brokerid, metalsym, metalstraded) " +
                                "values (?, ?, ?, ?, ?, ?, ?, ?)" , ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                brktrdhistMetalInsPst = con.prepareStatement("insert into brokertradehist" +
                                "(brokerid, bought, saledate, transactid, metalsym, metalstraded) values (?, ?, ?, ?, ?, ?)",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                bondValPst = con.prepareStatement("select bondprice from bondinfo where bondsym = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                bondHeldPst = con.prepareStatement("select sum(bondsheld) from acctassets where acctid = ? " +
                        "and bondsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                bondAssetDelPst = con.prepareStatement("delete from acctassets where acctid = ? " +
                        "and bondsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                csttrdhistBondInsPst = con.prepareStatement("insert into custtradehist " +
                                "(transactid, custid, bought, saledate, saleprice, brokerid, bondsym, bondstraded) " +
                                "values (?, ?, ?, ?, ?, ?, ?, ?)" , ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                brktrdhistBondInsPst = con.prepareStatement("insert into brokertradehist" +
                                "(brokerid, bought, saledate, transactid, bondsym, bondstraded) values (?, ?, ?, ?, ?, ?)",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                fundValPst = con.prepareStatement("select fundprice from mutualfundinfo where fundsym = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                fundHeldPst = con.prepareStatement("select sum(fundsheld) from acctassets where acctid = ? " +
                        "and fundsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                fundAssetDelPst = con.prepareStatement("delete from acctassets where acctid = ? " +
                        "and fundsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                csttrdhistFundInsPst = con.prepareStatement("insert into custtradehist " +
                                "(transactid, custid, bought, saledate, saleprice, brokerid, fundsym, fundstraded) " +
                                "values (?, ?, ?, ?, ?, ?, ?, ?)" , ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                brktrdhistFundInsPst = con.prepareStatement("insert into brokertradehist" +
                                "(brokerid, bought, saledate, transactid, fundsym, fundstraded) values (?, ?, ?, ?, ?, ?)",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Symbol lists start at a given string and run in ascending order, used by
                // getEquityList for purchases.
                stockSelectPst = con.prepareStatement("select stocksym from stockinfo " +
                        "where stocksym >= ? order by stocksym asc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                currencySelectPst = con.prepareStatement("select currencysym from currencyinfo " +
                        "where currencysym >= ? order by currencysym asc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                commoditySelectPst = con.prepareStatement("select commoditysym from commodityinfo " +
                        "where commoditysym >= ? order by commoditysym asc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                metalSelectPst = con.prepareStatement("select metalsym from metalinfo " +
                        "where metalsym >= ? order by metalsym asc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                bondSelectPst = con.prepareStatement("select bondsym from bondinfo " +
                        "where bondsym >= ? order by bondsym asc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                fundSelectPst = con.prepareStatement("select fundsym from mutualfundinfo " +
                        "where fundsym >= ? order by fundsym asc", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Inserts a first holding row for a bought symbol when enterAcctAssets finds
                // nothing to update.
                stockAsstEntryPst = con.prepareStatement("insert into acctassets " +
                        "(acctid, stocksym, sharesheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                currencyAsstEntryPst = con.prepareStatement("insert into acctassets " +
                        "(acctid, currencysym, currencyheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                commodityAsstEntryPst = con.prepareStatement("insert into acctassets " +
                        "(acctid, commoditysym, commodityheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                metalAsstEntryPst = con.prepareStatement("insert into acctassets " +
                        "(acctid, metalsym, metalsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                bondAsstEntryPst = con.prepareStatement("insert into acctassets " +
                        "(acctid, bondsym, bondsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                fundAsstEntryPst = con.prepareStatement("insert into acctassets " +
                        "(acctid, fundsym, fundsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Holding updates add to the current amount; parameters are amount, account ID and
                // symbol, in enterAcctAssets order.
                stockAsstUpdatePst = con.prepareStatement("update acctassets set sharesheld = sharesheld + ? " +
                        "where acctid = ? and stocksym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                currencyAsstUpdatePst = con.prepareStatement("update acctassets set currencyheld = currencyheld + ? " +
                        "where acctid = ? and currencysym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                commodityAsstUpdatePst = con.prepareStatement("update acctassets set commodityheld = commodityheld + ? " +
                        "where acctid = ? and commoditysym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                metalAsstUpdatePst = con.prepareStatement("update acctassets set metalsheld = metalsheld + ? " +
                        "where acctid = ? and metalsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                bondAsstUpdatePst = con.prepareStatement("update acctassets set bondsheld = bondsheld + ? " +
                        "where acctid = ? and bondsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                fundAsstUpdatePst = con.prepareStatement("update acctassets set fundsheld = fundsheld + ? " +
                        "where acctid = ? and fundsym = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // custinuse marks customers a thread has reserved: checked, inserted and later
                // deleted by customer ID.
                custInUseSelectPst = con.prepareStatement("select * from custinuse where custid = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                custInUseInsertPst = con.prepareStatement("insert into custinuse values (?)",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                custInUseDeletePst = con.prepareStatement("delete from custinuse where custid = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                logMessage("Statements prepared");

                // One iteration is one trading pass; the loop only ends through an exception.
                while (true) {
                    passStartTime = System.currentTimeMillis();

                    phase = "determining maximum customer ID";
                    opSucceeded = false;
                        while (! opSucceeded) {
                            try {
                                // Re-read each pass so customers added since the last pass can be
                                // picked.
                                custRs = maxCustNumSt.executeQuery("select max(custid) from custinfo");
                                custRs.next();
                                maxCustNum = custRs.getInt(1);
                                custRs.close();
                                opSucceeded = true;
                            }
                            catch (SQLException ex) {
                                errorCode = ex.getErrorCode();
                                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                            }
                        }

                    // custID is 0 only before the first pass, so from the second pass on the
                    // previous customer's reservation is removed before a new one is made.
                    if (custID > 0) {
                        phase = "deleting old customer ID from custinuse table";
                        custInUseDeletePst.clearParameters();
                        custInUseDeletePst.setInt(1, custID);
                        tryExecuteUpdate(custInUseDeletePst);
                    }

                    phase = "selecting a random customer";
                    foundCustomer = false;
                    // Keeps drawing random IDs until one exists in custinfo and has no custinuse
                    // row.
                    while (! foundCustomer) {
                        try {
                            // nextFloat is in [0, 1), so the ID runs from 0 to maxCustNum - 1;
                            // with maxCustNum 1000 and a draw of 0.4567 the ID is 456.
                            custID = (int) ((float) maxCustNum * randGen.nextFloat());
                            custSelectPst.clearParameters();
                            custSelectPst.setInt(1, custID);
                            custRs = tryExecuteQuery(custSelectPst);
                            // An ID with no custinfo row simply leads to another draw.
                            if (custRs.next()) {
                                custID = custRs.getInt("custid");
                                custInUseSelectPst.clearParameters();
                                custInUseSelectPst.setInt(1, custID);
                                // This query and the insert below are run without the retry
                                // helpers; a deadlock from them reaches the catch below, which
                                // starts over with a fresh random ID.
                                tempRs = custInUseSelectPst.executeQuery();
                                if (! tempRs.next()) {
                                    custInUseInsertPst.clearParameters();
                                    custInUseInsertPst.setInt(1, custID);
                                    // The reservation row joins the open transaction, so a later
                                    // rollback in this pass removes it along with the trades.
                                    custInUseInsertPst.executeUpdate();
                                    foundCustomer = true;
                                    if (threadDebugFlag) logMessage("Customer identity: " + custID);
                                }
                                tempRs.close();
                            }
                            custRs.close();
                        }
                        catch (SQLException ex) {
                            errorCode = ex.getErrorCode();
                            if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                        }
                    }

                    phase = "looking up accounts";
                    acctSelectPst.clearParameters();
                    acctSelectPst.setInt(1, custID);
                    acctRs = tryExecuteQuery(acctSelectPst);

                    // Each account row is read with its own retry; a deadlock during next()
                    // repeats only the read.
                    while (true) {
                        try {
                            moreRows = acctRs.next();
                        }
                        catch (SQLException ex) {
                            errorCode = ex.getErrorCode();
                            if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                            continue;
                        }
                        // After this loop acctID and brokerID hold the last account row read, and
                        // the purchase step below uses those values.
                        if (! moreRows) break;
                        acctID = acctRs.getInt("acctid");
                        brokerID = acctRs.getInt("brokerid");
                        // nextFloat below 0.5 picks the account, so on average half of a
                        // customer's accounts are examined for sales.
                        if (randGen.nextFloat() < 0.5) {
                            // about half of the accounts are processed, chosen by a coin flip
                            if (threadDebugFlag) logMessage("Processing account " + acctID);

                            phase = "determining account assets";

                            acctAssetSelectPst.clearParameters();
                            acctAssetSelectPst.setInt(1, acctID);
                            // Each holding row carries a symbol in one of six columns; the nested
                            // checks below find which one is set.
                            acctAssetRs = tryExecuteQuery(acctAssetSelectPst);
                            // Reset per account so the commit-or-rollback choice only follows
                            // sales of this account.
                            saleHappened = false;
                            while (true) {
                                try {
                                    moreRows = acctAssetRs.next();
                                }
                                catch (SQLException ex) {
                                    errorCode = ex.getErrorCode();
                                    if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                                    continue;
                                }
                                if (! moreRows) break;
                                // wasNull after getString tells whether this row is a stock
                                // holding; if not, the next asset column is tried.
                                stockSym = acctAssetRs.getString("stocksym");
                                if (! acctAssetRs.wasNull()) {
                                    // A true answer here means sell: the stock's whole held amount
                                    // is taken off the account.
                                    assetShouldBeSold = buyOrSell(stockHistPst, stockSym, caution);
                                    if (assetShouldBeSold) {
                                        // we should sell this asset
                                        phase = "getting office ID for asset sale";
                                        officeIDPst.clearParameters();
                                        officeIDPst.setInt(1, brokerID);
                                        // The office row is read with a single next(); only the
                                        // first office for the broker is used.
                                        tempRs = tryExecuteQuery(officeIDPst);
                                        tempRs.next();
                                        officeID = tempRs.getInt(1);
                                        tempRs.close();

                                        phase = "getting shares to sell for asset sale";
                                        // The quantity is read before the holding rows are
                                        // deleted; after the delete the sum would be 0.
                                        acctEquitiesHeld = getEquityCount(sharesHeldPst, acctID, stockSym);

                                        phase = "getting stock price for asset sale";
                                        // Sale price is the current price row, not the last
                                        // history price used in the decision.
                                        equityPrice = getEquityPrice(stockValPst, stockSym);
                                        phase = "deleting sold asset records";
                                        // Deleting all rows for the symbol sells the entire
                                        // position in one step.
                                        deleteAssetRecord(stockAssetDelPst, acctID, stockSym);
                                        phase = "inserting shares into brokerage pool";
                                        brokeragePoolInsPst.clearParameters();
                                        brokeragePoolInsPst.setString(1, stockSym);
                                        brokeragePoolInsPst.setDouble(2, acctEquitiesHeld);
                                        brokeragePoolInsPst.setDouble(3, equityPrice);
                                        // Only stock sales put the sold quantity and price into
                                        // the brokerage pool.
                                        tryExecuteUpdate(brokeragePoolInsPst);
                                        phase="updating account balance";
                                        // A positive price here adds the sale proceeds to the
                                        // account's net worth.
                                        updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                                acctEquitiesHeld, equityPrice);
                                        phase = "entering transaction records";
                                        // false marks the history rows as a sale; the same helper
                                        // records purchases with true.
                                        enterXactHistoryRecords(csttrdhistStockInsPst, brktrdhistStockInsPst, maxXactIDSt, custID, brokerID, acctID,
                                                equityPrice, stockSym, acctEquitiesHeld, false);
                                        // Set for any sold asset of this account so the batch gets
                                        // a commit or rollback below.
                                        saleHappened = true;
                                        logMessage("Sold " + acctEquitiesHeld + " shares of stock " + stockSym +
                                                " for customer " + custID);
                                    }
                                }
                                else {
                                    // Currency sales follow the stock steps except for the office
                                    // lookup and the brokerage pool insert.
                                    currencySym = acctAssetRs.getString("currencysym");
                                    if (! acctAssetRs.wasNull()) {
                                        assetShouldBeSold = buyOrSell(currencyHistPst, currencySym, caution);
                                        if (assetShouldBeSold) {
                                            phase = "getting currencies to sell for asset sale";
                                            acctEquitiesHeld = getEquityCount(currencyHeldPst, acctID, currencySym);
                                            phase = "getting currency price for asset sale";
                                            equityPrice = getEquityPrice(currencyValPst, currencySym);
                                            phase = "deleting sold asset records";
                                            deleteAssetRecord(currencyAssetDelPst, acctID, currencySym);
                                            phase="updating account balance";
                                            updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                                    acctEquitiesHeld, equityPrice);
                                            phase = "entering transaction records";
                                            enterXactHistoryRecords(csttrdhistCurrInsPst, brktrdhistCurrInsPst, maxXactIDSt, custID, brokerID, acctID,
                                                    equityPrice, currencySym, acctEquitiesHeld, false);
                                            saleHappened = true;
                                            logMessage("Sold " + acctEquitiesHeld + " units of currency " + currencySym +
                                                    " for customer " + custID);
                                        }
                                    }
                                    else {
                                        // Commodity holdings are checked only when neither stock
                                        // nor currency column was set.
                                        commoditySym = acctAssetRs.getString("commoditysym");
                                        if (! acctAssetRs.wasNull()) {
                                            assetShouldBeSold = buyOrSell(commodityHistPst, commoditySym, caution);
                                            if (assetShouldBeSold) {
                                                phase = "getting commodities to sell for asset sale";
                                                acctEquitiesHeld = getEquityCount(commodityHeldPst, acctID, commoditySym);
                                                phase = "getting commodity price for asset sale";
                                                equityPrice = getEquityPrice(commodityValPst, commoditySym);
                                                phase = "deleting sold asset records";
                                                deleteAssetRecord(commodityAssetDelPst, acctID, commoditySym);
                                                phase="updating account balance";
                                                updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                                        acctEquitiesHeld, equityPrice);
                                                phase = "entering transaction records";
                                                enterXactHistoryRecords(csttrdhistCommInsPst, brktrdhistCommInsPst, maxXactIDSt, custID, brokerID, acctID,
                                                        equityPrice, commoditySym, acctEquitiesHeld, false);
                                                saleHappened = true;
                                                logMessage("Sold " + acctEquitiesHeld + " units of commodity " + commoditySym +
                                                        " for customer " + custID);
                                            }
                                        }
                                        else {
                                            // Metal sale: same count, price, delete, balance and
                                            // history steps as the other non-stock classes.
                                            metalSym = acctAssetRs.getString("metalsym");
                                            if (! acctAssetRs.wasNull()) {
                                                assetShouldBeSold = buyOrSell(metalHistPst, metalSym, caution);
                                                if (assetShouldBeSold) {
                                                    phase = "getting metals to sell for asset sale";
                                                    acctEquitiesHeld = getEquityCount(metalHeldPst, acctID, metalSym);
                                                    phase = "getting metal price for asset sale";
                                                    equityPrice = getEquityPrice(metalValPst, metalSym);
                                                    phase = "deleting sold asset records";
                                                    deleteAssetRecord(metalAssetDelPst, acctID, metalSym);
                                                    phase="updating account balance";
                                                    updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                                            acctEquitiesHeld, equityPrice);
                                                    phase = "entering transaction records";
                                                    enterXactHistoryRecords(csttrdhistMetalInsPst, brktrdhistMetalInsPst, maxXactIDSt, custID, brokerID, acctID,
                                                            equityPrice, metalSym, acctEquitiesHeld, false);
                                                    saleHappened = true;
                                                    logMessage("Sold " + acctEquitiesHeld + " units of metal " + metalSym +
                                                            " for customer " + custID);
                                                }
                                            }
                                            else {
                                                // Bond sale, using the bond statements in the same
                                                // order as the other classes.
                                                bondSym = acctAssetRs.getString("bondsym");
                                                if (! acctAssetRs.wasNull()) {
                                                    assetShouldBeSold = buyOrSell(bondHistPst, bondSym, caution);
                                                    if (assetShouldBeSold) {
                                                        phase = "getting bonds to sell for asset sale";
                                                        acctEquitiesHeld = getEquityCount(bondHeldPst, acctID, bondSym);
                                                        phase = "getting bond price for asset sale";
                                                        equityPrice = getEquityPrice(bondValPst, bondSym);
                                                        phase = "deleting sold asset records";
                                                        deleteAssetRecord(bondAssetDelPst, acctID, bondSym);
                                                        phase="updating account balance";
                                                        updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                                                acctEquitiesHeld, equityPrice);
                                                        phase = "entering transaction records";
                                                        enterXactHistoryRecords(csttrdhistBondInsPst, brktrdhistBondInsPst, maxXactIDSt, custID, brokerID, acctID,
                                                                equityPrice, bondSym, acctEquitiesHeld, false);
                                                        saleHappened = true;
                                                        logMessage("Sold " + acctEquitiesHeld + " bonds " + bondSym +
                                                                " for customer " + custID);
                                                    }
                                                }
                                                else {
                                                    // Last column checked; a row with all six symbol
                                                    // columns null is skipped without any action.
                                                    fundSym = acctAssetRs.getString("fundsym");
                                                    if (! acctAssetRs.wasNull()) {
                                                        assetShouldBeSold = buyOrSell(fundHistPst, fundSym, caution);
                                                        if (assetShouldBeSold) {
                                                            phase = "getting funds to sell for asset sale";
                                                            acctEquitiesHeld = getEquityCount(fundHeldPst, acctID, fundSym);
                                                            phase = "getting fund price for asset sale";
                                                            equityPrice = getEquityPrice(fundValPst, fundSym);
                                                            phase = "deleting sold asset records";
                                                            deleteAssetRecord(fundAssetDelPst, acctID, fundSym);
                                                            phase="updating account balance";
                                                            updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                                                    acctEquitiesHeld, equityPrice);
                                                            phase = "entering transaction records";
                                                            enterXactHistoryRecords(csttrdhistFundInsPst, brktrdhistFundInsPst, maxXactIDSt, custID, brokerID, acctID,
                                                                    equityPrice, fundSym, acctEquitiesHeld, false);
                                                            saleHappened = true;
                                                            logMessage("Sold " + acctEquitiesHeld + " mutual funds " + fundSym +
                                                                    " for customer " + custID);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Closed before the commit or rollback so the result set does not
                            // remain open across the transaction end.
                            acctAssetRs.close();
                            // The decision is made per account that sold something; a rollback
                            // undoes every write still uncommitted, including the customer
                            // reservation made this pass.
                            if (saleHappened) {
                                // 75% of the time we commit the sale, otherwise we roll it back
                                if (randGen.nextFloat() < 0.75) {
                                    phase = "committing asset sale";
                                    logMessage("Committing sale");
                                    // Commit also makes durable the custinuse changes made since
                                    // the last commit.
                                    con.commit();
                                }
                                else {
                                    phase = "rolling back asset sale";
                                    logMessage("Rolling back sale");
                                    con.rollback();
                                }
                            }
                        }
                    }
                    // Purchases below run after every account was read, against the last account
                    // row's acctID and brokerID.
                    acctRs.close();

                    // One draw picks the asset class for the single purchase attempt of this pass.
                    equitySelected = randGen.nextFloat();
                    phase = "retrieving account balance for equity purchase";
                    acctBalanceFound = false; emptyResults=false;
                    // The balance query is rerun until the account row is found, with the miss
                    // logged once.
                    while (! acctBalanceFound) {
                        try {
                            acctbalanceSelectPst.clearParameters();
                            acctbalanceSelectPst.setInt(1, acctID);
                            tempRs = tryExecuteQuery(acctbalanceSelectPst);
                            acctBalanceFound = tempRs.next();
                            if (! acctBalanceFound) {
                                tempRs.close();
                                if (! emptyResults) {
                                    logMessage("Results not found for account " + acctID);
                                    emptyResults = true;
                                }
                            }
                            else {
                                // This balance sets the most that can be bought; it is not read
                                // again before the purchase.
                                currentAccountBalance = tempRs.getFloat(1);
                                tempRs.close();
                                if (emptyResults) logMessage("Results found for account " + acctID);
                            }
                        }
                        catch (SQLException ex) {
                            errorCode = ex.getErrorCode();
                            if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                        }
                    }
                    // Reset so only a purchase made in this pass triggers the commit or rollback
                    // at the end.
                    purchaseHappened = false;
                    // The draw splits into stocks below 0.75, then currency, commodities, metals,
                    // bonds and funds with widths 0.03, 0.08, 0.03, 0.08 and 0.03; nextFloat is
                    // below 1, so exactly one branch runs.
                    if (equitySelected < 0.75) {  //75%
                        //we are buying stocks
                        symIndex = (int) (randGen.nextFloat() * (float) letters.length());
                        // symIndex is nextFloat times 26 truncated, so it runs 0 to 25; a draw of
                        // 0.5 gives 13 and the letter N.
                        searchStr = letters.substring(symIndex, symIndex + 1);
                        phase = "getting list of equities starting with " + searchStr ;
                        // The list holds every stock symbol at or after that letter, so the scan
                        // can run past the letter into later ones.
                        equityList = getEquityList(stockSelectPst, searchStr);
                        equityCount = 0;
                        // The loop ends when the list runs out or a purchase breaks out of it.
                        while (equityCount < 10) {
                            try {
                                moreRows = equityList.next();
                                // A deadlock while reading repeats only the read; moreRows decides
                                // the exit.
                                if (moreRows) equitySym = equityList.getString(1);
                            }
                            catch (SQLException ex) {
                                errorCode = ex.getErrorCode();
                                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                                continue;
                            }
                            if (! moreRows) break;
                            phase = "deciding whether to buy " + equitySym;
                            // The same trend test used for selling picks which stock to buy.
                            goodEquity = buyOrSell(stockHistPst, equitySym, caution);
                            if (goodEquity) {
                                phase = "getting price for " + equitySym;
                                equityPrice = getEquityPrice(stockValPst, equitySym);
                                // Prices of 0.01 or less skip the purchase, which also keeps the
                                // division below away from zero.
                                if (equityPrice > 0.01) {    // avoids dividing by a zero or tiny price
                                // The amount is a random fraction of what the balance affords; a
                                // balance of 50,000 at price 125 allows 400, and a draw of 0.3
                                // buys 120.
                                acctEquitiesBought = (randGen.nextFloat() * (currentAccountBalance / equityPrice ));
                                // Too small an amount skips this symbol and the scan moves to the
                                // next one.
                                if (   acctEquitiesBought >= 10) {
                                    // only buy lots of at least 10 units
                                    // buy the stock
                                    phase = "updating account balance";
                                    // Passing the price negated turns the net-worth update into a
                                    // deduction of amount * price.
                                    updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                            acctEquitiesBought, (-1 * equityPrice));
                                    phase = "entering transaction records";
                                    // true marks the history rows as a purchase at the current
                                    // price.
                                    enterXactHistoryRecords(csttrdhistStockInsPst, brktrdhistStockInsPst, maxXactIDSt, custID, brokerID, acctID,
                                            equityPrice, equitySym, acctEquitiesBought, true);
                                    phase = "entering asset record";
                                    // The bought amount is added to an existing holding row or
                                    // inserted as a new one.
                                    enterAcctAssets(stockAsstEntryPst, stockAsstUpdatePst, acctID, equitySym, acctEquitiesBought);
                                    purchaseHappened = true;
                                    logMessage("Bought " + acctEquitiesBought + " shares of stock " + equitySym +
                                            " for customer " + custID);
                                    // At most one stock is bought per pass; the break leaves the
                                    // symbol scan.
                                    break;
                                } }
                                // end purchaseprice over zero restriction
                            }
                            // end goodequity loop, if true
                        }
                        // Closed whether a purchase happened or the list ran out.
                        equityList.close();
                    }

                    // Currency purchase: same letter pick, scan, trend test, random amount and
                    // three writes as for stocks.
                    if (equitySelected >= 0.75 && equitySelected < 0.78) { //3%
                        //we are buying currency

                        symIndex = (int) (randGen.nextFloat() * (float) letters.length());
                        searchStr = letters.substring(symIndex, symIndex + 1);
                        phase = "getting list of equities starting with " + searchStr;
                        equityList = getEquityList(currencySelectPst, searchStr);
                        equityCount = 0;
                        while (equityCount < 10) {
                            try {
                                moreRows = equityList.next();
                                if (moreRows) equitySym = equityList.getString(1);
                            }
                            catch (SQLException ex) {
                                errorCode = ex.getErrorCode();
                                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                                continue;
                            }
                            if (! moreRows) break;
                            phase = "deciding whether to buy " + equitySym;
                            goodEquity = buyOrSell(currencyHistPst, equitySym, caution);
                            if (goodEquity) {
                                phase = "getting price for " + equitySym;
                                equityPrice = getEquityPrice(currencyValPst, equitySym);
                                if (equityPrice > 0.01) {    // avoids dividing by a zero or tiny price
                                acctEquitiesBought = (randGen.nextFloat() * (currentAccountBalance / equityPrice));
                                if (   acctEquitiesBought >= 10) {
                                    // only buy lots of at least 10 units
                                    // buy the currency
                                    phase = "updating account balance";
                                    updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                            acctEquitiesBought, (-1 * equityPrice));
                                    phase = "entering transaction records";
                                    enterXactHistoryRecords(csttrdhistCurrInsPst, brktrdhistCurrInsPst, maxXactIDSt, custID, brokerID, acctID,
                                            equityPrice, equitySym, acctEquitiesBought, true);
                                    phase = "entering asset record";
                                    enterAcctAssets(currencyAsstEntryPst, currencyAsstUpdatePst, acctID, equitySym, acctEquitiesBought);
                                    purchaseHappened = true;
                                    logMessage("Bought " + acctEquitiesBought + " units of currency " + equitySym +
                                            " for customer " + custID);
                                    break;
                            }   }
                            // end purchaseprice over zero restriction
                            }
                        }
                        equityList.close();
                    }

                    // Commodity purchase, using the commodity list, history, price, history-insert
                    // and holding statements.
                    if (equitySelected >= 0.78 && equitySelected < 0.86) { //8%
                        //we are buying commodities

                        symIndex = (int) (randGen.nextFloat() * (float) letters.length());
                        searchStr = letters.substring(symIndex, symIndex + 1);
                        phase = "getting list of equities starting with " + searchStr;
                        equityList = getEquityList(commoditySelectPst, searchStr);
                        equityCount = 0;
                        while (equityCount < 10) {
                            try {
                                moreRows = equityList.next();
                                if (moreRows) equitySym = equityList.getString(1);
                            }
                            catch (SQLException ex) {
                                errorCode = ex.getErrorCode();
                                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                                continue;
                            }
                            if (! moreRows) break;
                            phase = "deciding whether to buy " + equitySym;
                            goodEquity = buyOrSell(commodityHistPst, equitySym, caution);
                            if (goodEquity) {
                                phase = "getting price for " + equitySym;
                                equityPrice = getEquityPrice(commodityValPst, equitySym);
                                if (equityPrice > 0.01) {    // avoids dividing by a zero or tiny price
                                acctEquitiesBought = (randGen.nextFloat() * (currentAccountBalance / equityPrice));
                                if (   acctEquitiesBought >= 10) {
                                    // only buy lots of at least 10 units
                                    // buy the commodity
                                    phase = "updating account balance";
                                    updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                            acctEquitiesBought, (-1 * equityPrice));
                                    phase = "entering transaction records";
                                    enterXactHistoryRecords(csttrdhistCommInsPst, brktrdhistCommInsPst, maxXactIDSt, custID, brokerID, acctID,
                                            equityPrice, equitySym, acctEquitiesBought, true);
                                    phase = "entering asset record";
                                    enterAcctAssets(commodityAsstEntryPst, commodityAsstUpdatePst, acctID, equitySym, acctEquitiesBought);
                                    purchaseHappened = true;
                                    logMessage("Bought " + acctEquitiesBought + " units of commodity " + equitySym +
                                            " for customer " + custID);
                                    break;
                            } }
                            // end purchaseprice over zero restriction
                            }
                        }
                        equityList.close();
                    }

                    // Metal purchase with the metal statements; the steps and limits match the
                    // stock branch.
                    if (equitySelected >= 0.86 && equitySelected < 0.89) { //3%
                        //we are buying metals

                        symIndex = (int) (randGen.nextFloat() * (float) letters.length());
                        searchStr = letters.substring(symIndex, symIndex + 1);
                        phase = "getting list of equities starting with " + searchStr;
                        equityList = getEquityList(metalSelectPst, searchStr);
                        equityCount = 0;
                        while (equityCount < 10) {
                            try {
                                moreRows = equityList.next();
                                if (moreRows) equitySym = equityList.getString(1);
                            }
                            catch (SQLException ex) {
                                errorCode = ex.getErrorCode();
                                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                                continue;
                            }
                            if (! moreRows) break;
                            phase = "deciding whether to buy " + equitySym;
                            goodEquity = buyOrSell(metalHistPst, equitySym, caution);
                            if (goodEquity) {
                                phase = "getting price for " + equitySym;
                                equityPrice = getEquityPrice(metalValPst, equitySym);
                                if (equityPrice > 0.01) {    // avoids dividing by a zero or tiny price
                                acctEquitiesBought = (randGen.nextFloat() * (currentAccountBalance / equityPrice));
                                if (   acctEquitiesBought >= 10) {
                                    // only buy lots of at least 10 units
                                    // buy the metal
                                    phase = "updating account balance";
                                    updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                            acctEquitiesBought, (-1 * equityPrice));
                                    phase = "entering transaction records";
                                    enterXactHistoryRecords(csttrdhistMetalInsPst, brktrdhistMetalInsPst, maxXactIDSt, custID, brokerID, acctID,
                                            equityPrice, equitySym, acctEquitiesBought, true);
                                    phase = "entering asset record";
                                    enterAcctAssets(metalAsstEntryPst, metalAsstUpdatePst, acctID, equitySym, acctEquitiesBought);
                                    purchaseHappened = true;
                                    logMessage("Bought " + acctEquitiesBought + " units of metal " + equitySym +
                                            " for customer " + custID);
                                    break;
                            } }
                            // end purchaseprice over zero restriction
                            }
                        }
                        equityList.close();
                    }

                    // Bond purchase with the bond statements; the steps and limits match the stock
                    // branch.
                    if (equitySelected >= 0.89 && equitySelected < 0.97) { //8%
                        //we are buying bonds
                        symIndex = (int) (randGen.nextFloat() * (float) letters.length());
                        searchStr = letters.substring(symIndex, symIndex + 1);
                        phase = "getting list of equities starting with " + searchStr;
                        equityList = getEquityList(bondSelectPst, searchStr);
                        equityCount = 0;
                        while (equityCount < 10) {
                            try {
                                moreRows = equityList.next();
                                if (moreRows) equitySym = equityList.getString(1);
                            }
                            catch (SQLException ex) {
                                errorCode = ex.getErrorCode();
                                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                                continue;
                            }
                            if (! moreRows) break;
                            phase = "deciding whether to buy " + equitySym;
                            goodEquity = buyOrSell(bondHistPst, equitySym, caution);
                            if (goodEquity) {
                                phase = "getting price for " + equitySym;
                                equityPrice = getEquityPrice(bondValPst, equitySym);
                                if (equityPrice > 0.01) {    // avoids dividing by a zero or tiny price
                                acctEquitiesBought = (randGen.nextFloat() * (currentAccountBalance / equityPrice));
                                if (   acctEquitiesBought >= 10) {
                                    // only buy lots of at least 10 units
                                    // buy the bond
                                    phase = "updating account balance";
                                    updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                            acctEquitiesBought, (-1 * equityPrice));
                                    phase = "entering transaction records";
                                    enterXactHistoryRecords(csttrdhistBondInsPst, brktrdhistBondInsPst, maxXactIDSt, custID, brokerID, acctID,
                                            equityPrice, equitySym, acctEquitiesBought, true);
                                    phase = "entering asset record";
                                    enterAcctAssets(bondAsstEntryPst, bondAsstUpdatePst, acctID, equitySym, acctEquitiesBought);
                                    purchaseHappened = true;
                                    logMessage("Bought " + acctEquitiesBought + " bonds " + equitySym +
                                            " for customer " + custID);
                                    break;
                            } }
                            // end purchaseprice over zero restriction
                            }
                        }
                        equityList.close();
                    }

                    // Fund purchase with the fund statements; the steps and limits match the stock
                    // branch.
                    if (equitySelected >= 0.97 && equitySelected < 1.00) { //3%
                        //we are buying funds

                        symIndex = (int) (randGen.nextFloat() * (float) letters.length());
                        searchStr = letters.substring(symIndex, symIndex + 1);
                        phase = "getting list of equities starting with " + searchStr;
                        equityList = getEquityList(fundSelectPst, searchStr);
                        equityCount = 0;
                        while (equityCount < 10) {
                            try {
                                moreRows = equityList.next();
                                if (moreRows) equitySym = equityList.getString(1);
                            }
                            catch (SQLException ex) {
                                errorCode = ex.getErrorCode();
                                if (errorCode != JTraderS.DEADVICTIM) throw(ex);
                                continue;
                            }
                            if (! moreRows) break;
                            phase = "deciding whether to buy " + equitySym;
                            goodEquity = buyOrSell(fundHistPst, equitySym, caution);
                            if (goodEquity) {
                                phase = "getting price for " + equitySym;
                                equityPrice = getEquityPrice(fundValPst, equitySym);
                                if (equityPrice > 0.01) {    // avoids dividing by a zero or tiny price
                                acctEquitiesBought = (randGen.nextFloat() * (currentAccountBalance / equityPrice));
                                if (   acctEquitiesBought >= 10) {
                                    // only buy lots of at least 10 units
                                    // buy the mutual fund
                                    phase = "updating account balance";
                                    updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, acctID,
                                            acctEquitiesBought, (-1 * equityPrice));
                                    phase = "entering transaction records";
                                    enterXactHistoryRecords(csttrdhistFundInsPst, brktrdhistFundInsPst, maxXactIDSt, custID, brokerID, acctID,
                                            equityPrice, equitySym, acctEquitiesBought, true);
                                    phase = "entering asset record";
                                    enterAcctAssets(fundAsstEntryPst, fundAsstUpdatePst, acctID, equitySym, acctEquitiesBought);
                                    purchaseHappened = true;
                                    logMessage("Bought " + acctEquitiesBought + " funds " + equitySym +
                                            " for customer " + custID);
                                    break;
                            } }
                            // end purchaseprice over zero restriction
                            }
                        }
                        equityList.close();
                    }

                    // A purchase gets its own commit-or-rollback draw, separate from the sales
                    // decisions made per account above.
                    if (purchaseHappened) {
                        // 75% of the time we commit the purchase, otherwise we roll it back
                        if (randGen.nextFloat() < 0.75) {
                            phase = "committing asset purchase";
                            logMessage("Committing purchase");
                            // Commit also makes durable the custinuse changes made since the last
                            // commit.
                            con.commit();
                        }
                        else {
                            phase = "rolling back asset purchase";
                            logMessage("Rolling back purchase");
                            // A rollback also undoes any custinuse changes not yet committed.
                            con.rollback();
                        }
                    }

                    // pause a period of time until the next round
                    passEndTime = System.currentTimeMillis();
                    // Memory use is logged only in debug mode, once per pass.
                    if (threadDebugFlag)
                        logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));

                    // Rounds down to the current interval boundary and adds one interval; a pass
                    // ending at 1,234,567 ms waits until 1,500,000, and one ending exactly at
                    // 1,200,000 also waits until 1,500,000.
                    passEndTime = (passEndTime / TIMEINTERVAL) * TIMEINTERVAL + TIMEINTERVAL;

                    // The target is an absolute time, so pass start times stay on interval
                    // boundaries however long each pass took.
                    myAlarm.sleepAbsolute(passEndTime);
                }
            }
            else {
                // The pooled path does no trading and ends the thread after logging.
                System.out.println("Unable to use connection pooling with MS SQL Server");
                logMessage("Unable to use connection pooling with MS SQL Server");
                return;
            }
        }
        catch (SQLException ex)  {
            // phase names the step that was running, set just before each database call.
            System.out.println("Thread " + threadID + " failed " + phase);
            System.out.println("Message:  "   + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    "   + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());
            // custID is set only after all statements are prepared, so the delete statement exists
            // whenever this branch runs.
            if (custID > 0) {
                try {
                    phase = "deleting old customer ID from custinuse table";
                    custInUseDeletePst.clearParameters();
                    custInUseDeletePst.setInt(1, custID);
                    // The reservation is deleted on the same connection, with auto-commit off and
                    // no commit here.
                    tryExecuteUpdate(custInUseDeletePst);
                }
                catch (SQLException et) {
                    logMessage("Unable to clear customer in use");
                }
            }
            // Stack traces are printed only in debug mode for SQL errors; the generic handler
            // below always prints one.
            if (threadDebugFlag) ex.printStackTrace();
            // A failure while closing is ignored because the thread is ending either way.
            if (con != null) try {
                con.close();
            } catch (SQLException ez) {
            }
            return;
        }
        catch (ClassNotFoundException fex)  {
            // Raised by Class.forName when the driver class is not on the classpath; no connection
            // exists yet, so there is nothing to close.
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
            if (threadDebugFlag) fex.printStackTrace();
            return;
        }
        catch (Exception e) {
            // Catches any other exception, such as a runtime error, with the same customer release
            // and connection close as the SQL handler.
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
            // custID is set only after all statements are prepared, so the delete statement exists
            // whenever this branch runs.
            if (custID > 0) {
                try {
                    phase = "deleting old customer ID from custinuse table";
                    custInUseDeletePst.clearParameters();
                    custInUseDeletePst.setInt(1, custID);
                    tryExecuteUpdate(custInUseDeletePst);
                }
                catch (SQLException et) {
                    logMessage("Unable to clear customer in use");
                }
            }


            if (threadDebugFlag) e.printStackTrace();
            // The connection is closed if it was opened, and close errors are ignored before the
            // thread ends.
            if (con != null) try {
                con.close();
            } catch (SQLException ez) {
            }
            return;
        }
    }
}
