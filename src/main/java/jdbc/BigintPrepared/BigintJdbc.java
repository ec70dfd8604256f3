/*
 * Tests how 64-bit integers are stored through JDBC. setup creates table TestScalar3 with a bigint
 * column, an int column, an index and two seed rows. run then executes six cases that insert,
 * select, delete and update bigint values. The cases share rows and the lazily prepared insert
 * statement, so their order matters: case 4 reads the row case 3 inserts, case 5 deletes it, and
 * case 6 rewrites the row case 1 inserts. Each case reports through the inherited banner and
 * verdict printers, and cleanup drops the table before closing the connection.
 */
package jdbc.BigintPrepared;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BigintJdbc extends jdbc.Common.JdbcTest {
	/**
	 * Insert statement prepared on the first call to Ins_fld1 and reused by every later insert in
	 * cases 1 to 3.
	 */
	PreparedStatement ins_stmt;
	/**
	 * Set once ins_stmt exists, so later inserts skip preparing the statement again.
	 */
	boolean Insert_stmt_prep = false;

	/**
	 * Binds x to the bigint column and y to the int column, executes the insert and commits.
	 * Errors are printed rather than thrown, so a caller only notices a failed insert through its
	 * own later select.
	 */
	private void Ins_fld1 (long x, int y)
	{
		try {
			String insertSql = "INSERT INTO TestScalar3 "
								+ "(fld1, fld2)" + " values(?,?)";
			// Preparation waits for the first insert because con exists only after setup has run.
			if (Insert_stmt_prep == false)
			{
				ins_stmt = con.prepareStatement(insertSql);
				Insert_stmt_prep = true;
			}
			ins_stmt.setLong(1,x);
			ins_stmt.setInt(2,y);
			ins_stmt.executeUpdate();
			con.commit();
		}
		catch (SQLException sqle) {
			dumpSQLEx(sqle);
		}
		catch (Exception e) {
			dumpEx(e);
		}
	}

	private void testCase1 () 
	{
		int caseNum = 1;
		boolean found = false;
		start (caseNum);

		try {
			// 45558787812662757 is beyond the int range, so a correct round trip needs the full
			// bigint width; the row stays in the table for case 6 to update.
			BigInteger set_bigint1 = new BigInteger ("45558787812662757");
			long x = set_bigint1.longValue();
			Ins_fld1(x, 67878787);
			Statement stmt = null;
			// The value is written as a quoted literal in the SQL text rather than bound, so the
			// read path differs from the prepared-insert write path.
			String selectSql = "select fld1 from TestScalar3 where fld1 = '45558787812662757'";

			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(selectSql);
			// Matching is a substring test over each returned row, so a longer stored number
			// containing these digits would also count as found.
			found = jdbc.Common.Common.resultSetContains(rs, "45558787812662757");
		} 
		catch ( SQLException sqle ) {
			dumpSQLEx(sqle);
		}
		catch (Exception e) {
			dumpEx(e);
		}

		if (found)
			pass (caseNum);
		else
			fail (caseNum);

		finish (caseNum);

	}

	private void testCase2 () 
	{
		int caseNum = 2;
		boolean found = false;
		start (caseNum);

		try {
			BigInteger set_bigint1 = new BigInteger ("9223372036854775807");
			//BIGINT's max value 
			long x = set_bigint1.longValue();
			// Fills the int column at its upper bound as well, so both columns hold their largest
			// values in one row.
			Ins_fld1(x, Integer.MAX_VALUE);
			Statement stmt = null;
			String selectSql = "select fld1 from TestScalar3 where fld1 = '9223372036854775807'";

			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(selectSql);
			found = jdbc.Common.Common.resultSetContains(rs, "9223372036854775807");
		} 
		catch ( SQLException sqle ) {
			dumpSQLEx(sqle);
		}
		catch (Exception e) {
			dumpEx(e);
		}

		if (found)
			pass (caseNum);
		else
			fail (caseNum);

		finish (caseNum);

	}

	private void testCase3 () 
	{
		int caseNum = 3;
		boolean found = false;
		start (caseNum);

		try {
			BigInteger set_bigint1 = new BigInteger ("-9223372036854775808");
			//BIGINT's min value 
			long x = set_bigint1.longValue();
			// Mirrors case 2 at the lower bounds, -2^63 and Integer.MIN_VALUE; cases 4 and 5
			// depend on this row.
			Ins_fld1(x, Integer.MIN_VALUE);
			Statement stmt = null;
			String selectSql = "select fld1 from TestScalar3 where fld1 = '-9223372036854775808'";

			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(selectSql);
			found = jdbc.Common.Common.resultSetContains(rs, "-9223372036854775808");
		} 
		catch ( SQLException sqle ) {
			dumpSQLEx(sqle);
		}
		catch (Exception e) {
			dumpEx(e);
		}

		if (found)
			pass (caseNum);
		else
			fail (caseNum);

		finish (caseNum);

	}

	/**
	 * Looks up the minimum value through a bound long parameter instead of a literal. It passes
	 * only if case 3 inserted the row and case 5 has not yet deleted it.
	 */
	private void testCase4 () 
	{
		int caseNum = 4;
		boolean found = false;
		start (caseNum);

		try {
			PreparedStatement sel_stmt = null;
			String selectSql = "select fld1 from TestScalar3 where fld1 = ?";

			sel_stmt = con.prepareStatement (selectSql);
			BigInteger set_bigint1 = new BigInteger ("-9223372036854775808");
			//BIGINT's min value 
			long x = set_bigint1.longValue();
			sel_stmt.setLong(1, x);
			ResultSet rs = sel_stmt.executeQuery();
			found = jdbc.Common.Common.resultSetContains(rs, "-9223372036854775808");
		} 
		catch ( SQLException sqle ) {
			dumpSQLEx(sqle);
		}
		catch (Exception e) {
			dumpEx(e);
		}

		if (found)
			pass (caseNum);
		else
			fail (caseNum);

		finish (caseNum);

	}

	/**
	 * Deletes the minimum-value row with a bound parameter and commits, then passes only if a
	 * literal select no longer finds it.
	 */
	private void testCase5 () 
	{
		int caseNum = 5;
		boolean found = false;
		start (caseNum);

		try {
			PreparedStatement del_stmt = null;
			String DeleteSql = "delete from TestScalar3 where fld1 = ?";

			del_stmt = con.prepareStatement(DeleteSql);
			BigInteger set_bigint1 = new BigInteger ("-9223372036854775808");
			//BIGINT's min value 
			long x = set_bigint1.longValue();
			del_stmt.setLong(1,x);	
			del_stmt.executeUpdate();
			con.commit();

			Statement stmt = null;
			String selectSql = "select fld1 from TestScalar3 where fld1 = '-9223372036854775808'";

			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(selectSql);
			found = jdbc.Common.Common
					.resultSetContains(rs, "-9223372036854775808");
		} catch ( SQLException sqle ) {
			dumpSQLEx(sqle);
			// An error forces found to true, so an exception counts as a failure instead of
			// looking like a successful delete.
			found = true;
		}
		catch (Exception e) {
			dumpEx(e);
			found = true;
		}

		// Inverted check: here the row being absent is the expected outcome.
		if (!found)
			pass (caseNum);
		else
			fail (caseNum);

		finish (caseNum);
	}

	/**
	 * Rewrites the case 1 row from 45558787812662757 to 1234567891011121314, with both values
	 * bound as longs, then confirms the new value with a literal select. If case 1 inserted
	 * nothing, the update matches no row and the case fails.
	 */
	private void testCase6 ()
	{
		int caseNum = 6;
		boolean found = false;
		start (caseNum);

		try {
			PreparedStatement upd_stmt = null;
			String UpdateSql = "update TestScalar3 set fld1 = ? where fld1 = ?";

			upd_stmt = con.prepareStatement(UpdateSql);
			BigInteger set_bigint1 = new BigInteger ("1234567891011121314");
			long x = set_bigint1.longValue();
			upd_stmt.setLong(1,x);
			BigInteger set_bigint2 = new BigInteger ("45558787812662757");
			long z = set_bigint2.longValue();
			upd_stmt.setLong(2,z);
			upd_stmt.executeUpdate();
			con.commit();

			Statement stmt = null;
			String selectSql = "select fld1 from TestScalar3 where fld1 = '1234567891011121314'";

			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(selectSql);
			found = jdbc.Common.Common.resultSetContains(rs, "1234567891011121314");
		} 
		catch ( SQLException sqle ) {
			dumpSQLEx(sqle);
		}
		catch (Exception e) {
			dumpEx(e);
		}

		if (found)
			pass (caseNum);
		else
			fail (caseNum);

		finish (caseNum);

	}

	/**
	 * The order is fixed because the cases read, delete and update rows left by earlier cases.
	 */
	public void run() {
		testCase1();
		testCase2();
		testCase3();
		testCase4();
		testCase5();
		testCase6();
	}

	public void setup() throws Exception
	{
		// super.setup must come first, since it reads the system properties and opens con, which
		// the table creation below uses.
		super.setup();
		try {		
			String sql = null;
			Statement stmt = con.createStatement();

			sql = new String ("create table TestScalar3(fld1 bigint, fld2 int)");
			stmt.execute(sql);
			sql = new String ("create index bigidx1 on TestScalar3(fld1)");
			stmt.execute(sql);
			// Seed rows at plus and minus 99999999999 are past the int range but well inside
			// bigint, and no case selects these values.
			sql = new String ("insert into TestScalar3(fld1, fld2) values('99999999999', '1000')");
			stmt.execute(sql);
			sql = new String ("insert into TestScalar3(fld1, fld2) values('-99999999999', '-1000')");
			stmt.execute(sql);
		}
		catch (SQLException sqle) {
			dumpSQLEx(sqle);
			// Any setup failure is printed and rethrown as a plain Exception naming the test,
			// which makes main exit with status 1.
			throw new Exception("Can't setup " + testName);
		}
		catch (Exception e) {
			dumpEx(e);
			throw new Exception("Can't setup " + testName);
		}
	}

	public void cleanup() throws Exception
	{
		// The drop runs before super.cleanup because it needs the connection still open.
		con.createStatement().execute("drop table TestScalar3");
		super.cleanup();
	}

	/**
	 * Calls setup, run and cleanup in turn. An exception from setup or cleanup skips the remaining
	 * steps and exits with status 1, while failures inside the cases are only printed.
	 */
	public static void main (String[] args) {
		System.out.println("Got to main");
		BigintJdbc test = new BigintJdbc ();
		System.out.println( "Instantiated BigintJdbc");
		try {
			test.setup ();
			test.run ();
			test.cleanup ();
		}
		catch (Exception e) {
			System.out.println ("Exception in main(): " + e.toString ());
			System.exit (1);
		}
	}
}
