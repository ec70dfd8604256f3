/*
 * Checks that setObject binds Java objects of different classes to twelve columns of matching SQL
 * types, leaving the driver to map each object's class to a column type. The constructor opens one
 * connection with auto-commit off. execute creates the table, binds one object per parameter in
 * the column order of the insert, runs it, and prints the stored row next to the expected values.
 * The final rollback keeps the inserted row from being committed.
 */
package jdbc.preparedstatement;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import jdbc.Common.Common;

/*Test for PreparedStatement
 */


class tst80910 {

	private String url;
	private String username;
	private String password;
	private String driver;

	private int caseNo = 1;
	/**
	 * Printed by Common.printTestNo as the test's identifier.
	 */
	private int testNo = 80910;

	private Connection con;
	private Statement stmt;


	/**
	 * Takes the driver, URL, user and password from positions 0 to 3 of Common.getList(). A
	 * failure prints diagnostics and leaves con and stmt null, which makes execute fail at its
	 * first statement.
	 */
	public tst80910(){

		String [] list = Common.getList();

		driver = list[0];
		url = list[1];
		username = list[2];
		password = list[3];

		try {

			// loads driver
			Class.forName(driver);

			// establishes the connection to the database
			con = DriverManager.getConnection(url, username, password);
			System.out.println("connected to database.");

			con.setAutoCommit(false);

			// creates a statement for use throughout this class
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
	 * This method is used to indicate which sets of test need to be run
	 */
	public void execute(){

		try {
			PreparedStatement prepare = null;

			//	Test setObject() with a value for each column type

			System.out.println();
			System.out.println("CREATE TABLE JDBC_OBJ_TEST (CHARCOL char(10) , "
					+ "VCHARCOL varchar(10) , "
					+ " NUMERICCOL numeric(15,5) , "
					+ "SMALLCOL smallint , "
					+ "INTEGERCOL int ,  "
					+ "FLOATCOL float,  "
					+ "BITCOL bit ,  "
					+ "BINCOL binary(10) , "
					+ "VARBINCOL varbinary(10) ,"
					+ "DATECOL date , "
					+ "TIMECOL time, "
					+ "TSCOL timestamp) AREA \"washington\"");

			// There are twelve columns, and parameter n of the insert below binds the nth one in
			// this order.
			stmt.execute("CREATE TABLE JDBC_OBJ_TEST (CHARCOL char(10) , "
					+ "VCHARCOL varchar(10) , "
					+ " NUMERICCOL numeric(15,5) , "
					+ "SMALLCOL smallint , "
					+ "INTEGERCOL int ,  "
					+ "FLOATCOL float ,  "
					+ "BITCOL bit , "
					+ "BINCOL binary(10) , "
					+ "VARBINCOL varbinary(10) ,"
					+ "DATECOL date , "
					+ "TIMECOL time, "
					+ "TSCOL timestamp) AREA \"washington\"");

			Common.printTestNo(caseNo++, testNo);
			Common.printTest("PreparedStatement", "setObject()");

			try {
				System.out.println("INSERT INTO JDBC_OBJ_TEST ( CHARCOL, VCHARCOL, "
						+ " NUMERICCOL, "
						+ "SMALLCOL, INTEGERCOL,  "
						+ "FLOATCOL,  "
						+ "BITCOL, "
						+ "BINCOL, "
						+ "VARBINCOL, "
						+ "DATECOL, "
						+ "TIMECOL, "
						+ "TSCOL) "
						+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

				prepare = con.prepareStatement("INSERT INTO JDBC_OBJ_TEST ( CHARCOL, VCHARCOL, "
						+ " NUMERICCOL, "
						+ "SMALLCOL, INTEGERCOL,  "
						+ "FLOATCOL,  "
						+ "BITCOL, "
						+ "BINCOL, "
						+ "VARBINCOL, "
						+ "DATECOL, "
						+ "TIMECOL, "
						+ "TSCOL) "
						+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

				System.out.println("Set the value for CHARCOL ");

			// The five characters fit the char(10) column.
			String setty1 = new String ("abcde");
			System.out.println(setty1);
			System.out.println();
			prepare.setObject(1, setty1);


			System.out.println("Set the value for VCHARCOL ");

			String setty2 = new String ("fghij");
			System.out.println(setty2);
			System.out.println();
			prepare.setObject(2, setty2);


			System.out.println("Set the value for NUMERICCOL ");

			// The string constructor keeps scale 5, so 12345.67890 has ten digits with five after
			// the point, which fits numeric(15,5).
			BigDecimal setty3 = new BigDecimal("12345.67890");
			System.out.println(setty3);
			System.out.println();
			prepare.setObject(3, setty3);


			System.out.println("Set the value for SMALLCOL ");

			// 12345 lies within the smallint range of -32768 to 32767, even though it is bound as
			// an Integer.
			Integer setty4 = new Integer(12345);
			System.out.println(setty4);
			System.out.println();
			prepare.setObject(4, setty4);


			System.out.println("Set the value for INTEGERCOL ");

			Integer setty5 = new Integer(678900);
			System.out.println(setty5);
			System.out.println();
			prepare.setObject(5, setty5);


			System.out.println("Set the value for FLOATCOL ");

			// The expected output lists this float as 12.
			Float setty6 = new Float(12.0);
			System.out.println(setty6);
			System.out.println();
			prepare.setObject(6, setty6);


			System.out.println("Set the value for BITCOL ");

			// Bound to the bit column. The expected output shows true as 1.
			Boolean setty7 = new Boolean(true);
			System.out.println(setty7);
			System.out.println();
			prepare.setObject(7, setty7);


			System.out.println("Set the value for BINCOL ");

			// Each of the ten bytes is -1, which is 0xFF, so the hex form is twenty F characters,
			// matching the line printed below.
			byte[] setty8 = new byte[10];

			for (int i = 0; i < 10; i++)
			{
				setty8[i] = (byte)-1;
			}

			System.out.println("FFFFFFFFFFFFFFFFFFFF");
			System.out.println();
			prepare.setObject(8, setty8);


			System.out.println("Set the value for VARBINCOL ");

			// A new byte array already holds zeros, and the loop writes zeros again, which gives
			// twenty 0 characters in hex.
			byte[] setty9 = new byte[10];

			for (int i = 0; i < 10; i++)
			{
				setty9[i] = (byte)0 ;
			}

			System.out.println("00000000000000000000");
			System.out.println();
			prepare.setObject(9, setty9);


			System.out.println("Set the value for DATECOL ");

			// Date.valueOf accepts only the yyyy-[m]m-[d]d form. Any other text throws
			// IllegalArgumentException, which the Exception catch below prints.
			Date setty10 = Date.valueOf("1901-01-01");
			System.out.println(setty10);
			System.out.println();
			prepare.setObject(10, setty10);


			System.out.println("Set the value for TIMECOL ");

			// Time.valueOf requires the hh:mm:ss form.
			Time setty11 = Time.valueOf("12:30:30");
			System.out.println(setty11);
			System.out.println();
			prepare.setObject(11, setty11);


			System.out.println("Set the value for TSCOL ");

			// With no fractional part given, nanoseconds are zero, which is why the expected
			// output ends in .000.
			Timestamp setty12 = Timestamp.valueOf("1901-01-01 12:30:30");
			System.out.println(setty12);
			System.out.println();
			prepare.setObject(12, setty12);


			// All twelve parameters are bound at this point, so a success inserts one row and
			// prints a count of 1.
			int x = prepare.executeUpdate();
			if (x> 0) {
					System.out.println(x + " record inserted");
					System.out.println();
			}
		}

		catch (SQLException e1){
			System.out.println(e1.getMessage());
			System.out.println(e1.getSQLState());
			System.out.println(e1.getErrorCode());
		}

		catch (Exception e2){
			System.out.println(e2);
		}



		System.out.println();
		System.out.println("Print out the result for comparison");
		System.out.println("***********************************");
		System.out.println("Select * from JDBC_OBJ_TEST");

		// The read is outside the inner try, so a failure here goes straight to the outer catch
		// and skips the cleanup.
		Common.printResult(stmt.executeQuery("Select * from JDBC_OBJ_TEST"));

			System.out.println("PASS if data selected is");
			System.out.println("************************");

			System.out.println("abcde, fghij, 12345.67890, 12345, 678900, 12, " +
							"1, FFFFFFFFFFFFFFFFFFFF, 00000000000000000000, 1901-01-01, " +
							"12:30:30, 1901-01-01 12:30:30.000");


			// Rolls back before closing so the inserted row is not committed. A failure during
			// cleanup prints only its message.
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

	public static void main(String [] arg){
		// Construction connects first, and execute then runs the single setObject case.
		new tst80910().execute();
	}
}
