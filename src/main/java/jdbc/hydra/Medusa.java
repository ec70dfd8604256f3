/*
 * Replays customer trade transactions from a source database onto a target database, then compares
 * the two databases' equity tables, accounts, account assets and brokerage pool, reporting each
 * difference on standard output and in a timestamped log. main merges command-line options with an
 * optional properties file, builds both connection URLs, opens the log, connects and prepares its
 * statements up front. It then runs up to three phases, which -norf, -noeqcheck and -nocheck
 * switch off. The static helpers write balance, asset and history rows on the target for each
 * replayed transaction, and myCompare lets small numeric drift pass in the checks. All methods
 * share one static Common instance and one static log writer, so logMessage works only after main
 * opens the log.
 */
package jdbc.hydra;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

/**
 * Every member is static. main keeps its working state in local variables, and the helpers receive
 * the prepared statements they run as parameters. The class itself therefore holds only the shared
 * Common helper, the zero constant and the two log handles.
 */
public class Medusa {
	/**
	 * A single Common instance that every method here goes through to run queries and updates,
	 * step through result sets, read columns by index or name, and pass BigDecimal values through
	 * trimDigits before binding them.
	 */
	private static Common myCommon = new Common();
	/**
	 * Default log name. main declares a local logFileName of its own, resolves it from -logfile,
	 * the properties file or the same default text, and opens the log from that local value.
	 */
	private static String logFileName = "medusa.log";
	/**
	 * Built from the double 0.0, this is an exact zero with scale 0. main uses it as the starting
	 * value of its BigDecimal locals and as the substitute when an account or asset quantity
	 * column reads as SQL NULL. Because BigDecimal.compareTo ignores scale, it still compares
	 * equal to a stored 0.00.
	 */
	private static final BigDecimal ZERO = new BigDecimal(0.0);
	/**
	 * Stays null until main wraps fileOut in it, after the connection URLs are built. logMessage
	 * dereferences it without a check, so a call made before that point fails with a
	 * NullPointerException.
	 */
	private static PrintWriter logFileHandle = null;
	/**
	 * The stream underneath the log writer. It is opened with the single-argument FileOutputStream
	 * constructor, which replaces any existing file of that name rather than appending to it, so
	 * each run starts a fresh log.
	 */
	private static FileOutputStream fileOut = null;

	
	// Utility routine to return the current time, formatted for a log file
	private static String logTime()
	{
		// Builds a new formatter on every call, so no formatter state is shared between calls. The
		// pattern ends in two spaces, which separate the stamp from the message text that
		// logMessage appends to it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");
		Calendar cal = Calendar.getInstance();
		return sdf.format(cal.getTime());
	}
	// Utility routine to write a timestamped message to the log file
	public static void logMessage(String message)
	{
		// Flushes after every line, so each line already logged is in the file even if the run
		// later ends through System.exit or an exception. main must have opened the log before the
		// first call.
		logFileHandle.println(logTime() + message);
		logFileHandle.flush();
		return;
	}
	/*****************************************************************************/
	/* Displays use syntax to stdout                                             */
	/*****************************************************************************/
	public static void printUsage()
	{
		// Called when there are no arguments, for -help, and when a value option is the last
		// argument. The options marked "not saved" are the run-mode flags that main never writes
		// back to the properties file; connection, log file and driver settings are saved.
		System.out.println("\nUsage: java jdbc.hydra.Medusa [-options]\n");
		System.out.println("where options include:");
		System.out.println("    -srcdb        Source database name");
		System.out.println("    -srchost      Source database hostname");
		System.out.println("    -srcport      Source database port");
		System.out.println("    -srcuser      Source database username");
		System.out.println("    -srcpass      Source database password");
		System.out.println("    -srct2        Source database uses Type II JDBC driver");
		System.out.println("    -srct4        Source database uses Type IV JDBC driver\n");
		System.out.println("    -targdb       Target database name");
		System.out.println("    -targhost     Target database hostname");
		System.out.println("    -targport     Target database service");		
		System.out.println("    -targuser     Target database username");
		System.out.println("    -targpass     Target database password");
		System.out.println("    -targt2       Target database uses Type II JDBC driver");
		System.out.println("    -targt4       Target database uses Type IV JDBC driver\n");
		System.out.println("    -propfile     Properties file used to store program settings");
		System.out.println("    -logfile      Log file name\n");
		System.out.println("    -norf         Don't roll forward acct xacts (not saved)");
		System.out.println("    -nocheck      Don't check accounts (not saved)");
		System.out.println("    -noeqcheck    Don't check equities (not saved)");
		System.out.println("    -chkallaccts  Check all accounts (not saved)");
		System.out.println("    -spy          Activates JDBCSpy for debugging");		
		System.out.println("                  Source log = srcspy.log, target log = trgspy.log");
		System.out.println("    -help         Displays this text");
	}	
	/*****************************************************************************/
	/* Function to delete an asset record from an account after its sold         */
	/*****************************************************************************/
	public static void deleteAssetRecord(PreparedStatement deleteStmt, int acctID, String equitySymbol,
			BigDecimal equityCount) throws SQLException, HydraLockException {
		// Binds account, symbol and the trimmed count into a delete whose where clause, in every
		// statement main passes here, matches acctid, the type's symbol column and its exact held
		// quantity. A holding is removed only when its stored amount equals the bound quantity; a
		// row holding a different amount of the same symbol is left in place. Callers choose
		// between the combined acctassets statement and the matching per-type table statement.
		deleteStmt.clearParameters();
		deleteStmt.setInt(1, acctID);
		deleteStmt.setString(2, equitySymbol);
		deleteStmt.setBigDecimal(3, myCommon.trimDigits(equityCount));
		myCommon.tryExecuteUpdate(deleteStmt);
	}
	/********************************************************************************/
	/* Function to update the net worth field for an account. After the particular  */
	/* asset has been purchased/sold (via enterAcctAssets or deleteAssetRecord      */
	/* functions), the account balance is adjusted by the value of the trade.       */
	/********************************************************************************/
	public static void updateAcctNetWorth(PreparedStatement selectPst, PreparedStatement updatePst, 
										  int acctID, BigDecimal equityCount, BigDecimal equityPrice)
										  throws SQLException, HydraLockException
	{
		ResultSet acctRs = null;
		// Reads the account's current balance on the target, adds count times price, replaces an
		// out-of-range result with the refresh amount, and writes the result back. The sign of the
		// price carries the direction: sell branches pass the sale price unchanged, and buy
		// branches pass it negated.
		BigDecimal currentAccountBalance = new BigDecimal(0.0);
		boolean acctFound = false;
		boolean messageLogged = false;
		selectPst.clearParameters();
		selectPst.setInt(1, acctID);
		// One row is expected for the acctid. Only the first row's first column is read, and that
		// result set is closed before the update runs on the same connection.
		acctRs = myCommon.tryExecuteQuery(selectPst);
		acctRs = myCommon.tryRsNext(acctRs);
		currentAccountBalance = myCommon.getBigDecimal(acctRs, 1);
		acctRs.close();
		// total up cost of assets purchased/sold
		currentAccountBalance = currentAccountBalance.add(equityCount.multiply(equityPrice));
		// if the account balance is below the minimum, or above the maximum, reset it to the refresh amt
		if ((currentAccountBalance.compareTo(Settings.MINACCTBAL) < 0) || (currentAccountBalance.compareTo(Settings.MAXACCTBAL) > 0)) {
			// Worked example: a balance of 1000 with 10 units bought at 25 arrives here as price
			// -25, giving 1000 + 10 × -25 = 750, which is kept if it lies within the Settings
			// bounds; a sale of 10 at 25 gives 1250 instead. A result below MINACCTBAL or above
			// MAXACCTBAL is replaced by ACCTREFRESHAMT, not by the nearer bound.
			currentAccountBalance = Settings.ACCTREFRESHAMT;
		}
		// The trimmed balance is the value stored, while the log line below prints
		// currentAccountBalance as computed, before trimming.
		updatePst.clearParameters();
		updatePst.setBigDecimal(1, myCommon.trimDigits(currentAccountBalance));
		updatePst.setInt(2, acctID);
		myCommon.tryExecuteUpdate(updatePst);
		logMessage("Account: " + acctID + " new balance: " + currentAccountBalance.toString());
		return;
	}
	/*****************************************************************************/
	/* Enters a new record into an account's asset table                         */
	/*****************************************************************************/
	public static void enterAcctAssets(PreparedStatement insertStmt, int acctID,
									   String equitySym, BigDecimal equitiesBought)
									   throws SQLException, HydraLockException
	{
		// Adds one holding row per purchase, bound as account, symbol and trimmed quantity. The
		// statement is a plain insert, so an existing row for the same symbol is not updated.
		// Repeated buys of one symbol therefore produce separate rows, and a later sale can delete
		// each one only by its own exact quantity.
		insertStmt.clearParameters();
		insertStmt.setInt(1, acctID);
		insertStmt.setString(2, equitySym);
		insertStmt.setBigDecimal(3, myCommon.trimDigits(equitiesBought));
		myCommon.tryExecuteUpdate(insertStmt);
	}
	/*****************************************************************************/
	/* Enters a new record into the customer transaction history                 */
	/*****************************************************************************/
	public static void enterXactHistoryRecords(PreparedStatement custHistPst,
											   Statement xactIDQuery,
											   int custID, int acctID, int brokerID, 
											   BigDecimal equityPrice, String equitySymbol,
											   BigDecimal equityCount, boolean bought)
											   throws SQLException, HydraLockException
	{
		// Writes one history row on the target under a new id drawn from the target's xactid
		// sequence, not the source transaction id, and stamps it with today's date. The replayed
		// row keeps its customer, broker, account, direction, price, symbol and quantity, but not
		// its source id or sale date, which the source lookups never read.
		int myXactID = 0;
		ResultSet xactRs = null;
		// the new transaction id comes from the xactid sequence
		xactRs = myCommon.tryExecuteQuery(xactIDQuery, "select pub.xactid.nextval from sysprogress.sysviews where viewname='fundval'");
		// A fresh sequence value is drawn before the insert, once per call. Only the first column
		// of the first row is used as the new transaction id.
		xactRs = myCommon.tryRsNext(xactRs);
		myXactID = myCommon.getInt(xactRs, 1);
		xactRs.close();
		
		// Built from the current clock, so every history row written by one run carries the date
		// on which that row was written.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		
		// The parameter order follows the column lists main prepares for both custtradehist and
		// the per-type trade tables: transactid, custid, brokerid, acctid, bought, saledate,
		// saleprice, then the type's symbol and quantity columns.
		custHistPst.clearParameters();
		custHistPst.setInt(1, myXactID);
		custHistPst.setInt(2, custID);
		custHistPst.setInt(3, brokerID);
		custHistPst.setInt(4, acctID);
		custHistPst.setBoolean(5, bought);
		custHistPst.setDate(6, today);
		// Price and quantity are bound as float rather than BigDecimal, so they are rounded to
		// float precision on the way into the history row, unlike the trimmed BigDecimal bindings
		// the other helpers use.
		custHistPst.setFloat(7, equityPrice.floatValue());
		custHistPst.setString(8, equitySymbol);
		custHistPst.setFloat(9, equityCount.floatValue());
		myCommon.tryExecuteUpdate(custHistPst);
		
		return;
	}
	/*****************************************************************************/
	/* Compares two BigDecimal numbers. If they're exact, we're OK               */
	/* If they're differing by a small amount (within 0.5% of each other), we    */
	/* consider this a "rounding error" and report a 0 (equal) value, otherwise  */
	/* we report a simple greater than/less than.                                */
	/*****************************************************************************/
	public static int myCompare(BigDecimal v1, BigDecimal v2)
	{
		// Returns 0 when the values are equal or within half a percent of each other, and
		// v1.compareTo(v2) otherwise. The difference is measured relative to v1, or relative to v2
		// when v1 is zero. A gap of exactly half a percent, such as 100 against 100.5, still
		// counts as equal, because the test is strictly greater than.
		int result = 0;
		double d1 = 0;
		double d2 = 0;
		double pct = 0;
		
		// BigDecimal.compareTo ignores scale, so values such as 2.50 and 2.5 take this equal path
		// without any floating-point work.
		if (v1.compareTo(v2) != 0) {
			// we've got a different value - calculate the percentage difference
			d1 = v1.doubleValue();
			d2 = v2.doubleValue();
			// With v1 at zero, the division uses v2. For example, 0 against 0.001 gives |(0 -
			// 0.001) / 0.001| = 1, far over the limit, so any nonzero value compared against zero
			// is reported as different. Two zeros never reach this point, because compareTo has
			// already matched them.
			if (d1 == 0) {
				pct = Math.abs((d1 - d2) / d2);
			} else {
				pct = Math.abs((d2 - d1) / d1);
			}
			// if the percentage is < 0.5 percent we don't worry
			if (pct > 0.005) {
				// Worked example: 100 against 101 gives |(101 - 100) / 100| = 0.01, which is over
				// 0.005, so the result is 100.compareTo(101) = -1. 100 against 100.4 gives 0.004,
				// so 0 is returned.
				result = v1.compareTo(v2);
			} else {
				result = 0;
			}
		} else {
			result = 0;
		}
		return (result);
	}
	/*****************************************************************************/
	/* Main application starts here                                              */
	/*****************************************************************************/
	public static void main(String args[])
	{
		// local variable declarations
		String sourceDBName = "";
		// Each final setting starts as the empty string. The missing-parameter check treats an
		// empty string as absent, and the properties branch turns a key missing from the file into
		// the empty string so that this check still sees it.
		String sourceHost = "";
		String sourcePort = "";
		String sourceUsername = "";
		String sourcePassword = "";
		String targetDBName = "";
		String targetHost = "";
		String targetPort = "";
		String targetUsername = "";
		String targetPassword = "";
		String propertyFile = "";
		// Local to main and separate from the static field of the same name. Its final value
		// decides which file the log writer opens.
		String logFileName = "";
		// false selects the Type IV URL form and true the Type II form. The Specified flags record
		// whether -srct2/-srct4 or -targt2/-targt4 appeared, because only an explicit choice on
		// the command line overrides the properties file.
		boolean srct2driver = false;
		boolean trgt2driver = false;
		boolean srcDriverSpecified = false;
		boolean trgDriverSpecified = false;
		// Set by -spy. It adds spy logging to both URLs, in the form suited to each driver type,
		// and loads the spy driver class when either side uses Type II.
		boolean JDBCSpyOn = false;
		// temp vars for command line args
		String tSourceDBName = "";
		// Command-line values only. An empty string here means the option was not given, which
		// lets the properties file fill the value in. It also decides whether the value is written
		// back to the file.
		String tSourceHost = "";
		String tSourcePort = "";
		String tSourceUsername = "";
		String tSourcePassword = "";
		String tSrct2driver = "";
		String tTargetDBName = "";
		String tTargetHost = "";
		String tTargetPort = "";
		String tTargetUsername = "";
		String tTargetPassword = "";
		String tTargt2driver = "";
		String tLogFileName = "";
		// roll forward accounts flag 
		boolean rollForwardRequired = true;
		// check accounts flag
		boolean acctsShouldBeChecked = true;
		// check equities flag
		boolean equitiesShouldBeChecked = true;
		// flag set to process only those accounts that had transactions
		boolean checkXactAcctsOnly = true;
		// error string in case of missing parameters
		String errorString = null;
		// The source connection is only read from in main. The target connection receives every
		// insert, update and delete, and also serves the comparison reads.
		Connection sourceConn = null;
		Connection targetConn = null;
		// Created on the target, so the xactid sequence that enterXactHistoryRecords draws new ids
		// from is the target's sequence.
		Statement maxXactIDSt = null;
		Statement xactSelStmt = null;
		Statement srcAcctSelSt = null;
		Statement srcBrokeragePoolSt = null;
		ResultSet xactRs = null;
		ResultSet srcAcctRs = null;
		ResultSet trgAcctRs = null;
		ResultSet srcAcctAssetRs = null;
		ResultSet trgAcctAssetRs = null;
		ResultSet srcBrokeragePoolRs = null;
		ResultSet trgBrokeragePoolRs = null;
		ResultSet srcStockRs = null;
		ResultSet srcCurrencyRs = null;
		ResultSet srcCommodityRs = null;
		ResultSet srcMetalRs = null;
		ResultSet srcBondRs = null;
		ResultSet srcFundRs = null;
		ResultSet trgStockRs = null;
		ResultSet trgCurrencyRs = null;
		ResultSet trgCommodityRs = null;
		ResultSet trgMetalRs = null;
		ResultSet trgBondRs = null;
		ResultSet trgFundRs = null;
		// Note - separate select, insert, update and delete prepared statements for 
		// tables that are in both older and newer records
		PreparedStatement stockAssetDelPst = null;
		// Two families of write statements. The plain names act on the combined acctassets and
		// custtradehist tables, and the Norm names act on the per-type tables such as acctstock
		// and custstocktrades. For each transaction, the roll-forward picks the family that
		// matches the source table in which that transaction was found.
		PreparedStatement currencyAssetDelPst = null;
		PreparedStatement commodityAssetDelPst = null;
		PreparedStatement metalAssetDelPst = null;
		PreparedStatement bondAssetDelPst = null;
		PreparedStatement fundAssetDelPst = null;
		PreparedStatement brokeragePoolInsPst = null;
		PreparedStatement csttrdhistStockInsPst = null;
		PreparedStatement csttrdhistCurrInsPst = null;
		PreparedStatement csttrdhistCommInsPst = null;
		PreparedStatement csttrdhistMetalInsPst = null;
		PreparedStatement csttrdhistBondInsPst = null;
		PreparedStatement csttrdhistFundInsPst = null;
		PreparedStatement acctbalanceSelectPst = null;
		PreparedStatement acctbalanceUpdatePst = null;
		PreparedStatement stockAsstEntryPst = null;
		PreparedStatement currencyAsstEntryPst = null;
		PreparedStatement commodityAsstEntryPst = null;
		PreparedStatement metalAsstEntryPst = null;
		PreparedStatement bondAsstEntryPst = null;
		PreparedStatement fundAsstEntryPst = null;
		PreparedStatement targetAcctSelPst = null;
		PreparedStatement stockAssetDelNormPst = null;
		PreparedStatement csttrdhistStockInsNormPst = null;
		PreparedStatement stockAsstEntryNormPst = null;
		PreparedStatement currencyAssetDelNormPst = null;
		PreparedStatement csttrdhistCurrInsNormPst = null;
		PreparedStatement currencyAsstEntryNormPst = null;
		PreparedStatement commodityAssetDelNormPst = null;
		PreparedStatement csttrdhistCommInsNormPst = null;
		PreparedStatement commodityAsstEntryNormPst = null;
		PreparedStatement metalAssetDelNormPst = null;
		PreparedStatement csttrdhistMetalInsNormPst = null;
		PreparedStatement metalAsstEntryNormPst = null;
		PreparedStatement bondAssetDelNormPst = null;
		PreparedStatement csttrdhistBondInsNormPst = null;
		PreparedStatement bondAsstEntryNormPst = null;
		PreparedStatement fundAssetDelNormPst = null;
		PreparedStatement csttrdhistFundInsNormPst = null;
		PreparedStatement fundAsstEntryNormPst = null;
		// BOTH source and target
		PreparedStatement srcAcctAssetSelectPst = null;
		PreparedStatement trgAcctAssetSelectPst = null;
		PreparedStatement srcBrokeragePoolSelPst = null;
		PreparedStatement trgBrokeragePoolSelPst = null;
		PreparedStatement srcStockSelectPst = null;
		PreparedStatement trgStockSelectPst = null;
		PreparedStatement srcCurrencySelectPst = null;
		PreparedStatement trgCurrencySelectPst = null;
		PreparedStatement srcCommoditySelectPst = null;
		PreparedStatement trgCommoditySelectPst = null;
		PreparedStatement srcMetalSelectPst = null;
		PreparedStatement trgMetalSelectPst = null;
		PreparedStatement srcBondSelectPst = null;
		PreparedStatement trgBondSelectPst = null;
		PreparedStatement srcFundSelectPst = null;
		PreparedStatement trgFundSelectPst = null;
		// transaction lookups and per-table asset selects
		PreparedStatement srcFindNormXactPst = null;
		// The seven transaction lookups are tried in a fixed order for each transaction id. The
		// asset selects declared after them are used in source/target pairs by the account check,
		// through the query vectors.
		PreparedStatement srcFindStockXactPst = null;
		PreparedStatement srcFindCurrXactPst = null;
		PreparedStatement srcFindCommXactPst = null;
		PreparedStatement srcFindMetalXactPst = null;
		PreparedStatement srcFindBondXactPst = null;
		PreparedStatement srcFindFundXactPst = null;
		// Loop variables for the account check. Each pass takes one pair of statements from
		// srcQueryVector and trgQueryVector, so these two never hold a statement created for them.
		PreparedStatement srcAssetSelectPst = null;
		PreparedStatement trgAssetSelectPst = null;
		PreparedStatement srcAcctAssetStockSelectPst = null;
		PreparedStatement srcAcctAssetCurrSelectPst = null;
		PreparedStatement srcAcctAssetCommSelectPst = null;
		PreparedStatement srcAcctAssetMetalSelectPst = null;
		PreparedStatement srcAcctAssetBondSelectPst = null;
		PreparedStatement srcAcctAssetFundSelectPst = null;
		PreparedStatement trgAcctAssetStockSelectPst = null;
		PreparedStatement trgAcctAssetCurrSelectPst = null;
		PreparedStatement trgAcctAssetCommSelectPst = null;
		PreparedStatement trgAcctAssetMetalSelectPst = null;
		PreparedStatement trgAcctAssetBondSelectPst = null;
		PreparedStatement trgAcctAssetFundSelectPst = null;
		// integer variables
		int myCustID = 0;
		int myAcctID = 0;
		int myBrokerID = 0;
		int xactRowCount = 0;
		int srcAcctID = 0;
		int srcCustID = 0;
		int srcBrokerID = 0;
		int trgAcctID = 0;
		int trgCustID = 0;
		int trgBrokerID = 0;
		int xactCount = 0;
		int minXact = 0;
		int maxXact = 0;
		// Starts at Integer.MAX_VALUE so that the first positive minimum from any trade table
		// replaces it. If no table yields a positive id, it stays there, and with maxXactNum still
		// 0 the roll-forward loop makes no passes.
		int minXactNum = Integer.MAX_VALUE;				// absolute min xact id
		int maxXactNum = 0;
		int srcEquityCount = 0;
		int trgEquityCount = 0;
		int srcHistCount = 0;
		int trgHistCount = 0;
		// In transaction-only mode this comes from a count query; otherwise it comes from the row
		// count of the full account result. The account loop reads exactly this many rows rather
		// than testing for the end of the result set.
		int numAcctsToProcess = 0;
		int numTrgAccts = 0;
		int srcAssetCount = 0;
		int trgAssetCount = 0;
		int srcBrokerageStockCount = 0;
		int trgBrokerageStockCount = 0;
		int srcFundloadtype = 0;
		int trgFundloadtype = 0;
		// string variables
		String phase = "";
		String srcURL = "";
		String trgURL = "";
		String stockSym = null;
		String currencySym = null;
		String commoditySym = null;
		String metalSym = null;
		String bondSym = null;
		String fundSym = null;
		String equitySym = null;
		String srcAcctType = null;
		String srcTaxpayerID = null;
		String trgAcctType = null;
		String trgTaxpayerID = null;
		String srcStocksym = null;
		String srcCurrencysym = null;
		String srcCurrencyname = null;
		String srcCommoditysym = null;
		String srcCommodityname = null;
		String srcCommodityunits = null;
		String srcMetalsym = null;
		String srcMetalname = null;
		String srcMetalunit = null;
		String srcBondsym = null;
		String srcBondname = null;
		String srcFundsym = null;
		String srcFundname = null;
		String trgStocksym = null;
		String trgCurrencysym = null;
		String trgCurrencyname = null;
		String trgCommoditysym = null;
		String trgCommodityname = null;
		String trgCommodityunits = null;
		String trgMetalsym = null;
		String trgMetalname = null;
		String trgMetalunit = null;
		String trgBondsym = null;
		String trgBondname = null;
		String trgFundsym = null;
		String trgFundname = null;
		// boolean values
		boolean bought = false;
		boolean argRead = false;
		// Reset for each target account and shared by the field checks and all seven asset
		// comparisons. The "Account differences" header is therefore printed once per account,
		// just before its first reported difference.
		boolean acctDisplayed = false;
		// Chooses between the plain and Norm statement families for the current transaction. It is
		// true when the id was absent from custtradehist, whichever per-type table then held it.
		boolean normalizedXact = false;
		boolean srcFundopen = false;
		boolean trgFundopen = false;
		// BigDecimal values
		BigDecimal equityPrice = ZERO;
		// A traded quantity is assigned only when its symbol is non-null, so between transactions
		// these variables can keep an earlier value. Each branch below reads only the quantity
		// whose symbol it tested, and that quantity was always assigned for the current row.
		BigDecimal stocksTraded = ZERO;
		BigDecimal currenciesTraded = ZERO;
		BigDecimal commoditiesTraded = ZERO;
		BigDecimal metalsTraded = ZERO;
		BigDecimal bondsTraded = ZERO;
		BigDecimal fundsTraded = ZERO;
		BigDecimal srcAcctNetWorth = ZERO;
		BigDecimal trgAcctNetWorth = ZERO;
		BigDecimal srcSharesheld = ZERO;
		BigDecimal srcCurrencyheld = ZERO;
		BigDecimal srcCommodityheld = ZERO;
		BigDecimal srcMetalsheld = ZERO;
		BigDecimal srcBondsheld = ZERO;
		BigDecimal srcFundsheld = ZERO;
		BigDecimal trgSharesheld = ZERO;
		BigDecimal trgCurrencyheld = ZERO;
		BigDecimal trgCommodityheld = ZERO;
		BigDecimal trgMetalsheld = ZERO;
		BigDecimal trgBondsheld = ZERO;
		BigDecimal trgFundsheld = ZERO;
		BigDecimal srcStockprice = ZERO;
		BigDecimal srcCurrencyprice = ZERO;
		BigDecimal srcCommodityprice = ZERO;
		BigDecimal srcMetalprice = ZERO;
		BigDecimal srcBondprice = ZERO;
		BigDecimal srcBondfacevalue = ZERO;
		BigDecimal srcBondyield = ZERO;
		BigDecimal srcBondinterestrate = ZERO;
		BigDecimal srcFundprice = ZERO;
		BigDecimal srcFundload = ZERO;
		BigDecimal srcFundmgmtfee = ZERO;
		BigDecimal srcFundshares = ZERO;
		BigDecimal srcFundvalue = ZERO;
		BigDecimal trgStockprice = ZERO;
		BigDecimal trgCurrencyprice = ZERO;
		BigDecimal trgCommodityprice = ZERO;
		BigDecimal trgMetalprice = ZERO;
		BigDecimal trgBondprice = ZERO;
		BigDecimal trgBondfacevalue = ZERO;
		BigDecimal trgBondyield = ZERO;
		BigDecimal trgBondinterestrate = ZERO;
		BigDecimal trgFundprice = ZERO;
		BigDecimal trgFundload = ZERO;
		BigDecimal trgFundmgmtfee = ZERO;
		BigDecimal trgFundshares = ZERO;
		BigDecimal trgFundvalue = ZERO;
		// Date values
		Date srcCommoditycontdate = null;
		Date trgCommoditycontdate = null;
		// vector variables
		Vector brokeragePoolList = new Vector();
		// srcQueryVector, trgQueryVector and queryTableVector are parallel lists. The same index
		// names the source select, the target select and the table label for one asset table, so
		// all three must be filled in the same order.
		Vector srcQueryVector = new Vector();
		Vector trgQueryVector = new Vector();
		Vector queryTableVector = new Vector();			// table names for reporting
		
		// if there are no command line arguments, display usage
		if (args.length == 0)
		{
			// Running with no arguments is treated as a request for help and ends with status 0. A
			// value option missing its value, by contrast, ends with status 1.
			printUsage();
			System.exit(0);
		}
		// process command line arguments here
		phase = "processing command line arguments";
		// Options are matched case-sensitively, except -help. argp is advanced past a consumed
		// value inside the loop body, so the loop's own increment then moves on to the next
		// option.
		for (int argp = 0; argp < args.length; argp++)
		{
			argRead = false;
			if (args[argp].equalsIgnoreCase("-help"))
			{
				printUsage();
				System.exit(0);
			}
			if (args[argp].equals("-srcuser"))
			{
				// Each value option needs a following argument; without one, the run prints usage
				// and exits with status 1. For example, -srcdb alone at the end exits, while
				// -srcdb sports sets tSourceDBName to sports and skips over that value.
				if (argp+1 < args.length) {
					argRead = true;
					tSourceUsername = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			if (args[argp].equals("-srcpass"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tSourcePassword = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit (1);
				}
			}
			if (args[argp].equals("-srcdb"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tSourceDBName = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			if (args[argp].equals("-srchost"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tSourceHost = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			if (args[argp].equals("-srcport"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tSourcePort = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}			  
			if (args[argp].equals("-targuser"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tTargetUsername = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			if (args[argp].equals("-targpass"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tTargetPassword = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			if (args[argp].equals("-targdb"))
			{
				if (argp+1 < args.length) {
					argRead = true;				
					tTargetDBName = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			if (args[argp].equals("-targhost"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tTargetHost = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			if (args[argp].equals("-targport"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tTargetPort = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				} 
				
			}			  
			if (args[argp].equals("-propfile"))
			{
				// The path is kept only in propertyFile. A non-empty value switches on the
				// merge-and-save branch below.
				if (argp+1 < args.length) {
					argRead = true;
					propertyFile = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			if (args[argp].equals("-logfile"))
			{
				if (argp+1 < args.length) {
					argRead = true;
					tLogFileName = args[argp+1];
					argp++;
				} else {
					printUsage();
					System.exit(1);
				}
			}
			// These four run-mode flags act only for the current run. The properties branch never
			// writes them to the file, so they must be given again on every run.
			if (args[argp].equals("-norf")) // no roll forward
			{
				rollForwardRequired = false;
				argRead = true;
			}
			if (args[argp].equals("-nocheck")) // no check of accounts against source
			{
				acctsShouldBeChecked = false;
				argRead = true;
			}
			if (args[argp].equals("-noeqcheck")) // no check of equities against source
			{
				equitiesShouldBeChecked = false;
				argRead = true;
			}			
			if (args[argp].equals("-chkallaccts")) // check all accounts and not just those impacted by a transaction
			{
				checkXactAcctsOnly = false;
				argRead = true;
			}
			// When both -srct2 and -srct4 appear, the later one wins, because each simply
			// overwrites srct2driver. The same holds for -targt2 and -targt4.
			if (args[argp].equals("-srct2"))
			{
				srct2driver = true;
				srcDriverSpecified = true;
				argRead = true;
			}
			if (args[argp].equals("-srct4"))
			{
				srct2driver = false;
				srcDriverSpecified = true;
				argRead = true;
			}
			if (args[argp].equals("-targt2"))
			{
				trgt2driver = true;
				trgDriverSpecified = true;
				argRead = true;
			}
			if (args[argp].equals("-targt4"))
			{
				trgt2driver = false;
				trgDriverSpecified = true;
				argRead = true;
			}
			if (args[argp].equals("-spy"))
			{
				JDBCSpyOn = true;
				argRead = true;
			}
			// An unknown argument is reported but does not stop the run, and the remaining
			// arguments are still processed.
			if (!argRead) {
				System.out.println("Unrecognized argument - \"" + args[argp] + "\"");
			}
		}
		// read from a properties file (if one was specified)
		phase="processing properties file";
		// Precedence for each setting: a command-line value wins and is written back to the file;
		// otherwise the file's value is used; otherwise the setting stays empty, and the
		// missing-parameter check reports it.
		if (!propertyFile.equals(""))
		{
			Properties properties = new Properties();
			try {
				// A file that cannot be opened raises FileNotFoundException, which is passed over,
				// and the run continues with an empty Properties that is saved later, creating the
				// file. Any other I/O failure while reading ends the run with status 1.
				properties.load(new FileInputStream(propertyFile));
			} catch (IOException e) {
				if (!(e instanceof FileNotFoundException)) {
					System.out.println("\nI/O Error reading property file " + propertyFile);
					e.printStackTrace();
					System.exit(1);
				}
			}
			// fill in values from the property file if they don't appear on the command line
			// and if we find them in the property file
			// then, write them back out to the property file even if they were specified on the command line
			if (tSourceDBName.equals("")) {
				// getProperty returns null for a key absent from the file. That null is turned
				// into the empty string here and in each block below, so the later equals checks
				// never see null.
				sourceDBName = properties.getProperty("srcdb");
				if (sourceDBName == null) {
					sourceDBName = "";		// reset to empty string
				}
			} else {
				sourceDBName = tSourceDBName;
				properties.setProperty("srcdb", sourceDBName);
			}
			if (tSourceHost.equals("")) {
				sourceHost = properties.getProperty("srchost");
				if (sourceHost == null) {
					sourceHost = "";		// reset to empty string
				}
			} else {
				sourceHost = tSourceHost;
				properties.setProperty("srchost", sourceHost);
			}
			if (tSourcePort.equals("")) {
				sourcePort = properties.getProperty("srcport");
				if (sourcePort == null) {
					sourcePort = "";		// reset to empty string
				}
			} else {
				sourcePort = tSourcePort;
				properties.setProperty("srcport", sourcePort);
			}			  
			if (tSourceUsername.equals("")) {
				sourceUsername = properties.getProperty("srcuser");
				if (sourceUsername == null) {
					sourceUsername = "";	// reset to empty string
				}
			} else {
				sourceUsername = tSourceUsername;
				properties.setProperty("srcuser", sourceUsername);
			}
			if (tSourcePassword.equals("")) {
				sourcePassword = properties.getProperty("srcpass");
				if (sourcePassword == null) {
					sourcePassword = "";
				}
			} else {
				sourcePassword = tSourcePassword;
				properties.setProperty("srcpass", sourcePassword);
			}
			if (tTargetDBName.equals("")) {
				targetDBName = properties.getProperty("targdb");
				if (targetDBName == null) {
					targetDBName = "";
				}
			} else {
				targetDBName = tTargetDBName;
				properties.setProperty("targdb", targetDBName);
			}
			if (tTargetHost.equals("")) {
				targetHost = properties.getProperty("targhost");
				if (targetHost == null) {
					targetHost = "";
				}
			} else {
				targetHost = tTargetHost;
				properties.setProperty("targhost", targetHost);
			}
			if (tTargetPort.equals("")) {
				targetPort = properties.getProperty("targport");
				if (targetPort == null) {
					targetPort = "";
				}
			} else {
				targetPort = tTargetPort;
				properties.setProperty("targport", targetPort);
			}
			if (tTargetUsername.equals("")) {
				targetUsername = properties.getProperty("targuser");
				if (targetUsername == null) {
					targetUsername = "";
				}
			} else {
				targetUsername = tTargetUsername;
				properties.setProperty("targuser", targetUsername);
			}
			if (tTargetPassword.equals("")) {
				targetPassword = properties.getProperty("targpass");
				if (targetPassword == null) {
					targetPassword = "";
				}
			} else {
				targetPassword = tTargetPassword;
				properties.setProperty("targpass", targetPassword);
			}
			// log file gets its own special logic
			if (tLogFileName.equals("")) {
				// Unlike the connection settings, the log name always has a value after this
				// block. Both a missing key and a blank "logfile =" entry fall back to the
				// default, and the chosen name is written back even when it came from the default.
				logFileName = properties.getProperty("logfile");
				if (logFileName == null) {
					logFileName = "medusa.log";				// default to same directory as running app
				}
				// in the case where "logfile =" is present in the file, but the value is blank, the previous
				// call to getProperty will return the empty string. default to the same convention as
				// above ...
				if (logFileName.equals("")) {
					logFileName = "medusa.log";
				}
				properties.setProperty("logfile", logFileName);
			} else {
				logFileName = tLogFileName;
				properties.setProperty("logfile", tLogFileName);
			}
			// if a source driver is not specified on the command line, use the property file
			if (!srcDriverSpecified) {
				// The driver choice is stored as the text true or false. Any other value in the
				// file, or a missing key, means Type IV.
				tSrct2driver = properties.getProperty("srct2driver");
				if (tSrct2driver == null) {
					srct2driver = false;
				} else {
					srct2driver = tSrct2driver.equals("true");
				}
			}
			// Written back unconditionally, so the saved file records the driver choice in effect,
			// whether it came from the command line, the file or the default.
			if (srct2driver) {
				properties.setProperty("srct2driver", "true");
			} else {
				properties.setProperty("srct2driver", "false");
			}
			// if a target driver is not specified on the command line, use the property file
			if (!trgDriverSpecified) {
				tTargt2driver = properties.getProperty("trgt2driver");
				if (tTargt2driver == null) {
					trgt2driver = false;
				} else {
					trgt2driver = tTargt2driver.equals("true");
				}
			}
			if (trgt2driver) {
				properties.setProperty("trgt2driver", "true");
			} else {
				properties.setProperty("trgt2driver", "false");
			}
			// write the properties to the file here ...
			try {
				// The logfile key and both driver keys are always set above, so the size is at
				// least three here and the file is always rewritten. store replaces the whole
				// file, so settings given on the command line carry over to later runs that name
				// the same file.
				if (properties.size() > 0) {
					properties.store(new FileOutputStream(propertyFile), null);
				}
			} catch (IOException e) {
				// A failed save is reported but not fatal; the merged settings are still used for
				// this run.
				System.out.println("I/O Error writing property file " + propertyFile);
				e.printStackTrace();
				System.out.println("Program continuing, but settings will not be saved");
			}
		}
		else {
			// no property file specified, use command line args, where present (some of these will be empty)
			sourceDBName = tSourceDBName;
			// Without a properties file, only command-line values count. The driver flags keep
			// whatever -srct2 and -targt2 set, defaulting to Type IV, and nothing is saved.
			sourceHost = tSourceHost;
			sourcePort = tSourcePort;
			sourceUsername = tSourceUsername;
			sourcePassword = tSourcePassword;
			targetDBName = tTargetDBName;
			targetHost = tTargetHost;
			targetPort = tTargetPort;
			targetUsername = tTargetUsername;
			targetPassword = tTargetPassword;
			logFileName = tLogFileName;
			if (logFileName.equals("")) {
				logFileName = "medusa.log";
			}
		}
		// bailout condition
		if (!rollForwardRequired && !acctsShouldBeChecked && !equitiesShouldBeChecked) {
			// With all three phases switched off there is nothing to run, so the program exits
			// with status 0 before opening the log or connecting.
			System.out.println("Nothing to do: -norf, -nocheck and -noeqcheck specified");
			System.exit(0);
		}
		// once property file and command line args are eval'd, ensure that
		// all connection parameters are present
		if (sourceDBName.equals("") || sourceHost.equals("") || sourcePort.equals("")
				|| sourceUsername.equals("") || sourcePassword.equals("") || targetDBName.equals("")
				|| targetHost.equals("") || targetPort.equals("") || targetUsername.equals("")
				|| targetPassword.equals("")) {
			// Builds one message naming every missing setting by its property key, then exits with
			// status 1. For example, missing srchost and targpass gives "Missing parameters:
			// srchost targpass". No log exists yet, so the message goes to standard output only.
			errorString = "\nMissing parameters:";
			if (sourceDBName.equals(""))
				errorString = errorString + " srcdb";
			if (sourceHost.equals(""))
				errorString = errorString + " srchost";
			if (sourcePort.equals(""))
				errorString = errorString + " srcport";		  
			if (sourceUsername.equals(""))
				errorString = errorString + " srcuser";
			if (sourcePassword.equals(""))
				errorString = errorString + " srcpass";
			if (targetDBName.equals(""))
				errorString = errorString + " targdb";
			if (targetHost.equals(""))
				errorString = errorString + " targhost";
			if (targetPort.equals(""))
				errorString = errorString + " targport";			
			if (targetUsername.equals(""))
				errorString = errorString + " targuser";
			if (targetPassword.equals(""))
				errorString = errorString + " targpass";
			System.out.println(errorString);
			System.exit(1);
		}
		// BEGIN SOURCE DB CONNECT LOGIC
		if (!srct2driver)
		{
			// A numeric port goes straight into the URL. A non-numeric one is taken as a service
			// name and passed as serviceName, with -1 filling the port position. For example, host
			// h with port 5000 gives //h:5000;databaseName=..., while port dbsvc gives
			// //h:-1;databaseName=...;serviceName=dbsvc.
			try {
				// determine whether port is numeric or a string value
				// and build URL appropriately
				Integer.parseInt(sourcePort);
				srcURL = "jdbc:datadirect:openedge://" + sourceHost + ":" + sourcePort
						 + ";databaseName=" + sourceDBName;
			} catch (NumberFormatException nfe) {
				// put something in numeric field - we pass -1 as dummy value
				srcURL = "jdbc:datadirect:openedge://" + sourceHost + ":-1"
					     + ";databaseName=" + sourceDBName
					     + ";serviceName=" + sourcePort;
			}
			// SPY support
			if (JDBCSpyOn)
			{
				// For the Type IV form, spy logging is requested through extra URL attributes that
				// write to srcspy.log with thread names and timestamps.
				srcURL = srcURL + ";SpyAttributes=(log=(file)srcspy.log"
			                    + ";logTName=yes;timestamp=yes)";  			
			}
		}
		else // T2 driver for source
		{
			// The Type II form joins host, port and database name with colons. It has no numeric
			// test, so a service name is passed through unchanged in the port position.
			srcURL="jdbc:jdbcprogress:T:" + sourceHost + ":" + sourcePort + ":" + sourceDBName;
			//SPY support
			if (JDBCSpyOn)
			{
				// For the Type II form, the whole URL is wrapped in the spy driver's URL prefix,
				// with the log file named after the closing brace. This relies on the spy driver
				// class loaded below.
				srcURL="jdbc:spy:{"+srcURL + "}log=(file)srcspy.log";
			}	  
		}
		// END SOURCE DB CONNECT LOGIC
		
		// BEGIN TARGET DB CONNECT LOGIC
		if (!trgt2driver)
		{
			// Same rules as the source block, except that spy output goes to trgspy.log.
			try {
				// determine whether port is numeric or a string value
				// and build URL appropriately
				Integer.parseInt(targetPort);
				trgURL = "jdbc:datadirect:openedge://" + targetHost + ":" + targetPort
						 + ";databaseName=" + targetDBName;
			} catch (NumberFormatException nfe) {
				// put something in numeric field - we pass -1 as dummy value
				trgURL = "jdbc:datadirect:openedge://" + targetHost + ":-1"
					     + ";databaseName=" + targetDBName
					     + ";serviceName=" + targetPort;
			}
			// SPY support
			if (JDBCSpyOn)
			{
				trgURL=trgURL + ";SpyAttributes=(log=(file)trgspy.log"
						+ ";logTName=yes;timestamp=yes)";  			
			}
		}
		else // T2 driver for target
		{
			// Same colon-joined Type II form as the source, built from the target host, port and
			// database name.
			trgURL="jdbc:jdbcprogress:T:" + targetHost + ":" + targetPort + ":" + targetDBName;
			//SPY support
			if (JDBCSpyOn)
			{
				trgURL="jdbc:spy:{"+trgURL + "}log=(file)trgspy.log";
			}	  
		}
		// END TARGET DB CONNECT LOGIC
		
		// open log file here
		try {
			// Opened only here, after every exit for bad arguments, so those exits write nowhere
			// but standard output. Because the writer exists before the main try begins, the catch
			// handlers at the end can log. A failure to create the file ends the run with status
			// 1.
			fileOut = new FileOutputStream(logFileName);
			logFileHandle = new PrintWriter(fileOut);
		} catch (IOException e) {
			System.err.println("Unexpected I/O exception: " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}

		/**********************************************************************/
		/* Main processing Try..Catch block - exception thrown to this point  */
		/* is fatal                                                           */
		/**********************************************************************/
		try
		{
			// load drivers and connect to both databases
			if (!srct2driver || !trgt2driver)
				Class.forName("com.ddtek.jdbc.openedge.OpenEdgeDriver");
			// Loads only the driver classes that the chosen URL forms need. The Type IV class is
			// loaded when either side uses Type IV; the Type II class, plus the spy class with
			// -spy, is loaded when either side uses Type II. A missing class raises
			// ClassNotFoundException, which is handled at the end.
			if (srct2driver || trgt2driver) {
				Class.forName("com.progress.sql.jdbc.JdbcProgressDriver");
				if (JDBCSpyOn)
				{
					Class.forName("com.merant.jdbcspy.SpyDriver");
				}
			}
			phase = "connecting to source database";
			sourceConn = DriverManager.getConnection(srcURL, sourceUsername, sourcePassword);
			// The source connection runs with autocommit off. main never commits on it and only
			// reads from it, so the source data are left unchanged.
			sourceConn.setAutoCommit(false);
			phase = "connecting to target database";
			targetConn = DriverManager.getConnection(trgURL, targetUsername, targetPassword);
			// Turning autocommit on here is what makes each target write take effect on its own,
			// as the note after the roll-forward loop describes.
			targetConn.setAutoCommit(true);
			// establish general SQL support and select statements
			phase = "creating statements";
			// Plain statements for one-off query text. xactSelStmt runs the count and min/max
			// queries, srcAcctSelSt runs the account selection, and srcBrokeragePoolSt lists the
			// pool symbols; all three run on the source.
			xactSelStmt = sourceConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			srcAcctSelSt = sourceConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			maxXactIDSt = targetConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			srcBrokeragePoolSt = sourceConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// prepare all statements here
			phase = "creating prepared statements";
			// The write statements and transaction lookups are prepared only when the roll-forward
			// will run. With -norf they stay null and are never used.
			if (rollForwardRequired) {
				acctbalanceSelectPst = 
					targetConn.prepareStatement("select acctnetworth from pub.acct where acctid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				acctbalanceUpdatePst = 
					targetConn.prepareStatement("update pub.acct set acctnetworth = ? where acctid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// In the combined acctassets table, each asset type has its own symbol and
				// quantity columns. Each type therefore gets its own delete and insert naming only
				// its own pair, here stocksym and sharesheld.
				stockAssetDelPst = targetConn.prepareStatement("delete from pub.acctassets where acctid = ? and stocksym = ?"
						+ " and sharesheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				brokeragePoolInsPst = 
					targetConn.prepareStatement("insert into pub.brokeragepool values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistStockInsPst =
					targetConn.prepareStatement("insert into pub.custtradehist "
							+ "(transactid, custid, brokerid, acctid, bought, saledate, "
							+ "saleprice, stocksym, stockstraded) "
							+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				stockAsstEntryPst = 
					targetConn.prepareStatement("insert into pub.acctassets (acctid, stocksym, "
							+ "sharesheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// normalized record insert/delete statements
				stockAssetDelNormPst = targetConn.prepareStatement("delete from pub.acctstock where "
					+ "acctid = ? and stocksym = ?"
					+ " and sharesheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// The Norm statements target the per-type tables with the same column order as the
				// combined ones. The helpers can therefore bind them exactly as they bind the
				// combined-table statements.
				csttrdhistStockInsNormPst =
					targetConn.prepareStatement("insert into pub.custstocktrades "
						+ "(transactid, custid, brokerid, acctid, bought, saledate, "
						+ "saleprice, stocksym, stockstraded) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				stockAsstEntryNormPst = 
					targetConn.prepareStatement("insert into pub.acctstock (acctid, stocksym, "
							+ "sharesheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// The currency statements follow the stock pattern, using the currencysym and
				// currencyheld pair in acctassets and currencytraded in the history tables. The
				// commodity, metal, bond and fund statements below repeat the pattern with their
				// own pairs.
				currencyAssetDelPst = targetConn.prepareStatement("delete from pub.acctassets where acctid = ?"
						+ " and currencysym = ? and currencyheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistCurrInsPst =
					targetConn.prepareStatement("insert into pub.custtradehist "
							+ "(transactid, custid, brokerid, acctid, bought, "
							+ "saledate, saleprice, currencysym, currencytraded) "
							+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				currencyAsstEntryPst = 
					targetConn.prepareStatement("insert into pub.acctassets (acctid, currencysym, "
							+ "currencyheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// normalized record insert/delete statements
				currencyAssetDelNormPst = targetConn.prepareStatement("delete from pub.acctcurrency"
						+ " where acctid = ? and currencysym = ? and "
						+ "currencyheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistCurrInsNormPst =
					targetConn.prepareStatement("insert into pub.custcurrencytrades("
						+ "transactid,custid,brokerid, "
						+ "acctid, bought, saledate, saleprice, "
						+ "currencysym, currencytraded) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				currencyAsstEntryNormPst = 
					targetConn.prepareStatement("insert into pub.acctcurrency (acctid, currencysym, "
							+ "currencyheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);			
				commodityAssetDelPst = 
					targetConn.prepareStatement("delete from pub.acctassets where acctid = ?" 
							+ " and commoditysym = ? and "
							+ "commodityheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistCommInsPst =
					targetConn.prepareStatement("insert into pub.custtradehist "
							+ "(transactid, custid, brokerid, acctid, bought, "
							+ "saledate, saleprice, commoditysym, commoditytraded) "
							+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				commodityAsstEntryPst = 
					targetConn.prepareStatement("insert into pub.acctassets (acctid, commoditysym, "
							+ "commodityheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// normalized record insert/delete statements
				commodityAssetDelNormPst = 
					targetConn.prepareStatement("delete from pub.acctcommodity where acctid = ?" 
							+ " and commoditysym = ? and "
							+ "commodityheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistCommInsNormPst =
					targetConn.prepareStatement("insert into pub.custcommoditytrades("
						+ "transactid,custid,brokerid, "
						+ "acctid, bought, saledate, saleprice, "
						+ "commoditysym, commoditytraded) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				commodityAsstEntryNormPst = 
					targetConn.prepareStatement("insert into pub.acctcommodity (acctid, commoditysym, "
							+ "commodityheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				metalAssetDelPst = targetConn.prepareStatement("delete from pub.acctassets where acctid = ?" 
						+ " and metalsym = ? and metalsheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistMetalInsPst =
					targetConn.prepareStatement("insert into pub.custtradehist "
							+ "(transactid, custid, brokerid, acctid, bought, "
							+ "saledate, saleprice, metalsym, metalstraded) "
							+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				metalAsstEntryPst = 
					targetConn.prepareStatement("insert into pub.acctassets (acctid, metalsym, "
							+ "metalsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// normalized record insert/delete statements
				metalAssetDelNormPst = targetConn.prepareStatement("delete from pub.acctmetal where acctid = ?" 
						+ " and metalsym = ? and metalsheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistMetalInsNormPst =
					targetConn.prepareStatement("insert into pub.custmetaltrades("
						+ "transactid, custid, brokerid, acctid, bought, "
						+ "saledate, saleprice, metalsym, metalstraded) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				metalAsstEntryNormPst = 
					targetConn.prepareStatement("insert into pub.acctmetal (acctid, metalsym, "
							+ "metalsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				bondAssetDelPst = targetConn.prepareStatement("delete from pub.acctassets where acctid = ?" 
						+ " and bondsym = ? and bondsheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistBondInsPst =
					targetConn.prepareStatement("insert into pub.custtradehist "
							+ "(transactid, custid, brokerid, acctid, bought, "
							+ "saledate, saleprice, bondsym, bondstraded) "
							+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				bondAsstEntryPst = 
					targetConn.prepareStatement("insert into pub.acctassets (acctid, bondsym, "
							+ "bondsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// normalized record insert/delete statements
				bondAssetDelNormPst = targetConn.prepareStatement("delete from pub.acctbond where acctid = ?" 
						+ " and bondsym = ? and bondsheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistBondInsNormPst = 
					targetConn.prepareStatement("insert into pub.custbondtrades ("
						+ "transactid, custid, brokerid, acctid, bought, "
						+ "saledate, saleprice, bondsym, bondstraded) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				bondAsstEntryNormPst = 
					targetConn.prepareStatement("insert into pub.acctbond (acctid, bondsym, "
							+ "bondsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				fundAssetDelPst = targetConn.prepareStatement("delete from pub.acctassets where acctid = ?" 
						+ " and fundsym = ? and fundsheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistFundInsPst =
					targetConn.prepareStatement("insert into pub.custtradehist "
							+ "(transactid, custid, brokerid, acctid, bought, "
							+ "saledate, saleprice, fundsym, fundstraded) "
							+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				fundAsstEntryPst =
					targetConn.prepareStatement("insert into pub.acctassets (acctid, fundsym, "
							+ "fundsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// normalized record insert/delete statements
				fundAssetDelNormPst = targetConn.prepareStatement("delete from pub.acctfund where acctid = ?" 
						+ " and fundsym = ? and fundsheld = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				csttrdhistFundInsNormPst = 
					targetConn.prepareStatement("insert into pub.custfundtrades ("
						+ "transactid, custid, brokerid, acctid, bought, "
						+ "saledate, saleprice, fundsym, fundstraded) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				fundAsstEntryNormPst = 
					targetConn.prepareStatement("insert into pub.acctfund (acctid, fundsym, "
							+ "fundsheld) values (?, ?, ?)", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// prepared statements to determine the table in which the transaction is located
				srcFindNormXactPst = sourceConn.prepareStatement("select transactid, custid, brokerid, acctid, "
						+ "bought, saleprice, stocksym, stockstraded, currencysym, currencytraded, "
						+ "commoditysym, commoditytraded, metalsym, metalstraded, bondsym, bondstraded, "
						+ "fundsym, fundstraded "
						+ "from pub.custtradehist where transactid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// Every lookup returns the same eighteen columns in the same order. nullif(0,0)
				// yields SQL NULL for each column a per-type table lacks, so the roll-forward can
				// read any result by column name and treat a null symbol as "not this type".
				srcFindStockXactPst = sourceConn.prepareStatement("select transactid, custid, brokerid, acctid, "
						+ "bought, saleprice, stocksym, stockstraded, "
						+ "nullif(0,0) currencysym, nullif(0,0) currencytraded, "
						+ "nullif(0,0) commoditysym, nullif(0,0) commoditytraded, "
						+ "nullif(0,0) metalsym, nullif(0,0) metalstraded, "
						+ "nullif(0,0) bondsym, nullif(0,0) bondstraded, "
						+ "nullif(0,0) fundsym, nullif(0,0) fundstraded "
						+ "from pub.custstocktrades where transactid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcFindCurrXactPst = sourceConn.prepareStatement("select transactid, custid, brokerid, acctid, "
						+ "bought, saleprice, "
						+ "nullif(0,0) stocksym, nullif(0,0) stockstraded, "
						+ "currencysym, currencytraded, "
						+ "nullif(0,0) commoditysym, nullif(0,0) commoditytraded, "
						+ "nullif(0,0) metalsym, nullif(0,0) metalstraded, "
						+ "nullif(0,0) bondsym, nullif(0,0) bondstraded, "
						+ "nullif(0,0) fundsym, nullif(0,0) fundstraded "
						+ "from pub.custcurrencytrades where transactid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcFindCommXactPst = sourceConn.prepareStatement("select transactid, custid, brokerid, acctid, "
						+ "bought, saleprice, "
						+ "nullif(0,0) stocksym, nullif(0,0) stockstraded, "
						+ "nullif(0,0) currencysym, nullif(0,0) currencytraded,"
						+ "commoditysym,commoditytraded, "
						+ "nullif(0,0) metalsym, nullif(0,0) metalstraded, "
						+ "nullif(0,0) bondsym, nullif(0,0) bondstraded, "
						+ "nullif(0,0) fundsym, nullif(0,0) fundstraded from pub.custcommoditytrades "
						+ "where transactid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcFindMetalXactPst = sourceConn.prepareStatement("select transactid, custid, brokerid, acctid, "
						+ "bought, saleprice, "
						+ "nullif(0,0) stocksym, nullif(0,0) stockstraded, "
						+ "nullif(0,0) currencysym, nullif(0,0) currencytraded, "
						+ "nullif(0,0) commoditysym, nullif(0,0) commoditytraded, "
						+ "metalsym, metalstraded, "
						+ "nullif(0,0) bondsym, nullif(0,0) bondstraded, "
						+ "nullif(0,0) fundsym, nullif(0,0) fundstraded "
						+ "from pub.custmetaltrades where transactid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcFindBondXactPst = sourceConn.prepareStatement("select transactid, custid, brokerid, acctid, "
						+ "bought, saleprice, "
						+ "nullif(0,0) stocksym, nullif(0,0) stockstraded, "
						+ "nullif(0,0) currencysym, nullif(0,0) currencytraded, "
						+ "nullif(0,0) commoditysym, nullif(0,0) commoditytraded, "
						+ "nullif(0,0) metalsym, nullif(0,0) metalstraded, "
						+ "bondsym, bondstraded, "
						+ "nullif(0,0) fundsym, nullif(0,0) fundstraded "
						+ "from pub.custbondtrades where transactid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcFindFundXactPst = sourceConn.prepareStatement("select transactid, custid, brokerid, acctid, "
						+ "bought, saleprice, "
						+ "nullif(0,0) stocksym, nullif(0,0) stockstraded, "
						+ "nullif(0,0) currencysym, nullif(0,0) currencytraded, "
						+ "nullif(0,0) commoditysym, nullif(0,0) commoditytraded, "
						+ "nullif(0,0) metalsym, nullif(0,0) metalstraded, "
						+ "nullif(0,0) bondsym, nullif(0,0) bondstraded, "
						+ "fundsym, fundstraded "
						+ "from pub.custfundtrades where transactid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			}
			if (equitiesShouldBeChecked) {
				// Each reference table is read in full from both sides in symbol order, so results
				// of equal length can be compared row by row by position.
				srcStockSelectPst = sourceConn.prepareStatement("select * from pub.stockinfo order by stocksym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);		  
				trgStockSelectPst = targetConn.prepareStatement("select * from pub.stockinfo order by stocksym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcCurrencySelectPst = sourceConn.prepareStatement("select * from pub.currencyinfo order by currencysym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);		  
				trgCurrencySelectPst = targetConn.prepareStatement("select * from pub.currencyinfo order by currencysym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcCommoditySelectPst = sourceConn.prepareStatement("select * from pub.commodityinfo order by commoditysym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				trgCommoditySelectPst = targetConn.prepareStatement("select * from pub.commodityinfo order by commoditysym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcMetalSelectPst = sourceConn.prepareStatement("select * from pub.metalinfo order by metalsym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				trgMetalSelectPst = targetConn.prepareStatement("select * from pub.metalinfo order by metalsym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcBondSelectPst = sourceConn.prepareStatement("select * from pub.bondinfo order by bondsym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				trgBondSelectPst = targetConn.prepareStatement("select * from pub.bondinfo order by bondsym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				srcFundSelectPst = sourceConn.prepareStatement("select * from pub.mutualfundinfo order by fundsym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);		  
				trgFundSelectPst = targetConn.prepareStatement("select * from pub.mutualfundinfo order by fundsym", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			}
			// prepared statement to determine target account information, used later in the event
			// an account number check needs to be performed
			// first of all, prepare a select statement that looks up a specific account from the target
			targetAcctSelPst = targetConn.prepareStatement("select * from pub.acct where acctid = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// now, prepare a set of select statements to check all the assets associated with a given account
			srcAcctAssetSelectPst = sourceConn.prepareStatement("select * from pub.acctassets where acctid = ?"
					+ " order by stocksym, sharesheld, currencysym, currencyheld, commoditysym, commodityheld,"
					+ " metalsym, metalsheld, bondsym, bondsheld, fundsym, fundsheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The combined acctassets select orders by every symbol and quantity column, so both
			// sides list matching holdings in the same sequence for the positional comparison.
			trgAcctAssetSelectPst = targetConn.prepareStatement("select * from pub.acctassets where acctid = ?"
					+ " order by stocksym, sharesheld, currencysym, currencyheld, commoditysym, commodityheld,"
					+ " metalsym, metalsheld, bondsym, bondsheld, fundsym, fundsheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// split out queries for the normalized asset tables
			srcAcctAssetStockSelectPst = sourceConn.prepareStatement("select acctid, stocksym, sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld,"
					+ " nullif(0,0) metalsym, nullif(0,0) metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld,"
					+ " nullif(0,0) fundsym, nullif(0,0) fundsheld from pub.acctstock where acctid = ?"
					+ " order by acctid, stocksym, sharesheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The per-type asset selects return the same thirteen columns as the combined one,
			// with nullif(0,0) standing in for the other types. The asset comparison loop can
			// therefore read every table with the same column names.
			trgAcctAssetStockSelectPst = targetConn.prepareStatement("select acctid, stocksym, sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld,"
					+ " nullif(0,0) metalsym, nullif(0,0) metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld,"
					+ " nullif(0,0) fundsym, nullif(0,0) fundsheld from pub.acctstock where acctid = ?"
					+ " order by acctid, stocksym, sharesheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			srcAcctAssetCurrSelectPst = sourceConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " currencysym, currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld,"
					+ " nullif(0,0) metalsym, nullif(0,0) metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld,"
					+ " nullif(0,0) fundsym, nullif(0,0) fundsheld from pub.acctcurrency where acctid = ?"
					+ " order by acctid, currencysym, currencyheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			trgAcctAssetCurrSelectPst = targetConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " currencysym, currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld,"
					+ " nullif(0,0) metalsym, nullif(0,0) metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld,"
					+ " nullif(0,0) fundsym, nullif(0,0) fundsheld from pub.acctcurrency where acctid = ?"
					+ " order by acctid, currencysym, currencyheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			srcAcctAssetCommSelectPst = sourceConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld,commoditysym,commodityheld,"
					+ "nullif(0,0) metalsym, nullif(0,0) metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld,"
					+ " nullif(0,0) fundsym, nullif(0,0) fundsheld from pub.acctcommodity where acctid = ?"
					+ " order by acctid, commoditysym, commodityheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			trgAcctAssetCommSelectPst = targetConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld,commoditysym,commodityheld,"
					+ "nullif(0,0) metalsym, nullif(0,0) metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld,"
					+ " nullif(0,0) fundsym, nullif(0,0) fundsheld from pub.acctcommodity where acctid = ?"
					+ " order by acctid, commoditysym, commodityheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			srcAcctAssetMetalSelectPst = sourceConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld, metalsym,"
					+ " metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld, nullif(0,0) fundsym, nullif(0,0) fundsheld from pub.acctmetal"
					+ " where acctid = ? order by acctid, metalsym, metalsheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			trgAcctAssetMetalSelectPst = targetConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld, metalsym,"
					+ " metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld, nullif(0,0) fundsym, nullif(0,0) fundsheld from pub.acctmetal"
					+ " where acctid = ? order by acctid, metalsym, metalsheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			srcAcctAssetBondSelectPst = sourceConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld,"
					+ " nullif(0,0) metalsym, nullif(0,0) metalsheld, bondsym, bondsheld, nullif(0,0) fundsym, nullif(0,0) fundsheld"
					+ " from pub.acctbond where acctid = ? order by acctid, bondsym, bondsheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			trgAcctAssetBondSelectPst = targetConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld,"
					+ " nullif(0,0) metalsym, nullif(0,0) metalsheld, bondsym, bondsheld, nullif(0,0) fundsym, nullif(0,0) fundsheld"
					+ " from pub.acctbond where acctid = ? order by acctid, bondsym, bondsheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			srcAcctAssetFundSelectPst = sourceConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld,"
					+ " nullif(0,0) metalsym, nullif(0,0) metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld, fundsym, fundsheld"
					+ " from pub.acctfund where acctid = ? order by acctid, fundsym, fundsheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			trgAcctAssetFundSelectPst = targetConn.prepareStatement("select acctid, nullif(0,0) stocksym, nullif(0,0) sharesheld,"
					+ " nullif(0,0) currencysym, nullif(0,0) currencyheld, nullif(0,0) commoditysym, nullif(0,0) commodityheld,"
					+ " nullif(0,0) metalsym, nullif(0,0) metalsheld, nullif(0,0) bondsym, nullif(0,0) bondsheld, fundsym, fundsheld"
					+ " from pub.acctfund where acctid = ? order by acctid, fundsym, fundsheld", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Index 0 is the combined table, and indexes 1 to 6 are stock, currency, commodity,
			// metal, bond and fund. The target vector and the label vector below follow the same
			// order.
			srcQueryVector.add(srcAcctAssetSelectPst);
			srcQueryVector.add(srcAcctAssetStockSelectPst);
			srcQueryVector.add(srcAcctAssetCurrSelectPst);
			srcQueryVector.add(srcAcctAssetCommSelectPst);
			srcQueryVector.add(srcAcctAssetMetalSelectPst);
			srcQueryVector.add(srcAcctAssetBondSelectPst);
			srcQueryVector.add(srcAcctAssetFundSelectPst);
			trgQueryVector.add(trgAcctAssetSelectPst);
			trgQueryVector.add(trgAcctAssetStockSelectPst);
			trgQueryVector.add(trgAcctAssetCurrSelectPst);
			trgQueryVector.add(trgAcctAssetCommSelectPst);
			trgQueryVector.add(trgAcctAssetMetalSelectPst);
			trgQueryVector.add(trgAcctAssetBondSelectPst);
			trgQueryVector.add(trgAcctAssetFundSelectPst);
			queryTableVector.add("acctassets");
			queryTableVector.add("acctstock");
			queryTableVector.add("acctcurrency");
			queryTableVector.add("acctcommodity");
			queryTableVector.add("acctmetal");
			queryTableVector.add("acctbond");
			queryTableVector.add("acctfund");
			// prepared statement to retrieve the brokerage pool records of one stock for comparison
			srcBrokeragePoolSelPst = sourceConn.prepareStatement("select * from pub.brokeragepool where stocksym = ?"
					+ " order by stocksym, numbershares, stockprice", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Pool rows for one stock are ordered by share count and price on both sides, so
			// results with equal counts line up for the positional comparison.
			trgBrokeragePoolSelPst = targetConn.prepareStatement("select * from pub.brokeragepool where stocksym = ?"
					+ " order by stocksym, numbershares, stockprice", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			/**************************************************************************************************************************/
			/*                                               TRANSACTION ROLL FORWARD SECTION                                         */
			/**************************************************************************************************************************/
			if (rollForwardRequired) {
				// The counts across all seven trade tables serve only the progress message. The
				// loop that follows is driven by the id range, not by this count.
				phase = "determining transaction count";
				// determine the number of transactions that need to be processed
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select count(*) from pub.custtradehist");
				xactRs = myCommon.tryRsNext(xactRs);
				xactCount = myCommon.getInt(xactRs, 1);
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select count(*) from pub.custstocktrades");
				xactRs = myCommon.tryRsNext(xactRs);
				xactCount += myCommon.getInt(xactRs, 1);
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select count(*) from pub.custcurrencytrades");
				xactRs = myCommon.tryRsNext(xactRs);
				xactCount += myCommon.getInt(xactRs, 1);
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select count(*) from pub.custcommoditytrades");
				xactRs = myCommon.tryRsNext(xactRs);
				xactCount += myCommon.getInt(xactRs, 1);
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select count(*) from pub.custmetaltrades");
				xactRs = myCommon.tryRsNext(xactRs);
				xactCount += myCommon.getInt(xactRs, 1);
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select count(*) from pub.custbondtrades");
				xactRs = myCommon.tryRsNext(xactRs);
				xactCount += myCommon.getInt(xactRs, 1);
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select count(*) from pub.custfundtrades");
				xactRs = myCommon.tryRsNext(xactRs);
				xactCount += myCommon.getInt(xactRs, 1);
				xactRs.close();
				// This total counts rows, so it can differ from the number of ids the loop later
				// finds: an id stored in more than one table is replayed only once.
				System.out.println("Processing " + xactCount + " transaction records");
				logMessage("Processing " + xactCount + " transaction records");
				// The id range spans every table: in each, a positive minimum can lower minXactNum
				// and a positive maximum can raise maxXactNum. For example, ids 1 to 500 in
				// custtradehist and 501 to 800 in custstocktrades, with no positive ids elsewhere,
				// give a loop over 1 to 800.
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select min(transactid), max(transactid) from pub.custtradehist");
				xactRs = myCommon.tryRsNext(xactRs);
				minXact = myCommon.getInt(xactRs, 1);
				maxXact = myCommon.getInt(xactRs, 2);
				if (minXact > 0)
					minXactNum = (minXact < minXactNum) ? minXact : minXactNum;
				if (maxXact > 0)
					maxXactNum = (maxXact > maxXactNum) ? maxXact : maxXactNum;
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select min(transactid), max(transactid) from pub.custstocktrades");
				xactRs = myCommon.tryRsNext(xactRs);
				minXact = myCommon.getInt(xactRs, 1);
				maxXact = myCommon.getInt(xactRs, 2);
				if (minXact > 0)
					minXactNum = (minXact < minXactNum) ? minXact : minXactNum;
				if (maxXact > 0)
					maxXactNum = (maxXact > maxXactNum) ? maxXact : maxXactNum;
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select min(transactid), max(transactid) from pub.custcurrencytrades");
				xactRs = myCommon.tryRsNext(xactRs);
				minXact = myCommon.getInt(xactRs, 1);
				maxXact = myCommon.getInt(xactRs, 2);
				if (minXact > 0)
					minXactNum = (minXact < minXactNum) ? minXact : minXactNum;
				if (maxXact > 0)
					maxXactNum = (maxXact > maxXactNum) ? maxXact : maxXactNum;
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select min(transactid), max(transactid) from pub.custcommoditytrades");
				xactRs = myCommon.tryRsNext(xactRs);
				minXact = myCommon.getInt(xactRs, 1);
				maxXact = myCommon.getInt(xactRs, 2);
				if (minXact > 0)
					minXactNum = (minXact < minXactNum) ? minXact : minXactNum;
				if (maxXact > 0)
					maxXactNum = (maxXact > maxXactNum) ? maxXact : maxXactNum;
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select min(transactid), max(transactid) from pub.custmetaltrades");
				xactRs = myCommon.tryRsNext(xactRs);
				minXact = myCommon.getInt(xactRs, 1);
				maxXact = myCommon.getInt(xactRs, 2);
				if (minXact > 0)
					minXactNum = (minXact < minXactNum) ? minXact : minXactNum;
				if (maxXact > 0)
					maxXactNum = (maxXact > maxXactNum) ? maxXact : maxXactNum;
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select min(transactid), max(transactid) from pub.custbondtrades");
				xactRs = myCommon.tryRsNext(xactRs);
				minXact = myCommon.getInt(xactRs, 1);
				maxXact = myCommon.getInt(xactRs, 2);
				if (minXact > 0)
					minXactNum = (minXact < minXactNum) ? minXact : minXactNum;
				if (maxXact > 0)
					maxXactNum = (maxXact > maxXactNum) ? maxXact : maxXactNum;
				xactRs.close();
				xactRs = myCommon.tryExecuteQuery(xactSelStmt, "select min(transactid), max(transactid) from pub.custfundtrades");
				xactRs = myCommon.tryRsNext(xactRs);
				minXact = myCommon.getInt(xactRs, 1);
				maxXact = myCommon.getInt(xactRs, 2);
				if (minXact > 0)
					minXactNum = (minXact < minXactNum) ? minXact : minXactNum;
				if (maxXact > 0)
					maxXactNum = (maxXact > maxXactNum) ? maxXact : maxXactNum;
				xactRs.close();
				// From here on this counts the ids actually found, which drives the progress
				// messages.
				xactCount = 0;
				phase = "rolling forward transactions";
				// Every id in the range is probed, including gaps. An id present in no table costs
				// seven lookups and is skipped. Ids are replayed in ascending order, which fixes
				// the order in which each account's balance changes.
				for (int i = minXactNum; i <= maxXactNum; i++)
				{
					normalizedXact = false;
					
					// The combined table is tried first. The per-type tables are then tried one
					// after another, only while no row has been found, in the order stock,
					// currency, commodity, metal, bond, fund. The first table with a row supplies
					// the transaction.
					srcFindNormXactPst.setInt(1, i);
					xactRs = srcFindNormXactPst.executeQuery();
					xactRowCount = myCommon.getRowCount(xactRs);
					if (xactRowCount == 0) {
						// pre-normalized transaction not found
						  xactRs.close();
						  normalizedXact = true;
					      srcFindStockXactPst.setInt(1, i);
					      xactRs = srcFindStockXactPst.executeQuery();
					      xactRowCount = myCommon.getRowCount(xactRs);
						  // normalizedXact is set once the combined table misses, so a hit in
						  // any per-type table is written through the matching normalized
						  // statements.
						  if (xactRowCount > 0) {
							normalizedXact = true;
						  }
					}
					// Each miss closes the previous result before the next lookup reuses xactRs.
					if (xactRowCount == 0) {
						xactRs.close();
					    srcFindCurrXactPst.setInt(1, i);
					    xactRs = srcFindCurrXactPst.executeQuery();
					    xactRowCount = myCommon.getRowCount(xactRs);
					}
					if (xactRowCount == 0) {
						xactRs.close();
					    srcFindCommXactPst.setInt(1, i);
					    xactRs = srcFindCommXactPst.executeQuery();
					    xactRowCount = myCommon.getRowCount(xactRs);					  
					}
					if (xactRowCount == 0) {
						xactRs.close();
					    srcFindMetalXactPst.setInt(1, i);
					    xactRs = srcFindMetalXactPst.executeQuery();
					    xactRowCount = myCommon.getRowCount(xactRs);					  
					}
					if (xactRowCount == 0) {
						xactRs.close();
					    srcFindBondXactPst.setInt(1, i);
					    xactRs = srcFindBondXactPst.executeQuery();
					    xactRowCount = myCommon.getRowCount(xactRs);					  
					}
					if (xactRowCount == 0) {
						xactRs.close();
					    srcFindFundXactPst.setInt(1, i);
					    xactRs = srcFindFundXactPst.executeQuery();
					    xactRowCount = myCommon.getRowCount(xactRs);
					}
					// the transaction id was not found in any of the transaction tables
					if (xactRowCount == 0) {
						// An id present in no table is not counted and produces no writes.
						xactRs.close();
					}
					else {
						// Because xactCount is incremented first, the test (xactCount + 1) % 100
						// == 1 holds exactly when xactCount is a multiple of 100. For example, 100
						// gives 101 % 100 = 1 and prints, while 101 gives 102 % 100 = 2. Progress
						// therefore prints every 100 found transactions.
						xactCount++;
						// display progress every 100 transactions ...
						if ((xactCount + 1) % 100 == 1)
						{
							System.out.println("Processing transaction " + xactCount);
							logMessage("Processing transaction " + xactCount);
						}
						// Only the first row returned for the id is used.
						xactRs = myCommon.tryRsNext(xactRs);
						myCustID = myCommon.getInt(xactRs, "custid");
						myBrokerID = myCommon.getInt(xactRs, "brokerid");
						myAcctID = myCommon.getInt(xactRs, "acctid");
						// bought selects the purchase or the sale branch. saleprice is the
						// per-unit price, which the helpers multiply by the traded quantity.
						bought = myCommon.getBoolean(xactRs, "bought");
						equityPrice = myCommon.getBigDecimal(xactRs, "saleprice");
						stockSym = myCommon.getString(xactRs, "stocksym");
						// Each symbol is read and then checked with wasNull. A null symbol marks
						// that asset type as absent from this transaction, and its quantity is
						// left unread.
						if (xactRs.wasNull()) { stockSym = null; } else
							stocksTraded = myCommon.getBigDecimal(xactRs, "stockstraded"); 
						currencySym = myCommon.getString(xactRs, "currencysym");
						if (xactRs.wasNull()) { currencySym = null; } else
							currenciesTraded = myCommon.getBigDecimal(xactRs, "currencytraded");
						commoditySym = myCommon.getString(xactRs, "commoditysym");
						if (xactRs.wasNull()) { commoditySym = null; } else
							commoditiesTraded = myCommon.getBigDecimal(xactRs, "commoditytraded");
						metalSym = myCommon.getString(xactRs, "metalsym");
						if (xactRs.wasNull()) { metalSym = null; } else
							metalsTraded = myCommon.getBigDecimal(xactRs, "metalstraded");
						bondSym = myCommon.getString(xactRs, "bondsym");
						if (xactRs.wasNull()) { bondSym = null; } else
							bondsTraded = myCommon.getBigDecimal(xactRs, "bondstraded");
						fundSym = myCommon.getString(xactRs, "fundsym");
						if (xactRs.wasNull()) { fundSym = null; } else
							fundsTraded = myCommon.getBigDecimal(xactRs, "fundstraded");	
						// now that we have a transaction, insert relevant rows into trade history and brokerage pool
						if (!bought) {
							// Only the first non-null symbol, in the order stock, currency,
							// commodity, metal, bond, fund, is acted on, since each branch ends in
							// continue. A row with several symbols set replays only the first of
							// them.
							if (stockSym != null) {
								// delete sold record from account assets if necessary
								phase = "deleting sold asset records";
								// The delete goes to the table family the source row came from.
								// For example, an id found in custstocktrades deletes from
								// acctstock, and an id found in custtradehist deletes from
								// acctassets.
								if (!normalizedXact)
									deleteAssetRecord(stockAssetDelPst, myAcctID, stockSym, stocksTraded);
								else
									deleteAssetRecord(stockAssetDelNormPst, myAcctID, stockSym, stocksTraded);
								// insert sold shares into brokerage pool
								phase = "inserting shares into brokerage pool";
								// Only stock sales add a brokerage pool row, recording the symbol,
								// the quantity sold and the sale price, each trimmed.
								brokeragePoolInsPst.clearParameters();
								brokeragePoolInsPst.setString(1, stockSym);
								brokeragePoolInsPst.setBigDecimal(2, myCommon.trimDigits(stocksTraded));
								brokeragePoolInsPst.setBigDecimal(3, myCommon.trimDigits(equityPrice));
								myCommon.tryExecuteUpdate(brokeragePoolInsPst);
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								// For a sale the price is passed unchanged, so the balance rises
								// by quantity times price: 10 shares at 25 add 250, subject to the
								// range reset in updateAcctNetWorth.
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										stocksTraded, equityPrice);
								// finally enter transaction history records
								phase = "entering transaction records";
								// History is written after the balance update, so a failure in the
								// update leaves no history row for this transaction. The delete
								// and pool insert that ran before it have already taken effect
								// under autocommit.
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistStockInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, stockSym, stocksTraded, false);
								else
									enterXactHistoryRecords(csttrdhistStockInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, stockSym, stocksTraded, false);
								logMessage("Sold " + stocksTraded.floatValue() + " shares of stock " + stockSym + " for customer " + myCustID);
								// continue moves straight to the next id, so no later type branch
								// runs for this transaction.
								continue;
							}
							// Non-stock sales follow the same delete, balance and history order as
							// stock sales, but add nothing to the brokerage pool.
							if (currencySym != null) {
								// delete sold record from account assets if necessary
								phase = "deleting sold asset records";
								if (!normalizedXact)
									deleteAssetRecord(currencyAssetDelPst, myAcctID, currencySym, currenciesTraded);
								else
									deleteAssetRecord(currencyAssetDelNormPst, myAcctID, currencySym, currenciesTraded);
								// currencies do not add to the brokerage pool
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								// Same balance rule as the stock sale: currency quantity times the
								// sale price is added to the account.
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										currenciesTraded, equityPrice);
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistCurrInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, currencySym, currenciesTraded, false);
								else
									enterXactHistoryRecords(csttrdhistCurrInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, currencySym, currenciesTraded, false);
								logMessage("Sold " + currenciesTraded.floatValue() + " units of currency " + currencySym + " for customer " + myCustID);
								continue;
							}
							if (commoditySym != null) {
								// delete sold record from account assets if necessary
								phase = "deleting sold asset records";
								if (!normalizedXact)
									deleteAssetRecord(commodityAssetDelPst, myAcctID, commoditySym, commoditiesTraded);
								else
									deleteAssetRecord(commodityAssetDelNormPst, myAcctID, commoditySym, commoditiesTraded);
								// commodities do not add to the brokerage pool
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										commoditiesTraded, equityPrice);
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistCommInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, commoditySym, commoditiesTraded, false);
								else
									enterXactHistoryRecords(csttrdhistCommInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, commoditySym, commoditiesTraded, false);
								logMessage("Sold " + commoditiesTraded.floatValue() + " units of commodity " + commoditySym + " for customer " + myCustID);								  
								continue;
							}
							if (metalSym != null) {
								// delete sold record from account assets if necessary
								phase = "deleting sold asset records";
								if (!normalizedXact)
									deleteAssetRecord(metalAssetDelPst, myAcctID, metalSym, metalsTraded);
								else
									deleteAssetRecord(metalAssetDelNormPst, myAcctID, metalSym, metalsTraded);
								// metals do not add to the brokerage pool
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										metalsTraded, equityPrice);
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistMetalInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, metalSym, metalsTraded, false);
								else
									enterXactHistoryRecords(csttrdhistMetalInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, metalSym, metalsTraded, false);
								logMessage("Sold " + metalsTraded.floatValue() + " units of metal " + metalSym + " for customer " + myCustID);
								continue;
							}
							if (bondSym != null) {
								// delete sold record from account assets if necessary
								phase = "deleting sold asset records";
								if (!normalizedXact)
									deleteAssetRecord(bondAssetDelPst, myAcctID, bondSym, bondsTraded);
								else
									deleteAssetRecord(bondAssetDelNormPst, myAcctID, bondSym, bondsTraded);
								// bonds do not add to the brokerage pool
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										bondsTraded, equityPrice);
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistBondInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, bondSym, bondsTraded, false);
								else
									enterXactHistoryRecords(csttrdhistBondInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, bondSym, bondsTraded, false);
								logMessage("Sold " + bondsTraded.floatValue() + " bonds " + bondSym + " for customer " + myCustID);
								continue;
							}
							if (fundSym != null) {
								// delete sold record from account assets if necessary
								phase = "deleting sold asset records";
								if (!normalizedXact)
									deleteAssetRecord(fundAssetDelPst, myAcctID, fundSym, fundsTraded);
								else
									deleteAssetRecord(fundAssetDelNormPst, myAcctID, fundSym, fundsTraded);
								// mutual funds do not add to the brokerage pool
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										fundsTraded, equityPrice);
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistFundInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, fundSym, fundsTraded, false);
								else
									enterXactHistoryRecords(csttrdhistFundInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, fundSym, fundsTraded, false);								
								logMessage("Sold " + fundsTraded.floatValue() + " mutual funds " + fundSym + " for customer " + myCustID);
								continue;
							}
						} // end of sold logic
						else // equity is being bought ...
						{
							// Purchases run in the order balance, history, then holding insert. No
							// delete is needed, because nothing leaves the account.
							if (stockSym != null) {
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								// Negating the price makes updateAcctNetWorth subtract: 10 shares
								// at 25 become 10 × -25 = -250 added to the balance. The history
								// row still receives the positive price.
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										stocksTraded, equityPrice.negate());
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistStockInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, stockSym, stocksTraded, true);
								else
									enterXactHistoryRecords(csttrdhistStockInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, stockSym, stocksTraded, true);
								// and enter asset record
								phase = "entering asset record";
								// The holding is added last, as a separate row, in the table
								// family that matches the source table.
								if (!normalizedXact)
									enterAcctAssets(stockAsstEntryPst, myAcctID, stockSym, stocksTraded);
								else
									enterAcctAssets(stockAsstEntryNormPst, myAcctID, stockSym, stocksTraded);
								logMessage("Bought " + stocksTraded.floatValue() + " shares of stock " + stockSym + " for customer " + myCustID);
								continue;
							}
							if (currencySym != null) {
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								// As with stocks, the negated price turns the currency purchase
								// into a deduction from the account balance.
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										currenciesTraded, equityPrice.negate());
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistCurrInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, currencySym, currenciesTraded, true);
								else
									enterXactHistoryRecords(csttrdhistCurrInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, currencySym, currenciesTraded, true);
								// and enter asset record
								phase = "entering asset record";
								if (!normalizedXact)
									enterAcctAssets(currencyAsstEntryPst, myAcctID, currencySym, currenciesTraded);
								else
									enterAcctAssets(currencyAsstEntryNormPst, myAcctID, currencySym, currenciesTraded);
								logMessage("Bought " + currenciesTraded.floatValue() + " units of currency " + currencySym + " for customer " + myCustID);
								continue;
							}
							if (commoditySym != null) {
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										commoditiesTraded, equityPrice.negate());
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistCommInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, commoditySym, commoditiesTraded, true);
								else
									enterXactHistoryRecords(csttrdhistCommInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, commoditySym, commoditiesTraded, true);
								// and enter asset record
								phase = "entering asset record";
								if (!normalizedXact)
									enterAcctAssets(commodityAsstEntryPst, myAcctID, commoditySym, commoditiesTraded);
								else
									enterAcctAssets(commodityAsstEntryNormPst, myAcctID, commoditySym, commoditiesTraded);
								logMessage("Bought " + commoditiesTraded.floatValue() + " units of commodity " + commoditySym + " for customer " + myCustID);
								continue;
							}
							if (metalSym != null) {
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										metalsTraded, equityPrice.negate());
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistMetalInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, metalSym, metalsTraded, true);
								else
									enterXactHistoryRecords(csttrdhistMetalInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, metalSym, metalsTraded, true);
								// and enter asset record
								phase = "entering asset record";
								if (!normalizedXact)
									enterAcctAssets(metalAsstEntryPst, myAcctID, metalSym, metalsTraded);
								else
									enterAcctAssets(metalAsstEntryNormPst, myAcctID, metalSym, metalsTraded);
								logMessage("Bought " + metalsTraded.floatValue() + " units of metal " + metalSym + " for customer " + myCustID);
								continue;
							}
							if (bondSym != null) {
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										bondsTraded, equityPrice.negate());
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistBondInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, bondSym, bondsTraded, true);
								else
									enterXactHistoryRecords(csttrdhistBondInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, bondSym, bondsTraded, true);
								// and enter asset record
								phase = "entering asset record";
								if (!normalizedXact)
									enterAcctAssets(bondAsstEntryPst, myAcctID, bondSym, bondsTraded);
								else
									enterAcctAssets(bondAsstEntryNormPst, myAcctID, bondSym, bondsTraded);
								logMessage("Bought " + bondsTraded.floatValue() + " bonds " + bondSym + " for customer " + myCustID);
								continue;
							}
							if (fundSym != null) {
								// increment or decrement account balance for what we're spending/selling
								phase = "updating account balance";
								updateAcctNetWorth(acctbalanceSelectPst, acctbalanceUpdatePst, myAcctID,
										fundsTraded, equityPrice.negate());
								// finally enter transaction history records
								phase = "entering transaction records";
								if (!normalizedXact)
									enterXactHistoryRecords(csttrdhistFundInsPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, fundSym, fundsTraded, true);
								else
									enterXactHistoryRecords(csttrdhistFundInsNormPst, maxXactIDSt, myCustID, myAcctID,
										myBrokerID, equityPrice, fundSym, fundsTraded, true);
								// and enter asset record
								phase = "entering asset record";
								if (!normalizedXact)
									enterAcctAssets(fundAsstEntryPst, myAcctID, fundSym, fundsTraded);
								else
									enterAcctAssets(fundAsstEntryNormPst, myAcctID, fundSym, fundsTraded);
								logMessage("Bought " + fundsTraded.floatValue() + " funds " + fundSym + " for customer " + myCustID);
								continue;
							}
						} // end of bought logic
						// Reached only when the row had no non-null symbol, since every type
						// branch ends in continue. Such a row causes no writes.
						xactRs.close();
					} // if xactrowcount
				} // end of for loop
				// Target autocommit was turned on when the connection was opened, so each update
				// above is committed as it runs. The explicit commit runs only when autocommit is
				// off; it does not group the roll-forward into one unit, and a failure part way
				// through leaves the earlier changes in place.
				if (!targetConn.getAutoCommit())
					targetConn.commit();   // commit all insertions, updates and deletes for all transactions ...
				// Printed only when every id in the range was handled. Any SQLException leaves the
				// loop for the handler at the end, which also skips both checks.
				System.out.println("Completed transaction roll forward");
				logMessage("Completed transaction roll forward");
			} // (end if rollforwardrequired)
			/**************************************************************************************************************************/
			/*                                         EQUITY AND ACCOUNT VALIDATION SECTION                                          */
			/**************************************************************************************************************************/
			// the logic here checks the contents of all equity tables in the target against the same source equity tables
			if (equitiesShouldBeChecked)
			{
				// All six reference tables are checked the same way. Both sides are read in symbol
				// order; rows are compared one by one only when the row counts match, and
				// otherwise the count difference is reported and the table is skipped.
				System.out.println("Checking stock records");
				logMessage("Checking stock records");
				srcStockRs = myCommon.tryExecuteQuery(srcStockSelectPst);
				trgStockRs = myCommon.tryExecuteQuery(trgStockSelectPst);
				// The same result sets are first counted and then stepped through from their start
				// with tryRsNext.
				srcEquityCount = myCommon.getRowCount(srcStockRs);
				trgEquityCount = myCommon.getRowCount(trgStockRs);
				// Rows are paired by position, and the symbol column itself is not compared, so
				// each difference is reported under the source row's symbol.
				if (srcEquityCount == trgEquityCount) {
					for (int i = 0; i < srcEquityCount; i++)
					{
						srcStockRs = myCommon.tryRsNext(srcStockRs);
						trgStockRs = myCommon.tryRsNext(trgStockRs);
						srcStocksym = myCommon.getString(srcStockRs, "stocksym");
						trgStocksym = myCommon.getString(trgStockRs, "stocksym");
						srcStockprice = myCommon.getBigDecimal(srcStockRs, "stockprice");
						trgStockprice = myCommon.getBigDecimal(trgStockRs, "stockprice");
						// Numeric fields go through myCompare, so a price within half a percent of
						// the source, such as 50.00 against 50.20, is not reported.
						if (myCompare(srcStockprice, trgStockprice) != 0) {
							System.out.println(srcStocksym + " price different - source: " + srcStockprice.toString()
								  + " target: " + trgStockprice.toString());
							logMessage(srcStocksym + " price different - source: " + srcStockprice.toString()
								  + " target: " + trgStockprice.toString());
						}
					}
				} else {
					System.out.println("Different number of stocks between source and target");
					logMessage("Different number of stocks between source and target");
				}
				// Both results are closed whether or not the counts matched, before the next table
				// is queried.
				srcStockRs.close();
				trgStockRs.close();
				System.out.println("Checking currency records");
				logMessage("Checking currency records");
				srcCurrencyRs = myCommon.tryExecuteQuery(srcCurrencySelectPst);
				trgCurrencyRs = myCommon.tryExecuteQuery(trgCurrencySelectPst);
				srcEquityCount = myCommon.getRowCount(srcCurrencyRs);
				trgEquityCount = myCommon.getRowCount(trgCurrencyRs);
				if (srcEquityCount == trgEquityCount) {
					for (int i = 0; i < srcEquityCount; i++)
					{
						srcCurrencyRs = myCommon.tryRsNext(srcCurrencyRs);
						trgCurrencyRs = myCommon.tryRsNext(trgCurrencyRs);
						srcCurrencysym = myCommon.getString(srcCurrencyRs, "currencysym");
						trgCurrencysym = myCommon.getString(trgCurrencyRs, "currencysym");
						srcCurrencyname = myCommon.getString(srcCurrencyRs, "currencyname");
						trgCurrencyname = myCommon.getString(trgCurrencyRs, "currencyname");
						srcCurrencyprice = myCommon.getBigDecimal(srcCurrencyRs, "currencyvaluedollars");
						trgCurrencyprice = myCommon.getBigDecimal(trgCurrencyRs, "currencyvaluedollars");
						if (myCompare(srcCurrencyprice, trgCurrencyprice) != 0) 
						{
							System.out.println(srcCurrencysym + " price different - source: " 
											   + srcCurrencyprice.toString() + " target: " + trgCurrencyprice.toString());
							logMessage(srcCurrencysym + " price different - source: " 
									   + srcCurrencyprice.toString() + " target: " + trgCurrencyprice.toString());
						}
						// Text fields must match exactly, case included, because String.equals is
						// used.
						if (!srcCurrencyname.equals(trgCurrencyname)) {
							System.out.println(srcCurrencysym + " name different - source: " + srcCurrencyname + " target: " + trgCurrencyname);
							logMessage(srcCurrencysym + " name different - source: " + srcCurrencyname + " target: " + trgCurrencyname);
						}
					}
				} else {
					System.out.println("Different number of currencies between source and target");
					logMessage("Different number of currencies between source and target");
				}
				srcCurrencyRs.close();
				trgCurrencyRs.close();
				System.out.println("Checking commodity records");
				logMessage("Checking commodity records");
				srcCommodityRs = myCommon.tryExecuteQuery(srcCommoditySelectPst);
				trgCommodityRs = myCommon.tryExecuteQuery(trgCommoditySelectPst);
				srcEquityCount = myCommon.getRowCount(srcCommodityRs);
				trgEquityCount = myCommon.getRowCount(trgCommodityRs);
				if (srcEquityCount == trgEquityCount) {
					for (int i = 0; i < srcEquityCount; i++)
					{
						srcCommodityRs = myCommon.tryRsNext(srcCommodityRs);
						trgCommodityRs = myCommon.tryRsNext(trgCommodityRs);
						srcCommoditysym = myCommon.getString(srcCommodityRs, "commoditysym");
						trgCommoditysym = myCommon.getString(trgCommodityRs, "commoditysym");
						srcCommodityprice = myCommon.getBigDecimal(srcCommodityRs, "commodityprice");
						trgCommodityprice = myCommon.getBigDecimal(trgCommodityRs, "commodityprice");
						srcCommodityname = myCommon.getString(srcCommodityRs, "commodityname");
						trgCommodityname = myCommon.getString(trgCommodityRs, "commodityname");
						srcCommoditycontdate = myCommon.getDate(srcCommodityRs, "contractdate");
						trgCommoditycontdate = myCommon.getDate(trgCommodityRs, "contractdate");
						srcCommodityunits = myCommon.getString(srcCommodityRs, "units");
						trgCommodityunits = myCommon.getString(trgCommodityRs, "units");
						if (myCompare(srcCommodityprice, trgCommodityprice) != 0) {
							System.out.println(srcCommoditysym + " price different - source: " 
								              + srcCommodityprice.toString() + " target: " + trgCommodityprice.toString());
							logMessage(srcCommoditysym + " price different - source: " 
								       + srcCommodityprice.toString() + " target: " + trgCommodityprice.toString());
						}
						if (!srcCommodityname.equals(trgCommodityname)) {
							System.out.println(srcCommoditysym + " name different - source: " + srcCommodityname + " target: " + trgCommodityname);
							logMessage(srcCommoditysym + " name different - source: " + srcCommodityname + " target: " + trgCommodityname);
						}
						// Contract dates are compared with Date.equals, which compares the
						// underlying millisecond values.
						if (!srcCommoditycontdate.equals(trgCommoditycontdate)) {
							System.out.println(srcCommoditysym + " contract date different - source: " + srcCommoditycontdate.toString()
											   + " target: " + trgCommoditycontdate.toString());
							logMessage(srcCommoditysym + " contract date different - source: " + srcCommoditycontdate.toString()
									   + " target: " + trgCommoditycontdate.toString());
						}
						if (!srcCommodityunits.equals(trgCommodityunits)) {
							System.out.println(srcCommoditysym + " units different - source: " + srcCommodityunits
									+ " target: " + trgCommodityunits);
							logMessage(srcCommoditysym + " units different - source: " + srcCommodityunits
									+ " target: " + trgCommodityunits);
						}
					}
				} else {
					System.out.println("Different number of commodities between source and target");
					logMessage("Different number of commodities between source and target");
				}
				srcCommodityRs.close();
				trgCommodityRs.close();
				System.out.println("Checking metal records");
				logMessage("Checking metal records");
				srcMetalRs = myCommon.tryExecuteQuery(srcMetalSelectPst);
				trgMetalRs = myCommon.tryExecuteQuery(trgMetalSelectPst);
				srcEquityCount = myCommon.getRowCount(srcMetalRs);
				trgEquityCount = myCommon.getRowCount(trgMetalRs);
				if (srcEquityCount == trgEquityCount) {
					for (int i = 0; i < srcEquityCount; i++)
					{
						srcMetalRs = myCommon.tryRsNext(srcMetalRs);
						trgMetalRs = myCommon.tryRsNext(trgMetalRs);
						srcMetalsym = myCommon.getString(srcMetalRs, "metalsym");
						trgMetalsym = myCommon.getString(trgMetalRs, "metalsym");
						srcMetalprice = myCommon.getBigDecimal(srcMetalRs, "metalprice");
						trgMetalprice = myCommon.getBigDecimal(trgMetalRs, "metalprice");
						srcMetalunit = myCommon.getString(srcMetalRs, "metalunit");
						trgMetalunit = myCommon.getString(trgMetalRs, "metalunit");
						srcMetalname = myCommon.getString(srcMetalRs, "metalname");
						trgMetalname = myCommon.getString(trgMetalRs, "metalname");
						if (myCompare(srcMetalprice, trgMetalprice) != 0) {
							System.out.println(srcMetalsym + " price different - source: " + srcMetalprice.toString()
										+ " target: " + trgMetalprice.toString());
							logMessage(srcMetalsym + " price different - source: " + srcMetalprice.toString()
								   + " target: " + trgMetalprice.toString());
						}
						if (!srcMetalunit.equals(trgMetalunit)) {
							System.out.println(srcMetalsym + " unit different - source: " + srcMetalunit + " target: " + trgMetalunit);
							logMessage(srcMetalsym + " unit different - source: " + srcMetalunit + " target: " + trgMetalunit);
						}
						if (!srcMetalname.equals(trgMetalname)) {
							System.out.println(srcMetalsym + " name different - source: " + srcMetalname + " target: " + trgMetalname);
							logMessage(srcMetalsym + " name different - source: " + srcMetalname + " target: " + trgMetalname);
						}
					}
				} else {
					System.out.println("Different number of metals between source and target");
					logMessage("Different number of metals between source and target");
				}
				srcMetalRs.close();
				trgMetalRs.close();
				System.out.println("Checking bond records");
				logMessage("Checking bond records");
				srcBondRs = myCommon.tryExecuteQuery(srcBondSelectPst);
				trgBondRs = myCommon.tryExecuteQuery(trgBondSelectPst);
				srcEquityCount = myCommon.getRowCount(srcBondRs);
				trgEquityCount = myCommon.getRowCount(trgBondRs);
				if (srcEquityCount == trgEquityCount) {
					for (int i = 0; i < srcEquityCount; i++)
					{
						srcBondRs = myCommon.tryRsNext(srcBondRs);
						trgBondRs = myCommon.tryRsNext(trgBondRs);
						srcBondsym = myCommon.getString(srcBondRs, "bondsym");
						trgBondsym = myCommon.getString(trgBondRs, "bondsym");
						srcBondprice = myCommon.getBigDecimal(srcBondRs, "bondprice");
						trgBondprice = myCommon.getBigDecimal(trgBondRs, "bondprice");
						srcBondname = myCommon.getString(srcBondRs, "bondname");
						trgBondname = myCommon.getString(trgBondRs, "bondname");
						srcBondfacevalue = myCommon.getBigDecimal(srcBondRs, "bondfacevalue");
						trgBondfacevalue = myCommon.getBigDecimal(trgBondRs, "bondfacevalue");
						srcBondyield = myCommon.getBigDecimal(srcBondRs, "bondyield");
						trgBondyield = myCommon.getBigDecimal(trgBondRs, "bondyield");
						srcBondinterestrate = myCommon.getBigDecimal(srcBondRs, "bondinterestrate");
						trgBondinterestrate = myCommon.getBigDecimal(trgBondRs, "bondinterestrate");
						if (myCompare(srcBondprice, trgBondprice) != 0) {
							System.out.println(srcBondsym + " price different - source: " + srcBondprice.toString()
									+ " target: " + trgBondprice.toString());
							logMessage(srcBondsym + " price different - source: " + srcBondprice.toString()
									+ " target: " + trgBondprice.toString());
						}
						if (!srcBondname.equals(trgBondname)) {
							System.out.println(srcBondsym + " name different - source: " + srcBondname + " target: " + trgBondname);
							logMessage(srcBondsym + " name different - source: " + srcBondname + " target: " + trgBondname);
						}
						if (myCompare(srcBondfacevalue, trgBondfacevalue) != 0) {
							System.out.println(srcBondsym + " face value different - source: " + srcBondfacevalue.toString()
									+ " target: " + trgBondfacevalue.toString());
							logMessage(srcBondsym + " face value different - source: " + srcBondfacevalue.toString()
									+ " target: " + trgBondfacevalue.toString());
						}
						if (myCompare(srcBondyield, trgBondyield) != 0) {
							System.out.println(srcBondsym + " yield different - source: " + srcBondyield.toString()
									 + " target: " + trgBondyield.toString());
							logMessage(srcBondsym + " yield different - source: " + srcBondyield.toString()
									 + " target: " + trgBondyield.toString());
						}
						if (myCompare(srcBondinterestrate, trgBondinterestrate) != 0) {
							System.out.println(srcBondsym + " interest rate different - source: " + srcBondinterestrate.toString()
											   + " target: " + trgBondinterestrate.toString());
							logMessage(srcBondsym + " interest rate different - source: " + srcBondinterestrate.toString()
									   + " target: " + trgBondinterestrate.toString());
						}
					}
				} else {
					System.out.println("Different number of bonds between source and target");
					logMessage("Different number of bonds between source and target");
				}
				srcBondRs.close();
				trgBondRs.close();
				System.out.println("Checking mutual fund records");
				logMessage("Checking mutual fund records");
				srcFundRs = myCommon.tryExecuteQuery(srcFundSelectPst);
				trgFundRs = myCommon.tryExecuteQuery(trgFundSelectPst);
				srcEquityCount = myCommon.getRowCount(srcFundRs);
				trgEquityCount = myCommon.getRowCount(trgFundRs);
				if (srcEquityCount == trgEquityCount) {
					for (int i = 0; i < srcEquityCount; i++)
					{
						srcFundRs = myCommon.tryRsNext(srcFundRs);
						trgFundRs = myCommon.tryRsNext(trgFundRs);
						srcFundsym = myCommon.getString(srcFundRs, "fundsym");
						trgFundsym = myCommon.getString(trgFundRs, "fundsym");
						srcFundprice = myCommon.getBigDecimal(srcFundRs, "fundprice");
						trgFundprice = myCommon.getBigDecimal(trgFundRs, "fundprice");
						srcFundname = myCommon.getString(srcFundRs, "fundname");
						trgFundname = myCommon.getString(trgFundRs, "fundname");
						srcFundload = myCommon.getBigDecimal(srcFundRs, "fundload");
						trgFundload = myCommon.getBigDecimal(trgFundRs, "fundload");
						srcFundloadtype = myCommon.getInt(srcFundRs, "loadtype");
						trgFundloadtype = myCommon.getInt(trgFundRs, "loadtype");
						srcFundmgmtfee = myCommon.getBigDecimal(srcFundRs, "mgmtfee");
						trgFundmgmtfee = myCommon.getBigDecimal(trgFundRs, "mgmtfee");
						srcFundshares = myCommon.getBigDecimal(srcFundRs, "sharesoutstanding");
						trgFundshares = myCommon.getBigDecimal(trgFundRs, "sharesoutstanding");
						srcFundvalue = myCommon.getBigDecimal(srcFundRs, "fundvalue");
						trgFundvalue = myCommon.getBigDecimal(trgFundRs, "fundvalue");
						srcFundopen = myCommon.getBoolean(srcFundRs, "fundopen");
						trgFundopen = myCommon.getBoolean(trgFundRs, "fundopen");
						if (myCompare(srcFundprice, trgFundprice) != 0) {
							System.out.println(srcFundsym + " price different - source: " + srcFundprice.toString()
										+ " target: " + trgFundprice.toString());
							logMessage(srcFundsym + " price different - source: " + srcFundprice.toString()
								   + " target: " + trgFundprice.toString());
						}
						if (!srcFundname.equals(trgFundname)) {
							System.out.println(srcFundsym + " name different - source: " + srcFundname + " target: " + trgFundname);
							logMessage(srcFundsym + " name different - source: " + srcFundname + " target: " + trgFundname);
						}
						if (myCompare(srcFundload, trgFundload) != 0) {
							System.out.println(srcFundsym + " load different - source: " + srcFundload.toString()
									+ " target: " + trgFundload);
							logMessage(srcFundsym + " load different - source: " + srcFundload.toString()
									+ " target: " + trgFundload);
						}
						// Load type and the open flag are compared exactly, as int and boolean,
						// with no tolerance.
						if (srcFundloadtype != trgFundloadtype) {
							System.out.println(srcFundsym + " load type different - source: " + srcFundloadtype
									+ " target: " + trgFundloadtype);
							logMessage(srcFundsym + " load type different - source: " + srcFundloadtype
									+ " target: " + trgFundloadtype);
						}
						if (myCompare(srcFundmgmtfee, trgFundmgmtfee) != 0) {
							System.out.println(srcFundsym + " management fee different - source: " + srcFundmgmtfee.toString()
									+ " target: " + trgFundmgmtfee.toString());
							logMessage(srcFundsym + " management fee different - source: " + srcFundmgmtfee.toString()
									+ " target: " + trgFundmgmtfee.toString());
						}
						if (myCompare(srcFundshares, trgFundshares) != 0) {
							System.out.println(srcFundsym + " shares outstanding different - source: " + srcFundshares.toString()
									+ " target: " + trgFundshares.toString());
							logMessage(srcFundsym + " shares outstanding different - source: " + srcFundshares.toString()
									+ " target: " + trgFundshares.toString());
						}
						if (myCompare(srcFundvalue, trgFundvalue) != 0) {
							System.out.println(srcFundsym + " value different - source: " + srcFundvalue.toString()
										+ " target: " + trgFundvalue.toString());
							logMessage(srcFundsym + " value different - source: " + srcFundvalue.toString()
										+ " target: " + trgFundvalue.toString());
						}
						if (srcFundopen != trgFundopen) {
							System.out.println(srcFundsym + " open value different - source: " + srcFundopen
									+ " target: " + trgFundopen);
							logMessage(srcFundsym + " open value different - source: " + srcFundopen
									  + " target: " + trgFundopen);
						}
					}
				} else {
					System.out.println("Different number of mutual funds between source and target");
					logMessage("Different number of mutual funds between source and target");
				}
				srcFundRs.close();
				trgFundRs.close();
			} // (end if data should be checked)
			// the following block compares source accounts, their assets and the brokerage pool
			// against the target
			if (acctsShouldBeChecked)
			{
				// The account phase pairs each chosen source account with the target row of the
				// same id. It then compares the seven asset tables for that account, and finally
				// the brokerage pool.
				phase = "retrieving accounts for review";
				System.out.println("Retrieving accounts for review");
				logMessage("Retrieving accounts for review");
				// The default mode reviews only accounts named in some trade table; -chkallaccts
				// reviews every account in pub.acct.
				if (checkXactAcctsOnly) { 
					// lookup total accounts that had transactions. note that we've collapsed the
					// tables with union instead of union all to throw away duplicate ids - only distinct
					// accts are selected
					srcAcctRs = myCommon.tryExecuteQuery(srcAcctSelSt, "select count(*) from  (select distinct acctid from   (select distinct acctid      from pub.custtradehist union    select distinct acctid      from pub.custstocktrades union    select distinct acctid      from pub.custcurrencytrades union    select distinct acctid      from pub.custcommoditytrades union    select distinct acctid      from pub.custmetaltrades union    select distinct acctid      from pub.custbondtrades union    select distinct acctid      from pub.custfundtrades) as t) as z");
					// The count query combines the tables with union, which drops duplicates, so
					// an account that traded in several tables is counted once. The count thus
					// matches the distinct account set that the next query selects.
					srcAcctRs = myCommon.tryRsNext(srcAcctRs);
					numAcctsToProcess = myCommon.getInt(srcAcctRs, 1);
					srcAcctRs.close();
					// now retrieve all columns in distinct accts where there was a transaction
					if (numAcctsToProcess > 0) {
					// This select has no order by, so accounts arrive in whatever order the source
					// returns them. The loop reads exactly numAcctsToProcess rows from it.
					srcAcctRs = myCommon.tryExecuteQuery(srcAcctSelSt, "select * from pub.acct where acctid in   (select acctid from     (select distinct acctid from       (select distinct acctid          from pub.custtradehist union        select distinct acctid          from pub.custstocktrades union        select distinct acctid          from pub.custcurrencytrades union        select distinct acctid          from pub.custcommoditytrades union        select distinct acctid          from pub.custmetaltrades union        select distinct acctid          from pub.custbondtrades union        select distinct acctid          from pub.custfundtrades) as t) as z)");
					} 
				} else {
					// simply retrieve all accounts
					srcAcctRs = myCommon.tryExecuteQuery(srcAcctSelSt, "select * from pub.acct order by acctid");
					// In all-accounts mode the count comes from the result set itself, which is
					// ordered by acctid.
					numAcctsToProcess = myCommon.getRowCount(srcAcctRs);
				}
				if (numAcctsToProcess > 0) {
					System.out.println("Reviewing " + numAcctsToProcess + " accounts");
					logMessage("Reviewing " + numAcctsToProcess + " accounts");
				} else {
					System.out.println("No accounts to review");
					logMessage("No accounts to review");
				}
				phase = "checking source accounts against target";
				// With a count of zero the body never runs. In transaction-only mode this matters,
				// because srcAcctRs was then not reopened after the count query's result was
				// closed.
				for (int i = 0; i < numAcctsToProcess; i++)
				{
					srcAcctRs = myCommon.tryRsNext(srcAcctRs);
					// A null acctid becomes 0, which sends the account to the "Zero account id
					// found" branch below.
					srcAcctID = srcAcctRs.getInt("acctid");
					if (srcAcctRs.wasNull()) srcAcctID = 0;
					// Progress appears at the 100th, 200th and later accounts, counting from 1.
					if ((i+1) % 100 == 0) {
						System.out.println("Processing account " + (i+1) + " of " + numAcctsToProcess);
						logMessage("Processing account " + (i+1) + " of " + numAcctsToProcess);
					}
					// Null columns become 0, the empty string or ZERO, so the comparisons below
					// never see null, and a null on one side matches an empty or zero value on the
					// other.
					srcCustID = myCommon.getInt(srcAcctRs, "custid");
					if (srcAcctRs.wasNull()) srcCustID = 0;
					srcBrokerID = myCommon.getInt(srcAcctRs, "brokerid");
					if (srcAcctRs.wasNull()) srcBrokerID = 0;
					srcAcctType = myCommon.getString(srcAcctRs, "accttype");
					if (srcAcctRs.wasNull()) srcAcctType = "";
					srcTaxpayerID = myCommon.getString(srcAcctRs, "taxpayerid");
					if (srcAcctRs.wasNull()) srcTaxpayerID = "";
					srcAcctNetWorth = myCommon.getBigDecimal(srcAcctRs, "acctnetworth");
					if (srcAcctRs.wasNull()) srcAcctNetWorth = ZERO;
					if (srcAcctID != 0) {
						numTrgAccts = 0;
						// lookup target information for the account. if there is only one
						// record, then check to see if the fields match up
						targetAcctSelPst.setInt(1, srcAcctID);
						// The target is looked up by the source id only. The target's own acctid
						// is read below but not compared.
						trgAcctRs = myCommon.tryExecuteQuery(targetAcctSelPst);
						numTrgAccts = myCommon.getRowCount(trgAcctRs);
						// The detailed comparison needs exactly one target row. Zero rows and
						// several rows both lead to the "No account record found" message, and
						// that account's assets are not compared.
						if (numTrgAccts == 1)
						{
							trgAcctRs = myCommon.tryRsNext(trgAcctRs);
							trgAcctID = myCommon.getInt(trgAcctRs, "acctid");
							if (trgAcctRs.wasNull()) trgAcctID = 0;
							trgCustID = myCommon.getInt(trgAcctRs, "custid");
							if (trgAcctRs.wasNull()) trgCustID = 0;
							trgBrokerID = myCommon.getInt(trgAcctRs, "brokerid");
							if (trgAcctRs.wasNull()) trgBrokerID = 0;
							trgAcctType = myCommon.getString(trgAcctRs, "accttype");
							if (trgAcctRs.wasNull()) trgAcctType = "";
							trgTaxpayerID = myCommon.getString(trgAcctRs, "taxpayerid");
							if (trgAcctRs.wasNull()) trgTaxpayerID = "";
							trgAcctNetWorth = myCommon.getBigDecimal(trgAcctRs, "acctnetworth");
							if (trgAcctRs.wasNull()) trgAcctNetWorth = ZERO;
							// reset this until account differences are detected
							acctDisplayed = false;
							// Each field check prints the account header once, through
							// acctDisplayed, and then its own line. IDs are compared exactly.
							if (srcCustID != trgCustID) {
								if (!acctDisplayed) {
									logMessage("Account differences for account: " + srcAcctID);
									System.out.println("Account differences for account: " + srcAcctID);
									acctDisplayed = true;
								}
								logMessage("Customer IDs different - source: " + srcCustID + " target: " + trgCustID);
								System.out.println("Customer IDs different - source: " + srcCustID + " target: " + trgCustID);
							}
							if (srcBrokerID != trgBrokerID) {
								if (!acctDisplayed) {
									logMessage("Account differences for account: " + srcAcctID);
									System.out.println("Account differences for account: " + srcAcctID);
									acctDisplayed = true;
								}
								logMessage("Broker IDs different - source: " + srcBrokerID + " target: " + trgBrokerID);
								System.out.println("Broker IDs different - source: " + srcBrokerID + " target: " + trgBrokerID);
							}
							if (!srcAcctType.equals(trgAcctType)) {
								if (!acctDisplayed) {
									logMessage("Account differences for account: " + srcAcctID);
									System.out.println("Account differences for account: " + srcAcctID);
									acctDisplayed = true;
								}
								logMessage("Account types different - source: " + srcAcctType + " target: " + trgAcctType);
								System.out.println("Account types different - source: " + srcAcctType + " target: " + trgAcctType);
							}
							if (!srcTaxpayerID.equals(trgTaxpayerID)) {
								if (!acctDisplayed) {
									logMessage("Account differences for account: " + srcAcctID);
									System.out.println("Account differences for account: " + srcAcctID);
									acctDisplayed = true;
								}
								logMessage("Taxpayer IDs different - source: " + srcTaxpayerID + " target: " + trgTaxpayerID);
								System.out.println("Taxpayer IDs different - source: " + srcTaxpayerID + " target: " + trgTaxpayerID);
							}
							// Net worth goes through myCompare, so balances within half a percent
							// of each other, for example 1000 against 1004, pass without a report.
							if (myCompare(srcAcctNetWorth, trgAcctNetWorth) != 0) {
								if (!acctDisplayed) {
									logMessage("Account differences for account: " + srcAcctID);
									System.out.println("Account differences for account: " + srcAcctID);
									acctDisplayed = true;
								}
								logMessage("Acct net worth different - source: " + srcAcctNetWorth.toString()
										+ " target: " + trgAcctNetWorth.toString());
								System.out.println("Acct net worth different - source: " + srcAcctNetWorth.toString()
										+ " target: " + trgAcctNetWorth.toString());
							}
							// now check account assets. if the number of assets are different
							// then we aren't going to look any deeper, otherwise retrieve each
							// asset table in turn - the src and target vectors match
							// (i.e. both are acctassets, both are acctstock, etc.)
							for (int v = 0; v < srcQueryVector.size(); v++) {
								// Each pass compares one asset table for this account: first the
								// combined acctassets at index 0, then the six per-type tables.
								// The source account id is bound on both sides.
								srcAssetSelectPst = (PreparedStatement)srcQueryVector.elementAt(v);
								trgAssetSelectPst = (PreparedStatement)trgQueryVector.elementAt(v);
								srcAssetSelectPst.setInt(1, srcAcctID);
								trgAssetSelectPst.setInt(1, srcAcctID);
								srcAcctAssetRs = myCommon.tryExecuteQuery(srcAssetSelectPst);
								trgAcctAssetRs = myCommon.tryExecuteQuery(trgAssetSelectPst);
								srcAssetCount = myCommon.getRowCount(srcAcctAssetRs);
								trgAssetCount = myCommon.getRowCount(trgAcctAssetRs);
								// Only equal row counts get a row-by-row comparison. With unequal
								// counts, the difference is reported with the table label and the
								// rows are not examined.
								if (srcAssetCount == trgAssetCount) {
									for (int j = 0; j < srcAssetCount; j++)
									{
										srcAcctAssetRs = myCommon.tryRsNext(srcAcctAssetRs);
										trgAcctAssetRs = myCommon.tryRsNext(trgAcctAssetRs);
										// Stops early if either result ends before the counted
										// rows have been read, and reports how many rows were
										// compared, for example "Processed 3 out of 5 assets".
										if (srcAcctAssetRs.isAfterLast() || trgAcctAssetRs.isAfterLast())
										{
											System.out.println("*** Warning - asset result set truncated for account " + srcAcctID);
											System.out.println("*** Processed " + j + " out of " + srcAssetCount + " assets");
											logMessage("*** Warning - asset result set truncated for account " + srcAcctID);
											logMessage("*** Processed " + j + " out of " + srcAssetCount + " assets");
											break;
										}
										// Columns that a per-type table lacks come back as nullif
										// NULLs and are turned into the empty string or ZERO here.
										// All twelve symbol and quantity checks below therefore
										// run for every table, and they pass for the absent types.
										srcStocksym = myCommon.getString(srcAcctAssetRs, "stocksym");
										if (srcAcctAssetRs.wasNull()) srcStocksym = "";
										srcSharesheld = myCommon.getBigDecimal(srcAcctAssetRs, "sharesheld");
										if (srcAcctAssetRs.wasNull()) srcSharesheld = ZERO;
										srcCurrencysym = myCommon.getString(srcAcctAssetRs, "currencysym");
										if (srcAcctAssetRs.wasNull()) srcCurrencysym = "";
										srcCurrencyheld = myCommon.getBigDecimal(srcAcctAssetRs, "currencyheld");
										if (srcAcctAssetRs.wasNull()) srcCurrencyheld = ZERO;
										srcCommoditysym = myCommon.getString(srcAcctAssetRs, "commoditysym");
										if (srcAcctAssetRs.wasNull()) srcCommoditysym = "";
										srcCommodityheld = myCommon.getBigDecimal(srcAcctAssetRs, "commodityheld");
										if (srcAcctAssetRs.wasNull()) srcCommodityheld = ZERO;
										srcMetalsym = myCommon.getString(srcAcctAssetRs, "metalsym");
										if (srcAcctAssetRs.wasNull()) srcMetalsym = "";
										srcMetalsheld = myCommon.getBigDecimal(srcAcctAssetRs, "metalsheld");
										if (srcAcctAssetRs.wasNull()) srcMetalsheld = ZERO;
										srcBondsym = myCommon.getString(srcAcctAssetRs, "bondsym");
										if (srcAcctAssetRs.wasNull()) srcBondsym = "";
										srcBondsheld = myCommon.getBigDecimal(srcAcctAssetRs, "bondsheld");
										if (srcAcctAssetRs.wasNull()) srcBondsheld = ZERO;
										srcFundsym = myCommon.getString(srcAcctAssetRs, "fundsym");
										if (srcAcctAssetRs.wasNull()) srcFundsym = "";
										srcFundsheld = myCommon.getBigDecimal(srcAcctAssetRs, "fundsheld");
										if (srcAcctAssetRs.wasNull()) srcFundsheld = ZERO;
										trgStocksym = myCommon.getString(trgAcctAssetRs, "stocksym");
										if (trgAcctAssetRs.wasNull()) trgStocksym = "";
										trgSharesheld = myCommon.getBigDecimal(trgAcctAssetRs, "sharesheld");
										if (trgAcctAssetRs.wasNull()) trgSharesheld = ZERO;
										trgCurrencysym = myCommon.getString(trgAcctAssetRs, "currencysym");
										if (trgAcctAssetRs.wasNull()) trgCurrencysym = "";
										trgCurrencyheld = myCommon.getBigDecimal(trgAcctAssetRs, "currencyheld");
										if (trgAcctAssetRs.wasNull()) trgCurrencyheld = ZERO;
										trgCommoditysym = myCommon.getString(trgAcctAssetRs, "commoditysym");
										if (trgAcctAssetRs.wasNull()) trgCommoditysym = "";
										trgCommodityheld = myCommon.getBigDecimal(trgAcctAssetRs, "commodityheld");
										if (trgAcctAssetRs.wasNull()) trgCommodityheld = ZERO;
										trgMetalsym = myCommon.getString(trgAcctAssetRs, "metalsym");
										if (trgAcctAssetRs.wasNull()) trgMetalsym = "";
										trgMetalsheld = myCommon.getBigDecimal(trgAcctAssetRs, "metalsheld");
										if (trgAcctAssetRs.wasNull()) trgMetalsheld = ZERO;
										trgBondsym = myCommon.getString(trgAcctAssetRs, "bondsym");
										if (trgAcctAssetRs.wasNull()) trgBondsym = "";
										trgBondsheld = myCommon.getBigDecimal(trgAcctAssetRs, "bondsheld");
										if (trgAcctAssetRs.wasNull()) trgBondsheld = ZERO;
										trgFundsym = myCommon.getString(trgAcctAssetRs, "fundsym");
										if (trgAcctAssetRs.wasNull()) trgFundsym = "";
										trgFundsheld = myCommon.getBigDecimal(trgAcctAssetRs, "fundsheld");
										if (trgAcctAssetRs.wasNull()) trgFundsheld = ZERO;
										// check for mismatches now ...
										if (!srcStocksym.equals(trgStocksym)) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Stock symbol different - source: " + srcStocksym + " target: " + trgStocksym);
											System.out.println("Stock symbol different - source: " + srcStocksym + " target: " + trgStocksym);
										}
										// Quantities go through myCompare: 100 shares against
										// 100.4 pass, while 100 against 101 are reported.
										if (myCompare(srcSharesheld, trgSharesheld) != 0) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Stock amount different - source: " + srcSharesheld.toString()
												  + " target: " + trgSharesheld.toString());
											System.out.println("Stock amount different - source: " + srcSharesheld.toString()
												  + " target: " + trgSharesheld.toString());
										}
										if (!srcCurrencysym.equals(trgCurrencysym)) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Currency symbol different - source: " + srcCurrencysym
												  + " target: " + trgCurrencysym);
											System.out.println("Currency symbol different - source: " + srcCurrencysym + " target: " + trgCurrencysym);
										}
										if (myCompare(srcCurrencyheld, trgCurrencyheld) != 0) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Currency amount different - source: " + srcCurrencyheld.toString()
												  + " target: " + trgCurrencyheld.toString());
											System.out.println("Currency amount different - source: " + srcCurrencyheld.toString()
												  + " target: " + trgCurrencyheld.toString());
										}
										if (!srcCommoditysym.equals(trgCommoditysym)) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Commodity symbol different - source: " + srcCommoditysym
												  + " target: " + trgCommoditysym);
											System.out.println("Commodity symbol different - source: " + srcCommoditysym + " target: " + trgCommoditysym);
										}
										if (myCompare(srcCommodityheld, trgCommodityheld) != 0) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Commodity amount different - source: " + srcCommodityheld.toString()
												  + " target: " + trgCommodityheld.toString());
											System.out.println("Commodity amount different - source: " + srcCommodityheld.toString()
												  + " target: " + trgCommodityheld.toString());
										}
										if (!srcMetalsym.equals(trgMetalsym)) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Metal symbol different - source: " + srcMetalsym
												  + " target: " + trgMetalsym);
											System.out.println("Metal symbol different - source: " + srcMetalsym + " target: " + trgMetalsym);
										}
										if (myCompare(srcMetalsheld, trgMetalsheld) != 0) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Metal amount different - source: " + srcMetalsheld.toString()
												  + " target: " + trgMetalsheld.toString());
											System.out.println("Metal amount different - source: " + srcMetalsheld.toString()
												  + " target: " + trgMetalsheld.toString());
										}
										if (!srcBondsym.equals(trgBondsym)) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Bond symbol different - source: " + srcBondsym
												  + " target: " + trgBondsym);
											System.out.println("Bond symbol different - source: " + srcBondsym + " target: " + trgBondsym);
										}
										if (myCompare(srcBondsheld, trgBondsheld) != 0) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Bond amount different - source: " + srcBondsheld.toString()
												  + " target: " + trgBondsheld.toString());
											System.out.println("Bond amount different - source: " + srcBondsheld.toString()
												  + " target: " + trgBondsheld.toString());
										}
										if (!srcFundsym.equals(trgFundsym)) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Fund symbol different - source: " + srcFundsym
												  + " target: " + trgFundsym);
											System.out.println("Fund symbol different - source: " + srcFundsym + " target: " + trgFundsym);
										}
										if (myCompare(srcFundsheld, trgFundsheld) != 0) {
											if (!acctDisplayed) {
												logMessage("Account differences for account: " + srcAcctID);
												System.out.println("Account differences for account: " + srcAcctID);
												acctDisplayed = true;
											}
											logMessage("Fund amount different - source: " + srcFundsheld.toString()
												  + " target: " + trgFundsheld.toString());
											System.out.println("Fund amount different - source: " + srcFundsheld.toString()
												  + " target: " + trgFundsheld.toString());
										}
									}
								} else {
									// The label comes from queryTableVector at the same index as
									// the statements, so index 1, for example, prints "in table
									// acctstock".
									System.out.println("Account " + srcAcctID + " has different number of"
											+ " source/target assets");
									System.out.println("in table " + (String)queryTableVector.elementAt(v));									
									logMessage("Account " + srcAcctID + " has different number of"
											+ " source/target assets");
									logMessage("in table " + (String)queryTableVector.elementAt(v));
								}
							// Both asset results are closed on every pass, whichever branch ran,
							// before the next table's statements are executed.
							srcAcctAssetRs.close();
							trgAcctAssetRs.close();
							} // end of for each vector loop

						} else {
							// either the account is not in the target or there was more than one record
							System.out.println("No account record found for acct " + srcAcctID);
							logMessage("No account record found for acct " + srcAcctID);
						}
						// in either case, we close the result set
						trgAcctRs.close();
					} else {
						// Reached for a source row whose acctid was 0 or NULL; no target lookup is
						// made for it.
						System.out.println("Zero account id found");
						logMessage("Zero account id found");
					}
				} // (end of account processing)
				// The account result set is open here only when accounts were selected, so closing
				// it is tied to the same count.
				if (numAcctsToProcess > 0) {
					srcAcctRs.close();
					System.out.println("Account comparison complete");
					logMessage("Account comparison complete");
				}
				System.out.println("Checking brokerage pool");
				logMessage("Checking brokerage pool");
				phase = "retrieving stock symbols from brokerage pool";
				// The pool is checked per stock symbol, and the symbols are taken from the source
				// only. A symbol present only in the target pool is never visited.
				srcBrokeragePoolRs = myCommon.tryExecuteQuery(srcBrokeragePoolSt, "select stocksym from pub.brokeragepool"
						+ " group by stocksym");
				srcBrokerageStockCount = myCommon.getRowCount(srcBrokeragePoolRs);
				for (int i = 0; i < srcBrokerageStockCount; i++) {
					// populate brokerage pool vector with stock symbols
					srcBrokeragePoolRs = myCommon.tryRsNext(srcBrokeragePoolRs);
					stockSym = myCommon.getString(srcBrokeragePoolRs, 1);
					// The symbols are collected into brokeragePoolList, and the result is closed,
					// before the per-symbol queries run on the same connection.
					brokeragePoolList.add(stockSym);
				}
				srcBrokeragePoolRs.close();
				System.out.println("Reviewing entries for " + srcBrokerageStockCount + " stocks ");
				logMessage("Reviewing entries for " + srcBrokerageStockCount + " stocks ");
				phase = "comparing source/target brokerage pools";				
				// srcBrokerageStockCount is reused inside this loop for per-symbol row counts,
				// which is why the loop bound is the list size rather than that variable.
				for (int i = 0; i < brokeragePoolList.size(); i++)
				{
					// Progress prints at the 100th, 200th and later symbols, counting from 1.
					if ((i + 1) % 100 == 0)
					{
						System.out.println("Processing entries for stock " + (i+1) + " out of " + brokeragePoolList.size());
						logMessage("Processing entries for stock " + (i+1) + " out of " + brokeragePoolList.size());
					}
					stockSym = (String)brokeragePoolList.elementAt(i);
					srcBrokeragePoolSelPst.setString(1, stockSym);
					trgBrokeragePoolSelPst.setString(1, stockSym);
					srcBrokeragePoolRs = myCommon.tryExecuteQuery(srcBrokeragePoolSelPst);
					trgBrokeragePoolRs = myCommon.tryExecuteQuery(trgBrokeragePoolSelPst);
					srcBrokerageStockCount = myCommon.getRowCount(srcBrokeragePoolRs);
					trgBrokerageStockCount = myCommon.getRowCount(trgBrokeragePoolRs);
					// Pool rows are compared by position after ordering by shares and price.
					// Record numbers in the messages count from 1.
					if (srcBrokerageStockCount == trgBrokerageStockCount) {
						for (int j = 0; j < srcBrokerageStockCount; j++)
						{
							srcBrokeragePoolRs = myCommon.tryRsNext(srcBrokeragePoolRs);
							trgBrokeragePoolRs = myCommon.tryRsNext(trgBrokeragePoolRs);
							srcSharesheld = myCommon.getBigDecimal(srcBrokeragePoolRs, "numbershares");
							trgSharesheld = myCommon.getBigDecimal(trgBrokeragePoolRs, "numbershares");
							srcStockprice = myCommon.getBigDecimal(srcBrokeragePoolRs, "stockprice");
							trgStockprice = myCommon.getBigDecimal(trgBrokeragePoolRs, "stockprice");
							// Share counts and prices go through myCompare, so only differences
							// over half a percent are reported.
							if (myCompare(srcSharesheld, trgSharesheld) != 0) {
								System.out.println("Different number of shares for pool record " + (j+1)
										+ " and stock " + stockSym);
								logMessage("Different number of shares for pool record " + (j+1)
										+ " and stock " + stockSym);
							}
							if (myCompare(srcStockprice, trgStockprice) != 0) {
								System.out.println("Different stock price for pool record " + (j+1)
											+ " and stock " + stockSym);
								logMessage("Different stock price for pool record " + (j+1)
										+ " and stock " + stockSym);
							}
						}
					} else {
						// With unequal counts, no individual pool record for that stock is
						// compared.
						System.out.println("Different number of brokerage pool records for stock " + stockSym);
						logMessage("Different number of brokerage pool records for stock " + stockSym);
					}
					srcBrokeragePoolRs.close();
					trgBrokeragePoolRs.close();
				} // end of for loop
				System.out.println("Brokerage pool comparison complete");
				logMessage("Brokerage pool comparison complete");
			} // (end of should check accnts block)
			// explicitly close connections at normal end
			sourceConn.close();
			// Reached only when every enabled phase finished without an exception.
			targetConn.close();
		}
		catch (SQLException ex) {
				// phase tells which step failed. The SQL state, message and error code go to the
				// log, and both connections are then closed, with any failure while closing
				// ignored.
				System.out.println("SQLException received while " + phase);
				System.out.println("Message:  " + ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState:   " + ex.getSQLState());
				logMessage("Message:    " + ex.getMessage());
				logMessage("Error code: " + ex.getErrorCode());
				ex.printStackTrace();
				try {
					if (sourceConn != null)
						sourceConn.close();
				} catch (SQLException ez) {};
				try {
					if (targetConn != null)
						targetConn.close();
				} catch (SQLException ez) {};
		}
		catch (ClassNotFoundException fex) {
				// Raised by Class.forName when a driver class cannot be found. No connection
				// exists yet at that point, so this handler closes nothing.
				System.out.println("Unable to instantiate JDBC driver");
				logMessage("Unable to instantiate JDBC driver");
		}
		catch (Exception e) {
				// Any other exception, including a HydraLockException passed up through the
				// helpers, ends the run with a stack trace and the same connection cleanup as the
				// SQL handler.
				System.out.println("Unexpected exception received");
				logMessage("Unexpected exception received");
				e.printStackTrace();
				try {
					if (sourceConn != null)
						sourceConn.close();
				} catch (SQLException ez) {};
				try {
					if (targetConn != null)
						targetConn.close();
				} catch (SQLException ez) {};
		}
	}
}
