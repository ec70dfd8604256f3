package jdbc.openedge.lobtests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import jdbc.openedge.common.HelperUtil;
import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.TestAnnotation;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.common.Logging;

public class LobTests {

    /**
     * Files come from the inputDir listing filtered by clobfilter; listFiles gives no fixed order,
     * so the CLOB file at an index is not guaranteed to match the same-index BLOB file.
     */
    private static File[] clobFiles = inputDir.listFiles(clobfilter);
    /**
     * Every helper with a 20-row loop indexes this array and the CLOB array up to 19, so each must
     * hold at least 20 files or an ArrayIndexOutOfBoundsException is caught and the test is marked
     * FAIL.
     */
    private static File[] blobFiles = inputDir.listFiles(blobfilter);

    @TestAnnotation(id = "22a", description = "SUPERTENANT:Insert into MT TABLE for TENANT1 which has NO SPACE for DEFAULT tenant")
    public TESTRESULT testCase22a() {
        String insquery = "INSERT INTO PUB.TEST3 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase22(USER.SUPERTENANT, insquery, USER.TENANT1);
    }

    @TestAnnotation(id = "22c", description = "DBA:Insert into MT TABLE for TENANT1 which has NO SPACE for DEFAULT tenant")
    public TESTRESULT testCase22c() {
        String insquery = "INSERT INTO PUB.TEST3 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase22(USER.DBA, insquery, USER.TENANT1);
    }

