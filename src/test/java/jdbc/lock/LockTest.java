package jdbc.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The lock programs on tables T1 to T6 of lock.ddl, loaded by the package's own loader. */
class LockTest {

    private static final String DB = "locktest";

    @Test
    void readUncommittedSeesTheOtherConnectionsUncommittedUpdate() throws Exception {
        Path dir = Harness.workDir("lock");
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.lock.ddlload", "-db", DB, "-S",
                String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile",
                Path.of("src/main/java/jdbc/lock/lock.ddl").toAbsolutePath().toString());
        assertEquals(0, load.exit, load.toString());

        Harness.Run run = Harness.run(dir, Harness.commonProps(DB), null, "jdbc.lock.lkt6");
        assertEquals(0, run.exit, run.toString());
        for (int t = 1; t <= 6; t++) {
            assertTrue(run.out.contains("Test succeeded for table T" + t), run.toString());
        }
        assertTrue(run.out.contains("original: bbbbbbbb new: zzzzzz"), run.toString());

        // lkt6 rolls its update back, so lkt1 still counts the three loaded rows of each table
        run = Harness.run(dir, Harness.commonProps(DB), null, "jdbc.lock.lkt1");
        assertEquals(0, run.exit, run.toString());
        assertEquals(6, run.out.lines().filter(l -> l.endsWith("and found 3 rows")).count(),
                run.toString());

        // lkt7's insensitive cursor keeps the value it read before the other connection's update
        run = Harness.run(dir, Harness.commonProps(DB), null, "jdbc.lock.lkt7");
        assertEquals(6, run.out.lines().filter(l -> l.startsWith("Test succeeded for table T")).count(),
                run.toString());
    }

    @Test
    void loadsInTheDefaultAutoCommitModeWhereTheDriverRefusesCommit() throws Exception {
        Path dir = Harness.workDir("lock");
        // With this setting the stand-in's driver refuses commit and rollback in auto-commit
        // mode, as the JDBC contract has it; AUTOCOMMIT is true by default.
        Map<String, String> strict = Map.of("h2.forceAutoCommitOffOnCommit", "true");
        String[][] modes = {{"-nobatch"}, {"-batch", "4"}, {"-allbatch"}};
        for (int m = 0; m < modes.length; m++) {
            String db = DB + "auto" + m;
            List<String> args = new ArrayList<>(List.of("-db", db, "-S",
                    String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                    Harness.PASSWORD, "-infile",
                    Path.of("src/main/java/jdbc/lock/lock.ddl").toAbsolutePath().toString()));
            args.addAll(List.of(modes[m]));
            Harness.Run load = Harness.run(dir, strict, null, "jdbc.lock.ddlload",
                    args.toArray(new String[0]));
            assertEquals(0, load.exit, load.toString());
            try (Connection c = Harness.connect(db);
                 ResultSet rs = c.createStatement().executeQuery("select count(*) from tester.t6")) {
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1), String.join(" ", modes[m]));
            }
        }
    }
}
