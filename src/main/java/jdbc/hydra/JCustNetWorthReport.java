package jdbc.hydra;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.naming.NamingException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

	/*
	JCustNetWorthReport - Generate Report of Customer Net Worth
	
	This thread first establishes a connection to the specified
	database, then opens a cursor on PUB.CUSTINFO.  It then opens
	a cursor on PUB.ACCT, using the CUSTID from one record to
	access the accounts belonging to the customer.  A third
	cursor is opened to access the assets held in the previously
	selected account.  The first symbol field in an assets record
	that is not null causes a price lookup and a calculation of
	asset value, which is added to the customer net worth.  A line
	about each customer is printed, with page headers thrown in.
	
	All threads meet at a shared rendezvous point after each
	customer line is printed.
	
	This style of navigation through a database is the classic
	"nested loop".
	
	jdbc.jdriver.ThreadMgr parameters:
	
	  $username - username, used for JDBC URL
	  $password - password, used for JDBC URL.  Ignored if connection
	     pooling is used.
	  $host - hostname, used for JDBC URL
	  $service - service, used for JDBC URL
	  $dbname - database name for the JDBC URL, or the name of the
	     JNDI connection pool when connection pooling is used.
	
	Thread parameters:
	
	  startrange - first customer to report on
	  endrange - last customer to report on
	     The presence of both start and end range parameters allows
	     for overlap.  That is, you can create two threads which both
	     examine the same customer.
	  reportfile - name of the report file to write
	
	*/
public class JCustNetWorthReport extends ThreadParent {
	/**
	 * Every customer and account total starts from this value and grows through add, which returns
	 * a new value, so the shared constant itself is never changed.
	 */
	public static final BigDecimal ZERO = new BigDecimal (0.0);
	/**
	 * Static, so every instance of this thread class meets at the same point.
	 */
	public static Rendezvous syncPoint = new Rendezvous();
	
	public static final int LINESPERPAGE = 60;
	public static final String TENSPACES = "          ";
	public static final String TWENTYSPACES = "                    ";
	public static final String THIRTYSPACES = "                              ";
	
	/**
	 * Currency formatting follows the JVM default locale, so the symbol and separators depend on
	 * the host.
	 */
	public final NumberFormat decFormat = NumberFormat.getCurrencyInstance();
	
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
		FileOutputStream fileOut = null;
		boolean headerNeeded = true;
		String outStr = null;
		int linesPrinted = 0;
		int pageCounter = 0;
		Connection con = null;
		ResultSet custRs = null;
		ResultSet acctRs = null;
		ResultSet acctAssetRs = null;
		ResultSet equityRs = null;
		PreparedStatement selectCustStmt = null;
		PreparedStatement selectAcctStmt = null;
		PreparedStatement selectAcctAssetStmt = null;
		PreparedStatement stockPricePst = null;
		PreparedStatement bondPricePst = null;
		PreparedStatement fundPricePst = null;
		PreparedStatement currencyPricePst = null;
		PreparedStatement commodityPricePst = null;
		PreparedStatement metalPricePst = null;
		Common myCommon = new Common();
		Runtime rt = Runtime.getRuntime();
		
		// local variables reflecting what's in the PUB database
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
		String stockSym = null;
		String bondSym = null;
		String fundSym = null;
		String currencySym = null;
		String commoditySym = null;
		String metalSym = null;
		BigDecimal custNetWorth = null;
		BigDecimal acctNetWorth = null;
		BigDecimal equityPrice = null;
		BigDecimal equityCount = null;
		
		// get parameters from global arglist, convert string values
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		startRangeText = (String) argList.get("startrange");
		endRangeText = (String) argList.get("endrange");
		rptFileName = (String) argList.get("reportfile");
		try {
			parmTranslated = "startrange";
			// A missing range parameter is left at 0, and 0 means that end of the range is open.
			if (startRangeText != null)
				startRange = Integer.parseInt(startRangeText);
			parmTranslated = "endrange";
			if (endRangeText != null)
				endRange = Integer.parseInt(endRangeText);
		}
		catch (NumberFormatException e) {
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return;
		}
		
		// insure we got enough information to run
		if (!threadPoolFlag) {
			if (username.equals("")
				|| dbname.equals("")
				|| hostname.equals("")
				|| service.equals("")
				|| (startRange == 0 && endRange == 0)) {
				String errorString = "JCustNetWorthReport - missing parameters:";
				if (username.equals(""))
					errorString += " username";
				if (dbname.equals(""))
					errorString += " dbname";
				if (hostname.equals(""))
					errorString += " hostname";
				if (service.equals(""))
					errorString += " service";
				if (startRange == 0 && endRange == 0)
					errorString += " startrange endrange";
				System.out.println(errorString);
				logMessage(errorString);
				return;
			}
		}
		else {
			if (dbname.equals("")
				|| (startRange == 0 && endRange == 0)) {
				String errorString = "JCustNetWorthReport - missing parameters:";
				if (dbname.equals(""))
					errorString += " dbname";
				if (startRange == 0 && endRange == 0)
					errorString += " startrange endrange";
				System.out.println(errorString);
				logMessage(errorString);
				return;
			}
		}
		
