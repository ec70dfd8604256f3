package jdbc.openedge.isolationleveltests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * IsolationLevelTests run from its main on the stand-in with the shipped Input.xml. Its
 * table is multi-tenant, which the stand-in refuses, so each case reports FAIL; the run must
 * still set up its log, reach every case and walk every isolation level but NONE.
 */
class IsolationLevelTestsTest {

    @Test
    void runsEveryCaseAtEachIsolationLevel() throws Exception {
        String db = "IsolationLevelTestsTest";
        Path dir = Harness.workDir(db);
        Files.createDirectories(dir.resolve("Input"));
        Files.copy(Path.of("src/main/java/jdbc/openedge/Input/Input.xml"),
                dir.resolve("Input/Input.xml"));
        // The users named in Input.xml must exist before the run. IF NOT EXISTS lets a rerun on
        // the same database pass this step.
        try (Connection con = Harness.connect(db); Statement st = con.createStatement()) {
            for (String user : new String[] {"supertenant", "tenant1", "tenant2", "defaultuser"}) {
                st.execute("CREATE USER IF NOT EXISTS " + user + " PASSWORD 'secret' ADMIN");
            }
        }
        Harness.Run run = Harness.run(dir, Map.of(), null,
                "jdbc.openedge.isolationleveltests.IsolationLevelTests", "inputfile=Input.xml",
                "tagname=user", "url=jdbc:datadirect:openedge://localhost:" + Harness.port(),
                "dbname=" + db, "logonconsole=true");
        assertEquals(0, run.exit, run.out);
        // Each case from testcase1 to testcase13 must print its header, even though each one
        // reports FAIL.
        for (int i = 1; i <= 13; i++) {
            assertTrue(run.out.contains("Testcase:testcase" + i + " Description:"), run.out);
        }
        for (String level : new String[] {"READ UNCOMMITTED", "READ COMMITTED",
                "REPEATABLE READ", "READ SERIALIZABLE"}) {
            assertTrue(run.out.contains("Test for isolation level:" + level), level);
        }
        // NONE is the one level the run must skip.
        assertFalse(run.out.contains("Test for isolation level:NONE"));
        String log = Files.readString(dir.resolve("MT-IsolationLevel.out"));
        // This line shows the log file was set up and the first create statement was sent.
        assertTrue(log.contains("Result of query:CREATE TABLE pub.testIsolation1"), log);
    }
}
