package jdbc.openedge.lobtests;

import static jdbc.openedge.common.HelperUtil.userConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.TestAnnotation;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.common.Logging;
import jdbc.openedge.common.ReaderInputStream;

public class LobTests {

	/**
	 * Both arrays come from a directory listing, so their order depends on the file system; the
	 * tests index them 0..5 and need at least six files of each kind.
	 */
	private static File[] clobFiles = inputDir.listFiles(clobfilter);
	private static File[] blobFiles = inputDir.listFiles(blobfilter);

	@TestAnnotation(id = "34a", description = "DBA:Delete LOB Data For a Particular tenant")
	public TESTRESULT testCase34a() {
		return helperTestCase34(USER.DBA);
	}

	@TestAnnotation(id = "34b", description = "SUPERTENANT:Delete LOB Data For a Particular tenant")
	public TESTRESULT testCase34b() {
		return helperTestCase34(USER.SUPERTENANT);
	}

	/**
	 * Shared body of 34a/34b: inserts LOB rows per tenant as the given user, then deletes one
	 * tenant's rows. Any failed step sets FAIL but the method keeps going.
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
			// Starts from an empty table so that the row counts checked below depend only on this
			// run.
			cleanup("DELETE FROM PUB.TEST2");
			connection1 = userConnection.get(userType);
			int resultCount1;
			// Two rows per tenant are inserted into TENANT1, TENANT2 and DEFAULT, giving six rows,
			// so deleting TENANT1's rows should report exactly 2.
			for (int count = 0; count < 2; count++) {
				pstmt1 = connection1.prepareStatement(insquery1);
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];
				// Each iteration reassigns all six streams, so only the last iteration's streams
				// reach the finally block; earlier ones are left open.
				fis1 = new FileInputStream(blobFile);
				reader1 = new FileReader(clobFile);
				// Every tenant insert needs its own stream over the same file, because a stream
				// consumed by one executeUpdate cannot be read again for the next insert.
				fis2 = new FileInputStream(blobFile);
				reader2 = new FileReader(clobFile);
				fis3 = new FileInputStream(blobFile);
				reader3 = new FileReader(clobFile);
				pstmt1.setInt(1, count);
				// The length cast to int truncates files of 2 GB or more. The clob length here is
				// a byte count from File.length(), not a character count, so it matches only for
				// single-byte text.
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
			// Only TENANT1's rows are deleted; the query below checks that no TENANT1 row survives
			// while the other tenants' rows remain.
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
				// fis1 through reader3 stay null if the loop never runs or a constructor throws,
				// so this close then throws NullPointerException and the test becomes FAIL. The
				// first failing close also skips every close after it.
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
			// Six rows with intcol 0..5; "intcol < 2" should then delete exactly rows 0 and 1.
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
				// fis1 and reader1 hold only the last row's streams; the five earlier pairs are
				// never closed here.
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
	 * Same delete check as case 35, but on rows whose blob and clob are NULL, so no files are
	 * opened and there is nothing to close.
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
			// Four rows with intcol 0..3, of which "intcol < 2" matches two.
			for (int count = 0; count < 4; count++) {
				pstmt1 = connection1.prepareStatement(insquery1);
				pstmt1.setInt(1, count);
				// A null stream with length 0 is passed to store SQL NULL in the LOB column.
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
	 * Tenant-scoped delete as in case 34, but every LOB value is NULL.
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
			// Three tenants with two rows each gives six rows, two of them in TENANT1.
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
	 * Writes an ascii-stream clob, then reads it back three ways: as a UTF8 byte stream, to a
	 * file, and as a character dump. Read-back errors are only logged and never change the result.
	 */
	public TESTRESULT enhelperTestCase140(USER userType1) {
		TESTRESULT result = TESTRESULT.PASS;
		Connection connection1;
		FileInputStream fis2 = null;
		try {
			cleanup("DELETE FROM PUB.TEST2");
			connection1 = userConnection.get(userType1);
			PreparedStatement pstmt1 = connection1.prepareStatement("INSERT INTO PUB.TEST2 (intcol, clobcol) values (?, ?)");
			// The backslash paths work only on Windows.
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
			// The return of next() is ignored; with no row, the reads below fail with
			// SQLException.
			resultSet1.next();
			InputStream input = null;
			try {
				// Both this stream and the reader below call getCharacterStream(2) on the same
				// row, so they may share the column's data.
				input = new ReaderInputStream(resultSet1.getCharacterStream(2),
						"UTF8");
			} catch (UnsupportedEncodingException e) {
				Logging.logException(e);
			}

			byte[] buff2 = new byte[1024];
			char[] buff1 = new char[1024];
			File data = new File("C:\\a.txt");
			// This single reader is drained by the copy loop first, so the buffered dump loop
			// below then starts at end of stream.
			Reader reader = resultSet1.getCharacterStream(2);
			FileWriter writer = null;

			try {
				writer = new FileWriter(data);
			} catch (IOException e) {
				Logging.logException(e);
			}
			// copy the clob one character at a time into the output file
			char[] buffer = new char[1];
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

			// Each pass fills up to 1024 chars. A pass that ends early at end of stream still
			// prints all 1024 slots, leaving stale data from the previous pass in the tail.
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

			// If the UTF8 wrapper could not be built, input is null and the resulting
			// NullPointerException is only logged.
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
	 * Inserts a row with empty LOB values as the given user, then checks the select result across
	 * all users.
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
			// A non-PASS result from the cross-user check turns the whole case into FAIL.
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

}
