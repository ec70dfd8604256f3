/*
 * Runs one long scripted scenario on a single connection with auto-commit off. It creates table
 * josh with a check constraint and an insert trigger, renames columns and then the table itself to
 * folks, and recreates the trigger and constraint under the new names. It uses commits and
 * rollbacks to show which renames and row changes persist, then checks how a view reacts when its
 * base table's columns are renamed. executeSql lets errors end the script, tryExecuteSql prints
 * and continues for statements that may be rejected, and executeQuery prints result sets.
 */
package jdbc.renamecolm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class ValidateColm {

    /**
     * Prints the SQL before running it and lets any exception propagate, which ends the inner try
     * in main and skips all remaining steps.
     */
    static void executeSql(Statement stmt, String sql) throws Exception {
	System.out.println("QA: " + sql);
	stmt.executeUpdate(sql);

    }

    /**
     * Only SQLException is caught and printed; any other exception still propagates like
     * executeSql.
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
     * The SQL text is printed only after executeQuery succeeds, so a failing query prints nothing
     * of its own before the exception. Columns are 1-based, so j runs from 1 to getColumnCount,
     * header labels first and then one tab-separated line per row; SQL NULL prints as "null".
     */
    static void executeQuery(Statement stmt, String SQLstmt) throws Exception {

	ResultSet rs = stmt.executeQuery(SQLstmt);

	// Extract the number of columns in the result set
	ResultSetMetaData rsmd = rs.getMetaData();
	int colnum = rsmd.getColumnCount();

	System.out.println("QA: " + SQLstmt);
	for (int j = 1; j <= colnum; j++)
	    System.out.print(rsmd.getColumnLabel(j) + "\t");
	System.out.println();

	// Display the values
	while (rs.next()) {
	    for (int j = 1; j <= colnum; j++)
		System.out.print(rs.getString(j) + "\t");

	    System.out.println();
	}

	System.out.println("---------------");
    }

    public static void main(String argv[]) {
	try {

	    //
	    // Load the driver
	    //
	    String[] strArr = Common.getList();
	    String driver = strArr[0];
	    String url = strArr[1];
	    String user = strArr[2];
	    String passwd = strArr[3];
	    Class.forName(driver);

	    //
	    // Connect to the database
	    //
	    Connection con = DriverManager.getConnection(url, user, passwd);
	    //
	    // Create a Statement class to execute the SQL statement
	    //
	    Statement stmt = con.createStatement();
	    // Everything below stays uncommitted until an explicit commit, so the rollbacks later in
	    // the script can undo renames as well as row changes.
	    con.setAutoCommit(false);

	    System.out.println();
	    Common.printTest("Rename Column ValidateColm Test", "execute()");

	    // Any exception here skips the rest of the script but still reaches the close and commit
	    // after the catch blocks.
	    try {
		// Initialize the schema pub tables only
		executeSql(stmt, "set schema 'pub'");
		// The primary key column is named josh, the same as the table, and check constraint con1
		// refers to name, which the renames below must work around.
		executeSql(stmt, "CREATE TABLE josh(name CHAR(10) "
			+ "constraint con1 check (josh.name <> 'NoName'), "
			+ "josh integer not null primary key)");
		// The trigger body is sent as part of the SQL text and refers to column name and table
		// josh by name, so it is dropped and recreated after each rename below.
		executeSql(stmt, "create trigger tr_nwnm after insert on josh\n"
			+ "BEGIN\n"
			+ "  SQLIStatement st = \n"
			+ "    new SQLIStatement(\"Update josh set name = 'Enrique' where name = 'Fire Away'\");\n"
			+ "    st.execute();\n" + "END\n");
		executeSql(stmt, "alter table josh add column father varchar (10)");
		executeSql(stmt,
			"alter table josh add column mother character varying (10)");
		// Commits the table, trigger and added columns before any rows go in.
		con.commit();
		// 'NoName' breaks con1, hence tryExecuteSql.
		tryExecuteSql(stmt, "insert into josh (name, josh, father, mother) "
			+ "values ('NoName', 48, 'Charlie', 'Claudia')");
		executeSql(stmt, "insert into josh (name, josh, father, mother) "
			+ "values ('Bob', 34, 'Steve', 'Flow')");
		executeSql(stmt, "insert into josh (name, josh, father, mother) "
			+ "values ('Joe', 27, 'Mike', 'Sue')");
		executeSql(stmt, "update josh set father = 'Bart' where father = 'Steve'");
		// Removes the row whose father was just changed to 'Bart', so only Joe remains before the
		// next insert.
		executeSql(stmt, "delete from josh where mother = 'Flow'");
		// 'Fire Away' is the value the insert trigger updates.
		executeSql(stmt, "insert into josh (name, josh, father, mother) "
			+ "values ('Fire Away', 73, 'Dominic', 'Cindy')");
		executeQuery(stmt, "select * from josh");

		// Tried while con1 still refers to name; con1 is dropped next, and name is then renamed
		// with the RENAME COLUMN form while josh is renamed with the shorter form.
		tryExecuteSql(stmt, "alter table josh rename name to age");
		executeSql(stmt, "alter table josh drop constraint con1");
		executeSql(stmt, "alter table josh rename josh to yrsold");
		executeSql(stmt, "alter table josh rename column name to fname");
		con.commit();
		executeQuery(stmt, "select * from josh");
		// The trigger text still refers to the old column name at this point, so the insert may be
		// rejected and goes through tryExecuteSql.
		tryExecuteSql(stmt, "insert into josh (fname, yrsold, father, mother) "
			+ "values ('Fire Away', 28, 'Donald', 'Cathy')");

		executeSql(stmt, "drop trigger tr_nwnm");
		executeSql(stmt, "create trigger tr_nwnm after insert on josh\n"
			+ "BEGIN\n"
			+ "  SQLIStatement st = \n"
			+ "    new SQLIStatement(\"Update josh set fname = 'Bart' where fname = 'Doh'\");\n"
			+ "    st.execute();\n" + "END\n");
		// con1 is re-added on the renamed column fname.
		executeSql(stmt, "alter table josh add constraint con1 "
			+ "check (josh.fname <> 'NoName')");
		executeSql(stmt, "insert into josh (fname, yrsold, father, mother) "
			+ "values ('Doh', 9, 'Homer', 'Marge')");
		tryExecuteSql(stmt, "insert into josh (fname, yrsold, father, mother) "
			+ "values ('NoName', 60, 'Hyram', 'Imelda')");
		executeQuery(stmt, "select * from josh");
		executeSql(stmt, "insert into josh (fname, yrsold, father, mother) "
			+ "values ('Bingo', 98, 'Bip', 'Boop')");
		executeQuery(stmt, "select * from josh");
		con.commit();

		// yrsold is compared with string literals such as '98', which the database must convert to
		// integer.
		executeSql(stmt, "delete from josh where yrsold = '98'");
		executeSql(stmt, "update josh set yrsold = '38' where yrsold = '73'");
		tryExecuteSql(stmt, "alter table josh rename to folks"); // prohibited
		// con1 is dropped before the table rename succeeds.
		executeSql(stmt, "alter table josh drop constraint con1");
		executeSql(stmt, "alter table josh rename to folks");
		// The trigger still names table josh, so this insert into folks goes through
		// tryExecuteSql.
		tryExecuteSql(stmt, "insert into folks (fname, yrsold, father, mother) "
			+ "values ('Doh', 102, 'Mario', 'Heather')");
		executeSql(stmt, "drop trigger tr_nwnm");
		executeSql(stmt, "create trigger tr_nwnm after insert on folks\n"
			+ "BEGIN\n"
			+ "  SQLIStatement st = \n"
			+ "    new SQLIStatement(\"Update folks set fname = 'Lisa' where fname = 'Doh'\");\n"
			+ "    st.execute();\n" + "END\n");
		con.commit();
		// Re-added after the commit, so this constraint sits in the same transaction as the
		// inserts that follow.
		executeSql(stmt, "alter table folks add constraint con1 "
			+ "check (folks.fname <> 'NoName')");
		executeQuery(stmt, "select * from folks");
		executeSql(stmt, "insert into folks (fname, yrsold, father, mother) "
			+ "values ('Doh', 7, 'Homer', 'Marge')");
		tryExecuteSql(stmt, "insert into folks (fname, yrsold, father, mother) "
			+ "values ('NoName', 12, 'Mario', 'Heather')");
		// 27 is Joe's yrsold, so Joe becomes 45.
		executeSql(stmt, "update folks set yrsold = '45' where yrsold = '27'");
		executeSql(stmt, "insert into folks values ('Karen', 19, 'Foster', 'Bee')");
		executeSql(stmt, "delete from folks where yrsold = '38'");
		con.commit();

		executeQuery(stmt, "select * from folks");
		executeSql(stmt, "alter table folks drop constraint con1");
		executeSql(stmt, "alter table folks rename mother to MATER");
		executeSql(stmt, "alter table folks rename column father to PATER");
		executeSql(stmt, "alter table folks rename yrsold to age");
		executeQuery(stmt, "select * from folks");
		// Undoes the constraint drop and all three column renames, so the next query shows fname,
		// yrsold, father and mother again, and the same steps are repeated below before being
		// committed.
		con.rollback();
		executeQuery(stmt, "select * from folks");
		executeSql(stmt, "alter table folks drop constraint con1");
		executeSql(stmt, "alter table folks rename mother to MATER");
		executeSql(stmt, "alter table folks rename column father to PATER");
		executeSql(stmt, "alter table folks rename yrsold to age");
		executeSql(stmt, "alter table folks add constraint con1 "
			+ "check (folks.fname <> 'NoName')");
		con.commit();
		executeSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('Babra', 41, 'William', 'Constance')");
		executeSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('Kent', 26, 'Leonard', 'Trudy')");
		executeSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('Keith', 44, 'Kevin', 'Deborah')");
		executeSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('Fertagott', 56, 'Wilhelm', 'Ursula')");
		executeSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('Pennelope', 60, 'Raymond', 'Clarice')");
		executeSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('Paul', 63, 'Fred', 'Anna')");
		tryExecuteSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('NoName', 69, 'Bad', 'Name')");
		// Inserts fname 'Age' now that a column named age exists; run through tryExecuteSql.
		tryExecuteSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('Age', 56, 'Exist', 'Already')");
		executeSql(stmt, "insert into folks (fname, age, PATER, MATER) "
			+ "values ('Gene', 78, 'Sy', 'Mimi')");
		con.commit();
		executeQuery(stmt, "select * from folks");
		executeSql(stmt, "update folks set fname='Brenda' where fname='Babra'");
		executeSql(stmt, "update folks set PATER='Hirham' where PATER='Leonard'");
		executeSql(stmt, "update folks set MATER='Jessica' where MATER='Ursula'");
		// Deletes Joe, the one earlier row still present, along with the rows matched by the two
		// deletes that follow.
		executeSql(stmt, "delete from folks where fname='Joe'");
		executeSql(stmt, "delete from folks where PATER='Kevin'");
		executeSql(stmt, "delete from folks where MATER='Mimi'");
		executeQuery(stmt, "select * from folks");
		// Discards the updates and deletes above, so the next query matches the last committed
		// state.
		con.rollback();
		executeQuery(stmt, "select * from folks");
		executeSql(stmt, "alter table folks drop constraint con1");
		tryExecuteSql(stmt, "alter table josh add constraint con1 "
			+ "check (josh.fname <> 'NoName')");

		// Initialize the schema white tables only
		executeSql(stmt, "set schema 'white'");
		executeSql(stmt, "CREATE TABLE vwtest(vehicle varchar(10), "
			+ "yrmade integer not null primary key, cost int)");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('Beetle', 32, '200')");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('Ghia', 69, '8395')");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('Rabbit', 72, '5499')");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('Fox', 87, '8500')");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('GLI', 85, '8000')");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('GLI 16v', 86, '12279')");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('Bus', 68, '9999')");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('Passat', 92, '19995')");
		executeSql(stmt, "insert into vwtest (vehicle, yrmade, cost) "
			+ "values ('Jetta', 74, '7995')");
		con.commit();
		// The view selects vwtest's columns by their current names, which the renames below then
		// change.
		executeSql(stmt, "create view car_vw as select yrmade, vehicle, "
			+ "cost from vwtest");
		executeQuery(stmt, "select * from car_vw");
		con.commit();
		executeSql(stmt, "alter table vwtest rename column cost to price");
		executeSql(stmt, "alter table vwtest rename column vehicle to model");
		// Run through tryExecuteSql so that an error from the view, whose base columns were
		// renamed, is printed instead of ending the script.
		tryExecuteSql(stmt, "select * from car_vw");
		executeQuery(stmt, "select * from vwtest");

	    } catch (java.sql.SQLException e1) {
		System.out.println(e1.getMessage());
		System.out.println(e1.getSQLState());
		System.out.println(e1.getErrorCode());
	    } catch (Exception e2) {
		System.out.println(e2);
	    }

	    stmt.close();
	    // Commits whatever is pending, including the vwtest column renames, also when the inner
	    // try ended early.
	    con.commit();
	    con.close();
	} catch (Exception e) {
	    // Catch any Java standard exception
	    e.printStackTrace();
	    System.out.println(e.getMessage());
	}
    }
}
