/*
 * Runs a repeatable stored-procedure round trip against a database chosen by system properties. It
 * builds an insert, a select and a check call per table, fills one set of random values per table,
 * and then, for each requested pass, binds those values to all three calls and executes them in
 * that order. The random helpers shape values to fit column types: bounded integers, decimals cut
 * to three fraction digits, and dates near the epoch. Autocommit is off, so the work is committed
 * only after every pass succeeds; any SQL failure dumps the bound values and ends the process.
 */
package jdbc.complexsp;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Random;

/* 
** NOTE: the # of tables will determine how much available memory you will need
*/

public class ComplexSPDriver2 {
	/**
	 * Loaded by name in main before connecting; if the class cannot be found, the process exits
	 * with status 2.
	 */
	public static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	public static String username = System.getProperty("user.name");
	public static String password = "";


	// Set the number of tables and fields here
	public static int NUMTABS = 1;
	/**
	 * The statement builder gives procedure i+1 exactly (i+1)*NUMFIELDS placeholders, while each
	 * call binds twenty values; with NUMTABS at 1 and NUMFIELDS at 20 the two counts agree.
	 */
	public static int NUMFIELDS = 20;
	
	// Variables used for generating random fields
	public static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * Number of digits trimDigits keeps after the decimal point.
	 */
	public static int PRECISION = 3;

	// Date fields are limited to ten years either side of the epoch
	public static long TENYEARS = 315576000000L;

	// Width of print out for binary fields
	public static int MAXLINELEN = 50;

	// Generator for random numbers/strings
	public static Random randomGen = new Random();

	/**
	 * Truncates, without rounding, to PRECISION fraction digits by cutting the decimal string. For
	 * example, 0.123456789 gives length 11 and point index 1, and 11 - 1 = 10 > 4, so it returns
	 * substring(0, 5), which is 0.123. Values with no point are returned unchanged.
	 */
	public static BigDecimal trimDigits(BigDecimal value) {
		String decString = value.toString();
		int index = decString.indexOf(".");
		if (index < 0) {
			 return value;
		} else {
			decString = value.toString();
		}
		// The point index and the digits after it must together span more than PRECISION + 1
		// characters. A value such as 0.12 (4 - 1 = 3) is returned as is.
		if (decString.length() - decString.indexOf(".") > PRECISION + 1) {
			return new BigDecimal(decString.substring(0,decString.indexOf(".")+(PRECISION+1)));
		} else {
			return value;
		}
	}
	
	/**
	 * Picks each character independently from ALPHABET by concatenation; a len of 0 yields an
	 * empty string.
	 */
	public static String randomString(int len) {
		String result = "";
		int idx = 0;
		for (int i=0; i<len; i++) {
			idx = randomGen.nextInt(ALPHABET.length());
			result += ALPHABET.substring(idx,idx+1);
		}
		return result;
	}

	/**
	 * nextInt(256) gives 0..255, and subtracting 128 maps that onto the full byte range: 0 becomes
	 * -128 and 255 becomes 127.
	 */
	public static byte randomTiny() {
		return (byte) ((randomGen.nextInt(256))-128);
	}
	
	/**
	 * The same shift over 65536 values covers every short: 0 becomes -32768 and 65535 becomes
	 * 32767.
	 */
	public static short randomSmall() {
		return (short) ((randomGen.nextInt(65536))-32768);
	}
	
	public static int randomInt() {
		return randomGen.nextInt();
	}

	public static BigDecimal randomDecimal() {
		// new BigDecimal(double) keeps the exact binary expansion of a value in [0, 1), which runs
		// to dozens of digits, so trimDigits cuts it to a short fixed-precision decimal.
		return trimDigits(new BigDecimal (randomGen.nextDouble ()));
	}

	public static BigDecimal randomNumeric() {
		return trimDigits(new BigDecimal(randomGen.nextDouble()));
	}

	public static float randomFloat() {
		return randomGen.nextFloat();
	}

	public static double randomDouble() {
		// A float in [0, 1) widened to double, so the stored value has only float precision.
		return (double) randomGen.nextFloat();
	}

	/**
	 * Returns a new array of len random bytes; main relies on this to replace the arrays it
	 * preallocated.
	 */
	public static byte[] randomBytes(int len) {
		byte[] randStr = new byte[len];
		randomGen.nextBytes(randStr);
		return randStr;
	}

