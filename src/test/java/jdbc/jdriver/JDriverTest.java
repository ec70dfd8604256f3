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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Job 1: JDriver run as a user runs it, on configuration files of the first commit's threads. */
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
    private static Harness.Run jdriver(Path dir, String db, String cfg, String... options)
            throws Exception {
        Files.writeString(dir.resolve("test.cfg"), cfg);
        List<String> args = new ArrayList<>(List.of(db, "-S", String.valueOf(Harness.port()),
                "-user", Harness.USER, "-password", Harness.PASSWORD, "-cfgfile", "test.cfg"));
        args.addAll(List.of(options));
        return Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver", args.toArray(new String[0]));
    }

    private static String log(Path dir) throws Exception {
        return Files.readString(dir.resolve("jdriver_log.txt"));
    }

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
        assertTrue(log.contains("tid     3 Transaction isolation set to TRANSACTION_READ_COMMITTED"),
                log);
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
        assertTrue(bindings.contains(db + "cp/RefAddr/0/Content=" + db + "db"), bindings);
        assertFalse(run.out.contains("lookup failed"), run.toString());
        assertTrue(log.contains("tid     2 Name: Alice"), log);
        assertTrue(log.contains("tid     2 Item: Widget"), log);
    }

    @Test
    void setUnsetDefaultsAndThreadIds() throws Exception {
        Path dir = Harness.workDir("jdriver");
        Harness.Run run = jdriver(dir, DB, "set color=blue size\n"
                + "jdbc.jdriver.JDump a=1 b c = \"two words\"   # a comment\n"
                + "sync\n"
                + "\n"
                + "unset color\n"
                + "jdbc.jdriver.JDump\n"
                + "sleep time=10\n"
                + "jdbc.jdriver.PDump myutil=proutil mydb=sports table=t1\n");
        String log = log(dir);
        assertEquals(0, run.exit, run.toString());
        // set lines give later lines defaults; parameters without a value are empty
        for (String p : new String[] {"color=blue", "size=", "a=1", "b=", "c=two words",
                                      "$dbname=" + DB, "$username=tester", "$service="}) {
            assertTrue(log.contains("tid     1 Thread     1  parameters: " + p), p + "\n" + log);
        }
        // sync, set and unset lines have id 0 and are not counted in the workers' ids
        assertTrue(log.contains("tid     0 Synchronization point..."), log);
        assertTrue(log.contains("tid     2 Thread     2  parameters: size="), log);
        assertFalse(log.contains("Thread     2  parameters: color"), log);
        assertFalse(log.contains("Thread     2  parameters: a="), log);
        assertTrue(log.contains("tid     3 Sleeping for 10 milliseconds..."), log);
        // PDump collects its arguments by name
        assertTrue(log.contains("tid     4 proutilsportsnullt1nullnullnull"), log);
    }

    @Test
    void ddlSplitsStatementsAndRunsEachBatchMode() throws Exception {
        String db = DB + "ddl";
        Path dir = Harness.workDir("jdriver");
        Files.writeString(dir.resolve("split.sql"), "# comment line\n"
                + "create table pub.split (id integer,\n"
                + "\tname varchar(10));\n"
                + "insert into pub.split values (1, 'a;b');\n"
                + "select * from pub.split;\n"
                + "COMMIT;\n"
                + "insert into pub.split\n"
                + "   values (2, 'two');\n"
                + "insert into pub.split values (3, 'left')\n");
        StringBuilder cfg = new StringBuilder("ddl file=split.sql\n");
        String[] modes = {"n3", "batch=3", "n0", "batch=0", "nb", "nobatch batch=3", "bad", "batch=x"};
        for (int m = 0; m < modes.length; m += 2) {
            String t = modes[m];
            StringBuilder sql = new StringBuilder("create table pub." + t + " (id integer);\n");
            for (int i = 1; i <= 7; i++) {
                sql.append(i == 4 ? "insert into pub.nosuch values (4);\n"
                                  : "insert into pub." + t + " values (" + i + ");\n");
            }
            Files.writeString(dir.resolve(t + ".sql"), sql.toString());
            cfg.append("ddl file=").append(t).append(".sql ").append(modes[m + 1]).append('\n');
        }
        Harness.Run run = jdriver(dir, db, cfg.toString(), "-debug");
        String log = log(dir);
        assertEquals(0, run.exit, run.toString());

        // statements end at ';', lines are joined, comments, select and commit are dropped
        assertTrue(log.contains("Query: create table pub.split (id integer, name varchar(10))\n"), log);
        assertTrue(log.contains("Query: insert into pub.split values (1, 'a;b')\n"), log);
        assertTrue(log.contains("Discarded query: select * from pub.split;"), log);
        assertTrue(log.contains("Discarded query: COMMIT;"), log);
        assertTrue(log.contains("Unterminated query at end of file - query ignored"), log);
        assertEquals(List.of("a;b", "two"), column(db, "select name from pub.split order by id"));

        // every mode goes past the failing statement and commits the rest
        for (int m = 0; m < modes.length; m += 2) {
            assertEquals(List.of("1", "2", "3", "5", "6", "7"),
                    column(db, "select id from pub." + modes[m] + " order by id"), modes[m]);
        }
        assertEquals(1, count(log, "Batch size: 3"), log);
        assertEquals(1, count(log, "Batch size: 0"), log);
        assertEquals(1, count(log, "Batch size: -1"), log);
        assertEquals(2, count(log, "Batch size: 10"), log);
        assertEquals(2, count(log, "SQL Exception caught in batch execution"), log);
        assertEquals(1, count(log, "SQL Exception caught in execution of DDL file"), log);
        assertEquals(1, count(log, "Statement: insert into pub.nosuch values (4)"), log);
        assertEquals(1, count(log, "Invalid value for batch parameter"), log);
    }

    @Test
    void refusesWhatItCannotRun() throws Exception {
        Path dir = Harness.workDir("jdriver");
        String port = String.valueOf(Harness.port());

        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver", DB);
        assertEquals(1, run.exit, run.toString());
        assertTrue(run.out.contains("*** Service number not specified"), run.toString());
        assertTrue(run.out.contains("*** Configuration file name not specified"), run.toString());
        assertFalse(run.out.contains("*** Database name not specified"), run.toString());

        run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver",
                "-db", DB, "-S", port, "-cfgfile", "missing.cfg");
        assertEquals(1, run.exit, run.toString());
        assertTrue(log(dir).contains("tid     0 Error - configuration file 'missing.cfg' not found"));

        run = jdriver(dir, DB, "sync\nno.such.Thread a=1\n");
        assertEquals(1, run.exit, run.toString());
        assertTrue(run.out.contains("Class 'no.such.Thread' not found!"), run.toString());

        run = jdriver(dir, DB, "ddl file=missing.sql\n");
        assertEquals(1, run.exit, run.toString());
        assertTrue(log(dir).contains("tid     1 File missing.sql not found"), log(dir));

        Files.writeString(dir.resolve("test.cfg"), "sync\n");
        run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver",
                DB, "-S", "svc", "-cfgfile", "test.cfg", "-pool");
        assertEquals(1, run.exit, run.toString());
        assertTrue(run.out.contains("Illegal port/service specification"), run.toString());
    }

    @Test
    void bindAndRebindReadBackWhatTheyBound() throws Exception {
        Path dir = Harness.workDir("jdriver");
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.Bind");
        assertEquals("orange", run.out.trim(), run.toString());
        run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.Bind");
        assertTrue(run.out.contains("Operation failed: javax.naming.NameAlreadyBoundException"),
                run.toString());
        run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.Rebind");
        assertEquals("lemon", run.out.trim(), run.toString());
    }

    private static int count(String text, String part) {
        Matcher m = Pattern.compile(Pattern.quote(part)).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }
}
