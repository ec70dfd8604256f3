package jdbc.openedge.lobtests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.regex.Pattern;

import jdbc.openedge.common.HelperUtil;
import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.common.Logging;
import jdbc.openedge.common.ReaderInputStream;
import jdbc.openedge.common.SQLQuery;
import jdbc.openedge.lobtests.Lob.LENGTH;
import jdbc.openedge.lobtests.Lob.LOBTYPE;
import jdbc.openedge.lobtests.Lob.ROW;
import jdbc.openedge.lobtests.Lob.TOP;

public class LobTests {

	private Hashtable<String, TESTRESULT> hashThrResults = new Hashtable<>();

	private static final int totalRows = 20;
	private String insQuery = "INSERT INTO PUB.TEST2(intcol, blobcol, clobcol, lvarbincol, lvarcharcol) values (?, ?, ?, ?, ?)";
	private String selQuery = "SELECT * FROM PUB.TEST2";
	private String selQueryTest1 = "SELECT * FROM PUB.TEST1";
	private String selTenantQuery = "SELECT tenantname_tbl(PUB.TEST1), intcol, blobcol, clobcol FROM PUB.TEST1";
	private static ArrayList<SQLQuery> preSqlQueries = HelperUtil
	    .getPreSqlQueries();
	private static ArrayList<SQLQuery> postSqlQueries = HelperUtil
	    .getPostSqlQueries();

