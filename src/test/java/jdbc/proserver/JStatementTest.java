/*
 * Runs JDriver on a configuration that loads proserver.ddl and then starts JStatement and
 * JQueryPlan. It then checks the table JStatement leaves and counts the index scans JQueryPlan
 * logs.
 */
package jdbc.proserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** JStatement inserts, updates and deletes rows of its table under a shared lock. */
class JStatementTest {

    private static final String DB = "jstatementtest";

    @Test
    void leavesThreeQuartersOfTheRowsOfEachAction() throws Exception {
        Path dir = Harness.workDir("proserver");
        String ddl = Path.of("src/main/java/jdbc/proserver/proserver.ddl").toAbsolutePath().toString();
        Files.writeString(dir.resolve("test.cfg"), "ddl file=\"" + ddl + "\"\n"
                + "jdbc.proserver.JStatement tablename=pub.jstatement actionNumber=3 rowNumber=4"
                + " stringLength=10 spyon=false\n"
                + "jdbc.proserver.JQueryPlan actionNumber=2 actionType=index spyon=false\n");
        Harness.Run run = Harness.jdriver(dir, DB, "test.cfg");
        assertEquals(0, run.exit, run.toString());
        // Any exception text in the output fails the run, even when the exit code is 0.
        assertFalse(run.out.contains("Exception"), run.toString());
        // 3 actions of 4 rows; rows with rowCount 3 (from round(4 * 0.75)) are deleted
        try (Connection c = Harness.connect(DB);
             ResultSet rs = c.createStatement().executeQuery("select count(*), max(\"rowCount\"),"
                     + " min(length(randomString)), count(distinct actionCount) from pub.jstatement")) {
            rs.next();
            // Each action writes rowCount 0 to 3, and dropping rowCount 3 leaves three rows in
            // each of 3 actions: 12 - 3 = 9.
            assertEquals(9, rs.getInt(1));
            assertEquals(2, rs.getInt(2));
            // Every remaining randomString is the configured stringLength of 10.
            assertEquals(10, rs.getInt(3));
            assertEquals(3, rs.getInt(4));
        }
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence, even one at the end of the log; two matches actionNumber=2.
        assertEquals(2, log.split("Exiting runIndexScan", -1).length - 1, log);
    }
}
