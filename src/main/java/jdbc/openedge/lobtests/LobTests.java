/*
 * Runs JDBC checks that store BLOB and CLOB data from files under Input into tables PUB.TEST1 to
 * PUB.TEST7 through per-user connections from HelperUtil.userConnection, then read the data back
 * and compare it with the same files through Lob. Annotated testCase methods return a TESTRESULT
 * and mostly delegate to a helperTestCase method. That helper clears its table with cleanup,
 * inserts, and then verifies with verifyResultSet, readResultSetInSpecifiedOrder or one of the
 * verifyResultForAllUsers variants. Rows are tied to files by intcol: a row written from
 * blobFiles[i] and clobFiles[i] carries intcol i, and the readers use that value to pick the
 * expected file. The threaded cases start LobThreadedTests workers that call writeSpecificRows or
 * readSpecificRows and report through addThreadResult into hashThrResults, which
 * printThrTestResult summarizes once every worker has been joined.
 */
package jdbc.openedge.lobtests;

import static jdbc.openedge.common.HelperUtil.userConnection;
import static jdbc.openedge.common.Logging.logError;
import static jdbc.openedge.common.Logging.logException;
import static jdbc.openedge.common.Logging.logInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import jdbc.openedge.common.HelperUtil;
import jdbc.openedge.common.HelperUtil.QUERYTYPE;
import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.TestAnnotation;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.common.Logging;
import jdbc.openedge.common.ReaderInputStream;
import jdbc.openedge.common.SQLQuery;
import jdbc.openedge.lobtests.Lob.LENGTH;
import jdbc.openedge.lobtests.Lob.LOBTYPE;
import jdbc.openedge.lobtests.Lob.ROW;
import jdbc.openedge.lobtests.Lob.TOP;

/**
 * Test Class to cover LOB Test cases
 * 
 * Test-suite for BLOB/CLOB inserts and reads through per-user connections. Most cases index
 * blobFiles and clobFiles from 0 to 19, so each directory must hold at least 20 matching files, or
 * the lookups throw ArrayIndexOutOfBoundsException.
 */
public class LobTests {

	/**
	 * Maps a thread name to that thread's result; printThrTestResult reads it.
	 * A Hashtable is synchronized, so it can take results from several threads. Its iteration
	 * order is not defined, which is why the keys are sorted before printing.
	 */
	private Hashtable<String, TESTRESULT> hashThrResults = new Hashtable<>();

	/**
	 * Upper bound of the row loop in writeSpecificRows. Its filters assume indexes 0 to 19: LAST
	 * inserts only index 19 and BOTTOM with TOP.FIVE starts at 15, so changing this value without
	 * those constants shifts which rows each filter picks.
	 */
	private static final int totalRows = 20;
	/**
	 * QUERIES
	 **/
	private String insQuery = "INSERT INTO PUB.TEST2(intcol, blobcol, clobcol, lvarbincol, lvarcharcol) values (?, ?, ?, ?, ?)";
	/**
	 * Selects every column of PUB.TEST2 in table order. verifyResultSet walks these columns by
	 * type name, so if lvarbincol or lvarcharcol report the type lvarbinary or lvarchar it returns
	 * UNRESOLVED, which readRows turns into FAIL. readResultSetInSpecifiedOrder reads only
	 * positions 1 to 3 and is not affected.
	 */
	private String selQuery = "SELECT * FROM PUB.TEST2";
	/**
	 * No statement text in this class inserts into PUB.TEST1. The cases that read it need rows
	 * already present whose intcol lies inside the file arrays and whose LOBs equal the files at
	 * that index, because rows copied from it are later compared with the files by intcol.
	 */
	private String selQueryTest1 = "SELECT * FROM PUB.TEST1";
	/**
	 * The first column is the row's tenantname_tbl value. verifyResultSet compares it with the
	 * user's name only when it is handed a user, which helperTestCase11 does.
	 */
	private String selTenantQuery = "SELECT tenantname_tbl(PUB.TEST1), intcol, blobcol, clobcol FROM PUB.TEST1";
	/**
	 * Loaded once when the class initializes. preTestCase1 runs the CREATE, DROP, GRANT and ALTER
	 * entries and preTestCase2 runs the INSERT and SUPERTENINSERT entries; both methods pass over
	 * any other query type in the list.
	 */
	private static ArrayList<SQLQuery> preSqlQueries = HelperUtil
	    .getPreSqlQueries();
	private static ArrayList<SQLQuery> postSqlQueries = HelperUtil
	    .getPostSqlQueries();

