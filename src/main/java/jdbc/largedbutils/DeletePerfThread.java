/*
 * Runs one worker thread of a delete benchmark over a base table and a shadow table, where shadow
 * rows supply the key values and recordseq numbers used to find base rows. run() reads its
 * settings from argList and connects either through DriverManager or through an XA connection. It
 * then loads the table's field list into parallel vectors and repeats until numQueries deletes
 * have been counted. Each round picks a shadow row and deletes the matching row from the base
 * table and then from the shadow table, using updatable result sets built by
 * getResultSetWithNullQueryValues. At the end it commits, rolls back or suspends the transaction
 * and logs timing statistics. The static counters and lock objects are shared by every thread
 * running this class.
 */
package jdbc.largedbutils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;
import jdbc.jta.XidImpl;

/////////////////////////////////////////////////////////
// DeletePerfThread class
/////////////////////////////////////////////////////////
public class DeletePerfThread extends ThreadParent {

	/////////////////////////////////////////////////////////
	// Class constants and static members
	/////////////////////////////////////////////////////////
	public final static String METAQUERY1 = ""
			+ "select \"_Field\".\"_Field-Name\", " + "    \"_Field\".\"_Dtype\", " + "    \"_Field\".\"_Extent\", " + "    \"_Field\".\"_Decimals\" "
			+ "from pub.\"_Field\" " + "where \"_Field\".\"_File-recid\" in " + "    (select rowid from pub.\"_File\" " + "where \"_File\".\"_File-Name\"='";
	/**
	 * METAQUERY1, then the table name, then METAQUERY2 form one query. It returns each field's
	 * name, type code, extent and decimals in _Field-Rpos order. run doubles single quotes in the
	 * name before placing it between the two parts.
	 */
	public final static String METAQUERY2 = "') order by \"_Field-Rpos\"";

	/**
	 * Returns the user id of this connection. It is read once at startup and appended to
	 * LOCKQUERY.
	 */
	public final static String USERIDQUERY = "select \"_MyConn-UserId\" from pub.\"_MyConnection\"";
	/**
	 * Ends at "=" so the caller can append the numeric user id and a nolock hint. The query counts
	 * lock-table rows held by that user and is run only when countlocks is on.
	 */
	public final static String LOCKQUERY = "select count(*) from pub.\"_Lock\" where \"_Lock-Usr\" = ";

	/**
	 * Shared by all threads and changed only inside synchronized (gcSync). Every tenth increment,
	 * made by any thread, triggers System.gc().
	 */
	public static int gcCounter = 0;
	/**
	 * Serves only as the monitor guarding gcCounter; its value is never read.
	 */
	public final static Integer gcSync = new Integer(0);

	/**
	 * These formatters are instance fields, so each thread object formats with its own copies.
	 * They render Date values into the {d ...} escape used in getResultSetWithNullQueryValues.
	 */
	private SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Renders Time values with milliseconds into the {t ...} escape.
	 */
	private SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Renders Timestamp values into the {ts ...} escape, month first.
	 */
	private SimpleDateFormat sdfdt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");

	// JDBC Driver name and database URL
	final static String URLBASE = "jdbc:datadirect:openedge://"; // base of URL to connect to DB
	/**
	 * The driver class is loaded by name only on the non-JTA path. URLBASE is the prefix of the
	 * URL built in run.
	 */
	final static String DRIVER = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

	// OpenEdge error codes
	// Used to retry on lock problems
	public final static int SCHLOCKFAIL = -210065; // Unable to get schema lock
	/**
	 * These codes are compared with SQLException.getErrorCode(). TABLOCKFAIL and RECNOLOCK are
	 * treated as transient and retried. SCHLOCKFAIL is also retried, but only around deleteRow.
	 */
	public final static int TABLOCKFAIL = -210005; // Unable to get table lock
	/**
	 * STMTNOTPREP, below, makes the shadow lookup close and re-prepare all three shadow
	 * statements.
	 */
	public final static int RECNOLOCK = -210015; // No more locks on statement
													// completion
	public final static int STMTNOTPREP = -20036; // Statements not prepared

	/**
	 * The number of digits after the decimal point that trimDigits keeps.
	 */
	public final static int PRECISION = 3;
	/**
	 * Milliseconds passed to Thread.sleep between retries.
	 */
	public final static int UNSUCCESSFULDELETETIME = 1000;
	/**
	 * Upper bound on attempts in each retry loop; every loop resets its counter to zero before
	 * starting.
	 */
	public final static int MAXRETRYCOUNT = 100;
	/**
	 * The number of consecutive "row update failed" deletes after which run rolls back everything
	 * and ends. A successful base or shadow delete resets the count to zero.
	 */
	public final static int MAXFAILEDQUERYCOUNT = 10;

	/**
	 * Reads the rows of the plan whose _Pnumber is the highest among rows with a positive _Ptype.
	 * Each thread prints it once, after its first round.
	 */
	public final static String qepQuery = "select \"_Pnumber\", \"_Ptype\", \"_Dtype\", \"_Description\" from pub.\"_Sql_Qplan\" where \"_Pnumber\" = (select max(\"_Pnumber\") from pub.\"_Sql_Qplan\" where \"_Ptype\" > 0)";
	/**
	 * Matched by exact message text, not by error code. Any other wording of the same failure goes
	 * to the rethrow branch instead.
	 */
	public final static String ROWDELETEFAILMSG = "[DataDirect][OpenEdge JDBC Driver]Row update failed.";
	/**
	 * Monitor shared by all threads, so two threads never print their plan rows interleaved.
	 */
	public final static Integer qepSyncObj = new Integer(0);

	/**
	 * Truncates, without rounding, to PRECISION decimal places by cutting the decimal string. For
	 * example, new BigDecimal(1.0 / 3) has a long expansion "0.3333..." and comes back as 0.333,
	 * while 2.5 comes back unchanged. run uses it only to shorten the average query time it logs.
	 */
	public BigDecimal trimDigits(BigDecimal bd) {

		String s;

		s = bd.toString();

		if (s.indexOf(".") >= 0) {
			// Digits after the point equal length minus the point index minus one. For "12.34567"
			// that is 8 - 2 - 1 = 5, and since 8 - 2 = 6 is greater than 4, the value is cut.
			if ((s.length() - s.indexOf(".")) > (DeletePerfThread.PRECISION + 1)) {
				// Keeps the integer part, the point and three digits, so "12.34567" becomes
				// 12.345.
				return new BigDecimal(s.substring(0, s.indexOf(".") + DeletePerfThread.PRECISION + 1));
			} else {
				return bd;
			}
		}
		return bd;
	}

	/**
	 * Returns a SQL expression that evaluates to fieldVal. Runs of printable ASCII become quoted
	 * literals, while control characters, non-ASCII characters and both quote marks become
	 * chr(code) calls joined by nested concat. The expression is built from the last character to
	 * the first. For example, "ab" gives 'ab', and "a'b" gives concat('a', concat(chr(39), 'b')).
	 * getResultSetWithNullQueryValues uses it for character and zoned-timestamp values.
	 */
	public String stringWithSpecialCharacters(String fieldVal) {

		// SQL expression built from right to left: printable characters are
		// quoted, all others are added with chr()
		String modifiedFieldVal = "";

		// specialByteFound decides whether the final text needs an outer concat.
		// lastByteWasSpecial means the text built so far starts with a concat call, so a printable
		// character must open a new run. buildingQuotedString means the text starts inside a run
		// whose closing quote is placed but whose opening quote is not.
		boolean specialByteFound = false;
		boolean lastByteWasSpecial = false;
		boolean buildingQuotedString = false;

		// An empty input would leave the loop's result empty, so it returns the literal ''
		// directly.
		if (fieldVal.length() == 0) {
			return new String("''");
		}

		for (int i = fieldVal.length() - 1; i >= 0; i--) {
			// A character counts as special if it is below space, above tilde, or a single or
			// double quote. It is written as chr() of its UTF-16 code unit value.
			if (fieldVal.charAt(i) < 0x20 || fieldVal.charAt(i) > 0x7e || fieldVal.charAt(i) == '\'' || fieldVal.charAt(i) == '\"') {
				specialByteFound = true;
				// A run is open, so it is closed with its opening quote here. If the text ends in
				// ")", the run is followed by a nested expression, and the two are first joined by
				// their own concat. For "'b'c", the pending text "b', concat(chr(39), 'c')"
				// becomes concat(chr(39), concat('b', concat(chr(39), 'c'))).
				if (buildingQuotedString) {
					if (modifiedFieldVal.endsWith(")")) {
						modifiedFieldVal = "concat(chr(" + (int) fieldVal.charAt(i) + "), " + "concat('" + modifiedFieldVal + "))";
					} else {
						modifiedFieldVal = "concat(chr(" + (int) fieldVal.charAt(i) + "), " + "'" + modifiedFieldVal + ")";
					}
					lastByteWasSpecial = true;
					buildingQuotedString = false;
				} else {
					// With no run open, a special last character gets an empty second argument, so
					// every concat keeps exactly two arguments. Otherwise the existing expression
					// becomes the second argument.
					if (modifiedFieldVal.equals("")) {
						modifiedFieldVal = "concat(chr(" + (int) fieldVal.charAt(i) + "), '')";
					} else {
						modifiedFieldVal = "concat(chr(" + (int) fieldVal.charAt(i) + "), " + modifiedFieldVal + ")";
					}
					lastByteWasSpecial = true;
					buildingQuotedString = false;
				}
			} else {
				// A printable character after another printable one joins the open run. The first
				// printable character seen from the end also adds the run's closing quote.
				if (!lastByteWasSpecial) {
					if (modifiedFieldVal.equals("")) {
						modifiedFieldVal = fieldVal.substring(i, i + 1) + "'";
					} else {
						modifiedFieldVal = fieldVal.substring(i, i + 1) + modifiedFieldVal;
					}
					lastByteWasSpecial = false;
					buildingQuotedString = true;
				} else {
					modifiedFieldVal = fieldVal.substring(i, i + 1) + "', " + modifiedFieldVal;
					lastByteWasSpecial = false;
					buildingQuotedString = true;
				}
			}
		}

		// The loop ended inside a run, so the opening quote is still missing. With no special
		// character the result is a plain quoted literal. Otherwise the run is the first concat
		// argument, for example "a', concat(chr(39), 'b')" becomes concat('a', concat(chr(39),
		// 'b')).
		if (buildingQuotedString) {
			if (specialByteFound) {
				modifiedFieldVal = "concat('" + modifiedFieldVal + ")";
			} else {
				modifiedFieldVal = "'" + modifiedFieldVal;
			}
		}

		return modifiedFieldVal;
	}

