package jdbc.jta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * An XA branch committed or rolled back in two phases through the OpenEdgeDataSource
 * bound in JNDI, run from XADataManipulation's main on the stand-in.
 */
class XADataManipulationTest {

    /**
     * One insert through a prepared statement in an XA branch. finalAnswer decides whether the
     * branch is committed or rolled back.
     */
    private static Harness.Run insert(String db, String finalAnswer) throws Exception {
        return Harness.run(Harness.workDir(db),
                Map.of("dbname", db, "host", "localhost", "service", String.valueOf(Harness.port()),
                        "username", Harness.USER, "password", Harness.PASSWORD,
                        "operation", "insert", "statement", "prepared", "finalanswer", finalAnswer),
                null, "jdbc.jta.XADataManipulation");
    }

    /**
     * Counts over a new connection, after the program has exited.
     */
    private static int rows(String db) throws Exception {
        try (Connection c = Harness.connect(db);
             ResultSet rs = c.createStatement().executeQuery("select count(*) from tester.mytab")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void committedInsertStaysAndRolledBackInsertGoes() throws Exception {
        // Each case uses its own database, so one case's row cannot show up in the other's count.
        Harness.Run commit = insert("xadmcommit", "commit");
        assertEquals(0, commit.exit, commit.toString());
        assertTrue(commit.out.contains("XAResource.prepare() succeeded"), commit.toString());
        assertTrue(commit.out.contains("Record inserted successfully"), commit.toString());
        assertEquals(1, rows("xadmcommit"));

        Harness.Run rollback = insert("xadmrollback", "rollback");
        assertEquals(0, rollback.exit, rollback.toString());
        assertTrue(rollback.out.contains("Transaction rolled back"), rollback.toString());
        assertTrue(rollback.out.contains("Record insert and rollback succeeded"), rollback.toString());
        assertEquals(0, rows("xadmrollback"));
    }

    @Test
    void branchEndedWithFailIsRolledBackUnderTheDefaultCommitAnswer() throws Exception {
        // No finalanswer is given here, so the default commit applies. The branch was ended with
        // fail, so the insert must still be rolled back and no row may remain.
        Harness.Run run = Harness.run(Harness.workDir("xadmfail"),
                Map.of("dbname", "xadmfail", "host", "localhost", "service", String.valueOf(Harness.port()),
                        "username", Harness.USER, "password", Harness.PASSWORD,
                        "operation", "insert", "statement", "prepared", "fail", "true"),
                null, "jdbc.jta.XADataManipulation");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Record insert and rollback succeeded"), run.toString());
        assertEquals(0, rows("xadmfail"));
    }
}
