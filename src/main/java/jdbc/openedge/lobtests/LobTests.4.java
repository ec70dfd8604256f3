package jdbc.openedge.lobtests;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import jdbc.openedge.common.HelperUtil;
import jdbc.openedge.common.Logging;

/**
 * Test Class to cover LOB Test cases
 */

public class LobTests {

	/**
	 * A Hashtable is synchronized, so it can take results from several threads. Its iteration
	 * order is not defined, which is why the keys are sorted before printing.
	 */
	private Hashtable<String, HelperUtil.TESTRESULT> hashThrResults = new Hashtable<String, HelperUtil.TESTRESULT>();
	/**
	 * The five placeholders are, in order: int key, blob, clob, lvarbinary and lvarchar.
	 */
	private String insQuery = "INSERT INTO PUB.TEST2(intcol, blobcol, clobcol, lvarbincol, lvarcharcol) values (?, ?, ?, ?, ?)";
	private String selQuery = "SELECT * FROM PUB.TEST2";
	private String selQueryTest1 = "SELECT * FROM PUB.TEST1";
	/**
	 * tenantname_tbl(PUB.TEST1) is returned as the first column, ahead of the data columns that
	 * verifyResultSet checks.
	 */
	private String selTenantQuery = "SELECT tenantname_tbl(PUB.TEST1), intcol, blobcol, clobcol FROM PUB.TEST1";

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
		// Result starts as PASS. Any failed step downgrades it to FAIL but does not stop the later
		// steps, so every step's error gets logged.
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		HelperUtil.TESTRESULT tempResult = HelperUtil.TESTRESULT.FAIL;
		try {
			Connection connection1 = HelperUtil.userConnection.get(user1);
			// Scroll-sensitive cursors let the helper jump between the top and the bottom of the
			// same result set several times.
			PreparedStatement pstmt1 = connection1.prepareStatement(query,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The first result set is left open while the second one is created and read. This is
			// the alternating re-read the 10a-10d cases describe.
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
		try {
			// The table is emptied first, so the selects see only the rows inserted by this test.
			cleanup("DELETE FROM PUB.TEST2");

			LobThreadedTests insThrTest1 = new LobThreadedTests(this,
					"Tenant1_Insert", HelperUtil.USER.TENANT1, insQuery, Lob.ROW.EVEN);
			LobThreadedTests insThrTest2 = new LobThreadedTests(this,
					"Tenant2_Insert", HelperUtil.USER.TENANT2, insQuery, Lob.ROW.ODD);
			LobThreadedTests insThrTest3 = new LobThreadedTests(this,
					"Default_Insert", HelperUtil.USER.DEFAULT, insQuery, Lob.ROW.TOP,
					Lob.TOP.TEN);
			// All insert threads are joined before any select starts, so the selects read the
			// complete data set.
			insThrTest1.waitForThreads();
			insThrTest2.waitForThreads();
			insThrTest3.waitForThreads();

			LobThreadedTests selThrTest1 = new LobThreadedTests(this,
					"Tenant1_Select", HelperUtil.USER.TENANT1, selQuery, Lob.ROW.ALL);
			LobThreadedTests selThrTest2 = new LobThreadedTests(this,
					"Tenant2_Select", HelperUtil.USER.TENANT2, selQuery, Lob.ROW.ALL);
			LobThreadedTests selThrTest3 = new LobThreadedTests(this,
					"Default_Select", HelperUtil.USER.DEFAULT, selQuery, Lob.ROW.ALL);
			// All select threads are joined before the results are collected, so every thread's
			// entry is present.
			selThrTest1.waitForThreads();
			selThrTest2.waitForThreads();
			selThrTest3.waitForThreads();

			// The keys are sorted so the per-thread results print in a stable, name-ordered
			// sequence.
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
		try {
			// The table is emptied so that only this test's mix of top, bottom and last rows is
			// present.
			cleanup("DELETE FROM PUB.TEST2");

			LobThreadedTests insThrTest1 = new LobThreadedTests(this,
					"Tenant1_Insert", HelperUtil.USER.TENANT1, insQuery, Lob.ROW.TOP,
					Lob.TOP.TEN);
			// Tenant2 inserts five rows from the bottom while Tenant1 inserts ten from the top.
			// The partitions then hold different amounts and ranges of data.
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
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		// The source table is PUB.TEST1 and the target is PUB.TEST2. The copy then depends on
		// whatever PUB.TEST1 already holds for this user.
		String selIntQuery = "SELECT * FROM PUB.TEST1";
		String insIntQuery = "INSERT INTO PUB.TEST2(intcol, blobcol, clobcol, lvarbincol, lvarcharcol) VALUES(?, ?, ?, ?, ?)";
		// SUPERTENANT inserts name TENANT2 explicitly, so the copied rows land in that tenant's
		// partition rather than one implied by the connection.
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
				// The -1 stays only if the row has no integer column.
				int index = -1;
				int resCount;
				Blob blob;
				Clob clob;
				// The column type name is lowercased, so the comparisons below do not depend on
				// the case the driver reports.
				for (int colCount = 1; colCount <= metaData.getColumnCount(); colCount++) {
					String columnTypeName = metaData.getColumnTypeName(colCount)
							.toLowerCase();
					if ("integer".equals(columnTypeName)) {
						index = resultSet.getInt(colCount);
						// Each value is bound at the same position it was read from. This relies
						// on the column order of PUB.TEST1 matching the placeholder order of the
						// insert.
						pstmtIns.setInt(colCount, index);
					}
					if ("blob".equals(columnTypeName)) {
						blob = resultSet.getBlob(colCount);
						pstmtIns.setBlob(colCount, blob);
					}
					if ("clob".equals(columnTypeName)) {
						// The Clob from the source row is bound straight into the insert, without
						// reading its content into memory first.
						clob = resultSet.getClob(colCount);
						pstmtIns.setClob(colCount, clob);
					}
					/*
					 * lvarbinary and lvarchar columns are not copied,
					 * so the test is reported as unresolved
					 */
					if ("lvarbinary".equals(columnTypeName)) {
						// This return happens inside the first row's column loop, before
						// executeUpdate runs. So if PUB.TEST1 has an lvarbinary or lvarchar
						// column, nothing is inserted and readRows is never reached.
						return HelperUtil.TESTRESULT.UNRESOLVED;
					}
					if ("lvarchar".equals(columnTypeName)) {
						return HelperUtil.TESTRESULT.UNRESOLVED;
					}
				}// for
				// Exactly one row is expected per copied source row. Any other count is logged,
				// and the copy goes on with the next row.
				resCount = pstmtIns.executeUpdate();
				if (resCount != 1) {
					Logging.logError(1, resCount);
					result = HelperUtil.TESTRESULT.FAIL;
				}
			}// while
			// The copied rows are read back through the same user, so the read sees the rows that
			// user's tenant can see.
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
		FileReader reader = null;
		PreparedStatement pstmt;
		Lob clob;
		ResultSet resultSet;
		int resultCount;
		HelperUtil.TESTRESULT tempResult = HelperUtil.TESTRESULT.FAIL;
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		try {
			// Emptying the table first leaves at most one row with intcol 105 for the select to
			// find.
			cleanup("DELETE FROM PUB.TEST2");

			Connection connection = HelperUtil.userConnection.get(user);
			pstmt = connection.prepareStatement(
					"INSERT INTO PUB.TEST2 (intcol, clobcol) values (?, ?)");
			File clobFile = new File("Input//uni-eng.txt");
			reader = new FileReader(clobFile);
			// The key 105 ties this insert to the select below, which fetches the row by
			// intcol=105.
			pstmt.setInt(1, 105);
			// The file's length in bytes is what gets passed as the stream length.
			pstmt.setCharacterStream(2, reader, (int) clobFile.length());
			resultCount = pstmt.executeUpdate();
			if (resultCount != 1) {
				Logging.logError(1, resultCount);
				result = HelperUtil.TESTRESULT.FAIL;
			}
			pstmt = connection.prepareStatement("SELECT clobcol FROM PUB.TEST2 WHERE intcol=105");
			resultSet = pstmt.executeQuery();
			// Only the first row returned is checked.
			resultSet.next();
			clob = new Lob(resultSet.getClob(1));
			tempResult = clob.verifyClobReadWrite(clobFile);
			if (tempResult != HelperUtil.TESTRESULT.PASS) {
				// On a mismatch, the file and the read-back clob are both dumped for comparison.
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
			// The reader is closed whether the insert succeeded or not. A failure to close is only
			// logged, so it does not change the result.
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
		PreparedStatement pstmt;
		HelperUtil.TESTRESULT result = HelperUtil.TESTRESULT.PASS;
		try {
			cleanup("DELETE FROM PUB.TEST2");

			Connection connection = HelperUtil.userConnection.get(user);
			// Only intcol is given, so the LOB columns of the new row are left without a value.
			String insquery = "INSERT INTO PUB.TEST2 (intcol) values (?)";
			if (user.equals(HelperUtil.USER.SUPERTENANT)) {
				// SUPERTENANT inserts name TENANT1 explicitly, so the row is written into that
				// tenant's partition.
				insquery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol) values (?)";
			}

			pstmt = connection.prepareStatement(insquery);
			pstmt.setInt(1, 102);
			int resultCount = pstmt.executeUpdate();
			if (resultCount != 1) {
				Logging.logError(1, resultCount);
				result = HelperUtil.TESTRESULT.FAIL;
			}

			// The row is selected by key 102, which matches the value inserted above.
			pstmt = connection .prepareStatement("SELECT * FROM PUB.TEST2 WHERE intcol=102");
			ResultSet resultSet = pstmt.executeQuery();
			resultSet.next();
			// Only intcol was inserted, so columns 2 to 5 hold no value. For each of them the test
			// expects Lob.length() to report -1.
			Lob blob = new Lob(resultSet.getBlob(2));
			long length = blob.length();
			// Every check runs even after an earlier one fails, so a single run logs all
			// mismatching columns.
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
			// This length is read a second time for the comparison. The logged value comes from
			// the call above.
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

}
