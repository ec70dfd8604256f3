/*
 * Checks that setNull stores NULL in columns of sixteen different SQL types and that NULL is
 * refused by a NOT NULL column. The constructor opens one connection with auto-commit off and a
 * shared Statement. execute creates both tables, binds each parameter with setNull and the
 * matching java.sql.Types code, and prints the stored rows next to the expected output. The final
 * rollback and close sit in their own try block.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import jdbc.Common.Common;

/*Test for PreparedStatement
 */


//     Description     : Test the PreparedStatement insert the null into the DBMS


class tst80909 {

	private String url;
	private String username;
	private String password;
	private String driver;

	private int caseNo = 1;
	/**
	 * This number is printed by Common.printTestNo to identify the test in the output.
	 */
	private int testNo = 80906;

	private Connection con;
	private Statement stmt;


	/**
	 * Reads the driver, URL and credentials from Common.getList() positions 0 to 3. If connecting
	 * fails, it prints diagnostics and leaves con and stmt null.
	 */
	public tst80909(){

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

			// Keeps the inserts uncommitted so the rollback at the end of execute can discard
			// them.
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
			// Declared outside the inner try blocks so that the second case can reassign it to a
			// new statement.
			PreparedStatement prepare = null;			

			//	Test setNull() for each column type, then for a NOT NULL column

			System.out.println();
			System.out.println("CREATE TABLE JDBC_NULL_TEST (CHARCOL char(10) , "
					+ "VCHARCOL varchar(10) , "
					+ "DECIMALCOL decimal(15,5) , "
					+ "NUMERICCOL numeric(15,5) , "
					+ "SMALLCOL smallint , "
					+ "INTEGERCOL int , "
					+ "REALCOL real , "
					+ "FLOATCOL float, "
					+ "DOUBLECOL double precision, "
					+ "BITCOL bit , "
					+ "TINYINTCOL tinyint , "
					+ "BINCOL binary(10) , "
					+ "VARBINCOL varbinary(10) ,"
					+ "DATECOL date , "
					+ "TIMECOL time, "
					+ "TSCOL timestamp) AREA \"tokyo\"");

			// Sixteen columns, one per type under test. Their order matches the insert's column
			// list, so parameter n binds the nth listed column.
			stmt.execute("CREATE TABLE JDBC_NULL_TEST (CHARCOL char(10) , "
					+ "VCHARCOL varchar(10) , "
					+ "DECIMALCOL decimal(15,5) , "
					+ "NUMERICCOL numeric(15,5) , "
					+ "SMALLCOL smallint , "
					+ "INTEGERCOL int , "
					+ "REALCOL real , "
					+ "FLOATCOL float , "
					+ "DOUBLECOL double precision , "
					+ "BITCOL bit , "
					+ "TINYINTCOL tinyint , "
					+ "BINCOL binary(10) , "
					+ "VARBINCOL varbinary(10) ,"
					+ "DATECOL date , "
					+ "TIMECOL time, "
					+ "TSCOL timestamp) AREA \"tokyo\"");

			// Post-increment reports this case as 1 and the NOT NULL case as 2.
			Common.printTestNo(caseNo++, testNo);
			Common.printTest("PreparedStatement", "setNull()");
			try {
				System.out.println("INSERT INTO JDBC_NULL_TEST ( CHARCOL, VCHARCOL, "
						+ "DECIMALCOL, NUMERICCOL, "
						+ "SMALLCOL, INTEGERCOL, "
						+ "REALCOL, FLOATCOL, "
						+ "DOUBLECOL, BITCOL, "
						+ "TINYINTCOL, BINCOL, "
						+ "VARBINCOL, DATECOL, "
						+ "TIMECOL, TSCOL) "
						+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

				prepare = con.prepareStatement("INSERT INTO JDBC_NULL_TEST ( CHARCOL, VCHARCOL, "
						+ "DECIMALCOL, NUMERICCOL, "
						+ "SMALLCOL, INTEGERCOL, "
						+ "REALCOL, FLOATCOL, "
						+ "DOUBLECOL, BITCOL, "
						+ "TINYINTCOL, BINCOL, "
						+ "VARBINCOL, DATECOL, "
						+ "TIMECOL, TSCOL) "
						+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

						System.out.println("Set the value to NULL");
						// The second argument to setNull is the java.sql.Types code of the target
						// column. Positions 1 to 16 pair CHAR through TIMESTAMP with the columns
						// in listed order.
						prepare.setNull(1, Types.CHAR);

						System.out.println("Set the value to NULL");
						prepare.setNull(2, Types.VARCHAR);

						System.out.println("Set the value to NULL");
						prepare.setNull(3, Types.DECIMAL);

						System.out.println("Set the value to NULL");
						prepare.setNull(4, Types.NUMERIC);

						System.out.println("Set the value to NULL");
						prepare.setNull(5, Types.SMALLINT);

						System.out.println("Set the value to NULL");
						prepare.setNull(6, Types.INTEGER);

						System.out.println("Set the value to NULL");
						prepare.setNull(7, Types.REAL);

						System.out.println("Set the value to NULL");
						prepare.setNull(8, Types.FLOAT);

						System.out.println("Set the value to NULL");
						prepare.setNull(9, Types.DOUBLE);

						System.out.println("Set the value to NULL");
						prepare.setNull(10, Types.BIT);

						System.out.println("Set the value to NULL");
						prepare.setNull(11, Types.TINYINT);

						System.out.println("Set the value to NULL");
						prepare.setNull(12, Types.BINARY);

						System.out.println("Set the value to NULL");
						prepare.setNull(13, Types.VARBINARY);

						System.out.println("Set the value to NULL");
						prepare.setNull(14, Types.DATE);

						System.out.println("Set the value to NULL");
						prepare.setNull(15, Types.TIME);

						System.out.println("Set the value to NULL");
						prepare.setNull(16, Types.TIMESTAMP);


				// All sixteen parameters are bound before execution, so a success inserts one row
				// of NULLs and prints a count of 1.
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
			System.out.println("Select * from JDBC_NULL_TEST");

			// This read runs outside any inner try, so a failure here skips the NOT NULL case and
			// the cleanup.
			Common.printResult(stmt.executeQuery("Select * from JDBC_NULL_TEST"));
			System.out.println("PASS if data selected is");
			System.out.println("************************");
			System.out.println("null, null, null, null, null, null, null, " +
					"null, null, null, null, null, null, null, null, null" + "\n");

			System.out.println();
			System.out.println("Create table intt1 (fld integer NOT NULL) AREA \"paris\"");
			// The NOT NULL constraint is on the only column, so a null insert has no other column
			// to fall back on.
			stmt.execute("Create table intt1 (fld integer NOT NULL) AREA \"paris\"");

			Common.printTestNo(caseNo++, testNo);
			Common.printTest("PreparedStatement", "setNull()");

			System.out.println();
			System.out.println("Insert NULL into field which is set to NOT NULL");
			System.out.println("***********************************************");

			try
			{
				System.out.println("insert into intt1 values(?)");
				// The run of spaces before the placeholder is SQL whitespace only; the statement
				// still has exactly one parameter.
				prepare =con.prepareStatement("insert into intt1 values                                                                            (?)");
				System.out.println("Set the value to NULL");
				// The NOT NULL column is expected to refuse this value. The refusal surfaces as an
				// SQLException whose message, state and code are printed, and the run continues.
				prepare.setNull(1, Types.INTEGER);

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
			System.out.println("Select * from intt1");

			// An empty result confirms that the null insert left no row.
			Common.printResult(stmt.executeQuery("Select * from intt1"));
			System.out.println("PASS if data selected is");
			System.out.println("************************");
			System.out.println("The Resultset is empty");

			// The cleanup has its own try block, so a failure while closing prints only its
			// message.
			try {
				stmt.close();
				con.rollback();
				con.close();
			} catch (SQLException se) {
				System.out.println(se.getMessage());
			}

		} catch (Exception e) {
			// Reached when table creation or one of the unguarded selects fails, which also means
			// the rollback did not run.
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	public static void main(String [] arg){
		// Construction connects first, then execute runs both cases once.
		new tst80909().execute();
	}
}
