/*
 * Runs the onlineschema client programs through JDriver and checks three things: the order of
 * their steps, how they handle threads that fail, and what they report for missing arguments. Most
 * tests write a test.cfg of worker lines and then read the console output or jdriver_log.txt; many
 * build those lines with thread. Several pair a thread that cannot work, because of a bad
 * isolation level, a missing table or a wrong password, with one that can. They assert that the
 * good thread still finishes and the run exits 0.
 */
package jdbc.onlineschema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The three clients of the online add-column test meet at the shared control points, so
 * client 1 reads mytab before and after client 2 adds v3, and client 3 reads it last.
 */
class AddColumnOnlineTest {

    @Test
    void clientsSeeTheNewColumnInTurn() throws Exception {
        Path dir = Harness.workDir("addcol");
        // The ddl line loads onlineschema.sql before the three client lines.
        Files.writeString(dir.resolve("test.cfg"), "ddl file=\""
                + Path.of("src/main/java/jdbc/onlineschema/onlineschema.sql").toAbsolutePath()
                + "\"\njdbc.onlineschema.AddColBasic1\njdbc.onlineschema.AddColBasic2\n"
                + "jdbc.onlineschema.AddColBasic3\n");
        Harness.Run run = Harness.jdriver(dir, "addcolumn", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        String out = run.out;
        // This pattern ends in a newline so that it matches only the read without v3, not the
        // later line that continues with v3: null.
        int first = out.indexOf("Client 1 - v1: 3 v2: 30\n");
        int added = out.indexOf("Client 2 new column added successfully");
        int second = out.indexOf("Client 1 - v1: 3 v2: 30 v3: null");
        int third = out.indexOf("Client 3 - v1: 3 v2: 30 v3: null");
        // indexOf returns -1 for a missing line. first >= 0, joined with the strict chain, means
        // all four lines must be present and in this order.
        assertTrue(first >= 0 && first < added && added < second && second < third, out);
        assertTrue(out.contains("Client 3 select on table succeeded"), out);
    }

    @Test
    void firstThreadCommitsBeforeTheThirdThreadSelects() throws Exception {
        Path dir = Harness.workDir("simple");
        String triple = "jdbc.onlineschema.Simple1\njdbc.onlineschema.Simple2\n"
                + "jdbc.onlineschema.Simple3\n";
        // triple.repeat(5) yields fifteen worker lines, five of each class.
        Files.writeString(dir.resolve("test.cfg"), triple.repeat(5));
        Harness.Run run = Harness.jdriver(dir, "simple", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // lastIndexOf finds the latest commit from any first thread and indexOf the earliest
        // select from any third thread, so every commit must precede every select. The >= 0 test
        // stops an absent commit (-1) from passing.
        assertTrue(log.lastIndexOf("First thread - commit") >= 0 && log.lastIndexOf(
                "First thread - commit") < log.indexOf("Third thread - select"), log);
    }

    /** A worker thread line for database db, with the OpenEdge driver stand-in. */
    private static String thread(String cls, String db, String args) {
        // Each line ends in a newline, so several calls can be joined into one configuration file.
        return "jdbc.onlineschema." + cls + " " + args
                + " driver=com.ddtek.jdbc.openedge.OpenEdgeDriver url=\"" + Harness.url(db) + "\"\n";
    }

    @Test
    void dropViewRunsWhenTheSelectThreadCannotPrepare() throws Exception {
        String db = "dropviewonline";
        Path dir = Harness.workDir("dropview");
        Files.writeString(dir.resolve("dv.sql"), "create table pub.dvt (a int, b int, c int,"
                + " d varchar(20), e varchar(20));\ncreate view pub.dvv as select * from pub.dvt;\n");
        Files.writeString(dir.resolve("test.cfg"), "ddl file=dv.sql\n"
                + thread("DropViewOnline", db, "task=select table=pub.nosuch sfield=a begin=1 end=4")
                + thread("DropViewOnline", db, "task=drop table=pub.dvv commit"));
        Harness.Run run = Harness.jdriver(dir, db, "test.cfg");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Drop view commit"), run.toString());
        try (Connection c = Harness.connect(db); ResultSet rs = c.createStatement().executeQuery(
                "select count(*) from information_schema.views where table_name = 'DVV'")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void creatorCommitsWhenTheReaderHasAnInvalidIsolationLevel() throws Exception {
        String db = "ddmcache";
        Path dir = Harness.workDir("ddmcache");
        Files.writeString(dir.resolve("test.cfg"),
                thread("DDMCacheVisibilityTest", db, "task=select table=pub.ddmnew TIL=XX")
                + thread("DDMCacheVisibilityTest", db, "task=create table=pub.ddmnew TIL=RC"));
        Harness.Run run = Harness.jdriver(dir, db, "test.cfg");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Invalid transaction isolation level specified: XX"),
                run.toString());
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.ddmnew")) {
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"OnlineDropTableBasic", "OnlineDropProcedure", "OnlineSchemaChange"})
    void sequenceThreadRunsEveryPairWhenTheOtherCannotConnect(String cls) throws Exception {
        // The database name is the class name in lower case, so each parameter gets its own
        // database.
        String db = cls.toLowerCase();
        // made first by the right user, so the wrong password cannot make it
        Harness.connect(db).close();
        Path dir = Harness.workDir("droptable");
        String args = " Task=select Tabtype=type1tab tabType=type1tab sequenceType=TestSequence1"
                + " username=" + Harness.USER;
        // The two lines share the select arguments and differ only in outFile and password. The
        // second line's wrong password keeps that thread from connecting.
        Files.writeString(dir.resolve("test.cfg"),
                "jdbc.onlineschema." + cls + " outFile=out1 password=" + Harness.PASSWORD
                + args + "\njdbc.onlineschema." + cls + " outFile=out2 password=wrong"
                + args + "\n");
        Harness.Run run = Harness.jdriver(dir, db, "test.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // The RUNNING TESTCASE 4[4] line shows that the connected thread went on through its
        // sequence despite its partner's failure.
        assertTrue(log.contains("RUNNING TESTCASE 4[4]"), log);
    }

    @Test
    void revokeThreadReportsAnAbsentUsername() throws Exception {
        Path dir = Harness.workDir("revokedba");
        Files.writeString(dir.resolve("test.cfg"),
                thread("RevokeDbaOnline", "revokedba", "task=revoke privilege=dba victim=user1"));
        Harness.Run run = Harness.jdriver(dir, "revokedba", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("RevokeDbaOnline - missing parameters: username\n"),
                run.toString());
    }

    @Test
    void onlineThreadsReportAbsentArguments() throws Exception {
        String db = "absentargs";
        // Nineteen worker classes, each checked for its own missing-parameters message.
        String[] classes = {"DropRevokeOnline", "DropViewOnline", "OnlineConcurrence",
            "RevokeAuditOnline", "RevokeDeleteOnline", "RevokeGrantOnline1", "RevokeGrantOnline2",
            "RevokeInsertOnline", "RevokeResourceOnline", "RevokeSelectOnline",
            "RevokeUpdateOnline", "SchemaOnlineGCase2", "SchemaOnlineGCase3", "SchemaOnlineGCase5",
            "SchemaOnlineGCase5a", "SchemaOnlineRewrite5", "SchemaOnlineRewrite7",
            "SchemaOnlineRewrite8", "DDMCacheVisibilityTest"};
        StringBuilder cfg = new StringBuilder();
        for (String cls : classes) {
            // Each line supplies only a password, driver and url, leaving every other argument
            // these classes need absent.
            cfg.append(thread(cls, db, "password=" + Harness.PASSWORD));
        }
        Path dir = Harness.workDir("absentargs");
        Files.writeString(dir.resolve("test.cfg"), cfg.toString());
        Harness.Run run = Harness.jdriver(dir, db, "test.cfg");
        assertEquals(0, run.exit, run.toString());
        // The absent arguments must be reported, not reached as null values that throw.
        assertFalse(run.out.contains("NullPointerException"), run.toString());
        for (String cls : classes) {
            assertTrue(run.out.contains(cls + " - missing parameters:"), cls + "\n" + run);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"OnlineDropTableBasic", "OnlineDropProcedure", "OnlineSchemaChange"})
    void onlineSequenceThreadsPrintUsageForAbsentArguments(String cls) throws Exception {
        Path dir = Harness.workDir("usage");
        Files.writeString(dir.resolve("test.cfg"), "jdbc.onlineschema." + cls + " username="
                + Harness.USER + " password=" + Harness.PASSWORD + "\n");
        Harness.Run run = Harness.jdriver(dir, "usage", "test.cfg");
        // Unlike the worker threads above, these classes end the whole run with exit code 1 when
        // arguments are absent.
        assertEquals(1, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // All three classes print the same usage prefix, naming OnlineDropTable.
        assertTrue(log.contains("USAGE: OnlineDropTable - missing parameters:"), log);
    }

    @Test
    void staleResultSetIsReadInEveryPassAfterTheDrop() throws Exception {
        String db = "staleresultset";
        try (Connection c = Harness.connect(db)) {
            // Creates pub.stale with three rows before the program runs, giving it a result set to
            // read.
            c.createStatement().execute("create schema if not exists pub");
            c.createStatement().execute("create table pub.stale (id int)");
            c.createStatement().execute("insert into pub.stale values (1), (2), (3)");
        }
        // This program takes its settings under the keys dbname, service, user, pass, table and
        // field.
        Harness.Run run = Harness.run(Harness.workDir("stale"), Map.of("dbname", db,
                "service", String.valueOf(Harness.port()), "user", Harness.USER,
                "pass", Harness.PASSWORD, "table", "pub.stale", "field", "id"), null,
                "jdbc.onlineschema.SQLReadStaleResultSet");
        assertEquals(0, run.exit, run.toString());
        // The pass 9 line shows that the read loop kept going after the drop until at least its
        // ninth pass.
        assertTrue(run.out.contains("Completed stale result set read pass 9"), run.toString());
    }
}
