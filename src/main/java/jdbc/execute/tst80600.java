/*
 * Runs a console-driven series of JDBC checks against a database whose driver class, URL, user and
 * password come from Common.getList(). The checks call Statement.execute, executeUpdate and
 * executeQuery on DDL, DML, queries and malformed SQL. One Connection and one Statement serve
 * every case, and each case has its own try, so a SQLException prints its message, SQL state and
 * vendor code and the run moves on to the next case. Most verdicts are left to a reader, who
 * compares the printed values with the printed expectations; only the last three cases call
 * Common.printStatus. The cases depend on their order: tst03 is created, dropped, recreated and
 * dropped again at the end, and the count case relies on rows already present in jdbcbit.
 */
package jdbc.execute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Holds only the static entry point; the no-argument constructor keeps no state.
 */
public class tst80600 {
    public tst80600() {
    }

    /**
     * argv is ignored. Everything runs inside one outer try, so a failure while reading settings,
     * loading the driver or connecting skips every case and falls to the final catch.
     */
    public static void main(String argv[]) {
        try {
            // Indexes 0 to 3 are read as driver, URL, user and password; a list with fewer than
            // four entries throws ArrayIndexOutOfBoundsException, which the outer catch reports.
            String[] strArr = Common.getList();
            String driver = strArr[0];
            String url = strArr[1];
            String user = strArr[2];
            String passwd = strArr[3];

            //----------------------------------------------------
            // Load driver with which connection has to be established.
            //----------------------------------------------------
            Class.forName(driver);
            // The connection is opened once, before any case runs, and is closed only at the very
            // end of main.
            Connection con = DriverManager.getConnection(url, user, passwd);
            // This single Statement is reused by every case; under JDBC each new execution
            // implicitly closes any ResultSet this Statement still has open, so a result set from
            // one case is never read in a later one.
            Statement stmt = con.createStatement();

            // caseNo is post-incremented by each printTestNo call, numbering the cases 1 to 9 in
            // order; the alter table, drop view and drop table blocks don't call printTestNo, so
            // they print under the preceding case's number.
            int caseNo = 1;
            int testNo = 80600; // Identification for execute method

            // Unchained transaction/manual commit.
            con.setAutoCommit(false);

            // Auto-commit was switched off just above, and no commit or rollback follows anywhere
            // in main, so every statement below runs in the connection's open transaction until
            // close.
            System.out.println();

            /*------------------------------------------------------
             * Trying to duplicate  table : jdbcbit
             *----------------------------------------------------*/
            Common.printTestNo(caseNo++, testNo);
            // Case 1 expects the CREATE to fail because jdbcbit should already exist; unlike the
            // later cases, neither outcome prints FAILED, so the verdict is read from whether an
            // error or "Table created" appears.
            try {
                System.out.println();
                System.out.println("Testing duplication "
                        + "of tables");
                System.out.println("-----------------------------");
                System.out.println();
                System.out.println("PASS if exception is "
                        +
                        "generated saying that table "
                        + "is already there");
                System.out.println("create table "
                        + "jdbcbit (obit bit)");
                // The expected path is a SQLException thrown here, which skips the "Table created"
                // line and prints the driver's error details.
                stmt.execute("create table jdbcbit (obit bit)");
                System.out.println("Table created");
            } // End of try block

            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                // Message, SQLState and vendor error code are printed in that order, here and in
                // every later SQLException handler.
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
            } // end of catch

            /*------------------------------------------------------
             * create table through execute() method
             *----------------------------------------------------*/
            Common.printTestNo(caseNo++, testNo);
            // Case 2: execute returns true only when the first result is a ResultSet; a CREATE
            // TABLE yields an update count or nothing, so false is the expected value.
            try {
                System.out.println();
                System.out.println("Testing create "
                        + "table through execute() "
                        + "method");
                System.out.println("---------------------------------------------");
                System.out.println();
                System.out.println("create table tst02"
                        +
                        "(a1 integer, a2 float)");
                boolean tmp = stmt.execute("create table "
                        +
                        "tst02(a1 integer, a2 float)");

                System.out.println("return value of execute: "
                        + tmp);
                System.out.println("Pass if return value"
                        + " of execute is false");
            } // End of try block

            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                // Any error while creating tst02 prints FAILED after the details, because this
                // case expects the statement to succeed.
                System.out.println("FAILED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                System.out.println("FAILED");
            } // end of catch

            /*------------------------------------------------------
             * alter table through execute() method
             *----------------------------------------------------*/
            try {
                // The alter block has no printTestNo call, so its output is reported under case 2;
                // it needs tst02 from the block above, and if that create failed this ALTER fails
                // as well.
                System.out.println();
                System.out.println("Testing alter table");
                System.out.println("-------------------");
                System.out.println();
                System.out.println("alter table tst02 "
                        +
                        "add (a3 tinyint)");
                boolean tmp = stmt.execute("alter table "
                        +
                        "tst02 add (a3 tinyint)");

                // As with the CREATE, execute on an ALTER produces no ResultSet, so false is the
                // passing value.
                System.out.println("return value of execute: "
                        + tmp);
                System.out.println("Pass if return value"
                        + " of execute is false");
            } // End of try block

            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                System.out.println("FAILED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                System.out.println("FAILED");
            } // end of catch


            /*------------------------------------------------------
             * create view through execute() method
             *----------------------------------------------------*/
            Common.printTestNo(caseNo++, testNo);
            // Case 3 builds a view over columns ochar and oint of jdbctest0001; that table is
            // never created in this method, so it must already exist in the database.
            try {
                System.out.println();
                System.out.println("Testing "
                        + "create view");
                System.out.println("--------------------");
                System.out.println();
                // The echoed text puts a line break before jdbctest0001 where the executed string
                // has a space; otherwise the two statements are identical.
                System.out.println("create"
                        + " view tstxxx03 as sele"
                        + "ct ochar, oint from"
                        + "\njdbctest0001");
                boolean tmp = stmt.execute("create"
                        + " view tstxxx03 as sele"
                        + "ct ochar, oint from"
                        + " jdbctest0001");

                System.out.println("return value of execute: "
                        + tmp);
                System.out.println("Pass if return value"
                        + " of execute is false");
            } // End of try block

            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                System.out.println("FAILED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                System.out.println("FAILED");
            } // end of catch


            /*------------------------------------------------------
           * drop view through execute()  method
           *----------------------------------------------------*/
            try {
                // Shares case 3's number and drops the view created just above; if that create
                // failed, this drop also raises a SQLException and prints FAILED.
                System.out.println();
                System.out.println("Testing "
                        + "drop view");
                System.out.println("-----------------");
                System.out.println();
                System.out.println("drop "
                        + "view tstxxx03");
                boolean tmp = stmt.execute("drop "
                        + "view tstxxx03");

                System.out.println("return value of execute: "
                        + tmp);
                System.out.println("Pass if return value"
                        + " of execute is false");
            } // End of try block

            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                System.out.println("FAILED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                System.out.println("FAILED");
            } // end of catch


            /*------------------------------------------------------
             * create table through executeUpdate() method
             *----------------------------------------------------*/
            Common.printTestNo(caseNo++, testNo);
            // Case 4: executeUpdate returns the affected row count for DML and 0 for statements
            // that return nothing, so 0 is the expected result of a CREATE TABLE.
            try {
                System.out.println();
                System.out.println("Testing create "
                        + "table through executeUpdate() "
                        + "method");
                System.out.println("---------------------------------------------------");
                System.out.println();
                System.out.println("create table tst03"
                        +
                        "(a1 integer, a2 bit)");
                // The long run of spaces between tst03 and the column list only separates tokens,
                // so the executed statement matches the echoed one.
                int x = stmt.executeUpdate("create table tst03                                                             (a1 integer, a2 bit)");
                System.out.println("Pass if return value of"
                        +
                        " executeUpdate is 0");
                System.out.println("Return value of "
                        + "executeUpdate: " + x);
            } // End of try block

            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                System.out.println("FAILED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                System.out.println("FAILED");
            } // end of catch

            /*------------------------------------------------------
            * drop table through executeUpdate() method
            *----------------------------------------------------*/
            try {
                // Shares case 4's number; dropping tst03 here frees the name so case 5 can create
                // the table again.
                System.out.println();
                System.out.println("Testing "
                        + "drop table");
                System.out.println("-------------------");
                System.out.println();
                System.out.println("drop "
                        + "table tst03 ");
                // Expected to return 0, as a DROP affects no rows.
                int x = stmt.executeUpdate("drop "
                        + "table tst03 ");
                System.out.println("Pass if return value"
                        + " of executeUpdate is 0");
                System.out.println("Return value "
                        + "of executeUpdate: " + x);
            } // End of try block

            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                System.out.println("FAILED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                System.out.println("FAILED");
            } // end of catch


            /*------------------------------------------------------
             * Insert a record using execute() method
          * followed by selection and deletion through execute() method
             *----------------------------------------------------*/

            Common.printTestNo(caseNo++, testNo);
            // Case 5 creates tst03, inserts one row, reads it back, deletes it, checks that the
            // table is empty and drops it, all in one try. A failure at any step skips the rest,
            // including the drop, and tst03 may then be left in place for case 8's CREATE.
            try {
                System.out.println();
                System.out.println("Testing insertion of records "
                        + "through execute() method");
                System.out.println("-----------------------------------------------------");
                System.out.println();
                stmt.execute("create table tst03 (a1 integer, a2 bit)");
                System.out.println("insert into tst03 values (22,1)");
                // Uses execute rather than executeUpdate, so the row count must be fetched
                // separately with getUpdateCount.
                stmt.execute("insert into tst03 values(22,1)");
                // After an INSERT through execute the current result is an update count; a single
                // VALUES row gives 1, which is the printed pass condition.
                int c1 = stmt.getUpdateCount();
                System.out.println(c1 + "records inserted");
                System.out.println(" PASS if 1 record inserted");
                System.out.println();

                System.out.println("Testing selection of records "
                        + "through execute() method");
                System.out.println("-----------------------------------------------------");
                System.out.println();
                System.out.println("select * from tst03");
                stmt.execute("select * from tst03");
                // execute returned a ResultSet for this SELECT, so getResultSet returns it; under
                // JDBC it should be fetched once per result.
                ResultSet rs = stmt.getResultSet();
                System.out.println("Data selected is:");
                ResultSetMetaData rmd = rs.getMetaData();
                // The column count from the metadata drives the inner loop, so every column of
                // each row is printed: for the row inserted above that is 22, then the bit column
                // read as an int, 1.
                int col = rmd.getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= col; i++) {
                        System.out.print(rs.getInt(i)
                                + "\t");
                    }
                    System.out.println();
                }