    /**
     * Clears PUB.TEST3, inserts 20 rows (intcol 0..19) with one BLOB and one CLOB file per row as
     * the given user, then checks the table through verifyResultForAllUsersDBA for the partition
     * named by InsertIntoPartition. Any exception after cleanup makes the result FAIL.
     */
    public TESTRESULT helperTestCase22(USER user, String query,
            USER InsertIntoPartition) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST3";
        try {
            // The table is emptied first so the later SELECT sees only the rows inserted here.
            cleanup("DELETE FROM PUB.TEST3");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1 = connection1.prepareStatement(query);
            int count;
            // The same prepared statement is reused; each setXxx call replaces the parameter from
            // the previous row before executeUpdate.
            for (count = 0; count < 20; count++) {
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                // A new stream and reader are opened for each row and are never closed in this
                // method; only the last pair is still referenced when the loop ends.
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                pstmt1.setInt(1, count);
                // The length is cast from long to int, so a file of 2 GiB or more would give a
                // wrong length.
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                // File.length() counts bytes while this length counts characters, so the two agree
                // only when the file decodes to one char per byte in the default charset.
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                // A single-row INSERT must report exactly one affected row; any other count is
                // logged and fails the test but the loop goes on.
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
            }
            // Verification runs even if an insert already failed, so its own log output still
            // appears.
            TESTRESULT tempResult = verifyResultForAllUsersDBA(user, selQuery,
                    InsertIntoPartition);
            if (tempResult != TESTRESULT.PASS) {
                result = TESTRESULT.FAIL;
            }

        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }
        return result;
    }

    @TestAnnotation(id = "23a", description = "SUPERTENANT:Insert into(TENANT1) shared table with lob column converted to MT")
    public TESTRESULT testCase23a() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.SUPERTENANT, insquery, USER.TENANT1);
    }

    @TestAnnotation(id = "23b", description = "SUPERTENANT:Insert into(DEFAULT) shared table with lob column converted to MT")
    public TESTRESULT testCase23b() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.SUPERTENANT, insquery, USER.DEFAULT);
    }

    @TestAnnotation(id = "23c", description = "DBA:Insert into(TENANT1) shared table with lob column converted to MT")
    public TESTRESULT testCase23c() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.DBA, insquery, USER.TENANT1);
    }

    @TestAnnotation(id = "23d", description = "DBA:Insert into(DEFAULT) shared table with lob column converted to MT")
    public TESTRESULT testCase23d() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.DBA, insquery, USER.DEFAULT);
    }

    @TestAnnotation(id = "23e", description = "DBA:Insert into(Non Existant Tenant) shared table with lob column converted to MT")
    public TESTRESULT acttestCase23e() {
        String insquery = "INSERT INTO PUB.TEST5 TENANT TEANANT9 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase23(USER.DBA, insquery, USER.DEFAULT);
    }

    /**
     * Same flow as helperTestCase22 but against PUB.TEST5, whose rows may go to TENANT1 or DEFAULT
     * depending on the query passed in.
     */
    public TESTRESULT helperTestCase23(USER user, String query,
            USER InsertIntoPartition) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST5";
        try {
            cleanup("DELETE FROM PUB.TEST5");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1 = connection1.prepareStatement(query);
            int count;
            for (count = 0; count < 20; count++) {
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
            }
            TESTRESULT tempResult = verifyResultForAllUsersDBA(user, selQuery,
                    InsertIntoPartition);
            if (tempResult != TESTRESULT.PASS) {
                result = TESTRESULT.FAIL;
            }
        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }
        return result;
    }

    @TestAnnotation(id = "24a", description = "SUPERTENANT:Insert into shared table")
    public TESTRESULT testCase24a() {
        String insquery = "INSERT INTO PUB.TEST4 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase24(USER.SUPERTENANT, insquery, USER.DEFAULT);
    }

    @TestAnnotation(id = "24b", description = "DBA:Insert into shared table")
    public TESTRESULT testCase24b() {
        String insquery = "INSERT INTO PUB.TEST4 (intcol, blobcol, clobcol) values (?, ?, ?)";
        return helperTestCase24(USER.DBA, insquery, USER.DEFAULT);
    }

    /**
     * Same flow against PUB.TEST4. The insert names no tenant, and callers pass USER.DEFAULT as
     * the partition to verify.
     */
    public TESTRESULT helperTestCase24(USER user, String query,
            USER InsertIntoPartition) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        String selQuery = "SELECT intcol, blobcol, clobcol FROM PUB.TEST4";
        try {
            cleanup("DELETE FROM PUB.TEST4");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1 = connection1.prepareStatement(query);
            int count;
            for (count = 0; count < 20; count++) {
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
            }
            TESTRESULT tempResult = verifyResultForAllUsersDBA(user, selQuery,
                    InsertIntoPartition);
            if (tempResult != TESTRESULT.PASS) {
                result = TESTRESULT.FAIL;
            }

        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }
        return result;
    }

    @TestAnnotation(id = "25a", description = "DBA:Insert into MT TABLE PUB.TEST3 for all partitions(TEST3 HAS NO SPACE FOR DEFAULT TENANT)")
    public TESTRESULT testCase25a() {
        return helperTestCase25(USER.DBA);
    }

    @TestAnnotation(id = "25b", description = "SUPERTENANT:Insert into MT TABLE PUB.TEST3 for all partitions(TEST3 HAS NO SPACE FOR DEFAULT TENANT)")
    public TESTRESULT testCase25b() {
        return helperTestCase25(USER.SUPERTENANT);
    }

    /**
     * For count 0 and 1, inserts one row into TENANT1 and one into TENANT2 of PUB.TEST3, then
     * reads every row with its tenant name and checks it with verifyResultSet after each pass. By
     * the second pass the table holds 4 rows: intcol 0 and 1 in each tenant.
     */
    public TESTRESULT helperTestCase25(USER user) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        FileInputStream fis2 = null;
        FileReader reader2 = null;
        FileInputStream fis3 = null;
        FileReader reader3 = null;
        String insquery1 = "INSERT INTO PUB.TEST3 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        String insquery2 = "INSERT INTO PUB.TEST3 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
        try {
            cleanup("DELETE FROM PUB.TEST3");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1;
            int count;
            // Only the first two BLOB and CLOB files are used here.
            for (count = 0; count < 2; count++) {
                pstmt1 = connection1.prepareStatement(insquery1);
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                // Each insert gets its own stream and reader. A stream consumed by the first
                // insert cannot be read again from the start for the second.
                fis2 = new FileInputStream(blobFile);
                reader2 = new FileReader(clobFile);
                // fis3 and reader3 are opened on every pass but are not bound to any statement
                // here. They exist only so the finally block can close them.
                fis3 = new FileInputStream(blobFile);
                reader3 = new FileReader(clobFile);

                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1.prepareStatement(insquery2);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis2, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader2, (int) clobFile.length());
                resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                // tenantname_tbl(PUB.TEST3) is selected as the first column so the check can tell
                // which tenant each row belongs to.
                pstmt1 = connection1
                        .prepareStatement("SELECT tenantname_tbl(PUB.TEST3), intcol, blobcol, clobcol FROM PUB.TEST3");
                ResultSet resultSet = pstmt1.executeQuery();
                if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
                    result = TESTRESULT.FAIL;
                }
            }
        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } finally {
            // Only the streams from the last pass are closed; those from the first pass are
            // replaced without being closed. If an exception hits before the first assignment,
            // fis1 is null, so close() throws NullPointerException and the result is FAIL.
            try {
                fis1.close();
                reader1.close();
                fis2.close();
                reader2.close();
                fis3.close();
                reader3.close();
            } catch (Exception e) {
                Logging.logException(e);
                result = TESTRESULT.FAIL;
            }
        }
        return result;
    }

    @TestAnnotation(id = "26a", description = "DBA:Insert into all partitions of PUB.TEST5(shared table with LOB column converted to MT)")
    public TESTRESULT testCase26a() {
        return helperTestCase26(USER.DBA);
    }

    @TestAnnotation(id = "26b", description = "SUPERTENANT:Insert into all partitions of PUB.TEST5(shared table with LOB column converted to MT)")
    public TESTRESULT testCase26b() {
        return helperTestCase26(USER.SUPERTENANT);
    }

    /**
     * Like helperTestCase25 but against PUB.TEST5 with a third insert into DEFAULT. After two
     * passes the table holds 6 rows: intcol 0 and 1 in each of TENANT1, TENANT2 and DEFAULT.
     */
    public TESTRESULT helperTestCase26(USER user) {
        TESTRESULT result = TESTRESULT.PASS;
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        FileInputStream fis2 = null;
        FileReader reader2 = null;
        FileInputStream fis3 = null;
        FileReader reader3 = null;
        String insquery1 = "INSERT INTO PUB.TEST5 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        String insquery2 = "INSERT INTO PUB.TEST5 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
        String insquery3 = "INSERT INTO PUB.TEST5 TENANT DEFAULT (intcol, blobcol, clobcol) values (?, ?, ?)";
        try {
            cleanup("DELETE FROM PUB.TEST5");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1;
            int count;
            for (count = 0; count < 2; count++) {
                pstmt1 = connection1.prepareStatement(insquery1);
                File blobFile = blobFiles[count];
                File clobFile = clobFiles[count];
                fis1 = new FileInputStream(blobFile);
                reader1 = new FileReader(clobFile);
                fis2 = new FileInputStream(blobFile);
                reader2 = new FileReader(clobFile);
                fis3 = new FileInputStream(blobFile);
                reader3 = new FileReader(clobFile);

                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis1, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader1, (int) clobFile.length());
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1.prepareStatement(insquery2);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, fis2, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader2, (int) clobFile.length());
                resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1.prepareStatement(insquery3);
                pstmt1.setInt(1, count);
                // The third stream pair is used here, so all three pairs are consumed once per
                // pass.
                pstmt1.setBinaryStream(2, fis3, (int) blobFile.length());
                pstmt1.setCharacterStream(3, reader3, (int) clobFile.length());
                resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1
                        .prepareStatement("SELECT tenantname_tbl(PUB.TEST5), intcol, blobcol, clobcol FROM PUB.TEST5");
                ResultSet resultSet = pstmt1.executeQuery();
                if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
                    result = TESTRESULT.FAIL;
                }
            }
        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } finally {
            try {
                fis1.close();
                reader1.close();
                fis2.close();
                reader2.close();
                fis3.close();
                reader3.close();
            } catch (Exception e) {
                Logging.logException(e);
                result = TESTRESULT.FAIL;
            }
        }
        return result;
    }

    // Both CLOB and BLOB columns should have null values only
    @TestAnnotation(id = "27a", description = "SUPERTENANT:Insert all NULL values for BLOB and CLOB columns in MT TABLE PUB.TEST3 for all partitions(TEST3 HAS NO SPACE FOR DEFAULT TENANT)")
    public TESTRESULT testCase27a() {
        return helperTestCase27(USER.SUPERTENANT);
    }

    @TestAnnotation(id = "27b", description = "DBA:Insert all NULL values for BLOB and CLOB columns in MT TABLE PUB.TEST3 for all partitions(TEST3 HAS NO SPACE FOR DEFAULT TENANT)")
    public TESTRESULT testCase27b() {
        return helperTestCase27(USER.DBA);
    }

    /**
     * Inserts rows with null BLOB and CLOB into TENANT1 and TENANT2 of PUB.TEST3 for count 0 and
     * 1. Only the update counts are checked; the stored values are not read back.
     */
    public TESTRESULT helperTestCase27(USER user) {
        TESTRESULT result = TESTRESULT.PASS;
        String insquery1 = "INSERT INTO PUB.TEST3 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
        String insquery2 = "INSERT INTO PUB.TEST3 TENANT TENANT2 (intcol, blobcol, clobcol) values (?, ?, ?)";
        try {
            cleanup("DELETE FROM PUB.TEST3");
            Connection connection1 = HelperUtil.userConnection.get(user);
            PreparedStatement pstmt1;
            int count;
            for (count = 0; count < 2; count++) {
                pstmt1 = connection1.prepareStatement(insquery1);
                pstmt1.setInt(1, count);
                // The stream is null with length 0; how that is stored is left to the driver's
                // handling of a null stream.
                pstmt1.setBinaryStream(2, null, 0);
                pstmt1.setCharacterStream(3, null, 0);
                int resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
                pstmt1 = connection1.prepareStatement(insquery2);
                pstmt1.setInt(1, count);
                pstmt1.setBinaryStream(2, null, 0);
                pstmt1.setCharacterStream(3, null, 0);
                resultCount1 = pstmt1.executeUpdate();
                if (resultCount1 != 1) {
                    Logging.logError(user.name(), 1, resultCount1);
                    result = TESTRESULT.FAIL;
                }
            }
        } catch (Exception e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }
        return result;
    }

    @TestAnnotation(id = "28a", description = "SUPERTENANT:Insert all NULL values only for BLOB in MT TABLE PUB.TEST5 for all partitions(TEST5 IS SHARED TABLE CONVERTED TO MT)")
    public TESTRESULT testCase28a() {
        return helperTestCase28(USER.SUPERTENANT);
    }

    @TestAnnotation(id = "28b", description = "DBA:Insert all NULL values only for BLOB in MT TABLE PUB.TEST5 for all partitions(TEST5 IS SHARED TABLE CONVERTED TO MT)")
    public TESTRESULT testCase28b() {
        return helperTestCase28(USER.DBA);
    }

}
