/*
 * Runs a console test that drives one JDBC connection through insert, select, update,
 * parameterized select and delete, first on a one-column REAL table and then on a DOUBLE PRECISION
 * table. Each step prints its SQL, its outcome and a "PASS if ..." line that a reader checks
 * against the output. The constructor opens the connection and a plain Statement from settings
 * supplied by Common. execute() then uses the plain Statement for DDL and unparameterized reads,
 * and PreparedStatements for every bound value. Most bound operations sit in their own try block,
 * so a rejected value, such as one beyond the float range, is reported and the run goes on.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Holds the connection state that the constructor sets and execute() uses. An instance is built
 * and then has execute() called on it, as main does; execute() closes the connection at the end.
 */
class tst80903 {

	private String		url;
	private String		username;
	private String		password;
	private String		driver;
	/**
	 * Case counter passed to Common.printTestNo. execute() post-increments it twice, so the REAL
	 * case is numbered 1 and the DOUBLE PRECISION case 2.
	 */
	private int		caseNo		= 1;
	private int		testNo		= 80903;
	/**
	 * Opened by the constructor and closed at the end of execute(). It stays null if the
	 * constructor's connect step throws.
	 */
	private Connection	con;
	/**
	 * Plain statement for DROP, CREATE and the unparameterized SELECTs that check table contents.
	 */
	private Statement	stmt;

