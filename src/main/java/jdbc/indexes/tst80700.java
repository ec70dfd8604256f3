/*
 * Runs a JDBC test over one connection with auto-commit off. It creates and then drops an index on
 * eleven columns of the table jdbcindex1, one column per data type. The constructor reads the
 * driver, URL, user and password from Common.getList, loads the driver, and opens the connection
 * and the single Statement that every case in execute shares. Each case numbers itself through
 * Common.printTestNo with the running caseNo, echoes both SQL texts, and reports each step through
 * Common.printStatus or its own catch block. The first case expects its drop to be refused, and
 * the others expect both steps to succeed. At the end the statement is closed, the transaction is
 * rolled back and the connection is closed.
 */
package jdbc.indexes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/* 
 Test Case : 80700
 Issues : Creation of index on character,varchar,integer,
          smlint,real,float,date,time,timestamp,
          money,decimal  data types.
*/

public class tst80700 {


    /**
     * Connection settings, filled once in the constructor from positions 0 to 3 of the array that
     * Common.getList returns.
     */
    private String url;
    private String username;
    private String password;
    /**
     * Fully qualified JDBC driver class name, loaded by reflection before the connection is
     * opened.
     */
    private String driver;

    /**
     * Case counter handed to Common.printTestNo. Each of the eleven blocks in execute reads it and
     * then increments it, so the cases are numbered 1 to 11 in the order they appear and the field
     * ends at 12.
     */
    private int caseNo = 1;
    /**
     * Fixed test number printed next to every case number.
     */
    private int testNo = 80700;

    /**
     * Shared by every case in execute. Both stay null if the constructor's try block fails before
     * assigning them.
     */
    private Connection con;
    private Statement stmt;


