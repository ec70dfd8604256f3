/*
 * Loads conversions.ddl without batching, checks that tester.min_max holds six rows, then runs
 * tst70303 and tst70308 on the same database and matches blocks of their output. A block is the
 * query or condition line and a fixed header line, then one value per line, each followed by a
 * tab.
 */
package jdbc.conversions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Pattern;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** tst70303 (to bigint) and tst70308 (to char) on the tables of conversions.ddl. */
class ConversionsTest {

    private static final String DB = "ConversionsTest";

    @Test
    void toBigintPrintsTheValuesAndReportsOverflowAsAnError() throws Exception {
        Path dir = Harness.workDir("conversions");
        String ddl = Path.of("src/main/java/jdbc/conversions/conversions.ddl").toAbsolutePath()
                .toString();
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", DB,
                "-S", String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                Harness.PASSWORD, "-infile", ddl, "-nobatch");
        try (Connection c = Harness.connect(DB);
             ResultSet rs = c.createStatement()
                     .executeQuery("select count(*) from tester.min_max")) {
            rs.next();
            // Six rows confirm the load before any output is matched, and a failure shows the
            // loader's output.
            assertEquals(6, rs.getInt(1), load.toString());
        }

        Harness.Run run = Harness.run(dir, Harness.commonProps(DB), null,
                "jdbc.conversions.tst70303");
        String out = run.out;
        // a4 values in table order: Long.MIN_VALUE, Long.MAX_VALUE, 0, 126, -126, 1.
        assertTrue(out.contains("select a4 from min_max\nThe data selected after conversion is:\n"
                + "-9223372036854775808\t\n9223372036854775807\t\n0\t\n126\t\n-126\t\n1\t\n"),
                run.toString());
        // For a1 = -2147483648 the block lists Long.MAX_VALUE and then Long.MIN_VALUE.
        assertTrue(out.contains("a1 = -2147483648\nThe data selected after conversion is:\n"
                + "9223372036854775807\t\n-9223372036854775808\t\n"), run.toString());
        // A value beyond the long range is reported as the SQL error, not as a cut value.
        assertTrue(Pattern.compile("a1 = 2147483649\nThe data selected after conversion is:\n"
                + "[^\n]*\n22003\n").matcher(out).find(), run.toString());
        // The bit column prints 1, 0, and "null" for the row holding SQL NULL.
        assertTrue(out.contains("select * from jdbcbit\nThe data selected after conversion is:\n"
                + "1\t\n0\t\nnull\t\n"), run.toString());

        // Each case of tst70308 prints its own number once: case 6 is NUMERIC TO CHAR.
        Harness.Run toChar = Harness.run(dir, Harness.commonProps(DB), null,
                "jdbc.conversions.tst70308");
        // The case header is followed by one blank line before the description line.
        assertTrue(toChar.out.contains("TEST 06----------tst70308--------------\n\n"
                + "Testing conversion from Numeric to Char"), toChar.toString());
    }
}
