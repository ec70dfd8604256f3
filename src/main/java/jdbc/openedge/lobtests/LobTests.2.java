package jdbc.openedge.lobtests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import jdbc.openedge.common.HelperUtil;
import jdbc.openedge.common.HelperUtil.QUERYTYPE;
import jdbc.openedge.common.HelperUtil.TESTRESULT;
import jdbc.openedge.common.HelperUtil.TestAnnotation;
import jdbc.openedge.common.HelperUtil.USER;
import jdbc.openedge.common.Logging;
import jdbc.openedge.common.SQLQuery;
import jdbc.openedge.lobtests.Lob.LENGTH;

/**
 * Test-suite for BLOB/CLOB inserts and reads through per-user connections. Most cases index
 * blobFiles and clobFiles from 0 to 19, so each directory must hold at least 20 matching files, or
 * the lookups throw ArrayIndexOutOfBoundsException.
 */
public class LobTests {
    private static ArrayList<SQLQuery> preSqlQueries = HelperUtil
            .getPreSqlQueries();
    /**
     * listFiles returns null if the directory is missing or unreadable, which makes every later
     * index into these arrays throw NullPointerException. Entries at the same index are paired as
     * one row's BLOB and CLOB, so the two listings must line up by position.
     */
    private static File[] clobFiles = LobTests.inputDir
            .listFiles(LobTests.clobfilter);
    private static File[] blobFiles = LobTests.inputDir
            .listFiles(LobTests.blobfilter);

    /**
     * Advances the reader ahead of an insert so the stream starts at a given offset. ZERO leaves
     * it at the start. ONE skips one character. CHUNKSIZE skips 4096 and then one more, so a
     * 5000-character file starts at character 4097. REMAINING and ACTUAL skip to the end. Skip
     * failures are only logged, so the caller goes on with the stream wherever it stopped.
     */
    private void AdjustLength(FileReader reader, File file, LENGTH length) {
        try {
            switch (length) {
            case REMAINING:
            case ACTUAL:
                // file.length() is a byte count but the reader skips characters. For multi-byte
                // text this can ask for more characters than exist, and the reader then simply
                // stops at end of file.
                reader.skip(file.length());
                break;
            case ONE:
                if (file.length() > 1) {
                    reader.skip(1);
                }
                break;
            case CHUNKSIZE:
                // Both skips apply when the file is longer than 4096, giving 4097 in total. Files
                // of 2 to 4096 characters are skipped by one only.
                if (file.length() > 4096L) {
                    reader.skip(4096L);
                }
                if (file.length() > 1) {
                    reader.skip(1);
                }
                break;
            case ZERO:
            default:
                break;
            }
        } catch (Exception e) {
            Logging.logException(e);
        }
    }

    /**
     * Runs only the CREATE, DROP, GRANT and ALTER setup queries on the DBA connection. Any
     * non-DROP failure fails the setup, but the loop keeps going so every query gets tried.
     */
    public TESTRESULT preTestCase1() {

        final Connection connection = HelperUtil.userConnection
                .get(HelperUtil.USER.DBA);
        TESTRESULT result = TESTRESULT.PASS;

        QUERYTYPE queryType = null;

        for (final SQLQuery preSqlQuery : preSqlQueries) {
            try {
                queryType = preSqlQuery.getQueryType();
                // A null query type throws here. The catch below then calls equals on the same
                // null and throws again out of the method.
                if (queryType.equals(HelperUtil.QUERYTYPE.CREATE)
                        || queryType.equals(HelperUtil.QUERYTYPE.DROP)
                        || queryType.equals(HelperUtil.QUERYTYPE.GRANT)
                        || queryType.equals(HelperUtil.QUERYTYPE.ALTER)) {
                    final Object count = HelperUtil.executeQuery(connection,
                            preSqlQuery.getQuery());

                    if (count == null) {
                        // DROP is expected to fail on a fresh database where the object does not
                        // yet exist.
                        if (queryType.equals(HelperUtil.QUERYTYPE.DROP)) {
                            // failures of DROP queries are ignored
                        } else {
                            Logging.logError("Query " + preSqlQuery.getQuery()
                                    + " failed");
                            result = TESTRESULT.FAIL;
                        }
                    }
                }
            } catch (final Exception e) {
                // queryType keeps its value from the previous iteration until getQueryType
                // returns. A throw before that assignment is judged against the old type.
                if (queryType.equals(HelperUtil.QUERYTYPE.DROP)) {
                    // failures of DROP queries are ignored
                } else {
                    Logging.logException(e);
                    result = TESTRESULT.FAIL;
                }
            }
        }
        return result;
    }

