package jdbc.jdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * JDriver run as a user runs it on the project's threads, with and without -pool;
 * Bind and Rebind.
 */
class JDriverTest {

    private static final String DB = "jdrivertest";

    /** The tables jdbc.thread.JThread reads. */
    private static final String SHOP_DDL = "# the tables JThread reads\n"
            + "create table pub.customer (name varchar(30));\n"
            + "insert into pub.customer values ('Alice');\n"
            + "insert into pub.customer values ('Bob');\n"
            + "create table pub.state (\"statename\" varchar(20));\n"
            + "insert into pub.state values ('MA');\n"
            + "create table pub.item (\"itemname\" varchar(20));\n"
            + "insert into pub.item values ('Widget');\n";

    /** Runs JDriver on database db in dir with the given configuration and extra options. */
    static Harness.Run jdriver(Path dir, String db, String cfg, String... options)
            throws Exception {
        // Overwrites test.cfg on each call. JDriverRulesTest uses this method as well.
        Files.writeString(dir.resolve("test.cfg"), cfg);
        return Harness.jdriver(dir, db, "test.cfg", options);
    }

    static String log(Path dir) throws Exception {
        return Files.readString(dir.resolve("jdriver_log.txt"));
    }

    /**
     * Returns the first column as strings, in the order the query returns the rows.
     */
    private static List<String> column(String db, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    @Test
    void loadsDdlThenRunsWorkerThreads() throws Exception {
        String db = DB + "plain";
        Path dir = Harness.workDir("jdriver");
        Files.writeString(dir.resolve("foo.sql"), "create table pub.foo (fooid bigint,\n"
                + "    txtdesc varchar(100));\n");
        // The ddl line runs as tid 1, and the inserts as tids 2 and 3. Their ranges 1–3 and 4–5
        // together give each of 1 to 5 once.
        Harness.Run run = jdriver(dir, db, "ddl file=foo.sql\n"
                + "set TIL=RC commit\n"
                + "jdbc.mdbq.SimpleInsert table=pub.foo len=5 begin=1 end=3\n"
                + "jdbc.mdbq.SimpleInsert table=pub.foo len=5 begin=4 end=5\n");
        String log = log(dir);
        assertEquals(0, run.exit, run.toString());
        assertEquals(List.of("1", "2", "3", "4", "5"),
                column(db, "select fooid from pub.foo order by 1"));
        assertTrue(log.contains("tid     1 DDL processing complete"), log);
        assertTrue(log.contains("tid     2 begin: 1"), log);
        assertTrue(log.contains("tid     3 begin: 4"), log);
        // Checking tid 3 shows the set line's TIL=RC also reaches the later thread.
        assertTrue(log.contains("tid     3 Transaction isolation set to TRANSACTION_READ_COMMITTED"),
                log);
        // The final line shows JDriver waited for every thread before ending.
        assertTrue(log.trim().endsWith("tid     0 All threads done!"), log);
    }

    @Test
    void poolBindsDataSourcesThatThreadsConnectThrough() throws Exception {
        String db = DB + "pool";
        Path dir = Harness.workDir("jdriver");
        Files.writeString(dir.resolve("shop.sql"), SHOP_DDL);
        Harness.Run run = jdriver(dir, db, "ddl file=shop.sql\njdbc.thread.JThread\n", "-pool");
        String log = log(dir);
        assertEquals(0, run.exit, run.toString());
        String bindings = Files.readString(dir.resolve(".bindings"));
        // With -pool, the bound entry db + "cp" refers to the data source named db + "db".
        assertTrue(bindings.contains(db + "cp/RefAddr/0/Content=" + db + "db"), bindings);
        assertFalse(run.out.contains("lookup failed"), run.toString());
        assertTrue(log.contains("tid     2 Name: Alice"), log);
        assertTrue(log.contains("tid     2 Item: Widget"), log);
    }

    @Test
    void bindAndRebindReadBackWhatTheyBound() throws Exception {
        Path dir = Harness.workDir("jdriver");
        // The three runs share one working folder, so the second Bind finds the name the first one
        // bound. Rebind replaces it and reads back the new value.
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.Bind");
        assertEquals("orange", run.out.trim(), run.toString());
        run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.Bind");
        assertTrue(run.out.contains("Operation failed: javax.naming.NameAlreadyBoundException"),
                run.toString());
        run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.Rebind");
        assertEquals("lemon", run.out.trim(), run.toString());
    }
}
