/*
 * Loads preparedstatement.ddl into one database with the project's ddlload and then runs tst80917
 * and tst80918 against it with Harness.commonProps. It checks their printed row counts and the
 * customer table.
 */
package jdbc.preparedstatement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** Prepared statements run again with new parameters, on the tables of preparedstatement.ddl. */
class PreparedStatementTest {

    private static final String DB = "PreparedStatementTest";

    /**
     * Shared by both tests; load is synchronized, so only the first caller runs the loader and
     * later callers reuse the loaded database.
     */
    private static boolean loaded;

    private static synchronized Path load() throws Exception {
        Path dir = Harness.workDir("preparedstatement");
        if (!loaded) {
            // The loader gets the database, port, user, password and the absolute path of the DDL
            // file as separate flag and value arguments.
            Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", DB, "-S",
                    String.valueOf(Harness.port()), "-user", Harness.USER, "-password",
                    Harness.PASSWORD, "-infile", Path.of(
                            "src/main/java/jdbc/preparedstatement/preparedstatement.ddl")
                            .toAbsolutePath().toString());
            loaded = true;
        }
        return dir;
    }

    @Test
    void oneCountQueryCountsEachLikePattern() throws Exception {
        Harness.Run run = Harness.run(load(), Harness.commonProps(DB), null,
                "jdbc.preparedstatement.tst80917");
        List<Integer> counts = new ArrayList<>();
        // Collects each printed row count in the order the program prints it.
        Matcher m = Pattern.compile("Number of rows returned: (\\d+)").matcher(run.out);
        while (m.find()) {
            counts.add(Integer.parseInt(m.group(1)));
        }
        // 'A%', 'L%', 'L' and nine more characters, and '%'.
        assertEquals(List.of(1, 2, 1, 4), counts, run.toString());
    }

    @Test
    void deletesUnderAnOpenCursorAreCommitted() throws Exception {
        Harness.Run run = Harness.run(load(), Harness.commonProps(DB), null,
                "jdbc.preparedstatement.tst80918");
        // The program reports three rows deleted while its cursor was open.
        assertTrue(run.out.contains("Fin ok suppression : 3"), run.toString());
        try (Connection c = Harness.connect(DB);
             ResultSet rs = c.createStatement().executeQuery("select count(*) from pub.customer")) {
            rs.next();
            // A new connection finds no customers, so the deletes were committed and not just seen
            // inside the program's own transaction.
            assertEquals(0, rs.getInt(1), run.toString());
        }
    }
}
