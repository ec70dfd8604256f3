package jdbc.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Job 8: statements, through tst81208 (extended records by Statement.execute). */
class StatementTest {

    @Test
    void executeInsertsSelectsAndUpdatesExtendedRecords() throws Exception {
        Harness.Run run = Harness.run(Harness.workDir("statement"),
                Harness.commonProps("StatementTest"), null, "jdbc.statement.tst81208");
        assertEquals(2, run.out.split("1records inserted", -1).length - 1, run.toString());
        assertEquals(2, run.out.split("Checking the selected exetended data", -1).length - 1,
                run.toString());
        assertEquals(1, run.out.split("1records updated", -1).length - 1, run.toString());
        assertEquals(1, run.out.split("Checking the extended data", -1).length - 1,
                run.toString());
        assertFalse(run.out.contains("Error in selecting the data"), run.toString());
        assertFalse(run.out.contains("FAILED"), run.toString());
    }
}
