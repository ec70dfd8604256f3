package jdbc.jdriver;

import static jdbc.jdriver.JDriverTest.jdriver;
import static jdbc.jdriver.JDriverTest.log;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The rules JDriver runs a configuration by: defaults, thread ids, sync points, refusals. */
class JDriverRulesTest {

    private static final String DB = "jdriverrulestest";

    @Test
    void setUnsetDefaultsAndThreadIds() throws Exception {
        Path dir = Harness.workDir("jdriver");
        Harness.Run run = jdriver(dir, DB, "set color=blue size\n"
                + "jdbc.jdriver.JDump a=1 b c = \"two words\"   # a comment\n"
                + "sync\n"
                + "\n"
                + "unset color\n"
                + "jdbc.jdriver.JDump\n"
                + "jdbc.jdriver.PDump myutil=proutil mydb=sports table=t1\n");
        String log = log(dir);
        assertEquals(0, run.exit, run.toString());
        // set lines give later lines defaults; parameters without a value are empty
        for (String p : new String[] {"color=blue", "size=", "a=1", "b=", "c=two words",
                                      "$dbname=" + DB, "$username=tester", "$password=secret"}) {
            // The first worker line gets tid 1. The names starting with $ come from the JDriver
            // command line, not from the configuration.
            assertTrue(log.contains("tid     1 Thread     1  parameters: " + p), p + "\n" + log);
        }
        // sync, set and unset lines have id 0 and are not counted in the workers' ids
        assertTrue(log.contains("tid     0 Synchronization point..."), log);
        // The second JDump still has size from set, but color was unset, and a and b belonged to
        // the first line only.
        assertTrue(log.contains("tid     2 Thread     2  parameters: size="), log);
        assertFalse(log.contains("Thread     2  parameters: color"), log);
        assertFalse(log.contains("Thread     2  parameters: a="), log);
        // PDump collects its arguments by name
        assertTrue(log.contains("tid     3 proutilsportsnullt1nullnullnull"), log);
    }

    @Test
    void syncPointsWaitForEarlierThreadsAndHoldLaterOnes() throws Exception {
        Path dir = Harness.workDir("jdriver");
        // slow.sh sleeps $1 seconds, then writes "done" and $2.
        Files.writeString(dir.resolve("slow.sh"), "sleep $1; echo done $2\n");
        Harness.Run run = jdriver(dir, DB, "sh cmd=\"sh slow.sh 0.3 A\"\n"
                + "sync\n"
                + "sh cmd=\"sh slow.sh 0.6 B\"\n"
                + "syncsh cmd=\"sh slow.sh 0.4 C\"\n"
                + "sleep time=100\n"
                + "jdbc.jdriver.JDump x=1\n");
        String log = log(dir);
        assertEquals(0, run.exit, run.toString());
        // C sleeps less than B yet must finish after it, so syncsh waits for the running threads
        // before it starts. The sleep and JDump must come only after C.
        String[] order = {"tid     1 done A", "tid     0 Synchronization point...", "tid     2 done B",
                          "tid     3 done C", "tid     4 Waking from sleep", "parameters: x=1"};
        // Each marker must be present and appear before the next one; indexOf finds the first
        // occurrence.
        for (int i = 1; i < order.length; i++) {
            int before = log.indexOf(order[i - 1]);
            assertTrue(before >= 0 && before < log.indexOf(order[i]), order[i] + "\n" + log);
        }
    }

    @Test
    void shAndSyncshFinishACommandThatWritesMuchToItsErrorStream() throws Exception {
        Path dir = Harness.workDir("jdriver");
        // 30000 error lines are far more than a typical pipe buffer holds. The command finishes
        // only if its error stream is read while it runs. "Error: 30000" shows the last line was
        // logged.
        Files.writeString(dir.resolve("noisy.sh"), "seq 1 30000 >&2; echo done $1\n");
        Harness.Run run = jdriver(dir, DB, "sh cmd=\"sh noisy.sh A\"\n"
                + "syncsh cmd=\"sh noisy.sh B\"\n");
        assertEquals(0, run.exit, "exit " + run.exit);
        String log = log(dir);
        for (String line : new String[] {"tid     1 done A", "tid     1 Error: 30000",
                                         "tid     2 done B", "tid     2 Error: 30000"}) {
            assertTrue(log.contains(line), line);
        }
    }

    @Test
    void refusesWhatItCannotRun() throws Exception {
        Path dir = Harness.workDir("jdriver");
        String port = String.valueOf(Harness.port());

        // With only the database given, the missing service and the missing configuration are both
        // reported. The plain first argument counts as the database name.
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver", DB);
        assertEquals(1, run.exit, run.toString());
        assertTrue(run.out.contains("*** Service number not specified"), run.toString());
        assertTrue(run.out.contains("*** Configuration file name not specified"), run.toString());
        assertFalse(run.out.contains("*** Database name not specified"), run.toString());

        run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver",
                "-db", DB, "-S", port, "-cfgfile", "missing.cfg");
        assertEquals(1, run.exit, run.toString());
        // This error is written to the log, not to standard output.
        assertTrue(log(dir).contains("tid     0 Error - configuration file 'missing.cfg' not found"));

        // The unknown class is reported at tid 0 with exit 1, even though a sync line comes first.
        run = jdriver(dir, DB, "sync\nno.such.Thread a=1\n");
        assertEquals(1, run.exit, run.toString());
        assertTrue(log(dir).contains("tid     0 Class 'no.such.Thread' not found!"), log(dir));

        // The ddl line is itself a thread, so its error is logged at tid 1.
        run = jdriver(dir, DB, "ddl file=missing.sql\n");
        assertEquals(1, run.exit, run.toString());
        assertTrue(log(dir).contains("tid     1 File missing.sql not found"), log(dir));

        Files.writeString(dir.resolve("test.cfg"), "sync\n");
        // A service that is not a port number is refused when -pool is given.
        run = Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver",
                DB, "-S", "svc", "-cfgfile", "test.cfg", "-pool");
        assertEquals(1, run.exit, run.toString());
        assertTrue(run.out.contains("Illegal port/service specification"), run.toString());
    }
}
