/*
 * Runs a console check of how a JDBC driver and database store tinyint and smallint values passed
 * through prepared statements. Each SQL step is printed with its row count or error, followed by a
 * PASS line giving the expected output for comparison. The constructor opens one shared connection
 * and Statement. execute then runs two cases in order, tinyint on tint and then smallint on
 * jdbcsint. Each case drops and recreates its table, inserts, selects, updates, selects by key and
 * deletes, so every later step depends on which earlier steps were accepted.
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

class tst80901 {
	/**
	 * Set in the constructor from positions 0 to 3 of the array Common.getList returns, taken in
	 * that order as driver class, JDBC URL, user name and password.
	 */
	private String url, username, password, driver;
	/**
	 * caseNo goes to Common.printTestNo and is post-incremented at each call, so the tinyint case
	 * reports 1 and the smallint case 2. testNo is passed unchanged both times.
	 */
	private int caseNo = 1, testNo = 80901;
	/**
	 * Shared by every step of execute and closed at its end. It stays null if
	 * DriverManager.getConnection fails in the constructor.
	 */
	private Connection con;
	/**
	 * Plain statement used for drops, creates and the unparameterised read-backs. Every step that
	 * binds a value uses a PreparedStatement from con instead. It stays null if the constructor
	 * fails, and execute then leaves at its outer catch on the first use.
	 */
	private Statement stmt;
	
	/**
	 * Loads the driver class by name before asking DriverManager for a connection, so a driver
	 * that registers itself when its class is initialised is available. Failures are printed with
	 * a FAILED status instead of being thrown, so construction always completes.
	 */
	public tst80901() {
		String[] list = Common.getList();
		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");
			stmt = con.createStatement();
		}
		catch(SQLException sql) {
			// SQL failures print message, SQLState and vendor error code, the same three lines
			// that every guarded step in execute prints.
			System.out.println(sql.getMessage());
			System.out.println(sql.getSQLState());
			System.out.println(sql.getErrorCode());
			Common.printStatus("FAILED");
		}
		catch(Exception e) {
			System.out.println(e);
			Common.printStatus("FAILED");
		}
	}
	/**
	 * Every insert, update, keyed select and delete has its own try, so a refused value prints the
	 * driver's error and the run moves on to the next step. Failures outside those blocks, such as
	 * the create table or the plain read-backs, jump to the outer catch and skip everything after
	 * them, including the closing of stmt and con.
	 */
	public void execute() {
		try {
			Common.printTestNo(caseNo++, testNo);
			// Dropping first gives each run an empty table. The empty catch lets a run continue
			// when tint does not exist yet.
			try {
				stmt.execute("drop table tint");
			} catch (SQLException se) {}
			System.out.println("Create table tint (a1 tinyint) AREA \"tokyo\"");
			// Unguarded, so if the create fails, neither case runs any further.
			stmt.execute("create table tint(a1 tinyint) AREA \"tokyo\"");
			System.out.println();
			System.out.println();
			System.out.println("Testing insertion of tinyint data type");
			System.out.println("--------------------------------------");
			
			// One prepared insert serves all six rows. Each block overwrites parameter 1 before
			// executeUpdate, so no value carries over from the row before.
			PreparedStatement prepare = con.prepareStatement("insert into tint"+" values (?)");
			try {
				System.out.println("insert into tint values(-128)");
				// -128 and 127 are the two ends of Java's byte range, bound with setByte as the
				// column type suggests.
				byte setty = -128;
				prepare.setByte(1, setty);
				int x =prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("insert into tint values(127)");
				byte setty = (byte) 127;
				prepare.setByte(1, setty);
				int x =prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2) {
				System.out.println(e2);
			}
			try {		//catching the exceptions.
				System.out.println("insert into tint values(0)");
				byte setty = 0;
				prepare.setByte(1, setty);
				int x =prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2) {
				System.out.println(e2);
			}
			// -190 does not fit in a byte, so it is bound with setInt. The PASS line after the
			// select lists only -128, 127, 0 and 50, so this row and 150 are expected to be
			// refused, with their errors printed by the catch.
			try {
				System.out.println("insert into tint values(-190)");
				int setty = -190;
				prepare.setInt(1, setty);
				int x =prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				System.out.println("insert into tint values(150)");
				int setty = 150;
				prepare.setInt(1, setty);
				int x =prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2) {
				System.out.println(e2);
			}
			// 50 is inserted after the two refused rows, so it also checks that the same prepared
			// statement still inserts after failed executions.
			try {								
				System.out.println();
				System.out.println("insert into tint values(50)");
				byte setty = 50;
				prepare.setByte(1, setty);
				int x =prepare.executeUpdate();
				if (x > 0) {
					System.out.println(x + " record inserted");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			}
			catch(Exception e2) {
				System.out.println(e2);
			}
			System.out.println();
			System.out.println("Testing selection of tinyint data type");
			System.out.println("--------------------------------------");
			System.out.println();
			System.out.println("Select * from tint");
			System.out.println();
			// Rows are printed with getByte for each column. col comes from the metadata and is 1
			// for this table. The query has no ORDER BY, so rows arrive in whatever order the
			// database returns.
			PreparedStatement prepare1 = con.prepareStatement("select * from tint ");
			ResultSet rs = prepare1.executeQuery();
			System.out.println("Data selected is:");
			ResultSetMetaData rmd = rs.getMetaData();
			int col = rmd.getColumnCount();
			while (rs.next()) {
				// Loop for each column in the row
				for (int i = 1; i <= col; i++)
					System.out.print(rs.getByte(i) + "\t");
				System.out.println();
			}
				System.out.println("PASS if data selected is -128, 127, 0 \nand 50");
			System.out.println();
			System.out.println("Testing updation of tinyint data type");
			System.out.println("-------------------------------------");
			// Parameter 1 is the new value and parameter 2 the current value to match. Both are
			// set again for every update.
			prepare = con.prepareStatement("update tint set a1 = ? where a1 = ?");
			try {
				// 0 becomes 10, an in-range change that should report 1 record updated.
				System.out.println("update tint set a1 = 10 where a1 = 0");
				byte setty = 10;
				prepare.setByte(1, setty);
				byte setty1 = 0;
				prepare.setByte(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				// 128 lies outside the byte range and goes through setInt. It is expected to be
				// refused, which leaves 127 in place for the 112 update below. If it were
				// accepted, that later update would match no row, x would be 0, and it would print
				// nothing.
				System.out.println("update tint set a1 = 128 where a1 = 127");
				int setty = 128;
				prepare.setInt(1, setty);
				byte setty1 = 127;
				prepare.setByte(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				// -190 is also out of range, and -128 has to survive this attempt so the -112
				// update that follows can match it.
				System.out.println("update tint set a1 = -190 where a1 = -128");
				int setty = -190;
				prepare.setInt(1, setty);
				byte setty1 = -128;
				prepare.setByte(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				// -128 becomes -112 here and 127 becomes 112 next. Together with the earlier 0 to
				// 10, that gives the expected -112, 112, 10, 50.
				System.out.println("update tint set a1 = -112 where a1 = -128");
				byte setty = -112;
				prepare.setByte(1, setty);
				byte setty1 = -128;
				prepare.setByte(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("update tint set a1 = 112 where a1 = 127");
				byte setty = 112;
				prepare.setByte(1, setty);
				byte setty1 = 127;
				prepare.setByte(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("The updated data is:");
			// Reads back through the plain Statement and replaces rs and col. The rows printed
			// here are the ones the PASS line after the loop describes.
			rs = stmt.executeQuery("select * from tint");
			rmd = rs.getMetaData();
			col = rmd.getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= col; i++)
					System.out.print(rs.getByte(i) + "\t");
				System.out.println();
			}
			System.out.println();
			System.out.println("PASS if updated data is -112, 112, \n10, 50");
			System.out.println();
			
			System.out.println("Testing SELECT through prepared statement");
			System.out.println("-----------------------------------------");
			// One keyed select is run twice with different values. Executing a statement again
			// closes its previous result set, so rs always holds the latest rows.
			prepare = con
					.prepareStatement("Select a1 from tint where a1=?");
			try {
				// A row with 10 exists only if the 0-to-10 update succeeded. Otherwise the loop
				// prints nothing before the PASS line.
				byte stty = 10;
				prepare.setByte(1, stty);
				rs = prepare.executeQuery();
				System.out.println("Data selected is:");
				rmd = rs.getMetaData();
				col = rmd.getColumnCount();
				while (rs.next()) {
					for (int i = 1; i <= col; i++)
						System.out.print(rs.getByte(i) + "\t");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("PASS if 10 is selected");
			System.out.println();
			try {
				byte stty = 50;
				prepare.setByte(1, stty);
				rs = prepare.executeQuery();
				System.out.println("Data selected is:");
				rmd = rs.getMetaData();
				col = rmd.getColumnCount();
				while (rs.next()) {
					for (int i = 1; i <= col; i++)
						System.out.print(rs.getByte(i) + "\t");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("PASS if 50 is selected");
			System.out.println();
			System.out.println();
			System.out.println("Testing deletion of tinyint data type");
			System.out.println("-------------------------------------");
			// The four deletes target exactly the values the updates should have left. Each prints
			// its count only when it is above zero, while the PASS line inside the block prints
			// whenever executeUpdate returns without throwing.
			prepare = con.prepareStatement("delete from tint where a1=?");
			try {
				System.out.println("delete  from tint where a1=-112");
				byte stty = -112;
				prepare.setByte(1, stty);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record deleted");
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
				System.out.println("delete  from tint where a1=112");
				byte stty = 112;
				prepare.setByte(1, stty);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record deleted");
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
				System.out.println("delete  from tint where a1=10");
				byte stty = 10;
				prepare.setByte(1, stty);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record deleted");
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
				System.out.println("delete  from tint where a1=50");
				byte stty = 50;
				prepare.setByte(1, stty);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record deleted");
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
			// The final result set goes to Common.printResult. After four one-row deletes the
			// table should be empty.
			Common.printResult(stmt.executeQuery
				("select * from tint"));
			System.out.println();
			System.out.println("PASS if resultset is empty");
			
			// The second case repeats the tinyint sequence for smallint on table jdbcsint, reusing
			// prepare, prepare1, rs, rmd and col from the first case.
			Common.printTestNo(caseNo++, testNo);
//			smallint data type
			try {
				// Same guarded drop as for tint, so a missing table on the first run does not stop
				// the case.
				stmt.execute("drop table jdbcsint");
			}catch (SQLException se) {}
			System.out.println("Create table jdbcsint(a1 smallint) AREA \"paris\"");
			stmt.execute("create table jdbcsint(a1 smallint) AREA \"paris\"");
			System.out.println();
			System.out.println("Testing insertion of smallint data type");
			System.out.println("--------------------------------------");
			prepare = con.prepareStatement("insert into jdbcsint"+" values(?)");
			try {
				// -32768 and 32767 are the ends of Java's short range and fit a short literal, so
				// setShort binds them directly.
				System.out.println("insert into jdbcsint values(-32768)");
				short setty = -32768;
				prepare.setShort(1, setty);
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
				System.out.println("insert into jdbcsint values(32767)");
				short setty = 32767;
				prepare.setShort(1, setty);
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
				System.out.println("insert into jdbcsint values(0)");
				short setty = 0;
				prepare.setShort(1, setty);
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
				// -34000 is below the short range, so it goes through setInt. It and 34000 are
				// missing from the PASS list below, so both are expected to be refused.
				System.out.println("insert into jdbcsint values(-34000)");
				int setty = -34000;
				prepare.setInt(1, setty);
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
				System.out.println("insert into jdbcsint values(34000)");
				int setty = 34000;
				prepare.setInt(1, setty);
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
				// 2000 is an in-range row added after the refused ones. It is never updated and
				// stays until its own delete.
				System.out.println("insert into jdbcsint values(2000)");
				short setty = 2000;
				prepare.setShort(1, setty);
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
			
			System.out.println();
			System.out.println("Testing selection of smallint data type");
			System.out.println("---------------------------------------");
			System.out.println();
			System.out.println("Select * from jdbcsint");
			
			// Read back with getShort to match the column. The expected rows are -32768, 32767, 0
			// and 2000, in no guaranteed order.
			prepare1 = con.prepareStatement("Select * from jdbcsint");
			rs = prepare1.executeQuery();
			System.out.println("Data selected is:");
			rmd = rs.getMetaData();
			 col = rmd.getColumnCount();
			while (rs.next()) {
				// Loop for each column in the row
				for (int i = 1; i <= col; i++)
					System.out.print(rs.getShort(i) + "\t");
				System.out.println();
			}
			System.out.println();
			System.out.println("PASS if data selected is -32768, 32767, 0, 2000");
			
			System.out.println();
			System.out.println("Testing updation of smallint data type");
			System.out.println("--------------------------------------");
			// Same layout as the tinyint updates: parameter 1 is the new value and parameter 2 the
			// value to match.
			prepare = con.prepareStatement("update jdbcsint set a1 = ? where a1 = ?");
			try {
				// -32769 and 32768 are each one step past the short range and bound with setInt.
				// Both should be refused so that -32768 and 32767 remain for the -32000 and 32000
				// updates further down.
				System.out.println("update jdbcsint set a1 = -32769 where a1 = -32768");
				int setty = -32769;
				prepare.setInt(1, setty);
				short setty1 = -32768;
				prepare.setShort(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				System.out.println("update jdbcsint set a1 = 32768 where a1 = 32767");
				int setty = 32768;
				prepare.setInt(1, setty);
				short setty1 = 32767;
				prepare.setShort(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println();
				// 0 becomes 100. That value is used later as a key for the parameterised select
				// and for a delete.
				System.out.println("update jdbcsint set a1 = 100 where a1 = 0");
				short setty = 100;
				prepare.setShort(1, setty);
				short setty1 = 0;
				prepare.setShort(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("update jdbcsint set a1 = -32000 where a1 = -32768");
				short setty = -32000;
				prepare.setShort(1, setty);
				short setty1 = -32768;
				prepare.setShort(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			try {
				System.out.println("update jdbcsint set a1 = 32000 where a1 = 32767");
				short setty = 32000;
				prepare.setShort(1, setty);
				short setty1 = 32767;
				prepare.setShort(2, setty1);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record updated");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} 
			catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("The updated data is:");
			// If every step went as expected, -32768 is now -32000, 32767 is 32000, 0 is 100, and
			// 2000 is untouched.
			rs = stmt.executeQuery("select * from jdbcsint");
			 rmd = rs.getMetaData();
			 col = rmd.getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= col; i++)
					System.out.print(rs.getShort(i) + "\t");
				System.out.println();
			}
			System.out.println();
			System.out.println("PASS if updated data is -32000, 32000, 100, 2000");
			
			System.out.println("Testing SELECT through prepared statement");
			System.out.println("-----------------------------------------");
			prepare = con
					.prepareStatement("Select a1 from jdbcsint where a1=?");
			try {
				// 100 and 2000 are both expected to be present after the updates, so each keyed
				// select should print one row.
				short stty = 100;
				prepare.setShort(1, stty);
				rs = prepare.executeQuery();
				System.out.println("Data selected is:");
				rmd = rs.getMetaData();
				col = rmd.getColumnCount();
				while (rs.next()) {
					for (int i = 1; i <= col; i++)
						System.out.print(rs.getShort(i) + "\t");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("PASS if 100 is selected");
			System.out.println();
			try {
				short stty = 2000;
				prepare.setShort(1, stty);
				rs = prepare.executeQuery();
				System.out.println("Data selected is:");
				rmd = rs.getMetaData();
				col = rmd.getColumnCount();
				while (rs.next()) {
					for (int i = 1; i <= col; i++)
						System.out.print(rs.getShort(i) + "\t");
					System.out.println();
				}
			} catch (SQLException e1) {
				System.out.println(e1.getMessage());
				System.out.println(e1.getSQLState());
				System.out.println(e1.getErrorCode());
			} catch (Exception e2) {
				System.out.println(e2);
			}
			System.out.println("PASS if 2000 is selected");
			System.out.println();
			System.out.println();
			System.out.println("Testing deletion of smallint data type");
			System.out.println("--------------------------------------");
			// Deletes the four values the update step should have produced, one per execution,
			// leaving the table empty for the final check.
			prepare = con.prepareStatement("delete from jdbcsint where a1 = ?");
			try {
				System.out.println("delete  from jdbcsint where a1=-32000");
				short stty = -32000;
				prepare.setShort(1, stty);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record deleted");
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
				System.out.println("delete  from jdbcsint where a1=32000");
				short stty = 32000;
				prepare.setShort(1, stty);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record deleted");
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
				System.out.println("delete  from jdbcsint where a1=100");
				short stty = 100;
				prepare.setShort(1, stty);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record deleted");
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
				System.out.println("delete  from jdbcsint where a1=2000");
				short stty = 2000;
				prepare.setShort(1, stty);
				int x = prepare.executeUpdate();
				if(x > 0){
					System.out.println(x+" record deleted");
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
			Common.printResult(stmt.executeQuery
				("select * from jdbcsint"));
			System.out.println();
			System.out.println("PASS if resultset is empty");
			// Closes stmt, rolls back and closes the connection in that order. An SQLException
			// here prints only its message, and any later call in the block is skipped.
			try {
				stmt.close();
				con.rollback();
				con.close();
			} catch (SQLException se) {
				System.out.println(se.getMessage());
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	/**
	 * Builds one instance, which connects, and runs both cases once. execute catches every
	 * Exception itself, so main declares none.
	 */
	public static void main(String[] arg) {
		new tst80901().execute();
	}
}
