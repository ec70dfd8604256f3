package jdbc.openedge.lobtests;

import static jdbc.openedge.common.HelperUtil.userConnection;
import static jdbc.openedge.common.Logging.logError;
import static jdbc.openedge.common.Logging.logException;
import static jdbc.openedge.common.Logging.logInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.TestAnnotation;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.lobtests.Lob.ROW;
import jdbc.openedge.lobtests.Lob.TOP;

public class LobTests {

	/**
	 * Maps a thread name to that thread's result; printThrTestResult reads it.
	 */
	private Hashtable<String, TESTRESULT> hashThrResults = new Hashtable<>();

	/**
	 * QUERIES
	 **/
	private String insQuery = "INSERT INTO PUB.TEST2(intcol, blobcol, clobcol, lvarbincol, lvarcharcol) values (?, ?, ?, ?, ?)";
	private String selQuery = "SELECT * FROM PUB.TEST2";
	private String selQueryTest1 = "SELECT * FROM PUB.TEST1";


	/**
	 * These run during static initialization and depend on inputDir, clobfilter and blobfilter
	 * being declared and initialized before this line. listFiles returns null if the directory is
	 * missing, and indexing the array later then throws.
	 */
	private static File[] clobFiles = LobTests.inputDir.listFiles(LobTests.clobfilter);
	private static File[] blobFiles = LobTests.inputDir.listFiles(LobTests.blobfilter);

	/**
	 * Test Helper function: Insert the same blob/clob data for both passed in users.
	 * Each user then reads and verifies the data
	 */