	/**
	 * A relative path resolved against the process working directory, so the suite has to be
	 * started from the directory that holds Input.
	 */
	static File inputDir = new File("Input");
	/**
	 * Matches names starting with clob in any letter case, such as CLOB01.txt or clob_a.dat. Only
	 * the prefix is tested; the extension plays no part.
	 */
	static FilenameFilter clobfilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return (name.toLowerCase().startsWith("clob"));
		}
	};

	/**
	 * The same prefix rule for blob. The two prefixes differ in their first letter, so no file can
	 * land in both arrays.
	 */
	static FilenameFilter blobfilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return (name.toLowerCase().startsWith("blob"));
		}
	};

	/**
	 * Order of listFiles is not guaranteed by the platform, so index-to-file pairing depends on
	 * the listing being stable between write and read; null here if Input is missing.
	 * listFiles returns null if the directory is missing or unreadable, which makes every later
	 * index into these arrays throw NullPointerException. Entries at the same index are paired as
	 * one row's BLOB and CLOB, so the two listings must line up by position.
	 * These run during static initialization and depend on inputDir, clobfilter and blobfilter
	 * being declared and initialized before this line. listFiles returns null if the directory is
	 * missing, and indexing the array later then throws.
	 * Files come from the inputDir listing filtered by clobfilter; listFiles gives no fixed order,
	 * so the CLOB file at an index is not guaranteed to match the same-index BLOB file.
	 */
	private static File[] clobFiles = inputDir.listFiles(clobfilter); // contains text files to be inserted inside clob field
	/**
	 * Filled once during class initialization, after clobFiles, and only read afterwards, so the
	 * worker threads of the threaded cases share it.
	 */
	private static File[] blobFiles = inputDir.listFiles(blobfilter); //contains binary files to be inserted inside blob field

	/**
	 * Sets FINE logging into HelperUtil's log file and lets HelperUtil collect the annotated test
	 * methods of this instance. Any exception there is only logged, so the object is still built.
	 */
	public LobTests() {
		try {
			Logging.setLog(Level.FINE, HelperUtil.getLogFileName());
			HelperUtil.getTestCaseMethods(this);
		} catch (Exception e) {
			Logging.logException(e);
		}
	}

	/**
	 * HelperUtil.init receives the command-line arguments before the constructor runs, and the
	 * constructor already asks HelperUtil for the log file name.
	 */
	public static void main(String[] args) {
		HelperUtil.init(args);
		new LobTests().run();
	}

	/**
	 * Keys are thread names, so a later thread with the same name replaces the earlier result.
	 * testCase12a and testCase12b use the same six names, so after 12b runs the table holds six
	 * entries, all from 12b.
	 */
	public void addThreadResult(String threadName, TESTRESULT result) {
		synchronized (hashThrResults) {
			hashThrResults.put(threadName, result);
		}
	}

	/**
	 * Most helpers call this before inserting, so their case starts from an emptied table.
	 * HelperUtil decides which connection executes the DELETE.
	 */
	public void cleanup(String query) {
		HelperUtil.cleanup(query);
	}

	public void run() {
		HelperUtil.run(this);
	}

	/**
	 * Runs query on the user's connection and checks every returned row with verifyResultSet,
	 * without the tenant-name check. Any result other than PASS, including UNRESOLVED, becomes
	 * FAIL, and so does any exception caught here.
	 */
	private TESTRESULT readRows(USER user, String query) {
		TESTRESULT result = TESTRESULT.PASS;
		try {
			Connection userCon = HelperUtil.userConnection.get(user);
			PreparedStatement pstmt = userCon.prepareStatement(query);
			ResultSet resultSet = pstmt.executeQuery();
			TESTRESULT tempResult = verifyResultSet(resultSet);
			if (tempResult != TESTRESULT.PASS)
				result = TESTRESULT.FAIL; // Test Failed
		} catch (Exception e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		}
		return result;
	}

	/**
	 * Leaves top null. ALL, ODD, EVEN and LAST do not consult top, while BOTTOM with a null top
	 * reads every row from the end.
	 */
	private TESTRESULT readSpecificRows(USER user, String query, ROW row) {
		return readSpecificRows(user, query, row, null);
	}

	/**
	 * The statement uses JDBC's default result-set type. The threaded read workers pass ROW.ALL,
	 * which only moves forward with next().
	 */
	private TESTRESULT readSpecificRows(USER user, String query, ROW row,
	    TOP top) {
		TESTRESULT result = TESTRESULT.PASS;
		try {
			Connection userCon = HelperUtil.userConnection.get(user);
			PreparedStatement pstmt = userCon.prepareStatement(query);
			ResultSet resultSet = pstmt.executeQuery();

			TESTRESULT tempResult = readResultSetInSpecifiedOrder(resultSet, user,
			    row, top);
			if (tempResult != TESTRESULT.PASS)
				result = TESTRESULT.FAIL; // Test Failed
		} catch (Exception e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		}
		return result;
	}

	/**
	 * Overload with a null top; helperTestCase9 uses it for its EVEN, ODD and LAST passes.
	 */
	private TESTRESULT readResultSetInSpecifiedOrder(ResultSet resultSet,
	    USER user, ROW row) {
		return readResultSetInSpecifiedOrder(resultSet, user, row, null);
	}

	/**
	 * Walks resultSet forward from its current position for ALL, ODD, EVEN and TOP, or backward
	 * from the end for LAST and BOTTOM. For each visited row it checks column 2 as BLOB and column
	 * 3 as CLOB against the files at the index held in column 1. A mismatch is dumped and sets
	 * FAIL while the walk continues; an exception ends the walk with FAIL. Forward passes start
	 * wherever the cursor was left, so a caller reusing a result set has to call beforeFirst
	 * first, or it gets only the rows after the previous stop.
	 */
	private TESTRESULT readResultSetInSpecifiedOrder(ResultSet resultSet,
	    USER user, ROW row, TOP top) {

		TESTRESULT result = TESTRESULT.PASS;
		// Counts the rows visited, including the rows that ODD and EVEN skip. It drives both the
		// stop conditions and the final emptiness check.
		int count = 0;
		try {
			if (row == ROW.LAST || row == ROW.BOTTOM) {
				// Moving past the last row makes the first previous() land on the last row,
				// whatever position an earlier pass left. Backward passes therefore ignore any
				// beforeFirst the caller made.
				resultSet.afterLast(); // Explicitly call resultSet.afterLast()
				while (resultSet.previous()) {
					int index = resultSet.getInt(1);
					Lob blob = new Lob(resultSet.getBlob(2));
					TESTRESULT resultTemp = blob.verifyBlobReadWrite(blobFiles[index]);
					if (resultTemp != TESTRESULT.PASS) {
						dumpResult(blobFiles[index], blob);
						result = TESTRESULT.FAIL;
					}

					Lob clob = new Lob(resultSet.getClob(3));
					resultTemp = clob.verifyClobReadWrite(clobFiles[index]);
					if (resultTemp != TESTRESULT.PASS) {
						dumpResult(clobFiles[index], clob);
						result = TESTRESULT.FAIL;
					}
					// LAST stops after verifying the final row, so exactly one row is checked when
					// the set is not empty.
					if (row == ROW.LAST) {
						count++;
						break;
					}
					else if (row == ROW.BOTTOM) {
						// The break comes before the increment. FIVE stops after the row seen at
						// count 4, the fifth from the end, and TEN after the tenth; ONE increments
						// and then stops after the first. With a null or any other top nothing
						// matches and the walk goes on up to the first row. Example: 20 rows with
						// TOP.FIVE verify rows 20, 19, 18, 17 and 16 and leave the cursor on row
						// 16.
						if ((top == TOP.FIVE) && (count == 4)) {
							break;
						}
						else if ((top == TOP.TEN) && (count == 9)) {
							break;
						}
						else if ((top == TOP.ONE)) {
							count++;
							break;
						}
					}
					count++;
				}
			}
			else {
				// Forward path. next() starts from the current cursor, so a cursor left after the
				// last row yields no rows; count then stays 0 and the final check reports FAIL.
				while (resultSet.next()) {
					// ODD and EVEN select by position in the result, not by intcol. EVEN verifies
					// positions 0, 2, 4 and so on, and ODD positions 1, 3, 5, counted from where
					// the pass began.
					switch (row) {
						case ODD:
							// Incrementing before continue keeps the parity of count in step with
							// the row position.
							if (count % 2 == 0) { // Skip all the even data
								count++; // Skipped row still counted
								continue;
							}
							break;
						case EVEN:
							if (count % 2 == 1) { // Skip all the odd data
								count++; // Skipped row still counted
								continue;
							}
							break;
						default:
							break;
					}
					// Column 1 must be intcol, because its value indexes the file arrays directly.
					// A value outside 0 to length minus one throws, and the catch turns that into
					// FAIL.
					int index = resultSet.getInt(1);
					Lob blob = new Lob(resultSet.getBlob(2));
					TESTRESULT resultTemp = blob.verifyBlobReadWrite(blobFiles[index]);
					if (resultTemp != TESTRESULT.PASS) {
						dumpResult(blobFiles[index], blob);
						result = TESTRESULT.FAIL;
					}

					Lob clob = new Lob(resultSet.getClob(3));
					resultTemp = clob.verifyClobReadWrite(clobFiles[index]);
					if (resultTemp != TESTRESULT.PASS) {
						dumpResult(clobFiles[index], clob);
						result = TESTRESULT.FAIL;
					}
					// The same stopping rule as on the backward path: FIVE checks five rows, TEN
					// ten and ONE one, while a null top reads to the end. Example: on a fresh
					// 20-row set TOP.TEN checks rows 1 to 10 and leaves the cursor on row 10.
					if (row == ROW.TOP) {
						if ((top == TOP.FIVE) && (count == 4)) {
							break;
						}
						else if ((top == TOP.TEN) && (count == 9)) {
							break;
						}
						else if ((top == TOP.ONE)) {
							count++;
							break;
						}
					}
					count++;
				}
			}
		} catch (Exception e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		}

		// Rows skipped by ODD still count. A one-row set read with ODD therefore passes this check
		// although nothing was verified, because count became 1 at the skipped row.
		if (count < 1) {
			Logging.logError("No data is present. Expected data in ResultSet");
			result = TESTRESULT.FAIL;
		}

		// Do we need to add more validations here to validate ResultSet based on
		// "row" and "top"?

		return result;
	}

	/**
	 * Overload with a null top. Only ALL, ODD, EVEN and LAST can use it: the TOP and BOTTOM
	 * branches switch on top, and a switch on null throws NullPointerException, which the catch
	 * reports as FAIL.
	 */
	public TESTRESULT writeSpecificRows(USER user, String query, ROW row) {
		return writeSpecificRows(user, query, row, null);
	}

	/**
	 * Inserts a chosen subset of rows 0 to 19 with query. It binds intcol to the row index,
	 * blobFiles[i] to parameters 2 and 4 and clobFiles[i] to parameters 3 and 5, so the query
	 * needs five parameters in that order, as insQuery has. Each LOB parameter gets its own
	 * freshly opened stream because a stream is consumed when its row is sent. An exception stops
	 * the loop and returns FAIL; a row count other than 1 sets FAIL and the loop continues.
	 */
	public TESTRESULT writeSpecificRows(USER user, String query, ROW row,
	    TOP top) {

		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null, fis2 = null;
		FileReader reader1 = null, reader2 = null;

		try {
			Connection userCon = HelperUtil.userConnection.get(user);
			PreparedStatement pstmt1 = userCon.prepareStatement(query);

			// The label lets the TOP branch end the whole loop with break rows; a plain break
			// would only leave the inner switch.
			rows: for (int count = 0; count < totalRows; count++) {
				switch (row) {
					case ODD:
						if (count % 2 == 0) { // Skip all the even data
							continue;
							// continue allows to start next iteration of loop rather than break
							// break allows to exit loop
						}
						break;
					case EVEN:
						if (count % 2 == 1) { // Skip all the odd data
							continue;
						}
						break;
					// The inner cases fall through, so each top value also passes the checks of
					// the cases below it. ONE stops at count 1. FIVE stops once count exceeds 5,
					// inserting rows 0 to 5, six in all. TEN inserts rows 0 to 10, eleven in all.
					case TOP:
						switch (top) {
							case ONE:
								if (count > 0) // insert only first row
								{
									break rows;
								}
							case FIVE:
								if (count > 5) // insert only rows 0 to 5
								{
									break rows;
								}
							case TEN:
								if (count > 10) // insert only rows 0 to 10
								{
									break rows;
								}
							default:
								break;
						}
						break;
					// Fall-through again. For ONE, rows below 19 are skipped, and row 19 also
					// passes the FIVE and TEN checks, so only row 19 is inserted. FIVE inserts
					// rows 15 to 19 and TEN inserts rows 10 to 19. A null top throws
					// NullPointerException at the first row, before anything is inserted.
					case BOTTOM:
						switch (top) {
							case ONE:
								if (count < 19) // insert only last row
								{
									continue;// skip the first 19 rows and insert only the 20th row
								}
							case FIVE:
								if (count < 15) // insert only the last 5 rows
								{
									continue;// skip the first 15 rows and insert only the 16th to 20th rows
								}
							case TEN:
								if (count < 10) // insert only last 10 rows
								{
									continue;// skip 10 rows and insert only next 10 rows
								}
							default:
								break;
						}
						break;
					// Inserts only index 19, the last value count reaches while totalRows is 20.
					case LAST:
						if (count != 19) // insert only last row
						{
							continue;// skip the first 19 rows and insert only the 20th row
						}
						break;
					// ALL case need not be considered and covered under default case
					default:
						break;
				}
				// Both arrays are indexed by the same count, so the BLOB and CLOB at position i
				// travel together with intcol i.
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];

				pstmt1.setInt(1, count);

				fis1 = new FileInputStream(blobFile);
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());

				reader1 = new FileReader(clobFile);
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());

				fis2 = new FileInputStream(blobFile);
				pstmt1.setBinaryStream(4, fis2, (int) blobFile.length());

				reader2 = new FileReader(clobFile);
				pstmt1.setCharacterStream(5, reader2, (int) clobFile.length());

				// Execute the SQL query
				int resultCount1 = pstmt1.executeUpdate();
				// Logs the user together with the expected and actual counts, then carries on with
				// the remaining rows.
				if (resultCount1 != 1) { // Expected result = 1 row modified
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL; // Test Failed
				}
			}
		} catch (Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		} finally {
			try {
				fis1.close();
				fis2.close();
				reader1.close();
				reader2.close();
			} catch (Exception e) {
				Logging.logException(e);
			}
		}
		return result;
	}

	/**
	 * Overload without a user, so tenant-name columns are not compared. Every caller except
	 * helperTestCase11 uses it.
	 */
	private TESTRESULT verifyResultSet(ResultSet resultSet) {
		return verifyResultSet(resultSet, null);
	}

	/**
	 * Reads every row and handles each row's columns left to right by lower-cased type name. An
	 * integer column sets the index, blob and clob columns are compared with blobFiles and
	 * clobFiles at that index, and a tenantname varchar column is compared with the user when one
	 * is given. The integer column must come before the LOB columns: a LOB seen first uses index
	 * -1, the array access throws, and the catch returns FAIL.
	 */
	private TESTRESULT verifyResultSet(ResultSet resultSet, USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		TESTRESULT resultTemp = TESTRESULT.FAIL;

		try {
			// isBeforeFirst is false on an empty result, so an empty set logs an error and sets
			// FAIL. The loop below then runs zero times.
			if (!resultSet.isBeforeFirst()) {
				Logging.logError("No data is available");
				result = TESTRESULT.FAIL;
			}

			ResultSetMetaData metaData = resultSet.getMetaData();

			while (resultSet.next()) {
				// Reset for each row, so one row's intcol cannot carry over to the next row's
				// LOBs.
				int index = -1;
				for (int colCount = 1; colCount <= metaData.getColumnCount(); colCount++) {
					String columnTypeName = metaData.getColumnTypeName(colCount).toLowerCase();
					String columnName = metaData.getColumnName(colCount).toLowerCase();

					// The tenant name and the user's string form are both lower-cased, so the
					// comparison ignores letter case.
					if ("varchar".equals(columnTypeName) && columnName.startsWith("tenantname") && user != null) {
						String tenantName = resultSet.getString(colCount).toLowerCase();
						if (!user.toString().toLowerCase().equals(tenantName)) {
							Logging.logError("Unexpected tenant name", user.toString(), tenantName);
							result = TESTRESULT.FAIL;
						}
					}

					// If the select list holds several integer columns, the last one to the left
					// of a LOB decides which file that LOB is compared with.
					if ("integer".equals(columnTypeName))
						index = resultSet.getInt(colCount);

					if ("blob".equals(columnTypeName)) {
						Lob blob = new Lob(resultSet.getBlob(colCount));
						resultTemp = blob.verifyBlobReadWrite(blobFiles[index]);
						if (resultTemp != TESTRESULT.PASS) {
							dumpResult(blobFiles[index], blob);
							result = TESTRESULT.FAIL;
						}
					}

					if ("clob".equals(columnTypeName)) {
						Lob clob = new Lob(resultSet.getClob(colCount));
						resultTemp = clob.verifyClobReadWrite(clobFiles[index]);
						if (resultTemp != TESTRESULT.PASS) {
							dumpResult(clobFiles[index], clob);
							result = TESTRESULT.FAIL;
						}
					}

					// An lvarbinary or lvarchar column ends the whole check at once with
					// UNRESOLVED, dropping any FAIL already found and skipping the remaining rows.
					// If those columns report these type names, the selects of helperTestCase16 to
					// 19 compare only the first row's LOB before this return.
					if ("lvarbinary".equals(columnTypeName)) {
						return TESTRESULT.UNRESOLVED;
					}
					if ("lvarchar".equals(columnTypeName)) {
						return TESTRESULT.UNRESOLVED;
					}

				}
			}
		} catch (Exception e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		}
		return result;
	}

	// verifies data written by origUser is readable by origUser,
	// while not readable by other non-DBA users
	private TESTRESULT verifyResultForAllUsers(USER origUser, String query) {
		// Checks the visibility of origUser's rows across every USER except ALL. origUser must
		// read its data back correctly, and every other non-DBA user must get an empty result. DBA
		// users other than origUser are not queried, although a statement is still prepared for
		// each of them.
		TESTRESULT result = TESTRESULT.PASS;
		try {
			for (USER user : USER.values()) {
				if (user == USER.ALL)
					continue;
				Connection verifyCon = HelperUtil.userConnection.get(user);
				PreparedStatement verifyStmt = verifyCon.prepareStatement(query);
				ResultSet verifyResultSet = null;
				if (user == origUser) {
					verifyResultSet = verifyStmt.executeQuery();
					TESTRESULT tempResult = verifyResultSet(verifyResultSet);
					if (tempResult != TESTRESULT.PASS) {
						result = TESTRESULT.FAIL;
					}
				}
				if ((user != origUser) && (!HelperUtil.isDBA(user))) {
					verifyResultSet = verifyStmt.executeQuery();
					// isBeforeFirst is true only when the result holds at least one row, so any
					// visible row counts as this user seeing origUser's data.
					if (verifyResultSet.isBeforeFirst()) {
						// Error: ResultSet is populated.
						Logging.logError("User:" + user + " able to read data created by " + origUser);
						result = TESTRESULT.FAIL;
					}
				}
			}
		} catch (Exception e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		}
		return result;
	}

	/**
	 * Works like verifyResultForAllUsers with two additions: the non-DBA user named by
	 * partitionName must also read correct data, and every DBA user reads and verifies the table.
	 * When origUser is itself a DBA, both the origUser branch and the DBA branch run, so the query
	 * is executed and verified twice for that user.
	 */
	private TESTRESULT verifyResultForAllUsersDBA(USER origUser, String query, USER partitionName) {
		TESTRESULT result = TESTRESULT.PASS;
		TESTRESULT tempResult;
		try {
			for (USER user : USER.values()) {
				if (user == USER.ALL) {
					continue;
				}
				Connection verifyCon = HelperUtil.userConnection.get(user);
				PreparedStatement verifyStmt = verifyCon.prepareStatement(query);
				ResultSet verifyResultSet = null;
				if (user == origUser) {
					verifyResultSet = verifyStmt.executeQuery();
					tempResult = verifyResultSet(verifyResultSet);
					if (tempResult != TESTRESULT.PASS) {
						Logging.logError("Failed for user " + origUser);
						result = TESTRESULT.FAIL;
					}
				}
				if ((user != origUser) && (!HelperUtil.isDBA(user))) {
					verifyResultSet = verifyStmt.executeQuery();
					// For the partition user, verifyResultSet has already moved the cursor past
					// the last row, so the isBeforeFirst check below finds false and passes. For
					// other non-DBA users that check runs on a fresh result.
					if (user == partitionName) {
						tempResult = verifyResultSet(verifyResultSet);
						if (tempResult != TESTRESULT.PASS) {
							Logging.logError("Failed for user " + user);
							result = TESTRESULT.FAIL;
						}
					}
					// Queries on TEST4 are left out of this check
					if (query.toUpperCase().startsWith("SELECT") && (Pattern.matches(".*\\s*TEST4\\s*.*", query)) == false) {
						if (verifyResultSet.isBeforeFirst()) {
							// Error: ResultSet is populated.
							Logging.logError("User:" + user + " able to read data created by " + origUser);
							result = TESTRESULT.FAIL;
						}
					}
				}
				// DBA users, including origUser when it is one, must read the rows and match them
				// against the files.
				if (HelperUtil.isDBA(user)) {
					verifyResultSet = verifyStmt.executeQuery();
					tempResult = verifyResultSet(verifyResultSet);
					if (tempResult != TESTRESULT.PASS) {
						result = TESTRESULT.FAIL;
					}
				}
			}
		} catch (Exception e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		}
		return result;
	}

	/**
	 * Method to dump output to a file
	 */
	private void dumpResult(File file, Lob lob) {
		// Writes the LOB's content to a new file in the working directory, so a mismatch can be
		// inspected next to the expected file. Only IOException is caught; any other exception
		// reaches the caller, whose catch turns it into FAIL.
		File tempFile = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;

		// BLOBs are copied as raw bytes, while CLOBs pass through ReaderInputStream to become
		// bytes. Any other LOBTYPE leaves inputStream null.
		if (lob.instanceOf() == LOBTYPE.BLOB) {
			Logging.logError("Blob data read mismatch");
			Logging.logError("Blob filename is:" + file.getName());
			inputStream = lob.getBinaryStream();
		}
		else if (lob.instanceOf() == LOBTYPE.CLOB) {
			Logging.logError("Clob data read mismatch");
			Logging.logError("Clob filename is:" + file.getName());
			inputStream = new ReaderInputStream(lob.getCharacterStream());
		}

		try {
			// The file is named after the expected file plus a generated middle part, so blob3.bin
			// becomes blob3.bin_ followed by that part and _err. createTempFile needs a prefix of
			// at least three characters, and the added underscore counts toward it.
			tempFile = File.createTempFile(file.getName() + "_", "_err",
			    new File(System.getProperty("user.dir")));
			Logging.logInfo("Dumping the output to the file:" + tempFile.getName());
			try {
				outputStream = new FileOutputStream(tempFile);
				// Copies in 1 KB blocks until read returns -1. An IOException stops the copy and
				// keeps what was written so far.
				byte[] buffer = new byte[1024];
				int len;
				try {
					while ((len = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, len);
					}
				} catch (IOException e) {
					Logging.logException(e);
				}

			} catch (FileNotFoundException e) {
				Logging.logException(e);
			} finally {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					Logging.logException(e);
				}
			}
		} catch (IOException e) {
			Logging.logException(e);
		}
	}

	/**
	 * Method to skip ahead in the stream according to the specified length
	 */
	private void AdjustLength(FileInputStream fileInputStream, File file,
	    LENGTH length) {
		// Advances the stream before it is bound, so the driver receives only what remains.
		// REMAINING and ACTUAL skip the whole file and leave nothing. CHUNKSIZE has no break and
		// falls into ONE, so a 10000-byte file loses 4096 bytes and then 1 more, 4097 in all. ZERO
		// and any other value skip nothing. skip's return value is not checked.
		try {
			switch (length) {
				case REMAINING:
				case ACTUAL:
					fileInputStream.skip(file.length());
					break;
				case CHUNKSIZE:
					if (file.length() > 4096)
						fileInputStream.skip(4096);
				case ONE:
					if (file.length() > 1)
						fileInputStream.skip(1);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Logging.logException(e);
		}
	}

    /**
     * Reader version of the same positioning, counted in characters. CHUNKSIZE lists both skips
     * explicitly instead of falling through, giving the same 4096 plus 1 as the stream version.
     */
    private void AdjustLength(FileReader reader, File file, LENGTH length) {
        try {
            switch (length) {
            case REMAINING:
            case ACTUAL:
                reader.skip(file.length());
                break;
            case ONE:
                if (file.length() > 1) {
                    reader.skip(1);
                }
                break;
            case CHUNKSIZE:
                if (file.length() > 4096L) {
                    reader.skip(4096L);
                }
                if (file.length() > 1) {
                    reader.skip(1);
                }
                break;
            case ZERO:
            default:
                break;
            }
        } catch (Exception e) {
            Logging.logException(e);
        }
    }

    /**
     * Runs the DDL-type entries of preSqlQueries on the DBA connection in list order and skips
     * every other type. A null return from HelperUtil.executeQuery or an exception counts as
     * failure. DROP entries are the exception: their failures leave the result unchanged, so a
     * DROP that fails, for instance on a table that does not exist, does not fail setup.
     */
    public TESTRESULT preTestCase1() {

        final Connection connection = HelperUtil.userConnection
                .get(HelperUtil.USER.DBA);
        TESTRESULT result = TESTRESULT.PASS;

        QUERYTYPE queryType = null;

        for (final SQLQuery preSqlQuery : preSqlQueries) {
            try {
                queryType = preSqlQuery.getQueryType();
                if (queryType.equals(HelperUtil.QUERYTYPE.CREATE)
                        || queryType.equals(HelperUtil.QUERYTYPE.DROP)
                        || queryType.equals(HelperUtil.QUERYTYPE.GRANT)
                        || queryType.equals(HelperUtil.QUERYTYPE.ALTER)) {
                    final Object count = HelperUtil.executeQuery(connection,
                            preSqlQuery.getQuery());

                    if (count == null) {
                        if (queryType.equals(HelperUtil.QUERYTYPE.DROP)) {
                            // failures of DROP queries are ignored
                        } else {
                            Logging.logError("Query " + preSqlQuery.getQuery()
                                    + " failed");
                            result = TESTRESULT.FAIL;
                        }
                    }
                }
            } catch (final Exception e) {
                // queryType was set before executeQuery ran, so the catch applies the DROP
                // exemption to the query that actually failed.
                if (queryType.equals(HelperUtil.QUERYTYPE.DROP)) {
                    // failures of DROP queries are ignored
                } else {
                    Logging.logException(e);
                    result = TESTRESULT.FAIL;
                }
            }
        }
        return result;
    }

    /**
     * For each of the first 20 file indexes and each USER except ALL, opens two streams of
     * blobFiles[i] and two readers of clobFiles[i]. It binds them, with intcol i, to every
     * matching pre-query: INSERT entries run for non-DBA users and SUPERTENINSERT entries run for
     * DBA users. Failures set FAIL and the loops move on to the next user.
     */
    public TESTRESULT preTestCase2() {
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        FileInputStream fis2 = null;
        FileReader reader2 = null;

        TESTRESULT result = TESTRESULT.PASS;

        for (int fileCount = 0; fileCount < 20; fileCount++) {

            for (final HelperUtil.USER user : HelperUtil.USER.values()) {
                fis1 = null;
                reader1 = null;
                fis2 = null;
                reader2 = null;

                if (!user.equals(HelperUtil.USER.ALL)) {
                    try {
                        fis1 = new FileInputStream(blobFiles[fileCount]);
                        fis2 = new FileInputStream(blobFiles[fileCount]);
                        reader1 = new FileReader(clobFiles[fileCount]);
                        reader2 = new FileReader(clobFiles[fileCount]);

                        // The four streams are opened once per user and shared by every matching
                        // entry in the list, so each user can serve one insert per index. A second
                        // matching entry would receive streams that have already been read to the
                        // end.
                        for (final SQLQuery preSqlQuery : preSqlQueries) {
                            if (preSqlQuery.getQueryType().equals(
                                    HelperUtil.QUERYTYPE.INSERT)
                                    && !HelperUtil.isDBA(user)) {
                                // Now, execute the test case on a per user
                                // basis
                                final Connection connection = HelperUtil.userConnection
                                        .get(user);
                                final PreparedStatement pstmt = connection
                                        .prepareStatement(preSqlQuery
                                                .getQuery());
                                try {
                                    pstmt.setInt(1, fileCount);
                                    pstmt.setBinaryStream(2, fis1,
                                            (int) blobFiles[fileCount].length());
                                    pstmt.setCharacterStream(3, reader1,
                                            (int) clobFiles[fileCount].length());
                                    pstmt.setBinaryStream(4, fis2,
                                            (int) blobFiles[fileCount].length());
                                    pstmt.setCharacterStream(5, reader2,
                                            (int) clobFiles[fileCount].length());

                                    final int resCount = pstmt.executeUpdate();

                                    if (resCount != 1) {
                                        Logging.logError(1, resCount);
                                        result = TESTRESULT.FAIL;
                                    }
                                } catch (final Exception e) {
                                    Logging.logException(e);
                                    result = TESTRESULT.FAIL;
                                }
                            } else if (preSqlQuery.getQueryType().equals(
                                    HelperUtil.QUERYTYPE.SUPERTENINSERT)
                                    && HelperUtil.isDBA(user)) {
                                final Connection connection = HelperUtil.userConnection
                                        .get(user);
                                final PreparedStatement pstmt = connection
                                        .prepareStatement(preSqlQuery
                                                .getQuery());
                                try {
                                    pstmt.setInt(1, fileCount);

                                    pstmt.setBinaryStream(2, fis1,
                                            (int) blobFiles[fileCount].length());
                                    pstmt.setCharacterStream(3, reader1,
                                            (int) clobFiles[fileCount].length());
                                    pstmt.setBinaryStream(4, fis2,
                                            (int) blobFiles[fileCount].length());
                                    pstmt.setCharacterStream(5, reader2,
                                            (int) clobFiles[fileCount].length());

                                    final int resCount = pstmt.executeUpdate();

                                    if (resCount != 1) {
                                        Logging.logError(1, resCount);
                                        result = TESTRESULT.FAIL;
                                    }
                                } catch (final Exception e) {
                                    Logging.logException(e);
                                    result = TESTRESULT.FAIL;
                                }
                            }
                        }
                    } catch (final Exception e) {
                        Logging.logException(e);
                        result = TESTRESULT.FAIL;
                    } finally {
                        try {
                            fis1.close();
                            reader1.close();
                            if (fis2 != null) {
                                fis2.close();
                            }
                            if (reader2 != null) {
                                reader2.close();
                            }
                        } catch (final IOException e) {
                            Logging.logException(e);
                            result = TESTRESULT.FAIL;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Insert a row by providing Zero length
     * 
     * @return FAIL on UNEXPECTED exception
     */
    @TestAnnotation(id = "1", description = "Insert After the EOF is reached, length is mentioned as 0")
    public TESTRESULT testCase1() {

        // Positions both inputs at end of file and then declares length 0, so the insert of intcol
        // 100 carries no LOB bytes and is expected to succeed with one row.
        TESTRESULT result = TESTRESULT.PASS;

        try {
            final Connection connection = HelperUtil.userConnection
                    .get(HelperUtil.USER.TENANT1);

            final PreparedStatement pstmt = connection
                    .prepareStatement("INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)");

            final FileInputStream fis = new FileInputStream(blobFiles[0]);
            final FileReader reader = new FileReader(clobFiles[0]);
            reader.skip(clobFiles[0].length());
            fis.skip(blobFiles[0].length());

            pstmt.setInt(1, 100);
            // The declared length matches the zero bytes left, which is why success is expected
            // here. testCase2 declares 1 in the same position and expects an error.
            pstmt.setBinaryStream(2, fis, 0);
            pstmt.setCharacterStream(3, reader, 0);

            final int resultCount = pstmt.executeUpdate();

            if (resultCount != 1) {
                Logging.logError(1, resultCount);
                result = TESTRESULT.FAIL;
            }

        } catch (final SQLException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final IOException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    /**
     * Insert a row by providing ONE length
     * 
     * @return PASS on SQLException
     */
    @TestAnnotation(id = "2", description = "Insert After the EOF is reached, length is mentioned as 1 for Blob, 0 for Clob")
    public TESTRESULT testCase2() {

        // Declares one BLOB byte while the stream is already at its end, so the driver is expected
        // to refuse the insert. Any SQLException counts as PASS, including one from preparing the
        // statement; an update that goes through returns FAIL.
        TESTRESULT result = TESTRESULT.PASS;

        try {
            final Connection connection = HelperUtil.userConnection
                    .get(HelperUtil.USER.TENANT1);

            final PreparedStatement pstmt = connection
                    .prepareStatement("INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)");

            final FileInputStream fis = new FileInputStream(blobFiles[0]);
            final FileReader reader = new FileReader(clobFiles[0]);
            reader.skip(clobFiles[0].length());
            fis.skip(blobFiles[0].length());

            pstmt.setInt(1, 101);
            pstmt.setBinaryStream(2, fis, 1);
            pstmt.setCharacterStream(3, reader, 0);

            final int resultCount = pstmt.executeUpdate();

            Logging.logError("Wasn't expecting the execution to reach here");
            Logging.logError("Got the update count:" + resultCount);
            return TESTRESULT.FAIL;

        } catch (final SQLException e) {
            result = TESTRESULT.PASS;
            Logging.logException(e);
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final IOException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    /**
     * Insert a row by providing ONE length for Clob column only
     * 
     * @return TESTRESULT.PASS if SQLException is thrown
     */
    @TestAnnotation(id = "3", description = "Insert After the EOF is reached, length is mentioned as 1 for Clob Column")
    public TESTRESULT testCase3() {

        // CLOB-only form of testCase2: the reader sits at end of file while length 1 is declared
        // for intcol 102. On the expected path only the exception message is logged.
        TESTRESULT result = TESTRESULT.PASS;

        try {
            final Connection connection = HelperUtil.userConnection
                    .get(HelperUtil.USER.TENANT1);

            final PreparedStatement pstmt = connection
                    .prepareStatement("INSERT INTO PUB.TEST2 (intcol, clobcol) values (?, ?)");

            final FileReader reader = new FileReader(clobFiles[0]);
            reader.skip(clobFiles[0].length());

            pstmt.setInt(1, 102);
            pstmt.setCharacterStream(2, reader, 1);

            final int resultCount = pstmt.executeUpdate();

            Logging.logError("Wasn't expecting the execution to reach here");
            Logging.logError("Got the update count:" + resultCount);

            return TESTRESULT.FAIL;

        } catch (final SQLException e) {
            result = TESTRESULT.PASS;
            Logging.logDetails(e.getMessage());
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final IOException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    /**
     * Insert a row by providing full length from file size
     * 
     * @return FAIL if results do not match
     */
    @TestAnnotation(id = "4a", description = "TENANT1:Read the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase4a() {
        // Uses the first file pair with LENGTH.ZERO, so nothing is skipped and the declared
        // lengths equal the file sizes.
        return helperTestCase4(HelperUtil.USER.TENANT1, LENGTH.ZERO,
                blobFiles[0], clobFiles[0], blobFiles[0].length(),
                clobFiles[0].length());
    }

    @TestAnnotation(id = "4b", description = "DEFAULT TENANT:Read the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase4b() {
        // Uses file pair 3 instead of pair 0; otherwise this is the same full-length round trip.
        return helperTestCase4(HelperUtil.USER.DEFAULT, LENGTH.ZERO,
                blobFiles[3], clobFiles[3], blobFiles[3].length(),
                clobFiles[3].length());
    }

    @TestAnnotation(id = "4c", description = "TENANT2:Read the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase4c() {
        return helperTestCase4(HelperUtil.USER.TENANT2, LENGTH.ZERO,
                blobFiles[0], clobFiles[0], blobFiles[0].length(),
                clobFiles[0].length());
    }

    @TestAnnotation(id = "4d", description = "SUPERTENANT:Read the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase4d() {
        return helperTestCase4(HelperUtil.USER.SUPERTENANT, LENGTH.ZERO,
                blobFiles[0], clobFiles[0], blobFiles[0].length(),
                clobFiles[0].length());
    }

    /**
     * Clears PUB.TEST2 and inserts one row with intcol 104 from the given files after AdjustLength
     * positions them. It then reads the row back on the same connection and compares each column
     * with the whole file. readBlob and readClob are the declared lengths; with LENGTH.ZERO and
     * the file sizes passed in, the stored data is the complete file.
     */
    public TESTRESULT helperTestCase4(USER user1, final LENGTH length,
            final File blobFile, final File clobFile, final long readBlob,
            final long readClob) {

        TESTRESULT result = TESTRESULT.PASS;

        String query = "INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)";
        // The supertenant writes through an explicit TENANT TENANT1 clause; the other users insert
        // without a tenant clause.
        if (user1.equals(USER.SUPERTENANT))
            query = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";

        try {
            // Cleanup
            cleanup("DELETE FROM PUB.TEST2");

            Connection connection = null;
            connection = HelperUtil.userConnection.get(user1);

            final PreparedStatement pstmt = connection.prepareStatement(query);

            final FileInputStream fis = new FileInputStream(blobFile);
            final FileReader reader = new FileReader(clobFile);
            AdjustLength(reader, clobFile, length);
            AdjustLength(fis, blobFile, length);

            // The fixed intcol 104 is how the select below finds this row.
            pstmt.setInt(1, 104);
            pstmt.setBinaryStream(2, fis, (int) readBlob);
            pstmt.setCharacterStream(3, reader, (int) readClob);

            final int resultCount = pstmt.executeUpdate();

            if (resultCount != 1) {
                Logging.logError(1, resultCount);
                result = TESTRESULT.FAIL;
            }

            PreparedStatement pstmtTemp = null;
            pstmtTemp = connection
                    .prepareStatement("SELECT blobcol, clobcol FROM PUB.TEST2 WHERE intcol=104");
            final ResultSet resultSet = pstmtTemp.executeQuery();
            TESTRESULT resultTemp = null;

            // The result of next() is not checked. With no matching row, getBlob throws
            // SQLException and the catch returns FAIL.
            resultSet.next();

            Lob blob = new Lob(resultSet.getBlob(1));

            resultTemp = blob.verifyBlobReadWrite(blobFile);
            if (resultTemp != TESTRESULT.PASS) {
                dumpResult(blobFile, blob);
                result = TESTRESULT.FAIL;
            }

            Lob clob = new Lob(resultSet.getClob(2));
            resultTemp = clob.verifyClobReadWrite(clobFile);
            if (resultTemp != TESTRESULT.PASS) {
                dumpResult(clobFile, clob);
                result = TESTRESULT.FAIL;
            }
        } catch (final SQLException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    @TestAnnotation(id = "5a", description = "TENANT1:Read multiple rows of the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase5a() {
        return helperTestCase5(HelperUtil.USER.TENANT1);
    }

    @TestAnnotation(id = "5b", description = "DEFAULT:Read multiple rows of the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase5b() {
        return helperTestCase5(HelperUtil.USER.DEFAULT);
    }

    @TestAnnotation(id = "5c", description = "SUPERTENANT:Read multiple rows of the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase5c() {
        return helperTestCase5(HelperUtil.USER.SUPERTENANT);
    }

    /**
     * Clears PUB.TEST2, inserts rows 0 to 19 with the full BLOB and CLOB of each file pair, then
     * reads them back with the tenant-name column in front and checks each row by intcol. The
     * supertenant inserts into TENANT1 through the TENANT clause but selects without one.
     */
    public TESTRESULT helperTestCase5(final HelperUtil.USER user) {
        TESTRESULT result = TESTRESULT.PASS;

        try {
            // Cleanup
            cleanup("DELETE FROM PUB.TEST2");

            Connection connection = null;
            connection = HelperUtil.userConnection.get(user);

            // Insert
            String insquery = "INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)";
            if (user.equals(HelperUtil.USER.SUPERTENANT)) {
                insquery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
            }
            PreparedStatement pstmt = connection.prepareStatement(insquery);

            for (int count = 0; count < 20; count++) {
                final File blobFile = blobFiles[count];
                final File clobFile = clobFiles[count];

                final FileInputStream fis = new FileInputStream(blobFile);
                final FileReader reader = new FileReader(clobFile);
                pstmt.setInt(1, count);
                pstmt.setBinaryStream(2, fis, (int) blobFile.length());
                pstmt.setCharacterStream(3, reader, (int) clobFile.length());

                final int resultCount = pstmt.executeUpdate();

                if (resultCount != 1) {
                    Logging.logError(1, resultCount);
                    result = TESTRESULT.FAIL;
                }
            }

            // verifyResultSet is called without a user, so the leading tenantname_tbl column is
            // passed over without comparison; only intcol and the two LOBs matter.
            pstmt = connection
                    .prepareStatement("SELECT tenantname_tbl(PUB.TEST2), intcol, blobcol, clobcol FROM PUB.TEST2");
            final ResultSet resultSet = pstmt.executeQuery();

            if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
                result = TESTRESULT.FAIL;
            }
        } catch (final SQLException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    @TestAnnotation(id = "6a", description = "TENANT1 & TENANT2:Alternate inserts & Read rows BLOB/CLOB data and verify the results")
    public TESTRESULT testCase6a() {
        return helperTestCase6(HelperUtil.USER.TENANT1, HelperUtil.USER.TENANT2);
    }

    @TestAnnotation(id = "6b", description = "TENANT1 & DEFAULT:Alternate inserts & Read rows BLOB/CLOB data and verify the results")
    public TESTRESULT testCase6b() {
        return helperTestCase6(HelperUtil.USER.TENANT1, HelperUtil.USER.DEFAULT);
    }

    @TestAnnotation(id = "6c", description = "SUPERTENANT & TENANT1:Alternate inserts & Read rows BLOB/CLOB data and verify the results")
    public TESTRESULT testCase6c() {
        return helperTestCase6(HelperUtil.USER.SUPERTENANT,
                HelperUtil.USER.TENANT1);
    }

	/**
	 * Test Helper function: Insert the same blob/clob data for both passed in users.
	 * Each user then reads and verifies the data
	 */

	public TESTRESULT helperTestCase6(USER user1, USER user2) {
		// Both users insert the same 20 rows, user1 right before user2 for each index, and each
		// user then reads PUB.TEST2 on its own connection. verifyResultSet checks each row's
		// content by intcol but not the number of rows, so a user who sees both copies of an index
		// still passes.
		TESTRESULT result = TESTRESULT.PASS;
		Connection connection2;
		FileInputStream fis1 = null;
		FileInputStream fis2 = null;
		FileReader reader1 = null;
		FileReader reader2 = null;
		int count;
		// These locals hide the fields of the same name, and this select lists only intcol,
		// blobcol and clobcol.
		String insQuery = "INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST2";
		if (user1.equals(USER.SUPERTENANT)) {
			insQuery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		}

		try {
			cleanup("DELETE FROM PUB.TEST2");
			Connection connection1 = userConnection.get(user1);
			connection2 = userConnection.get(user2);
			PreparedStatement pstmt1 = connection1.prepareStatement(insQuery);
			PreparedStatement pstmt2 = connection2.prepareStatement(insQuery);
			for (count = 0; count < 20; count++) {
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];

				fis1 = new FileInputStream(blobFile);
				reader1 = new FileReader(clobFile);

				fis2 = new FileInputStream(blobFile);
				reader2 = new FileReader(clobFile);

				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());

				pstmt2.setInt(1, count);
				pstmt2.setBinaryStream(2, fis2, (int) blobFile.length());
				pstmt2.setCharacterStream(3, reader2, (int) clobFile.length());

				// Both inserts use the parameters bound just above, so for each index user1's row
				// is written before user2's.
				int resultCount1 = pstmt1.executeUpdate();
				int resultCount2 = pstmt2.executeUpdate();

				if (resultCount1 != 1) {
					logError(user1.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}

				if (resultCount2 != 1) {
					logError(user2.name(), 1, resultCount2);
					result = TESTRESULT.FAIL;
				}
			}
			// The selects run only after all 40 inserts: user1's on connection1 and user2's on
			// connection2.
			pstmt1 = connection1.prepareStatement(selQuery);
			ResultSet resultSet1 = pstmt1.executeQuery();
			pstmt2 = connection2.prepareStatement(selQuery);
			ResultSet resultSet2 = pstmt2.executeQuery();
			TESTRESULT tempResult = verifyResultSet(
					resultSet1);
			if (tempResult != TESTRESULT.PASS) {
				result = TESTRESULT.FAIL;
			}
			tempResult = verifyResultSet(resultSet2);
			if (tempResult != TESTRESULT.PASS) {
				result = TESTRESULT.FAIL;
			}


		} catch (SQLException e) {
			result = TESTRESULT.FAIL;
			logException(e);
		} catch (FileNotFoundException n) {

			result = TESTRESULT.FAIL;
			logException(n);
		} finally {
			try {
				fis1.close();
				reader1.close();
				fis2.close();
				reader2.close();
			} catch (Exception e) {

				logException(e);
				result = TESTRESULT.FAIL;
			}
		}

		return (result);
	}

	/**
	 * Test Helper function: Insert a blob/clob data for the passed in user. Read
	 * the data for all the user
	 */

	public TESTRESULT helperTestCase7(USER user1) {
		// Clears PUB.TEST2, inserts rows 0 to 19 as user1 and hands the visibility check to
		// verifyResultForAllUsers. There user1 must read every row correctly and every other
		// non-DBA user must see none.
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null;
		FileInputStream fis2 = null;
		FileReader reader1 = null;
		FileReader reader2 = null;
		int count;
		String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST2";
		String insQuery = "INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)";

		if (user1.equals(USER.SUPERTENANT)) {
			insQuery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		}

		try {
			cleanup("DELETE FROM PUB.TEST2");
			Connection connection1 = userConnection.get(user1);
			PreparedStatement pstmt1 = connection1.prepareStatement(insQuery);
			for (count = 0; count < 20; count++) {
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];

				fis1 = new FileInputStream(blobFile);
				reader1 = new FileReader(clobFile);

				fis2 = new FileInputStream(blobFile);
				reader2 = new FileReader(clobFile);

				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());

				int resultCount1 = pstmt1.executeUpdate();

				if (resultCount1 != 1) {
					logError(user1.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
			}

			TESTRESULT tempResult = verifyResultForAllUsers(user1, selQuery);
			if (tempResult != TESTRESULT.PASS) {
				result = TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			result = TESTRESULT.FAIL;
			logException(e);
		} catch (FileNotFoundException n) {
			result = TESTRESULT.FAIL;
			logException(n);
		} finally {
			try {
				fis1.close();
				reader1.close();
				fis2.close();
				reader2.close();
			} catch (Exception e) {
				logException(e);
				result = TESTRESULT.FAIL;
			}
		}

		return (result);

	}

	@TestAnnotation(id = "7a", description = "TENANT1:Insert data and then all other users do SELECT")
	public TESTRESULT testCase7a() {
		return (helperTestCase7(USER.TENANT1));
	}

	@TestAnnotation(id = "7b", description = "TENANT2:Insert data and then all other users do SELECT")
	public TESTRESULT testCase7b() {
		return (helperTestCase7(USER.TENANT2));
	}

	@TestAnnotation(id = "7c", description = "DEFAULT:Insert data and then all other users do SELECT")
	public TESTRESULT testCase7c() {
		return (helperTestCase7(USER.DEFAULT));
	}

	@TestAnnotation(id = "7d", description = "SUPERTENANT:Insert data and then all other users do SELECT")
	public TESTRESULT testCase7d() {
		return (helperTestCase7(USER.SUPERTENANT));
	}

	/**
	 * Test Case8: Insert a subset of rows by several users and then each user
	 * reads the data
	 */

	@TestAnnotation(id = "8a", description = "TENANT1, TENANT2 insert data and read the data successfully")
	public TESTRESULT testCase8a() {
		// TENANT1 writes the even indexes 0 to 18 and TENANT2 the odd indexes 1 to 19, ten rows
		// each. Each then reads PUB.TEST2 with ROW.ALL: every visible row must match its files,
		// and each reader must see at least one row.
		TESTRESULT result = TESTRESULT.PASS;

		try {
			cleanup("DELETE FROM PUB.TEST2");
			// A failure in a write or read step is logged and sets result to FAIL; the remaining
			// steps still run.
			TESTRESULT tempResult = writeSpecificRows(USER.TENANT1, insQuery, ROW.EVEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to insert data");
				result = TESTRESULT.FAIL;
			}

			tempResult = writeSpecificRows(USER.TENANT2, insQuery, ROW.ODD);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to insert data");
				result = TESTRESULT.FAIL;
			}

			tempResult = readSpecificRows(USER.TENANT1, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to read all data");
				result = TESTRESULT.FAIL;
			}
			tempResult = readSpecificRows(USER.TENANT2, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to read all data");
				result = TESTRESULT.FAIL;
			}
		}

		catch (Exception e) {
			result = TESTRESULT.FAIL;
			logException(e);

		}

		return (result);

	}

	@TestAnnotation(id = "8b", description = "TENANT1, TENANT2, DEFAULT user insert data and data is read")
	public TESTRESULT testCase8b() {
		TESTRESULT result = TESTRESULT.PASS;

		try {
			cleanup("DELETE FROM PUB.TEST2");
			TESTRESULT tempResult = writeSpecificRows(USER.TENANT1, insQuery, ROW.EVEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to insert data");
				result = TESTRESULT.FAIL;
			}
			// BOTTOM with TOP.TEN writes indexes 10 to 19, which overlap the even indexes TENANT1
			// wrote and the odd ones DEFAULT writes next.
			tempResult = writeSpecificRows(USER.TENANT2, insQuery, ROW.BOTTOM, TOP.TEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to insert data");
				result = TESTRESULT.FAIL;
			}
			tempResult = writeSpecificRows(USER.DEFAULT, insQuery, ROW.ODD);
			if (tempResult != TESTRESULT.PASS) {
				logError("DEFAULT user failed to insert data");
				result = TESTRESULT.FAIL;
			}
			// Reads use readSpecificRows with ROW.ALL, which checks only result positions 1 to 3
			// of the SELECT * and ignores later columns.
			tempResult = readSpecificRows(USER.TENANT2, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to read data");
				result = TESTRESULT.FAIL;
			}
			tempResult = readSpecificRows(USER.TENANT1, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to read all data");
				result = TESTRESULT.FAIL;
			}
			tempResult = readSpecificRows(USER.DEFAULT, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("DEFAULT user failed to read data");
				result = TESTRESULT.FAIL;
			}

		}

		catch (Exception e) {
			result = TESTRESULT.FAIL;
			logException(e);

		}

		return (result);

	}

	@TestAnnotation(id = "8c", description = "TENANT1, TENANT2, DEFAULT user insert data and data is read")
	public TESTRESULT testCase8c() {
		TESTRESULT result = TESTRESULT.PASS;

		try {
			cleanup("DELETE FROM PUB.TEST2");
			TESTRESULT tempResult = writeSpecificRows(USER.TENANT1, insQuery, ROW.EVEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to insert data");
				result = TESTRESULT.FAIL;
			}
			tempResult = writeSpecificRows(USER.TENANT2, insQuery, ROW.BOTTOM, TOP.TEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to insert data");
				result = TESTRESULT.FAIL;
			}
			tempResult = writeSpecificRows(USER.DEFAULT, insQuery, ROW.ODD);
			if (tempResult != TESTRESULT.PASS) {
				logError("DEFAULT user failed to insert data");
				result = TESTRESULT.FAIL;
			}
			// Same data as testCase8b, but read through readRows and verifyResultSet, which
			// dispatch on every column's type name instead of fixed positions.
			tempResult = readRows(USER.TENANT2, selQuery);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to read data");
				result = TESTRESULT.FAIL;
			}
			tempResult = readRows(USER.TENANT1, selQuery);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to read data");
				result = TESTRESULT.FAIL;
			}
			tempResult = readRows(USER.DEFAULT, selQuery);
			if (tempResult != TESTRESULT.PASS) {
				logError("DEFAULT user failed to read data");
				result = TESTRESULT.FAIL;
			}

		}

		catch (Exception e) {
			result = TESTRESULT.FAIL;
			logException(e);

		}

		return (result);

	}

	/**
	 * Looks up each name in the order given and logs it. A name with no entry yields null, which
	 * is not PASS and makes the summary FAIL, as any recorded FAIL or UNRESOLVED does.
	 */
	TESTRESULT printThrTestResult(Vector<String> v) {
		TESTRESULT result = TESTRESULT.PASS;

		for (int totalCount = 0; totalCount < v.size(); totalCount++) {

			String threadName = v.get(totalCount);

			TESTRESULT thrResult = hashThrResults.get(threadName);
			logInfo("Thread:" + threadName + " Result:" + thrResult);
			if (thrResult != TESTRESULT.PASS) {
				result = TESTRESULT.FAIL;
			}
		}

		return (result);
	}

	/**
	 * Test Case9: Scrollable ResultSet: Open a ResultSet; traverse the ResultSet in
	 * different orders. Alternate between two connections to open/traverse the ResultSet
	 */

	@TestAnnotation(id = "9a", description = "TENANT1, TENANT2 insert data and Re-Read alternatively - ResultSet isn't closed")
	public TESTRESULT testCase9a() {
		return (helperTestCase9(selQueryTest1, USER.TENANT1, USER.TENANT2));
	}

	@TestAnnotation(id = "9b", description = "TENANT2, TENANT2 insert data and Re-Read alternatively - ResultSet isn't closed")
	public TESTRESULT testCase9b() {
		return (helperTestCase9(selQueryTest1, USER.TENANT2, USER.TENANT2));
	}

	@TestAnnotation(id = "9c", description = "TENANT2, DEFAULT insert data and Re-Read alternatively - ResultSet isn't closed")
	public TESTRESULT testCase9c() {
		return (helperTestCase9(selQueryTest1, USER.TENANT2, USER.DEFAULT));
	}

	@TestAnnotation(id = "9d", description = "DEFAULT, DEFAULT insert data and Re-Read alternatively - ResultSet isn't closed")
	public TESTRESULT testCase9d() {
		return (helperTestCase9(selQueryTest1, USER.DEFAULT, USER.DEFAULT));
	}

	@TestAnnotation(id = "9e", description = "SUPERTENANT, DEFAULT insert data and Re-Read alternatively - ResultSet isn't closed")
	public TESTRESULT testCase9e() {
		return (helperTestCase9(selQueryTest1, USER.SUPERTENANT, USER.DEFAULT));
	}

	/**
	 * Opens a scroll-sensitive, read-only result set on query for each user and reads the two in
	 * alternation. The passes cover even then odd positions, the last row, the top five, the
	 * bottom five, the bottom one, the bottom ten and the top one. When user1 and user2 are the
	 * same, as in 9b and 9d, both result sets are open on one connection at the same time.
	 */
	public TESTRESULT helperTestCase9(String query, USER user1, USER user2) {
		TESTRESULT result = TESTRESULT.PASS;
		TESTRESULT tempResult = TESTRESULT.FAIL;

		try {
			// Open a scrollable resultset per user and read them alternately in different orders
			Connection connection1 = userConnection.get(user1);
			PreparedStatement pstmt1 = connection1.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet1 = pstmt1.executeQuery();
			// With 20 rows in PUB.TEST1, this pass verifies the ten positions 0, 2 and so on up to
			// 18, and leaves the cursor after the last row.
			tempResult = readResultSetInSpecifiedOrder(resultSet1, user1, ROW.EVEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("1:" + "User " + user1 + " reading even data rows failed");
				result = TESTRESULT.FAIL;
			}

			Connection connection2 = userConnection.get(user2);
			PreparedStatement pstmt2 = connection2.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet2 = pstmt2.executeQuery();
			tempResult = readResultSetInSpecifiedOrder(resultSet2, user2, ROW.ODD);
			if (tempResult != TESTRESULT.PASS) {
				logError("1:" + "User " + user2 + " reading odd data rows failed");
				result = TESTRESULT.FAIL;
			}

			// The rewind is needed before each forward pass. Left after the last row, next() would
			// return false at once and the count check would report FAIL.
			resultSet1.beforeFirst();
			tempResult = readResultSetInSpecifiedOrder(resultSet1, user1, ROW.ODD);
			if (tempResult != TESTRESULT.PASS) {
				logError("2:" + "User " + user1 + " reading odd data rows failed");
				result = TESTRESULT.FAIL;
			}

			resultSet2.beforeFirst();
			tempResult = readResultSetInSpecifiedOrder(resultSet2, user2, ROW.EVEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("2:" + "User " + user2 + " reading even data rows failed");
				result = TESTRESULT.FAIL;
			}

			// For LAST and BOTTOM this rewind has no effect, because the reader starts with
			// afterLast.
			resultSet1.beforeFirst();
			tempResult = readResultSetInSpecifiedOrder(resultSet1, user1, ROW.LAST);
			if (tempResult != TESTRESULT.PASS) {
				logError("3:" + "User " + user1 + " reading last row failed");
				result = TESTRESULT.FAIL;
			}
			resultSet2.beforeFirst();
			tempResult = readResultSetInSpecifiedOrder(resultSet2, user2, ROW.TOP, TOP.FIVE);
			if (tempResult != TESTRESULT.PASS) {
				logError("3:" + "User " + user2 + " reading top five rows failed");
				result = TESTRESULT.FAIL;
			}
			resultSet1.beforeFirst();
			tempResult = readResultSetInSpecifiedOrder(resultSet1, user1, ROW.BOTTOM, TOP.FIVE);
			if (tempResult != TESTRESULT.PASS) {
				logError("4:" + "User " + user1 + " reading last five rows failed");
				result = TESTRESULT.FAIL;
			}
			resultSet2.beforeFirst();
			tempResult = readResultSetInSpecifiedOrder(resultSet2, user2, ROW.BOTTOM, TOP.ONE);
			if (tempResult != TESTRESULT.PASS) {
				logError("4:" + "User " + user2 + " reading last one row failed");
				result = TESTRESULT.FAIL;
			}
			resultSet1.beforeFirst();
			tempResult = readResultSetInSpecifiedOrder(resultSet1, user1, ROW.BOTTOM, TOP.TEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("5:" + "User " + user1 + " reading last ten rows failed");
				result = TESTRESULT.FAIL;
			}
			resultSet2.beforeFirst();
			tempResult = readResultSetInSpecifiedOrder(resultSet2, user2, ROW.TOP, TOP.ONE);
			if (tempResult != TESTRESULT.PASS) {
				logError("5:" + "User " + user2 + " reading top 1 row failed");
				result = TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			result = TESTRESULT.FAIL;
			logException(e);
		}

		return (result);
	}

	/* 
	 * getBlob, getClob, Re-Read alternatively meth1
	*/
	@HelperUtil.TestAnnotation(id = "10a", description = "TENANT1, TENANT2 insert data and Re-Read alternatively - ResultSet isn't closed")public HelperUtil.TESTRESULT testCase10a() {
		return helperTestCase10(selQueryTest1, HelperUtil.USER.TENANT1, HelperUtil.USER.TENANT2);
	}

	/* 
	 * getBlob, getClob, Re-Read alternatively meth2
	*/
	@HelperUtil.TestAnnotation(id = "10b", description = "TENANT2, TENANT2 insert data and Re-Read alternatively - ResultSet isn't closed")public HelperUtil.TESTRESULT testCase10b() {
		return helperTestCase10(selQueryTest1, HelperUtil.USER.TENANT2, HelperUtil.USER.TENANT2);
	}

	/* 
	 * getBlob, getClob, Re-Read alternatively meth3
	*/
	@HelperUtil.TestAnnotation(id = "10c", description = "TENANT2, DEFAULT insert data and Re-Read alternatively - ResultSet isn't closed")public HelperUtil.TESTRESULT testCase10c() {
		return helperTestCase10(selQueryTest1, HelperUtil.USER.TENANT2, HelperUtil.USER.DEFAULT);
	}

	/* 
	 * getBlob, getClob, Re-Read alternatively meth4
	*/
	@HelperUtil.TestAnnotation(id = "10d", description = "DEFAULT, DEFAULT insert data and Re-Read alternatively - ResultSet isn't closed")public HelperUtil.TESTRESULT testCase10d() {
		return helperTestCase10(selQueryTest1, HelperUtil.USER.DEFAULT, HelperUtil.USER.DEFAULT);
	}

	/*
	 * Helper for above 4 test cases Open two result sets and verify the data
	 * read is in specified order
	 * 
	 * @param query
	 * 
	 * @param user1
	 * 
	 * @param user2
	 * 
	 * @return
	 */
	public HelperUtil.TESTRESULT helperTestCase10(String query, HelperUtil.USER user1, HelperUtil.USER user2) {
		// Reads two result sets without any rewinding, so each forward pass resumes where the
		// previous pass on that set stopped. With 20 rows, the top-ten pass on resultSet1 checks
		// rows 1 to 10. The bottom-ten pass then jumps to the end and checks rows 20 down to 11,
		// leaving the cursor on row 11.
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		HelperUtil.TESTRESULT tempResult = HelperUtil.TESTRESULT.FAIL;
		try {
			Connection connection1 = HelperUtil.userConnection.get(user1);
			PreparedStatement pstmt1 = connection1.prepareStatement(query,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet1 = pstmt1.executeQuery();
			// read first ten rows from front of rs1
			tempResult = readResultSetInSpecifiedOrder(resultSet1, user1,
					Lob.ROW.TOP, Lob.TOP.TEN);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				Logging.logError("1:User " + user1
						+ " reading top ten rows failed");
				result = HelperUtil.TESTRESULT.FAIL;
			}
			// read last ten rows from rear of rs1
			tempResult = readResultSetInSpecifiedOrder(resultSet1, user1,
					Lob.ROW.BOTTOM, Lob.TOP.TEN);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				Logging.logError("2:User " + user1
						+ " reading last ten rows failed");
				result = HelperUtil.TESTRESULT.FAIL;
			}
			// Second result set
			Connection connection2 = HelperUtil.userConnection.get(user2);
			PreparedStatement pstmt2 = connection2.prepareStatement(query,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet2 = pstmt2.executeQuery();
			// read last ten rows from rear of rs2
			tempResult = readResultSetInSpecifiedOrder(resultSet2, user2,
					Lob.ROW.BOTTOM, Lob.TOP.TEN);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				Logging.logError("3:User " + user2
						+ " reading last ten rows failed");
				result = HelperUtil.TESTRESULT.FAIL;
			}
			// read top ten rows from front of rs2
			tempResult = readResultSetInSpecifiedOrder(resultSet2, user2,
					Lob.ROW.TOP, Lob.TOP.TEN);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				Logging.logError("4:User " + user2
						+ " reading top ten rows failed");
				result = HelperUtil.TESTRESULT.FAIL;
			}
			// read top five rows from top of rs1
			tempResult = readResultSetInSpecifiedOrder(resultSet1, user1,
					Lob.ROW.TOP, Lob.TOP.FIVE);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				Logging.logError("5:User " + user1
						+ " reading top five rows failed");
				result = HelperUtil.TESTRESULT.FAIL;
			}
			// read one last row from rs2
			tempResult = readResultSetInSpecifiedOrder(resultSet2, user2,
					Lob.ROW.BOTTOM, Lob.TOP.ONE);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				Logging.logError("6:User " + user2
						+ " reading last row failed");
				result = HelperUtil.TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			result = HelperUtil.TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}

	/* 
	 * Verify the tenant names by reading from table
	*/
	@HelperUtil.TestAnnotation(id = "11a", description = "TENANT1 user reads data and ensure the tenantname_tbl(<table>) returns right username")public HelperUtil.TESTRESULT testCase11a() {
		return helperTestCase11(selTenantQuery, HelperUtil.USER.TENANT1);
	}

	/* 
	 * Verify the tenant names by reading from table
	*/
	@HelperUtil.TestAnnotation(id = "11b", description = "TENANT2 user reads data and ensure the tenantname_tbl(<table>) returns right username")public HelperUtil.TESTRESULT testCase11b() {
		return helperTestCase11(selTenantQuery, HelperUtil.USER.TENANT2);
	}

	/*
	 * Verify the tenant names by reading from table
	*/
	@HelperUtil.TestAnnotation(id = "11c", description = "DEFAULT user reads data and ensure the tenantname_tbl(<table>) returns right username")public HelperUtil.TESTRESULT testCase11c() {
		return helperTestCase11(selTenantQuery, HelperUtil.USER.DEFAULT);
	}

	/*
	 * Helper for above 3 test cases Verify the tenant names by reading from
	 * table
	 * 
	 * @param query
	 * 
	 * @param user
	 * 
	 * @return
	 */
	public HelperUtil.TESTRESULT helperTestCase11(String query, HelperUtil.USER user) {
		// Reads query on the user's connection and passes the user into verifyResultSet. Besides
		// the LOB comparison, the leading tenantname_tbl value of every row must then equal the
		// user's name, ignoring case. A scrollable result set is requested although the check only
		// moves forward.
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		HelperUtil.TESTRESULT tempResult = HelperUtil.TESTRESULT.FAIL;
		try {
			Connection connection = HelperUtil.userConnection.get(user);
			PreparedStatement pstmt = connection.prepareStatement(query,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet = pstmt.executeQuery();
			// verify resultset
			tempResult = verifyResultSet(resultSet, user);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				Logging.logError("User " + user + " failed with tenantname_tbl(<tbl>)");
				result = HelperUtil.TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			result = HelperUtil.TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}

	/* 
	 * Read from Blob, Clob Tenant1, Tenant2, Default users    1. Tenant1, 
	 * Tenant2, Default insert data in table 2. Read data from table 2
	*/
	@HelperUtil.TestAnnotation(id = "12a", description = "Threaded:TENANT1, TENANT2, DEFAULT user insert data and data is read")public HelperUtil.TESTRESULT testCase12a() {
		// Clears PUB.TEST2 and starts three writer threads at once, since each LobThreadedTests
		// constructor starts its own thread. TENANT1 writes the even indexes, TENANT2 the odd
		// ones, and DEFAULT, with TOP.TEN, indexes 0 to 10. The readers start only after all three
		// writers are joined, so every read sees the finished inserts.
		try {
			cleanup("DELETE FROM PUB.TEST2");

			LobThreadedTests insThrTest1 = new LobThreadedTests(this,
					"Tenant1_Insert", HelperUtil.USER.TENANT1, insQuery, Lob.ROW.EVEN);
			LobThreadedTests insThrTest2 = new LobThreadedTests(this,
					"Tenant2_Insert", HelperUtil.USER.TENANT2, insQuery, Lob.ROW.ODD);
			LobThreadedTests insThrTest3 = new LobThreadedTests(this,
					"Default_Insert", HelperUtil.USER.DEFAULT, insQuery, Lob.ROW.TOP,
					Lob.TOP.TEN);
			// waitForThreads joins a thread and then records its result under the thread's name.
			// Joining in this order does not order the writers themselves, which run concurrently.
			insThrTest1.waitForThreads();
			insThrTest2.waitForThreads();
			insThrTest3.waitForThreads();

			LobThreadedTests selThrTest1 = new LobThreadedTests(this,
					"Tenant1_Select", HelperUtil.USER.TENANT1, selQuery, Lob.ROW.ALL);
			LobThreadedTests selThrTest2 = new LobThreadedTests(this,
					"Tenant2_Select", HelperUtil.USER.TENANT2, selQuery, Lob.ROW.ALL);
			LobThreadedTests selThrTest3 = new LobThreadedTests(this,
					"Default_Select", HelperUtil.USER.DEFAULT, selQuery, Lob.ROW.ALL);
			selThrTest1.waitForThreads();
			selThrTest2.waitForThreads();
			selThrTest3.waitForThreads();

			// Copies the keys and sorts them, so the log lists the threads in a stable order:
			// Default_Insert, Default_Select, Tenant1_Insert and so on.
			Vector<String> v = new Vector<String>(hashThrResults.keySet());
			Collections.sort(v);
			return printThrTestResult(v);
		} catch (Exception e) {
			Logging.logException(e);
			return HelperUtil.TESTRESULT.FAIL;
		}
	}

	/* 
	 * Read from Blob, Clob Tenant1, Tenant2, Default users    Read from
	 * Blob, Clob Different combination of data
	*/
	@HelperUtil.TestAnnotation(id = "12b", description = "Threaded:TENANT1, TENANT2, DEFAULT, insert different combination of data and read")public HelperUtil.TESTRESULT testCase12b() {
		// The writers here use other subsets: TENANT1 with TOP.TEN writes indexes 0 to 10, TENANT2
		// with BOTTOM and TOP.FIVE writes 15 to 19, and DEFAULT with LAST writes only 19. The
		// readers then check every visible row.
		try {
			cleanup("DELETE FROM PUB.TEST2");

			LobThreadedTests insThrTest1 = new LobThreadedTests(this,
					"Tenant1_Insert", HelperUtil.USER.TENANT1, insQuery, Lob.ROW.TOP,
					Lob.TOP.TEN);
			LobThreadedTests insThrTest2 = new LobThreadedTests(this,
					"Tenant2_Insert", HelperUtil.USER.TENANT2, insQuery, Lob.ROW.BOTTOM,
					Lob.TOP.FIVE);
			LobThreadedTests insThrTest3 = new LobThreadedTests(this,
					"Default_Insert", HelperUtil.USER.DEFAULT, insQuery, Lob.ROW.LAST);
			insThrTest1.waitForThreads();
			insThrTest2.waitForThreads();
			insThrTest3.waitForThreads();

			LobThreadedTests selThrTest1 = new LobThreadedTests(this,
					"Tenant1_Select", HelperUtil.USER.TENANT1, selQuery, Lob.ROW.ALL);
			LobThreadedTests selThrTest2 = new LobThreadedTests(this,
					"Tenant2_Select", HelperUtil.USER.TENANT2, selQuery, Lob.ROW.ALL);
			LobThreadedTests selThrTest3 = new LobThreadedTests(this,
					"Default_Select", HelperUtil.USER.DEFAULT, selQuery, Lob.ROW.ALL);
			selThrTest1.waitForThreads();
			selThrTest2.waitForThreads();
			selThrTest3.waitForThreads();

			Vector<String> v = new Vector<String>(hashThrResults.keySet());
			Collections.sort(v);
			return printThrTestResult(v);
		} catch (Exception e) {
			Logging.logException(e);
			return HelperUtil.TESTRESULT.FAIL;
		}
	}

	/* 
	 * Read from Blob, Clob    1. Read data from table 2. Insert  into another
	 * table
	*/
	@HelperUtil.TestAnnotation(id = "13a", description = "TENANT1:getBlob, getClob. Read lob from one table and populate another table")public HelperUtil.TESTRESULT testCase13a() {
		return helperTestCase13(HelperUtil.USER.TENANT1);
	}

	/* 
	 * Read from Blob, Clob    1. Read data from table 2. Insert  into another
	 * table
	*/
	@HelperUtil.TestAnnotation(id = "13b", description = "TENANT2:getBlob, getClob. Read lob from one table and populate another table")public HelperUtil.TESTRESULT testCase13b() {
		return helperTestCase13(HelperUtil.USER.TENANT2);
	}

	/* 
	 * Read from Blob, Clob    1. Read data from table 2. Insert  into another
	 * table
	*/
	@HelperUtil.TestAnnotation(id = "13c", description = "DEFAULT:getBlob, getClob. Read lob from one table and populate another table")public HelperUtil.TESTRESULT testCase13c() {
		return helperTestCase13(HelperUtil.USER.DEFAULT);
	}

	/* 
	 * Read from Blob, Clob    1. Read data from table 2. Insert  into another
	 * table
	*/
	@HelperUtil.TestAnnotation(id = "13d", description = "SUPERTENANT:getBlob, getClob. Read lob from one table and populate another table")public HelperUtil.TESTRESULT testCase13d() {
		return helperTestCase13(HelperUtil.USER.SUPERTENANT);
	}

	/*
	 * Helper for above 4 test cases Read from Blob, Clob 1. Read data from
	 * other table 2. Insert into another table
	 * 
	 * @param user
	 * 
	 * @return
	 */
	public HelperUtil.TESTRESULT helperTestCase13(HelperUtil.USER user) {
		// Copies every row of PUB.TEST1 into PUB.TEST2 by binding each source column's value to
		// the insert parameter at the same position, then reads PUB.TEST2 back with readRows. This
		// depends on PUB.TEST1's columns being in the order of the insert list. PUB.TEST2 is not
		// cleared first, so rows left by earlier cases are verified as well.
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		String selIntQuery = "SELECT * FROM PUB.TEST1";
		String insIntQuery = "INSERT INTO PUB.TEST2(intcol, blobcol, clobcol, lvarbincol, lvarcharcol) VALUES(?, ?, ?, ?, ?)";
		// The supertenant copies into the TENANT2 partition, while most other helpers target
		// TENANT1.
		if (user.equals(HelperUtil.USER.SUPERTENANT)) {
			insIntQuery = "INSERT INTO PUB.TEST2 TENANT TENANT2 (intcol, blobcol, clobcol, lvarbincol, lvarcharcol) VALUES(?, ?, ?, ?, ?)";
		}

		String selTest2Query = "SELECT * FROM PUB.TEST2";
		try {
			Connection connection = HelperUtil.userConnection.get(user);
			PreparedStatement pstmtSel = connection.prepareStatement(
					selIntQuery, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet = pstmtSel.executeQuery();
			ResultSetMetaData metaData = resultSet.getMetaData();
			PreparedStatement pstmtIns = connection.prepareStatement(insIntQuery);
			while (resultSet.next()) {
				int index = -1;
				int resCount;
				Blob blob;
				Clob clob;
				for (int colCount = 1; colCount <= metaData.getColumnCount(); colCount++) {
					String columnTypeName = metaData.getColumnTypeName(colCount)
							.toLowerCase();
					if ("integer".equals(columnTypeName)) {
						index = resultSet.getInt(colCount);
						// The parameter index is the source column index, so intcol must be column
						// 1 of PUB.TEST1 to land on the first placeholder.
						pstmtIns.setInt(colCount, index);
					}
					if ("blob".equals(columnTypeName)) {
						blob = resultSet.getBlob(colCount);
						pstmtIns.setBlob(colCount, blob);
					}
					if ("clob".equals(columnTypeName)) {
						clob = resultSet.getClob(colCount);
						pstmtIns.setClob(colCount, clob);
					}
					/*
					 * lvarbinary and lvarchar columns are not copied,
					 * so the test is reported as unresolved
					 */
					if ("lvarbinary".equals(columnTypeName)) {
						// This return comes before executeUpdate, so if PUB.TEST1 has a column of
						// this type the first row is not inserted and the case reports UNRESOLVED.
						return HelperUtil.TESTRESULT.UNRESOLVED;
					}
					if ("lvarchar".equals(columnTypeName)) {
						return HelperUtil.TESTRESULT.UNRESOLVED;
					}
				}// for
				resCount = pstmtIns.executeUpdate();
				if (resCount != 1) {
					Logging.logError(1, resCount);
					result = HelperUtil.TESTRESULT.FAIL;
				}
			}// while
			// readRows maps anything other than PASS to FAIL, including an UNRESOLVED caused by
			// the SELECT * columns.
			HelperUtil.TESTRESULT readResult = readRows(user, selTest2Query);
			if(readResult != HelperUtil.TESTRESULT.PASS) {
				result = HelperUtil.TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			result = HelperUtil.TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}

	/* 
	 * Read Unicode data from Clob    1. Insert
	*/
	@HelperUtil.TestAnnotation(id = "14a", description = "TENANT1:Unicode data verification")public HelperUtil.TESTRESULT testCase14a() {
		return helperTestCase14(HelperUtil.USER.TENANT1);
	}

	/* 
	 * 14b. Read Unicode data from Clob    1. Insert
	*/
	@HelperUtil.TestAnnotation(id = "14b", description = "TENANT2:Unicode data verification")public HelperUtil.TESTRESULT testCase14b() {
		return helperTestCase14(HelperUtil.USER.TENANT2);
	}

	/* 
	 * 14c. Read Unicode data from Clob    1. Insert
	*/
	@HelperUtil.TestAnnotation(id = "14c", description = "DEFAULT:Unicode data verification")public HelperUtil.TESTRESULT testCase14c() {
		return helperTestCase14(HelperUtil.USER.DEFAULT);
	}

	/*
	 * Helper for above 3 test cases Read Unicode data from Clob 1. Insert into
	 * clob col with uni-eng.txt 2. Read data from clob col 3. Compare the data
	 * with uni-eng.txt
	 * 
	 * @param user
	 * 
	 * @return
	 */
	public HelperUtil.TESTRESULT helperTestCase14(HelperUtil.USER user) {
		// Clears PUB.TEST2, inserts the text of uni-eng.txt into clobcol with intcol 105, reads
		// that row back and compares it with the file, dumping the value on a mismatch. The reader
		// is closed in finally whether or not the insert worked.
		FileReader reader = null;
		PreparedStatement pstmt;
		Lob clob;
		ResultSet resultSet;
		int resultCount;
		HelperUtil.TESTRESULT tempResult = HelperUtil.TESTRESULT.FAIL;
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		try {
			cleanup("DELETE FROM PUB.TEST2");

			Connection connection = HelperUtil.userConnection.get(user);
			pstmt = connection.prepareStatement(
					"INSERT INTO PUB.TEST2 (intcol, clobcol) values (?, ?)");
			// java.io.File reads the doubled separator in this path as a single one.
			File clobFile = new File("Input//uni-eng.txt");
			reader = new FileReader(clobFile);
			pstmt.setInt(1, 105);
			pstmt.setCharacterStream(2, reader, (int) clobFile.length());
			resultCount = pstmt.executeUpdate();
			if (resultCount != 1) {
				Logging.logError(1, resultCount);
				result = HelperUtil.TESTRESULT.FAIL;
			}
			pstmt = connection.prepareStatement("SELECT clobcol FROM PUB.TEST2 WHERE intcol=105");
			resultSet = pstmt.executeQuery();
			resultSet.next();
			clob = new Lob(resultSet.getClob(1));
			tempResult = clob.verifyClobReadWrite(clobFile);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				dumpResult(clobFile, clob);
				result = HelperUtil.TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			result = HelperUtil.TESTRESULT.FAIL;
			Logging.logException(e);
		} catch (FileNotFoundException e) {
			result = HelperUtil.TESTRESULT.FAIL;
			Logging.logException(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logging.logException(e);
				}
			}
		}
		return result;
	}

	/* 
	 * Insert NULL into blob and clob    1. Check for NULL
	*/
	@HelperUtil.TestAnnotation(id = "15a", description = "TENANT1:Check for empty values for BLOB and CLOB")public HelperUtil.TESTRESULT testCase15a() {
		return helperTestCase15(HelperUtil.USER.TENANT1);
	}

	/*
	 15b. Insert NULL into blob and clob    1. Check for NULL
	*/
	@HelperUtil.TestAnnotation(id = "15b", description = "TENANT2:Check for empty values for BLOB and CLOB")public HelperUtil.TESTRESULT testCase15b() {
		return helperTestCase15(HelperUtil.USER.TENANT2);
	}

	/*
	 15c. Insert NULL into blob and clob    1. Check for NULL
	*/
	@HelperUtil.TestAnnotation(id = "15c", description = "DEFAULT:Check for empty values for BLOB and CLOB")public HelperUtil.TESTRESULT testCase15c() {
		return helperTestCase15(HelperUtil.USER.DEFAULT);
	}

	/*
	15d. Insert NULL into blob and clob    1. Check for NULL
	*/
	@HelperUtil.TestAnnotation(id = "15d", description = "SUPERTENANT:Check for empty values for BLOB and CLOB")public HelperUtil.TESTRESULT testCase15d() {
		return helperTestCase15(HelperUtil.USER.SUPERTENANT);
	}

	/*
	 * Helper for above 4 test cases Insert NULL into blob and clob 1. Check for
	 * NULL
	 * 
	 * @param user
	 * 
	 * @return
	 */
	public HelperUtil.TESTRESULT helperTestCase15(HelperUtil.USER user) {
		// Inserts a row that sets only intcol 102, reads it back with SELECT *, and expects
		// Lob.length to report -1 for each of columns 2 to 5. These positions assume PUB.TEST2's
		// columns are intcol, blobcol, clobcol, lvarbincol and lvarcharcol, the order insQuery
		// lists.
		PreparedStatement pstmt;
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		try {
			cleanup("DELETE FROM PUB.TEST2");

			Connection connection = HelperUtil.userConnection.get(user);
			String insquery = "INSERT INTO PUB.TEST2 (intcol) values (?)";
			if (user.equals(HelperUtil.USER.SUPERTENANT)) {
				insquery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol) values (?)";
			}

			pstmt = connection.prepareStatement(insquery);
			pstmt.setInt(1, 102);
			int resultCount = pstmt.executeUpdate();
			if (resultCount != 1) {
				Logging.logError(1, resultCount);
				result = HelperUtil.TESTRESULT.FAIL;
			}

			pstmt = connection .prepareStatement("SELECT * FROM PUB.TEST2 WHERE intcol=102");
			ResultSet resultSet = pstmt.executeQuery();
			resultSet.next();
			Lob blob = new Lob(resultSet.getBlob(2));
			long length = blob.length();
			// Only -1 passes, so a column holding a zero-length value would be reported as a
			// failure.
			if (length != -1) {
				Logging.logError("Blob length", -1, length);
				result = HelperUtil.TESTRESULT.FAIL;
			}
			Lob clob = new Lob(resultSet.getClob(3));
			length = clob.length();
			if (length != -1) {
				Logging.logError("Clob length", -1, length);
				result = HelperUtil.TESTRESULT.FAIL;
			}
			Lob lvarbincol = new Lob(resultSet.getBlob(4));
			length = lvarbincol.length();
			if (lvarbincol.length() != -1) {
				Logging.logError("Lvarbinary length", -1, length);
				result = HelperUtil.TESTRESULT.FAIL;
			}
			Lob lvarcharcol = new Lob(resultSet.getClob(5));
			length = lvarcharcol.length();
			if (length != -1) {
				Logging.logError("Lvarchar length", -1, length);
				result = HelperUtil.TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			result = HelperUtil.TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}

	/* 
	 * Try passing ASIIStream    Insert several lines of char data to LOB
	*/
	@HelperUtil.TestAnnotation(id = "16a", description = "SetASCIIStream:TENANT1")public HelperUtil.TESTRESULT testCase16a() {
		return helperTestCase16(HelperUtil.USER.TENANT1);
	}

	/* 
	 * Try passing ASIIStream    Insert several lines of char data to LOB
	*/
	@HelperUtil.TestAnnotation(id = "16b", description = "SetASCIIStream:TENANT2")public HelperUtil.TESTRESULT testCase16b() {
		return helperTestCase16(HelperUtil.USER.TENANT2);

	}

	/* 
	 * Try passing ASIIStream    Insert several lines of char data to LOB
	*/
	@HelperUtil.TestAnnotation(id = "16c", description = "SetASCIIStream:DEFAULT")public HelperUtil.TESTRESULT testCase16c() {
		return helperTestCase16(HelperUtil.USER.DEFAULT);
	}

	/*
	16d. Try passing ASIIStream    Insert several lines of char data to LOB
	 */
	@HelperUtil.TestAnnotation(id = "16d", description = "SetASCIIStream:SUPERTENANT")public HelperUtil.TESTRESULT testCase16d() {
		return helperTestCase16(HelperUtil.USER.SUPERTENANT);
	}


	/**
	 * Inserts rows 0 to 19, binding each CLOB file through setAsciiStream to both clobcol and
	 * lvarcharcol from two separate streams, then checks the rows with verifyResultSet.
	 */
	public TESTRESULT helperTestCase16(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream inputStream1 = null;
		FileInputStream inputStream2 = null;
		try { 
				// Clean up test table before running the test
				cleanup("DELETE FROM PUB.TEST2"); 

				// create statement and insert
				Connection connection = userConnection.get(user);
				String query = "INSERT INTO PUB.TEST2 (intcol, clobcol, lvarcharcol) values (?, ?, ?)";
				if(user.equals(USER.SUPERTENANT)) {
					query = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, clobcol, lvarcharcol) values (?, ?, ?)";
				}
				PreparedStatement pstmt = connection.prepareStatement(query);
				for(int count = 0; count < 20; count++) {
					File clobFile = clobFiles[count];
					inputStream1 = new FileInputStream(clobFile);
					inputStream2 = new FileInputStream(clobFile);
					pstmt.setInt(1, count);
					// The file's byte count is declared as the ASCII stream length, so the driver
					// is asked for the whole file.
					pstmt.setAsciiStream(2, inputStream1,(int) clobFile.length()); 
					pstmt.setAsciiStream(3, inputStream2,(int) clobFile.length());
					int resultCount = pstmt.executeUpdate();
					if (resultCount != 1) {
						Logging.logError(1, resultCount);
						result = TESTRESULT.FAIL;
					}
				}

				// select data back and check
				pstmt = connection.prepareStatement("SELECT intcol, clobcol, lvarcharcol FROM PUB.TEST2");
				ResultSet resultSet = pstmt.executeQuery();
				// If lvarcharcol reports the type name lvarchar, verifyResultSet compares the
				// first row's clobcol and then returns UNRESOLVED, which this method treats as
				// FAIL.
				if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
					result = TESTRESULT.FAIL;
				}
		} catch (SQLException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} catch (FileNotFoundException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} finally {
			try {
				if(inputStream1 != null) 
				inputStream1.close();
				if(inputStream2 != null)
				inputStream2.close();
			} catch (IOException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
			}
		}
		return result;
	}

	@HelperUtil.TestAnnotation(id = "17a", description = "SetBytes:TENANT1")
	public TESTRESULT testCase17a() {
		return helperTestCase17(USER.TENANT1);
	}

	@HelperUtil.TestAnnotation(id = "17b", description = "SetBytes:TENANT2")
	public TESTRESULT testCase17b() {
		return helperTestCase17(USER.TENANT2);
	}

	@HelperUtil.TestAnnotation(id = "17c", description = "SetBytes:DEFAULT")
	public TESTRESULT testCase17c() {
		return helperTestCase17(USER.DEFAULT);
	}

	@HelperUtil.TestAnnotation(id = "17d", description = "SetBytes:SUPERTENANT")
	public TESTRESULT testCase17d() {
		return helperTestCase17(USER.SUPERTENANT);
	}

	/**
	 * Loads each BLOB file into a byte array and binds the same array with setBytes to blobcol and
	 * lvarbincol for rows 0 to 19, then reads all the rows back.
	 */
	public TESTRESULT helperTestCase17(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream inputStream = null;
		try { 
				
				// clean up test table before running the test
				cleanup("DELETE FROM PUB.TEST2");
				
				// create statement
				Connection connection = userConnection.get(user);
				String insquery = "INSERT INTO PUB.TEST2 (intcol, blobcol, lvarbincol) values (?, ?, ?)";
				if(user.equals(USER.SUPERTENANT)) {
					insquery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, lvarbincol) values (?, ?, ?)";
				}
				PreparedStatement pstmt = connection.prepareStatement(insquery);
				for(int count = 0; count < 20; count++) {
					File blobFile = blobFiles[count];
					inputStream = new FileInputStream(blobFile);
					byte buffer[] = new byte[(int)blobFile.length()];
					inputStream.read(buffer);
					pstmt.setInt(1, count);
					pstmt.setBytes(2, buffer);
					pstmt.setBytes(3, buffer);
					int resultCount = pstmt.executeUpdate();
					if (resultCount != 1) {
						Logging.logError(1, resultCount);
						result = TESTRESULT.FAIL;
					}
				}
				
				//select data back and check
				pstmt = connection.prepareStatement("SELECT intcol, blobcol, lvarbincol FROM PUB.TEST2");
				ResultSet resultSet = pstmt.executeQuery();
				if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
					result = TESTRESULT.FAIL;
				}

	
		} catch (SQLException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} catch (FileNotFoundException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} catch (IOException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		}  finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					result = TESTRESULT.FAIL;
					Logging.logException(e);
				}
			}
		}
		return result;
	}

	@HelperUtil.TestAnnotation(id = "18a", description = "SetObject:TENANT1")
	public TESTRESULT testCase18a() {
		return helperTestCase18(USER.TENANT1);
	}

	@HelperUtil.TestAnnotation(id = "18b", description = "SetObject:TENANT2")
	public TESTRESULT testCase18b() {
		return helperTestCase18(USER.TENANT2);
	}

	@HelperUtil.TestAnnotation(id = "18c", description = "SetObject:DEFAULT")
	public TESTRESULT testCase18c() {
		return helperTestCase18(USER.DEFAULT);
	}

	@HelperUtil.TestAnnotation(id = "18d", description = "SetObject:SUPERTENANT")
	public TESTRESULT testCase18d() {
		return helperTestCase18(USER.SUPERTENANT);
	}

	/**
	 * Same round trip as helperTestCase17, except the byte arrays are bound with setObject, which
	 * leaves it to the driver to map byte[] to the LOB columns.
	 */
	public TESTRESULT helperTestCase18(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream inputStream = null;
		try { 
				
				// clean up test table before running the test
				cleanup("DELETE FROM PUB.TEST2");
				
				// create statement
				Connection connection = userConnection.get(user);
				String insquery = "INSERT INTO PUB.TEST2 (intcol, blobcol, lvarbincol) values (?, ?, ?)";
				if(user.equals(USER.SUPERTENANT)) {
					insquery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, lvarbincol) values (?, ?, ?)";
				}
				PreparedStatement pstmt = connection.prepareStatement(insquery);
				for(int count = 0; count < 20; count++) {
					File blobFile = blobFiles[count];
					inputStream = new FileInputStream(blobFile);
					byte buffer[] = new byte[(int)blobFile.length()];
					inputStream.read(buffer);
					pstmt.setInt(1, count);						
					pstmt.setObject(2, buffer);
					pstmt.setObject(3, buffer);
					int resultCount = pstmt.executeUpdate();
					if (resultCount != 1) {
						Logging.logError(1, resultCount);
						result = TESTRESULT.FAIL;
					}
				}
				
				//select data back and check
				pstmt = connection.prepareStatement("SELECT intcol, blobcol, lvarbincol FROM PUB.TEST2");
				ResultSet resultSet = pstmt.executeQuery();
				if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
					result = TESTRESULT.FAIL;
				}

	
		} catch (SQLException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} catch (FileNotFoundException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} catch (IOException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		}  finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					result = TESTRESULT.FAIL;
					Logging.logException(e);
							}
			}
		}
		return result;
	}

	@HelperUtil.TestAnnotation(id = "19a", description = "SetString:TENANT1")
	public TESTRESULT testCase19a() {
		return helperTestCase19(USER.TENANT1);
	}

	@HelperUtil.TestAnnotation(id = "19b", description = "SetString:TENANT2")
	public TESTRESULT testCase19b() {
		return helperTestCase19(USER.TENANT2);
	}

	@HelperUtil.TestAnnotation(id = "19c", description = "SetString:DEFAULT")
	public TESTRESULT testCase19c() {
		return helperTestCase19(USER.DEFAULT);
	}

	@HelperUtil.TestAnnotation(id = "19d", description = "SetString:SUPERTENANT")
	public TESTRESULT testCase19d() {
		return helperTestCase19(USER.SUPERTENANT);
	}

	/**
	 * Reads each CLOB file into a char array sized by the file's byte count and binds the
	 * resulting String with setString to clobcol and lvarcharcol for rows 0 to 19.
	 */
	public TESTRESULT helperTestCase19(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		FileReader reader = null;
		try { 
				// clean up test table before running the test
				cleanup("DELETE FROM PUB.TEST2"); 

				// create statement
				Connection connection = userConnection.get(user);
				String query = "INSERT INTO PUB.TEST2 (intcol, clobcol, lvarcharcol) values (?, ?, ?)";
				if(user.equals(USER.SUPERTENANT)) {
					query = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, clobcol, lvarcharcol) values (?, ?, ?)";
				}
				PreparedStatement pstmt = connection.prepareStatement(query);
				for(int count = 0; count < 20; count++) {
					File clobFile = clobFiles[count];
					reader = new FileReader(clobFile);
					char buffer[] = new char[(int)clobFile.length()];
					reader.read(buffer);
					pstmt.setInt(1, count);
					pstmt.setString(2, String.valueOf(buffer)); 			
					pstmt.setString(3, String.valueOf(buffer));
					int resultCount = pstmt.executeUpdate();
					if (resultCount != 1) {
						Logging.logError(1, resultCount);
						result = TESTRESULT.FAIL;
					}
				}

				// select data back and check
				pstmt = connection.prepareStatement("SELECT intcol, clobcol, lvarcharcol FROM PUB.TEST2");
				ResultSet resultSet = pstmt.executeQuery();
				if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
					result = TESTRESULT.FAIL;
				}
		} catch (SQLException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} catch (FileNotFoundException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} catch (IOException e) {
				result = TESTRESULT.FAIL;
				Logging.logException(e);
		} 
		return result;
	}
	@HelperUtil.TestAnnotation(id = "20a", description = "TENANT1:FOR UPDATE verification")
	public TESTRESULT testCase20a() {
		return helperTestCase20(USER.TENANT1);
	}

	@HelperUtil.TestAnnotation(id = "20b", description = "TENANT2:FOR UPDATE verification")
	public TESTRESULT testCase20b() {
		return helperTestCase20(USER.TENANT2);
	}

	@HelperUtil.TestAnnotation(id = "20c", description = "DEFAULT:FOR UPDATE verification")
	public TESTRESULT testCase20c() {
		return helperTestCase20(USER.DEFAULT);
	}

	/**
	 * Clears PUB.TEST2 and inserts rows 0 to 19 holding only intcol. Then, for every row of
	 * PUB.TEST1, it locks the PUB.TEST2 row with the same intcol through an updatable FOR UPDATE
	 * select and writes PUB.TEST1's Blob and Clob into it with updateRow. The final check compares
	 * every PUB.TEST2 row with the files by intcol.
	 */
	public TESTRESULT helperTestCase20(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		try { 
				// clean up test table before running the test
				cleanup("DELETE FROM PUB.TEST2"); 

				//connect and insert for a particular user
				Connection connection1 = userConnection.get(user);

				
				// create statement
				PreparedStatement pstmt = connection1.prepareStatement("INSERT INTO PUB.TEST2(intcol) VALUES (?)");
				for(int count = 0; count < 20; count++) {
					pstmt.setInt(1, count);
					int resultInt = pstmt.executeUpdate();
					if(resultInt != 1) {
						Logging.logError(1, resultInt);
						result = TESTRESULT.FAIL;
					}
				}
				
				
				PreparedStatement pstmt1 = connection1.prepareStatement("SELECT intcol, blobcol, clobcol FROM PUB.TEST1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				// The intcol placeholder is set once per source row, so this prepared statement is
				// executed again for each PUB.TEST1 row.
				PreparedStatement pstmt2 = connection1.prepareStatement("SELECT blobcol, clobcol FROM PUB.TEST2 WHERE intcol = ? FOR UPDATE", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				ResultSet resultSet = pstmt1.executeQuery();
				while(resultSet.next()) {
					Blob blob = resultSet.getBlob(2);
					Clob clob = resultSet.getClob(3);
					pstmt2.setInt(1, resultSet.getInt(1));
					ResultSet resultSet2 = pstmt2.executeQuery();
					// next() is not checked. A PUB.TEST1 intcol with no PUB.TEST2 counterpart
					// makes updateBlob throw, and the catch returns FAIL, abandoning the remaining
					// rows.
					resultSet2.next();
					resultSet2.updateBlob("blobcol", blob);
					resultSet2.updateClob("clobcol", clob);
					resultSet2.updateRow();
				}
				
				
				//select data back and check
				pstmt1 = connection1.prepareStatement("SELECT intcol, blobcol, clobcol FROM PUB.TEST2");
				ResultSet resultSet1 = pstmt1.executeQuery();
				TESTRESULT tempResult = verifyResultSet(resultSet1);
				if (tempResult != TESTRESULT.PASS) {
					result = TESTRESULT.FAIL;
				}

		} catch(SQLException e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}



	@HelperUtil.TestAnnotation(id = "21a", description = "TENANT1:Data fetched from one partition and updated into another")
	public TESTRESULT testCase21a() {
		return helperTestCase21(USER.TENANT1, USER.TENANT2);
	}

	@HelperUtil.TestAnnotation(id = "21b", description = "TENANT2:Data fetched from one partition and updated into another")
	public TESTRESULT testCase21b() {
		return helperTestCase21(USER.TENANT2, USER.TENANT1);
	}

	@HelperUtil.TestAnnotation(id = "21c", description = "DEFAULT:Data fetched from one partition and updated into another")
	public TESTRESULT testCase21c() {
		return helperTestCase21(USER.DEFAULT, USER.TENANT1);
	}

	@HelperUtil.TestAnnotation(id = "21d", description = "TENANT2:Data fetched from one partition and updated into another")
	public TESTRESULT testCase21d() {
		return helperTestCase21(USER.TENANT2, USER.DEFAULT);
	}

	/**
	 * Uses helperTestCase20 to fill user1's PUB.TEST2 rows, then has user2 insert blank rows 0 to
	 * 19. It copies user1's LOBs into them row by row, selecting on user1's connection and
	 * updating on user2's. Only user2's connection runs the final check. If the fill step fails,
	 * the method returns FAIL at once.
	 */
	public TESTRESULT helperTestCase21(USER user1, USER user2) {
		TESTRESULT result = TESTRESULT.PASS;
		try { 
				// clean up test table before running the test
				cleanup("DELETE FROM PUB.TEST2");

				//Insert some rows into table test2 for one particular user
				TESTRESULT insResult = helperTestCase20(user1);
				if(insResult != TESTRESULT.PASS) {
					Logging.logError("Insertion of data for one user in TEST2 table itself failed");
					return TESTRESULT.FAIL;
				}

				//connect and insert for 2 particular users 
				Connection connection1 = userConnection.get(user1);
				Connection connection2 = userConnection.get(user2);

				//select data from test2 for one and update it into test2 table for another
				
				// create statement
				PreparedStatement pstmt = connection2.prepareStatement("INSERT INTO PUB.TEST2(intcol) VALUES (?)");
				for(int count = 0; count < 20; count++) {
					pstmt.setInt(1, count);
					int resultInt = pstmt.executeUpdate();
					if(resultInt != 1) {
						Logging.logError(1, resultInt);
						result = TESTRESULT.FAIL;
					}
				}
				
				
				PreparedStatement pstmt1 = connection1.prepareStatement("SELECT intcol, blobcol, clobcol FROM PUB.TEST2", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				PreparedStatement pstmt2 = connection2.prepareStatement("SELECT blobcol, clobcol FROM PUB.TEST2 WHERE intcol = ? FOR UPDATE", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				ResultSet resultSet = pstmt1.executeQuery();
				while(resultSet.next()) {
					Blob blob = resultSet.getBlob(2);
					Clob clob = resultSet.getClob(3);
					pstmt2.setInt(1, resultSet.getInt(1));
					ResultSet resultSet2 = pstmt2.executeQuery();
					resultSet2.next();
					resultSet2.updateBlob("blobcol", blob);
					resultSet2.updateClob("clobcol", clob);
					resultSet2.updateRow();
				}
				
				
				//select data back and check
				pstmt1 = connection2.prepareStatement("SELECT intcol, blobcol, clobcol FROM PUB.TEST2");
				ResultSet resultSet1 = pstmt1.executeQuery();
				TESTRESULT tempResult = verifyResultSet(resultSet1);
				if (tempResult != TESTRESULT.PASS) {
					result = TESTRESULT.FAIL;
				}
			
		} catch(SQLException e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}

    @TestAnnotation(id = "22a", description = "SUPERTENANT:Insert into MT TABLE for TENANT1 which has NO SPACE for DEFAULT tenant")
    public TESTRESULT testCase22a() {
        String insquery = "INSERT INTO PUB.TEST3 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase22(USER.SUPERTENANT, insquery, USER.TENANT1);
    }

    @TestAnnotation(id = "22c", description = "DBA:Insert into MT TABLE for TENANT1 which has NO SPACE for DEFAULT tenant")
    public TESTRESULT testCase22c() {
        String insquery = "INSERT INTO PUB.TEST3 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase22(USER.DBA, insquery, USER.TENANT1);
    }

    /**
     * Inserts rows 0 to 19 into PUB.TEST3 with the caller's query, which names the target tenant,
     * then checks visibility with verifyResultForAllUsersDBA. There InsertIntoPartition is the
     * non-DBA user expected to see the rows, besides the inserting user and the DBA users.
     */
    public TESTRESULT helperTestCase22(USER user, String query,
            USER InsertIntoPartition) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST3";
        try {
            cleanup("DELETE FROM PUB.TEST3");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1 = connection1.prepareStatement(query);
            int count;
            for (count = 0; count < 20; count++) {
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
            }
            TESTRESULT tempResult = verifyResultForAllUsersDBA(user, selQuery,
                    InsertIntoPartition);
            if (tempResult != TESTRESULT.PASS) {
                result = TESTRESULT.FAIL;
            }

        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }
        return result;
    }

    @TestAnnotation(id = "23a", description = "SUPERTENANT:Insert into(TENANT1) shared table with lob column converted to MT")
    public TESTRESULT testCase23a() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.SUPERTENANT, insquery, USER.TENANT1);
    }

    @TestAnnotation(id = "23b", description = "SUPERTENANT:Insert into(DEFAULT) shared table with lob column converted to MT")
    public TESTRESULT testCase23b() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.SUPERTENANT, insquery, USER.DEFAULT);
    }

    @TestAnnotation(id = "23c", description = "DBA:Insert into(TENANT1) shared table with lob column converted to MT")
    public TESTRESULT testCase23c() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.DBA, insquery, USER.TENANT1);
    }

    @TestAnnotation(id = "23d", description = "DBA:Insert into(DEFAULT) shared table with lob column converted to MT")
    public TESTRESULT testCase23d() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.DBA, insquery, USER.DEFAULT);
    }

    @TestAnnotation(id = "23e", description = "DBA:Insert into(Non Existant Tenant) shared table with lob column converted to MT")
    public TESTRESULT acttestCase23e() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT TEANANT9 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.DBA, insquery, USER.DEFAULT);
    }

    /**
     * Same flow as helperTestCase22, run against PUB.TEST5.
     */
    public TESTRESULT helperTestCase23(USER user, String query,
            USER InsertIntoPartition) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST5";
        try {
            cleanup("DELETE FROM PUB.TEST5");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1 = connection1.prepareStatement(query);
            int count;
            for (count = 0; count < 20; count++) {
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
            }
            TESTRESULT tempResult = verifyResultForAllUsersDBA(user, selQuery,
                    InsertIntoPartition);
            if (tempResult != TESTRESULT.PASS) {
                result = TESTRESULT.FAIL;
            }
        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }
        return result;
    }

    @TestAnnotation(id = "24a", description = "SUPERTENANT:Insert into shared table")
    public TESTRESULT testCase24a() {
        String insquery = "INSERT INTO PUB.TEST4 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase24(USER.SUPERTENANT, insquery, USER.DEFAULT);
    }

    @TestAnnotation(id = "24b", description = "DBA:Insert into shared table")
    public TESTRESULT testCase24b() {
        String insquery = "INSERT INTO PUB.TEST4 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase24(USER.DBA, insquery, USER.DEFAULT);
    }

    /**
     * Same flow against PUB.TEST4 with no tenant clause. verifyResultForAllUsersDBA skips its
     * empty-result check for queries that name TEST4, so other users seeing these rows does not
     * fail the case.
     */
    public TESTRESULT helperTestCase24(USER user, String query,
            USER InsertIntoPartition) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST4";
        try {
            cleanup("DELETE FROM PUB.TEST4");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1 = connection1.prepareStatement(query);
            int count;
            for (count = 0; count < 20; count++) {
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
            }
            TESTRESULT tempResult = verifyResultForAllUsersDBA(user, selQuery,
                    InsertIntoPartition);
            if (tempResult != TESTRESULT.PASS) {
                result = TESTRESULT.FAIL;
            }

        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }
        return result;
    }

    @TestAnnotation(id = "25a", description = "DBA:Insert into MT TABLE PUB.TEST3 for all partitions(TEST3 HAS NO SPACE FOR DEFAULT TENANT)")
    public TESTRESULT testCase25a() {
        return helperTestCase25(USER.DBA);
    }

    @TestAnnotation(id = "25b", description = "SUPERTENANT:Insert into MT TABLE PUB.TEST3 for all partitions(TEST3 HAS NO SPACE FOR DEFAULT TENANT)")
    public TESTRESULT testCase25b() {
        return helperTestCase25(USER.SUPERTENANT);
    }

    /**
     * For indexes 0 and 1, inserts the file pair into PUB.TEST3 for TENANT1 and for TENANT2, then
     * verifies the whole table, tenant-name column included. The check runs inside the loop, so it
     * sees two rows after the first round and four after the second. Each insert prepares its own
     * statement on the same connection.
     */
    public TESTRESULT helperTestCase25(USER user) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        FileInputStream fis2 = null;
        FileReader reader2 = null;
        FileInputStream fis3 = null;
        FileReader reader3 = null;
        String insquery1 = "INSERT INTO PUB.TEST3 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        String insquery2 = "INSERT INTO PUB.TEST3 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
        try {
            cleanup("DELETE FROM PUB.TEST3");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1;
            int count;
            for (count = 0; count < 2; count++) {
                pstmt1 = connection1.prepareStatement(insquery1);
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                fis2 = new FileInputStream(blobFile);
                reader2 = new FileReader(clobFile);
                fis3 = new FileInputStream(blobFile);
                reader3 = new FileReader(clobFile);

                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1.prepareStatement(insquery2);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis2, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader2, (int) clobFile.length());
                resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1
                        .prepareStatement("SELECT tenantname_tbl(PUB.TEST3), intcol, blobcol, clobcol FROM PUB.TEST3");
                ResultSet resultSet = pstmt1.executeQuery();
                if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
                    result = TESTRESULT.FAIL;
                }
            }
        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } finally {
            try {
                fis1.close();
                reader1.close();
                fis2.close();
                reader2.close();
                fis3.close();
                reader3.close();
            } catch (Exception e) {
                Logging.logException(e);
                result = TESTRESULT.FAIL;
            }
        }
        return result;
    }

    @TestAnnotation(id = "26a", description = "DBA:Insert into all partitions of PUB.TEST5(shared table with LOB column converted to MT)")
    public TESTRESULT testCase26a() {
        return helperTestCase26(USER.DBA);
    }

    @TestAnnotation(id = "26b", description = "SUPERTENANT:Insert into all partitions of PUB.TEST5(shared table with LOB column converted to MT)")
    public TESTRESULT testCase26b() {
        return helperTestCase26(USER.SUPERTENANT);
    }

    /**
     * Three-partition form of helperTestCase25 on PUB.TEST5, adding DEFAULT. The check inside the
     * loop sees three rows after the first round and six after the second.
     */
    public TESTRESULT helperTestCase26(USER user) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        FileInputStream fis2 = null;
        FileReader reader2 = null;
        FileInputStream fis3 = null;
        FileReader reader3 = null;
        String insquery1 = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        String insquery2 = "INSERT INTO PUB.TEST5 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
        String insquery3 = "INSERT INTO PUB.TEST5 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
        try {
            cleanup("DELETE FROM PUB.TEST5");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1;
            int count;
            for (count = 0; count < 2; count++) {
                pstmt1 = connection1.prepareStatement(insquery1);
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                fis2 = new FileInputStream(blobFile);
                reader2 = new FileReader(clobFile);
                fis3 = new FileInputStream(blobFile);
                reader3 = new FileReader(clobFile);

                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1.prepareStatement(insquery2);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis2, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader2, (int) clobFile.length());
                resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1.prepareStatement(insquery3);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis3, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader3, (int) clobFile.length());
                resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1
                        .prepareStatement("SELECT tenantname_tbl(PUB.TEST5), intcol, blobcol, clobcol FROM PUB.TEST5");
                ResultSet resultSet = pstmt1.executeQuery();
                if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
                    result = TESTRESULT.FAIL;
                }
            }
        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } finally {
            try {
                fis1.close();
                reader1.close();
                fis2.close();
                reader2.close();
                fis3.close();
                reader3.close();
            } catch (Exception e) {
                Logging.logException(e);
                result = TESTRESULT.FAIL;
            }
        }
        return result;
    }

    // Both CLOB and BLOB columns should have null values only
    @TestAnnotation(id = "27a", description = "SUPERTENANT:Insert all NULL values for BLOB and CLOB columns in MT TABLE PUB.TEST3 for all partitions(TEST3 HAS NO SPACE FOR DEFAULT TENANT)")
    public TESTRESULT testCase27a() {
        return helperTestCase27(USER.SUPERTENANT);
    }

    @TestAnnotation(id = "27b", description = "DBA:Insert all NULL values for BLOB and CLOB columns in MT TABLE PUB.TEST3 for all partitions(TEST3 HAS NO SPACE FOR DEFAULT TENANT)")
    public TESTRESULT testCase27b() {
        return helperTestCase27(USER.DBA);
    }

    /**
     * Passes null streams with length 0 to both LOB parameters while writing indexes 0 and 1 into
     * TENANT1 and TENANT2 of PUB.TEST3. Only the insert counts are checked; nothing is read back.
     */
    public TESTRESULT helperTestCase27(USER user) {
        TESTRESULT result = TESTRESULT.PASS;
        String insquery1 = "INSERT INTO PUB.TEST3 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        String insquery2 = "INSERT INTO PUB.TEST3 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
        try {
            cleanup("DELETE FROM PUB.TEST3");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1;
            int count;
            for (count = 0; count < 2; count++) {
                pstmt1 = connection1.prepareStatement(insquery1);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, null, 0);
                pstmt1.setCharacterStream(3, null, 0);
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1.prepareStatement(insquery2);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, null, 0);
                pstmt1.setCharacterStream(3, null, 0);
                resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
            }
        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }
        return result;
    }

    @TestAnnotation(id = "28a", description = "SUPERTENANT:Insert all NULL values only for BLOB in MT TABLE PUB.TEST5 for all partitions(TEST5 IS SHARED TABLE CONVERTED TO MT)")
    public TESTRESULT testCase28a() {
        return helperTestCase28(USER.SUPERTENANT);
    }

    @TestAnnotation(id = "28b", description = "DBA:Insert all NULL values only for BLOB in MT TABLE PUB.TEST5 for all partitions(TEST5 IS SHARED TABLE CONVERTED TO MT)")
    public TESTRESULT testCase28b() {
        return helperTestCase28(USER.DBA);
    }


	/**
	 * Insert the first two CLOB files into PUB.TEST5 for TENANT1, TENANT2 and DEFAULT,
	 * leaving the BLOB column NULL.
	 * 
	 * @return TESTRESULT - PASS/FAIL
	 */
	public TESTRESULT helperTestCase28(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		FileReader reader1 = null;
		FileReader reader2 = null;
		FileReader reader3 = null;
		String insquery1 = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery2 = "INSERT INTO PUB.TEST5 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery3 = "INSERT INTO PUB.TEST5 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
		try {
			cleanup("DELETE FROM PUB.TEST5");
			Connection connection1 = HelperUtil.userConnection.get(user);
			// Each round opens three readers of the same CLOB file, one for each partition insert,
			// because a reader is consumed by the insert that uses it. The BLOB parameter gets a
			// null stream of length 0, and only the insert counts are checked.
			for (int count = 0; count < 2; count++) {
				PreparedStatement pstmt1 = connection1.prepareStatement(insquery1);
				File clobFile = clobFiles[count];
				reader1 = new FileReader(clobFile);
				reader2 = new FileReader(clobFile);
				reader3 = new FileReader(clobFile);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, null, 0);
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
				int resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery2);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, null, 0);
				pstmt1.setCharacterStream(3, reader2, (int) clobFile.length());
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery3);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, null, 0);
				pstmt1.setCharacterStream(3, reader3, (int) clobFile.length());
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
			}
		}
		catch(Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		finally {
			try {
				reader1.close();
				reader2.close();
				reader3.close();
			}
			catch(Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		}
		return result;
	}

	@TestAnnotation(id="29a",description="SUPERTENANT:Insert all NULL values only for CLOB in MT TABLE PUB.TEST5 for all partitions(TEST5 IS SHARED TABLE CONVERTED TO MT)")
	public TESTRESULT testCase29a() {
		return helperTestCase29(USER.SUPERTENANT);
	}

	@TestAnnotation(id="29b",description="DBA:Insert all NULL values only for CLOB in MT TABLE PUB.TEST5 for all partitions(TEST5 IS SHARED TABLE CONVERTED TO MT)")
	public TESTRESULT testCase29b() {
		return helperTestCase29(USER.DBA);
	}

	/**
	 * Insert the first two BLOB files into PUB.TEST5 for TENANT1, TENANT2 and DEFAULT,
	 * leaving the CLOB column NULL.
	 * 
	 * @return TESTRESULT - PASS/FAIL
	 */
	public TESTRESULT helperTestCase29(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null;
		FileInputStream fis2 = null;
		FileInputStream fis3 = null;
		String insquery1 = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery2 = "INSERT INTO PUB.TEST5 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery3 = "INSERT INTO PUB.TEST5 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
		try {
			cleanup("DELETE FROM PUB.TEST5");
			Connection connection1 = HelperUtil.userConnection.get(user);
			// Mirror of helperTestCase28: each round opens three streams of one BLOB file, binds
			// the CLOB parameter to a null reader of length 0, and checks only the insert counts.
			for (int count = 0; count < 2; count++) {
				PreparedStatement pstmt1 = connection1.prepareStatement(insquery1);
				File blobFile = blobFiles[count];
				fis1 = new FileInputStream(blobFile);
				fis2 = new FileInputStream(blobFile);
				fis3 = new FileInputStream(blobFile);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
				pstmt1.setCharacterStream(3, null, 0);
				int resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery2);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis2, (int) blobFile.length());
				pstmt1.setCharacterStream(3, null, 0);
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery3);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis3, (int) blobFile.length());
				pstmt1.setCharacterStream(3, null, 0);
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
			}
		}
		catch(Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		finally {
			try {
				fis1.close();
				fis2.close();
				fis3.close();
			}
			catch(Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		}
		return result;
	}

	@TestAnnotation(id="30a",description="DBA:Insert a Value for No SPACE TENANT(TENANT1) CLOB and BLOBs ")
	public TESTRESULT testCase30a() {
		String insquery = "INSERT INTO PUB.TEST6 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		return helperTestCase30(USER.DBA, insquery);
	}

	@TestAnnotation(id="30b",description="DBA:Insert a Value for other TENANT CLOB and BLOBs ")
	public TESTRESULT testCase30b() {
		String insquery = "INSERT INTO PUB.TEST6 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
		return helperTestCase30(USER.DBA, insquery);
	}

	@TestAnnotation(id="30c",description="DBA:Insert a Value for other TENANT CLOB and BLOBs ")
	public TESTRESULT testCase30c() {
		String insquery = "INSERT INTO PUB.TEST6 TENANT SUPER_TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		return helperTestCase30(USER.DBA, insquery);
	}

	/**
	 * Insert one row with the second BLOB and CLOB file using the given insert query.
	 * 
	 * @return TESTRESULT - PASS/FAIL
	 */
	public TESTRESULT helperTestCase30(USER user, String query) {
		// Inserts a single row, intcol 123, from file pair 1 into whatever table and tenant the
		// query names; nothing is read back. It clears PUB.TEST6 beforehand, including when
		// testCase31a and 31b hand it a PUB.TEST7 insert.
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null;
		FileReader reader1 = null;
		try {
			cleanup("DELETE FROM PUB.TEST6");
			Connection connection1 = HelperUtil.userConnection.get(user);
			PreparedStatement pstmt1 = connection1.prepareStatement(query);
			File blobFile = blobFiles[1];
			File clobFile = clobFiles[1];
			fis1 = new FileInputStream(blobFile);
			reader1 = new FileReader(clobFile);
			pstmt1.setInt(1, 123);
			pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
			pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
			int resultCount1 = pstmt1.executeUpdate();
			if (resultCount1 != 1) {
				Logging.logError(user.name(), 1, resultCount1);
				result = TESTRESULT.FAIL;
			}
		}
		catch(Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		finally {
			try {
				fis1.close();
				reader1.close();
			}
			catch(Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		}
		return result;
	}

	@TestAnnotation(id="31a",description="DBA:Insert into table with NO SPACE for all tenants except DEFAULT ")
	public TESTRESULT testCase31a() {
		// Reuses helperTestCase30 with a PUB.TEST7 insert into the DEFAULT tenant.
		String insquery = "INSERT INTO PUB.TEST7 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
		return helperTestCase30(USER.DBA, insquery);
	}

	@TestAnnotation(id="31b",description="DBA:Insert into table with NO SPACE for all tenants except DEFAULT ")
	public TESTRESULT testCase31b() {
		String insquery = "INSERT INTO PUB.TEST7 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
		return helperTestCase30(USER.SUPERTENANT, insquery);
	}

	/**
	 * Update BLOB, CLOB columns in an MT table using the FOR UPDATE clause
	 * 
	 * @return TESTRESULT - PASS/FAIL
	 */
	@TestAnnotation(id="32a",description="DBA:Update BLOB and CLOB columns in MT Table")
	public TESTRESULT testCase32a() {
		return helperTestCase32(USER.DBA);
	}

	/**
	 * Update BLOB, CLOB columns in an MT table using the FOR UPDATE clause
	 * @return TESTRESULT - PASS/FAIL
	 */
	@TestAnnotation(id="32b",description="SUPERTENANT:Update BLOB and CLOB columns in MT Table")
	public TESTRESULT testCase32b() {
		return helperTestCase32(USER.SUPERTENANT);
	}

	/**
	 * Fill PUB.TEST2 and PUB.TEST5 for TENANT1, copy the LOBs of PUB.TEST2 into the
	 * matching rows of PUB.TEST5 through an updatable ResultSet and verify PUB.TEST5.
	 * 
	 * @return TESTRESULT - PASS/FAIL
	 */
	public TESTRESULT helperTestCase32(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null;
		FileReader reader1 = null;
		FileInputStream fis2 = null;
		FileReader reader2 = null;
		try {
			cleanup("DELETE FROM PUB.TEST2");
			cleanup("DELETE FROM PUB.TEST5");
			Connection connection1 = HelperUtil.userConnection.get(user);
			// Rows 0 and 1 go into TENANT1 of both PUB.TEST2 and PUB.TEST5, each with its own
			// streams, so every target row exists before the copy loop below looks it up by
			// intcol.
			for (int count = 0; count < 2; count++) {
				String insquery2 = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) VALUES (?, ?, ?)";
				String insquery5 = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) VALUES (?, ?, ?)";
				PreparedStatement pstmt = connection1.prepareStatement(insquery2);
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];
				fis1 = new FileInputStream(blobFile);
				reader1 = new FileReader(clobFile);
				fis2 = new FileInputStream(blobFile);
				reader2 = new FileReader(clobFile);
				// The inner try blocks log exceptions and set FAIL; the remaining steps still
				// run.
				try {
					pstmt.setInt(1, count);
					pstmt.setBinaryStream(2, fis1, (int) blobFile.length());
					pstmt.setCharacterStream(3, reader1, (int) clobFile.length());
					int resultInt1 = pstmt.executeUpdate();
					if (resultInt1 != 1) {
						Logging.logError(1, resultInt1);
						result = TESTRESULT.FAIL;
					}
				}
				catch(Exception e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				}
				try {
					pstmt = connection1.prepareStatement(insquery5);
					pstmt.setInt(1, count);
					pstmt.setBinaryStream(2, fis2, (int) blobFile.length());
					pstmt.setCharacterStream(3, reader2, (int) clobFile.length());
					int resultInt2 = pstmt.executeUpdate();
					if (resultInt2 != 1) {
						Logging.logError(1, resultInt2);
						result = TESTRESULT.FAIL;
					}
				}
				catch(Exception e) {
					Logging.logException(e);
					result = TESTRESULT.FAIL;
				}
			}
			// The WHERE clause limits the source rows to TENANT1, the same partition the inserts
			// above used.
			PreparedStatement pstmt1 = connection1.prepareStatement("SELECT intcol,blobcol, clobcol FROM PUB.TEST2 WHERE TENANTNAME_TBL(PUB.TEST2) = 'TENANT1'",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			PreparedStatement pstmt2 = connection1.prepareStatement("SELECT blobcol, clobcol FROM PUB.TEST5 WHERE intcol=? FOR UPDATE",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			try {
				ResultSet resultSet = pstmt1.executeQuery();
				while (resultSet.next()) {
					Blob blob = resultSet.getBlob(2);
					Clob clob = resultSet.getClob(3);
					pstmt2.setInt(1, resultSet.getInt(1));
					ResultSet resultSet2 = pstmt2.executeQuery();
					// The result of next() is not checked; if no row in PUB.TEST5 has that intcol,
					// the updates that follow throw and the inner catch logs and sets FAIL.
					resultSet2.next();
					resultSet2.updateBlob("blobcol", blob);
					resultSet2.updateClob("clobcol", clob);
					resultSet2.updateRow();
				}
			}
			catch(Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
			pstmt1 = connection1.prepareStatement("SELECT intcol, blobcol, clobcol FROM PUB.TEST5");
			ResultSet resultSet1 = pstmt1.executeQuery();
			// Checks every PUB.TEST5 row the user can see, so the copied LOBs of rows 0 and 1 must
			// equal file pairs 0 and 1.
			TESTRESULT tempResult = verifyResultSet(resultSet1);
			if (tempResult != TESTRESULT.PASS) {
				result = TESTRESULT.FAIL;
			}
		}
		catch(Exception e) {
			Logging.logException(e);
			result = TESTRESULT.FAIL;
		}
		finally {
			try {
				fis1.close();
				reader1.close();
				fis2.close();
				reader2.close();
			}
			catch(Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		}
		return result;
	}

	@TestAnnotation(id="33a",description="DBA:Delete all the LOB Data")
	public TESTRESULT testCase33a() {
		return helperTestCase33(USER.DBA);
	}

	@TestAnnotation(id="33b",description="SUPERTENANT:Delete all the LOB Data")
	public TESTRESULT testCase33b() {
		// Case 33b runs helperTestCase33 with USER.SUPERTENANT, the user its description
		// names.
		return helperTestCase33(USER.SUPERTENANT);
	}

	/**
	 * Insert two rows into PUB.TEST2 for each of TENANT1, TENANT2 and DEFAULT, then delete
	 * them all and check that six rows were deleted.
	 * 
	 * @return TESTRESULT - PASS/FAIL
	 */
	public TESTRESULT helperTestCase33(USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null;
		FileReader reader1 = null;
		FileInputStream fis2 = null;
		FileReader reader2 = null;
		FileInputStream fis3 = null;
		FileReader reader3 = null;
		String insquery1 = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery2 = "INSERT INTO PUB.TEST2 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery3 = "INSERT INTO PUB.TEST2 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
		try {
			cleanup("DELETE FROM PUB.TEST2");
			Connection connection1 = HelperUtil.userConnection.get(user);
			for (int count = 0; count < 2; count++) {
				PreparedStatement pstmt1 = connection1.prepareStatement(insquery1);
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];
				fis1 = new FileInputStream(blobFile);
				reader1 = new FileReader(clobFile);
				fis2 = new FileInputStream(blobFile);
				reader2 = new FileReader(clobFile);
				fis3 = new FileInputStream(blobFile);
				reader3 = new FileReader(clobFile);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
				int resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery2);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis2, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader2, (int) clobFile.length());
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery3);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis3, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader3, (int) clobFile.length());
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(user.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
			}
			// cleanup emptied the table first, so after two rounds of three inserts a full DELETE
			// has to report exactly 6 rows.
			PreparedStatement pstmt1 = connection1.prepareStatement("DELETE FROM PUB.TEST2");
			int resultCount2 = pstmt1.executeUpdate();
			if (resultCount2 != 6) {
				Logging.logError(user.name(), 6, resultCount2);
				result = TESTRESULT.FAIL;
			}
		}
		catch(Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		finally {
			try {
				fis1.close();
				reader1.close();
				fis2.close();
				reader2.close();
				fis3.close();
				reader3.close();
			}
			catch(Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		}
		return result;
	}


	@TestAnnotation(id = "34a", description = "DBA:Delete LOB Data For a Particular tenant")
	public TESTRESULT testCase34a() {
		return helperTestCase34(USER.DBA);
	}

	@TestAnnotation(id = "34b", description = "SUPERTENANT:Delete LOB Data For a Particular tenant")
	public TESTRESULT testCase34b() {
		return helperTestCase34(USER.SUPERTENANT);
	}

	/**
	 * Fills PUB.TEST2 with indexes 0 and 1 in TENANT1, TENANT2 and DEFAULT, six rows in all. It
	 * then deletes the TENANT1 rows by tenant name and expects 2 deleted, and finally lists the
	 * distinct tenant names left, failing if TENANT1 still appears.
	 */
	public TESTRESULT helperTestCase34(USER userType) {
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null;
		FileReader reader1 = null;
		FileInputStream fis2 = null;
		FileReader reader2 = null;
		FileInputStream fis3 = null;
		FileReader reader3 = null;
		PreparedStatement pstmt1;
		Connection connection1;
		String insquery1 = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery2 = "INSERT INTO PUB.TEST2 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery3 = "INSERT INTO PUB.TEST2 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
		try {
			cleanup("DELETE FROM PUB.TEST2");
			connection1 = userConnection.get(userType);
			int resultCount1;
			for (int count = 0; count < 2; count++) {
				pstmt1 = connection1.prepareStatement(insquery1);
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];
				fis1 = new FileInputStream(blobFile);
				reader1 = new FileReader(clobFile);
				fis2 = new FileInputStream(blobFile);
				reader2 = new FileReader(clobFile);
				fis3 = new FileInputStream(blobFile);
				reader3 = new FileReader(clobFile);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(userType.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery2);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis2, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader2, (int) clobFile.length());
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(userType.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery3);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis3, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader3, (int) clobFile.length());
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(userType.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
			}
			pstmt1 = connection1
					.prepareStatement("DELETE FROM PUB.TEST2 WHERE TENANTNAME_TBL(PUB.TEST2)='TENANT1'");
			resultCount1 = pstmt1.executeUpdate();
			if (resultCount1 != 2) {
				Logging.logError(userType.name(), 2, resultCount1);
				result = TESTRESULT.FAIL;
			}
			pstmt1 = connection1
					.prepareStatement("SELECT DISTINCT TENANTNAME_TBL(PUB.TEST2) FROM PUB.TEST2");
			ResultSet rs = pstmt1.executeQuery();
			while (rs.next()) {
				String TenantName = rs.getString(1);
				if ("TENANT1".equals(TenantName)) {
					Logging.logError(userType.name(), "TENANT2 and Default", "Tenannt1");
					result = TESTRESULT.FAIL;
				}
			}
		} catch (Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		} finally {
			try {
				fis1.close();
				reader1.close();
				fis2.close();
				reader2.close();
				fis3.close();
				reader3.close();
			} catch (Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		}
		return result;
	}

	@TestAnnotation(id = "35a", description = "DBA:Delete LOB Data For a Particular tenant on shared table")
	public TESTRESULT testCase35a() {
		return helperTestCase35(USER.DBA);
	}

	@TestAnnotation(id = "35b", description = "SUPERTENANT:Delete LOB Data For a Particular tenant on shared table")
	public TESTRESULT testCase35b() {
		return helperTestCase35(USER.SUPERTENANT);
	}

	/**
	 * Inserts indexes 0 to 5 into the shared table PUB.TEST4 with no tenant clause, then deletes
	 * intcol below 2 and expects exactly rows 0 and 1 to go, a count of 2.
	 */
	public TESTRESULT helperTestCase35(USER userType) {
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null;
		FileReader reader1 = null;
		PreparedStatement pstmt1;
		Connection connection1;
		String insquery1 = "INSERT INTO PUB.TEST4 (intcol, blobcol, clobcol) values (?, ?, ?)";
		try {
			cleanup("DELETE FROM PUB.TEST4");
			connection1 = userConnection.get(userType);
			int resultCount1;
			for (int count = 0; count < 6; count++) {
				pstmt1 = connection1.prepareStatement(insquery1);
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];
				fis1 = new FileInputStream(blobFile);
				reader1 = new FileReader(clobFile);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(userType.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
			}
			pstmt1 = connection1
					.prepareStatement("DELETE FROM PUB.TEST4 WHERE intcol < 2");
			resultCount1 = pstmt1.executeUpdate();
			if (resultCount1 != 2) {
				Logging.logError(userType.name(), 2, resultCount1);
				result = TESTRESULT.FAIL;
			}
		} catch (Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		} finally {
			try {
				fis1.close();
				reader1.close();
			} catch (Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		}
		return result;
	}

	@TestAnnotation(id = "36a", description = "DBA:Delete LOB Data which is NULL on a shared table")
	public TESTRESULT testCase36a() {
		return helperTestCase36(USER.DBA);
	}

	@TestAnnotation(id = "36b", description = "SUPERTENANT:Delete LOB Data which is NULL on a shared table")
	public TESTRESULT testCase36b() {
		return helperTestCase36(USER.SUPERTENANT);
	}

	/**
	 * The delete check of helperTestCase35 on four rows whose LOB parameters are bound to null
	 * streams: indexes 0 to 3 go in, and deleting intcol below 2 must remove 2.
	 */
	public TESTRESULT helperTestCase36(USER userType) {
		TESTRESULT result = TESTRESULT.PASS;
		PreparedStatement pstmt1;
		Connection connection1;
		String insquery1 = "INSERT INTO PUB.TEST4 (intcol, blobcol, clobcol) values (?, ?, ?)";
		try {
			cleanup("DELETE FROM PUB.TEST4");
			connection1 = userConnection.get(userType);
			int resultCount1;
			for (int count = 0; count < 4; count++) {
				pstmt1 = connection1.prepareStatement(insquery1);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, null, 0);
				pstmt1.setCharacterStream(3, null, 0);
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(userType.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
			}
			pstmt1 = connection1
					.prepareStatement("DELETE FROM PUB.TEST4 WHERE intcol < 2");
			resultCount1 = pstmt1.executeUpdate();
			if (resultCount1 != 2) {
				Logging.logError(userType.name(), 2, resultCount1);
				result = TESTRESULT.FAIL;
			}
		} catch (Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}

	@TestAnnotation(id = "37a", description = "DBA:Delete LOB Data For a Particular tenant where Data is NULL")
	public TESTRESULT testCase37a() {
		return helperTestCase37(USER.DBA);
	}

	@TestAnnotation(id = "37b", description = "SUPERTENANT:Delete LOB Data For a Particular tenant where Data is NULL")
	public TESTRESULT testCase37b() {
		return helperTestCase37(USER.SUPERTENANT);
	}

	/**
	 * helperTestCase34 with null LOB parameters: six rows across TENANT1, TENANT2 and DEFAULT, 2
	 * deleted for TENANT1, and no TENANT1 name left afterwards.
	 */
	public TESTRESULT helperTestCase37(USER userType) {
		TESTRESULT result = TESTRESULT.PASS;
		PreparedStatement pstmt1;
		Connection connection1;
		String insquery1 = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery2 = "INSERT INTO PUB.TEST2 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String insquery3 = "INSERT INTO PUB.TEST2 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
		try {
			cleanup("DELETE FROM PUB.TEST2");
			connection1 = userConnection.get(userType);
			int resultCount1;
			for (int count = 0; count < 2; count++) {
				pstmt1 = connection1.prepareStatement(insquery1);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, null, 0);
				pstmt1.setCharacterStream(3, null, 0);
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(userType.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery2);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, null, 0);
				pstmt1.setCharacterStream(3, null, 0);
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(userType.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
				pstmt1 = connection1.prepareStatement(insquery3);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, null, 0);
				pstmt1.setCharacterStream(3, null, 0);
				resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					Logging.logError(userType.name(), 1, resultCount1);
					result = TESTRESULT.FAIL;
				}
			}
			pstmt1 = connection1
					.prepareStatement("DELETE FROM PUB.TEST2 WHERE TENANTNAME_TBL(PUB.TEST2)='TENANT1'");
			resultCount1 = pstmt1.executeUpdate();
			if (resultCount1 != 2) {
				Logging.logError(userType.name(), 2, resultCount1);
				result = TESTRESULT.FAIL;
			}
			pstmt1 = connection1
					.prepareStatement("SELECT DISTINCT TENANTNAME_TBL(PUB.TEST2) FROM PUB.TEST2");
			ResultSet rs = pstmt1.executeQuery();
			while (rs.next()) {
				String TenantName = rs.getString(1);
				if ("TENANT1".equals(TenantName)) {
					Logging.logError(userType.name(), "TENANT2 and Default", "Tenannt1");
					result = TESTRESULT.FAIL;
				}
			}
		} catch (Exception e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}

	/**
	 * Inserts uni-eng.txt through setAsciiStream as intcol 1, reads the row back and reads the
	 * CLOB in several ways. These are a character-by-character copy into a file, a block read of
	 * the same reader printed to standard output, and a block read through ReaderInputStream
	 * logged as hex. The result reflects only SQL errors, a missing input file or a failure
	 * closing the input; the content is not compared.
	 */
	public TESTRESULT enhelperTestCase140(USER userType1) {
		TESTRESULT result = TESTRESULT.PASS;
		Connection connection1;
		FileInputStream fis2 = null;
		try {
			cleanup("DELETE FROM PUB.TEST2");
			connection1 = userConnection.get(userType1);
			PreparedStatement pstmt1 = connection1.prepareStatement("INSERT INTO PUB.TEST2 (intcol, clobcol) values (?, ?)");
			// This path uses backslash separators, unlike the forward slashes in helperTestCase14;
			// java.io.File treats a backslash as a separator only on Windows.
			File clobFile = new File("Input\\uni-eng.txt");
			fis2 = new FileInputStream(clobFile);
			pstmt1.setInt(1, 1);
			pstmt1.setAsciiStream(2, fis2, (int) clobFile.length());
			int resultCount1 = pstmt1.executeUpdate();
			if (resultCount1 != 1) {
				Logging.logError(userType1.name(), 1, resultCount1);
				result = TESTRESULT.FAIL;
			}
			pstmt1 = connection1.prepareStatement("SELECT intcol, clobcol FROM PUB.TEST2");
			ResultSet resultSet1 = pstmt1.executeQuery();
			// next() is not checked. With no row, the following getCharacterStream throws
			// SQLException and the case returns FAIL.
			resultSet1.next();
			// ReaderInputStream re-encodes the CLOB characters as UTF8 bytes. An unsupported
			// encoding leaves input null, and the hex loop below then ends in its catch.
			InputStream input = null;
			try {
				input = new ReaderInputStream(resultSet1.getCharacterStream(2),
						"UTF8");
			} catch (UnsupportedEncodingException e) {
				Logging.logException(e);
			}

			byte[] buff2 = new byte[1024];
			char[] buff1 = new char[1024];
			File data = new File("C:\\a.txt");
			// A second getCharacterStream call on the same column. This reader feeds both the file
			// copy and the block read that follow.
			Reader reader = resultSet1.getCharacterStream(2);
			FileWriter writer = null;

			try {
				writer = new FileWriter(data);
			} catch (IOException e) {
				Logging.logException(e);
			}
			// copy the clob one character at a time into the output file
			char[] buffer = new char[1];
			// Reads one character per call until read returns -1, writing each character to the
			// output file; this consumes the reader completely.
			try {
				while (reader.read(buffer) > 0) {
					writer.write(buffer);
				}
			}
			catch (IOException e) {
				Logging.logException(e);
			}

			try {
				writer.close();
			} catch (IOException e) {
				Logging.logException(e);
			}

			// The copy above drained reader, so the first read here returns -1. The inner loop
			// ends with offset 0, the 1024 initial null characters of buff1 are printed once, and
			// the do-while stops because read is negative.
			int read = -1;
			try {
				do {
					int offset = 0;
					// fill the buffer as far as the reader allows
					while (offset < 1024
							&& (read = reader.read(buff1, offset, 1024
									- offset)) >= 0) {
						offset += read;
					}
					Logging.logDetails("Expected:");
					for(int j = 0; j< 1024; j++)
					{
						System.out.print(buff1[j]);
					}
				} while (read >= 0);

			} catch (Exception e) {
				Logging.logException(e);
			}

			// Reads input in blocks of up to 1024 bytes, filling each block as far as the data
			// allows, and logs every block as a hex dump until input reports end of stream.
			read = -1;
			try {
				do {
					int offset = 0;
					while (offset < 1024
							&& (read = input.read(buff2, offset, 1024
									- offset)) >= 0) {
						offset += read;
					}
					Logging.logDetails("Expected:" + Lob.byteArrayToHexDump(buff2));
				} while (read >= 0);

			} catch (Exception e) {
				Logging.logException(e);
			}
		} catch (SQLException e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		} catch (FileNotFoundException e1) {
			result = TESTRESULT.FAIL;
			Logging.logException(e1);
		}
		finally {
			try {
				fis2.close();
			} catch (Exception e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
		}
		return result;
	}

	@TestAnnotation(id = "81a", description = "TENANT1:Insert empty_blob and empty_clob")
	public TESTRESULT entestCase81a() {
		return helperTestCase81(USER.TENANT1);
	}

	/**
	 * Inserts intcol 1 with the server functions empty_blob() and empty_clob() as literal values,
	 * then runs verifyResultForAllUsers. Because intcol is 1, its owner check compares those LOBs
	 * with blobFiles[1] and clobFiles[1].
	 */
	public TESTRESULT helperTestCase81(USER userType1) {
		TESTRESULT result = TESTRESULT.PASS;
		String insQuery = "INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (1, empty_blob(), empty_clob())";
		String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST2";
		Connection connection1;
		try {
			cleanup("DELETE FROM PUB.TEST2");
			connection1 = userConnection.get(userType1);
			PreparedStatement pstmt1 = connection1.prepareStatement(insQuery);
			int resultCount1 = pstmt1.executeUpdate();
			if (resultCount1 != 1) {
				Logging.logError(userType1.name(), 1, resultCount1);
				result = TESTRESULT.FAIL;
			}
			TESTRESULT tempResult = verifyResultForAllUsers(userType1, selQuery);
			if (tempResult != TESTRESULT.PASS) {
				result = TESTRESULT.FAIL;
			}
		} catch (SQLException e) {
			result = TESTRESULT.FAIL;
			Logging.logException(e);
		}
		return result;
	}

	// Supporting threads for concurrent reads and updates
	private class LobThreadedTests extends Thread {
		/**
		 * The started worker thread. This object extends Thread but is only handed to this
		 * separate Thread as its Runnable, so start is not called on the object itself.
		 */
		Thread thread;
		private LobTests lobTests;
		private USER user;
		private String query;
		private ROW row;
		private TOP top;
		/**
		 * Set from the query type in localStart: true sends run to readSpecificRows, false to
		 * writeSpecificRows.
		 */
		private boolean isRead = false;
		/**
		 * Written by the worker in run and read by waitForThreads after join; the join makes the
		 * worker's write visible to the joining thread.
		 */
		private TESTRESULT result = TESTRESULT.PASS;

		/**
		 * Both constructors start the thread before returning, so creating an instance is what
		 * launches the work. This form passes a null top.
		 */
		LobThreadedTests(LobTests lobTests, String threadName, USER user,
		    String query, ROW row) {
			localStart(lobTests, threadName, user, query, row, null);
		}

		LobThreadedTests(LobTests lobTests, String threadName, USER user,
		    String query, ROW row, TOP top) {
			localStart(lobTests, threadName, user, query, row, top);
		}

		public void localStart(LobTests lobTests, String threadName, USER user,
		    String query, ROW row, TOP top) {
			// HelperUtil.queryType classifies the query text. For a type outside SELECT, INSERT,
			// UPDATE and DELETE, thread stays null and setName below throws NullPointerException
			// inside the constructor.
			switch (HelperUtil.queryType(query)) {
				case SELECT:
					thread = new Thread(this, "Reading LOB Data");
					isRead = true;
					break;
				case INSERT:
				case UPDATE:
				case DELETE:
					thread = new Thread(this, "Update operation on LOB Data");
					break;
				default:
					break;
			}

			// The fields are set before thread.start, and the start guarantees the worker sees
			// those values. Assigning them after start would let run read values that are not yet
			// set.
			this.lobTests = lobTests;
			this.user = user;
			this.query = query;
			this.row = row;
			this.top = top;
			thread.setName(threadName);
			thread.start();
		}

		/**
		 * Runs on the worker thread and turns any non-PASS result from the shared LobTests helpers
		 * into FAIL.
		 */
		public void run() {
			if (isRead == true) {
				if (TESTRESULT.PASS != lobTests.readSpecificRows(this.user, this.query, this.row,
				    this.top)) {
					this.result = TESTRESULT.FAIL;
				}
			}
			else {
				if (TESTRESULT.PASS != lobTests.writeSpecificRows(this.user, this.query, this.row,
				    this.top)) {
					this.result = TESTRESULT.FAIL;
				}
			}
		}

		/**
		 * Blocks until the worker ends, then records its result under the thread name. If the wait
		 * is interrupted nothing is recorded, so printThrTestResult finds either an older entry of
		 * that name or none, and none counts as FAIL.
		 */
		public void waitForThreads() {
			try {
				thread.join();
				addThreadResult(thread.getName(), result);
			} catch (InterruptedException e) {
				Logging.logException(e);
			}
		}
	}
}
