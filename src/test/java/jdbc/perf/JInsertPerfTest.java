/*
 * Creates pub.perf over a direct connection, runs JInsertPerf with the database name, port, table,
 * the numbers 1, 45 and 8, and a label, and then checks the printed timing and the inserted rows.
 * The row checks below tie those numbers to ids 1 to 45 and to names of 8 characters.
 */
package jdbc.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** JInsertPerf generates rows with RandomGenerator and inserts them on the stand-in. */
class JInsertPerfTest {

    private static final String DB = "JInsertPerfTest";

    // JInsertPerf connects as user.name with an empty password.
    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:h2:tcp://localhost:" + Harness.port() + "/" + DB,
                Harness.USER, "");
    }

    @Test
    void insertsTheGeneratedRows() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // The table is qualified with pub, so the schema has to exist before the create table.
            st.execute("create schema if not exists pub");
            st.execute("create table pub.perf (id integer primary key, fname varchar(12),"
                    + " lname varchar(12), pid integer, amt decimal(12,3), ddate date)");
        }
        Harness.Run run = Harness.run(Harness.workDir("jinsertperf"), Map.of(), null,
                "jdbc.perf.JInsertPerf", DB, String.valueOf(Harness.port()), "pub.perf", "1", "45",
                "8", "perf run");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("perf run") && run.out.contains("Inserts per second"),
                run.toString());
        // The rate counts every inserted row: rate times the elapsed seconds printed is 45.
        Matcher m = Pattern.compile("Elapsed time in seconds: (\\S+)\nInserts per second: (\\S+)")
                .matcher(run.out);
        // The && short-circuits so group() is never called on a failed match, which would throw;
        // for example, 0.9 seconds at 50 inserts per second gives 45.
        assertTrue(m.find() && Math.abs(Double.parseDouble(m.group(1))
                * Double.parseDouble(m.group(2)) - 45) < 1e-6, run.toString());
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(
                "select count(*), min(id), max(id), min(length(fname)), max(length(lname)),"
                        + " min(pid), count(distinct pid), min(ddate), max(ddate) from pub.perf")) {
            rs.next();
            // Ids run from 1 to 45 with no gap or extra row, one per generated insert.
            assertEquals(45, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(45, rs.getInt(3));
            // Together with the next check, this bounds the shortest first name and the longest
            // last name to 8 characters.
            assertEquals(8, rs.getInt(4));
            assertEquals(8, rs.getInt(5));
            assertTrue(rs.getInt(6) >= 0, "generated integers keep the default range");
            // More than 40 distinct pid values among 45 rows, so they are not one repeated value.
            assertTrue(rs.getInt(7) > 40, "generated integers vary");
            // ISO date strings with four-digit years sort like the dates themselves, so string
            // comparison bounds the range.
            assertTrue(rs.getDate(8).toString().compareTo("1900-01-01") >= 0);
            assertTrue(rs.getDate(9).toString().compareTo("2099-12-31") <= 0);
        }
    }
}
