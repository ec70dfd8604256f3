package jdbc.jta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/** The rules the jta programs rest on: Xid checking, data-source settings, JDBCSpy connections. */
class JTARulesTest {

    /**
     * Copied into a HashMap because Map.of is immutable and a test may need to override one entry.
     */
    private static Map<String, String> props(String db) {
        return new HashMap<>(Map.of("dbname", db, "host", "localhost",
                "service", String.valueOf(Harness.port()), "username", Harness.USER,
                "password", Harness.PASSWORD));
    }

    @Test
    void endWithAnotherXidIsRefusedAndTheBranchStillCommits() throws Exception {
        String db = "jtawrongxid";
        Harness.Run run = Harness.run(Harness.workDir(db), props(db), null,
                "jdbc.jta.XACommitRollbackWrongXid");
        assertEquals(0, run.exit, run.toString());
        // The wrong-Xid end() must raise XAException before end() is called with the right Xid.
        // The single row counted below shows the branch committed anyway.
        assertTrue(run.out.contains("Calling XAResource.end() with wrong xid\nXAException received\n"
                + "Calling XAResource.end() with correct xid"), run.toString());
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery("select count(*) from tester.mytab")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void nonNumericServiceStopsTheBindingWithExitFour() throws Exception {
        Map<String, String> p = props("jtabadservice");
        // A service value that is not a number is refused while the data source is being set up,
        // and the program then exits with 4.
        p.put("service", "dbservice");
        Harness.Run run = Harness.run(Harness.workDir("jtabadservice"), p, null,
                "jdbc.jta.XACommitRollback");
        assertEquals(4, run.exit, run.toString());
        assertTrue(run.out.contains("Illegal argument supplied to DataSource"), run.toString());
    }

    @Test
    void spyConnectionHandsOnToTheDatabaseAndLogsItsCalls() throws Exception {
        Path log = Harness.workDir("jtaspy").resolve("spy.log");
        JTAHelper helper = new JTAHelper();
        try (Connection con = helper.getConnection("progress", "jtaspy", "localhost",
                String.valueOf(Harness.port()), Harness.USER, Harness.PASSWORD, log.toString(),
                true, false)) {
            // The spy log must record a statement run after spyOn is called.
            helper.spyOn(con);
            con.createStatement().executeQuery("select 1").close();
        }
        assertTrue(Files.readString(log).contains("executeQuery(select 1)"), Files.readString(log));
    }
}