	public tst80903() {
		// Common.getList() supplies the connection settings by position: driver class, URL, user
		// name, then password.
		String[] list = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try {
			// Loading the driver class by name lets it register with DriverManager before
			// getConnection looks for a driver that accepts the URL.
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

	/**
	 * Runs both cases in sequence. The DOUBLE PRECISION case reuses i, j, rs, rmd, col, prepare,
	 * prepare1 and the label array b from the REAL case. Any exception not caught by a
	 * per-statement try block, for instance from CREATE TABLE or an unguarded SELECT, ends the
	 * whole run at the outer catch.
	 */
	public void execute() {
		try {
			System.out.println("=================================");
			System.out.println("Comment the out of range values (less than " +
					   "minimum, and");
			System.out.println("larger than maximum) of double type for now " +
					   "to");
			System.out.println("prevent the core dump.");
			System.out.println("Will uncomment when bug 20000222-012 is " +
					   "fixed.");
			System.out.println("==================================");

			// Post-increment prints this as case 1 and leaves caseNo at 2 for the second case.
			Common.printTestNo(caseNo++, testNo);
			PreparedStatement prepare;
			int i;
			// The DROP fails when the table does not exist yet, and that error is swallowed. A
			// table left by an earlier run is removed so the CREATE below starts fresh.
			try {
				stmt.execute("drop table realt");
			} catch (SQLException se) {
			}
			System.out.println("Create table realt(a1 real) AREA \"tokyo\"");
			stmt.execute("create table realt(a1 real) AREA \"tokyo\"");
			System.out.println();
			System.out.println("Testing insertion of real data type");
			System.out.println("--------------------------------------");
			// inserting values
			prepare = con.prepareStatement("insert into realt values (?)");
			// Each value gets its own try block. An SQLException, printed as message, SQLState and
			// vendor code, skips only that value, and the remaining inserts still run.
			try {
				System.out.println("insert into " + "realt values(-3.4E+38)");
				// -3.4E38 lies inside the float range, whose maximum is about 3.4028235E38, so the
				// narrowing cast gives a finite float. This insert and the next probe the two ends
				// of REAL.
				float setty = (float) -3.4E38;
				prepare.setFloat(1, setty);
				int x = prepare.executeUpdate();
				// A zero update count prints nothing, so only rows the database accepted show up
				// as inserted.
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("insert into realt values(3.4E+38)");
				float setty = (float) 3.4E38;
				prepare.setFloat(1, setty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("insert into realt values(0)");
				// Zero is the third expected row and later becomes the target of the update to
				// 1.2.
				float setty = (float) 0.0;
				prepare.setFloat(1, setty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("insert into realt values(-3.5E+38)");
				// -3.5E38 cannot be held in a float, so it is bound with setDouble to pass the
				// out-of-range value to the database as is. The printed outcome shows whether the
				// database refused or stored it.
				double setty = -3.5E38;
				prepare.setDouble(1, setty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				System.out.println("insert into realt values(3.5E+40)");
				// 3.5E40 overshoots the float maximum by about two orders of magnitude and is
				// likewise bound as a double.
				double setty = 3.5E40;
				prepare.setDouble(1, setty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				System.out.println("insert into realt values(1.12E+10)");
				// The f suffix makes this a float literal directly, without a cast. 1.12E10 is
				// 1024 × 10937500, so the float holds it exactly.
				float setty = 1.12E10f;
				prepare.setFloat(1, setty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			// Expected finite values in insert order. new Float(double) narrows each one to float,
			// so a[0] compares equal to the float bound by the first insert.
			Float[] a = new Float[4];
			a[0] = new Float(-3.4E38);
			a[1] = new Float(3.4E38);
			a[2] = new Float(0.0);
			a[3] = new Float(1.12E10);
			// Labels printed in place of a matching value. A hit therefore shows the expected
			// literal, such as "-3.4E+38", rather than Float's own rendering, "-3.4E38".
			String[] b = new String[4];
			b[0] = new String("-3.4E+38");
			b[1] = new String("3.4E+38");
			b[2] = new String("0.0");
			b[3] = new String("1.12E+10");
			// j indexes both a and b and advances once per finite value read, so the check assumes
			// rows come back in insertion order.
			int j = 0;
			ResultSet rs;
			// selecting values
			System.out.println();
			System.out.println("Testing selection of real data type");
			System.out.println("--------------------------------------");
			System.out.println();
			System.out.println("Select * from realt");
			System.out.println();
			// A PreparedStatement with no parameters, used here only to run the query.
			PreparedStatement prepare1 = con.prepareStatement(
				"select * from realt ");

			ResultSetMetaData rmd;
			int col;
			rs = prepare1.executeQuery();
			System.out.println("Data selected is:");
			rmd = rs.getMetaData();
			col = rmd.getColumnCount();
			// Values read back as infinite are skipped without advancing j, which keeps the
			// remaining finite values aligned with a and b. A finite value that differs from a[j]
			// is printed raw, so the mismatch is visible.
			while (rs.next()) {
				for (i = 1; i <= col; i++) {
					Float colvalue = new Float(rs.getFloat(i));
					if (!(colvalue.isInfinite())) {
						// Float.equals compares bit patterns rather than using ==. A stored -0.0
						// would therefore not match the expected 0.0 and would be printed raw.
						if (colvalue.equals(a[j])) {
							System.out.println(b[j]);
						} else
							System.out.println(colvalue);
						j++;
					}
				}
				System.out.println();
			}
			// The verdict is left to whoever reads the output. The code only chooses between the
			// label and the raw value.
			System.out.println("PASS if data selected is -3.4E+38,3.4E+38, " +
					   "0.0\nand 1.12E+10");
			System.out.println();
			System.out.println("Testing updation of real data type");
			System.out.println("-------------------------------------");
			// updating values
			prepare = con.prepareStatement(
					"update realt set a1 = ? " + "where a1 = ? ");
			try {
				System.out.println(
					"update realt set a1 = -3.6E+38 " + "where a1 = -3.4E+38 ");
				// -3.6E38 is outside the float range and is bound as a double. The later update
				// that targets -3.4E38 finds its row only if this one changed nothing, and the
				// expected -2.34E+12 below depends on that.
				double setty = -3.6E38;
				prepare.setDouble(1, setty);
				float setty1 = (float) -3.4E38;
				prepare.setFloat(2, setty1);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println(
					"update realt set a1 = 3.5E+38 " + "where a1 = 3.4E+38 ");
				// 3.5E38 exceeds the float maximum by about 3 percent. The same dependency holds
				// here: the update to 2.34E12 finds the 3.4E38 row only if this one is refused.
				double setty = 3.5E38;
				prepare.setDouble(1, setty);
				float setty1 = (float) 3.4E38;
				prepare.setFloat(2, setty1);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				System.out.println("update realt set a1 = 1.2 where a1 = 0");
				// Targets the row inserted as zero. 1.2 has no exact binary form, and the later
				// select and delete bind this same float 1.2f to find the row.
				float setty = 1.2f;
				prepare.setFloat(1, setty);
				float setty1 = 0.0f;
				prepare.setFloat(2, setty1);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				System.out.println(
					"update realt " + "set a1 = -2.34E+12 where a1 = -3.4E+38 ");
				// Retargets the lowest row, which still holds -3.4E38 only if the out-of-range
				// update above was refused.
				float setty = -2.34E12f;
				prepare.setFloat(1, setty);
				float setty1 = (float) -3.4E38;
				prepare.setFloat(2, setty1);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println(
					"update realt " + "set a1 = 2.34E+12 where a1 = 3.4E+38 ");
				float setty = 2.34E12f;
				prepare.setFloat(1, setty);
				float setty1 = (float) 3.4E38;
				prepare.setFloat(2, setty1);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			// Expected values after the updates, in the original row order. j is reset so the same
			// matching logic can run again. The label for 1.2 is "1.20".
			a[0] = new Float(-2.34E12);
			a[1] = new Float(2.34E12);
			a[2] = new Float(1.2);
			a[3] = new Float(1.12E10);
			b[0] = new String("-2.34E+12");
			b[1] = new String("2.34E+12");
			b[2] = new String("1.20");
			b[3] = new String("1.12E+10");
			j = 0;
			System.out.println("The updated data is:");
			// Reads through the plain Statement instead of a PreparedStatement; the matching loop
			// works as in the first select.
			rs = stmt.executeQuery("select * from realt");
			rmd = rs.getMetaData();
			col = rmd.getColumnCount();
			while (rs.next()) {
				for (i = 1; i <= col; i++) {
					Float colvalue = new Float(rs.getFloat(i));
					if (!(colvalue.isInfinite())) {
						if (colvalue.equals(a[j])) {
							System.out.println(b[j]);
						} else
							System.out.println(colvalue);
						j++;
					}
				}
				System.out.println();
			}
			System.out.println();
			System.out.println(
				"PASS if updated data is -2.34E+12, 2.34E+12, 1.20," + "                              1.12E+10");
			// selecting through prepared statement
			System.out.println();
			System.out.println("Testing SELECT through prepared statement");
			System.out.println("-----------------------------------------");
			// Looks up single rows by exact equality with the bound value. The statement is reused
			// for both lookups by rebinding parameter 1.
			prepare = con.prepareStatement(
					"Select a1 from realt where a1=?");
			try {
				float stty = 1.2f;
				prepare.setFloat(1, stty);
				rs = prepare.executeQuery();
				System.out.println("Data selected is:");
				rmd = rs.getMetaData();
				col = rmd.getColumnCount();
				while (rs.next()) {
					for (i = 1; i <= col; i++) {
						System.out.print(rs.getFloat(i) + "\t");
					}
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("PASS if 1.20 is selected");
			System.out.println();
			try {
				// 2.34E12 is found only if the earlier update reached the row that held 3.4E38.
				float stty = 2.34E12f;
				prepare.setFloat(1, stty);
				rs = prepare.executeQuery();
				System.out.println("Data selected is:");
				rmd = rs.getMetaData();
				col = rmd.getColumnCount();
				while (rs.next()) {
					for (i = 1; i <= col; i++) {
						System.out.print(rs.getFloat(i) + "\t");
					}
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}

			System.out.println("PASS if 2.34E+12 is selected");
			System.out.println();
			System.out.println();

			System.out.println("Testing deletion of real data type");
			System.out.println("-------------------------------------");
			// deleting a record
			prepare = con.prepareStatement(
					"delete from realt where a1=?");
			try {
				System.out.println("delete  from realt where a1=-2.34E+12");
				float stty = -2.34E12f;
				prepare.setFloat(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record deleted");
					System.out.println();
				}
				System.out.println("PASS if 1 record deleted");
				System.out.println();
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("delete  from realt where a1=2.34E+12");
				float stty = 2.34E12f;
				prepare.setFloat(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record deleted");
					System.out.println();
				}
				System.out.println("PASS if 1 record deleted");
				System.out.println();
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("delete  from realt where a1=1.20");
				float stty = 1.2f;
				prepare.setFloat(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record deleted");
					System.out.println();
				}
				System.out.println("PASS if 1 record deleted");
				System.out.println();
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("delete  from realt where a1=1.12E+10");
				float stty = 1.12E10f;
				prepare.setFloat(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record deleted");
					System.out.println();
				}
				System.out.println("PASS if 1 record deleted");
				System.out.println();
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("The resultant data is:");
			// Prints the final contents. An empty result means each of the four deletes matched
			// its row.
			Common.printResult(stmt.executeQuery("select * from realt"));
			System.out.println();
			System.out.println("PASS if resultset is empty");
			// Post-increment prints this as case 2.
			Common.printTestNo(caseNo++, testNo);

			// Same drop-then-create pattern as for the REAL table, with a failed DROP ignored.
			try {
				stmt.execute("drop table doublt");
			} catch (SQLException se) {
			}
			System.out.println("Create table doublt (a1 double precision) " +
				"AREA \"paris\"");
			stmt.execute("create table doublt(a1 double precision) " +
				"AREA \"paris\"");
			System.out.println();
			System.out.println("Testing insertion of double data type");
			System.out.println("--------------------------------------");

			prepare = con.prepareStatement(
					"insert into doublt values(?)");
			try {
				System.out.println(
					"insert into " + "doublt values(-1.79E+308)");
				// -1.79E308 is just inside the double range, whose maximum is about 1.7977E308.
				// Unlike the REAL case, every insert here uses an in-range value.
				double stty = -1.79E308;
				prepare.setDouble(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("insert into " + "doublt values(1.79E+308)");
				double stty = 1.79E308;
				prepare.setDouble(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println(
					"insert into " + "doublt values(0)");
				double stty = 0.0;
				prepare.setDouble(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				System.out.println("insert into " + "doublt values(2.2E+100)");
				double stty = 2.2E100;
				prepare.setDouble(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			// Expected doubles and their labels. b is the array from the REAL case, overwritten in
			// place.
			Double[] d = new Double[4];
			d[0] = new Double(-1.79E308);
			d[1] = new Double(1.79E308);
			d[2] = new Double(0.0);
			d[3] = new Double(2.2E100);
			b[0] = new String("-1.79E+308");
			b[1] = new String("1.79E+308");
			b[2] = new String("0.0");
			b[3] = new String("2.2E+100");
			j = 0;
			System.out.println();
			System.out.println("Testing selection of double data type");
			System.out.println("---------------------------------------");
			// selecting values
			System.out.println();
			System.out.println("Select * from doublt");
			prepare1 = con.prepareStatement(
					"Select * from doublt");
			rs = prepare1.executeQuery();
			System.out.println("Data selected is:");
			rmd = rs.getMetaData();
			col = rmd.getColumnCount();
			// Unlike the REAL select, this loop has its own try and stops once four finite values
			// have been seen. j therefore never indexes past the four-element arrays d and b, even
			// if more rows come back.
			try {
				while (rs.next()) {
					for (i = 1; i <= col; i++) {
						// Double.equals compares bit patterns, so a value that differs in the last
						// bit from d[j] is printed raw.
						Double colvalue = new Double(rs.getDouble(i));
						if (!(colvalue.isInfinite())) {
							if (colvalue.equals(d[j])) {
								System.out.println(b[j]);
							} else
								System.out.println(colvalue);
							j++;
						}
					}
					System.out.println();
					if (j == 4)
						break;
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println();
			System.out.println("PASS if data selected is -1.79E+308,\n 1.79E" +
					   "+308, 0.0, 2.2E+100");
			System.out.println();
			System.out.println("Testing updation of double data type");
			System.out.println("--------------------------------------");
			// Three updates on the same two-parameter pattern. 2.2E100 is left untouched and stays
			// the fourth expected value.
			prepare = con.prepareStatement(
					"update doublt set a1 = ? where a1 = ?");
			try {

				System.out.println();
				System.out.println("update " +
					"doublt set a1 = 1.00 where a1 = 0");
				double stty = 1.0;
				prepare.setDouble(1, stty);
				double stty1 = 0.0;
				prepare.setDouble(2, stty1);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.print("update doublt " +
					"set a1 = -2.88E+100 where");
				System.out.println(" a1 = -1.79E+308");
				// Both values are in range, so this update is expected to change the -1.79E308
				// row.
				double stty = -2.88E100;
				prepare.setDouble(1, stty);
				double stty1 = -1.79E308;
				prepare.setDouble(2, stty1);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}

			try {
				System.out.print("update " +
					"doublt set a1 = 2.88E+100 where");
				System.out.println(" a1 = 1.79E+308");
				double stty = 2.88E100;
				prepare.setDouble(1, stty);
				double stty1 = 1.79E308;
				prepare.setDouble(2, stty1);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}

			// Expected values after the three updates, in row order, with labels such as "1.00"
			// for 1.0. j is reset for the matching loop.
			d[0] = new Double(-2.88E100);
			d[1] = new Double(2.88E100);
			d[2] = new Double(1.0);
			d[3] = new Double(2.2E100);
			b[0] = new String("-2.88E+100");
			b[1] = new String("2.88E+100");
			b[2] = new String("1.00");
			b[3] = new String("2.2E+100");
			j = 0;
			System.out.println("The updated data is:");
			// Same matching loop, also stopping after four finite values. It has no try of its
			// own, so a failure here goes to the outer catch and ends the run.
			rs = stmt.executeQuery("select * from doublt");
			rmd = rs.getMetaData();
			col = rmd.getColumnCount();
			while (rs.next()) {
				for (i = 1; i <= col; i++) {
					Double colvalue = new Double(rs.getDouble(i));
					if (!(colvalue.isInfinite())) {
						if (colvalue.equals(d[j])) {
							System.out.println(b[j]);
						} else
							System.out.println(colvalue);
						j++;
					}
				}
				System.out.println();
				if (j == 4)
					break;
			}
			System.out.println();
			System.out.println(
				"PASS if updated data is -2.88E+100, 2.88E+100, 1.00," + "                            2.2E+100");

			// selecting through prepared statement
			System.out.println();
			System.out.println("Testing SELECT through prepared statement");
			System.out.println("-----------------------------------------");
			// Exact-equality lookups of the updated 1.0 and of the untouched 2.2E100, rebinding
			// parameter 1 between them.
			prepare = con.prepareStatement(
					"Select a1 from doublt where a1=?");
			try {
				double stty = 1.0;
				prepare.setDouble(1, stty);
				rs = prepare.executeQuery();
				System.out.println("Data selected is:");
				rmd = rs.getMetaData();
				col = rmd.getColumnCount();
				while (rs.next()) {
					for (i = 1; i <= col; i++) {
						System.out.print(rs.getDouble(i) + "\t");
					}
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("PASS if 1.00 is selected");
			System.out.println();

			try {
				double stty = 2.2E100;
				prepare.setDouble(1, stty);
				rs = prepare.executeQuery();
				System.out.println("Data selected is:");
				rmd = rs.getMetaData();
				col = rmd.getColumnCount();
				while (rs.next()) {
					for (i = 1; i <= col; i++) {
						System.out.print(rs.getDouble(i) + "\t");
					}
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("PASS if 2.2E+100 is selected");
			System.out.println();
			System.out.println();

			System.out.println("Testing deletion of double data type");
			System.out.println("--------------------------------------");
			// deleting a record
			prepare = con.prepareStatement(
					"delete from doublt where a1=?");
			try {
				System.out.println(
					"delete  from " + "doublt where a1=-2.88E+100");
				double stty = -2.88E100;
				prepare.setDouble(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record deleted");
					System.out.println();
				}
				System.out.println("PASS if 1 record deleted");
				System.out.println();
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println(
					"delete  from " + "doublt where a1=2.88E+100");
				double stty = 2.88E100;
				prepare.setDouble(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record deleted");
					System.out.println();
				}
				System.out.println("PASS if 1 record deleted");
				System.out.println();
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("delete  from " + "doublt where a1=1.00");
				double stty = 1.0;
				prepare.setDouble(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record deleted");
					System.out.println();
				}
				System.out.println("PASS if 1 record deleted");
				System.out.println();
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("delete  from doublt where a1=2.2E+100");
				double stty = 2.2E100;
				prepare.setDouble(1, stty);
				int x = prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record deleted");
					System.out.println();
				}
				System.out.println("PASS if 1 record deleted");
				System.out.println();
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("The resultant data is:");
			// An empty result means all four deletes matched.
			Common.printResult(stmt.executeQuery("select * from doublt"));
			System.out.println();
			System.out.println("PASS if resultset is empty");
			// Closes the plain statement, then rolls back and closes the connection. The rollback
			// affects only uncommitted work; this class never changes JDBC's default auto-commit,
			// under which each statement above committed on its own.
			try {
				stmt.close();
				con.rollback();
				con.close();
			} catch (SQLException se) {
				System.out.println(se.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Builds the instance, which connects at once, and runs both cases on that connection.
	 */
	public static void main(String[] arg) {
		new tst80903().execute();
	}
}
