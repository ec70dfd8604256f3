package jdbc.openedge.lobtests;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.Logging;

/**
 * One BLOB or CLOB value read from a ResultSet, checked against the Input file it was written
 * from, and the enumerations LobTests uses to pick stream offsets and rows.
 */
public class Lob {
	/*
	 * How far a stream is moved on before it is bound (see LobTests.AdjustLength).
	 */
	public enum LENGTH {
		ZERO, ONE, CHUNKSIZE, REMAINING, ACTUAL
	}

	public enum LOBTYPE {
		BLOB, CLOB
	}

	/*
	 * Which of the rows a writer inserts or a reader verifies.
	 */
	public enum ROW {
		ALL, ODD, EVEN, TOP, BOTTOM, LAST
	}

	/*
	 * How many rows ROW.TOP and ROW.BOTTOM take.
	 */
	public enum TOP {
		ONE, FIVE, TEN
	}

	private Blob blob;
	private Clob clob;
	private LOBTYPE lobType;

	public Lob(Blob blob) {
		this.blob = blob;
		lobType = LOBTYPE.BLOB;
	}

	public Lob(Clob clob) {
		this.clob = clob;
		lobType = LOBTYPE.CLOB;
	}

	public LOBTYPE instanceOf() {
		return lobType;
	}

	/**
	 * Bytes of a BLOB or characters of a CLOB; -1 when the column was NULL.
	 */
	public long length() throws SQLException {
		if (lobType == LOBTYPE.BLOB)
			return (blob == null) ? -1 : blob.length();
		return (clob == null) ? -1 : clob.length();
	}

	public InputStream getBinaryStream() {
		try {
			// Only for a Lob built from a Blob; getCharacterStream likewise needs a Clob.
			return blob.getBinaryStream();
		} catch (SQLException e) {
			Logging.logException(e);
			return null;
		}
	}

	public Reader getCharacterStream() {
		try {
			return clob.getCharacterStream();
		} catch (SQLException e) {
			Logging.logException(e);
			return null;
		}
	}

	/**
	 * PASS when the BLOB holds exactly the bytes of the file.
	 */
	public TESTRESULT verifyBlobReadWrite(File file) {
		if (blob == null) {
			Logging.logError("Blob is NULL, expected the data of " + file.getName());
			return TESTRESULT.FAIL;
		}
		try (InputStream expected = new BufferedInputStream(new FileInputStream(file));
				InputStream actual = new BufferedInputStream(blob.getBinaryStream())) {
			// Buffered, since compare reads one byte at a time from both the file and the driver.
			return compare("Blob data at byte ", expected::read, actual::read);
		} catch (Exception e) {
			Logging.logException(e);
			return TESTRESULT.FAIL;
		}
	}

	/**
	 * PASS when the CLOB holds exactly the characters of the file, read as the tests write it
	 * (FileReader, the platform encoding).
	 */
	public TESTRESULT verifyClobReadWrite(File file) {
		if (clob == null) {
			Logging.logError("Clob is NULL, expected the data of " + file.getName());
			return TESTRESULT.FAIL;
		}
		try (Reader expected = new BufferedReader(new FileReader(file));
				Reader actual = new BufferedReader(clob.getCharacterStream())) {
			// FileReader decodes with the platform encoding, so the file must have been written in
			// it.
			return compare("Clob data at character ", expected::read, actual::read);
		} catch (Exception e) {
			Logging.logException(e);
			return TESTRESULT.FAIL;
		}
	}

	/*
	 * The next byte or character of a stream, -1 at its end.
	 */
	private interface Source {
		int read() throws IOException;
	}

	/*
	 * PASS when both sources give the same values to the end; else the first difference is
	 * logged at its position.
	 */
	private static TESTRESULT compare(String what, Source expected, Source actual)
			throws IOException {
		// Positions count from 0.
		for (long pos = 0;; pos++) {
			int exp = expected.read();
			int act = actual.read();
			// A shorter stream gives -1 against a value, so a length difference fails at the first
			// missing position.
			if (exp != act) {
				Logging.logError(what + pos, exp, act);
				return TESTRESULT.FAIL;
			}
			// Both ended at the same position: same length and contents.
			if (exp == -1)
				return TESTRESULT.PASS;
		}
	}

	/**
	 * Sixteen bytes a line, each as two hex digits.
	 */
	public static String byteArrayToHexDump(byte[] bytes) {
		StringBuilder dump = new StringBuilder();
		for (int count = 0; count < bytes.length; count++) {
			// A byte is formatted unsigned in two digits: -1 gives "ff".
			dump.append(String.format("%02x ", bytes[count]));
			// A newline after every sixteenth byte; a last partial line gets none.
			if (count % 16 == 15)
				dump.append(System.lineSeparator());
		}
		return dump.toString();
	}
}
