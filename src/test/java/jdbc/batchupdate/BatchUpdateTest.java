/*
 * Runs the batchupdate and batching programs through Harness.run and checks the update counts they
 * print. It also reads column values back from the database over a fresh connection. A
 * synchronized load step seeds the shared DB with batchupdate.ddl at most once per JVM, so b2 and
 * b5/b10 can run in any order. The batching test uses its own database and does not use that load.
 */
package jdbc.batchupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Batch updates, b1 to b10 on the tables of batchupdate.ddl, and jdbc.batching. */
class BatchUpdateTest {

    private static final String DB = "BatchUpdateTest";

    /**
     * Collects, in output order, the integer after every "The update counts: "; the optional minus
     * lets negative counts match too, and the list is empty when none are printed.
     */
    private static List<Integer> counts(String out) {
        List<Integer> counts = new ArrayList<>();
        Matcher m = Pattern.compile("The update counts: (-?\\d+)").matcher(out);
        while (m.find()) {
            counts.add(Integer.parseInt(m.group(1)));
        }
        return counts;
    }

    /**
     * Runs query on its own connection and returns column 1 of each row trimmed, so padded char
     * values compare equal to plain literals; try-with-resources closes both before the caller
     * asserts.
     */
    private static List<String> column(String db, String query) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1).trim());
            }
        }
        return values;
    }

    /**
     * Set only after the row count check passes, so a load that fails its assertion is attempted
     * again by the next test.
     */
    private static boolean loaded;

    /** Loads batchupdate.ddl once, with the project's DDL loader. */
    private static synchronized Path load() throws Exception {
        Path dir = Harness.workDir("batchupdate");
        if (!loaded) {
            String ddl = Path.of("src/main/java/jdbc/batchupdate/batchupdate.ddl")
                    .toAbsolutePath().toString();
            Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload",
                    "-db", DB, "-S", String.valueOf(Harness.port()), "-user", Harness.USER,
                    "-password", Harness.PASSWORD, "-infile", ddl);
            // Twenty-six rows in tester.t6 show the DDL ran through to its end; the loader's
            // output is shown only if this fails.
            assertEquals(26, column(DB, "select id_criteria from tester.t6").size(),
                    load.toString());
            loaded = true;
        }
        return dir;
    }

    @Test
    void b2RunsItsBatchesOnTheShippedTablesAndRollsThemBack() throws Exception {
        Harness.Run run = Harness.run(load(), Harness.commonProps(DB), null,
                "jdbc.batchupdate.b2");
        // The statement batch and the prepared batch succeed; the callable batch needs the
        // insertdata procedure, which the stand-in refuses.
        assertEquals(List.of(1, 1, 1, 1, 9, 15, 1, 1), counts(run.out), run.toString());
        // The callable batch's error shows up as the procedure name in double quotes, upper case.
        assertTrue(run.out.contains("\"INSERTDATA\""), run.toString());
        // Nothing was committed.
        assertEquals(List.of(), column(DB, "select key_field from tester.t7"), run.toString());
        // Exactly one WEB_CX row in t3 after b2 checks that the rollback left t3 as it was seeded.
        assertEquals(1, column(DB, "select id_criteria from tester.t3 where id_criteria = 'WEB_CX'")
                .size(), run.toString());
    }

    @Test
    void eachTableGetsItsOwnBatchAndShowsTheSeededRows() throws Exception {
        Path dir = load();
        Harness.Run b5 = Harness.run(dir, Harness.commonProps(DB), null, "jdbc.batchupdate.b5");
        // Twelve update counts, each 1: every statement in b5's batches touched one row.
        assertEquals(Collections.nCopies(12, 1), counts(b5.out), b5.toString());
        // Counting by split: pieces minus one is how often the value appears on a line of its own,
        // 6 times for Boston RedSox and 12 for ProgressSoftware.
        assertEquals(6, b5.out.split("\nBoston RedSox\n", -1).length - 1, b5.toString());
        assertEquals(12, b5.out.split("\nProgressSoftware\n", -1).length - 1, b5.toString());
        Harness.Run b10 = Harness.run(dir, Harness.commonProps(DB), null, "jdbc.batchupdate.b10");
        // The three WEB_PICTO lines must appear as a consecutive block six times in b10's output.
        assertEquals(6, b10.out.split("\nWEB_PICTO13\nWEB_PICTO14\nWEB_PICTO15\n", -1).length
                - 1, b10.toString());
        // distinct collapses every WEB_PICTO13 row of t1 to its set of values, so a one-entry list
        // means all such rows hold "default".
        assertEquals(List.of("default"), column(DB, "select distinct default_value from tester.t1 "
                + "where id_criteria = 'WEB_PICTO13'"), b10.toString());
    }

    @Test
    void clearBatchCancelsAndExecuteBatchEmptiesTheBatch() throws Exception {
        // A separate database keeps tester.batchtest apart from the tables loaded for the other
        // tests.
        String db = "BatchUpdateTest_batching";
        Harness.Run run = Harness.run(Harness.workDir("batching"), Harness.commonProps(db), null,
                "jdbc.batching.tst87100");
        String out = run.out;
        // Cuts the output at the verify-canceled heading, splits it on any line break (\R) and
        // requires the next line, trimmed, to read "0 zero".
        assertEquals("0 zero", out.substring(out.indexOf("*** verify batch commands were canceled"))
                .split("\\R")[1].trim(), run.toString());
        assertTrue(out.contains("UpdateCount[0] = 4"), run.toString());
        // Four rows 0 to 3 agree with UpdateCount[0] = 4 above.
        assertEquals(List.of("0", "1", "2", "3"),
                column(db, "select v0 from tester.batchtest order by v0"),
                run.toString());
    }
}