	public static Date randomDate() {
		// Java's remainder keeps the sign of nextLong, so the offset lies strictly between
		// -TENYEARS and +TENYEARS milliseconds. TENYEARS is 3652.5 days of 86,400,000 ms each.
		return new Date(randomGen.nextLong() % TENYEARS);
	}

	public static Time randomTime() {
		// The offset is not bounded, so the time may come from any instant a long can express.
		return new Time (randomGen.nextLong());
	}

	public static Timestamp randomTimestamp() {
		// Bounded like randomDate, within ten years either side of the epoch.
		return new Timestamp (randomGen.nextLong() % TENYEARS);
	}

	public static boolean randomBoolean() {
		// nextInt() % 2 yields -1, 0 or 1; only 0 maps to false, so odd values of either sign give
		// true.
		return (randomGen.nextInt() % 2) == 0 ? false : true;
	}

	/**
	 * Prints the bytes as signed decimals, five characters per entry, starting a new line once the
	 * text passes MAXLINELEN. An empty array prints nothing, not even the prefix.
	 */
	public static void printBytes(String linePrefix, byte[] bytesToPrint) {
		String printStr = linePrefix;
		String t = null;

		for (int i=0; i<bytesToPrint.length; i++) {	
			// Left-padding with five spaces and keeping the last four characters right-aligns each
			// value. For example, -128 stays "-128" and 5 becomes "   5".
			t = "     "+bytesToPrint[i];
			printStr += t.substring(t.length()-4)+" ";
			// The line is flushed at the last byte as well, so a partial final line is not lost.
			// With the prefix "Parameter 17 : " (15 characters), the first line flushes after 8
			// bytes (15 + 40 = 55).
			if (printStr.length() > MAXLINELEN || i == bytesToPrint.length-1)  {
				System.out.println(printStr);
				// Later lines carry no prefix, and each holds 11 entries, because 10 entries make
				// exactly 50 characters, which does not exceed the limit.
				printStr = "";
			} 
		}	
	}

