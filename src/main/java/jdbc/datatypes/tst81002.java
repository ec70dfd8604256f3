/*
 * Runs test 81002, which reads char, varchar, binary and varbinary columns through
 * ResultSet.getUnicodeStream and prints each chunk read together with its byte count. Every zero
 * byte in a chunk is replaced with X before printing, as the printed note says, so zero bytes in
 * the stream show up in the output. printResult reads a column by index for the first four cases,
 * and a fifth case repeats the loop inline, looking the column up by name. The constructor opens a
 * connection and one Statement, which execute shares across all cases and closes at the end.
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

public class tst81002 {

	private String url;
	private String username;
	private String password;
	private String driver;
	private int caseNo = 1;
	private int testNo = 81002;
	private Connection con;
	private Statement stmt;

	public tst81002() {
		// Entries are read as driver class, URL, user name and password; an array shorter than
		// four throws before the try below.
		String list[] = Common.getList();

		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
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

		try {
			Common.printTestNo(caseNo++, testNo);
			Common.printConv("Char", "UnicodeStream");
			System.out.println("X represent nulls");
			// Column 5 of vschar is read for each row; the binary and varbinary cases below use
			// columns 1 and 2 of testbin.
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
			Common.printConv("Varchar", "UnicodeStream");
			System.out.println("X represent nulls");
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
			Common.printConv("Binary", "UnicodeStream");
			System.out.println("X represent nulls");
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
			Common.printConv("Varbinary", "UnicodeStream");
			System.out.println("X represent nulls");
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

		try {
			Common.printTestNo(caseNo++, testNo);
			System.out.println("X represent nulls");
			byte[] buff = new byte[4096];
			ResultSet rsAscii = null;

			rsAscii = stmt.executeQuery("select * from vschar");
			while (rsAscii.next()) {
				// Here column a1 is looked up by name, while the earlier cases pass an index to
				// printResult.
				InputStream fin1 = rsAscii.getUnicodeStream("a1");
				int qty;
				while ((qty = fin1.read(buff)) != -1) {

					// Zero bytes are masked in place before the String is built, so a chunk of two
					// bytes, 0 then 65, prints as XA with a count of 2.
					for (int i = 0; i < qty; i++) {
						if (buff[i] == 0)
							buff[i] = (byte) 'X';
					}
					System.out.println("The stream read " + qty + " bytes : " + new String(buff, 0, qty));
				}
			}
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}

		//************************************************************************
		//                    Cleaning Up
		//************************************************************************

		try {
			// The statement is closed before the connection that created it.
			stmt.close();
			con.close();
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
	}

	/**
	 * Reads the given 1-based column's Unicode stream for every row in chunks of up to 4096 bytes,
	 * masks each zero byte as X and prints each chunk with its length. SQL errors print a FAILED
	 * status and IO errors only their message. A SQL NULL value gives a null stream under JDBC,
	 * and the NullPointerException from reading it passes out to the caller's catch (Exception).
	 */
	public void printResult(ResultSet rs, int column) {
		byte[] buff = new byte[4096];
		try {
			while (rs.next()) {
				InputStream fin1 = rs.getUnicodeStream(column);
				int qty;
				while ((qty = fin1.read(buff)) != -1) {

					for (int i = 0; i < qty; i++) {
						if (buff[i] == 0)
							buff[i] = (byte) 'X';

					}
					// The String decodes the masked bytes with the platform default charset, so
					// the text shows raw bytes rather than decoded two-byte characters.
					System.out.println("The stream read " + qty + " bytes: " + new String(buff, 0, qty));
				}
			}
		} catch (SQLException sql) {
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		} catch (IOException ioex) {
			System.out.println(ioex.getMessage());
		}
	}

	/**
	 * Constructing the test opens the connection; execute then runs each case once in order.
	 */
	public static void main(String arg[]) {
		tst81002 t = new tst81002();
		t.execute();
	}
}
