/*
 * Copies a two-column table, an integer key and one data column, from a source database to a
 * destination database and then checks the copy row by row. The fields are filled through the
 * constructor or the setters, and setup opens the connections through getDBConnection and creates
 * the logger. The working methods selectRecords, insertRecords, compareResultSets and the insert
 * helpers all read the shared connections, logger and table name, and cleanup closes the
 * connections. Those methods return int codes: 0 for success, and otherwise a Status constant, a
 * literal 6 or a driver error code.
 */
package jdbc.networkprotocol;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.logging.Logger;

import jdbc.Common.PSCLevel;

/**
  * Abstract base class for byteswap tests.  
  **/
public abstract class ByteSwapTest 
{
	/**
	 * Schema-qualified name; insertRecords switches to a typed insert path when it is exactly
	 * testdata.timetbl, testdata.timestamptbl or testdata.bittbl, and the insert helpers build
	 * their SQL from it.
	 */
	protected String tableName;
	protected String driver;
	protected String srcDBUrl;
	protected String destDBUrl;
	protected String userName;
	protected String passWord;
	/**
	 * Appears only in the performance log messages and is never checked against the rows actually
	 * read or written.
	 */
	protected int numRecs;
	protected String logName;
	/**
	 * Null until setup runs, and nearly every method logs through it, so setup has to come first.
	 */
	protected Logger log;

	/**
	 * Stays null when srcDBUrl is null, which setup allows, and cleanup skips a null connection.
	 */
	protected Connection srcConn;
	protected Connection destConn;
	
	/**
	  * Perform required initialization
	  **/
	protected int setup()
	{
		System.out.println("ByteSwapTest: setup");
		log = Logger.getLogger(logName);
		// The source connection is optional: with no srcDBUrl, only the destination is opened.
		if (srcDBUrl != null) {
			srcConn = getDBConnection(srcDBUrl);
			if (srcConn == null)
				return Status.NO_SRCDB_CONNECTION;
		}
		// The destination connection is always attempted, and if it fails, any source connection
		// already open is left for cleanup to close.
		destConn = getDBConnection(destDBUrl);
		if (destConn == null)
			return Status.NO_DESTDB_CONNECTION;
		return 0;
	}

	/**
	  * Do the work of the test.
	  **/
	public abstract int run();
		
	/**
	  * Close db connections.
	  **/
	public void cleanup()
	{
		// Each close has its own try, so a failure closing the source still lets the destination
		// be closed.
		try {
			log.fine("About to close srcConn");
			if (srcConn != null)
				srcConn.close();
		} catch (SQLException e) {
			log.warning("Can't close db connection for "+srcDBUrl);
			log.warning(e.getMessage());
		}
		try {
			log.fine("About to close destConn: " + destConn);
			if (destConn != null)
				destConn.close();
		} catch (SQLException e) {
			log.warning("Can't close db connection for "+destDBUrl);
			log.warning(e.getMessage());
		}
	}

 
	/**
	  * Get a connection to a database.
	  *
	  * @param url the URL to connect to.
	  * @return the connection.
	  */
	public Connection getDBConnection(String url)
	{
		try 
		{
			log.fine("getDBConnection: url: "+url);
			log.fine("getDBConnection: driver: "+driver);
			// Loads the driver class by name so that it is registered with DriverManager before
			// the connection is requested.
			Class.forName(driver);
			Connection con=DriverManager.getConnection(url,userName,passWord);
			// Auto-commit is forced on, which is why the insert methods commit only when a caller
			// has switched it off afterwards.
			con.setAutoCommit(true);
			DatabaseMetaData mb = con.getMetaData();
			log.config("Driver Version #: " + mb.getDriverVersion());
			log.fine("Connected to database: "+url);
			return con; 
		} 
		catch (SQLException sql) 
		{
			log.severe("Can't connect to "+url);
			log.severe("SQL message: " + sql.getMessage());
			log.severe("SQL state: " + sql.getSQLState());
			log.severe("SQL error code: " + sql.getErrorCode());
			// Connection failures return null instead of throwing, and setup turns that null into
			// a Status code.
			return null;	
		} 
		catch (ClassNotFoundException e) 
		{
			log.severe("getDBConnection: ClassNotFoundException: "+e.getMessage());
			return null;	
		}
	}
	