	/**
	 * Reads dbname, service and numcalls from system properties, connects, prepares the calls,
	 * generates values and runs numCalls passes. It exits with status 1 on bad settings or SQL
	 * errors.
	 */
	public static void main(String[] args) {
		String dbname = null;
		String service = null;
		String numCallsText = null;
		int numCalls = 0;
		Connection con = null;
		ResultSet rs = null;
		String URL = null;
		String insQueryString = null;
		String selQueryString = null;
		String chkQueryString = null;
		String stmtType = null;

		// Create an array of callable statements, one for each set of tables
		CallableStatement[] insCst = new CallableStatement[NUMTABS];
		CallableStatement[] selCst = new CallableStatement[NUMTABS];
		CallableStatement[] chkCst = new CallableStatement[NUMTABS];

		// Define an array of variables to hold the values for each field
		String[] testShortChar = new String[NUMTABS];
		String[] testLongChar = new String[NUMTABS];
		String[] testShortVChar = new String[NUMTABS];
		String[] testLongVChar = new String[NUMTABS];
		byte[] testTinyInt = new byte[NUMTABS];
		short[] testSmallInt = new short[NUMTABS];
		int[] testInt = new int[NUMTABS];
		BigDecimal[] testNumeric = new BigDecimal[NUMTABS];
		BigDecimal[] testDecimal = new BigDecimal[NUMTABS];
		float[] testReal = new float[NUMTABS];
		double[] testDouble = new double[NUMTABS];
		double[] testFloat = new double[NUMTABS];
		Date[] testDate = new Date[NUMTABS];
		Time [] testTime = new Time [NUMTABS];
		Timestamp [] testTimestamp = new Timestamp [NUMTABS];
		boolean[] testBit = new boolean[NUMTABS];
		byte[][] testSmallBinary = new byte[NUMTABS][8];
		byte[][] testLargeBinary = new byte[NUMTABS][1250];
		byte[][] testSmallVBinary = new byte[NUMTABS][256];
		byte[][] testLargeVBinary = new byte[NUMTABS][1750];

		try {
			
			// Get database name, service, and number of procedure calls from
			// system properties
			dbname = System.getProperty("dbname", "");
			service = System.getProperty("service", "");
			// numcalls defaults to 10 when the property is absent.
			numCallsText = System.getProperty("numcalls", "10");

			// Both properties are needed to build the URL, so an empty value for either stops the
			// program with status 1.
			if (dbname.equals("") || service.equals("")) {
				System.out.println("Database name and/or service not specified");
				System.exit(1);
			}

			try {
				numCalls = Integer.parseInt(numCallsText);
				// Zero or negative counts are rejected the same way as non-numeric text.
				if (numCalls <= 0) {
					System.out.println("Illegal number of procedure calls");
					System.exit(1);
				}
			} catch (NumberFormatException nfe) {
				System.out.println("Illegal number of procedure calls: '"+numCallsText+"'");
				System.exit(1);
			}

			try {
				// If this succeeds the input is a port #
				Integer.parseInt(service);
				// A numeric service is used as the port. Otherwise, port -1 is placed in the URL
				// and the text is passed as serviceName.
				URL = "jdbc:datadirect:openedge://localhost:"+service+
				  ";databaseName="+dbname;
			} catch (NumberFormatException nfe) {
				// Input is not a port #: treat as a service name
				URL = "jdbc:datadirect:openedge://localhost:-1"+
				  ";databaseName="+dbname+
				  ";serviceName="+service;
			}

			// Set up connection to database
			Class.forName(driver);
			con = DriverManager.getConnection(URL, username, password);
			// With autocommit off, nothing is committed until the single commit after all passes.
			con.setAutoCommit(false);

			// Prepare the call statements with question marks for the parameters
			for (int i=0; i<NUMTABS; i++) {
				// JDBC call escape syntax; procedure names are numbered from 1, so table index 0
				// calls insertdata1.
				insQueryString = "{call insertdata"+(i+1) +"(";
				selQueryString = "{call selectdata"+(i+1) +"(";
				chkQueryString = "{call checkdata"+(i+1) +"(";

				// Emits one fewer "?, " than the total so that the closing "?)}" supplies the last
				// placeholder. For i = 0, this gives 19 + 1 = 20 placeholders.
				for (int j=0; j<(((i+1)*NUMFIELDS)-1); j++) {
					insQueryString += "?, ";
					selQueryString += "?, ";
					chkQueryString += "?, ";
				}

				insQueryString += "?)}";
				selQueryString += "?)}";
				chkQueryString += "?)}";

				// Create and define insert callable statement
				insCst[i] = con.prepareCall(insQueryString);

				// Create and define select callable statement 
				selCst[i] = con.prepareCall(selQueryString);

				// Create and define check callable statement
				chkCst[i] = con.prepareCall(chkQueryString);			
			}

			// Generate values for each parameter
			for (int i=0; i<NUMTABS; i++) {
				// Assign random values to each field
				testShortChar[i] = randomString(20);
				testLongChar[i] = randomString(1000);
				testShortVChar[i] = randomString(50);
				testLongVChar[i] = randomString(1500);
				testTinyInt[i] = randomTiny();
				testSmallInt[i] = randomSmall();
				testInt[i] = randomInt();
				testNumeric[i] = randomNumeric();
				testDecimal[i] = randomDecimal();
				testReal[i] = randomFloat();
				testDouble[i] = randomDouble();
				testFloat[i] = randomDouble();
				testDate[i] = randomDate();
				testTime[i] = randomTime();
				testTimestamp[i] = randomTimestamp();
				testBit[i] = randomBoolean();
				testSmallBinary[i] = randomBytes(8);
				testLargeBinary[i] = randomBytes(1250);
				testSmallVBinary[i] = randomBytes(256);
				testLargeVBinary[i] = randomBytes(1750);				
			}


			// The random values were drawn once above, so every pass binds identical data to the
			// same procedures.
			for (int i=0; i<numCalls; i++) {

				// All tables are bound before any call runs; the execution loop below only
				// executes.
				for (int j=0; j<NUMTABS;j++) {

					// Bind parameters
					// INSERT TABLE
					insCst[j].setString(j*NUMTABS+1, testShortChar[j]);
					insCst[j].setString(j*NUMTABS+2, testLongChar[j]);
					insCst[j].setString(j*NUMTABS+3, testShortVChar[j]);
					insCst[j].setString(j*NUMTABS+4, testLongVChar[j]);
					// The byte and short values widen to int for setInt.
					insCst[j].setInt(j*NUMTABS+5, testTinyInt[j]);
					insCst[j].setInt(j*NUMTABS+6, testSmallInt[j]);
					insCst[j].setInt(j*NUMTABS+7, testInt[j]);
					insCst[j].setBigDecimal(j*NUMTABS+8, testNumeric[j]);
					insCst[j].setBigDecimal(j*NUMTABS+9, testDecimal[j]);
					insCst[j].setFloat(j*NUMTABS+10, testReal[j]);
					insCst[j].setDouble(j*NUMTABS+11, testDouble[j]);
					insCst[j].setDouble(j*NUMTABS+12, testFloat[j]);
					insCst[j].setDate(j*NUMTABS+13, testDate[j]);
					insCst[j].setTime(j*NUMTABS+14, testTime[j]);
					insCst[j].setTimestamp(j*NUMTABS+15, testTimestamp[j]);
					insCst[j].setBoolean(j*NUMTABS+16, testBit[j]);
					insCst[j].setBytes(j*NUMTABS+17, testSmallBinary[j]);
					insCst[j].setBytes(j*NUMTABS+18, testLargeBinary[j]);
					insCst[j].setBytes(j*NUMTABS+19, testSmallVBinary[j]);
					insCst[j].setBytes(j*NUMTABS+20, testLargeVBinary[j]);

					// SELECT TABLE		
					// Bind test parameters and registers types of OUTPUT parameters
					selCst[j].setString(j*NUMTABS+1, testShortChar[j]);
					// Registering the same index as output makes each parameter INOUT. The
					// returned values are never read here.
					selCst[j].registerOutParameter(1, java.sql.Types.CHAR);

					selCst[j].setString(j*NUMTABS+2, testLongChar[j]);
					selCst[j].registerOutParameter(2, java.sql.Types.VARCHAR);

					selCst[j].setString(j*NUMTABS+3, testShortVChar[j]);
					selCst[j].registerOutParameter(3, java.sql.Types.CHAR);

					selCst[j].setString(j*NUMTABS+4, testLongVChar[j]);
					selCst[j].registerOutParameter(4, java.sql.Types.VARCHAR);

					selCst[j].setInt(j*NUMTABS+5, testTinyInt[j]);
					selCst[j].registerOutParameter(5, java.sql.Types.TINYINT);

					selCst[j].setInt(j*NUMTABS+6, testSmallInt[j]);
					selCst[j].registerOutParameter(6, java.sql.Types.SMALLINT);

					selCst[j].setInt(j*NUMTABS+7, testInt[j]);
					selCst[j].registerOutParameter(7, java.sql.Types.INTEGER);

					selCst[j].setBigDecimal(j*NUMTABS+8, testNumeric[j]);
					selCst[j].registerOutParameter(8, java.sql.Types.NUMERIC);

					selCst[j].setBigDecimal(j*NUMTABS+9, testDecimal[j]);
					selCst[j].registerOutParameter(9, java.sql.Types.DECIMAL);

					selCst[j].setFloat(j*NUMTABS+10, testReal[j]);
					selCst[j].registerOutParameter(10, java.sql.Types.REAL);

					selCst[j].setDouble(j*NUMTABS+11, testDouble[j]);
					selCst[j].registerOutParameter(11, java.sql.Types.DOUBLE);

					selCst[j].setDouble(j*NUMTABS+12, testFloat[j]);
					selCst[j].registerOutParameter(12, java.sql.Types.FLOAT);

					selCst[j].setDate(j*NUMTABS+13, testDate[j]);
					selCst[j].registerOutParameter(13, java.sql.Types.DATE);

					selCst[j].setTime(j*NUMTABS+14, testTime[j]);
					selCst[j].registerOutParameter(14, java.sql.Types.TIME);

					selCst[j].setTimestamp(j*NUMTABS+15, testTimestamp[j]);
					selCst[j].registerOutParameter(15, java.sql.Types.TIMESTAMP);

					selCst[j].setBoolean(j*NUMTABS+16, testBit[j]);
					selCst[j].registerOutParameter(16, java.sql.Types.BIT);

					selCst[j].setBytes(j*NUMTABS+17, testSmallBinary[j]);
					selCst[j].registerOutParameter(17, java.sql.Types.BINARY);

					selCst[j].setBytes(j*NUMTABS+18, testLargeBinary[j]);
					selCst[j].registerOutParameter(18, java.sql.Types.BINARY);

					selCst[j].setBytes(j*NUMTABS+19, testSmallVBinary[j]);
					selCst[j].registerOutParameter(19, java.sql.Types.VARBINARY);

					selCst[j].setBytes(j*NUMTABS+20, testLargeVBinary[j]);
					selCst[j].registerOutParameter(20, java.sql.Types.VARBINARY);

					// CHECK TABLE
					// Bind test parameters and registers types of OUTPUT parameters
					chkCst[j].setString(j*NUMTABS+1, testShortChar[j]);
					chkCst[j].registerOutParameter(1, java.sql.Types.CHAR);

					chkCst[j].setString(j*NUMTABS+2, testLongChar[j]);
					chkCst[j].registerOutParameter(2, java.sql.Types.VARCHAR);

					chkCst[j].setString(j*NUMTABS+3, testShortVChar[j]);
					chkCst[j].registerOutParameter(3, java.sql.Types.CHAR);

					chkCst[j].setString(j*NUMTABS+4, testLongVChar[j]);
					chkCst[j].registerOutParameter(4, java.sql.Types.VARCHAR);

					chkCst[j].setInt(j*NUMTABS+5, testTinyInt[j]);
					chkCst[j].registerOutParameter(5, java.sql.Types.TINYINT);

					chkCst[j].setInt(j*NUMTABS+6, testSmallInt[j]);
					chkCst[j].registerOutParameter(6, java.sql.Types.SMALLINT);

					chkCst[j].setInt(j*NUMTABS+7, testInt[j]);
					chkCst[j].registerOutParameter(7, java.sql.Types.INTEGER);

					chkCst[j].setBigDecimal(j*NUMTABS+8, testNumeric[j]);
					chkCst[j].registerOutParameter(8, java.sql.Types.NUMERIC);

					chkCst[j].setBigDecimal(j*NUMTABS+9, testDecimal[j]);
					chkCst[j].registerOutParameter(9, java.sql.Types.DECIMAL);

					chkCst[j].setFloat(j*NUMTABS+10, testReal[j]);
					chkCst[j].registerOutParameter(10, java.sql.Types.REAL);

					chkCst[j].setDouble(j*NUMTABS+11, testDouble[j]);
					chkCst[j].registerOutParameter(11, java.sql.Types.DOUBLE);

					chkCst[j].setDouble(j*NUMTABS+12, testFloat[j]);
					chkCst[j].registerOutParameter(12, java.sql.Types.FLOAT);

					chkCst[j].setDate(j*NUMTABS+13, testDate[j]);
					chkCst[j].registerOutParameter(13, java.sql.Types.DATE);

					chkCst[j].setTime(j*NUMTABS+14, testTime[j]);
					chkCst[j].registerOutParameter(14, java.sql.Types.TIME);

					chkCst[j].setTimestamp(j*NUMTABS+15, testTimestamp[j]);
					chkCst[j].registerOutParameter(15, java.sql.Types.TIMESTAMP);

					chkCst[j].setBoolean(j*NUMTABS+16, testBit[j]);
					chkCst[j].registerOutParameter(16, java.sql.Types.BIT);

					chkCst[j].setBytes(j*NUMTABS+17, testSmallBinary[j]);
					chkCst[j].registerOutParameter(17, java.sql.Types.BINARY);

					chkCst[j].setBytes(j*NUMTABS+18, testLargeBinary[j]);
					chkCst[j].registerOutParameter(18, java.sql.Types.BINARY);

					chkCst[j].setBytes(j*NUMTABS+19, testSmallVBinary[j]);
					chkCst[j].registerOutParameter(19, java.sql.Types.VARBINARY);

					chkCst[j].setBytes(j*NUMTABS+20, testLargeVBinary[j]);
					chkCst[j].registerOutParameter(20, java.sql.Types.VARBINARY);
				}

				// For each table, insert runs before select and check. stmtType records the
				// current stage so the handler can name the call that failed.
				for (int j=0; j<NUMTABS; j++) {
					try {
						stmtType = "insert";
						System.out.println("Calling "+ stmtType +" procedure "+(j+1)+" pass "+(i+1));
						insCst[j].executeUpdate();

						stmtType = "select";
						System.out.println("Calling "+ stmtType +" procedure "+(j+1)+" pass "+(i+1));
						// Select and check run through executeUpdate as well; the out-parameter
						// results are not fetched.
						selCst[j].executeUpdate();

						stmtType = "check";
						System.out.println("Calling "+ stmtType +" procedure "+(j+1)+" pass "+(i+1));
						chkCst[j].executeUpdate();
					} catch (SQLException se) {
						System.out.println("Call to "+ stmtType +" procedure "+(j+1)+" failed - parameters:");
						System.out.println();

						// Dumps the values of every table up to and including the failing one,
						// numbered k*NUMFIELDS + n. For example, table k = 1 prints parameters 21
						// to 40.
						for (int k=0; k<j+1; k++) {
							System.out.println("Parameter "+(k*NUMFIELDS+1)+": "+testShortChar[k]);
							System.out.println();
							System.out.println("Parameter "+(k*NUMFIELDS+2)+": "+testLongChar[k]);
							System.out.println();
							System.out.println("Parameter "+(k*NUMFIELDS+3)+": "+testShortVChar[k]);
							System.out.println();
							System.out.println("Parameter "+(k*NUMFIELDS+4)+": "+testLongVChar[k]);
							System.out.println();
							System.out.println("Parameter "+(k*NUMFIELDS+5)+": "+testTinyInt[k]);
							System.out.println("Parameter "+(k*NUMFIELDS+6)+": "+testSmallInt[k]);
							System.out.println("Parameter "+(k*NUMFIELDS+7)+": "+testInt[k]);
							System.out.println("Parameter "+(k*NUMFIELDS+8)+": "+testNumeric[k].toString());
							System.out.println("Parameter "+(k*NUMFIELDS+9)+": "+testDecimal[k].toString());
							System.out.println("Parameter "+(k*NUMFIELDS+10)+": "+testReal[k]);
							System.out.println("Parameter "+(k*NUMFIELDS+11)+": "+testDouble[k]);
							System.out.println("Parameter "+(k*NUMFIELDS+12)+": "+testFloat[k]);
							System.out.println("Parameter "+(k*NUMFIELDS+13)+": "+testDate[k].toString());
							System.out.println("Parameter "+(k*NUMFIELDS+14)+": "+testTime[k].toString());
							System.out.println("Parameter "+(k*NUMFIELDS+15)+": "+testTimestamp[k].toString());
							System.out.println("Parameter "+(k*NUMFIELDS+16)+": "+testBit[k]);
							System.out.println();
							// Binary values go through printBytes so long arrays wrap across
							// lines.
							printBytes("Parameter "+(k*NUMFIELDS+17)+" : ",testSmallBinary[k]);
							System.out.println();
							printBytes("Parameter "+(k*NUMFIELDS+18)+" : ",testLargeBinary[k]);
							System.out.println();
							printBytes("Parameter "+(k*NUMFIELDS+19)+" : ",testSmallVBinary[k]);
							System.out.println();
							printBytes("Parameter "+(k*NUMFIELDS+20)+" : ",testLargeVBinary[k]);
							System.out.println();
						}
						// Rethrowing skips the remaining tables and passes. The outer handler then
						// exits before the commit is reached.
						throw se;
					}
				}
			}
			// Statements are closed before the commit, and this code is reached only if every pass
			// completed.
			for (int i=0; i<NUMTABS; i++) {
				insCst[i].close();
				selCst[i].close();
				chkCst[i].close();
			}
			con.commit();
			con.close();
		} catch (SQLException ex) {
			// Reports the standard SQLState, the message and the vendor error code before the
			// stack trace.
			System.out.println("SQL Exception caught");
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());
			// Print stack trace
			ex.printStackTrace();
			// Exits without committing, so this run's inserts are not committed by this code.
			System.exit(1);
		} catch (ClassNotFoundException cnfe) {
			System.out.println("Unable to instantiate driver");
			// Exit status 2 sets a missing driver class apart from SQL and configuration failures.
			System.exit(2);
		}
	}
}