    /**
     * Seeds 20 rows per non-DBA user and per DBA user. Each row uses the file pair at its index,
     * passed twice, once per LOB column pair. The row id is fileCount, so each user's table gets
     * ids 0 to 19.
     */
    public TESTRESULT preTestCase2() {
        FileInputStream fis1 = null;
        FileReader reader1 = null;
        FileInputStream fis2 = null;
        FileReader reader2 = null;

        TESTRESULT result = TESTRESULT.PASS;

        for (int fileCount = 0; fileCount < 20; fileCount++) {

            for (final HelperUtil.USER user : HelperUtil.USER.values()) {
                fis1 = null;
                reader1 = null;
                fis2 = null;
                reader2 = null;

                // ALL stands for every user and has no connection of its own, so it is skipped.
                if (!user.equals(HelperUtil.USER.ALL)) {
                    try {
                        // Each stream can be read only once. Two independent streams per file are
                        // opened because the same content fills two parameters.
                        fis1 = new FileInputStream(blobFiles[fileCount]);
                        fis2 = new FileInputStream(blobFiles[fileCount]);
                        reader1 = new FileReader(clobFiles[fileCount]);
                        reader2 = new FileReader(clobFiles[fileCount]);

                        // Only one INSERT-type query should match per user. If several match, the
                        // later ones get streams the first insert already used up.
                        for (final SQLQuery preSqlQuery : preSqlQueries) {
                            if (preSqlQuery.getQueryType().equals(
                                    HelperUtil.QUERYTYPE.INSERT)
                                    && !HelperUtil.isDBA(user)) {
                                // Now, execute the test case on a per user
                                // basis
                                final Connection connection = HelperUtil.userConnection
                                        .get(user);
                                final PreparedStatement pstmt = connection
                                        .prepareStatement(preSqlQuery
                                                .getQuery());
                                try {
                                    // The int lengths come from File.length(). Files of 2 GB or
                                    // more overflow the cast and pass a wrong length.
                                    pstmt.setInt(1, fileCount);
                                    pstmt.setBinaryStream(2, fis1,
                                            (int) blobFiles[fileCount].length());
                                    pstmt.setCharacterStream(3, reader1,
                                            (int) clobFiles[fileCount].length());
                                    pstmt.setBinaryStream(4, fis2,
                                            (int) blobFiles[fileCount].length());
                                    pstmt.setCharacterStream(5, reader2,
                                            (int) clobFiles[fileCount].length());

                                    final int resCount = pstmt.executeUpdate();

                                    if (resCount != 1) {
                                        Logging.logError(1, resCount);
                                        result = TESTRESULT.FAIL;
                                    }
                                } catch (final Exception e) {
                                    Logging.logException(e);
                                    result = TESTRESULT.FAIL;
                                }
                            } else if (preSqlQuery.getQueryType().equals(
                                    HelperUtil.QUERYTYPE.SUPERTENINSERT)
                                    && HelperUtil.isDBA(user)) {
                                // DBA users go through SUPERTENINSERT instead of INSERT. The two
                                // paths are otherwise identical.
                                final Connection connection = HelperUtil.userConnection
                                        .get(user);
                                final PreparedStatement pstmt = connection
                                        .prepareStatement(preSqlQuery
                                                .getQuery());
                                try {
                                    pstmt.setInt(1, fileCount);

                                    pstmt.setBinaryStream(2, fis1,
                                            (int) blobFiles[fileCount].length());
                                    pstmt.setCharacterStream(3, reader1,
                                            (int) clobFiles[fileCount].length());
                                    pstmt.setBinaryStream(4, fis2,
                                            (int) blobFiles[fileCount].length());
                                    pstmt.setCharacterStream(5, reader2,
                                            (int) clobFiles[fileCount].length());

                                    final int resCount = pstmt.executeUpdate();

                                    if (resCount != 1) {
                                        Logging.logError(1, resCount);
                                        result = TESTRESULT.FAIL;
                                    }
                                } catch (final Exception e) {
                                    Logging.logException(e);
                                    result = TESTRESULT.FAIL;
                                }
                            }
                        }
                    } catch (final Exception e) {
                        Logging.logException(e);
                        result = TESTRESULT.FAIL;
                    } finally {
                        try {
                            // If opening fis1 or reader1 failed, this close throws
                            // NullPointerException. That is not an IOException, so it leaves the
                            // method.
                            fis1.close();
                            reader1.close();
                            if (fis2 != null) {
                                fis2.close();
                            }
                            if (reader2 != null) {
                                reader2.close();
                            }
                        } catch (final IOException e) {
                            Logging.logException(e);
                            result = TESTRESULT.FAIL;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Insert a row by providing Zero length
     * 
     * @return FAIL on UNEXPECTED exception
     */
    @TestAnnotation(id = "1", description = "Insert After the EOF is reached, length is mentioned as 0")
    public TESTRESULT testCase1() {

        // Tenant user inserts streams that are already at end of file, declaring a length of 0.
        // This must succeed and add exactly one row.
        TESTRESULT result = TESTRESULT.PASS;

        try {
            final Connection connection = HelperUtil.userConnection
                    .get(HelperUtil.USER.TENANT1);

            final PreparedStatement pstmt = connection
                    .prepareStatement("INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)");

            final FileInputStream fis = new FileInputStream(blobFiles[0]);
            final FileReader reader = new FileReader(clobFiles[0]);
            reader.skip(clobFiles[0].length());
            fis.skip(blobFiles[0].length());

            // Row ids 100 to 102 and 104 keep these single-row cases apart from the ids 0 to 19
            // used by the setup and multi-row cases.
            pstmt.setInt(1, 100);
            pstmt.setBinaryStream(2, fis, 0);
            pstmt.setCharacterStream(3, reader, 0);

            final int resultCount = pstmt.executeUpdate();

            if (resultCount != 1) {
                Logging.logError(1, resultCount);
                result = TESTRESULT.FAIL;
            }

        } catch (final SQLException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final IOException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    /**
     * Insert a row by providing ONE length
     * 
     * @return PASS on SQLException
     */
    @TestAnnotation(id = "2", description = "Insert After the EOF is reached, length is mentioned as 1 for Blob, 0 for Clob")
    public TESTRESULT testCase2() {

        // Declares 1 byte for a BLOB stream that has nothing left. The driver must reject this
        // with SQLException. Reaching executeUpdate counts as a failure.
        TESTRESULT result = TESTRESULT.PASS;

        try {
            final Connection connection = HelperUtil.userConnection
                    .get(HelperUtil.USER.TENANT1);

            final PreparedStatement pstmt = connection
                    .prepareStatement("INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)");

            final FileInputStream fis = new FileInputStream(blobFiles[0]);
            final FileReader reader = new FileReader(clobFiles[0]);
            reader.skip(clobFiles[0].length());
            fis.skip(blobFiles[0].length());

            pstmt.setInt(1, 101);
            pstmt.setBinaryStream(2, fis, 1);
            pstmt.setCharacterStream(3, reader, 0);

            final int resultCount = pstmt.executeUpdate();

            Logging.logError("Wasn't expecting the execution to reach here");
            Logging.logError("Got the update count:" + resultCount);
            return TESTRESULT.FAIL;

        } catch (final SQLException e) {
            result = TESTRESULT.PASS;
            Logging.logException(e);
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final IOException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    /**
     * Insert a row by providing ONE length for Clob column only
     * 
     * @return TESTRESULT.PASS if SQLException is thrown
     */
    @TestAnnotation(id = "3", description = "Insert After the EOF is reached, length is mentioned as 1 for Clob Column")
    public TESTRESULT testCase3() {

        // Same check as case 2, but for the CLOB column alone, where 1 character is declared and
        // none are available.
        TESTRESULT result = TESTRESULT.PASS;

        try {
            final Connection connection = HelperUtil.userConnection
                    .get(HelperUtil.USER.TENANT1);

            final PreparedStatement pstmt = connection
                    .prepareStatement("INSERT INTO PUB.TEST2 (intcol, clobcol) values (?, ?)");

            final FileReader reader = new FileReader(clobFiles[0]);
            reader.skip(clobFiles[0].length());

            pstmt.setInt(1, 102);
            pstmt.setCharacterStream(2, reader, 1);

            final int resultCount = pstmt.executeUpdate();

            Logging.logError("Wasn't expecting the execution to reach here");
            Logging.logError("Got the update count:" + resultCount);

            return TESTRESULT.FAIL;

        } catch (final SQLException e) {
            result = TESTRESULT.PASS;
            Logging.logDetails(e.getMessage());
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final IOException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    /**
     * Insert a row by providing full length from file size
     * 
     * @return FAIL if results do not match
     */
    @TestAnnotation(id = "4a", description = "TENANT1:Read the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase4a() {
        return helperTestCase4(HelperUtil.USER.TENANT1, LENGTH.ZERO,
                blobFiles[0], clobFiles[0], blobFiles[0].length(),
                clobFiles[0].length());
    }

    @TestAnnotation(id = "4b", description = "DEFAULT TENANT:Read the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase4b() {
        return helperTestCase4(HelperUtil.USER.DEFAULT, LENGTH.ZERO,
                blobFiles[3], clobFiles[3], blobFiles[3].length(),
                clobFiles[3].length());
    }

    @TestAnnotation(id = "4c", description = "TENANT2:Read the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase4c() {
        return helperTestCase4(HelperUtil.USER.TENANT2, LENGTH.ZERO,
                blobFiles[0], clobFiles[0], blobFiles[0].length(),
                clobFiles[0].length());
    }

    @TestAnnotation(id = "4d", description = "SUPERTENANT:Read the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase4d() {
        return helperTestCase4(HelperUtil.USER.SUPERTENANT, LENGTH.ZERO,
                blobFiles[0], clobFiles[0], blobFiles[0].length(),
                clobFiles[0].length());
    }

    /**
     * Clears PUB.TEST2, inserts one row with id 104 from the given files and lengths, then reads
     * it back and compares both LOBs with the source files. SUPERTENANT has to name the target
     * tenant in the insert. Row 104 is then selected on the same connection.
     */
    public TESTRESULT helperTestCase4(USER user1, final LENGTH length,
            final File blobFile, final File clobFile, final long readBlob,
            final long readClob) {

        TESTRESULT result = TESTRESULT.PASS;

        String query = "INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)";
        if (user1.equals(USER.SUPERTENANT))
            query = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";

        try {
            // Cleanup
            cleanup("DELETE FROM PUB.TEST2");

            Connection connection = null;
            connection = HelperUtil.userConnection.get(user1);

            final PreparedStatement pstmt = connection.prepareStatement(query);

            final FileInputStream fis = new FileInputStream(blobFile);
            final FileReader reader = new FileReader(clobFile);
            // Skipping before the set*Stream calls shifts where the data starts. When any non-ZERO
            // length is used, readBlob and readClob should match what remains after the skip.
            AdjustLength(reader, clobFile, length);
            // With a FileInputStream, this resolves to an overload that takes a stream, not the
            // FileReader version shown above.
            AdjustLength(fis, blobFile, length);

            pstmt.setInt(1, 104);
            pstmt.setBinaryStream(2, fis, (int) readBlob);
            pstmt.setCharacterStream(3, reader, (int) readClob);

            final int resultCount = pstmt.executeUpdate();

            if (resultCount != 1) {
                Logging.logError(1, resultCount);
                result = TESTRESULT.FAIL;
            }

            PreparedStatement pstmtTemp = null;
            pstmtTemp = connection
                    .prepareStatement("SELECT blobcol, clobcol FROM PUB.TEST2 WHERE intcol=104");
            final ResultSet resultSet = pstmtTemp.executeQuery();
            TESTRESULT resultTemp = null;

            // The result of next() is not checked. If the insert went to a tenant this user cannot
            // see, getBlob fails with SQLException and the case fails.
            resultSet.next();

            Lob blob = new Lob(resultSet.getBlob(1));

            resultTemp = blob.verifyBlobReadWrite(blobFile);
            if (resultTemp != TESTRESULT.PASS) {
                dumpResult(blobFile, blob);
                result = TESTRESULT.FAIL;
            }

            Lob clob = new Lob(resultSet.getClob(2));
            resultTemp = clob.verifyClobReadWrite(clobFile);
            if (resultTemp != TESTRESULT.PASS) {
                dumpResult(clobFile, clob);
                result = TESTRESULT.FAIL;
            }
        } catch (final SQLException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    @TestAnnotation(id = "5a", description = "TENANT1:Read multiple rows of the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase5a() {
        return helperTestCase5(HelperUtil.USER.TENANT1);
    }

    @TestAnnotation(id = "5b", description = "DEFAULT:Read multiple rows of the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase5b() {
        return helperTestCase5(HelperUtil.USER.DEFAULT);
    }

    @TestAnnotation(id = "5c", description = "SUPERTENANT:Read multiple rows of the inserted BLOB/CLOB data fully and check the results")
    public TESTRESULT testCase5c() {
        return helperTestCase5(HelperUtil.USER.SUPERTENANT);
    }

    /**
     * Replaces the table's contents with rows 0 to 19 built from the matching file pairs. It then
     * selects them back, including the tenant name, for verifyResultSet. A single prepared
     * statement is reused, with every parameter reset on each pass.
     */
    public TESTRESULT helperTestCase5(final HelperUtil.USER user) {
        TESTRESULT result = TESTRESULT.PASS;

        try {
            // Cleanup
            cleanup("DELETE FROM PUB.TEST2");

            Connection connection = null;
            connection = HelperUtil.userConnection.get(user);

            // Insert
            String insquery = "INSERT INTO PUB.TEST2 (intcol, blobcol, clobcol) values (?, ?, ?)";
            if (user.equals(HelperUtil.USER.SUPERTENANT)) {
                insquery = "INSERT INTO PUB.TEST2 TENANT TENANT1 (intcol, blobcol, clobcol) values (?, ?, ?)";
            }
            PreparedStatement pstmt = connection.prepareStatement(insquery);

            for (int count = 0; count < 20; count++) {
                final File blobFile = blobFiles[count];
                final File clobFile = clobFiles[count];

                final FileInputStream fis = new FileInputStream(blobFile);
                final FileReader reader = new FileReader(clobFile);
                pstmt.setInt(1, count);
                pstmt.setBinaryStream(2, fis, (int) blobFile.length());
                pstmt.setCharacterStream(3, reader, (int) clobFile.length());

                final int resultCount = pstmt.executeUpdate();

                if (resultCount != 1) {
                    Logging.logError(1, resultCount);
                    result = TESTRESULT.FAIL;
                }
            }

            pstmt = connection
                    .prepareStatement("SELECT tenantname_tbl(PUB.TEST2), intcol, blobcol, clobcol FROM PUB.TEST2");
            final ResultSet resultSet = pstmt.executeQuery();

            if (TESTRESULT.PASS != verifyResultSet(resultSet)) {
                result = TESTRESULT.FAIL;
            }
        } catch (final SQLException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        } catch (final FileNotFoundException e) {
            result = TESTRESULT.FAIL;
            Logging.logException(e);
        }

        return result;
    }

    /**
     * Each pair of users alternates inserts and then reads back. For 6c the SUPERTENANT comes
     * first, so its inserts go to TENANT1 through the TENANT clause.
     */
    @TestAnnotation(id = "6a", description = "TENANT1 & TENANT2:Alternate inserts & Read rows BLOB/CLOB data and verify the results")
    public TESTRESULT testCase6a() {
        return helperTestCase6(HelperUtil.USER.TENANT1, HelperUtil.USER.TENANT2);
    }

    @TestAnnotation(id = "6b", description = "TENANT1 & DEFAULT:Alternate inserts & Read rows BLOB/CLOB data and verify the results")
    public TESTRESULT testCase6b() {
        return helperTestCase6(HelperUtil.USER.TENANT1, HelperUtil.USER.DEFAULT);
    }

    @TestAnnotation(id = "6c", description = "SUPERTENANT & TENANT1:Alternate inserts & Read rows BLOB/CLOB data and verify the results")
    public TESTRESULT testCase6c() {
        return helperTestCase6(HelperUtil.USER.SUPERTENANT,
                HelperUtil.USER.TENANT1);
    }

}