	/**
	  * Constructor
	  */
	public ByteSwapTest()
	{
		// Leaves every field unset, so the setters must supply logName, driver and the URLs before
		// setup is called.
		tableName = null;
		driver = null;
		srcDBUrl = null;
		destDBUrl = null;
		userName = null;
		passWord = null;
		numRecs = 0;
		srcConn = null;
		destConn = null;
		logName = null;
	}

	/**
	  * Constructor
	  */
	public ByteSwapTest(String tableName, String driver, String srcDBUrl, String destDBUrl, String userName, String passWord, int numRecs, String logName)
	{
		this.tableName = tableName;
		this.driver = driver;
		this.srcDBUrl = srcDBUrl;
		this.destDBUrl = destDBUrl;
		this.userName = userName;
		this.passWord = passWord;
		this.numRecs = numRecs;
		this.logName = logName;
	}

	/**
	  * Set tableName field
	  */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}
	
	/**
	  * Set driver field
	  */
	public void setDriver(String driver)
	{
		this.driver = driver;
	}

	/**
	  * Set srcDBUrl field
	  */
	public void setSrcDBUrl(String url)
	{
		this.srcDBUrl = url;
	}

	/**
	  * Set destDBUrl field
	  */
	public void setDestDBUrl(String url)
	{
		this.destDBUrl = url;
	}
	/**
	  * Set userName field
	  */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	  * Set passWord field
	  */
	public void setPassWord(String passWord)
	{
		this.passWord = passWord;
	}
	
	/**
	  * Set numRecs field
	  */
	public void setNumRecs(int numRecs)
	{
		this.numRecs = numRecs;
	}
	
	public void setLogName(String logName)
	{
		this.logName = logName;
	}

	/**
	  * Execute the prepared query and log how long it took.
	  *
	  * @return the result set, or null if the query failed.
	  */
	public ResultSet selectRecords(Connection conn, PreparedStatement pstmt)
	{
		try 
		{
			// Only executeQuery is timed, as the millisecond difference between two Date readings,
			// so fetching the rows later is not counted.
			Date start = new Date();
			ResultSet rs = pstmt.executeQuery();
			Date finish = new Date();
			if (log.isLoggable(PSCLevel.PERFORMANCE))
				log.log(PSCLevel.PERFORMANCE,tableName+": "+ numRecs + " rows selected in "+(finish.getTime()-start.getTime()));
			return rs;
		} 
		catch (SQLException e) 
		{
			log.severe("Can't query database.");
			log.severe("Message: "+e.getMessage());
			log.severe("Error code: "+e.getErrorCode());
			return null;
		}
	}

	/**
	  * Use the passed in source result set to populate the data for the target table
	  * 
	  * @param destConn the connection to the database to populate
	  * @param pstmt the prepared statement used to populate the target table
	  * @param srcRS the result set to query for data
	  */
    public int insertRecords(Connection destConn, PreparedStatement pstmt, ResultSet srcRS)
    {
    	System.out.println("ByteSwapTest: insertRecords");
    	// These three tables bypass the batch path and go through helpers that bind values with
    	// typed setters and execute row by row, so the pstmt argument is not used for them.
    	if  (tableName.equals("testdata.timetbl")) {
    		return insertTime(destConn, srcRS);
    	} else if (tableName.equals("testdata.timestamptbl")) {
    		return insertTimeStamp(destConn, srcRS);
	    } else if (tableName.equals("testdata.bittbl")) {
	    	return insertBit(destConn, srcRS);
    	} 
		try 
		{
			// Rewinds so that a result set already read can be reused; this needs a scrollable
			// result set.
			srcRS.beforeFirst();
			ResultSetMetaData srcRSMD = srcRS.getMetaData();
			// The type of column 2 is read once, before the loop, and is used only to bind nulls
			// with the source's SQL type.
			int type = srcRSMD.getColumnType(2);
			log.finer("Insert type = "+type);
			while (srcRS.next()) {
				// Column 1 is bound as the key and column 2 as the data, so pstmt must be an
				// insert with exactly two parameters.
				pstmt.setInt(1, srcRS.getInt(1));
				Object data = srcRS.getObject(2);
				if (srcRS.wasNull())
					pstmt.setNull(2, type);
				else 
					pstmt.setObject(2, data);
				pstmt.addBatch();
			}
			Date start = new Date();
			// All rows are sent as one batch; an empty source gives an empty count array, and the
			// method then returns 0.
			int[] cnt = pstmt.executeBatch();
			Date finish = new Date();
			if (log.isLoggable(PSCLevel.PERFORMANCE))
				log.log(PSCLevel.PERFORMANCE,tableName+": "+ numRecs + " rows inserted in "+(finish.getTime()-start.getTime()));
			// A count of 0 means a statement touched no row; negative driver codes such as
			// Statement.SUCCESS_NO_INFO (-2) pass this check, and i is the zero-based row index.
			for (int i=0; i<cnt.length; i++) {
				if (cnt[i] == 0)
				{
					log.severe("executeBatch() failed for row "+i);
					return Status.INSERT_ERROR;
				}
			}	
            // Connections are opened with auto-commit on, so commit is only called when that mode
            // is off; drivers may throw when commit is called in auto-commit.
            if (!destConn.getAutoCommit())
                destConn.commit();
			return 0;
		} 
		catch (SQLException e) 
		{
			log.severe("Can't insert data into destination db: "+e.getMessage());
			log.severe("Error code: "+e.getErrorCode());
			// The driver error code becomes the return value; a driver code of 0 is returned as 6
			// so the failure still shows.
			return (e.getErrorCode() != 0) ? e.getErrorCode() : Status.INSERT_ERROR;
		}
    }

	/**
	  * compareResultSets() compares two result sets. The result sets should be ordered such that
	  * the first row of one result set corresponds to the first row of the other result set, the
	  * second rows match, etc.
	  */
	public int compareResultSets(ResultSet srcRS, ResultSet destRS)
	{
		log.entering("ByteSwapTest", "compareResultSet");
		// rc keeps the first mismatch code, and i counts the rows examined; because the loop stops
		// right after the row that set rc, the final log names that row, numbered from 1.
		int rc = 0;
		int i=0;
		try 
		{
			srcRS.beforeFirst();
			destRS.beforeFirst();
			// Records whether the source still had a row when the loop ended, since the &&
			// short-circuit may stop before or after destRS.next() is called.
			boolean srcMore = false;
			while ((srcMore = srcRS.next()) && destRS.next() && (rc == 0)) 
			{
				i++;
				// Rows are paired by the pkey column, and the first differing key ends the loop
				// through the break.
				if (srcRS.getInt("pkey") == destRS.getInt("pkey")) 
				{
					ResultSetMetaData srcRSMD = srcRS.getMetaData();
					// The comparison type is taken from the source's second column only; the
					// destination's column type is not consulted.
					int type = srcRSMD.getColumnType(2);
					log.finer("compareResultSets: type = "+type);
					switch (type)
					{
						case Types.BIT:
							if (srcRS.getBoolean("data") != destRS.getBoolean("data")) 
							{
								log.severe("Values are not equal.");
								rc = Status.BIT_COMPARE_ERROR;
							}
							break;
						case Types.TINYINT:
							if (srcRS.getByte("data") != destRS.getByte("data")) 
							{
								rc = Status.TINYINT_COMPARE_ERROR;
								log.severe("Values are not equal.");
							}
							if (log.isLoggable(PSCLevel.FINER)) {
								log.finer("src: " + srcRS.getByte("data"));
								log.finer("dest: " + destRS.getByte("data"));
							}
							break;
						case Types.SMALLINT:
							if (srcRS.getShort("data") != destRS.getShort("data")) 
							{
								rc = Status.SMALLINT_COMPARE_ERROR;
								log.severe("Values are not equal.");
							}
							if (log.isLoggable(PSCLevel.FINER)) {
								log.finer("src: " + srcRS.getShort("data"));
								log.finer("dest: " + destRS.getShort("data"));
							}
							break;
						case Types.INTEGER:
							if (srcRS.getInt("data") != destRS.getInt("data")) 
							{
								rc = Status.INTEGER_COMPARE_ERROR;
								log.severe("Values are not equal.");
							}
							if (log.isLoggable(PSCLevel.FINER)) {
								log.finer("src: " + srcRS.getInt(2));
								log.finer("dest: " + destRS.getInt(2));
							}
							break;
						case Types.FLOAT:
						case Types.REAL:
							if (srcRS.getFloat("data") != destRS.getFloat("data")) 
							{
								rc = Status.FLOAT_COMPARE_ERROR;
								log.severe("Values are not equal.");
							}
							if (log.isLoggable(PSCLevel.FINER)) {
								log.finer("src: " + srcRS.getFloat("data"));
								log.finer("dest: " + destRS.getFloat("data"));
							}
							break; 
						case Types.DOUBLE:
							if (srcRS.getDouble("data") != destRS.getDouble("data")) 
							{
								rc = Status.DOUBLE_COMPARE_ERROR;
								log.severe("Values are not equal.");
							}
							if (log.isLoggable(PSCLevel.FINER)) {
								log.finer("src: " + srcRS.getDouble("data"));
								log.finer("dest: " + destRS.getDouble("data"));
							}
							break; 
						case Types.NUMERIC:
						case Types.DECIMAL:
						{
							BigDecimal s = srcRS.getBigDecimal("data");
							BigDecimal d = destRS.getBigDecimal("data");
							// wasNull reports on the most recent get of each result set, so it
							// must be checked right after the two getBigDecimal calls.
							if (srcRS.wasNull() && destRS.wasNull())
							{
								rc = 0;
								log.finer("Numerics: Both null");
							}
							else if (!srcRS.wasNull() && !destRS.wasNull())
							{
								// For example, 1.50 and 1.5 fail BigDecimal.equals because their
								// scales differ, but both give 1.5 as a double and so pass; values
								// that differ only beyond double precision also pass.
								if (!s.equals(d))
								{
									// Equal values with different scales still match
									if (s.doubleValue() != d.doubleValue()) {
										log.severe("Values are not equal.");
										rc = Status.DECIMAL_COMPARE_ERROR;
									}
									if (log.isLoggable(PSCLevel.FINER)) {
										log.finer("src: " + s.doubleValue());
										log.finer("dest: " + d.doubleValue());
									}
								}
							}
							else
							{
								rc = 6;
								log.severe("Comparing Numerics. One is null");
							}
							break; 
						}
						case Types.CHAR:
						case Types.VARCHAR:
						{
							String s = srcRS.getString("data");
							String d = destRS.getString("data");
							if (srcRS.wasNull() && destRS.wasNull())
								rc = 0;
							else if (!srcRS.wasNull() && !destRS.wasNull())
							{
								if (!s.equals(d)) 
								{
									rc = Status.CHAR_COMPARE_ERROR;
									log.severe("Values are not equal.");
								}
							}
							else
							{
								rc = 6;
								log.severe("One is null but the other isn't");
							}
							if (log.isLoggable(PSCLevel.FINER)) {
								log.finer("src: " + s);
								log.finer("dest: " + d);
							}
							break; 
						}
						case Types.DATE:
						{
							java.sql.Date sDate = srcRS.getDate("data");
							java.sql.Date dDate = destRS.getDate("data");
							if (srcRS.wasNull() && destRS.wasNull())
							{
								log.finer("Both null");
								rc = 0;
							}
							else if (!srcRS.wasNull() && !destRS.wasNull())
							{
								// Dates are compared by their yyyy-mm-dd text, so any time-of-day
								// part carried in the values is ignored.
								String s = sDate.toString();
								String d = dDate.toString();
								if (!s.equals(d)) 
								{
									rc = Status.DATE_COMPARE_ERROR;
									log.severe("Values are not equal.");
								}
								if (log.isLoggable(PSCLevel.FINER)) {
									log.finer("src: " + s);
									log.finer("dest: " + d);
								}
							}
							else
							{
								rc = 6;
								log.severe("One is null but the other isn't");
							}
							break;
						}
						case Types.TIME:
						{
							Time sTime = srcRS.getTime("data");
							Time dTime = destRS.getTime("data");
							if (srcRS.wasNull() && destRS.wasNull())
							{
								log.finer("Both null");
								rc = 0;
							}
							else if (!srcRS.wasNull() && !destRS.wasNull())
							{ 
								// Times are compared by their hh:mm:ss text, so milliseconds do
								// not count.
								String s = sTime.toString();
								String d = dTime.toString();
								if (!s.equals(d)) 
								{
									rc = Status.TIME_COMPARE_ERROR;
									log.severe("Values are not equal.");
								}
								if (log.isLoggable(PSCLevel.FINER)) {
									log.finer("src: " + s);
									log.finer("dest: " + d);
								}
							}
							else
							{
								log.severe("One is null but the other isn't");
								rc = 6;
							}
							break;
						}
						case Types.TIMESTAMP:
							Timestamp ts = srcRS.getTimestamp("data");
							Timestamp td = destRS.getTimestamp("data");
							if (srcRS.wasNull() && destRS.wasNull())
							{
								rc = 0;
								log.finer("Both null");
							}
							else if (!srcRS.wasNull() && !destRS.wasNull())
							{
								// Timestamp.equals includes nanoseconds, so unlike the DATE and
								// TIME cases, fractional seconds must match here.
								if (!ts.equals(td)) 
								{
									rc = Status.TIMESTAMP_COMPARE_ERROR;
									log.severe("Values are not equal.");
								}
							}
							else
							{
								log.finer("One is null but the other isn't");
								rc = 6;
							}
							if (log.isLoggable(PSCLevel.FINER)) {
								log.finer("src: " + ts);
								log.finer("dest: " + td);
							}
							break;
						// Types with no case, such as BIGINT or BLOB, set INVALID_TYPE, which
						// stops the loop.
						default:
							log.severe("Invalid type: "+type);
							rc = Status.INVALID_TYPE;
					}
				}
				else 
				{
					rc = Status.PKEY_COMPARE_ERROR;
					log.severe("Primary keys don't match");
					break;
				}
			}
			if (rc != 0) 
				log.severe("Compare error. row: "+i+" rc: "+rc);
			// Both ResultSets should have been consumed at this point
			if ((srcMore && rc == 0) || srcRS.next() || destRS.next()) 
			{
				// After a clean run, srcMore being true means the destination ran out first;
				// otherwise one extra next() on each side finds leftovers, e.g. with 3 matching
				// source rows and 4 destination rows, destRS.next() here finds the fourth.
				log.severe("Different # of records in src and dest!");
				rc = 6;
			}
		} catch (SQLException e) {
			// The driver error code is returned as the compare result; an SQL failure with code
			// 0 is returned as 6 so it does not read as a match.
			rc = (e.getErrorCode() != 0) ? e.getErrorCode() : 6;
			log.severe("Error attempting to compare result sets "+e.getMessage()+" rc: "+rc);
		}
		return rc;
	}

	/***************************** Helper Methods ********************************/
    public int insertTime(Connection conn, ResultSet srcRS)
    {
    	int rc = 0;
    	// The insert names no columns, so the table must have exactly two columns, the key first
    	// and then the data.
    	String query = new String("insert into "+tableName+" values(?,?)");
    	log.finer("Insert type = "+Types.TIME);
		try 
		{
			srcRS.beforeFirst();
			// The statement is prepared on the destConn field; the conn argument is not read.
			PreparedStatement pstmt = destConn.prepareStatement(query);
			while (srcRS.next()) {
				pstmt.setInt(1, srcRS.getInt(1));
				Time data = srcRS.getTime(2);
				if (srcRS.wasNull())
					pstmt.setNull(2, Types.TIME);
				else {
					pstmt.setTime(2, data);
				}
				// Each row is executed on its own, not batched, so with auto-commit on, rows
				// inserted before a failure stay in the table.
				pstmt.execute();
			}
            if (!destConn.getAutoCommit())
                destConn.commit();
			return 0;
		}
		catch (SQLException e) 
		{
			rc = (e.getErrorCode() != 0) ? e.getErrorCode() : Status.INSERT_ERROR;
			log.severe("Can't insert data into destination db: "+e.getMessage()+" rc = "+rc);
			return rc;
		}
    }

    public int insertTimeStamp(Connection conn, ResultSet srcRS)
    {
    	int rc = 0;
    	String query = new String("insert into "+tableName+" values(?,?)");
    	log.finer("Insert type = "+Types.TIMESTAMP);
		try 
		{
			srcRS.beforeFirst();
			PreparedStatement pstmt = destConn.prepareStatement(query);
			while (srcRS.next()) {
				pstmt.setInt(1, srcRS.getInt(1));
				// Binding with setTimestamp keeps the fractional seconds that compareResultSets
				// later checks through Timestamp.equals.
				Timestamp data = srcRS.getTimestamp(2);
				if (srcRS.wasNull())
					pstmt.setNull(2, Types.TIMESTAMP);
				else
					pstmt.setTimestamp(2, data);
				pstmt.execute();
			}
            if (!destConn.getAutoCommit())
                destConn.commit();
			return 0;
		} 
		catch (SQLException e) 
		{
			rc = (e.getErrorCode() != 0) ? e.getErrorCode() : Status.INSERT_ERROR;
			log.severe("Can't insert data into destination db: "+e.getMessage()+" rc = "+rc);
			return rc;
		}
    }

    public int insertBit(Connection conn, ResultSet srcRS)
    {
    	int rc = 0;
    	String query = new String("insert into "+tableName+" values(?,?)");
    	log.finer("Insert type = "+Types.BIT);
		try 
		{
			srcRS.beforeFirst();
			PreparedStatement pstmt = destConn.prepareStatement(query);
			while (srcRS.next()) {
				pstmt.setInt(1, srcRS.getInt(1));
				// getBoolean returns false for SQL NULL, so wasNull, not the value, decides
				// between setNull and setBoolean.
				boolean data = srcRS.getBoolean(2);
				if (srcRS.wasNull())
					pstmt.setNull(2, Types.BIT);
				else
					pstmt.setBoolean(2, data);
				pstmt.execute();
			}
            if (!destConn.getAutoCommit())
                destConn.commit();
			return 0;
		} 
		catch (SQLException e) 
		{
			rc = (e.getErrorCode() != 0) ? e.getErrorCode() : Status.INSERT_ERROR;
			log.severe("Can't insert data into destination db: "+e.getMessage()+" rc = "+rc);
			return rc;
		}
    }

    public int insertNoBatch(Connection conn, ResultSet srcRS)
    {
    	int rc = 0;
    	String query = new String("insert into "+tableName+" values(?,?)");
		try 
		{
			srcRS.beforeFirst();
			PreparedStatement pstmt = destConn.prepareStatement(query);
			while (srcRS.next()) {
				pstmt.setInt(1, srcRS.getInt(1));
				// Unlike insertRecords, the column type is looked up from the metadata per row,
				// and only when the value is null.
				Object data = srcRS.getObject(2);
				if (srcRS.wasNull())
					pstmt.setNull(2, srcRS.getMetaData().getColumnType(2));
				else
					pstmt.setObject(2, data);
				pstmt.execute();
			}
            System.out.println("Did insert, I think");
            if (!destConn.getAutoCommit())
                destConn.commit();
			return 0;
		} 
		catch (SQLException e) 
		{
			System.out.println("Can't insert data into destination db");
			System.out.println(e.getMessage());
			return (e.getErrorCode() != 0) ? e.getErrorCode() : Status.INSERT_ERROR;
		}
    }

}
