/*
 * Runs a column-rename test against a JDBC database and prints each statement and its result to
 * standard output. main reads the driver, URL, user and password from Common.getList() and turns
 * auto-commit off. It commits after each phase and then queries the catalog for table limits, so
 * each phase's names can be compared. The columns of limits are renamed to 32-character names,
 * then to single letters and back, then to 33-character names through tryExecuteSql, which logs an
 * SQLException instead of stopping. Later phases try renames onto an existing column name, fill
 * chkstp and reftbl, and call a stored procedure spitback over chkstp before and after chkstp's
 * columns are renamed.
 */
package jdbc.renamecolm;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class ValidateColm2 {

/**
 * Overload for a prepared call: sql is only printed, because cst already carries its statement and
 * parameters. The text is printed before executeUpdate, so the log names the statement even when
 * it throws.
 */
static void executeSql(CallableStatement cst, String sql) throws Exception {
	System.out.println("QA: " + sql);
      	cst.executeUpdate();
}

/**
 * Runs executeSql and, on SQLException only, prints its message, SQLState and vendor error code
 * and then returns normally, so a statement that may be rejected does not end the test. Any other
 * exception still propagates to the caller.
 */
static void tryExecuteSql(CallableStatement cst, String sql) throws Exception {
	try {
		executeSql(cst, sql);
	} catch (SQLException e1) {
		System.out.println("QA: Exception: " + e1.getMessage());
		System.out.println("QA: State: " + e1.getSQLState());
		System.out.println("QA: ErrorCode: " + e1.getErrorCode());
	}
}

/**
 * Executes the already-prepared call and prints a tab-separated header of column labels, one line
 * per row, and a dashed separator. SQLcst is used only for the log line.
 */
static void executeQuery(CallableStatement cst, String SQLcst) throws Exception {
	ResultSet rs = cst.executeQuery();
	ResultSetMetaData rsmd = rs.getMetaData();
	int colnum = rsmd.getColumnCount();
	System.out.println("QA: " + SQLcst);
	// JDBC columns are 1-based, so j runs from 1 to colnum inclusive.
	for (int j = 1; j<=colnum; j++) {
	  	System.out.print(rsmd.getColumnLabel(j) + "\t");
	}
	System.out.println();
	while (rs.next()) {
		for (int j = 1; j<=colnum; j++) {
			// getString returns null for an SQL NULL, which string concatenation prints as the
			// word null.
			System.out.print(rs.getString(j) + "\t");
		}
		System.out.println();
	}
	System.out.println("---------------");
}

/**
 * Statement overload: prints the SQL first and then executes it as an update, so a failing
 * statement is still named in the log.
 */
static void executeSql(Statement stmt, String sql) throws Exception {
	System.out.println("QA: " + sql);
      	stmt.executeUpdate(sql);
}

/**
 * Same logging as the call overload: an SQLException is reported and swallowed, and anything else
 * propagates.
 */
static void tryExecuteSql(Statement stmt, String sql) throws Exception {
	try {
		executeSql(stmt, sql);
	} catch (SQLException e1) {
		System.out.println("QA: Exception: " + e1.getMessage());
		System.out.println("QA: State: " + e1.getSQLState());
		System.out.println("QA: ErrorCode: " + e1.getErrorCode());
	}
}

/**
 * Runs SQLstmt as a query and prints the same header, rows and separator as the call overload.
 */
static void executeQuery(Statement stmt, String SQLstmt) throws Exception {
	ResultSet rs = stmt.executeQuery(SQLstmt);
	ResultSetMetaData rsmd = rs.getMetaData();
	int colnum = rsmd.getColumnCount();
	System.out.println("QA: " + SQLstmt);
	for (int j = 1; j<=colnum; j++) {
	  	System.out.print(rsmd.getColumnLabel(j) + "\t");
	}
	System.out.println();
	while (rs.next()) {
		for (int j = 1; j<=colnum; j++) {
			System.out.print(rs.getString(j) + "\t");
		}
		System.out.println();
	}
	System.out.println("---------------");
}

public static void main(String[] argv) {

    try {

		// The array must hold at least four entries in the order driver class, URL, user,
		// password. A shorter array throws ArrayIndexOutOfBoundsException, which the outer handler
		// catches.
		String[] strArr = Common.getList();

		String driver = strArr[0];
		String url = strArr[1];
		String user = strArr[2];
		String passwd = strArr[3];

		// Loading the driver class by name lets it register with DriverManager before
		// getConnection looks up a driver for url.
		Class.forName(driver);

		Connection con = DriverManager.getConnection(url, user, passwd);
		Statement stmt = con.createStatement();

		// With auto-commit off, nothing below is durable until an explicit commit.
		con.setAutoCommit(false);

		System.out.println();
		Common.printTest("Rename Column ValidateColm2 Test", "execute()");

		// Any failure in this block is printed and then falls through to the close sequence, whose
		// commit makes durable whatever ran since the last commit here.
		try
		{

		// Unqualified table names below, such as limits, chkstp and reftbl, resolve in schema pub.
		executeSql (stmt, "set schema 'pub'");

		// limits has seventeen columns covering character, integer, exact and approximate numeric,
		// date/time, bit and binary types, so each rename phase touches each of these types.
		executeSql (stmt, "CREATE TABLE limits(abc CHAR(2000), vabc varchar (2000), tnum tinyint, snum smallint, num integer, bnum bigint, nnum numeric, dnum decimal, rnum real, dpnum double precision, fnum float, day date, hrs time, tshr timestamp, one bit, two binary, vtwo varbinary)");

		con.commit();

		// Dumps the catalog rows for limits; the same query repeats after each rename phase.
		executeQuery (stmt, "select * from sysprogress.syscolumns where TBL = 'limits'");

		// Each new name is padded so that the character at position n is the last digit of n. For
		// example, abc45678901234567890123456789012 has abc at positions 1 to 3 and ends with 2 at
		// position 32, so each name here is exactly 32 characters. These renames use executeSql,
		// so a rejection aborts the rest of the block.
		executeSql (stmt, "alter table limits rename abc to abc45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename vabc to vabc5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename tnum to tnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename snum to snum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename num to num45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename bnum to bnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename nnum to nnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename dnum to dnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename rnum to rnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename dpnum to dpnum678901234567890123456789012");
		executeSql (stmt, "alter table limits rename fnum to fnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename day to day45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename hrs to hrs45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename tshr to tshr5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename one to one45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename two to two45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename vtwo to vtwo5678901234567890123456789012");

		con.commit();

		executeQuery (stmt, "select * from sysprogress.syscolumns where TBL = 'limits'");

		// Shortens sixteen columns to the letters a to p; vtwo has no rename in this phase and
		// keeps its 32-character name.
		executeSql (stmt, "alter table limits rename abc45678901234567890123456789012 to a");
		executeSql (stmt, "alter table limits rename vabc5678901234567890123456789012 to b");
		executeSql (stmt, "alter table limits rename tnum5678901234567890123456789012 to c");
		executeSql (stmt, "alter table limits rename snum5678901234567890123456789012 to d");
		executeSql (stmt, "alter table limits rename num45678901234567890123456789012 to e");
		executeSql (stmt, "alter table limits rename bnum5678901234567890123456789012 to f");
		executeSql (stmt, "alter table limits rename nnum5678901234567890123456789012 to g");
		executeSql (stmt, "alter table limits rename dnum5678901234567890123456789012 to h");
		executeSql (stmt, "alter table limits rename rnum5678901234567890123456789012 to i");
		executeSql (stmt, "alter table limits rename dpnum678901234567890123456789012 to j");
		executeSql (stmt, "alter table limits rename fnum5678901234567890123456789012 to k");
		executeSql (stmt, "alter table limits rename day45678901234567890123456789012 to l");
		executeSql (stmt, "alter table limits rename hrs45678901234567890123456789012 to m");
		executeSql (stmt, "alter table limits rename tshr5678901234567890123456789012 to n");
		executeSql (stmt, "alter table limits rename one45678901234567890123456789012 to o");
		executeSql (stmt, "alter table limits rename two45678901234567890123456789012 to p");

		con.commit();

		executeQuery (stmt, "select * from sysprogress.syscolumns where TBL = 'limits'");

		// Restores the 32-character names, so the next catalog query shows the same names as after
		// the first phase.
		executeSql (stmt, "alter table limits rename a to abc45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename b to vabc5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename c to tnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename d to snum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename e to num45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename f to bnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename g to nnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename h to dnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename i to rnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename j to dpnum678901234567890123456789012");
		executeSql (stmt, "alter table limits rename k to fnum5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename l to day45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename m to hrs45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename n to tshr5678901234567890123456789012");
		executeSql (stmt, "alter table limits rename o to one45678901234567890123456789012");
		executeSql (stmt, "alter table limits rename p to two45678901234567890123456789012");

		con.commit();

		executeQuery (stmt, "select * from sysprogress.syscolumns where TBL = 'limits'");

		// Each target adds one more digit, ending with 3 at position 33, so each name is 33
		// characters. tryExecuteSql logs any rejection and moves on to the next column; vtwo is
		// not tried in this group.
		tryExecuteSql (stmt, "alter table limits rename abc45678901234567890123456789012 to abc456789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename vabc5678901234567890123456789012 to vabc56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename tnum5678901234567890123456789012 to tnum56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename snum5678901234567890123456789012 to snum56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename num45678901234567890123456789012 to num456789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename bnum5678901234567890123456789012 to bnum56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename nnum5678901234567890123456789012 to nnum56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename dnum5678901234567890123456789012 to dnum56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename rnum5678901234567890123456789012 to rnum56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename dpnum678901234567890123456789012 to dpnum6789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename fnum5678901234567890123456789012 to fnum56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename day45678901234567890123456789012 to day456789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename hrs45678901234567890123456789012 to hrs456789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename tshr5678901234567890123456789012 to tshr56789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename one45678901234567890123456789012 to one456789012345678901234567890123");
		tryExecuteSql (stmt, "alter table limits rename two45678901234567890123456789012 to two456789012345678901234567890123");

		// Commits whichever renames in the previous group succeeded.
		con.commit();

		executeSql (stmt, "CREATE TABLE dups(abc CHAR(2000), def_x integer)");

		// def_x already exists in dups, so this rename targets a name already used in the same
		// table, and the reverse rename below likewise targets abc. Both go through tryExecuteSql,
		// so a rejection is logged and the test continues.
		tryExecuteSql (stmt, "alter table dups rename column abc to def_x");
		tryExecuteSql (stmt, "alter table dups rename column def_x to abc");

		executeSql (stmt, "CREATE TABLE dups2(ghi CHAR(2000), jkl integer)");

		// Reuses def_x and abc as names in a different table; these use executeSql, so a rejection
		// here aborts the rest of the block.
		executeSql (stmt, "alter table dups2 rename column ghi to def_x");
		executeSql (stmt, "alter table dups2 rename column jkl to abc");

		con.commit();

		// These inserts need a table chkstp with columns name, age, dad and mom in schema pub.
		// Ages 48 and 56 belong to one row each and are the values spitback is called with below.
		executeSql (stmt, "insert into chkstp (name, age, dad, mom) values ('Smith', 48, 'Charlie', 'Claudia')");
		executeSql (stmt, "insert into chkstp (name, age, dad, mom) values ('Jones', 84, 'Chuck', 'Cindy')");

		executeSql (stmt, "insert into chkstp (name, age, dad, mom) values ('Green', 56, 'Bob', 'Sally')");
		executeSql (stmt, "insert into chkstp (name, age, dad, mom) values ('Kelly', 23, 'Rob', 'Jane')");
		executeSql (stmt, "insert into chkstp (name, age, dad, mom) values ('Brown', 32, 'Dan', 'Mary')");
		executeSql (stmt, "insert into chkstp (name, age, dad, mom) values ('Flintstone', 44, 'Fred', 'Wilma')");
		executeSql (stmt, "insert into chkstp (name, age, dad, mom) values ('Rubble', 38, 'Barney', 'Betty')");
		executeSql (stmt, "insert into chkstp (name, age, dad, mom) values ('Simpson', 42, 'Homer', 'Marge')");

		// refints is the primary key, so 84, 32 and 79 must be distinct; a repeated value would
		// throw and abort the block.
		executeSql (stmt, "create table reftbl (refstuff varchar(10), refints integer not null primary key)");
		executeSql (stmt, "insert into reftbl (refstuff, refints) values ('J Name', 84)");
		executeSql (stmt, "insert into reftbl (refstuff, refints) values ('B Name', 32)");
		executeSql (stmt, "insert into reftbl (refstuff, refints) values ('M Name', 79)");

		con.commit();

		// stored procedure that selects chkstp columns by their original names
		executeSql (stmt, "create PROCEDURE spitback(\n" + 
  									"  IN age integer\n" + 
									")\n" + 
									"RESULT (\n" + 
									"  name char(10),\n" + 
									"  dad char(10),\n" + 
									"  mom char(10)\n" + 
									" )\n" + 
									"BEGIN\n" + 
									"  String nme = new String(\" \");\n" + 
									"  String pop = new String(\" \");\n" + 
									"  String mum = new String(\" \");\n" + 
									"  SQLCursor nmcursor = new SQLCursor(\n" + 
									"  \"Select name, dad, mom from chkstp where age = ?\" );\n" + 
									"  nmcursor.setParam( 1, age);\n" + 
									"  nmcursor.open() ;\n" + 
									"  do\n" + 
									"  {\n" + 
									"     nmcursor.fetch();\n" + 
									"     if (nmcursor.found())\n" + 
									"     {\n" + 
									"        nme = (String)nmcursor.getValue(1, CHAR);\n" + 
									"        pop = (String)nmcursor.getValue(2, CHAR);\n" + 
									"        mum = (String)nmcursor.getValue(3, CHAR);\n" + 
									"        SQLResultSet.set(1, nme);\n" + 
									"        SQLResultSet.set(2, pop);\n" + 
									"        SQLResultSet.set(3, mum);\n" + 
									"        SQLResultSet.insert();   \n" + 
									"     }\n" + 
									"  } while (nmcursor.found()) ;\n" + 
									"  nmcursor.close() ;\n" + 
									"END\n");

		// The call is prepared once and reused, and each setInt replaces parameter 1 before the
		// call runs. The first call therefore selects the row with age 48, and the second selects
		// the row with age 56.
		CallableStatement cst = con.prepareCall("{call spitback(?)}");
		cst.setInt(1, 48);
		executeQuery (cst, "call spitback(48)");
		cst.setInt(1, 56);
		executeQuery (cst, "call spitback(56)");

		// Renames all four chkstp columns that the procedure's cursor names, after spitback was
		// created against the old names.
		executeSql (stmt, "alter table chkstp rename column name to lname");
		executeSql (stmt, "alter table chkstp rename column age to life");
		executeSql (stmt, "alter table chkstp rename column dad to pater");
		executeSql (stmt, "alter table chkstp rename column mom to mater");

		con.commit();

		// Calls spitback again after the renames through tryExecuteSql, so an error from the call
		// is logged rather than ending the block. No rows are printed for this call; the select
		// that follows shows chkstp under its new column names.
		cst.setInt(1, 48);
		tryExecuteSql (cst, "call spitback(48)");
		executeQuery (stmt, "select * from chkstp");


		} catch(SQLException e1) {
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		} catch(Exception e2) {
			System.out.println(e2);
		}
	
		// Runs after both success and a caught failure: it closes the statement, commits any work
		// still uncommitted, then closes the connection.
		stmt.close();
		con.commit();
		con.close();

    } catch(Exception e) {
		// Reached for failures outside the inner block, such as loading the driver, connecting, or
		// the close sequence.
		e.printStackTrace();
		System.out.println(e.getMessage());
    }
  }
}
