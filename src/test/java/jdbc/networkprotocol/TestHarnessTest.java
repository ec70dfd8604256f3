/*
 * Exercises the networkprotocol copy-and-compare programs. TestHarness is started with InsertTest
 * or UpdateTest as its argument, against a source and a destination database named in
 * test.properties. InsertTest's compareResultSets and the two maker classes are also called
 * directly. table prepares the testdata schema, filling the source side, or leaving the
 * destination empty when rows is null. Results are judged by the printed PASSED lines and by
 * reading the destination tables back.
 */
package jdbc.networkprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** TestHarness running InsertTest from its main, copying rows between two databases. */
class TestHarnessTest {

    /**
     * rows is spliced into the insert SQL as literal tuples. Whenever rows is given, bittbl gets
     * pkey 1 true and pkey 2 false; when rows is null both tables stay empty.
     */
    private static void table(String db, String rows) throws Exception {
        try (Connection c = Harness.connect(db); Statement st = c.createStatement()) {
            st.execute("create schema testdata");
            st.execute("create table testdata.integerpostbl (pkey integer primary key, data integer)");
            st.execute("create table testdata.bittbl (pkey integer primary key, data boolean)");
            if (rows != null) {
                st.execute("insert into testdata.integerpostbl values " + rows);
                try (PreparedStatement ps = c.prepareStatement("insert into testdata.bittbl values (?, ?)")) {
                    for (int k = 1; k <= 2; k++) {
                        ps.setInt(1, k);
                        ps.setBoolean(2, k == 1);
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    @Test
    void insertTestCopiesTheRowsAndCompares() throws Exception {
        // Row 2 holds Integer.MAX_VALUE, to check that the largest int survives the copy.
        table("npsource", "(1, 5), (2, 2147483647), (3, 7)");
        table("npdest", null);
        Path dir = Harness.workDir("networkprotocol");
        Files.writeString(dir.resolve("test.properties"),
                "driver=com.ddtek.jdbc.openedge.OpenEdgeDriver\n"
                + "srcDBUrl=" + Harness.url("npsource") + "\n"
                + "destDBUrl=" + Harness.url("npdest") + "\n"
                + "userName=" + Harness.USER + "\npassWord=" + Harness.PASSWORD + "\nnumRecs=2\n");
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.networkprotocol.TestHarness",
                "jdbc.networkprotocol.InsertTest");
        assertTrue(run.out.contains("testdata.integerpostbl: 2 rows inserted in"), run.toString());
        assertTrue(run.out.contains("testdata.integerpostbl: jdbc.networkprotocol.InsertTest Test PASSED"),
                run.toString());
        assertTrue(run.out.contains("testdata.bittbl: jdbc.networkprotocol.InsertTest Test PASSED"),
                run.toString());
        try (Connection c = Harness.connect("npdest");
             ResultSet rs = c.createStatement().executeQuery(
                     "select sum(data) from testdata.integerpostbl")) {
            rs.next();
            // Rows 1 and 2 sum to 2147483652, beyond int range, so the sum is read as a long. Row
            // 3's value, 7, must be absent.
            assertEquals(5L + 2147483647L, rs.getLong(1));
        }
    }

    @Test
    void updateTestKeepsAnEmptyStringAndGoesOn() throws Exception {
        for (String db : new String[] {"npupdsrc", "npupddest"}) {
            try (Connection c = Harness.connect(db); Statement st = c.createStatement()) {
                st.execute("create schema testdata");
                st.execute("create table testdata.varchartbl (pkey integer primary key, data varchar(20))");
                if (db.equals("npupdsrc")) {
                    // Row 2 holds an empty string, the case this test is about.
                    st.execute("insert into testdata.varchartbl values (1, 'abc'), (2, ''), (3, 'xyz')");
                }
            }
        }
        Path dir = Harness.workDir("npupdate");
        Files.writeString(dir.resolve("test.properties"),
                "driver=com.ddtek.jdbc.openedge.OpenEdgeDriver\n"
                + "srcDBUrl=" + Harness.url("npupdsrc") + "\n"
                + "destDBUrl=" + Harness.url("npupddest") + "\n"
                + "userName=" + Harness.USER + "\npassWord=" + Harness.PASSWORD + "\nnumRecs=3\n");
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.networkprotocol.TestHarness",
                "jdbc.networkprotocol.UpdateTest");
        assertTrue(run.out.contains("testdata.varchartbl: jdbc.networkprotocol.UpdateTest Test PASSED"),
                run.toString());
        try (Connection c = Harness.connect("npupddest");
             ResultSet rs = c.createStatement().executeQuery(
                     "select data from testdata.varchartbl order by pkey")) {
            // The expected values show the first character of each non-empty value replaced by !,
            // while the empty value stays empty.
            for (String want : new String[] {"!bc", "", "!yz"}) {
                assertTrue(rs.next());
                assertEquals(want, rs.getString(1));
            }
        }
    }

    @Test
    void compareReportsASourceRowTheDestinationLacks() throws Exception {
        table("npcmpsrc", "(1, 5), (2, 6), (3, 7)");
        table("npcmpdest", "(1, 5), (2, 6)");
        String q = "select * from testdata.integerpostbl order by pkey";
        try (Connection s = Harness.connect("npcmpsrc"); Connection d = Harness.connect("npcmpdest")) {
            ResultSet src = s.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY).executeQuery(q);
            ResultSet dest = d.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY).executeQuery(q);
            // The source query returns three rows and the destination two.
            InsertTest test = new InsertTest("testdata.integerpostbl", null, null, null, null, null,
                    3, "npcompare");
            // the extra source row makes a different row count
            assertEquals(6, test.compareResultSets(src, dest));
        }
    }

    @Test
    void makersStopOnAnEmptySource() throws Exception {
        Path dir = Harness.workDir("npmaker");
        Path empty = Files.createFile(dir.resolve("empty.txt"));
        String out = dir.resolve("out").toString();
        // The whole block fails after 20 seconds, so a maker that never stops on the empty file
        // fails the test instead of hanging it. Both makers must return 2 for empty input.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertEquals(2, new ClobMaker(empty.toString(), out, null, 100).makeit());
            assertEquals(2, new BlobMaker(empty.toString(), out, 100).makeit());
        });
    }
}
