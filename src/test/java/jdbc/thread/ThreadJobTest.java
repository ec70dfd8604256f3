/*
 * Drives the parent/child worker threads end to end. A JDriver config is written that loads
 * thread.sql, fixes the connection and default table settings, and appends each test's worker
 * lines. Harness then runs JDriver as a separate process. Each test checks the log JDriver writes,
 * or its standard output, and reads the resulting rows back over a direct connection. Each test
 * passes a distinct database name. Phases that read earlier rows are separated by sync lines.
 */
package jdbc.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The parent/child worker threads run as JDriver lines on the shipped thread.sql. */
class ThreadJobTest {

    /**
     * Made absolute because the config lives in a per-test work directory, so a relative path
     * would depend on where JDriver resolves it.
     */
    private static final String DDL = Path.of("src/main/java/jdbc/thread/thread.sql")
            .toAbsolutePath().toString();

    /** Runs JDriver on database db with the given worker lines after loading thread.sql. */
    private static String jdriver(String db, String lines) throws Exception {
        Path dir = Harness.workDir("thread");
        // The ddl line comes first so the tables exist before any worker line runs. The set TIL
        // line supplies the table, subtable, field, subfield and len defaults that worker lines
        // may override, as with subtable=nochild or table=noparent.
        Files.writeString(dir.resolve("test.cfg"), "ddl file=\"" + DDL + "\"\n"
                + "set url=\"" + Harness.url(db) + "\"\n"
                + "set driver=com.ddtek.jdbc.openedge.OpenEdgeDriver\n"
                + "set TIL=RC commit table=parent1 subtable=child1 field=v1 subfield=f1 len=8\n"
                + lines);
        Harness.Run run = Harness.jdriver(dir, db, "test.cfg");
        // A nonzero exit fails the test with the run's captured output as the message; on success
        // the log text is returned for substring checks.
        assertEquals(0, run.exit, run.toString());
        return Files.readString(dir.resolve("jdriver_log.txt"));
    }