                System.out.println(" PASS if data selected is 22 and 1");
                System.out.println();

                System.out.println("Testing deletion through execute() method");
                System.out.println("-----------------------------------------");
                System.out.println("delete from tst03");
                // A DELETE with no WHERE clause removes every row; with the single inserted row
                // the update count fetched next should be 1.
                stmt.execute("delete from tst03");
                c1 = stmt.getUpdateCount();
                System.out.println(c1 + "records deleted");

                // Selecting again after the delete verifies emptiness: next() returning false on
                // the first call means no rows remain, so PASS is printed.
                stmt.execute("select * from tst03");
                ResultSet rs_after_delete = stmt.getResultSet();
                if (!rs_after_delete.next()) {
                    System.out.println("PASS :all records are deleted");
                } else {
                    System.out.println("Failed :deletion is not proper");
                }

                // Dropping a table called tst03.
                stmt.execute("drop table tst03");

            } // end try
            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                System.out.println("FAILED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                System.out.println("FAILED");
            } // end of catch

            /*------------------------------------------------------
             * Testing selection of the record count using execute() method
             *----------------------------------------------------*/

            Common.printTestNo(caseNo++, testNo);
            // Case 6 counts rows in jdbcbit and expects 3; this method never inserts into jdbcbit,
            // so the expectation relies on data already in the table.
            try {
                System.out.println();
                System.out.println("Testing selection of count "
                        + "of records through execute() method");
                System.out.println("--------------------------------------------------------------");
                System.out.println();
                System.out.println("select count(*) from jdbcbit");
                // count(*) returns one row with one column, so the loop below prints a single
                // number.
                stmt.execute("select count(*) from jdbcbit");
                ResultSet rs = stmt.getResultSet();
                System.out.println("Data selected is:");
                ResultSetMetaData rmd = rs.getMetaData();
                int col = rmd.getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= col; i++) {
                        System.out.print(rs.getInt(i)
                                + "\t");
                    }
                    System.out.println();
                }

                System.out.println(" PASS if data selected is 3");
                System.out.println();
            } // end try
            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                System.out.println("FAILED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                System.out.println("FAILED");
            } // end of catch

            /*------------------------------------------------------
             * Testing Selection of records using executeUpdate() method
             *----------------------------------------------------*/

            Common.printTestNo(caseNo++, testNo);
            // Case 7 passes a SELECT to executeUpdate; JDBC specifies that executeUpdate throws
            // SQLException when the statement produces a ResultSet, so reaching the SQLException
            // catch is the pass path.
            try {
                System.out.println();
                System.out.println("Testing selection of records "
                        + "through executeUpdate() method");
                System.out.println("-----------------------------------------------------");
                System.out.println();
                System.out.println("select * from jdbcbit");
                // The expectation is printed before the call because the expected exception skips
                // every line after it.
                System.out.println("PASS if exception is generated");
                stmt.executeUpdate("select * from jdbcbit");
                // Runs only if executeUpdate accepted the SELECT; any non-SQL exception raised
                // while reading here goes to the second catch and is reported as FAILED.
                ResultSet rs = stmt.getResultSet();
                ResultSetMetaData rmd = rs.getMetaData();
                int col = rmd.getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= col; i++) {
                        System.out.print(rs.getInt(i)
                                + "\t");
                    }
                    System.out.println();
                }
                System.out.println("FAIL if data selected is 1, 0 and 0");
            } // end try
            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                // A SQLException is the intended outcome of this case, so it is recorded as PASSED
                // through Common.printStatus.
                Common.printStatus("PASSED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                Common.printStatus("FAILED");
            } // end of catch

            /*------------------------------------------------------
             * Insertion using executeQuery() method, expected to fail
             *----------------------------------------------------*/

            Common.printTestNo(caseNo++, testNo);
            // Case 8 recreates tst03 with two int columns, dropped at the end of case 5, and then
            // sends an INSERT through executeQuery, which JDBC requires to throw when the
            // statement yields no single ResultSet.
            try {
                System.out.println();
                // The CREATE sits inside the same try, so a SQLException raised by the CREATE
                // itself also reaches the catch that reports PASSED.
                stmt.execute("Create table tst03"
                        + "(a1 int, a2 int)");
                System.out.println("Testing insertion of records through executeQuery()                             method");
                System.out.println("-----------------------------------------------------");
                System.out.println();
                System.out.println("insert into tst03 values (25,1)");
                System.out.println("PASS if exception is generated");
                stmt.executeQuery("insert into tst03 values(25,1)");
                // Lines from here run only if executeQuery accepted the INSERT; the printed row
                // count comes with a FAIL hint.
                System.out.println("after insert");
                int c1 = stmt.getUpdateCount();
                System.out.println(c1 + "records inserted");
                System.out.println(" FAIL if 1 record inserted");
            } // end try
            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                Common.printStatus("PASSED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                Common.printStatus("FAILED");
            } // end of catch

            /*------------------------------------------------------
             * Query with syntax error.
             *----------------------------------------------------*/

            Common.printTestNo(caseNo++, testNo);
            // Case 9 sends "select + from jdbcbit", which is not a valid select list, expecting
            // the parse error to surface as a SQLException and be reported as PASSED.
            try {
                System.out.println();
                System.out.println("Testing for exception generation "
                        + "for invalid query syntax");
                System.out.println("---------------------------------------------------------");
                System.out.println();
                System.out.println("select + from jdbcbit");
                System.out.println("PASS if syntax error is reported");
                stmt.execute("select + from jdbcbit");
                ResultSet rs = stmt.getResultSet();
                System.out.println("Data selected is:");
                ResultSetMetaData rmd = rs.getMetaData();
                int col = rmd.getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= col; i++) {
                        System.out.print(rs.getInt(i)
                                + "\t");
                    }
                    System.out.println();
                }
                // Reaching this line means the malformed query ran without error, so FAILED is
                // printed directly instead of through printStatus.
                System.out.println(" FAILED");
                System.out.println();

            } // end try
            // -- Handling Exceptions
            catch (java.sql.SQLException sqlex) {
                System.out.println(sqlex.getMessage());
                System.out.println(sqlex.getSQLState());
                System.out.println(sqlex.getErrorCode());
                Common.printStatus("PASSED");
            } // end of catch
            catch (Exception ex) {
                System.out.println(ex);
                Common.printStatus("FAILED");
            } // end of catch


            // Drops the tst03 created in case 8. This sits outside any case's try, so if the table
            // is absent the exception goes to the outer catch, and the two close calls below are
            // skipped.
            stmt.executeUpdate("drop table tst03 ");
            // The statement is closed before the connection that created it.
            stmt.close();
            con.close();
        } // end of block
        catch (Exception e) {
            // Receives driver-loading, connection and final-drop failures, printing the full stack
            // trace followed by the message.
            e.printStackTrace();
            System.out.println(e.getMessage());
        } // end of catch
    } // end of main function
}
