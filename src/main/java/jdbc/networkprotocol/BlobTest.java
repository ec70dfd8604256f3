/*
 * Runs a binary-column round trip against a destination database: insert, read back and compare,
 * update, compare again, delete, then confirm the table is empty. setType and setBlobName pick the
 * column type and data resource. setup opens the connection and prepares the four statements. run
 * uses them in a fixed order, and cleanup closes the connection. run shares one scrollable
 * ResultSet across its phases, and each phase checks that it touched exactly numRecs rows.
 */
package jdbc.networkprotocol;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import jdbc.Common.PSCBlob;

public class BlobTest extends ByteSwapTest {

	/**
	 * Set by setType to a java.sql.Types constant, then passed to each PSCBlob that run builds.
	 */
	int type; // BINARY, VARBINARY, BLOB or LONGVARBINARY

	String blobName;

	private PreparedStatement insertInDest = null;
	private PreparedStatement selectFromDest = null;
	private PreparedStatement updateDest = null; // Update record in DB
	private PreparedStatement deleteFromDest = null;
	/**
	 * Filled by the first select in run and reused by the update and compare phases through
	 * beforeFirst.
	 */
	private ResultSet rs = null;

	/**
	 * The resource id of the binary data file
	 * 
	 */
	public void setBlobName(String bnm) {
		this.blobName = bnm;
	}

	/**
	 * The type of the blob column
	 * 
	 */
	public int setType(String t) {
		int rc = 0;
		// compareTo makes this an exact, case-sensitive match, so "blob" falls to the else branch,
		// returns INVALID_PARAMETER and leaves type unchanged.
		if (t.compareTo("BINARY") == 0) {
			this.type = Types.BINARY;
		} else if (t.compareTo("VARBINARY") == 0) {
			this.type = Types.VARBINARY;
		} else if (t.compareTo("LONGVARBINARY") == 0) {
			this.type = Types.LONGVARBINARY;
		} else if (t.compareTo("BLOB") == 0) {
			this.type = Types.BLOB;
		} else {
			log.severe("Invalid parameter " + t);
			rc = Status.INVALID_PARAMETER;
		}
		return rc;
	}

