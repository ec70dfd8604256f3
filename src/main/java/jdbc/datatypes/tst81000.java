/*
 * Runs test 81000 over one JDBC connection: it reads char, varchar, binary and varbinary columns
 * through ResultSet.getAsciiStream, first by column index through printResult and then by column
 * name, and prints every chunk read so the output can be checked by eye. It then creates table t9
 * with one varchar row, reads that row through getBinaryStream and again through getBytes, and
 * drops the table. The constructor opens the connection and the single Statement that every case
 * shares, so execute must follow construction and can run only once, since its last step closes
 * both. Each case has its own try block, so a failing case prints its SQL message, state and error
 * code and the next case still runs.
 */
package jdbc.datatypes;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class tst81000 {

	private String url;
	private String username;
	private String password;
	private String driver;
	/**
	 * Each case post-increments caseNo, so cases print as 1, 2, 3 and on in run order, while
	 * testNo stays fixed for the whole run.
	 */
	private int caseNo = 1;
	private int testNo = 81000;
	private Connection con;
	private Statement stmt;

	public tst81000() {
		// getList must return at least four entries, read as driver class, URL, user name and
		// password; these reads sit outside the try, so a shorter array throws before any catch
		// can report it.
		String list[] = Common.getList();

		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try {
			// Loading the driver class by name lets it register with DriverManager before the
			// connection is requested; if any step here fails, con and stmt stay null and a FAILED
			// status is printed.
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			// With auto-commit off, changes made through stmt are not committed by this code, and
			// the cleanup step rolls back whatever is still pending.
			con.setAutoCommit(false);
			stmt = con.createStatement();
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}

	public void execute() {

		//************************************************************************
		//      Case 1 :  Tests for getAsciiStream(int columnIndex)
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Char", "AsciiStream(int ColumnIndex)");
			// The second argument is the 1-based column index whose ASCII stream printResult
			// prints for each row of the result.
			printResult(stmt.executeQuery("select * from vschar"), 5);
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Varchar", "AsciiStream(int ColumnIndex)");
			printResult(stmt.executeQuery("select * from vsvrchar"), 5);
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Binary", "AsciiStream(int ColumnIndex)");
			// Binary and varbinary both come from table testbin, read from column 1 and column 2
			// respectively.
			printResult(stmt.executeQuery("select * from testbin"), 1);
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Varbinary", "AsciiStream(int ColumnIndex)");
			printResult(stmt.executeQuery("select * from testbin"), 2);
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//      Case 2 :  Tests for getAsciiStream(String columnName)
		//************************************************************************

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Char", "AsciiStream(String ColumnName)");
			// Same read loop as printResult, inlined so the column can be looked up by name
			// instead of by index.
			byte[] buff = new byte[4096];
			ResultSet rsAscii = null;

			System.out.println("select * from vschar");
			rsAscii = stmt.executeQuery("select * from vschar");
			while (rsAscii.next()) {
				InputStream fin1 = rsAscii.getAsciiStream("a5");
				int qty;
				// read returns at most 4096 bytes per call and -1 at end of stream; only the first
				// qty bytes are valid, so the String is built from that slice with the platform
				// default charset.
				while ((qty = fin1.read(buff)) != -1) {

					System.out.println("The stream read : " + new String(buff, 0, qty));
				}
			}
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}

		try {
			Common.printTestNo(caseNo++, testNo);
			System.out.println("Retrieving varbinary data through getBinaryStream() method");
			System.out.println("***********************************************************");
			int num;
			// t9 must not exist yet; if the create fails, the insert and select are skipped and
			// the verification block below also fails at its select.
			String string1 = new String("create table t9 (f1 varchar(12))");
			String string2 = new String("insert into t9 values('abcdefg')");
			String string3 = new String("select * from t9");

			System.out.println(string1);
			stmt.execute(string1);
			System.out.println(string2);
			stmt.execute(string2);
			System.out.println(string3);
			ResultSet rs = stmt.executeQuery(string3);

			// The insert put exactly one row, so a single next() positions on it without a loop.
			rs.next();
			System.out.println("Using getBinaryStream() method:");
			InputStream in = rs.getBinaryStream(1);

			// available() only estimates the bytes readable without blocking, so the printed count
			// can be smaller than the value's length; the read loop below is what drains the
			// stream, and seven one-byte characters such as abcdefg fit the 500-byte buffer in one
			// chunk.
			num = in.available();
			System.out.println("number of bytes available = " + num);
			byte[] array = new byte[500];
			int qty = 0;
			while ((qty = in.read(array)) != -1) {
				System.out.println("The stream read : " + new String(array, 0, qty));
			}
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
			sql.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		//************************************************************************
		//      Verifying the stored value with getBytes() and dropping t9
		//************************************************************************

		try {
			System.out.println();
			System.out.println("Verifying the Output using getBytes() method:");
			int num;
			// Reads t9 again and relies on the table and row left by the previous block.
			String string3 = new String("select * from t9");
			ResultSet rs1 = stmt.executeQuery(string3);

			rs1.next();
			byte b[] = rs1.getBytes(1);
			num = b.length;
			System.out.println("number of bytes available = " + num);
			System.out.println();
			System.out.println(new String(b, 0, b.length));
			// Reached only when the select and getBytes above succeed; otherwise t9 stays in
			// place.
			stmt.execute("Drop table t9");
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}

		//************************************************************************
		//                    Cleaning Up
		//************************************************************************
		try {
			// The statement is closed first, then the rollback discards anything the cases left
			// uncommitted, and the connection is closed last.
			stmt.close();
			con.rollback();
			con.close();
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
	}

	/**
	 * Walks every row of rs and reads the given column's ASCII stream to its end, printing each
	 * chunk of up to 4096 bytes. SQL and IO errors are reported here, so the caller's catch sees
	 * only errors from running its own query. A SQL NULL value gives a null stream under JDBC, and
	 * the NullPointerException from reading it passes out to the caller's catch (Exception).
	 */
	public void printResult(ResultSet rs, int column) {
		byte[] buff = new byte[4096];
		try {
			while (rs.next()) {
				InputStream fin1 = rs.getAsciiStream(column);
				int qty;
				while ((qty = fin1.read(buff)) != -1) {

					System.out.println("The stream read : " + new String(buff, 0, qty));
				}
			}
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (IOException ioex) {
			System.out.println("IO exception");
			System.out.println(ioex.getMessage());
		}

	}

	/**
	 * Constructing the test opens the connection; execute then runs each case once in order.
	 */
	public static void main(String arg[]) {
		tst81000 t = new tst81000();
		t.execute();
	}
}
