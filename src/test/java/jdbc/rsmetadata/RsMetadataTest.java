/*
 * Loads rsmetadata.ddl with the project's loader, runs tst81101 and checks the result set metadata
 * lines it prints for select * from jdbcbinall.
 */
package jdbc.rsmetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Result set metadata of the tables rsmetadata.ddl makes, loaded by the project's loader. */
class RsMetadataTest {

    private static final String DB = "rsmetadatatest";

    @Test
    void printsCountPrecisionAndScaleOfTheColumnsOfJdbcbinall() throws Exception {
        Path dir = Harness.workDir("rsmetadata");
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", DB,
                "-S", String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile",
                Path.of("src/main/java/jdbc/rsmetadata/rsmetadata.ddl").toAbsolutePath().toString());
        assertEquals(0, load.exit, load.toString());

        Harness.Run run = Harness.run(dir, Harness.commonProps(DB), null, "jdbc.rsmetadata.tst81101");
        // Only the "The result is : " lines carry metadata values; the other output is ignored.
        List<String> lines = run.out.lines().filter(l -> l.startsWith("The result is : ")).toList();
        // the column count, then 13 display sizes, 13 precisions and 13 scales
        assertEquals(1 + 3 * 13, lines.size(), run.toString());
        assertEquals("The result is : 13", lines.get(0), run.toString());
        // Index 0 is the column count and 1 to 13 are display sizes, so precisions start at 14 and
        // index 15 is column 2's precision, 100.
        assertEquals("The result is : col 2: 100", lines.get(1 + 13 + 1), run.toString());
        // Scales start at 1 + 26 = 27, so index 34 is column 8 and index 37 below is column 11.
        assertEquals("The result is : col 8: 2", lines.get(1 + 26 + 7), run.toString());
        assertEquals("The result is : col 11: 3", lines.get(1 + 26 + 10), run.toString());
        // Any FAILED line fails the test even when the metadata values match.
        assertFalse(run.out.contains("FAILED"), run.toString());
        assertTrue(run.out.contains("The query : select * from jdbcbinall"), run.toString());
    }
}