	public int setup() {
		int rc = 0; // 0 = success

		System.out.println("BlobTest: setup");
		log = Logger.getLogger(logName);
		destConn = getDBConnection(destDBUrl);
		// Returns before any statement is prepared, so run must not be called when setup fails
		// this way.
		if (destConn == null) {
			// Can't do any work without a connection to dest
			rc = Status.NO_DESTDB_CONNECTION;
			return rc;
		}

		// Both the select and the delete limit themselves to pkey <= numRecs, matching keys
		// 1..numRecs written by insertRecords.
		String querySql = "select * from " + tableName + " where pkey <= "
				+ numRecs;
		String insertSql = "insert into " + tableName + " values(?, ?)";
		String updateSql = "update " + tableName + " set data = ? "
				+ "where pkey = ?";
		String deleteSql = "delete from " + tableName + " where pkey <= "
				+ numRecs;
		try {
			// Scroll-sensitive and updatable, so run can rewind with beforeFirst, jump with last
			// and call refreshRow to see rows changed by updateDest.
			selectFromDest = destConn.prepareStatement(querySql,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			insertInDest = destConn.prepareStatement(insertSql);
			updateDest = destConn.prepareStatement(updateSql,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			deleteFromDest = destConn.prepareStatement(deleteSql);

		} catch (SQLException e) {
			rc = e.getErrorCode();
			log.severe("Can't create prepared statements. rc = " + rc);
			log.severe("Message: " + e.toString());
		}
		return rc;
	}

	public int run() {
		int rc = 0; // 0 = SUCCESS
		PSCBlob blob;
		PSCBlob newb;
		int i;

		String msg = tableName + ": " + blobName;

		try {
			blob = new PSCBlob(type, blobName, log.getName());
		} catch (Exception e) {
			log.severe("Can't setup PSCBlob for " + blobName);
			log.severe(e.toString());
			return Status.SETUP_ERROR;
		}

		// _______________________________________________________
		log.fine("Inserting records into dest database");
		// A nonzero rc stops run before any select, so later phases never see a partly filled
		// table.
		rc = insertRecords(blob, insertInDest);
		if (rc != 0) {
			// Must have failed during insert. Don't continue
			log.info(msg + ": Insert Test FAILED");
			return rc;
		}

		log.fine("Selecting records from dest DB.");
		rs = selectRecords(destConn, selectFromDest);
		if (rs == null) {
			log.severe("Select on dest DB returned a null result set");
			return Status.SELECT_ERROR;
		}

		log.fine("Comparing selected blobs after insert & select");
		rc = compareBlobs(blob, rs);
		if (rc != 0) {
			log.info(msg + ": Insert Test FAILED");
			return rc;
		}
		log.info(msg + ": Insert Test PASSED");

		// ______________________________________________________
		newb = null;
		i = 0;
		// Update phase: each row's key from column 1 selects the row, and the same update.mp3
		// content is bound as the new data; newb.reset runs before the next row reuses its stream.
		try {
			newb = new PSCBlob(type, "binarydata" + File.separator + "update.mp3",
					"blobtests");
			long len = newb.getLength();
			rs.beforeFirst();
			while (rs.next()) {
				updateDest.setInt(2, rs.getInt(1));
				updateDest.setBinaryStream(1, newb.getInStream(), (int) len);
				log.finer("len of update data = " + len);
				updateDest.executeUpdate();
				newb.reset();
				i++;
			}
			// i counts rows updated; with numRecs 5 and only 4 rows visited, run returns
			// UPDATE_ERROR.
			if (i != numRecs) {
				log.severe("Mismatch in record count");
				log.info(msg + ": Update Test FAILED");
				return Status.UPDATE_ERROR;
			}
		} catch (Exception e) {
			log.severe("Can't update record # " + (i + 1));
			log.severe(e.getMessage());
			log.info(msg + ": Update Test FAILED");
			return Status.UPDATE_ERROR;
		}

		// _________________________________________________________

		// Now compare with the "updated" binaryData
		i = 0;
		rc = 0;
		try {
			// refreshRow reloads each row so getBinaryStream returns the updated data, and
			// newb.reset runs before each comparison after the first.
			newb.reset();
			rs.beforeFirst();
			while (rs.next()) {
				rs.refreshRow();
				log.finer("About to do a compare");
				if (!newb.equals(rs.getBinaryStream(2))) {
					log.info(msg + ": Update Test FAILED");
					return Status.COMPARE_ERROR;
				}
				newb.reset();
				i++;
			}
			if (i != numRecs) {
				log.severe("Mismatch in record count");
				log.info(msg + ": Update Test FAILED");
				return Status.COMPARE_ERROR;
			}
			log.info(msg + ": Update Test PASSED");
		} catch (Exception e) {
			log.severe("Comparison failed AFTER update. rc = " + rc);
			log.severe(e.toString());
			log.info(msg + ": Update Test FAILED");
			return Status.UPDATE_ERROR;
		}

		// _________________________________________________________

		// Now delete every recs in dest db
		try {
			// executeUpdate returns the number of rows deleted, which must equal numRecs.
			i = deleteFromDest.executeUpdate();
			if (i != numRecs) {
				log.severe("Delete returned wrong row count");
				log.info(msg + ": Delete Test FAILED");
				return Status.DELETE_ERROR;
			}

		} catch (Exception e) {
			log.severe("Can't delete records. rc = " + rc);
			log.severe(e.toString());
			log.info(msg + ": Delete Test FAILED");
			return Status.DELETE_ERROR;
		}

		// _________________________________________________________

		// Select from dest db again to verify delete
		log.fine("Selecting records from dest DB after delete.");
		rs = selectRecords(destConn, selectFromDest);
		if (rs == null) {
			log.severe("Select on dest DB returned a null result set");
			return Status.SELECT_ERROR;
		}
		try {
			// After last, getRow gives the row count, because on an empty result there is no
			// current row and getRow returns 0; with 3 rows left, cnt is 3 and the result is
			// DELETE_ERROR.
			rs.last();
			int cnt = rs.getRow();
			if (cnt == 0) {
				log.info(msg + ": Delete Test PASSED");
				rc = 0;
			} else {
				log.info(msg + ": Delete Test FAILED");
				rc = Status.DELETE_ERROR;
			}
		} catch (SQLException e) {
			// The driver's code is only logged, and DELETE_ERROR is what gets returned.
			rc = e.getErrorCode();
			log.severe(e.toString() + ": " + rc);
			rc = Status.DELETE_ERROR;
		}

		return rc;
	}

	public void cleanup() {
		// Close any connections

		try {
			if (destConn != null) {
				destConn.close();
			}

		} catch (SQLException e) {
			log.severe("Can't cleanup db resources for " + destDBUrl + "rc = "
					+ e.getErrorCode());
			log.severe(e.getMessage());
		}
	}

	/**
	 * Inserts a PSCBlob object blob into dest database (all records).
	 * 
	 */
	public int insertRecords(PSCBlob blob, PreparedStatement pstmt) {
		// rc starts as INSERT_ERROR and becomes 0 only after a row inserts and resets, so numRecs
		// of 0 returns INSERT_ERROR.
		int rc = Status.INSERT_ERROR;
		int i = 0;
		int cnt = 0;
		// Keys start at 1 and grow by one per row: numRecs 3 gives keys 1, 2 and 3.
		int pkey = 1;
		long len = blob.getLength();

		System.out.println("BlobTest: insertRecords");
		// Insert numRecs records
		for (i = 0; i < numRecs; i++) {
			try {
				pstmt.setInt(1, pkey);
				pstmt.setBinaryStream(2, blob.getInStream(), (int) len);

				cnt = pstmt.executeUpdate();
				// executeUpdate must report exactly one row, or the loop stops with INSERT_ERROR.
				if (cnt != 1) {
					log.severe("Insert of blob failed. cnt = " + cnt);
					rc = Status.INSERT_ERROR;
					break;

				}
				log.finer("Wrote out blob # " + i);
				// A failed reset sets INSERT_ERROR but does not stop the loop, so the returned rc
				// reflects the last row attempted.
				try {
					blob.reset();
					rc = 0;
				} catch (Exception e) {
					log.severe(e.toString());
					rc = Status.INSERT_ERROR;
				}
			} catch (SQLException e) {
				// Uses the driver's error code when it is nonzero, otherwise INSERT_ERROR, so a
				// failure never yields 0.
				rc = (e.getErrorCode() != 0) ? e.getErrorCode() : Status.INSERT_ERROR;
				log.severe("Can't insert blob.");
				log.severe("rc = " + rc);
				log.severe(e.toString());
				log.severe(e.getMessage());
				break;
			}
			pkey++;
		}
		return rc;
	}

	/**
	 * Compares the binary objects in blob and rs.
	 * 
	 */
	public int compareBlobs(PSCBlob blob, ResultSet rs) {
		// Requires a cursor positioned before the first row. It returns 7 on a mismatch or a wrong
		// row count, or the SQL error code (7 when the driver reports 0).
		int i = 0;
		try {
			while (rs.next()) {
				// Column 2 of each row is compared with the whole blob, and blob.reset runs before
				// the next row reuses it.
				if (!blob.equals(rs.getBinaryStream(2))) {
					// Mismatch
					return Status.COMPARE_ERROR;
				}
				blob.reset();
				i++;
			}
		} catch (SQLException sqle) {
			int rc = (sqle.getErrorCode() != 0) ? sqle.getErrorCode() : Status.COMPARE_ERROR;
			log.severe("Can't compare byte streams. rc = " + rc);
			log.severe(sqle.toString());
			return rc;
		} catch (Exception e) {
			log.severe("Exception attempting to compare blobs: " + e.toString());
			return Status.COMPARE_ERROR;
		}

		// Catches a result with fewer or more rows than were inserted, even when every row
		// compared equal.
		if (numRecs != i) {
			log.severe("Inserted " + numRecs + " records. Got back " + i);
			return Status.COMPARE_ERROR;
		}

		return 0;
	}

	public static final int MAX_BINARY_SIZE = 2000;
	public static final int MAX_VARBINARY_SIZE = 31982;

}
