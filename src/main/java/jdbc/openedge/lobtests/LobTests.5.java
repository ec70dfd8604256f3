package jdbc.openedge.lobtests;

import static jdbc.openedge.common.HelperUtil.userConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.openedge.common.HelperUtil;
import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.common.Logging;

public class LobTests {

	/**
	 * Both arrays are indexed 0 to 19 by the helpers below, so each filter must match at least 20
	 * files. Otherwise the loop throws ArrayIndexOutOfBoundsException, which no helper catches.
	 * listFiles gives no ordering guarantee, so which file gets which intcol depends on the file
	 * system.
	 */
	private static File[] clobFiles = inputDir.listFiles(clobfilter); // contains text files to be inserted inside clob field
	private static File[] blobFiles = inputDir.listFiles(blobfilter); //contains binary files to be inserted inside blob field

	/**
	 * Inserts 20 rows (intcol 0 to 19) with the same text file streamed into both clobcol and
	 * lvarcharcol, then reads the table back. Any insert count other than 1, a failed check, or an
	 * exception turns the result to FAIL.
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
				// SUPERTENANT inserts through the TENANT TENANT1 clause, so its rows land in
				// TENANT1's partition rather than its own.
				if(user.equals(USER.SUPERTENANT)) {
					query = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, clobcol, lvarcharcol) values (?, ?, ?)";
				}
				PreparedStatement pstmt = connection.prepareStatement(query);
				for(int count = 0; count < 20; count++) {
					File clobFile = clobFiles[count];
					inputStream1 = new FileInputStream(clobFile);
					// Each parameter gets its own stream because binding consumes it. Reusing
					// inputStream1 for column 3 would give it an already drained stream.
					inputStream2 = new FileInputStream(clobFile);
					pstmt.setInt(1, count);
					// The length is cast to int, so this holds only for files under
					// Integer.MAX_VALUE bytes.
					pstmt.setAsciiStream(2, inputStream1,(int) clobFile.length()); 
					pstmt.setAsciiStream(3, inputStream2,(int) clobFile.length());
					int resultCount = pstmt.executeUpdate();
					// Each single-row insert must report exactly 1 affected row. A mismatch is
					// logged and marks FAIL, but the loop keeps inserting.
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
		} finally {
			try {
				if(inputStream1 != null) 
				inputStream1.close();
				if(inputStream2 != null)
				inputStream2.close();
			} catch (IOException e) {
				// A failure to close is also reported as FAIL, even when every insert and the
				// readback passed.
				result = TESTRESULT.FAIL;
				Logging.logException(e);
			}
		}
		return result;
	}

	/**
	 * Each lettered case runs the same helper under a different user, so one scenario is covered
	 * per tenant partition.
	 */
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
	 * Same flow as helperTestCase16, but the binary file is read fully into a byte array and bound
	 * with setBytes to blobcol and lvarbincol.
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
					// The same array is bound to both columns, so each row carries identical
					// content in blobcol and lvarbincol.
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
	 * Same as helperTestCase17, except the byte array goes through setObject, which leaves the SQL
	 * type mapping to the driver's default for byte[].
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
	 * Text variant: each clob file is read into a char array and bound as a String to both clobcol
	 * and lvarcharcol.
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
					// The array is sized from the file length in bytes, which bounds the number of
					// chars a single read can fill.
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
	 * Inserts 20 rows holding only intcol, then copies blobcol and clobcol from PUB.TEST1 into the
	 * matching TEST2 rows through an updatable FOR UPDATE result set. This is also reused by
	 * helperTestCase21 to seed data.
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
				
				
				// The source is PUB.TEST1, not TEST2. Its intcol values must fall in 0 to 19 so
				// that the FOR UPDATE lookup finds a row inserted above.
				PreparedStatement pstmt1 = connection1.prepareStatement("SELECT intcol, blobcol, clobcol FROM PUB.TEST1", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				// Both statements request scroll-insensitive, updatable result sets. updateBlob,
				// updateClob and updateRow need CONCUR_UPDATABLE.
				PreparedStatement pstmt2 = connection1.prepareStatement("SELECT blobcol, clobcol FROM PUB.TEST2 WHERE intcol = ? FOR UPDATE", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				ResultSet resultSet = pstmt1.executeQuery();
				while(resultSet.next()) {
					Blob blob = resultSet.getBlob(2);
					Clob clob = resultSet.getClob(3);
					pstmt2.setInt(1, resultSet.getInt(1));
					ResultSet resultSet2 = pstmt2.executeQuery();
					// The return value of next() is not checked. If no TEST2 row has this intcol,
					// the update calls throw SQLException and the test ends as FAIL.
					resultSet2.next();
					resultSet2.updateBlob("blobcol", blob);
					resultSet2.updateClob("clobcol", clob);
					// updateRow writes the pending LOB changes for the current row. One row is
					// written per TEST1 source row.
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
	 * Copies LOBs across partitions: rows read on user1's connection are written into the matching
	 * rows on user2's connection.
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
					// The early return skips user2's inserts, so a seeding failure is reported
					// alone.
					return TESTRESULT.FAIL;
				}

				//connect and insert for 2 particular users 
				Connection connection1 = userConnection.get(user1);
				Connection connection2 = userConnection.get(user2);

				//select data from test2 for one and update it into test2 table for another
				
				// create statement
				PreparedStatement pstmt = connection2.prepareStatement("INSERT INTO PUB.TEST2(intcol) VALUES (?)");
				// user2 gets its own intcol 0 to 19 rows. Per-user partitions keep these separate
				// from user1's rows with the same keys.
				for(int count = 0; count < 20; count++) {
					pstmt.setInt(1, count);
					int resultInt = pstmt.executeUpdate();
					if(resultInt != 1) {
						Logging.logError(1, resultInt);
						result = TESTRESULT.FAIL;
					}
				}
				
				
				// Reads use connection1 and writes use connection2, so each side only sees its own
				// user's TEST2 rows.
				PreparedStatement pstmt1 = connection1.prepareStatement("SELECT intcol, blobcol, clobcol FROM PUB.TEST2", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				PreparedStatement pstmt2 = connection2.prepareStatement("SELECT blobcol, clobcol FROM PUB.TEST2 WHERE intcol = ? FOR UPDATE", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				ResultSet resultSet = pstmt1.executeQuery();
				while(resultSet.next()) {
					Blob blob = resultSet.getBlob(2);
					Clob clob = resultSet.getClob(3);
					pstmt2.setInt(1, resultSet.getInt(1));
					// Each FOR UPDATE lookup runs on connection2, so the matching intcol must
					// exist in user2's rows seeded above.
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


}