	/**
	 * Builds and runs select * from schema.table with one condition per key field. indexFieldMap
	 * holds 1-based positions into the three parallel vectors, which must share the field order;
	 * zero entries are skipped. Whether the returned set can be updated depends on how
	 * queryStatement was created. For example, map {3, 1, 0, ...} with field 3 "code" set to 7 and
	 * field 1 "name" set to null gives: select * from pub.t where code = 7 and name is null with
	 * (nolock).
	 */
	public ResultSet getResultSetWithNullQueryValues(String schemaName, String tableName, int indexFieldMap[], Vector queryValueVector, Vector fieldNameVector,
			Vector fieldDataTypeVector, Statement queryStatement, boolean noNolock) throws SQLException {

		Object queryValue = null;

		boolean indexFieldAlreadyFound = false;
		int fieldDataType = 0;
		String fieldName = null;
		String query = null;
		int i = 0;

		String objectToString = null;

		// The schema and table names are spliced in unquoted, so they must be valid SQL
		// identifiers as given.
		query = "select * from " + schemaName + "." + tableName + " where ";
		for (i = 0; i < indexFieldMap.length; i++) {
			if (indexFieldMap[i] != 0) {
				// "and " is written only before the second and later conditions; the first key
				// field adds none.
				if (indexFieldAlreadyFound) {
					query = query + "and ";
				}

				// A null value becomes "is null", because "= null" never matches a row in SQL.
				if (queryValueVector.elementAt(indexFieldMap[i] - 1) == null) {
					query += (String) fieldNameVector.elementAt(indexFieldMap[i] - 1) + " is null ";
				} else {
					fieldName = (String) fieldNameVector.elementAt(indexFieldMap[i] - 1);
					fieldDataType = ((Integer) fieldDataTypeVector.elementAt(indexFieldMap[i] - 1)).intValue();
					queryValue = queryValueVector.elementAt(indexFieldMap[i] - 1);

					objectToString = null;
					// The numeric type codes come from the schema's _Dtype column. They must match
					// the codes used when values are generated in run(). Any code not handled here
					// ends in the RuntimeException below.
					// A timestamp with time zone is generated, and stored, as a string.
					if (fieldDataType == ProTypes.VARCHAR || fieldDataType == ProTypes.CHAR || fieldDataType == ProTypes.DATETIMETZ)
						objectToString = stringWithSpecialCharacters((String) queryValue);
					// Boolean values are written as 1 or 0, not as true/false keywords.
					if (fieldDataType == ProTypes.BOOLEAN)
						if (((Boolean) queryValue).booleanValue())
							objectToString = "1";
						else
							objectToString = "0";
					// Each cast must match the Java class the value actually has, whether it was
					// generated in run or read with getObject. A mismatch throws
					// ClassCastException.
					if (fieldDataType == ProTypes.BIGINT)
						objectToString = ((Long) queryValue).toString();
					if (fieldDataType == ProTypes.INTEGER)
						objectToString = ((Integer) queryValue).toString();
					if (fieldDataType == ProTypes.SMALLINT)
						objectToString = ((Short) queryValue).toString();
					if (fieldDataType == ProTypes.TINYINT)
						objectToString = ((Byte) queryValue).toString();
					// The whole decimal and floating family must arrive as BigDecimal; toString
					// supplies the literal digits.
					if (fieldDataType == ProTypes.DECIMAL || fieldDataType == ProTypes.REAL || fieldDataType == ProTypes.DOUBLE || fieldDataType == ProTypes.FLOAT)
						objectToString = ((BigDecimal) queryValue).toString();
					// Date and time values use JDBC escape syntax built from the instance
					// formatters.
					if (fieldDataType == ProTypes.DATE)
						objectToString = "{d '" + sdfd.format((Date) queryValue) + "'}";
					if (fieldDataType == ProTypes.TIME)
						objectToString = "{t '" + sdft.format((Time) queryValue) + "'}";
					if (fieldDataType == ProTypes.TIMESTAMP)
						objectToString = "{ts '" + sdfdt.format((Timestamp) queryValue) + "'}";

					// objectToString stays null only when the type code matched none of the
					// branches above. The RuntimeException thrown then reaches run's Throwable
					// handler, which prints the stack trace and ends the thread.
					if (objectToString == null) {
						logMessage("Unable to convert query value for field " + indexFieldMap[i]);
						logMessage("Value: " + queryValue.toString());
						throw new RuntimeException("Query value conversion error");
					}

					query += (String) fieldNameVector.elementAt(indexFieldMap[i] - 1) + " = " + objectToString + " ";
				}
				indexFieldAlreadyFound = true;
			}
		}

		// The nolock hint is appended by default. The nonolock setting drops it, so the read takes
		// normal locks.
		if (!noNolock) {
			query += "with (nolock)";
		}

		if (threadDebugFlag)
			logMessage("Query: " + query);
		// Running a new query on queryStatement closes any result set it still had open, so
		// callers must finish with the previous one first.
		return queryStatement.executeQuery(query);
	}