    /**
     * Joins the first two columns of each row as "a:b", so every query passed here must select at
     * least two columns. Rows keep the query's order, which is why callers comparing against
     * ordered lists add order by.
     */
    private static List<String> rows(String db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + ":" + rs.getString(2));
            }
        }
        return rows;
    }

    @Test
    void insertSelectUpdateDeleteThreads() throws Exception {
        String db = "threadjob";
        // Keys 1 to 5 and 6 to 10 each get one parent and two children, giving 15 inserts per
        // thread. The thread ids count up in line order from 2: the two inserts, then select,
        // update and the two deletes as tid 6 and 7. Each delete thread covers two keys and
        // reports 4 deletes.
        String log = jdriver(db, "jdbc.thread.JInsert start=1 end=5 children=2 sttype=stmt\n"
                + "jdbc.thread.JInsert start=6 end=10 children=2 sttype=prep\n"
                + "sync\n"
                + "jdbc.thread.JSelect start=1 end=10 sttype=prep\n"
                + "sync\n"
                + "jdbc.thread.JUpdate start=1 end=4 sttype=stmt upfield1=v2 upfield2=f2 len=3\n"
                + "sync\n"
                + "jdbc.thread.JDelete start=1 end=2 sttype=stmt\n"
                + "jdbc.thread.JDelete start=9 end=10 sttype=prep\n");
        // a parent and its two children for each key
        assertTrue(log.contains("tid     2 Attempted to perform 15 inserts, actually performed 15"),
                log);
        assertTrue(log.contains("tid     3 Attempted to perform 15 inserts, actually performed 15"),
                log);
        assertTrue(log.contains("tid     4 Attempted to perform 20 selects, actually performed 20"),
                log);
        assertTrue(log.contains("tid     5 Attempted to perform 8 updates, actually performed 8"),
                log);
        assertTrue(log.contains("tid     6 Attempted to perform 4 deletes, actually performed 4"),
                log);
        // Keys 1, 2, 9 and 10 are deleted. Keys 3 and 4 were updated with len=3, and 5 to 8 keep
        // the default len=8. Each surviving key still has its two child rows.
        assertEquals(List.of("3:3", "4:3", "5:8", "6:8", "7:8", "8:8"), rows(db,
                "select v1, length(v2) from tester.parent1 order by 1"));
        assertEquals(List.of("3:2", "4:2", "5:2", "6:2", "7:2", "8:2"), rows(db,
                "select f1, count(*) from tester.child1 group by f1 order by 1"));
    }

    @Test
    void badStatementTypeAndFailedInsertRollBack() throws Exception {
        String db = "threadfail";
        String log = jdriver(db, "jdbc.thread.JInsert start=1 end=3 sttype=batch\n"
                + "sync\n"
                + "jdbc.thread.JInsert start=1 end=5 children=1 commitfreq=1 sttype=stmt"
                + " subtable=nochild\n");
        // The first line's unsupported sttype ends that thread with this message before anything
        // is inserted.
        assertTrue(log.contains("tid     2 Invalid statement type: batch"), log);
        // the first parent was committed on its own; the child insert fails and ends the thread
        assertTrue(log.contains("tid     3 Message:    Table \"NOCHILD\" not found"), log);
        // Five keys with one child each makes 10 attempted inserts. With commitfreq=1 only key 1's
        // parent is counted and kept, hence the single row 1:8.
        assertTrue(log.contains("tid     3 Attempted to perform 10 inserts, actually performed 1"),
                log);
        assertEquals(List.of("1:8"), rows(db, "select v1, length(v2) from tester.parent1"));
    }

    @Test
    void failedReportingReleasesTheSemaphore() throws Exception {
        // the stand-in lacks the server tables the report reads; the second thread must not hang
        String log = jdriver("threadcon", "jdbc.thread.JCon1 memtbl=mem timetbl=tim\n"
                + "jdbc.thread.JCon1 memtbl=mem timetbl=tim\n");
        // Both tids must report the error; the second thread reaching its report shows the first
        // released the semaphore despite failing.
        assertTrue(log.contains("tid     2 SQL Exception received while retrieving server startup"),
                log);
        assertTrue(log.contains("tid     3 SQL Exception received while retrieving server startup"),
                log);
    }

    @Test
    void failedConnectReleasesTheSemaphore() throws Exception {
        Path dir = Harness.workDir("thread");
        Files.writeString(dir.resolve("test.cfg"), "jdbc.thread.JBlock\njdbc.thread.JBlock\n");
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed before JDriver starts, so
        // connecting there is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort(); // no server listens there once closed
        }
        // Called directly rather than through jdriver so the config carries no URL and the
        // connection goes to the closed port given by -S.
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver", "threadblock",
                "-S", String.valueOf(port), "-user", Harness.USER, "-password", Harness.PASSWORD,
                "-cfgfile", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        // Checked in standard output instead of jdriver_log.txt.
        assertTrue(run.out.contains("Thread     2  failed creating connection"), run.toString());
    }

    @Test
    void insertForeverCommitsItsRows() throws Exception {
        String db = "threadforever";
        // With numrec=3 the loop ends after keys 1 to 3, and all three rows must be committed.
        jdriver(db, "jdbc.thread.JInsertForever numrec=3\n");
        assertEquals(List.of("1:8", "2:8", "3:8"), rows(db,
                "select v1, length(v2) from tester.parent1 order by 1"));
    }

    @Test
    void deleteCommitsAtItsCommitFrequency() throws Exception {
        String db = "threaddelfreq";
        String log = jdriver(db, "jdbc.thread.JInsert start=1 end=2 children=2 sttype=stmt\n"
                + "sync\n"
                + "jdbc.thread.JDelete start=1 end=2 commitfreq=1 sttype=stmt table=noparent\n");
        // the child rows of key 1 were committed before the parent delete failed
        assertTrue(log.contains("tid     3 Attempted to perform 4 deletes, actually performed 1"),
                log);
        // Only key 2's two children survive; key 1's children were deleted and committed before
        // the failure.
        assertEquals(List.of("2:2"), rows(db,
                "select f1, count(*) from tester.child1 group by f1 order by 1"));
    }

    /** Writes a DDL file of its own and returns the JDriver line that loads it. */
    private static String ddlLine(String ddl) throws Exception {
        // Kept in its own work directory; the returned line is prepended to the worker lines so
        // the extra tables are created after thread.sql and before the workers start.
        Path file = Harness.workDir("threadddl").resolve("extra.sql");
        Files.writeString(file, ddl);
        return "ddl file=\"" + file + "\"\n";
    }

    @Test
    void jthreadsEndWhenTheStateQueryFailsUnderTheSemaphore() throws Exception {
        // no pub.state: the query each JThread runs under the semaphore fails
        String log = jdriver("threadsem", ddlLine("create table pub.customer (name varchar(30));\n")
                + "jdbc.thread.JThread\njdbc.thread.JThread\n");
        assertTrue(log.contains("tid     3 Message:    Table \"STATE\" not found"), log);
        assertTrue(log.contains("tid     4 Message:    Table \"STATE\" not found"), log);
        // The closing message being the last log line shows every thread finished instead of
        // blocking on the semaphore.
        assertTrue(log.trim().endsWith("tid     0 All threads done!"), log);
    }

    @Test
    void jspconcurThreadsEndWhenTheCounterResetFails() throws Exception {
        // no opcnt table: the counter reset each thread runs under the semaphore fails
        String log = jdriver("spconcur", "jdbc.thread.JSPConcur tabprefix=parent numtabs=1\n"
                + "jdbc.thread.JSPConcur tabprefix=parent numtabs=1\n");
        assertTrue(log.contains("tid     2 SQL Exception received while resetting table counts"), log);
        assertTrue(log.contains("tid     3 SQL Exception received while resetting table counts"), log);
        assertTrue(log.trim().endsWith("tid     0 All threads done!"), log);
    }

    @Test
    void jqueryCommitKeepsTheScriptsDelete() throws Exception {
        String db = "jquerycommit";
        // the script inserts ids 1 to 10, updates and then deletes every row; commit keeps that
        jdriver(db, ddlLine("create table qtab (id integer, name varchar(30));\n"
                + "insert into qtab values (99, 'old');\n")
                + "jdbc.thread.JQuery table=qtab field=id\n");
        // The pre-inserted row 99 must be gone too, so the empty result shows the script's delete
        // over every row was committed.
        assertEquals(List.of(), rows(db, "select id, name from tester.qtab"));
    }

    @Test
    void replBoundaryInsertsTheRecordCount() throws Exception {
        String db = "threadrepl";
        // defaults: start id 128, 100 records
        jdriver(db, "jdbc.thread.JInsertForRepl insert=yes\n");
        // 100 records starting at 128 span 128 to 128 + 100 - 1 = 227.
        assertEquals(List.of("100:128-227"), rows(db,
                "select count(*), min(v1) || '-' || max(v1) from tester.parent1"));
    }

    @Test
    void selectForeverWithoutTilReadsUncommitted() throws Exception {
        // no such table: the first query ends the endless loop
        String log = jdriver("threadselfor", "unset TIL\n"
                + "jdbc.thread.JSelectForever table=noselect\n");
        // Without a TIL setting the thread falls back to read-uncommitted and logs that choice.
        assertTrue(log.contains("tid     2 Transaction isolation set to TRANSACTION_READ_UNCOMMITTED"),
                log);
        assertTrue(log.contains("tid     2 SQL Exception received while Execute the statement"), log);
    }

    @Test
    void quietUpdateRollsBackAnUpdateThatFailsPartway() throws Exception {
        String db = "quietupdate";
        // the quiet point starts once flagfile is removed; key 2 cannot take key 1's new value
        Path rm = Harness.workDir("quiet").resolve("rmflag.sh");
        // Polls every 0.2 seconds until it manages to remove flagfile, which starts the quiet
        // point.
        Files.writeString(rm, "until rm flagfile 2>/dev/null; do sleep 0.2; done\n");
        String line = "jdbc.thread.QuietUpdate table=qu ufield=u sfield=k";
        // The unique index on u makes the first update fail on key 2, since setting it to x
        // collides with key 1's new x. Keys 1 and 2 therefore keep v1 and v2, while the second
        // line alone sets key 3 to y.
        String log = jdriver(db, ddlLine("create table qu (k integer, u varchar(10));\n"
                + "create unique index qu_u on qu (u);\n"
                + "insert into qu select x, 'v' || x from system_range(1, 3);\n")
                + "sh cmd=\"sh " + rm + "\"\n"
                + line + " uvalue=x begin=1 end=2\n" + line + " uvalue=y begin=3 end=3\n");
        assertTrue(log.contains("Unique index or primary key violation"), log);
        assertEquals(List.of("1:v1", "2:v2", "3:y"), rows(db,
                "select k, u from tester.qu order by 1"));
    }

    @Test
    void maketestPadsCountsThatArePowersOfTen() throws Exception {
        Path dir = Harness.workDir("maketest");
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.thread.maketest",
                "1000", "1", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        String cfg = Files.readString(dir.resolve("test.cfg"));
        // The spaces around end=1000 make the check match only that exact token, not a longer or
        // padded number.
        assertTrue(cfg.contains(" end=1000 "), cfg);
    }
}
