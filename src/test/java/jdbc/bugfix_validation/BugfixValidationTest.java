/*
 * Runs three regression programs on one shared database and checks what they print, and for the
 * commit case also the table contents. The overflow test runs its program twice in a row and
 * checks only the second run, so the program must run cleanly on a database it has already
 * changed.
 */
package jdbc.bugfix_validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Regressions, through tst81460 (Connection.commit) and the BEGIN/END banners. */
class BugfixValidationTest {

    /**
     * All three tests share this database.
     */
    private static final String DB = "BugfixValidationTest";

    @Test
    void commitKeepsBothRows() throws Exception {
        Harness.Run run = Harness.run(Harness.workDir("tst81460"), Harness.commonProps(DB), null,
                "jdbc.bugfix_validation.tst81460");
        // The two values must follow the dashed line directly and come just before the "Expected
        // output:" label.
        assertTrue(run.out.contains("------------------------\n10\n20\nExpected output:"),
                run.toString());
        List<Integer> rows = new ArrayList<>();
        try (Connection c = Harness.connect(DB);
             ResultSet rs = c.createStatement().executeQuery(
                     "select fld from tester.tbl_testcommit order by fld")) {
            while (rs.next()) {
                rows.add(rs.getInt(1));
            }
        }
        // Both rows still there after the program exits means its commit kept them.
        assertEquals(List.of(10, 20), rows, run.toString());
    }

    @Test
    void overflowUpdateRunsAgainOnTheSameDatabase() throws Exception {
        // The first run's result is not checked; it only leaves the database as a second run would
        // find it.
        Harness.run(Harness.workDir("tst81434"), Harness.commonProps(DB), null,
                "jdbc.bugfix_validation.tst81434");
        Harness.Run run = Harness.run(Harness.workDir("tst81434"), Harness.commonProps(DB), null,
                "jdbc.bugfix_validation.tst81434");
        assertTrue(run.out.contains("1 record updated\nField value after updating with a 10\n10\n"),
                run.toString());
    }

    @Test
    void bannersNameTheirOwnTest() throws Exception {
        Harness.Run run = Harness.run(Harness.workDir("tst81431"), Harness.commonProps(DB), null,
                "jdbc.bugfix_validation.tst81431");
        assertTrue(run.out.startsWith("-----------------------tst81431 BEGIN"), run.toString());
        // strip drops the trailing newline so endsWith can match the END banner.
        assertTrue(run.out.strip().endsWith("-----------------------tst81431 END-----------------------"),
                run.toString());
    }
}
