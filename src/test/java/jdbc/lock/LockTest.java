package jdbc.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The lock programs on tables T1 to T6 of lock.ddl, loaded by the package's own loader. */
class LockTest {

    private static final String DB = "locktest";

    @Test
    void readUncommittedSeesTheOtherConnectionsUncommittedUpdate() throws Exception {
        // ddlload loads lock.ddl first. The path is made absolute so it does not depend on the
        // directory the program runs in.
        Path dir = Harness.workDir("lock");
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.lock.ddlload", "-db", DB, "-S",
                String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile",
                Path.of("src/main/java/jdbc/lock/lock.ddl").toAbsolutePath().toString());
        assertEquals(0, load.exit, load.toString());

        // The order matters: lkt1 and lkt7 rely on the rows as lkt6 leaves them.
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
        // Only the six success lines are counted for lkt7.
        assertEquals(6, run.out.lines().filter(l -> l.startsWith("Test succeeded for table T")).count(),
                run.toString());
    }
}
