/*
 * Runs the two-resource XA programs, then connects to the database server directly to check that
 * the second resource used a separate database. props builds the settings both tests pass. It
 * gives service and service2 the same port, so the two resources differ only by database name.
 * tables counts matching table names in information_schema, which lets the second test see which
 * database holds which table.
 */
package jdbc.jta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The two-database jta programs put their second resource on a second database. */
class XATwoDatabasesTest {

    /**
     * Copies into a HashMap because Map.of is immutable, and the second test adds dbname and
     * dbname2 to the result.
     */
    private static Map<String, String> props() {
        return new HashMap<>(Map.of("host", "localhost", "service", String.valueOf(Harness.port()),
                "service2", String.valueOf(Harness.port()), "username", Harness.USER,
                "password", Harness.PASSWORD));
    }

    /**
     * Returns 1 when a table of exactly that name exists in the connection's database and 0 when
     * it does not. The match is exact, so callers pass upper-case names such as MYTAB1.
     */
    private static int tables(Connection c, String name) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(
                "select count(*) from information_schema.tables where table_name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                // count(*) yields exactly one row, so the result of next is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void isDiffRMWithTheDefaultNamesOpensASecondDatabase() throws Exception {
        Harness.Run run = Harness.run(Harness.workDir("jtadiffrm"), props(), null,
                "jdbc.jta.XAIsDiffRMByDBName");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Opened second XAConnection"), run.toString());
        // The second resource's database was made on its first connection; it is not testdb.
        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + Harness.port()
                + "/testdb2;IFEXISTS=TRUE", Harness.USER, Harness.PASSWORD)) {
            // IFEXISTS=TRUE makes H2 refuse to create testdb2, so a valid connection proves the
            // program created that database itself.
            assertTrue(c.isValid(5));
        }
    }

    @Test
    void joinedWorkOfTheSecondResourceLandsInTheSecondDatabase() throws Exception {
        Map<String, String> p = props();
        // Giving each resource its own database name lets the checks below tell the two apart.
        p.put("dbname", "jtajoinfirst");
        p.put("dbname2", "jtajoinsecond");
        Harness.Run run = Harness.run(Harness.workDir("jtajoin2db"), p, null,
                "jdbc.jta.XAResourceJoinTransactionsTwoDBs");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Transaction pair committed"), run.toString());
        try (Connection first = Harness.connect("jtajoinfirst");
             Connection second = Harness.connect("jtajoinsecond")) {
            // MYTAB2 must exist only in the second database; finding it in the first would mean
            // the second resource's joined work ran on the first connection.
            assertEquals(1, tables(first, "MYTAB1"));
            assertEquals(0, tables(first, "MYTAB2"));
            assertEquals(1, tables(second, "MYTAB2"));
        }
    }
}
