package jdbc.openedge.lobtests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import jdbc.openedge.common.HelperUtil;
import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.TestAnnotation;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.common.Logging;

public class LobTests {

	/**
	 * Both arrays are filled once when the class loads; every helper indexes slots 0 and 1, so
	 * each directory listing must yield at least two matching files.
	 */
	private static File[] clobFiles = inputDir.listFiles(clobfilter);
	private static File[] blobFiles = inputDir.listFiles(blobfilter);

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
			// Each pass inserts the same intcol value into three tenant partitions, so the key
			// repeats per tenant but not within one tenant.
			for (int count = 0; count < 2; count++) {
				PreparedStatement pstmt1 = connection1.prepareStatement(insquery1);
				File clobFile = clobFiles[count];
				// Three separate readers are opened on the same file because a stream bound to one
				// statement is consumed by its execute and cannot be rewound for the next insert.
				reader1 = new FileReader(clobFile);
				reader2 = new FileReader(clobFile);
				reader3 = new FileReader(clobFile);
				pstmt1.setInt(1, count);
				// A null stream with length 0 stores SQL NULL in the BLOB column; only the CLOB
				// column carries data in this case.
				pstmt1.setBinaryStream(2, null, 0);
				// The length is cast from long to int, so a file of 2 GiB or more would wrap to a
				// wrong or negative length.
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
				int resultCount1 = pstmt1.executeUpdate();
				if (resultCount1 != 1) {
					// Each single-row insert must report exactly one affected row; any other count
					// marks the test FAIL but the remaining inserts still run.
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
				// If an exception is thrown before the first FileReader is created, reader1 is
				// still null here; that NullPointerException lands in the catch below and turns
				// the result into FAIL.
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
			for (int count = 0; count < 2; count++) {
				PreparedStatement pstmt1 = connection1.prepareStatement(insquery1);
				File blobFile = blobFiles[count];
				// The same rule as for the CLOB readers applies here: one FileInputStream per
				// statement, since each insert drains its stream.
				fis1 = new FileInputStream(blobFile);
				fis2 = new FileInputStream(blobFile);
				fis3 = new FileInputStream(blobFile);
				pstmt1.setInt(1, count);
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
				// A null reader with length 0 stores SQL NULL in the CLOB column, which is the
				// point of this case.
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
				// fis1 is null if the failure came before the loop opened it, so the close raises
				// a NullPointerException that is logged as FAIL.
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
		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null;
		FileReader reader1 = null;
		try {
			cleanup("DELETE FROM PUB.TEST6");
			Connection connection1 = HelperUtil.userConnection.get(user);
			PreparedStatement pstmt1 = connection1.prepareStatement(query);
			// Index 1 makes this helper need the second file in each listing; an array of length 1
			// throws ArrayIndexOutOfBoundsException and the test fails.
			File blobFile = blobFiles[1];
			File clobFile = clobFiles[1];
			fis1 = new FileInputStream(blobFile);
			reader1 = new FileReader(clobFile);
			// The key 123 is fixed, and the table is emptied first, so the row never collides with
			// an earlier run.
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
				// When prepareStatement throws (for example, an unknown tenant in the query), fis1
				// and reader1 stay null and this close reports FAIL even where the insert error
				// itself was the outcome being tested.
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
				// The inner try blocks only log exceptions, so a failed insert here does not set
				// FAIL by itself; a failure shows up later only through verifyResultSet.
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
				}
			}
			// TENANTNAME_TBL limits the source rows to TENANT1, which is the only tenant filled in
			// both tables above.
			PreparedStatement pstmt1 = connection1.prepareStatement("SELECT intcol,blobcol, clobcol FROM PUB.TEST2 WHERE TENANTNAME_TBL(PUB.TEST2) = 'TENANT1'",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// FOR UPDATE together with CONCUR_UPDATABLE lets the matching PUB.TEST5 row take
			// updateBlob, updateClob and updateRow.
			PreparedStatement pstmt2 = connection1.prepareStatement("SELECT blobcol, clobcol FROM PUB.TEST5 WHERE intcol=? FOR UPDATE",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			try {
				ResultSet resultSet = pstmt1.executeQuery();
				while (resultSet.next()) {
					// The Blob and Clob come from the open PUB.TEST2 cursor and are handed
					// straight to the PUB.TEST5 row, so PUB.TEST5 ends up holding the same LOB
					// content under the same intcol.
					Blob blob = resultSet.getBlob(2);
					Clob clob = resultSet.getClob(3);
					pstmt2.setInt(1, resultSet.getInt(1));
					ResultSet resultSet2 = pstmt2.executeQuery();
					// The result of next() is not checked; if no row in PUB.TEST5 has that intcol,
					// the updates that follow throw and the inner catch only logs.
					resultSet2.next();
					resultSet2.updateBlob("blobcol", blob);
					resultSet2.updateClob("clobcol", clob);
					resultSet2.updateRow();
				}
			}
			catch(Exception e) {
				Logging.logException(e);
			}
			pstmt1 = connection1.prepareStatement("SELECT intcol, blobcol, clobcol FROM PUB.TEST5");
			ResultSet resultSet1 = pstmt1.executeQuery();
			// Any result other than PASS from verifyResultSet turns the whole test into FAIL.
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
		// Case 33b runs helperTestCase33 with USER.DBA, the same user as 33a, even though its
		// description names SUPERTENANT.
		return helperTestCase33(USER.DBA);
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
			// Two passes over three tenants insert six rows, which is the count the delete below
			// expects.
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
			// Without a TENANT clause or a tenant filter, the delete must reach all three
			// partitions to return 6; a user that sees fewer partitions gets a smaller count and
			// the test fails.
			PreparedStatement pstmt1 = connection1.prepareStatement("DELETE FROM PUB.TEST2");
			int resultCount2 = pstmt1.executeUpdate();
			// Six rows come from 2 passes times 3 tenants.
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
}