	static File inputDir = new File("Input");
	static FilenameFilter clobfilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return (name.toLowerCase().startsWith("clob"));
		}
	};

	static FilenameFilter blobfilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return (name.toLowerCase().startsWith("blob"));
		}
	};

	/**
	 * Order of listFiles is not guaranteed by the platform, so index-to-file pairing depends on
	 * the listing being stable between write and read; null here if Input is missing.
	 */
	private static File[] clobFiles = inputDir.listFiles(clobfilter);
	private static File[] blobFiles = inputDir.listFiles(blobfilter);

	public LobTests() {
		try {
			Logging.setLog(Level.FINE, HelperUtil.getLogFileName());
			HelperUtil.getTestCaseMethods(this);
		} catch (Exception e) {
			Logging.logException(e);
		}
	}

	public static void main(String[] args) {
		HelperUtil.init(args);
		new LobTests().run();
	}

	public void addThreadResult(String threadName, TESTRESULT result) {
		// Access is wrapped in synchronized so results from several worker threads are stored
		// together.
		synchronized (hashThrResults) {
			hashThrResults.put(threadName, result);
		}
	}

	public void cleanup(String query) {
		HelperUtil.cleanup(query);
	}

	public void run() {
		HelperUtil.run(this);
	}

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

	private TESTRESULT readSpecificRows(USER user, String query, ROW row) {
		return readSpecificRows(user, query, row, null);
	}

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

	private TESTRESULT readResultSetInSpecifiedOrder(ResultSet resultSet,
	    USER user, ROW row) {
		return readResultSetInSpecifiedOrder(resultSet, user, row, null);
	}

	private TESTRESULT readResultSetInSpecifiedOrder(ResultSet resultSet,
	    USER user, ROW row, TOP top) {

		TESTRESULT result = TESTRESULT.PASS;
		int count = 0;
		try {
			// LAST and BOTTOM walk backwards from the end; the checks against count 4 and 9 stop
			// after five and ten rows because count is incremented only after the check.
			if (row == ROW.LAST || row == ROW.BOTTOM) {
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
					// LAST reads exactly one row, the final one in result order.
					if (row == ROW.LAST) {
						count++;
						break;
					}
					else if (row == ROW.BOTTOM) {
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
				while (resultSet.next()) {
					switch (row) {
						case ODD:
							// Even positions are skipped but counted, so count tracks the position
							// in the result, not the number of rows verified.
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
					// For TOP, the check happens before the increment, so count 4 means the fifth
					// row has just been verified.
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

		// An empty result is a failure regardless of row or top.
		if (count < 1) {
			Logging.logError("No data is present. Expected data in ResultSet");
			result = TESTRESULT.FAIL;
		}

		// Do we need to add more validations here to validate ResultSet based on
		// "row" and "top"?

		return result;
	}

	public TESTRESULT writeSpecificRows(USER user, String query, ROW row) {
		return writeSpecificRows(user, query, row, null);
	}

	public TESTRESULT writeSpecificRows(USER user, String query, ROW row,
	    TOP top) {

		TESTRESULT result = TESTRESULT.PASS;
		FileInputStream fis1 = null, fis2 = null;
		FileReader reader1 = null, reader2 = null;

		try {
			Connection userCon = HelperUtil.userConnection.get(user);
			PreparedStatement pstmt1 = userCon.prepareStatement(query);

			// Row index doubles as the file index, so blobFiles and clobFiles must each hold at
			// least totalRows entries sorted consistently, or this throws
			// ArrayIndexOutOfBoundsException.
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
					case BOTTOM:
						switch (top) {
							// Intentional fall-through: ONE skips rows below 19, so only index 19
							// reaches the later cases; FIVE skips below 15 and writes rows 15 to
							// 19; TEN skips below 10 and writes rows 10 to 19.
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
				// The intcol value written here is later read back as the index into the same file
				// arrays to verify the stored LOB.
				File blobFile = blobFiles[count];
				File clobFile = clobFiles[count];

				pstmt1.setInt(1, count);

				// Each row opens fresh streams and reassigns these fields, so only the last row's
				// streams are closed in finally; earlier ones stay open.
				fis1 = new FileInputStream(blobFile);
				// The file length is cast to int, so files over Integer.MAX_VALUE bytes would pass
				// a wrong length.
				pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());

				reader1 = new FileReader(clobFile);
				// Length here is the file size in bytes, which equals the character count only for
				// single-byte encodings.
				pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());

				fis2 = new FileInputStream(blobFile);
				pstmt1.setBinaryStream(4, fis2, (int) blobFile.length());

				reader2 = new FileReader(clobFile);
				pstmt1.setCharacterStream(5, reader2, (int) clobFile.length());

				// Execute the SQL query
				int resultCount1 = pstmt1.executeUpdate();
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
				// If an exception occurs before the first row, or a row writes nothing, these
				// fields are null and close throws, which the catch below only logs.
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

	private TESTRESULT verifyResultSet(ResultSet resultSet) {
		return verifyResultSet(resultSet, null);
	}

	private TESTRESULT verifyResultSet(ResultSet resultSet, USER user) {
		TESTRESULT result = TESTRESULT.PASS;
		TESTRESULT resultTemp = TESTRESULT.FAIL;

		try {
			// isBeforeFirst is false for an empty result set, which is how absence of rows is
			// detected before iterating.
			if (!resultSet.isBeforeFirst()) {
				Logging.logError("No data is available");
				result = TESTRESULT.FAIL;
			}

			ResultSetMetaData metaData = resultSet.getMetaData();

			while (resultSet.next()) {
				// The integer column must precede the LOB columns, otherwise index is still -1 and
				// the array lookup throws.
				int index = -1;
				for (int colCount = 1; colCount <= metaData.getColumnCount(); colCount++) {
					String columnTypeName = metaData.getColumnTypeName(colCount).toLowerCase();
					String columnName = metaData.getColumnName(colCount).toLowerCase();

					// The tenant name column is only checked when a user is supplied; the
					// one-argument overload passes null and skips it.
					if ("varchar".equals(columnTypeName) && columnName.startsWith("tenantname") && user != null) {
						String tenantName = resultSet.getString(colCount).toLowerCase();
						if (!user.toString().toLowerCase().equals(tenantName))
							Logging.logError("Unexpected tenant name", user.toString(), tenantName);
					}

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

					// The first long varbinary or long varchar column ends verification for the
					// whole result set as UNRESOLVED, discarding any earlier FAIL.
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
		TESTRESULT result = TESTRESULT.PASS;
		try {
			for (USER user : USER.values()) {
				if (user == USER.ALL)
					continue;
				Connection verifyCon = HelperUtil.userConnection.get(user);
				PreparedStatement verifyStmt = verifyCon.prepareStatement(query);
				ResultSet verifyResultSet = null;
				// The original writer must see and verify its rows; other non-DBA users must get
				// an empty result, and DBA users are not checked here.
				if (user == origUser) {
					verifyResultSet = verifyStmt.executeQuery();
					TESTRESULT tempResult = verifyResultSet(verifyResultSet);
					if (tempResult != TESTRESULT.PASS) {
						result = TESTRESULT.FAIL;
					}
				}
				if ((user != origUser) && (!HelperUtil.isDBA(user))) {
					verifyResultSet = verifyStmt.executeQuery();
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
					// The user named as partition is expected to see the data as well and gets
					// full verification.
					if (user == partitionName) {
						tempResult = verifyResultSet(verifyResultSet);
						if (tempResult != TESTRESULT.PASS) {
							Logging.logError("Failed for user " + user);
							result = TESTRESULT.FAIL;
						}
					}
					// Queries on TEST4 are left out of this check
					if (query.startsWith("insert") && (Pattern.matches(".*\\s*TEST4\\s*.*", query)) == false) {
						if (verifyResultSet.isBeforeFirst()) {
							// Error: ResultSet is populated.
							Logging.logError("User:" + user + " able to read data created by " + origUser);
							result = TESTRESULT.FAIL;
						}
					}
				}
				// DBA users always get full verification, since they are expected to read every
				// tenant's data.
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
		File tempFile = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;

		// For any other LOB type inputStream stays null and the copy loop below throws
		// NullPointerException.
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
			// The dump file goes into the working directory, named after the source file with an
			// "_err" suffix so it does not clash with existing files.
			tempFile = File.createTempFile(file.getName() + "_", "_err",
			    new File(System.getProperty("user.dir")));
			Logging.logInfo("Dumping the output to the file:" + tempFile.getName());
			try {
				outputStream = new FileOutputStream(tempFile);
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
					// If opening the output file failed, outputStream is null here and flush
					// throws, which the enclosing catch does not handle.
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
		try {
			switch (length) {
				case REMAINING:
				case ACTUAL:
					// REMAINING and ACTUAL skip past the whole file.
					fileInputStream.skip(file.length());
					break;
				case CHUNKSIZE:
					// Intentional fall-through: CHUNKSIZE skips 4096 bytes and then one more via
					// ONE, so a 5000-byte file ends up 4097 bytes in.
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

	// Supporting threads for concurrent reads and updates
	private class LobThreadedTests extends Thread {
		Thread thread;
		private LobTests lobTests;
		private USER user;
		private String query;
		private ROW row;
		private TOP top;
		private boolean isRead = false;
		private TESTRESULT result = TESTRESULT.PASS;

		LobThreadedTests(LobTests lobTests, String threadName, USER user,
		    String query, ROW row) {
			localStart(lobTests, threadName, user, query, row, null);
		}

		LobThreadedTests(LobTests lobTests, String threadName, USER user,
		    String query, ROW row, TOP top) {
			localStart(lobTests, threadName, user, query, row, top);
		}

		/**
		 * The query type picks read or write; any other type leaves thread null and start below
		 * throws.
		 */
		public void localStart(LobTests lobTests, String threadName, USER user,
		    String query, ROW row, TOP top) {
			switch (HelperUtil.queryType(query)) {
				case SELECT:
					// A separate Thread wraps this object, so run executes on that thread and this
					// Thread object itself is never started.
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

			this.lobTests = lobTests;
			this.user = user;
			this.query = query;
			this.row = row;
			this.top = top;
			thread.setName(threadName);
			thread.start();
		}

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

		public void waitForThreads() {
			try {
				// The result is recorded only after join, so it reflects the completed run; an
				// interrupt skips recording.
				thread.join();
				addThreadResult(thread.getName(), result);
			} catch (InterruptedException e) {
				Logging.logException(e);
			}
		}
	}
}
