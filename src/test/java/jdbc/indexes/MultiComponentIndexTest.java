package jdbc.indexes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** tst80701 makes and drops its ten multi-column indexes on the shipped indexes.sql. */
class MultiComponentIndexTest {

    private static final String DB = "multicomponentindex";

    @Test
    void createsAndDropsEveryIndex() throws Exception {
        Path dir = Harness.workDir("indexes");
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", DB,
                "-S", String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile",
                Path.of("src/main/java/jdbc/indexes/indexes.sql").toAbsolutePath().toString());
        assertEquals(0, load.exit, load.toString());
        Harness.Run run = Harness.run(dir, Harness.commonProps(DB), null, "jdbc.indexes.tst80701");
        assertEquals(0, run.exit, run.toString());
        // split without a limit drops trailing empty pieces. The count is only right because more
        // output follows the last PASSED marker.
        assertEquals(10, run.out.split("Create index :Test status : \\*\\*PASSED\\*\\*").length - 1,
                run.toString());
        assertEquals(10, run.out.split("Drop index :Test status : \\*\\*PASSED\\*\\*").length - 1,
                run.toString());
        assertFalse(run.out.contains("FAILED"), run.toString());
    }

    @Test
    void uniqueConstraintsRunsAgainOnTheSameDatabase() throws Exception {
        Path dir = Harness.workDir("unique_constraints");
        // The first run's result is not checked; it only leaves the database as the program left
        // it. The second run on that database must then report a constraint violation.
        Harness.run(dir, Harness.commonProps("uniqueconstraints"), null,
                "jdbc.indexes.unique_constraints");
        Harness.Run run = Harness.run(dir, Harness.commonProps("uniqueconstraints"), null,
                "jdbc.indexes.unique_constraints");
        assertTrue(run.out.contains("SQL Exception should be constraint violation"), run.toString());
    }
}
