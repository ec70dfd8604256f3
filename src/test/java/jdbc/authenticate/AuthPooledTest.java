package jdbc.authenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Job 12: a JDriver thread that takes its connection from the pooled data source JDriver -pool binds. */
class AuthPooledTest {

    private static final String DB = "authpooledtest";

    @Test
    void threadReadsTheTableThroughThePooledDataSource() throws Exception {
        Path dir = Harness.workDir("authenticate");
        String ddl = Path.of("src/main/java/jdbc/cacherequest/cacherequest.ddl").toAbsolutePath()
                .toString();
        Files.writeString(dir.resolve("test.cfg"), "ddl file=\"" + ddl + "\"\n"
                + "jdbc.authenticate.authpcconjdbc table=pub.customer TIL=RC commit=yes cpdsname="
                + DB + "cp username=tester password=secret\n");
        Harness.Run run = Harness.jdriver(dir, DB, "test.cfg", "-pool");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Get connection using CP datasource"), run.toString());
        assertTrue(run.out.contains("1\tLift Tours\t60000.00\t"), run.toString());
        assertTrue(run.out.contains("3\tHoops\t70000.00\t"), run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("Transaction isolation set to TRANSACTION_READ_COMMITTED"), log);
    }
}
