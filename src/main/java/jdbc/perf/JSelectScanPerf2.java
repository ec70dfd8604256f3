/*
 * Measures how fast a database answers parameterized selects over several columns of one table,
 * timing them and reporting selects per second. main reads connection and column settings, samples
 * FACTOR rows by evenly spaced custid keys to collect real values per column, and sorts them. For
 * each column it then prepares seven query shapes: equality, greater, less, two range forms,
 * BETWEEN and IN. Each shape runs through selectSingleParam, selectTwoParam or selectMultiParam,
 * which bind values from the sorted samples, execute numIter times, read up to two rows and bump
 * the shared static totalIter. Sampling must finish before timing starts, and only those helpers
 * may count totalIter, for the rate to be right.
 */
package jdbc.perf;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class JSelectScanPerf2 {
    /**
     * Loaded by name through Class.forName in main; if the class is missing, the run ends with
     * exit code 4.
     */
    private final static String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    /**
     * Number of sample rows taken per column, and the modulus for picking a sample on each
     * iteration; every per-column Vector is expected to hold FACTOR values, since the helpers
     * index up to FACTOR-1.
     */
    final static int FACTOR = 10;

    /**
     * Runs a one-parameter query numIter times, binding the value at index i%FACTOR as parameter 1
     * so the sorted samples are cycled through; for example i=13 binds index 3. Each element's
     * class must match the JDBC type recorded for sfname in fieldList, or the cast throws
     * ClassCastException, which main reports with exit code 5.
     */
    public static void selectSingleParam(PreparedStatement pst, String sfname, Vector fVec, Hashtable fieldList, int numIter) throws SQLException {
        for( int i = 0; i < numIter; i++) {
            // step 4a: create result set by executing query against prepared statement
            pst.clearParameters();
            // Looked up again on every iteration from the column name; a name absent from
            // fieldList yields null, and unboxing it throws NullPointerException.
            int ftype = ((Integer)fieldList.get( sfname)).intValue();
            switch ( ftype ) {

            case Types.BIT:
                pst.setBoolean( 1, ((Boolean) fVec.get(i%FACTOR)).booleanValue());
                break;

            case Types. INTEGER:
                pst.setInt( 1, ((Integer) fVec.get(i%FACTOR)).intValue());
                break;

            case Types.BIGINT:
                pst.setLong( 1, ((Long) fVec.get(i%FACTOR)).longValue());
                break;

            case Types.FLOAT:
                pst.setFloat(1, ((Float) fVec.get(i%FACTOR)).floatValue());
                break;

            case Types.DOUBLE:
                pst.setDouble(1, ((Double) fVec.get(i%FACTOR)).doubleValue());
                break;

            // NUMERIC and DECIMAL share one branch because main stores samples of both types as
            // BigDecimal.
            case Types.NUMERIC:
            case Types.DECIMAL:
                BigDecimal bval = ((BigDecimal) fVec.get(i%FACTOR));
                pst.setBigDecimal( 1, bval);
                break;

            // CHAR and VARCHAR both hold String samples, including the suffixed values from
            // nonexistStr when main passes that list.
            case Types.CHAR:
            case Types.VARCHAR:
                String sval = (String) fVec.get(i%FACTOR);
                pst.setString( 1, sval);
                break;

            case Types.DATE:
                Date dtval = (Date) fVec.get( i%FACTOR);
                pst.setDate( 1, dtval);
                break;

            case Types.TIME:
                Time tmval = (Time) fVec.get( i%FACTOR);
                pst.setTime( 1, tmval);
                break;

            case Types.TIMESTAMP:
                Timestamp tsval = (Timestamp) fVec.get( i%FACTOR);
                pst.setTimestamp( 1, tsval);
                break;

            // Any other type binds nothing and leaves parameter 1 unset after clearParameters;
            // main also collects no samples for such types.
            default:
                break;
            }
            // Each execution produces a fresh result set, closed before the next iteration, so
            // only one is open on pst at a time.
            ResultSet lrs = pst.executeQuery();

            // step 4b: iterate thru result set
        	ResultSetMetaData lrsmd = lrs.getMetaData();
        	// Column count comes from this result's metadata because the queries select every
        	// column of the table.
        	int cTotal = lrsmd.getColumnCount();

        	// Fetches at most two rows and reads every column of each as a string, so the timing
        	// covers row transfer and conversion but not a full scan of a large result.
        	int pcount = 0;
        	while( lrs.next()) {
        		for( int r = 1; r <= cTotal; ++r) {
        				lrs.getString(r);
        		}
        		if (++pcount == 2)
        			break;
        	}
        	// step 5: close resources
        	 lrs.close();
        	// increment total count
        	 totalIter++;
        }
    }

    /**
     * Runs the two-parameter shapes numIter times, binding neighbouring sorted samples: low is
     * i%FACTOR and high is low+1, except that low 9 pairs with itself. For example i=23 binds
     * indices 3 and 4, and i=9 binds 9 and 9. Because main sorts each Vector, low never exceeds
     * high, so the range shapes select a narrow band and the outside shape, asking for values
     * below low and above high at once, matches no row.
     */
    public static void selectTwoParam(PreparedStatement pst, String sfname, Vector fVec, Hashtable fieldList, int numIter) throws SQLException {
        int low, high;
        low = high = 0;

        for( int i = 0; i < numIter; i++) {
            // step 4a: create result set by executing query against prepared statement
        	low = (i%FACTOR);
        	// Clamping at FACTOR-1 keeps high a valid index into a Vector of FACTOR elements.
        	if( low == (FACTOR-1))
        		high = low;
        	else
        		high = low + 1;

            // Clears both parameters from the previous iteration before the new pair is bound.
            pst.clearParameters();
            int ftype = ((Integer)fieldList.get( sfname)).intValue();
            switch ( ftype ) {

            case Types.BIT:
                pst.setBoolean( 1, ((Boolean) fVec.get( low)).booleanValue());
                pst.setBoolean( 2, ((Boolean) fVec.get( high)).booleanValue());
                break;

            case Types. INTEGER:
                pst.setInt( 1, ((Integer) fVec.get( low)).intValue());
                pst.setInt( 2, ((Integer) fVec.get( high)).intValue());
                break;

            case Types.BIGINT:
                pst.setLong( 1, ((Long) fVec.get(low)).longValue());
                pst.setLong( 2, ((Long) fVec.get(high)).longValue());
                break;

            case Types.FLOAT:
            	pst.setFloat( 1, ((Float) fVec.get(low)).floatValue());
                pst.setFloat( 2, ((Float) fVec.get(high)).floatValue());
                break;

            case Types.DOUBLE:
            	pst.setDouble( 1, ((Double) fVec.get(low)).doubleValue());
                pst.setDouble( 2, ((Double) fVec.get(high)).doubleValue());
                break;

            case Types.NUMERIC:
            case Types.DECIMAL:
                pst.setBigDecimal( 1, ((BigDecimal) fVec.get( low)));
                pst.setBigDecimal( 2, ((BigDecimal) fVec.get( high)));
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            	pst.setString( 1, (String) fVec.get( low));
            	pst.setString( 2, (String) fVec.get( high));
                break;

            case Types.DATE:
            	pst.setDate( 1, (Date) fVec.get( low));
            	pst.setDate( 2, (Date) fVec.get( high));
                break;

            case Types.TIME:
            	pst.setTime( 1, (Time) fVec.get( low));
            	pst.setTime( 2, (Time) fVec.get( high));
                break;

            case Types.TIMESTAMP:
            	pst.setTimestamp( 1, (Timestamp) fVec.get( low));
            	pst.setTimestamp( 2, (Timestamp) fVec.get( high));
                break;

            default:
                break;
            }
            ResultSet lrs = pst.executeQuery();

            // step 4b: iterate thru result set
        	ResultSetMetaData lrsmd = lrs.getMetaData();
        	int cTotal = lrsmd.getColumnCount();
        	int pcount = 0;
        	while( lrs.next()) {
        		for( int r = 1; r <= cTotal; ++r) {
                	lrs.getString(r);
        		}
        		// Same two-row limit as selectSingleParam, so wide ranges still read only two
        		// rows.
        		if (++pcount == 2)
        			break;
        	}
        	// step 5: close resources
        	 lrs.close();
        	 // increment total count
        	 totalIter++;
        }
    }

   /**
    * Runs the IN shape numIter times with the same five values each time: the five smallest
    * samples, at indices 0 to 4 of the sorted Vector, so fVec needs at least five entries. Unlike
    * the other helpers, the bound values never vary with i.
    */
   public static void selectMultiParam(PreparedStatement pst, String sfname, Vector fVec, Hashtable fieldList, int numIter) throws SQLException {
        for( int i = 0; i < numIter; i++) {
            // step 4a: create result set by executing query against prepared statement
            pst.clearParameters();
            int ftype = ((Integer)fieldList.get( sfname)).intValue();
            switch ( ftype ) {

            case Types.BIT:
                pst.setBoolean( 1, ((Boolean) fVec.get( 0)).booleanValue());
                pst.setBoolean(2, ((Boolean) fVec.get( 1)).booleanValue());
                pst.setBoolean(3, ((Boolean) fVec.get( 2)).booleanValue());
                pst.setBoolean(4, ((Boolean) fVec.get( 3)).booleanValue());
                pst.setBoolean(5, ((Boolean) fVec.get( 4)).booleanValue());
                break;

            case Types. INTEGER:
                pst.setInt( 1, ((Integer) fVec.get( 0)).intValue());
                pst.setInt(2, ((Integer) fVec.get( 1)).intValue());
                pst.setInt(3, ((Integer) fVec.get( 2)).intValue());
                pst.setInt(4, ((Integer) fVec.get( 3)).intValue());
                pst.setInt(5, ((Integer) fVec.get( 4)).intValue());
                break;

            case Types.BIGINT:
                pst.setLong( 1, ((Long) fVec.get( 0)).longValue());
                pst.setLong(2, ((Long) fVec.get( 1)).longValue());
                pst.setLong(3, ((Long) fVec.get( 2)).longValue());
                pst.setLong(4, ((Long) fVec.get( 3)).longValue());
                pst.setLong(5, ((Long) fVec.get( 4)).longValue());
                break;

            case Types.FLOAT:
                pst.setFloat(1, ((Float) fVec.get( 0)).floatValue());
                pst.setFloat(2, ((Float) fVec.get( 1)).floatValue());
                pst.setFloat(3, ((Float) fVec.get( 2)).floatValue());
                pst.setFloat(4, ((Float) fVec.get( 3)).floatValue());
                pst.setFloat(5, ((Float) fVec.get( 4)).floatValue());
                break;

            case Types.DOUBLE:
                pst.setDouble(1, ((Double) fVec.get( 0)).doubleValue());
                pst.setDouble(2, ((Double) fVec.get( 1)).doubleValue());
                pst.setDouble(3, ((Double) fVec.get( 2)).doubleValue());
                pst.setDouble(4, ((Double) fVec.get( 3)).doubleValue());
                pst.setDouble(5, ((Double) fVec.get( 4)).doubleValue());
                break;

            case Types.NUMERIC:
            case Types.DECIMAL:
                pst.setBigDecimal( 1, ((BigDecimal) fVec.get( 0)));
                pst.setBigDecimal( 2, ((BigDecimal) fVec.get( 1)));
                pst.setBigDecimal( 3, ((BigDecimal) fVec.get( 2)));
                pst.setBigDecimal( 4, ((BigDecimal) fVec.get( 3)));
                pst.setBigDecimal( 5, ((BigDecimal) fVec.get( 4)));
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            	pst.setString( 1, (String) fVec.get( 0));
            	pst.setString( 2, (String) fVec.get( 1));
            	pst.setString( 3, (String) fVec.get( 2));
            	pst.setString( 4, (String) fVec.get( 3));
            	pst.setString( 5, (String) fVec.get( 4));
                break;

            case Types.DATE:
            	pst.setDate( 1, (Date) fVec.get( 0));
            	pst.setDate( 2, (Date) fVec.get( 1));
            	pst.setDate( 3, (Date) fVec.get( 2));
            	pst.setDate( 4, (Date) fVec.get( 3));
            	pst.setDate( 5, (Date) fVec.get( 4));
                break;

            case Types.TIME:
            	pst.setTime( 1, (Time) fVec.get( 0));
            	pst.setTime( 2, (Time) fVec.get( 1));
            	pst.setTime( 3, (Time) fVec.get( 2));
            	pst.setTime( 4, (Time) fVec.get( 3));
            	pst.setTime( 5, (Time) fVec.get( 4));
                break;

            case Types.TIMESTAMP:
            	pst.setTimestamp( 1, (Timestamp) fVec.get( 0));
            	pst.setTimestamp( 2, (Timestamp) fVec.get( 1));
            	pst.setTimestamp( 3, (Timestamp) fVec.get( 2));
            	pst.setTimestamp( 4, (Timestamp) fVec.get( 3));
            	pst.setTimestamp( 5, (Timestamp) fVec.get( 4));
                break;

            default:
                break;
            }
            ResultSet lrs = pst.executeQuery();

            // step 4b: iterate thru result set
        	ResultSetMetaData lrsmd = lrs.getMetaData();
           	int cTotal = lrsmd.getColumnCount();
        	int pcount = 0;
        	while( lrs.next()) {
        		for( int r = 1; r <= cTotal; ++r) {
                	lrs.getString(r);
        		}
				// An IN list matching up to five rows still reads only two of them.
				if (++pcount == 2)
					break;
        	}
        	// step 5: close resources
        	 lrs.close();
        	 // increment total count
        	 totalIter++;
        }
    }

	/**
	 * Total executions across all helpers, read by main after timing to compute selects per
	 * second. Per column it grows by 7*numIter, plus another numIter for a CHAR or VARCHAR column;
	 * two columns, one VARCHAR, with numIter 100 give 1500.
	 */
	static int totalIter = 0;

	/**
	 * Exit codes: 1 missing parameters, 2 unparsable iteration count, 3 SQLException, 4 driver
	 * class not found, 5 any other exception such as a failed cast or a bad index.
	 */
	public static void main(String[] args) {

		// Connects as the operating-system user with an empty password to localhost; service fills
		// the port position of the URL.
		String username = System.getProperty("user.name");
		String password = "";
		String hostname = "localhost";
		String service = null;
		String dbname = null;
		String table = null;
		String field = null;
        String searchVal = null;
        String iterText = null;
        String taskDescr = null;
		String URL = null;
		Connection con = null;
		PreparedStatement pst = null;
		Statement stm = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		String sfname = "";
		String phase = "";				// must be set whenever JDBC operation is about to be tried so that
										// SQLException catch block can display it
		String parmTranslated = "";		// must be set whenever a parm is about to be translated so that
										// NumberFormatException catch block can display it
		String errorString = "";		// used when evaluating command line parms
		int numIter = 0;
		int count = 0;
		int totalRec = 0;
		int cfield = 0;
        int columnTotal = 0;
		long startTimeMillis = 0;
		long endTimeMillis = 0;
		long elapsedTimeMillis = 0;
		long sstart = 0;
		long sstop = 0;
		double sin = 0;

		// aStr holds column names and aVec their sample values, parallel by column position; both
		// are sized by the number of comma-separated names in searchVal, so the sampling query
		// must return exactly that many columns.
		String [] aStr = null;
		Vector[] aVec = null;
		// Collects every CHAR or VARCHAR sample with "zZz" appended, from all string columns
		// together, to drive an equality test with values meant to be absent.
		Vector nonexistStr = new Vector();
		// custid keys to sample: evenly spaced multiples of totalRec/FACTOR.
		int keyid[] = new int[FACTOR];
		// Maps a column name to its java.sql.Types code, filled from the first sampled row and
		// read by each helper on every iteration.
		Hashtable fieldList = new Hashtable();

		// Becomes true after the first sampled row, so fieldList and aStr are filled once while
		// sample values keep being added.
		boolean setFlag = false;

		// Get user-provided values from properties or command line
		if ((args.length != 6) && (args.length != 7)) {
			// Properties are used whenever the argument count is neither 6 nor 7, so a run with,
			// say, 5 arguments ignores all of them.
			dbname =		System.getProperty("dbname");
			service =		System.getProperty("service");
	        table =			System.getProperty("table");
	        field =			System.getProperty("field");
	        searchVal =		System.getProperty("search");
	        iterText =		System.getProperty("iterations");
	        taskDescr =		System.getProperty("taskdescr");
		} else {
	        // Positional order: dbname, service, table, field, search, iterations, then an
	        // optional task description.
	        dbname =		args[0];
			service =		args[1];
	        table =			args[2];
	        field =			args[3];
	        searchVal =		args[4];
	        iterText =		args[5];
	        if( args.length == 7) {
				taskDescr =		args[6];
	        }
		}

		errorString = "Missing parameters:";
		// Every missing value is named in one message before exit code 1; taskdescr is optional
		// and only controls whether results are printed.
		if( dbname == null || service == null ||
			table == null || field == null ||
			searchVal == null || iterText == null ) {
				if( dbname == null)
					errorString += " dbname";
				if( service == null)
					errorString += " service";
				if( table == null)
					errorString += " table";
				if( field == null)
					errorString += " field";
				if( searchVal == null)
					errorString += " search";
				if( iterText == null)
					errorString += " iterations";

				System.out.println( errorString);
				System.exit(1);
		}
		// A non-numeric iterations value exits with code 2; zero or a negative count passes and
		// makes every helper loop run no times.
		try {
			parmTranslated = "number-of-iterations";
			if( iterText != null)
				numIter =   Integer.parseInt( iterText);
		} catch (NumberFormatException e) {
			System.err.println("Unable to translate " + parmTranslated + " value");
			System.exit(2);
		}

		// Determine the number of fields in the search value list, such as: fname, lname, etc.
		StringTokenizer sfieldtoken = new StringTokenizer(searchVal);
		// hasMoreTokens first uses the default whitespace delimiters, but nextToken(",") switches
		// the tokenizer to commas for the rest of the count, so "fname,lname" gives cfield 2.
		while ( sfieldtoken.hasMoreTokens()) {
			++cfield;
			sfieldtoken.nextToken(",");
		}
		aStr = new String[cfield];
		aVec = new Vector[cfield];
		for( int i = 0; i < aVec.length; ++i) {
			aVec[i] = new Vector();
		}

		// now the action!
		try {
			// construct URL
			URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;

	        // step 1: instantiate driver
			phase = "instantiating driver";
	    	Class.forName(driver);

			// step 2: obtain a connection
			phase = "creating connection";
			con = DriverManager.getConnection(URL, username, password);

			// set to manual commit mode
			con.setAutoCommit(false);

			// Determine the total record in the table
			stm = con.createStatement();
			// The row count sets the spacing of sampled keys; if no row comes back, totalRec stays
			// 0.
			rs = stm.executeQuery("select count(*) from " + table);
			if (rs.next())
				totalRec = rs.getInt(1);
			rs.close();
			stm.close();

			// Initialize the array
			int base = totalRec/FACTOR;
			// Keys run from base to base*FACTOR: totalRec 1000 gives 100, 200, up to 1000. With
			// fewer than FACTOR rows base is 0, so every key is 0.
			for (int i = 0; i < FACTOR; i++)
				keyid[i] = base*(i+1);

			phase = "Creating prepare statement for search values";
			// searchVal goes in verbatim as the select list and the table needs a custid column;
			// each key is expected to match one row, so that every Vector ends up with FACTOR
			// values.
			pst = con.prepareStatement("select " + searchVal + " from " + table + " where custid = ?");
			for (int i = 0; i < FACTOR; i++) {
				phase = "setInt for search value";
				pst.setInt(1,keyid[i]);
				phase = "executeQuery for search value";
				rs = pst.executeQuery();
				rsmd = rs.getMetaData();
				int localType, j;
				String localName;
				columnTotal = rsmd.getColumnCount();

				// Columns are appended by position, so aVec[j-1] gains one value per matching row;
				// types outside the listed ones add nothing.
				while (rs.next()) {
					for (j = 1; j <= columnTotal; j++) {
						localName = rsmd.getColumnName(j);
						localType = rsmd.getColumnType(j);
						if (!setFlag ) {
							fieldList.put( localName, new Integer( localType));
							aStr[j-1] = localName;
						}
						// String samples also feed nonexistStr, which therefore gains one entry
						// per sampled row for each string column.
						if (localType == Types.CHAR || localType == Types.VARCHAR) {
							String sval = rs.getString(j);
							aVec[j-1].add(sval);
						   	nonexistStr.add(sval + "zZz");
						}
						else if (localType == Types.INTEGER) {
							aVec[j-1].add(new Integer(rs.getInt(j)));
						}
						else if (localType == Types.NUMERIC || localType == Types.DECIMAL) {
							aVec[j-1].add(rs.getBigDecimal(j));
						}
						else if (localType == Types.DATE)
							aVec[j-1].add(rs.getDate(j));
						else if (localType == Types.FLOAT)
							aVec[j-1].add(new Float(rs.getFloat(j)));
						else if (localType == Types.DOUBLE)
							aVec[j-1].add(new Double(rs.getDouble(j)));
						else if (localType == Types.BIGINT)
							aVec[j-1].add(new Long(rs.getLong(j)));
						else if (localType == Types.TIME)
							aVec[j-1].add(rs.getTime(j));
						else if (localType == Types.TIMESTAMP)
							aVec[j-1].add(rs.getTimestamp(j));
						else if (localType == Types.BIT)
							aVec[j-1].add(new Boolean(rs.getBoolean(j)));
					}
					setFlag = true;
				}
				rs.close();
			}
			phase = "Close pstm for search values";
			pst.close();

			// Sort the vector lists
			for( int k=0; k < aVec.length; ++k) {
				// Ascending order lets selectTwoParam keep low at most high and lets
				// selectMultiParam take the five smallest; the stored classes such as Integer,
				// BigDecimal and Date are all Comparable.
				Collections.sort(aVec[k]);
			}
			// Only indices 0 to FACTOR-1 of this list are read, so with several string columns the
			// suffixed values used are the smallest across all of them.
			Collections.sort(nonexistStr);

            // Timing starts after sampling, so it covers preparing and closing each statement as
            // well as the executions.
            startTimeMillis = System.currentTimeMillis();

            // step 3: create statement and execute query
            for( int n = 0; n < aStr.length; ++n) {
    			// aStr follows the select-list order, and the same n picks that column's samples
    			// in aVec[n].
    			sfname = aStr[n];

                // Index k decides the helper: shapes 0 to 2 take one parameter, 3 to 5 take two, 6
                // takes five, so adding or reordering shapes means changing those ranges below.
                String [] stmtText = {
                                "select * from " + table + " where " + sfname + " = ?",                  // 0. =
                                "select * from " + table + " where " + sfname + " > ?",                  // 1. >
                                "select * from " + table + " where " + sfname + " < ?",                  // 2. <
                                "select * from " + table + " where " + sfname + " > ? " + "AND " + sfname + " < ?", // 3. between Range
                                "select * from " + table + " where " + sfname + " BETWEEN ? AND ?",      // 4. BETWEEN
                                "select * from " + table + " where " + sfname + " < ? " + "AND " + sfname + " > ?", // 5. "outside" Range
                                "select * from " + table + " where " + sfname + " IN (?,?,?,?,?)"        // 6. IN (?,?,?,?,?)
                                };

                for( int k = 0; k < stmtText.length; ++k) {
                    phase = "creating prepared statement " + stmtText[k];
                    pst = con.prepareStatement(stmtText[k]);

                    if ( k <= 2 && k >= 0) {
                    	selectSingleParam( pst, sfname, aVec[n], fieldList, numIter);

                    	// Execute non-existent string test dataset
                    	int stype = ((Integer)fieldList.get( sfname)).intValue();
                        // Only the equality shape on a string column gets the extra run with
                        // nonexistStr, adding numIter more executions to totalIter.
                        if ( k == 0 && (stype == Types.CHAR || stype == Types.VARCHAR)) {
                        	selectSingleParam( pst, sfname, nonexistStr, fieldList, numIter);
                        }
                    } else if ( k <= 5 && k >= 3 ) {
                    	selectTwoParam( pst, sfname, aVec[n], fieldList, numIter);
                    } else {
                    	selectMultiParam( pst, sfname, aVec[n], fieldList, numIter);
                    }
        			phase = "close statement " + stmtText[k];
        			// Each shape gets its own prepared statement, closed before the next one is
        			// prepared.
        			pst.close();
                }
            }
            endTimeMillis = System.currentTimeMillis();
            elapsedTimeMillis = (endTimeMillis - startTimeMillis);

			phase = "closing connection";
			// Auto-commit is off and nothing is committed, but only selects ran on this
			// connection.
			con.close();
	    	if( taskDescr != null) {
				System.out.println( taskDescr);
				System.out.println( "Elapsed time in seconds: " + (elapsedTimeMillis/1000.));
				// Rate is totalIter divided by elapsed seconds; 1500 selects in 3000 ms gives 500
				// per second.
				System.out.println( "Selects per second: " + ((double)totalIter/(double)elapsedTimeMillis * 1000.));
			}
			System.exit(0);
        } catch ( SQLException ex) {
        	// phase names the last step started, so the message points at the JDBC call that
        	// failed.
        	System.err.println("Program failed while " + phase);
        	System.err.println("SQLState:   " + ex.getSQLState());
        	System.err.println("Message:    " + ex.getMessage());
        	System.err.println("Error code: " + ex.getErrorCode());
        	// A failure while closing is ignored, so exit code 3 still follows.
        	if (con != null) {
	        	try {
	        		con.close();
        		} catch (SQLException se) {
        		}
        	}
        	System.exit(3);
	    } catch( ClassNotFoundException fex) {
		    System.err.println("Unable to instantiate JDBC driver");
	        System.exit(4);
        } catch( Exception e) {
        	System.err.println("Unexpected exception received");
        	e.printStackTrace();
        	// Also catches runtime failures such as a ClassCastException when sample classes
        	// disagree with fieldList, or an index error when fewer samples were collected than
        	// FACTOR.
        	System.exit(5);
        }
	}
}