	/////////////////////////////////////////////////////////
	// run method - this method is executed by the thread
	/////////////////////////////////////////////////////////
	@Override
	public void run() {

		// Every setting arrives as a string in argList. The blocks below turn them into typed
		// values and defaults, and return early on bad input, before any connection is opened.
		String username = null; // Database user name
		String password = null; // Database password
		String dbname = null; // database name
		String hostname = null; // Host name for server
		String service = null; // Service name for server
		String schemaName = null; // Schema name
		String tableName = null; // Table name
		String shadowTableName = null; // Shadow table name
		String TIL = null; // Transaction isolation level - Read Committed is
							// the default
		String indexDescription = null; // Index descriptor
		String querySuccessText = null; // Indicates whether to make queries
										// succeed
		String oneXactText = null; // Indicates whether to run everything in one
									// transaction
		String seedText = null; // seed
		String numQueriesText = null; // number of queries to run
		String recordCountText = null; // number of records in test data set
		String noCompressText = null; // Don't compress fields (not supported)
		String wordSizeText = null; // always ignored
		String alphabet = null; // alphabet of characters
		String nullPercentText = null; // percentage of nulls in query fields
		String countLocksText = null; // did they really want to?
		String noNolockText = null; // did they want no nolock?
		String spyOnText = null; // place JDBCSpy into path
		String specIdxCharsText = null; // use special characters in index
										// fields?
		String useJTAText = null; // should JTA be used?;
		String finalAnswer = null; // commit or rollback or do neither
		String URL = null;
		String xidNumText = null;
		String xidQualText = null;
		String xidUserText = null;

		JTAHelper helper = null;
		XidImpl xid = null;
		LogWriter lw = null;
		XAConnection xaCon = null;
		XAResource xaRes = null;

		Connection con = null; // Connection object
		DatabaseMetaData dbmd = null; // DatabaseMetaData object
		Statement queryStatement = null; // Statement object
		Statement qepSt = null; // Statement object to retrieve query execution
								// plan
		ResultSet qepRs = null; // ResultSet object to access query execution
								// plan
		ResultSet rs = null; // ResultSet object
		ResultSet dbmdrs = null; // ResultSet object for metadata
		ResultSet shadowRs = null; // ResultSet object for shadow table query
		ResultSet baseDeleteRs = null; // ResultSet object for base table
										// delete
		ResultSet shadowDeleteRs = null; // ResultSet object for shadow table
											// delete

		PreparedStatement shadowPst = null; // PreparedStatement object
		PreparedStatement shadowPstge = null; // PreparedStatement object
		PreparedStatement shadowPstle = null; // PreparedStatement object

		int sqlType = 0;
		int sqlSize = 0;
		int sqlArraySize = 0;
		int decimalPlaces = 0;
		int currentRow = 0; // Row in result set
		int nullPercent = 0; // Percentage of null values in query fields
		int wordSize = 0; // Size of words in variable length character string
		int seed = 0; // User-supplied seed
		int numQueries = 0; // Number of queries to run
		int recordCount = 0; // Number of records in data set
		int columnCounter = 0;
		int queriesExecuted = 0; // queries that have been executed
		int deleteRowCount = 0; // Count of rows deleted in a single transaction
		int coin = 0; // random number between 1 and 100 used to control delete
						// order
		int retryCount = 0; // number of retries for failed queries
		int failedQueryCount = 0; // number of failed queries
		int tableFieldCount = 0; // number of fields in table
		int fieldCount = 0; // number of fields in index
		// Holds the recordseq of the row targeted in the current round. It starts as the random
		// pick and is replaced by the recordseq the GE or LE fallback actually finds. Both delete
		// scans remove only the row whose recordseq equals it.
		int initShadowRecSeqNumber = 0; // Record column value for first ResultSet
										// query to shadow table
		int shadowRecSeqNumber = 0; // Record column value for query to shadow
									// table
		int baseRecordNumber = 0; // Record column value from base ResultSet
		int shadowRecordNumber = 0; // Record column value from shadow ResultSet

		int myUserID = 0; // self user ID
		int numLocks = 0; // number of locks owned by self
		int xidNum = 0;
		int ret = 0;

		long queryStartTime = 0;
		long queryEndTime = 0;
		long totalStartTime = 0;
		long totalEndTime = 0;
		long totalDeltaTime = 0;
		// These start at the int extremes so the first measured delta replaces both.
		long minTime = Integer.MAX_VALUE;
		long maxTime = Integer.MIN_VALUE;
		long deltaTime = 0;
		long totalTime = 0;
		double averageTime = 0;
		Timestamp randomDateTimestamp = null;
		String randomDateTimestampStr = null;

		// Indicates whether queries retrieve records
		boolean querySuccess = true;
		boolean oneXact = false;
		boolean compressionOff = false;
		boolean spyOn = false;
		boolean specIdxChars = true;
		boolean countLocks = false;
		boolean noNolock = false;
		boolean useJTA = false;
		boolean indexDescriptorOK = false;
		boolean shadowRecordFound = false;
		boolean resultSetNotEmpty = false;
		boolean querySucceeded = false; // Query succeeded if it returned a
										// resultset on its first try
		boolean deleteSucceeded = false; // Delete succeeded
		boolean fieldWasInput = false; // Indicates if any fields were input
		boolean qepDisplayDone = false; // Indicates if query execution plan
										// information was displayed
		boolean xactStarted = false;
		boolean xactResumed = false;
		boolean rsnextSucceeded = false; // Set to true when call to
											// ResultSet.next() gets specified
											// record
		boolean deleteRowFound = false; // Set to true when specified record is
										// found for delete row method
		boolean deleteRowSucceeded = false; // Set to true when delete row gets
											// specified record

		String columnName = null;
		String cName = null;

		// QEP information
		String pnumber = null;
		String ptype = null;
		String dtype = null;
		String description = null;

		String selectShadowSQL = null;
		String selectShadowSQLge = null;
		String selectShadowSQLle = null;
		String orderByStr = null;
		String queryDir = null;
		String idxDescrChar = null;

		// Variables to hold values retrieved from get methods
		long tBigint = 0;
		boolean tBoolean = false;
		String tString = null;
		Date tDate = null;
		BigDecimal tBigDecimal = null;
		int tInteger = 0;
		short tSmallint = 0;
		Time tTime = null;
		Timestamp tTimestamp = null;
		String tTimestampTZ = null;
		byte tTinyint = 0;

		// Holds input query values
		Vector queryValueVector = new Vector(); // Used for arbitrary table
		// columnNameVector, typeVector, sizeVector, arraySizeVector and decimalPlaceVector are
		// parallel: one entry per non-skipped field, in _Field-Rpos order. queryValueVector is
		// refilled each round in that same order.
		Vector columnNameVector = new Vector();
		Vector typeVector = new Vector();
		Vector sizeVector = new Vector();
		Vector arraySizeVector = new Vector();
		Vector decimalPlaceVector = new Vector();
		// Maps each lower-cased column name to the COLUMN_SIZE reported by DatabaseMetaData.
		Hashtable dbmdHash = new Hashtable();

		Integer tsize = null;

		RandomGenerator randGen = null;

		Runtime rt = Runtime.getRuntime();

		// Index descriptor-related information
		// Allow up to 16 fields in index
		int idxFieldNum[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Both arrays hold up to 16 key fields, packed in descriptor order. idxFieldNum gives each
		// key's 1-based field position, and a zero marks an unused slot that the query builder
		// skips. idxFieldDescr holds "a" or "d" for each filled slot.
		String idxFieldDescr[] = { "n", "n", "n", "n", "n", "n", "n", "n", "n", "n", "n", "n", "n", "n", "n", "n" };

		// argList is inherited from ThreadParent. Keys starting with "$" carry connection
		// settings; the rest carry test settings.
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		schemaName = (String) argList.get("schema");
		tableName = (String) argList.get("table");
		shadowTableName = (String) argList.get("shadowtable");
		TIL = (String) argList.get("TIL");
		indexDescription = (String) argList.get("indexdesc");
		querySuccessText = (String) argList.get("querysuccess");
		oneXactText = (String) argList.get("onexact");
		seedText = (String) argList.get("seed");
		numQueriesText = (String) argList.get("numqueries");
		recordCountText = (String) argList.get("recordcount");
		alphabet = (String) argList.get("alphabet");
		nullPercentText = (String) argList.get("nullpct");
		countLocksText = (String) argList.get("countlocks");
		noNolockText = (String) argList.get("nonolock");
		finalAnswer = (String) argList.get("finalanswer");
		spyOnText = (String) argList.get("spy");
		specIdxCharsText = (String) argList.get("specidxchars");
		useJTAText = (String) argList.get("usejta");

		xidNumText = (String) argList.get("xidnum");
		xidQualText = (String) argList.get("xidqual");
		xidUserText = (String) argList.get("xiduser");

		if (threadDebugFlag) {
			logMessage("username: " + username);
			// The password is logged only as a mask, or as null when absent.
			logMessage("password: " + (password != null ? "********" : null));
			logMessage("dbname: " + dbname);
			logMessage("hostname: " + hostname);
			logMessage("service: " + service);
			logMessage("schema: " + schemaName);
			logMessage("table: " + tableName);
			logMessage("shadowtable: " + shadowTableName);
			logMessage("TIL: " + TIL);
			logMessage("indexdesc: " + indexDescription);
			logMessage("querysuccess: " + querySuccessText);
			logMessage("onexact: " + oneXactText);
			logMessage("seed: " + seedText);
			logMessage("numqueries: " + numQueriesText);
			logMessage("recordcount: " + recordCountText);
			logMessage("alphabet: " + alphabet);
			logMessage("nullpct: " + nullPercentText);
			logMessage("countlocks: " + countLocksText);
			logMessage("nonolock: " + noNolockText);
			logMessage("finalanswer: " + finalAnswer);
			logMessage("spy: " + spyOnText);
			logMessage("specidxchars: " + specIdxCharsText);
			logMessage("usejta: " + useJTAText);
			logMessage("xidnum: " + xidNumText);
			logMessage("xidqual: " + xidQualText);
			logMessage("xiduser: " + xidUserText);
		}

		// Handle parameters that don't have defaults set up yet
		if (schemaName == null)
			schemaName = "pub";
		// Defaults: schema pub, Read Committed isolation, seed 0 (which selects the unseeded
		// generator) and no null values.
		if (TIL == null)
			// Read committed
			TIL = "RC";
		if (wordSizeText == null)
			wordSizeText = "0";
		if (seedText == null)
			seedText = "0";
		if (nullPercentText == null)
			nullPercentText = "0";

		// Only "false", in any case, turns this off. When it is on, each round finds an existing
		// shadow row and deletes it from both tables. When it is off, each round builds key values
		// that match no shadow row and only times the base query.
		if (querySuccessText == null) {
			querySuccess = true;
		} else {
			if (querySuccessText.equalsIgnoreCase("false"))
				querySuccess = false;
			else
				querySuccess = true;
		}

		// Only "true" enables it. All deletes then share one transaction, the per-round commit or
		// rollback is skipped, and on the non-JTA path a single commit follows the loop when
		// finalanswer is commit.
		if (oneXactText == null) {
			oneXact = false;
		} else {
			if (oneXactText.equalsIgnoreCase("true"))
				oneXact = true;
			else
				oneXact = false;
		}

		if (noCompressText == null) {
			compressionOff = false;
		} else {
			if (noCompressText.equalsIgnoreCase("true"))
				compressionOff = true;
			else
				compressionOff = false;
		}

		// When on, the lock count for this connection is logged after each delete and at each
		// round's end.
		if (countLocksText == null) {
			countLocks = false;
		} else {
			if (countLocksText.equalsIgnoreCase("true"))
				countLocks = true;
			else
				countLocks = false;
		}

		// Only "true" removes the nolock hint from the key queries built by
		// getResultSetWithNullQueryValues.
		if (noNolockText == null) {
			noNolock = false;
		} else {
			if (noNolockText.equalsIgnoreCase("true"))
				noNolock = true;
			else
				noNolock = false;
		}

		if (spyOnText == null) {
			spyOn = false;
		} else {
			if (spyOnText.equalsIgnoreCase("true"))
				spyOn = true;
			else
				spyOn = false;
		}

		// Defaults to true; only "false" turns it off. The flag is handed to the generator before
		// any values are drawn.
		if (specIdxCharsText == null) {
			specIdxChars = true;
		} else {
			if (specIdxCharsText.equalsIgnoreCase("false"))
				specIdxChars = false;
			else
				specIdxChars = true;
		}

		// Anything other than commit, rollback or none, in any case, falls back to commit. After
		// this block finalAnswer is always one of the three, in lower case.
		if (finalAnswer == null) {
			finalAnswer = "commit";
		} else {
			if (!finalAnswer.equalsIgnoreCase("commit"))
				if (!finalAnswer.equalsIgnoreCase("rollback"))
					if (!finalAnswer.equalsIgnoreCase("none"))
						finalAnswer = "commit";
			if (finalAnswer.equalsIgnoreCase("commit"))
				finalAnswer = "commit";
			if (finalAnswer.equalsIgnoreCase("rollback"))
				finalAnswer = "rollback";
			if (finalAnswer.equalsIgnoreCase("none"))
				finalAnswer = "none";
		}

		// Chooses between a plain DriverManager connection and an XA branch on a connection from
		// JTAHelper.
		if (useJTAText == null) {
			useJTA = false;
		} else {
			useJTA = useJTAText.equalsIgnoreCase("true");
		}

		// Check percentage of nulls
		try {
			// The percentage is later compared against randGen.getRand(1, 100) for each generated
			// field in non-success mode.
			nullPercent = Integer.parseInt(nullPercentText);
			if (nullPercent < 0 || nullPercent > 100) {
				logMessage("Illegal null percentage: " + nullPercentText);
				return;
			}
		} catch (NumberFormatException nfe) {
			logMessage("Illegal null percentage: " + nullPercentText);
			return;
		}

		// Check number of queries to run
		try {
			// numQueries counts completed rounds, not attempts. A round where a delete fails goes
			// back to the loop top without being counted.
			numQueries = Integer.parseInt(numQueriesText);
			if (numQueries < 0) {
				logMessage("Illegal number of queries: " + numQueriesText);
				return;
			}
		} catch (NumberFormatException nfe) {
			logMessage("Illegal number of queries: " + numQueriesText);
			return;
		}

		// Check number of records in data set
		try {
			// recordCount is the upper bound for random recordseq picks from the shadow table.
			recordCount = Integer.parseInt(recordCountText);
			if (recordCount < 0) {
				logMessage("Illegal number of records: " + recordCountText);
				return;
			}
		} catch (NumberFormatException nfe) {
			logMessage("Illegal number of records: " + recordCountText);
			return;
		}

		// Check seed
		try {
			seed = Integer.parseInt(seedText);
		} catch (NumberFormatException nfe) {
			logMessage("Illegal random seed: " + seedText);
			return;
		}

		// xidnum is optional; when it is missing or not numeric, xidNum stays 0.
		try {
			xidNum = Integer.parseInt(xidNumText);
		} catch (NumberFormatException nfe) {
			// No Xid number
		}

		// A seed of 0 uses the generator's no-argument constructor, so only a non-zero seed makes
		// runs repeatable.
		if (seed != 0)
			randGen = new RandomGenerator(seed);
		else
			randGen = new RandomGenerator();

		// Whether or not to use special character in index field values
		randGen.setIdxCharUsage(specIdxChars);

		try {
			wordSize = Integer.parseInt(wordSizeText);
		} catch (NumberFormatException nfe) {
			logMessage("Illegal word size: " + wordSizeText);
			return;
		}

		// Determine if enough parameters were set up
		if ((service == null) || (dbname == null) || (schemaName == null) || (recordCount <= 0) || (numQueries == 0) || (tableName == null)
				|| (shadowTableName == null)) {
			// Since negative counts were rejected above, numQueries == 0 in the guard means no
			// queries were requested.
			if (service == null)
				logMessage("No service specified");
			if (dbname == null)
				logMessage("No database name specified");
			if (schemaName == null)
				logMessage("No schema name specified");
			if (recordCount <= 0)
				logMessage("Illegal record count");
			if (numQueries <= 0)
				logMessage("Illegal query count");
			if (tableName == null)
				logMessage("No table name specified");
			if (shadowTableName == null)
				logMessage("No shadow table name specified");
			return;
		}

		// The accepted codes are RU, RC, RR and S, in any case. They map to the four JDBC
		// isolation constants applied after connecting.
		if (!TIL.equalsIgnoreCase("RU") && !TIL.equalsIgnoreCase("RC") && !TIL.equalsIgnoreCase("RR") && !TIL.equalsIgnoreCase("S")) {
			logMessage("Invalid isolation level (TIL): " + TIL);
			return;
		}

		if ((alphabet != null) && !alphabet.equals(""))
			randGen.setAlphabet(alphabet);

		if ((alphabet != null) && !alphabet.equals(""))
			randGen.setAlphabet(alphabet);

		// A numeric service is used as the port, for example host:5000;databaseName=mydb. Any
		// other text is passed as serviceName, with port -1.
		try {
			Integer.parseInt(service);
			URL = URLBASE + hostname + ":" + service + ";databaseName=" + dbname;
		} catch (NumberFormatException nfe) {
			// service is non-numeric
			URL = URLBASE + hostname + ":-1;databaseName=" + dbname + ";serviceName=" + service;
		}

		// Retrieve start time
		totalStartTime = System.currentTimeMillis();

		// Connect to database and do query to see if table is found
		try {
			// Instantiate JDBC drivers and JDBCSpy
			if (!useJTA) {
				// Loading the class registers the driver with DriverManager before getConnection
				// is called.
				Class.forName(DRIVER);
				if (threadDebugFlag)
					logMessage("Driver instantiated");
				if (spyOn || threadDebugFlag) {
					// These attributes make the driver write a call log to spy.log, with thread
					// names and timestamps.
					URL += ";SpyAttributes=(log=(file)spy.log" + ";logTName=yes;timestamp=yes)";
					logMessage("Connecting to " + URL);
				}
				// Connect to DB
				con = DriverManager.getConnection(URL, username, password);

				// Autocommit is off so that the commit or rollback at the end of each round, or
				// once after the loop, decides what is kept.
				con.setAutoCommit(false);

				// Set transaction isolation level
				if (TIL.equalsIgnoreCase("RU"))
					con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				if (TIL.equalsIgnoreCase("RC"))
					con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				if (TIL.equalsIgnoreCase("RR"))
					con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
				if (TIL.equalsIgnoreCase("S"))
					con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

				// The type constants are static, so reading them through rs is resolved by its
				// declared type, and rs being null here does not matter. The statement is
				// scrollable and updatable so that deleteRow works on the result sets built from
				// it. Every other query in run shares this statement.
				queryStatement = con.createStatement(rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_UPDATABLE);
			} else {
				// On the JTA path, the helper binds a data source and a pooled data source under
				// dbname and hands out an XAConnection. Its XAResource starts, ends and completes
				// the branch in place of autocommit.
				lw = new LogWriter("jtaspy_java.log", 5);
				helper = new JTAHelper(lw);

				lw.logMessage(3, "Binding DataSource");
				helper.bindDataSource("progress", dbname, hostname, service, username, password);

				if (spyOn || threadDebugFlag) {
					lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
					helper.setDataSourceSpyAttributes("progress", dbname, "jtaspy_jdbc.log", true, true);
				}

				lw.logMessage(3, "Binding ConnectionPoolDataSource");
				helper.bindPooledConnectionDataSource(dbname);

				lw.logMessage(3, "Obtaining XAConnection");
				xaCon = helper.getXAConnection(dbname);

				lw.logMessage(3, "Obtaining XAResource");
				xaRes = xaCon.getXAResource();

				lw.logMessage(3, "Obtaining Connection");
				con = xaCon.getConnection();
				lw.logMessage(3, "Setting Transaction Isolation Level");

				// Set transaction isolation level
				if (TIL.equalsIgnoreCase("RU"))
					con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				if (TIL.equalsIgnoreCase("RC"))
					con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				if (TIL.equalsIgnoreCase("RR"))
					con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
				if (TIL.equalsIgnoreCase("S"))
					con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

				lw.logMessage(3, "Creating Statement");
				queryStatement = con.createStatement(rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_UPDATABLE);

				// With no xid settings, a fresh branch is started from number 1. With only xidnum,
				// a fresh branch is started from that number. With all three settings, a branch
				// left suspended is resumed. Any other combination starts no branch and leaves
				// xactStarted false.
				if ((xidNumText == null) && (xidQualText == null) && (xidUserText == null)) {
					xid = helper.getXid(1, dbname);
					lw.logMessage(3, "Got Xid for test");
					xaRes.start(xid, XAResource.TMNOFLAGS);
					xactStarted = true;
				} else {
					if ((xidNumText != null) && (xidQualText == null) && (xidUserText == null)) {
						xid = helper.getXid(xidNum, dbname);
						lw.logMessage(3, "Got subsequent Xid for test");
						xaRes.start(xid, XAResource.TMNOFLAGS);
						xactStarted = true;
					}
					if ((xidNumText != null) && (xidQualText != null) && (xidUserText != null)) {
						xid = helper.getXid(xidNum, xidQualText, xidUserText);
						lw.logMessage(3, "Got old Xid for test");
						// TMRESUME continues a branch that an earlier run ended with TMSUSPEND
						// under finalanswer none. Setting xactResumed makes the final none step
						// end and prepare the branch instead of suspending it again.
						xaRes.start(xid, XAResource.TMRESUME);
						xactStarted = true;
						xactResumed = true;
					}
				}
			}

			// Obtain own user ID
			rs = queryStatement.executeQuery(USERIDQUERY);
			// The user id is read once and reused in every lock count query.
			rs.next();
			myUserID = rs.getInt(1);

			rs.close();

			// Obtain DatabaseMetaData object, which provides information about
			// the database, tables, and columns
			if (threadDebugFlag)
				logMessage("Obtaining DatabaseMetaData object...");
			dbmd = con.getMetaData();

			// Process rows in table
			if (threadDebugFlag)
				logMessage("Obtaining table column list...");

			// In the standard getColumns result, column 4 is COLUMN_NAME and column 7 is
			// COLUMN_SIZE. The same special columns are skipped here as in the schema query below.
			dbmdrs = dbmd.getColumns(null, schemaName, tableName, "%");
			while (dbmdrs.next()) {
				// Skip recordseq and the special columns
				if (dbmdrs.getString(4).equalsIgnoreCase("RECORDSEQ") || dbmdrs.getString(4).equalsIgnoreCase("TenID")
						|| dbmdrs.getString(4).equalsIgnoreCase("TenName") || dbmdrs.getString(4).equalsIgnoreCase("pro_partn_rowid")
						|| dbmdrs.getString(4).equalsIgnoreCase("GrpID") || dbmdrs.getString(4).equalsIgnoreCase("GrpName")) {
					continue;
				}

				dbmdHash.put(dbmdrs.getString(4).toLowerCase(), new Integer(dbmdrs.getInt(7)));
			}
			dbmdrs.close();

			// Process rows in table
			if (threadDebugFlag)
				logMessage("Processing table column list...");

			// Doubling single quotes keeps the table name inside the string literal; for example
			// t'x becomes t''x.
			rs = queryStatement.executeQuery(METAQUERY1 + tableName.replace("'", "''") + METAQUERY2);

			while (rs.next()) {
				columnName = rs.getString(1).toLowerCase();
				sqlType = rs.getInt(2);
				sqlArraySize = rs.getInt(3);
				decimalPlaces = rs.getInt(4);
				// A null decimals value is read as 0, and wasNull turns it into an explicit 0.
				if (rs.wasNull()) {
					decimalPlaces = 0;
				}

				// Skip recordseq and the special columns
				if (columnName.equalsIgnoreCase("RECORDSEQ") || columnName.equalsIgnoreCase("TenID") || columnName.equalsIgnoreCase("TenName")
						|| columnName.equalsIgnoreCase("pro_partn_rowid") || columnName.equalsIgnoreCase("GrpID") || columnName.equalsIgnoreCase("GrpName")) {
					continue;
				}

				logMessage("Looking up field " + columnName);
				tsize = (Integer) dbmdHash.get(columnName);
				// Every field from the schema query must also appear in the metadata map. If one
				// is missing, run closes the statement and returns.
				if (tsize == null) {
					logMessage("Unable to find field " + columnName + " in DatabaseMetaData result set");
					System.out.println("Unable to find field " + columnName + " in DatabaseMetaData result set");
					rs.close();
					queryStatement.close();
					return;
				}
				sqlSize = tsize.intValue();

				// For array fields, the per-element size is the total size divided by the extent,
				// minus 2. For example, 50 with extent 5 gives 8.
				if (sqlArraySize > 0)
					sqlSize = sqlSize / sqlArraySize - 2;

				tableFieldCount++;

				columnNameVector.add(columnName);
				typeVector.add(new Integer(sqlType));
				sizeVector.add(new Integer(sqlSize));
				arraySizeVector.add(new Integer(sqlArraySize));
				decimalPlaceVector.add(new Integer(decimalPlaces));
			}

			rs.close();

			// No fields left after skipping means the schema query found no such table.
			if (tableFieldCount == 0) {
				logMessage("Table " + schemaName + "." + tableName + " not found");
				System.out.println("Thread " + threadID + " Table " + schemaName + "." + tableName + " not found");
				return;
			}

			indexDescriptorOK = true;
			// Character i of indexdesc refers to field i in field order. "a" and "d" mark
			// ascending or descending keys, and any other character skips that field. For example,
			// "nda" on three fields gives idxFieldNum {2, 3, 0, ...} and idxFieldDescr {"d", "a",
			// "n", ...}.
			for (int i = 0; i < indexDescription.length(); i++) {
				idxDescrChar = indexDescription.substring(i, i + 1).toLowerCase();
				if (idxDescrChar.equals("a") || idxDescrChar.equals("d")) {
					sqlType = ((Integer) typeVector.elementAt(i)).intValue();
					sqlArraySize = ((Integer) arraySizeVector.elementAt(i)).intValue();
					columnName = (String) columnNameVector.elementAt(i);

					// LOB values are never loaded into queryValueVector, and the query builder has
					// no conversion for them or for array fields. Such keys only mark the
					// descriptor bad, so run returns once the scan ends.
					if (sqlType == ProTypes.BLOB || sqlType == ProTypes.CLOB) {
						logMessage("Field " + columnName + " can not be part of an index because it is a LOB");
						indexDescriptorOK = false;
					}

					if (sqlArraySize > 0) {
						logMessage("Field " + columnName + " can not be part of an index because it is an array");
						indexDescriptorOK = false;
					}

					if (idxDescrChar.equals("a") || idxDescrChar.equals("d")) {
						idxFieldNum[fieldCount] = i + 1;
						idxFieldDescr[fieldCount] = idxDescrChar;
						fieldWasInput = true;
						fieldCount++;
					}
					// The scan stops once 16 keys are collected or every field has become a key.
					if (fieldCount == idxFieldNum.length || fieldCount == tableFieldCount)
						break;
				}
			}

			// A descriptor without any "a" or "d" character gives no key fields and is rejected.
			if (fieldCount == 0) {
				logMessage("Invalid index descriptor: " + indexDescription);
				indexDescriptorOK = false;
			}

			if (!indexDescriptorOK) {
				queryStatement.close();
				con.close();
				return;
			} else {
				if (fieldWasInput == false) {
					logMessage("No sort field was input");
					System.out.println("No sort field was input");
					return;
				}
			}

			// Build up order by clause
			orderByStr = "order by ";
			for (int i = 0; i < indexDescription.length(); i++) {
				if (i >= 16)
					break;

				if (idxFieldDescr[i].equals("a") || idxFieldDescr[i].equals("d")) {
					columnName = (String) columnNameVector.elementAt(i);

					if (idxFieldDescr[i].equals("a")) {
						orderByStr += (String) columnNameVector.elementAt(idxFieldNum[i] - 1) + " asc, ";
					}
					if (idxFieldDescr[i].equals("d")) {
						orderByStr += (String) columnNameVector.elementAt(idxFieldNum[i] - 1) + " desc, ";
					}
				}
			}
			orderByStr = orderByStr.substring(0, orderByStr.length() - 2);

			if (querySuccess) {
				// The three lookups are: equality, greater-or-equal ascending and less-or-equal
				// descending. Because of the ordering, the first row of GE or LE is the nearest
				// recordseq on that side. For example, if 40 is picked but absent, GE yields 41
				// first when 41 exists.
				selectShadowSQLge = "select * from " + schemaName + "." + shadowTableName + " where recordseq >= ? order by recordseq" + " asc with (nolock)";
				selectShadowSQLle = "select * from " + schemaName + "." + shadowTableName + " where recordseq <= ? order by recordseq"
						+ " desc with (nolock)";
				selectShadowSQL = "select * from " + schemaName + "." + shadowTableName + " where recordseq = ? with (nolock)";
			}

			if (querySuccess) {
				// The shadow rows are only read through these statements, so they are read-only.
				// Shadow deletes go through queryStatement instead.
				shadowPstge = con.prepareStatement(selectShadowSQLge, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
				shadowPstle = con.prepareStatement(selectShadowSQLle, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
				shadowPst = con.prepareStatement(selectShadowSQL, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
			}

			queriesExecuted = 0;

			// Each round picks a target, deletes it from the base table, then from the shadow
			// table, and ends the round's transaction. The count rises only when a round
			// completes.
			while (queriesExecuted < numQueries) {

				if (querySuccess) {
					// Query succeeded if it returned a resultset
					querySucceeded = false;
					shadowRecordFound = false;

					retryCount = 0;

					// Shadow lookup: equality first, then one direction chosen at random, then the
					// other direction. After all three, shadowRecordFound tells whether a target
					// was found.
					while (!querySucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
						try {
							// Clear the existing parameters from the
							// PreparedStatement
							shadowPst.clearParameters();

							// Picks up results found for equality
							queryDir = "EQ";
							// The random pick lies between 1 and recordCount, matching the
							// recordseq range the shadow table is expected to hold.
							initShadowRecSeqNumber = randGen.getRand(1, recordCount);
							shadowPst.setInt(1, initShadowRecSeqNumber);
							shadowRs = shadowPst.executeQuery();
							querySucceeded = true;

							if (threadDebugFlag)
								logMessage("Retrieving shadow record " + initShadowRecSeqNumber + " using " + queryDir + " query");

							// Always check for results here to determine
							// whether there are actually any
							resultSetNotEmpty = shadowRs.next();
							// The first tableFieldCount columns of the shadow row are read by
							// position. This assumes the shadow table's leading columns follow the
							// base field order. LOB positions get null.
							if (resultSetNotEmpty) {
								if (threadDebugFlag)
									logMessage("Records found for " + queryDir + " query on " + initShadowRecSeqNumber);
								// Populate queryValues vector with values from
								// shadow table
								queryValueVector.clear();
								for (columnCounter = 1; columnCounter <= tableFieldCount; columnCounter++) {
									// LOB values are not retrieved
									if ((((Integer) typeVector.elementAt(columnCounter - 1)).intValue() == ProTypes.BLOB)
											|| (((Integer) typeVector.elementAt(columnCounter - 1)).intValue() == ProTypes.CLOB)) {
										queryValueVector.add(null);
									} else {
										queryValueVector.add(shadowRs.getObject(columnCounter));
									}
								}
								shadowRs.close();
								shadowRecordFound = true;
							} else {
								if (threadDebugFlag)
									logMessage("No records found for " + queryDir + " query on " + initShadowRecSeqNumber);
								queryValueVector.clear();
								shadowRs.close();
							}
						} catch (java.sql.SQLException se) {
							// Transient lock errors are retried. A lost preparation re-prepares
							// all three statements. Any other error leaves the round and reaches
							// the outer SQLException handler, which ends the thread.
							if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
								if (++retryCount < DeletePerfThread.MAXRETRYCOUNT) {
									try {
										Thread.sleep(UNSUCCESSFULDELETETIME);
									} catch (java.lang.InterruptedException ie) {
										// do nothing
									}
								}
							} else if (se.getErrorCode() == STMTNOTPREP) {
								logMessage("Statements not prepared - re-preparing statements");
								shadowPstge.close();
								shadowPstle.close();
								shadowPst.close();

								shadowPstge = con.prepareStatement(selectShadowSQLge, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
								shadowPstle = con.prepareStatement(selectShadowSQLle, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
								shadowPst = con.prepareStatement(selectShadowSQL, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
							} else {
								throw se;
							}
						}

						retryCount = 0;

						// When equality found nothing, a coin roll of 1 to 50 searches GE first
						// and 51 to 100 searches LE first. The follow-up pass reads the same coin
						// and takes the opposite direction.
						if (!shadowRecordFound && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
							querySucceeded = false;
							while (!querySucceeded) {
								try {
									coin = randGen.getRand(1, 100);
									if (coin <= 50) {
										shadowPstge.clearParameters();
										shadowPstge.setInt(1, initShadowRecSeqNumber);
										shadowRs = shadowPstge.executeQuery();
										querySucceeded = true;
										queryDir = "GE";
									} else {
										shadowPstle.clearParameters();
										shadowPstle.setInt(1, initShadowRecSeqNumber);
										shadowRs = shadowPstle.executeQuery();
										querySucceeded = true;
										queryDir = "LE";
									}

									if (threadDebugFlag)
										logMessage("Retrieving shadow record " + initShadowRecSeqNumber + " using " + queryDir + " query");

									// Always check for results here to determine
									// whether there are actually any
									resultSetNotEmpty = shadowRs.next();
									if (resultSetNotEmpty) {
										if (threadDebugFlag)
											logMessage("Records found for " + queryDir + " query on " + initShadowRecSeqNumber);
										// Populate queryValues vector with
										// values from shadow table
										initShadowRecSeqNumber = shadowRs.getInt("recordseq");
										queryValueVector.clear();
										for (columnCounter = 1; columnCounter <= tableFieldCount; columnCounter++) {
											// LOB values are not retrieved
											if ((((Integer) typeVector.elementAt(columnCounter - 1)).intValue() == ProTypes.BLOB)
													|| (((Integer) typeVector.elementAt(columnCounter - 1)).intValue() == ProTypes.CLOB)) {
												queryValueVector.add(null);
											} else {
												queryValueVector.add(shadowRs.getObject(columnCounter));
											}
										}
										shadowRs.close();
										shadowRecordFound = true;
									} else {
										if (threadDebugFlag)
											logMessage("No records found for " + queryDir + " query on " + initShadowRecSeqNumber);
										queryValueVector.clear();
										shadowRs.close();
									}
								} catch (java.sql.SQLException se) {
									if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
										if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
											try {
												Thread.sleep(UNSUCCESSFULDELETETIME);
											} catch (java.lang.InterruptedException ie) {
												// do nothing
											}
										}
									} else if (se.getErrorCode() == STMTNOTPREP) {
										logMessage("Statements not prepared - re-preparing statements");
										shadowPstge.close();
										shadowPstle.close();
										shadowPst.close();

										shadowPstge = con.prepareStatement(selectShadowSQLge, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
										shadowPstle = con.prepareStatement(selectShadowSQLle, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
										shadowPst = con.prepareStatement(selectShadowSQL, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
									} else {
										throw se;
									}
								}
							}
						}

						retryCount = 0;

						// Second fallback: if the opposite direction also returns nothing, there
						// is no shadow row on either side of the pick. The thread then closes its
						// statements and connection and stops early.
						if (!shadowRecordFound && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
							querySucceeded = false;
							while (!querySucceeded) {
								try {
									if (coin <= 50) {
										shadowPstle.clearParameters();
										shadowPstle.setInt(1, initShadowRecSeqNumber);
										shadowRs = shadowPstle.executeQuery();
										querySucceeded = true;
										queryDir = "LE";
									} else {
										shadowPstge.clearParameters();
										shadowPstge.setInt(1, initShadowRecSeqNumber);
										shadowRs = shadowPstge.executeQuery();
										querySucceeded = true;
										queryDir = "GE";
									}
									if (threadDebugFlag)
										logMessage("Retrieving shadow record " + initShadowRecSeqNumber + " using " + queryDir + " query");
									// Always check for results here to determine
									// whether there are actually any
									resultSetNotEmpty = shadowRs.next();
									if (resultSetNotEmpty) {
										if (threadDebugFlag)
											logMessage("Records found for " + queryDir + " query on " + initShadowRecSeqNumber);
										// Populate queryValues vector with
										// values from shadow table
										initShadowRecSeqNumber = shadowRs.getInt("recordseq");
										queryValueVector.clear();
										for (columnCounter = 1; columnCounter <= tableFieldCount; columnCounter++) {
											// LOB values are not retrieved
											if ((((Integer) typeVector.elementAt(columnCounter - 1)).intValue() == ProTypes.BLOB)
													|| (((Integer) typeVector.elementAt(columnCounter - 1)).intValue() == ProTypes.CLOB)) {
												queryValueVector.add(null);
											} else {
												queryValueVector.add(shadowRs.getObject(columnCounter));
											}
										}
										shadowRs.close();
										shadowRecordFound = true;
									} else {
										if (threadDebugFlag)
											logMessage("No records found for " + queryDir + " query on " + initShadowRecSeqNumber);
										// Reached only when no shadow row remains on either side
										// of the pick; the log records how many rounds completed.
										logMessage("Unable to locate record to delete - exiting");
										logMessage("Executed " + queriesExecuted + " queries out of " + numQueries);
										queryValueVector.clear();
										shadowRs.close();
										shadowPstle.close();
										shadowPstge.close();
										shadowPst.close();
										queryStatement.close();
										con.close();
										return;
									}
								} catch (java.sql.SQLException se) {
									if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
										if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
											try {
												Thread.sleep(UNSUCCESSFULDELETETIME);
											} catch (java.lang.InterruptedException ie) {
												// do nothing
											}
										}
									} else if (se.getErrorCode() == STMTNOTPREP) {
										logMessage("Statements not prepared - re-preparing statements");
										shadowPstge.close();
										shadowPstle.close();
										shadowPst.close();

										shadowPstge = con.prepareStatement(selectShadowSQLge, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
										shadowPstle = con.prepareStatement(selectShadowSQLle, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
										shadowPst = con.prepareStatement(selectShadowSQL, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
									} else {
										throw se;
									}
								}
							}
						}
					}
				} else // don't need the shadow table
				{
					// Non-success mode: random key values are drawn for every field and redrawn
					// until the shadow table has no row matching them. The base query then looks
					// up keys absent from the shadow table.
					shadowRecordFound = true;
					while (shadowRecordFound) {
						queryValueVector.clear();
						for (int j = 1; j <= tableFieldCount; j++) {
							sqlType = ((Integer) typeVector.elementAt(j - 1)).intValue();
							decimalPlaces = ((Integer) decimalPlaceVector.elementAt(j - 1)).intValue();
							sqlSize = ((Integer) sizeVector.elementAt(j - 1)).intValue();
							switch (sqlType) {
							case ProTypes.VARCHAR:
								// Each nullable type first rolls against nullPercent; a roll at or
								// below it stores null, which the query builder turns into "is
								// null".
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tString = randGen.getVariableString(sqlSize, compressionOff, wordSize);
									queryValueVector.add(tString);
								}
								break;
							case ProTypes.DATE:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tDate = randGen.getDate();
									queryValueVector.add(tDate);
								}
								break;
							case ProTypes.BOOLEAN:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tBoolean = randGen.getBoolean();
									queryValueVector.add(new Boolean(tBoolean));
								}
								break;
							case ProTypes.INTEGER:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tInteger = randGen.getInteger();
									queryValueVector.add(new Integer(tInteger));
								}
								break;
							case ProTypes.DECIMAL:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tBigDecimal = randGen.getBigDecimal(decimalPlaces);
									queryValueVector.add(tBigDecimal);
								}
								break;
							// LOB fields always get null so that positions stay aligned with the
							// other vectors.
							case ProTypes.BLOB:
								// LOB
								queryValueVector.add(null);
								break;
							case ProTypes.CLOB:
								// LOB
								queryValueVector.add(null);
								break;
							case ProTypes.TINYINT:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tTinyint = randGen.getTinyInteger();
									queryValueVector.add(new Byte(tTinyint));
								}
								break;
							case ProTypes.SMALLINT:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tSmallint = randGen.getSmallInteger();
									queryValueVector.add(new Short(tSmallint));
								}
								break;
							case ProTypes.REAL:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tBigDecimal = randGen.getBigDecimal(decimalPlaces);
									queryValueVector.add(tBigDecimal);
								}
								break;
							case ProTypes.DOUBLE:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tBigDecimal = randGen.getBigDecimal(decimalPlaces);
									queryValueVector.add(tBigDecimal);
								}
								break;
							case ProTypes.CHAR:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tString = randGen.getFixedString(sqlSize, compressionOff, wordSize);
									queryValueVector.add(tString);
								}
								break;
							case ProTypes.TIME:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tTime = randGen.getTime();
									queryValueVector.add(tTime);
								}
								break;
							case ProTypes.TIMESTAMP:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tTimestamp = randGen.getTimestamp();
									queryValueVector.add(tTimestamp);
								}
								break;
							case ProTypes.DATETIMETZ:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tTimestampTZ = randGen.getTimestampTZ();
									queryValueVector.add(tTimestampTZ);
								}
								break;
							case ProTypes.BIGINT:
								if (randGen.getRand(1, 100) <= nullPercent)
									queryValueVector.add(null);
								else {
									tBigint = randGen.getBigint();
									queryValueVector.add(new Long(tBigint));
								}
								break;

							default:
								break;
							}
						}