	public TESTRESULT helperTestCase6(USER user1, USER user2) {
		TESTRESULT result = TESTRESULT.PASS;
		Connection connection2;
		FileInputStream fis1 = null;
		FileInputStream fis2 = null;
		FileReader reader1 = null;
		FileReader reader2 = null;
		int count;
		String insQuery = "INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)";
		String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST2";
		if (user1.equals(USER.SUPERTENANT)) {
			// The supertenant has to name a target tenant explicitly on insert; here its rows go
			// to TENANT1.
			insQuery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
		}

		try {
			// Clears the table before inserting so earlier runs do not add rows that would break
			// verification.
			cleanup("DELETE FROM PUB.TEST2");
			Connection connection1 = userConnection.get(user1);
			connection2 = userConnection.get(user2);
			PreparedStatement pstmt1 = connection1.prepareStatement(insQuery);
			PreparedStatement pstmt2 = connection2.prepareStatement(insQuery);
			for (count = 0; count < 20; count++) {
				// blobFiles and clobFiles must each hold at least 20 entries; fewer throws
				// ArrayIndexOutOfBoundsException, which neither catch clause handles. Entries pair
				// by position in listFiles order, which the platform does not guarantee to be
				// sorted.
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];

				fis1 = new FileInputStream(blobFile);
				reader1 = new FileReader(clobFile);

				// The second pair of streams reads the same files again, because a stream bound to
				// one statement is consumed when it executes and cannot be reused for the other
				// user.
				fis2 = new FileInputStream(blobFile);
				reader2 = new FileReader(clobFile);

				pstmt1.setInt(1, count);
				// The length is cast from long to int, so files are assumed to be under 2 GB; a
				// larger file would give a wrong or negative length.
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
				// For the character stream the length passed is the file's byte size, which
				// matches the character count only when every character is encoded in one byte.
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());

				pstmt2.setInt(1, count);
				pstmt2.setBinaryStream(2, fis2, (int) blobFile.length());
				pstmt2.setCharacterStream(3, reader2, (int) clobFile.length());

				// Both users insert the same intcol values 0 to 19, so the table must accept
				// duplicate keys across users; each insert is expected to affect exactly one row.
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
			pstmt1 = connection1.prepareStatement(selQuery);
			ResultSet resultSet1 = pstmt1.executeQuery();
			pstmt2 = connection2.prepareStatement(selQuery);
			ResultSet resultSet2 = pstmt2.executeQuery();
			// Each user reads the table on its own connection, so the check covers what that user
			// sees, not just what it wrote.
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
			// Every stream variable still holds the last value assigned inside the loop, so only
			// the set from the final pass reaches close(); earlier passes' streams are not closed
			// here. A failure in close() also skips the remaining closes and turns a passing run
			// into FAIL.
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

				// fis2 and reader2 are opened but never bound to a statement here; only the final
				// pass's pair reaches the close in finally.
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

			// Only user1 inserts; every user then runs the same SELECT, so what each one should
			// see depends on user1's tenant.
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
		TESTRESULT result = TESTRESULT.PASS;

		try {
			cleanup("DELETE FROM PUB.TEST2");
			// A failure in a write or read step is logged but does not change result, so these
			// cases return FAIL only when an exception escapes.
			TESTRESULT tempResult = writeSpecificRows(USER.TENANT1, insQuery, ROW.EVEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to insert data");
			}

			// TENANT1 writes the even rows and TENANT2 the odd rows, so each tenant's ROW.ALL read
			// covers the full set only if the tenants see each other's rows.
			tempResult = writeSpecificRows(USER.TENANT2, insQuery, ROW.ODD);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to insert data");
			}

			tempResult = readSpecificRows(USER.TENANT1, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to read all data");
			}
			tempResult = readSpecificRows(USER.TENANT2, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to read all data");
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
			}
			// TENANT2 writes the bottom ten rows. These may overlap the even rows written by
			// TENANT1, depending on how writeSpecificRows maps ROW.BOTTOM.
			tempResult = writeSpecificRows(USER.TENANT2, insQuery, ROW.BOTTOM, TOP.TEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to insert data");
			}
			tempResult = writeSpecificRows(USER.DEFAULT, insQuery, ROW.ODD);
			if (tempResult != TESTRESULT.PASS) {
				logError("DEFAULT user failed to insert data");
			}
			tempResult = readSpecificRows(USER.TENANT2, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to read data");
			}
			tempResult = readSpecificRows(USER.TENANT1, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to read all data");
			}
			tempResult = readSpecificRows(USER.DEFAULT, selQuery, ROW.ALL);
			if (tempResult != TESTRESULT.PASS) {
				logError("DEFAULT user failed to read data");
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
			}
			tempResult = writeSpecificRows(USER.TENANT2, insQuery, ROW.BOTTOM, TOP.TEN);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to insert data");
			}
			tempResult = writeSpecificRows(USER.DEFAULT, insQuery, ROW.ODD);
			if (tempResult != TESTRESULT.PASS) {
				logError("DEFAULT user failed to insert data");
			}
			// Unlike 8b, the reads use readRows instead of readSpecificRows with ROW.ALL.
			tempResult = readRows(USER.TENANT2, selQuery);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant2 user failed to read data");
			}
			tempResult = readRows(USER.TENANT1, selQuery);
			if (tempResult != TESTRESULT.PASS) {
				logError("Tenant1 user failed to read data");
			}
			tempResult = readRows(USER.DEFAULT, selQuery);
			if (tempResult != TESTRESULT.PASS) {
				logError("DEFAULT user failed to read data");
			}

		}

		catch (Exception e) {
			result = TESTRESULT.FAIL;
			logException(e);

		}

		return (result);

	}

	/**
	 * Combines the per-thread results recorded in hashThrResults. A name with no entry gives null,
	 * which is logged as "null" and counted as FAIL.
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
	 * Both result sets stay open while the code switches between them, so reading on one
	 * connection must not disturb the cursor on the other. For 9b and 9d the same user is passed
	 * twice, so both statements run on one connection.
	 */
	public TESTRESULT helperTestCase9(String query, USER user1, USER user2) {
		TESTRESULT result = TESTRESULT.PASS;
		TESTRESULT tempResult = TESTRESULT.FAIL;

		try {
			// Open a scrollable resultset per user and read them alternately in different orders
			Connection connection1 = userConnection.get(user1);
			// The result sets have to be scrollable, because beforeFirst() rewinds them before
			// each pass; a forward-only result set would throw there.
			PreparedStatement pstmt1 = connection1.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet1 = pstmt1.executeQuery();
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

			// The cursor is reset before every pass, since each previous read left it at some
			// position inside the result set.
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

		// The statements and result sets are not closed here and stay open on the user
		// connections.
		return (result);
	}

}