    /**
     * Connects before any case runs, so execute depends on this having succeeded. Errors are not
     * rethrown. An SQLException prints its message, SQLState and vendor code, and any other
     * exception, such as the driver class not being found, prints itself. Both paths then print
     * FAILED through Common.printStatus and leave the object built with null connection fields.
     */
    public tst80700() {

        // Expects at least four entries. A shorter array throws ArrayIndexOutOfBoundsException
        // here, outside the try, so the constructor itself throws.
        String s[] = Common.getList();

        driver = s[0];
        url = s[1];
        username = s[2];
        password = s[3];

        try {

            // Loads and initialises the driver class, so it can register with DriverManager before
            // getConnection looks for a driver that accepts the URL.
            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
            System.out.println("connected to database.");
            // With auto-commit off, the statements below run in one transaction, which the
            // rollback at the end of execute discards instead of committing.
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


    /**
     * Runs the eleven cases in a fixed order, each in its own try, so a failure in one is reported
     * and the next still runs. Within a case, an exception in the create skips the rest of the
     * block, so the drop only runs after a successful create. If the constructor failed, stmt is
     * null and every stmt.execute throws NullPointerException, which each case's catch of
     * Exception prints.
     */
    public void execute() {

        try {


            // Dropping this index is expected to fail
            try {

                // The post-increment prints 1 for this case and leaves 2 for the next.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("---------------------------------------------------------");
                System.out.println("Testing create index and drop index on Character datatype");
                System.out.println("---------------------------------------------------------");

                String crtIdx = "Create index ch_idx on jdbcindex1(ochar)";
                String dropIdx = "Drop index ch_idx on jdbcindex1";

                System.out.println(crtIdx);
                // Statement.execute returns a flag telling whether a result set was produced, and
                // that flag is ignored here. Only whether the call throws decides the outcome.
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                // Reaching the following lines means the drop was accepted, which this case counts
                // as a failure, so FAILED is reported.
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("FAILED");

            } catch (SQLException sqlex) {

                // Any SQLException in this block, from the create or the drop, lands here and is
                // reported as the expected outcome without printing its details.
                System.out.println("PASSED because it FAILS to drop index");

            } catch (Exception ex) {

                // A non-SQL exception prints only its own text, with neither PASSED nor FAILED.
                System.out.println(ex);

            }


            // Unlike the first case, here and in every case after it both the create and the drop
            // are expected to succeed, and each step prints PASSED separately.
            try {

                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on Varchar datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index vch_idx on jdbcindex1(ovchar)";
                String dropIdx = "Drop index vch_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                // Uses the same name as the create. If the create succeeded but this drop throws,
                // the index stays in the open transaction until the rollback at the end of
                // execute.
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                // Prints the failure details and a plain FAILED line, rather than going through
                // Common.printStatus as the success path does.
                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Each case uses its own index name, so an index left behind by a failed drop in
                // one case does not collide with the create in a later case.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on Integer datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index int_idx on jdbcindex1(oint)";
                String dropIdx = "Drop index int_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Each case declares crtIdx and dropIdx inside its own try, so the local names
                // never clash between blocks.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on SmallInt datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index sint_idx on jdbcindex1(osmlint)";
                String dropIdx = "Drop index sint_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // The database decides whether an index on this column is allowed. A refusal here
                // is reported through the SQLException catch below, and the drop is never tried.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on Real datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index real_idx on jdbcindex1(oreal)";
                String dropIdx = "Drop index real_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Follows the same create, echo, drop sequence as the cases before it, and only
                // the index name and the column differ.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on Float datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index flt_idx on jdbcindex1(ofloat)";
                String dropIdx = "Drop index flt_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Decimal runs before the date and time cases, so its case number is 7, even
                // though the header comment lists it near the end.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on Decimal datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index dec_idx on jdbcindex1(odecimal)";
                String dropIdx = "Drop index dec_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Case 8 of 11. The create and the drop share one try, so a thrown create and a
                // thrown drop produce the same printed details.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on Date datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index date_idx on jdbcindex1(odate)";
                String dropIdx = "Drop index date_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Case 9 of 11, and the same pattern as the date case.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on Time datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index time_idx on jdbcindex1(otime)";
                String dropIdx = "Drop index time_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Case 10 of 11.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on TimeStamp datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index tmsp_idx on jdbcindex1(otimestamp)";
                String dropIdx = "Drop index tmsp_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Last case, numbered 11. After it runs, caseNo holds 12.
                Common.printTestNo(caseNo++, testNo);
                System.out.println("-------------------------------------------------------");
                System.out.println("Testing create index and drop index on Money datatype");
                System.out.println("-------------------------------------------------------");

                String crtIdx = "Create index mon_idx on jdbcindex1(omoney)";
                String dropIdx = "Drop index mon_idx on jdbcindex1";

                System.out.println(crtIdx);
                stmt.execute(crtIdx);
                System.out.print("Create index :");
                Common.printStatus("PASSED");

                System.out.println(dropIdx);
                stmt.execute(dropIdx);
                System.out.print("Drop index :");
                Common.printStatus("PASSED");

            } catch (SQLException sqlex) {

                System.out.println("Message : " + sqlex.getMessage());
                System.out.println("SQLState: " + sqlex.getSQLState());
                System.out.println("Vendor  : " + sqlex.getErrorCode());
                System.out.println("FAILED");

            } catch (Exception ex) {

                System.out.println(ex);

            }


            try {

                // Runs after all cases, whether they passed or failed. The statement is closed
                // first, then the rollback discards whatever uncommitted work the cases left in
                // the transaction, and the connection is closed last.
                stmt.close();
                con.rollback();
                con.close();

            } catch (SQLException se) {
                // A failure in close or rollback prints only its message, and the later steps in
                // the same try are skipped.
                System.out.println(se.getMessage());
            }

        } catch (Exception e) {
            // Catches whatever escapes the inner blocks, such as a NullPointerException from
            // stmt.close when the constructor never opened a connection.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

    }

    /**
     * Entry point that builds the test, which connects in its constructor, and then runs all the
     * cases. Command-line arguments are ignored.
     */
    public static void main(String[] arg) {

        (new tst80700()).execute();

    }
}