						// If any shadow row matches the drawn values, the loop draws again. It
						// exits only when the lookup comes back empty.
						shadowRs = getResultSetWithNullQueryValues(schemaName, shadowTableName, idxFieldNum, queryValueVector, columnNameVector, typeVector,
								queryStatement, noNolock);

						if (shadowRs.next() == false)
							shadowRecordFound = false;
						shadowRs.close();
					}
				}

				// Base delete phase. querySucceeded turns true as soon as the base query returns,
				// so this loop runs its body again only when the query itself fails with a lock
				// error.
				deleteSucceeded = false;
				querySucceeded = false;
				retryCount = 0;

				while (!deleteSucceeded && !querySucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
					try {
						// Get the base table recordset
						// The setup for base and shadow table is identical

						queryStartTime = System.currentTimeMillis();
						// The start and end times around this query are the round's time in
						// non-success mode. In success mode, a successful deleteRow overwrites
						// them with its own timing.
						baseDeleteRs = getResultSetWithNullQueryValues(schemaName, tableName, idxFieldNum, queryValueVector, columnNameVector, typeVector,
								queryStatement, noNolock);
						queryEndTime = System.currentTimeMillis();

						querySucceeded = true;

						// For nosuccess, just bomb out
						if (!querySuccess) {

							// In non-success mode, running the base query is the whole measured
							// action, so the round is counted here and no delete is tried.
							baseDeleteRs.close();
							resultSetNotEmpty = false;
							deleteRowFound = false;
							queriesExecuted++;

						} else {
							deleteRowFound = false;
							rsnextSucceeded = false;

							retryCount = 0;
							// The first next() is retried on lock errors, because the positioning
							// read itself can hit locks.
							while (!rsnextSucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
								try {
									resultSetNotEmpty = baseDeleteRs.next();
									rsnextSucceeded = true;
								} catch (java.sql.SQLException se) {
									if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
										if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
											try {
												Thread.sleep(UNSUCCESSFULDELETETIME);
											} catch (java.lang.InterruptedException ie) {
												// do nothing
											}
										}
									} else {
										throw se;
									}
								}
							}

							// Several base rows may share the key values, so rows are scanned
							// until one carries the target recordseq. If none does, deleteRowFound
							// stays false and the round is rolled back and retried.
							while (resultSetNotEmpty && !deleteRowFound) {
								baseRecordNumber = baseDeleteRs.getInt("recordseq");
								if (baseRecordNumber == initShadowRecSeqNumber) {
									deleteRowFound = true;

									deleteRowSucceeded = false;

									retryCount = 0;

									while (!deleteRowSucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
										try {
											// Delete the base table record

											queryStartTime = System.currentTimeMillis();
											// deleteRow works here because queryStatement produces
											// updatable, scroll-insensitive result sets.
											baseDeleteRs.deleteRow();
											queryEndTime = System.currentTimeMillis();

											// The result set is closed before the lock count
											// query, because that query reuses queryStatement.
											baseDeleteRs.close();

											deleteRowSucceeded = true;
											deleteSucceeded = true;

											// A successful delete ends any run of consecutive
											// update failures.
											failedQueryCount = 0;

											logMessage("Deleted record " + initShadowRecSeqNumber);

											if (countLocks) {
												rs = queryStatement.executeQuery(LOCKQUERY + myUserID + " with (nolock)");
												rs.next();
												numLocks = rs.getInt(1);
												rs.close();
												logMessage("%%% Number of locks: " + numLocks);
											}

										} catch (java.sql.SQLException dse) {
											// Lock failures on deleteRow wait and retry up to
											// MAXRETRYCOUNT times; the last one only logs which
											// lock was involved. deleteSucceeded stays false, so
											// the round is rolled back and repeated.
											if (dse.getErrorCode() == TABLOCKFAIL || dse.getErrorCode() == RECNOLOCK || dse.getErrorCode() == SCHLOCKFAIL) {
												logMessage("%%% Delete failed - retrying");
												if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
													switch (dse.getErrorCode()) {
													case RECNOLOCK:
														logMessage("%%% Giving up (record lock)");
														break;
													case TABLOCKFAIL:
														logMessage("%%% Giving up (table lock)");
														break;
													case SCHLOCKFAIL:
														logMessage("%%% Giving up (schema lock)");
														break;
													default:
														logMessage("%%% Giving up (" + dse.getErrorCode() + ")");
														break;
													}
												} else {
													try {
														Thread.sleep(UNSUCCESSFULDELETETIME);
													} catch (java.lang.InterruptedException ie) {
														// do nothing
													}
												}
											} else if (dse.getMessage().equals(DeletePerfThread.ROWDELETEFAILMSG)) {
												// Recreating the statement gives later queries an
												// updatable statement again. Setting retryCount to
												// the limit stops further retries, and the break
												// below leaves the delete retry loop.
												logMessage("ResultSet not updatable - re-creating statement");
												queryStatement.close();
												queryStatement = con.createStatement(rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_UPDATABLE);
												retryCount = DeletePerfThread.MAXRETRYCOUNT;
												queryValueVector.clear();
												synchronized (DeletePerfThread.gcSync) {
													gcCounter++;
													if ((gcCounter % 10) == 0) {
														System.gc();
													}
												}
												// If the retrycount of failed
												// queries is exceeded, roll
												// back and exit the run method
												if (++failedQueryCount == DeletePerfThread.MAXFAILEDQUERYCOUNT) {
													// On the tenth consecutive failure, the whole
													// transaction is rolled back (ending the branch with
													// TMFAIL first on the JTA path). The thread then
													// logs its statistics and returns without finishing
													// its rounds.
													logMessage("Failed query count exceeded");
													if (useJTA) {
														if ((xaRes != null) && xactStarted) {
															lw.logMessage("Rolling back transaction");
															System.out.println("Rolling back transaction");
															try {
																xaRes.end(xid, XAResource.TMFAIL);
																xaRes.rollback(xid);
															} catch (XAException xe2) {
																lw.logMessage("Unable to complete transaction rollback");
																System.out.println("Unable to complete transaction rollback");
															}
														}
													} else
														con.rollback();
													con.close();

													// Print out timing and
													// execution information

													// Retrieve end time and
													// calculate total elapsed
													// time
													totalEndTime = System.currentTimeMillis();
													totalDeltaTime = totalEndTime - totalStartTime;
													logMessage("Client elapsed time (msec): " + totalDeltaTime);

													if ((queriesExecuted % 100) > 0)
														logMessage("Executed " + queriesExecuted + " queries out of " + numQueries);
													logMessage("%%% Number of locks: " + numLocks);
													logMessage("Total queries executed: " + queriesExecuted);
													logMessage("Minimum query execution time: " + minTime);
													logMessage("Maximum query execution time: " + maxTime);
													averageTime = (double) totalTime / queriesExecuted;
													logMessage("Average query execution time: " + trimDigits(new BigDecimal(averageTime)));
													logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
													return;
												}
												// deleteRowFound is already true, so the scan ends
												// too, and querySucceeded ends the outer loop.
												// Control falls to the rollback below.
												break;
											} else {
												throw dse;
											}
										}
									}
								}
								// The target is not on this row, so the cursor moves on, with the
								// same lock retry as the first next().
								if (!deleteRowFound) {
									rsnextSucceeded = false;
									retryCount = 0;
									while (!rsnextSucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
										try {
											resultSetNotEmpty = baseDeleteRs.next();
											rsnextSucceeded = true;
										} catch (java.sql.SQLException se) {
											if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
												if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
													try {
														Thread.sleep(UNSUCCESSFULDELETETIME);
													} catch (java.lang.InterruptedException ie) {
														// do nothing
													}
												}
											} else {
												throw se;
											}
										}
									}
								}
							}
						}
					} catch (java.sql.SQLException se) {
						// Lock errors while building or running the base query are retried by the
						// enclosing loop; other errors reach the outer handler.
						if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
							if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
								try {
									Thread.sleep(UNSUCCESSFULDELETETIME);
								} catch (java.lang.InterruptedException ie) {
									// do nothing
								}
							}
						} else {
							throw se;
						}
					}
				}

				// The base delete did not happen, so the round's work is rolled back unless
				// everything shares one transaction. On the JTA path the branch is ended, rolled
				// back and restarted under the same xid so later rounds still have one. The round
				// is not counted, and a new target is picked.
				if (!deleteSucceeded && querySuccess) {
					if (countLocks) {
						rs = queryStatement.executeQuery(LOCKQUERY + myUserID + " with (nolock)");
						rs.next();
						numLocks = rs.getInt(1);
						rs.close();
						logMessage("%%% Number of locks: " + numLocks);
					}

					if (!oneXact) {
						if (useJTA) {
							if ((xaRes != null) && xactStarted) {
								lw.logMessage("Rolling back transaction");
								System.out.println("Rolling back transaction");
								try {
									xaRes.end(xid, XAResource.TMFAIL);
									xaRes.rollback(xid);
									xaRes.start(xid, XAResource.TMNOFLAGS);
								} catch (XAException xe2) {
									lw.logMessage("Unable to complete rollback");
									System.out.println("Unable to complete rollback");
								}
							}
						} else
							con.rollback();
					}
					queryValueVector.clear();
					continue;
				}

				// Shadow delete phase. It reuses the same key values and target recordseq, so it
				// removes the shadow row the base delete paired with.
				if (deleteSucceeded) {
					// Delete succeeded so delete corresponding record from
					// shadow table
					deleteSucceeded = false;
					querySucceeded = false;
					retryCount = 0;

					while (!deleteSucceeded && !querySucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
						try {
							// Get the shadow table recordset
							// The setup for base and shadow table is identical
							shadowDeleteRs = getResultSetWithNullQueryValues(schemaName, shadowTableName, idxFieldNum, queryValueVector, columnNameVector,
									typeVector, queryStatement, noNolock);
							querySucceeded = true;

							deleteRowFound = false;
							rsnextSucceeded = false;

							retryCount = 0;
							while (!rsnextSucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
								try {
									resultSetNotEmpty = shadowDeleteRs.next();
									rsnextSucceeded = true;
								} catch (java.sql.SQLException se) {
									if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
										if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
											try {
												Thread.sleep(UNSUCCESSFULDELETETIME);
											} catch (java.lang.InterruptedException ie) {
												// do nothing
											}
										}
									} else {
										throw se;
									}
								}
							}

							deleteRowFound = false;

							while (resultSetNotEmpty && !deleteRowFound) {
								shadowRecordNumber = shadowDeleteRs.getInt("recordseq");

								// As in the base scan, the recordseq picks the one row among all
								// the rows matching the keys.
								if (shadowRecordNumber == initShadowRecSeqNumber) {
									deleteRowFound = true;

									deleteRowSucceeded = false;

									retryCount = 0;

									while (!deleteRowSucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
										try {
											shadowDeleteRs.deleteRow();

											shadowDeleteRs.close();

											deleteRowSucceeded = true;
											deleteSucceeded = true;

											failedQueryCount = 0;

											logMessage("Deleted shadow record " + initShadowRecSeqNumber);

											if (countLocks) {
												rs = queryStatement.executeQuery(LOCKQUERY + myUserID + " with (nolock)");
												rs.next();
												numLocks = rs.getInt(1);
												rs.close();
												logMessage("%%% Number of locks: " + numLocks);
											}
										} catch (java.sql.SQLException dse) {
											if (dse.getErrorCode() == TABLOCKFAIL || dse.getErrorCode() == RECNOLOCK || dse.getErrorCode() == SCHLOCKFAIL) {
												if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
													switch (dse.getErrorCode()) {
													case RECNOLOCK:
														logMessage("%%% Giving up (record lock)");
														break;
													case TABLOCKFAIL:
														logMessage("%%% Giving up (table lock)");
														break;
													case SCHLOCKFAIL:
														logMessage("%%% Giving up (schema lock)");
														break;
													default:
														logMessage("%%% Giving up (" + dse.getErrorCode() + ")");
														break;
													}
												} else {
													try {
														Thread.sleep(UNSUCCESSFULDELETETIME);
													} catch (java.lang.InterruptedException ie) {
														// do nothing
													}
												}
											} else if (dse.getMessage().equals(DeletePerfThread.ROWDELETEFAILMSG)) {
												logMessage("ResultSet not updatable - re-creating statement");
												queryStatement.close();
												queryStatement = con.createStatement(rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_UPDATABLE);
												retryCount = DeletePerfThread.MAXRETRYCOUNT;
												queryValueVector.clear();
												synchronized (DeletePerfThread.gcSync) {
													gcCounter++;
													if ((gcCounter % 10) == 0) {
														System.gc();
													}
												}
												// If the retrycount of failed
												// queries is exceeded, roll
												// back and exit the run method
												if (++failedQueryCount == DeletePerfThread.MAXFAILEDQUERYCOUNT) {
													logMessage("Failed query count exceeded");
													if (useJTA) {
														if ((xaRes != null) && xactStarted) {
															lw.logMessage("Rolling back transaction");
															System.out.println("Rolling back transaction");
															try {
																xaRes.end(xid, XAResource.TMFAIL);
																xaRes.rollback(xid);
															} catch (XAException xe2) {
																lw.logMessage("Unable to complete transaction rollback");
																System.out.println("Unable to complete transaction rollback");
															}
														}
													} else
														con.rollback();
													con.close();

													// Print out timing and
													// execution information

													// Retrieve end time and
													// calculate total elapsed
													// time
													totalEndTime = System.currentTimeMillis();
													totalDeltaTime = totalEndTime - totalStartTime;
													logMessage("Client elapsed time (msec): " + totalDeltaTime);

													if ((queriesExecuted % 100) > 0)
														logMessage("Executed " + queriesExecuted + " queries out of " + numQueries);
													logMessage("Total queries executed: " + queriesExecuted);
													logMessage("Minimum query execution time: " + minTime);
													logMessage("Maximum query execution time: " + maxTime);
													averageTime = (double) totalTime / queriesExecuted;
													logMessage("Average query execution time: " + trimDigits(new BigDecimal(averageTime)));
													logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
													return;
												}
												break;
											} else {
												throw dse;
											}
										}
									}
								}
								if (!deleteRowFound) {
									rsnextSucceeded = false;
									retryCount = 0;
									while (!rsnextSucceeded && retryCount < DeletePerfThread.MAXRETRYCOUNT) {
										try {
											resultSetNotEmpty = shadowDeleteRs.next();
											rsnextSucceeded = true;
										} catch (java.sql.SQLException se) {
											if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
												if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
													try {
														Thread.sleep(UNSUCCESSFULDELETETIME);
													} catch (java.lang.InterruptedException ie) {
														// do nothing
													}
												}
											} else {
												throw se;
											}
										}
									}
								}
							}
						} // try
						catch (java.sql.SQLException se) {
							if (se.getErrorCode() == TABLOCKFAIL || se.getErrorCode() == RECNOLOCK) {
								if (++retryCount == DeletePerfThread.MAXRETRYCOUNT) {
									try {
										Thread.sleep(UNSUCCESSFULDELETETIME);
									} catch (java.lang.InterruptedException ie) {
										// do nothing
									}
								}
							} else {
								throw se;
							}
						}
					}
				}

				// The shadow delete failed, so rolling back also undoes the base delete made in
				// the same transaction. This keeps the pair unchanged unless onexact is set.
				if (!deleteSucceeded && querySuccess) {
					if (countLocks) {
						rs = queryStatement.executeQuery(LOCKQUERY + myUserID + " with (nolock)");
						rs.next();
						numLocks = rs.getInt(1);
						rs.close();
						logMessage("%%% Number of locks: " + numLocks);
					}

					if (!oneXact) {
						if (useJTA) {
							if ((xaRes != null) && xactStarted) {
								lw.logMessage("Rolling back transaction");
								System.out.println("Rolling back transaction");
								try {
									xaRes.end(xid, XAResource.TMFAIL);
									xaRes.rollback(xid);
									xaRes.start(xid, XAResource.TMNOFLAGS);
								} catch (XAException xe2) {
									lw.logMessage("Unable to complete rollback");
									System.out.println("Unable to complete rollback");
								}
							}
						} else
							con.rollback();
					}
					queryValueVector.clear();
					synchronized (DeletePerfThread.gcSync) {
						gcCounter++;
						if ((gcCounter % 10) == 0) {
							System.gc();
						}
					}
					continue;
				}

				// A round is counted only after both the base and shadow deletes succeed.
				if (deleteSucceeded && querySuccess) {
					if (countLocks) {
						rs = queryStatement.executeQuery(LOCKQUERY + myUserID + " with (nolock)");
						rs.next();
						numLocks = rs.getInt(1);
						rs.close();
						logMessage("%%% Number of locks: " + numLocks);
					}
					queriesExecuted++;
				}

				// If JTA is used, the commit or rollback is executed below
				if (!oneXact && !useJTA) {
					if (countLocks) {
						rs = queryStatement.executeQuery(LOCKQUERY + myUserID + " with (nolock)");
						rs.next();
						numLocks = rs.getInt(1);
						rs.close();
						logMessage("%%% Number of locks: " + numLocks);
					}

					// On the non-JTA path without onexact, finalanswer decides each round's
					// outcome: commit keeps it, rollback discards it, and none leaves it open in
					// the running transaction.
					if (finalAnswer.equalsIgnoreCase("commit")) {
						con.commit();
					}
					if (finalAnswer.equalsIgnoreCase("rollback")) {
						con.rollback();
					}
					queryValueVector.clear();
				}

				// Print query execution plan once for this thread
				synchronized (qepSyncObj) {
					// qepDisplayDone is local, so each thread prints the plan once. The shared
					// lock only keeps threads from interleaving their lines.
					if (!qepDisplayDone) {
						qepSt = con.createStatement();
						logMessage("Query execution plan");
						logMessage("--------------------");
						qepRs = qepSt.executeQuery(qepQuery);
						while (qepRs.next()) {
							pnumber = qepRs.getString(1);
							ptype = qepRs.getString(2);
							dtype = qepRs.getString(3);
							description = qepRs.getString(4);

							logMessage(pnumber + " " + ptype + " " + dtype + " " + description);
						}
						qepRs.close();
						qepSt.close();
						qepDisplayDone = true;
					}
				}

				// The shared counter makes every tenth round, counted across all threads, request
				// a garbage collection.
				synchronized (gcSync) {
					gcCounter++;
					if ((gcCounter % 10) == 0) {
						System.gc();
					}
				}

				// Keep track of statistics
				deltaTime = queryEndTime - queryStartTime;

				// Guard against a negative clock difference
				if (deltaTime < 0) {
					deltaTime = 0;
				}

				if (threadDebugFlag)
					logMessage("Query time (msec): " + deltaTime);

				// The delta is the deleteRow time of the latest successful base delete in success
				// mode, or the base query time in non-success mode.
				if (deltaTime < minTime) {
					minTime = deltaTime;
				}

				if (deltaTime > maxTime) {
					maxTime = deltaTime;
				}

				// totalTime and queriesExecuted give the average that is logged at the end.
				totalTime += deltaTime;

				// Progress is logged at every multiple of 100 completed rounds.
				if ((queriesExecuted % 100) == 0) {
					logMessage("Executed " + queriesExecuted + " queries out of " + numQueries);
				}
			}

			// The shadow statements exist only in success mode, so they are closed only then.
			if (querySuccess) {
				shadowPstge.close();
				shadowPstle.close();
				shadowPst.close();
			}

			queryStatement.close();
			// Without JTA and with onexact, a commit here is the only one made. In other cases
			// each round already ended its own transaction.
			if (!useJTA) {
				if (oneXact && finalAnswer.equalsIgnoreCase("commit"))
					con.commit();
				con.close();
			} else {
				// Completes the XA branch according to finalanswer. Commit and rollback both end
				// with TMSUCCESS and prepare first, then commit in two phases or roll back.
				try {
					if ((finalAnswer.equalsIgnoreCase("commit") || finalAnswer.equalsIgnoreCase("rollback") || finalAnswer.equalsIgnoreCase("none"))
							&& useJTA) {
						if (finalAnswer.equalsIgnoreCase("commit")) {
							lw.logMessage(3, "Calling XAResource.end()");
							xaRes.end(xid, XAResource.TMSUCCESS);
							lw.logMessage(3, "Calling XAResource.prepare()");
							ret = xaRes.prepare(xid);
							if (ret != XAResource.XA_OK) {
								lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
							}
							lw.logMessage("Calling XAResource.commit()");
							xaRes.commit(xid, false);
							lw.logMessage(3, "Transaction committed");
							xactStarted = false;
						}
						if (finalAnswer.equalsIgnoreCase("rollback")) {
							lw.logMessage(3, "Calling XAResource.end()");
							xaRes.end(xid, XAResource.TMSUCCESS);
							lw.logMessage(3, "Calling XAResource.prepare()");
							ret = xaRes.prepare(xid);
							if (ret != XAResource.XA_OK) {
								lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
							}
							lw.logMessage("Calling XAResource.rollback()");
							xaRes.rollback(xid);
							lw.logMessage(3, "Transaction rolled back");
							xactStarted = false;
						}
						// For none, a newly started branch is suspended so a later run can resume
						// it with the xid settings. A resumed branch is ended and prepared
						// instead, leaving it prepared for completion by the xid.
						if (finalAnswer.equalsIgnoreCase("none")) {
							if (!xactResumed) {
								lw.logMessage("Calling XAResource.end(TMSUSPEND)");
								xaRes.end(xid, XAResource.TMSUSPEND);
								lw.logMessage(3, "Transaction suspended");
								xactStarted = false;
							} else {
								lw.logMessage(3, "Calling XAResource.end()");
								xaRes.end(xid, XAResource.TMSUCCESS);
								lw.logMessage(3, "Calling XAResource.prepare()");
								ret = xaRes.prepare(xid);
								if (ret != XAResource.XA_OK) {
									lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
								}
							}
						}
					}
				} catch (XAException xe) {
					// A failed XA call rolls back the branch if it is still marked started. The
					// thread then ends without logging statistics.
					System.out.println("XAException received");
					lw.logMessage("XAException received");
					xe.printStackTrace();
					if ((xaRes != null) && xactStarted) {
						lw.logMessage("Rolling back transaction");
						System.out.println("Rolling back transaction");
						try {
							xaRes.end(xid, XAResource.TMFAIL);
							xaRes.rollback(xid);
						} catch (XAException xe2) {
							lw.logMessage("Unable to complete transaction rollback");
							System.out.println("Unable to complete transaction rollback");
							return;
						}
					}
					return;
				}
			}

			// Print out timing and execution information

			// Retrieve end time and calculate total elapsed time
			totalEndTime = System.currentTimeMillis();
			// Elapsed time covers everything from just before connecting until now.
			totalDeltaTime = totalEndTime - totalStartTime;

			logMessage("Client elapsed time (msec): " + totalDeltaTime);

			// The final progress line is logged only when the last count was not already logged at
			// a multiple of 100.
			if ((queriesExecuted % 100) > 0)
				logMessage("Executed " + queriesExecuted + " queries out of " + numQueries);
			logMessage("Minimum query execution time: " + minTime);
			logMessage("Maximum query execution time: " + maxTime);
			// The average is the summed round deltas divided by completed rounds, truncated to
			// three decimals by trimDigits.
			averageTime = (double) totalTime / queriesExecuted;
			logMessage("Average query execution time: " + trimDigits(new BigDecimal(averageTime)));
			logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));

			// Handle exceptions
		} catch (java.sql.SQLException ex) {
			// Any SQLException not absorbed by a retry loop ends the thread here, after its
			// SQLState, message and error code are printed.
			queryValueVector.clear();
			System.out.println("SQL Exception caught");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
			ex.printStackTrace();
			return;
		} catch (java.lang.ClassNotFoundException cnfe) {
			// Only the Class.forName call on the non-JTA path can throw this.
			System.out.println("Unable to instantiate driver");
			return;
		} catch (Throwable excp) {
			// Catches everything else, including the conversion RuntimeException from
			// getResultSetWithNullQueryValues and any ClassCastException from mismatched value
			// types.
			queryValueVector.clear();
			excp.printStackTrace();
			return;
		}

		// All done
		return;
	}

}