		// insure startrange is less than or equal to endrange, unless endrange is open
		if (endRange != 0 && startRange > endRange) {
			System.out.println("JCustNetWorthReport - startrange '" + startRange + "' is greater than endrange '" + endRange + "'");
			return;
		}
		
		try {
			
			// get connection
			if (!threadPoolFlag) {
				// normal connection attempt
				String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
				String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;
				Class.forName(driver);
				// phase records which step was running so that the error handlers can report where
				// the thread failed.
				phase = " connection";
				con = DriverManager.getConnection(URL, username, password);
			}
			else {
				// using connection pool
				try {
					con = myCommon.getPooledConnection(dbname);
				}
				catch (NamingException e) {
					System.out.println("ConnectionPoolDataSource lookup failed");
					logMessage("ConnectionPoolDataSource lookup failed");
					return;
				}
			}
			// join the rendezvous point shared by all threads
			syncPoint.join();
			
			// set connection attributes
			con.setAutoCommit(true);
			// Reading uncommitted data means the totals can include prices or holdings that other
			// threads have not yet committed.
			con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			
			// prepare statements, cursors
			phase = "preparing statements";
			selectAcctStmt = con.prepareStatement("select acctid from pub.acct where custid = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			selectAcctAssetStmt = con.prepareStatement(
				"select stocksym, sharesheld," +
				" currencysym, currencyheld," +
				" commoditysym, commodityheld," +
				" metalsym, metalsheld," +
				" bondsym, bondsheld," +
				" fundsym, fundsheld from pub.acctassets where acctid = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stockPricePst = con.prepareStatement(
				"select stockPrice from pub.stockinfo where stocksym = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			bondPricePst = con.prepareStatement(
				"select bondprice from pub.bondinfo where bondsym = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			fundPricePst = con.prepareStatement(
				"select fundprice from pub.mutualfundinfo where fundsym = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			currencyPricePst = con.prepareStatement(
				"select currencyvaluedollars from pub.currencyinfo where currencysym = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);			
			commodityPricePst = con.prepareStatement(
				"select commodityprice from pub.commodityinfo where commoditysym = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);			
			metalPricePst = con.prepareStatement(
				"select metalprice from pub.metalinfo where metalsym = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);			
			// Exactly one customer query is chosen. A zero startrange means every customer up to
			// endrange, with endrange itself included. A zero endrange means every customer from
			// startrange up. Otherwise both ends are inclusive. Both being zero was rejected
			// earlier.
			if (startRange == 0)
				selectCustStmt = con.prepareStatement(
					"select custid, name from pub.custinfo where custid <= ?",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if (endRange == 0)
				selectCustStmt = con.prepareStatement(
					"select custid, name from pub.custinfo where custid >= ?",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if (startRange != 0 && endRange != 0)
				selectCustStmt = con.prepareStatement(
					"select custid, name from pub.custinfo where custid >= ? and custid <= ?",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
						
			// open file
			fileOut = new FileOutputStream(rptFileName);
			rptFile = new PrintWriter (fileOut);
			
			phase = "binding selection parameters";
			selectCustStmt.clearParameters();
			// Binds in the same order as the query chosen above, so the number of placeholders
			// always matches.
			if (startRange == 0)
				selectCustStmt.setInt(1, endRange);
			if (endRange == 0)
				selectCustStmt.setInt(1, startRange);
			if (startRange != 0 && endRange != 0) {
				selectCustStmt.setInt(1, startRange);
				selectCustStmt.setInt(2, endRange);
			}
			phase = "creating customer result set";
			custRs = myCommon.tryExecuteQuery(selectCustStmt);
			// The row count is taken first and then that many rows are read, which is why the
			// customer cursor is scrollable. The account and asset cursors are read the same way.
			custCount = myCommon.getRowCount(custRs);
			for (int i = 0; i < custCount; i++) {
			
				// process customer data
				custRs = myCommon.tryRsNext(custRs);
				custNum = myCommon.getInt(custRs, 1);
				custName = myCommon.getString(custRs, 2);
				custNetWorth = ZERO;
				if (threadDebugFlag)
					logMessage("Processing customer " + custNum);
				phase = "creating account result set";
				// associate with account info
				selectAcctStmt.clearParameters();
				selectAcctStmt.setInt(1, custNum);
				acctRs = myCommon.tryExecuteQuery(selectAcctStmt);
				acctCount = myCommon.getRowCount(acctRs);
				// Account net worth is reset for each account and then added to the customer's
				// running total after its assets are read.
				for (int j = 0; j < acctCount; j++) {
					acctRs = myCommon.tryRsNext(acctRs);
					acctNum = acctRs.getInt(1);
					acctNetWorth = ZERO;
					if (threadDebugFlag)
						logMessage("Processing account " + acctNum);
					
					// get asset info and prices
					selectAcctAssetStmt.clearParameters();
					selectAcctAssetStmt.setInt(1, acctNum);
					acctAssetRs = myCommon.tryExecuteQuery(selectAcctAssetStmt);
					acctAssetCount = myCommon.getRowCount(acctAssetRs);
					for (int k = 0; k < acctAssetCount; k++) {
						acctAssetRs = myCommon.tryRsNext(acctAssetRs);
						stockSym = acctAssetRs.getString(1);
						// Only the first non-null symbol column in an asset row is priced, checked
						// in the order stock, currency, commodity, metal, bond, fund. Any later
						// symbols on the same row are not added to the account.
						if (!acctAssetRs.wasNull()) {
							equityCount = myCommon.getBigDecimal(acctAssetRs, 2);
							stockPricePst.clearParameters();
							stockPricePst.setString(1, stockSym);
							equityRs = myCommon.tryExecuteQuery(stockPricePst);
							// Assumes the price lookup returns a row for this symbol. Only the
							// first row's price is used.
							equityRs = myCommon.tryRsNext(equityRs);
							equityPrice = myCommon.getBigDecimal(equityRs, 1);
							equityRs.close();
							System.gc();
							// Adds shares times price, for example 100 shares at 12.50 adds
							// 1250.00. A null count or price from the lookup makes this throw, and
							// the catch blocks end the whole thread.
							acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
						}
						else {
							currencySym = acctAssetRs.getString(3);
							if (!acctAssetRs.wasNull()) {
								equityCount = myCommon.getBigDecimal(acctAssetRs, 4);
								currencyPricePst.clearParameters();
								currencyPricePst.setString(1, currencySym);
								equityRs = myCommon.tryExecuteQuery(currencyPricePst);
								equityRs = myCommon.tryRsNext(equityRs);
								equityPrice = myCommon.getBigDecimal(equityRs, 1);
								equityRs.close();
								System.gc();
								acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
							}
							else {
								commoditySym = acctAssetRs.getString(5);
								if (!acctAssetRs.wasNull()) {
									equityCount = myCommon.getBigDecimal(acctAssetRs, 6);
									commodityPricePst.clearParameters();
									commodityPricePst.setString(1, commoditySym);
									equityRs = myCommon.tryExecuteQuery(commodityPricePst);
									equityRs = myCommon.tryRsNext(equityRs);
									equityPrice = myCommon.getBigDecimal(equityRs, 1);
									equityRs.close();
									System.gc();
									acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
								}
								else {
									metalSym = acctAssetRs.getString(7);
									if (!acctAssetRs.wasNull()) {
										equityCount = myCommon.getBigDecimal(acctAssetRs, 8);
										metalPricePst.clearParameters();
										metalPricePst.setString(1, metalSym);
										equityRs = myCommon.tryExecuteQuery(metalPricePst);
										equityRs = myCommon.tryRsNext(equityRs);
										equityPrice = myCommon.getBigDecimal(equityRs, 1);
										equityRs.close();
										System.gc();
										acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
									}
									else {
										bondSym = acctAssetRs.getString(9);
										if (!acctAssetRs.wasNull()) {
											equityCount = myCommon.getBigDecimal(acctAssetRs, 10);
											bondPricePst.clearParameters();
											bondPricePst.setString(1, bondSym);
											equityRs = myCommon.tryExecuteQuery(bondPricePst);
											equityRs = myCommon.tryRsNext(equityRs);
											equityPrice = myCommon.getBigDecimal(equityRs, 1);
											equityRs.close();
											System.gc();
											acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
										}
										else {
											fundSym = acctAssetRs.getString(11);
											if (!acctAssetRs.wasNull()) {
												equityCount = myCommon.getBigDecimal(acctAssetRs, 12);
												fundPricePst.clearParameters();
												fundPricePst.setString(1, fundSym);
												equityRs = myCommon.tryExecuteQuery(fundPricePst);
												equityRs = myCommon.tryRsNext(equityRs);
												equityPrice = myCommon.getBigDecimal(equityRs, 1);
												equityRs.close();
												System.gc();
												acctNetWorth = acctNetWorth.add(equityCount.multiply(equityPrice));
											}
										}
									}
								}
							}
						}
					} // k
					acctAssetRs.close();
					System.gc();
					// increment net worth
					custNetWorth = custNetWorth.add(acctNetWorth);
				} // j
				acctRs.close();
				System.gc();
				
				// prepare text for report fields
				custNumText = "" + custNum + TENSPACES;
				// Pads the customer number to a fixed 10-character field. Longer numbers are cut
				// at 10 characters.
				custNumText = custNumText.substring(0, 10);
				custName = custName + THIRTYSPACES;
				// Pads or truncates the name to exactly 30 characters so the net worth column
				// lines up. A null name becomes "null" padded out.
				custName = custName.substring(0, 30);
				// Converting to double before formatting can round very large or very precise
				// totals.
				custNetWorthText = decFormat.format(custNetWorth.doubleValue());
				custNetWorthText = TWENTYSPACES + custNetWorthText;
				// Keeps the rightmost 20 characters, so the amount is right-aligned in a 20-wide
				// column. A formatted amount longer than 20 characters loses its leading digits.
				custNetWorthText = custNetWorthText.substring(custNetWorthText.length() - 20, custNetWorthText.length());
				
				// print line
				if (headerNeeded) {
					pageCounter++;
					rptFile.println("Page " + pageCounter);
					rptFile.println();
					rptFile.println("Cust ID     Name                                       Net worth");
					rptFile.println("----------  ------------------------------  --------------------");
					// Counts the column heading and the dashed rule as the 2 lines. The page
					// number line and the blank line are not counted.
					linesPrinted = 2;
					headerNeeded = false;
				}
				rptFile.println(custNumText + "  " + custName + "  " + custNetWorthText);
				linesPrinted++;
				// With 60 lines per page and 2 header lines counted, each page holds 58 customer
				// lines before the next header.
				if (linesPrinted == LINESPERPAGE)
					headerNeeded = true;
				// Waits here until every thread sharing syncPoint has printed its current customer
				// line. Threads with different customer counts therefore depend on how Rendezvous
				// handles a thread that has stopped taking part.
				syncPoint.rendezvous();
				// just a few extra precautions for dereferencing
				acctRs = null;
				acctAssetRs = null;
				equityRs = null;
				custName = null;
				custNumText = null;
				custNetWorthText = null;
				phase = null;
				stockSym = null;
				bondSym = null;
				fundSym = null;
				currencySym = null;
				commoditySym = null;
				metalSym = null;
				custNetWorth = null;
				acctNetWorth = null;
				equityPrice = null;
				equityCount = null;
				selectAcctStmt.clearParameters();
				selectAcctAssetStmt.clearParameters();
				stockPricePst.clearParameters();
				bondPricePst.clearParameters();
				fundPricePst.clearParameters();
				currencyPricePst.clearParameters();
				commodityPricePst.clearParameters();
				metalPricePst.clearParameters();
				System.gc();
				
				if (threadDebugFlag)
					logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
				
			} // i
			
			// close everything - make sure everything gets done
			custRs.close();
			System.gc();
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
		}
		
		// protect resources
		catch (IOException ioe) {
			System.out.println("Thread " + threadID + " failed " + phase);
			System.err.println("Unexpected I/O exception: " + ioe.getMessage());
			logMessage("Failed " + phase);
			logMessage("Unexpected I/O exception: " + ioe.getMessage());
			if (threadDebugFlag) ioe.printStackTrace();
			// On failure only the connection is closed. The report writer is not closed, so
			// buffered lines may never reach the file.
			if (con != null) try {con.close();} catch (SQLException ez) {;}
			return;
		}
		catch (SQLException ex) {
			System.out.println("Thread " + threadID + " failed " + phase);
			System.out.println ("Message:  " + ex.getMessage ());
			logMessage("Failed " + phase);
			logMessage("SQLState:   " + ex.getSQLState());
			logMessage ("Message:    " + ex.getMessage());
			logMessage("Error code: " + ex.getErrorCode());
			if (threadDebugFlag) ex.printStackTrace();
			if (con != null) try {con.close();} catch (SQLException ez) {;}
			return;
		}
		catch(ClassNotFoundException fex) {
         // A driver load failure happens before any connection exists, so there is nothing to
         // close here.
         System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
			if (threadDebugFlag) fex.printStackTrace();
         return;
		}
		catch (Exception e) {
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			if (threadDebugFlag) e.printStackTrace();
			if (con != null) try {con.close();} catch (SQLException ez) {;}
			return;
		}
		
		// thread finished
	} // run
	
}
