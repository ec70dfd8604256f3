/*
 * Runs JDriver config scripts through Harness.jdriver and checks the exit code, stdout and
 * jdriver_log.txt. The first test loads the cacherequest DDL and runs an authpcconjdbc thread with
 * the right password and commit. After a sync it runs a second thread with the same user and a
 * wrong password, and expects the customer rows once plus a prepare-statement failure for thread
 * 3. The second test gives only one of two identical authmdbqordir lines a url and checks that the
 * other lines still run.
 */
package jdbc.authenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * JDriver threads that take their connections from the pooled data source JDriver -pool
 * binds; one with the right user and a wrong password is refused in the same run.
 */
class AuthPooledTest {

    /**
     * Used as the database name, and with "cp" appended as the cpdsname that both thread lines
     * look up.
     */
    private static final String DB = "authpooledtest";

    @Test
    void threadReadsThroughThePooledDataSourceOnlyWithItsPassword() throws Exception {
        Path dir = Harness.workDir("authenticate");
        String ddl = Path.of("src/main/java/jdbc/cacherequest/cacherequest.ddl").toAbsolutePath()
                .toString();
        // Only the password differs between the two thread lines, so any difference in their
        // output comes from authentication.
        Files.writeString(dir.resolve("test.cfg"), "ddl file=\"" + ddl + "\"\n"
                + "jdbc.authenticate.authpcconjdbc table=pub.customer TIL=RC commit=yes cpdsname="
                + DB + "cp username=tester password=secret\n" + "sync\n"
                + "jdbc.authenticate.authpcconjdbc table=pub.customer TIL=RC cpdsname=" + DB
                + "cp username=tester password=wrong\n");
        Harness.Run run = Harness.jdriver(dir, DB, "test.cfg", "-pool");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Get connection using CP datasource"), run.toString());
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // matches; exactly one means only one thread printed the Lift Tours row.
        assertEquals(1, run.out.split("1\tLift Tours\t60000.00\t", -1).length - 1, run.toString());
        assertTrue(run.out.contains("3\tHoops\t70000.00\t"), run.toString());
        // (?s) lets .* cross newlines, so the failure line can sit anywhere in the multi-line
        // output; " +" allows any run of spaces around the 3.
        assertTrue(run.out.matches("(?s).*Thread +3 +failed while creating prepare statement.*"),
                run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // TIL=RC on the thread lines is expected to show up in the log as READ_COMMITTED.
        assertTrue(log.contains("Transaction isolation set to TRANSACTION_READ_COMMITTED"), log);
    }

    @Test
    void threadMissingItsUrlDoesNotHoldTheOthersAtTheRendezvous() throws Exception {
        Path dir = Harness.workDir("authenticate");
        Files.writeString(dir.resolve("reps.sql"), "create table pub.reps (repname varchar(30),"
                + " office varchar(30));\ninsert into pub.reps values ('Smith', 'Boston');\n");
        String line = "jdbc.authenticate.authmdbqordir TIL=RC username=tester password=secret"
                + " driver=\"com.ddtek.jdbc.openedge.OpenEdgeDriver\"";
        // The first thread line gets url="..." appended; the second stays bare and is the one
        // reported with missing parameters: url.
        Files.writeString(dir.resolve("test.cfg"), "ddl file=reps.sql\nsync\n" + line + " url=\""
                + Harness.url("authmdbqtest") + "\"\n" + line + "\n");
        Harness.Run run = Harness.jdriver(dir, "authmdbqtest", "test.cfg");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("authmdbqordir - missing parameters: url"), run.toString());
        // The Smith/Boston row in T2.out shows the run went on past the thread that lacked its
        // url.
        assertTrue(Files.readString(dir.resolve("T2.out")).contains("Smith\tBoston\t"),
                run.toString());
    }
}
