package jdbc.widetableupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** WideTableUpdate builds and updates a table of 1001 columns on the stand-in. */
class WideTableUpdateTest {

    private static final String DB = "widetableupdate";

    @Test
    void updatesTheWideTable() throws Exception {
        Map<String, String> props = new HashMap<>(Harness.commonProps(DB));
        // COLUMN tells the program how many columns to build, here 1001.
        props.put("COLUMN", "1001");
        Harness.Run run = Harness.run(Harness.workDir("widetable"), props, null,
                "jdbc.widetableupdate.WideTableUpdate");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Update Succeeded."), run.toString());
        // This is the program's own trace of the between query, row counts included, in the order
        // it prints them.
        assertTrue(run.out.contains("Select col1001 from testMaxCols where col501 between 2501 and"
                + " 3501\nSelect from testMaxCols Succeeded.\nRows returned: 1\n"
                + "column = col1001 column data 22222\nRows returned: 2\n"
                + "column = col1001 column data 31001\n"), run.toString());
        // The table is read on a separate connection, so only data the program committed is seen.
        try (Connection c = Harness.connect(DB); ResultSet rs = c.createStatement().executeQuery(
                "select id, col1, col1000, col1001 from tester.testMaxCols order by id")) {
            // Row 1 holds each column's own number, 1 to 1001. Rows 2 to 4 hold the values left
            // after the program's updates.
            int[][] expected = {{1, 1, 1000, 1001}, {2, 21, 11111, 22222}, {3, 31, 31000, 31001},
                                {4, 41, 41000, 41001}};
            for (int[] row : expected) {
                assertTrue(rs.next());
                for (int i = 0; i < row.length; i++) {
                    // The message gives the row's id and the zero-based column index.
                    assertEquals(row[i], rs.getInt(i + 1), "row " + row[0] + " column " + i);
                }
            }
        }
    }

    @Test
    void wideTableBuildsTheColumnsAsked() throws Exception {
        // The "widetable" database is kept apart from WideTableUpdate's database, since both
        // programs make testMaxCols.
        Map<String, String> props = new HashMap<>(Harness.commonProps("widetable"));
        props.put("COLUMN", "1001");
        Harness.Run run = Harness.run(Harness.workDir("widetable"), props, null,
                "jdbc.widetable.WideTable");
        assertEquals(0, run.exit, run.toString());
        try (Connection c = Harness.connect("widetable"); ResultSet rs = c.createStatement()
                .executeQuery("select * from tester.testMaxCols")) {
            assertEquals(1001, rs.getMetaData().getColumnCount());
            assertTrue(rs.next());
            assertEquals(1000, rs.getInt("col1000"));
            // WideTable inserts exactly one row.
            assertFalse(rs.next());
        }
    }
}
