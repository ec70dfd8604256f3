package jdbc.cpds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * OEcpds2 binds a data source in the JNDI folder, looks it up and, only when it matches the
 * one it expects (the login name with an empty password), connects through it and reads customers.
 */
class CpdsTest {

    /** Its first user, who makes it, is the login name with an empty password, as OEcpds2 expects. */
    private static final String DB = "cpdstest";

    /**
     * Set once per test run, so both tests share one load of cpdstest.
     */
    private static boolean loaded;

    /**
     * Synchronized so tests run in parallel cannot both start the load. The flag is set before the
     * load runs, so a load that fails is not tried again by the next test.
     */
    private static synchronized Path loaded() throws Exception {
        Path dir = Harness.workDir("cpds");
        if (loaded) {
            return dir;
        }
        loaded = true;
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", DB,
                "-S", String.valueOf(Harness.port()), "-user", Harness.USER, "-password", "",
                "-infile", Path.of("src/main/java/jdbc/cacherequest/cacherequest.ddl")
                        .toAbsolutePath().toString());
        // The password stays empty because OEcpds2 only uses a data source whose password is
        // empty.
        assertEquals(0, load.exit, load.toString());
        return dir;
    }

    @Test
    void boundDataSourceIsLookedUpAndGivesConnections() throws Exception {
        Path dir = loaded();
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.cpds.OEcpds2", DB, "localhost",
                String.valueOf(Harness.port()));
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Program ran successfully"), run.toString());
        String log = Files.readString(dir.resolve("OEcpds2_log.txt"));
        assertTrue(log.contains("Name: Lift Tours") && log.contains("Name: Hoops"), log);
        // The bindings file in the working folder is where the bind leaves the data source for the
        // lookup.
        assertTrue(Files.exists(dir.resolve(".bindings")), "no JNDI bindings");
    }

    @Test
    void dataSourceThatDiffersFromTheExpectedOneIsNotUsed() throws Exception {
        Path dir = loaded();
        // The extra user and password ("other") make the bound data source differ from the
        // expected one. OEcpds2 must then stop before connecting, and still exit 0.
        Harness.Run run = Harness.run(dir, Map.of(), null, "jdbc.cpds.OEcpds2", DB, "localhost",
                String.valueOf(Harness.port()), Harness.USER, "other");
        assertEquals(0, run.exit, run.toString());
        assertFalse(run.out.contains("Program ran successfully"), run.toString());
        String log = Files.readString(dir.resolve("OEcpds2_log.txt"));
        assertTrue(log.contains("Passwords are not equal"), log);
        assertFalse(log.contains("Requesting a database connection"), log);
    }
}
